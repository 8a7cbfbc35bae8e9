package com.sytera.cullstack.service;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a directory using Java's WatchService.
 * <p>
 * Responds to create, delete, and modify events of relevant entries (media files and
 * newly created directories) and fires the change callback.
 * <p>
 * COALESCING: changes within 250 ms of the previous callback are skipped; each
 * callback runs after a short settling delay to capture the final state.
 */
public final class FolderWatcher {

    private static final Logger log = LoggerFactory.getLogger(FolderWatcher.class);

    private Thread thread;
    private WatchService service;
    private File watchedDir;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Runnable onChange;

    /** Begin watching {@code dir}; stops any prior watch first. */
    public synchronized void watch(File dir, Runnable callback) {
        // The prior watch's thread and service are shut down before any new state is set.
        stop();
        // A null or non-directory argument leaves the watcher stopped with no directory.
        if (dir == null || !dir.isDirectory()) return;
        this.onChange = callback;
        this.watchedDir = dir;
        try {
            service = FileSystems.getDefault().newWatchService();
            // Only the directory itself is registered. Changes inside its subdirectories produce
            // no events.
            dir.toPath().register(service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            running.set(true);
            thread = new Thread(this::loop, "folder-watcher");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            log.warn("FolderWatcher start failed for " + dir + ": " + e.getMessage());
            stop();
        }
    }

    /** Current watched directory, or null if inactive. */
    public synchronized File watchedDir() {
        return watchedDir;
    }

    public synchronized void stop() {
        running.set(false);
        // The interrupt ends a pending poll or settle sleep, and the loop returns.
        if (thread != null) { thread.interrupt(); thread = null; }
        if (service != null) {
            // Closing makes a blocked poll throw, which also ends the loop.
            try { service.close(); } catch (Exception ignore) {}
            service = null;
        }
        onChange = null;
        watchedDir = null;
    }

    private void loop() {
        long lastCallbackTime = 0;
        while (running.get()) {
            WatchKey key;
            try {
                // The timeout bounds how long a cleared running flag goes unnoticed, here 500 ms.
                key = service.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                return;
            }
            if (key == null) continue;

            boolean changed = false;
            for (WatchEvent<?> ev : key.pollEvents()) {
                // Overflow means events were lost; treat it as a change
                if (ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                    changed = true;
                    continue;
                }
                Object ctx = ev.context();
                if (ctx instanceof Path p) {
                    if (isRelevantName(p.toString(), ev.kind())) {
                        changed = true;
                    }
                }
            }

            // reset is required to receive further events on this key. false means the directory
            // can no longer be watched.
            if (!key.reset()) {
                // Key no longer valid (e.g. directory deleted) — fire callback before exiting
                Runnable cb = onChange;
                // running is checked so a watch stopped meanwhile does not get a final callback.
                if (cb != null && running.get()) {
                    try { cb.run(); } catch (Exception ignore) {}
                }
                return;
            }

            if (changed) {
                long now = System.currentTimeMillis();
                // Changes in the cooldown are dropped, not deferred. With a callback at t=0, a
                // lone change at t=100 ms never fires one.
                if (now - lastCallbackTime >= 250) {
                    // Cooldown expired — fire after settling
                    lastCallbackTime = now;
                    try {
                        // Events arriving during the sleep queue on the key and are handled on the
                        // next pass.
                        Thread.sleep(200); // short settle for filesystem to commit
                    } catch (InterruptedException e) {
                        return;
                    }
                    // onChange is read once because stop() may null it concurrently.
                    Runnable cb = onChange;
                    if (cb != null) {
                        try { cb.run(); } catch (Exception ignore) {}
                    }
                }
                // else: within cooldown — these events are skipped
            }
        }
    }

    private boolean isRelevantName(String name, WatchEvent.Kind<?> kind) {
        if (name == null || name.isEmpty()) return false;
        // Hidden names, including "._" entries, are ignored.
        if (name.startsWith(".") || name.startsWith("._")) return false;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        // .xmp sidecar changes never trigger a refresh.
        if ("xmp".equals(ext)) return false;
        File dir = watchedDir;
        if (dir == null) return false;

        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // A deleted entry cannot be probed, so it is judged by name. Extensionless names
            // count, since they may have been directories.
            if (ext.isEmpty()) return true;
            return com.sytera.cullstack.service.ImageService.isMediaExtension(ext);
        }

        File f = new File(dir, name);
        if (f.isDirectory()) {
            // Directories count only when created; their modify and other events are ignored.
            return kind == StandardWatchEventKinds.ENTRY_CREATE;
        }
        return com.sytera.cullstack.service.ImageService.isImageByType(f)
                || com.sytera.cullstack.service.ImageService.isVideoByType(f);
    }
}
