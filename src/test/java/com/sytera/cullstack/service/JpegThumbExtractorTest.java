package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Tests for {@link JpegThumbExtractor}: reading the embedded EXIF thumbnail of a JPEG, judging it
 * by size and orientation, and returning null rather than throwing on malformed or truncated input.
 *
 * <p>The fixtures are genuine JPEG structures (SOI, baseline SOF0, SOS, EOI) with an EXIF APP1
 * carrying a TIFF block, so the frame headers the extractor reads are really there.
 */
class JpegThumbExtractorTest {

    // ----- fixtures ----------------------------------------------------------

    /** A minimal but genuine baseline JPEG of the given frame size: SOI, SOF0, SOS, EOI. */
    private static byte[] jpeg(int width, int height) {
        // The result is 33 bytes: SOI 2, SOF0 marker plus 17, SOS marker plus 8, EOI 2. There is
        // no scan data, so only the frame header carries the size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SOI
        out.write(0xFF); out.write(0xD8);
        // SOF0: baseline, 8-bit, 3 components.
        out.write(0xFF); out.write(0xC0);
        // 17 is 2 length bytes, precision 1, height 2, width 2, component count 1, and three
        // components of 3 bytes each.
        out.write(0x00); out.write(0x11); // segment length 17
        out.write(8);                                                  // precision
        // SOF0 puts height before width, and JPEG marker fields are big-endian whatever byte order
        // the TIFF uses.
        out.write((height >> 8) & 0xFF); out.write(height & 0xFF);     // height
        out.write((width >> 8) & 0xFF); out.write(width & 0xFF);       // width
        out.write(3);                                                  // components
        for (int c = 1; c <= 3; c++) { out.write(c); out.write(0x11); out.write(0x00); }
        // SOS
        out.write(0xFF); out.write(0xDA);
        // 8 is 2 length bytes, component count 1, one selector pair 2, and Ss, Se, Ah/Al 3; the
        // six bytes below fill it exactly.
        out.write(0x00); out.write(0x08); // segment length 8
        out.write(1); out.write(1); out.write(0x00); out.write(0x00); out.write(0x3F); out.write(0x00);
        // EOI
        out.write(0xFF); out.write(0xD9);
        return out.toByteArray();
    }

    /**
     * The {@link #withExifThumb} file with entry 0 of IFD0 overwritten by an orientation tag
     * (274); the thumbnail itself is left as it was.
     */
    private static byte[] withOrientation(byte[] src, boolean bigEndian, int orientation) {
        byte[] out = withExifThumb(src, bigEndian, 0);
        int app1 = 2 + 2 + 2;     // past SOI, APP1 marker, APP1 length
        int tiff = app1 + 6;      // past "Exif\0\0"
        // Entry 0 lands at 22 in the file: the TIFF starts at 12, IFD0 is at TIFF offset 8, and
        // its 2-byte count comes first.
        int entry0 = tiff + 8 + 2; // TIFF header + IFD0 count
        // This replaces the ImageDescription entry, so IFD0 keeps one entry and its pointer to the
        // thumbnail IFD stays intact.
        put16(out, entry0, 0x0112, bigEndian);
        put16(out, entry0 + 2, 3, bigEndian);     // SHORT
        put32(out, entry0 + 4, 1, bigEndian);
        // A SHORT sits left-justified in the 4-byte value field in either byte order. Its other
        // two bytes are still zero from the earlier put32.
        put16(out, entry0 + 8, orientation, bigEndian);
        return out;
    }

    /**
     * A JPEG whose EXIF carries a TIFF in the given byte order with a thumbnail pointer, followed
     * by a 4000x3000 parent frame.
     */
    private static byte[] withExifThumb(byte[] jpeg, boolean bigEndian, int commentPadding) {
        // TIFF block (offsets relative to its own start):
        //   0..7   header: "II"/"MM", 42, offset-of-IFD0 = 8
        //   8..25  IFD0: 1 entry + next-IFD pointer = 2 + 12 + 4
        //   26..55 thumbnail IFD: 2 entries + terminator = 2 + 24 + 4
        //   56..   embedded thumbnail (a whole JPEG)
        int ifd0 = 8, ifd0Size = 2 + 12 + 4;
        // IFD0 at 8 is 18 bytes long, so the thumbnail IFD sits at 26 and the thumbnail at 56.
        // With the 33-byte fixture frame the TIFF block is 89 bytes.
        int thumbIfd = ifd0 + ifd0Size, thumbIfdSize = 2 + 24 + 4;
        int thumbAt = thumbIfd + thumbIfdSize;
        byte[] tiff = new byte[thumbAt + jpeg.length];

        // Both order bytes must match. "MM" makes every later field big-endian and "II"
        // little-endian.
        tiff[0] = (byte) (bigEndian ? 'M' : 'I');
        tiff[1] = (byte) (bigEndian ? 'M' : 'I');
        // 42 is the TIFF magic number, written in the chosen byte order like every other field.
        put16(tiff, 2, 42, bigEndian);
        put32(tiff, 4, ifd0, bigEndian);

        // IFD0: a single ImageDescription entry, then the pointer to the thumbnail IFD.
        put16(tiff, ifd0, 1, bigEndian);
        put16(tiff, ifd0 + 2, 270, bigEndian);    // ImageDescription
        put16(tiff, ifd0 + 4, 2, bigEndian);      // ASCII
        put32(tiff, ifd0 + 6, 1, bigEndian);      // count
        // One ASCII byte fits in the 4-byte value field, so a lone NUL is stored inline rather
        // than through an offset.
        put32(tiff, ifd0 + 10, 0, bigEndian);     // value: empty string
        // The next-IFD pointer follows the single 12-byte entry at 8 + 2 + 12 = 22, and it names
        // the thumbnail IFD.
        put32(tiff, ifd0 + 2 + 12, thumbIfd, bigEndian);

        // Thumbnail IFD: offset (0x0201) + length (0x0202), then next-IFD = 0.
        put16(tiff, thumbIfd, 2, bigEndian);
        // Tags go in ascending order as TIFF requires. The offset counts from the TIFF start, not
        // the file: 56 here, 68 in the file.
        put16(tiff, thumbIfd + 2, 0x0201, bigEndian);
        put16(tiff, thumbIfd + 4, 4, bigEndian);  // LONG
        put32(tiff, thumbIfd + 6, 1, bigEndian);
        put32(tiff, thumbIfd + 10, thumbAt, bigEndian);
        put16(tiff, thumbIfd + 14, 0x0202, bigEndian);
        put16(tiff, thumbIfd + 16, 4, bigEndian);
        put32(tiff, thumbIfd + 18, 1, bigEndian);
        put32(tiff, thumbIfd + 22, jpeg.length, bigEndian);
        // A zero next-IFD pointer ends the chain after the thumbnail IFD.
        put32(tiff, thumbIfd + 2 + 24, 0, bigEndian);

        System.arraycopy(jpeg, 0, tiff, thumbAt, jpeg.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF); out.write(0xD8);                      // SOI
        // The length counts its own 2 bytes, the 6-byte "Exif\0\0" and the TIFF: 2 + 6 + 89 = 97
        // for the fixture thumbnail. The field holds 16 bits, so the TIFF block must stay under
        // 65528 bytes.
        int app1 = 8 + tiff.length;
        out.write(0xFF); out.write(0xE1);                      // APP1
        out.write((app1 >> 8) & 0xFF); out.write(app1 & 0xFF); // length (counts itself)
        out.writeBytes(new byte[] {'E', 'x', 'i', 'f', 0, 0}); // "Exif\0\0"
        out.writeBytes(tiff);
        if (commentPadding > 0) { // a COM segment after the EXIF
            int len = commentPadding + 2;
            out.write(0xFF); out.write(0xFE);
            out.write((len >> 8) & 0xFF); out.write(len & 0xFF);
            out.writeBytes(new byte[commentPadding]);
        }
        // The parent frame reports 4000x3000, a size no thumbnail here uses, and its bytes differ
        // from every thumbnail compared below.
        out.writeBytes(jpeg(4000, 3000)); // the parent frame
        return out.toByteArray();
    }

    /**
     * Only the low 16 bits of v are written, and the caller keeps at + 1 inside b.
     */
    private static void put16(byte[] b, int at, int v, boolean be) {
        if (be) { b[at] = (byte) (v >> 8); b[at + 1] = (byte) v; }
        else { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); }
    }

    /**
     * Only the low 32 bits of v are written, and at + 3 must be inside b.
     */
    private static void put32(byte[] b, int at, int v, boolean be) {
        if (be) {
            b[at] = (byte) (v >> 24); b[at + 1] = (byte) (v >> 16);
            b[at + 2] = (byte) (v >> 8); b[at + 3] = (byte) v;
        } else {
            b[at] = (byte) v; b[at + 1] = (byte) (v >> 8);
            b[at + 2] = (byte) (v >> 16); b[at + 3] = (byte) (v >> 24);
        }
    }

    /** A range reader over a byte[] that counts requests and remembers the highest offset touched. */
    private static final class ArrayReader implements RangeReader {
        final byte[] data;
        int requests;
        long maxOffsetTouched;

        ArrayReader(byte[] data) { this.data = data; }

        @Override public long length() { return data.length; }
        public int requests() { return requests; }
        /**
         * Past the end this returns -1, and near the tail it returns a short count, so the
         * extractor has to cope with both.
         */
        @Override public int read(long offset, byte[] buf, int off, int len) {
            requests++;
            if (offset >= data.length) return -1;
            int n = (int) Math.min(len, data.length - offset);
            System.arraycopy(data, (int) offset, buf, off, n);
            // This is the exclusive end of the furthest byte served, which the window tests bound.
            maxOffsetTouched = Math.max(maxOffsetTouched, offset + n);
            return n;
        }
        @Override public void close() { }
    }

    // ----- tests -------------------------------------------------------------

    @Test
    void itFindsTheEmbeddedThumbnail() throws IOException {
        byte[] thumb = jpeg(512, 288);
        byte[] file = withExifThumb(thumb, true, 0);
        // 512 on the long edge clears the 150 asked for.
        byte[] got = JpegThumbExtractor.embeddedThumbnail(new ArrayReader(file), 150);
        assertNotNull(got);
        assertArrayEquals(thumb, got);
    }

    @Test
    void bothTiffByteOrdersWork() throws IOException {
        byte[] thumb = jpeg(512, 288);
        for (boolean be : new boolean[] {true, false}) {
            byte[] file = withExifThumb(thumb, be, 0);
            assertArrayEquals(thumb,
                    JpegThumbExtractor.embeddedThumbnail(new ArrayReader(file), 150),
                    (be ? "big" : "little") + "-endian TIFF");
        }
    }

    @Test
    void itReadsOnlyTheFrontOfTheFile() throws IOException {
        // A 6 MB file whose EXIF + thumbnail occupy the first few KB. The reader must touch only
        // the header window, never the data behind it.
        byte[] file = withExifThumb(jpeg(512, 288), true, 0);
        // Bytes past the fixture stay zero; only how far they sit from the front matters.
        byte[] big = new byte[6 * 1024 * 1024];
        System.arraycopy(file, 0, big, 0, file.length);
        ArrayReader reader = new ArrayReader(big);
        assertNotNull(JpegThumbExtractor.embeddedThumbnail(reader, 150));
        // 256 KB is the window bound. A tenth of 6 MB is about 629 KB, so the second check is the
        // looser one.
        assertTrue(reader.maxOffsetTouched <= 256 * 1024,
                "should never reach past the header window, touched " + reader.maxOffsetTouched);
        assertTrue(reader.maxOffsetTouched < big.length / 10,
                "a 6 MB file must not be read in full for a thumbnail");
    }

    @Test
    void aThumbnailBeyondTheFirstWindowIsStillFound() throws IOException {
        // An 80 KB comment segment pushes the parent frame further in; the thumbnail must still
        // be found within the header window.
        byte[] thumb = jpeg(512, 288);
        byte[] file = withExifThumb(thumb, true, 80 * 1024);
        ArrayReader reader = new ArrayReader(file);
        assertArrayEquals(thumb, JpegThumbExtractor.embeddedThumbnail(reader, 150));
        assertTrue(reader.maxOffsetTouched <= 256 * 1024);
    }

    @Test
    void aThumbnailSmallerThanAskedForIsRefused() throws IOException {
        // A 160-px EXIF thumbnail must not be served into a 300-px cell.
        byte[] tiny = withExifThumb(jpeg(160, 120), true, 0);
        // The requested size is judged against the long edge: 160 < 300 is refused, and 160 >= 150
        // is served.
        assertNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader(tiny), 300),
                "160x120 cannot serve a 300px cell");
        assertNotNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader(tiny), 150),
                "but it is fine for the 150px grid");
    }

    @Test
    void portraitThumbnailsAreJudgedOnTheirLongEdge() throws IOException {
        // A 288x512 thumbnail still reaches 400px on its dominant edge.
        byte[] portrait = jpeg(288, 512);
        // The short edge of 288 would fail 400, but the long edge of 512 passes.
        assertNotNull(JpegThumbExtractor.embeddedThumbnail(
                new ArrayReader(withExifThumb(portrait, true, 0)), 400));
    }

    @Test
    void aJpegWithNoExifJustReturnsNull() throws IOException {
        // A bare frame, no APP1 at all. Not an error.
        assertNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader(jpeg(4000, 3000)), 150));
    }

    @Test
    void somethingThatIsNotAJpegReturnsNull() throws IOException {
        assertNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader("not a jpeg at all".getBytes()), 150));
        assertNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader(new byte[0]), 150));
        // A null reader must give null, not a NullPointerException.
        assertNull(JpegThumbExtractor.embeddedThumbnail(null, 150));
    }

    @Test
    void aTruncatedThumbnailIsRefusedRatherThanDrawnTorn() throws IOException {
        byte[] file = withExifThumb(jpeg(512, 288), true, 0);
        // The file is 134 bytes, and the thumbnail occupies 68..100. Cutting 40 leaves 94, so only
        // 26 of the thumbnail's 33 bytes remain: its EOI and part of SOS are gone, and its
        // declared length runs past the end.
        byte[] chopped = new byte[file.length - 40]; // the thumbnail's EOI is now gone
        System.arraycopy(file, 0, chopped, 0, chopped.length);
        assertNull(JpegThumbExtractor.embeddedThumbnail(new ArrayReader(chopped), 150));
    }

    @Test
    void garbageAfterTheMarkerDoesNotThrow() throws IOException {
        // Overwrite every seventh header byte with 0xFF: the lookup must not throw.
        byte[] file = withExifThumb(jpeg(512, 288), true, 0);
        // Starting at 10 leaves SOI, the APP1 marker and its length intact, so parsing gets into
        // the EXIF before hitting damage. The file is 134 bytes, so the 400 cap never binds.
        for (int i = 10; i < Math.min(file.length, 400); i += 7) file[i] = (byte) 0xFF;
        assertDoesNotThrow((ThrowingSupplier<byte[]>) () -> JpegThumbExtractor.embeddedThumbnail(
                new ArrayReader(file), 150));
    }

    @Test
    void onlyJpegNamesQualify() {
        // The extension check ignores case and accepts .jpe.
        assertTrue(JpegThumbExtractor.isJpegName("DSC_0001.jpg"));
        assertTrue(JpegThumbExtractor.isJpegName("DSC_0001.JPEG"));
        assertTrue(JpegThumbExtractor.isJpegName("a.jpe"));
        assertFalse(JpegThumbExtractor.isJpegName("IMG_0001.HEIC"));
        assertFalse(JpegThumbExtractor.isJpegName("DSC_0001.NEF"));
        assertFalse(JpegThumbExtractor.isJpegName("shot.cr3"));
        assertFalse(JpegThumbExtractor.isJpegName("x.png"));
        assertFalse(JpegThumbExtractor.isJpegName(null));
    }

    @Test
    void dimensionsAreReadFromTheFrameHeader() {
        // The result is ordered {width, height}, although the frame header stores height first.
        assertArrayEquals(new int[] {512, 288}, JpegThumbExtractor.dimensionsOf(jpeg(512, 288)));
        assertArrayEquals(new int[] {1, 1}, JpegThumbExtractor.dimensionsOf(jpeg(1, 1)));
        // An SOI with no SOF0 after it gives null.
        assertNull(JpegThumbExtractor.dimensionsOf(new byte[] {(byte) 0xFF, (byte) 0xD8}));
    }

    // ----- orientation (EXIF 0x0112) -----------------------------------------

    @Test
    void theParentsOrientationComesBackWithTheThumbnail() throws IOException {
        // The orientation tag must come back with the thumbnail in both TIFF byte orders, and the
        // thumbnail bytes must be returned unchanged.
        byte[] thumb = jpeg(320, 240);
        for (boolean be : new boolean[] {true, false}) {
            // 3, 6 and 8 are used because a 1 could not be told apart from the default for a
            // missing tag.
            for (int o : new int[] {3, 6, 8}) {
                byte[] file = withOrientation(thumb, be, o);
                JpegThumbExtractor.Thumb got = JpegThumbExtractor.oriented(new ArrayReader(file), 150);
                assertNotNull(got, "thumbnail should still be found, " + (be ? "big" : "little"));
                assertEquals(o, got.orientation(), "orientation lost (" + (be ? "big" : "little") + "-endian)");
                assertArrayEquals(thumb, got.bytes(), "the bytes must be untouched");
            }
        }
    }

    @Test
    void anAbsentOrientationReadsAsUpright() throws IOException {
        // An EXIF with no 0x0112 at all must read as 1.
        byte[] file = withExifThumb(jpeg(320, 240), true, 0);
        // withExifThumb writes only ImageDescription into IFD0, so there is no 0x0112 to find.
        JpegThumbExtractor.Thumb got = JpegThumbExtractor.oriented(new ArrayReader(file), 150);
        assertNotNull(got);
        assertEquals(1, got.orientation());
    }

    @Test
    void anImpossibleOrientationIsIgnoredRatherThanObeyed() throws IOException {
        // Values outside 1..8 are corruption: collapse to upright instead of rotating by garbage.
        for (int o : new int[] {0, 9, 42}) {
            JpegThumbExtractor.Thumb got = JpegThumbExtractor.oriented(
                    new ArrayReader(withOrientation(jpeg(320, 240), true, o)), 150);
            assertNotNull(got);
            assertEquals(1, got.orientation(), "should fall back to upright for " + o);
        }
    }

    // ----- the mirror guard: refusing a transposed thumbnail -----------------

    /** Just a TIFF with one Exif sub-IFD holding PixelXDimension/PixelYDimension. */
    private static byte[] tiffWithPixelSize(boolean bigEndian, int pixelX, int pixelY) {
        // The Exif IFD at 26 ends at 56 (2 + 24 + 4), so 64 bytes hold it. Bytes 52..55 stay zero
        // and end its chain.
        byte[] t = new byte[64];
        t[0] = t[1] = (byte) (bigEndian ? 'M' : 'I');
        put16(t, 2, 42, bigEndian);
        put32(t, 4, 8, bigEndian);
        put16(t, 8, 1, bigEndian);                 // IFD0: one entry
        put16(t, 10, 0x8769, bigEndian);           // ExifSubIFD pointer
        put16(t, 12, 4, bigEndian);                // LONG
        put32(t, 14, 1, bigEndian);
        // 26 is the 8-byte header, IFD0's 2-byte count, its one 12-byte entry and its 4-byte next
        // pointer.
        put32(t, 18, 8 + 2 + 12 + 4, bigEndian);   // the Exif IFD below
        put32(t, 22, 0, bigEndian);                // no next IFD
        put16(t, 26, 2, bigEndian);                // two entries
        put16(t, 28, 0xA002, bigEndian);           // PixelXDimension
        put16(t, 30, 3, bigEndian);                // SHORT
        put32(t, 32, 1, bigEndian);
        // PixelX is a SHORT and PixelY a LONG, so both value types get read; as a SHORT, pixelX
        // cannot exceed 65535.
        put16(t, 36, pixelX, bigEndian);
        put16(t, 40, 0xA003, bigEndian);           // PixelYDimension
        put16(t, 42, 4, bigEndian);                // LONG
        put32(t, 44, 1, bigEndian);
        put32(t, 48, pixelY, bigEndian);
        return t;
    }

    @Test
    void thePhotosOwnSizeIsReadFromTheExifIfd() {
        // Results come back as {x, y} in either byte order.
        assertArrayEquals(new int[] {3000, 4496},
                JpegThumbExtractor.pixelDimensionsInTiff(tiffWithPixelSize(true, 3000, 4496), 0));
        assertArrayEquals(new int[] {6000, 4000},
                JpegThumbExtractor.pixelDimensionsInTiff(tiffWithPixelSize(false, 6000, 4000), 0));
    }

    @Test
    void aThumbnailTheWrongWayRoundForThePhotoIsRefused() {
        // A 160x120 EXIF thumb for a 3000x4496 portrait photo must NOT be shown. Bigger is not
        // enough.
        assertFalse(JpegThumbExtractor.sameShape(new int[] {160, 120}, new int[] {3000, 4496}));
        // The legitimate cases stay true: matching orientation, and unknown photo size.
        assertTrue(JpegThumbExtractor.sameShape(new int[] {160, 120}, new int[] {6000, 4000}));
        // A thumbnail far smaller than the photo still passes when both are portrait.
        assertTrue(JpegThumbExtractor.sameShape(new int[] {120, 160}, new int[] {3000, 4496}));
        assertTrue(JpegThumbExtractor.sameShape(new int[] {160, 120}, null),
                "size unknown: benefit of the doubt");
        assertTrue(JpegThumbExtractor.sameShape(new int[] {160, 160}, new int[] {3000, 4496}),
                "square fits either");
    }
}
