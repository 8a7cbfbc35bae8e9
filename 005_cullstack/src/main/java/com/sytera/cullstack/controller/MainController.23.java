package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildPlan;
import com.sytera.cullstack.service.CacheBuildRunner;
import com.sytera.cullstack.service.CacheBuildWalk;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    // Background workers (cached pool).
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    // Local folder (pane 1)
    File currentLocalDir;

    private Label statusLabel;

    /** The main scene. */
    Scene scene;

    // ── background cache build (the "Build cache…" dialog) ──
    /** Cancel flag for the running build; created fresh per build so a stale
     *  click can never reach a past run's flag. */
    private volatile AtomicBoolean cacheBuildCancel = new AtomicBoolean();
    /** True while a build is running — guards against double starts. */
    private volatile boolean cacheBuildRunning;
    /** The status-bar activity for the running build, or null. Its cancel
     *  action maps to {@link #cancelCacheBuild}. */
    private volatile BackgroundActivity cacheBuildActivity;

    /** "Build cache…" (feature-gated): one dialog collects the walk options, then
     *  {@link com.sytera.cullstack.service.CacheBuildRunner} writes the
     *  chosen level — the active pane's source dir (local) or remote folder —
     *  into the disk cache. The dialog prices the chosen level before the click:
     *  it walks the target in the background (live count + bytes), reads usable
     *  disk space and the cache cap, and keeps the start button disabled while
     *  the level cannot fit, offering a cap raise where that would help. */
    void openBuildCacheDialog() {
        if (!requireGate(FeatureGate::backgroundCaching)) return;
        if (cacheBuildRunning) {
            showError(Messages.t("error.cache_already_running"));
            return;
        }
        PaneState p = activePane();
        // The build target is one resolved source: local folder, or a remote
        // folder via the backend's adapter + walk. Sources without an adapter
        // are refused.
        String remoteProfileId;
        FileItem.Source source;
        String remotePath;
        File localDir;
        if (p.remoteType != null && p.remoteProfileId != null) {
            source = RemoteBackends.sourceOf(p.remoteType);
            // This check guarantees that the adapter looked up again below is non-null for remote
            // builds.
            if (source == null || adapterFor(source, p.remoteProfileId) == null) {
                showError(Messages.t("error.cache_build_unsupported"));
                return;
            }
            remoteProfileId = p.remoteProfileId;
            // A pane without a remote path builds from the remote root.
            remotePath = p.remotePath != null ? p.remotePath : "/";
            localDir = null;
        } else {
            // Pane 1 builds from the current local folder, and other panes from their source
            // directory.
            localDir = p.id == 1 ? currentLocalDir : p.getSourceDir();
            if (localDir == null) {
                showError(Messages.t(p.id == 1 ? "error.open_folder_first" : "error.open_folder_pane2_first"));
                return;
            }
            remoteProfileId = null;
            source = null;
            remotePath = null;
        }
        boolean remote = localDir == null;
        RemoteAdapter adapter = remote ? adapterFor(source, remoteProfileId) : null;
        // Whether the remote source cannot serve byte ranges; shown as a hint
        // below and passed on to the walk.
        boolean rangesUnsupported = remote
                && FileResolver.rangesUnsupported(
                        FileItem.ofRemote(source, "", remotePath, true, remoteProfileId));

        var recursiveBox = new CheckBox(Messages.t("dlg.include_subfolders"));
        recursiveBox.setSelected(true);

        // Cache level: thumbnails, previews or originals (originals wins over
        // previews).
        var previewsBox = new CheckBox(Messages.t("dlg.build_cache.previews"));
        previewsBox.setSelected(true); // may be turned off once the estimate shows previews do not fit
        var originalsBox = new CheckBox(Messages.t("dlg.build_cache.originals"));

        // Offline pinning rides on a full download of the originals: it keeps
        // those bytes on disk and protects them from eviction (service/OfflinePins).
        // Only shown while Originals is ticked; ticked on by default.
        var keepOfflineBox = new CheckBox(Messages.t("dlg.build_cache.keep_offline"));
        keepOfflineBox.setSelected(true);
        var keepOfflineHint = new Label(Messages.t("dlg.build_cache.keep_offline_hint"));
        keepOfflineHint.setWrapText(true);
        keepOfflineHint.setStyle("-fx-text-fill: -color-fg-muted;");
        var keepOfflineGroup = new VBox(4, keepOfflineBox, keepOfflineHint);
        keepOfflineGroup.setPadding(new Insets(0, 0, 0, 24)); // sub-option of the level above
        keepOfflineGroup.setVisible(false);
        keepOfflineGroup.setManaged(false);

        String targetName = remote
                ? RemoteBackends.backendName(source) + " " + remotePath
                : localDir.getName();

        // --- live estimator (cost per level + capacity guard) ---
        // Walks the target in the background the moment the dialog opens; every
        // checkbox recomputes from the returned totals (bytes per level) plus
        // the usable disk space and the cache cap.
        var countLabel = new Label(Messages.t("dlg.build_cache.counting", 0, 0, humanSize(0)));
        countLabel.setWrapText(true);
        var space = new Label("");
        space.setWrapText(true);
        // Only ever set while a level DOWNGRADE happened (see the defaulting
        // below) — collapsed otherwise.
        var downgrade = new Label("");
        downgrade.setWrapText(true);
        downgrade.setVisible(false);
        downgrade.setManaged(false);
        // The capacity warning is collapsed until the guard complains.
        var warning = new Label("");
        warning.setWrapText(true);
        warning.setStyle("-fx-text-fill: -color-warning-fg;");
        warning.setVisible(false);
        warning.setManaged(false);
        // One-click cap raise, shown with the warning when growing the cap
        // makes the level fit.
        var raiseButton = new Button("");
        raiseButton.setVisible(false);
        raiseButton.setManaged(false);
        var hint = new Label(Messages.t("dlg.build_cache.no_ranges"));
        hint.setWrapText(true);
        // Only shown when the remote source cannot serve byte ranges.
        hint.setVisible(rangesUnsupported);
        hint.setManaged(rangesUnsupported);
        var note = new Label(Messages.t(remote ? "dlg.build_cache.note" : "dlg.build_cache.local_note"));
        note.setWrapText(true);
        note.setStyle("-fx-text-fill: -color-fg-muted;");

        var content = new VBox(10,
                new Label(Messages.t("dlg.build_cache.targets_label")),
                new Label("  " + targetName),
                recursiveBox);
        if (remote) {
            content.getChildren().addAll(previewsBox, originalsBox, keepOfflineGroup);
        }
        content.getChildren().addAll(countLabel, space, downgrade, warning, raiseButton, hint, note);
        content.setPadding(new Insets(14));
        content.setPrefWidth(460);
        // Let every label wrap and keep its full preferred height.
        content.getChildren().forEach(n -> {
            // Keeping the preferred height stops wrapped text from being clipped when the dialog
            // shrinks.
            if (n instanceof Label l) { l.setWrapText(true); l.setMinHeight(Region.USE_PREF_SIZE); }
        });

        var dialog = Dialogs.owned(new Dialog<ButtonType>());
        dialog.setTitle(Messages.t("dlg.build_cache.title"));
        dialog.getDialogPane().setContent(content);
        // Re-fit the dialog window when the estimate labels change length.
        var resizeRef = new Runnable[1];
        resizeRef[0] = () -> {
            var sc = dialog.getDialogPane().getScene();
            if (sc != null && sc.getWindow() != null && sc.getWindow().isShowing()) {
                sc.getWindow().sizeToScene();
            }
        };
        // The resize is deferred so it runs after the new label text has been laid out.
        countLabel.textProperty().addListener((obs, o, n) -> Platform.runLater(resizeRef[0]));
        space.textProperty().addListener((obs, o, n) -> Platform.runLater(resizeRef[0]));

        ButtonType startType = new ButtonType(Messages.t("dlg.build_cache.start"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(startType, ButtonType.CANCEL);
        Node startBtn = dialog.getDialogPane().lookupButton(startType);
        startBtn.setDisable(true); // gates on the walk result + the capacity check

        AtomicReference<AtomicBoolean> walkCancel = new AtomicReference<>();
        int[] walkRun = {0};                                // bumped per rescan — stale callbacks bail
        CacheBuildWalk.Result[] walkResult = {null};        // non-null = walk done (button may enable)
        CacheBuildPlan.Totals[] totals = {new CacheBuildPlan.Totals()};
        int[] folders = {0};
        long[] freeBytes = {-1};
        long[] usedBytes = {-1};
        long[] capBytes = {-1};
        // Defaulting happens only once, so when the user ticks previews back on after a downgrade,
        // that choice is kept.
        boolean[] appliedDefault = {false};                 // defaulting runs once
        boolean[] levelReduced = {false};                   // previews was fit-defaulted off
        // Local sources are always built at thumbnail level. For remote sources, Originals takes
        // precedence over previews.
        Supplier<CacheBuildPlan.Level> level = () -> !remote ? CacheBuildPlan.Level.THUMBNAILS
                : originalsBox.isSelected() ? CacheBuildPlan.Level.ORIGINALS
                : previewsBox.isSelected() ? CacheBuildPlan.Level.PREVIEWS
                : CacheBuildPlan.Level.THUMBNAILS;

        // "Keep these offline" only applies to remote sources on the Originals
        // level.
        BooleanSupplier keepOffline = () -> remote && originalsBox.isSelected()
                && keepOfflineBox.isSelected();

        // Recompute totals + capacity verdict for the chosen level and toggles.
        // Cheap and synchronous (pure arithmetic over the walk result).
        Runnable[] refreshRef = new Runnable[1];
        refreshRef[0] = () -> {
            var lv = level.get();
            long bytes = totals[0].bytes(lv);
            // Bytes kept offline are passed to the guard separately from the level's total.
            long retained = keepOffline.getAsBoolean() ? totals[0].keptOfflineBytes(lv) : 0L;
            boolean walked = walkResult[0] != null;
            countLabel.setText(Messages.t(walked ? "dlg.build_cache.counted" : "dlg.build_cache.counting",
                    totals[0].files(), folders[0], humanSize(bytes)));
            boolean capKnown = freeBytes[0] >= 0;
            if (capKnown) {
                // A cap of 0 or less is shown as unlimited.
                space.setText(capBytes[0] > 0
                        ? Messages.t("dlg.build_cache.space", humanSize(freeBytes[0]),
                                humanSize(capBytes[0]), humanSize(usedBytes[0]))
                        : Messages.t("dlg.build_cache.space_unlimited", humanSize(freeBytes[0])));
            }
            // Start needs both a finished walk and the capacity figures. freeBytes stays at -1
            // until the background read lands, so until then the button stays disabled and no
            // guard verdict is computed.
            if (!walked || !capKnown) {
                startBtn.setDisable(true);
                return;
            }
            // Default the level once: when previews do not fit, fall back to
            // thumbnails. An original download is left as chosen.
            if (!appliedDefault[0]) {
                appliedDefault[0] = true;
                // Defaulting never overrides a chosen Originals download and never applies to
                // local builds.
                if (remote && !originalsBox.isSelected()) {
                    var fit = CacheBuildPlan.defaultLevel(
                            totals[0].bytes(CacheBuildPlan.Level.PREVIEWS),
                            totals[0].bytes(CacheBuildPlan.Level.THUMBNAILS),
                            freeBytes[0], capBytes[0], usedBytes[0]);
                    if (fit.downgraded()) {
                        levelReduced[0] = true;
                        downgrade.setText(Messages.t("dlg.build_cache.downgraded",
                                totals[0].files(),
                                humanSize(totals[0].bytes(CacheBuildPlan.Level.PREVIEWS)),
                                humanSize(totals[0].bytes(CacheBuildPlan.Level.THUMBNAILS))));
                        // Unticking previews fires the previews listener, which runs this refresh
                        // again. Because appliedDefault is already true, the nested run skips
                        // defaulting and finishes the verdict with previews off. Returning here
                        // keeps the outer run from finishing it again with the stale preview-level
                        // bytes.
                        previewsBox.setSelected(false);   // re-runs: refresh now sees previews OFF
                        return;                           // the nested call finishes the verdict
                    }
                }
            }
            // Once reduced, stay in front of the user until they take the full
            // level back.
            boolean showReduced = levelReduced[0] && !previewsBox.isSelected();
            downgrade.setVisible(showReduced);
            downgrade.setManaged(showReduced);
            var g = CacheBuildPlan.guard(bytes, retained, freeBytes[0], capBytes[0], usedBytes[0]);
            boolean showRaise = false;
            switch (g.verdict()) {
                case NO_DISK -> warning.setText(Messages.t("dlg.build_cache.warn_disk"));
                case OVER_CAP -> {
                    warning.setText(Messages.t("dlg.build_cache.warn_cap", humanSize(g.capRoom())));
                    // Offer the one-click raise only when this suggestion fixes it.
                    int suggested = CacheBuildPlan.suggestedCapGB(bytes - retained, usedBytes[0]);
                    // The suggested cap is an int count of GB, and the long literal makes the
                    // product long. For example, 3 GB becomes 3 × 1073741824 = 3,221,225,472
                    // bytes, which would overflow an int. The raise is offered only if this cap
                    // actually yields OK.
                    showRaise = CacheBuildPlan.guard(bytes, retained, freeBytes[0],
                                    suggested * 1073741824L, usedBytes[0]).verdict() == CacheBuildPlan.Verdict.OK;
                    raiseButton.setText(Messages.t("dlg.build_cache.raise_cap", suggested));
                    // The handler is replaced on every refresh, so a click always applies the
                    // latest suggestion. It persists the new cap, mirrors it into capBytes, and
                    // recomputes.
                    raiseButton.setOnAction(e -> {
                        AppPreferences.setCacheMaxGB(suggested);
                        capBytes[0] = suggested * 1073741824L;
                        refreshRef[0].run();
                    });
                }
                default -> { }
            }
            boolean warned = g.verdict() != CacheBuildPlan.Verdict.OK;
            warning.setVisible(warned);
            warning.setManaged(warned);
            raiseButton.setVisible(showRaise);
            raiseButton.setManaged(showRaise);
            // Any verdict other than OK blocks the start.
            startBtn.setDisable(warned);
        };

        // Capacity figures are read off the FX thread.
        executor.submit(() -> {
            long free = cacheDisk().getUsableSpace();
            // Only unpinned usage counts against the cap.
            long used = CacheEvictor.usage().unpinned();
            // Same GB-to-bytes conversion as the raise button, so a stored 0 gives a 0-byte cap.
            long cap = AppPreferences.getCacheMaxGB() * 1073741824L;
            Platform.runLater(() -> {
                freeBytes[0] = free;
                usedBytes[0] = used;
                capBytes[0] = cap;
                refreshRef[0].run();
            });
        });
        // (Re)start the background walk for the chosen toggle state. The button
        // stays disabled until the walk lands; progress streams from the walk
        // thread into the labels, run-id guarded so a result from a superseded
        // walk never lands.
        Runnable rescan = () -> {
            // The previous walk is flagged to stop before the new one starts. Its late callbacks
            // are still filtered by run id.
            AtomicBoolean old = walkCancel.get();
            if (old != null) old.set(true);
            var cancel = new AtomicBoolean();
            walkCancel.set(cancel);
            // Each walk captures its own run id. Progress, result and failure callbacks compare it
            // against the current value and drop themselves if a newer rescan has started.
            int run = ++walkRun[0];
            boolean recursive = recursiveBox.isSelected();
            // Clearing the result and totals disables start and shows the counting text while the
            // new walk runs.
            walkResult[0] = null;
            totals[0] = new CacheBuildPlan.Totals();
            folders[0] = 0;
            refreshRef[0].run();
            var progress = (CacheBuildWalk.Progress) (f, t) ->
                    Platform.runLater(() -> {
                        if (run != walkRun[0]) return;
                        folders[0] = f;
                        totals[0] = t;
                        refreshRef[0].run();
                    });
            executor.submit(() -> {
                try {
                    var result = remote
                            ? CacheBuildWalk.remote(adapter, remotePath, recursive,
                                    MainController::isVisibleMediaFilename, rangesUnsupported, cancel::get, progress)
                            : CacheBuildWalk.local(localDir, recursive, cancel::get, progress);
                    Platform.runLater(() -> {
                        if (run != walkRun[0]) return;    // superseded — result ignored
                        // A cancelled walk leaves walkResult null, so start stays disabled.
                        if (result.cancelled()) return;   // walk was cancelled
                        walkResult[0] = result;
                        totals[0] = result.totals();      // final totals
                        folders[0] = result.folders();
                        refreshRef[0].run();
                    });
                } catch (Exception ex) {
                    // On failure only the label changes. walkResult stays null, so start cannot be
                    // enabled for this run.
                    Platform.runLater(() -> {
                        if (run != walkRun[0]) return;
                        countLabel.setText(Messages.t("dlg.build_cache.count_failed", rootCauseMessage(ex)));
                    });
                }
            });
        };
        // Only the subfolder toggle changes which files exist and needs a new walk. The level and
        // offline toggles just recompute from the existing totals.
        recursiveBox.selectedProperty().addListener((obs, old, v) -> rescan.run());
        previewsBox.selectedProperty().addListener((obs, o, v) -> refreshRef[0].run());
        originalsBox.selectedProperty().addListener((obs, o, v) -> {
            // Originals include the previews; the offline option only exists
            // alongside Originals.
            if (v) previewsBox.setSelected(true);
            keepOfflineGroup.setVisible(v);
            keepOfflineGroup.setManaged(v);
            refreshRef[0].run();
        });
        keepOfflineBox.selectedProperty().addListener((obs, o, v) -> refreshRef[0].run());
        // Starts the first walk as soon as the dialog is built, before it is shown.
        rescan.run();

        ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        AtomicBoolean cancelFlag = walkCancel.get();
        if (result != startType) {
            // Closing the dialog without starting stops the walk that is still counting.
            if (cancelFlag != null) cancelFlag.set(true);   // abandon the walk
            return;
        }
        var res = walkResult[0];
        // Without a finished walk result there is nothing to build.
        if (res == null) return;          // walk not finished

        // Registering the pin downloads nothing; the build itself fills the
        // pinned targets.
        if (keepOffline.getAsBoolean()) {
            OfflinePins.get().pin(source, remoteProfileId, remotePath, recursiveBox.isSelected());
        }

        startCacheBuild(source, remoteProfileId, localDir, remotePath,
                res, level.get(), Math.max(0, usedBytes[0]), Math.max(0, capBytes[0]));
    }

    /** The build itself: a background job with a cancellable status-bar activity,
     *  summary on the main status line when it ends. The walk already ran in the
     *  dialog ({@link CacheBuildWalk}); this only materialises the chosen level. */
    private void startCacheBuild(FileItem.Source source, String remoteProfileId, File localDir, String remotePath,
                                 CacheBuildWalk.Result res, CacheBuildPlan.Level chosenLevel,
                                 long usedBytes, long capBytes) {
        // A fresh flag for each build means a cancel aimed at an earlier run cannot stop this one.
        // It is assigned before cacheBuildRunning is set, so cancelCacheBuild always flags the
        // current run's flag.
        cacheBuildCancel = new AtomicBoolean();
        cacheBuildRunning = true;
        // The old activity is finished before the field is overwritten, so it is not left orphaned
        // in the status bar.
        finishCacheBuildActivity(); // defensive: finish any previous activity

        String what = localDir != null
                ? (localDir.getName().isEmpty() ? localDir.getAbsolutePath() : localDir.getName())
                : remotePath;
        String levelName = Messages.t(switch (chosenLevel) {
            case THUMBNAILS -> "dlg.build_cache.level_thumbnails";
            case PREVIEWS -> "dlg.build_cache.level_previews";
            case ORIGINALS -> "dlg.build_cache.level_originals";
        });
        cacheBuildActivity = beginActivity(Messages.t("activities.cache_build", what, levelName))
                .setOnCancel(this::cancelCacheBuild);
        Platform.runLater(() -> statusLabel.setText(Messages.t("status.cache_build_listed",
                res.items().size(), res.folders())));

        File cacheDisk = cacheDisk();
        // The runner holds this build's flag even if a later build replaces the field.
        AtomicBoolean cancel = cacheBuildCancel;
        var config = new CacheBuildRunner.Config(chosenLevel,
                CacheBuildRunner.lanesFor(source),
                capBytes, usedBytes, cacheDisk::getUsableSpace,
                () -> pendingThumbnailsFor(source, remoteProfileId),
                cancel::get, cacheBuildSteps(), this::cacheBuildProgress,
                true,
                // Pinned copies are protected from eviction — remote sources only.
                localDir != null ? null : OfflinePins.get()::protects,
                VideoPlayerControl::anyPlaying);

        // Remote builds append the folder count, plus a hint when folders
        // were skipped.
        String folderPart = localDir != null ? ""
                : Messages.t("status.cache_build_folders_suffix", res.folders(),
                        res.foldersFailed() > 0
                                ? Messages.t("status.cache_build_skipped_suffix", res.foldersFailed())
                                : "");
        executor.submit(() -> {
            try {
                var summary = new CacheBuildRunner(config).run(res.items());
                String done = cacheBuildSummary(summary, folderPart);
                Platform.runLater(() -> statusLabel.setText(done));
                // The volatile field is read once, because it may be cleared concurrently.
                var act = cacheBuildActivity;
                if (act != null) {
                    // A run that ended without a stop reason completes the activity. Any other
                    // stop marks it as stopped, with the same summary.
                    if (summary.stop() == CacheBuildRunner.Stop.NONE) act.complete(done);
                    else act.stopped(done);
                }
            } catch (Exception ex) {
                reportCacheBuildFailure(ex);
                finishCacheBuildActivity();
            } finally {
                // Reset even on failure, so a new build can start afterwards.
                cacheBuildRunning = false;
            }
        });
    }

    /** The per-item thumbnail operations behind the build, composed from
     *  {@link FileResolver} + {@link ImageService}. The runner's cancel flag is
     *  passed into the video decodes. */
    private CacheBuildRunner.Steps cacheBuildSteps() {
        return new CacheBuildRunner.Steps() {
            @Override
            public boolean haveThumbnail(FileItem item) {
                // Presence test only — never decodes.
                return item.isLocal()
                        ? item.getLocalFile() != null
                                && ImageService.cachedThumbnail(item.getLocalFile()) != null
                        : ImageService.loadThumbnailByKey(ImageService.remoteThumbKey(item)) != null;
            }

            @Override
            public CompletableFuture<Boolean> thumbnail(FileItem item, BooleanSupplier hardCancel) {
                if (item.isLocal()) {
                    // Bytes already on disk — only the decode is needed.
                    File f = item.getLocalFile();
                    Image img = ImageService.isVideoByType(f)
                            ? ImageService.createVideoThumbnail(f, hardCancel)
                            : ImageService.createThumbnail(f);
                    // Only a successful decode is published. A null image reports failure.
                    if (img != null) ImageService.publishThumbnailFor(f, img);
                    return CompletableFuture.completedFuture(img != null);
                }
                String key = ImageService.remoteThumbKey(item);
                if (item.isVideo()) {
                    // Remote video thumbnail first; otherwise decode from the
                    // cached whole file, if any.
                    Image thumb = ImageService.remoteVideoThumbnail(item, ImageService.thumbnailSize(), hardCancel);
                    // If no remote thumbnail is available, a fully cached copy of the video is
                    // decoded instead. With neither, the item fails.
                    if (thumb == null) {
                        File cached = FileResolver.cachedFileFor(item);
                        if (cached != null) thumb = ImageService.createVideoThumbnail(cached, hardCancel);
                    }
                    // A null key skips publishing, but the item still counts as done.
                    if (thumb != null && key != null) ImageService.publishThumbnail(key, thumb);
                    return CompletableFuture.completedFuture(thumb != null);
                }
                // Images go through the build-shaped decode (ImageService#BUILD_DECODE).
                return ImageService.thumbnailForAsync(item, ImageService.BUILD_DECODE)
                        .thenApply(thumb -> {
                            if (thumb == null) return false;
                            if (key != null) ImageService.publishThumbnail(key, thumb);
                            return true;
                        });
            }
        };
    }

    private void reportCacheBuildFailure(Exception ex) {
        log.error("cache build failed", ex);
        String msg = Messages.t("status.cache_build_error", rootCauseMessage(ex));
        Platform.runLater(() -> statusLabel.setText(msg));
    }

    /** Cancel a running cache build: flag it and update the status line
     *  immediately. A no-op when no build runs. */
    void cancelCacheBuild() {
        // Without a running build there is no current flag worth setting.
        if (!cacheBuildRunning) return;
        cacheBuildCancel.set(true);
        statusLabel.setText(Messages.t("status.cache_build_cancelling"));
        var act = cacheBuildActivity;
        if (act != null) act.status(Messages.t("status.cache_build_cancelling"));
    }

    /** Clear and finish the status-bar activity of the build, if any. */
    private void finishCacheBuildActivity() {
        var act = cacheBuildActivity;
        cacheBuildActivity = null;
        if (act != null) act.finish();
    }
}
