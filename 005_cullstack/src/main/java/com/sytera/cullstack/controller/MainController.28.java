package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.Transfers;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the interactive UI of the main window.
 */
public final class MainController implements CellHost {

    /**
     * Outcome of the "Copy to…" / "Move to…" destination picker. Exactly
     * one of {@code localDir} / {@code remoteDir} is non-null depending
     * on what the user selected.
     */
    record PickedDestination(File localDir, RemoteDest remoteDir) {
        static PickedDestination ofLocal(File f) {
            return new PickedDestination(f, null);
        }
        static PickedDestination ofRemote(RemoteDest r) {
            return new PickedDestination(null, r);
        }
    }

    /**
     * Conflict-resolution context threaded through a transfer walk.
     * Holds the "apply to all" memory ({@code remembered}), the Skip-All flag
     * that aborts the whole op, and the shared counters that keep per-entry
     * progress across nested folders. {@code createdDests} records
     * every destination path the op itself has created.
     */
    record TransferConflictCtx(
            java.util.concurrent.atomic.AtomicReference<ConflictAction> remembered,
            Object lock,
            AtomicBoolean cancelAll,
            AtomicInteger skippedCount,
            int total,
            java.util.concurrent.atomic.AtomicInteger processed,
            FileOpProgressDialog progress,
            boolean explicit,
            java.util.Set<String> createdDests,
            java.util.Map<FileItem, long[]> folderStats,
            TransferLedger ledger,
            AtomicInteger depth,
            Map<String, List<FileItem>> listings,
            AtomicInteger row,
            AtomicLong rowBytes) {}

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Long-lived executor used for blocking filesystem / network work
     * triggered by the UI.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    File currentLocalDir;

    /** Connected services, keyed by profile id. */
    final java.util.Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    final java.util.Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    final java.util.Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    final java.util.Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();

    Stage primaryStage;

    /** Folder tree of the main window. */
    final FolderTree tree = new FolderTree(this);

    /**
     * True while the folder picker is open; a second {@link #pickAnyFolder}
     * call returns null meanwhile.
     */
    private boolean folderPickerOpen = false;

    /** Deletes the remote folder at {@code dest} if it holds no real entries. */
    private void removeRemoteFolderIfEmpty(RemoteDest dest) throws Exception {
        RemoteAdapter backend = adapterFor(dest.source(), dest.profileId());
        if (backend == null) return;
        // A missing folder is treated as already removed.
        if (!backend.exists(dest.path())) return;
        // Parent-navigation and header rows don't count as content.
        for (FileItem child : backend.listFiles(dest.path())) {
            // Any real child keeps the folder, and listing stops at the first one.
            if (!child.isParentNav() && !child.isHeader()) return;
        }
        backend.deleteFile(dest.path());
    }

    private void deleteRemoteIfPresent(RemoteDest dest, String path) throws Exception {
        RemoteAdapter backend = adapterFor(dest.source(), dest.profileId());
        if (backend == null) return;
        // An absent path is a no-op rather than an error.
        if (!backend.exists(path)) return;
        backend.deleteFile(path);
    }

    /**
     * Compares a downloaded file's length with the source size; on a
     * mismatch the partial file is removed and the transfer fails.
     */
    private void verifyTransferredSize(FileItem item, File file) throws IOException {
        // If the source size can't be read, the check is skipped rather than failing the transfer.
        long expected;
        try {
            expected = item.getSize();
        } catch (Exception e) {
            return;
        }
        // A zero or negative size counts as unknown, and directories are never compared.
        if (expected > 0L && !item.isDirectory()) {
            long actual = file.length();
            if (actual != expected) {
                file.delete();
                throw new IOException(item.getName() + ": incomplete transfer (" + actual + " of " + expected
                        + " bytes) \u2014 source not deleted");
            }
        }
    }

    /**
     * Compares the remote size of an upload with the local length; on a
     * mismatch the remote copy is removed and the transfer fails.
     * Unknown sizes are not checked.
     */
    private void verifyUploadedSize(File file, RemoteDest dest, String remotePath) throws Exception {
        long localSize = file.length();
        // Empty local files are not checked, since a zero remote size couldn't be told apart from
        // "unknown".
        if (localSize <= 0L) return;
        RemoteAdapter backend = adapterFor(dest.source(), dest.profileId());
        if (backend == null) return;
        long remoteSize;
        try {
            remoteSize = backend.sizeOf(remotePath);
        } catch (Exception e) {
            return;
        }
        // Backends that report 0 or a negative size are treated as unable to report size.
        if (remoteSize <= 0L) return;
        if (remoteSize != localSize) {
            // Cleanup failure is swallowed so that the size mismatch is the error that propagates.
            try {
                backend.deleteFile(remotePath);
            } catch (Exception ignored) {}
            throw new IOException(file.getName() + ": upload incomplete (" + remoteSize + " of " + localSize
                    + " bytes) \u2014 source not deleted");
        }
    }

    private void downloadOne(FileItem item, File target) throws Exception {
        downloadOne(item, target, null);
    }

    /** Stop signal for a transfer: Skip-All or a cancelled progress dialog. */
    private static BooleanSupplier stopOf(TransferConflictCtx ctx) {
        // Re-evaluated on every call, so a Skip-All or dialog cancel takes effect mid-transfer.
        return () -> ctx.cancelAll().get() || ctx.progress().isCancelled();
    }

    private void downloadOne(FileItem item, File target, BooleanSupplier stop) throws Exception {
        // The adapter is tried first, then mobile, then Photos. Items matching none of these
        // produce no file and no error.
        RemoteAdapter backend = adapterFor(item);
        if (backend != null) {
            String remotePath = RemoteBackends.pathOf(item);
            Transfers.intoFile(target, tmp -> backend.downloadFile(remotePath, tmp, stop));
            return;
        }
        if (item.isMobile()) {
            Transfers.intoFile(target,
                    tmp -> MobileDevices.get().downloadFile(item.getProfileId(), item.getMobilePath(), tmp));
            return;
        }
        // The stop signal reaches only the adapter branch; mobile and Photos downloads cannot be
        // interrupted by it.
        if (item.isPhotos()) {
            PhotosService.getShared().exportToFile(item.getPhotosAssetId(), target);
        }
    }

    private void uploadOne(File file, RemoteDest dest, String remotePath) throws Exception {
        RemoteAdapter backend = adapterFor(dest.source(), dest.profileId());
        // With no adapter for the destination, the upload silently does nothing.
        if (backend != null) {
            backend.uploadFile(remotePath, file);
        }
    }

    private void deleteRemoteFile(FileItem item) throws Exception {
        RemoteAdapter backend = adapterFor(item);
        if (backend != null) {
            backend.deleteFile(RemoteBackends.pathOf(item));
            return;
        }
        // Reached only when no adapter serves the item. Photos, Google Photos and USB items refuse
        // with a localized error, and anything else is left alone.
        if (item.isPhotos()) {
            throw new IOException(Messages.t("error.move_out_of_photos"));
        }
        if (item.isGooglePhotos()) {
            throw new IOException(Messages.t("error.google_photos_read_only"));
        }
        if (item.isMobile()) {
            throw new IOException(Messages.t("error.usb_copy_only"));
        }
    }

    private void deleteRecursively(FileItem item) throws Exception {
        if (item.isLocal() && item.getLocalFile() != null) {
            File root = item.getLocalFile();
            // Deepest entries first so every directory is empty when deleted.
            try (Stream<Path> walk = Files.walk(root.toPath())) {
                // Reverse ordering puts every path after its own children, because a path sorts
                // before anything it prefixes. This way each directory is already empty when its
                // turn comes. Individual delete results are ignored; success is judged by the root
                // check below.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            if (root.exists()) {
                throw new IOException(root.getAbsolutePath());
            }
        } else if (item.isRemote()) {
            RemoteAdapter backend = adapterFor(item);
            // Backends that can't delete a folder in one call get an explicit tree walk, and the
            // () -> false stop signal means it never stops early. Files, and folders on
            // native-deleting backends, go through deleteRemoteFile.
            if (backend != null && item.isDirectory() && !backend.deletesFoldersNatively()) {
                TrashService.deleteRemoteTree(backend, RemoteBackends.pathOf(item), () -> false, null);
                return;
            }
            deleteRemoteFile(item);
        }
    }

    /**
     * Modal picker over the home folder, the filesystem roots and mounted
     * volumes, iCloud Photos and every connected remote. Returns the picked
     * folder on OK, or null on cancel or when a picker is already open.
     */
    @SuppressWarnings("unchecked")
    PickedDestination pickAnyFolder(String title, File defaultSelectLocal, RemoteDest defaultSelectRemote) {
        // showAndWait runs a nested event loop, so UI events can call this again while a picker is
        // open. This flag makes those calls return null instead of stacking modals.
        if (folderPickerOpen) return null;

        Stage modal = new Stage();
        modal.initOwner(primaryStage);
        modal.initModality(Modality.APPLICATION_MODAL);
        modal.setTitle(title);

        // ── Tree view ────────────────────────────────────────────────────
        TreeView<FileItem> treeView = new TreeView<>();
        treeView.setShowRoot(false);
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override protected void updateItem(FileItem fi, boolean empty) {
                super.updateItem(fi, empty);
                setText(empty || fi == null ? null : fi.getName());
                setGraphic(null);
            }
        });

        // Hidden virtual root: home folder, other roots/volumes, iCloud
        // Photos, then one node per connected remote.
        TreeItem<FileItem> treeRoot = new TreeItem<>(); // virtual root
        {
            // Home folder → tree expands through to the folder the
            // caller is currently viewing.
            File home = new File(System.getProperty("user.home"));
            AnyFolderPickerTreeItem hi = new AnyFolderPickerTreeItem(FileItem.ofLocal(home), this);
            hi.setExpanded(true);
            treeRoot.getChildren().add(hi);
        }
        // Filesystem roots and mounted volumes other than home.
        {
            // A LinkedHashSet drops volumes that are both filesystem roots and mounted volumes,
            // while keeping roots first.
            LinkedHashSet<File> volumes = new LinkedHashSet<>();
            File[] fs = File.listRoots(); if (fs != null) Collections.addAll(volumes, fs);
            volumes.addAll(MainController.listMountedVolumes());
            File home = new File(System.getProperty("user.home"));
            for (File v : volumes) {
                if (v == null || !v.isDirectory()) continue;
                // Home is already the first node. Skipping it here keeps it unique and keeps index
                // 0 as home, which the local pre-selection below relies on.
                if (v.equals(home)) continue;
                treeRoot.getChildren().add(new AnyFolderPickerTreeItem(FileItem.ofLocal(v), this));
            }
        }
        if (PhotosService.isAvailable()) {
            treeRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofPhotosAlbum(Messages.t("sidebar.icloud_photos"), null, "folder", 0L), this));
        }
        // Remote roots — one per connected source.
        ConnectionStore ps2 = ConnectionStore.get();
        // Remote roots follow map iteration order, one node per connected profile, labelled
        // through profileLabel with the backend name as fallback.
        for (String pid : webDAVServices.keySet()) {
            String label = profileLabel(ps2, pid, "WebDAV");
            treeRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofWebDAV(label, "/", true, pid), this));
        }
        for (String pid : sftpServices.keySet()) {
            String label = profileLabel(ps2, pid, "SFTP");
            treeRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofSFTP(label, "/", true, pid), this));
        }
        for (String pid : dropboxServices.keySet()) {
            String label = profileLabel(ps2, pid, "Dropbox");
            treeRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofDropbox(label, "/", true, pid), this));
        }
        for (String pid : oneDriveServices.keySet()) {
            String label = profileLabel(ps2, pid, "OneDrive");
            treeRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofOneDrive(label, "/", true, pid), this));
        }
        treeView.setRoot(treeRoot);

        // Expand the matching root when a default destination is supplied.
        // For local: expand home, then navigate down to the target path.
        // For remote: expand the matching profile root and walk down to
        // the target path incrementally — every level that isn't yet
        // loaded has to wait on a background fetch, so we hook
        // each level's children-list listener and continue when the next
        // level appears (or give up after a 5 s deadline).
        if (defaultSelectRemote != null) {
            TreeItem<FileItem> wantedRoot = null;
            for (TreeItem<FileItem> r : treeRoot.getChildren()) {
                FileItem fi = r.getValue();
                if (fi == null) continue;
                // Sources are enum constants, so identity comparison is enough. The default
                // destination's profile id must be non-null.
                if (fi.getSource() != defaultSelectRemote.source()) continue;
                if (!defaultSelectRemote.profileId().equals(fi.getProfileId())) continue;
                wantedRoot = r;
                break;
            }
            if (wantedRoot != null) {
                walkRemoteAsync(treeView, wantedRoot, defaultSelectRemote.path());
            }
        }
        if (defaultSelectLocal != null && defaultSelectLocal.isDirectory()) {
            // Index 0 is always the home node, added first above.
            TreeItem<FileItem> expandCursor = treeRoot.getChildren().get(0);
            // Walk down from the home node along the target's path
            // relative to home.
            String home = new File(System.getProperty("user.home")).getAbsolutePath();
            String target = defaultSelectLocal.getAbsolutePath();
            if (target.startsWith(home)) {
                String rel = target.substring(home.length());
                // For example, home "/Users/a" and target "/Users/a/Docs/x" give rel "Docs/x" and
                // the segments Docs, x.
                if (rel.startsWith(File.separator)) rel = rel.substring(1);
                if (!rel.isEmpty()) {
                    expandCursor.setExpanded(true);
                    for (String seg : rel.split(java.util.regex.Pattern.quote(File.separator))) {
                        TreeItem<FileItem> match = null;
                        for (TreeItem<FileItem> ch : expandCursor.getChildren()) {
                            FileItem fi = ch.getValue();
                            if (fi != null && seg.equals(fi.getName())) { match = ch; break; }
                        }
                        // Stops at the first segment not found among the loaded children, and the
                        // deepest match so far is selected.
                        if (match == null) break;
                        match.setExpanded(true);
                        expandCursor = match;
                    }
                }
            }
            // A target outside home leaves the cursor on the home node itself.
            selectAndScroll(treeView, expandCursor);
        }

        // OK / Cancel / New Folder buttons
        Button okBtn = new Button(Messages.t("common.ok"));
        Button cancelBtn = new Button(Messages.t("common.cancel"));
        okBtn.setDefaultButton(true);
        cancelBtn.setCancelButton(true);

        // Recomputed only when the selection changes.
        okBtn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<FileItem> sel = treeView.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) return true;
            // iCloud Photos smart albums aren't valid destinations for
            // copy/move — disable OK for those.
            FileItem fi = sel.getValue();
            return fi.isPhotos() && fi.isPhotosSmartAlbum();
        }, treeView.getSelectionModel().selectedItemProperty()));

        // "New Folder" lives at the bottom alongside Cancel/OK in the
        // picker. Disabled unless the selected node is a local or remote
        // picker item. Creates the new dir inside the selected parent.
        Button newFolderBtn = new Button(Messages.t("dialog.new_folder.title"));
        newFolderBtn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<FileItem> sel = treeView.getSelectionModel().getSelectedItem();
            // This check also guarantees the cast in the action handler below succeeds.
            if (!(sel instanceof AnyFolderPickerTreeItem)) return true;
            if (sel.getValue() == null) return true;
            // iCloud Photos nodes can't accept new dirs.
            if (sel.getValue().isPhotos()) return true;
            return !sel.getValue().isLocal() && !sel.getValue().isRemote();
        }, treeView.getSelectionModel().selectedItemProperty()));
        newFolderBtn.setOnAction(e -> pickerNewFolder(modal, treeView,
                (AnyFolderPickerTreeItem) treeView.getSelectionModel().getSelectedItem()));

        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        HBox btnRow = new HBox(8, newFolderBtn, sp, cancelBtn, okBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(10, treeView, btnRow);
        content.setPadding(new Insets(14));
        VBox.setVgrow(treeView, Priority.ALWAYS);

        // Result holder
        final PickedDestination[] result = { null };
        // Closes only for an existing local directory or a remote directory. Anything else,
        // including Photos albums or a null RemoteDest, leaves the dialog open with no result.
        Runnable commit = () -> {
            TreeItem<FileItem> sel = treeView.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) { return; }
            FileItem fi = sel.getValue();
            if (fi.isLocal() && fi.getLocalFile() != null && fi.getLocalFile().isDirectory()) {
                result[0] = PickedDestination.ofLocal(fi.getLocalFile());
                modal.close();
            } else if (fi.isRemote() && fi.isDirectory()) {
                RemoteDest rd = RemoteDest.fromItem(fi);
                if (rd != null) { result[0] = PickedDestination.ofRemote(rd); modal.close(); }
            }
            // iCloud Photos smart albums: not valid destinations.
        };
        okBtn.setOnAction(e -> commit.run());
        cancelBtn.setOnAction(e -> modal.close());

        // Double-click commits.
        treeView.setOnMouseClicked(ev -> {
            if (ev.getButton() == MouseButton.PRIMARY && ev.getClickCount() == 2) commit.run();
        });

        Scene scene = new Scene(content, 480, 520);
        // An event filter runs before the tree view's own key handling, so Escape closes the
        // dialog even while the tree has focus.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) { modal.close(); ev.consume(); }
        });
        modal.setScene(scene);

        // Mark a picker open for the duration of the modal.
        folderPickerOpen = true;
        // The finally block clears the flag even if the modal throws, so the picker can always be
        // opened again.
        try {
            modal.showAndWait();
        } finally {
            folderPickerOpen = false;
        }
        // Null after Cancel, Escape or closing the window.
        return result[0];
    }

    /**
     * "New Folder" handler for {@link #pickAnyFolder}. Prompts for a
     * name, creates the dir on the source backing {@code parentItem}
     * (local File or remote profile), and refreshes the picker tree
     * so the new folder appears.
     */
    private void pickerNewFolder(Stage owner, TreeView<FileItem> treeView,
                                 AnyFolderPickerTreeItem parentItem) {
        FileItem parentFi = parentItem.getValue();
        TextInputDialog dlg = new TextInputDialog(Messages.t("dialog.new_folder.title"));
        dlg.initOwner(owner);
        dlg.setTitle(Messages.t("dialog.new_folder.title"));
        dlg.setHeaderText(null);
        dlg.setContentText(Messages.t("dialog.new_folder.prompt"));
        // Cancel yields an empty string, and whitespace-only names trim to empty, so both stop
        // here.
        String name = dlg.showAndWait()
                .map(String::trim)
                .orElse("");
        if (name.isEmpty()) return;

        if (parentFi.isLocal() && parentFi.getLocalFile() != null) {
            File parent = parentFi.getLocalFile();
            File target = uniqueChildDir(parent, name);
            // mkdir fails when the name already exists or the parent is gone. No refresh happens
            // in that case.
            if (!target.mkdir()) {
                showError(Messages.t("error.could_not_create_folder"));
                return;
            }
            // Refresh the parent node's children to show the new
            // folder, then re-select it so the user can verify.
            parentItem.reloadAndSelect(treeView, target.getName());
            // Keep the main panes in sync if the create landed in
            // their current dir.
            if (parentFi.getLocalFile().equals(currentLocalDir)) refreshBothPanes();
            tree.refreshTreeNodeFor(parentFi.getLocalFile());
            return;
        }
        // Remote — run the network call off-thread so the UI
        // stays responsive on slow servers.
        RemoteAdapter backend = adapterFor(parentFi);
        if (backend == null) {
            showError(Messages.t("trash.empty_not_connected"));
            return;
        }
        String parentPath = RemoteBackends.pathOf(parentFi);
        // Existence probing and folder creation run on the worker pool. Tree updates go back
        // through Platform.runLater, since nodes may only change on the FX thread.
        executor.submit(() -> {
            try {
                String finalName = name;
                // Pick a non-colliding name; if probing fails, fall back
                // to the typed name.
                try {
                    int n = 1;
                    // Suffixes count up from 1: with "New" taken, the candidates are "New (1)",
                    // then "New (2)", and so on.
                    while (backend.exists(joinRemote(parentPath, finalName))) {
                        finalName = name + " (" + (n++) + ")";
                    }
                } catch (Exception ignored) {
                    finalName = name;
                }
                backend.createFolder(joinRemote(parentPath, finalName));
                // finalName is reassigned in the loop, so the lambda needs an effectively final
                // copy.
                final String chosenName = finalName;
                Platform.runLater(() -> {
                    parentItem.reloadAndSelect(treeView, chosenName);
                    // Refresh the main tree too.
                    tree.refreshRemoteTreeNode(parentFi.getSource(), parentFi.getProfileId(), parentPath);
                });
            } catch (Exception ex) {
                log.error("[picker] new folder failed: " + ex.getMessage());
                Platform.runLater(() -> showError(Messages.t("error.could_not_create_folder")));
            }
        });
    }

    /** Scroll the picker so {@code target} is visible and selected. */
    private static <T> void selectAndScroll(TreeView<T> tv, TreeItem<T> target) {
        if (target == null) return;
        tv.getSelectionModel().select(target);
        // The row is read one pulse later, after the pending expansion and selection changes. A
        // row of -1 means the item isn't visible, and nothing scrolls.
        Platform.runLater(() -> {
            int row = tv.getRow(target);
            if (row >= 0) {
                tv.scrollTo(row);
                tv.getFocusModel().focus(row);
            }
        });
    }

    /**
     * Walk down a remote tree to {@code targetPath}, expanding each
     * level as its children become available. Because remote listings
     * are loaded lazily, at any given frame only the direct children of
     * {@code start} may be present — so we anchor on the children-list
     * listener and keep advancing as each level hydrates. The walk is
     * bounded by a 5-second deadline; whatever depth is reached at that
     * point is selected.
     */
    private void walkRemoteAsync(TreeView<FileItem> treeView,
                                  TreeItem<FileItem> start,
                                  String targetPath) {
        // Leading and doubled slashes are dropped, so "/a//b/" descends a, then b. An empty or
        // root path selects start at once.
        if (targetPath == null) targetPath = "";
        // Normalise leading slashes.
        while (targetPath.startsWith("/")) targetPath = targetPath.substring(1);
        // Build the segments we want to descend.
        java.util.Deque<String> segs = new java.util.ArrayDeque<>();
        if (!targetPath.isEmpty()) {
            for (String s : targetPath.split("/")) {
                if (!s.isEmpty()) segs.add(s);
            }
        }
        // One 5 s budget for the whole walk, measured from its start.
        final long deadline = System.currentTimeMillis() + 5_000;
        // Lambdas can only capture effectively final locals, so single-element arrays hold the
        // moving cursor and the self-referencing step, letting both be reassigned and recursed
        // through.
        final TreeItem<FileItem>[] cursorRef = new TreeItem[] { start };
        // Recursive step. Closure runs once `cursor`'s children are
        // populated (or the deadline expires).
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            // The deadline is checked only when a step starts; a level still waiting on its
            // listener is re-entered only once real children arrive.
            if (System.currentTimeMillis() > deadline) {
                // Out of patience — anchor at the deepest matched
                // cursor so the user at least sees partial progress.
                selectAndScroll(treeView, cursorRef[0]);
                return;
            }
            if (segs.isEmpty()) {
                selectAndScroll(treeView, cursorRef[0]);
                return;
            }
            TreeItem<FileItem> cursor = cursorRef[0];
            // Children with a null value are placeholders; wait for at
            // least one real child before matching.
            boolean hasReal = cursor.getChildren().stream().anyMatch(c -> c.getValue() != null);
            // Expand so the lazy fetch is kicked off.
            cursor.setExpanded(true);
            Runnable advance = () -> {
                // Peek rather than poll, so a segment is consumed only after it matches; a miss
                // leaves the queue as it is and anchors at the current level.
                String currentSeg = segs.peekFirst();
                TreeItem<FileItem> match = null;
                for (TreeItem<FileItem> ch : cursor.getChildren()) {
                    FileItem fi = ch.getValue();
                    if (fi == null) continue;
                    if (currentSeg != null && currentSeg.equals(fi.getName())) {
                        match = ch; break;
                    }
                }
                if (match == null) {
                    // Target segment not present at this level —
                    // anchor here and stop.
                    selectAndScroll(treeView, cursor);
                    return;
                }
                segs.pollFirst();
                cursorRef[0] = match;
                step[0].run();   // recurse
            };
            if (hasReal) {
                advance.run();
                return;
            }
            // Subscribe to the cursor's children list until real entries
            // arrive; the listener removes itself once they do.
            ListChangeListener<TreeItem<FileItem>> once = new ListChangeListener<>() {
                @Override public void onChanged(ListChangeListener.Change<? extends TreeItem<FileItem>> c) {
                    boolean nowReal = cursor.getChildren().stream().anyMatch(ch -> ch.getValue() != null);
                    if (!nowReal) return;
                    // Detach before advancing so that later changes to this level's children
                    // (further pages, refreshes) never re-run the walk from an outdated cursor.
                    cursor.getChildren().removeListener(this);
                    advance.run();
                }
            };
            cursor.getChildren().addListener(once);
        };
        step[0].run();
    }

    // ── "Last used" destination persistence ─────────────────────────────
    //
    // A remote destination is stored as the source enum name, profile id
    // and path joined by U+001F.

    /** Persisted local-dir, or fallback when stored value is missing on disk. */
    File lastCopyMoveDirOrFallback(File fallback) {
        String saved = AppPreferences.getLastCopyMoveDir();
        // A blank or missing value, or a directory that no longer exists, yields the caller's
        // fallback.
        if (saved == null || saved.isBlank()) return fallback;
        File d = new File(saved);
        return d.isDirectory() ? d : fallback;
    }

    /** Restore the last remote destination only if still reachable;
     *  returns {@code null} when missing / disconnected. */
    RemoteDest decodeLastRemoteIfReachable() {
        String saved = AppPreferences.getLastCopyMoveRemote();
        if (saved == null || saved.isBlank()) return null;
        // Limit 3 keeps any further U+001F characters inside the path field. For example,
        // "SFTP␟p1␟/docs/x" splits into source "SFTP", profile "p1" and path "/docs/x".
        String[] parts = saved.split("\u001f", 3);
        if (parts.length != 3) return null;
        FileItem.Source src;
        // An unknown or renamed enum name makes valueOf throw; the stored value is then treated as
        // absent.
        try { src = FileItem.Source.valueOf(parts[0]); } catch (IllegalArgumentException e) { return null; }
        String pid = parts[1];
        String path = parts[2];
        // Only return it while that profile is still connected.
        boolean ok = switch (src) {
            case WEBDAV   -> webDAVServices.containsKey(pid);
            case SFTP     -> sftpServices.containsKey(pid);
            case DROPBOX  -> dropboxServices.containsKey(pid);
            case ONEDRIVE -> oneDriveServices.containsKey(pid);
            // Local, Photos and mobile sources are never restored as remote destinations.
            default          -> false;
        };
        return ok ? new RemoteDest(src, pid, path) : null;
    }

    /** Encode a RemoteDest into the persistence shape (see above). */
    static String encodeRemote(RemoteDest rd) {
        // Inverse of decodeLastRemoteIfReachable; the field order must stay source, profile id,
        // path.
        return rd.source().name() + "\u001f" + rd.profileId() + "\u001f" + rd.path();
    }
}
