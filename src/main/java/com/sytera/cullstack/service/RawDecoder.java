package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.libraw.LibRaw;
import org.bytedeco.libraw.libraw_processed_image_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full RAW decode through LibRaw, used when the embedded preview that
 * {@link RawPreviewExtractor} returns is too small, or when the user setting
 * asks for it.
 *
 * <p><b>Soft-degrade:</b> instantiating {@code org.bytedeco.libraw.LibRaw}
 * loads the JavaCPP natives; if they are missing, or a body cannot be opened,
 * the decode returns {@code null} and the embedded preview stays on screen.
 *
 * <p><b>Gates.</b> Decode only when:
 * <ol>
 *   <li>{@link #isAvailable()} - native probe.</li>
 *   <li>the file is a RAW container ({@link RawPreviewExtractor#isRawFile}).</li>
 *   <li>{@link #canDecode} - the file has not failed before and its primary
 *       image is not JPEG XL.</li>
 *   <li>the setting is on, OR {@link #previewIsPoor} sees an embedded preview
 *       dimension &lt; 0.8&times; the sensor's.</li>
 * </ol>
 */
public final class RawDecoder {
    private static final Logger log = LoggerFactory.getLogger(RawDecoder.class);

    /** Sensor megapixel ceiling for a full-size decode; half-size allows four times this. */
    private static final long MAX_MEGAPIXELS = 80L;

    /** Embedded preview is "too small" when either of its dimensions falls below
     *  this fraction of the sensor's. */
    private static final double PREVIEW_FULL_RATIO = 0.8;

    /** Per-(path,size,mtime) cache of the sensor size. An empty {@code int[]}
     *  is the negative-cache ("we tried and the body isn't readable"). */
    private static final Map<String, int[]> SENSOR_DIMS = new ConcurrentHashMap<>();
    private static final int[] NONE = new int[0];

    /**
     * null means not probed yet. volatile lets the unsynchronized fast path in isAvailable see the
     * cached result.
     */
    private static volatile Boolean available;

    private RawDecoder() {}

    /** Whether the LibRaw natives load on this machine. On Intel macOS the bundled
     *  dependencies are loaded first (see {@link #preloadIntelMacDeps}). Result cached. */
    public static boolean isAvailable() {
        Boolean a = available;
        if (a != null) return a;
        synchronized (RawDecoder.class) {
            if (available == null) {
                // Runs before the first LibRaw is created, so the bundled libraries are already
                // loaded when its natives link.
                preloadIntelMacDeps();
                try {
                    // Throwable is caught because a missing native surfaces as an Error such as
                    // UnsatisfiedLinkError, not an Exception.
                    LibRaw raw = new LibRaw();        // forces JavaCPP natives to load
                    raw.recycle();
                    raw.close();
                    available = Boolean.TRUE;
                    log.debug("[raw-decoder] LibRaw native available");
                } catch (Throwable t) {
                    available = Boolean.FALSE;
                    log.debug("[raw-decoder] LibRaw unavailable, staying on embedded previews: "
                            + t.getMessage());
                }
            }
            return available;
        }
    }

    /** On Intel macOS only, copies the bundled libjpeg and libjasper to a temp
     *  directory and loads them with {@code System.load} before LibRaw; other
     *  platforms skip this. Failures are logged, not thrown. */
    private static void preloadIntelMacDeps() {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        String arch = System.getProperty("os.arch", "");
        if (!os.contains("mac") || !(arch.equals("x86_64") || arch.equals("amd64"))) return;
        try {
            Path dir = Files.createTempDirectory("cullstack-raw");
            // deleteOnExit deletes in reverse order of registration, so the libraries registered
            // below are removed before this directory.
            dir.toFile().deleteOnExit();
            for (String lib : new String[]{"libjpeg.8.dylib", "libjasper.7.dylib"}) {
                String res = "/native/macos/x86_64/" + lib;
                try (InputStream in = RawDecoder.class.getResourceAsStream(res)) {
                    if (in == null) throw new IOException("resource not found: " + res);
                    Path out = dir.resolve(lib);
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    out.toFile().deleteOnExit();
                    System.load(out.toString());
                }
            }
            log.debug("[raw-decoder] bundled libjpeg + libjasper loaded for LibRaw");
        } catch (Throwable t) {
            log.warn("[raw-decoder] could not load the bundled LibRaw dependencies: " + t);
        }
    }

    /** Returns the user's always-decode RAW setting. */
    public static boolean isEnabled() {
        return AppPreferences.isRawFullDecode();
    }

    /** Image dimensions WITHOUT a full decode: LibRaw parses the container, not
     *  pixels. {@code null} when the body is unreadable. */
    public static int[] imageDimensions(File file) {
        if (file == null || !file.isFile() || !isAvailable()) return null;
        LibRaw r = null;
        try {
            r = new LibRaw();
            if (r.open_file(file.getAbsolutePath()) != 0) return null;
            // The mask reads LibRaw's unsigned 16-bit sizes, e.g. a width of 40000 arrives as the
            // short -25536 and becomes 40000 again.
            int w = r.imgdata().sizes().width() & 0xFFFF;
            int h = r.imgdata().sizes().height() & 0xFFFF;
            return (w > 0 && h > 0) ? new int[]{w, h} : null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (r != null) { try { r.recycle(); } catch (Throwable ignore) {} try { r.close(); } catch (Throwable ignore) {} }
        }
    }

    /** Sensor pixel dimensions for a RAW file — independent of any embedded
     *  preview. Sourced from LibRaw's {@code imgdata.sizes.raw_width/raw_height}
     *  via {@code open_file} (no demosaic). Cached per (path, size, mtime); the
     *  cache is cleared once it grows past 4000 entries. Returns {@code null}
     *  when LibRaw can't read the source. */
    public static int[] sensorDimensions(File file) {
        if (file == null || !file.isFile() || !isAvailable()) return null;
        // Size and mtime are part of the key, so a rewritten file misses the cache instead of
        // returning stale dimensions.
        String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        int[] cached = SENSOR_DIMS.get(key);
        // A cached empty array means an earlier attempt failed, so the result is null without
        // reopening the file.
        if (cached != null) return cached.length == 2 ? cached : null;

        LibRaw r = null;
        int[] dims = NONE;
        try {
            r = new LibRaw();
            // open_file reads the container header and the sensor sizes;
            // it does NOT unpack pixel data.
            if (r.open_file(file.getAbsolutePath()) == 0) {
                short w = r.imgdata().sizes().raw_width();
                short h = r.imgdata().sizes().raw_height();
                if (w > 0 && h > 0) dims = new int[]{w, h};
            }
        } catch (Throwable t) {
            log.debug("[raw-decoder] sensor size " + file.getName() + ": " + t);
        } finally {
            if (r != null) {
                try { r.recycle(); } catch (Throwable ignore) {}
                try { r.close(); } catch (Throwable ignore) {}
            }
        }
        // Past 4000 entries the whole cache is dropped, not just the oldest entry. The entry for
        // this file is stored again right after.
        if (SENSOR_DIMS.size() > 4000) SENSOR_DIMS.clear();
        SENSOR_DIMS.put(key, dims);
        return dims.length == 2 ? dims : null;
    }

    /**
     * Whether a full decode should run for this file: as {@link #shouldDecode(File)},
     * and additionally for a decodable RAW file without readable preview info.
     */
    public static boolean shouldDecode(File file, int maxW, int maxH) {
        if (shouldDecode(file)) return true;
        // The preview size is unknown here, so a decodable RAW with no preview info is decoded
        // rather than left without an image.
        return isAvailable() && file != null && RawPreviewExtractor.isRawFile(file) && canDecode(file)
                && RawPreviewExtractor.infoOf(file) == null;
    }

    /** Whether a full decode should run at the current settings; see the class doc. */
    public static boolean shouldDecode(File file) {
        if (!isAvailable() || file == null) return false;
        if (!RawPreviewExtractor.isRawFile(file)) return false;
        if (!canDecode(file)) return false;
        // Setting toggle forces decode regardless of preview size. When off,
        // we still decode when the embedded preview is too small.
        if (isEnabled()) return true;
        return previewIsPoor(file);
    }

    /** Files whose open, unpack or process step failed, keyed by path, size and
     *  mtime, so the decode isn't retried; an LRU bounded to 256 entries. */
    private static final Set<String> FAILED = Collections.synchronizedSet(
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(128, 0.75f, true) {
                // The set holds at most 256 keys; adding one more evicts the eldest.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > 256;
                }
            }));

    private static String failKey(File file) {
        return file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
    }

    /** False for files that already failed to decode, or whose primary image
     *  is JPEG XL. */
    public static boolean canDecode(File file) {
        if (file == null) return false;
        // A failed file stays skipped until its size or mtime changes, because both are in the
        // key.
        if (FAILED.contains(failKey(file))) return false;
        RawPreviewExtractor.RawInfo info = RawPreviewExtractor.infoOf(file);
        // Unknown preview info counts as decodable; only a known JPEG XL primary image blocks the
        // decode.
        return info == null || !info.primaryIsJpegXl();
    }

    /** Overload; the size arguments are unused. */
    public static boolean previewIsPoor(File file, int maxW, int maxH) {
        return previewIsPoor(file);
    }

    /** Pure preview-vs-sensor test used by {@link #shouldDecode(File)}.
     *  Returns false if either the preview or sensor size is unreadable. */
    public static boolean previewIsPoor(File file) {
        if (file == null) return false;
        if (!RawPreviewExtractor.isRawFile(file)) return false;
        RawPreviewExtractor.RawInfo info = RawPreviewExtractor.infoOf(file);
        if (info == null) return false;
        int pw = info.previewW();
        int ph = info.previewH();
        if (pw <= 0 || ph <= 0) return false;
        int[] sens = sensorDimensions(file);
        if (sens == null) return false;
        // Swap the preview's axes when its orientation differs from the sensor's.
        if ((pw > ph) != (sens[0] > sens[1])) {
            int t = pw; pw = ph; ph = t;
        }
        // Either axis below 80% is enough. With a 6048x4024 sensor the limits are 4838.4 and
        // 3219.2, so a 4800x3200 preview counts as poor.
        boolean poor = pw < sens[0] * PREVIEW_FULL_RATIO
                    || ph < sens[1] * PREVIEW_FULL_RATIO;
        if (poor && log.isDebugEnabled()) {
            log.debug(String.format("[raw-decoder] %s: preview %dx%d vs sensor %dx%d - poor",
                    file.getName(), pw, ph, sens[0], sens[1]));
        }
        return poor;
    }

    /** Full-resolution sensor decode, straight from RAW. Returns {@code null}
     *  on any failure so the caller can keep the embedded preview in place. */
    public static java.awt.image.BufferedImage decodeFull(File file) {
        return decode(file, false);
    }

    /** Half-size decode, cached softly per (path, size, mtime). Returns
     *  {@code null} on failure. */
    public static java.awt.image.BufferedImage decodeWithoutPreview(File file) {
        if (file == null || !file.isFile()) return null;
        String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        java.lang.ref.SoftReference<java.awt.image.BufferedImage> hit = NO_PREVIEW.get(key);
        // The cache holds soft references, so under memory pressure the GC can clear an image and
        // it is decoded again.
        java.awt.image.BufferedImage cached = hit == null ? null : hit.get();
        if (cached != null) return cached;
        // Single-flight: concurrent callers for the same file wait on the
        // first decode and reuse its result.
        java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage> mine =
                new java.util.concurrent.CompletableFuture<>();
        java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage> winner =
                NO_PREVIEW_RUNNING.putIfAbsent(key, mine);
        if (winner != null) {
            // A waiter receives the owner's result, which is null if that decode failed. The
            // waiter does not retry on its own.
            try { return winner.get(); } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); return null;
            } catch (Exception e) { return null; }
        }
        java.awt.image.BufferedImage result = null;
        try {
            result = decode(file, true);   // half-size
            if (result != null) NO_PREVIEW.put(key, new java.lang.ref.SoftReference<>(result));
        } finally {
            // Complete the future on EVERY path (including null) so any waiter
            // unparks, then clear the slot — success is already cached above,
            // failure must be retryable.
            mine.complete(result);
            // The two-argument remove only clears this caller's own future, never a newer one
            // registered under the same key.
            NO_PREVIEW_RUNNING.remove(key, mine);
        }
        return result;
    }

    /** Keyed on the file's stat so a re-edited same-name file invalidates. */
    private static final java.util.concurrent.ConcurrentHashMap<String,
            java.lang.ref.SoftReference<java.awt.image.BufferedImage>> NO_PREVIEW =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Single-flight registry for {@link #decodeWithoutPreview}. */
    private static final java.util.concurrent.ConcurrentHashMap<String,
            java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage>>
            NO_PREVIEW_RUNNING = new java.util.concurrent.ConcurrentHashMap<>();

    /** @param halfSize 2x2-bin the demosaic; {@code false} = full sensor resolution. */
    private static java.awt.image.BufferedImage decode(File file, boolean halfSize) {
        if (file == null || !file.isFile() || !isAvailable()) return null;
        if (!RawPreviewExtractor.isRawFile(file)) return null;
        if (!canDecode(file)) return null;

        LibRaw r = null;
        libraw_processed_image_t img = null;
        final long t0 = System.nanoTime();
        try {
            r = new LibRaw();
            // 8-bit output for the RGB int[] conversion.
            r.imgdata().params().output_bps(8);
            if (halfSize) r.imgdata().params().half_size(1);
            // Camera white balance, no automatic brightening.
            r.imgdata().params().use_camera_wb(1);
            r.imgdata().params().no_auto_bright(1);

            // The params above must be set before open_file and processing so they take effect.
            int rc = r.open_file(file.getAbsolutePath());
            if (rc != 0) {
                // Open, unpack and process failures mark the file as failed so it is not retried.
                // The megapixel skip and an empty output image below do not.
                FAILED.add(failKey(file));
                log.debug("[raw-decoder] " + file.getName() + ": open rc=" + rc
                        + " (camera likely newer than the bundled LibRaw) — keeping preview");
                return null;
            }
            // Skip bodies above the megapixel ceiling; half-size allows four times as many.
            long pixels = (long) r.imgdata().sizes().raw_width()
                        * r.imgdata().sizes().raw_height();
            // Integer division truncates, e.g. 8256x5504 = 45,441,024 pixels gives 45 MP. A body
            // of 80.9 MP therefore rounds to 80 and passes the full-size cap.
            long mp = pixels / 1_000_000L;
            // The cap is 80 MP at full size and 320 MP at half size, since half size halves each
            // side and leaves about a quarter of the pixels.
            long cap = halfSize ? MAX_MEGAPIXELS * 4 : MAX_MEGAPIXELS;
            if (mp > cap) {
                log.debug("[raw-decoder] " + file.getName() + ": " + mp
                        + " MP exceeds the " + MAX_MEGAPIXELS + " MP ceiling — keeping preview");
                // The file is not added to FAILED, so a half-size request for it can still go
                // ahead.
                return null;
            }

            rc = r.unpack();
            if (rc != 0) {
                FAILED.add(failKey(file));
                log.debug("[raw-decoder] " + file.getName() + ": unpack rc=" + rc);
                return null;
            }
            rc = r.dcraw_process();
            if (rc != 0) {
                FAILED.add(failKey(file));
                log.debug("[raw-decoder] " + file.getName() + ": process rc=" + rc);
                return null;
            }

            img = r.dcraw_make_mem_image();
            if (img == null || img.isNull()) return null;

            int w = img.width() & 0xFFFF;
            int h = img.height() & 0xFFFF;
            int colors = img.colors();
            int bits = img.bits();
            // toBufferedImage only understands 8-bit RGB or 8-bit gray layouts; anything else
            // keeps the preview.
            if (w <= 0 || h <= 0 || bits != 8 || (colors != 3 && colors != 1)) {
                log.debug("[raw-decoder] " + file.getName() + ": unexpected output "
                        + w + "x" + h + " colors=" + colors + " bits=" + bits);
                return null;
            }

            BufferedImage bi = toBufferedImage(img, w, h, colors);
            if (bi != null && log.isDebugEnabled()) {
                double ms = (System.nanoTime() - t0) / 1_000_000.0;
                log.debug(String.format("[raw-decoder] %s: %dx%d in %.0f ms",
                        file.getName(), w, h, ms));
            }
            return bi;
        } catch (Throwable t) {
            log.debug("[raw-decoder] " + file.getName() + ": " + t);
            return null;
        } finally {
            if (img != null) {
                // The processed image buffer is freed on every path, and before the LibRaw handle
                // is recycled and closed.
                try { LibRaw.dcraw_clear_mem(img); } catch (Throwable ignore) {}
            }
            if (r != null) {
                try { r.recycle(); } catch (Throwable ignore) {}
                try { r.close(); } catch (Throwable ignore) {}
            }
        }
    }

    /** Convert a LibRaw {@code libraw_processed_image_t} into a
     *  {@link BufferedImage#TYPE_INT_RGB} image. Pixels are laid out row-major
     *  {@code R, G, B, R, G, B, …} for {@code colors == 3} and one byte per pixel for
     *  {@code colors == 1} (broadcast to grayscale). */
    private static BufferedImage toBufferedImage(libraw_processed_image_t img, int w, int h, int colors) {
        BytePointer p = img.data();
        if (p == null || p.isNull()) return null;
        long total = (long) w * h * colors;
        // Within the megapixel caps the byte count stays well inside int range, e.g. 80 MP × 3 =
        // 240,000,000.
        byte[] px = new byte[(int) total];
        // capacity(total) bounds the native pointer so get() copies exactly total bytes into px.
        p.capacity(total).get(px);

        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] rowRgb = new int[w];
        for (int y = 0; y < h; y++) {
            int base = y * w * colors;
            if (colors == 3) {
                for (int x = 0; x < w; x++) {
                    int r = px[base    ] & 0xFF;
                    int g = px[base + 1] & 0xFF;
                    int b = px[base + 2] & 0xFF;
                    // Packed as 0xRRGGBB; TYPE_INT_RGB has no alpha, so the top byte is unused.
                    rowRgb[x] = (r << 16) | (g << 8) | b;
                    base += 3;
                }
            } else {
                for (int x = 0; x < w; x++) {
                    int v = px[base++] & 0xFF;
                    rowRgb[x] = (v << 16) | (v << 8) | v;
                }
            }
            out.setRGB(0, y, w, 1, rowRgb, 0, w);
        }
        return out;
    }
}
