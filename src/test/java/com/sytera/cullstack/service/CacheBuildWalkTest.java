/*
 * Enumeration tests for CacheBuildWalk, run against a fake remote tree and a real temporary
 * folder. Each remote test builds the same six-file, three-folder tree with tree(), then calls
 * CacheBuildWalk.remote with a root, a recursion flag, a name filter, a cancel supplier and an
 * optional progress callback. The tests check the returned Result: the items found, the folders
 * listed and failed, cancellation and totals. The final test does the same for
 * CacheBuildWalk.local on files written to disk.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildWalk.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The enumeration: recursion, the media allow-list, a folder that will not list not failing the
 * walk, and cancellation that keeps what was found.
 */
class CacheBuildWalkTest {

    /**
     * Matches by case-sensitive name suffix, so notes.txt is left out of every walk while the
     * .jpg, .dng and .mp4 files pass.
     */
    private static final Predicate<String> MEDIA = n ->
            n.endsWith(".jpg") || n.endsWith(".dng") || n.endsWith(".mp4");

    /**
     * /shoot holds three files and one folder; that folder holds two files and another folder:
     * five media files, one non-media file, three folders.
     */
    private static FakeRemoteAdapter tree(File serverDir) throws Exception {
        // A new adapter per test, so a failure flag set on one tree never reaches another test.
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        adapter.put("/shoot/a.jpg", "x".repeat(2000));
        adapter.put("/shoot/b.dng", "y".repeat(3000));
        adapter.put("/shoot/notes.txt", "hello"); // not media
        adapter.put("/shoot/day2/c.jpg", "z".repeat(1000));
        adapter.put("/shoot/day2/d.mp4", "v".repeat(5000));
        adapter.put("/shoot/day2/deep/e.jpg", "w".repeat(100));
        return adapter;
    }

    @Test
    void recursiveWalkFindsEveryMediaFileAndCountsFolders(@TempDir File dir) throws Exception {
        // All three folders are listed and five of the six files pass MEDIA.
        Result r = CacheBuildWalk.remote(tree(dir), "/shoot", true, MEDIA, false, () -> false, null);
        assertFalse(r.cancelled());
        assertEquals(5, r.items().size());
        assertEquals(3, r.folders()); // /shoot, /shoot/day2, /shoot/day2/deep
        assertEquals(0, r.foldersFailed());
        assertEquals(5, r.totals().files());
        assertTrue(r.items().stream().noneMatch(FileItem::isDirectory));
        assertTrue(r.items().stream().noneMatch(it -> it.getName().equals("notes.txt")));
    }

    @Test
    void flatWalkStaysInTheOneFolder(@TempDir File dir) throws Exception {
        // Only /shoot is listed, giving a.jpg and b.dng; notes.txt fails the filter and day2 is
        // not entered.
        Result r = CacheBuildWalk.remote(tree(dir), "/shoot", false, MEDIA, false, () -> false, null);
        assertEquals(2, r.items().size());
        assertEquals(1, r.folders());
    }

    /**
     * A folder that will not list counts into foldersFailed and the walk carries on with the
     * rest.
     */
    @Test
    void aFolderThatWillNotListIsCountedAndTheRestContinues(@TempDir File dir) throws Exception {
        FakeRemoteAdapter adapter = tree(dir);
        // Listing fails only for the deepest folder, so only e.jpg is lost. That folder still
        // counts in folders() as well as in foldersFailed().
        adapter.listFailsUnder = "/shoot/day2/deep";
        Result r = CacheBuildWalk.remote(adapter, "/shoot", true, MEDIA, false, () -> false, null);
        assertEquals(4, r.items().size(), "everything but the unreadable folder's file");
        assertEquals(3, r.folders());
        assertEquals(1, r.foldersFailed());
    }

    /** After the first folder has been listed, cancel stops the descent and keeps what was
     * found so far. */
    @Test
    void cancelStopsBetweenFoldersAndSaysSo(@TempDir File dir) throws Exception {
        FakeRemoteAdapter adapter = tree(dir);
        AtomicInteger calls = new AtomicInteger();
        // The supplier returns false on its first call and true from then on, so the root is
        // listed and the walk stops before day2.
        Result r = CacheBuildWalk.remote(adapter, "/shoot", true, MEDIA, false, () -> calls.incrementAndGet() > 1, null);
        assertTrue(r.cancelled());
        assertEquals(1, r.folders(), "no folder is listed once cancel is set");
        assertEquals(2, r.items().size(), "what the root held is kept");
        assertFalse(Thread.currentThread().isInterrupted());
    }

    @Test
    void progressReportsTotalsThatGrowAndEndsWithTheFinalFigures(@TempDir File dir) throws Exception {
        FakeRemoteAdapter adapter = tree(dir);
        List<Integer> files = new ArrayList<>();
        // The callback records totals.files() on each report, and the last figure must match the
        // final Result.
        Result r = CacheBuildWalk.remote(adapter, "/shoot", true, MEDIA, false, () -> false,
                (items, totals) -> files.add(totals.files()));
        assertFalse(files.isEmpty());
        assertEquals(r.totals().files(), (int) files.get(files.size() - 1));
    }

    @Test
    void localWalkListsMediaOnDiskAndCopiesNothing(@TempDir File dir) throws Exception {
        // One folder one level down, so the recursive walk finds b.jpg and the flat walk does not.
        File nested = new File(dir, "sub"); nested.mkdirs();
        Files.write(new File(dir, "a.jpg").toPath(), RangedThumbCostTest.plainJpeg(2000));
        Files.write(new File(nested, "b.jpg").toPath(), RangedThumbCostTest.plainJpeg(2000));
        Files.writeString(new File(dir, "notes.txt").toPath(), "hello");

        Result r = CacheBuildWalk.local(dir, true, () -> false, null);
        assertEquals(2, r.items().size());
        assertTrue(r.items().stream().allMatch(FileItem::isLocal));
        // The two items give 120000 at the THUMBNAILS level, not their 4000 bytes on disk.
        assertEquals(120000L, r.totals().bytes(CacheBuildPlan.Level.THUMBNAILS));

        Result flat = CacheBuildWalk.local(dir, false, () -> false, null);
        assertEquals(1, flat.items().size());
    }
}
