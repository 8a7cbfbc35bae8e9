package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CopyNames;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.GridPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {
    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");

    Scene scene;

    /**
     * Prompts the user for a single date or a start and end date via a grid-layout dialog.
     * Returns a {@code long[]{startMillis, endMillis}} on confirm, or {@code null} on cancel.
     */
    long[] promptDateRange(boolean singleDay) {
        var today = LocalDate.now();
        var startPicker = new DatePicker(today);
        var endPicker = new DatePicker(today);
        var grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new javafx.geometry.Insets(14));

        if (singleDay) {
            grid.add(new Label(Messages.t("datefilter.on")), 0, 0);
            grid.add(startPicker, 1, 0);
        } else {
            grid.add(new Label(Messages.t("datefilter.from")), 0, 0);
            grid.add(startPicker, 1, 0);
            grid.add(new Label(Messages.t("datefilter.to")), 0, 1);
            grid.add(endPicker, 1, 1);
        }

        var dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t(singleDay ? "datefilter.specific_title" : "datefilter.range_title"));
        dlg.getDialogPane().setContent(grid);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Copying the scene's stylesheets gives the dialog the same styling. This is skipped when
        // no scene is set.
        if (scene != null) dlg.getDialogPane().getStylesheets().setAll(scene.getStylesheets());

        var result = dlg.showAndWait();
        // The result is empty when the dialog closes without a button.
        if (result.isEmpty() || result.get() != ButtonType.OK) return null;

        var start = startPicker.getValue();
        // A cleared start picker is treated like a cancel.
        if (start == null) return null;
        var zone = ZoneId.systemDefault();

        if (singleDay) {
            long s = start.atStartOfDay(zone).toInstant().toEpochMilli();
            // The end is the next day's midnight minus 1 ms, not start plus 86,400,000, so days of
            // 23 or 25 hours from a clock change still end just before the next local midnight;
            // the range is inclusive at both ends.
            long e = start.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            return new long[]{s, e};
        } else {
            // With no end date, the range covers the start day only.
            var end = endPicker.getValue() != null ? endPicker.getValue() : start;
            // Swap if the user reversed the order.
            if (end.isBefore(start)) {
                var tmp = start;
                start = end;
                end = tmp;
            }
            long s = start.atStartOfDay(zone).toInstant().toEpochMilli();
            long e = end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            return new long[]{s, e};
        }
    }

    /** Select all selectable files in the given pane state. */
    void selectAll(PaneState ps) {
        if (ps == null) return;
        // Items selected outside the current filter are dropped.
        ps.selected().clear();
        for (var fi : ps.filtered()) {
            if (isUnselectable(fi)) continue;
            ps.selected().add(fi);
        }
    }

    /** True if the item should be excluded from selection (null, section header
     *  or parent-nav placeholder). */
    private static boolean isUnselectable(FileItem fi) {
        if (fi == null) return true;
        return fi.isParentNav() || fi.isHeader();
    }

    /** Single selection at flat index */
    void selectSingle(FileItem fi, int flatIdx, PaneState ps) {
        if (isUnselectable(fi)) return;
        ps.selected().clear();
        ps.selected().add(fi);
        ps.setLastSelection(fi);
        ps.setLastSelectionIndex(flatIdx);
        if (ps.grid() != null) ps.grid().requestFocus();
    }

    private void toggleSelection(FileItem fi, int flatIdx, PaneState ps) {
        if (isUnselectable(fi)) return;
        if (ps.selected().contains(fi)) {
            ps.selected().remove(fi);
        } else {
            ps.selected().add(fi);
        }
        ps.setLastSelection(fi);
        // The toggled item becomes the anchor for a later range selection.
        ps.setLastSelectionIndex(flatIdx);
        if (ps.grid() != null) ps.grid().requestFocus();
    }

    /** Range selection between lastSelectionIndex and flatIdx */
    private void rangeSelect(FileItem fi, int flatIdx, PaneState ps) {
        if (isUnselectable(fi)) return;
        // With no anchor (negative index), a range click acts as a single click and sets the
        // anchor.
        if (ps.getLastSelectionIndex() < 0) {
            selectSingle(fi, flatIdx, ps);
            return;
        }
        int from = Math.min(ps.getLastSelectionIndex(), flatIdx);
        int to = Math.max(ps.getLastSelectionIndex(), flatIdx);
        ps.selected().clear();
        // Indices refer to ps.sorted(), and an end past its size is clipped. Both ends are
        // inclusive.
        for (int i = from; i <= to && i < ps.sorted().size(); i++) {
            var r = ps.sorted().get(i);
            if (isUnselectable(r)) continue;
            ps.selected().add(r);
        }
        // The anchor index is left unchanged, so repeated range clicks all extend from the same
        // starting row.
        ps.setLastSelection(fi);
        if (ps.grid() != null) ps.grid().requestFocus();
    }

    /**
     * Add the "≡ Stack N" and stack-related items to a per-file context menu. Operates on
     * the files in {@link PaneState#selected()}.
     *
     * @param onStack true → actions for the stack that {@code fi} belongs to;
     *                false → bulk unstack for the stacks in the selection
     */
    void addStackContextMenu(ContextMenu menu, PaneState state, FileItem fi,
                             boolean onStack) {
        RatingsStore store = RatingsStore.get();
        // Directories, the parent-nav entry and headers never take part in stack actions.
        List<FileItem> sel = state.selected().stream()
                .filter(f -> !f.isDirectory() && !f.isParentNav() && !f.isHeader())
                .toList();
        if (sel.isEmpty()) return;

        // Only one separator is added, before whichever stack group appears first.
        boolean first = true;

        // ── Stack — shown only when at least two files are selected and none of them is stacked yet ──
        boolean canStack = sel.size() >= 2
                && sel.stream().noneMatch(f -> state.stacks().stackId(StableKey.of(f)) != null);
        if (canStack) {
            var stackItem = mi("≡", Messages.t("context.stack_n", sel.size()));
            stackItem.setOnAction(e -> _lambda$addStackContextMenu$2(sel, fi, store, e));
            bindDisableTo(stackItem, FeatureGate::stackEdits);
            if (first) menu.getItems().add(new SeparatorMenuItem());
            menu.getItems().add(stackItem);
            first = false;
        }

        // ── Stack-only actions — only show when right-clicking on an existing stack row ──
        if (onStack && fi != null) {
            var stackId = StableKey.of(fi);
            var ls = state.stacks();
            var sid = ls.stackId(stackId);
            if (sid != null) {
                if (first) menu.getItems().add(new SeparatorMenuItem());
                first = false;
                boolean isCollapsed = ls.isCollapsed(sid);
                // ▽ expands a collapsed stack, △ collapses an expanded one.
                var toggle = mi(isCollapsed ? "▽" : "△",
                        Messages.t(isCollapsed ? "context.expand_stack" : "context.collapse_stack"));
                toggle.setOnAction(e -> _lambda$addStackContextMenu$3(store, sid, isCollapsed, state, e));
                menu.getItems().add(toggle);
                // "Open" is hidden when this stack is already the open one.
                if (!sid.equals(state.getOpenStackId())) {
                    var open = mi("◳", Messages.t("context.open_stack"));
                    open.setOnAction(e -> _lambda$addStackContextMenu$4(sid, state, e));
                    menu.getItems().add(open);
                }
                // "Set as top" is hidden when fi is already the pick.
                if (!ls.isPick(stackId)) {
                    var star = mi("▲", Messages.t("context.set_stack_top"));
                    star.setOnAction(e -> _lambda$addStackContextMenu$5(store, sid, stackId, state, e));
                    bindDisableTo(star, FeatureGate::stackEdits);
                    menu.getItems().add(star);
                }
                var removeFromStack = mi("⊖", Messages.t("context.remove_from_stack"));
                removeFromStack.setOnAction(e -> _lambda$addStackContextMenu$6(store, stackId, e));
                bindDisableTo(removeFromStack, FeatureGate::stackEdits);
                menu.getItems().add(removeFromStack);
                var unstack = mi("≢", Messages.t("context.unstack"));
                bindDisableTo(unstack, FeatureGate::stackEdits);
                unstack.setOnAction(e -> _lambda$addStackContextMenu$7(store, sid, e));
                menu.getItems().add(unstack);
            }
        }

        // ── Bulk "Unstack N" when ≥1 selected file is already in a stack ──
        // Collect all stackIds represented in selection.
        if (!onStack) {
            // This set drops repeat stack ids and keeps their first-seen order. The label counts
            // stacks, not files.
            java.util.LinkedHashSet<String> involved = new java.util.LinkedHashSet<>();
            for (var f : sel) {
                String sk = StableKey.of(f);
                String sid = state.stacks().stackId(sk);
                if (sid != null) involved.add(sid);
            }
            if (!involved.isEmpty()) {
                if (first) menu.getItems().add(new SeparatorMenuItem());
                String label = involved.size() > 1
                        ? Messages.t("context.unstack_n", involved.size())
                        : Messages.t("context.unstack");
                var unstackSel = mi("≢", label);
                bindDisableTo(unstackSel, FeatureGate::stackEdits);
                unstackSel.setOnAction(e -> _lambda$addStackContextMenu$8(involved, store, state, e));
                menu.getItems().add(unstackSel);
            }
        }
    }

    // ── Generic parallel scan helper ─────────────────────────────────────────

    /** Number of parallel worker threads to use for a full-folder scan.
     *  Returns 1 (serial, no pool overhead) if any file is not local. Otherwise the count is
     *  limited to half the available processors, to one worker per 600 MB of max heap and to 6,
     *  but is at least 1. */
    static int scanWorkers(java.util.List<FileItem> files) {
        // A single non-local file makes the whole scan serial.
        for (var fi : files) if (!fi.isLocal()) return 1;
        // Shift by 20 converts bytes to MiB. E.g. 4096 MB heap on 16 cores gives min(6, 8, 6) = 6
        // workers; a 1024 MB heap gives 1.
        var maxHeapMB = Runtime.getRuntime().maxMemory() >> 20;
        long safeByHeap = Math.max(1, maxHeapMB / 600L);
        int safeByCpu = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        // The result is always between 1 and 6, so the cast cannot overflow.
        return (int) Math.max(1L, Math.min(Math.min(safeByHeap, safeByCpu), 6L));
    }

    /** Run {@code work.accept(i)} for every index in [0, n) on up to {@code workers}
     *  daemon threads. Returns when all indices complete or {@code abort.getAsBoolean()}
     *  goes true (checked before each index). Per-item throwables are logged and swallowed
     *  so one bad file can't abort a scan. */
    static void forEachParallel(int n, int workers, java.util.function.IntConsumer work,
                                java.util.function.BooleanSupplier abort) {
        // Workers share this counter, so each index in [0, n) is claimed by exactly one worker
        // without any locking.
        var next = new java.util.concurrent.atomic.AtomicInteger();
        Runnable task = () -> {
            int i;
            while ((i = next.getAndIncrement()) < n) {
                // Abort is checked after an index is claimed, so a claimed index may go
                // unprocessed; each worker stops on its own next check.
                if (abort.getAsBoolean()) return;
                try { work.accept(i); }
                catch (Throwable t) { log.warn("[scan] " + t.getMessage()); }
            }
        };
        // One worker runs the task on the calling thread, with no pool.
        if (workers <= 1) { task.run(); return; }
        var pool = java.util.concurrent.Executors.newFixedThreadPool(workers,
                r -> { Thread th = new Thread(r, "scan-worker"); th.setDaemon(true); return th; });
        try {
            java.util.List<java.util.concurrent.Future<?>> futs = new java.util.ArrayList<>();
            for (int w = 0; w < workers; w++) futs.add(pool.submit(task));
            for (var f : futs) {
                // The method waits for every worker before returning. The pool is shut down in
                // finally, even if waiting is interrupted.
                try { f.get(); }
                catch (Exception e) { log.warn("[scan] " + e.getMessage()); }
            }
        } finally { pool.shutdown(); }
    }

    /** Replace every collapsed-stack pick in {@code files} with the stack's members found
     *  in the pane's items (or keep the pick if none are found). Duplicates are dropped. */
    List<FileItem> withStackMembers(PaneState state, List<FileItem> files) {
        var ls = state.stacks();
        // The key lookup is built only when the first collapsed pick is met. When no such pick is
        // selected, state.items() is never scanned.
        Map<String, FileItem> byId = null;
        // Duplicates are judged by reference, not equals(). The set tracks membership while result
        // keeps the input order.
        var out = Collections.newSetFromMap(new IdentityHashMap<FileItem, Boolean>());
        var result = new ArrayList<FileItem>();
        for (var f : files) {
            var stackId = StableKey.of(f);
            var sid = ls.stackId(stackId);
            boolean isCollapsed = sid != null && ls.isCollapsed(sid);
            boolean isPick = isCollapsed && ls.isPick(stackId);
            if (!isCollapsed || !isPick) {
                if (out.add(f)) result.add(f);
                continue; // non-pick or expanded stack member — keep unchanged
            }
            // Collapsed stack pick — replace with members
            if (byId == null) {
                byId = new HashMap<>();
                for (var g : state.items()) {
                    var gid = StableKey.of(g);
                    // If two items share a key, the later one wins.
                    if (gid != null) byId.put(gid, g);
                }
            }
            boolean foundMem = false;
            for (var mid : ls.members(sid)) {
                var member = byId.get(mid);
                if (member == null) continue;
                foundMem = true;
                if (out.add(member)) result.add(member);
            }
            if (!foundMem && out.add(f)) result.add(f); // no member found — keep the pick
        }
        return result;
    }

    /** Given a collapsed-stack pick {@link FileItem}, return the stack's members found in the
     *  pane's items, or {@code List.of(fi)} if it isn't such a pick or no member is found.
     *  Used for drag payloads. */
    List<FileItem> expandStackPick(FileItem fi, PaneState state) {
        var ls = state.stacks();
        var stackKey = StableKey.of(fi);
        var sid = ls.stackId(stackKey);
        if (sid == null || !ls.isCollapsed(sid) || !ls.isPick(stackKey))
            return List.of(fi);
        Map<String, FileItem> byId = new LinkedHashMap<>();
        for (var g : state.items()) {
            var gid = StableKey.of(g);
            if (gid != null) byId.put(gid, g);
        }
        var members = new ArrayList<FileItem>();
        for (var mid : ls.members(sid)) {
            var m = byId.get(mid);
            if (m != null) members.add(m);
        }
        return members.isEmpty() ? List.of(fi) : members;
    }

    /** Resolve the effective drag payload when {@code dragged} starts a drag from {@code state}.
     *
     * <p>If {@code dragged} is part of a multi-item selection, the whole selection is dragged
     * (with collapsed stack picks expanded to their members). Otherwise just the dragged tile
     * (expanded if collapsed-stack pick, else unchanged).
     * Filters out parent-nav ".." and section headers — neither is a draggable file. */
    @Override
    public List<FileItem> dragPayloadFor(FileItem dragged, PaneState state) {
        List<FileItem> raw;
        // A tile outside the selection, or a selection of one, drags only that tile.
        if (state.selected().size() > 1 && state.selected().contains(dragged)) {
            raw = effectiveSelection(state);
        } else {
            raw = expandStackPick(dragged, state);
        }
        return raw.stream()
                .filter(fi -> !fi.isParentNav() && !fi.isHeader())
                .toList();
    }

    /** Expand the current selection to include hidden stack members for every selected collapsed pick */
    List<FileItem> effectiveSelection(PaneState state) {
        var ls = state.stacks();
        // Build a stackKey → FileItem lookup once per call.
        var byStackKey = new LinkedHashMap<String, FileItem>();
        for (var fi : state.items()) {
            var k = StableKey.of(fi);
            // Null and empty keys are left out of the lookup, so members cannot be matched by
            // them.
            if (k != null && !k.isEmpty()) byStackKey.put(k, fi);
        }
        var out = new LinkedHashSet<FileItem>();
        for (FileItem fi : state.selected()) {
            var key = StableKey.of(fi);
            var sid = ls.stackId(key);
            boolean isCollapsed = sid != null && ls.isCollapsed(sid);
            boolean isPick = isCollapsed && ls.isPick(key);
            if (isCollapsed && isPick) {
                for (var memberId : ls.members(sid)) {
                    var mem = byStackKey.get(memberId);
                    if (mem != null) out.add(mem);
                    else out.add(fi); // member not in the pane — fall back to the pick
                }
            } else {
                out.add(fi);
            }
        }
        return new ArrayList<>(out);
    }

    /** Batch-rename: for every selected image file with prompt metadata, rename
     *  to a slug of the first 6 words of the prompt + optional seed. Name collisions
     *  are resolved via CopyNames. Files without prompt metadata are skipped.
     *  Confirms via a dialog showing the planned before→after list. */
    void batchRenameFromPrompt(PaneState state) {
        if (!requireGate(FeatureGate::batchOperations)) return;
        var files = state.selected().stream()
                .filter(fi -> !fi.isDirectory() && fi.isImage() && fi.getLocalFile() != null)
                .map(FileItem::getLocalFile).toList();
        if (files.isEmpty()) return;

        // Compute planned renames (nothing is moved yet). Track reserved names per parent dir so two
        // files in the same folder that slug to the same string don't collide.
        var reservedByDir = new HashMap<String, Set<String>>();
        record Rename(File src, File dst, String reason) {}
        var plan = new ArrayList<Rename>();
        int skipped = 0;
        for (var f : files) {
            var meta = PromptMetadata.read(f);
            if (meta == null || meta.prompt == null || meta.prompt.isBlank()) {
                plan.add(new Rename(f, null, "no prompt metadata"));
                skipped++;
                continue;
            }
            String stem = slugFromPrompt(meta.prompt, meta.seed);
            String ext = fileExt(f.getName());
            // Each folder's set is seeded once from its current listing, so names of existing
            // files count as taken. Names are then added as the plan grows.
            var reserved = reservedByDir.computeIfAbsent(f.getParentFile().getAbsolutePath(), k -> {
                var s = new HashSet<String>();
                var siblings = f.getParentFile().list();
                if (siblings != null) Collections.addAll(s, siblings);
                return s;
            });
            String wanted = stem + ext;
            File dst = new File(f.getParentFile(), wanted);
            // When dst equals f, the file already has the wanted name and keeps it, even though
            // its own name is in the reserved set.
            if (reserved.contains(wanted) && !dst.equals(f)) {
                wanted = CopyNames.next(wanted, false, reserved);
                dst = new File(f.getParentFile(), wanted);
            }
            // Reserving here stops a later file in the same folder from being planned onto the
            // same name.
            reserved.add(wanted);
            plan.add(new Rename(f, dst, null));
        }

        // Confirmation — show first 12 planned renames inline so user can sanity-check before commit.
        var sb = new StringBuilder();
        int shown = 0;
        for (var r : plan) {
            // At most 12 entries are listed, skipped ones included. The footer counts the rest of
            // the plan.
            if (shown++ >= 12) { sb.append("…  ").append(plan.size() - 12).append(" more\n"); break; }
            if (r.dst != null)
                sb.append("  ").append(r.src.getName()).append("  →  ").append(r.dst.getName()).append('\n');
            else
                sb.append("  ").append(r.src.getName()).append("  —  (skipped: ").append(r.reason).append(")\n");
        }
        var dlg = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
        dlg.setTitle(Messages.t("dlg.rename_prompt.title"));
        dlg.setHeaderText("Rename " + (plan.size() - skipped) + " file"
                + (plan.size() - skipped == 1 ? "" : "s") + "?"
                + (skipped > 0 ? "  (" + skipped + " will be skipped)" : ""));
        var lbl = new Label(sb.toString());
        lbl.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em;");
        lbl.setMaxWidth(640);
        lbl.setPadding(new javafx.geometry.Insets(14));
        dlg.getDialogPane().setContent(lbl);
        dlg.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog without a choice counts as Cancel.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // Commit on the fm-worker executor, off the FX thread.
        executor.submit(() -> {
            int moved = 0;
            for (var r : plan) {
                if (r.dst == null) continue;
                try {
                    // Without a replace option, this fails if the destination exists by commit
                    // time. The failure is logged and the remaining renames continue.
                    java.nio.file.Files.move(r.src.toPath(), r.dst.toPath());
                    moved++;
                } catch (Exception e) {
                    log.error("Rename failed for " + r.src.getName() + ": " + e.getMessage());
                }
            }
            final int movedCount = moved;
            // The status, selection and panes are updated on the FX thread once every move has
            // been tried.
            Platform.runLater(() -> {
                // The total includes skipped files, so it can be larger than the number of
                // attempted moves.
                showStatusMessage("Renamed " + movedCount + " / " + plan.size());
                state.selected().clear();
                refreshBothPanes();
            });
        });
    }

    /** Slug = lowercase underscore-joined first 6 alphanumeric words (2+ chars) of the prompt,
     *  plus the seed if present; "image" if no word is left.
     *  E.g. prompt "a woman walking in the rain on a cobblestone street, cyberpunk" + seed "1234"
     *  → "woman_walking_in_the_rain_on_1234". Drops (...), <...> and [...] groups such as LoRA tags. */
    private static String slugFromPrompt(String prompt, String seed) {
        // Groups are removed up to the first closing bracket, so nested brackets are not matched
        // as a whole. E.g. "(best quality) red fox, snow" gives "red_fox_snow".
        String s = prompt.replaceAll("[\\r\\n]+", " ").replaceAll("\\([^)]*\\)", " ")
                .replaceAll("<[^>]*>", " ").replaceAll("\\[[^\\]]*\\]", " ").toLowerCase();
        String[] toks = s.split("[^a-z0-9]+");
        var b = new StringBuilder();
        int kept = 0;
        for (var t : toks) {
            // A leading empty token from split, and one-letter words such as "a", are dropped.
            if (t.isEmpty() || t.length() < 2) continue;
            if (b.length() > 0) b.append('_');
            b.append(t);
            if (++kept >= 6) break;
        }
        if (b.length() == 0) b.append("image");
        // The seed is only trimmed before it is appended.
        if (seed != null && !seed.isBlank()) b.append('_').append(seed.trim());
        return b.toString();
    }

    private static String fileExt(String name) {
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot and is "" when there is no dot. E.g. "x.tar.gz" gives ".gz",
        // and ".hidden" yields the whole name.
        return dot >= 0 ? name.substring(dot) : "";
    }
}
