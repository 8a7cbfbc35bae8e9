package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.util.Messages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.skin.VirtualFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the thumbnail cache warm while the user culls, so the grid finds thumbnails ready instead
 * of rendering them on screen.
 *
 * <p>Two jobs, one queue — everything goes through the same path the grid itself uses
 * ({@code cacheBuildStepsForPrefetch().thumbnail}):
 *
 * <ul>
 *   <li><b>Viewport lookahead</b> — follow the scroll and warm the couple of pages ahead of
 *       the viewport, in the user's scroll direction.</li>
 *   <li><b>Background fill</b> — while the user is not active, get the current folder fully
 *       cached in the background.</li>
 * </ul>
 *
 * <h2>It yields to the user</h2>
 * Every unit of work waits while grid thumbnails are pending, a cache build is running or the
 * immersive view is open.
 *
 * <h2>Threads</h2>
 * The worker is a daemon thread; the viewport watcher is a timeline on the FX thread.
 */
final class ThumbnailPrefetcher {

    /**
     * Per-item failures are logged at debug, and only failures escaping the whole iteration at
     * warn.
     */
    private static final Logger log = LoggerFactory.getLogger(ThumbnailPrefetcher.class);

    /** Pages queued ahead of the viewport. */
    private static final int AHEAD_PAGES = 2;
    /** Below this many remaining files there is nothing worth a cancellable overlay. */
    private static final int ACTIVITY_MIN = 200;
    /**
     * Progress updates are throttled to one per 250 ms, however fast items complete.
     */
    private static final long PROGRESS_EVERY_MS = 250;

    private final MainController mc;

    /** One lock for the pane, the folder and the queue — they are read and written together. */
    private final Object lock = new Object();
    private PaneState pane;
    private List<FileItem> folder = List.of();
    private int folderGen;

    /** Upcoming-by-scroll work. Replaced wholesale when the viewport moves. */
    private final ArrayDeque<FileItem> ahead = new ArrayDeque<>();
    /** Background-fill cursor into {@link #folder}. */
    private int idleNext;
    /**
     * Set once the fill cursor reaches the end or the overlay is cancelled; only adopt clears it.
     */
    private boolean idleDone;

    /** First visible grid row last time, to infer the scroll direction. */
    private PaneState lastPane;
    private int lastFirstRow = -1;
    private int direction = 1;

    ThumbnailPrefetcher(MainController mc) {
        this.mc = mc;
        // As a daemon, the worker never keeps the JVM alive, and minimum priority keeps it behind
        // UI work.
        Thread t = new Thread(this::loop, "thumb-prefetch");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        // The watcher samples the viewport every 400 ms rather than reacting to each scroll event.
        Timeline watch = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(400), e -> watchViewport()));
        watch.setCycleCount(Animation.INDEFINITE);
        watch.play();
    }

    /** A folder was listed in {@code pane} — restart the background fill for it. */
    void folderChanged(PaneState pane, List<FileItem> folder) {
        synchronized (lock) {
            adopt(pane, folder);
        }
        // Forces the next watcher tick to requeue lookahead for the new folder even if the first
        // visible row index is unchanged.
        lastFirstRow = -1;
    }

    private void adopt(PaneState pane, List<FileItem> folder) {
        this.pane = pane;
        this.folder = folder;
        // The generation lets the worker and a cancel callback recognise work from an earlier
        // folder. Only equality is compared, so wrapping is harmless.
        folderGen++;
        ahead.clear();
        idleNext = 0;
        idleDone = false;
        // Wakes a worker parked in an untimed wait after the fill finished.
        lock.notifyAll();
    }

    /** Watcher tick: infer scroll direction and queue the pages the user has not reached. */
    private void watchViewport() {
        PaneState pane = mc.activePane();
        if (pane == null || pane.getViewMode() != PaneViewMode.GRID) {
            return;
        }
        if (pane != lastPane) {
            lastPane = pane;
            lastFirstRow = -1;
        }
        VirtualFlow<?> flow = mc.gridFlowFor(pane);
        if (flow == null) {
            return;
        }
        IndexedCell<?> first = flow.getFirstVisibleCell();
        IndexedCell<?> last = flow.getLastVisibleCell();
        if (first == null || last == null) {
            return;
        }
        int firstRow = first.getIndex();
        int lastRow = last.getIndex();
        if (firstRow == lastFirstRow) {
            // No new row has come into view, so there is no new direction information to act on.
            return;
        }
        // With no earlier row (first tick or after a reset), the previous direction is kept. Equal
        // rows have already returned, so >= acts as >.
        if (lastFirstRow >= 0) {
            direction = firstRow >= lastFirstRow ? 1 : -1;
        }
        lastFirstRow = firstRow;

        int columns = Math.max(1, mc.columnsFor(pane));
        int rows = Math.max(1, lastRow - firstRow + 1);
        List<FileItem> list = pane.sorted();
        // Forward: the pages after the last visible row. Backward: the pages before the first one.
        int lo, hi;
        if (direction > 0) {
            // Example: 5 columns, rows 10 to 13 visible (4 rows). The range is lo = 14*5 = 70 and
            // hi = min(size, (14+8)*5 = 110), so two pages of 20 items.
            lo = (lastRow + 1) * columns;
            hi = Math.min(list.size(), (lastRow + 1 + AHEAD_PAGES * rows) * columns);
        } else {
            // Same viewport scrolling back: hi = 10*5 = 50 and lo = max(0, (10-8)*5) = 10, so
            // indices 10 to 49.
            hi = Math.max(0, firstRow * columns);
            lo = Math.max(0, (firstRow - AHEAD_PAGES * rows) * columns);
        }
        List<FileItem> ids = new ArrayList<>();
        // The size bound also covers lo beyond the end, which yields an empty list.
        for (int i = lo; i < hi && i < list.size(); i++) {
            ids.add(list.get(i));
        }
        // Backward work is queued nearest-first, i.e. the reverse of ascending index order.
        if (direction < 0) {
            java.util.Collections.reverse(ids);
        }
        synchronized (lock) {
            // The list is copied so a later re-sort of the pane cannot shift the fill cursor's
            // indices.
            if (pane != this.pane) {
                // Adopt a pane we have not been told about through listing, in its current order.
                adopt(pane, new ArrayList<>(list));
            }
            // Earlier lookahead is dropped, so only pages near the current viewport are worked on.
            ahead.clear();
            ahead.addAll(ids);
            lock.notifyAll();
        }
    }

    /** Whether the machine is busy enough that adding work would be the wrong thing. */
    private boolean gridBusy() {
        return mc.pendingThumbnails.get() > 0
                || mc.isCacheBuildRunning()
                || AutoClipIndexer.immersive();
    }

    /** Is there a thumbnail file worth producing for this item? */
    private static boolean wanted(FileItem item) {
        return item != null && !item.isDirectory() && !item.isParentNav() && !item.isHeader()
                && (item.isImage() || item.isVideo())
                && !item.isPhotos() && !item.isMobile()
                && ImageService.cachedThumbnailAllowed(item)
                && (item.isLocal() || connected(item))
                && !ImageService.hasThumbnail(item);
    }

    private static boolean connected(FileItem item) {
        RemoteAdapter adapter = FileResolver.adapterFor(item);
        return adapter != null && adapter.isConnected();
    }

    private void loop() {
        // A single overlay at a time, for the background fill of the current folder.
        BackgroundActivity activity = null;
        int activityGen = -1;
        long lastProgressMs = 0;
        while (true) {
            try {
                FileItem item;
                int total, idleDoneCount;
                int gen;
                boolean fromIdle = false;
                synchronized (lock) {
                    // Captured under the lock, so the overlay and its cancel callback are tied to
                    // the folder this item came from.
                    gen = folderGen;
                    // Folder changed under us — the overlay must not outlive the work it describes.
                    if (activity != null && activityGen != gen) {
                        activity.finish();
                        activity = null;
                    }
                    // Busy state is not signalled through this lock, so a timed wait polls it
                    // every 300 ms.
                    if (gridBusy()) {
                        lock.wait(300);
                        continue;
                    }
                    item = ahead.poll();
                    // Lookahead always wins over the background fill, and the fill advances only
                    // while the user is inactive.
                    if (item == null && !idleDone && !AutoClipIndexer.userActive()) {
                        if (idleNext < folder.size()) {
                            item = folder.get(idleNext++);
                            fromIdle = true;
                        } else {
                            idleDone = true;
                        }
                    }
                    // Snapshotted under the lock for use after it is released.
                    total = folder.size();
                    idleDoneCount = idleNext;
                    if (item == null) {
                        if (activity != null && idleDone) {
                            activity.finish();
                            activity = null;
                        }
                        if (idleDone) {
                            // The thread stays parked until adopt or the watcher calls notifyAll.
                            lock.wait();
                        } else {
                            // Background fill is paused while the user is active.
                            lock.wait(1000);
                        }
                        continue;
                    }
                }
                // Checked outside the lock so adapter lookups never hold up the watcher on the FX
                // thread.
                if (!wanted(item)) {
                    continue;
                }
                // Only the background fill is cancellable and only it shows a count.
                if (fromIdle && activity == null && total - idleDoneCount >= ACTIVITY_MIN) {
                    activity = mc.beginActivity(Messages.t("activity.thumb_prefetch"));
                    activityGen = gen;
                    int capturedGen = gen;
                    activity.setOnCancel(() -> {
                        synchronized (lock) {
                            // A cancel from an earlier folder's overlay is ignored.
                            if (folderGen == capturedGen) {
                                idleDone = true;
                            }
                        }
                    });
                }
                long now = System.currentTimeMillis();
                if (activity != null && fromIdle && now - lastProgressMs >= PROGRESS_EVERY_MS) {
                    lastProgressMs = now;
                    // The divisor is at least 1, so an empty folder cannot divide by zero.
                    activity.update((double) idleDoneCount / Math.max(1, total),
                            Messages.t("activity.thumb_prefetch") + " " + idleDoneCount + " / " + total);
                }
                try {
                    // Through the same port the grid calls, waiting at most a minute per item.
                    mc.cacheBuildStepsForPrefetch()
                            .thumbnail(item, this::gridBusy)
                            .get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // A file that will not decode, or a remote connection that dropped, must not end
                    // the pass over the files behind it.
                    log.debug("[thumb-prefetch] " + item.getName() + ": " + e);
                }
            } catch (InterruptedException ie) {
                // Interruption is the only way out of the loop. Every other throwable is logged
                // and the loop continues.
                return;
            } catch (Throwable t) {
                log.warn("[thumb-prefetch] " + t);
            }
        }
    }
}
