package com.sytera.cullstack.service;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a folder and reports each newly-arrived media file.
 *
 * It only reports files that appear AFTER {@link #start} (the folder's current
 * contents are skipped), and only once each file holds a steady, non-zero size.
 *
 * stop() closes the WatchService, releasing the OS watch handle.
 */
public final class IngestService {

    private static final Logger log = LoggerFactory.getLogger(IngestService.class);

    /** How often the settle-watcher re-checks pending files. */
    private static final long POLL_MS = 400;
    /** A file must hold a steady, non-zero size for this many consecutive polls. */
    private static final int SETTLE_CHECKS = 2;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread thread;
    private WatchService service;
    private File watchedDir;
    private Consumer<File> onIngest;

    public boolean isRunning()  { return running.get(); }
    public File watchedDir()    { return watchedDir; }

    /**
     * Start watching {@code dir}. {@code onIngest} is invoked (on a background
     * thread) with each new, fully-written file. Restarting cleanly
     * replaces any previous watch.
     */
    public synchronized void start(File dir, Consumer<File> onIngest) {
        // Tearing down first means a restart never leaves two watcher threads, and a call with bad
        // arguments still leaves the service stopped.
        stop();
        if (dir == null || !dir.isDirectory() || onIngest == null) return;

        this.onIngest   = onIngest;
        this.watchedDir = dir;
        // Each start makes fresh sets that only its watcher thread uses, so a stop or restart
        // never touches the sets a finishing thread is still iterating.
        // Names to skip: files present at start and files already reported.
        Set<String> seen = new HashSet<>();
        // File → {lastSize, stableChecks}: candidates waiting to settle.
        Map<File, long[]> pending = new HashMap<>();

        // Skip everything already in the folder — only fresh arrivals count.
        File[] existing = dir.listFiles();
        // listFiles returns null on an I/O error, and then nothing is pre-skipped. Names are
        // matched without a path, since events report bare names.
        if (existing != null) for (File f : existing) seen.add(f.getName());

        try {
            WatchService ws = FileSystems.getDefault().newWatchService();
            this.service = ws;
            dir.toPath().register(ws,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            // Set before the thread starts, or loop() would see false and exit at once.
            running.set(true);
            // The thread gets this start's WatchService, folder and sets, so an old thread never
            // polls a restarted service or shares its sets.
            thread = new Thread(() -> loop(ws, dir, seen, pending), "ingest-watcher");
            // A daemon thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            log.warn("IngestService start failed for " + dir + ": " + e.getMessage());
            running.set(false);
        }
    }

    /** Stop watching and release the OS watch handle. Safe to call anytime. */
    public synchronized void stop() {
        running.set(false);
        if (thread != null) { thread.interrupt(); thread = null; }
        WatchService ws = service;
        if (ws != null) {
            try { ws.close(); } catch (Exception ignore) {}
            service = null;
        }
        onIngest = null; watchedDir = null;
    }

    // ── Watch loop ────────────────────────────────────────────────────

    private void loop(WatchService service, File watchedDir, Set<String> seen,
                      Map<File, long[]> pending) {
        // The timed poll lets the settle check run even when no events arrive.
        while (running.get()) {
            WatchKey key;
            try {
                key = service.poll(POLL_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;   // stop() interrupted us
            } catch (Exception e) {
                return;   // service closed
            }

            if (key != null) {
                for (WatchEvent<?> ev : key.pollEvents()) {
                    // Events lost in an overflow are not recovered, so a file that arrives then is
                    // never reported.
                    if (ev.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                    Object ctx = ev.context();
                    if (!(ctx instanceof Path name)) continue;
                    String fileName = name.toString();
                    if (!isIngestable(fileName)) continue;
                    File f = new File(watchedDir, fileName);
                    // A file is skipped by name once it has been reported or was present at start,
                    // even if it is rewritten later. Re-adding with putIfAbsent keeps a
                    // candidate's progress across repeated MODIFY events.
                    if (seen.contains(fileName)) continue;   // already reported
                    // Become a candidate; settling re-verifies the size.
                    pending.putIfAbsent(f, new long[]{ -1, 0 });
                }
                // Directory gone / unmounted: the watch has ended, so it no longer counts as
                // running, unless a restart already replaced this thread's service.
                if (!key.reset()) {
                    synchronized (this) { if (this.service == service) running.set(false); }
                    return;
                }
            }

            settleAndDispatch(seen, pending);
        }
    }

    /** Advance every pending file's stability check; dispatch the ones that settled. */
    private void settleAndDispatch(Set<String> seen, Map<File, long[]> pending) {
        if (pending.isEmpty()) return;
        Iterator<Map.Entry<File, long[]>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<File, long[]> entry = it.next();
            File f = entry.getKey();
            long[] st = entry.getValue();   // [lastSize, stableChecks]

            if (!f.isFile()) { it.remove(); continue; }   // vanished

            long size = f.length();
            // First check stores the size with count 0. Two more checks at the same size bring the
            // count to 2 and dispatch it. With no other events that takes about 800 ms. A
            // zero-length file never settles.
            if (size > 0 && size == st[0]) st[1]++;       // size held steady
            else { st[0] = size; st[1] = 0; }              // grew/zero → reset

            if (st[1] >= SETTLE_CHECKS) {
                it.remove();
                // Marked seen before the callback runs, so a throwing callback is still never
                // retried.
                seen.add(f.getName());
                // Read once so the null test and the call use the same value if stop() clears it
                // meanwhile.
                Consumer<File> callback = onIngest;
                if (callback != null) {
                    // Callback errors are swallowed so one failure does not end the watch loop.
                    try { callback.accept(f); } catch (Exception ignore) {}
                }
            }
        }
    }

    /** A directly-ingestable media file: visible, with a media extension, not an .xmp sidecar. */
    private static boolean isIngestable(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        if (fileName.startsWith(".") || fileName.startsWith("._")) return false;   // hidden + macOS AppleDouble
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return false;
        // Takes the text after the last dot: "IMG_1.CR2.JPG" gives "jpg". A trailing dot gives "".
        String ext = fileName.substring(dot + 1).toLowerCase();
        if ("xmp".equals(ext)) return false;   // sidecar
        return ImageService.isMediaExtension(ext);
    }
}
