package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    private final FileOperationsService fileOps = new FileOperationsService();
    /**
     * Daemon workers do not keep the JVM alive after the window closes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    private ContextMenu buildBatchContextMenu(PaneState ps) {
        int n = ps.selected().size();
        // An empty selection gets an empty menu, and nothing below runs.
        if (n == 0) return scaledMenu();
        // Prefer the last-clicked item when it is part of the selection;
        // otherwise fall back to the first selected item.
        FileItem anchor = ps.getLastSelection();
        // first is captured here. Single-item actions use it even if the selection changes before
        // the menu item is clicked.
        FileItem first = (anchor != null && ps.selected().contains(anchor))
                ? anchor
                : ps.selected().iterator().next();
        boolean single = n == 1;

        // For a single item the labels carry no count.
        String countSuffix = single ? "" : " " + n + " " + Messages.t("context.items_plural");
        String copyToSuffix = single ? "" : " (" + n + ")";
        // One read-only item disables every action that changes or removes the sources. Copy and
        // copy-to stay enabled.
        boolean anySecureReadOnly = ps.selected().stream().anyMatch(this::isReadOnlyItem);

        MenuItem openIn  = mi("↗", Messages.t("context.open_with"));
        MenuItem cut     = mi("✂", Messages.t("context.cut") + countSuffix);
        MenuItem copy    = mi("⎘", Messages.t("context.copy") + countSuffix);
        MenuItem paste   = mi("⇲", Messages.t("context.paste"));
        MenuItem copyTo  = mi("⇨", Messages.t("context.copy_to") + copyToSuffix);
        MenuItem moveTo  = mi("↪", Messages.t("context.move_to") + copyToSuffix);
        MenuItem dup     = mi("⎘", Messages.t("context.duplicate") + countSuffix);
        MenuItem rename  = mi("✎", Messages.t("context.rename"));
        MenuItem delete  = mi("✕", Messages.t("context.delete") + countSuffix);

        openIn.setDisable(!single);
        rename.setDisable(!single || anySecureReadOnly);
        cut.setDisable(anySecureReadOnly);
        moveTo.setDisable(anySecureReadOnly);
        dup.setDisable(anySecureReadOnly);
        delete.setDisable(anySecureReadOnly);
        paste.setDisable(!fileOps.hasClipboard());

        openIn.setOnAction(e -> _lambda$buildBatchContextMenu$0(first, e));
        cut.setOnAction(e -> _lambda$buildBatchContextMenu$1(ps, e));
        copy.setOnAction(e -> _lambda$buildBatchContextMenu$2(ps, e));
        paste.setOnAction(e -> _lambda$buildBatchContextMenu$3(ps, e));
        copyTo.setOnAction(e -> _lambda$buildBatchContextMenu$4(ps, e));
        moveTo.setOnAction(e -> _lambda$buildBatchContextMenu$5(ps, e));
        dup.setOnAction(e -> _lambda$buildBatchContextMenu$6(ps, e));
        rename.setOnAction(e -> _lambda$buildBatchContextMenu$7(first, e));
        delete.setOnAction(e -> _lambda$buildBatchContextMenu$8(ps, e));

        // "Compare N images…" — shown for 2 or more candidates.
        // Capped at 4; anything over 4 shows the item greyed out with
        // an explanatory label.
        MenuItem compare = null;
        {
            long imgCount = compareCandidates(ps).size();
            if (imgCount >= 2) {
                if (imgCount <= 4) {
                    compare = mi("⇆", Messages.t("compare.menu", imgCount));
                    compare.setOnAction(e -> _lambda$buildBatchContextMenu$9(ps, e));
                } else {
                    compare = mi("⇆", Messages.t("compare.menu_capped", imgCount));
                    compare.setDisable(true);
                }
            }
        }

        // Prompt rename, template rename and image export. Shown when
        // ≥1 local image file is selected.
        MenuItem renameFromPrompt = null;
        MenuItem renameWithTemplate = null;
        MenuItem exportBtn = null;
        {
            long imageCount = ps.selected().stream()
                    .filter(it -> !it.isDirectory() && it.isImage() && it.getLocalFile() != null)
                    .count();
            if (imageCount >= 1) {
                String label = imageCount == 1
                        ? Messages.t("context.rename_from_prompt")
                        : Messages.t("context.rename_n_from_prompt", imageCount);
                renameFromPrompt = mi("✦", label);
                renameFromPrompt.setOnAction(e -> _lambda$buildBatchContextMenu$11(ps, e));
                // Templated rename is feature-gated.
                String tpl = imageCount == 1
                        ? Messages.t("context.rename_with_template")
                        : Messages.t("context.rename_n_with_template", imageCount);
                renameWithTemplate = mi("❖", tpl);
                renameWithTemplate.setOnAction(e -> _lambda$buildBatchContextMenu$12(ps, e));
                bindDisableTo(renameWithTemplate, FeatureGate::templateRename);

                // Export images; feature-gated.
                String exportLabel = imageCount == 1
                        ? Messages.t("context.export_image")
                        : Messages.t("context.export_n_images", imageCount);
                exportBtn = mi("↥", exportLabel);
                exportBtn.setOnAction(e -> _lambda$buildBatchContextMenu$13(ps, e));
                bindDisableTo(exportBtn, FeatureGate::exportPipeline);
            }
        }

        // Tags / comment / info. Tags apply to file rows that have a
        // StableKey. Hidden for header / parent rows.
        MenuItem tagsMenu = null;
        // Multi-select labels show this count, which can be smaller than n when directories,
        // headers or keyless rows are selected.
        long taggable = ps.selected().stream()
                .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader())
                .filter(it -> {
                    String k = com.sytera.cullstack.service.StableKey.of(it);
                    return k != null && !k.isEmpty();
                })
                .count();
        if (taggable >= 1) {
            String label = single
                    ? Messages.t("context.tags")
                    : Messages.t("context.tags_n", taggable);
            tagsMenu = mi("◆", label);
            tagsMenu.setOnAction(e -> _lambda$buildBatchContextMenu$16(ps, e));
            // Tags are feature-gated.
            bindDisableTo(tagsMenu, FeatureGate::tags);
        }

        MenuItem editCommentMenu = null;
        if (single && first != null && !first.isDirectory() && !first.isParentNav()) {
            editCommentMenu = mi("✎", Messages.t("context.edit_comment"));
            editCommentMenu.setOnAction(e -> _lambda$buildBatchContextMenu$17(first, e));
            // Comments are feature-gated.
            bindDisableTo(editCommentMenu, FeatureGate::comments);
        }

        MenuItem infoMenu = null;
        if (single && first != null) {
            infoMenu = mi("ⓘ", Messages.t("context.info"));
            infoMenu.setOnAction(e -> _lambda$buildBatchContextMenu$20(first, e));
        }

        // Photo info. Available for any selection of file rows.
        MenuItem photoInfoMenu = null;
        {
            List<FileItem> infoTargets = ps.selected().stream()
                    .filter(it -> it != null && !it.isDirectory()
                            && !it.isParentNav() && !it.isHeader())
                    .toList();
            if (!infoTargets.isEmpty()) {
                int count = infoTargets.size();
                String label = single
                        ? Messages.t("context.photo_info")
                        : Messages.t("context.photo_info_n", count);
                photoInfoMenu = mi("ⓘ", label);
                photoInfoMenu.setOnAction(e -> _lambda$buildBatchContextMenu$19(ps, infoTargets, e));
            }
        }

        // Export collection, shown when ≥1 local file is selected.
        MenuItem exportCollBtn = null;
        {
            long count = ps.selected().stream()
                    .filter(it -> !it.isDirectory() && it.getLocalFile() != null)
                    .count();
            if (count >= 1) {
                String label = single && first != null
                        ? Messages.t("context.export_named", first.getName())
                        : Messages.t("context.export_collection_n", count);
                exportCollBtn = mi("↥", label);
                exportCollBtn.setOnAction(e -> _lambda$buildBatchContextMenu$22(ps, e));
            }
        }

        // Compress files (ZIP); single + batch.
        MenuItem zipBtn;
        {
            String label = single && first != null
                    ? Messages.t("context.compress_named", first.getName())
                    : Messages.t("context.compress_n", n);
            zipBtn = mi("⊟", label);
            zipBtn.setOnAction(e -> _lambda$buildBatchContextMenu$23(ps, e));
            // ZIP compress is feature-gated.
            bindDisableTo(zipBtn, FeatureGate::zipCompress);
        }

        // Convert image format. Single-image, local-only.
        // The target format comes from preferences; items already in
        // that format are filtered out.
        MenuItem convertBtn = null;
        if (single && first != null && first.isImage() && first.isLocal() && first.getLocalFile() != null) {
            String target = AppPreferences.getConvertFormat();
            String lower = first.getName().toLowerCase();
            // With no dot, lastIndexOf gives -1, so curExt becomes the whole lower-cased name.
            String curExt = lower.substring(lower.lastIndexOf('.') + 1);
            // "jpeg" counts as already matching a "jpg" target. For example, "Shot.JPEG" offers no
            // conversion to jpg.
            boolean sameAsTarget = curExt.equals(target)
                    || (target.equals("jpg") && curExt.equals("jpeg"));
            if (!sameAsTarget) {
                String targetUpper = target.toUpperCase();
                convertBtn = mi("⇄", Messages.t("context.convert_to", targetUpper));
                convertBtn.setOnAction(e -> _lambda$buildBatchContextMenu$24(first, target, e));
            }
        }

        ContextMenu cm = scaledMenu();
        // Each clipboard section is wrapped in a SeparatorMenuItem so
        // cut/copy/paste, copy-to/move-to/duplicate, and rename read as
        // discrete groups.
        cm.getItems().add(openIn);
        cm.getItems().addAll(new SeparatorMenuItem(), cut, copy, paste);
        cm.getItems().addAll(new SeparatorMenuItem(), copyTo, moveTo, dup);
        cm.getItems().addAll(new SeparatorMenuItem(), rename);
        if (renameFromPrompt != null) {
            // renameWithTemplate is set in the same block as renameFromPrompt, so it is never null
            // here.
            cm.getItems().addAll(renameFromPrompt, renameWithTemplate);
        }
        // Tags / comment / info as their own visual block.
        java.util.List<MenuItem> tagBlock = new java.util.ArrayList<>();
        if (tagsMenu != null) tagBlock.add(tagsMenu);
        if (editCommentMenu != null) tagBlock.add(editCommentMenu);
        if (photoInfoMenu != null) tagBlock.add(photoInfoMenu);
        if (infoMenu != null) tagBlock.add(infoMenu);
        if (!tagBlock.isEmpty()) {
            cm.getItems().add(new SeparatorMenuItem());
            cm.getItems().addAll(tagBlock);
        }
        if (compare != null) {
            cm.getItems().addAll(new SeparatorMenuItem(), compare);
        }
        // Compress is always added, whatever the selection holds. Its label counts every selected
        // row.
        cm.getItems().add(new SeparatorMenuItem());
        cm.getItems().add(zipBtn);
        if (exportCollBtn != null) cm.getItems().add(exportCollBtn);
        if (exportBtn != null) cm.getItems().add(exportBtn);
        if (convertBtn != null) cm.getItems().add(convertBtn);
        // Stack controls; see addStackContextMenu for the matrix.
        addStackContextMenu(cm, ps, first, single);
        // Move destructive Delete to the end after a separator.
        cm.getItems().addAll(new SeparatorMenuItem(), delete);
        return cm;
    }

    /**
     * Stack-aware additions to the right-click menu.
     *
     * <p>Cases:
     * <ul>
     *   <li>Two or more file rows, none already in a stack → "Stack N
     *       items".</li>
     *   <li>Single item in a stack: "Expand stack" / "Collapse stack"
     *       toggle, "Set as stack top" (unless it already is the pick),
     *       "Remove from stack", "Unstack" (stack-wide).</li>
     * </ul>
     */
    private void addStackContextMenu(ContextMenu cm, PaneState ps,
                                      FileItem first, boolean single) {
        RatingsStore store = RatingsStore.get();
        java.util.List<FileItem> selectables = ps.selected().stream()
                .filter(it -> !it.isDirectory() && !it.isParentNav() && !it.isHeader())
                .toList();
        // No file rows means no stack section at all, not even a separator.
        if (selectables.isEmpty()) return;

        boolean any = false;
        // Multi-select: offer "Stack N items" only if no item in the
        // selection is already in a stack (stacks are not merged).
        if (selectables.size() >= 2) {
            // A selection that touches any existing stack gets no "Stack N" entry, since stacks
            // are never merged.
            boolean hasExisting = selectables.stream().anyMatch(it ->
                    store.getStackId(StableKey.of(it)) != null);
            if (!hasExisting) {
                MenuItem stackN = mi("≡", Messages.t("context.stack_n", selectables.size()));
                stackN.setOnAction(e -> _lambda$addStackContextMenu$2(selectables, first, store, e));
                bindDisableTo(stackN, FeatureGate::stackEdits);
                cm.getItems().add(new SeparatorMenuItem());
                any = true;
                cm.getItems().add(stackN);
            }
        }

        // Single-item stack controls
        if (single && first != null) {
            String key = StableKey.of(first);
            String stackId = store.getStackId(key);
            if (stackId != null) {
                // With a single selection the multi-select branch cannot have run, so the
                // separator is always added here.
                if (!any) cm.getItems().add(new SeparatorMenuItem());
                boolean collapsed = store.isStackCollapsed(stackId);
                MenuItem toggleCollapse = mi(collapsed ? "▽" : "△",
                        Messages.t(collapsed ? "context.expand_stack" : "context.collapse_stack"));
                // collapsed is read once when the menu is built, and the handler receives that
                // value.
                toggleCollapse.setOnAction(e -> _lambda$addStackContextMenu$3(store, stackId, collapsed, ps, e));
                cm.getItems().add(toggleCollapse);

                // The current pick gets no "Set as stack top" entry.
                if (!store.isStackPick(key)) {
                    MenuItem setTop = mi("▲", Messages.t("context.set_stack_top"));
                    setTop.setOnAction(e -> _lambda$addStackContextMenu$4(store, stackId, key, e));
                    bindDisableTo(setTop, FeatureGate::stackEdits);
                    cm.getItems().add(setTop);
                }
                MenuItem removeFromStack = mi("⊖", Messages.t("context.remove_from_stack"));
                removeFromStack.setOnAction(e -> _lambda$addStackContextMenu$5(store, key, e));
                bindDisableTo(removeFromStack, FeatureGate::stackEdits);
                cm.getItems().add(removeFromStack);

                MenuItem unstackAll = mi("≢", Messages.t("context.unstack"));
                bindDisableTo(unstackAll, FeatureGate::stackEdits);
                unstackAll.setOnAction(e -> _lambda$addStackContextMenu$6(store, stackId, e));
                cm.getItems().add(unstackAll);
            }
        }
    }

    /**
     * Returns the "effective selection" for batch ops.
     *
     * <p>For each selected item: if it is a stack pick on a collapsed
     * stack, expand to all current members of the stack. Otherwise
     * pass through. Duplicates are removed via an insertion-ordered set.
     */
    private java.util.List<FileItem> effectiveSelection(PaneState ps) {
        RatingsStore store = RatingsStore.get();
        java.util.LinkedHashMap<String, FileItem> byKey = new java.util.LinkedHashMap<>();
        for (FileItem it : ps.items()) {
            String k = StableKey.of(it);
            // Items without a key cannot be found as stack members. If two items share a key, the
            // later one wins.
            if (k != null && !k.isEmpty()) byKey.put(k, it);
        }
        // Insertion order is kept and repeats are dropped, so a member that is both selected and
        // reached through its pick appears once.
        java.util.LinkedHashSet<FileItem> out = new java.util.LinkedHashSet<>();
        for (FileItem sel : ps.selected()) {
            String key = StableKey.of(sel);
            String stackId = store.getStackId(key);
            // Only the pick of a collapsed stack stands in for the whole stack. Any other selected
            // item, including a pick of an expanded stack, is taken on its own.
            if (stackId != null && store.isStackCollapsed(stackId)
                    && store.isStackPick(key)) {
                for (String memberKey : store.getStackMemberKeys(stackId)) {
                    FileItem m = byKey.get(memberKey);
                    if (m != null) out.add(m);
                    // A member not among the pane's items falls back to
                    // the selected pick itself.
                    else out.add(sel);
                }
            } else {
                out.add(sel);
            }
        }
        return new java.util.ArrayList<>(out);
    }

    // ── Prompt-metadata rename (batch) ──────────────────────────────

    /**
     * Reads prompt metadata from each selected image, derives a short
     * snake_case slug from the prompt's words plus the seed, and
     * proposes renames. Files with no prompt metadata are skipped
     * (alert lists the skip count). On confirm, renames run on a
     * worker thread.
     *
     * <p>Collision-safe: when two files in the batch produce the same
     * slug, appends {@code _2}, {@code _3}, … before the extension so
     * nothing clobbers anything else.
     */
    private void batchRenameFromPrompt(PaneState ps) {
        List<File> src = ps.selected().stream()
                .filter(it -> !it.isDirectory() && it.isImage() && it.getLocalFile() != null)
                .map(FileItem::getLocalFile)
                .toList();
        // With no local image selected, no dialog is shown.
        if (src.isEmpty()) return;

        // Build per-file proposed names. Collisions accumulate per-folder
        // so the N+1'th file with the same slug gets _2, _3, etc.
        record Rename(File src, File dst, String reason) {}
        java.util.Map<String, Integer> collisionCount = new java.util.HashMap<>();
        List<Rename> renames = new java.util.ArrayList<>();
        int skipped = 0;
        for (File f : src) {
            PromptMetadata md = PromptMetadata.read(f);
            // Files with no prompt are kept in the list, with a null dst, so the preview can list
            // them as skipped.
            if (md == null || md.prompt == null || md.prompt.isBlank()) {
                renames.add(new Rename(f, null, "no prompt metadata"));
                skipped++;
                continue;
            }
            String slug = slugFromPrompt(md.prompt, md.seed);
            String ext = fileExt(f.getName());
            // Collision counts are keyed per folder + slug.
            String baseKey = f.getParentFile().getAbsolutePath() + "/" + slug;
            int dup = collisionCount.getOrDefault(baseKey, 0);
            String newName;
            File candidate = new File(f.getParentFile(), slug + ext);
            // Also collides with targets already produced in THIS batch.
            while ((candidate.exists() && !candidate.equals(f))
                    || dup > 0) {
                dup++;
                newName = slug + "_" + dup;
                candidate = new File(f.getParentFile(), newName + ext);
                if (!candidate.exists() || candidate.equals(f)) break;
            }
            // Storing at least 1 makes the next file with the same folder and slug start at _2.
            // For example, the first file gets cat_dog_42.png, the second cat_dog_42_2.png and the
            // third cat_dog_42_3.png. Disk checks alone cannot catch this, because no file is
            // moved until after confirmation.
            collisionCount.put(baseKey, Math.max(dup, 1));
            renames.add(new Rename(f, candidate, null));
        }

        // Live preview alert.
        StringBuilder body = new StringBuilder();
        int shown = 0;
        for (Rename r : renames) {
            // Shows at most 12 rows, skipped ones included. With 15 entries, 12 rows are followed
            // by "… 3 more".
            if (shown++ >= 12) {
                body.append("…  ").append(renames.size() - 12).append(" more\n");
                break;
            }
            if (r.dst == null) {
                body.append("  ").append(r.src.getName()).append("  —  ")
                    .append("(skipped: ").append(r.reason).append(")").append('\n');
            } else {
                body.append("  ").append(r.src.getName()).append("  →  ")
                    .append(r.dst.getName()).append('\n');
            }
        }
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Messages.t("dlg.rename_prompt.title"));
        // The count excludes skipped files. They still appear in the preview rows.
        alert.setHeaderText("Rename " + (renames.size() - skipped) + " file"
                + (renames.size() - skipped == 1 ? "" : "s") + "?"
                + (skipped > 0 ? "  (" + skipped + " will be skipped)" : ""));
        Label lbl = new Label(body.toString());
        lbl.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em;");
        lbl.setMaxWidth(640);
        alert.getDialogPane().setContent(lbl);
        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> ok = alert.showAndWait();
        // Closing the dialog without a button yields an empty Optional, which is treated as
        // cancel.
        if (ok.orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // Execute renames on the worker.
        executor.submit(() -> {
            int done = 0;
            for (var r : renames) {
                if (r.dst == null) continue;
                try {
                    // No copy options are passed, so Files.move fails rather than overwrite if the
                    // target appeared after the preview. The failure is logged and not counted in
                    // done.
                    Files.move(r.src.toPath(), r.dst.toPath());
                    done++;
                } catch (Exception ex) {
                    log.error("Rename failed for " + r.src.getName() + ": " + ex.getMessage());
                }
            }
            final int aDone = done;
            // Status, selection and pane refresh must run on the FX thread, not the worker.
            Platform.runLater(() -> {
                // The total is renames.size(), which includes skipped files. With 2 skipped, the
                // best possible result reads "3 / 5".
                showStatusMessage("Renamed " + aDone + " / " + renames.size());
                ps.selected().clear();
                refreshBothPanes();
            });
        });
    }

    /**
     * Snake-cases a prompt: strips newlines and bracketed / emphasis
     * sections, lower-cases, splits on any non-alphanumeric run, keeps
     * the first 6 words of at least 2 characters, falls back to
     * {@code image} when nothing is left, and appends an optional seed
     * suffix.
     */
    private static String slugFromPrompt(String prompt, String seed) {
        // Groups are removed after newlines become spaces, so a group that spans lines is still
        // dropped. The patterns do not nest: "(a (b) c)" loses "(a (b)" and leaves " c)".
        // Lower-casing happens last.
        String clean = prompt
                .replaceAll("[\\r\\n]+", " ")         // newlines → space
                .replaceAll("\\([^)]*\\)", " ")       // drop (xxx:1.2) emphasis
                .replaceAll("<[^>]*>", " ")           // drop <lora:...> tags
                .replaceAll("\\[[^\\]]*\\]", " ")     // drop [bracketed] sections
                .toLowerCase();
        // Letters outside a-z, including accented ones, count as word boundaries. A leading
        // separator yields an empty first token.
        String[] chunks = clean.split("[^a-z0-9]+");  // any non-alnum run = boundary
        StringBuilder out = new StringBuilder();
        int kept = 0;
        for (String tok : chunks) {
            // One-letter words are dropped. "A cat, (masterpiece:1.2) on <lora:x:0.8> a red mat"
            // with seed "12345" gives cat_on_red_mat_12345.
            if (tok.isEmpty() || tok.length() < 2) continue;
            if (out.length() > 0) out.append('_');
            out.append(tok);
            kept++;
            // At most 6 words are kept. The seed suffix is added after this and does not count
            // toward the 6.
            if (kept >= 6) break;
        }
        if (out.length() == 0) out.append("image");
        if (seed != null && !seed.isBlank()) {
            // Runs of characters other than letters, digits, '_' and '-' collapse to one
            // underscore, e.g. seed " 12 34 " becomes "12_34".
            out.append('_').append(seed.trim().replaceAll("[^A-Za-z0-9_-]+", "_"));
        }
        return out.toString();
    }

    private static String fileExt(String name) {
        // The result keeps the dot and its case. "a.tar.gz" gives ".gz", and a name with no dot
        // gives "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

}
