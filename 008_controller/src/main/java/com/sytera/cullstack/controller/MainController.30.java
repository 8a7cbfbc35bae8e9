package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileDateRepair;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main-window controller.
 *
 * <p>This controller wires together the dual-pane file browser, the optional
 * split grid, and local and remote backends.</p>
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    // ── Services ─────────────────────────────────────────────────────────────
    private final FileOperationsService fileOps = new FileOperationsService();

    // Daemon worker pool for background file I/O.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Daemon threads keep pending background work from holding the JVM open at exit.
        Thread t = new Thread(r, "fm-worker"); t.setDaemon(true); return t;
    });

    // ── State ────────────────────────────────────────────────────────────────
    private File currentLocalDir;

    // ── Non-FXML state ────────────────────────────────────────────────────────
    private Stage primaryStage;

    private TreeView<FileItem>  folderTreeView;

    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);


    private boolean splitGridEnabled = false;

    /** Re-entrancy guard: set true while the tree is updated programmatically
     *  to prevent the selection listener from triggering a second pane-load. */
    private boolean syncingTreeSelection = false;



    /** Immutable (source, profileId, path) triple identifying a remote folder — the tree-delete
     *  callbacks snapshot these since the deleted item leaves the tree after it runs. */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
	    static RemoteDest fromItem(FileItem item) {
		    // Returns null for parent-nav, header and non-directory items, for a null path, and
		    // for any source other than the four remote kinds.
		    if(item == null || item.isParentNav() || item.isHeader() || !item.isDirectory()) return null;
		    String path = RemoteBackends.pathOf(item);
		    if(path == null) return null;
		    return switch(item.getSource()) {
			    case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
				    new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(path));
			    default -> null;
		    };
	    }
    }

    /**
     * Repair file dates of the given local files off the FX thread via
     * {@link FileDateRepair}, then refresh both panes and report how many
     * dates came from embedded metadata, the file name, the hash database,
     * or could not be repaired.
     */
    private void repairFileDates(List<FileItem> items) {
	    List<File> files = new ArrayList<>();
	    for(FileItem it : items) {
		    // Only existing local regular files are repaired; folders and remote items are
		    // skipped.
		    if(it != null && it.isLocal() && it.getLocalFile() != null && it.getLocalFile().isFile()) {
			    files.add(it.getLocalFile());
		    }
	    }
	    // With nothing to repair, no task is submitted and no summary is shown.
	    if(files.isEmpty()) return;
	    executor.submit(() -> {
		    int embedded = 0;
		    int fromName = 0;
		    int fromHash = 0;
		    int none = 0;
		    for(File f : files) {
			    try {
				    switch(FileDateRepair.repair(f)) {
					    case EMBEDDED -> embedded++;
					    case FILENAME -> fromName++;
					    case HASHDB -> fromHash++;
					    case NONE -> none++;
					    default -> {}
				    }
			    } catch(Exception ex) {
				    // A throwing repair counts as not repaired, so one bad file does not stop the
				    // batch.
				    none++;
			    }
		    }
		    // Effectively final copies are needed for capture by the FX-thread lambda.
		    final int embeddedCount = embedded;
		    final int nameCount = fromName;
		    final int hashCount = fromHash;
		    final int noneCount = none;
		    Platform.runLater(() -> {
			    refreshBothPanes();
			    showInfo(Messages.t("datefix.summary", embeddedCount, nameCount, hashCount, noneCount));
		    });
	    });
    }

    /** Modal yes/no confirmation dialog owned by {@link #primaryStage}.
     *  Returns true if the user pressed the affirmative button, false for
     *  cancel/escape/close-X. */
    private boolean showConfirmDialog(String title, String bigHeader, String message) {
	    log.debug("[confirm-dialog] title=\"" + title
			    + "\" header=\"" + bigHeader
			    + "\" body=\"" + message + "\"");
        Stage dlg = new Stage();
        dlg.initOwner(primaryStage);
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.setResizable(false);
        dlg.setTitle(title);

        Label big = new Label(bigHeader);
        big.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        big.setWrapText(true);
        big.setMaxWidth(420);

        Label small = new Label(message);
        small.setWrapText(true);
        small.setMaxWidth(420);

        Button cancel  = new Button(Messages.t("common.cancel"));
        // The affirmative button reuses the title as its label, so callers pass the action verb as
        // the title.
        Button confirm = new Button(title);
        confirm.setDefaultButton(true);
        cancel.setCancelButton(true);

        HBox buttons = new HBox(8, cancel, confirm);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox body = new VBox(14, big, small, buttons);
        body.setPadding(new Insets(20));
        body.setMinWidth(420);

        // A one-element array lets the button handler record the result; closing by X or Escape
        // leaves it false.
        boolean[] confirmed = { false };
        confirm.setOnAction(e -> { confirmed[0] = true; dlg.close(); });
        cancel.setOnAction(e -> dlg.close());
        dlg.setOnCloseRequest(e -> { /* leave confirmed = false */ });

        dlg.setScene(new Scene(body));
        // Blocks until the dialog closes.
        dlg.showAndWait();
        return confirmed[0];
    }

    /**
     * Returns a warning snippet to append to a delete-confirm body, or
     * {@code null} if nothing concerning is found. Powered by a bounded depth-first
     * walk over each selected local directory looking for non-media files,
     * bounded against runaway trees.
     */
    private  String nonMediaDeleteWarning(List<FileItem> items) {
	    List<File> nonMedia = new ArrayList<>();
	    int[] scanCount = { 0 };
	    for(FileItem it : items) {
		    // Once the shared cap is reached, the remaining selected folders are not scanned.
		    if(nonMedia.size() >= 25) break;
		    if(it == null || !it.isDirectory()) continue;
		    File root = it.getLocalFile();
		    if(root == null) continue;
            collectNonMediaFiles(root, nonMedia, 25, scanCount, 0);
        }
        if (nonMedia.isEmpty()) return null;

        int show = Math.min(nonMedia.size(), 3);
        StringBuilder names = new StringBuilder();
	    for(int i = 0; i < show; i++) {
		    if(i > 0) names.append(", ");
		    names.append(nonMedia.get(i).getName());
        }
        // Collection never exceeds the cap, so reaching 25 means more may exist. For example, 4
        // hits give "4" and the first 3 names, while a full list gives "25+".
        String shownCount = nonMedia.size() >= 25 ? "25+" : String.valueOf(nonMedia.size());
        return Messages.t("delete.nonmedia_warning", shownCount, names.toString());
    }

    /** Recursive walk collecting non-media files into {@code acc} until
     *  {@code cap} is reached, {@code visited} hits a soft cap, or the depth limit is passed. */
	private static void collectNonMediaFiles(File dir, List<File> acc, int cap,
											 int[] visited, int depth) {
		// The limits are 25 hits by default, 50,000 visited entries shared across every selected
		// root through the one-element array, and depth 0 to 40 inclusive. The visited check is
		// repeated inside the loop so a huge directory stops mid-listing.
		if(acc.size() >= cap || visited[0] >= 50_000 || depth > 40) return;
		File[] kids = dir.listFiles();
		// listFiles returns null for unreadable entries or non-directories; such a branch is
		// skipped without error.
		if(kids == null) return;
		for(File k : kids) {
			if(acc.size() >= cap || visited[0] >= 50_000) return;
			// Directories count toward the visited budget as well as files.
			visited[0]++;
			if(k.isDirectory()) collectNonMediaFiles(k, acc, cap, visited, depth + 1);
			else if(isConcerningNonMedia(k)) acc.add(k);
		}
    }

    /**
     * True if {@code file} is a non-media file worth flagging before a delete.
     * <p>Ignores OS housekeeping/sidecar files ({@link #isSystemOrSidecarName}),
     * delegates media classification to {@link ImageService}, and treats
     * everything else as user content worth flagging.</p>
     */
	private static boolean isConcerningNonMedia(File file) {
		if(isSystemOrSidecarName(file.getName())) return false;
		// Anything that is neither an image nor a video counts as concerning.
		return !ImageService.isImageFile(file) && !ImageService.isVideoFile(file);
	}

    /**
     * True for filenames that are OS-generated or editor-paired sidecars.
     * Two classes of sidecar are recognized here:
     * <ol>
     *   <li>OS housekeeping — {@code .DS_Store}, {@code Thumbs.db},
     *       {@code desktop.ini}, the macOS {@code ._*} resource-fork prefix,
     *       and their kin.</li>
     *   <li>Raw-editor / asset-library sidecars — Lightroom {@code .xmp},
     *       Capture One {@code .cos}, DxO {@code .dop}, ON1 {@code .on1},
     *       Nikon Capture {@code .nksc}, etc.</li>
     * </ol>
     *
     * <p>Deliberately narrow to named OS files + named editor/asset sidecars:
     * arbitrary dotfiles (e.g. {@code .env}, {@code .gitignore}) still flag.
     * Null or empty names count as system names.</p>
     */
    private static boolean isSystemOrSidecarName(String name) {
	    // Null or empty names return true, so they are never flagged as user content.
	    if(name == null || name.isEmpty()) return true;
	    // macOS resource-fork sidecar prefix.
	    if(name.startsWith("._")) return true;
	    String lower = name.toLowerCase();
	    switch(lower) {
		    case ".ds_store", ".localized",
				    "thumbs.db", "desktop.ini",
				    "picasa.ini", ".picasa.ini",
				    "zbthumbnail.info" -> { return true; }
		    default -> {
                // Raw editor / export sidecars are matched by extension below.
		    }
	    }
	    int dot = lower.lastIndexOf('.');
	    // Requiring dot > 0 keeps a name that is only a dot plus letters, such as ".xmp", out of
	    // the extension match. "IMG_1.CR2.xmp" gives the extension "xmp".
	    if(dot > 0) {
		    String ext = lower.substring(dot + 1);
		    switch(ext) {
			    case "xmp", "cos", "dop", "on1", "nksc", "aae",
					    "pp3", "thm", "bridgesort" -> { return true; }
			    default -> {}
		    }
	    }
	    return false;
    }

    /**
     * Ask for confirmation, then delete the given items asynchronously and
     * invoke {@code onDone} on the FX thread with the number of successful
     * deletions once every deletion has completed; without {@code onDone}
     * the current view is refreshed instead.
     *
     * <p>The batch is partitioned by backend up front; local items are
     * deleted first, then remote items, on the background thread.</p>
     */
    private void deleteItems(List<FileItem> items, IntConsumer onDone) {
	    if(items == null || items.isEmpty()) return;

	    java.util.List<FileItem> locals = new java.util.ArrayList<>();
	    java.util.List<FileItem> webdavs = new java.util.ArrayList<>();
	    java.util.List<FileItem> sftps = new java.util.ArrayList<>();
	    java.util.List<FileItem> dropboxes = new java.util.ArrayList<>();
	    java.util.List<FileItem> onedrives = new java.util.ArrayList<>();
	    for(FileItem it : items) {
		    // Photos and Google Photos items, and sources with no matching branch below, are
		    // dropped without being counted.
		    if(it == null || it.isParentNav() || it.isHeader() || it.isPhotos() || it.isGooglePhotos()) continue;
		    if(it.isLocal()) locals.add(it);
			else if(it.isWebDAV()) webdavs.add(it);
			else if(it.isSFTP()) sftps.add(it);
			else if(it.isDropbox()) dropboxes.add(it);
			else if(it.isOneDrive()) onedrives.add(it);
	    }
		int total = locals.size() + webdavs.size() + sftps.size() + dropboxes.size() + onedrives.size();
        // With no deletable items, no dialog is shown and the callback is not invoked.
        if (total == 0) return;

	    boolean anyRemote = !webdavs.isEmpty() || !sftps.isEmpty()
			    || !dropboxes.isEmpty() || !onedrives.isEmpty();
	    boolean permanent = AppPreferences.isPermanentDelete();
	    // Trash wording is used only when every item is local, the permanent-delete preference is
	    // off and the desktop supports MOVE_TO_TRASH. A single remote item switches the whole
	    // batch to delete wording. The local deletes below take the permanent flag, not useTrash.
	    boolean useTrash = !anyRemote && !permanent
			    && java.awt.Desktop.isDesktopSupported()
			    && java.awt.Desktop.getDesktop().isSupported(
			    java.awt.Desktop.Action.MOVE_TO_TRASH);

	    String actionName = Messages.t(useTrash ? "common.move_to_trash" : "common.delete");
	    String bigHeader;
	    String body;
	    if(total == 1) {
		    // With one item, it is whichever partition is non-empty, checked in partition order.
		    FileItem single = !locals.isEmpty()   ? locals.get(0)
				    : !webdavs.isEmpty()  ? webdavs.get(0)
						    : !sftps.isEmpty()    ? sftps.get(0)
								    : !dropboxes.isEmpty() ? dropboxes.get(0)
										    : onedrives.get(0);
		    if(anyRemote) {
			    String backend = RemoteBackends.backendName(single.getSource());
			    bigHeader = Messages.t("delete.confirm_remote_header",
					    actionName, single.getName(), backend);
			    String permanentWarning = Messages.t("delete.body_permanent");
			    body = single.isDirectory()
					    ? permanentWarning + "\n\n" + Messages.t("delete.remote_folder_contents")
					    : permanentWarning;
		    } else if(single.isDirectory()) {
			    bigHeader = Messages.t("delete.confirm_folder_header",
					    actionName, single.getName());
			    body = Messages.t(useTrash ? "delete.body_trash_folder"
					    : "delete.body_permanent");
		    } else {
			    bigHeader = Messages.t("delete.confirm_file_header",
					    actionName, single.getName());
			    body = Messages.t(useTrash ? "delete.body_trash_file"
					    : "delete.body_permanent");
		    }
	    } else {
		    bigHeader = Messages.t("delete.confirm_batch_header", actionName, total);
		    body = Messages.t(useTrash ? "delete.body_trash_batch"
				    : "delete.body_permanent");
	    }

	    // Only the local items are scanned for non-media files.
	    String warn = nonMediaDeleteWarning(locals);
	    String message = warn == null ? body : body + "\n\n" + warn;

		if(!showConfirmDialog(actionName, bigHeader, message)) return;

	    FileOpProgressDialog prog = new FileOpProgressDialog(
			    Messages.t("progress.deleting").replace("…", ""), total, 0L);

	    executor.submit(() -> {
		    // Locals first, then remotes — each remote delete is a blocking
		    // round-trip, run from this worker thread.
		    java.util.List<String> failures = new java.util.ArrayList<>();
		    int ok = 0;
		    if(!locals.isEmpty()) {
			    for(FileItem it : locals) {
				    // Cancellation is checked only between items, so a delete already in progress
				    // finishes. Items left over are neither deleted nor reported as failures, and
				    // onDone still runs with the partial count.
				    if(prog.isCancelled()) break;
				    File f = it.getLocalFile();
				    // A local item without a file is skipped and counted neither as deleted nor as
				    // failed.
				    if(f == null) continue;
				    int slot = prog.beginFile(f.getName(), 0L);
				    try {
					    fileOps.delete(f, permanent);
					    ok++;
				    } catch(Exception ex) {
					    failures.add(f.getName() + ": " + ex.getMessage());
				    } finally {
					    // The progress slot is released whether the delete succeeded or threw.
					    prog.endFile(slot, 0L);
				    }
			    }
		    }
		    // Remotes are processed in the order WebDAV, SFTP, Dropbox, OneDrive.
		    java.util.List<com.sytera.cullstack.model.FileItem> remotes = new ArrayList<>();
		    remotes.addAll(webdavs); remotes.addAll(sftps);
		    remotes.addAll(dropboxes); remotes.addAll(onedrives);
		    for(FileItem it : remotes) {
			    if(prog.isCancelled()) break;
			    RemoteAdapter adapter = adapterFor(it);
			    String backendName = RemoteBackends.backendName(it.getSource());
			    // An unconnected backend is recorded as a failure without opening a progress slot.
			    if(adapter == null) {
				    failures.add(backendName + " " + it.getName() + ": not connected");
				    continue;
			    }
			    int slot = prog.beginFile(it.getName(), 0L);
			    try {
				    adapter.deleteFile(RemoteBackends.pathOf(it));
				    ok++;
			    } catch(Exception ex) {
				    failures.add(backendName + " " + it.getName() + ": " + ex.getMessage());
			    } finally {
				    prog.endFile(slot, 0L);
			    }
		    }
		    final int deletedOk = ok;
			log.debug("[delete] ok=" + ok + " failures=" + failures.size()
			+ " backends: locals=" + locals.size()
			+ " webdavs=" + webdavs.size()
			+ " sftps=" + sftps.size()
			+ " dropboxes=" + dropboxes.size()
			+ " onedrives=" + onedrives.size());
	    Platform.runLater(() -> {
		    prog.close();
		    if(!failures.isEmpty()) {
			    // At most 8 failures are listed. For example, 11 failures show 8 lines plus "… and
			    // 3 more".
			    int maxShown = Math.min(8, failures.size());
			    StringBuilder sb = new StringBuilder();
			    for(int i = 0; i < maxShown; i++) {
				    if(i > 0) sb.append('\n');
				    sb.append(failures.get(i));
			    }
			    if(failures.size() > maxShown) {
				    sb.append("\n… and ").append(failures.size() - maxShown).append(" more");
			    }
			    showError(Messages.t("error.some_deletions_failed", sb.toString()));
		    }
		    // The callback runs after every attempted batch, including partial failure and
		    // cancellation, and receives only the success count. It never runs if the user
		    // declines the dialog or nothing was deletable.
		    if(onDone != null) onDone.accept(deletedOk);
			else refreshCurrentView();
		});
		});
    }

    /**
     * Delete a single folder reached from the explorer tree. Afterwards each
     * pane that was browsing the folder (or something inside it) climbs to the
     * folder's parent, the other panes reload in place, and the parent node in
     * the tree is refreshed and selected. Handles local and remote folders.
     */
    private void handleDeleteFolderFromTree(FileItem folder) {
	    if(folder == null || folder.isParentNav() || folder.isHeader()) return;

	    if(folder.isLocal()) {
		    if(folder.getLocalFile() == null) return;
		    File target = folder.getLocalFile();
		    // The parent is captured before deletion because the callback runs after the folder is
		    // gone.
		    File parentBefore = target.getParentFile();
		    deleteItems(Collections.singletonList(folder), ok -> {
                // Pane 1: if it was viewing the deleted folder or something
                // inside it, climb to the parent.
			    if(currentLocalDir != null
					    && isSameOrAncestor(target, currentLocalDir)
					    && parentBefore != null && parentBefore.isDirectory()) {
				    openLocalDirectory(parentBefore);
			    } else {
				    reloadCurrentLocalDirectory();
			    }
                // Pane 2 of a split.
			    if(splitGridEnabled && pane2 != null) {
				    File src2 = pane2.getSourceDir();
				    if(src2 != null && isSameOrAncestor(target, src2)
						    && parentBefore != null && parentBefore.isDirectory()) {
					    loadIntoPane(parentBefore, pane2);
				    } else {
					    reloadPaneInPlace(pane2);
				    }
			    }
			    if(parentBefore != null && parentBefore.isDirectory()) {
				    // Refresh the parent node with the selection listener
				    // suppressed, then reveal it.
				    boolean prevSyncing = syncingTreeSelection;
				    syncingTreeSelection = true;
				    try {
					    refreshTreeNodeFor(parentBefore);
				    } finally {
					    syncingTreeSelection = prevSyncing;
				    }
				    // This runs after the flag is restored, outside the suppression.
				    revealTreeNodeFor(parentBefore);
			    } else if(parentBefore != null) {
				    refreshTreeNodeFor(parentBefore);
			    }
		    });
		    return;
	    }

	    // Sources other than local and the four remote kinds are ignored.
	    if(!folder.isWebDAV() && !folder.isSFTP() && !folder.isDropbox() && !folder.isOneDrive()) return;
	    FileItem.Source src = folder.getSource();
	    String profile = folder.getProfileId();
	    // Both paths are computed before the delete; the stripped target path is what the ancestor
	    // checks compare against.
	    String targetPath = stripTrailingSlash(remotePathOf(folder));
	    String parentPath = parentOfRemotePath(remotePathOf(folder));
	    deleteItems(Collections.singletonList(folder), ok -> {
            // A pane browsing the deleted folder (or inside it) climbs into
            // its parent; any other pane just reloads in place.
		    if(profile != null && profile.equals(pane1.remoteProfileId)
				    && remoteIsSameOrAncestor(targetPath, pane1.remotePath)) {
			    openRemoteFolder(src, profile, parentPath, pane1);
		    } else {
			    reloadPaneInPlace(pane1);
		    }
		    if(splitGridEnabled && pane2 != null) {
			    if(profile != null && profile.equals(pane2.remoteProfileId)
					    && remoteIsSameOrAncestor(targetPath, pane2.remotePath)) {
				    openRemoteFolder(src, profile, parentPath, pane2);
			    } else {
				    reloadPaneInPlace(pane2);
			    }
		    }
		    // Refresh and select the parent node with the selection listener suppressed.
		    boolean prevSyncing = syncingTreeSelection;
		    syncingTreeSelection = true;
		    try {
			    refreshRemoteTreeNode(src, profile, parentPath);
			    selectRemoteTreeNode(src, profile, parentPath);
		    } finally {
			    syncingTreeSelection = prevSyncing;
		    }
	    });
    }

    /**
     * Delete every multi-selected explorer-tree folder in ONE confirmation,
     * then climb both panes + refresh once (vs N stacked dialogs + N reloads
     * via the single-folder path). Mixed local/remote selections are fine —
     * {@link #deleteItems} partitions them internally.
     */
    private void handleDeleteFoldersFromTree(java.util.List<FileItem> items) {
	    if(items == null || items.isEmpty()) return;
	    java.util.List<FileItem> folders = items.stream()
			    .filter(it -> it != null && !it.isParentNav() && !it.isHeader()
					    && it.isDirectory()
					    && ((it.isLocal() && it.getLocalFile() != null)
					    || it.isWebDAV() || it.isSFTP()
					    || it.isDropbox() || it.isOneDrive()))
			    .toList();
	    if(folders.isEmpty()) return;
	    // A single folder goes through the single-folder path, which also reveals or selects the
	    // parent node.
	    if(folders.size() == 1) {
		    handleDeleteFolderFromTree(folders.get(0));
		    return;
	    }

	    java.util.List<File> localTargets = folders.stream()
			    .filter(it -> it.isLocal() && it.getLocalFile() != null)
			    .map(FileItem::getLocalFile).toList();
	    // LinkedHashSet refreshes a shared parent once for sibling folders, in first-seen order.
	    // Filesystem roots, which have no parent, are dropped.
	    java.util.Set<File> localParents = localTargets.stream()
			    .map(File::getParentFile).filter(java.util.Objects::nonNull)
			    .collect(java.util.stream.Collectors.toCollection(
					    java.util.LinkedHashSet::new));
	    java.util.List<FileItem> remoteTargets = folders.stream()
			    .filter(FileItem::isRemote).toList();
	    // RemoteDest equality de-duplicates remote parents per source, profile and path.
	    java.util.Set<RemoteDest> remoteParents = remoteTargets.stream()
			    .map(it -> new RemoteDest(it.getSource(), it.getProfileId(),
	                parentOfRemotePath(remotePathOf(it))))
			    .collect(java.util.stream.Collectors.toCollection(
					    java.util.LinkedHashSet::new));

		deleteItems(folders, ok -> {
			// The denominator counts requested folders, not only successful ones.
			showStatusMessage("Deleted " + ok + " / " + folders.size());
			// Climb each pane viewing any deleted folder (or something inside
			// one) out of it, else reload in place.
			climbPaneOutOfDeleted(pane1, localTargets, remoteTargets);
			if(splitGridEnabled && pane2 != null) {
				climbPaneOutOfDeleted(pane2, localTargets, remoteTargets);
			}

			// Refresh each affected parent node once with the selection listener suppressed.
			boolean prevSyncing = syncingTreeSelection;
			syncingTreeSelection = true;
			try {
				// The deleted folders just left the tree; clear the selection explicitly.
				if(folderTreeView != null) folderTreeView.getSelectionModel().clearSelection();
				localParents.forEach(this::refreshTreeNodeFor);
				remoteParents.forEach(d -> refreshRemoteTreeNode(d.source(), d.profileId(), d.path()));
			} finally {
				syncingTreeSelection = prevSyncing;
			}
		});
    }

    /**
     * If {@code pane}'s current view is at or under any of the deleted folders
     * (locals: by subtree ancestor; remotes: by profile + path ancestor),
     * navigate it out: a local pane goes to the nearest existing ancestor, a
     * remote pane to the parent of the shallowest matching deleted folder.
     * Otherwise, or when no local ancestor exists, the pane reloads in place.
     */
    private void climbPaneOutOfDeleted(PaneState pane,
									   java.util.List<File> localTargets,
									   java.util.List<FileItem> remoteTargets) {
	    // A null remoteType marks a local pane. Pane 1's location is currentLocalDir; any other
	    // pane uses its source directory.
	    if(pane.remoteType == null) {
		    File view = pane.id == 1 ? currentLocalDir : pane.getSourceDir();
		    if(view != null && localTargets.stream().anyMatch(t -> isSameOrAncestor(t, view))) {
			    // Walks up past the deleted path, so viewing /a/b/c after deleting /a/b lands in
			    // /a. If the delete failed, the view itself still exists and is reopened.
			    File fb = nearestExistingAncestor(view);
			    if(fb != null) {
				    if(pane.id == 1) openLocalDirectory(fb);
					else loadIntoPane(fb, pane);
				    return;
			    }
		    }
	    } else if(pane.remoteProfileId != null && pane.remotePath != null) {
		    FileItem shallowest = null;
		    for(FileItem t : remoteTargets) {
			    String target = stripTrailingSlash(remotePathOf(t));
			    if(t.getProfileId() != null && t.getProfileId().equals(pane.remoteProfileId)
					    && remoteIsSameOrAncestor(target, pane.remotePath)
					    && (shallowest == null
					    || target.length() < stripTrailingSlash(remotePathOf(shallowest)).length())) {
				    shallowest = t;
			    }
		    }
		    if(shallowest != null) {
			    openRemoteFolder(shallowest.getSource(), shallowest.getProfileId(),
					    parentOfRemotePath(remotePathOf(shallowest)), pane);
			    return;
		    }
	    }
	    reloadPaneInPlace(pane);
    }

    private static File nearestExistingAncestor(File dir) {
	    File cur = dir;
	    while(cur != null && !cur.isDirectory()) cur = cur.getParentFile();
	    return cur;
    }

}
