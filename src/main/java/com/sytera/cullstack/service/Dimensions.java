package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.drew.imaging.ImageMetadataReader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Pixel dimensions per content (stable key|size|lastModified): measured once, memoized and
 *  persisted to the dimensions cache. Callers consult {@link #of} and degrade gracefully when
 *  unknown (values appear progressively). */
public final class Dimensions {

    /** In-memory memo keyed by stable key, size and modification time. */
    private static final Map<String, int[]> MEMORY = new ConcurrentHashMap<>();
    /** Single background worker at minimum priority, measuring off the UI thread. */
    private static final java.util.concurrent.ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dimensions");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Keys queued or being measured. This stops duplicate submissions, and the key is cleared in
     * finally so a failed measure can be retried.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    /** Stable keys whose small memoized TIFF size got one re-measure this session, so TIFFs that
     *  genuinely are small don't loop forever. */
    private static final Set<String> RECHECKED = ConcurrentHashMap.newKeySet();
    private static boolean isTiffName(String name) {
        String e = extOf(name);
        return e.equalsIgnoreCase("tif") || e.equalsIgnoreCase("tiff");
    }

    /** Fired with the stable key whenever dimensions for that file become known. */
    private static final List<java.util.function.Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    public static void addListener(java.util.function.Consumer<String> l) { if (l != null) LISTENERS.add(l); }
    public static void removeListener(java.util.function.Consumer<String> l) { LISTENERS.remove(l); }

    private Dimensions() {}

    private static String keyOf(String key, long size, long lastModified) {
        // Size and lastModified are part of the key, so an edited file misses its old memo and is
        // measured again.
        return key + '|' + size + '|' + lastModified;
    }

    /** Records dimensions measured elsewhere, persists them and notifies listeners. */
    public static void record(String key, long size, long lastModified, int w, int h) {
        // Non-positive sizes are dropped silently: nothing is stored and no listener is told.
        if (key == null || key.isEmpty() || w <= 0 || h <= 0) return;
        MEMORY.put(keyOf(key, size, lastModified), new int[]{w, h});
        CacheStore.get().putDimensions(key, size, lastModified, w, h);
        // A listener's exception is swallowed so it cannot stop the other listeners or the worker.
        for (var l : LISTENERS) try { l.accept(key); } catch (Exception ignored) { }
    }

    /** Queues a measurement on the single worker unless dimensions are already known. Remote items
     *  are measured only from an already cached local copy. */
    public static void ensure(FileItem item) {
        if (item == null || item.isDirectory()) return;
        String key = StableKey.of(item);
        // A small memoized TIFF size may be an embedded thumbnail: re-measure it once per session.
        int[] memo = of(item);
        // RECHECKED.add comes last, so the key is used up only when the other conditions hold,
        // e.g. a memoized 600x400 TIFF is queued once more per session.
        boolean recheckLow = memo != null && Math.max(memo[0], memo[1]) <= 640
                && isTiffName(item.getName()) && !key.isEmpty() && RECHECKED.add(key);
        if (memo != null && !recheckLow) return;
        // PENDING.add is the atomic check-and-mark, so only one caller submits per key.
        if (key.isEmpty() || !PENDING.add(key)) return;
        WORKER.submit(() -> {
            try {
                // An uncached remote file returns quietly. PENDING is cleared, so a later ensure
                // tries again.
                File f = item.isLocal() ? item.getLocalFile() : FileResolver.cachedFileFor(item);
                if (f == null || !f.isFile()) return;
                int[] wh = measure(f);
                if (wh == null) return;
                // Local keys use the file's current length and time. A file changed since of() is
                // recorded under its new version.
                if (item.isLocal()) record(key, f.length(), f.lastModified(), wh[0], wh[1]);
                else record(key, item.getSize(), item.getLastModified(), wh[0], wh[1]);
            } finally {
                PENDING.remove(key);
            }
        });
    }

    /** Measured dimensions, or null if unknown. */
    public static int[] of(FileItem item) {
        if (item == null || item.isDirectory()) return null;
        String key = StableKey.of(item);
        if (key.isEmpty()) return null;
        long size, lm;
        if (item.isLocal()) {
            File f = item.getLocalFile();
            if (f == null) return null;
            size = f.length(); lm = f.lastModified();
        } else { size = item.getSize(); lm = item.getLastModified(); }
        int[] wh = MEMORY.get(keyOf(key, size, lm));
        // A small memo for a RAW is likely the embedded preview size; treat it as unknown.
        if (wh != null && Math.max(wh[0], wh[1]) <= 640 && RawPreviewExtractor.isRawExtension(extOf(item.getName()))) {
            return null;
        }
        return wh;
    }

    private static String extOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Loads the cached dimensions for a folder scope into memory. */
    public static void prime(String userPath, String suffix) {
        if (userPath == null || userPath.isEmpty()) return;
        // A path that already ends with suffix is not suffixed again.
        String scope = userPath.endsWith(suffix) ? userPath : userPath + suffix;
        // Loaded values overwrite any in-memory entries with the same key.
        MEMORY.putAll(CacheStore.get().dimensionsIn(scope));
    }

    /** Dimensions of {@code f}: RAWs through the decoder probe first, other files through the
     *  cheap source reader, and EXIF image width/height as the last resort. */
    public static int[] measure(File f) {
        boolean raw = RawPreviewExtractor.isRawFile(f);
        if (raw) {
            int[] meta = RawDecoder.imageDimensions(f);
            // If the decoder cannot probe the RAW, measuring falls through to the EXIF fallback.
            if (meta != null) return meta;
        }
        // The cheap reader is skipped for RAWs: it could report the embedded preview size.
        int[] cheap = raw ? null : ImageService.sourceDimensions(f);
        // A tiny TIFF size may be a thumbnail: verify with the decoder and take the bigger one.
        if (cheap != null && Math.max(cheap[0], cheap[1]) <= 640 && isTiffName(f.getName())) {
            int[] real = RawDecoder.imageDimensions(f);
            // The decoder size replaces the cheap size only when it is larger.
            if (real != null && Math.max(real[0], real[1]) > Math.max(cheap[0], cheap[1])) return real;
        }
        if (cheap != null) return cheap;
        try {
            // Last resort. Any read failure yields null (unknown).
            var dir = ImageMetadataReader.readMetadata(f).getFirstDirectoryOfType(
                    com.drew.metadata.exif.ExifSubIFDDirectory.class);
            if (dir == null) return null;
            Integer w = dir.getInteger(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
            Integer h = dir.getInteger(com.drew.metadata.exif.ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
            // Both tags must be present and positive.
            if (w != null && h != null && w > 0 && h > 0) return new int[]{w, h};
        } catch (Exception ignored) { }
        return null;
    }
}
