package com.sytera.cullstack.service;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads the EXIF thumbnail (IFD1 JPEG) and the IFD0 orientation of a JPEG file
 * through a RangeReader, looking at no more than the first 256 KB.
 *
 * Returns null on any structural mismatch rather than throwing.
 */
public final class JpegThumbExtractor {

    private JpegThumbExtractor() {}

    /** The EXIF thumbnail JPEG, the IFD0 TIFF Orientation, and the
     *  {@code [width, height]} the EXIF sub-IFD declares via 0xA002/0xA003
     *  (null when absent). */
    public record Thumb(byte[] bytes, int orientation, int[] photoSize) {}

    /** Returns the embedded thumbnail JPEG — or {@code null} if anything in the
     *  structure doesn't match, including when it is smaller than
     *  {@code minSize} on its longest side or its shape disagrees with the photo's. */
    public static byte[] embeddedThumbnail(RangeReader reader, int minSize) throws IOException {
        Thumb t = oriented(reader, minSize);
        return t == null ? null : t.bytes();
    }

    /** As {@link #embeddedThumbnail} but also returns the TIFF Orientation and declared photo size. */
    public static Thumb oriented(RangeReader reader, int minSize) throws IOException {
        if (reader == null) return null;
        // The first 64 KB usually hold the whole APP1. A wider read happens only when it does not.
        byte[] head = readWindow(reader, FIRST_WINDOW);
        if (head == null || head.length < 4) return null;
        if ((head[0] & 0xFF) != 0xFF || (head[1] & 0xFF) != SOI) return null;

        int app1 = findExifApp1(head);
        // The re-read starts again at offset 0, so offsets found in the first window stay valid.
        if (app1 == NEED_MORE) {
            head = readWindow(reader, MAX_WINDOW);
            if (head == null) return null;
            app1 = findExifApp1(head);
        }
        // NEED_MORE from the 256 KB window is negative too, so an APP1 larger than that yields
        // null.
        if (app1 < 0) return null;

        // EXIF payload: 'Exif\0\0' followed by the TIFF header.
        int exifStart = app1 + 6;
        // All TIFF offsets are relative to exifStart. For example, an APP1 payload at 20 puts the
        // TIFF header at 26.
        if (exifStart >= head.length) return null;
        int orientation = orientationInTiff(head, exifStart);

        byte[] thumb = thumbnailFromTiff(head, exifStart);
        if (thumb == null) return null;
        int[] dims = dimensionsOf(thumb);
        if (dims == null) return null;
        if (Math.max(dims[0], dims[1]) < minSize) return null;

        // Reject a thumbnail whose orientation (landscape/portrait) contradicts the photo's.
        int[] photoSize = pixelDimensionsInTiff(head, exifStart);
        if (!sameShape(dims, photoSize)) return null;
        return new Thumb(thumb, orientation, photoSize);
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static final int NEED_MORE   = -2;
    private static final int FIRST_WINDOW = 65536;
    private static final int MAX_WINDOW   = 256 * 1024;
    /** Second byte of the JPEG SOI marker (FF D8). */
    private static final int SOI = 0xD8;

    private static byte[] readWindow(RangeReader r, int n) throws IOException {
        long len = 0;
        try { len = r.length(); } catch (IOException e) { /* unknown length — read n anyway */ }
        // With the length unknown or 0, n bytes are requested anyway. min(n, len) is at most n, so
        // the cast cannot overflow.
        int toRead = (int) (len > 0 ? Math.min(n, len) : n);
        byte[] out = new byte[toRead];
        int total = 0;
        while (total < toRead) {
            int got = r.read(total, out, total, toRead - total);
            if (got <= 0) break;
            total += got;
        }
        // Nothing read means no usable window.
        if (total <= 0) return null;
        if (total == toRead) return out;
        byte[] trimmed = new byte[total];
        System.arraycopy(out, 0, trimmed, 0, total);
        return trimmed;
    }

    /** Locate the APP1 segment whose payload begins "Exif\0". Returns the
     *  absolute offset of that payload, -1 when a frame/scan starts first or a
     *  segment length is invalid, or {@link #NEED_MORE} when the buffer ran out
     *  before the whole APP1 was read (caller should re-read at a larger window). */
    private static int findExifApp1(byte[] b) {
        // Starts after the two SOI bytes. Each step needs the marker and its two length bytes.
        int p = 2;
        int n = b.length;
        while (p + 4 <= n) {
            if ((b[p] & 0xFF) != 0xFF) { p++; continue; }
            int marker = b[p + 1] & 0xFF;
            // Extra FF bytes are fill, so the next byte is examined as the marker.
            if (marker == 0xFF) { p++; continue; }     // padding
            if (marker == 0xD8 || marker == 0xD9 || (marker >= 0xD0 && marker <= 0xD7)) {
                p += 2; continue;                      // marker with no length
            }
            // Only SOS and SOF0–2 end the search. Any other marker is skipped by its length.
            if (marker == 0xDA || marker == 0xC0 || marker == 0xC1 || marker == 0xC2) {
                // SOS / SOF without an APP1 first → no EXIF available.
                return -1;
            }
            // The length counts its own two bytes. For example, FF E1 00 10 at p gives a payload
            // from p+4 to p+18.
            int segLen = ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            if (segLen < 2) return -1;
            int payloadStart = p + 4;
            int payloadEnd   = p + 2 + segLen;
            // An Exif APP1 cut off by the window returns NEED_MORE, even though its start is
            // known.
            if (marker == 0xE1 && isExifMagic(b, payloadStart)) return payloadEnd <= n ? payloadStart : NEED_MORE;
            if (payloadEnd > n) return NEED_MORE;
            p = payloadEnd;
        }
        return NEED_MORE;
    }

    private static boolean isExifMagic(byte[] b, int p) {
        if (p + 6 > b.length) return false;
        return b[p] == 'E' && b[p + 1] == 'x' && b[p + 2] == 'i' && b[p + 3] == 'f'
            && b[p + 4] == 0;
    }

    /** TIFF Orientation (0x0112) of the IFD0 in this EXIF/TIFF block, or 1 when
     *  absent/unreadable. Bounds-safe. */
    static int orientationInTiff(byte[] head, int base) {
        // Needs 8 bytes: byte order, the TIFF magic, and the 4-byte IFD0 offset.
        if (base + 8 > head.length) return 1;
        boolean be;
        if      ((head[base] & 0xFF) == 'M' && (head[base + 1] & 0xFF) == 'M') be = true;   // big-endian
        else if ((head[base] & 0xFF) == 'I' && (head[base + 1] & 0xFF) == 'I') be = false;  // little-endian
        else return 1;
        long ifd0 = u32(head, base + 4, be);
        if (ifd0 <= 0 || base + ifd0 + 2 > head.length) return 1;
        int count = u16(head, (int) (base + ifd0), be);
        for (int i = 0; i < count; i++) {
            // Each IFD entry is 12 bytes: tag, type, count and a 4-byte value field. The long
            // multiply keeps a large count from overflowing.
            int pos = (int) (base + ifd0 + 2 + i * 12L);
            if (pos + 12 > head.length) return 1;
            if (u16(head, pos, be) != 0x0112) continue;     // Orientation tag
            // A SHORT stored inline sits in the first two bytes of the value field in either byte
            // order.
            int v = u16(head, pos + 8, be);                  // SHORT inline value
            // Values outside 1–8 fall back to 1, the unrotated orientation.
            return (v >= 1 && v <= 8) ? v : 1;
        }
        return 1;
    }

    /** Full-size image dimensions the TIFF/EXIF at {@code base} declares: the
     *  EXIF IFD's PixelXDimension/PixelYDimension (0xA002/0xA003). Null when
     *  either is absent or unreadable. */
    static int[] pixelDimensionsInTiff(byte[] b, int base) {
        if (base + 8 > b.length) return null;
        boolean be;
        if      ((b[base] & 0xFF) == 'M' && (b[base + 1] & 0xFF) == 'M') be = true;
        else if ((b[base] & 0xFF) == 'I' && (b[base + 1] & 0xFF) == 'I') be = false;
        else return null;
        long ifd0 = u32(b, base + 4, be);
        if (ifd0 <= 0 || base + ifd0 + 2 > b.length) return null;
        long exif = -1;
        for (int count = u16(b, (int) (base + ifd0), be), i = 0, p = (int) (base + ifd0 + 2);
             i < count; i++, p += 12) {
            if (p + 12 > b.length) return null;
            // Pointer to the EXIF sub-IFD, which holds the dimension tags.
            if (u16(b, p, be) == 0x8769) exif = u32(b, p + 8, be);
        }
        if (exif > 0 && base + exif + 2 <= b.length) {
            long xd = -1, yd = -1;
            for (int count = u16(b, (int) (base + exif), be), i = 0, p = (int) (base + exif + 2);
                 i < count; i++, p += 12) {
                if (p + 12 > b.length) return null;
                int tag = u16(b, p, be);
                if (tag == 0xA002 || tag == 0xA003) {
                    // The TIFF type decides the field's width: SHORT (3) or LONG.
                    long v = u16(b, p + 2, be) == 3 ? u16(b, p + 8, be) : u32(b, p + 8, be);
                    if   (tag == 0xA002) xd = v;
                    else                 yd = v;
                }
            }
            if (xd > 0 && yd > 0) return new int[]{ (int) xd, (int) yd };
        }
        return null;
    }

    /** False when one shape is clearly landscape (aspect above 1.1) and the
     *  other clearly portrait (aspect below 1/1.1); true otherwise, including
     *  when either shape is unknown. */
    static boolean sameShape(int[] a, int[] b) {
        if (a == null || b == null) return true;        // unknown shape: don't reject
        // For example, a 160x120 thumbnail (1.33) against a 4000x6000 photo (0.67) is rejected. A
        // 1.05 aspect is never clearly either shape.
        double ar = (double) a[0] / a[1], br = (double) b[0] / b[1];
        return !(ar > 1.1 && br < 1 / 1.1) && !(ar < 1 / 1.1 && br > 1.1);
    }

    /** Pull the thumbnail JPEG out of IFD1 (JPEGInterchangeFormat 0x0201 /
     *  JPEGInterchangeFormatLength 0x0202). Bounds-safe; returns null on any
     *  mismatch. */
    private static byte[] thumbnailFromTiff(byte[] head, int base) {
        if (base + 8 > head.length) return null;
        boolean be;
        if      ((head[base] & 0xFF) == 'M' && (head[base + 1] & 0xFF) == 'M') be = true;
        else if ((head[base] & 0xFF) == 'I' && (head[base + 1] & 0xFF) == 'I') be = false;
        else return null;

        long ifd0 = u32(head, base + 4, be);
        if (ifd0 <= 0 || base + ifd0 + 2 > head.length) return null;
        int count = u16(head, (int) (base + ifd0), be);
        // IFD.next = the field right after the last 12-byte entry.
        int nextIfdField = (int) (base + ifd0 + 2 + count * 12L);
        if (nextIfdField + 4 > head.length) return null;
        long ifd1 = u32(head, nextIfdField, be);
        if (ifd1 <= 0 || base + ifd1 + 2 > head.length) return null;
        count = u16(head, (int) (base + ifd1), be);

        long jpegOffset = -1, jpegLen = -1;
        for (int i = 0; i < count; i++) {
            int e = (int) (base + ifd1 + 2 + i * 12L);
            if (e + 12 > head.length) return null;
            int tag = u16(head, e, be);
            if (tag == 0x0201) jpegOffset = u32(head, e + 8, be);
            else if (tag == 0x0202) jpegLen = u32(head, e + 8, be);
        }
        // The thumbnail must lie entirely inside the bytes already read. One beyond the window
        // yields null.
        if (jpegOffset <= 0 || jpegLen < 2
                || base + jpegOffset < 0
                || base + jpegOffset + jpegLen > head.length) return null;
        int off = (int) (base + jpegOffset);
        int len = (int) jpegLen;
        // The thumbnail must itself start with FF D8.
        if ((head[off] & 0xFF) != 0xFF || (head[off + 1] & 0xFF) != SOI) return null;
        byte[] out = new byte[len];
        System.arraycopy(head, off, out, 0, len);
        return out;
    }

    /** Walk a JPEG byte array looking for the SOFn marker (Start Of Frame) and
     *  extract the image width × height. Returns {@code [w, h]} or {@code null}
     *  if no SOFn is found / malformed. */
    static int[] dimensionsOf(byte[] jpg) {
        int p = 2;
        int n = jpg.length;
        // Needs 9 bytes so the SOF height and width at p+5..p+8 are readable.
        while (p + 9 <= n) {
            if ((jpg[p] & 0xFF) != 0xFF) { p++; continue; }
            int marker = jpg[p + 1] & 0xFF;
            if (marker == 0xFF) { p++; continue; }
            if (marker == 0xD8 || marker == 0xD9 || (marker >= 0xD0 && marker <= 0xD7)) { p += 2; continue; }
            int segLen = ((jpg[p + 2] & 0xFF) << 8) | (jpg[p + 3] & 0xFF);
            if (segLen < 2) return null;
            // SOFn = 0xC0..0xCF except 0xC4 (DHT), 0xC8 (JPG-ext), 0xCC (DAC).
            if (marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // SOF layout after the marker: length (2), precision (1), height (2), width (2).
                int h = ((jpg[p + 5] & 0xFF) << 8) | (jpg[p + 6] & 0xFF);
                int w = ((jpg[p + 7] & 0xFF) << 8) | (jpg[p + 8] & 0xFF);
                return (w > 0 && h > 0) ? new int[]{ w, h } : null;
            }
            if (marker == 0xDA) return null;   // SOS reached before any SOFn
            p += 2 + segLen;
        }
        return null;
    }

    public static boolean isJpegName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".jpe");
    }

    private static int u16(byte[] b, int off, boolean be) {
        return be ? ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF)
                  : ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
    }

    private static long u32(byte[] b, int off, boolean be) {
        // Only the top byte needs the long cast. The other shifted bytes stay below 0x01000000, so
        // they remain non-negative ints.
        return be ? (((long) (b[off] & 0xFF)) << 24) | ((b[off + 1] & 0xFF) << 16)
                                                     | ((b[off + 2] & 0xFF) << 8)
                                                     | (b[off + 3] & 0xFF)
                  : (((long) (b[off + 3] & 0xFF)) << 24) | ((b[off + 2] & 0xFF) << 16)
                                                        | ((b[off + 1] & 0xFF) << 8)
                                                        | (b[off] & 0xFF);
    }
}
