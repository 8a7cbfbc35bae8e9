package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;

/**
 * Main window controller. Delegates to per-subsystem handler classes
 * ({@link FolderTree}, {@link FileActions}) in the same package.
 */
public final class MainController implements CellHost {
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    /** Filesystem mutations (rename, paste, albums, ...). */
    final FileActions fileActions = new FileActions(this);

    /** Sidebar folder tree. */
    final FolderTree tree = new FolderTree(this);

    /** Old stable key → new stable key of an item being renamed. Filled only around the
     *  refresh that follows a local rename, then cleared. */
    final Map<String, String> renamedKeys = new HashMap<>();

    /** Resolve the item to a local file and open it with the OS default app.
     *  Files only; no-op for folders. */
    void handleOpenExternal(FileItem item) {
        if (item == null || item.isDirectory()) return;
        // Resolving and opening run on the worker pool. Error dialogs are posted back to the FX
        // thread.
        executor.submit(() -> {
            File local = FileResolver.resolve(item);
            if (local == null) {
                Platform.runLater(() -> showError(Messages.t("error.cannot_open_unavailable")));
                return;
            }
            try {
                Desktop.getDesktop().open(local);
            } catch (IOException e) {
                Platform.runLater(() -> showError(Messages.t("error.cannot_open", e.getMessage())));
            }
        });
    }

    /** Keep a renamed media file's original extension. If the new name isn't itself a media
     *  name, the original extension is appended. A new name that already is a media name is
     *  used as typed. Returns the newName unchanged for folders and non-media files. */
    static String keepExtension(FileItem item, String newName) {
        if (item == null || item.isDirectory() || newName == null || newName.isEmpty()) return newName;
        String name = item.getName();
        if (name == null || !FileItem.isMediaName(name)) return newName;
        // Example: "IMG_01.JPG" gives "JPG", keeping its case. It is read from the last dot, so
        // "a.b.mov" gives "mov".
        String origExt = name.substring(name.lastIndexOf('.') + 1);
        // Strip trailing and leading dots, trimming whitespace after each step.
        String cleaned = newName.replaceAll("\\.+$", "").trim().replaceAll("^\\.+", "").trim();
        // An input of only dots and spaces, such as " .. ", cleans to empty and is returned as
        // given, so the caller's own checks decide.
        if (cleaned.isEmpty()) return newName;
        if (FileItem.isMediaName(cleaned)) return cleaned; // user supplied their own valid ext
        return cleaned + "." + origExt;                   // append, preserving original case
    }

    /** True iff {@code target} exists AND is not the same on-disk entry as {@code source}
     *  (Files.isSameFile handles case-only renames on case-insensitive filesystems). */
    static boolean nameTaken(File source, File target) {
        if (!target.exists()) return false;
        try {
            return !Files.isSameFile(source.toPath(), target.toPath());
        } catch (IOException io) {
            // If sameness can't be checked, the name counts as taken, so the rename is refused
            // rather than risk replacing another entry.
            return true;  // be conservative on error
        }
    }

    /** renameTo + carry the rating forward. */
    boolean renameLocalCarrying(File from, File to) {
        if (from == null || to == null) return false;
        if (!from.renameTo(to)) return false;
        // The rating carry and the undo notice run only after renameTo has succeeded; a failed
        // rename leaves both untouched.
        RatingsStore.get().carryLocal(from, to, true);
        UndoStack.get().fileOperation();
        return true;
    }

    /** Inline table rename: validate (empty/path-separator/collision/smart-album), then write
     *  via the existing rename paths. Rating follows via the carry. Empty/unchanged → silent no-op. */
    void renameFromTableEdit(FileItem item, String newName) {
        if (item == null || item.isParentNav()) return;
        newName = (newName == null ? "" : newName.trim());
        // This runs before the empty and unchanged check, so typing "beach" on "beach.JPG" becomes
        // "beach.JPG" and ends as a silent no-op.
        newName = keepExtension(item, newName);  // media edit without ext keeps the original one
        if (newName.isEmpty() || newName.equals(item.getName())) return;  // silent no-op
        // Path separators are not allowed in a name.
        if (newName.contains("/") || newName.contains("\\")) {
            showError(Messages.t("error.name_no_slashes")); return;
        }
        if (item.isLocal() && item.getLocalFile() != null) {
            File from = item.getLocalFile();
            File parent = from.getParentFile();
            File to = new File(parent, newName);
            if (nameTaken(from, to)) {  // case-only rename passes (isSameFile); real collision fails
                String kind = item.isDirectory() ? "folder" : "file";
                showError(Messages.t("error.name_collides", kind, newName));
                return;
            }
            if (!renameLocalCarrying(from, to)) { showError(Messages.t("error.rename_failed")); return; }
            // A renamed folder also changes the sidebar tree: refresh its parent node.
            if (item.isDirectory() && parent != null) tree.refreshTreeNodeFor(parent);
            // Map the old key to the renamed file's key for the duration of the refresh.
            renamedKeys.put(StableKey.of(item), StableKey.of(FileItem.ofLocal(to)));
            // The finally clears the old-to-new key mapping even when the refresh throws, so no
            // later refresh sees a stale rename entry.
            try {
                refreshBothPanes();
            } finally {
                renamedKeys.clear();
            }
        } else if (item.isPhotos()) {
            if (item.isDirectory()) {
                if (item.isPhotosSmartAlbum()) { showError(Messages.t("photos.smart_album_readonly")); return; }
                fileActions.renamePhotosAlbum(item, newName);
            } else {
                // Photos can't be renamed by inline edit — status only.
                showStatusMessage(Messages.t("photos.rename_photo_unsupported"));
            }
        } else if (item.isRemote()) {
            // When blockedOffline returns true, the remote rename is skipped.
            if (blockedOffline(List.of(item))) return;
            fileActions.renameRemoteItem(item, newName);
        }
    }

    void handleNewFolderRemote(PaneState pane) {
        if (pane == null) return;
        FileItem.Source src = RemoteBackends.sourceOf(pane.remoteType);
        RemoteAdapter a = adapterFor(src, pane.remoteProfileId);
        if (a == null) return;

        // These values are captured now, so the worker and the final refresh use the pane's
        // location as of this call and not a later one.
        final String paneRemotePath = pane.remotePath;
        final String profileId      = pane.remoteProfileId;
        final String backend        = a.backendName();
        final FileItem.Source srcRef = src;

        TextInputDialog dlg = new TextInputDialog("New Folder");
        dlg.initOwner(Dialogs.activeWindow());
        dlg.setTitle(Messages.t("context.new_folder"));
        dlg.setHeaderText("Create folder in " + backend + paneRemotePath);
        dlg.setContentText(Messages.t("dialog.profile.name"));
        dlg.showAndWait().ifPresent(input -> {
            // Blank input closes the dialog without creating anything.
            if (input == null || input.isBlank()) return;
            executor.submit(() -> {
                try {
                    // Probe for a free name: use the requested one, or append " (n)" until the
                    // target path doesn't exist on the remote.
                    String base = input.trim();
                    String name = base;
                    try {
                        // Example: if "Trip" and "Trip (1)" exist, the folder is created as "Trip
                        // (2)". The loop stops at the first path the adapter reports missing.
                        int n = 1;
                        while (a.exists(joinRemote(paneRemotePath, name))) name = base + " (" + n++ + ")";
                    } catch (Exception probe) {
                        // The name is reset because a probe failing partway may already have moved
                        // it to a numbered variant.
                        name = base;  // can't probe → just attempt createFolder with the requested name
                    }
                    a.createFolder(joinRemote(paneRemotePath, name));
                    // The refresh and tree update touch UI state, so they are posted to the FX
                    // thread.
                    Platform.runLater(() -> {
                        refreshBothPanes();
                        tree.refreshRemoteTreeNode(srcRef, profileId, paneRemotePath);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> showError(
                            Messages.t("error.could_not_create_folder") + " (" + backend + ": " + rootCauseMessage(ex) + ")"));
                }
            });
        });
    }

    /** Join a remote "current folder" path + a child name into an absolute remote path
     *  ("/" when the folder is empty or null). */
    private static String joinRemote(String cwd, String child) {
        // Example: ("photos", " /Trip ") gives "/photos/Trip", and (null, "Trip") gives "/Trip".
        String base = (cwd == null || cwd.isEmpty()) ? "/" : cwd;
        if (!base.startsWith("/")) base = "/" + base;
        if (!base.endsWith("/")) base += "/";
        String c = child == null ? "" : child.trim();
        if (c.startsWith("/")) c = c.substring(1);
        return base + c;
    }

    /** Message of the deepest cause, or its class name when it has none. */
    static String rootCauseMessage(Throwable t) {
        // Walks to the deepest cause. The self-reference check stops on a throwable that is its
        // own cause.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String m = root.getMessage();
        return m != null ? m : root.getClass().getSimpleName();
    }

    /** Unique child dir under {@code parent}: name, "name (1)", "name (2)", … */
    static File uniqueChildDir(File parent, String name) {
        // This only picks a name and creates nothing. Example: with "Album" and "Album (1)"
        // present, it returns "Album (2)".
        File dir = new File(parent, name);
        int n = 1;
        while (dir.exists()) dir = new File(parent, name + " (" + n++ + ")");
        return dir;
    }

    /** Right-click on empty space of a file table → New Folder / New Album / Paste in the pane's
     *  folder. The fixed items are updated each time the menu shows. {@code host} is the control
     *  the menu attaches to. */
    void installEmptyAreaMenu(Control host, PaneState state) {
        MenuItem newFolder = mi("⊕", Messages.t("tree.context.new_folder"));
        MenuItem newAlbum  = mi("⊕", Messages.t("photos.new_album.title"));
        MenuItem paste     = mi("⇲", Messages.t("context.paste"));
        newFolder.setOnAction(e -> _lambda$installEmptyAreaMenu$0(state, e));
        newAlbum.setOnAction(e -> _lambda$installEmptyAreaMenu$1(state, e));
        paste.setOnAction(e -> _lambda$installEmptyAreaMenu$2(state, e));
        ContextMenu menu = new ContextMenu(newFolder, newAlbum, paste);
        menu.setOnShowing(e -> _lambda$installEmptyAreaMenu$3(state, newAlbum, newFolder, paste, e));
        host.setContextMenu(menu);
    }

    /** True iff the extension (leading dot and case ignored) is in the allowed image or
     *  video extension set. */
    static boolean isVisibleMediaExt(String extLower) {
        if (extLower == null) return false;
        // Input is normalised here whatever its case. Example: " .JPG" is checked as "jpg".
        String ext = extLower.trim().toLowerCase();
        if (ext.startsWith(".")) ext = ext.substring(1);
        if (ext.isEmpty()) return false;
        return AppPreferences.getAllowedImageExtensionSet().contains(ext)
                || AppPreferences.getAllowedVideoExtensionSet().contains(ext);
    }

    /** Full-filename variant. Excludes AppleDouble "._" / resource-fork sidecars always. */
    static boolean isVisibleMediaFilename(String filenameLowerOrMixedCase) {
        if (filenameLowerOrMixedCase == null) return false;
        if (filenameLowerOrMixedCase.startsWith("._")) return false;
        // Only the text after the last dot counts. "clip.tar.mp4" is checked as "mp4", and a name
        // ending in "." gives an empty extension, which is rejected.
        int dot = filenameLowerOrMixedCase.lastIndexOf('.');
        if (dot < 0) return false;
        return isVisibleMediaExt(filenameLowerOrMixedCase.substring(dot + 1));
    }

    /** Built-in hidden convention: a "." prefix marks a dotfile/system entry. */
    static boolean isHiddenSystemName(String name) {
        return name != null && name.startsWith(".");
    }

    /** Browsing-only hidden gate: dotfiles are suppressed unless the global show-hidden
     *  switch is on. */
    static boolean isBrowseHidden(String name) {
        return !AppPreferences.isShowHidden() && isHiddenSystemName(name);
    }

    // Human-readable file size with 1024-based units: whole B and KB, MB with one decimal,
    // GB with two.
    static String humanSize(long bytes) {
        // Integer division truncates KB: 1536 bytes shows "1 KB", and 1572864 bytes shows "1.5
        // MB". String.format uses the default locale, so the decimal separator can be a comma.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / 1048576.0);
        return String.format("%.2f GB", bytes / 1073741824.0);
    }
}
