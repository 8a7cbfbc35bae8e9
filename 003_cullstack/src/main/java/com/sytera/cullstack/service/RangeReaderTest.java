/*
 * Checks the RangeReader family against a local temp file and against FakeRangeServer, an
 * in-process fake whose switches (honourRange, cap, claimStart, sendContentRange) are set before
 * the reader is built and whose counters (requests, bytesOffered, aborts) are checked after the
 * reads. Each test makes its own random data from a distinct seed and compares every read with a
 * slice of that array, so the expected bytes never come through the code under test.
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

    // ── fixtures ──────────────────────────────────────────────────────────

    /** Random bytes from a fixed seed. */
    private static byte[] noise(int len, long seed) {
        // A fixed seed gives the same bytes on every run, so a failing position can be reproduced.
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] slice(byte[] data, long pos, int len) {
        // The int casts are sound because no fixture is larger than SIZE, which fits in an int.
        return Arrays.copyOfRange(data, (int) pos, (int) pos + len);
    }

    /**
     * 2,097,152 bytes is eight WINDOWs, and WINDOW's 262,144 equals
     * RangeReader.DEFAULT_HEADER_WINDOW, so positions like 1,700,000 lie well outside the cached
     * head.
     */
    private static final int SIZE = 2 * 1024 * 1024;
    private static final int WINDOW = 256 * 1024;

    // ── RangeReader.Local ─────────────────────────────────────────────────

    @Test
    void localReaderReadsExactBytesAndReportsTheEnd() throws Exception {
        byte[] data = noise(100_000, 1);
        File f = Files.createTempFile("range", ".bin").toFile();
        f.deleteOnExit();
        Files.write(f.toPath(), data);

        try (RangeReader r = RangeReader.of(f)) {
            assertEquals(data.length, r.length());
            assertArrayEquals(slice(data, 0, 8), r.readFully(0, 8));
            assertArrayEquals(slice(data, 54_321, 1000), r.readFully(54_321, 1000));

            // A short read, not an exception, at the very end.
            byte[] buf = new byte[100];
            // The read starts at 99,980, and Local.read returns whatever RandomAccessFile gives,
            // which is the 20 bytes left before the end.
            assertEquals(20, r.read(data.length - 20, buf, 0, 100), "a read across the end is cut short");
            assertEquals(-1, r.read(data.length, buf, 0, 1), "at the end is -1");
            // readFully gets 10 bytes at 99,990, then reads at 100,000, gets -1 and throws
            // EOFException, which is an IOException.
            assertThrows(IOException.class, () -> r.readFully(data.length - 10, 20), "readFully insists on every byte");
        }
    }

    // ── HttpRangeReader ── against a server that actually speaks Range ────

    @Test
    void aRangedRequestReturnsTheBytesAskedFor() throws Exception {
        byte[] data = noise(SIZE, 2);
        var srv = new FakeRangeServer(data);
        var r = new HttpRangeReader(srv.exchange(), data.length);

        assertArrayEquals(slice(data, 700_000, 5000), r.readFully(700_000, 5000));
        assertEquals(1, srv.requests);
        // bytesOffered counts the body bytes the fake put on the wire, so 5000 shows the response
        // was cut to the requested range.
        assertEquals(5000, srv.bytesOffered, "nothing beyond the range was sent");
        assertFalse(r.ignoredRange());
    }

    @Test
    void learnsTheLengthFromContentRangeWhenNotTold() throws Exception {
        byte[] data = noise(SIZE, 3);
        var srv = new FakeRangeServer(data);
        var r = new HttpRangeReader(srv.exchange(), -1L); // the caller doesn't know

        assertEquals(data.length, r.length());
        // With the length passed as -1L, it can only come from the total in the reply's
        // Content-Range.
        assertEquals(1, srv.requests, "one byte's worth of request, for the total");
    }

    @Test
    void aServerThatIgnoresRangeIsGivenUpOnAtOnce() throws Exception {
        byte[] data = noise(SIZE, 4);
        var srv = new FakeRangeServer(data);
        // With this off, the fake answers a Range request with the whole file instead of a 206.
        srv.honourRange = false;
        var r = new HttpRangeReader(srv.exchange(), data.length);

        // A 2 MB file, a read asked of the end. Without the give-up this pulls 2 MB.
        assertThrows(HttpRangeReader.RangeIgnoredException.class,
                () -> r.readFully(1_500_000, 4096));
        assertTrue(r.ignoredRange(), "and it must say WHY, so the caller can remember this server");
        // aborts counts responses the client closed before reading them to the end.
        assertEquals(1, srv.aborts, "the connection is dropped, not drained to the end");
    }

    @Test
    void givingUpCostsOneRequest() throws Exception {
        // The response is dropped early, but the request itself is still made.
        byte[] data = noise(50_000, 5);
        var srv = new FakeRangeServer(data);
        srv.honourRange = false;
        var r = new HttpRangeReader(srv.exchange(), -1L);

        assertThrows(HttpRangeReader.RangeIgnoredException.class, () -> r.readFully(0, 100));
        assertEquals(1, srv.requests);
        assertEquals(1, srv.aborts);
    }

    @Test
    void aResponseCutShortIsTakenAndAskedForAgain() throws Exception {
        byte[] data = noise(SIZE, 6);
        var srv = new FakeRangeServer(data);
        srv.cap = 4096; // each response carries at most this many bytes
        var r = new HttpRangeReader(srv.exchange(), data.length);

        assertArrayEquals(slice(data, 100, 10_000), r.readFully(100, 10_000));
        // At 4096 bytes per reply, the reads start at 100, 4196 and 8292, and the last carries the
        // 1808 bytes that remain of the 10,000.
        assertEquals(3, srv.requests, "4096 + 4096 + 1808");
    }

    @Test
    void aRangeTheServerDidNotSendIsRefused() {
        byte[] data = noise(SIZE, 7);
        var srv = new FakeRangeServer(data);
        // The fake then labels its reply as starting at 0 while the client asked for 9000.
        srv.claimStart = 0; // asked 9000, sent 0
        var r = new HttpRangeReader(srv.exchange(), data.length);

        assertThrows(IOException.class, () -> r.readFully(9000, 100),
                "silently accepting a different range is how a wrong preview gets made");
        // A mismatched start also drops the connection, as a refused whole-file reply does.
        assertEquals(1, srv.aborts);
    }

    @Test
    void withoutContentRangeA206IsTrustedToStartWhereAsked() throws Exception {
        // A 206 without Content-Range is taken to start at the offset asked for.
        byte[] data = noise(SIZE, 8);
        var srv = new FakeRangeServer(data);
        srv.sendContentRange = false;
        var r = new HttpRangeReader(srv.exchange(), data.length);

        assertArrayEquals(slice(data, 123_456, 789), r.readFully(123_456, 789));
    }

    @Test
    void rangeNotSatisfiableThrowsRatherThanShorteningTheFile() {
        byte[] data = noise(1000, 9);
        var srv = new FakeRangeServer(data);
        // The length is unknown here, so nothing stops the request for offset 5000 in a 1000-byte
        // file from reaching the server.
        var r = new HttpRangeReader(srv.exchange(), -1L);
        // A 416 is an error, not a sign that the file ends earlier.
        assertThrows(IOException.class, () -> r.readFully(5000, 10));
    }

    @Test
    void pastTheKnownEndIsAnsweredWithoutARequest() throws Exception {
        byte[] data = noise(1000, 10);
        var srv = new FakeRangeServer(data);
        var r = new HttpRangeReader(srv.exchange(), data.length);
        assertEquals(-1, r.read(1000, new byte[10], 0, 10));
        // Offset 1000 equals the known length, so -1 comes straight from the length check, as in
        // Local.read.
        assertEquals(0, srv.requests);
    }

    // ── CachingRangeReader ────────────────────────────────────────────────

    @Test
    void everythingInTheHeadOfTheFileCostsOneRequest() throws Exception {
        // Many small reads in the head of the file, as a JPEG parser makes them: one fetch.
        byte[] data = noise(SIZE, 11);
        var srv = new FakeRangeServer(data);
        // The counters are asserted after the try block, once the reader has been closed.
        try (var r = RangeReader.caching(new HttpRangeReader(srv.exchange(), data.length), WINDOW)) {
            assertArrayEquals(slice(data, 0, 8), r.readFully(0, 8));
            for (int i = 1; i <= 12; i++) {
                // For i up to 12, the last read ends at 96,126, inside the 262,144-byte head, so
                // all 37 reads come from the single WINDOW-sized fetch.
                long p = i * 8000L;
                assertArrayEquals(slice(data, p, 2), r.readFully(p, 2));
                assertArrayEquals(slice(data, p + 2, 120), r.readFully(p + 2, 120));
                assertArrayEquals(slice(data, p + 122, 4), r.readFully(p + 122, 4));
            }
        }
        assertEquals(1, srv.requests);
        assertEquals(WINDOW, srv.bytesOffered);
    }

    @Test
    void smallReadsNearEachOtherOutsideTheWindowShareOneFetch() throws Exception {
        byte[] data = noise(SIZE, 12);
        var srv = new FakeRangeServer(data);
        // The three reads cover only 246 bytes from p, so the block fetched for the first one has
        // to serve the other two.
        long p = 1_700_000; // well past the head window
        try (var r = RangeReader.caching(new HttpRangeReader(srv.exchange(), data.length), WINDOW)) {
            assertArrayEquals(slice(data, p, 2), r.readFully(p, 2));
            assertArrayEquals(slice(data, p + 2, 240), r.readFully(p + 2, 240)); // inside the block
            assertArrayEquals(slice(data, p + 242, 4), r.readFully(p + 242, 4)); // still inside it
        }
        assertEquals(1, srv.requests);
    }

    @Test
    void aProbeAndTheFullReadThatFollowsItDoNotFetchTheSameBytesTwice() throws Exception {
        // A probe of a prefix, then a full read from the same offset: the prefix is not fetched again.
        byte[] data = noise(SIZE, 13);
        var srv = new FakeRangeServer(data);
        // The probe is 65,536 bytes. If the cached prefix is reused, the second request carries
        // only the other 634,464 bytes, and the two add up to the 700,000 asserted below.
        long p = 900_000; int probe = 64 * 1024, embedded = 700_000;
        try (var r = RangeReader.caching(new HttpRangeReader(srv.exchange(), data.length), WINDOW)) {
            assertArrayEquals(slice(data, p, probe), r.readFully(p, probe));
            assertArrayEquals(slice(data, p, embedded), r.readFully(p, embedded));
        }
        assertEquals(2, srv.requests, "the probe, then only the tail");
        assertEquals(embedded, srv.bytesOffered, "the probed prefix is reused, not refetched");
    }

    @Test
    void randomReadsThroughTheCacheMatchTheSourceEvenWhenResponsesAreCutShort() throws Exception {
        byte[] data = noise(SIZE, 14);
        var srv = new FakeRangeServer(data);
        srv.cap = 3000; // nothing comes back whole
        var rnd = new Random(99);
        try (var r = RangeReader.caching(new HttpRangeReader(srv.exchange(), data.length), WINDOW)) {
            assertEquals(data.length, r.length());
            for (int i = 0; i < 200; i++) {
                // Every seventh read (i = 0, 7, …, 196, 29 in all) may be up to 400,000 bytes,
                // longer than WINDOW. The rest are at most 5000.
                int len = 1 + rnd.nextInt(i % 7 == 0 ? 400_000 : 5000); // some reads span the window
                // Drawing pos below data.length - len keeps each read entirely inside the file, so
                // readFully never hits the end.
                long pos = rnd.nextInt(data.length - len);
                assertArrayEquals(slice(data, pos, len), r.readFully(pos, len),
                        "read " + i + " at " + pos + " len " + len);
            }
            byte[] buf = new byte[100];
            // 30 bytes remain from data.length - 30, and the caching wrapper must pass on a short
            // read at the end, as Local does.
            assertEquals(30, r.read(data.length - 30, buf, 0, 100));
            assertEquals(-1, r.read(data.length, buf, 0, 1));
        }
    }

    @Test
    void theCachingReaderPassesTheRefusalStraightUp() throws Exception {
        byte[] data = noise(SIZE, 15);
        var srv = new FakeRangeServer(data);
        srv.honourRange = false;
        try (var r = RangeReader.caching(new HttpRangeReader(srv.exchange(), data.length), WINDOW)) {
            assertThrows(HttpRangeReader.RangeIgnoredException.class, () -> r.readFully(5, 100));
            assertTrue(r.ignoredRange(), "delegated through the wrapper");
        }
        // Equal counts show that each request the wrapper made met a whole-file reply and was
        // dropped.
        assertEquals(srv.requests, srv.aborts, "every whole-file response is dropped early");
    }

    // ── header parsing ────────────────────────────────────────────────────

    @Test
    void parsesContentRange() {
        // The result is {first, last, total}. A total of "*" becomes -1.
        assertArrayEquals(new long[]{100, 199, 5000}, HttpRangeReader.parseContentRange("bytes 100-199/5000"));
        assertArrayEquals(new long[]{0, 0, -1}, HttpRangeReader.parseContentRange("bytes 0-0/*"));
        // The unsatisfied-range form, any unit other than bytes, and a missing header all give
        // null.
        assertNull(HttpRangeReader.parseContentRange("bytes */5000"));
        assertNull(HttpRangeReader.parseContentRange("items 1-2/3"));
        assertNull(HttpRangeReader.parseContentRange(null));
    }
}
