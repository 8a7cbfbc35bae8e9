/*
 * Checks Fingerprints.edges against real files written to a per-test temporary folder: the same
 * bytes under two names must give the same string, while other bytes, a changed last byte, one
 * extra byte, or a flipped middle byte in a 64 KiB file must each give a different one.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fingerprint has to tell apart two files that merely share a name, and
 * call the same bytes the same whatever the file is called.
 */
class FingerprintsTest {

    @TempDir Path dir;

    /**
     * Files.write returns the path it wrote, so this hands back the new file for hashing.
     */
    private File write(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toFile();
    }

    /**
     * Seeding makes the bytes repeatable, so seed 1 gives the same array in every test.
     */
    private static byte[] random(int n, long seed) {
        byte[] data = new byte[n];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    void theSameBytesUnderAnotherNameMatch() throws Exception {
        byte[] data = random(500_000, 1);
        Assertions.assertEquals(Fingerprints.edges(write("IMG_0001.JPG", data)),
                Fingerprints.edges(write("Wedding-017.jpg", data)));
    }

    @Test
    void aReusedNameWithOtherBytesDoesNot() throws Exception {
        Assertions.assertNotEquals(Fingerprints.edges(write("a.JPG", random(500_000, 1))),
                Fingerprints.edges(write("b.JPG", random(500_000, 2))));
    }

    @Test
    void theTailAndTheSizeCount() throws Exception {
        byte[] data = random(500_000, 1);
        byte[] retagged = data.clone();
        // XOR with 1 flips the lowest bit of the final byte and leaves the size unchanged.
        retagged[retagged.length - 1] ^= 1;
        // copyOf pads with one zero byte, so only the length differs.
        byte[] padded = Arrays.copyOf(data, data.length + 1);
        String original = Fingerprints.edges(write("o.JPG", data));
        Assertions.assertNotEquals(original, Fingerprints.edges(write("t.JPG", retagged)));
        Assertions.assertNotEquals(original, Fingerprints.edges(write("l.JPG", padded)));
    }

    @Test
    void aSmallFileIsHashedWhole() throws Exception {
        byte[] data = random(64 * 1024, 3);
        byte[] edited = data.clone();
        // Flips a bit at index 32768, far from both ends of the file.
        edited[data.length / 2] ^= 1;
        Assertions.assertNotEquals(Fingerprints.edges(write("s.JPG", data)),
                Fingerprints.edges(write("c.JPG", edited)));
        // An empty file still gets a full-length fingerprint.
        Assertions.assertEquals(64, Fingerprints.edges(write("e.JPG", new byte[0])).length());
    }
}
