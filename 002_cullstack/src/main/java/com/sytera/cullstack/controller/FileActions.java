package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.Companions;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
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
import com.sytera.cullstack.service.XmpSidecarService;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copy/move/duplicate/compress/delete/rename/new-folder/trash file actions,
 * delegating back to MainController via the `mc` reference.
 */
final class FileActions {

    private static final Logger log = LoggerFactory.getLogger(FileActions.class);
    private final MainController mc;

    FileActions(MainController mc) {
        this.mc = mc;
    }

    void compressSelectionToZip(List<FileItem> items) {
        if (!mc.requireGate(FeatureGate::zipCompress)) return;
        List<FileItem> selected = new ArrayList<>();
        for (FileItem item : items) {
            // Nulls, the parent-folder row and section headers are never packed.
            if (item != null && !item.isParentNav() && !item.isHeader()) {
                selected.add(item);
            }
        }
        if (selected.isEmpty()) return;
        String defaultName;
        // One item names the archive after itself minus its last extension. For example,
        // "IMG_1.CR3" gives "IMG_1.zip", and ".hidden" (dot at 0) gives ".hidden.zip". A
        // multi-selection gets "archive.zip".
        if (selected.size() == 1) {
            String name = selected.get(0).getName();
            int dot = name.lastIndexOf('.');
            defaultName = (dot > 0 ? name.substring(0, dot) : name) + ".zip";
        } else {
            defaultName = "archive.zip";
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dialog.compress.title"));
        fc.setInitialFileName(defaultName);
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(Messages.t("dialog.compress.zip_filter"), "*.zip"));
        if (mc.currentLocalDir != null) fc.setInitialDirectory(mc.currentLocalDir);
        File out = fc.showSaveDialog(mc.primaryStage);
        // A null result means the save dialog was cancelled.
        if (out == null) return;

        mc.executor.submit(() -> {
            int added = 0;
            int skippedRemote = 0;
            try (ZipOutputStream zos = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(out)))) {
                // A single name set covers top-level files, folder walks, sidecars and
                // metadata.csv. ZipOutputStream refuses a duplicate entry name, which would abort
                // the whole archive.
                Set<String> entryNames = new HashSet<>();
                java.util.List<MetadataCsv.Row> csvRows = new java.util.ArrayList<>();
                Set<String> zippedKeys = new HashSet<>();
                Map<String, Map<String, FileItem>> siblingCache = new HashMap<>();
                for (FileItem item : selected) {
                    if (item.isDirectory()) {
                        if (item.isLocal() && item.getLocalFile() != null) {
                            added += mc.zipLocalDirectory(
                                    zos, item.getLocalFile(), item.getName(), entryNames, csvRows);
                        } else {
                            // Remote folders are not packed. They are only counted for the status
                            // suffix.
                            skippedRemote++;
                        }
                        continue;
                    }
                    File file = FileResolver.resolve(item);
                    // Items that resolve to no local file are skipped and not counted.
                    if (file == null) continue;
                    // uniqueName picks a name not yet in the set. It is added right after, so a
                    // later file with the same name gets a different entry.
                    String entryName = MainController.uniqueName(entryNames, item.getName());
                    entryNames.add(entryName);
                    zos.putNextEntry(new ZipEntry(entryName));
                    Files.copy(file.toPath(), zos);
                    zos.closeEntry();
                    added++;
                    // The row carries the entry name as stored, so metadata.csv refers to files as
                    // they are named inside the archive.
                    csvRows.add(new MetadataCsv.Row(
                            entryName, MetadataCsv.where(item), item, file));
                    zipSidecarOf(item, entryName, zos, entryNames, zippedKeys, siblingCache);
                }
                // metadata.csv is written only when some row has data, under a unique name in case
                // a packed file already uses it.
                if (MetadataCsv.anyData(csvRows)) {
                    String csvEntry = MainController.uniqueName(entryNames, "metadata.csv");
                    entryNames.add(csvEntry);
                    zos.putNextEntry(new ZipEntry(csvEntry));
                    zos.write(MetadataCsv.build(csvRows).getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            } catch (Exception e) {
                // The message is read now, so the FX lambda captures a plain string.
                String msg = e.getMessage();
                Platform.runLater(() -> mc.showError(
                        Messages.t("error.compress_failed", msg)));
                return;
            }
            // Effectively final copies for the FX lambda.
            int finalAdded = added;
            int finalSkipped = skippedRemote;
            Platform.runLater(() -> {
                String text = Messages.t("status.compressed_to_zip",
                        finalAdded, out.getName());
                if (finalSkipped > 0) {
                    text += Messages.t("status.compress_skipped_remote", finalSkipped);
                }
                mc.showStatusMessage(text);
            });
        });
    }

    /** Adds the XMP sidecar of a packed image/RAW to the ZIP beside it, under a name keyed to the packed image. */
    private void zipSidecarOf(FileItem item, String packedName, ZipOutputStream zos,
                              Set<String> entryNames, Set<String> zippedKeys,
                              Map<String, Map<String, FileItem>> siblingCache) throws IOException {
        // The stem comes from the packed entry name, not the source name, so a renamed entry still
        // gets a sidecar with the matching stem. For example, "a.jpg" packs "a.xmp", and a name
        // without a dot is used whole.
        String stem = packedName.contains(".")
                ? packedName.substring(0, packedName.lastIndexOf('.')) : packedName;
        if (item.isLocal()) {
            File xmp = XmpSidecarService.sidecarFor(item.getLocalFile());
            // zippedKeys.add answers false for a sidecar already packed, so two selected files
            // sharing one sidecar pack it once. Missing sidecars never reach the add and leave no
            // key.
            if (xmp == null || !xmp.isFile() || !zippedKeys.add(xmp.getAbsolutePath())) return;
            String xmpEntry = MainController.uniqueName(entryNames, stem + ".xmp");
            entryNames.add(xmpEntry);
            zos.putNextEntry(new ZipEntry(xmpEntry));
            Files.copy(xmp.toPath(), zos);
            zos.closeEntry();
            return;
        }
        // Remote: only writable backends are looked at for a sidecar.
        if (!RemoteBackends.isWritable(item)) return;
        String path = RemoteBackends.pathOf(item);
        if (path == null) return;
        int slash = path.lastIndexOf('/');
        // Worked examples: "/pics/a.jpg" gives parent "/pics" and name "a.jpg". "/a.jpg" (slash at
        // 0) and "a.jpg" (no slash) both give parent "/".
        String parent = slash <= 0 ? "/" : path.substring(0, slash);
        String name = path.substring(slash + 1);
        // Only the last extension is dropped: "a.b.jpg" gives base "a.b".
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        RemoteAdapter adapter = mc.adapterFor(item);
        if (adapter == null) return;
        // List each folder once — a ZIP selection walking every file would hit the server repeatedly.
        String siblingKey = StableKey.forPath(item.getSource(), item.getProfileId(), parent);
        Map<String, FileItem> siblings = siblingCache.get(siblingKey);
        if (siblings == null) {
            siblings = new HashMap<>();
            try {
                for (FileItem sibling : adapter.listFiles(parent)) {
                    if (sibling.getName() != null) {
                        // Names are keyed in lowercase with Locale.ROOT, so "A.XMP" matches
                        // "a.xmp" whatever the default locale's case rules are.
                        siblings.put(sibling.getName().toLowerCase(Locale.ROOT), sibling);
                    }
                }
            } catch (Exception e) {
                // Listing failed — skip the sidecar rather than fail the whole archive over one companion.
            }
            // A failed listing is cached as an empty map, so that folder isn't asked again for the
            // rest of the archive.
            siblingCache.put(siblingKey, siblings);
        }
        FileItem xmp = siblings.get((base + ".xmp").toLowerCase(Locale.ROOT));
        if (xmp == null || xmp.isDirectory()) return;
        String xmpPath = RemoteBackends.pathOf(xmp);
        // Each remote sidecar is downloaded and packed only once.
        if (!zippedKeys.add(siblingKey + "/" + xmp.getName())) return;
        // The temp file is removed in finally, even when the download or the write throws. A
        // download failure propagates and ends the whole archive.
        File tmp = File.createTempFile("cullstack-xmp-", ".xmp");
        try {
            adapter.downloadFile(xmpPath, tmp);
            String xmpEntry = MainController.uniqueName(entryNames, stem + ".xmp");
            entryNames.add(xmpEntry);
            zos.putNextEntry(new ZipEntry(xmpEntry));
            Files.copy(tmp.toPath(), zos);
            zos.closeEntry();
        } finally {
            tmp.delete();
        }
    }

    void batchCopyOrMoveTo(boolean isCopy, PaneState state) {
        batchCopyOrMoveTo(isCopy, mc.effectiveSelection(state), state);
    }

    /** As {@link #batchCopyOrMoveTo(boolean, PaneState)} but over an explicit selection snapshot, so a modal picker can't reroute it. */
    void batchCopyOrMoveTo(boolean isCopy, List<FileItem> selected, PaneState state) {
        // Local items and items on the remote backends transfer; Photos items only as a copy.
        List<FileItem> items = selected.stream()
                .filter(i -> !i.isParentNav()
                        && !i.isHeader()
                        && (i.isLocal() || (isCopy
                                ? (i.isPhotos()
                                        || i.isWebDAV() || i.isSFTP()
                                        || i.isDropbox() || i.isOneDrive())
                                : i.isWebDAV() || i.isSFTP()
                                        || i.isDropbox() || i.isOneDrive())))
                .toList();
        if (items.isEmpty()) return;
        // A move takes items out of this pane, so remember its focus first.
        if (!isCopy) mc.rememberFocus(state);
        // The start folder is the last used copy/move folder, falling back to the pane's folder
        // and then the current local folder.
        File startDir = mc.lastCopyMoveDirOrFallback(
                state.getSourceDir() != null ? state.getSourceDir() : mc.currentLocalDir);
        // The picker opens on the last remote destination only when that was the last kind used
        // and it can still be reached.
        RemoteDest startRemote = "remote".equalsIgnoreCase(AppPreferences.getLastCopyMoveKind())
                ? mc.decodeLastRemoteIfReachable() : null;
        MainController.PickedDestination pick = mc.pickAnyFolder(
                (isCopy ? "Copy " : "Move ") + items.size() + " items to...",
                startDir, startRemote);
        if (pick == null) return;
        // Split by source kind; either half may be empty (mixed is fine).
        java.util.List<File> locals = new java.util.ArrayList<>();
        java.util.List<FileItem> remotes = new java.util.ArrayList<>();
        for (FileItem it : items) {
            if (it.isLocal() && it.getLocalFile() != null) locals.add(it.getLocalFile());
            else remotes.add(it);
        }
        if (pick.localDir() != null) {
            File target = pick.localDir();
            // A picked folder that is no longer a directory ends the action silently, and nothing
            // is remembered.
            if (!target.isDirectory()) return;
            AppPreferences.setLastCopyMoveDir(target.getAbsolutePath());
            AppPreferences.setLastCopyMoveKind("local");
            if (!locals.isEmpty()) copyOrMoveFiles(locals, target, isCopy, state, true);
            if (!remotes.isEmpty()) {
                transferItemsRemoteAware(remotes, target, null, isCopy, state, true);
            }
        } else if (pick.remoteDir() != null) {
            AppPreferences.setLastCopyMoveRemote(
                    MainController.encodeRemote(pick.remoteDir()));
            AppPreferences.setLastCopyMoveKind("remote");
            java.util.List<FileItem> all = new java.util.ArrayList<>(remotes);
            // Local files are wrapped back into items, so one remote transfer carries both halves.
            for (java.io.File l : locals) all.add(FileItem.ofLocal(l));
            if (!all.isEmpty()) {
                // A Photos destination is checked against the whole batch before anything moves.
                // One unacceptable item refuses all of them.
                if (pick.remoteDir().source() == FileItem.Source.PHOTOS
                        && !MainController.photosDestAccepts(pick.remoteDir().path(), all)) {
                    mc.showError(Messages.t("photos.only_media"));
                    return;
                }
                transferItemsRemoteAware(all, null, pick.remoteDir(), isCopy, state, true);
            }
        }
    }

    void copyOrMoveFiles(List<File> files, File targetDir, boolean isCopy, PaneState state) {
        copyOrMoveFiles(files, targetDir, isCopy, state, false);
    }

    /** The ledger's final verdict: whether it rolled back, and the result to report. */
    record Settled(boolean rolledBack, TransferLedger.Result result) {}

    /** Settles a move ledger into the verdict the run reports. A cancel rolls back every completed move; otherwise the ledger is committed. Null ledger (a copy) is a no-op. */
    static Settled settle(TransferLedger ledger, boolean cancelled) {
        // A copy settles as "not rolled back" with zero files and no failures.
        if (ledger == null) return new Settled(false, new TransferLedger.Result(0, List.of()));
        return cancelled ? new Settled(true, ledger.rollback()) : new Settled(false, ledger.commit());
    }

    /** Reports a rollback, and, if the undo itself partially failed, the failures. */
    void reportRollback(TransferLedger.Result result) {
        mc.showStatusMessage(Messages.t("status.move_cancelled_rolled_back", result.files()));
        // clean is false when the undo left failures. Those failures are listed on top of the
        // status.
        if (!result.clean()) {
            mc.showError(Messages.t("error.move_rollback_partial", result.failures().size(), String.join("\n", result.failures())));
        }
    }

    /** Surfaces sources a completed move could not remove. */
    void reportSourcesLeft(TransferLedger.Result result) {
        if (result.clean()) return;
        mc.showError(Messages.t("error.move_sources_left", result.failures().size(), String.join("\n", result.failures())));
    }

    void copyOrMoveFiles(List<File> files, File targetDir, boolean isCopy,
                         PaneState state, boolean quietNoOp) {
        if (files.isEmpty()) return;
        List<File> toTransfer = new java.util.ArrayList<>();
        for (File f : files) {
            // A move into the item itself or one of its descendants is refused per file. The other
            // files still go.
            if (!isCopy && MainController.isSameOrAncestor(f, targetDir)) {
                Platform.runLater(() -> mc.showError(
                        Messages.t("error.move_into_self", f.getName())));
                continue;
            }
            File parent = f.getParentFile();
            boolean sameFolder = parent != null && parent.equals(targetDir);
            // Same-folder items are always skipped, except a copy with quietNoOp set. That case
            // still runs, and the conflict policy decides the result.
            if (sameFolder && !(quietNoOp && isCopy)) continue;
            toTransfer.add(f);
        }
        if (toTransfer.isEmpty()) return;
        List<File> jobs = toTransfer;

        // Pre-scan sizes so the progress bar has a real
        // denominator (directory copies dwarf flat files). A failed metadata
        // read on one file shouldn't bust the others.
        java.util.Map<File, long[]> preDirStats = new java.util.HashMap<>();
        long totalBytes = 0;
        int totalFiles = 0;
        for (File s : jobs) {
            try {
                if (s.isDirectory()) {
                    long[] st = MainController.dirStatsOf(s);   // [bytes, files]
                    preDirStats.put(s, st);
                    totalBytes += st[0];
                    // A folder counts at least one unit, so an empty folder still ticks the bar
                    // once.
                    totalFiles += Math.max(1, (int) st[1]);
                } else {
                    totalBytes += s.length();
                    totalFiles++;
                }
            } catch (Exception ignored) { }
        }

        final long preBytes = totalBytes;
        // This runs on the calling thread before any work is queued. A declined prompt transfers
        // nothing.
        if (!confirmEnoughSpace(jobs, targetDir, preBytes, isCopy)) return;
        // The ellipsis is stripped from the progress title, so "Copying…" becomes "Copying".
        String opName = Messages.t(isCopy ? "progress.copying" : "progress.moving").replace("…", "");
        MainController.FileOpProgressDialog dlg = mc.new FileOpProgressDialog(opName, totalFiles, preBytes);
        // Global conflict policy: a concrete policy becomes the action applied
        // without asking; any other value lets each conflict prompt.
        MainController.ConflictAction presetAction = switch (com.sytera.cullstack.util.AppPreferences.getConflictPolicy()) {
            case "keepBoth" -> MainController.ConflictAction.KEEP_BOTH;
            case "overwrite" -> MainController.ConflictAction.OVERWRITE;
            case "skip" -> MainController.ConflictAction.SKIP;
            default -> null; // ask per conflict
        };
        // One holder is shared by every worker of this run, so any change to the action is seen by
        // all of them.
        AtomicReference<MainController.ConflictAction> applyPreset =
                new AtomicReference<>(presetAction);
        // The pool is private to this run: four daemon threads, shut down once every job has
        // finished. Daemon threads don't keep the JVM alive at exit.
        java.util.concurrent.ExecutorService opPool =
                Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "fm-fileop");
                    t.setDaemon(true);
                    return t;
                });
        // One lock object is shared by every worker of this run.
        Object conflictLock = new Object();
        AtomicBoolean abort = new AtomicBoolean(false);
        AtomicInteger processed = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        // Only a move records completed items. A copy has nothing to roll back.
        TransferLedger ledger = isCopy ? null : new TransferLedger();
        mc.executor.submit(() -> {
            mc.guardProgress(dlg, () -> {
                java.util.List<java.util.concurrent.Future<?>> futures =
                        new java.util.ArrayList<>();
                for (File source : jobs) {
                    // Cancelling only stops new jobs from being queued. Jobs already submitted run
                    // to their end before the run settles.
                    if (abort.get() || dlg.isCancelled()) break;
                    futures.add(opPool.submit(() -> {
                        mc.processFileOp(source, targetDir, isCopy, jobs.size(),
                                preDirStats, applyPreset, conflictLock,
                                dlg, abort, processed, skipped, ledger);
                    }));
                }
                for (java.util.concurrent.Future<?> f : futures) {
                    // Waits for every job. An exception from a job is dropped here, and the counts
                    // come from processed and skipped.
                    try { f.get(); } catch (Exception ignored) { }
                }
                opPool.shutdown();
                // Commit the move unless the user cancelled: a completed run is
                // committed before the dialog closes, a cancelled one rolls back
                // instead.
                Settled settled = settle(ledger, abort.get() || dlg.isCancelled());
                // Only moves the commit really completed count as successes. For example, 10
                // processed with 2 sources the commit could not remove reports 8. A rolled-back
                // run reports 0.
                int ok = settled.rolledBack ? 0 : processed.get() - settled.result.failures().size();
                int skip = skipped.get();
                int total = jobs.size();
                Platform.runLater(() -> {
                    dlg.close();
                    if (settled.rolledBack) {
                        reportRollback(settled.result);
                    } else {
                        String msg = Messages.t(isCopy ? "status.copied_n_of"
                                        : "status.moved_n_of",
                                ok, total);
                        if (skip > 0) {
                            msg += Messages.t("status.skipped_suffix", skip);
                        }
                        mc.showStatusMessage(msg);
                        reportSourcesLeft(settled.result);
                    }
                    // A copy only changes the DESTINATION folder's contents; a
                    // move changes both. Reload only the pane(s) showing a
                    // touched folder, so a cross-folder transfer doesn't yank a
                    // browsing pane away.
                    if (!isCopy || mc.paneShowsForTransfer(state, targetDir)) {
                        mc.reloadPaneInPlace(state);
                    }
                    if (mc.splitGridEnabled) {
                        // The other pane is pane 2 when this is pane 1, and pane 1 otherwise.
                        PaneState other = state.id == 1 ? mc.pane2 : mc.pane1;
                        if (other != null && (!isCopy
                                || mc.paneShowsForTransfer(other, targetDir))) {
                            mc.reloadPaneInPlace(other);
                        }
                    }
                    mc.tree.refreshTreeNodeFor(targetDir);
                    if (!isCopy) {
                        // A linked set refreshes each source folder once in first-seen order. For
                        // example, 50 files from one folder refresh it once.
                        Set<File> srcDirs = new java.util.LinkedHashSet<>();
                        for (File f : jobs) {
                            File p = f.getParentFile();
                            if (p != null) srcDirs.add(p);
                        }
                        srcDirs.forEach(mc.tree::refreshTreeNodeFor);
                    }
                });
            });
        });
    }

    void batchDuplicate(PaneState state) {
        // Duplicate accepts local, Photos and the four writable remote kinds.
        List<FileItem> items = mc.effectiveSelection(state).stream()
                .filter(i -> !i.isParentNav() && !i.isHeader()
                        && (i.isLocal() || i.isPhotos()
                                || i.isWebDAV() || i.isSFTP() || i.isDropbox() || i.isOneDrive()))
                .toList();
        if (items.isEmpty()) return;
        // Batch mode: per-item errors are not shown, and the status reports n of m instead.
        duplicateWithProgress(items, null, false);
    }

    /**
     * Duplicates one remote item on its own backend: a unique sibling name (CopyNames),
     * a server-side copy via RemoteCopy, then the ratings carried to the new path. For a
     * file, same-stem companions are copied under the new stem as well.
     */
    private void duplicateRemote(FileItem item, BooleanSupplier cancelled, RemoteCopy.Listener onProgress) throws IOException {
        RemoteAdapter adapter = mc.adapterFor(item);
        if (adapter == null) return;
        String path = RemoteBackends.pathOf(item);
        if (path == null) return;
        // A trailing slash is trimmed except on the root: "/a/b/" becomes "/a/b", and "/" stays
        // "/".
        String clean = path.length() > 1 && path.endsWith("/")
                ? path.substring(0, path.length() - 1) : path;
        int slash = clean.lastIndexOf('/');
        // An item at the root gives parent "" and name "x" for "/x". The empty parent is listed as
        // "/" and joined back as "/newName".
        String parent = slash > 0 ? clean.substring(0, slash) : "";
        String name = slash >= 0 ? clean.substring(slash + 1) : clean;
        java.util.List<String> siblingNames = new java.util.ArrayList<>();
        try {
            // A failed listing leaves siblingNames empty. The new name is then chosen without
            // knowing the existing ones.
            for (FileItem sibling : adapter.listFiles(parent.isEmpty() ? "/" : parent)) {
                if (sibling.getName() != null) siblingNames.add(sibling.getName());
            }
        } catch (Exception ignored) {
            // Unlistable parent -> name chosen without siblings; the copy will still run.
        }
        String newName = CopyNames.next(name, item.isDirectory(), siblingNames);
        // WebDAV folder paths keep a trailing slash, so the new folder path gets one too.
        String newPath = parent + "/" + newName
                + (item.isDirectory() && item.isWebDAV() ? "/" : "");
        // The copy runs before the ratings carry. A failed or cancelled copy throws, and no
        // ratings move.
        RemoteCopy.copy(adapter, path, newPath, item.isDirectory(), cancelled, onProgress);
        RatingsStore.get().carry(StableKey.of(item),
                StableKey.forPath(item.getSource(), item.getProfileId(), newPath),
                item.isDirectory(), false);
        // Folders take no companions, so only files continue.
        if (item.isDirectory()) return;
        // Copy same-stem companions (compared case-insensitively) under the copy's stem.
        String prefix = parent.isEmpty() ? "/" : parent + "/";
        String stem = Companions.stemOf(name);
        String copyStem = Companions.stemOf(newName);
        for (String sib : siblingNames) {
            if (!Companions.isCompanion(sib) || !Companions.stemOf(sib).equalsIgnoreCase(stem)) continue;
            // The copy's stem takes the companion's extension as written. For example, with stem
            // S, "IMG_1.xmp" becomes S + ".xmp" beside the copy.
            String sibTo = copyStem + "." + Companions.extensionOf(sib);
            // Never clobber a sibling that already owns the target name.
            if (siblingNames.stream().anyMatch(sibTo::equalsIgnoreCase)) continue;
            try {
                adapter.copyFile(prefix + sib, prefix + sibTo);
            } catch (Exception skip) {
                // A companion that will not copy leaves the duplicate without it; the original is intact, so degrade rather than fail the whole duplicate.
                log.warn("companion " + sib + " not duplicated: " + skip.getMessage());
            }
        }
    }

    /** Single-item convenience for the table context menu. */
    void handleCopy(FileItem item) {
        if (item == null) return;
        handleCopy(List.of(item));
    }

    void handleCut(FileItem item) {
        if (item == null) return;
        handleCut(List.of(item));
    }

    /**
     * Stores items in the in-app clipboard (cut or copy).
     * Remote items are supported. Headers/parent nav entries are filtered out.
     * The system clipboard is also updated.
     */
    void handleCopy(List<FileItem> items) {
        List<FileItem> filtered = MainController.filterClipboardItems(items);
        if (filtered.isEmpty()) return;
        mc.fileOps.copyItemsToClipboard(filtered);
        MainController.publishToSystemClipboard(filtered);
        mc.showStatusMessage(filtered.size() == 1
                ? Messages.t("status.clipboard_copied_one", filtered.get(0).getName())
                : Messages.t("status.clipboard_copied_n", filtered.size()));
    }

    void handleCut(List<FileItem> items) {
        List<FileItem> filtered = MainController.filterClipboardItems(items);
        if (filtered.isEmpty()) return;
        mc.fileOps.cutItemsToClipboard(filtered);
        MainController.publishToSystemClipboard(filtered);
        mc.showStatusMessage(filtered.size() == 1
                ? Messages.t("status.clipboard_cut_one", filtered.get(0).getName())
                : Messages.t("status.clipboard_cut_n", filtered.size()));
    }

    /** Copies the selected items' paths (or just their names) to the OS clipboard as text, one per line.
     *  Local items yield absolute paths, remote items their backend path.
     *  Distinct from {@link #handleCopy}: that copies FILES, this copies TEXT. */
    void copyTextToClipboard(List<FileItem> items, boolean namesOnly) {
        if (items == null || items.isEmpty()) return;
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (FileItem it : items) {
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            String line = namesOnly ? it.getName() : clipboardPathFor(it);
            // Blank and null lines are dropped. Photos items yield no path.
            if (line != null && !line.isBlank()) lines.add(line);
        }
        if (lines.isEmpty()) return;
        try {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(String.join("\n", lines));
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        } catch (Exception ex) {
            log.warn("Clipboard write failed: " + ex.getMessage());
            return;
        }
        // The status key follows the line count and the names-only choice. The count is always
        // passed.
        String key = lines.size() == 1
                ? (namesOnly ? "status.copied_filename" : "status.copied_path")
                : (namesOnly ? "status.copied_filename_n" : "status.copied_path_n");
        mc.showStatusMessage(Messages.t(key, lines.size()));
    }

    /** The copyable path for one item: local files -> the absolute path; remote -> the backend path. Photos and Google Photos items have no path, so they yield null. */
    static String clipboardPathFor(FileItem item) {
        if (item == null) return null;
        if (item.isLocal()) {
            return item.getLocalFile() != null ? item.getLocalFile().getAbsolutePath() : null;
        }
        if (item.isPhotos() || item.isGooglePhotos()) return null;
        return RemoteBackends.pathOf(item);
    }

    /** True when at least one item has a copyable path per {@link #clipboardPathFor}. */
    static boolean anyHasPath(Collection<FileItem> items) {
        if (items == null) return false;
        for (FileItem item : items) {
            if (item != null && !item.isParentNav() && !item.isHeader()
                    && clipboardPathFor(item) != null) return true;
        }
        return false;
    }

    /** Pastes into the right-clicked folder or the pane's current location.
     *  The in-app clipboard takes precedence; only when it's empty does this
     *  fall back to files on the OS system clipboard. */
    void handlePasteInto(FileItem item, PaneState state) {
        // Source: in-app clipboard first; if empty, fall back to system
        // clipboard files. The latter is always copied, never moved.
        List<FileItem> clipboard;
        boolean fromSystem = false;
        if (mc.fileOps.hasClipboard()) {
            clipboard = mc.fileOps.getClipboardItems();
        } else {
            javafx.scene.input.Clipboard sys =
                    javafx.scene.input.Clipboard.getSystemClipboard();
            if (!sys.hasFiles()) return;
            clipboard = new ArrayList<>();
            for (File f : sys.getFiles()) {
                // Files that no longer exist are dropped from the system-clipboard list.
                if (f != null && f.exists()) {
                    clipboard.add(FileItem.ofLocal(f));
                }
            }
            fromSystem = true;
        }
        if (clipboard.isEmpty()) return;

        // Destination: a local folder row is used directly, otherwise a remote folder row.
        // Anything else resolves through resolveDropDest for the pane.
        File localDest = null;
        RemoteDest remoteDest = null;
        // A local folder row is the destination itself. Any other row goes through
        // RemoteDest.fromItem, and when that yields nothing the pane's drop destination is used.
        if (item != null && item.isLocal() && item.getLocalFile() != null
                && item.isDirectory() && !item.isParentNav() && !item.isHeader()) {
            localDest = item.getLocalFile();
        } else {
            remoteDest = RemoteDest.fromItem(item);
        }
        if (localDest == null && remoteDest == null) {
            Object dest = mc.resolveDropDest(state);
            if (dest instanceof RemoteDest r) { remoteDest = r; }
            else if (dest instanceof File f) { localDest = f; }
        }
        if (localDest == null && remoteDest == null) return;

        // Was the cut originally a move? OS-clipboard path always copies.
        boolean deleteOriginal = !fromSystem && mc.fileOps.isClipboardCut();
        // A cut clipboard is cleared before the transfer starts, so a second paste can't move the
        // same items again. If the transfer then fails, the clipboard stays empty.
        if (deleteOriginal) mc.fileOps.clearClipboard();

        if (clipboard.stream().allMatch(FileItem::isLocal) && localDest != null) {
            List<File> files = new ArrayList<>();
            for (FileItem ci : clipboard) if (ci.getLocalFile() != null) files.add(ci.getLocalFile());
            // A copy into the items' own folder still runs; a move there is skipped.
            copyOrMoveFiles(files, localDest, !deleteOriginal, state, true);
        } else {
            // Remote-aware paste: mixed/remote sources transfer via transferOne.
            transferItemsRemoteAware(clipboard, localDest, remoteDest, !deleteOriginal, state, true);
        }
    }

    /** True when the destination is on the item's own backend and profile. */
    private static boolean sameRemoteBackend(FileItem item, RemoteDest target) {
        if (target == null) return false;
        if (target.source() != item.getSource()) return false;
        // A null profile id never matches, so the item counts as leaving its backend.
        return target.profileId() != null && target.profileId().equals(item.getProfileId());
    }

    /** Always-confirm a remote MOVE (destructive on the source backend). True = go ahead. */
    private boolean confirmRemoteMove(List<FileItem> remoteSources) {
        // The backend is named after the first item. The caller passes a non-empty list.
        FileItem.Source src = remoteSources.get(0).getSource();
        String backend = RemoteBackends.backendName(src);
        String header = remoteSources.size() == 1
                ? Messages.t("move.confirm_remote_header", remoteSources.get(0).getName(), backend)
                : Messages.t("move.confirm_remote_batch_header", remoteSources.size(), backend);
        return mc.showConfirmDialog(Messages.t("common.move"), header,
                Messages.t("move.body_remote_permanent"));
    }

    /** Remote-aware copy/move: each item goes through MainController's transferOne
     *  (local→remote upload, remote→local download, remote→remote).
     *  Runs on the shared executor with an overall progress dialog. */
    void transferItemsRemoteAware(List<FileItem> items, File dest, RemoteDest target,
                                  boolean isCopy, PaneState state) {
        transferItemsRemoteAware(items, dest, target, isCopy, state, false);
    }

    void transferItemsRemoteAware(List<FileItem> items, File dest, RemoteDest target,
                                  boolean isCopy, PaneState state, boolean handlePhotosPick) {
        // Offline sources or an offline destination stop the transfer before any check or prompt.
        if (mc.blockedOffline(items) || mc.blockedOfflineDest(target)) return;
        // Refuse moving a remote folder into itself or one of its descendants on the same backend.
        List<FileItem> safe = new java.util.ArrayList<>();
        for (FileItem it : items) {
            // Only folders moving on their own backend and profile are checked against the target
            // path.
            String moveTo = (target != null && it.isDirectory() && sameRemoteBackend(it, target))
                    ? MainController.remotePathOf(it) : null;
            if (!isCopy && moveTo != null && MainController.remoteIsSameOrAncestor(moveTo, target.path())) {
                String nm = it.getName();
                Platform.runLater(() -> mc.showError(Messages.t("error.move_into_self", nm)));
            } else {
                safe.add(it);
            }
        }
        if (safe.isEmpty()) return;

        // A move of remote items off their own backend removes the sources — always confirm. Copies always proceed.
        if (!isCopy) {
            // With a null target (a local destination), every remote source counts as leaving its
            // backend and needs confirming. Same-backend moves don't ask.
            List<FileItem> remoteSrc = safe.stream().filter(FileItem::isRemote)
                    .filter(it -> !sameRemoteBackend(it, target)).toList();
            if (!remoteSrc.isEmpty() && !confirmRemoteMove(remoteSrc)) return;
        }

        MainController.ConflictAction presetAction = switch (com.sytera.cullstack.util.AppPreferences.getConflictPolicy()) {
            case "keepBoth" -> MainController.ConflictAction.KEEP_BOTH;
            case "overwrite" -> MainController.ConflictAction.OVERWRITE;
            case "skip" -> MainController.ConflictAction.SKIP;
            default -> null; // ask per conflict
        };
        AtomicReference<MainController.ConflictAction> applyPreset = new AtomicReference<>(presetAction);
        AtomicBoolean abort = new AtomicBoolean(false);
        AtomicInteger skipped = new AtomicInteger();

        mc.executor.submit(() -> {
            // Estimate work = scanned bytes + item count, folder-aware (local + remote). Best-effort: anything unmeasurable weighs 1.
            long totalBytes = 0;
            int totalFiles = 0;
            java.util.Map<FileItem, long[]> statsCache = new java.util.HashMap<>();
            for (FileItem it : safe) {
                try {
                    if (it.isDirectory()) {
                        File local = it.getLocalFile();
                        long[] st = null;
                        if (it.isLocal() && local != null) {
                            st = MainController.dirStatsOf(local);
                        } else if (it.isRemote()) {
                            // The progress dialog isn't open yet, so show the
                            // remote scan in the status bar.
                            RemoteAdapter ra = mc.adapterFor(it);
                            String rp = RemoteBackends.pathOf(it);
                            if (ra != null && rp != null) {
                                Platform.runLater(() -> mc.showStatusMessage(
                                        Messages.t("status.duplicate_scanning", it.getName())));
                                long[] c = RemoteCopy.count(ra, rp, abort::get);
                                // RemoteCopy.count answers [files, bytes], so the two are swapped
                                // into the [bytes, files] order that dirStatsOf uses and the
                                // progress credit reads.
                                st = new long[]{c[1], c[0]};       // -> [bytes, files]
                            }
                        }
                        // A folder counts at least one unit. A folder that couldn't be measured
                        // counts exactly one.
                        if (st != null) { statsCache.put(it, st); totalBytes += st[0]; totalFiles += Math.max(1, (int) st[1]); }
                        else totalFiles++;
                    } else {
                        totalBytes += Math.max(0L, it.getSize());
                        totalFiles++;
                    }
                } catch (Exception e) { totalFiles++; }
            }
            // The bar total never drops below the number of items transferred.
            int grand = Math.max(totalFiles, safe.size());
            // This runs on the shared pool, so the dialog is built on the FX thread.
            MainController.FileOpProgressDialog dlg = newDialogOnFx(
                    Messages.t(isCopy ? "progress.copying" : "progress.moving").replace("…", ""),
                    grand, totalBytes);
            mc.guardProgress(dlg, () -> {
                // A move records each completed item so a cancelled move can be rolled back. null in copy mode — a copy deletes nothing.
                TransferLedger ledger = isCopy ? null : new TransferLedger();
                MainController.TransferConflictCtx cctx = new MainController.TransferConflictCtx(
                        applyPreset, new Object(), abort, skipped, safe.size(),
                        new AtomicInteger(), dlg, handlePhotosPick,
                        java.util.concurrent.ConcurrentHashMap.newKeySet(), statsCache, ledger,
                        new AtomicInteger(), new java.util.concurrent.ConcurrentHashMap<>());
                int ok = 0;
                java.util.List<String> failed = new java.util.ArrayList<>();
                for (FileItem it : safe) {
                    if (abort.get() || dlg.isCancelled()) break;
                    long itemBytes;
                    // A folder begins with 0 bytes. Its bytes are credited through its per-folder
                    // stats as files complete.
                    try { itemBytes = it.isDirectory() ? 0L : Math.max(0L, it.getSize()); }
                    catch (Exception e) { itemBytes = 0L; }
                    final long ib = itemBytes;
                    final int beginTok = dlg.beginFile(it.getName(), itemBytes);
                    try {
                        // Only a true answer counts as done. An item that was skipped or declined
                        // adds nothing to ok.
                        if (mc.transferOne(it, dest, target, isCopy, cctx)) ok++;
                    } catch (Transfers.Cancelled cancel) {
                        // user cancelled → quiet
                    } catch (Exception ex) {
                        // Show the root cause: the outer exception's message
                        // can hide what actually went wrong.
                        failed.add(it.getName() + ": " + MainController.rootCauseMessage(ex));
                        log.warn("Transfer failed for " + it.getName() + " (" + ib + " bytes, copy=" + isCopy + "): " + ex, ex);
                    } finally {
                        // A folder whose per-folder stats show files has had
                        // its bytes credited already; only credit the item's
                        // bytes otherwise.
                        long[] credited = cctx.folderStats().get(it);
                        boolean folderCredited = credited != null && credited[1] > 0L;
                        // The third argument decides whether the item's own bytes are credited on
                        // top. Folders already credited per file must not count twice.
                        dlg.endFile(beginTok, ib, !folderCredited);
                        cctx.processed().incrementAndGet();
                    }
                }
                // Commit the move like the pure-local path and report only the
                // committed count; a cancelled move rolls back instead. A copy
                // carries a null ledger, so this is a no-op there.
                Settled settled = settle(ledger, abort.get() || dlg.isCancelled());
                // Sources the commit could not remove are added to the failed list. A committed
                // move that left sources behind therefore shows in the partial-failure alert, and
                // the ok count drops by the same number.
                for (String line : settled.result.failures()) if (!settled.rolledBack) failed.add(line);
                // Successes minus sources the commit couldn't remove, or 0 after a rollback.
                int committedOk = settled.rolledBack ? 0 : ok - settled.result.failures().size();
                int okFinal = committedOk;
                int total = safe.size(), skip = skipped.get();
                Platform.runLater(() -> {
                    dlg.close();
                    if (settled.rolledBack) {
                        reportRollback(settled.result);
                    } else if (!failed.isEmpty()) {
                        // Partial failure: say WHICH files failed and WHY, capped so a mass failure doesn't produce a huge alert.
                        int shown = Math.min(8, failed.size());
                        StringBuilder detail = new StringBuilder();
                        for (int i = 0; i < shown; i++) {
                            if (i > 0) detail.append('\n');
                            detail.append(failed.get(i));
                        }
                        if (failed.size() > shown) {
                            detail.append('\n').append(Messages.t("error.and_n_more",
                                    failed.size() - shown));
                        }
                        mc.showError(Messages.t("error.transfer_partial", okFinal, total)
                                     + "\n" + detail);
                    } else {
                        String msg = Messages.t(isCopy ? "status.copied_n_of" : "status.moved_n_of", okFinal, total);
                        if (skip > 0) msg += Messages.t("status.skipped_suffix", skip);
                        mc.showStatusMessage(msg);
                    }
                    mc.refreshAfterTransfer(isCopy, dest, target);
                    // Refresh the destination in the tree: a Photos folder by id (top level otherwise), a remote folder by path.
                    if (target != null && target.source() == FileItem.Source.PHOTOS) {
                        String seg = MainController.photosLeafSegment(target.path());
                        mc.tree.refreshPhotosNode("folder".equals(MainController.photosKindOf(seg))
                                ? MainController.photosIdOf(seg) : null);
                    } else if (target != null) {
                        mc.tree.refreshRemoteTreeNode(target.source(), target.profileId(), target.path());
                    }
                });
            });
        });
    }

    /** Copy the item to a chosen destination. */
    void handleCopyTo(FileItem item) {
        handleCopyOrMoveTo(item, true);
    }

    /** Move the item to a chosen destination. Same picker / dispatch as Copy To,
     *  with the move path. */
    void handleMove(FileItem item) {
        handleCopyOrMoveTo(item, false);
    }

    void handleCopyOrMoveTo(FileItem item, boolean isCopy) {
        // Navigation and header rows are ignored.
        if (item == null || item.isParentNav() || item.isHeader()) return;
        RemoteDest startRemote = "remote".equalsIgnoreCase(AppPreferences.getLastCopyMoveKind())
                ? mc.decodeLastRemoteIfReachable() : null;
        MainController.PickedDestination pick = mc.pickAnyFolder(
                (isCopy ? "Copy " : "Move ") + "\"" + item.getName() + "\" To",
                mc.lastCopyMoveDirOrFallback(mc.currentLocalDir), startRemote);
        if (pick == null) return;
        if (pick.localDir() != null) {
            AppPreferences.setLastCopyMoveDir(pick.localDir().getAbsolutePath());
            AppPreferences.setLastCopyMoveKind("local");
            if (item.isLocal() && item.getLocalFile() != null) {
                copyOrMoveFiles(java.util.List.of(item.getLocalFile()),
                        pick.localDir(), isCopy, mc.pane1, true);
            } else if (item.isRemote()) {
                transferItemsRemoteAware(java.util.List.of(item),
                        pick.localDir(), null, isCopy, mc.pane1, true);
            }
        } else if (pick.remoteDir() != null) {
            AppPreferences.setLastCopyMoveRemote(
                    MainController.encodeRemote(pick.remoteDir()));
            AppPreferences.setLastCopyMoveKind("remote");
            // A Photos destination must accept this item before anything moves.
            if (pick.remoteDir().source() == FileItem.Source.PHOTOS
                    && !MainController.photosDestAccepts(
                            pick.remoteDir().path(), java.util.List.of(item))) {
                mc.showError(Messages.t("photos.only_media"));
                return;
            }
            transferItemsRemoteAware(java.util.List.of(item),
                    null, pick.remoteDir(), isCopy, mc.pane1, true);
        }
    }

    void handleDuplicate(FileItem item) {
        handleDuplicate(item, null);
    }

    void handleDuplicate(FileItem item, Runnable afterDuplicate) {
        if (item == null || item.isParentNav()) return;
        // Single-item mode: a failure raises an error, and success shows no status line.
        duplicateWithProgress(List.of(item), afterDuplicate, true);
    }

    private void duplicateWithProgress(List<FileItem> items,
                                       Runnable afterDuplicate,
                                       boolean reportFailure) {
        if (items.isEmpty()) return;
        if (mc.blockedOffline(items)) return;
        // Estimate the work first so the bar has a real denominator and an ETA:
        // remote source bytes come from the backend tree scan, local ones from
        // a walk. The scan runs off the FX thread and shows its own status
        // before the progress dialog opens.
        mc.executor.submit(() -> {
            int totalFiles = 0;
            long totalBytes = 0;
            boolean bytesKnown = true;
            for (FileItem it : items) {
                if (it.isDirectory()) {
                    try {
                        if (it.isRemote()) {
                            RemoteAdapter adapter = mc.adapterFor(it);
                            String p = RemoteBackends.pathOf(it);
                            if (adapter != null && p != null) {
                                Platform.runLater(() -> mc.showStatusMessage(
                                        Messages.t("status.duplicate_scanning", it.getName())));
                                // This scan has no cancel hook. It runs before the dialog with its
                                // Cancel button exists.
                                long[] c = RemoteCopy.count(adapter, p, () -> false);
                                // count answers [files, bytes].
                                totalFiles += (int) c[0];
                                totalBytes += c[1];
                            } else {
                                bytesKnown = false;
                            }
                        } else if (it.getLocalFile() != null) {
                            try (java.util.stream.Stream<java.nio.file.Path> w =
                                         java.nio.file.Files.walk(it.getLocalFile().toPath())) {
                                // Files.walk sits in try-with-resources so its directory handles
                                // close. Only regular files add to the totals.
                                for (java.nio.file.Path fp : (Iterable<java.nio.file.Path>)
                                        w.filter(java.nio.file.Files::isRegularFile)::iterator) {
                                    totalFiles++;
                                    totalBytes += fp.toFile().length();
                                }
                            }
                        } else {
                            bytesKnown = false;
                        }
                    } catch (Exception ignored) {
                        // Any scan failure turns off byte tracking for the whole run.
                        bytesKnown = false;
                    }
                } else {
                    totalFiles++;
                    totalBytes += Math.max(0L, it.getSize());
                }
            }
            // Bytes only mean something when every scan finished — one opaque
            // folder zeroes the whole denominator and falls back to the item count.
            int grand = bytesKnown && totalFiles > 0 ? totalFiles : items.size();
            long grandBytes = bytesKnown ? totalBytes : 0;
            // Build the dialog inline on the FX thread, otherwise hand it to the FX thread.
            final MainController.FileOpProgressDialog dlg = Platform.isFxApplicationThread()
                    ? mc.new FileOpProgressDialog(
                            Messages.t("progress.duplicating").replace("…", ""),
                            grand, grandBytes)
                    : newDialogOnFx(
                            Messages.t("progress.duplicating").replace("…", ""),
                            grand, grandBytes);
            // Submits the run as a separate task on the shared executor.
            duplicateRun(items, afterDuplicate, reportFailure, dlg);
        });
    }

    /** Builds a dialog from any thread — it must be constructed on the FX thread, so wait for it there. */
    private MainController.FileOpProgressDialog newDialogOnFx(String title, int total,
                                                              long grandBytes) {
        java.util.concurrent.CompletableFuture<MainController.FileOpProgressDialog> fut =
                new java.util.concurrent.CompletableFuture<>();
        Platform.runLater(() ->
                fut.complete(mc.new FileOpProgressDialog(title, total, grandBytes)));
        try {
            // Blocks the calling thread until the FX thread has run the constructor. Calling this
            // on the FX thread would wait forever, because the queued constructor can't run while
            // that thread blocks here.
            return fut.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The duplicate run itself, on the shared pool. */
    private void duplicateRun(List<FileItem> items,
                              Runnable afterDuplicate,
                              boolean reportFailure,
                              MainController.FileOpProgressDialog dlg) {
        mc.executor.submit(() -> {
            mc.guardProgress(dlg, () -> {
                int ok = 0;
                try {
                    for (FileItem item : items) {
                        // A cancel stops before the next item. The item in progress finishes or
                        // fails first.
                        if (dlg.isCancelled()) break;
                        long dupBytes = Math.max(0L, item.getSize());
                        int dupTok = dlg.beginFile(item.getName(), dupBytes);
                        try {
                            if (item.isPhotos() && item.isDirectory()) {
                                duplicatePhotosCollection(item);
                            } else if (item.isPhotos()) {
                                duplicatePhotosAsset(item);
                            } else if (item.isLocal() && item.getLocalFile() != null) {
                                File dup = mc.fileOps.duplicate(item.getLocalFile());
                                if (dup != null) {
                                    RatingsStore.get()
                                            .carryLocal(item.getLocalFile(), dup, false);
                                }
                            } else if (item.isRemote()) {
                                // Byte-level progress so the long scan's ETA is
                                // real: each finished file credits its size.
                                duplicateRemote(item, dlg::isCancelled, (name, size) -> {
                                    dlg.updateFileName(dupTok, name);
                                    dlg.addDoneFiles(1);
                                    dlg.addDoneBytes(size);
                                });
                            }
                            dlg.endFile(dupTok, dupBytes);
                            ok++;
                        } catch (Exception ex) {
                            // A failed item is closed with no bytes credited.
                            dlg.endFile(dupTok, 0L, false);
                            if (reportFailure) {
                                Platform.runLater(() -> mc.showError(
                                        Messages.t("duplicates.failed", ex.getMessage())));
                            }
                            // Batch path: one failure shouldn't abort the rest.
                        }
                    }
                } finally {
                    // In finally, so the dialog closes and panes refresh even if the loop throws.
                    final int done = ok;
                    Platform.runLater(() -> {
                        dlg.close();
                        // One item with failure reporting on gets no status line. Its failure, if
                        // any, already raised an error.
                        if (items.size() > 1 || !reportFailure) {
                            mc.showStatusMessage(Messages.t(
                                    "status.duplicated_n_of", done, items.size()));
                        }
                        mc.refreshBothPanes();
                        // Runs only when at least one duplicate succeeded.
                        if (afterDuplicate != null && done > 0) afterDuplicate.run();
                    });
                }
            });
        });
    }

    /** Duplicates one Photos COLLECTION via PhotosService. Smart albums are refused.
     *  Throws IOException on refusal/failure, like the file branch. */
    private void duplicatePhotosCollection(FileItem item) throws IOException {
        if (item.isPhotosSmartAlbum()) {
            throw new IOException(Messages.t("photos.smart_album_readonly"));
        }
        String id = item.getPhotosAssetId();
        // An item with no id is skipped quietly, and the caller counts it as done.
        if (id == null || id.isBlank()) return;
        String sibling = PhotosService.getShared().duplicateCollection(id);
        if (sibling == null) {
            throw new IOException(Messages.t("error.photos_no_duplicate",
                    item.getName()));
        }
        // Show the new sibling collection in the tree.
        Platform.runLater(() -> mc.tree.refreshPhotosNodeContaining(id));
    }

    /** Renames a Photos COLLECTION off the FX thread; a failure is shown as an error. */
    void renamePhotosAlbum(FileItem item, String newName) {
        if (item == null || newName == null || newName.isBlank()) return;
        String id = item.getPhotosAssetId();
        if (id == null || id.isBlank()) return;
        mc.executor.submit(() -> {
            // The name is sent trimmed.
            boolean ok = PhotosService.getShared().renameAlbum(id, newName.trim());
            log.error("[photos] rename collection '" + item.getName()
                    + "' -> '" + newName.trim() + "' id=" + id + " ok=" + ok);
            Platform.runLater(() -> {
                if (!ok) {
                    mc.showError(Messages.t("photos.album_rename_failed", item.getName()));
                    return;
                }
                // Refresh in place and update the collection's tree node.
                mc.refreshBothPanes();
                mc.tree.refreshPhotosNodeContaining(id);
            });
        });
    }

    /**
     * Deletes Photos collections (smart albums excluded). When the collections hold photos,
     * asks whether to delete the album only or the photos as well; photos are deleted first,
     * and if that does not succeed the collections are kept.
     */
    private void deletePhotosAlbums(List<FileItem> items) {
        List<FileItem> deletable = items.stream()
                .filter(i -> !i.isPhotosSmartAlbum()) // read-only by definition
                .filter(i -> i.getPhotosAssetId() != null && !i.getPhotosAssetId().isBlank())
                .toList();
        List<String> albumIds = deletable.stream().map(FileItem::getPhotosAssetId).toList();
        if (albumIds.isEmpty()) return;
        PhotosService ps = PhotosService.getShared();
        mc.executor.submit(() -> {
            // Gather the membership of every collection, so the confirmation counts what would leave the library.
            java.util.Set<String> assetIds = new java.util.LinkedHashSet<>();
            for (FileItem item : deletable) {
                assetIds.addAll(ps.assetIdsIn(item.getPhotosAssetId(), item.getPhotosAlbumKind()));
            }
            int count = assetIds.size();
            String single = deletable.size() == 1 ? deletable.get(0).getName() : null;
            java.util.ArrayList<String> assetList = new java.util.ArrayList<>(assetIds);
            Platform.runLater(() -> {
                boolean alsoAssets = false;
                // Empty collections skip the choice — there is nothing behind it.
                if (count > 0) {
                    Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
                    a.setTitle(Messages.t("context.delete"));
                    a.setHeaderText(single != null
                            ? Messages.t("photos.delete_album.header", single)
                            : Messages.t("photos.delete_albums.header", deletable.size()));
                    a.setContentText(Messages.t("photos.delete_album.body", count));
                    ButtonType alsoPhotos = new ButtonType(Messages.t("photos.delete_album.with_photos", count));
                    ButtonType albumOnly = new ButtonType(Messages.t("photos.delete_album.only"));
                    ButtonType cancel = new ButtonType(Messages.t("common.cancel"),
                            ButtonBar.ButtonData.CANCEL_CLOSE);
                    a.getButtonTypes().setAll(albumOnly, alsoPhotos, cancel);
                    com.sytera.cullstack.util.ThemeUtil.apply(a);
                    Optional<ButtonType> choice = a.showAndWait();
                    // Closing the dialog without a choice is treated as cancel.
                    if (choice.isEmpty() || choice.get() == cancel) return;
                    alsoAssets = choice.get() == alsoPhotos;
                }
                final boolean deleteAssets = alsoAssets;
                // The deletes go back to the executor, since the service calls block.
                mc.executor.submit(() -> {
                    // Remove the photos first, and only then the collections.
                    if (deleteAssets) {
                        PhotosService.DeleteResult r = ps.deleteAssets(assetList);
                        // Cancelled or failed: the collections stay, so the user can retry cleanly.
                        if (!r.deleted()) {
                            if (!r.cancelled()) {
                                Platform.runLater(() -> mc.showError(Messages.t("error.photos_delete_failed")));
                            }
                            return;
                        }
                    }
                    int deleted = 0;
                    // Counts only the collections the service reports as deleted.
                    for (String id : albumIds) if (ps.deleteAlbum(id)) deleted++;
                    final int d = deleted;
                    Platform.runLater(() -> {
                        mc.climbOutOfDeletedPhotosCollections(albumIds);
                        for (String id : albumIds) mc.tree.refreshPhotosNodeContaining(id);
                        mc.showStatusMessage(Messages.t("photos.albums_deleted", d));
                    });
                });
            });
        });
    }

    /** "New Album…" / "New Folder…" for a Photos pane: the parent comes from
     *  {@code photosNewAlbumParent}, and the pane reloads its Photos path after creation. */
    void handleNewPhotosAlbum(PaneState requester, boolean folder) {
        String parentId = mc.photosNewAlbumParent(requester);
        log.error("[photos] new " + (folder ? "folder" : "album")
                + " from GRID pane " + requester.id
                + " remotePath=" + requester.remotePath + " -> parent=" + parentId);
        handleNewPhotosCollection(parentId, folder, () -> mc.loadPhotosPath(requester, requester.remotePath));
    }

    /** Creates a Photos ALBUM or FOLDER inside {@code parentId} (null = top level), prompting for the name. {@code onCreated} runs after a successful create so the caller can re-render its host pane. */
    void handleNewPhotosCollection(String parentId, boolean folder, Runnable onCreated) {
        TextInputDialog dlg = new TextInputDialog(
                Messages.t(folder ? "photos.new_folder.default" : "photos.new_album.default"));
        dlg.initOwner(com.sytera.cullstack.ui.Dialogs.activeWindow());
        dlg.setTitle(Messages.t(folder ? "photos.new_folder.title" : "photos.new_album.title"));
        dlg.setHeaderText(Messages.t(folder ? "photos.new_folder.header" : "photos.new_album.header"));
        dlg.setContentText(Messages.t("dialog.profile.name"));
        dlg.showAndWait().ifPresent(raw -> {
            String name = raw == null ? "" : raw.trim();
            // A blank or cancelled name creates nothing.
            if (name.isEmpty()) return;
            String parent = parentId;
            log.error("[photos] creating " + (folder ? "folder" : "album") + " '" + name
                    + "' parent=" + (parent == null ? "TOP LEVEL" : parent));
            mc.executor.submit(() -> {
                String id = folder
                        ? PhotosService.getShared().createFolder(name, parent)
                        : PhotosService.getShared().createAlbum(name, parent);
                Platform.runLater(() -> {
                    if (id == null) {
                        mc.showError(Messages.t("photos.new_album.failed", name));
                        return;
                    }
                    if (onCreated != null) onCreated.run();
                    mc.tree.refreshPhotosNode(parent); // refresh the parent to surface it
                    mc.showStatusMessage(Messages.t("photos.new_album.created", name)
                            + (parent == null ? "  (top level)" : "  (inside folder)"));
                });
            });
        });
    }

    /**
     * Duplicates one Photos asset: the asset is exported to a temp file, imported as a fresh
     * asset, then the original's attributes are copied onto it.
     * Throws IOException when the import yields no asset.
     */
    void duplicatePhotosAsset(FileItem item) throws java.io.IOException {
        String assetId = item.getPhotosAssetId();
        if (assetId == null || assetId.isBlank()) return;
        PhotosService photos = PhotosService.getShared();
        String name = item.getName() == null ? "photo" : item.getName();
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot: "a.HEIC" gives ".HEIC". A name without one, or with only a
        // leading dot like ".x", gets ".bin".
        String ext = dot > 0 ? name.substring(dot) : "";
        java.io.File tmp = java.io.File.createTempFile("photos-dup-", ext.isEmpty() ? ".bin" : ext);
        try {
            photos.exportToFile(assetId, tmp);
            java.util.List<String> pathed = photos.importFiles(java.util.List.of(tmp));
            // Only the first imported id is used as the copy.
            String copyId = pathed.isEmpty() ? null : pathed.get(0);
            if (copyId == null) {
                throw new java.io.IOException(Messages.t("error.photos_no_accept_duplicate", name));
            }
            photos.copyAssetAttributes(assetId, copyId);
        } finally {
            tmp.delete(); // deletes the temp only; the Photos asset lives on
        }
    }

    /** Deletes Photos assets by their asset ids off the FX thread. A cancel in Photos is silent; {@code onDeleted} runs with the count after a successful delete. */
    private void deletePhotosAssets(List<FileItem> photoItems, IntConsumer onDeleted) {
        // When the service is unavailable the call returns silently. onDeleted is not called.
        if (!PhotosService.isAvailable()) return;
        List<String> assetIds = photoItems.stream()
                .map(FileItem::getPhotosAssetId)
                .filter(id -> id != null && !id.isBlank())
                .toList();
        if (assetIds.isEmpty()) return;
        mc.executor.submit(() -> {
            // Off the FX thread: the call blocks until Photos answers.
            PhotosService.DeleteResult result = PhotosService.getShared().deleteAssets(assetIds);
            Platform.runLater(() -> {
                if (result.cancelled()) return; // user said no at Photos' own prompt; silence is correct
                if (!result.deleted()) {
                    mc.showError(Messages.t("error.photos_delete_failed"));
                    return;
                }
                mc.showStatusMessage(Messages.t("status.photos_deleted", result.count()));
                mc.refreshBothPanes();
                if (onDeleted != null) onDeleted.accept(result.count());
            });
        });
    }

    void deleteItems(List<FileItem> items, IntConsumer onAllDeleted) {
        deleteItems(items, onAllDeleted, true);
    }

    // ---------- Trash (local and remote) ----------

    /** Puts back ONE local item from a trash onto its original path. If the original parent folder is gone it asks to recreate the path; if that path is occupied it asks whether to replace it. Runs off the FX thread, then sweeps the trash root if it is now empty. */
    void restoreFromTrash(TrashService.Entry entry) {
        if (entry == null) return;
        // Both questions are asked on the FX thread before any work starts. Declining either one
        // aborts the restore.
        boolean createParents = false;
        if (TrashService.originalParentMissing(entry)) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_missing_header", entry.name()),
                    Messages.t("trash.restore_missing_body", entry.originalPath()))) return;
            createParents = true;
        }
        boolean overwrite = false;
        if (TrashService.originalPathOccupied(entry)) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_occupied_header", entry.name()),
                    Messages.t("trash.restore_occupied_body"))) return;
            overwrite = true;
        }
        final boolean doRecreate = createParents;
        final boolean doOverwrite = overwrite;
        mc.executor.submit(() -> {
            try {
                // The flags match the answers above: recreate missing parents and replace an
                // occupied path.
                File restored = TrashService.restore(entry, doRecreate, doOverwrite);
                Platform.runLater(() -> mc.showStatusMessage(Messages.t(
                        "trash.restored_status", restored.getName(), restored.getParent())));
                // Sweep the restored item's trash root if this restore left it empty.
                removeEmptyTrashes(java.util.List.of(entry.root()), null, java.util.List.of());
            } catch (Exception e) {
                Platform.runLater(() -> mc.showError(
                        Messages.t("trash.restore") + ": " + e.getMessage()));
            }
        });
    }

    /** Permanently empties ONE volume's trash, or every known local trash when {@code root} is null (off the FX thread), then sweeps the emptied roots. */
    void emptyTrash(TrashService.TrashRoot root) {
        java.util.List<TrashService.TrashRoot> roots = root != null
                ? java.util.List.of(root)
                : TrashService.knownRoots(MainController.listMountedVolumes());
        int total = 0;
        long totalBytes = 0;
        for (TrashService.TrashRoot r : roots) {
            // Counting and sizing run on the calling thread before the confirmation.
            total += TrashService.itemCount(r);
            for (TrashService.Entry e : TrashService.deletionRoots(r)) totalBytes += Math.max(0L, e.size());
        }
        if (total == 0) {
            mc.showStatusMessage(Messages.t("trash.already_empty"));
            return;
        }
        if (!mc.showConfirmDialog(Messages.t("trash.empty"),
                Messages.t("trash.empty_header", total),
                Messages.t("trash.empty_body", humanSize(totalBytes)))) return;
        // No root empties every known volume's trash; a given root empties just that one.
        final java.util.List<TrashService.TrashRoot> finalRoots = roots;
        mc.executor.submit(() -> {
            java.io.IOException firstError = null;
            for (TrashService.TrashRoot r : finalRoots) {
                // empty returns its error instead of throwing. Every root is still tried, and only
                // the first error is shown.
                java.io.IOException e = TrashService.empty(r);
                if (firstError == null) firstError = e;
            }
            final java.io.IOException error = firstError;
            Platform.runLater(() -> {
                if (error != null) {
                    mc.showError(Messages.t("trash.empty") + ": " + error.getMessage());
                } else {
                    mc.showStatusMessage(Messages.t("trash.emptied_status"));
                }
            });
            // Sweep the emptied trash roots; removeEmptyTrashes moves panes
            // standing in them out first, then refreshes the tree.
            removeEmptyTrashes(finalRoots, null, java.util.List.of());
        });
    }

    /** Puts back ONE item (or a multi-selection) from a remote trash onto its recorded original path. The preflight for missing parents / occupied paths runs off the FX thread. */
    void restoreRemoteFromTrash(List<FileItem> items) {
        if (items == null || items.isEmpty()) return;
        FileItem anchor = items.get(0);
        // Every item is restored through the first item's adapter, so a batch must all come from
        // one backend and profile.
        RemoteAdapter adapter = mc.adapterFor(anchor);
        if (adapter == null) {
            mc.showError(Messages.t("trash.restore") + ": " + Messages.t("error.not_connected"));
            return;
        }
        // The batch is snapshotted, so later changes to the caller's list can't alter the restore.
        java.util.List<FileItem> batch = java.util.List.copyOf(items);
        // Run the preflight OFF the FX thread (it queries the backend); the confirm dialogs are raised once the facts are gathered.
        mc.executor.submit(() -> {
            TrashService.RestorePreflight pre = TrashService.restorePreflight(adapter, batch);
            Platform.runLater(() -> askThenRestoreRemote(adapter, batch, pre));
        });
    }

    /** The confirm-and-restore half of {@link #restoreRemoteFromTrash}, run on the FX thread once {@link TrashService#restorePreflight} has gathered the facts. Confirms a missing PARENT (recreate it) and/or an OCCUPIED path (overwrite it) up front, like the local restore, then restores each item off the FX thread and sweeps the trash root. */
    private void askThenRestoreRemote(RemoteAdapter adapter, java.util.List<FileItem> items,
                                      TrashService.RestorePreflight pre) {
        FileItem anchor = items.get(0);
        boolean createParents = false;
        boolean overwrite = false;
        // One confirmation covers the whole batch, worded after the first item.
        if (pre.anyMissingParent()) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_missing_header", anchor.getName()),
                    Messages.t("trash.restore_missing_body", TrashService.originalPathOf(anchor)))) return;
            createParents = true;
        }
        if (pre.anyOccupied()) {
            if (!mc.showConfirmDialog(Messages.t("trash.restore"),
                    Messages.t("trash.restore_occupied_header", anchor.getName()),
                    Messages.t("trash.restore_occupied_body"))) return;
            overwrite = true;
        }
        final boolean doRecreate = createParents;
        final boolean doOverwrite = overwrite;
        mc.executor.submit(() -> {
            // The trash root these items sit in, for the sweep below.
            TrashService.TrashRoot root = TrashService.remoteTrashRootContaining(anchor);
            int ok = 0;
            java.util.List<String> failures = new java.util.ArrayList<>();
            String lastRestored = null;
            for (FileItem it : items) {
                try {
                    lastRestored = TrashService.restoreRemote(adapter, it, doRecreate, doOverwrite);
                    ok++;
                } catch (Exception ex) {
                    failures.add(it.getName() + ": " + ex.getMessage());
                }
            }
            final int okFinal = ok;
            final String last = lastRestored;
            Platform.runLater(() -> {
                if (!failures.isEmpty()) {
                    mc.showError(Messages.t("error.some_deletions_failed",
                            String.join("\n", failures)));
                } else if (last != null) {
                    mc.showStatusMessage(Messages.t("trash.restored_status",
                            items.get(0).getName(), TrashService.parentOf(last)));
                }
            });
            // The sweep runs only when something was restored.
            if (okFinal > 0) {
                removeEmptyTrashes(java.util.List.of(), adapter,
                        root == null ? java.util.List.of() : java.util.List.of(root));
            }
        });
    }

    /** Empties every known local trash and the trashes of every connected remote
     *  backend in one confirmed action. Local trashes are emptied on one task,
     *  each remote backend on its own; the emptied roots are then swept via
     *  {@link #removeEmptyTrashes}. */
    void emptyAllTrash() {
        java.util.List<TrashService.TrashRoot> roots =
                TrashService.knownRoots(MainController.listMountedVolumes());
        int total = 0;
        long totalBytes = 0;
        for (TrashService.TrashRoot r : roots) {
            total += TrashService.itemCount(r);
            for (TrashService.Entry e : TrashService.deletionRoots(r)) totalBytes += Math.max(0L, e.size());
        }
        java.util.List<RemoteAdapter> remotes = mc.allRemoteAdapters();
        // Confirm whenever there is local trash or any connected remote backend.
        if (total == 0 && remotes.isEmpty()) {
            mc.showStatusMessage(Messages.t("trash.already_empty"));
            return;
        }
        String header = Messages.t(remotes.isEmpty()
                ? "trash.empty_all_header_local" : "trash.empty_all_header");
        // Remote sizes are never counted, so with no local bytes the body omits a size.
        String body = totalBytes > 0
                ? Messages.t("trash.empty_all_body", humanSize(totalBytes))
                : Messages.t("trash.empty_all_body_nosize");
        if (!mc.showConfirmDialog(Messages.t("trash.empty"), header, body)) return;
        java.util.List<TrashService.TrashRoot> allRoots = roots;
        // Local volumes.
        mc.executor.submit(() -> {
            for (TrashService.TrashRoot r : allRoots) {
                java.io.IOException err = TrashService.empty(r);
                if (err != null) {
                    Platform.runLater(() -> mc.showError(Messages.t("trash.empty") + ": " + err.getMessage()));
                }
            }
            removeEmptyTrashes(allRoots, null, java.util.List.of());
        });
        // Each remote: find its trash roots and empty them off the FX thread.
        // Failures are shown, not silenced.
        for (RemoteAdapter ra : remotes) {
            // One task per backend, so a slow backend doesn't hold up the others. Each backend's
            // errors are shown with its name.
            mc.executor.submit(() -> {
                java.util.List<TrashService.TrashRoot> remoteRoots =
                        TrashService.remoteTrashRoots(ra);
                for (TrashService.TrashRoot r : remoteRoots) {
                    try {
                        TrashService.emptyRemote(ra, r);
                    } catch (Exception e) {
                        Platform.runLater(() -> mc.showError(Messages.t("trash.empty")
                                + " (" + ra.backendName() + "): " + e.getMessage()));
                    }
                }
                removeEmptyTrashes(java.util.List.of(), ra, remoteRoots);
            });
        }
    }

    /** Empties ONLY the remote trash containing {@code seedFile}, confirming
     *  first. Runs off the FX thread behind the activity indicator: the root's
     *  "files" and "info" subtrees are counted first so the bar shows a real
     *  fraction, and cancellation is passed into the emptying loop; a
     *  cancelled empty is reported with the number removed. */
    void emptyRemoteTrash(FileItem seedFile) {
        if (seedFile == null) return;
        RemoteAdapter adapter = mc.adapterFor(seedFile);
        if (adapter == null) {
            mc.showError(Messages.t("trash.empty_not_connected"));
            return;
        }
        TrashService.TrashRoot root = TrashService.remoteTrashRootContaining(seedFile);
        if (root == null) {
            mc.showError(Messages.t("trash.empty_no_root"));
            return;
        }
        if (!mc.showConfirmDialog(Messages.t("trash.empty"),
                Messages.t("trash.empty_header_remote", adapter.backendName()),
                Messages.t("trash.empty_body_remote"))) return;
        BackgroundActivity act = mc.beginActivity(
                Messages.t("activities.emptying", root.label()));
        AtomicBoolean cancelled = new AtomicBoolean(false);
        act.setOnCancel(() -> cancelled.set(true));
        AtomicInteger done = new AtomicInteger();
        mc.executor.submit(() -> {
            String error = null;
            boolean wasCancelled = false;
            try {
                long total = 0;
                // Both subtrees are counted. A failed count adds nothing, and a total of 0 shows
                // the bar as indeterminate (-1).
                for (String sub : new String[]{"files", "info"}) {
                    try {
                        total += RemoteCopy.count(adapter, root.trashPath() + "/" + sub,
                                cancelled::get)[0];
                    } catch (java.io.IOException ignore) {
                        // Counting failure leaves the bar indeterminate;
                        // the emptying reports its own errors anyway.
                    }
                }
                final long totalFinal = total;
                TrashService.emptyRemote(adapter, root, cancelled::get, n -> {
                    int d = done.incrementAndGet();
                    // The fraction is done over counted entries. For example, 30 of 120 gives
                    // 0.25.
                    act.update(totalFinal > 0 ? (double) d / totalFinal : -1,
                            Messages.t("activities.cache_build_progress", d, totalFinal));
                });
            } catch (Transfers.Cancelled c) {
                wasCancelled = true;
            } catch (Exception e) {
                error = e.getMessage();
            } finally {
                // The indicator finishes on success, cancel and error alike.
                act.finish();
            }
            final boolean cancelledFinal = wasCancelled;
            final String errFinal = error;
            Platform.runLater(() -> {
                if (cancelledFinal) {
                    // A cancelled empty reports how many entries were removed before it stopped.
                    mc.showStatusMessage(Messages.t("trash.empty_cancelled", done.get()));
                } else if (errFinal != null) {
                    mc.showError(Messages.t("trash.empty") + ": " + errFinal);
                } else {
                    mc.showStatusMessage(Messages.t("trash.emptied_status"));
                }
            });
            // Sweep in every case; only a removable root is removed.
            removeEmptyTrashes(java.util.List.of(), adapter, java.util.List.of(root));
        });
    }

    /** Removes the given trash roots once they are empty (local roots that are empty directories,
     *  remote roots that {@link TrashService#removableWhenEmpty} allows). Any pane standing inside
     *  a root about to go has its trash overview reopened first; the removal runs off the FX thread,
     *  and the folder tree and current view are refreshed afterwards. */
    private void removeEmptyTrashes(java.util.List<TrashService.TrashRoot> localRoots,
                                    RemoteAdapter remoteAdapter,
                                    java.util.List<TrashService.TrashRoot> remoteRoots) {
        java.util.List<TrashService.TrashRoot> candidates = new java.util.ArrayList<>();
        for (TrashService.TrashRoot r : localRoots) {
            // Null roots and roots whose folder is already gone are ignored.
            if (r != null && r.dir().isDirectory() && TrashService.isEmpty(r)) {
                candidates.add(r);
            }
        }
        for (TrashService.TrashRoot r : remoteRoots) {
            if (TrashService.removableWhenEmpty(remoteAdapter, r)) {
                candidates.add(r);
            }
        }
        Runnable rebuild = () -> {
            mc.tree.rebuildFolderTree();
            mc.refreshCurrentView();
        };
        // The tree and view are still rebuilt when nothing is removed, so they reflect the emptied
        // trash.
        if (candidates.isEmpty()) {
            Platform.runLater(rebuild);
            return;
        }
        Platform.runLater(() -> {
            // Panes are moved out on the FX thread before the removal is queued, so no pane is
            // left showing a deleted folder.
            for (PaneState pane : new PaneState[]{mc.pane1, mc.pane2}) {
                if (pane != null && pane.virtualView == null
                        && candidates.stream().anyMatch(r -> standsIn(pane, r))) {
                    mc.tree.reopenTrashOverview(pane);
                }
            }
            mc.executor.submit(() -> {
                for (TrashService.TrashRoot r : candidates) {
                    if (r.isLocal()) {
                        TrashService.removeIfEmpty(r);
                    } else {
                        TrashService.removeRemoteIfEmpty(remoteAdapter, r);
                    }
                }
                Platform.runLater(rebuild);
            });
        });
    }

    /** True when the pane shows the trash root itself or a folder inside it, on the root's own source. */
    private static boolean standsIn(PaneState state, TrashService.TrashRoot root) {
        if (root.isLocal()) {
            if (state.remoteType == null && state.getSourceDir() != null) {
                String panePath = state.getSourceDir().getAbsolutePath();
                String trashPath = root.dir().getAbsolutePath();
                // The separator is appended so that a sibling sharing the prefix doesn't match.
                // For example, "/v/.trash2" must not count as inside "/v/.trash".
                return panePath.equals(trashPath) || panePath.startsWith(trashPath + File.separator);
            }
            return false;
        }
        if (state.remoteType != null && Objects.equals(state.remoteProfileId, root.profileId())) {
            String panePath = TrashService.normalisePath(state.remotePath);
            String trashPath = TrashService.normalisePath(root.trashPath());
            // The same prefix rule as the local case, on normalised remote paths joined with '/'.
            return panePath.equals(trashPath) || panePath.startsWith(trashPath + "/");
        }
        return false;
    }

    /** Human-readable byte count for the confirm body — "128 MB" / "3.0 GB". */
    private static String humanSize(long bytes) {
        // Worked values: 1536 gives "1 KB" (integer division), 5,000,000 gives "4.8 MB" and 3 GiB
        // gives "3.00 GB". String.format uses the default locale, so the decimal mark can be a
        // comma.
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Items whose delete found no usable trash: offers to delete them permanently instead. */
    private void offerPermanentWhereTrashIsUnavailable(List<FileItem> units, String location, IntConsumer onAllDeleted) {
        // With no location given, a generic "here" text fills the header.
        String place = (location == null || location.isEmpty()) ? Messages.t("trash.unavailable_here") : location;
        if (!mc.showConfirmDialog(Messages.t("common.delete"),
                Messages.t("trash.unavailable_header", place),
                Messages.t("trash.unavailable_body", units.size()))) {
            // Declined: nothing deleted, but redraw so the view is current.
            if (onAllDeleted != null) onAllDeleted.accept(0);
            else mc.refreshCurrentView();
            return;
        }
        // The batch is snapshotted before the task is queued.
        List<FileItem> batch = List.copyOf(units);
        mc.executor.submit(() -> {
            int ok = 0;
            List<String> failures = new java.util.ArrayList<>();
            for (FileItem item : batch) {
                try {
                    if (item.isLocal()) {
                        // true asks for a permanent delete.
                        mc.fileOps.delete(item.getLocalFile(), true);
                    } else {
                        RemoteAdapter ra = mc.adapterFor(item);
                        // Without a connection the item is listed as failed, and the rest carry
                        // on.
                        if (ra == null) { failures.add(item.getName() + ": " + Messages.t("error.not_connected")); continue; }
                        ra.deleteFile(RemoteBackends.pathOf(item));
                    }
                    ok++;
                } catch (Exception ex) {
                    failures.add(item.getName() + ": " + ex.getMessage());
                }
            }
            final int okFinal = ok;
            Platform.runLater(() -> {
                if (!failures.isEmpty()) {
                    mc.showError(Messages.t("error.some_deletions_failed", String.join("\n", failures)));
                }
                if (onAllDeleted != null) onAllDeleted.accept(okFinal);
                else mc.refreshCurrentView();
            });
        });
    }

    /** Deletes local, WebDAV, SFTP, Dropbox and OneDrive items (multi-select aware); Photos items take their own paths. One confirmation covers the whole batch, and the
     *  file-system work runs off the FX thread so big batches don't freeze the UI.
     *  {@code onAllDeleted} gets the number deleted on the FX thread.
     */
    void deleteItems(List<FileItem> items, IntConsumer onAllDeleted, boolean showConfirm) {
        if (items == null || items.isEmpty()) return;
        if (mc.blockedOffline(items)) return;
        // Bucket by source. Photos assets and collections take their own
        // paths; Google Photos items are skipped.
        List<FileItem> locals = new ArrayList<>();
        List<FileItem> webdavs = new ArrayList<>();
        List<FileItem> sftps = new ArrayList<>();
        List<FileItem> dropboxes = new ArrayList<>();
        List<FileItem> oneDrives = new ArrayList<>();
        List<FileItem> photos = new ArrayList<>();
        List<FileItem> photosColls = new ArrayList<>();
        for (FileItem item : items) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            // The collection test comes first, because a Photos collection is also a Photos item.
            // Google Photos items are left out entirely.
            if (item.isPhotos() && item.isDirectory()) photosColls.add(item);
            else if (item.isPhotos()) photos.add(item);
            else if (item.isGooglePhotos()) continue;
            else if (item.isLocal()) locals.add(item);
            else if (item.isWebDAV()) webdavs.add(item);
            else if (item.isSFTP()) sftps.add(item);
            else if (item.isDropbox()) dropboxes.add(item);
            else if (item.isOneDrive()) oneDrives.add(item);
        }
        // Photos collections confirm and delete on their own path.
        if (!photosColls.isEmpty()) deletePhotosAlbums(photosColls);
        // Photos assets are deleted through PhotosService.
        if (!photos.isEmpty()) deletePhotosAssets(photos, onAllDeleted);
        int total = locals.size() + webdavs.size() + sftps.size() + dropboxes.size() + oneDrives.size();
        if (total == 0) return; // nothing left besides Photos — its own path owned the outcome

        String headerVerb;
        String header;
        String body;
        boolean isRemote = !webdavs.isEmpty() || !sftps.isEmpty()
                || !dropboxes.isEmpty() || !oneDrives.isEmpty();
        // Trash is offered only when permanent delete is off and every item can be trashed.
        boolean permanent = com.sytera.cullstack.util.AppPreferences.isPermanentDelete();
        // Trash is offered only when every item in the call can be trashed.
        boolean trash = !permanent && TrashService.allCanBeTrashed(items);
        headerVerb = Messages.t(trash ? "common.move_to_trash" : "common.delete");
        if (total == 1) {
            // Exactly one item remains in the buckets; this picks whichever bucket holds it.
            FileItem only = !locals.isEmpty() ? locals.get(0)
                    : !webdavs.isEmpty() ? webdavs.get(0)
                    : !sftps.isEmpty() ? sftps.get(0)
                    : !dropboxes.isEmpty() ? dropboxes.get(0)
                    : oneDrives.get(0);
            if (isRemote) {
                // Name the backend so the user can see which connection the item lives on.
                String src = RemoteBackends.backendName(only.getSource());
                header = Messages.t("delete.confirm_remote_header",
                        headerVerb, only.getName(), src);
                body = Messages.t(trash
                                ? (only.isDirectory() ? "delete.body_trash_folder"
                                                      : "delete.body_trash_file")
                                : "delete.body_permanent");
                if (only.isDirectory()) {
                    body = body + "\n\n" + Messages.t("delete.remote_folder_contents");
                }
            } else if (only.isDirectory()) {
                header = Messages.t("delete.confirm_folder_header", headerVerb, only.getName());
                body = Messages.t(trash ? "delete.body_trash_folder"
                                        : "delete.body_permanent");
            } else {
                header = Messages.t("delete.confirm_file_header", headerVerb, only.getName());
                body = Messages.t(trash ? "delete.body_trash_file"
                                        : "delete.body_permanent");
            }
        } else {
            header = Messages.t("delete.confirm_batch_header", headerVerb, total);
            body = Messages.t(trash ? "delete.body_trash_batch" : "delete.body_permanent");
        }

        // Only local items are checked for hidden contents.
        String hiddenWarning = mc.hiddenContentsDeleteWarning(locals);
        if (hiddenWarning != null) body = body + "\n\n" + hiddenWarning;
        // With showConfirm false the delete runs without asking.
        if (showConfirm && !mc.showConfirmDialog(headerVerb, header, body)) return;

        // Work is off the FX thread. Dispatch each item to its backend's deleteFile.
        mc.executor.submit(() -> {
            // Also delete companion files alongside the items being deleted.
            Set<FileItem> deleted = new java.util.HashSet<>(companionsToDelete(items));
            // Companions the user selected themselves are already in the buckets.
            deleted.removeIf(co -> items.stream().anyMatch(it -> it != null && StableKey.of(it).equals(StableKey.of(co))));
            for (FileItem co : deleted) {
                if (co.isLocal()) locals.add(co);
                else if (co.isWebDAV()) webdavs.add(co);
                else if (co.isSFTP()) sftps.add(co);
                else if (co.isDropbox()) dropboxes.add(co);
                else if (co.isOneDrive()) oneDrives.add(co);
            }
            // Pre-scan item weight (files under a selected folder) so a
            // recursive remote/local folder delete can drive an accurate 0–100%
            // bar. Best-effort (a failed count just leaves that folder counted
            // as one item). Only the permanent path counts; soft deletes skip
            // the counting cost entirely.
            java.util.Map<FileItem, Integer> weights = new java.util.HashMap<>();
            // Only the original items are weighted. Companions added above count one tick each
            // through begin/end.
            int totalUnits = 0;
            for (FileItem it : items) {
                int w = 1;
                if (permanent && it.isDirectory()) {
                    try {
                        if (it.isLocal() && it.getLocalFile() != null) {
                            try (var s = java.nio.file.Files.walk(it.getLocalFile().toPath())) {
                                // A folder weighs its regular-file count: 40 files weigh 40, and
                                // an empty folder weighs 1.
                                w = (int) Math.max(1, s.filter(java.nio.file.Files::isRegularFile).count());
                            }
                        } else if (it.isRemote()) {
                            RemoteAdapter ra = mc.adapterFor(it);
                            String p = RemoteBackends.pathOf(it);
                            if (ra != null && p != null) {
                                Platform.runLater(() -> mc.showStatusMessage(
                                        Messages.t("status.duplicate_scanning", it.getName())));
                                w = (int) Math.max(1, com.sytera.cullstack.service.RemoteCopy.count(
                                        ra, p, () -> false)[0]);
                            }
                        }
                    } catch (Exception ignored) {
                        w = 1; // unmeasurable folder = 1
                    }
                }
                weights.put(it, w);
                totalUnits += w;
            }
            final MainController.FileOpProgressDialog dlg = newDialogOnFx(
                    Messages.t("progress.deleting").replace("…", ""),
                    Math.max(totalUnits, total), 0);
            mc.guardProgress(dlg, () -> {
                List<String> failures = new ArrayList<>();
                List<FileItem> trashUnavailable = new ArrayList<>();
                String unavailableLocation = null;
                int ok = 0;
                // Local filesystem removals go first.
                if (!locals.isEmpty()) {
                    for (FileItem item : locals) {
                        if (dlg.isCancelled()) break;
                        File file = item.getLocalFile();
                        if (file == null) continue;
                        final int localTok = dlg.beginFile(file.getName(), 0);
                        try {
                            mc.fileOps.delete(file, permanent);
                            ImageService.releaseThumbs(item);
                            // A weighted local folder counted its descendants
                            // above — fold them into the done count (w-1) so it
                            // drives the % and ETA. Plain files add nothing.
                            Integer lw = weights.get(item);
                            // Begin/end ticks the folder once. The w - 1 added here brings it to
                            // its full weight. For example, a folder of 40 files ticks 1 + 39 =
                            // 40.
                            if (lw != null && lw > 1) dlg.addDoneFiles(lw - 1);
                            // Companion files were added to the buckets but are never counted as
                            // successes. The count passed on reflects only what the user chose.
                            if (!deleted.contains(item)) ok++;
                        } catch (TrashService.TrashUnavailableException tue) {
                            trashUnavailable.add(item);
                            // The first location that refused a trash names the place in the later
                            // offer.
                            if (unavailableLocation == null) unavailableLocation = tue.location;
                        } catch (Exception e) {
                            failures.add(file.getName() + ": " + e.getMessage());
                        } finally {
                            // Tick the bar off once the file is processed (ok
                            // or failed) so the dialog stays accurate on big batches.
                            dlg.endFile(localTok, 0);
                        }
                    }
                }
                // Remote backends are handled in one loop.
                List<FileItem> remotes = new ArrayList<>();
                remotes.addAll(webdavs);
                remotes.addAll(sftps);
                remotes.addAll(dropboxes);
                remotes.addAll(oneDrives);
                for (FileItem item : remotes) {
                    if (dlg.isCancelled()) break;
                    RemoteAdapter ra = mc.adapterFor(item);
                    String label = RemoteBackends.backendName(item.getSource());
                    if (ra == null) {
                        failures.add(label + " " + item.getName() + ": " + Messages.t("error.not_connected"));
                        continue;
                    }
                    final int remoteTok = dlg.beginFile(item.getName(), 0);
                    try {
                        // Soft delete into a managed trash where the backend needs one;
                        // otherwise a folder on a backend without native folder delete
                        // is deleted tree-wise, and anything else with a single delete.
                        if (!permanent && TrashService.needsManagedTrash(item.getSource())) {
                            TrashService.trashRemote(ra, item);
                        } else if (item.isDirectory() && !ra.deletesFoldersNatively()) {
                            TrashService.deleteRemoteTree(ra, RemoteBackends.pathOf(item),
                                    dlg::isCancelled, d -> dlg.addDoneFiles(1));
                            // The folder's own begin/end tick is taken back here. The callback
                            // above has already ticked once per deleted file.
                            dlg.addDoneFiles(-1); // the folder itself is counted via its files
                        } else {
                            ra.deleteFile(RemoteBackends.pathOf(item));
                            // Drive the progress % by the folder's file count.
                            Integer w = weights.get(item);
                            // With weight w, the single delete credits w - 1 on top of its own
                            // tick.
                            if (w != null && w > 1) dlg.addDoneFiles(w - 1);
                        }
                        ImageService.releaseThumbs(item);
                        if (!deleted.contains(item)) ok++;
                    } catch (TrashService.TrashUnavailableException tue) {
                        // No trash here: offered for permanent delete afterwards.
                        trashUnavailable.add(item);
                        if (unavailableLocation == null) unavailableLocation = tue.location;
                    } catch (Exception e) {
                        failures.add(label + " " + item.getName() + ": " + e.getMessage());
                    } finally {
                        dlg.endFile(remoteTok, 0);
                    }
                }
                final int okFinal = ok;
                final String unavailableLocationFinal = unavailableLocation;
                log.debug("[delete] ok=" + ok + " failures=" + failures.size()
                        + " backends: locals=" + locals.size() + " webdavs=" + webdavs.size()
                        + " sftps=" + sftps.size() + " dropboxes=" + dropboxes.size()
                        + " onedrives=" + oneDrives.size());
                Platform.runLater(() -> {
                    dlg.close();
                    if (!failures.isEmpty()) {
                        // Cap the list — a big batch can fail wholesale and an
                        // uncapped join draws the error alert far taller than
                        // the screen.
                        int shown = Math.min(8, failures.size());
                        StringBuilder detail = new StringBuilder();
                        for (int i = 0; i < shown; i++) {
                            if (i > 0) detail.append('\n');
                            detail.append(failures.get(i));
                        }
                        if (failures.size() > shown) {
                            detail.append('\n')
                                  .append(Messages.t("error.and_n_more", failures.size() - shown));
                        }
                        mc.showError(Messages.t("error.some_deletions_failed", detail.toString()));
                    }
                    // When some items had no trash, the offer receives the callback. The caller
                    // then hears only the offer's count, not okFinal.
                    if (!trashUnavailable.isEmpty()) {
                        offerPermanentWhereTrashIsUnavailable(trashUnavailable, unavailableLocationFinal, onAllDeleted);
                    } else if (onAllDeleted != null) {
                        onAllDeleted.accept(okFinal);
                    } else {
                        mc.refreshCurrentView();
                    }
                    boolean anyRemote = !webdavs.isEmpty() || !sftps.isEmpty()
                            || !dropboxes.isEmpty() || !oneDrives.isEmpty();
                    // A successful soft delete changes the trash; refresh its branch in the tree.
                    if (okFinal > 0 && !permanent) {
                        mc.tree.refreshTrashBranch(anyRemote);
                    }
                });
            });
        });
    }

    /** Would {@code files} fit on {@code destDir}'s filesystem? Asks the user
     *  when they might not; answers true when it can't tell (no usable-space
     *  figure, metadata failure). A same-volume move copies nothing, hence
     *  nothing to check. {@code totalBytes} comes from the pre-scan already
     *  done for the progress dialog. */
    private boolean confirmEnoughSpace(List<File> files, File destDir,
                                       long totalBytes, boolean isCopy) {
        try {
            // A total of 0 (nothing measured or an empty selection) skips the check.
            if (destDir == null || totalBytes <= 0) return true;
            // Same-volume renames move nothing, so there is nothing to run out of.
            if (!isCopy && sameFileStore(files, destDir)) return true;
            long free = destDir.getUsableSpace();
            // A usable-space figure of 0 or below is treated as unknown and lets the transfer go.
            // For example, 1 GB to write with the 64 MB margin needs at least 1088 MB free to pass
            // without asking.
            if (free <= 0 || free >= totalBytes + SPACE_MARGIN) return true;
            return mc.showConfirmDialog(Messages.t("space.title"),
                    Messages.t("space.header", destDir.getName()),
                    Messages.t("space.body", MainController.humanSize(totalBytes),
                            MainController.humanSize(free)));
        } catch (Exception ignore) {
            return true; // a metadata failure is not grounds to refuse a transfer
        }
    }

    /** Headroom kept free on the destination: 64 MB. */
    private static final long SPACE_MARGIN = 64L << 20;

    /** True when every source lives on the destination's filesystem
     *  (non-existent sources fall back to their parent directory).
     *  Any metadata failure answers false. */
    private static boolean sameFileStore(List<File> files, File destDir) {
        try {
            java.nio.file.FileStore dest = java.nio.file.Files.getFileStore(destDir.toPath());
            for (File f : files) {
                // A source that no longer exists is judged by its parent folder. With no parent,
                // the answer is false, so the space check runs.
                File probe = f.exists() ? f : f.getParentFile();
                if (probe == null) return false;
                // FileStore equality decides "same volume". A move across stores copies bytes and
                // needs the space check.
                if (!dest.equals(java.nio.file.Files.getFileStore(probe.toPath()))) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Companion files to delete along with {@code items}: all known companion extensions, kept when another visible media file still shares the stem. */
    List<FileItem> companionsToDelete(List<FileItem> items) {
        return companionsOf(items, Companions.EXTENSIONS, true);
    }

    /** Deletes the companions with extension {@code ext} of the given items, then refreshes both panes. */
    void removeCompanions(List<FileItem> items, String ext) {
        List<FileItem> companions = companionsOf(items, List.of(ext), false);
        if (companions.isEmpty()) return;
        deleteItems(companions, n -> mc.refreshBothPanes(), true);
    }

    /** Same-stem companion files (case-insensitive) of the given files whose extension is in {@code extensions}.
     *  With {@code keepIfOtherMedia}, an item's companions are left out when another visible media file
     *  with the same stem is not itself among {@code items}. Remote folders are listed once each. */
    List<FileItem> companionsOf(List<FileItem> items, List<String> extensions, boolean keepIfOtherMedia) {
        Set<String> selectedKeys = new HashSet<>();
        for (FileItem item : items) {
            // Keys of everything selected, so selected media sharing a stem don't count as "other
            // media" that would keep the companions.
            selectedKeys.add(StableKey.of(item));
        }
        Map<String, List<FileItem>> listings = new HashMap<>();
        Map<String, FileItem> found = new LinkedHashMap<>();
        for (FileItem item : items) {
            if (item == null || item.isDirectory() || item.isParentNav() || item.isHeader()
                    || !RemoteBackends.isWritable(item)) continue;
            List<FileItem> siblings;
            if (item.isLocal()) {
                File file = item.getLocalFile();
                // Local siblings come from a fresh directory listing for every item. They are not
                // cached like remote folders.
                File[] files = file != null && file.getParentFile() != null
                        ? file.getParentFile().listFiles() : null;
                siblings = files == null ? List.of() : Arrays.stream(files).map(FileItem::ofLocal).toList();
            } else {
                String parent = MainController.parentOfRemotePath(RemoteBackends.pathOf(item));
                // Remote folders are listed once per call. A failed listing is cached as an empty
                // list, so that item simply finds no companions.
                siblings = listings.computeIfAbsent(
                        StableKey.forPath(item.getSource(), item.getProfileId(), parent), key -> {
                    try {
                        RemoteAdapter adapter = mc.adapterFor(item);
                        return adapter == null ? List.of() : adapter.listFiles(parent);
                    } catch (Exception e) {
                        return List.of();
                    }
                });
            }
            String stem = Companions.stemOf(item.getName());
            boolean otherMedia = false;
            List<FileItem> matches = new ArrayList<>();
            for (FileItem sibling : siblings) {
                String name = sibling.getName();
                if (sibling.isDirectory() || name == null || !Companions.stemOf(name).equalsIgnoreCase(stem)) continue;
                if (Companions.isCompanion(name)) {
                    // extensionOf is lowercased before the lookup, so every entry in extensions
                    // must be lowercase, or it never matches.
                    if (extensions.contains(Companions.extensionOf(name).toLowerCase(Locale.ROOT))) {
                        matches.add(sibling);
                    }
                    continue;
                }
                if (MainController.isVisibleMediaFilename(name) && !selectedKeys.contains(StableKey.of(sibling))) {
                    otherMedia = true;
                }
            }
            // Another unselected media file with this stem still uses the companions, so they are
            // kept when keepIfOtherMedia is set.
            if (otherMedia && keepIfOtherMedia) continue;
            for (FileItem match : matches) {
                // putIfAbsent removes duplicates. Selecting "a.jpg" and "a.cr3" yields a shared
                // "a.xmp" once.
                found.putIfAbsent(StableKey.of(match), match);
            }
        }
        return new ArrayList<>(found.values());
    }

    void handleDelete(FileItem item) {
        handleDelete(item, true, null);
    }

    /** Deletes one item, then refreshes both panes and the item's parent in the tree; {@code afterDelete} runs when something was deleted. */
    void handleDelete(FileItem item, boolean showConfirm, Runnable afterDelete) {
        if (item == null) return;
        if (item.isLocal() && item.getLocalFile() != null) {
            File parentDir = item.getLocalFile().getParentFile();
            deleteItems(Collections.singletonList(item), n -> {
                // Deletes go through deleteItems, which filters and buckets the list. The parent
                // folder is captured before the delete, because the file's parent can't be read
                // from the tree refresh afterwards.
                mc.refreshBothPanes();
                if (parentDir != null) mc.tree.refreshTreeNodeFor(parentDir);
                if (n > 0 && afterDelete != null) afterDelete.run();
            }, showConfirm);
        } else if (item.isRemote()) {
            FileItem.Source source = item.getSource();
            String profileId = item.getProfileId();
            boolean refreshTree = RemoteBackends.isWritable(source) && profileId != null
                    && source != FileItem.Source.LOCAL;
            // The tree is refreshed only for items on writable backends that have a profile. The
            // parent path is computed before the delete.
            String parent = refreshTree
                    ? MainController.parentOfRemotePath(MainController.remotePathOf(item)) : null;
            deleteItems(Collections.singletonList(item), n -> {
                mc.refreshBothPanes();
                if (refreshTree) mc.tree.refreshRemoteTreeNode(source, profileId, parent);
                if (n > 0 && afterDelete != null) afterDelete.run();
            }, showConfirm);
        }
    }

    void handleRename(FileItem item) {
        if (item == null || item.isParentNav()) return;
        TextInputDialog dlg = new TextInputDialog(item.getName());
        dlg.initOwner(Dialogs.activeWindow());
        dlg.setTitle(Messages.t(item.isDirectory() ? "dialog.rename.title_folder" : "dialog.rename.title"));
        dlg.setHeaderText(Messages.t("dialog.rename.header", item.getName()));
        dlg.setContentText(Messages.t("dialog.rename.prompt"));
        dlg.showAndWait().ifPresent(newName -> mc.renameFromTableEdit(item, newName));
    }

    /** Renames a WebDAV/SFTP/Dropbox/OneDrive item in its own folder off the FX thread, carrying its ratings to the new key. */
    void renameRemoteItem(FileItem item, String newName) {
        String label;
        String oldPath;
        String keyPrefix;
        if (item.isWebDAV()) {
            // Without a connected service for the profile, the rename does nothing.
            if (mc.webDAVServices.get(item.getProfileId()) == null) return;
            label = "WebDAV";
            oldPath = item.getWebdavPath();
            keyPrefix = "webdav:";
        } else if (item.isSFTP()) {
            if (mc.sftpServices.get(item.getProfileId()) == null) return;
            label = "SFTP";
            oldPath = item.getSftpPath();
            keyPrefix = "sftp:";
        } else if (item.isDropbox()) {
            if (mc.dropboxServices.get(item.getProfileId()) == null) return;
            label = "Dropbox";
            oldPath = item.getDropboxPath();
            keyPrefix = "dropbox:";
        } else if (item.isOneDrive()) {
            if (mc.oneDriveServices.get(item.getProfileId()) == null) return;
            label = "OneDrive";
            oldPath = item.getOneDrivePath();
            keyPrefix = "onedrive:";
        } else {
            return;
        }
        // Trailing slash trimmed except on the root, as in duplicateRemote.
        String clean = oldPath.length() > 1 && oldPath.endsWith("/")
                ? oldPath.substring(0, oldPath.length() - 1) : oldPath;
        int slash = clean.lastIndexOf('/');
        // Examples: "/a/b.jpg" renamed "c.jpg" gives "/a/c.jpg", and "/b" gives "/c". A WebDAV
        // folder "/a/d/" keeps its slash: "/a/e/".
        String newPath = (slash > 0 ? clean.substring(0, slash) : "") + "/" + newName
                + (item.isDirectory() && item.isWebDAV() ? "/" : "");
        String oldKey = StableKey.of(item);
        mc.executor.submit(() -> {
            try {
                RemoteAdapter adapter = mc.adapterFor(item);
                if (adapter != null) adapter.moveFile(oldPath, newPath);
                // The new key has the form prefix + profile id + ":" + path, for example "sftp:" +
                // id + ":/a/c.jpg".
                String newKey = keyPrefix + item.getProfileId() + ":" + newPath;
                RatingsStore.get().carry(oldKey, newKey, item.isDirectory(), true);
                Platform.runLater(() -> {
                    mc.refreshBothPanes();
                    if (item.isDirectory()) {
                        // A renamed folder changes the tree under its parent, so that parent node
                        // is refreshed.
                        mc.tree.refreshRemoteTreeNode(item.getSource(), item.getProfileId(),
                                MainController.parentOfRemotePath(oldPath));
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> mc.showError(
                        Messages.t("error.rename_remote_failed", label, e.getMessage())));
            }
        });
    }

    /** New folder in the pane's location: a Photos folder, a remote folder, or a local folder. */
    void handleNewFolder(PaneState state) {
        if (!mc.paneAcceptsNewFolder(state)) return;
        if (state.remoteType == ConnectionProfile.Type.PHOTOS) {
            handleNewPhotosAlbum(state, true);
            return;
        }
        if (mc.isRemoteActive(state)) {
            mc.handleNewFolderRemote(state);
            return;
        }
        File dir = mc.destDirFor(state);
        if (dir == null) return;
        handleNewFolder(dir, () -> {
            // Pane 1 opens the folder through the main local-directory path, and pane 2 loads it
            // in place.
            if (state.id == 1) mc.openLocalDirectory(dir);
            else mc.loadIntoPane(dir, state);
            mc.tree.refreshTreeNodeFor(dir);
            if (mc.splitGridEnabled) {
                PaneState other = state.id == 1 ? mc.pane2 : mc.pane1;
                // In split view the other pane reloads too, because it may show the same folder.
                if (other != null) mc.reloadPaneInPlace(other);
            }
        });
    }

    /** Prompts for a name and creates a uniquely named folder in {@code dir}; {@code onCreated} runs on success. */
    void handleNewFolder(File dir, Runnable onCreated) {
        if (dir == null || !dir.isDirectory()) return;
        TextInputDialog dlg = new TextInputDialog("New Folder");
        dlg.initOwner(Dialogs.activeWindow());
        dlg.setTitle(Messages.t("dialog.new_folder.title"));
        dlg.setHeaderText("Create folder in " + dir.getName());
        dlg.setContentText(Messages.t("dialog.new_folder.prompt"));
        dlg.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            // uniqueChildDir avoids an existing name. A mkdir that returns false, with no
            // exception, shows the error.
            if (MainController.uniqueChildDir(dir, name.trim()).mkdir()) {
                if (onCreated != null) onCreated.run();
            } else {
                mc.showError(Messages.t("error.could_not_create_folder"));
            }
        });
    }
}
