/*
 * Builds small little-endian TIFF raw files whose main directory strip holds a JPEG with a
 * lossless frame marker, and whose SubIFD holds a decodable JPEG preview. The tests then check
 * that RawPreviewExtractor returns that preview byte for byte. syntheticRaw lays out the header,
 * two directories serialised by dir, and the two strips, while realJpeg and losslessJpeg supply
 * the images. The same bytes are served through FakeRangeServer and HttpRangeReader, so
 * extractTargetedPreview can be compared with the local extractLargestPreview and its requests and
 * bytes sent can be bounded. A server that ignores ranges and a file with no structure cover the
 * refusal paths.
 */
package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Picking a RAW preview by {@code length} alone returns sensor data whenever a camera compresses its
 * samples with lossless JPEG: those frames are larger than the preview they accompany and themselves
 * begin {@code FF D8}. The candidate's size must also be read from its own frame header, because a
 * directory is free to declare a different one.
 */
class RawPreviewExtractorTest {

    /**
     * The main directory declares 4000x3000, but its strip is a 2000x1500 image, so ranking on the
     * directory's figures would favour the trap even more than ranking on the JPEG's own.
     */
    private static final int RAW_W = 4000, RAW_H = 3000;
    private static final int SENSOR_W = 2000, SENSOR_H = 1500;
    /**
     * The SubIFD's declared size matches the real preview, which is smaller than the trap both in
     * pixels and in bytes.
     */
    private static final int PREVIEW_W = 1600, PREVIEW_H = 1200;
    /**
     * These bytes are counted into the preview's StripByteCounts and written after it, so the
     * declared strip runs this far past the JPEG's end.
     */
    private static final int TRAILING_PAD = 100;
    /**
     * This PhotometricInterpretation value goes into tag 262 for the preview, and for the trap too
     * when it is labelled.
     */
    private static final int YCBCR = 6;
    static final int TAG_ABSENT = -1;

    /**
     * A TIFF whose main directory holds the trap as its strip and points at a {@code SubIFD}; the
     * preview follows the trap. {@link #TAG_ABSENT} leaves the trap unlabelled, any other
     * {@code trapKind} labels it.
     */
    static File syntheticRaw(byte[] preview, byte[] trap, int trapKind) throws Exception {
        // tags: {tag, type, value}
        int[][] tags = trapKind == TAG_ABSENT
                ? new int[][]{{254, 4, 0}, {256, 3, RAW_W}, {257, 3, RAW_H}, {259, 3, 7},
                        {273, 4, 0}, {279, 4, 0}, {330, 4, 0}}
                : new int[][]{{254, 4, 0}, {256, 3, RAW_W}, {257, 3, RAW_H}, {259, 3, 7},
                        {262, 3, trapKind}, {273, 4, 0}, {279, 4, 0}, {330, 4, 0}};

        // main dir, the SubIFD, then the strips in order: trap, preview
        int ifdSize = 2 + tags.length * 12 + 4;
        // Each directory is 2 + 12 per entry + 4 bytes. The 7-tag main directory is 90 bytes, so
        // the SubIFD starts at 98; labelling the trap adds a tag, giving 98 and 106.
        int subDir0 = 8 + ifdSize;
        // The SubIFD always has 7 tags, so 90 bytes separate it from the trap: 188 unlabelled, 196
        // labelled.
        int trapAt = subDir0 + 90;
        int previewAt = trapAt + trap.length;

        // point the strip and SubIFD tags at where their targets are written
        for (int[] t : tags) {
            // The zeros in the tag table are replaced here, before dir serialises it, because
            // these offsets depend on the table's own length.
            if (t[0] == 273) t[2] = trapAt;
            if (t[0] == 279) t[2] = trap.length;
            if (t[0] == 330) t[2] = subDir0;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds the byte order, magic 42 and the first directory's offset, 8, which is
        // directly after the header.
        out.write(new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0});
        out.write(dir(tags));
        // NewSubfileType 1 marks this directory as a reduced image, and its strip count includes
        // the trailing padding.
        out.write(dir(new int[][]{{254, 4, 1}, {256, 3, PREVIEW_W}, {257, 3, PREVIEW_H}, {259, 3, 7}, // the SubIFD
                {262, 3, YCBCR}, {273, 4, previewAt}, {279, 4, preview.length + TRAILING_PAD}}));

        // If a tag count changes and the sizes drift, every strip pointer written above would miss
        // its target, so this check fails first.
        assertEquals(trapAt, out.size(), "test fixture offsets must match what was written");

        out.write(trap);
        out.write(preview);
        // The padding makes the declared preview strip end exactly at the end of the file, so
        // reading the whole strip stays in bounds.
        out.write(new byte[TRAILING_PAD]);

        // Each call creates a fresh temporary directory, so two fixtures built in one test do not
        // overwrite each other's shot.dng.
        File f = Files.createTempDirectory("raw-preview-test").resolve("shot.dng").toFile();
        Files.write(f.toPath(), out.toByteArray());
        f.deleteOnExit();
        return f;
    }

    private static byte[] dir(int[][] tags) {
        // Every entry has count 1, so each value fits in the four-byte value field and no
        // out-of-line data is needed.
        ByteBuffer b = ByteBuffer.allocate(2 + tags.length * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) tags.length);
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            // In little-endian order the short occupies the first two value bytes, e.g. 1600 is
            // written as 40 06 00 00.
            if (t[1] == 3) b.putShort((short) t[2]).putShort((short) 0); // SHORT is left-justified
            else           b.putInt(t[2]);
        }
        b.putInt(0); // no next directory
        return b.array();
    }

    /** A real, decodable preview, so a wrong choice fails by shape rather than by having been damaged. */
    static byte[] realJpeg() throws Exception {
        // Random colours from a fixed seed give the same, poorly compressible JPEG on every run,
        // so its size is large and stable.
        BufferedImage img = new BufferedImage(PREVIEW_W, PREVIEW_H, BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(7);
        for (int y = 0; y < PREVIEW_H; y++)
            for (int x = 0; x < PREVIEW_W; x++) img.setRGB(x, y, r.nextInt(0x00FFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A baseline JPEG larger than the preview whose {@code SOF0} marker is patched to {@code SOF3},
     * standing in for lossless-JPEG sensor data.
     */
    static byte[] losslessJpeg() throws Exception {
        // This image is larger than the preview, 2000x1500 against 1600x1200, and uses its own
        // seed, so its bytes differ from the preview's.
        BufferedImage img = new BufferedImage(SENSOR_W, SENSOR_H, BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(3);
        for (int y = 0; y < SENSOR_H; y++)
            for (int x = 0; x < SENSOR_W; x++) img.setRGB(x, y, r.nextInt(0x00FFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] jpeg = out.toByteArray();
        // patch the first SOF0 marker to SOF3 (lossless)
        for (int i = 0; i + 1 < jpeg.length; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == 0xC0) {
                jpeg[i + 1] = (byte) 0xC3;
                return jpeg;
            }
        }
        throw new IllegalStateException("no SOF0 in the encoder's output to patch");
    }

    @Test
    void picksThePreviewOverLargerUnlabelledSensorData() throws Exception {
        byte[] preview = realJpeg();
        // deliberately bigger than the preview, and itself beginning with a JPEG marker
        File raw = syntheticRaw(preview, losslessJpeg(), TAG_ABSENT);

        byte[] picked = RawPreviewExtractor.extractLargestPreview(raw);

        assertNotNull(picked, "the preview is right there in the SubIFD");
        assertArrayEquals(preview, picked,
                "sensor data has more pixels and also begins FF D8, so choosing on size alone returns a "
                        + "lossless JPEG nothing downstream can decode");
    }

    @Test
    void isNotFooledBySensorDataLabelledAsAPicture() throws Exception {
        byte[] preview = realJpeg();
        // the same trap, but tagged YCbCr: a label is not something to believe
        File raw = syntheticRaw(preview, losslessJpeg(), YCBCR);

        assertArrayEquals(preview, RawPreviewExtractor.extractLargestPreview(raw),
                "a YCbCr label on lossless JPEG is still lossless JPEG; only the SOF marker settles it");
    }

    @Test
    void ranksOnTheSizeInTheJpegNotTheSizeInTheDirectory() throws Exception {
        File raw = syntheticRaw(realJpeg(), losslessJpeg(), YCBCR);

        // jpegWidth decodes the result, so a wrong pick fails here either on its width or by not
        // being readable.
        int picked = jpegWidth(RawPreviewExtractor.extractLargestPreview(raw));
        assertEquals(PREVIEW_W, picked,
                "the returned image must be the one whose own frame header is largest among the DISPLAYABLE candidates");
    }

    private static int jpegWidth(byte[] jpeg) throws Exception {
        // ImageIO.read returns null when no reader accepts the bytes, which would surface as a
        // NullPointerException rather than as an assertion.
        return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
    }

    @Test
    void trimsAStripByteCountThatOverrunsTheJpeg() throws Exception {
        byte[] preview = realJpeg();
        File raw = syntheticRaw(preview, losslessJpeg(), TAG_ABSENT);

        byte[] picked = RawPreviewExtractor.extractLargestPreview(raw);

        assertEquals(preview.length, picked.length,
                "the strip is declared " + TRAILING_PAD + " bytes longer than the image it holds; "
                        + "the padding must not be handed on");
    }

    @Test
    void fallsBackToScanningWhenThereIsNoTiffDirectory() throws Exception {
        byte[] preview = realJpeg();
        // The .cr3 name and the 64 zero bytes leave no TIFF header to parse, so the only thing to
        // find is the JPEG starting at offset 64.
        File raw = Files.createTempDirectory("raw-preview-test").resolve("shot.cr3").toFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[64]);
        out.write(preview);
        Files.write(raw.toPath(), out.toByteArray());
        raw.deleteOnExit();

        assertArrayEquals(preview, RawPreviewExtractor.extractLargestPreview(raw),
                "an unparseable container must fall back to the scan, not return null");
    }

    private static byte[] overTheWire(File raw, FakeRangeServer server) throws Exception {
        // The 262144-byte caching window equals the value RangedThumbCostTest pins for
        // RangeReader.DEFAULT_HEADER_WINDOW.
        try (RangeReader r = RangeReader.caching(new HttpRangeReader(server.exchange(), raw.length()), 262144)) {
            return RawPreviewExtractor.extractTargetedPreview(r);
        }
    }

    @Test
    void readsTheSamePreviewOverRangedRequestsWithoutTheRestOfTheFile() throws Exception {
        byte[] preview = realJpeg();
        byte[] sensor = losslessJpeg();
        File raw = syntheticRaw(preview, sensor, YCBCR);
        // The server holds exactly the bytes written to disk, so both paths read the same file.
        FakeRangeServer server = new FakeRangeServer(Files.readAllBytes(raw.toPath()));

        byte[] remote = overTheWire(raw, server);

        assertArrayEquals(RawPreviewExtractor.extractLargestPreview(raw), remote,
                "the bytes read over ranges must be the bytes read from disk");
        // The sensor JPEG alone outweighs everything that was sent, so at least part of it was
        // never requested.
        assertTrue(server.bytesOffered < sensor.length,
                "the sensor data, the bulk of the file, was never sent: " + server.bytesOffered + " bytes for a "
                        + raw.length() + " byte file");
        assertTrue(server.requests <= 5,
                "header, two probes, the preview's tail: " + server.requests + " requests");
    }

    @Test
    void aServerThatIgnoresRangeIsReportedRatherThanWorkedAround() throws Exception {
        File raw = syntheticRaw(realJpeg(), losslessJpeg(), TAG_ABSENT);
        FakeRangeServer server = new FakeRangeServer(Files.readAllBytes(raw.toPath()));
        // Only this flag differs from the fixture above, so any failure comes from the server's
        // handling of Range.
        server.honourRange = false;

        UncheckedIOException e = assertThrows(UncheckedIOException.class, () -> overTheWire(raw, server));
        // The failure arrives wrapped in UncheckedIOException, and its cause identifies it as an
        // ignored Range rather than a read error.
        assertInstanceOf(HttpRangeReader.RangeIgnoredException.class, e.getCause());
        assertEquals(server.requests, server.aborts, "and no whole-file response was read to its end");
    }

    @Test
    void theLocalPathIsUnaffectedByThat() throws Exception {
        byte[] preview = realJpeg();
        assertArrayEquals(preview,
                RawPreviewExtractor.extractLargestPreview(syntheticRaw(preview, losslessJpeg(), TAG_ABSENT)));
    }

    @Test
    void doesNotScanAFileOverTheNetwork() throws Exception {
        byte[] noise = new byte[4 * 1024 * 1024];
        new Random(5).nextBytes(noise);
        // The random bytes carry ftyp at offset 0 but no usable structure. At 4 MiB, a scan would
        // need 16 windows of 256 KiB instead of the first one.
        noise[0] = 'f'; noise[1] = 't'; noise[2] = 'y'; noise[3] = 'p';
        FakeRangeServer server = new FakeRangeServer(noise);

        try (RangeReader r = RangeReader.caching(new HttpRangeReader(server.exchange(), noise.length), 262144)) {
            assertNull(RawPreviewExtractor.extractTargetedPreview(r));
        }
        // A single request means the extractor gave up after the head, without fetching any
        // further window.
        assertEquals(1, server.requests, "the head, and nothing more");
    }

}
