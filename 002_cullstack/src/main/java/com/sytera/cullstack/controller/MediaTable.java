package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.ui.MediaTableView;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.SetChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.util.Duration;

/** Builds and wires the media TableView for one pane. */
final class MediaTable {

    private final MainController mc;

    MediaTable(MainController mainController) {
        this.mc = mainController;
    }

    TableView<FileItem> build(PaneState p) {
        MediaTableView mtv = new MediaTableView(p.sorted(), mc.thumbExecutor);
        TableView<FileItem> table = mtv.getTable();
        mtv.setRenameHandler(mc::renameFromTableEdit);

        // Columns marked as detail-only start hidden; the others stay visible.
        for (TableColumn<?, ?> col : table.getColumns()) {
            if (Boolean.TRUE.equals(col.getProperties().get("detailOnly"))) {
                col.setVisible(false);
            }
        }

        // The table starts hidden and out of the layout pass until the pane shows it.
        table.setVisible(false);
        table.setManaged(false);

        // table selection → model. Guarded against re-entry and against a pending
        // model → table sync. It also mirrors the focused row to lastSelection and
        // refreshes the preview.
        final boolean[] tableSyncPending = {false};
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<FileItem>) c -> {
            // Setting the table-updating flag makes the set listener below ignore the writes this
            // listener makes to p.selected(), so they do not bounce back into the table. While a
            // model → table sync is queued, table events are dropped so they cannot overwrite the
            // model with a selection the sync is about to replace.
            if (mc.isTableUpdating(p) || tableSyncPending[0]) return;
            if (!table.isVisible()) return;
            mc.setTableUpdating(p, true);
            try {
                // The live selection is copied before p.selected() is touched, and the set is
                // rewritten only when contents differ, so an unchanged selection fires no set
                // change events.
                List<FileItem> snapshot = new ArrayList<>(table.getSelectionModel().getSelectedItems());
                if (!MainController.sameContents(p.selected(), snapshot)) {
                    p.selected().clear();
                    p.selected().addAll(snapshot);
                }
                FileItem focused = table.getFocusModel() == null
                    ? null
                    : table.getFocusModel().getFocusedItem();
                // The index is into p.sorted(), the list the table shows; a focused item not in it
                // (-1) leaves lastSelection unchanged.
                int focusIdx = focused == null ? -1 : p.sorted().indexOf(focused);
                if (focusIdx >= 0) {
                    p.setLastSelection(focused);
                    p.setLastSelectionIndex(focusIdx);
                    if (p.id == mc.activeGridPane && table.isVisible()) {
                        mc.showPreview(focused);
                    }
                }
            } finally {
                mc.setTableUpdating(p, false);
            }
        });

        // model → table. Coalesce bursts of model changes into one sync through runLater.
        p.selected().addListener((SetChangeListener<FileItem>) c -> {
            if (mc.isTableUpdating(p) || tableSyncPending[0]) return;
            if (!table.isVisible()) return;
            // The first change in a burst sets the flag and queues one sync; later changes return
            // early until the queued runnable clears it.
            tableSyncPending[0] = true;
            Platform.runLater(() -> {
                tableSyncPending[0] = false;
                // Visibility is checked again because the table may have been hidden between
                // queueing and running.
                if (!table.isVisible()) return;
                mc.syncTableSelection(p);
            });
        });

        // Table refresh on ratings changes — debounced: a single refresh 150ms
        // later; further events in the window reset the timer.
        PauseTransition tableRefreshDebounce = new PauseTransition(Duration.millis(150));
        tableRefreshDebounce.setOnFinished(e -> table.refresh());
        // The store's listener may run off the FX thread, so restarting the timer is posted to it.
        // Events at 0, 100 and 200 ms give one refresh at 350 ms.
        RatingsStore.get().addChangeListener(key -> Platform.runLater(tableRefreshDebounce::playFromStart));

        // Row factory: click handling, context menu, drag-and-drop, dimming
        table.setRowFactory(tv -> {
            TableRow<FileItem> row = new TableRow<>() {
                @Override protected void updateItem(FileItem item, boolean empty) {
                    super.updateItem(item, empty);
                    // Rows are reused, so opacity is set on every update, including back to 1.0
                    // for empty rows.
                    setOpacity(!empty && mc.isDimFolder(item) ? 0.5 : 1.0);
                }
            };
            // Primary click: double-click opens images/videos; a plain single click
            // opens folders and parent-nav rows; anything else just previews.
            row.setOnMouseClicked(e -> {
                if (row.isEmpty() || e.getButton() != MouseButton.PRIMARY) return;
                FileItem item = row.getItem();
                boolean modified = e.isShortcutDown() || e.isShiftDown();
                if (e.getClickCount() == 2) {
                    if (item.isImage() || item.isVideo()) {
                        mc.openItem(item, p);
                    }
                    // Consumed even when nothing opens, so parent handlers do not also act on the
                    // double-click.
                    e.consume();
                    return;
                }
                // Shortcut or shift clicks on folders only preview, so extending a selection does
                // not navigate. This path leaves the event unconsumed.
                if ((!item.isParentNav() && !item.isDirectory()) || modified) {
                    if (p.id == mc.activeGridPane) {
                        mc.showPreview(item);
                    }
                    return;
                }
                mc.openItem(item, p);
                e.consume();
            });

            // Right-click → context menu
            row.setOnContextMenuRequested(e -> {
                if (row.isEmpty()) return;
                MainController.hideExistingContextMenus();
                FileItem item = row.getItem();
                // A right-click outside the selection replaces it with that row; inside the
                // selection the batch is kept so the menu acts on every selected item.
                if (!p.selected().contains(item)) {
                    int idx = p.sorted().indexOf(item);
                    mc.selectSingle(item, idx, p);
                }
                mc.chrome.buildBatchContextMenu(p).show(row, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            // ── Drag-and-drop ────────────────────────────────────────────────
            // Drag source: a primary-button drag on a non-empty row that is not a
            // parent-nav or header row starts a drag of its payload.
            row.setOnDragDetected(e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                if (item == null || item.isParentNav() || item.isHeader()) return;
                java.util.List<FileItem> payload = mc.dragPayloadFor(item, p);
                // An empty payload starts no drag, so drag.begin is only called when onDragDone
                // will later call drag.end.
                if (payload.isEmpty()) return;
                mc.drag.begin(e.isShortcutDown());
                Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                javafx.scene.input.ClipboardContent content =
                    new javafx.scene.input.ClipboardContent();
                mc.writeDragItems(content, payload);
                db.setContent(content);
                e.consume();
            });
            // Called once at the end of any drag that started on this row.
            row.setOnDragDone(e -> mc.drag.end());

            // Drag target: dropping onto a folder row drops INTO that folder.
            // Parent-nav and header rows are not targets. Shows a green highlight
            // while hovering a valid target.
            final String dropHighlight = "-fx-background-color: rgba(67,160,71,0.30);";
            row.setOnDragOver(e -> {
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                if (item == null || item.isParentNav() || item.isHeader()) return;
                // Returning without consuming lets the event bubble to the table-level handler, so
                // hovering a file row targets the pane's drop destination instead.
                if (!item.isDirectory()) return;
                if (MainController.dropLandsInTrash(p.virtualView, item)) return;
                if (DragPayload.present(e.getDragboard())) {
                    e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    row.setStyle(dropHighlight);
                    e.consume();
                }
            });
            row.setOnDragExited(e -> row.setStyle(""));
            row.setOnDragDropped(e -> {
                // Cleared before any early return so the highlight never outlives the drop.
                row.setStyle("");
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                if (item == null || item.isParentNav() || item.isHeader()) return;
                if (!item.isDirectory()) return;
                if (MainController.dropLandsInTrash(p.virtualView, item)) {
                    e.setDropCompleted(false); e.consume(); return;
                }
                java.util.List<FileItem> payload = DragPayload.from(e.getDragboard());
                if (payload.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
                // A local folder becomes targetDir; any other folder goes through RemoteDest, so
                // at most one of the two is non-null.
                java.io.File targetDir = item.isLocal() && item.getLocalFile() != null
                    ? item.getLocalFile() : null;
                RemoteDest rdest =
                    targetDir == null ? RemoteDest.fromItem(item) : null;
                mc.routeDrop(e, payload, targetDir, rdest, p);
                // Pane 2 re-lists its source folder afterwards so the view reflects the drop.
                if (p.id == 2 && p.getSourceDir() != null) {
                    // Deferred so the reload runs after this drop handler has returned.
                    Platform.runLater(() -> mc.loadIntoPane(p.getSourceDir(), p));
                }
                e.consume();
            });

            return row;
        });

        // Table-level drop target: dropping over empty area lands in the pane's
        // drop destination; the per-folder row targets above win when hovering a row.
        table.setOnDragOver(e -> {
            // Always consumed; the transfer is accepted only when the pane has a destination and
            // the dragboard carries a payload.
            Object dest = mc.resolveDropDest(p);
            Dragboard db = e.getDragboard();
            if (dest != null && DragPayload.present(db)) {
                e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            e.consume();
        });
        table.setOnDragDropped(e -> {
            Object dest = mc.resolveDropDest(p);
            java.util.List<FileItem> payload = DragPayload.from(e.getDragboard());
            if (dest == null || payload.isEmpty()) {
                e.setDropCompleted(false);
            } else {
                mc.routeDrop(e, payload, dest, p);
            }
            e.consume();
        });

        // Key press on table → reuse grid key handler
        table.setOnKeyPressed(ke -> mc.handleGridKey(ke, p));

        // Right-click empty space → pane-level menu
        mc.installEmptyAreaMenu(table, p);

        return table;
    }

}
