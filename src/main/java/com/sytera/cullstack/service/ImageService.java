package com.sytera.cullstack.service;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; every cache, pool, gate and counter below is shared by the whole process, so
 * any change to them affects all callers at once.
 */
public final class ImageService {

    private static final Logger log = LoggerFactory.getLogger(ImageService.class);

    /**
     * Public read of the fixed edge, so callers can size grid cells to the same square the
     * generators fit thumbnails into.
     */
    public static int thumbnailSize()  { return THUMBNAIL_SIZE; }

    /**
     * Every generator fits thumbnails inside a square of this edge. Disk names hash the path, time
     * and length (or the key) but not this size, so raising CACHE_VERSION is what makes PNGs
     * written at an older size unreachable.
     */
    private static final int THUMBNAIL_SIZE = 150;

    /** In-memory thumbnail cache cap while thumbnails are also saved to disk. */
    private static final int CACHE_MAX = 600;
    /** In-memory thumbnail cache cap while nothing is saved to disk. */
    private static final int CACHE_MAX_FREE = 3000;
    /** Disk cache — PNG files. */
    private static final java.io.File DISK_CACHE_DIR =
            new java.io.File(System.getProperty("user.home"), ".cullstack/thumbs");

    /**
     * Salts the disk-cache key so thumbnails written by an older build are
     * ignored instead of being reused.
     */
    private static final String CACHE_VERSION = "v4";

    static {
        // Runs once at class load. A failure is swallowed, and later PNG writes into a missing
        // directory then fail inside saveToDiskCache, which reports false, so thumbnails stay in
        // memory only.
        try { DISK_CACHE_DIR.mkdirs(); } catch (Exception ignored) {}
    }

    // Access-ordered LRU; every map operation holds the CACHE monitor, so a
    // get() also refreshes recency. Values are SoftReferences, so thumbnails
    // no longer referenced elsewhere can be collected and re-read from disk.
    private static final LinkedHashMap<String, SoftReference<javafx.scene.image.Image>> CACHE =
            new LinkedHashMap<>(CACHE_MAX + 1, 0.75f, true) {
                // LinkedHashMap calls this after each put and removes at most one eldest entry.
                // The cap is read again from savesThumbnails on every call, so when the gate drops
                // the cap from 3000 to 600 the map shrinks by one entry per insertion, not all at
                // once.
                @Override protected boolean removeEldestEntry(Map.Entry<String, SoftReference<javafx.scene.image.Image>> e) {
                    return size() > (savesThumbnails() ? CACHE_MAX : CACHE_MAX_FREE);
                }
            };

    /** {@code ~/.cullstack/cache/} — the root of cached remote files. */
    private static final String DOWNLOADS_ROOT =
            new java.io.File(System.getProperty("user.home"), ".cullstack/cache").getAbsolutePath();

    /** Local images at or above this size skip the full-decode thumbnail fallback. */
    private static final long LARGE_IMAGE_BYTES = 40L * 1024 * 1024;

    // Thumbnail generation statistics, logged every 100 thumbnails.
    private static final AtomicLong TH_EMBEDDED = new AtomicLong();
    private static final AtomicLong TH_FULL = new AtomicLong();
    private static final AtomicLong TH_SUBSAMPLED = new AtomicLong();
    private static final AtomicLong TH_FAILED = new AtomicLong();
    /**
     * Only some success paths add elapsed time (the RAW branch does not), and maybeLogThumbStats
     * divides this total by the number of successes to print an average.
     */
    private static final AtomicLong TH_TIME_NS = new AtomicLong();

    private ImageService() {}

    /** The memory-cache entry for a file as currently stored, or null. */
    public static Image cachedThumbnail(File file) {
        // The key joins the absolute path and lastModified, so an edited file misses here and its
        // caller falls through to the disk, index and decode steps.
        String key = cacheKey(file);
        synchronized (CACHE) {
            var ref = CACHE.get(key);
            if (ref != null) {
                Image img = ref.get();
                if (img != null) return img;
                // A reference the garbage collector has cleared is removed, so the dead key does
                // not take a slot in the LRU bound.
                CACHE.remove(key);
            }
        }
        return null;
    }

    /** Replace a file's thumbnail with one scaled from an already-decoded image. */
    public static void refreshThumbnailFrom(File file, BufferedImage decoded) {
        if (file == null || decoded == null) return;
        try {
            // Thumbnailator keeps the aspect ratio inside the square; e.g. a 6000×4000 decode
            // becomes 150×100.
            BufferedImage small = Thumbnails.of(decoded).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            if (small == null) return;
            Image img = SwingFXUtils.toFXImage(small, null);
            if (img.isError()) return;
            // The memory entry is replaced before the disk write. No index entry is written and no
            // listener is called here, unlike publishThumbnail.
            synchronized (CACHE) { CACHE.put(cacheKey(file), new SoftReference<>(img)); }
            saveToDiskCache(diskCacheFile(file), img);
        } catch (Exception e) {
            log.debug("[thumb] refresh from decode failed for " + file.getName() + ": " + e);
        }
    }

    public static Image createThumbnail(File file) { return createThumbnail(file, true); }

    /**
     * Looks in memory, then this file's own PNG, then the stable-key index, and decodes only after
     * all three miss. With persist false, which the remote path uses for files it resolved, the
     * generated thumbnail stays out of the path-keyed PNG and the index; that caller then stores
     * it under its remote key.
     */
    private static Image createThumbnail(File file, boolean persist) {
        String key = cacheKey(file);

        Image cached = cachedThumbnail(file);
        if (cached != null) return cached;

        // Check disk cache next
        File diskFile = diskCacheFile(file);
        // A readable PNG found here is also written to the index under the file's stable key, size
        // and time, so later lookups through thumbFromIndex with those values can reach it.
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    indexThumb(StableKey.of(file), file.length(), file.lastModified(), diskFile);
                    return img;
                }
            } catch (Exception ignored) {}
        }

        // A thumbnail indexed under the file's stable key.
        String stable = StableKey.of(file);
        // Reached only when this file's own PNG is missing or unreadable. A hit is put in memory
        // under the path key but is not copied to this file's PNG name.
        Image indexed = thumbFromIndex(stable, file.length(), file.lastModified());
        if (indexed != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(indexed)); }
            return indexed;
        }

        // A null result means every decoder failed. Nothing is cached, so the next request for the
        // same file runs the full decode again.
        Image generated = generateThumbnail(file);
        if (generated != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(generated)); }
            // Only a thumbnail actually saved to disk is indexed.
            if (persist && saveToDiskCache(diskFile, generated)) {
                indexThumb(stable, file.length(), file.lastModified(), diskFile);
            }
            // Record the image's natural dimensions.
            int[] dims = Dimensions.measure(file);
            // Dimensions are measured only after a fresh decode, so memory, disk and index hits
            // skip this extra header read. The two values are recorded under the stable key with
            // the file's current size and time.
            if (dims != null) {
                Dimensions.record(stable, file.length(), file.lastModified(), dims[0], dims[1]);
            }
        }
        return generated;
    }

    /**
     * Decode a local image's gallery thumbnail WITHOUT touching the caches.
     * The returned image is not retained.
     */
    public static Image decodeThumbnailUncached(File file) {
        // Skips every cache lookup and write, but still counts toward the generation statistics
        // that generateThumbnail keeps.
        return generateThumbnail(file);
    }

    /**
     * Thumbnail-sized {@link BufferedImage} for a local file — decoded with NO
     * caching and NO JavaFX. Returns {@code null} when no preview can be
     * obtained.
     */
    public static BufferedImage decodeThumbnailBuffered(File f) {
        // A missing or unreadable file gives null before any decoder runs. Later failures of any
        // kind, Errors included, are caught by the Throwable handler and also become null.
        if (f == null || !f.exists() || !f.canRead()) return null;
        try {
            // HEIC: native decoder first; fall back to sips.
            if (isHeicFile(f)) {
                // The native bytes are read back through ImageIO and returned as decoded, with no
                // fit to the 150 px square; the sips fallback below is subsampled and fitted.
                byte[] thumb = HeicDecoder.decode(f, 450, false);
                if (thumb != null) {
                    BufferedImage heicThumb = ImageIO.read(new java.io.ByteArrayInputStream(thumb));
                    if (heicThumb != null) return heicThumb;
                }
                // The temporary JPEG made by sips is deleted in the finally block, even when
                // subsampling throws.
                File tmp = convertHeicToTempJpeg(f);
                if (tmp != null) {
                    try { return subsampledThumbnail(tmp); }
                    finally { tmp.delete(); }
                }
                return null;
            }
            // Formats handled by the native decoder; fall through to FFmpeg for
            // WebP only if it isn't available or fails.
            if (isImageIoOnlyFormat(f)) {
                // For these extensions a null native result falls through: WebP goes on to FFmpeg
                // below, and the other listed extensions go on to the embedded-thumbnail and
                // subsampled ImageIO attempts.
                BufferedImage native_ = nativeDecodeBuffered(f, 450, /*upright*/ false);
                if (native_ != null) return native_;
            }
            if (isWebpFile(f)) return decodeWebpBuffered(f);
            if (RawPreviewExtractor.isRawFile(f)) return rawThumbnailBuffered(f);
            // An embedded thumbnail needs no decode of the main image, so it is tried first;
            // subsampledThumbnail runs only when the file has none or it was rejected.
            BufferedImage emb = embeddedPreviewThumbnail(f);
            return emb != null ? emb : subsampledThumbnail(f);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Decode a RAW file's sensor data; {@code null} when no decoder can render it. */
    private static BufferedImage rawWithoutPreview(File f) {
        return RawDecoder.decodeWithoutPreview(f);
    }

    /**
     * Decode the real sensor data when the preview is only a scrap AND a decoder
     * is available that claims this camera; otherwise {@code null}.
     */
    private static BufferedImage decodeOverTinyPreview(File f, byte[] preview) {
        if (!RawPreviewExtractor.isTinyPreview(preview)) return null;
        // Both conditions must hold. A null from this method tells callers to keep using the
        // preview bytes they already have.
        if (!RawDecoder.isAvailable() || !RawDecoder.canDecode(f)) return null;
        return rawWithoutPreview(f);
    }

    /**
     * The scale factor is the smaller of the two bound ratios, capped at 1, so images are never
     * enlarged, and bounds below 1 are raised to 1. E.g. 6000×4000 into 150×150 gives s = 0.025
     * and 150×100. If Thumbnailator throws, the unscaled input is returned.
     */
    private static BufferedImage fitWithin(BufferedImage image, double maxW, double maxH) {
        if (image == null) return null;
        double s = Math.min(1.0, Math.min(Math.max(1, maxW) / image.getWidth(),
                                          Math.max(1, maxH) / image.getHeight()));
        if (s >= 1.0) return image;
        try {
            return Thumbnails.of(image)
                    .size((int) Math.max(1, Math.round(image.getWidth() * s)),
                          (int) Math.max(1, Math.round(image.getHeight() * s)))
                    .asBufferedImage();
        } catch (IOException e) { return image; }
    }

    /**
     * Thumbnail of a RAW file from its embedded preview, or from the sensor data
     * when it has none. Honours the preview's orientation.
     */
    private static BufferedImage rawThumbnailBuffered(File f) throws IOException {
        return rawThumbnailBuffered(f, 1);
    }

    /** Longest edge of an encoded image, or 0 when it cannot be read. */
    private static int longEdge(byte[] imageBytes) {
        try (javax.imageio.stream.ImageInputStream in =
                     ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(imageBytes))) {
            var readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return 0;
            ImageReader r = readers.next();
            try {
                // Both flags are true (seek forward only, ignore metadata), and only the header
                // size of the first image is asked for, so no pixels are decoded.
                r.setInput(in, true, true);
                return Math.max(r.getWidth(0), r.getHeight(0));
            } finally { r.dispose(); }
        } catch (Exception e) { return 0; }
    }

    /**
     * @param detail multiplies the thumbnail edge the preview is subsampled
     *               towards; a larger value decodes more of the preview.
     */
    private static BufferedImage rawThumbnailBuffered(File f, int detail) throws IOException {
        // Tries a preview chosen by extractTargetedPreview, drops it when its long edge is under
        // 150, then tries the largest preview, and decodes the sensor data only when there is no
        // preview at all. With detail 2, as generateThumbnail passes, a 3000×2000 preview gets sub
        // = 2000 / 300 = 6 and decodes to 500×334.
        byte[] preview = null;
        try (RangeReader rr = RangeReader.of(f)) {
            // A failure opening or reading the range reader leaves preview null, so the
            // largest-preview attempt below runs instead.
            preview = RawPreviewExtractor.extractTargetedPreview(rr, 300);
        } catch (Exception ignored) {}
        // A preview that cannot fill a thumbnail cell is not used.
        if (preview != null && longEdge(preview) < THUMBNAIL_SIZE) preview = null;
        if (preview == null) preview = RawPreviewExtractor.extractLargestPreview(f);
        if (preview == null) {
            // No preview at all: decode the sensor data.
            BufferedImage full = rawWithoutPreview(f);
            if (full == null) return null;
            // Here s brings the shorter edge to 150, and fitWithin gets the image's own size times
            // s as bounds. E.g. 6000×4000 gives s = 0.0375 and a 225×150 result; generateThumbnail
            // later fits it into the 150 square.
            double s = THUMBNAIL_SIZE / (double) Math.min(full.getWidth(), full.getHeight());
            return fitWithin(full, full.getWidth() * s, full.getHeight() * s);
        }
        BufferedImage img = null;
        try (javax.imageio.stream.ImageInputStream in =
                     ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(preview))) {
            var readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader r = readers.next();
                try {
                    r.setInput(in, true, true);
                    int w = r.getWidth(0), h = r.getHeight(0);
                    // A small preview whose shape differs from the sensor image's
                    // is replaced by a sensor decode.
                    if (Math.max(w, h) < THUMBNAIL_SIZE * 2) {
                        // Only previews under 300 px on their long edge reach this check, so a
                        // full-size preview never leads to the slower sensor decode.
                        int[] declared = RawDecoder.imageDimensions(f);
                        if (declared != null
                                && !RawPreviewExtractor.sameShape(w, h, declared[0], declared[1])) {
                            BufferedImage raw = rawWithoutPreview(f);
                            if (raw != null) {
                                double s = THUMBNAIL_SIZE / (double) Math.min(raw.getWidth(), raw.getHeight());
                                return fitWithin(raw, raw.getWidth() * s, raw.getHeight() * s);
                            }
                        }
                    }
                    // Integer division rounds the factor down, so the decoded short edge stays at
                    // or above 150 × detail whenever the preview has that many pixels.
                    int sub = Math.max(1, Math.min(r.getWidth(0), r.getHeight(0)) / (THUMBNAIL_SIZE * detail));
                    ImageReadParam p = r.getDefaultReadParam();
                    if (sub > 1) p.setSourceSubsampling(sub, sub, 0, 0);
                    img = r.read(0, p);
                } finally { r.dispose(); }
            }
        } catch (Exception ignored) {}
        // Fall back to a full decode of the preview.
        if (img == null) img = ImageIO.read(new java.io.ByteArrayInputStream(preview));
        if (img == null) return null;
        // The RAW container's orientation is read first and the preview's own EXIF after it; a
        // value of 1 or less leaves the image as decoded.
        int o = rawOrientation(f, preview);
        return o > 1 ? applyExifOrientation(img, o) : img;
    }

    /**
     * Whether no index entry still uses a thumbnail file. When the index cannot
     * be read the file counts as unshared.
     */
    private static boolean unshared(java.io.File diskFile) {
        try {
            // Any failure reading the index counts as no users, so callers go ahead and delete the
            // PNG.
            return CacheStore.get().thumbFileUsers(diskFile.getName()) == 0;
        } catch (Exception e) { return true; }
    }

    /**
     * Drop a cache key and delete its thumbnail unless another key still shares
     * it.
     *
     * @return 1 when a thumbnail was actually deleted
     */
    private static int forgetIndexed(String cacheKey) {
        // The key's index mapping is removed before the user count is taken, so the count covers
        // only other keys. A file still listed for another key stays on disk, and 0 is returned.
        if (cacheKey == null || cacheKey.isEmpty()) return 0;
        try {
            CacheStore store = CacheStore.get();
            String name = store.thumbFileFor(cacheKey);
            store.forgetThumbFile(cacheKey);
            if (name == null || store.thumbFileUsers(name) > 0) return 0;
            return new java.io.File(DISK_CACHE_DIR, name).delete() ? 1 : 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Release the indexed thumbnails of an item (a folder releases those beneath
     * it) and delete the files no longer used.
     *
     * @return thumbnail files deleted
     */
    public static int releaseThumbs(FileItem item) {
        if (item == null) return 0;
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return 0;
        int deleted = 0;
        try {
            // Local items pass the platform separator and remote ones '/', together with whether
            // the item is a folder. Each file name the index returns is deleted here, and only
            // successful deletes are counted.
            String separator = item.isLocal() ? File.separator : "/";
            for (String name : CacheStore.get().releaseThumbs(key, separator, item.isDirectory())) {
                if (new File(DISK_CACHE_DIR, name).delete()) deleted++;
            }
        } catch (Exception e) {
            log.debug("[thumb] release failed for " + key + ": " + e.getMessage());
        }
        return deleted;
    }

    static File thumbCacheDir() {
        return DISK_CACHE_DIR;
    }

    /**
     * Record a saved thumbnail in the shared index, deleting the file the key
     * pointed at before when nothing else uses it. Files under the download
     * cache are not indexed.
     */
    static void indexThumb(String stableKey, long size, long mtime, File diskFile) {
        // Empty keys, a missing file or a size of 0 or less are ignored; thumbFromIndex applies
        // the same size rule, so zero-length files never enter or match the index.
        if (stableKey == null || stableKey.isEmpty() || diskFile == null || size <= 0) return;
        // A stable key that begins with the download-cache root is skipped, so copies resolved
        // into that directory get no index entries of their own. Remote thumbnails reach the index
        // through indexRemoteThumb under the remote item's key.
        if (stableKey.startsWith(DOWNLOADS_ROOT)) return;
        try {
            CacheStore store = CacheStore.get();
            // The previous file name is read before the put. When the key now points at a
            // different PNG, the old one is deleted, but only when no key uses it any more.
            String previous = store.thumbFileFor(stableKey);
            store.putThumbFile(stableKey, size, mtime, diskFile.getName());
            if (previous != null && !previous.equals(diskFile.getName()) && store.thumbFileUsers(previous) == 0) {
                new File(DISK_CACHE_DIR, previous).delete();
            }
        } catch (Exception e) {
            log.debug("[thumb] not indexed for " + stableKey + ": " + e.getMessage());
        }
    }

    /** A thumbnail indexed for the item's stable key, cached under the item's keys. */
    public static Image carriedThumbnail(FileItem item) {
        if (item == null || item.isDirectory()) return null;
        long size = item.getSize();
        // Local items use the file's current lastModified rather than the item's stored time, the
        // same value createThumbnail indexes with, so a local lookup can match those entries.
        long mtime = item.isLocal() && item.getLocalFile() != null
                ? item.getLocalFile().lastModified() : item.getLastModified();
        Image img = thumbFromIndex(StableKey.of(item), size, mtime);
        // A hit is copied to memory, and to disk under each item key, so later lookups for the
        // item do not read the index again.
        if (img != null) cacheUnderThumbKeys(item, img);
        return img;
    }

    /**
     * Each key gets a memory and a disk copy through cacheThumbnailByKey, but no listener is
     * called; publishThumbnail is the path that notifies.
     */
    public static void cacheUnderThumbKeys(FileItem item, Image img) {
        if (img == null || img.isError()) return;
        for (String key : thumbKeysFor(item)) {
            cacheThumbnailByKey(key, img);
        }
    }

    public static String mobileThumbKey(FileItem item) {
        // Null when the item is not mobile or lacks a profile id or path. Size and time are part
        // of the key, so a changed mobile file gets a new key instead of its old thumbnail.
        if (item == null || !item.isMobile() || item.getProfileId() == null || item.getMobilePath() == null) {
            return null;
        }
        return "mobile|" + item.getProfileId() + "|" + item.getMobilePath() + "|" + item.getSize() + "|"
                + item.getLastModified();
    }

    /** The memory-cache keys an item's thumbnail is stored under. */
    public static List<String> thumbKeysFor(FileItem item) {
        List<String> keys = new ArrayList<>(2);
        // Folders and Photos items get an empty list, so caching under their keys does nothing.
        if (item == null || item.isDirectory() || item.isPhotos()) return keys;
        if (item.isLocal()) {
            // A local item uses the same path@mtime key that createThumbnail stores under, so the
            // two share memory entries.
            if (item.getLocalFile() != null) keys.add(cacheKey(item.getLocalFile()));
            return keys;
        }
        if (item.isMobile()) {
            String key = mobileThumbKey(item);
            if (key != null) keys.add(key);
            return keys;
        }
        String key = remoteThumbKey(item);
        if (key != null) keys.add(key);
        return keys;
    }

    /** The indexed thumbnail for a stable key at this size and time, or null. */
    static Image thumbFromIndex(String stableKey, long size, long mtime) {
        if (stableKey == null || stableKey.isEmpty() || size <= 0) return null;
        try {
            CacheStore store = CacheStore.get();
            // The lookup passes the key, size and time together; a null name ends the search
            // without reading any file.
            String name = store.thumbFile(stableKey, size, mtime);
            if (name == null) return null;
            File diskFile = new File(DISK_CACHE_DIR, name);
            if (!diskFile.isFile()) return null;
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (img.isError()) return null;
                // After a successful read the entry is written again with the same key, size, time
                // and name it was found under.
                store.putThumbFile(stableKey, size, mtime, name);
                return img;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasThumbnail(FileItem item) {
        if (item == null || item.isDirectory()) return false;
        if (item.isLocal()) {
            File local = item.getLocalFile();
            // File.length returns 0 for a missing file, so a zero length covers both a missing and
            // an empty PNG and no separate existence check is needed.
            return local != null && (cachedThumbnail(local) != null || diskCacheFile(local).length() > 0);
        }
        // Remote items count only a PNG on disk under their remote key; an entry held in memory
        // alone does not count here.
        return thumbnailBytesFor(item) > 0;
    }

    /** An extra disk-cache salt for .mov names. */
    private static String movSalt(String name) {
        // Names ending in .mov, in any case, add a second salt to the hashed text, so their PNG
        // names differ from what the same inputs would give without it; all other names add
        // nothing.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".mov") ? "|mov2" : "";
    }

    /**
     * MD5 over the version, the .mov salt, the absolute path, lastModified and length gives a
     * 32-character hex name plus .png. Any change to the file's time or size yields a new name,
     * and the old PNG is no longer reached through this file.
     */
    private static File diskCacheFile(File file) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((CACHE_VERSION + movSalt(file.getName()) + "|"
                    + file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length())
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // The %02x format keeps leading zeros, so every byte becomes exactly two hex
            // characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, hex + ".png");
        } catch (Exception e) {
            return new File(DISK_CACHE_DIR, Integer.toHexString(file.getAbsolutePath().hashCode()) + ".png");
        }
    }

    /** Whether thumbnails are saved to disk; true when the gate cannot be asked. */
    static boolean savesThumbnails() {
        try {
            // Read on every call, including inside the LRU eviction hook, so the answer can change
            // between two puts.
            return FeatureGate.backgroundCaching();
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean saveToDiskCache(File diskFile, Image img) {
        // With saving off nothing reaches disk, and callers that index only after a true result
        // leave the index untouched as well.
        if (!savesThumbnails()) return false;
        try {
            // SwingFXUtils.fromFXImage can return null when the image gives no pixel reader; that
            // counts as a failed save.
            BufferedImage buffered = SwingFXUtils.fromFXImage(img, null);
            if (buffered == null) return false;
            // ImageIO.write returns false when no PNG writer is found. The eviction request runs
            // only after a file was actually written.
            if (!ImageIO.write(buffered, "png", diskFile)) return false;
            CacheEvictor.enforceCapAsync();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Image cachedThumbnailByKey(String cacheKey) {
        // Same lookup as cachedThumbnail but for any key string, local, remote or sized; a cleared
        // reference is dropped on the way.
        if (cacheKey == null) return null;
        synchronized (CACHE) {
            SoftReference<Image> ref = CACHE.get(cacheKey);
            if (ref != null) {
                Image img = ref.get();
                if (img != null) return img;
                CACHE.remove(cacheKey);
            }
        }
        return null;
    }

    /**
     * Like {@link #cachedThumbnailByKey} but also checks the disk cache on a
     * memory miss.
     */
    public static Image loadThumbnailByKey(String cacheKey) {
        // A null key, as thumbnailForAsync passes for mobile and Photos items, returns null, so
        // those items always go on to a fetch.
        if (cacheKey == null) return null;
        Image cached = cachedThumbnailByKey(cacheKey);
        if (cached != null) return cached;
        // The PNG name hashes the key string itself, not a file's path, time and length as
        // diskCacheFile does for local files.
        File diskFile = diskCacheFileForKey(cacheKey);
        if (!diskFile.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(diskFile)) {
            Image img = new Image(fis);
            if (img.isError()) return null;
            synchronized (CACHE) { CACHE.put(cacheKey, new SoftReference<>(img)); }
            // Only keys of the rthumb| form reach the index; any other key parses to null and is
            // just kept in memory.
            indexRemoteThumb(cacheKey, diskFile);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearMemoryThumbnails() {
        // Memory entries only; disk PNGs and the index stay, so later lookups fill the memory map
        // again from disk.
        synchronized (CACHE) { CACHE.clear(); }
    }

    /**
     * Forget everything cached for an item: memory entries, unshared disk
     * thumbnails and, unless the item is pinned offline, its cached download.
     *
     * @return entries removed
     */
    public static int forgetCached(FileItem item) {
        if (item == null || item.isDirectory()) return 0;
        // The stable-key index entry is removed first and its PNG deleted if no other key uses it;
        // the path- or remote-keyed PNG below is checked separately and can add a second count.
        int removed = forgetIndexed(StableKey.of(item));
        if (item.isLocal() && item.getLocalFile() != null) {
            File local = item.getLocalFile();
            String key = cacheKey(local);
            synchronized (CACHE) {
                // Also removes sized variants such as the @frame entries that createVideoFrame
                // adds, because those keys start with this key followed by '@'.
                CACHE.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "@"));
            }
            File disk = diskCacheFile(local);
            if (unshared(disk) && disk.delete()) removed++;
            return removed;
        }
        String key = remoteThumbKey(item);
        if (key != null) {
            synchronized (CACHE) {
                CACHE.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "@"));
            }
            File disk = diskCacheFileForKey(key);
            if (unshared(disk) && disk.delete()) removed++;
        }
        // Items pinned for offline use keep their downloaded copy; only the thumbnails removed
        // above are counted.
        if (OfflinePins.get().protects(item)) return removed;
        // The number FileResolver.forgetCached reports is added to the thumbnail count.
        return removed + FileResolver.forgetCached(item);
    }

    /**
     * Drop the cached thumbnails of a file (or, with {@code tree}, of everything
     * beneath a folder) that is being replaced. A folder's entries are dropped
     * from memory only.
     */
    public static void forgetReplaced(java.io.File file, boolean tree) {
        if (file == null) return;
        String path = file.getAbsolutePath();
        // For a tree the prefix is the folder path with a trailing separator, so '/a/b' clears
        // '/a/b/x.jpg@…' but not '/a/bc.jpg@…'. For one file it is 'path@', which matches every
        // time and every sized variant of that path.
        String prefix = tree
                ? (path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator)
                : path + "@";
        synchronized (CACHE) {
            CACHE.keySet().removeIf(k -> k.startsWith(prefix));
        }
        if (tree) return;
        try {
            // The PNG name hashes the file's time and length as they are on disk at the moment of
            // the call, so only the PNG of that state is found and deleted.
            java.io.File disk = diskCacheFile(file);
            if (disk.isFile() && unshared(disk)) disk.delete();
        } catch (RuntimeException e) {
            log.debug("[thumb] replaced " + file.getName() + ": " + e);
        }
    }

    /** Store a thumbnail in memory and on disk under a key. */
    public static void cacheThumbnailByKey(String cacheKey, Image img) {
        if (cacheKey == null || img == null || img.isError()) return;
        // Memory first, then disk; the index is updated only when the PNG was written, and only
        // for keys in rthumb| form.
        synchronized (CACHE) { CACHE.put(cacheKey, new SoftReference<>(img)); }
        File diskFile = diskCacheFileForKey(cacheKey);
        if (saveToDiskCache(diskFile, img)) indexRemoteThumb(cacheKey, diskFile);
    }

    /** Record a remote (cloud) thumbnail in the shared thumbnail index, keyed by
     *  the cache-key components embedded in the {@code rthumb|} format. */
    private static void indexRemoteThumb(String cacheKey, File diskFile) {
        RemoteThumbKey parts = RemoteThumbKey.parse(cacheKey);
        if (parts != null) indexThumb(parts.key(), parts.size(), parts.mtime(), diskFile);
    }

    /** The components recoverable from a {@code rthumb|<key>|<size>|<mtime>} key. */
    record RemoteThumbKey(String key, long size, long mtime) {
        /**
         * E.g. 'rthumb|host/p|a.jpg|2048|1234' splits at the last two bars into key
         * 'host/p|a.jpg', size 2048 and time 1234. Scanning from the right lets the key itself
         * contain '|'.
         */
        static RemoteThumbKey parse(String cacheKey) {
            if (cacheKey == null || !cacheKey.startsWith("rthumb|")) return null;
            int mEnd = cacheKey.lastIndexOf('|');
            // sEnd searches only left of the last bar; a key with a single bar after the tag
            // leaves sEnd at or before the tag and is rejected below.
            int sEnd = mEnd <= 0 ? -1 : cacheKey.lastIndexOf('|', mEnd - 1);
            // sEnd must be a real separator past the "rthumb" tag — guards a
            // degenerate two-part key (no <key> component) from a bogus substring.
            if (sEnd <= "rthumb".length()) return null;
            try {
                // A size or time that is not a number fails parsing, and the key is treated as not
                // remote.
                long mt = Long.parseLong(cacheKey.substring(mEnd + 1));
                long sz = Long.parseLong(cacheKey.substring(sEnd + 1, mEnd));
                String key = cacheKey.substring("rthumb|".length(), sEnd);
                return key.isEmpty() ? null : new RemoteThumbKey(key, sz, mt);
            } catch (NumberFormatException ignored) { return null; }
        }
    }

    // ── Listener-based thumbnail delivery ────────────────────────────────────
    // Listeners are notified with the cache key whenever a thumbnail is
    // published. The CopyOnWriteArrayList allows adding and removing while
    // another thread notifies.
    private static final List<BiConsumer<String, Image>> THUMB_LISTENERS =
            new CopyOnWriteArrayList<>();

    /** Register a listener fired when a thumbnail is published. Pair with
     *  {@link #removeThumbnailListener}. */
    public static void addThumbnailListener(BiConsumer<String, Image> l) {
        // Null listeners are ignored. The same listener added twice is called twice, and remove
        // drops only its first occurrence.
        if (l != null) THUMB_LISTENERS.add(l);
    }
    public static void removeThumbnailListener(BiConsumer<String, Image> l) {
        THUMB_LISTENERS.remove(l);
    }

    /** A local file's thumbnail key, so callers don't need the private
     *  {@link #cacheKey}. */
    public static String localThumbKey(File file) {
        return file == null ? null : cacheKey(file);
    }

    /** Put a local file's already-loaded thumbnail into the memory cache and
     *  notify the listeners. */
    public static void publishThumbnailFor(File file, Image img) {
        if (file == null || img == null || img.isError()) return;
        // Memory only: no disk write or index entry, unlike publishThumbnail, but listeners are
        // still notified below.
        synchronized (CACHE) { CACHE.put(cacheKey(file), new SoftReference<>(img)); }
        notifyThumb(cacheKey(file), img);
    }

    private static void notifyThumb(String cacheKey, Image img) {
        // Listeners run on the publishing thread in the order they were added. An exception from
        // one is swallowed, so the rest still run.
        for (BiConsumer<String, Image> l : THUMB_LISTENERS) {
            try { l.accept(cacheKey, img); } catch (Exception ignored) {}
        }
    }

    /**
     * Keep a remote image's decoded pixels as its thumbnail when none is cached
     * yet. Local, video, Photos and mobile items are skipped, as are images
     * smaller than a thumbnail.
     */
    public static void saveThumbnailFrom(FileItem item, BufferedImage decoded) {
        if (item == null || decoded == null || item.isLocal() || item.isVideo()) return;
        if (item.isPhotos() || item.isMobile()) return;
        if (Math.max(decoded.getWidth(), decoded.getHeight()) < THUMBNAIL_SIZE) return;
        String key = remoteThumbKey(item);
        // An existing disk PNG for the remote key wins, so a thumbnail already saved is never
        // overwritten from here.
        if (key == null || thumbnailBytesFor(item) > 0) return;
        // Halve towards the thumbnail size, then scale the remainder.
        BufferedImage img = decoded;
        // E.g. a 4000×3000 decode halves to 2000×1500, 1000×750, 500×375 and 250×187, and stops
        // there because 250 is under 300.
        while (Math.max(img.getWidth(), img.getHeight()) >= THUMBNAIL_SIZE * 2) {
            img = scaledCopy(img, img.getWidth() / 2, img.getHeight() / 2);
        }
        // Continuing the example, s = 150 / 250 = 0.6 gives 150×112. An image whose long edge is
        // exactly 150 gets s = 1 and is not scaled again.
        double s = THUMBNAIL_SIZE / (double) Math.max(img.getWidth(), img.getHeight());
        if (s < 1.0) {
            img = scaledCopy(img, Math.max(1, (int) Math.round(img.getWidth() * s)),
                    Math.max(1, (int) Math.round(img.getHeight() * s)));
        }
        // publishThumbnail stores it in memory and on disk, indexes it and notifies listeners
        // under the remote key.
        publishThumbnail(key, SwingFXUtils.toFXImage(img, null));
    }

    private static BufferedImage scaledCopy(BufferedImage src, int w, int h) {
        // The output is TYPE_INT_RGB, so any transparency in the source is drawn over the black of
        // the new image.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Cache a thumbnail under a key (memory and disk) and notify the listeners. */
    public static void publishThumbnail(String cacheKey, Image img) {
        if (cacheKey == null || img == null || img.isError()) return;
        cacheThumbnailByKey(cacheKey, img);
        notifyThumb(cacheKey, img);
    }

    /** The memory-cache key for a REMOTE item's thumbnail: its stable key, size
     *  and modification time. */
    public static String remoteThumbKey(FileItem item) {
        // Size and time are part of the key, so a remote file that changes maps to a new key and a
        // new disk name instead of its old thumbnail.
        String stable = StableKey.of(item);
        return stable == null || stable.isEmpty() ? null
                : "rthumb|" + stable + "|" + item.getSize() + "|" + item.getLastModified();
    }

    public static Image thumbnailFor(FileItem item) {
        if (item == null || item.isDirectory()) return null;
        // Videos get no image thumbnail here.
        if (item.isVideo()) return null;

        // Whenever the item returns a local file, the synchronous decode and the path@mtime cache
        // are used, whatever the item's source.
        File local = item.getLocalFile();
        if (local != null) {
            long t = System.nanoTime();
            Image img = createThumbnail(local);
            log.debug("[thumb] LOCAL local " + fmt(local.length()) + " of " + fmt(local.length())
                    + " in " + ((System.nanoTime() - t) / 1_000_000) + "ms  " + local.getAbsolutePath());
            return img;
        }

        try {
            // Blocks the caller for up to 120 s. On timeout or failure the caller gets null, but
            // the fetch is not cancelled and can still fill the cache when it finishes.
            return thumbnailForAsync(item).get(120, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the calling thread still sees that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Dedupes in-flight remote thumbnail fetches by cache key, so concurrent
     * callers share a single fetch.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Image>> THUMBS_IN_FLIGHT =
            new ConcurrentHashMap<>();

    /** Decodes remote thumbnails off the awaiting thread. */
    private static final ExecutorService DECODE =
            Crash.fixedPool(Math.max(2, Runtime.getRuntime().availableProcessors()), "thumb-decode");

    /** A second decode pool, for library builds. */
    public static final ExecutorService BUILD_DECODE =
            Crash.fixedPool(Math.max(2, Runtime.getRuntime().availableProcessors()),
                    "thumb-decode-build", 1);

    /** Smallest remote file worth a ranged read. */
    private static final long MIN_RANGED_BYTES = 1024 * 1024;

    /**
     * What the last ranged fetch on this thread pulled over the wire, for the
     * log line. {@code [0]} = bytes, {@code [1]} = requests.
     */
    private static final ThreadLocal<long[]> LAST_RANGED_COST =
            ThreadLocal.withInitial(() -> new long[2]);

    /** Whether a ranged read is worth attempting for this item. */
    private static boolean worthRanging(FileItem item) {
        // Sizes under 1 MiB, including unknown sizes reported as 0 or negative, are never ranged.
        return item != null && item.getSize() >= MIN_RANGED_BYTES;
    }

    /** Bytes of a remote item's thumbnail in the disk cache; 0 when none. */
    public static long thumbnailBytesFor(FileItem item) {
        // Local items always give 0, because their PNG names come from diskCacheFile rather than
        // from a remote key.
        if (item == null || item.isDirectory() || item.isLocal()) return 0;
        String key = remoteThumbKey(item);
        return key == null ? 0 : Math.max(0, diskCacheFileForKey(key).length());
    }

    /**
     * Fetch a remote thumbnail: the server's own thumbnail, then an embedded
     * preview over ranged reads, then a file resolved for thumbnailing and
     * decoded on {@code executor}.
     */
    private static CompletableFuture<Image> fetchRemoteThumbnail(FileItem item, String cacheKey, Executor executor) {
        Image img = null;
        String source = "download";
        long started = System.nanoTime();
        // The per-thread counters are zeroed first, so the log line covers only this fetch;
        // rangedThumbBytes fills them through noteRangedCost on this same thread, which is why it
        // must not move to another thread.
        long[] cost = LAST_RANGED_COST.get();
        cost[0] = 0; cost[1] = 0;
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        String path = RemoteBackends.pathOf(item);
        // When a downloaded copy already exists, the server and ranged attempts are skipped and
        // that copy is decoded instead.
        boolean alreadyCached = FileResolver.cachedFileFor(item) != null;
        String name = item.getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // OneDrive RAW files skip the server thumbnail.
        boolean oneDriveRaw = item.isOneDrive() && dot > 0
                && RawPreviewExtractor.isRawExtension(name.substring(dot + 1));
        // All conditions must hold. A disconnected adapter or missing path goes on to the ranged
        // attempt, which makes the same checks and returns null.
        if (!alreadyCached && !oneDriveRaw && adapter != null && path != null && adapter.isConnected()) {
            try {
                byte[] bytes = adapter.thumbnail(path, THUMBNAIL_SIZE);
                if (bytes != null && bytes.length > 0) {
                    Image server = new Image(new ByteArrayInputStream(bytes));
                    // A server reply that JavaFX cannot decode is ignored rather than cached.
                    if (!server.isError()) {
                        img = server;
                        source = "server";
                        cost[0] = bytes.length;
                    }
                }
            } catch (Exception e) {
                log.debug("Server thumbnail failed for " + path + ": " + e.getMessage());
            }
        }
        if (img == null && !alreadyCached) {
            String[] rangedSource = new String[1];
            img = rangedThumbnail(item, adapter, path, THUMBNAIL_SIZE, rangedSource);
            if (img != null) source = rangedSource[0];
        }
        // A server or ranged image completes at once on the calling thread and is stored under the
        // key; no decode pool is used.
        if (img != null) {
            logThumb(item, source, cost[0], cost[1], started, -1, path);
            if (cacheKey != null) cacheThumbnailByKey(cacheKey, img);
            return CompletableFuture.completedFuture(img);
        }
        // Asks for a file fit for twice the thumbnail edge; null means nothing could be obtained,
        // and the future completes with null.
        File file = FileResolver.resolveForThumbnail(item, THUMBNAIL_SIZE * 2);
        if (file == null) return CompletableFuture.completedFuture(null);
        // Bytes for the log: 0 for a copy that already existed, otherwise the larger of any ranged
        // bytes and the resolved file's length.
        long bytes = alreadyCached ? 0 : Math.max(cost[0], file.length());
        long requests = cost[1];
        // A resolved file shorter than the item's size is labelled ranged-raw, otherwise download.
        String how = alreadyCached ? "cached-file" : file.length() < item.getSize() ? "ranged-raw" : "download";
        long decodeStart = System.nanoTime();
        // Runs on the given executor, or DECODE when none is given. createThumbnail with persist
        // false keeps the resolved file's own PNG off disk, and the result is stored under the
        // remote key instead.
        return CompletableFuture.supplyAsync(() -> {
            Image decoded = createThumbnail(file, false);
            logThumb(item, how, bytes, requests, started, decodeStart, path);
            if (decoded != null && cacheKey != null) cacheThumbnailByKey(cacheKey, decoded);
            return decoded;
        }, executor == null ? DECODE : executor);
    }

    private static void logThumb(FileItem item, String source, long bytes, long requests,
                                  long started, long decodeStart, String location) {
        // Returns at once unless debug logging is on, so no timing split or message string is
        // built otherwise.
        if (!log.isDebugEnabled()) return;
        long now = System.nanoTime();
        // A negative decodeStart marks an image that needed no separate decode, so no fetch/decode
        // split is printed.
        String split = decodeStart < 0 ? ""
                : " (fetch " + ((decodeStart - started) / 1_000_000) + "ms, decode "
                + ((now - decodeStart) / 1_000_000) + "ms)";
        log.debug("[thumb] " + item.getSource().name() + " " + source + " " + fmt(bytes)
                + (requests > 0 ? " " + requests + "req" : "") + " of " + fmt(item.getSize())
                + " in " + ((now - started) / 1_000_000) + "ms" + split + "  " + location);
    }

    private static void noteRangedCost(RangeReader rr) {
        // Values are overwritten, not added, so the last reader noted on this thread is the cost
        // reported; a null reader sets both to 0.
        long[] cost = LAST_RANGED_COST.get();
        cost[0] = rr == null ? 0 : rr.bytesFetched();
        cost[1] = rr == null ? 0 : rr.requests();
    }

    /**
     * Whole KB below 1 MiB and one decimal of MB above; e.g. 1536 gives '1KB' and 3,670,016 gives
     * '3.5MB'. Zero and negative values print '0B'.
     */
    private static String fmt(long b) {
        if (b <= 0) return "0B";
        if (b < 1024) return b + "B";
        if (b < 1024 * 1024) return (b / 1024) + "KB";
        return String.format("%.1fMB", b / (1024.0 * 1024));
    }

    /**
     * Async counterpart to {@link #thumbnailFor}. Checks the in-memory/disk
     * cache first; on a miss, fetches the thumbnail. Only one in-flight fetch
     * per remote item — concurrent callers for the same key share the result.
     */
    public static CompletableFuture<Image> thumbnailForAsync(FileItem item) {
        return thumbnailForAsync(item, DECODE);
    }

    public static CompletableFuture<Image> thumbnailForAsync(FileItem item, Executor decodeExecutor) {
        if (item == null || item.isDirectory() || item.isVideo()) {
            return CompletableFuture.completedFuture(null);
        }
        // Local files take the synchronous local path.
        if (item.getLocalFile() != null) return CompletableFuture.completedFuture(thumbnailFor(item));

        // Mobile and Photos items get no key, so they skip the memory and disk cache, the index
        // and the in-flight merging below.
        String cacheKey = (item.isMobile() || item.isPhotos()) ? null : remoteThumbKey(item);
        // Cache hit — no network, no decode.
        long hitT0 = System.nanoTime();
        Image cached = loadThumbnailByKey(cacheKey);
        if (cached != null) {
            log.debug("[thumb] " + item.getSource().name() + " cache 0B of " + fmt(item.getSize())
                    + " in " + ((System.nanoTime() - hitT0) / 1_000_000) + "ms  "
                    + RemoteBackends.pathOf(item));
            return CompletableFuture.completedFuture(cached);
        }

        // A thumbnail indexed under the item's stable key.
        if (cacheKey != null) {
            Image carried = carriedThumbnail(item);
            if (carried != null) {
                log.debug("[thumb] " + item.getSource().name() + " carried 0B of " + fmt(item.getSize())
                        + "  " + RemoteBackends.pathOf(item));
                return CompletableFuture.completedFuture(carried);
            }
        }

        // No key → can't dedupe or cache; just do the work.
        if (cacheKey == null) return fetchRemoteThumbnail(item, null, decodeExecutor);

        CompletableFuture<Image> mine = new CompletableFuture<>();
        // putIfAbsent is the atomic claim: exactly one caller per key installs its future and
        // fetches, and the others return that future, which is never completed with an exception.
        CompletableFuture<Image> prior = THUMBS_IN_FLIGHT.putIfAbsent(cacheKey, mine);
        if (prior != null) return prior;   // someone else is already fetching it

        CompletableFuture<Image> fetched;
        try {
            fetched = fetchRemoteThumbnail(item, cacheKey, decodeExecutor);
        } catch (RuntimeException | Error e) {
            // Fetch setup failed before returning its own future: release the
            // slot and complete the callers now.
            THUMBS_IN_FLIGHT.remove(cacheKey, mine);
            mine.complete(null);
            throw e;
        }
        // The two-argument remove only drops this caller's own future, never a later claim for the
        // same key. The slot is freed before completion, so a caller arriving afterwards starts a
        // new lookup and finds the cached image.
        fetched.whenComplete((res, err) -> {
                THUMBS_IN_FLIGHT.remove(cacheKey, mine);
                // On failure complete with null rather than exceptionally.
                mine.complete(err == null ? res : null);
            });
        // Callers get the wrapper, not the fetch's own future, so a failed fetch reaches them as
        // null.
        return mine;
    }

    /**
     * A thumbnail from an embedded preview fetched over ranged reads, or null.
     * A HEIC preview smaller than {@code edge} is not used.
     */
    private static Image rangedThumbnail(FileItem item, RemoteAdapter adapter, String path, int edge,
                                         String[] sourceOut) {
        RangedThumb thumb = rangedThumbBytes(item, adapter, path, edge, sourceOut);
        if (thumb == null) return null;
        try {
            Image img;
            // Previews with an orientation above 1 go through AWT so applyExifOrientation can turn
            // them; upright ones load straight into JavaFX.
            if (thumb.orientation() > 1) {
                BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(thumb.bytes()));
                if (decoded == null) return null;
                img = SwingFXUtils.toFXImage(applyExifOrientation(decoded, thumb.orientation()), null);
            } else {
                img = new Image(new ByteArrayInputStream(thumb.bytes()));
            }
            if (img.isError()) return null;
            // A HEIC preview below the requested edge is rejected after decoding, so the caller
            // falls back to decoding a resolved file.
            if (thumb.heic() && Math.max(img.getWidth(), img.getHeight()) < edge) return null;
            return img;
        } catch (Exception e) {
            log.debug("Ranged thumbnail failed for " + path + ": " + e);
            return null;
        }
    }

    private record RangedThumb(byte[] bytes, int orientation, boolean heic) { }

    /**
     * Preview bytes of a remote JPEG or HEIC read over ranged requests, without
     * downloading the file. Null when the source cannot range, the file is too
     * small to be worth it, or no preview is found.
     *
     * @param sourceOut receives a diagnostic source label
     */
    private static RangedThumb rangedThumbBytes(FileItem item, RemoteAdapter adapter, String path, int edge,
                                                String[] sourceOut) {
        if (adapter == null || path == null || !adapter.isConnected()) return null;
        if (!worthRanging(item)) return null;
        if (FileResolver.rangesUnsupported(item)) return null;
        // Only names recognised as JPEG or HEIC are tried, and the first 12 bytes are then checked
        // to confirm the format before any larger read.
        if (!JpegThumbExtractor.isJpegName(item.getName()) && !HeicThumbExtractor.isHeicName(item.getName())) {
            return null;
        }
        File sparse = null;
        // A known size is passed through; 0 or a negative size becomes -1.
        try (RangeReader rr = adapter.openRange(path, item.getSize() > 0 ? item.getSize() : -1)) {
            if (rr == null) return null;
            byte[] head = new byte[12];
            // Fewer than 12 bytes means the file or the read was too short, and nothing more is
            // fetched.
            if (rr.read(0, head, 0, head.length) < 12) return null;
            // A JPEG starts with the start-of-image marker FF D8 followed by another FF; an ISO
            // base media file such as HEIC carries the 'ftyp' box type at bytes 4 to 7.
            boolean jpeg = (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF;
            boolean heic = head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p';
            byte[] bytes = null;
            int orientation = 1;
            if (jpeg) {
                JpegThumbExtractor.Thumb thumb = JpegThumbExtractor.oriented(rr, edge);
                if (thumb != null) {
                    bytes = thumb.bytes();
                    orientation = thumb.orientation();
                    int[] photo = thumb.photoSize();
                    if (photo != null) {
                        // EXIF orientations 5 to 8 include a quarter turn, so width and height are
                        // swapped to record the upright size; e.g. a 4000×3000 photo with
                        // orientation 6 is recorded as 3000×4000.
                        boolean swap = orientation >= 5 && orientation <= 8;
                        Dimensions.record(StableKey.of(item), item.getSize(), item.getLastModified(),
                                swap ? photo[1] : photo[0], swap ? photo[0] : photo[1]);
                    }
                }
                sourceOut[0] = "ranged-jpeg";
            } else if (heic) {
                // The HEIC path builds a sparse temporary file, which the finally block deletes
                // whether or not decoding succeeds.
                sparse = File.createTempFile("cullstack-heic", ".heic");
                if (HeicThumbExtractor.buildSparseThumbnailFile(rr, sparse) != null) {
                    bytes = HeicDecoder.decode(sparse, edge, false);
                }
                sourceOut[0] = "ranged-heic";
            }
            // The cost is noted for both formats, and also when the name matched but the content
            // was neither and no branch ran.
            noteRangedCost(rr);
            // When the server sent the whole file, the item is marked, and later calls for it
            // return early at the rangesUnsupported check.
            if (rr.ignoredRange()) {
                FileResolver.markRangesUnsupported(item);
                log.warn("[thumb] " + path
                        + ": the server ignored Range and sent the whole file. Whole-file downloads for this connection from now on.");
            }
            // sourceOut may be set even when no bytes come back; callers read it only after
            // getting a non-null image.
            if (bytes == null || bytes.length == 0) return null;
            return new RangedThumb(bytes, orientation, heic);
        } catch (Exception e) {
            log.debug("Ranged thumbnail failed for " + path + ": " + e);
            return null;
        } finally {
            if (sparse != null && sparse.exists()) sparse.delete();
        }
    }

    /** Whether thumbnails may be fetched over the network for this item. */
    public static boolean networkThumbnailAllowed(FileItem item) {
        if (item == null) return true;
        // Null items and sources other than the four listed are always allowed; for those four the
        // network-thumbnail preference decides, and PHOTOS_ONLY refuses videos.
        if (!item.isWebDAV() && !item.isSFTP() && !item.isDropbox() && !item.isOneDrive()) return true;
        return switch (AppPreferences.getNetworkThumbnails()) {
            case OFF -> false;
            case PHOTOS_ONLY -> !item.isVideo();
            case BOTH -> true;
        };
    }

    /** Whether cached thumbnails may be shown for this item. */
    public static boolean cachedThumbnailAllowed(FileItem item) {
        if (item == null) return true;
        if (!item.isWebDAV() && !item.isSFTP() && !item.isDropbox() && !item.isOneDrive()) return true;
        // Under PHOTOS_ONLY and BOTH cached thumbnails stay visible; only OFF hides them, and only
        // for the four listed sources.
        return AppPreferences.getNetworkThumbnails() != AppPreferences.NetworkThumbnails.OFF;
    }

    /**
     * Same naming scheme as diskCacheFile but over the key string alone, so one key always maps to
     * the same PNG name whatever the state of any file.
     */
    private static File diskCacheFileForKey(String cacheKey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((CACHE_VERSION + movSalt(cacheKey) + "|" + cacheKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, hex + ".png");
        } catch (Exception e) {
            return new File(DISK_CACHE_DIR, Integer.toHexString(cacheKey.hashCode()) + ".png");
        }
    }

    /** Whether a JPEG's embedded EXIF thumbnail is one a decoder reads as RGB. */
    private static boolean exifThumbnailMisreadAsRgb(File file) {
        // Any parsing failure, including an index past the end of the segment, answers false, so
        // the colour conversion is never applied when in doubt.
        try {
            byte[] thumb = exifThumbnailBytes(file);
            return thumb != null && jpegColorSpaceGuessedRgb(thumb);
        } catch (Exception e) {
            return false;
        }
    }

    /** The JPEG thumbnail stored in IFD1 of a JPEG's EXIF segment, or null. */
    private static byte[] exifThumbnailBytes(File file) throws IOException {
        byte[] app1;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // 0xFFD8 is the JPEG start-of-image marker; any other first two bytes mean this is not
            // a JPEG.
            if (in.readUnsignedShort() != 0xFFD8) return null;
            while (true) {
                int b = in.read();
                if (b < 0) return null;
                // Segments must follow one another directly; any byte other than FF where a marker
                // should begin ends the scan with null.
                if (b != 0xFF) return null;
                int marker = in.read();
                while (marker == 0xFF) marker = in.read();
                // Reaching start-of-scan (DA) or end-of-image (D9) without finding EXIF means
                // there is no APP1 to read.
                if (marker < 0 || marker == 0xDA || marker == 0xD9) return null;
                // The stored length includes its own two bytes, hence the subtraction.
                int len = in.readUnsignedShort() - 2;
                if (len < 0) return null;
                byte[] segment = new byte[len];
                in.readFully(segment);
                // APP1 (E1) counts only when it begins with 'Exif' and two zero bytes; other APP1
                // segments are skipped.
                if (marker == 0xE1 && len > 6 && segment[0] == 'E' && segment[1] == 'x' && segment[2] == 'i'
                        && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
                    app1 = segment;
                    break;
                }
            }
        }
        // The TIFF header begins right after the six-byte Exif prefix, and every offset read below
        // is relative to it.
        int tiff = 6;
        // 'II' means little-endian; anything else is read as big-endian.
        boolean le = app1[tiff] == 'I' && app1[tiff + 1] == 'I';
        long ifd0 = u32(app1, tiff + 4, le);
        // The link to IFD1 follows IFD0's two-byte entry count and its 12-byte entries; e.g. IFD0
        // at offset 8 with 10 entries puts the link at tiff + 8 + 2 + 120.
        long ifd1 = u32(app1, tiff + (int) ifd0 + 2 + (int) u16(app1, tiff + (int) ifd0, le) * 12, le);
        // A link of zero means the EXIF has no second IFD and therefore no thumbnail.
        if (ifd1 == 0) return null;
        int count = (int) u16(app1, tiff + (int) ifd1, le);
        int offset = -1;
        int length = -1;
        // Each 12-byte entry starts with its tag; for the offset and length tags read here the
        // value sits in the entry's last four bytes.
        for (int n = 0; n < count; n++) {
            int entry = tiff + (int) ifd1 + 2 + n * 12;
            int tag = (int) u16(app1, entry, le);
            if (tag == 0x0201) {
                offset = (int) u32(app1, entry + 8, le);
            } else if (tag == 0x0202) {
                length = (int) u32(app1, entry + 8, le);
            }
        }
        if (offset < 0) return null;
        int start = tiff + offset;
        // A missing, zero or oversized length is replaced by everything from the offset to the end
        // of the segment.
        if (length <= 0 || start + length > app1.length) length = app1.length - start;
        if (start >= 0 && length > 0) return Arrays.copyOfRange(app1, start, start + length);
        return null;
    }

    /**
     * Whether a JPEG carries no JFIF/Adobe marker and three components labelled
     * neither 1,2,3 nor R,G,B — the case where a decoder guesses RGB.
     */
    private static boolean jpegColorSpaceGuessedRgb(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) return false;
        // The walk starts just after SOI; standalone markers (SOI, TEM and RST0–RST7) have no
        // length field and advance by two bytes.
        int pos = 2;
        boolean marked = false;
        while (pos + 4 <= jpeg.length) {
            if ((jpeg[pos] & 0xff) != 0xFF) return false;
            int marker = jpeg[pos + 1] & 0xff;
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                pos += 2;
                continue;
            }
            // Reaching scan data or the end before any frame header gives no verdict, so false.
            if (marker == 0xDA || marker == 0xD9) return false;
            int len = (int) u16(jpeg, pos + 2, false);
            int body = pos + 4;
            int n = len - 2;
            if (n < 0 || body + n > jpeg.length) return false;
            // A JFIF (APP0) or Adobe (APP14) segment declares the colour space, so once either is
            // seen the frame header answers false.
            if (marker == 0xE0 && n >= 4 && jpeg[body] == 'J' && jpeg[body + 1] == 'F' && jpeg[body + 2] == 'I'
                    && jpeg[body + 3] == 'F') {
                marked = true;
            } else if (marker == 0xEE && n >= 5 && jpeg[body] == 'A' && jpeg[body + 1] == 'd'
                    && jpeg[body + 2] == 'o' && jpeg[body + 3] == 'b' && jpeg[body + 4] == 'e') {
                marked = true;
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (marked || n < 6) return false;
                int comps = jpeg[body + 5] & 0xff;
                if (comps != 3 || n < 6 + comps * 3) return false;
                int c1 = jpeg[body + 6] & 0xff;
                int c2 = jpeg[body + 9] & 0xff;
                int c3 = jpeg[body + 12] & 0xff;
                // Ids 1,2,3 or 'R','G','B' are read the usual way; any other triple with no marker
                // seen is the guessed-RGB case, e.g. ids 0,1,2 answer true.
                return !(c1 == 1 && c2 == 2 && c3 == 3) && !(c1 == 'R' && c2 == 'G' && c3 == 'B');
            }
            // len counts its own two bytes, so the next marker starts at pos + 2 + len.
            pos += 2 + len;
        }
        return false;
    }

    /** Reinterpret pixels read as RGB as YCbCr and convert them to RGB. */
    private static BufferedImage ycbcrToRgb(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                // The red, green and blue values are taken as Y, Cb and Cr, with chroma centred on
                // 128, and converted with the full-range JFIF coefficients. E.g. a stored
                // (100,128,200) becomes about (201,49,100), while a neutral (128,128,128) stays
                // grey.
                int luma = rgb >> 16 & 0xff;
                int cb = (rgb >> 8 & 0xff) - 128;
                int cr = (rgb & 0xff) - 128;
                out.setRGB(x, y, clamp8(luma + 1.402 * cr) << 16
                        | clamp8(luma - 0.344136 * cb - 0.714136 * cr) << 8
                        | clamp8(luma + 1.772 * cb));
            }
        }
        return out;
    }

    private static int clamp8(double v) {
        // Rounds to the nearest integer, then clamps to 0–255.
        int i = (int) Math.round(v);
        return i < 0 ? 0 : i > 255 ? 255 : i;
    }

    private static long u16(byte[] b, int i, boolean le) {
        // No bounds check: an index past the array throws ArrayIndexOutOfBoundsException, which
        // the callers' exception handling turns into null or false.
        return le ? (b[i + 1] & 0xffL) << 8 | b[i] & 0xffL : (b[i] & 0xffL) << 8 | b[i + 1] & 0xffL;
    }

    private static long u32(byte[] b, int i, boolean le) {
        // Returned as long so values with the top bit set stay positive; e.g. bytes 08 00 00 00
        // read little-endian give 8.
        return le ? (b[i + 3] & 0xffL) << 24 | (b[i + 2] & 0xffL) << 16 | (b[i + 1] & 0xffL) << 8 | b[i] & 0xffL
                : (b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | b[i + 3] & 0xffL;
    }

    /** Camera, lens, exposure and GPS details for the info panel; empty when unreadable. */
    public static LinkedHashMap<String, String> getExifSummary(File file) {
        // Keys are added in a fixed order (camera, lens, exposure fields, date, GPS) that the
        // LinkedHashMap keeps for display. Absent tags are left out, and any read failure returns
        // whatever was gathered up to that point.
        LinkedHashMap<String, String> summary = new LinkedHashMap<>();
        if (file == null || !file.isFile()) return summary;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory sub = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            String camera = combineMakeModel(ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MAKE),
                    ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MODEL));
            if (camera != null) summary.put("Camera", camera);
            // Lens make and model are joined by the same rule as the camera's make and model.
            String lens = combineMakeModel(sub == null ? null : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MAKE),
                    sub == null ? null : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MODEL));
            if (lens != null) summary.put("Lens", lens);
            if (sub != null) {
                String shutter = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                if (shutter != null) summary.put("Shutter", shutter);
                String aperture = sub.getDescription(ExifSubIFDDirectory.TAG_FNUMBER);
                if (aperture != null) summary.put("Aperture", aperture);
                Integer iso = sub.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                if (iso != null) summary.put("ISO", "ISO " + iso);
                String focal = sub.getDescription(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
                if (focal != null) summary.put("Focal length", focal);
                String mode = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM);
                if (mode != null) summary.put("Mode", mode);
                String whiteBalance = sub.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE);
                if (whiteBalance != null) summary.put("White balance", whiteBalance);
                String flash = sub.getDescription(ExifSubIFDDirectory.TAG_FLASH);
                if (flash != null) summary.put("Flash", flash);
                // The capture date is added only when the EXIF sub-IFD exists, and it comes from
                // CaptureDates rather than from this metadata.
                LocalDateTime taken = CaptureDates.of(file);
                if (taken != null) {
                    summary.put("Date taken", taken.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                }
            }
            if (gps != null) {
                GeoLocation geo = gps.getGeoLocation();
                // A location of exactly 0,0 is treated as absent.
                if (geo != null && !geo.isZero()) {
                    summary.put("GPS", String.format("%.6f, %.6f", geo.getLatitude(), geo.getLongitude()));
                }
            }
        } catch (Exception ignored) {}
        return summary;
    }

    /** "Make Model", or just the model when it already starts with the make's first word. */
    private static String combineMakeModel(String make, String model) {
        String mk = make == null ? "" : make.trim();
        String md = model == null ? "" : model.trim();
        if (md.isEmpty()) return mk.isEmpty() ? null : mk;
        if (mk.isEmpty()) return md;
        // Only the make's first word is compared, ignoring case; e.g. make 'Acme' with model 'Acme
        // X1' gives 'Acme X1', while make 'Acme Optics' with model 'X1' gives 'Acme Optics X1'.
        String brand = mk.split("\\s+")[0];
        if (md.toLowerCase().startsWith(brand.toLowerCase())) return md;
        return mk + " " + md;
    }

    /** EXIF orientation (1-8) of a file; 1 when absent or unreadable. */
    public static int readExifOrientation(File file) {
        // RAW files whose header carries the TIFF magic 42 or one of the two other values listed
        // read their orientation from their own TIFF IFD; every other file goes through the
        // metadata reader.
        if (RawPreviewExtractor.isRawFile(file)) {
            int magic = tiffMagic(file);
            // TIFF-structured RAW files: read the orientation from the TIFF IFD.
            if (magic == 42 || magic == 0x4F52 || magic == 0x5352) {
                try (RangeReader rr = RangeReader.of(file)) {
                    return RawPreviewExtractor.tiffOrientation(rr);
                } catch (Exception e) {
                    return 1;
                }
            }
        }
        try {
            ExifIFD0Directory ifd0 = ImageMetadataReader.readMetadata(file)
                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 == null || !ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) return 1;
            // getInt throws when the tag holds no integer; that is caught and gives 1.
            return ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (Exception e) {
            return 1;
        }
    }

    /** An EXIF orientation expressed as a JavaFX rotation and flips. */
    public record FxOrientation(double rotateDeg, boolean flipX, boolean flipY) {
        public static final FxOrientation NONE = new FxOrientation(0.0, false, false);
    }

    /**
     * Maps each EXIF value to a rotation and a horizontal flip for a JavaFX node. No case sets
     * flipY, and values outside 2–8 give NONE.
     */
    public static FxOrientation fxOrientation(int orientation) {
        return switch (orientation) {
            case 2 -> new FxOrientation(0.0, true, false);
            case 3 -> new FxOrientation(180.0, false, false);
            case 4 -> new FxOrientation(180.0, true, false);
            case 5 -> new FxOrientation(270.0, true, false);
            case 6 -> new FxOrientation(90.0, false, false);
            case 7 -> new FxOrientation(90.0, true, false);
            case 8 -> new FxOrientation(270.0, false, false);
            default -> FxOrientation.NONE;
        };
    }

    /** A display image bounded by {@code maxW} × {@code maxH}, decoded as cheaply as the format allows. */
    public static Image loadImageScaled(File file, double maxW, double maxH) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        if (RawPreviewExtractor.isRawFile(file)) {
            byte[] preview = RawPreviewExtractor.extractLargestPreview(file);
            // A missing preview goes to the sensor decode, and a tiny preview may be replaced by
            // one. Only when that yields nothing is the preview itself decoded, bounded and turned
            // upright.
            BufferedImage decoded = preview == null ? rawWithoutPreview(file) : decodeOverTinyPreview(file, preview);
            if (decoded == null && preview != null) return decodeRawPreview(file, preview, maxW, maxH);
            // Sensor decodes are fitted to the bounds before conversion to JavaFX.
            return decoded == null ? null : SwingFXUtils.toFXImage(fitWithin(decoded, maxW, maxH), null);
        }
        if (isHeicFile(file)) {
            // The larger bound, rounded up and at least 1, is the native size hint, with upright
            // true. If the native decode fails, loadImage decodes the whole image.
            byte[] data = HeicDecoder.decode(file,
                    (int) Math.ceil(Math.max(Math.max(1.0, maxW), Math.max(1.0, maxH))), true);
            if (data != null) {
                Image img = new Image(new ByteArrayInputStream(data));
                if (!img.isError()) return img;
            }
            return loadImage(file);
        }
        if (isImageIoOnlyFormat(file)) return loadImageBoundedUprightNative(file, maxW, maxH);
        // Bounds are raised to at least 1 and then capped at the image's own size, so a 200×100
        // image asked for 1000×1000 loads at 200×100.
        double w = Math.max(1.0, maxW);
        double h = Math.max(1.0, maxH);
        int[] dims = sourceDimensions(file);
        if (dims != null && dims[0] > 0 && dims[1] > 0) {
            w = Math.min(w, dims[0]);
            h = Math.min(h, dims[1]);
            // At least twice the bound: a subsampled decode saves real work.
            if (dims[0] >= w * 2 && dims[1] >= h * 2) {
                // E.g. 6000×4000 into 1200×800 gives sub = min(5, 5) = 5 and a 1200×800 decode,
                // returned without further fitting.
                Image sub = decodeSubsampled(file, w, h, dims);
                if (sub != null) return sub;
            }
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // JavaFX's own scaled load keeps the aspect ratio and smooths; it runs when the header
            // could not be read, the image is less than twice the bounds, or subsampling failed.
            Image img = new Image(fis, w, h, true, true);
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    /** A RAW preview decoded subsampled towards the bounds, upright; the whole preview otherwise. */
    private static Image decodeRawPreview(File file, byte[] preview, double maxW, double maxH) {
        int orientation = rawOrientation(file, preview);
        // Bounds of zero or less mean no bound, so the whole preview is decoded.
        if (maxW <= 0 || maxH <= 0) return fullRawPreview(preview, orientation);
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(preview))) {
            if (iis == null) return fullRawPreview(preview, orientation);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return fullRawPreview(preview, orientation);
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // The bounds apply to the upright image; swap them for a quarter turn.
                boolean swap = orientation >= 5 && orientation <= 8;
                double boundW = swap ? maxH : maxW;
                double boundH = swap ? maxW : maxH;
                // The floor of the smaller ratio keeps the result at or above both bounds. E.g. a
                // 6000×4000 preview with orientation 6 and bounds 800×1200 swaps them to 1200×800,
                // gets sub = 5, decodes 1200×800 and turns it to 800×1200.
                int sub = Math.max(1, Math.min((int) Math.floor(w / Math.max(1.0, boundW)),
                        (int) Math.floor(h / Math.max(1.0, boundH))));
                // A factor of 1 would subsample nothing, so the whole-preview path is used
                // instead.
                if (sub < 2) return fullRawPreview(preview, orientation);
                ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(sub, sub, 0, 0);
                BufferedImage img = reader.read(0, p);
                if (img == null) return fullRawPreview(preview, orientation);
                if (orientation > 1) img = applyExifOrientation(img, orientation);
                Image fx = SwingFXUtils.toFXImage(img, null);
                return fx != null && !fx.isError() ? fx : fullRawPreview(preview, orientation);
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return fullRawPreview(preview, orientation);
        }
    }

    private static Image fullRawPreview(byte[] preview, int orientation) {
        try {
            // useExifOrientation(false) keeps Thumbnailator from turning the image by the
            // preview's own EXIF, so the orientation passed in is applied exactly once.
            BufferedImage img = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(preview)))
                    .scale(1.0).useExifOrientation(false).asBufferedImage();
            if (img != null && orientation > 1) img = applyExifOrientation(img, orientation);
            return img == null ? null : SwingFXUtils.toFXImage(img, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Orientation of a RAW file: its own EXIF, the CRW heap, then the preview's EXIF. */
    static int rawOrientation(File file, byte[] preview) {
        // Each later source is consulted only while the result is still 1 or less, and a CRW heap
        // value above 1 returns at once.
        int orientation = readExifOrientation(file);
        if (orientation <= 1 && file != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".crw")) {
            int crw = RawPreviewExtractor.crwOrientation(file);
            if (crw > 1) return crw;
        }
        if (orientation <= 1 && preview != null) orientation = readExifOrientation(preview);
        return orientation;
    }

    /** The TIFF magic number in a file's header, or -1 when it has no TIFF byte order mark. */
    private static int tiffMagic(File file) {
        if (file == null) return -1;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int b0 = raf.read();
            int b1 = raf.read();
            int b2 = raf.read();
            int b3 = raf.read();
            // The two bytes after the byte-order mark are combined in that order; e.g.
            // 'I','I',42,0 gives 42.
            if (b0 == 'I' && b1 == 'I') return b2 | b3 << 8;
            if (b0 == 'M' && b1 == 'M') return b2 << 8 | b3;
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Same rules as the file version, applied to preview bytes already in memory.
     */
    private static int readExifOrientation(byte[] data) {
        try {
            ExifIFD0Directory ifd0 = ImageMetadataReader.readMetadata(new ByteArrayInputStream(data))
                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 == null || !ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) return 1;
            return ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (Exception e) {
            return 1;
        }
    }

    /** A subsampled decode towards the bounds; null unless it subsamples by at least 2. */
    private static Image decodeSubsampled(File file, double maxW, double maxH, int[] dims) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                // Uses the header size passed in rather than reading it again; the floor keeps the
                // decoded size at or above the bounds.
                int sub = Math.max(1, Math.min((int) Math.floor(dims[0] / Math.max(1.0, maxW)),
                        (int) Math.floor(dims[1] / Math.max(1.0, maxH))));
                if (sub < 2) return null;
                ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(sub, sub, 0, 0);
                BufferedImage img = reader.read(0, p);
                if (img == null) return null;
                Image fx = SwingFXUtils.toFXImage(img, null);
                return fx != null && !fx.isError() ? fx : null;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImageBoundedUpright(File file, double maxW, double maxH) {
        // The decode below fits inside the bounds (its factor is rounded up) and is turned upright
        // before conversion.
        BufferedImage img = decodeBoundedUprightBuffered(file, maxW, maxH);
        if (img == null) return null;
        Image fx = SwingFXUtils.toFXImage(img, null);
        return fx != null && !fx.isError() ? fx : null;
    }

    /**
     * A bounded upright image through the native decoder when available;
     * otherwise an ImageIO decode re-encoded (PNG with alpha, JPEG without) so
     * JavaFX can load it.
     */
    public static Image loadImageBoundedUprightNative(File file, double maxW, double maxH) {
        // The native decoder is tried only when available, with the larger bound rounded up as its
        // size hint and upright true.
        if (HeicDecoder.isAvailable()) {
            byte[] data = HeicDecoder.decode(file,
                    (int) Math.ceil(Math.max(Math.max(1.0, maxW), Math.max(1.0, maxH))), true);
            if (data != null) {
                Image img = new Image(new ByteArrayInputStream(data));
                if (!img.isError()) return img;
            }
        }
        BufferedImage img = decodeBoundedUprightBuffered(file, maxW, maxH);
        if (img == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);
            // Images with alpha are encoded as PNG so transparency survives; the rest as JPEG at
            // quality 0.92.
            if (img.getColorModel().hasAlpha()) {
                if (!ImageIO.write(img, "png", out)) return null;
            } else if (!writeJpeg(img, out, 0.92f)) {
                return null;
            }
            Image fx = new Image(new ByteArrayInputStream(out.toByteArray()));
            return fx.isError() ? null : fx;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeJpeg(BufferedImage img, OutputStream out, float quality) {
        ImageWriter writer = null;
        try {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) return false;
            writer = writers.next();
            ImageWriteParam p = writer.getDefaultWriteParam();
            // Explicit compression mode must be set before setCompressionQuality takes effect. The
            // writer is disposed in every case, and any failure returns false.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, null), p);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (writer != null) writer.dispose();
        }
    }

    /** A subsampled decode that fits within the bounds, upright. */
    private static BufferedImage decodeBoundedUprightBuffered(File file, double maxW, double maxH) {
        if (file == null || !file.isFile()) return null;
        int[] dims = sourceDimensions(file);
        if (dims == null || dims[0] <= 0 || dims[1] <= 0) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                // Rounding the larger ratio up keeps the result inside the bounds; e.g. 6000×4000
                // into 1000×1000 gives sub = max(6, 4) = 6 and a 1000×667 decode.
                int sub = Math.max(1, Math.max((int) Math.ceil(dims[0] / Math.max(1.0, maxW)),
                        (int) Math.ceil(dims[1] / Math.max(1.0, maxH))));
                ImageReadParam p = reader.getDefaultReadParam();
                if (sub > 1) p.setSourceSubsampling(sub, sub, 0, 0);
                BufferedImage img = reader.read(0, p);
                if (img == null) return null;
                // The bounds were compared with the unrotated size, so for orientations 5–8 the
                // turned result swaps width and height.
                int orientation = readExifOrientation(file);
                if (orientation > 1) img = applyExifOrientation(img, orientation);
                return img;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Pixel width and height from the image header, or null. */
    public static int[] sourceDimensions(File file) {
        if (file == null || !file.isFile()) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                // A header-only read of the first image; null when no ImageIO reader recognises
                // the file or the read fails.
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImageFull(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        // RAW, HEIC and natively decoded formats go through loadImage; everything else is a plain
        // full-size JavaFX decode, which applies no EXIF rotation here.
        if (RawPreviewExtractor.isRawFile(file) || isHeicFile(file)) return loadImage(file);
        if (isImageIoOnlyFormat(file)) return loadImage(file);
        try (FileInputStream fis = new FileInputStream(file)) {
            Image img = new Image(fis);
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    /** Pixels for export; a RAW file gets the full sensor decode when its preview falls short. */
    public static BufferedImage readBufferedImageForExport(File file) {
        if (file == null) return null;
        if (!RawPreviewExtractor.isRawFile(file)) return readBufferedImage(file);
        // For RAW files readBufferedImage already gives the preview, or the sensor data when there
        // is none. shouldDecode is given the preview's size to decide on a full decode, and a
        // failed full decode keeps the preview.
        BufferedImage preview = readBufferedImage(file);
        if (preview == null) return RawDecoder.decodeFull(file);
        if (RawDecoder.shouldDecode(file, preview.getWidth(), preview.getHeight())) {
            BufferedImage full = RawDecoder.decodeFull(file);
            if (full != null) return full;
        }
        return preview;
    }

    public static BufferedImage analysisImage(FileItem item, int minSide) {
        return analysisImage(item, minSide, true);
    }

    /**
     * A decoded image for analysis, with the shorter edge at least
     * {@code minSide} when the source has that much. Reuses a local or
     * already-downloaded file, then a Photos thumbnail or a ranged preview, and
     * downloads the original only as a last resort.
     *
     * @param allowFullDownload whether the original may be downloaded
     */
    public static BufferedImage analysisImage(FileItem item, int minSide, boolean allowFullDownload) {
        if (item == null || item.isDirectory()) return null;
        if (item.isLocal()) return readBufferedImageForAnalysis(item.getLocalFile(), minSide);

        // Already downloaded for browsing → decode locally, no network.
        File cached = FileResolver.cachedFileFor(item);
        // A cached file of zero length is treated as absent.
        if (cached != null && cached.length() > 0) return readBufferedImageForAnalysis(cached, minSide);

        // Photos assets: ask the library for a thumbnail at twice the size.
        if (item.isPhotos()) {
            String assetId = item.getPhotosAssetId();
            if (assetId != null && !assetId.isBlank() && PhotosService.isAvailable()) {
                try {
                    // Asks the library for twice minSide on each side and keeps the result only
                    // when its shorter edge reaches minSide; otherwise the network paths below
                    // run.
                    byte[] bytes = PhotosService.getShared().thumbnail(
                            assetId, minSide * 2, minSide * 2);
                    BufferedImage fresh = bytes == null || bytes.length == 0 ? null
                            : ImageIO.read(new java.io.ByteArrayInputStream(bytes));
                    if (fresh != null && Math.min(fresh.getWidth(), fresh.getHeight()) >= minSide) {
                        return fresh;
                    }
                } catch (Exception ignored) { }
            }
        }

        String name = item.getName();
        String path = RemoteBackends.pathOf(item);
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        if (name != null && RawPreviewExtractor.isRawExtension(extensionOf(name))) {
            // RAW names never use ranged extraction; they resolve a file for twice minSide,
            // downloading only when allowFullDownload permits.
            File resolved = FileResolver.resolveForThumbnail(item, minSide * 2, allowFullDownload);
            return resolved == null ? null : readBufferedImageForAnalysis(resolved, minSide);
        }

        // The ranged preview targets twice minSide; a decoded image still shorter than minSide on
        // its short edge is thrown away.
        RangedThumb ranged = rangedThumbBytes(item, adapter, path, minSide * 2, new String[1]);
        if (ranged != null) {
            try {
                BufferedImage probe = ImageIO.read(new java.io.ByteArrayInputStream(ranged.bytes()));
                if (probe != null && ranged.orientation() > 1)
                    probe = applyExifOrientation(probe, ranged.orientation());
                if (probe != null && Math.min(probe.getWidth(), probe.getHeight()) >= minSide) return probe;
            } catch (Exception ignored) { }
        }

        // Without permission to download, the search ends here with null.
        if (!allowFullDownload) return null;
        File resolved = FileResolver.resolve(item);
        return resolved == null ? null : readBufferedImageForAnalysis(resolved, minSide);
    }

    public static BufferedImage readBufferedImageForAnalysis(File file, int minSide) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        // HEIC and natively decoded formats: a bounded native decode, then an
        // upright one; full resolution is the last resort.
        if (isHeicFile(file) || isImageIoOnlyFormat(file)) {
            try {
                // Both native attempts ask for three times minSide, the first not upright and the
                // second upright, and each is kept only when its shorter edge reaches minSide.
                byte[] data = HeicDecoder.decode(file, minSide * 3, false);
                BufferedImage img = data == null ? null
                        : ImageIO.read(new java.io.ByteArrayInputStream(data));
                if (img != null && Math.min(img.getWidth(), img.getHeight()) >= minSide) return img;
                data = HeicDecoder.decode(file, minSide * 3, true);
                img = data == null ? null
                        : ImageIO.read(new java.io.ByteArrayInputStream(data));
                if (img != null && Math.min(img.getWidth(), img.getHeight()) >= minSide) return img;
            } catch (Exception ignored) {}
        }
        // readBufferedImage decodes the whole image and turns it upright.
        return readBufferedImage(file);
    }

    /**
     * Subsampled decode whose shorter edge lands near {@code minSide}, upright.
     * RAW files decode their embedded preview.
     */
    public static BufferedImage readBufferedImageReduced(File file, int minSide) {
        if (file == null || !file.isFile() || !file.canRead()) return null;
        if (isHeicFile(file) || isImageIoOnlyFormat(file)) return readBufferedImageForAnalysis(file, minSide);
        try {
            // RAW with an embedded preview: read the PREVIEW stream rather than
            // the whole file.
            byte[] previewBytes = null;
            if (RawPreviewExtractor.isRawFile(file)) {
                previewBytes = RawPreviewExtractor.extractLargestPreview(file);
                // With no preview, or only a tiny one, readBufferedImage takes over, which handles
                // sensor decodes.
                if (previewBytes == null || RawPreviewExtractor.isTinyPreview(previewBytes)) {
                    return readBufferedImage(file);
                }
            }
            java.awt.image.BufferedImage img = null;
            try (javax.imageio.stream.ImageInputStream iis =
                         ImageIO.createImageInputStream(previewBytes != null
                                 ? new java.io.ByteArrayInputStream(previewBytes) : file)) {
                java.util.Iterator<javax.imageio.ImageReader> readers =
                        iis == null ? null : ImageIO.getImageReaders(iis);
                if (readers != null && readers.hasNext()) {
                    javax.imageio.ImageReader r = readers.next();
                    try {
                        r.setInput(iis, true, true);
                        int w = r.getWidth(0), h = r.getHeight(0);
                        // Dividing the short edge by minSide keeps the short edge at or above
                        // minSide; e.g. 6000×4000 with minSide 512 gets sub = 7 and decodes to
                        // 858×572.
                        int sub = Math.max(1, Math.min(w, h) / Math.max(1, minSide));
                        javax.imageio.ImageReadParam p = r.getDefaultReadParam();
                        p.setSourceSubsampling(sub, sub, 0, 0);
                        img = r.read(0, p);
                    } finally {
                        r.dispose();
                    }
                }
            }
            if (img == null) return readBufferedImage(file);
            // Orientation is read from the file, also for a RAW preview, through
            // readExifOrientation's TIFF path where it applies.
            int ori = readExifOrientation(file);
            return ori > 1 ? applyExifOrientation(img, ori) : img;
        } catch (Exception e) {
            return readBufferedImage(file);
        }
    }

    public static BufferedImage readBufferedImage(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        try {
            // HEIC: native decoder, then the conversion fallback.
            if (isHeicFile(file)) {
                // The native result is used as it comes, with no EXIF step afterwards, unlike the
                // non-HEIC path below.
                byte[] data = HeicDecoder.decode(file, 0, true);
                BufferedImage b = data != null
                        ? ImageIO.read(new java.io.ByteArrayInputStream(data)) : null;
                if (b == null) {
                    File tmp = convertHeicToTempJpeg(file);
                    if (tmp != null) {
                        try { b = ImageIO.read(tmp); } finally { tmp.delete(); }
                    }
                }
                return b;
            }
            BufferedImage img;
            // RAW: prefer the EXTRACTED PREVIEW JPEG over ImageIO readers; the
            // sensor data when there is no preview or it is only a scrap.
            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] preview = RawPreviewExtractor.extractLargestPreview(file);
                // A RAW file with no preview returns the sensor decode directly, skipping the
                // orientation step below.
                if (preview == null) return rawWithoutPreview(file);
                BufferedImage full = decodeOverTinyPreview(file, preview);
                if (full != null) return full;
                img = ImageIO.read(new java.io.ByteArrayInputStream(preview));
            } else {
                img = ImageIO.read(file);
            }
            if (img == null) return null;
            // For RAW files the orientation comes from the RAW file itself, not from the preview
            // bytes.
            int orientation = readExifOrientation(file);
            return orientation > 1 ? applyExifOrientation(img, orientation) : img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fast HEIC preview for a first paint, decoded at up to 1600 px. Null when
     * the file isn't HEIC or the decode fails.
     */
    public static Image loadHeicInstantPreview(File file) {
        if (file == null || !isHeicFile(file)) return null;
        byte[] data = HeicDecoder.decode(file, 1600, false);
        if (data == null) return null;
        Image img = new Image(new java.io.ByteArrayInputStream(data));
        return img.isError() ? null : img;
    }

    /** Formats whose decoded output is already display-upright. */
    public static boolean usesBakedOrientation(File file) {
        return isHeicFile(file) || RawPreviewExtractor.isRawFile(file);
    }

    /**
     * Rotate/flip a BufferedImage per an EXIF orientation value (1-8).
     * Orientation 1 (normal) returns the input unchanged.
     */
    public static BufferedImage applyExifOrientation(BufferedImage src, int orientation) {
        // Each transform places the turned image in the output's positive quadrant; e.g. for 6 a
        // point (x, y) lands at (h − y, x), filling an h×w canvas.
        int w = src.getWidth();
        int h = src.getHeight();
        AffineTransform at = new AffineTransform();
        switch (orientation) {
            case 2: at.scale(-1, 1); at.translate(-w, 0); break;                // mirror horizontal
            case 3: at.translate(w, h); at.rotate(Math.PI); break;              // 180°
            case 4: at.scale(1, -1); at.translate(0, -h); break;                // mirror vertical
            case 5: at.rotate(-Math.PI / 2); at.scale(-1, 1); break;            // transpose
            case 6: at.translate(h, 0); at.rotate(Math.PI / 2); break;          // 90° CW
            case 7: at.translate(h, w); at.scale(1, -1); at.rotate(Math.PI / 2); break; // transverse
            case 8: at.translate(0, w); at.rotate(-Math.PI / 2); break;         // 270° CW
            // Orientation 1 and any value outside 2–8 return the source object itself.
            default: return src;
        }
        boolean swap = orientation >= 5 && orientation <= 8;
        // The output is always TYPE_INT_RGB, so alpha is lost; nearest-neighbour sampling copies
        // pixels exactly for these right-angle turns.
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(src, at, null);
        g.dispose();
        return out;
    }

    /** Subsampled decode scaled to thumbnail size, upright. */
    private static BufferedImage subsampledThumbnail(File file) {
        try (javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            java.util.Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            javax.imageio.ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // Dividing the long edge by 150 leaves at least 150 px on that edge for the final
                // fit; e.g. 6000×4000 gets sub = 40 and decodes straight to 150×100.
                int sub = Math.max(1, Math.max(w, h) / THUMBNAIL_SIZE);
                javax.imageio.ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(sub, sub, 0, 0);
                BufferedImage img = reader.read(0, p);
                if (img == null) return null;
                int orientation = readExifOrientation(file);
                if (orientation > 1) img = applyExifOrientation(img, orientation);
                return Thumbnails.of(img).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }


    // -------------------------------------------------------------------------
    // Full-resolution load (preview panels)
    // -------------------------------------------------------------------------
    public static Image loadImage(File file) {
        try {
            if (!file.exists() || !file.canRead()) return null;

            // RAW: the embedded preview JPEG, or the sensor data when there is
            // no preview or it is only a scrap.
            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] preview = RawPreviewExtractor.extractLargestPreview(file);
                BufferedImage prevImg = preview == null
                        ? rawWithoutPreview(file) : decodeOverTinyPreview(file, preview);
                // The preview is decoded whole and turned upright only when no sensor decode
                // replaced it, either because it is not tiny or because no decoder claims the
                // camera.
                if (prevImg == null && preview != null) {
                    return fullRawPreview(preview, rawOrientation(file, preview));
                }
                return prevImg == null ? null : SwingFXUtils.toFXImage(prevImg, null);
            }

            // HEIC/HEIF: the native decoder first.
            if (isHeicFile(file)) {
                byte[] data = HeicDecoder.decode(file, 0, true);
                if (data != null) {
                    try {
                        // A failure here falls through to the steps below instead of failing the
                        // load.
                        BufferedImage dec = Thumbnails.fromInputStreams(
                                java.util.Collections.singleton(
                                        new java.io.ByteArrayInputStream(data)))
                                .scale(1.0).asBufferedImage();
                        if (dec != null) return SwingFXUtils.toFXImage(dec, null);
                    } catch (Exception ignored) {}
                }
            }

            // Natively decoded formats (WebP, AVIF, JXL, TIFF, PSD, HDR, ICO):
            // the native decoder, upright, when available.
            if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
                byte[] data = HeicDecoder.decode(file, 0, /*upright*/ true);
                if (data != null) {
                    Image nimg = new Image(new java.io.ByteArrayInputStream(data));
                    if (!nimg.isError()) return nimg;
                }
            }

            // HEIC files still here are converted with sips, and the temporary JPEG is deleted
            // right after decoding.
            File actual = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
            if (actual == null) return null;

            // Use thumbnailator to decode — same decoder as gallery thumbnails
            BufferedImage awt;
            try { awt = Thumbnails.of(actual).scale(1.0).asBufferedImage(); }
            finally { if (actual != file) actual.delete(); }
            if (awt == null) return null;
            return SwingFXUtils.toFXImage(awt, null);
        } catch (Exception e) {
            // Fallback: plain ImageIO decode
            try {
                // Runs for any exception above, including a failing native or sips step; this
                // plain ImageIO decode applies no EXIF rotation.
                BufferedImage awt = ImageIO.read(file);
                if (awt == null) return null;
                return SwingFXUtils.toFXImage(awt, null);
            } catch (Exception e2) {
                log.warn("Failed to load image " + file.getName() + ": " + e2.getMessage());
                return null;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Thumbnail generation — prefers embedded camera thumbnail
    // over full scale-down of the full image
    // -------------------------------------------------------------------------

    private static Image generateThumbnail(File file) {
        // RAW files never reach the generic decoders below; detail 2 subsamples the preview
        // towards 300 px before the fit to 150.
        if (RawPreviewExtractor.isRawFile(file)) {
            try {
                BufferedImage raw = rawThumbnailBuffered(file, 2);
                if (raw != null) {
                    BufferedImage fitted = fitWithin(raw, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                    TH_EMBEDDED.incrementAndGet();
                    maybeLogThumbStats();
                    return SwingFXUtils.toFXImage(fitted, null);
                }
            } catch (Exception ignored) {}
            TH_FAILED.incrementAndGet();
            return null;
        }
        if (isHeicFile(file)) {
            // A failed native HEIC decode falls through to the sips conversion further down.
            Image heic = heicThumbnailViaNative(file);
            if (heic != null) return heic;
        }
        // For natively decoded formats a native failure continues to the WebP and generic paths.
        if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
            long t0 = System.nanoTime();
            BufferedImage decoded = nativeDecodeBuffered(file, 450, false);
            if (decoded != null) {
                try {
                    BufferedImage small = Thumbnails.of(decoded).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
                    if (small != null) {
                        TH_EMBEDDED.incrementAndGet();
                        TH_TIME_NS.addAndGet(System.nanoTime() - t0);
                        maybeLogThumbStats();
                        return SwingFXUtils.toFXImage(small, null);
                    }
                } catch (Exception ignored) {}
            }
        }
        // WebP here is decoded by FFmpeg, and its failure ends the attempt with no ImageIO
        // fallback.
        if (isWebpFile(file)) {
            long t0 = System.nanoTime();
            BufferedImage webp = decodeWebpBuffered(file);
            if (webp != null) {
                TH_SUBSAMPLED.incrementAndGet();
                TH_TIME_NS.addAndGet(System.nanoTime() - t0);
                maybeLogThumbStats();
                return SwingFXUtils.toFXImage(webp, null);
            }
            TH_FAILED.incrementAndGet();
            return null;
        }
        File actual = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
        if (actual == null) return null;
        long t0 = System.nanoTime();
        try {
            BufferedImage img = embeddedPreviewThumbnail(actual);
            if (img != null) TH_EMBEDDED.incrementAndGet();
            if (img == null) {
                img = subsampledThumbnail(actual);
                if (img != null) TH_SUBSAMPLED.incrementAndGet();
            }
            // Full decode only below the large-image limit.
            if (img == null && actual.length() < LARGE_IMAGE_BYTES) {
                try {
                    // Throwable is caught here, so even an Error from this whole-image decode is
                    // counted as a failure instead of propagating.
                    img = Thumbnails.of(actual).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).outputFormat("jpg").asBufferedImage();
                    if (img != null) TH_FULL.incrementAndGet();
                } catch (Throwable ignored) {}
            }
            if (img == null) {
                TH_FAILED.incrementAndGet();
                return null;
            }
            TH_TIME_NS.addAndGet(System.nanoTime() - t0);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(img, null);
        } catch (Exception e) {
            TH_FAILED.incrementAndGet();
            log.warn("Thumbnail failed for " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // actual differs from file only after a sips conversion, so only that temporary file
            // is deleted, even when decoding throws.
            if (actual != file) actual.delete();
        }
    }

    private static Image heicThumbnailViaNative(File file) {
        long t0 = System.nanoTime();
        byte[] data = HeicDecoder.decode(file, 450, false);
        if (data == null) return null;
        try {
            BufferedImage img = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(data)))
                    .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            if (img == null) return null;
            TH_EMBEDDED.incrementAndGet();
            TH_TIME_NS.addAndGet(System.nanoTime() - t0);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(img, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void maybeLogThumbStats() {
        // Failures are not part of the total, so the line is logged each time the number of
        // successes reaches a multiple of 100; e.g. 100 successes with 80 embedded print 80%.
        long total = TH_EMBEDDED.get() + TH_FULL.get() + TH_SUBSAMPLED.get();
        if (total > 0 && total % 100 == 0) {
            long embedded = TH_EMBEDDED.get();
            long full = TH_FULL.get();
            long subsampled = TH_SUBSAMPLED.get();
            long failed = TH_FAILED.get();
            double msPerThumb = TH_TIME_NS.get() / 1e6 / total;
            log.debug(String.format("[THUMB-STATS] %d thumbs  |  embedded=%d (%.0f%%)  full=%d  subsampled=%d  failed=%d  |  %.1f ms/thumb",
                    total, embedded, 100.0 * embedded / total, full, subsampled, failed, msPerThumb));
        }
    }

    /** The image's embedded thumbnail, cropped, colour-corrected and upright; null when it has none. */
    private static BufferedImage embeddedPreviewThumbnail(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                // Unlike the other readers here, metadata is kept (ignoreMetadata false) while the
                // stream is still read forward only.
                reader.setInput(iis, true, false);
                if (!reader.readerSupportsThumbnails()) return null;
                if (reader.getNumThumbnails(0) <= 0) return null;
                BufferedImage thumb = reader.readThumbnail(0, 0);
                if (thumb == null) return null;
                // The full image's header size decides the letterbox crop.
                BufferedImage cropped = withoutLetterbox(thumb, reader.getWidth(0), reader.getHeight(0));
                if (cropped == null) return null;
                // The marker check runs first; the full-image comparison, which decodes a
                // subsampled copy of the main image, runs only when it passes.
                if (exifThumbnailMisreadAsRgb(file) && conversionMatchesFullImage(reader, cropped)) {
                    cropped = ycbcrToRgb(cropped);
                }
                int orientation = readExifOrientation(file);
                if (orientation > 1) cropped = applyExifOrientation(cropped, orientation);
                return Thumbnails.of(cropped).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An embedded thumbnail cropped to the full image's aspect ratio. Null when
     * the aspect differs but the removed border is not dark.
     */
    private static BufferedImage withoutLetterbox(BufferedImage thumb, int fullW, int fullH) {
        try {
            if (fullW <= 0 || fullH <= 0) return thumb;
            int w = thumb.getWidth();
            int h = thumb.getHeight();
            if (w <= 0 || h <= 0) return thumb;
            double thumbAspect = (double) w / h;
            double fullAspect = (double) fullW / fullH;
            // Within 2% of the full aspect counts as a match. E.g. 160×120 (1.333) against
            // 6000×4000 (1.5) is cropped to 160×107 starting at y = 6.
            if (Math.abs(thumbAspect - fullAspect) <= 0.02 * fullAspect) return thumb;
            int cropW = w;
            int cropH = h;
            if (thumbAspect > fullAspect) {
                cropW = (int) Math.round(h * fullAspect);
            } else {
                cropH = (int) Math.round(w / fullAspect);
            }
            int x = (w - cropW) / 2;
            int y = (h - cropH) / 2;
            if (cropW <= 0 || cropH <= 0 || x < 0 || y < 0) return null;
            // Rounding can leave both offsets at zero, e.g. for a one-pixel difference, and then
            // the thumbnail is used uncropped.
            if (x == 0 && y == 0) return thumb;
            // Null here makes embeddedPreviewThumbnail return null, so the caller moves on to
            // subsampledThumbnail.
            if (!isDarkBorder(thumb, x, y, cropW, cropH)) return null;
            return thumb.getSubimage(x, y, cropW, cropH);
        } catch (Exception e) {
            return thumb;
        }
    }

    /** Whether the pixels outside the crop rectangle are dark, with at most 5% brighter ones. */
    private static boolean isDarkBorder(BufferedImage img, int x, int y, int cropW, int cropH) {
        // Dark means a mean luma, with the Rec. 601 weights, under 40 and fewer than 5% of border
        // pixels above 72; an empty border answers false.
        int w = img.getWidth();
        int h = img.getHeight();
        long count = 0;
        double sum = 0;
        int bright = 0;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                if (px < x || px >= x + cropW || py < y || py >= y + cropH) {
                    int rgb = img.getRGB(px, py);
                    double luma = 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
                    sum += luma;
                    if (luma > 72) bright++;
                    count++;
                }
            }
        }
        if (count == 0) return false;
        return sum / count < 40 && bright < count * 0.05;
    }

    /**
     * Whether converting the thumbnail from YCbCr brings its mean colour clearly
     * closer to a subsampled decode of the full image.
     */
    private static boolean conversionMatchesFullImage(ImageReader reader, BufferedImage thumb) {
        try {
            ImageReadParam p = reader.getDefaultReadParam();
            // The reference decode is about 100 pixels wide; e.g. a 6000-wide image uses sub = 60.
            int sub = Math.max(1, reader.getWidth(0) / 100);
            p.setSourceSubsampling(sub, sub, 0, 0);
            BufferedImage full = reader.read(0, p);
            if (full == null) return false;
            double[] asIs = meanRgb(thumb);
            double[] converted = meanRgb(ycbcrToRgb(thumb));
            double[] reference = meanRgb(full);
            // The converted mean must be more than 8 units closer in RGB distance, so a near tie
            // keeps the thumbnail as read.
            return rgbDistance(converted, reference) < rgbDistance(asIs, reference) - 8;
        } catch (Exception e) {
            return false;
        }
    }

    private static double[] meanRgb(BufferedImage img) {
        long count = 0;
        double r = 0;
        double g = 0;
        double b = 0;
        // Samples a grid of about 64×64 points, stepping by width/64 and height/64, so the cost
        // barely grows with image size.
        int stepX = Math.max(1, img.getWidth() / 64);
        int stepY = Math.max(1, img.getHeight() / 64);
        for (int y = 0; y < img.getHeight(); y += stepY) {
            for (int x = 0; x < img.getWidth(); x += stepX) {
                int rgb = img.getRGB(x, y);
                r += rgb >> 16 & 0xff;
                g += rgb >> 8 & 0xff;
                b += rgb & 0xff;
                count++;
            }
        }
        if (count == 0) return new double[]{0, 0, 0};
        return new double[]{r / count, g / count, b / count};
    }

    private static double rgbDistance(double[] a, double[] b) {
        double dr = a[0] - b[0];
        double dg = a[1] - b[1];
        double db = a[2] - b[2];
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** WebP files — decoded via FFmpeg. */
    public static boolean isWebpFile(File f) {
        return f != null && f.getName().toLowerCase().endsWith(".webp");
    }

    /** Formats that go through the native decoder first. */
    public static boolean isImageIoOnlyFormat(File f) {
        // Decided by extension only; webp is in this list as well as matching isWebpFile, so WebP
        // tries the native decoder first.
        if (f == null) return false;
        return switch (extensionOf(f.getName())) {
            case "webp", "tif", "tiff", "psd", "hdr", "ico", "avif", "jxl" -> true;
            default -> false;
        };
    }

    /** Native decode read back through ImageIO. Null when unavailable or the decode failed. */
    private static BufferedImage nativeDecodeBuffered(File file, int hint, boolean upright) {
        if (!HeicDecoder.isAvailable() || file == null) return null;
        byte[] data = HeicDecoder.decode(file, hint, upright);
        if (data == null) return null;
        try {
            return ImageIO.read(new java.io.ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static BufferedImage decodeWebpBuffered(File f) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(f)) {
            grabber.setAudioStream(Integer.MAX_VALUE);   // no audio stream
            grabber.start();
            // Only the first image frame is used, so an animated WebP shows its first frame.
            Frame frame = grabber.grabImage();
            if (frame == null) return null;
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                BufferedImage buffered = converter.convert(frame);
                if (buffered == null) return null;
                // The frame is fitted into the 150 px square with no EXIF orientation step.
                return Thumbnails.of(buffered).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Encode a WebP file from any source image via FFmpeg (quality 0–100). */
    public static boolean encodeWebp(File src, File dest, int quality) {
        if (src == null || dest == null) return false;
        // Pixels come from readBufferedImage, so RAW, HEIC and oriented JPEGs are encoded upright.
        BufferedImage buffered = readBufferedImage(src);
        if (buffered == null) return false;
        int w = buffered.getWidth();
        int h = buffered.getHeight();
        // Quality is clamped to 0–100; e.g. 150 becomes 100 and -5 becomes 0.
        int q = Math.max(0, Math.min(100, quality));
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dest, w, h, 0)) {
            recorder.setFormat("webp");
            recorder.setVideoCodec(171);
            recorder.setPixelFormat(0);
            // A single frame is recorded at one frame per second.
            recorder.setFrameRate(1.0);
            recorder.setVideoOption("quality", Integer.toString(q));
            recorder.start();
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                recorder.record(converter.convert(buffered));
            }
            recorder.stop();
            // Success requires a non-empty output file after stop.
            return dest.isFile() && dest.length() > 0;
        } catch (Throwable t) {
            log.warn("WebP encode failed for " + src.getName() + ": " + t.getMessage());
            return false;
        }
    }
    // -------------------------------------------------------------------------
    // File info string (filename, size, date)
    // -------------------------------------------------------------------------
    public static String getFileInfo(File file) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = sdf.format(new Date(file.lastModified()));
        // Size is in whole kilobytes rounded down; e.g. a 1,500,000-byte file shows 1464 KB.
        // Dimensions are added only when they could be measured.
        long kb = file.length() / 1024;
        int[] dims = null;
        try { dims = Dimensions.measure(file); } catch (Exception ignored) {}
        String res = dims == null ? "" : String.format("  |  %dx%d px", dims[0], dims[1]);
        return String.format("%s  |  %d KB  |  %s%s", file.getName(), kb, date, res);
    }

    // -------------------------------------------------------------------------
    // File-type classification by extension
    // -------------------------------------------------------------------------

    /** Set of recognised image extensions. */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff", "tif",
            "psd", "hdr", "ico", "heic", "heif",
            "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2", "raf",
            "dng", "orf", "pef", "rw2", "raw", "x3f", "srw",
            "arq", "ori", "rwl", "crw", "3fr", "fff", "iiq", "mrw",
            "dcr", "kdc", "erf", "mef", "mos", "mdc", "sti",
            "avif", "jxl");

    /** Set of recognised video extensions. */
    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mov", "m4v", "avi", "wmv", "flv", "webm", "mkv",
            "m2ts", "ts", "3gp");

    /**
     * True if the extension is a recognised media type (image or video),
     * regardless of the user's allowed-extension settings.
     */
    public static boolean isMediaExtension(String ext) {
        if (ext == null || ext.isEmpty()) return false;
        // Lower-cased before the lookup, so 'JPG' matches; the extension is expected without a
        // leading dot.
        String lc = ext.toLowerCase();
        return IMAGE_EXTENSIONS.contains(lc) || VIDEO_EXTENSIONS.contains(lc);
    }

    /**
     * Type-based image check. Uses the user's configured image-extensions
     * whitelist.
     */
    public static boolean isImageByType(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        // Names starting with '._' are excluded whatever their extension.
        if (name.startsWith("._")) return false;
        String ext = extensionOf(name);
        if (ext.isEmpty() || !IMAGE_EXTENSIONS.contains(ext)) return false;
        // Both sets must contain the extension: one outside the built-in list is refused even when
        // the preferences allow it.
        return AppPreferences.getAllowedImageExtensionSet().contains(ext);
    }

    public static boolean isImageName(String fileName, Set<String> allowed) {
        // Same rules as isImageByType, with the allowed set supplied by the caller instead of the
        // preferences.
        if (fileName == null || fileName.startsWith("._")) return false;
        String ext = extensionOf(fileName);
        return !ext.isEmpty() && IMAGE_EXTENSIONS.contains(ext)
               && allowed.contains(ext);
    }

    public static boolean isVideoName(String fileName, Set<String> allowed) {
        if (fileName == null || fileName.startsWith("._")) return false;
        String ext = extensionOf(fileName);
        return !ext.isEmpty() && VIDEO_EXTENSIONS.contains(ext)
               && allowed.contains(ext);
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Text after the last dot, lower-cased; 'a.tar.GZ' gives 'gz', and a name with no dot or
        // ending in a dot gives an empty string.
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /** Convert a HEIC file to a temporary JPEG with the {@code sips} tool; null on failure. */
    private static File convertHeicToTempJpeg(File heicFile) {
        File temp = null;
        try {
            temp = File.createTempFile("heic_", ".jpg");
            // deleteOnExit removes the file at JVM exit if no earlier delete did.
            temp.deleteOnExit();
            ProcessBuilder pb = new ProcessBuilder(
                "sips", "-s", "format", "jpeg", heicFile.getAbsolutePath(), "--out", temp.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // The merged output is read to the end before waitFor, so a full pipe cannot stall the
            // sips process.
            p.getInputStream().readAllBytes();
            // Success needs exit status 0 and a non-empty output; otherwise the temporary file is
            // deleted and null returned.
            if (p.waitFor() == 0 && temp.length() > 0) return temp;
            temp.delete();
        } catch (Exception e) {
            if (temp != null) temp.delete();
            log.warn("HEIC conversion failed for " + heicFile.getName() + ": " + e.getMessage());
        }
        return null;
    }

    public static boolean isHeicFile(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase();
        // Decided by name only, ignoring case.
        return name.endsWith(".heic") || name.endsWith(".heif");
    }

    public static boolean isVideoByType(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        if (name.startsWith("._")) return false;
        String ext = extensionOf(name);
        if (ext.isEmpty() || !VIDEO_EXTENSIONS.contains(ext)) return false;
        return AppPreferences.getAllowedVideoExtensionSet().contains(ext);
    }

    // Bounds concurrent local ffmpeg frame grabs.
    private static final Semaphore VIDEO_THUMB_GATE =
            new Semaphore(Math.max(2, Math.min(3,
                    Runtime.getRuntime().availableProcessors() / 2)));

    // Separate, smaller gate for REMOTE ranged frame grabs.
    private static final Semaphore REMOTE_VIDEO_GATE = new Semaphore(2);

    /** The ranged frame fetch in progress for each remote file; concurrent
     *  callers for the same item share it. */
    private static final ConcurrentHashMap<String, CompletableFuture<Image>> RANGED_IN_FLIGHT =
            new ConcurrentHashMap<>();

    /** Largest remote video downloaded whole for a thumbnail. */
    public static final long MAX_VIDEO_DOWNLOAD_FOR_THUMB = 128L * 1024 * 1024;

    // While a player is running, gated frame grabs take turns on one lane and
    // decode with a single ffmpeg thread.
    private static final Semaphore PLAYING_LANE = new Semaphore(1);

    /** The longest edge, in pixels, a video frame is decoded at. */
    private static final int MAX_VIDEO_FRAME = 4096;

    public static Image createVideoThumbnail(File video) {
        return createVideoThumbnail(video, () -> false);
    }

    /**
     * A video's grid thumbnail: memory/disk cache, the shared index, then a
     * generated frame that is saved and indexed.
     */
    public static Image createVideoThumbnail(File video, BooleanSupplier cancelled) {
        // Cancellation is checked before any work; the lookup then follows createThumbnail's order
        // of memory, own PNG, index and generation.
        if (cancelled.getAsBoolean()) return null;
        FfmpegSupport.configureLogging();
        String key = cacheKey(video);
        Image cached = cachedThumbnail(video);
        if (cached != null) return cached;

        File diskFile = diskCacheFile(video);
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    indexThumb(StableKey.of(video), video.length(), video.lastModified(), diskFile);
                    return img;
                }
            } catch (Exception ignored) {}
        }
        Image indexed = thumbFromIndex(StableKey.of(video), video.length(), video.lastModified());
        if (indexed != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(indexed)); }
            return indexed;
        }

        long t0 = System.nanoTime();
        // Frames are generated at the 150 px thumbnail size; a cancelled or failed generation
        // returns null and is not cached.
        Image generated = generateVideoFrame(video, THUMBNAIL_SIZE, cancelled);
        if (generated != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(generated)); }
            if (saveToDiskCache(diskFile, generated)) {
                indexThumb(StableKey.of(video), video.length(), video.lastModified(), diskFile);
            }
        }
        log.debug("[video-thumb] " + video.getName() + " -> "
                + (generated == null ? (cancelled.getAsBoolean() ? "cancelled" : "no frame") : "made")
                + " in " + ((System.nanoTime() - t0) / 1_000_000) + " ms");
        return generated;
    }

    /**
     * A frame of a local video at a size snapped up to a multiple of 512 px,
     * cached in memory and on disk under a key per size.
     */
    public static Image createVideoFrame(File video, int size, BooleanSupplier cancelled) {
        if (video == null) return null;
        // E.g. size 1000 becomes 1024, 1025 becomes 1536, 100 is first raised to 150 and becomes
        // 512, and 5000 is capped to 4096.
        int target = Math.min(MAX_VIDEO_FRAME,
                // Snap to a 512 px step, so near-sizes share one cached copy.
                ((Math.max(THUMBNAIL_SIZE, Math.min(MAX_VIDEO_FRAME, size))) + 511) / 512 * 512);
        // Sized key — a frame is not resolution-independent.
        String key = cacheKey(video) + "@frame" + target;
        Image mem;
        synchronized (CACHE) {
            SoftReference<Image> ref = CACHE.get(key);
            mem = ref == null ? null : ref.get();
        }
        // Unlike cachedThumbnail, a cleared soft reference stays in the map here and simply counts
        // as a miss.
        if (mem != null) return mem;
        File diskFile = diskCacheFileForKey(key);
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    // Sized frame keys are not in rthumb| form, so this adds nothing to the index.
                    indexRemoteThumb(key, diskFile);
                    return img;
                }
            } catch (Exception ignored) {}
        }
        Image generated = generateVideoFrame(video, target, cancelled);
        if (generated != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(generated)); }
            // Saved to disk but not indexed, so only the same path, time and size step finds it
            // again.
            saveToDiskCache(diskFile, generated);
        }
        return generated;
    }

    /**
     * A remote video's thumbnail: the server's own thumbnail when it has one,
     * otherwise a frame decoded over ranged reads.
     */
    public static Image remoteVideoThumbnail(FileItem item, int target, BooleanSupplier cancelled) {
        Image fromServer = serverVideoThumbnail(item, target);
        if (fromServer != null) return fromServer;
        // Cancellation is checked only between the two attempts; the server request itself runs to
        // completion.
        if (cancelled.getAsBoolean()) return null;
        return rangedVideoThumbnail(item, target, cancelled);
    }

    /** The source server's own thumbnail of a remote video, or null. */
    public static Image serverVideoThumbnail(FileItem item, int target) {
        if (item == null || !item.isVideo()) return null;
        RemoteAdapter a = FileResolver.adapterFor(item);
        String path = RemoteBackends.pathOf(item);
        if (a == null || path == null || !a.isConnected()) return null;
        long t0 = System.nanoTime();
        try {
            // target is passed as the size asked of the server; any reply JavaFX can decode is
            // accepted, whatever its real size.
            byte[] jpeg = a.thumbnail(path, target);
            if (jpeg == null || jpeg.length <= 0) return null;
            Image img = new Image(new java.io.ByteArrayInputStream(jpeg));
            if (img.isError()) return null;
            log.debug("[video-thumb] " + path + " via server thumbnail in "
                    + ((System.nanoTime() - t0) / 1_000_000) + " ms");
            return img;
        } catch (Exception e) {
            log.debug("Server video thumbnail failed for " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * One frame of a remote video decoded over ranged reads. Concurrent callers
     * for the same item share one fetch.
     */
    public static Image rangedVideoThumbnail(FileItem item, int target, BooleanSupplier cancelled) {
        if (item == null || !item.isVideo()) return null;
        String key = remoteThumbKey(item);
        // Without a stable key no slot can be claimed, so the fetch runs directly and is not
        // shared.
        if (key == null) return rangedVideoThumbnailOnce(item, target, cancelled);
        CompletableFuture<Image> mine = new CompletableFuture<>();
        CompletableFuture<Image> prior = RANGED_IN_FLIGHT.putIfAbsent(key, mine);
        if (prior != null) {
            // A cancelled caller abandons the wait, not the other caller's fetch.
            try {
                while (true) {
                    // Waits in 100 ms slices so a cancel is noticed within about that time; a
                    // failure of the shared fetch gives null.
                    try { return prior.get(100, TimeUnit.MILLISECONDS); }
                    catch (TimeoutException e) {
                        if (cancelled.getAsBoolean()) return null;
                    }
                }
            } catch (Exception e) { return null; }
        }
        try {
            long t0 = System.nanoTime();
            // Zeroed here because rangedVideoThumbnailOnce records the cost on this same thread
            // through noteRangedCost.
            long[] cost = LAST_RANGED_COST.get();
            cost[0] = 0;
            cost[1] = 0;
            Image img = rangedVideoThumbnailOnce(item, target, cancelled);
            String verdict = img != null ? " ranged-video "
                    : cancelled.getAsBoolean() ? " video-cancelled " : " video-failed ";
            log.debug("[thumb] " + item.getSource().name() + verdict + fmt(cost[0])
                    + (cost[1] > 0 ? " " + cost[1] + "req" : "")
                    + " of " + fmt(item.getSize())
                    + " in " + ((System.nanoTime() - t0) / 1_000_000) + "ms  "
                    + RemoteBackends.pathOf(item));
            // The future completes before finally frees the slot, so a caller that still finds it
            // gets the same image without a second fetch.
            mine.complete(img);
            return img;
        } catch (Throwable t) {
            mine.complete(null);
            // Waiters get null while this caller still receives the exception.
            throw t;
        } finally {
            RANGED_IN_FLIGHT.remove(key, mine);
        }
    }

    private static Image rangedVideoThumbnailOnce(FileItem item, int target, BooleanSupplier cancelled) {
        RemoteAdapter a = FileResolver.adapterFor(item);
        String path = RemoteBackends.pathOf(item);
        if (a == null || path == null || !a.isConnected()) return null;
        long t0 = System.nanoTime();
        boolean gated = false;
        try {
            // The wait for a slot gives up when the caller cancels.
            while (!cancelled.getAsBoolean()) {
                // At most two remote frame grabs run at once in the process, and waiting stops as
                // soon as the caller cancels.
                if (REMOTE_VIDEO_GATE.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                    gated = true;
                    break;
                }
            }
            if (!gated) return null;
            try (RangeReader rr = a.openRange(path, item.getSize() > 0 ? item.getSize() : -1)) {
                if (rr == null) return null;
                // FFmpeg reads the remote file as a stream through the range reader, so only the
                // parts it asks for are fetched.
                try (RangeInputStream in = new RangeInputStream(rr);
                     FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(in)) {
                    Image img = frameFrom(grabber, target);
                    noteRangedCost(rr);
                    log.debug("[video-thumb] " + path + " via ranged read: "
                            + (img == null ? "no frame" : "frame")
                            + ", " + rr.requests() + " requests in "
                            + ((System.nanoTime() - t0) / 1_000_000) + " ms");
                    // A server that ignores Range hands over the whole file.
                    if (img != null && rr.ignoredRange()) {
                        log.warn("[video-thumb] " + path + ": the server ignored Range "
                                + "and sent the whole file. The frame is correct but cost a full download.");
                    }
                    return img;
                }
            }
        } catch (Throwable t) {
            log.debug("Ranged video thumbnail failed for " + path + ": " + t);
            return null;
        } finally {
            // The permit is released only when one was acquired, so a cancelled wait never adds an
            // extra permit.
            if (gated) REMOTE_VIDEO_GATE.release();
        }
    }

    /** One frame of a local video file, uncached. */
    public static Image videoFrameOf(File file, int target, BooleanSupplier cancelled) {
        if (file == null || !file.isFile()) return null;
        FfmpegSupport.configureLogging();
        return generateVideoFrame(file, target, cancelled);
    }

    private static Image generateVideoFrame(File video, int target, BooleanSupplier cancelled) {
        boolean gated = false;
        try {
            // A cancelled caller stops waiting for a permit.
            while (!cancelled.getAsBoolean()) {
                if (VIDEO_THUMB_GATE.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                    gated = true;
                    break;
                }
            }
            if (!gated) return null;
            boolean playing = false;
            // While a player runs, frame grabs also take the single playing lane, so they run one
            // at a time; this is checked once, before the grab starts.
            if (VideoPlayerControl.anyPlaying()) {
                for (;;) {
                    if (cancelled.getAsBoolean()) return null;
                    if (PLAYING_LANE.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                        playing = true;
                        break;
                    }
                }
            }
            try (var grabber = new FFmpegFrameGrabber(video)) {
                if (playing) grabber.setVideoOption("threads", "1"); // leave cores to the player
                return frameFrom(grabber, target);
            } finally { if (playing) PLAYING_LANE.release(); }
        } catch (InterruptedException e) {
            // tryAcquire was interrupted; the flag is restored and no frame is returned.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.warn("Video thumbnail failed for " + video.getName() + ": " + e.getMessage());
            return null;
        } finally { if (gated) VIDEO_THUMB_GATE.release(); }
    }

    private static Image frameFrom(FFmpegFrameGrabber grabber, int target) throws Exception {
        // No audio to decode.
        grabber.setAudioStream(Integer.MAX_VALUE);
        // Bounded probe.
        grabber.setOption("analyzeduration", "3000000");
        // FFmpeg's probe is limited to about 3 s of stream and 5 MB of input, which also bounds
        // how much a ranged read pulls before the first frame.
        grabber.setOption("probesize", "5000000");
        grabber.start();
        // The main video stream is selected before the length is read and frames are grabbed.
        FfmpegSupport.useMainVideoStream(grabber);
        long dur = grabber.getLengthInTime(); // microseconds
        // A tenth of the way in, at most 3 s.
        long atUs = dur > 0 ? Math.min(dur / 10, 3_000_000) : 0;
        // E.g. a 20 s clip seeks to 2 s and a two-minute clip to 3 s; an unknown length of 0 or
        // less starts at the first frame.
        if (atUs > 0) {
            try { grabber.setTimestamp(atUs); }
            catch (Exception e) { atUs = 0; }
        }
        Frame frame = grabber.grabImage();
        if (frame == null && atUs > 0) {
            // No frame after the seek: go back to the start.
            try { grabber.setTimestamp(0); }
            catch (Exception e) { grabber.restart(); }
            frame = grabber.grabImage();
        }
        // A few more tries for streams that need more packets before a frame decodes.
        for (int f = 0; f < 8 && frame == null; f++) frame = grabber.grabImage();
        // After the seek, the fallback to the start and up to eight more grabs, a stream with no
        // decodable frame gives null.
        if (frame == null) {
            log.debug("No decodable frame in " + grabber.getFormat()
                    + " (" + grabber.getVideoCodecName() + ")");
            return null;
        }
        try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
            BufferedImage buffered = converter.convert(frame);
            if (buffered == null) return null;
            // Apply the container's display rotation.
            int deg = readRotationDegrees(grabber);
            if (deg != 0) buffered = rotate(buffered, deg);
            // Only frames larger than target on some side are scaled down, keeping the aspect
            // ratio; smaller frames are returned at their own size.
            if (buffered.getWidth() > target || buffered.getHeight() > target) {
                return SwingFXUtils.toFXImage(
                        Thumbnails.of(buffered).size(target, target).asBufferedImage(), null);
            }
            return SwingFXUtils.toFXImage(buffered, null);
        }
    }

    /** Clockwise degrees a container displays at, normalised to [0,360): the
     *  "rotate" metadata tag first, then the display rotation; 0 when neither
     *  is present. Must be called after the grabber has started. */
    public static int readRotationDegrees(FFmpegFrameGrabber grabber) {
        try {
            String tag = grabber.getVideoMetadata("rotate");
            if (tag != null && !tag.isBlank()) {
                // E.g. a tag of '-90' gives 270 and '450' gives 90.
                int deg = Integer.parseInt(tag.trim()) % 360;
                if (deg < 0) deg += 360;
                return deg;
            }
        } catch (Exception ignored) { }
        try {
            double theta = grabber.getDisplayRotation();
            if (Double.isNaN(theta) || theta == 0) return 0;
            // The display rotation is negated to give clockwise degrees; e.g. -90.0 gives 90 and
            // 90.0 gives 270.
            int deg = (int) Math.round(-theta) % 360;
            if (deg < 0) deg += 360;
            return deg;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Rotate {@code img} clockwise {@code deg} degrees (90-aligned), swapping
     *  the canvas dimensions for a quarter turn. */
    public static BufferedImage rotate(BufferedImage img, int deg) {
        // Only 90 and 270 swap the canvas; any other angle keeps the source's size.
        int w = img.getWidth(), h = img.getHeight();
        boolean swap = deg == 90 || deg == 270;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // The shift puts the source centre on the output centre before the turn about that point;
        // e.g. 1920×1080 at 90 gives a 1080×1920 canvas and a shift of (−420, 420).
        g.translate((outW - w) / 2.0, (outH - h) / 2.0);
        g.rotate(Math.toRadians(deg), w / 2.0, h / 2.0);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static String cacheKey(File file) {
        // path@mtime; the '@' is what forgetCached and forgetReplaced match on to clear sized
        // variants such as @frame keys.
        return file.getAbsolutePath() + "@" + file.lastModified();
    }

}
