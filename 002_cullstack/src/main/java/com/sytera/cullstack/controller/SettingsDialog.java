/*
 * Builds and runs the modal settings dialog. open() reads each current value from AppPreferences
 * into controls spread over seven tabs, and its OK handler writes them back and refreshes the
 * affected parts of the main controller. Some actions take effect at once instead: cache clearing,
 * the folder-sort reset, the UI font slider, calibration, and model download, install or removal.
 * Slow work is submitted to the controller's executor, and the resulting label changes are posted
 * back with Platform.runLater. The plugins tab gets one row per catalog entry from buildPluginRow,
 * whose refresh callback rebuilds all rows; the smaller helpers serve the crop preset editor,
 * cache clearing, the threshold sliders and the diagnostic zip.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.Cullstack;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * The Settings dialog: tabbed preferences plus a plugins panel for managing
 * the AI model files (status, on-disk size, download, update, manual install,
 * remove).
 */
final class SettingsDialog {

    /**
     * The owning controller. The dialog reaches into its executor, both grid panes, the filter,
     * the tree, the scene and several panels. open() submits work to the executor while it is
     * still building controls, so the executor must exist before open() is called.
     */
    private final MainController mc;

    SettingsDialog(MainController mc) {
        this.mc = mc;
    }

    /** One row of the plugins dialog for a single {@link ModelDownloader.Entry}. */
    HBox buildPluginRow(ModelDownloader.Entry e, Dialog<?> dialog, Runnable refresh) {
        // Row state is read from the entry once, when the row is built. The captured installed
        // flag and file size are not re-read inside a row; after a successful install, update or
        // removal the caller's refresh replaces the row instead.
        boolean installed = e.installed();
        Label dot = new Label(installed ? "\u25CF" : "\u25CB");
        dot.setStyle("-fx-font-size: 1.1em; -fx-text-fill: " + (installed ? "#52c873" : "#777") + ";");
        dot.setMinWidth(16);

        Label feature = new Label(Messages.t(e.featureKey()));
        feature.setStyle("-fx-font-weight: bold;");
        // The subtitle joins filename and licence. Installed files add their on-disk size, and
        // entries that cannot be fetched in the app add the reason text. The same label is later
        // reused for progress and error text.
        String detail = e.filename() + "  \u00B7  " + e.licence();
        if (installed) {
            detail += "  \u00B7  " + MainController.formatBytes(e.target().length());
        } else if (!e.fetchable() && e.manualReasonKey() != null) {
            detail += "  \u00B7  " + Messages.t(e.manualReasonKey());
        }
        Label subtitle = new Label(detail);
        subtitle.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox text = new VBox(1, feature, subtitle);

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox row = new HBox(8, dot, text, grow);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; "
                + "-fx-border-color: #333; -fx-border-width: 1;");

        // Shared by the download and update buttons. It disables whichever button was pressed,
        // runs the download on the executor and streams progress into the subtitle. Success
        // rebuilds every row through refresh; failure shows the message in red and re-enables only
        // the pressed button.
        java.util.function.Consumer<Button> download = b -> {
            b.setDisable(true);
            subtitle.setText(Messages.t("settings.ai.models_progress", e.filename(), "0%"));
            mc.executor.submit(() -> {
                try {
                    // Each progress callback posts its own runLater because the download runs off
                    // the FX thread. With a known total, 100.0*done/total is shown without
                    // decimals, so 25,165,824 of 100,663,296 bytes gives "25%". A total of zero or
                    // less switches to megabytes, so 5,242,880 bytes gives "5.0 MB".
                    com.sytera.cullstack.service.ModelDownloader.download(e,
                            (name, done, total) -> javafx.application.Platform.runLater(() ->
                                    subtitle.setText(Messages.t("settings.ai.models_progress",
                                            name,
                                            total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                                      : String.format("%.1f MB", done / 1_048_576.0)))));
                    // The refresh must run on the FX thread because it clears and rebuilds the
                    // scene-graph rows, including this one.
                    javafx.application.Platform.runLater(() -> {
                        refresh.run(); // rebuilds the rows, so this one shows as installed
                    });
                } catch (Throwable ex) {
                    // The message is read on the worker thread and captured, so the FX-thread task
                    // does not need the exception object.
                    String msg = ex.getMessage();
                    javafx.application.Platform.runLater(() -> {
                        subtitle.setText(Messages.t("settings.plugins.install_failed", msg));
                        subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        b.setDisable(false);
                    });
                }
            });
        };

        // Network step: only when the file is fetchable from within the app.
        if (!installed && e.fetchable()) {
            // Shown only for missing files the app can fetch itself. Entries that need manual
            // steps rely on the get-page and install buttons below instead.
            Button fetch = new Button(Messages.t("settings.plugins.download"));
            fetch.setStyle("-fx-font-size: 0.85em;");
            fetch.setOnAction(ev -> download.accept(fetch));
            row.getChildren().add(fetch);
        }

        // An installed model with a newer version available.
        if (e.updateAvailable()) {
            // updateAvailable is checked independently of installed, so an installed row can show
            // update next to delete. The button reuses the same download consumer as the fetch
            // button.
            Button update = new Button(Messages.t("settings.plugins.update"));
            update.setStyle("-fx-font-size: 0.85em;");
            update.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            update.setOnAction(ev -> download.accept(update));
            row.getChildren().add(update);
        }

        // Opens the entry's page in the browser. The button appears only while the file is missing
        // and the entry has a page URL.
        if (!installed && e.pageUrl() != null) {
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            get.setOnAction(ev -> MainController.openInBrowser(e.pageUrl()));
            row.getChildren().add(get);
        }
        if (!installed) {
            Button install = new Button(Messages.t("settings.plugins.install"));
            install.setStyle("-fx-font-size: 0.85em;");
            install.setOnAction(ev -> {
                // The picker starts in the user's home folder and offers only *.onnx files. A
                // cancelled picker yields an empty Optional, which is mapped to null and ignored
                // on the next line.
                File src = com.sytera.cullstack.ui.FilePicker.open(
                        Messages.t("settings.ai.detector_install_title"),
                        new File(System.getProperty("user.home")), "model", "*.onnx")
                        .orElse(null);
                if (src == null) return;
                try {
                    // installFrom runs on the FX thread, unlike the download path. On success,
                    // refresh rebuilds this row as installed; any exception keeps the row and
                    // shows the message in red.
                    ModelDownloader.installFrom(src, e);
                    refresh.run();
                } catch (Exception ex) {
                    subtitle.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                    subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                }
            });
            row.getChildren().add(install);
        }
        if (installed) {
            Button remove = new Button(Messages.t("common.delete"));
            remove.setStyle("-fx-font-size: 0.85em;");
            remove.setOnAction(ev -> {
                String warn = Messages.t("settings.plugins.remove_confirm", e.filename());
                // Entries that are not fetchable get an extra warning, since their rows offer no
                // download button to bring the file back after removal.
                if (!e.fetchable()) warn += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert c = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, warn,
                        ButtonType.OK, ButtonType.CANCEL);
                c.setHeaderText(null);
                // Closing the confirmation without choosing counts as Cancel, so only an explicit
                // OK removes the file and rebuilds the rows.
                if (c.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                ModelDownloader.remove(e);
                refresh.run();
            });
            row.getChildren().add(remove);
        }

        // Drag-to-install: available on every row.
        row.setOnDragOver(ev -> {
            // A drag is accepted only when it carries files, and only as a copy. The highlighted
            // border stays until the drag exits or drops, and both of those restore the plain
            // style.
            if (ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(javafx.scene.input.TransferMode.COPY);
                row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; "
                        + "-fx-border-color: #333; -fx-border-width: 1; -fx-border-color: #0a84ff;");
            }
            ev.consume();
        });
        row.setOnDragExited(ev -> row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; "
                + "-fx-border-color: #333; -fx-border-width: 1;"));
        row.setOnDragDropped(ev -> {
            row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; "
                    + "-fx-border-color: #333; -fx-border-width: 1;");
            java.util.List<File> files = ev.getDragboard().getFiles();
            // An empty or missing file list ends the drop as not completed, without touching the
            // subtitle.
            if (files == null || files.isEmpty()) { ev.setDropCompleted(false); ev.consume(); return; }
            // Only the first dropped file is used; any others are ignored.
            File src = files.get(0);
            // The suffix test is case-insensitive, so "Model.ONNX" is accepted, while
            // "model.onnx.zip" is rejected with a message in red.
            if (!src.getName().toLowerCase().endsWith(".onnx")) {
                subtitle.setText(Messages.t("settings.plugins.not_onnx"));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false); ev.consume(); return;
            }
            // The dropped file is installed for this row's entry, whatever its name. The drop is
            // reported as completed only if installFrom returns, and that is set before refresh
            // replaces the row.
            try {
                ModelDownloader.installFrom(src, e);
                ev.setDropCompleted(true);
                refresh.run();
            } catch (Exception ex) {
                subtitle.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false);
            }
            ev.consume();
        });
        // The tooltip covers the whole row and names the entry's source page and filename.
        Tooltip.install(row, new Tooltip(Messages.t("settings.plugins.row_tooltip",
                e.sourcePage(), e.filename())));
        return row;
    }

    /**
     * Builds every tab, shows the dialog modally and returns only after it closes. Stored values
     * are read before showAndWait, and the OK branch at the end writes them back.
     */
    void open() {
        Dialog<ButtonType> dlg = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));
        CheckBox cbShowHidden = new CheckBox(Messages.t("settings.show_hidden"));
        // Each control is seeded from its stored preference here; nothing it shows is persisted
        // until the OK handler reads it back.
        cbShowHidden.setSelected(AppPreferences.isShowHidden());
        Label lblStartup = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton rbStartupLast = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton rbStartupHome = new RadioButton(Messages.t("settings.startup_home"));
        rbStartupLast.setToggleGroup(startupGroup);
        rbStartupHome.setToggleGroup(startupGroup);
        ("home".equals(AppPreferences.getStartupFolder()) ? rbStartupHome : rbStartupLast).setSelected(true);
        HBox startupBar = new HBox(16, rbStartupLast, rbStartupHome);
        CheckBox cbShowSplash = new CheckBox(Messages.t("settings.show_splash"));
        cbShowSplash.setSelected(AppPreferences.isShowSplash());
        CheckBox cbGridShowFilenames = new CheckBox(Messages.t("settings.grid_show_filenames"));
        cbGridShowFilenames.setSelected(AppPreferences.isGridShowFilenames());
        Label lblViewerMode = new Label(Messages.t("settings.viewer_open_mode"));
        ComboBox<AppPreferences.ViewerOpenMode> viewerModeCombo = new ComboBox<>();
        viewerModeCombo.getItems().addAll(AppPreferences.ViewerOpenMode.values());
        // The converter maps each ViewerOpenMode to a message key through an exhaustive switch, so
        // a new mode needs a case here. fromString returns null because the combo is not editable
        // and never parses text.
        viewerModeCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.ViewerOpenMode m) {
                if (m == null) return "";
                return Messages.t(switch (m) {
                    case FULL   -> "settings.viewer_open_full";
                    case WINDOW -> "settings.viewer_open_window";
                });
            }
            @Override public AppPreferences.ViewerOpenMode fromString(String s) { return null; }
        });
        viewerModeCombo.setValue(AppPreferences.getViewerOpenMode());
        viewerModeCombo.setTooltip(new Tooltip(Messages.t("settings.viewer_open_mode.tooltip")));
        HBox viewerModeBar = new HBox(8, lblViewerMode, viewerModeCombo);
        viewerModeBar.setAlignment(Pos.CENTER_LEFT);
        // The diagnostic-log checkbox is saved only on OK, while its two neighbouring buttons act
        // at once.
        CheckBox cbDiagnosticLog = new CheckBox(Messages.t("settings.diagnostic_log"));
        cbDiagnosticLog.setSelected(AppPreferences.isDiagnosticLog());
        cbDiagnosticLog.setTooltip(new Tooltip(Messages.t("settings.diagnostic_log.tooltip")));
        Button btnShowLog = new Button(Messages.t("settings.show_log"));
        // The log path is fixed under the home folder. A missing file produces an info message
        // instead of revealing anything.
        btnShowLog.setOnAction(e -> {
            File log = new File(System.getProperty("user.home"), ".cullstack/logs/cullstack.log");
            if (log.isFile()) com.sytera.cullstack.util.SystemFiles.reveal(log);
            else mc.showInfo(Messages.t("settings.show_log.missing"));
        });
        Button btnSaveReport = new Button(Messages.t("settings.save_report"));
        // The save dialog starts on the Desktop folder when it exists, otherwise the home folder.
        // The proposed name carries today's date from LocalDate.now() in ISO form. Cancelling
        // yields null and nothing is written.
        btnSaveReport.setOnAction(e -> {
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            File zip = com.sytera.cullstack.ui.FilePicker.save(
                    Messages.t("settings.save_report"),
                    desktop.isDirectory() ? desktop : new File(System.getProperty("user.home")),
                    "cullstack-report-" + java.time.LocalDate.now() + ".zip", "report", "*.zip")
                    .orElse(null);
            if (zip == null) return;
            // writeDiagnosticReport reports failure as false rather than throwing, so either
            // branch ends with a message to the user.
            if (writeDiagnosticReport(zip)) {
                com.sytera.cullstack.util.SystemFiles.reveal(zip);
                mc.showInfo(Messages.t("settings.save_report.done", zip.getName()));
            } else {
                mc.showError(Messages.t("settings.save_report.failed"));
            }
        });
        HBox diagnosticBar = new HBox(8, cbDiagnosticLog, btnShowLog, btnSaveReport);
        diagnosticBar.setAlignment(Pos.CENTER_LEFT);
        CheckBox cbCheckUpdates = new CheckBox(Messages.t("settings.check_updates"));
        cbCheckUpdates.setSelected(AppPreferences.isCheckUpdates());
        CheckBox cbRawFullDecode = new CheckBox(Messages.t("settings.raw_full_decode"));
        cbRawFullDecode.setSelected(AppPreferences.isRawFullDecode());
        cbRawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // Greyed + off when no decoder is installed.
        if (!com.sytera.cullstack.service.RawDecoder.isAvailable()) {
            // With no raw decoder available, the box is forced off and disabled, so OK saves false
            // for raw full decode whatever was stored.
            cbRawFullDecode.setSelected(false);
            cbRawFullDecode.setDisable(true);
            cbRawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }
        CheckBox cbShowIptcEditor = new CheckBox(Messages.t("settings.show_iptc_editor"));
        cbShowIptcEditor.setSelected(AppPreferences.isShowIptcEditor());
        // The bound disable state only affects the checkbox. The OK handler checks
        // FeatureGate.iptcEditor() again before saving.
        com.sytera.cullstack.controller.MainController.bindDisableTo(cbShowIptcEditor,
                FeatureGate::iptcEditor); // the IPTC editor is gated by the license
        CheckBox cbShowExifPanel = new CheckBox(Messages.t("settings.show_exif_panel"));
        cbShowExifPanel.setSelected(AppPreferences.isShowExifPanel());
        // Video rendering pipeline.
        ToggleGroup videoModeGroup = new ToggleGroup();
        RadioButton rbVideoSoftware = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton rbVideoHardware = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton rbVideoMetal    = new RadioButton(Messages.t("settings.video_mode_metal"));
        rbVideoSoftware.setToggleGroup(videoModeGroup);
        rbVideoHardware.setToggleGroup(videoModeGroup);
        rbVideoMetal.setToggleGroup(videoModeGroup);
        rbVideoSoftware.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        rbVideoHardware.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        rbVideoMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // Availability decides whether the metal radio can be chosen at all, and which radio a
        // stored "metal" value selects.
        boolean metalAvailable = MetalVideoSurface.isAvailable();
        if (!metalAvailable) {
            rbVideoMetal.setDisable(true);
            rbVideoMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_unavailable")));
        }
        String videoMode = AppPreferences.getVideoMode();
        // An unknown stored mode selects hardware. A stored "metal" on a machine without support
        // also selects hardware, and because OK derives the mode from the radios, it then saves
        // "hardware".
        switch (videoMode) {
            case "software" -> rbVideoSoftware.setSelected(true);
            case "metal"    -> { if (metalAvailable) rbVideoMetal.setSelected(true); else rbVideoHardware.setSelected(true); }
            default         -> rbVideoHardware.setSelected(true);
        }
        Label lblVideoMode = new Label(Messages.t("settings.video_mode"));
        VBox videoModeBox = new VBox(4,
                lblVideoMode,
                rbVideoSoftware,
                rbVideoHardware,
                rbVideoMetal);
        ComboBox<String> subtitleFontCombo = new ComboBox<>();
        subtitleFontCombo.getItems().addAll(javafx.scene.text.Font.getFamilies());
        subtitleFontCombo.setValue(AppPreferences.getSubtitleFontFamily());
        subtitleFontCombo.setVisibleRowCount(12);
        // Font size runs from 12 to 48. The readout rounds to whole numbers, as Math.round does
        // when the value is saved.
        Slider subtitleSizeSlider = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subtitleSizeSlider.setMajorTickUnit(6);
        subtitleSizeSlider.setBlockIncrement(1);
        subtitleSizeSlider.setPrefWidth(180);
        Label subtitleSizeValue = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subtitleSizeSlider.valueProperty().addListener((o, n, v) -> subtitleSizeValue.setText(String.valueOf((int) Math.round(v.doubleValue()))));
        ColorPicker subtitleTextColorPicker = new ColorPicker(Color.web(AppPreferences.getSubtitleTextColor()));
        CheckBox subtitleBannerCheck = new CheckBox(Messages.t("settings.subtitles.background"));
        subtitleBannerCheck.setSelected(AppPreferences.isSubtitleBannerEnabled());
        ColorPicker subtitleBannerColorPicker = new ColorPicker(Color.web(AppPreferences.getSubtitleBannerColor()));
        // Opacity runs from 0 to 100 percent in steps of 5 for keyboard increments. The readout
        // rounds and appends "%".
        Slider subtitleOpacitySlider = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subtitleOpacitySlider.setMajorTickUnit(25);
        subtitleOpacitySlider.setBlockIncrement(5);
        subtitleOpacitySlider.setPrefWidth(180);
        Label subtitleOpacityValue = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subtitleOpacitySlider.valueProperty().addListener((o, n, v) -> subtitleOpacityValue.setText((int) Math.round(v.doubleValue()) + "%"));
        // Both banner controls are disabled while the banner checkbox is off, but their values are
        // still saved on OK.
        subtitleBannerColorPicker.disableProperty().bind(subtitleBannerCheck.selectedProperty().not());
        subtitleOpacitySlider.disableProperty().bind(subtitleBannerCheck.selectedProperty().not());
        // Converts a picker Color to "#RRGGBB" by scaling each 0..1 channel to 0..255 and
        // rounding. For example, red 1.0, green 0.5 and blue 0.0 give 255, 128 (127.5 rounds up)
        // and 0, so "#FF8000". The picker's opacity is dropped.
        Function<Color, String> colorToHex = c -> String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
        Label subtitleStyleLabel = new Label(Messages.t("settings.subtitles"));
        subtitleStyleLabel.setStyle("-fx-font-weight: bold;");
        GridPane subtitleGrid = new GridPane();
        subtitleGrid.setHgap(8);
        subtitleGrid.setVgap(6);
        subtitleGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")), subtitleFontCombo);
        subtitleGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")), new HBox(8, subtitleSizeSlider, subtitleSizeValue));
        subtitleGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subtitleTextColorPicker);
        subtitleGrid.add(subtitleBannerCheck, 0, 3, 2, 1);
        subtitleGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subtitleBannerColorPicker);
        subtitleGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")), new HBox(8, subtitleOpacitySlider, subtitleOpacityValue));
        VBox subtitleStyleBox = new VBox(4, subtitleStyleLabel, subtitleGrid);
        CheckBox cbStackExpanded = new CheckBox(Messages.t("settings.stack_default_expanded"));
        cbStackExpanded.setSelected(AppPreferences.isStackDefaultExpanded());
        cbStackExpanded.setTooltip(new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));
        CheckBox cbNonDestructiveEdit = new CheckBox(Messages.t("settings.nondestructive_edit"));
        cbNonDestructiveEdit.setSelected(AppPreferences.isNonDestructiveEdit());
        cbNonDestructiveEdit.setTooltip(new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));
        CheckBox cbDotDotParent = new CheckBox(Messages.t("settings.dotdot_parent"));
        cbDotDotParent.setSelected(AppPreferences.isUseDotDotParent());
        cbDotDotParent.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));
        Label lblDefaultSort = new Label(Messages.t("settings.default_sort"));
        ComboBox<SortField> defaultSortCombo = new ComboBox<>();
        defaultSortCombo.getItems().addAll(SortField.values());
        // Each SortField shows its own label. fromString returns null because the combo is never
        // edited as text.
        defaultSortCombo.setConverter(new StringConverter<>() {
            @Override public String toString(SortField f) { return f == null ? "" : f.label(); }
            @Override public SortField fromString(String s) { return null; }
        });
        // valueOf throws IllegalArgumentException for a stored name that matches no constant. In
        // that case NAME is shown, and OK saves it.
        try {
            defaultSortCombo.setValue(SortField.valueOf(AppPreferences.getDefaultSortField()));
        } catch (IllegalArgumentException ex) {
            defaultSortCombo.setValue(SortField.NAME);
        }
        ToggleGroup defaultSortDirGroup = new ToggleGroup();
        RadioButton rbSortAsc = new RadioButton(Messages.t("settings.sort_asc"));
        RadioButton rbSortDesc = new RadioButton(Messages.t("settings.sort_desc"));
        rbSortAsc.setToggleGroup(defaultSortDirGroup);
        rbSortDesc.setToggleGroup(defaultSortDirGroup);
        (AppPreferences.getDefaultSortAsc() ? rbSortAsc : rbSortDesc).setSelected(true);

        Button btnClearFolderSorts = new Button(Messages.t("settings.clear_folder_sorts"));
        // Clearing folder sorts happens as soon as it is confirmed and is not undone by cancelling
        // the settings dialog.
        btnClearFolderSorts.setOnAction(e -> {
            Alert confirm = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_folder_sorts_confirm"),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(bt -> {
                if (bt != ButtonType.OK) return;
                com.sytera.cullstack.service.RatingsStore.get().clearAllFolderSort();
                mc.showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
            });
        });

        Label lblSlideshow = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowCombo = new ComboBox<>();
        slideshowCombo.getItems().addAll(3, 5, 10, 30, 60);
        slideshowCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer s) {
                return s == null ? "" : Messages.t("settings.slideshow_seconds", s);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        // Only the five listed intervals can be chosen. A stored value outside them, such as 7,
        // shows as 5 and is saved as 5 on OK.
        int curSlideshow = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowCombo.getItems().contains(curSlideshow)) {
            slideshowCombo.setValue(curSlideshow);
        } else {
            slideshowCombo.setValue(5);
        }

        // Viewer scrub step.
        Label lblScrub = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubCombo = new ComboBox<>();
        scrubCombo.getItems().addAll(1, 2, 3, 5, 10, 30);
        // The scrub step reuses the slideshow seconds message for its labels.
        scrubCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer s) {
                return s == null ? "" : Messages.t("settings.slideshow_seconds", s);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        // A stored step that is not among 1, 2, 3, 5, 10 or 30 falls back to 5, the same way the
        // slideshow interval does.
        int curScrub = AppPreferences.getScrubStepSeconds();
        if (scrubCombo.getItems().contains(curScrub)) {
            scrubCombo.setValue(curScrub);
        } else {
            scrubCombo.setValue(5);
        }

        // Convert defaults: output format and quality.
        Label lblConvertFmt = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormatCombo = new ComboBox<>();
        convertFormatCombo.getItems().addAll("jpg", "png");
        convertFormatCombo.getItems().add("webp");
        // HEIC is only offered when the HEIC decoder is available.
        if (com.sytera.cullstack.service.HeicDecoder.isAvailable()) {
            // HEIC is offered only when its decoder is available. A stored format outside the list
            // is still set as the value and saved back unchanged on OK.
            convertFormatCombo.getItems().add("heic");
        }
        convertFormatCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return s == null ? "" : s.toUpperCase(); }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormatCombo.setValue(AppPreferences.getConvertFormat());

        Label lblConvertQ = new Label(Messages.t("settings.convert_quality"));
        // Quality runs from 60 to 100. Nine minor ticks between major units of 10 put a tick on
        // every integer, and snapping keeps the value on them, so a drag to 87.4 settles at 87.
        Slider convertQSlider = new Slider(60, 100, AppPreferences.getConvertQuality());
        convertQSlider.setBlockIncrement(1);
        convertQSlider.setMajorTickUnit(10);
        convertQSlider.setMinorTickCount(9);
        convertQSlider.setSnapToTicks(true);
        convertQSlider.setPrefWidth(180);
        Label convertQValue = new Label(AppPreferences.getConvertQuality() + "%");
        convertQValue.setMinWidth(40);
        // The readout truncates with intValue, while the saved value uses Math.round.
        convertQSlider.valueProperty().addListener((o, n, v) ->
                convertQValue.setText(v.intValue() + "%"));
        convertQSlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        // Image Handling extensions
        Label lblImgExt = new Label(Messages.t("settings.image_extensions"));
        TextField tfImgExt = new TextField(AppPreferences.getAllowedImageExtensions());
        tfImgExt.setPrefColumnCount(40);
        Label lblVidExt = new Label(Messages.t("settings.video_extensions"));
        TextField tfVidExt = new TextField(AppPreferences.getAllowedVideoExtensions());
        tfVidExt.setPrefColumnCount(40);
        Label lblExtHint = new Label(Messages.t("settings.extensions_hint"));
        lblExtHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button btnExtReset = new Button(Messages.t("settings.reset_defaults"));
        // Reset only fills the two text fields with the built-in lists. Nothing is stored until OK
        // trims and saves the field text.
        btnExtReset.setOnAction(e -> {
            tfImgExt.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f");
            tfVidExt.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
        });

        // Files: disk-cache management
        Label lblClear = new Label(Messages.t("settings.clear_cache"));
        // The first item is the translated "all" label; the others are cache subtree names passed
        // straight to clearCacheSubtree. The first item is selected by default.
        ComboBox<String> clearCombo = new ComboBox<>();
        clearCombo.getItems().addAll(
                Messages.t("settings.clear_cache.all"),
                "mobile", "webdav", "sftp", "dropbox", "onedrive",
                "photos", "thumbs", "embeddings");
        clearCombo.setValue(clearCombo.getItems().get(0));
        Button clearBtn = new Button(Messages.t("settings.clear_cache_btn"));
        clearBtn.setOnAction(e -> {
            // The choice is matched by its text against a freshly translated "all" label. Any
            // other text is treated as a subtree name.
            String choice = clearCombo.getValue();
            String allLabel = Messages.t("settings.clear_cache.all");
            Alert confirm = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_cache_confirm", choice),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(bt -> {
                if (bt != ButtonType.OK) return;
                // Deletion starts on the executor as soon as it is confirmed, not on OK. The count
                // it returns goes into the status message.
                mc.executor.submit(() -> {
                    int freed = choice.equals(allLabel)
                            ? clearAllCaches()
                            : clearCacheSubtree(choice);
                    javafx.application.Platform.runLater(() ->
                            mc.showStatusMessage(Messages.t("settings.clear_cache_done", freed, choice)));
                });
            });
        });
        HBox clearRow = new HBox(8, clearCombo, clearBtn);

        // Files: disk cache size cap.
        Label lblCacheMax = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxCombo = new ComboBox<>();
        cacheMaxCombo.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer n) {
                if (n == null) return "";
                // Zero is shown as unlimited; every other number is shown as gigabytes.
                return n == 0
                        ? Messages.t("settings.cache_max.unlimited")
                        : Messages.t("settings.cache_max.gb", n);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int curMax = AppPreferences.getCacheMaxGB();
        // A stored cap that is not one of the listed sizes, such as 7, is inserted at the top of
        // the list so it can be shown and kept.
        if (!cacheMaxCombo.getItems().contains(curMax)) cacheMaxCombo.getItems().add(0, curMax);
        cacheMaxCombo.setValue(curMax);
        Label lblCacheCurrent = new Label(Messages.t("settings.cache_current.loading"));
        lblCacheCurrent.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        mc.executor.submit(() -> {
            // The cache is measured on the executor and converted from bytes to GiB by dividing by
            // 1024³, shown with two decimals. For example, 1,610,612,736 bytes gives "1.50".
            double gb = CacheEvictor.currentSizeBytes() / (1024.0 * 1024 * 1024);
            String text = Messages.t("settings.cache_current", String.format("%.2f", gb));
            javafx.application.Platform.runLater(() -> lblCacheCurrent.setText(text));
        });
        HBox cacheMaxRow = new HBox(8, cacheMaxCombo, lblCacheCurrent);
        cacheMaxRow.setAlignment(Pos.CENTER_LEFT);

        // Files: video snapshot format and conflict policy.
        Label lblSnapFmt = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> snapFmtCombo = new ComboBox<>();
        snapFmtCombo.getItems().addAll("png", "jpg");
        snapFmtCombo.setValue(AppPreferences.getVideoSnapshotFormat());

        // Default conflict policy, stored as machine keys.
        Label lblConflict = new Label(Messages.t("settings.conflict_policy"));
        // The two arrays are parallel: index i of conflictKeys is the stored value for the label
        // at index i of conflictLabels. Their order must stay aligned here and in the OK loop.
        String[] conflictKeys = { "ask", "keepBoth", "overwrite", "skip" };
        String[] conflictLabels = {
            Messages.t("settings.conflict_ask"),
            Messages.t("settings.conflict_keep_both"),
            Messages.t("settings.conflict_overwrite"),
            Messages.t("settings.conflict_skip")
        };
        ComboBox<String> conflictCombo = new ComboBox<>();
        conflictCombo.getItems().addAll(conflictLabels);
        String curPolicy = AppPreferences.getConflictPolicy();
        for (int i = 0; i < conflictKeys.length; i++) {
            if (conflictKeys[i].equals(curPolicy)) { conflictCombo.setValue(conflictLabels[i]); break; }
        }
        // An unknown stored policy leaves the combo empty after the loop, so the first label, the
        // one for "ask", is selected.
        if (conflictCombo.getValue() == null) conflictCombo.setValue(conflictLabels[0]);

        // Default delete policy: move to trash or delete permanently.
        Label lblDelPolicy = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup delPolicyGroup = new ToggleGroup();
        RadioButton rbDelTrash     = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton rbDelPermanent = new RadioButton(Messages.t("settings.delete_permanent"));
        rbDelTrash.setToggleGroup(delPolicyGroup);
        rbDelPermanent.setToggleGroup(delPolicyGroup);
        (AppPreferences.isPermanentDelete() ? rbDelPermanent : rbDelTrash).setSelected(true);
        HBox delPolicyBar = new HBox(16, rbDelTrash, rbDelPermanent);

        // Mobile import: destination folder.
        Label lblMobileDest = new Label(Messages.t("settings.mobile_import_folder"));
        TextField tfMobileDest = new TextField(AppPreferences.getMobileImportDirectory());
        tfMobileDest.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        tfMobileDest.setPrefColumnCount(40);
        Button btnMobileDestBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        btnMobileDestBrowse.setOnAction(e -> {
            String cur = tfMobileDest.getText();
            File start = null;
            // The chooser starts in the folder typed in the field if that is a directory.
            // Otherwise it uses the Pictures folder under home if that exists, and otherwise
            // passes null.
            if (cur != null && !cur.isEmpty() && new File(cur).isDirectory()) start = new File(cur);
            else {
                File photos = new File(System.getProperty("user.home"), "Pictures");
                if (photos.isDirectory()) start = photos;
            }
            com.sytera.cullstack.ui.FolderPicker.choose(
                    Messages.t("settings.mobile_import_folder"), start, "mobileimport")
                    .ifPresent(dir -> tfMobileDest.setText(dir.getAbsolutePath()));
        });
        Button btnMobileDestClear = new Button(Messages.t("settings.mobile_import_clear"));
        // Clearing leaves an empty string, which OK trims and saves.
        btnMobileDestClear.setOnAction(e -> tfMobileDest.setText(""));
        HBox mobileDestBar = new HBox(8, tfMobileDest, btnMobileDestBrowse, btnMobileDestClear);
        HBox.setHgrow(tfMobileDest, Priority.ALWAYS);

        // General: language
        Label lblLanguage = new Label(Messages.t("settings.language"));
        ComboBox<String> languageCombo = new ComboBox<>();
        languageCombo.getItems().addAll(Messages.SUPPORTED_LANGS);
        languageCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String l) { return l == null ? "" : Messages.t("language.name." + l); }
            @Override public String fromString(String s) { return s; }
        });
        String curLang = Messages.activeLanguage();
        // An active language outside SUPPORTED_LANGS shows as "en". The converter names each code
        // through a "language.name." message key.
        if (Messages.SUPPORTED_LANGS.contains(curLang)) languageCombo.setValue(curLang);
        else languageCombo.setValue("en");

        // Display: style + dark mode
        Label lblStyle = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> styleCombo = new ComboBox<>();
        // The five style ids are shown through "settings.theme_style." keys. A stored id outside
        // the list is still set as the value.
        styleCombo.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
        styleCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) {
                return s == null ? "" : Messages.t("settings.theme_style." + s);
            }
            @Override public String fromString(String s) { return s; }
        });
        styleCombo.setValue(AppPreferences.getThemeStyle());

        CheckBox darkModeBox = new CheckBox(Messages.t("settings.dark_mode"));
        darkModeBox.setSelected(AppPreferences.isDarkMode());
        darkModeBox.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        // User-defined crop export presets.
        Label lblCrops = new Label(Messages.t("settings.crop_sizes"));
        // Each preset row is a String[] of {name, width, height} in pixels, the same shape
        // showCropPresetDialog returns. The three cell factories read indices 0, 1 and 2.
        TableView<String[]> cropsTable = new TableView<>();
        TableColumn<String[], String> nameCol = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> widthCol = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> heightCol = new TableColumn<>(Messages.t("settings.crop_col_height"));
        nameCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue()[0]));
        widthCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue()[1]));
        heightCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue()[2]));
        nameCol.setPrefWidth(260);
        widthCol.setPrefWidth(110);
        heightCol.setPrefWidth(110);
        cropsTable.getColumns().setAll(List.of(nameCol, widthCol, heightCol));
        cropsTable.setPrefHeight(150);
        cropsTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        cropsTable.setPlaceholder(new Label(Messages.t("settings.crop_placeholder")));
        Button addCropBtn = new Button(Messages.t("common.add"));
        Button editCropBtn = new Button(Messages.t("common.edit"));
        Button delCropBtn = new Button(Messages.t("common.remove"));
        // Edit and remove are disabled while no row is selected; the handlers also guard against
        // an index of -1.
        editCropBtn.disableProperty().bind(cropsTable.getSelectionModel().selectedItemProperty().isNull());
        delCropBtn.disableProperty().bind(cropsTable.getSelectionModel().selectedItemProperty().isNull());
        // A null result from the preset dialog means cancel or invalid input, and nothing is
        // added.
        addCropBtn.setOnAction(e -> {
            String[] entry = showCropPresetDialog(null);
            if (entry != null) cropsTable.getItems().add(entry);
        });
        // Editing swaps in the new array at the selected index instead of changing the old array,
        // so the list reports a replacement.
        editCropBtn.setOnAction(e -> {
            int idx = cropsTable.getSelectionModel().getSelectedIndex();
            if (idx < 0) return;
            String[] entry = showCropPresetDialog(cropsTable.getItems().get(idx));
            if (entry != null) cropsTable.getItems().set(idx, entry);
        });
        delCropBtn.setOnAction(e -> {
            int idx = cropsTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0) cropsTable.getItems().remove(idx);
        });
        HBox cropButtons = new HBox(8, addCropBtn, editCropBtn, delCropBtn);

        TabPane tabs = new TabPane();
        // Tabs cannot be closed, so every tab stays reachable for as long as the dialog is open.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        VBox generalBox = new VBox(10,
                lblLanguage, languageCombo,
                new Separator(),
                lblStartup, startupBar,
                new Separator(),
                cbShowHidden, cbShowSplash, cbCheckUpdates);
        generalBox.setPadding(new Insets(16));

        // Media filter and cull-media radios for the Display tab; persisted on OK.
        Label lblMediaFilter = new Label(Messages.t("settings.media_filter"));
        ToggleGroup mediaFilterGroup = new ToggleGroup();
        RadioButton rbFilterBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton rbFilterImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton rbFilterVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        rbFilterBoth.setToggleGroup(mediaFilterGroup);
        rbFilterImages.setToggleGroup(mediaFilterGroup);
        rbFilterVideos.setToggleGroup(mediaFilterGroup);
        // An unknown stored media-filter mode selects both. The OK handler mirrors this, saving
        // both unless images or videos is selected.
        switch (AppPreferences.getMediaFilterMode()) {
            case "images" -> rbFilterImages.setSelected(true);
            case "videos" -> rbFilterVideos.setSelected(true);
            default       -> rbFilterBoth.setSelected(true);
        }
        HBox mediaFilterBox = new HBox(16, rbFilterImages, rbFilterVideos, rbFilterBoth);

        Label lblCullMedia = new Label(Messages.t("settings.cull_media"));
        ToggleGroup cullMediaGroup = new ToggleGroup();
        RadioButton rbCullImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton rbCullVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        RadioButton rbCullBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        rbCullImages.setToggleGroup(cullMediaGroup);
        rbCullVideos.setToggleGroup(cullMediaGroup);
        rbCullBoth.setToggleGroup(cullMediaGroup);
        // For cull media the fallback is images instead, and the OK handler mirrors that fallback
        // too.
        switch (AppPreferences.getCullMediaMode()) {
            case "videos" -> rbCullVideos.setSelected(true);
            case "both"   -> rbCullBoth.setSelected(true);
            default       -> rbCullImages.setSelected(true);
        }
        // One tooltip serves all three.
        Tooltip cullMediaTip = new Tooltip(Messages.t("settings.cull_media.tooltip"));
        rbCullImages.setTooltip(cullMediaTip);
        rbCullVideos.setTooltip(cullMediaTip);
        rbCullBoth.setTooltip(cullMediaTip);
        HBox cullMediaBox = new HBox(16, rbCullImages, rbCullVideos, rbCullBoth);

        // Display tab: Theme + Mode + UI font + Interaction.
        Label lblUiFont = new Label(Messages.t("settings.ui_font_size"));
        // The UI font runs from 10 to 24 px. A major unit of 2 with one minor tick puts a tick on
        // every pixel, and snapping keeps the value whole.
        Slider uiFontSlider = new Slider(10, 24, AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontValue = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontValue.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
        // Unlike the other controls, this listener writes the preference and applies it on every
        // change. The new size is therefore in effect whether the dialog ends with OK or Cancel.
        uiFontSlider.valueProperty().addListener((o, n, v) -> {
            int px = v.intValue();
            uiFontValue.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            // Apply live so the user previews without restart.
            mc.applyUiFontSize();
        });

        Label lblNetworkThumbs = new Label(Messages.t("settings.network_thumbs.label"));
        // Three NetworkThumbnails values are offered. The converter is set after the value, which
        // only affects how the value is displayed.
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsCombo = new ComboBox<>();
        networkThumbsCombo.getItems().addAll(AppPreferences.NetworkThumbnails.BOTH,
                AppPreferences.NetworkThumbnails.PHOTOS_ONLY, AppPreferences.NetworkThumbnails.OFF);
        networkThumbsCombo.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.NetworkThumbnails m) {
                if (m == null) return "";
                return switch (m) {
                    case BOTH        -> Messages.t("settings.network_thumbs.both");
                    case PHOTOS_ONLY -> Messages.t("settings.network_thumbs.photos");
                    case OFF         -> Messages.t("settings.network_thumbs.off");
                };
            }
            @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTooltip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        lblNetworkThumbs.setTooltip(networkThumbsTooltip);
        networkThumbsCombo.setTooltip(networkThumbsTooltip);
        HBox networkThumbsBox = new HBox(8, lblNetworkThumbs, networkThumbsCombo);
        networkThumbsBox.setAlignment(Pos.CENTER_LEFT);

        VBox displayBox = new VBox(10,
                lblStyle, styleCombo,
                darkModeBox,
                new HBox(8, lblUiFont, uiFontSlider, uiFontValue),
                new Separator(),
                lblMediaFilter, mediaFilterBox,
                lblCullMedia, cullMediaBox,
                new Separator(),
                cbGridShowFilenames, viewerModeBar, diagnosticBar, cbShowIptcEditor, cbShowExifPanel, cbStackExpanded, cbNonDestructiveEdit, cbDotDotParent,
                networkThumbsBox,
                cbRawFullDecode,
                new Separator(),
                new HBox(8, lblSlideshow, slideshowCombo),
                new HBox(8, lblScrub, scrubCombo),
                new HBox(8, lblConvertFmt, convertFormatCombo),
                new HBox(8, lblConvertQ, convertQSlider, convertQValue),
                new Separator(),
                new HBox(8, lblDefaultSort, defaultSortCombo, rbSortAsc, rbSortDesc),
                btnClearFolderSorts);
        displayBox.setPadding(new Insets(16));

        VBox filesBox = new VBox(10,
                lblImgExt, tfImgExt,
                lblVidExt, tfVidExt,
                lblExtHint, btnExtReset,
                new Separator(),
                lblCacheMax, cacheMaxRow,
                lblClear, clearRow,
                new Separator(),
                lblSnapFmt, snapFmtCombo,
                new Separator(),
                lblConflict, conflictCombo,
                new Separator(),
                lblDelPolicy, delPolicyBar,
                new Separator(),
                lblMobileDest, mobileDestBar);
        filesBox.setPadding(new Insets(16));

        VBox cropBox = new VBox(10, lblCrops, cropsTable, cropButtons);
        cropBox.setPadding(new Insets(16));
        VBox.setVgrow(cropsTable, Priority.ALWAYS);

        VBox playbackBox = new VBox(10,
                videoModeBox,
                new Separator(),
                subtitleStyleBox);
        playbackBox.setPadding(new Insets(16));

        // AI tab.
        CheckBox aiEnabledBox = new CheckBox(Messages.t("settings.ai.enabled"));
        // The AI checkbox drives the disabled state of the neural-engine and isolate boxes through
        // bindings, and of the tune button through a listener.
        aiEnabledBox.setSelected(AppPreferences.isAIEnabled());
        // Neural Engine toggle: disabled where AIService reports it unreachable.
        CheckBox neuralEngineBox = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        neuralEngineBox.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Reachability is checked once, when the dialog opens. The binding below adds it as a
        // constant property, so the box is disabled whenever AI is off or the engine is
        // unreachable.
        boolean aneReachable = com.sytera.cullstack.service.AIService.canUseNeuralEngine();
        neuralEngineBox.setDisable(!aneReachable);
        // Tie enablement to both "AI is enabled" and "ANE reachable".
        neuralEngineBox.disableProperty().addListener((o, old, v) -> { });
        neuralEngineBox.disableProperty().bind(aiEnabledBox.selectedProperty().not()
                .or(new javafx.beans.property.SimpleBooleanProperty(!aneReachable)));
        // Isolate AI results; only available while AI is enabled.
        CheckBox isolateBox = new CheckBox(Messages.t("settings.ai.isolate_results"));
        isolateBox.setSelected(AppPreferences.isIsolateAiResults());
        isolateBox.setTooltip(new Tooltip(Messages.t("settings.ai.isolate_results_tip")));
        isolateBox.disableProperty().bind(aiEnabledBox.selectedProperty().not());
        // Calibration and manual tuning are shown only on Apple Intel.
        boolean intelTuningVisible = com.sytera.cullstack.service.AIService.PLATFORM
                == com.sytera.cullstack.service.AIService.Platform.APPLE_INTEL;
        // These nodes are created on every platform. The loop further down hides them unless
        // AIService.PLATFORM is APPLE_INTEL.
        Separator intelSeparator = new Separator();
        Label intelTuningLabel = new Label(Messages.t("settings.ai.advanced"));
        intelTuningLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        Label intelDevicesLabel = new Label();
        intelDevicesLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        intelDevicesLabel.setWrapText(true);
        // The graphics summary is gathered on the executor. An empty summary leaves the label
        // blank.
        mc.executor.submit(() -> {
            String summary = com.sytera.cullstack.service.AIService.graphicsSummary();
            if (!summary.isEmpty()) {
                javafx.application.Platform.runLater(() ->
                        intelDevicesLabel.setText(Messages.t("settings.ai.graphics", summary)));
            }
        });
        Label intelTuneStatus = new Label(); intelTuneStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        intelTuneStatus.setWrapText(true);
        // Model filename -> message key for its label.
        java.util.Map<String, String> modelNameKeys = java.util.Map.of(
                "face_yunet.onnx",   "settings.ai.model.face",
                "person_detect.onnx","settings.ai.model.person",
                "nsfw.onnx",         "settings.ai.model.nsfw",
                "eye_state.onnx",    "settings.ai.model.eyes",
                "ai-detector.onnx",  "settings.ai.model.aigen",
                "clip_image.onnx",   "settings.ai.model.clip");
        // calibratedCounts is read at indices 0, 1 and 2. When the third count is zero, the
        // untuned message is shown. Otherwise the first two fill the status, and each modelStatus
        // pair of {filename, device} adds a line: filenames missing from modelNameKeys are shown
        // as they are, and any device other than "gpu" is shown as CPU.
        Runnable refreshTuneStatus = () -> {
            int[] c = com.sytera.cullstack.service.AICalibration.calibratedCounts();
            if (c[2] == 0) {
                intelTuneStatus.setText(Messages.t("settings.ai.tune_untuned")); return; }
            StringBuilder sb = new StringBuilder(Messages.t("settings.ai.tune_status", c[0], c[1]));
            // Where each model runs, as recorded by the last calibration.
            for (String[] mp : com.sytera.cullstack.service.AICalibration.modelStatus()) {
                String key = modelNameKeys.get(mp[0]);
                String name = key != null ? Messages.t(key) : mp[0];
                String dev = "gpu".equals(mp[1]) ? "GPU" : "CPU";
                sb.append("\n   • ").append(name).append(" — ").append(dev);
            }
            intelTuneStatus.setText(sb.toString());
        };
        refreshTuneStatus.run();
        Button intelTuneBtn = new Button(Messages.t("settings.ai.tune"));
        intelTuneBtn.setDisable(!aiEnabledBox.isSelected());
        // A listener is used instead of a binding because the handler below also sets the disabled
        // state directly while retuning runs, and a bound property cannot be set.
        aiEnabledBox.selectedProperty().addListener((o, a, b) -> intelTuneBtn.setDisable(!b));
        // Retuning runs on the executor. Afterwards the status is read again, any error is shown
        // in the status line, and the button is re-enabled only if AI is still enabled.
        intelTuneBtn.setOnAction(e -> {
            intelTuneBtn.setDisable(true);
            intelTuneStatus.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                String failed = null;
                try { com.sytera.cullstack.service.AICalibration.retune(); }
                catch (Throwable t) { failed = String.valueOf(t); }
                // failed is reassigned in the catch, so it is copied into the effectively final
                // err for the FX-thread lambda.
                final String err = failed;
                javafx.application.Platform.runLater(() -> {
                    refreshTuneStatus.run();
                    // The error replaces the status that was just refreshed, so a failure stays
                    // visible. String.valueOf(t) includes the exception's class name.
                    if (err != null) intelTuneStatus.setText(err);
                    intelTuneBtn.setDisable(!aiEnabledBox.isSelected());
                });
            });
        });
        Label intelTuneHint = new Label(Messages.t("settings.ai.tune_hint"));
        intelTuneHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        intelTuneHint.setWrapText(true);
        // Visible and managed are set together, so hidden nodes also take no space in the AI tab's
        // layout.
        for (javafx.scene.Node n : new javafx.scene.Node[]{
                intelSeparator, intelTuningLabel, intelDevicesLabel, intelTuneStatus, intelTuneBtn,
                intelTuneHint}) {
            n.setVisible(intelTuningVisible);
            n.setManaged(intelTuningVisible);
        }

        Label platformLabel = new Label(
                Messages.t("settings.ai.platform", com.sytera.cullstack.service.AIService.PLATFORM.name()));
        platformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label statusLabel = new Label(com.sytera.cullstack.service.AIService.statusLine());
        statusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        Label modelsDirLabel = new Label(
                Messages.t("settings.ai.models_dir",
                        com.sytera.cullstack.service.AIService.MODELS_DIR.getAbsolutePath()));
        modelsDirLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsDirLabel.setWrapText(true);

        Button smokeBtn = new Button(Messages.t("settings.ai.test"));
        smokeBtn.setOnAction(e -> {
            // The smoke test runs on the executor. Its alert is built and shown on the FX thread
            // through runLater, as an error alert when the test fails.
            mc.executor.submit(() -> {
                boolean ok = com.sytera.cullstack.service.AIService.smokeTest();
                String msg = ok ? Messages.t("settings.ai.test_ok") : Messages.t("settings.ai.test_failed");
                javafx.application.Platform.runLater(() -> {
                    Alert a = com.sytera.cullstack.ui.Dialogs.ownedAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                            msg, ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
            });
        });

        Label privacyLabel = new Label(Messages.t("settings.ai.privacy_note"));
        privacyLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        privacyLabel.setWrapText(true);

        // Semantic search (CLIP) model variant, downloaded via the button.
        Label clipVariantLabel = new Label(Messages.t("settings.ai.clip_variant"));
        javafx.scene.control.ComboBox<String> clipVariantCombo = new javafx.scene.control.ComboBox<>();
        clipVariantCombo.getItems().addAll("b32", "l14");
        // The two variants map to their own message keys; any value other than "b32" is shown with
        // the l14 label.
        clipVariantCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String v) {
                if (v == null) return "";
                return "b32".equals(v)
                        ? Messages.t("settings.ai.clip_variant.b32")
                        : Messages.t("settings.ai.clip_variant.l14");
            }
            @Override public String fromString(String s) { return null; }
        });
        clipVariantCombo.setValue(AppPreferences.getClipVariant());
        Label clipStatus = new Label("");
        clipStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button clipDownloadBtn = new Button(Messages.t("settings.ai.clip_download"));
        clipDownloadBtn.setOnAction(e -> {
            String variant = clipVariantCombo.getValue();
            // A missing combo value falls back to "b32". The value is copied into chosen because
            // variant is reassigned, and the executor lambda needs an effectively final value.
            if (variant == null) variant = "b32";
            final String chosen = variant;
            clipDownloadBtn.setDisable(true);
            clipStatus.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    // Progress uses the same percent-or-megabytes format as the model rows; the
                    // third argument is passed as null.
                    com.sytera.cullstack.service.CLIPDownloader.download(chosen,
                            (label, done, total) -> javafx.application.Platform.runLater(() -> {
                                String pct = total > 0
                                        ? String.format("%.0f%%", 100.0 * done / total)
                                        : String.format("%.1f MB", done / 1_048_576.0);
                                clipStatus.setText(Messages.t("settings.ai.clip_download_progress", label, pct));
                            }),
                            null);
                    // Clear the embedding cache and reset the service so the new model is used.
                    com.sytera.cullstack.service.EmbeddingCache.clearAll();
                    com.sytera.cullstack.service.CLIPService.reset();
                    javafx.application.Platform.runLater(() -> {
                        clipStatus.setText(Messages.t("settings.ai.clip_download_done"));
                        // The button is re-enabled after both success and failure. Either change
                        // fires the listener that refreshes the indexed count.
                        clipDownloadBtn.setDisable(false);
                    });
                } catch (Throwable t) {
                    javafx.application.Platform.runLater(() -> {
                        clipStatus.setText(Messages.t("settings.ai.clip_download_failed", t.getMessage()));
                        clipDownloadBtn.setDisable(false);
                    });
                }
            });
        });
        HBox clipRow = new HBox(8, clipVariantCombo, clipDownloadBtn);
        clipRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // Downloads every missing model after one confirmation.
        Label modelsStatus = new Label("");
        modelsStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsStatus.setWrapText(true);
        // The download-all button is created here but placed in the plugins tab's button bar.
        // refreshModelsStatus disables it whenever nothing is missing.
        Button modelsDownloadBtn = new Button(Messages.t("settings.ai.models_download"));
        Runnable refreshModelsStatus = () -> {
            java.util.List<com.sytera.cullstack.service.ModelDownloader.Entry> absent =
                    com.sytera.cullstack.service.ModelDownloader.missing();
            if (absent.isEmpty()) {
                modelsStatus.setText(Messages.t("settings.ai.models_all_installed"));
                modelsDownloadBtn.setDisable(true);
            } else {
                // Sizes come from each entry's declared bytes, summed and shown in whole MiB. For
                // example, entries of 10,485,760 and 5,242,880 bytes give "15".
                long totalBytes = 0;
                for (var e : absent) totalBytes += e.bytes();
                modelsStatus.setText(Messages.t("settings.ai.models_missing",
                        absent.size(), String.format("%.0f", totalBytes / 1_048_576.0)));
                modelsDownloadBtn.setDisable(false);
            }
        };
        refreshModelsStatus.run();
        modelsDownloadBtn.setOnAction(e -> {
            // The missing list is read again when the button is pressed, so files installed since
            // the dialog opened are neither listed nor downloaded.
            java.util.List<com.sytera.cullstack.service.ModelDownloader.Entry> absent =
                    com.sytera.cullstack.service.ModelDownloader.missing();
            if (absent.isEmpty()) return;
            StringBuilder listing = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
            for (var a : absent) {
                listing.append("\n\n").append(Messages.t(a.featureKey()))
                       .append("\n   ").append(a.sourcePage())
                       .append("\n   ").append(a.licence()).append(", ")
                       .append(String.format("%.1f MB", a.bytes() / 1_048_576.0));
            }
            Alert consent = com.sytera.cullstack.ui.Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    listing.toString(), ButtonType.OK, ButtonType.CANCEL);
            consent.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            consent.getDialogPane().setPrefWidth(560);
            // Only an explicit OK starts the downloads; closing the consent alert counts as
            // cancel.
            if (consent.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            modelsDownloadBtn.setDisable(true);
            mc.executor.submit(() -> {
                int installed = 0;
                // Models download one after another inside a single executor task. A failure is
                // reported in the status line, and the loop goes on to the next entry.
                for (var a : absent) {
                    try {
                        com.sytera.cullstack.service.ModelDownloader.download(a,
                                (label, done, total) -> javafx.application.Platform.runLater(() -> {
                                    String pct = total > 0
                                            ? String.format("%.0f%%", 100.0 * done / total)
                                            : String.format("%.1f MB", done / 1_048_576.0);
                                    modelsStatus.setText(Messages.t("settings.ai.models_progress", label, pct));
                                }));
                        // The counter only grows for downloads that returned without throwing.
                        installed++;
                    } catch (Throwable ex) {
                        String msg = ex.getMessage();
                        javafx.application.Platform.runLater(() -> modelsStatus.setText(
                                Messages.t("settings.ai.models_failed", a.filename(), msg)));
                    }
                }
                final int n = installed;
                javafx.application.Platform.runLater(() -> {
                    // The current text is captured before refreshModelsStatus overwrites it. When
                    // nothing was installed (n is 0), the last progress or failure text can then
                    // be put back; for example, one failed entry out of one leaves that failure
                    // showing.
                    String shown = modelsStatus.getText();
                    // It re-enables the button if anything is still missing; the outcome (done
                    // count, or the last failure) is then shown again.
                    refreshModelsStatus.run();
                    modelsStatus.setText(n > 0 ? Messages.t("settings.ai.models_done", n) : shown);
                });
            });
        });
        HBox modelsActionRow = new HBox(8, modelsDownloadBtn);
        modelsActionRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // Similarity threshold in percent; the readout shows it as a 0..1 value.
        Label thresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
        // The similarity slider runs from 5 to 50 percent without snapping. A major unit of 5 with
        // four minor ticks marks every whole percent.
        javafx.scene.control.Slider thresholdSlider = new javafx.scene.control.Slider(5, 50,
                AppPreferences.getClipSimilarityThresholdPct());
        thresholdSlider.setMajorTickUnit(5);
        thresholdSlider.setMinorTickCount(4);
        thresholdSlider.setShowTickMarks(true);
        thresholdSlider.setShowTickLabels(true);
        thresholdSlider.setSnapToTicks(false);
        thresholdSlider.setPrefWidth(280);
        Label thresholdValue = new Label(String.format("%.2f",
                AppPreferences.getClipSimilarityThresholdPct() / 100.0));
        thresholdValue.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo';");
        // The readout rounds to a whole percent before dividing, as OK does when saving, so 22.7
        // shows "0.23" and is saved as 23.
        thresholdSlider.valueProperty().addListener((o, oldV, v) ->
                thresholdValue.setText(String.format("%.2f", Math.round(v.doubleValue()) / 100.0)));
        HBox thresholdRow = new HBox(8, thresholdSlider, thresholdValue);
        thresholdRow.setAlignment(Pos.CENTER_LEFT);

        // Phrase badges.
        CheckBox phraseBadgesBox = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesBox.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phraseBadgesField = new TextField(AppPreferences.getSemanticBadgePrompts());
        phraseBadgesField.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phraseBadgesField.setPrefWidth(360);
        // The prompt field is disabled while badges are off, but its text is saved on OK either
        // way.
        phraseBadgesField.disableProperty().bind(phraseBadgesBox.selectedProperty().not());
        Label phraseBadgesHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phraseBadgesHint.setWrapText(true);
        phraseBadgesHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        Label indexedLabel = new Label("");
        indexedLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // The count and size are read from the on-disk embedding cache. This runs once now and
        // again each time the download button goes from disabled to enabled.
        Runnable refreshIndexed = () -> {
            int n = com.sytera.cullstack.service.EmbeddingCache.countOnDisk();
            long bytes = com.sytera.cullstack.service.EmbeddingCache.sizeOnDiskBytes();
            indexedLabel.setText(Messages.t("settings.ai.clip_indexed", n, MainController.formatBytes(bytes)));
        };
        refreshIndexed.run();
        // Refresh the indexed count when a CLIP download finishes and the button is re-enabled.
        clipDownloadBtn.disableProperty().addListener((o, was, now) -> {
            if (was && !now) refreshIndexed.run();
        });

        // AI image detector (person / NSFW / eyes / AI-generated).
        CheckBox detectionBox = new CheckBox(Messages.t("settings.ai.detection_enabled"));
        detectionBox.setSelected(AppPreferences.isAiDetectionEnabled());
        detectionBox.setTooltip(new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));

        // Per-detector thresholds, each a percent slider.
        Label thresholdsHeader = new Label(Messages.t("settings.ai.thresholds_header"));
        thresholdsHeader.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");
        // Each detector uses the shared 0..100 slider factory, starting at its stored percentage.
        javafx.scene.control.Slider thNsfw       = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        javafx.scene.control.Slider thClosedEye  = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        javafx.scene.control.Slider thFaceConf   = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        javafx.scene.control.Slider thPersonConf = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        javafx.scene.control.Slider thFaceMatch  = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        javafx.scene.control.Slider thAiImage    = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
        VBox thresholds = new VBox(8,
                thresholdsHeader,
                thresholdRow("settings.ai.threshold_nsfw",        "settings.ai.threshold_nsfw_tooltip",        thNsfw),
                thresholdRow("settings.ai.threshold_closed_eye",  "settings.ai.threshold_closed_eye_tooltip",  thClosedEye),
                thresholdRow("settings.ai.threshold_face_conf",   "settings.ai.threshold_face_conf_tooltip",   thFaceConf),
                thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip", thPersonConf),
                thresholdRow("settings.ai.threshold_person_match","settings.ai.threshold_person_match_tooltip", thFaceMatch),
                thresholdRow("settings.ai.threshold_ai_image",    "settings.ai.threshold_ai_image_tooltip",    thAiImage));
        // Reset only moves the sliders, in order, to 50, 50, 30, 25, 35 and 85. They are persisted
        // on OK, and Cancel discards them.
        Button resetThresholds = new Button(Messages.t("settings.ai.thresholds_reset"));
        resetThresholds.setOnAction(e -> {
            thNsfw.setValue(50);
            thClosedEye.setValue(50);
            thFaceConf.setValue(30);
            thPersonConf.setValue(25);
            thFaceMatch.setValue(35);
            thAiImage.setValue(85);
        });
        thresholds.getChildren().add(resetThresholds);

        Label detectorHint = new Label(Messages.t("settings.ai.detector_hint"));
        detectorHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        detectorHint.setWrapText(true);

        VBox aiBox = new VBox(10,
                aiEnabledBox,
                neuralEngineBox,
                isolateBox,
                new Separator(), platformLabel, statusLabel, smokeBtn,
                new Separator(), thresholdLabel, thresholdRow, indexedLabel,
                phraseBadgesBox, phraseBadgesField, phraseBadgesHint,
                new Separator(), detectionBox, detectorHint,
                new Separator(), thresholds,
                // Apple Intel only; hidden elsewhere.
                intelSeparator, intelTuningLabel, intelDevicesLabel, intelTuneStatus, intelTuneBtn,
                intelTuneHint,
                new Separator(),
                privacyLabel);
        aiBox.setPadding(new Insets(16));

        // Plugins tab: one row per catalog model, plus the CLIP variant download.
        Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
        pluginsIntro.setWrapText(true);
        pluginsIntro.setStyle("-fx-text-fill: #bbb;");
        Label semanticHeader = new Label(Messages.t("settings.plugins.semantic"));
        semanticHeader.setStyle("-fx-font-weight: bold;");
        Label faceHeader = new Label(Messages.t("settings.plugins.face"));
        faceHeader.setStyle("-fx-font-weight: bold;");
        Label detectorHeader = new Label(Messages.t("settings.plugins.detector"));
        detectorHeader.setStyle("-fx-font-weight: bold;");
        Label pluginsManual = new Label(Messages.t("settings.plugins.manual"));
        pluginsManual.setWrapText(true);
        pluginsManual.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox pluginRows = new VBox(6);
        // An anonymous class is used instead of a lambda so that this refers to the Runnable
        // itself, which each row receives as its refresh callback. A successful row action
        // therefore clears and rebuilds every row from CATALOG.
        Runnable rebuildPluginRows = new Runnable() {
            @Override public void run() {
                pluginRows.getChildren().clear();
                for (com.sytera.cullstack.service.ModelDownloader.Entry e
                        : com.sytera.cullstack.service.ModelDownloader.CATALOG) {
                    pluginRows.getChildren().add(buildPluginRow(e, dlg, this));
                }
            }
        };
        // This is the first build; later rebuilds come from row actions, the rescan button and
        // selecting the tab.
        rebuildPluginRows.run();

        // Rows are built on refresh, so rescan picks up files changed outside the dialog.
        Button reveal = new Button(Messages.t("settings.plugins.reveal"));
        // The models folder is created first, so opening it also works before any model exists.
        reveal.setOnAction(e -> { com.sytera.cullstack.service.AIService.MODELS_DIR.mkdirs();
            com.sytera.cullstack.util.SystemFiles.open(com.sytera.cullstack.service.AIService.MODELS_DIR); });
        Button rescan = new Button(Messages.t("settings.plugins.refresh"));
        rescan.setOnAction(e -> rebuildPluginRows.run());
        Label modelsHeader = new Label(Messages.t("settings.plugins.models"));
        modelsHeader.setStyle("-fx-font-weight: bold;");
        HBox pluginButtons = new HBox(8, reveal, rescan, modelsDownloadBtn);
        pluginButtons.setAlignment(Pos.CENTER_LEFT);
        Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // Rebuild the rows whenever the tab is selected so they do not go stale.
        pluginsTab.setOnSelectionChanged(e -> { if (pluginsTab.isSelected()) rebuildPluginRows.run(); });
        VBox pluginsBox = new VBox(10,
                pluginsIntro, modelsDirLabel, pluginButtons,
                new Separator(), semanticHeader, clipVariantLabel, clipRow, clipStatus,
                new Separator(), modelsHeader, pluginRows, modelsStatus, pluginsManual);
        pluginsBox.setPadding(new Insets(16));

        // Each tab in a ScrollPane so a small window can reach every field.
        tabs.getTabs().addAll(
                new Tab(Messages.t("settings.tab.general"), scrollableTab(generalBox)),
                new Tab(Messages.t("settings.tab.display"), scrollableTab(displayBox)),
                new Tab(Messages.t("settings.tab.files"), scrollableTab(filesBox)),
                new Tab(Messages.t("settings.tab.crop"), scrollableTab(cropBox)),
                new Tab(Messages.t("settings.tab.playback"), scrollableTab(playbackBox)),
                new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox)),
                pluginsTab);
        // The plugins tab's content is set after the tabs are added, because its Tab object was
        // created earlier for the selection listener.
        pluginsTab.setContent(scrollableTab(pluginsBox));
        tabs.setPrefSize(620, 600);

        dlg.getDialogPane().setContent(tabs);
        // Only the OK result reaches the persisting branch below.
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Persist + apply on OK only.
        dlg.showAndWait().ifPresent(bt -> {
            // Any result other than OK leaves the stored preferences as they were, apart from the
            // actions that already took effect while the dialog was open.
            if (bt != ButtonType.OK) return;
            // General: hidden + languages + misc
            boolean showHiddenChanged = cbShowHidden.isSelected() != AppPreferences.isShowHidden();
            // showHiddenChanged was computed before this write, since afterwards the comparison
            // would always be false. Filenames, "..", theme, dark mode and language below use the
            // same compare-then-write order.
            AppPreferences.setShowHidden(cbShowHidden.isSelected());
            // Extensions are saved as the trimmed field text, without further checks.
            AppPreferences.setAllowedImageExtensions(tfImgExt.getText().trim());
            AppPreferences.setAllowedVideoExtensions(tfVidExt.getText().trim());
            // Persist the media-filter and cull-media selections from the Display tab.
            AppPreferences.setMediaFilterMode(rbFilterImages.isSelected() ? "images"
                    : rbFilterVideos.isSelected() ? "videos" : "both");
            // Cull media saves videos or both from their radios and images otherwise, matching the
            // fallback used when the radios were filled.
            AppPreferences.setCullMediaMode(rbCullVideos.isSelected() ? "videos"
                    : rbCullBoth.isSelected() ? "both" : "images");
            // Persist the AI toggles.
            AppPreferences.setAIEnabled(aiEnabledBox.isSelected());
            // The neural-engine value is saved even while its box is disabled, so the stored
            // selection survives while the engine is unreachable.
            AppPreferences.setAIUseNeuralEngine(neuralEngineBox.isSelected());
            AppPreferences.setIsolateAiResults(isolateBox.isSelected());
            // maybeAutoCalibrate is called on every OK, after the AI toggles are stored.
            com.sytera.cullstack.service.AICalibration.maybeAutoCalibrate();
            boolean newDetection = detectionBox.isSelected();
            boolean oldDetection = AppPreferences.isAiDetectionEnabled();
            // Detection visibility and both grid filters are refreshed only when the detection
            // toggle actually changed.
            if (newDetection != oldDetection) {
                AppPreferences.setAiDetectionEnabled(newDetection);
                // Update AI-detection visibility and re-apply the grid filter without a reload.
                if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
                mc.filter.applyGridFilter(mc.pane1);
                mc.filter.applyGridFilter(mc.pane2);
            }
            AppPreferences.NetworkThumbnails oldNet =
                    AppPreferences.getNetworkThumbnails();
            AppPreferences.NetworkThumbnails newNet =
                    networkThumbsCombo.getValue();
            // A null choice is ignored. A change reloads pane 1, and pane 2 only while the split
            // grid is on.
            if (newNet != null && newNet != oldNet) {
                AppPreferences.setNetworkThumbnails(newNet);
                // Reload both panes in place so the new setting applies immediately.
                mc.reloadPaneInPlace(mc.pane1);
                if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
            }
            // Each slider value is rounded to a whole percent before saving, so 84.6 becomes 85.
            AppPreferences.setNsfwThresholdPct((int) Math.round(thNsfw.getValue()));
            AppPreferences.setClosedEyeThresholdPct((int) Math.round(thClosedEye.getValue()));
            AppPreferences.setFaceConfThresholdPct((int) Math.round(thFaceConf.getValue()));
            AppPreferences.setPersonConfThresholdPct((int) Math.round(thPersonConf.getValue()));
            // Person-match threshold, also applied live to the controller.
            AppPreferences.setFaceMatchThresholdPct((int) Math.round(thFaceMatch.getValue()));
            // The controller's live threshold is read back from preferences and scaled to a
            // fraction, so 35 becomes 0.35f.
            mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;
            AppPreferences.setAiImageThresholdPct((int) Math.round(thAiImage.getValue()));
            // Semantic CLIP threshold + phrase badges.
            AppPreferences.setClipSimilarityThresholdPct((int) Math.round(thresholdSlider.getValue()));
            AppPreferences.setSemanticBadgesEnabled(phraseBadgesBox.isSelected());
            AppPreferences.setSemanticBadgePrompts(phraseBadgesField.getText());
            // The badge cache is cleared on every OK, whether or not the badge settings changed.
            com.sytera.cullstack.service.SemanticBadges.clear();
            // If the variant changed, wipe the cache so old-variant vectors don't mix with new.
            String newVariant = clipVariantCombo.getValue();
            // A variant change made here without downloading still clears the embedding cache and
            // resets the service, the same steps taken after a download.
            if (newVariant != null && !newVariant.equals(AppPreferences.getClipVariant())) {
                AppPreferences.setClipVariant(newVariant);
                com.sytera.cullstack.service.EmbeddingCache.clearAll();
                com.sytera.cullstack.service.CLIPService.reset();
            }
            // Disk-cache cap: a lower cap trims immediately.
            Integer newMax = cacheMaxCombo.getValue();
            // oldMax holds the newly chosen cap, or 10 when the combo has no value. prevMax is the
            // cap stored before this OK.
            int oldMax = newMax == null ? 10 : newMax;
            int prevMax = AppPreferences.getCacheMaxGB();
            AppPreferences.setCacheMaxGB(oldMax);
            // Eviction starts only when the new cap is limited and either there was no limit
            // before or the cap went down. So 25 to 10 or 0 to 5 trims, while 10 to 25 or any
            // change to 0 does not.
            if (oldMax > 0 && (prevMax == 0 || oldMax < prevMax)) {
                com.sytera.cullstack.service.CacheEvictor.enforceCapAsync();
            }
            // The startup folder is saved as "home" or "last"; the radios were seeded by comparing
            // against "home".
            AppPreferences.setStartupFolder(rbStartupHome.isSelected() ? "home" : "last");
            AppPreferences.setShowSplash(cbShowSplash.isSelected());
            AppPreferences.setMobileImportDirectory(tfMobileDest.getText().trim());
            // Thumbnail label mode change requires a grid redraw.
            boolean gridFilenamesChanged = AppPreferences.isGridShowFilenames() != cbGridShowFilenames.isSelected();
            AppPreferences.setGridShowFilenames(cbGridShowFilenames.isSelected());
            AppPreferences.setCheckUpdates(cbCheckUpdates.isSelected());
            AppPreferences.setDiagnosticLog(cbDiagnosticLog.isSelected());
            // A null viewer mode keeps the stored one.
            if (viewerModeCombo.getValue() != null) {
                AppPreferences.setViewerOpenMode(viewerModeCombo.getValue());
            }
            AppPreferences.setRawFullDecode(cbRawFullDecode.isSelected());
            // Never persist an enabled IPTC editor the license does not allow.
            boolean iptcOn = cbShowIptcEditor.isSelected();
            // The license is checked again at save time. If it does not allow the editor, the
            // checkbox is cleared and false is stored.
            if (iptcOn && !FeatureGate.iptcEditor()) { iptcOn = false; cbShowIptcEditor.setSelected(false); }
            AppPreferences.setShowIptcEditor(iptcOn);
            // The IPTC and EXIF panels are shown or hidden at once when they exist. Visible and
            // managed change together, so a hidden panel frees its space.
            if (mc.iptcEditorPane != null) {
                mc.iptcEditorPane.setVisible(iptcOn);
                mc.iptcEditorPane.setManaged(iptcOn);
            }
            // EXIF panel has no license gate.
            boolean exifOn = cbShowExifPanel.isSelected();
            AppPreferences.setShowExifPanel(exifOn);
            if (mc.exifPanel != null) {
                mc.exifPanel.setVisible(exifOn);
                mc.exifPanel.setManaged(exifOn);
            }
            // Video rendering mode, persisted as chosen.
            String selectedMode = rbVideoSoftware.isSelected() ? "software"
                    : rbVideoMetal.isSelected()    ? "metal"
                    :                                "hardware";
            // The mode comes only from the radios, so a disabled metal radio can never produce
            // "metal" here.
            AppPreferences.setVideoMode(selectedMode);
            AppPreferences.setSubtitleFontFamily(subtitleFontCombo.getValue());
            AppPreferences.setSubtitleFontSize((int) Math.round(subtitleSizeSlider.getValue()));
            // Colors are stored as "#RRGGBB" through colorToHex. Banner transparency is kept
            // separately, as the opacity slider's rounded percentage.
            AppPreferences.setSubtitleTextColor(colorToHex.apply(subtitleTextColorPicker.getValue()));
            AppPreferences.setSubtitleBannerEnabled(subtitleBannerCheck.isSelected());
            AppPreferences.setSubtitleBannerColor(colorToHex.apply(subtitleBannerColorPicker.getValue()));
            AppPreferences.setSubtitleBannerOpacity((int) Math.round(subtitleOpacitySlider.getValue()));
            AppPreferences.setStackDefaultExpanded(cbStackExpanded.isSelected());
            AppPreferences.setNonDestructiveEdit(cbNonDestructiveEdit.isSelected());
            // Toggling ".." needs the cells rebuilt.
            boolean dotDotChanged = cbDotDotParent.isSelected() != AppPreferences.isUseDotDotParent();
            AppPreferences.setUseDotDotParent(cbDotDotParent.isSelected());
            Integer newInterval = slideshowCombo.getValue();
            // A null combo value is skipped here and for the convert format and scrub step, so the
            // stored value stays.
            if (newInterval != null) AppPreferences.setSlideshowIntervalSeconds(newInterval);
            if (convertFormatCombo.getValue() != null)
                AppPreferences.setConvertFormat(convertFormatCombo.getValue());
            AppPreferences.setConvertQuality((int) Math.round(convertQSlider.getValue()));
            Integer newScrub = scrubCombo.getValue();
            if (newScrub != null) AppPreferences.setScrubStepSeconds(newScrub);
            // Persist the default sort.
            SortField picked = defaultSortCombo.getValue();
            // The field is stored by its enum name, the form valueOf reads back when the dialog
            // opens.
            if (picked != null) AppPreferences.setDefaultSortField(picked.name());
            AppPreferences.setDefaultSortAsc(rbSortAsc.isSelected());
            AppPreferences.setVideoSnapshotFormat(snapFmtCombo.getValue());
            // The label is mapped back to its key through the parallel arrays. If no label matches
            // the combo text, "ask" is saved.
            String chosenPolicy = "ask";
            for (int i = 0; i < conflictLabels.length; i++) {
                if (conflictLabels[i].equals(conflictCombo.getValue())) { chosenPolicy = conflictKeys[i]; break; }
            }
            AppPreferences.setConflictPolicy(chosenPolicy);
            // The delete policy is saved as "permanent" or "trash"; the radios were seeded from
            // isPermanentDelete.
            AppPreferences.setDeletePolicy(rbDelPermanent.isSelected() ? "permanent" : "trash");

            // Persist custom crop presets.
            AppPreferences.setCropCustomPresets(new ArrayList<>(cropsTable.getItems()));

            // Apply theme change → live, without restart.
            String newStyle = styleCombo.getValue();
            String oldStyle = AppPreferences.getThemeStyle();
            // Style and dark-mode changes are detected separately, and either one triggers the
            // three-step refresh below.
            boolean styleChanged = newStyle != null && !newStyle.equals(oldStyle);
            if (styleChanged) AppPreferences.setThemeStyle(newStyle);
            boolean darkChanged = darkModeBox.isSelected() != AppPreferences.isDarkMode();
            if (darkChanged) AppPreferences.setDarkMode(darkModeBox.isSelected());
            if (styleChanged || darkChanged) {
                // Refresh the user-agent stylesheet, then the main scene and every open window.
                com.sytera.cullstack.util.ThemeUtil.applyUserAgent();
                com.sytera.cullstack.util.ThemeUtil.apply(mc.scene);
                com.sytera.cullstack.util.ThemeUtil.refreshAllOpenWindows();
            }
            // Language change: applied now, then a restart is offered.
            String newLang = languageCombo.getValue();
            String oldLang = Messages.activeLanguage();
            // A new language is applied to Messages at once. In that case the folder reload below
            // is skipped, and a restart is offered as the very last step.
            boolean langChanged = newLang != null && !newLang.equals(oldLang);
            if (langChanged) {
                AppPreferences.setLanguage(newLang);
                Messages.setLanguage(newLang);
            }
            // Re-apply grid filter (other settings may have changed too).
            mc.filter.applyGridFilter(mc.pane1);
            // Both panes are filtered again on every OK, whatever changed.
            mc.filter.applyGridFilter(mc.pane2);
            // Reload the current folder so the changed settings re-filter the listing.
            if (mc.currentLocalDir != null && !langChanged) mc.openLocalDirectory(mc.currentLocalDir);
            // The folder tree is rebuilt only when the hidden-files setting changed.
            if (showHiddenChanged) mc.tree.rebuildFolderTree();
            // Redraw the cells when the filename display changed.
            if (gridFilenamesChanged) {
                mc.applyViewMode(mc.pane1);
                mc.applyViewMode(mc.pane2);
            }
            if (dotDotChanged) {
                // Rebuild the cells and refresh the tables.
                mc.applyViewMode(mc.pane1);
                mc.applyViewMode(mc.pane2);
                // Tables are refreshed only for panes that currently have one.
                if (mc.pane1.table() != null) mc.pane1.table().refresh();
                if (mc.pane2.table() != null) mc.pane2.table().refresh();
            }

            // The restart offer comes after every other preference has been saved and applied.
            if (langChanged) mc.offerRestart();
        });
    }

    /** Add/edit an entry in the user-defined crop preset list. Returns {name, widthPx, heightPx}
     *  as Strings (so the table cell factory can render without conversion), or null on cancel. */
    String[] showCropPresetDialog(String[] existing) {
        // Returns a row in the same {name, widthPx, heightPx} form. An existing row prefills the
        // text fields, but the unit always starts at px, so an edit shows and keeps pixel values.
        Dialog<String[]> dlg = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t(existing == null ? "crop.add_size_title" : "crop.edit_size_title"));
        dlg.setHeaderText(Messages.t(existing == null ? "crop.add_size_header" : "crop.edit_size_header"));
        TextField tfName   = new TextField(existing == null ? "" : existing[0]);
        TextField tfWidth  = new TextField(existing == null ? "" : existing[1]);
        TextField tfHeight = new TextField(existing == null ? "" : existing[2]);
        tfName.setPromptText(Messages.t("crop.name_prompt"));
        tfWidth.setPromptText(Messages.t("crop.width_prompt"));
        tfHeight.setPromptText(Messages.t("crop.height_prompt"));

        // Unit + DPI — lets users target print sizes like "8x10 inches @ 300 DPI"
        // instead of having to compute pixel equivalents themselves.
        ComboBox<String> unitCombo = new ComboBox<>();
        // Pixel sizes need no DPI. The other four units are converted through the DPI field, which
        // starts at 300.
        unitCombo.getItems().addAll("px", "pt", "in", "cm", "mm");
        unitCombo.setValue("px");
        TextField tfDpi = new TextField("300");
        Label lblDpi    = new Label(Messages.t("label.dpi"));
        // The DPI label and field are hidden and unmanaged while px is chosen, so the grid closes
        // the gap.
        lblDpi.visibleProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        lblDpi.managedProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        tfDpi.visibleProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        tfDpi.managedProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        grid.add(new Label(Messages.t("label.name")),  0, 0); grid.add(tfName,  1, 0, 3, 1);
        grid.add(new Label(Messages.t("label.width")),  0, 1); grid.add(tfWidth,  1, 1);
        grid.add(new Label(Messages.t("label.height")), 0, 2); grid.add(tfHeight, 1, 2);
        grid.add(new Label(Messages.t("label.unit")),  0, 3); grid.add(unitCombo, 1, 3);
        grid.add(lblDpi, 2, 3); grid.add(tfDpi, 3, 3);
        grid.setPadding(new Insets(14));
        dlg.getDialogPane().setContent(grid);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Returns null for Cancel and for any invalid input alike, so the caller cannot tell them
        // apart; both leave the table unchanged. An empty or blank name is rejected first.
        dlg.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String name = tfName.getText() == null ? "" : tfName.getText().trim();
            if (name.isEmpty()) return null;
            try {
                // Text that does not parse throws NumberFormatException, which is caught at the
                // end and turned into null. Zero or negative sizes are rejected.
                double w = Double.parseDouble(tfWidth.getText().trim());
                double h = Double.parseDouble(tfHeight.getText().trim());
                if (w <= 0 || h <= 0) return null;
                String u = unitCombo.getValue();
                int pxW, pxH;
                // Pixel input is rounded, so 1919.6 becomes 1920.
                if ("px".equals(u)) {
                    pxW = (int) Math.round(w);
                    pxH = (int) Math.round(h);
                } else {
                    double dpi = Double.parseDouble(tfDpi.getText().trim());
                    if (dpi <= 0) return null;
                    double wIn, hIn;
                    // Each unit is converted to inches first (pt divided by 72, cm by 2.54, mm by
                    // 25.4) and then multiplied by DPI. For example, 8 by 10 in at 300 DPI gives
                    // 2400 by 3000, and 20 cm at 300 DPI gives 7.874 in, 2362.2, rounded to 2362.
                    switch (u) {
                        case "in" -> { wIn = w;          hIn = h; }
                        case "pt" -> { wIn = w / 72.0;   hIn = h / 72.0; }
                        case "cm" -> { wIn = w / 2.54;   hIn = h / 2.54; }
                        case "mm" -> { wIn = w / 25.4;   hIn = h / 25.4; }
                        default   -> { return null; }
                    }
                    pxW = (int) Math.round(wIn * dpi);
                    pxH = (int) Math.round(hIn * dpi);
                }
                // Sizes that round below one pixel are rejected; for example, 0.001 in at 300 DPI
                // is 0.3, which rounds to 0.
                if (pxW < 1 || pxH < 1) return null;
                return new String[] { name, String.valueOf(pxW), String.valueOf(pxH) };
            } catch (NumberFormatException ex) { return null; }
        });
        // Closing the dialog without a result also yields null.
        return dlg.showAndWait().orElse(null);
    }

    /** Wrap one Settings tab in a vertical-only ScrollPane so a small window can
     *  reach every control instead of clipping the bottom. */
    ScrollPane scrollableTab(Region content) {
        ScrollPane sp = new ScrollPane(content);
        // Fitting to width makes the content follow the viewport's width. With the horizontal bar
        // never shown, only vertical scrolling remains, and the transparent style lets the tab's
        // own background show through.
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    /** Wipes one disk-cache subtree under {@code ~/.cullstack/cache/<sub>}, the thumbnails
     *  or the embeddings, and returns the count the deletion reports. */
    int clearCacheSubtree(String sub) {
        // "embeddings" is handed to the embedding cache and returns its count. "thumbs" maps to a
        // thumbs folder beside the cache folder, and any other name is a folder under the cache
        // folder, so "sftp" clears cache/sftp.
        if ("embeddings".equals(sub)) return com.sytera.cullstack.service.EmbeddingCache.clearAll();
        File dir = "thumbs".equals(sub)
                ? new File(System.getProperty("user.home"), ".cullstack/thumbs")
                : new File(System.getProperty("user.home"), ".cullstack/cache/" + sub);
        // The count returned is whatever deleteFilesUnder reports for the chosen folder.
        return FileActions.deleteFilesUnder(dir);
    }

    /**
     * Clears the eight subtrees in turn and sums their counts. This runs on the executor when the
     * "all" entry is chosen.
     */
    int clearAllCaches() {
        int total = 0;
        for (String sub : new String[]{"webdav", "sftp", "dropbox", "onedrive", "mobile", "photos", "thumbs", "embeddings"}) {
            total += clearCacheSubtree(sub);
        }
        // Cached face counts go with the caches.
        com.sytera.cullstack.service.FaceCountCache.clearAll();
        // Face counts cleared just before this return are not included in the total.
        return total;
    }

    /** Creates a 0-100% slider with ticks for a Settings-tab detector threshold. */
    Slider thresholdSliderFor(int currentPct) {
        // The slider runs from 0 to 100 with a major unit of 10 and one minor tick, so ticks fall
        // every 5. Without snapping, values can be fractional until OK rounds them.
        Slider s = new Slider(0, 100, currentPct);
        s.setShowTickMarks(true); s.setShowTickLabels(true);
        s.setMajorTickUnit(10); s.setMinorTickCount(1);
        s.setSnapToTicks(false); s.setPrefWidth(280);
        return s;
    }

    /** Bundles a threshold slider with its label + numeric readout. */
    HBox thresholdRow(String labelKey, String tooltipKey, Slider slider) {
        Label lbl = new Label(Messages.t(labelKey));
        // The fixed minimum label width keeps the sliders lined up across the stacked threshold
        // rows.
        lbl.setMinWidth(180);
        lbl.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // The readout divides by 100, so 85 shows "0.85". The listener rounds, as OK does.
        Label val = new Label(String.format("%.2f", slider.getValue() / 100.0));
        val.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        slider.valueProperty().addListener((o, a, b) ->
                val.setText(String.format("%.2f", Math.round(b.doubleValue()) / 100.0)));
        HBox row = new HBox(8, lbl, slider, val);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Zips this machine's logs plus an "about.txt" for bug reports into the
     * file the user chose.
     */
    private boolean writeDiagnosticReport(File zip) {
        // Any exception, whether opening the zip or copying into it, returns false. The
        // try-with-resources closes the zip stream, which writes its central directory, before
        // true is returned.
        try {
            File logsDir = new File(System.getProperty("user.home"), ".cullstack/logs");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                // Each of the two log names is added only if it exists as a file, so a report may
                // hold just about.txt.
                for (String name : new String[] { "cullstack.log", "cullstack-prev.log" }) {
                    File f = new File(logsDir, name);
                    if (f.isFile()) {
                        out.putNextEntry(new ZipEntry(name));
                        java.nio.file.Files.copy(f.toPath(), out);
                        out.closeEntry();
                    }
                }
                // about.txt holds machineSummary encoded as UTF-8, written after the logs.
                out.putNextEntry(new ZipEntry("about.txt"));
                out.write(machineSummary().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Builds plain-text lines for the build, OS name, version and architecture, Java version and
     * vendor, core count, maximum heap, active language and the diagnostic-log setting. Heap is
     * maxMemory divided by 1,048,576 with integer division, so 4,294,967,296 bytes gives 4096 MB.
     */
    private static String machineSummary() {
        Runtime rt = Runtime.getRuntime();
        return "Cullstack 2026.0.16"
                + " (released " + Cullstack.BUILD_RELEASED + ")\n"
                + "OS: " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ")\n"
                + "Cores: " + rt.availableProcessors()
                + ", max heap: " + (rt.maxMemory() / (1024 * 1024)) + " MB\n"
                + "Language: " + Messages.activeLanguage() + "\n"
                + "Diagnostic log: " + (AppPreferences.isDiagnosticLog() ? "on" : "off") + "\n";
    }
}
