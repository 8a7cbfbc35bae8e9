package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Covers the duplicate scans' cancellation hook: that it gives the right
 * answer when nothing cancels, and that it stands down promptly when
 * something does.
 */
class DuplicateFinderCancelTest {

    /** Writes two files that are bit-for-bit the same. */
    private static void twin(File dir, String a, String b, int seed) throws Exception {
        // Each pair gets its own seed, so the two pairs differ from each other and form two groups
        // instead of one group of four.
        byte[] data = new byte[64 * 1024];
        new Random(seed).nextBytes(data);
        Files.write(new File(dir, a).toPath(), data);
        Files.write(new File(dir, b).toPath(), data);
    }

    @Test
    void anUncancelledScanFindsTheTwins(@TempDir File dir) throws Exception {
        twin(dir, "a1.jpg", "a2.jpg", 1);
        twin(dir, "b1.mp4", "b2.mp4", 2);

        // The overload with a cancel check that never fires and the one
        // without a cancel check both find the two pairs.
        assertEquals(2, DuplicateFinder.findIn(dir, false, null, () -> false).size());
        // This overload takes no cancel check and must give the same count as one whose check
        // never fires.
        assertEquals(2, DuplicateFinder.findIn(dir, false, null).size(), "the old signature still works");
    }

    @Test
    void aCancelledScanAnswersWithNothingAndStopsCallingBack(@TempDir File dir) throws Exception {
        // A pile of twins. Once cancelled, the method must give back no groups
        // rather than a misleading partial answer, and must stop talking to the
        // caller.
        for (int i = 0; i < 6; i++) twin(dir, "p" + i + "a.jpg", "p" + i + "b.jpg", 10 + i);

        AtomicInteger calls = new AtomicInteger();
        AtomicBoolean cancel = new AtomicBoolean();
        var groups = DuplicateFinder.findIn(dir, false,
                g -> { calls.incrementAndGet(); cancel.set(true); }, cancel::get);

        assertTrue(groups.isEmpty(), "a cancelled scan reports no groups");
        // The callback cancels on its very first call, so at most one more group may still be
        // reported before the flag is seen.
        assertTrue(calls.get() <= 2,
                "callbacks stop promptly after cancel: " + calls.get());

        // Already cancelled before it starts: still empty, still no explosion.
        groups = DuplicateFinder.findIn(dir, false, null, () -> true);
        assertTrue(groups.isEmpty());

        // The perceptual scan must honour the same hook and come back empty when cancelled from
        // the start.
        var similar = DuplicateFinder.findPerceptualIn(dir, false, 5, null, () -> true);
        assertTrue(similar.isEmpty());

        // And it was not cancel=true all along: an uncancelled scan still works.
        assertFalse(DuplicateFinder.findIn(dir, false, null, () -> false).isEmpty(),
                "and runs normally otherwise");
    }
}
