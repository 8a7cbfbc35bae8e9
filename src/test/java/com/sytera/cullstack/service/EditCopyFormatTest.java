/*
 * Checks how ImageEditService writes edited copies. A seeded noise frame is written as TIFF and
 * PNG by writeImage, read back with ImageIO and compared pixel by pixel, while JPEG output, even
 * from an image with alpha, only has to decode at its original size. A two-colour palette PNG is
 * cropped by cropInPlaceNormalized and must keep its own palette colours, and copyExtension must
 * keep the extension of an ordinary jpg or png.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writing edited copies: TIFF and PNG copies keep every pixel, a JPEG copy is
 * written and decodes, and each ordinary format keeps its own extension.
 */
class EditCopyFormatTest {

    /**
     * JUnit supplies this temporary directory, and every written file goes into it.
     */
    @TempDir
    File tmp;

    /** A frame with the full tonal range, so nothing can hide inside clipping. */
    private static BufferedImage noise(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the frame identical on every run, so a failing pixel can be
        // reproduced.
        Random r = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // nextInt(1 << 24) gives 0 to 16777215, which covers every possible 24-bit RGB
                // value.
                img.setRGB(x, y, r.nextInt(1 << 24));
            }
        }
        return img;
    }

    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Masking with 0xFFFFFF drops the alpha byte, so only the three colour channels
                // are compared, whatever alpha the decoded image reports.
                assertEquals(expected.getRGB(x, y) & 0xFFFFFF, actual.getRGB(x, y) & 0xFFFFFF,
                        "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void tiffAndPngAreLossless() throws Exception {
        BufferedImage src = noise(120, 80);
        for (String ext : new String[] {"tif", "png"}) {
            File out = new File(tmp, "copy." + ext);
            ImageEditService.writeImage(out, src);
            assertTrue(out.length() > 0, ext);
            assertSamePixels(src, ImageIO.read(out));
        }
    }

    @Test
    void aCroppedPaletteImageKeepsItsColours() throws Exception {
        // Palette colours far from any default palette entry, so a swapped palette shows.
        byte[] r = {(byte) 13, (byte) 141}, g = {(byte) 187, (byte) 29}, b = {(byte) 77, (byte) 233};
        BufferedImage src = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED,
                new java.awt.image.IndexColorModel(8, 2, r, g, b));
        for (int y = 0; y < 30; y++) {
            // (x + y) % 2 makes a checkerboard of indices 0 and 1, so neighbouring pixels always
            // use different palette entries.
            for (int x = 0; x < 40; x++) src.getRaster().setSample(x, y, 0, (x + y) % 2);
        }
        File in = new File(tmp, "palette.png");
        ImageIO.write(src, "png", in);

        // Cropping from 0.25 of a 40 by 30 frame gives an x offset of 10 and a y offset of 7.5.
        // The assertions expect row 8, so the copy's (0, 0) and (1, 0) pixels must equal source
        // pixels (10, 8) and (11, 8), which lie on opposite checkerboard squares.
        File out = ImageEditService.cropInPlaceNormalized(in, 0.25, 0.25, 0.5, 0.5, 0, 0);
        BufferedImage back = ImageIO.read(out);
        assertEquals(src.getRGB(10, 8) & 0xFFFFFF, back.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(src.getRGB(11, 8) & 0xFFFFFF, back.getRGB(1, 0) & 0xFFFFFF);
    }

    @Test
    void jpegCopyIsWrittenAndDecodes() throws Exception {
        File out = new File(tmp, "copy.jpg");
        ImageEditService.writeImage(out, noise(120, 80));
        BufferedImage back = ImageIO.read(out);
        // JPEG is lossy, so only the size is checked, not the pixels.
        assertEquals(120, back.getWidth());
        assertEquals(80, back.getHeight());
    }

    @Test
    void anImageWithAlphaStillSavesAsJpeg() throws Exception {
        // JPEG has no alpha channel; an image with one must still be saved.
        BufferedImage src = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        File out = new File(tmp, "alpha.jpg");
        ImageEditService.writeImage(out, src);
        assertNotNull(ImageIO.read(out));
    }

    @Test
    void ordinaryFormatsKeepTheirOwnExtension() {
        assertEquals("jpg", ImageEditService.copyExtension(new File("IMG_1.jpg")));
        assertEquals("png", ImageEditService.copyExtension(new File("shot.png")));
    }
}
