/*
 * Checks nearestExistingAncestor, which climbs from a path toward the root to the first path that
 * is still a directory and returns null for null. It also checks that FolderWatcher calls its
 * callback after the watched folder is deleted. The watcher must be started before the deletion
 * and stopped afterwards.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.service.FolderWatcher;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * A pane showing a folder that no longer exists: it climbs to the nearest folder
 * that still does, and the folder watcher reports the deletion.
 */
class VanishedFolderTest {

    @TempDir
    File tmp;

    @Test
    void thePaneClimbsToTheNearestFolderThatStillExists() {
        File root = new File(tmp, "Shoot");
        File day = new File(root, "Day 1");
        File cards = new File(day, "Cards");
        Assertions.assertTrue(cards.mkdirs());

        // An existing directory is its own answer.
        Assertions.assertEquals(cards, MainController.nearestExistingAncestor(cards), "still there: stays");

        Assertions.assertTrue(cards.delete());
        Assertions.assertEquals(day, MainController.nearestExistingAncestor(cards), "its parent");

        Assertions.assertTrue(day.delete());
        // Each further deletion moves the answer one more level up.
        Assertions.assertEquals(root, MainController.nearestExistingAncestor(cards), "two levels went together");

        // a path that never existed climbs the same way
        Assertions.assertEquals(root,
                MainController.nearestExistingAncestor(new File(cards, "never" + File.separator + "was")));
        Assertions.assertTrue(root.delete());
        // a file standing where a folder was is not a folder
        Assertions.assertDoesNotThrow((Executable) () -> Assertions.assertTrue(root.createNewFile()));
        // Shoot now exists but is a regular file, so the climb passes it and lands on tmp.
        Assertions.assertEquals(tmp, MainController.nearestExistingAncestor(cards));
        Assertions.assertNull(MainController.nearestExistingAncestor(null));
    }

    @Test
    void aRenamedFolderCountsAsGone() {
        File root = new File(tmp, "Shoot");
        File untitled = new File(root, "untitled folder");
        Assertions.assertTrue(untitled.mkdirs());
        // The rename leaves the old path missing, so the climb reaches Shoot and does not follow
        // the folder to its new name.
        Assertions.assertTrue(untitled.renameTo(new File(root, "Portraits")));
        Assertions.assertEquals(root, MainController.nearestExistingAncestor(untitled));
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void theWatcherSaysWhenItsFolderIsDeleted() throws Exception {
        File watched = new File(tmp, "watched");
        Assertions.assertTrue(watched.mkdirs());
        CountDownLatch called = new CountDownLatch(1);
        // A one-element array lets the callback record a result that the test thread can read
        // after the latch opens.
        boolean[] goneWhenCalled = {false};
        FolderWatcher watcher = new FolderWatcher();
        try {
            watcher.watch(watched, () -> {
                // Captures whether the folder was already gone when the callback ran, not later.
                goneWhenCalled[0] = !watched.isDirectory();
                called.countDown();
            });
            // give the watcher time to start before the folder goes
            Thread.sleep(300);
            Assertions.assertTrue(watched.delete());
            // Waits up to 40 seconds for the callback; false means it never came.
            Assertions.assertTrue(called.await(40, TimeUnit.SECONDS), "the watcher never said its folder had gone");
            Assertions.assertTrue(goneWhenCalled[0], "and it had, by the time it said so");
        } finally {
            // Stopping in finally keeps a failed test from leaving the watcher running.
            watcher.stop();
        }
    }
}
