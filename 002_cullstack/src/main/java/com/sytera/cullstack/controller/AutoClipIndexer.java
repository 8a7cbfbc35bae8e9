package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.CullingView;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.PowerSource;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quietly embeds folders in the background so that by the time someone types a
 * search, they are already indexed. A folder is queued when it opens, and a newer
 * folder supersedes whatever is queued or running.
 *
 * <p>It is more patient than the foreground pass. It:</p>
 *
 * <ul>
 *   <li>runs on a single daemon thread with a last-started-wins generation, so
 *       browsing to another folder drops the one before;</li>
 *   <li>waits while thumbnails are pending, a manual pass is running, or the
 *       machine is on battery;</li>
 *   <li>defers while the immersive viewer or a fullscreen stage is open;</li>
 *   <li>paces itself by how long each image took while the user is active.</li>
 * </ul>
 */
final class AutoClipIndexer {

    private static final Logger log = LoggerFactory.getLogger(AutoClipIndexer.class);

    /** How long to wait between checks while paused. */
    private static final long PAUSE_POLL_MS = 3000;
    /** Input within this long counts as the user being active. */
    private static final long IDLE_AFTER_MS = 15_000;

    /** Time of the last key or pointer input. */
    static volatile long lastUserInput = System.currentTimeMillis();
    /** Refresh the pane after this many new embeddings. */
    private static final int REFRESH_EVERY = 25;

    private final MainController mc;

    private final Object lock = new Object();
    /**
     * Bumped by every folderChanged and by cancelling the activity. A run keeps the value it
     * started with and stops as soon as the two differ, so the last folder queued wins.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Guarded by lock. An empty list means nothing is queued. Queuing an empty folder still bumps
     * the generation, so it stops the current run without starting another.
     */
    private List<FileItem> pending = List.of();
    private PaneState pendingPane;

    /** Whether a manual pass is running. */
    static volatile boolean manualRunning;
    /** Whether the culling viewer or a fullscreen stage is on screen; updated by a timer. */
    private static volatile boolean immersive;

    /** Whether the feature is switched on and the model can run. */
    private static boolean enabled() {
        return AppPreferences.isAIEnabled()
                && AppPreferences.isAutoClipIndex()
                && FeatureGate.semanticSearch()
                && CLIPService.isAvailable();
    }

    /**
     * The worker thread starts here. The Timeline handler runs on the FX thread, the only place
     * the window list is read; workers only read the volatile flag it sets.
     */
    AutoClipIndexer(MainController mc) {
        this.mc = mc;
        Thread t = new Thread(this::loop, "ai-auto-index");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        Timeline poll = new Timeline(new KeyFrame(Duration.millis(250),
                e -> immersive = immersiveShowing()));
        poll.setCycleCount(Animation.INDEFINITE);
        poll.play();
    }

    /** Whether the immersive viewer was last seen on screen. */
    static boolean immersive() { return immersive; }

    /** Queue a folder, replacing anything pending and stopping the current run. */
    void folderChanged(PaneState pane, List<FileItem> items) {
        synchronized (lock) {
            pending = items;
            pendingPane = pane;
            // Bumped under the same lock the loop uses to take pending and read the generation, so
            // a run never pairs an old list with a newer generation.
            generation.incrementAndGet();
            lock.notifyAll();
        }
    }

    /** The viewer, the thumbnails, a manual pass or the battery come first. */
    private boolean mustWait() {
        return immersive
                || manualRunning
                || mc.pendingThumbnails.get() > 0
                || PowerSource.onBattery();
    }

    private static boolean immersiveShowing() {
        if (CullingView.isOpen()) return true;
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage s && s.isShowing() && s.isFullScreen()) return true;
        }
        return false;
    }

    /** Local items, or remote ones with a live connection or a cached copy. */
    private static boolean reachable(FileItem item) {
        if (item.isLocal() || item.isPhotos() || item.isMobile()) return true;
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        return (adapter != null && adapter.isConnected())
                || FileResolver.cachedFileFor(item) != null;
    }

    private void loop() {
        while (true) {
            List<FileItem> items;
            PaneState pane;
            int gen;
            synchronized (lock) {
                // The while also covers spurious wakeups and an empty folder being queued.
                while (pending.isEmpty()) {
                    try { lock.wait(); } catch (InterruptedException e) { return; }
                }
                items = pending;
                pane = pendingPane;
                // Read together with items. Any folderChanged after this point makes gen stale and
                // ends this run.
                gen = generation.get();
                pending = List.of();
            }
            try {
                runFolder(items, pane, gen);
            } catch (Throwable t) {
                // Keep the loop alive whatever one folder throws.
                log.warn("[ai-auto-index] " + t);
            }
        }
    }

    /** Indexes one folder with two workers sharing one queue. */
    private void runFolder(List<FileItem> items, PaneState pane, int gen) throws InterruptedException {
        if (!enabled()) return;

        // The null check must come first, because every later filter calls methods on the item.
        List<FileItem> todo = items.stream()
                .filter(f -> f != null && !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                .filter(FileItem::isImage)
                .filter(i -> !EmbeddingCache.has(i))
                .filter(ImageService::networkThumbnailAllowed)
                .filter(AutoClipIndexer::reachable)
                .toList();
        if (todo.isEmpty()) return;

        // Wait until nothing more important is running, unless the folder is superseded.
        while (mustWait()) {
            Thread.sleep(PAUSE_POLL_MS);
            // Rechecked after every sleep, so a superseded or disabled folder never starts even if
            // the wait never clears.
            if (generation.get() != gen || !enabled()) return;
        }

        BackgroundActivity activity = mc.beginActivity(Messages.t("activity.ai_index"));
        // Cancelling only bumps the generation. Both workers stop, but a folder already queued in
        // pending still runs afterwards.
        activity.setOnCancel(() -> generation.incrementAndGet());
        activity.update(0, Messages.t("activity.ai_index_progress", 0, todo.size()));

        Run run = new Run(todo, pane, gen, activity);
        // The second worker also gives way whenever the user is active.
        Thread second = new Thread(() -> work(run, true), "ai-auto-index-2");
        second.setDaemon(true);
        second.setPriority(Thread.MIN_PRIORITY);
        second.start();

        try {
            work(run, false);
            second.join();             // the other thread sees next >= todo.size() and stops
        } finally {
            // Runs in finally, so a run that stops partway still refreshes. It also covers the
            // remainder below a multiple of REFRESH_EVERY.
            if (run.indexed.get() > 0) refresh(pane);
            activity.finish();
        }
    }

    /** Shared between threads working the same folder. */
    private static final class Run {
        final List<FileItem> todo;
        final PaneState pane;
        final int gen;
        final BackgroundActivity activity;
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger done = new AtomicInteger();
        final AtomicInteger indexed = new AtomicInteger();

        Run(List<FileItem> todo, PaneState pane, int gen, BackgroundActivity activity) {
            this.todo = todo; this.pane = pane; this.gen = gen; this.activity = activity;
        }
    }

    static boolean userActive() {
        // With IDLE_AFTER_MS at 15 s, input 14 s ago counts as active and input 16 s ago does not.
        return System.currentTimeMillis() - lastUserInput < IDLE_AFTER_MS;
    }

    private void work(Run run, boolean secondary) {
        final int sz = CLIPService.getImageInputSize();
        try {
            while (generation.get() == run.gen && enabled() && !run.activity.cancelled()) {
                // Checked before pausing, so a worker with nothing left returns instead of waiting
                // on mustWait.
                if (run.next.get() >= run.todo.size()) return;

                // Give way to foreground demand; the second worker also yields to the user.
                if (mustWait() || (secondary && userActive())) {
                    if (!secondary) run.activity.status(Messages.t("activity.ai_index_paused"));
                    Thread.sleep(secondary ? 1000 : PAUSE_POLL_MS);
                    continue;
                }

                // Each index goes to exactly one worker. Both can claim past the end, hence the
                // bound check on the next line.
                int idx = run.next.getAndIncrement();
                if (idx >= run.todo.size()) return;
                FileItem f = run.todo.get(idx);

                long t0 = System.nanoTime();
                if (!EmbeddingCache.has(f)) {
                    try {
                        BufferedImage model = ImageService.analysisImage(f, sz, false);
                        // Keep the decoded frame as the item's thumbnail too.
                        ImageService.saveThumbnailFrom(f, model);
                        float[] vec = model != null ? CLIPService.encodeImage(model) : null;
                        if (vec != null) {
                            EmbeddingCache.put(f, vec);
                            // With 60 new embeddings, this refreshes at 25 and 50; the finally in
                            // runFolder picks up the last 10.
                            if (run.indexed.incrementAndGet() % REFRESH_EVERY == 0) refresh(run.pane);
                        }
                    } catch (Throwable t) {
                        log.debug("[ai-auto-index] " + f.getName() + ": " + t.getMessage());
                    }
                }

                int n = run.done.incrementAndGet();
                run.activity.update((double) n / run.todo.size(),
                        Messages.t("activity.ai_index_progress", n, run.todo.size()));

                // While the user is active, rest about as long as the image took (50 ms to 5 s).
                long ms = (System.nanoTime() - t0) / 1_000_000;
                // If an image took 1200 ms, rest 1200 ms. If it took 10 ms, rest 50 ms. If it took
                // 8 s, rest 5000 ms.
                if (userActive()) Thread.sleep(Math.min(5000, Math.max(50, ms)));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the worker then ends.
            Thread.currentThread().interrupt();
        }
    }

    /** Tells the pane its index changed, on the FX thread; {@link #work} runs on worker threads. */
    private void refresh(PaneState pane) {
        if (pane == null) return;
        Platform.runLater(() -> mc.clipIndexChangedQuietly(pane));
    }

}
