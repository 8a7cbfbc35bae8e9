package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileDateRepair;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService thumbExecutor = Crash.fixedPool(SFTPService.transferPoolSize(), "fm-thumb");

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    File currentLocalDir;

    Stage primaryStage;

    final AtomicInteger pendingThumbnails = new AtomicInteger();

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));

    int activeGridPane = 1;

    private Label statusLabel;

    TextField addressBar;

    final AppChrome chrome = new AppChrome(this);

    final FileActions fileActions = new FileActions(this);

    final GridFilter filter = new GridFilter(this);

    final FolderTree tree = new FolderTree(this);

    final DragState drag = new DragState();

    private final ExecutorService webdavThumbExecutor =
            Crash.fixedPool(8, "fm-thumb-dav");
    private final ExecutorService mobileThumbExecutor =
            Crash.fixedPool(1, "fm-thumb-mobile");
    private final ExecutorService localThumbExecutor =
            Crash.fixedPool(4, "fm-thumb-local");

    void repairFileDatesAction() {
        if (!requireGate(FeatureGate::batchOperations)) return;
        PaneState pane = activePane();
        List<FileItem> selection = new ArrayList<>(pane.selected());
        // An empty selection means the whole pane. Only local regular files are kept, and the
        // method returns silently when none remain.
        List<FileItem> source = selection.isEmpty()
                ? new ArrayList<>(pane.items()) : selection;
        List<File> files = new ArrayList<>();
        for (FileItem item : source) {
            if (item != null && item.isLocal() && item.getLocalFile() != null
                    && item.getLocalFile().isFile()) files.add(item.getLocalFile());
        }
        if (files.isEmpty()) return;

        // The header names the folder of the first file only.
        File folder = files.get(0).getParentFile();
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.t("datefix.confirm.title"));
        alert.setHeaderText(Messages.t("datefix.confirm.header",
                folder == null ? "" : folder.getName()));
        Label body = new Label(Messages.t(
                selection.isEmpty() ? "datefix.confirm.count_folder"
                        : "datefix.confirm.count_selected", files.size())
                + "\n\n" + Messages.t("datefix.confirm.content"));
        body.setWrapText(true);
        body.setMaxWidth(460);
        alert.getDialogPane().setContent(body);
        ButtonType go = new ButtonType(Messages.t("datefix.confirm.ok"),
                ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(go, ButtonType.CANCEL);
        // Closing the dialog without choosing counts as cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != go) return;
        repairFileDates(files);
    }

    private void repairFileDates(List<File> files) {
        // The repair runs on a worker thread, so many files never block the FX thread. The results
        // are shown afterwards through Platform.runLater.
        executor.submit(() -> {
            int embedded = 0, filename = 0, hashDb = 0, none = 0;
            for (File file : files) {
                try {
                    switch (FileDateRepair.repair(file)) {
                        case EMBEDDED -> embedded++;
                        case FILENAME -> filename++;
                        case HASHDB -> hashDb++;
                        case NONE -> none++;
                    }
                } catch (Exception e) {
                    // A file whose repair throws is counted with those that found no date, so the
                    // four counts always add up to the number of files.
                    none++;
                }
            }
            // Final copies are needed because the counters change inside the loop and cannot be
            // captured by the lambda.
            final int fEmbedded = embedded, fFilename = filename,
                    fHashDb = hashDb, fNone = none;
            Platform.runLater(() -> {
                refreshBothPanes();
                showInfo(Messages.t("datefix.summary", fEmbedded, fFilename, fHashDb, fNone));
            });
        });
    }

    boolean showConfirmDialog(String title, String message, String detail) {
        log.debug("[confirm-dialog] title=\"{}\" header=\"{}\" body=\"{}\"",
                title, message, detail);

        Stage dialog = new Stage();
        dialog.initOwner(primaryStage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        dialog.setTitle(title);

        Label header = new Label(message);
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        header.setWrapText(true);
        header.setMaxWidth(420);

        Label body = new Label(detail);
        body.setWrapText(true);
        body.setMaxWidth(420);

        Button cancel = new Button(Messages.t("common.cancel"));
        // The confirm button carries the dialog title as its label.
        Button ok = new Button(title);
        ok.setDefaultButton(true);
        ok.setStyle("-fx-background-color: #2f6fde; -fx-text-fill: white; "
                + "-fx-background-radius: 5; -fx-border-color: transparent;");
        cancel.setCancelButton(true);

        HBox buttons = new HBox(8, cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(14, header, body, buttons);
        layout.setPadding(new Insets(20));
        layout.setMinWidth(420);

        // A one-element array lets the button handler set the result from inside a lambda.
        boolean[] result = { false };
        ok.setOnAction(event -> { result[0] = true; dialog.close(); });
        cancel.setOnAction(event -> dialog.close());
        // Closing the window counts as cancel; the result stays false.
        dialog.setOnCloseRequest(event -> { });

        dialog.setScene(new Scene(layout));
        // Focus goes to the confirm button so that Enter confirms.
        dialog.setOnShown(event -> ok.requestFocus());
        dialog.showAndWait();
        return result[0];
    }

    String hiddenContentsDeleteWarning(List<FileItem> items) {
        String filter = AppPreferences.getMediaFilterMode();
        boolean imagesOnly = "images".equals(filter);
        boolean videosOnly = "videos".equals(filter);
        int[] visited = { 0 };
        for (FileItem item : items) {
            if (item == null || !item.isDirectory()) continue;
            File dir = item.getLocalFile();
            if (dir != null && hasUnshown(dir, imagesOnly, videosOnly, visited, 0)) {
                return Messages.t("delete.unshown_any");
            }
        }
        // Null means no warning is needed.
        return null;
    }

    private static boolean hasUnshown(File dir, boolean imagesOnly, boolean videosOnly,
                                      int[] visited, int depth) {
        // The walk gives up after 50,000 entries or below 40 levels and then reports nothing
        // unshown, so a very large or very deep tree gets no warning. The counter lives in a
        // one-element array so the budget is shared by every recursive call and every selected
        // folder.
        if (visited[0] >= 50_000 || depth > 40) return false;
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (visited[0] >= 50_000) return false;
            visited[0]++;
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                if (hasUnshown(child, imagesOnly, videosOnly, visited, depth + 1)) return true;
            } else if (ImageService.isImageByType(child)) {
                // The grid lists only the folder's own top-level files. Media at depth 0 is hidden
                // only when the filter excludes its kind, while any media in a subfolder counts as
                // unshown.
                if (depth > 0 || videosOnly) return true;
            } else if (ImageService.isVideoByType(child)) {
                if (depth > 0 || imagesOnly) return true;
            } else if (isConcerningNonMedia(child)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConcerningNonMedia(File file) {
        if (isSystemOrSidecarName(file.getName())) return false;
        return !ImageService.isImageByType(file) && !ImageService.isVideoByType(file);
    }

    private static boolean isSystemOrSidecarName(String name) {
        if (name == null || name.isEmpty()) return true;
        if (name.startsWith(".")) return true;
        String lower = name.toLowerCase();
        switch (lower) {
            case "thumbs.db", "desktop.ini", "picasa.ini",
                 "zbthumbnail.info" -> { return true; }
            default -> { }
        }
        int dot = lower.lastIndexOf('.');
        // Dot-names already returned true, so this catches names with no extension, which count as
        // concerning. For example, "photo.xmp" is a sidecar, while "notes" or "report.pdf" is not.
        if (dot <= 0) return false;
        return switch (lower.substring(dot + 1)) {
            case "xmp", "aae", "thm", "pp3", "dop", "on1", "cos",
                 "nksc", "bridgesort" -> true;
            default -> false;
        };
    }

    /**
     * Moves a pane that shows a deleted folder (or a folder inside one) to the nearest
     * surviving ancestor; any other pane is reloaded in place.
     */
    void climbPaneOutOfDeleted(PaneState pane, List<File> deleted, List<FileItem> deletedRemote) {
        if (pane.remoteType == null) {
            // Grid 1 tracks its folder in currentLocalDir, while other panes track it through
            // their source dir.
            File dir = pane.id == 1 ? currentLocalDir : pane.getSourceDir();
            if (dir != null && deleted.stream().anyMatch(d -> isSameOrAncestor(d, dir))) {
                File target = nearestExistingAncestor(dir);
                if (target != null) {
                    if (pane.id == 1) openLocalDirectory(target); else loadIntoPane(target, pane);
                    return;
                }
            }
        } else if (pane.remoteProfileId != null && pane.remotePath != null) {
            // Remote panes climb to the parent of the deleted item that contains their path.
            FileItem ancestor = null;
            for (FileItem item : deletedRemote) {
                String profileId = item.getProfileId();
                String path = stripTrailingSlash(remotePathOf(item));
                if (profileId == null || !profileId.equals(pane.remoteProfileId)
                        || !remoteIsSameOrAncestor(path, pane.remotePath)) continue;
                // The shallowest deleted ancestor is the one whose parent survives.
                if (ancestor == null || path.length() < stripTrailingSlash(remotePathOf(ancestor)).length()) {
                    ancestor = item;
                }
            }
            if (ancestor != null) {
                openRemoteFolder(ancestor.getSource(), ancestor.getProfileId(),
                        parentOfRemotePath(remotePathOf(ancestor)), pane);
                return;
            }
        }
        reloadPaneInPlace(pane);
    }

    static File nearestExistingAncestor(File dir) {
        File parent = dir;
        while (parent != null && !parent.isDirectory()) parent = parent.getParentFile();
        return parent;
    }

    /** Watcher update: step out of a just-vanished folder onto its nearest surviving
     *  ancestor, clearing the preview when the pane is the active one. */
    private void leaveVanishedFolder(PaneState pane, File deleted) {
        File showing = pane.id == 1 ? currentLocalDir : pane.getSourceDir();
        // The pane leaves only when the vanished path is the exact folder it shows and that path
        // is still not a directory. A folder recreated before the event is handled keeps the pane
        // where it is.
        if (!deleted.equals(showing) || deleted.isDirectory()) return;
        File target = nearestExistingAncestor(deleted);
        if (target == null) return;
        log.info("[watch] {} is gone; grid {} shows {}", deleted, pane.id, target);
        if (pane == activePane()) clearPreview();
        if (pane.id == 1) openLocalDirectory(target); else loadIntoPane(target, pane);
        tree.syncTreeNodeToDisk(target);
        tree.syncTreeToActivePaneQuietly();
    }

    @Override
    public void selectFromClick(FileItem item, int index, PaneState owner,
                                boolean ctrlDown, boolean shiftDown) {
        if (ctrlDown) toggleSelection(item, index, owner);
        else if (shiftDown) rangeSelect(item, index, owner);
        else selectSingle(item, index, owner);
    }

    @Override
    public void selectFromClick(FileItem item, int index, PaneState owner, boolean ctrlDown) {
        if (ctrlDown) toggleSelection(item, index, owner);
        else rangeSelect(item, index, owner);
    }

    @Override
    public void routeDrop(DragEvent e, List<FileItem> items, File targetDir,
                          RemoteDest remoteDest, PaneState targetPane) {
        boolean copy = dropCopyFlag(e, items, targetDir);

        // The direct file copy or move path is used only when every item is local and the target
        // is a local folder. Any remote source or remote destination goes through the remote-aware
        // transfer.
        if (items.stream().allMatch(FileItem::isLocal) && targetDir != null) {
            List<File> files = new ArrayList<>();
            for (FileItem item : items) {
                if (item.getLocalFile() != null) files.add(item.getLocalFile());
            }
            if (!files.isEmpty()) fileActions.copyOrMoveFiles(files, targetDir, copy, targetPane);
        } else {
            fileActions.transferItemsRemoteAware(items, targetDir, remoteDest, copy, targetPane);
        }
        // The drop is marked complete even when no local files were collected.
        e.setDropCompleted(true);
    }

    @Override public void routeDrop(DragEvent e, List<FileItem> items, Object tail,
                                    PaneState targetPane) {
        // A tail that is neither a File nor a RemoteDest reaches the main overload with both
        // targets null.
        routeDrop(e, items, tail instanceof File f ? f : null,
                tail instanceof RemoteDest rd ? rd : null, targetPane);
    }

    @Override
    public void showCellMenu(Node anchor, ContextMenuEvent e, FileItem item,
                             PaneState owner, boolean thumbnailCell) {
        hideExistingContextMenus();
        if (item == null || item.isParentNav() || item.isHeader()) {
            e.consume();
            return;
        }
        // Right-clicking an unselected item first makes it the sole selection, so the menu acts on
        // what was clicked.
        if (!owner.selected().contains(item)) {
            selectSingle(item, owner.sorted().indexOf(item), owner);
        }
        List<FileItem> selected = owner.selected().isEmpty() ? List.of(item)
                : List.copyOf(owner.selected());
        ContextMenu menu = chrome.buildTrashCellMenu(selected);
        // The trash menu takes precedence. The single-item thumbnail menu is used only when at
        // most one item is selected.
        if (menu == null) {
            menu = thumbnailCell && owner.selected().size() <= 1
                    ? chrome.buildThumbnailContextMenu(item, owner)
                    : chrome.buildBatchContextMenu(owner);
        }
        menu.show(anchor, e.getScreenX(), e.getScreenY());
        e.consume();
    }

    @Override public int activeGridPaneId() { return activeGridPane; }

    @Override public AtomicInteger pendingThumbnails() { return pendingThumbnails; }

    @Override public ExecutorService thumbExecutor() { return thumbExecutor; }

    @Override
    public ExecutorService thumbExecutorFor(FileItem item) {
        // Local thumbnails use 4 threads, WebDAV 8 and mobile 1, so mobile requests run one at a
        // time. Everything else, including a null item, shares the pool sized by the SFTP transfer
        // pool size.
        if (item == null) return thumbExecutor;
        if (item.isLocal())  return localThumbExecutor;
        if (item.isWebDAV()) return webdavThumbExecutor;
        if (item.isMobile()) return mobileThumbExecutor;
        return thumbExecutor;
    }

    @Override public DragState drag() { return drag; }

    @Override
    public void openFolderItem(FileItem item, PaneState pane) {
        if (pane != null && pane == activePane()) clearPreview();
        if (item.isParentNav()) navigateBack();
        else if (item.isWebDAV())      openWebDAVFolder(item.getProfileId(), item.getWebdavPath(), pane);
        else if (item.isSFTP())        openSFTPFolder(item.getProfileId(), item.getSftpPath(), pane);
        else if (item.isDropbox())     openDropboxFolder(item.getProfileId(), item.getDropboxPath(), pane);
        else if (item.isOneDrive())    openOneDriveFolder(item.getProfileId(), item.getOneDrivePath(), pane);
        else if (item.isMobile())      openMobileFolder(item.getProfileId(), item.getMobilePath(), pane);
        else if (item.isGooglePhotos()) { /* nothing to open */ }
        else if (item.isPhotos() && item.isDirectory()) openPhotosCollection(item, pane);
        else if (item.isPhotos())      openPhotosLibrary(pane);
        else if (item.getLocalFile() != null) {
            // Grid 2 loads the folder in place, and any other pane goes through
            // openLocalDirectory.
            if (pane.id == 2) loadIntoPane(item.getLocalFile(), pane);
            else openLocalDirectory(item.getLocalFile());
        }
    }

    /** Open the virtual trash overview, counting all the given items. */
    void openTrashOverview(List<FileItem> items, PaneState pane) {
        openTrashOverview(items, items == null ? 0 : items.size(), pane);
    }

    /**
     * Open the virtual trash overview. {@code totalFound} is the count shown in the status
     * line; a negative value shows only the trash title.
     */
    void openTrashOverview(List<FileItem> items, int totalFound, PaneState pane) {
        PaneState target = pane == null ? pane1 : pane;
        // Keep the selection across the rebuild by stable key.
        Set<Object> keepKeys = new HashSet<>();
        if (target.virtualView != null && target.virtualView.isTrash()) {
            for (FileItem kept : target.selected()) keepKeys.add(StableKey.of(kept));
        }
        target.virtualView = PaneState.VirtualView.trash();
        // The list is copied so later changes to the caller's list do not reach the grid.
        List<FileItem> overview = items == null ? List.of() : List.copyOf(items);
        target.setCurrentItems(new ArrayList<>(overview));
        target.items().setAll(overview);
        target.selected().clear();
        if (!keepKeys.isEmpty()) {
            for (FileItem kept : overview) {
                if (keepKeys.contains(StableKey.of(kept))) target.selected().add(kept);
            }
        }
        // The preview is cleared only for the active grid, and only when none of the previous
        // selection survived the rebuild.
        if (target.id == activeGridPane && target.selected().isEmpty()) clearPreview();
        filter.applyGridFilter(target);
        // Only grid 1 owns the address bar.
        if (target.id == 1) addressBar.setText(Messages.t("tree.trash"));
        statusLabel.setText(totalFound < 0 ? Messages.t("tree.trash")
                : overview.isEmpty() ? Messages.t("status.trash_empty")
                : Messages.t("status.trash_items", totalFound));
        refreshTabStrip(target);
    }

    /**
     * Re-open a pane's virtual view. Returns false for a plain folder view.
     */
    boolean reopenVirtualView(PaneState pane) {
        if (pane == null || pane.virtualView == null) return false;
        switch (pane.virtualView.kind()) {
            case TRASH_OVERVIEW -> tree.reopenTrashOverview(pane);
            default -> { }
        }
        // Any non-null virtual view reports true, even a kind with no reopen handler, so callers
        // will not fall back to loading a folder.
        return true;
    }

}
