/*
 * Builds the modal preferences dialog and applies its values to preferences and to the shared
 * controller once OK is pressed. open() first creates every control, seeded from AppPreferences,
 * and lays them out as seven scrollable tabs. It then blocks in showAndWait, and only an OK result
 * writes preferences and refilters, reloads or restyles the panes. Slow work (model and encoder
 * downloads, cache sizing and wiping, calibration, the AI test) goes to the controller's executor
 * and reports back through Platform.runLater. buildPluginRow, showCropPresetDialog, the
 * cache-clearing methods and the threshold helpers are the pieces open() calls.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

/** "Settings…" dialog construction — the tabbed preferences panel and its plugin/model rows. Keeps one {@link MainController} reference for the shared executor, the status/refresh callbacks and the helpers used on OK. */
final class SettingsDialog {

    /**
     * Source of the executor, status line, panes and refresh helpers; every background task and
     * every apply step in this class goes through it.
     */
    private final MainController mc;

    /**
     * Only the controller is kept; no controls exist until open() runs, and each call to open()
     * builds a fresh set.
     */
    SettingsDialog(MainController mc) {
        this.mc = mc;
    }

    /**
     * A plugin/model row: a status dot (filled green when installed, empty
     * grey when not), the friendly name with the filename and licence beneath
     * it, and action buttons — Download / Update for fetchable models, Get
     * when a source page exists, Install… from a picked file while missing,
     * Delete when installed. Every row is also a drop target for a .onnx file.
     * After a status change {@code onChanged} rebuilds the rows. */
    HBox buildPluginRow(ModelDownloader.Entry e, Dialog<?> dlg, Runnable onChanged) {
        // Read once when the row is built; the row never re-reads it, so any status change must go
        // through onChanged, which builds new rows with a fresh reading.
        boolean installed = e.installed();

        // Coloured status dot: filled green circle when installed, empty grey when not.
        Label statusDot = new Label(installed ? "●" : "○");
        statusDot.setStyle("-fx-font-size: 1.1em; -fx-text-fill: " + (installed ? "#52c873" : "#777") + ";");
        // A fixed minimum width keeps the dot from being squeezed, so the name blocks line up
        // across rows.
        statusDot.setMinWidth(16);

        // Big friendly name first, technical filename smaller beneath it.
        Label title = new Label(Messages.t(e.featureKey()));
        title.setStyle("-fx-font-weight: bold;");
        // Always shows filename and licence, then either the installed file's size or, for a
        // missing entry that cannot be fetched, its localized manual-install reason; an installed
        // entry never shows the reason.
        String sub = e.filename() + "  ·  " + e.licence();
        if (installed) {
            sub += "  ·  " + MainController.formatBytes(e.target().length());
        } else if (!e.fetchable() && e.manualReasonKey() != null) {
            sub += "  ·  " + Messages.t(e.manualReasonKey());
        }
        Label subtitle = new Label(sub);
        subtitle.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox text = new VBox(1, title, subtitle);

        // The growing spacer pushes every button added later to the right edge, after the name
        // block.
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        HBox row = new HBox(8, statusDot, text, sp);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                + " -fx-border-color: #333; -fx-border-width: 1;");

        // One download path (used by Download AND Update): fetch the model,
        // then refresh so the row flips to its installed state.
        Consumer<Button> installTo = pressed -> {
            // Disabling the pressed button stops a second click from starting a parallel download;
            // on success it is never re-enabled because onChanged replaces the whole row, and on
            // failure the catch block re-enables it.
            pressed.setDisable(true);
            subtitle.setText(Messages.t("settings.ai.models_progress",
                    e.filename(), "0%"));
            // The download runs on the executor, so progress callbacks arrive on that worker and
            // each one is wrapped in Platform.runLater before touching the label. With a known
            // total, 5 MB done of 20 MB prints 100*5/20 = "25%"; with total 0 or less, 3145728
            // bytes done prints 3145728/1048576 = "3.0 MB".
            mc.executor.submit(() -> {
                try {
                    ModelDownloader.download(e, (name, done, total) -> Platform.runLater(() ->
                            subtitle.setText(Messages.t("settings.ai.models_progress",
                                    name, total > 0
                                            ? String.format("%.0f%%", 100.0 * done / total)
                                            : String.format("%.1f MB", done / 1048576.0)))));
                    Platform.runLater(onChanged);   // refresh: row flips to installed
                } catch (Throwable t) {
                    // The message is read on the worker and captured as a local for the FX-thread
                    // lambda; it can be null when the throwable carries no message.
                    String msg = t.getMessage();
                    Platform.runLater(() -> {
                        subtitle.setText(Messages.t("settings.plugins.install_failed", msg));
                        // The red style replaces the grey subtitle style for this row only and
                        // lasts until the row is rebuilt.
                        subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        pressed.setDisable(false);
                    });
                }
            });
        };

        // Fetchable + missing → one-click Download.
        if (!installed && e.fetchable()) {
            // Download and Update both call installTo, so they share the same disable, progress,
            // error and refresh path.
            Button dl = new Button(Messages.t("settings.plugins.download"));
            dl.setStyle("-fx-font-size: 0.85em;");
            dl.setOnAction(ev -> installTo.accept(dl));
            row.getChildren().add(dl);
        }
        // Update available → Update.
        if (e.updateAvailable()) {
            // Update does not depend on the installed flag, so an installed entry that reports an
            // update shows both Update and Delete.
            Button upd = new Button(Messages.t("settings.plugins.update"));
            upd.setStyle("-fx-font-size: 0.85em;");
            upd.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            upd.setOnAction(ev -> installTo.accept(upd));
            row.getChildren().add(upd);
        }
        // Missing + source page known → 'Get' opens that page.
        if (!installed && e.pageUrl() != null) {
            // Get only opens the entry's page in the browser; nothing on disk changes, so the row
            // is not rebuilt.
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            get.setOnAction(ev -> MainController.openInBrowser(e.pageUrl()));
            row.getChildren().add(get);
        }
        // Missing → Install from a picked file.
        if (!installed) {
            Button ins = new Button(Messages.t("settings.plugins.install"));
            ins.setStyle("-fx-font-size: 0.85em;");
            ins.setOnAction(ev -> {
                // The chooser is limited to *.onnx files and is parented to the settings dialog's
                // window so it opens above it.
                javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
                fc.setTitle(Messages.t("settings.ai.detector_install_title"));
                fc.getExtensionFilters().add(
                        new javafx.stage.FileChooser.ExtensionFilter("ONNX model", "*.onnx"));
                File picked = fc.showOpenDialog(dlg.getDialogPane().getScene().getWindow());
                // A cancelled chooser returns null and leaves the row untouched.
                if (picked == null) return;
                try {
                    ModelDownloader.installFrom(picked, e);   // same path as a drop
                    onChanged.run();                          // → installed state
                } catch (Exception ex) {
                    // A failed install leaves the row in its missing state and only reports the
                    // exception message in red beneath the name.
                    subtitle.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                    subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                }
            });
            row.getChildren().add(ins);
        }
        // Installed → Delete (with confirmation — it removes a file).
        if (installed) {
            Button del = new Button(Messages.t("common.delete"));
            del.setStyle("-fx-font-size: 0.85em;");
            del.setOnAction(ev -> {
                // Entries without a download source get an extra warning: after deletion their row
                // has no Download button, so the file can only return through Get, Install or a
                // drop.
                String msg = Messages.t("settings.plugins.remove_confirm", e.filename());
                if (!e.fetchable()) msg += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
                a.setHeaderText(null);
                // Closing the confirmation without choosing a button counts as Cancel through
                // orElse, so only an explicit OK removes the file.
                if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                ModelDownloader.remove(e);
                onChanged.run();
            });
            row.getChildren().add(del);
        }

        // EVERY plugin row accepts a .onnx drag-and-drop on top of the explicit buttons.
        row.setOnDragOver(ev -> {
            // Only drags carrying files are accepted, as COPY; any other drag is consumed without
            // accepting, so the row refuses the drop.
            if (ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY);
                // The highlight appends a second -fx-border-color after the base one; the later
                // declaration applies, giving the accent border while the rest of the base style
                // stays.
                row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                        + " -fx-border-color: #333; -fx-border-width: 1;"
                        + " -fx-border-color: #0a84ff;");   // accent on drag-over
            }
            ev.consume();
        });
        // Leaving the row restores the exact base style string set when the row was built.
        row.setOnDragExited(ev -> row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                + " -fx-border-color: #333; -fx-border-width: 1;"));
        row.setOnDragDropped(ev -> {
            // The border is reset before any other step so the highlight is cleared on every
            // outcome below, success or failure.
            row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                    + " -fx-border-color: #333; -fx-border-width: 1;");
            java.util.List<File> files = ev.getDragboard().getFiles();
            // A null or empty file list reports the drop as not completed and stops without
            // touching the subtitle.
            if (files == null || files.isEmpty()) {
                ev.setDropCompleted(false);
                ev.consume();
                return;
            }
            // Only the first dropped file is used; any further files in the same drag are ignored.
            File f = files.get(0);
            // The extension test lower-cases the name first, so MODEL.ONNX passes; any other type
            // is refused before installFrom is reached.
            if (!f.getName().toLowerCase().endsWith(".onnx")) {
                subtitle.setText(Messages.t("settings.plugins.not_onnx"));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false);
                ev.consume();
                return;
            }
            try {
                // installFrom is the same call the Install button makes; setDropCompleted(true) is
                // only reached when it returns without throwing.
                ModelDownloader.installFrom(f, e);
                ev.setDropCompleted(true);
                onChanged.run();   // → installed state
            } catch (Exception ex) {
                subtitle.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false);
            }
            ev.consume();
        });

        // Tooltip naming the source page and the filename.
        Tooltip.install(row, new Tooltip(Messages.t("settings.plugins.row_tooltip",
                e.sourcePage(), e.filename())));
        return row;
    }

    // ===== Settings dialog =====
    // Tabbed preferences: General, Display, Files, Crop sizes, Playback, AI
    // and Plugins. Each tab is a VBox wrapped in a ScrollPane; values are
    // applied on OK.

    void open() {
        // The window of this dialog later parents the model file chooser and the import folder
        // chooser, and the dialog itself is handed to every plugin row.
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));

        // ---- General ----
        CheckBox showHidden = new CheckBox(Messages.t("settings.show_hidden"));
        showHidden.setSelected(AppPreferences.isShowHidden());
        Label startupLabel = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton lastRadio = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton homeRadio = new RadioButton(Messages.t("settings.startup_home"));
        lastRadio.setToggleGroup(startupGroup);
        homeRadio.setToggleGroup(startupGroup);
        // Only the exact value "home" selects Home; any other stored value falls back to Last, and
        // OK then stores "last".
        String startupVal = AppPreferences.getStartupFolder();
        (("home".equals(startupVal)) ? homeRadio : lastRadio).setSelected(true);
        HBox startupBox = new HBox(16, lastRadio, homeRadio);
        CheckBox showSplash = new CheckBox(Messages.t("settings.show_splash"));
        showSplash.setSelected(AppPreferences.isShowSplash());
        CheckBox gridShowFilenames = new CheckBox(Messages.t("settings.grid_show_filenames"));
        gridShowFilenames.setSelected(AppPreferences.isGridShowFilenames());
        CheckBox checkUpdates = new CheckBox(Messages.t("settings.check_updates"));
        checkUpdates.setSelected(AppPreferences.isCheckUpdates());
        CheckBox rawFullDecode = new CheckBox(Messages.t("settings.raw_full_decode"));
        rawFullDecode.setSelected(AppPreferences.isRawFullDecode());
        rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // Without the RAW decoder the box is forced off and disabled, so OK stores false for this
        // preference even if it was true before.
        if (!com.sytera.cullstack.service.RawDecoder.isAvailable()) {
            rawFullDecode.setSelected(false);              // decoder unavailable
            rawFullDecode.setDisable(true);
            rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }
        CheckBox showIptcEditor = new CheckBox(Messages.t("settings.show_iptc_editor"));
        showIptcEditor.setSelected(AppPreferences.isShowIptcEditor());
        // Disabled state follows the IPTC editor feature gate.
        MainController.bindDisableTo(showIptcEditor, FeatureGate::iptcEditor);
        CheckBox showExifPanel = new CheckBox(Messages.t("settings.show_exif_panel"));
        showExifPanel.setSelected(AppPreferences.isShowExifPanel());

        // Video playback mode: software, hardware (default) or Metal where available.
        ToggleGroup videoModeGroup = new ToggleGroup();
        RadioButton vmSoftware = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton vmHardware = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton vmMetal    = new RadioButton(Messages.t("settings.video_mode_metal"));
        vmSoftware.setToggleGroup(videoModeGroup);
        vmHardware.setToggleGroup(videoModeGroup);
        vmMetal.setToggleGroup(videoModeGroup);
        vmSoftware.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        vmHardware.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        vmMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // Metal availability is read once per dialog; it decides both whether that radio is
        // enabled and how a stored "metal" value is shown.
        boolean metalUsable = com.sytera.cullstack.ui.MetalVideoSurface.isAvailable();
        if (!metalUsable) {
            vmMetal.setDisable(true);
            vmMetal.setTooltip(new Tooltip(
                    Messages.t("settings.video_mode_metal_unavailable")));
        }
        // A stored "metal" on a machine without Metal shows Hardware, so OK writes "hardware"
        // back; any unknown stored value also shows Hardware.
        switch (AppPreferences.getVideoMode()) {
            case "software" -> vmSoftware.setSelected(true);
            case "metal"    -> { if (metalUsable) vmMetal.setSelected(true);
                                 else vmHardware.setSelected(true); /* stale pref → hardware */ }
            default         -> vmHardware.setSelected(true);
        }
        Label videoModeLabel = new Label(Messages.t("settings.video_mode"));
        VBox videoModeBox = new VBox(4, videoModeLabel, vmSoftware, vmHardware, vmMetal);
        ComboBox<String> subFont = new ComboBox<>();
        // Every font family JavaFX reports is offered, and the stored family becomes the initial
        // value.
        subFont.getItems().addAll(javafx.scene.text.Font.getFamilies());
        subFont.setValue(AppPreferences.getSubtitleFontFamily());
        subFont.setVisibleRowCount(12);
        // The size slider runs 12 to 48; the label shows the rounded value and OK stores the same
        // rounding, so 17.6 shows and saves as 18.
        Slider subSize = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subSize.setMajorTickUnit(6);
        subSize.setBlockIncrement(1);
        subSize.setPrefWidth(180);
        Label subSizeVal = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subSize.valueProperty().addListener((o, ov, nv) ->
                subSizeVal.setText(String.valueOf((int) Math.round(nv.doubleValue()))));
        ColorPicker subColor = new ColorPicker(Color.web(AppPreferences.getSubtitleTextColor()));
        CheckBox subBannerOn = new CheckBox(Messages.t("settings.subtitles.background"));
        subBannerOn.setSelected(AppPreferences.isSubtitleBannerEnabled());
        ColorPicker subBannerColor = new ColorPicker(
                Color.web(AppPreferences.getSubtitleBannerColor()));
        // Opacity is a 0 to 100 percent value; both the label and the stored value are rounded to
        // whole percent.
        Slider subBannerOpacity = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subBannerOpacity.setMajorTickUnit(25);
        subBannerOpacity.setBlockIncrement(5);
        subBannerOpacity.setPrefWidth(180);
        Label subBannerOpacityVal = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subBannerOpacity.valueProperty().addListener((o, ov, nv) ->
                subBannerOpacityVal.setText(((int) Math.round(nv.doubleValue())) + "%"));
        // Both banner controls are bound to the checkbox, so they are disabled whenever the
        // background is off; their values are still saved on OK.
        subBannerColor.disableProperty().bind(subBannerOn.selectedProperty().not());
        subBannerOpacity.disableProperty().bind(subBannerOn.selectedProperty().not());
        // Color → hex helper for persisting the picker's value.
        java.util.function.Function<Color, String> hex = c -> String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
        // The subtitle controls are their own "Subtitles" section on the Playback tab.
        Label subTitle = new Label(Messages.t("settings.subtitles"));
        subTitle.setStyle("-fx-font-weight: bold;");
        GridPane subPanel = new GridPane();
        subPanel.setHgap(8); subPanel.setVgap(6);
        subPanel.addRow(0, new Label(Messages.t("settings.subtitles.font")), subFont);
        subPanel.addRow(1, new Label(Messages.t("settings.subtitles.size")),
                new HBox(8, subSize, subSizeVal));
        subPanel.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subColor);
        // The checkbox spans both grid columns in row 3, directly above the two banner rows it
        // controls.
        subPanel.add(subBannerOn, 0, 3, 2, 1);
        subPanel.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subBannerColor);
        subPanel.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")),
                new HBox(8, subBannerOpacity, subBannerOpacityVal));
        VBox subPanelBox = new VBox(4, subTitle, subPanel);
        CheckBox stackDefaultExpanded = new CheckBox(Messages.t("settings.stack_default_expanded"));
        stackDefaultExpanded.setSelected(AppPreferences.isStackDefaultExpanded());
        stackDefaultExpanded.setTooltip(new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));
        CheckBox nonDestructiveEdit = new CheckBox(Messages.t("settings.nondestructive_edit"));
        nonDestructiveEdit.setSelected(AppPreferences.isNonDestructiveEdit());
        nonDestructiveEdit.setTooltip(new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));
        CheckBox useDotDot = new CheckBox(Messages.t("settings.dotdot_parent"));
        useDotDot.setSelected(AppPreferences.isUseDotDotParent());
        useDotDot.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));
        // Global default folder sort, stored as a SortField name.
        Label sortLabel = new Label(Messages.t("settings.default_sort"));
        ComboBox<SortField> defaultSort =
                new ComboBox<>();
        // The combo holds every SortField constant and shows each by its label(); the combo is not
        // editable, so fromString is never needed and returns null.
        defaultSort.getItems().addAll(SortField.values());
        defaultSort.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(SortField s) {
                return s == null ? "" : s.label();
            }
            @Override public SortField fromString(String s) { return null; }
        });
        // valueOf throws IllegalArgumentException for a stored name that matches no constant; that
        // case falls back to NAME, which OK then saves.
        try {
            defaultSort.setValue(SortField.valueOf(
                    AppPreferences.getDefaultSortField()));
        } catch (IllegalArgumentException ex) {
            defaultSort.setValue(SortField.NAME);
        }
        ToggleGroup defaultSortDir = new ToggleGroup();
        RadioButton sortAsc = new RadioButton(Messages.t("settings.sort_asc"));
        RadioButton sortDesc = new RadioButton(Messages.t("settings.sort_desc"));
        sortAsc.setToggleGroup(defaultSortDir);
        sortDesc.setToggleGroup(defaultSortDir);
        (AppPreferences.getDefaultSortAsc() ? sortAsc : sortDesc).setSelected(true);
        Button clearFolderSorts = new Button(Messages.t("settings.clear_folder_sorts"));
        // Clearing per-folder sorts happens as soon as it is confirmed, not on OK, and a later
        // Cancel does not undo it.
        clearFolderSorts.setOnAction(e -> {
            Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_folder_sorts_confirm"),
                    ButtonType.OK, ButtonType.CANCEL);
            a.setHeaderText(null);
            a.showAndWait().ifPresent(bt -> {
                if (bt == ButtonType.OK) {
                    com.sytera.cullstack.service.RatingsStore.get().clearAllFolderSort();
                    mc.showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
                }
            });
        });
        // Slideshow — seconds between auto-advanced frames.
        Label slideshowLabel = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowInterval = new ComboBox<>();
        // Only these five intervals are offered; a stored value outside them, such as 7, shows as
        // 5 and OK then writes 5 over it.
        slideshowInterval.getItems().addAll(3, 5, 10, 30, 60);
        slideshowInterval.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer s) {
                return s == null ? "" : Messages.t("settings.slideshow_seconds", s);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentInterval = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowInterval.getItems().contains(currentInterval)) {
            slideshowInterval.setValue(currentInterval);
        } else {
            slideshowInterval.setValue(5);
        }
        // Scrub step, in seconds.
        Label scrubLabel = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubStep = new ComboBox<>();
        // Same pattern as the slideshow list and reusing its seconds label: an unlisted stored
        // step, for example 4, is shown and later saved as 5.
        scrubStep.getItems().addAll(1, 2, 3, 5, 10, 30);
        scrubStep.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer s) {
                return s == null ? "" : Messages.t("settings.slideshow_seconds", s);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentScrub = AppPreferences.getScrubStepSeconds();
        if (scrubStep.getItems().contains(currentScrub)) {
            scrubStep.setValue(currentScrub);
        } else {
            scrubStep.setValue(5);
        }
        // Convert defaults: format (HEIC only where the decoder is available) and quality.
        Label convertFormatLabel = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormat = new ComboBox<>();
        // webp is always offered and heic only where its decoder reports available; the converter
        // shows values upper-case and turns typed text back to lower-case.
        convertFormat.getItems().addAll("jpg", "png");
        convertFormat.getItems().add("webp");
        if (com.sytera.cullstack.service.HeicDecoder.isAvailable()) {
            convertFormat.getItems().add("heic");
        }
        convertFormat.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String s) { return s == null ? "" : s.toUpperCase(); }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormat.setValue(AppPreferences.getConvertFormat());
        Label convertQualityLabel = new Label(Messages.t("settings.convert_quality"));
        // Quality spans 60 to 100; a major unit of 10 with nine minor ticks puts a tick on every
        // whole number, so snapping keeps the value integral, e.g. a drag to 87.4 settles on 87.
        Slider convertQuality = new Slider(60, 100, AppPreferences.getConvertQuality());
        convertQuality.setBlockIncrement(1);
        convertQuality.setMajorTickUnit(10);
        convertQuality.setMinorTickCount(9);
        convertQuality.setSnapToTicks(true);
        convertQuality.setPrefWidth(180);
        Label convertQualityVal = new Label(AppPreferences.getConvertQuality() + "%");
        convertQualityVal.setMinWidth(40);
        convertQuality.valueProperty().addListener((o, ov, nv) ->
                convertQualityVal.setText(nv.intValue() + "%"));
        convertQuality.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        // ---- Files ----
        // Default extension lists — user can prune.
        final String DEFAULT_IMG_EXTS =
                "jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,"
              + "cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f";
        final String DEFAULT_VID_EXTS =
                "mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp";

        Label imgExt = new Label(Messages.t("settings.image_extensions"));
        // The fields start from the stored lists; on OK the text is trimmed and saved as typed,
        // with no parsing or checking here.
        TextField imgExtField = new TextField(AppPreferences.getAllowedImageExtensions());
        imgExtField.setPrefColumnCount(40);
        Label vidExt = new Label(Messages.t("settings.video_extensions"));
        TextField vidExtField = new TextField(AppPreferences.getAllowedVideoExtensions());
        vidExtField.setPrefColumnCount(40);
        Label extHint = new Label(Messages.t("settings.extensions_hint"));
        extHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button resetExts = new Button(Messages.t("settings.reset_defaults"));
        // Reset only rewrites the two fields; nothing is stored until OK, so Cancel keeps the
        // previous lists.
        resetExts.setOnAction(e -> {
            imgExtField.setText(DEFAULT_IMG_EXTS);
            vidExtField.setText(DEFAULT_VID_EXTS);
        });

        Label clearCacheLabel = new Label(Messages.t("settings.clear_cache"));
        ComboBox<String> clearCacheSubtree = new ComboBox<>();
        clearCacheSubtree.getItems().addAll(
                Messages.t("settings.clear_cache.all"),
                "mobile", "webdav", "sftp",
                "dropbox", "onedrive", "photos", "thumbs", "embeddings");
        // The first item is the localized all entry; the rest are raw subtree names passed
        // unchanged to clearCacheSubtree.
        clearCacheSubtree.setValue(clearCacheSubtree.getItems().get(0));
        Button clearCacheBtn = new Button(Messages.t("settings.clear_cache_btn"));
        clearCacheBtn.setOnAction(e -> {
            // The choice is read before the confirmation, so the same value names the subtree in
            // the prompt, the wipe and the final status message.
            String choice = clearCacheSubtree.getValue();
            // All is detected by comparing against the localized string, which matches because
            // both come from the same Messages lookup.
            String allOpt = Messages.t("settings.clear_cache.all");
            Alert a = Dialogs.ownedAlert(
                    Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_cache_confirm", choice),
                    ButtonType.OK, ButtonType.CANCEL);
            a.setHeaderText(null);
            a.showAndWait().ifPresent(bt -> {
                if (bt != ButtonType.OK) return;
                // Cache wipes can be slow — run them off the FX thread and
                // report a count when done.
                mc.executor.submit(() -> {
                    int count;
                    if (choice.equals(allOpt)) {
                        // Either branch returns a count of removed items, copied into a final
                        // local so the FX-thread status message can use it.
                        count = clearAllCaches();
                    } else {
                        count = clearCacheSubtree(choice);
                    }
                    final int finalCount = count;
                    Platform.runLater(() ->
                            mc.showStatusMessage(Messages.t(
                                    "settings.clear_cache_done", finalCount, choice)));
                });
            });
        });
        HBox clearCacheRow = new HBox(8, clearCacheSubtree, clearCacheBtn);

        Label cacheMaxLabel = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxCombo = new ComboBox<>();
        cacheMaxCombo.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer i) {
                if (i == null) return "";
                return i == 0
                        ? Messages.t("settings.cache_max.unlimited")
                        : Messages.t("settings.cache_max.gb", i);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int curCap = AppPreferences.getCacheMaxGB();
        // Unlike the fixed interval lists, an unlisted stored cap is inserted at the top and
        // selected, so OK keeps it rather than replacing it; 0 is shown as unlimited.
        if (!cacheMaxCombo.getItems().contains(curCap)) cacheMaxCombo.getItems().add(0, curCap);
        cacheMaxCombo.setValue(curCap);
        // Current cache size in GB with 2dp, computed off the FX thread and
        // patched into the label once it lands.
        Label cacheCurrentLabel = new Label(
                Messages.t("settings.cache_current.loading"));
        cacheCurrentLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Sizing the cache runs on the executor and patches the label later; 1610612736 bytes
        // gives 1610612736 / 1073741824 = "1.50".
        mc.executor.submit(() -> {
            long sum = CacheEvictor.currentSizeBytes();
            double gb = sum / (1024d * 1024d * 1024d);
            String text = Messages.t("settings.cache_current",
                    String.format("%.2f", gb));
            Platform.runLater(() -> cacheCurrentLabel.setText(text));
        });
        HBox cacheMaxRow = new HBox(8, cacheMaxCombo, cacheCurrentLabel);
        cacheMaxRow.setAlignment(Pos.CENTER_LEFT);

        // ---- Video snapshot ----
        Label snapFormatLabel = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> snapFormat = new ComboBox<>();
        snapFormat.getItems().addAll("png", "jpg");
        snapFormat.setValue(AppPreferences.getVideoSnapshotFormat());

        // ---- Conflict policy ----
        Label conflictLabel = new Label(Messages.t("settings.conflict_policy"));
        // Keys and labels are parallel arrays, index i in one matching index i in the other, so
        // the combo shows labels while the preference stores keys.
        String[] confKeys = {"ask", "keepBoth", "overwrite", "skip"};
        String[] confLabels = {
            Messages.t("settings.conflict_ask"),
            Messages.t("settings.conflict_keep_both"),
            Messages.t("settings.conflict_overwrite"),
            Messages.t("settings.conflict_skip")
        };
        ComboBox<String> conflictPolicy = new ComboBox<>();
        conflictPolicy.getItems().addAll(confLabels);
        String curConf = AppPreferences.getConflictPolicy();
        for (int ki = 0; ki < confKeys.length; ki++) {
            if (confKeys[ki].equals(curConf)) { conflictPolicy.setValue(confLabels[ki]); break; }
        }
        // A stored key not found above leaves the combo empty, so the first label (ask) is chosen
        // instead.
        if (conflictPolicy.getValue() == null) conflictPolicy.setValue(confLabels[0]);

        Label deletePolicyLabel = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup deletePolicyGroup = new ToggleGroup();
        RadioButton deleteTrash = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton deletePerm = new RadioButton(Messages.t("settings.delete_permanent"));
        deleteTrash.setToggleGroup(deletePolicyGroup);
        deletePerm.setToggleGroup(deletePolicyGroup);
        (AppPreferences.isPermanentDelete() ? deletePerm : deleteTrash).setSelected(true);
        HBox deletePolicyBox = new HBox(16, deleteTrash, deletePerm);

        // ---- Mobile import folder: Browse picks a folder (starting at the
        // current one, else ~/Pictures); Clear resets the field to blank. ----
        Label importLabel = new Label(Messages.t("settings.mobile_import_folder"));
        TextField importField = new TextField(AppPreferences.getMobileImportDirectory());
        importField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        importField.setPrefColumnCount(40);
        Button importBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        importBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            // The chooser starts in the field's folder when that path is an existing directory,
            // else in Pictures under the user's home when that exists, else at the platform
            // default.
            String initial = importField.getText();
            if (initial != null && !initial.isEmpty()
                    && new File(initial).isDirectory()) {
                chooser.setInitialDirectory(new File(initial));
            } else {
                File pictures = new File(System.getProperty("user.home"), "Pictures");
                if (pictures.isDirectory()) chooser.setInitialDirectory(pictures);
            }
            File chosen = chooser.showDialog(dlg.getDialogPane().getScene().getWindow());
            if (chosen != null) importField.setText(chosen.getAbsolutePath());
        });
        Button importClear = new Button(Messages.t("settings.mobile_import_clear"));
        // Clear only empties the field; OK then stores the empty string.
        importClear.setOnAction(e -> importField.setText(""));
        HBox importRow = new HBox(8, importField, importBrowse, importClear);
        HBox.setHgrow(importField, Priority.ALWAYS);

        // ---- Language picker ----
        Label langLabel = new Label(Messages.t("settings.language"));
        ComboBox<String> langCombo = new ComboBox<>();
        // Every supported language code is listed and shown through its own language.name.<code>
        // key.
        langCombo.getItems().addAll(com.sytera.cullstack.util.Messages.SUPPORTED_LANGS);
        langCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" :
                        com.sytera.cullstack.util.Messages.t("language.name." + code);
            }
            @Override public String fromString(String s) { return s; }
        });
        // An active language missing from the supported list displays as en; OK then sees en as a
        // change, sets it and offers a restart.
        String activeCode = com.sytera.cullstack.util.Messages.activeLanguage();
        if (com.sytera.cullstack.util.Messages.SUPPORTED_LANGS.contains(activeCode)) {
            langCombo.setValue(activeCode);
        } else {
            langCombo.setValue("en");
        }

        // ---- Theme picker — applied on OK ----
        Label themeLabel = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> themeCombo = new ComboBox<>();
        // Theme names are fixed here and shown through settings.theme_style.<name> keys; OK
        // restyles only when this or the dark flag differs from the stored value.
        themeCombo.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
        themeCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String s) {
                return s == null ? "" : Messages.t("settings.theme_style." + s);
            }
            @Override public String fromString(String s) { return s; }
        });
        themeCombo.setValue(AppPreferences.getThemeStyle());

        // Light/dark switch, applied on OK.
        CheckBox darkModeBox = new CheckBox(Messages.t("settings.dark_mode"));
        darkModeBox.setSelected(AppPreferences.isDarkMode());
        darkModeBox.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        // ---- Crop custom sizes — add/edit dialog ----
        Label cropHelpLabel = new Label(Messages.t("settings.crop_sizes"));
        // Each row is a three-element array {name, width, height} of strings, with sizes in
        // pixels; the three columns read indexes 0, 1 and 2.
        TableView<String[]> sizesTable = new TableView<>();
        TableColumn<String[], String> nameCol = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> wCol    = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> hCol    = new TableColumn<>(Messages.t("settings.crop_col_height"));
        nameCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue()[0]));
        wCol.setCellValueFactory(c    -> new javafx.beans.property.SimpleStringProperty(c.getValue()[1]));
        hCol.setCellValueFactory(c    -> new javafx.beans.property.SimpleStringProperty(c.getValue()[2]));
        nameCol.setPrefWidth(260);
        wCol.setPrefWidth(110);
        hCol.setPrefWidth(110);
        sizesTable.getColumns().setAll(List.of(nameCol, wCol, hCol));
        sizesTable.setPrefHeight(150);
        sizesTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        sizesTable.setPlaceholder(new Label(
                Messages.t("settings.crop_placeholder")));
        Button addSizeBtn = new Button(Messages.t("common.add"));
        Button editSizeBtn = new Button(Messages.t("common.edit"));
        Button removeSizeBtn = new Button(Messages.t("common.remove"));
        // Edit and Remove are bound to the selection and disabled while nothing is selected; their
        // handlers still guard against index -1.
        editSizeBtn.disableProperty().bind(
                sizesTable.getSelectionModel().selectedItemProperty().isNull());
        removeSizeBtn.disableProperty().bind(
                sizesTable.getSelectionModel().selectedItemProperty().isNull());
        addSizeBtn.setOnAction(e -> {
            // Add appends only when the dialog returns a row, since cancel and invalid input both
            // return null; table edits stay in memory until OK stores the whole list.
            String[] row = showCropPresetDialog(null);
            if (row != null) sizesTable.getItems().add(row);
        });
        editSizeBtn.setOnAction(e -> {
            int idx = sizesTable.getSelectionModel().getSelectedIndex();
            if (idx < 0) return;
            String[] cur = sizesTable.getItems().get(idx);
            String[] edited = showCropPresetDialog(cur);
            // Edit replaces the row at the same index, so the preset keeps its place in the list.
            if (edited != null) sizesTable.getItems().set(idx, edited);
        });
        removeSizeBtn.setOnAction(e -> {
            int idx = sizesTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0) sizesTable.getItems().remove(idx);
        });
        HBox cropBtns = new HBox(8, addSizeBtn, editSizeBtn, removeSizeBtn);

        // ---- Build the tabbed layout. ----
        TabPane tabs = new TabPane();
        // Tabs cannot be closed, so all seven stay for the life of the dialog.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // General holds language, startup folder and three app-level toggles; the remaining
        // controls built above are placed on Display and Files below.
        VBox generalBox = new VBox(10,
                langLabel, langCombo, new Separator(),
                startupLabel, startupBox, new Separator(),
                showHidden, showSplash, checkUpdates);
        generalBox.setPadding(new Insets(16));

        // ---- Media filter ----
        Label mediaFilterLabel = new Label(Messages.t("settings.media_filter"));
        ToggleGroup mediaFilterGroup = new ToggleGroup();
        RadioButton mfBoth = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton mfImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton mfVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        mfBoth.setToggleGroup(mediaFilterGroup);
        mfImages.setToggleGroup(mediaFilterGroup);
        mfVideos.setToggleGroup(mediaFilterGroup);
        // Only "images" and "videos" select their radios; anything else shows Both, and OK then
        // stores "both".
        switch (AppPreferences.getMediaFilterMode()) {
            case "images" -> mfImages.setSelected(true);
            case "videos" -> mfVideos.setSelected(true);
            default       -> mfBoth.setSelected(true);
        }
        HBox mediaFilterBox = new HBox(16, mfBoth, mfImages, mfVideos);

        // ---- UI font size — applied live while the slider moves ----
        Label uiFontLabel = new Label(Messages.t("settings.ui_font_size"));
        // Range 10 to 24 px; a major unit of 2 with one minor tick marks every whole pixel, so
        // snapping gives integral sizes.
        Slider uiFontSlider = new Slider(10, 24, AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontVal = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontVal.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
        // Unlike the other controls, the font size is stored and applied on every slider change
        // while the dialog is open, and pressing Cancel leaves the last value in place.
        uiFontSlider.valueProperty().addListener((o, ov, nv) -> {
            int px = nv.intValue();
            uiFontVal.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            mc.applyUiFontSize();
        });

        // ---- Network-share thumbnails ----
        Label networkThumbsLabel = new Label(Messages.t("settings.network_thumbs.label"));
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsBox = new ComboBox<>();
        networkThumbsBox.getItems().addAll(
                AppPreferences.NetworkThumbnails.BOTH,
                AppPreferences.NetworkThumbnails.PHOTOS_ONLY,
                AppPreferences.NetworkThumbnails.OFF);
        // The switch in the converter covers all three constants, so every offered choice gets a
        // label.
        networkThumbsBox.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsBox.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(AppPreferences.NetworkThumbnails t) {
                if (t == null) return "";
                return switch (t) {
                    case BOTH -> Messages.t("settings.network_thumbs.both");
                    case PHOTOS_ONLY -> Messages.t("settings.network_thumbs.photos");
                    case OFF -> Messages.t("settings.network_thumbs.off");
                };
            }
            @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        networkThumbsLabel.setTooltip(networkThumbsTip);
        networkThumbsBox.setTooltip(networkThumbsTip);
        HBox networkThumbsRow = new HBox(8, networkThumbsLabel, networkThumbsBox);
        networkThumbsRow.setAlignment(Pos.CENTER_LEFT);

        // The order of children here is the on-screen order of the Display tab, top to bottom.
        VBox displayBox = new VBox(10,
                themeLabel, themeCombo, darkModeBox,
                new HBox(8, uiFontLabel, uiFontSlider, uiFontVal), new Separator(),
                mediaFilterLabel, mediaFilterBox, new Separator(),
                gridShowFilenames, showIptcEditor, showExifPanel, stackDefaultExpanded,
                nonDestructiveEdit, useDotDot, networkThumbsRow, rawFullDecode, new Separator(),
                new HBox(8, slideshowLabel, slideshowInterval),
                new HBox(8, scrubLabel, scrubStep),
                new HBox(8, convertFormatLabel, convertFormat),
                new HBox(8, convertQualityLabel, convertQuality, convertQualityVal),
                new Separator(),
                new HBox(8, sortLabel, defaultSort, sortAsc, sortDesc), clearFolderSorts);
        displayBox.setPadding(new Insets(16));

        // Files groups the extension lists, cache cap and wipe, snapshot format, conflict and
        // delete policies, and the mobile import folder.
        VBox filesBox = new VBox(10,
                imgExt, imgExtField, vidExt, vidExtField, extHint, resetExts, new Separator(),
                cacheMaxLabel, cacheMaxRow, clearCacheLabel, clearCacheRow, new Separator(),
                snapFormatLabel, snapFormat, new Separator(),
                conflictLabel, conflictPolicy, new Separator(),
                deletePolicyLabel, deletePolicyBox, new Separator(),
                importLabel, importRow);
        filesBox.setPadding(new Insets(16));

        VBox cropBox = new VBox(10, cropHelpLabel, sizesTable, cropBtns);
        cropBox.setPadding(new Insets(16));
        // The crop table is the only child allowed to grow vertically, so extra height goes to the
        // list rather than the buttons.
        VBox.setVgrow(sizesTable, Priority.ALWAYS);

        VBox playbackBox = new VBox(10, videoModeBox, new Separator(), subPanelBox);
        playbackBox.setPadding(new Insets(16));

        // ---- AI ----
        CheckBox aiEnabledBox = new CheckBox(Messages.t("settings.ai.enabled"));
        aiEnabledBox.setSelected(AppPreferences.isAIEnabled());
        CheckBox aiNeuralEngineBox = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        aiNeuralEngineBox.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Support is read once; the binding below disables the box whenever AI is off or support
        // is missing and takes over from the setDisable call made first.
        boolean neuralUsable = AIService.canUseNeuralEngine();
        aiNeuralEngineBox.setDisable(!neuralUsable);
        aiNeuralEngineBox.disableProperty().addListener((o, ov, nv) -> { });
        aiNeuralEngineBox.disableProperty().bind(
                aiEnabledBox.selectedProperty().not().or(new SimpleBooleanProperty(!neuralUsable)));

        // Calibration details are shown only on Intel Macs.
        boolean showAdvanced = AIService.PLATFORM == AIService.Platform.APPLE_INTEL;
        Separator advancedSep = new Separator();
        Label advancedLabel = new Label(Messages.t("settings.ai.advanced"));
        advancedLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        Label graphicsLabel = new Label();
        graphicsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        graphicsLabel.setWrapText(true);
        // The graphics summary is fetched in the background; an empty summary leaves the label
        // blank rather than filling an empty template.
        mc.executor.submit(() -> {
            String summary = AIService.graphicsSummary();
            if (!summary.isEmpty()) {
                Platform.runLater(() -> graphicsLabel.setText(Messages.t("settings.ai.graphics", summary)));
            }
        });
        Label tuneStatusLabel = new Label();
        tuneStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        tuneStatusLabel.setWrapText(true);
        // Maps model filenames from the calibration status to display keys; an unlisted filename
        // is shown as the raw name.
        Map<String, String> modelNameKeys = Map.of(
                "face_yunet.onnx", "settings.ai.model.face",
                "person_detect.onnx", "settings.ai.model.person",
                "nsfw.onnx", "settings.ai.model.nsfw",
                "eye_state.onnx", "settings.ai.model.eyes",
                "ai-detector.onnx", "settings.ai.model.aigen",
                "clip_image.onnx", "settings.ai.model.clip");
        Runnable refreshTuneStatus = () -> {
            // When the third count is zero the untuned text is shown; otherwise the first two
            // counts fill the status line and each model gets a bullet reading GPU when its device
            // is "gpu" and CPU for any other value.
            int[] counts = AICalibration.calibratedCounts();
            if (counts[2] == 0) {
                tuneStatusLabel.setText(Messages.t("settings.ai.tune_untuned"));
                return;
            }
            StringBuilder sb = new StringBuilder(Messages.t("settings.ai.tune_status", counts[0], counts[1]));
            for (String[] status : AICalibration.modelStatus()) {
                String key = modelNameKeys.get(status[0]);
                String name = key != null ? Messages.t(key) : status[0];
                String device = "gpu".equals(status[1]) ? "GPU" : "CPU";
                sb.append("\n   • ").append(name).append(" — ").append(device);
            }
            tuneStatusLabel.setText(sb.toString());
        };
        refreshTuneStatus.run();
        Button tuneButton = new Button(Messages.t("settings.ai.tune"));
        // Tune follows the AI checkbox: disabled while AI is off, enabled again when it is ticked.
        tuneButton.setDisable(!aiEnabledBox.isSelected());
        aiEnabledBox.selectedProperty().addListener((o, ov, nv) -> tuneButton.setDisable(!nv));
        tuneButton.setOnAction(e -> {
            // Disabled during the run so only one calibration is submitted; when it finishes it is
            // enabled again only if AI is still ticked.
            tuneButton.setDisable(true);
            tuneStatusLabel.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                String failed = null;
                try {
                    // The status line is re-read on the FX thread below; a failure is then shown
                    // over it.
                    AICalibration.retune();
                } catch (Throwable t) {
                    // Any throwable, errors included, is caught and its toString replaces the
                    // status line once the refresh has run.
                    failed = String.valueOf(t);
                }
                final String err = failed;
                Platform.runLater(() -> {
                    refreshTuneStatus.run();
                    if (err != null) tuneStatusLabel.setText(err);
                    tuneButton.setDisable(!aiEnabledBox.isSelected());
                });
            });
        });
        Label tuneHint = new Label(Messages.t("settings.ai.tune_hint"));
        tuneHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        tuneHint.setWrapText(true);
        // Visibility and managed flags are set together on all six advanced nodes, so hidden ones
        // leave no gap in the AI tab.
        for (Node n : new Node[]{advancedSep, advancedLabel, graphicsLabel, tuneStatusLabel, tuneButton, tuneHint}) {
            n.setVisible(showAdvanced);
            n.setManaged(showAdvanced);
        }

        Label platformLabel = new Label(Messages.t("settings.ai.platform", AIService.PLATFORM.name()));
        platformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label aiStatusLabel = new Label(AIService.statusLine());
        aiStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button testButton = new Button(Messages.t("settings.ai.test"));
        // The smoke test runs on the executor; its boolean picks an information or error alert,
        // which is built and shown on the FX thread.
        testButton.setOnAction(e -> mc.executor.submit(() -> {
            boolean ok = AIService.smokeTest();
            String msg = ok ? Messages.t("settings.ai.test_ok") : Messages.t("settings.ai.test_failed");
            Platform.runLater(() -> {
                Alert a = Dialogs.ownedAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                a.setHeaderText(null);
                a.showAndWait();
            });
        }));
        Label privacyNote = new Label(Messages.t("settings.ai.privacy_note"));
        privacyNote.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        privacyNote.setWrapText(true);

        // CLIP encoder variant + download.
        Label clipVariantLabel = new Label(Messages.t("settings.ai.clip_variant"));
        ComboBox<String> clipVariantCombo = new ComboBox<>();
        clipVariantCombo.getItems().addAll("b32", "l14");
        clipVariantCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String s) {
                if (s == null) return "";
                return "b32".equals(s)
                        ? Messages.t("settings.ai.clip_variant.b32")
                        : Messages.t("settings.ai.clip_variant.l14");
            }
            @Override public String fromString(String s) { return null; }
        });
        clipVariantCombo.setValue(AppPreferences.getClipVariant());
        Label clipStatusLabel = new Label("");
        clipStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button clipDownloadButton = new Button(Messages.t("settings.ai.clip_download"));
        clipDownloadButton.setOnAction(e -> {
            String chosen = clipVariantCombo.getValue();
            // A missing selection falls back to the b32 variant for this download.
            String variant = chosen == null ? "b32" : chosen;
            clipDownloadButton.setDisable(true);
            clipStatusLabel.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    // After a successful fetch the embedding and face-count caches are wiped and
                    // CLIPService is reset; the variant preference itself is only written on OK.
                    CLIPDownloader.download(variant, (name, done, total) -> Platform.runLater(() -> {
                        String progress = total > 0
                                ? String.format("%.0f%%", 100.0 * done / total)
                                : String.format("%.1f MB", done / 1048576.0);
                        clipStatusLabel.setText(Messages.t("settings.ai.clip_download_progress", name, progress));
                    }), null);
                    EmbeddingCache.clearAll();
                    FaceCountCache.clearAll();
                    CLIPService.reset();
                    Platform.runLater(() -> {
                        clipStatusLabel.setText(Messages.t("settings.ai.clip_download_done"));
                        clipDownloadButton.setDisable(false);
                    });
                } catch (Throwable t) {
                    Platform.runLater(() -> {
                        // On failure the button is re-enabled and the message shown; the cache
                        // clears sit after the download inside the try, so a failed download skips
                        // them.
                        clipStatusLabel.setText(Messages.t("settings.ai.clip_download_failed", t.getMessage()));
                        clipDownloadButton.setDisable(false);
                    });
                }
            });
        });
        HBox clipRow = new HBox(8, clipVariantCombo, clipDownloadButton);
        clipRow.setAlignment(Pos.CENTER_LEFT);

        // Missing-models summary + "download all".
        Label modelsStatusLabel = new Label("");
        modelsStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsStatusLabel.setWrapText(true);
        Button modelsDownloadButton = new Button(Messages.t("settings.ai.models_download"));
        Runnable refreshModelsStatus = () -> {
            // The summary gives the number of missing models and their summed size in whole MB,
            // e.g. 41943040 + 115343360 bytes prints "150"; with none missing the button is
            // disabled.
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) {
                modelsStatusLabel.setText(Messages.t("settings.ai.models_all_installed"));
                modelsDownloadButton.setDisable(true);
            } else {
                long total = 0L;
                for (ModelDownloader.Entry entry : missing) {
                    total += entry.bytes();
                }
                modelsStatusLabel.setText(Messages.t("settings.ai.models_missing", missing.size(),
                        String.format("%.0f", total / 1048576.0)));
                modelsDownloadButton.setDisable(false);
            }
        };
        refreshModelsStatus.run();
        modelsDownloadButton.setOnAction(e -> {
            // The missing list is re-read at click time, not taken from the last summary, and that
            // same list is what is downloaded after OK.
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) return;
            StringBuilder sb = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
            // The confirmation names each model with its source page, licence and size to one
            // decimal MB before anything is fetched.
            for (ModelDownloader.Entry entry : missing) {
                sb.append("\n\n").append(Messages.t(entry.featureKey()))
                        .append("\n   ").append(entry.sourcePage())
                        .append("\n   ").append(entry.licence()).append(", ")
                        .append(String.format("%.1f MB", entry.bytes() / 1048576.0));
            }
            Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, sb.toString(),
                    ButtonType.OK, ButtonType.CANCEL);
            a.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            a.getDialogPane().setPrefWidth(560);
            if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            modelsDownloadButton.setDisable(true);
            mc.executor.submit(() -> {
                int installedCount = 0;
                String lastFailure = null;
                // Models are fetched one after another on a single worker; a failure is recorded
                // and the loop continues, so one bad entry does not stop the rest.
                for (ModelDownloader.Entry entry : missing) {
                    try {
                        ModelDownloader.download(entry, (name, got, total) -> Platform.runLater(() -> {
                            String progress = total > 0
                                    ? String.format("%.0f%%", 100.0 * got / total)
                                    : String.format("%.1f MB", got / 1048576.0);
                            modelsStatusLabel.setText(Messages.t("settings.ai.models_progress", name, progress));
                        }));
                        installedCount++;
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        // Only the most recent failure is kept for the final summary; earlier
                        // failures appear only briefly in the progress label.
                        lastFailure = Messages.t("settings.ai.models_failed", entry.filename(), msg);
                        Platform.runLater(() -> modelsStatusLabel.setText(
                                Messages.t("settings.ai.models_failed", entry.filename(), msg)));
                    }
                }
                final int doneCount = installedCount;
                final String failure = lastFailure;
                Platform.runLater(() -> {
                    // The refresh re-queries what is missing and re-enables the button if anything
                    // remains. A "done" message (if at least one model installed) and the last
                    // failure are then shown over the summary.
                    refreshModelsStatus.run();
                    // With two installed and one failed the label ends as the done message for 2,
                    // a newline, then that failure; with none installed only the failure shows.
                    String outcome = doneCount > 0
                            ? Messages.t("settings.ai.models_done", doneCount) : null;
                    if (failure != null) outcome = outcome == null ? failure : outcome + "\n" + failure;
                    if (outcome != null) modelsStatusLabel.setText(outcome);
                });
            });
        });
        new HBox(8, modelsDownloadButton).setAlignment(Pos.CENTER_LEFT);

        // Semantic search threshold (slider in pct, shown as 0…1).
        Label clipThresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
        // The threshold is kept in percent from 5 to 50 and shown as a fraction; the listener
        // rounds first, so 22.6 shows "0.23", matching the rounding OK stores.
        Slider clipSimilaritySlider = new Slider(5, 50, AppPreferences.getClipSimilarityThresholdPct());
        clipSimilaritySlider.setShowTickLabels(true);
        clipSimilaritySlider.setShowTickMarks(true);
        clipSimilaritySlider.setMajorTickUnit(5);
        clipSimilaritySlider.setMinorTickCount(4);
        clipSimilaritySlider.setSnapToTicks(false);
        clipSimilaritySlider.setPrefWidth(280);
        Label clipThresholdVal = new Label(String.format("%.2f",
                AppPreferences.getClipSimilarityThresholdPct() / 100.0));
        clipThresholdVal.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo';");
        clipSimilaritySlider.valueProperty().addListener((o, ov, nv) ->
                clipThresholdVal.setText(String.format("%.2f", Math.round(nv.doubleValue()) / 100.0)));
        HBox clipThresholdRow = new HBox(8, clipSimilaritySlider, clipThresholdVal);
        clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox phraseBadgesBox = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesBox.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phraseBadgesPrompts = new TextField(AppPreferences.getSemanticBadgePrompts());
        phraseBadgesPrompts.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phraseBadgesPrompts.setPrefWidth(360);
        // The prompt field is disabled while badges are off, but its text is still saved on OK.
        phraseBadgesPrompts.disableProperty().bind(phraseBadgesBox.selectedProperty().not());
        Label phraseBadgesHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phraseBadgesHint.setWrapText(true);
        phraseBadgesHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label clipIndexedLabel = new Label("");
        clipIndexedLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Counts and sizes the embeddings on disk; run once as the dialog is built and again after
        // a CLIP download finishes.
        Runnable refreshClipIndexed = () -> {
            int count = EmbeddingCache.countOnDisk();
            long bytes = EmbeddingCache.sizeOnDiskBytes();
            clipIndexedLabel.setText(Messages.t("settings.ai.clip_indexed", count,
                    MainController.formatBytes(bytes)));
        };
        refreshClipIndexed.run();
        // Re-read the indexed count once a CLIP download completes.
        clipStatusLabel.textProperty().addListener((o, ov, nv) -> {
            // The trigger is equality with the localized done text, so progress and failure
            // messages never cause a refresh.
            if (Messages.t("settings.ai.clip_download_done").equals(nv)) refreshClipIndexed.run();
        });

        // Detection on/off + classifier thresholds.
        CheckBox aiDetectionEnabled = new CheckBox(Messages.t("settings.ai.detection_enabled"));
        aiDetectionEnabled.setSelected(AppPreferences.isAiDetectionEnabled());
        aiDetectionEnabled.setTooltip(new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));
        Label thresholdsHeader = new Label(Messages.t("settings.ai.thresholds_header"));
        thresholdsHeader.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");
        // Each slider starts from its stored percent; OK rounds it back to a whole percent before
        // storing.
        Slider nsfwSlider = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        Slider eyeSlider = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        Slider faceConfSlider = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        Slider personConfSlider = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        Slider aiGenSlider = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
        Slider faceMatchSlider = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        VBox thresholdsBox = new VBox(8,
                thresholdsHeader,
                thresholdRow("settings.ai.threshold_nsfw", "settings.ai.threshold_nsfw_tooltip", nsfwSlider),
                thresholdRow("settings.ai.threshold_closed_eye", "settings.ai.threshold_closed_eye_tooltip", eyeSlider),
                thresholdRow("settings.ai.threshold_face_conf", "settings.ai.threshold_face_conf_tooltip",
                        faceConfSlider),
                thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip",
                        personConfSlider),
                thresholdRow("settings.ai.threshold_person_match", "settings.ai.threshold_person_match_tooltip",
                        faceMatchSlider),
                thresholdRow("settings.ai.threshold_ai_image", "settings.ai.threshold_ai_image_tooltip",
                        aiGenSlider));
        Button thresholdsReset = new Button(Messages.t("settings.ai.thresholds_reset"));
        // Reset only moves the sliders to the built-in defaults (50, 50, 30, 25, 35, 85 percent);
        // nothing is saved until OK.
        thresholdsReset.setOnAction(e -> {
            nsfwSlider.setValue(50);
            eyeSlider.setValue(50);
            faceConfSlider.setValue(30);
            personConfSlider.setValue(25);
            faceMatchSlider.setValue(35);
            aiGenSlider.setValue(85);
        });
        thresholdsBox.getChildren().add(thresholdsReset);
        Label detectorHint = new Label(Messages.t("settings.ai.detector_hint"));
        detectorHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        detectorHint.setWrapText(true);

        VBox aiBox = new VBox(10,
                aiEnabledBox, aiNeuralEngineBox, new Separator(),
                platformLabel, aiStatusLabel, testButton, new Separator(),
                clipThresholdLabel, clipThresholdRow, clipIndexedLabel,
                phraseBadgesBox, phraseBadgesPrompts, phraseBadgesHint, new Separator(),
                aiDetectionEnabled, detectorHint, new Separator(),
                thresholdsBox, advancedSep, advancedLabel, graphicsLabel, tuneStatusLabel, tuneButton, tuneHint,
                new Separator(), privacyNote);
        aiBox.setPadding(new Insets(16));

        // ---- Plugins & models tab — drop-in optional AI weights. ----
        Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
        pluginsIntro.setWrapText(true);
        pluginsIntro.setStyle("-fx-text-fill: #bbb;");
        // Shows the absolute models folder path, where installed, downloaded and dropped model
        // files end up.
        Label pModelsDir = new Label(Messages.t("settings.ai.models_dir", AIService.MODELS_DIR.getAbsolutePath()));
        pModelsDir.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        pModelsDir.setWrapText(true);
        Label pSemantic = new Label(Messages.t("settings.plugins.semantic"));
        pSemantic.setStyle("-fx-font-weight: bold;");
        Label pFace = new Label(Messages.t("settings.plugins.face"));
        pFace.setStyle("-fx-font-weight: bold;");
        Label pDetector = new Label(Messages.t("settings.plugins.detector"));
        pDetector.setStyle("-fx-font-weight: bold;");
        Label pManual = new Label(Messages.t("settings.plugins.manual"));
        pManual.setWrapText(true);
        pManual.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox pluginsBox = new VBox(10);
        pluginsBox.setPadding(new Insets(16));
        // One row per catalog entry, rebuilt whenever a row's status changes.
        javafx.scene.layout.VBox pluginRows = new javafx.scene.layout.VBox(6);
        // An anonymous class rather than a lambda, so that this refers to the Runnable itself and
        // can be handed to each row as onChanged; any row change then rebuilds the whole list from
        // CATALOG.
        Runnable rebuildPlugins = new Runnable() {
            @Override public void run() {
                pluginRows.getChildren().clear();
                for (ModelDownloader.Entry entry : ModelDownloader.CATALOG) {
                    pluginRows.getChildren().add(buildPluginRow(entry, dlg, this));
                }
            }
        };
        rebuildPlugins.run();
        // Opens the models folder (created if missing) in the system file manager.
        Button pRevealModels = new Button(Messages.t("settings.plugins.reveal"));
        pRevealModels.setOnAction(e -> {
            // mkdirs runs first so the file manager has a folder to open even before any model is
            // installed.
            AIService.MODELS_DIR.mkdirs();
            SystemFiles.open(AIService.MODELS_DIR);
        });
        // Manual re-scan of the rows.
        Button pRescan = new Button(Messages.t("settings.plugins.refresh"));
        pRescan.setOnAction(e -> rebuildPlugins.run());
        Label modelsHeaderLabel = new Label(Messages.t("settings.plugins.models"));
        modelsHeaderLabel.setStyle("-fx-font-weight: bold;");
        // The download-all button is placed in this row of the Plugins tab; it is the same button
        // refreshModelsStatus enables and disables.
        HBox pRescanRow = new HBox(8, pRevealModels, pRescan, modelsDownloadButton);
        pRescanRow.setAlignment(Pos.CENTER_LEFT);
        // The rows also refresh each time the tab is opened.
        Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // Selecting the tab rebuilds the rows to pick up files added outside the dialog;
        // deselection does nothing.
        pluginsTab.setOnSelectionChanged(e -> { if (pluginsTab.isSelected()) rebuildPlugins.run(); });
        pluginsBox.getChildren().addAll(
                pluginsIntro, pModelsDir, pRescanRow,
                new Separator(),
                pSemantic,
                clipVariantLabel, clipRow, clipStatusLabel,
                new Separator(),
                modelsHeaderLabel, pluginRows, modelsStatusLabel, pManual);
        // The tab pane gets this width plus 20 px, giving a preferred size of 620 by 600.
        final int BOX_W = 600; // content width

        // The Plugins tab is added as the object made earlier so its selection handler stays
        // attached; its content is set right after.
        tabs.getTabs().addAll(
                new Tab(Messages.t("settings.tab.general"),
                        scrollableTab(generalBox)),
                new Tab(Messages.t("settings.tab.display"),
                        scrollableTab(displayBox)),
                new Tab(Messages.t("settings.tab.files"),
                        scrollableTab(filesBox)),
                new Tab(Messages.t("settings.tab.crop"),
                        scrollableTab(cropBox)),
                new Tab(Messages.t("settings.tab.playback"),
                        scrollableTab(playbackBox)),
                new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox)),
                pluginsTab);
        pluginsTab.setContent(scrollableTab(pluginsBox));
        tabs.setPrefSize(BOX_W + 20, 600);
        dlg.getDialogPane().setContent(tabs);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // showAndWait blocks until the dialog closes; everything below runs only for OK, and only
        // then are most preferences written.
        dlg.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;

            // Old values are captured before their setters so the refresh steps at the end can
            // tell which settings really changed.
            boolean oldShowHidden = AppPreferences.isShowHidden();
            AppPreferences.setShowHidden(showHidden.isSelected());
            AppPreferences.setAllowedImageExtensions(imgExtField.getText().trim());
            AppPreferences.setAllowedVideoExtensions(vidExtField.getText().trim());
            AppPreferences.setMediaFilterMode(
                    mfImages.isSelected() ? "images"
                  : mfVideos.isSelected() ? "videos"
                  : "both");
            AppPreferences.setAIEnabled(aiEnabledBox.isSelected());
            AppPreferences.setAIUseNeuralEngine(aiNeuralEngineBox.isSelected());
            com.sytera.cullstack.service.AICalibration.maybeAutoCalibrate();
            // AI Detection on/off — refresh its visibility and re-filter the grids.
            boolean wasDetection = AppPreferences.isAiDetectionEnabled();
            boolean nowDetection = aiDetectionEnabled.isSelected();
            // Only a real change to detection runs the visibility callback and refilters both
            // grids.
            if (nowDetection != wasDetection) {
                AppPreferences.setAiDetectionEnabled(nowDetection);
                if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
                mc.filter.applyGridFilter(mc.pane1);
                mc.filter.applyGridFilter(mc.pane2);
            }
            // Network-share thumbnails — on a change, reload pane1, and pane2
            // only while the split grid is up.
            AppPreferences.NetworkThumbnails prevNet = AppPreferences.getNetworkThumbnails();
            AppPreferences.NetworkThumbnails curNet =
                    (AppPreferences.NetworkThumbnails) networkThumbsBox.getValue();
            // A null value or an unchanged mode skips both the write and the reload.
            if (curNet != null && curNet != prevNet) {
                AppPreferences.setNetworkThumbnails(curNet);
                mc.reloadPaneInPlace(mc.pane1);
                // pane1 is always reloaded; pane2 only while the split grid is on and the pane
                // exists.
                if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
            }
            // Classifier thresholds — slider values are 0…100 pct.
            AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwSlider.getValue()));
            AppPreferences.setClosedEyeThresholdPct((int) Math.round(eyeSlider.getValue()));
            AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
            AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
            AppPreferences.setFaceMatchThresholdPct((int) Math.round(faceMatchSlider.getValue()));
            // The controller keeps the face-match threshold as a fraction read back after storing:
            // a slider at 35 becomes 0.35f.
            mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;
            AppPreferences.setAiImageThresholdPct((int) Math.round(aiGenSlider.getValue()));
            // Semantic search: persist the threshold + prompt list and clear
            // the phrase badge cache.
            AppPreferences.setClipSimilarityThresholdPct(
                    (int) Math.round(clipSimilaritySlider.getValue()));
            AppPreferences.setSemanticBadgesEnabled(phraseBadgesBox.isSelected());
            AppPreferences.setSemanticBadgePrompts(phraseBadgesPrompts.getText());
            com.sytera.cullstack.service.SemanticBadges.clear();
            // Encoder variant: a switch makes cached embeddings stale, so wipe
            // them and drop the loaded encoder.
            String chosenVariant = (String) clipVariantCombo.getValue();
            // Choosing the variant already stored keeps the cached embeddings and the loaded
            // encoder.
            if (chosenVariant != null && !chosenVariant.equals(AppPreferences.getClipVariant())) {
                AppPreferences.setClipVariant(chosenVariant);
                com.sytera.cullstack.service.EmbeddingCache.clearAll();
                com.sytera.cullstack.service.CLIPService.reset();
            }

            // Cache cap — sweep now when a finite cap is set for the first
            // time or lowered.
            Integer selectedCap = cacheMaxCombo.getValue();
            // A null selection stores 10. The sweep runs only for a finite cap that is new or
            // lower: 0→10 and 25→10 sweep, 10→25 and any change to 0 do not.
            int newCap = selectedCap == null ? 10 : selectedCap;
            int prevCap = AppPreferences.getCacheMaxGB();
            AppPreferences.setCacheMaxGB(newCap);
            if (newCap > 0 && (prevCap == 0 || newCap < prevCap)) {
                CacheEvictor.enforceCapAsync();
            }

            // Startup behaviour.
            AppPreferences.setStartupFolder(homeRadio.isSelected() ? "home" : "last");
            AppPreferences.setShowSplash(showSplash.isSelected());
            AppPreferences.setMobileImportDirectory(importField.getText().trim());

            boolean oldFilenames = AppPreferences.isGridShowFilenames();
            AppPreferences.setGridShowFilenames(gridShowFilenames.isSelected());
            AppPreferences.setCheckUpdates(checkUpdates.isSelected());
            AppPreferences.setRawFullDecode(rawFullDecode.isSelected());
            // The IPTC editor is feature-gated, so a locked feature is never shown.
            boolean iptcShow = showIptcEditor.isSelected()
                    && com.sytera.cullstack.license.FeatureGate.iptcEditor();
            if (showIptcEditor.isSelected() && !iptcShow) showIptcEditor.setSelected(false); // untick
            AppPreferences.setShowIptcEditor(iptcShow);
            // Apply immediately.
            if (mc.iptcEditorPane != null) {
                mc.iptcEditorPane.setVisible(iptcShow);
                mc.iptcEditorPane.setManaged(iptcShow);
            }
            // The EXIF panel has no feature gate; its visibility and layout space follow the
            // checkbox directly.
            boolean showExif = showExifPanel.isSelected();
            AppPreferences.setShowExifPanel(showExif);
            if (mc.exifPanel != null) {
                mc.exifPanel.setVisible(showExif);
                mc.exifPanel.setManaged(showExif);
            }
            // The radios map to stored strings; when neither Software nor Metal is selected the
            // stored mode is hardware.
            AppPreferences.setVideoMode(
                    vmSoftware.isSelected() ? "software"
                  : vmMetal.isSelected()    ? "metal"
                  : "hardware");
            AppPreferences.setSubtitleFontFamily(subFont.getValue());
            AppPreferences.setSubtitleFontSize((int) Math.round(subSize.getValue()));
            // hex rounds each channel to 0…255 and prints two upper-case hex digits, so a colour
            // of (1.0, 0.5, 0.0) becomes 255, 128, 0 and "#FF8000"; alpha is not kept.
            AppPreferences.setSubtitleTextColor(hex.apply(subColor.getValue()));
            AppPreferences.setSubtitleBannerEnabled(subBannerOn.isSelected());
            AppPreferences.setSubtitleBannerColor(hex.apply(subBannerColor.getValue()));
            AppPreferences.setSubtitleBannerOpacity(
                    (int) Math.round(subBannerOpacity.getValue()));
            AppPreferences.setStackDefaultExpanded(stackDefaultExpanded.isSelected());
            AppPreferences.setNonDestructiveEdit(nonDestructiveEdit.isSelected());
            boolean oldUseDotDot = AppPreferences.isUseDotDotParent();
            AppPreferences.setUseDotDotParent(useDotDot.isSelected());

            // A null interval, scrub step, convert format or sort field leaves the stored
            // preference as it was.
            Integer newInterval = slideshowInterval.getValue();
            if (newInterval != null) {
                AppPreferences.setSlideshowIntervalSeconds(newInterval);
            }
            if (convertFormat.getValue() != null) {
                AppPreferences.setConvertFormat(convertFormat.getValue());
            }
            AppPreferences.setConvertQuality((int) Math.round(convertQuality.getValue()));
            Integer newScrub = scrubStep.getValue();
            if (newScrub != null) AppPreferences.setScrubStepSeconds(newScrub);
            // Default folder sort.
            SortField newDefaultSort = defaultSort.getValue();
            if (newDefaultSort != null) {
                AppPreferences.setDefaultSortField(newDefaultSort.name());
            }
            AppPreferences.setDefaultSortAsc(sortAsc.isSelected());

            AppPreferences.setVideoSnapshotFormat(snapFormat.getValue());

            // Conflict policy
            String selectedConf = conflictPolicy.getValue();
            String confKey = "ask";
            // The chosen label is mapped back to its key by index; if none matches, "ask" is
            // stored.
            for (int ki = 0; ki < confLabels.length; ki++) {
                if (confLabels[ki].equals(selectedConf)) { confKey = confKeys[ki]; break; }
            }
            AppPreferences.setConflictPolicy(confKey);
            AppPreferences.setDeletePolicy(deletePerm.isSelected() ? "permanent" : "trash");

            // The table items are copied into a new list, so later table changes do not reach the
            // stored list object.
            AppPreferences.setCropCustomPresets(new ArrayList<>(sizesTable.getItems()));

            // Theme style + dark mode — applied live.
            String newTheme = themeCombo.getValue();
            // Theme and dark mode are each compared with the stored value, so restyling runs only
            // when at least one of them changed.
            boolean themeChanged = newTheme != null
                    && !newTheme.equals(AppPreferences.getThemeStyle());
            if (themeChanged) AppPreferences.setThemeStyle(newTheme);
            boolean newDark = darkModeBox.isSelected();
            boolean darkChanged = newDark != AppPreferences.isDarkMode();
            if (darkChanged) AppPreferences.setDarkMode(newDark);
            if (themeChanged || darkChanged) {
                com.sytera.cullstack.util.ThemeUtil.applyUserAgent();
                com.sytera.cullstack.util.ThemeUtil.apply(mc.scene);
                // Already-open windows are repainted as well.
                com.sytera.cullstack.util.ThemeUtil.refreshAllOpenWindows();
            }

            // Language — persisted and set; a restart is offered below.
            String newLang = langCombo.getValue();
            // The choice is compared with the active language, not the stored one; a change is
            // both stored and applied to Messages.
            boolean langChanged = newLang != null
                    && !newLang.equals(com.sytera.cullstack.util.Messages.activeLanguage());
            if (langChanged) {
                AppPreferences.setLanguage(newLang);
                com.sytera.cullstack.util.Messages.setLanguage(newLang);
            }

            // Always reapply — filter may depend on extension prefs.
            mc.filter.applyGridFilter(mc.pane1);
            mc.filter.applyGridFilter(mc.pane2);

            // Refresh listings where display depends on prefs; skipped when
            // the language changed.
            if (mc.currentLocalDir != null && !langChanged) {
                // The open folder is reopened to pick up changed preferences, except after a
                // language change, where a restart is offered instead.
                mc.openLocalDirectory(mc.currentLocalDir);
            }
            if (oldShowHidden != showHidden.isSelected()) {
                // The folder tree is rebuilt only when hidden-file visibility changed.
                mc.tree.rebuildFolderTree();
            }
            if (oldFilenames != gridShowFilenames.isSelected()) {
                // Toggling filename labels reapplies the view mode in both panes so they redraw
                // with the new setting.
                mc.applyViewMode(mc.pane1);
                mc.applyViewMode(mc.pane2);
            }
            if (oldUseDotDot != useDotDot.isSelected()) {
                // Re-apply the view so the parent entry is added/removed.
                mc.applyViewMode(mc.pane1);
                mc.applyViewMode(mc.pane2);
                // Each table view may be absent, so both are null-checked before refresh.
                if (mc.pane1.table() != null) mc.pane1.table().refresh();
                if (mc.pane2.table() != null) mc.pane2.table().refresh();
            }

            // Offer a restart after a language change.
            if (langChanged) mc.offerRestart();
        });
    }

    /** Add/edit dialog: name + W + H + unit dropdown (px/pt/in/cm/mm).
     *  When `existing` is non-null, prefills fields. Returns
     *  {name,w,h} in pixels on OK, null on cancel or invalid input.
     *  pt/in/cm/mm convert into px using the DPI field (default 300). */
    String[] showCropPresetDialog(String[] existing) {
        // One dialog serves add and edit: a null row gives the add title and blank fields,
        // otherwise the row's name and pixel sizes prefill and the unit starts at px.
        Dialog<String[]> d = Dialogs.owned(new Dialog<>());
        d.setTitle(Messages.t(existing == null
                ? "crop.add_size_title" : "crop.edit_size_title"));
        d.setHeaderText(Messages.t(existing == null
                ? "crop.add_size_header" : "crop.edit_size_header"));
        TextField nameF = new TextField(existing == null ? "" : existing[0]);
        TextField wF    = new TextField(existing == null ? "" : existing[1]);
        TextField hF    = new TextField(existing == null ? "" : existing[2]);
        nameF.setPromptText(Messages.t("crop.name_prompt"));
        wF.setPromptText(Messages.t("crop.width_prompt"));
        hF.setPromptText(Messages.t("crop.height_prompt"));
        ComboBox<String> unit = new ComboBox<>();
        unit.getItems().addAll("px", "pt", "in", "cm", "mm");
        unit.setValue("px");
        // DPI starts at 300 and is shown only for non-pixel units; the four bindings hide the
        // label and field and free their space while px is chosen.
        TextField dpiF = new TextField("300");
        Label dpiLabel = new Label(Messages.t("label.dpi"));
        dpiLabel.visibleProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpiLabel.managedProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpiF.visibleProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpiF.managedProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        GridPane g = new GridPane();
        g.setHgap(10); g.setVgap(10);
        g.add(new Label(Messages.t("label.name")),   0, 0); g.add(nameF, 1, 0, 3, 1);
        g.add(new Label(Messages.t("label.width")),  0, 1); g.add(wF, 1, 1);
        g.add(new Label(Messages.t("label.height")), 0, 2); g.add(hF, 1, 2);
        g.add(new Label(Messages.t("label.unit")),   0, 3); g.add(unit, 1, 3);
        g.add(dpiLabel,  2, 3); g.add(dpiF, 3, 3);
        g.setPadding(new Insets(12));
        d.getDialogPane().setContent(g);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Invalid input makes the converter return null, the same as Cancel, so callers cannot
        // tell them apart and simply skip the change.
        d.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String nm = nameF.getText() == null ? "" : nameF.getText().trim();
            if (nm.isEmpty()) return null;
            try {
                // Blank or non-numeric text throws NumberFormatException, caught below as null;
                // zero or negative sizes are refused.
                double w = Double.parseDouble(wF.getText().trim());
                double h = Double.parseDouble(hF.getText().trim());
                if (w <= 0 || h <= 0) return null;
                String u = unit.getValue();
                int pxW, pxH;
                if ("px".equals(u)) {
                    pxW = (int) Math.round(w);
                    pxH = (int) Math.round(h);
                } else {
                    double dpi = Double.parseDouble(dpiF.getText().trim());
                    if (dpi <= 0) return null;
                    double wIn, hIn;
                    // Other units go through inches, then are multiplied by DPI: 10 cm at 300 DPI
                    // is 10/2.54 = 3.937 in → 1181 px; 72 pt is 1 in → 300 px; 210 mm is 8.268 in
                    // → 2480 px.
                    switch (u) {
                        case "in" -> { wIn = w;       hIn = h; }
                        case "cm" -> { wIn = w/2.54;  hIn = h/2.54; }
                        case "mm" -> { wIn = w/25.4;  hIn = h/25.4; }
                        case "pt" -> { wIn = w/72.0;  hIn = h/72.0; }
                        default   -> { return null; }
                    }
                    pxW = (int) Math.round(wIn * dpi);
                    pxH = (int) Math.round(hIn * dpi);
                }
                // Tiny sizes can round to zero, e.g. 1 pt at 10 DPI is 10/72 = 0.139 → 0 px, so
                // such a result is refused.
                if (pxW < 1 || pxH < 1) return null;
                // Sizes are returned as integer pixel strings, which is what the table shows and
                // what an edit prefills.
                return new String[] { nm, String.valueOf(pxW), String.valueOf(pxH) };
            } catch (NumberFormatException nfe) {
                return null;
            }
        });
        return d.showAndWait().orElse(null);
    }

    /** Wrap a Settings tab's content in a {@link ScrollPane} so an overflowing
     *  panel scrolls within its tab instead of growing the dialog. */
    ScrollPane scrollableTab(javafx.scene.layout.Region content) {
        // Fit-to-width ties the content width to the viewport and the horizontal bar is off, so
        // panels only scroll vertically.
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    // ===== Cache clearing =====
    // Per-provider cache lives at ~/.cullstack/cache/<label>/, thumbnails at
    // ~/.cullstack/thumbs; embeddings are cleared through EmbeddingCache.

    /** Wipe the cache subtree for ONE entry of the ComboBox: "mobile",
     *  "webdav", "sftp", "dropbox", "onedrive", "photos", "thumbs" or
     *  "embeddings". Returns the number of items removed. */
    int clearCacheSubtree(String accountLabel) {
        // embeddings is not a folder under the cache root; it is handed to EmbeddingCache, and
        // that call's count is returned.
        if ("embeddings".equals(accountLabel)) {
            return com.sytera.cullstack.service.EmbeddingCache.clearAll();
        }
        File root;
        // thumbs sits beside the cache folder rather than inside it; every other label maps to
        // cache/<label> under the user's home, so "sftp" gives ~/.cullstack/cache/sftp.
        if ("thumbs".equals(accountLabel)) {
            root = new File(System.getProperty("user.home"),
                    ".cullstack/thumbs");
        } else {
            root = new File(System.getProperty("user.home"),
                    ".cullstack/cache/" + accountLabel);
        }
        // The count returned is whatever FileActions.deleteFilesUnder reports for that root.
        return FileActions.deleteFilesUnder(root);
    }

    /** Wipe ALL caches (webdav, sftp, dropbox, onedrive, mobile, photos,
     *  thumbs, embeddings) and return the summed count. */
    int clearAllCaches() {
        int total = 0;
        for (String label : new String[]{
                "webdav", "sftp", "dropbox", "onedrive", "mobile",
                "photos", "thumbs", "embeddings"}) {
            // Each of the eight labels goes through clearCacheSubtree, so the all option and a
            // single choice share the same deletion paths; the result is their plain sum.
            total += clearCacheSubtree(label);
        }
        return total;
    }

    /** 0…100 pct slider used by the threshold rows. */
    Slider thresholdSliderFor(int valuePct) {
        // Range 0 to 100 percent; a major tick every 10 with one minor tick marks every 5, and no
        // snapping, so values stay fractional until OK rounds them.
        Slider s = new Slider(0, 100, valuePct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** Slider row with the raw 0…1 value rendered to 2dp. */
    HBox thresholdRow(String labelKey, String tooltipKey, Slider slider) {
        Label lab = new Label(Messages.t(labelKey));
        // A fixed label width lines the sliders up across all threshold rows.
        lab.setMinWidth(180);
        lab.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // The initial text divides the raw value by 100, while the listener rounds to whole
        // percent first, so after a move 37.6 shows "0.38".
        Label val = new Label(String.format("%.2f", slider.getValue() / 100.0));
        val.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        slider.valueProperty().addListener((ob, ov, nv) ->
                val.setText(String.format("%.2f", Math.round(nv.doubleValue()) / 100.0)));
        HBox row = new HBox(8, lab, slider, val);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}
