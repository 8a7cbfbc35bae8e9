/*
 * Builds the JavaFX chrome around the main window: a scene-wide key filter, the menu bar, the
 * toolbar, and the context menus for a grid selection, a single thumbnail and trash items. Every
 * handler delegates to MainController through mc, and several widgets created here are written
 * back into mc fields so controller code can read and update them later. The toolbar listeners
 * share mc.syncingFilterBar as a guard: while it is true, changes to the search pills, text field,
 * subfolder box and size slider are not written to the pane or reapplied. Context menus are
 * rebuilt on each call, so their enabled and disabled states are a snapshot of the selection at
 * build time.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CompanionIndex;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.ConfigureColumnsDialog;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.GridView;

/**
 * Application chrome: the global keyboard shortcuts, the menu bar, the toolbar and
 * the grid context menus. Reaches back into {@link MainController} via {@code mc}
 * for its state, actions and the toolbar widgets created here.
 */
final class AppChrome {

    /**
     * The controller that owns all state read or changed here; this class keeps no other fields.
     */
    private final MainController mc;

    /**
     * Only stores the controller; nothing is built until one of the build or install methods is
     * called.
     */
    AppChrome(MainController mc) {
        this.mc = mc;
    }

    /**
     * Adds a KEY_PRESSED event filter, which runs before the focused node's own handlers. Esc is
     * checked first and needs no modifier; every other shortcut requires the platform shortcut key
     * (Cmd on macOS, Ctrl elsewhere). Undo and redo are consumed even inside text fields, but
     * copy, cut and paste give way to a focused text control.
     */
    void installGlobalShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
            // Esc cancels an in-flight load (preview spinner up or thumbnails queued).
            // Skipped while a text field owns the key so Esc still works there.
            if (evt.getCode() == KeyCode.ESCAPE
                    && !(scene.getFocusOwner() instanceof TextInputControl)) {
                // A load counts as in flight either when the spinner is already showing or when
                // its delay timer is still running, so Esc also cancels during the short gap
                // before the spinner appears.
                boolean loading = mc.previewSpinner != null
                        && (mc.previewSpinner.isVisible()
                            || (mc.previewSpinnerDelay != null
                                && mc.previewSpinnerDelay.getStatus() == javafx.animation.Animation.Status.RUNNING));
                // A positive counter of queued thumbnail loads is enough to make Esc cancel, even
                // when no preview is loading.
                boolean thumbs = mc.pendingThumbnails.get() > 0;
                if (loading || thumbs) {
                    mc.cancelPendingLoads();
                    // The event is consumed only when something was actually cancelled; otherwise
                    // it keeps travelling to the focused node.
                    evt.consume();
                }
                // Esc always returns here, so it never reaches the shortcut handling below, even
                // when Cmd or Ctrl is held with it.
                return;
            }
            // Every branch below needs the shortcut modifier; plain letter keys pass through
            // untouched.
            if (!evt.isShortcutDown()) return;
            // Cmd/Ctrl+Z undo, Cmd/Ctrl+Shift+Z redo — work regardless of focus.
            if (evt.getCode() == KeyCode.Z) {
                UndoStack us = UndoStack.get();
                // Shift picks the direction: Shortcut+Shift+Z redoes and Shortcut+Z undoes, both
                // on the shared UndoStack instance.
                if (evt.isShiftDown()) us.redo(); else us.undo();
                evt.consume();
                return;
            }
            // Cmd+C / Cmd+X / Cmd+V — but NOT when focus is in a text field, so the
            // real text cut/copy/paste still works there.
            if (scene.getFocusOwner() instanceof TextInputControl) return;
            // Keys other than C, X and V are left unconsumed, so menu accelerators such as
            // Shortcut+F for culling mode still fire.
            switch (evt.getCode()) {
                // Cut and copy act on the active pane's effective selection, which the controller
                // works out when the key is pressed.
                case C -> { mc.fileActions.handleCopy(mc.effectiveSelection(mc.activePane())); evt.consume(); }
                case X -> { mc.fileActions.handleCut(mc.effectiveSelection(mc.activePane())); evt.consume(); }
                // Paste passes null as the target item, the same call the batch context menu's
                // Paste makes; the thumbnail menu passes the clicked item instead.
                case V -> { mc.fileActions.handlePasteInto(null, mc.activePane()); evt.consume(); }
            }
        });
    }

    /**
     * Builds the File, Connection, View, Tools, AI and Help menus. Each entry comes from
     * MainController.mi(glyph, label) and delegates its action to the controller. Feature gates
     * are bound through bindDisableTo with a FeatureGate method reference: the Connection and AI
     * menus are gated as a whole, and Tools items one by one. The split-grid check item and the
     * Live Ingest item are stored in mc so other code can update them.
     */
    MenuBar buildMenuBar() {
        // File menu
        MenuItem openFile = MainController.mi("\u2398", Messages.t("menu.file.open_file"));
        openFile.setOnAction(e -> mc.chooseAndOpenFile());

        MenuItem openFolder = MainController.mi("\u2295", Messages.t("menu.file.open_folder"));
        openFolder.setOnAction(e -> mc.chooseDirectory());

        MenuItem exitItem = MainController.mi("\u23fb", Messages.t("menu.exit"));
        exitItem.setOnAction(e -> mc.handleExit());

        MenuItem gphotos = MainController.mi("\u21a7", Messages.t("menu.file.import_google_photos"));
        gphotos.setOnAction(e -> mc.imports.importFromGooglePhotos());

        MenuItem androidImport = MainController.mi("\u21a7", Messages.t("menu.file.import_android_phone"));
        androidImport.setOnAction(e -> mc.imports.importFromAndroidPhone());

        MenuItem iphoneImport = MainController.mi("\u21a7", Messages.t("menu.file.import_iphone_ipad"));
        iphoneImport.setOnAction(e -> mc.imports.importFromAndroidPhone());

        // The Google Photos item is created first but placed after the two phone imports in the
        // menu.
        Menu fileMenu = new Menu(Messages.t("menu.file"));
        fileMenu.getItems().addAll(openFile, openFolder, new SeparatorMenuItem(),
                                   androidImport, iphoneImport, gphotos, new SeparatorMenuItem(),
                                   exitItem);

        // Connection menu — cloud/SSH backends, disabled as a group by the
        // cloudBackends feature gate.
        MenuItem connManage = MainController.mi("\u2699", Messages.t("menu.connection.manage"));
        connManage.setOnAction(e -> mc.openConnectionManager());

        MenuItem connQuick = MainController.mi("\u21c4", Messages.t("menu.connection.connect_to_server"));
        connQuick.setOnAction(e -> mc.connectToServer());

        MenuItem connDisconnect = MainController.mi("\u2298", Messages.t("menu.connection.disconnect_all"));
        connDisconnect.setOnAction(e -> mc.disconnectAll());

        // Help / debug reference for SSH connections.
        MenuItem connDebug = MainController.mi("\u24d8", Messages.t("menu.connection.ssh_debug"));
        connDebug.setOnAction(e -> mc.showSSHDebugHelp());

        Menu connMenu = new Menu(Messages.t("menu.connection"));
        connMenu.getItems().addAll(connManage, connQuick, connDisconnect,
                                   new SeparatorMenuItem(), connDebug);
        // Binding the whole Menu disables all four connection entries and the SSH help item
        // together.
        MainController.bindDisableTo(connMenu, FeatureGate::cloudBackends);

        // View menu
        MenuItem toggleDark = MainController.mi("\u263e", Messages.t("menu.view.toggle_dark"));
        toggleDark.setOnAction(e -> {
            // The current preference is read, inverted, saved and then applied, so the saved value
            // and the displayed theme stay the same after each click.
            boolean cur = AppPreferences.isDarkMode();
            boolean next = !cur;
            AppPreferences.setDarkMode(next);
            mc.applyTheme(next);
        });

        MenuItem viewRefresh = MainController.mi("\u21bb", Messages.t("menu.view.refresh"));
        // F5 with no modifier refreshes; the global key filter ignores keys without the shortcut
        // modifier, so this accelerator is not intercepted.
        viewRefresh.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        viewRefresh.setOnAction(e -> mc.refresh());

        javafx.scene.control.CheckMenuItem viewPreviewPane = MainController.cmi("\u25eb", Messages.t("menu.view.preview_pane"));
        // The check state starts from the saved preference, and each click passes the new state to
        // togglePreviewPane.
        viewPreviewPane.setSelected(AppPreferences.isPreviewPane());
        viewPreviewPane.setOnAction(e -> mc.togglePreviewPane(viewPreviewPane.isSelected()));

        // Side-by-side dual-grid view. Mirrors the toolbar "Split" toggle.
        mc.splitGridToggle = MainController.cmi("\u2af4", Messages.t("menu.view.split_grid"));
        mc.splitGridToggle.setSelected(AppPreferences.isSplitGrid());
        mc.splitGridToggle.setOnAction(e -> mc.toggleSplitGrid(mc.splitGridToggle.isSelected()));
        MainController.bindDisableTo(mc.splitGridToggle, FeatureGate::splitGrid);

        MenuItem cullingModeItem = MainController.mi("\u25ce", Messages.t("menu.view.culling_mode"));
        // Shortcut+F reaches this accelerator because the global filter consumes only Z, C, X and
        // V with the shortcut key.
        cullingModeItem.setAccelerator(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN));
        cullingModeItem.setOnAction(e -> mc.openCullingMode(mc.activePane()));

        MenuItem slideshowItem = MainController.mi("\u25b6", Messages.t("menu.view.slideshow"));
        slideshowItem.setOnAction(e -> mc.openSlideshow(mc.activePane()));

        MenuItem configColumnsUnified = MainController.mi("\u2afc", Messages.t("menu.view.configure_columns"));
        configColumnsUnified.setOnAction(e -> {
            // activeGridPane is an index that is passed to both the dialog and its label; the view
            // mode is reapplied only when the dialog returns true.
            int ap = mc.activeGridPane;
            if (ConfigureColumnsDialog.show(ap, Messages.t("dialog.columns.pane_label", ap))) {
                mc.applyViewMode(mc.activePane());
            }
        });

        MenuItem panicItem = MainController.mi("\u25a8", Messages.t("menu.view.blank_screen"));
        // The blank-screen accelerator uses the key defined by PanicBlank, with no modifier.
        panicItem.setAccelerator(new KeyCodeCombination(PanicBlank.KEY));
        panicItem.setOnAction(e -> mc.setPanicBlank(true));

        Menu viewMenu = new Menu(Messages.t("menu.view"));
        viewMenu.getItems().addAll(
                viewRefresh,
                new SeparatorMenuItem(),
                viewPreviewPane,
                mc.splitGridToggle,
                cullingModeItem,
                slideshowItem,
                new SeparatorMenuItem(),
                panicItem,
                new SeparatorMenuItem(),
                configColumnsUnified,
                new SeparatorMenuItem(),
                toggleDark);

        // Tools menu — items are gated individually rather than as a whole menu.
        MenuItem tback = MainController.mi("\u21c5", Messages.t("menu.tools.backup"));
        tback.setOnAction(e -> mc.runBackupDialog());

        MenuItem scrubItem = MainController.mi("\u2702", Messages.t("menu.tools.scrub_exif"));
        scrubItem.setOnAction(e -> mc.openScrubExifDialog(mc.activePane()));

        MenuItem fixDatesItem = MainController.mi("\u25f7", Messages.t("menu.tools.fix_dates"));
        fixDatesItem.setOnAction(e -> mc.repairFileDatesAction());

        // "Live Ingest" toggles: stops a running ingest, otherwise opens the dialog.
        mc.ingestMenuItem = MainController.mi("\u21e5", Messages.t("menu.tools.live_ingest"));
        // The item decides what to do from ingestService.isRunning() at click time, so one item
        // both starts (through the dialog) and stops ingest.
        mc.ingestMenuItem.setOnAction(e -> {
            if (mc.ingestService.isRunning()) {
                mc.stopIngest();
            } else {
                mc.openIngestDialog();
            }
        });

        // Manual AutoStacking actions.
        MenuItem tautoPrefix = MainController.mi("\u2261", Messages.t("tools.autostack_prefix"));
        tautoPrefix.setOnAction(e -> mc.autoStackByPrefix(mc.activePane()));

        MenuItem tautoSim = MainController.mi("\u2263", Messages.t("tools.autostack_similarity"));
        tautoSim.setOnAction(e -> mc.autoStackBySimilarity(mc.activePane()));

        MenuItem buildCacheItem = MainController.mi("\u231b", Messages.t("menu.tools.build_cache"));
        buildCacheItem.setOnAction(e -> mc.openBuildCacheDialog());

        MenuItem cancelCacheItem = MainController.mi("\u2715", Messages.t("menu.tools.cancel_cache"));
        cancelCacheItem.setOnAction(e -> mc.cancelCacheBuild());

        // Not feature-gated.
        MenuItem importCollectionItem = MainController.mi("\u21a7", Messages.t("menu.tools.import_collection"));
        importCollectionItem.setOnAction(e -> mc.importCollection());

        MenuItem settingsItem = MainController.mi("\u2699", Messages.t("menu.settings"));
        // A new SettingsDialog is created on each click, so no dialog state carries over between
        // opens.
        settingsItem.setOnAction(e -> new SettingsDialog(mc).open());

        MenuItem findDupesItem = MainController.mi("\u2398", Messages.t("menu.tools.find_duplicates"));
        findDupesItem.setOnAction(e -> mc.findDuplicates());

        MenuItem manageTagsItem = MainController.mi("\u25c6", Messages.t("menu.tools.manage_tags"));
        manageTagsItem.setOnAction(e -> mc.openManageTagsDialog());

        MenuItem findPrivacyItem = MainController.mi("\u26ec", Messages.t("menu.tools.find_privacy"));
        findPrivacyItem.setOnAction(e -> mc.openPrivacyScanDialog());

        MenuItem cleanupSessionOrphansItem = MainController.mi("\u239a", Messages.t("menu.tools.clean_orphans"));
        cleanupSessionOrphansItem.setOnAction(e -> mc.runOrphanCleanup());

        // Not feature-gated.
        MenuItem forgetDrivesItem = MainController.mi("\u23cf", Messages.t("menu.tools.forget_drives"));
        forgetDrivesItem.setOnAction(e -> mc.runForgetDrives());

        MenuItem sidecarCleanupItem = MainController.mi("\u232b", Messages.t("menu.tools.sidecar_cleanup"));
        sidecarCleanupItem.setOnAction(e -> mc.runSidecarCleanup());

        // Gates are bound per item here, so the rest of the Tools menu stays usable when a feature
        // is not licensed; scrubbing EXIF shares the privacyTools gate with the privacy scan.
        MainController.bindDisableTo(manageTagsItem, FeatureGate::tags);
        MainController.bindDisableTo(findPrivacyItem, FeatureGate::privacyTools);
        MainController.bindDisableTo(scrubItem, FeatureGate::privacyTools);
        MainController.bindDisableTo(tautoPrefix, FeatureGate::manualAutoStack);
        MainController.bindDisableTo(tautoSim, FeatureGate::manualAutoStack);
        MainController.bindDisableTo(cullingModeItem, FeatureGate::cullingMode);

        // ── Tools → AI submenu ───────────────────────────────────────────────
        MenuItem aiDetectFaces = MainController.mi("\u263b", Messages.t("menu.tools.ai.detect_faces"));
        aiDetectFaces.setOnAction(e -> mc.aiBatch.detectFaces());

        MenuItem aiDetectClosedEyes = MainController.mi("\u25c9", Messages.t("menu.tools.ai.find_closed_eyes"));
        aiDetectClosedEyes.setOnAction(e -> mc.aiBatch.findClosedEyes());

        MenuItem aiDetectPeople = MainController.mi("\u2687", Messages.t("menu.tools.ai.detect_people"));
        aiDetectPeople.setOnAction(e -> mc.aiBatch.detectPeople());

        MenuItem aiDetectNSFW = MainController.mi("\u26a0", Messages.t("menu.tools.ai.flag_nsfw"));
        aiDetectNSFW.setOnAction(e -> mc.aiBatch.flagNSFW());

        MenuItem aiDetectBlur = MainController.mi("\u25cc", Messages.t("menu.tools.ai.flag_blurry"));
        aiDetectBlur.setOnAction(e -> mc.aiBatch.flagBlurry());

        // CLIP indexing for the AI search mode, for the active folder.
        MenuItem aiBuildClipIndex = MainController.mi("\u232c", Messages.t("menu.tools.ai.build_clip_index"));
        aiBuildClipIndex.setOnAction(e -> mc.aiBatch.buildClipIndexForFolder());

        // Recursive variant — also indexes the subfolders of the active folder.
        MenuItem aiBuildClipIndexRecursive = MainController.mi("\u232c",
            Messages.t("menu.tools.ai.build_clip_index_recursive"));
        aiBuildClipIndexRecursive.setOnAction(e -> mc.aiBatch.buildClipIndexRecursive());

        MenuItem tautoSemantic = MainController.mi("\u2261", Messages.t("tools.autostack_semantic"));
        tautoSemantic.setOnAction(e -> mc.autoStackBySemantics(mc.activePane()));

        MenuItem tautoBurst = MainController.mi("\u231b", Messages.t("tools.autostack_burst"));
        tautoBurst.setOnAction(e -> mc.autoStackByBurst(mc.activePane()));

        MenuItem tautoFaces = MainController.mi("\u263b", Messages.t("tools.autostack_faces"));
        tautoFaces.setOnAction(e -> mc.autoStackByFaces(mc.activePane()));

        MenuItem faceFindItem = MainController.mi("\ud83d\udd0e", Messages.t("facefind.menu"));
        faceFindItem.setOnAction(e -> mc.findPerson(mc.activePane()));

        // Find Similar — seeds from the current selection of the active pane.
        MenuItem findSimilarItem = MainController.mi("\u29c9", Messages.t("similar.menu"));
        findSimilarItem.setOnAction(e -> mc.findSimilarFromSelection(mc.activePane()));

        Menu aiMenu = new Menu(Messages.t("menu.tools.ai"));
        aiMenu.getItems().addAll(
                aiDetectFaces, aiDetectClosedEyes, aiDetectPeople, aiDetectNSFW, aiDetectBlur,
                new SeparatorMenuItem(),
                faceFindItem, findSimilarItem,
                new SeparatorMenuItem(),
                aiBuildClipIndex, aiBuildClipIndexRecursive,
                new SeparatorMenuItem(),
                tautoSemantic, tautoBurst, tautoFaces);
        // One gate disables the whole AI menu, including face search, Find Similar and CLIP
        // indexing, not just the auto-stack entries.
        MainController.bindDisableTo(aiMenu, FeatureGate::aiAutoStack);

        Menu toolsMenu = new Menu(Messages.t("menu.tools"));
        // The Live Ingest item is added through its mc field, the same instance the showing
        // handler below relabels.
        toolsMenu.getItems().addAll(
            findDupesItem, manageTagsItem, findPrivacyItem, cleanupSessionOrphansItem,
            forgetDrivesItem, sidecarCleanupItem, tback, scrubItem, fixDatesItem,
            tautoPrefix, tautoSim,
            new SeparatorMenuItem(),
            mc.ingestMenuItem,
            importCollectionItem,
            new SeparatorMenuItem(),
            buildCacheItem, cancelCacheItem,
            new SeparatorMenuItem(),
            settingsItem);
        // Sync the Live Ingest menu text with the ingest state on every menu open.
        toolsMenu.setOnShowing(e -> mc.ingestMenuItem.setText(Messages.t(
            mc.ingestService.isRunning() ? "menu.tools.live_ingest_stop" : "menu.tools.live_ingest")));

        // Help menu
        MenuItem helpShortcuts = MainController.mi("\u2328", Messages.t("menu.help.shortcuts"));
        helpShortcuts.setOnAction(e -> mc.showKeyboardShortcuts());
        // F1 is parsed from its text form; it has no modifier, so the global filter leaves it
        // alone.
        helpShortcuts.setAccelerator(KeyCombination.keyCombination("F1"));

        MenuItem helpCheckUpdates = MainController.mi("\u21e7", Messages.t("menu.help.check_updates"));
        helpCheckUpdates.setOnAction(e -> mc.checkForUpdatesNow());

        MenuItem helpLicenses = MainController.mi("\u2630", Messages.t("menu.help.acknowledgments"));
        helpLicenses.setOnAction(e -> mc.showAcknowledgments());

        MenuItem helpAbout = MainController.mi("\u24d8", Messages.t("menu.help.about"));
        helpAbout.setOnAction(e -> mc.showAbout());

        MenuItem licenseItem = MainController.mi("\ud83d\udd11", Messages.t("menu.help.manage_license"));
        // The license dialog is opened with the primary stage from the controller.
        licenseItem.setOnAction(e -> com.sytera.cullstack.ui.ManageLicenseDialog
                .show(mc.primaryStage));

        MenuItem helpSupport = MainController.mi("\u270e", Messages.t("menu.help.support"));
        helpSupport.setOnAction(e -> mc.showSupport());

        MenuItem helpReport = MainController.mi("\ud83d\udc1e", Messages.t("menu.help.report_bug"));
        helpReport.setOnAction(e -> mc.showBugReport());

        MenuItem helpFeature = MainController.mi("\ud83d\udca1", Messages.t("menu.help.feature_request"));
        helpFeature.setOnAction(e -> mc.showFeatureRequest());

        Menu helpMenu = new Menu(Messages.t("menu.help"));
        helpMenu.getItems().addAll(
            helpShortcuts,
            helpSupport,
            helpReport,
            helpFeature,
            new SeparatorMenuItem(),
            helpCheckUpdates,
            licenseItem,
            helpLicenses,
            new SeparatorMenuItem(),
            helpAbout
        );

        // The AI menu sits at the top level of the bar, next to Tools, not inside it.
        MenuBar menuBar = new MenuBar(fileMenu, connMenu, viewMenu, toolsMenu, aiMenu, helpMenu);
        // On macOS the menus go into the system menu bar.
        if (MainController.isMac()) menuBar.setUseSystemMenuBar(true);
        return menuBar;
    }

    /** Builds the main toolbar: navigation, address bar, search field with its
     *  Name / AI mode pills, view toggles, thumbnail size slider and the
     *  activities button with its popup. */
    ToolBar buildToolBar() {
        // Nav buttons
        Button homeBtn = new Button(Messages.t("toolbar.home"));
        // Navigation buttons only delegate; history and the home location live in the controller.
        homeBtn.setOnAction(e -> mc.navigateToHome());

        Button backBtn = new Button(Messages.t("toolbar.back"));
        backBtn.setOnAction(e -> mc.navigateBack());

        Button refreshBtn = new Button(Messages.t("toolbar.refresh"));
        refreshBtn.setOnAction(e -> mc.refresh());

        // Address bar (editable)
        mc.addressBar = new TextField();
        mc.addressBar.setPromptText(Messages.t("toolbar.address_prompt"));
        // Pressing Enter navigates to the typed text with surrounding whitespace stripped, so "
        // /photos " becomes "/photos".
        mc.addressBar.setOnAction(e -> mc.navigateToAddress(mc.addressBar.getText().strip()));
        // Both the address bar and the search field grow, so any extra toolbar width is shared
        // between them.
        HBox.setHgrow(mc.addressBar, Priority.ALWAYS);

        // Search-mode toggle pair.
        mc.searchModeName = new ToggleButton(Messages.t("common.name"));
        mc.searchModeAi = new ToggleButton(Messages.t("search.mode_ai"));
        // The group makes the two pills mutually exclusive, but it still allows neither to be
        // selected; the listener further down restores the previous pill when that happens.
        ToggleGroup intentGroup = new ToggleGroup();
        mc.searchModeName.setToggleGroup(intentGroup);
        mc.searchModeAi.setToggleGroup(intentGroup);
        // Name is selected before the group listener is attached, so this first selection does not
        // write a search mode to any pane.
        mc.searchModeName.setSelected(true);
        mc.searchModeName.getStyleClass().add("left-pill");
        mc.searchModeAi.getStyleClass().add("right-pill");

        // AI button enabled only when AI is enabled, CLIP is available and the
        // feature is licensed. Re-evaluated whenever the search field gains focus.
        mc.filterTextSearch = new TextField();
        mc.filterTextSearch.setPromptText(Messages.t("filter.search_prompt_name"));
        mc.filterTextSearch.setPrefColumnCount(22);
        // The AI pill is usable only when AI is enabled in preferences, CLIP is available and the
        // semanticSearch gate passes. The check runs once now and again each time the search field
        // gains focus, so a change elsewhere shows up only on the next focus.
        Runnable refreshAiButtonState = () -> {
            boolean aiAvailable = AppPreferences.isAIEnabled()
                && com.sytera.cullstack.service.CLIPService.isAvailable()
                    && FeatureGate.semanticSearch();
            mc.searchModeAi.setDisable(!aiAvailable);
            mc.searchModeAi.setTooltip(new Tooltip(Messages.t(aiAvailable
                ? "search.ai_tip"
                : "search.ai_unavailable")));
            // If the toggle becomes unavailable while AI was selected, fall
            // back to NAME.
            if (!aiAvailable && mc.searchModeAi.isSelected()) {
                // On the first run the group listener is not attached yet, so this just selects
                // the pill; on later runs the listener also sets the pane to NAME and reapplies
                // the search.
                mc.searchModeName.setSelected(true);
            }
        };
        refreshAiButtonState.run();
        mc.filterTextSearch.focusedProperty().addListener((obs, was, now) -> {
            if (now) refreshAiButtonState.run();
        });

        // Hint showing how many images of the folder aren't indexed yet, with a
        // link to the indexing action.
        javafx.scene.control.Label aiHintText = new javafx.scene.control.Label();
        aiHintText.getStyleClass().add("status-label");
        javafx.scene.control.Hyperlink aiHintLink = new javafx.scene.control.Hyperlink(Messages.t("search.build_index"));
        aiHintLink.setOnAction(e -> mc.aiBatch.buildClipIndexForFolder());
        // The hint pairs a count label and an index link with 2 px spacing; the link indexes only
        // the active folder, not its subfolders.
        mc.searchAiHint = new HBox(2, aiHintText, aiHintLink);
        mc.searchAiHint.setAlignment(Pos.CENTER_LEFT);
        // Hidden and unmanaged, so it takes no toolbar width until evalAiHint decides to show it.
        mc.searchAiHint.setVisible(false);
        mc.searchAiHint.setManaged(false);

        // Recompute the hint visibility from the active pane's current state.
        Runnable evalAiHint = () -> {
            // The hint shows only for an AI search with non-empty text while some images lack CLIP
            // scores. Only non-null image items that are not folders count. For example, 120
            // images with 90 scores gives 30 unscored and shows the hint with 30. With clipScores
            // null, all 120 count as unscored, and with 120 or more scores the hint is hidden.
            PaneState p = mc.activePane();
            boolean show = false;
            if (p.getSearchMode() == SearchMode.AI && p.getTextFilter() != null
                    && !p.getTextFilter().isEmpty()) {
                int imageTotal = 0;
                for (FileItem fi : p.items()) {
                    if (fi != null && !fi.isDirectory() && fi.isImage()) imageTotal++;
                }
                int scored = mc.filter.clipScores == null ? 0 : mc.filter.clipScores.size();
                int unscored = imageTotal - scored;
                if (unscored > 0) {
                    aiHintText.setText(Messages.t("search.not_indexed", unscored));
                    show = true;
                }
            }
            mc.searchAiHint.setVisible(show);
            mc.searchAiHint.setManaged(show);
        };
        // Exposed to the controller as clipScoresListener; within this method it runs only from
        // the non-AI branch of applyCurrentSearchState, so after refreshClipScores the hint
        // depends on whoever calls the listener.
        mc.clipScoresListener = evalAiHint;

        // Shared apply step for the search-mode pills and the text field: an AI
        // query refreshes the CLIP scores, anything else drops them and
        // re-applies sort and filter.
        Runnable applyCurrentSearchState = () -> {
            // Reads mode and text from the active pane, not from the widgets, so it works with
            // whatever the listeners just stored there.
            PaneState p = mc.activePane();
            String text = (p.getTextFilter() == null) ? "" : p.getTextFilter();
            // An AI search with empty text takes the else branch: it behaves like a name search,
            // dropping scores and re-sorting.
            if (p.getSearchMode() == SearchMode.AI && !text.isEmpty()) {
                mc.refreshClipScores(p, text);
            } else {
                // Scores are cleared before the hint is re-evaluated, so evalAiHint counts none as
                // scored; in this branch the hint is hidden anyway, because the mode is NAME or
                // the text is empty.
                mc.filter.clipScores = null;
                mc.applyPersistedSort(p);
                mc.filter.applyGridFilter(p);
                evalAiHint.run();
            }
        };

        // Pill changes update the prompt text, then store the mode on the active pane and reapply
        // the search, unless the controller is syncing the bar.
        intentGroup.selectedToggleProperty().addListener((obs, was, now) -> {
            // Keep one pill selected: deselecting the active pill re-selects it.
            if (now == null) {
                // Re-selecting the old pill fires this listener again, this time with a non-null
                // value, so the usual mode handling runs for it.
                if (was != null) was.setSelected(true);
                return;
            }
            // Any toggle other than the AI pill maps to NAME.
            SearchMode mode = now == mc.searchModeAi ? SearchMode.AI : SearchMode.NAME;
            mc.filterTextSearch.setPromptText(Messages.t(mode == SearchMode.AI
                ? "filter.search_prompt_ai" : "filter.search_prompt_name"));
            // The prompt is updated even while syncing, so it matches the pill the controller set;
            // only the pane write and reapply are skipped.
            if (mc.syncingFilterBar) return;
            mc.activePane().setSearchMode(mode);
            applyCurrentSearchState.run();
        });
        mc.filterTextSearch.textProperty().addListener((obs, was, now) -> {
            if (mc.syncingFilterBar) return;
            // The text is stored trimmed and lower-cased, so "  Beach " becomes "beach". Each
            // keystroke reapplies the search with no debounce.
            mc.activePane().setTextFilter(now == null ? "" : now.trim().toLowerCase());
            applyCurrentSearchState.run();
        });
        HBox.setHgrow(mc.filterTextSearch, Priority.ALWAYS);

        // Reset (↺) returns filters and sort to their defaults.
        Button resetBtn = new Button("↺");
        resetBtn.setTooltip(new Tooltip(Messages.t("settings.reset_defaults")));
        resetBtn.setAccessibleText(Messages.t("settings.reset_defaults"));
        // Clears filters and sort through the controller; the thumbnail size has its own reset on
        // the slider.
        resetBtn.setOnAction(e -> mc.resetFiltersAndSort());

        // Saves the active pane's current filter criteria.
        Button saveBtn = new Button(Messages.t("filter.save_button"));
        saveBtn.setOnAction(e -> mc.saveCurrentFilterAs(mc.activePane()));

        // Show / hide the left sidebar.
        ToggleButton btnToggleSidebar = new ToggleButton(Messages.t("toolbar.sidebar"));
        btnToggleSidebar.setSelected(AppPreferences.isSidebarVisible());
        btnToggleSidebar.setTooltip(new Tooltip(Messages.t("toolbar.sidebar_tooltip")));
        // The button starts from the saved preference and passes its new state on each click.
        btnToggleSidebar.setOnAction(e -> mc.toggleSidebarVisible(btnToggleSidebar.isSelected()));

        // Preview pane toggle.
        ToggleButton btnTogglePreview = new ToggleButton(Messages.t("toolbar.preview"));
        btnTogglePreview.setSelected(AppPreferences.isPreviewPane());
        btnTogglePreview.setTooltip(new Tooltip(Messages.t("toolbar.preview_tooltip")));
        btnTogglePreview.setOnAction(e -> mc.togglePreviewPane(btnTogglePreview.isSelected()));

        // Side-by-side mode toggle. Mirrors the View menu's "Split Grid" item.
        mc.splitBtn = new ToggleButton(Messages.t("toolbar.split"));
        mc.splitBtn.setSelected(AppPreferences.isSplitGrid());
        mc.splitBtn.setTooltip(new Tooltip(Messages.t("toolbar.split_tooltip")));
        // Mirrors the View menu's check item through the same toggleSplitGrid call, under the same
        // splitGrid gate.
        mc.splitBtn.setOnAction(e -> mc.toggleSplitGrid(mc.splitBtn.isSelected()));
        MainController.bindDisableTo(mc.splitBtn, FeatureGate::splitGrid);

        // Include-subfolders toggle
        mc.filter.subfoldersBtn = new ToggleButton(Messages.t("toolbar.include_subfolders"));
        mc.filter.subfoldersBtn.setTooltip(new Tooltip(Messages.t("toolbar.include_subfolders_tooltip")));
        mc.filter.subfoldersBtn.setSelected(false);
        MainController.bindDisableTo(mc.filter.subfoldersBtn, FeatureGate::subfolderWalk);
        // Hidden CheckBox that carries the reload logic; kept in sync with the
        // toggle button in both directions.
        mc.filterRecursiveBox = new javafx.scene.control.CheckBox();
        mc.filterRecursiveBox.setVisible(false);
        mc.filterRecursiveBox.setManaged(false);
        // The inequality check stops the two listeners from echoing forever: setting the other
        // control fires its listener, which sees equal values and does nothing more.
        mc.filter.subfoldersBtn.selectedProperty().addListener((obs, was, now) -> {
            if (mc.filterRecursiveBox.isSelected() != now) mc.filterRecursiveBox.setSelected(now);
        });
        mc.filterRecursiveBox.selectedProperty().addListener((obs, was, now) -> {
            // The button is mirrored before the syncing check, so it follows the box even when the
            // controller sets the box silently.
            if (mc.filter.subfoldersBtn.isSelected() != now) mc.filter.subfoldersBtn.setSelected(now);
            if (mc.syncingFilterBar) return;
            // Unticking under the syncing flag re-enters this listener, mirrors the button back
            // off and returns at the guard, without loading anything.
            if (now && !FeatureGate.subfolderWalk()) {
                mc.syncingFilterBar = true;
                try {
                    mc.filterRecursiveBox.setSelected(false);
                } finally {
                    mc.syncingFilterBar = false;
                }
                return;
            }
            PaneState p = mc.activePane();
            // Without a mobile device or a subfolder walker there's nothing to
            // deliver — untick rather than silently no-op.
            if (now && p.mobileDeviceId == null && !MainController.walksSubfolders(p)) {
                mc.syncingFilterBar = true;
                try {
                    mc.filterRecursiveBox.setSelected(false);
                } finally {
                    mc.syncingFilterBar = false;
                }
                return;
            }
            // The flag is stored on the pane before the reload, so loadGridFromSource sees the new
            // setting; the address bar refresh is deferred with runLater until after the current
            // event handling.
            p.setRecursive(now);
            mc.loadGridFromSource(p);
            Platform.runLater(mc::refreshAddressBar);
        });

        // Thumbnail size slider — fixed range, drives CellWidth+CellHeight on
        // the active pane's GridView.
        mc.filterSizeSlider = new Slider(80, 230, AppPreferences.getThumbnailSize());
        mc.filterSizeSlider.setTooltip(new Tooltip(Messages.t("toolbar.size_tooltip")));
        mc.filterSizeSlider.setPrefWidth(120);
        mc.filterSizeSlider.setShowTickMarks(false);
        mc.filterSizeSlider.setShowTickLabels(false);

        // Debounce GridView writes + persist.
        PauseTransition sliderDebounce = new PauseTransition(Duration.millis(80));
        sliderDebounce.setOnFinished(e -> {
            // The guard is checked again when the pause finishes, because syncing may have started
            // after the change that scheduled it.
            if (mc.syncingFilterBar) return;
            double size = mc.filterSizeSlider.getValue();
            // Only the active pane's grid is resized; a pane with no grid yet still gets the
            // preference saved.
            GridView<?> g = mc.activePane().grid();
            if (g != null) {
                g.setCellWidth(size);
                g.setCellHeight(size);
            }
            // The saved size is rounded to whole pixels, for example 152.6 becomes 153.
            AppPreferences.setThumbnailSize((int) Math.round(size));
        });
        mc.filterSizeSlider.valueProperty().addListener((obs, old, now) -> {
            if (mc.syncingFilterBar) return;
            sliderDebounce.playFromStart();
        });
        // Both the double-click and the context-menu reset use this, so both reset the active pane
        // only.
        Runnable resetActive = () -> mc.resetThumbnailSize(mc.activePane());
        // Double-click the slider resets the thumbnail size.
        mc.filterSizeSlider.setOnMouseClicked(e -> {
            // Only a primary-button double-click resets; single clicks and other buttons are left
            // to the slider.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                resetActive.run();
            }
        });
        // Right-click → reset context menu.
        ContextMenu sliderCtx = MainController.scaledMenu();
        MenuItem sliderResetItem = MainController.mi("\u21ba", Messages.t("settings.reset_defaults"));
        sliderResetItem.setOnAction(ev -> resetActive.run());
        sliderCtx.getItems().add(sliderResetItem);
        mc.filterSizeSlider.setContextMenu(sliderCtx);

        // ⇅ Activities — file operations and background activities in one popup.
        // The glyph pulses while any of them is running.
        Button activitiesBtn = new Button("\u21c5");
        activitiesBtn.setTooltip(new Tooltip(Messages.t("toolbar.activities_tooltip")));
        // Three keyframes at 0, 0.55 and 1.10 seconds swap the inline text colour, giving a pulse
        // of about 1.1 seconds that repeats until stopped.
        Timeline activitiesPulse = new Timeline(
            new KeyFrame(Duration.ZERO,
                e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")),
            new KeyFrame(Duration.seconds(0.55),
                e -> activitiesBtn.setStyle("-fx-text-fill: #bcdcff; -fx-font-weight: bold;")),
            new KeyFrame(Duration.seconds(1.10),
                e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")));
        activitiesPulse.setCycleCount(Timeline.INDEFINITE);
        // The badge count is every file operation in activeFileOps plus the background activities
        // not yet done. For example, 1 file op plus 3 activities, one of them done, shows the
        // glyph followed by 3.
        Runnable updateActivitiesState = () -> {
            int live = 0;
            for (BackgroundActivity b : mc.backgroundActivities) if (!b.done()) live++;
            int total = mc.activeFileOps.size() + live;
            activitiesBtn.setText(total > 0 ? "\u21c5 " + total : "\u21c5");
            if (total > 0) {
                // The pulse is started only when it is not already running, so repeated updates do
                // not restart it mid-cycle.
                if (activitiesPulse.getStatus() != Timeline.Status.RUNNING) activitiesPulse.playFromStart();
            } else {
                activitiesPulse.stop();
                // Clearing the inline style removes whatever colour the last keyframe left on the
                // button.
                activitiesBtn.setStyle("");
            }
        };
        // Runs once so the badge is correct for lists that already have entries.
        updateActivitiesState.run();
        // Re-check on list changes and whenever an activity's done flag flips.
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>) c -> updateActivitiesState.run());
        // Each newly added activity gets a done listener so the count drops when it finishes while
        // still in the list. Activities already in the list when the toolbar is built get no such
        // listener here.
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<BackgroundActivity>) c -> {
            while (c.next()) {
                for (BackgroundActivity b : c.getAddedSubList()) {
                    b.doneProperty().addListener((o, was, now) -> updateActivitiesState.run());
                }
            }
            updateActivitiesState.run();
        });

        // Popup with a VBox of progress rows.
        javafx.stage.Popup activitiesPopover = new javafx.stage.Popup();
        // Auto-hide closes the popup when focus leaves it; the button below also toggles it.
        activitiesPopover.setAutoHide(true);
        VBox rows = new VBox(8);
        rows.setPadding(new javafx.geometry.Insets(12));
        rows.setPrefWidth(340);
        rows.setStyle(
            "-fx-background-color: -color-bg-default;" +
            "-fx-background-radius: 8;" +
            "-fx-border-color: -color-border-default;" +
            "-fx-border-radius: 8;" +
            "-fx-border-width: 1;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 16, 0.3, 0, 4);");
        activitiesPopover.getContent().add(rows);

        // Clears and recreates every row, so the bindings on the new labels and bars reflect the
        // current lists. Finished background activities are still listed, just without a cancel
        // button.
        Runnable rebuildActivitiesPopover = () -> {
            rows.getChildren().clear();
            // The idle label appears only when both lists are empty, not merely when nothing is
            // running.
            if (mc.activeFileOps.isEmpty() && mc.backgroundActivities.isEmpty()) {
                javafx.scene.control.Label idle = new javafx.scene.control.Label(Messages.t("activities.none"));
                idle.setStyle("-fx-text-fill: #aaa; -fx-font-style: italic;");
                rows.getChildren().add(idle);
                return;
            }
            // File operations (Show re-opens their dialog).
            for (MainController.FileOpProgressDialog orphan : mc.activeFileOps) {
                javafx.scene.control.Label desc = new javafx.scene.control.Label(orphan.summaryText());
                desc.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                desc.setMaxWidth(310);
                // Second line: the dialog's running count text, bound so it ticks live.
                javafx.scene.control.Label count = new javafx.scene.control.Label();
                // The count label and the bar are bound to the dialog's properties, so they update
                // without rebuilding the popup.
                count.textProperty().bind(orphan.countTextProperty());
                count.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar(0);
                bar.progressProperty().bind(orphan.overallProgressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(bar, Priority.ALWAYS);
                Button show = new Button(Messages.t("activities.show"));
                show.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 10;");
                // Show reopens the operation's own dialog and closes the popup.
                show.setOnAction(e -> { orphan.reopen(); activitiesPopover.hide(); });
                Button cancel = new Button("✕");
                cancel.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                cancel.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                // A row rebuilt after a cancel starts with its cancel button disabled.
                cancel.setDisable(orphan.isCancelled());
                cancel.setOnAction(e -> { orphan.cancel(); cancel.setDisable(true); });
                HBox actionRow = new HBox(8, bar, show, cancel);
                actionRow.setAlignment(Pos.CENTER_LEFT);
                VBox row = new VBox(3, desc, count, actionRow);
                rows.getChildren().add(row);
            }
            // Background activities
            for (BackgroundActivity b : mc.backgroundActivities) {
                javafx.scene.control.Label desc = new javafx.scene.control.Label(b.title());
                desc.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                desc.setMaxWidth(310);
                desc.setWrapText(true);
                javafx.scene.control.Label prog = new javafx.scene.control.Label();
                prog.textProperty().bind(b.statusProperty());
                prog.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar();
                bar.progressProperty().bind(b.progressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(bar, Priority.ALWAYS);
                HBox actionRow = new HBox(8, bar);
                actionRow.setAlignment(Pos.CENTER_LEFT);
                // The cancel button is added only for cancellable activities that have not
                // finished.
                if (b.cancellable() && !b.done()) {
                    Button cancel = new Button("✕");
                    cancel.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                    cancel.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    cancel.setDisable(b.cancelled());
                    cancel.setOnAction(e -> { b.cancel(); cancel.setDisable(true); });
                    actionRow.getChildren().add(cancel);
                }
                VBox row = new VBox(3, desc, prog, actionRow);
                // A null label means the activity has no extra action, so no offer button is
                // added.
                String offerLabel = b.offerLabel();
                if (offerLabel != null) {
                    // The activity offers an extra action; the button takes it once.
                    Button offer = new Button(offerLabel);
                    offer.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    // The button disables itself before calling takeOffer, so a second click
                    // cannot trigger the offer again.
                    offer.setOnAction(e -> { offer.setDisable(true); b.takeOffer(); });
                    row.getChildren().add(offer);
                }
                rows.getChildren().add(row);
            }
        };

        // Rebuild the open popup when the lists change or an activity finishes.
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>) c -> {
            // The rebuild happens only while the popup is showing; a closed popup is rebuilt when
            // it is next opened.
            if (activitiesPopover.isShowing()) rebuildActivitiesPopover.run();
        });
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<BackgroundActivity>) c -> {
            while (c.next()) {
                for (BackgroundActivity b : c.getAddedSubList()) {
                    // Rebuilds an open popup when an activity finishes, so its cancel button
                    // disappears.
                    b.doneProperty().addListener((o, was, now) -> {
                        if (activitiesPopover.isShowing()) rebuildActivitiesPopover.run();
                    });
                }
            }
            if (activitiesPopover.isShowing()) rebuildActivitiesPopover.run();
        });

        // A click while the popup is open just hides it; otherwise the rows are rebuilt before
        // showing.
        activitiesBtn.setOnAction(e -> {
            if (activitiesPopover.isShowing()) { activitiesPopover.hide(); return; }
            rebuildActivitiesPopover.run();
            // Anchor: below the button's screen position.
            var b = activitiesBtn.localToScreen(activitiesBtn.getBoundsInLocal());
            // Shown in the button's window, aligned to its left edge and 4 px below its bottom
            // edge in screen coordinates.
            activitiesPopover.show(activitiesBtn.getScene().getWindow(),
                b.getMinX(), b.getMaxY() + 4);
            // Debug log of the popup's size, background fill and scene styling.
            Platform.runLater(() -> {
                // Runs after layout, so the logged sizes and the resolved background are those of
                // the popup actually shown.
                javafx.scene.layout.Background bg = rows.getBackground();
                String bgFill = (bg == null || bg.getFills().isEmpty()) ? "none"
                    : String.valueOf(bg.getFills().get(0).getFill());
                var sc = rows.getScene();
                org.slf4j.LoggerFactory.getLogger(AppChrome.class).debug(
                    "[activities] popup {}x{} box {}x{} fill={} style='{}' rootClasses={} sheets={}",
                    (int) activitiesPopover.getWidth(), (int) activitiesPopover.getHeight(),
                    (int) rows.getWidth(), (int) rows.getHeight(),
                    bgFill, rows.getStyle(),
                    sc == null ? "?" : sc.getRoot().getStyleClass(),
                    sc == null ? "?" : sc.getStylesheets());
            });
        });

        // The order here is the visual order; the hidden recursive check box is last and takes no
        // space.
        return new ToolBar(
                homeBtn, backBtn, refreshBtn,
                new Separator(),
                mc.addressBar,
                new Separator(),
                mc.searchModeName, mc.searchModeAi,
                mc.filterTextSearch, mc.searchAiHint,
                saveBtn,
                new Separator(),
                btnToggleSidebar,
                mc.splitBtn,
                btnTogglePreview,
                new Separator(),
                mc.filterSizeSlider,
                resetBtn,
                new Separator(),
                activitiesBtn,
                mc.filterRecursiveBox
        );
    }

    /**
     * Builds the menu for a grid selection of one or more items. Labels carry a count when more
     * than one item is selected. Enabled states come from the controller's can… checks on every
     * selected item. Optional blocks (compare, AI rename, tags, info, export, companions, find
     * similar, AI correction) are added only when the selection contains items they apply to. An
     * empty selection gets an empty menu.
     */
    ContextMenu buildBatchContextMenu(PaneState p) {
        int n = p.selected().size();
        if (n == 0) return MainController.scaledMenu();

        // The anchor is the last-selected item if it is still selected; otherwise it is whichever
        // item the selection set returns first.
        FileItem lastSelection = p.getLastSelection();
        FileItem anchor = lastSelection != null && p.selected().contains(lastSelection)
            ? lastSelection : p.selected().iterator().next();
        boolean single = (n == 1);
        // Two label styles: for 3 items the suffix is " 3" followed by the plural word, and labelN
        // is " (3)"; a single item gets neither.
        String suffix = single ? "" : " " + n + " " + Messages.t("context.items_plural");
        String labelN = single ? "" : " (" + n + ")";

        // Any read-only item in the selection disables Cut and Move to.
        boolean anyReadOnly = p.selected().stream().anyMatch(mc::isReadOnlyItem);

        // ── Top: Open With (single-item only) ──
        MenuItem open = MainController.mi("\u2197", Messages.t("context.open_with"));

        MenuItem cut       = MainController.mi("\u2702", Messages.t("context.cut") + suffix);       // ✂
        MenuItem copy      = MainController.mi("\u2398", Messages.t("context.copy") + suffix);      // ⎘
        MenuItem paste     = MainController.mi("\u21f2", Messages.t("context.paste"));              // ⇲
        MenuItem copyTo    = MainController.mi("\u21e8", Messages.t("context.copy_to") + labelN);   // ⇨
        MenuItem moveTo    = MainController.mi("\u21aa", Messages.t("context.move_to") + labelN);   // ↪
        MenuItem duplicate = MainController.mi("\u2398", Messages.t("context.duplicate") + suffix); // ⎘
        MenuItem rename    = MainController.mi("\u270e", Messages.t("context.rename"));             // ✎
        MenuItem delete    = MainController.mi("\u2715", Messages.t("context.delete") + suffix);    // ✕
        MenuItem copyPath     = MainController.mi("\u2398", Messages.t("context.copy_path") + labelN);     // ⎘
        MenuItem copyFilename = MainController.mi("\u2398", Messages.t("context.copy_filename") + labelN); // ⎘

        // Copy Path is disabled only when no selected item has a path; Copy
        // Filename is always available.
        List<FileItem> copySelection = new ArrayList<>(p.selected());
        // Copy Path and Copy Filename act on this copy taken when the menu is built, while Cut,
        // Copy and Delete ask effectiveSelection again at click time.
        copyPath.setDisable(!FileActions.anyHasPath(copySelection));
        copyPath.setOnAction(e -> mc.fileActions.copyTextToClipboard(copySelection, false));
        copyFilename.setOnAction(e -> mc.fileActions.copyTextToClipboard(copySelection, true));

        open.setDisable(!single);
        // Rename needs exactly one item and that item must pass canRenameItem.
        rename.setDisable(!single || p.selected().stream().anyMatch(i -> !mc.canRenameItem(i)));
        cut.setDisable(anyReadOnly);
        moveTo.setDisable(anyReadOnly);
        // Duplicate, Delete and Copy each turn off if even one selected item fails its check.
        duplicate.setDisable(p.selected().stream().anyMatch(i -> !mc.canDuplicateItem(i)));
        delete.setDisable(p.selected().stream().anyMatch(i -> !mc.canDeleteItem(i)));
        copy.setDisable(p.selected().stream().anyMatch(i -> !mc.canCopyItem(i)));
        // Paste needs something on the clipboard and a pane that accepts a paste with no specific
        // target item.
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(null, p));
        open.setOnAction(e -> mc.handleOpenExternal(anchor));

        cut.setOnAction(e -> mc.fileActions.handleCut(mc.effectiveSelection(p)));
        copy.setOnAction(e -> mc.fileActions.handleCopy(mc.effectiveSelection(p)));
        paste.setOnAction(e -> mc.fileActions.handlePasteInto(null, p));
        copyTo.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(true, p));
        moveTo.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(false, p));
        duplicate.setOnAction(e -> mc.fileActions.batchDuplicate(p));
        // Open With and Rename use the anchor, so with one item selected they act on that item.
        rename.setOnAction(e -> mc.fileActions.handleRename(anchor));
        delete.setOnAction(e -> mc.batchDelete(mc.effectiveSelection(p), p));

        // Compare — offered for 2–4 compare candidates; more than four shows it disabled.
        MenuItem compare = null;
        // With 0 or 1 candidate there is no Compare item; 2 to 4 gives an enabled item with the
        // count, and 5 or more, for example 6, gives a disabled item with the capped label.
        long candidates = mc.compareCandidates(p).size();
        if (candidates >= 2) {
            if (candidates <= 4) {
                compare = MainController.mi("\u21c6", Messages.t("compare.menu", candidates));   // ⇆
                compare.setOnAction(e -> mc.openCompareView(p));
            } else {
                compare = MainController.mi("\u21c6", Messages.t("compare.menu_capped", candidates));
                compare.setDisable(true);
            }
        }

        // ── Rename from prompt / with template ──
        // Offered when the selection has local image files.
        MenuItem renameFromPrompt = null;
        MenuItem renameWithTemplate = null;
        // Only non-folder images with a local file count for the prompt and template renames.
        long renameable = p.selected().stream()
            .filter(it -> !it.isDirectory() && it.isImage()
                && it.getLocalFile() != null)
            .count();
        if (renameable >= 1) {
            renameFromPrompt = MainController.mi("\u2726",                                  // ✦ spark
                renameable == 1
                    ? Messages.t("context.rename_from_prompt")
                    : Messages.t("context.rename_n_from_prompt", renameable));
            renameFromPrompt.setOnAction(e -> mc.batchRenameFromPrompt(p));
            renameWithTemplate = MainController.mi("\u2756",                                // ❖
                renameable == 1
                    ? Messages.t("context.rename_with_template")
                    : Messages.t("context.rename_n_with_template", renameable));
            renameWithTemplate.setOnAction(e -> mc.openTemplateRenameDialog(p));
            // Template rename is gated; rename from prompt is not.
            MainController.bindDisableTo(renameWithTemplate, FeatureGate::templateRename);
        }

        MenuItem exportImage = null;
        // Export image counts selected items that are both exportable and images.
        long exportable = p.selected().stream()
            .filter(it -> it.isExportable() && it.isImage()).count();
        if (exportable >= 1) {
            exportImage = MainController.mi("\u21a5",                                       // ↥
                exportable == 1
                    ? Messages.t("context.export_image")
                    : Messages.t("context.export_n_images", exportable));
            exportImage.setOnAction(e -> mc.openExportDialog(p));
            MainController.bindDisableTo(exportImage, FeatureGate::exportPipeline);
        }

        // ── Tags ──
        MenuItem tags = null;
        // Tags apply to real files with a non-null, non-empty stable key; folders, parent-nav
        // entries and headers are excluded.
        long tagTargets = p.selected().stream()
            .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader())
            .filter(it -> { String k = com.sytera.cullstack.service.StableKey.of(it); return k != null && !k.isEmpty(); })
            .count();
        if (tagTargets >= 1) {
            tags = MainController.mi("\u25c6",                                              // ◆
                single ? Messages.t("context.tags") : Messages.t("context.tags_n", tagTargets));
            tags.setOnAction(e -> mc.openTagsDialog(p));
            MainController.bindDisableTo(tags, FeatureGate::tags);
        }

        // ── Comment ──
        MenuItem editComment = null;
        // Comment editing is offered only for a single item that is neither a folder nor a
        // parent-nav entry.
        if (single && anchor != null && !anchor.isDirectory() && !anchor.isParentNav()) {
            editComment = MainController.mi("\u270e", Messages.t("context.edit_comment"));        // ✎
            editComment.setOnAction(e -> mc.openEditCommentDialog(anchor));
            MainController.bindDisableTo(editComment, FeatureGate::comments);
        }

        // ── Photo Info ──
        // Scope = selected non-folder items.
        MenuItem photoInfo = null;
        // Photo Info covers every selected non-null item that is not a folder, parent-nav entry or
        // header, and the dialog receives this list.
        java.util.List<FileItem> infoItems = p.selected().stream()
            .filter(it -> it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader())
            .toList();
        if (!infoItems.isEmpty()) {
            photoInfo = MainController.mi("\u24d8",                                            // ⓘ
                single ? Messages.t("context.photo_info")
                       : Messages.t("context.photo_info_n", infoItems.size()));
            photoInfo.setOnAction(e -> new PhotoInfoDialog(mc)
                .open(p, infoItems));
        }

        // Single-item-only info dialog.
        MenuItem info = null;
        // The plain Info dialog is offered for one item, folders included.
        if (single && anchor != null) {
            info = MainController.mi("\u24d8", Messages.t("context.info"));                 // ⓘ
            info.setOnAction(e -> mc.showInfoDialog(anchor));
        }

        // CSV export of the exportable items in the selection.
        MenuItem exportCsv = null;
        // CSV export counts exportable items of any kind, not just images.
        long csvRows = p.selected().stream().filter(com.sytera.cullstack.model.FileItem::isExportable).count();
        if (csvRows >= 1) {
            exportCsv = MainController.mi("\u21a5",                                         // ↥ shared with Export image
                Messages.t("context.export_csv") + (csvRows == 1 ? "" : " (" + csvRows + ")"));
            exportCsv.setOnAction(e -> mc.exportCsv(p));
        }

        // Always present for a non-empty selection: it compresses a copy of the current selection
        // into a zip, named after the anchor for one item and after the count otherwise.
        MenuItem convertWebp = MainController.mi("\u229f",
            single && anchor != null ? Messages.t("context.compress_named", anchor.getName())
                   : Messages.t("context.compress_n", n));
        convertWebp.setOnAction(e -> mc.fileActions.compressSelectionToZip(
            new ArrayList<>(p.selected())));
        // Compresses the selection into a .zip.
        MainController.bindDisableTo(convertWebp, FeatureGate::zipCompress);

        // Convert-to-<preset> for a single local image, hidden when it already
        // has the target format.
        MenuItem convertToPreset = null;
        // Offered only for one local image with a local file. The extension is the lower-cased
        // text after the last dot: "IMG_1.JPEG" gives "jpeg", which is hidden when the format is
        // "jpg" and shown for "webp". A name with no dot compares the whole lower-cased name.
        if (single && anchor != null && anchor.isImage() && anchor.isLocal()
                && anchor.getLocalFile() != null) {
            String fmt = com.sytera.cullstack.util.AppPreferences.getConvertFormat();
            String ext = anchor.getName().toLowerCase();
            int dot = ext.lastIndexOf('.');
            String cur = ext.substring(dot + 1);
            if (!cur.equals(fmt) && !(fmt.equals("jpg") && cur.equals("jpeg"))) {
                convertToPreset = MainController.mi("\u21c4",                               // ⇄
                    Messages.t("context.convert_to", fmt.toUpperCase()));
                // An effectively final copy of the format for the lambda.
                String fmtFinal = fmt;
                convertToPreset.setOnAction(e -> mc.handleConvert(anchor, fmtFinal));
            }
        }

        // Assembly order: Open With, clipboard group, copy/move group, rename, identity block,
        // compare, zip and CSV, XMP, image export, convert, stack entries, cache, delete,
        // companions, similar and AI correction.
        ContextMenu ctx = MainController.scaledMenu();
        ctx.getItems().add(open);
        ctx.getItems().addAll(new SeparatorMenuItem(),
            cut, copy, paste, copyPath, copyFilename);
        ctx.getItems().addAll(new SeparatorMenuItem(),
            copyTo, moveTo, duplicate);
        ctx.getItems().addAll(new SeparatorMenuItem(), rename);
        // The two prompt and template items are created together, so checking one for null covers
        // both.
        if (renameFromPrompt != null)   ctx.getItems().addAll(renameFromPrompt, renameWithTemplate);

        // ── Identity / metadata block ──
        // A separator is added only if at least one of these items exists.
        java.util.List<MenuItem> identityItems = new java.util.ArrayList<>();
        if (tags != null)          identityItems.add(tags);
        if (editComment != null)   identityItems.add(editComment);
        if (photoInfo != null)     identityItems.add(photoInfo);
        if (info != null)          identityItems.add(info);
        // The separator is added only when at least one identity item exists, so the menu never
        // shows two separators in a row here.
        if (!identityItems.isEmpty()) {
            ctx.getItems().add(new SeparatorMenuItem());
            ctx.getItems().addAll(identityItems);
        }

        if (compare != null) {
            ctx.getItems().addAll(new SeparatorMenuItem(), compare);
        }

        ctx.getItems().addAll(new SeparatorMenuItem(),
            convertWebp);
        if (exportCsv != null) ctx.getItems().add(exportCsv);

        // Sidecar export, shown only when at least one selected item supports it.
        java.util.List<FileItem> sidecarTargets = p.selected().stream()
            .filter(com.sytera.cullstack.service.SidecarExport::supports)
            .toList();
        // Targets are the selected items SidecarExport supports; the item is left out when there
        // are none.
        if (!sidecarTargets.isEmpty()) {
            // When XMP is written into the originals, the label says so.
            MenuItem exportXmp = MainController.mi("\u2913",
                Messages.t(com.sytera.cullstack.service.EmbeddedXmpWriter.writesOriginals()
                        ? "context.export_xmp_metadata" : "context.export_xmp")
                    + (sidecarTargets.size() == 1 ? "" : " (" + sidecarTargets.size() + ")"));   // ⤓
            // The action receives only the supported targets, not the whole selection.
            exportXmp.setOnAction(e -> mc.exportSidecars(sidecarTargets, p));
            ctx.getItems().add(exportXmp);
        }

        if (exportImage != null) {
            ctx.getItems().add(exportImage);
        }
        if (convertToPreset != null) ctx.getItems().add(convertToPreset);

        // Stack entries
        mc.addStackContextMenu(ctx, p, anchor, single);

        // Per-file cache purge for the selected non-folder items.
        List<FileItem> rawTargets = p.selected().stream()
            .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader()).toList();
        // Cache clearing covers selected items that are not folders, parent-nav entries or
        // headers, with a count shown for more than one.
        if (!rawTargets.isEmpty()) {
            MenuItem clearCache = MainController.mi("\u21bb",                              // ↻
                Messages.t("context.clear_cache") + (rawTargets.size() == 1 ? "" : " (" + rawTargets.size() + ")"));
            clearCache.setOnAction(e -> mc.clearCachedFor(rawTargets, p));
            ctx.getItems().addAll(new SeparatorMenuItem(), clearCache);
        }

        // Delete comes after the cache item and before the companion deletes, set apart by a
        // separator.
        ctx.getItems().addAll(new SeparatorMenuItem(), delete);

        List<FileItem> companionTargets = p.selected().stream()
            .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader())
            .toList();
        // One delete item per companion type (XMP, CSV), shown only when at least
        // one selected item has that companion.
        for (String[] c : new String[][] { {"XMP", "xmp", "context.delete_xmp"},
                                           {"CSV", "csv", "context.delete_csv"} }) {
            // Each companion type gets an item only when at least one target lists it; for
            // example, 5 files with 2 having XMP and none having CSV gives only the XMP item,
            // labelled with 2.
            long n2 = companionTargets.stream()
                .filter(it -> CompanionIndex.of(it).contains(c[0])).count();
            if (n2 == 0) continue;
            MenuItem del = MainController.mi("\u2715", Messages.t(c[2]) + (n2 == 1 ? "" : " (" + n2 + ")"));   // ✕
            // The extension is copied out of the array row so each lambda keeps its own value.
            String ext = c[1];
            // removeCompanions receives every target, not only those counted as having that
            // companion.
            del.setOnAction(e -> mc.fileActions.removeCompanions(companionTargets, ext));
            ctx.getItems().add(del);
        }

        // "Find similar" — single image selection.
        if (single && anchor != null && !anchor.isDirectory() && !anchor.isParentNav()
                && !anchor.isHeader() && anchor.isImage()) {
            // Find Similar is seeded from the anchor and offered only when a single image is
            // selected.
            MenuItem similar = MainController.mi("\u29c9", Messages.t("similar.menu"));           // ⧉
            similar.setOnAction(e -> mc.findSimilarPhotos(anchor, p));
            ctx.getItems().addAll(new SeparatorMenuItem(), similar);
            // Find by person — local photo, gated by aiAutoStack.
            if (anchor.getLocalFile() != null && FeatureGate.aiAutoStack()) {
                // This gate is checked when the menu is built, not bound, so without the gate the
                // item is left out rather than shown disabled.
                MenuItem faceFind = MainController.mi("\ud83d\udd0e", Messages.t("facefind.menu"));   // 🔎
                faceFind.setOnAction(e -> mc.findPerson(p));
                ctx.getItems().add(faceFind);
            }
        }

        // AI-correction submenu for the first selected image, if there is one.
        FileItem firstImage = p.selected().stream()
            .filter(it -> it != null && !it.isDirectory() && it.isImage())
            .findFirst().orElse(null);
        // The first image by the selection's iteration order may differ from the anchor; the
        // controller returns null when it has no corrections to offer.
        if (firstImage != null) {
            Menu aiCorrect = mc.buildAiCorrectionMenu(firstImage, p);
            if (aiCorrect != null) {
                ctx.getItems().addAll(new SeparatorMenuItem(), aiCorrect);
            }
        }
        return ctx;
    }

    /**
     * Returns null, meaning no menu, when the list is empty, when any local item lies outside
     * every known trash root, when any item without a local file is not in a remote trash, or when
     * nothing but parent-nav entries and headers remain. Otherwise the menu offers Restore and
     * Empty Trash.
     */
    ContextMenu buildTrashCellMenu(List<FileItem> items) {
        if (items == null || items.isEmpty()) return null;
        // Mounted volumes are listed once and reused for every item's root and entry lookups.
        java.util.List<java.io.File> mounts = MainController.listMountedVolumes();
        java.util.List<TrashService.Entry> restorable = new java.util.ArrayList<>();
        // Trash root targeted by "Empty Trash".
        TrashService.TrashRoot emptyTarget = null;
        // Remote trash items have no local File; they are restored by URI.
        java.util.List<FileItem> remoteRestorable = new java.util.ArrayList<>();
        for (FileItem it : items) {
            // Parent-nav entries and headers are skipped and do not affect the result.
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            File f = it.getLocalFile();
            if (f == null) {
                // No local path: only a remote trash item is allowed, anything else
                // means no menu.
                if (!TrashService.isInRemoteTrash(it)) return null;
                remoteRestorable.add(it);
                continue;
            }
            // When items lie in different trash roots, the last local item's root becomes the
            // Empty target.
            TrashService.TrashRoot root = TrashService.trashRootContaining(f, mounts);
            if (root == null) return null;     // item outside every known trash → no menu
            emptyTarget = root;
            // An item inside a trash root without a matching entry still allows the menu but is
            // not restorable.
            TrashService.Entry e = TrashService.entryAt(f, mounts);
            if (e != null) restorable.add(e);
        }
        // Reached when every item was skipped, so there is neither a local root nor a remote item.
        if (emptyTarget == null && remoteRestorable.isEmpty()) return null;
        ContextMenu m = MainController.scaledMenu();
        MenuItem restore = MainController.mi("\u293a", Messages.t("trash.restore"));             // ⤺
        // Enabled if either kind has something to restore.
        restore.setDisable(restorable.isEmpty() && remoteRestorable.isEmpty());
        // Immutable copies are taken for the lambdas.
        List<TrashService.Entry> picks = List.copyOf(restorable);
        List<FileItem> remotePicks = List.copyOf(remoteRestorable);
        restore.setOnAction(e -> {
            for (TrashService.Entry entry : picks) mc.fileActions.restoreFromTrash(entry);
            if (!remotePicks.isEmpty()) mc.fileActions.restoreRemoteFromTrash(remotePicks);
        });
        MenuItem empty = MainController.mi("\uD83D\uDDD1", Messages.t("trash.empty"));           // 🗑
        TrashService.TrashRoot emptyRoot = emptyTarget;
        // Without a local trash root, the first remote item identifies the remote trash.
        FileItem emptySource = remotePicks.isEmpty() ? null : remotePicks.get(0);
        // A local root takes precedence, so a mixed selection empties only the local trash root.
        empty.setOnAction(e -> {
            if (emptyRoot != null) mc.fileActions.emptyTrash(emptyRoot);
            else mc.fileActions.emptyRemoteTrash(emptySource);
        });
        m.getItems().addAll(restore, new SeparatorMenuItem(), empty);
        return m;
    }

    /**
     * Builds the menu for one clicked item. Each action targets fi directly, using single-item
     * handlers such as handleCopyTo, handleMove and handleDelete rather than the batch variants.
     * There are no counts, and no compare, tag, info or export entries.
     */
    ContextMenu buildThumbnailContextMenu(FileItem fi, PaneState p) {
        MenuItem open = MainController.mi("\u2197", Messages.t("context.open_with"));                     // ↗ (same as batch menu)

        // "Open in new tab" — for folders of writable remote sources and Photos collections.
        MenuItem openInNewTab = null;
        // Open in New Tab is offered for folders, excluding parent-nav entries, whose source is a
        // writable remote backend or that are Photos collections.
        if (fi.isDirectory() && !fi.isParentNav()
                && (RemoteBackends.isWritable(fi.getSource()) || MainController.isPhotosCollection(fi))) {
            openInNewTab = MainController.mi("\u29c9", Messages.t("context.open_new_tab"));               // ⧉
            openInNewTab.setOnAction(e -> mc.openItemInNewTab(fi, p));
        }

        MenuItem cut       = MainController.mi("\u2702", Messages.t("context.cut"));       // ✂
        MenuItem copy      = MainController.mi("\u2398", Messages.t("context.copy"));      // ⎘
        MenuItem paste     = MainController.mi("\u21f2", Messages.t("context.paste"));     // ⇲
        MenuItem copyTo    = MainController.mi("\u21e8", Messages.t("context.copy_to"));   // ⇨
        MenuItem moveTo    = MainController.mi("\u21aa", Messages.t("context.move_to"));   // ↪
        MenuItem duplicate = MainController.mi("\u2398", Messages.t("context.duplicate")); // ⎘
        MenuItem rename    = MainController.mi("\u270e", Messages.t("context.rename"));    // ✎
        MenuItem delete    = MainController.mi("\u2715", Messages.t("context.delete"));    // ✕
        MenuItem copyPath     = MainController.mi("\u2398", Messages.t("context.copy_path"));     // ⎘
        MenuItem copyFilename = MainController.mi("\u2398", Messages.t("context.copy_filename")); // ⎘
        // Copy Filename is always available; Copy Path is disabled when the item
        // has no path.
        List<FileItem> thumbTargets = List.of(fi);
        // Copy Path is disabled when the single item has no path, using the same check the batch
        // menu runs on a one-item list.
        copyPath.setDisable(!FileActions.anyHasPath(thumbTargets));
        copyPath.setOnAction(e -> mc.fileActions.copyTextToClipboard(thumbTargets, false));
        copyFilename.setOnAction(e -> mc.fileActions.copyTextToClipboard(thumbTargets, true));

        // Cut and Move to are disabled for read-only items.
        cut.setDisable(mc.isReadOnlyItem(fi));
        moveTo.setDisable(mc.isReadOnlyItem(fi));
        duplicate.setDisable(!mc.canDuplicateItem(fi));
        rename.setDisable(!mc.canRenameItem(fi));
        delete.setDisable(!mc.canDeleteItem(fi));
        copy.setDisable(!mc.canCopyItem(fi));
        // Paste needs a clipboard and a target that accepts it.
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(fi, p));
        open.setOnAction(e -> mc.handleOpenExternal(fi));
        cut.setOnAction(e       -> mc.fileActions.handleCut(fi));
        copy.setOnAction(e      -> mc.fileActions.handleCopy(fi));
        paste.setOnAction(e     -> mc.fileActions.handlePasteInto(fi, p));
        copyTo.setOnAction(e    -> mc.fileActions.handleCopyTo(fi));
        moveTo.setOnAction(e    -> mc.fileActions.handleMove(fi));
        duplicate.setOnAction(e -> mc.fileActions.handleDuplicate(fi));
        rename.setOnAction(e    -> mc.fileActions.handleRename(fi));
        delete.setOnAction(e    -> mc.fileActions.handleDelete(fi));

        // Convert-to-<preset> for local images; hidden when the file already
        // has the target format.
        MenuItem convertToPreset = null;
        // Same extension rule as the batch menu: text after the last dot, lower-cased, with "jpeg"
        // treated as matching "jpg".
        if (fi.isImage() && fi.isLocal() && fi.getLocalFile() != null) {
            String fmt = com.sytera.cullstack.util.AppPreferences.getConvertFormat();
            String ext = fi.getName().toLowerCase();
            int dot = ext.lastIndexOf('.');
            String cur = ext.substring(dot + 1);
            if (!cur.equals(fmt) && !(fmt.equals("jpg") && cur.equals("jpeg"))) {
                convertToPreset = MainController.mi("\u21c4",                               // ⇄
                    Messages.t("context.convert_to", fmt.toUpperCase()));
                convertToPreset.setOnAction(e -> mc.handleConvert(fi, fmt));
            }
        }

        // Assembly order: Open With and optional New Tab, clipboard group, copy/move group,
        // rename, optional convert, delete and optional AI correction, each group after a
        // separator.
        ContextMenu ctx = MainController.scaledMenu();
        ctx.getItems().add(open);
        if (openInNewTab != null) ctx.getItems().add(openInNewTab);
        ctx.getItems().addAll(
            new SeparatorMenuItem(),
            cut, copy, paste, copyPath, copyFilename);
        ctx.getItems().addAll(
            new SeparatorMenuItem(),
            copyTo, moveTo, duplicate);
        ctx.getItems().addAll(
            new SeparatorMenuItem(), rename);
        if (convertToPreset != null) ctx.getItems().addAll(
            new SeparatorMenuItem(), convertToPreset);
        ctx.getItems().addAll(
            new SeparatorMenuItem(), delete);
        // AI-correction submenu; null when there is nothing to correct.
        Menu aiCorrectMenu = mc.buildAiCorrectionMenu(fi, p);
        // The AI correction submenu and its separator are added only when the controller returns a
        // menu.
        if (aiCorrectMenu != null) ctx.getItems().addAll(
            new SeparatorMenuItem(), aiCorrectMenu);
        return ctx;
    }

}
