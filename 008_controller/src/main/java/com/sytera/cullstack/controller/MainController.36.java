package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Main UI controller for CullStack.
 */
public final class MainController {
    private Stage primaryStage;
    private Label statusLabel;
    private Label trialIndicator;
    private Scene scene;
    // File whose EXIF and IPTC data the Inspector currently shows
    private FileItem previewCommentItem;
    // IPTC editor controls in the Inspector. Stored so refresh / focus-lost handlers
    // can read or write to them. The map is keyed by Field for cheap dirty-checking.
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, TextField> iptcFieldEditors
            = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    /** Last text we wrote for each field — used to skip no-op saves on focus loss. */
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, String> iptcLastSaved
            = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    /** Per-field char-count labels. */
    private final java.util.Map<com.sytera.cullstack.service.IptcStore.Field, Label> iptcFieldCounters
            = new java.util.EnumMap<>(com.sytera.cullstack.service.IptcStore.Field.class);
    /** Shows the tags of the previewCommentItem as its keywords. */
    private Label iptcKeywordsLabel;
    // EXIF summary panel.
    private javafx.scene.control.TitledPane exifPanel;
    private javafx.scene.layout.GridPane exifGrid;
    /**
     * Build (but don't populate) the EXIF panel. Content is filled in by
     * {@link #refreshExifPanel()}. Wrapped in a collapsed TitledPane so the
     * user can hide it for a cleaner preview when the data isn't needed.
     */
    private javafx.scene.control.TitledPane buildExifPanel() {
        exifGrid = new javafx.scene.layout.GridPane();
        exifGrid.setHgap(10);
        exifGrid.setVgap(2);
        exifGrid.setPadding(new javafx.geometry.Insets(6, 8, 8, 8));
        TitledPane panel = new TitledPane(Messages.t("exif.section_title"), exifGrid);
        // Starts collapsed; the header built in refreshExifPanel still shows a one-line summary.
        panel.setExpanded(false);
        panel.setStyle("-fx-text-fill: #ccc;");
        javafx.scene.layout.VBox.setMargin(panel, new javafx.geometry.Insets(0, 8, 8, 8));
        // Visibility follows the saved preference.
        boolean showExifPanel = com.sytera.cullstack.util.AppPreferences.isShowExifPanel();
        panel.setVisible(showExifPanel);
        // Hidden and unmanaged together, so a hidden panel takes no layout space.
        panel.setManaged(showExifPanel);
        return panel;
    }

    private void refreshExifPanel() {
        // Both must be set. buildExifPanel assigns exifGrid only, so this does nothing until
        // exifPanel holds the built panel.
        if (exifGrid == null || exifPanel == null) return;
        // Cleared before any early return, so a file without data never shows the previous file's
        // rows.
        exifGrid.getChildren().clear();
        FileItem src = previewCommentItem;
        if (src == null || !src.isLocal() || src.getLocalFile() == null) {
            exifPanel.setText(Messages.t("exif.section_title"));
            return;
        }
        java.util.LinkedHashMap<String, String> summary =
                com.sytera.cullstack.service.ImageService.getExifSummary(src.getLocalFile());
        if (summary.isEmpty()) {
            Label empty = new Label(Messages.t("exif.no_data"));
            empty.setStyle("-fx-text-fill: #777; -fx-font-size: 0.85em;");
            exifGrid.add(empty, 0, 0);
            exifPanel.setText(Messages.t("exif.section_title"));
            return;
        }
        // Build a one-line summary for the collapsed header (camera + key exposure).
        StringBuilder header = new StringBuilder();
        // These keys must match those getExifSummary produces; a missing key just drops that part
        // of the header.
        String camera = summary.get("Camera");
        if (camera != null) header.append(camera);
        String fl = summary.get("Focal length");
        // A separator is added only when something precedes it. Camera "X" with ISO "200" and no
        // focal length gives "X · 200".
        if (fl != null) header.append(header.length() > 0 ? " · " : "").append(fl);
        String iso = summary.get("ISO");
        if (iso != null) header.append(header.length() > 0 ? " · " : "").append(iso);
        String headerText = Messages.t("exif.section_title") +
                (header.length() > 0 ? " — " + header : "");
        exifPanel.setText(headerText);
        int row = 0;
        // LinkedHashMap keeps the summary's own order for the rows.
        for (var e : summary.entrySet()) {
            Label k = new Label(e.getKey() + ":");
            k.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
            Label v = new Label(e.getValue());
            v.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em;");
            v.setWrapText(true);
            v.setMaxWidth(220);
            exifGrid.add(k, 0, row);
            exifGrid.add(v, 1, row);
            row++;
        }
        // GPS row gets a "Open in Maps" action button.
        String gps = summary.get("GPS");
        if (gps != null) {
            Button openMaps = new Button(Messages.t("dialog.info.open_in_maps"));
            openMaps.setStyle("-fx-padding: 1 6 1 6; -fx-font-size: 0.85em;");
            openMaps.setOnAction(e -> openMapsForCoordinates(gps));
            exifGrid.add(openMaps, 1, row);
        }
    }

    // A value without a comma fails on parts[1] and opens nothing.
    private static void openMapsForCoordinates(String coords) {
        try {
            String[] parts = coords.replace(" ", "").split(",");
            openInBrowser("https://maps.apple.com/?ll=" + parts[0] + "," + parts[1]
                    + "&q=" + parts[0] + "," + parts[1]);
        } catch (Exception ignored) {
        }
    }

    // ── IPTC editor ──────────────────────────────────────────────────────
    /**
     * Reload the IPTC editor fields + Keywords label from the store /
     * RatingsStore for the current {@link #previewCommentItem}.
     * Disabled (greyed) when no file is selected.
     */
    private void refreshIptcEditorFromStore() {
        // With no file, every editor is cleared and disabled and every counter reset to 0.
        if (previewCommentItem == null) {
            for (TextField tf : iptcFieldEditors.values()) {
                tf.setText("");
                tf.setDisable(true);
            }
            for (var e : iptcFieldCounters.entrySet()) updateIptcFieldCounter(e.getKey(), 0);
            // With no file selected, later dirty checks compare against "". saveIptcFieldIfDirty
            // also returns early while previewCommentItem is null.
            iptcLastSaved.clear();
            if (iptcKeywordsLabel != null) iptcKeywordsLabel.setText("");
            return;
        }
        com.sytera.cullstack.service.IptcStore.Record r =
                com.sytera.cullstack.service.IptcStore.get().get(previewCommentItem);
        for (var e : iptcFieldEditors.entrySet()) {
            var field = e.getKey();
            TextField tf = e.getValue();
            String val = r.get(field);
            if (val == null) val = "";
            // Leave a focused field alone so the user's in-flight typing
            // isn't overwritten.
            if (!tf.isFocused()) tf.setText(val);
            tf.setDisable(false);
            iptcLastSaved.put(field, val);
            updateIptcFieldCounter(field, val.length());
        }
        if (iptcKeywordsLabel != null) {
            var tags = com.sytera.cullstack.service.RatingsStore.get().tagsForFile(previewCommentItem);
            if (tags.isEmpty()) {
                iptcKeywordsLabel.setText(Messages.t("iptc.no_keywords"));
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tags.size(); i++) {
                    // Keywords are joined with ", " in the order tagsForFile returns them.
                    if (i > 0) sb.append(", ");
                    sb.append(tags.get(i).name());
                }
                iptcKeywordsLabel.setText(sb.toString());
            }
        }
    }

    /**
     * If the field's text differs from the last saved value AND fits the
     * field cap, push an undoable Command to write it. Empty + same-as-empty
     * is a no-op (won't pollute the undo stack with no-op entries).
     */
    private void saveIptcFieldIfDirty(com.sytera.cullstack.service.IptcStore.Field field) {
        if (previewCommentItem == null) return;
        TextField tf = iptcFieldEditors.get(field);
        if (tf == null) return;
        String newVal = tf.getText() == null ? "" : tf.getText();
        String oldVal = iptcLastSaved.getOrDefault(field, "");
        if (newVal.equals(oldVal)) return; // unchanged
        // Over-cap text is neither saved nor recorded in iptcLastSaved. The field stays dirty, so
        // the next focus loss tries again once the text is short enough.
        if (newVal.length() > field.maxLength) return; // exceeds cap; count label turns red
        // These captures tie the command to the file and values as they are now. Undo and redo
        // still hit this file after the preview has moved on.
        final FileItem target = previewCommentItem;
        final String oldCopy = oldVal;
        final String newCopy = newVal;
        final var fieldLocal = field;
        com.sytera.cullstack.service.UndoStack.get().push(
                new com.sytera.cullstack.service.UndoStack.Command(
                        () -> com.sytera.cullstack.service.IptcStore.get().setField(target, fieldLocal, newCopy),
                        () -> com.sytera.cullstack.service.IptcStore.get().setField(target, fieldLocal, oldCopy),
                        "Edit " + field.name().toLowerCase() + " on " + target.getName()
                )
        );
        // Records the new value after the push, so a repeat focus loss with no further typing
        // pushes nothing.
        iptcLastSaved.put(field, newVal);
    }

    private void updateIptcFieldCounter(com.sytera.cullstack.service.IptcStore.Field field, int len) {
        Label lbl = iptcFieldCounters.get(field);
        if (lbl == null) return;
        lbl.setText(len + " / " + field.maxLength);
        boolean over = len > field.maxLength;
        // The warning band is above 90% of the cap. With maxLength 64, lengths 58 to 64 are yellow
        // (58 > 57.6) and 65 or more is red.
        boolean warn = !over && len > field.maxLength * 0.9;
        String color = over ? "#e53935" : (warn ? "#fbc02d" : "#666");
        lbl.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 0.85em;");
    }

    /**
     * Show the "Apply template…" popup just below the given node.
     * Lists each saved template by name with an icon;
     * ends with "Manage templates…" which opens the manage dialog.
     */
    private void openApplyIptcTemplateMenu(Node anchor) {
        var names = com.sytera.cullstack.service.IptcStore.get().listTemplateNames();
        ContextMenu menu = scaledMenu();
        if (names.isEmpty()) {
            MenuItem none = mi("⊘", Messages.t("iptc.template.none"));
            none.setDisable(true);
            menu.getItems().add(none);
        } else {
            for (String n : names) {
                MenuItem item = mi("❖", n);
                item.setOnAction(e -> applyIptcTemplate(n));
                menu.getItems().add(item);
            }
            // The separator is added only after real template entries. With none, the disabled
            // placeholder sits directly above "Manage".
            menu.getItems().add(new SeparatorMenuItem());
        }
        MenuItem manage = mi("⚙", Messages.t("iptc.template.manage"));
        manage.setOnAction(e -> openManageIptcTemplatesDialog());
        menu.getItems().add(manage);
        javafx.geometry.Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        // Screen coordinates place the menu's top-left at the anchor's bottom-left corner.
        menu.show(anchor, b.getMinX(), b.getMaxY());
    }

    /**
     * Apply a saved template's fields onto every selected file. Uses the
     * active pane's selection, or the previewed file when nothing is
     * selected. One Command on the UndoStack covers the whole batch so
     * one undo reverts everything. Skips empty template fields
     * (so a partial template only writes its non-empty fields).
     */
    private void applyIptcTemplate(String name) {
        var store = com.sytera.cullstack.service.IptcStore.get();
        var tmpl = store.getTemplate(name);
        if (tmpl.isEmpty()) return;       // empty template = no-op
        PaneState active = activePaneState();
        List<FileItem> targets;
        // A non-empty pane selection wins over the previewed file.
        if (active != null && !active.selected().isEmpty()) {
            // Copied, so later selection changes don't alter the batch or its undo.
            targets = new ArrayList<>(active.selected());
        } else if (previewCommentItem != null) {
            targets = List.of(previewCommentItem);
        } else {
            return;
        }
        // Non-local files are dropped silently. If none remain, no command is pushed.
        targets = targets.stream().filter(it -> it != null && it.isLocal() && it.getLocalFile() != null).toList();
        if (targets.isEmpty()) return;
        final var finalTargets = targets;
        // Snapshot the current per-file state so undo restores each file exactly.
        java.util.Map<FileItem, com.sytera.cullstack.service.IptcStore.Record> before
                = new java.util.LinkedHashMap<>();
        // Undo restores this snapshot taken at push time. Redo merges the template onto whatever
        // each file holds when it runs, so fields the template leaves blank keep their current
        // values.
        for (FileItem it : finalTargets) before.put(it, store.get(it));
        com.sytera.cullstack.service.UndoStack.get().push(
                new com.sytera.cullstack.service.UndoStack.Command(
                        () -> {
                            for (FileItem it : finalTargets) {
                                var cur = store.get(it);
                                var merged = cur;
                                for (var f : com.sytera.cullstack.service.IptcStore.Field.values()) {
                                    var v = tmpl.get(f);
                                    if (v != null && !v.isBlank()) merged = merged.with(f, v);
                                }
                                store.setAll(it, merged);
                            }
                        },
                        () -> {
                            for (var e : before.entrySet()) store.setAll(e.getKey(), e.getValue());
                        },
                        "Apply IPTC template '" + name + "' to "
                                + finalTargets.size() + " files"
                )
        );
        // Runs after the push. Only the previewed file's editor is reloaded; other targets have no
        // open editor.
        if (previewCommentItem != null && finalTargets.contains(previewCommentItem)) {
            // Reflect the template application in the open editor immediately.
            refreshIptcEditorFromStore();
        }
    }

    /**
     * Save the current Inspector field values as a named template. Opens a
     * small TextInputDialog asking for the name. Empty name is a silent
     * no-op. Blank field values are left out of the template so applying
     * it later won't clobber unrelated existing values.
     */
    private void saveCurrentAsIptcTemplate() {
        com.sytera.cullstack.service.IptcStore.Record current
                = com.sytera.cullstack.service.IptcStore.Record.EMPTY;
        for (var e : iptcFieldEditors.entrySet()) {
            String v = e.getValue().getText();
            // Whitespace-only text counts as blank and is left out of the template.
            if (v != null && !v.isBlank()) current = current.with(e.getKey(), v);
        }
        // A template with no values would apply as a no-op, so saving one is refused.
        if (current.isEmpty()) {
            // Storing an empty record is pointless; warn instead of silently writing.
            Alert warn = ownedAlert(Alert.AlertType.INFORMATION);
            warn.setTitle(Messages.t("iptc.template.save_dialog_title"));
            warn.setHeaderText(null);
            warn.setContentText(Messages.t("iptc.template.empty_warning"));
            warn.showAndWait();
            return;
        }
        TextInputDialog dlg = owned(new TextInputDialog());
        dlg.setTitle(Messages.t("iptc.template.save_dialog_title"));
        dlg.setHeaderText(Messages.t("iptc.template.save_dialog_header"));
        dlg.setContentText(Messages.t("iptc.template.name_label"));
        final var toSave = current;
        dlg.showAndWait().ifPresent(name -> {
            String trimmed = name == null ? "" : name.trim();
            // A name of only spaces saves nothing.
            if (trimmed.isEmpty()) return;
            com.sytera.cullstack.service.IptcStore.get().saveTemplate(trimmed, toSave);
        });
    }

    /**
     * Open the manage-templates dialog: list every saved template with a
     * Delete button. Apply isn't duplicated here — that's the menu's
     * primary affordance.
     */
    private void openManageIptcTemplatesDialog() {
        Stage dlg = new Stage();
        dlg.initOwner(primaryStage);
        dlg.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dlg.setTitle(Messages.t("iptc.template.manage_dialog_title"));
        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(4);
        content.setPadding(new javafx.geometry.Insets(12));
        content.setMinWidth(360);
        // Held in an array so the delete handlers can rebuild the list after a removal.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            content.getChildren().clear();
            var names = com.sytera.cullstack.service.IptcStore.get().listTemplateNames();
            if (names.isEmpty()) {
                Label none = new Label(Messages.t("iptc.template.none"));
                none.setStyle("-fx-text-fill: #888;");
                content.getChildren().add(none);
            } else {
                for (String n : names) {
                    Label nameLbl = new Label(n);
                    nameLbl.setMaxWidth(Double.MAX_VALUE);
                    javafx.scene.layout.HBox.setHgrow(nameLbl, javafx.scene.layout.Priority.ALWAYS);
                    Button del = new Button(Messages.t("common.delete"));
                    del.setOnAction(e -> {
                        com.sytera.cullstack.service.IptcStore.get().deleteTemplate(n);
                        refresh[0].run();
                    });
                    javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8, nameLbl, del);
                    row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    content.getChildren().add(row);
                }
            }
        };
        refresh[0].run();
        Button close = new Button(Messages.t("common.close"));
        close.setCancelButton(true);
        close.setOnAction(e -> dlg.close());
        javafx.scene.layout.HBox btnBox = new javafx.scene.layout.HBox(close);
        btnBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        btnBox.setPadding(new javafx.geometry.Insets(0, 12, 12, 12));
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(8, content, btnBox);
        dlg.setScene(new Scene(root));
        // Blocks until closed. APPLICATION_MODAL also blocks input to every other window of the
        // app meanwhile.
        dlg.showAndWait();
    }

    /**
     * "Apply to selection" button handler. Writes the field's current
     * editor value onto every selected file. Uses the active pane's
     * selection and only acts when at least two files are selected.
     */
    private void applyIptcFieldToSelection(com.sytera.cullstack.service.IptcStore.Field field) {
        TextField tf = iptcFieldEditors.get(field);
        if (tf == null) return;
        String v = tf.getText() == null ? "" : tf.getText();
        // Flush any pending edit to the single-source value first so the
        // undo stack has the source field's change too.
        saveIptcFieldIfDirty(field);
        PaneState active = activePaneState();
        if (active == null || active.selected() == null || active.selected().isEmpty()) return;
        var store = com.sytera.cullstack.service.IptcStore.get();
        // Single Command over the whole batch: undo restores every file's
        // previous value for this field.
        List<FileItem> targets = new ArrayList<>(active.selected());
        // A single selected file gets only the flush above; the batch needs two or more.
        if (targets.size() < 2) return; // needs a multi-selection
        java.util.Map<FileItem, String> before = new java.util.LinkedHashMap<>();
        for (FileItem it : targets) {
            // Previous values may be null, as the editor refresh allows. Undo passes them back to
            // setField unchanged.
            before.put(it, store.get(it).get(field));
        }
        com.sytera.cullstack.service.UndoStack.get().push(
                new com.sytera.cullstack.service.UndoStack.Command(
                        () -> store.setFieldBatch(targets, field, v),
                        () -> {
                            for (var e : before.entrySet()) {
                                store.setField(e.getKey(), field, e.getValue());
                            }
                        },
                        "Set " + field.name().toLowerCase() + " on " + targets.size() + " items"
                )
        );
        // Pop a status-bar toast so the user sees confirmation regardless
        // of whether the previewed file is part of the selection.
        showStatusMessage("Applied " + field.name().toLowerCase()
                + " to " + targets.size() + " items");
    }

    /** Build a multi-line File-Info body: name on line 1, dimensions+size+date on line 2, then metadata. */
    private String buildPreviewInfo(String name, java.io.File f, javafx.scene.image.Image img,
                                    com.sytera.cullstack.service.PromptMetadata meta) {
        long len = f.length();
        // Integer division truncates KB. 1536 bytes shows "1 KB", and 2,621,440 shows "2.5 MB".
        // String.format uses the default locale, so the decimal mark may be a comma.
        String sizeStr = len < 1024 ? len + " B"
                : len < 1024 * 1024 ? (len / 1024) + " KB"
                : String.format("%.1f MB", len / (1024.0 * 1024));
        // Formats in the default time zone; a new formatter per call, as SimpleDateFormat isn't
        // thread-safe.
        String dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(f.lastModified()));
        StringBuilder sb = new StringBuilder();
        // Falls back to the file's own name when no display name is given.
        sb.append(name != null ? name : f.getName()).append('\n')
                .append((int)img.getWidth()).append(" × ").append((int)img.getHeight()).append(" px")
                .append("  |  ").append(sizeStr)
                .append("  |  ").append(dateStr);
        if (meta != null) {
            sb.append("\n\n").append("── ").append(meta.source).append(" ──");
            if (meta.prompt != null && !meta.prompt.isBlank()) {
                sb.append('\n').append("Prompt: ").append(meta.prompt.trim());
            }
            if (meta.negative != null && !meta.negative.isBlank()) {
                sb.append('\n').append("Negative: ").append(meta.negative.trim());
            }
            // Structured params (Model/Sampler/Steps/CFG/Seed/Size) as a compact single line.
            StringBuilder parms = new StringBuilder();
            appendParam(parms, "Model", meta.model);
            appendParam(parms, "Sampler", meta.sampler);
            appendParam(parms, "Steps", meta.steps);
            appendParam(parms, "CFG", meta.cfg);
            appendParam(parms, "Seed", meta.seed);
            appendParam(parms, "Size", meta.size);
            // The parameter line is added only if at least one value was non-blank.
            if (parms.length() > 0) sb.append('\n').append(parms);
        }
        return sb.toString();
    }

    /** Append "K: v" to the buffer if v is non-blank, separated by " | ". */
    private static void appendParam(StringBuilder sb, String k, String v) {
        if (v == null || v.isBlank()) return;
        if (sb.length() > 0) sb.append("  |  ");
        sb.append(k).append(": ").append(v.trim());
    }

    /** Build video preview info: filename, size, date, 3 lines. */
    private String buildVideoPreviewInfo(java.io.File f) {
        long len = f.length();
        // There is no byte branch here, so files under 1024 bytes show "0 KB".
        String sizeStr = len < 1024 * 1024 ? (len / 1024) + " KB" : String.format("%.1f MB", len / (1024.0 * 1024));
        String dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(f.lastModified()));
        return f.getName() + "\n" + sizeStr + "\n" + dateStr;
    }

    private void applyTheme(boolean dark) {
        // Base colours first, then the stylesheet, then every other open window.
        applyBaseChrome(dark);
        ThemeUtil.apply(scene);
        ThemeUtil.refreshAllOpenWindows();
    }

    /**
     * Set the main Scene's fill and the root's inline background colour
     * for the dark or light theme.
     */
    private void applyBaseChrome(boolean dark) {
        // No-op until the scene exists.
        if (scene == null) return;
        String hex = dark ? "#1a1a1a" : "#f5f5f5";
        javafx.scene.paint.Paint fill = Color.web(hex);
        scene.setFill(fill);
        Parent root = scene.getRoot();
        if (root == null) return;
        // Strip any existing -fx-background-color inline entry so we don't
        // accumulate copies across theme toggles, then write the new one.
        String s = root.getStyle();
        if (s == null) s = "";
        // Case-insensitive and the trailing semicolon is optional, so every inline background
        // entry is removed, including a last one written without ";". For example "-fx-padding: 4;
        // -fx-background-color: #fff;" becomes "-fx-padding: 4;", and line 482 then appends "
        // -fx-background-color: #1a1a1a;". Without this, each theme toggle would add another copy.
        s = s.replaceAll("(?i)\\s*-fx-background-color:[^;]*;?", "").trim();
        // Restores the separator a trailing entry may have lost, so the appended declaration
        // doesn't run into the previous one.
        if (!s.isEmpty() && !s.endsWith(";")) s += ";";
        root.setStyle(s + " -fx-background-color: " + hex + ";");
    }

    // ── Cache management ──────────────────────────────────────────────────
    /**
     * Delete all files under {@code ~/.cullstack/cache/&lt;subdir&gt;} ("thumbs" maps to
     * {@code ~/.cullstack/thumbs}, "embeddings" clears the embedding cache). Returns the
     * number of files actually removed (0 if the directory didn't exist).
     * Symlinks are not followed — we delete the entries, not the targets.
     */
    private static int clearCacheSubtree(String subdir) {
        if ("embeddings".equals(subdir)) {
            return com.sytera.cullstack.service.EmbeddingCache.clearAll();
        }
        // "thumbs" lives outside the cache folder; every other name resolves under
        // ~/.cullstack/cache.
        java.io.File dir = "thumbs".equals(subdir)
                ? new java.io.File(System.getProperty("user.home"), ".cullstack/thumbs")
                : new java.io.File(System.getProperty("user.home"), ".cullstack/cache/" + subdir);
        return deleteFilesUnder(dir);
    }

    /** Wipe every cache sub-tree + the thumbs cache. Returns the total file count. */
    private static int clearAllCaches() {
        int total = 0;
        // "thumbs" and "embeddings" take the special paths in clearCacheSubtree.
        String[] subdirs = {"webdav", "sftp", "dropbox", "onedrive", "mobile", "photos", "thumbs", "embeddings"};
        for (String sub : subdirs) total += clearCacheSubtree(sub);
        return total;
    }

    /** Recursively delete every file under {@code root} without following symlinks. */
    private static int deleteFilesUnder(java.io.File root) {
        if (root == null || !root.isDirectory()) return 0;
        // Array holder so the anonymous visitor can increment the count.
        int[] deleted = {0};
        try {
            // Without FOLLOW_LINKS the walk doesn't enter linked directories, and a link reached
            // as a file is deleted itself, not its target. Directories are left in place; only
            // files are visited.
            java.nio.file.Files.walkFileTree(root.toPath(), new java.nio.file.SimpleFileVisitor<>() {
                @Override
                public java.nio.file.FileVisitResult visitFile(java.nio.file.Path file,
                                                                java.nio.file.attribute.BasicFileAttributes attrs) {
                    try {
                        // Counted whenever no exception is thrown, including when deleteIfExists
                        // finds nothing to remove.
                        java.nio.file.Files.deleteIfExists(file);
                        deleted[0]++;
                    } catch (Exception ignored) {
                        // Skip files we couldn't remove.
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) {
            // Walk failed; return whatever count we have.
        }
        return deleted[0];
    }
    private void showStatusMessage(String message) {
        statusLabel.setText(message);
        // Each call starts its own 3 s pause; an earlier pause still finishes on its own schedule.
        PauseTransition pt = new PauseTransition(Duration.seconds(3));
        pt.setOnFinished(e -> { if (message.equals(statusLabel.getText())) refreshFolderStatus(); });
        pt.play();
    }

    // ── Trial / license ───────────────────────────────────────────────────

    /**
     * Update the trial/license indicator in the status bar based on the current
     * LicenseService state. Shows the days left while a trial runs, a
     * server-unreachable notice when an unlicensed trial couldn't be started
     * because of a network error, a start-trial prompt when a trial can be
     * started, and hides itself otherwise.
     */
    private void refreshTrialIndicator() {
        if (trialIndicator == null) return;
        LicenseService svc = LicenseService.get();
        LicenseService.TrialState ts = svc.trialState();
        String networkError = svc.lastTrialNetworkError();
        // The network notice applies only with no license and no trial started; an active trial
        // takes precedence through the branch order below.
        boolean hasNetworkError = !svc.hasLicense() && !ts.started() && networkError != null && !networkError.isBlank();
        // Branch order sets priority: active trial, then network error, then start-trial prompt,
        // else hidden.
        if (ts.started() && ts.active()) {
            trialIndicator.setText(Messages.t("status.trial_days", ts.daysRemaining()));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.trial_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else if (hasNetworkError) {
            trialIndicator.setText(Messages.t("status.license_server_unreachable"));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.license_server_unreachable_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else if (svc.canStartTrial()) {
            trialIndicator.setText(Messages.t("status.start_trial"));
            trialIndicator.setTooltip(new Tooltip(Messages.t("status.start_trial_tooltip")));
            trialIndicator.setVisible(true);
            trialIndicator.setManaged(true);
        } else {
            trialIndicator.setText("");
            trialIndicator.setVisible(false);
            // Unmanaged as well as invisible, so the status bar reserves no space for it.
            trialIndicator.setManaged(false);
        }
    }

    /** Returns whether the check allows the action; caller should bail on false. */
    private boolean requireGate(java.util.function.BooleanSupplier check) {
        // Only evaluates the check; any prompting lives inside check itself.
        return check.getAsBoolean();
    }

    /** Disables {@code btn} while {@code enabled} is false, re-evaluated whenever the license tier changes. */
    private static void bindDisableTo(Control btn, java.util.function.BooleanSupplier enabled) {
        // Re-evaluated only when the tier changes; other state read by enabled takes effect only
        // at the next tier change. While bound, setting disable on btn directly throws, so unbind
        // first.
        btn.disableProperty().bind(
                Bindings.createBooleanBinding(
                        () -> !enabled.getAsBoolean(),
                        LicenseService.get().tierProperty()
                )
        );
    }
}
