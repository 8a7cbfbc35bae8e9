/*
 * Checks a per-folder cache that records whether media sits anywhere below a folder. The cache
 * state and its listeners are static and reached through class methods, so the test removes its
 * listener in a finally block. A verdict is filled in by scan, read by get and kept until
 * invalidate. beginScan and endScan stop two scans of one folder from running at once.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HasMediaCacheTest {

    @TempDir
    File tmp;

    @Test
    void aFolderIsEmptyUntilMediaTurnsUpBelowIt() throws Exception {
        File root = new File(tmp, "shoot");
        File deep = new File(root, "a/b/c");
        assertTrue(deep.mkdirs());
        Files.writeString(new File(deep, "notes.txt").toPath(), "no media");
        // Media in a hidden folder (a trash, say) doesn't count.
        File hidden = new File(root, ".cullstack-trash");
        assertTrue(hidden.mkdirs());
        Files.write(new File(hidden, "IMG_1.JPG").toPath(), new byte[10]);

        List<File> heard = new CopyOnWriteArrayList<>();
        Consumer<File> listener = heard::add;
        HasMediaCache.addScanCompleteListener(listener);
        try {
            assertNull(HasMediaCache.get(root), "not scanned yet");
            // Only a text file and media under a dot folder exist, so the scan finds nothing and
            // the listener hears root exactly once.
            assertFalse(HasMediaCache.scan(root));
            assertEquals(Boolean.FALSE, HasMediaCache.get(root));
            assertEquals(List.of(root), heard);

            Files.write(new File(deep, "clip.MOV").toPath(), new byte[10]);
            // The verdict stays until it is invalidated.
            assertEquals(Boolean.FALSE, HasMediaCache.get(root));
            // Invalidating drops the stale FALSE, so the next scan can find clip.MOV three levels
            // down.
            HasMediaCache.invalidate(root);
            assertTrue(HasMediaCache.scan(root));
            assertEquals(Boolean.TRUE, HasMediaCache.get(root));
        } finally {
            HasMediaCache.removeScanCompleteListener(listener);
        }
    }

    @Test
    void oneScanAtATimePerFolder() {
        File dir = new File(tmp, "x");
        assertTrue(HasMediaCache.beginScan(dir));
        // A second begin before endScan is refused.
        assertFalse(HasMediaCache.beginScan(dir), "already in flight");
        HasMediaCache.endScan(dir);
        assertTrue(HasMediaCache.beginScan(dir));
        HasMediaCache.endScan(dir);
    }
}
