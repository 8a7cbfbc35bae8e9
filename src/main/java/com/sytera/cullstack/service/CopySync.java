package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy-sync: when an item's star / flag / colour / tags / comment changes, the
 * same field is copied to its fingerprint twins (same size and same edge
 * samples). Local twins are verified byte-for-byte before they are written.
 */
public final class CopySync {

    private static final Logger log = LoggerFactory.getLogger(CopySync.class);

    /** {@code null} = follow the preference, else the forced on/off state. */
    static volatile Boolean forced;

    private CopySync() { }

    public static boolean enabled() {
        Boolean f = forced;
        // forced overrides the preference whenever it is non-null.
        return f != null ? f.booleanValue() : AppPreferences.isSyncCopies();
    }

    /** Which per-item field an edit changed — only that field syncs. */
    public enum Field { STARS, FLAG, COLOR, TAGS, COMMENT }

    // ---- live propagation ------------------------------------------------

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "copy-sync");
        t.setDaemon(true);               // a fingerprint read must not pin shutdown
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** A keyed item's per-item cell changed: propagate to fingerprint twins. */
    public static void changed(String key, Field field) {
        // The enabled check happens at submission, so a task already queued still runs after
        // syncing is switched off.
        if (key == null || key.isEmpty() || !enabled()) return;
        // There is one worker thread, so propagations run one at a time in submit order.
        WORKER.submit(() -> propagate(key, field));
    }

    /** Test hook: drain pending propagations. */
    static void awaitIdle() throws InterruptedException {
        // The latch task queues behind all earlier tasks on the single worker, so its countdown
        // means they have finished. It waits at most 10 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        WORKER.submit(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    static void propagate(String key, Field field) {
        RatingsStore store = RatingsStore.get();
        File f = localFile(key);
        // Runs before the lookup below so a local file's fingerprint can be in the store when it
        // is read.
        if (f != null) Fingerprints.ensure(f);   // fingerprint the edited file lazily
        Fingerprints.Fingerprint mine = store.fingerprint(key);
        if (mine == null) return;
        // Candidates share the size, and a twin must also have equal edge samples.
        for (RatingsStore.KeyedFingerprint kf : store.fingerprintsWithSize(mine.size())) {
            if (kf.key().equals(key)) continue;
            if (!kf.fingerprint().edges().equals(mine.edges())) continue;
            // Verify a local twin before writing: it must still exist and, when
            // the source is local too, match it byte for byte.
            File twin = localFile(kf.key());
            // Non-local twins are not checked here. A local twin must still be a file, and it is
            // compared byte for byte only when the source is local too.
            if (twin != null && (!twin.isFile()
                    || (f != null && !sameBytes(f, twin)))) continue;
            // The sidecar write and refresh follow only when copyField reports a change.
            if (store.copyField(key, kf.key(), field)) {
                if (twin != null) XmpSidecarService.writeFor(twin);
                CompanionRefresh.changed(kf.key());
            }
        }
    }

    /** The on-disk file behind a key, or null for non-local keys. */
    private static File localFile(String key) {
        StableKey.Parsed p = StableKey.parse(key);
        // A local key is used as the file path itself.
        return p != null && p.source() == FileItem.Source.LOCAL ? new File(key) : null;
    }

    /** Full-content equality via SHA-256; false on any read failure. */
    static boolean sameBytes(File a, File b) {
        // Different lengths rule out equality without reading either file.
        if (a.length() != b.length()) return false;
        try {
            return MessageDigest.isEqual(sha256(a), sha256(b));
        } catch (Exception e) {
            log.debug("copy check failed for " + b + ": " + e.getMessage());
            // A read failure counts as different, so that twin is skipped.
            return false;
        }
    }

    private static byte[] sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(f.toPath())) {
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        return d.digest();
    }

}
