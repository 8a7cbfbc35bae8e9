package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.DuplicateFinder;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.ExitGuard;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.DuplicatesView;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.stage.Screen;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main controller of the file-manager window: grid panes, folder tree and
 * file operations.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final FileOperationsService fileOps = new FileOperationsService();
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    File currentLocalDir;
    boolean syncingFilterBar;

    /** Runs after a CLIP text search has applied (or cleared) its scores. */
    Runnable clipScoresListener;
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    int activeGridPane = 1;
    boolean splitGridEnabled = false;

    private javafx.scene.layout.VBox leftPanel;
    private javafx.scene.control.SplitPane splitPane;
    Scene scene;

    final GridFilter filter = new GridFilter(this);
    final FolderTree tree = new FolderTree(this);
    private final java.util.concurrent.atomic.AtomicLong clipSearchSeq = new java.util.concurrent.atomic.AtomicLong();

    private static void saveWindowGeometry(Stage stage) {
        // Full-screen, iconified or hidden windows report geometry that shouldn't be restored, so
        // nothing is saved.
        if (stage == null || !stage.isShowing() || stage.isFullScreen() || stage.isIconified()) return;
        double w = stage.getWidth(), h = stage.getHeight();
        double x = stage.getX(), y = stage.getY();
        if (Double.isNaN(w) || Double.isNaN(h) || w <= 0 || h <= 0) return;
        // True when the window covers the usable (visual) bounds of a screen it
        // overlaps, within a small tolerance. It counts as maximized only when the
        // OS reports it maximized as well; in either case its size isn't stored.
        boolean win = false;
        for (Screen sc : Screen.getScreensForRectangle(x, y, w, h)) {
            Rectangle2D r = sc.getVisualBounds();
            // Visual bounds exclude taskbars and docks; the 8 px tolerance means that with bounds
            // of 1920x1040, a 1912x1032 window already counts as filling the screen.
            if (w >= r.getWidth() - 8 && h >= r.getHeight() - 8) win = true;
        }
        boolean maximized = stage.isMaximized() && win;
        AppPreferences.setWindowMaximized(maximized);
        // A window that fills a screen, maximized or not, keeps the previously stored size and
        // position, so a later restore doesn't come back screen-sized.
        if (!maximized && !win) {
            Scene s = stage.getScene();
            // The scene size is preferred because it excludes window decorations; the stage size
            // is the fallback when there is no scene or its size isn't yet positive.
            AppPreferences.setWindowWidth(s != null && s.getWidth() > 0 ? s.getWidth() : w);
            AppPreferences.setWindowHeight(s != null && s.getHeight() > 0 ? s.getHeight() : h);
            AppPreferences.setWindowX(x);
            AppPreferences.setWindowY(y);
        }
        AppPreferences.flush();
    }

    /** Hides any context menus that are currently showing. */
    static void hideExistingContextMenus() {
        // Iterates over a copy because hiding a menu removes its window from the live window list.
        for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows())) {
            if (w instanceof javafx.scene.control.ContextMenu cm && cm.isShowing()) cm.hide();
        }
    }

    /** An icon for a menu entry: the glyph (or short text) sized from the UI
     *  font and scaled by its measured visual bounds so it fills a fixed icon
     *  cell, keeping every menu icon the same size and the labels aligned. */
    private static javafx.scene.Node menuIcon(String glyph) {
        double px = AppPreferences.getUiFontPx();
        // With a 13 px UI font, slot = 19, target = 16.34 and the font is 15 px.
        double slot = Math.round(px * 1.45);                             // uniform menu icon cell
        double target = slot * 0.86;                                     // max glyph footprint after scaling
        javafx.scene.text.Font font = javafx.scene.text.Font.font(Math.round(px * 1.15));
        javafx.scene.control.Label l = new javafx.scene.control.Label(glyph);
        // Styled through a style class plus an inline font size.
        l.getStyleClass().add("cs-menu-icon");
        l.setStyle("-fx-font-size: " + font.getSize() + "px;");
        l.setMinSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        // Measure the glyph's visual bounds to scale it into the cell.
        javafx.scene.text.Text t = new javafx.scene.text.Text(glyph);
        t.setFont(font);
        t.setBoundsType(javafx.scene.text.TextBoundsType.VISUAL);
        double ink = Math.max(t.getLayoutBounds().getWidth(), t.getLayoutBounds().getHeight());
        // A blank glyph has near-zero ink; scaling is skipped rather than dividing by it.
        if (ink > 0.5) {
            double s = Math.min(1.8, target / ink);   // cap so tiny/short labels aren't blown up
            l.setScaleX(s);
            l.setScaleY(s);
        }
        // Scale transforms don't change layout bounds, so the fixed-size box, not the scaled
        // label, decides how much room the icon takes.
        javafx.scene.layout.StackPane box = new javafx.scene.layout.StackPane(l);
        box.setMinSize(slot, slot);
        box.setPrefSize(slot, slot);
        box.setMaxSize(slot, slot);
        return box;   // centered in the fixed cell — same size for all icons
    }

    /** Localized label for having no parent tag. */
    private static String noParent() {
        return Messages.t("tags.no_parent");
    }

    /** {@link MenuItem} with an icon graphic. */
    static MenuItem mi(String icon, String text) {
        MenuItem m = new MenuItem(text);
        // Mnemonic parsing is off so underscores in labels such as file names show literally.
        m.setMnemonicParsing(false);
        m.setGraphic(menuIcon(icon));
        return m;
    }

    /** {@link CheckMenuItem} with an icon graphic. */
    static CheckMenuItem cmi(String icon, String text) {
        CheckMenuItem m = new CheckMenuItem(text);
        m.setMnemonicParsing(false);
        m.setGraphic(menuIcon(icon));
        return m;
    }

    /** Invalidates any in-flight CLIP search so its late apply is dropped. */
    void cancelClipSearches() {
        clipSearchSeq.incrementAndGet();
    }

    /** Re-scores a pane's grid for a text-search query. Encodes the query into a
     *  CLIP vector on a background thread, scores it against each image's cached
     *  embedding, and reapplies the grid filter and a relevance sort. A newer
     *  query supersedes an older search at every checkpoint. */
    void refreshClipScores(PaneState pane, String query) {
        long seq = clipSearchSeq.incrementAndGet();
        executor.submit(() -> {
            // Drops the search before encoding when a newer query, or cancelClipSearches, has
            // already bumped the sequence. The same check repeats after the slow encode and again
            // on the FX thread, so only the latest query ever writes clipScores.
            if (seq != clipSearchSeq.get()) return;
            float[] promptVec = CLIPService.encodePrompt(query);
            if (seq != clipSearchSeq.get()) return;
            // A null prompt vector clears the scores instead of leaving stale ones, so the grid
            // falls back to the plain filter.
            if (promptVec == null) {
                Platform.runLater(() -> {
                    if (seq != clipSearchSeq.get()) return;
                    filter.clipScores = null;
                    filter.applyGridFilter(pane);
                    if (clipScoresListener != null) clipScoresListener.run();
                });
                return;
            }
            // Score every non-directory item: a file name containing the query
            // ranks above any embedding-only match; otherwise an image's CLIP
            // similarity is its score.
            java.util.Map<FileItem, Float> scores = new java.util.IdentityHashMap<>();
            // A null query becomes empty, which turns off name matching and leaves only embedding
            // scores.
            String q = query == null ? "" : query.toLowerCase();
            // Scores are keyed by object identity, so the comparator below only finds these exact
            // FileItem instances; an equal but separate item counts as unscored. Directories and
            // null entries are never scored.
            for (FileItem fi : pane.items()) {
                if (fi == null || fi.isDirectory()) continue;
                Float s = null;
                if (fi.isImage()) {
                    float[] emb = EmbeddingCache.get(fi);
                    if (emb != null) s = CLIPService.similarity(promptVec, emb);
                }
                String nm = fi.getName();
                boolean textMatch = !q.isEmpty() && nm != null && nm.toLowerCase().contains(q);
                // A name match adds 1 to the similarity: with similarity 0.31 it scores 1.31, and
                // a match with no cached embedding (or a non-image) scores 1.0.
                if (textMatch) {
                    // Guaranteed in, ranked above any embedding-only match.
                    scores.put(fi, 1.0f + (s == null ? 0f : s));
                } else if (s != null) {
                    scores.put(fi, s);
                }
            }
            // Log the top ten hits by score.
            java.util.List<java.util.Map.Entry<FileItem, Float>> ranked = new java.util.ArrayList<>(scores.entrySet());
            ranked.sort((e1, e2) -> Float.compare(e2.getValue(), e1.getValue()));
            int show = Math.min(10, ranked.size());
            for (int i = 0; i < show; i++) {
                java.util.Map.Entry<FileItem, Float> e = ranked.get(i);
                log.debug(String.format("  #%2d  %.3f  %s", i + 1, e.getValue(), e.getKey().getName()));
            }
            Platform.runLater(() -> {
                if (seq != clipSearchSeq.get()) return;  // a newer query superseded this one
                filter.clipScores = scores;
                filter.applyGridFilter(pane);
                // Parent navigation and directories stay first; the rest is
                // ordered by score, highest first (unscored items count as 0).
                java.util.Comparator<FileItem> base = NAV_AND_DIRS_FIRST;
                // Unscored items compare as 0, so they sort after every positive score but above
                // any negative one. For scores 1.2, 0.3 and -0.1 plus an unscored item, the order
                // is 1.2, 0.3, unscored, -0.1.
                pane.sorted().setComparator(base.thenComparing((a, b) -> {
                    float ra = scores.getOrDefault(a, 0f), rb = scores.getOrDefault(b, 0f);
                    return Float.compare(rb, ra);   // higher score first
                }));
                if (clipScoresListener != null) clipScoresListener.run();
            });
        });
    }

    // =========================================================================
    // One-time scan offer (Show images with …)
    // =========================================================================

    // Sources already offered a given scan, keyed
    // "<absolute local path or remote spec>|<scan-tag id>", so each folder is
    // offered a given scan at most once.
    private final java.util.Set<String> analysisOffered = new java.util.HashSet<>();

    /** When a scan-tag filter is set for a tag that no shown image carries yet,
     *  prompts once to run that scan. */
    void offerScanIfUntagged(PaneState pane, String filterValue) {
        // A leading "!" negates the filter; it is stripped so a negated filter offers the same
        // scan kind.
        String f = filterValue.startsWith("!") ? filterValue.substring(1) : filterValue;
        ScanTags.Kind kind = ScanTags.Kind.of(f);
        if (kind == null) return;
        // A scan only covers image files, so if this pane is showing none there's
        // nothing to tag or offer.
        java.util.List<FileItem> images = pane.sorted().stream()
                .filter(fi -> fi != null && !fi.isDirectory() && !fi.isParentNav() && !fi.isHeader()
                        && fi.isImage()).toList();
        if (images.isEmpty()) return;
        // Any shown image already carrying the scan tag → offer nothing.
        RatingsStore rs = RatingsStore.get();
        RatingsStore.Tag tag = rs.existingScanTag(kind.id);
        if (tag != null) {
            java.util.Set<String> tagged = new java.util.HashSet<>(rs.keysWithTag(tag.id()));
            // Images are matched to tagged keys through StableKey, so one tagged image anywhere in
            // the view suppresses the offer.
            for (FileItem fi : images) if (tagged.contains(StableKey.of(fi))) return;
        }
        // Offer once per folder+scan; the key is the folder (local path or
        // remote spec), not the specific image set.
        String sourceKey = pane.sourceDir != null
                ? pane.sourceDir.getAbsolutePath()
                : pane.remoteProfileId + ":" + pane.remotePath;
        // This switch expression has no default, so adding a ScanTags.Kind constant fails to
        // compile until it gets a gate here.
        java.util.function.BooleanSupplier gate = switch (kind) {
            case FACES, PEOPLE, NSFW -> FeatureGate::aiAutoStack;
            case CLOSED_EYES, SOFT_EYES -> FeatureGate::blinkDetection;
            case BLURRY, EXPOSURE -> FeatureGate::qualityChecks;
        };
        // The gate is checked before the offer is recorded, so a locked feature doesn't use up the
        // folder's one-time offer.
        if (!requireGate(gate)) return;
        // The offer is recorded before the dialog is shown, so cancelling it still counts as
        // offered for this folder and scan.
        if (!analysisOffered.add(sourceKey + "|" + kind.id)) return;

        Alert a = com.sytera.cullstack.ui.Dialogs.owned(new Alert(Alert.AlertType.CONFIRMATION,
                Messages.t("scan.filter.offer", Messages.t("scan.tag." + kind.id), String.valueOf(images.size())),
                ButtonType.OK, ButtonType.CANCEL));
        a.setHeaderText(null);
        // Closing the dialog without choosing counts as Cancel.
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // Drop this kind from the pane's scan choices before running the scan.
        java.util.List<String> kinds = new java.util.ArrayList<>(pane.getScanKinds());
        kinds.remove(kind.id);
        pane.setScanKinds(kinds);
        syncingFilterBar = true;
        // The flag lets filter-bar code tell this programmatic change from a user edit; finally
        // resets it even if syncing throws.
        try { filter.syncScanChoices(pane); } finally { syncingFilterBar = false; }
        filter.applyGridFilter(pane);

        // This switch statement has no default, so a kind missing here is offered and dropped from
        // the choices but no scan runs.
        switch (kind) {
            case FACES -> aiBatch.detectFaces();
            case PEOPLE -> aiBatch.detectPeople();
            case NSFW -> aiBatch.flagNSFW();
            case CLOSED_EYES -> aiBatch.findClosedEyes();
            case SOFT_EYES -> aiBatch.findSoftEyes();
            case BLURRY -> aiBatch.flagBlurry();
            case EXPOSURE -> aiBatch.findBadExposure();
        }
    }

    /** Asks whether to restart the app so a changed setting takes effect. */
    void offerRestart() {
        offerRestart("settings.restart_prompt");
    }

    void offerRestart(String messageKey) {
        Alert confirm = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t(messageKey), ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        confirm.setTitle(Messages.t("settings.restart_title"));
        confirm.showAndWait().ifPresent(answer -> {
            if (answer != ButtonType.YES) return;
            // Relaunch with the current process's command and arguments, then
            // exit through ExitGuard.
            try {
                ProcessHandle.Info info = ProcessHandle.current().info();
                // The platform may not report the command, and then no relaunch is possible.
                String exe = info.command().orElse(null);
                if (exe == null) { showError(Messages.t("settings.restart_failed")); return; }
                java.util.List<String> cmd = new java.util.ArrayList<>();
                cmd.add(exe);
                // Without recorded arguments, the relaunch uses the executable alone.
                info.arguments().ifPresent(a -> cmd.addAll(java.util.Arrays.asList(a)));
                // The new process is started before exiting; if starting throws, the app stays
                // open and shows the error.
                new ProcessBuilder(cmd).inheritIO().start();
                ExitGuard.exit(0, Platform::exit);
            } catch (Exception e) {
                showError(Messages.t("settings.restart_failed") + ": " + e.getMessage());
            }
        });
    }

    // =========================================================================
    // Find duplicates (scan + grouped review)
    // =========================================================================

    /** Orders the parent-navigation entry first, then directories. */
    private static final java.util.Comparator<FileItem> NAV_AND_DIRS_FIRST =
            java.util.Comparator.comparing((FileItem fi) -> !fi.isParentNav())
                    .thenComparing(fi -> !fi.isDirectory());

    /** Plain-words bucket for a perceptual-distance threshold. */
    private static String describeThreshold(int d) {
        // With the 0–20 slider, 0–2 reads identical, 3–8 near identical (the default 8), 9–14
        // similar and 15–20 loose.
        if (d <= 2) return Messages.t("duplicates.threshold.identical");
        if (d <= 8) return Messages.t("duplicates.threshold.near_identical");
        if (d <= 14) return Messages.t("duplicates.threshold.similar");
        return Messages.t("duplicates.threshold.loose");
    }

    /** A synthetic folder {@link FileItem} for the active pane's remote folder,
     *  built from the active tab's remote source, path and profile; null when
     *  the active tab is not remote. */
    private FileItem activeRemoteFolder() {
        // Pane 2 counts only while the split grid is on; otherwise pane 1 is used even if pane 2
        // was last active.
        PaneState pane = (activeGridPane == 2 && splitGridEnabled && pane2 != null) ? pane2 : pane1;
        TabState tab = pane == null ? null : pane.activeTab();
        if (tab == null || !tab.isRemote()) return null;
        // An empty or missing remote path means the root, named "/".
        String path = (tab.remotePath == null || tab.remotePath.isEmpty()) ? "/" : tab.remotePath;
        String name = path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        return switch (tab.remoteSource) {
            case WEBDAV -> FileItem.ofWebDAV(name, path, true, tab.remoteProfileId);
            case SFTP -> FileItem.ofSFTP(name, path, true, tab.remoteProfileId);
            case DROPBOX -> FileItem.ofDropbox(name, path, true, tab.remoteProfileId);
            case ONEDRIVE -> FileItem.ofOneDrive(name, path, true, tab.remoteProfileId);
            // Any other remote source yields null, which findDuplicates reports as having no
            // folder.
            default -> null;
        };
    }

    /** Asks how to look for duplicates in the active folder (exact or, for local
     *  folders, perceptual), scans it in the background with a cancellable
     *  progress dialog and shows the groups found for review. */
    void findDuplicates() {
        File localSrc = activeSourceDir();      // null when the active pane is remote
        // A local folder wins; the remote folder is looked up only when the active pane has no
        // local directory.
        FileItem remoteSrc = localSrc != null ? null : activeRemoteFolder();
        if (localSrc == null && remoteSrc == null) { showStatusMessage(Messages.t("duplicates.no_folder")); return; }

        boolean perceptual;
        boolean includeSubfolders;
        String folderName = localSrc != null ? localSrc.getName() : remoteSrc.getName();

        Dialog<ButtonType> d = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        d.setTitle(Messages.t("duplicates.find_title"));
        d.setHeaderText(Messages.t("duplicates.find_header", folderName));
        // Comparison methods.
        javafx.scene.control.ToggleGroup grp = new javafx.scene.control.ToggleGroup();
        javafx.scene.control.RadioButton exactRb = new javafx.scene.control.RadioButton(
                Messages.t("duplicates.method.exact"));
        javafx.scene.control.RadioButton perceivedRb = new javafx.scene.control.RadioButton(
                Messages.t("duplicates.method.perceptual"));
        exactRb.setToggleGroup(grp); perceivedRb.setToggleGroup(grp);
        exactRb.setSelected(true);
        // Option — include subfolders in the scan.
        javafx.scene.control.CheckBox subCheck = new javafx.scene.control.CheckBox(
                Messages.t("duplicates.include_subfolders"));
        // Perceptual match threshold — a 0–20 distance slider; the readout names
        // the bucket so the number isn't opaque. Disabled for exact matching.
        javafx.scene.control.Slider sens = new javafx.scene.control.Slider(0, 20, 8);
        sens.setShowTickMarks(true); sens.setShowTickLabels(true); sens.setMajorTickUnit(5); sens.setMinorTickCount(4);
        sens.setSnapToTicks(true); sens.setBlockIncrement(1);
        javafx.scene.control.Label sensVal = new javafx.scene.control.Label(
                Messages.t("duplicates.threshold_label", 8, describeThreshold(8)));
        sens.valueProperty().addListener((obs, o, n) -> _lambda$findDuplicates$0(sensVal, obs, o, n));
        javafx.scene.layout.VBox sensBox = new javafx.scene.layout.VBox(4, sensVal, sens);
        sensBox.disableProperty().bind(exactRb.selectedProperty());

        if (remoteSrc != null) {
            perceivedRb.setDisable(true);
            perceivedRb.setTooltip(new javafx.scene.control.Tooltip(
                    Messages.t("duplicates.perceptual_local_only")));
            // Remote folders support exact matching only.
            exactRb.setSelected(true);
        }
        // Without the perceptual-duplicates feature leave it disabled with the
        // locked notice and fall back to exact matching.
        javafx.scene.control.Label proNote = new javafx.scene.control.Label();
        if (!FeatureGate.perceptualDuplicates()) {
            perceivedRb.setDisable(true);
            exactRb.setSelected(true);
            proNote.setText(FeatureGate.lockedMessage());
            proNote.setWrapText(true);
            proNote.setStyle("-fx-font-size: 0.85em; -fx-opacity: 0.8;");
        }
        // An empty note is also unmanaged, so it takes no space in the layout.
        proNote.setManaged(!proNote.getText().isEmpty());
        proNote.setVisible(!proNote.getText().isEmpty());

        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(10, exactRb, perceivedRb, proNote,
                new javafx.scene.control.Separator(), subCheck,
                new javafx.scene.control.Separator(), sensBox);
        box.setPadding(new javafx.geometry.Insets(14));
        box.setPrefWidth(420);
        d.getDialogPane().setContent(box);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        // The feature gate is read again here, so perceptual runs only if it is both chosen and
        // still allowed.
        perceptual = perceivedRb.isSelected() && FeatureGate.perceptualDuplicates();
        includeSubfolders = subCheck.isSelected();
        // Major ticks of 5 with 4 minor ticks give a tick every 1, and snapping means the int cast
        // loses nothing.
        int sensitivity = (int) sens.getValue();

        // Progress dialog for the scan, cancellable.
        ScanProgress p = new ScanProgress("duplicates.progress_title", Messages.t(
                perceptual ? "duplicates.progress_perceptual" : "duplicates.progress_hashing", folderName,
                includeSubfolders ? Messages.t("duplicates.progress_recursive_suffix") : "") + "\n"
                + Messages.t("duplicates.scanning"));
        p.indeterminate();
        final boolean fm = perceptual;
        final FileItem remoteF = remoteSrc;
        final File localF = localSrc;
        final boolean subFolders = includeSubfolders;
        final int maxDistance = sensitivity;
        final String progTitle = Messages.t(fm
                ? "duplicates.progress_perceptual" : "duplicates.progress_hashing", folderName,
                includeSubfolders ? Messages.t("duplicates.progress_recursive_suffix") : "");
        executor.submit(() -> {
            // Throttle the cross-thread Platform.runLater callbacks so a fast
            // hash doesn't enqueue one UI task per file; one in-flight update at
            // a time.
            java.util.concurrent.atomic.AtomicBoolean uiPending = new java.util.concurrent.atomic.AtomicBoolean(false);
            java.util.function.Consumer<int[]> onProgress = c -> {   // [done, total]
                if (uiPending.compareAndSet(false, true)) {
                    Platform.runLater(() -> {
                        // Clearing the flag before updating lets the next progress call schedule
                        // one more update; counts reported in between are skipped, not queued.
                        uiPending.set(false);
                        p.update(c[0], c[1], progTitle + "\n"
                                + Messages.t("duplicates.hashed_status", c[0], c[1]));
                    });
                }
            };
            java.util.function.BooleanSupplier cancelled = p::isCancelled;
            // A remote scan ignores the perceptual choice and the threshold.
            var groups =
                    remoteF != null
                            ? DuplicateFinder.findRemoteIn(remoteF, subFolders, onProgress, cancelled)
                            : fm
                            ? DuplicateFinder.findPerceptualIn(localF, subFolders, maxDistance, onProgress, cancelled)
                            : DuplicateFinder.findIn(localF, subFolders, onProgress, cancelled);
            // Cancellation is checked on the worker and again on the FX thread, since the user can
            // cancel after the scan returns but before this runs.
            if (p.isCancelled()) return;
            Platform.runLater(() -> {
                if (p.isCancelled()) return;
                p.close();
                new DuplicatesView(groups, fileOps, executor, () -> {
                    // Refresh the view this scan ran over after deletions.
                    if (remoteF != null) refreshCurrentView();
                    else openLocalDirectory(currentLocalDir);
                    // When deletes go to the trash, refresh the trash branch too.
                    if (!AppPreferences.isPermanentDelete())
                        tree.refreshTrashBranch(remoteF != null);
                }, fm).show();
            });
        });
    }

    // =========================================================================
    // Sidebar visibility
    // =========================================================================

    /** Shows or hides the folder tree (sidebar) in the main split and stores
     *  the choice in the preferences. */
    void toggleSidebarVisible(boolean show) {
        // Before the layout is built this does nothing, and the choice isn't stored either.
        if (splitPane == null || leftPanel == null) return;
        AppPreferences.setSidebarVisible(show);
        boolean present = splitPane.getItems().contains(leftPanel);
        if (show && !present) {
            splitPane.getItems().add(0, leftPanel);
            // Re-adding the panel resets the divider, so the stored position is applied again.
            splitPane.setDividerPositions(AppPreferences.getDividerPosition());
        } else if (!show && present) {
            splitPane.getItems().remove(leftPanel);
        }
    }

    // =========================================================================
    // Utilities
    // =========================================================================

    private static boolean isExternalVolumeRoot(File folder) {
        if (folder == null) return false;
        File canonical;
        try {
            // Canonical paths resolve symlinks so a linked path matches its volume; when
            // resolution fails, the absolute path is compared instead.
            canonical = folder.getCanonicalFile();
        } catch (java.io.IOException e) {
            canonical = folder.getAbsoluteFile();
        }
        // On Windows every file-system root, including the system drive, counts as a volume root.
        for (File root : listMountedVolumes()) {
            try {
                if (canonical.equals(root.getCanonicalFile())) return true;
            } catch (java.io.IOException ignored) {
                if (canonical.equals(root.getAbsoluteFile())) return true;
            }
        }
        return false;
    }

    /**
     * OS-aware list of user-relevant mounted volumes. On macOS this walks
     * {@code /Volumes} and excludes the entry that resolves to the boot volume.
     * On Linux it scans {@code /media/$USER}, {@code /run/media/$USER}, and
     * {@code /mnt}. On Windows it lists the file-system roots.
     */
    static java.util.List<File> listMountedVolumes() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // The linked set drops duplicate mount entries and keeps discovery order before sorting.
        java.util.Set<File> out = new java.util.LinkedHashSet<>();
        if (os.contains("mac") || os.contains("darwin")) {
            File volumes = new File("/Volumes");
            // listFiles returns null when the folder is missing or unreadable, which leaves the
            // list empty.
            File[] entries = volumes.listFiles(File::isDirectory);
            if (entries != null) {
                File bootResolved;
                try { bootResolved = new File("/").getCanonicalFile(); } catch (java.io.IOException e) { bootResolved = null; }
                for (File e : entries) {
                    try {
                        // An entry under /Volumes that resolves to "/" is the boot volume and is
                        // skipped.
                        if (bootResolved != null && e.getCanonicalFile().equals(bootResolved)) continue;
                    } catch (java.io.IOException ignored) {}
                    out.add(e);
                }
            }
        } else if (os.contains("win")) {
            File[] roots = File.listRoots();
            if (roots != null) for (File r : roots) out.add(r);
        } else {
            // Linux/Unix — common mount points for the local user
            String user = System.getProperty("user.name", "");
            File[] mountRoots = {
                new File("/media/" + user),
                new File("/run/media/" + user),
                new File("/mnt")
            };
            for (File root : mountRoots) {
                File[] entries = root.listFiles(File::isDirectory);
                if (entries != null) for (File e : entries) out.add(e);
            }
        }
        java.util.List<File> list = new java.util.ArrayList<>(out);
        // Windows roots all have an empty name, and List.sort is stable, so they keep listRoots
        // order.
        list.sort(java.util.Comparator.comparing(File::getName, com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
        return list;
    }
}
