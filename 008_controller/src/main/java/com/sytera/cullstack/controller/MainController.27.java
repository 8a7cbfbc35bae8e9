/*
 * Copies or moves the user's selected files to a chosen folder and opens a side-by-side comparison
 * of selected images. A batch first keeps only transferable items and asks for a destination.
 * Local files headed for a local folder then go through copyOrMoveFiles, and everything else goes
 * through transferItemsRemoteAware. copyOrMoveFiles filters out invalid items, pre-scans sizes,
 * and uses the shared executor to coordinate a four-thread pool that runs processFileOp per item;
 * conflict prompts are serialized through a shared lock and policy, and progress feeds one dialog.
 * When every item finishes, the UI thread closes the dialog and refreshes panes and tree nodes.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.CompareView;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {
    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    /**
     * Shared pool used for compare resolution, for coordinating batches, and handed to
     * CompareView; its threads are daemons so they never keep the JVM alive on exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Fallback folder for seeding the destination picker when the source pane reports no source
     * directory.
     */
    private File currentLocalDir;
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    /**
     * When true, compare candidates come from both panes, and a finished file operation reloads
     * the other pane as well.
     */
    private boolean splitGridEnabled = false;
    /**
     * Changed only on the FX thread: beginActivity adds entries there, and each activity's
     * completion callback removes its own entry.
     */
    private final ObservableList<BackgroundActivity> backgroundActivities = FXCollections.observableArrayList();

    /** A destination picked by the user: either a local folder or a remote one. */
    private record PickedDestination(File localDir, RemoteDest remoteDir) {
        /**
         * Exactly one component is non-null; batchCopyOrMoveTo checks localDir first, then
         * remoteDir.
         */
        static PickedDestination ofLocal(File dir) {
            return new PickedDestination(dir, null);
        }

        static PickedDestination ofRemote(RemoteDest dest) {
            return new PickedDestination(null, dest);
        }
    }

    /** A remote folder (backend, profile and path) usable as a copy/move target. */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {
        /**
         * Returns null unless the item is a real directory (not parent navigation or a header) on
         * WebDAV, SFTP, Dropbox or OneDrive with a non-null path, which is stored after
         * stripTrailingSlash.
         */
        static RemoteDest fromItem(FileItem item) {
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String path = RemoteBackends.pathOf(item);
            if (path == null) return null;
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                        new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(path));
                default -> null;
            };
        }
    }

    /**
     * Needs at least two of the first four candidates. When all are local, their files go straight
     * to showCompare on the calling thread; if any is remote, every item is resolved to a local
     * file on the executor first.
     */
    private void openCompareView(PaneState ps) {
        // Candidates beyond the fourth, in selection order, are ignored.
        List<FileItem> items = compareCandidates(ps).stream().limit(4).toList();
        if (items.size() < 2) return;
        boolean hasRemote = items.stream().anyMatch(FileItem::isRemote);
        if (!hasRemote) {
            showCompare(items.stream().map(FileItem::getLocalFile).filter(Objects::nonNull).toList());
            return;
        }
        // resolve remote items to local files in the background
        showStatusMessage(Messages.t("compare.preparing"));
        // Items are resolved one after another, and failures or null results are dropped; for
        // example, three items with one failing still open a comparison of two.
        executor.submit(() -> {
            List<File> resolved = new ArrayList<>();
            for (FileItem it : items) {
                try {
                    File f = FileResolver.resolve(it);
                    if (f != null) resolved.add(f);
                } catch (Exception ignored) {
                }
            }
            // Hops back to the FX thread because showCompare builds UI.
            Platform.runLater(() -> {
                if (resolved.size() >= 2) {
                    showCompare(resolved);
                } else {
                    showStatusMessage(Messages.t("compare.failed"));
                }
            });
        });
    }

    /**
     * The guard matters for the local-only path, where null files are filtered out and can leave
     * fewer than two.
     */
    private void showCompare(List<File> files) {
        if (files.size() < 2) return;
        new CompareView(files, executor).show();
    }

    private List<FileItem> compareCandidates(PaneState fallback) {
        // The LinkedHashMap keeps selection order and deduplicates by key, so a file selected in
        // both split panes is compared once.
        LinkedHashMap<String, FileItem> out = new LinkedHashMap<>();
        if (splitGridEnabled) {
            addCompareImages(pane1, out);
            addCompareImages(pane2, out);
        } else {
            addCompareImages(fallback, out);
        }
        return new ArrayList<>(out.values());
    }

    private void addCompareImages(PaneState ps, Map<String, FileItem> out) {
        if (ps == null) return;
        for (FileItem item : ps.selected()) {
            if (!isComparable(item)) continue;
            String key = StableKey.of(item);
            // Items without a stable key get an identity-based key, so they stay distinct instead
            // of collapsing onto one shared key.
            if (key == null || key.isEmpty()) key = "id:" + System.identityHashCode(item);
            // putIfAbsent keeps the first occurrence, so in split mode pane1's item wins a
            // duplicate.
            out.putIfAbsent(key, item);
        }
    }

    /**
     * Only non-directory images qualify: local ones need a File, Google Photos items are excluded,
     * and other remote items are accepted.
     */
    private static boolean isComparable(FileItem item) {
        if (item == null || item.isDirectory() || !item.isImage()) return false;
        if (item.isLocal()) return item.getLocalFile() != null;
        if (item.isGooglePhotos()) return false; // needs download — skip in compare
        return item.isRemote();
    }

    /** Batch copy or move the effective selection from {@code src} to a user-chosen folder — local or remote. */
    private void batchCopyOrMoveTo(boolean copy, PaneState src) {
        batchCopyOrMoveTo(copy, effectiveSelection(src), src);
    }

    private void batchCopyOrMoveTo(boolean copy, List<FileItem> items, PaneState src) {
        // Only local, WebDAV, SFTP, Dropbox and OneDrive items that are not navigation or header
        // rows pass; the rest are dropped silently, and the method returns if none remain.
        List<FileItem> transferable = items.stream()
                .filter(it -> !it.isParentNav() && !it.isHeader())
                .filter(it -> it.isLocal() || it.isWebDAV() || it.isSFTP()
                        || it.isDropbox() || it.isOneDrive())
                .toList();
        if (transferable.isEmpty()) return;

        // The local seed is the remembered folder, or a fallback derived from the pane's source
        // folder or else currentLocalDir.
        File seedDir = lastCopyMoveDirOrFallback(src.getSourceDir() != null ? src.getSourceDir() : currentLocalDir);
        // A remote seed is offered only when the last recorded kind was "remote".
        RemoteDest seedRemote = "remote".equalsIgnoreCase(AppPreferences.getLastCopyMoveKind())
                ? decodeLastRemoteIfReachable() : null;

        // The title counts transferable items, for example "Move 3 items to..."; a null result
        // means the picker was dismissed.
        PickedDestination target = pickAnyFolder((copy ? "Copy " : "Move ") + transferable.size() + " items to...", seedDir, seedRemote);
        if (target == null) return;

        // split by source: local files go through copyOrMoveFiles, remote items through the remote-aware path
        List<File> localSources = new ArrayList<>();
        List<FileItem> remoteSources = new ArrayList<>();
        for (FileItem it : transferable) {
            // A local item with no File falls into the remote list and takes the remote-aware
            // path.
            if (it.isLocal() && it.getLocalFile() != null) localSources.add(it.getLocalFile());
            else remoteSources.add(it);
        }

        if (target.localDir() != null) {
            File chosen = target.localDir();
            // If the chosen local path is not an existing directory, the whole batch stops before
            // any preference is saved.
            if (!chosen.isDirectory()) return;
            // Preferences are recorded before transfers start, so the next picker seeds here even
            // if this transfer fails.
            AppPreferences.setLastCopyMoveDir(chosen.getAbsolutePath());
            AppPreferences.setLastCopyMoveKind("local");
            if (!localSources.isEmpty()) copyOrMoveFiles(localSources, chosen, copy, src);
            // A remote item going to a local folder passes the folder as the local target with a
            // null remote target.
            if (!remoteSources.isEmpty()) transferItemsRemoteAware(remoteSources, chosen, null, copy, src);
        } else if (target.remoteDir() != null) {
            AppPreferences.setLastCopyMoveRemote(encodeRemote(target.remoteDir()));
            AppPreferences.setLastCopyMoveKind("remote");
            // local files need to go up to the remote too; wrap them via FileItem.ofLocal and reuse
            List<FileItem> allForRemote = new ArrayList<>(remoteSources);
            // Local files are wrapped as FileItems so one remote-aware call uploads them together
            // with the remote items.
            for (File f : localSources) allForRemote.add(FileItem.ofLocal(f));
            if (!allForRemote.isEmpty()) transferItemsRemoteAware(allForRemote, null, target.remoteDir(), copy, src);
        }
    }

    /** True if {@code ancestor} is {@code descendant} itself or one of its parent folders;
     * used to refuse moving a folder onto itself or into one of its own subfolders. */
    private static boolean isSameOrAncestor(File ancestor, File descendant) {
        // Canonical paths resolve "..", and appending the separator stops "/a/pic" from counting
        // as an ancestor of "/a/pics". Any failure returns false, which lets the item through.
        if (ancestor == null || descendant == null) return false;
        try {
            String a = ancestor.getCanonicalPath(), d = descendant.getCanonicalPath();
            if (a.equals(d)) return true;
            return d.startsWith(a + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Filtering and the size pre-scan run synchronously on the caller's thread. The method then
     * returns right after submitting the coordinator, which fans items out and ends with a UI
     * summary on the FX thread.
     */
    private void copyOrMoveFiles(List<File> sources, File destDir, boolean copy, PaneState ps) {
        if (sources.isEmpty()) return;

        // Filter out invalid moves (self-copy and recursive move)
        List<File> filtered = new ArrayList<>();
        for (File s : sources) {
            // Catches a folder targeted at itself or at one of its own subfolders, for copies as
            // well as moves; the error is shown on the FX thread and the item is dropped.
            if (isSameOrAncestor(s, destDir)) {
                Platform.runLater(() -> showError("Cannot move a folder into itself: " + s.getName()));
                continue;
            }
            File par = s.getParentFile();
            // An item already in destDir would target itself, so it is skipped without a message.
            if (par != null && par.equals(destDir)) continue;
            filtered.add(s);
        }
        if (filtered.isEmpty()) return;

        // pre-scan folders (size + file count) so the progress bar and subfolder counter can show totals
        Map<File, long[]> dirStats = new HashMap<>();
        long totalBytes = 0;
        int totalCount = 0;
        // A folder counts its files but at least 1, so an empty folder still advances progress; a
        // 10-file folder plus two loose files gives totalCount 12. An item whose scan throws
        // contributes nothing.
        for (File s : filtered) {
            try {
                if (s.isDirectory()) {
                    long[] st = dirStatsOf(s);
                    dirStats.put(s, st);
                    totalBytes += st[0];
                    totalCount += Math.max(1, (int) st[1]);
                } else {
                    totalBytes += s.length();
                    totalCount++;
                }
            } catch (Exception ignored) {
            }
        }

        FileOpProgressDialog dlg = new FileOpProgressDialog(
                Messages.t(copy ? "progress.copying" : "progress.moving").replace("…", ""),
                totalCount, totalBytes);

        // saved policy still applies silently; anything else pops a per-item dialog
        ConflictAction initial = switch (AppPreferences.getConflictPolicy()) {
            case "overwrite" -> ConflictAction.OVERWRITE;
            case "keepBoth" -> ConflictAction.KEEP_BOTH;
            case "skip" -> ConflictAction.SKIP;
            default -> null;
        };
        // Shared by the transfer threads; set when the user ticks apply-to-all, after which no
        // further prompts appear.
        final AtomicReference<ConflictAction> conflictPolicy = new AtomicReference<>(initial);

        // Up to four items transfer at once; the pool belongs to this batch and is shut down after
        // every future completes.
        ExecutorService transfers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "fm-fileop");
            t.setDaemon(true);
            return t;
        });
        // Serializes conflict handling so only one prompt is open at a time, and a thread waiting
        // on the lock sees an apply-to-all choice made before it.
        final Object policyLock = new Object();
        final AtomicBoolean aborted = new AtomicBoolean(false);
        final AtomicInteger doneCount = new AtomicInteger();
        final AtomicInteger skipCount = new AtomicInteger();

        executor.submit(() -> {
            List<Future<?>> futures = new ArrayList<>();
            for (File src : filtered) {
                // Stops submitting after an abort or cancel; items already queued re-check the
                // flags when they start.
                if (aborted.get() || dlg.isCancelled()) break;
                futures.add(transfers.submit(() ->
                        processFileOp(src, destDir, copy, filtered.size(), dirStats,
                                conflictPolicy, policyLock, dlg, aborted, doneCount, skipCount)));
            }
            // Waits for every item before reading the counters, so the summary is final;
            // exceptions are swallowed because processFileOp logs its own failures.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception ignored) {
                }
            }
            transfers.shutdown();

            final int done = doneCount.get(), skipped = skipCount.get(), total = filtered.size();
            Platform.runLater(() -> {
                dlg.close();
                // For example "Moved 3 / 5  (1 skipped)"; total is the filtered count, so failed
                // items show up as the gap between done plus skipped and total.
                String msg = (copy ? "Copied " : "Moved ") + done + " / " + total;
                if (skipped > 0) msg += "  (" + skipped + " skipped)";
                showStatusMessage(msg);
                // Moved items no longer exist in the source pane, so the selection is cleared.
                if (!copy) ps.selected().clear();
                reloadPaneInPlace(ps);
                // split-A/B: a folder can be one pane's source and the other's destination — refresh both
                if (splitGridEnabled) {
                    PaneState other = (ps.id == 1) ? pane2 : pane1;
                    if (other != null) reloadPaneInPlace(other);
                }
                refreshTreeNodeFor(destDir);
                // After a move, the sources' parent folders lost entries; the LinkedHashSet
                // refreshes each parent once.
                if (!copy) {
                    Set<File> parents = new LinkedHashSet<>();
                    for (File s : filtered) {
                        File par = s.getParentFile();
                        if (par != null) parents.add(par);
                    }
                    parents.forEach(this::refreshTreeNodeFor);
                }
            });
        });
    }

    /** One item of a file-op batch: conflict prompt, then copy/move on one of the transfer threads. */
    private void processFileOp(File src, File destDir, boolean copy, int totalItems, Map<File, long[]> dirStats,
                               AtomicReference<ConflictAction> conflictPolicy, Object policyLock,
                               FileOpProgressDialog dlg, AtomicBoolean aborted,
                               AtomicInteger doneCount, AtomicInteger skipCount) {
        // Re-checks so a queued item never starts after an abort or cancel.
        if (aborted.get() || dlg.isCancelled()) return;
        File target = new File(destDir, src.getName());

        // Size and file count size the progress row; folders reuse the pre-scan stats when
        // present, and a failure leaves 0.
        long sz = 0;
        int fc = 0;
        try {
            if (src.isDirectory()) {
                long[] st = dirStats != null ? dirStats.get(src) : null;
                if (st == null) st = dirStatsOf(src);
                sz = st[0];
                fc = (int) st[1];
            } else {
                sz = src.length();
            }
        } catch (Exception ignored) {
            sz = 0;
        }

        // resolve a name conflict for this item — prompts are serialized across transfer threads
        ConflictAction action = ConflictAction.OVERWRITE;
        if (target.exists()) {
            // While one thread waits on the FX prompt it holds the lock, so other conflicting
            // items block until the user answers; items without conflicts keep running.
            synchronized (policyLock) {
                ConflictAction decided = conflictPolicy.get();
                if (decided != null) {
                    action = decided;
                } else {
                    CompletableFuture<ConflictResult> ask = new CompletableFuture<>();
                    // Estimates how many items follow this one: with 10 items, 3 done and 1
                    // skipped, 5 remain, which sets the checkbox wording.
                    int remaining = Math.max(0, totalItems - doneCount.get() - skipCount.get() - 1);
                    // The dialog must run on the FX thread; this worker blocks on the future until
                    // the user answers.
                    Platform.runLater(() -> {
                        dlg.pauseForDialog();          // hold the progress dialog while asking
                        ConflictResult r = promptConflict(src.getName(), remaining);
                        dlg.resumeAfterDialog();
                        ask.complete(r);
                    });
                    try {
                        ConflictResult r = ask.get();
                        // Storing the choice makes every later conflict use it without a prompt.
                        if (r.applyToAll()) conflictPolicy.set(r.action());
                        action = r.action();
                    } catch (Exception e) {
                        // An interrupted or failed wait is treated as cancelling the batch.
                        action = ConflictAction.CANCEL;
                    }
                }
            }
        }
        // Cancel sets the shared flag: queued items return at their first check, and in-flight
        // copies stop because they receive the same flag.
        if (action == ConflictAction.CANCEL) {
            aborted.set(true);
            dlg.skipFile();
            return;
        }
        if (action == ConflictAction.SKIP) {
            skipCount.incrementAndGet();
            // A skipped folder adds its file count and a file adds 1, keeping done files in line
            // with the pre-scan total.
            dlg.addDoneFiles(Math.max(1, fc)); // skipped files count as done
            return;
        }
        // Keep-both writes to the first free "name (n).ext"; the other actions reuse the original
        // name.
        File target2 = (action == ConflictAction.KEEP_BOTH) ? uniqueCopyName(destDir, src.getName()) : target;

        // one progress row per item; for folders the name carries an in-folder counter (X/Y) that ticks once per file
        String initialLabel = (fc > 0) ? src.getName() + "  (0/" + fc + ")" : src.getName();
        int row = dlg.beginFile(initialLabel, sz);
        long row_sz = sz;
        int fcF = fc;
        java.util.concurrent.atomic.AtomicInteger subDone = new java.util.concurrent.atomic.AtomicInteger();
        // Present only when fc is above zero; single files and empty folders have no per-file
        // ticks, and endFile's last argument accounts for them instead.
        Runnable onFile = (fcF > 0) ? (() -> {
            int n = subDone.incrementAndGet();
            dlg.updateFileName(row, src.getName() + "  (" + n + "/" + fcF + ")");
            dlg.addDoneFiles(1);
        }) : null;
        try {
            if (src.isDirectory()) {
                if (copy) {
                    // Progress is cumulative bytes within this item, so the row fills against sz.
                    copyDirectoryRecursive(src, target2, copied -> dlg.updateFile(row, copied), aborted, onFile);
                } else {
                    // try rename first (instant when same filesystem)
                    try {
                        // A rename is tried first; if Files.move throws, for example across file
                        // stores, the code falls back to a copy followed by a delete.
                        Files.move(src.toPath(), target2.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        dlg.updateFile(row, row_sz); // whole folder moved at once
                        dlg.addDoneFiles(fcF);       // the folder's files count as transferred
                    } catch (Exception atomicFailed) {
                        copyDirectoryRecursive(src, target2, copied -> dlg.updateFile(row, copied), aborted, onFile);
                        // Reverse order deletes children before their parents, so each directory
                        // is already empty when its turn comes; the results of the deletes are not
                        // checked.
                        try (java.util.stream.Stream<Path> w = Files.walk(src.toPath())) {
                            w.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                        }
                    }
                }
            } else {
                if (copy) {
                    copyWithProgress(src, target2, copied -> dlg.updateFile(row, copied), aborted);
                } else {
                    try {
                        // REPLACE_EXISTING is what makes the overwrite choice take effect for a
                        // moved file.
                        Files.move(src.toPath(), target2.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception atomicFailed) {
                        copyWithProgress(src, target2, copied -> dlg.updateFile(row, copied), aborted);
                        // The source is deleted only after the copy returns normally; a cancelled
                        // copy throws first and leaves the source.
                        Files.deleteIfExists(src.toPath());
                    }
                }
            }
            // Counted only on success; a failed item is logged and counted neither as done nor as
            // skipped.
            doneCount.incrementAndGet();
        } catch (Exception e) {
            log.error("File-op failed for " + src.getName() + ": " + e.getMessage());
        } finally {
            // Runs in every case so the row closes; the flag is true only when no per-file ticks
            // were made for this item.
            dlg.endFile(row, row_sz, fcF == 0);
        }
    }

    /** Registers a background activity; its completion callback removes it from the list again. */
    BackgroundActivity beginActivity(String name) {
        // The one-element array lets the removal callback refer to the activity before the
        // constructor returns.
        BackgroundActivity[] holder = new BackgroundActivity[1];
        BackgroundActivity a = new BackgroundActivity(name, () -> backgroundActivities.remove(holder[0]));
        holder[0] = a;
        // May be called from any thread; the list itself is changed only on the FX thread.
        if (Platform.isFxApplicationThread()) backgroundActivities.add(a);
        else Platform.runLater(() -> backgroundActivities.add(a));
        return a;
    }

    /** {totalBytes, fileCount} of every regular file under dir (folders aren't counted). */
    private static long[] dirStatsOf(File dir) {
        // Returns {0, 0} for null or a non-directory; unreadable files are skipped, and a failed
        // walk returns whatever was summed so far.
        long[] out = {0, 0};
        if (dir == null || !dir.isDirectory()) return out;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                try {
                    out[0] += Files.size(p);
                    out[1]++;
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Recursively copies a directory tree from src to dest, reporting cumulative byte progress. */
    private static void copyDirectoryRecursive(File src, File dest, LongConsumer progress,
                                               AtomicBoolean cancelled, Runnable onFile) throws IOException {
        // Progress is cumulative across the tree: bytes of finished files plus the current file's
        // position. With 3 MiB of files done and 1 MiB into the next file, it reports 4 MiB.
        if (!dest.exists()) Files.createDirectories(dest.toPath());
        long[] total = {0};
        try (java.util.stream.Stream<Path> walk = Files.walk(src.toPath())) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                // Cancellation is checked between entries here and between blocks inside
                // copyWithProgress.
                if (cancelled != null && cancelled.get()) throw new IOException("Cancelled");
                Path p = it.next();
                Path rel = src.toPath().relativize(p);
                Path target = dest.toPath().resolve(rel);
                if (Files.isDirectory(p)) {
                    // The walk yields src itself first; its empty relative path resolves to dest,
                    // which already exists.
                    if (!Files.exists(target)) Files.createDirectories(target);
                } else if (Files.isRegularFile(p)) {
                    if (!Files.exists(target.getParent())) Files.createDirectories(target.getParent());
                    copyWithProgress(p.toFile(), target.toFile(), b -> progress.accept(total[0] + b), cancelled);
                    try {
                        // The size is read after the copy; if the read fails, later progress
                        // values undercount.
                        total[0] += Files.size(p);
                    } catch (Exception ignored) {
                    }
                    if (onFile != null) onFile.run();
                }
            }
        }
    }

    /** Chunked copy — reports progress after every 1 MiB block so even large files feel responsive. */
    private static void copyWithProgress(File src, File dest, LongConsumer progress, AtomicBoolean cancelled)
            throws IOException {
        // Opening the output stream creates dest or truncates an existing file, which is how
        // overwrite replaces content.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            FileChannel fin = in.getChannel();
            FileChannel fout = out.getChannel();
            long size = fin.size();
            long pos = 0;
            while (pos < size) {
                if (cancelled != null && cancelled.get()) break;
                // At most 1 MiB goes per transferTo call, so a 2.5 MiB file reports 1, 2 and then
                // 2.5 MiB.
                long n = Math.min(1024 * 1024, size - pos);
                long transferred = fin.transferTo(pos, n, fout);
                // A non-positive transfer ends the loop instead of retrying the same position.
                if (transferred <= 0) break;
                pos += transferred;
                progress.accept(pos);
            }
        }
        // After a cancel, the partial destination is deleted and an exception is thrown, so
        // callers neither count the item nor delete its source.
        if (cancelled != null && cancelled.get()) {
            // clean up partial dest
            try {
                Files.deleteIfExists(dest.toPath());
            } catch (Exception ignored) {
            }
            throw new IOException("Cancelled");
        }
        // Times are copied only after a complete copy.
        preserveFileTimes(src, dest);
    }

    /**
     * Copies the modified, access and creation times; any failure leaves dest with its own times.
     */
    private static void preserveFileTimes(File src, File dest) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(src.toPath(), BasicFileAttributes.class);
            BasicFileAttributeView view = Files.getFileAttributeView(dest.toPath(), BasicFileAttributeView.class);
            view.setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), attrs.creationTime());
        } catch (Exception ignored) {
        }
    }

    /**
     * Values under a minute show at least "1s"; 125 gives "2m 5s", and 3725 gives "1h 2m".
     */
    private static String formatDuration(double seconds) {
        if (seconds < 60) return Math.max(1, (int) Math.round(seconds)) + "s";
        if (seconds < 3600) return ((int) (seconds / 60)) + "m " + ((int) (seconds % 60)) + "s";
        return ((int) (seconds / 3600)) + "h " + ((int) ((seconds % 3600) / 60)) + "m";
    }

    /**
     * CANCEL aborts the whole batch; the other actions apply to one item, or to all later
     * conflicts when apply-to-all is chosen.
     */
    private enum ConflictAction {SKIP, OVERWRITE, KEEP_BOTH, CANCEL}

    private record ConflictResult(ConflictAction action, boolean applyToAll) {}

    /**
     * Runs on the FX thread and blocks in showAndWait; closing the dialog without a button counts
     * as cancel.
     */
    private ConflictResult promptConflict(String name, int remainingAfter) {
        Alert a = ownedAlert(Alert.AlertType.CONFIRMATION);
        a.setTitle(Messages.t("conflict.title"));
        a.setHeaderText(Messages.t("conflict.header", name));

        ButtonType skip = new ButtonType(Messages.t("conflict.skip"));
        ButtonType overwrite = new ButtonType(Messages.t("conflict.overwrite"));
        ButtonType keepBoth = new ButtonType(Messages.t("conflict.keep_both"));
        ButtonType cancel = new ButtonType(Messages.t("conflict.cancel_all"), ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(skip, overwrite, keepBoth, cancel);

        CheckBox applyAll = new CheckBox(
                remainingAfter > 1
                        ? Messages.t("conflict.apply_all_n", remainingAfter)
                        : Messages.t("conflict.apply_all"));
        Label hint = new Label(Messages.t("conflict.prompt"));
        // The apply-to-all box appears only when at least one more item follows, and its label
        // includes the count when more than one does.
        VBox content = remainingAfter >= 1 ? new VBox(8, hint, applyAll) : new VBox(8, hint);
        a.getDialogPane().setContent(content);
        ThemeUtil.apply(a);

        Optional<ButtonType> r = a.showAndWait();
        if (r.isEmpty() || r.get() == cancel) return new ConflictResult(ConflictAction.CANCEL, false);
        // Any button other than skip or keep-both maps to overwrite.
        ConflictAction action = r.get() == skip ? ConflictAction.SKIP
                : r.get() == keepBoth ? ConflictAction.KEEP_BOTH : ConflictAction.OVERWRITE;
        return new ConflictResult(action, applyAll.isSelected());
    }

    /**
     * Splits at the last dot, so "archive.tar.gz" becomes "archive.tar (1).gz"; a leading-dot name
     * such as ".bashrc" keeps its whole name as the stem. Numbering starts at 1 and probes upward
     * until the name is free, so "a.jpg" with "a (1).jpg" already present yields "a (2).jpg".
     */
    private static File uniqueCopyName(File dir, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        File candidate = new File(dir, stem + " (" + i + ")" + ext);
        while (candidate.exists()) {
            i++;
            candidate = new File(dir, stem + " (" + i + ")" + ext);
        }
        return candidate;
    }

}
