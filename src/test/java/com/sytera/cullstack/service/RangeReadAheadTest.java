package com.sytera.cullstack.service;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What a continuous read costs, and what one hop after it costs.
 */
class RangeReadAheadTest {

    private static byte[] noise(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Advancing through a file in small reads should take a handful of
     * requests, not one per read.
     */
    @Test
    void streamingCostsAHandfulOfRequestsNotHundreds() throws Exception {
        // 12 << 20 is 12 MB of reproducible noise.
        byte[] data = noise(12 << 20, 11);
        FakeRangeServer server = new FakeRangeServer(data);

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), RangeReader.DEFAULT_HEADER_WINDOW)) {

            // 5 << 20 starts the streaming 5 MB into the file, away from its head.
            long position = 5 << 20;
            byte[] window = new byte[32 * 1024];
            for (int step = 0; step < 192; step++) {               // 6 MB, in 32 KB reads
                reader.readFully(position, window, 0, window.length);
                assertArrayEquals(
                        Arrays.copyOfRange(data, (int) position, (int) position + window.length), window);
                position += window.length;
            }
            // 6 MB in 64 KB fetches is 96 requests. Staying at 8 or fewer needs read-ahead that
            // grows well past 64 KB while reads stay sequential.
            assertTrue(server.requests <= 8,
                    "6 MB streamed in " + server.requests + " requests; 64 KB steps would have been 96");
        }
    }

    /**
     * A small read elsewhere in the file, after streaming, must fetch no more
     * than 64 KB plus the read itself.
     */
    @Test
    void randomAccessStaysSmall() throws Exception {
        byte[] data = noise(12 << 20, 12);
        FakeRangeServer server = new FakeRangeServer(data);

        try (RangeReader reader = RangeReader.caching(
                new HttpRangeReader(server.exchange(), data.length), RangeReader.DEFAULT_HEADER_WINDOW)) {

            byte[] window = new byte[32 * 1024];
            // 4 << 20 is 4 MB. Forty 32 KB reads stream up to 5.25 MB.
            long position = 4 << 20;
            for (int step = 0; step < 40; step++) {                // 1.25 MB of streaming behind the hop
                reader.readFully(position, window, 0, window.length);
                position += window.length;
            }

            // Only the bytes offered for the hop itself are measured.
            long before = server.bytesOffered;
            // The hop goes back to 1 MB, behind the streamed region, for 4096 bytes.
            reader.readFully(1 << 20, window, 0, 4096);
            long hopCost = server.bytesOffered - before;

            // The limit is 65,536 + 4,096 = 69,632 bytes. Read-ahead built up while streaming must
            // not carry over to an unrelated jump.
            assertTrue(hopCost <= 64 * 1024 + 4096,
                    "a hop after streaming fetched " + hopCost + " bytes");
        }
    }
}
