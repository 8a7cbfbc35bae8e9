package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The threshold, the truth-telling about progress, and the junk filter.
 */
class ProgressivePlaybackTest {

    /** 8 MB, or 2% of the file's size, whichever is larger. */
    @Test
    void thresholdIsEightMegabytesOrTwoPercent() {
        // MB is computed in int arithmetic and then widened. 1024 * 1024 fits easily, but larger
        // products written this way would overflow before the widening.
        long MB = 1024 * 1024;
        // Worked numbers: 2% of 10 MB is 0.2 MB, which is below the 8 MB floor. 2% of 400 MB is
        // exactly 8 MB, so this is the crossover point. 2% of 2500 MB is 50 MB.
        assertEquals(8 * MB, FileResolver.playableThreshold(10 * MB));    // the floor
        assertEquals(8 * MB, FileResolver.playableThreshold(400 * MB));   // 2% is 8 MB exactly
        assertEquals(50 * MB, FileResolver.playableThreshold(2500 * MB)); // 2% wins on a big file
        // A negative size means the size is unknown, and the floor still applies.
        assertEquals(8 * MB, FileResolver.playableThreshold(-1), "unknown size still gets the floor");
    }

    /**
     * Progress is never inferred from the filesystem: a file nobody is writing
     * is not reported on at all.
     */
    @Test
    void progressIsNotGuessedFromTheFileSystem() throws Exception {
        // The name has the shape of a scratch file, but no transfer is registered for it. Only the
        // name and the bytes on disk can vary here.
        File scratch = File.createTempFile("cullstack-unknown", ".mkv.7.part");
        scratch.deleteOnExit();

        assertNull(FileResolver.arrivalOf(scratch, 1_000_000),
                "a file no transfer is writing is not reported on at all");
        assertNull(FileResolver.arrivalOf(new File(scratch.getParent(), "gone.mkv.7.part"), 1_000_000),
                "an absent scratch file must not be reported as a finished download");
        // A total of 0 is treated as an unknown size, not as already complete.
        assertNull(FileResolver.arrivalOf(scratch, 0), "unknown size yields no reading");
        assertNull(FileResolver.arrivalOf(null, 1_000_000));
    }

    @Test
    void noPartialWithoutATransfer() {
        assertNull(FileResolver.playablePartialFor(null));
        assertNull(FileResolver.playablePartialFor(FileItem.ofLocal(new File(System.getProperty("java.io.tmpdir")))),
                "a local item has no partial");
        // No configured transfer carries this profile name, so nothing is fetching the item.
        assertNull(FileResolver.playablePartialFor(FileItem.ofSFTP("clip.mkv", "/tank/clip.mkv", false, "no-such-profile")),
                "a remote item nobody is fetching has no partial");
    }

    @Test
    void junkIsNotPlayable() throws Exception {
        // Zero bytes is not playable.
        File empty = File.createTempFile("cullstack-empty", ".mp4");
        empty.deleteOnExit();
        assertFalse(FileResolver.looksPlayable(empty));

        // Megabytes of noise.
        File junk = File.createTempFile("cullstack-junk", ".mkv");
        junk.deleteOnExit();
        byte[] noise = new byte[2 * 1024 * 1024];
        // A fixed seed makes the 2 MB of noise the same on every run, so a failure reproduces.
        new Random(7).nextBytes(noise);
        Files.write(junk.toPath(), noise);
        assertFalse(FileResolver.looksPlayable(junk));

        // A missing file answers false rather than throwing.
        assertFalse(FileResolver.looksPlayable(new File("/nonexistent/cullstack.mp4")));
    }
}
