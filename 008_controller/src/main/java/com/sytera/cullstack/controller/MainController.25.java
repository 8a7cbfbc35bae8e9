/*
 * Builds the auto-stack results dialog, runs orphan metadata cleanup, builds the thumbnail cache
 * and runs the privacy scan. Each long job runs on a daemon pool and posts its progress to
 * statusLabel or a dialog through Platform.runLater. The cache build shares two fields across
 * threads: openBuildCacheDialog sets cacheBuildRunning and a fresh cacheBuildCancel before it
 * starts a local or remote worker, cancelCacheBuild sets the cancel flag, and the worker polls
 * that flag and clears the running flag when it ends. The remote build first walks folders through
 * the per-profile service maps, then downloads and renders thumbnails on the four-thread thumbnail
 * pool.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application controller managing the dual-pane file manager UI.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    // ── Executors ─────────────────────────────────────────────────────────────

    /**
     * Dedicated pool for thumbnail generation, capped at 4 threads.
     */
    private final ExecutorService thumbExecutor =
            Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "fm-thumb");
                // Daemon threads do not keep the JVM alive, so pending thumbnail work never blocks
                // application exit.
                t.setDaemon(true);
                return t;
            });

    /**
     * General-purpose background pool (cached, daemon threads).
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(r -> {
                // Every worker thread gets the same name, so log lines cannot tell the workers
                // apart by thread name.
                Thread t = new Thread(r, "fm-worker");
                t.setDaemon(true);
                return t;
            });

    // ── State ─────────────────────────────────────────────────────────────────

    private File currentLocalDir;

    /**
     * These maps are keyed by connection profile id, and runCacheBuildRemote reads them from a
     * worker thread, which is why they are concurrent maps.
     */
    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    private final Map<String, SFTPService>   sftpServices   = new ConcurrentHashMap<>();
    private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();

    private Stage                     primaryStage;

    // Per-pane source state; activePaneState() returns the focused one.
    private final PaneState           pane1 = new PaneState(1);
    /**
     * openBuildCacheDialog reads pane2's remote fields directly, while for pane1 it relies on the
     * isWebDAVActive-style checks.
     */
    private final PaneState           pane2 = new PaneState(2);

    private Label                     statusLabel;
    /**
     * A new AtomicBoolean is installed for each build, so a cancel from an earlier run cannot stop
     * the next one. Workers read this field on every poll rather than holding their own copy.
     */
    private volatile AtomicBoolean cacheBuildCancel = new AtomicBoolean(false);
    /**
     * This is set on the FX thread just before a build is submitted and cleared by the worker when
     * it finishes. It makes a second openBuildCacheDialog call fail with an error and makes
     * cancelCacheBuild do nothing when no build is running.
     */
    private volatile boolean cacheBuildRunning = false;

    /**
     * Shows a modal review of auto-stack candidates. sortedPairs holds packed (i, j, distance)
     * longs indexing into items, and histogram[d] counts the pairs at distance d. The three
     * cutoffs only pick the colour of each histogram row. The threshold spinner reruns a
     * union-find preview, and Apply passes the chosen threshold, pairs and store on to its
     * handler.
     */
    private void showAutoStackResultsDialog(String title,
                                            String passDescription,
                                            List<FileItem> items,
                                            long[] sortedPairs,
                                            int[] histogram,
                                            int autoThreshold,
                                            int maxDistance,
                                            int strongCutoff, int mediumCutoff, int weakCutoff,
                                            RatingsStore store) {
        Stage dlg = new Stage();
        dlg.initOwner(primaryStage);
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.setTitle(title);

        // Header: count of candidate items.
        Label header = new Label(Messages.t("tools.autostack_results_header", items.size()));
        header.setStyle("-fx-font-weight: bold;");

        // Histogram: one text bar per distance, colour-coded by which
        // classifier band would catch that distance.
        VBox histBox = new VBox(2);
        int maxCount = 0;
        // The largest bucket sets the scale, so the tallest bar is always full width.
        for (int n : histogram) if (n > maxCount) maxCount = n;
        for (int d = 0; d < histogram.length; d++) {
            if (histogram[d] == 0) continue;
            // Bars scale linearly to at most 40 blocks. For example, with maxCount 50 and 12 pairs
            // at this distance, round(40*12/50) = round(9.6) = 10 blocks.
            int barLen = maxCount > 0 ? Math.min(40, (int) Math.round((40.0 * histogram[d]) / maxCount)) : 0;
            String bar = "█".repeat(barLen);
            // The distance is left-justified to width 3 so the bars line up, and "pair" becomes
            // plural for any count other than 1.
            String line = String.format("d=%-3d  %s  %d pair%s", d, bar, histogram[d], histogram[d] == 1 ? "" : "s");
            Label rowLbl = new Label(line);
            String color;
            // The bands are tested from strongest to weakest and the first match wins, so the
            // colours only step down as expected when strongCutoff <= mediumCutoff <= weakCutoff.
            if (d <= strongCutoff)        color = "#fff";
            else if (d <= mediumCutoff)   color = "#ddd";
            else if (d <= weakCutoff)     color = "#bbb";
            else                          color = "#888";
            rowLbl.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em; -fx-text-fill: " + color + ";");
            histBox.getChildren().add(rowLbl);
        }
        // The box is still empty only when every histogram bucket was zero or the array had no
        // entries.
        if (histBox.getChildren().isEmpty()) {
            Label none = new Label(Messages.t("tools.autostack_no_pairs"));
            none.setStyle("-fx-text-fill: #888; -fx-font-style: italic;");
            histBox.getChildren().add(none);
        }
        ScrollPane histScroll = new ScrollPane(histBox);
        histScroll.setFitToWidth(true);
        histScroll.setPrefViewportHeight(220);
        histScroll.setStyle("-fx-background-color: transparent;");

        // Threshold spinner (editable text for fine control).
        Spinner<Integer> thrSpin = new Spinner<>(1, maxDistance, autoThreshold);
        thrSpin.setEditable(true);
        thrSpin.setPrefWidth(80);

        // Pass description.
        Label descLbl = new Label(passDescription);
        descLbl.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        descLbl.setWrapText(true);
        descLbl.setMaxWidth(420);

        // Preview text — recomputed whenever the threshold changes.
        Label preview = new Label();
        preview.setStyle("-fx-font-weight: bold;");
        // This holds the initial threshold and is used as the fallback whenever the spinner
        // reports a null value.
        final int[] lastThr = { autoThreshold };

        // Union-find over all pairs within the threshold, rebuilt from scratch
        // on each run so the preview reflects the real merge result.
        // Each pair packs i (bits 40+), j (bits 16-39) and distance (bits 0-15).
        final Runnable updatePreview = () -> {
            // Every run starts from singleton sets, so lowering the threshold shrinks the preview
            // correctly instead of keeping merges from a higher earlier value.
            int thr = thrSpin.getValue() == null ? lastThr[0] : thrSpin.getValue();
            int n = items.size();
            int[] parent = new int[n];
            for (int i = 0; i < n; i++) parent[i] = i;
            for (long pp : sortedPairs) {
                // Unpacking example: pp = (3L<<40) | (7L<<16) | 5 gives d2 = 5, i2 = 3 and j2 = 7.
                // i2 and j2 must be valid indexes into items.
                int d2 = (int)(pp & 0xFFFFL);
                // The loop skips pairs over the threshold instead of stopping at the first one, so
                // the result does not depend on the order of sortedPairs.
                if (d2 > thr) continue;
                int i2 = (int)(pp >>> 40);
                int j2 = (int)((pp >>> 16) & 0xFFFFFFL);
                // Roots are found by walking parent links without path compression. Each union
                // hangs j's root under i's root.
                int ri = i2; while (parent[ri] != ri) ri = parent[ri];
                int rj = j2; while (parent[rj] != rj) rj = parent[rj];
                // Only distinct roots are merged, so the parent links never form a cycle and the
                // root walks always end.
                if (ri != rj) parent[rj] = ri;
            }
            // Count stacks and the items in them.
            Map<Integer, Integer> sizes = new HashMap<>();
            // Each item is counted under its final root to get the size of every group.
            for (int i = 0; i < n; i++) {
                int r = i; while (parent[r] != r) r = parent[r];
                sizes.merge(r, 1, Integer::sum);
            }
            int stacks = 0, pairs = 0;
            // Only groups of two or more count as stacks, and the pairs total actually counts the
            // items in them. For example, group sizes {3, 1, 2} give stacks = 2 and pairs = 5.
            for (int sz : sizes.values()) if (sz >= 2) { stacks++; pairs += sz; }
            preview.setText(Messages.t("tools.autostack_preview", stacks, pairs, items.size()));
        };
        // Each spinner value change goes to _lambda$showAutoStackResultsDialog$1 together with
        // updatePreview.
        thrSpin.valueProperty().addListener((obs, oldV, newV) ->
                _lambda$showAutoStackResultsDialog$1(updatePreview, obs, oldV, newV));
        // The preview is run once up front so it shows the automatic threshold's result before the
        // user changes anything.
        updatePreview.run();

        VBox root = new VBox(10, header,
                new Label(Messages.t("tools.autostack_results_hist_label")),
                histScroll,
                new Separator(),
                new HBox(8, new Label(Messages.t("tools.autostack_threshold")), thrSpin),
                descLbl,
                new Separator(),
                preview);
        root.setPadding(new Insets(16));

        Button apply = new Button(Messages.t("common.apply"));
        // In JavaFX a default button fires on Enter and a cancel button fires on Escape, so both
        // work from the keyboard.
        apply.setDefaultButton(true);
        Button cancel = new Button(Messages.t("common.cancel"));
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> _lambda$showAutoStackResultsDialog$2(dlg, e));
        // The Apply handler gets the spinner itself rather than its value, so it reads the
        // threshold that is current when the button is clicked.
        apply.setOnAction(e -> _lambda$showAutoStackResultsDialog$3(thrSpin, autoThreshold, items, sortedPairs, store, dlg, e));
        HBox btnRow = new HBox(8, cancel, apply);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(0, 16, 16, 16));
        VBox full = new VBox(8, root, btnRow);

        Scene scene = new Scene(full, 540, 580);
        // An event filter receives each key press before the focused control does, including the
        // spinner's editor.
        scene.addEventFilter(KeyEvent.KEY_PRESSED,
                e -> _lambda$showAutoStackResultsDialog$5(dlg, e));
        dlg.setScene(scene);
        ThemeUtil.apply(scene);
        // showAndWait blocks the caller until the dialog closes, and the application-modal setting
        // blocks input to the other windows meanwhile.
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation, then removes metadata of files that no longer
     * exist. The cleanup runs in the background and reports the count removed.
     */
    private void runOrphanCleanup() {
        // The confirmation must be accepted before any metadata is touched.
        Alert confirm = ownedAlert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Messages.t("dlg.clean_orphans.title"));
        confirm.setHeaderText(Messages.t("dlg.clean_orphans.header"));
        confirm.setContentText(
                "Scan ratings, tags, flags, hashes, and comments for files that no longer exist, "
                        + "and remove their metadata? This cannot be undone.");
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        var result = confirm.showAndWait();
        // Closing the dialog without choosing yields an empty result, which is treated as Cancel.
        if (result.orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        // The store scan runs off the FX thread. The finished alert is built inside runLater
        // because JavaFX dialogs must be created on the FX thread.
        executor.submit(() -> {
            int removed = RatingsStore.get().cleanupOrphans();
            javafx.application.Platform.runLater(() -> {
                Alert done = ownedAlert(Alert.AlertType.INFORMATION);
                done.setTitle(Messages.t("dlg.clean_orphans.title"));
                done.setHeaderText(null);
                done.setContentText(Messages.t("dlg.clean_orphans.done_message", removed));
                done.showAndWait();
            });
        });
    }

    /**
     * Builds the thumbnail cache for every media file in the active pane's
     * source: a local folder, or a remote path that is first scanned and then
     * downloaded on {@link #thumbExecutor}.
     */
    private void openBuildCacheDialog() {
        // Only one cache build may run at a time, whether it is local or remote.
        if (cacheBuildRunning) { showError(Messages.t("error.cache_already_running")); return; }
        PaneState targetPane = activePaneState();

        // Target: the active pane's shown source.
        String rootProfileId;
        ConnectionProfile.Type rootRemoteType;
        String rootRemotePath = null;
        File rootLocalPath = null;
        // Pane 1 checks the four backend flags and falls back to currentLocalDir. Pane 2 uses its
        // own remote fields and then its source directory. A remote root with a null path defaults
        // to "/".
        if (targetPane.id == 1) {
            if (isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive()) {
                rootProfileId = pane1.remoteProfileId;
                rootRemoteType = pane1.remoteType;
                rootRemotePath = pane1.remotePath == null ? "/" : pane1.remotePath;
            } else if (currentLocalDir != null) {
                rootProfileId = null;
                rootRemoteType = null;
                rootLocalPath = currentLocalDir;
            } else {
                showError(Messages.t("error.open_folder_first"));
                return;
            }
        } else if (pane2.remoteProfileId != null && pane2.remoteType != null) {
            rootProfileId = pane2.remoteProfileId;
            rootRemoteType = pane2.remoteType;
            rootRemotePath = pane2.remotePath == null ? "/" : pane2.remotePath;
        } else if (targetPane.getSourceDir() != null) {
            rootProfileId = null;
            rootRemoteType = null;
            rootLocalPath = targetPane.getSourceDir();
        } else {
            showError(Messages.t("error.open_folder_pane2_first"));
            return;
        }

        // Confirmation dialog with the subfolder option.
        CheckBox recurse = new CheckBox("Include all subfolders");
        recurse.setSelected(true);
        // The dialog shows the local folder's name, or for a remote target the backend name plus
        // the path.
        String targetLabel = rootLocalPath != null
                ? rootLocalPath.getName()
                : remoteBackendName(rootRemoteType) + " " + rootRemotePath;
        VBox box = new VBox(10,
                new Label(Messages.t("dlg.build_cache.targets_label")),
                new Label("  " + targetLabel),
                recurse,
                new Label("Files are cached in ~/.cullstack/cache. "
                        + "Originals are downloaded once so thumbnails render instantly."));
        box.setPadding(new Insets(12));

        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.build_cache.title"));
        dlg.getDialogPane().setContent(box);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancelling or closing the dialog returns before any flag changes, so nothing is marked
        // as running.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        boolean recurseFlag = recurse.isSelected();
        // The flags are reset only after confirmation and before submission, so the worker always
        // starts with cancel cleared and the running guard already set.
        cacheBuildCancel = new AtomicBoolean(false);
        cacheBuildRunning = true;

        if (rootLocalPath != null) {
            runCacheBuildLocal(rootLocalPath, recurseFlag);
        } else {
            runCacheBuildRemote(rootProfileId, rootRemoteType, rootRemotePath, recurseFlag);
        }
    }

    /**
     * Cancelling is cooperative: workers notice the flag between files, and a file already being
     * rendered still finishes.
     */
    private void cancelCacheBuild() {
        if (!cacheBuildRunning) return;
        cacheBuildCancel.set(true);
        statusLabel.setText(Messages.t("status.cache_build_cancelling"));
    }

    private void runCacheBuildLocal(File root, boolean recurseFlag) {
        // The folder is listed fully first so the status can show a total, and then each file is
        // rendered in turn on a single worker.
        executor.submit(() -> {
            long t0 = System.nanoTime();
            List<File> files = new ArrayList<>();
            collectLocalMedia(root, recurseFlag, files);
            int total = files.size();
            int done = 0, failed = 0;
            for (File f : files) {
                if (cacheBuildCancel.get()) break;
                try {
                    // Videos and images go to different ImageService thumbnail calls. A thrown
                    // exception counts as a failure, and the file still counts as done.
                    if (ImageService.isVideoFile(f)) ImageService.createVideoThumbnail(f);
                    else                             ImageService.createThumbnail(f);
                } catch (Exception ex) {
                    failed++;
                }
                done++;
                // The status is updated when done is a multiple of 32 (32, 64, 96, …), so small
                // folders may only show the final message.
                if ((done & 0x1F) == 0) {  // throttle status updates to every 32 files
                    final int d = done, fts = failed;
                    Platform.runLater(() -> statusLabel.setText("Caching thumbnails: " + d + " / " + total
                            + (fts > 0 ? "  (" + fts + " failed)" : "")));
                }
            }
            final int finalDone = done;
            final int finalTotal = total;
            final int finalFailed = failed;
            final long elapsed = System.nanoTime() - t0;
            // The running flag is cleared before the final status is posted, so a new build can
            // start while that message is still queued.
            cacheBuildRunning = false;
            Platform.runLater(() -> statusLabel.setText(String.format(
                    "Cache build %s: %d / %d thumbnails%s  (%.1f s)",
                    cacheBuildCancel.get() ? "cancelled" : "done",
                    finalDone, finalTotal,
                    finalFailed > 0 ? ", " + finalFailed + " failed" : "",
                    elapsed / 1e9)));
        });
    }

    /**
     * Collects media depth-first through recursion, and with recurse false it keeps only the files
     * directly in dir. It stops early once the build is cancelled.
     */
    private void collectLocalMedia(File dir, boolean recurse, List<File> out) {
        if (dir == null || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and such folders are skipped
        // silently.
        if (kids == null) return;
        for (File f : kids) {
            if (cacheBuildCancel.get()) return;
            if (f.isDirectory()) {
                if (recurse) collectLocalMedia(f, true, out);
            } else if (ImageService.isImageFile(f) || ImageService.isVideoFile(f)) {
                out.add(f);
            }
        }
    }

    private void runCacheBuildRemote(String profileId, ConnectionProfile.Type type,
                                     String rootPath, boolean recurse) {
        executor.submit(() -> {
            long t0 = System.nanoTime();

            // Phase 1: walk the tree to enumerate media files (metadata only).
            List<FileItem> media = new ArrayList<>();
            int scannedDirs = 0;
            int skippedDirs = 0;
            // A stack rather than a queue makes the folder walk depth-first, one folder listing
            // per iteration.
            ArrayDeque<String> stack = new ArrayDeque<>();
            stack.push(rootPath);
            Platform.runLater(() -> statusLabel.setText(Messages.t("status.cache_build_scanning")));
            // Cancelling stops the walk, and phase 2 then submits nothing because it checks the
            // same flag.
            while (!stack.isEmpty() && !cacheBuildCancel.get()) {
                String dirPath = stack.pop();
                scannedDirs++;
                List<FileItem> items;
                try {
                    if (type == ConnectionProfile.Type.WEBDAV) {
                        WebDAVService svc = webDAVServices.get(profileId);
                        // A missing or disconnected service ends the whole walk rather than one
                        // folder. Phase 2 still runs on whatever was found so far.
                        if (svc == null || !svc.isConnected()) break;
                        items = svc.listFiles(dirPath);
                    } else if (type == ConnectionProfile.Type.SFTP) {
                        SFTPService svc = sftpServices.get(profileId);
                        if (svc == null || !svc.isConnected()) break;
                        items = svc.listFiles(dirPath);
                    } else {
                        DropboxService svc = dropboxServices.get(profileId);
                        if (svc == null || !svc.isConnected()) break;
                        items = svc.listFiles(dirPath);
                    }
                } catch (Exception ex) {
                    // An unreadable subtree must not abort the whole scan.
                    skippedDirs++;
                    log.warn("  skip " + dirPath + ": " + ex.getMessage());
                    continue;
                }
                for (FileItem it : items) {
                    if (it.isDirectory()) {
                        // Subfolders are pushed only when recursing, so without it just rootPath's
                        // own files are collected.
                        if (recurse) stack.push(remoteDirPath(type, it));
                    } else {
                        // Files are picked by file name alone, since phase 1 only reads listings.
                        if (isVisibleMediaFilename(it.getName())) media.add(it);
                    }
                }
                // The status is updated every 8 folders, at 8, 16, 24 and so on.
                if ((scannedDirs & 0x7) == 0) {
                    int folders = scannedDirs, items2 = media.size();
                    Platform.runLater(() -> statusLabel.setText(
                            "Cache build: scanning " + folders + " folders, found " + items2 + " files…"));
                }
            }

            // Phase 2: download concurrently; thumbExecutor's 4 workers bound
            // the concurrency.
            int totalFiles = media.size();
            final int folderCount = scannedDirs;
            Platform.runLater(() -> statusLabel.setText(
                    "Cache build: downloading " + totalFiles + " files from " + folderCount + " folders…"));
            // Atomic counters are needed because up to four thumbnail threads update them at once.
            AtomicInteger done = new AtomicInteger(0);
            AtomicInteger failed = new AtomicInteger(0);
            List<Future<?>> futures = new ArrayList<>();
            for (FileItem it : media) {
                if (cacheBuildCancel.get()) break;
                futures.add(thumbExecutor.submit(() -> {
                    // A task checks the flag again when it starts, so queued tasks end quickly
                    // after a cancel. Skipped tasks do not advance done.
                    if (cacheBuildCancel.get()) return;
                    try {
                        // FileResolver.resolve turns the remote item into a local file. A null
                        // result is counted as a failure, as is any exception.
                        File local = FileResolver.resolve(it);
                        if (local != null) {
                            if (it.isVideo()) ImageService.createVideoThumbnail(local);
                            else              ImageService.createThumbnail(local);
                        } else {
                            failed.incrementAndGet();
                        }
                    } catch (Exception ex) {
                        failed.incrementAndGet();
                    }
                    // done counts failures too, so done minus failed is the number of thumbnails
                    // actually made.
                    int d = done.incrementAndGet();
                    // The status is updated every 16 completed files.
                    if ((d & 0xF) == 0) {
                        final int dd = d, fts = failed.get();
                        final int totalFinal = totalFiles;
                        Platform.runLater(() -> statusLabel.setText(
                                "Cache build: " + dd + " / " + totalFinal
                                + (fts > 0 ? "  (" + fts + " failed)" : "")));
                    }
                }));
            }
            // Waiting on every future keeps the final status from being posted until all submitted
            // downloads have ended. Each task catches its own errors, so get rarely throws.
            for (Future<?> f : futures) {
                try { f.get(); } catch (Exception ignored) {}
            }

            final int finalDone = done.get();
            final int finalTotal = totalFiles;
            final int finalFailed = failed.get();
            final int finalFolders = scannedDirs;
            final int skippedFinal = skippedDirs;
            final long elapsed = System.nanoTime() - t0;
            cacheBuildRunning = false;
            Platform.runLater(() -> statusLabel.setText(String.format(
                    "Cache build %s: %d / %d files cached%s  |  %d folders%s  (%.1f s)",
                    cacheBuildCancel.get() ? "cancelled" : "done",
                    finalDone, finalTotal,
                    finalFailed > 0 ? ", " + finalFailed + " failed" : "",
                    finalFolders,
                    skippedFinal > 0 ? " (" + skippedFinal + " skipped)" : "",
                    elapsed / 1e9)));
        });
    }

    private void openPrivacyScanDialog() {
        // The scan stops at once when the privacy feature gate refuses.
        if (!requireGate(FeatureGate::privacyTools)) return;
        File root = activeSourceDir();
        if (root == null) { showError(Messages.t("error.open_local_first")); return; }

        CheckBox recurse = new CheckBox("Include all subfolders");
        // Optionally narrow the results to files that carry GPS data.
        CheckBox gpsOnly = new CheckBox("Only flag files with GPS (hide device/owner-only hits)");
        VBox box = new VBox(10,
                new Label("Scan \"" + root.getName() + "\" for files with private metadata"),
                recurse, gpsOnly);
        box.setPadding(new Insets(12));
        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.find_privacy.title"));
        dlg.getDialogPane().setContent(box);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        boolean recurseFlag = recurse.isSelected();
        boolean gpsOnlyFlag = gpsOnly.isSelected();

        // Modal progress window.
        Stage progress = new Stage();
        progress.initOwner(primaryStage);
        progress.initModality(Modality.APPLICATION_MODAL);
        progress.setTitle(Messages.t("dlg.privacy_progress.title"));
        Label progLabel = new Label(Messages.t("common.scanning"));
        ProgressBar bar = new ProgressBar();
        bar.setPrefWidth(360);
        VBox pbox = new VBox(10, progLabel, bar);
        pbox.setPadding(new Insets(16));
        progress.setScene(new Scene(pbox));
        // show, unlike showAndWait, does not block, so the worker can be submitted while the
        // progress window is open.
        progress.show();

        executor.submit(() -> {
            // The file list is built on the worker thread, so large trees do not freeze the UI.
            List<File> files = collectScannable(root, recurseFlag);
            List<PrivacyScanner.Report> hits = new ArrayList<>();
            int total = files.size();
            for (int i = 0; i < total; i++) {
                PrivacyScanner.Report r = PrivacyScanner.scan(files.get(i));
                // Keep files with private metadata; with the GPS option only
                // those that carry GPS.
                if (!r.isClean() && (!gpsOnlyFlag || r.hasGps())) hits.add(r);
                final int idx = i;
                final int hitCount = hits.size();
                // One UI update is posted per file with no throttling. Inside the loop total is at
                // least 1, so the division is safe.
                javafx.application.Platform.runLater(() -> {
                    // For example, after the 3rd of 12 files the bar shows (2 + 1.0) / 12 = 0.25.
                    bar.setProgress((idx + 1.0) / total);
                    progLabel.setText(Messages.t("status.privacy_progress", Messages.t("dlg.privacy.scanned", idx + 1, total), hitCount));
                });
            }
            // With no scannable files the loop never runs, and the results open at once with an
            // empty list.
            javafx.application.Platform.runLater(() -> {
                progress.close();
                showPrivacyResults(hits);
            });
        });
    }

    /** Walks {@code root} (optionally recursing) and returns every file that
     *  {@link ExifScrubber#canScrub} accepts, so scan results match scrub targets. */
    private List<File> collectScannable(File root, boolean recurse) {
        List<File> out = new ArrayList<>();
        ArrayDeque<File> stack = new ArrayDeque<>();
        // An explicit stack avoids recursion, so deep trees cannot overflow the call stack. Unlike
        // collectLocalMedia, this walk ignores the cache-build cancel flag.
        stack.push(root);
        while (!stack.isEmpty()) {
            File d = stack.pop();
            File[] kids = d.listFiles();
            // listFiles returns null for unreadable folders and for a root that is not a
            // directory, so such a root gives an empty list.
            if (kids == null) continue;
            for (File k : kids) {
                if (k.isDirectory()) {
                    if (recurse) stack.push(k);
                } else if (ExifScrubber.canScrub(k)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

}
