package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adopt ratings and IPTC fields recorded inside media files (embedded XMP or
 * legacy IPTC) into the library once per file, on one background thread at
 * minimum priority. It seeds {@link RatingsStore#seedFromExternal} /
 * {@link RatingsStore#markEmbeddedScanned}; the file is never written.
 */
public final class EmbeddedMetadataImport {
    private EmbeddedMetadataImport() {}

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(EmbeddedMetadataImport.class);

    /** Keys already handled this process; each key is imported at most once. */
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    /** One daemon reader at minimum priority. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so queued imports never block process exit; a single thread runs all imports one
        // after another.
        Thread t = new Thread(r, "embedded-xmp-import");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Import one file unless its stable key was already seen this session. */
    public static void importAsync(FileItem item, File img) {
        if (item == null || img == null) return;
        String key = StableKey.of(item);
        // A fast pre-check only: importNow makes the atomic claim, so a key queued twice still
        // runs once.
        if (key == null || key.isEmpty() || SEEN.contains(key)) return;
        // A negative mtime is clamped to 0 before it reaches the scanned marker.
        long mtime = Math.max(0L, item.getLastModified());
        WORKER.submit(() -> importNow(key, img, mtime));
    }

    /**
     * Queue an import of the embedded metadata of every media file directly
     * inside {@code dir} on the WORKER thread; returns without waiting.
     */
    public static void scanFolder(File dir) {
        List<File> files = mediaIn(dir);
        if (files.isEmpty()) return;
        WORKER.submit(() -> {
            // SEEN is not checked here; importNow skips keys already handled and null keys.
            for (File f : files) importNow(StableKey.of(f), f, f.lastModified());
        });
    }

    /**
     * Blocking {@link #scanFolder}: submits the folder's batch to the WORKER
     * thread and waits for it (returns immediately when the folder has no
     * media).
     */
    public static void scanFolderAndWait(File dir) {
        List<File> files = mediaIn(dir);
        if (files.isEmpty()) return;
        try {
            // With a single worker, this batch waits behind everything queued before it.
            WORKER.submit(() -> {
                for (File f : files) importNow(StableKey.of(f), f, f.lastModified());
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            log.debug("embedded scan of {} failed: {}", dir, e.toString());
        }
    }

    /** Media candidates directly inside {@code dir} (by extension, skipping hidden files). */
    private static List<File> mediaIn(File dir) {
        List<File> out = new java.util.ArrayList<>();
        if (dir == null || !dir.isDirectory()) return out;
        File[] kids = dir.listFiles();
        if (kids == null) return out;
        for (File f : kids) {
            String name = f.getName();
            // Dot-files such as ._IMG_1.jpg are skipped even when the extension matches.
            if (name.startsWith(".")) continue;
            int dot = name.lastIndexOf('.');
            // A name without a dot has no extension to test.
            if (dot < 0) continue;
            if (RatingsStore.isMediaExt(name.substring(dot + 1).toLowerCase())
                    && f.isFile()) out.add(f);
        }
        return out;
    }

    static void importNow(String key, File img, long mtime) {
        if (key == null || key.isEmpty()) return;
        // The key is claimed before the work, so a failed import is not retried in the same
        // session.
        if (!SEEN.add(key)) return;   // already handled this session
        try {
            RatingsStore store = RatingsStore.get();
            // If a marker exists for this mtime, the file is not read at all.
            if (store.embeddedScanned(key, mtime)) return;   // warm: one DB lookup
            String xmp = EmbeddedXmp.packetOf(img);
            XmpSidecarService.Snapshot snap = xmp != null ? XmpSidecarService.parseXmp(xmp) : null;
            if (snap != null && store.seedFromExternal(key, snap.stars(), snap.flag(), snap.color())) {
                log.debug("embedded rating imported for {}", key);
            }
            // IPTC fields ride the import pass too — fill-blanks only.
            // Legacy IPTC fallback only when the packet yields nothing.
            IptcStore.Record rec = null;
            if (xmp != null) {
                rec = XmpSidecarService.parseIptc(xmp);
            }
            // Legacy IPTC is read only when there is no XMP packet or it holds no IPTC fields.
            if (rec == null || rec.isEmpty()) {
                rec = EmbeddedXmp.legacyIptcOf(img);
            }
            if (rec != null && IptcStore.get().fillBlanks(key, rec)) {
                log.debug("embedded IPTC imported for {}", key);
            }
            // The marker is written only after both passes complete without an exception.
            store.markEmbeddedScanned(key, mtime);
        } catch (Exception e) {
            // Best-effort: no marker is written, so the file is rescanned next session.
            log.debug("embedded import skipped for {}: {}", key, e.toString());
        }
    }
}
