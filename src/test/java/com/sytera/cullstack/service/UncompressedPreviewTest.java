package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Previews stored uncompressed (Compression = 1) in a TIFF-structured raw file: the
 * preview is found, sized against the full image, and handed back as an image that
 * decodes with the preview's own pixels.
 */
class UncompressedPreviewTest {

    /** A RangeReader over an array held in memory. */
    private static final class Mem implements RangeReader {

        final byte[] bytes;

        Mem(final byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public long length() {
            return bytes.length;
        }

        @Override
        public int read(final long offset, final byte[] buffer, final int offsetInBuffer, final int length) {
            // An offset at or past the end returns -1, never 0.
            if (offset >= bytes.length) {
                return -1;
            }
            // A read running past the end is cut short: 10 bytes asked at offset 5 of a 12-byte
            // array give 7. The cast holds because the minimum never exceeds length, an int.
            int take = (int) Math.min(length, bytes.length - offset);
            System.arraycopy(bytes, (int) offset, buffer, offsetInBuffer, take);
            return take;
        }

        @Override
        public void close() {
        }
    }

    /**
     * A TIFF: a main IFD holding a reduced-resolution preview, stored <b>uncompressed</b>
     * (tag 259 = 1) as RGB, and the full-size CFA image in SubIFD 330.
     */
    private static byte[] tiff(final ByteOrder order, final int rawWidth, final int rawHeight,
            final int previewWidth, final int previewHeight) {
        /*
         * Layout, every value at a fixed place:
         *
         *   0        header (8 bytes)
         *   8        main IFD: count(2) + entries*12 + nextIfd(4)
         *   ...      BitsPerSample = {8,8,8} (6 bytes)
         *   ...      SubIFD: count(2) + entries*12 + nextIfd(4)
         *   ...      preview pixels, raw interleaved RGB, 8 bits a sample
         */
        int ifdAt = 8;
        // These counts must match the entry calls below (10 in the main IFD, 4 in the SubIFD), or
        // every later offset shifts.
        int entries = 10;
        // With 10 entries, bitsAt = 8+2+120+4 = 134, subIfdTagAt = 140 and previewAt = 140+2+48+4
        // = 194. A 40x30 preview adds 3600 bytes after that.
        int bitsAt = ifdAt + 2 + entries * 12 + 4;
        int subIfdTagAt = bitsAt + 6;
        int subEntries = 4;
        int previewAt = subIfdTagAt + 2 + subEntries * 12 + 4;
        // rawWidth and rawHeight size the preview in the main IFD. previewWidth and previewHeight
        // size the full image in the SubIFD.
        int previewBytes = rawWidth * rawHeight * 3;
        ByteBuffer buffer = ByteBuffer.allocate(previewAt + previewBytes).order(order);

        // 'II' marks little-endian and 'MM' big-endian. The 42 and the first IFD offset follow, in
        // that order.
        buffer.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        buffer.put(order == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        buffer.putShort((short) 42);
        buffer.putInt(ifdAt);

        buffer.position(ifdAt);
        buffer.putShort((short) entries);
        entry(buffer, 254, 4, 1, 1);                  // SUBFILETYPE = preview (1)
        entry(buffer, 256, 3, 1, rawWidth);           // ImageWidth
        entry(buffer, 257, 3, 1, rawHeight);          // ImageLength
        // Three shorts take 6 bytes, more than the 4-byte value field, so this entry holds the
        // offset of the values instead.
        entry(buffer, 258, 3, 3, bitsAt);             // BitsPerSample { 8, 8, 8 }
        entry(buffer, 259, 3, 1, 1);                  // Compression = uncompressed
        entry(buffer, 262, 3, 1, 2);                  // PhotometricInterpretation = RGB
        entry(buffer, 273, 4, 1, previewAt);          // StripOffsets
        entry(buffer, 277, 3, 1, 3);                  // SamplesPerPixel
        entry(buffer, 279, 4, 1, previewBytes);       // StripByteCounts
        entry(buffer, 330, 4, 1, subIfdTagAt);        // SubIFDs
        buffer.putInt(0);                             // no next IFD

        buffer.position(bitsAt);
        buffer.putShort((short) 8).putShort((short) 8).putShort((short) 8);

        buffer.position(subIfdTagAt);
        buffer.putShort((short) subEntries);
        entry(buffer, 254, 4, 1, 0);                  // SUBFILETYPE = full image (0)
        entry(buffer, 256, 4, 1, previewWidth);       // ImageWidth
        entry(buffer, 257, 4, 1, previewHeight);      // ImageLength
        entry(buffer, 262, 3, 1, 0x8023);             // PhotometricInterpretation = CFA
        buffer.putInt(0);

        buffer.position(previewAt);
        // Writes exactly previewBytes / 3 pixels, which fills the buffer to its end.
        for (int pixel = 0; pixel < rawWidth * rawHeight; pixel++) {
            // A colour that identifies the preview.
            buffer.put((byte) 200).put((byte) 10).put((byte) 20);
        }
        return buffer.array();
    }

    /** One 12-byte directory entry, writing a value inline where TIFF allows it. */
    private static void entry(final ByteBuffer buffer, final int tag, final int type, final int count,
            final int value) {
        buffer.putShort((short) tag);
        buffer.putShort((short) type);
        buffer.putInt(count);
        // A single SHORT sits in the first two bytes of the value field, padded with zero, so it
        // reads back right in either byte order. A putInt would put it in the wrong half for
        // big-endian.
        if (type == 3 && count == 1) {
            buffer.putShort((short) value);
            buffer.putShort((short) 0);
        } else {
            buffer.putInt(value);
        }
    }

    private static BufferedImage decode(final byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    @Test
    void readsThePreviewInBothByteOrders() throws Exception {
        // Both byte orders, since the layout is written by hand.
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            // A 40x30 preview and an 80x60 image have the same 4:3 shape, so only the requested
            // size decides the outcome.
            byte[] jpeg = RawPreviewExtractor.extractTargetedPreview(new Mem(tiff(order, 40, 30, 80, 60)), 300);
            assertNotNull(jpeg, order.toString());

            // The size and the pixels show which image it read.
            BufferedImage image = decode(jpeg);
            // 40x30 shows that the main-IFD preview was read, not the 80x60 image.
            assertEquals(40, image.getWidth(), order.toString());
            assertEquals(30, image.getHeight(), order.toString());
            // This is the centre pixel. Every preview pixel is 200,10,20, and a delta of 12 lets
            // the decoded channels drift from that.
            int rgb = image.getRGB(20, 15);
            assertEquals(200, (rgb >> 16) & 0xff, 12, "red " + order);
            assertEquals(10, (rgb >> 8) & 0xff, 12, "green " + order);
            assertEquals(20, rgb & 0xff, 12, "blue " + order);
        }
    }

    @Test
    void notOfferedWhenTheLargestPreviewIsAskedFor() {
        // When the largest preview is wanted, this small one is not offered.
        assertNull(RawPreviewExtractor.extractTargetedPreview(new Mem(tiff(ByteOrder.BIG_ENDIAN, 40, 30, 80, 60)),
                Integer.MAX_VALUE));
    }

    @Test
    void letterboxedPreviewIsRefused() {
        // The 40x30 preview is 4:3 while the 96x64 image is 3:2; such a preview is refused.
        assertNull(RawPreviewExtractor.extractTargetedPreview(new Mem(tiff(ByteOrder.LITTLE_ENDIAN, 40, 30, 96, 64)),
                300));
    }
}
