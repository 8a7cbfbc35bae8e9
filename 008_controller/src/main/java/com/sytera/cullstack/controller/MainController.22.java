/*
 * Builds the modal dialogs for managing saved filters and tags and for batch-renaming selected
 * files from a token template, plus the small widget helpers they share. Each manager dialog
 * rebuilds its rows from RatingsStore through a self-referencing refresh Runnable that is passed
 * to every row, so a row's button handlers can redraw the whole list. When a manager dialog
 * closes, the matching panel in the main window is refreshed. The rename dialog previews names on
 * the FX thread with resolveTemplate. On OK it renames on a background worker and then returns to
 * the FX thread to report the count and redraw both panes.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller methods for dialogs; every dialog here is modal and blocks in showAndWait until
 * closed.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Background worker pool for file I/O; daemon threads so they never block shutdown. */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Every worker thread gets the same name, so log lines from rename jobs cannot be told
        // apart by thread name.
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    // ──────────────────────────────────────────────────────────────
    // Saved Filters: stored as RatingsStore.SavedFilter (entity).
    // ──────────────────────────────────────────────────────────────

    /** Modal manager dialog. */
    private void openManageSavedFiltersDialog() {
        // The store is read again on every refresh, so rows always reflect what is persisted, not
        // a snapshot taken when the dialog opened.
        RatingsStore store = RatingsStore.get();
        Dialog<Void> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.manage_filters.title"));
        dlg.setHeaderText(Messages.t("dlg.manage_filters.header"));
        VBox list = new VBox(4);
        // An anonymous class rather than a lambda, because the row builder needs `this` (the
        // Runnable itself) to redraw the list after a row's action; a lambda cannot refer to
        // itself.
        Runnable refresh = new Runnable() {
            @Override public void run() {
                list.getChildren().clear();
                for (RatingsStore.SavedFilter f : store.allSavedFilters()) {
                    list.getChildren().add(buildManageFilterRow(f, this));
                }
                // When the store has no saved filters, a grey placeholder label is shown instead
                // of an empty scroll area.
                if (list.getChildren().isEmpty()) {
                    Label t = new Label(Messages.t("dlg.manage_filters.none_yet"));
                    t.setStyle("-fx-text-fill: #888;");
                    list.getChildren().add(t);
                }
            }
        };
        refresh.run();
        ScrollPane sp = new ScrollPane(list);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(440);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox content = new VBox(8, sp);
        content.setPadding(new Insets(8));
        content.setPrefWidth(960);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().setPrefWidth(980);
        dlg.getDialogPane().setMinWidth(880);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.setResizable(true);
        ThemeUtil.apply(dlg);
        dlg.showAndWait();
        // Runs only after the dialog is closed, so the main window's saved-filter list picks up
        // any edits made inside the dialog in one pass.
        refreshSavedFiltersPanel();
    }

    /**
     * Row editor for one saved filter. The controls are preloaded from the filter's fields, and
     * the update, save and delete handlers get the store, the filter and the shared refresh
     * Runnable.
     */
    private HBox buildManageFilterRow(RatingsStore.SavedFilter f, Runnable refresh) {
        RatingsStore store = RatingsStore.get();
        String any = Messages.t("dlg.manage_filters.any");

        TextField name = new TextField(f.name());
        name.setPromptText(Messages.t("dlg.manage_filters.col_name"));
        name.setMinWidth(160); name.setPrefWidth(200);
        HBox.setHgrow(name, javafx.scene.layout.Priority.ALWAYS);

        // A null text query shows as an empty field rather than the word "null".
        TextField text = new TextField(f.textQuery() == null ? "" : f.textQuery());
        text.setPromptText(Messages.t("dlg.manage_filters.col_text"));
        text.setPrefWidth(150);

        ComboBox<String> color = tagColorPicker(f.color());
        color.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_color")));
        // The colour listener gets the store and this filter, so a colour change is handled at
        // once, separately from the Save button.
        color.valueProperty().addListener((obs, oldV, newV) ->
                _lambda$buildManageFilterRow$0(store, f, obs, oldV, newV));
        color.setPrefWidth(70);

        ChoiceBox<Integer> stars = new ChoiceBox<>();
        stars.getItems().addAll(0, 1, 2, 3, 4, 5);
        // Values 0 to 5; 0 (or null) displays as the localized "any" label, and 3 displays as
        // "3★". fromString is never needed because a ChoiceBox is not text-editable.
        stars.setConverter(new StringConverter<Integer>() {
            @Override public String toString(Integer n) { return n == null || n == 0 ? any : n + "★"; }
            @Override public Integer fromString(String s) { return null; }
        });
        stars.setValue(f.minStars()); stars.setPrefWidth(90);
        stars.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_stars")));

        ChoiceBox<String> flag = new ChoiceBox<>();
        // The raw values stay the English keys "All", "Pick", "Reject" and "Unflagged";
        // filterBarConverter only changes how they are displayed. A null flag on the filter maps
        // to "All".
        flag.getItems().addAll("All", "Pick", "Reject", "Unflagged");
        flag.setConverter(filterBarConverter());
        flag.setValue(f.flag() == null ? "All" : f.flag()); flag.setPrefWidth(110);
        flag.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_flag")));

        // The first entry is the "any" label. If the filter's tagId matches no existing tag, or is
        // null, the choice stays on "any".
        ChoiceBox<String> tag = new ChoiceBox<>();
        tag.getItems().add(any);
        String tagName = any;
        for (RatingsStore.Tag t : store.allTags()) {
            tag.getItems().add(t.name());
            // Compares the filter's tag id with each tag's id; when one matches, that tag's name
            // becomes the preselected value.
            if (f.tagId() != null && t.id() == f.tagId()) tagName = t.name();
        }
        tag.setValue(tagName); tag.setPrefWidth(130);
        tag.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.col_tag")));

        Button update = iconButton("M8 2 L8 10 M4.5 6.5 L8 10 L11.5 6.5 M3 13 L13 13", "#1971c2",
                Messages.t("dlg.manage_filters.update_tooltip"));
        // Update is given only the store, the filter and refresh, not the edited controls. Save
        // (below) is handed every edited control.
        update.setOnAction(e -> _lambda$buildManageFilterRow$1(store, f, refresh, e));

        Button save = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e",
                Messages.t("common.save"));
        save.setOnAction(e -> _lambda$buildManageFilterRow$2(name, f, store, tag, text, stars, flag,
                color, refresh, e));

        Button del = iconButton("M4 4 L12 12 M12 4 L4 12", "#c92a2a", Messages.t("common.delete"));
        del.setOnAction(e -> _lambda$buildManageFilterRow$3(f, store, refresh, e));

        // Column order here must line up with the prompt texts and tooltips: name, text, colour,
        // stars, flag, tag, then the three action buttons.
        HBox row = new HBox(6, name, text, color, stars, flag, tag, update, save, del);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Modal Tag Manager. */
    private void openManageTagsDialog() {
        // Returns without showing anything when the tags feature gate refuses; requireGate handles
        // any messaging.
        if (!requireGate(FeatureGate::tags)) return;
        RatingsStore store = RatingsStore.get();
        Dialog<Void> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.manage_tags.title"));
        dlg.setHeaderText(Messages.t("dlg.manage_tags.header"));

        VBox list = new VBox(4);
        // Same self-referencing refresh pattern as the saved-filter dialog; each tag row receives
        // this Runnable to redraw the list.
        Runnable refresh = new Runnable() {
            @Override public void run() {
                list.getChildren().clear();
                for (RatingsStore.Tag t : store.allTags()) {
                    list.getChildren().add(buildManageTagRow(t, this));
                }
                if (list.getChildren().isEmpty()) {
                    Label t = new Label(Messages.t("dlg.manage_tags.none_yet"));
                    t.setStyle("-fx-text-fill: #888;");
                    list.getChildren().add(t);
                }
            }
        };
        refresh.run();

        // Bottom row: name field + color picker + parent picker + Add icon button
        TextField newName = new TextField();
        newName.setPromptText(Messages.t("dlg.manage_tags.new_prompt"));
        ComboBox<String> newColor = tagColorPicker("#0a84ff");
        ChoiceBox<String> newParent = new ChoiceBox<>();
        newParent.setPrefWidth(140);
        // Rebuilds the parent choices from the current tags while keeping the user's selection if
        // that name still exists; otherwise it falls back to "(no parent)". This is needed after
        // an add, since the new tag becomes a possible parent.
        Runnable refreshParentChoices = () -> {
            String current = newParent.getValue();
            newParent.getItems().setAll("(no parent)");
            for (RatingsStore.Tag t : store.allTags())
                newParent.getItems().add(t.name());
            newParent.setValue(current != null && newParent.getItems().contains(current)
                ? current : "(no parent)");
        };
        refreshParentChoices.run();
        Button add = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e",
                Messages.t("dlg.manage_tags.add_tooltip"));
        // The add handler receives both refresh Runnables so the list and the parent choices can
        // be updated after a new tag is created.
        add.setOnAction(e -> _lambda$openManageTagsDialog$1(newName, newColor, newParent, store, refresh,
                refreshParentChoices, e));
        newParent.setTooltip(new Tooltip(Messages.t("dlg.manage_tags.parent_label")));
        HBox addRow = new HBox(6, newName, newColor, newParent, add);
        HBox.setHgrow(newName, javafx.scene.layout.Priority.ALWAYS);

        ScrollPane sp = new ScrollPane(list);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(440);
        VBox content = new VBox(8, sp, addRow);
        content.setPadding(new Insets(8));
        content.setPrefWidth(520);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dlg.showAndWait();
        // After the dialog closes, the tag filter choices in the main window are rebuilt so
        // renamed, added or deleted tags show up.
        refreshTagFilterChoices();
    }

    /**
     * Row editor for one existing tag: name, colour, parent and save/delete buttons. Parents are
     * chosen by name and must be mapped back to ids (see resolveTagIdByName).
     */
    private HBox buildManageTagRow(RatingsStore.Tag t, Runnable refresh) {
        RatingsStore store = RatingsStore.get();

        TextField name = new TextField(t.name());
        HBox.setHgrow(name, javafx.scene.layout.Priority.ALWAYS);

        ComboBox<String> color = tagColorPicker(t.color());
        color.valueProperty().addListener((obs, oldV, newV) ->
                _lambda$buildManageTagRow$0(store, t, obs, oldV, newV));

        ChoiceBox<String> parent = new ChoiceBox<>();
        parent.setPrefWidth(140);
        parent.getItems().add("(no parent)");
        String currentParentName = "(no parent)";
        for (RatingsStore.Tag other : store.allTags()) {
            // Leaves the tag itself out of the list so it cannot be chosen as its own parent.
            if (other.id() == t.id()) continue; // can't be own parent
            parent.getItems().add(other.name());
            // A parentId that matches no other tag leaves the choice on "(no parent)".
            if (t.parentId() != null && other.id() == t.parentId()) {
                currentParentName = other.name();
            }
        }
        parent.setValue(currentParentName);

        Button save = iconButton("M3 8 L6.5 11.5 L13 4", "#2b8a3e", Messages.t("common.save"));
        // Save is handed the name, colour and parent controls together with refresh, so the list
        // can redraw once the tag is stored.
        save.setOnAction(e -> _lambda$buildManageTagRow$1(store, t, name, color, parent, refresh, e));
        Button del = iconButton("M4 4 L12 12 M12 4 L4 12", "#c92a2a",
                Messages.t("dlg.manage_tags.delete_tooltip"));
        del.setOnAction(e -> _lambda$buildManageTagRow$2(t, store, refresh, e));

        parent.setTooltip(new Tooltip(Messages.t("dlg.manage_tags.parent_label")));
        HBox row = new HBox(6, name, color, parent, save, del);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // ──────────────────────────────────────────────────────────────
    // SVG icon button helpers
    // ──────────────────────────────────────────────────────────────

    /** Build an icon button rendered from an SVG path string. */
    private Button iconButton(String svgPath, String strokeColor, String tooltip) {
        // The path is drawn as a 2-px stroke with round caps and no fill, so the icon strings must
        // be open line paths such as "M3 8 L6.5 11.5 L13 4".
        javafx.scene.shape.SVGPath p = new javafx.scene.shape.SVGPath();
        p.setContent(svgPath);
        p.setStroke(javafx.scene.paint.Color.web(strokeColor));
        p.setFill(null);
        p.setStrokeWidth(2);
        p.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        Button b = new Button();
        b.setGraphic(p);
        b.setTooltip(new Tooltip(tooltip));
        // Min and preferred width are both 32 so icon buttons stay square and do not stretch
        // inside an HBox row.
        b.setMinWidth(32);
        b.setPrefWidth(32);
        return b;
    }

    /** Tag-color palette shown in every color picker. */
    private static final String[] TAG_COLORS = {
        "#0a84ff",  // blue
        "#34c759",  // green
        "#ffd60a",  // yellow
        "#ff9f0a",  // orange
        "#ff453a",  // red
        "#bf5af2",  // purple
        "#ff2d55",  // pink
        "#8e8e93",  // grey
    };

    /**
     * Build a color-picker ComboBox over the tag palette, using the same
     * cell factory for the dropdown list and the closed button.
     *
     * @param initial current color (hex or blank → first entry of palette).
     */
    private ComboBox<String> tagColorPicker(String initial) {
        // The palette entries are added first; a custom colour is handled next so the picker can
        // always show the stored value.
        ComboBox<String> cb = new ComboBox<>();
        cb.getItems().addAll(TAG_COLORS);
        // Ensure the initial color is selectable even if it isn't in the
        // default palette.
        String init = (initial != null && !initial.isBlank())
            ? initial : TAG_COLORS[0];
        // A colour outside the palette, for example "#123456", is put at index 0 so setValue has a
        // matching item and the picker can display it.
        if (!cb.getItems().contains(init)) cb.getItems().add(0, init);
        cb.setValue(init);
        cb.setPrefWidth(64);
        cb.setMinWidth(64);
        javafx.util.Callback<javafx.scene.control.ListView<String>, ListCell<String>> factory =
            lv -> _lambda$tagColorPicker$0(lv);
        cb.setCellFactory(factory);
        // The button cell is built with a null ListView argument because it is not part of a
        // dropdown list.
        cb.setButtonCell(factory.call(null));
        return cb;
    }

    /** Resolve a tag NAME back to its id (or null if it isn't found). */
    private Integer resolveTagIdByName(String name) {
        // "(no parent)" and null both mean no parent and map to null.
        if (name == null || "(no parent)".equals(name)) return null;
        for (RatingsStore.Tag t : RatingsStore.get().allTags()) {
            // Matching ignores case and takes the first tag found, so if two tags differ only in
            // case, the one listed first by allTags wins.
            if (t.name().equalsIgnoreCase(name)) return t.id();
        }
        return null;
    }

    /** Convert a JavaFX color to a #rrggbb string. */
    private static String toHex(javafx.scene.paint.Color c) {
        // Each channel is scaled by 255 and cut down, not rounded, so 0.5 becomes 127 ("7f").
        // Alpha is dropped, so semi-transparent colours lose their opacity.
        return String.format("#%02x%02x%02x",
            (int)(c.getRed()   * 255),
            (int)(c.getGreen() * 255),
            (int)(c.getBlue()  * 255));
    }

    // ───── Batch rename / template rename ─────

    /**
     * Open the "Rename by template…" dialog.  Renames every selected file
     * in the given pane using the user's template (default
     * <code>{name}.{ext}</code>).  Live preview shows the first few
     * results before committing.
     */
    private void openTemplateRenameDialog(PaneState st) {
        if (!requireGate(FeatureGate::templateRename)) return;
        // Only plain files with a local copy are renamed; directories and items without a local
        // file are dropped. If nothing is left, the method returns without showing the dialog.
        List<File> targets = st.selected().stream()
            .filter(it -> !it.isDirectory() && it.getLocalFile() != null)
            .map(FileItem::getLocalFile)
            .toList();
        if (targets.isEmpty()) return;

        String currentTemplate = AppPreferences.getRenameTemplate();

        TextField tplField = new TextField(currentTemplate);
        tplField.setPrefColumnCount(40);
        Label hint = new Label(
            "Tokens: {name} {ext} {date} {datetime} {prompt} {seed} "
            + "{model} {sampler} {steps} {cfg} {size} {source} "
            + "{rating} {tag} {index} {width} {height}");
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        hint.setMaxWidth(520);

        javafx.scene.control.TextArea preview = new javafx.scene.control.TextArea();
        preview.setEditable(false);
        preview.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em;");
        preview.setPrefRowCount(10);

        // Re-resolves the template on the FX thread on every call, reading metadata and image
        // headers for each previewed file.
        Runnable updatePreview = () -> {
            String tpl = tplField.getText();
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (int i = 0; i < targets.size(); i++) {
                // At most 15 lines are listed. With 20 targets, i reaches 15 while shown is
                // already 15, so the text ends with "…  5 more".
                if (shown++ >= 15) { sb.append("…  ").append(targets.size() - 15).append(" more\n"); break; }
                File f = targets.get(i);
                // The index passed is i+1, so the first file gets {index} = 0001. The preview
                // numbers files exactly as the real rename below does.
                String newName = resolveTemplate(tpl, f, i + 1);
                sb.append(f.getName()).append("  →  ").append(newName).append('\n');
            }
            preview.setText(sb.toString());
        };
        tplField.textProperty().addListener((o, ov, nv) ->
                _lambda$openTemplateRenameDialog$2(updatePreview, o, ov, nv));
        updatePreview.run();

        VBox body = new VBox(8,
            new Label(Messages.t("dlg.batch_rename.template_label")), tplField, hint,
            new Label(Messages.t("dlg.batch_rename.preview_label")), preview);
        body.setPadding(new Insets(12));
        body.setPrefWidth(620);

        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.batch_rename.title"));
        dlg.setHeaderText(Messages.t("dlg.batch_rename.header", targets.size()));
        dlg.getDialogPane().setContent(body);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Anything except OK, including closing the window, cancels without renaming and without
        // saving the template.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        String tpl = tplField.getText();
        // The template is saved as a preference only after OK, so the next dialog opens with the
        // last template that was used.
        AppPreferences.setRenameTemplate(tpl);
        // Renaming runs on a worker thread; UI updates are sent back through Platform.runLater
        // below.
        executor.submit(() -> {
            int done = 0;
            // Track which names we have already assigned in this run so
            // that two items resolving to the same target get distinct
            // suffixes instead of clobbering the same file.
            java.util.Set<String> assigned = new java.util.HashSet<>();
            for (int i = 0; i < targets.size(); i++) {
                File f = targets.get(i);
                String newName = resolveTemplate(tpl, f, i + 1);
                File dst = new File(f.getParentFile(), newName);
                int n = 2;
                // Loops until the name is free both on disk and among names already chosen in this
                // run. A file whose new name equals its own path is not counted as a collision.
                while ((dst.exists() && !dst.equals(f))
                        || assigned.contains(dst.getAbsolutePath())) {
                    // The suffix goes before the last dot: "cat.png" taken gives "cat_2.png", then
                    // "cat_3.png". A name with no dot, or with only a leading dot, gets the suffix
                    // at the end.
                    int dot = newName.lastIndexOf('.');
                    String base = dot > 0 ? newName.substring(0, dot) : newName;
                    String ext  = dot > 0 ? newName.substring(dot)    : "";
                    dst = new File(f.getParentFile(), base + "_" + n + ext);
                    n++;
                }
                // The name is reserved before the move is tried, so a failed move still keeps
                // later files from using that name.
                assigned.add(dst.getAbsolutePath());
                // Files.move without options fails if the target already exists. A failure is
                // logged and left out of the done count.
                try { Files.move(f.toPath(), dst.toPath()); done++; }
                catch (Exception ex) { log.error("Rename failed " + f + ": " + ex.getMessage()); }
            }
            final int fDone = done;
            // Back on the FX thread: reports e.g. "Renamed 18 / 20", clears the selection because
            // the selected files have been moved, then redraws both panes.
            Platform.runLater(() -> { showStatusMessage("Renamed " + fDone + " / " + targets.size());
                                       st.selected().clear();
                                       refreshBothPanes(); });
        });
    }

    /** Resolve {@code {name}.{ext}}-style template against a target file. */
    private static String resolveTemplate(String tpl, File f, int index) {
        // A null or blank template behaves as "{name}.{ext}", which keeps the current file name.
        if (tpl == null || tpl.isBlank()) tpl = "{name}.{ext}";
        PromptMetadata meta = PromptMetadata.read(f);
        RatingsStore rs = RatingsStore.get();
        String fullName = f.getName();
        int dot = fullName.lastIndexOf('.');
        // The split is at the last dot, and only when it is past position 0. "photo.final.png"
        // gives name "photo.final" and ext "png", while ".hidden" is kept whole as the name with
        // an empty ext.
        String nameOnly = dot > 0 ? fullName.substring(0, dot) : fullName;
        String ext = dot > 0 ? fullName.substring(dot + 1) : "";
        java.util.Date mtime = new java.util.Date(f.lastModified());
        // Tag: first tag assigned to the file (by name) or blank.
        String firstTag = "";
        var tags = rs.tagsForFile(f);
        // {tag} uses the first tag the store returns for the file, or an empty string when the
        // file has none.
        if (!tags.isEmpty()) firstTag = tags.get(0).name();
        int ratingVal = rs.getStars(f);
        int w = 0, h = 0;
        // Only the image header is read to get the first image's width and height. Any failure, or
        // a format ImageIO cannot read, leaves both at 0.
        try (javax.imageio.stream.ImageInputStream iis =
                javax.imageio.ImageIO.createImageInputStream(f)) {
            if (iis != null) {
                java.util.Iterator<javax.imageio.ImageReader> r =
                    javax.imageio.ImageIO.getImageReaders(iis);
                if (r.hasNext()) {
                    javax.imageio.ImageReader rd = r.next();
                    // seekForwardOnly and ignoreMetadata are both true, so the reader skips
                    // metadata it does not need.
                    rd.setInput(iis, true, true);
                    w = rd.getWidth(0); h = rd.getHeight(0);
                    rd.dispose();
                }
            }
        } catch (Exception _ignored) {}
        java.util.Map<String,String> tokens = new java.util.HashMap<>();
        tokens.put("name",     nameOnly);
        tokens.put("ext",      ext);
        tokens.put("date",     new java.text.SimpleDateFormat("yyyy-MM-dd").format(mtime));
        tokens.put("time",     new java.text.SimpleDateFormat("HHmmss").format(mtime));
        tokens.put("datetime", new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(mtime));
        // The prompt is shortened to a slug of at most 6 words. Other metadata values only have
        // filename-unsafe characters replaced, and missing metadata gives an empty string.
        tokens.put("prompt",   meta != null && meta.prompt != null ? slugify(meta.prompt, 6) : "");
        tokens.put("seed",     meta != null && meta.seed != null ? safe(meta.seed) : "");
        tokens.put("model",    meta != null && meta.model != null ? safe(meta.model) : "");
        tokens.put("sampler",  meta != null && meta.sampler != null ? safe(meta.sampler) : "");
        tokens.put("steps",    meta != null && meta.steps != null ? safe(meta.steps) : "");
        tokens.put("cfg",      meta != null && meta.cfg != null ? safe(meta.cfg) : "");
        tokens.put("size",     meta != null && meta.size != null ? safe(meta.size) : "");
        tokens.put("source",   meta != null && meta.source != null ? safe(meta.source) : "");
        tokens.put("rating",   String.valueOf(ratingVal));
        tokens.put("tag",      safe(firstTag));
        // Zero-padded to four digits: index 7 becomes "0007". Index 12345 is printed in full as
        // five digits.
        tokens.put("index",    String.format("%04d", index));
        tokens.put("width",    String.valueOf(w));
        tokens.put("height",   String.valueOf(h));

        StringBuffer sb = new StringBuffer();
        // Tokens are letters and underscores inside braces. An unknown key such as {foo} is
        // replaced by an empty string instead of being kept as written.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{([a-zA-Z_]+)\\}").matcher(tpl);
        while (m.find()) {
            String key = m.group(1);
            String val = tokens.getOrDefault(key, "");
            // quoteReplacement makes "$" and "\" in values such as prompts be copied as plain text
            // rather than read as group references.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(val));
            // When {ext} resolves to empty and follows a dot, the dot is removed: "notes" with
            // "{name}.{ext}" gives "notes", not "notes.".
            if ("ext".equals(key) && val.isEmpty() && sb.length() > 0
                    && sb.charAt(sb.length() - 1) == '.') sb.setLength(sb.length() - 1);
        }
        // Copies any text after the last token, for example a fixed suffix after {index}.
        m.appendTail(sb);
        return sb.toString();
    }

    private static String slugify(String s, int maxWords) {
        // Strip anything in parentheses, brackets, angle brackets, plus punctuation.
        String clean = s.replaceAll("[\\r\\n]+", " ")
                        .replaceAll("\\([^)]*\\)", " ")
                        .replaceAll("<[^>]*>", " ")
                        .replaceAll("\\[[^\\]]*\\]", " ")
                        .toLowerCase();
        // Splits on every character that is not a lowercase letter or digit. "A (best) cat, on a
        // mat" becomes the words a, cat, on, a, mat.
        String[] words = clean.split("[^a-z0-9]+");
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (String w : words) {
            // Single-character words are skipped, so the example above yields "cat_on_mat". A
            // leading empty piece from the split is skipped as well.
            if (w.isEmpty() || w.length() < 2) continue;
            if (out.length() > 0) out.append('_');
            out.append(w);
            if (++used >= maxWords) break;
        }
        // If no word survives, for example a prompt made only of bracketed text, the slug falls
        // back to "image".
        return out.length() == 0 ? "image" : out.toString();
    }
    private static String safe(String s) {
        if (s == null) return "";
        // Trims the value and replaces each run of \ / : * ? " < > | with a single underscore:
        // "sd/xl:base" becomes "sd_xl_base".
        return s.trim().replaceAll("[\\\\/:*?\"<>|]+", "_");
    }
}
