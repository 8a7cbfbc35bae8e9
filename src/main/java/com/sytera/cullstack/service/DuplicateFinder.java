package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Scans a folder for duplicate <em>content</em>: first groups files by size (a
 * duplicate must be the same size), then confirms duplicates by SHA-256
 * content hash — so renamed copies are caught regardless of filename.
 * Either only the files directly inside the folder, or the whole tree when
 * scanning recursively.
 */
public final class DuplicateFinder {

    private DuplicateFinder() {}

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(DuplicateFinder.class);

    /** A set of files sharing one content hash (≥ 2 members). */
    public record DuplicateGroup(String hash, long fileSize, List<FileItem> files) {}

    /**
     * Scan for visually-similar <em>images</em> — different files whose content
     * is a near match (the same shot re-exported, re-saved or resized). Uses
     * difference hashing ({@link PerceptualHash}): two images are a match when
     * their 64-bit dHashes sit within {@code maxDistance} Hamming bits of each
     * other, grouped transitively. This is a read-only analysis — it does not
     * delete anything.
     *
     * <p>Images are walked recursively (per {@code recursive}); videos are
     * ignored. Groups are ordered by most-wasted-bytes, then size.
     */
    public static List<DuplicateGroup> findPerceptualIn(File folder, boolean recursive,
                                                        int maxDistance,
                                                        Consumer<int[]> onProgress) {
        return findPerceptualIn(folder, recursive, maxDistance, onProgress, () -> false);
    }

    /**
     * Cancelable variant of {@link #findPerceptualIn}: the perceptual-hashing
     * fork/join pool is the expensive phase here, so {@code cancel} (sampled
     * per image, before each decode) aborts the scan, returning an empty list.
     * The clustering and result build run only when the scan wasn't cancelled.
     */
    public static List<DuplicateGroup> findPerceptualIn(File folder, boolean recursive,
                                                        int maxDistance,
                                                        Consumer<int[]> onProgress,
                                                        BooleanSupplier cancel) {
        BooleanSupplier cx = cancel != null ? cancel : () -> false;
        List<File> images = new ArrayList<>();
        if (recursive) {
            try (java.util.stream.Stream<Path> walk = Files.walk(folder.toPath())) {
                walk.filter(Files::isRegularFile).map(Path::toFile)
                    .filter(ImageService::isImageByType)
                    .forEach(images::add);
            } catch (IOException e) {
                log.warn("Perceptual scan walk failed: " + e.getMessage());
                return List.of();
            }
        } else {
            File[] kids = folder.listFiles();
            if (kids != null) {
                for (File f : kids) {
                    if (f.isFile() && ImageService.isImageByType(f)) images.add(f);
                }
            }
        }

        CacheStore cache = CacheStore.get();
        // The same {done, total} array is mutated and passed to every callback, so a consumer that
        // keeps it must copy it.
        int[] progress = {0, images.size()};
        if (onProgress != null) onProgress.accept(progress);

        // dHash each image — hashing is the expensive step, so parallelise it
        // across a fork/join pool sized one below the core count. Cached hashes
        // are taken as-is; only the uncached ones decode.
        java.util.LinkedHashMap<File, Long> hashes = new java.util.LinkedHashMap<>();
        List<File> work = new ArrayList<>();
        for (File img : images) {
            if (cx.getAsBoolean()) return List.of();
            Long cached = cache.getCachedPerceptualHash(img);
            if (cached != null) {
                hashes.put(img, cached);
                progress[0]++;
                if (onProgress != null) onProgress.accept(progress);
            } else work.add(img);
        }
        java.util.concurrent.ConcurrentHashMap<File, Long> fresh =
                new java.util.concurrent.ConcurrentHashMap<>();
        // Counting starts after the cached hits, so the numbers continue from there rather than
        // restarting at 0.
        java.util.concurrent.atomic.AtomicInteger done =
                new java.util.concurrent.atomic.AtomicInteger(progress[0]);
        // Never below 1 worker, since a core count of 1 would otherwise ask ForkJoinPool for a
        // parallelism of 0 and throw; with 8 cores, 7 workers hash.
        int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        try (java.util.concurrent.ForkJoinPool pool =
                     new java.util.concurrent.ForkJoinPool(parallelism)) {
            // Submitting the parallel stream from inside this pool keeps its tasks on these
            // workers instead of the common pool.
            pool.submit(() -> work.parallelStream().forEach(image -> {
                if (cx.getAsBoolean()) return;             // bail fast once cancelled
                Long h = PerceptualHash.dHash(image);
                // An image that fails to decode gets no hash and joins no group, but still
                // advances progress.
                if (h != null) fresh.put(image, h);
                synchronized (progress) {
                    progress[0] = done.incrementAndGet();
                    if (onProgress != null) onProgress.accept(progress);
                }
            })).get();
        } catch (InterruptedException e) {
            // Keep the interrupt flag and continue with whatever hashes finished.
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            log.warn("Perceptual hashing failed: " + e.getCause());
        }
        // Fresh hashes are cached before the cancel check, so work finished before a cancel is
        // reused on the next scan.
        for (Map.Entry<File, Long> en : fresh.entrySet()) {
            cache.putPerceptualHash(en.getKey(), en.getValue());
        }

        // The expensive fork/join pool is done — honour a cancel here before
        // the (cheap, but O(n²)) clustering kicks off.
        if (cx.getAsBoolean()) return List.of();

        // Cached entries come first, then fresh ones; files and hs are filled together, so index i
        // in one always matches index i in the other.
        hashes.putAll(fresh);
        List<File> files = new ArrayList<>(hashes.size());
        List<Long> hs = new ArrayList<>(hashes.size());
        for (Map.Entry<File, Long> en : hashes.entrySet()) {
            files.add(en.getKey());
            hs.add(en.getValue());
        }

        // Union-find over every pair within maxDistance bits (transitive clustering).
        int n = files.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) {
            long hi = hs.get(i);
            for (int j = i + 1; j < n; j++) {
                // Hamming distance is the popcount of the XOR: 0b1010 ^ 0b0110 = 0b1100, so 2
                // bits. A maxDistance of 0 matches identical hashes only. Every pair is compared,
                // so 1,000 images cost about 499,500 checks.
                if (Long.bitCount(hi ^ hs.get(j)) <= maxDistance) union(parent, i, j);
            }
        }

        Map<Integer, List<File>> clusters = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Clusters are keyed by root index, which is also the index used for the group's hash.
            clusters.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(files.get(i));
        }

        List<DuplicateGroup> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<File>> e : clusters.entrySet()) {
            // A cluster of one has no duplicate.
            if (e.getValue().size() < 2) continue;
            // Members of a perceptual group can differ in size (a resized copy), so this is only
            // the first member's length.
            long size = e.getValue().get(0).length();
            // The group is labelled with its root's hash, zero-padded to 16 hex digits: 0xAB
            // becomes 00000000000000ab, and negative hashes print as two's complement.
            String repHash = String.format("%016x", hs.get(e.getKey()));
            List<FileItem> items = new ArrayList<>(e.getValue().size());
            for (File f : e.getValue()) items.add(FileItem.ofLocal(f));
            groups.add(new DuplicateGroup(repHash, size, items));
        }
        // Sorts descending by negating each key: wasted bytes first, then file size, then member
        // count.
        groups.sort(java.util.Comparator.<DuplicateGroup>comparingLong(g -> -wastedBytes(g))
                .thenComparingLong(g -> -g.fileSize())
                .thenComparingInt(g -> -g.files().size()));
        return groups;
    }

    private static int find(int[] parent, int x) {
        // Path halving: each visited node is repointed to its grandparent, so later finds walk
        // shorter chains.
        while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x]; }
        return x;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        // No rank is kept; a's root is always hung under b's root.
        if (ra != rb) parent[ra] = rb;
    }

    /** How many hash jobs run concurrently when scanning a remote folder. */
    private static final int REMOTE_HASH_LANES = 2;

    /**
     * Scan a <b>remote</b> folder for duplicate content across the same
     * profile. Every media file is read through the profile's
     * {@link RemoteAdapter} and hashed (SHA-256) — throttled to
     * {@link #REMOTE_HASH_LANES} concurrent reads, and a cache-hit is not read
     * at all. Grouped by content hash like a local scan.
     */
    public static List<DuplicateGroup> findRemoteIn(FileItem folder, boolean recursive,
                                                    Consumer<int[]> onProgress) {
        return findRemoteIn(folder, recursive, onProgress, () -> false);
    }

    /**
     * Cancelable variant of {@link #findRemoteIn}: a slow remote scan is
     * cooperatively stopped — returning an empty result — as soon as
     * {@code cancel} turns true at any of the walk / dispatch / grouping
     * checkpoints.
     */
    public static List<DuplicateGroup> findRemoteIn(FileItem folder, boolean recursive,
                                                    Consumer<int[]> onProgress,
                                                    BooleanSupplier cancel) {
        BooleanSupplier cx = cancel != null ? cancel : () -> false;
        // Only remote items are handled here; anything else yields no groups.
        if (folder == null || !folder.isRemote()) return List.of();
        RemoteAdapter adapter = FileResolver.adapterFor(folder);
        String path = RemoteBackends.pathOf(folder);
        // A disconnected adapter yields an empty result instead of a listing attempt.
        if (adapter == null || path == null || !adapter.isConnected()) return List.of();

        List<FileItem> media = new ArrayList<>();
        try {
            collectRemote(adapter, path, recursive, media, 0, cx);
        } catch (IOException e) {
            log.warn("Remote duplicate scan listing failed for " + path + ": " + e.getMessage());
            return List.of();
        }
        // collectRemote returns quietly on cancel, so the partial listing is dropped here instead
        // of grouped.
        if (cx.getAsBoolean()) return List.of();          // walk bailed mid-listing
        return group(media, onProgress, /*remote=*/true, cx);
    }

    private static void collectRemote(RemoteAdapter adapter, String dir, boolean recursive,
                                      List<FileItem> out, int depth,
                                      BooleanSupplier cancel) throws IOException {
        // Levels 0 through 24 are listed; deeper directories are skipped without an error.
        if (depth > 24 || cancel.getAsBoolean()) return; // runaway guard + cancel bail
        for (FileItem item : adapter.listFiles(dir)) {
            if (cancel.getAsBoolean()) return;           // stop walking a big bucket
            // Parent-navigation and header rows are listing entries, not files.
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            if (item.isDirectory()) {
                if (recursive) {
                    String sub = RemoteBackends.pathOf(item);
                    if (sub != null) collectRemote(adapter, sub, true, out, depth + 1, cancel);
                }
                continue;
            }
            // Media is judged by name alone; remote files are not opened here.
            if (isMediaName(item.getName())) out.add(item);
        }
    }

    /**
     * Scan {@code folder} (a local directory). When {@code recursive}, every
     * image/video under it is included (via {@link Files#walk}); otherwise only
     * direct children. Videos are content-hashed whole, so two encodings of the
     * same clip never match — only byte-identical video copies do.
     */
    public static List<DuplicateGroup> findIn(File folder, boolean recursive,
                                              Consumer<int[]> onProgress) {
        return findIn(folder, recursive, onProgress, () -> false);
    }

    /**
     * Cancelable variant of {@link #findIn}: the recursive content hash of a
     * large local tree honours {@code cancel} at each hashing checkpoint and
     * aborts, returning an empty list.
     */
    public static List<DuplicateGroup> findIn(File folder, boolean recursive,
                                              Consumer<int[]> onProgress,
                                              BooleanSupplier cancel) {
        BooleanSupplier cx = cancel != null ? cancel : () -> false;
        List<File> media = new ArrayList<>();
        if (recursive) {
            try (java.util.stream.Stream<Path> walk = Files.walk(folder.toPath())) {
                walk.filter(Files::isRegularFile).map(Path::toFile)
                    .filter(f -> ImageService.isImageByType(f) || ImageService.isVideoByType(f))
                    .forEach(media::add);
            } catch (IOException e) {
                log.warn("Duplicate scan walk failed: " + e.getMessage());
                return List.of();
            }
        } else {
            File[] kids = folder.listFiles();
            if (kids != null) {
                for (File f : kids) {
                    if (f.isFile() && (ImageService.isImageByType(f) || ImageService.isVideoByType(f)))
                        media.add(f);
                }
            }
        }
        if (cx.getAsBoolean()) return List.of();           // walk bailed
        List<FileItem> items = new ArrayList<>(media.size());
        for (File f : media) items.add(FileItem.ofLocal(f));
        return group(items, onProgress, /*remote=*/false, cx);
    }

    /**
     * Size-group then SHA-256 the candidates, returning only groups of ≥ 2
     * files sharing a hash. Hashing is the slow part — reads the file fully;
     * done only for files that already share a size with another.
     */
    private static List<DuplicateGroup> group(List<FileItem> media, Consumer<int[]> onProgress,
                                              boolean remote, BooleanSupplier cancel) {
        Map<Long, List<FileItem>> bySize = new HashMap<>();
        for (FileItem f : media) {
            // Sizes of 0 or less never become candidates, so empty files are never reported as
            // duplicates.
            if (f.getSize() > 0) {
                bySize.computeIfAbsent(f.getSize(), k -> new ArrayList<>()).add(f);
            }
        }
        List<FileItem> candidates = new ArrayList<>();
        for (List<FileItem> same : bySize.values()) {
            // A size no other file shares cannot have a duplicate. With sizes 10, 10 and 20, only
            // the two 10-byte files are hashed.
            if (same.size() >= 2) candidates.addAll(same);
        }
        CacheStore cache = CacheStore.get();
        Map<String, List<FileItem>> byHash = new HashMap<>();
        Map<String, Long> sizeOf = new HashMap<>();
        int[] progress = {0, candidates.size()};      // cumulative {done, total}
        if (onProgress != null) onProgress.accept(progress);
        // The {0, 0} callback has already fired, so a listener still sees the scan end.
        if (candidates.isEmpty()) return List.of();    // no size collisions at all

        // Resolve every cached hash inline (no I/O) so only the genuine misses go
        // to the expensive hashing pool below.
        Map<FileItem, String> resolved = new HashMap<>();
        List<FileItem> toHash = new ArrayList<>();
        for (FileItem f : candidates) {
            if (cancel.getAsBoolean()) return List.of();  // stop before hashing more
            // The cache entry is matched on size and mtime as well, so a file changed since it was
            // cached is rehashed.
            String cached = cache.getCachedHash(cacheKey(f), f.getSize(), f.getLastModified());
            if (cached != null) {
                resolved.put(f, cached);
                progress[0]++;                        // cached files are already "done"
                if (onProgress != null) onProgress.accept(progress);
            } else {
                toHash.add(f);
            }
        }
        // Hash the misses concurrently (locally in parallel; remotely a few lanes).
        ConcurrentHashMap<FileItem, String> fresh = new ConcurrentHashMap<>();
        AtomicInteger done = new AtomicInteger(progress[0]);
        runAll(toHash.stream().map(f -> (Runnable) () -> {
            if (cancel.getAsBoolean()) return;        // bail fast once walked away
            try {
                // A failed hash leaves the file out of fresh, so it joins no group but still
                // counts toward progress.
                fresh.put(f, remote ? sha256OfRemote(f) : sha256Of(f.getLocalFile()));
            } catch (Exception e) {
                // Best-effort: log so a silent miss still leaves a trace.
                log.warn("Hash failed for " + f.getName() + ": " + e.getMessage());
            }
            synchronized (progress) {
                progress[0] = done.incrementAndGet();
                if (onProgress != null) onProgress.accept(progress);
            }
        }).toArray(Runnable[]::new), remote);
        // Written before the cancel check so finished hashes are kept for the next scan.
        for (Map.Entry<FileItem, String> e : fresh.entrySet()) {
            cache.putHash(cacheKey(e.getKey()), e.getKey().getSize(),
                    e.getKey().getLastModified(), e.getValue());
        }

        // The hashing pass is the expensive tail — check once more before the
        // (cheap) grouping pass so a cancel here doesn't still build groups.
        if (cancel.getAsBoolean()) return List.of();
        resolved.putAll(fresh);
        for (Map.Entry<FileItem, String> e : resolved.entrySet()) {
            byHash.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
            sizeOf.put(e.getValue(), e.getKey().getSize());
        }

        List<DuplicateGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<FileItem>> e : byHash.entrySet()) {
            if (e.getValue().size() < 2) continue;    // unique content
            List<FileItem> files = new ArrayList<>(e.getValue());
            // Members are listed in path order; a null path sorts as the text "null".
            files.sort(java.util.Comparator.comparing(f -> String.valueOf(f.path())));
            groups.add(new DuplicateGroup(e.getKey(), sizeOf.get(e.getKey()), files));
        }
        groups.sort(java.util.Comparator.<DuplicateGroup>comparingLong(g -> -wastedBytes(g))
                .thenComparingLong(g -> -g.fileSize())
                .thenComparingInt(g -> -g.files().size()));
        return groups;
    }

    /** Space reclaimed by merging this group to one file (ordering key). */
    private static long wastedBytes(DuplicateGroup g) {
        // Three copies of a 10 MB file waste (3 - 1) * 10 MB = 20 MB.
        return (g.files().size() - 1) * g.fileSize();
    }

    /**
     * Run the hash jobs. Local reads run in parallel; remote reads run on a
     * fixed {@link #REMOTE_HASH_LANES}-wide pool of daemon threads.
     */
    private static void runAll(Runnable[] jobs, boolean remote) {
        if (jobs.length == 0) return;
        if (!remote) {
            // Local jobs run on the common fork/join pool.
            java.util.Arrays.stream(jobs).parallel().forEach(Runnable::run);
            return;
        }
        // Daemon threads, so a stalled remote read cannot keep the JVM alive.
        java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(REMOTE_HASH_LANES,
                        r -> { Thread t = new Thread(r, "dupe-hash"); t.setDaemon(true); return t; });
        try {
            for (Runnable j : jobs) pool.execute(j);
            pool.shutdown();
            // All jobs are queued before shutdown, so this waits, effectively unbounded, for every
            // one to finish.
            pool.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt, running reads are interrupted and queued jobs dropped; those files get
            // no hash.
            pool.shutdownNow();
        }
    }

    private static boolean isMediaName(String name) {
        if (name == null) return false;
        // The File is built from the name only, to reuse ImageService's type checks.
        File probe = new File(name);
        return ImageService.isImageByType(probe) || ImageService.isVideoByType(probe);
    }

    /** Stable, source-qualified identity for the hash cache (paths collide across sources). */
    private static String cacheKey(FileItem f) {
        if (f.isLocal()) {
            File lf = f.getLocalFile();
            // A local item without a File falls back to its bare name as the key.
            return lf != null ? lf.getAbsolutePath() : f.getName();
        }
        // Key form is source:profileId:path. The ROOT locale keeps the source part the same
        // whatever the default locale is.
        return f.getSource().name().toLowerCase(java.util.Locale.ROOT)
                + ":" + f.getProfileId() + ":" + RemoteBackends.pathOf(f);
    }

    /**
     * SHA-256 of a remote file, read in chunks through the source's
     * {@link RangeReader} — a bounded-memory read. Falls back to resolving the
     * file locally and hashing that when no RangeReader is available or the
     * ranged read fails.
     */
    private static String sha256OfRemote(FileItem f) throws Exception {
        RemoteAdapter adapter = FileResolver.adapterFor(f);
        String path = RemoteBackends.pathOf(f);
        if (adapter != null && path != null) {
            // A null reader is allowed by try-with-resources; it skips the block and falls through
            // to the full fetch.
            try (RangeReader r = adapter.openRange(path, f.getSize())) {
                if (r != null) {
                    MessageDigest d = MessageDigest.getInstance("SHA-256");
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    try (java.io.InputStream in = new RangeInputStream(r)) {
                        while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
                    }
                    return hex(d.digest());
                }
            } catch (IOException e) {
                // Ranged read failed — fall back to a full fetch.
                log.debug("Ranged hash failed for " + path + ", falling back to a fetch: " + e);
            }
        }
        // Reached when there is no adapter or path, no range reader, or the ranged read threw an
        // IOException.
        File local = FileResolver.resolve(f);       // full download fallback
        if (local == null) throw new IOException("could not read " + f.getName());
        return sha256Of(local);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(64);
        // Each byte becomes exactly two lowercase digits (0xAB gives "ab"), so a 32-byte digest
        // gives 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (FileInputStream fis = new FileInputStream(file)) {
            int n;
            while ((n = fis.read(buf)) > 0) d.update(buf, 0, n);
        }
        return hex(d.digest());
    }
}
