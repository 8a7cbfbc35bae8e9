/*
 * Wires the main window's JavaFX event handlers to controller state. Menu handlers mostly forward
 * to one action, and many pass activePaneState() so the work targets whichever grid pane was last
 * activated. Window size, position, maximized flag and the main divider are written to
 * AppPreferences as they change. The preview pane's mouse, scroll and zoom handlers share the zoom
 * level, the drag anchors and the swipe accumulators, so a press must set the anchors before a
 * drag reads them, and the scroll start and finish handlers clear the swipe state between
 * gestures. Plugin rows install .onnx models through ModelDownloader, by drag and drop or a file
 * chooser.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.IngestService;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.ConfigureColumnsDialog;
import com.sytera.cullstack.ui.ManageLicenseDialog;
import com.sytera.cullstack.ui.TrialStartDialog;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

/**
 * Controller for the main window; its handlers share the preview, grid-pane and divider fields
 * below, and each is attached to a control, menu item or property listener elsewhere in the class.
 */
public final class MainController {

    /**
     * Owner window passed to the license and trial dialogs.
     */
    private Stage primaryStage;

    /** In-flight thumbnail/image-load task count. Read by the ESC handler to
     *  decide whether there is anything to cancel. */
    private final AtomicInteger pendingThumbnails = new AtomicInteger();

    /** Main thumbnail grid (pane 1). */
    private GridView<FileItem> thumbnailGrid;

    /** Second thumbnail grid (pane 2), used in split-grid mode. */
    private GridView<FileItem> thumbnailGrid2;
    /** Per-folder state for pane 1. */
    private final PaneState pane1 = new PaneState(1);

    /** View menu item that toggles split-grid mode. */
    private CheckMenuItem splitGridToggle;
    /**
     * onMenuConfigureColumns passes this value to ConfigureColumnsDialog both as the pane index
     * and as the argument of the pane label.
     */
    private int activeGridPane = 1;              // 1 or 2 — controls Cull/Restore/column-config target
    /** While set, main divider moves are not saved to preferences. */
    private boolean suppressMainDividerSave = false;
    /**
     * Divider moves are saved only while this panel is one of splitPane's items, so moves made
     * while it is removed are never persisted.
     */
    private VBox leftPanel;
    private SplitPane splitPane;
    /**
     * Takes keyboard focus when a press starts on the preview, so the preview's key handlers
     * receive later keys.
     */
    private StackPane previewMediaPane;
    /**
     * Its visibility is one of the two signals the ESC handler treats as a preview load in
     * progress.
     */
    private ProgressIndicator previewSpinner;
    /** Delay before the spinner becomes visible, so fast loads don't flash it. */
    private PauseTransition previewSpinnerDelay;
    /**
     * Its translateX/Y hold the current pan offset, and a null image or a hidden view makes the
     * zoom and drag handlers return without acting.
     */
    private ImageView previewImageView;
    private VideoPlayerControl previewPlayer;
    /**
     * 1.0 means unzoomed; drag-pan and trackpad pan act only above 1.0, and at or below 1.0
     * trackpad scrolling is read as a swipe instead.
     */
    private double previewZoom = 1.0;
    // Drag-pan. Captures the press position and the image's current translate
    // at press-time; on drag we set translate to (anchor + delta).
    private double previewDragAnchorX, previewDragAnchorY;
    /**
     * Example: press at scene x 100 while translateX is 20, then drag to x 130, and
     * dragPreviewImage sets translateX to 20 + 30 = 50.
     */
    private double previewTxAnchor, previewTyAnchor;
    // Trackpad horizontal-swipe → prev / next. Accumulator + "fired this gesture"
    // flag prevent multiple firings during a single two-finger drag.
    private double previewSwipeAccumX = 0;
    /**
     * Vertical motion is summed too, so a mostly vertical scroll never counts as a horizontal
     * swipe.
     */
    private double previewSwipeAccumY = 0;
    /**
     * Set when a swipe navigates and cleared only by the scroll start and finish resets; while
     * set, further scroll deltas are not summed and zoom events are swallowed.
     */
    private boolean previewSwipeFiredThisGesture = false;

    /**
     * Whether it is running decides if the ingest menu item stops the ingest or opens the ingest
     * dialog.
     */
    private final IngestService ingestService = new IngestService();

    /**
     * Clears all saved folder sorts only when OK is pressed; Cancel or closing the dialog leaves
     * the empty or CANCEL result, and nothing changes.
     */
    private void confirmClearFolderSorts(ActionEvent ev) {
        Alert a = ownedAlert(
            Alert.AlertType.CONFIRMATION,
            Messages.t("settings.clear_folder_sorts_confirm"),
            ButtonType.OK, ButtonType.CANCEL);
        // A null header leaves only the message text in the alert.
        a.setHeaderText(null);
        a.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                RatingsStore.get().clearAllFolderSort();
                showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
            }
        });
    }

    /** Helper: keep a slider value Label showing the rounded integer percentage. */
    private static void formatPercentLabel(Label target,
                                            ObservableValue<? extends Number> o,
                                            Number oldV, Number n) {
        // Math.round gives a long that is cast to int, so 49.6 shows as "50%" and 49.4 as "49%".
        target.setText(((int) Math.round(n.doubleValue())) + "%");
    }

    /** Helper: keep a slider value Label showing the rounded integer value. */
    private static void formatIntegerLabel(Label target,
                                            ObservableValue<? extends Number> o,
                                            Number oldV, Number n) {
        // Same rounding as the percent label without the suffix: 2.5 shows "3", 2.4 shows "2".
        target.setText(String.valueOf((int) Math.round(n.doubleValue())));
    }

    /** Drop of a model file onto a plugin row: installs the first dropped file
     *  if it is an .onnx model, otherwise reports the problem in the status label. */
    private static void onPluginRowDragDropped(HBox row, Label status, ModelDownloader.Entry entry,
                                               Runnable onChanged, DragEvent e) {
        // Restores the plain border first, because onPluginRowDragOver switched it to the
        // highlighted one; this happens whether or not the drop succeeds.
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1;");
        List<File> files = e.getDragboard().getFiles();
        // A null or empty file list skips to the end, where the drop is reported as not completed.
        if (files != null && !files.isEmpty()) {
            // Only the first dropped file is used; any other files are ignored.
            File file = files.get(0);
            // The test is case-insensitive and looks only at the name, so "Model.ONNX" passes and
            // the file content is not checked here.
            if (!file.getName().toLowerCase().endsWith(".onnx")) {
                status.setText(Messages.t("settings.plugins.not_onnx"));
                status.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                // A rejected drop is consumed and reported incomplete, and onChanged does not run.
                e.setDropCompleted(false);
                e.consume();
                return;
            }
            // onChanged runs only after installFrom returns normally; on any exception the message
            // goes to the status label and the drop is marked incomplete.
            try {
                ModelDownloader.installFrom(file, entry);
                e.setDropCompleted(true);
                onChanged.run();
            } catch (Exception ex) {
                status.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                status.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                e.setDropCompleted(false);
            }
            // Both the success and the failure path consume the event and return, so the final
            // no-files lines run only when nothing was dropped.
            e.consume();
            return;
        }
        // Reached only when the dragboard had no files.
        e.setDropCompleted(false);
        e.consume();
    }

    /**
     * Drag exit restores the same plain border the drop handler sets, clearing the highlight from
     * dragOver.
     */
    private static void onPluginRowDragExited(HBox row, DragEvent e) {
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1;");
    }

    private static void onPluginRowDragOver(HBox row, DragEvent e) {
        // Only drags that carry files are accepted, as COPY; for any other drag no transfer mode
        // is accepted, so JavaFX never delivers a drop to this row.
        if (e.getDragboard().hasFiles()) {
            e.acceptTransferModes(TransferMode.COPY);
            // The border color appears twice; in an inline style the later declaration wins, so
            // the highlighted color is the one shown.
            row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1; -fx-border-color: #0a84ff;");
        }
        e.consume();
    }

    /**
     * Rows that are not fetchable get an extra warning in the prompt; removal and onChanged happen
     * only on OK, because dismissing the alert maps to CANCEL through orElse.
     */
    private static void confirmRemovePlugin(ModelDownloader.Entry entry, Runnable onChanged, ActionEvent ev) {
        String message = Messages.t("settings.plugins.remove_confirm", entry.filename());
        if (!entry.fetchable()) {
            message = message + "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
        }
        Alert a = ownedAlert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        a.setHeaderText(null);
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        ModelDownloader.remove(entry);
        onChanged.run();
    }

    private static void choosePluginFile(Dialog<?> dialog, ModelDownloader.Entry entry, Runnable onChanged,
                                         Label status, ActionEvent ev) {
        // The chooser is limited to *.onnx, and its owner is the dialog's window, so the dialog
        // pane must already be in a scene when this runs.
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.t("settings.ai.detector_install_title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ONNX model", "*.onnx"));
        File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
        // A cancelled chooser returns null and the method does nothing.
        if (file == null) {
            return;
        }
        // Same install path as a drop: onChanged runs only on success, and a failure shows the
        // exception message in the status label.
        try {
            ModelDownloader.installFrom(file, entry);
            onChanged.run();
        } catch (Exception ex) {
            status.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
            status.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
        }
    }

    /**
     * Opens the entry's pageUrl in the browser.
     */
    private static void openPluginPage(ModelDownloader.Entry entry, ActionEvent ev) {
        openInBrowser(entry.pageUrl());
    }

    /**
     * Hands the clicked button itself to the supplied action, so one action can serve several rows
     * and act on the button that fired.
     */
    private static void acceptPluginButton(Consumer<Button> action, Button button, ActionEvent ev) {
        action.accept(button);
    }

    private static void acceptPluginButtonAlt(Consumer<Button> action, Button button, ActionEvent ev) {
        action.accept(button);
    }

    private void onMenuFeatureRequest(ActionEvent ev) { showFeatureRequest(); }

    private void onMenuBugReport(ActionEvent ev) { showBugReport(); }

    private void onMenuSupport(ActionEvent ev) { showSupport(); }

    /**
     * The license dialog is owned by the primary stage.
     */
    private void onMenuManageLicense(ActionEvent ev) { ManageLicenseDialog.show(primaryStage); }

    private void onMenuAbout(ActionEvent ev) { showAbout(); }

    private void onMenuAcknowledgments(ActionEvent ev) { showAcknowledgments(); }

    private void onMenuCheckForUpdates(ActionEvent ev) { checkForUpdatesNow(); }

    private void onMenuKeyboardShortcuts(ActionEvent ev) { showKeyboardShortcuts(); }

    /**
     * Handlers that pass activePaneState() act on the pane last chosen by a grid click; the others
     * take no pane argument.
     */
    private void onMenuFindPerson(ActionEvent ev) { findPerson(activePaneState()); }

    private void onMenuAutoStackByFaces(ActionEvent ev) { autoStackByFaces(activePaneState()); }

    private void onMenuAutoStackByBurst(ActionEvent ev) { autoStackByBurst(activePaneState()); }

    private void onMenuAutoStackBySemantics(ActionEvent ev) { autoStackBySemantics(activePaneState()); }

    private void onMenuBuildClipIndexRecursive(ActionEvent ev) { buildClipIndexRecursive(); }

    private void onMenuBuildClipIndexForFolder(ActionEvent ev) { buildClipIndexForFolder(); }

    private void onMenuFlagBlurry(ActionEvent ev) { flagBlurryInAllVisible(); }

    private void onMenuFlagNsfw(ActionEvent ev) { flagNSFWInAllVisible(); }

    private void onMenuDetectPeople(ActionEvent ev) { detectPeopleInAllVisible(); }

    private void onMenuFindClosedEyes(ActionEvent ev) { findClosedEyesInAllVisible(); }

    private void onMenuDetectFaces(ActionEvent ev) { detectFacesInAllVisible(); }

    private void onMenuSettings(ActionEvent ev) { openSettingsDialog(); }

    private void onMenuImportCollection(ActionEvent ev) { importCollection(); }

    private void onMenuCancelCacheBuild(ActionEvent ev) { cancelCacheBuild(); }

    private void onMenuBuildCache(ActionEvent ev) { openBuildCacheDialog(); }

    private void onMenuAutoStackBySimilarity(ActionEvent ev) { autoStackBySimilarity(activePaneState()); }

    private void onMenuAutoStackByPrefix(ActionEvent ev) { autoStackByPrefix(activePaneState()); }

    /** Single menu item that stops a running ingest or opens the ingest dialog. */
    private void onMenuToggleIngest(ActionEvent ev) {
        // The running state is read at click time, so the same menu item starts or stops an ingest
        // depending on the current state.
        if (ingestService.isRunning()) {
            stopIngest();
        } else {
            openIngestDialog();
        }
    }

    private void onMenuRepairFileDates(ActionEvent ev) { repairFileDatesAction(); }

    private void onMenuScrubExif(ActionEvent ev) { openScrubExifDialog(activePaneState()); }

    private void onMenuOrphanCleanup(ActionEvent ev) { runOrphanCleanup(); }

    private void onMenuPrivacyScan(ActionEvent ev) { openPrivacyScanDialog(); }

    private void onMenuManageTags(ActionEvent ev) { openManageTagsDialog(); }

    private void onMenuFindDuplicates(ActionEvent ev) { findDuplicates(); }

    private void onMenuConfigureColumns(ActionEvent ev) {
        // The pane is read once here and used for both dialog arguments; the view mode is
        // reapplied only when the dialog returns true.
        int pane = this.activeGridPane;
        if (ConfigureColumnsDialog.show(pane, Messages.t("dialog.columns.pane_label", pane))) {
            applyViewMode(activePaneState());
        }
    }

    private void onMenuSlideshow(ActionEvent ev) { openSlideshow(activePaneState()); }

    private void onMenuCullingMode(ActionEvent ev) { openCullingMode(activePaneState()); }

    /**
     * Reads the check item's selected state, which has already changed by the time the action
     * fires, so the menu check drives the split state.
     */
    private void onMenuToggleSplitGrid(ActionEvent ev) { toggleSplitGrid(splitGridToggle.isSelected()); }

    private void onMenuTogglePreviewPane(CheckMenuItem item, ActionEvent ev) { togglePreviewPane(item.isSelected()); }

    private void onMenuRefresh(ActionEvent ev) { refresh(); }

    private void onMenuToggleDarkMode(ActionEvent ev) {
        // The new mode is the inverse of the stored preference, not of the current scene, and it
        // is saved before it is applied.
        boolean dark = !AppPreferences.isDarkMode();
        AppPreferences.setDarkMode(dark);
        applyTheme(dark);
    }

    private void onMenuSshDebugHelp(ActionEvent ev) { showSSHDebugHelp(); }

    private void onMenuDisconnectAll(ActionEvent ev) { disconnectAll(); }

    private void onMenuConnectToServer(ActionEvent ev) { connectToServer(); }

    private void onMenuConnectionManager(ActionEvent ev) { openConnectionManager(); }

    private void onMenuImportFromAndroid(ActionEvent ev) { importFromAndroidPhone(); }

    /**
     * Same action as onMenuImportFromAndroid, for a second menu entry.
     */
    private void onMenuImportFromAndroidAlt(ActionEvent ev) { importFromAndroidPhone(); }

    private void onMenuImportFromGooglePhotos(ActionEvent ev) { importFromGooglePhotos(); }

    private void onMenuExit(ActionEvent ev) { handleExit(); }

    private void onMenuChooseDirectory(ActionEvent ev) { chooseDirectory(); }

    private void onMenuOpenFile(ActionEvent ev) { chooseAndOpenFile(); }

    private static void onWindowMaximizedChanged(ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
        // The maximized flag is stored on every change, including un-maximizing.
        AppPreferences.setWindowMaximized(now);
    }

    // Window geometry is only saved while the stage is not maximized.
    private static void saveWindowY(Stage stage, ObservableValue<? extends Number> o, Number oldV, Number n) {
        // Sizes and positions reported while maximized are not written over the stored values.
        if (!stage.isMaximized()) {
            AppPreferences.setWindowY(n.doubleValue());
        }
    }

    private static void saveWindowX(Stage stage, ObservableValue<? extends Number> o, Number oldV, Number n) {
        if (!stage.isMaximized()) {
            AppPreferences.setWindowX(n.doubleValue());
        }
    }

    private static void saveWindowHeight(Stage stage, ObservableValue<? extends Number> o, Number oldV, Number n) {
        if (!stage.isMaximized()) {
            AppPreferences.setWindowHeight(n.doubleValue());
        }
    }

    private static void saveWindowWidth(Stage stage, ObservableValue<? extends Number> o, Number oldV, Number n) {
        if (!stage.isMaximized()) {
            AppPreferences.setWindowWidth(n.doubleValue());
        }
    }

    private void onMainDividerMoved(ObservableValue<? extends Number> o, Number oldV, Number n) {
        // Both guards are needed: suppressMainDividerSave blocks saves during programmatic moves,
        // and the contains check blocks them while the left panel is out of the split pane.
        if (!suppressMainDividerSave && splitPane.getItems().contains(leftPanel)) {
            AppPreferences.setDividerPosition(n.doubleValue());
        }
    }

    private void onRefreshTrialIndicator(ActionEvent ig) {
        refreshTrialIndicator();
    }

    /** Click on the trial pill: offers to start a trial when one can be started
     *  and there is no trial network error, otherwise opens Manage License. */
    private void onTrialIndicatorMouse(MouseEvent e) {
        LicenseService svc = LicenseService.get();
        String err = svc.lastTrialNetworkError();
        // A null or blank error both count as no network error.
        boolean noNetworkError = err == null || err.isBlank();
        // The trial dialog opens only when a trial can start and there is no network error; every
        // other case opens Manage License. Only the trial path refreshes the indicator afterwards.
        if (svc.canStartTrial() && noNetworkError) {
            TrialStartDialog.show(primaryStage);
            refreshTrialIndicator();
        } else {
            ManageLicenseDialog.show(primaryStage);
        }
    }

    private void focusThumbnailGrid2(MouseEvent e) {
        // runLater moves the focus request until after the current event has been handled.
        Platform.runLater(thumbnailGrid2::requestFocus);
    }

    private void focusThumbnailGrid(MouseEvent e) {
        Platform.runLater(thumbnailGrid::requestFocus);
    }

    /**
     * Clicking a grid makes it the target for menu actions, column settings and clipboard keys.
     */
    private void activateGridPane2(MouseEvent e) { setActiveGridPane(2); }

    private void activateGridPane1(MouseEvent e) { setActiveGridPane(1); }

    private void dragPreviewImage(MouseEvent e) {
        // Does nothing without a visible image, and also when unzoomed, so an unzoomed image
        // cannot be dragged off center.
        if (previewImageView.getImage() == null || !previewImageView.isVisible()) return;
        if (previewZoom <= 1.0) return;
        previewImageView.setTranslateX(previewTxAnchor + (e.getSceneX() - previewDragAnchorX));
        previewImageView.setTranslateY(previewTyAnchor + (e.getSceneY() - previewDragAnchorY));
    }

    private void beginPreviewDrag(MouseEvent e) {
        // Must run on press before any drag event, since dragPreviewImage computes the new
        // translate from these anchors.
        previewDragAnchorX = e.getSceneX();
        previewDragAnchorY = e.getSceneY();
        previewTxAnchor   = previewImageView.getTranslateX();
        previewTyAnchor   = previewImageView.getTranslateY();
        // Take keyboard focus on the preview pane.
        previewMediaPane.requestFocus();
    }

    private void onPreviewZoom(ZoomEvent e) {
        // Pinch zoom is centered on the event's position and uses the event's own factor.
        if (previewImageView.getImage() == null || !previewImageView.isVisible()) return;
        // Ignore zoom events once a swipe already fired during this gesture.
        if (previewSwipeFiredThisGesture) {
            e.consume();
            return;
        }
        applyPreviewZoom(e.getX(), e.getY(), e.getZoomFactor());
        e.consume();
    }

    /** Reset the trackpad-swipe accumulator so each two-finger swipe starts from zero. */
    private void resetPreviewSwipeOnScroll(ScrollEvent e) {
        previewSwipeAccumX = 0;
        previewSwipeAccumY = 0;
        previewSwipeFiredThisGesture = false;
    }

    /**
     * The same reset at scroll finish, so a finished swipe never blocks the next gesture.
     */
    private void resetPreviewSwipeOnScrollEnd(ScrollEvent e) {
        previewSwipeAccumX = 0;
        previewSwipeAccumY = 0;
        previewSwipeFiredThisGesture = false;
    }

    private void onPreviewScroll(ScrollEvent e) {
        // A visible video player keeps the handler running even with no image, so trackpad swipes
        // can still navigate past a video.
        boolean playerActive = previewPlayer != null && previewPlayer.isVisible();
        if ((previewImageView.getImage() == null || !previewImageView.isVisible()) && !playerActive) return;

        // Detect a plain mouse wheel: no fingers on surface, not inertia, no
        // horizontal component. Trackpad sets touchCount > 0; inertial events
        // have isInertia() true.
        boolean isMouseWheel = e.getTouchCount() == 0
                            && !e.isInertia()
                            && e.getDeltaX() == 0;
        if (isMouseWheel) {
            // Discrete wheel: zoom by a fixed step regardless of magnitude.
            if (previewImageView.getImage() == null || !previewImageView.isVisible()) return;
            // Each wheel notch zooms by a fixed factor: deltaY above 0 gives 1.1, anything else,
            // zero included, gives 1/1.1, about 0.909.
            double factor = e.getDeltaY() > 0 ? 1.1 : (1.0 / 1.1);
            applyPreviewZoom(e.getX(), e.getY(), factor);
            e.consume();
            return;
        }

        // Discard the inertial part of a trackpad scroll.
        if (e.isInertia()) { e.consume(); return; }

        // Trackpad: at zoom > 1 pan the image; otherwise detect horizontal swipe
        // for prev/next navigation. Either way, consume the event.
        boolean imageActive = previewImageView.getImage() != null && previewImageView.isVisible();
        if (imageActive && previewZoom > 1.0) {
            // Pan adds the raw trackpad deltas straight to the current translate.
            previewImageView.setTranslateX(previewImageView.getTranslateX() + e.getDeltaX());
            previewImageView.setTranslateY(previewImageView.getTranslateY() + e.getDeltaY());
        } else if (!previewSwipeFiredThisGesture) {
            // Accumulate horizontal swipe; once past the threshold, fire next/prev
            // and lock the gesture so we don't double-fire.
            previewSwipeAccumX += e.getDeltaX();
            previewSwipeAccumY += e.getDeltaY();
            // Example: X deltas of -30, -30 and -25 with Y deltas of 5 each give accumX -85 and
            // accumY 15; since 85 is at least 80 and above 15, the view moves to the next item,
            // and later events are ignored until the next reset.
            final double TRIGGER = 80;
            if (Math.abs(previewSwipeAccumX) >= TRIGGER && Math.abs(previewSwipeAccumX) > Math.abs(previewSwipeAccumY)) {
                // Negative accumulated X → next; positive → previous.
                navigatePreviewImage(previewSwipeAccumX < 0 ? 1 : -1);
                previewSwipeFiredThisGesture = true;
            }
        }
        // Trackpad scrolls are always consumed here, so they never reach a parent scroll
        // container.
        e.consume();
    }

    /**
     * Leaves crop mode without applying the crop; applyPreviewCrop leaves it and applies it.
     */
    private void cancelPreviewCrop(ActionEvent e)       { exitPreviewCropMode(false); }

    private void applyPreviewCrop(ActionEvent e)        { exitPreviewCropMode(true); }

    private void startPreviewCrop(ActionEvent e)        { enterPreviewCropMode(); }

    /**
     * Rotation steps are ±90 degrees; navigation steps are ±1 item.
     */
    private void rotatePreviewClockwise(ActionEvent e)  { rotatePreviewImage(90); }

    private void rotatePreviewCounterClockwise(ActionEvent e) { rotatePreviewImage(-90); }

    private void nextPreviewImage(ActionEvent e)        { navigatePreviewImage(1); }

    private void previousPreviewImage(ActionEvent e)    { navigatePreviewImage(-1); }

    /** Cmd/Ctrl+S — persist the preview comment. */
    private void onPreviewSaveShortcut(KeyEvent e) {
        // Without the shortcut modifier plus S, the event is left unconsumed for other handlers.
        if (!e.isShortcutDown() || e.getCode() != KeyCode.S) return;
        savePreviewCommentIfDirty();
        e.consume();
    }

    private void onPreviewFocusLost(ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
        // Saves only on the change from focused to unfocused, not when focus is gained.
        if (was && !now) savePreviewCommentIfDirty();
    }

    /**
     * Adapter that ignores the old and new values, so any change of the observed boolean runs the
     * action.
     */
    private static void runOnBooleanChange(Runnable run, ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
        run.run();
    }

    private static void runOnBooleanChangeAlt(Runnable run, ObservableValue<? extends Boolean> o, Boolean was, Boolean now) {
        run.run();
    }

    /**
     * Same adapter for image changes; setting any new image, or null, runs the action.
     */
    private static void runOnImageChange(Runnable run, ObservableValue<? extends Image> o, Image was, Image now) {
        run.run();
    }

    private void showPreviewSpinner(ActionEvent ev) {
        // Once the spinner is visible, ESC treats the preview as still loading.
        previewSpinner.setVisible(true);
    }

    /** Crop-overlay handle drag: forwards the handle index to the crop resize logic. */
    private void resizePreviewCropHandle(int handle, MouseEvent e) {
        // Note the argument order changes to (event, handle) for the crop logic.
        previewCropResize(e, handle);
    }

    private void beginPreviewCropResizeHandle(int handle, MouseEvent e) {
        previewCropBeginResize(e, handle);
    }

    private GridCell<FileItem> createMediaGridCell(GridView<FileItem> view) {
        return new MediaGridCell(pane1);
    }

    private void onTierChanged(ObservableValue<? extends Tier> obs, Tier was, Tier now) {
        // Rebuild the folder tree for the new tier, deferred to the FX queue.
        Platform.runLater(this::rebuildFolderTree);
    }

    /**
     * Order matters: ESC is handled first and always returns, keys without the shortcut modifier
     * stop next, and undo/redo is checked before the text-input guard so it works inside text
     * fields.
     */
    private void onGlobalKeyPressed(Scene scene, KeyEvent e) {
        // ESC — cancel any pending background loads (preview image or
        // thumbnails). Skipped when focus is in a text input.
        if (e.getCode() == KeyCode.ESCAPE && !(scene.getFocusOwner() instanceof TextInputControl)) {
            // The running delay timer also counts, so ESC can cancel a load whose spinner has not
            // appeared yet.
            boolean previewLoading = previewSpinner != null
                && (previewSpinner.isVisible()
                    || (previewSpinnerDelay != null
                        && previewSpinnerDelay.getStatus() == Animation.Status.RUNNING));
            boolean thumbsLoading = pendingThumbnails.get() > 0;
            // ESC is consumed only when something was cancelled; otherwise it passes on to other
            // handlers.
            if (previewLoading || thumbsLoading) {
                cancelPendingLoads();
                e.consume();
            }
            return;
        }
        if (!e.isShortcutDown()) return;
        // Cmd/Ctrl+Z (undo) and Shift+Cmd/Ctrl+Z (redo) — fire even when a text
        // input has focus.
        if (e.getCode() == KeyCode.Z) {
            UndoStack us = UndoStack.get();
            if (e.isShiftDown()) us.redo(); else us.undo();
            e.consume();
            return;
        }
        // Cmd/Ctrl+C / X / V — file clipboard for the active pane.
        if (scene.getFocusOwner() instanceof TextInputControl) return;  // let text controls handle their own copy/paste
        // C copies and X cuts the active pane's effective selection, and V pastes into the active
        // pane with a null first argument; other shortcut keys fall through unconsumed.
        switch (e.getCode()) {
            case C -> { handleCopy(effectiveSelection(activePaneState())); e.consume(); }
            case X -> { handleCut (effectiveSelection(activePaneState())); e.consume(); }
            case V -> { handlePasteInto(null, activePaneState()); e.consume(); }
            default -> {}
        }
    }

    /**
     * Immutable carrier that returns a FileItem list together with its missing and offline counts
     * from one call.
     */
    private record ResolvedFiles(List<FileItem> items, int missing, int offline) {}
}
