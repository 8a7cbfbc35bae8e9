/*
 * Tests how an EXIF orientation is read from RAW files and written into an extracted JPEG preview.
 * Hand-built TIFF headers are written to a temporary file and read back through RangeReader and
 * RawPreviewExtractor.tiffOrientation. These cover both byte orders, a missing tag, non-TIFF bytes
 * and an out-of-range value, and the last three all expect 1. Blank generated JPEGs are stamped
 * with withOrientation and then checked with ImageService.readExifOrientation and by decoding them
 * with ImageIO. A final case checks which file extensions ImageEditService.mustCopy flags.
 */
package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RAW orientation reading and the stamp-on-extract path: synthetic TIFF headers pin the EXIF
 *  parse for both byte orders, and a real JPEG round-trips through the orientation stamp. */
class RawOrientationTest {

    @TempDir File tmp;

    /** A minimal TIFF whose first (and only) IFD carries {@code orientation}. */
    private static byte[] tiffHead(ByteOrder o, int orientation) {
        // 64 bytes covers the largest layout: 8 header, 2 count, 12 per entry twice and 4 for the
        // next-IFD offset, which is 38 bytes, with the rest left zero.
        ByteBuffer b = ByteBuffer.allocate(64).order(o);
        // The byte-order mark is "II" for little-endian and "MM" for big-endian, and the buffer's
        // order makes the 42 magic and offsets match it.
        b.put(o == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        b.put(o == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        b.putShort((short) 42);
        b.putInt(8); // first IFD right after the 8-byte header
        b.putShort((short) (orientation > 0 ? 2 : 1)); // entry count
        // ImageWidth (LONG 4000): filler a real IFD would carry
        b.putShort((short) 0x0100).putShort((short) 4).putInt(1).putInt(4000);
        if (orientation > 0) {
            // A single SHORT fits inside the 4-byte value field, so the orientation goes in the
            // first two bytes and a zero short pads the rest.
            b.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        }
        b.putInt(0); // no next IFD
        return b.array();
    }

    private int orientationOf(byte[] tiff) throws Exception {
        // Each call overwrites the same file, so one test can read several headers in turn.
        File f = new File(tmp, "x.nef");
        Files.write(f.toPath(), tiff);
        try (RangeReader r = RangeReader.of(f)) {
            return RawPreviewExtractor.tiffOrientation(r);
        }
    }

    @Test void readsOrientationInEitherByteOrder() throws Exception {
        Assertions.assertEquals(6, orientationOf(tiffHead(ByteOrder.LITTLE_ENDIAN, 6)));
        Assertions.assertEquals(8, orientationOf(tiffHead(ByteOrder.BIG_ENDIAN, 8)));
    }

    @Test void noTagOrNotTiffMeansUpright() throws Exception {
        Assertions.assertEquals(1, orientationOf(tiffHead(ByteOrder.LITTLE_ENDIAN, 0)));
        Assertions.assertEquals(1, orientationOf("FUJIFILMCCD-RAW 0201 not a tiff".getBytes()));
    }

    @Test void anOutOfRangeValueIsIgnored() throws Exception {
        // EXIF orientations run from 1 to 8, so 99 is expected to fall back to upright.
        Assertions.assertEquals(1, orientationOf(tiffHead(ByteOrder.BIG_ENDIAN, 99)));
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", baos);
        return baos.toByteArray();
    }

    private int orientationOfJpeg(byte[] jpeg) throws Exception {
        File f = new File(tmp, "p.jpg");
        Files.write(f.toPath(), jpeg);
        return ImageService.readExifOrientation(f);
    }

    @Test void stampsOrientationIntoAnUntaggedPreview() throws Exception {
        byte[] stamped = RawPreviewExtractor.withOrientation(jpeg(60, 40), 6);
        Assertions.assertEquals(6, orientationOfJpeg(stamped));
        // The stamped JPEG must still decode, with its pixels unrotated.
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(stamped));
        // The decoded size stays 60x40, which shows the stamp changes only metadata and not the
        // pixels.
        Assertions.assertEquals(60, back.getWidth());
        Assertions.assertEquals(40, back.getHeight());
    }

    @Test void leavesUprightAndAlreadyTaggedPreviewsAlone() throws Exception {
        byte[] plain = jpeg(60, 40);
        // assertSame requires that orientation 1 returns the very same array instance.
        Assertions.assertSame(plain, RawPreviewExtractor.withOrientation(plain, 1));
        byte[] tagged = RawPreviewExtractor.withOrientation(plain, 8);
        // Stamping 6 onto a preview already tagged 8 must return it unchanged, so an existing tag
        // is never overwritten.
        Assertions.assertSame(tagged, RawPreviewExtractor.withOrientation(tagged, 6));
    }

    @Test void rawAndHeicEditsAlwaysLandInACopy() {
        Assertions.assertTrue(ImageEditService.mustCopy(new File("DSC_0001.NEF")));
        Assertions.assertTrue(ImageEditService.mustCopy(new File("IMG_1.heic")));
        Assertions.assertFalse(ImageEditService.mustCopy(new File("IMG_1.jpg")));
    }
}
