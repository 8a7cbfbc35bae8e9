package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pulls the embedded thumbnail out of a HEIC/HEIF without fetching
 * the whole file.
 *
 * A HEIC is an ISO base-media file: a tree of length-prefixed boxes.
 * The ftyp and meta boxes name the thumbnail item's byte location
 * and size. Instead of reading the whole file, only the leading
 * bytes, the walked box headers, meta, the thumbnail's byte range
 * and any Exif items are read and written into a sparse file at
 * their original offsets.
 */
public final class HeicThumbExtractor {

    private static final int MAX_META = 4 << 20;   // sane ceiling for the meta box
    /**
     * Caps how many top-level boxes are walked. A meta placed after 64 boxes yields null.
     */
    private static final int MAX_BOX_STEPS = 64;
    private static final int COPY_CHUNK = 1 << 16;  // bytes fetched per read when copying ranges

    private HeicThumbExtractor() {}

    /**
     * Returns {@code out} holding the header, meta box and embedded
     * thumbnail bytes at their original offsets (only those ranges
     * are materialized), or null when no thumbnail of the primary
     * item could be located.
     */
    public static File buildSparseThumbnailFile(RangeReader reader, File out) throws IOException {
        if (reader == null || out == null) return null;
        Plan plan = plan(reader);
        if (plan == null) return null;
        writeSparse(reader, out, plan.total, plan.ranges);
        return out;
    }

    /** Byte ranges to fetch ([off,end) pairs) + the target file length. */
    record Plan(long total, java.util.List<long[]> ranges) {}

    static Plan plan(RangeReader reader) throws IOException {
        if (reader == null) return null;
        long fileLen = reader.length();
        if (fileLen <= 0) return null;

        // Walk the top-level boxes to find ftyp and meta; bail out
        // when meta is not found within the step limit.
        List<long[]> ranges = new ArrayList<>();
        long metaOff = -1, metaLen = -1;
        long ftypEnd = 0;
        long off = 0;
        for (int step = 0; step < MAX_BOX_STEPS && off + 8 <= fileLen; step++) {
            byte[] hdr = new byte[16];
            // Asks for 16 bytes so a 64-bit extended size is in the same read. Near EOF the
            // request shrinks to what remains.
            int got = readAt(reader, off, hdr, (int) Math.min(hdr.length, fileLen - off));
            if (got < 8) break;
            long size = u32(hdr, 0);
            String type = new String(hdr, 4, 4, StandardCharsets.ISO_8859_1);
            int hdrLen = 8;
            if (size == 1) {           // 64-bit extended size
                if (got < 16) break;
                size = u64(hdr, 8);
                hdrLen = 16;
            } else if (size == 0) {    // box runs to EOF
                size = fileLen - off;
            }
            // Rejects a box smaller than its own header or running past EOF. A negative u64 size
            // also fails here, and off always advances by at least 8.
            if (size < hdrLen || size > fileLen - off) break;

            // Every box header we walked is kept (headers only here).
            ranges.add(new long[] {off, Math.min(off + hdrLen, fileLen)});
            if ("ftyp".equals(type)) ftypEnd = off + size;
            if ("meta".equals(type)) {
                metaOff = off;
                metaLen = size;
                break;
            }
            off += size;
        }
        // The MAX_META ceiling keeps the (int) cast below in range and bounds the buffer. It is 4
        // << 20, which is 4 MiB.
        if (metaOff < 0 || metaLen <= 0 || metaLen > MAX_META) return null;

        // Fetch and parse meta: that is where item locations live.
        byte[] meta = new byte[(int) metaLen];
        if (readAt(reader, metaOff, meta, meta.length) < meta.length) return null;

        // meta: FullBox header (version+flags), then child boxes.
        int primary = -1, thmbFrom = -1;
        Map<Integer, String> infe = null;
        Map<Integer, long[]> iloc = null;
        List<int[]> iref = new ArrayList<>();
        // Children start at offset 12: the 8-byte box header plus meta's 4-byte version and flags.
        // Each child comes back as {start, end, headerLength}, and its end bounds the parser
        // called for that box.
        for (int[] b : children(meta, 12, meta.length)) {
            String type = new String(meta, b[0] + 4, 4, StandardCharsets.ISO_8859_1);
            int p = b[0] + b[2];
            switch (type) {
                case "pitm" -> primary = parsePitm(meta, p);
                case "iinf" -> infe = parseIinf(meta, p, b[1]);
                case "iloc" -> iloc = parseIloc(meta, p, b[1]);
                case "iref" -> iref = parseThmbRefs(meta, p, b[1]);
                default -> {}
            }
        }
        if (infe == null || iloc == null || primary < 0 || iref.isEmpty()) return null;

        // The first thmb reference pointing AT the primary item.
        for (int[] r : iref) {
            // r[1] is the item described and r[0] the thumbnail; the first match wins.
            if (r[1] == primary) { thmbFrom = r[0]; break; }
        }
        if (thmbFrom < 0) return null;

        long[] thumb = iloc.get(thmbFrom);
        if (thumb == null || thumb[0] <= 0 || thumb[1] <= 0) return null;
        // Guard against a lying meta: the thumbnail must lie inside
        // the file.
        for (int i = 0; i < thumb.length; i += 2) {
            if (thumb[i] < 0 || thumb[i + 1] < 0 || thumb[i + 1] > fileLen - thumb[i]) return null;
        }

        // The sparse file keeps the original file length.
        long total = fileLen;
        // Build the final range list: leading bytes + header walk +
        // meta body + the thumbnail bytes + any Exif items.
        List<long[]> all = new ArrayList<>();
        // ftyp (at least the first 64 bytes).
        all.add(new long[] {0, Math.min(Math.max(ftypEnd, 64), fileLen)});
        // Ranges may overlap. Overlaps are rewritten with the same bytes, and fetchedBytes counts
        // them twice.
        all.addAll(ranges); // the header boxes walked up to meta
        all.add(new long[] {metaOff, metaOff + metaLen});
        for (int i = 0; i < thumb.length; i += 2) all.add(new long[] {thumb[i], thumb[i] + thumb[i + 1]});
        for (Map.Entry<Integer, String> e : infe.entrySet()) {
            if (!"Exif".equals(e.getValue())) continue;
            long[] ex = iloc.get(e.getKey());
            for (int i = 0; ex != null && i < ex.length; i += 2) {
                if (ex[i] > 0 && ex[i] < fileLen && ex[i + 1] > 0 && ex[i + 1] <= fileLen - ex[i]) {
                    all.add(new long[] {ex[i], ex[i] + ex[i + 1]});
                }
            }
        }
        return new Plan(total, all);
    }

    static long fetchedBytes(List<long[]> ranges) {
        long n = 0;
        for (long[] r : ranges) n += r[1] - r[0];
        return n;
    }

    /** Materialize the ranges into a sparse file of _total_ length. */
    private static void writeSparse(RangeReader reader, File out, long total, List<long[]> ranges)
            throws IOException {
        File parent = out.getParentFile();
        if (parent != null) parent.mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            raf.setLength(total); // sparse: unwritten spans read as zeros
            byte[] buf = null;
            for (long[] r : ranges) {
                long end = Math.min(r[1], total);
                long pos = r[0];
                while (pos < end) {
                    int len = (int) Math.min(end - pos, COPY_CHUNK);
                    if (buf == null) buf = new byte[COPY_CHUNK];
                    int got = readAt(reader, pos, buf, len);
                    // An empty or short read ends this range and moves on; the bytes not read stay
                    // zero.
                    if (got <= 0) break;
                    raf.seek(pos);
                    raf.write(buf, 0, got);
                    if (got < len) break;
                    pos += got;
                }
            }
        }
    }

    // ---- box parsing ----

    /** Child boxes within start..end (exclusive) as {start, end, headerLength}. */
    private static List<int[]> children(byte[] d, int start, int end) {
        List<int[]> out = new ArrayList<>();
        int p = start;
        while (p + 8 <= end) {
            long size = u32(d, p);
            int hdr = 8;
            if (size == 1) {
                if (p + 16 > end) break;
                size = u64(d, p + 8);
                hdr = 16;
            } else if (size == 0) {
                size = end - p;
            }
            // A size below the header length would stop the walk from advancing, so the walk ends
            // instead.
            if (size < hdr || p + size > end) break;
            out.add(new int[] {p, (int) (p + size), hdr});
            p += size;
        }
        return out;
    }

    private static int parsePitm(byte[] d, int p) {
        if (p + 4 > d.length) return -1;
        int version = d[p] & 0xFF;
        // Version 0 stores a 16-bit item_ID, later versions a 32-bit one, after the 4-byte version
        // and flags.
        if (p + (version == 0 ? 6 : 8) > d.length) return -1;
        return version == 0 ? u16(d, p + 4) : (int) u32(d, p + 4);
    }

    /** item_id -> 4-char item_type (e.g. "hvc1", "Exif"), from iinf's infe boxes. */
    private static Map<Integer, String> parseIinf(byte[] d, int p, int end) {
        Map<Integer, String> out = new HashMap<>();
        if (p + 4 > end) return out;
        int version = d[p] & 0xFF;
        p += 4;
        // entry_count is skipped; entries are found by walking the child boxes.
        p += (version == 0) ? 2 : 4; // entry_count (we iterate boxes anyway)
        for (int[] b : children(d, p, end)) {
            String type = new String(d, b[0] + 4, 4, StandardCharsets.ISO_8859_1);
            if (!"infe".equals(type)) continue;
            int q = b[0] + b[2];
            int boxEnd = b[1];
            if (q + 4 > boxEnd) continue;
            int infeVersion = d[q] & 0xFF;
            // Versions 0 and 1 carry no item_type, so those items never appear in the map.
            if (infeVersion < 2) continue; // item_type needs version 2+
            int r = q + 4;
            int id;
            if (r + (infeVersion == 2 ? 2 : 4) > boxEnd) continue;
            if (infeVersion == 2) { id = u16(d, r); r += 2; }
            else { id = (int) u32(d, r); r += 4; }
            r += 2; // item_protection_index
            if (r + 4 > boxEnd) continue;
            out.put(id, new String(d, r, 4, StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    /** item_id -> {offset, length, offset, length, ...} per extent for construction_method 0. */
    private static Map<Integer, long[]> parseIloc(byte[] d, int p, int end) {
        Map<Integer, long[]> out = new HashMap<>();
        if (p + 6 > end) return out;
        int version = d[p] & 0xFF;
        p += 4;
        // Field widths in bytes come from the nibbles. A width of 0 makes readN return 0 without
        // reading.
        int offSize = (d[p] & 0xFF) >> 4, lenSize = d[p] & 0xF;
        int baseSize = (d[p + 1] & 0xFF) >> 4, idxSize = d[p + 1] & 0xF;
        p += 2;
        int idLen = version < 2 ? 2 : 4;
        if (p + idLen > end) return out;
        long count;
        if (version < 2) { count = u16(d, p); p += 2; } else { count = u32(d, p); p += 4; }
        // Fixed bytes per item: id, construction_method (version 1 and up), data_reference_index,
        // base_offset and extent_count. For example, version 1 with a 4-byte base gives 2+2+2+4+2
        // = 12.
        int itemHeader = idLen + (version >= 1 ? 2 : 0) + 2 + baseSize + 2;
        // For example, version 1 with a zero index size and 4-byte offset and length fields gives
        // 8 bytes per extent.
        int extentSize = (version >= 1 ? idxSize : 0) + offSize + lenSize;
        for (long i = 0; i < count && p < end; i++) {
            if (p + itemHeader > end) break;
            int id;
            if (version < 2) { id = u16(d, p); p += 2; } else { id = (int) u32(d, p); p += 4; }
            int method = 0;
            if (version >= 1) { method = u16(d, p) & 0xF; p += 2; }
            p += 2; // data_reference_index
            long base = readN(d, p, baseSize); p += baseSize;
            int extents = u16(d, p); p += 2;
            // Multiplied as a long so a large extent_count cannot overflow int. The whole extent
            // list must fit before end, or parsing stops.
            if ((long) extents * extentSize > end - p) break;
            long start = -1, length = 0;
            long[] runs = new long[2 * extents];
            for (int e = 0; e < extents; e++) {
                if (version >= 1 && idxSize > 0) p += idxSize; // extent_index
                long eOff = readN(d, p, offSize); p += offSize;
                long eLen = readN(d, p, lenSize); p += lenSize;
                // Every extent is kept as its own {offset, length} pair, in order.
                if (start < 0) start = base + eOff;
                length += eLen;
                runs[2 * e] = base + eOff;
                runs[2 * e + 1] = eLen;
            }
            // Only construction_method 0, a plain file offset, is recorded. Other items are left
            // out of the map.
            if (method == 0 && start >= 0 && length > 0) {
                out.put(id, runs);
            }
        }
        return out;
    }

    /** thmb references as [from, to] (from = thumbnail item, to = item it describes). */
    private static List<int[]> parseThmbRefs(byte[] d, int p, int end) {
        List<int[]> out = new ArrayList<>();
        if (p + 4 > end) return out;
        int version = d[p] & 0xFF;
        for (int[] b : children(d, p + 4, end)) {
            String type = new String(d, b[0] + 4, 4, StandardCharsets.ISO_8859_1);
            if (!"thmb".equals(type)) continue;
            int q = b[0] + b[2];
            int boxEnd = b[1];
            int idLen = version == 0 ? 2 : 4;
            if (q + idLen + 2 > boxEnd) continue;
            int from, count;
            if (version == 0) { from = u16(d, q); q += 2; count = u16(d, q); q += 2; }
            else { from = (int) u32(d, q); q += 4; count = u16(d, q); q += 2; }
            // Clamped to the ids the box really holds. With version 0 and 6 bytes left, at most 3
            // are read.
            count = Math.min(count, (boxEnd - q) / idLen);
            for (int i = 0; i < count; i++) {
                int to = version == 0 ? u16(d, q + 2 * i) : (int) u32(d, q + 4 * i);
                out.add(new int[] {from, to});
            }
        }
        return out;
    }

    // ---- IO helpers ----

    /** Read up to len bytes at off, looping until the reader returns nothing. */
    private static int readAt(RangeReader reader, long off, byte[] into, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // Returns the bytes gathered so far, which may be fewer than len.
            int got = reader.read(off + total, into, total, len - total);
            if (got <= 0) break;
            total += got;
        }
        return total;
    }

    private static long readN(byte[] d, int p, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (d[p + i] & 0xFF);
        return v;
    }

    private static int u16(byte[] d, int p) {
        return ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
    }

    private static long u32(byte[] d, int p) {
        // The top byte is widened to long first so the shift by 24 cannot turn the value negative.
        return ((long) (d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16)
                | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    private static long u64(byte[] d, int p) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (d[p + i] & 0xFF);
        return v;
    }

    /** File-extension check for HEIC/HEIF names. */
    public static boolean isHeicName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".heic") || lower.endsWith(".heif") || lower.endsWith(".hif");
    }
}
