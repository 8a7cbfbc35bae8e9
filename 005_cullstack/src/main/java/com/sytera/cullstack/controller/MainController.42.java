package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.ManageLicenseDialog;
import com.sytera.cullstack.ui.TrialStartDialog;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public final class MainController implements CellHost {

    File currentLocalDir;
    Stage primaryStage;
    private volatile boolean gridLoadsCanceled;
    Slider filterSizeSlider;
    boolean syncingFilterBar;

    /** List of currently-mounted volumes (as absolute path strings) from the
     *  last poll. Compared against a fresh poll result to detect plug/unplug. */
    private List<String> lastVolumePaths = List.of();

    /** Per-pane state for the two grid panes. */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));
    /** Which grid pane (1 or 2) is currently active. */
    int activeGridPane = 1;
    /** True when the grid is split into two side-by-side panes. */
    boolean splitGridEnabled = false;
    /** Suppresses persisting the main divider position while set. */
    private boolean suppressMainDividerSave = false;
    private VBox leftPanel;
    private Label statusLabel;
    private SplitPane splitPane;
    final FolderTree tree = new FolderTree(this);

    // ---- Preview pane state ----
    private StackPane previewMediaPane;
    ProgressIndicator previewSpinner;
    private ImageView previewImageView;
    private VideoPlayerControl previewPlayer;
    private double previewZoom = 1.0;
    private double previewDragAnchorX, previewDragAnchorY, previewTxAnchor, previewTyAnchor;
    /** Accumulates horizontal swipe deltas in the preview pane. Reset when the
     *  scroll stream ends. Used to detect next/prev gestures when zoom is at fit. */
    private double previewSwipeAccumX = 0.0;
    private double previewSwipeAccumY = 0.0;
    /** Set after a swipe triggers a navigation, prevents re-firing until reset. */
    private boolean previewSwipeFiredThisGesture = false;
    /** Comment field in the preview footer. */
    private TextArea previewCommentField;
    /** IPTC editor in the preview pane; null until it is built. */
    TitledPane iptcEditorPane;
    private Timeline previewDebounceTimer;

    /** Deletes a tag after confirming how many files use it. */
    private void onDeleteTagClicked(RatingsStore store, RatingsStore.Tag tag, ActionEvent e) {
        if (!requireGate(FeatureGate::tags)) return;
        int used = store.countWithTag(tag.id());
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("sidebar.tag_delete_confirm", tag.name(), used),
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        store.deleteTag(tag.id());
        refreshTagsPanel();
        refreshTagFilterChoices();
    }

    /** Click a tag row in the sidebar — filters the active pane by that tag. */
    private void onTagRowClicked(RatingsStore.Tag tag, ActionEvent e) {
        filterByTag(tag, activePane());
    }

    /** "Manage" button — opens the manage-tags dialog. */
    private void onManageTagsClicked(ActionEvent e) {
        openManageTagsDialog();
    }

    /** Toggle the Tags section's collapsed property + persist + refresh
     *  the chevron and contents. Mirrors {@link #toggleFavoritesCollapsed}
     *  for the shared section-header pattern. */
    private void toggleTagsCollapsed(ScrollPane listScroll, Runnable refreshChevron, MouseEvent ev) {
        boolean newCollapsed = !AppPreferences.isTagsCollapsed();
        AppPreferences.setTagsCollapsed(newCollapsed);
        listScroll.setVisible(!newCollapsed);
        listScroll.setManaged(!newCollapsed);
        refreshChevron.run();
        if (!newCollapsed) refreshTagsPanel();
    }

    /** Clears the scan filters on the active pane. */
    private void onClearScanFilterClicked(ActionEvent e) {
        clearScanFilters(activePane());
    }

    /** Click a pattern row — filters the active pane by this scan kind. */
    private void onScanFilterClicked(ScanTags.Kind kind, ActionEvent e) {
        filterByScan(kind.id, activePane());
    }

    /** Right-click a favorite row — offers removal from the list. */
    private void onFavoriteContextMenu(String p, Button row, ContextMenuEvent ev) {
        ContextMenu cm = scaledMenu();
        MenuItem remove = mi("✕", Messages.t("sidebar.favorites_remove"));
        remove.setOnAction(a -> onFavoriteRemoveClicked(p, a));
        cm.getItems().add(remove);
        cm.show(row, ev.getScreenX(), ev.getScreenY());
    }

    private void onFavoriteRemoveClicked(String p, ActionEvent a) {
        AppPreferences.removeFavoritePath(p);
        refreshFavoritesPanel();
    }

    /** Click a favorite row — opens the folder if it is still a directory. */
    private void onFavoriteClicked(File dir, ActionEvent e) {
        if (dir.isDirectory()) openLocalDirectory(dir);
    }

    /** Populates a sort-mode context menu from the supplied items and displays it beneath the given button. */
    private static void showSortMenu(Supplier<List<MenuItem>> itemsSupplier, Button btn, ActionEvent e) {
        ContextMenu cm = scaledMenu();
        cm.getItems().setAll(itemsSupplier.get());
        cm.show(btn, Side.BOTTOM, 0, 0);
    }

    /** Passes the chosen sort mode to the given consumer. */
    private static void applySortMode(Consumer<String> saver, String mode, ActionEvent e) {
        saver.accept(mode);
    }

    // Drag payload format for sidebar rows. We use a composite tag
    // ("panel\0key") instead of plain text so the payload carries both the
    // panel kind and the row's unique key. Same-panel drops are enforced
    // via sidebarDragToken.
    private static final DataFormat DND_SIDEBAR_ROW = new DataFormat(
            "application/x-cullstack-sidebar-row");
    private static void onRowDropped(String panel, Button row, String baseStyle, String myKey,
                                     BiConsumer<String, String> onReorder, DragEvent ev) {
        String srcKey = sidebarDragToken(ev.getDragboard(), panel);
        row.setStyle(baseStyle);
        if (srcKey != null && !srcKey.equals(myKey)) {
            onReorder.accept(srcKey, myKey);
            ev.setDropCompleted(true);
        }
        ev.consume();
    }

    /** Restores the row's base style when a drag leaves it. */
    private static void onRowDragExited(Button row, String baseStyle, DragEvent ev) {
        row.setStyle(baseStyle);
    }

    /** Drag-over handler for sidebar rows. Accepts the drag if the payload
     *  matches the current panel and differs from this row, highlighting
     *  this row's top edge with an accent border as visual feedback. */
    private static void onRowDragOver(String panel, String myKey, Button row, String baseStyle, DragEvent ev) {
        String srcKey = sidebarDragToken(ev.getDragboard(), panel);
        if (srcKey != null && !srcKey.equals(myKey)) {
            ev.acceptTransferModes(TransferMode.MOVE);
            row.setStyle(baseStyle + " -fx-border-color: #0a84ff; -fx-border-width: 2 0 0 0;");
        }
        ev.consume();
    }

    /** Drag-start handler for sidebar rows. Puts the composite panel+key
     *  payload on the dragboard and uses a snapshot of the row as drag view. */
    private static void onRowDragStarted(Button row, String panel, String myKey, MouseEvent ev) {
        Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent cc = new ClipboardContent();
        cc.put(DND_SIDEBAR_ROW, panel + "\u0000" + myKey);
        db.setContent(cc);
        db.setDragView(row.snapshot(null, null));
        ev.consume();
    }

    /** Toggle for the FAVORITES section. Flips the collapsed
     *  property, persists, and swaps the list ScrollPane's managed /
     *  visible flags so the header alone remains visible when collapsed. */
    private static void toggleFavoritesCollapsed(ScrollPane listScroll, Runnable headerRefresh, MouseEvent ev) {
        boolean newCollapsed = !AppPreferences.isFavoritesCollapsed();
        AppPreferences.setFavoritesCollapsed(newCollapsed);
        listScroll.setVisible(!newCollapsed);
        listScroll.setManaged(!newCollapsed);
        headerRefresh.run();
    }

    /** Adds the active pane's source folder (or the current local folder
     *  when there is no active pane) to the Favorites list. */
    private void onAddFavoriteClicked(ActionEvent e) {
        PaneState ps = activePane();
        File target = ps != null ? ps.getSourceDir() : currentLocalDir;
        if (target == null || !target.isDirectory()) {
            statusLabel.setText(Messages.t("sidebar.favorites_add_unavailable"));
            return;
        }
        AppPreferences.addFavoritePath(target.getAbsolutePath());
        refreshFavoritesPanel();
        statusLabel.setText(Messages.t("sidebar.favorites_added", target.getName()));
    }

    /** Shows the spinner while the pane is busy and grid loads have not
     *  been canceled. */
    private void updateSpinnerVisibility(ProgressIndicator spinner, PaneState ps, ActionEvent e) {
        spinner.setVisible(paneBusy(ps) && !gridLoadsCanceled);
    }

    private void onPreviewDebounceFired(FileItem item, ActionEvent e) {
        previewDebounceTimer = null;
        showPreview(item);
    }

    // Persist split position while the split grid is on.
    private void onSplitPositionChanged(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
        if (splitGridEnabled) AppPreferences.setGridSplitPosition(newVal.doubleValue());
    }

    private void onNewTabClicked(PaneState ps, ActionEvent e) {
        addTab(ps);
    }

    private void onTabClicked(int index, PaneState ps, MouseEvent e) {
        if (index != ps.activeTabIndex) switchToTab(ps, index);
    }

    private void onTabCloseClicked(PaneState ps, int index, ActionEvent e) {
        closeTab(ps, index);
    }

    private static void updateForgetButtonState(Node forgetBtn, Map<String, CheckBox> checkboxesByPath,
                                                 ObservableValue<? extends Boolean> obs, Boolean ov, Boolean nv) {
        forgetBtn.setDisable(checkboxesByPath.values().stream().noneMatch(CheckBox::isSelected));
    }

    private static void onBooleanChanged(Runnable refresher, ObservableValue<? extends Boolean> obs, Boolean ov, Boolean nv) {
        refresher.run();
    }

    /** Single-click empty space in the grid body to deselect. Clicks on a
     *  non-empty cell or a scroll bar keep the selection. */
    private void onGridBackgroundClick(GridView<FileItem> gv, PaneState ps, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY
                || !e.isStillSincePress()
                || e.isShortcutDown() || e.isShiftDown()
                || e.isAltDown() || e.isControlDown()) {
            return;
        }
        Node target = e.getPickResult().getIntersectedNode();
        while (target != null) {
            if (target instanceof GridCell<?> gc
                    && (!gc.isEmpty() && gc.getItem() != null)) return;
            if (target instanceof ScrollBar) return;
            if (target == gv) break;
            target = target.getParent();
        }
        clearGridSelection(ps);
    }

    private static void onGridKeyReleased(PaneState ps, KeyEvent e) {
        ps.backCursorKeyHeld = false;
    }

    private void onGridKeyPressed(PaneState ps, KeyEvent e) {
        handleGridKey(e, ps);
    }

    // Last-applied cell size during the current pinch gesture. Starts at 0
    // (invalid) and is re-captured at the beginning of each gesture from gv.
    private double pinchTargetSize = 0;
    private PauseTransition pinchDebounce;

    private void onGridPinch(GridView<FileItem> gv, PaneState ps, ZoomEvent e) {
        if (pinchTargetSize <= 0) pinchTargetSize = gv.getCellWidth();
        pinchTargetSize = Math.max(80, Math.min(230, pinchTargetSize * e.getZoomFactor()));
        if (pinchDebounce == null) {
            pinchDebounce = new PauseTransition(Duration.millis(80));
            pinchDebounce.setOnFinished(ev -> applyPinchSize(ps, ev));
        }
        pinchDebounce.playFromStart();
        e.consume();
    }

    private void applyPinchSize(PaneState ps, ActionEvent ev) {
        // Apply to the pane's own GridView.
        GridView<FileItem> target = ps.grid();
        if (target != null) {
            target.setCellWidth(pinchTargetSize);
            target.setCellHeight(pinchTargetSize);
        }
        AppPreferences.setThumbnailSize((int) Math.round(pinchTargetSize));
        if (filterSizeSlider != null) {
            syncingFilterBar = true;
            filterSizeSlider.setValue(pinchTargetSize);
            syncingFilterBar = false;
        }
        pinchTargetSize = 0;
    }

    private GridCell<FileItem> createMediaCell(PaneState pane, GridView<FileItem> gv) {
        return new MediaGridCell(pane, this);
    }

    private GridCell<FileItem> createSimpleNameCell(PaneState pane, GridView<FileItem> gv) {
        return new SimpleNameGridCell(pane);
    }

    private void onGridDragDropped(PaneState pane, DragEvent e) {
        var dest = resolveDropDest(pane);
        var src = DragPayload.from(e.getDragboard());
        if (dest != null && !src.isEmpty()) { routeDrop(e, src, dest, pane); }
        else { e.setDropCompleted(false); }
        e.consume();
    }

    private void onGridDragOver(PaneState pane, DragEvent e) {
        Dragboard db = e.getDragboard();
        if (DragPayload.present(db) && acceptsDrop(null, pane, DragPayload.from(db))) {
            e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        e.consume();
    }

    private GridCell<FileItem> createSecondaryCell(GridView<FileItem> gv) {
        return new MediaGridCell(pane2, this);
    }

    // Mouse side buttons — navigate history back / forward.
    private void onMouseBackForward(int src, MouseEvent e) {
        boolean back = e.getButton() == MouseButton.BACK;
        boolean fwd = e.getButton() == MouseButton.FORWARD;
        if (!back && !fwd) return;
        activeGridPane = (src == 2 && splitGridEnabled) ? 2 : 1;
        if (back) { navigateHistoryBack(); }
        else { navigateHistoryForward(); }
        e.consume();
    }

    private void refreshDimmedViews(ActionEvent e) {
        if (tree.view() != null) tree.view().refresh();
        if (pane1.tableView != null) pane1.tableView.refresh();
        if (pane2.tableView != null) pane2.tableView.refresh();
    }

    private void pollVolumes(ActionEvent e) {
        // Compare the current mounted-volume set against the last poll.
        // Any change (mount OR unmount) triggers a tree rebuild.
        List<String> now = listMountedVolumes().stream().map(File::getAbsolutePath).toList();
        if (!now.equals(lastVolumePaths)) {
            lastVolumePaths = now;
            tree.rebuildFolderTree();
        }
    }

    private static void onThresholdChanged(Label lbl, ObservableValue<? extends Number> obs, Number ov, Number nv) {
        lbl.setText(Messages.t("duplicates.threshold_label", nv.intValue(), describeThreshold(nv.intValue())));
    }

    private static void saveGeometryOnClose(Stage stage, ActionEvent e) {
        saveWindowGeometry(stage);
    }

    // Persist the divider position when it changes.
    private void onMainDividerChanged(ObservableValue<? extends Number> obs, Number ov, Number nv) {
        // Only persist the divider position while the sidebar is part of
        // the split pane.
        if (!suppressMainDividerSave && splitPane.getItems().contains(leftPanel)) {
            AppPreferences.setDividerPosition(nv.doubleValue());
        }
    }

    // ---- Trial indicator ----

    private void onTrialTimer(ActionEvent e) { refreshTrialIndicator(); }

    /** Opens the trial-start dialog when a trial can be started or is
     *  pending and no trial network error is recorded; otherwise opens
     *  Manage License. */
    private void onTrialIndicatorClicked(MouseEvent e) {
        LicenseService svc = LicenseService.get();
        String lastErr = svc.lastTrialNetworkError();
        boolean hasNetworkError = lastErr != null && !lastErr.isBlank();
        if (svc.canStartTrial() || svc.isTrialPending()) {
            if (hasNetworkError) {
                ManageLicenseDialog.show(primaryStage);
                return;
            }
            TrialStartDialog.show(primaryStage);
            refreshTrialIndicator();
            return;
        }
        ManageLicenseDialog.show(primaryStage);
    }

    private void focusSecondaryGrid(MouseEvent e) {
        // Run after the default click-focus settles.
        Platform.runLater(pane2.gridView::requestFocus);
    }

    private void focusPrimaryGrid(MouseEvent e) {
        Platform.runLater(pane1.gridView::requestFocus);
    }

    private void activateSecondaryPane(MouseEvent e) {
        setActiveGridPane(2);
    }

    private void activatePrimaryPane(MouseEvent e) {
        setActiveGridPane(1);
    }

    // ---- Preview navigation, tools, and crop ----

    private void onPreviewPaneFocusChanged(ObservableValue<? extends Boolean> obs, Boolean ov, Boolean nv) {
        if (nv) Platform.runLater(previewMediaPane::requestFocus);
    }

    private void onPreviewDrag(MouseEvent e) {
        if (previewImageView.getImage() == null || !previewImageView.isVisible()) return;
        if (previewZoom <= 1.0) return;
        previewImageView.setTranslateX(previewTxAnchor + (e.getSceneX() - previewDragAnchorX));
        previewImageView.setTranslateY(previewTyAnchor + (e.getSceneY() - previewDragAnchorY));
    }

    private void onPreviewDragStart(MouseEvent e) {
        previewDragAnchorX = e.getSceneX();
        previewDragAnchorY = e.getSceneY();
        previewTxAnchor = previewImageView.getTranslateX();
        previewTyAnchor = previewImageView.getTranslateY();
        previewMediaPane.requestFocus();
    }

    private void onPreviewZoomGesture(ZoomEvent e) {
        if (previewImageView.getImage() == null || !previewImageView.isVisible()) return;
        if (previewSwipeFiredThisGesture) { e.consume(); return; }
        applyPreviewZoom(e.getX(), e.getY(), e.getZoomFactor());
        e.consume();
    }

    private void onPreviewScrollFinished(ScrollEvent e) {
        previewSwipeAccumX = 0;
        previewSwipeAccumY = 0;
        previewSwipeFiredThisGesture = false;
    }

    private void onPreviewScrollStarted(ScrollEvent e) {
        // New gesture starting — clear any swipe state from the previous one.
        previewSwipeAccumX = 0;
        previewSwipeAccumY = 0;
        previewSwipeFiredThisGesture = false;
    }

    private void onPreviewScroll(ScrollEvent e) {
        boolean imgVisible = previewImageView.getImage() != null && previewImageView.isVisible();
        if (!imgVisible && (previewPlayer == null || !previewPlayer.isVisible())) return;
        // A plain wheel scroll (no touch, no inertia, no horizontal delta)
        // zooms the image; inertia events are swallowed without acting.
        boolean gesture = e.getTouchCount() == 0 && !e.isInertia() && e.getDeltaX() == 0;
        if (gesture) {
            if (!imgVisible) return;
            double factor = e.getDeltaY() > 0 ? 1.1 : 1 / 1.1;
            applyPreviewZoom(e.getX(), e.getY(), factor);
            e.consume();
        } else if (e.isInertia()) {
            e.consume();
        } else {
            // Two-finger trackpad: pan if zoomed in, swipe-to-navigate if at fit.
            boolean pannableImg = imgVisible && previewZoom > 1.0;
            if (pannableImg) {
                previewImageView.setTranslateX(previewImageView.getTranslateX() + e.getDeltaX());
                previewImageView.setTranslateY(previewImageView.getTranslateY() + e.getDeltaY());
            } else if (!previewSwipeFiredThisGesture) {
                previewSwipeAccumX += e.getDeltaX();
                previewSwipeAccumY += e.getDeltaY();
                // Threshold ~80px of horizontal travel dominating vertical.
                if (Math.abs(previewSwipeAccumX) >= 80
                        && Math.abs(previewSwipeAccumX) > Math.abs(previewSwipeAccumY)) {
                    // Swipe content left (deltaX negative) = "next" image.
                    // Swipe content right (deltaX positive) = "previous".
                    navigatePreviewImage(previewSwipeAccumX < 0 ? +1 : -1);
                    previewSwipeFiredThisGesture = true;
                }
            }
            e.consume();
        }
    }

    private void cancelPreviewCrop(ActionEvent e) {
        exitPreviewCropMode(false);
    }

    private void applyPreviewCrop(ActionEvent e) {
        exitPreviewCropMode(true);
    }

    private void startPreviewCrop(ActionEvent e) {
        enterPreviewCropMode();
    }

    private void rotatePreviewClockwise(ActionEvent e) {
        rotatePreviewImage(90);
    }

    private void rotatePreviewCounterClockwise(ActionEvent e) {
        rotatePreviewImage(-90);
    }

    private void nextPreviewImage(ActionEvent e) {
        navigatePreviewImage(+1);
    }

    private void previousPreviewImage(ActionEvent e) {
        navigatePreviewImage(-1);
    }

    private void onPreviewCommentKey(KeyEvent e) {
        if (e.isShortcutDown() && e.getCode() == KeyCode.S) {
            savePreviewCommentIfDirty();
            e.consume();
        }
    }

    private void onPreviewCommentFocusLost(ObservableValue<? extends Boolean> obs, Boolean was, Boolean now) {
        if (was && !now) savePreviewCommentIfDirty();
    }

    // A click on the read-only comment field goes through the feature gate.
    private void onPreviewCommentClicked(MouseEvent e) {
        if (!previewCommentField.isEditable()) requireGate(FeatureGate::comments);
    }

    private static void runOnFlagChange(Runnable action, ObservableValue<? extends Boolean> obs, Boolean was, Boolean now) {
        action.run();
    }

    private static void runOnSelectionChange(Runnable action, ObservableValue<? extends Boolean> obs, Boolean ov, Boolean nv) {
        action.run();
    }

    private static void runOnImageChange(Runnable action, ObservableValue<? extends Image> obs, Image ov, Image nv) {
        action.run();
    }

    /** Shows the preview loading spinner. */
    private void showPreviewSpinner(ActionEvent e) {
        previewSpinner.setVisible(true);
    }

    private void onCropHandleDragged(int dir, MouseEvent e) {
        previewCropResize(e, dir);
    }

    private void onCropHandlePressed(int dir, MouseEvent e) {
        previewCropBeginResize(e, dir);
    }

    private GridCell<FileItem> createPrimaryMediaCell(GridView<FileItem> gv) {
        return new MediaGridCell(pane1, this);
    }

    // ============================================================
    //  Pro tier
    // ============================================================

    /** Re-applies tier-dependent UI when the license tier changes. */
    private void onTierChanged(ObservableValue<? extends Tier> obs,
                               Tier old, Tier now) {
        Platform.runLater(() -> {
            tree.rebuildFolderTree();
            // Notify when the tier went up.
            if (now != null && (old == null || now.compareTo(old) > 0)) {
                onTierRaised(old);
            }
            if (previewCommentField != null) previewCommentField.setEditable(FeatureGate.comments());
            if (iptcEditorPane != null) {
                boolean show = AppPreferences.isShowIptcEditor() && FeatureGate.iptcEditor();
                iptcEditorPane.setVisible(show); iptcEditorPane.setManaged(show);
            }
        });
    }

    private void onTreeExpansionChanged(ObservableValue<? extends Boolean> obs, Boolean ov, Boolean nv) {
        // When the flag turns on, resync the expanded tree nodes and redraw marks.
        if (nv && tree != null) tree.syncExpandedNodes();
        if (nv) RatingsStore.get().redrawMarks();
    }

    private record IngestConfig(File watchDir, File destDir, String renameTemplate,
                                 boolean move, String creator, String copyright,
                                 boolean autoAdvance) {}
    private record WalkListing(String dir, List<FileItem> entries, Exception error, boolean disconnected) {}

}
