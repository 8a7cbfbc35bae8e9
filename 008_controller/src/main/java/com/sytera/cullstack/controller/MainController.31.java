/*
 * Lists remote folders into either grid pane and handles delete, format conversion, external open,
 * rename and new-folder actions for local and remote items, plus the filename tests that decide
 * what the grid shows. Listing, conversion, remote moves and folder creation run on a shared pool
 * of worker threads and post UI updates back through Platform.runLater, while dialogs run on the
 * calling FX thread. Both panes share the per-profile service maps, the pane state objects and
 * currentLocalDir. Ratings keys are captured before a rename and rekeyed after it succeeds, so a
 * rating stays with the item under its new path.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.ExifTransfer;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.HeicDecoder;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Dual-pane file manager controller.
 */
public final class MainController {

    /**
     * A cached pool grows on demand and reuses idle threads; the daemon flag means queued or
     * running workers never keep the JVM alive at exit.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fm-worker");
                t.setDaemon(true);
                return t;
            });

    /**
     * One map per backend, keyed by profile id; renameRemoteItem treats a missing entry as "not
     * connected" and silently does nothing.
     */
    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    private final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    private final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();

    /**
     * Directory reloaded after a conversion; it may be null, which handleConvert checks before
     * reopening.
     */
    private File currentLocalDir;

    /**
     * Pane 1 records its remote location through setActiveSession, while pane 2 keeps its remote
     * profile, type and path directly on its PaneState fields.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    /**
     * When true, creating a folder in one pane also reloads the other pane so both views stay
     * current.
     */
    private boolean splitGridEnabled = false;
    private Label statusLabel;
    private TextField addressBar;

    /** Loads a remote folder and refreshes the target grid pane. Backend-generic. */
    private void openRemoteFolder(FileItem.Source source, String profileId, String path, PaneState targetPane) {
        // The adapter is looked up per call from the source and profile, so the same method serves
        // every backend.
        RemoteAdapter adapter = adapterFor(source, profileId);
        if (adapter == null) {
            // No adapter for this backend: reload the pane as it is.
            if (!RemoteBackends.isWritable(source)) reloadPaneInPlace(targetPane);
            return;
        }
        // A disconnected adapter returns without touching the pane or showing the loading state.
        if (!adapter.isConnected()) return;

        final ConnectionProfile.Type type = RemoteBackends.typeOf(source);
        final String label = RemoteBackends.backendName(source);
        final ConnectionProfile cp = ConnectionStore.get().byId(profileId);
        // displayBase is null when the profile is no longer stored; it is passed to displayUrl as
        // is.
        final String displayBase = cp != null ? cp.displayLabel() : null;

        // Only pane 1 updates the address bar; pane 2 instead resyncs the folder tree to the
        // active pane.
        if (targetPane.id == 1) {
            setActiveSession(profileId, type, path);
            Platform.runLater(() -> {
                addressBar.setText(adapter.displayUrl(path, displayBase));
                setGridLoading(true);
            });
        } else {
            pane2.remoteProfileId = profileId;
            pane2.remoteType = type;
            pane2.remotePath = path;
            Platform.runLater(() -> {
                setGridLoading(true);
                syncTreeToActivePane();
            });
        }

        // The listing runs off the FX thread; any exception from listFiles or the filtering lands
        // in the catch below.
        executor.submit(() -> {
            try {
                List<FileItem> rawItems = adapter.listFiles(path);
                // Null, "/", empty or whitespace-only paths all count as the root, where no ".."
                // entry is added.
                boolean atRoot = path == null || path.equals("/") || path.isBlank();
                List<FileItem> items = new ArrayList<>();
                if (!atRoot) items.add(FileItem.parentNav());
                items.addAll(rawItems);
                // Directories + media-extension files only; drop ``._*`` AppleDouble sidecars; hide dotfiles
                // unless the user enabled “Show hidden files”.
                List<FileItem> displayItems = new ArrayList<>();
                if (!atRoot) displayItems.add(FileItem.parentNav());
                // The hidden-name test runs first, so a dot-named folder is dropped even though
                // directories otherwise always pass.
                for (FileItem fi : rawItems) {
                    if (isBrowseHidden(fi.getName())) continue;
                    if (fi.isDirectory() || isVisibleMediaFilename(fi.getName())) {
                        displayItems.add(fi);
                    }
                }
                // The parent-nav entry is only present below the root.
                int count = atRoot ? displayItems.size() : displayItems.size() - 1;

                Platform.runLater(() -> {
                    // The pane's current-items list gets its own copy, and the selection is
                    // cleared because it refers to the previous folder's entries.
                    targetPane.setCurrentItems(new ArrayList<>(displayItems));
                    targetPane.items().setAll(displayItems);
                    targetPane.selected().clear();
                    applyGridFilter(targetPane);
                    refreshTabStrip(targetPane);
                    // Only pane 1 drives the status-bar file count; both panes write the status
                    // message, using a pane-specific key for pane 2.
                    if (targetPane.id == 1) updateStatusFileCount(count);
                    statusLabel.setText(Messages.t(
                            targetPane.id == 2 ? "status.backend_listing_pane2" : "status.backend_listing",
                            label, path, count));
                    setGridLoading(false);
                });
            } catch (Exception e) {
                // The loading indicator is cleared whether or not the failure turns out to be a
                // disconnect.
                Platform.runLater(() -> setGridLoading(false));
                // A disconnect handler that claims the error suppresses the generic error dialog.
                if (!handleRemoteDisconnect(source, profileId, e)) {
                    Platform.runLater(() -> showError(
                            "Failed to list " + label + " folder: " + e.getMessage()));
                }
            }
        });
    }

    /** Dispatches a list failure to the right backend's disconnect handler. */
    private boolean handleRemoteDisconnect(FileItem.Source source, String profileId, Exception e) {
        // Only WebDAV and SFTP have disconnect handlers; every other source returns false, so its
        // failures show the error dialog.
        return switch (source) {
            case WEBDAV -> handleWebDAVDisconnect(profileId, e);
            case SFTP -> handleSFTPDisconnect(profileId, e);
            default -> false;
        };
    }

    /**
     * Example: ancestor "/photos" matches "/photos" and "/photos/2020" but not "/photos2", because
     * a match past the prefix needs a "/" boundary; null on either side gives false.
     */
    private static boolean remoteIsSameOrAncestor(String ancestor, String path) {
        if (ancestor == null || path == null) return false;
        String a = stripTrailingSlash(ancestor);
        String p = stripTrailingSlash(path);
        return p.equals(a) || p.startsWith(a + "/");
    }

    /**
     * Examples: "/a/b" gives "/a"; "/a" gives "/" because the slash sits at index 0; a slash-free
     * "a" gives "/"; null, empty and "/" give "/".
     */
    private static String parentOfRemotePath(String path) {
        if (path == null || path.isEmpty() || path.equals("/")) return "/";
        String p = stripTrailingSlash(path);
        int idx = p.lastIndexOf('/');
        if (idx <= 0) return "/";
        return p.substring(0, idx);
    }

    private void handleDelete(FileItem item) {
        if (item == null) return;
        // The parent folder is captured before deletion so its tree node can be refreshed once the
        // file is gone.
        if (item.isLocal() && item.getLocalFile() != null) {
            File parent = item.getLocalFile().getParentFile();
            deleteItems(Collections.singletonList(item), deleted -> {
                refreshBothPanes();
                if (parent != null) refreshTreeNodeFor(parent);
            });
        } else if (item.isRemote()) {
            FileItem.Source src = item.getSource();
            String profileId = item.getProfileId();
            // Only writable remote backends with a profile get a tree refresh; the parent path is
            // computed before the delete runs.
            boolean writable = RemoteBackends.isWritable(src) && profileId != null && src != FileItem.Source.LOCAL;
            final String remoteParent = writable ? parentOfRemotePath(remotePathOf(item)) : null;
            deleteItems(Collections.singletonList(item), deleted -> {
                refreshBothPanes();
                if (writable) refreshRemoteTreeNode(src, profileId, remoteParent);
            });
        }
    }

    private void handleConvert(FileItem item, String format) {
        // Only local items backed by a file can be converted; anything else returns without
        // feedback.
        if (item == null || !item.isLocal() || item.getLocalFile() == null) return;
        executor.submit(() -> {
            File src = item.getLocalFile();
            try {
                // The regex removes just the last extension, case-insensitively: "IMG.01.JPG"
                // becomes "IMG.01", and a name without a dot is unchanged.
                String nameNoExt = src.getName().replaceAll("(?i)\\.[^.]+$", "");
                File out = new File(src.getParentFile(), nameNoExt + "." + format);
                // Existing outputs are never overwritten: if "photo.png" exists, "photo_2.png",
                // then "photo_3.png" and so on are tried.
                int i = 2;
                while (out.exists()) {
                    out = new File(src.getParentFile(), nameNoExt + "_" + i + "." + format);
                    i++;
                }
                // An effectively final copy, since the lambdas below cannot capture the reassigned
                // variable.
                File outFile = out;
                // The stored percentage is scaled to 0..1 for HEIC and Thumbnailator (85 becomes
                // 0.85), whereas the WebP encoder receives the raw percentage.
                float q = AppPreferences.getConvertQuality() / 100f;
                if ("heic".equals(format)) {
                    if (!HeicDecoder.encode(src, outFile, "heic", q)) {
                        throw new IOException("Native HEIC encode failed for " + src.getName());
                    }
                } else if ("webp".equals(format)) {
                    if (!ImageService.encodeWebp(src, outFile, AppPreferences.getConvertQuality())) {
                        throw new IOException("WebP encode failed for " + src.getName());
                    }
                } else {
                    // Preserve the input resolution — pin scale at 1.0 so
                    // Thumbnailator never resamples.
                    BufferedImage bufImg = ImageService.readBufferedImage(src);
                    // An undecodable source becomes an IOException, which the outer catch reports
                    // as a conversion error.
                    if (bufImg == null) {
                        throw new IOException("Could not decode: " + src.getName());
                    }
                    Thumbnails.of(bufImg)
                            .scale(1.0)
                            .outputFormat(format)
                            .outputQuality(q)
                            .toFile(outFile);
                    // Restore the essential EXIF data on JPEG output.
                    if ("jpg".equals(format)) {
                        ExifTransfer.copyEssentialExif(src, outFile, true);
                    }
                }
                // Match the output's mtime to the source so sort-by-date
                // ordering survives the conversion.
                try {
                    Files.setLastModifiedTime(outFile.toPath(),
                            FileTime.fromMillis(src.lastModified()));
                } catch (Exception ignored) { /* best-effort */ }
                Platform.runLater(() -> {
                    showInfo(Messages.t("info.saved", outFile.getName()));
                    // The grid is reloaded only when a local directory is open, so the new file
                    // appears in it.
                    if (currentLocalDir != null) openLocalDirectory(currentLocalDir);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError(Messages.t("error.conversion_failed", e.getMessage())));
            }
        });
    }

    private void handleConvertToPng(FileItem item) {
        // Only local items whose name ends in ".webp", in any letter case, are converted; others
        // return silently.
        if (!item.isLocal() || !item.getName().toLowerCase().endsWith(".webp")) return;
        executor.submit(() -> {
            try {
                File png = ImageService.convertWebPToPng(item.getLocalFile());
                Platform.runLater(() -> {
                    showInfo(Messages.t("info.saved", png.getName()));
                    openLocalDirectory(currentLocalDir);
                });
            } catch (IOException e) {
                Platform.runLater(() -> showError(Messages.t("error.conversion_failed", e.getMessage())));
            }
        });
    }

    /**
     * Opens the file in the OS default app via {@link Desktop#open}.
     *
     * <p>The file is first resolved to a local file via {@link FileResolver},
     * so remote items can be opened as well.
     */
    private void handleOpenExternal(FileItem item) {
        if (item == null || item.isDirectory()) return;
        executor.submit(() -> {
            // Resolution runs on a worker thread; a null result means the file could not be made
            // available locally.
            File resolved = FileResolver.resolve(item);
            if (resolved == null) {
                Platform.runLater(() -> showError(Messages.t("error.cannot_open_unavailable")));
                return;
            }
            try {
                // Only an IOException from the desktop open is reported to the user.
                Desktop.getDesktop().open(resolved);
            } catch (IOException e) {
                Platform.runLater(() -> showError(Messages.t("error.cannot_open", e.getMessage())));
            }
        });
    }

    private void handleRename(FileItem item) {
        // The ".." navigation entry cannot be renamed.
        if (item == null || item.isParentNav()) return;
        TextInputDialog dialog = new TextInputDialog(item.getName());
        dialog.initOwner(activeWindow());
        dialog.setTitle(item.isDirectory() ? "Rename folder" : "Rename");
        dialog.setHeaderText("Rename \"" + item.getName() + "\"");
        dialog.setContentText(Messages.t("dialog.rename.prompt"));
        // showAndWait blocks until the dialog closes; Cancel yields an empty result, so nothing
        // happens, and all validation is left to renameFromTableEdit.
        dialog.showAndWait().ifPresent(newName -> renameFromTableEdit(item, newName));
    }

    /**
     * Applies a new name to a {@link FileItem} without a dialog — used by the
     * Rename menu item (above) and by in-place editing.
     *
     * <p>Local files rename via {@link File#renameTo} directly. Remote
     * files rename by moving the full remote path to the same parent dir
     * with the new leaf.
     */
    private void renameFromTableEdit(FileItem item, String newName) {
        if (item == null || item.isParentNav()) return;
        // A null name is treated as empty, and a name that is empty or unchanged after trimming is
        // a no-op.
        String trimmed = newName == null ? "" : newName.trim();
        if (trimmed.isEmpty() || trimmed.equals(item.getName())) return;
        // Path separators are not allowed in a name.
        if (trimmed.contains("/") || trimmed.contains("\\")) {
            showError(Messages.t("error.name_no_slashes"));
            return;
        }

        if (item.isLocal() && item.getLocalFile() != null) {
            File old = item.getLocalFile();
            File parent = old.getParentFile();
            // The target stays in the same parent; checking existence first keeps the rename from
            // replacing an existing file or folder.
            File dst = new File(parent, trimmed);
            if (dst.exists()) {
                String kind = item.isDirectory() ? "folder" : "file";
                showError(Messages.t("error.name_collides", kind, trimmed));
                return;
            }
            // Capture the rating key BEFORE the move so we can rekey the
            // ratings store to the new path. Folders skip the rekey.
            String oldKey = StableKey.of(item);
            boolean ok = old.renameTo(dst);
            if (!ok) {
                showError(Messages.t("error.rename_failed"));
                return;
            }
            if (!item.isDirectory()) {
                // The new rating key is the destination's absolute path, and it is applied only
                // after renameTo reports success.
                String newKey = dst.getAbsolutePath();
                RatingsStore.get().renameKey(oldKey, newKey);
            }
            // Tree gets invalidated so folder renames propagate; grid
            // refresh keeps the file list accurate.
            if (item.isDirectory() && parent != null) refreshTreeNodeFor(parent);
            refreshBothPanes();
        } else if (item.isRemote()) {
            renameRemoteItem(item, trimmed);
        }
    }

    /**
     * Each backend requires a connected service in its map; the item's backend-specific path and a
     * rating-key prefix are then picked for the shared move logic below.
     */
    private void renameRemoteItem(FileItem item, String newName) {
        String typeLabel;
        String oldPath;
        String ratingKeyPrefix;
        if (item.isWebDAV()) {
            if (webDAVServices.get(item.getProfileId()) == null) return;
            typeLabel = "WebDAV";
            oldPath = item.getWebdavPath();
            ratingKeyPrefix = "webdav:";
        } else if (item.isSFTP()) {
            if (sftpServices.get(item.getProfileId()) == null) return;
            typeLabel = "SFTP";
            oldPath = item.getSftpPath();
            ratingKeyPrefix = "sftp:";
        } else if (item.isDropbox()) {
            if (dropboxServices.get(item.getProfileId()) == null) return;
            typeLabel = "Dropbox";
            oldPath = item.getDropboxPath();
            ratingKeyPrefix = "dropbox:";
        } else if (item.isOneDrive()) {
            if (oneDriveServices.get(item.getProfileId()) == null) return;
            typeLabel = "OneDrive";
            oldPath = item.getOneDrivePath();
            ratingKeyPrefix = "onedrive:";
        } else {
            return;
        }
        // A single trailing slash is stripped unless the path is just "/". Example: WebDAV folder
        // "/a/b/" renamed to "c" gives p "/a/b" and si 2, so newPath is "/a/c/"; "/x.jpg" renamed
        // to "y.jpg" gives si 0 and newPath "/y.jpg". Only WebDAV directories keep a trailing
        // slash.
        String p = oldPath.length() > 1 && oldPath.endsWith("/")
                ? oldPath.substring(0, oldPath.length() - 1) : oldPath;
        int si = p.lastIndexOf('/');
        String newPath = (si > 0 ? p.substring(0, si) : "") + "/" + newName
                + (item.isDirectory() && item.isWebDAV() ? "/" : "");
        // Capture the rating key under the CURRENT (pre-rename) remote path
        // so we can remap ratings after the move.
        String rekeyOld = StableKey.of(item);

        executor.submit(() -> {
            try {
                RemoteAdapter a = adapterFor(item);
                if (a != null) a.moveFile(oldPath, newPath);
                // The new key has the form prefix, profile id, colon, new path, e.g.
                // "sftp:p1:/a/c.jpg"; if moveFile throws, this line is skipped and the old key
                // stays.
                String rekeyNew = ratingKeyPrefix + item.getProfileId() + ":" + newPath;
                RatingsStore.get().renameKey(rekeyOld, rekeyNew);
                Platform.runLater(() -> {
                    refreshBothPanes();
                    if (item.isDirectory()) {
                        // A renamed folder refreshes the tree node of its parent, derived from the
                        // old path.
                        refreshRemoteTreeNode(item.getSource(), item.getProfileId(), parentOfRemotePath(oldPath));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError(Messages.t("error.rename_remote_failed", typeLabel, e.getMessage())));
            }
        });
    }

    private void handleNewFolder(PaneState pane) {
        // A new folder goes remote only for pane 1 while a remote session is active; pane 2 always
        // creates locally in the directory chosen by destDirFor.
        if (pane.id == 1 && (isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive())) {
            handleNewFolderRemote();
            return;
        }
        File dir = destDirFor(pane);
        if (dir == null) return;
        // After creation, pane 1 reopens the directory through the main path while pane 2 loads it
        // into itself.
        handleNewFolder(dir, () -> {
            if (pane.id == 1) openLocalDirectory(dir);
            else loadIntoPane(dir, pane);
            refreshTreeNodeFor(dir);
            if (splitGridEnabled) {
                PaneState other = pane.id == 1 ? pane2 : pane1;
                if (other != null) reloadPaneInPlace(other);
            }
        });
    }

    /**
     * "New Folder" for the ACTIVE remote tab (any backend) — prompts for a name
     * then creates {@code remotePath/name} on the connected server via the generic
     * {@link RemoteAdapter} surface, and refreshes the grid + that node's tree children.
     */
    private void handleNewFolderRemote() {
        // The remote context comes entirely from pane 1: its type gives the source, and its path
        // is the parent folder.
        FileItem.Source src = RemoteBackends.sourceOf(pane1.remoteType);
        RemoteAdapter adapter = adapterFor(src, pane1.remoteProfileId);
        if (adapter == null) return;
        final String label = adapter.backendName();
        final String parentPath = pane1.remotePath;
        final String profileId = pane1.remoteProfileId;
        TextInputDialog dialog = new TextInputDialog("New Folder");
        dialog.initOwner(activeWindow());
        dialog.setTitle(Messages.t("context.new_folder"));
        dialog.setHeaderText("Create folder in " + label + parentPath);
        dialog.setContentText(Messages.t("dialog.profile.name"));
        dialog.showAndWait().ifPresent(rawName -> {
            // A blank name, or Cancel, creates nothing.
            if (rawName == null || rawName.isBlank()) return;
            executor.submit(() -> {
                try {
                    // Auto-suffix collisions: "New Folder" → "New Folder (1)" → "(2)" …
                    String base = rawName.trim();
                    String name = base;
                    try {
                        int n = 1;
                        // Each probe is a separate exists call on the backend, made on the worker
                        // thread, so many collisions mean many calls.
                        while (adapter.exists(joinRemote(parentPath, name))) {
                            name = base + " (" + n + ")";
                            n++;
                        }
                    } catch (Exception ignored) {
                        // exists() probe failed — fall back to the plain name;
                        // any error from createFolder surfaces below.
                        name = base;
                    }
                    adapter.createFolder(joinRemote(parentPath, name));
                    Platform.runLater(() -> {
                        refreshBothPanes();
                        refreshRemoteTreeNode(src, profileId, parentPath);
                    });
                } catch (Exception e) {
                    // The localized message is followed by the backend name and the innermost
                    // cause, e.g. "(SFTP: Permission denied)".
                    Platform.runLater(() -> showError(
                            Messages.t("error.could_not_create_folder")
                            + " (" + label + ": " + rootCauseMessage(e) + ")"));
                }
            });
        });
    }

    /** Joins a backend path with a single child, ensuring a leading {@code /}. */
    private static String joinRemote(String parent, String child) {
        // Examples: ("photos", "/x") gives "/photos/x" and (null, "a") gives "/a"; the child is
        // trimmed and loses one leading slash.
        String p = (parent == null || parent.isEmpty()) ? "/" : parent;
        if (!p.startsWith("/")) p = "/" + p;
        if (!p.endsWith("/")) p = p + "/";
        String c = child == null ? "" : child.trim();
        if (c.startsWith("/")) c = c.substring(1);
        return p + c;
    }

    /** Unwraps nested causes to the innermost cause's message. */
    private static String rootCauseMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        // A cause without a message falls back to its class's simple name, so the text is never
        // "null".
        return c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage();
    }

    private void handleNewFolder(File parent, Runnable afterCreate) {
        // A missing or non-directory parent returns without showing the dialog.
        if (parent == null || !parent.isDirectory()) return;
        TextInputDialog dialog = new TextInputDialog("New Folder");
        dialog.initOwner(activeWindow());
        dialog.setTitle(Messages.t("dialog.new_folder.title"));
        dialog.setHeaderText("Create folder in " + parent.getName());
        dialog.setContentText(Messages.t("dialog.new_folder.prompt"));
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            // The trimmed name is made unique first, so mkdir fails only for other reasons, such
            // as permissions, which then show the error.
            File newDir = uniqueChildDir(parent, name.trim());
            if (newDir.mkdir()) {
                if (afterCreate != null) afterCreate.run();
            } else {
                showError(Messages.t("error.could_not_create_folder"));
            }
        });
    }

    /**
     * Example: if "New Folder" exists, "New Folder (1)" is tried, then "(2)", and so on; the loop
     * ends at the first free name.
     */
    private static File uniqueChildDir(File parent, String baseName) {
        File candidate = new File(parent, baseName);
        if (!candidate.exists()) return candidate;
        for (int i = 1; ; i++) {
            File next = new File(parent, baseName + " (" + i + ")");
            if (!next.exists()) return next;
        }
    }

    /**
     * Installs a right-click "New Folder…" / "Paste" menu on an empty-area control of a grid pane.
     */
    private void installEmptyAreaMenu(Control nativeMenuOwner, PaneState pane) {
        MenuItem newFolder = mi("\u2295", "New Folder\u2026");
        MenuItem paste = mi("\u21F2", "Paste");
        newFolder.setOnAction(e -> handleNewFolder(pane));
        // A null target item pastes into the pane's own folder rather than into a chosen entry.
        paste.setOnAction(e -> handlePasteInto(null, pane));
        ContextMenu cm = new ContextMenu(newFolder, paste);
        // The clipboard state is checked each time the menu opens, so Paste is disabled whenever
        // nothing is copied at that moment.
        cm.setOnShowing(ev -> paste.setDisable(!fileOps.hasClipboard()));
        nativeMenuOwner.setContextMenu(cm);
    }

    /** True if the extension is allowed by the current media filter mode (images, videos or both). */
    static boolean isVisibleMediaExt(String extRaw) {
        // Input is trimmed, lower-cased and stripped of one leading dot, so " .JPG " is tested as
        // "jpg".
        if (extRaw == null) return false;
        String ext = extRaw.trim().toLowerCase();
        if (ext.startsWith(".")) ext = ext.substring(1);
        if (ext.isEmpty()) return false;
        // Mode "videos" rejects image extensions and "images" rejects video extensions; any other
        // mode value accepts both sets.
        String mode = AppPreferences.getMediaFilterMode();
        if (!"videos".equals(mode) && AppPreferences.getAllowedImageExtensionSet().contains(ext)) return true;
        return !"images".equals(mode) && AppPreferences.getAllowedVideoExtensionSet().contains(ext);
    }

    /** True for leaf files shown in the grid (skips {@code ._*} and unsupported extensions). */
    static boolean isVisibleMediaFilename(String name) {
        // Examples: "._IMG.jpg" is rejected as a sidecar, "README" has no dot and is rejected, and
        // "a.JPG" is tested with the extension "JPG".
        if (name == null || name.startsWith("._")) return false;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        return isVisibleMediaExt(name.substring(dot + 1));
    }

    /** True for dot-prefixed system entries (``.DS_Store``, ``.Spotlight-V100``, …) that finders hide. */
    static boolean isHiddenSystemName(String name) {
        // Any name with a leading dot counts, including "." and "..".
        return name != null && name.startsWith(".");
    }

    /** Hides ``.*`` entries only when {@link AppPreferences#isShowHidden()} is off. */
    static boolean isBrowseHidden(String name) {
        // With "Show hidden files" on, nothing is hidden by this test, including dot-named
        // folders.
        return !AppPreferences.isShowHidden() && isHiddenSystemName(name);
    }

    /**
     * KB uses integer division and MB or GB one or two decimals: 1536 gives "1 KB" and 1572864
     * gives "1.5 MB"; the decimal separator follows the default locale.
     */
    private static String humanSize(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024 * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024.0));
        return String.format("%.2f GB", b / (1024.0 * 1024.0 * 1024.0));
    }

}
