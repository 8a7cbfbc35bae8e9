package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * What each culling mode puts in the queue.
 *
 * <p>Unknown or missing modes fall back to images, and folders or navigation
 * entries are never accepted.</p>
 */
class CullMediaModeTest {

    /**
     * Only the extension tells these apart, and the files are never created.
     */
    private static FileItem photo() { return FileItem.ofLocal(new java.io.File("/tmp/a.jpg")); }
    private static FileItem raw()   { return FileItem.ofLocal(new java.io.File("/tmp/a.dng")); }
    private static FileItem video() { return FileItem.ofLocal(new java.io.File("/tmp/a.mp4")); }
    /**
     * This relies on /tmp existing as a directory.
     */
    private static FileItem dir()   { return FileItem.ofLocal(new java.io.File("/tmp")); }

    @Test
    void imagesIsTheDefaultAndExcludesVideo() {
        assertTrue(MainController.cullModeAccepts("images", photo()));
        assertTrue(MainController.cullModeAccepts("images", raw()));
        assertFalse(MainController.cullModeAccepts("images", video()));
        // Any unknown mode goes to the default — an unreadable preference is
        // never an empty cull
        assertFalse(MainController.cullModeAccepts(null, video()));
        assertFalse(MainController.cullModeAccepts("", video()));
        assertFalse(MainController.cullModeAccepts("nonsense", video()));
        // A null mode still takes photos. The fallback is images, not rejecting everything.
        assertTrue (MainController.cullModeAccepts(null, photo()));
    }

    @Test
    void videosOnlyExcludesStills() {
        assertTrue(MainController.cullModeAccepts("videos", video()));
        assertFalse(MainController.cullModeAccepts("videos", photo()));
        assertFalse(MainController.cullModeAccepts("videos", raw()));
    }

    @Test
    void bothTakesEither() {
        assertTrue(MainController.cullModeAccepts("both", video()));
        assertTrue(MainController.cullModeAccepts("both", photo()));
        assertTrue(MainController.cullModeAccepts("both", raw()));
    }

    @Test
    void foldersAreNeverCulled() {
        // No mode turns culling directories on, whatever name it's handed
        for (String mode : new String[] { "images", "videos", "both", null }) {
            // The mode goes into the message so a failure names which one let a folder through.
            assertFalse(MainController.cullModeAccepts(mode, dir()), "mode " + mode);
        }
        // The parent-navigation entry is refused even by "both".
        assertFalse(MainController.cullModeAccepts("both", FileItem.parentNav()));
        // A null item is refused rather than throwing.
        assertFalse(MainController.cullModeAccepts("images", null));
    }
}
