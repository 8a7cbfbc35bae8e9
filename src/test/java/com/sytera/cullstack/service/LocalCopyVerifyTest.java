package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the copier's verification by re-reading the destination, forcing the seam open or shut so
 * the outcome does not depend on the operating system.
 */
class LocalCopyVerifyTest {

    /**
     * forcedVerify is static, so a value left set here would decide whether later tests in the
     * same run re-read their copies.
     */
    @AfterEach
    void clearSeam() {
        // Other test classes in this package exercise the copier too; the seam must not outlive
        // the test that opened it.
        LocalCopy.forcedVerify = null;
    }

    private static File sample(final File dir, final String name, final int size) throws IOException {
        final File file = new File(dir, name);
        final byte[] data = new byte[size];
        new Random(42).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    void copyLandsIdentical(@TempDir final File dir) throws Exception {
        // The ordinary case, without the re-read.
        LocalCopy.forcedVerify = false;
        final File source = sample(dir, "src.jpg", (3 * 1024 * 1024) + 7);
        final File target = new File(dir, "dest.jpg");
        LocalCopy.copyFile(source, target, n -> {
        }, () -> false);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    void verifiedCopyLandsIdentical(@TempDir final File dir) throws Exception {
        // The re-reading pass must reproduce the file.
        LocalCopy.forcedVerify = true;
        final File source = sample(dir, "src.jpg", (3 * 1024 * 1024) + 7);
        final File target = new File(dir, "dest.jpg");
        final long[] reportedEnd = {0};
        // Keeps only the most recent report, which must equal the full size once the copy returns.
        LocalCopy.copyFile(source, target, done -> reportedEnd[0] = done, () -> false);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        // Progress reaches the full size on the verified path too.
        assertEquals(source.length(), reportedEnd[0]);
    }

    @Test
    void corruptedCopyIsRejectedAndDiscarded(@TempDir final File dir) throws Exception {
        // While the part file is still being written, the hook corrupts its first byte behind
        // the copier's back, and the verification must catch it.
        LocalCopy.forcedVerify = true;
        final File source = sample(dir, "src.jpg", 512 * 1024);
        final File target = new File(dir, "dest.jpg");
        // The hook has to write into the scratch file, because the target name only appears after
        // a successful copy.
        final File partFile = Transfers.partFileFor(target);

        final IOException failure = assertThrows(IOException.class, () -> LocalCopy.copyFile(source, target,
                done -> {
                    try {
                        if (partFile.length() > 0) {
                            try (FileChannel part = FileChannel.open(partFile.toPath(),
                                    StandardOpenOption.WRITE)) {
                                // A positional write that overwrites one byte, so the file length
                                // never changes and only a content comparison can notice the
                                // damage.
                                part.write(ByteBuffer.wrap(new byte[] {0x7F}), 0);
                            }
                        }
                    } catch (final IOException ignored) {
                        // A failed corruption just leaves this test unable to demonstrate catching
                        // anything.
                    }
                }, () -> false));

        // Matching this exact message separates a failed content check from a failed length check.
        assertEquals(Messages.t(
                "error.copy_verify_failed", source.getName()), failure.getMessage(),
                "the content check failed it, not the size check");
        assertFalse(target.exists(), "a copy that failed verification must not be delivered");
        assertFalse(partFile.exists(), "the part file is cleaned up");
    }

    @Test
    void sizeIsCheckedEvenWithoutVerification(@TempDir final File dir) throws Exception {
        // Without verification the copy still ends where its source does.
        LocalCopy.forcedVerify = false;
        final File source = sample(dir, "src.jpg", 64 * 1024);
        final File target = new File(dir, "dest.jpg");
        // Even without the re-read, the finished copy must end at the same length as its source.
        LocalCopy.copyFile(source, target, n -> {
        }, () -> false);
        assertEquals(source.length(), target.length());
    }
}
