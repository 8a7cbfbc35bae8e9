/*
 * Checks that the HDR and ICO samples decode through ImageService into full images of known size
 * and into thumbnails, and that isImageIoOnlyFormat reports them. resource() copies each classpath
 * sample to a temporary file first, so the decoders get a real File.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageFormatsTest {

    private static File resource(String name) throws Exception {
        URL u = ImageFormatsTest.class.getResource("/formats/" + name);
        assertNotNull(u, "missing test resource " + name);
        // File-backed so the decoders read it exactly as they read real files.
        File f = File.createTempFile("fmt_", name.substring(name.lastIndexOf('.')));
        // Removed when the JVM exits, since each test leaves its copy behind.
        f.deleteOnExit();
        try (var in = u.openStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    @Test
    void radianceHdrDecodes() throws Exception {
        File f = resource("sample.hdr");
        var bi = ImageService.readBufferedImage(f);
        assertNotNull(bi, "HDR full decode");
        // 48 by 32 are the sample's own dimensions, so a decoder that returned a wrong size would
        // fail here.
        assertEquals(48, bi.getWidth());
        assertEquals(32, bi.getHeight());
        assertNotNull(ImageService.decodeThumbnailBuffered(f), "HDR thumbnail");
        assertTrue(ImageService.isImageIoOnlyFormat(f), "HDR routed past JavaFX");
    }

    @Test
    void icoDecodes() throws Exception {
        File f = resource("sample.ico");
        var bi = ImageService.readBufferedImage(f);
        assertNotNull(bi, "ICO full decode");
        assertEquals(32, bi.getWidth());
        assertEquals(32, bi.getHeight());
        assertNotNull(ImageService.decodeThumbnailBuffered(f), "ICO thumbnail");
        assertTrue(ImageService.isImageIoOnlyFormat(f), "ICO routed past JavaFX");
    }
}
