package com.sytera.cullstack.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.junit.jupiter.api.io.TempDir;

/**
 * These build synthetic HEIC files byte by byte and pin how much of the file
 * the thumbnail extraction fetches, rather than whether the result decodes.
 */
class HeicThumbExtractorTest {

    // ===== Bit-level writers (big-endian, as in BMFF) =====

    private static void u32(ByteArrayOutputStream o, long v) {
        // Writes only the low 32 bits. Higher bits are dropped silently, e.g. 0x1_0000_0001 is
        // written as 00 00 00 01.
        o.write((int) (v >> 24) & 0xff);
        o.write((int) (v >> 16) & 0xff);
        o.write((int) (v >> 8) & 0xff);
        o.write((int) v & 0xff);
    }

    /**
     * Keeps only the low 16 bits, so item ids and counts must stay below 65536.
     */
    private static void u16(ByteArrayOutputStream o, int v) {
        o.write((v >> 8) & 0xff);
        o.write(v & 0xff);
    }

    /**
     * The size field counts the 8-byte header too, so an empty payload gives size 8. The type must
     * be exactly four ISO-8859-1 characters; nothing checks this.
     */
    private static byte[] box(String type, byte[] payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u32(o, 8 + payload.length);
        o.writeBytes(type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        o.writeBytes(payload);
        return o.toByteArray();
    }

    private static byte[] iinf(int[] ids, String[] types) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u32(o, 0);                  // version 0: 16-bit count
        u16(o, ids.length);
        for (int i = 0; i < ids.length; i++) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            // infe version 2 with zero flags: 16-bit item id, protection index 0, four-character
            // item type, then an empty name ended by a zero byte.
            p.write(2); p.write(0); p.write(0); p.write(0);
            u16(p, ids[i]);
            u16(p, 0);
            p.writeBytes(types[i].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            p.write(0);
            o.writeBytes(box("infe", p.toByteArray()));
        }
        return o.toByteArray();
    }

    /** iloc v1: 4/4 field sizes, base offset 0, one extent per item. */
    private static byte[] iloc(int[] ids, long[] offsets, long[] lengths) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Version 1 with zero flags. In version 1 each entry carries a 16-bit field whose low bits
        // hold the construction method.
        o.write(1); o.write(0); o.write(0); o.write(0);
        o.write(0x44);              // offset size 4, length size 4
        o.write(0x00);              // base offset size 0, index size 0
        u16(o, ids.length);
        for (int i = 0; i < ids.length; i++) {
            // A negative offset means "an idat item", recorded as construction
            // method 1 - an offset within our own idat, not the whole file.
            boolean inIdat = offsets[i] < 0;
            u16(o, ids[i]);
            u16(o, inIdat ? 1 : 0);
            u16(o, 0);              // data reference index
            // One extent per item. No base offset is written, because its size is 0.
            u16(o, 1);
            // Offsets and lengths must fit 4 bytes. Math.abs turns the idat marker -64 into offset
            // 64.
            u32(o, Math.abs(offsets[i]));
            u32(o, lengths[i]);
        }
        return o.toByteArray();
    }

    /** iref: only version 0, 16-bit ids. */
    private static byte[] iref(int thmbSource, int thmbTarget) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // One thmb reference from item thmbSource to a single item, thmbTarget.
        u16(p, thmbSource);
        u16(p, 1);
        u16(p, thmbTarget);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Version 0 with zero flags, which is what makes the ids below 16-bit.
        u32(o, 0);
        o.writeBytes(box("thmb", p.toByteArray()));
        return o.toByteArray();
    }

    private static byte[] pitm(int id) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u32(o, 0);
        u16(o, id);
        return o.toByteArray();
    }

    /**
     * Build a minimal HEIC-shaped file: ftyp, meta and mdat - meta before or
     * after the image data, as {@code metaFirst} selects - with item 2 the
     * thumbnail of item 1.
     */
    private static byte[] heic(boolean metaFirst, boolean gridLayout, int mdatSize,
                               int thumbSize, long[] outThumbOffset) {
        return heic(metaFirst, gridLayout, mdatSize, thumbSize, outThumbOffset, "heicheic mif1");
    }

    /** {@code compatibleBrands} is the whole ftyp payload; a long one makes
     * ftyp run past a small head buffer. */
    private static byte[] heic(boolean metaFirst, boolean gridLayout, int mdatSize,
                               int thumbSize, long[] outThumbOffset, String compatibleBrands) {
        // The ftyp payload is the given string as is, so its first four characters become the
        // major brand.
        byte[] ftyp = box("ftyp",
                compatibleBrands.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));

        // meta's length does not depend on the offsets written into iloc (all
        // u32), so build it with a placeholder, measure, then fill in the real
        // offset - done twice, because meta can precede mdat.
        int[] itemIds = gridLayout ? new int[]{1, 2, 3} : new int[]{1, 2};
        String[] types = gridLayout ? new String[]{"hvc1", "hvc1", "grid"} : new String[]{"hvc1", "hvc1"};

        // Pass 0 only measures meta and computes the thumbnail offset. Pass 1 builds the file with
        // that offset. The caller's initial outThumbOffset[0] (0 for a new long[1]) is written
        // into iloc in pass 0 but never reaches the file.
        for (int pass = 0; pass < 2; pass++) {
            long thumbOffset = outThumbOffset[0];
            // Item 1 sits at offset 1000, the thumbnail item 2 at thumbOffset.
            // With a grid, item 3 is an idat-relative extent.
            long[] offsets = gridLayout
                    ? new long[]{1000, thumbOffset, -64}
                    : new long[]{1000, thumbOffset};
            long[] lengths = gridLayout
                    ? new long[]{500, thumbSize, 32}
                    : new long[]{500, thumbSize};

            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            u32(meta, 0);           // fullbox version+flags
            meta.writeBytes(box("hdlr", new byte[20]));
            meta.writeBytes(box("iinf", iinf(itemIds, types)));
            meta.writeBytes(box("pitm", pitm(1)));
            meta.writeBytes(box("iloc", iloc(itemIds, offsets, lengths)));
            if (gridLayout) meta.writeBytes(box("idat", new byte[64]));
            meta.writeBytes(box("iref", iref(2, 1)));

            byte[] metaBox = box("meta", meta.toByteArray());
            if (pass == 0) {
                if (metaFirst) {
                    // Meta first: the thumbnail starts 32 bytes into the mdat payload, after ftyp,
                    // meta and the 8-byte mdat header.
                    outThumbOffset[0] = ftyp.length + metaBox.length + 8 + 32;
                } else {
                    // Meta last: the thumbnail ends 16 bytes before the end of mdat. E.g. with
                    // mdatSize 2_000_000 and thumbSize 20_000 it starts at ftyp.length + 8 +
                    // 1_979_984. This requires thumbSize + 16 <= mdatSize.
                    outThumbOffset[0] = ftyp.length + 8 + mdatSize - thumbSize - 16;
                }
                continue;
            }

            ByteArrayOutputStream file = new ByteArrayOutputStream();
            byte[] mdat = box("mdat", new byte[mdatSize]);
            if (metaFirst) {
                file.writeBytes(ftyp); file.writeBytes(metaBox); file.writeBytes(mdat);
            } else {
                file.writeBytes(ftyp); file.writeBytes(mdat); file.writeBytes(metaBox);
            }
            byte[] data = file.toByteArray();

            // Stamp the thumbnail bytes at the offset actually used, so an
            // extraction check can confirm it was copied from there.
            for (int i = 0; i < thumbSize && thumbOffset + i < data.length; i++) {
                data[(int) (thumbOffset + i)] = (byte) 0xAB;
            }
            return data;
        }
        // Never reached, because pass 1 always returns. It is there for the compiler.
        throw new IllegalStateException();
    }

    /** A RangeReader over a byte array that records how much it was asked for. */
    private static final class ByteArrayRangeReader implements RangeReader {
        final byte[] data;
        long fetched;

        ByteArrayRangeReader(byte[] data) { this.data = data; }

        @Override
        public long length() { return data.length; }

        @Override
        public int read(long fileOffset, byte[] dst, int dstOffset, int length) {
            if (fileOffset >= data.length) return -1;
            // A read near the end is cut short, e.g. 10 bytes of data, offset 8, length 4 gives 2.
            // A read at or past the end returns -1 and counts nothing.
            int n = (int) Math.min(length, data.length - fileOffset);
            System.arraycopy(data, (int) fileOffset, dst, dstOffset, n);
            fetched += n;
            return n;
        }

        @Override
        public void close() {}
    }

    private static long planned(HeicThumbExtractor.Plan plan) {
        return HeicThumbExtractor.fetchedBytes(plan.ranges());
    }

    // ===== Finding the thumbnail =====

    @Test
    void itFindsTheThumbnailWhenMetaIsAtTheFront() throws IOException {
        // 2 MB of image data with a 20 KB thumbnail. The 60_000 ceiling leaves room for the
        // thumbnail plus head and meta, but not for the image data.
        byte[] file = heic(true, false, 2_000_000, 20_000, new long[1]);
        HeicThumbExtractor.Plan plan = HeicThumbExtractor.plan(new ByteArrayRangeReader(file));

        Assertions.assertNotNull(plan);
        // total is the length of the whole original file, not the amount planned.
        Assertions.assertEquals(file.length, plan.total());
        Assertions.assertTrue(planned(plan) < 60_000,
                "should plan a small read, planned " + planned(plan));
    }

    @Test
    void itFindsTheThumbnailWhenMetaIsAtTheEnd() throws IOException {
        // With meta last, the whole image data lies between the head and meta.
        byte[] file = heic(false, false, 6_000_000, 60_000, new long[1]);

        HeicThumbExtractor.Plan plan = HeicThumbExtractor.plan(new ByteArrayRangeReader(file));
        Assertions.assertNotNull(plan, "meta past the image data must still be found");
        Assertions.assertTrue(planned(plan) < 100_000,
                "should not drag the image data along, planned " + planned(plan));
        // 6_000_000 / 20 allows 300_000 bytes.
        Assertions.assertTrue(planned(plan) < file.length / 20,
                "a 6 MB file must not cost more than a fraction for a thumbnail");
    }

    @Test
    void anIdatRelativeEntryDoesNotCostTheWholeTable() throws IOException {
        // The image item's location lives in idat (construction method 1),
        // after the thumbnail's entry in iloc.
        byte[] file = heic(false, true, 4_000_000, 50_000, new long[1]);
        HeicThumbExtractor.Plan plan = HeicThumbExtractor.plan(new ByteArrayRangeReader(file));

        Assertions.assertNotNull(plan, "an idat entry elsewhere must not hide the thumbnail");
        Assertions.assertTrue(planned(plan) < 100_000);
    }

    @Test
    void theSparseFileKeepsEveryByteAtItsOriginalOffset(@TempDir File dir) throws IOException {
        long[] thumbOffset = new long[1];
        byte[] src = heic(false, false, 3_000_000, 40_000, thumbOffset);

        File sparse = new File(dir, "sparse.heic");
        Assertions.assertNotNull(HeicThumbExtractor.buildSparseThumbnailFile(
                new ByteArrayRangeReader(src), sparse));

        byte[] got = Files.readAllBytes(sparse.toPath());
        // Keeping the original length keeps every iloc offset pointing at the same bytes.
        Assertions.assertEquals(src.length, got.length, "must be the original length");

        // The thumbnail sits where it did in the original: iloc still points
        // at it, untouched.
        long off = thumbOffset[0];
        for (int i = 0; i < 40_000; i++) {
            Assertions.assertEquals((byte) 0xAB, got[(int) (off + i)],
                    "thumbnail byte " + i + " should sit at its original offset");
        }
        // Image data before the thumbnail reads as zero.
        Assertions.assertEquals(0, got[(int) off - 1_000]);
    }

    @Test
    void theStandInCanBeWalkedByADecoderThatKnowsNothingAboutUs(@TempDir File dir) throws IOException {
        long[] thumbOffset = new long[1];
        byte[] src = heic(false, false, 2_000_000, 20_000, thumbOffset,
                "heicheic mif1miafMiHEmsf1heixhevcheimhevmhevxavifavisheismif2msf2unifiso8iso9");
        // Without an ftyp this long the test would not exercise what it claims to.
        Assertions.assertTrue(src[0] == 0 && src[3] > 64, "ftyp should exceed the head floor");

        File sparse = new File(dir, "sparse.heic");
        Assertions.assertNotNull(HeicThumbExtractor.buildSparseThumbnailFile(
                new ByteArrayRangeReader(src), sparse));

        byte[] got = Files.readAllBytes(sparse.toPath());
        HeicThumbExtractor.Plan plan = HeicThumbExtractor.plan(new ByteArrayRangeReader(got));
        Assertions.assertNotNull(plan, "the stand-in must still be walkable to meta");
        // Equal totals show that the walk over the sparse copy sees the same file shape as the
        // walk over the original.
        Assertions.assertEquals(HeicThumbExtractor.plan(new ByteArrayRangeReader(src)).total(), plan.total());
        for (int i = 0; i < 20_000; i++) {
            Assertions.assertEquals((byte) 0xAB, got[(int) (thumbOffset[0] + i)], "thumbnail byte " + i);
        }
    }

    @Test
    void itReadsFarLessThanTheFile(@TempDir File dir) throws IOException {
        // 8 MB of image data in the grid layout. The limit of 800_000 bytes covers everything read
        // while building: the walk and the copy.
        byte[] src = heic(false, true, 8_000_000, 60_000, new long[1]);
        ByteArrayRangeReader rr = new ByteArrayRangeReader(src);
        HeicThumbExtractor.buildSparseThumbnailFile(rr, new File(dir, "s.heic"));

        Assertions.assertTrue(rr.fetched < src.length / 10,
                "fetched " + rr.fetched + " of " + src.length);
    }

    // ===== Declining cleanly =====

    @Test
    void aHeicWithNoThumbnailReferenceIsRefused() throws IOException {
        // Break the thmb reference type, so no item is linked as a thumbnail.
        byte[] file = heic(true, false, 500_000, 10_000, new long[1]);
        // ISO-8859-1 maps each byte to exactly one char, so the index is also the byte offset.
        // Nothing else in this file contains "thmb", so the first match is the iref entry's type.
        int thmb = new String(file, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("thmb");
        Assertions.assertTrue(thmb > 0);
        file[thmb] = 'x';

        Assertions.assertNull(HeicThumbExtractor.plan(new ByteArrayRangeReader(file)));
    }

    @Test
    void somethingThatIsNotHeicIsRefused() throws IOException {
        Assertions.assertNull(HeicThumbExtractor.plan(new ByteArrayRangeReader("not a heic file at all".getBytes())));
        Assertions.assertNull(HeicThumbExtractor.plan(new ByteArrayRangeReader(new byte[0])));
        Assertions.assertNull(HeicThumbExtractor.plan(null));
        Assertions.assertNull(HeicThumbExtractor.buildSparseThumbnailFile(null, new File("x")));
    }

    @Test
    void truncatedBoxHeadersDoNotThrow() throws IOException {
        // A box header that claims more bytes than exist, and reads that run
        // off the end, must end the walk rather than throw.
        byte[] file = heic(true, false, 100_000, 5_000, new long[1]);
        // The cuts land from inside the very first box header onward. Only the absence of an
        // exception is checked; the plan may be null or not.
        for (int cut : new int[]{4, 12, 40, 200}) {
            byte[] truncated = new byte[cut];
            System.arraycopy(file, 0, truncated, 0, cut);
            final int c = cut;
            Assertions.assertDoesNotThrow(
                    (ThrowingSupplier<HeicThumbExtractor.Plan>) () -> HeicThumbExtractor.plan(new ByteArrayRangeReader(truncated)),
                    "cut at " + c);
        }
    }

    @Test
    void onlyHeicNamesQualify() {
        // The match is case-insensitive, ".hif" counts as well, and null gives false rather than
        // an exception.
        Assertions.assertTrue(HeicThumbExtractor.isHeicName("IMG_0001.HEIC"));
        Assertions.assertTrue(HeicThumbExtractor.isHeicName("a.heif"));
        Assertions.assertTrue(HeicThumbExtractor.isHeicName("b.hif"));
        Assertions.assertFalse(HeicThumbExtractor.isHeicName("DSC_0001.jpg"));
        Assertions.assertFalse(HeicThumbExtractor.isHeicName("shot.cr3"));
        Assertions.assertFalse(HeicThumbExtractor.isHeicName(null));
    }
}
