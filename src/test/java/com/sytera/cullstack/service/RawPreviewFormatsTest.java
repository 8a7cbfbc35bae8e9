/*
 * These tests build minimal RAF, RW2, ORF and two-directory TIFF files byte by byte and check
 * which embedded JPEG extractTargetedPreview returns, judged by its decoded width. Each fixture is
 * written into a JUnit-managed temporary directory and read back through RangeReader.of. A minSide
 * of Integer.MAX_VALUE asks for the largest preview, and smaller values ask for the smallest that
 * is big enough. entry writes one 12-byte directory entry at the buffer's position, and every
 * fixture places its blocks so that hand-computed offsets land on the JPEG. The final test checks
 * that extractLargestPreview still finds an ORF preview locally.
 */
package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The formats whose previews sit where the TIFF walk does not reach, read through the targeted path.
 */
class RawPreviewFormatsTest {

    /**
     * JUnit creates and removes this directory for each test, so file names can repeat across
     * tests.
     */
    @TempDir File dir;

    private static byte[] jpeg(int w, int h, long seed) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(seed);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, r.nextInt(0x00FFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static int width(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
    }

    /**
     * RangeReader.of reads a local file, so the targeted path is exercised without any server.
     */
    private static byte[] targeted(File f, int minSide) throws Exception {
        try (RangeReader r = RangeReader.of(f)) {
            return RawPreviewExtractor.extractTargetedPreview(r, minSide);
        }
    }

    /**
     * The value is always written as a raw 4-byte int, which suits every entry here because each
     * one is LONG, UNDEFINED or IFD typed.
     */
    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }

    // -------------------------------------------------------------------------------- RAF

    @Test
    void aFujifilmRafIsReadFromItsHeader() throws Exception {
        byte[] preview = jpeg(1600, 1200, 1);
        ByteBuffer b = ByteBuffer.allocate(148 + preview.length).order(ByteOrder.BIG_ENDIAN);
        b.put("FUJIFILMCCD-RAW 0201FF383501".getBytes(StandardCharsets.US_ASCII));
        // Absolute puts at 84 and 88 store the JPEG's big-endian offset and length without moving
        // the position, which is then set to 148 where the JPEG goes.
        b.putInt(84, 148).putInt(88, preview.length);
        b.position(148);
        b.put(preview);
        File f = write("shot.raf", b.array());

        // Integer.MAX_VALUE as minSide asks for the largest preview on offer.
        byte[] out = targeted(f, Integer.MAX_VALUE);
        assertNotNull(out);
        assertEquals(1600, width(out));
    }

    // ------------------------------------------------------------------------------- RW2

    @Test
    void aPanasonicRw2UsesItsJpgFromRaw() throws Exception {
        byte[] preview = jpeg(1920, 1440, 2);
        // The layout is an 8-byte header and a one-entry directory of 2 + 12 + 4 bytes, which puts
        // the JPEG at offset 26.
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + 12 + 4 + preview.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'I', 'I', 'U', 0}).putInt(8);
        b.putShort((short) 1);
        // With type 7, the count is the JPEG's byte length and the value field holds its offset,
        // 26.
        entry(b, 0x002E, 7, preview.length, 26);   // JpgFromRaw
        b.putInt(0);
        b.put(preview);
        File f = write("shot.rw2", b.array());

        byte[] out = targeted(f, Integer.MAX_VALUE);
        assertNotNull(out);
        assertEquals(1920, width(out));
    }

    // ------------------------------------------------------------------------------- ORF

    /**
     * An {@code ORF} whose preview is reached through the Exif directory, the {@code MakerNote} and
     * the sub-directory its {@code 0x2020} tag points at, which holds {@code PreviewImageStart} and
     * {@code PreviewImageLength}.
     */
    private byte[] orf(byte[] preview) {
        // Each offset is where the previous block ends. IFD0 at 8 is 18 bytes, ending at 26. The
        // Exif directory is 18 bytes, ending at 44. The 12-byte MakerNote header and its 18-byte
        // directory end at 74, and the 30-byte sub-directory ends at 104.
        int exifAt = 26;
        int makerAt = 44;
        int makerValueAt = 74;
        int previewAt = 104;

        ByteBuffer b = ByteBuffer.allocate(previewAt + preview.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'I', 'I', 'R', 'O'}).putInt(8);
        b.putShort((short) 1);
        entry(b, 0x8769, 4, 1, exifAt);                       // ExifIFD

        b.putInt(0);
        b.putShort((short) 1);
        // The MakerNote's count runs from its start to the end of the preview, so the preview lies
        // inside the MakerNote's data.
        entry(b, 0x927C, 7, previewAt - makerAt + preview.length, makerAt); // MakerNote
        b.putInt(0);

        b.put(new byte[]{'O', 'L', 'Y', 'M', 'P', 'U', 'S', 0, 'I', 'I', 3, 0});
        b.putShort((short) 1);
        entry(b, 0x2020, 13, 1, makerValueAt - makerAt);     // sub-directory, relative to the MakerNote
        b.putInt(0);

        b.putShort((short) 2);                                // PreviewImageStart, PreviewImageLength
        // The start is relative to the MakerNote: 60, so the preview sits at 44 + 60 = 104.
        entry(b, 0x0101, 4, 1, previewAt - makerAt);
        entry(b, 0x0102, 4, 1, preview.length);
        b.putInt(0);

        assertEquals(previewAt, b.position(), "fixture offsets");
        b.put(preview);
        return b.array();
    }

    @Test
    void anOlympusOrfFindsThePreviewInItsMakerNote() throws Exception {
        byte[] out = targeted(write("shot.orf", orf(jpeg(3200, 2400, 3))), Integer.MAX_VALUE);
        assertNotNull(out);
        assertEquals(3200, width(out));
    }

    @Test
    void anOrfWhosePreviewIsTooSmallIsRefusedForDisplayButFineForAGridCell() throws Exception {
        // An 800x600 preview is refused when the largest is requested, but accepted when 300 is
        // the minimum side.
        File f = write("small.orf", orf(jpeg(800, 600, 4)));

        assertNull(targeted(f, Integer.MAX_VALUE),
                "asked for the largest, a sub-1000-pixel picture is not the real preview: download instead");
        assertNotNull(targeted(f, 300), "for a 150-pixel cell it is plenty");
    }

    @Test
    void aGridCellGetsTheSmallPreviewAndTheCullingViewTheLarge() throws Exception {
        byte[] big = jpeg(3000, 2000, 5);
        byte[] small = jpeg(1600, 1067, 6);

        // IFD0 at 8 is 2 + 24 + 4 = 30 bytes, so IFD1 starts at 38 and, being the same length,
        // ends at 68, where the larger JPEG begins.
        int nextAt = 38;
        int thumbAt = nextAt + 2 + 24 + 4;
        int smallAt = thumbAt + big.length;

        ByteBuffer b = ByteBuffer.allocate(smallAt + small.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'I', 'I', 42, 0}).putInt(8);

        b.putShort((short) 2);
        // Tags 0x0201 and 0x0202 give a JPEG's offset and length. IFD0 points at the 3000x2000
        // image and IFD1 at the 1600x1067 one.
        entry(b, 0x0201, 4, 1, thumbAt);                      // IFD0 thumbnail
        entry(b, 0x0202, 4, 1, big.length);
        b.putInt(nextAt);                                     // chain onward

        b.putShort((short) 2);
        entry(b, 0x0201, 4, 1, smallAt);                      // IFD1 thumbnail
        entry(b, 0x0202, 4, 1, small.length);
        b.putInt(0);

        b.put(big).put(small);
        File f = write("grid.nef", b.array());

        // Both images exceed 300, so the smaller one is expected; for both Integer.MAX_VALUE and
        // 2500, the 3000-wide image is expected.
        assertEquals(1600, width(targeted(f, 300)), "the smallest that is big enough");
        assertEquals(3000, width(targeted(f, Integer.MAX_VALUE)), "the largest, as before");
        assertEquals(3000, width(targeted(f, 2500)), "only the big one is big enough");
    }

    // ------------------------------------------------------ and the local path is untouched

    @Test
    void theLocalPathStillLeavesOrfAndRw2ToItsScan() throws Exception {
        // On the local path, the ORF's preview is expected from extractLargestPreview's scan
        // rather than from the MakerNote walk used by the targeted path above.
        byte[] picked = RawPreviewExtractor.extractLargestPreview(write("local.orf", orf(jpeg(3200, 2400, 7))));
        assertNotNull(picked, "the scan still finds it");
        assertEquals(3200, width(picked));
    }

}
