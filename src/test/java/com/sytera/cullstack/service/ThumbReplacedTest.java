/*
 * Checks that a thumbnail cached for a path is never served after a different picture replaces the
 * file at that path. Each test draws solid-colour PNGs that all share one modification time and
 * makes a thumbnail through ImageService. It then copies another picture over the first, reports
 * the copy with RatingsStore.carry, and reads the centre pixel to tell red from blue. The JavaFX
 * toolkit is started headless once, and every test is skipped through assumeTrue when it did not
 * come up.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A replaced photo must not be shown with the previous photo's thumbnail, neither
 * from memory nor from disk; a replaced folder drops what was cached under it, and
 * a photo moved away and back keeps its saved thumbnail.
 */
class ThumbReplacedTest {

    /**
     * Set once by startHeadlessToolkit; false when startup threw or timed out, so the tests are
     * skipped rather than failed.
     */
    private static boolean toolkit;
    /**
     * Every picture gets this fixed epoch-millisecond time, so a replaced file cannot be told from
     * the old one by its time.
     */
    private static final long SAME_TIME = 1_700_000_000_000L;

    @TempDir File tmp;

    /**
     * The two properties are only set when absent, so a run configured otherwise keeps its own
     * choice.
     */
    @BeforeAll
    static void startHeadlessToolkit() {
        try {
            if (System.getProperty("glass.platform") == null)
                System.setProperty("glass.platform", "Headless");
            if (System.getProperty("prism.order") == null)
                System.setProperty("prism.order", "sw");
            CountDownLatch latch = new CountDownLatch(1);
            // startup throws IllegalStateException when the platform is already running; runLater
            // then counts the latch down instead.
            try { Platform.startup(latch::countDown); }
            catch (IllegalStateException already) { Platform.runLater(latch::countDown); }
            // Waits at most 20 seconds; a timeout leaves toolkit false.
            toolkit = latch.await(20, TimeUnit.SECONDS);
            // Keeps the platform alive with no window open, since these tests never show one.
            Platform.setImplicitExit(false);
        } catch (Throwable t) {
            // Catching Throwable means errors such as a missing native library also only mark the
            // toolkit unavailable.
            toolkit = false;
        }
    }

    /**
     * The size sets the encoded length: 64 against 96 pixels gives files of different lengths,
     * while two 64-pixel pictures may weigh the same.
     */
    private static File picture(File target, Color color, int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        // Passes when the parent already exists or mkdirs creates it.
        assertTrue(target.getParentFile().isDirectory() || target.getParentFile().mkdirs());
        assertTrue(ImageIO.write(img, "png", target));
        assertTrue(target.setLastModified(SAME_TIME));
        return target;
    }

    /**
     * Only the centre pixel is read, on JavaFX's 0 to 1 scale, so softened edges on a scaled
     * thumbnail do not matter.
     */
    private static boolean isRed(Image thumb) {
        assertNotNull(thumb, "a thumbnail was made");
        javafx.scene.paint.Color c = thumb.getPixelReader()
                .getColor((int) thumb.getWidth() / 2, (int) thumb.getHeight() / 2);
        return c.getRed() > 0.8 && c.getBlue() < 0.2;
    }

    private static boolean isBlue(Image thumb) {
        assertNotNull(thumb, "a thumbnail was made");
        javafx.scene.paint.Color c = thumb.getPixelReader()
                .getColor((int) thumb.getWidth() / 2, (int) thumb.getHeight() / 2);
        return c.getBlue() > 0.8 && c.getRed() < 0.2;
    }

    /**
     * Copies the source over the target with the time kept, then tells the record
     * that the target's key was replaced.
     */
    private static void overwrite(File source, File target) throws Exception {
        // COPY_ATTRIBUTES carries the source's time over, so the overwritten target keeps
        // SAME_TIME.
        Files.copy(source.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        assertEquals(source.lastModified(), target.lastModified(), "the copy kept the source's time");
        // Whoever replaces a catalogued key tells the record.
        RatingsStore.get().carry(StableKey.of(source), StableKey.of(target), false, false);
    }

    @Test
    void anOverwrittenPhotoIsNotShownWithTheOldThumbnail() throws Exception {
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        File photo = picture(new File(tmp, "shoot/IMG_0001.png"), Color.RED, 64);
        File other = picture(new File(tmp, "card/IMG_0001.png"), Color.BLUE, 96);
        // Here the length changes while the time stays the same.
        assertNotEquals(photo.length(), other.length());

        assertTrue(isRed(ImageService.createThumbnail(photo)));
        assertTrue(isRed(ImageService.cachedThumbnail(photo)),
                "what the grid paints from on a bind");

        overwrite(other, photo);

        // The carry inside overwrite has to drop the memory entry for this to hold.
        assertNull(ImageService.cachedThumbnail(photo),
                "the replaced photo's thumbnail is out of memory");
        assertTrue(isBlue(ImageService.createThumbnail(photo)),
                "and the new photo gets its own");
    }

    @Test
    void norWithTheOldThumbnailSavedOnDisk() throws Exception {
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        File photo = picture(new File(tmp, "shoot/IMG_0002.png"), Color.RED, 64);
        File other = picture(new File(tmp, "card/IMG_0002.png"), Color.BLUE, 64);
        // With equal length and equal time the file looks unchanged, so only the carry can mark
        // the saved thumbnail stale; the test is skipped when the encoder gives different lengths.
        assumeTrue(photo.length() == other.length(),
                "the two pictures weigh the same");

        assertTrue(isRed(ImageService.createThumbnail(photo)));

        overwrite(other, photo);
        // Emptying memory makes the next createThumbnail look beyond the memory cache.
        ImageService.clearMemoryThumbnails();

        assertTrue(isBlue(ImageService.createThumbnail(photo)));
    }

    @Test
    void aPhotoPastedWhereOneWasDeletedGetsItsOwnThumbnail() throws Exception {
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        File photo = picture(new File(tmp, "shoot/IMG_0003.png"), Color.RED, 64);
        File other = picture(new File(tmp, "card/IMG_0003.png"), Color.BLUE, 96);

        assertTrue(isRed(ImageService.createThumbnail(photo)));
        // The target is absent when the copy lands, as with a paste into a name just freed.
        assertTrue(photo.delete());

        overwrite(other, photo);

        assertNull(ImageService.cachedThumbnail(photo));
        assertTrue(isBlue(ImageService.createThumbnail(photo)));
    }

    @Test
    void aReplacedFolderDropsWhatWasCachedUnderIt() throws Exception {
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        File day1 = picture(new File(tmp, "shoot/day1/a.png"), Color.RED, 64);
        File day10 = picture(new File(tmp, "shoot/day10/a.png"), Color.RED, 64);
        ImageService.createThumbnail(day1);
        ImageService.createThumbnail(day10);

        // day10's path begins with the text of day1's path, so this checks that only true children
        // are dropped.
        ImageService.forgetReplaced(new File(tmp, "shoot/day1"), true);

        assertNull(ImageService.cachedThumbnail(day1));
        assertNotNull(ImageService.cachedThumbnail(day10), "day10 is not under day1");
    }

    @Test
    void aPhotoMovedBackKeepsItsThumbnail() throws Exception {
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        assumeTrue(ImageService.savesThumbnails(), "thumbnails are saved on this tier");
        File photo = picture(new File(tmp, "shoot/IMG_0004.png"), Color.RED, 64);
        File moved = new File(tmp, "elsewhere/IMG_0004.png");
        assertTrue(moved.getParentFile().mkdirs());

        ImageService.createThumbnail(photo);
        // The saved thumbnail's file name indexed under the photo's key; null means nothing was
        // saved, and the test is skipped.
        String nameOnFirstTrip = CacheStore.get().thumbFileFor(StableKey.of(photo));
        assumeTrue(nameOnFirstTrip != null, "the thumbnail was saved and indexed");

        // Each move on disk is followed by a carry with the move flag set, moving the record along
        // with the file.
        Files.move(photo.toPath(), moved.toPath());
        RatingsStore.get().carry(StableKey.of(photo), StableKey.of(moved), false, true);
        Files.move(moved.toPath(), photo.toPath());
        RatingsStore.get().carry(StableKey.of(moved), StableKey.of(photo), false, true);

        // After the round trip the key maps to the same name, and the file itself is still in the
        // thumbnail directory.
        assertEquals(nameOnFirstTrip, CacheStore.get().thumbFileFor(StableKey.of(photo)));
        assertTrue(new File(ImageService.thumbCacheDir(), nameOnFirstTrip).isFile(),
                "its saved thumbnail is still there");
    }
}
