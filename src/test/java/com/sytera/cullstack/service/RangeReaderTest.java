/*
 * Checks the RangeReader family: a local file reader, HttpRangeReader against FakeRangeServer, and
 * the caching wrapper returned by RangeReader.caching. Each test sets fields on the fake server to
 * change how it answers, such as honourRange, cap, claimStart and sendContentRange. It then reads
 * the counters requests, bytesOffered and aborts to check what a read cost on the wire. All data
 * is seeded random noise, so a wrong offset produces different bytes rather than a coincidental
 * match, and failures repeat identically from run to run.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RangeReaderTest {

    private static final int SIZE = 2 * 1024 * 1024;
    /**
     * The window size handed to the caching reader, 262,144 bytes; several tests place reads
     * inside or outside it on purpose.
     */
    private static final int WINDOW = 256 * 1024;

    private static byte[] noise(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Gives the expected bytes for a read; the int casts hold because every test file is at most 2
     * MB.
     */
    private static byte[] slice(byte[] data, long offset, int length) {
        return Arrays.copyOfRange(data, (int) offset, (int) offset + length);
    }

    // ---------------------------------------------------------------------
    // Local reads
    // ---------------------------------------------------------------------

    @Test
    void localReaderReadsExactBytesAndReportsTheEnd() throws Exception {
        byte[] data = noise(100_000, 1);
        File file = Files.createTempFile("range", ".bin").toFile();
        file.deleteOnExit();
        Files.write(file.toPath(), data);

        try (RangeReader reader = RangeReader.of(file)) {
            assertEquals(data.length, reader.length());

            assertArrayEquals(slice(data, 0, 8), reader.readFully(0, 8));
            assertArrayEquals(slice(data, 54_321, 1000), reader.readFully(54_321, 1000));

            byte[] buffer = new byte[100];
            // Asks for 100 bytes with only 20 left, so the plain read returns the 20 it has rather
            // than failing.
            assertEquals(20, reader.read(data.length - 20, buffer, 0, buffer.length),
                    "a read across the end is cut short");
            assertEquals(-1, reader.read(data.length, buffer, 0, 1), "at the end is -1");

            // Only 10 bytes remain for a 20-byte request, and readFully must throw instead of
            // returning a short array.
            assertThrows(IOException.class, () -> reader.readFully(data.length - 10, 20),
                    "readFully insists on every byte");
        }
    }

    // ---------------------------------------------------------------------
    // The protocol, against a server that behaves
    // ---------------------------------------------------------------------

    @Test
    void aRangedRequestReturnsTheBytesAskedFor() throws Exception {
        byte[] data = noise(SIZE, 2);
        FakeRangeServer server = new FakeRangeServer(data);

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            assertArrayEquals(slice(data, 700_000, 5000), reader.readFully(700_000, 5000));
            assertEquals(1, server.requests);
            // Exactly 5,000 bytes offered shows the bare HTTP reader requests just the asked
            // range, with no read-ahead of its own.
            assertEquals(5000, server.bytesOffered,
                    "nothing beyond the range was sent");
            assertFalse(reader.ignoredRange());
        }
    }

    @Test
    void learnsTheLengthFromContentRangeWhenNotTold() throws Exception {
        byte[] data = noise(SIZE, 3);
        FakeRangeServer server = new FakeRangeServer(data);

        // A length of -1 means the size is unknown, and the reader must discover it from the
        // server.
        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), -1)) {
            assertEquals(data.length, reader.length());
            // The total comes from one small ranged request, whose Content-Range carries the full
            // size.
            assertEquals(1, server.requests, "one byte's worth of request, for the total");
        }
    }

    /**
     * A server that answers every GET with the whole file, regardless of Range.
     */
    @Test
    void aServerThatIgnoresRangeIsGivenUpOnAtOnce() throws Exception {
        byte[] data = noise(SIZE, 4);
        FakeRangeServer server = new FakeRangeServer(data);
        // With honourRange off, the fake ignores the Range header on every request.
        server.honourRange = false;

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            assertThrows(HttpRangeReader.RangeIgnoredException.class, () -> reader.readFully(1_500_000, 4096));
            assertTrue(reader.ignoredRange(), "and it must say WHY, so the caller can remember this server");
            // Exactly one abort shows the response was cut off as soon as the range was seen to be
            // ignored.
            assertEquals(1, server.aborts, "the connection is dropped, not drained to the end");
        }
    }

    @Test
    void givingUpCostsOneRequest() throws Exception {
        byte[] data = noise(50_000, 5);
        FakeRangeServer server = new FakeRangeServer(data);
        server.honourRange = false;

        // Even with the size unknown, the test allows only one request in total, so learning the
        // length cannot cost a separate request before the refusal.
        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), -1)) {
            assertThrows(HttpRangeReader.RangeIgnoredException.class, () -> reader.readFully(0, 100));
            assertEquals(1, server.requests);
            assertEquals(1, server.aborts);
        }
    }

    @Test
    void aResponseCutShortIsTakenAndAskedForAgain() throws Exception {
        byte[] data = noise(SIZE, 6);
        FakeRangeServer server = new FakeRangeServer(data);
        // Caps each response at 4,096 bytes, so a 10,000-byte read needs follow-up requests.
        server.cap = 4096;

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            assertArrayEquals(slice(data, 100, 10_000), reader.readFully(100, 10_000));
            // 10,000 = 4,096 + 4,096 + 1,808, so the reader keeps asking from where each short
            // response stopped until the read is complete.
            assertEquals(3, server.requests, "4096 + 4096 + 1808");
        }
    }

    @Test
    void aRangeTheServerDidNotSendIsRefused() {
        byte[] data = noise(SIZE, 7);
        FakeRangeServer server = new FakeRangeServer(data);
        // The fake now claims its response starts at 0 whatever offset was asked for.
        server.claimStart = 0;

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            // The read at 9,000 gets a reply labelled as starting at 0, which must throw, and the
            // connection is aborted.
            assertThrows(IOException.class, () -> reader.readFully(9000, 100),
                    "silently accepting a different range is how a wrong preview gets made");
            assertEquals(1, server.aborts);
        }
    }

    @Test
    void withoutContentRangeA206IsTrustedToStartWhereAsked() throws Exception {
        byte[] data = noise(SIZE, 8);
        FakeRangeServer server = new FakeRangeServer(data);
        // With no Content-Range header on the 206 reply, the reader must assume the body begins at
        // the requested offset.
        server.sendContentRange = false;

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            assertArrayEquals(slice(data, 123_456, 789), reader.readFully(123_456, 789));
        }
    }

    @Test
    void rangeNotSatisfiableThrowsRatherThanShorteningTheFile() {
        byte[] data = noise(1000, 9);
        FakeRangeServer server = new FakeRangeServer(data);

        // The size is unknown and 5,000 lies beyond the 1,000-byte file, so the server's refusal
        // must surface as an IOException.
        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), -1)) {
            assertThrows(IOException.class, () -> reader.readFully(5000, 10));
        }
    }

    @Test
    void pastTheKnownEndIsAnsweredWithoutARequest() throws Exception {
        byte[] data = noise(1000, 10);
        FakeRangeServer server = new FakeRangeServer(data);

        try (HttpRangeReader reader = new HttpRangeReader(server.exchange(), data.length)) {
            // Since the length of 1,000 is known, a read at offset 1,000 returns -1 locally, and
            // the zero request count proves it.
            assertEquals(-1, reader.read(1000, new byte[10], 0, 10));
            assertEquals(0, server.requests);
        }
    }

    // ---------------------------------------------------------------------
    // The caching reader
    // ---------------------------------------------------------------------

    /**
     * A header probe, then many small reads inside the header window: all of it
     * is served by a single fetch of the window.
     */
    @Test
    void everythingInTheHeadOfTheFileCostsOneRequest() throws Exception {
        byte[] data = noise(SIZE, 11);
        FakeRangeServer server = new FakeRangeServer(data);

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), WINDOW)) {

            assertArrayEquals(slice(data, 0, 8), reader.readFully(0, 8));          // probe

            // Reads at 8,000 through 96,000, 126 bytes each, all fall inside the first 262,144
            // bytes.
            for (int i = 1; i <= 12; i++) {
                long base = i * 8000L;
                assertArrayEquals(slice(data, base, 2), reader.readFully(base, 2));
                assertArrayEquals(slice(data, base + 2, 120), reader.readFully(base + 2, 120));
                assertArrayEquals(slice(data, base + 122, 4), reader.readFully(base + 122, 4));
            }
        }
        // One request of exactly WINDOW bytes shows the probe at 0 fetched the whole window and
        // every later read was served from it.
        assertEquals(1, server.requests);
        assertEquals(WINDOW, server.bytesOffered);
    }

    /**
     * Small reads close together beyond the header window are served from one
     * fetch.
     */
    @Test
    void smallReadsNearEachOtherOutsideTheWindowShareOneFetch() throws Exception {
        byte[] data = noise(SIZE, 12);
        FakeRangeServer server = new FakeRangeServer(data);
        // This offset lies far beyond the header window, so these reads rely on the cache's
        // general fetches.
        long base = 1_700_000;

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), WINDOW)) {
            assertArrayEquals(slice(data, base, 2), reader.readFully(base, 2));
            assertArrayEquals(slice(data, base + 2, 240), reader.readFully(base + 2, 240));
            assertArrayEquals(slice(data, base + 242, 4), reader.readFully(base + 242, 4));
        }
        // The three reads span 246 contiguous bytes and must share a single request.
        assertEquals(1, server.requests);
    }

    /**
     * A probe followed by a longer read from the same place fetches only the
     * part the probe did not already cover.
     */
    @Test
    void aProbeAndTheFullReadThatFollowsItDoNotFetchTheSameBytesTwice() throws Exception {
        byte[] data = noise(SIZE, 13);
        FakeRangeServer server = new FakeRangeServer(data);
        long start = 900_000;
        int probe = 64 * 1024;
        // The second read spans 900,000 to 1,600,000, which stays within the 2,097,152-byte file.
        int header = 700_000;

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), WINDOW)) {
            assertArrayEquals(slice(data, start, probe), reader.readFully(start, probe));
            assertArrayEquals(slice(data, start, header), reader.readFully(start, header));
        }
        assertEquals(2, server.requests, "the probe, then only the tail");
        // 65,536 bytes for the probe plus 634,464 for the tail makes exactly 700,000, so no probed
        // byte is fetched twice.
        assertEquals(header, server.bytesOffered, "the probed prefix is reused, not refetched");
    }

    /**
     * Random reads of mixed sizes, with every response cut short, must all come
     * back exactly as the source has them.
     */
    @Test
    void randomReadsThroughTheCacheMatchTheSourceEvenWhenResponsesAreCutShort() throws Exception {
        byte[] data = noise(SIZE, 14);
        FakeRangeServer server = new FakeRangeServer(data);
        server.cap = 3000;                                                 // every response short
        Random random = new Random(99);

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), WINDOW)) {
            assertEquals(data.length, reader.length());
            for (int i = 0; i < 200; i++) {
                // Every seventh read, starting at i = 0, may be up to 400,000 bytes and spans many
                // capped responses; the rest are up to 5,000 bytes, and none is empty.
                int length = 1 + random.nextInt(i % 7 == 0 ? 400_000 : 5000);
                // Choosing the start below data.length - length keeps every read inside the file,
                // so readFully never hits the end.
                long position = random.nextInt(data.length - length);
                assertArrayEquals(slice(data, position, length), reader.readFully(position, length),
                        "read " + i + " at " + position + " len " + length);
            }

            // A read across the end is cut short; a read at the end is -1.
            byte[] buffer = new byte[100];
            // Only 30 bytes remain, so the read returns 30.
            assertEquals(30, reader.read(data.length - 30, buffer, 0, buffer.length));
            assertEquals(-1, reader.read(data.length, buffer, 0, 1));
        }
    }

    /** The refusal reaches the caller through the caching wrapper. */
    @Test
    void theCachingReaderPassesTheRefusalStraightUp() throws Exception {
        byte[] data = noise(SIZE, 15);
        FakeRangeServer server = new FakeRangeServer(data);
        server.honourRange = false;

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), WINDOW)) {
            assertThrows(HttpRangeReader.RangeIgnoredException.class, () -> reader.readFully(5, 100));
            assertTrue(reader.ignoredRange(), "delegated through the wrapper");
        }
        // Equal counts mean every request the wrapper caused was aborted, with no whole-file body
        // read through.
        assertEquals(server.requests, server.aborts, "every whole-file response is dropped early");
    }

    @Test
    void parsesContentRange() {
        // The result is {first, last, total}, e.g. 100, 199 and 5,000.
        assertArrayEquals(new long[]{100, 199, 5000}, HttpRangeReader.parseContentRange("bytes 100-199/5000"));
        // An unknown total written as * becomes -1.
        assertArrayEquals(new long[]{0, 0, -1}, HttpRangeReader.parseContentRange("bytes 0-0/*"));
        // The unsatisfied form, a unit other than bytes, and null input all give null.
        assertNull(HttpRangeReader.parseContentRange("bytes */5000"));
        assertNull(HttpRangeReader.parseContentRange("items 1-2/3"));
        assertNull(HttpRangeReader.parseContentRange(null));
    }
}
