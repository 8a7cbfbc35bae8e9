package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.CacheStore;
import com.sytera.cullstack.service.Companions;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FileDates;
import com.sytera.cullstack.service.FileOpRows;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.TransferLedger;
import com.sytera.cullstack.service.XmpSidecarService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window controller.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Shared mutable state for one cross-backend file action (download/upload). */
    record TransferConflictCtx(
            AtomicReference<ConflictAction> remembered,
            Object lock, AtomicBoolean cancelAll,
            AtomicInteger skippedCount, int total,
            AtomicInteger processed, FileOpProgressDialog progress,
            boolean explicit,
            Set<String> createdDests,
            Map<FileItem, long[]> folderStats,
            TransferLedger ledger,
            /** Above 0 while inside a folder's contents; companions are not carried there. */
            AtomicInteger depth,
            /** The op's remote listings, keyed by stable key (or path). See {@link #listing}. */
            Map<String, List<FileItem>> listings,
            /** The progress row folder children report into, or negative when no row is live. */
            AtomicInteger row,
            /** Bytes already reported for the row, added to each new progress value. */
            AtomicLong rowBytes) { }

    /**
     * Builds the "AI correction" submenu for an image: toggles that override detector verdicts
     * for the item (or the whole selection), removal of scan tags and marks, and a clear entry.
     * Returns null when nothing applies.
     */
    Menu buildAiCorrectionMenu(FileItem item, PaneState pane) {
        if (item == null || item.isDirectory() || !item.isImage()) return null;
        // The AI setting gates the detector corrections. Scan tags and marks stay
        // visible (and removable) even when it is off.
        boolean aiDetectionEnabled = AppPreferences.isAiDetectionEnabled();
        // Correct the whole selection when more than one item is selected.
        List<FileItem> targets = pane.selected().size() > 1
                ? new ArrayList<>(pane.selected()) : List.of(item);
        RatingsStore store = RatingsStore.get();

        // One "Not <tag>" entry per scan tag that any selected item carries.
        List<ScanTags.Kind> scanKinds = new ArrayList<>();
        for (ScanTags.Kind k : new ScanTags.Kind[] {
                ScanTags.Kind.BLURRY, ScanTags.Kind.SOFT_EYES, ScanTags.Kind.EXPOSURE }) {
            // A kind whose tag was never created cannot be on any file, so it is skipped.
            RatingsStore.Tag tag = store.existingScanTag(k.id);
            if (tag == null) continue;
            boolean any = false;
            for (FileItem f : targets) {
                if (store.tagsForFile(f).stream().anyMatch(t -> t.id() == tag.id())) { any = true; break; }
            }
            if (any) scanKinds.add(k);
        }

        // "Remove marks": shown when the selection (or its stack members) carries a mark tag.
        java.util.Map<Integer, ScanTags.Kind> markKinds = markTags(); // tag id → what it means
        boolean anyMarked = false;
        // Marks are looked for on stack members too, while scan tags above are checked on the
        // targets only.
        for (FileItem f : withStackMembers(pane, targets)) {
            if (store.tagsForFile(f).stream().anyMatch(t -> markKinds.containsKey(t.id()))) {
                anyMarked = true; break;
            }
        }

        // Returning here avoids the detector lookups below when no entry could be shown.
        if (!aiDetectionEnabled && scanKinds.isEmpty() && !anyMarked) return null;

        // Shown when the item is explicitly marked generated, or when it has no override and its
        // local prompt metadata looks generated. Remote-only items need an explicit override.
        boolean hasGenOverride = aiDetectionEnabled
                && (Boolean.TRUE.equals(AiGenOverride.get(item))
                    || (AiGenOverride.get(item) == null
                         && item.getLocalFile() != null
                         && PromptMetadata.isLikelyAi(item.getLocalFile())));
        boolean hasEyeCorrection = aiDetectionEnabled && EyeStateCache.get(item) != null;
        // A detector value below zero reads as no result. Zero still counts, so a score of 0 or a
        // count of 0 shows the toggle.
        boolean hasNsfw = aiDetectionEnabled && NSFWCache.get(item) >= 0f;
        boolean hasFaces = aiDetectionEnabled && FaceCountCache.get(item) >= 0;
        boolean hasPersons = aiDetectionEnabled && PersonCountCache.get(item) >= 0;
        boolean hasGenOverride2 = aiDetectionEnabled && AiGenOverride.isOverridden(item);
        boolean hasClearable = hasEyeCorrection || hasNsfw || hasFaces || hasPersons
                || hasGenOverride || hasGenOverride2 || !scanKinds.isEmpty() || anyMarked;
        if (!hasClearable) return null;

        Menu menu = new Menu(Messages.t("context.ai_correct"));

        // Three selected items give the suffix " (3)". A single item gets no suffix.
        int sn = targets.size();
        String countSuffix = sn > 1 ? " (" + sn + ")" : "";

        if (hasGenOverride || hasGenOverride2) {
            CheckMenuItem notGen = new CheckMenuItem(Messages.t("context.ai_not_generated") + countSuffix);
            // Checked only when the item is explicitly marked as not generated.
            notGen.setSelected(Boolean.FALSE.equals(AiGenOverride.get(item)));
            notGen.setOnAction(ev -> toggleNotGenerated(notGen, targets, pane, ev));
            menu.getItems().add(notGen);
        }
        // Checked when the stored correction is "all eyes open".
        if (hasEyeCorrection) {
            CheckMenuItem eyeToggle = new CheckMenuItem(
                    Messages.t("context.ai_eyes_open") + countSuffix);
            eyeToggle.setSelected(EyeStateCache.correction(item) == EyeStateCache.Result.ALL_OPEN);
            eyeToggle.setOnAction(ev -> toggleEyesOpen(eyeToggle, targets, pane, ev));
            menu.getItems().add(eyeToggle);
        }
        // One override toggle per detector result the item has.
        if (hasNsfw) {
            CheckMenuItem notExplicit = new CheckMenuItem(
                    Messages.t("context.ai_not_explicit") + countSuffix);
            notExplicit.setSelected(NSFWCache.isOverridden(item));
            notExplicit.setOnAction(ev -> toggleNotExplicit(notExplicit, targets, pane, ev));
            menu.getItems().add(notExplicit);
        }
        if (hasFaces) {
            CheckMenuItem noFaces = new CheckMenuItem(
                    Messages.t("context.ai_no_faces") + countSuffix);
            noFaces.setSelected(FaceCountCache.isOverridden(item));
            noFaces.setOnAction(ev -> toggleNoFaces(noFaces, targets, pane, ev));
            menu.getItems().add(noFaces);
        }
        if (hasPersons) {
            CheckMenuItem noPeople = new CheckMenuItem(
                    Messages.t("context.ai_no_people") + countSuffix);
            noPeople.setSelected(PersonCountCache.isOverridden(item));
            noPeople.setOnAction(ev -> toggleNoPeople(noPeople, targets, pane, ev));
            menu.getItems().add(noPeople);
        }

        // "Not <blurry/eyes closed/bad exposure>": acts on the whole selection at once.
        for (ScanTags.Kind kind : scanKinds) {
            RatingsStore.Tag tag = store.existingScanTag(kind.id);
            if (tag == null) continue;
            MenuItem notTag = new MenuItem(
                    Messages.t("scan.filter.not." + kind.id) + countSuffix);
            notTag.setOnAction(ev -> removeScanTagMark(targets, store, tag, pane, kind, ev));
            menu.getItems().add(notTag);
        }

        if (anyMarked) {
            MenuItem removeMarks = new MenuItem(
                    Messages.t("context.ai_remove_marks") + countSuffix);
            removeMarks.setOnAction(ev -> removeAiMarks(pane, targets, ev));
            menu.getItems().add(removeMarks);
        }

        // "Clear AI corrections" is always offered once the menu is shown.
        {
            MenuItem clear = mi("↺", Messages.t("context.ai_clear") + countSuffix);
            clear.setOnAction(ev -> clearAiMarks(targets, pane, ev));
            menu.getItems().addAll(new SeparatorMenuItem(), clear);
        }

        return menu;
    }

    /**
     * Publish the given items to the system clipboard as a file list. Only local items are
     * included; if none remain, the system clipboard is left untouched.
     */
    static void publishToSystemClipboard(List<FileItem> items) {
        java.util.List<java.io.File> files = new java.util.ArrayList<>();
        for (FileItem it : items) {
            if (it != null && it.isLocal() && it.getLocalFile() != null)
                files.add(it.getLocalFile());
        }
        // With no local files, the current clipboard contents are kept rather than replaced by an
        // empty list.
        if (files.isEmpty()) return;
        try {
            ClipboardContent content = new ClipboardContent();
            content.putFiles(files);
            Clipboard.getSystemClipboard().setContent(content);
        } catch (Exception e) {
            // Clipboard can be unavailable — non-fatal.
        }
    }

    /**
     * Drops items the clipboard cannot carry: the ".." nav row, section headers and anything
     * neither local nor remote. Returns only the real file/dir selections.
     */
    static List<FileItem> filterClipboardItems(List<FileItem> items) {
        List<FileItem> out = new ArrayList<>();
        if (items == null) return out;
        for (FileItem it : items) {
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            // Items that are neither local nor remote cannot be put on the clipboard, so they are
            // dropped.
            if (!it.isLocal() && !it.isRemote()) continue;
            out.add(it);
        }
        return out;
    }

    /**
     * Removes one trailing slash so {@code /photos/} and {@code /photos} match.
     * A null path maps to {@code /}.
     */
    static String stripTrailingSlash(String path) {
        // A null path gives "/", while "/" and "" come back unchanged. Only one slash is removed,
        // so "/a//" becomes "/a/".
        if (path == null || path.length() <= 1) return path == null ? "/" : path;
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** Report progress on the active row: bytes already done plus {@code bytes}. */
    private static void reportRow(TransferConflictCtx ctx, long bytes) {
        int row = ctx.row().get();
        // A negative row means no live row. Otherwise the offset is added, e.g. rowBytes 4000 and
        // bytes 1000 report 5000.
        if (row >= 0) ctx.progress().updateFile(row, ctx.rowBytes().get() + bytes);
    }

    /** Follow a file's growth into the active row; a no-op handle when no row is live. */
    private static AutoCloseable watchRowGrowth(TransferConflictCtx ctx, File file) {
        // Returns a no-op handle so callers can use try-with-resources whether or not a row is
        // live.
        if (ctx.row().get() < 0) return () -> {};
        return FileOpRows.follow(file, bytes -> reportRow(ctx, bytes));
    }

    /** Mark the active progress row as busy. */
    private static void rowBusy(TransferConflictCtx ctx) {
        int row = ctx.row().get();
        if (row >= 0) ctx.progress().updateFileBusy(row);
    }

    /** Register a rollback step with the op's ledger, if it has one. */
    private static void undoable(TransferConflictCtx ctx, String name,
                                 TransferLedger.Kind kind, TransferLedger.Step step) {
        // Without a ledger no rollback is recorded and the step is dropped.
        if (ctx.ledger() != null) ctx.ledger().undoable(name, kind, step);
    }

    /** Queue a step to run once the op's ledger commits. */
    private static void whenCommitted(TransferConflictCtx ctx, String name,
                                      TransferLedger.Step step) {
        // Unlike undoable, this has no null check: callers must only use it when the op has a
        // ledger.
        ctx.ledger().onCommit(name, step);
    }

    /**
     * Carry an item's same-stem companion files along with it, renamed to the item's new stem,
     * into a local folder or a remote destination. Best-effort: a failure is logged and never
     * aborts the item itself. On a move the source companions are removed once the op commits.
     */
    private void carryCompanions(FileItem item, File destFolder, RemoteDest remoteDest,
                                 String fileName, boolean copy, TransferConflictCtx ctx) {
        // Companions belong to the top-level item only, not to a folder's children.
        if (ctx.depth().get() > 0) return;
        // The stem comes from the destination name, not the source. For example, fileName
        // "IMG_2.jpg" turns companion "IMG_1.xmp" into "IMG_2.xmp".
        String parentStem = Companions.stemOf(fileName);
        try {
            for (FileItem companion : companionsOf(item, ctx)) {
                String name = parentStem + "." + Companions.extensionOf(companion.getName());
                if (destFolder != null) {
                    File dst = new File(destFolder, name);
                    boolean existed = dst.exists();
                    // An existing companion that already has a partner at the destination is left alone.
                    if (existed && XmpSidecarService.hasPartner(new File(destFolder, fileName))) {
                        continue;
                    }
                    if (companion.isLocal()) {
                        Files.copy(companion.getLocalFile().toPath(), dst.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        downloadOne(companion, dst, stopOf(ctx));
                    }
                    // Only a companion this op created is deleted on rollback. A file that already
                    // existed is not removed.
                    if (!existed) undoable(ctx, name, TransferLedger.Kind.FILE,
                            () -> Files.deleteIfExists(dst.toPath()));
                } else {
                    // Collapses doubled slashes from joining. "/photos/" + "/" + "a.xmp" gives
                    // "/photos//a.xmp", which becomes "/photos/a.xmp".
                    String remote = (remoteDest.path() + "/" + name).replaceAll("/+", "/");
                    // This is the op's cached listing, so it shows the folder as first fetched in
                    // this op.
                    List<FileItem> there = listing(remoteDest.source(), remoteDest.profileId(),
                            remoteDest.path(), ctx);
                    boolean remotePresent = there.stream()
                            .anyMatch(r -> name.equalsIgnoreCase(r.getName()));
                    // Same guard on the remote side: another item's companion is not overwritten.
                    if (remotePresent && hasPartnerIn(there, fileName)) continue;
                    if (companion.isLocal()) {
                        uploadOne(companion.getLocalFile(), remoteDest, remote);
                    } else {
                        // The temp file keeps the companion's extension and is deleted in the
                        // finally, whether or not the upload succeeds.
                        File tmp = File.createTempFile("companion-", "." + Companions.extensionOf(name));
                        try {
                            downloadOne(companion, tmp, stopOf(ctx));
                            uploadOne(tmp, remoteDest, remote);
                        } finally {
                            tmp.delete();
                        }
                    }
                    // As on the local side, only a newly created remote companion is removed on
                    // rollback.
                    if (!remotePresent) undoable(ctx, name, TransferLedger.Kind.FILE,
                            () -> deleteRemoteIfPresent(remoteDest, remote));
                }
                // On a move, the source companion goes at commit unless another image still uses it.
                if (!copy) whenCommitted(ctx, companion.getName(),
                        () -> removeCompanionIfUnshared(item, companion));
            }
        } catch (Exception e) {
            // The loop sits inside the try, so one failing companion skips the remaining
            // companions of this item. The item's own transfer is unaffected.
            log.warn("companions of " + item.getName() + " not carried: " + e.getMessage());
        }
    }

    /** The companion files next to an item, wherever it lives. */
    private List<FileItem> companionsOf(FileItem item, TransferConflictCtx ctx) {
        List<String> exts = Companions.EXTENSIONS;
        if (item.isLocal()) {
            return Companions.localOf(item.getLocalFile(), exts).stream()
                    .map(FileItem::ofLocal).toList();
        }
        // A remote item on a non-writable backend yields no companions, so nothing is carried or
        // deleted for it.
        if (!RemoteBackends.isWritable(item)) return List.of();
        String itemPath = RemoteBackends.pathOf(item);
        String parentStem = Companions.stemOf(item.getName());
        List<FileItem> out = new ArrayList<>();
        for (FileItem r : listing(item.getSource(), item.getProfileId(), parentOfRemotePath(itemPath), ctx)) {
            if (r.isDirectory() || r.getName() == null || !Companions.isCompanion(r.getName())) continue;
            // Stems are compared case-insensitively, so "IMG_1.XMP" belongs to "img_1.jpg".
            if (Companions.stemOf(r.getName()).equalsIgnoreCase(parentStem)) out.add(r);
        }
        return out;
    }

    /**
     * A remote folder listing, fetched once per op and cached by stable key (or by path when
     * there is none). A failed listing reads as empty.
     */
    private List<FileItem> listing(FileItem.Source source, String profileId, String path,
                                   TransferConflictCtx ctx) {
        String sk = StableKey.forPath(source, profileId, path);
        // Keyed by stable key when there is one, else by the raw path. computeIfAbsent stores even
        // the empty list from a missing adapter or a failed call, so that folder reads as empty
        // for the rest of the op.
        return ctx.listings().computeIfAbsent(sk != null ? sk : path, k -> {
            try {
                RemoteAdapter a = adapterFor(source, profileId);
                return a == null ? List.of() : a.listFiles(path);
            } catch (Exception e) {
                return List.of();
            }
        });
    }

    /** Whether a list holds another media file sharing {@code fileName}'s stem. */
    private static boolean hasPartnerIn(List<FileItem> items, String fileName) {
        String stem = Companions.stemOf(fileName);
        return items.stream().anyMatch(f -> {
            String n = f.getName();
            // Excludes fileName itself, matching case-insensitively, and skips directories and
            // non-media names. An item is never its own partner.
            return !f.isDirectory() && n != null && !n.equalsIgnoreCase(fileName)
                    && isVisibleMediaFilename(n) && Companions.stemOf(n).equalsIgnoreCase(stem);
        });
    }

    /** Delete {@code companion} unless an image next to it still shares its stem. */
    private void removeCompanionIfUnshared(FileItem fromItem, FileItem companion) throws Exception {
        if (companion.isLocal()) {
            File c = companion.getLocalFile();
            // For a local companion, sharing is decided by the moved item's local file, not by the
            // companion.
            if (!XmpSidecarService.hasPartner(fromItem.getLocalFile()))
                Files.deleteIfExists(c.toPath());
            return;
        }
        RemoteAdapter a = adapterFor(companion);
        if (a == null) return;
        // This lists the folder afresh rather than through the op's cached listing, because it
        // runs at commit, after the transfer has changed the folder.
        if (!hasPartnerIn(a.listFiles(parentOfRemotePath(RemoteBackends.pathOf(companion))), fromItem.getName()))
            deleteRemoteFile(companion);
    }

    /**
     * Carry an item's stored data to its remote destination key, record its dates there and,
     * for a file, carry its companions.
     */
    private void carryServerSide(FileItem item, RemoteDest remoteDest, String landedPath, boolean copy,
                                 TransferConflictCtx ctx, String fileName) {
        String destKey = keyOf(remoteDest, landedPath);
        // The source key is released only on a move (copy false).
        RatingsStore.get().carry(StableKey.of(item), destKey, item.isDirectory(), !copy);
        FileDates.record(item, destKey);
        if (!item.isDirectory()) {
            carryCompanions(item, null, remoteDest, fileName, copy, ctx);
        }
    }

    /** Drop any stored ratings and cache entries under a destination key. */
    private static void forgetLanded(String destKey) {
        // A null or empty key is ignored rather than clearing anything.
        if (destKey == null || destKey.isEmpty()) return;
        RatingsStore.get().forgetKey(destKey);
        CacheStore.get().forgetKey(destKey);
    }

    /** A remote destination's stable key — the slot a rating or tag lands in. */
    private static String keyOf(RemoteDest rd, String landedPath) {
        // With no landed path, the key falls back to the destination folder's path.
        return StableKey.forPath(
                rd.source(), rd.profileId(), landedPath != null ? landedPath : rd.path());
    }

    /**
     * Carry the item's stored data from its own key to {@code destKey}. When {@code carryNow}
     * is set this happens right away; otherwise it waits for the op to commit and runs
     * {@code step} as part of releasing the keys.
     */
    private static void carryLanded(TransferConflictCtx ctx, FileItem source, String destKey, boolean carryNow,
            TransferLedger.Step step) {
        String srcKey = StableKey.of(source);
        if (carryNow) {
            // Immediate carry keeps the source key and never runs step; step runs only in the
            // deferred branch.
            RatingsStore.get().carry(srcKey, destKey, false, false);
            FileDates.record(source, destKey);
        } else {
            // Deferred to commit. If releaseKeys rethrows, the dates are not recorded for the
            // destination key.
            whenCommitted(ctx, source.getName(), () -> {
                releaseKeys(srcKey, destKey, false, step);
                FileDates.record(source, destKey);
            });
        }
    }

    /**
     * Run {@code step}, then carry the keys as released. If the step fails, the keys are
     * carried without releasing and the failure is rethrown.
     */
    static void releaseKeys(String srcKey, String destKey, boolean directory,
                            TransferLedger.Step step) throws Exception {
        RatingsStore store = RatingsStore.get();
        try {
            // The step must succeed before the keys are carried as released. On failure they are
            // still carried but kept, so the stored data is not lost with the step.
            step.run();
        } catch (Exception e) {
            store.carry(srcKey, destKey, directory, false);
            throw e;
        }
        store.carry(srcKey, destKey, directory, true);
    }
}
