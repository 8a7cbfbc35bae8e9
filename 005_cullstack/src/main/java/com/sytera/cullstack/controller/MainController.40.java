package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.service.UpdateInstaller;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FolderIcon;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ShortcutList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final FileOperationsService fileOps = new FileOperationsService();
    // Worker pool for background work.
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    Stage primaryStage;
    // Guards the main split-divider listener during programmatic layout:
    // while the preview pane is being shown or hidden, the reported divider
    // position is transient and must not overwrite the saved preference.
    private boolean suppressMainDividerSave = false;
    // Status label on the bottom strip.
    private Label statusLabel;
    // Main window split pane; host of the preview pane, whose divider is
    // remembered across sessions.
    private SplitPane splitPane;

    // Per-file and per-pane action handlers.
    final FileActions fileActions = new FileActions(this);
    // Grid filter state and actions.
    final GridFilter filter = new GridFilter(this);
    private ScrollPane previewScroll;
    private AutoClipIndexer autoClip;
    private ThumbnailPrefetcher thumbPrefetch;
    // Set while the crash dialog is showing so repeated crashes don't stack dialogs.
    private boolean crashDialogOpen;

    // Loads /THIRD-PARTY.txt from resources and shows it inside a scrollable
    // text area.
    void showAcknowledgments() {
        // try-with-resources so the InputStream closes on any exit
        String body;
        try (java.io.InputStream in =
                    getClass().getResourceAsStream("/THIRD-PARTY.txt")) {
            // A missing resource yields null. try-with-resources accepts a null resource and skips
            // close, so this branch is reached without an exception.
            body = in == null
                    ? "THIRD-PARTY.txt resource missing."
                    : new String(in.readAllBytes(),
                            java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // getMessage may be null, in which case the text ends in "null".
            body = "Failed to load acknowledgments: " + e.getMessage();
        }
        TextArea ta = new TextArea(body);
        ta.setEditable(false);
        ta.setWrapText(false);
        // Monospace + small font so the column alignment stays readable.
        ta.setStyle("-fx-font-family: 'Menlo', 'Consolas', monospace; -fx-font-size: 0.85em;");
        ta.setPrefRowCount(24);
        ta.setPrefColumnCount(72);
        Dialog<Void> dlg = Dialogs.owned(new Dialog<Void>());
        dlg.setTitle(Messages.t("ack.title"));
        dlg.setHeaderText(Messages.t("ack.header"));
        // StackPane host so the text area fills the dialog body.
        StackPane body2 = new StackPane(ta);
        body2.setPadding(new Insets(14));
        dlg.getDialogPane().setContent(body2);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.getDialogPane().setPrefSize(640, 540);
        dlg.setResizable(true);
        dlg.showAndWait();
    }

    // Routes uncaught exceptions (background threads and the FX thread) to Crash,
    // which reports them through showCrash.
    private void installCrashReporting() {
        Crash.setReporter(this::showCrash);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Crash.report(e));
        // The default handler covers background threads. The FX thread gets its own handler, set
        // from inside runLater because it must be set on that thread itself.
        Platform.runLater(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> Crash.report(e)));
    }

    // Logs the exception and shows an error dialog with the full stack trace
    // and a copy button. Only one crash dialog is shown at a time.
    private void showCrash(Throwable e) {
        if (e == null) {
            return;
        }
        // Logging runs before the hop to the FX thread, so every crash is logged, including ones
        // whose dialog is suppressed.
        log.error("Unhandled: " + e, e);
        Platform.runLater(() -> {
            // The flag is read and written only inside runLater, so it is confined to the FX
            // thread and needs no locking. A second crash while the dialog is up is logged above
            // but shows no new dialog.
            if (crashDialogOpen) {
                return;
            }
            crashDialogOpen = true;
            try {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                String trace = writer.toString();
                // With a null message the summary is just the class name, for example
                // "NullPointerException".
                String summary = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
                // Prefer the focused window, such as an open dialog, as owner so the alert sits
                // over what the user is looking at. Fall back to the main stage when no window has
                // focus.
                Window owner = Window.getWindows().stream()
                        .filter(w -> w.isShowing() && w.isFocused()).findFirst().orElse(null);
                Alert alert = new Alert(Alert.AlertType.ERROR, Messages.t("crash.body", summary), ButtonType.OK);
                alert.initOwner(owner != null ? owner : primaryStage);
                // Raised once shown so the alert is not left behind its owner.
                alert.setOnShown(ev -> bringAlertToFront(alert, ev));
                alert.setHeaderText(null);
                alert.setTitle(Messages.t("crash.title"));
                TextArea area = new TextArea(trace);
                area.setEditable(false);
                area.setWrapText(false);
                area.setPrefRowCount(12);
                Button copy = new Button(Messages.t("crash.copy"));
                copy.setOnAction(ev -> copyTraceToClipboard(trace, ev));
                VBox box = new VBox(6.0, area, copy);
                alert.getDialogPane().setExpandableContent(box);
                alert.showAndWait();
            } catch (Throwable ignored) {
                return;
            } finally {
                // Reset only after showAndWait returns, that is, once the user has closed the
                // dialog, so a later crash can show its own dialog again.
                crashDialogOpen = false;
            }
        });
    }

    void showError(String message) {
        Dialogs.ownedAlert(Alert.AlertType.ERROR, message, ButtonType.OK).showAndWait();
    }

    void showInfo(String message) {
        Dialogs.ownedAlert(Alert.AlertType.INFORMATION, message, ButtonType.OK).showAndWait();
    }

    private static void copyTraceToClipboard(String trace, ActionEvent ignored) {
        ClipboardContent content = new ClipboardContent();
        content.putString(trace);
        Clipboard.getSystemClipboard().setContent(content);
    }

    private static void bringAlertToFront(Alert alert, DialogEvent ignored) {
        ((Stage) alert.getDialogPane().getScene().getWindow()).toFront();
    }

    private static void setFlagOnUpdateWindowEvent(AtomicBoolean flag, WindowEvent ignored) {
        flag.set(true);
    }

    private static void setFlagAndCloseUpdateStage(AtomicBoolean flag, Stage stage, ActionEvent ignored) {
        flag.set(true);
        stage.close();
    }

    private void onStartupUpdateCheck(javafx.event.ActionEvent e) {
        runAutoUpdateCheck();
    }

    // Startup tasks: stale-update cleanup and the one-time scan-tag import run
    // on daemon threads; then expired trash is swept and the update check runs.
    private void onStartupTasks(javafx.event.ActionEvent e) {
        // Daemon threads so these startup jobs never keep the JVM alive after the window closes.
        Thread cleanup = new Thread(UpdateInstaller::cleanUpStale, "update-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
        Thread scanTagImport = new Thread(() -> {
            ScanTags.importCachedResultsOnce();
            // Refresh the tag panel once the import lands.
            javafx.application.Platform.runLater(this::refreshTagsPanel);
        }, "scan-tag-import");
        scanTagImport.setDaemon(true);
        scanTagImport.start();
        sweepExpiredTrash();
        runAutoUpdateCheck();
    }

    private static void openAboutSite(javafx.event.ActionEvent e) {
        try {
			java.awt.Desktop.getDesktop().browse(URI.create("https://www.vendor-site.example"));
		} catch (Exception ignored) { /* no default browser available */ }
    }

    private static void closeOnEscapeOrCtrlW(Stage s, KeyEvent e) {
        // isShortcutDown is Cmd on macOS and Ctrl elsewhere.
        if (e.getCode() == KeyCode.ESCAPE
                || (e.isShortcutDown() && e.getCode() == KeyCode.W)) {
			s.close();
		}
    }

    private void saveShortcutsHtmlAndOpen(javafx.event.ActionEvent e) {
        // Save to the OS temp dir, then open in the default browser.
        boolean mac = isMac();
        String html = ShortcutList.asHtml(mac, "2027.1",
                java.util.Locale.getDefault().getLanguage());
        // File writing and browser launch run on the worker pool to keep the FX thread free.
        // Failures are reported back on the FX thread.
        executor.submit(() -> {
            try {
                // Fixed file name, so each export replaces the previous one in the temp dir.
                java.io.File out = new java.io.File(System.getProperty("java.io.tmpdir"),
                        "Cullstack keyboard shortcuts.html");
                java.nio.file.Files.writeString(out.toPath(), html,
                        java.nio.charset.StandardCharsets.UTF_8);
                java.awt.Desktop.getDesktop().browse(out.toURI());
            } catch (Exception ex) {
                javafx.application.Platform.runLater(() -> showError(
                        Messages.t("dlg.shortcuts.print_failed") + ": " + ex.getMessage()));
            }
        });
    }

    private static void copyShortcutsText(javafx.scene.control.Button copyBtn, javafx.event.ActionEvent e) {
        // Copies the text variant for the running OS.
        boolean mac = isMac();
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(ShortcutList.asText(mac, "2027.1"));
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        // Confirm by flipping the button label for two seconds.
        copyBtn.setText(Messages.t("dlg.shortcuts.copied"));
        javafx.animation.PauseTransition pause =
                new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2));
        // Each click schedules its own restore, so rapid clicks restore the label once per click.
        pause.setOnFinished(ev -> restoreCopyLabel(copyBtn, ev));
        pause.play();
    }

    private static void restoreCopyLabel(Button copyBtn, ActionEvent ignored) {
        copyBtn.setText(Messages.t("dlg.shortcuts.copy"));
    }

    private static void closeStageOnAction(javafx.stage.Stage dlgStage, javafx.event.ActionEvent e) {
        dlgStage.close();
    }

    private void refreshFolderStatusIfUnchanged(String folderSnapshot, ActionEvent ignored) {
        // Restore only if the label still shows the snapshot. If other code has put a newer
        // message there meanwhile, it is left alone.
        if (folderSnapshot.equals(statusLabel.getText())) {
			refreshFolderStatus();
		}
    }

    private void updateStatusIfUnchanged(String snapshot, ActionEvent ignored) {
        // Same guard as above: a newer status message is never overwritten.
        if (snapshot.equals(statusLabel.getText())) {
			updateStatusForActivePane();
		}
    }

    private static void closeDialogStage(Stage dlg, ActionEvent ignored) { dlg.close(); }

    private static void deleteTemplateAndRefresh(String name, Runnable[] refresh, ActionEvent e) {
        IptcStore.get().deleteTemplate(name);
        // The refresh action is read from the array at click time, so it may be stored after this
        // handler is wired.
        refresh[0].run();
    }

    private void onManageTemplatesClicked(ActionEvent e) { openManageIptcTemplatesDialog(); }
    private void applyTemplateOnAction(String name, ActionEvent e) { applyIptcTemplate(name); }

    private static void openMapsForCoordinates(String coords, ActionEvent ignored) {
        try {
            // Accept "lat, lon" or "lat,lon"; tolerate whitespace.
            String[] parts = coords.replace(" ", "").split(",");
            // Only spaces are removed. "48.85, 2.35" becomes ll=48.85,2.35&q=48.85,2.35. Extra
            // comma parts are ignored. A value with no comma throws on parts[1] and is dropped by
            // the catch.
            String url = "https://maps.apple.com/?ll=" + parts[0] + "," + parts[1]
                    + "&q=" + parts[0] + "," + parts[1];
            java.awt.Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignoredEx) { /* malformed coord or no default browser — drop */ }
    }

    private static void runExifAction(Runnable action, ActionEvent ignored) {
        action.run();
    }

    private void onSaveTemplateClicked(ActionEvent e) { saveCurrentAsIptcTemplate(); }
    private void onApplyTemplateClicked(Button apply, ActionEvent e) { openApplyIptcTemplateMenu(apply); }
    private void onManageTagsClicked(ActionEvent e) { openManageTagsDialog(); }

    private void onApplyFieldClicked(IptcStore.Field f, ActionEvent e) { applyIptcFieldToSelection(f); }
    private void onFieldTextChanged(IptcStore.Field f, javafx.beans.value.ObservableValue<? extends String> obs,
                                    String old, String val) {
        // Null text counts as length 0.
        updateIptcFieldCounter(f, val == null ? 0 : val.length());
    }
    private void onFieldKeyPressed(IptcStore.Field f, javafx.scene.input.KeyEvent e) {
        if (e.isShortcutDown() && e.getCode() == javafx.scene.input.KeyCode.S) {
            saveIptcFieldIfDirty(f);
            e.consume();
        }
    }
    private void onFieldFocusChanged(IptcStore.Field f,
                                     javafx.beans.value.ObservableValue<? extends Boolean> obs,
                                     Boolean oldV, Boolean hasFocus) {
        // Saves only on focus loss, not on focus gain.
        if (oldV && !hasFocus) saveIptcFieldIfDirty(f);
    }

    private void savePreviewDividerOnChange(javafx.beans.value.ObservableValue<? extends Number> obs,
                                            Number oldPos, Number newPos) {
        // Ignore programmatic re-fits while the layout is being changed.
        if (suppressMainDividerSave) return;
        // Only persist when the preview is actually in the split; the
        // divider value during hide-state is irrelevant noise.
        if (splitPane.getItems().contains(previewScroll)) {
            AppPreferences.setPreviewDividerPosition(newPos.doubleValue());
        }
    }

    private void refreshIndexesOnAction(PaneState state, ActionEvent ignored) {
        // Each indexer gets its own copy of the list, so later changes to the pane's lists do not
        // alter what it was handed.
        autoClip.folderChanged(state, new ArrayList<>(state.items()));
        thumbPrefetch.folderChanged(state, new ArrayList<>(state.sorted()));
    }

    private void retryConnectOnAction(ConnectionProfile profile,
                                      ConnectionProfile.Type type,
                                      String host, String rootUrl,
                                      PaneState state, int attempt, long startedMs,
                                      ActionEvent e) {
        // The attempt count grows by one but startedMs is passed on unchanged, so elapsed time is
        // always measured from the first attempt.
        attemptRestoreConnect(profile, type, host, rootUrl, state, attempt + 1, startedMs);
    }

    private static void updateEmptyLabel(BooleanSupplier showEmpty, Label emptyLabel,
                                         PaneState state, ActionEvent ignored) {
        // The supplier is checked when the action fires, so a pane that filled in the meantime
        // keeps its label hidden.
        if (!showEmpty.getAsBoolean()) return;
        // Distinguish "no files in this folder" from "filters hid everything."
        boolean folderEmpty = !MainController.hasContent(state.items());
        emptyLabel.setText(Messages.t(folderEmpty ? "grid.empty_folder"
                : "grid.empty_filtered"));
        emptyLabel.setVisible(true);
    }

    // Caps the stage at 85% of the primary screen's visible height and
    // centres it vertically.
    private static void fitStageToVisibleBounds(Stage stage, WindowEvent ignored) {
        Rectangle2D vb = Screen.getPrimary().getVisualBounds();
        // Only shrinks, never grows, and width is untouched. With a visible height of 1000 and
        // minY 0, a taller stage becomes 850 high at y = 75.
        double maxH = vb.getHeight() * 0.85;
        if (stage.getHeight() > maxH) {
            stage.setHeight(maxH);
            stage.setY(vb.getMinY() + (vb.getHeight() - maxH) / 2);
        }
    }

    private static void makeWritableAndReport(Path local, CheckBox[] confirm, Button actionBtn,
                                              Label statusLabel, ActionEvent ignored) {
        try {
            // Owner-write is added to the existing bits, and all other bits are kept. On a file
            // system without POSIX attributes this throws, and the failure text is shown instead.
            Set<PosixFilePermission> perms = java.util.EnumSet.copyOf(
                    Files.getPosixFilePermissions(local));
            perms.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(local, perms);
            // The confirm slot may be empty; the checkbox is ticked only when one was supplied.
            if (confirm[0] != null) confirm[0].setSelected(true);
            actionBtn.setDisable(true);
            statusLabel.setStyle("-fx-text-fill: #3ec46d; -fx-font-size: 0.85em;");
            statusLabel.setText(Messages.t("dialog.info.now_writable"));
        } catch (Exception ex) {
            statusLabel.setStyle("-fx-text-fill: #ef5a5a; -fx-font-size: 0.85em;");
            statusLabel.setText(Messages.t("dialog.info.perms_failed", ex.getMessage()));
        }
        // Shown for both outcomes; managed so the label takes layout space once visible.
        statusLabel.setVisible(true);
        statusLabel.setManaged(true);
    }

    private static void closeInfoStage(Stage stage, ActionEvent ignored) {
        stage.close();
    }

    private static void openMapsForLocation(String location, ActionEvent ignored) {
        try {
            // Same parsing as openMapsForCoordinates: a value without a comma fails on parts[1]
            // and nothing opens.
            String[] parts = location.replace(" ", "").split(",");
            String url = "https://maps.apple.com/?ll=" + parts[0] + "," + parts[1]
                    + "&q=" + parts[0] + "," + parts[1];
            java.awt.Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored2) { /* malformed coords or no default browser — drop */ }
    }

    private static void setFlagOnInfoClose(AtomicBoolean flag, WindowEvent ignored) {
        flag.set(true);
    }

    // Updates the empty-pane context menu before it shows.
    // "New Album…" only shows for Photos panes.
    private void updateEmptyAreaItems(PaneState state,
                                      MenuItem newAlbum, MenuItem newFolder,
                                      MenuItem paste, WindowEvent ignored) {
        boolean isPhotos = state.remoteType == ConnectionProfile.Type.PHOTOS;
        newAlbum.setVisible(isPhotos);
        // New Album is shown only for Photos panes, but enabled under the same rule as New Folder.
        newAlbum.setDisable(!paneAcceptsNewFolder(state));
        newFolder.setDisable(!paneAcceptsNewFolder(state));
        // A null target means paste into the pane's current folder. The item is disabled when the
        // clipboard is empty.
        paste.setDisable(!fileOps.hasClipboard() || !canPasteInto(null, state));
    }

    private void pasteIntoPane(PaneState state, ActionEvent ignored) {
        fileActions.handlePasteInto(null, state);
    }

    private void newPhotosAlbumInPane(PaneState state, ActionEvent ignored) {
        fileActions.handleNewPhotosAlbum(state, false);
    }

    private void newFolderInPane(PaneState state, ActionEvent ignored) {
        fileActions.handleNewFolder(state);
    }

    private static void focusButtonOnShown(javafx.scene.control.Button b, WindowEvent ignored) {
        b.requestFocus();
    }

    private static void ignoreWindowEvent(WindowEvent ignored) { /* swallow */ }

    private static void closeConfirmStage(Stage stage, ActionEvent ignored) {
        stage.close();
    }

    /**
     * The one-slot array lets the caller read the confirm result after the stage has closed.
     */
    private static void confirmAndClose(boolean[] flag, Stage stage, ActionEvent ignored) {
        flag[0] = true;
        stage.close();
    }

    private static void closeOnEscape(Stage stage, javafx.scene.input.KeyEvent e) {
        if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            // Consumed so Escape is not also handled by other handlers after the stage closes.
            e.consume();
            stage.close();
        }
    }

    private static void runOnDoubleClick(Runnable action, javafx.scene.input.MouseEvent e) {
        if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY
                && e.getClickCount() == 2) {
            action.run();
        }
    }

    private static void closePickerStage(Stage stage, ActionEvent ignored) {
        stage.close();
    }

    private static void runRunnableOnAction(Runnable action, ActionEvent ignored) {
        action.run();
    }

    private void pickerNewFolderOnAction(TreeView<FileItem> tree, Stage stage, ActionEvent ignored) {
        // Gate on the TreeItem type before the cast.
        TreeItem<FileItem> sel = tree.getSelectionModel().getSelectedItem();
        // A selection that is not an AnyFolderPickerTreeItem, including no selection, does
        // nothing.
        if (sel instanceof AnyFolderPickerTreeItem item) pickerNewFolder(stage, tree, item);
    }

    // Cell for the any-folder picker: the item's name (its local path or "/"
    // when it has none) plus a backend glyph. With the modern look the plain
    // folder glyph is replaced by the folder icon.
    private TreeCell<FileItem> createPickerCell(TreeView<FileItem> tree) {
        return new TreeCell<FileItem>() {
            @Override
            protected void updateItem(FileItem item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    String name = item.getName();
                    if (name == null || name.isEmpty()) {
                        // An empty name falls back to the local absolute path, or "/" for items
                        // with no local file.
                        name = item.isLocal() && item.getLocalFile() != null ? item.getLocalFile().getAbsolutePath()
                                : "/";
                    }
                    setText(name);
                    String glyph = item.isWebDAV() ? "\ud83c\udf10"
                            : item.isSFTP() ? "\ud83d\udd12"
                            : item.isDropbox() ? "\ud83d\udce6"
                            : item.isOneDrive() ? "\ud83d\udcc2" : MainController.directoryGlyph(item);
                    Label icon = new Label(glyph);
                    // Only this exact glyph is swapped for the drawn icon. Backend glyphs always
                    // stay text.
                    if (AppPreferences.isModernLook() && "\ud83d\udcc1".equals(glyph)) {
                        icon.setText("");
                        icon.setGraphic(FolderIcon.create(17.0));
                    }
                    icon.setStyle("-fx-font-size: 1em;");
                    setGraphic(icon);
                    return;
                }
                // Cells are reused, so empty cells must clear both text and graphic or they show a
                // stale entry.
                setText(null);
                setGraphic(null);
            }
        };
    }

    private void applyClearOverridesAction(List<FileItem> targets, PaneState pane, ActionEvent ignored) {
        for (FileItem f : targets) {
            // Each cache is cleared only where an override exists, while the AI-gen label is
            // cleared for every file. The grid filter runs once after the loop.
            if (EyeStateCache.isOverridden(f)) EyeStateCache.override(f, null);
            if (NSFWCache.isOverridden(f)) NSFWCache.override(f, null);
            if (FaceCountCache.isOverridden(f)) FaceCountCache.override(f, null);
            if (PersonCountCache.isOverridden(f)) PersonCountCache.override(f, null);
            // Clear any manual AI-gen label.
            AiGenOverride.set(f, null);
        }
        filter.applyGridFilter(pane);
    }

    private void removeMarksOnAction(PaneState pane, List<FileItem> targets, ActionEvent ignored) {
        removeAllMarks(pane, targets);
    }

    // Removes a scan tag from the files that carry it and refreshes the grid.
    // Undoable: undo re-tags the same files.
    private void addScanTagFilterAction(List<FileItem> targets, RatingsStore store,
                                        RatingsStore.Tag tag, PaneState pane,
                                        ScanTags.Kind kind, ActionEvent ignored) {
        // Capture only files carrying the tag, so undo reverses exactly that set.
        List<FileItem> moved = new ArrayList<>();
        for (FileItem f : targets) {
            // Tags are matched by id, not by object identity.
            if (store.tagsForFile(f).stream().anyMatch(t -> t.id() == tag.id())) moved.add(f);
        }
        // No undo command is pushed when no target carries the tag.
        if (moved.isEmpty()) return;
        // The first action clears the tag on the captured files, the second sets it again. The
        // label is the kind's "not" text plus the file count.
        UndoStack.get().push(new UndoStack.Command(
                () -> { for (FileItem f : moved) store.setScanTag(f, tag.id(), false);
                        filter.applyGridFilter(pane); },
                () -> { for (FileItem f : moved) store.setScanTag(f, tag.id(), true);
                        filter.applyGridFilter(pane); },
                Messages.t("scan.filter.not." + kind.id) + " " + moved.size()));
    }

    // ─── Override menu handlers ──────────────────────────────────────────
    //
    // Each sets or clears the override on the target files according to the
    // menu item's checked state, then re-applies the grid filter.

    private void personCountOverrideAction(CheckMenuItem item, List<FileItem> targets, PaneState pane, ActionEvent ignored) {
        boolean nowOverridden = item.isSelected();
        // When checked, the override is set to 0; when unchecked, null clears it. The menu item's
        // state is read after its toggle.
        for (FileItem f : targets) PersonCountCache.override(f, nowOverridden ? 0 : null);
        filter.applyGridFilter(pane);
    }

    private void faceCountOverrideAction(CheckMenuItem item, List<FileItem> targets, PaneState pane, ActionEvent ignored) {
        boolean nowOverridden = item.isSelected();
        for (FileItem f : targets) FaceCountCache.override(f, nowOverridden ? 0 : null);
        filter.applyGridFilter(pane);
    }

    private void nsfwOverrideAction(CheckMenuItem item, List<FileItem> targets, PaneState pane, ActionEvent ignored) {
        boolean nowOverridden = item.isSelected();
        // Checked stores a score of 0.0; unchecked clears the override.
        for (FileItem f : targets) NSFWCache.override(f, nowOverridden ? 0.0f : null);
        filter.applyGridFilter(pane);
    }

    private void eyeStateOverrideAction(CheckMenuItem item, List<FileItem> targets, PaneState pane, ActionEvent ignored) {
        boolean nowOverridden = item.isSelected();
        // Checked forces ALL_OPEN; unchecked clears the override.
        for (FileItem f : targets) EyeStateCache.override(f, nowOverridden ? EyeStateCache.Result.ALL_OPEN : null);
        filter.applyGridFilter(pane);
    }

}
