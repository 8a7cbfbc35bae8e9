package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CompanionIndex;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.Dimensions;
import com.sytera.cullstack.service.FileDates;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.LocalListing;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.FullScreenMediaViewer;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import com.sytera.cullstack.util.SpeedLog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    // Shared background work pool.
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // Dedicated pool for fetching remote videos for playback, kept apart from
    // {@code executor} so video fetches don't queue behind other background work.
    final ExecutorService videoFetchExecutor = Crash.fixedPool(2, "fm-video-fetch");

    /** Per-pane recursive-walk generations — a re-enumeration can't clobber a pane
     * that has since navigated elsewhere. */
    private final AtomicInteger recurseGen1 = new AtomicInteger();
    private final AtomicInteger recurseGen2 = new AtomicInteger();

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    private Label statusLabel;
    final FileActions fileActions = new FileActions(this);
    final GridFilter filter = new GridFilter(this);
    private VideoPlayerControl previewPlayer;

    /** The outcome of listing ONE directory in the remote recurse walk — carried
     * back from a listing lane to the coordinator so folders discovered in the
     * result can be committed to the deque from a single thread. */
    private record WalkListing(String dir, List<FileItem> entries, Exception error, boolean disconnected) { }

    // ---- Fullscreen viewer ---------------------------------------------

    /** Defer {@code action} until any open cull preview player has been disposed,
     * so a new player is never built while the old one is still being torn down.
     * The dispose runs on {@code executor}; {@code action} then runs on the FX
     * thread. If no preview is open, {@code action} runs at once. */
    private void whenPreviewStopped(Runnable action) {
        // A player counts as open while it is visible or while it is still attached to a parent.
        boolean previewActive = previewPlayer != null
                && (previewPlayer.isVisible() || previewPlayer.getParent() != null);
        if (!previewActive) { action.run(); return; }
        executor.submit(() -> {
            // A failing dispose is swallowed so the deferred action still runs.
            try { previewPlayer.dispose(); } catch (Exception ignored) { /* best-effort */ }
            // The sleep runs on the worker, not the FX thread. It gives the dispose time to finish
            // before the new viewer is built.
            try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            Platform.runLater(action);   // viewer opens only after the cull preview is gone
        });
    }

    /** Hand a video off from the cull player to the fullscreen viewer, then show
     * it once the cull preview is gone. */
    private void playVideoFromCull(FileItem clicked, PaneState pane, Runnable onComplete,
            IntConsumer onRestoreSeek) {
        if (clicked == null) return;
        // Hand off first, then show the viewer once the cull preview is torn down.
        FullScreenMediaViewer.getInstance().handOff(clicked, onComplete, onRestoreSeek);
        // The viewer gets a one-item list at index 0, so next and previous have nowhere to go.
        whenPreviewStopped(() -> showVideoWhenReady(pane, clicked, new ArrayList<>(List.of(clicked)), 0));
    }

    /** Open the fullscreen video viewer for {@code clicked}, after the cull
     * preview has been stopped. */
    private void openVideoViewer(FileItem clicked, PaneState pane) {
        log.debug("[lifecycle] openVideoViewer called: " + (clicked == null ? "null" : clicked.getName()));
        whenPreviewStopped(() -> openVideoViewerNow(clicked, pane));
    }

    /** Viewer-open for a video, once the cull preview has been released. */
    private void openVideoViewerNow(FileItem clicked, PaneState pane) {
        if (clicked == null) return;
        List<FileItem> list = fullscreenMediaList(pane);
        int idx = indexOfMediaItem(list, clicked);
        showVideoWhenReady(pane, clicked, list, idx);
    }

    /** Build the fullscreen viewer's media list from the grid: the current items,
     * falling back to the filtered list when there are none; images and videos only. */
    private List<FileItem> fullscreenMediaList(PaneState pane) {
        List<FileItem> src = pane.getCurrentItems();
        if (src == null || src.isEmpty()) src = pane.filtered();
        if (src == null) return new ArrayList<>();
        // toList() returns an unmodifiable list, so the result is copied into an ArrayList the
        // caller can change.
        return new ArrayList<>(src.stream()
                .filter(i -> i.isImage() || i.isVideo())
                .toList());
    }

    /** 0-based index of {@code clicked} in {@code list}, matching by equality first
     * and falling back to the local file path. Returns -1 when absent. */
    private int indexOfMediaItem(List<FileItem> list, FileItem clicked) {
        int idx = list.indexOf(clicked);
        if (idx >= 0) return idx;
        // Distinct FileItem objects for the same file are matched by path. An item without a local
        // file cannot be matched this way.
        String path = clicked.getLocalFile() != null ? clicked.getLocalFile().getAbsolutePath() : null;
        if (path == null) return -1;
        for (int k = 0; k < list.size(); k++) {
            File f = list.get(k).getLocalFile();
            if (f != null && f.getAbsolutePath().equals(path)) return k;
        }
        return -1;
    }

    /** Open the item at {@code index} fullscreen: a video goes to the video
     * viewer, anything else to the image viewer. Out-of-range indexes are ignored. */
    private void openFullscreenAt(PaneState pane, List<FileItem> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return;
        FileItem clicked = list.get(index);
        if (clicked.isVideo()) {
            showVideoWhenReady(pane, clicked, list, index);
        } else {
            showImageInViewer(pane, list, index);
        }
    }

    /** Wire the fullscreen viewer (activity factory, navigation, delete) and
     * show {@code clicked} from {@code clickedList}, playing {@code cached}. */
    private void showVideoInViewer(PaneState pane, FileItem clicked, List<FileItem> clickedList, int clickedIdx, File cached) {
        FullScreenMediaViewer viewer = FullScreenMediaViewer.getInstance();
        viewer.setActivityFactory(this::beginActivity);
        // Next/prev within the list goes back through the controller.
        viewer.setMediaNavigator((list, index) -> openFullscreenAt(pane, list, index));
        // The viewer's delete goes through the same handler as the grid's; the
        // predicate decides whether delete is offered for an item.
        viewer.setOnDelete(
                (f, done, cancelled) -> fileActions.handleDelete(f, false, done, cancelled),
                f -> {
                    if (f == null) return false;
                    if (f.isPhotos()) return true;
                    if (f.isLocal()) return f.getLocalFile() != null && f.getLocalFile().exists();
                    // Remote: only where writable, and not while file operations are blocked offline.
                    if (!RemoteBackends.isWritable(f)) return false;
                    // Delete is offered for a remote item only when its backend is writable and
                    // offline mode does not block file operations for it.
                    return !OfflineStore.blocksFileOps(f, adapterFor(f));
                });
        viewer.showVideo(clicked, clickedList, clickedIdx, cached);
    }

    /** The fullscreen video opener. A remote video with no cached copy is fetched
     * in the background and the viewer opens once the file resolves; otherwise the
     * viewer opens at once. */
    private void showVideoWhenReady(PaneState pane, FileItem clicked, List<FileItem> clickedList, int clickedIdx) {
        if (clicked == null) return;

        // Local items, and remote items that already have a cached copy, open immediately on the
        // calling thread.
        if (!clicked.isLocal() && FileResolver.cachedFileFor(clicked) == null) {
            // Only the fetch thread compares against this value; volatile makes the new value
            // visible to it.
            int gen = ++videoOpenGen;
            String name = clicked.getName();
            statusLabel.setText(Messages.t("status.preparing_named", name));
            videoFetchExecutor.submit(() -> {
                // A newer open supersedes this pending fetch.
                if (gen != videoOpenGen) return;
                // Guards against showing the viewer twice for one fetch.
                final AtomicBoolean shown = new AtomicBoolean();
                File cached = FileResolver.resolveForPlayback(clicked, () -> gen != videoOpenGen,
                        p -> Platform.runLater(() -> {
                            if (gen == videoOpenGen
                                    && shown.compareAndSet(false, true)) {
                                updateStatusForActivePane();
                                showVideoInViewer(pane, clicked, clickedList, clickedIdx, p);
                                return;
                            }
                        }));
                log.debug("[lifecycle] video fetched for viewer: "
                        + clicked.getName() + "  resolved=" + (cached == null ? "null" : cached.getAbsolutePath())
                        + (gen != videoOpenGen ? "  (superseded)" : ""));
                // On success the viewer was already shown through the callback. A null result
                // means the load failed, and the error is shown only if no newer open has started.
                if (cached != null) return;
                Platform.runLater(() -> {
                    if (gen != videoOpenGen) return; // a newer open owns the status area
                    showStatusMessage(Messages.t("status.cannot_load_video"));
                });
            });
            return;
        }
        showVideoInViewer(pane, clicked, clickedList, clickedIdx);
    }

    /** Bumped on each remote video open; the background fetches of superseded
     * opens see a changed value and discard their result. */
    private volatile int videoOpenGen;

    /**
     * Reload the grid for the pane's current source: a virtual view, a remote
     * folder, a mobile folder, or a local directory. A local directory is read
     * on a background thread and applied only if the pane is still there.
     */
    void loadGridFromSource(PaneState state) {
        if (reopenVirtualView(state)) return;
        // Restore the sort saved for this pane's folder, if any.
        applyPersistedSort(state);
        String transitioningProfileId = null;
        ConnectionProfile.Type transitioningType = null;
        String remotePath = null;

        // Pane 1 decides from the active-backend checks, while pane 2 decides from its own profile
        // fields.
        if (state.id == 1) {
            boolean isRemoteSource = isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive();
            if (isRemoteSource) {
                transitioningProfileId = pane1.remoteProfileId;
                transitioningType = pane1.remoteType;
                // A null remote path means the backend root.
                remotePath = pane1.remotePath != null ? pane1.remotePath : "/";
            }
        } else {
            if (pane2.remoteProfileId != null && pane2.remoteType != null) {
                transitioningProfileId = pane2.remoteProfileId;
                transitioningType = pane2.remoteType;
                remotePath = pane2.remotePath != null ? pane2.remotePath : "/";
            }
        }

        if (transitioningProfileId != null) {
            // A recursive pane loads the folder plus its subfolders; otherwise
            // only the folder itself.
            if (state.getRecursive()) {
                loadGridRecursiveRemote(state, transitioningProfileId, transitioningType, remotePath);
            } else if (transitioningType == ConnectionProfile.Type.WEBDAV) {
                openWebDAVFolder(transitioningProfileId, remotePath, state);
            } else if (transitioningType == ConnectionProfile.Type.SFTP) {
                openSFTPFolder(transitioningProfileId, remotePath, state);
            } else if (transitioningType == ConnectionProfile.Type.DROPBOX) {
                openDropboxFolder(transitioningProfileId, remotePath, state);
            } else if (transitioningType == ConnectionProfile.Type.ONEDRIVE) {
                openOneDriveFolder(transitioningProfileId, remotePath, state);
            } else if (transitioningType == ConnectionProfile.Type.GOOGLE_PHOTOS) {
                // Nothing to load here for Google Photos.
            } else if (transitioningType == ConnectionProfile.Type.PHOTOS) {
                openPhotosLibrary(state);
            }
            // A remote pane never reaches the mobile or local branches, even when its type matches
            // none of the cases above.
            return;
        }

        if (state.mobileDeviceId != null) {
            openMobileFolder(state.mobileDeviceId, state.mobilePath, state);
            return;
        }

        File dir = state.getSourceDir();
        if (dir == null) return;

        // Local load: the directory (or the whole tree, when recursive) is read on
        // a background thread so the UI never blocks.
        boolean recursive = state.getRecursive();
        setGridLoading(state, true);
        AtomicInteger gen = state.id == 1 ? recurseGen1 : recurseGen2;
        // This reads the counter without bumping it, so only a later increment of it discards this
        // result.
        int myGen = gen.get();
        // Stale-guard: if this pane navigates elsewhere before the walk lands, the
        // apply must not stomp the NEW folder with the OLD folder's files.
        String myLocation = paneLocationKey(state);
        executor.submit(() -> {
            List<FileItem> scanned = enumerateMedia(dir, recursive);
            Platform.runLater(() -> {
                if (myGen != gen.get()) return;                    // superseded
                if (!myLocation.equals(paneLocationKey(state)) || state.virtualView != null) {
                    setGridLoading(state, false);                  // navigated away
                    return;
                }
                // Remember the selection by stable key so it survives the reload.
                Set<String> selectedKeys = new LinkedHashSet<>();
                for (FileItem item : state.selected()) {
                    String key = StableKey.of(item);
                    if (key != null) selectedKeys.add(key);
                }
                FileItem last = state.getLastSelection();
                String lastKey = last == null ? null : StableKey.of(last);
                // The try/finally clears the updating flag even if an apply step throws.
                setTableUpdating(state, true);
                try {
                    state.setCurrentItems(new ArrayList<>(scanned));
                    state.items().setAll(scanned);
                    filter.applyGridFilter(state);
                    state.restoreRow = -1;
                    // When no selected item had a key, selected() is left as it was. Those old
                    // objects are not in the new list and select no table row.
                    if (!selectedKeys.isEmpty()) {
                        List<FileItem> reselected = new ArrayList<>();
                        FileItem lastMatch = null;
                        for (FileItem item : scanned) {
                            String key = StableKey.of(item);
                            if (key == null) continue;
                            if (selectedKeys.contains(key)) reselected.add(item);
                            if (key.equals(lastKey)) lastMatch = item;
                        }
                        state.selected().clear();
                        state.selected().addAll(reselected);
                        if (lastMatch != null) {
                            state.setLastSelection(lastMatch);
                            // This is the index in the sorted view; it is -1 when the filter hides
                            // the item.
                            state.setLastSelectionIndex(state.sorted().indexOf(lastMatch));
                        }
                    }
                    TableView<FileItem> view = state.id == 1 ? pane1.tableView : pane2.tableView;
                    if (view != null) {
                        TableView.TableViewSelectionModel<FileItem> sm = view.getSelectionModel();
                        sm.clearSelection();
                        for (FileItem item : state.selected()) {
                            int idx = state.sorted().indexOf(item);
                            if (idx >= 0) sm.select(idx);
                        }
                    }
                } finally {
                    setTableUpdating(state, false);
                }
                setGridLoading(state, false);
            });
        });
    }

    /**
     * Supersede any in-flight recursive walk for {@code state}'s pane so its
     * result is discarded instead of overwriting what the pane shows now.
     */
    private void supersedeRecursiveWalk(PaneState state) {
        if (state == null) return;
        (state.id == 1 ? recurseGen1 : recurseGen2).incrementAndGet();
    }

    /**
     * Recursive-load a remote pane — flattens the whole subtree into one grid.
     *
     * Walks the subtree under {@code rootPath} over the listing API and
     * accumulates media into a single list. The grid is REPLACED on each
     * batch tick (the interval starts at 500 ms and grows with the UI-side
     * merge cost) so content appears before the full scan finishes.
     *
     * Cancellation: the pane's recurse generation. A newer load bumps it,
     * and the walk and its pending UI updates then stop.
     */
    private void loadGridRecursiveRemote(PaneState state, String profileId,
                                          ConnectionProfile.Type type, String rootPath) {
        AtomicInteger gen = state.id == 1 ? recurseGen1 : recurseGen2;
        // Incrementing here discards any earlier walk or pending local load for this pane, because
        // each of them compares its captured value against this counter.
        int myGen = gen.incrementAndGet();

        // Loading overlay on for the duration of the scan.
        if (Platform.isFxApplicationThread()) setGridLoading(state, true);
        else Platform.runLater(() -> setGridLoading(state, true));

        final AtomicReference<Comparator<? super FileItem>> currentSortRef = new AtomicReference<>();
        final Comparator<FileItem> DEFAULT_SORT =
            Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE);

        // This clear is posted before the walker is submitted, so on the FX queue it runs ahead of
        // every flush the walker posts later. Until it runs, currentSortRef stays null and the
        // merges fall back to DEFAULT_SORT.
        Platform.runLater(() -> {
            // Clear the previous folder's items so the batch flushes are the
            // only writers of `items` from here on.
            state.items().clear();
            state.selected().clear();
            filter.applyGridFilter(state);
            currentSortRef.set(state.sorted().getComparator());
            statusLabel.setText(remoteBackendName(type) + (state.id == 2 ? " (pane 2)" : "") + ": " + rootPath + " (scanning…)");
        });
        SpeedLog.folderStart(remoteBackendName(type) + " (with subfolders)", rootPath);

        executor.submit(() -> {
            long walkStart = System.nanoTime();
            List<FileItem> accumulated = new ArrayList<>();
            // The snapshot most recently handed to the FX thread, extended on
            // each flush.
            List<FileItem> sortedSoFar = new ArrayList<>();
            int folders = 0, errors = 0, lastFlushedSize = 0;
            long lastFlushMs = walkStart;
            long flushIntervalMs = 500;
            // How long the last UI merge took; written on the FX thread and read
            // here to stretch the flush interval as the merge gets costlier.
            AtomicLong lastMergeMs = new AtomicLong();

            // One walker thread per listing lane the lister reports. The lister is
            // opened once for the whole walk and closed when it ends.
            RemoteAdapter adapter = adapterFor(RemoteBackends.sourceOf(type), profileId);
            RemoteAdapter.Lister lister = adapter == null ? null : adapter.openLister();
            // At least one lane is used, even when the lister reports zero or fewer.
            int lanes = lister == null ? 1 : Math.max(1, lister.lanes());
            // Daemon threads, so an unfinished walk does not keep the JVM running.
            ExecutorService lanePool = Executors.newFixedThreadPool(lanes, r -> {
                Thread t = new Thread(r, "subfolder-walk");
                t.setDaemon(true);
                return t;
            });
            ExecutorCompletionService<WalkListing> completed =
                new ExecutorCompletionService<>(lanePool);
            int inFlight = 0;
            boolean walkDead = false; // a lane reported the connection gone — stop submitting
            ArrayDeque<String> frontier = new ArrayDeque<>();
            // push and pop both work on the head of the deque, so the frontier is a stack. The
            // walk goes depth-first, and the order of the lanes' results decides which subfolders
            // come up next.
            frontier.push(rootPath);
            try {
                // COORDINATOR — the only reader/writer of `accumulated`, `folders`,
                // `errors`, `frontier`. Keeps up to `lanes` directory listings in
                // flight and folds results as they complete; runs until nothing is
                // in flight and no more work can be submitted.
            while (inFlight > 0 || !walkDead && !frontier.isEmpty()) {
                if (gen.get() != myGen) {
                    log.debug(String.format("[REMOTE-RECURSE] pane=%d CANCELLED at dir %d (superseded)",
                                            state.id, folders));
                    // Returning here still runs the finally block, which shuts the lane pool and
                    // closes the lister. Listings already running are not interrupted; their
                    // results are never read.
                    return;
                }
                // Top up the lanes.
                if (!walkDead) {
                    while (inFlight < lanes && !frontier.isEmpty()) {
                        final String dir = frontier.pop();
                        // This counts folders handed to a lane, not folders that were listed
                        // successfully.
                        folders++;
                        inFlight++;
                        completed.submit(() -> {
                            RemoteAdapter fresh = adapterFor(RemoteBackends.sourceOf(type), profileId);
                            if (lister == null || fresh == null || !fresh.isConnected()) {
                                // A null lister also lands here, so the first listing marks the
                                // walk dead. The walk then finishes with no media, and the final
                                // update shows an empty grid.
                                return new WalkListing(dir, null, null, true); // disconnected
                            }
                            try { return new WalkListing(dir, lister.list(dir), null, false); }
                            catch (Exception e) { return new WalkListing(dir, null, e, false); }
                        });
                    }
                }
                // Take one completed listing (or idle-tick).
                WalkListing done;
                try {
                    Future<WalkListing> f = completed.poll(250, TimeUnit.MILLISECONDS);
                    // The timed poll makes the supersede check at the top of the loop run at least
                    // every 250 ms, even while every lane is stuck in a slow listing.
                    if (f == null) continue; // idle tick — re-check supersede + top up
                    // The count drops as soon as a future is taken, before get(), so a listing
                    // that ends in ExecutionException is still counted as finished.
                    inFlight--;
                    done = f.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException ee) {
                    // Reached only when something throws outside the task's own try, such as the
                    // adapter lookup; the listing call's exceptions are returned as WalkListing
                    // errors.
                    errors++; continue;
                }
                if (done.disconnected()) { walkDead = true; continue; } // stop submitting; in-flight drains
                if (done.error() != null) {
                    errors++;
                    log.warn("  skip " + done.dir() + ": " + done.error().getMessage());
                    continue;
                }
                // Queue subfolders; keep visible media files.
                for (FileItem item : done.entries()) {
                    if (item.isDirectory()) {
                        String p = RemoteBackends.pathOf(item);
                        // A subfolder whose path cannot be derived is skipped.
                        if (p != null) frontier.push(p);
                    } else if (isVisibleMediaFilename(item.getName())) {
                        accumulated.add(item);
                    }
                }
                // Throttled flush — replace the grid with a fresh sorted snapshot.
                long now = System.nanoTime();
                // lastFlushMs holds a System.nanoTime value; only the difference is converted to
                // milliseconds. A flush happens only when new media arrived and the interval has
                // passed.
                if (accumulated.size() > lastFlushedSize
                        && (now - lastFlushMs) / 1_000_000 > flushIntervalMs) {
                    int deltaN = accumulated.size() - lastFlushedSize;
                    // sortedSoFar belongs to the walker thread and is changed in place. Only the
                    // returned copy is handed to the FX thread.
                    List<FileItem> snap = inOrderSoFar(sortedSoFar, accumulated,
                        lastFlushedSize, currentSortRef.get(), DEFAULT_SORT);
                    final int foldersSnap = folders;
                    final int sizeSnap = accumulated.size();
                    lastFlushedSize = accumulated.size();
                    lastFlushMs = now;
                    // Grow the interval by half each flush up to 3 s, or to ten
                    // times the last merge cost (at most 10 s), whichever is larger.
                    long prev = flushIntervalMs;
                    // Worked example with a cheap UI merge: the interval goes 500, 750, 1125,
                    // 1687, 2530, then holds at 3000 ms. If the last merge took 400 ms, the second
                    // term gives 4000 ms and wins. A merge of 1 s or more pins the interval at the
                    // 10 s cap.
                    flushIntervalMs = Math.max(Math.min(3_000L, (prev * 3) / 2),
                                               Math.min(10_000L, lastMergeMs.get() * 10));
                    Platform.runLater(() -> {
                        if (gen.get() != myGen) return;
                        long ms0 = System.nanoTime();
                        replaceGridItems(state, snap);
                        // Track the grid's current comparator so the next merge uses it.
                        currentSortRef.set(state.sorted().getComparator());
                        // Written on the FX thread and read by the walker when it sizes the next
                        // interval; the atomic makes the value visible across threads.
                        lastMergeMs.set((System.nanoTime() - ms0) / 1_000_000); // feed the adaptive interval
                        SpeedLog.note(String.format("[FOLDER] batch     +%d → %d photos, %d folders: %.1f ms on the UI thread",
                            deltaN, sizeSnap, foldersSnap, (System.nanoTime() - ms0) / 1e6));
                        statusLabel.setText(remoteBackendName(type) + (state.id == 2 ? " (pane 2)" : "") + ": " + rootPath
                            + " (scanning)  |  " + sizeSnap + " media  |  " + foldersSnap + " folders");
                    });
                }
            }
            } finally {
                lanePool.shutdown();
                if (lister != null) lister.close();
            }

            long walkNanos = System.nanoTime();
            // Checked again after the loop, because a newer load may have started while the last
            // listings drained.
            if (gen.get() != myGen) {
                log.debug(String.format("[REMOTE-RECURSE] pane=%d CANCELLED at end (superseded)",
                                        state.id));
                return;
            }
            if (errors > 0) {
                log.debug(String.format("[REMOTE-RECURSE] skipped %d dirs due to errors",
                                        errors));
            }

            final int folderCount = folders;
            log.debug(String.format("[REMOTE-RECURSE] pane=%d dirs=%d media=%d  %.3f s  root=%s",
                                    state.id, folderCount, accumulated.size(),
                                    (walkNanos - walkStart) / 1e9, rootPath));

            List<FileItem> snapshotToSort = new ArrayList<>(accumulated);
            // Default name sort for currentItems.
            snapshotToSort.sort(DEFAULT_SORT);
            // The grid's snapshot, in the grid's current order.
            List<FileItem> finalSnap = inOrderSoFar(sortedSoFar, accumulated,
                lastFlushedSize, currentSortRef.get(), DEFAULT_SORT);
            SpeedLog.folderListed(folderCount, snapshotToSort.size());
            Platform.runLater(() -> {
                if (gen.get() != myGen) return;
                long ms0 = System.nanoTime();
                state.setCurrentItems(new ArrayList<>(snapshotToSort));
                replaceGridItems(state, finalSnap);
                // Selection is not carried over into the final result.
                state.selected().clear();
                filter.applyGridFilter(state);
                state.restoreRow = -1;
                setGridLoading(state, false);
                SpeedLog.note(String.format("[FOLDER] final     %d photos sorted into the grid: %.1f ms on the UI thread",
                    snapshotToSort.size(), (System.nanoTime() - ms0) / 1e6));
                SpeedLog.folderShown();
                statusLabel.setText(remoteBackendName(type) + (state.id == 2 ? " (pane 2)" : "") + ": " + rootPath
                    + " (recursive)  |  " + snapshotToSort.size() + " media  |  " + folderCount + " folders");
                log.debug(String.format("[REMOTE-RECURSE] UI     pane=%d items=%d filtered=%d  mode=%s  %.3f s",
                    state.id, state.items().size(), state.filtered().size(),
                    state.getViewMode(), (System.nanoTime() - ms0) / 1e9));
            });
        });
    }

    /**
     * Append the items of {@code accumulated} past {@code prevSize} to
     * {@code prev}, sort {@code prev} with {@code currentCmp} (or
     * {@code fallbackCmp} when null) and return a copy of it.
     */
    private static List<FileItem> inOrderSoFar(List<FileItem> prev,
                                               List<FileItem> accumulated,
                                               int prevSize,
                                               Comparator<? super FileItem> currentCmp,
                                               Comparator<FileItem> fallbackCmp) {
        // prev must already hold exactly the first prevSize items of accumulated, otherwise items
        // are repeated or lost. prevSize must not be larger than accumulated.size().
        prev.addAll(accumulated.subList(prevSize, accumulated.size()));
        Comparator<? super FileItem> cmp = currentCmp != null ? currentCmp : fallbackCmp;
        // If the sort throws, the copy is still returned, in whatever order prev holds at that
        // point.
        try { prev.sort(cmp); } catch (IllegalArgumentException e) { /* comparator contract violation; leave as-is */ }
        return new ArrayList<>(prev);
    }

    /**
     * Replace the grid contents with {@code snapshot} and re-apply the pane's
     * selection to its table.
     */
    private void replaceGridItems(PaneState state, List<FileItem> snapshot) {
        setTableUpdating(state, true);
        try {
            state.items().setAll(snapshot);

            // The table selection is rebuilt only when the pane still has selected items. Items
            // the filter hides select no row.
            if (!state.selected().isEmpty() && state.tableView != null) {
                TableView.TableViewSelectionModel<FileItem> sm = state.tableView.getSelectionModel();
                sm.clearSelection();
                for (FileItem item : state.selected()) {
                    int idx = state.sorted().indexOf(item);
                    if (idx >= 0) sm.select(idx);
                }
            }
        } finally {
            setTableUpdating(state, false);
        }
    }

    /** Display name for the status bar of the given remote type.
     *  Falls back to "Remote" for any type not mapped here. */
    private static String remoteBackendName(ConnectionProfile.Type type) {
        if (type == ConnectionProfile.Type.WEBDAV)         return "WebDAV";
        else if (type == ConnectionProfile.Type.SFTP)      return "SFTP";
        else if (type == ConnectionProfile.Type.DROPBOX)   return "Dropbox";
        else return "Remote";
    }

    /**
     * List the media under {@code root}. Recursive: every image/video file in
     * the tree, sorted by name, recording each directory's files in the
     * companion index. Non-recursive: a parent-navigation entry (except at the
     * top of a volume) followed by the directory's grid items.
     */
    private List<FileItem> enumerateMedia(File root, boolean recursive) {
        List<FileItem> out = new ArrayList<>();
        // Whether hidden files are shown, read once for both branches.
        boolean showHidden = AppPreferences.isShowHidden();

        if (recursive) {
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                Map<File, List<File>> filesByDir = new HashMap<>();
                // peek sees every regular file before the hidden and type filters run, so the
                // companion index records all files, not only the media. The stream is sequential,
                // so filling the map from peek works.
                walk.filter(Files::isRegularFile)
                        .map(Path::toFile)
                        .peek(f -> filesByDir.computeIfAbsent(f.getParentFile(),
                                  k -> new ArrayList<>()).add(f))
                        .filter(f -> showHidden || !f.isHidden())
                        // Filter by file type, not by decoding.
                        .filter(f -> ImageService.isImageByType(f) || ImageService.isVideoByType(f))
                        .sorted(Comparator.comparing(File::getName, NaturalOrder.CASE_INSENSITIVE))
                        .map(FileItem::ofLocal)
                        .forEach(out::add);
                // Every regular file, hidden or not, grouped by its directory.
                filesByDir.forEach((dir, files) -> CompanionIndex.recordLocal(dir, files.toArray(new File[0])));
            } catch (Exception e) {
                // sorted() consumes the whole walk before anything is added, so a failure during
                // the walk leaves out empty and skips the companion-index recording.
                log.error("Recursive walk failed for " + root + ": " + e.getMessage());
            }
        } else {
            // There is no parent entry at a filesystem root or at the root of an external volume.
            if (root.getParentFile() != null && !isExternalVolumeRoot(root)) out.add(FileItem.parentNav());
            List<LocalListing.Entry> listing = LocalListing.of(root);
            // If the directory cannot be listed, only the parent entry is returned.
            if (listing == null) return out;
            // Feed the companion index from the same listing and prime this
            // folder's cached dimensions and file dates.
            CompanionIndex.recordLocal(root, listing);
            Dimensions.prime(root.getAbsolutePath(), File.separator);
            FileDates.prime(root.getAbsolutePath(), File.separator);
            out.addAll(gridItemsOf(listing, showHidden));
        }
        return out;
    }
}
