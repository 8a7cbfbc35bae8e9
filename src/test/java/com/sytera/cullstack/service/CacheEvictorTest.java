/*
 * Tests CacheEvictor against OfflinePins, with the pins held in an in-memory SQLite database. Each
 * test pins folders, writes cache files (some backdated), builds a shield from those pins and then
 * checks one of three things: usage totals, size-capped eviction or a folder sweep. A fresh
 * connection per test keeps pin state from carrying over between tests. The shield is built after
 * pinning, so it reflects the pins already recorded.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@link CacheEvictor} with the offline folders shielded: kept files are neither counted towards the
 * cap nor deleted.
 */
class CacheEvictorTest {

  private Connection connection;
  private OfflinePins pins;

  @BeforeEach
  void open() throws Exception {
    // Each test gets its own in-memory database, and closing it in close discards every pin.
    connection = DriverManager.getConnection("jdbc:sqlite::memory:");
    pins = new OfflinePins(connection);
  }

  @AfterEach
  void close() throws Exception {
    connection.close();
  }

  /**
   * Writes the file, then sets its modified, access and creation times to daysOld ago. For
   * example, 30 days is 30 × 86,400,000 = 2,592,000,000 ms back, and the 24L keeps that product in
   * long arithmetic.
   */
  private static File aged(File cacheDir, String relative, int bytes, int daysOld) throws Exception {
    File file = OfflinePinsTest.write(cacheDir, relative, bytes);
    FileTime old = FileTime.fromMillis(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000);
    Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class).setTimes(old, old, old);
    // If the filesystem ignores the creation time (more than a minute off), the test is skipped
    // rather than failed, since the age-ordered assertions would not hold.
    Assumptions.assumeTrue(
        Math.abs(Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime().toMillis() - old.toMillis()) < 60_000L,
        "this filesystem cannot backdate a file's creation time");
    return file;
  }

  @Test
  void evictionSkipsKeptFilesAndMeasuresTheCapWithoutThem(@TempDir File temp) throws Exception {
    pins.pin(FileItem.Source.SFTP, "p1", "/shoot", true);

    // Oldest -> newest: a pinned original, a pinned preview twin, three unpinned files.
    File pinnedOldest = aged(temp, "cache/sftp/p1/shoot/a.jpg", 1000, 30);
    File pinnedTwin   = aged(temp, "cache/preview/sftp/p1/shoot/b.dng.1-2.jpg", 1000, 29);
    File victim       = aged(temp, "cache/sftp/p1/other/old.jpg", 100, 20);
    File stillNeeded  = aged(temp, "cache/webdav/w1/x/mid.jpg", 100, 10);
    File smallKept    = aged(temp, "thumbs/fresh.png", 100, 1);

    OfflinePins.Shield shield = pins.shield(temp);

    CacheEvictor.Usage usage = CacheEvictor.usage(temp, shield);
    // 2,300 = 1,000 + 1,000 + 100 + 100 + 100. The pinned 2,000 is a.jpg under the pinned /shoot
    // plus its twin under cache/preview, leaving 300 unpinned.
    assertEquals(2_300, usage.total());
    assertEquals(2_000, usage.pinned());
    assertEquals(300, usage.unpinned());

    // Cap 250 over the 300 evictable bytes: the single oldest unpinned file goes (leaving 200).
    int deleted = CacheEvictor.evictToFit(250, temp, shield);

    // Removing old.jpg leaves 200 evictable bytes, which is within 250, so mid.jpg (the next
    // oldest) survives.
    assertEquals(1, deleted);
    assertFalse(victim.exists());
    assertTrue(stillNeeded.exists());
    assertTrue(smallKept.exists());
    // The pinned files are the oldest on disk - left alone they would have gone first.
    assertTrue(pinnedOldest.exists(), "the oldest file of all, kept");
    assertTrue(pinnedTwin.exists());
  }

  @Test
  void evictionDoesNothingWhenOnlyKeptBytesAreOverTheCap(@TempDir File temp) throws Exception {
    pins.pin(FileItem.Source.SFTP, "p1", "/", true);
    aged(temp, "cache/sftp/p1/a.jpg", 5_000, 3);
    aged(temp, "cache/sftp/p1/deep/b.jpg", 5_000, 2);

    // 10k of kept caching against a 1-byte cap: nothing unpinned to give back, so nothing is deleted.
    assertEquals(0, CacheEvictor.evictToFit(1, temp, pins.shield(temp)));
    // Pinning "/" shields every file under p1, so both 5,000-byte files count as pinned.
    assertEquals(10_000, CacheEvictor.usage(temp, pins.shield(temp)).pinned());
  }

  @Test
  void withoutPinsTheEvictorBehavesAsBefore(@TempDir File temp) throws Exception {
    File oldest = aged(temp, "cache/sftp/p1/shoot/a.jpg", 100, 30);
    File newest = aged(temp, "cache/sftp/p1/shoot/b.jpg", 100, 1);

    // The two 100-byte files total 200, above 150. Deleting the 30-day-old one leaves 100, which
    // fits.
    assertEquals(1, CacheEvictor.evictToFit(150, temp, OfflinePins.Shield.NONE));
    assertFalse(oldest.exists());
    assertTrue(newest.exists());
  }

  @Test
  void clearCacheSweepLeavesKeptFilesAndReportsThem(@TempDir File temp) throws Exception {
    pins.pin(FileItem.Source.SFTP, "p1", "/shoot", true);

    File pinned = OfflinePinsTest.write(temp, "cache/sftp/p1/shoot/a.jpg", 700);
    File plain  = OfflinePinsTest.write(temp, "cache/sftp/p1/other/b.jpg", 10);
    File other  = OfflinePinsTest.write(temp, "cache/sftp/p2/shoot/c.jpg", 10);

    CacheEvictor.Sweep sweep =
        CacheEvictor.sweep(new File(temp, "cache/sftp"), true, pins.shield(temp));

    // b.jpg is under an unpinned folder of p1, and c.jpg shares the pinned path but belongs to p2,
    // so both go. The 700 bytes of a.jpg are reported as kept.
    assertEquals(2, sweep.removed());
    assertEquals(700, sweep.keptBytes());
    assertTrue(pinned.exists());
    assertFalse(plain.exists());
    assertFalse(other.exists());
  }

  @Test
  void aFlatSweepTakesOnlyTheFolderItself(@TempDir File temp) throws Exception {
    File direct  = OfflinePinsTest.write(temp, "cache/sftp/p1/shoot/a.jpg", 10);
    File subdir  = OfflinePinsTest.write(temp, "cache/sftp/p1/shoot/sub/b.jpg", 10);

    CacheEvictor.Sweep sweep =
        CacheEvictor.sweep(new File(temp, "cache/sftp/p1/shoot"), false, OfflinePins.Shield.NONE);

    assertEquals(1, sweep.removed());
    assertFalse(direct.exists());
    assertTrue(subdir.exists());
    // Counting recursively finds the 10 bytes in sub; counting flat sees only the folder's own
    // files, which the sweep already removed.
    assertEquals(10, CacheEvictor.sizeUnder(new File(temp, "cache/sftp/p1/shoot"), true));
    assertEquals(0,  CacheEvictor.sizeUnder(new File(temp, "cache/sftp/p1/shoot"), false));
  }

  @Test
  void sweepOfAMissingFolderIsANoOp(@TempDir File temp) {
    // A missing folder yields zero removed files and zero kept bytes, compared here by equality.
    assertEquals(new CacheEvictor.Sweep(0, 0), CacheEvictor.sweep(
        new File(temp, "nope"), true, OfflinePins.Shield.NONE));
  }
}
