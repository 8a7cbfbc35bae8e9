package com.sytera.cullstack.controller;
import com.sytera.cullstack.service.BackupService;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's central controller that wires the UI together: the panes, the file grid, the tabs and
 * the folder tree.
 */
public final class MainController implements CellHost {
    static final Logger log = LoggerFactory.getLogger(MainController.class);
    /**
     * Background pool for store, backup and drive work, so the FX thread stays responsive; results
     * come back to the UI only through Platform.runLater.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    File currentLocalDir;
    /** While true, refreshing a tab strip does not capture the tab's location from the live pane. */
    private boolean restoringSession = true;
    Stage primaryStage;
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    private VBox primaryGridBox;
    private VBox secondaryGridBox;
    private final RelinkBanner relinkBanner1 = new RelinkBanner();
    private final RelinkBanner relinkBanner2 = new RelinkBanner();
    TextField addressBar;
    final GridFilter filter = new GridFilter(this);
    final FolderTree tree = new FolderTree(this);
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    private File pane2WatchedDir;

    /** One Backup &amp; Restore window: export a zip snapshot, or pick one to bring back. Restore is
     *  staged and takes effect after a restart. */
    void runBackupDialog() {
        // AlertType.NONE shows no default buttons; the buttons are set explicitly below.
        Alert a = Dialogs.ownedAlert(Alert.AlertType.NONE);
        a.setTitle(Messages.t("dlg.backup.title"));
        a.setHeaderText(Messages.t("dlg.backup.header"));
        Label what = new Label(Messages.t("dlg.backup.content"));
        what.setWrapText(true);
        what.setMaxWidth(460);
        CheckBox creds = new CheckBox(Messages.t("dlg.backup.include_connections"));
        creds.setWrapText(true);
        a.getDialogPane().setContent(new VBox(10, what, creds));

        ButtonType bExport = new ButtonType(Messages.t("dlg.backup.export"), ButtonBar.ButtonData.OTHER);
        ButtonType bImport = new ButtonType(Messages.t("dlg.backup.import"), ButtonBar.ButtonData.OTHER);
        a.getButtonTypes().setAll(bExport, bImport, ButtonType.CLOSE);
        // Closing the window without a button counts as Close.
        ButtonType choice = a.showAndWait().orElse(ButtonType.CLOSE);
        if (choice == bExport) {
            exportBackup(creds.isSelected());
        } else if (choice == bImport) {
            importBackup();
        }
    }

    private void exportBackup(boolean includeConnections) {
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dlg.backup.export"));
        // The suggested name carries today's local date in ISO form.
        fc.setInitialFileName("Cullstack Backup " + LocalDate.now() + ".zip");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip", "*.zip"));
        if (currentLocalDir != null) {
            fc.setInitialDirectory(currentLocalDir);
        }
        File out = fc.showSaveDialog(primaryStage);
        if (out == null) {
            return;
        }
        // Writing the zip happens off the FX thread; success and failure are both reported back on
        // it.
        executor.submit(() -> {
            try {
                BackupService.export(out, includeConnections);
                Platform.runLater(() -> showStatusMessage(Messages.t("dlg.backup.exported", out.getName())));
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.error("Backup failed: " + e.getMessage());
                Platform.runLater(() -> showError(Messages.t("dlg.backup.export_failed", e.getMessage())));
            }
        });
    }

    private void importBackup() {
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dlg.backup.import"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip", "*.zip"));
        File pick = fc.showOpenDialog(primaryStage);
        if (pick == null) {
            return;
        }
        // A null result means the file is not a readable backup; nothing is staged.
        BackupService.Contents info = BackupService.contentsOf(pick);
        if (info == null) {
            showError(Messages.t("dlg.backup.not_a_backup", pick.getName()));
            return;
        }
        // A missing timestamp shows as "?"; otherwise it is shown in the system time zone as
        // yyyy-MM-dd HH:mm.
        String made = info.made() == null ? "?"
                : LocalDateTime.ofInstant(info.made(), ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(Messages.t("dlg.backup.title"));
        confirm.setHeaderText(Messages.t("dlg.backup.restore_header", made,
                info.madeBy() == null ? "?" : info.madeBy()));
        confirm.setContentText(Messages.t("dlg.backup.restore_content"));
        confirm.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        try {
            // A staging error stops here, so the restart notice appears only after a successful
            // stage.
            BackupService.stageRestore(pick);
        } catch (Exception e) {
            showError(Messages.t("dlg.backup.restore_failed", e.getMessage()));
            return;
        }
        Alert done = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
        done.setTitle(Messages.t("dlg.backup.title"));
        done.setHeaderText(null);
        done.setContentText(Messages.t("dlg.backup.restart"));
        done.showAndWait();
    }

    /** Clear picked kinds of marks either here only or in here + everything nested — reaches any
     *  local or remote source. The undo history is cleared afterwards. */
    void openClearMarksDialog() {
        PaneState p = activePane();
        String sourceKey = null;
        String sep = File.separator;
        String shown = null;
        // Virtual views and mobile devices have no source key, so clearing falls through to the
        // no-folder message.
        if (p != null && p.virtualView == null && p.mobileDeviceId == null) {
            if (p.remoteType != null) {
                // Remote sources are keyed by their stable path key.
                String path = p.remotePath != null && !p.remotePath.isEmpty() ? p.remotePath : "/";
                sourceKey = StableKey.forPath(RemoteBackends.sourceOf(p.remoteType),
                        p.remoteProfileId,
                        path);
                // Remote keys always use "/" as separator, whatever the local platform uses, so
                // deep matching splits them correctly.
                sep = "/";
                shown = addressBar == null ? path : addressBar.getText();
            } else if (p.getSourceDir() != null) {
                sourceKey = p.getSourceDir().getAbsolutePath();
                shown = sourceKey;
            }
        }
        if (sourceKey == null) {
            flashStatus(Messages.t("dlg.clear_marks.no_folder"));
            return;
        }
        // Effectively final copies: sourceKey and sep are reassigned above, so the worker lambdas
        // cannot capture them directly.
        String aSource = sourceKey;
        String aSep = sep;

        String title = Messages.t("dlg.clear_marks.title");
        CheckBox cbStars = new CheckBox(Messages.t("dlg.clear_marks.stars"));
        CheckBox cbColors = new CheckBox(Messages.t("dlg.clear_marks.colors"));
        CheckBox cbTags = new CheckBox(Messages.t("dlg.clear_marks.tags"));
        CheckBox cbFlags = new CheckBox(Messages.t("dlg.clear_marks.flags"));
        CheckBox cbBadges = new CheckBox(Messages.t("dlg.clear_marks.badges"));
        // Stars, colors and tags start checked; flags and badges must be opted into.
        cbStars.setSelected(true);
        cbColors.setSelected(true);
        cbTags.setSelected(true);
        ToggleGroup scope = new ToggleGroup();
        // The path gets its own label with wrapping: a deep absolute path would otherwise
        // force the whole dialog as wide as that path.
        Label where = new Label(shown);
        where.setWrapText(true);
        where.setMaxWidth(460);
        where.setStyle("-fx-font-weight: bold;");
        RadioButton rbHere = new RadioButton(Messages.t("dlg.clear_marks.here"));
        RadioButton rbDeep = new RadioButton(Messages.t("dlg.clear_marks.here_deep"));
        rbHere.setToggleGroup(scope);
        rbDeep.setToggleGroup(scope);
        // Clearing only this folder is the default scope; nested folders need an explicit choice.
        rbHere.setSelected(true);
        Label note = new Label(Messages.t("dlg.clear_marks.note"));
        note.setWrapText(true);
        note.setMaxWidth(460);
        note.setStyle("-fx-text-fill: -cs-text-dim;");
        VBox box = new VBox(8,
                new Label(Messages.t("dlg.clear_marks.what")),
                cbStars, cbColors, cbTags, cbFlags, cbBadges,
                new Separator(),
                new Label(Messages.t("dlg.clear_marks.where")),
                where, rbHere, rbDeep,
                new Separator(), note);
        box.setPadding(new Insets(10, 20, 10, 20));

        Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        a.setTitle(title);
        a.setHeaderText(Messages.t("dlg.clear_marks.header"));
        a.getDialogPane().setContent(box);
        ButtonType bContinue = new ButtonType(Messages.t("dlg.clear_marks.continue"), ButtonBar.ButtonData.OK_DONE);
        a.getButtonTypes().setAll(bContinue, ButtonType.CANCEL);
        // The button node exists only after setAll has installed the button types, so this lookup
        // must come after that line.
        Node bContinueNode = a.getDialogPane().lookupButton(bContinue);
        // Clearing nothing must not be possible: Continue greys out until a kind is picked.
        Runnable refreshContinue = () -> bContinueNode.setDisable(!(cbStars.isSelected() || cbColors.isSelected()
                || cbTags.isSelected() || cbFlags.isSelected() || cbBadges.isSelected()));
        for (CheckBox box2 : List.of(cbStars, cbColors, cbTags, cbFlags, cbBadges)) {
            box2.selectedProperty().addListener((o, ov, nv) -> _lambda$openClearMarksDialog$1(refreshContinue, o, ov, nv));
        }
        // Run once up front so Continue starts in the state that matches the preselected boxes.
        refreshContinue.run();
        if (a.showAndWait().orElse(ButtonType.CANCEL) != bContinue) {
            return;
        }
        // MarkKinds takes stars, flags, colors, tags, badges in that order, which differs from the
        // checkbox order above; keep the arguments matched by meaning.
        RatingsStore.MarkKinds kinds = new RatingsStore.MarkKinds(cbStars.isSelected(), cbFlags.isSelected(),
                cbColors.isSelected(), cbTags.isSelected(), cbBadges.isSelected());
        boolean deep = rbDeep.isSelected();
        executor.submit(() -> {
            RatingsStore store = RatingsStore.get();
            // Counting runs on the worker; a zero count ends here with a status note and no second
            // dialog.
            int n = store.countMarks(aSource, aSep, deep, kinds);
            Platform.runLater(() -> {
                if (n == 0) {
                    flashStatus(Messages.t("dlg.clear_marks.nothing"));
                    return;
                }
                // Second confirmation, now showing how many marks will go.
                Alert c = Dialogs.ownedAlert(Alert.AlertType.WARNING);
                c.setTitle(title);
                c.setHeaderText(null);
                // The singular message key is used for exactly one mark.
                c.setContentText(Messages.t(n == 1 ? "dlg.clear_marks.confirm_one" : "dlg.clear_marks.confirm", n));
                ButtonType bClear = new ButtonType(Messages.t("dlg.clear_marks.clear"), ButtonBar.ButtonData.OK_DONE);
                c.getButtonTypes().setAll(bClear, ButtonType.CANCEL);
                if (c.showAndWait().orElse(ButtonType.CANCEL) != bClear) {
                    return;
                }
                executor.submit(() -> {
                    // Clearing runs on the worker as well; a negative result is reported as a
                    // failure rather than as a count.
                    int cleared = store.clearMarks(aSource, aSep, deep, kinds);
                    Platform.runLater(() -> {
                        // Undo entries may point at marks that were just cleared — drop them.
                        UndoStack.get().clear();
                        // Both panes are refiltered because either may be showing entries whose
                        // marks were just cleared.
                        filter.applyGridFilter(pane1);
                        filter.applyGridFilter(pane2);
                        // The tags panel refreshes only when tags or badges were among the cleared
                        // kinds.
                        if (kinds.tags() || kinds.aiBadges()) {
                            refreshTagsPanelSoon();
                        }
                        flashStatus(cleared < 0 ? Messages.t("dlg.clear_marks.failed")
                                : Messages.t(cleared == 1 ? "dlg.clear_marks.done_one" : "dlg.clear_marks.done", cleared));
                    });
                });
            });
        });
    }

    /** Let the user forget remembered drives that are currently disconnected. */
    void runForgetDrives() {
        executor.submit(() -> {
            // The drive lookup runs on the worker; the map gives each drive letter with its count.
            Map<String, Integer> absent = RatingsStore.get().disconnectedDrives();
            Platform.runLater(() -> {
                if (absent.isEmpty()) {
                    Alert a = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
                    a.setTitle(Messages.t("dlg.forget_drives.title"));
                    a.setHeaderText(null);
                    a.setContentText(Messages.t("dlg.forget_drives.none"));
                    a.showAndWait();
                    return;
                }
                Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
                a.setTitle(Messages.t("dlg.forget_drives.title"));
                a.setHeaderText(Messages.t("dlg.forget_drives.header"));
                VBox box = new VBox(6);
                box.getChildren().add(new Label(Messages.t("dlg.forget_drives.content")));
                // A LinkedHashMap keeps the rows in the order the drive map iterates them.
                Map<String, CheckBox> boxes = new LinkedHashMap<>();
                absent.forEach((letter, n) -> {
                    CheckBox cb = new CheckBox(Messages.t("dlg.forget_drives.row", letter, n));
                    boxes.put(letter, cb);
                    box.getChildren().add(cb);
                });
                a.getDialogPane().setContent(box);
                a.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
                var ok = a.getDialogPane().lookupButton(ButtonType.OK);
                // OK starts disabled; the checkbox listeners decide when it becomes enabled.
                ok.setDisable(true);
                boxes.values().forEach(cb -> cb.selectedProperty()
                        .addListener((o, ov, nv) -> _lambda$runForgetDrives$4(ok, boxes, o, ov, nv)));
                if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                    return;
                }
                // The checked letters are read on the FX thread before the worker starts, so the
                // worker never touches the checkboxes.
                List<String> chosen = boxes.entrySet().stream()
                        .filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toList();
                executor.submit(() -> {
                    for (String letter : chosen) {
                        RatingsStore.get().forgetDrive(letter);
                    }
                    // The status reports how many drives were chosen, not a count returned by the
                    // store.
                    Platform.runLater(() -> flashStatus(
                            Messages.t("dlg.forget_drives.done", chosen.size())));
                });
            });
        });
    }

    void loadIntoPane(File dir, PaneState pane) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        // A cancelable walk from an earlier load may still be running for this pane; stop it.
        supersedeRecursiveWalk(pane);
        // Pane 1 returns early here, so everything below works on pane 2.
        if (pane.id == 1) {
            // Pane 1 is the local browser — go through the one local-dir loader so its
            // watcher/recursive wiring is applied.
            openLocalDirectory(dir);
            return; // that loader does all the per-pane bookkeeping
        }
        // Reopening the folder already shown keeps the current focus.
        if (dir.equals(pane.getSourceDir()) && pane.remoteType == null && pane.virtualView == null) {
            rememberFocus(pane);
        }
        pane.setSourceDir(dir);
        pane2.virtualView = null; // a real folder leaves the virtual view
        pane2.remoteProfileId = null;
        pane2.remoteType = null;
        pane2.remotePath = null;
        pane2.mobileDeviceId = null;
        // The mobile path resets to "/" rather than null.
        pane2.mobilePath = "/";
        AppPreferences.setPane2LastDirectory(dir.getAbsolutePath());
        // The watcher is re-registered only when the folder changes; reloading the same folder
        // keeps the existing watch.
        if (!dir.equals(pane2WatchedDir)) {
            pane2WatchedDir = dir;
            localFolderOpened(dir, pane2);
            // Pin the folder as a final the closure compares every time (pane2WatchedDir can move on).
            final File watchedForPane2 = dir;
            // The watcher callback hops onto the FX thread, and each guard below drops events that
            // no longer apply to what pane 2 shows.
            folderWatcher2.watch(dir, () -> Platform.runLater(() -> {
                if (pane2.remoteType != null) {
                    return;
                }
                if (!watchedForPane2.equals(pane2.getSourceDir())) {
                    return; // pane 2 moved elsewhere
                }
                if (pane2.virtualView != null) {
                    return; // pane 2 shows a virtual view, not a folder
                }
                // The watched folder was deleted or moved away, so the pane leaves it instead of
                // reloading.
                if (!watchedForPane2.isDirectory()) {
                    leaveVanishedFolder(pane2, watchedForPane2);
                    return;
                }
                reverifyHasMediaAfterChange(watchedForPane2);
                tree.syncTreeNodeToDisk(watchedForPane2); // add new / drop removed folders under the open node
                // A reload would reset the selection, so any change is skipped while more than one
                // item is selected.
                if (pane2.selected().size() > 1) {
                    return; // never disturb a multi-selection
                }
                if (pane2.getRecursive()) {
                    loadGridFromSource(pane2);
                } else {
                    // This reload keeps the current watch and focus, because the folder equals
                    // pane2WatchedDir and the pane's source dir.
                    loadIntoPane(watchedForPane2, pane2);
                }
            }));
        }
        if (log.isDebugEnabled()) {
            // Frame 1 of the stack is the caller of this method; the Throwable is built only when
            // debug logging is on.
            log.debug("[focus] loadIntoPane " + dir.getName() + " from "+new Throwable().getStackTrace()[1]);
        }
        // Sync the tree and the tab strip; the address bar follows only when this pane is active.
        Platform.runLater(() -> { tree.syncTreeToActivePane(); refreshTabStrip(pane2); if (pane == activePane()) refreshAddressBar(); });
        loadGridFromSource(pane2);
    }

    void applyUiFontSize() {
        ThemeUtil.refreshFontAllOpenWindows();
    }

    private void initTabs() {
        initPaneTabs(pane1, primaryGridBox);
        initPaneTabs(pane2, secondaryGridBox);
    }

    private void initPaneTabs(PaneState pane, VBox gridBox) {
        for (String spec : AppPreferences.getPaneTabPaths(pane.id)) {
            TabState t = tabFromSpec(spec);
            if (t != null) {
                pane.tabs.add(t);
            }
        }
        // When no saved spec parses, the pane still gets one tab, built from its current location.
        if (pane.tabs.isEmpty()) {
            TabState t = new TabState();
            t.captureFrom(pane);
            pane.tabs.add(t);
            pane.activeTabIndex = 0;
        } else {
            // Clamp the saved index into the tab range. Example: a saved 5 with 3 tabs gives 2,
            // and a negative value gives 0.
            pane.activeTabIndex = Math.max(0, Math.min(AppPreferences.getPaneTabActiveIndex(pane.id), pane.tabs.size() - 1));
        }
        pane.tabStrip = new HBox(3);
        pane.tabStrip.setAlignment(Pos.CENTER_LEFT);
        pane.tabStrip.setStyle("-fx-padding: 3 6 0 6;");
        pane.tabStrip.getStyleClass().add("pane-tab-strip");
        // Insert at index 0 so the strip is the topmost row, and only once even if tabs are
        // initialised again.
        if (gridBox != null && !gridBox.getChildren().contains(pane.tabStrip)) {
            gridBox.getChildren().add(0, pane.tabStrip);   // topmost row
        }
        refreshTabStrip(pane);
    }

    /** Update the existing tab chips in place when the strip still holds one chip per tab plus the
     *  + button. Returns false when the children do not line up with the tabs (count or node shape),
     *  telling the caller to rebuild instead. */
    private boolean updateTabStripInPlace(PaneState pane) {
        // One chip per tab plus the + button, so 3 tabs need exactly 4 children.
        if (pane.tabStrip.getChildren().size() != pane.tabs.size() + 1) {
            return false; // count changed (the + button costs one): rebuild
        }
        for (int i = 0; i < pane.tabs.size(); i++) {
            if (!(pane.tabStrip.getChildren().get(i) instanceof HBox chip)
                    || chip.getChildren().size() != 2
                    || !(chip.getChildren().get(0) instanceof Label lbl)
                    || !(chip.getChildren().get(1) instanceof Button close)) {
                return false; // foreign node shape: rebuild
            }
            boolean active = (i == pane.activeTabIndex);
            String text = pane.tabs.get(i).label();
            // The label is set only when its text changed, which avoids relayout on every refresh.
            if (!text.equals(lbl.getText())) {
                lbl.setText(text);
            }
            lbl.setStyle("-fx-font-size: 1em;" + (active ? " -fx-text-fill: white;" : ""));
            close.setStyle("-fx-font-size: 0.85em; -fx-padding: 1 4 1 4; -fx-background-color: transparent;"
                    + (active ? " -fx-text-fill: white;" : ""));
            chip.setStyle("-fx-padding: 5 10 5 14; -fx-background-radius: 16; "
                    + (active ? "-fx-background-color: #0a84ff; " : "-fx-background-color: -fx-control-inner-background; -fx-opacity: 0.8;"));
        }
        return true;
    }

    private void refreshTabStrip(PaneState pane) {
        if (pane == null || pane.tabStrip == null) {
            return;
        }
        // Folder OR remote location — a tab opened over a remote listing has no local dir.
        TabState active = pane.activeTab();
        // A pane is located when it has a local folder or, for its own id, a remote type; a remote
        // tab has no source dir.
        boolean hasLocation = pane.getSourceDir() != null
                || (pane.id == 1 && pane1.remoteType != null) || (pane.id == 2 && pane2.remoteType != null);
        // Keep the active tab snapshot current and record history. Skipped while the session is
        // being restored, so restored tabs keep their saved locations.
        if (!restoringSession && active != null && hasLocation) {
            active.captureLocationFrom(pane);
            active.recordHistory();
        }
        if (pane == activePane()) {
            updateHistoryButtons();
        }
        RelinkBanner missing = pane.id == 1 ? relinkBanner1 : relinkBanner2;
        // Only drop the banner when it was searching a different location than the pane now shows.
        String missingKey = missing.resultsFor();
        // A banner with no key is left alone; one keyed to another location is hidden.
        if (missingKey != null && !missingKey.equals(paneLocationKey(pane))) {
            missing.hide();
        }
        // Strips that still line up with the tabs are updated in place instead of rebuilt.
        if (updateTabStripInPlace(pane)) {
            // The tabs are persisted on both the in-place path and the rebuild path.
            persistTabs(pane);
            return;
        }
        pane.tabStrip.getChildren().clear();
        for (int i = 0; i < pane.tabs.size(); i++) {
            // Fixed copy of the index for the click and close handlers.
            int idx = i;
            TabState t = pane.tabs.get(i);
            boolean active2 = (i == pane.activeTabIndex);
            Label lbl = new Label(t.label());
            lbl.setMaxWidth(240);
            lbl.setStyle("-fx-font-size: 1em;" + (active2 ? " -fx-text-fill: white;" : ""));
            Button close = new Button("✕");
            close.setStyle("-fx-font-size: 0.85em; -fx-padding: 1 4 1 4; -fx-background-color: transparent;"
                    + (active2 ? " -fx-text-fill: white;" : ""));
            close.setOnAction(e -> _lambda$refreshTabStrip$0(pane, idx, e));
            HBox chip = new HBox(6, lbl, close);
            chip.setAlignment(Pos.CENTER_LEFT);
            chip.setStyle("-fx-padding: 5 10 5 14; -fx-background-radius: 16; "
                    + (active2 ? "-fx-background-color: #0a84ff; " : "-fx-background-color: -fx-control-inner-background; -fx-opacity: 0.8;"));
            chip.setOnMouseClicked(e -> _lambda$refreshTabStrip$1(idx, pane, e));
            pane.tabStrip.getChildren().add(chip);
        }
        Button newTab = new Button("+");
        newTab.setStyle("-fx-font-size: 1.15em; -fx-padding: 2 12 2 12; -fx-background-color: transparent;");
        newTab.setOnAction(e -> _lambda$refreshTabStrip$2(pane, e));
        pane.tabStrip.getChildren().add(newTab);
        persistTabs(pane);
    }

    /** Write a pane's open tabs to prefs so the next launch reopens them. A tab that does not
     *  serialize is skipped, and the active marker follows the active tab among the tabs that
     *  were written. */
    private void persistTabs(PaneState pane) {
        List<String> specs = new ArrayList<>();
        int active = 0;
        // Tabs whose spec is null are dropped and the active marker is remapped. Example: tabs A,
        // B, C with B unserializable and C active give specs [A, C] with active 1. If the active
        // tab itself is skipped, the marker stays 0.
        for (int i = 0; i < pane.tabs.size(); i++) {
            String spec = pane.tabs.get(i).serialize();
            if (spec == null) {
                continue;
            }
            if (i == pane.activeTabIndex) {
                active = specs.size();
            }
            specs.add(spec);
        }
        AppPreferences.setPaneTabs(pane.id, specs, active);
    }
}
