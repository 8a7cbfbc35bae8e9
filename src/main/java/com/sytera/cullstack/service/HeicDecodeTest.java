/*
 * JUnit 5 tests checking that ImageService and HeicDecoder turn bundled HEIC resources into usable
 * images: a plain file, a tiled grid file, a JPEG carrying a .heic extension, and the thumbnail
 * path that returns encoded bytes. Each test first copies its classpath resource to a temporary
 * file through resource(), because both decode entry points take a File. Failure messages carry
 * the os.name property so a platform-specific decode failure shows where it happened.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** HEIC decode regression tests. */
class HeicDecodeTest {

    /**
     * Copies a classpath resource to a temp file with a .heic suffix, so extension-based checks
     * still see HEIC; a missing resource fails the test before any copy.
     */
    private static File resource(String path) throws Exception {
        URL url = HeicDecodeTest.class.getResource(path);
        assertNotNull(url, "missing test resource " + path);
        File f = File.createTempFile("heic_", ".heic");
        f.deleteOnExit();
        try (InputStream in = url.openStream()) {
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // target, and a plain copy would throw.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    @Test
    void plainHeicDecodes() throws Exception {
        File f = resource("/heic/sample.heic");
        assertTrue(ImageService.isHeicFile(f), "should be recognized as HEIC");
        BufferedImage img = ImageService.readBufferedImage(f);
        assertNotNull(img, "HEIC must decode on " + System.getProperty("os.name"));
        // Lower bounds rather than exact sizes, so any real decode passes but an empty or
        // placeholder image does not.
        assertTrue(img.getWidth() >= 320 && img.getHeight() >= 240,
                "expected real dimensions, got " + img.getWidth() + "x" + img.getHeight());
    }

    @Test
    void tiledHeicDecodesToAssembledFullImage() throws Exception {
        // Grid HEIC: a correct decode assembles all tiles into the full-size image.
        BufferedImage img = ImageService.readBufferedImage(resource("/heic/sample_grid.heic"));
        assertNotNull(img, "tiled HEIC must decode on " + System.getProperty("os.name"));
        // A 4000x3000 floor separates the assembled grid from a lone tile, which would be far
        // smaller.
        assertTrue(img.getWidth() >= 4000 && img.getHeight() >= 3000,
                "tiled HEIC not assembled — got " + img.getWidth() + "x" + img.getHeight()
                + " on " + System.getProperty("os.name")
                + " (a single tile means grid assembly failed)");
    }

    @Test
    void mislabeledJpegWithHeicExtensionStillDecodes() throws Exception {
        // A JPEG saved with a .heic extension must still decode by its content.
        File f = resource("/heic/sample_mislabeled.heic");
        assertTrue(ImageService.isHeicFile(f), "extension still says HEIC");
        BufferedImage img = ImageService.readBufferedImage(f);
        assertNotNull(img, "mislabeled JPEG must still decode on "
                + System.getProperty("os.name") + " (blank thumbnail otherwise)");
        assertTrue(img.getWidth() >= 1500 && img.getHeight() >= 1100,
                "expected full 1600x1200, got " + img.getWidth() + "x" + img.getHeight());
        // And the thumbnail path must handle it too.
        assertNotNull(HeicDecoder.decode(f, 512, false),
                "thumbnail path must handle a mislabeled file");
    }

    @Test
    void thumbnailPathReturnsBoundedImage() throws Exception {
        File f = resource("/heic/sample_grid.heic");
        byte[] jpeg = HeicDecoder.decode(f, 512, false);
        assertNotNull(jpeg, "thumbnail decode must work on " + System.getProperty("os.name"));
        // Re-reads the returned bytes with ImageIO to prove they form a decodable image.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertNotNull(img, "thumbnail JPEG must be readable");
        assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
    }
}
