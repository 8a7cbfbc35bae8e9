package com.sytera.cullstack.service;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Proves that a sequential scan is served from the cache's read-ahead
 * instead of issuing one round trip per chunk.
 */
class RangeReadAheadTest
{
  /**
   * Seeded so every run sees the same bytes, and random so a read from the wrong offset cannot
   * match by chance.
   */
  private static byte[] noise(int size, long seed)
  {
    byte[] data = new byte[size];
    new Random(seed).nextBytes(data);
    return data;
  }

  @Test
  void streamingCostsAHandfulOfRequestsNotHundreds() throws Exception
  {
    byte[] data = noise(12 * 1024 * 1024, 11);
    FakeRangeServer server = new FakeRangeServer(data);
    try (RangeReader reader = RangeReader.caching(
        new HttpRangeReader(server.exchange(), data.length), 256 * 1024))
    {
      long offset = 5 * 1024 * 1024;
      // 32 KB strides
      byte[] chunk = new byte[32 * 1024];
      for (int step = 0; step < 192; step++) // 6 MB total
      {
        reader.readFully(offset, chunk, 0, chunk.length);
        // Every chunk is checked against the source slice, so bytes served from read-ahead must
        // still be exactly the ones requested.
        Assertions.assertArrayEquals(
            Arrays.copyOfRange(data, (int) offset,
                (int) offset + chunk.length), chunk);
        offset += chunk.length;
      }
      // 192 reads of 32 KB cover 6 MB, so at most 8 requests means each fetch averages at least
      // 768 KB.
      Assertions.assertTrue(server.requests <= 8,
          "6 MB streamed in " + server.requests + " requests; "
              + "64 KB steps would have been 96");
    }
  }

  @Test
  void randomAccessStaysSmall() throws Exception
  {
    byte[] data = noise(12 * 1024 * 1024, 12);
    FakeRangeServer server = new FakeRangeServer(data);
    try (RangeReader reader = RangeReader.caching(
        new HttpRangeReader(server.exchange(), data.length), 256 * 1024))
    {
      // Forward scan, then a jump far back.
      byte[] chunk = new byte[32 * 1024];
      long offset = 4 * 1024 * 1024;
      for (int step = 0; step < 40; step++)
      {
        reader.readFully(offset, chunk, 0, chunk.length);
        offset += chunk.length;
      }
      long bytesOffered = server.bytesOffered;
      // The scan stopped near 5.25 MB (4 MB + 40 × 32 KB), so this 4 KB read lands about 4 MB
      // behind it.
      reader.readFully(1024 * 1024, chunk, 0, 4096); // jump far back
      // The bound below is 64 KB plus the 4 KB requested, 69,632 bytes.
      long hopBytes = server.bytesOffered - bytesOffered;
      // The hop must stay small instead of inheriting the streaming read-ahead.
      Assertions.assertTrue(hopBytes <= 64 * 1024 + 4 * 1024,
          "a hop after streaming fetched " + hopBytes + " bytes");
    }
  }
}
