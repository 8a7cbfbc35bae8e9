package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public final class MainController {

    private enum ConflictAction { SKIP, OVERWRITE, KEEP_BOTH, CANCEL }

    private final FileOperationsService fileOps = new FileOperationsService();
    /**
     * Daemon threads keep pending work from holding the JVM open after the window closes. A cached
     * pool starts a thread per concurrent task.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fm-worker"); t.setDaemon(true); return t; });

    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    private record ConflictResult(ConflictAction action, boolean applyToAll) {}

    /** Identifies an explicit remote destination folder we can upload into. */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        /** Build a {@link RemoteDest} from a remote directory {@link FileItem};
         *  returns null if the item isn't a directory on a supported remote backend. */
        static RemoteDest fromItem(FileItem item) {
            // The ".." tile and headers are never valid upload targets.
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE:
                    // Stored without a trailing slash so that path + "/" + name joins predictably.
                    return new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(path));
                default:
                    return null;
            }
        }
    }

    // ── Duplicate ─────────────────────────────────────────────────────────

    private void batchDuplicate(PaneState state) {
        List<FileItem> items = effectiveSelection(state).stream()
                .filter(i -> !i.isParentNav() && !i.isHeader()
                        && (i.isLocal() || i.isWebDAV() || i.isSFTP() || i.isDropbox() || i.isOneDrive()))
                .toList();
        if (items.isEmpty()) return;
        executor.submit(() -> {
            int ok = 0;
            for (FileItem item : items) {
                try {
                    if (item.isLocal() && item.getLocalFile() != null) {
                        fileOps.duplicate(item.getLocalFile());
                    } else if (item.isRemote()) {
                        duplicateRemote(item);
                    }
                    // The count covers every item that did not throw. Failures are dropped
                    // silently.
                    ok++;
                } catch (Exception ignored) {}
            }
            final int count = ok;
            // Status and refresh must run on the FX thread.
            Platform.runLater(() -> {
                showStatusMessage("Duplicated " + count + " / " + items.size());
                refreshBothPanes();
            });
        });
    }

    /** Server-side duplicate for remote backends through the adapter's copy,
     *  into the same folder under a unique copy name. */
    private void duplicateRemote(FileItem item) throws IOException {
        RemoteAdapter ra = adapterFor(item);
        if (ra == null) return;
        String path = RemoteBackends.pathOf(item);
        if (path == null) return;
        // Drops a trailing slash except on "/". "/a/b/" gives parent "/a" and leaf "b". "/b" gives
        // parent "" and leaf "b", so joins become "/name".
        String clean = path.length() > 1 && path.endsWith("/")
                ? path.substring(0, path.length() - 1) : path;
        int slash = clean.lastIndexOf('/');
        String parent = slash > 0 ? clean.substring(0, slash) : "";
        String leaf = slash >= 0 ? clean.substring(slash + 1) : clean;
        String candidate = uniqueCopyName(leaf, item.isDirectory(), name -> {
            // replaceAll collapses doubled separators, e.g. "//x" becomes "/x". A failed probe
            // counts as "not taken".
            try { return ra.exists((parent + "/" + name).replaceAll("/+", "/")); } catch (Exception ignore) { return false; }
        });
        String srcPath  = path;
        // WebDAV folder destinations keep a trailing slash, matching the server-side copy path in
        // transferOne.
        String destPath = parent + "/" + candidate + (item.isDirectory() && item.isWebDAV() ? "/" : "");
        ra.copyFile(srcPath, destPath);
    }

    // ── Thumbnail context menu ────────────────────────────────────────────

    private ContextMenu buildThumbnailContextMenu(FileItem item, PaneState state) {
        MenuItem openWith = mi("↗", Messages.t("context.open_with"));
        MenuItem openTab  = null;
        // "Open in new tab" is offered only for directories on writable
        // sources. The synthetic ".." tile is excluded.
        if (item.isDirectory() && !item.isParentNav()
                && RemoteBackends.isWritable(item.getSource())) {
            openTab = mi("⧉", Messages.t("context.open_new_tab"));
            openTab.setOnAction(e -> openItemInNewTab(item, state));
        }
        MenuItem cut       = mi("✂", Messages.t("context.cut"));
        MenuItem copy      = mi("⎘", Messages.t("context.copy"));
        MenuItem paste     = mi("⇲", Messages.t("context.paste"));
        MenuItem copyTo    = mi("⇨", Messages.t("context.copy_to"));
        MenuItem moveTo    = mi("↪", Messages.t("context.move_to"));
        MenuItem duplicate = mi("⎘", Messages.t("context.duplicate"));
        MenuItem rename    = mi("✎", Messages.t("context.rename"));
        MenuItem delete    = mi("✕", Messages.t("context.delete"));
        // Paste is enabled only when the in-app clipboard has items. The system-clipboard fallback
        // in handlePasteInto is not consulted here.
        paste.setDisable(!fileOps.hasClipboard());
        // Read-only items still allow open, copy, copy-to and paste. Only the actions that change
        // or remove the item are disabled.
        boolean ro = isReadOnlyItem(item);
        cut.setDisable(ro); moveTo.setDisable(ro); duplicate.setDisable(ro);
        rename.setDisable(ro); delete.setDisable(ro);

        openWith.setOnAction(e -> handleOpenExternal(item));
        cut.setOnAction(e -> handleCut(item));
        copy.setOnAction(e -> handleCopy(item));
        paste.setOnAction(e -> handlePasteInto(item, state));
        copyTo.setOnAction(e -> handleCopyTo(item));
        moveTo.setOnAction(e -> handleMove(item));
        duplicate.setOnAction(e -> handleDuplicate(item));
        rename.setOnAction(e -> handleRename(item));
        delete.setOnAction(e -> handleDelete(item));

        MenuItem convert = null;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            String out = AppPreferences.getConvertFormat();
            String ext = item.getName().toLowerCase();
            // With no dot, lastIndexOf gives -1 and the whole name is used. "photo.JPEG" gives
            // "jpeg".
            ext = ext.substring(ext.lastIndexOf('.') + 1);
            // A ".jpeg" file is treated as already in "jpg" format, so no conversion is offered.
            if (!ext.equals(out) && !(out.equals("jpg") && ext.equals("jpeg"))) {
                convert = mi("⇄", Messages.t("context.convert_to", out.toUpperCase()));
                convert.setOnAction(e -> handleConvert(item, out));
            }
        }

        ContextMenu cm = scaledMenu();
        cm.getItems()
                .add(openWith);
        if (openTab != null) cm.getItems().add(openTab);
        cm.getItems().addAll(
                new SeparatorMenuItem(), cut, copy, paste,
                new SeparatorMenuItem(), copyTo, moveTo, duplicate,
                new SeparatorMenuItem(), rename);
        if (convert != null)
            cm.getItems().addAll(new SeparatorMenuItem(), convert);
        cm.getItems().addAll(new SeparatorMenuItem(), delete);
        return cm;
    }

    // ── Clipboard (shared across panes) ──────────────────────────────────

    private void handleCopy(FileItem item) {
        if (item == null) return;
        handleCopy(List.of(item));
    }

    private void handleCopy(List<FileItem> items) {
        List<FileItem> filtered = filterClipboardItems(items);
        if (filtered.isEmpty()) return;
        fileOps.copyItemsToClipboard(filtered);
        publishToSystemClipboard(filtered);
        showStatusMessage(filtered.size() == 1
                ? "Copied: " + filtered.get(0).getName()
                : "Copied " + filtered.size() + " items");
    }

    private void handleCut(FileItem item) {
        if (item == null) return;
        handleCut(List.of(item));
    }

    private void handleCut(List<FileItem> items) {
        List<FileItem> filtered = filterClipboardItems(items);
        if (filtered.isEmpty()) return;
        fileOps.cutItemsToClipboard(filtered);
        publishToSystemClipboard(filtered);
        showStatusMessage(filtered.size() == 1
                ? "Cut: " + filtered.get(0).getName() + " — paste to move"
                : "Cut " + filtered.size() + " items — paste to move");
    }

    /** Mirrors selected local items onto the OS clipboard as a file-list.
     *  Remote-only items are skipped — the system clipboard only carries paths
     *  we can hand out as real {@link java.io.File}s. Cut/Copy intent is not
     *  encoded. */
    private static void publishToSystemClipboard(List<FileItem> items) {
        List<File> localFiles = new ArrayList<>();
        for (FileItem fi : items) {
            if (fi != null && fi.isLocal() && fi.getLocalFile() != null)
                localFiles.add(fi.getLocalFile());
        }
        // A selection with no local files returns here, leaving the OS clipboard's current
        // contents in place.
        if (localFiles.isEmpty()) return;
        try {
            ClipboardContent cc = new ClipboardContent();
            cc.putFiles(localFiles);
            Clipboard.getSystemClipboard().setContent(cc);
        } catch (Exception ignored) {
            // A refused clipboard write is ignored; the in-app clipboard
            // still works for intra-app paste.
        }
    }

    /** Strips items the {@link FileOperationsService} clipboard can't hold —
     *  the synthetic ".." nav tile, headers, and anything neither local nor
     *  remote. */
    private static List<FileItem> filterClipboardItems(List<FileItem> items) {
        List<FileItem> filtered = new ArrayList<>();
        // A null list yields an empty result, which the callers treat as "nothing to do".
        if (items == null) return filtered;
        for (FileItem fi : items) {
            if (fi == null || fi.isParentNav() || fi.isHeader()) continue;
            if (!fi.isLocal() && !fi.isRemote()) continue;
            filtered.add(fi);
        }
        return filtered;
    }

    private void handlePasteInto(FileItem dest, PaneState state) {
        // 1) Use the in-app clipboard when it has items. Otherwise fall back
        //    to the OS files-clipboard so paste works for files copied in
        //    another application.
        boolean usingSystem = false;
        List<FileItem> items;
        // The in-app clipboard wins over the OS clipboard whenever it has items.
        if (fileOps.hasClipboard()) {
            items = fileOps.getClipboardItems();
        } else {
            Clipboard sys = Clipboard.getSystemClipboard();
            if (!sys.hasFiles()) return;
            items = new ArrayList<>();
            for (File f : sys.getFiles()) {
                // Entries that no longer exist on disk are dropped.
                if (f != null && f.exists()) items.add(FileItem.ofLocal(f));
            }
            usingSystem = true;
        }
        if (items.isEmpty()) return;
        final boolean fromSystemClipboard = usingSystem;

        // 2) Resolve the destination — three shapes:
        //    a) local directory       → newLocalDir is non-null, remoteDest null
        //    b) remote directory      → remoteDest non-null, newLocalDir null
        //    c) drop on file or root  → both null; fall back to the pane's
        //       current location (local folder OR remote /path).
        File newLocalDir = null;
        RemoteDest remoteDest = null;
        if (dest != null && dest.isLocal() && dest.getLocalFile() != null
                && dest.isDirectory() && !dest.isParentNav() && !dest.isHeader()) {
            newLocalDir = dest.getLocalFile();
        } else {
            remoteDest = RemoteDest.fromItem(dest);
        }
        // Shape c): a remote pane is used when it has a backend and a profile. Otherwise the
        // pane's local folder is used. Any other pane id falls to the local branch.
        if (newLocalDir == null && remoteDest == null) {
            FileItem.Source paneSource = null;
            String profileId = null;
            String currentRemotePath = null;
            if (state.id == 1) {
                paneSource = RemoteBackends.sourceOf(pane1.remoteType);
                profileId = pane1.remoteProfileId;
                currentRemotePath = pane1.remotePath;
            } else if (state.id == 2) {
                paneSource = RemoteBackends.sourceOf(pane2.remoteType);
                profileId = pane2.remoteProfileId;
                currentRemotePath = pane2.remotePath;
            }
            if (paneSource != null && profileId != null) {
                remoteDest = new RemoteDest(paneSource, profileId,
                        stripTrailingSlash(currentRemotePath));
            } else {
                newLocalDir = destDirFor(state);
            }
        }
        // Nothing is resolvable, so the clipboard, including a cut, is left untouched.
        if (newLocalDir == null && remoteDest == null) return;
        // The system clipboard carries no cut intent, so pasting from it always copies. The in-app
        // cut is cleared before the transfer starts, so a second paste cannot move the same items
        // again, even if this transfer fails.
        boolean isCut = !fromSystemClipboard && fileOps.isClipboardCut();
        if (isCut) fileOps.clearClipboard();
        // Local items pasted into a remote folder, or mixed selections, take the cross-source
        // path.
        boolean allLocal = items.stream().allMatch(FileItem::isLocal);
        if (allLocal && newLocalDir != null) {
            // Pure local-to-local fast path.
            List<File> files = new ArrayList<>();
            for (FileItem f : items) {
                if (f.getLocalFile() != null) files.add(f.getLocalFile());
            }
            copyOrMoveFiles(files, newLocalDir, !isCut, state);
            return;
        }
        // Cross-source paste — download/upload with per-destination progress.
        transferItemsRemoteAware(items, newLocalDir, remoteDest, !isCut, state);
    }

    /** Trim a trailing "/" so paths can be joined predictably.
     *  Also maps null to "/" so panes viewing the source root end up with an
     *  absolute base path. */
    private static String stripTrailingSlash(String path) {
        // Example: "/docs/" gives "/docs". "/" stays "/".
        if (path == null) return "/";
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** Cross-source paste — handles local↔remote and remote↔remote transfers
     *  item-by-item on a worker thread while a progress dialog is shown.
     *  Per-item download→verify→upload→verify→delete-on-move.
     *  Conflicts prompt Skip / Overwrite / Keep-Both / Cancel.
     *  Failed items are collected and surfaced in a final error dialog.
     *  All UI updates wind through Platform.runLater. */
    private void transferItemsRemoteAware(List<FileItem> items, File localDest,
                                          RemoteDest remoteDest, boolean copy,
                                          PaneState state) {
        // Seed the "Apply to all" memory from the conflict-policy preference.
        ConflictAction initial = switch (AppPreferences
                .getConflictPolicy()) {
            case "overwrite"  -> ConflictAction.OVERWRITE;
            case "keepBoth"   -> ConflictAction.KEEP_BOTH;
            case "skip"       -> ConflictAction.SKIP;
            default           -> null; // null = prompt on every conflict
        };
        AtomicReference<ConflictAction> applyAll = new AtomicReference<>(initial);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicInteger skipped = new AtomicInteger(0);

        // Pre-compute the total byte payload for the progress dialog.
        // Directories contribute zero.
        long totalBytes = 0;
        for (FileItem it : items) {
            try { if (!it.isDirectory()) totalBytes += Math.max(0L, it.getSize()); }
            catch (Exception ignored) { /* size unknown — counts as 0 */ }
        }
        // The ellipsis is dropped from the localized label for the dialog title.
        FileOpProgressDialog progress = new FileOpProgressDialog(
                Messages.t(copy ? "progress.copying" : "progress.moving")
                        .replace("…", ""),
                items.size(), totalBytes);
        // The lock object is shared by every item of this paste, including children of folders.
        TransferConflictCtx ctx = new TransferConflictCtx(
                applyAll, new Object(), cancelled, skipped, items.size(),
                new AtomicInteger(0), progress);

        executor.submit(() -> {
            int succeeded = 0;
            List<String> errors = new ArrayList<>();
            for (FileItem item : items) {
                // Cancellation is checked only between top-level items. An item already underway
                // relies on the checks inside transferOne.
                if (cancelled.get()) break;
                if (progress.isCancelled()) break;
                long fileSize;
                try { fileSize = item.isDirectory() ? 0L
                        : Math.max(0L, item.getSize()); }
                catch (Exception e) { fileSize = 0L; }
                int idx = progress.beginFile(item.getName(), fileSize);
                try {
                    boolean transferred = transferOne(item, localDest, remoteDest, copy, ctx);
                    // A false result (skip, cancel, no-op move) is neither a success nor an error.
                    if (transferred) succeeded++;
                } catch (Exception e) {
                    // Report the root-cause message rather than the wrapper
                    // exception's text.
                    errors.add(item.getName() + ": " + rootCauseMessage(e));
                } finally {
                    // endFile runs in finally, so progress advances for failed and skipped items
                    // too. processed counts every attempted item and feeds the "remaining" number
                    // in the conflict prompt.
                    progress.endFile(idx, fileSize);
                    ctx.processed().incrementAndGet();
                }
            }
            final int finalOk = succeeded;
            final int totalN = items.size();
            final int totalSkipped = skipped.get();
            Platform.runLater(() -> {
                progress.close();
                if (!errors.isEmpty()) {
                    // At most 8 errors are listed. For example, 11 errors give 8 lines plus "… and
                    // 3 more".
                    int limit = Math.min(8, errors.size());
                    StringBuilder body = new StringBuilder();
                    for (int i = 0; i < limit; i++) {
                        if (i > 0) body.append('\n');
                        body.append(errors.get(i));
                    }
                    if (errors.size() > limit) {
                        body.append("\n… and ").append(errors.size() - limit).append(" more");
                    }
                    showError("Transfer: " + finalOk + "/" + totalN + " succeeded\n" + body);
                } else {
                    String msg = (copy ? "Copied " : "Moved ") + finalOk + " / " + totalN;
                    if (totalSkipped > 0) msg += "  (" + totalSkipped + " skipped)";
                    showStatusMessage(msg);
                }
                refreshBothPanes();
                if (remoteDest != null) {
                    refreshRemoteTreeNode(remoteDest.source(), remoteDest.profileId(), remoteDest.path());
                }
            });
        });
    }

    /** Ensures {@code name} resolves to an entry strictly inside {@code dir}. */
    private static void requireInsideFolder(File dir, String name) throws IOException {
        // "../x" normalizes outside base and is rejected. "." resolves to base itself and is
        // rejected too. "sub/../x" ends inside and is accepted.
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base))
            throw new IOException("Invalid file name: " + name);
    }

    private record TransferConflictCtx(AtomicReference<ConflictAction> remembered, Object lock,
                                       AtomicBoolean cancelAll, AtomicInteger skippedCount, int total,
                                       AtomicInteger processed, FileOpProgressDialog progress) {}

    /** Manages a single-item transfer. Returns true on success, false on
     *  skip/cancel. Throws on real failure (caller bins into the error list). */
    private boolean transferOne(FileItem item, File localDest, RemoteDest remoteDest,
                                boolean copy, TransferConflictCtx ctx) throws Exception {
        // Checked again here because recursive calls for folder children bypass the outer loop's
        // check.
        if (ctx.cancelAll().get()) return false;
        // Same backend and profile, same folder: a move is a no-op and a copy
        // gets a unique copy name instead of a conflict prompt.
        String sameBackendName = null;
        if (item.isRemote() && remoteDest != null
                && item.getSource() == remoteDest.source()
                && item.getProfileId() != null
                && item.getProfileId().equals(remoteDest.profileId())) {
            String srcPath = remotePathOf(item);
            String cleanSrc = srcPath != null && srcPath.length() > 1 && srcPath.endsWith("/")
                    ? srcPath.substring(0, srcPath.length() - 1) : srcPath;
            // Example: "/a/b.txt" gives srcParent "/a". A path with its only slash at index 0
            // gives "".
            int slash = cleanSrc == null ? -1 : cleanSrc.lastIndexOf('/');
            String srcParent = slash > 0 ? cleanSrc.substring(0, slash) : "";
            String destPane  = remoteDest.path();
            // A root parent of "" matches a destination of "/".
            boolean sameFolder = srcParent.equals(destPane)
                    || (srcParent.isEmpty() && "/".equals(destPane));
            // Moving an item into its own folder does nothing. It returns false, so it counts
            // neither as a success nor as a skip.
            if (sameFolder && !copy) return false;   // no-op same-folder move
            if (sameFolder) {
                RemoteAdapter ra = adapterFor(remoteDest.source(), remoteDest.profileId());
                final RemoteAdapter ra2 = ra;
                final String destPaneFinal = destPane;
                // Inside the same folder a copy gets a fresh name instead of a conflict prompt. A
                // failed exists probe counts as "free".
                sameBackendName = uniqueCopyName(item.getName(), item.isDirectory(), name -> {
                    try { return ra2 != null && ra2.exists((destPaneFinal + "/" + name).replaceAll("/+", "/")); }
                    catch (Exception ignore) { return false; }
                });
            }
        }
        String targetName = sameBackendName != null ? sameBackendName : item.getName();
        // Rejects names that would land outside the local destination. This runs before any write,
        // and again for every child during recursion.
        if (localDest != null) requireInsideFolder(localDest, targetName);
        // Probe the destination for an existing entry of the same name.
        File localFile;
        boolean conflict = false;
        // A unique copy name needs no probe. A failed remote probe counts as no conflict, so the
        // transfer goes ahead.
        if (sameBackendName == null) {
            try {
                if (localDest != null) {
                    localFile = new File(localDest, targetName);
                    conflict = localFile.exists();
                } else if (remoteDest != null) {
                    RemoteAdapter ra = adapterFor(remoteDest.source(), remoteDest.profileId());
                    String target = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/");
                    conflict = ra != null && ra.exists(target);
                }
            } catch (Exception ignore) { /* probe failure → no conflict */ }
        }
        if (conflict) {
            ConflictAction action;
            // One shared lock means only one conflict dialog can be open at a time. A remembered
            // answer set by another item is read under the same lock, so "Apply to all" takes
            // effect at once.
            synchronized (ctx.lock()) {
                ConflictAction remembered = ctx.remembered().get();
                if (remembered != null) {
                    action = remembered;
                } else {
                    // Round-trip the dialog through the FX thread, then block
                    // this worker thread on a CompletableFuture for the answer.
                    // The progress popup is paused while the dialog is showing
                    // and resumed once the conflict is answered.
                    CompletableFuture<ConflictResult> answer = new CompletableFuture<>();
                    final String promptName = targetName;
                    // Items still left after this one at the top level, e.g. total 5 with 2
                    // processed gives 2. A folder always shows at least 1. The processed count
                    // only moves in the outer loop, so children of a folder do not lower it.
                    final int remaining = Math.max(item.isDirectory() ? 1 : 0,
                            ctx.total() - ctx.processed().get() - 1);
                    Platform.runLater(() -> {
                        ctx.progress().pauseForDialog();
                        ConflictResult r = promptConflict(promptName, remaining);
                        ctx.progress().resumeAfterDialog();
                        answer.complete(r);
                    });
                    try {
                        // Blocks this worker until the FX thread answers. Interruption or a failed
                        // future counts as CANCEL. An "Apply to all" answer is also used for the
                        // children of folders that are transferred later.
                        ConflictResult r = answer.get();
                        if (r.applyToAll()) ctx.remembered().set(r.action());
                        action = r.action();
                    } catch (Exception e) {
                        action = ConflictAction.CANCEL;
                    }
                }
            }
            switch (action) {
                // Setting cancelAll stops the outer loop and makes every later recursive call
                // return false.
                case CANCEL    -> { ctx.cancelAll().set(true); return false; }
                case SKIP      -> { ctx.skippedCount().incrementAndGet(); return false; }
                case KEEP_BOTH -> targetName = uniqueLeaf(localDest, remoteDest, targetName, item.isDirectory());
                // Files are deleted first, and any failure is ignored. Folders are not deleted, so
                // their contents merge with the existing ones. The local delete result is not
                // checked, which the REPLACE_EXISTING copy below covers.
                case OVERWRITE -> {
                    // Best-effort cleanup of the existing file before the new
                    // one lands on top of it. Folders are merged into.
                    if (!item.isDirectory()) {
                        try {
                            if (localDest != null) new File(localDest, targetName).delete();
                            else if (remoteDest != null) {
                                RemoteAdapter ra = adapterFor(remoteDest.source(), remoteDest.profileId());
                                String target = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/");
                                if (ra != null) ra.deleteFile(target);
                            }
                        } catch (IOException ignore) {}
                    }
                }
            }
        }
        // Same backend and profile: move or copy server-side. SFTP folders
        // fall through to the recursive copy below.
        if (remoteDest != null && item.isRemote()
                && item.getSource() == remoteDest.source()
                && item.getProfileId() != null
                && item.getProfileId().equals(remoteDest.profileId())) {
            // Same backend and profile: a move is always done server-side. A copy is server-side
            // except for SFTP folders, which fall through to the recursive copy. With no adapter,
            // the generic paths below are used.
            RemoteAdapter ra = adapterFor(remoteDest.source(), remoteDest.profileId());
            if (ra != null) {
                String srcPath = remotePathOf(item);
                String dest = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/")
                        + (item.isDirectory() && item.isWebDAV() ? "/" : "");
                if (!copy) {
                    ra.moveFile(srcPath, dest);
                    return true;
                }
                if (!item.isSFTP() || !item.isDirectory()) {
                    ra.copyFile(srcPath, dest);
                    return true;
                }
            }
        }
        if (item.isDirectory()) {
            // Recursive directory transfer. Create the target folder first.
            File childLocal = null;
            RemoteDest childRemoteDest = null;
            if (localDest != null) {
                childLocal = new File(localDest, targetName);
                // mkdirs returns false for an existing folder. That is accepted as long as it is a
                // directory.
                if (!childLocal.mkdirs() && !childLocal.isDirectory())
                    throw new IOException("Could not create local folder: " + childLocal);
            } else if (remoteDest != null) {
                String target = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/");
                childRemoteDest = new RemoteDest(remoteDest.source(), remoteDest.profileId(), target);
                // Ensure the remote folder exists so child uploads have
                // somewhere to land.
                createRemoteFolderIfMissing(childRemoteDest);
            }
            List<FileItem> children = listChildren(item);
            boolean sawFailure = false;
            for (FileItem c : children) {
                if (c.isParentNav() || c.isHeader()) continue;
                // Stopping here is treated as a failure, so a cancelled move never deletes the
                // partly copied source folder.
                if (ctx.cancelAll().get() || ctx.progress().isCancelled()) { sawFailure = true; break; }
                // Children are always copied; a move deletes the source folder afterwards.
                boolean childOk = transferOne(c, childLocal, childRemoteDest, true, ctx);
                // A skipped child also counts as a failure. On a move, any skipped, cancelled or
                // no-op child keeps the source folder.
                if (!childOk) sawFailure = true;
            }
            // Move-delete only happens if every child shipped AND the user
            // didn't cancel mid-pass — otherwise a partial drop of the source
            // would lose data the caller thought was preserved.
            if (!copy && !sawFailure && !ctx.cancelAll().get() && !ctx.progress().isCancelled()) {
                deleteRecursively(item);
            }
            // The folder reports success even when some children were skipped. A child that throws
            // propagates out of this loop instead, aborting the folder before any source delete.
            return true;
        }
        // Leaf file — four paths: local→local, remote→local, local→remote, remote→remote.
        if (item.isLocal() && localDest != null && item.getLocalFile() != null) {
            File dst = new File(localDest, targetName);
            Path srcP = item.getLocalFile().toPath();
            Path dstP = dst.toPath();
            // REPLACE_EXISTING covers an Overwrite answer whose delete did not remove the old
            // file.
            if (copy) Files.copy(srcP, dstP, StandardCopyOption.REPLACE_EXISTING);
            else      Files.move(srcP, dstP, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        if (item.isRemote() && localDest != null) {
            File dst = new File(localDest, targetName);
            downloadOne(item, dst);
            // The size check runs before the remote source is deleted on a move, so a short
            // download never loses the original.
            verifyTransferredSize(item, dst);
            if (!copy) deleteRemoteFile(item);
            return true;
        }
        if (item.isLocal() && remoteDest != null && item.getLocalFile() != null) {
            String dst = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/");
            uploadOne(item.getLocalFile(), remoteDest, dst);
            verifyUploadedSize(item.getLocalFile(), remoteDest, dst);
            // The local source is deleted only after the upload size is verified. The delete
            // result is not checked.
            if (!copy) item.getLocalFile().delete();
            return true;
        }
        if (item.isRemote() && remoteDest != null) {
            // Remote → remote through a temp file. Cleaned up via finally.
            String dst = (remoteDest.path() + "/" + targetName).replaceAll("/+", "/");
            // Remote-to-remote goes through a local temp file. It is deleted in finally even when
            // a step throws. The source is deleted only after the upload size is verified.
            File tmp = File.createTempFile("xfer-", ".bin");
            try {
                downloadOne(item, tmp);
                verifyTransferredSize(item, tmp);
                uploadOne(tmp, remoteDest, dst);
                verifyUploadedSize(tmp, remoteDest, dst);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            if (!copy) deleteRemoteFile(item);
            return true;
        }
        // Reached only when no destination matches the item's kind, for example a local item with
        // no local file.
        throw new IllegalStateException("no destination resolved for " + item.getName());
    }
}
