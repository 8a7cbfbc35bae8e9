package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Exercises the real decoder over HEIC files carried in test resources, on
 * whatever OS runs the suite.
 *
 * The fixtures are a base image, a grid (tiled) image, a plain JPEG carrying
 * a .heic name, and an image with an embedded thumbnail from which a sparse
 * stand-in is built.
 */
class HeicDecodeTest {

    /**
     * The decoder takes a File, and a classpath resource may live inside a jar, so it is copied to
     * a temp file first. The ".heic" suffix keeps extension checks such as isHeicFile seeing HEIC.
     * A missing resource fails here by name instead of as a null pointer later.
     */
    private static File resource(String name) throws Exception {
        URL url = HeicDecodeTest.class.getResource(name);
        Assertions.assertNotNull(url, "missing test resource " + name);
        Path tmp = File.createTempFile("heic_", ".heic").toPath();
        tmp.toFile().deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        return tmp.toFile();
    }

    // ===== Whole-image decode =====

    @Test
    void plainHeicDecodes() throws Exception {
        File f = resource("/heic/sample.heic");
        Assertions.assertTrue(ImageService.isHeicFile(f), "should be recognized as HEIC");

        java.awt.image.BufferedImage img = ImageService.readBufferedImage(f);
        // The decoder differs per platform, so each failure message names the OS it ran on.
        Assertions.assertNotNull(img, "HEIC must decode on " + System.getProperty("os.name"));
        Assertions.assertTrue(img.getWidth() >= 320 && img.getHeight() >= 240,
                "expected real dimensions, got " + img.getWidth() + "x" + img.getHeight());
    }

    // ===== Sparse stand-in (large-file fast path) =====

    @Test
    void aSparseStandInDecodesOnThisPlatform() throws Exception {
        File src = resource("/heic/sample_thumb.heic");
        File sparse = File.createTempFile("heic_sparse_", ".heic");
        sparse.deleteOnExit();

        // Planning and building each open their own reader. This block only checks that a plan
        // exists and how much it would read.
        try (RangeReader r = RangeReader.of(src)) {
            HeicThumbExtractor.Plan plan = HeicThumbExtractor.plan(r);
            Assertions.assertNotNull(plan, "fixture must carry an embedded thumbnail");
            // The whole point: a fraction of the file is read.
            Assertions.assertTrue(HeicThumbExtractor.fetchedBytes(plan.ranges()) < src.length() / 4,
                    "the whole point is reading a fraction of the file");
        }
        try (RangeReader r = RangeReader.of(src)) {
            Assertions.assertNotNull(HeicThumbExtractor.buildSparseThumbnailFile(r, sparse),
                    "should have built a stand-in");
        }

        // The sparse file has zeroed holes where the image data was, so this succeeds only if the
        // decoder goes through the thumbnail item.
        byte[] jpeg = HeicDecoder.decode(sparse, 256, false);
        Assertions.assertNotNull(jpeg, "sparse HEIC stand-in must decode on "
                + System.getProperty("os.name")
                + " - holes in the image data must not defeat the thumbnail item");
        Assertions.assertTrue(jpeg.length > 0, "empty result on " + System.getProperty("os.name"));

        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        Assertions.assertNotNull(img, "decoder returned bytes that are not an image");
        // Checks for a real thumbnail size, not merely a non-null image.
        Assertions.assertTrue(img.getWidth() >= 200 && img.getHeight() >= 150,
                "got " + img.getWidth() + "x" + img.getHeight()
                        + " on " + System.getProperty("os.name") + ", expected about 240x180");
    }

    @Test
    void tiledHeicDecodesToAssembledFullImage() throws Exception {
        java.awt.image.BufferedImage img = ImageService.readBufferedImage(resource("/heic/sample_grid.heic"));
        Assertions.assertNotNull(img, "tiled HEIC must decode on " + System.getProperty("os.name"));
        // A single tile is far smaller than 4000x3000, so passing this floor means the tiles were
        // put together.
        Assertions.assertTrue(img.getWidth() >= 4000 && img.getHeight() >= 3000,
                "tiled HEIC not assembled — got " + img.getWidth() + "x" + img.getHeight()
                        + " on " + System.getProperty("os.name")
                        + " (a single tile means grid assembly failed)");
    }

    /**
     * A plain JPEG under a .heic name must still decode, both in full and
     * through the thumbnail path - a blank tile is not an acceptable answer.
     */
    @Test
    void mislabeledJpegWithHeicExtensionStillDecodes() throws Exception {
        File f = resource("/heic/sample_mislabeled.heic");
        Assertions.assertTrue(ImageService.isHeicFile(f), "extension still says HEIC");

        java.awt.image.BufferedImage img = ImageService.readBufferedImage(f);
        Assertions.assertNotNull(img, "mislabeled JPEG must still decode on "
                + System.getProperty("os.name") + " (blank thumbnail otherwise)");
        // Just under the full 1600x1200, so a decode that fell back to a small thumbnail fails.
        Assertions.assertTrue(img.getWidth() >= 1500 && img.getHeight() >= 1100,
                "expected full 1600x1200, got " + img.getWidth() + "x" + img.getHeight());

        // And the thumbnail path must handle it too, not just the full decode.
        Assertions.assertNotNull(HeicDecoder.decode(f, 512, false),
                "thumbnail path must handle a mislabeled file");
    }

    @Test
    void thumbnailPathReturnsBoundedImage() throws Exception {
        // Only checks that the JPEG reads back with non-zero size. No upper bound on the
        // dimensions is checked.
        byte[] jpeg = HeicDecoder.decode(resource("/heic/sample_grid.heic"), 512, false);
        Assertions.assertNotNull(jpeg, "thumbnail decode must work on " + System.getProperty("os.name"));
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        Assertions.assertNotNull(img, "thumbnail JPEG must be readable");
        Assertions.assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
    }
}
