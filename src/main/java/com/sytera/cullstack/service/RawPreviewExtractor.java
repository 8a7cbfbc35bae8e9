/*
 * Finds an embedded JPEG preview in a camera RAW file by reading byte ranges, without decoding the
 * raw image data. extractLargestPreview first walks the TIFF IFD chain. If that finds nothing, it
 * picks a parser by file extension (RAF header, Olympus maker note, X3F sections or CRW heap),
 * then scans the file's front, and finally scans the whole file for complete JPEG streams.
 * extractTargetedPreview runs every parser in turn and can prefer the smallest preview that still
 * reaches a requested long edge. Preview sizes found along the way are stored in a shared,
 * synchronized LRU map so infoOf can answer without parsing again. jpegEnd, jpegDimensions and the
 * SOF probes are shared by every parser to trim and check candidates.
 */
package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Pulls the largest embedded JPEG preview out of RAW files without decoding them.
 *
 * <p>The TIFF structure is walked first for previews announced by tags 0x0201/0x0202,
 * JPEG-compressed strips, SubIFDs and Olympus maker notes. Files without such a preview
 * fall back to format-specific parsers (RAF, X3F, CRW), a scan of the file's front, and
 * finally the largest complete JPEG stream anywhere in the file.</p>
 */
public final class RawPreviewExtractor {

    /**
     * Every member is static, so the private constructor only stops instances from being created.
     */
    private RawPreviewExtractor() {
    }

    /** File extensions treated as RAW. */
    public static final Set<String> RAW_EXTENSIONS = Set.of(
            "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2", "raf", "dng", "orf", "pef", "rw2",
            "raw", "x3f", "srw", "arq", "ori", "rwl", "crw", "3fr", "fff", "iiq", "mrw", "dcr",
            "kdc", "erf", "mef", "mos", "mdc", "sti");

    /** Bytes read from the start of an embedded JPEG to find its frame size. */
    static final int PROBE_BYTES = 64 * 1024;

    /** TIFF compression code of JPEG XL encoded image data. */
    public static final long COMPRESSION_JPEG_XL = 52546;

    /** Bytes of the file's front searched for a large JPEG. */
    private static final int FRONT_SCAN = 2 * 1024 * 1024;
    /** Minimum longest edge of a JPEG accepted by the front scan. */
    private static final int FRONT_MIN_EDGE = 2500;
    /** Largest JPEG the front scan will read. */
    private static final int FRONT_MAX_JPEG = 64 * 1024 * 1024;
    /** Olympus ORF byte-order magics ("IIRO" / "IIRS"). */
    private static final int MAGIC_ORF = 20306;
    /**
     * Like MAGIC_ORF, this is compared against the 16-bit value at bytes 2–3 of the header, read
     * in the byte order that bytes 0–1 announce. It is accepted in place of the TIFF value 42 only
     * when vendor magics are enabled.
     */
    private static final int MAGIC_ORF_S = 21330;
    /** Panasonic RW2 magic. */
    private static final int MAGIC_RW2 = 85;

    /**
     * The size facts {@link #extractLargestPreview} learned while walking the file,
     * so callers needing them alongside the bytes don't parse the file twice.
     *
     * @param previewW           width of the JPEG preview {@link #extractLargestPreview} returned
     * @param previewH           ditto for height
     * @param primaryCompression TIFF compression of the full-resolution image
     *                           (52546 = JPEG XL); 0 when the walk didn't reach that IFD
     */
    public record RawInfo(int previewW, int previewH, long primaryCompression) {
        /**
         * True only when the TIFF walk reached a subfile-type-0 IFD whose compression was 52546.
         * The 0 recorded for the RAF, X3F, CRW, box and scan paths always gives false.
         */
        public boolean primaryIsJpegXl() {
            return primaryCompression == COMPRESSION_JPEG_XL;
        }
    }

    private static String infoKey(File file) {
        // Length and modification time are part of the key, so a file rewritten in place with a
        // new size or timestamp misses the cache and is parsed again.
        return file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
    }

    /** Parses (or reuses) the preview facts for {@code file}; null for non-files. */
    public static RawInfo infoOf(File file) {
        // Null, missing files and directories return null without touching the cache.
        if (file == null || !file.isFile()) return null;
        RawInfo cached = INFO.get(infoKey(file));
        if (cached != null) return cached;
        // extractLargestPreview stores an entry only when it finds a preview with positive width
        // and height. The bytes it returns are thrown away here.
        extractLargestPreview(file); // remembers the info on its way out
        // Null when no preview with a readable size was found, because remember then stored
        // nothing.
        return INFO.get(infoKey(file));
    }

    private static void remember(File file, int w, int h, long primaryCompression) {
        // An entry is stored only when both sides are positive, so a failed extraction leaves no
        // 0×0 record behind and infoOf keeps returning null.
        if (file != null && w > 0 && h > 0)
            INFO.put(infoKey(file), new RawInfo(w, h, primaryCompression));
    }

    /** Bounded LRU, absolute path + length + mtime key. */
    private static final Map<String, RawInfo> INFO =
            Collections.synchronizedMap(new LinkedHashMap<String, RawInfo>(256, 0.75f, true) {
                // The map is access-ordered (the third constructor argument is true), so get
                // refreshes an entry's recency. After each put, the least recently used entry is
                // removed once there are more than 512.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, RawInfo> eldest) {
                    return size() > 512;
                }
            });

    /** Longest edge below which an embedded JPEG counts as a thumbnail rather than a preview. */
    public static final int TINY_PREVIEW_PX = 800;

    /** A JPEG announcing a smaller side is the body's thumbnail slot, not a preview. */
    public static boolean isTinyPreview(byte[] jpeg) {
        // Null input or fewer than 4 bytes counts as not tiny, so the caller keeps the bytes as a
        // preview.
        if (jpeg == null || jpeg.length < 4) return false;
        // jpegDimensions gives null for lossless or unreadable data, and that also makes the
        // result false.
        int[] dims = jpegDimensions(jpeg, 0, jpeg.length);
        // For example, 640×480 has a longest edge of 640, which is below 800, so the result is
        // true. 1620×1080 gives false.
        return dims != null && Math.max(dims[0], dims[1]) < TINY_PREVIEW_PX;
    }

    public static boolean isTinyPreview(File file) {
        if (file == null || !file.isFile()) return false;
        // Only the first 256 KiB is read, on the basis that the JPEG headers up to the frame size
        // sit near the start. Any exception, including a failed open, returns false.
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return isTinyPreview(in.readNBytes(256 * 1024));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRawFile(File file) {
        if (file == null) return false;
        String name = file.getName();
        // Because dot must be above 0, a name such as ".nef", whose only dot is the first
        // character, has no extension. A name ending in a dot yields an empty extension, which is
        // not in the set.
        int dot = name.lastIndexOf('.');
        return dot > 0 && isRawExtension(name.substring(dot + 1));
    }

    public static boolean isRawExtension(String extension) {
        // The comparison ignores case, so "NEF" matches "nef".
        return extension != null && RAW_EXTENSIONS.contains(extension.toLowerCase());
    }

    /** @return the largest embedded JPEG preview, or null if none could be located. */
    public static byte[] extractLargestPreview(File file) {
        if (file == null || !file.isFile()) return null;
        // 1) Previews reachable through the TIFF structure.
        long[] primaryInfo = new long[3]; // [0]=w [1]=h [2]=compression of the primary image
        byte[] bestTiff;
        // The reader sits in try-with-resources, so it is closed even when the walk throws. The
        // fallbacks below open a fresh reader.
        try (RangeReader r = RangeReader.of(file)) {
            // This overload uses no target size and accepts only the standard magic 42, so it
            // returns the largest JPEG preview it can find.
            bestTiff = tiffEmbeddedPreview(r, primaryInfo);
        } catch (Exception e) {
            // Exceptions from opening or closing the reader land here as well.
            bestTiff = null; // fall back to the scans below
        }
        if (bestTiff != null) {
            // The preview size stored here comes from the walk, so a later infoOf call needs no
            // second parse.
            remember(file, (int) primaryInfo[0], (int) primaryInfo[1],
                    primaryInfo[2]);
            return bestTiff;
        }
        // 2) DNG keeps its previews in the TIFF structure; nothing else to try.
        if (file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".dng")) {
            return null;
        }
        // Format-specific containers, then a scan of the file's front.
        try (RangeReader boxes = RangeReader.of(file)) {
            String name = file.getName().toLowerCase(java.util.Locale.ROOT);
            byte[] preview = null;
            // The extension chooses which container parser to try. Any other extension goes
            // straight to the front scan.
            if (name.endsWith(".raf")) {
                preview = rafEmbeddedPreview(boxes);
            } else if (name.endsWith(".orf") || name.endsWith(".ori")) {
                // Olympus maker-note previews, also for vendor-magic headers.
                preview = tiffEmbeddedPreview(boxes, null,
                        Integer.MAX_VALUE, true);
            } else if (name.endsWith(".x3f")) {
                // Sigma section directory; see x3fEmbeddedPreview.
                preview = x3fEmbeddedPreview(boxes);
            } else if (name.endsWith(".crw")) {
                // Canon CIFF heap; see crwEmbeddedPreview.
                preview = crwEmbeddedPreview(boxes);
            }
            if (preview == null) {
                // The front scan runs for every extension whose specific parser returned null, and
                // also for extensions that have no specific parser.
                preview = frontScanPreview(boxes);
            }
            // For these extensions the TIFF walk is retried with vendor magics accepted. With no
            // target size, a vendor-magic file whose best preview has a longest edge under 1000
            // still yields null.
            if (preview == null
                    && (name.endsWith(".rw2") || name.endsWith(".rwl")
                    || name.endsWith(".raw"))) {
                preview = tiffEmbeddedPreview(boxes, null,
                        Integer.MAX_VALUE, true);
            }
            // A candidate whose size jpegDimensions cannot read is dropped, and the method falls
            // through to the whole-file search.
            if (preview != null) {
                int[] size = jpegDimensions(preview, 0, preview.length);
                if (size != null) {
                    // Compression is stored as 0 because none of these paths reads the
                    // full-resolution IFD.
                    remember(file, size[0], size[1], 0);
                    return preview;
                }
            }
        } catch (Exception ignored) {
            // Fall through to the whole-file JPEG search.
        }
        // 3) Last resort: the largest complete JPEG stream anywhere in the file.
        byte[] bytes;
        try {
            // The whole file is read into memory. An IOException here returns null with no cache
            // entry.
            bytes = java.nio.file.Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }

        // The best candidate is chosen by width times height, not by byte length.
        byte[] best = null;
        long bestPixels = 0;
        // The loop stops 3 bytes short of the end so that bytes[i + 3] is always in range.
        for (int i = 0; i < bytes.length - 3; i++) {
            // A candidate starts with the SOI marker followed by another marker prefix byte.
            if ((bytes[i] & 0xFF) != 0xFF
                    || (bytes[i + 1] & 0xFF) != 0xD8
                    || (bytes[i + 2] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = bytes[i + 3] & 0xFF;
            // Requiring a segment type that can plausibly follow SOI rejects many FF D8 FF triples
            // that occur by chance inside compressed data or other payloads.
            boolean plausible = (marker >= 0xE0 && marker <= 0xEF)  // APPn
                    || marker == 0xDB                               // DQT: abbreviated stream
                    || marker == 0xC0 || marker == 0xC1
                    || marker == 0xC2 || marker == 0xC4;            // baseline/extended/progressive/Huffman
            if (!plausible) continue;

            // jpegEnd walks the segments and the scan data. It returns the index just after EOI,
            // or -1 when the stream is incomplete.
            int end = jpegEnd(bytes, i);
            if (end < 0) continue;                                  // truncated or scan-corrupt

            // Lossless or unreadable streams keep 0 pixels, so the strict comparison below never
            // picks them.
            long pixels = 0;
            int[] size = jpegDimensions(bytes, i, end - i);
            if (size != null) pixels = (long) size[0] * size[1];
            // The comparison is strict, so when two streams have equal pixel counts the earlier
            // one in the file is kept.
            if (pixels > bestPixels) {
                bestPixels = pixels;
                best = new byte[end - i];
                System.arraycopy(bytes, i, best, 0, best.length);
            }
            // After the loop's i++, the search resumes exactly at end. This happens for every
            // complete stream, chosen or not, so a thumbnail nested inside another JPEG's APP
            // segments is never looked at separately.
            i = end - 1; // the scan is over; resume the search after this JPEG
        }
        if (best != null) {
            // The dimensions are read again from the copy because the loop kept only the pixel
            // product.
            int[] size = jpegDimensions(best, 0, best.length);
            if (size != null) remember(file, size[0], size[1], 0);
        }
        return best;
    }

    /** Walks a Sigma X3F section directory, preferring an embedded JPEG preview. */
    static byte[] x3fEmbeddedPreview(RangeReader r) {
        // Every exception, including short reads, ends in a null result.
        try {
            long fileLength = r.length();
            // Files shorter than 64 bytes are rejected before any header is read.
            if (fileLength < 64) return null;
            byte[] magic = new byte[4];
            r.readFully(0, magic, 0, 4);
            // The file must start with the four signature bytes checked here.
            if (magic[0] != 'F' || magic[1] != 'O' || magic[2] != 'V' || magic[3] != 'b') return null;
            r.readFully(fileLength - 4, magic, 0, 4);
            // The last 4 bytes of the file hold the little-endian offset of the section directory.
            long directoryOffset = u32le(magic, 0);
            // The directory needs at least a 12-byte header inside the file. An offset below 4
            // would overlap the file signature.
            if (directoryOffset < 4 || directoryOffset + 12 > fileLength) return null;
            byte[] header = new byte[12];
            r.readFully(directoryOffset, header, 0, header.length);
            // The directory header begins with its own signature. Its entry count is the 32-bit
            // value at byte 8.
            if (header[0] != 'S' || header[1] != 'E' || header[2] != 'C' || header[3] != 'd') return null;
            int sectionCount = (int) u32le(header, 8);
            // Between 1 and 64 entries of 12 bytes each are accepted, and all of them must fit in
            // the file. For example, 5 entries need directoryOffset + 72 bytes or fewer.
            if (sectionCount <= 0 || sectionCount > 64
                    || directoryOffset + 12 + (long) sectionCount * 12 > fileLength) {
                return null;
            }
            // Each entry holds a section offset at byte 0, a length at byte 4 and a type tag at
            // byte 8. Only entries whose tag starts with the checked three bytes are examined.
            byte[] directory = new byte[sectionCount * 12];
            r.readFully(directoryOffset + 12, directory, 0, directory.length);

            // Type-18 image sections hold JPEG previews; type-3/format-2 sections
            // hold uncompressed RGB, used only when no JPEG preview exists.
            long jpegOffset = -1, jpegLength = 0;
            long jpegBestPixels = 0;
            long rgbOffset = -1, rgbBestPixels = 0;
            int rgbWidth = 0, rgbHeight = 0, rgbStride = 0;
            for (int s = 0; s < sectionCount; s++) {
                int base = s * 12;
                if (directory[base + 8] != 'I' || directory[base + 9] != 'M'
                        || directory[base + 10] != 'A') continue;
                long offset = u32le(directory, base);
                long length = u32le(directory, base + 4);
                // The section must lie inside the file and be longer than its 28-byte header.
                if (offset <= 0 || length <= 28 || offset + length > fileLength) continue;

                // A section header holds its signature at bytes 0–3, the format at byte 8, the
                // type at byte 12, the width at 16, the height at 20 and the bytes per row at 24.
                byte[] sectionHeader = new byte[28];
                r.readFully(offset, sectionHeader, 0, sectionHeader.length);
                if (sectionHeader[0] != 'S' || sectionHeader[1] != 'E'
                        || sectionHeader[2] != 'C' || sectionHeader[3] != 'i') continue;
                long type = u32le(sectionHeader, 12);
                long format = u32le(sectionHeader, 8);
                if (type == 3 && format == 2) {
                    long width = u32le(sectionHeader, 16);
                    long height = u32le(sectionHeader, 20);
                    long rowBytes = u32le(sectionHeader, 24);
                    // A row must hold at least 3 bytes per pixel, and every row must fit in the
                    // section. For example, 640×480 needs rowBytes of at least 1920 and a section
                    // length of at least 28 + 1920 × 480 = 921,628.
                    if (width <= 0 || height <= 0 || width > 8192 || height > 8192
                            || rowBytes < width * 3 || 28 + rowBytes * height > length) continue;
                    // Among the RGB sections, the one with the most pixels is kept. Its pixel data
                    // starts right after the 28-byte header.
                    if (width * height > rgbBestPixels) {
                        rgbBestPixels = width * height;
                        rgbOffset = offset + 28;
                        rgbWidth = (int) width;
                        rgbHeight = (int) height;
                        rgbStride = (int) rowBytes;
                    }
                    continue;
                }
                // Only type-18 sections are JPEG candidates. Their width and height come from the
                // section header, not from the JPEG stream.
                if (type != 18) continue;
                long width = u32le(sectionHeader, 16);
                long height = u32le(sectionHeader, 20);
                long pixels = width * height;
                if (pixels > jpegBestPixels) {
                    jpegBestPixels = pixels;
                    jpegOffset = offset + 28;
                    // The whole rest of the section is taken as the JPEG. Trailing bytes are
                    // trimmed after the read.
                    jpegLength = length - 28;
                }
            }
            // The RGB fallback is used only when no JPEG section qualified, even when a JPEG
            // section is smaller than an RGB one.
            if (jpegOffset < 0 && rgbOffset >= 0) {
                return x3fRgbPreview(r, rgbOffset, rgbWidth, rgbHeight, rgbStride);
            }
            // Lengths above 64 MiB are refused, which also keeps the int cast below in range.
            if (jpegOffset < 0 || jpegLength > 64 * 1024 * 1024) return null;
            byte[] jpeg = new byte[(int) jpegLength];
            r.readFully(jpegOffset, jpeg, 0, jpeg.length);
            // When an EOI is found before the end, the buffer is cut just after it. When jpegEnd
            // returns -1, the buffer is kept whole and jpegDimensions decides whether it is
            // usable.
            int end = jpegEnd(jpeg, 0);
            if (end > 0 && end < jpeg.length) jpeg = java.util.Arrays.copyOf(jpeg, end);
            return jpegDimensions(jpeg, 0, jpeg.length) == null ? null : jpeg;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Encodes an X3F camera-RGB section (3 × uint8 per pixel) as a quality-0.95 JPEG. */
    private static byte[] x3fRgbPreview(RangeReader r, long offset, int width, int height,
                                        int stride) throws java.io.IOException {
        // The whole section is read in one go. Any padding past width × 3 bytes in a row is
        // skipped by starting each row at y × stride.
        byte[] rgb = new byte[stride * height];
        r.readFully(offset, rgb, 0, rgb.length);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int src = y * stride;
            for (int x = 0; x < width; x++, src += 3) {
                // The R, G and B bytes are packed into the 0xRRGGBB int that TYPE_INT_RGB expects.
                row[x] = ((rgb[src] & 0xFF) << 16)
                        | ((rgb[src + 1] & 0xFF) << 8)
                        | (rgb[src + 2] & 0xFF);
            }
            // Pixels are written one row at a time, reusing the row array for every row.
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        // width × height is only an initial capacity hint for the output buffer.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(width * height);
        // The first registered JPEG writer is used. If none exists, next throws, and
        // x3fEmbeddedPreview's catch turns that into null.
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (javax.imageio.stream.ImageOutputStream stream =
                     ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            javax.imageio.ImageWriteParam params = writer.getDefaultWriteParam();
            // MODE_EXPLICIT must be set before setCompressionQuality is allowed to take effect.
            params.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionQuality(0.95f);
            writer.write(null, new javax.imageio.IIOImage(image, null, null), params);
        } finally {
            // The writer is disposed in finally so its native resources are released even when
            // encoding fails.
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static long u32le(byte[] data, int offset) {
        // Reads an unsigned little-endian 32-bit value into a long. For example, the bytes 10 00
        // 00 00 give 16.
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    /** Parses Canon CRW's CIFF heap directory to reach tag 0x2007 (embedded JPEG). */
    static byte[] crwEmbeddedPreview(RangeReader r) {
        // Every exception ends in a null result.
        try {
            long fileLength = r.length();
            if (fileLength < 64) return null;
            byte[] header = new byte[14];
            r.readFully(0, header, 0, header.length);
            // The header must start with the little-endian byte-order mark and carry the heap
            // signature in bytes 6–13.
            if (header[0] != 'I' || header[1] != 'I' || header[6] != 'H' || header[7] != 'E' || header[8] != 'A' || header[9] != 'P'
                    || header[10] != 'C' || header[11] != 'C' || header[12] != 'D' || header[13] != 'R') return null;
            // The 32-bit value at byte 2 is where the root heap starts. Every offset in a
            // directory is relative to that point.
            long heaps = u32le(header, 2);
            byte[] tail = new byte[4];
            r.readFully(fileLength - 4, tail, 0, 4);
            // The last 4 bytes of the root heap, which is the end of the file, give the
            // directory's offset from the heap start.
            long dir = heaps + u32le(tail, 0);
            if (dir < heaps || dir + 2 > fileLength) return null;
            r.readFully(dir, tail, 0, 2);
            // The directory starts with a 16-bit little-endian entry count, followed by 10-byte
            // entries: tag (2 bytes), length (4) and offset (4).
            int count = tail[0] & 0xFF | ((tail[1] & 0xFF) << 8);
            if (count <= 0 || count > 256 || dir + 2 + (long) count * 10 > fileLength) return null;
            byte[] entries = new byte[count * 10];
            r.readFully(dir + 2, entries, 0, entries.length);
            for (int i = 0; i < count; i++) {
                int e = i * 10;
                // Only entries of the root directory are checked. Nested heaps are not searched
                // for the preview tag.
                if ((entries[e] & 0xFF | ((entries[e + 1] & 0xFF) << 8)) != 0x2007) continue;
                long len = u32le(entries, e + 2), offset = heaps + u32le(entries, e + 6);
                // The first 0x2007 entry decides the outcome. If it is out of bounds or larger
                // than 64 MiB, the method returns null without looking at later entries.
                if (len < 4 || len > 64L * 1024 * 1024 || offset + len > fileLength) return null;
                byte[] jpeg = new byte[(int) len];
                r.readFully(offset, jpeg, 0, jpeg.length);
                // The data must start with SOI. Bytes after EOI are trimmed below.
                if ((jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return null;
                int end = jpegEnd(jpeg, 0);
                if (end > 0 && end < jpeg.length) jpeg = java.util.Arrays.copyOf(jpeg, end);
                return jpegDimensions(jpeg, 0, jpeg.length) == null ? null : jpeg;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * EXIF orientation derived from the rotation stored in CRW tag {@code 0x1810};
     * 0 when the file is not a CRW.
     */
    public static int crwOrientation(File file) {
        // 0 means "not a CRW". Null, non-files and any failure give 0.
        if (file == null || !file.isFile()) return 0;
        try (RangeReader reader = RangeReader.of(file)) {
            // The reader is closed by try-with-resources once the orientation has been read.
            return crwOrientation(reader);
        } catch (Exception ignored) {
            return 0;
        }
    }

    static int crwOrientation(RangeReader r) {
        try {
            long fileLength = r.length();
            if (fileLength < 64) return 0;
            byte[] header = new byte[14];
            r.readFully(0, header, 0, 14);
            // A non-CRW header returns 0. tiffOrientation relies on that to fall through to the
            // TIFF reading.
            if (header[0] != 'I' || header[1] != 'I' || header[6] != 'H'
                    || header[7] != 'E' || header[8] != 'A' || header[9] != 'P'
                    || header[10] != 'C' || header[11] != 'C'
                    || header[12] != 'D' || header[13] != 'R') return 0;
            long heaps = u32le(header, 2);
            int rotation = crwRotation(r, heaps, fileLength, 0);
            // A CRW with no rotation record counts as upright (1), which is distinct from 0 for
            // "not a CRW".
            if (rotation < 0) return 1;
            // Rotation in degrees to EXIF orientation.
            return switch (((rotation % 360) + 360) % 360) {
                case 90 -> 6;
                case 180 -> 3;
                case 270 -> 8;
                default -> 1;
            };
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Searches one heap and its sub-heaps for the rotation record. limit is the end of the current
     * heap, whose last 4 bytes give the directory offset relative to heaps.
     */
    private static int crwRotation(RangeReader r, long heaps, long limit, int depth)
            throws java.io.IOException {
        // Recursion stops below five levels. A heap under 6 bytes cannot hold a count and a
        // directory pointer.
        if (depth > 4 || limit - heaps < 6) return -1;
        byte[] tail = new byte[4];
        r.readFully(limit - 4, tail, 0, 4);
        long dir = heaps + u32le(tail, 0);
        if (dir < heaps || dir + 2 > limit) return -1;
        r.readFully(dir, tail, 0, 2);
        int count = tail[0] & 0xFF | ((tail[1] & 0xFF) << 8);
        if (count <= 0 || count > 256 || dir + 2 + (long) count * 10 > limit) return -1;
        byte[] entries = new byte[count * 10];
        r.readFully(dir + 2, entries, 0, entries.length);
        for (int i = 0; i < count; i++) {
            int e = i * 10;
            int tag = entries[e] & 0xFF | ((entries[e + 1] & 0xFF) << 8);
            // Entries with either of the top two tag bits set are skipped.
            if ((tag & 0xC000) != 0) continue;
            long len = u32le(entries, e + 2), offset = heaps + u32le(entries, e + 6);
            if (offset < heaps || offset + len > limit) continue;
            // The rotation is the little-endian 32-bit value at byte 12 of a record of at least 16
            // bytes. The cast to int keeps negative angles, for example 0xFFFFFFA6 becomes -90 and
            // then 270.
            if ((tag & 0x3FFF) == 0x1810 && len >= 16) {
                byte[] data = new byte[16];
                r.readFully(offset, data, 0, data.length);
                return (((int) u32le(data, 12) % 360) + 360) % 360;
            }
            // Entries whose 0x3800 bits equal 0x2800 or 0x3000 are searched as sub-heaps bounded
            // by their own offset and length. The first non-negative result found wins.
            int loc = tag & 0x3800;
            if (loc == 0x2800 || loc == 0x3000) {
                int nested = crwRotation(r, offset, offset + len, depth + 1);
                if (nested >= 0) return nested;
            }
        }
        return -1;
    }

    /**
     * Searches the front of the file for the largest JPEG whose longest edge is at
     * least {@link #FRONT_MIN_EDGE}, then reads on until that JPEG ends.
     */
    private static byte[] frontScanPreview(RangeReader r) throws IOException {
        long fileLength = r.length();
        // The read covers the 2 MiB scan window plus a 256 KiB margin, so a JPEG starting near the
        // window's end still has its headers in the buffer. For a 10 MiB file, available is
        // 2,359,296.
        int available = (int) Math.min(fileLength, FRONT_SCAN + 256 * 1024L);
        if (available < 16) return null;
        byte[] head = new byte[available];
        r.readFully(0, head, 0, available);
        long bestPixels = 0;
        int bestStart = -1;
        // Start positions are taken only within the first 2 MiB, minus 3 bytes for the marker
        // lookahead.
        int scanEnd = Math.min(available, FRONT_SCAN) - 3;
        for (int i = 0; i < scanEnd; i++) {
            if ((head[i] & 0xFF) != 0xFF
                    || (head[i + 1] & 0xFF) != 0xD8
                    || (head[i + 2] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = head[i + 3] & 0xFF;
            boolean plausible = (marker >= 0xE0 && marker <= 0xEF)
                    || marker == 0xDB
                    || marker == 0xC0 || marker == 0xC1
                    || marker == 0xC2 || marker == 0xC4;
            if (!plausible) continue;
            // The size is read from the rest of the buffer. Only the headers are needed, so the
            // JPEG's tail can be missing.
            int[] size = jpegDimensions(head, i, available - i);
            if (size == null) continue;
            long pixels = (long) size[0] * size[1];
            // The largest candidate with a longest edge of at least 2500 wins. For example,
            // 1920×1280 is skipped and 6000×4000 is taken.
            if (pixels > bestPixels && Math.max(size[0], size[1]) >= FRONT_MIN_EDGE) {
                bestPixels = pixels;
                bestStart = i;
            }
        }
        // When no JPEG is large enough, the result is null and the caller moves on to the next
        // fallback.
        if (bestStart < 0) return null;
        long remaining = fileLength - bestStart;
        int have = available - bestStart;
        byte[] jpeg = Arrays.copyOfRange(head, bestStart, available);
        // Each pass looks for EOI in the bytes collected so far. If none is found, the buffer
        // grows by up to 2 MiB, until the file ends or 64 MiB is reached.
        while (true) {
            int end = jpegEnd(jpeg, 0);
            if (end > 0) return Arrays.copyOf(jpeg, end);
            if (have >= remaining || have >= FRONT_MAX_JPEG) return null;
            // For example, with have = 2,000,000 and remaining = 30,000,000, the bound is
            // 28,000,000, and the step is capped at 2,097,152 bytes.
            int more = (int) Math.min(Math.min(remaining, (long) FRONT_MAX_JPEG) - have, (long) FRONT_SCAN);
            if (more <= 0) return null;
            jpeg = Arrays.copyOf(jpeg, have + more);
            // New bytes are read straight after those already held, so the buffer always mirrors
            // the file from bestStart onward.
            r.readFully(bestStart + have, jpeg, have, more);
            have += more;
        }
    }

    public static byte[] extractTargetedPreview(RangeReader r) {
        // Integer.MAX_VALUE means "largest preview", and it also turns off the uncompressed
        // fallback.
        return extractTargetedPreview(r, Integer.MAX_VALUE);
    }

    /**
     * Tries every container parser in turn. With a {@code minLongEdge} other than
     * {@link Integer#MAX_VALUE}, the smallest preview at least that large is preferred,
     * and an uncompressed TIFF preview is encoded as a last resort.
     */
    public static byte[] extractTargetedPreview(RangeReader r, int minLongEdge) {
        // Parsers run in a fixed order, and the first one that returns a non-null result ends the
        // search. Unlike extractLargestPreview, this path runs no front scan and no whole-file
        // scan.
        if (r == null) return null;
        // Vendor magics are accepted here, so ORF and RW2 headers are walked in this first
        // attempt.
        byte[] tiff = tiffEmbeddedPreview(r, null, minLongEdge, true);
        if (tiff != null) return tiff;
        byte[] raf = rafEmbeddedPreview(r);
        if (raf != null) return raf;
        byte[] x3f = x3fEmbeddedPreview(r);
        if (x3f != null) return x3f;
        byte[] crw = crwEmbeddedPreview(r);
        if (crw != null) return crw;
        // ISOBMFF boxes are tried; no size facts are requested here.
        byte[] box = boxEmbeddedPreview(r, null);
        if (box != null) return box;
        // The uncompressed TIFF image is encoded only when a target size was given.
        return minLongEdge != Integer.MAX_VALUE ? uncompressedPreview(r, minLongEdge) : null;
    }

    /** Encodes an uncompressed 8-bit RGB reduced-resolution TIFF image as a JPEG. */
    private static byte[] uncompressedPreview(RangeReader r, int minLongEdge) {
        try {
            long fileLength = r.length();
            // Only standard TIFF headers with value 42 are accepted here. Vendor magics are not.
            if (fileLength < 8) return null;
            byte[] header = new byte[8];
            r.readFully(0, header, 0, 8);
            boolean little;
            if (header[0] == 'I' && header[1] == 'I') {
                little = true;
            } else if (header[0] == 'M' && header[1] == 'M') {
                little = false;
            } else {
                return null;
            }
            if (u16(header, 2, little) != 42) return null;
            // IFDs are visited breadth-first from a queue. The visited set stops link cycles, and
            // at most 24 IFDs are read.
            List<Long> pending = new ArrayList<>();
            pending.add(u32(header, 4, little));
            Set<Long> visited = new HashSet<>();
            // {width, height, stripOffsets, stripCount, offsetsType, stripByteCounts, countsType}
            long[] largest = null;
            long[] smallestFitting = null;
            // The primary size is the largest subfile-type-0 IFD. The chosen preview must match
            // its aspect ratio.
            long primaryW = 0, primaryH = 0;
            for (int d = 0; d < 24 && !pending.isEmpty(); d++) {
                long ifd = pending.remove(0);
                // Offsets of 0 or past the end of the file, and IFDs already read, are skipped
                // without counting as failures.
                if (ifd <= 0 || ifd >= fileLength || !visited.add(ifd)) continue;
                byte[] countBytes = new byte[2];
                r.readFully(ifd, countBytes, 0, 2);
                int count = u16(countBytes, 0, little);
                // Directories with no entries or more than 512 are skipped, but they still count
                // toward the 24-IFD limit.
                if (count <= 0 || count > 512) continue;
                byte[] entries = new byte[count * 12];
                r.readFully(ifd + 2, entries, 0, entries.length);
                long width = 0, height = 0, compression = 0, photometric = -1;
                long samples = 1, planar = 1, subfileType = 0;
                long bitsCount = 0, bitsValue = 0;
                long stripOffsets = -1, stripCount = 0, offsetsType = 0;
                long stripByteCounts = -1, countsType = 0;
                for (int e = 0; e < count; e++) {
                    int at = e * 12;
                    int tag = u16(entries, at, little);
                    int type = u16(entries, at + 2, little);
                    long n = u32(entries, at + 4, little);
                    // A SHORT (type 3) value occupies the first 2 bytes of the 4-byte value field.
                    // Any other type is read as a full 32-bit value.
                    long value = type == 3 ? u16(entries, at + 8, little) : u32(entries, at + 8, little);
                    switch (tag) {
                        case 254 -> subfileType = value;
                        case 256 -> width = value;
                        case 257 -> height = value;
                        case 258 -> {
                            bitsCount = n;
                            // A single BitsPerSample value sits inline. Three values do not fit in
                            // 4 bytes, so the field is then an offset to them.
                            bitsValue = n == 1 ? value : u32(entries, at + 8, little);
                        }
                        case 259 -> compression = value;
                        case 262 -> photometric = value;
                        case 273 -> {
                            stripCount = n;
                            offsetsType = type;
                            // a single value sits inline in the entry
                            stripOffsets = n == 1 ? ifd + 2 + at + 8 : u32(entries, at + 8, little);
                        }
                        case 277 -> samples = value;
                        case 279 -> {
                            countsType = type;
                            // Same inline-position trick as for StripOffsets, applied to
                            // StripByteCounts.
                            stripByteCounts = n == 1 ? ifd + 2 + at + 8 : u32(entries, at + 8, little);
                        }
                        case 284 -> planar = value;
                        case 330 -> {
                            // One SubIFD offset sits inline. From 2 to 16 offsets are read from
                            // the array the value points to.
                            if (n == 1) {
                                pending.add(value);
                            } else if (n > 1 && n <= 16 && value < fileLength) {
                                byte[] subIfds = new byte[(int) n * 4];
                                r.readFully(value, subIfds, 0, subIfds.length);
                                for (int s = 0; s < n; s++) pending.add(u32(subIfds, s * 4, little));
                            }
                        }
                        default -> {
                        }
                    }
                }
                byte[] link = new byte[4];
                // The 4 bytes after the entries link to the next IFD in the chain.
                r.readFully(ifd + 2 + count * 12L, link, 0, 4);
                long next = u32(link, 0, little);
                if (next > 0 && next < fileLength) pending.add(next);
                boolean eightBit;
                if (bitsCount == 1) {
                    eightBit = bitsValue == 8;
                } else if (bitsCount == 3 && bitsValue > 0 && bitsValue + 6 <= fileLength) {
                    byte[] bits = new byte[6];
                    r.readFully(bitsValue, bits, 0, 6);
                    eightBit = u16(bits, 0, little) == 8 && u16(bits, 2, little) == 8
                            && u16(bits, 4, little) == 8;
                } else {
                    eightBit = false;
                }
                // Among subfile-type-0 IFDs, the largest width × height sets the primary size.
                if (subfileType == 0 && width * height > primaryW * primaryH) {
                    primaryW = width;
                    primaryH = height;
                }
                // A candidate must be a reduced-resolution (subfile type 1), uncompressed, chunky
                // 8-bit RGB image of at least 16×16. Its pixel data must be at most 64 MiB, split
                // into 1 to 4096 strips.
                if (subfileType == 1 && compression == 1 && photometric == 2 && samples == 3
                        && planar == 1 && eightBit && width >= 16 && height >= 16
                        && width * height * 3 <= 64L * 1024 * 1024 && stripOffsets >= 0
                        && stripByteCounts >= 0 && stripCount >= 1 && stripCount <= 4096) {
                    long[] candidate = {width, height, stripOffsets, stripCount, offsetsType,
                            stripByteCounts, countsType};
                    long pixels = width * height;
                    if (largest == null || pixels > largest[0] * largest[1]) largest = candidate;
                    // This keeps the smallest candidate whose longest edge reaches minLongEdge.
                    if (Math.max(width, height) >= minLongEdge
                            && (smallestFitting == null || pixels < smallestFitting[0] * smallestFitting[1])) {
                        smallestFitting = candidate;
                    }
                }
            }
            // When no candidate reaches the target, the largest one is used instead.
            long[] chosen = smallestFitting != null ? smallestFitting : largest;
            if (chosen == null) return null;
            // The candidate is refused when its aspect ratio differs from the primary image's by
            // more than 5 %.
            if (!sameShape((int) chosen[0], (int) chosen[1], (int) primaryW, (int) primaryH)) return null;
            int imageW = (int) chosen[0];
            int imageH = (int) chosen[1];
            int strips = (int) chosen[3];
            byte[] rgb = new byte[imageW * imageH * 3];
            byte[] offsets = readValues(r, chosen[2], strips, (int) chosen[4]);
            byte[] counts = readValues(r, chosen[5], strips, (int) chosen[6]);
            int filled = 0;
            // Strips are copied back to back. The last one is clamped so that filled never goes
            // past width × height × 3.
            for (int s = 0; s < strips && filled < rgb.length; s++) {
                long offset = value(offsets, s, (int) chosen[4], little);
                long length = Math.min(value(counts, s, (int) chosen[6], little), rgb.length - filled);
                // A single strip with a bad offset, an empty length or a position past the end of
                // the file makes the whole preview null.
                if (offset <= 0 || length <= 0 || offset + length > fileLength) return null;
                r.readFully(offset, rgb, filled, (int) length);
                filled += (int) length;
            }
            // Strips that cover fewer bytes than the image needs also give null.
            if (filled < rgb.length) return null;
            BufferedImage image = new BufferedImage(imageW, imageH, BufferedImage.TYPE_3BYTE_BGR);
            byte[] raster = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            // TYPE_3BYTE_BGR stores each pixel as B, G, R, so bytes 0 and 2 of every RGB triple
            // are swapped.
            for (int p = 0; p < rgb.length; p += 3) {
                raster[p] = rgb[p + 2];
                raster[p + 1] = rgb[p + 1];
                raster[p + 2] = rgb[p];
            }
            // A quarter of the pixel count is only an initial capacity hint.
            ByteArrayOutputStream out = new ByteArrayOutputStream(imageW * imageH / 4);
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                ImageWriteParam params = writer.getDefaultWriteParam();
                params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                params.setCompressionQuality(0.92f);
                writer.write(null, new IIOImage(image, null, null), params);
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (HttpRangeReader.RangeIgnoredException e) {
            // RangeIgnoredException is rethrown wrapped in UncheckedIOException, so it reaches the
            // caller instead of becoming null. Every other exception gives null.
            throw new UncheckedIOException(e);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True when both sizes have aspect ratios within 5 %, or when any side is unknown. */
    static boolean sameShape(int w, int h, int otherW, int otherH) {
        // When any side is 0 or negative, the shapes count as the same, so an unknown primary size
        // never blocks a preview.
        if (w <= 0 || h <= 0 || otherW <= 0 || otherH <= 0) return true;
        // Using long side over short side makes the test ignore orientation. 6000×4000 and
        // 1080×1620 both give 1.5.
        double ratio = (double) Math.max(w, h) / Math.min(w, h);
        double otherRatio = (double) Math.max(otherW, otherH) / Math.min(otherW, otherH);
        // The tolerance is 5 % of the other ratio. With otherRatio 1.5, ratios from 1.425 to 1.575
        // pass, so 16:9 (about 1.778) fails.
        return Math.abs(ratio - otherRatio) <= 0.05 * otherRatio;
    }

    private static byte[] readValues(RangeReader r, long offset, int count, int type) throws IOException {
        // SHORT arrays take 2 bytes per value. Every other type is read as 4 bytes per value.
        byte[] values = new byte[count * (type == 3 ? 2 : 4)];
        r.readFully(offset, values, 0, values.length);
        return values;
    }

    private static long value(byte[] values, int index, int type, boolean little) {
        // The index is scaled by the element width, matching how readValues sized the array.
        return type == 3 ? u16(values, index * 2, little) : u32(values, index * 4, little);
    }

    /** EXIF orientation of IFD0 (or of a CRW); 1 when absent. */
    public static int tiffOrientation(RangeReader r) {
        if (r == null) return 1;
        // CRW is tried first. crwOrientation returns 0 for any other file, and only then is the
        // TIFF read.
        int crw = crwOrientation(r);
        if (crw != 0) return crw;
        try {
            byte[] header = new byte[8];
            r.readFully(0, header, 0, header.length);
            boolean little;
            if (header[0] == 'I' && header[1] == 'I') {
                little = true;
            } else if (header[0] == 'M' && header[1] == 'M') {
                little = false;
            } else {
                return 1;
            }
            long fileLength = r.length();
            long ifd = u32(header, 4, little);
            // An IFD0 offset below 8 would overlap the TIFF header.
            if (ifd < 8 || ifd + 2 > fileLength) return 1;
            byte[] countBytes = new byte[2];
            r.readFully(ifd, countBytes, 0, 2);
            int count = u16(countBytes, 0, little);
            if (count <= 0 || count > 512 || ifd + 2 + count * 12L > fileLength) return 1;
            byte[] entries = new byte[count * 12];
            r.readFully(ifd + 2, entries, 0, entries.length);
            for (int e = 0; e < count; e++) {
                int at = e * 12;
                // Only IFD0 is searched, for tag 274. The value is taken from the first 2 bytes of
                // the value field.
                if (u16(entries, at, little) == 274) {
                    int orientation = u16(entries, at + 8, little);
                    // Values outside 1–8 are treated as 1 (upright).
                    return orientation >= 1 && orientation <= 8 ? orientation : 1;
                }
            }
            return 1;
        } catch (HttpRangeReader.RangeIgnoredException e) {
            // RangeIgnoredException is rethrown wrapped in UncheckedIOException. Every other
            // exception gives 1.
            throw new UncheckedIOException(e);
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Inserts a minimal EXIF segment carrying {@code orientation} after the SOI,
     * unless the JPEG already declares a non-default orientation.
     */
    public static byte[] withOrientation(byte[] jpeg, int orientation) {
        // The input array is returned unchanged when the orientation is 1 or out of range, or when
        // the data does not start with SOI.
        if (jpeg == null || orientation <= 1 || orientation > 8 || jpeg.length < 4
                || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return jpeg;
        }
        try {
            ExifIFD0Directory ifd0 = ImageMetadataReader.readMetadata(new ByteArrayInputStream(jpeg))
                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
            // A JPEG that already declares orientation 2–8 is kept as it is. One that declares 1
            // still gets the new segment inserted in front of its own metadata.
            if (ifd0 != null && ifd0.containsTag(274) && ifd0.getInt(274) > 1) return jpeg;
        } catch (Exception ignored) {
            // unreadable metadata: add the segment anyway
        }
        // APP1 "Exif", big-endian TIFF header, one IFD entry: Orientation (SHORT)
        byte[] exif = {-1, -31, 0, 34, 69, 120, 105, 102, 0, 0, 77, 77, 0, 42, 0, 0, 0, 8, 0, 1, 1, 18, 0, 3, 0, 0,
                0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        // The output is the original SOI, then the new segment, then everything after the original
        // SOI. It is exactly exif.length bytes longer than the input.
        byte[] out = new byte[jpeg.length + exif.length];
        out[0] = jpeg[0];
        out[1] = jpeg[1];
        System.arraycopy(exif, 0, out, 2, exif.length);
        System.arraycopy(jpeg, 2, out, 2 + exif.length, jpeg.length - 2);
        return out;
    }

    /** RAF fixed-offset header: big-endian preview offset/size at byte positions 84/88. */
    private static byte[] rafEmbeddedPreview(RangeReader r) {
        try {
            long fileLength = r.length();
            // Files shorter than 100 bytes cannot hold the 92-byte header that is read.
            if (fileLength < 100) return null;
            byte[] header = new byte[92];
            r.readFully(0, header, 0, header.length);
            // The first 15 bytes must match the ASCII signature exactly.
            if (!new String(header, 0, 15, StandardCharsets.US_ASCII).equals("FUJIFILMCCD-RAW")) {
                return null;
            }
            // The preview offset and length are big-endian, unlike the little-endian X3F and CRW
            // fields.
            long offset = u32be(header, 84);
            long length = u32be(header, 88);
            // Reject implausibly small or large preview lengths.
            if (offset <= 0 || length < 8 * 1024 || offset + length > fileLength
                    || length > 24L * 1024 * 1024) return null;
            // Only the first 2 bytes are read to check for SOI, before allocating a buffer of up
            // to 24 MiB.
            byte[] jpeg = new byte[2];
            r.readFully(offset, jpeg, 0, 2);
            if ((jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return null;
            byte[] data = new byte[(int) length];
            r.readFully(offset, data, 0, data.length);
            // Bytes after EOI are trimmed. A stream whose end cannot be found is kept whole and
            // judged by jpegDimensions.
            int end = jpegEnd(data, 0);
            if (end > 0 && end < data.length) data = java.util.Arrays.copyOf(data, end);
            return jpegDimensions(data, 0, data.length) == null ? null : data;
        } catch (HttpRangeReader.RangeIgnoredException e) {
            throw new UncheckedIOException(e);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** CR3 is an ISOBMFF file. Canon stores PRVW/THMB there; UUID boxes are recursed. */
    private static byte[] boxEmbeddedPreview(RangeReader r, long[] info) {
        try {
            long fileLength = r.length();
            if (fileLength < 16) return null;
            byte[] first = new byte[8];
            r.readFully(0, first, 0, 8);
            // The first box must be of type ftyp. Its type occupies bytes 4–7.
            if (!"ftyp".equals(fourCC(first, 4))) return null;
            byte[] best = null; int bestW = 0, bestH = 0;
            // Among the top-level candidates, the JPEG with the most pixels wins. Inside a single
            // container, pictureInBoxes returns the first match it finds.
            for (long[] box : topLevelBoxes(r, fileLength)) {
                long offset = box[0], size = box[1], payload = box[2];
                String type = fourCC(box);
                byte[] candidate = null;
                if ("uuid".equals(type)) {
                    String uuid = uuidAt(r, payload);
                    // Only uuid boxes whose 16-byte identifier equals one of these two fixed
                    // values are searched. All other uuid boxes are skipped.
                    if ("eaf42b5e1c984b88b9fbb7dc406e4d16".equals(uuid)
                            || "85c0b687820f11e08111f4ce462b6a48".equals(uuid)) {
                        // Child boxes may not start right after the identifier, so
                        // firstBoxAfterUuid finds their start.
                        long nested = firstBoxAfterUuid(r, payload, offset + size);
                        candidate = pictureInBoxes(r, nested, offset + size, null, 0);
                    }
                } else if ("moov".equals(type)) {
                    // Inside moov, the search uses the same PRVW/THMB rule as inside the matching
                    // uuid boxes.
                    candidate = pictureInBoxes(r, payload, offset + size, null, 0);
                }
                if (candidate == null) continue;
                int[] dims = jpegDimensions(candidate, 0, candidate.length);
                // Candidates whose size cannot be read are skipped.
                if (dims != null && dims[0] * dims[1] > bestW * bestH) {
                    best = candidate; bestW = dims[0]; bestH = dims[1];
                }
            }
            // The info array gets the winning size and a compression of 0. extractTargetedPreview
            // passes null, so nothing is written there.
            if (best != null && info != null) { info[0] = bestW; info[1] = bestH; info[2] = 0; }
            return best;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns [offset,size,payloadOffset,type0,type1,type2,type3]. */
    private static List<long[]> topLevelBoxes(RangeReader r, long fileLength)
            throws java.io.IOException {
        List<long[]> result = new ArrayList<>();
        byte[] header = new byte[16];
        // A box header is a 32-bit big-endian size followed by the type. At most 512 boxes are
        // listed.
        for (long offset = 0; offset + 8 <= fileLength && result.size() < 512; ) {
            r.readFully(offset, header, 0, 8);
            long size = u32be(header, 0);
            long payload = offset + 8;
            // Size 1 means a 64-bit size follows the type, and the payload then starts 16 bytes
            // in.
            if (size == 1) {
                if (offset + 16 > fileLength) break;
                r.readFully(offset + 8, header, 8, 8);
                size = u64be(header, 8);
                payload = offset + 16;
            } else if (size == 0) {
                // Size 0 means the box runs to the end of the file.
                size = fileLength - offset;
            }
            // The first invalid or overrunning box ends the listing, and the boxes read before it
            // are still returned.
            if (size < 8 || offset + size > fileLength) break;
            // Each entry holds the offset, size, payload start and the four type bytes.
            result.add(new long[]{offset, size, payload,
                    header[4] & 0xFF, header[5] & 0xFF, header[6] & 0xFF, header[7] & 0xFF});
            offset += size;
        }
        return result;
    }

    private static byte[] pictureInBoxes(RangeReader r, long offset, long end,
                                         String wantedType, int depth) throws java.io.IOException {
        // Recursion is limited to five levels, counting the top call.
        if (depth > 4) return null;
        byte[] header = new byte[16];
        // At most 512 sibling boxes are visited on each level.
        for (int guard = 0; offset + 8 <= end && guard++ < 512; ) {
            r.readFully(offset, header, 0, 8);
            long size = u32be(header, 0);
            long payload = offset + 8;
            if (size == 1) {
                if (offset + 16 > end) return null;
                r.readFully(offset + 8, header, 8, 8);
                size = u64be(header, 8);
                payload = offset + 16;
            } else if (size == 0) {
                size = end - offset;
            }
            // A malformed box makes the whole level return null rather than skipping only that
            // box.
            if (size < 8 || offset + size > end) return null;
            String type = fourCC(header, 4);
            boolean wanted = wantedType == null ? ("PRVW".equals(type) || "THMB".equals(type))
                    : wantedType.equals(type);
            if (wanted) {
                // The first wanted box that holds a complete JPEG is returned. A wanted box
                // without one lets the search continue with its siblings.
                byte[] jpeg = jpegInsideBox(r, payload, offset + size);
                if (jpeg != null) return jpeg;
            } else if ("uuid".equals(type)) {
                String uuid = uuidAt(r, payload);
                if ("eaf42b5e1c984b88b9fbb7dc406e4d16".equals(uuid)
                        || "85c0b687820f11e08111f4ce462b6a48".equals(uuid)) {
                    // Nested uuid boxes with a matching identifier are searched one level deeper,
                    // bounded by the enclosing box.
                    byte[] nested = pictureInBoxes(r, firstBoxAfterUuid(r, payload,
                            offset + size), offset + size, wantedType, depth + 1);
                    if (nested != null) return nested;
                }
            }
            offset += size;
        }
        return null;
    }

    private static byte[] jpegInsideBox(RangeReader r, long offset, long end)
            throws java.io.IOException {
        // Payloads of 4 bytes or fewer, or above 24 MiB, are refused before allocating.
        if (end - offset <= 4 || end - offset > 24L * 1024 * 1024) return null;
        byte[] data = new byte[(int) (end - offset)];
        r.readFully(offset, data, 0, data.length);
        // The SOI is searched for only in the first 512 bytes, or up to length - 1 so that data[i
        // + 1] stays in range.
        int realPreviewOffset = Math.min(data.length - 1, 512);
        for (int i = 0; i < realPreviewOffset; i++) {
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xFF) != 0xD8) continue;
            int truncated = jpegEnd(data, i);
            // The first SOI found decides the result. If its JPEG is incomplete, the method
            // returns null without trying later SOIs.
            if (truncated <= i) return null; // no complete JPEG here
            return java.util.Arrays.copyOfRange(data, i, truncated);
        }
        return null;
    }

    private static long firstBoxAfterUuid(RangeReader r, long payload, long end)
            throws java.io.IOException {
        // The payload begins with the 16-byte identifier. Up to 64 bytes after it are probed for a
        // known child box type.
        int count = (int) Math.min(64, Math.max(0, end - (payload + 16)));
        // With fewer than 8 bytes left, the children are assumed to start right after the
        // identifier.
        if (count < 8) return payload + 16;
        byte[] probe = new byte[count];
        r.readFully(payload + 16, probe, 0, probe.length);
        // The search starts at 4 so the box start, 4 bytes before the type, never comes before the
        // probe. For example, a type found at i = 12 gives a box at payload + 24.
        for (int i = 4; i + 4 <= probe.length; i++) {
            String type = fourCC(probe, i);
            if ("PRVW".equals(type) || "THMB".equals(type) || "CNCV".equals(type)) {
                return payload + 16 + i - 4;
            }
        }
        return payload + 16;
    }

    private static String uuidAt(RangeReader r, long offset) throws java.io.IOException {
        byte[] uuid = new byte[16];
        r.readFully(offset, uuid, 0, uuid.length);
        StringBuilder out = new StringBuilder(32);
        // The 16 bytes become 32 lowercase hex characters. %02x prints a negative byte as its
        // unsigned value, so 0xFF becomes "ff".
        for (byte b : uuid) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String fourCC(byte[] data, int offset) {
        // ISO-8859-1 maps each byte to exactly one char, so four bytes always give a
        // four-character string.
        return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
    }

    private static String fourCC(long[] box) {
        // Rebuilds the type from elements 3–6 of the array that topLevelBoxes produces.
        return new String(new byte[]{(byte) box[3], (byte) box[4], (byte) box[5], (byte) box[6]},
                StandardCharsets.ISO_8859_1);
    }

    private static long u32be(byte[] data, int offset) {
        // The first byte is widened to long before the shift, so a high bit of 1 gives a large
        // positive value instead of a negative int.
        return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static long u64be(byte[] data, int offset) {
        long value = 0;
        // A 64-bit size with its top bit set comes out negative, and the callers' size < 8 checks
        // then reject it.
        for (int i = 0; i < 8; i++) value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    private static byte[] tiffEmbeddedPreview(RangeReader r, long[] info) {
        // Used by extractLargestPreview: the largest preview wins and only magic 42 is accepted.
        return tiffEmbeddedPreview(r, info, Integer.MAX_VALUE, false);
    }

    /**
     * Walks the main IFD chain, SubIFDs and (for Olympus) the maker note looking for
     * JPEG previews. With a {@code minLongEdge} the smallest preview of the same shape
     * that is at least that large wins; otherwise the largest.
     *
     * @param info         receives [width, height, primary compression] when not null
     * @param vendorMagics accept the Olympus and Panasonic header magics
     */
    private static byte[] tiffEmbeddedPreview(RangeReader r, long[] info, int minLongEdge,
                                              boolean vendorMagics) {
        try {
            long fileLength = r.length();
            if (fileLength < 8) return null;
            byte[] header = new byte[8];
            r.readFully(0, header, 0, 8);
            boolean little;
            if (header[0] == 'I' && header[1] == 'I') {
                little = true;
            } else if (header[0] == 'M' && header[1] == 'M') {
                little = false;
            } else {
                return null;
            }
            int magic = u16(header, 2, little);
            // Vendor magics are accepted only when the caller allows them.
            boolean olympus = vendorMagics && (magic == MAGIC_ORF || magic == MAGIC_ORF_S);
            boolean panasonic = vendorMagics && magic == MAGIC_RW2;
            if (magic != 42 && !olympus && !panasonic) return null;
            // A one-element array lets readDirectory report the compression. A later
            // subfile-type-0 IFD overwrites an earlier one.
            long[] primaryCompression = {0};
            List<long[]> previews = new ArrayList<>();
            List<long[]> makerNotes = new ArrayList<>();
            List<Long> pending = new ArrayList<>();
            pending.add(u32(header, 4, little));
            Set<Long> visited = new HashSet<>();
            // IFDs are walked breadth-first, at most 24 of them, and the visited set stops link
            // cycles.
            for (int d = 0; d < 24 && !pending.isEmpty(); d++) {
                long ifd = pending.remove(0);
                if (ifd > 0 && ifd < fileLength && visited.add(ifd)) {
                    // The maker-note list is passed only for Olympus headers. That also makes
                    // readDirectory queue the Exif IFD, where the maker note is found.
                    readDirectory(r, ifd, little, fileLength, previews, pending, primaryCompression,
                            olympus ? makerNotes : null);
                }
            }
            // Maker notes are parsed only after the whole IFD walk, so their previews are added
            // after the TIFF ones.
            for (long[] note : makerNotes) {
                olympusPreviews(r, note[0], note[1], little, fileLength, previews);
            }
            long bestOffset = -1, bestLength = 0, bestPixels = 0;
            int bestW = 0, bestH = 0;
            List<long[]> frames = new ArrayList<>();
            int probed = 0;
            for (long[] preview : previews) {
                long offset = preview[0], length = preview[1];
                // Candidates under 8192 bytes or past the end of the file are skipped. They do not
                // count toward the 12 that are probed.
                if (offset <= 0 || length < 8192 || offset + length > fileLength) continue;
                if (++probed > 12) break;
                // Only the first 64 KiB of each candidate is read to find its frame size.
                int[] size = previewFrameSize(r, offset, length);
                if (size == null) continue;
                frames.add(new long[]{offset, length, size[0], size[1]});
                long pixels = (long) size[0] * size[1];
                // Ties keep the earlier candidate.
                if (pixels > bestPixels) {
                    bestPixels = pixels;
                    bestOffset = offset;
                    bestLength = length;
                    bestW = size[0];
                    bestH = size[1];
                }
            }
            long fitOffset = -1, fitLength = 0, fitPixels = Long.MAX_VALUE;
            int fitW = 0, fitH = 0;
            for (long[] frame : frames) {
                long pixels = frame[2] * frame[3];
                // The second pass keeps the smallest frame that reaches minLongEdge and has the
                // same shape as the largest. With Integer.MAX_VALUE no 16-bit size qualifies, so
                // the largest stays. For example, with frames of 6000×4000 and 1620×1080, a target
                // of 1500 picks the 1620×1080 frame and a target of 2000 picks the 6000×4000
                // frame.
                if (Math.max(frame[2], frame[3]) >= minLongEdge && pixels < fitPixels
                        && sameShape((int) frame[2], (int) frame[3], bestW, bestH)) {
                    fitPixels = pixels;
                    fitOffset = frame[0];
                    fitLength = frame[1];
                    fitW = (int) frame[2];
                    fitH = (int) frame[3];
                }
            }
            if (fitOffset >= 0) {
                bestOffset = fitOffset;
                bestLength = fitLength;
                bestW = fitW;
                bestH = fitH;
            }
            // Vendor-magic files only yield a small preview when a size was asked for.
            if ((olympus || panasonic) && minLongEdge == Integer.MAX_VALUE && Math.max(bestW, bestH) < 1000) {
                return null;
            }
            // The info array is filled even when no preview was found. extractLargestPreview
            // stores it only when a JPEG is actually returned.
            if (info != null && info.length >= 3) {
                info[0] = bestW;
                info[1] = bestH;
                info[2] = primaryCompression[0];
            }
            if (bestOffset < 0) return null;
            // The full announced length is read, then trimmed to EOI and checked with ImageIO.
            byte[] jpeg = new byte[(int) bestLength];
            r.readFully(bestOffset, jpeg, 0, jpeg.length);
            int end = jpegEnd(jpeg, 0);
            if (end > 0 && end < jpeg.length) jpeg = Arrays.copyOf(jpeg, end);
            return jpegDimensions(jpeg, 0, jpeg.length) == null ? null : jpeg;
        } catch (HttpRangeReader.RangeIgnoredException e) {
            // RangeIgnoredException is rethrown wrapped in UncheckedIOException, and every other
            // failure gives null.
            throw new UncheckedIOException(e);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads one IFD: collects preview candidates as {offset, length}, queues SubIFDs,
     * the next IFD and (when {@code makerNotes} is set) the Exif IFD, and records the
     * compression of the full-resolution image.
     */
    private static void readDirectory(RangeReader r, long ifd, boolean little, long fileLength,
                                      List<long[]> previews, List<Long> pending,
                                      long[] primaryCompression, List<long[]> makerNotes)
            throws IOException {
        byte[] countBytes = new byte[2];
        r.readFully(ifd, countBytes, 0, 2);
        int count = u16(countBytes, 0, little);
        // Directories with no entries or more than 512 add nothing.
        if (count <= 0 || count > 512) return;
        byte[] entries = new byte[count * 12];
        r.readFully(ifd + 2, entries, 0, entries.length);
        long jpegOffset = -1, jpegLength = -1;
        long stripOffset = -1, stripLength = -1;
        long compression = 0, photometric = -1, subfileType = -1;
        for (int e = 0; e < count; e++) {
            int at = e * 12;
            int tag = u16(entries, at, little);
            // The value is taken as a SHORT from the first 2 bytes, or else as a 32-bit value,
            // depending on the entry's type field.
            long value = u16(entries, at + 2, little) == 3 ? u16(entries, at + 8, little)
                    : u32(entries, at + 8, little);
            switch (tag) {
                // For tag 46, the value is the offset and the count field is the byte length.
                case 46 -> previews.add(new long[]{value, u32(entries, at + 4, little)}); // Panasonic JpgFromRaw
                case 254 -> subfileType = value;
                case 259 -> compression = value;
                case 262 -> photometric = value;
                // Only the value field is kept. It is the strip's offset, and for tag 279 its byte
                // count, when the image has a single strip.
                case 273 -> stripOffset = value;
                case 279 -> stripLength = value;
                case 330 -> {
                    // One SubIFD offset sits inline. From 2 to 16 offsets are read from the array
                    // the value points to.
                    int n = (int) u32(entries, at + 4, little);
                    if (n == 1) {
                        pending.add(value);
                    } else if (n > 1 && n <= 16 && value < fileLength) {
                        byte[] subIfds = new byte[n * 4];
                        r.readFully(value, subIfds, 0, subIfds.length);
                        for (int s = 0; s < n; s++) pending.add(u32(subIfds, s * 4, little));
                    }
                }
                case 513 -> jpegOffset = value;
                case 514 -> jpegLength = value;
                case 34665 -> {
                    // The Exif IFD is queued only in Olympus mode, which is when its maker note is
                    // wanted.
                    if (makerNotes != null) pending.add(value); // Exif IFD
                }
                case 37500 -> {
                    // The maker note is recorded as its offset and byte count.
                    if (makerNotes != null) makerNotes.add(new long[]{value, u32(entries, at + 4, little)});
                }
                default -> {
                }
            }
        }
        // Only a subfile-type-0 IFD with a non-zero compression updates the primary compression.
        if (subfileType == 0 && compression > 0 && primaryCompression != null) {
            primaryCompression[0] = compression;
        }
        // JPEG previews of 8192 bytes or fewer are ignored.
        if (jpegOffset > 0 && jpegLength > 8192) previews.add(new long[]{jpegOffset, jpegLength});
        // JPEG-compressed strips that are not CFA or linear raw data
        if (stripOffset > 0 && stripLength > 8192 && (compression == 6 || compression == 7)
                && photometric != 32803 && photometric != 34892) {
            // The strip is added as a preview candidate. previewFrameSize later rejects it if it
            // does not start with SOI or carries a lossless frame.
            previews.add(new long[]{stripOffset, stripLength});
        }
        byte[] link = new byte[4];
        r.readFully(ifd + 2 + count * 12L, link, 0, 4);
        long next = u32(link, 0, little);
        // The next-IFD link is queued. The caller drops offsets it has already visited.
        if (next > 0 && next < fileLength) pending.add(next);
    }

    /** Adds the previews referenced by an Olympus / OM System maker note. */
    private static void olympusPreviews(RangeReader r, long offset, long length, boolean little,
                                        long fileLength, List<long[]> previews) {
        try {
            if (offset <= 0 || offset + 16 > fileLength) return;
            byte[] header = new byte[16];
            r.readFully(offset, header, 0, 16);
            String signature = new String(header, StandardCharsets.ISO_8859_1);
            boolean noteLittle;
            long ifd;
            long base;
            // Three header layouts are recognised. The first two carry their own byte-order mark
            // and use offsets relative to the note's start. The third uses the file's byte order
            // and absolute offsets (base 0).
            if (signature.startsWith("OLYMPUS\0")) {
                noteLittle = header[8] == 'I';
                ifd = offset + 12;
                base = offset;
            } else if (signature.startsWith("OM SYSTEM\0")) {
                noteLittle = header[12] == 'I';
                ifd = offset + 16;
                base = offset;
            } else if (signature.startsWith("OLYMP\0")) {
                noteLittle = little;
                ifd = offset + 8;
                base = 0;
            } else {
                return;
            }
            long[] previewOffset = {-1};
            long[] previewLength = {-1};
            long[] cameraSettings = {-1};
            // Tags 0x88 and 0x89 give a preview in the note's main IFD. 0x2020 points to a
            // sub-IFD.
            olympusDirectory(r, ifd, noteLittle, fileLength, previewOffset, previewLength, cameraSettings,
                    0x88, 0x89);
            if (previewOffset[0] > 0 && previewLength[0] > 0) {
                // The offset is shifted by the note's base, so layouts with relative offsets
                // resolve to file positions.
                previews.add(new long[]{base + previewOffset[0], previewLength[0]});
            }
            if (cameraSettings[0] > 0) {
                long[] settingsOffset = {-1};
                long[] settingsLength = {-1};
                long[] unused = {-1};
                // The sub-IFD offset is itself relative to base. There, tags 0x101 and 0x102 give
                // a second preview.
                olympusDirectory(r, base + cameraSettings[0], noteLittle, fileLength,
                        settingsOffset, settingsLength, unused, 0x101, 0x102);
                if (settingsOffset[0] > 0 && settingsLength[0] > 0) {
                    previews.add(new long[]{base + settingsOffset[0], settingsLength[0]});
                }
            }
        } catch (Exception ignored) {
            // a broken maker note just contributes no previews
        }
    }

    /** Reads the values of {@code offsetTag}, {@code lengthTag} and the 0x2020 sub-IFD pointer. */
    private static void olympusDirectory(RangeReader r, long ifd, boolean little, long fileLength,
                                         long[] offset, long[] length, long[] subIfd,
                                         int offsetTag, int lengthTag) throws IOException {
        // When a tag appears more than once, the last value wins. Only this one directory is read,
        // with no next-IFD link.
        if (ifd <= 0 || ifd + 2 > fileLength) return;
        byte[] countBytes = new byte[2];
        r.readFully(ifd, countBytes, 0, 2);
        int count = u16(countBytes, 0, little);
        if (count <= 0 || count > 512) return;
        byte[] entries = new byte[count * 12];
        r.readFully(ifd + 2, entries, 0, entries.length);
        for (int e = 0; e < count; e++) {
            int at = e * 12;
            int tag = u16(entries, at, little);
            long value = u16(entries, at + 2, little) == 3 ? u16(entries, at + 8, little)
                    : u32(entries, at + 8, little);
            if (tag == offsetTag) {
                offset[0] = value;
            } else if (tag == lengthTag) {
                length[0] = value;
            } else if (tag == 0x2020) {
                subIfd[0] = value;
            }
        }
    }

    /** Width and height from the SOF of a non-lossless JPEG; null otherwise. */
    private static int[] previewFrameSize(RangeReader r, long offset, long length) throws IOException {
        // At most 64 KiB is probed. The SOF is expected within that range.
        int probe = (int) Math.min(length, PROBE_BYTES);
        byte[] data = new byte[probe];
        r.readFully(offset, data, 0, probe);
        // A candidate that does not start with SOI is not a JPEG preview.
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return null;
        int at = 2;
        while (at + 3 < probe) {
            if ((data[at] & 0xFF) != 0xFF) return null;
            int marker = data[at + 1] & 0xFF;
            // An extra FF is a fill byte, so the search moves on by one.
            if (marker == 0xFF) {
                at++;
                continue;
            }
            // TEM and RST markers have no length field.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                at += 2;
                continue;
            }
            // The frame types SOF0, 1, 2, 9 and 10 give a usable size.
            boolean frame = marker == 0xC0 || marker == 0xC1 || marker == 0xC2
                    || marker == 0xC9 || marker == 0xCA;
            // lossless or hierarchical frames are not previews
            if (marker == 0xC3 || (marker >= 0xC5 && marker <= 0xC7) || (marker >= 0xCB && marker <= 0xCF)) {
                return null;
            }
            // A scan reached before any frame marker means no usable frame was found.
            if (marker == 0xDA) return null;
            // The bytes up to at + 8 must be present to read the height and width.
            if (at + 8 >= probe) return null;
            int segment = ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
            if (segment < 2) return null;
            if (frame) {
                // After the marker come the segment length (2 bytes), the precision (1), the
                // height (2) and the width (2).
                int height = ((data[at + 5] & 0xFF) << 8) | (data[at + 6] & 0xFF);
                int width = ((data[at + 7] & 0xFF) << 8) | (data[at + 8] & 0xFF);
                return width > 0 && height > 0 ? new int[]{width, height} : null;
            }
            // Other segments are skipped using their length field.
            at += 2 + segment;
        }
        return null;
    }

    private static int u16(byte[] data, int offset, boolean little) {
        // Unsigned 16-bit read in the given byte order. For example, the bytes 2A 00 give 42
        // little-endian and 10752 big-endian.
        return little ? ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF)
                : ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static long u32(byte[] data, int offset, boolean little) {
        return little
                ? ((long) (data[offset + 3] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF)
                : ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** Index just past the EOI of the JPEG starting at {@code start}; -1 if incomplete. */
    private static int jpegEnd(byte[] data, int start) {
        int length = data.length;
        // The 2 SOI bytes at start are assumed and skipped without being checked.
        int at = start + 2;
        while (at + 1 < length) {
            // Any byte other than FF where a marker is expected means the stream is broken, so the
            // result is -1.
            if ((data[at] & 0xFF) != 0xFF) return -1;
            int marker = data[at + 1] & 0xFF;
            if (marker == 0xFF) {
                at++;
                continue;
            }
            // The returned index is one past the EOI bytes, ready for use as a copy length.
            if (marker == 0xD9) return at + 2;
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                at += 2;
                continue;
            }
            // The segment needs its 2-byte length field before it can be skipped.
            if (at + 3 >= length) return -1;
            int segment = ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
            if (segment < 2) return -1;
            int next = at + 2 + segment;
            // A segment running past the buffer means the JPEG is truncated.
            if (next > length) return -1;
            if (marker == 0xDA) {
                // skip entropy-coded data up to the next real marker
                int scan = next;
                // In scan data, FF 00 is a stuffed byte, FF D0–D7 are restart markers and FF FF is
                // fill. Any other FF xx ends the scan, and the outer loop resumes at that marker.
                // For example, … FF 00 … FF D3 … FF D9 stops at FF D9, and the method returns just
                // past it.
                while (scan + 1 < length) {
                    if ((data[scan] & 0xFF) != 0xFF) {
                        scan++;
                        continue;
                    }
                    int following = data[scan + 1] & 0xFF;
                    if (following != 0 && (following < 0xD0 || following > 0xD7) && following != 0xFF) {
                        at = scan;
                        break;
                    }
                    // After FF FF, the search moves on by only one byte, so the second FF is
                    // examined as a marker prefix.
                    scan += following == 0xFF ? 1 : 2;
                }
                // Scan data that runs to the end of the buffer without a marker means the JPEG is
                // incomplete.
                if (scan + 1 >= length) return -1;
                continue;
            }
            at = next;
        }
        return -1;
    }

    /** Width and height as reported by ImageIO; null for lossless or unreadable JPEGs. */
    private static int[] jpegDimensions(byte[] data, int offset, int length) {
        // Lossless and hierarchical frames are rejected before ImageIO is asked, so such streams
        // never count as previews.
        if (losslessFrame(data, offset, length)) return null;
        try (ImageInputStream in = ImageIO.createImageInputStream(
                new ByteArrayInputStream(data, offset, length))) {
            if (in == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                // The reader is opened for forward-only access with metadata ignored. Only the
                // width and height of image 0 are queried.
                reader.setInput(in, true, true);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                // The reader is disposed in finally, and the stream is closed by
                // try-with-resources.
                reader.dispose();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True when the first frame marker is a lossless or hierarchical SOF. */
    private static boolean losslessFrame(byte[] data, int offset, int length) {
        // The end is clamped to the array length, so a length reaching past the data does not read
        // out of range.
        int end = Math.min(data.length, offset + length);
        int at = offset + 2;
        while (at + 3 < end) {
            // A malformed marker sequence counts as not lossless, leaving ImageIO to decide
            // whether the data is readable.
            if ((data[at] & 0xFF) != 0xFF) return false;
            int marker = data[at + 1] & 0xFF;
            if (marker == 0xFF) {
                at++;
                continue;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                at += 2;
                continue;
            }
            if (marker == 0xC3 || (marker >= 0xC5 && marker <= 0xC7) || (marker >= 0xCB && marker <= 0xCF)) {
                return true;
            }
            // Reaching an ordinary frame or a scan first means the stream is not lossless.
            if (marker == 0xC0 || marker == 0xC1 || marker == 0xC2 || marker == 0xC9 || marker == 0xCA
                    || marker == 0xDA) {
                return false;
            }
            int segment = ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
            if (segment < 2) return false;
            // Other segments are skipped by their length field until a frame, a scan or the end of
            // the data is reached.
            at += 2 + segment;
        }
        return false;
    }

}
