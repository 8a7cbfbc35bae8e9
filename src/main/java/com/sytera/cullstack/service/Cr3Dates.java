/*
 * Extracts a capture timestamp from a Canon CR3 file by walking its box tree: find "moov" at top
 * level, the matching "uuid" box inside it, then its "CMT2" child, whose payload is read into
 * memory as a TIFF. dateFromTiff scans the first IFD for the two ASCII date tags and hands the
 * strings to CaptureDates.parse. Each step returns null when its box or tag is absent, and read()
 * also turns any I/O or runtime error into null.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Reads the capture date of a .CR3 from the embedded TIFF (CMT2, in the Canon
 * uuid box inside moov). Returns null on any parse failure.
 */
final class Cr3Dates {

    /** Canon's uuid box: 85c0b687-820f-11e0-8111-f4ce462b6a48. */
    private static final byte[] CANON_UUID = {
        (byte) 0x85, (byte) 0xc0, (byte) 0xb6, (byte) 0x87,
        (byte) 0x82, (byte) 0x0f, (byte) 0x11, (byte) 0xe0,
        (byte) 0x81, (byte) 0x11, (byte) 0xf4, (byte) 0xce, (byte) 0x46, (byte) 0x2b, (byte) 0x6a, (byte) 0x48
    };

    private Cr3Dates() { }

    static boolean isCr3(File f) {
        // Checks the extension only, in any casing; the content is not examined.
        return f != null && f.getName().toLowerCase().endsWith(".cr3");
    }

    static LocalDateTime read(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // Each search returns a payload range that bounds the next one, so a child box is
            // looked for only inside its parent.
            long[] moov = findBox(raf, 0, len, "moov", null);
            if (moov == null) return null;
            long[] uuid = findBox(raf, moov[0], moov[1], "uuid", CANON_UUID);
            if (uuid == null) return null;
            // uuid box: after the 16-byte extended type comes the CMT2 child box,
            // whose payload is a TIFF file.
            long[] cmt2 = findBox(raf, uuid[0] + 16, uuid[1], "CMT2", null);
            if (cmt2 == null) return null;
            long n = cmt2[1] - cmt2[0];
            // Rejects payloads of 8 bytes or fewer and caps the buffer at 1 MiB (1 << 20) before
            // allocating.
            if (n <= 8 || n > (1 << 20)) return null;
            byte[] buf = new byte[(int) n];
            raf.seek(cmt2[0]);
            raf.readFully(buf);
            return dateFromTiff(buf);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Returns {payloadStart, payloadEnd) of the next box of this type (and UUID), or null. */
    private static long[] findBox(RandomAccessFile raf, long start, long end, String type, byte[] uuid)
            throws IOException {
        // Each box header is a 4-byte big-endian size covering the whole box, then a 4-character
        // type. Size 1 means a 64-bit size follows and the header is 16 bytes; size 0 means the
        // box runs to the range end. For example, size 24 at pos 100 gives payload [108, 124) and
        // the next box at 124.
        long pos = start;
        byte[] head = new byte[8];
        while (pos + 8 <= end) {
            raf.seek(pos);
            raf.readFully(head);
            long size = u32(head, 0, false);
            String boxType = new String(head, 4, 4, StandardCharsets.ISO_8859_1);
            long headerLen = 8;
            if (size == 1) {            // 64-bit size follows
                size = raf.readLong();
                headerLen = 16;
            } else if (size == 0) {     // extends to the end of the range
                size = end - pos;
            }
            // A size smaller than its own header, or reaching past the range, stops the scan
            // instead of looping or reading outside the parent.
            if (size < headerLen || pos + size > end) break;
            if (boxType.equals(type)) {
                long payloadStart = pos + headerLen;
                if (uuid != null) {
                    byte[] got = new byte[16];
                    raf.seek(payloadStart);
                    raf.readFully(got);
                    // A uuid box with a different extended type is skipped, and the scan moves on
                    // to its next sibling.
                    if (!Arrays.equals(got, uuid)) { pos += size; continue; }
                }
                // For uuid boxes payloadStart still points at the 16-byte extended type, which is
                // why read() adds 16.
                return new long[] {payloadStart, pos + size};
            }
            pos += size;
        }
        return null;
    }

    /** Pull DateTimeOriginal (+ SubSecTimeOriginal) out of an embedded TIFF. */
    static LocalDateTime dateFromTiff(byte[] b) {
        if (b.length < 8) return null;
        boolean le;
        if (b[0] == 'I' && b[1] == 'I') le = true;
        else if (b[0] == 'M' && b[1] == 'M') le = false;
        else return null;
        // Bytes 0-1 set the byte order ("II" little-endian, "MM" big-endian); bytes 4-7 give the
        // first IFD's offset.
        int ifd0 = (int) u32(b, 4, le);
        if (ifd0 <= 0 || ifd0 + 2 > b.length) return null;
        int count = u16(b, ifd0, le);
        String dtOriginal = null, subSec = null;
        for (int i = 0; i < count; i++) {
            // Each IFD entry is 12 bytes: tag, type, count, then the value itself or its offset. A
            // count of 4 or less is read inline at off + 8; a count of 20 reads 20 bytes from the
            // offset stored there.
            int off = ifd0 + 2 + i * 12;
            if (off + 12 > b.length) break;
            int tag = u16(b, off, le);
            int type = u16(b, off + 2, le);
            long n = u32(b, off + 4, le);
            if (type != 2 || !(tag == 0x9003 || tag == 0x9291)) continue;   // ASCII only
            int at = n <= 4 ? off + 8 : (int) u32(b, off + 8, le);
            if (at < 0 || at + n > b.length) continue;
            // NUL padding is removed and surrounding whitespace trimmed.
            String s = new String(b, at, (int) n, StandardCharsets.US_ASCII).replace("\0", "").trim();
            if (tag == 0x9003) dtOriginal = s; else subSec = s;
        }
        // Without tag 0x9003 no date results; subSec stays null when 0x9291 is absent.
        return dtOriginal == null ? null : CaptureDates.parse(dtOriginal, subSec);
    }

    /**
     * Bytes 01 02 give 0x0201 little-endian and 0x0102 big-endian.
     */
    private static int u16(byte[] b, int o, boolean le) {
        return le ? (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                  : ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    private static long u32(byte[] b, int o, boolean le) {
        return le ? (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8)
                      | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24)
                  : ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xffL) << 16)
                      | ((b[o + 2] & 0xffL) << 8) | (b[o + 3] & 0xffL);
    }
}
