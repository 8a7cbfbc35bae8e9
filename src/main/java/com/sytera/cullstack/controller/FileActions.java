/*
 * Implements the main window's file operations: zip compression, copy and move between local and
 * remote folders, duplication, clipboard copy, cut and paste, delete and trash handling, Photos
 * album management, rename and new folder. Each entry point filters and prompts on the FX thread,
 * hands the slow work to the controller's executor, and posts results back through
 * Platform.runLater as status messages, errors and pane or tree refreshes. Local-to-local
 * transfers go through copyOrMoveFiles, which fans LocalFileOp groups out to a four-thread pool.
 * Anything that involves a remote or Photos location goes item by item through
 * transferItemsRemoteAware. Both paths seed conflict handling from the saved policy and show one
 * progress dialog per batch; a move also records into a TransferLedger that settle rolls back on
 * cancel and commits otherwise.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.Companions;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.DestinationNames;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.MetadataCsv;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.RemoteCopy;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.Transfers;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.service.XmpSidecarService;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-operation helper for {@link MainController}: compress, copy/move, duplicate, clipboard,
 * delete and trash handling, rename and new-folder. It works on MainController's package-private
 * fields and helpers.
 */
final class FileActions {

    private static final Logger log = LoggerFactory.getLogger(FileActions.class);
    /**
     * Owning controller. Every operation reads and writes its package-private state (executor,
     * panes, tree, fileOps, service maps) and calls its helpers, so this object only works
     * alongside that controller.
     */
    private final MainController mc;
    /** Headroom required on the destination volume beyond the transfer size (64 MB). */
    private static final long SPACE_MARGIN = 64L * 1024 * 1024;

    FileActions(MainController controller) {
        this.mc = controller;
    }

    /**
     * Prompts for a .zip target on the FX thread, then writes the archive on the executor. Every
     * entry name, including sidecars and metadata.csv, is passed through mc.uniqueName against one
     * shared set of names already taken, so items with the same name get distinct entries.
     */
    void compressSelectionToZip(List<FileItem> selected) {
        // When the zip-compress feature gate refuses, the method returns before any dialog is
        // shown.
        if (!mc.requireGate(FeatureGate::zipCompress)) return;
        // Real entries only: drop nulls, ".." and headers. Folders stay in.
        List<FileItem> zippable = new ArrayList<>();
        for (FileItem item : selected) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            zippable.add(item);
        }
        if (zippable.isEmpty()) return;
        // Default archive name: single file -> "<name-minus-ext>.zip"; multi -> "archive.zip".
        String defaultName;
        // Example: "IMG_001.CR3" gives "IMG_001.zip". For ".bashrc" the dot sits at index 0, so
        // dot > 0 fails, the whole name is kept and the default becomes ".bashrc.zip".
        if (zippable.size() == 1) {
            String n = zippable.get(0).getName();
            int dot = n.lastIndexOf('.');
            String stem = dot > 0 ? n.substring(0, dot) : n;
            defaultName = stem + ".zip";
        } else {
            defaultName = "archive.zip";
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dialog.compress.title"));
        fc.setInitialFileName(defaultName);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.t("dialog.compress.zip_filter"), "*.zip"));
        // The chooser opens in the current local folder only when one is known; otherwise it uses
        // the platform's default location.
        if (mc.currentLocalDir != null) fc.setInitialDirectory(mc.currentLocalDir);
        File dest = fc.showSaveDialog(mc.primaryStage);
        // A cancelled save dialog returns null and nothing is written.
        if (dest == null) return;
        // The archive is written off the FX thread. Reads of remote sidecars and large local
        // copies would otherwise freeze the UI.
        mc.executor.submit(() -> {
            int added = 0, remoteSkipped = 0;
            // Try-with-resources closes the stream even on failure. Any exception in the loop
            // abandons the whole archive with a single error message, and no success status is
            // shown.
            try (ZipOutputStream zos = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(dest)))) {
                Set<String> taken = new HashSet<>();         // unique entry names
                List<MetadataCsv.Row> csvRows = new ArrayList<>();
                Set<String> sidecarAdded = new HashSet<>();        // sidecars already written
                Map<String, Map<String, FileItem>> sidecarDirCache = new HashMap<>(); // rdir -> name -> listing item
                for (FileItem sel : zippable) {
                    if (sel.isDirectory()) {
                        // Local folders are added recursively; remote folders are
                        // skipped and counted for the status message.
                        if (sel.isLocal() && sel.getLocalFile() != null) {
                            added += mc.zipLocalDirectory(zos, sel.getLocalFile(), sel.getName(), taken, csvRows);
                        } else {
                            remoteSkipped++;
                        }
                        continue;
                    }
                    // Files that FileResolver cannot map to a local File are skipped silently and
                    // are not counted in added.
                    File src = FileResolver.resolve(sel);
                    if (src == null) continue;
                    // The chosen name is recorded in taken right away, so later entries, this
                    // file's sidecar and metadata.csv are all checked against it.
                    String name = mc.uniqueName(taken, sel.getName());
                    taken.add(name);
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(src.toPath(), zos);           // stream — constant memory
                    zos.closeEntry();
                    added++;
                    // Each archived file contributes one row to metadata.csv, keyed by its entry
                    // name so the CSV matches the names inside the archive.
                    csvRows.add(new MetadataCsv.Row(name, MetadataCsv.where(sel), sel, src));
                    // The sidecar is named after the entry name the file actually got, not its
                    // original name, so a file renamed by uniqueName keeps a matching .xmp.
                    zipSidecarOf(sel, name, zos, taken, sidecarAdded, sidecarDirCache);
                }
                // metadata.csv is only written when MetadataCsv.anyData finds something in the
                // rows. It also goes through uniqueName, so a user file called metadata.csv is not
                // overwritten.
                if (MetadataCsv.anyData(csvRows)) {
                    String mdName = mc.uniqueName(taken, "metadata.csv");
                    taken.add(mdName);
                    zos.putNextEntry(new ZipEntry(mdName));
                    zos.write(MetadataCsv.build(csvRows).getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            } catch (Exception e) {
                final String em = e.getMessage();
                // The message is captured into a final local before the hop to the FX thread,
                // because the lambda cannot reference the catch variable after the task returns.
                Platform.runLater(() -> mc.showError(Messages.t("error.compress_failed", em)));
                return;
            }
            // Copies of the counters into effectively final locals for the FX lambda. Only files
            // actually written count; skipped remote folders are reported separately.
            final int count = added, skipped = remoteSkipped;
            Platform.runLater(() -> {
                String msg = Messages.t("status.compressed_to_zip", count, dest.getName());
                // The skipped-remote suffix is appended only when at least one remote folder was
                // left out.
                if (skipped > 0) msg += Messages.t("status.compress_skipped_remote", skipped);
                mc.showStatusMessage(msg);
            });
        });
    }

    /**
     * Adds the XMP sidecar of a zipped file next to it in the archive, named after the
     * file's entry. Local sidecars are copied directly; remote ones are found in the
     * folder listing and downloaded to a temp file first.
     */
    private void zipSidecarOf(FileItem item, String photoEntryName, ZipOutputStream zos, Set<String> taken,
                              Set<String> addedSidecars, Map<String, Map<String, FileItem>> remoteDirCache) throws IOException {
        // The archive-side base name comes from the entry name. Example: entry "beach.jpg" gives
        // base "beach" and sidecar entry "beach.xmp". An entry without a dot uses the whole name.
        String base = photoEntryName.contains(".")
                ? photoEntryName.substring(0, photoEntryName.lastIndexOf('.'))
                : photoEntryName;
        if (item.isLocal()) {
            // Local sidecars are located by XmpSidecarService next to the source file. A missing
            // one, or one that is not a regular file, adds nothing.
            java.io.File src = XmpSidecarService.sidecarFor(item.getLocalFile());
            if (src == null || !src.isFile()) return;
            // The same sidecar can be reached more than once; write it once.
            if (!addedSidecars.add(src.getAbsolutePath())) return;
            String entryName = mc.uniqueName(taken, base + ".xmp");
            taken.add(entryName);
            zos.putNextEntry(new ZipEntry(entryName));
            Files.copy(src.toPath(), zos);
            zos.closeEntry();
            return;
        }
        // Only backends that RemoteBackends reports as writable are searched for remote sidecars;
        // other sources contribute none.
        if (!RemoteBackends.isWritable(item)) return;
        String path = RemoteBackends.pathOf(item);
        if (path == null) return;
        int slash = path.lastIndexOf('/');
        // Splits the remote path. Example: "/photos/a.jpg" has its last slash at 7, so rdir is
        // "/photos" and fileName is "a.jpg". For "/a.jpg" the slash is at 0, so rdir becomes "/".
        String rdir = slash <= 0 ? "/" : path.substring(0, slash);
        String fileName = path.substring(slash + 1);
        // The lookup stem comes from the remote file name rather than the entry name, because the
        // sidecar has to be found under its real name in the listing.
        String photoBase = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        RemoteAdapter adapter = mc.adapterFor(item);
        if (adapter == null) return;
        // Directory listings cached per source folder, so a folder is listed only once.
        String rkey = StableKey.forPath(item.getSource(), item.getProfileId(), rdir);
        // computeIfAbsent lists each remote folder once per archive. A failed listing caches an
        // empty map, so later files from that folder are not retried and get no sidecar.
        java.util.Map<String, FileItem> entries = remoteDirCache.computeIfAbsent(rkey, k -> {
            java.util.Map<String, FileItem> m = new java.util.HashMap<>();
            try {
                for (FileItem fi : adapter.listFiles(rdir)) {
                    // Listing names are lower-cased with Locale.ROOT, which makes the sidecar
                    // lookup below case-insensitive, e.g. "A.XMP" matches photo "a.jpg".
                    if (fi.getName() != null) m.put(fi.getName().toLowerCase(java.util.Locale.ROOT), fi);
                }
            } catch (Exception ignore) { /* empty: no sidecars get added */ }
            return m;
        });
        // A missing sidecar is the normal case, not an error.
        FileItem sidecar = entries.get((photoBase + ".xmp").toLowerCase(java.util.Locale.ROOT));
        if (sidecar == null || sidecar.isDirectory()) return;
        String path2 = RemoteBackends.pathOf(sidecar);
        // Dedupe by folder key and name: write each sidecar once.
        if (!addedSidecars.add(rkey + "/" + sidecar.getName())) return;
        // The download goes to a temp file first because Files.copy needs a path to stream into
        // the zip. The finally removes it even when the download throws, and that exception
        // propagates and aborts the archive.
        java.io.File tmp = java.io.File.createTempFile("cullstack-xmp-", ".xmp");
        try {
            adapter.downloadFile(path2, tmp);
            String entryName = mc.uniqueName(taken, base + ".xmp");
            taken.add(entryName);
            zos.putNextEntry(new ZipEntry(entryName));
            Files.copy(tmp.toPath(), zos);
            zos.closeEntry();
        } finally {
            tmp.delete();
        }
    }

    /** Copy or move the pane's effective selection via the folder picker. */
    void batchCopyOrMoveTo(boolean copy, PaneState target) {
        batchCopyOrMoveTo(copy, mc.effectiveSelection(target), target);
    }

    /**
     * Copy or move a multi-selection: pop ONE folder picker (last-used remembered)
     * and transfer everything to it. Local items to a local folder go as a batch
     * through copyOrMoveFiles; everything else goes through the remote-aware path.
     */
    void batchCopyOrMoveTo(boolean copy, List<FileItem> selection, PaneState src) {
        // Only real entries from supported sources are kept. Photos is accepted as a source for
        // copies only, WebDAV, SFTP, Dropbox and OneDrive for both, and any other source is
        // filtered out.
        List<FileItem> items = selection.stream()
                .filter(fi -> !fi.isParentNav() && !fi.isHeader()
                        && (fi.isLocal()
                         || (copy && fi.isPhotos())   // Photos is a source only for copy
                         || fi.isWebDAV() || fi.isSFTP()
                         || fi.isDropbox() || fi.isOneDrive()))
                .toList();
        if (items.isEmpty()) return;
        if (!copy) mc.rememberFocus(src);
        // Picker starting folder: the source pane's folder, else the current local folder, as the
        // fallback handed to lastCopyMoveDirOrFallback.
        File startDir = mc.lastCopyMoveDirOrFallback(src.getSourceDir() != null ? src.getSourceDir() : mc.currentLocalDir);
        // A remote starting point is offered only when the previous pick was remote and
        // mc.decodeLastRemoteIfReachable returns one; otherwise startRemote is null.
        RemoteDest startRemote = ("remote".equalsIgnoreCase(
                com.sytera.cullstack.util.AppPreferences.getLastCopyMoveKind()))
                ? mc.decodeLastRemoteIfReachable() : null;
        MainController.PickedDestination picked = mc.pickAnyFolder(
                Messages.t(copy ? "dlg.pick.copy_n" : "dlg.pick.move_n", items.size()), startDir, startRemote);
        // A cancelled picker returns null and nothing is transferred.
        if (picked == null) return;
        // Split by source: local goes through the batch path, everything else
        // through the remote-aware one-by-one path.
        List<File> locals = new ArrayList<>();
        List<FileItem> remotes = new ArrayList<>();
        for (FileItem fi : items) {
            // Local items without a File go to the remote-aware list instead of being dropped.
            if (fi.isLocal() && fi.getLocalFile() != null) locals.add(fi.getLocalFile());
            else remotes.add(fi);
        }
        // Local destination. The remembered folder and kind are saved only after the destination
        // is confirmed as a directory.
        if (picked.localDir() != null) {
            File dest = picked.localDir();
            if (!dest.isDirectory()) return;
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveDir(dest.getAbsolutePath());
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveKind("local");
            // Local sources take the batch path and remote sources the item-by-item path, so a
            // mixed selection opens two separate transfers, each with its own progress.
            if (!locals.isEmpty()) copyOrMoveFiles(locals, dest, copy, src, true);
            if (!remotes.isEmpty()) transferItemsRemoteAware(remotes, dest, null, copy, src, true);
        } else if (picked.remoteDir() != null) {
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveRemote(mc.encodeRemote(picked.remoteDir()));
            com.sytera.cullstack.util.AppPreferences.setLastCopyMoveKind("remote");
            // For a remote destination, local Files are wrapped back into FileItems with
            // FileItem.ofLocal, so the whole batch goes through one remote-aware transfer.
            List<FileItem> all = new ArrayList<>(remotes);
            for (File f : locals) all.add(com.sytera.cullstack.model.FileItem.ofLocal(f));
            if (all.isEmpty()) return;
            // A Photos library accepts only media: refuse the whole batch otherwise.
            if (picked.remoteDir().source() == com.sytera.cullstack.model.FileItem.Source.PHOTOS
                    && !mc.photosDestAccepts(picked.remoteDir().path(), all)) {
                mc.showError(Messages.t("photos.only_media"));
                return;
            }
            transferItemsRemoteAware(all, null, picked.remoteDir(), copy, src, true);
        }
    }

    void copyOrMoveFiles(List<File> files, File dest, boolean copy, PaneState sourcePane) {
        copyOrMoveFiles(files, dest, copy, sourcePane, false);
    }

    /** The outcome of {@link #settle}: whether the ledger was rolled back, and its result. */
    record Settled(boolean rolledBack, TransferLedger.Result result) {}

    /**
     * Settles a transfer's ledger: rolls it back when the transfer was stopped,
     * otherwise commits it. Without a ledger nothing happens.
     */
    static Settled settle(TransferLedger ledger, boolean stopped) {
        // A null ledger means a copy. The empty Result, with zero files and no failures, lets
        // callers subtract failures().size() without a null check.
        if (ledger == null) return new Settled(false, new TransferLedger.Result(0, List.of()));
        return stopped ? new Settled(true, ledger.rollback()) : new Settled(false, ledger.commit());
    }

    /**
     * The status line always reports how many files the rollback restored. The error dialog
     * follows only when rb.clean() is false, with one failure per line.
     */
    void reportRollback(TransferLedger.Result rb) {
        mc.showStatusMessage(Messages.t("status.move_cancelled_rolled_back", rb.files()));
        if (!rb.clean()) {
            mc.showError(Messages.t("error.move_rollback_partial",
                    rb.failures().size(), String.join("\n", rb.failures())));
        }
    }

    /**
     * Runs after a committed move and stays silent unless the commit recorded failures.
     */
    void reportSourcesLeft(TransferLedger.Result c) {
        // A move copies then deletes the sources; a DELETE failure leaves BOTH copies on disk.
        if (c.clean()) return;
        mc.showError(Messages.t("error.move_sources_left",
                c.failures().size(), String.join("\n", c.failures())));
    }

    /**
     * Local-to-local copy or move of files and folders. It drops sources that would land in
     * themselves or in their own folder, totals bytes and files, checks free space, opens one
     * progress dialog, runs the LocalFileOp groups on a four-thread pool from an executor task,
     * then settles the ledger and refreshes panes and tree.
     */
    void copyOrMoveFiles(List<File> files, File dest, boolean copy, PaneState sourcePane, boolean allowMerge) {
        if (files.isEmpty()) return;
        // For a move, drop any source that is a folder landing INSIDE itself (user dragged a
        // folder onto its own descendant). Same-folder no-op transfers are also dropped.
        List<File> safe = new ArrayList<>();
        for (File f : files) {
            // isSameOrAncestor is only checked for moves; a copy into the folder's own descendant
            // is not rejected here.
            if (!copy && mc.isSameOrAncestor(f, dest)) {
                Platform.runLater(() -> mc.showError(Messages.t("error.move_into_self", f.getName())));
                continue;
            }
            File src = f.getParentFile();
            // Only a copy to a picked destination (allowMerge) may target the file's own folder.
            if (src != null && src.equals(dest) && !(allowMerge && copy)) continue;
            safe.add(f);
        }
        if (safe.isEmpty()) return;
        files = safe;
        // Pre-flight: compute the byte + file totals across
        // every source (recursing into folders) BEFORE showing the dialog,
        // so the user sees weighted progress from the start.
        final List<File> srcFiles = files;
        final boolean isCopy = copy;
        Map<File, long[]> dirStatsCache = new HashMap<>();
        long bytesTotal = 0;
        int filesTotal = 0;
        for (File src : srcFiles) {
            try {
                if (src.isDirectory()) {
                    // Folder stats are cached per source, so LocalFileOp can reuse them through
                    // dirStats instead of walking the folder again.
                    long[] bs = mc.dirStatsOf(src);   // [bytes, files]
                    dirStatsCache.put(src, bs);
                    bytesTotal += bs[0];
                    // An empty folder still counts as one unit (Math.max(1, …)), so the dialog
                    // never totals zero for a folder source.
                    filesTotal += Math.max(1, (int) bs[1]);
                } else {
                    long sz = src.length();
                    bytesTotal += sz;
                    filesTotal += 1;
                }
            } catch (Exception ignore) { /* skip unreadable */ }
        }
        final long totalBytesFinal = bytesTotal;
        // The space check runs before the progress dialog opens. If the user declines, the method
        // returns without starting anything.
        if (!confirmEnoughSpace(srcFiles, dest, totalBytesFinal, isCopy)) return;
        // The title drops the ellipsis from the localized "copying"/"moving" text. The dialog is
        // an inner class of MainController, hence mc.new.
        final MainController.FileOpProgressDialog progress = mc.new FileOpProgressDialog(
                Messages.t(copy ? "progress.copying" : "progress.moving").replace("…", ""),
                filesTotal, totalBytesFinal);

        // The saved conflict policy seeds the batch's conflict decision; an
        // "apply to all" answer in the conflict dialog replaces it.
        final java.util.concurrent.atomic.AtomicReference<MainController.ConflictAction> remembered =
                new java.util.concurrent.atomic.AtomicReference<>(switch (
                        com.sytera.cullstack.util.AppPreferences.getConflictPolicy()) {
                    // Maps the saved policy to an action. Any other value, including the default,
                    // leaves null, which means every conflict asks the user until an apply-to-all
                    // answer is stored.
                    case "overwrite" -> MainController.ConflictAction.OVERWRITE;
                    case "skip"      -> MainController.ConflictAction.SKIP;
                    case "keepBoth"  -> MainController.ConflictAction.KEEP_BOTH;
                    default          -> null;   // ask
                });
        // Four lanes run in parallel. The threads are daemons, so a blocked file operation cannot
        // keep the JVM alive at exit.
        final int PARALLEL_FILE_OPS = 4;
        final java.util.concurrent.ExecutorService fileOpPool = java.util.concurrent.Executors.newFixedThreadPool(
                PARALLEL_FILE_OPS,
                r -> { Thread t = new Thread(r, "fm-fileop"); t.setDaemon(true); return t; });
        // Passed to LocalFileOp through conflictLock(), giving all four lanes one shared lock
        // object for conflict handling.
        final Object conflictLock = new Object();
        final java.util.concurrent.atomic.AtomicBoolean stopFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicInteger doneCount = new java.util.concurrent.atomic.AtomicInteger(0);
        final java.util.concurrent.atomic.AtomicInteger skippedCount = new java.util.concurrent.atomic.AtomicInteger(0);
        // Move only: records what landed so a stopped move can be rolled back,
        // and commits the source deletions otherwise.
        final TransferLedger fileOpLedger = copy ? null : new TransferLedger();

        // LocalFileOp.group splits the sources into groups. Each group becomes one task on the
        // pool.
        final java.util.List<LocalFileOp.Group> moveGroups = LocalFileOp.group(srcFiles);
        // Adapter that exposes this batch's shared state (stop condition, progress rows, names,
        // ledger, counters, cached folder stats) to LocalFileOp, and answers conflicts for it.
        final LocalFileOp.Batch batchCtx = new LocalFileOp.Batch() {
            // Work stops when cancelAll has set the flag or when the user cancelled the progress
            // dialog.
            @Override public java.util.function.BooleanSupplier stop() { return () -> stopFlag.get() || progress.isCancelled(); }
            @Override public LocalCopy.Lanes lanes() { return progress.lanes; }
            @Override public DestinationNames names() { return progress.names; }
            @Override public Object conflictLock() { return conflictLock; }
            @Override public TransferLedger ledger() { return fileOpLedger; }
            @Override public MainController.ConflictAction decide(String name, boolean exists) {
                MainController.ConflictAction rem = remembered.get();
                // A remembered answer is reused, except that OVERWRITE on a target that exists
                // asks again. Example: rem SKIP returns SKIP; rem OVERWRITE with exists true shows
                // the dialog; rem OVERWRITE with exists false returns OVERWRITE.
                if (rem != null && !(exists && rem == MainController.ConflictAction.OVERWRITE)) return rem;
                java.util.concurrent.CompletableFuture<MainController.ConflictResult> f = new java.util.concurrent.CompletableFuture<>();
                // Remaining count is taken BEFORE scheduling the dialog.
                int clear = doneCount.get();
                // Counts the sources still to come after this one. Example: 10 sources, 3 landed,
                // 1 skipped gives 10 − 3 − 1 − 1 = 5. Math.max keeps the value at 0 or above.
                int remaining = Math.max(0, srcFiles.size() - clear - skippedCount.get() - 1);
                // The conflict dialog must run on the FX thread. The lane thread posts it here and
                // waits on the future below.
                Platform.runLater(() -> {
                    // Pause the progress window while the conflict dialog is up.
                    progress.pauseForDialog();
                    MainController.ConflictResult r = mc.promptConflict(name, remaining, exists);
                    progress.resumeAfterDialog();
                    f.complete(r);
                });
                try {
                    // The lane blocks until the dialog answers. An apply-to-all choice is stored
                    // so later conflicts skip the dialog, and any failure while waiting is treated
                    // as CANCEL.
                    MainController.ConflictResult r = f.get();
                    if (r.applyToAll()) remembered.set(r.action());
                    return r.action();
                } catch (Exception e) { return MainController.ConflictAction.CANCEL; }
            }
            @Override public void cancelAll() { stopFlag.set(true); }
            @Override public LocalFileOp.Rows rows() { return progress; }
            // landed and skipped feed the remaining count in decide and the final success count.
            @Override public void landed(int n) { doneCount.addAndGet(n); }
            @Override public void skipped(int n) { skippedCount.addAndGet(n); }
            // Returns the pre-flight stats for a folder source, or null for files and folders that
            // could not be measured.
            @Override public long[] dirStats(File src) { return dirStatsCache.get(src); }
        };

        // The executor task only submits groups and waits; the copying itself runs on fileOpPool.
        mc.executor.submit(() -> {
            mc.guardProgress(progress, () -> {
            // Each group runs on the file-op pool; wait for all of them.
            List<java.util.concurrent.Future<?>> laneTasks = new ArrayList<>();
            for (LocalFileOp.Group g : moveGroups) {
                // The stop check happens before each submission. Groups already submitted keep
                // running and see the stop through batchCtx.stop().
                if (stopFlag.get() || progress.isCancelled()) break;
                laneTasks.add(fileOpPool.submit(() -> LocalFileOp.run(g, dest, isCopy, batchCtx)));
            }
            for (java.util.concurrent.Future<?> f : laneTasks) {
                // A failing or interrupted group does not abort the wait. The outcome is read from
                // the counters and the ledger.
                try { f.get(); } catch (Exception ignore) {}
            }
            // Shutdown only after every submitted group has finished, so the pool's threads end
            // with this batch.
            fileOpPool.shutdown();
            // Settle the ledger: roll back if the transfer was stopped, else commit.
            Settled fo = settle(fileOpLedger, stopFlag.get() || progress.isCancelled());
            // A rolled-back move leaves nothing moved.
            final int succeeded = fo.rolledBack() ? 0 : (doneCount.get() - fo.result().failures().size());
            final int skipped = skippedCount.get();
            final int total = srcFiles.size();
            Platform.runLater(() -> {
                progress.close();
                if (fo.rolledBack()) reportRollback(fo.result());
                else {
                    String msg = Messages.t(copy ? "status.copied_n_of" : "status.moved_n_of", succeeded, total);
                    if (skipped > 0) msg += Messages.t("status.skipped_suffix", skipped);
                    mc.showStatusMessage(msg);
                    reportSourcesLeft(fo.result());
                }
                // A move changes the source pane; a copy only matters where the pane shows dest.
                if (!isCopy || mc.paneShowsForTransfer(sourcePane, dest)) {
                    mc.reloadPaneInPlace(sourcePane);
                }
                if (mc.splitGridEnabled) {
                    // In split view the other pane is chosen by id and reloaded under the same
                    // rule.
                    PaneState other = sourcePane.id == 1 ? mc.pane2 : mc.pane1;
                    if (other != null && (!isCopy || mc.paneShowsForTransfer(other, dest))) {
                        mc.reloadPaneInPlace(other);
                    }
                }
                mc.tree.refreshTreeNodeFor(dest);
                if (!isCopy) {
                    // Refresh ancestor folders that contained moved items.
                    Set<File> sources = new LinkedHashSet<>();
                    // A LinkedHashSet refreshes each source parent once, in first-seen order, even
                    // when many moved items share a parent.
                    for (File f : srcFiles) if (f.getParentFile() != null) sources.add(f.getParentFile());
                    sources.forEach(mc.tree::refreshTreeNodeFor);
                }
            });
            });
        });
    }

    /**
     * Duplicate the multi-selection (local, Photos and remote entries) with ONE
     * progress window for the whole batch.
     */
    void batchDuplicate(PaneState target) {
        // Same source filter as batch copy, except that Photos entries are included without
        // restriction.
        List<FileItem> items = mc.effectiveSelection(target).stream()
                .filter(fi -> !fi.isParentNav() && !fi.isHeader()
                        && (fi.isLocal() || fi.isPhotos()
                            || fi.isWebDAV() || fi.isSFTP()
                            || fi.isDropbox() || fi.isOneDrive()))
                .toList();
        if (items.isEmpty()) return;
        // single is false, so a failed item only marks its progress row and the summary status is
        // always shown.
        duplicateWithProgress(items, null, false);
    }

    /**
     * Duplicate one remote file/folder next to itself under a free copy name
     * (CopyNames), carry its ratings to the copy, and duplicate a file's
     * companion files under the matching new stem.
     */
    private void duplicateRemote(FileItem src, java.util.function.BooleanSupplier cancelled,
                                 RemoteCopy.Listener progress) throws IOException {
        // Without an adapter or a remote path the duplicate is skipped silently.
        RemoteAdapter adapter = mc.adapterFor(src);
        if (adapter == null) return;
        String srcPath = RemoteBackends.pathOf(src);
        if (srcPath == null) return;
        // Drops one trailing slash, so a WebDAV folder path "/a/b/" becomes "/a/b". A path of
        // length 1 such as "/" is kept as is.
        String trimmed = srcPath.length() > 1 && srcPath.endsWith("/")
                ? srcPath.substring(0, srcPath.length() - 1) : srcPath;
        int slash = trimmed.lastIndexOf('/');
        // Example: "/a/b" gives parentDir "/a" and cleanName "b". For "/b" the slash is at 0, so
        // parentDir is "" and the listing below uses "/".
        String parentDir = slash > 0 ? trimmed.substring(0, slash) : "";
        String cleanName = slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
        // Sibling names, for the copy name and the companion lookup.
        List<String> siblingNames = new ArrayList<>();
        try {
            // If the listing fails, siblingNames stays empty; CopyNames then has no names to avoid
            // and no companions are duplicated.
            for (FileItem sib : adapter.listFiles(parentDir.isEmpty() ? "/" : parentDir)) {
                if (sib.getName() != null) siblingNames.add(sib.getName());
            }
        } catch (Exception ignore) { /* unlistable parent — no known siblings */ }
        String dupName = CopyNames.next(cleanName, src.isDirectory(), siblingNames);
        // WebDAV folder paths carry a trailing slash, so a duplicated WebDAV folder gets one too.
        String destPath = parentDir + "/" + dupName
                + (src.isDirectory() && src.isWebDAV() ? "/" : "");
        RemoteCopy.copy(adapter, srcPath, destPath, src.isDirectory(), cancelled, progress);
        // Pool metadata follows the content.
        RatingsStore.get().carry(
                StableKey.of(src),
                StableKey.forPath(src.getSource(), src.getProfileId(), destPath),
                src.isDirectory(), false);
        // Folders return here: companions are only looked up for files.
        if (src.isDirectory()) return;
        // Companion files of the original get copies under the new stem.
        String base = parentDir.isEmpty() ? "/" : parentDir + "/";
        String oldStem = Companions.stemOf(cleanName);
        String newStem = Companions.stemOf(dupName);
        // Each companion sibling with the original's stem (compared case-insensitively) is copied
        // under the new stem with its own extension.
        for (String sibName : siblingNames) {
            if (!Companions.isCompanion(sibName)) continue;
            if (!Companions.stemOf(sibName).equalsIgnoreCase(oldStem)) continue;
            String dupCompN = newStem + "." + Companions.extensionOf(sibName);
            // A companion name that already exists among the siblings is left alone, compared
            // ignoring case.
            if (siblingNames.stream().anyMatch(dupCompN::equalsIgnoreCase)) continue; // already exists
            // A failed companion copy is only logged; the main duplicate still counts as made.
            try {
                adapter.copyFile(base + sibName, base + dupCompN);
            } catch (Exception ce) {
                log.warn("companion " + sibName + " not duplicated: " + ce.getMessage());
            }
        }
    }

    /** Copy one item into the clipboard. */
    void handleCopy(FileItem item) {
        // A null item is ignored.
        if (item == null) return;
        handleCopy(List.of(item));
    }

    /** Cut one item into the clipboard. */
    void handleCut(FileItem item) {
        if (item == null) return;
        handleCut(List.of(item));
    }

    void handleCopy(List<FileItem> items) {
        // filterClipboardItems decides which entries can go on the clipboard. If none can, nothing
        // changes and no status is shown.
        List<FileItem> real = MainController.filterClipboardItems(items);
        if (real.isEmpty()) return;
        // The items go to both the in-app clipboard and the system clipboard; the in-app one takes
        // precedence when pasting.
        mc.fileOps.copyItemsToClipboard(real);
        mc.publishToSystemClipboard(real);
        mc.showStatusMessage(real.size() == 1
                ? Messages.t("status.clipboard_copied_one", real.get(0).getName())
                : Messages.t("status.clipboard_copied_n", real.size()));
    }

    /**
     * Cut the selection into the in-app clipboard. Nothing moves until
     * Paste, which relocates the originals and clears the clipboard.
     */
    void handleCut(List<FileItem> items) {
        List<FileItem> real = MainController.filterClipboardItems(items);
        if (real.isEmpty()) return;
        // Marks the in-app clipboard as a cut. handlePasteInto checks this flag to move the items
        // instead of copying them.
        mc.fileOps.cutItemsToClipboard(real);
        mc.publishToSystemClipboard(real);
        mc.showStatusMessage(real.size() == 1
                ? Messages.t("status.clipboard_cut_one", real.get(0).getName())
                : Messages.t("status.clipboard_cut_n", real.size()));
    }

    /**
     * Copy selected items' names or paths to the system clipboard as text, one per
     * line. Items without a path are skipped; if nothing remains, nothing happens.
     */
    void copyTextToClipboard(List<FileItem> items, boolean namesOnly) {
        if (items == null || items.isEmpty()) return;
        List<String> values = new ArrayList<>();
        for (FileItem fi : items) {
            if (fi == null || fi.isParentNav() || fi.isHeader()) continue;
            // Names mode uses the plain name; path mode uses clipboardPathFor, which is null for
            // Photos items, so those are skipped.
            String v = namesOnly ? fi.getName() : clipboardPathFor(fi);
            if (v != null && !v.isBlank()) values.add(v);
        }
        if (values.isEmpty()) return;
        // A failed clipboard write is only logged, and no status is shown.
        try {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(String.join("\n", values));
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        } catch (Exception e) {
            log.warn("Clipboard write failed: " + e.getMessage());
            return;
        }
        // Chooses the singular or plural status key by how many values were copied, and by names
        // versus paths.
        String flag = values.size() == 1
                ? (namesOnly ? "status.copied_filename" : "status.copied_path")
                : (namesOnly ? "status.copied_filename_n" : "status.copied_path_n");
        mc.showStatusMessage(Messages.t(flag, values.size()));
    }

    /**
     * The clipboard-facing location of an item: local paths as
     * filesystem paths, remote paths as server paths. Photos items
     * have no path and yield null.
     */
    static String clipboardPathFor(FileItem fi) {
        if (fi == null) return null;
        // Local items give their absolute filesystem path, or null when they have no File.
        if (fi.isLocal()) {
            return fi.getLocalFile() != null ? fi.getLocalFile().getAbsolutePath() : null;
        }
        // Apple Photos and Google Photos entries have no copyable path.
        if (fi.isPhotos() || fi.isGooglePhotos()) {
            return null;
        }
        // Every other source yields its backend path from RemoteBackends.
        return RemoteBackends.pathOf(fi);
    }

    /** Whether any real entry has a clipboard path. */
    static boolean anyHasPath(Collection<FileItem> items) {
        // Returns at the first real entry that has a path, so in the usual case the rest are not
        // inspected.
        if (items == null) return false;
        for (FileItem fi : items) {
            if (fi == null || fi.isParentNav() || fi.isHeader()) continue;
            if (clipboardPathFor(fi) != null) return true;
        }
        return false;
    }

    /**
     * Pastes the in-app clipboard, or files copied outside the app, into a folder item or the
     * pane's drop destination. Local-only content pasted into a local folder uses the batch path;
     * anything else uses the remote-aware path.
     */
    void handlePasteInto(FileItem item, PaneState spawnSource) {
        boolean systemSource = false;
        List<FileItem> all;
        // The in-app clipboard wins over the system clipboard whenever it holds items.
        if (mc.fileOps.hasClipboard()) {
            all = mc.fileOps.getClipboardItems();
        } else {
            // External clipboard: paste files copied outside the app.
            javafx.scene.input.Clipboard sys = javafx.scene.input.Clipboard.getSystemClipboard();
            if (!sys.hasFiles()) return; // nothing to paste
            all = new ArrayList<>();
            for (File f : sys.getFiles()) {
                // Files that no longer exist are skipped, so a stale external clipboard pastes
                // only what is still there.
                if (f != null && f.exists()) all.add(com.sytera.cullstack.model.FileItem.ofLocal(f));
            }
            systemSource = true; // system clipboard content is always copied
        }
        if (all.isEmpty()) return;
        File target = null; RemoteDest remoteTarget = null;
        // A real local folder item is the target; otherwise RemoteDest.fromItem gets a chance to
        // resolve the item as a remote folder.
        if (item != null && item.isLocal() && item.getLocalFile() != null
                && item.isDirectory() && !item.isParentNav() && !item.isHeader()) {
            target = item.getLocalFile();
        } else {
            remoteTarget = RemoteDest.fromItem(item);
        }
        // With neither target, the spawning pane's drop destination is used. Any result other than
        // a File or a RemoteDest aborts the paste.
        if (target == null && remoteTarget == null) {
            Object dest = mc.resolveDropDest(spawnSource);
            if (dest instanceof RemoteDest r) remoteTarget = r;
            else if (dest instanceof File f) target = f;
            else return;
        }
        // A Cut moves and clears the clipboard; a Copy stays pasteable.
        boolean isCut = !systemSource && mc.fileOps.isClipboardCut();
        // The in-app clipboard is cleared before the transfer starts, so a second paste cannot
        // move the same originals again.
        if (isCut) mc.fileOps.clearClipboard();
        // The local batch path runs only when every item is local and the target is local.
        // allowMerge is true in both branches, so pasting a copy into the source folder is kept.
        if (all.stream().allMatch(FileItem::isLocal) && target != null) {
            List<File> srcs = new ArrayList<>();
            for (FileItem fi : all) if (fi.getLocalFile() != null) srcs.add(fi.getLocalFile());
            copyOrMoveFiles(srcs, target, !isCut, spawnSource, true);
        } else {
            transferItemsRemoteAware(all, target, remoteTarget, !isCut, spawnSource, true);
        }
    }

    /** Whether the item lives on the same backend and profile as the destination. */
    private static boolean sameRemoteBackend(FileItem fi, RemoteDest dest) {
        // Requires the same source type and an equal, non-null profile id. A destination without a
        // profile never counts as the same backend.
        return dest != null
                && dest.source() == fi.getSource()
                && dest.profileId() != null
                && dest.profileId().equals(fi.getProfileId());
    }

    /** Asks before moving remote originals off their backend. */
    private boolean confirmRemoteMove(List<FileItem> remotes) {
        // The backend name in the prompt comes from the first item, even when the list mixes
        // backends.
        String name = RemoteBackends.backendName(remotes.get(0).getSource());
        String header = remotes.size() == 1
                ? Messages.t("move.confirm_remote_header", remotes.get(0).getName(), name)
                : Messages.t("move.confirm_remote_batch_header", remotes.size(), name);
        return mc.showConfirmDialog(Messages.t("common.move"), header,
                Messages.t("move.body_remote_permanent"));
    }

    void transferItemsRemoteAware(
            List<FileItem> items, File localDest, RemoteDest remoteDest, boolean isCopy,
            PaneState sourcePane) {
        // Overload with mergeDotfiles false.
        transferItemsRemoteAware(items, localDest, remoteDest, isCopy, sourcePane, false);
    }

    /**
     * Transfers items one by one to a local folder or a remote destination, with one
     * progress window, the conflict policy and, for a move, a rollback ledger.
     */
    void transferItemsRemoteAware(
            List<FileItem> items, File localDest, RemoteDest remoteDest, boolean isCopy,
            PaneState sourcePane, boolean mergeDotfiles) {
        // The whole batch is refused when any item or the remote destination is blocked offline.
        if (mc.blockedOffline(items) || mc.blockedOfflineDest(remoteDest)) return;
        // Reject moving a folder into itself or a descendant on the same backend.
        List<FileItem> safe = new ArrayList<>();
        for (FileItem fi : items) {
            // The into-itself check only applies to folders moved within the same backend and
            // profile to a remote destination.
            String remoteSrc = (remoteDest != null && fi.isDirectory() && sameRemoteBackend(fi, remoteDest))
                    ? MainController.remotePathOf(fi) : null;
            if (!isCopy && remoteSrc != null
                    && mc.remoteIsSameOrAncestor(remoteSrc, remoteDest.path())) {
                final String nm = fi.getName();
                Platform.runLater(() -> mc.showError(Messages.t("error.move_into_self", nm)));
                continue;
            }
            safe.add(fi);
        }
        if (safe.isEmpty()) return;
        // Confirm a move of remote originals off their own backend.
        if (!isCopy) {
            // Remote items going to a local folder (remoteDest null) or to another backend count
            // as cross-backend.
            List<FileItem> crossBackend = safe.stream().filter(FileItem::isRemote)
                    .filter(fi -> !sameRemoteBackend(fi, remoteDest)).toList();
            // Declining the confirmation cancels the whole batch, including items that stay on
            // their own backend.
            if (!crossBackend.isEmpty() && !confirmRemoteMove(crossBackend)) return;
        }
        final AtomicReference<MainController.ConflictAction> globalAction = new AtomicReference<>(switch (
                com.sytera.cullstack.util.AppPreferences.getConflictPolicy()) {
            // Same policy mapping as the local path: any other value leaves null, and each
            // conflict asks.
            case "overwrite" -> MainController.ConflictAction.OVERWRITE;
            case "skip"      -> MainController.ConflictAction.SKIP;
            case "keepBoth"  -> MainController.ConflictAction.KEEP_BOTH;
            default          -> null;   // ask
        });
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);
        final AtomicInteger skippedCount = new AtomicInteger(0);
        // Totals are gathered on the executor because remote folders are counted over the network.
        mc.executor.submit(() -> {
            // Walk SOURCE folders first so the dialog total is a file count.
            long totalBytesAll = 0L; int totalItemsAll = 0;
            Map<FileItem, long[]> statsCache = new HashMap<>();
            for (FileItem fi : safe) {
                try {
                    if (fi.isDirectory()) {
                        File localDir = fi.getLocalFile();
                        long[] bs = null;   // [bytes, files]
                        // Local folders are measured with dirStatsOf, which gives [bytes, files].
                        if (fi.isLocal() && localDir != null) {
                            bs = mc.dirStatsOf(localDir);
                        } else if (fi.isRemote()) {
                            RemoteAdapter srcA = mc.adapterFor(fi);
                            String rp = RemoteBackends.pathOf(fi);
                            if (srcA != null && rp != null) {
                                Platform.runLater(() -> mc.showStatusMessage(
                                        Messages.t("status.duplicate_scanning", fi.getName())));
                                // RemoteCopy.count returns [files, bytes]. Swapping into bs keeps
                                // the [bytes, files] order the rest of this loop and transferOne's
                                // stats map use.
                                long[] stats = RemoteCopy.count(srcA, rp, cancelFlag::get);   // [files, bytes]
                                bs = new long[]{stats[1], stats[0]};
                            }
                        }
                        if (bs != null) {
                            statsCache.put(fi, bs);
                            totalBytesAll += bs[0];
                            // A folder with zero counted files still adds one unit to the total.
                            totalItemsAll += Math.max(1, (int) bs[1]);
                        } else {
                            totalItemsAll += 1;   // unknown — count as 1 so the dialog shows SOME total
                        }
                    } else {
                        // Negative sizes are clamped to 0 so they cannot lower the byte total.
                        totalBytesAll += Math.max(0L, fi.getSize());
                        totalItemsAll += 1;
                    }
                } catch (Exception ignore) { totalItemsAll += 1; }
            }
            // The file total is never below the number of top-level items.
            final int filesTotal = Math.max(totalItemsAll, safe.size());
            final long bytesTotal = totalBytesAll;
            // The dialog has to be built on the FX thread. newDialogOnFx blocks this executor
            // thread until it exists.
            final MainController.FileOpProgressDialog progress = newDialogOnFx(
                    Messages.t(isCopy ? "progress.copying" : "progress.moving").replace("…", ""),
                    filesTotal, bytesTotal);
            mc.guardProgress(progress, () -> {
                // MOVE only — a copy leaves the sources.
                final TransferLedger fileOpLedger = isCopy ? null : new TransferLedger();
                // Bundles the batch state mc.transferOne works with: the conflict policy, a
                // conflict lock, the cancel flag, the skip counter, the item count, the progress
                // dialog, the dot-file merge flag, the pre-flight folder stats and the ledger,
                // plus fresh counters. The current row and its byte count are reset for every item
                // below.
                MainController.TransferConflictCtx tctx = new MainController.TransferConflictCtx(
                        globalAction, new Object(), cancelFlag, skippedCount, safe.size(),
                        new AtomicInteger(), progress, mergeDotfiles,
                        ConcurrentHashMap.newKeySet(),
                        statsCache, fileOpLedger,
                        new AtomicInteger(),
                        new ConcurrentHashMap<>(),
                        new AtomicInteger(-1),
                        new AtomicLong());
                int succeeded = 0;
                List<String> errors = new ArrayList<>();
                for (FileItem src : safe) {
                    // The cancel check runs between items; an item already started finishes or
                    // throws Transfers.Cancelled.
                    if (cancelFlag.get() || progress.isCancelled()) break;
                    // Only flat files get a row; folders count through the file counter.
                    long srcBytes;
                    try { srcBytes = src.isDirectory() ? 0L : Math.max(0L, src.getSize()); } catch (Exception ignore) { srcBytes = 0L; }
                    final String srcName = src.getName();
                    // Files get a progress row sized to their bytes; folders get row −1 and report
                    // progress through the file counter.
                    final int rowIdx = src.isDirectory() ? -1 : progress.beginFile(srcName, srcBytes);
                    tctx.row().set(rowIdx);
                    tctx.rowBytes().set(0L);
                    boolean failed = false;
                    try {
                        // A false return counts neither as a success nor as an error.
                        if (mc.transferOne(src, localDest, remoteDest, isCopy, tctx)) succeeded++;
                    } catch (Transfers.Cancelled c) {
                        // user said stop — no error row
                    } catch (Exception ex) {
                        failed = true;
                        // The message shown is the root cause's, prefixed with the item name; the
                        // full exception is logged.
                        String why = mc.rootCauseMessage(ex);
                        errors.add(srcName + ": " + why);
                        log.warn("Transfer failed for " + srcName + " (" + srcBytes + " bytes, copy=" + isCopy + "): " + ex, ex);
                    } finally {
                        long[] folderStats = tctx.folderStats().get(src);
                        // A folder whose pre-flight stats counted files reported them one by one
                        // during the transfer.
                        boolean wasFolder = folderStats != null && folderStats[1] > 0;
                        // A file closes its row; a folder without counted files counts as one.
                        if (rowIdx >= 0) {
                            progress.endFile(rowIdx, failed ? 0L : srcBytes, !failed);
                        } else if (!wasFolder) {
                            progress.addDoneFiles(1);
                        }
                        // processed is advanced for every item, including failed and cancelled
                        // ones.
                        tctx.processed().incrementAndGet();
                    }
                }
                // Roll back if stopped, else commit; commit failures join the error list.
                Settled remoteSettled = settle(fileOpLedger, cancelFlag.get() || progress.isCancelled());
                // Commit failures (sources a move could not delete) are listed with the transfer
                // errors.
                if (!remoteSettled.rolledBack()) errors.addAll(remoteSettled.result().failures());
                final int succeededFinal = remoteSettled.rolledBack()
                        ? 0 : succeeded - remoteSettled.result().failures().size();
                final int skippedFinal = skippedCount.get();
                final List<String> errorsFinal = errors;
                final int totalFinal = safe.size();
                final TransferLedger.Result rbFinal = remoteSettled.result();
                final boolean rolledBackFinal = remoteSettled.rolledBack();
                Platform.runLater(() -> {
                    progress.close();
                    if (rolledBackFinal) {
                        reportRollback(rbFinal);
                    } else if (!errorsFinal.isEmpty()) {
                        StringBuilder detail = new StringBuilder();
                        // At most 8 errors are listed; the rest are summarized as "and N more".
                        int show = Math.min(8, errorsFinal.size());
                        for (int i = 0; i < show; i++) {
                            if (i > 0) detail.append('\n');
                            detail.append(errorsFinal.get(i));
                        }
                        if (errorsFinal.size() > show) detail.append('\n')
                                .append(Messages.t("error.and_n_more", errorsFinal.size() - show));
                        mc.showError(Messages.t("error.transfer_partial", succeededFinal, totalFinal)
                                + "\n" + detail);
                    } else {
                        String msg = Messages.t(isCopy ? "status.copied_n_of" : "status.moved_n_of",
                                succeededFinal, totalFinal);
                        if (skippedFinal > 0) msg += Messages.t("status.skipped_suffix", skippedFinal);
                        mc.showStatusMessage(msg);
                    }
                    // The panes and tree are refreshed whether the batch succeeded, failed or was
                    // rolled back.
                    mc.refreshAfterTransfer(isCopy, localDest, remoteDest);
                    if (remoteDest != null && remoteDest.source() == FileItem.Source.PHOTOS) {
                        // For a Photos destination, a leaf whose kind is "folder" refreshes that
                        // folder's node by id; any other leaf passes null to refreshPhotosNode.
                        String leaf = MainController.photosLeafSegment(remoteDest.path());
                        mc.tree.refreshPhotosNode("folder".equals(MainController.photosKindOf(leaf))
                                ? MainController.photosIdOf(leaf) : null);
                    } else if (remoteDest != null) {
                        mc.tree.refreshRemoteTreeNode(remoteDest.source(), remoteDest.profileId(), remoteDest.path());
                    }
                });
            });
        });
    }

    void handleCopyTo(FileItem item) {
        handleCopyOrMoveTo(item, true);
    }

    void handleMove(FileItem item) {
        handleCopyOrMoveTo(item, false);
    }

    /** Copy or move one item to a folder chosen in the picker. */
    void handleCopyOrMoveTo(FileItem item, boolean copy) {
        // Placeholder rows (parent navigation, headers) and null items are ignored.
        if (item == null || item.isParentNav() || item.isHeader()) return;
        RemoteDest startRemote = "remote".equalsIgnoreCase(AppPreferences.getLastCopyMoveKind())
                ? mc.decodeLastRemoteIfReachable() : null;
        MainController.PickedDestination picked = mc.pickAnyFolder(
                Messages.t(copy ? "dlg.pick.copy_one" : "dlg.pick.move_one", item.getName()),
                mc.lastCopyMoveDirOrFallback(mc.currentLocalDir), startRemote);
        if (picked == null) return;
        if (picked.localDir() != null) {
            AppPreferences.setLastCopyMoveDir(picked.localDir().getAbsolutePath());
            AppPreferences.setLastCopyMoveKind("local");
            // The local branch always reports mc.pane1 as the source pane. An item that is neither
            // local with a File nor remote is not transferred.
            if (item.isLocal() && item.getLocalFile() != null) {
                copyOrMoveFiles(List.of(item.getLocalFile()), picked.localDir(), copy, mc.pane1, true);
            } else if (item.isRemote()) {
                transferItemsRemoteAware(List.of(item), picked.localDir(), null, copy, mc.pane1, true);
            }
        } else if (picked.remoteDir() != null) {
            AppPreferences.setLastCopyMoveRemote(MainController.encodeRemote(picked.remoteDir()));
            AppPreferences.setLastCopyMoveKind("remote");
            // A Photos destination refuses anything mc.photosDestAccepts rejects, and shows an
            // error instead.
            if (picked.remoteDir().source() == FileItem.Source.PHOTOS
                    && !MainController.photosDestAccepts(picked.remoteDir().path(), List.of(item))) {
                mc.showError(Messages.t("photos.only_media"));
                return;
            }
            transferItemsRemoteAware(List.of(item), null, picked.remoteDir(), copy, mc.pane1, true);
        }
    }

    void handleDuplicate(FileItem item) {
        handleDuplicate(item, null);
    }

    /** Duplicate one item; {@code onDone} runs when the copy was made. */
    void handleDuplicate(FileItem item, Runnable onDone) {
        // Only parent-navigation entries are refused here. single is true, so a failure shows an
        // error dialog.
        if (item == null || item.isParentNav()) return;
        duplicateWithProgress(List.of(item), onDone, true);
    }

    /**
     * Counts the files and bytes to duplicate (walking folders) off the FX thread,
     * then duplicates everything under one progress window. When any folder can't
     * be counted, the dialog falls back to the item count without a byte total.
     */
    private void duplicateWithProgress(List<FileItem> items, Runnable onDone, boolean single) {
        if (items.isEmpty()) return;
        if (mc.blockedOffline(items)) return;
        // Counting runs on the executor because it may walk large local trees or list remote
        // folders.
        mc.executor.submit(() -> {
            int fileCount = 0;
            long byteCount = 0L;
            boolean counted = true;
            for (FileItem item : items) {
                // Plain files add one file and their size, clamped at 0.
                if (!item.isDirectory()) {
                    fileCount++;
                    byteCount += Math.max(0L, item.getSize());
                    continue;
                }
                try {
                    // Remote folders are counted with a supplier that never cancels; the status
                    // line names the folder while it is scanned.
                    if (item.isRemote()) {
                        RemoteAdapter adapter = mc.adapterFor(item);
                        String path = RemoteBackends.pathOf(item);
                        if (adapter != null && path != null) {
                            Platform.runLater(() -> mc.showStatusMessage(
                                    Messages.t("status.duplicate_scanning", item.getName())));
                            long[] stats = RemoteCopy.count(adapter, path, () -> false);   // [files, bytes]
                            fileCount += (int) stats[0];
                            byteCount += stats[1];
                            continue;
                        }
                        // A remote folder without an adapter or path cannot be counted, which
                        // switches the dialog to the item-count fallback.
                        counted = false;
                        continue;
                    }
                    if (item.getLocalFile() != null) {
                        // Local folders are walked fully and only regular files are counted. The
                        // try-with-resources closes the directory stream.
                        try (Stream<Path> walk = Files.walk(item.getLocalFile().toPath())) {
                            for (Iterator<Path> it = walk.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
                                Path path = it.next();
                                fileCount++;
                                byteCount += path.toFile().length();
                            }
                        }
                        continue;
                    }
                    counted = false;
                } catch (Exception e) {
                    counted = false;
                }
            }
            // Example: 3 items holding 120 files give 120. If any folder could not be counted, or
            // nothing was found, the total is items.size() and bytes are 0.
            int filesTotal = counted && fileCount > 0 ? fileCount : items.size();
            long bytesTotal = counted ? byteCount : 0L;
            String title = Messages.t("progress.duplicating").replace("…", "");
            // This normally runs on the executor, so newDialogOnFx is used. The direct constructor
            // is only taken when already on the FX thread, where waiting for runLater would block
            // forever.
            duplicateRun(items, onDone, single,
                    Platform.isFxApplicationThread()
                            ? mc.new FileOpProgressDialog(title, filesTotal, bytesTotal)
                            : newDialogOnFx(title, filesTotal, bytesTotal));
        });
    }

    /** Creates a progress dialog on the FX thread and waits for it. */
    private MainController.FileOpProgressDialog newDialogOnFx(String title, int files, long bytes) {
        // Blocks the caller until the FX thread has built the dialog, so it must not be called
        // from the FX thread. Failures are rethrown unchecked.
        CompletableFuture<MainController.FileOpProgressDialog> future = new CompletableFuture<>();
        Platform.runLater(() -> future.complete(mc.new FileOpProgressDialog(title, files, bytes)));
        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void duplicateRun(List<FileItem> items, Runnable onDone, boolean single,
                              MainController.FileOpProgressDialog progress) {
        // Every item gets a progress row. Errors are kept per item, so one failed duplicate does
        // not stop the others.
        mc.executor.submit(() -> {
            mc.guardProgress(progress, () -> {
                int duplicated = 0;
                try {
                    for (FileItem item : items) {
                        // On cancel the loop returns early; the finally still closes the dialog
                        // and reports how many were made.
                        if (progress.isCancelled()) return;
                        long size = Math.max(0L, item.getSize());
                        int row = progress.beginFile(item.getName(), size);
                        try {
                            // Dispatches by kind: Photos collections, Photos assets, local files
                            // through fileOps, remote items through duplicateRemote.
                            if (item.isPhotos() && item.isDirectory()) {
                                duplicatePhotosCollection(item);
                            } else if (item.isPhotos()) {
                                duplicatePhotosAsset(item);
                            } else if (item.isLocal() && item.getLocalFile() != null) {
                                File copy = mc.fileOps.duplicate(item.getLocalFile());
                                // Ratings are carried only when fileOps.duplicate returned a new
                                // File.
                                if (copy != null) {
                                    RatingsStore.get().carryLocal(item.getLocalFile(), copy, false);
                                }
                            } else if (item.isRemote()) {
                                // Remote copies report each file as it lands: the row takes its
                                // name and the dialog adds one file and its bytes.
                                duplicateRemote(item, progress::isCancelled, (name, bytes) -> {
                                    progress.updateFileName(row, name);
                                    progress.addDoneFiles(1);
                                    progress.addDoneBytes(bytes);
                                });
                            }
                            progress.endFile(row, size);
                            duplicated++;
                        } catch (Exception e) {
                            progress.endFile(row, 0L, false);
                            // Single duplicates show the error; batch failures only mark their row
                            // red.
                            if (single) {
                                Platform.runLater(() -> mc.showError(Messages.t("duplicates.failed", e.getMessage())));
                            }
                        }
                    }
                } finally {
                    final int duplicatedFinal = duplicated;
                    Platform.runLater(() -> {
                        progress.close();
                        // The summary status is shown for batches and multi-item calls; a single
                        // duplicate only refreshes.
                        if (items.size() > 1 || !single) {
                            mc.showStatusMessage(Messages.t("status.duplicated_n_of",
                                    duplicatedFinal, items.size()));
                        }
                        mc.refreshBothPanes();
                        // onDone runs only when at least one duplicate was made.
                        if (onDone != null && duplicatedFinal > 0) {
                            onDone.run();
                        }
                    });
                }
            });
        });
    }

    private void duplicatePhotosCollection(FileItem item) throws IOException {
        // Smart albums cannot be duplicated; the thrown message marks the item's row as failed.
        if (item.isPhotosSmartAlbum()) {
            throw new IOException(Messages.t("photos.smart_album_readonly"));
        }
        String collectionId = item.getPhotosAssetId();
        if (collectionId == null || collectionId.isBlank()) return;
        // A null id from duplicateCollection means the library refused; that is reported as a
        // failure.
        if (PhotosService.getShared().duplicateCollection(collectionId) == null) {
            throw new IOException(Messages.t("error.photos_no_duplicate", item.getName()));
        }
        // The tree node holding the collection is refreshed on the FX thread so the copy shows up.
        Platform.runLater(() -> mc.tree.refreshPhotosNodeContaining(collectionId));
    }

    void renamePhotosAlbum(FileItem item, String newName) {
        // Null items and blank names are ignored, as are items without an album id.
        if (item == null || newName == null || newName.isBlank()) return;
        String collectionId = item.getPhotosAssetId();
        if (collectionId == null || collectionId.isBlank()) return;
        mc.executor.submit(() -> {
            // The name is trimmed before renaming.
            boolean renamed = PhotosService.getShared().renameAlbum(collectionId, newName.trim());
            log.error("[photos] rename collection '" + item.getName() + "' -> '" + newName.trim() + "' id="
                    + collectionId + " ok=" + renamed);
            Platform.runLater(() -> {
                // On failure only the error is shown; on success both panes and the album's tree
                // node are refreshed.
                if (!renamed) {
                    mc.showError(Messages.t("photos.album_rename_failed", item.getName()));
                    return;
                }
                mc.refreshBothPanes();
                mc.tree.refreshPhotosNodeContaining(collectionId);
            });
        });
    }

    /**
     * Deletes Photos albums/folders (smart albums excluded). When they hold photos,
     * the user chooses between deleting only the albums or the photos as well.
     */
    private void deletePhotosAlbums(List<FileItem> items) {
        // Smart albums and entries without an id are excluded from deletion.
        List<FileItem> albums = items.stream().filter(fi -> !fi.isPhotosSmartAlbum())
                .filter(fi -> fi.getPhotosAssetId() != null && !fi.getPhotosAssetId().isBlank()).toList();
        List<String> albumIds = albums.stream().map(FileItem::getPhotosAssetId).toList();
        if (albumIds.isEmpty()) return;
        PhotosService shared = PhotosService.getShared();
        mc.executor.submit(() -> {
            // A LinkedHashSet counts each photo once even when it is in several albums. Example:
            // two albums of 5 photos sharing 3 give 7.
            Set<String> assetIds = new LinkedHashSet<>();
            for (FileItem album : albums) {
                assetIds.addAll(shared.assetIdsIn(album.getPhotosAssetId(), album.getPhotosAlbumKind()));
            }
            int assetCount = assetIds.size();
            String singleName = albums.size() == 1 ? albums.get(0).getName() : null;
            List<String> assetList = new ArrayList<>(assetIds);
            Platform.runLater(() -> {
                boolean withPhotos = false;
                // Empty albums skip the dialog and are deleted without further confirmation.
                if (assetCount > 0) {
                    Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(Messages.t("context.delete"));
                    alert.setHeaderText(singleName != null ? Messages.t("photos.delete_album.header", singleName)
                            : Messages.t("photos.delete_albums.header", albums.size()));
                    alert.setContentText(Messages.t("photos.delete_album.body", assetCount));
                    ButtonType albumOnly = new ButtonType(Messages.t("photos.delete_album.only"));
                    ButtonType albumWithPhotos = new ButtonType(Messages.t("photos.delete_album.with_photos",
                            assetCount));
                    ButtonType cancel = new ButtonType(Messages.t("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                    alert.getButtonTypes().setAll(albumOnly, albumWithPhotos, cancel);
                    ThemeUtil.apply((Dialog<?>) alert);
                    Optional<ButtonType> choice = alert.showAndWait();
                    // Closing the dialog counts as cancel, and nothing is deleted.
                    if (choice.isEmpty() || choice.get() == cancel) return;
                    withPhotos = choice.get() == albumWithPhotos;
                }
                final boolean deletePhotos = withPhotos;
                mc.executor.submit(() -> {
                    // When the photos were not deleted, the albums are kept as well; a failure, unlike
                    // a cancel, is reported.
                    PhotosService.DeleteResult result = deletePhotos ? shared.deleteAssets(assetList) : null;
                    if (result != null && !result.deleted()) {
                        if (!result.cancelled()) Platform.runLater(() -> mc.showError(Messages.t("error.photos_delete_failed")));
                        return;
                    }
                    int deleted = 0;
                    // Counts only the albums that deleteAlbum reported as deleted, for the status
                    // message.
                    for (String albumId : albumIds) {
                        if (shared.deleteAlbum(albumId)) deleted++;
                    }
                    final int deletedFinal = deleted;
                    Platform.runLater(() -> {
                        // Panes standing inside a deleted collection are moved out before the tree
                        // nodes are refreshed.
                        mc.climbOutOfDeletedPhotosCollections(albumIds);
                        for (String albumId : albumIds) {
                            mc.tree.refreshPhotosNodeContaining(albumId);
                        }
                        mc.showStatusMessage(Messages.t("photos.albums_deleted", deletedFinal));
                    });
                });
            });
        });
    }

    void handleNewPhotosAlbum(PaneState state, boolean folder) {
        // The parent comes from the pane's current Photos location.
        String parentId = mc.photosNewAlbumParent(state);
        log.error("[photos] new " + (folder ? "folder" : "album") + " from GRID pane " + state.id + " remotePath="
                + state.remotePath + " -> parent=" + parentId);
        // After creation, the pane reloads its current Photos path so the new collection appears.
        handleNewPhotosCollection(parentId, folder, () -> mc.loadPhotosPath(state, state.remotePath));
    }

    /** Prompts for a name and creates a Photos album or folder under {@code parentId} (null: top level). */
    void handleNewPhotosCollection(String parentId, boolean folder, Runnable onCreated) {
        TextInputDialog dlg = new TextInputDialog(Messages.t(folder ? "photos.new_folder.default"
                : "photos.new_album.default"));
        dlg.initOwner(Dialogs.activeWindow());
        dlg.setTitle(Messages.t(folder ? "photos.new_folder.title" : "photos.new_album.title"));
        dlg.setHeaderText(Messages.t(folder ? "photos.new_folder.header" : "photos.new_album.header"));
        dlg.setContentText(Messages.t("dialog.profile.name"));
        dlg.showAndWait().ifPresent(input -> {
            // Input is trimmed; blank input creates nothing.
            String name = input == null ? "" : input.trim();
            if (name.isEmpty()) return;
            log.error("[photos] creating " + (folder ? "folder" : "album") + " '" + name + "' parent="
                    + (parentId == null ? "TOP LEVEL" : parentId));
            mc.executor.submit(() -> {
                PhotosService shared = PhotosService.getShared();
                // Creation runs on the executor; a null id means it failed, and the error names
                // the requested name.
                String createdId = folder ? shared.createFolder(name, parentId) : shared.createAlbum(name, parentId);
                Platform.runLater(() -> {
                    if (createdId == null) {
                        mc.showError(Messages.t("photos.new_album.failed", name));
                        return;
                    }
                    // onCreated runs before the parent's tree node is refreshed and the status is
                    // shown.
                    if (onCreated != null) onCreated.run();
                    mc.tree.refreshPhotosNode(parentId);
                    mc.showStatusMessage(Messages.t("photos.new_album.created", name)
                            + (parentId == null ? "  (top level)" : "  (inside folder)"));
                });
            });
        });
    }

    /** Duplicates a Photos asset by exporting it to a temp file, re-importing it and copying its attributes. */
    void duplicatePhotosAsset(FileItem item) throws IOException {
        String assetId = item.getPhotosAssetId();
        if (assetId == null || assetId.isBlank()) return;
        PhotosService shared = PhotosService.getShared();
        String name = item.getName() == null ? "photo" : item.getName();
        int dot = name.lastIndexOf('.');
        // Keeps the extension with its dot, e.g. "IMG.HEIC" gives ".HEIC". Names without an
        // extension use ".bin" as the temp suffix.
        String ext = dot > 0 ? name.substring(dot) : "";
        File tmp = File.createTempFile("photos-dup-", ext.isEmpty() ? ".bin" : ext);
        try {
            // Export, re-import and then attribute copy. The asset is only counted as duplicated
            // when the import returned a new id.
            shared.exportToFile(assetId, tmp);
            List<String> imported = shared.importFiles(List.of(tmp));
            String newId = imported.isEmpty() ? null : imported.get(0);
            if (newId == null) {
                throw new IOException(Messages.t("error.photos_no_accept_duplicate", name));
            }
            shared.copyAssetAttributes(assetId, newId);
        } finally {
            // The temp export is deleted whether or not the import worked.
            tmp.delete();
        }
    }

    private void deletePhotosAssets(List<FileItem> items, IntConsumer onDone) {
        // When the Photos service is unavailable the call returns without calling onDone.
        if (!PhotosService.isAvailable()) return;
        List<String> assetIds = items.stream().map(FileItem::getPhotosAssetId)
                .filter(id -> id != null && !id.isBlank()).toList();
        if (assetIds.isEmpty()) return;
        mc.executor.submit(() -> {
            PhotosService.DeleteResult result = PhotosService.getShared().deleteAssets(assetIds);
            Platform.runLater(() -> {
                // A cancel on the library's side is silent; only a real failure shows an error.
                if (result.cancelled()) return;
                if (result.deleted()) {
                    mc.showStatusMessage(Messages.t("status.photos_deleted", result.count()));
                    mc.refreshBothPanes();
                    // onDone receives the count the library reports as deleted.
                    if (onDone != null) onDone.accept(result.count());
                } else {
                    mc.showError(Messages.t("error.photos_delete_failed"));
                }
            });
        });
    }

    void deleteItems(List<FileItem> items, IntConsumer onDone) {
        // Overload that always asks for confirmation.
        deleteItems(items, onDone, true);
    }

    /** Permanently removes entries that already sit in a local trash. */
    private void deleteFromTrashForGood(List<FileItem> items, IntConsumer onDone, boolean confirm) {
        String verb = Messages.t("common.delete");
        // Singular headers distinguish folders and files; batches show the count.
        String header = items.size() == 1
                ? Messages.t(items.get(0).isDirectory() ? "delete.confirm_folder_header" : "delete.confirm_file_header",
                        verb, items.get(0).getName())
                : Messages.t("delete.confirm_batch_header", verb, items.size());
        // The confirmation is skipped when confirm is false.
        if (confirm && !mc.showConfirmDialog(verb, header, Messages.t("delete.body_permanent"))) return;
        mc.executor.submit(() -> {
            // The mounted volumes are listed once per batch and shared by every purgeAt call.
            var volumes = MainController.listMountedVolumes();
            Set<TrashService.TrashRoot> roots = new LinkedHashSet<>();
            List<String> failed = new ArrayList<>();
            int purged = 0;
            for (FileItem item : items) {
                try {
                    // purgeAt returns the trash root holding the item. Roots are collected in a
                    // set, so the cleanup checks each root once.
                    roots.add(TrashService.purgeAt(item.getLocalFile(), volumes));
                    purged++;
                } catch (Exception e) {
                    log.warn("delete from trash failed: " + item.getLocalFile() + ": " + e.getMessage());
                    failed.add(item.getName());
                }
            }
            final int purgedFinal = purged;
            if (!failed.isEmpty()) {
                Platform.runLater(() -> mc.showError(Messages.t("error.some_deletions_failed", String.join("\n", failed))));
            }
            // Trash roots that are now empty are removed and the tree refreshed.
            removeEmptyTrashes(new ArrayList<>(roots), null, List.of());
            if (onDone != null) {
                // onDone receives how many entries were purged, failures excluded.
                Platform.runLater(() -> onDone.accept(purgedFinal));
            }
        });
    }

    void restoreFromTrash(TrashService.Entry entry) {
        if (entry == null) return;
        boolean recreateParent = false;
        // A missing original folder and an occupied original path each need their own
        // confirmation; declining either cancels the restore.
        if (TrashService.originalParentMissing(entry)) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_missing_header", entry.name()),
                    Messages.t("trash.restore_missing_body", entry.originalPath()))) {
                return;
            }
            recreateParent = true;
        }
        boolean replaceExisting = false;
        if (TrashService.originalPathOccupied(entry)) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_occupied_header", entry.name()),
                    Messages.t("trash.restore_occupied_body"))) {
                return;
            }
            replaceExisting = true;
        }
        final boolean recreate = recreateParent;
        final boolean replace = replaceExisting;
        UndoStack.get().fileOperation();
        mc.executor.submit(() -> {
            try {
                // The restore runs on the executor with the choices taken from the two prompts.
                File restored = TrashService.restore(entry, recreate, replace);
                Platform.runLater(() -> mc.showStatusMessage(Messages.t("trash.restored_status", restored.getName(),
                        restored.getParent())));
                File parent = restored.getParentFile();
                // The trash root the entry came from is cleaned up, then the nearest tree node of
                // the restored item's folder is refreshed.
                removeEmptyTrashes(List.of(entry.root()), null, List.of(),
                        () -> mc.tree.refreshNearestTreeNodeFor(parent));
            } catch (Exception e) {
                Platform.runLater(() -> mc.showError(Messages.t("trash.restore") + ": " + e.getMessage()));
            }
        });
    }

    /** Empties one local trash root, or every known one when {@code root} is null. */
    void emptyTrash(TrashService.TrashRoot root) {
        mc.executor.submit(() -> {
            // A null root means every known local trash on the mounted volumes.
            List<TrashService.TrashRoot> roots = root != null
                    ? List.of(root) : TrashService.knownRoots(MainController.listMountedVolumes());
            int count = 0;
            long bytes = 0L;
            for (TrashService.TrashRoot r : roots) {
                TrashService.Weight weight = TrashService.weigh(r);
                count += weight.count();
                bytes += weight.bytes();
            }
            final int countFinal = count;
            final long bytesFinal = bytes;
            // Weighing runs on the executor; the confirmation dialog runs on the FX thread with
            // the totals.
            Platform.runLater(() -> confirmAndEmpty(roots, countFinal, bytesFinal));
        });
    }

    private void confirmAndEmpty(List<TrashService.TrashRoot> roots, int count, long bytes) {
        // Zero entries just reports that the trash is already empty.
        if (count == 0) {
            mc.showStatusMessage(Messages.t("trash.already_empty"));
            return;
        }
        if (!mc.showConfirmDialog(Messages.t("trash.empty"), Messages.t("trash.empty_header", count),
                Messages.t("trash.empty_body", humanSize(bytes)))) {
            return;
        }
        mc.executor.submit(() -> {
            IOException firstError = null;
            // Every root is emptied even after an error; only the first error is shown.
            for (TrashService.TrashRoot r : roots) {
                IOException error = TrashService.empty(r);
                if (firstError == null) firstError = error;
            }
            final IOException errorFinal = firstError;
            Platform.runLater(() -> {
                if (errorFinal != null) {
                    mc.showError(Messages.t("trash.empty") + ": " + errorFinal.getMessage());
                } else {
                    mc.showStatusMessage(Messages.t("trash.emptied_status"));
                }
            });
            // Roots emptied here are removed if they are now empty.
            removeEmptyTrashes(roots, null, List.of());
        });
    }

    void restoreRemoteFromTrash(List<FileItem> items) {
        if (items == null || items.isEmpty()) return;
        FileItem first = items.get(0);
        // The adapter of the first item is used for the whole list.
        RemoteAdapter adapter = mc.adapterFor(first);
        if (adapter == null) {
            mc.showError(Messages.t("trash.restore") + ": " + Messages.t("error.not_connected"));
            return;
        }
        // An immutable copy is restored, independent of later changes to the caller's list.
        List<FileItem> toRestore = List.copyOf(items);
        mc.executor.submit(() -> {
            // The preflight checks parents and occupied paths on the executor before any prompt.
            TrashService.RestorePreflight preflight = TrashService.restorePreflight(adapter, toRestore);
            Platform.runLater(() -> askThenRestoreRemote(adapter, toRestore, preflight));
        });
    }

    private void askThenRestoreRemote(RemoteAdapter adapter, List<FileItem> items,
                                      TrashService.RestorePreflight preflight) {
        FileItem first = items.get(0);
        boolean recreateParent = false;
        boolean replaceExisting = false;
        // One prompt covers the whole batch and names only the first item.
        if (preflight.anyMissingParent()) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_missing_header", first.getName()),
                    Messages.t("trash.restore_missing_body", TrashService.originalPathOf(first)))) {
                return;
            }
            recreateParent = true;
        }
        if (preflight.anyOccupied()) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_occupied_header", first.getName()),
                    Messages.t("trash.restore_occupied_body"))) {
                return;
            }
            replaceExisting = true;
        }
        final boolean recreate = recreateParent;
        final boolean replace = replaceExisting;
        UndoStack.get().fileOperation();
        mc.executor.submit(() -> {
            // The trash root is looked up from the first item and used for the cleanup below.
            TrashService.TrashRoot root = TrashService.remoteTrashRootContaining(first);
            int restored = 0;
            List<String> failures = new ArrayList<>();
            String restoredPath = null;
            for (FileItem item : items) {
                try {
                    // restoredPath keeps the last successful restore; it supplies the status text
                    // and the tree node to refresh.
                    restoredPath = TrashService.restoreRemote(adapter, item, recreate, replace);
                    restored++;
                } catch (Exception e) {
                    failures.add(item.getName() + ": " + e.getMessage());
                }
            }
            final int restoredFinal = restored;
            final String restoredPathFinal = restoredPath;
            Platform.runLater(() -> {
                if (!failures.isEmpty()) {
                    mc.showError(Messages.t("error.some_deletions_failed", String.join("\n", failures)));
                } else if (restoredPathFinal != null) {
                    mc.showStatusMessage(Messages.t("trash.restored_status", items.get(0).getName(),
                            TrashService.parentOf(restoredPathFinal)));
                }
            });
            // Cleanup and tree refresh run only when at least one item was restored.
            if (restoredFinal > 0) {
                String parent = restoredPathFinal == null ? null : TrashService.parentOf(restoredPathFinal);
                removeEmptyTrashes(List.of(), adapter, root == null ? List.of() : List.of(root),
                        parent == null ? null
                                : () -> mc.tree.refreshRemoteTreeNode(adapter.source(), adapter.getProfileId(), parent));
            }
        });
    }

    /** Empties every known local trash and the trash of every connected remote. */
    void emptyAllTrash() {
        mc.executor.submit(() -> {
            // Every known local trash root on the mounted volumes is weighed on the executor.
            List<TrashService.TrashRoot> roots = TrashService.knownRoots(MainController.listMountedVolumes());
            int count = 0;
            long bytes = 0L;
            for (TrashService.TrashRoot r : roots) {
                TrashService.Weight weight = TrashService.weigh(r);
                count += weight.count();
                bytes += weight.bytes();
            }
            final int countFinal = count;
            final long bytesFinal = bytes;
            Platform.runLater(() -> confirmAndEmptyAll(roots, countFinal, bytesFinal));
        });
    }

    private void confirmAndEmptyAll(List<TrashService.TrashRoot> roots, int count, long bytes) {
        List<RemoteAdapter> adapters = mc.allRemoteAdapters();
        // When any remote adapter is connected the prompt is always shown, because remote trash
        // sizes are not known here.
        if (count == 0 && adapters.isEmpty()) {
            mc.showStatusMessage(Messages.t("trash.already_empty"));
            return;
        }
        String header = Messages.t(adapters.isEmpty() ? "trash.empty_all_header_local" : "trash.empty_all_header");
        // The body mentions a size only when local trash holds bytes.
        String body = bytes > 0L ? Messages.t("trash.empty_all_body", humanSize(bytes))
                : Messages.t("trash.empty_all_body_nosize");
        if (!mc.showConfirmDialog(Messages.t("trash.empty"), header, body)) return;
        mc.executor.submit(() -> {
            IOException firstError = null;
            for (TrashService.TrashRoot r : roots) {
                IOException error = TrashService.empty(r);
                if (firstError == null) firstError = error;
            }
            if (firstError != null) {
                String message = firstError.getMessage();
                Platform.runLater(() -> mc.showError(Messages.t("trash.empty") + ": " + message));
            }
            removeEmptyTrashes(roots, null, List.of());
        });
        // Each connected remote gets its own task running alongside the local one; each reports
        // its own errors and cleans up its own roots.
        for (RemoteAdapter adapter : adapters) {
            mc.executor.submit(() -> {
                List<TrashService.TrashRoot> remoteRoots = TrashService.remoteTrashRoots(adapter);
                for (TrashService.TrashRoot r : remoteRoots) {
                    try {
                        TrashService.emptyRemote(adapter, r);
                    } catch (Exception e) {
                        Platform.runLater(() -> mc.showError(Messages.t("trash.empty") + " (" + adapter.backendName()
                                + "): " + e.getMessage()));
                    }
                }
                removeEmptyTrashes(List.of(), adapter, remoteRoots);
            });
        }
    }

    /** Empties the remote trash containing {@code item}, with a cancellable background activity. */
    void emptyRemoteTrash(FileItem item) {
        if (item == null) return;
        RemoteAdapter adapter = mc.adapterFor(item);
        if (adapter == null) {
            mc.showError(Messages.t("trash.empty_not_connected"));
            return;
        }
        // Without a trash root containing the item there is nothing to empty.
        TrashService.TrashRoot root = TrashService.remoteTrashRootContaining(item);
        if (root == null) {
            mc.showError(Messages.t("trash.empty_no_root"));
            return;
        }
        if (!mc.showConfirmDialog(Messages.t("trash.empty"),
                Messages.t("trash.empty_header_remote", adapter.backendName()), Messages.t("trash.empty_body_remote"))) {
            return;
        }
        BackgroundActivity activity = mc.beginActivity(Messages.t("activities.emptying", root.label()));
        // The activity's cancel button sets this flag, which emptyRemote polls through
        // cancel::get.
        AtomicBoolean cancel = new AtomicBoolean();
        activity.setOnCancel(() -> cancel.set(true));
        AtomicInteger removed = new AtomicInteger();
        mc.executor.submit(() -> {
            String error = null;
            boolean cancelled = false;
            try {
                // Count the trash's entries first so the activity can show a fraction.
                long total = 0L;
                // Counts entries under the trash's "files" and "info" folders for the fraction. A
                // folder that cannot be counted adds nothing.
                for (String sub : new String[]{"files", "info"}) {
                    try {
                        total += RemoteCopy.count(adapter, root.trashPath() + "/" + sub, cancel::get)[0];
                    } catch (IOException ignore) {}
                }
                final long totalFinal = total;
                TrashService.emptyRemote(adapter, root, cancel::get, name -> {
                    int n = removed.incrementAndGet();
                    // Example: 50 removed of 200 gives 0.25. A total of 0 passes −1.0 instead of a
                    // fraction.
                    activity.update(totalFinal > 0L ? (double) n / totalFinal : -1.0,
                            Messages.t("activities.cache_build_progress", n, totalFinal));
                });
            } catch (Transfers.Cancelled c) {
                cancelled = true;
            } catch (Exception e) {
                error = e.getMessage();
            } finally {
                // The activity is finished even on cancel or error.
                activity.finish();
            }
            final boolean cancelledFinal = cancelled;
            final String errorFinal = error;
            Platform.runLater(() -> {
                if (cancelledFinal) {
                    // A cancel reports how many entries were removed before it.
                    mc.showStatusMessage(Messages.t("trash.empty_cancelled", removed.get()));
                } else if (errorFinal != null) {
                    mc.showError(Messages.t("trash.empty") + ": " + errorFinal);
                } else {
                    mc.showStatusMessage(Messages.t("trash.emptied_status"));
                }
            });
            // The root is offered for removal whatever the outcome.
            removeEmptyTrashes(List.of(), adapter, List.of(root));
        });
    }

    private void removeEmptyTrashes(List<TrashService.TrashRoot> localRoots, RemoteAdapter adapter,
                                    List<TrashService.TrashRoot> remoteRoots) {
        // Overload with no follow-up after the refresh.
        removeEmptyTrashes(localRoots, adapter, remoteRoots, null);
    }

    /**
     * Removes trash roots that became empty and refreshes the tree and views. Panes standing
     * inside a trash about to be removed are moved to the trash overview first.
     */
    private void removeEmptyTrashes(List<TrashService.TrashRoot> localRoots, RemoteAdapter adapter,
                                    List<TrashService.TrashRoot> remoteRoots, Runnable afterRefresh) {
        List<TrashService.TrashRoot> removable = new ArrayList<>();
        for (TrashService.TrashRoot root : localRoots) {
            // A local root is removable only if its folder still exists and TrashService reports
            // it empty.
            if (root != null && root.dir().isDirectory() && TrashService.isEmpty(root)) {
                removable.add(root);
            }
        }
        for (TrashService.TrashRoot root : remoteRoots) {
            if (TrashService.removableWhenEmpty(adapter, root)) {
                removable.add(root);
            }
        }
        // Removed roots refresh the trash branch; otherwise the branch is synced to disk and the
        // remote roots' "files" nodes are refreshed.
        Runnable refresh = () -> {
            if (!removable.isEmpty()) {
                mc.tree.refreshTrashBranch(adapter != null);
            } else {
                mc.tree.syncTrashBranchToDisk();
                if (adapter != null) {
                    for (TrashService.TrashRoot root : remoteRoots) {
                        mc.tree.refreshRemoteTreeNode(adapter.source(), adapter.getProfileId(),
                                root.trashPath() + "/files");
                    }
                }
            }
            if (afterRefresh != null) afterRefresh.run();
            mc.refreshCurrentView();
            mc.tree.refreshAllTrashOverviews();
        };
        // With nothing to remove, only the refresh runs, on the FX thread.
        if (removable.isEmpty()) {
            Platform.runLater(refresh);
            return;
        }
        Platform.runLater(() -> {
            // Panes standing inside a root about to be removed are moved to the trash overview
            // first, so they are not left in a deleted folder. Panes showing a virtual view are
            // left alone.
            for (PaneState pane : new PaneState[]{mc.pane1, mc.pane2}) {
                if (pane != null && pane.virtualView == null
                        && removable.stream().anyMatch(root -> standsIn(pane, root))) {
                    mc.tree.reopenTrashOverview(pane);
                }
            }
            // Removal runs on the executor after the panes have moved, then the refresh is posted
            // back to the FX thread.
            mc.executor.submit(() -> {
                for (TrashService.TrashRoot root : removable) {
                    if (root.isLocal()) {
                        TrashService.removeIfEmpty(root);
                        continue;
                    }
                    TrashService.removeRemoteIfEmpty(adapter, root);
                }
                Platform.runLater(refresh);
            });
        });
    }

    /** Whether the pane shows the trash root or a folder inside it. */
    private static boolean standsIn(PaneState pane, TrashService.TrashRoot root) {
        // For local roots a pane matches the root folder or anything under it. Example: root
        // "/data/trash" matches "/data/trash/x" but not "/data/trash2", because of the separator.
        if (root.isLocal()) {
            if (pane.remoteType == null && pane.getSourceDir() != null) {
                String panePath = pane.getSourceDir().getAbsolutePath();
                String rootPath = root.dir().getAbsolutePath();
                return panePath.equals(rootPath) || panePath.startsWith(rootPath + File.separator);
            }
            return false;
        }
        // Remote roots need the same profile id. Paths are normalised before the same
        // exact-or-prefix test with "/".
        if (pane.remoteType != null && Objects.equals(pane.remoteProfileId, root.profileId())) {
            String panePath = TrashService.normalisePath(pane.remotePath);
            String rootPath = TrashService.normalisePath(root.trashPath());
            return panePath.equals(rootPath) || panePath.startsWith(rootPath + "/");
        }
        return false;
    }

    private static String humanSize(long bytes) {
        // Examples: 500 gives "500 B". 2048 gives "2 KB", and 1536 gives "1 KB" by integer
        // division. 5242880 gives "5.0 MB". 1610612736 gives "1.50 GB". String.format uses the
        // default locale's decimal separator.
        if (bytes <= 0L) return "0 B";
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1048576L) return bytes / 1024L + " KB";
        if (bytes < 1073741824L) return String.format("%.1f MB", bytes / 1048576.0);
        return String.format("%.2f GB", bytes / 1073741824.0);
    }

    /** Offers a permanent delete for items whose location has no usable trash. */
    private void offerPermanentWhereTrashIsUnavailable(List<FileItem> items, String location, IntConsumer onDone) {
        // Falls back to a generic location text when the exception carried none.
        String where = location != null && !location.isEmpty() ? location : Messages.t("trash.unavailable_here");
        if (!mc.showConfirmDialog(Messages.t("common.delete"), Messages.t("trash.unavailable_header", where),
                Messages.t("trash.unavailable_body", items.size()))) {
            // Declining still calls onDone with 0, or refreshes the view, so callers always hear
            // back.
            if (onDone != null) {
                onDone.accept(0);
            } else {
                mc.refreshCurrentView();
            }
            return;
        }
        List<FileItem> toDelete = List.copyOf(items);
        mc.executor.submit(() -> {
            int deleted = 0;
            List<String> failures = new ArrayList<>();
            for (FileItem item : toDelete) {
                try {
                    if (item.isLocal()) {
                        // Local items are deleted permanently (the true flag); remote items
                        // through their adapter. Items without an adapter fail with "not
                        // connected".
                        mc.fileOps.delete(item.getLocalFile(), true);
                    } else {
                        RemoteAdapter adapter = mc.adapterFor(item);
                        if (adapter == null) {
                            failures.add(item.getName() + ": " + Messages.t("error.not_connected"));
                            continue;
                        }
                        adapter.deleteFile(RemoteBackends.pathOf(item));
                    }
                    // Ratings are dropped only after the delete itself succeeded.
                    RatingsStore.get().removeFromStack(StableKey.of(item));
                    deleted++;
                } catch (Exception e) {
                    failures.add(item.getName() + ": " + e.getMessage());
                }
            }
            final int deletedFinal = deleted;
            Platform.runLater(() -> {
                if (!failures.isEmpty()) {
                    mc.showError(Messages.t("error.some_deletions_failed", String.join("\n", failures)));
                }
                if (onDone != null) {
                    onDone.accept(deletedFinal);
                } else {
                    mc.refreshCurrentView();
                }
            });
        });
    }

    /**
     * Deletes (or trashes) the items, grouped by backend, with their orphaned companions.
     * Entries already in a local trash are removed for good; Photos items go to the
     * Photos library. {@code onDone} receives the number of items removed.
     */
    void deleteItems(List<FileItem> items, IntConsumer onDone, boolean confirm) {
        // Null or empty input does nothing.
        if (items == null || items.isEmpty()) return;
        if (mc.blockedOffline(items)) return;
        // Local entries already inside a trash are handled apart from everything else.
        List<FileItem> inTrash = items.stream()
                .filter(fi -> fi != null && fi.isLocal() && fi.getLocalFile() != null
                        && TrashService.isInLocalTrash(fi.getLocalFile())).toList();
        if (!inTrash.isEmpty()) {
            var volumes = MainController.listMountedVolumes();
            // Entries that are trash bins themselves are neither purged nor passed on, since rest
            // removes every in-trash entry.
            List<FileItem> purgeable = inTrash.stream()
                    .filter(fi -> !TrashService.isBin(fi.getLocalFile(), volumes)).toList();
            if (!purgeable.isEmpty()) deleteFromTrashForGood(purgeable, onDone, confirm);
            List<FileItem> rest = new ArrayList<>(items);
            rest.removeAll(inTrash);
            // The recursive call gets only entries outside any trash, so it does not come back
            // here. onDone may be called once for each branch.
            if (!rest.isEmpty()) deleteItems(rest, onDone, confirm);
            return;
        }
        List<FileItem> locals = new ArrayList<>();
        List<FileItem> webdavs = new ArrayList<>();
        List<FileItem> sftps = new ArrayList<>();
        List<FileItem> dropboxes = new ArrayList<>();
        List<FileItem> onedrives = new ArrayList<>();
        List<FileItem> photoAssets = new ArrayList<>();
        List<FileItem> photoAlbums = new ArrayList<>();
        // Routes items to per-backend lists. Google Photos entries and placeholder rows are
        // dropped, and Photos items go to their own paths.
        for (FileItem item : items) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            if (item.isPhotos() && item.isDirectory()) photoAlbums.add(item);
            else if (item.isPhotos()) photoAssets.add(item);
            else if (item.isGooglePhotos()) continue;
            else if (item.isLocal()) locals.add(item);
            else if (item.isWebDAV()) webdavs.add(item);
            else if (item.isSFTP()) sftps.add(item);
            else if (item.isDropbox()) dropboxes.add(item);
            else if (item.isOneDrive()) onedrives.add(item);
        }
        // Photos albums and assets are deleted through the Photos service with their own
        // confirmations, before and apart from the prompt below.
        if (!photoAlbums.isEmpty()) deletePhotosAlbums(photoAlbums);
        if (!photoAssets.isEmpty()) deletePhotosAssets(photoAssets, onDone);
        // The count excludes Photos items; with no other items there is nothing left to confirm.
        int count = locals.size() + webdavs.size() + sftps.size() + dropboxes.size() + onedrives.size();
        if (count == 0) return;
        boolean anyRemote = !webdavs.isEmpty() || !sftps.isEmpty() || !dropboxes.isEmpty() || !onedrives.isEmpty();
        boolean permanentDelete = AppPreferences.isPermanentDelete();
        // Trash is used only when permanent delete is off and every item can be trashed; otherwise
        // the whole batch is deleted permanently.
        boolean toTrash = !permanentDelete && TrashService.allCanBeTrashed(items);
        String verb = Messages.t(toTrash ? "common.move_to_trash" : "common.delete");
        String header;
        String body;
        // Single-item prompts name the item; remote items also name the backend, and remote
        // folders add a warning about their contents.
        if (count == 1) {
            FileItem item = !locals.isEmpty() ? locals.get(0)
                    : !webdavs.isEmpty() ? webdavs.get(0)
                    : !sftps.isEmpty() ? sftps.get(0)
                    : !dropboxes.isEmpty() ? dropboxes.get(0) : onedrives.get(0);
            if (anyRemote) {
                String backend = RemoteBackends.backendName(item.getSource());
                header = Messages.t("delete.confirm_remote_header", verb, item.getName(), backend);
                String base = Messages.t(toTrash
                        ? (item.isDirectory() ? "delete.body_trash_folder" : "delete.body_trash_file")
                        : "delete.body_permanent");
                body = item.isDirectory() ? base + "\n\n" + Messages.t("delete.remote_folder_contents") : base;
            } else if (item.isDirectory()) {
                header = Messages.t("delete.confirm_folder_header", verb, item.getName());
                body = Messages.t(toTrash ? "delete.body_trash_folder" : "delete.body_permanent");
            } else {
                header = Messages.t("delete.confirm_file_header", verb, item.getName());
                body = Messages.t(toTrash ? "delete.body_trash_file" : "delete.body_permanent");
            }
        } else {
            header = Messages.t("delete.confirm_batch_header", verb, count);
            body = Messages.t(toTrash ? "delete.body_trash_batch" : "delete.body_permanent");
        }
        // Permanent deletes always ask when confirm is true; trashing asks only if the
        // confirm-trash preference is on.
        if (confirm && (!toTrash || AppPreferences.isConfirmTrash())) {
            String hiddenWarning = mc.hiddenContentsDeleteWarning(locals);
            String fullBody = hiddenWarning == null ? body : body + "\n\n" + hiddenWarning;
            if (!mc.showConfirmDialog(verb, header, fullBody)) return;
        }
        mc.executor.submit(() -> {
            // Companions are gathered on the executor, since remote folders have to be listed. The
            // set is also used below so companions do not count towards deleted.
            Set<FileItem> companions = new HashSet<>(companionsToDelete(items));
            for (FileItem companion : companions) {
                if (companion.isLocal()) locals.add(companion);
                else if (companion.isWebDAV()) webdavs.add(companion);
                else if (companion.isSFTP()) sftps.add(companion);
                else if (companion.isDropbox()) dropboxes.add(companion);
                else if (companion.isOneDrive()) onedrives.add(companion);
            }
            // Permanent folder deletes are weighted by their file count.
            Map<FileItem, Integer> fileCounts = new HashMap<>();
            int units = 0;
            for (FileItem item : items) {
                int n = 1;
                // Only permanent folder deletes are weighted. Example: a local folder with 40
                // files counts 40 units; an empty folder counts 1.
                if (permanentDelete && item.isDirectory()) {
                    try {
                        if (item.isLocal() && item.getLocalFile() != null) {
                            try (Stream<Path> walk = Files.walk(item.getLocalFile().toPath())) {
                                n = (int) Math.max(1L, walk.filter(Files::isRegularFile).count());
                            }
                        } else if (item.isRemote()) {
                            RemoteAdapter adapter = mc.adapterFor(item);
                            String path = RemoteBackends.pathOf(item);
                            if (adapter != null && path != null) {
                                Platform.runLater(() -> mc.showStatusMessage(
                                        Messages.t("status.duplicate_scanning", item.getName())));
                                n = (int) Math.max(1L, RemoteCopy.count(adapter, path, () -> false)[0]);
                            }
                        }
                        fileCounts.put(item, n);
                    } catch (Exception e) {
                        n = 1;
                    }
                }
                units += n;
            }
            MainController.FileOpProgressDialog progress = newDialogOnFx(
                    Messages.t("progress.deleting").replace("…", ""), Math.max(units, count), 0L);
            Platform.runLater(() -> progress.expectRows(1));
            mc.guardProgress(progress, () -> {
                List<String> failures = new ArrayList<>();
                List<FileItem> trashUnavailable = new ArrayList<>();
                String unavailableAt = null;
                int deleted = 0;
                for (FileItem item : locals) {
                    if (progress.isCancelled()) break;
                    File localFile = item.getLocalFile();
                    if (localFile == null) continue;
                    // Every item gets a zero-byte row; a weighted folder makes up the difference
                    // below.
                    int row = progress.beginFile(localFile.getName(), 0L);
                    try {
                        mc.fileOps.delete(localFile, permanentDelete);
                        if (permanentDelete) {
                            RatingsStore.get().removeFromStack(StableKey.of(item));
                        }
                        ImageService.releaseThumbs(item);
                        Integer n = fileCounts.get(item);
                        // The row stands for the item itself; the remaining n − 1 files of a
                        // weighted folder are added so the total is reached.
                        if (n != null && n > 1) progress.addDoneFiles(n - 1);
                        if (!companions.contains(item)) deleted++;
                    } catch (TrashService.TrashUnavailableException e) {
                        trashUnavailable.add(item);
                        if (unavailableAt == null) unavailableAt = e.location;
                    } catch (Exception e) {
                        failures.add(localFile.getName() + ": " + e.getMessage());
                    } finally {
                        progress.endFile(row, 0L);
                    }
                }
                List<FileItem> remotes = new ArrayList<>();
                remotes.addAll(webdavs);
                remotes.addAll(sftps);
                remotes.addAll(dropboxes);
                remotes.addAll(onedrives);
                for (FileItem item : remotes) {
                    if (progress.isCancelled()) break;
                    RemoteAdapter adapter = mc.adapterFor(item);
                    String backend = RemoteBackends.backendName(item.getSource());
                    if (adapter == null) {
                        failures.add(backend + " " + item.getName() + ": " + Messages.t("error.not_connected"));
                        continue;
                    }
                    int row = progress.beginFile(item.getName(), 0L);
                    try {
                        // Backends that need a managed trash get one when trashing. Folders on
                        // backends without native folder delete are walked file by file.
                        // Everything else is deleted directly.
                        if (!permanentDelete && TrashService.needsManagedTrash(item.getSource())) {
                            TrashService.trashRemote(adapter, item);
                        } else if (item.isDirectory() && !adapter.deletesFoldersNatively()) {
                            TrashService.deleteRemoteTree(adapter, RemoteBackends.pathOf(item),
                                    progress::isCancelled, path -> progress.addDoneFiles(1));
                            // The tree walk reported one done file per path; the −1 offsets the
                            // file the item's own row accounts for.
                            progress.addDoneFiles(-1);
                            TrashService.forgetIfInRemoteTrash(item);
                        } else {
                            adapter.deleteFile(RemoteBackends.pathOf(item));
                            Integer n = fileCounts.get(item);
                            if (n != null && n > 1) progress.addDoneFiles(n - 1);
                            RatingsStore.get().removeFromStack(StableKey.of(item));
                            TrashService.forgetIfInRemoteTrash(item);
                        }
                        ImageService.releaseThumbs(item);
                        if (!companions.contains(item)) deleted++;
                    } catch (TrashService.TrashUnavailableException e) {
                        trashUnavailable.add(item);
                        if (unavailableAt == null) unavailableAt = e.location;
                    } catch (Exception e) {
                        failures.add(backend + " " + item.getName() + ": " + e.getMessage());
                    } finally {
                        progress.endFile(row, 0L);
                    }
                }
                final int deletedFinal = deleted;
                final String unavailableAtFinal = unavailableAt;
                log.debug("[delete] ok=" + deleted + " failures=" + failures.size() + " backends: locals=" + locals.size()
                        + " webdavs=" + webdavs.size() + " sftps=" + sftps.size() + " dropboxes=" + dropboxes.size()
                        + " onedrives=" + onedrives.size());
                Platform.runLater(() -> {
                    progress.close();
                    if (!failures.isEmpty()) {
                        int show = Math.min(8, failures.size());
                        StringBuilder detail = new StringBuilder();
                        for (int i = 0; i < show; i++) {
                            if (i > 0) detail.append('\n');
                            detail.append(failures.get(i));
                        }
                        if (failures.size() > show) {
                            detail.append('\n').append(Messages.t("error.and_n_more", failures.size() - show));
                        }
                        mc.showError(Messages.t("error.some_deletions_failed", detail.toString()));
                    }
                    // The permanent-delete offer then calls onDone itself, so onDone is not called
                    // here in that case.
                    if (!trashUnavailable.isEmpty()) {
                        offerPermanentWhereTrashIsUnavailable(trashUnavailable, unavailableAtFinal, onDone);
                    } else if (onDone != null) {
                        onDone.accept(deletedFinal);
                    } else {
                        mc.refreshCurrentView();
                    }
                    boolean remoteTouched = !webdavs.isEmpty() || !sftps.isEmpty()
                            || !dropboxes.isEmpty() || !onedrives.isEmpty();
                    // The trash branch is refreshed only when something was actually trashed.
                    if (deletedFinal > 0 && !permanentDelete) {
                        mc.tree.refreshTrashBranch(remoteTouched);
                    }
                });
            });
        });
    }

    /**
     * Advisory pre-flight capacity check: when the destination volume lacks room for
     * the transfer plus a margin, the user decides whether to go on. Returns true
     * when transferring should proceed.
     */
    private boolean confirmEnoughSpace(List<File> files, File dest, long totalBytes, boolean isCopy) {
        try {
            // Missing destination or zero bytes skips the check.
            if (dest == null || totalBytes <= 0) return true;
            // A MOVE within one file store is a rename — it consumes no extra space.
            if (!isCopy && sameFileStore(files, dest)) return true;
            long free = dest.getUsableSpace();                  // bytes free on the destination volume
            if (free <= 0) return true;                         // unknown — can't check
            // Example: 1 GB to transfer needs 1 GB plus 64 MB free; below that the user is asked.
            if (free >= totalBytes + SPACE_MARGIN) return true;
            return mc.showConfirmDialog(Messages.t("space.title"),
                    Messages.t("space.header", dest.getName()),
                    Messages.t("space.body",
                            MainController.humanSize(totalBytes),
                            MainController.humanSize(free)));
        } catch (Exception e) { return true; }                  // check failed — proceed
    }

    /** True when EVERY source and the destination resolve to one file store. */
    private static boolean sameFileStore(List<File> files, File dest) {
        try {
            // Any file store that cannot be resolved returns false, so the full space check runs.
            java.nio.file.FileStore destStore =
                    java.nio.file.Files.getFileStore(dest.toPath());
            for (File f : files) {
                // A source that doesn't exist is probed through its parent.
                File probe = f.exists() ? f : f.getParentFile();
                if (probe == null) return false;
                // One source on another store is enough to return false.
                if (!destStore.equals(java.nio.file.Files.getFileStore(probe.toPath()))) return false;
            }
            return true;
        } catch (Exception noStore) { return false; }   // unknown → run the full check
    }

    /**
     * Companion files that go with the items on delete: all companion extensions,
     * only where no unselected media file shares the stem.
     */
    List<FileItem> companionsToDelete(List<FileItem> items) {
        // All companion extensions, and only companions with no unselected media twin.
        List<FileItem> companions = companionsOf(items, com.sytera.cullstack.service.Companions.EXTENSIONS, true);
        // A companion the user selected is deleted with the selection, so it is not queued again.
        Set<String> selected = new HashSet<>();
        for (FileItem it : items) selected.add(StableKey.of(it));
        // Companions already selected are removed, so each is deleted once.
        companions.removeIf(co -> selected.contains(StableKey.of(co)));
        return companions;
    }

    /** Deletes the companions of the items that have the given extension. */
    void removeCompanions(List<FileItem> items, String extension) {
        // Only the given extension, with no orphan requirement.
        List<FileItem> companions = companionsOf(items, List.of(extension), false);
        if (companions.isEmpty()) return;
        // Goes through deleteItems with confirmation; both panes refresh afterwards.
        deleteItems(companions, n -> mc.refreshBothPanes(), true);
    }

    /**
     * Companion files sharing a stem with the given files whose extension is in
     * {@code targetExtensions}. With {@code requireOrphan}, a file that still has an
     * unselected media sibling of the same stem contributes none.
     */
    List<FileItem> companionsOf(List<FileItem> items, List<String> targetExtensions, boolean requireOrphan) {
        // Returns companion siblings whose extension is in targetExtensions, de-duplicated by
        // stable key and kept in first-found order.
        Set<String> selected = new HashSet<>();
        for (FileItem fi : items) selected.add(StableKey.of(fi));
        Map<String, List<FileItem>> cache = new HashMap<>();
        java.util.LinkedHashMap<String, FileItem> result = new java.util.LinkedHashMap<>();
        for (FileItem fi : items) {
            // Folders, placeholder rows and items on non-writable backends contribute nothing.
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader() || !RemoteBackends.isWritable(fi)) continue;
            List<FileItem> siblings;
            if (fi.isLocal()) {
                File file = fi.getLocalFile();
                // Local folders are listed again for each file; a folder that cannot be listed
                // yields no siblings.
                File[] local = file == null || file.getParentFile() == null ? null : file.getParentFile().listFiles();
                siblings = local == null ? List.of() : java.util.Arrays.stream(local).map(FileItem::ofLocal).toList();
            } else {
                String parent = mc.parentOfRemotePath(RemoteBackends.pathOf(fi));
                String cacheKey = StableKey.forPath(fi.getSource(), fi.getProfileId(), parent);
                // Remote listings are cached per parent folder for the whole call; a failed
                // listing caches an empty list.
                siblings = cache.computeIfAbsent(cacheKey, key -> {
                    try {
                        RemoteAdapter adapter = mc.adapterFor(fi);
                        return adapter == null ? List.<FileItem>of() : adapter.listFiles(parent);
                    } catch (Exception ignore) { return List.<FileItem>of(); }
                });
            }
            String stem = com.sytera.cullstack.service.Companions.stemOf(fi.getName());
            boolean hasMediaTwin = false;
            List<FileItem> companions = new ArrayList<>();
            for (FileItem sibling : siblings) {
                String sibName = sibling.getName();
                if (sibling.isDirectory() || sibName == null
                        || !com.sytera.cullstack.service.Companions.stemOf(sibName).equalsIgnoreCase(stem)) continue;
                // Siblings with the same stem, compared ignoring case, are sorted into companions
                // with a wanted extension and other media files.
                if (com.sytera.cullstack.service.Companions.isCompanion(sibName)) {
                    if (targetExtensions.contains(com.sytera.cullstack.service.Companions.extensionOf(sibName).toLowerCase(Locale.ROOT))) {
                        companions.add(sibling);
                    }
                } else if (mc.isVisibleMediaFilename(sibName) && !selected.contains(StableKey.of(sibling))) {
                    hasMediaTwin = true;
                }
            }
            // Example: selecting stem A while another A media file stays unselected gives no
            // companions with requireOrphan, but does give them without it.
            if (hasMediaTwin && requireOrphan) continue;
            for (FileItem companion : companions) result.putIfAbsent(StableKey.of(companion), companion);
        }
        return new ArrayList<>(result.values());
    }

    /** Delete one item, then refresh both panes and its parent in the tree. */
    void handleDelete(FileItem item) {
        handleDelete(item, true, null);
    }

    void handleDelete(FileItem item, boolean confirm, Runnable onDone) {
        handleDelete(item, confirm, onDone, null);
    }

    /**
     * @param onDone   runs after a SUCCESSFUL delete
     * @param onFailed runs when the delete did NOT go through
     *                 (cancelled dialog, failed removal).
     */
    void handleDelete(FileItem item, boolean confirm, Runnable onDone, Runnable onFailed) {
        if (item == null) return;
        if (item.isLocal() && item.getLocalFile() != null) {
            // Capture the parent before the delete, for the tree refresh.
            final File parent = item.getLocalFile().getParentFile();
            deleteItems(java.util.Collections.singletonList(item), n -> {
                mc.refreshBothPanes();
                if (parent != null) {
                    mc.tree.refreshTreeNodeFor(parent);
                }
                // onDone runs when at least one item was removed; otherwise onFailed runs.
                if (n > 0) { if (onDone != null) onDone.run(); }
                else if (onFailed != null) onFailed.run();
            }, confirm);
        } else if (item.isRemote()) {
            // The parent's tree node is refreshed where the backend can list it.
            final FileItem.Source src = item.getSource();
            final String pid = item.getProfileId();
            // Only writable, non-local sources with a profile id get their parent tree node
            // refreshed.
            final boolean listable = RemoteBackends.isWritable(src) && pid != null
                    && src != FileItem.Source.LOCAL;
            final String parentPath = listable
                    ? mc.parentOfRemotePath(MainController.remotePathOf(item)) : null;
            deleteItems(java.util.Collections.singletonList(item), n -> {
                mc.refreshBothPanes();
                if (listable) {
                    mc.tree.refreshRemoteTreeNode(src, pid, parentPath);
                }
                if (n > 0) { if (onDone != null) onDone.run(); }
                else if (onFailed != null) onFailed.run();
            }, confirm);
        }
    }

    void handleRename(FileItem item) {
        if (item == null || item.isParentNav()) return;
        TextInputDialog dlg = new TextInputDialog(item.getName());
        dlg.initOwner(com.sytera.cullstack.ui.Dialogs.activeWindow());
        dlg.setTitle(Messages.t(item.isDirectory() ? "dialog.rename.title_folder" : "dialog.rename.title"));
        dlg.setHeaderText(Messages.t("dialog.rename.header", item.getName()));
        dlg.setContentText(Messages.t("dialog.rename.prompt"));
        // Pre-select the base filename without its extension so the user can type the new NAME
        // directly in place of it. Folders / extensionless files keep the whole name preselected.
        String fullName = item.getName();
        // Example: "beach.jpg" has its dot at 5, so "beach" is preselected. Folders and names
        // whose only dot is the first character keep the default selection.
        int dot = fullName == null ? -1 : fullName.lastIndexOf('.');
        if (!item.isDirectory() && dot > 0) {
            // The selection is deferred one pulse after the dialog is shown.
            dlg.setOnShown(e -> javafx.application.Platform.runLater(
                    () -> dlg.getEditor().selectRange(0, dot)));
        }
        // Cancelling the dialog renames nothing; a confirmed name goes through the table-edit
        // rename path.
        dlg.showAndWait().ifPresent(newName -> mc.renameFromTableEdit(item, newName));
    }

    /** Backend name, current remote path and ratings-key prefix of a renamable remote item. */
    private record RemoteRenameTarget(String backend, String remote, String keyPrefix) {}

    private RemoteRenameTarget remoteRenameTarget(FileItem item) {
        // Each backend needs a connected service for the item's profile; without one, or for any
        // other source, the item cannot be renamed and null is returned.
        if (item.isWebDAV()) {
            if (mc.webDAVServices.get(item.getProfileId()) == null) return null;
            return new RemoteRenameTarget("WebDAV", item.getWebdavPath(), "webdav:");
        }
        if (item.isSFTP()) {
            if (mc.sftpServices.get(item.getProfileId()) == null) return null;
            return new RemoteRenameTarget("SFTP", item.getSftpPath(), "sftp:");
        }
        if (item.isDropbox()) {
            if (mc.dropboxServices.get(item.getProfileId()) == null) return null;
            return new RemoteRenameTarget("Dropbox", item.getDropboxPath(), "dropbox:");
        }
        if (item.isOneDrive()) {
            if (mc.oneDriveServices.get(item.getProfileId()) == null) return null;
            return new RemoteRenameTarget("OneDrive", item.getOneDrivePath(), "onedrive:");
        }
        return null;
    }

    boolean canRenameRemote(FileItem item) {
        return item != null && remoteRenameTarget(item) != null;
    }

    /** Blocking remote rename + rating carry; returns {oldKey, newKey}. The carry only runs
     *  after moveFile returned without an exception. */
    String[] renameRemoteNow(FileItem item, String newName) throws Exception {
        // Refuses items without a rename target, throwing IOException before anything moves.
        RemoteRenameTarget target = remoteRenameTarget(item);
        if (target == null) throw new IOException("cannot rename on this backend: " + item.getName());
        String oldIp = target.remote();
        // Example: "/docs/old/" is trimmed to "/docs/old" and renamed to "/docs/new". "/old" has
        // its slash at 0, giving "/new". WebDAV folders get a trailing slash back.
        String trimmed = (oldIp.length() > 1 && oldIp.endsWith("/"))
                ? oldIp.substring(0, oldIp.length() - 1) : oldIp;
        int slash = trimmed.lastIndexOf('/');
        String newIp = (slash > 0 ? trimmed.substring(0, slash) : "") + "/" + newName
                + (item.isDirectory() && item.isWebDAV() ? "/" : "");
        String oldKey = StableKey.of(item);
        RemoteAdapter adapter = mc.adapterFor(item);
        if (adapter != null) adapter.moveFile(oldIp, newIp);
        // The new key is assembled from the backend prefix, the profile id and the new path.
        String newKey = target.keyPrefix() + item.getProfileId() + ":" + newIp;
        com.sytera.cullstack.service.RatingsStore.get()
                .carry(oldKey, newKey, item.isDirectory(), true);
        return new String[]{oldKey, newKey};
    }

    void renameRemoteItem(FileItem item, String newName) {
        // Items without a rename target are ignored silently.
        RemoteRenameTarget target = remoteRenameTarget(item);
        if (target == null) return;
        String backendName = target.backend();
        String oldRemote   = target.remote();
        mc.executor.submit(() -> {
            try {
                String[] keys = renameRemoteNow(item, newName);
                Platform.runLater(() -> {
                    UndoStack.get().fileOperation();
                    // The old -> new key mapping is held while the panes repaint.
                    mc.renamedKeys.put(keys[0], keys[1]);
                    try {
                        mc.refreshBothPanes();
                    } finally {
                        // The key mapping is cleared even if the refresh throws.
                        mc.renamedKeys.clear();
                    }
                    // Renamed folders also refresh their parent's tree node.
                    if (item.isDirectory()) {
                        mc.tree.refreshRemoteTreeNode(item.getSource(), item.getProfileId(),
                                mc.parentOfRemotePath(oldRemote));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> mc.showError(Messages.t("error.rename_remote_failed", backendName, e.getMessage())));
            }
        });
    }

    /**
     * Routes a "new folder" request by pane source: Photos panes create a Photos
     * folder, remote panes use the remote handler, local panes prompt in the pane's
     * destination folder (nothing happens when there is none).
     */
    void handleNewFolder(PaneState targetState) {
        // Panes that refuse new folders are ignored.
        if (!mc.paneAcceptsNewFolder(targetState)) return;
        // Photos: create a Photos FOLDER instead of a filesystem directory.
        if (targetState.remoteType == ConnectionProfile.Type.PHOTOS) {
            handleNewPhotosAlbum(targetState, true);
            return;
        }
        // Remote panes hand off to the remote handler.
        if (mc.isRemoteActive(targetState)) {
            mc.handleNewFolderRemote(targetState);
            return;
        }
        // Without a local destination folder nothing is prompted.
        File localDir = mc.destDirFor(targetState);
        if (localDir == null) return;
        // After creating, reload the target pane, its tree node and, in split view, the other pane.
        handleNewFolder(localDir, () -> {
            // Pane 1 opens the folder with openLocalDirectory; the other pane loads it into
            // itself.
            if (targetState.id == 1) mc.openLocalDirectory(localDir);
            else mc.loadIntoPane(localDir, targetState);
            mc.tree.refreshTreeNodeFor(localDir);
            if (mc.splitGridEnabled) {
                PaneState other = targetState.id == 1 ? mc.pane2 : mc.pane1;
                if (other != null) { mc.reloadPaneInPlace(other); }
            }
        });
    }

    /**
     * Prompts for a new folder name in {@code parent} and creates it under a unique
     * name. Blank input does nothing; a failed mkdir shows an error.
     */
    void handleNewFolder(File parent, Runnable afterCreate) {
        // A missing or non-directory parent does nothing.
        if (parent == null || !parent.isDirectory()) return;
        TextInputDialog dlg = new TextInputDialog("New Folder");
        dlg.initOwner(com.sytera.cullstack.ui.Dialogs.activeWindow());
        dlg.setTitle(Messages.t("dialog.new_folder.title"));
        dlg.setHeaderText("Create folder in " + parent.getName());
        dlg.setContentText(Messages.t("dialog.new_folder.prompt"));
        dlg.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            // uniqueChildDir picks the name. The callback runs only when mkdir succeeds; otherwise
            // an error is shown.
            File folder = mc.uniqueChildDir(parent, name.trim());
            if (folder.mkdir()) {
                if (afterCreate != null) afterCreate.run();
            } else {
                mc.showError(Messages.t("error.could_not_create_folder"));
            }
        });
    }

}
