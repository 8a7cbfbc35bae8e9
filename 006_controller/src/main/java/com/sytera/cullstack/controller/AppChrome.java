package com.sytera.cullstack.controller;

import static com.sytera.cullstack.controller.MainController.bindDisableTo;
import static com.sytera.cullstack.controller.MainController.cmi;
import static com.sytera.cullstack.controller.MainController.isMac;
import static com.sytera.cullstack.controller.MainController.mi;
import static com.sytera.cullstack.controller.MainController.scaledMenu;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.ManageLicenseDialog;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.controlsfx.control.GridView;

/**
 * The menu bar, the toolbar (including the Activities indicator), the two
 * context menus and the global keyboard shortcuts, built from
 * {@link MainController}'s fields.
 */
final class AppChrome {

    private final MainController mc;

    AppChrome(MainController mc) {
        this.mc = mc;
    }

    /**
     * Global keyboard shortcuts (installed once on the scene):
     * <ul>
     *   <li>Escape — cancel any in-flight preview / thumbnail load</li>
     *   <li>Cmd+Z / Cmd+Shift+Z — undo / redo</li>
     *   <li>Cmd+C / Cmd+X — copy / cut from the active pane's selection
     *       (skipped when a TextField has focus so text editing wins)</li>
     *   <li>Cmd+V — paste into the active pane's current folder</li>
     * </ul>
     */
    void installGlobalShortcuts(Scene scene) {
        // An event filter runs in the capture phase, before the focused control sees the key, so a
        // consumed event never reaches that control. Calling this twice would add a second filter
        // and run every shortcut twice.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Escape: cancel any in-flight preview / thumbnail load so the
            // spinner stops and the preview slot is free for the next click.
            // Only intercept when no text field holds focus, and only if
            // there's actually something to cancel.
            if (e.getCode() == KeyCode.ESCAPE) {
                // TextInputControl covers TextField and TextArea alike. Escape is left to the
                // control in both cases, for example to close an editor or clear a field.
                if (scene.getFocusOwner() instanceof TextInputControl) return;
                // The spinner counts as active if it is already visible, or if its delay timer is
                // still running and it is about to appear. Both checks need null guards because
                // the spinner and its delay may not exist yet.
                boolean spinnerActive = mc.previewSpinner != null && (mc.previewSpinner.isVisible()
                        || (mc.previewSpinnerDelay != null &&
                            mc.previewSpinnerDelay.getStatus() == Animation.Status.RUNNING));
                boolean thumbsActive = mc.pendingThumbnails.get() > 0;
                if (spinnerActive || thumbsActive) {
                    mc.cancelPendingLoads();
                    e.consume();
                }
                // Escape always stops here, even when nothing was cancelled. The event is only
                // consumed when something was cancelled, so an idle Escape still reaches the
                // focused control.
                return;
            }

            // From here on, every branch needs the platform shortcut modifier (Cmd on macOS, Ctrl
            // elsewhere). A bare C, X, V or Z falls through untouched.
            if (!e.isShortcutDown()) return;
            // Undo/redo is global — fire regardless of focus.
            if (e.getCode() == KeyCode.Z) {
                var stack = UndoStack.get();
                if (e.isShiftDown()) stack.redo(); else stack.undo();
                e.consume();
                return;
            }
            // Skip if a TextField is focused so Cmd+C / Cmd+X / Cmd+V still
            // do text editing.
            if (scene.getFocusOwner() instanceof TextInputControl) return;
            switch (e.getCode()) {
                case C -> {
                    mc.fileActions.handleCopy(mc.effectiveSelection(mc.activePane()));
                    e.consume();
                }
                case X -> {
                    mc.fileActions.handleCut(mc.effectiveSelection( mc.activePane()));
                    e.consume();
                }
                case V -> {
                    // A null target makes the paste go into the active pane's current folder, not
                    // into a particular item.
                    mc.fileActions.handlePasteInto(null, mc.activePane());
                    e.consume();
                }
            }
        });
    }

    /**
     * Menu bar — typical Mac desktop app layout.
     */
    MenuBar buildMenuBar() {
        // --- File ---
        MenuItem openFile = mi("⎘", Messages.t("menu.file.open_file"));
        openFile.setOnAction(e -> mc.chooseAndOpenFile());
        MenuItem openFolder = mi("⊕", Messages.t("menu.file.open_folder"));
        openFolder.setOnAction(e -> mc.chooseDirectory());
        MenuItem exit = mi("⏻", Messages.t("menu.exit"));
        exit.setOnAction(e -> mc.handleExit());

        // Import entries for external sources (Android phone, iPhone/iPad,
        // Google Photos).
        MenuItem importGooglePhotos = mi("↧", Messages.t("menu.file.import_google_photos"));
        importGooglePhotos.setOnAction(e -> mc.imports.importFromGooglePhotos());
        MenuItem importAndroid = mi("↧", Messages.t("menu.file.import_android_phone"));
        importAndroid.setOnAction(e -> mc.imports.importFromAndroidPhone());
        MenuItem importIOS     = mi("↧", Messages.t("menu.file.import_iphone_ipad"));
        importIOS.setOnAction(e -> mc.imports.importFromAndroidPhone());

        Menu fileMenu = new Menu(Messages.t("menu.file"));
        fileMenu.getItems().addAll(
                openFile, openFolder,
                new SeparatorMenuItem(),
                importAndroid, importIOS, importGooglePhotos,
                new SeparatorMenuItem(),
                exit);

        // --- Connection ---
        MenuItem manageConnections = mi("⚙", Messages.t("menu.connection.manage"));
        manageConnections.setOnAction(e -> mc.openConnectionManager());
        MenuItem connectToServer = mi("⇄", Messages.t("menu.connection.connect_to_server"));
        connectToServer.setOnAction(e -> mc.connectToServer());
        MenuItem disconnectAll = mi("⊘", Messages.t("menu.connection.disconnect_all"));
        disconnectAll.setOnAction(e -> mc.disconnectAll());
        MenuItem sshDebugHelp = mi("ⓘ", Messages.t("menu.connection.ssh_debug"));
        sshDebugHelp.setOnAction(e -> mc.showSSHDebugHelp());
        Menu connectionMenu = new Menu(Messages.t("menu.connection"));
        connectionMenu.getItems().addAll(
                manageConnections,
                connectToServer,
                disconnectAll,
                new SeparatorMenuItem(),
                sshDebugHelp);
        // The whole menu is greyed out unless cloud backends are unlocked.
        bindDisableTo(connectionMenu, FeatureGate::cloudBackends);

        // --- View ---
        MenuItem toggleDark = mi("☾", Messages.t("menu.view.toggle_dark"));
        toggleDark.setOnAction(e -> {
            boolean next = !AppPreferences.isDarkMode();
            AppPreferences.setDarkMode(next);
            mc.applyTheme(next);
        });
        MenuItem refresh = mi("↻", Messages.t("menu.view.refresh"));
        refresh.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refresh.setOnAction(e -> mc.refresh());
        CheckMenuItem previewToggle = cmi("◫", Messages.t("menu.view.preview_pane"));
        previewToggle.setSelected(AppPreferences.isPreviewPane());
        previewToggle.setOnAction(e -> mc.togglePreviewPane(previewToggle.isSelected()));
        // Split-grid toggle — shows the second thumbnail grid alongside the
        // main one when enabled. Gated by the split-grid feature.
        mc.splitGridToggle = cmi("⫴", Messages.t("menu.view.split_grid"));
        mc.splitGridToggle.setSelected(AppPreferences.isSplitGrid());
        mc.splitGridToggle.setOnAction(e -> mc.toggleSplitGrid(mc.splitGridToggle.isSelected()));
        // The item is disabled while the split-grid feature is locked. A state already saved in
        // the preferences is still shown as its selected state.
        bindDisableTo(mc.splitGridToggle, FeatureGate::splitGrid);
        // Opens the Culling Mode view for the active pane (gated below).
        MenuItem cullingMode = mi("◎", Messages.t("menu.view.culling_mode"));
        cullingMode.setAccelerator(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN));
        cullingMode.setOnAction(e -> mc.openCullingMode(mc.activePane()));
        MenuItem slideshow = mi("▶", Messages.t("menu.view.slideshow"));
        slideshow.setOnAction(e -> mc.openSlideshow(mc.activePane()));
        // Per-pane column configuration; the dialog header names the pane
        // being edited, and the view mode is reapplied when it's confirmed.
        MenuItem configureColumns = mi("⫼", Messages.t("menu.view.configure_columns"));
        configureColumns.setOnAction(e -> {
            // The dialog is keyed by the numeric grid pane index. The view mode is reapplied only
            // when the dialog returns true.
            int pane = mc.activeGridPane;
            String title = Messages.t("dialog.columns.pane_label", pane);
            if (com.sytera.cullstack.ui.ConfigureColumnsDialog.show(pane, title)) {
                mc.applyViewMode(mc.activePane());
            }
        });
        Menu viewMenu = new Menu(Messages.t("menu.view"));
        viewMenu.getItems().addAll(
                refresh,
                new SeparatorMenuItem(),
                previewToggle,
                mc.splitGridToggle,
                cullingMode,
                slideshow,
                new SeparatorMenuItem(),
                configureColumns,
                new SeparatorMenuItem(),
                toggleDark);

        // --- Tools ---
        MenuItem findDupes = mi("⎘", Messages.t("menu.tools.find_duplicates"));
        findDupes.setOnAction(e -> mc.findDuplicates());
        MenuItem manageTags = mi("◆", Messages.t("menu.tools.manage_tags"));
        manageTags.setOnAction(e -> mc.openManageTagsDialog());
        // Privacy scan dialog.
        MenuItem findPrivacy = mi("\u26ec", Messages.t("menu.tools.find_privacy"));
        findPrivacy.setOnAction(e -> mc.openPrivacyScanDialog());
        MenuItem cleanOrphans = mi("⎚", Messages.t("menu.tools.clean_orphans"));
        cleanOrphans.setOnAction(e -> mc.runOrphanCleanup());
        MenuItem scrubExif = mi("✂", Messages.t("menu.tools.scrub_exif"));
        scrubExif.setOnAction(e -> mc.openScrubExifDialog(mc.activePane()));
        // Fix Capture Dates.
        MenuItem fixDates = mi("◷", Messages.t("menu.tools.fix_dates"));
        fixDates.setOnAction(e -> mc.repairFileDatesAction());
        // Live folder ingest: a single start/stop toggle — when ingest is
        // running the entry stops it, otherwise it opens the config dialog.
        mc.ingestMenuItem = mi("⇥", Messages.t("menu.tools.live_ingest"));
        // The choice is made when the item is clicked, so the action matches the current ingest
        // state even if the label was set earlier.
        mc.ingestMenuItem.setOnAction(e -> {
            if (mc.ingestService.isRunning()) mc.stopIngest();
            else mc.openIngestDialog();
        });
        // Manual auto-stacking of the active pane, by filename prefix or by
        // similarity.
        MenuItem autoStackByPrefix = mi("≡", Messages.t("tools.autostack_prefix"));
        autoStackByPrefix.setOnAction(e -> mc.autoStackByPrefix(mc.activePane()));
        MenuItem autoStackBySim = mi("≣", Messages.t("tools.autostack_similarity"));
        autoStackBySim.setOnAction(e -> mc.autoStackBySimilarity(mc.activePane()));
        MenuItem buildCache = mi("⌛", Messages.t("menu.tools.build_cache"));
        buildCache.setOnAction(e -> mc.openBuildCacheDialog());
        MenuItem cancelCache = mi("✕", Messages.t("menu.tools.cancel_cache"));
        cancelCache.setOnAction(e -> mc.cancelCacheBuild());
        MenuItem importCollection = mi("↧", Messages.t("menu.tools.import_collection"));
        importCollection.setOnAction(e -> mc.importCollection());
        MenuItem settings = mi("⚙", Messages.t("menu.settings"));
        settings.setOnAction(e -> new SettingsDialog(mc).open());
        // Tier-gate the gated entries: locked ones show disabled.
        bindDisableTo(manageTags, FeatureGate::tags);
        bindDisableTo(findPrivacy, FeatureGate::privacyTools);
        bindDisableTo(scrubExif, FeatureGate::privacyTools);
        bindDisableTo(autoStackByPrefix, FeatureGate::manualAutoStack);
        bindDisableTo(autoStackBySim, FeatureGate::manualAutoStack);
        bindDisableTo(cullingMode, FeatureGate::cullingMode);

        // AI Batch Analysis submenu — runs analyzer functions over the
        // active pane at once.
        MenuItem detectFacesAll = mi("☻", Messages.t("menu.tools.ai.detect_faces"));
        detectFacesAll.setOnAction(e -> mc.aiBatch.detectFaces());
        MenuItem findClosedEyes = mi("◉", Messages.t("menu.tools.ai.find_closed_eyes"));
        findClosedEyes.setOnAction(e -> mc.aiBatch.findClosedEyes());
        MenuItem detectPeople = mi("⚇", Messages.t("menu.tools.ai.detect_people"));
        detectPeople.setOnAction(e -> mc.aiBatch.detectPeople());
        MenuItem flagNsfw = mi("⚠", Messages.t("menu.tools.ai.flag_nsfw"));
        flagNsfw.setOnAction(e -> mc.aiBatch.flagNSFW());
        MenuItem flagBlurry = mi("◌", Messages.t("menu.tools.ai.flag_blurry"));
        flagBlurry.setOnAction(e -> mc.aiBatch.flagBlurry());
        // CLIP-index batch — for the current folder, or recursively.
        MenuItem clipIndexAll = mi("⌬", Messages.t("menu.tools.ai.build_clip_index"));
        clipIndexAll.setOnAction(e -> mc.aiBatch.buildClipIndexForFolder());
        MenuItem clipIndexRecursive = mi("⌬",
                Messages.t("menu.tools.ai.build_clip_index_recursive"));
        clipIndexRecursive.setOnAction(e -> mc.aiBatch.buildClipIndexRecursive());
        // AI auto-stacking of the active pane: by semantics, burst or faces.
        MenuItem autoStackSemantic = mi("≡", Messages.t("tools.autostack_semantic"));
        autoStackSemantic.setOnAction(e -> mc.autoStackBySemantics(mc.activePane()));
        MenuItem autoStackBurst = mi("⌛", Messages.t("tools.autostack_burst"));
        autoStackBurst.setOnAction(e -> mc.autoStackByBurst(mc.activePane()));
        MenuItem autoStackFaces = mi("☻", Messages.t("tools.autostack_faces"));
        autoStackFaces.setOnAction(e -> mc.autoStackByFaces(mc.activePane()));
        // Find Person in the active pane.
        MenuItem findPerson = mi("\uD83D\uDD0E", Messages.t("facefind.menu"));
        findPerson.setOnAction(e -> mc.findPerson(mc.activePane()));
        Menu aiMenu = new Menu(Messages.t("menu.tools.ai"));
        aiMenu.getItems().addAll(
                detectFacesAll, findClosedEyes,
                detectPeople, flagNsfw, flagBlurry,
                new SeparatorMenuItem(),
                findPerson,
                new SeparatorMenuItem(),
                clipIndexAll, clipIndexRecursive,
                new SeparatorMenuItem(),
                autoStackSemantic, autoStackBurst, autoStackFaces);
        // The whole AI submenu shares one gate rather than per-item gates.
        bindDisableTo(aiMenu, FeatureGate::aiAutoStack);

        Menu toolsMenu = new Menu(Messages.t("menu.tools"));
        toolsMenu.getItems().addAll(
                findDupes,
                manageTags,
                findPrivacy,
                cleanOrphans,
                scrubExif,
                fixDates,
                autoStackByPrefix,
                autoStackBySim,
                new SeparatorMenuItem(),
                mc.ingestMenuItem,
                importCollection,
                new SeparatorMenuItem(),
                buildCache,
                cancelCache,
                new SeparatorMenuItem(),
                settings);
        // Refresh the ingest entry's label every time the menu opens so it
        // always reflects current state.
        toolsMenu.setOnShowing(e -> {
            // The label is only updated as the menu opens, so the text can lag behind ingest state
            // changes that happen while the menu is closed.
            mc.ingestMenuItem.setText(mc.ingestService.isRunning()
                    ? Messages.t("menu.tools.live_ingest_stop")
                    : Messages.t("menu.tools.live_ingest"));
        });

        // --- Help ---
        MenuItem showShortcuts = mi("⌨", Messages.t("menu.help.shortcuts"));
        showShortcuts.setOnAction(e -> mc.showKeyboardShortcuts());
        showShortcuts.setAccelerator(javafx.scene.input.KeyCombination.keyCombination("F1"));
        MenuItem checkUpdates = mi("⇧", Messages.t("menu.help.check_updates"));
        checkUpdates.setOnAction(e -> mc.checkForUpdatesNow());
        MenuItem showAcknowledgments = mi("☰", Messages.t("menu.help.acknowledgments"));
        showAcknowledgments.setOnAction(e -> mc.showAcknowledgments());
        MenuItem showAbout = mi("ⓘ", Messages.t("menu.help.about"));
        showAbout.setOnAction(e -> mc.showAbout());
        // Licensing entry — always present.
        MenuItem manageLicense = mi("🔑", Messages.t("menu.help.manage_license"));
        manageLicense.setOnAction(e -> ManageLicenseDialog.show(mc.primaryStage));
        // Support / bug report / feature request.
        MenuItem supportMe = mi("✎", Messages.t("menu.help.support"));
        supportMe.setOnAction(e -> mc.showSupport());
        MenuItem reportBug = mi("🐞", Messages.t("menu.help.report_bug"));
        reportBug.setOnAction(e -> mc.showBugReport());
        MenuItem featureRequest = mi("💡", Messages.t("menu.help.feature_request"));
        featureRequest.setOnAction(e -> mc.showFeatureRequest());
        Menu helpMenu = new Menu(Messages.t("menu.help"));
        helpMenu.getItems().addAll(
                showShortcuts,
                supportMe, reportBug, featureRequest,
                new SeparatorMenuItem(),
                checkUpdates,
                manageLicense,
                showAcknowledgments,
                new SeparatorMenuItem(),
                showAbout);

        MenuBar bar = new MenuBar(fileMenu, connectionMenu, viewMenu, toolsMenu, aiMenu, helpMenu);
        // macOS: use the global system menu bar (the one at the top of the
        // screen next to the Apple logo) instead of the in-window bar.
        if (isMac()) bar.setUseSystemMenuBar(true);
        return bar;
    }

    // ===== ToolBar — same actions as menu bar but icon-style =====

    ToolBar buildToolBar() {
        Button homeBtn = new Button(Messages.t("toolbar.home"));
        homeBtn.setOnAction(e -> mc.navigateToHome());
        Button backBtn = new Button(Messages.t("toolbar.back"));
        backBtn.setOnAction(e -> mc.navigateBack());
        Button refreshBtn = new Button(Messages.t("toolbar.refresh"));
        refreshBtn.setOnAction(e -> mc.refresh());

        // Address bar — text field that navigates to URIs / paths on Enter.
        mc.addressBar = new TextField();
        mc.addressBar.setPromptText(Messages.t("toolbar.address_prompt"));
        // Leading and trailing whitespace is stripped before navigating, so a pasted path with
        // stray spaces still resolves.
        mc.addressBar.setOnAction(e -> mc.navigateToAddress(mc.addressBar.getText().strip()));
        HBox.setHgrow(mc.addressBar, Priority.ALWAYS);

        // Free-text search over the active pane. Clearing the field restores
        // the unfiltered list.
        mc.filterTextSearch = new TextField();
        mc.filterTextSearch.setPromptText(Messages.t("filter.search_prompt"));
        mc.filterTextSearch.setPrefColumnCount(24);
        mc.filterTextSearch.textProperty().addListener((obs, old, val) -> {
            // Skipped while the reset button or other code rewrites the field under the syncing
            // flag. The reset applies the filter once itself, so this listener must not apply it a
            // second time.
            if (mc.syncingFilterBar) return;
            PaneState s = mc.activePane();
            String trimmed = val == null ? "" : val.trim();
            // The stored text filter is trimmed and lowercased, for example "  Beach " becomes
            // "beach". The CLIP query below gets the trimmed text with its case kept.
            s.setTextFilter(trimmed.toLowerCase());
            // Semantic (CLIP) search only when AI is enabled, CLIP is
            // available and the semantic-search feature is unlocked;
            // otherwise fall back to the plain text filter.
            if (!trimmed.isEmpty()
                    && com.sytera.cullstack.util.AppPreferences.isAIEnabled()
                    && CLIPService.isAvailable()
                    && com.sytera.cullstack.license.FeatureGate.semanticSearch()) {
                mc.refreshClipScores(s, trimmed);
            } else {
                // Cached semantic scores are cleared before the plain filter runs, so scores from
                // an earlier query can't keep shaping the grid.
                mc.filter.clipScores = null;
                mc.filter.applyGridFilter(s);
            }
        });
        HBox.setHgrow(mc.filterTextSearch, Priority.ALWAYS);

        // Reset filter — clears every quick-control back to defaults
        // (filter bar dropdowns + free-text) and reapplies the unfiltered list.
        Button clearFilterBtn = new Button(Messages.t("filter.clear_button"));
        clearFilterBtn.setOnAction(e -> {
            PaneState s = mc.activePane();
            s.setMinRating(0);
            s.setFlagFilter("All");
            s.setTextFilter("");
            s.setDateFilter("All");
            // These are the reset values for the pane state: rating 0, "All" for flag and date, an
            // empty text filter, a 0..0 date range and tag id -1.
            s.setDateRange(0, 0);
            s.setTagFilterId(-1);
            // Reset the inline toolbar widgets, guarded so the value-change
            // listeners don't fire mid-reset.
            mc.syncingFilterBar = true;
            try {
                mc.filterTextSearch.setText("");
                if (mc.filter.filterFlagChoice   != null) mc.filter.filterFlagChoice.setValue("All");
                if (mc.filter.filterColorChoice  != null) mc.filter.filterColorChoice.setValue("All");
                if (mc.filter.filterDateChoice   != null) mc.filter.filterDateChoice.setValue("All");
                if (mc.filter.filterRatingChoice != null) mc.filter.filterRatingChoice.setValue("Any");
                if (mc.filter.filterTagChoice    != null) mc.filter.filterTagChoice.setValue("Any");
            } finally {
                mc.syncingFilterBar = false;
            }
            mc.filter.applyGridFilter(s);
        });

        // Save the active pane's current filter under a name.
        Button saveFilterBtn = new Button(Messages.t("filter.save_button"));
        saveFilterBtn.setOnAction(e -> mc.saveCurrentFilterAs(mc.activePane()));

        // Toggle for the left file-list pane; initial state from
        // AppPreferences.
        ToggleButton toggleSidebarBtn = new ToggleButton(Messages.t("toolbar.sidebar"));
        toggleSidebarBtn.setSelected(com.sytera.cullstack.util.AppPreferences.isSidebarVisible());
        toggleSidebarBtn.setTooltip(new Tooltip(Messages.t("toolbar.sidebar_tooltip")));
        toggleSidebarBtn.setOnAction(e ->
            mc.toggleSidebarVisible(toggleSidebarBtn.isSelected()));

        // Preview-pane toggle — same role as the View menu's "Preview Pane"
        // CheckMenuItem; initial state from AppPreferences.
        ToggleButton togglePreviewBtn = new ToggleButton(Messages.t("toolbar.preview"));
        togglePreviewBtn.setSelected(com.sytera.cullstack.util.AppPreferences.isPreviewPane());
        togglePreviewBtn.setTooltip(new Tooltip(Messages.t("toolbar.preview_tooltip")));
        togglePreviewBtn.setOnAction(e ->
            mc.togglePreviewPane(togglePreviewBtn.isSelected()));

        // Split-grid toggle — same role as the View menu's split-grid item.
        mc.splitBtn = new ToggleButton(Messages.t("toolbar.split"));
        mc.splitBtn.setSelected(AppPreferences.isSplitGrid());
        mc.splitBtn.setTooltip(new Tooltip(Messages.t("toolbar.split_tooltip")));
        mc.splitBtn.setOnAction(e -> mc.toggleSplitGrid(mc.splitBtn.isSelected()));
        bindDisableTo(mc.splitBtn, FeatureGate::splitGrid);

        // Include-subfolders toggle, kept in sync with the hidden recursive
        // checkbox that drives the actual reload.
        mc.filter.subfoldersBtn = new ToggleButton(Messages.t("toolbar.include_subfolders"));
        mc.filter.subfoldersBtn.setTooltip(new Tooltip(Messages.t("toolbar.include_subfolders_tooltip")));
        // Starts off whatever the pane's current recursive state is. The hidden box mirrors it
        // from here on.
        mc.filter.subfoldersBtn.setSelected(false);
        bindDisableTo(mc.filter.subfoldersBtn, FeatureGate::subfolderWalk);
        mc.filterRecursiveBox = new CheckBox();
        // The box is invisible and unmanaged, so it takes up no layout space but stays in the
        // toolbar as the control that drives the reload.
        mc.filterRecursiveBox.setVisible(false);
        mc.filterRecursiveBox.setManaged(false);
        // The two listeners mirror each other. The inequality checks stop the endless
        // back-and-forth that would otherwise happen as each one sets the other.
        mc.filter.subfoldersBtn.selectedProperty().addListener((obs, old, val) -> {
            if (mc.filterRecursiveBox.isSelected() != val) mc.filterRecursiveBox.setSelected(val);
        });
        mc.filterRecursiveBox.selectedProperty().addListener((obs, old, val) -> {
            // Mirroring happens before the syncing check, so the toolbar button follows the hidden
            // box even during a guarded revert.
            if (mc.filter.subfoldersBtn.isSelected() != val) mc.filter.subfoldersBtn.setSelected(val);
            if (mc.syncingFilterBar) return;
            // Locked feature: revert the box without reloading.
            if (val && !FeatureGate.subfolderWalk()) {
                mc.syncingFilterBar = true;
                try {
                    mc.filterRecursiveBox.setSelected(false);
                } finally {
                    mc.syncingFilterBar = false;
                }
                return;
            }
            PaneState s = mc.activePane();
            s.setRecursive(val);
            mc.loadGridFromSource(s);
            // Deferred so the address bar refreshes only after this listener, and the reload it
            // started, have returned.
            Platform.runLater(mc::refreshAddressBar);
        });

        // Thumbnail size slider; the grid is resized once dragging pauses.
        mc.filterSizeSlider = new Slider(80, 230, AppPreferences.getThumbnailSize());
        mc.filterSizeSlider.setTooltip(new Tooltip(Messages.t("toolbar.size_tooltip")));
        mc.filterSizeSlider.setPrefWidth(120);
        mc.filterSizeSlider.setShowTickMarks(false);
        mc.filterSizeSlider.setShowTickLabels(false);
        PauseTransition sizeDebounce = new PauseTransition(Duration.millis(80));
        sizeDebounce.setOnFinished(e -> {
            // Also skipped under the syncing flag, in case the flag was raised again by the time
            // the pause ended.
            if (mc.syncingFilterBar) return;
            double size = mc.filterSizeSlider.getValue();
            GridView<?> grid = mc.activePane().grid();
            if (grid != null) {
                grid.setCellWidth(size);
                grid.setCellHeight(size);
            }
            // The cell size keeps its fractional value, but the preference is saved as a rounded
            // int, for example 152.6 is stored as 153.
            AppPreferences.setThumbnailSize((int) Math.round(size));
        });
        mc.filterSizeSlider.valueProperty().addListener((obs, old, val) -> {
            if (mc.syncingFilterBar) return;
            // playFromStart restarts the 80 ms pause on every change. The grid is resized only
            // once the value has stayed still for 80 ms, not on every drag step.
            sizeDebounce.playFromStart();
        });

        // Activities indicator. Tracks the count of file operations and
        // background activities and pulses while any are in flight. A click
        // shows a popup with one row per tracked op — each file-op row
        // carries its own progress bar and a "Show" button that reopens that
        // op's FileOpProgressDialog if the user dismissed it.
        Button activitiesBtn = new Button("⇅");
        activitiesBtn.setTooltip(new Tooltip(Messages.t("toolbar.activities_tooltip")));
        // One pulse cycle lasts 1.1 s: bright blue at 0 s, pale blue at 0.55 s, bright blue again
        // at 1.1 s. It repeats with no end until stopped.
        javafx.animation.Timeline spinnerTl = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                        javafx.util.Duration.ZERO,
                        e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")),
                new javafx.animation.KeyFrame(
                        javafx.util.Duration.seconds(0.55),
                        e -> activitiesBtn.setStyle("-fx-text-fill: #bcdcff; -fx-font-weight: bold;")),
                new javafx.animation.KeyFrame(
                        javafx.util.Duration.seconds(1.1),
                        e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")));
        spinnerTl.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        Runnable updateActivitiesIndicator = () -> {
            // The count adds file operations and background activities. For example, 2 copies plus
            // 1 indexing job shows "⇅ 3".
            int n = mc.activeFileOps.size() + mc.backgroundActivities.size();
            activitiesBtn.setText(n > 0 ? "⇅ " + n : "⇅");
            // The button pulses while at least one op is in flight, sits
            // muted otherwise.
            if (n > 0) {
                // The pulse is started only when it isn't already running. A list change while it
                // is running then doesn't jump the pulse back to its first frame.
                if (spinnerTl.getStatus() != javafx.animation.Animation.Status.RUNNING) {
                    spinnerTl.playFromStart();
                }
            } else {
                spinnerTl.stop();
                // Stopping the timeline leaves the style of whatever frame ran last, so the inline
                // style is cleared by hand.
                activitiesBtn.setStyle("");
            }
        };
        // Run once so the button is right even if operations were already listed before the
        // listeners were added.
        updateActivitiesIndicator.run();
        mc.activeFileOps.addListener(
                (javafx.collections.ListChangeListener<
                        MainController.FileOpProgressDialog>) c -> updateActivitiesIndicator.run());
        mc.backgroundActivities.addListener(
                (javafx.collections.ListChangeListener<
                        com.sytera.cullstack.ui.BackgroundActivity>) c -> updateActivitiesIndicator.run());

        // Popup with one row per active op. A Popup lets the rows hold their
        // own controls (buttons, progress bars). Rebuilt on each open.
        Popup activitiesPopup = new Popup();
        // Auto-hide closes the popup on an outside click or on focus loss.
        activitiesPopup.setAutoHide(true);
        VBox popupBox = new VBox(8);
        popupBox.setPadding(new Insets(12));
        popupBox.setPrefWidth(340);
        popupBox.setStyle("-fx-background-color: #2b2b2b;"
                + "-fx-background-radius: 8;"
                + "-fx-border-color: rgba(255,255,255,0.12);"
                + "-fx-border-radius: 8;"
                + "-fx-border-width: 1;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 16, 0.3, 0, 4);");
        activitiesPopup.getContent().add(popupBox);

        Runnable rebuildPopupContent = () -> {
            // The popup is rebuilt from scratch each time, so rows for finished operations drop
            // out and new ones show up.
            popupBox.getChildren().clear();
            if (mc.activeFileOps.isEmpty() && mc.backgroundActivities.isEmpty()) {
                Label empty = new Label(Messages.t("activities.none"));
                empty.setStyle("-fx-text-fill: #888; -fx-font-style: italic;");
                popupBox.getChildren().add(empty);
                return;
            }
            for (MainController.FileOpProgressDialog dlg : mc.activeFileOps) {
                Label title = new Label(dlg.summaryText());
                title.setStyle("-fx-text-fill: #e6e6e6; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                Label count = new Label();
                count.textProperty().bind(dlg.countTextProperty());
                count.setStyle("-fx-text-fill: #999; -fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar(0);
                bar.progressProperty().bind(dlg.overallProgressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(bar, Priority.ALWAYS);
                Button showBtn = new Button(Messages.t("activities.show"));
                showBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 10;");
                // The popup is hidden after reopening so it doesn't stay on top of the dialog it
                // just brought back.
                showBtn.setOnAction(e -> { dlg.reopen(); activitiesPopup.hide(); });
                HBox row2 = new HBox(8, bar, showBtn);
                row2.setAlignment(Pos.CENTER_LEFT);
                VBox row = new VBox(3, title, count, row2);
                popupBox.getChildren().add(row);
            }
            // Non-file-op activities. Same visual treatment — title + live
            // status + progress. No Show button; these have no dialog to
            // reopen.
            for (com.sytera.cullstack.ui.BackgroundActivity act : mc.backgroundActivities) {
                Label title = new Label(act.title());
                title.setStyle("-fx-text-fill: #e6e6e6; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                title.setWrapText(true);
                Label status = new Label();
                status.textProperty().bind(act.statusProperty());
                status.setStyle("-fx-text-fill: #999; -fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar();
                bar.progressProperty().bind(act.progressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                VBox row = new VBox(3, title, status, bar);
                popupBox.getChildren().add(row);
            }
        };
        // Listeners keep the popup live if ops or activities start/finish
        // while it's open.
        mc.activeFileOps.addListener(
                (javafx.collections.ListChangeListener<
                        MainController.FileOpProgressDialog>) c -> { if (activitiesPopup.isShowing()) rebuildPopupContent.run(); });
        mc.backgroundActivities.addListener(
                (javafx.collections.ListChangeListener<
                        com.sytera.cullstack.ui.BackgroundActivity>) c -> { if (activitiesPopup.isShowing()) rebuildPopupContent.run(); });

        activitiesBtn.setOnAction(e -> {
            // A click while the popup is open closes it, so the same button opens and closes it.
            if (activitiesPopup.isShowing()) { activitiesPopup.hide(); return; }
            rebuildPopupContent.run();
            javafx.geometry.Bounds b = activitiesBtn.localToScreen(activitiesBtn.getBoundsInLocal());
            // The popup is placed in screen coordinates, left-aligned with the button and 4 px
            // below its bottom edge.
            activitiesPopup.show(activitiesBtn, b.getMinX(), b.getMaxY() + 4);
        });

        return new ToolBar(
                homeBtn, backBtn, refreshBtn, new Separator(),
                mc.addressBar, new Separator(),
                mc.filterTextSearch,
                clearFilterBtn,
                saveFilterBtn,
                new Separator(),
                toggleSidebarBtn,
                mc.splitBtn,
                togglePreviewBtn,
                new Separator(),
                mc.filterSizeSlider, new Separator(),
                activitiesBtn,
                // Hidden; mirrors the include-subfolders toggle.
                mc.filterRecursiveBox);
    }

    /** Batch context menu — empty-space right-click or right-click on a row not in the current multi-selection. Operates on {@link PaneState#selected()}. */
    ContextMenu buildBatchContextMenu( PaneState s) {
        int n = s.selected().size();
        // An empty selection gets an empty menu instead of a menu full of actions with nothing to
        // act on.
        if (n == 0) return scaledMenu();
        FileItem anchor = s.getLastSelection();
        // The last clicked item is the primary one only if it is still selected. Otherwise the
        // first item from the selection's iterator is used, and which item that is depends on the
        // selection set's iteration order.
        FileItem primary = (anchor != null && s.selected().contains(anchor))
                ? anchor
                : s.selected().iterator().next();
        boolean single = (n == 1);
        // Example for 3 selected items: the suffix is " 3 " plus the plural word, and the dialog
        // suffix is " (3)". Both are empty when exactly one item is selected.
        String suffix      = single ? "" : " " + n + " " + Messages.t("context.items_plural");
        String dialogSuffix = single ? "" : " (" + n + ")";

        // One read-only item is enough to disable every entry that changes or removes the
        // selection. Copy and Copy to stay enabled because they leave the sources untouched.
        boolean anyReadOnly = s.selected().stream().anyMatch(f -> mc.isReadOnlyItem(f));

        // Row order: Open With, Cut/Copy/Paste, Copy to/Move to/Duplicate,
        // Rename; Delete goes at the bottom.
        MenuItem openWith      = mi("↗", Messages.t("context.open_with"));
        MenuItem cut           = mi("✂", Messages.t("context.cut")         + suffix);
        MenuItem copy          = mi("⎘", Messages.t("context.copy")        + suffix);
        MenuItem pasteInto     = mi("⇲", Messages.t("context.paste"));
        MenuItem copyToBS      = mi("⇨", Messages.t("context.copy_to")     + dialogSuffix);
        MenuItem moveToBS      = mi("↪", Messages.t("context.move_to")     + dialogSuffix);
        MenuItem duplicate     = mi("⎘", Messages.t("context.duplicate")  + suffix);
        MenuItem rename        = mi("✎", Messages.t("context.rename"));
        MenuItem deleteBatch   = mi("✕", Messages.t("context.delete")     + suffix);

        openWith.setDisable(!single);
        rename.setDisable(!single || anyReadOnly);
        cut.setDisable(anyReadOnly);
        moveToBS.setDisable(anyReadOnly);
        duplicate.setDisable(anyReadOnly);
        deleteBatch.setDisable(anyReadOnly);
        pasteInto.setDisable(!mc.fileOps.hasClipboard());

        openWith.setOnAction(e -> mc.handleOpenExternal(primary));
        cut.setOnAction(e -> mc.fileActions.handleCut(mc.effectiveSelection( s)));
        copy.setOnAction(e -> mc.fileActions.handleCopy(mc.effectiveSelection( s)));
        pasteInto.setOnAction(e -> mc.fileActions.handlePasteInto(null, s));
        copyToBS.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(true, s));
        moveToBS.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(false, s));
        duplicate.setOnAction(e -> mc.fileActions.batchDuplicate(s));
        rename.setOnAction(e -> mc.fileActions.handleRename(primary));
        deleteBatch.setOnAction(e -> mc.batchDelete(mc.effectiveSelection( s), s));

        // "Compare Selected" — opens the compare view over the compare
        // candidates. Up to 4 it is active; beyond that it shows greyed with
        // the capped label; with fewer than 2 it is omitted.
        MenuItem compareSelectedItem = null;
        {
            // Compare entry rules: 2 to 4 candidates give an active entry, 5 or more give a
            // disabled entry with the capped label, and 0 or 1 give no entry.
            long compareCount = mc.compareCandidates(s).size();
            if (compareCount >= 2) {
                if (compareCount <= 4) {
                    compareSelectedItem = mi("⇆", Messages.t("compare.menu", compareCount));
                    compareSelectedItem.setOnAction(e -> mc.openCompareView(s));
                } else {
                    compareSelectedItem = mi("⇆", Messages.t("compare.menu_capped", compareCount));
                    compareSelectedItem.setDisable(true);
                }
            }
        }

        // "Rename from prompt…", "Rename with template…" and "Export…" are
        // only injected when at least one selected item is a non-directory
        // image backed by a local file.
        MenuItem renameFromPromptItem = null;
        MenuItem renameWithTemplateItem = null;
        MenuItem exportItem = null;
        // Only non-directory images with a local file are counted, so a selection of folders or
        // remote files gets no rename-from-prompt, template-rename or export entries.
        long imageCount = s.selected().stream()
                .filter(f -> !f.isDirectory() && f.isImage()
                        && f.getLocalFile() != null)
                .count();
        if (imageCount >= 1) {
            String renameLabel = imageCount == 1
                    ? Messages.t("context.rename_from_prompt")
                    : Messages.t("context.rename_n_from_prompt", imageCount);
            renameFromPromptItem = mi("✦", renameLabel);
            renameFromPromptItem.setOnAction(
                    e -> mc.batchRenameFromPrompt(s));
            String templateRenameLabel = imageCount == 1
                    ? Messages.t("context.rename_with_template")
                    : Messages.t("context.rename_n_with_template", imageCount);
            renameWithTemplateItem = mi("❖", templateRenameLabel);
            renameWithTemplateItem.setOnAction(
                    e -> mc.openTemplateRenameDialog(s));
            bindDisableTo(renameWithTemplateItem, FeatureGate::templateRename);
            String exportLabel = imageCount == 1
                    ? Messages.t("context.export_image")
                    : Messages.t("context.export_n_images", imageCount);
            exportItem = mi("↥", exportLabel);
            exportItem.setOnAction(
                    e -> mc.openExportDialog(s));
            bindDisableTo(exportItem, FeatureGate::exportPipeline);
        }
        // "Tags…" — open the tag editor over the current selection
        // (skipping directories, parent-nav and header rows). Gated by the
        // tags feature.
        MenuItem tagsItem = null;
        long taggableCount = s.selected().stream()
                .filter(f -> !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                // Only items that have a usable stable key can carry tags.
                .filter(f -> {
                    String k = StableKey.of(f);
                    return k != null && !k.isEmpty();
                })
                .count();
        if (taggableCount >= 1) {
            // With one item selected, taggableCount can only be 1 here, so the plain label is
            // used.
            String tagsLabel = single
                    ? Messages.t("context.tags")
                    : Messages.t("context.tags_n", taggableCount);
            tagsItem = mi("◆", tagsLabel);
            tagsItem.setOnAction(e -> mc.openTagsDialog(s));
            bindDisableTo(tagsItem, FeatureGate::tags);
        }
        // "Edit Comment…" — single-photo comment editor.
        MenuItem editCommentItem = null;
        // The primary item's null check and type checks limit the comment editor to a single
        // selected file that is neither a directory nor a parent-nav row.
        if (single && primary != null
                && !primary.isDirectory() && !primary.isParentNav()) {
            editCommentItem = mi("✎", Messages.t("context.edit_comment"));
            editCommentItem.setOnAction(e -> mc.openEditCommentDialog(primary));
            bindDisableTo(editCommentItem, FeatureGate::comments);
        }
        // "Photo Info…" — for single and multi selections of file rows.
        MenuItem photoInfoItem = null;
        {
            java.util.List<FileItem> infoItems = s.selected().stream()
                    .filter(f -> f != null && !f.isDirectory()
                            && !f.isParentNav() && !f.isHeader())
                    .toList();
            if (!infoItems.isEmpty()) {
                String label = single
                        ? Messages.t("context.photo_info")
                        : Messages.t("context.photo_info_n", infoItems.size());
                photoInfoItem = mi("ⓘ", label);
                photoInfoItem.setOnAction(
                        e -> new PhotoInfoDialog(mc)
                                .open(s, infoItems));
            }
        }
        // Single-item "Info…"; omitted for multi-selections.
        MenuItem infoItem = null;
        if (single && primary != null) {
            infoItem = mi("ⓘ", Messages.t("context.info"));
            infoItem.setOnAction(e -> mc.showInfoDialog(primary));
        }
        // "Export Collection…" — for selected non-directory items backed by
        // a local file. Label tracks the count like the other batch entries.
        MenuItem exportCollectionItem = null;
        long collectable = s.selected().stream()
                .filter(f -> !f.isDirectory() && f.getLocalFile() != null)
                .count();
        if (collectable >= 1) {
            String label;
            if (single && primary != null) {
                label = Messages.t("context.export_named", primary.getName());
            } else {
                label = Messages.t("context.export_collection_n", collectable);
            }
            exportCollectionItem = mi("↥", label);
            exportCollectionItem.setOnAction(e -> mc.exportCollection(s));
        }
        // "Compress …" — zip the selected items. Works for single and multi
        // selections.
        MenuItem compressItem = mi("⊟", single && primary != null
                ? Messages.t("context.compress_named", primary.getName())
                : Messages.t("context.compress_n", n));
        // The selection is copied when the entry is clicked, not when the menu is built, so the
        // zip gets the selection at click time. The label still shows the count from build time.
        compressItem.setOnAction(e -> mc.fileActions.compressSelectionToZip(
                new java.util.ArrayList<>(s.selected())));
        bindDisableTo(compressItem, FeatureGate::zipCompress);
        // "Convert To …" — single-file image conversion to the user's
        // preferred format.
        MenuItem convertItem = null;
        if (single && primary != null && primary.isImage()
                && primary.isLocal() && primary.getLocalFile() != null) {
            String pref = com.sytera.cullstack.util.AppPreferences.getConvertFormat();
            String ext = primary.getName().toLowerCase();
            // lastIndexOf returns -1 when there is no dot, so the whole lowercased name becomes
            // the extension. For example, "IMG_01.JPEG" gives "jpeg", and "README" gives "readme".
            String curExt = ext.substring(ext.lastIndexOf('.') + 1);
            // Hide the entry when the file is already in the
            // preferred format (converting jpg → jpg is a no-op).
            if (!curExt.equals(pref) && !(pref.equals("jpg") && curExt.equals("jpeg"))) {
                // The preference is fixed at menu-build time, so changing the preference while the
                // menu is open doesn't change the target.
                final String targetFormat = pref;
                convertItem = mi("⇄", Messages.t("context.convert_to", pref.toUpperCase()));
                convertItem.setOnAction(e -> mc.handleConvert(primary, targetFormat));
            }
        }
        ContextMenu m = scaledMenu();
        m.getItems().add(openWith);
        m.getItems().addAll(new SeparatorMenuItem(), cut, copy, pasteInto);
        m.getItems().addAll(new SeparatorMenuItem(), copyToBS, moveToBS, duplicate);
        m.getItems().addAll(new SeparatorMenuItem(), rename);
        if (renameFromPromptItem != null) {
            // Both rename entries are created in the same block, so a non-null prompt entry means
            // the template entry is non-null too.
            m.getItems().addAll(renameFromPromptItem, renameWithTemplateItem);
        }
        // Tags / Comment / Photo Info / Info: collected into an
        // informational group right after rename, behind one separator.
        List<MenuItem> infoGroup = new ArrayList<>();
        if (tagsItem != null) infoGroup.add(tagsItem);
        if (editCommentItem != null) infoGroup.add(editCommentItem);
        if (photoInfoItem != null) infoGroup.add(photoInfoItem);
        if (infoItem != null) infoGroup.add(infoItem);
        // The separator is added only when at least one informational entry exists, so an empty
        // group never leaves two separators in a row.
        if (!infoGroup.isEmpty()) {
            m.getItems().add(new SeparatorMenuItem());
            m.getItems().addAll(infoGroup);
        }
        if (compareSelectedItem != null) {
            m.getItems().addAll(new SeparatorMenuItem(), compareSelectedItem);
        }
        // Output actions: Compress, Export Collection, Export, Convert.
        m.getItems().add(new SeparatorMenuItem());
        m.getItems().add(compressItem);
        if (exportCollectionItem != null) m.getItems().add(exportCollectionItem);
        if (exportItem != null)       m.getItems().add(exportItem);
        if (convertItem != null)      m.getItems().add(convertItem);
        // Stack entries for the selection.
        mc.addStackContextMenu(m, s, primary, single);
        m.getItems().addAll(new SeparatorMenuItem(), deleteBatch);

        // AI Photo Correction submenu, anchored on the first selected image;
        // omitted when buildAiCorrectionMenu returns null.
        FileItem aiBatchAnchor = s.selected().stream()
                .filter(f -> f != null && !f.isDirectory() && f.isImage())
                .findFirst()
                .orElse(null);
        if (aiBatchAnchor != null) {
            Menu aiMenu = mc.buildAiCorrectionMenu(aiBatchAnchor, s);
            if (aiMenu != null) {
                m.getItems().addAll(new SeparatorMenuItem(), aiMenu);
            }
        }
        return m;
    }

    // ===== Context menu (right-click) — same ops, applied to one item =====

    ContextMenu buildThumbnailContextMenu(FileItem item,  PaneState s) {
        MenuItem openWith     = mi("↗", Messages.t("context.open_with"));
        // "Open in New Tab" — only present for folders whose source is
        // writable.
        MenuItem openInNewTab = null;
        // Parent-nav rows are excluded even though they are directories, so "Open in New Tab" only
        // appears for real folders on a writable source.
        if (item.isDirectory() && !item.isParentNav()
                && com.sytera.cullstack.service.RemoteBackends.isWritable(item.getSource())) {
            openInNewTab = mi("⧉", Messages.t("context.open_new_tab"));
            openInNewTab.setOnAction(e -> mc.openItemInNewTab(item, s));
        }
        MenuItem cut       = mi("✂", Messages.t("context.cut"));
        MenuItem copy      = mi("⎘", Messages.t("context.copy"));
        MenuItem paste     = mi("⇲", Messages.t("context.paste"));
        MenuItem copyTo    = mi("⇨", Messages.t("context.copy_to"));
        MenuItem moveTo    = mi("↪", Messages.t("context.move_to"));
        MenuItem duplicate = mi("⎘", Messages.t("context.duplicate"));
        MenuItem rename    = mi("✎", Messages.t("context.rename"));
        MenuItem delete    = mi("✕", Messages.t("context.delete"));
        // Paste needs a clipboard; modifying entries are disabled for
        // read-only items.
        paste.setDisable(!mc.fileOps.hasClipboard());
        // Read-only is checked for this single item only. Copy and Copy to stay enabled because
        // they don't change the source.
        boolean ro = mc.isReadOnlyItem(item);
        cut.setDisable(ro);
        moveTo.setDisable(ro);
        duplicate.setDisable(ro);
        rename.setDisable(ro);
        delete.setDisable(ro);
        openWith.setOnAction(e -> mc.handleOpenExternal(item));
        cut.setOnAction(e -> mc.fileActions.handleCut(item));
        copy.setOnAction(e -> mc.fileActions.handleCopy(item));
        // Here the right-clicked item is passed as the paste target, unlike the batch menu, which
        // passes null.
        paste.setOnAction(e -> mc.fileActions.handlePasteInto(item, s));
        copyTo.setOnAction(e -> mc.fileActions.handleCopyTo(item));
        moveTo.setOnAction(e -> mc.fileActions.handleMove(item));
        duplicate.setOnAction(e -> mc.fileActions.handleDuplicate(item));
        rename.setOnAction(e -> mc.fileActions.handleRename(item));
        delete.setOnAction(e -> mc.fileActions.handleDelete(item));
        // "Convert To …" — same gate as the multi-selection branch above;
        // only the user's preferred format surfaces.
        MenuItem convertItem = null;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            String pref = com.sytera.cullstack.util.AppPreferences.getConvertFormat();
            String ext = item.getName().toLowerCase();
            String curExt = ext.substring(ext.lastIndexOf('.') + 1);
            // Same rule as the batch menu: the entry is hidden when the file is already in the
            // preferred format, and "jpeg" counts as "jpg".
            if (!curExt.equals(pref) && !(pref.equals("jpg") && curExt.equals("jpeg"))) {
                final String targetFormat = pref;
                convertItem = mi("⇄", Messages.t("context.convert_to", pref.toUpperCase()));
                convertItem.setOnAction(e -> mc.handleConvert(item, targetFormat));
            }
        }
        ContextMenu m = scaledMenu();
        m.getItems().add(openWith);
        if (openInNewTab != null) m.getItems().add(openInNewTab);
        m.getItems().addAll(new SeparatorMenuItem(), cut, copy, paste);
        m.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, duplicate);
        m.getItems().addAll(new SeparatorMenuItem(), rename);
        // Convert sits right after rename so Delete stays at the bottom.
        if (convertItem != null) {
            m.getItems().addAll(new SeparatorMenuItem(), convertItem);
        }
        m.getItems().addAll(new SeparatorMenuItem(), delete);

        // AI Photo Correction submenu; omitted when buildAiCorrectionMenu
        // returns null.
        Menu aiMenu = mc.buildAiCorrectionMenu(item, s);
        if (aiMenu != null) {
            m.getItems().addAll(new SeparatorMenuItem(), aiMenu);
        }

        return m;
    }


}
