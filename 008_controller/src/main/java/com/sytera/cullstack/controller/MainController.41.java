/*
 * Drives the folder tree of a two-pane file browser. It handles keyboard, mouse and selection
 * events on the tree, builds each row's cell with its context menu and drag-and-drop handlers,
 * polls mounted volumes, and provides small toolbar popup and filter-bar helpers. A change of tree
 * selection opens the chosen folder in a pane, unless syncingTreeSelection or suppressTreeNav is
 * set or several rows are selected. A secondary-button mouse event sets suppressTreeNav until the
 * next FX event-loop turn. Drops on a local folder go through the local copy/move when every
 * dragged item is local, and through the remote-aware transfer otherwise.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Popup;

public final class MainController {
    /**
     * Its clipboard state decides whether a row's Paste Into item is enabled when the cell is
     * bound.
     */
    private final FileOperationsService fileOps = new FileOperationsService();
    /**
     * New Folder compares this with the folder it created in; on a match, pane1 is reloaded even
     * when pane1's own source directory differs.
     */
    private File currentLocalDir;
    /**
     * While true, filter-bar changes do not restart the debounce, so a value set from code does
     * not trigger a second filter pass.
     */
    private boolean syncingFilterBar;
    private final PaneState pane1 = new PaneState(1);
    /**
     * Only reloaded after tree actions when splitGridEnabled is true.
     */
    private final PaneState pane2 = new PaneState(2);
    private boolean splitGridEnabled = false;
    /**
     * Set when a tree drag starts (true if Shortcut or Shift is held) and reset to false when that
     * drag finishes.
     */
    private boolean dragWantsMove = false;
    /**
     * While true, a tree selection change does not navigate anywhere.
     */
    private boolean syncingTreeSelection = false;
    /**
     * Raised by a secondary-button mouse event and lowered on the next FX event-loop turn, so only
     * the selection change from that same right-click is ignored.
     */
    private boolean suppressTreeNav = false;
    /**
     * Gates all of the "[treedebug]" console output except the one-shot drag message.
     */
    private static final boolean TREE_DEBUG = Debug.on("treedebug");
    /**
     * Makes onTreeDragged print at most once per press; onTreePressed resets it.
     */
    private boolean treeDragLogged = false;
    /**
     * Absolute paths from the last volume poll. It starts empty, so the first poll rebuilds the
     * tree only if at least one volume is mounted.
     */
    private List<String> lastVolumePaths = List.of();
    // Clipboard/drag format carrying the app's own file items.
    private static final DataFormat FM_ITEMS_FORMAT = new DataFormat("application/x-sytera-fileitems");

    /**
     * Tree node with a null value and a display label; the cell factory detects the null value and
     * draws the label as a disabled section header.
     */
    private static final class HeaderTreeItem extends TreeItem<FileItem> {
        final String label;

        /**
         * The null value is the marker that updateItem tests to choose header rendering.
         */
        HeaderTreeItem(String label) { super(null); this.label = label; }
    }

    // Remote folder that can receive a drop; null for anything that is not a remote directory.
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        /**
         * Returns a drop target only for a directory from WebDAV, SFTP, Dropbox or OneDrive whose
         * backend path is non-null. Parent-nav and header rows, non-directories and every other
         * source yield null, and createTreeCell then attaches no remote drop handling. The path is
         * passed through stripTrailingSlash before it is stored.
         */
        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                        new RemoteDest(item.getSource(), item.getProfileId(), MainController.stripTrailingSlash(path));
                default -> null;
            };
        }
    }

    /**
     * Handles deletion and renaming from the keyboard. The event is consumed only when an action
     * runs, so arrow and other navigation keys still reach the TreeView.
     */
    private void onTreeKeyPressed(TreeView<FileItem> treeView, KeyEvent e) {
        TreeItem<FileItem> sel = treeView.getSelectionModel().getSelectedItem();
        if (sel == null || sel.getValue() == null) return;
        FileItem fileItem = sel.getValue();
        if (fileItem.isParentNav() || fileItem.isHeader()) return;                                           // guard header/parent
        // Local items need a backing File; the four writable remote sources always qualify. Mobile
        // and photo-library items are not actionable here.
        boolean hasActionable = (fileItem.isLocal() && fileItem.getLocalFile() != null)
                || fileItem.isWebDAV() || fileItem.isSFTP()
                || fileItem.isDropbox() || fileItem.isOneDrive();
        switch (e.getCode()) {
            case DELETE, BACK_SPACE -> {
                // Null tree items and header rows (null value) are dropped before deletion is
                // decided.
                java.util.List<FileItem> selected = treeView.getSelectionModel()
                        .getSelectedItems().stream()
                        .filter(t -> t != null && t.getValue() != null)
                        .map(TreeItem::getValue)
                        .toList();
                // With more than one row selected, the batch delete runs without checking
                // hasActionable for the focused row. A single row is deleted only when it is
                // actionable.
                if (selected.size() > 1) {                                                          // several folders selected: batch delete
                    handleDeleteFoldersFromTree(selected);
                    e.consume();
                } else if (hasActionable) {
                    handleDeleteFolderFromTree(fileItem);
                    e.consume();
                }
            }
            case F2 -> {                                                     // F2 renames the selected folder.
                if (hasActionable) { handleRename(fileItem); e.consume(); }
            }
            default -> { /* pass-through for navigation keys */ }
        }
    }

    /**
     * Listener on the selected item. The guards run in a fixed order: empty row, code-driven sync,
     * right-click suppression, multi-selection, and non-directory. Only a single directory that
     * passes all of them is opened.
     */
    private void onTreeSelectionChanged(TreeView<FileItem> treeView, ObservableValue<? extends TreeItem<FileItem>> obs,
            TreeItem<FileItem> old, TreeItem<FileItem> neu) {                                             // nav keeps up as user arrows through.
        if (TREE_DEBUG) {
            System.out.println("[treedebug] selectedItem CHANGED " + treeDbgItem(old)
                    + " -> " + treeDbgItem(neu)
                    + " syncing=" + syncingTreeSelection
                    + " suppress=" + suppressTreeNav
                    + " selCount=" + treeView.getSelectionModel().getSelectedItems().size());
        }
        // Header rows and cleared selections carry no FileItem and never navigate.
        if (neu == null || neu.getValue() == null) return;
        if (syncingTreeSelection) { if (TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: syncingTreeSelection"); return; }
        if (suppressTreeNav)  { if (TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: suppressTreeNav (right-click)");  return; }  // context-menu click
        // Multi-selection (e.g. ctrl-click) is for batch ops — don't auto-navigate
        // into one of the multiple items.
        if (treeView.getSelectionModel().getSelectedItems().size() > 1) {
            if (TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: multi-selection");
            return;
        }
        FileItem fileItem = neu.getValue();
        // Selecting a file in the tree does nothing; only folders open.
        if (!fileItem.isDirectory()) return;
        if (TREE_DEBUG) System.out.println("[treedebug] nav DISPATCH -> " + fileItem.getName() + " (source=" + fileItem.getSource() + ")");
        // Dispatch follows the source checks top to bottom. The photo libraries are tested before
        // the local fallback, and a local folder without a File is silently ignored.
        if (fileItem.isWebDAV())   openWebDAVFolder(fileItem.getProfileId(), fileItem.getWebdavPath());
        else if (fileItem.isSFTP())    openSFTPFolder(fileItem.getProfileId(), fileItem.getSftpPath());
        else if (fileItem.isDropbox()) openDropboxFolder(fileItem.getProfileId(), fileItem.getDropboxPath());
        else if (fileItem.isOneDrive()) openOneDriveFolder(fileItem.getProfileId(), fileItem.getOneDrivePath());
        else if (fileItem.isMobile())   openMobileFolder(fileItem.getProfileId(), fileItem.getMobilePath());
        else if (fileItem.isGooglePhotos()) openGooglePhotosLibrary(fileItem.getProfileId());
        else if (fileItem.isPhotos())   openPhotosLibrary();
        else if (fileItem.getLocalFile() != null) navigateToFolder(fileItem.getLocalFile());
    }

    /**
     * Diagnostic only; the shared logTreeMouse does the printing.
     */
    private void onTreeClicked(TreeView<FileItem> treeView, MouseEvent e)  { logTreeMouse("CLICKED",  treeView, e); }

    private void onTreeReleased(TreeView<FileItem> treeView, MouseEvent e) { logTreeMouse("RELEASED", treeView, e); }

    /**
     * Prints once per press, whether or not TREE_DEBUG is on, to show when a drag interrupts
     * JavaFX's deferred selection of an already-selected row.
     */
    private void onTreeDragged(MouseEvent e) {
        if (!treeDragLogged) {
            treeDragLogged = true;
            System.out.println("[treedebug] DRAGGED during press — if the pressed row was already selected, JavaFX cancels its deferred click-select");
        }
    }

    /**
     * Re-arms the one-shot drag message before logging the press.
     */
    private void onTreePressed(TreeView<FileItem> treeView, MouseEvent e) {  treeDragLogged = false; logTreeMouse("PRESSED", treeView, e); }

    /**
     * The flag is cleared through Platform.runLater, so it stays set while the right-click's own
     * selection change is handled and is lowered before later clicks.
     */
    private void onTreeSecondaryClick(MouseEvent e) { if (e.getButton() == MouseButton.SECONDARY) { suppressTreeNav = true; Platform.runLater(() -> suppressTreeNav = false); } }

    /**
     * Builds a reusable tree cell. Because JavaFX rebinds one cell to many rows while scrolling,
     * updateItem must fully reset styling and handlers on every call before it decides what this
     * row shows.
     */
    private TreeCell<FileItem> createTreeCell(TreeView<FileItem> treeView, TreeView<FileItem> t) {
                    return new TreeCell<FileItem>() {
                        @Override
                        protected void updateItem(FileItem item, boolean empty) {
                            super.updateItem(item, empty);
                            // Reset disable every rebind — a cell moving from a previous header back onto a real row would otherwise stay greyed out.
                            setDisable(false);
                            setStyle(null);
                            getStyleClass().remove("remote-cell");
                            // On every cell rebind: tear down any handlers left over from the previous folder…
                            setContextMenu(null);
                            // Clearing the context-menu and drag handlers stops a reused cell from
                            // acting on the FileItem it showed before.
                            setOnContextMenuRequested(null);
                            setOnDragDetected(null);
                            setOnDragOver(null);
                            setOnDragExited(null);
                            setOnDragDropped(null);
                            // Empty cells keep no text or graphic and get no handlers, because of
                            // the early return.
                            if (empty) {
                                setText(null);
                                setGraphic(null);
                                return;
                            }
                            // Section header row (null value): bold label, dimmed, non-interactive.
                            if (item == null) {
                                // A plain TreeItem with a null value falls back to the network
                                // section label.
                                String label = (getTreeItem() instanceof HeaderTreeItem ht)
                                        ? ht.label : Messages.t("tree.section.network");
                                setText(Messages.t("tree.section.format", label));
                                setGraphic(null);
                                // Disabling makes the header row non-interactive; the next rebind
                                // re-enables the cell.
                                setDisable(true);
                                if (TREE_DEBUG) System.out.println("[treedebug] cell idx=" + getIndex()
                                        + " bound as HEADER (setDisable(true)) label=" + label
                                        + " treeItemClass=" + (getTreeItem() == null ? "null" : getTreeItem().getClass().getSimpleName()));
                                setStyle("-fx-text-fill: #888;-fx-font-size: 0.85em;-fx-font-weight: bold;-fx-padding: 8 4 2 4;");
                                return;
                            }
                            setText(item.getName());
                            // The first matching source picks the glyph; local folders, and any
                            // source not listed, get the folder glyph.
                            String iconStr = item.isWebDAV() ? "🌐" : item.isSFTP() ? "🔒" : item.isDropbox() ? "📦" : item.isOneDrive() ? "📂" : item.isPhotos() ? "📷" : "📁";
                            Label iconLabel = new Label(iconStr);
                            String iconStyle = "-fx-font-size: 1em;";
                            // Local folder: ask the background scanner whether it holds media.
                            // Until that is known the icon looks normal; once known to hold
                            // none, only the icon is dimmed, so the cell stays clickable.
                            if (item.isLocal() && item.isDirectory() && !item.isParentNav()) {
                                File f = item.getLocalFile();
                                if (f != null) {
                                    // Three states: null means not yet known, so a background scan
                                    // is scheduled and the icon stays normal; false dims only the
                                    // icon to 35% opacity; true leaves it unchanged.
                                    Boolean hasMedia = HasMediaCache.get(f);
                                    if (hasMedia == null) {
                                        scheduleHasMediaScan(f);
                                    } else if (!hasMedia) {
                                        iconStyle += "-fx-opacity: 0.35;";
                                        if (TREE_DEBUG) System.out.println("[treedebug] cell idx=" + getIndex()
                                                + " dims ICON (hasMedia=false, icon-only — cell stays clickable): " + f);
                                    }
                                }
                            }
                            iconLabel.setStyle(iconStyle);
                            setGraphic(iconLabel);
                            // Remote rows get the remote-cell style class.
                            getStyleClass().remove("remote-cell");
                            if (item.isRemote()) getStyleClass().add("remote-cell");
                            // Parent-navigation rows get a name and icon but no context menu or
                            // drag handlers.
                            if (item.isParentNav()) return;

                            // "Open in new tab" — only for writable backends.
                            MenuItem miOpenInNewTab = mi("⧉", Messages.t("context.open_new_tab"));
                            // Enabled only when RemoteBackends reports the item's source as
                            // writable.
                            miOpenInNewTab.setDisable(
                                    !RemoteBackends.isWritable(item.getSource()));
                            miOpenInNewTab.setOnAction(e -> openItemInNewTab(item, activePane()));

                            MenuItem miNewFolder = mi("⊕", Messages.t("tree.context.new_folder"));
                            MenuItem miCut       = mi("✂", Messages.t("tree.context.cut"));
                            MenuItem miCopy      = mi("⎘", Messages.t("tree.context.copy"));
                            MenuItem miPasteInto = mi("⇲", Messages.t("tree.context.paste_into"));
                            MenuItem miCopyTo    = mi("⇨", Messages.t("tree.context.copy_to"));
                            MenuItem miMoveTo    = mi("↪", Messages.t("tree.context.move_to"));
                            MenuItem miRename    = mi("✎", Messages.t("tree.context.rename_folder"));
                            MenuItem miDelete    = mi("✕", Messages.t("tree.context.delete_folder"));

                            // New folder only under a local folder; cut/copy/paste/move/delete
                            // need a local or remote target.
                            final boolean isLocal = item.isLocal() && item.getLocalFile() != null;
                            // This is the same test as isLocal. New Folder additionally requires
                            // the item to be a directory.
                            final boolean isLocalDir = item.isLocal()
                                    && item.getLocalFile() != null;
                            final boolean hasTarget = isLocal || item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive();
                            miNewFolder.setDisable(!isLocalDir || !item.isDirectory());
                            miCut.setDisable(!hasTarget);
                            miCopy.setDisable(!hasTarget);
                            // The clipboard is checked when the cell is bound, not when the menu
                            // opens, so the item's enabled state reflects the clipboard at bind
                            // time.
                            miPasteInto.setDisable(!hasTarget || !fileOps.hasClipboard());
                            // Copy To accepts any item that isRemote reports as remote, while the
                            // other edit actions accept only the four listed remote sources.
                            miCopyTo.setDisable(!isLocalDir && !item.isRemote());
                            miMoveTo.setDisable(!hasTarget);
                            miDelete.setDisable(!hasTarget);
                            final File targetDir = isLocal ? item.getLocalFile() : null;

                            // After the folder is created, the tree node is refreshed. Pane1 is
                            // reloaded if it shows this folder (by source directory or
                            // currentLocalDir). Pane2 is reloaded only in split mode when it shows
                            // the same folder.
                            miNewFolder.setOnAction(e -> {
                                if (targetDir == null) return;
                                handleNewFolder(targetDir, () -> {
                                    refreshTreeNodeFor(targetDir);
                                    // Refresh whichever pane currently lives at this folder.
                                    File d = targetDir;
                                    if (Objects.equals(pane1.getSourceDir(), d) || Objects.equals(currentLocalDir, d)) {
                                        reloadPaneInPlace(pane1);
                                    }
                                    if (splitGridEnabled && Objects.equals(pane2.getSourceDir(), d)) {
                                        reloadPaneInPlace(pane2);
                                    }
                                });
                            });
                            miCut.setOnAction(e -> handleCut(item));
                            miCopy.setOnAction(e -> handleCopy(item));
                            miPasteInto.setOnAction(e -> handlePasteInto(item, activePane()));
                            miCopyTo.setOnAction(e -> handleCopyTo(item));
                            miMoveTo.setOnAction(e -> handleMove(item));
                            miRename.setOnAction(e -> handleRename(item));
                            miDelete.setOnAction(e -> handleDeleteFolderFromTree(item));

                            // ⊟ Compress to ZIP, for local folders when the licence tier allows it.
                            MenuItem miZip = mi("⊟", Messages.t("context.compress"));
                            // The binding is recomputed whenever the licence tier changes, so the
                            // item is enabled or disabled without the cell being rebound.
                            miZip.disableProperty().bind(Bindings
                                    .createBooleanBinding(
                                            () -> !isLocal || !FeatureGate.zipCompress(),
                                            LicenseService.get().tierProperty()));
                            miZip.setOnAction(e -> compressSelectionToZip(List.of(item)));

                            // ⓘ Info. Always available.
                            MenuItem miInfo = mi("ⓘ", Messages.t("context.info"));
                            miInfo.setOnAction(e -> showInfoDialog(item));

                            MenuItem miAddToFav;
                            // The favourite state is read when the cell is bound. For example, a
                            // path already in the favourites list shows the remove label, and
                            // choosing it removes the path and refreshes the favourites panel.
                            if (isLocal && item.getLocalFile() != null) {
                                String path = item.getLocalFile().getAbsolutePath();
                                boolean canonical = AppPreferences.getFavoritePaths().contains(path);
                                miAddToFav = mi(canonical ? "☆" : "★",
                                        Messages.t(canonical
                                                ? "tree.context.remove_favorite"
                                                : "tree.context.add_favorite"));
                                miAddToFav.setOnAction(e -> {
                                    if (canonical) AppPreferences.removeFavoritePath(path);
                                    else AppPreferences.addFavoritePath(path);
                                    refreshFavoritesPanel();
                                });
                            } else {
                                // Non-local rows get a disabled Add Favorite entry, so the menu
                                // layout stays the same.
                                miAddToFav = mi("★", Messages.t("tree.context.add_favorite"));
                                miAddToFav.setDisable(true);
                            }

                            ContextMenu menu = new ContextMenu(
                                    miOpenInNewTab, new SeparatorMenuItem(),
                                    miNewFolder, new SeparatorMenuItem(),
                                    miCut, miCopy, miPasteInto, new SeparatorMenuItem(),
                                    miCopyTo, miMoveTo, new SeparatorMenuItem(),
                                    miRename, miDelete, new SeparatorMenuItem(),
                                    miAddToFav, new SeparatorMenuItem(),
                                    miZip, miInfo
                            );

                            // Right-click: with a multi-selection that includes this row,
                            // offer the batch menu; otherwise this folder's own menu.
                            setOnContextMenuRequested(e -> {
                                // Other open context menus are closed first, so only one menu is
                                // ever visible.
                                hideExistingContextMenus();
                                ObservableList<TreeItem<FileItem>> multi =
                                        treeView.getSelectionModel().getSelectedItems();
                                // The batch menu is shown only when several rows are selected and
                                // this row is one of them. For example, with three rows selected,
                                // right-clicking one of them builds the batch menu from those
                                // three values, while right-clicking an unselected row shows this
                                // folder's own menu.
                                ContextMenu shown = (multi.size() > 1 && multi.contains(getTreeItem()))
                                        ? buildTreeBatchContextMenu(multi.stream()
                                                .filter(t -> t != null && t.getValue() != null)
                                                .map(TreeItem::getValue)
                                                .toList())
                                        : menu;
                                shown.show(this, e.getScreenX(), e.getScreenY());
                                e.consume();
                            });

                            // Local folders and remote (WebDAV/SFTP/Dropbox/OneDrive) folders
                            // can be dragged from the tree and accept drops.
                            final File dragSource = (item.isDirectory()
                                    && !item.isParentNav()
                                    && !item.isHeader()
                                    && item.isLocal()
                                    && item.getLocalFile() != null
                                    && item.getLocalFile().isDirectory())
                                    ? item.getLocalFile() : null;
                            // Checked only when the row is not a local drag source, so no row gets
                            // both a local and a remote destination.
                            final RemoteDest remoteTarget = (dragSource == null)
                                    ? RemoteDest.fromItem(item) : null;
                            if (dragSource != null || remoteTarget != null) {
                                setOnDragDetected(e -> {
                                    // Only a primary-button drag starts a transfer.
                                    if (e.getButton() != MouseButton.PRIMARY) return;
                                    // Shortcut or Shift held when the drag starts asks for a move.
                                    dragWantsMove = e.isShortcutDown() || e.isShiftDown();
                                    Dragboard db = this.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                                    ClipboardContent cc = new ClipboardContent();
                                    // Only this row's item goes on the dragboard, in the app's own
                                    // item format.
                                    writeDragItems(cc, java.util.List.of(item));
                                    db.setContent(cc);
                                    e.consume();
                                });
                                setOnDragDone(e -> dragWantsMove = false);
                                final TreeCell<FileItem> self = this;
                                setOnDragOver(e -> {
                                    Dragboard db = e.getDragboard();
                                    // Accepts a drag carrying either the app's item format or
                                    // plain files from the system, and tints the row green while
                                    // it hovers.
                                    if (db.hasContent(FM_ITEMS_FORMAT) || db.hasFiles()) {
                                        e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                                        self.setStyle("-fx-background-color: rgba(67,160,71,0.30);");
                                    }
                                    e.consume();
                                });
                                // Clears the hover tint when the drag leaves without dropping.
                                setOnDragExited(e -> self.setStyle(""));
                                setOnDragDropped(e -> {
                                    self.setStyle("");
                                    List<FileItem> items = dragboardItems(e.getDragboard());
                                    // A dragboard that yields no items reports the drop as not
                                    // completed, so the source does not treat it as a move.
                                    if (items.isEmpty()) {
                                        e.setDropCompleted(false);
                                        e.consume();
                                        return;
                                    }
                                    // dropCopyFlag decides between copy and move from the event,
                                    // the items and whether the target is local. The active pane
                                    // is handed on as the pane affected by the transfer.
                                    boolean copy = dropCopyFlag(e, items, dragSource);
                                    PaneState dst = activePane();
                                    if (dragSource != null) {
                                        // All-local drops go through the local copy/move;
                                        // anything else takes the remote-aware path.
                                        if (items.stream().allMatch(FileItem::isLocal)) {
                                            List<File> sources = new ArrayList<>();
                                            for (FileItem it : items) {
                                                if (it.getLocalFile() != null) sources.add(it.getLocalFile());
                                            }
                                            copyOrMoveFiles(sources, dragSource, copy, dst);
                                        } else {
                                            transferItemsRemoteAware(items, dragSource, null, copy, dst);
                                        }
                                    } else {
                                        transferItemsRemoteAware(items, null, remoteTarget, copy, dst);
                                    }
                                    // Reported as completed once the transfer call returns, so the
                                    // drag source sees a successful drop.
                                    e.setDropCompleted(true);
                                    e.consume();
                                });
                            }
                        }
                    };
    }

    /**
     * Timer tick: the tree is rebuilt only when the ordered list of mounted volume paths differs
     * from the last snapshot, so an unchanged set costs no rebuild.
     */
    private void onVolumePollTick(ActionEvent e) {
        List<String> snap = listMountedVolumes().stream()
                .map(File::getAbsolutePath)
                .toList();
        if (!snap.equals(lastVolumePaths)) {
            lastVolumePaths = snap;
            rebuildFolderTree();
        }
    }

    /**
     * Toggles the popup: a second click hides it. Before showing, beforeShow runs so that the
     * content is prepared, then the popup opens in screen coordinates at the button's left edge, 4
     * px below its bottom.
     */
    private static void onToolPopupButtonClicked(Popup popup, Runnable beforeShow, Button btn, ActionEvent e) {
        if (popup.isShowing()) {
            popup.hide();
            return;
        }
        beforeShow.run();
        Bounds b = btn.localToScreen(btn.getBoundsInLocal());
        popup.show(btn, b.getMinX(), b.getMaxY() + 4);
    }

    private static void onReopenDialogClicked(FileOpProgressDialog dialog, Popup popup, ActionEvent e) {
        // The dialog is reopened before the popup that launched it is hidden.
        dialog.reopen();
        popup.hide();
    }

    /**
     * Uses the same colour and weight as styleButtonHover.
     */
    private static void styleButtonActive(Button btn, ActionEvent e) { btn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;"); }

    /**
     * A lighter blue than the active and hover styles marks the idle state.
     */
    private static void styleButtonIdle(Button btn, ActionEvent e) { btn.setStyle("-fx-text-fill: #bcdcff; -fx-font-weight: bold;"); }

    private static void styleButtonHover(Button btn, ActionEvent e) { btn.setStyle("-fx-text-fill: #4a9eff; -fx-font-weight: bold;"); }

    /**
     * Each change restarts the pause timer, so a burst of edits triggers one filter pass after the
     * input goes quiet. Changes made while syncingFilterBar is set are ignored.
     */
    private void onFilterBarTextChanged(PauseTransition filterDebounce, ObservableValue<? extends Number> v, Number o, Number n) {
        if (syncingFilterBar) return;
        filterDebounce.playFromStart();
    }
}
