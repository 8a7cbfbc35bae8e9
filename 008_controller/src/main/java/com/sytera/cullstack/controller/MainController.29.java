/*
 * Copies, moves and duplicates file items between local folders and remote profiles, and reads
 * from mobile and Photos sources. The copy and move path starts at a handler, opens a modal folder
 * picker built from local roots and the live service maps, saves the chosen destination in
 * preferences, and hands the items to a transfer routine. Helpers list children, download or
 * upload one file, delete sources, and pick collision-free names. Size checks run after a move
 * transfers a file and stop the source delete when a known size does not match. Background work
 * runs on the shared executor, and UI updates go back to the JavaFX thread through
 * Platform.runLater.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javafx.application.Platform;

/**
 * Holds per-profile remote service maps, the current local folder and the first pane's state,
 * which the copy, move and duplicate handlers below all read.
 */
public final class MainController {

    /**
     * Used by handleDuplicate for local items only; remote duplicates go through duplicateRemote
     * instead.
     */
    private final FileOperationsService fileOps = new FileOperationsService();
    // Cached pool of daemon "fm-worker" threads for background file operations.
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        // Daemon threads do not keep the JVM alive, so pending background work does not block
        // application exit.
        t.setDaemon(true);
        return t;
    });

    /**
     * Fallback hint for the folder picker when no saved copy/move folder exists or the saved one
     * is no longer a directory.
     */
    private File currentLocalDir;
    /**
     * Each map is keyed by profile id. An entry counts as a live connection: pickAnyFolder adds
     * one top-level node per entry, and decodeLastRemoteIfReachable accepts a saved destination
     * only when its id is present.
     */
    private final Map<String, WebDAVService>   webDAVServices   = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, SFTPService>     sftpServices     = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, DropboxService>  dropboxServices  = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, OneDriveService> oneDriveServices = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Owner of the modal picker window, so the picker stays above it and blocks input to it.
     */
    private javafx.stage.Stage primaryStage;

    // State of the first file pane.
    private final PaneState pane1 = new PaneState(1);

    /**
     * A remote folder named by backend, profile id and path. fromItem returns null for
     * parent-navigation rows, headers, non-directories, items without a path, and any source other
     * than the four remote kinds listed in the switch.
     */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String dir = RemoteBackends.pathOf(item);
            if (dir == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                        new RemoteDest(item.getSource(), item.getProfileId(),
                                stripTrailingSlash(dir));
                default -> null;
            };
        }
    }

    /** Destination chosen in the folder picker: either a local folder or a remote one. */
    private record PickedDestination(File localDir, RemoteDest remoteDir) {
        /**
         * Exactly one of the two fields is set; the other is null, which is how callers tell local
         * from remote.
         */
        static PickedDestination ofLocal(File dir) { return new PickedDestination(dir, null); }
        static PickedDestination ofRemote(RemoteDest remote) { return new PickedDestination(null, remote); }
    }

    /** Returns "name (n).ext" with the first n that does not yet exist in the target folder. */
    private String uniqueLeaf(File localDir, RemoteDest remoteDir, String name, boolean isDir) {
        // Folders never split on a dot, so "my.folder" becomes "my.folder (1)". Requiring dot > 0
        // keeps a leading-dot name such as ".profile" whole, giving ".profile (1)", while
        // "photo.jpg" becomes "photo (1).jpg".
        int dot = isDir ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext  = dot > 0 ? name.substring(dot) : "";
        // The adapter is resolved once before the loop, so each probe reuses it.
        RemoteAdapter adapter = (remoteDir != null)
                ? adapterFor(remoteDir.source(), remoteDir.profileId()) : null;
        // Tries n = 1 to 999 and stops at the first free candidate; if all are taken, a
        // millisecond timestamp becomes the suffix.
        for (int i = 1; i < 1000; i++) {
            String candidate = base + " (" + i + ")" + ext;
            try {
                if (localDir != null) {
                    if (!new File(localDir, candidate).exists()) return candidate;
                } else if (adapter == null) {
                    return candidate;
                } else {
                    // Collapses repeated slashes; with path "/" and candidate "a (1).txt" the join
                    // "//a (1).txt" becomes "/a (1).txt".
                    String childPath = (remoteDir.path() + "/" + candidate).replaceAll("/+", "/");
                    if (!adapter.exists(childPath)) return candidate;
                }
            } catch (java.io.IOException e) {
                // If the existence probe fails, the current candidate is used as is rather than
                // aborting the naming.
                return candidate;
            }
        }
        return base + " (" + System.currentTimeMillis() + ")" + ext;
    }

    /**
     * The caller supplies the existence test. An existing " (n)" suffix is stripped first: "report
     * (2).pdf" gives base "report (2)", then rootBase "report", so the first candidate is "report
     * (1).pdf", not "report (2) (1).pdf".
     */
    private static String uniqueCopyName(String name, boolean isDirectory, Predicate<String> exists) {
        String base;
        String ext;
        if (isDirectory) {
            base = name;
            ext  = "";
        } else {
            int dot = name.lastIndexOf('.');
            base = dot > 0 ? name.substring(0, dot) : name;
            ext  = dot > 0 ? name.substring(dot) : "";
        }
        // Removes only a trailing "(digits)" group with any whitespace before it; "a (x)" or "(3)
        // a" are left untouched.
        String rootBase = base.replaceAll("\\s*\\(\\d+\\)$", "");
        for (int i = 1; i < 10000; i++) {
            String candidate = rootBase + " (" + i + ")" + ext;
            if (!exists.test(candidate)) return candidate;
        }
        return rootBase + " (" + System.currentTimeMillis() + ")" + ext;
    }

    /**
     * Maps a missing path to an empty string so string operations on the result need no null
     * check.
     */
    private static String remotePathOf(FileItem item) {
        String p = RemoteBackends.pathOf(item);
        return p == null ? "" : p;
    }

    // ── Copy / move / duplicate ───────────────────────────────────────────────

    private List<FileItem> listChildren(FileItem item) throws Exception {
        if (item.isLocal() && item.getLocalFile() != null) {
            File[] kids = item.getLocalFile().listFiles();
            List<FileItem> out = new ArrayList<>();
            // listFiles returns null when the path is not a readable directory; that case is
            // treated as having no children.
            if (kids == null) return out;
            for (File k : kids) out.add(FileItem.ofLocal(k));
            return out;
        }
        if (item.isMobile()) {
            List<FileItem> out = new ArrayList<>();
            for (MobileDeviceFile k : MobileDevices.get().listFiles(item.getProfileId(), item.getMobilePath())) {
                out.add(FileItem.ofMobile(k.name(), k.path(), k.isDirectory(), k.size(), k.lastModified(),
                        item.getProfileId()));
            }
            return out;
        }
        RemoteAdapter adapter = adapterFor(item);
        if (adapter != null) return adapter.listFiles(RemoteBackends.pathOf(item));
        return List.of();
    }

    /**
     * Treats an error meaning the folder already exists as success, so repeated transfers into the
     * same folder do not fail. Existence is guessed from the message text: "405", "already exists"
     * or "conflict"; any other error is rethrown.
     */
    private void createRemoteFolderIfMissing(RemoteDest dest) throws Exception {
        try {
            RemoteAdapter adapter = adapterFor(dest.source(), dest.profileId());
            if (adapter != null) adapter.createFolder(dest.path());
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so lowercasing and matching never
            // throw.
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            boolean exists = msg.contains("405") || msg.contains("already exists")
                    || msg.contains("conflict") || msg.contains("path/conflict");
            if (!exists) throw e;
        }
    }

    /**
     * Guards the move-only source delete. When the source size is known and
     * positive, the local copy must match it exactly. Files listed with size 0
     * (sizes unknown) pass — only a known, mismatching size blocks the delete.
     */
    private void verifyTransferredSize(FileItem src, File downloaded) throws java.io.IOException {
        long wanted;
        // A source whose size cannot be read skips the check instead of failing the move.
        try { wanted = src.getSize(); } catch (Exception e) { return; }
        if (wanted <= 0 || src.isDirectory()) return;
        long got = downloaded.length();
        // Example: listed size 1000 and downloaded length 600 differ, so the partial file is
        // removed and the exception stops the source delete.
        if (got != wanted) {
            // Removing the truncated copy means a failed move leaves no half file at the target.
            downloaded.delete();
            throw new java.io.IOException(src.getName() + ": incomplete transfer (" + got
                    + " of " + wanted + " bytes) — source not deleted");
        }
    }

    /**
     * Same move-only guard for uploads: the remote copy must report the same
     * size as the local file. If it doesn't, the half-uploaded remote file is
     * deleted and the error propagates so the caller keeps the local source and
     * shows the message. Providers that can't report a size (size 0 / throws)
     * are let through — only a known mismatch blocks the delete.
     */
    private void verifyUploadedSize(File localFile, RemoteDest dest, String remotePath) throws Exception {
        long wanted = localFile.length();
        if (wanted <= 0) return;
        RemoteAdapter adapter = adapterFor(dest.source(), dest.profileId());
        if (adapter == null) return;
        long got;
        // An exception from sizeOf counts as unknown size, the same as a reported 0.
        try { got = adapter.sizeOf(remotePath); } catch (Exception ignored) { return; }
        if (got <= 0) return;          // provider reports no size — can't verify
        if (got != wanted) {
            // A failed cleanup delete is ignored so the size error still reaches the caller; with
            // local 2048 and remote 1024 bytes the message reads "1024 of 2048 bytes".
            try { adapter.deleteFile(remotePath); } catch (Exception ignored) {}
            throw new java.io.IOException(localFile.getName() + ": upload incomplete ("
                    + got + " of " + wanted + " bytes) — source not deleted");
        }
    }

    /**
     * Picks the first matching route: a remote adapter, then a mobile device, then the Photos
     * library. An item matching none of them leaves target untouched.
     */
    private void downloadOne(FileItem src, File target) throws Exception {
        RemoteAdapter adapter = adapterFor(src);
        if (adapter != null) {
            adapter.downloadFile(RemoteBackends.pathOf(src), target);
            return;
        }
        if (src.isMobile()) {
            MobileDevices.get().downloadFile(src.getProfileId(), src.getMobilePath(), target);
            return;
        }
        if (src.isPhotos()) {
            com.sytera.cullstack.service.PhotosService.getShared()
                    .exportToFile(src.getPhotosAssetId(), target);
        }
    }

    /**
     * With no adapter for the destination profile this does nothing and raises no error.
     */
    private void uploadOne(File localFile, RemoteDest dest, String remotePath) throws Exception {
        RemoteAdapter adapter = adapterFor(dest.source(), dest.profileId());
        if (adapter != null) {
            adapter.uploadFile(remotePath, localFile);
        }
    }

    private void deleteRecursively(FileItem item) throws Exception {
        if (item.isLocal() && item.getLocalFile() != null) {
            // Reverse path order puts every child before its parent, so each directory is already
            // empty when its own delete runs. Try-with-resources closes the walk stream and its
            // directory handles.
            try (var walk = Files.walk(item.getLocalFile().toPath())) {
                walk.sorted(Comparator.reverseOrder())
                        .map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
        } else if (item.isRemote()) {
            // Remote items, files or folders alike, go to a single adapter delete on their path.
            deleteRemoteFile(item);
        }
    }

    /**
     * Adapter-backed items are deleted on the remote side. Photos, Google Photos and mobile items
     * throw instead, with a message explaining why the source stays in place.
     */
    private void deleteRemoteFile(FileItem item) throws Exception {
        RemoteAdapter adapter = adapterFor(item);
        if (adapter != null) {
            adapter.deleteFile(RemoteBackends.pathOf(item));
            return;
        }
        if (item.isPhotos() || item.isGooglePhotos()) {
            throw new java.io.IOException("Photos library is read-only — use copy instead of move");
        }
        if (item.isMobile()) {
            throw new java.io.IOException("USB devices are copy-only — the photo stays on the phone");
        }
    }

    /**
     * Both entry points share one flow; the boolean selects copy (true) or move (false).
     */
    private void handleCopyTo(FileItem item) { handleCopyOrMoveTo(item, true); }
    private void handleMove(FileItem item)   { handleCopyOrMoveTo(item, false); }

    /**
     * One picker that lists every available destination — local volumes plus
     * every connected cloud provider as siblings at the top level. Pre-selects
     * the caller's hinted local or remote folder.
     */
    private PickedDestination pickAnyFolder(String title, File hintLocal, RemoteDest hintRemote) {
        javafx.stage.Stage stage = new javafx.stage.Stage();
        stage.initOwner(primaryStage);
        // Application-modal, so the rest of the application ignores input until the picker closes.
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        stage.setTitle(title);

        javafx.scene.control.TreeView<FileItem> tree = new javafx.scene.control.TreeView<>();
        // The invisible root lets Home, the filesystem roots and every remote profile appear as
        // siblings at the top level.
        tree.setShowRoot(false);
        tree.setCellFactory(tv -> new javafx.scene.control.TreeCell<>() {
            @Override protected void updateItem(FileItem fi, boolean empty) {
                super.updateItem(fi, empty);
                setText(empty || fi == null ? null : fi.getName());
                // Cells show only the item name, with no icon.
                setGraphic(null);
            }
        });

        // Build the root: Home plus the filesystem roots as local children, then one
        // entry per connected cloud profile.
        javafx.scene.control.TreeItem<FileItem> hiddenRoot = new javafx.scene.control.TreeItem<>();
        // Home is added first and expanded; File.listRoots entries follow, skipping
        // non-directories and any root equal to Home so it is not listed twice.
        File home = new File(System.getProperty("user.home"));
        javafx.scene.control.TreeItem<FileItem> homeNode =
                new AnyFolderPickerTreeItem(FileItem.ofLocal(home), this);
        homeNode.setExpanded(true);
        hiddenRoot.getChildren().add(homeNode);
        for (File root : File.listRoots()) {
            if (root == null || !root.isDirectory() || root.equals(home)) continue;
            hiddenRoot.getChildren().add(new AnyFolderPickerTreeItem(FileItem.ofLocal(root), this));
        }
        // Each profile's tree label comes from profileLabel, given the connection store and the
        // backend kind name. Each node starts at path "/" as a directory.
        var connStore = com.sytera.cullstack.service.ConnectionStore.get();
        for (var entry : webDAVServices.entrySet()) {
            String label = profileLabel(connStore, entry.getKey(), "WebDAV");
            hiddenRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofWebDAV(label, "/", true, entry.getKey()), this));
        }
        for (var entry : sftpServices.entrySet()) {
            String label = profileLabel(connStore, entry.getKey(), "SFTP");
            hiddenRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofSFTP(label, "/", true, entry.getKey()), this));
        }
        for (var entry : dropboxServices.entrySet()) {
            String label = profileLabel(connStore, entry.getKey(), "Dropbox");
            hiddenRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofDropbox(label, "/", true, entry.getKey()), this));
        }
        for (var entry : oneDriveServices.entrySet()) {
            String label = profileLabel(connStore, entry.getKey(), "OneDrive");
            hiddenRoot.getChildren().add(new AnyFolderPickerTreeItem(
                    FileItem.ofOneDrive(label, "/", true, entry.getKey()), this));
        }
        tree.setRoot(hiddenRoot);

        // If the caller hinted a remote default, find its profile entry and walk
        // down to the hinted folder, expanding each level as it loads.
        if (hintRemote != null) {
            // Finds the top-level node whose source and profile id both match the hint; if none
            // match, no remote walk is started.
            javafx.scene.control.TreeItem<FileItem> rootNode = null;
            for (var node : hiddenRoot.getChildren()) {
                FileItem v = node.getValue();
                if (v != null
                        && v.getSource() == hintRemote.source()
                        && hintRemote.profileId().equals(v.getProfileId())) {
                    rootNode = node;
                    break;
                }
            }
            if (rootNode != null) {
                // The remote walk runs asynchronously, so the local pre-selection below may run
                // first.
                walkRemoteAsync(tree, rootNode, hintRemote.path());
            }
        }

        // Pre-expand down to the hinted local folder (when it lies under Home) and select it.
        if (hintLocal != null && hintLocal.isDirectory()) {
            // Works only for hints under Home. Example: home "/Users/a" and hint
            // "/Users/a/Pictures/Trips" give rel "Pictures/Trips", which is matched one name at a
            // time against each level's children. A hint outside Home gives an empty rel and
            // selects Home itself.
            javafx.scene.control.TreeItem<FileItem> node = homeNode; // start at Home
            String homeAbs = home.getAbsolutePath();
            String targetAbs = hintLocal.getAbsolutePath();
            String rel = targetAbs.startsWith(homeAbs) ? targetAbs.substring(homeAbs.length()) : "";
            if (rel.startsWith(File.separator)) rel = rel.substring(File.separator.length());
            if (!rel.isEmpty()) {
                node.setExpanded(true);
                // The separator is quoted because on Windows it is a backslash, which String.split
                // would otherwise treat as a regex escape.
                for (String part : rel.split(java.util.regex.Pattern.quote(File.separator))) {
                    javafx.scene.control.TreeItem<FileItem> next = null;
                    for (var c : node.getChildren()) {
                        FileItem cv = c.getValue();
                        if (cv != null && part.equals(cv.getName())) { next = c; break; }
                    }
                    // A missing segment stops the descent; selection falls on the deepest folder
                    // matched so far.
                    if (next == null) break;
                    next.setExpanded(true);
                    node = next;
                }
            }
            selectAndScroll(tree, node);
        }

        javafx.scene.control.Button ok = new javafx.scene.control.Button(
                com.sytera.cullstack.util.Messages.t("common.ok"));
        javafx.scene.control.Button cancel = new javafx.scene.control.Button(
                com.sytera.cullstack.util.Messages.t("common.cancel"));
        ok.setDefaultButton(true);
        cancel.setCancelButton(true);
        // The binding keeps OK disabled until a row is selected.
        ok.disableProperty().bind(
                tree.getSelectionModel().selectedItemProperty().isNull());

        javafx.scene.layout.HBox btnRow = new javafx.scene.layout.HBox(8, cancel, ok);
        btnRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(10, tree, btnRow);
        root.setPadding(new javafx.geometry.Insets(14));
        javafx.scene.layout.VBox.setVgrow(tree, javafx.scene.layout.Priority.ALWAYS);

        // A one-element array lets the confirm lambda store the result; a lambda can only capture
        // effectively final locals.
        final PickedDestination[] result = {null};
        Runnable confirm = () -> {
            var sel = tree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) return;
            FileItem v = sel.getValue();
            // A local selection counts only if it is still a directory. A remote one must be a
            // directory that RemoteDest.fromItem accepts. Any other selection leaves the dialog
            // open.
            if (v.isLocal() && v.getLocalFile() != null && v.getLocalFile().isDirectory()) {
                result[0] = PickedDestination.ofLocal(v.getLocalFile());
                stage.close();
            } else if (v.isRemote() && v.isDirectory()) {
                RemoteDest r = RemoteDest.fromItem(v);
                if (r != null) {
                    result[0] = PickedDestination.ofRemote(r);
                    stage.close();
                }
            }
        };
        ok.setOnAction(e -> confirm.run());
        cancel.setOnAction(e -> stage.close());
        // Double-click commits.
        tree.setOnMouseClicked(e -> {
            // A primary-button double-click confirms the selection under the same rules as OK.
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY && e.getClickCount() == 2) confirm.run();
        });

        stage.setScene(new javafx.scene.Scene(root, 480, 520));
        // Blocks until the window closes; Cancel, Escape or closing the window leaves the result
        // null.
        stage.showAndWait();
        return result[0];
    }

    /** Select the node, then scroll to its row and move keyboard focus there. */
    private static <T> void selectAndScroll(javafx.scene.control.TreeView<T> tree,
                                              javafx.scene.control.TreeItem<T> node) {
        // Selection happens at once. Scrolling and focus wait for runLater, so the row index is
        // read after the tree has laid out the newly expanded nodes. getRow returns -1 for rows
        // that are not visible, and those are skipped.
        if (node == null) return;
        tree.getSelectionModel().select(node);
        Platform.runLater(() -> {
            int row = tree.getRow(node);
            if (row >= 0) {
                tree.scrollTo(row);
                tree.getFocusModel().focus(row);
            }
        });
    }

    /** Walks down a remote tree one segment at a time so each level materialises its children
     *  before we try to descend; a listener per node waits for the children to arrive.
     *  Gives up after five seconds and settles on the deepest node reached. */
    private void walkRemoteAsync(javafx.scene.control.TreeView<FileItem> tree,
                                  javafx.scene.control.TreeItem<FileItem> rootNode,
                                  String path) {
        // Normalise: drop leading slashes, split into segments; null means the root.
        if (path == null) path = "";
        while (path.startsWith("/")) path = path.substring(1);
        // Example: path "/Photos/Trips/" becomes segments ["Photos", "Trips"]; empty pieces from
        // doubled slashes are dropped.
        final java.util.Deque<String> segments = new java.util.ArrayDeque<>();
        if (!path.isEmpty()) {
            for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        }

        // The five-second deadline is checked at the start of each step, not by a timer.
        final long deadline = System.currentTimeMillis() + 5000;
        // Single-element arrays give the lambdas a mutable current node and a self-reference, so
        // step can call itself after each level.
        final javafx.scene.control.TreeItem<FileItem>[] current =
                new javafx.scene.control.TreeItem[]{rootNode};
        final Runnable[] step = new Runnable[1];
        step[0] = () -> {
            if (System.currentTimeMillis() > deadline) {
                selectAndScroll(tree, current[0]); // settle on whatever we reached
                return;
            }
            if (segments.isEmpty()) {
                selectAndScroll(tree, current[0]); // reached the target
                return;
            }
            javafx.scene.control.TreeItem<FileItem> node = current[0];
            // Children with null values do not count, so a node holding only such entries is
            // treated as not yet loaded.
            boolean loaded = node.getChildren().stream().anyMatch(c -> c.getValue() != null);
            node.setExpanded(true);

            Runnable afterReady = () -> {
                // The segment is only peeked here; it is removed after a matching child is found,
                // so a failed match leaves it queued.
                String want = segments.peekFirst();
                javafx.scene.control.TreeItem<FileItem> next = null;
                for (var c : node.getChildren()) {
                    FileItem v = c.getValue();
                    if (v != null && want != null && want.equals(v.getName())) { next = c; break; }
                }
                if (next == null) {
                    // A name missing at this level ends the walk at the node reached so far.
                    selectAndScroll(tree, node); // couldn't descend further, settle on deepest ancestor
                    return;
                }
                segments.pollFirst();
                current[0] = next;
                // Continues one level down, either synchronously or from inside the children
                // listener.
                step[0].run();
            };

            if (loaded) {
                afterReady.run();
            } else {
                javafx.collections.ListChangeListener<javafx.scene.control.TreeItem<FileItem>> onReady =
                        new javafx.collections.ListChangeListener<>() {
                    @Override public void onChanged(
                            javafx.collections.ListChangeListener.Change<? extends javafx.scene.control.TreeItem<FileItem>> c) {
                        // Waits until at least one child has a real value, then removes itself
                        // first so afterReady runs only once for this node.
                        if (node.getChildren().stream().anyMatch(x -> x.getValue() != null)) {
                            node.getChildren().removeListener(this);
                            afterReady.run();
                        }
                    }
                };
                node.getChildren().addListener(onReady);
            }
        };
        step[0].run();
    }

    /**
     * Parent-navigation and header rows are ignored. The picked destination is saved to
     * preferences before the transfer starts, so the next picker opens there.
     */
    private void handleCopyOrMoveTo(FileItem item, boolean isCopy) {
        if (item == null || item.isParentNav() || item.isHeader()) return;

        String verb = isCopy ? "Copy" : "Move";
        String title = verb + " \"" + item.getName() + "\" To";

        // A remote hint is offered only when the last destination kind was "remote" and its
        // profile is still connected in this session.
        RemoteDest initialRemote = "remote".equalsIgnoreCase(
                com.sytera.cullstack.util.AppPreferences.getLastCopyMoveKind())
                ? decodeLastRemoteIfReachable()
                : null;
        // The local hint is always passed, so both a local and a remote pre-selection may be
        // requested together.
        PickedDestination picked = pickAnyFolder(title, lastCopyMoveDirOrFallback(currentLocalDir), initialRemote);
        if (picked == null) return;
        if (picked.localDir() != null) {
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveDir(picked.localDir().getAbsolutePath());
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveKind("local");
            // Local files with a backing File take the plain file path; remote items go through
            // transferItemsRemoteAware; items matching neither branch are dropped without a
            // message.
            if (item.isLocal() && item.getLocalFile() != null) {
                copyOrMoveFiles(List.of(item.getLocalFile()), picked.localDir(), isCopy, pane1);
            } else if (item.isRemote()) {
                transferItemsRemoteAware(List.of(item), picked.localDir(), null, isCopy, pane1);
            }
        } else if (picked.remoteDir() != null) {
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveRemote(encodeRemote(picked.remoteDir()));
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveKind("remote");
            // With a remote destination, local and remote sources alike go through
            // transferItemsRemoteAware.
            transferItemsRemoteAware(List.of(item), null, picked.remoteDir(), isCopy, pane1);
        }
    }

    /**
     * Uses the saved folder only if it still exists as a directory; otherwise returns the given
     * fallback, which may be null.
     */
    private File lastCopyMoveDirOrFallback(File fallback) {
        String saved = com.sytera.cullstack.util.AppPreferences.getLastCopyMoveDir();
        if (saved != null && !saved.isBlank()) {
            File f = new File(saved);
            if (f.isDirectory()) return f;
        }
        return fallback;
    }

    /**
     * Returns the saved remote destination only when its connection is still
     * present in this session. If a profile was removed we silently drop the hint
     * so the picker falls back to the local default.
     */
    private RemoteDest decodeLastRemoteIfReachable() {
        // The format is source, profile id and path joined by the ASCII unit separator, as written
        // by encodeRemote. A limit of 3 keeps any further separators inside the path part.
        String blob = com.sytera.cullstack.util.AppPreferences.getLastCopyMoveRemote();
        if (blob == null || blob.isBlank()) return null;
        String[] parts = blob.split("\u001F", 3);
        if (parts.length != 3) return null;
        FileItem.Source src;
        // A stored source name that is no longer an enum constant makes the hint unusable, so null
        // is returned.
        try { src = FileItem.Source.valueOf(parts[0]); }
        catch (IllegalArgumentException e) { return null; }
        String profileId = parts[1];
        String path      = parts[2];
        // Only the four remote backends can be live; any other source drops the hint.
        boolean alive = switch (src) {
            case WEBDAV   -> webDAVServices.containsKey(profileId);
            case SFTP     -> sftpServices.containsKey(profileId);
            case DROPBOX  -> dropboxServices.containsKey(profileId);
            case ONEDRIVE -> oneDriveServices.containsKey(profileId);
            default -> false;
        };
        return alive ? new RemoteDest(src, profileId, path) : null;
    }

    /**
     * Must keep the field order that decodeLastRemoteIfReachable splits on.
     */
    private static String encodeRemote(RemoteDest r) {
        return r.source().name() + "\u001F" + r.profileId() + "\u001F" + r.path();
    }

    private void handleDuplicate(FileItem item) {
        if (item == null || item.isParentNav()) return;
        // The copy runs on a worker thread; both panes refresh on the FX thread only after
        // success, and an IOException is shown as a localized error.
        executor.submit(() -> {
            try {
                if (item.isLocal() && item.getLocalFile() != null) {
                    fileOps.duplicate(item.getLocalFile());
                } else if (item.isRemote()) {
                    duplicateRemote(item);
                }
                Platform.runLater(this::refreshBothPanes);
            } catch (IOException e) {
                Platform.runLater(() -> showError(Messages.t("duplicates.failed", e.getMessage())));
            }
        });
    }

    /** Retro-date the selected files — or every item of the active pane when nothing is selected. */
    private void repairFileDatesAction() {
        // The selection is copied into a new list, so later pane changes do not alter the target
        // list; an empty selection targets every item of the active pane.
        PaneState st = activePaneState();
        java.util.List<FileItem> sel = new ArrayList<>(st.selected());
        List<FileItem> targets = sel.isEmpty() ? new ArrayList<>(st.items()) : sel;
        repairFileDates(targets);
    }
}
