package com.sytera.cullstack.controller;

import com.sytera.cullstack.controller.MainController.ConflictAction;
import com.sytera.cullstack.service.Companions;
import com.sytera.cullstack.service.DestinationNames;
import com.sytera.cullstack.service.LocalCopy;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.Transfers;
import com.sytera.cullstack.service.XmpSidecarService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local copy/move file-ops: groups the sources into stems, resolves conflicts, and lands each item by move or copy,
 * carrying the group's companions along (a folder's whole tree travels intact, no renaming inside it). A move that
 * can't rename falls back to copy-source-then-delete. The host supplies what {@link Batch} states.
 */
final class LocalFileOp {

    private static final Logger log = LoggerFactory.getLogger(LocalFileOp.class);

    /** One stem (or one folder) with its member files. */
    record Group(File parent, String stem, List<File> members, boolean directory) {
        /**
         * Members are never empty: group() creates each group with the file that caused it.
         */
        File first() {
            return members.get(0);
        }
    }

    /** What one batch needs from its host: the selection's lanes, the shared conflict context, the journal, the verbs. */
    interface Batch {
        /** The selection's stop flag — checked between files. */
        BooleanSupplier stop();

        /** The copy lanes handed to {@link LocalCopy}. */
        LocalCopy.Lanes lanes();

        /** The selection's name registry — resolution reserves, so concurrent groups can't claim the same free name. */
        DestinationNames names();

        /** The selection's conflict lock. */
        Object conflictLock();

        /** The selection's journal. */
        TransferLedger ledger();

        /** The conflict decision for the first clashing name. */
        MainController.ConflictAction decide(String firstClash, boolean selfTarget);

        /** Stop the whole batch (CANCEL). */
        void cancelAll();

        /** The selection's per-file transfer rows. */
        Rows rows();

        /** Credit landed files. */
        void landed(int n);

        /** Credit skipped files. */
        void skipped(int n);

        /** Recursive [bytes, files] of a folder; null = walk it. */
        long[] dirStats(File folder);

        /** A hard failure for the user-visible list (label only — the log is written here). */
        default void failed(File f, Exception e) {}
    }

    /** The per-file transfer rows a selection owns. */
    interface Rows {
        int beginFile(File f, long bytes);

        void updateFile(int id, long delta);

        /** Marks a failed row before it ends. */
        default void fileFailed(int id) {}

        void endFile(int id, long bytes, boolean panel);

        void addDoneBytes(long n);

        void addDoneFiles(int n);

        void skipFile();
    }

    private LocalFileOp() {}

    /** Group a batch's sources into stems on their own disk. A folder is its own item (a stem is files); the rest group by companion identity. */
    static List<Group> group(List<File> sources) {
        Map<String, List<File>> members = new LinkedHashMap<>();
        List<Group> out = new ArrayList<>();
        Map<String, Integer> idx = new LinkedHashMap<>();
        for (File s : sources) {
            if (s.isDirectory()) {
                // A folder is always its own one-member group and never merges with files of the
                // same name.
                out.add(new Group(s.getParentFile(), s.getName(), List.of(s), true));
                continue;
            }
            File parent = s.getAbsoluteFile().getParentFile();
            String stem = Companions.stemOf(s.getName());
            // The key is the folded parent path and folded stem joined by "|". A null parent gives
            // an empty prefix. Groups keep the order in which their first source appears.
            String key = (parent == null ? "" : Companions.fold(parent.getPath(), parent)) + "|" + Companions.fold(stem, parent);
            List<File> g = members.get(key);
            if (g == null) {
                members.put(key, g = new ArrayList<>());
                idx.put(key, out.size());
                out.add(new Group(parent, stem, g, false));
            }
            g.add(s);
        }
        return out;
    }

    /** Place one group under a conflict-correct identity (re-read + reserve under the shared lock, then I/O outside it). */
    static void run(Group gItem, File dest, boolean copy, Batch batch) {
        BooleanSupplier stop = batch.stop();
        if (stop.getAsBoolean()) return;
        Rows rows = batch.rows();
        List<File> group = gItem.members();
        long gBytes = 0;
        int gFiles = 0;
        if (gItem.directory()) {
            try {
                long[] s = batch.dirStats(gItem.first());
                // A null from the host means the folder is walked here instead.
                if (s == null) s = MainController.dirStatsOf(gItem.first());
                gBytes = s[0];
                gFiles = (int) s[1];
            } catch (Exception ignore) {
                gBytes = 0;
            }
        }

        File[] targets = new File[group.size()];
        boolean[] targetFresh = new boolean[group.size()];
        String baseStem = gItem.stem();
        ConflictAction action;
        // Check, decide and reserve all happen under one shared lock, so two groups resolving at
        // once can't both see the same name as free. The decide prompt also runs inside the lock,
        // so conflict questions come one at a time.
        synchronized (batch.conflictLock()) {
            DestinationNames names = batch.names();
            String firstClash = null;
            boolean anyClash = false, anyReserved = false, selfTarget = false;
            for (File s : group) {
                File t = new File(dest, s.getName());
                boolean exists = t.exists(), reserved = names.isReserved(t);
                if (t.getAbsoluteFile().equals(s.getAbsoluteFile())) selfTarget = true;
                if (exists || reserved) {
                    if (firstClash == null) firstClash = s.getName();
                    anyClash = true;
                }
                if (reserved) anyReserved = true;
            }
            // With no clash at all there is nothing to ask, and OVERWRITE simply targets the same
            // names.
            action = anyClash ? batch.decide(firstClash, selfTarget) : ConflictAction.OVERWRITE;
            // A RESERVED name is a SIBLING in flight, not a file to prompt or overwrite — never let THIS group write
            // onto it. Overwrite would resolve two groups to the same path (a race); promote it to KEEP_BOTH.
            if (anyReserved && action == ConflictAction.OVERWRITE)
                action = ConflictAction.KEEP_BOTH;
            if (action == ConflictAction.KEEP_BOTH) {
                if (gItem.directory()) {
                    targets[0] = names.uniqueName(dest, gItem.first().getName());
                } else {
                    // One new stem must be free for every extension that will land, companions
                    // included. Otherwise a carried companion could clash even though the media
                    // files don't.
                    java.util.Set<String> exts = new java.util.LinkedHashSet<>();
                    for (File s : group) exts.add(Companions.extensionOf(s.getName()));
                    for (File c : Companions.localOf(gItem.first(), Companions.EXTENSIONS))
                        exts.add(Companions.extensionOf(c.getName()));
                    String newStem = names.uniqueStem(dest, gItem.stem(), exts);
                    baseStem = newStem;
                    for (int i = 0; i < group.size(); i++)
                        targets[i] = new File(dest, newStem + "." + Companions.extensionOf(group.get(i).getName()));
                }
                // A name from uniqueName or uniqueStem points at nothing yet, so every target
                // counts as fresh.
                Arrays.fill(targetFresh, true);
            } else if (action == ConflictAction.OVERWRITE) {
                for (int i = 0; i < group.size(); i++) {
                    targets[i] = new File(dest, group.get(i).getName());
                    // Freshness is read before reserving. Only fresh targets later get an undo
                    // that deletes or moves back, so undo never removes a file that was already at
                    // the destination.
                    targetFresh[i] = !targets[i].exists();
                    names.reserve(targets[i]);
                }
            }
        }
        // CANCEL stops the whole batch, not just this group.
        if (action == ConflictAction.CANCEL) {
            batch.cancelAll();
            rows.skipFile();
            return;
        }
        if (action == ConflictAction.SKIP) {
            batch.skipped(group.size());
            // A folder counts its recursive file total. It counts at least 1, so an empty folder,
            // or one whose stats failed, still advances the file count.
            rows.addDoneFiles(gItem.directory() ? Math.max(1, gFiles) : group.size());
            return;
        }

        if (gItem.directory()) {
            runFolder(gItem.first(), targets[0], targetFresh[0], gBytes, gFiles, copy, batch);
            return;
        }

        List<File> placed = new ArrayList<>(), placedDsts = new ArrayList<>();
        // Stop is checked between members. A stop mid-group leaves the earlier members placed, and
        // their companions are not carried.
        for (int i = 0; i < group.size() && !stop.getAsBoolean(); i++) {
            if (runFile(group.get(i), targets[i], targetFresh[i], copy, batch)) {
                placed.add(group.get(i));
                placedDsts.add(targets[i]);
            }
        }
        // Companions follow only a group that landed at least one file and wasn't stopped. A
        // failure here is only logged; the files stay landed.
        if (!placedDsts.isEmpty() && !stop.getAsBoolean()) {
            try {
                settleCompanions(gItem, dest, baseStem, placed, placedDsts, copy, batch);
            } catch (Exception e) {
                log.warn("companions of " + gItem.stem() + " not carried: " + e.getMessage());
            }
        }
    }

    /** One loose file: a move, or a copy; a move that can't rename falls back to copy + read-back verify, deleting the
     *  source on commit. Returns true on landing — {@link #run} carries a LANDED group's companions, never a failed one's. */
    private static boolean runFile(File src, File dst, boolean fresh, boolean copy, Batch batch) {
        BooleanSupplier stop = batch.stop();
        Rows rows = batch.rows();
        TransferLedger ledger = batch.ledger();
        long size;
        try {
            size = src.length();
        } catch (Exception unreadable) {
            size = 0;
        }
        int id = rows.beginFile(src, size);
        boolean ok = false;
        try {
            if (copy) {
                LocalCopy.copyFile(src, dst, d -> rows.updateFile(id, d), stop, batch.lanes());
                carryData(src, dst, false);
            } else {
                boolean moved = false;
                try {
                    // Any failure of the direct move falls back to copy, verify, then delete at
                    // commit. The source is never removed before the copy is verified.
                    Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    moved = true;
                } catch (Exception notNow) {
                    // The undo is registered before copying, so a rollback also removes a partial
                    // copy at a fresh target.
                    if (fresh)
                        ledger.undoable(src.getName(), TransferLedger.Kind.FILE,
                                () -> Files.deleteIfExists(dst.toPath()));
                    LocalCopy.copyFile(src, dst, d -> rows.updateFile(id, d), stop, batch.lanes());
                    MainController.verifyLocalCopy(src, dst);
                    ledger.onCommit(src.getName(),
                            () -> releaseSourceData(src, dst, () -> {
                                // A source that is already gone counts as deleted. Only one that
                                // still exists after the delete is an error.
                                if (!java.nio.file.Files.deleteIfExists(src.toPath()) && src.exists())
                                    throw new IOException(src.getAbsolutePath());
                            }));
                }
                if (moved) {
                    // Data is carried only after the rename has succeeded, so a failed move never
                    // re-keys the source's data.
                    carryData(src, dst, true);
                    if (fresh)
                        ledger.undoable(src.getName(), TransferLedger.Kind.FILE,
                                () -> moveBackData(dst, src));
                }
            }
            ok = true;
            batch.landed(1);
        } catch (Transfers.Cancelled gone) {
            // batch stopped
        } catch (Exception e) {
            log.error("File-op failed for " + src.getName() + ": " + e.getMessage());
            batch.failed(src, e);
        } finally {
            // A cancelled or failed file still ends its row. It is marked failed first, and the
            // row closes with the full source size.
            if (!ok) rows.fileFailed(id);
            rows.endFile(id, size, true);
        }
        return ok;
    }

    /** A folder lands as ONE whole unit (never merged into), bytes ticking into the overall [bytes, files]. */
    private static void runFolder(File src, File dst, boolean fresh, long gBytes, int gFiles, boolean copy, Batch batch) {
        BooleanSupplier stop = batch.stop();
        Rows rows = batch.rows();
        TransferLedger ledger = batch.ledger();
        LocalCopy.FileListener kids = childRows(rows);
        try {
            if (copy) {
                LocalCopy.copyTree(src, dst, stop, kids, null, 4, batch.lanes());
                // Ratings for the tree are copied, not moved, because the source stays on a copy.
                RatingsStore.get().carryLocal(src, dst, false);
            } else {
                boolean moved = false;
                try {
                    Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    moved = true;
                } catch (Exception notNow) {
                    // Every path copyTree creates gets its own undo, so a rollback removes exactly
                    // what this copy made.
                    LocalCopy.copyTree(src, dst, stop, kids,
                            (p, isDir) -> ledger.undoable(p.getName(),
                                    isDir ? TransferLedger.Kind.FOLDER : TransferLedger.Kind.FILE,
                                    () -> MainController.removeIfMade(p, isDir)), 4, batch.lanes());
                    MainController.verifyLocalCopy(src, dst);
                    ledger.onCommit(src.getName(),
                            () -> releaseSourceData(src, dst, () -> {
                                // Reverse order deletes children before their parents. Single
                                // delete results are ignored; only the root's survival counts as
                                // failure.
                                try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(src.toPath())) {
                                    walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                                            .forEach(File::delete);
                                }
                                if (src.exists()) throw new IOException(src.getAbsolutePath());
                            }));
                }
                if (moved) {
                    // A rename ticks no bytes, so the whole folder's precomputed stats are
                    // credited in one step.
                    rows.addDoneBytes(gBytes);
                    rows.addDoneFiles(gFiles);
                    RatingsStore.get().carryLocal(src, dst, true);
                    if (fresh)
                        ledger.undoable(src.getName(), TransferLedger.Kind.FILE,
                                () -> moveBackData(dst, src));
                }
            }
            batch.landed(1);
        } catch (Transfers.Cancelled gone) {
            // batch stopped
        } catch (Exception e) {
            log.error("File-op failed for " + src.getName() + ": " + e.getMessage());
            batch.failed(src, e);
        } finally {
            // A folder with no counted files still counts as one file done, whether it landed,
            // failed or was cancelled.
            if (gFiles == 0) rows.addDoneFiles(1);
        }
    }

    /** Carry the stem's companion files under the landed stem, then settle the landed files' XMP sidecar. */
    private static void settleCompanions(Group gItem, File dest, String baseStem,
                                         List<File> placed, List<File> placedDsts, boolean copy, Batch batch)
            throws IOException {
        TransferLedger ledger = batch.ledger();

        // A companion already at the destination that belongs to other media on the stem is compared, not overwritten.
        java.util.Set<String> placedNames = new java.util.LinkedHashSet<>();
        for (File t : placedDsts) placedNames.add(Companions.fold(t.getName(), dest));
        // Other media already at the destination under the landed stem own any companion found
        // there. Such a companion is compared, never overwritten.
        boolean stemMediaPresent = hasMediaWithStem(dest, baseStem, placedNames);
        // On a move, source companions are deleted only if no media with the old stem, other than
        // the placed members, remains in the source folder.
        java.util.Set<String> placedSrcNames = new java.util.LinkedHashSet<>();
        for (File s : placed) placedSrcNames.add(Companions.fold(s.getName(), gItem.parent()));
        boolean extraSiblingsRemain =
                !copy && hasMediaWithStem(gItem.parent(), gItem.stem(), placedSrcNames);

        for (File comp : Companions.localOf(gItem.first(), Companions.EXTENSIONS)) {
            File compDst = new File(dest, baseStem + "." + Companions.extensionOf(comp.getName()));
            // Landing under the same stem in the same folder would copy a companion onto itself.
            if (comp.equals(compDst)) continue;
            boolean preExisting = compDst.exists();
            boolean landed;
            if (preExisting && stemMediaPresent) {
                // mismatch returns -1 only for identical content. A differing companion doesn't
                // count as landed, so its source is kept.
                landed = java.nio.file.Files.mismatch(comp.toPath(), compDst.toPath()) == -1;
            } else {
                // Companions are always copied, even on a move. Deleting the source is deferred to
                // commit.
                java.nio.file.Files.copy(comp.toPath(), compDst.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                landed = true;
                // Only a companion this move newly created gets an undo delete. A replaced one has
                // nothing to restore it.
                if (!copy && !preExisting && ledger != null)
                    ledger.undoable(compDst.getName(), TransferLedger.Kind.FILE,
                            () -> java.nio.file.Files.deleteIfExists(compDst.toPath()));
            }
            if (!copy && landed && !extraSiblingsRemain && ledger != null)
                ledger.onCommit(comp.getName(), () -> java.nio.file.Files.deleteIfExists(comp.toPath()));
        }
        // The sidecar is settled over the landed destinations only.
        XmpSidecarService.settleSidecar(placedDsts);
    }

    private static boolean hasMediaWithStem(File dir, String stem, java.util.Set<String> exclude) {
        // A null or unlistable folder counts as having no media.
        String[] names = dir == null ? null : dir.list();
        if (names == null)
            return false;
        for (String name : names) {
            // Excluded names and companion files never count as media. Only regular files do.
            if (exclude.contains(Companions.fold(name, dir)) || Companions.isCompanion(name))
                continue;
            if (Companions.sameStem(Companions.stemOf(name), stem, dir)
                    && new File(dir, name).isFile())
                return true;
        }
        return false;
    }

    // ---- the per-item transfer-row bridge ----

    /** A per-file FileListener over the host's rows — a folder's children rows under its root (keyed by file identity). */
    static LocalCopy.FileListener childRows(Rows rows) {
        // Rows are keyed by source file. Progress for an unknown or already ended file is dropped.
        ConcurrentHashMap<File, Integer> ids = new ConcurrentHashMap<>();
        return new LocalCopy.FileListener() {
            @Override
            public void started(File s, long bytes) {
                ids.put(s, rows.beginFile(s, bytes));
            }

            @Override
            public void progress(File s, long delta) {
                Integer id = ids.get(s);
                if (id != null)
                    rows.updateFile(id, delta);
            }

            @Override
            public void finished(File s, long bytes) {
                Integer id = ids.remove(s);
                if (id != null)
                    rows.endFile(id, bytes, true);
            }

            @Override
            public void failed(File s) {
                Integer id = ids.remove(s);
                if (id != null) {
                    rows.fileFailed(id);
                    // A failed child row closes with 0 bytes.
                    rows.endFile(id, 0, false);
                }
            }
        };
    }

    // ---- shared data carry ----

    /** The app's data follows the file from src's key to dst's — moved, or copied when {@code moved} is false. */
    static void carryData(File src, File dst, boolean moved) {
        com.sytera.cullstack.service.RatingsStore.get()
                .carry(com.sytera.cullstack.service.StableKey.of(src),
                        com.sytera.cullstack.service.StableKey.of(dst), dst.isDirectory(), moved);
    }

    /** Undo's reverse: the file returns to source, and THEN its data — rename first, so a failure
     *  can't half-move it. */
    static void moveBackData(File from, File to) throws IOException {
        // No REPLACE_EXISTING is given, so undo fails rather than clobber something that now sits
        // at the source path.
        java.nio.file.Files.move(from.toPath(), to.toPath());
        carryData(from, to, true);
    }

    /** The copy-then-delete MOVE tail — delete the source, THEN release its data.
     *  On a failed delete the data is copied instead of moved, and the failure is rethrown. */
    static void releaseSourceData(File src, File dst, com.sytera.cullstack.service.TransferLedger.Step deleteSource)
            throws Exception {
        try {
            deleteSource.run();
        } catch (Exception e) {
            // The source still exists, so its data is copied, not moved. Rethrowing lets the
            // commit see the failed delete.
            carryData(src, dst, false);
            throw e;
        }
        carryData(src, dst, true);
    }
}
