package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounds the on-disk cache. Everything downloaded (WebDAV/SFTP/cloud media + previews + mobile-converted
 * media + photo thumbs/embeddings) is kept on disk; evicting a still-needed file only makes a later re-view
 * re-download it. {@link #enforceCapAsync} keeps the cache at or under a user-set GB cap by deleting the
 * least-recently-used files. {@link #sweep} deletes a directory's unpinned cached files.
 */
public final class CacheEvictor {
    private static final Logger log = LoggerFactory.getLogger(CacheEvictor.class);

    /** The cache sub-folders this evictor manages, relative to the cache base dir. */
    private static final String[] SUBPATHS = {
            "cache/webdav", "cache/sftp", "cache/dropbox", "cache/onedrive", "cache/preview",
            "cache/mobile", "cache/photos", "thumbs", "embeddings"
    };

    /** A copy of the managed cache sub-folders, relative to the cache base dir. */
    public static String[] managedSubpaths() { return SUBPATHS.clone(); }

    /** Start a new eviction no sooner than this often, so a fast scroll can't spawn a storm of walks. */
    private static final AtomicLong LAST_START = new AtomicLong();
    /** The eviction currently running, so at most one cleanup pass is in flight at a time. */
    private static final AtomicReference<Thread> RUNNING = new AtomicReference<>();

    private CacheEvictor() {}

    /** Kicks off a best-effort trim to the cap on a daemon thread. No-op when uncapped or a pass is already running. */
    public static void enforceCapAsync() {
        // A value of zero or below means the cache is uncapped, so there is nothing to enforce.
        int maxGb = AppPreferences.getCacheMaxGB();
        if (maxGb <= 0) return;                                   // unlimited

        // At most one in-flight cleanup pass — never a queue of them.
        Thread running = RUNNING.get();
        if (running != null && running.isAlive()) return;

        long now = System.currentTimeMillis();                    // and never two starts too close together
        long last = LAST_START.get();
        // A start within 30 s of the previous one is dropped. The compare-and-set lets only one of
        // two racing callers claim the slot. The slot stays claimed even if this caller then loses
        // the registration below.
        if (now - last < 30_000L || !LAST_START.compareAndSet(last, now)) return;

        // The multiplier is widened to long before multiplying, so 5 GB gives 5,368,709,120 bytes,
        // which is beyond int range.
        long capBytes = maxGb * 1024L * 1024L * 1024L;
        Thread t = new Thread(() -> {
            try {
                evictToFit(capBytes);
            } finally {
                // This clears the slot only while it still holds this thread, so it cannot erase a
                // later pass's registration.
                RUNNING.compareAndSet(Thread.currentThread(), null);
            }
        }, "cache-evictor");
        // As a daemon thread, a trim still running does not keep the JVM alive at exit.
        t.setDaemon(true);
        // The thread is registered before it starts. If another caller registered first, this
        // thread is dropped without ever starting.
        if (RUNNING.compareAndSet(null, t)) t.start();
    }

    /**
     * Deletes least-recently-used unpinned files from the managed cache folders until their total is at or under
     * {@code capBytes}. Best-effort and always safe to call from any thread. Returns the number of files deleted.
     */
    public static int evictToFit(long capBytes) {
        File base = OfflinePins.defaultHome();
        return evictToFit(capBytes, base, OfflinePins.get().shield(base));
    }

    /** Core eviction, parameterized on the cache base and the pin shield so it can be exercised against a temp tree. */
    static int evictToFit(long capBytes, File base, OfflinePins.Shield shield) {
        // Collect every unpinned managed file. Pinned files are neither counted toward the total nor deleted.
        List<Entry> evictable = new ArrayList<>();
        long total = 0;
        for (Entry e : collect(base)) {
            if (shield.protects(e.path)) continue;
            evictable.add(e);
            total += e.size;
        }
        // There is nothing to do when already under the cap, or when every managed file is pinned.
        if (total <= capBytes || evictable.isEmpty()) return 0;

        // Oldest first. Despite its name, mtimeMillis holds the newest of the modification,
        // creation and access times.
        evictable.sort(Comparator.comparingLong(e -> e.mtimeMillis));
        int deleted = 0;
        long freed = 0;
        for (Entry e : evictable) {
            // Deletion stops as soon as the total fits. With a 1 GB cap and 1.3 GB evictable, the
            // oldest files go until at most 1 GB remains.
            if (total <= capBytes) break;
            try {
                // The total only shrinks for an actual delete. A file that vanished on its own, or
                // failed to delete, leaves the total unchanged.
                if (Files.deleteIfExists(e.path)) {
                    total -= e.size;
                    freed += e.size;
                    deleted++;
                }
            } catch (IOException ignored) {
                // Skip a file that can't be deleted.
            }
        }
        if (deleted > 0) {
            // The cap is converted back to whole GB for the message.
            log.debug(String.format("[cache-evictor] freed %.1f MB across %d files (cap %d GB)",
                    freed / (1024.0 * 1024.0), deleted, capBytes / (1024L * 1024L * 1024L)));
        }
        return deleted;
    }

    /** Outcome of a {@link #sweep}: how many cached files were deleted, and how many pinned bytes were spared. */
    public record Sweep(int removed, long keptBytes) {}

    /**
     * Deletes this folder's cached files, depth-matched to {@code recursive} (top-level only vs the whole tree),
     * sparing any held offline and counting how many bytes the shield spared. Best-effort and always safe to call
     * from any thread.
     */
    public static Sweep sweep(File cacheDir, boolean recursive, OfflinePins.Shield shield) {
        // These are single-element arrays so the anonymous visitor can update counts held in
        // effectively final locals.
        int[] removed = {0};
        long[] keptBytes = {0L};
        // A null or non-directory argument gives an empty result rather than an exception.
        if (cacheDir == null || !cacheDir.isDirectory()) return new Sweep(0, 0L);
        Path root = cacheDir.toPath();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // When not recursive, only the root is entered and every subdirectory is
                    // skipped, so just the top-level files are visited.
                    return (recursive || dir.equals(root)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (shield.protects(file)) {
                        keptBytes[0] += attrs.size();
                        return FileVisitResult.CONTINUE;
                    }
                    try {
                        // deleteIfExists returns false for a file that is already gone, so it is
                        // not counted as removed.
                        if (Files.deleteIfExists(file)) removed[0]++;
                    } catch (IOException ignored) { }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) { }
        return new Sweep(removed[0], keptBytes[0]);
    }

    /** Total bytes of this depth-matched folder's cached files — the same set {@link #sweep} walks. */
    static long sizeUnder(File cacheDir, boolean recursive) {
        // This uses the same depth rule as sweep, but counts every file, pinned ones included.
        if (cacheDir == null || !cacheDir.isDirectory()) return 0L;
        AtomicLong[] total = { new AtomicLong() };
        Path root = cacheDir.toPath();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return (recursive || dir.equals(root)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    total[0].addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) { }
        return total[0].get();
    }

    /** The sub-folders this evictor manages, resolved under {@code base}. */
    static File[] cacheRoots(File base) {
        File[] out = new File[SUBPATHS.length];
        for (int i = 0; i < SUBPATHS.length; i++) out[i] = new File(base, SUBPATHS[i]);
        return out;
    }

    /** Gathers every file under the managed cache folders. */
    private static List<Entry> collect(File base) {
        List<Entry> out = new ArrayList<>();
        for (File root : cacheRoots(base)) collectFiles(root.toPath(), out);
        return out;
    }

    private static void collectFiles(Path root, List<Entry> out) {
        // A managed sub-folder that does not exist yet simply contributes no files.
        if (!Files.isDirectory(root)) return;
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Rank by most-recent use: the newest of modification, creation and last-access time.
                    long used = Math.max(millis(attrs.lastModifiedTime()),
                                Math.max(millis(attrs.creationTime()), millis(attrs.lastAccessTime())));
                    out.add(new Entry(file, attrs.size(), used));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) {
            // Best-effort.
        }
    }

    private static long millis(FileTime t) {
        // A missing time maps to 0 so it never wins the max. A file with no times at all ranks as
        // oldest.
        return t == null ? 0L : t.toMillis();
    }

    /**
     * mtimeMillis is the most-recent-use time computed in collectFiles, not the raw modification
     * time.
     */
    private record Entry(Path path, long size, long mtimeMillis) {}

    /** Total bytes the managed cache currently uses. */
    public static long currentSizeBytes() {
        return usage().total();
    }

    /**
     * The cache folder's total bytes across the managed sub-folders, and the portion held offline.
     */
    public record Usage(long total, long pinned) {
        /** The bytes not held offline. */
        public long unpinned() { return Math.max(0, total - pinned); }
    }

    /** One walk of the cache folder, classifying each file through the offline pins' shield. */
    public static Usage usage() {
        File base = OfflinePins.defaultHome();
        return usage(base, OfflinePins.get().shield(base));
    }

    /** Core usage walk, parameterized on the pin shield so it can be exercised against a temp tree. */
    static Usage usage(File base, OfflinePins.Shield shield) {
        long total = 0, pinned = 0;
        for (Entry e : collect(base)) {
            total += e.size;
            // Pinned bytes are a subset of the total from the same walk. unpinned() still clamps
            // at zero.
            if (shield.protects(e.path)) pinned += e.size;
        }
        return new Usage(total, pinned);
    }
}
