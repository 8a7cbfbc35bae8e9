/*
 * Checks that ImageEditService.writeImage saves an image to targets named .tif, .png and .jpg so
 * that ImageIO can read the result back. TIFF and PNG must match the source pixel for pixel, JPEG
 * only in size, and an ARGB source must still yield a readable JPEG. A seeded noise image feeds
 * the round trips, assertSamePixels does the comparison, and the last test checks that
 * copyExtension keeps jpg and png names.
 */
package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditCopyFormatTest {

    @TempDir
    File tmp;

    /** A noisy image, so a lossless round trip has something to lose. */
    private static BufferedImage noise(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives every run the same pixels, so a failure at a given pixel repeats.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The bound 0x1000000 makes each value fall in 0 to 0xFFFFFF, so any 24-bit colour
                // can appear and a lossy write would show.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        return image;
    }

    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        Assertions.assertEquals(expected.getWidth(), actual.getWidth());
        Assertions.assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Masking with 0xffffff drops the alpha byte, so only colour is compared even if
                // the decoded image reports alpha differently; the message names the failing
                // pixel.
                Assertions.assertEquals(expected.getRGB(x, y) & 0xffffff, actual.getRGB(x, y) & 0xffffff,
                        "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void tiffAndPngAreLossless() throws Exception {
        BufferedImage image = noise(120, 80);
        for (String format : new String[]{"tif", "png"}) {
            File file = new File(tmp, "copy." + format);
            ImageEditService.writeImage(file, image);
            // An empty file fails here with the format name, before ImageIO.read could return null
            // into assertSamePixels.
            Assertions.assertTrue(file.length() > 0, format);
            assertSamePixels(image, ImageIO.read(file));
        }
    }

    @Test
    void jpegCopyIsWrittenAndDecodes() throws Exception {
        File file = new File(tmp, "copy.jpg");
        ImageEditService.writeImage(file, noise(120, 80));
        BufferedImage read = ImageIO.read(file);
        // JPEG is lossy, so only the dimensions are checked.
        Assertions.assertEquals(120, read.getWidth());
        Assertions.assertEquals(80, read.getHeight());
    }

    @Test
    void anImageWithAlphaStillSavesAsJpeg() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        File file = new File(tmp, "alpha.jpg");
        // The source carries an alpha channel; the test only requires that a decodable file comes
        // out.
        ImageEditService.writeImage(file, image);
        Assertions.assertNotNull(ImageIO.read(file));
    }

    @Test
    void ordinaryFormatsKeepTheirOwnExtension() {
        Assertions.assertEquals("jpg", ImageEditService.copyExtension(new File("IMG_1.jpg")));
        Assertions.assertEquals("png", ImageEditService.copyExtension(new File("shot.png")));
    }
}
