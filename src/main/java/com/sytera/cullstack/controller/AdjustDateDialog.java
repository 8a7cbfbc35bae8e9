/*
 * Builds a modal dialog that changes the capture date of the selected non-folder items in one of
 * three ways: shift by a typed duration, shift by the difference between a reference file's date
 * and a typed date, or set every file to one fixed date and time. While the dialog is open, the
 * suppliers read the widgets live, and `refresh` re-renders the preview and the Apply button after
 * every change. A background task groups the selection by camera model and adds per-camera scopes
 * later. On Apply, it pushes an undo command whose forward side runs `DateAdjust` and stores the
 * previous dates, and whose undo side writes those dates back through the same progress/result
 * flow in `run`.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CaptureDates;
import com.sytera.cullstack.service.DateAdjust;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Dialog that shifts or sets the capture date of the selected images. The
 * entry point is {@link #show}.
 */
final class AdjustDateDialog {

    /**
     * Seconds precision, matching the `withNano(0)` applied to every date shown in the preview.
     */
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AdjustDateDialog() {}

    /** A group of files the dialog can apply the adjustment to ("all cameras"
     *  or one physical camera). */
    private record Scope(String label, List<FileItem> items) {
        /**
         * Returning the label lets the combo box display scopes without a custom cell factory.
         */
        @Override public String toString() { return label; }
    }

    static void show(MainController c, PaneState src) {
        // Returns without any message when the feature gate denies batch operations.
        if (!FeatureGate.batchOperations()) return;
        // Images only.
        List<FileItem> selected = c.effectiveSelection(src).stream()
                .filter(f -> f != null && !f.isDirectory()
                        && !f.isParentNav() && !f.isHeader()).toList();
        // This guard matters because later code calls `selected.get(0)` for the default reference
        // file.
        if (selected.isEmpty()) {
            c.showInfo(Messages.t("adjdate.nothing_selected"));
            return;
        }
        // The last-clicked item becomes the default reference file, but only when it belongs to
        // the current scope.
        FileItem anchor = src.getLastSelection();
        Dialog<ButtonType> d = Dialogs.owned(new Dialog<>());
        d.setTitle(Messages.t("adjdate.title"));

        ComboBox<Scope> scopeCombo = new ComboBox<>();
        Scope allScope = new Scope(Messages.t("adjdate.all_cameras", selected.size()), selected);
        scopeCombo.getItems().add(allScope);
        scopeCombo.getSelectionModel().select(allScope);
        // Stays disabled unless the background camera grouping finds at least two groups.
        scopeCombo.setDisable(true);  // enabled later if multiple cameras are detected
        HBox scopeRow = new HBox(8, new Label(Messages.t("adjdate.apply_to")), scopeCombo);

        ToggleGroup mode = new ToggleGroup();
        RadioButton shiftRb = new RadioButton(Messages.t("adjdate.mode_shift"));
        RadioButton setRefRb = new RadioButton(Messages.t("adjdate.mode_set_ref"));
        RadioButton fixedRb = new RadioButton(Messages.t("adjdate.mode_fixed"));
        shiftRb.setToggleGroup(mode);
        setRefRb.setToggleGroup(mode);
        fixedRb.setToggleGroup(mode);
        shiftRb.setSelected(true);

        ComboBox<String> dir = new ComboBox<>();
        dir.getItems().addAll(Messages.t("adjdate.later"), Messages.t("adjdate.earlier"));
        dir.getSelectionModel().select(0);
        // All spinners start at 0, so shift mode opens with a zero delta and Apply disabled. Days
        // range 0–3650; hours, minutes and seconds cap at 23, 59 and 59.
        Spinner<Integer> days = spinner(3650), hours = spinner(23),
                mins = spinner(59), secs = spinner(59);
        GridPane shiftGrid = new GridPane();
        shiftGrid.setHgap(8);
        shiftGrid.setVgap(6);
        shiftGrid.addRow(0, new Label(Messages.t("adjdate.days")), days,
                new Label(Messages.t("adjdate.hours")), hours);
        shiftGrid.addRow(1, new Label(Messages.t("adjdate.minutes")), mins,
                new Label(Messages.t("adjdate.seconds")), secs);
        shiftGrid.add(dir, 0, 2, 2, 1);
        shiftGrid.setPadding(new Insets(0, 0, 0, 24));

        ComboBox<FileItem> refFile = new ComboBox<>();
        refFile.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(FileItem f) { return f == null ? "" : f.getName(); }
            @Override public FileItem fromString(String s) { return null; }
        });
        refFile.setPrefWidth(260);
        DatePicker refDate = new DatePicker();
        TextField refTime = new TextField();
        refTime.setPrefColumnCount(8);
        refTime.setPromptText("HH:mm:ss");
        VBox refBox = new VBox(6, refFile, new HBox(8, refDate, refTime));
        refBox.setPadding(new Insets(0, 0, 0, 24));

        DatePicker fixedDate = new DatePicker(LocalDate.now());
        TextField fixedTime = new TextField("12:00");
        fixedTime.setPrefColumnCount(8);
        fixedTime.setPromptText("HH:mm:ss");
        HBox fixedRow = new HBox(8, fixedDate, fixedTime);
        fixedRow.setPadding(new Insets(0, 0, 0, 24));

        Label preview = new Label();
        preview.setWrapText(true);
        preview.setStyle("-fx-font-weight: bold;");

        CheckBox writeFiles = new CheckBox(Messages.t("adjdate.write_files"));
        boolean xmpOK = FeatureGate.xmpWriter();
        // Default on only when writing is allowed and enabled in the preferences.
        writeFiles.setSelected(xmpOK && (AppPreferences.isEmbedOriginalJpegs()
                || AppPreferences.isWriteSidecars()));
        writeFiles.setDisable(!xmpOK);
        Label writeFilesNote = new Label(Messages.t("adjdate.write_files_note"));
        writeFilesNote.setStyle("-fx-opacity: 0.75; -fx-font-size: 0.9em;");
        writeFilesNote.setWrapText(true);
        CheckBox setFileTime = new CheckBox(Messages.t("adjdate.set_file_time"));
        setFileTime.setSelected(true);

        ButtonType applyType = new ButtonType(Messages.t("adjdate.apply", selected.size()),
                ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, applyType);
        Button applyBtn = (Button) d.getDialogPane().lookupButton(applyType);

        // Single-element array so the listener lambdas can replace the reference file's original
        // capture date. It is null when that file has no capture date.
        LocalDateTime[] originalRef = {null};
        java.util.function.Supplier<LocalDateTime> fixedWhen = () -> when(fixedDate, fixedTime);
        Supplier<List<FileItem>> currentSelected = () -> scopeCombo.getValue().items();
        // In reference mode the delta is typed target minus the reference's original date. For
        // example, original 2024-05-01 10:00:00 and target 12:30:00 give +2h30m, applied to every
        // file in scope. Otherwise the spinner total is used and negated for "earlier", so 1 day 2
        // hours earlier gives -26h. Returns null when either reference-mode date is missing or
        // unparsable.
        Supplier<Duration> currentDelta = () -> {
            if (setRefRb.isSelected()) {
                LocalDateTime target = when(refDate, refTime);
                if (originalRef[0] == null || target == null) return null;
                return Duration.between(originalRef[0].withNano(0), target);
            }
            Duration magnitude = Duration.ofDays(days.getValue()).plusHours(hours.getValue())
                    .plusMinutes(mins.getValue()).plusSeconds(secs.getValue());
            return dir.getSelectionModel().getSelectedIndex() == 1 ? magnitude.negated() : magnitude;
        };
        // Single place that syncs the header count, the Apply label, which mode section is
        // enabled, the preview text and whether Apply can be pressed.
        Runnable refresh = () -> {
            int n = currentSelected.get().size();
            d.setHeaderText(Messages.t("adjdate.count", n));
            applyBtn.setText(Messages.t("adjdate.apply", n));
            shiftGrid.setDisable(!shiftRb.isSelected());
            refBox.setDisable(!setRefRb.isSelected());
            fixedRow.setDisable(!fixedRb.isSelected());
            if (fixedRb.isSelected()) {
                LocalDateTime target = fixedWhen.get();
                preview.setText(target == null ? Messages.t("adjdate.preview_invalid")
                        : Messages.t("adjdate.preview_fixed", n, target.format(SHOW)));
                // In fixed mode, Apply is enabled exactly when the date and time parse.
                applyBtn.setDisable(target == null);
                return;
            }
            FileItem a = refFile.getValue();
            Duration delta = currentDelta.get();
            // With no reference date the preview cannot show a before/after pair. In shift mode
            // Apply still follows the delta, so it can be enabled here.
            if (a == null || originalRef[0] == null) {
                preview.setText(Messages.t("adjdate.preview_none", a == null ? "" : a.getName()));
            } else if (delta == null) {
                preview.setText(Messages.t("adjdate.preview_invalid"));
            } else {
                preview.setText(Messages.t("adjdate.preview",
                        a.getName(), originalRef[0].format(SHOW),
                        originalRef[0].plus(delta).withNano(0).format(SHOW)));
            }
            // A zero shift is rejected as well as an invalid one, since it would change nothing.
            applyBtn.setDisable(delta == null || delta.isZero());
        };
        // Reference file drives the preview and the calendar's current date/time.
        refFile.valueProperty().addListener((o, oldV, a) -> {
            // The pickers fall back to the current time for a file without a date, but
            // `originalRef` stays null. Reference mode therefore yields a null delta until a dated
            // file is picked.
            originalRef[0] = CaptureDates.of(a);
            LocalDateTime use = originalRef[0] != null ? originalRef[0]
                    : LocalDateTime.now().withNano(0);
            refDate.setValue(use.toLocalDate());
            refTime.setText(use.toLocalTime().withNano(0).toString());
            refresh.run();
        });
        // "Apply to" scope change → repopulate the reference list and refresh.
        scopeCombo.valueProperty().addListener((o, oldV, scope) -> {
            // Each scope comes from a non-empty selection or group, so `items.get(0)` has an
            // element. Changing the scope resets the reference to the anchor if it is in the new
            // scope.
            List<FileItem> items = scope == null ? selected : scope.items();
            refFile.getItems().setAll(items);
            refFile.setValue(items.contains(anchor) ? anchor : items.get(0));
            refresh.run();
        });
        // The reference listener is already registered, so this initial `setValue` also loads
        // `originalRef` and runs `refresh`.
        refFile.getItems().setAll(selected);
        refFile.setValue(selected.contains(anchor) ? anchor : selected.get(0));
        for (Spinner<Integer> s : List.of(days, hours, mins, secs)) {
            s.valueProperty().addListener((o, a, b) -> refresh.run());
        }
        dir.valueProperty().addListener((o, a, b) -> refresh.run());
        mode.selectedToggleProperty().addListener((o, a, b) -> refresh.run());
        refDate.valueProperty().addListener((o, a, b) -> refresh.run());
        refTime.textProperty().addListener((o, a, b) -> refresh.run());
        fixedDate.valueProperty().addListener((o, a, b) -> refresh.run());
        fixedTime.textProperty().addListener((o, a, b) -> refresh.run());
        // Sets the initial enabled/disabled state and preview once every listener is attached.
        refresh.run();

        // Split "all cameras" by physical camera. The model extraction runs on
        // the executor; the scope entries are added on the FX thread.
        c.executor.submit(() -> {
            // `LinkedHashMap` keeps the camera groups in the order their first file appears in the
            // selection. Files with the same model string share one list.
            java.util.Map<String, List<FileItem>> groups = new java.util.LinkedHashMap<>();
            for (FileItem f : selected) {
                groups.computeIfAbsent(com.sytera.cullstack.service.CameraModels.of(f),
                        k -> new java.util.ArrayList<>()).add(f);
            }
            Platform.runLater(() -> {
                // A single group adds nothing over "all cameras", so the scope combo stays
                // disabled.
                if (groups.size() <= 1) return;
                for (java.util.Map.Entry<String, List<FileItem>> g : groups.entrySet()) {
                    // An empty model string gets the "no camera" label; other keys show the model
                    // name and file count.
                    String label = g.getKey().isEmpty()
                            ? Messages.t("adjdate.no_camera", g.getValue().size())
                            : Messages.t("adjdate.camera_n", g.getKey(), g.getValue().size());
                    // Each scope holds its own immutable copy of the group.
                    scopeCombo.getItems().add(new Scope(label, List.copyOf(g.getValue())));
                }
                scopeCombo.setDisable(false);
            });
        });

        VBox content = new VBox(10, scopeRow, new Separator(),
                shiftRb, shiftGrid, setRefRb, refBox, fixedRb, fixedRow,
                new Separator(), preview,
                new Separator(), writeFiles, writeFilesNote, setFileTime);
        content.setPadding(new Insets(12));
        content.setPrefWidth(540);
        d.getDialogPane().setContent(content);
        ThemeUtil.apply(d);

        // Cancel, closing the window, or an empty result all leave every file unchanged.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != applyType) return;

        // The files in scope when the dialog was confirmed.
        List<FileItem> targets = List.copyOf(currentSelected.get());
        final Supplier<Map<FileItem, LocalDateTime>> plan;
        if (fixedRb.isSelected()) {
            LocalDateTime target = fixedWhen.get();
            // Re-validated because the dialog result alone does not guarantee the inputs still
            // parse.
            if (target == null) return;
            // The plan is a supplier, so the new dates are computed on the executor each time the
            // forward command runs, not here on the FX thread.
            plan = () -> DateAdjust.fixed(targets, target);
        } else {
            Duration delta = currentDelta.get();
            if (delta == null || delta.isZero()) return;
            plan = () -> DateAdjust.shifted(targets, delta);
        }
        DateAdjust.Options xmpOpts = new DateAdjust.Options(
                writeFiles.isSelected(), setFileTime.isSelected());

        // The forward pass stores the previous dates; the undo pass restores them.
        AtomicReference<Map<FileItem, LocalDateTime>> previous = new AtomicReference<>(Map.of());
        // Forward runs with `restore=false` and records `previous`. Undo feeds `previous` back
        // with `restore=true` and a no-op consumer, so restoring does not overwrite the saved
        // dates.
        UndoStack.get().push(new UndoStack.Command(
                () -> run(c, targets.size(), plan, false, xmpOpts, previous::set),
                () -> run(c, targets.size(), previous::get, true, xmpOpts, p -> {}),
                "Adjust date of " + targets.size()));
    }

    /** Parse a date picker + HH:mm:ss field into the instant they denote. */
    private static LocalDateTime when(DatePicker date, TextField time) {
        // Returns null when no date is picked or the time text is not ISO local time. For example,
        // "12:00" and "12:00:30" parse, but "12" or "noon" give null.
        if (date.getValue() == null) return null;
        try {
            return LocalDateTime.of(date.getValue(), LocalTime.parse(time.getText().trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Editable spinner from 0 to `max`, starting at 0.
     */
    private static Spinner<Integer> spinner(int max) {
        Spinner<Integer> s = new Spinner<>(0, max, 0);
        s.setEditable(true);
        s.setPrefWidth(90);
        return s;
    }

    /** Shared by the forward (plan → capture previous dates) and undo (restore)
     *  sides: one progress/cancel/results UI for both. */
    private static void run(MainController c, int n,
                            java.util.function.Supplier<Map<FileItem, LocalDateTime>> plan,
                            boolean restore, DateAdjust.Options options,
                            java.util.function.Consumer<Map<FileItem, LocalDateTime>> previousOut) {
        // The activity's cancel button sets this flag, and `DateAdjust.apply` polls it through
        // `cancel::get`.
        AtomicBoolean cancel = new AtomicBoolean();
        BackgroundActivity a = c.beginActivity(Messages.t("adjdate.activity"));
        a.setOnCancel(() -> cancel.set(true));
        c.executor.submit(() -> {
            DateAdjust.Result r;
            try {
                // Progress is item index over total, with `max(1, n)` guarding against division by
                // zero. For example, item 5 of 20 reports 0.25.
                r = DateAdjust.apply(plan.get(), options, restore, cancel::get,
                        (i, t) -> a.update((double) i / Math.max(1, n), t));
                previousOut.accept(r.previous());
            } finally { a.finish(); }
            // Pane refresh and dialogs must run on the FX thread. Each count is appended to the
            // summary only when it is above zero.
            Platform.runLater(() -> {
                c.refreshBothPanes();
                StringBuilder msg = new StringBuilder(Messages.t("adjdate.done", r.changed()));
                if (r.written() > 0) msg.append(' ')
                        .append(Messages.t("adjdate.done_written", r.written()));
                if (r.noDate() > 0) msg.append(' ')
                        .append(Messages.t("adjdate.done_no_date", r.noDate()));
                if (r.notWritten() > 0) msg.append(' ')
                        .append(Messages.t("adjdate.done_not_written", r.notWritten()));
                // Any failure replaces the success summary with an error listing at most the first
                // 8 failure lines.
                if (!r.failures().isEmpty()) {
                    c.showError(Messages.t("adjdate.failed", r.failures().size(),
                            String.join("\n", r.failures().subList(0,
                                    Math.min(8, r.failures().size())))));
                } else {
                    c.showInfo(msg.toString());
                }
            });
        });
    }
}
