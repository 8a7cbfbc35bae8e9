package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CaptureDates;
import com.sytera.cullstack.service.CaptureNames;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Callback;
import javafx.util.StringConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);
    /**
     * Worker pool for date lookups and batch renames; results go back to the FX thread through
     * Platform.runLater.
     */
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    /** Delegate for mutating file operations. */
    final FileActions fileActions = new FileActions(this);
    /** Key redirects from renames, applied by the next refresh, then cleared. */
    final java.util.Map<String, String> renamedKeys = new java.util.HashMap<>();

    /** Tag swatch palette shared by the color pickers. */
    private static final String[] TAG_COLORS = {
        "#0a84ff", "#34c759", "#ffd60a", "#ff9f0a", "#ff453a",
        "#bf5af2", "#ff2d55", "#8e8e93"
    };

    /**
     * Build one editable row of the Manage Filters dialog: name and text-query fields,
     * color, minimum-stars, flag and tag pickers with the saved filter's values
     * pre-selected, followed by update, save and delete buttons.
     */
    private HBox buildManageFilterRow(RatingsStore.SavedFilter sf, Runnable refresh) {
        RatingsStore store = RatingsStore.get();
        String any = Messages.t("dlg.manage_filters.any");

        TextField nameField = new TextField(sf.name());
        nameField.setPromptText(Messages.t("dlg.manage_filters.col_name"));
        nameField.setMinWidth(160); nameField.setPrefWidth(200);
        HBox.setHgrow(nameField, Priority.ALWAYS);

        // A missing text query is shown as an empty field.
        TextField textField = new TextField(sf.textQuery() == null ? "" : sf.textQuery());
        textField.setPromptText(Messages.t("dlg.manage_filters.col_text"));
        textField.setPrefWidth(150);

        ComboBox<String> color = tagColorPicker(sf.color());
        color.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_color")));
        color.valueProperty().addListener((obs, o, n) -> _lambda$buildManageFilterRow$0(store, sf, obs, o, n));
        color.setPrefWidth(70);

        ChoiceBox<Integer> stars = new ChoiceBox<>();
        // 0 means any rating, -1 means unrated only, and 1 to 5 are minimum star counts.
        stars.getItems().addAll(0, -1, 1, 2, 3, 4, 5);
        stars.setConverter(new StringConverter<>() {
            @Override public String toString(Integer v) {
                if (v == null || v == 0) return any;
                return v == -1 ? Messages.t("filter.unrated") : (v + "★");
            }
            @Override public Integer fromString(String s) { return null; }
        });
        stars.setValue(sf.minStars());
        stars.setPrefWidth(90);
        stars.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_stars")));

        ChoiceBox<String> rev = new ChoiceBox<>();
        rev.getItems().addAll("All", "Pick", "Reject", "Unflagged");
        rev.setConverter(filterBarConverter());
        // A saved filter with no flag is shown as "All".
        rev.setValue(sf.flag() == null ? "All" : sf.flag());
        rev.setPrefWidth(110);
        rev.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_flag")));

        ChoiceBox<String> tag = new ChoiceBox<>();
        tag.getItems().add(any);
        String tagVal = any;
        for (RatingsStore.Tag t : store.userTags()) {
            tag.getItems().add(t.name());
            // If the saved tag id matches no current tag, the picker stays on "any".
            if (sf.tagId() != null && t.id() == sf.tagId()) tagVal = t.name();
        }
        tag.setValue(tagVal);
        tag.setPrefWidth(130);
        tag.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_tag")));

        // Action column: update, save and delete, each an icon button with a tooltip.
        Button updateBtn = iconButton("M8 2 L8 10 M4.5 6.5 L8 10 L11.5 6.5 M3 13 L13 13", "#1971c2",
                Messages.t("dlg.manage_filters.update_tooltip"));
        updateBtn.setOnAction(e -> _lambda$buildManageFilterRow$1(store, sf, refresh, e));

        Button saveBtn = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e",
                Messages.t("common.save"));
        saveBtn.setOnAction(e -> _lambda$buildManageFilterRow$2(nameField, sf, store, tag, textField, stars, rev,
                color, refresh, e));
        Button delBtn = iconButton("M4 4 L12 12 M12 4 L4 12", "#c92a2a",
                Messages.t("common.delete"));
        delBtn.setOnAction(e -> _lambda$buildManageFilterRow$3(sf, store, refresh, e));

        HBox row = new HBox(6, nameField, textField, color, stars, rev, tag, updateBtn, saveBtn, delBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Open the Manage Tags dialog, which lists the user's tags as editable rows and
     * offers a row for creating a new tag. The tag filter choices and the tags panel
     * are refreshed when the dialog closes.
     */
    void openManageTagsDialog() {
        // Without the tags feature the dialog is not opened at all.
        if (!requireGate(FeatureGate::tags)) return;
        RatingsStore store = RatingsStore.get();
        Dialog<Void> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.manage_tags.title"));
        dlg.setHeaderText(Messages.t("dlg.manage_tags.header"));

        VBox tagsBox = new VBox(4);
        // Holder for the recursive call — Runnable needs an effectively-final target.
        final Runnable[] refresh = new Runnable[1];
        // Each rebuild drops all rows and re-reads the tags, so a save or delete in any row shows
        // up at once.
        refresh[0] = () -> {
            tagsBox.getChildren().clear();
            for (RatingsStore.Tag t : store.userTags()) {
                // Each row gets the same refresh so its save and delete actions can rebuild the
                // whole list.
                tagsBox.getChildren().add(buildManageTagRow(t, refresh[0]));
            }
            // Show a placeholder rather than an empty pane when there are no tags.
            if (tagsBox.getChildren().isEmpty()) {
                Label empty = new Label(Messages.t("dlg.manage_tags.none_yet"));
                empty.setStyle("-fx-text-fill: -cs-text-dim;");
                tagsBox.getChildren().add(empty);
            }
        };
        refresh[0].run();

        // --- "+ New tag" row ---------------------------------------------------------
        TextField newName = new TextField();
        newName.setPromptText(Messages.t("dlg.manage_tags.new_prompt"));
        ComboBox<String> newColor = tagColorPicker("#0a84ff");
        ChoiceBox<String> newParent = new ChoiceBox<>();
        newParent.setPrefWidth(140);
        // Rebuilds the parent choices from the current tags, keeping the chosen parent if it still exists.
        Runnable refreshNewParent = () -> {
            String chosen = newParent.getValue();
            newParent.getItems().setAll(noParent());
            for (RatingsStore.Tag t : store.userTags()) newParent.getItems().add(t.name());
            // A parent that was chosen but has since been deleted falls back to "No parent".
            newParent.setValue(chosen != null && newParent.getItems().contains(chosen) ? chosen : noParent());
        };
        refreshNewParent.run();

        Button addBtn = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e",
                Messages.t("dlg.manage_tags.add_tooltip"));
        addBtn.setOnAction(e -> _lambda$openManageTagsDialog$1(newName, newColor, newParent, store, refresh[0],
                refreshNewParent, e));
        newParent.setTooltip(new Tooltip(Messages.t("dlg.manage_tags.parent_label")));
        HBox newRow = new HBox(6, newName, newColor, newParent, addBtn);
        HBox.setHgrow(newName, Priority.ALWAYS);

        ScrollPane scroll = new ScrollPane(tagsBox);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(440);

        VBox content = new VBox(8, scroll, newRow);
        content.setPadding(new Insets(14));
        content.setPrefWidth(520);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.showAndWait();

        // Controls derived from the tag set pick up the dialog's changes.
        refreshTagFilterChoices();
        refreshTagsPanel();
    }

    /** Render one row of the Manage Tags dialog table — name + color + parent + actions. */
    private HBox buildManageTagRow(RatingsStore.Tag t, Runnable refresh) {
        RatingsStore store = RatingsStore.get();
        TextField nameField = new TextField(t.name());
        HBox.setHgrow(nameField, Priority.ALWAYS);

        ComboBox<String> colorBox = tagColorPicker(t.color());
        colorBox.valueProperty().addListener((obs, ov, nv) -> _lambda$buildManageTagRow$0(store, t, obs, ov, nv));

        ChoiceBox<String> parentBox = new ChoiceBox<>();
        parentBox.setPrefWidth(140);
        parentBox.getItems().add(noParent());
        String currentParent = noParent();
        for (RatingsStore.Tag p : store.userTags()) {
            // Only the tag itself is left out of its own parent choices.
            if (p.id() == t.id()) continue;            // can't be your own parent
            parentBox.getItems().add(p.name());
            // A parent id that matches no listed tag leaves the row showing "No parent".
            if (t.parentId() != null && p.id() == t.parentId()) currentParent = p.name();
        }
        parentBox.setValue(currentParent);

        Button saveBtn = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e",
                Messages.t("common.save"));
        saveBtn.setOnAction(e -> _lambda$buildManageTagRow$1(store, t, nameField, colorBox, parentBox, refresh, e));
        Button delBtn = iconButton("M4 4 L12 12 M12 4 L4 12", "#c92a2a",
                Messages.t("dlg.manage_tags.delete_tooltip"));
        delBtn.setOnAction(e -> _lambda$buildManageTagRow$2(t, store, refresh, e));

        parentBox.setTooltip(new Tooltip(Messages.t("dlg.manage_tags.parent_label")));
        HBox row = new HBox(6, nameField, colorBox, parentBox, saveBtn, delBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Build a button with a small stroked {@link SVGPath} glyph and a tooltip.
     *
     * @param path    SVG path data
     * @param color   hex colour for the glyph stroke
     * @param tooltip hover text
     */
    private Button iconButton(String path, String color, String tooltip) {
        SVGPath glyph = new SVGPath();
        glyph.setContent(path);
        // Line glyph: stroke-only with round caps.
        glyph.setStroke(Color.web(color));
        glyph.setFill(null);
        glyph.setStrokeWidth(2.0);
        glyph.setStrokeLineCap(StrokeLineCap.ROUND);
        Button b = new Button();
        b.setGraphic(glyph);
        b.setTooltip(new Tooltip(tooltip));
        b.setMinWidth(32); b.setPrefWidth(32); // stable width so the column doesn't jitter
        return b;
    }

    /**
     * Compose a tag-color picker — a {@link ComboBox} over the tag palette with a custom
     * cell renderer, pre-selected to the given color (or the first palette color).
     */
    private ComboBox<String> tagColorPicker(String initial) {
        ComboBox<String> cb = new ComboBox<>();
        cb.getItems().addAll(TAG_COLORS);
        // A color outside the palette (legacy data) is put in front so the saved color
        // can still be shown and selected.
        String value = initial == null || initial.isBlank() ? TAG_COLORS[0] : initial;
        // An off-palette color is inserted at index 0 so the palette order after it stays the
        // same.
        if (!cb.getItems().contains(value)) cb.getItems().add(0, value);
        cb.setValue(value);
        cb.setPrefWidth(64);
        cb.setMinWidth(64);
        // Same renderer for both the popup list cells and the closed-button cell.
        Callback<ListView<String>, ListCell<String>> dotRenderer = lv -> _lambda$tagColorPicker$0(lv);
        cb.setCellFactory(dotRenderer);
        // The button cell is created with a null list view, so the renderer must not rely on its
        // argument.
        cb.setButtonCell(dotRenderer.call(null));
        return cb;
    }

    /**
     * Resolve a user-facing tag name to its id, or {@code null} for the "No parent" item
     * (or unknown). Walks {@link RatingsStore#userTags}; case-insensitive.
     */
    private Integer resolveTagIdByName(String name) {
        // The "No parent" item maps to null, like an unknown name.
        if (name == null || noParent().equals(name)) return null;
        for (RatingsStore.Tag t : RatingsStore.get().userTags())
            if (t.name().equalsIgnoreCase(name)) return t.id();
        return null;
    }

    // ===== Batch rename via filename template =================================================================

    /**
     * Selected files of the pane that can be renamed: local files, or remote files the
     * file actions can rename. Directories and the parent-navigation entry are skipped.
     */
    List<FileItem> templateRenameTargets(PaneState ps) {
        // A null pane yields an empty list, which makes the rename dialog a no-op.
        if (ps == null) return List.of();
        return ps.selected().stream()
                .filter(fi -> fi != null && !fi.isDirectory() && !fi.isParentNav()
                        && (fi.isLocal() && fi.getLocalFile() != null || fileActions.canRenameRemote(fi)))
                .toList();
    }

    /**
     * Open the batch-template rename dialog for the pane's rename targets
     * ({@link #templateRenameTargets}). Capture dates are resolved on the worker
     * first; returns without a dialog when there are no eligible targets.
     */
    void openTemplateRenameDialog(PaneState ps) {
        if (!requireGate(FeatureGate::templateRename)) return;
        List<FileItem> targets = templateRenameTargets(ps);
        // With no eligible targets the method returns silently, before any status message.
        if (targets.isEmpty()) return;
        showStatusMessage(Messages.t("dialog.import_phone.scanning"));
        // Capture dates are looked up on the worker to keep file access off the FX thread; the
        // dialog itself must be built on the FX thread, hence runLater.
        executor.submit(() -> {
            Map<FileItem, Long> dates = new HashMap<>();
            for (FileItem fi : targets) {
                File lf = fi.getLocalFile();
                // Local files resolve through CaptureNames; others through CaptureDates.
                long ms;
                if (lf != null && fi.isLocal()) {
                    ms = CaptureNames.captureMillis(lf);
                } else {
                    ms = CaptureDates.millis(fi, fi.getLastModified());
                }
                dates.put(fi, ms);
            }
            Platform.runLater(() -> showTemplateRenameDialog(ps, targets, dates));
        });
    }

    /**
     * Folder key used to group rename targets: the parent path for local files, the part
     * of the stable key before its last slash otherwise.
     */
    private static String renameFolderKey(FileItem fi) {
        if (fi.isLocal() && fi.getLocalFile() != null) {
            File parent = fi.getLocalFile().getParentFile();
            // A local file without a parent groups under the empty key.
            return parent == null ? "" : parent.getAbsolutePath();
        }
        String key = StableKey.of(fi);
        int slash = key.lastIndexOf('/');
        // Examples: "a/b/c.jpg" gives "a/b"; a key with no slash, or only a leading one such as
        // "/c.jpg", is used whole as its own folder.
        return slash > 0 ? key.substring(0, slash) : key;
    }

    private Map<FileItem, String> planTemplateRename(String template, List<FileItem> targets,
                                                     Map<FileItem, Long> dates, List<FileItem> otherPaneItems) {
        // Group by folder so the name-conflict scan is per-directory.
        Map<String, List<FileItem>> byFolder = new LinkedHashMap<>();
        for (FileItem fi : targets) {
            byFolder.computeIfAbsent(renameFolderKey(fi), k -> new ArrayList<>()).add(fi);
        }
        Map<FileItem, String> out = new LinkedHashMap<>();
        for (var e : byFolder.entrySet()) {
            List<FileItem> folderItems = e.getValue();
            Map<String, FileItem> byCurrentName = new HashMap<>();
            List<CaptureNames.Entry> entries = new ArrayList<>();
            for (FileItem fi : folderItems) {
                // Names are unique within one folder, so the name alone maps a planned entry back
                // to its item.
                byCurrentName.put(fi.getName(), fi);
                // An item without a resolved capture date falls back to its last-modified time.
                entries.add(CaptureNames.Entry.of(fi.getName(), dates.getOrDefault(fi, fi.getLastModified())));
            }
            // Names already taken in the folder — locals from the file system, remotes
            // from the pane's listed files in the same folder.
            java.util.Set<String> diskNames = new java.util.HashSet<>(byCurrentName.keySet());
            // The folder holds at least one item, because a group is only created when an item is
            // added; the first item decides whether names come from disk or from the pane listing.
            FileItem sample = folderItems.get(0);
            if (sample.isLocal() && sample.getLocalFile() != null) {
                File folder = sample.getLocalFile().getParentFile();
                // list() returns null when the folder can't be read, and then only the targets'
                // own names count as taken.
                String[] onDisk = folder == null ? null : folder.list();
                if (onDisk != null) java.util.Collections.addAll(diskNames, onDisk);
            } else {
                for (FileItem rem : otherPaneItems) {
                    if (rem.isDirectory() || rem.isParentNav()) continue;
                    // Remote names only count when they fall under the same folder key as this
                    // group.
                    if (e.getKey().equals(renameFolderKey(rem))) diskNames.add(rem.getName());
                }
            }
            Map<String, String> planned = CaptureNames.plan(entries, diskNames, (entry, ms, idx) -> {
                FileItem fi = byCurrentName.get(entry.name());
                // keep extension as-is even if the template would otherwise drop it.
                String desired = resolveTemplate(template, fi, ms, idx);
                // The template result is passed through keepExtension so the file keeps its
                // current extension.
                return keepExtension(fi, desired);
            });
            for (var pe : planned.entrySet()) {
                out.put(byCurrentName.get(pe.getKey()), pe.getValue());
            }
        }
        return out;
    }

    private void showTemplateRenameDialog(PaneState ps, List<FileItem> targets, Map<FileItem, Long> dates) {
        // Pane items are copied when the dialog opens; remote name conflicts in every preview and
        // in the final plan are checked against this list.
        ArrayList<FileItem> other = new ArrayList<>(ps.items());
        String template = AppPreferences.getRenameTemplate();

        TextField tpl = new TextField(template);
        tpl.setPrefColumnCount(40);
        Label tokens = new Label("Tokens: {name} {ext} {date} {time} {datetime} {prompt} {seed} {model} {sampler} {steps} {cfg} {size} {source} {rating} {tag} {index} {width} {height}");
        tokens.setWrapText(true);
        tokens.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        tokens.setMaxWidth(520);
        Label tipLbl = new Label(Messages.t("dlg.batch_rename.date_hint"));
        tipLbl.setWrapText(true);
        tipLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        tipLbl.setMaxWidth(520);
        TextArea preview = new TextArea();
        preview.setEditable(false);
        preview.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em;");
        preview.setPrefRowCount(10);
        Runnable refreshPreview = () -> {
            Map<FileItem, String> planned = planTemplateRename(tpl.getText(), targets, dates, other);
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (var pe : planned.entrySet()) {
                // The preview lists at most 15 renames; with 20 planned it shows 15 lines and then
                // "…  5 more".
                if (n++ >= 15) { sb.append("…  ").append(planned.size() - 15).append(" more\n"); break; }
                sb.append(pe.getKey().getName()).append("  →  ").append(pe.getValue()).append('\n');
            }
            preview.setText(sb.toString());
        };
        // Every edit of the template rebuilds the preview plan.
        tpl.textProperty().addListener((obs, o, n) -> _lambda$showTemplateRenameDialog$1(refreshPreview, obs, o, n));
        refreshPreview.run();

        VBox content = new VBox(8,
                new Label(Messages.t("dlg.batch_rename.template_label")), tpl, tokens,
                tipLbl,
                new Label(Messages.t("dlg.batch_rename.preview_label")), preview);
        content.setPadding(new Insets(14));
        content.setPrefWidth(620);
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.batch_rename.title"));
        dlg.setHeaderText(Messages.t("dlg.batch_rename.header", targets.size()));
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog any way other than OK counts as cancel; nothing is saved or renamed.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        final String tplText = tpl.getText();
        // The template is remembered only when the rename is confirmed.
        AppPreferences.setRenameTemplate(tplText);
        // The plan is rebuilt from the final template text rather than reused from the preview, so
        // what runs matches the text confirmed with OK.
        final Map<FileItem, String> finalPlan = planTemplateRename(tplText, targets, dates, other);
        executor.submit(() -> {
            int ok = 0;
            // redirect any rename performed in this run; the ensuing refresh applies
            // them once and clears the map.
            java.util.Map<String, String> planned = new java.util.LinkedHashMap<>();
            for (var e : finalPlan.entrySet()) {
                FileItem src = e.getKey(); String newName = e.getValue();
                // Null names and unchanged names are skipped without counting, so the status line
                // can read below the total, e.g. "Renamed 3 / 5" when two names were unchanged.
                if (newName == null || newName.equals(src.getName())) continue;
                try {
                    if (src.isLocal() && src.getLocalFile() != null) {
                        // Refuse to overwrite an existing file, then rename and record
                        // the old key -> new key redirect.
                        File old = src.getLocalFile();
                        File dst = new File(old.getParentFile(), newName);
                        if (nameTaken(old, dst)) throw new java.io.IOException("already exists: " + newName);
                        if (!renameLocalCarrying(old, dst)) throw new java.io.IOException("rename refused");
                        // Record the redirect only after the rename succeeded, keyed by the stable
                        // key of the old item and of a fresh local item for the destination.
                        planned.put(StableKey.of(src), StableKey.of(FileItem.ofLocal(dst)));
                    } else {
                        String[] mv = fileActions.renameRemoteNow(src, newName);
                        // The remote rename returns the old and the new key as a pair.
                        planned.put(mv[0], mv[1]);
                    }
                    ok++;
                } catch (Exception ex) {
                    log.error("Rename failed " + src.getName() + " -> " + newName + ": " + ex.getMessage());
                }
            }
            final int okCount = ok;
            Platform.runLater(() -> {
                showStatusMessage("Renamed " + okCount + " / " + finalPlan.size());
                // This runs on the FX thread, so the plain HashMap is filled, read by the refresh
                // and cleared on that one thread, never from the worker.
                renamedKeys.putAll(planned);
                // The redirects are visible only for this one refresh; the finally clears them
                // even if the refresh throws, so stale old-to-new keys never leak into a later
                // refresh.
                try { refreshBothPanes(); } finally { renamedKeys.clear(); }
            });
        });
    }
}
