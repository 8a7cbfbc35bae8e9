package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.controlsfx.control.GridCell;

public final class MainController {

    private File currentLocalDir;
    private ComboBox<String> filterDateChoice;
    // True while the filter bar is updated from code, so its listeners stay quiet.
    private boolean syncingFilterBar;
    private Button filterSortDirBtn;

    // ── View modes ────────────────────────────────────────────────────────────

    enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }

    private enum SortField {
        NAME("sort.name"),
        MODIFIED("sort.date_modified"),
        CREATED("sort.date_created"),
        SIZE("sort.size"),
        RATING("sort.rating"),
        FLAG("sort.flag"),
        MANUAL("sort.manual");

        final String labelKey;

        SortField(String labelKey) {
            this.labelKey = labelKey;
        }

        String label() {
            return Messages.t(labelKey);
        }
    }

    private static final DataFormat FM_ITEMS_FORMAT = new DataFormat(
            "application/x-sytera-fileitems");

    // ── Preview debounce timer ────────────────────────────────────────────────
    private Timeline previewDebounceTimer;


    // State of the secondary grid pane.
    private final PaneState pane2 = new PaneState(2);
    // Id of the grid pane that currently has focus (1 or 2).
    private int activeGridPane = 1;
    // Whether the 2-column grid split is active.
    private boolean splitGridEnabled = false;

    private Label statusLabel;
    private boolean dragWantsMove = false;

    // Sidebar drag-to-reorder.
    private static final DataFormat DND_SIDEBAR_ROW = new DataFormat("application/x-cullstack-sidebar-row");

    // ── Remote drag/drop destination ────────────────────────────────────

    /**
     * Remote folder that a drop or transfer targets.
     */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                        new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(path));
                default -> null;
            };
        }
    }

    private static void onSidebarRowDragOver(String rowName, String url, Button navBtn, String btnBaseStyle, DragEvent evt) {
        String src = sidebarDragToken(evt.getDragboard(), rowName);
        if (src != null && !src.equals(url)) {
            evt.acceptTransferModes(TransferMode.MOVE);
            navBtn.setStyle(btnBaseStyle + " -fx-border-color: #0a84ff; -fx-border-width: 2 0 0 0;");
        }
        evt.consume();
    }

    private static void onSidebarRowDragStart(Button navBtn, String rowName, String url, javafx.scene.input.MouseEvent e) {
        Dragboard db = navBtn.startDragAndDrop(javafx.scene.input.TransferMode.MOVE);
        ClipboardContent cc = new ClipboardContent();
        cc.put(DND_SIDEBAR_ROW, rowName + "\u0000" + url);
        db.setContent(cc);
        db.setDragView(navBtn.snapshot(null, null));
        e.consume();
    }

    private static void onFavoritesHeaderClicked(ScrollPane favScroll, Runnable toggleAccent, MouseEvent javafxMouseEvent) {
        boolean collapsed = !AppPreferences.isFavoritesCollapsed();
        AppPreferences.setFavoritesCollapsed(collapsed);
        favScroll.setVisible(!collapsed);
        favScroll.setManaged(!collapsed);
        toggleAccent.run();
    }

    private void onAddFavoriteClicked(ActionEvent javafxActionEvent) {
        PaneState target = activePaneState();
        File dir = target != null ? target.getSourceDir() : currentLocalDir;
        if (dir != null && dir.isDirectory()) {
            AppPreferences.addFavoritePath(dir.getAbsolutePath());
            refreshFavoritesPanel();
            statusLabel.setText(Messages.t("sidebar.favorites_added", dir.getName()));
        } else {
            statusLabel.setText(Messages.t("sidebar.favorites_add_unavailable"));
        }
    }

    private void onPreviewDebounceFired(FileItem selected, ActionEvent javafxActionEvent) {
        previewDebounceTimer = null;
        showPreview(selected);
    }

    private void onIsolateClicked(ActionEvent javafxActionEvent) {
        PaneState ps = activePaneState();
        if (ps.isIsolate()) {
            clearIsolation(ps);
        } else if (!ps.selected().isEmpty()) {
            isolateSelection(ps, new ArrayList<>(ps.selected()));
        } else {
            updateIsolateButton();
        }
    }

    private void onSortDirClicked(ActionEvent javafxActionEvent) {
        PaneState ps = activePane();
        ps.setSortAsc(!ps.getSortAsc());
        filterSortDirBtn.setText(ps.getSortAsc() ? "▲" : "▼");
        applySort(ps);
        persistSortForCurrentFolder(ps);
    }

    private void onSortFieldChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        SortField sf = sortFieldFor(newV);
        if (sf == null) return;
        PaneState ps = activePane();
        ps.setSortField(sf);
        applySort(ps);
        persistSortForCurrentFolder(ps);
    }

    private void onViewModeChanged(javafx.beans.value.ObservableValue<? extends PaneViewMode> observableValue, PaneViewMode oldV, PaneViewMode newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        if (newV == null || newV == ps.getViewMode()) return;
        ps.setViewMode(newV);
        applyViewMode(ps);
        AppPreferences.setPaneViewMode(ps.id, newV.name());
    }

    private void onAiFilterChanged(String aiOnlyLabel, String nonAiOnlyLabel, javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        String val = "all";
        if (aiOnlyLabel.equals(newV)) val = "ai_only";
        else if (nonAiOnlyLabel.equals(newV)) val = "non_ai_only";
        ps.setAiFilter(val);
        applyGridFilter(ps);
    }

    private void onStackFilterChanged(String stacksOnlyLabel, String stacksFlatLabel, javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        String val = "all";
        if (stacksOnlyLabel.equals(newV)) val = "stacks_only";
        else if (stacksFlatLabel.equals(newV)) val = "stacks_flat";
        ps.setStackFilter(val);
        applyGridFilter(ps);
    }

    private void onTagFilterChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        if (newV == null || "Any".equals(newV)) {
            ps.setTagFilterId(-1);
            applyGridFilter(ps);
            return;
        }
        for (RatingsStore.Tag tag : RatingsStore.get().allTags())
            if (tag.name().equals(newV)) {
                ps.setTagFilterId(tag.id());
                applyGridFilter(ps);
                return;
            }
    }

    private void onDateFilterChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldVal, String newVal) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        if (!"range".equals(newVal) && !"specific".equals(newVal)) {
            ps.setDateFilter(newVal != null ? newVal : "All");
        } else {
            long[] range = promptDateRange("specific".equals(newVal));
            if (range == null) {
                syncingFilterBar = true;
                try {
                    filterDateChoice.setValue(oldVal);
                } finally {
                    syncingFilterBar = false;
                }
                return;
            }
            ps.setDateRange(range[0], range[1]);
            ps.setDateFilter(newVal);
            syncingFilterBar = true;
            try {
                filterDateChoice.setValue(null);
                filterDateChoice.setValue(newVal);
            } finally {
                syncingFilterBar = false;
            }
        }
        applyGridFilter(ps);
    }

    private void onColorFilterChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        ps.setColorFilter(newV);
        applyGridFilter(ps);
    }

    private ListCell createColorSwatchCell(ListView lv) {
        return new ListCell<String>() {
            private final javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(5);
            private final HBox box = new HBox(8, dot, new Label());

            {
                box.setAlignment(Pos.CENTER_LEFT);
                dot.setStroke(Color.rgb(0, 0, 0, 0.5));
                dot.setStrokeWidth(0.75);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                ((Label) box.getChildren().get(1)).setText(filterLabel(item));
                String hex = swatchHexFor(item);
                if (hex == null) {
                    dot.setVisible(false);
                    dot.setManaged(false);
                } else {
                    dot.setVisible(true);
                    dot.setManaged(true);
                    try {
                        dot.setFill(Color.web(hex));
                    } catch (Exception ex) {
                        dot.setFill(Color.GRAY);
                    }
                }
                setGraphic(box);
                setText(null);
            }
        };
    }

    private void onFlagFilterChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        ps.setFlagFilter(newV);
        applyGridFilter(ps);
    }

    private void onRatingFilterChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldV, String newV) {
        if (syncingFilterBar) return;
        PaneState ps = activePane();
        if (newV == null || newV.equals("Any")) {
            ps.setMinRating(0);
        } else {
            int stars = (int) newV.chars().filter(c -> c == '★').count();
            ps.setMinRating(stars);
        }
        applyGridFilter(ps);
    }

    private void onSplitPositionChanged(javafx.beans.value.ObservableValue<? extends Number> observableValue, Number oldVal, Number newVal) {
        if (splitGridEnabled)
            AppPreferences.setGridSplitPosition(newVal.doubleValue());
    }

    private void onAddTabClicked(PaneState ps, ActionEvent javafxActionEvent) {
        addTab(ps);
    }

    private void onTabClicked(int i, PaneState ps, MouseEvent javafxMouseEvent) {
        if (i != ps.activeTabIndex) switchToTab(ps, i);
    }

    private void onCloseTabClicked(PaneState ps, int i, ActionEvent javafxActionEvent) {
        closeTab(ps, i);
    }

    private void onGridKeyPressed(PaneState ps, KeyEvent e) {
        handleGridKey(e, ps);
    }

    private GridCell createMediaCell(PaneState ps, org.controlsfx.control.GridView<FileItem> gv) {
        return new MediaGridCell(ps);
    }

    private GridCell createNameCell(PaneState ps, org.controlsfx.control.GridView<FileItem> gv) {
        return new SimpleNameGridCell(ps);
    }

    private void onMediaTableKeyPressed(PaneState ps, KeyEvent e) {
        handleGridKey(e, ps);
    }

    /**
     * Drop onto the file table — import into the current source dir.
     */
    private void onMediaTableDragDropped(PaneState ps, DragEvent e) {
        Object dest = resolveDropDest(ps);
        List<FileItem> dragged = dragboardItems(e.getDragboard());
        if (dest == null || dragged.isEmpty()) {
            e.setDropCompleted(false);
        } else {
            RemoteDest remoteDest = dest instanceof RemoteDest r ? r : null;
            File localDest = dest instanceof File f ? f : null;
            boolean copyToReader = dropCopyFlag(e, dragged, localDest);
            if (dragged.stream().allMatch(FileItem::isLocal) && localDest != null)
                copyOrMoveFiles(dragged.stream().map(FileItem::getLocalFile)
                        .filter(Objects::nonNull).toList(), localDest, copyToReader, ps);
            else
                transferItemsRemoteAware(dragged, localDest, remoteDest, copyToReader, ps);
            e.setDropCompleted(true);
        }
        e.consume();
    }

    private void onMediaTableDragOver(PaneState ps, DragEvent e) {
        Object dest = resolveDropDest(ps);
        javafx.scene.input.Dragboard db = e.getDragboard();
        if (dest != null && (db.hasContent(FM_ITEMS_FORMAT) ||
                db.hasFiles())) {
            e.acceptTransferModes(javafx.scene.input.TransferMode.COPY_OR_MOVE);
        }
        e.consume();
    }

    /**
     * Custom row: dims folders, single-click opens folders and previews files,
     * double-click opens media, and folder rows accept drops so dragging files
     * onto a folder copies or moves them into it.
     */
    private TableRow createMediaTableRow(PaneState ps, TableView<FileItem> tv) {
        TableRow<FileItem> row = new TableRow<>() {
            @Override
            protected void updateItem(FileItem item, boolean empty) {
                super.updateItem(item, empty);
                setOpacity(!empty && isDimFolder(item) ? 0.5 : 1.0);
            }
        };
        row.setOnMouseClicked(e -> {
            if (row.isEmpty() || e.getButton() != MouseButton.PRIMARY) return;
            FileItem item = row.getItem();
            boolean multiSel = e.isShortcutDown() || e.isShiftDown();
            if (e.getClickCount() == 2) {
                if (item.isImage() || item.isVideo()) openItem(item, ps);
                e.consume();
            } else if ((item.isParentNav() || item.isDirectory()) && !multiSel) {
                openItem(item, ps);
                e.consume();
            } else {
                if (ps.id == activeGridPane) showPreview(item);
            }
        });

        row.setOnContextMenuRequested(e -> {
            if (row.isEmpty()) return;
            hideExistingContextMenus();
            FileItem item = row.getItem();
            if (!ps.selected().contains(item)) {
                int tableIdx = ps.sorted().indexOf(item);
                selectSingle(item, tableIdx, ps);
            }
            ContextMenu menu = buildBatchContextMenu(ps);
            menu.show(row, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        row.setOnDragDetected(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (row.isEmpty()) return;
            FileItem item = row.getItem();
            if (item == null || item.isParentNav() || item.isHeader()) return;
            List<FileItem> payload = ps.selected().size() > 1 && ps.selected().contains(item)
                    ? ps.selected().stream().filter(i -> !i.isParentNav() && !i.isHeader()).toList()
                    : List.of(item);
            if (payload.isEmpty()) return;
            dragWantsMove = e.isShortcutDown() || e.isShiftDown();
            Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
            ClipboardContent cc = new ClipboardContent();
            writeDragItems(cc, payload);
            db.setContent(cc);
            e.consume();
        });
        row.setOnDragDone(e -> dragWantsMove = false);

        String DROP_STYLE = "-fx-background-color: rgba(67,160,71,0.30);";
        row.setOnDragOver(e -> {
            if (row.isEmpty()) return;
            FileItem item = row.getItem();
            if (item == null || item.isParentNav() || item.isHeader()) return;
            if (!item.isDirectory()) return;
            javafx.scene.input.Dragboard db = e.getDragboard();
            if (db.hasContent(FM_ITEMS_FORMAT) || db.hasFiles()) {
                e.acceptTransferModes(javafx.scene.input.TransferMode.COPY_OR_MOVE);
                row.setStyle(DROP_STYLE);
                e.consume();
            }
        });
        row.setOnDragExited(e -> row.setStyle(""));
        row.setOnDragDropped(e -> {
            row.setStyle("");
            if (row.isEmpty()) return;
            FileItem item = row.getItem();
            if (item == null || item.isParentNav() || item.isHeader()) return;
            if (!item.isDirectory()) return;
            List<FileItem> dragged = dragboardItems(e.getDragboard());
            if (dragged.isEmpty()) {
                e.setDropCompleted(false);
                e.consume();
                return;
            }
            boolean copyToReader = e.getTransferMode() != javafx.scene.input.TransferMode.MOVE;
            File localDest = item.isLocal() && item.getLocalFile() != null ? item.getLocalFile() : null;
            RemoteDest remoteDest = localDest == null ? RemoteDest.fromItem(item) : null;
            if (dragged.stream().allMatch(FileItem::isLocal) && localDest != null) {
                copyOrMoveFiles(dragged.stream().map(FileItem::getLocalFile)
                        .filter(Objects::nonNull).toList(), localDest, copyToReader, ps);
            } else {
                transferItemsRemoteAware(dragged, localDest, remoteDest, copyToReader, ps);
            }
            e.setDropCompleted(true);
            if (ps.id == 2 && ps.getSourceDir() != null)
                Platform.runLater(() -> loadIntoPane(ps.getSourceDir(), ps));
            e.consume();
        });
        return row;
    }

    /**
     * Accepts drops onto empty grid space.
     */
    private void onGridDragDropped(PaneState ps, DragEvent e) {
        Object dest = resolveDropDest(ps);
        List<FileItem> dragged = dragboardItems(e.getDragboard());
        if (dest == null || dragged.isEmpty()) {
            e.setDropCompleted(false);
        } else {
            RemoteDest remoteDest = dest instanceof RemoteDest r ? r : null;
            File localDest = dest instanceof File f ? f : null;
            boolean copyToReader = dropCopyFlag(e, dragged, localDest);
            if (dragged.stream().allMatch(FileItem::isLocal) && localDest != null)
                copyOrMoveFiles(dragged.stream().map(FileItem::getLocalFile)
                        .filter(Objects::nonNull).toList(), localDest, copyToReader, ps);
            else
                transferItemsRemoteAware(dragged, localDest, remoteDest, copyToReader, ps);
            e.setDropCompleted(true);
        }
        e.consume();
    }

    private void onGridDragOver(PaneState ps, DragEvent e) {
        Object dest = resolveDropDest(ps);
        javafx.scene.input.Dragboard db = e.getDragboard();
        if (dest != null && (db.hasContent(FM_ITEMS_FORMAT) ||
                db.hasFiles())) {
            e.acceptTransferModes(javafx.scene.input.TransferMode.COPY_OR_MOVE);
        }
        e.consume();
    }

    private GridCell createSecondaryCell(org.controlsfx.control.GridView<FileItem> gv) {
        return new MediaGridCell(pane2);
    }

    private static void onImportWindowClosed(AtomicBoolean cancelled, WindowEvent javafxWindowEvent) {
        cancelled.set(true);
    }

    private static void onImportCancelClicked(AtomicBoolean cancelled, Stage dialog, ActionEvent javafxActionEvent2) {
        cancelled.set(true);
        dialog.close();
    }

    private void onMouseBackButton(int pid, MouseEvent e) {
        if (e.getButton() == MouseButton.BACK) {
            // Navigate pane 2 only when the click came from it and the split is shown;
            // otherwise navigate pane 1.
            activeGridPane = pid == 2 && splitGridEnabled ? 2 : 1;
            navigateBack();
            e.consume();
        }
    }

    private void onTreeDeleteClicked(List targets, ActionEvent javafxActionEvent) {
        handleDeleteFoldersFromTree(targets);
    }

    private void onTreeMoveToClicked(List targets, ActionEvent javafxActionEvent) {
        batchCopyOrMoveTo(false, targets, activePane());
    }

    private void onTreeCopyToClicked(List targets, ActionEvent javafxActionEvent) {
        batchCopyOrMoveTo(true, targets, activePane());
    }

    private void onTreeCopyClicked(List targets, ActionEvent javafxActionEvent) {
        handleCopy(targets);
    }

    private void onTreeCutClicked(List targets, ActionEvent javafxActionEvent) {
        handleCut(targets);
    }
}
