package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.ui.CullingView;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.PowerSource;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background auto-indexing for CLIP search. When a folder is handed over,
 * missing embeddings for its images are computed in the background.
 *
 *   • Pauses (re-checked every 3 s) while an immersive window is showing,
 *     a manual AI run is in flight, thumbnails are pending, the machine
 *     runs on battery, or a video is playing.
 *   • Gated by the AI master switch, the auto-index preference, the
 *     semantic search feature and the availability of the CLIP model.
 *   • Only items that may use the network for thumbnails and whose source
 *     is reachable are indexed; already embedded items are skipped.
 *   • A newer folder or a cancel supersedes the running study.
 *
 * Two daemon threads at minimum priority do the work; the second one also
 * yields while the user is active.
 */
final class AutoClipIndexer {
    private static final Logger log = LoggerFactory.getLogger(AutoClipIndexer.class);

    private final MainController mc;
    private final Object lock = new Object();
    /**
     * Each study remembers the value at its start and stops once it differs; both folderChanged
     * and a cancel bump it.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * An empty list means nothing is queued, and the loop waits on the lock.
     */
    private List<FileItem> pending = List.of();
    private PaneState pendingPane;


    /** True while a user-initiated AI run is in progress; the indexer waits
     *  until it is cleared. */
    static volatile boolean manualRunning;

    /** True while the culling view or any full-screen stage is showing;
     *  updated by a 250 ms poll on the FX thread. */
    private static volatile boolean immersive;
    /** Poll interval while the indexer waits for a busy condition to clear. */
    private static final long PAUSE_POLL_MS = 3_000;


    /** No input for this long → the user counts as idle. */
    private static final long IDLE_AFTER_MS = 15_000;
    /** Time of the last user input. */
    static volatile long lastUserInput = System.currentTimeMillis();


    /** Refresh the pane after this many newly indexed items. */
    private static final int REFRESH_EVERY = 25;

    AutoClipIndexer(MainController mc) {
        this.mc = mc;
        Thread t = new Thread(this::loop, "ai-auto-index");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        // Poll every 250 ms whether an immersive window is showing.
        javafx.animation.Timeline poll = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(Duration.millis(250),
                        e -> immersive = immersiveShowing()));
        poll.setCycleCount(javafx.animation.Animation.INDEFINITE);
        poll.play();
    }

    /** Is an immersive window currently showing? */
    static boolean immersive() {
        return immersive;
    }

    /** A folder was loaded; schedule an index study for its items. */
    void folderChanged(PaneState pane, List<FileItem> items) {
        synchronized (lock) {
            pending = items;
            pendingPane = pane;
            generation.incrementAndGet();   // supersede any in-flight study
            lock.notifyAll();
        }
    }

    private static boolean enabled() {
        return AppPreferences.isAIEnabled()
                && AppPreferences.isAutoClipIndex()
                && FeatureGate.semanticSearch()
                && CLIPService.isAvailable();
    }

    /** Compute must pause while any higher-priority activity is going on. */
    private boolean mustWait() {
        return immersive
                || manualRunning
                || mc.pendingThumbnails.get() > 0
                || PowerSource.onBattery()
                || VideoPlayerControl.anyPlaying();
    }

    /** Is the culling view open or any stage showing full-screen? */
    private static boolean immersiveShowing() {
        if (CullingView.isOpen()) return true;
        for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
            if (w instanceof javafx.stage.Stage stage
                    && stage.isShowing() && stage.isFullScreen()) {
                return true;
            }
        }
        return false;
    }

    /** Local, Photos and mobile items are always reachable; other remote
     *  items need a connected adapter or a cached file. */
    private static boolean reachable(FileItem item) {
        if (item.isLocal() || item.isPhotos() || item.isMobile()) return true;
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        return (adapter != null && adapter.isConnected()) || FileResolver.cachedFileFor(item) != null;
    }

    private void loop() {
        while (true) {
            List<FileItem> items;
            PaneState pane;
            int gen;
            synchronized (lock) {
                // Wait until a folder is pushed. An interrupt ends the indexing thread for good.
                while (pending.isEmpty()) {
                    try { lock.wait(); } catch (InterruptedException e) { return; }
                }
                items = pending;
                pane = pendingPane;
                gen = generation.get();
                // Clearing the list means the same list is never run twice. A folderChanged during
                // the run refills it and bumps the generation, so the running study exits at its
                // next check and the newer list is taken next.
                pending = List.of();   // a newer push replaces; we own this one
            }
            try {
                runFolder(items, pane, gen);
            } catch (Throwable t) {   // never let the daemon thread die
                log.warn("[ai-auto-index] " + t);
            }
        }
    }

    private void runFolder(List<FileItem> all, PaneState pane, int gen) throws InterruptedException {
        if (!enabled()) return;

        // Nulls, directories, parent-nav and header entries are dropped. Only images without an
        // embedding that allow network thumbnails and whose source is reachable remain.
        List<FileItem> todo = all.stream()
                .filter(fi -> fi != null && !fi.isDirectory() && !fi.isParentNav() && !fi.isHeader())
                .filter(FileItem::isImage)
                .filter(fi -> !EmbeddingCache.has(fi))
                .filter(ImageService::networkThumbnailAllowed)
                .filter(AutoClipIndexer::reachable)
                .toList();
        if (todo.isEmpty()) return;

        // The generation is re-checked while waiting, so a newer folder or a cancel leaves before
        // any activity is shown.
        while (mustWait()) {   // never kick off work into a busy screen
            Thread.sleep(PAUSE_POLL_MS);
            if (generation.get() != gen || !enabled()) return;
        }

        var activity = mc.beginActivity(Messages.t("activity.ai_index"));
        // Cancel only bumps the generation. Both workers see that at their next check, and nothing
        // is re-queued.
        activity.setOnCancel(generation::incrementAndGet);
        activity.update(0, Messages.t("activity.ai_index_progress", 0, todo.size()));
        Run run = new Run(todo, pane, gen, activity);
        // The helper shares the Run. next.getAndIncrement hands out each index once, so the two
        // threads never process the same item.
        Thread helper = new Thread(() -> work(run, true), "ai-auto-index-2");
        helper.setDaemon(true);
        helper.setPriority(Thread.MIN_PRIORITY);
        helper.start();
        try {
            work(run, false);
            // Joining here means refresh and finish run after both workers have stopped. If the
            // join is interrupted, finally still runs while the helper may continue.
            helper.join();
        } finally {
            // This catches the remainder below a REFRESH_EVERY multiple. For example, 60 indexed
            // items refresh at 25, at 50 and here.
            if (run.indexed.get() > 0) refresh(pane);
            activity.finish();
        }
    }

    private static final class Run {
        final List<FileItem> todo;
        final PaneState pane;
        final int gen;
        final com.sytera.cullstack.ui.BackgroundActivity activity;
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();
        final AtomicInteger indexed = new AtomicInteger();

        Run(List<FileItem> todo, PaneState pane, int gen,
            com.sytera.cullstack.ui.BackgroundActivity activity) {
            this.todo = todo; this.pane = pane;
            this.gen = gen; this.activity = activity;
        }
    }

    /** Was there user input within the last {@link #IDLE_AFTER_MS}? */
    static boolean userActive() {
        // For example, input 10 s ago counts as active, and input 20 s ago counts as idle.
        return System.currentTimeMillis() - lastUserInput < IDLE_AFTER_MS;
    }

    private void work(Run run, boolean throttled) {
        int size = CLIPService.getImageInputSize();
        try {
            while (true) {
                if (generation.get() != run.gen || !enabled()
                        || run.activity.cancelled()) return;
                // This is a cheap exit without consuming an index.
                if (run.next.get() >= run.todo.size()) return;
                if (mustWait() || (throttled && userActive())) {
                    // Only the main worker posts the paused status, so the helper's user-activity
                    // throttle never shows as paused.
                    if (!throttled) run.activity.status(Messages.t("activity.ai_index_paused"));
                    Thread.sleep(throttled ? 1000 : PAUSE_POLL_MS);
                    continue;
                }
                int idx = run.next.getAndIncrement();
                // Still needed: the other thread may take the last index between the check above
                // and getAndIncrement.
                if (idx >= run.todo.size()) return;
                FileItem fi = run.todo.get(idx);
                long t0 = System.nanoTime();
                // Re-checked because the item may have been embedded after the filter ran.
                if (!EmbeddingCache.has(fi)) {
                    try {
                        BufferedImage img = ImageService.analysisImage(fi, size, false);
                        // The same decode also refreshes the item's thumbnail.
                        ImageService.saveThumbnailFrom(fi, img);
                        // A null image yields no embedding. The item still counts as done but not
                        // as indexed.
                        float[] embedding = img == null ? null : CLIPService.encodeImage(img);
                        if (embedding != null) {
                            EmbeddingCache.put(fi, embedding);
                            if (run.indexed.incrementAndGet() % REFRESH_EVERY == 0) refresh(run.pane);
                        }
                    } catch (Throwable e) {
                        log.debug("[ai-auto-index] "
                            + fi.getName() + ": " + e.getMessage());
                    }
                }
                int d = run.done.incrementAndGet();
                run.activity.update((double) d / run.todo.size(),
                        Messages.t("activity.ai_index_progress", d, run.todo.size()));
                // While the user is active, rest about as long as the item
                // took (between 50 ms and 5 s).
                if (userActive()) {
                    // For example, an item taking 800 ms rests 800 ms, one taking 20 ms rests 50
                    // ms, and one taking 9 s rests 5 s.
                    Thread.sleep(Math.min(5000, Math.max(50, (System.nanoTime() - t0) / 1_000_000)));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the worker ends.
            Thread.currentThread().interrupt();
        }
    }

    private void refresh(PaneState pane) {
        PaneState p = pane;
        if (p == null) return;
        // Posted to the FX thread. A null pane makes refresh a no-op.
        javafx.application.Platform.runLater(() -> mc.clipIndexChangedQuietly(p));
    }


}
