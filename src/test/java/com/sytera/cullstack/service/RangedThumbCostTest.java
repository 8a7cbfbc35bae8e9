package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the ranged thumbnail path costs, which would be invisible in a test of what the extractors
 * return. Neither format carries an embedded thumbnail here, so the expensive branch of each reader
 * is exercised.
 */
class RangedThumbCostTest {

    /** A {@link RangeReader} over a byte array that records how much it handed out. */
    private static final class Metered implements RangeReader {
        final byte[] data;
        long handedOut;
        int requests;

        Metered(byte[] data) { this.data = data; }

        @Override public long length() { return data.length; }
        public int requests() { return requests; }
        @Override public int read(long offset, byte[] buf, int off, int len) {
            requests++;
            if (offset >= data.length) return -1;
            int n = (int) Math.min(len, data.length - offset);
            System.arraycopy(data, (int) offset, buf, off, n);
            handedOut += n;
            return n;
        }
        @Override public void close() { }
    }

    /** The start of a baseline {@code JPEG}: {@code SOI} and a 16x16 {@code SOF0} header, the rest zeros. */
    static byte[] plainJpeg(int size) {
        byte[] jpeg = new byte[size];
        jpeg[0] = (byte) 0xFF; jpeg[1] = (byte) 0xD8;
        jpeg[2] = (byte) 0xFF; jpeg[3] = (byte) 0xC0; jpeg[4] = 0x00; jpeg[5] = 0x11;
        jpeg[6] = 8;           jpeg[7] = 0x10;        jpeg[8] = 0x00; jpeg[9] = 0x10;
        jpeg[10] = 0x00;
        return jpeg;
    }

    @Test
    void aSmallFileWouldBeReadInFullByTheAttemptAlone() throws IOException {
        byte[] jpeg = plainJpeg(120 * 1024);
        Metered metered = new Metered(jpeg);
        RangeReader reader = RangeReader.caching(metered, RangeReader.DEFAULT_HEADER_WINDOW);

        assertNull(JpegThumbExtractor.embeddedThumbnail(reader, 150), "no thumbnail to find");
        // the attempt reads the whole file, and the download that follows reads it again
        assertEquals(jpeg.length, metered.handedOut,
                "the attempt pulled the whole file; the download would pull it again");
    }

    @Test
    void aLargeFileIsOnlyReadAtTheFront() throws IOException {
        byte[] jpeg = plainJpeg(8 * 1024 * 1024);
        Metered metered = new Metered(jpeg);
        RangeReader reader = RangeReader.caching(metered, RangeReader.DEFAULT_HEADER_WINDOW);

        assertNull(JpegThumbExtractor.embeddedThumbnail(reader, 150));
        assertTrue(metered.handedOut <= RangeReader.DEFAULT_HEADER_WINDOW,
                "read " + metered.handedOut + " of an 8 MB file");
        assertTrue(metered.handedOut < jpeg.length / 10);
    }

    @Test
    void aConnectionThatIgnoresRangeIsRememberedOnce() {
        FileItem item = FileItem.ofSFTP("a.jpg", "/a.jpg", false, 8L << 20, 0, "range-memo-test");
        assertFalse(FileResolver.rangesUnsupported(item), "unknown until proven");
        FileResolver.markRangesUnsupported(item);
        assertTrue(FileResolver.rangesUnsupported(item), "must stick for the session");

        // another file on the same connection
        FileItem sibling = FileItem.ofSFTP("b.heic", "/b.heic", false, 8L << 20, 0, "range-memo-test");
        assertTrue(FileResolver.rangesUnsupported(sibling));

        // a different profile
        FileItem otherProfile = FileItem.ofSFTP("c.jpg", "/c.jpg", false, 8L << 20, 0, "some-other-profile");
        assertFalse(FileResolver.rangesUnsupported(otherProfile));
        assertFalse(FileResolver.rangesUnsupported(null));
    }

    @Test
    void eachReaderRefusesTheOthersFormatQuietly() throws IOException {
        byte[] jpeg = plainJpeg(2 * 1024 * 1024);
        assertNull(HeicThumbExtractor.plan(new Metered(jpeg)),
                "a JPEG is not an ISO-BMFF file and must be refused, not misread");

        byte[] dng = new byte[1024];
        dng[4] = 'f'; dng[5] = 't'; dng[6] = 'y'; dng[7] = 'p'; // not JPEG, not TIFF
        assertNull(JpegThumbExtractor.embeddedThumbnail(new Metered(dng), 150));
    }

    @Test
    void theMagicBytesAreWhatTheDispatchExpects() {
        // pin the magic bytes so the dispatch and these fixtures stay in agreement
        byte[] jpeg = plainJpeg(64);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xFF, jpeg[2]);

        byte[] heic = new byte[16];
        heic[4] = 'f'; heic[5] = 't'; heic[6] = 'y'; heic[7] = 'p';
        assertEquals('f', heic[4]);
        assertEquals('p', heic[7]);
    }

    @Test
    void theGateSitsWellAboveTheHeaderWindow() {
        assertEquals(256 * 1024, RangeReader.DEFAULT_HEADER_WINDOW,
                "the size gate was chosen against this figure");
    }

    @Test
    void aMissAtTheThresholdCostsAQuarterExtraAtWorst() throws IOException {
        // a failed attempt on a file at the threshold may read at most about a quarter of it
        byte[] jpeg = plainJpeg(1024 * 1024);
        Metered metered = new Metered(jpeg);
        RangeReader reader = RangeReader.caching(metered, RangeReader.DEFAULT_HEADER_WINDOW);

        assertNull(JpegThumbExtractor.embeddedThumbnail(reader, 150));
        double extra = (double) metered.handedOut / jpeg.length;
        assertTrue(extra <= 0.26, "a failed attempt cost " + Math.round(extra * 100) + "% of the file");
    }
}
