/*
 * Drives RangeInputStream over an in-memory RangeReader that counts calls and delivered bytes, so
 * each test can check both what the stream returns and how much it pulled from the source. The
 * tests cover a skip to the far end and a reset back to the mark, mark support, sequential reads
 * to the end, skip and available clamped to the file, and the single-byte read path. The counters
 * matter most in the first test, where they prove that skipping costs no reads.
 */
package com.sytera.cullstack.service;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RangeInputStreamTest {

    /** Serves an in-memory file, counting what is asked for. */
    private static final class CountingReader implements RangeReader {
        /**
         * The whole simulated file; tests compare what the stream returns against slices of it.
         */
        final byte[] data;
        /**
         * Counts only reads that delivered bytes, since a read at or past the end returns before
         * the increment.
         */
        int reads;
        long bytes;

        CountingReader(byte[] data) { this.data = data; }

        @Override
        public long length() { return data.length; }

        @Override
        public int read(long position, byte[] buffer, int offset, int length) {
            if (position >= data.length) return -1;
            // Clamps to what remains, e.g. 10 bytes asked at 9,999,990 of a 10,000,000-byte file
            // gives 10; the int cast is fine because the result is at most length.
            int n = (int) Math.min(length, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            reads++;
            bytes += n;
            return n;
        }

        @Override
        public void close() {}
    }

    /**
     * Byte i holds i cut to a byte, so values repeat every 256 positions; offsets that are off by
     * anything other than a multiple of 256 show up as mismatches.
     */
    private static byte[] ramp(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) i;
        return data;
    }

    /**
     * Jump to the end, come back to the mark: only the bytes actually read
     * leave the source.
     */
    @Test
    void seekingToTheEndReadsOnlyTheEnd() throws IOException {
        CountingReader source = new CountingReader(ramp(10_000_000));
        try (RangeInputStream stream = new RangeInputStream(source)) {
            // Marks position 0 before the jump so that reset below has somewhere to return to.
            stream.mark(0);
            assertEquals(9_999_990L, stream.skip(9_999_990));

            byte[] tail = new byte[10];
            assertEquals(10, stream.read(tail, 0, 10));
            assertArrayEquals(Arrays.copyOfRange(source.data, 9_999_990, 10_000_000), tail);

            stream.reset();
            byte[] head = new byte[10];
            assertEquals(10, stream.read(head, 0, 10));
            assertArrayEquals(Arrays.copyOfRange(source.data, 0, 10), head);
        }
        // The totals prove that the skip fetched nothing and each 10-byte read cost one source
        // call of 10 bytes; the head read in particular was not widened into a larger buffer fill.
        assertEquals(20, source.bytes,
                "a 10 MB file, both ends read: 20 bytes should have left the source");
        assertEquals(2, source.reads);
    }

    @Test
    void markMustBeSupported() throws IOException {
        try (RangeInputStream stream = new RangeInputStream(new CountingReader(ramp(16)))) {
            assertTrue(stream.markSupported());
        }
    }

    @Test
    void readsAreSequentialAndStopAtTheEnd() throws IOException {
        CountingReader source = new CountingReader(ramp(2048));
        try (RangeInputStream stream = new RangeInputStream(source)) {
            assertArrayEquals(source.data, stream.readAllBytes());
            assertEquals(-1, stream.read(), "past the end reads -1, not an exception");
            assertEquals(0, stream.available());
        }
    }

    @Test
    void skipAndAvailableStayInsideTheFile() throws IOException {
        try (RangeInputStream stream = new RangeInputStream(new CountingReader(ramp(100)))) {
            assertEquals(100, stream.available());
            // The 9,999-byte skip is cut to the 100 bytes that remain.
            assertEquals(100, stream.skip(9_999), "skip clamps to the end rather than running past it");
            assertEquals(0, stream.available());
            assertEquals(-1, stream.read());
            stream.reset();
            // No mark was set in this test, so reset goes to position 0.
            assertEquals(100, stream.available(), "reset returns to the mark, which defaults to 0");
        }
    }

    /** The single-byte read() path. */
    @Test
    void singleByteReadsWork() throws IOException {
        try (RangeInputStream stream = new RangeInputStream(new CountingReader(new byte[]{7, 8}))) {
            assertEquals(7, stream.read());
            assertEquals(8, stream.read());
            assertEquals(-1, stream.read());
        }
    }
}
