package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Best-effort, on-demand filling of the {@link RatingsStore} fingerprint table.
 * A fingerprint is the file's size and mtime plus a SHA-256 digest of its header
 * and tail.
 * <p>
 * Every entry point goes through one daemon worker at minimum priority, so callers
 * only enqueue; I/O failures while filling are logged at debug level and skipped.
 */
public final class Fingerprints {

    private static final Logger log = LoggerFactory.getLogger(Fingerprints.class);

    /** Bytes read from each end of a file for the edge digest (head + tail). */
    static final int EDGE = 65_536;

    /**
     * A single thread serialises all fingerprint work, so store writes from here never run
     * concurrently.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fingerprints");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Stable keys with a touch already enqueued — dedupes repeated nudges. */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();

    private Fingerprints() {}

    /**
     * One row of the fingerprint table, keyed (by the caller) on the file's {@code StableKey}:
     * logical {@code size} + {@code mtime} are the cheap change detector (re-hash only on
     * mismatch); {@code edges} is the header+tail {@link #edges} digest.
     */
    public record Fingerprint(long size, long mtime, String edges) {}

    /**
     * Nudge one file: enqueue a refresh of its fingerprint unless one is already pending.
     */
    public static void touch(File file) {
        if (file == null) return;
        String key = StableKey.of(file);
        // add returns false while a refresh for this key is queued, so repeated nudges enqueue one
        // job.
        if (!pending.add(key)) return;
        WORKER.submit(() -> {
            // The key is cleared before hashing, so a touch that arrives during ensure queues a
            // fresh pass.
            pending.remove(key);
            ensure(file);
        });
    }

    /**
     * Refresh fingerprints for {@code folder}: with {@code CopySync} enabled, every visible
     * media file in it; otherwise the keys the store already holds data for in it.
     */
    public static void refreshFolder(File folder) {
        if (folder == null || !folder.isDirectory()) return;
        WORKER.submit(() -> {
            if (CopySync.enabled()) {
                File[] files = folder.listFiles();
                if (files == null) return;
                for (File f : files) {
                    String name = f.getName();
                    int dot = name.lastIndexOf('.');
                    // dot > 0 skips hidden names and names without an extension, such as ".jpg" or
                    // "README".
                    if (f.isFile() && !name.startsWith(".") && dot > 0
                            && RatingsStore.isMediaExt(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                        ensure(f);
                    }
                }
                return;
            }
            // Stored keys are used directly as file paths.
            for (String key : RatingsStore.get().keysWithDataIn(StableKey.of(folder))) {
                ensure(new File(key));
            }
        });
    }

    /** Enqueue arbitrary background work on the fingerprint worker. */
    static void enqueue(Runnable job) { WORKER.submit(job); }

    /** Ensure {@code file} has a fresh fingerprint row — no-op when the cheap signature still agrees. */
    static void ensure(File file) {
        try {
            if (!file.isFile()) return;
            long size = file.length();
            long mtime = file.lastModified();
            String key = StableKey.of(file);
            RatingsStore store = RatingsStore.get();
            Fingerprint existing = store.fingerprint(key);
            // Matching size and mtime skip the read and hash entirely. Any difference forces a
            // re-hash.
            if (existing != null && existing.size() == size && existing.mtime() == mtime) return;
            store.putFingerprint(key, new Fingerprint(size, mtime, edges(file)));
        } catch (Exception e) {
            // A flaky volume just means no fingerprint yet; the feature degrades quietly.
            log.debug("fingerprint skipped for " + file + ": " + e.getMessage());
        }
    }

    /**
     * Digest of a file's header and tail through {@code reader}: files no larger than
     * {@code 2 * EDGE} hash in full, larger ones hash the first and last {@link #EDGE}
     * bytes. The size itself is hashed first.
     *
     * @param expectedSize the file size to hash and read against
     * @throws IOException on a failed read
     */
    public static String edges(RangeReader reader, long expectedSize) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The 8-byte big-endian size goes first, so files with equal edges but different
            // lengths get different digests.
            md.update(ByteBuffer.allocate(8).putLong(expectedSize).array()); // size framing
            // With EDGE 65,536 the limit is 131,072. A 100,000-byte file hashes whole, so the int
            // cast cannot overflow.
            if (expectedSize <= 2L * EDGE) {
                md.update(reader.readFully(0, (int) expectedSize));
            } else {
                md.update(reader.readFully(0, EDGE));
                // For a 1,000,000-byte file this reads bytes 934,464 to 999,999.
                md.update(reader.readFully(expectedSize - EDGE, EDGE));
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is required on every Java platform
        }
    }

    /** Digest of {@code file} through the local reader (convenience for background filling). */
    static String edges(File file) throws IOException {
        try (RangeReader reader = RangeReader.of(file)) {
            // The size is read again here, separately from the one ensure stores.
            return edges(reader, file.length());
        }
    }
}
