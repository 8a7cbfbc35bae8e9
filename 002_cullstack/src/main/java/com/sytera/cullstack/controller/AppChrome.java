/*
 * Builds the main window's menu bar, toolbar and right-click menus, and installs a scene-wide key
 * filter. All of it is wiring onto the MainController passed in at construction. Each control's
 * action forwards to a method or service reached through that controller. Several controls created
 * here (split toggles, ingest item, address bar, search pills, filter field, size slider, hidden
 * recursive checkbox) are written back into controller fields so other code can reach them.
 * Toolbar listeners check the controller's syncingFilterBar flag so that programmatic updates of
 * the filter bar do not re-run searches or reloads. Context menus are assembled anew on each call
 * from the current selection and pane state, while buildToolBar adds listeners to the controller's
 * activity lists and so is meant to run once.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService.Entry;
import com.sytera.cullstack.service.TrashService.TrashRoot;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.ConfigureColumnsDialog;
import com.sytera.cullstack.ui.ManageLicenseDialog;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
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

import org.controlsfx.control.GridView;

import static com.sytera.cullstack.controller.MainController.bindDisableTo;
import static com.sytera.cullstack.controller.MainController.cmi;
import static com.sytera.cullstack.controller.MainController.isMac;
import static com.sytera.cullstack.controller.MainController.isPhotosCollection;
import static com.sytera.cullstack.controller.MainController.listMountedVolumes;
import static com.sytera.cullstack.controller.MainController.mi;
import static com.sytera.cullstack.controller.MainController.scaledMenu;
import static com.sytera.cullstack.controller.MainController.walksSubfolders;

/**
 * Builds and manages the application's global chrome: the menu bar, the main toolbar, and
 * the right-click context menus for single items, batches, and trash cells.
 *
 * <p>Each {@code build*} method returns a fully wired JavaFX node;
 * {@link #installGlobalShortcuts(Scene)} registers global key handlers.
 * All access to {@link MainController} state goes through {@code mc}.
 *
 * @see MainController
 */
final class AppChrome
{
    /**
     * The controller whose fields and methods every handler here reads and writes; the class keeps
     * no other state of its own.
     */
    private final MainController mc;

    /**
     * Only stores the reference; no node is created until a build or install method is called.
     */
    AppChrome(MainController mc)
    {
        this.mc = mc;
    }

    /**
     * Registers one KEY_PRESSED filter that handles Escape, Shortcut+Z with or without Shift, and
     * Shortcut+C, X and V; any other key passes through untouched.
     */
    void installGlobalShortcuts(Scene scene)
    {
        // An event filter runs in the capture phase, before the focused control sees the key, so
        // consuming here keeps the key from reaching that control at all.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event ->
        {
            // ESC outside a text field cancels pending preview and thumbnail loads
            // while any are in flight.
            KeyCode escCode = event.getCode();
            // Escape always returns from this branch, whether or not it was consumed, so it can
            // never fall through to the Ctrl/Cmd handling below.
            if (escCode == KeyCode.ESCAPE)
            {
                // When a text input has focus, Escape is left alone so the field or an enclosing
                // dialog can handle it.
                if (!(scene.getFocusOwner() instanceof TextInputControl))
                {
                    // A preview counts as loading if its spinner is already visible or if the
                    // delayed-show animation is still running, meaning a load has started but the
                    // spinner has not appeared yet; a null delay animation counts as not running.
                    boolean previewUp = mc.previewSpinner != null && (
                            mc.previewSpinner.isVisible()
                                    || (mc.previewSpinnerDelay != null && mc.previewSpinnerDelay.getStatus() == javafx.animation.Animation.Status.RUNNING));
                    // The pending-thumbnail counter is read with get(); any value above zero means
                    // at least one thumbnail load is still outstanding.
                    boolean thumbsPending = mc.pendingThumbnails.get() > 0;
                    // Escape is consumed only when something was actually cancelled; with nothing
                    // in flight it keeps propagating to other handlers.
                    if (previewUp || thumbsPending)
                    {
                        mc.cancelPendingLoads();
                        event.consume();
                    }
                }
                return;
            }

            // All remaining shortcuts are Ctrl/Cmd combinations
            if (!event.isShortcutDown()) return;

            // Clipboard/undo shortcuts keep their native meaning inside text fields.
            if (scene.getFocusOwner() instanceof TextInputControl) return;

            // Undo/redo: Ctrl+Z = undo, Ctrl+Shift+Z = redo
            if (event.getCode() == KeyCode.Z)
            {
                // The undo stack is reached through a static accessor rather than through the
                // controller, so undo and redo here act on that one shared stack whatever pane is
                // active.
                UndoStack stack = UndoStack.get();
                if (event.isShiftDown()) stack.redo();
                else stack.undo();
                // Consumed so that no other handler also reacts to Shortcut+Z.
                event.consume();
                return;
            }

            // Keys other than C, X and V reach the empty default branch without being consumed,
            // which leaves menu accelerators such as Shortcut+F and Shortcut+G free to fire.
            switch (event.getCode())
            {
                case C ->
                {
                    // Copy and cut act on the active pane's effective selection, computed at key
                    // time, the same source the batch context menu uses for these actions.
                    mc.fileActions.handleCopy(mc.effectiveSelection(mc.activePane()));
                    event.consume();
                }
                case X ->
                {
                    mc.fileActions.handleCut(mc.effectiveSelection(mc.activePane()));
                    event.consume();
                }
                case V ->
                {
                    // Passes a null target item, as the batch menu's paste does, instead of a
                    // specific cell as the single-item menu does.
                    mc.fileActions.handlePasteInto(null, mc.activePane());
                    event.consume();
                }
                default -> { }
            }
        });
    }

    /**
     * Assembles six top-level menus in the order File, Connection, View, Tools, AI and Help,
     * wiring each item to a controller call and attaching feature gates with bindDisableTo.
     * Accelerators set here are F5, Shortcut+F, Shortcut+G, F1 and PanicBlank.KEY. The split-grid
     * check item and the Live Ingest item are stored on the controller instead of kept local.
     */
    MenuBar buildMenuBar()
    {
        // File menu
        MenuItem openFile    = mi("⎘", Messages.t("menu.file.open_file"));
        // Menu items are made through the controller's mi and cmi helpers, which take a glyph and
        // a localized label.
        openFile.setOnAction(e -> mc.chooseAndOpenFile());

        MenuItem openFolder  = mi("⊕", Messages.t("menu.file.open_folder"));
        openFolder.setOnAction(e -> mc.chooseDirectory());

        MenuItem exit        = mi("⏻", Messages.t("menu.exit"));
        exit.setOnAction(e -> mc.handleExit());

        MenuItem importGPhotos = mi("↧", Messages.t("menu.file.import_google_photos"));
        importGPhotos.setOnAction(e -> mc.imports.importFromGooglePhotos());

        MenuItem importAndroid = mi("↧", Messages.t("menu.file.import_android_phone"));
        importAndroid.setOnAction(e -> mc.imports.importFromAndroidPhone());

        MenuItem importIphone = mi("↧", Messages.t("menu.file.import_iphone_ipad"));
        importIphone.setOnAction(e -> mc.imports.importFromAndroidPhone());

        // Items are listed here in a different order from their creation above: Android, then
        // iPhone/iPad, then Google Photos.
        Menu fileMenu = new Menu(Messages.t("menu.file"));
        fileMenu.getItems().addAll(
            openFile, openFolder,
            new SeparatorMenuItem(),
            importAndroid,
            importIphone,
            importGPhotos,
            new SeparatorMenuItem(),
            exit
        );

        // Connection menu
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
            sshDebugHelp
        );
        // The whole Connection menu, including the SSH help entry, sits behind the cloud-backends
        // gate; the gate is passed as a method reference and bindDisableTo decides how it is
        // evaluated.
        bindDisableTo(connectionMenu, FeatureGate::cloudBackends);

        // View menu
        MenuItem toggleDark = mi("☾", Messages.t("menu.view.toggle_dark"));
        toggleDark.setOnAction(e ->
        {
            // The new state is computed from the persisted preference, not from a local flag, so
            // the toggle stays consistent with any other code that writes that preference.
            boolean next = !AppPreferences.isDarkMode();
            // The preference is saved before the theme is applied, so a failure while applying the
            // theme still leaves the choice stored.
            AppPreferences.setDarkMode(next);
            mc.applyTheme(next);
        });

        MenuItem refresh = mi("↻", Messages.t("menu.view.refresh"));
        refresh.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refresh.setOnAction(e -> mc.refresh());

        CheckMenuItem viewPreviewToggle = cmi("◫", Messages.t("menu.view.preview_pane"));
        // The initial check state comes from preferences; the action then passes the item's new
        // check state, already flipped by the click.
        viewPreviewToggle.setSelected(AppPreferences.isPreviewPane());
        viewPreviewToggle.setOnAction(e -> mc.togglePreviewPane(viewPreviewToggle.isSelected()));
        // Kept on the controller instead of as a local so controller code can reach it; the
        // toolbar's split pill drives the same toggleSplitGrid call.
        mc.splitGridToggle = cmi("⫴", Messages.t("menu.view.split_grid"));
        mc.splitGridToggle.setSelected(AppPreferences.isSplitGrid());
        mc.splitGridToggle.setOnAction(e -> mc.toggleSplitGrid(mc.splitGridToggle.isSelected()));
        bindDisableTo(mc.splitGridToggle, FeatureGate::splitGrid);

        MenuItem cullingMode = mi("◎", Messages.t("menu.view.culling_mode"));
        // SHORTCUT_DOWN maps to Ctrl on Windows and Linux and to Cmd on macOS; the scene filter
        // does not consume F, so this accelerator is reached.
        cullingMode.setAccelerator(new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN));
        cullingMode.setOnAction(e -> mc.openCullingMode(mc.activePane()));

        MenuItem slideshow = mi("▶", Messages.t("menu.view.slideshow"));
        slideshow.setOnAction(e -> mc.openSlideshow(mc.activePane()));

        MenuItem configureColumns = mi("⫼", Messages.t("menu.view.configure_columns"));
        configureColumns.setOnAction(e ->
        {
            // The active grid pane number is used both to choose which pane's columns the dialog
            // edits and inside the dialog's label.
            int paneNum = mc.activeGridPane;
            // The view mode is re-applied only when show returns true; a false result leaves the
            // grid as it is.
            if (ConfigureColumnsDialog.show(paneNum,
                Messages.t("dialog.columns.pane_label", paneNum)))
                mc.applyViewMode(mc.activePane());
        });

        MenuItem panicItem = mi("▨", Messages.t("menu.view.blank_screen"));
        // The accelerator key is taken from PanicBlank.KEY, so the menu and the blanking code use
        // one key definition.
        panicItem.setAccelerator(new KeyCodeCombination(PanicBlank.KEY));
        panicItem.setOnAction(e -> mc.setPanicBlank(true));

        // The theme toggle is built first but placed last in the View menu, after the column
        // settings.
        Menu viewMenu = new Menu(Messages.t("menu.view"));
        viewMenu.getItems().addAll(
            refresh,
            new SeparatorMenuItem(),
            viewPreviewToggle,
            mc.splitGridToggle,
            cullingMode,
            slideshow,
            new SeparatorMenuItem(),
            panicItem,
            new SeparatorMenuItem(),
            configureColumns,
            new SeparatorMenuItem(),
            toggleDark
        );

        // Tools menu
        MenuItem findDuplicates = mi("⎘", Messages.t("menu.tools.find_duplicates"));
        // Tools entries from here on mostly forward straight to one controller method each; the
        // ones that take a pane use the pane active at click time.
        findDuplicates.setOnAction(e -> mc.findDuplicates());

        MenuItem manageTags = mi("◆", Messages.t("menu.tools.manage_tags"));
        manageTags.setOnAction(e -> mc.openManageTagsDialog());

        MenuItem cleanupPrivacy = mi("⛬", Messages.t("menu.tools.find_privacy"));
        cleanupPrivacy.setOnAction(e -> mc.openPrivacyScanDialog());

        MenuItem cleanOrphans = mi("⎚", Messages.t("menu.tools.clean_orphans"));
        cleanOrphans.setOnAction(e -> mc.runOrphanCleanup());

        MenuItem forgetDrives = mi("⏏", Messages.t("menu.tools.forget_drives"));
        forgetDrives.setOnAction(e -> mc.runForgetDrives());

        MenuItem sidecarCleanup = mi("⌫", Messages.t("menu.tools.sidecar_cleanup"));
        sidecarCleanup.setOnAction(e -> mc.runSidecarCleanup());

        MenuItem backup = mi("⇅", Messages.t("menu.tools.backup"));
        backup.setOnAction(e -> mc.runBackupDialog());

        MenuItem scrubExif = mi("✂", Messages.t("menu.tools.scrub_exif"));
        // Scrub EXIF is the one privacy action here given the active pane.
        scrubExif.setOnAction(e -> mc.openScrubExifDialog(mc.activePane()));

        MenuItem fixDates = mi("◷", Messages.t("menu.tools.fix_dates"));
        fixDates.setOnAction(e -> mc.repairFileDatesAction());

        // Stored on the controller; its text is rewritten each time the Tools menu opens, so one
        // item serves as both start and stop.
        mc.ingestMenuItem = mi("⇥", Messages.t("menu.tools.live_ingest"));
        mc.ingestMenuItem.setOnAction(e ->
        {
            // The choice between stopping and opening the ingest dialog is made from the ingest
            // service's state at click time, not when the label was set.
            if (mc.ingestService.isRunning()) mc.stopIngest(); else mc.openIngestDialog();
        });

        MenuItem group     = mi("▣", Messages.t("group.menu"));
        // The string form "Shortcut+G" is parsed by KeyCombination, the same Ctrl/Cmd mapping as
        // SHORTCUT_DOWN above.
        group.setAccelerator(KeyCombination.keyCombination("Shortcut+G"));
        group.setOnAction(e -> mc.groupSimilarShots(mc.activePane()));
        // Grouping similar shots shares the manual auto-stack gate with the by-name and by-look
        // stacking items.
        bindDisableTo(group, FeatureGate::manualAutoStack);
        MenuItem stackByPrefix = mi("≡", Messages.t("stack.by_name"));
        stackByPrefix.setOnAction(e -> mc.autoStackByPrefix(mc.activePane()));
        MenuItem stackBySimilar = mi("≣", Messages.t("stack.by_look"));
        stackBySimilar.setOnAction(e -> mc.autoStackBySimilarity(mc.activePane()));
        MenuItem buildCache = mi("⌛", Messages.t("menu.tools.build_cache"));
        buildCache.setOnAction(e -> mc.openBuildCacheDialog());

        MenuItem cancelCache = mi("✕", Messages.t("menu.tools.cancel_cache"));
        cancelCache.setOnAction(e -> mc.cancelCacheBuild());

        MenuItem importCollection = mi("↧", Messages.t("menu.tools.import_collection"));
        importCollection.setOnAction(e -> mc.importCollection());

        MenuItem settingsItem = mi("⚙", Messages.t("menu.settings"));
        // A fresh SettingsDialog is constructed on every click.
        settingsItem.setOnAction(e -> new SettingsDialog(mc).open());

        // Feature-gated tools
        bindDisableTo(manageTags, FeatureGate::tags);
        // Privacy scan and EXIF scrubbing share one gate, so both appear disabled together in the
        // Privacy submenu.
        bindDisableTo(cleanupPrivacy, FeatureGate::privacyTools);
        bindDisableTo(scrubExif, FeatureGate::privacyTools);
        bindDisableTo(stackByPrefix, FeatureGate::manualAutoStack);
        bindDisableTo(stackBySimilar, FeatureGate::manualAutoStack);
        // Culling mode is gated on the item only, so the Shortcut+F accelerator follows the item's
        // disabled state.
        bindDisableTo(cullingMode, FeatureGate::cullingMode);

        MenuItem detectFaces       = mi("☻", Messages.t("menu.tools.ai.detect_faces"));
        // The AI batch actions go to the aiBatch service with no pane argument, leaving that
        // service to decide what they run on.
        detectFaces.setOnAction(e -> mc.aiBatch.detectFaces());
        MenuItem findClosedEyes    = mi("◉", Messages.t("menu.tools.ai.find_closed_eyes"));
        findClosedEyes.setOnAction(e -> mc.aiBatch.findClosedEyes());
        MenuItem detectPeople      = mi("⚇", Messages.t("menu.tools.ai.detect_people"));
        detectPeople.setOnAction(e -> mc.aiBatch.detectPeople());
        MenuItem flagNsfw          = mi("⚠", Messages.t("menu.tools.ai.flag_nsfw"));
        flagNsfw.setOnAction(e -> mc.aiBatch.flagNSFW());
        MenuItem flagBlurry        = mi("◌", Messages.t("menu.tools.ai.flag_blurry"));
        flagBlurry.setOnAction(e -> mc.aiBatch.flagBlurry());
        MenuItem aiFindSoftEyes    = mi("◎", Messages.t("menu.tools.ai.find_soft_eyes"));
        aiFindSoftEyes.setOnAction(e -> mc.aiBatch.findSoftEyes());
        MenuItem aiFindBadExposure = mi("◐", Messages.t("menu.tools.ai.find_bad_exposure"));
        aiFindBadExposure.setOnAction(e -> mc.aiBatch.findBadExposure());
        MenuItem buildClipIndex   = mi("⌬", Messages.t("menu.tools.ai.build_clip_index"));
        buildClipIndex.setOnAction(e -> mc.aiBatch.buildClipIndexForFolder());

        // The recursive index build sits next to the folder-only one inside the prepare-search
        // submenu.
        MenuItem buildClipIndexRecursive = mi("⌬", Messages.t("menu.tools.ai.build_clip_index_recursive"));
        buildClipIndexRecursive.setOnAction(e -> mc.aiBatch.buildClipIndexRecursive());
        MenuItem stackBySemantic  = mi("≡", Messages.t("stack.by_meaning"));
        stackBySemantic.setOnAction(e -> mc.autoStackBySemantics(mc.activePane()));
        MenuItem stackByBurst     = mi("⌛", Messages.t("stack.bursts"));
        stackByBurst.setOnAction(e -> mc.autoStackByBurst(mc.activePane()));
        MenuItem autoStackByFaces = mi("☻", Messages.t("stack.by_face"));
        autoStackByFaces.setOnAction(e -> mc.autoStackByFaces(mc.activePane()));
        MenuItem findPerson = mi("🔎", Messages.t("facefind.menu"));
        findPerson.setOnAction(e -> mc.findPerson(mc.activePane()));
        MenuItem findSimilar = mi("⧉", Messages.t("similar.menu"));
        findSimilar.setOnAction(e -> mc.findSimilarFromSelection(mc.activePane()));

        // Despite its message key under tools, this submenu is placed directly on the menu bar as
        // its own top-level menu, not inside Tools.
        Menu aiSubmenu = new Menu(Messages.t("menu.tools.ai"));
        Menu searchPrep = new Menu(Messages.t("ai.prepare_search"));
        // Both index-build items live in a nested submenu one level below the AI menu.
        searchPrep.getItems().addAll(buildClipIndex, buildClipIndexRecursive);
        aiSubmenu.getItems().addAll(
            flagBlurry, aiFindSoftEyes, findClosedEyes, aiFindBadExposure,
            new SeparatorMenuItem(),
            findPerson, findSimilar,
            new SeparatorMenuItem(),
            detectFaces, detectPeople, flagNsfw,
            new SeparatorMenuItem(),
            searchPrep
        );
        // One gate for the whole AI menu
        bindDisableTo(aiSubmenu, FeatureGate::aiAutoStack);
        // The AI-powered stacking options share the AI gate
        bindDisableTo(stackBySemantic,  FeatureGate::aiAutoStack);
        // These three stacking items sit in the Stack submenu under Tools, yet they are gated by
        // the AI gate like the AI menu itself.
        bindDisableTo(stackByBurst,     FeatureGate::aiAutoStack);
        bindDisableTo(autoStackByFaces, FeatureGate::aiAutoStack);

        // The Stack submenu mixes three gates: manual auto-stack for by-name and by-look, the AI
        // gate for meaning, bursts and faces, and stack edits for unstack-all.
        Menu stackMenu = new Menu(Messages.t("menu.tools.stack"));
        MenuItem unstackAll = mi("≢", Messages.t("stack.unstack_all"));
        unstackAll.setOnAction(e -> mc.unstackAllInFolder(mc.activePane()));
        // Unstack-all is the only item behind the stack-edits gate.
        bindDisableTo(unstackAll, FeatureGate::stackEdits);
        stackMenu.getItems().addAll(
            stackByPrefix,
            stackBySimilar,
            stackBySemantic,
            stackByBurst,
            autoStackByFaces,
            new SeparatorMenuItem(),
            unstackAll
        );

        // Privacy submenu
        Menu privacyMenu = new Menu(Messages.t("menu.tools.privacy"));
        // Both privacy items are already gated above, so this submenu needs no gate of its own.
        privacyMenu.getItems().addAll(cleanupPrivacy, scrubExif);

        // Maintenance submenu
        Menu maintenanceMenu = new Menu(Messages.t("menu.tools.maintenance"));
        // Maintenance items carry no feature gate.
        maintenanceMenu.getItems().addAll(
            fixDates, cleanOrphans, sidecarCleanup, forgetDrives, backup, importCollection
        );

        // Tools menu — flat action items first, grouped sections below
        Menu toolsMenu = new Menu(Messages.t("menu.tools"));
        // Grouping and duplicate finding come first as plain items, followed by ingest and cache
        // items, then the three submenus, then tags and settings.
        toolsMenu.getItems().addAll(
            group,
            findDuplicates,
            new SeparatorMenuItem(),
            mc.ingestMenuItem,
            buildCache,
            cancelCache,
            new SeparatorMenuItem(),
            stackMenu,
            privacyMenu,
            maintenanceMenu,
            new SeparatorMenuItem(),
            manageTags,
            settingsItem
        );
        // Starts hidden; its visibility is recomputed each time the Tools menu is about to be
        // shown.
        cancelCache.setVisible(false);
        // Cancel build shows only while a build is running; Live Ingest reads as a start/stop toggle.
        toolsMenu.setOnShowing(e ->
        {
            // Both values are sampled when the menu opens and are not updated while it stays open,
            // so a build that ends mid-view still shows Cancel until the menu is reopened.
            cancelCache.setVisible(mc.isCacheBuildRunning());
            mc.ingestMenuItem.setText(Messages.t(
                mc.ingestService.isRunning() ? "menu.tools.live_ingest_stop" : "menu.tools.live_ingest"));
        });

        // Help menu
        MenuItem shortcuts = mi("⌨", Messages.t("menu.help.shortcuts"));
        shortcuts.setOnAction(e -> mc.showKeyboardShortcuts());
        // F1 opens the keyboard shortcuts list.
        shortcuts.setAccelerator(KeyCombination.keyCombination("F1"));

        MenuItem checkForUpdates = mi("⇧", Messages.t("menu.help.check_updates"));
        checkForUpdates.setOnAction(e -> mc.checkForUpdatesNow());

        MenuItem acknowledgments = mi("☰", Messages.t("menu.help.acknowledgments"));
        acknowledgments.setOnAction(e -> mc.showAcknowledgments());

        MenuItem about = mi("ⓘ", Messages.t("menu.help.about"));
        about.setOnAction(e -> mc.showAbout());

        // Help → Manage License
        MenuItem manageLicense = mi("🔑", Messages.t("menu.help.manage_license"));
        // The license dialog is given the primary stage, presumably as its owner window.
        manageLicense.setOnAction(e -> ManageLicenseDialog.show(mc.primaryStage));

        // Support / feedback
        MenuItem support        = mi("✎", Messages.t("menu.help.support"));
        // Support, bug report and feature request each forward to their own controller method.
        support.setOnAction(e -> mc.showSupport());
        MenuItem reportBug      = mi("🐞", Messages.t("menu.help.report_bug"));
        reportBug.setOnAction(e -> mc.showBugReport());
        MenuItem featureRequest = mi("💡", Messages.t("menu.help.feature_request"));
        featureRequest.setOnAction(e -> mc.showFeatureRequest());

        Menu helpMenu = new Menu(Messages.t("menu.help"));
        helpMenu.getItems().addAll(
            shortcuts,
            support,
            reportBug,
            featureRequest,
            new SeparatorMenuItem(),
            checkForUpdates,
            manageLicense,
            acknowledgments,
            new SeparatorMenuItem(),
            about
        );

        // Top-level order: File, Connection, View, Tools, the AI menu, Help.
        MenuBar menuBar = new MenuBar(fileMenu, connectionMenu, viewMenu, toolsMenu, aiSubmenu, helpMenu);

        // macOS: route the menu into the system menu bar at top of screen.
        if (isMac())
            menuBar.setUseSystemMenuBar(true);

        // On other platforms the menu bar stays a normal node that the caller places in the
        // window.
        return menuBar;
    }

    /**
     * Builds the toolbar and wires its shared behavior: name/AI search pills with a text filter,
     * the not-indexed hint, the subfolder pill mirrored by a hidden checkbox, a debounced
     * thumbnail-size slider, and a background-activity button with a popup panel. The address bar,
     * search controls, hint box, split pill, subfolder pill, checkbox, slider and clip-score
     * listener are all stored on the controller. It adds two listeners each to activeFileOps and
     * backgroundActivities, so calling it again would stack another set.
     */
    ToolBar buildToolBar()
    {
        Button homeBtn = new Button(Messages.t("toolbar.home"));
        // Home, back and refresh are plain forwards to the controller.
        homeBtn.setOnAction(e -> mc.navigateToHome());

        // Back button
        Button backBtn = new Button(Messages.t("toolbar.back"));
        backBtn.setOnAction(e -> mc.navigateBack());

        // Refresh button
        Button refreshBtn = new Button(Messages.t("toolbar.refresh"));
        refreshBtn.setOnAction(e -> mc.refresh());

        // Address bar for direct path entry
        mc.addressBar = new TextField();
        mc.addressBar.setPromptText(Messages.t("toolbar.address_prompt"));
        // The address text is stripped of leading and trailing whitespace before navigation, so "
        // /photos " goes to "/photos".
        mc.addressBar.setOnAction(e -> mc.navigateToAddress(mc.addressBar.getText().strip()));
        // The address bar takes any spare toolbar width, shared with the filter field, which also
        // grows.
        HBox.setHgrow(mc.addressBar, Priority.ALWAYS);

        // Search mode pills — NAME / AI
        mc.searchModeName = new ToggleButton(Messages.t("common.name"));
        mc.searchModeAi = new ToggleButton(Messages.t("search.mode_ai"));
        // Putting both pills in one ToggleGroup makes them mutually exclusive; NAME starts
        // selected.
        ToggleGroup searchModeGroup = new ToggleGroup();
        mc.searchModeName.setToggleGroup(searchModeGroup);
        mc.searchModeAi.setToggleGroup(searchModeGroup);
        mc.searchModeName.setSelected(true);
        mc.searchModeName.getStyleClass().add("left-pill");
        mc.searchModeAi.getStyleClass().add("right-pill");
        // Text search filter
        mc.filterTextSearch = new TextField();
        mc.filterTextSearch.setPromptText(Messages.t("filter.search_prompt_name"));
        // A preferred width of about 22 characters before growth.
        mc.filterTextSearch.setPrefColumnCount(22);
        // Gate the AI pill by live availability; when it becomes unavailable while
        // selected, fall back to NAME mode. The tooltip explains the state.
        Runnable updateAiAvailability = () ->
        {
            // The AI pill is enabled only when all three hold: the AI preference is on, the CLIP
            // service reports available, and the semantic-search gate is open. For example, with
            // AI enabled but CLIP unavailable the pill is disabled and shows the unavailable
            // tooltip.
            boolean on = AppPreferences.isAIEnabled()
                && CLIPService.isAvailable()
                && FeatureGate.semanticSearch();
            mc.searchModeAi.setDisable(!on);
            mc.searchModeAi.setTooltip(new Tooltip(
                Messages.t(on ? "search.ai_tip" : "search.ai_unavailable")));
            // Switching to NAME fires the group listener below, which updates the prompt and,
            // unless the bar is syncing, sets the pane's mode and re-applies the filter.
            if (!on && mc.searchModeAi.isSelected()) mc.searchModeName.setSelected(true);
        };
        // Run once at build so the pill starts in the right state before the user touches it.
        updateAiAvailability.run();
        mc.filterTextSearch.focusedProperty().addListener((obs, o, n) ->
        {
            if (n) updateAiAvailability.run();  // re-probe whenever the field gains focus
        });

        // Not-indexed hint: "N images aren't indexed" + inline "Build AI Index" link,
        // shown only while an AI query leaves images unscored.
        javafx.scene.control.Label hintText = new javafx.scene.control.Label();
        hintText.getStyleClass().add("status-label");
        Hyperlink buildIndexLink = new Hyperlink(Messages.t("search.build_index"));
        buildIndexLink.setOnAction(e -> mc.aiBatch.buildClipIndexForFolder());
        // The hint box holds the count label and the build link with 2 px spacing.
        mc.searchAiHint = new HBox(2, hintText, buildIndexLink);
        mc.searchAiHint.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // Hidden and unmanaged together, so it takes no toolbar space until a hint is needed.
        mc.searchAiHint.setVisible(false);
        mc.searchAiHint.setManaged(false);

        // Shows the hint only in AI mode with a non-empty query. It counts images among the pane's
        // items and compares that with the number of clip scores. Example: 120 images and 95
        // scores give missing = 25, so the label reads as 25 not indexed. With no scores yet every
        // image counts as missing; when scores reach or pass the image count the hint is hidden.
        Runnable updateSearchHint = () ->
        {
            PaneState p = mc.activePane();
            boolean showHint = false;
            if (p.getSearchMode() == SearchMode.AI
                && p.getTextFilter() != null && !p.getTextFilter().isEmpty())
            {
                int imgCount = 0;
                for (FileItem i : p.items())
                    if (i != null && !i.isDirectory() && i.isImage()) imgCount++;
                int scored = mc.filter.clipScores == null ? 0 : mc.filter.clipScores.size();
                int missing = imgCount - scored;
                if (missing > 0)
                {
                    hintText.setText(Messages.t("search.not_indexed", missing));
                    showHint = true;
                }
            }
            mc.searchAiHint.setVisible(showHint);
            mc.searchAiHint.setManaged(showHint);
        };
        // Handed to the controller so code that updates clip scores can re-run this check; the
        // hint reads the same filter.clipScores map.
        mc.clipScoresListener = updateSearchHint;

        // Re-apply the current query for the active pane's search mode.
        // AI scoring runs only when the mode is AI and there is a query; otherwise
        // the scores are dropped and the plain filter is applied.
        Runnable applySearchFilter = () ->
        {
            // A null text filter is treated as an empty query.
            PaneState ap = mc.activePane();
            String q = ap.getTextFilter() == null ? "" : ap.getTextFilter();
            if (ap.getSearchMode() == SearchMode.AI && !q.isEmpty())
            {
                // In AI mode with a query, the work is left to refreshClipScores; the grid is not
                // filtered here.
                mc.refreshClipScores(ap, q);
            }
            else
            {
                // Clearing the scores first keeps stale AI scores from affecting the plain filter.
                mc.filter.clipScores = null;
                // The folder's persisted sort is restored before filtering, undoing any
                // score-based ordering.
                mc.applyPersistedSort(ap);   // restore the folder's own sort
                // The hint is refreshed last; outside AI mode it hides.
                mc.filter.applyGridFilter(ap); updateSearchHint.run();
            }
        };

        // Wire the mode toggle — updates the active pane's search mode then re-applies.
        // Block deselection: clicking the already-active pill keeps it selected.
        searchModeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) ->
        {
            // A null selection means the user clicked the already-selected pill. Re-selecting the
            // old toggle fires this listener again with that toggle, which runs the normal path
            // and re-applies the filter.
            if (newVal == null)
            {
                if (oldVal != null) ((ToggleButton) oldVal).setSelected(true);
                return;
            }
            // Only the AI pill maps to AI; anything else is treated as NAME.
            SearchMode m = (newVal == mc.searchModeAi) ? SearchMode.AI : SearchMode.NAME;
            // The prompt text changes even while syncing, so it always matches the selected pill
            // when the controller sets the pills itself.
            mc.filterTextSearch.setPromptText(Messages.t(
                m == SearchMode.AI ? "filter.search_prompt_ai" : "filter.search_prompt_name"));
            // syncingFilterBar is raised while the controller pushes a pane's saved state into the
            // bar; returning here keeps that push from being written back into the pane and from
            // re-running the search.
            if (mc.syncingFilterBar) return;
            mc.activePane().setSearchMode(m);
            applySearchFilter.run();
        });

        // Wire text field — updates the active pane's filter on every keystroke, then re-applies
        mc.filterTextSearch.textProperty().addListener((obs, o, n) ->
        {
            if (mc.syncingFilterBar) return;
            // Runs on every keystroke; the stored filter is trimmed and lower-cased, so "  Beach "
            // is stored as "beach", and null becomes "".
            mc.activePane().setTextFilter(n == null ? "" : n.trim().toLowerCase());
            applySearchFilter.run();
        });
        HBox.setHgrow(mc.filterTextSearch, Priority.ALWAYS);
        // Combined reset of filters and sort
        Button resetBtn = new Button("↺");
        // The reset button has only a glyph, so it also gets accessible text for screen readers.
        resetBtn.setTooltip(new Tooltip(Messages.t("settings.reset_defaults")));
        resetBtn.setAccessibleText(Messages.t("settings.reset_defaults"));
        resetBtn.setOnAction(e -> mc.resetFiltersAndSort());

        // Save the current filter for reuse
        Button saveFilterBtn = new Button(Messages.t("filter.save_button"));
        // Saves the filter of the pane active at click time.
        saveFilterBtn.setOnAction(e -> mc.saveCurrentFilterAs(mc.activePane()));

        // Pane toggles as pills
        ToggleButton sidebarBtn = new ToggleButton(Messages.t("toolbar.sidebar"));
        // Sidebar and preview pills take their initial state from preferences, like the matching
        // View menu item.
        sidebarBtn.setSelected(AppPreferences.isSidebarVisible());
        sidebarBtn.setTooltip(new Tooltip(Messages.t("toolbar.sidebar_tooltip")));
        sidebarBtn.setOnAction(e -> mc.toggleSidebarVisible(sidebarBtn.isSelected()));
        ToggleButton previewBtn = new ToggleButton(Messages.t("toolbar.preview"));
        previewBtn.setSelected(AppPreferences.isPreviewPane());
        previewBtn.setTooltip(new Tooltip(Messages.t("toolbar.preview_tooltip")));
        // The preview pill and the View menu's preview check item both call togglePreviewPane with
        // their own selected state.
        previewBtn.setOnAction(e -> mc.togglePreviewPane(previewBtn.isSelected()));
        // Stored on the controller; the pill calls the same toggleSplitGrid as the View menu's
        // split item and shares its gate.
        mc.splitBtn = new ToggleButton(Messages.t("toolbar.split"));
        mc.splitBtn.setSelected(AppPreferences.isSplitGrid());
        mc.splitBtn.setTooltip(new Tooltip(Messages.t("toolbar.split_tooltip")));
        mc.splitBtn.setOnAction(e -> mc.toggleSplitGrid(mc.splitBtn.isSelected()));
        bindDisableTo(mc.splitBtn, FeatureGate::splitGrid);
        // Include-subfolders pill
        mc.filter.subfoldersBtn = new ToggleButton(Messages.t("toolbar.include_subfolders"));
        mc.filter.subfoldersBtn.setTooltip(new Tooltip(Messages.t("toolbar.include_subfolders_tooltip")));
        mc.filter.subfoldersBtn.setSelected(false);
        bindDisableTo(mc.filter.subfoldersBtn, FeatureGate::subfolderWalk);
        // Hidden checkbox mirroring the pill; the two are kept in sync both ways
        // and the checkbox listener does the actual reload.
        mc.filterRecursiveBox = new CheckBox();
        mc.filterRecursiveBox.setVisible(false);
        mc.filterRecursiveBox.setManaged(false);
        mc.filter.subfoldersBtn.selectedProperty().addListener((obs, o, n) ->
        {
            // Each side writes only when the values differ, so a change bounces once between pill
            // and checkbox and then stops instead of looping.
            if (mc.filterRecursiveBox.isSelected() != n) mc.filterRecursiveBox.setSelected(n);
        });
        mc.filterRecursiveBox.selectedProperty().addListener((obs, o, n) ->
        {
            if (mc.filter.subfoldersBtn.isSelected() != n) mc.filter.subfoldersBtn.setSelected(n);
            // The sync check comes after the mirroring step, so the pill still follows the
            // checkbox during a sync.
            if (mc.syncingFilterBar) return;
            // With the subfolder gate closed, an attempt to turn it on is undone under the sync
            // flag, so the revert does not reload; the revert still mirrors the pill back off.
            if (n && !FeatureGate.subfolderWalk()) { mc.syncingFilterBar = true; try { mc.filterRecursiveBox.setSelected(false); } finally { mc.syncingFilterBar = false; } return; }
            PaneState ap = mc.activePane();
            // Turning it on is refused for a non-mobile pane that doesn't walk subfolders.
            if (n && ap.mobileDeviceId == null && !walksSubfolders(ap))
            { mc.syncingFilterBar = true; try { mc.filterRecursiveBox.setSelected(false); } finally { mc.syncingFilterBar = false; } return; }
            // The pane's recursive flag is set before the reload so the load sees the new setting.
            ap.setRecursive(n);
            mc.loadGridFromSource(ap);
            // Defer the address bar refresh until after the load has settled
            Platform.runLater(mc::refreshAddressBar);
        });

        // The slider ranges from 80 to 230, starting at the persisted thumbnail size.
        mc.filterSizeSlider = new Slider(80, 230, AppPreferences.getThumbnailSize());
        mc.filterSizeSlider.setTooltip(new Tooltip(Messages.t("toolbar.size_tooltip")));
        mc.filterSizeSlider.setPrefWidth(120);
        mc.filterSizeSlider.setShowTickMarks(false);
        mc.filterSizeSlider.setShowTickLabels(false);
        // Coalesce slider-drag events before resizing the grid and persisting the size.
        javafx.animation.PauseTransition sizePersistDebounce = new javafx.animation.PauseTransition(
                javafx.util.Duration.millis(80));
        // The debounce restarts on each value change and fires 80 ms after the last one. Example:
        // a drag sending 30 changes 16 ms apart resizes the grid and writes the preference once,
        // after the drag stops.
        sizePersistDebounce.setOnFinished(e ->
        {
            // Checked again when the timer fires, since syncing may have started during the delay.
            if (mc.syncingFilterBar) return;
            double v = mc.filterSizeSlider.getValue();
            // Only the active pane's grid is resized; a pane with no grid is skipped, but the size
            // is still persisted.
            GridView<FileItem> g = mc.activePane().grid();
            if (g != null)
            {
                g.setCellWidth(v);
                g.setCellHeight(v);
            }
            // The persisted size is rounded to a whole number, so 152.6 is stored as 153.
            AppPreferences.setThumbnailSize((int) Math.round(v));
        });
        mc.filterSizeSlider.valueProperty().addListener((obs, o, n) ->
        {
            if (mc.syncingFilterBar) return;
            // playFromStart restarts the pause, discarding any countdown already in progress.
            sizePersistDebounce.playFromStart();
        });
        // Double-click or the right-click menu resets the thumbnail size.
        Runnable resetSize = () -> mc.resetThumbnailSize(mc.activePane());
        mc.filterSizeSlider.setOnMouseClicked(e ->
        {
            // Only a primary-button double click resets; single clicks and other buttons still
            // just move the slider.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2)
                resetSize.run();
        });
        // The same reset is offered from a context menu on the slider.
        ContextMenu sliderMenu = scaledMenu();
        MenuItem resetSizeItem = mi("↺", Messages.t("settings.reset_defaults"));
        resetSizeItem.setOnAction(e -> resetSize.run());
        sliderMenu.getItems().add(resetSizeItem);
        mc.filterSizeSlider.setContextMenu(sliderMenu);

        // Background-activity indicator: quiet ⇅ when idle; while anything runs it
        // shows the count and cycles blue.
        javafx.scene.control.Button bgActivityBtn = new javafx.scene.control.Button("⇅");
        bgActivityBtn.setTooltip(new Tooltip(Messages.t("toolbar.activities_tooltip")));
        // One cycle lasts 1.1 s and alternates inline text colors at 0, 0.55 and 1.1 s, ending on
        // the starting color so the loop has no jump.
        javafx.animation.Timeline bgBreath = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        ev -> bgActivityBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(0.55),
                        ev -> bgActivityBtn.setStyle("-fx-text-fill: #bcdcff; -fx-font-weight: bold;")),
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1.1),
                        ev -> bgActivityBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")));
        // Loops until stop() is called when the activity count drops to zero.
        bgBreath.setCycleCount(javafx.animation.Animation.INDEFINITE);

        // The count is open file operations plus background activities not yet done. Example: 1
        // file op and 3 activities, one of them finished, gives 3, so the button reads "⇅ 3".
        Runnable updateBgButton = () ->
        {
            // Running = not done; finished activities don't count.
            int running = 0;
            for (com.sytera.cullstack.ui.BackgroundActivity a : mc.backgroundActivities)
                if (!a.done()) running++;
            // Every entry in activeFileOps counts, with no done check for file ops.
            int total = mc.activeFileOps.size() + running;
            bgActivityBtn.setText(total > 0 ? "⇅ " + total : "⇅");
            if (total > 0)
            {
                // Started only when not already running, so frequent updates do not restart the
                // color cycle mid-way.
                if (bgBreath.getStatus() != javafx.animation.Animation.Status.RUNNING) bgBreath.playFromStart();
            }
            else
            {
                // Stopping alone would leave the last inline color; clearing the style hands
                // control back to the stylesheet.
                bgBreath.stop();
                bgActivityBtn.setStyle("");
            }
        };
        // Run once at build so the button starts with the current count.
        updateBgButton.run();
        // Any change to the file-op list, additions or removals, recounts.
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>)
            (c -> updateBgButton.run()));
        // Finishing an activity does not change the list, so a done listener is attached to each
        // added activity; without it the count would stay stale until the list changed.
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<com.sytera.cullstack.ui.BackgroundActivity>)
            (c ->
            {
                // Watch each added activity so the button updates when it finishes.
                while (c.next())
                    for (com.sytera.cullstack.ui.BackgroundActivity a : c.getAddedSubList())
                        a.doneProperty().addListener((o, was, is) -> updateBgButton.run());
                // Runs once after all change batches are processed, not once per change.
                updateBgButton.run();
            }));

        // The shared activities panel: every file op and background activity, with
        // cancel where the job allows it.
        javafx.stage.Popup bgPopup = new javafx.stage.Popup();
        // Auto-hide closes the popup when the user clicks elsewhere.
        bgPopup.setAutoHide(true);
        javafx.scene.layout.VBox bgPanel = new javafx.scene.layout.VBox(8);
        bgPanel.setPadding(new javafx.geometry.Insets(12));
        bgPanel.setPrefWidth(340);
        // Colors come from looked-up CSS variables, so the panel follows the active theme's
        // stylesheet.
        bgPanel.setStyle("-fx-background-color: -color-bg-default;"
                + "-fx-background-radius: 8;"
                + "-fx-border-color: -color-border-default;"
                + "-fx-border-radius: 8;"
                + "-fx-border-width: 1;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 16, 0.3, 0, 4);");
        bgPopup.getContent().add(bgPanel);

        // Rebuilt on demand (popup open + list changes while open).
        Runnable rebuildBgPanel = () ->
        {
            // The panel is rebuilt from scratch each time; rows are never reused, so every rebuild
            // makes new controls and bindings.
            bgPanel.getChildren().clear();
            // With no file ops and no activities the panel shows a single placeholder label.
            if (mc.activeFileOps.isEmpty() && mc.backgroundActivities.isEmpty())
            {
                javafx.scene.control.Label none = new javafx.scene.control.Label(Messages.t("activities.none"));
                none.setStyle("-fx-text-fill: #aaa; -fx-font-style: italic;");
                bgPanel.getChildren().add(none);
                return;
            }

            // File ops: title + count + overall bar + "Show" (reopens the dialog) + cancel.
            for (MainController.FileOpProgressDialog dlg : mc.activeFileOps)
            {
                // The title is a snapshot taken at rebuild time; the count and the bar below are
                // bound and update live.
                javafx.scene.control.Label title = new javafx.scene.control.Label(dlg.summaryText());
                title.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);

                javafx.scene.control.Label count = new javafx.scene.control.Label();
                count.textProperty().bind(dlg.countTextProperty());
                count.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");

                javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar(0);
                // The bar follows the dialog's overall progress through a binding, with no rebuild
                // needed.
                bar.progressProperty().bind(dlg.overallProgressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.layout.HBox.setHgrow(bar, javafx.scene.layout.Priority.ALWAYS);

                javafx.scene.control.Button showBtn = new javafx.scene.control.Button(Messages.t("activities.show"));
                showBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 10;");
                // Reopens the file-op dialog, then hides the popup so the two do not overlap.
                showBtn.setOnAction(e -> { dlg.reopen(); bgPopup.hide(); });

                javafx.scene.control.Button cancelBtn = new javafx.scene.control.Button("✕");
                cancelBtn.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                cancelBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                // Starts disabled for an already-cancelled op; after a click it is disabled at
                // once rather than waiting for a rebuild.
                cancelBtn.setDisable(dlg.isCancelled());
                cancelBtn.setOnAction(e -> { dlg.cancel(); cancelBtn.setDisable(true); });

                javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8, bar, showBtn, cancelBtn);
                row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

                javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(3, title, count, row);
                bgPanel.getChildren().add(card);
            }

            // BackgroundActivity rows: progress + cancel (where the job allows) + an
            // offer button when the activity has one.
            for (com.sytera.cullstack.ui.BackgroundActivity a : mc.backgroundActivities)
            {
                javafx.scene.control.Label title = new javafx.scene.control.Label(a.title());
                title.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                title.setWrapText(true);

                javafx.scene.control.Label status = new javafx.scene.control.Label();
                // Status text is bound, so it updates without a rebuild.
                status.textProperty().bind(a.statusProperty());
                status.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");

                javafx.scene.control.ProgressBar bar = new javafx.scene.control.ProgressBar();
                // Bound to the activity's progress; a negative value shows the bar as
                // indeterminate in JavaFX.
                bar.progressProperty().bind(a.progressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.layout.HBox.setHgrow(bar, javafx.scene.layout.Priority.ALWAYS);

                javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8, bar);
                row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                // Cancel is offered only for cancellable activities that are not done; other rows
                // show just the bar.
                if (a.cancellable() && !a.done())
                {
                    javafx.scene.control.Button cancelBtn = new javafx.scene.control.Button("✕");
                    cancelBtn.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                    cancelBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    cancelBtn.setDisable(a.cancelled());
                    cancelBtn.setOnAction(e -> { a.cancel(); cancelBtn.setDisable(true); });
                    row.getChildren().add(cancelBtn);
                }

                javafx.scene.layout.VBox card = new javafx.scene.layout.VBox(3, title, status, row);
                String offerLabel = a.offerLabel();
                // A null offer label means the activity offers nothing, and no button is added.
                if (offerLabel != null)
                {
                    javafx.scene.control.Button offerBtn = new javafx.scene.control.Button(offerLabel);
                    offerBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    // The button is disabled before takeOffer runs, so this row can trigger the
                    // offer only once.
                    offerBtn.setOnAction(e -> { offerBtn.setDisable(true); a.takeOffer(); });
                    card.getChildren().add(offerBtn);
                }
                bgPanel.getChildren().add(card);
            }
        };
        // While open, rebuild whenever anything changes.
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>)
            (c -> { if (bgPopup.isShowing()) rebuildBgPanel.run(); }));
        // These are separate from the indicator's listeners above and rebuild only while the popup
        // is showing; every added activity gets a second done listener for this purpose.
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<com.sytera.cullstack.ui.BackgroundActivity>)
            (c ->
            {
                // Also rebuild when an added activity finishes.
                while (c.next())
                    for (com.sytera.cullstack.ui.BackgroundActivity a : c.getAddedSubList())
                        a.doneProperty().addListener((o, was, is) ->
                            { if (bgPopup.isShowing()) rebuildBgPanel.run(); });
                // Rebuilds once per change event, after every added activity has been wired.
                if (bgPopup.isShowing()) rebuildBgPanel.run();
            }));

        bgActivityBtn.setOnAction(e ->
        {
            // A click while the popup is open closes it, so the button works as a toggle.
            if (bgPopup.isShowing()) { bgPopup.hide(); return; }
            rebuildBgPanel.run();
            // The popup is placed at the button's screen position, aligned to its left edge and 4
            // px below it.
            javafx.geometry.Bounds b = bgActivityBtn.localToScreen(bgActivityBtn.getBoundsInLocal());
            bgPopup.show(bgActivityBtn.getScene().getWindow(), b.getMinX(), b.getMaxY() + 4);
            // Log the popup's resolved size, fill and styling once it is laid out.
            Platform.runLater(() -> {
                // Deferred so the popup has been laid out first; the first background fill is
                // logged, or "none" when there is none.
                javafx.scene.layout.Background bg = bgPanel.getBackground();
                String fill = (bg == null || bg.getFills().isEmpty()) ? "none"
                        : String.valueOf(bg.getFills().get(0).getFill());
                javafx.scene.Scene ps = bgPanel.getScene();
                // Debug output only; it does not change the popup.
                org.slf4j.LoggerFactory.getLogger(AppChrome.class).debug(
                    "[activities] popup {}x{} box {}x{} fill={} style='{}' rootClasses={} sheets={}",
                    (int) bgPopup.getWidth(), (int) bgPopup.getHeight(),
                    (int) bgPanel.getWidth(), (int) bgPanel.getHeight(),
                    fill, bgPanel.getStyle(),
                    ps == null ? "?" : ps.getRoot().getStyleClass(),
                    ps == null ? "?" : ps.getStylesheets());
            });
        });

        // The hidden recursive checkbox is placed last; it has no visible effect there.
        return new ToolBar(
            homeBtn,
            backBtn, refreshBtn,
            new Separator(),
            mc.addressBar,
            new Separator(),
            mc.searchModeName, mc.searchModeAi, mc.filterTextSearch,
            mc.searchAiHint,
            saveFilterBtn,
            new Separator(),
            sidebarBtn, mc.splitBtn, previewBtn,
            new Separator(),
            mc.filterSizeSlider,
            resetBtn,
            new Separator(),
            bgActivityBtn,
            mc.filterRecursiveBox
        );
    }

    /**
     * Builds the right-click menu for the whole selection of a pane, labeling each action with the
     * selection count. Items that need one target use a focus item; others act on the full
     * selection. Most optional items are added only when the selection has something they apply
     * to. Cut, copy, paste and delete read the selection when clicked, while path copies, sidecar
     * removal and cache clearing use lists captured when the menu is built.
     */
    ContextMenu buildBatchContextMenu(PaneState state)
    {
        int count = state.selected().size();
        // An empty selection yields an empty menu rather than null.
        if (count == 0) return scaledMenu();
        FileItem lastSelection = state.getLastSelection();
        // The focus item is the last selection if it is still selected, otherwise the first item
        // in the selection's iteration order. Example: with A and B selected and C last clicked
        // but no longer selected, the focus falls to whichever of A or B comes first.
        FileItem focusItem = lastSelection != null && state.selected().contains(lastSelection)
            ? lastSelection : state.selected().iterator().next();

        boolean single = (count == 1);

        // Count-aware label pieces — "Copy 5 items" — so the batch intent reads unambiguously.
        String items = single ? "" : " " + count + ' ' + Messages.t("context.items_plural");
        // With count 5, items becomes " 5 " plus the plural word and n becomes " (5)"; for a
        // single item both are empty, so labels read plainly.
        String n     = single ? "" : " (" + count + ")";
        // One read-only item is enough to make the whole selection read-only for cut and move.
        boolean readOnly = state.selected().stream().anyMatch(mc::isReadOnlyItem);

        MenuItem openWith    = mi("↗", Messages.t("context.open_with"));
        MenuItem cut         = mi("✂", Messages.t("context.cut") + items);
        MenuItem copy        = mi("⎘", Messages.t("context.copy") + items);
        MenuItem paste       = mi("⇲", Messages.t("context.paste"));
        MenuItem copyTo      = mi("⇨", Messages.t("context.copy_to") + n);
        MenuItem moveTo      = mi("↪", Messages.t("context.move_to") + n);
        MenuItem duplicate   = mi("⎘", Messages.t("context.duplicate") + items);
        MenuItem rename      = mi("✎", Messages.t("context.rename"));              // single-file only
        MenuItem delete      = mi("✕", Messages.t("context.delete") + items);
        MenuItem copyPath     = mi("⎘", Messages.t("context.copy_path") + n);
        MenuItem copyFilename = mi("⎘", Messages.t("context.copy_filename") + n);

        // Path copies operate on the whole selection.
        java.util.List<FileItem> pathTargets = new java.util.ArrayList<>(state.selected());
        // The path list is copied when the menu is built, so both path copies use the selection as
        // it was when the menu opened; copy path is disabled when no item in it has a path.
        copyPath.setDisable(!FileActions.anyHasPath(pathTargets));
        copyPath.setOnAction(e -> mc.fileActions.copyTextToClipboard(pathTargets, false));
        copyFilename.setOnAction(e -> mc.fileActions.copyTextToClipboard(pathTargets, true));

        // Open With / rename are one-target ops — greyed for a multi-selection.
        openWith.setDisable(!single);
        // Rename needs exactly one item, and that item must pass canRenameItem.
        rename.setDisable(!single ||
            state.selected().stream().anyMatch(it -> !mc.canRenameItem(it)));

        // A read-only selection can't be cut or moved.
        cut.setDisable(readOnly);
        moveTo.setDisable(readOnly);
        // Duplicate, delete and copy follow the same rule: one item failing its check disables the
        // action for the whole selection.
        duplicate.setDisable(state.selected().stream().anyMatch(it -> !mc.canDuplicateItem(it)));
        delete.setDisable(state.selected().stream().anyMatch(it -> !mc.canDeleteItem(it)));
        copy.setDisable(state.selected().stream().anyMatch(it -> !mc.canCopyItem(it)));
        // Paste needs clipboard content and permission to paste into the pane with no target item.
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(null, state));

        // Open With and rename act on the focus item only.
        openWith.setOnAction(e -> mc.handleOpenExternal(focusItem));
        // Cut, copy and delete compute the effective selection again at click time instead of
        // using the menu-time selection.
        cut.setOnAction(e      -> mc.fileActions.handleCut(mc.effectiveSelection(state)));
        copy.setOnAction(e     -> mc.fileActions.handleCopy(mc.effectiveSelection(state)));
        paste.setOnAction(e    -> mc.fileActions.handlePasteInto(null, state));
        copyTo.setOnAction(e   -> mc.fileActions.batchCopyOrMoveTo(true, state));
        moveTo.setOnAction(e   -> mc.fileActions.batchCopyOrMoveTo(false, state));
        duplicate.setOnAction(e -> mc.fileActions.batchDuplicate(state));
        rename.setOnAction(e   -> mc.fileActions.handleRename(focusItem));
        delete.setOnAction(e   -> mc.batchDelete(mc.effectiveSelection(state), state));

        // "Compare…" — shown when 2 or more items are comparable; past 4 it is
        // greyed with a capped label.
        MenuItem compare = null;
        // Example: 1 candidate adds no Compare item; 3 add an enabled "Compare 3"; 6 add a
        // disabled capped item.
        long cmpCount = mc.compareCandidates(state).size();
        if (cmpCount >= 2)
        {
            if (cmpCount <= 4)
            {
                compare = mi("⇆", Messages.t("compare.menu", cmpCount));
                compare.setOnAction(e -> mc.openCompareView(state));
            }
            else
            {
                compare = mi("⇆", Messages.t("compare.menu_capped", cmpCount));
                compare.setDisable(true);
            }
        }

        MenuItem renamePrompt = null;
        MenuItem renameTemplate = null;
        MenuItem exportImages = null;
        // Both rename variants count local image files only.
        long promptCount = state.selected().stream()
            .filter(it -> !it.isDirectory() && it.isImage() && it.getLocalFile() != null).count();
        if (promptCount >= 1)
        {
            renamePrompt = mi("✦", promptCount == 1
                ? Messages.t("context.rename_from_prompt")
                : Messages.t("context.rename_n_from_prompt", promptCount));
            // Rename from prompt has no feature gate; only the template variant is gated.
            renamePrompt.setOnAction(e -> mc.batchRenameFromPrompt(state));

            renameTemplate = mi("❖", promptCount == 1
                ? Messages.t("context.rename_with_template")
                : Messages.t("context.rename_n_with_template", promptCount));
            renameTemplate.setOnAction(e -> mc.openTemplateRenameDialog(state));
            bindDisableTo(renameTemplate, FeatureGate::templateRename);
        }

        // Image export counts only exportable images.
        long imageCount = state.selected().stream()
            .filter(it -> it.isExportable() && it.isImage()).count();
        if (imageCount >= 1)
        {
            exportImages = mi("↥", imageCount == 1
                ? Messages.t("context.export_image")
                : Messages.t("context.export_n_images", imageCount));
            exportImages.setOnAction(e -> mc.openExportDialog(state));
            bindDisableTo(exportImages, FeatureGate::exportPipeline);
        }

        // Tags need a stable key; items without one are not counted.
        MenuItem tags = null;
        // An item is taggable when it is not a folder, parent link or header and its StableKey is
        // non-null and non-empty.
        long taggableCount = state.selected().stream()
                .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader())
                .filter(it -> { String k = com.sytera.cullstack.service.StableKey.of(it);
                                return k != null && !k.isEmpty(); }).count();
        if (taggableCount >= 1L)
        {
            tags = mi("◆", single ? Messages.t("context.tags")
                             : Messages.t("context.tags_n", taggableCount));
            tags.setOnAction(e -> mc.openTagsDialog(state));
            bindDisableTo(tags, FeatureGate::tags);
        }

        // Edit comment — single file only.
        MenuItem editComment = null;
        // Comment editing needs exactly one selected item that is neither a folder nor a parent
        // link.
        if (single && focusItem != null && !focusItem.isDirectory() && !focusItem.isParentNav())
        {
            editComment = mi("✎", Messages.t("context.edit_comment"));
            final FileItem target = focusItem;
            editComment.setOnAction(e -> mc.openEditCommentDialog(target));
            bindDisableTo(editComment, FeatureGate::comments);
        }

        // Photo info report for every selected non-folder item.
        MenuItem photoInfo = null;
        // Null entries, folders, parent links and headers are excluded from the info report.
        java.util.List<FileItem> photoTargets = state.selected().stream()
            .filter(it -> it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader())
            .toList();
        if (!photoTargets.isEmpty())
        {
            photoInfo = mi("ⓘ", single ? Messages.t("context.photo_info")
                                       : Messages.t("context.photo_info_n", photoTargets.size()));
            // A new dialog is created per click and given the list captured at build time.
            photoInfo.setOnAction(e -> new PhotoInfoDialog(mc).open(state, photoTargets));
        }

        // Single-item info dialog.
        MenuItem metadata = null;
        // The single-item info dialog is offered only for a one-item selection.
        if (single && focusItem != null)
        {
            metadata = mi("ⓘ", Messages.t("context.info"));
            metadata.setOnAction(e -> mc.showInfoDialog(focusItem));
        }

        // CSV export, counted over the exportable items.
        MenuItem exportCsv = null;
        // The CSV label shows a count only for more than one, e.g. " (3)".
        long exportable = state.selected().stream().filter(FileItem::isExportable).count();
        if (exportable >= 1)
        {
            exportCsv = mi("↥", Messages.t("context.export_csv")
                + (exportable == 1 ? "" : " (" + exportable + ")"));
            exportCsv.setOnAction(e -> mc.exportCsv(state));
        }

        // The label names the file for one item and shows the count otherwise.
        MenuItem compress = mi("⊟", single && focusItem != null
            ? Messages.t("context.compress_named", focusItem.getName())
            : Messages.t("context.compress_n", count));
        // The selection is copied at click time, inside the action, not when the menu is built.
        compress.setOnAction(e -> mc.fileActions.compressSelectionToZip(new java.util.ArrayList<>(state.selected())));
        bindDisableTo(compress, FeatureGate::zipCompress);

        // Convert-to: single local image only.
        MenuItem convert = null;
        {
            if (single && focusItem != null)
            {
                // Conversion needs one image that is local and has a local file.
                if (focusItem.isImage() && focusItem.isLocal() && focusItem.getLocalFile() != null)
                {
                    String target = AppPreferences.getConvertFormat();
                    String ext  = focusItem.getName().toLowerCase();
                    // The extension is the lower-cased text after the last dot, so "IMG_1.JPEG"
                    // gives "jpeg"; a name with no dot gives the whole name, since lastIndexOf
                    // returns -1.
                    ext = ext.substring(ext.lastIndexOf('.') + 1);
                    // Hide when already in the target format (jpg↔jpeg collapse).
                    if (!ext.equals(target) && !(target.equals("jpg") && ext.equals("jpeg")))
                    {
                        // The label shows the target format in upper case, e.g. "PNG".
                        convert = mi("⇄", Messages.t("context.convert_to", target.toUpperCase()));
                        // The format is read once from preferences at build time, so a later
                        // preference change does not affect an open menu.
                        final String fmt = target;
                        convert.setOnAction(e -> mc.handleConvert(focusItem, fmt));
                    }
                }
            }
        }

        // Order: Open With, then clipboard and path items, transfers, rename group, tags and info,
        // Compare, export group, stack items, cache, delete, sidecar removals, find-similar and AI
        // corrections.
        ContextMenu menu = scaledMenu();
        menu.getItems().add(openWith);
        menu.getItems().addAll(new SeparatorMenuItem(),
            cut, copy, paste,
            copyPath, copyFilename);      // path copies sit between paste and the transfers
        menu.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, duplicate);
        menu.getItems().addAll(new SeparatorMenuItem(), rename);
        // renameTemplate is set in the same block as renamePrompt, so it is non-null whenever
        // renamePrompt is.
        if (renamePrompt != null) menu.getItems().addAll(renamePrompt, renameTemplate);
        java.util.List<MenuItem> stateBlock = new java.util.ArrayList<>();
        if (tags != null) stateBlock.add(tags);
        if (editComment != null) stateBlock.add(editComment);
        if (photoInfo != null) stateBlock.add(photoInfo);
        if (metadata != null) stateBlock.add(metadata);
        // The separator is added only when the block has items, so no empty group appears.
        if (!stateBlock.isEmpty())
        {
            menu.getItems().add(new SeparatorMenuItem());
            menu.getItems().addAll(stateBlock);
        }
        if (compare != null) menu.getItems().addAll(new SeparatorMenuItem(), compare);
        // Export group
        menu.getItems().add(new SeparatorMenuItem());
        // Compress is always present in the export group; the other export items depend on the
        // selection.
        menu.getItems().add(compress);
        if (exportCsv != null) menu.getItems().add(exportCsv);
        // "Export XMP": one sidecar per supported item, count-labeled.
        java.util.List<FileItem> xmpItems = state.selected().stream()
            .filter(com.sytera.cullstack.service.SidecarExport::supports).toList();
        // Which label is used depends on whether the writer updates originals; the count is shown
        // for more than one supported item.
        if (!xmpItems.isEmpty())
        {
            MenuItem exportXmp = mi("⤓", Messages.t(com.sytera.cullstack.service.EmbeddedXmpWriter.writesOriginals()
                        ? "context.export_xmp_metadata" : "context.export_xmp")
                    + (xmpItems.size() == 1 ? "" : " (" + xmpItems.size() + ")"));
            exportXmp.setOnAction(e -> mc.exportSidecars(xmpItems, state));
            menu.getItems().add(exportXmp);
        }
        if (exportImages != null) menu.getItems().add(exportImages);
        if (convert != null) menu.getItems().add(convert);
        // The controller appends its stack-related items to the menu here, given the focus item
        // and whether the selection is single.
        mc.addStackContextMenu(menu, state, focusItem, single);

        // "Clear cached image(s)" — caches only, never the source.
        List<FileItem> cacheTargets = state.selected().stream()
            .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader()).toList();
        // Folders, parent links and headers are excluded; the list is fixed at build time.
        if (!cacheTargets.isEmpty())
        {
            MenuItem clearCache = mi("↻", Messages.t("context.clear_cache")
                + (cacheTargets.size() == 1 ? "" : " (" + cacheTargets.size() + ")"));
            // Only cached data for these items is cleared, as the label's existing comment states.
            clearCache.setOnAction(e -> mc.clearCachedFor(cacheTargets, state));
            menu.getItems().addAll(new SeparatorMenuItem(), clearCache);
        }

        // Delete follows the cache item inside its own separated group.
        menu.getItems().addAll(new SeparatorMenuItem(), delete);

        // Delete sidecars for the selection: one combined item per kind, count-labeled,
        // offered only when some selected item has that sidecar.
        List<FileItem> localTargets = state.selected().stream()
            .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader()).toList();
        // Each row holds the tag matched in CompanionIndex, the extension passed to
        // removeCompanions, and the message key for the label.
        for (String[] kind : new String[][] {
            {"XMP", "xmp", "context.delete_xmp"},
            {"CSV", "csv", "context.delete_csv"} })
        {
            // Counts selected items whose companion index contains this kind; a kind with a count
            // of 0 gets no item.
            long have = localTargets.stream()
                .filter(it -> com.sytera.cullstack.service.CompanionIndex.of(it).contains(kind[0])).count();
            if (have == 0) continue;
            MenuItem doIt = mi("✕", Messages.t(kind[2]) + (have == 1 ? "" : " (" + have + ")"));
            // removeCompanions receives every local target, not only the items counted as having
            // this kind.
            doIt.setOnAction(e -> mc.fileActions.removeCompanions(localTargets, kind[1]));
            menu.getItems().add(doIt);
        }

        // "Find similar photos…" — single image only.
        if (single && focusItem != null
            && !focusItem.isDirectory() && !focusItem.isParentNav() && !focusItem.isHeader()
            && focusItem.isImage())
        {
            // Finds photos similar to the focus image within this pane.
            MenuItem findSimilar = mi("⧉", Messages.t("similar.menu"));
            findSimilar.setOnAction(e -> mc.findSimilarPhotos(focusItem, state));
            menu.getItems().addAll(new SeparatorMenuItem(), findSimilar);
            // "Find this person…" — local files only, behind the AI gate.
            if (focusItem.getLocalFile() != null && FeatureGate.aiAutoStack())
            {
                // The AI gate is checked once at build time, so with the gate closed this item is
                // left out rather than shown disabled.
                MenuItem findPerson = mi("🔎", Messages.t("facefind.menu"));
                findPerson.setOnAction(e -> mc.findPerson(state));
                menu.getItems().add(findPerson);
            }
        }

        // AI corrections, built from the first selected image.
        FileItem firstImage = state.selected().stream()
            .filter(it -> it != null && !it.isDirectory() && it.isImage()).findFirst().orElse(null);
        // The AI submenu is built from the first image in selection order, which need not be the
        // focus item.
        if (firstImage != null)
        {
            Menu aiMenu = mc.buildAiCorrectionMenu(firstImage, state);
            // The controller may return null, in which case no AI group is added.
            if (aiMenu != null)
                menu.getItems().addAll(new SeparatorMenuItem(), aiMenu);
        }
        return menu;
    }

    /**
     * Context menu for Trash cells: Restore and Empty Trash. Returns null when any
     * selected item is not in a known local or remote Trash, so the caller falls back
     * to another menu.
     */
    ContextMenu buildTrashCellMenu(List<FileItem> items)
    {
        // Null or empty input means no trash menu.
        if (items == null || items.isEmpty()) return null;
        List<File> mounts = listMountedVolumes();   // one probe for the whole selection, not one per item
        List<Entry> entries = new java.util.ArrayList<>();
        TrashRoot commonRoot = null;
        java.util.List<FileItem> remoteTrashItems = new java.util.ArrayList<>();
        for (FileItem it : items)
        {
            // Null entries, parent links and headers are skipped and do not decide the result.
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            File f = it.getLocalFile();
            if (f == null)
            {   // No local file: must be in a remote Trash.
                // An item with no local file must be in a remote Trash; any other returns null at
                // once.
                if (com.sytera.cullstack.service.TrashService.isInRemoteTrash(it))
                    remoteTrashItems.add(it); else return null;
                continue;
            }
            // A local file outside every known Trash root makes the whole result null.
            TrashRoot root = com.sytera.cullstack.service.TrashService.trashRootContaining(f, mounts);
            if (root == null) return null;
            // commonRoot takes the root of the latest local item processed; earlier items' roots
            // are not compared with it.
            commonRoot = root;
            Entry e = com.sytera.cullstack.service.TrashService.entryAt(f, mounts);
            // An item inside a Trash root with no entry still counts toward the menu but is left
            // out of the restore list.
            if (e != null) entries.add(e);
        }
        // When every item was skipped, there is neither a local root nor a remote item, and null
        // is returned.
        if (commonRoot == null && remoteTrashItems.isEmpty()) return null;

        ContextMenu menu = scaledMenu();
        MenuItem restore = mi("⤺", Messages.t("trash.restore"));
        // Restore is disabled when neither a local entry nor a remote item was found.
        restore.setDisable(entries.isEmpty() && remoteTrashItems.isEmpty());
        // Immutable snapshots, so the action restores exactly what was listed when the menu was
        // built.
        java.util.List<Entry> toRestore = List.copyOf(entries);
        java.util.List<FileItem> toRestoreRemote = List.copyOf(remoteTrashItems);
        restore.setOnAction(e -> {
            // Local entries are restored one by one, then remote items are handed over as a single
            // batch.
            for (Entry en : toRestore) mc.fileActions.restoreFromTrash(en);   // local Trash restore
            if (!toRestoreRemote.isEmpty()) mc.fileActions.restoreRemoteFromTrash(toRestoreRemote); // remote move-back
        });

        MenuItem empty = mi("🗑", Messages.t("trash.empty"));
        final TrashRoot emptyRoot = commonRoot;
        // For remote Trash, the first remote item is what the empty action receives.
        final FileItem emptyRemote = toRestoreRemote.isEmpty() ? null : toRestoreRemote.get(0);
        // When a local root was found it takes priority, and the remote Trash is not emptied by
        // this item.
        empty.setOnAction(e -> { if (emptyRoot != null) mc.fileActions.emptyTrash(emptyRoot);
                                 else mc.fileActions.emptyRemoteTrash(emptyRemote); });

        menu.getItems().addAll(restore, new SeparatorMenuItem(), empty);
        return menu;
    }

    /**
     * Single-item context menu for the right-clicked cell.
     */
    ContextMenu buildThumbnailContextMenu(FileItem item, PaneState state)
    {
        // Builds a menu for one right-clicked item; every action targets that item alone, with no
        // batch counts in the labels.
        MenuItem openWith   = mi("↗", Messages.t("context.open_with"));
        // Open In New Tab: writable-backend directories and Photos collections only.
        MenuItem openTab = null;
        // New-tab is offered only for real directories, not parent links, whose source backend is
        // writable, or for Photos collections.
        if (item.isDirectory() && !item.isParentNav()
                && (RemoteBackends.isWritable(item.getSource())
                    || isPhotosCollection(item)))
        {
            openTab = mi("⧉", Messages.t("context.open_new_tab"));
            openTab.setOnAction(e -> mc.openItemInNewTab(item, state));
        }
        MenuItem cut        = mi("✂", Messages.t("context.cut"));
        MenuItem copy       = mi("⎘", Messages.t("context.copy"));
        MenuItem paste      = mi("⇲", Messages.t("context.paste"));
        MenuItem copyTo     = mi("⇨", Messages.t("context.copy_to"));
        MenuItem moveTo     = mi("↪", Messages.t("context.move_to"));
        MenuItem duplicate  = mi("⎘", Messages.t("context.duplicate"));   // copy in this folder
        MenuItem rename     = mi("✎", Messages.t("context.rename"));
        MenuItem delete     = mi("✕", Messages.t("context.delete"));
        MenuItem copyPath     = mi("⎘", Messages.t("context.copy_path"));
        MenuItem copyFilename = mi("⎘", Messages.t("context.copy_filename"));

        // Single-item scope — the full menu for the item you right-clicked.
        java.util.List<FileItem> pathTargets = java.util.List.of(item);
        copyPath.setDisable(!FileActions.anyHasPath(pathTargets));
        copyPath.setOnAction(e -> mc.fileActions.copyTextToClipboard(pathTargets, false));
        copyFilename.setOnAction(e -> mc.fileActions.copyTextToClipboard(pathTargets, true));

        // Each action is checked against this item alone, with the same rules the batch menu
        // applies to every selected item.
        copy.setDisable(!mc.canCopyItem(item));
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(item, state));
        boolean ro = mc.isReadOnlyItem(item);
        cut.setDisable(ro);
        moveTo.setDisable(ro);
        duplicate.setDisable(!mc.canDuplicateItem(item));
        rename.setDisable(!mc.canRenameItem(item));
        delete.setDisable(!mc.canDeleteItem(item));

        openWith.setOnAction(e      -> mc.handleOpenExternal(item));
        cut.setOnAction(e           -> mc.fileActions.handleCut(item));
        copy.setOnAction(e          -> mc.fileActions.handleCopy(item));
        // Paste passes the clicked item as the target, unlike the batch menu's null target.
        paste.setOnAction(e         -> mc.fileActions.handlePasteInto(item, state));
        copyTo.setOnAction(e        -> mc.fileActions.handleCopyTo(item));
        moveTo.setOnAction(e        -> mc.fileActions.handleMove(item));
        duplicate.setOnAction(e     -> mc.fileActions.handleDuplicate(item));
        rename.setOnAction(e        -> mc.fileActions.handleRename(item));
        // Delete goes through handleDelete for one item instead of the batch delete path.
        delete.setOnAction(e        -> mc.fileActions.handleDelete(item));

        // Convert-to for a local image.
        MenuItem convert = null;
        {
            // Same rule as the batch menu: a local image with a local file, and the preference
            // read at build time.
            if (item.isImage() && item.isLocal() && item.getLocalFile() != null)
            {
                String target = AppPreferences.getConvertFormat();
                String ext  = item.getName().toLowerCase();
                // Extension taken after the last dot, so "scan.tiff" gives "tiff".
                ext = ext.substring(ext.lastIndexOf('.') + 1);
                // Hide when already in the target format (same jpg↔jpeg collapse).
                if (!ext.equals(target) && !(target.equals("jpg") && ext.equals("jpeg")))
                {
                    convert = mi("⇄", Messages.t("context.convert_to", target.toUpperCase()));
                    final String fmt = target;
                    convert.setOnAction(e -> mc.handleConvert(item, fmt));
                }
            }
        }

        // Unlike the batch menu, there are no tags, compare, export or stack groups here.
        ContextMenu menu = scaledMenu();
        menu.getItems().add(openWith);
        if (openTab != null) menu.getItems().add(openTab);
        menu.getItems().addAll(new SeparatorMenuItem(),
            cut, copy, paste,
            copyPath, copyFilename);      // path copies sit between paste and the transfers
        menu.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, duplicate);
        menu.getItems().addAll(new SeparatorMenuItem(), rename);
        // The convert group appears only when a convert item was built.
        if (convert != null) menu.getItems().addAll(new SeparatorMenuItem(), convert);
        menu.getItems().addAll(new SeparatorMenuItem(), delete);

        // AI corrections submenu, when available for this item.
        Menu aiMenu = mc.buildAiCorrectionMenu(item, state);
        // A null result from the controller leaves the AI group out.
        if (aiMenu != null)
            menu.getItems().addAll(new SeparatorMenuItem(), aiMenu);
        return menu;
    }
}
