package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CR3 is an ISO BMFF container, like MP4, with a 160x120 thumbnail and a display-sized preview in uuid
 * boxes near the head of the file. The targeted read has to return the preview without scanning the
 * whole file. The test files are built synthetically.
 */
class Cr3BoxPreviewTest {

    /** PRVW -- the display-sized JPEG, and the one wanted. */
    private static final String UUID_PREVIEW = "eaf42b5e1c984b88b9fbb7dc406e4d16";
    /** The uuid holding THMB inside moov: the 160x120 JPEG. */
    private static final String UUID_CANON = "85c0b687820f11e08111f4ce462b6a48";

    private static byte[] jpeg(int width, int height) throws Exception {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded from the size, so each image is the same on every run; random pixels keep the
        // JPEG from compressing small.
        final Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** One box: 32-bit big-endian size, four character type, data. */
    private static byte[] box(String type, byte[] data) {
        // The size field counts the 8 header bytes: 100 bytes of data give a size of 108.
        final ByteBuffer buffer = ByteBuffer.allocate(8 + data.length);
        buffer.putInt(8 + data.length);
        // ISO_8859_1 turns each character into one byte, so a four-character type takes exactly
        // four bytes.
        buffer.put(type.getBytes(StandardCharsets.ISO_8859_1));
        buffer.put(data);
        return buffer.array();
    }

    private static byte[] hex(String value) {
        // Two hex digits per byte: the 32-character uuids give 16 bytes.
        final byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** A uuid box: the sixteen-byte uuid, then eight bytes ending in 1, then the payload. */
    private static byte[] uuidBox(String uuid, byte[] payload) {
        final ByteBuffer buffer = ByteBuffer.allocate(16 + 8 + payload.length);
        buffer.put(hex(uuid));
        buffer.put(new byte[]{0, 0, 0, 0, 0, 0, 0, 1});
        buffer.put(payload);
        return box("uuid", buffer.array());
    }

    private static File cr3(File dir, byte[] thumb, byte[] preview) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ftyp comes first, ahead of every other box.
        out.write(box("ftyp", "crx isom".getBytes(StandardCharsets.ISO_8859_1)));
        //  The thumbnail sits inside moov; the preview is a top-level uuid box after it.
        out.write(box("moov", uuidBox(UUID_CANON, box("THMB", withHeader(thumb)))));
        // The preview sits outside moov, so finding it takes a walk over the top-level boxes.
        out.write(uuidBox(UUID_PREVIEW, box("PRVW", withHeader(preview))));
        // A short trailing mdat, so the preview is not the last box in the file.
        out.write(box("mdat", new byte[]{1, 2, 3, 4}));

        final File file = new File(dir, "synthetic.cr3");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** A twelve-byte header ending in the JPEG's length, then the JPEG itself. */
    private static byte[] withHeader(byte[] jpeg) {
        final ByteBuffer buffer = ByteBuffer.allocate(12 + jpeg.length);
        // Only the length at offset 8 carries a value; the first eight bytes are zero.
        buffer.putInt(0);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.putInt(jpeg.length);
        buffer.put(jpeg);
        return buffer.array();
    }

    @Test
    void takesTheDisplaySizedPreviewNotTheThumbnail(@TempDir File dir) throws Exception {
        final byte[] thumb = jpeg(160, 120);
        final byte[] preview = jpeg(1620, 1080);

        final byte[] result;
        try (RangeReader reader = RangeReader.of(cr3(dir, thumb, preview))) {
            result = RawPreviewExtractor.extractTargetedPreview(reader);
        }

        assertNotNull(result, "a CR3 must not fall through to the whole-file scan");

        //  Which one came back is the whole point: both are JPEGs, only the size tells them apart.
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(result));
        assertNotNull(image);
        // Both images are JPEGs, so only the width shows which one was returned.
        assertEquals(1620, image.getWidth(),
                "took the 160x120 thumbnail instead of the preview \u2014 the uuid prefix is being mis-skipped");
        assertEquals(1080, image.getHeight());
        assertArrayEquals(preview, result, "the preview must come back byte for byte");
    }

    @Test
    void readsOnlyASmallPartOfTheFile(@TempDir File dir) throws Exception {
        final byte[] preview = jpeg(1620, 1080);
        final File small = cr3(dir, jpeg(160, 120), preview);

        //  Pad it out, so a whole-file scan would read far more than the targeted path.
        final byte[] full = new byte[(int) small.length() + 8 * 1024 * 1024];
        // The CR3 goes at the head of a buffer 8 MiB larger; the tail stays zero.
        System.arraycopy(Files.readAllBytes(small.toPath()), 0, full, 0, (int) small.length());
        final File big = new File(dir, "big.cr3");
        Files.write(big.toPath(), full);

        // A one-element array, so the anonymous reader can add to it.
        final long[] bytesRead = {0};
        try (RangeReader inner = RangeReader.of(big);
             RangeReader counting = new RangeReader() {
                 @Override public long length() throws IOException { return inner.length(); }
                 @Override public int read(long position, byte[] buffer, int off, int len)
                         throws IOException {
                     final int read = inner.read(position, buffer, off, len);
                     // A negative return, end of data, is not counted.
                     if (read > 0) {
                         bytesRead[0] += read;
                     }
                     return read;
                 }
                 // Closing does nothing here; inner is closed by the same try, after this reader.
                 @Override public void close() { }
             }) {
            RawPreviewExtractor.extractTargetedPreview(counting);
        }

        // The file is over 8 MiB, so a quarter of it is over 2 MiB, far more than the boxes at the
        // head.
        assertTrue(bytesRead[0] < big.length() / 4,
                "read " + bytesRead[0] + " of " + big.length()
                        + " bytes \u2014 that is a scan, not a targeted read");
    }

    @Test
    void anythingElseFallsThrough(@TempDir File dir) throws Exception {
        final File file = new File(dir, "random.cr3");
        final byte[] bytes = new byte[4096];
        // A fixed seed, so the same bytes are used on every run.
        new Random(3).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        try (RangeReader reader = RangeReader.of(file)) {
            assertNull(RawPreviewExtractor.extractTargetedPreview(reader));
        }
    }
}
