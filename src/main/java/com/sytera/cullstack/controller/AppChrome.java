package com.sytera.cullstack.controller;

import static com.sytera.cullstack.controller.MainController.bindDisableTo;
import static com.sytera.cullstack.controller.MainController.bindDisableUnlessOn;
import static com.sytera.cullstack.controller.MainController.cmi;
import static com.sytera.cullstack.controller.MainController.mi;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.ConfigureColumnsDialog;
import com.sytera.cullstack.ui.LayoutIcons;
import com.sytera.cullstack.ui.ManageLicenseDialog;
import com.sytera.cullstack.ui.ModelPrompt;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.ui.ToolbarIcons;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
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
import org.slf4j.LoggerFactory;

/**
 * The app chrome coordinator: every menu item of the main menu bar, every
 * toolbar control, and the right-click context menus (per-thumbnail,
 * batch-selection and trash). Owns no file or copy/move logic — every
 * menu/button delegates to {@link MainController} and its collaborators.
 */
// CHECKSTYLE.OFF: MagicNumber — layout metrics in the chrome are self-documenting.
final class AppChrome {

    private final MainController mc;

    AppChrome(MainController mc) {
        this.mc = mc;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Global keyboard shortcuts
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * App-wide key bindings installed as a scene filter: Escape cancels
     * pending preview/thumbnail loads, Shortcut+Z undoes (with Shift: redoes),
     * and Shortcut+C/X/V copy, cut and paste the active pane's selection.
     *
     * <ul>
     *   <li><b>Skip when a text input owns the focus</b>, so its own editing
     *       shortcuts keep working.</li>
     * </ul>
     */
    void installGlobalShortcuts(final Scene scene) {
        // The listener is an event filter, so it runs in the capturing phase before the focused
        // control's own key handlers see the event.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
            // Escape cancels pending preview/thumbnail loads while any are running.
            if (ev.getCode() == KeyCode.ESCAPE && !(scene.getFocusOwner() instanceof TextInputControl)) {
                // The preview counts as loading while its spinner is visible or still waiting on
                // its show delay, so Escape also cancels a load whose spinner has not appeared
                // yet.
                final boolean spinning = mc.previewSpinner != null
                        && (mc.previewSpinner.isVisible()
                        || mc.previewSpinnerDelay != null
                            && mc.previewSpinnerDelay.getStatus()
                                == javafx.animation.Animation.Status.RUNNING);
                // Escape is consumed only when there is something to cancel. Otherwise it passes
                // through untouched to whatever else listens for it.
                final boolean pending = mc.pendingThumbnails.get() > 0;
                if (spinning || pending) {
                    mc.cancelPendingLoads();
                    ev.consume();
                }
                // Escape never falls through to the shortcut handling below, whether or not
                // anything was cancelled.
                return;
            }
            // Only Shortcut combinations are handled past this point. Shortcut is Cmd on macOS and
            // Ctrl elsewhere.
            if (!ev.isShortcutDown()) {
                return;
            }
            // Shortcut+Z/C/X/V go to the focused text control so its own undo, copy, cut and paste
            // keep working.
            if (scene.getFocusOwner() instanceof TextInputControl) {
                return;
            }
            if (ev.getCode() == KeyCode.Z) {
                final UndoStack stack = UndoStack.get();
                final boolean wantRedo = ev.isShiftDown();
                // Shift turns Shortcut+Z into redo. Both directions report through the same Result
                // values.
                final UndoStack.Result r = wantRedo ? stack.redo() : stack.undo();
                // ENDED_BY_FILE_OPERATION gets its own message so the user learns why undo
                // stopped. A plain NOTHING only says the stack is empty in that direction.
                if (r == UndoStack.Result.ENDED_BY_FILE_OPERATION) {
                    mc.showStatusMessage(
                            Messages.t("status.undo_ended_by_file_op"), 6.0);
                } else if (r == UndoStack.Result.NOTHING) {
                    mc.showStatusMessage(Messages.t(
                            wantRedo ? "status.nothing_to_redo"
                                     : "status.nothing_to_undo"));
                }
                // Z is consumed whatever the result, including NOTHING, so no other handler also
                // reacts to the keystroke.
                ev.consume();
                return;
            }
            switch (ev.getCode()) {
                case C -> {
                    // Copy and cut read the effective selection at keypress time, not a snapshot
                    // taken earlier.
                    mc.fileActions.handleCopy(mc.effectiveSelection(mc.activePane()));
                    ev.consume();
                }
                case X -> {
                    mc.fileActions.handleCut(mc.effectiveSelection(mc.activePane()));
                    ev.consume();
                }
                case V -> {
                    // A null target pastes into the active pane itself.
                    mc.fileActions.handlePasteInto(null, mc.activePane());
                    ev.consume();
                }
                default -> {
                    // ne-C/X/V klávesové skratky nevyžadujú handling
                }
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Menu bar
    // ─────────────────────────────────────────────────────────────────────────

    MenuBar buildMenuBar() {
        // ── File ─────────────────────────────────────────────────────────────
        final MenuItem openFileItem = mi("⎘", Messages.t("menu.file.open_file"));
        openFileItem.setOnAction(_e -> mc.chooseAndOpenFile());

        final MenuItem openFolderItem = mi("⊕", Messages.t("menu.file.open_folder"));
        openFolderItem.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
        openFolderItem.setOnAction(_e -> mc.chooseDirectory());

        final MenuItem copyToMenuItem = mi("⇨", Messages.t("context.copy_to"));
        copyToMenuItem.setOnAction(_e -> mc.fileActions.batchCopyOrMoveTo(true, mc.activePane()));

        final MenuItem moveToMenuItem = mi("↪", Messages.t("context.move_to"));
        moveToMenuItem.setOnAction(_e -> mc.fileActions.batchCopyOrMoveTo(false, mc.activePane()));

        final MenuItem exportImageMenuItem = mi("↥", Messages.t("context.export_image"));
        exportImageMenuItem.setOnAction(_e -> mc.openExportDialog(mc.activePane()));

        final MenuItem exitItem = mi("⏻", Messages.t(
                System.getProperty("os.name", "").toLowerCase().contains("mac") ? "menu.quit" : "menu.exit"));
        exitItem.setOnAction(_e -> mc.handleExit());

        final MenuItem importGPItem = mi("↧", Messages.t("menu.file.import_google_photos"));
        importGPItem.setOnAction(_e -> { if (mc.requireGate(FeatureGate::cloudBackends)) { mc.imports.importFromGooglePhotos(); } });

        final Menu importMenu = new Menu(Messages.t("menu.file"));
        importMenu.getItems().addAll(openFolderItem, openFileItem, new SeparatorMenuItem(),
                copyToMenuItem, moveToMenuItem, exportImageMenuItem,
                new SeparatorMenuItem());
        // Copy/Move/export operate on the active pane's selection; labels and
        // enablement are refreshed each time the menu opens.
        importMenu.setOnShowing(e -> {
            final PaneState ps = mc.activePane();
            // Null, parent-navigation and header rows are not counted, so a selection of only ".."
            // leaves Copy/Move disabled. For example, "..", a header and two files give n = 2.
            final int n = ps == null ? 0 : (int) ps.selected().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(f -> !f.isParentNav() && !f.isHeader()).count();
            // The count suffix appears only for more than one item. For example, n = 3 gives "
            // (3)" and n = 1 gives no suffix.
            final String count = n > 1 ? " (" + n + ")" : "";
            copyToMenuItem.setText(Messages.t("context.copy_to") + count);
            moveToMenuItem.setText(Messages.t("context.move_to") + count);
            copyToMenuItem.setDisable(n == 0);
            moveToMenuItem.setDisable(n == 0);
            // Export counts separately from copy/move: only items that are both exportable and
            // images count. A selection of folders can therefore enable Copy To while Export stays
            // disabled.
            final long exImgs = ps == null ? 0L : ps.selected().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(f -> f.isExportable() && f.isImage()).count();
            exportImageMenuItem.setText(exImgs > 1L
                    ? Messages.t("context.export_n_images", exImgs)
                    : Messages.t("context.export_image"));
            exportImageMenuItem.setDisable(exImgs == 0L);
        });
        // Device imports appear only when mobile-device support is available.
        // Both device items open the same device browser.
        if (MobileDevices.isAvailable()) {
            final MenuItem importAndroid = mi("↧", Messages.t("menu.file.import_android_phone"));
            importAndroid.setOnAction(_e -> { if (mc.requireGate(FeatureGate::cloudBackends)) { mc.imports.importFromAndroidPhone(); } });
            final MenuItem importIphone = mi("↧", Messages.t("menu.file.import_iphone_ipad"));
            importIphone.setOnAction(_e -> { if (mc.requireGate(FeatureGate::cloudBackends)) { mc.imports.importFromAndroidPhone(); } });
            importMenu.getItems().addAll(importAndroid, importIphone);
        }
        importMenu.getItems().add(importGPItem);
        // Quit goes at the end of File everywhere except macOS.
        if (!MainController.isMac()) {
            importMenu.getItems().addAll(new SeparatorMenuItem(), exitItem);
        }

        // ── Edit — Cut/Copy/Paste/Select All act on a focused text field if
        // there is one, otherwise on the active grid's selection.
        final MenuItem cutItem = mi("✂", Messages.t("context.cut"));
        final MenuItem copyItem = mi("⎘", Messages.t("context.copy"));
        final MenuItem pasteItem = mi("⇲", Messages.t("context.paste"));
        final MenuItem selectAllItem = mi("▦", Messages.t("menu.edit.select_all"));

        // Resolves the focused text field; shared by the actions and the
        // menu's enablement so both stay in sync.
        final java.util.function.Supplier<javafx.scene.control.TextInputControl>
                focusedText = () -> {
            // The focus owner comes from the primary stage's scene. Without a stage or scene there
            // is no focused text field, and the grid actions apply.
            final Scene s = mc.primaryStage == null ? null : mc.primaryStage.getScene();
            return s != null && s.getFocusOwner() instanceof javafx.scene.control.TextInputControl t
                    ? t : null;
        };

        cutItem.setOnAction(_e -> {
            final javafx.scene.control.TextInputControl t = focusedText.get();
            if (t != null) {
                t.cut();
            } else {
                mc.fileActions.handleCut(mc.effectiveSelection(mc.activePane()));
            }
        });
        copyItem.setOnAction(_e -> {
            final javafx.scene.control.TextInputControl t = focusedText.get();
            if (t != null) {
                t.copy();
            } else {
                mc.fileActions.handleCopy(mc.effectiveSelection(mc.activePane()));
            }
        });
        pasteItem.setOnAction(_e -> {
            final javafx.scene.control.TextInputControl t = focusedText.get();
            if (t != null) {
                t.paste();
            } else {
                mc.fileActions.handlePasteInto(null, mc.activePane());
            }
        });
        selectAllItem.setOnAction(_e -> {
            final javafx.scene.control.TextInputControl t = focusedText.get();
            if (t != null) {
                t.selectAll();
            } else {
                mc.selectAll(mc.activePane());
            }
        });

        final Menu editMenu = new Menu(Messages.t("menu.edit"));
        editMenu.getItems().addAll(cutItem, copyItem, pasteItem,
                new SeparatorMenuItem(), selectAllItem);

        // Live enablement podľa toho kde je focus pri otvorení menu.
        editMenu.setOnShowing(_e -> {
            final javafx.scene.control.TextInputControl t = focusedText.get();
            // Enablement is re-checked each time the menu opens. A focused text field wins over
            // the grid, and every entry is then enabled.
            if (t != null) {
                // Text field focused: every entry stays enabled.
                for (MenuItem mit : editMenu.getItems()) {
                    mit.setDisable(false);
                }
                return;
            }
            // Grid-focused: Cut/Copy need a selection; Paste needs a filled
            // clipboard and a pasteable target.
            final PaneState ps = mc.activePane();
            // The active pane's effective selection decides Cut/Copy, matching what the actions
            // operate on.
            final boolean hasSel = ps != null && !mc.effectiveSelection(ps).isEmpty();
            cutItem.setDisable(!hasSel);
            copyItem.setDisable(!hasSel);
            // Paste needs an active pane, a non-empty clipboard and a target that accepts a paste.
            // A null target means the pane itself, as in the action.
            pasteItem.setDisable(ps == null
                    || !mc.fileOps.hasClipboard() || !mc.canPasteInto(null, ps));
            selectAllItem.setDisable(ps == null);
        });

        // Connections: manage saved servers, connect to one, or drop every
        // open session at once.
        final MenuItem manageConnections = mi("⚙", Messages.t("menu.connection.manage"));
        manageConnections.setOnAction(_e -> mc.openConnectionManager());

        final MenuItem connectToServerMenuItem = mi("⇄", Messages.t("menu.connection.connect_to_server"));
        connectToServerMenuItem.setOnAction(_e -> mc.connectToServer());

        final MenuItem disconnectAll = mi("⊘", Messages.t("menu.connection.disconnect_all"));
        disconnectAll.setOnAction(_e -> mc.disconnectAll());

        final Menu connectionsMenu = new Menu(Messages.t("menu.connection"));
        connectionsMenu.getItems().addAll(
                manageConnections, connectToServerMenuItem, disconnectAll);

        // ── View ──────────────────────────────────────────────────────────────
        final MenuItem themeItem = mi("☾", Messages.t("menu.view.toggle_dark"));
        themeItem.setOnAction(_e -> {
            // The new mode is stored before it is applied, so the theme and the preference never
            // disagree afterwards.
            final boolean dark = !AppPreferences.isDarkMode();
            AppPreferences.setDarkMode(dark);
            mc.applyTheme(dark);
        });

        final MenuItem refreshItem = mi("↻", Messages.t("menu.view.refresh"));
        refreshItem.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refreshItem.setOnAction(_e -> mc.refresh());

        // The menu reflects the stored preview-pane preference.
        final CheckMenuItem previewItem = cmi("◫", Messages.t("menu.view.preview_pane"));
        previewItem.setSelected(AppPreferences.isPreviewPane());
        previewItem.setOnAction(_e -> mc.togglePreviewPane(previewItem.isSelected()));

        // Split the grid into two panes side by side; the toolbar Split toggle
        // drives the same setting.
        mc.splitGridToggle = cmi("⫴", Messages.t("menu.view.split_grid"));
        // The check shows only when the preference is on and the split-grid feature is available.
        // A stored preference alone does not turn it on.
        mc.splitGridToggle.setSelected(AppPreferences.isSplitGrid() && FeatureGate.splitGrid());
        mc.splitGridToggle.setOnAction(_e -> mc.toggleSplitGrid(mc.splitGridToggle.isSelected()));
        bindDisableUnlessOn(mc.splitGridToggle, FeatureGate::splitGrid);

        // Per-thumbnail badges, persisted like the preview-pane toggle above.
        final CheckMenuItem badgesItem = cmi("☆", Messages.t("menu.view.thumbnail_badges"));
        badgesItem.setSelected(AppPreferences.isGridBadges());
        badgesItem.setOnAction(_e -> {
            AppPreferences.setGridBadges(badgesItem.isSelected());
            mc.repaintGrid(mc.pane1);
            mc.repaintGrid(mc.pane2);
        });

        // Per-pane modal culling. Operates on the active grid's folder.
        final MenuItem cullingItem = mi("◎", Messages.t("menu.view.culling_mode"));
        cullingItem.setAccelerator(new KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN));
        cullingItem.setOnAction(_e -> mc.openCullingMode(mc.activePane()));

        // Slideshow over the active grid's folder.
        final MenuItem slideshowItem = mi("▶", Messages.t("menu.view.slideshow"));
        slideshowItem.setOnAction(_e -> mc.openSlideshow(mc.activePane()));

        // Column counts for the active grid; the view mode is re-applied when
        // the dialog reports a change.
        final MenuItem configureColumnsItem = mi("⫼", Messages.t("menu.view.configure_columns"));
        configureColumnsItem.setOnAction(_e -> {
            // The active pane number is read at click time. The view mode is re-applied only when
            // the dialog reports a change.
            final int pane = mc.activeGridPane;
            if (ConfigureColumnsDialog.show(pane,
                    Messages.t("dialog.columns.pane_label", pane))) {
                mc.applyViewMode(mc.activePane());
            }
        });

        // Panic blank: hides the screen contents.
        final MenuItem blankItem = mi("▨", Messages.t("menu.view.blank_screen"));
        blankItem.setAccelerator(new KeyCodeCombination(PanicBlank.KEY));
        blankItem.setOnAction(_e -> mc.setPanicBlank(true));

        final Menu viewMenu = new Menu(Messages.t("menu.view"));
        viewMenu.getItems().addAll(refreshItem, new SeparatorMenuItem(),
                previewItem, mc.splitGridToggle, badgesItem,
                slideshowItem, new SeparatorMenuItem(),
                blankItem, new SeparatorMenuItem(),
                configureColumnsItem, new SeparatorMenuItem(), themeItem);

        // ── Tools ─────────────────────────────────────────────────────────────
        final MenuItem dupItem = mi("⎘", Messages.t("menu.tools.find_duplicates"));
        dupItem.setOnAction(_e -> mc.findDuplicates());

        // Gated behind FeatureGate.tags() (bound below).
        final MenuItem manageTagsItem = mi("◆", Messages.t("menu.tools.manage_tags"));
        manageTagsItem.setOnAction(_e -> mc.openManageTagsDialog());

        // Privacy scan; disabled unless FeatureGate.privacyTools() (bound below).
        final MenuItem findPrivacy = mi("⛬", Messages.t("menu.tools.find_privacy"));
        findPrivacy.setOnAction(_e -> mc.openPrivacyScanDialog());

        final MenuItem orphanCleanup = mi("⎚", Messages.t("menu.tools.clean_orphans"));
        orphanCleanup.setOnAction(_e -> mc.runOrphanCleanup());

        final MenuItem forgetDrives = mi("⏏", Messages.t("menu.tools.forget_drives"));
        forgetDrives.setOnAction(_e -> mc.runForgetDrives());

        final MenuItem sidecarCleanup = mi("⌫", Messages.t("menu.tools.sidecar_cleanup"));
        sidecarCleanup.setOnAction(_e -> mc.runSidecarCleanup());

        // ── Backup ───────────────────────────────────────────────────────────
        final MenuItem backupItem = mi("⇅", Messages.t("menu.tools.backup"));
        backupItem.setOnAction(_e -> mc.runBackupDialog());

        // Scrubs EXIF metadata from the photos in the active pane.
        final MenuItem scrubExifItem = mi("✂", Messages.t("menu.tools.scrub_exif"));
        scrubExifItem.setOnAction(_e -> mc.openScrubExifDialog(mc.activePane()));

        // Batch file-date repair; needs batch operations.
        final MenuItem fixDatesItem = mi("◷", Messages.t("menu.tools.fix_dates"));
        fixDatesItem.setOnAction(_e -> mc.repairFileDatesAction());
        bindDisableTo(fixDatesItem, FeatureGate::batchOperations);

        // Shift the capture date/time of the active selection. Same
        // batch-operations gate as Fix dates.
        final MenuItem adjustDatesItem = mi("◷", Messages.t("menu.tools.adjust_dates"));
        adjustDatesItem.setOnAction(_e -> AdjustDateDialog.show(mc, mc.activePane()));
        bindDisableTo(adjustDatesItem, FeatureGate::batchOperations);

        // Batch-rename the active selection with a token pattern. Also
        // offered in the right-click menu.
        final MenuItem templateRenameItem = mi("❖", Messages.t("context.rename_with_template"));
        templateRenameItem.setOnAction(_e -> mc.openTemplateRenameDialog(mc.activePane()));

        // Live ingest — watch a device folder/mount and import as files land.
        // The label flips to "stop" while a live ingest is running.
        mc.ingestMenuItem = mi("⇥", Messages.t("menu.tools.live_ingest"));
        mc.ingestMenuItem.setOnAction(_e -> {
            // The same item stops a running ingest or opens the dialog to start one. The label is
            // kept in step when the Tools menu opens.
            if (mc.ingestService.isRunning()) {
                mc.stopIngest();
            } else {
                mc.openIngestDialog();
            }
        });

        // ── Grouping / stacking ────────────────────────────────────────────────
        // Group similar shots (Shortcut+G).
        final MenuItem groupItem = mi("▣", Messages.t("group.menu"));
        groupItem.setAccelerator(KeyCombination.keyCombination("Shortcut+G"));
        groupItem.setOnAction(_e -> mc.groupSimilarShots(mc.activePane()));

        final MenuItem stackByName = mi("≡", Messages.t("stack.by_name"));
        stackByName.setOnAction(_e -> mc.autoStackByPrefix(mc.activePane()));
        final MenuItem stackByLook = mi("≣", Messages.t("stack.by_look"));
        stackByLook.setOnAction(_e -> mc.autoStackBySimilarity(mc.activePane()));

        final MenuItem prefetchItem = mi("⌛", Messages.t("menu.tools.build_cache"));
        prefetchItem.setOnAction(_e -> mc.openBuildCacheDialog());
        bindDisableTo(prefetchItem, FeatureGate::backgroundCaching);
        // Cancel entry, shown only while a cache build runs (see the Tools
        // menu's onShowing below).
        final MenuItem cancelPrefetchItem = mi("✕", Messages.t("menu.tools.cancel_cache"));
        cancelPrefetchItem.setOnAction(_e -> mc.cancelCacheBuild());

        final MenuItem prefsItem = mi("⚙", Messages.t("menu.settings"));
        prefsItem.setAccelerator(KeyCombination.keyCombination("Shortcut+Comma"));
        prefsItem.setOnAction(_e -> new SettingsDialog(mc).open());

        bindDisableTo(manageTagsItem, FeatureGate::tags);
        bindDisableTo(findPrivacy, FeatureGate::privacyTools);
        bindDisableTo(scrubExifItem, FeatureGate::privacyTools);
        // Manual auto-stack needs FeatureGate.manualAutoStack().
        bindDisableTo(stackByName, FeatureGate::manualAutoStack);
        bindDisableTo(stackByLook, FeatureGate::manualAutoStack);

        // ── AI image analysis ─────────────────────────────────────────────────
        final MenuItem aiFaces = mi("☻", Messages.t("menu.tools.ai.detect_faces"));
        aiFaces.setOnAction(_e -> mc.aiBatch.detectFaces());
        final MenuItem aiEyes = mi("◉", Messages.t("menu.tools.ai.find_closed_eyes"));
        aiEyes.setOnAction(_e -> mc.aiBatch.findClosedEyes());
        final MenuItem aiPeople = mi("⚇", Messages.t("menu.tools.ai.detect_people"));
        aiPeople.setOnAction(_e -> mc.aiBatch.detectPeople());
        final MenuItem aiNsfw = mi("⚠", Messages.t("menu.tools.ai.flag_nsfw"));
        aiNsfw.setOnAction(_e -> mc.aiBatch.flagNSFW());

        // Technical-quality checks.
        final MenuItem aiBlurry = mi("◌", Messages.t("menu.tools.ai.flag_blurry"));
        aiBlurry.setOnAction(_e -> mc.aiBatch.flagBlurry());
        final MenuItem aiSoftEyes = mi("◎", Messages.t("menu.tools.ai.find_soft_eyes"));
        aiSoftEyes.setOnAction(_e -> mc.aiBatch.findSoftEyes());
        final MenuItem aiExposure = mi("◐", Messages.t("menu.tools.ai.find_bad_exposure"));
        aiExposure.setOnAction(_e -> mc.aiBatch.findBadExposure());

        // Build the CLIP visual index for the active folder.
        final MenuItem aiClipIndex = mi("⌬", Messages.t("menu.tools.ai.build_clip_index"));
        aiClipIndex.setOnAction(_e -> mc.aiBatch.buildClipIndexForFolder());
        // The same, across every folder under the active one.
        final MenuItem aiClipIndexRecursive = mi("⌬", Messages.t("menu.tools.ai.build_clip_index_recursive"));
        aiClipIndexRecursive.setOnAction(_e -> mc.aiBatch.buildClipIndexRecursive());

        // AI stacking, person/similar search and the folder check.
        final MenuItem stackByMeaning = mi("≡", Messages.t("stack.by_meaning"));
        stackByMeaning.setOnAction(_e -> mc.autoStackBySemantics(mc.activePane()));
        final MenuItem bursts = mi("⌛", Messages.t("stack.bursts"));
        bursts.setOnAction(_e -> mc.autoStackByBurst(mc.activePane()));
        final MenuItem stackByFace = mi("☻", Messages.t("stack.by_face"));
        stackByFace.setOnAction(_e -> mc.autoStackByFaces(mc.activePane()));
        final MenuItem findPerson = mi("🔎", Messages.t("facefind.menu"));
        findPerson.setOnAction(_e -> mc.findPerson(mc.activePane()));
        final MenuItem findSimilar = mi("⧉", Messages.t("similar.menu"));
        findSimilar.setOnAction(_e -> mc.findSimilarFromSelection(mc.activePane()));
        final MenuItem checkThisFolder = mi("✓", Messages.t("check.menu"));
        checkThisFolder.setOnAction(_e -> mc.aiBatch.checkFolder());

        // Groups the two index builds.
        final Menu prepareSearchMenu = new Menu(Messages.t("ai.prepare_search"));
        prepareSearchMenu.getItems().addAll(aiClipIndex, aiClipIndexRecursive);

        // Entries that run a model are gated behind FeatureGate.aiAutoStack().
        for (final MenuItem item : new MenuItem[]{
            aiFaces, aiEyes, aiSoftEyes, aiPeople, aiNsfw, findSimilar, findPerson,
            aiClipIndex, aiClipIndexRecursive
        }) {
            // The action set above is captured and wrapped, so these loops must run after every
            // listed item has its handler. A handler set later would replace the wrapper and drop
            // the gate check.
            final EventHandler<ActionEvent> inner = item.getOnAction();
            item.setOnAction(e -> {
                if (mc.requireGate(FeatureGate::aiAutoStack)) {
                    inner.handle(e);
                }
            });
        }
        // Quality checks and the check-this-folder runner are gated by
        // FeatureGate.qualityChecks().
        for (final MenuItem item : new MenuItem[]{
            aiBlurry, aiExposure, checkThisFolder
        }) {
            // The same wrapping applies here with the quality-checks gate. These items stay
            // enabled and check the gate only when clicked, unlike the ones bound with
            // bindDisableTo.
            final EventHandler<ActionEvent> inner = item.getOnAction();
            item.setOnAction(e -> {
                if (mc.requireGate(FeatureGate::qualityChecks)) {
                    inner.handle(e);
                }
            });
        }
        // These stacking entries are greyed out by the gate rather than checked on click.
        bindDisableTo(stackByMeaning, FeatureGate::aiAutoStack);
        bindDisableTo(bursts, FeatureGate::aiAutoStack);
        bindDisableTo(stackByFace, FeatureGate::aiAutoStack);

        // Stack submenu hosts every stacking operation plus unstack-all.
        final Menu stackTools = new Menu(Messages.t("menu.tools.stack"));
        final MenuItem unstackAll = mi("≢", Messages.t("stack.unstack_all"));
        unstackAll.setOnAction(_e -> mc.unstackAllInFolder(mc.activePane()));
        bindDisableTo(unstackAll, FeatureGate::stackEdits);
        stackTools.getItems().addAll(stackByName, stackByLook, stackByMeaning,
                bursts, stackByFace, new SeparatorMenuItem(), unstackAll);

        // Removes all marks in the active pane.
        final MenuItem removeCullMarks = mi("✕", Messages.t("menu.cull.remove_marks"));
        removeCullMarks.setOnAction(_e -> mc.removeAllMarks(mc.activePane()));
        final Menu cullMenu = new Menu(Messages.t("menu.cull"));
        final MenuItem aiDownload = mi("⇩", Messages.t("menu.cull.download_models"));
        aiDownload.setOnAction(_e -> ModelPrompt.offerAll());
        cullMenu.getItems().addAll(cullingItem,
                checkThisFolder,
                new SeparatorMenuItem(),
                aiEyes, aiSoftEyes, aiBlurry, aiExposure,
                removeCullMarks,
                new SeparatorMenuItem(),
                groupItem,
                stackTools,
                findSimilar, findPerson,
                dupItem,
                new SeparatorMenuItem(),
                aiFaces, aiPeople, aiNsfw,
                new SeparatorMenuItem(),
                aiDownload);

        final Menu privacyMenu = new Menu(Messages.t("menu.tools.privacy"));
        privacyMenu.getItems().addAll(findPrivacy, scrubExifItem);

        final MenuItem clearMarks = mi("⊘", Messages.t("menu.tools.clear_marks"));
        clearMarks.setOnAction(_e -> mc.openClearMarksDialog());

        final Menu maintenanceMenu = new Menu(Messages.t("menu.tools.maintenance"));
        maintenanceMenu.getItems().addAll(fixDatesItem, clearMarks, orphanCleanup,
                sidecarCleanup, forgetDrives, backupItem);

        final Menu toolsMenu = new Menu(Messages.t("menu.tools"));
        toolsMenu.getItems().addAll(
                templateRenameItem,
                adjustDatesItem,
                new SeparatorMenuItem(),
                mc.ingestMenuItem,
                prefetchItem,
                cancelPrefetchItem,
                prepareSearchMenu,
                new SeparatorMenuItem(),
                privacyMenu,
                maintenanceMenu,
                new SeparatorMenuItem(),
                manageTagsItem,
                prefsItem);

        // Show "Cancel" only while a cache build is running, and refresh the
        // template-rename and live-ingest entries.
        cancelPrefetchItem.setVisible(false); // initial state — ensure button hidden
        toolsMenu.setOnShowing(_e -> {
            // Visibility is re-evaluated on every open, so Cancel appears only while a cache build
            // runs at that moment.
            cancelPrefetchItem.setVisible(mc.isCacheBuildRunning());
            final int n = mc.templateRenameTargets(mc.activePane()).size();
            templateRenameItem.setText(n > 1
                    ? Messages.t("context.rename_n_with_template", n)
                    : Messages.t("context.rename_with_template"));
            // Disabled (not hidden) without targets or the template-rename feature.
            templateRenameItem.setDisable(n == 0 || !FeatureGate.templateRename());
            // Relabel the live-ingest entry to reflect current state.
            mc.ingestMenuItem.setText(Messages.t(mc.ingestService.isRunning()
                    ? "menu.tools.live_ingest_stop" : "menu.tools.live_ingest"));
            // A running ingest can always be stopped. Only starting a new one needs the
            // live-ingest feature.
            mc.ingestMenuItem.setDisable(
                    !mc.ingestService.isRunning() && !FeatureGate.liveIngest());
        });

        // ── Help ──────────────────────────────────────────────────────────────
        final MenuItem quickStart = mi("?", Messages.t("menu.help.quick_start"));
        quickStart.setOnAction(_e -> MainController.openInBrowser("https://docs.photoapp.example/guide.html"));

        final MenuItem shortcutsItem = mi("⌨", Messages.t("menu.help.shortcuts"));
        shortcutsItem.setOnAction(_e -> mc.showKeyboardShortcuts());
        shortcutsItem.setAccelerator(KeyCombination.keyCombination("F1"));

        final MenuItem updatesItem = mi("⇧", Messages.t("menu.help.check_updates"));
        updatesItem.setOnAction(_e -> mc.checkForUpdatesNow());

        final MenuItem ackItem = mi("☰", Messages.t("menu.help.acknowledgments"));
        ackItem.setOnAction(_e -> mc.showAcknowledgments());

        final MenuItem manageLicenseItem = mi("🔑", Messages.t("menu.help.manage_license"));
        manageLicenseItem.setOnAction(_e -> ManageLicenseDialog.show(mc.primaryStage));

        final MenuItem aboutItem = mi("ⓘ", Messages.t("menu.help.about"));
        aboutItem.setOnAction(_e -> mc.showAbout());

        final MenuItem supportItem = mi("✎", Messages.t("menu.help.support"));
        supportItem.setOnAction(_e -> mc.showSupport());

        final MenuItem bugItem = mi("🐞", Messages.t("menu.help.report_bug"));
        bugItem.setOnAction(_e -> mc.showBugReport());

        final MenuItem featureItem = mi("💡", Messages.t("menu.help.feature_request"));
        featureItem.setOnAction(_e -> mc.showFeatureRequest());

        final Menu helpMenu = new Menu(Messages.t("menu.help"));
        helpMenu.getItems().addAll(quickStart, shortcutsItem, new SeparatorMenuItem(),
                supportItem, bugItem, featureItem,
                new SeparatorMenuItem(), updatesItem, manageLicenseItem,
                ackItem, new SeparatorMenuItem(), aboutItem);

        final MenuBar mb = new MenuBar(importMenu, editMenu, connectionsMenu, viewMenu, cullMenu, toolsMenu, helpMenu);
        // On macOS use the system menu bar.
        if (MainController.isMac()) {
            // On macOS the bar moves to the system menu bar, which is also why Quit is not
            // appended to File there.
            mb.setUseSystemMenuBar(true);
        }
        return mb;
    }

    /** Toolbar button face — a plain-text glyph in the classic skin, a
     *  vector {@link ToolbarIcons} graphic in the modern one. */
    private static void face(final Button b, final String glyph,
                             final java.util.function.Function<Labeled, javafx.scene.Node> icon) {
        // The look is read once, when the button is built. Switching looks does not change
        // existing buttons.
        if (com.sytera.cullstack.util.AppPreferences.isModernLook()) {
            b.setGraphic(icon.apply(b));
        } else {
            b.setText(glyph);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Toolbar
    // ─────────────────────────────────────────────────────────────────────────

    ToolBar buildToolBar() {
        final Button homeBtn = new Button();
        // Modern look: a vector house icon. Classic keeps the ⌂ glyph scaled
        // up, bound to the button's label fill so it tracks the theme.
        if (com.sytera.cullstack.util.AppPreferences.isModernLook()) {
            homeBtn.setGraphic(ToolbarIcons.home(homeBtn));
        } else {
            final Label homeIcon = new Label("⌂");
            // The classic glyph is scaled by 1.45 to match the size of the other toolbar faces.
            homeIcon.setScaleX(1.45);
            homeIcon.setScaleY(1.45);
            // The glyph's fill is bound to the button's text fill, so theme changes recolour it
            // without rebuilding.
            homeIcon.textFillProperty().bind(homeBtn.textFillProperty());
            homeBtn.setGraphic(homeIcon);
        }
        homeBtn.setTooltip(new Tooltip(Messages.t("toolbar.home")));
        homeBtn.setOnAction(_e -> mc.navigateToHome());

        final Button backBtn = new Button();
        face(backBtn, "<", ToolbarIcons::back);
        backBtn.setTooltip(new Tooltip(Messages.t("toolbar.back")));
        backBtn.setOnAction(_e -> mc.navigateHistoryBack());

        mc.forwardBtn = new Button();
        face(mc.forwardBtn, ">", ToolbarIcons::forward);
        mc.forwardBtn.setTooltip(new Tooltip(Messages.t("toolbar.forward")));
        mc.forwardBtn.setOnAction(_e -> mc.navigateHistoryForward());
        // Forward starts disabled because the history is empty at startup.
        mc.forwardBtn.setDisable(true);

        final Button refreshBtn = new Button();
        face(refreshBtn, "↻", ToolbarIcons::reload);
        refreshBtn.setTooltip(new Tooltip(Messages.t("menu.view.refresh")));
        refreshBtn.setOnAction(_e -> mc.refresh());

        mc.addressBar = new TextField();
        mc.addressBar.setPromptText(Messages.t("toolbar.address_prompt"));
        // Surrounding whitespace is stripped before navigating. For example, "  /photos "
        // navigates to "/photos".
        mc.addressBar.setOnAction(_e -> mc.navigateToAddress(mc.addressBar.getText().strip()));
        HBox.setHgrow(mc.addressBar, Priority.ALWAYS);

        // ── Toolbar search ──
        // Two search fields, one criterion each: NAME filters by filename,
        // AI ranks by meaning. Typing into one clears the other.
        mc.filterTextSearch = new TextField();
        mc.filterTextSearch.setPromptText(Messages.t("filter.search_prompt_name"));
        mc.filterTextSearch.setPrefColumnCount(22);

        // AI search field: type words to find the matching photos via CLIP.
        mc.aiSearchField = new TextField();
        mc.aiSearchField.setPrefColumnCount(22);
        // (Re)render the AI field from the live availability state — it can
        // change without the field ever being rebuilt.
        final Runnable refreshAiSearch = () -> {
            // Editable only while AI search is offered.
            final boolean enabled = com.sytera.cullstack.util.AppPreferences.isAIEnabled()
                    && CLIPService.isAvailable()
                    && FeatureGate.semanticSearch();
            // Editable only while AI is enabled in preferences, the CLIP service is available and
            // semantic search is licensed. All three must hold.
            mc.aiSearchField.setEditable(enabled);
            mc.aiSearchField.setPromptText(Messages.t("search.ai_label") + ": "
                    + Messages.t(enabled ? "filter.search_prompt_ai" : "search.ai_off_short"));
            mc.aiSearchField.setTooltip(new Tooltip(
                    Messages.t(enabled ? "search.ai_tip" : "search.ai_unavailable")));
            // When AI search becomes unavailable, leftover text is cleared. That fires the text
            // listener, so the AI criterion is dropped too.
            if (!enabled && !mc.aiSearchField.getText().isEmpty()) {
                mc.aiSearchField.clear();
            }
        };
        // The field is rendered once here, then again on focus, hover and model install, because
        // availability can change while the toolbar stays in place.
        refreshAiSearch.run();
        // Re-render on focus and hover.
        mc.aiSearchField.focusedProperty().addListener((o, a, b) -> {
            if (b) {
                refreshAiSearch.run();
            }
        });
        mc.aiSearchField.setOnMouseEntered(_e -> refreshAiSearch.run());
        // Re-render once a model install settles.
        ModelPrompt.ON_INSTALLED.add(refreshAiSearch);

        // Feedback for AI search: images that were never indexed can't be
        // ranked by meaning, so say how many are missing and offer indexing.
        // The hint appears only while AI search is the active criterion.
        final Label aiHintLabel = new Label();
        aiHintLabel.getStyleClass().add("status-label");
        final Hyperlink buildIndexLink = new Hyperlink(Messages.t("search.build_index"));
        buildIndexLink.setOnAction(_e -> {
            if (mc.requireGate(FeatureGate::aiAutoStack)) {
                mc.aiBatch.buildClipIndexForFolder();
            }
        });
        // The hint starts hidden and unmanaged, so it takes no toolbar space until refreshAiHint
        // shows it.
        mc.searchAiHint = new HBox(2, aiHintLabel, buildIndexLink);
        mc.searchAiHint.setAlignment(Pos.CENTER_LEFT);
        mc.searchAiHint.setVisible(false);
        mc.searchAiHint.setManaged(false);

        final Runnable refreshAiHint = () -> {
            final PaneState ps = mc.activePane();
            boolean show = false;
            // The hint needs AI mode and a non-empty query. Any other state hides it.
            if (ps.getSearchMode() == SearchMode.AI
                    && ps.getTextFilter() != null && !ps.getTextFilter().isEmpty()) {
                int images = 0;
                for (FileItem f : ps.items()) {
                    if (f != null && !f.isDirectory() && f.isImage()) {
                        images++;
                    }
                }
                // Missing is the number of images in the pane minus the number of CLIP scores
                // held. For example, 120 images with 95 scores gives 25. With no scores at all,
                // every image counts as missing.
                final int missing = images
                        - (mc.filter.clipScores == null ? 0 : mc.filter.clipScores.size());
                if (missing > 0) {
                    aiHintLabel.setText(Messages.t("search.not_indexed", missing));
                    show = true;
                }
            }
            mc.searchAiHint.setVisible(show);
            mc.searchAiHint.setManaged(show);
        };
        // The hint is registered with the controller so it can re-run whenever CLIP scores change.
        mc.clipScoresListener = refreshAiHint;

        // The search dispatch: AI mode ranks by CLIP scores, everything else
        // runs the shared filter pass.
        final Runnable applySearch = () -> {
            final PaneState ps = mc.activePane();
            final String q = ps.getTextFilter() == null ? "" : ps.getTextFilter();
            if (ps.getSearchMode() == SearchMode.AI && !q.isEmpty()) {
                // AI mode with a query goes through the CLIP scoring path instead of the plain
                // filter pass.
                mc.refreshClipScores(ps, q);
            } else {
                // Drop stale CLIP work and scores before the plain filter pass.
                mc.cancelClipSearches();
                // Scores are cleared before the filter pass so a stale AI ranking cannot reorder
                // the plain results. The hint refresh after it then hides the hint.
                mc.filter.clipScores = null;
                mc.applyPersistedSort(ps);
                mc.filter.applyGridFilter(ps);
                refreshAiHint.run();
            }
        };

        // Router: a non-empty field owns the criterion and empties the other
        // field; an empty value only counts for the field whose mode is active.
        final java.util.function.BiConsumer<SearchMode, String> routeSearch = (mode, raw) -> {
            // owner.clear() below fires the other field's text listener. This guard keeps that
            // nested call from rerouting the search.
            if (mc.syncingFilterBar) {
                return;
            }
            // The query is trimmed and lower-cased before it is stored. For example, " Beach "
            // becomes "beach".
            final String q = raw == null ? "" : raw.trim().toLowerCase();
            // "owner" is the opposite field: the name field when AI is typed into, and the AI
            // field when the name field is.
            final TextField owner = (mode == SearchMode.AI)
                    ? mc.filterTextSearch : mc.aiSearchField;
            final PaneState ps = mc.activePane();
            // An empty value from the inactive field changes nothing.
            if (q.isEmpty() && ps.getSearchMode() != mode) {
                return;
            }
            // A non-empty query makes its field the only active criterion, so the other field is
            // emptied with syncing on.
            if (!q.isEmpty() && !owner.getText().isEmpty()) {
                mc.syncingFilterBar = true;
                try {
                    owner.clear();
                } finally {
                    mc.syncingFilterBar = false;
                }
            }
            // The mode is set before the filter text, so applySearch sees the new mode together
            // with the new query.
            ps.setSearchMode(mode);
            ps.setTextFilter(q);
            applySearch.run();
        };

        // Live typing drives each field's own criterion.
        mc.filterTextSearch.textProperty().addListener(
                (o, a, b) -> routeSearch.accept(SearchMode.NAME, b));
        mc.aiSearchField.textProperty().addListener(
                (o, a, b) -> routeSearch.accept(SearchMode.AI, b));

        HBox.setHgrow(mc.filterTextSearch, Priority.ALWAYS);

        // Reset filters and sort to their defaults.
        final Button resetSortBtn = new Button();
        face(resetSortBtn, "↺", ToolbarIcons::reset);
        resetSortBtn.setTooltip(new Tooltip(Messages.t("settings.reset_defaults")));
        resetSortBtn.setAccessibleText(Messages.t("settings.reset_defaults"));
        resetSortBtn.setOnAction(_e -> mc.resetFiltersAndSort());

        // Save the active pane's current filter.
        final Button captureSmartFolderBtn = new Button(Messages.t("filter.save_button"));
        captureSmartFolderBtn.setOnAction(_e -> mc.saveCurrentFilterAs(mc.activePane()));

        final ToggleButton sidebarBtn = new ToggleButton(Messages.t("toolbar.sidebar"));
        sidebarBtn.setSelected(AppPreferences.isSidebarVisible());
        sidebarBtn.setTooltip(new Tooltip(Messages.t("toolbar.sidebar_tooltip")));
        sidebarBtn.setOnAction(_e -> mc.toggleSidebarVisible(sidebarBtn.isSelected()));

        // Split toggle — same setting as View > Split Grid.
        mc.splitBtn = new ToggleButton(Messages.t("toolbar.split"));
        mc.splitBtn.setSelected(AppPreferences.isSplitGrid() && FeatureGate.splitGrid());
        mc.splitBtn.setTooltip(new Tooltip(Messages.t("toolbar.split_tooltip")));
        mc.splitBtn.setOnAction(_e -> mc.toggleSplitGrid(mc.splitBtn.isSelected()));
        bindDisableUnlessOn(mc.splitBtn, FeatureGate::splitGrid);

        // Preview toggles the right-side preview pane.
        final ToggleButton previewBtn = new ToggleButton(Messages.t("toolbar.preview"));
        previewBtn.setSelected(AppPreferences.isPreviewPane());
        previewBtn.setTooltip(new Tooltip(Messages.t("toolbar.preview_tooltip")));
        previewBtn.setOnAction(_e -> mc.togglePreviewPane(previewBtn.isSelected()));

        // One-click Culling Mode for the active pane.
        final Button cullingBtn = new Button(Messages.t("toolbar.cull"));
        cullingBtn.setTooltip(new Tooltip(Messages.t("toolbar.cull_tooltip",
                System.getProperty("os.name", "").toLowerCase().contains("mac") ? "⌘K" : "Ctrl+K")));
        cullingBtn.setOnAction(_e -> mc.openCullingMode(mc.activePane()));
        cullingBtn.setFocusTraversable(false);
        cullingBtn.getStyleClass().add("cs-cull");

        // Panel toggles take the plain button look.
        for (final ToggleButton toggle : new ToggleButton[]{sidebarBtn, mc.splitBtn, previewBtn}) {
            // The toggle-button style class is swapped for the plain button class so the panel
            // toggles match the surrounding buttons.
            toggle.getStyleClass().remove("toggle-button");
            toggle.getStyleClass().addAll("button", "cs-panel-toggle");
        }
        // Modern look: icon-only panel toggles; the label stays as accessible text.
        if (AppPreferences.isModernLook()) {
            // Accessible text is copied from the label before the text is cleared below. Reversing
            // the order would leave the icons without a spoken name.
            sidebarBtn.setAccessibleText(sidebarBtn.getText());
            mc.splitBtn.setAccessibleText(mc.splitBtn.getText());
            previewBtn.setAccessibleText(previewBtn.getText());
            sidebarBtn.setGraphic(LayoutIcons.sidebar(sidebarBtn));
            mc.splitBtn.setGraphic(LayoutIcons.split(mc.splitBtn));
            previewBtn.setGraphic(LayoutIcons.preview(previewBtn));
            for (final ToggleButton toggle : new ToggleButton[]{sidebarBtn, mc.splitBtn, previewBtn}) {
                // The text is nulled so only the icon shows. The inline padding sizes the
                // icon-only toggles.
                toggle.setText(null);
                toggle.setStyle("-fx-padding: 5 9 5 9;");
            }
        }

        // Include-subfolders toggle, kept in sync with the hidden checkbox below.
        mc.filter.subfoldersBtn = new ToggleButton(Messages.t("toolbar.include_subfolders"));
        mc.filter.subfoldersBtn.setTooltip(new Tooltip(Messages.t("toolbar.include_subfolders_tooltip")));
        // The subfolder toggle always starts off, whatever the pane's previous recursive state.
        mc.filter.subfoldersBtn.setSelected(false);
        // Gated by FeatureGate.subfolderWalk.
        bindDisableUnlessOn(mc.filter.subfoldersBtn, FeatureGate::subfolderWalk);

        // Hidden checkbox carrying the recursive state; kept invisible and
        // unmanaged.
        mc.filterRecursiveBox = new CheckBox();
        mc.filterRecursiveBox.setVisible(false);
        mc.filterRecursiveBox.setManaged(false);
        // Toggle button ↔ hidden checkbox stay in sync.
        mc.filter.subfoldersBtn.selectedProperty().addListener((obs, o, n) -> {
            // The equality check stops the two-way sync between the toggle and the hidden box from
            // looping. Each side only sets the other when the values differ.
            if (mc.filterRecursiveBox.isSelected() != n) {
                mc.filterRecursiveBox.setSelected(n);
            }
        });
        // The button is synced before the syncing check, so even a programmatic reset of the box
        // is mirrored on the toggle.
        mc.filterRecursiveBox.selectedProperty().addListener((obs, o, n) -> {
            if (mc.filter.subfoldersBtn.isSelected() != n) {
                mc.filter.subfoldersBtn.setSelected(n);
            }
            // Ignore changes made while the filter bar is being synced.
            if (mc.syncingFilterBar) {
                return;
            }
            // Without subfolder walk the box can't stay on.
            if (n && !FeatureGate.subfolderWalk()) {
                // The revert runs with syncing on, so the nested change event only mirrors the
                // button and then returns early.
                mc.syncingFilterBar = true;
                try {
                    mc.filterRecursiveBox.setSelected(false);
                } finally {
                    mc.syncingFilterBar = false;
                }
                return;
            }
            // Sources that can't walk subfolders (other than mobile devices)
            // refuse the toggle.
            final PaneState walkCtx = mc.activePane();
            // Mobile-device panes may always turn recursion on. Other sources must report that
            // they can walk subfolders, or the box is switched back off.
            if (n && walkCtx.mobileDeviceId == null
                    && !MainController.walksSubfolders(walkCtx)) {
                mc.syncingFilterBar = true;
                try {
                    mc.filterRecursiveBox.setSelected(false);
                } finally {
                    mc.syncingFilterBar = false;
                }
                return;
            }
            // The pane reloads from its source with the new recursion setting. The address bar
            // refresh is deferred until after this event.
            walkCtx.setRecursive(n);
            mc.loadGridFromSource(walkCtx);
            Platform.runLater(mc::refreshAddressBar);
        });

        // Thumbnail size slider; the grid resize is debounced until dragging
        // pauses.
        mc.filterSizeSlider = new Slider(80, 230, AppPreferences.getThumbnailSize());
        mc.filterSizeSlider.setTooltip(new Tooltip(Messages.t("toolbar.size_tooltip")));
        mc.filterSizeSlider.setPrefWidth(120);
        mc.filterSizeSlider.setShowTickMarks(false);
        mc.filterSizeSlider.setShowTickLabels(false);

        // Resizing waits for 80 ms of slider quiet, so dragging does not re-lay-out the grid on
        // every value change.
        final PauseTransition sizeDebounce = new PauseTransition(Duration.millis(80));
        sizeDebounce.setOnFinished(_e -> {
            if (mc.syncingFilterBar) {
                return;
            }
            final double v = mc.filterSizeSlider.getValue();
            final GridView<?> grid = mc.activePane().grid();
            if (grid != null) {
                // The new size applies to the pane that is active when the debounce fires, with
                // square cells of side v.
                grid.setCellWidth(v);
                grid.setCellHeight(v);
            }
            // The stored size is rounded to whole pixels. For example, 152.6 is stored as 153.
            AppPreferences.setThumbnailSize((int) Math.round(v));
        });
        // Changes made while the filter bar is syncing, such as restoring another pane's size, do
        // not schedule a resize.
        mc.filterSizeSlider.valueProperty().addListener((_o, _ov, _nv) -> {
            if (mc.syncingFilterBar) {
                return;
            }
            sizeDebounce.playFromStart();
        });

        // Single source of truth for the size-slider reset. Both the slider's
        // double-click and its right-click context-menu item delegate to this.
        final Runnable resetSize = () -> mc.resetThumbnailSize(mc.activePane());

        // Double-click resets the size back to the default.
        mc.filterSizeSlider.setOnMouseClicked(e -> {
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY
                    && e.getClickCount() == 2) {
                resetSize.run();
            }
        });

        // Right-click the size slider to reset the thumbnail size.
        final ContextMenu sizeMenu = MainController.scaledMenu();
        final MenuItem resetSizeItem = mi("↺", Messages.t("settings.reset_defaults"));
        resetSizeItem.setOnAction(_e -> resetSize.run());
        sizeMenu.getItems().add(resetSizeItem);
        mc.filterSizeSlider.setContextMenu(sizeMenu);

        // Activities button: pulses while any file operation or background
        // activity runs; click opens a popover with per-operation controls.
        final Button activitiesBtn = new Button();
        final boolean isModern = com.sytera.cullstack.util.AppPreferences.isModernLook();
        face(activitiesBtn, "⇅", ToolbarIcons::activity);
        activitiesBtn.setTooltip(new Tooltip(Messages.t("toolbar.activities_tooltip")));
        // Looping pulse that alternates the label colour.
        final javafx.animation.Timeline activitiesPulse = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                                          _e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;")),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(0.55),
                                          _e -> activitiesBtn.setStyle("-fx-text-fill: #bcdcff; -fx-font-weight: bold;")),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1.1),
                                          _e -> activitiesBtn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;"))
        );
        // The three keyframes give one 1.1 s cycle: blue, then pale blue at 0.55 s, then blue
        // again. It repeats until stopped.
        activitiesPulse.setCycleCount(javafx.animation.Animation.INDEFINITE);

        // Recompute the count and pulse whenever either collection changes.
        final Runnable refreshState = () -> {
            // Finished background activities stay in the list but are not counted.
            int bgCount = 0;
            for (final BackgroundActivity a : mc.backgroundActivities) {
                if (!a.done()) {
                    bgCount++;
                }
            }
            final int fileOpCount = mc.activeFileOps.size();
            final int total = fileOpCount + bgCount;
            // The modern look shows just the number, or no text when idle, next to its icon. The
            // classic look keeps the glyph, for example "⇅ 3".
            activitiesBtn.setText(isModern
                    ? (total > 0 ? String.valueOf(total) : null)
                    : (total > 0 ? "⇅ " + total : "⇅"));
            if (total > 0) {
                // The pulse restarts only when it is not already running, so repeated refreshes do
                // not reset the animation mid-cycle.
                if (activitiesPulse.getStatus() != javafx.animation.Animation.Status.RUNNING) {
                    activitiesPulse.playFromStart();
                }
            } else {
                // Stopping the pulse leaves its last inline colour behind, so the style is cleared
                // as well.
                activitiesPulse.stop();
                activitiesBtn.setStyle("");
            }
        };
        // Initial state.
        refreshState.run();
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>) c -> refreshState.run());
        // Also refresh when an added activity's done flag flips.
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<BackgroundActivity>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (BackgroundActivity a : c.getAddedSubList()) {
                        // Each added activity gets a listener on its done flag. Completion changes
                        // no list, so it would otherwise go unseen.
                        a.doneProperty().addListener(
                                (obs, was, isDone) -> refreshState.run());
                    }
                }
            }
            refreshState.run();
        });

        // Popover listing every in-flight operation with a per-row cancel button.
        final Popup activitiesPopup = new Popup();
        activitiesPopup.setAutoHide(true);
        final VBox activitiesPopupBox = new VBox(8);
        activitiesPopupBox.setPadding(new Insets(12));
        activitiesPopupBox.setPrefWidth(340);
        // Fixed neutral surface and border, set inline; re-applied on every
        // open so they follow the current theme.
        final Runnable applyPopupStyle = () -> {
            // The popup box uses inline colours rather than the scene's stylesheet. They are
            // chosen from the dark-mode preference each time the popup opens.
            final boolean darkMode = com.sytera.cullstack.util.AppPreferences.isDarkMode();
            final javafx.scene.layout.CornerRadii round = new javafx.scene.layout.CornerRadii(8);
            activitiesPopupBox.setBackground(new javafx.scene.layout.Background(
                    new javafx.scene.layout.BackgroundFill(javafx.scene.paint.Color.web(
                            darkMode ? "#1c1c1e" : "#e5e5ea"), round, null)));
            activitiesPopupBox.setBorder(new javafx.scene.layout.Border(
                    new javafx.scene.layout.BorderStroke(javafx.scene.paint.Color.web(
                            darkMode ? "#5a5a5e" : "#b4b4ba"),
                            javafx.scene.layout.BorderStrokeStyle.SOLID, round,
                            new javafx.scene.layout.BorderWidths(1))));
        };
        activitiesPopupBox.setEffect(new javafx.scene.effect.DropShadow(
                javafx.scene.effect.BlurType.GAUSSIAN,
                javafx.scene.paint.Color.rgb(0, 0, 0, 0.6), 16, 0.3, 0, 4));
        activitiesPopup.getContent().add(activitiesPopupBox);

        // Rebuilds the popover rows from the current collections.
        final Runnable rebuildActivities = () -> {
            // Rows are rebuilt from scratch on each change. Nothing in a row is reused between
            // rebuilds.
            activitiesPopupBox.getChildren().clear();
            // The empty placeholder shows only when both lists are empty. Finished background
            // activities still appear as rows.
            if (mc.activeFileOps.isEmpty() && mc.backgroundActivities.isEmpty()) {
                final Label empty = new Label(Messages.t("activities.none"));
                empty.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-style: italic;");
                activitiesPopupBox.getChildren().add(empty);
                return;
            }
            // File operations, each with Show and Cancel.
            for (MainController.FileOpProgressDialog dlg : mc.activeFileOps) {
                final Label title = new Label(dlg.summaryText());
                title.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                final Label fileLabel = new Label();
                fileLabel.textProperty().bind(dlg.countTextProperty());
                fileLabel.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
                final ProgressBar pb = new ProgressBar(0);
                pb.progressProperty().bind(dlg.overallProgressProperty());
                pb.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(pb, Priority.ALWAYS);
                final Button reopen = new Button(Messages.t("activities.show"));
                reopen.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 10;");
                reopen.setOnAction(_e -> {
                    dlg.reopen();
                    activitiesPopup.hide();
                });
                final Button cancelBtn = new Button("✕");
                cancelBtn.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                cancelBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                // An operation that is already cancelled shows a disabled cancel button when the
                // popover is rebuilt.
                cancelBtn.setDisable(dlg.isCancelled());
                cancelBtn.setOnAction(_e -> {
                    dlg.cancel();
                    cancelBtn.setDisable(true);
                });
                final HBox pbRow = new HBox(8, pb, reopen, cancelBtn);
                pbRow.setAlignment(Pos.CENTER_LEFT);
                final VBox entry = new VBox(3, title, fileLabel, pbRow);
                activitiesPopupBox.getChildren().add(entry);
            }
            // General background activities.
            for (BackgroundActivity a : mc.backgroundActivities) {
                final Label title = new Label(a.title());
                title.setStyle("-fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                title.setWrapText(true);
                final Label status = new Label();
                status.textProperty().bind(a.statusProperty());
                status.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
                final ProgressBar pb = new ProgressBar();
                pb.progressProperty().bind(a.progressProperty());
                pb.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(pb, Priority.ALWAYS);
                final HBox pbRow = new HBox(8, pb);
                pbRow.setAlignment(Pos.CENTER_LEFT);
                // Cancel button — only shown when the activity is cancellable
                // and still running (otherwise the row is just info).
                if (a.cancellable() && !a.done()) {
                    final Button cancelBtn = new Button("✕");
                    cancelBtn.setTooltip(new Tooltip(Messages.t("activities.cancel")));
                    cancelBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    cancelBtn.setDisable(a.cancelled());
                    cancelBtn.setOnAction(_e -> {
                        a.cancel();
                        cancelBtn.setDisable(true);
                    });
                    pbRow.getChildren().add(cancelBtn);
                }
                final VBox entry = new VBox(3, title, status, pbRow);
                // Optional inline action offered by the activity; the button
                // is wired here at render time.
                final String offer = a.offerLabel();
                if (offer != null) {
                    final Button offerBtn = new Button(offer);
                    offerBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 8;");
                    offerBtn.setOnAction(_e -> {
                        // The offer button is disabled before the offer is taken, so a second
                        // click cannot take it twice.
                        offerBtn.setDisable(true);
                        a.takeOffer();
                    });
                    entry.getChildren().add(offerBtn);
                }
                activitiesPopupBox.getChildren().add(entry);
            }
        };
        // Rebuild popover contents on every collection event while open.
        mc.activeFileOps.addListener((javafx.collections.ListChangeListener<MainController.FileOpProgressDialog>) c -> {
            // Changes while the popup is hidden are skipped. Opening the popup always rebuilds it
            // first.
            if (activitiesPopup.isShowing()) {
                rebuildActivities.run();
            }
        });
        // Also rebuild when an added activity's done flag flips.
        mc.backgroundActivities.addListener((javafx.collections.ListChangeListener<BackgroundActivity>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (BackgroundActivity a : c.getAddedSubList()) {
                        a.doneProperty().addListener(
                                (obs, was, isDone) -> {
                                    if (activitiesPopup.isShowing()) {
                                        rebuildActivities.run();
                                    }
                                });
                    }
                }
            }
            if (activitiesPopup.isShowing()) {
                rebuildActivities.run();
            }
        });

        activitiesBtn.setOnAction(_e -> {
            // The button toggles the popup: a click while it shows only hides it.
            if (activitiesPopup.isShowing()) {
                activitiesPopup.hide();
                return;
            }
            // Style and rows are refreshed before showing, so the popup opens with the current
            // theme and operations.
            applyPopupStyle.run();
            rebuildActivities.run();
            final javafx.geometry.Bounds b = activitiesBtn.localToScreen(activitiesBtn.getBoundsInLocal());
            // The popup opens 4 px below the button at its left edge. The popup's width is only
            // known once it is showing, so it is then shifted to end at the button's right edge,
            // never past screen x = 0. For example, a right edge at 900 and a width of 364 give x
            // = 536.
            activitiesPopup.show(activitiesBtn.getScene().getWindow(),
                    b.getMinX(), b.getMaxY() + 4);
            // Right-align the popup with the button so it doesn't clip off-screen.
            activitiesPopup.setX(Math.max(0, b.getMaxX() - activitiesPopup.getWidth()));
            // Diagnostics: log what JavaFX actually computed for the popup.
            Platform.runLater(() -> {
                // This logging is posted with runLater so it reads the sizes and background after
                // layout has run for the shown popup.
                final javafx.scene.layout.Background bg = activitiesPopupBox.getBackground();
                final String fill = (bg == null || bg.getFills().isEmpty()) ? "none"
                        : String.valueOf(bg.getFills().get(0).getFill());
                final javafx.scene.Scene sc = activitiesPopupBox.getScene();
                LoggerFactory.getLogger(AppChrome.class).debug(
                        "[activities] popup {}x{} box {}x{} fill={} style='{}' rootClasses={} sheets={}",
                        (int) activitiesPopup.getWidth(), (int) activitiesPopup.getHeight(),
                        (int) activitiesPopupBox.getWidth(), (int) activitiesPopupBox.getHeight(),
                        fill, activitiesPopupBox.getStyle(),
                        sc == null ? "?" : sc.getRoot().getStyleClass(),
                        sc == null ? "?" : sc.getStylesheets());
            });
        });

        final ToolBar toolBar = new ToolBar(
                backBtn, mc.forwardBtn, refreshBtn, homeBtn,
                new Separator(),
                mc.addressBar,
                new Separator(),
                mc.filterTextSearch,
                captureSmartFolderBtn,
                new Separator(),
                // Panel toggles (Sidebar · Split · Preview) grouped together,
                // with the culling action on its own after them.
                sidebarBtn, mc.splitBtn, previewBtn,
                new Separator(),
                cullingBtn,
                new Separator(),
                mc.filterSizeSlider,
                resetSortBtn,
                // Combined activities (file ops + background work) button.
                new Separator(), activitiesBtn,
                // Hidden checkbox carrying the recursive state.
                mc.filterRecursiveBox
        );

        return toolBar;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Context menu
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Shown when the user right-clicks with one or more items in
     * {@code state.selected()}. Differs from the per-cell menu in that:
     * <ul>
     *   <li>Open With uses the most-recently-clicked selection (anchor) and is
     *       enabled only for a single item.</li>
     *   <li>Cut/Copy/Copy to…/Move to…/Delete/Duplicate act on the whole
     *       selection.</li>
     *   <li>Rename is enabled only for a single item.</li>
     * </ul>
     */
    ContextMenu buildBatchContextMenu(final PaneState state) {
        // With nothing selected, an empty menu is returned rather than null.
        final int n = state.selected().size();
        if (n == 0) {
            return MainController.scaledMenu();
        }
        // Anchor — last clicked if still selected, else any selected item.
        final FileItem anchor = state.getLastSelection() != null
                && state.selected().contains(state.getLastSelection())
                ? state.getLastSelection()
                : state.selected().iterator().next();

        // Two count styles are used: nFmt such as " 3 items" for action labels, and nS such as "
        // (3)" for destination and copy-text labels. Both are empty for a single item.
        final String nFmt = n == 1 ? "" : " " + n + " " + Messages.t("context.items_plural");
        final String nS = n == 1 ? "" : " (" + n + ")";

        // A single read-only item in the selection is enough to disable Cut and Move for the whole
        // selection.
        final boolean readOnlySelection = state.selected().stream()
                .anyMatch(mc::isReadOnlyItem);
        final MenuItem open = mi("↗", Messages.t("context.open_with"));
        final MenuItem cut = mi("✂", Messages.t("context.cut") + nFmt);
        final MenuItem copy = mi("⎘", Messages.t("context.copy") + nFmt);
        final MenuItem paste = mi("⇲", Messages.t("context.paste"));
        final MenuItem copyTo = mi("⇨", Messages.t("context.copy_to") + nS);
        final MenuItem moveTo = mi("↪", Messages.t("context.move_to") + nS);
        final MenuItem dup = mi("⎘", Messages.t("context.duplicate") + nFmt);
        final MenuItem rename = mi("✎", Messages.t("context.rename"));
        final MenuItem delete = mi("✕", Messages.t("context.delete") + nFmt);
        // Copy the selection's paths or file names as text. Path copy is
        // disabled when nothing selected resolves to a path.
        final MenuItem copyPath = mi("⎘", Messages.t("context.copy_path") + nS);
        final MenuItem copyName =
                mi("⎘", Messages.t("context.copy_filename") + nS);
        // The selection is copied when the menu is built, so Copy Path/Name act on what was
        // selected at right-click time even if the selection changes before the click.
        final java.util.List<FileItem> copiedItems =
                new java.util.ArrayList<>(state.selected());
        copyPath.setDisable(!FileActions.anyHasPath(copiedItems));
        copyPath.setOnAction(_e -> mc.fileActions.copyTextToClipboard(copiedItems, false));
        copyName.setOnAction(_e -> mc.fileActions.copyTextToClipboard(copiedItems, true));
        // Open With (external app) only for a single item.
        open.setDisable(n != 1);

        // Rename a single item — same canRenameItem policy as single-row
        // right-click.
        rename.setDisable(n != 1 || state.selected().stream().anyMatch(f -> !mc.canRenameItem(f)));

        // File-SOURCE-mutating items disable if ANY selected item is on a
        // read-only source — matches the single-cell menu contract.

        cut.setDisable(readOnlySelection);
        moveTo.setDisable(readOnlySelection);
        // Duplicate needs every selected item duplicable.
        dup.setDisable(state.selected().stream().anyMatch(f -> !mc.canDuplicateItem(f)));
        // Delete needs every selected item deletable.
        delete.setDisable(state.selected().stream().anyMatch(f -> !mc.canDeleteItem(f)));
        // Copy never writes to the source, so it has its own per-item check.
        copy.setDisable(state.selected().stream().anyMatch(f -> !mc.canCopyItem(f)));
        // Pasting re-creates files, so the same read-only-target gate as the
        // single-cell menu applies.
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(null, state));

        open.setOnAction(_e -> mc.handleOpenExternal(anchor));
        // Cut and Copy instead read the effective selection when the item is clicked.
        cut.setOnAction(_e -> mc.fileActions.handleCut(mc.effectiveSelection(state)));
        copy.setOnAction(_e -> mc.fileActions.handleCopy(mc.effectiveSelection(state)));
        // A null target pastes into the pane itself, not into a selected item.
        paste.setOnAction(_e -> mc.fileActions.handlePasteInto(null, state));
        copyTo.setOnAction(_e -> mc.fileActions.batchCopyOrMoveTo(true, state));
        moveTo.setOnAction(_e -> mc.fileActions.batchCopyOrMoveTo(false, state));
        dup.setOnAction(_e -> mc.fileActions.batchDuplicate(state));
        rename.setOnAction(_e -> mc.fileActions.handleRename(anchor));
        // Batch delete of the effective selection.
        delete.setOnAction(_e -> mc.batchDelete(mc.effectiveSelection(state), state));

        // Compare view for 2 to 8 candidates; disabled above the cap so the
        // menu explains the limit instead of hiding the item.
        MenuItem compare = null;
        // Fewer than 2 candidates adds no Compare row. 2 to 8 enables it, and 9 or more shows a
        // disabled row carrying the count.
        final long compareable = mc.compareCandidates(state).size();
        if (compareable >= 2) {
            if (compareable <= 8) {
                compare = mi("⇆", Messages.t("compare.menu", compareable));
                compare.setOnAction(_e -> mc.openCompareView(state));
            } else {
                compare = mi("⇆", Messages.t("compare.menu_capped", compareable));
                compare.setDisable(true);
            }
        }

        // "Rename from prompt…" — for on-disk images in the selection.
        MenuItem renameWithPrompt = null;
        MenuItem renameWithTemplate = null;
        MenuItem exportImage = null;
        // Prompt renaming counts only non-folder images that resolve to a local file.
        final long nImages = state.selected().stream()
                .filter(f -> !f.isDirectory() && f.isImage() && f.getLocalFile() != null)
                .count();
        if (nImages >= 1) {
            renameWithPrompt = mi("✦",
                    nImages == 1 ? Messages.t("context.rename_from_prompt")
                            : Messages.t("context.rename_n_from_prompt", nImages));
            renameWithPrompt.setOnAction(_e -> mc.batchRenameFromPrompt(state));
            // Grayed out without batch operations.
            bindDisableTo(renameWithPrompt, FeatureGate::batchOperations);
        }

        // "Rename with template…" — token-pattern renaming of the template
        // targets in the selection.
        final int nTemplate = mc.templateRenameTargets(state).size();
        if (nTemplate >= 1) {
            renameWithTemplate = mi("❖",
                    nTemplate == 1 ? Messages.t("context.rename_with_template")
                            : Messages.t("context.rename_n_with_template", nTemplate));
            renameWithTemplate.setOnAction(_e -> mc.openTemplateRenameDialog(state));
            // Grayed out without the template-rename feature.
            bindDisableTo(renameWithTemplate, FeatureGate::templateRename);
        }

        // "Export…" — shown whenever at least one exportable image is selected.
        final long nExport = state.selected().stream()
                .filter(f -> f.isExportable() && f.isImage()).count();
        if (nExport >= 1) {
            exportImage = mi("↥", nExport == 1 ? Messages.t("context.export_image")
                    : Messages.t("context.export_n_images", nExport));
            exportImage.setOnAction(_e -> mc.openExportDialog(state));
            // Grayed out without the export pipeline.
            bindDisableTo(exportImage, FeatureGate::exportPipeline);
        }

        // "Tags…" — for selected files that have a stable key.
        MenuItem tags = null;
        // Tags count only regular files whose stable key is present and non-empty. Folders, ".."
        // and headers never count.
        final long nLocal = state.selected().stream()
                .filter(f -> !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                .filter(f -> {
                    final String fid = com.sytera.cullstack.service.StableKey.of(f);
                    return fid != null && !fid.isEmpty();
                })
                .count();
        if (nLocal >= 1) {
            tags = mi("◆", n == 1 ? Messages.t("context.tags")
                    : Messages.t("context.tags_n", nLocal));
            tags.setOnAction(_e -> mc.openTagsDialog(state));
            // Grayed out without the tags feature.
            bindDisableTo(tags, FeatureGate::tags);
        }

        // "Edit Comment…" — single non-folder item only.
        MenuItem editComment = null;
        // Edit Comment needs exactly one item, and it must not be a folder or "..".
        if (n == 1 && anchor != null && !anchor.isDirectory() && !anchor.isParentNav()) {
            editComment = mi("✎", Messages.t("context.edit_comment"));
            editComment.setOnAction(_e -> mc.openEditCommentDialog(anchor));
            // Grayed out without the comments feature.
            bindDisableTo(editComment, FeatureGate::comments);
        }

        // "Photo Info…" — metadata panel for the selection (works for
        // multi-select). Folders excluded.
        MenuItem photoInfoItem = null;
        // Info targets drop nulls, folders, ".." and headers. Photo Info and Adjust Dates share
        // this list.
        final java.util.List<FileItem> infoTargets = state.selected().stream()
                .filter(f -> f != null && !f.isDirectory() && !f.isParentNav()
                        && !f.isHeader())
                .toList();
        if (!infoTargets.isEmpty()) {
            photoInfoItem = mi("ⓘ", n == 1 ? Messages.t("context.photo_info")
                    : Messages.t("context.photo_info_n", infoTargets.size()));
            photoInfoItem.setOnAction(_e -> new PhotoInfoDialog(mc)
                    .open(state, infoTargets));
        }

        // "Adjust Dates…" — shift capture date/time; not offered when any
        // target is read-only, and gated by batch operations.
        MenuItem adjustDates = null;
        // Adjust Dates is left out of the menu entirely, not disabled, when any target is
        // read-only.
        if (!infoTargets.isEmpty()
                && infoTargets.stream().noneMatch(mc::isReadOnlyItem)) {
            adjustDates = mi("◷", infoTargets.size() == 1
                    ? Messages.t("menu.tools.adjust_dates")
                    : Messages.t("context.adjust_dates_n", infoTargets.size()));
            adjustDates.setOnAction(_e -> AdjustDateDialog.show(mc, state));
            bindDisableTo(adjustDates, FeatureGate::batchOperations);
        }

        MenuItem folderInfo = null;

        // Folder Info is offered only when the single selected item is a folder.
        if (n == 1 && anchor != null && anchor.isDirectory()) {
            folderInfo = mi("ⓘ", Messages.t("context.info"));
            folderInfo.setOnAction(_e -> mc.showInfoDialog(anchor));
        }
        MenuItem exportCsv = null;
        // The CSV count covers every exportable item, images or not.
        final long nExportable = state.selected().stream().filter(FileItem::isExportable).count();
        if (nExportable >= 1) {
            exportCsv = mi("↥", Messages.t("context.export_csv") + (nExportable == 1 ? "" : " (" + nExportable + ")"));
            exportCsv.setOnAction(_e -> mc.exportCsv(state));
            // Grayed out without the export pipeline.
            bindDisableTo(exportCsv, FeatureGate::exportPipeline);
        }
        // "Compress to zip" for the whole selection.
        final MenuItem compress = mi("⊟", n == 1 && anchor != null
                ? Messages.t("context.compress_named", anchor.getName())
                : Messages.t("context.compress_n", n));
        // Compress takes a fresh copy of the selection at click time.
        compress.setOnAction(_e -> mc.fileActions.compressSelectionToZip(
                new java.util.ArrayList<>(state.selected())));
        bindDisableTo(compress, FeatureGate::zipCompress);
        // "Convert to <preferred>" for a single local image.
        MenuItem convertSingle = null;
        if (n == 1 && anchor != null && anchor.isImage() && anchor.isLocal()
                && anchor.getLocalFile() != null) {
            final String pref = AppPreferences.getConvertFormat();
            final String name = anchor.getName().toLowerCase();
            // The extension is everything after the last dot, lower-cased. For example,
            // "IMG_01.JPEG" gives "jpeg". A name without a dot yields the whole name.
            final String ext = name.substring(name.lastIndexOf('.') + 1);
            // Don't offer the same-format no-op (PNG → PNG does nothing).
            if (!ext.equals(pref) && !(pref.equals("jpg") && ext.equals("jpeg"))
                    && !(pref.equals("tif") && ext.equals("tiff"))) {
                final String target = pref;
                convertSingle = mi("⇄", Messages.t("context.convert_to", pref.toUpperCase()));
                convertSingle.setOnAction(_e -> mc.handleConvert(anchor, target));
            }
        }

        final javafx.scene.control.ContextMenu menu = MainController.scaledMenu();
        // No Open With row for a single folder.
        if (!(n == 1 && anchor != null && anchor.isDirectory())) {
            // Open With and its separator head the menu except when the only selected item is a
            // folder.
            menu.getItems().addAll(open, new SeparatorMenuItem());
        }
        menu.getItems().addAll(cut, copy, paste, copyPath, copyName);
        menu.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, dup);
        menu.getItems().addAll(new SeparatorMenuItem(), rename);
        if (renameWithPrompt != null) {
            menu.getItems().add(renameWithPrompt);
        }
        if (renameWithTemplate != null) {
            menu.getItems().add(renameWithTemplate);
        }

        // Properties grouped after Rename: tags, comment, photo info, date
        // adjustment, folder info — in that order.
        final java.util.List<MenuItem> propertyItems = new java.util.ArrayList<>();
        if (tags != null) {
            propertyItems.add(tags);
        }
        if (editComment != null) {
            propertyItems.add(editComment);
        }
        if (photoInfoItem != null) {
            propertyItems.add(photoInfoItem);
        }
        if (adjustDates != null) {
            propertyItems.add(adjustDates);
        }
        if (folderInfo != null) {
            propertyItems.add(folderInfo);
        }
        if (!propertyItems.isEmpty()) {
            menu.getItems().add(new SeparatorMenuItem());
            menu.getItems().addAll(propertyItems);
        }
        if (compare != null) {
            menu.getItems().addAll(new SeparatorMenuItem(), compare);
        }
        // Compress heads the export/convert block.
        menu.getItems().add(new SeparatorMenuItem());
        menu.getItems().add(compress);
        if (exportCsv != null) {
            menu.getItems().add(exportCsv);
        }
        final java.util.List<FileItem> sidecarTargets = state.selected().stream()
                .filter(com.sytera.cullstack.service.SidecarExport::supports).toList();
        if (!sidecarTargets.isEmpty()) {
            final MenuItem sidecarBatch = mi("⤓",
                    Messages.t(com.sytera.cullstack.service.EmbeddedXmpWriter.writesOriginals()
                                    ? "context.export_xmp_metadata" : "context.export_xmp")
                            + (sidecarTargets.size() == 1 ? "" : " (" + sidecarTargets.size() + ")"));
            sidecarBatch.setOnAction(_e -> mc.exportSidecars(sidecarTargets, state));
            // Gated by the XMP writer feature.
            bindDisableTo(sidecarBatch, FeatureGate::xmpWriter);
            menu.getItems().add(sidecarBatch);
        }
        if (exportImage != null) {
            menu.getItems().add(exportImage);
        }
        if (convertSingle != null) {
            menu.getItems().add(convertSingle);
        }

        // Stack entries are added by the controller at this point, between the export block and
        // Clear Cache. The last argument tells it whether exactly one item is selected.
        mc.addStackContextMenu(menu, state, anchor, n == 1);

        // Clear cached data for the selected files. Not offered when only
        // folders / ".." are selected.
        final java.util.List<FileItem> cacheTargets = state.selected().stream()
                .filter(f -> !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                .toList();
        if (!cacheTargets.isEmpty()) {
            final MenuItem clearCache = mi("↻",
                    Messages.t("context.clear_cache")
                    + (cacheTargets.size() == 1 ? "" : " (" + cacheTargets.size() + ")"));
            clearCache.setOnAction(_e -> mc.clearCachedFor(cacheTargets, state));
            menu.getItems().addAll(new SeparatorMenuItem(), clearCache);
        }

        menu.getItems().addAll(new SeparatorMenuItem(), delete);

        // "Delete XMP / CSV" for the selection — shown only when at least one
        // selected item has that companion, with the count in the label.
        final java.util.List<FileItem> companionTargets = state.selected().stream()
                .filter(f -> !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                .toList();
        // Each row holds the label CompanionIndex reports, the file extension handed to
        // removeCompanions, and the message key.
        for (final String[] paired : new String[][] {
                { "XMP", "xmp", "context.delete_xmp" },
                { "CSV", "csv", "context.delete_csv" } }) {
            final String peerLabel = paired[0];
            final String peerExt = paired[1];
            final String baseKey = paired[2];
            // Only items that have that companion are counted for the label. The action still
            // receives the full companion target list along with the extension.
            final long withPeer = companionTargets.stream()
                    .filter(f -> com.sytera.cullstack.service.CompanionIndex.of(f).contains(peerLabel))
                    .count();
            if (withPeer == 0) {
                continue;
            }
            final String suffix = withPeer == 1 ? "" : " (" + withPeer + ")";
            final MenuItem deleteBatch = mi("✕", Messages.t(baseKey) + suffix);
            deleteBatch.setOnAction(_e ->
                    mc.fileActions.removeCompanions(companionTargets, peerExt));
            menu.getItems().add(deleteBatch);
        }

        // Find similar ranks against one reference photo, so it is offered
        // only for a single regular image.
        if (n == 1 && anchor != null && !anchor.isDirectory()
                && !anchor.isParentNav() && !anchor.isHeader()
                && anchor.isImage()) {
            final MenuItem findSimilarItem = mi("⧉", Messages.t("similar.menu"));
            findSimilarItem.setOnAction(_e -> mc.findSimilarPhotos(anchor, state));
            menu.getItems().addAll(new SeparatorMenuItem(), findSimilarItem);
            // Find person only for local files and only with
            // FeatureGate.aiAutoStack() — hidden, not disabled.
            if (anchor.getLocalFile() != null && FeatureGate.aiAutoStack()) {
                final MenuItem findPersonItem = mi("🔎", Messages.t("facefind.menu"));
                findPersonItem.setOnAction(_e -> mc.findPerson(state));
                menu.getItems().add(findPersonItem);
            }
        }

        // "AI Correction ▸" for the first selected image, when the controller
        // offers one.
        final FileItem aiAnchor = state.selected().stream()
                .filter(f -> f != null && !f.isDirectory() && f.isImage()).findFirst().orElse(null);
        // AI Correction uses the first selected non-folder image in iteration order, not the
        // anchor.
        if (aiAnchor != null) {
            final javafx.scene.control.Menu aiMenu = mc.buildAiCorrectionMenu(aiAnchor, state);
            if (aiMenu != null) {
                menu.getItems().addAll(new SeparatorMenuItem(), aiMenu);
            }
        }
        return menu;
    }

    /**
     * Right-click menu for items in a trash (local trash roots or remote
     * trash, via {@link com.sytera.cullstack.service.TrashService}):
     * Restore and Empty Trash. Returns {@code null} when any item is not in
     * a trash, so the caller falls back to the normal menu.
     */
    ContextMenu buildTrashCellMenu(final List<FileItem> items) {
        // A null or empty list yields no trash menu, and the caller shows its normal menu.
        if (items == null || items.isEmpty()) {
            return null;
        }
        // The mounted volumes are read once and used both to find the trash root and to resolve
        // the entry.
        final List<File> locals = MainController.listMountedVolumes();
        final List<TrashService.Entry> local = new ArrayList<>();
        TrashService.TrashRoot singleRoot = null;
        final List<FileItem> remote = new ArrayList<>();
        for (final FileItem item : items) {
            // Null, ".." and header rows are skipped rather than rejecting the whole menu.
            if (item == null || item.isParentNav() || item.isHeader()) {
                continue;
            }
            final File f = item.getLocalFile();
            // Items without a local path qualify only when they sit in a remote trash. Any other
            // such item cancels the trash menu.
            if (f == null) {
                // No local path: only remote-trash items qualify.
                if (!TrashService.isInRemoteTrash(item)) {
                    return null;
                }
                remote.add(item);
                continue;
            }
            final TrashService.TrashRoot root = TrashService.trashRootContaining(f, locals);
            if (root == null) {
                return null;  // any non-trash-local item: no trash menu at all
            }
            // When items span several local roots, the root of the last local item seen is kept
            // and later used by Empty.
            singleRoot = root;
            // An item inside a trash root may still have no entry. It keeps the trash menu but
            // adds nothing to Restore.
            final TrashService.Entry entry = TrashService.entryAt(f, locals);
            if (entry != null) {
                local.add(entry);
            }
        }
        // Only skipped rows, such as a lone "..", leave no root and no remote item, so no trash
        // menu is built.
        if (singleRoot == null && remote.isEmpty()) {
            return null;
        }
        final ContextMenu menu = MainController.scaledMenu();
        final MenuItem restore = mi("⤺", Messages.t("trash.restore"));
        // Restore is disabled when no item resolved to a restorable entry or remote item.
        restore.setDisable(local.isEmpty() && remote.isEmpty());
        // Immutable copies freeze the targets at build time. Later edits to the working lists
        // cannot reach the actions.
        final List<TrashService.Entry> restoreEntries = List.copyOf(local);
        final List<FileItem> restoreRemote = List.copyOf(remote);
        restore.setOnAction(_e -> {
            for (TrashService.Entry entry : restoreEntries) {
                mc.fileActions.restoreFromTrash(entry);
            }
            if (!restoreRemote.isEmpty()) {
                mc.fileActions.restoreRemoteFromTrash(restoreRemote);
            }
        });
        final MenuItem empty = mi("🗑", Messages.t("trash.empty"));
        final TrashService.TrashRoot emptyRoot = singleRoot;
        // Empty prefers the local root. The remote trash is emptied, through its first item, only
        // when no local root was found.
        final FileItem emptyRemote = remote.isEmpty() ? null : remote.get(0);
        empty.setOnAction(_e -> {
            if (emptyRoot != null) {
                mc.fileActions.emptyTrash(emptyRoot);
            } else {
                mc.fileActions.emptyRemoteTrash(emptyRemote);
            }
        });
        menu.getItems().addAll(restore, new SeparatorMenuItem(), empty);
        return menu;
    }

    ContextMenu buildThumbnailContextMenu(final FileItem item, final PaneState state) {
        final MenuItem open    = mi("↗", Messages.t("context.open_with"));
        // "Open in new tab" — for folders on writable backends or Photos
        // collections. Lands before Cut/Copy.
        MenuItem openInNewTab = null;
        // Open in New Tab needs a real folder, not "..", on a writable backend, or a Photos
        // collection.
        if (item.isDirectory() && !item.isParentNav()
                && (com.sytera.cullstack.service.RemoteBackends.isWritable(item.getSource())
                        || MainController.isPhotosCollection(item))) {
            openInNewTab = mi("⧉", Messages.t("context.open_new_tab"));
            openInNewTab.setOnAction(_e -> mc.openItemInNewTab(item, state));
        }
        final MenuItem cut     = mi("✂", Messages.t("context.cut"));
        final MenuItem copy    = mi("⎘", Messages.t("context.copy"));
        final MenuItem paste   = mi("⇲", Messages.t("context.paste"));
        final MenuItem copyTo  = mi("⇨", Messages.t("context.copy_to"));
        final MenuItem moveTo  = mi("↪", Messages.t("context.move_to"));
        final MenuItem dup     = mi("⎘", Messages.t("context.duplicate"));
        final MenuItem rename  = mi("✎", Messages.t("context.rename"));
        final MenuItem delete  = mi("✕", Messages.t("context.delete"));
        // Copy this item's path or file name as text. Path copy is disabled
        // when the item resolves to no path at all.
        final MenuItem copyPath = mi("⎘", Messages.t("context.copy_path"));
        final MenuItem copyName = mi("⎘", Messages.t("context.copy_filename"));
        // Copy Path/Name use the same list-based helpers as the batch menu, with a one-item list.
        final List<FileItem> copiedItems = List.of(item);
        copyPath.setDisable(!FileActions.anyHasPath(copiedItems));
        copyPath.setOnAction(_e -> mc.fileActions.copyTextToClipboard(copiedItems, false));
        copyName.setOnAction(_e -> mc.fileActions.copyTextToClipboard(copiedItems, true));

        copy.setDisable(!mc.canCopyItem(item));
        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(item, state));
        // Cut and Move change the source, so read-only items can't use them.
        final boolean canMutate = !mc.isReadOnlyItem(item);
        // Cut and Move share one read-only test. Copy, Duplicate, Rename and Delete each use their
        // own per-item check.
        cut.setDisable(!canMutate);
        moveTo.setDisable(!canMutate);
        dup.setDisable(!mc.canDuplicateItem(item));
        rename.setDisable(!mc.canRenameItem(item));
        delete.setDisable(!mc.canDeleteItem(item));

        open.setOnAction(_e -> mc.handleOpenExternal(item));
        cut.setOnAction(_e -> mc.fileActions.handleCut(item));
        copy.setOnAction(_e -> mc.fileActions.handleCopy(item));
        paste.setOnAction(_e -> mc.fileActions.handlePasteInto(item, state));
        copyTo.setOnAction(_e -> mc.fileActions.handleCopyTo(item));
        moveTo.setOnAction(_e -> mc.fileActions.handleMove(item));
        dup.setOnAction(_e -> mc.fileActions.handleDuplicate(item));
        rename.setOnAction(_e -> mc.fileActions.handleRename(item));
        delete.setOnAction(_e -> mc.fileActions.handleDelete(item));

        // "Convert to <preferred format>" — only for local image files.
        final MenuItem convertItem;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            final String pref = AppPreferences.getConvertFormat();
            final String name = item.getName().toLowerCase();
            // The extension is taken the same way as in the batch menu. For example, "scan.TIFF"
            // gives "tiff", which matches pref "tif", so no Convert row appears.
            final String ext = name.substring(name.lastIndexOf('.') + 1);
            // Don't offer a convert that's a guaranteed no-op (same format).
            if (ext.equals(pref) || (pref.equals("jpg") && ext.equals("jpeg"))
                    || (pref.equals("tif") && ext.equals("tiff"))) {
                convertItem = null;
            } else {
                convertItem = mi("⇄", Messages.t("context.convert_to", pref.toUpperCase()));
                final String target = pref;
                convertItem.setOnAction(_e -> mc.handleConvert(item, target));
            }
        } else {
            convertItem = null;
        }

        javafx.scene.control.ContextMenu menu = MainController.scaledMenu();
        // Folders get no Open With row.
        if (!item.isDirectory()) menu.getItems().add(open);
        if (openInNewTab != null) menu.getItems().add(openInNewTab);
        // The separator is added only when Open With or Open in New Tab is present, so the menu
        // never starts with a separator.
        if (!menu.getItems().isEmpty()) menu.getItems().add(new SeparatorMenuItem());
        menu.getItems().addAll(cut, copy, paste, copyPath, copyName);
        menu.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, dup);
        menu.getItems().addAll(new SeparatorMenuItem(), rename);
        if (convertItem != null) menu.getItems().addAll(new SeparatorMenuItem(), convertItem);
        menu.getItems().addAll(new SeparatorMenuItem(), delete);

        // "AI Correction ▸" when the controller offers one for this item.
        final javafx.scene.control.Menu aiMenu = mc.buildAiCorrectionMenu(item, state);
        if (aiMenu != null) {
            menu.getItems().addAll(new SeparatorMenuItem(), aiMenu);
        }
        return menu;
    }

}
// CHECKSTYLE.ON: MagicNumber
