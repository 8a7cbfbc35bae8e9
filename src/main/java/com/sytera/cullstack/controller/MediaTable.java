package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.ui.MediaTableView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Duration;

/**
 * The grid's table (Details) mode for one pane: selection wiring (table → model
 * and back, the lastSelection / preview sync), the rating-change repaint, the
 * dim-folder row opacity, the click/context/drag/drop wiring of table rows, and
 * the empty-area menu, key and drop behavior of the table.
 * <p>
 * The view itself ({@link MediaTableView}) stays passive. The two selection
 * listeners sit on the long-lived {@code state.selected()}; while the table is
 * invisible, neither of them syncs anything.
 */
final class MediaTable {

    private final MainController mc;

    MediaTable(MainController mc) {
        this.mc = mc;
    }

    /**
     * Builds the hidden table for one pane and wires it both ways to the pane's selection model.
     * Each call adds a further rating-store listener, so it is meant to run once per pane.
     */
    TableView<FileItem> build(PaneState state) {
        ObservableList<FileItem> sortedItems = state.sorted();
        MediaTableView view = new MediaTableView(sortedItems, mc.thumbExecutor);
        final TableView<FileItem> table = view.getTable();
        view.setRenameHandler(mc::renameFromTableEdit);

        // Details-only columns, tagged via the column's properties map, start hidden.
        for (TableColumn<FileItem, ?> c : table.getColumns()) {
            if (Boolean.TRUE.equals(c.getProperties().get("detailOnly"))) {
                c.setVisible(false);
            }
        }

        // The table starts invisible and unmanaged, so it takes no layout space. Both selection
        // listeners below do nothing until the table is shown.
        table.setVisible(false);
        table.setManaged(false);
        // A one-element array, so the lambdas can flip the flag. It is true from the moment a
        // deferred sync is queued until it runs, and both listeners skip while it is set.
        boolean[] tableSyncing = {false};
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<FileItem>) c -> {
            // While we're applying our own syncTableSelection, the table membership
            // changes; skip auto-update then.
            // If the table is invisible, also skip entirely to avoid feedback loops.
            if (mc.isTableUpdating(state) || tableSyncing[0]) return;
            if (!table.isVisible()) return;
            mc.setTableUpdating(state, true);
            try {
                // This copy of the live selection is taken before state.selected() is changed. The
                // set listener fired by that change returns early, because tableUpdating is set.
                List<FileItem> selList = new ArrayList<>(table.getSelectionModel().getSelectedItems());
                // Equal contents skip the clear/addAll, so other listeners on the set see no
                // change.
                if (!MainController.sameContents(state.selected(), selList)) {
                    state.selected().clear();
                    state.selected().addAll(selList);
                }
                FileItem focused = table.getFocusModel() == null ? null : table.getFocusModel().getFocusedItem();
                // Gives -1 when nothing has focus or the focused item is not in the sorted list.
                // The return below still runs the finally, so the flag is always reset.
                int focusIdx = focused == null ? -1 : state.sorted().indexOf(focused);
                if (focusIdx < 0) return; // selection is empty / synced to a transient state → don't update lastSelection
                state.setLastSelection(focused);
                state.setLastSelectionIndex(focusIdx);
                // Only update the preview if this is the active pane; otherwise the
                // other side's preview changes whenever "the table has a leftover
                // selection and gets synced to another side".
                if (state.id == mc.activeGridPane && table.isVisible()) mc.showPreview(focused);
            } finally {
                mc.setTableUpdating(state, false);
            }
        });
        state.selected().addListener((SetChangeListener<FileItem>) c -> {
            if (mc.isTableUpdating(state) || tableSyncing[0]) return;
            if (!table.isVisible()) return; // no pollution during the invisible phase
            // Defer to the next tick so several quick changes (e.g. a clear
            // followed by an addAll) collapse into a single end-state sync.
            tableSyncing[0] = true;
            Platform.runLater(() -> {
                tableSyncing[0] = false;
                if (!table.isVisible()) return; // the mode may have switched during the tick
                mc.syncTableSelection(state);
            });
        });

        // When the rating store changes, the rating columns need a repaint.
        // A 150 ms debounce so bursts of changes land in a single repaint.
        PauseTransition ratingRepaint = new PauseTransition(Duration.millis(150));
        ratingRepaint.setOnFinished(e -> table.refresh());

        // The store may notify from any thread, and the transition must be driven from the FX
        // thread. playFromStart restarts the 150 ms wait, so changes at 0, 100 and 200 ms give one
        // refresh at about 350 ms.
        RatingsStore.get().addChangeListener(tag -> Platform.runLater(ratingRepaint::playFromStart));

        // Row factory — opacity, clicks, context menu, drag & drop.
        table.setRowFactory(tv -> {
            TableRow<FileItem> row = new TableRow<>() {
                @Override
                protected void updateItem(FileItem item, boolean empty) {
                    super.updateItem(item, empty);
                    // Dim the folder rows the controller marks as dim; reset on
                    // every updateItem since rows are reused.
                    setOpacity(!empty && mc.isDimFolder(item) ? 0.5 : 1.0);
                }
            };
            row.setOnMouseClicked(ev -> {
                if (row.isEmpty() || ev.getButton() != MouseButton.PRIMARY) return;
                // Clicks the folder-click guard flags as stray go no further.
                if (FolderClickGuard.swallows(ev.getClickCount())) {
                    ev.consume();
                    return;
                }
                FileItem item = row.getItem();
                // Shortcut is Cmd on macOS and Ctrl elsewhere.
                boolean modifier = ev.isShortcutDown() || ev.isShiftDown();
                // Only a count of exactly 2 takes this branch. A count of 3 or more goes through
                // the single-click path below.
                if (ev.getClickCount() == 2) {
                    // Double-click opens images and videos; anything else
                    // only consumes the event.
                    if (item.isImage() || item.isVideo()) mc.openItem(item, state);
                    ev.consume();
                    return;
                }
                // Single click enters directories / parent navigation
                // unless a modifier is held.
                if ((item.isParentNav() || item.isDirectory()) && !modifier) {
                    mc.openItem(item, state);
                    FolderClickGuard.folderOpened();
                    ev.consume();
                    return;
                }

                if (state.id == mc.activeGridPane) {
                    mc.showPreview(item);
                }
            });

            // Right-click on a regular row: if the row is not in the selection,
            // select that single row before showing the batch context menu.
            // Empty rows, parent navigation and section headers get no menu.
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
                // Swallow right-presses on parent nav / section header rows.
                FileItem item = row.getItem();
                if (ev.getButton() != MouseButton.SECONDARY) return;
                if (row.isEmpty() || item == null) return;
                if (item.isParentNav() || item.isHeader()) {
                    ev.consume();
                }
            });
            row.setOnContextMenuRequested(ev -> {
                if (row.isEmpty()) return;
                // Collapse any menu left open so two can't stack.
                MainController.hideExistingContextMenus();
                FileItem item = row.getItem();
                if (item == null || item.isParentNav() || item.isHeader()) {
                    ev.consume();
                    return;
                }
                // A row already in a multi-selection keeps that selection, so the menu acts on the
                // whole batch.
                if (!state.selected().contains(item)) {
                    int idx = state.sorted().indexOf(item);
                    mc.selectSingle(item, idx, state);
                }
                ContextMenu cm = mc.chrome.buildBatchContextMenu(state);
                cm.show(row, ev.getScreenX(), ev.getScreenY());
                ev.consume();
            });

            // Drag & drop — cross-pane file hand-off.
            row.setOnDragDetected(ev -> {
                if (ev.getButton() != MouseButton.PRIMARY) return;
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                // Real items only (no ".." / section header).
                if (item == null || item.isParentNav() || item.isHeader()) return;
                List<FileItem> payload = mc.dragPayloadFor(item, state);
                if (payload.isEmpty()) return;
                // Paired with drag.end() in onDragDone, which runs however the drag ends.
                mc.drag.begin(ev.isShortcutDown());
                Dragboard db = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent cc = new ClipboardContent();
                mc.writeDragItems(cc, payload);
                db.setContent(cc);
                ev.consume();
            });
            row.setOnDragDone(ev -> mc.drag.end());

            // Cleared with setStyle(""), which also removes any other inline style on the row.
            String hoverOn  = "-fx-background-color: rgba(67,160,71,0.30);";

            // Every return here leaves the event unconsumed. It then bubbles to the table's
            // onDragOver below, which may still accept the drop for the pane's destination.
            row.setOnDragOver(ev -> {
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                // ".." / section header are no drop targets.
                if (item == null || item.isParentNav() || item.isHeader()) return;
                // Only a real folder is a target; hovering a file row refuses the drop.
                if (!item.isDirectory()) return;
                if (MainController.dropLandsInTrash(state.virtualView, item)) return;
                Dragboard db = ev.getDragboard();
                if (DragPayload.present(db)) {
                    ev.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    row.setStyle(hoverOn);
                    ev.consume();
                }
            });
            row.setOnDragExited(ev -> row.setStyle(""));
            row.setOnDragDropped(ev -> {
                // Cleared first, so the highlight goes away even on the early returns.
                row.setStyle("");
                if (row.isEmpty()) return;
                FileItem item = row.getItem();
                // ".." / section header are no drop targets.
                if (item == null || item.isParentNav() || item.isHeader()) return;
                // Only a real folder accepts the drop.
                if (!item.isDirectory()) return;
                // Drops that would land in the trash are refused.
                if (MainController.dropLandsInTrash(state.virtualView, item)) {
                    // Consumed so the table's drop handler below does not route it elsewhere.
                    ev.setDropCompleted(false);
                    ev.consume();
                    return;
                }
                List<FileItem> payload = DragPayload.from(ev.getDragboard());
                if (payload.isEmpty()) { ev.setDropCompleted(false); ev.consume(); return; }
                // A local folder row receives the payload via its local file,
                // a remote one via its remote destination.
                File localDest = item.isLocal() && item.getLocalFile() != null
                        ? item.getLocalFile() : null;
                // Exactly one route is tried: the local file when there is one, otherwise the
                // remote destination.
                RemoteDest remoteDest = localDest == null ? RemoteDest.fromItem(item) : null;
                mc.routeDrop(ev, payload, localDest, remoteDest, state);
                // Pane 2 reloads its source folder afterwards so the listing
                // reflects the drop.
                if (state.id == 2 && state.getSourceDir() != null) {
                    // Deferred so the reload runs after this drop handler has finished.
                    Platform.runLater(
                            () -> mc.loadIntoPane(state.getSourceDir(), state));
                }
                ev.consume();
            });
            return row;
        });

        // Drop on empty table area → into the pane's resolved drop destination.
        table.setOnDragOver(ev -> {
            // No resolvable destination → the drop is not accepted.
            var dst = mc.resolveDropDest(state);
            Dragboard db = ev.getDragboard();
            if (dst != null && DragPayload.present(db)) {
                ev.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            ev.consume();
        });
        table.setOnDragDropped(ev -> {
            // Resolved again at drop time, not taken from the drag-over.
            var dst = mc.resolveDropDest(state);
            List<FileItem> payload = DragPayload.from(ev.getDragboard());
            if (dst == null || payload.isEmpty()) { ev.setDropCompleted(false); ev.consume(); return; }
            mc.routeDrop(ev, payload, dst, state);
            ev.consume();
        });

        table.setOnKeyPressed(ev -> mc.handleGridKey(ev, state));

        mc.installEmptyAreaMenu(table, state);

        return table;
    }
}
