package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.Messages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.skin.VirtualFlow;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prefetches grid thumbnails: the two screens ahead of the current scroll
 * position, in the direction the user is scrolling, and — while the user is
 * idle — the rest of the current folder.
 */
final class ThumbnailPrefetcher {

    /**
     * Worker failures and per-item errors go here; the per-item ones only at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(ThumbnailPrefetcher.class);

    /** Pages ahead of the viewport to warm (one page = one visible screen). */
    private static final int AHEAD_PAGES = 2;

    /**
     * Minimum number of items left in the idle pass before a progress dialog
     * is shown; short folders stay silent.
     */
    private static final int ACTIVITY_MIN = 200;

    /** Min interval between progress UI calls. */
    private static final long PROGRESS_EVERY_MS = 250;

    private final MainController mc;

    /** Guards the folder and look-ahead state. */
    private final Object lock = new Object();

    /** Active pane — set under {@code lock} via adopt; detects pane switches.  @GuardedBy("lock") */
    private PaneState pane;
    /** Items of the current folder; replaced on folder swap.  @GuardedBy("lock") */
    private List<FileItem> folder = List.of();
    /**
     * Bumped on adopt so a progress dialog or a cancel belonging to an earlier
     * folder can be told apart from the current one.
     */
    private int folderGen;

    /** Look-ahead items awaiting the worker.  @GuardedBy("lock") */
    private final ArrayDeque<FileItem> ahead = new ArrayDeque<>();
    /** Cursor into {@code folder} for the current idle pass.  @GuardedBy("lock") */
    private int idleNext;
    /** True once this folder's idle pass has completed.  @GuardedBy("lock") */
    private boolean idleDone;

    /** Pane whose grid was last polled. */
    private PaneState lastPane;
    /** First visible row of the last poll; -1 = view reset needed. */
    private int lastFirstRow = -1;
    /** Last scroll direction: +1 forward (ahead = rows below), -1 backward. */
    private int direction = 1;

    /**
     * Starts the worker thread and the viewport poll. Both run for the life of the application,
     * since neither is ever stopped.
     */
    ThumbnailPrefetcher(MainController controller) {
        this.mc = controller;
        Thread t = new Thread(this::loop, "thumb-prefetch");
        // Daemon, so this thread never keeps the JVM from exiting.
        t.setDaemon(true);
        // Lowest priority, so warming yields to interactive work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        // Cheap viewport poll — no listener binding (the pane content is
        // rebuilt on view-mode switches).
        Timeline poll = new Timeline(new KeyFrame(Duration.millis(400), e -> watchViewport()));
        poll.setCycleCount(Animation.INDEFINITE);
        poll.play();
    }

    /**
     * Called once a folder's items are populated.
     *
     * @param pane  the active pane
     * @param items the folder's items to warm
     */
    void folderChanged(PaneState pane, List<FileItem> items) {
        synchronized (lock) {
            adopt(pane, items);
        }
        // Forces the next poll to queue work even if the first row matches. It also stops that
        // poll from deriving a direction from the old view's row.
        lastFirstRow = -1;        // a new view starts from scratch
    }

    /** Takes over a folder and resets the queue and idle pass; caller holds {@code lock}. */
    private void adopt(PaneState pane, List<FileItem> items) {
        this.pane = pane;
        this.folder = items;
        // The worker compares this to its dialog's generation and closes a stale dialog. A cancel
        // callback from an older generation is ignored.
        folderGen++;
        ahead.clear();
        idleNext = 0;
        idleDone = false;
        // Wakes the worker, which may be in an untimed wait after finishing the previous folder's
        // idle pass.
        lock.notifyAll();
    }

    // ── Viewport tracking ───────────────────────────────────────────

    /**
     * Diffs the current viewport against the last poll and, when it moved,
     * queues the next two screens in the scroll direction for warming.
     * Runs on the FX thread.
     */
    private void watchViewport() {
        // Only a grid-mode active pane is tracked. Other view modes leave the queue as it was.
        PaneState p = mc.activePane();
        if (p == null || p.getViewMode() != PaneViewMode.GRID) return;
        if (p != lastPane) {                    // new grid / different pane
            lastPane = p;
            lastFirstRow = -1;
        }
        VirtualFlow<?> flow = mc.gridFlowFor(p);
        if (flow == null) return;      // not in the scene graph yet
        IndexedCell<?> first = flow.getFirstVisibleCell();
        IndexedCell<?> last = flow.getLastVisibleCell();
        if (first == null || last == null) return;
        int firstRow = first.getIndex(), lastRow = last.getIndex();
        // Fires only on a change of first row, so a window resize with the same first row queues
        // nothing new.
        if (firstRow == lastFirstRow) return;   // viewport hasn't moved
        // With no earlier row known, the previous direction is kept.
        if (lastFirstRow >= 0) direction = firstRow >= lastFirstRow ? 1 : -1;
        lastFirstRow = firstRow;

        // Queue the AHEAD_PAGES screens beyond the viewport in the scroll direction.
        int cols = Math.max(1, mc.columnsFor(p));
        // Worked example: rows 10..14 visible, 4 columns, so page = 5. Forward queues items 60 to
        // 99, capped at the list size. Backward queues items 0 to 39.
        int page = Math.max(1, lastRow - firstRow + 1);
        List<FileItem> sorted = p.sorted();
        int from, to;
        if (direction > 0) {
            from = (lastRow + 1) * cols;                              // below viewport
            to = Math.min(sorted.size(), (lastRow + 1 + AHEAD_PAGES * page) * cols);
        } else {
            to = Math.max(0, firstRow * cols);                          // above viewport
            from = Math.max(0, (firstRow - AHEAD_PAGES * page) * cols);
        }
        List<FileItem> batch = new ArrayList<>();
        // The size check also covers a backward range that starts past the end. A forward range
        // past the end comes out empty.
        for (int i = from; i < to && i < sorted.size(); i++) batch.add(sorted.get(i));
        // Nearest item first (reversing the backward range puts the item just
        // above the viewport at the front).
        if (direction < 0) Collections.reverse(batch);
        synchronized (lock) {
            // Adopting also resets the idle pass for the newly active pane.
            if (p != pane) adopt(p, new ArrayList<>(sorted));   // pane switched without folderChanged
            // Replaces the queue rather than appending, so items queued for an older scroll
            // position are dropped.
            ahead.clear();
            ahead.addAll(batch);
            lock.notifyAll();
        }
    }

    /**
     * True while grid thumbnails are pending, a cache build is running,
     * immersive mode is on or a video is playing; the worker waits then.
     */
    private boolean gridBusy() {
        // Called with the lock held, and also handed to each thumbnail step as a busy check.
        return mc.pendingThumbnails.get() > 0
                || mc.isCacheBuildRunning()
                || AutoClipIndexer.immersive()
                // In-app video playback competes for the same CPU cores.
                || VideoPlayerControl.anyPlaying();
    }

    // ── Warmer worker ───────────────────────────────────────────────

    /** Items worth warming: local or connected-remote images/videos without a cached thumbnail. */
    private static boolean wanted(FileItem it) {
        return it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader()
                && (it.isImage() || it.isVideo())
                && !it.isPhotos() && !it.isMobile()
                && ImageService.cachedThumbnailAllowed(it)
                && (it.isLocal() || connected(it))                   // local, or remote only if connected
                && !ImageService.hasThumbnail(it);                   // already warm ⇒ skip
    }

    /** True when the item's remote adapter exists and is connected. */
    private static boolean connected(FileItem it) {
        RemoteAdapter adapter = FileResolver.adapterFor(it);
        return adapter != null && adapter.isConnected();
    }

    /** Worker loop: serves the look-ahead queue first, then the folder's idle pass. */
    private void loop() {
        // The dialog and its generation are owned by this thread alone. They survive a restart of
        // the outer loop.
        BackgroundActivity dialog = null;
        int dialogGen = -1;
        long lastTickMs = 0; // last progress UI update — throttle to ~4 Hz so we do not jam the FX thread on every item
        while (true) {
            try {
                while (true) {
                    int folderSize;
                    FileItem next;
                    int generation;
                    boolean pendingIdle;
                    int acceptDoneCount;
                    synchronized (lock) {
                        generation = folderGen;
                        // Folder changed: drop the previous folder's dialog.
                        if (dialog != null && dialogGen != generation) {
                            dialog.finish();
                            dialog = null;
                        }
                        // Grid work goes first; the look-ahead queue is served
                        // before the idle pass.
                        if (gridBusy()) { lock.wait(300); continue; }
                        next = ahead.poll();
                        // True when the look-ahead queue was empty, so any item taken comes from
                        // the idle pass. Only such items drive the dialog and progress.
                        pendingIdle = next == null;
                        // Idle pass: walk the whole folder while the user is inactive.
                        if (next == null && !idleDone
                                && !AutoClipIndexer.userActive()
                                && FeatureGate.backgroundCaching()) {
                            // The cursor advances even for items that wanted() later rejects.
                            // Progress therefore counts every item walked, not only those warmed.
                            if (idleNext < folder.size()) next = folder.get(idleNext++);
                            else idleDone = true;
                        }
                        folderSize = folder.size();
                        acceptDoneCount = idleNext;
                        // Nothing left and the idle pass is done: close the dialog before sleeping.
                        if (next == null && dialog != null && idleDone) {
                            dialog.finish();
                            dialog = null;
                        }
                        if (next == null) {
                            // Idle pass done: sleep until notified; otherwise re-check every second.
                            if (idleDone) lock.wait();
                            else lock.wait(1000);
                            continue;
                        }
                    }
                    // Filtering happens outside the lock, since it checks adapters and the
                    // thumbnail cache.
                    if (!wanted(next)) continue;
                    // Example: a 500-item folder with 250 walked leaves 250, which is at least
                    // 200, so a dialog opens. With 150 left, none opens.
                    if (pendingIdle && dialog == null && folderSize - acceptDoneCount >= ACTIVITY_MIN) {
                        dialog = mc.beginActivity(Messages.t("activity.thumb_prefetch"));
                        dialogGen = generation;
                        // Cancelling ends this folder's idle pass; the dialog closes once
                        // the queue runs dry or the folder changes.
                        int gen = generation;
                        // The cancel callback runs on another thread, hence the lock. The captured
                        // generation keeps a late cancel from ending a newer folder's pass.
                        dialog.setOnCancel(() -> {
                            synchronized (lock) {
                                if (folderGen == gen) idleDone = true;
                            }
                        });
                    }
                    long now = System.currentTimeMillis();
                    // Updates are throttled to at most one every 250 ms, about 4 per second.
                    if (dialog != null && pendingIdle && now - lastTickMs >= PROGRESS_EVERY_MS) {
                        lastTickMs = now;
                        // The max(1, …) guards an empty folder. Example: 250 of 500 walked gives
                        // 0.5.
                        double f = (double) acceptDoneCount / Math.max(1, folderSize);
                        String line = Messages.t("activity.thumb_prefetch") + " " + acceptDoneCount + " / " + folderSize;
                        dialog.update(f, line);
                    }
                    try {
                        // Each item is bounded at 60 s. A timeout or failure is only logged, and
                        // the worker moves on.
                        mc.cacheBuildStepsForPrefetch().thumbnail(next, this::gridBusy).get(60, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        log.debug("[thumb-prefetch] " + next.getName() + ": " + e);
                    }
                }
            } catch (InterruptedException ignore) {
                // interrupted: stop the worker
                return;
            } catch (Throwable t) {
                // swallow other errors, keep the warmer alive
                log.warn("[thumb-prefetch] " + t);
            }
        }
    }

}
