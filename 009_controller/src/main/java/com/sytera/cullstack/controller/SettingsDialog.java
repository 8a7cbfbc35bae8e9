/*
 * Builds and runs the modal settings dialog. open() creates every control pre-filled from
 * AppPreferences and lays them out in seven scrollable tabs. Only when the user presses OK does it
 * write each value back and tell MainController which panes to re-filter, reload, re-theme or
 * re-render. Some actions take effect at once and Cancel does not undo them: the UI font slider,
 * cache clearing, folder-sort clearing, model downloads, installs and deletes, and saving a
 * report. Slow work goes to mc.executor and reports back through Platform.runLater, because JavaFX
 * controls may only be touched on the FX application thread.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.Cullstack;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.HeicDecoder;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.SemanticBadges;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FilePicker;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.util.StringConverter;

/**
 * Holds nothing but the controller reference. Each call to open() builds a fresh dialog, so no
 * control or value survives from one opening to the next.
 */
final class SettingsDialog {

    /**
     * The controller supplies the background executor, status/info/error messages, the two grid
     * panes and their refresh methods. It is final and is set once by the constructor.
     */
    private final MainController mc;

    SettingsDialog(MainController mc) {
        this.mc = mc;
    }

    /** One row of the Optional Components list: status dot, name, details line, then
     *  Download / Update / Get… / Install… / Delete as they apply. The row is also a
     *  drop target for an .onnx file. */
    HBox buildPluginRow(ModelDownloader.Entry e, Dialog<?> dlg, Runnable refresh) {
        // The installed flag is read once, and every branch below keys off this snapshot. After
        // any install, update or delete the row is not patched in place: refresh discards the
        // whole list and calls this method again, so a row always matches the entry state at the
        // moment it was built.
        boolean installed = e.installed();
        Label status = new Label(installed ? "●" : "○");   // ● installed / ○ missing
        status.setStyle("-fx-font-size: 1.1em; -fx-text-fill: "
                + (installed ? "#52c873" : "#777") + ";");
        status.setMinWidth(16);
        Label title = new Label(Messages.t(e.featureKey()));
        title.setStyle("-fx-font-weight: bold;");
        // The details line joins filename and licence with a middle dot. An installed entry then
        // adds its on-disk size through formatBytes. A missing entry that cannot be fetched
        // automatically adds its localised manual reason instead, when one is set; otherwise
        // nothing is appended.
        String meta = e.filename() + "  ·  " + e.licence();
        if (installed) {
            meta += "  ·  " + MainController.formatBytes(e.target().length());
        } else if (!e.fetchable() && e.manualReasonKey() != null) {
            meta += "  ·  " + Messages.t(e.manualReasonKey());
        }
        Label subtitle = new Label(meta);
        subtitle.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox labels = new VBox(1, title, subtitle);
        // This empty region grows to take up all spare width, so every button appended to the row
        // later sits against the right edge.
        Region spread = new Region();
        HBox.setHgrow(spread, Priority.ALWAYS);
        HBox row = new HBox(8, status, labels, spread);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                + " -fx-border-color: #333; -fx-border-width: 1;");
        // Download in the background, reporting progress in the subtitle.
        java.util.function.Consumer<Button> startDownload = btn -> {
            // Shared by both Download and Update. The pressed button is disabled first so a second
            // click cannot queue another download of the same entry while one is running. The
            // subtitle switches to a progress line starting at 0%.
            btn.setDisable(true);
            subtitle.setText(Messages.t("settings.ai.models_progress", e.filename(), "0%"));
            // ModelDownloader.download blocks until the file is complete, so it runs on the
            // controller's executor rather than the FX thread. Its progress callback also fires on
            // that worker thread, which is why each label change is posted with Platform.runLater.
            mc.executor.submit(() -> {
                try {
                    // With a known total, progress shows as a percentage: 5,242,880 of 20,971,520
                    // bytes gives "25%". When the server gives no size (total 0 or less), it shows
                    // megabytes received instead: 3,670,016 bytes gives "3.5 MB".
                    ModelDownloader.download(e, (name, done, total) -> Platform.runLater(() ->
                            subtitle.setText(Messages.t("settings.ai.models_progress", name,
                                    total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                              : String.format("%.1f MB", done / 1048576.0)))));
                    // On success the whole list is rebuilt, which replaces this row and its
                    // disabled button, so nothing here needs re-enabling.
                    Platform.runLater(refresh);
                } catch (Throwable ex) {
                    // Any Throwable is caught, so the worker task always ends normally. The
                    // message is read on the worker thread and then shown in red on the FX thread,
                    // and the same button is re-enabled so the user can retry.
                    String msg = ex.getMessage();
                    Platform.runLater(() -> {
                        subtitle.setText(Messages.t("settings.plugins.install_failed", msg));
                        subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        btn.setDisable(false);
                    });
                }
            });
        };
        // Download appears only for a missing entry that ModelDownloader can fetch by itself.
        // Entries that are missing and not fetchable rely on Get and Install instead.
        if (!installed && e.fetchable()) {
            Button download = new Button(Messages.t("settings.plugins.download"));
            download.setStyle("-fx-font-size: 0.85em;");
            download.setOnAction(ev -> startDownload.accept(download));
            row.getChildren().add(download);
        }
        // Update is offered whenever the entry reports an update, whether or not it is installed.
        // It goes through the same startDownload path as a first download.
        if (e.updateAvailable()) {
            Button update = new Button(Messages.t("settings.plugins.update"));
            update.setStyle("-fx-font-size: 0.85em;");
            update.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            update.setOnAction(ev -> startDownload.accept(update));
            row.getChildren().add(update);
        }
        // Get opens the entry's source page in the browser. It is shown only while the entry is
        // missing and a page URL exists.
        if (!installed && e.pageUrl() != null) {
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            get.setOnAction(ev -> MainController.openInBrowser(e.pageUrl()));
            row.getChildren().add(get);
        }
        // Manual install from a local file.
        if (!installed) {
            Button install = new Button(Messages.t("settings.plugins.install"));
            install.setStyle("-fx-font-size: 0.85em;");
            // The picker starts in the home folder and filters to *.onnx. Dismissing it yields an
            // empty Optional, which becomes null and leaves the row unchanged.
            install.setOnAction(ev -> {
                File src = FilePicker.open(Messages.t("settings.ai.detector_install_title"),
                        new File(System.getProperty("user.home")),
                        "model", "*.onnx").orElse(null);
                if (src == null) return;
                try {
                    // The copy runs synchronously on the FX thread. Success rebuilds the list;
                    // failure keeps this row and shows the exception message in red in its
                    // subtitle.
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
                // The confirmation names the file. An entry that is not fetchable gets an extra
                // warning paragraph appended after a blank line.
                String msg = Messages.t("settings.plugins.remove_confirm", e.filename());
                if (!e.fetchable()) msg += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, msg,
                        ButtonType.OK, ButtonType.CANCEL);
                alert.setHeaderText(null);
                // Closing the alert without choosing counts as Cancel through orElse, so only an
                // explicit OK removes the file and rebuilds the list.
                if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                ModelDownloader.remove(e);
                refresh.run();
            });
            row.getChildren().add(remove);
        }
        // Drag-and-drop: drop an .onnx file onto the row to install it.
        row.setOnDragOver(ev -> {
            // Any file drag is accepted while hovering, so the highlight shows before the type is
            // known; the .onnx check happens only on drop. The style string repeats
            // -fx-border-color, and CSS applies the later declaration, so the border turns blue
            // while the other properties stay as in the base style.
            if (ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY);
                row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                        + " -fx-border-color: #333; -fx-border-width: 1;"
                        + " -fx-border-color: #0a84ff;");   // accent-blue highlight
            }
            ev.consume();
        });
        // Leaving the row without dropping restores the exact base style set when the row was
        // built.
        row.setOnDragExited(ev -> row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                + " -fx-border-color: #333; -fx-border-width: 1;"));
        row.setOnDragDropped(ev -> {
            // The base style is restored before any check, so the highlight clears whatever the
            // drop's outcome.
            row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;"
                    + " -fx-border-color: #333; -fx-border-width: 1;");
            List<File> files = ev.getDragboard().getFiles();
            // A drop with no file list is refused with setDropCompleted(false). The drag source
            // then treats the transfer as not done.
            if (files == null || files.isEmpty()) {
                ev.setDropCompleted(false);
                ev.consume();
                return;
            }
            // Only the first dropped file is used and any others are ignored. The suffix test
            // lower-cases the name, so "Model.ONNX" passes while "model.onnx.zip" fails and shows
            // the not-an-ONNX message.
            File src = files.get(0);
            if (!src.getName().toLowerCase().endsWith(".onnx")) {
                subtitle.setText(Messages.t("settings.plugins.not_onnx"));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false);
                ev.consume();
                return;
            }
            try {
                ModelDownloader.installFrom(src, e);
                // The drop is marked complete before the list is rebuilt. A failed install marks
                // it incomplete and shows the error in red on this row.
                ev.setDropCompleted(true);
                refresh.run();
            } catch (Exception ex) {
                subtitle.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                subtitle.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                ev.setDropCompleted(false);
            }
            ev.consume();
        });
        // The hover tooltip on the whole row names the entry's source page and its filename.
        Tooltip.install(row, new Tooltip(
                Messages.t("settings.plugins.row_tooltip", e.sourcePage(), e.filename())));
        return row;
    }

    void open() {
        // Every control below is a local variable captured by lambdas. Values are read back only
        // inside the OK handler at the end of this method, so nothing is persisted while the
        // dialog is open unless an action says otherwise.
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));

        CheckBox showHiddenBox = new CheckBox(Messages.t("settings.show_hidden"));
        showHiddenBox.setSelected(AppPreferences.isShowHidden());

        Label startupLabel = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton rbStartupLast = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton rbStartupHome = new RadioButton(Messages.t("settings.startup_home"));
        // The stored startup value "home" selects the Home radio. Any other value, including an
        // unknown one, selects Last. OK writes back only "home" or "last".
        rbStartupLast.setToggleGroup(startupGroup);
        rbStartupHome.setToggleGroup(startupGroup);
        (("home".equals(AppPreferences.getStartupFolder())) ? rbStartupHome : rbStartupLast).setSelected(true);
        HBox startupBox = new HBox(16, rbStartupLast, rbStartupHome);

        CheckBox showSplashBox = new CheckBox(Messages.t("settings.show_splash"));
        showSplashBox.setSelected(AppPreferences.isShowSplash());

        CheckBox gridFilenamesBox = new CheckBox(Messages.t("settings.grid_show_filenames"));
        gridFilenamesBox.setSelected(AppPreferences.isGridShowFilenames());
        // Per-thumbnail dimensions shown under each cell.
        CheckBox showDimensionsBox = new CheckBox(Messages.t("settings.show_dimensions"));
        showDimensionsBox.setSelected(AppPreferences.isShowDimensions());
        showDimensionsBox.setTooltip(new Tooltip(
                Messages.t("settings.show_dimensions_tip")));
        // How the media viewer opens.
        Label viewerOpenModeLabel = new Label(Messages.t("settings.viewer_open_mode"));
        ComboBox<AppPreferences.ViewerOpenMode> viewerOpenModeBox = new ComboBox<>();
        viewerOpenModeBox.getItems().addAll(AppPreferences.ViewerOpenMode.values());
        // The combo is not editable, so fromString is never needed and returns null. toString maps
        // each enum constant to its localised label and a null value to an empty string.
        viewerOpenModeBox.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.ViewerOpenMode m) {
                if (m == null) return "";
                return Messages.t(switch (m) {
                    case FULL -> "settings.viewer_open_full";
                    case WINDOW -> "settings.viewer_open_window";
                });
            }
            @Override public AppPreferences.ViewerOpenMode fromString(String s) { return null; }
        });
        viewerOpenModeBox.setValue(AppPreferences.getViewerOpenMode());
        viewerOpenModeBox.setTooltip(new Tooltip(Messages.t("settings.viewer_open_mode.tooltip")));
        HBox viewerOpenRow = new HBox(8, viewerOpenModeLabel, viewerOpenModeBox);
        viewerOpenRow.setAlignment(Pos.CENTER_LEFT);
        // Opt-in diagnostic logging + log access + one-click report.
        CheckBox diagnosticLogBox = new CheckBox(Messages.t("settings.diagnostic_log"));
        diagnosticLogBox.setSelected(AppPreferences.isDiagnosticLog());
        diagnosticLogBox.setTooltip(new Tooltip(Messages.t("settings.diagnostic_log.tooltip")));
        Button showLogBtn = new Button(Messages.t("settings.show_log"));
        showLogBtn.setOnAction(ev -> {
            // The log is looked up at a fixed path under the home folder. If the file exists it is
            // revealed in the system file browser; otherwise an info message says it is missing.
            File log = new File(System.getProperty("user.home"), ".cullstack/logs/cullstack.log");
            if (log.isFile()) SystemFiles.reveal(log);
            else mc.showInfo(Messages.t("settings.show_log.missing"));
        });
        Button saveReportBtn = new Button(Messages.t("settings.save_report"));
        saveReportBtn.setOnAction(ev -> {
            // The save picker opens on the Desktop folder if it exists, else on the home folder.
            // It proposes a zip name that includes today's ISO date. Cancelling returns null and
            // nothing is written.
            File initial = new File(System.getProperty("user.home"), "Desktop");
            File out = FilePicker.save(Messages.t("settings.save_report"),
                    initial.isDirectory() ? initial : new File(System.getProperty("user.home")),
                    "cullstack-report-" + java.time.LocalDate.now() + ".zip",
                    "report", "*.zip").orElse(null);
            if (out == null) return;
            // The zip is written synchronously on the FX thread. Success reveals the file and
            // names it in an info message; a false return shows an error and reveals nothing.
            if (writeDiagnosticReport(out)) {
                SystemFiles.reveal(out);
                mc.showInfo(Messages.t("settings.save_report.done", out.getName()));
            } else {
                mc.showError(Messages.t("settings.save_report.failed"));
            }
        });
        HBox diagnosticRow = new HBox(8, diagnosticLogBox, showLogBtn, saveReportBtn);
        diagnosticRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox checkUpdatesBox = new CheckBox(Messages.t("settings.check_updates"));
        checkUpdatesBox.setSelected(AppPreferences.isCheckUpdates());

        // Raw decoding: off shows the embedded preview; on decodes the full sensor
        // data. The checkbox is disabled when the raw decoder isn't available.
        CheckBox rawFullDecodeBox = new CheckBox(Messages.t("settings.raw_full_decode"));
        rawFullDecodeBox.setSelected(AppPreferences.isRawFullDecode());
        rawFullDecodeBox.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // With no raw decoder, the box is forced off and disabled, and its tooltip is replaced. OK
        // reads isSelected(), so saving the dialog then stores false even if true was stored
        // before.
        if (!RawDecoder.isAvailable()) {
            rawFullDecodeBox.setSelected(false);
            rawFullDecodeBox.setDisable(true);
            rawFullDecodeBox.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }

        // IPTC editor pane visibility, gated by the `iptcEditor` entitlement.
        CheckBox iptcEditorBox = new CheckBox(Messages.t("settings.show_iptc_editor"));
        iptcEditorBox.setSelected(AppPreferences.isShowIptcEditor());
        // The disabled state follows FeatureGate.iptcEditor through bindDisableTo. The OK handler
        // checks the gate again before storing, so a selected box without the entitlement still
        // saves as off.
        MainController.bindDisableTo(iptcEditorBox, FeatureGate::iptcEditor);

        // EXIF + histogram panel visibility.
        CheckBox exifPanelBox = new CheckBox(Messages.t("settings.show_exif_panel"));
        exifPanelBox.setSelected(AppPreferences.isShowExifPanel());

        // Video playback rendering mode — software, hardware (the default) or Metal.
        ToggleGroup videoModeGroup = new ToggleGroup();
        RadioButton rbVideoModeSw = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton rbVideoModeHw = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton rbVideoModeMetal = new RadioButton(Messages.t("settings.video_mode_metal"));
        rbVideoModeSw.setToggleGroup(videoModeGroup);
        rbVideoModeHw.setToggleGroup(videoModeGroup);
        rbVideoModeMetal.setToggleGroup(videoModeGroup);
        rbVideoModeSw.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        rbVideoModeHw.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        rbVideoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // When Metal isn't available keep the radio visible but greyed out,
        // with a tooltip explaining why.
        boolean metalAvailable = MetalVideoSurface.isAvailable();
        if (!metalAvailable) {
            rbVideoModeMetal.setDisable(true);
            rbVideoModeMetal.setTooltip(new Tooltip(
                    Messages.t("settings.video_mode_metal_unavailable")));
        }
        // A stored "metal" on a machine where the Metal surface is unavailable selects Hardware.
        // OK stores whichever radio is selected, so saving then writes "hardware". Any
        // unrecognised stored string also lands on Hardware.
        switch (AppPreferences.getVideoMode()) {
            case "software" -> rbVideoModeSw.setSelected(true);
            case "metal" ->
                    (metalAvailable ? rbVideoModeMetal : rbVideoModeHw).setSelected(true);
            default -> rbVideoModeHw.setSelected(true);   // hardware, the default
        }
        Label videoModeLabel = new Label(Messages.t("settings.video_mode"));
        VBox videoModeBox = new VBox(4, videoModeLabel, rbVideoModeSw, rbVideoModeHw, rbVideoModeMetal);

        // Subtitle style.
        ComboBox<String> subtitleFontFamily = new ComboBox<>();
        // The list holds every font family JavaFX reports. The stored family is set as the value
        // even if it is not among them.
        subtitleFontFamily.getItems().addAll(javafx.scene.text.Font.getFamilies());
        subtitleFontFamily.setValue(AppPreferences.getSubtitleFontFamily());
        subtitleFontFamily.setVisibleRowCount(12);

        // Sizes range from 12 to 48. The label starts from the stored integer, and the listener
        // rounds the live value the same way OK does before storing, so 20.6 reads and saves as
        // 21.
        Slider subtitleFontSize = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subtitleFontSize.setMajorTickUnit(6);
        subtitleFontSize.setBlockIncrement(1);
        subtitleFontSize.setPrefWidth(180);
        Label subtitleFontSizeValue = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subtitleFontSize.valueProperty().addListener((o, was, now) ->
                subtitleFontSizeValue.setText(String.valueOf((int) Math.round(now.doubleValue()))));

        // Color.web parses the stored colour string. OK converts the picked colour back to hex
        // with colorToHex.
        ColorPicker subtitleFontColor = new ColorPicker(Color.web(AppPreferences.getSubtitleTextColor()));
        CheckBox subtitleBannerEnabled = new CheckBox(Messages.t("settings.subtitles.background"));
        subtitleBannerEnabled.setSelected(AppPreferences.isSubtitleBannerEnabled());

        ColorPicker subtitleBannerColor = new ColorPicker(Color.web(AppPreferences.getSubtitleBannerColor()));
        // Opacity is a 0–100 percentage. The readout rounds like the stored value, so 62.4 shows
        // "62%".
        Slider subtitleBannerOpacity = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subtitleBannerOpacity.setMajorTickUnit(25);
        subtitleBannerOpacity.setBlockIncrement(5);
        subtitleBannerOpacity.setPrefWidth(180);
        Label subtitleBannerOpacityValue = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subtitleBannerOpacity.valueProperty().addListener((o, was, now) ->
                subtitleBannerOpacityValue.setText(((int) Math.round(now.doubleValue())) + "%"));

        // Banner colour + opacity only matter when the banner is on —
        // disable them otherwise so the dialog signals the dependency.
        subtitleBannerColor.disableProperty().bind(subtitleBannerEnabled.selectedProperty().not());
        subtitleBannerOpacity.disableProperty().bind(subtitleBannerEnabled.selectedProperty().not());

        // Each channel (0.0–1.0) is scaled to 0–255 and rounded. For example, red 1.0, green 0.5,
        // blue 0.0 gives 255, 128 and 0, so "#FF8000". Alpha is dropped; banner transparency is
        // stored separately from the opacity slider.
        Function<Color, String> colorToHex = c -> String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));

        Label subtitlesHeader = new Label(Messages.t("settings.subtitles"));
        subtitlesHeader.setStyle("-fx-font-weight: bold;");
        GridPane subtitleGrid = new GridPane();
        subtitleGrid.setHgap(8);
        subtitleGrid.setVgap(6);
        subtitleGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")), subtitleFontFamily);
        subtitleGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")),
                new HBox(8, subtitleFontSize, subtitleFontSizeValue));
        subtitleGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subtitleFontColor);
        // The banner checkbox sits alone on row 3 and spans both grid columns. Rows 4 and 5 hold
        // the colour and opacity controls it enables.
        subtitleGrid.add(subtitleBannerEnabled, 0, 3, 2, 1);
        subtitleGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subtitleBannerColor);
        subtitleGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")),
                new HBox(8, subtitleBannerOpacity, subtitleBannerOpacityValue));
        VBox subtitlesBox = new VBox(4, subtitlesHeader, subtitleGrid);

        // Default stack state for the grid view.
        CheckBox stackExpandedBox = new CheckBox(Messages.t("settings.stack_default_expanded"));
        stackExpandedBox.setSelected(AppPreferences.isStackDefaultExpanded());
        stackExpandedBox.setTooltip(new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));

        // Non-destructive image edits.
        CheckBox nonDestructiveEditBox = new CheckBox(Messages.t("settings.nondestructive_edit"));
        nonDestructiveEditBox.setSelected(AppPreferences.isNonDestructiveEdit());
        nonDestructiveEditBox.setTooltip(new Tooltip(
                Messages.t("settings.nondestructive_edit_tooltip")));

        // '..' parent row in list/details views.
        CheckBox useDotDotParentBox = new CheckBox(Messages.t("settings.dotdot_parent"));
        useDotDotParentBox.setSelected(AppPreferences.isUseDotDotParent());
        useDotDotParentBox.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));

        // Default sort field and direction.
        Label sortFieldLabel = new Label(Messages.t("settings.default_sort"));
        ComboBox<SortField> sortFieldBox = new ComboBox<>();
        // Choices are the SortField constants, each shown by its label(). The combo is not
        // editable, so fromString returns null.
        sortFieldBox.getItems().addAll(SortField.values());
        sortFieldBox.setConverter(new StringConverter<>() {
            @Override public String toString(SortField f) { return f == null ? "" : f.label(); }
            @Override public SortField fromString(String s) { return null; }
        });
        // The stored field name goes through SortField.valueOf. A name that matches no constant
        // throws IllegalArgumentException and falls back to NAME.
        try { sortFieldBox.setValue(SortField.valueOf(AppPreferences.getDefaultSortField())); }
        catch (IllegalArgumentException e) { sortFieldBox.setValue(SortField.NAME); }
        ToggleGroup sortAscGroup = new ToggleGroup();
        // The direction radios share one toggle group. The initial pick follows getDefaultSortAsc,
        // and OK stores true only when Ascending is selected.
        RadioButton sortAscButton = new RadioButton(Messages.t("settings.sort_asc")); sortAscButton.setToggleGroup(sortAscGroup);
        RadioButton sortDescButton = new RadioButton(Messages.t("settings.sort_desc")); sortDescButton.setToggleGroup(sortAscGroup);
        (AppPreferences.getDefaultSortAsc() ? sortAscButton : sortDescButton).setSelected(true);
        // Clear all per-folder sort overrides.
        Button clearFolderSortsBtn = new Button(Messages.t("settings.clear_folder_sorts"));
        clearFolderSortsBtn.setOnAction(ev -> {
            // Clearing folder sorts happens as soon as the confirmation is accepted. It does not
            // wait for OK, so cancelling the settings dialog afterwards does not restore them.
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("settings.clear_folder_sorts_confirm"), ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(b -> {
                if (b == ButtonType.OK) {
                    RatingsStore.get().clearAllFolderSort();
                    mc.showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
                }
            });
        });

        // Slideshow interval — preset list from "very quick" to "a minute".
        Label slideshowLabel = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowBox = new ComboBox<>();
        slideshowBox.getItems().addAll(3, 5, 10, 30, 60);
        slideshowBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer sec) { return sec == null ? "" : Messages.t("settings.slideshow_seconds", sec); }
            @Override public Integer fromString(String s) { return null; }
        });
        // A stored interval that is not a preset, such as 7, shows as 5 seconds. Pressing OK then
        // saves 5.
        int currentInterval = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowBox.getItems().contains(currentInterval)) slideshowBox.setValue(currentInterval);
        else slideshowBox.setValue(5);

        // Scrub step — same preset list shape as slideshow so the picker feels consistent.
        Label scrubLabel = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubBox = new ComboBox<>();
        scrubBox.getItems().addAll(1, 2, 3, 5, 10, 30);
        scrubBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer sec) { return sec == null ? "" : Messages.t("settings.slideshow_seconds", sec); }
            @Override public Integer fromString(String s) { return null; }
        });
        // Same rule as the slideshow interval: a stored step outside the presets shows as 5 and is
        // saved as 5 on OK.
        int currentScrub = AppPreferences.getScrubStepSeconds();
        if (scrubBox.getItems().contains(currentScrub)) scrubBox.setValue(currentScrub);
        else scrubBox.setValue(5);

        // Convert defaults. HEIC is only offered when a HEIC codec is available.
        Label convertFormatLabel = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormatBox = new ComboBox<>();
        // The base formats are JPG, PNG and WebP. HEIC is appended only when HeicDecoder reports a
        // codec. Items are lower-case keys shown upper-case, and fromString lower-cases any text
        // back into a key.
        convertFormatBox.getItems().addAll("jpg", "png");
        convertFormatBox.getItems().add("webp");
        if (HeicDecoder.isAvailable()) convertFormatBox.getItems().add("heic");
        convertFormatBox.setConverter(new StringConverter<>() {
            @Override public String toString(String f) { return f == null ? "" : f.toUpperCase(); }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormatBox.setValue(AppPreferences.getConvertFormat());

        // Encoder quality (60–100).
        Label convertQualityLabel = new Label(Messages.t("settings.convert_quality"));
        // Quality runs from 60 to 100. A major unit of 10 with 9 minor ticks puts a tick on every
        // whole number, and snapToTicks keeps the value whole. The readout uses intValue, which
        // truncates.
        Slider convertQualitySlider = new Slider(60, 100,
                AppPreferences.getConvertQuality());
        convertQualitySlider.setBlockIncrement(1);
        convertQualitySlider.setMajorTickUnit(10);
        convertQualitySlider.setMinorTickCount(9);
        convertQualitySlider.setSnapToTicks(true);
        convertQualitySlider.setPrefWidth(180);
        Label convertQualityValueLabel = new Label(AppPreferences.getConvertQuality() + "%");
        convertQualityValueLabel.setMinWidth(40);
        convertQualitySlider.valueProperty().addListener((o, ov, nv) ->
            convertQualityValueLabel.setText(nv.intValue() + "%"));
        convertQualitySlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        // Allowed file extensions — comma-separated lists, with a reset to the defaults.
        Label imageExtLabel = new Label(Messages.t("settings.image_extensions"));
        TextField imageExtField = new TextField(AppPreferences.getAllowedImageExtensions());
        imageExtField.setPrefColumnCount(40);
        Label videoExtLabel = new Label(Messages.t("settings.video_extensions"));
        TextField videoExtField = new TextField(AppPreferences.getAllowedVideoExtensions());
        videoExtField.setPrefColumnCount(40);
        Label extHintLabel = new Label(Messages.t("settings.extensions_hint"));
        extHintLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button resetExtBtn = new Button(Messages.t("settings.reset_defaults"));
        // Reset only rewrites the two text fields. The defaults are persisted, trimmed, when OK is
        // pressed, and Cancel discards them.
        resetExtBtn.setOnAction(ev -> {
            imageExtField.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f");
            videoExtField.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
        });

        // Clear a specific cache subtree or everything at once. Folder names are
        // pulled from CacheEvictor.managedSubpaths(), the same source the
        // evictor walks.
        Label clearCacheLabel = new Label(Messages.t("settings.clear_cache"));
        ComboBox<String> cacheTypeBox = new ComboBox<>();
        cacheTypeBox.getItems().add(Messages.t("settings.clear_cache.all"));
        // Entry 0 is the localised "all" label. Each managed subpath follows; one of the form
        // cache/<name> is shown as just <name>, and any other is shown unchanged.
        for (String sub : CacheEvictor.managedSubpaths()) {
            cacheTypeBox.getItems().add(sub.startsWith("cache/")
                    ? sub.substring("cache/".length()) : sub);
        }
        cacheTypeBox.setValue(cacheTypeBox.getItems().get(0));
        Button clearCacheBtn = new Button(Messages.t("settings.clear_cache_btn"));
        clearCacheBtn.setOnAction(ev -> {
            // A full wipe is chosen by comparing the selection with the same localised "all"
            // string. Any other selection is handed as a subtree name to clearCacheSubtree.
            String sel = cacheTypeBox.getValue();
            String allStr = Messages.t("settings.clear_cache.all");
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("settings.clear_cache_confirm", sel), ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(b -> {
                if (b != ButtonType.OK) return;
                // Wipe off the FX thread.
                mc.executor.submit(() -> {
                    // The wipe starts right after confirmation, independent of OK or Cancel. It
                    // returns the number of deleted files, which the status bar shows with the
                    // selected name.
                    int n = sel.equals(allStr) ? clearAllCaches() : clearCacheSubtree(sel);
                    Platform.runLater(() -> mc.showStatusMessage(
                            Messages.t("settings.clear_cache_done", n, sel)));
                });
            });
        });
        HBox clearCacheRow = new HBox(8, cacheTypeBox, clearCacheBtn);

        // Cache size cap in GB. 0 = unlimited.
        Label cacheMaxLabel = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxBox = new ComboBox<>();
        cacheMaxBox.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer gb) {
                if (gb == null) return "";
                return gb == 0 ? Messages.t("settings.cache_max.unlimited")
                               : Messages.t("settings.cache_max.gb", gb);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        // A stored cap that is not a preset, such as 3 GB, is inserted at the top of the list. The
        // combo can then show it, and OK saves it unchanged.
        int currentMaxGB = AppPreferences.getCacheMaxGB();
        if (!cacheMaxBox.getItems().contains(currentMaxGB))
            cacheMaxBox.getItems().add(0, currentMaxGB);
        cacheMaxBox.setValue(currentMaxGB);
        Label cacheCurrentLabel = new Label(Messages.t("settings.cache_current.loading"));
        cacheCurrentLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Size the cache off the FX thread — CacheEvictor.currentSizeBytes
        // walks the cache on disk.
        mc.executor.submit(() -> {
            // Bytes are divided by 1024³ and shown with two decimals. For example, 1,610,612,736
            // bytes reads as "1.50". The label shows a loading text until this background walk
            // finishes.
            double gb = CacheEvictor.currentSizeBytes() / (1024.0 * 1024.0 * 1024.0);
            String txt = Messages.t("settings.cache_current", String.format("%.2f", gb));
            Platform.runLater(() -> cacheCurrentLabel.setText(txt));
        });
        HBox cacheRow = new HBox(8, cacheMaxBox, cacheCurrentLabel);
        cacheRow.setAlignment(Pos.CENTER_LEFT);

        // Format for snapshots saved from video.
        Label snapshotFormatLabel = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> snapshotFormatBox = new ComboBox<>();
        snapshotFormatBox.getItems().addAll("png", "jpg");
        snapshotFormatBox.setValue(AppPreferences.getVideoSnapshotFormat());

        // XMP sidecars, copy options and conflict policy.
        CheckBox writeSidecarsBox = new CheckBox(Messages.t("settings.write_sidecars"));
        writeSidecarsBox.setSelected(AppPreferences.isWriteSidecars());
        CheckBox embedOriginalBox = new CheckBox(Messages.t("settings.embed_original_jpegs"));
        embedOriginalBox.setSelected(AppPreferences.isEmbedOriginalJpegs());
        Label embedHintLabel = new Label(Messages.t("settings.embed_original_jpegs_hint"));
        embedHintLabel.setWrapText(true);
        embedHintLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        // Post-copy verification.
        CheckBox verifyCopiesBox = new CheckBox(Messages.t("settings.verify_copies"));
        verifyCopiesBox.setSelected(AppPreferences.isVerifyCopies());
        Label verifyHintLabel = new Label(Messages.t("settings.verify_copies_hint"));
        verifyHintLabel.setWrapText(true);
        verifyHintLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        // Keep copies in sync with the source.
        CheckBox syncCopiesBox = new CheckBox(Messages.t("settings.sync_copies"));
        syncCopiesBox.setSelected(AppPreferences.isSyncCopies());
        Label syncHintLabel = new Label(Messages.t("settings.sync_copies_hint"));
        syncHintLabel.setWrapText(true);
        syncHintLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label sidecarsHintLabel = new Label(Messages.t("settings.write_sidecars_hint"));
        sidecarsHintLabel.setWrapText(true);
        sidecarsHintLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label conflictLabel = new Label(Messages.t("settings.conflict_policy"));
        // Keys and localised labels are parallel arrays: index i of one matches index i of the
        // other. The combo holds labels, so the stored key is found by position here and
        // translated back the same way on OK.
        String[] conflictKeys   = { "ask", "keepBoth", "overwrite", "skip" };
        String[] conflictLabels = {
            Messages.t("settings.conflict_ask"), Messages.t("settings.conflict_keep_both"),
            Messages.t("settings.conflict_overwrite"), Messages.t("settings.conflict_skip") };
        ComboBox<String> conflictBox = new ComboBox<>();
        conflictBox.getItems().addAll(conflictLabels);
        String currentPolicy = AppPreferences.getConflictPolicy();
        for (int i = 0; i < conflictKeys.length; i++) {
            if (conflictKeys[i].equals(currentPolicy)) { conflictBox.setValue(conflictLabels[i]); break; }
        }
        // A stored policy matching no key leaves the combo empty; it then falls back to the first
        // label, "ask".
        if (conflictBox.getValue() == null) conflictBox.setValue(conflictLabels[0]);

        // Delete destination — trash (default) or permanent.
        Label deletePolicyLabel = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup deleteGroup = new ToggleGroup();
        RadioButton rbDeleteTrash = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton rbDeletePerm  = new RadioButton(Messages.t("settings.delete_permanent"));
        // The initial radio comes from isPermanentDelete. OK saves through setDeletePolicy with
        // the string "permanent" or "trash".
        rbDeleteTrash.setToggleGroup(deleteGroup);
        rbDeletePerm.setToggleGroup(deleteGroup);
        (AppPreferences.isPermanentDelete() ? rbDeletePerm : rbDeleteTrash).setSelected(true);
        HBox deleteRow = new HBox(16, rbDeleteTrash, rbDeletePerm);

        // Trash retention in days (0 = never). Disabled when permanent delete
        // is on, since the trash isn't used then.
        Label trashRetentionLabel = new Label(Messages.t("settings.trash_retention"));
        ComboBox<Integer> trashRetentionBox = new ComboBox<>();
        trashRetentionBox.getItems().addAll(0, 7, 14, 30, 60, 90, 180, 365);
        // toString shows both null and 0 as "never", and every other value as a day count.
        // fromString returns 0 but is unused, since the combo is not editable.
        trashRetentionBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer d) {
                if (d == null || d == 0) return Messages.t("settings.trash_retention_never");
                return Messages.t("settings.trash_retention_days", d);
            }
            @Override public Integer fromString(String s) { return 0; }
        });
        // Select by value (days), not by index.
        trashRetentionBox.getSelectionModel().select(Integer.valueOf(AppPreferences.getTrashRetentionDays()));
        // When the stored day count is not a preset, no index is selected and isEmpty() is true.
        // The first entry, 0 (never), is then chosen, and that is what OK saves.
        if (trashRetentionBox.getSelectionModel().isEmpty())
            trashRetentionBox.getSelectionModel().selectFirst();
        Label trashRetentionHint = new Label(Messages.t("settings.trash_retention_hint"));
        trashRetentionHint.setWrapText(true);
        trashRetentionHint.setMinHeight(Region.USE_PREF_SIZE);
        trashRetentionHint.setMaxWidth(Double.MAX_VALUE);
        trashRetentionHint.getStyleClass().add("hint-label");
        HBox trashRetentionRow = new HBox(8, trashRetentionBox);
        // Bind dimming to the Permanent toggle so the dialog signals
        // the dependency cleanly.
        trashRetentionLabel.disableProperty().bind(rbDeletePerm.selectedProperty());
        trashRetentionRow.disableProperty().bind(rbDeletePerm.selectedProperty());
        trashRetentionHint.disableProperty().bind(rbDeletePerm.selectedProperty());

        // Mobile/SD-card import target folder. Empty = none.
        Label mobileFolderLabel = new Label(Messages.t("settings.mobile_import_folder"));
        TextField mobileFolderField = new TextField(AppPreferences.getMobileImportDirectory());
        mobileFolderField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        mobileFolderField.setPrefColumnCount(40);
        Button mobileFolderBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        mobileFolderBrowse.setOnAction(ev -> {
            // Open at the saved folder if it exists, else the user's Pictures dir.
            String cur = mobileFolderField.getText();
            // The browse dialog starts in the folder already typed if it exists, else the Pictures
            // folder under home. If neither exists, the start folder is null.
            File seed = (cur != null && !cur.isEmpty() && new File(cur).isDirectory())
                    ? new File(cur)
                    : new File(System.getProperty("user.home"), "Pictures");
            if (!seed.isDirectory()) seed = null;   // no sensible dir → let the picker choose
            File picked = FolderPicker.choose(
                Messages.t("settings.mobile_import_folder"), seed, "mobileimport").orElse(null);
            if (picked != null) mobileFolderField.setText(picked.getAbsolutePath());
        });
        Button mobileFolderClear = new Button(Messages.t("settings.mobile_import_clear"));
        // Clearing only empties the field. OK trims the text and stores it, so an empty string
        // means no import folder.
        mobileFolderClear.setOnAction(ev -> mobileFolderField.setText(""));
        HBox mobileFolderRow = new HBox(8, mobileFolderField, mobileFolderBrowse, mobileFolderClear);
        HBox.setHgrow(mobileFolderField, Priority.ALWAYS);

        // Language picker — see {@link Messages#SUPPORTED_LANGS}. Selecting a
        // different language persists the choice and offers a restart.
        Label langLabel = new Label(Messages.t("settings.language"));
        ComboBox<String> langBox = new ComboBox<>();
        // The combo holds language tags and shows each through its "language.name.<tag>" message.
        // fromString passes text through unchanged.
        langBox.getItems().addAll(Messages.SUPPORTED_LANGS);
        langBox.setConverter(new StringConverter<>() {
            @Override public String toString(String tag) {
                return tag == null ? "" : Messages.t("language.name." + tag);
            }
            @Override public String fromString(String s) { return s; }
        });
        // An active language that is not in SUPPORTED_LANGS shows as "en". If OK is pressed, the
        // language then counts as changed and switches to English.
        String startingLang = Messages.activeLanguage();
        if (Messages.SUPPORTED_LANGS.contains(startingLang)) langBox.setValue(startingLang);
        else langBox.setValue("en");

        // Display theme, applied on Save.
        Label themeStyleLabel = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> themeStyleBox = new ComboBox<>();
        // The items are theme keys, each shown through "settings.theme_style.<key>". A stored
        // style not in this list is still set as the combo value.
        themeStyleBox.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
        themeStyleBox.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return s == null ? "" : Messages.t("settings.theme_style." + s); }
            @Override public String fromString(String s) { return s; }
        });
        themeStyleBox.setValue(AppPreferences.getThemeStyle());

        // Dark Mode toggle — works on top of any base theme.
        CheckBox darkModeBox = new CheckBox(Messages.t("settings.dark_mode"));
        darkModeBox.setSelected(AppPreferences.isDarkMode());
        darkModeBox.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        // Custom crop sizes — one [name, width, height] row per preset.
        Label cropSizesLabel = new Label(Messages.t("settings.crop_sizes"));
        // Each row is a String[] of {name, widthPx, heightPx}. Each column's cell value reads one
        // fixed array index, so every preset array must have at least three elements.
        TableView<String[]> cropTable = new TableView<>();
        TableColumn<String[], String> cropNameCol = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> cropWidthCol = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> cropHeightCol = new TableColumn<>(Messages.t("settings.crop_col_height"));
        cropNameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[0]));
        cropWidthCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[1]));
        cropHeightCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[2]));
        cropNameCol.setPrefWidth(260);
        cropWidthCol.setPrefWidth(110);
        cropHeightCol.setPrefWidth(110);
        cropTable.getColumns().setAll(List.of(cropNameCol, cropWidthCol, cropHeightCol));
        cropTable.setPrefHeight(150);
        // The table holds the working copy of the presets. Add, edit and remove change only this
        // list; OK copies it into a new ArrayList and stores it.
        cropTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        cropTable.setPlaceholder(new Label(Messages.t("settings.crop_placeholder")));
        Button cropAddBtn = new Button(Messages.t("common.add"));
        Button cropEditBtn = new Button(Messages.t("common.edit"));
        Button cropRemoveBtn = new Button(Messages.t("common.remove"));
        // Edit and Remove are disabled while nothing is selected, through a binding on the
        // selected item.
        cropEditBtn.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
        cropRemoveBtn.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
        cropAddBtn.setOnAction(ev -> {
            String[] added = showCropPresetDialog(null);
            if (added != null) cropTable.getItems().add(added);
        });
        cropEditBtn.setOnAction(ev -> {
            // The selected index is re-read at click time. The -1 guard covers a selection cleared
            // between the binding update and the click.
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            if (idx < 0) return;
            String[] edited = showCropPresetDialog(cropTable.getItems().get(idx));
            if (edited != null) cropTable.getItems().set(idx, edited);
        });
        cropRemoveBtn.setOnAction(ev -> {
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0) cropTable.getItems().remove(idx);
        });
        HBox cropSizesButtons = new HBox(8, cropAddBtn, cropEditBtn, cropRemoveBtn);

        // UI font size (10–24 px) — persisted and applied live on every slider step.
        Label uiFontLabel = new Label(Messages.t("settings.ui_font_size"));
        // The range is 10–24 px. With a major unit of 2 and one minor tick between, there is a
        // tick every pixel, and snapToTicks keeps the value whole.
        Slider uiFontSlider = new Slider(
            10, 24,
            AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontValueLabel = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontValueLabel.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(
            Messages.t("settings.ui_font_size_tooltip")));
        // Each step is persisted and applied to the main window at once. Cancel does not undo a
        // font-size change, because the value is already stored.
        uiFontSlider.valueProperty().addListener((o, ov, nv) -> {
            int px = nv.intValue();
            uiFontValueLabel.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            mc.applyUiFontSize();
        });

        // Network-volume thumbnails (see AppPreferences.NetworkThumbnails). A change
        // reloads the current panes on OK (see ok-handling below).
        Label networkThumbsLabel = new Label(Messages.t("settings.network_thumbs.label"));
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsBox = new ComboBox<>();
        networkThumbsBox.getItems().addAll(
            AppPreferences.NetworkThumbnails.BOTH,
            AppPreferences.NetworkThumbnails.PHOTOS_ONLY,
            AppPreferences.NetworkThumbnails.OFF);
        // The three modes are listed in a fixed order and shown through a localised label each. OK
        // compares the pick against the stored mode and reloads panes only on a change.
        networkThumbsBox.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsBox.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.NetworkThumbnails nt) {
                if (nt == null) return "";
                return Messages.t(switch (nt) {
                    case BOTH -> "settings.network_thumbs.both";
                    case PHOTOS_ONLY -> "settings.network_thumbs.photos";
                    case OFF -> "settings.network_thumbs.off";
                });
            }
            @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTooltip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        networkThumbsLabel.setTooltip(networkThumbsTooltip);
        networkThumbsBox.setTooltip(networkThumbsTooltip);
        HBox networkThumbsRow = new HBox(8, networkThumbsLabel, networkThumbsBox);
        networkThumbsRow.setAlignment(Pos.CENTER_LEFT);

        // Media type filter — Images Only / Videos Only / Both.
        Label mediaFilterLabel = new Label(Messages.t("settings.media_filter"));
        ToggleGroup mediaFilterGroup = new ToggleGroup();
        RadioButton mediaBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton mediaImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton mediaVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        mediaBoth.setToggleGroup(mediaFilterGroup);
        mediaImages.setToggleGroup(mediaFilterGroup);
        mediaVideos.setToggleGroup(mediaFilterGroup);
        // The stored mode "images" or "videos" selects its radio, and anything else selects Both.
        // OK maps the radios back to the same three strings.
        switch (AppPreferences.getMediaFilterMode()) {
            case "images" -> mediaImages.setSelected(true);
            case "videos" -> mediaVideos.setSelected(true);
            default -> mediaBoth.setSelected(true);
        }
        HBox mediaFilterRow = new HBox(16, mediaImages, mediaVideos, mediaBoth);

        // Cull-mode media types: which files the Cull page shows (independent of
        // the folder's thumbnail media-type filter above). Default Images Only.
        Label cullMediaLabel = new Label(Messages.t("settings.cull_media"));
        ToggleGroup cullMediaGroup = new ToggleGroup();
        RadioButton cullImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton cullVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        RadioButton cullBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        cullImages.setToggleGroup(cullMediaGroup);
        cullVideos.setToggleGroup(cullMediaGroup);
        cullBoth.setToggleGroup(cullMediaGroup);
        // The Cull page defaults to Images: any stored value other than "videos" or "both" selects
        // it.
        switch (AppPreferences.getCullMediaMode()) {
            case "videos" -> cullVideos.setSelected(true);
            case "both"   -> cullBoth.setSelected(true);
            default -> cullImages.setSelected(true);
        }
        Tooltip cullMediaTip = new Tooltip(Messages.t("settings.cull_media.tooltip"));
        cullImages.setTooltip(cullMediaTip); cullVideos.setTooltip(cullMediaTip); cullBoth.setTooltip(cullMediaTip);
        HBox cullMediaRow = new HBox(16, cullImages, cullVideos, cullBoth);

        // AI tab — master toggles; the platform and runtime lines below report
        // the detected compute.
        CheckBox aiEnabledBox = new CheckBox(Messages.t("settings.ai.enabled"));
        aiEnabledBox.setSelected(AppPreferences.isAIEnabled());
        CheckBox aiNeuralEngineBox = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        aiNeuralEngineBox.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Neural-engine support is probed once when the dialog opens.
        boolean aiCanUseNe = AIService.canUseNeuralEngine();
        aiNeuralEngineBox.setDisable(!aiCanUseNe);
        aiNeuralEngineBox.disableProperty().addListener((o, was, now) -> {});
        // The box is greyed whenever AI is off or the probe found no support. The probe result is
        // wrapped in a constant property so it can be or-ed into the binding.
        aiNeuralEngineBox.disableProperty().bind(aiEnabledBox.selectedProperty().not()
            .or(new javafx.beans.property.SimpleBooleanProperty(!aiCanUseNe)));
        CheckBox aiIsolateBox = new CheckBox(Messages.t("settings.ai.isolate_results"));
        aiIsolateBox.setSelected(AppPreferences.isIsolateAiResults());
        aiIsolateBox.setTooltip(new Tooltip(Messages.t("settings.ai.isolate_results_tip")));
        // Isolate-results follows the AI master toggle the same way, becoming disabled whenever AI
        // is unchecked.
        aiIsolateBox.disableProperty().bind(aiEnabledBox.selectedProperty().not());
        // Auto-tune readout + re-tune, shown only on Intel Macs.
        boolean aiShowTune = AIService.PLATFORM == AIService.Platform.APPLE_INTEL;
        Separator aiTuneSep = new Separator();
        Label aiAdvancedHdr = new Label(Messages.t("settings.ai.advanced"));
        aiAdvancedHdr.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        Label aiGraphicsLabel = new Label();
        aiGraphicsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        aiGraphicsLabel.setWrapText(true);
        // If the probe returns an empty summary, the label is never set and stays blank.
        mc.executor.submit(() -> {              // probe the GPU off the FX thread
            String g = AIService.graphicsSummary();
            if (!g.isEmpty()) Platform.runLater(() ->
                aiGraphicsLabel.setText(Messages.t("settings.ai.graphics", g)));
        });
        Label aiTuneStatus = new Label();
        aiTuneStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        aiTuneStatus.setWrapText(true);
        // Display-name keys for the calibrated model ids.
        java.util.Map<String, String> aiModelLabelKeys = java.util.Map.of(
            "face_yunet.onnx",   "settings.ai.model.face",
            "person_detect.onnx","settings.ai.model.person",
            "nsfw.onnx",         "settings.ai.model.nsfw",
            "eye_state.onnx",    "settings.ai.model.eyes",
            "ai-detector.onnx",  "settings.ai.model.aigen",
            "clip_image.onnx",   "settings.ai.model.clip");
        // Re-reads the persisted calibration + each model's backend (GPU or CPU).
        Runnable refreshAiTuneStatus = () -> {
            // When the third calibration count is zero, the status reads "untuned" and nothing
            // else. Otherwise the first two counts fill the status message, followed by one bullet
            // line per model.
            int[] counts = AICalibration.calibratedCounts();
            if (counts[2] == 0) { aiTuneStatus.setText(Messages.t("settings.ai.tune_untuned")); return; }
            StringBuilder sb = new StringBuilder(Messages.t("settings.ai.tune_status",
                    counts[0], counts[1]));
            for (String[] mb : AICalibration.modelStatus()) {
                // Model ids with a display key get a localised name; any other id is shown raw. A
                // backend of exactly "gpu" shows as GPU, and every other value shows as CPU.
                String name = aiModelLabelKeys.get(mb[0]);
                sb.append("\n   • ").append(name != null ? Messages.t(name) : mb[0])
                  .append(" — ").append("gpu".equals(mb[1]) ? "GPU" : "CPU");
            }
            aiTuneStatus.setText(sb.toString());
        };
        // The status is filled once at open, from whatever calibration is already persisted.
        refreshAiTuneStatus.run();
        Button aiTuneBtn = new Button(Messages.t("settings.ai.tune"));
        // The tune button follows the AI master toggle. The listener keeps it in step while the
        // dialog is open, without waiting for OK.
        aiTuneBtn.setDisable(!aiEnabledBox.isSelected());
        aiEnabledBox.selectedProperty().addListener((o, was, now) -> aiTuneBtn.setDisable(!now));
        aiTuneBtn.setOnAction(ev -> {
            // The button stays disabled and the status shows "running" until retune returns or
            // throws on the executor.
            aiTuneBtn.setDisable(true);
            aiTuneStatus.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                // The status is re-read from whatever calibration is persisted; an error is then
                // shown over it.
                String failed = null;
                // Any Throwable is caught and turned into text with String.valueOf, which gives
                // the class name followed by the message.
                try { AICalibration.retune(); } catch (Throwable t) { failed = String.valueOf(t); }
                final String err = failed;
                // The status is re-read and any error text replaces it. The button's enabled state
                // is then set from the AI checkbox again, in case AI was toggled during the run.
                Platform.runLater(() -> { refreshAiTuneStatus.run(); if (err != null) aiTuneStatus.setText(err); aiTuneBtn.setDisable(!aiEnabledBox.isSelected()); });
            });
        });
        Label aiTuneHint = new Label(Messages.t("settings.ai.tune_hint"));
        aiTuneHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        aiTuneHint.setWrapText(true);
        // Setting managed to false as well as hiding each node means hidden nodes take no space in
        // the AI tab's VBox.
        for (Node n : new Node[]{ aiTuneSep, aiAdvancedHdr, aiGraphicsLabel, aiTuneStatus, aiTuneBtn, aiTuneHint })
            { n.setVisible(aiShowTune); n.setManaged(aiShowTune); }
        Label aiPlatformLabel = new Label(Messages.t("settings.ai.platform", AIService.PLATFORM.name()));
        aiPlatformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label aiRuntimeStatusLabel = new Label(AIService.statusLine());
        aiRuntimeStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label aiModelsDirLabel = new Label(Messages.t("settings.ai.models_dir",
                com.sytera.cullstack.service.AIService.MODELS_DIR.getAbsolutePath()));
        aiModelsDirLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        aiModelsDirLabel.setWrapText(true);
        Button aiTestButton = new Button(Messages.t("settings.ai.test"));
        // The smoke test runs on the executor. Its result picks an information or error alert,
        // shown back on the FX thread.
        aiTestButton.setOnAction(ev -> mc.executor.submit(() -> {
            boolean ok = AIService.smokeTest();
            String msg = ok ? Messages.t("settings.ai.test_ok") : Messages.t("settings.ai.test_failed");
            Platform.runLater(() -> {
                Alert a = Dialogs.ownedAlert(
                        ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, msg, ButtonType.OK);
                a.setHeaderText(null);
                a.showAndWait();
            });
        }));
        Label aiPrivacyLabel = new Label(Messages.t("settings.ai.privacy_note"));
        aiPrivacyLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        aiPrivacyLabel.setWrapText(true);

        // CLIP weights download — fetches the selected Base/Large variant. The
        // picker sits next to the button since they combine in one action
        // ("which model → fetch it").
        Label clipVariantPickerLabel = new Label(Messages.t("settings.ai.clip_variant"));
        ComboBox<String> clipVariantBox = new ComboBox<>();
        // Items are the variant keys "b32" and "l14". toString maps "b32" to its label and any
        // other non-null key to the l14 label.
        clipVariantBox.getItems().addAll("b32", "l14");
        clipVariantBox.setConverter(new StringConverter<>() {
            @Override public String toString(String v) {
                if (v == null) return "";
                return "b32".equals(v)
                    ? Messages.t("settings.ai.clip_variant.b32")
                    : Messages.t("settings.ai.clip_variant.l14");
            }
            @Override public String fromString(String s) { return null; }
        });
        clipVariantBox.setValue(AppPreferences.getClipVariant());
        Label clipDownloadStatus = new Label("");
        clipDownloadStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button clipDownloadBtn = new Button(Messages.t("settings.ai.clip_download"));
        clipDownloadBtn.setOnAction(ev -> {
            // The variant defaults to "b32" when nothing is selected. The download uses the
            // combo's current value, but the choice itself is stored only by OK.
            String variant = clipVariantBox.getValue() != null ? clipVariantBox.getValue() : "b32";
            clipDownloadBtn.setDisable(true);
            clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    // The progress rule matches the plugin rows: a percentage with a known total,
                    // megabytes received otherwise. The final null argument is passed straight to
                    // CLIPDownloader.download.
                    CLIPDownloader.download(variant, (file, done, total) -> Platform.runLater(() -> {
                        String pct = total > 0
                                ? String.format("%.0f%%", 100.0 * done / total)
                                : String.format("%.1f MB", done / 1048576.0);
                        clipDownloadStatus.setText(
                                Messages.t("settings.ai.clip_download_progress", file, pct));
                    }), null);
                    // Drop the old vectors and reset CLIP so it reloads the new weights.
                    com.sytera.cullstack.service.EmbeddingCache.clearAll();
                    // The same cache clear and CLIP reset run in the OK handler when the variant
                    // changes. Doing them here too covers a download of the variant that is
                    // already stored.
                    com.sytera.cullstack.service.CLIPService.reset();
                    Platform.runLater(() -> {
                        clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_done"));
                        clipDownloadBtn.setDisable(false);
                    });
                } catch (Throwable ex) {
                    // On failure the exception message is shown and the button re-enabled.
                    // Re-enabling also fires the indexed-count refresh listener.
                    Platform.runLater(() -> {
                        clipDownloadStatus.setText(
                                Messages.t("settings.ai.clip_download_failed", ex.getMessage()));
                        clipDownloadBtn.setDisable(false);
                    });
                }
            });
        });
        HBox clipDownloadRow = new HBox(8, clipVariantBox, clipDownloadBtn);
        clipDownloadRow.setAlignment(Pos.CENTER_LEFT);

        // Missing-models status + one-click download of every missing model.
        Label modelsLabel = new Label(Messages.t("settings.plugins.models"));
        modelsLabel.setStyle("-fx-font-weight: bold;");
        Label modelsStatusLabel = new Label("");
        modelsStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsStatusLabel.setWrapText(true);
        Button modelsDownloadBtn = new Button(Messages.t("settings.ai.models_download"));
        Runnable refreshModelsStatus = () -> {
            // The missing list is re-read on every call. Sizes are summed and shown as whole
            // megabytes: 52,428,800 plus 125,829,120 bytes gives 178,257,920, which reads "170".
            // With nothing missing, the button is disabled.
            java.util.List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) {
                modelsStatusLabel.setText(Messages.t("settings.ai.models_all_installed"));
                modelsDownloadBtn.setDisable(true);
            } else {
                long totalBytes = 0;
                for (ModelDownloader.Entry e : missing) totalBytes += e.bytes();
                modelsStatusLabel.setText(Messages.t("settings.ai.models_missing",
                        missing.size(), String.format("%.0f", totalBytes / 1048576.0)));
                modelsDownloadBtn.setDisable(false);
            }
        };
        refreshModelsStatus.run();
        modelsDownloadBtn.setOnAction(ev -> {
            // The missing list is re-read at click time, so models installed since the status was
            // drawn are skipped. An empty list does nothing.
            java.util.List<ModelDownloader.Entry> toFetch = ModelDownloader.missing();
            if (toFetch.isEmpty()) return;
            // Confirm first, listing each model's source, licence and size.
            StringBuilder body = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
            for (ModelDownloader.Entry m : toFetch) {
                body.append("\n\n").append(Messages.t(m.featureKey()))
                    .append("\n   ").append(m.sourcePage())
                    .append("\n   ").append(m.licence()).append(", ")
                    .append(String.format("%.1f MB", m.bytes() / 1048576.0));
            }
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    body.toString(), ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            confirm.getDialogPane().setPrefWidth(560);
            // Nothing downloads unless OK is chosen; closing the alert counts as Cancel.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            modelsDownloadBtn.setDisable(true);
            mc.executor.submit(() -> {
                // Models download one after another on a single worker task. A failure shows that
                // model's name and error but does not stop the loop, so the remaining models are
                // still tried.
                int ok = 0;
                for (ModelDownloader.Entry m : toFetch) {
                    try {
                        ModelDownloader.download(m, (file, done, total) -> Platform.runLater(() -> {
                            String pct = total > 0
                                    ? String.format("%.0f%%", 100.0 * done / total)
                                    : String.format("%.1f MB", done / 1048576.0);
                            modelsStatusLabel.setText(
                                    Messages.t("settings.ai.models_progress", file, pct));
                        }));
                        ok++;
                    } catch (Throwable t) {
                        String err = t.getMessage();
                        Platform.runLater(() -> modelsStatusLabel.setText(
                                Messages.t("settings.ai.models_failed", m.filename(), err)));
                    }
                }
                // The success count is copied into an effectively final local so the runLater
                // lambda can read it.
                int done_ = ok;
                Platform.runLater(() -> {
                    // The current label text, which is the last progress line or the last failure,
                    // is saved before refreshModelsStatus overwrites it. It is restored when no
                    // model succeeded; if, say, two of three succeeded, the label reads "done 2"
                    // instead.
                    String shown = modelsStatusLabel.getText();
                    // Always re-reads what is still missing and updates the label and button to
                    // match; the label then shows the downloaded count, or the last failure.
                    refreshModelsStatus.run();
                    modelsStatusLabel.setText(done_ > 0
                            ? Messages.t("settings.ai.models_done", done_) : shown);
                });
            });
        });
        HBox modelsRow = new HBox(8, modelsDownloadBtn);
        modelsRow.setAlignment(Pos.CENTER_LEFT);

        // CLIP cosine similarity floor, stored as a 0–100 int; the readout shows
        // it as a 0.00–1.00 cosine.
        Label clipThresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
        // The floor is stored as an integer from 5 to 50. The readout divides by 100 after
        // rounding, so a slider at 27.6 shows "0.28" and OK stores 28.
        Slider clipThresholdSlider = new Slider(5, 50,
                AppPreferences.getClipSimilarityThresholdPct());
        clipThresholdSlider.setShowTickLabels(true);
        clipThresholdSlider.setShowTickMarks(true);
        clipThresholdSlider.setMajorTickUnit(5);
        clipThresholdSlider.setMinorTickCount(4);
        clipThresholdSlider.setSnapToTicks(false);
        clipThresholdSlider.setPrefWidth(280);
        Label clipThresholdValue = new Label(String.format("%.2f",
                AppPreferences.getClipSimilarityThresholdPct() / 100.0));
        clipThresholdValue.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo';");
        clipThresholdSlider.valueProperty().addListener((o, was, now) ->
                clipThresholdValue.setText(String.format("%.2f", Math.round(now.doubleValue()) / 100.0)));
        HBox clipThresholdRow = new HBox(8, clipThresholdSlider, clipThresholdValue);
        clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

        // Text-labelled tags — turn CLIP similarity scores into named categories.
        CheckBox phraseBadgesBox = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesBox.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phrasePromptsField = new TextField(AppPreferences.getSemanticBadgePrompts());
        phrasePromptsField.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phrasePromptsField.setPrefWidth(360);
        // The prompt field is disabled whenever phrase badges are off. Its text is still saved on
        // OK either way.
        phrasePromptsField.disableProperty().bind(phraseBadgesBox.selectedProperty().not());
        Label phrasePromptsHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phrasePromptsHint.setWrapText(true);
        phrasePromptsHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        // Live indexing info — refreshed every time the dialog opens.
        Label clipIndexedLabel = new Label("");
        clipIndexedLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Runnable refreshIndexed = () -> {
            // The count and size are read from disk when the dialog opens. The disable listener on
            // the CLIP download button refreshes them again whenever that button is re-enabled.
            int n = EmbeddingCache.countOnDisk();
            long bytes = EmbeddingCache.sizeOnDiskBytes();
            clipIndexedLabel.setText(
                    Messages.t("settings.ai.clip_indexed", n, MainController.formatBytes(bytes)));
        };
        refreshIndexed.run();
        // Refresh once a download finishes too (the button is re-enabled then).
        clipDownloadBtn.disableProperty().addListener((o, was, now) -> { if (!now) refreshIndexed.run(); });

        // AI detection toggle + per-detector confidence thresholds.
        CheckBox aiDetectionEnabledBox =
            new CheckBox(Messages.t("settings.ai.detection_enabled"));
        aiDetectionEnabledBox.setSelected(AppPreferences.isAiDetectionEnabled());
        aiDetectionEnabledBox.setTooltip(new Tooltip(
            Messages.t("settings.ai.detection_enabled_tooltip")));

        Label thresholdsLabel = new Label(Messages.t("settings.ai.thresholds_header"));
        thresholdsLabel.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");

        // Each slider starts at its stored 0–100 percentage. The person-match slider reads and
        // writes the face-match setting.
        Slider nsfwSlider        = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        Slider closedEyeSlider   = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        Slider faceConfSlider    = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        Slider personConfSlider  = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        // Person match slider — backed by the face match setting.
        Slider personMatchSlider = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        Slider aiImageSlider     = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());

        VBox thresholdsBox = new VBox(8,
            thresholdsLabel,
            thresholdRow("settings.ai.threshold_nsfw",
                    "settings.ai.threshold_nsfw_tooltip",
                    nsfwSlider),
            thresholdRow("settings.ai.threshold_closed_eye",
                    "settings.ai.threshold_closed_eye_tooltip",
                    closedEyeSlider),
            thresholdRow("settings.ai.threshold_face_conf",
                    "settings.ai.threshold_face_conf_tooltip",
                    faceConfSlider),
            thresholdRow("settings.ai.threshold_person_conf",
                    "settings.ai.threshold_person_conf_tooltip",
                    personConfSlider),
            thresholdRow("settings.ai.threshold_person_match",
                    "settings.ai.threshold_person_match_tooltip",
                    personMatchSlider),
            thresholdRow("settings.ai.threshold_ai_image",
                    "settings.ai.threshold_ai_image_tooltip",
                    aiImageSlider));

        // Reset-to-defaults button rounds out the threshold section.
        Button resetThresholdsBtn = new Button(Messages.t("settings.ai.thresholds_reset"));
        resetThresholdsBtn.setOnAction(ev -> {
            // Reset only moves the sliders, and their readouts follow through their listeners. The
            // defaults are stored only when OK is pressed.
            nsfwSlider.setValue(50);
            closedEyeSlider.setValue(50);
            faceConfSlider.setValue(30);
            personConfSlider.setValue(25);
            personMatchSlider.setValue(35);
            aiImageSlider.setValue(85);
        });
        thresholdsBox.getChildren().add(resetThresholdsBtn);

        Label aiDetectorsHint = new Label(Messages.t("settings.ai.detector_hint"));
        aiDetectorsHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        aiDetectorsHint.setWrapText(true);

        VBox aiBox = new VBox(10,
            aiEnabledBox,
            aiNeuralEngineBox,
            aiIsolateBox,
            new Separator(),
            aiPlatformLabel, aiRuntimeStatusLabel,
            aiTestButton,
            new Separator(),
            clipThresholdLabel, clipThresholdRow,
            clipIndexedLabel,
            phraseBadgesBox, phrasePromptsField, phrasePromptsHint,
            new Separator(),
            aiDetectionEnabledBox,
            aiDetectorsHint,
            new Separator(),
            thresholdsBox,
            aiTuneSep, aiAdvancedHdr, aiGraphicsLabel, aiTuneStatus, aiTuneBtn, aiTuneHint,
            new Separator(),
            aiPrivacyLabel);
        aiBox.setPadding(new Insets(16));

        // Optional Components — one row per catalog entry, each with its own
        // install / update / remove actions.
        Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
        pluginsIntro.setWrapText(true);
        pluginsIntro.setStyle("-fx-text-fill: #bbb;");
        // Section headings.
        final String semanticKey = "settings.plugins.semantic";
        final String faceKey     = "settings.plugins.face";
        final String detectorKey = "settings.plugins.detector";
        Label semanticLabel = new Label(Messages.t(semanticKey));
        semanticLabel.setStyle("-fx-font-weight: bold;");
        Label faceLabel = new Label(Messages.t(faceKey));
        faceLabel.setStyle("-fx-font-weight: bold;");
        Label detectorLabel = new Label(Messages.t(detectorKey));
        detectorLabel.setStyle("-fx-font-weight: bold;");
        Label manualHint = new Label(Messages.t("settings.plugins.manual"));
        manualHint.setWrapText(true);
        manualHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        // One row per ModelDownloader.CATALOG entry; rebuilt after any change.
        VBox pluginRows = new VBox(6);
        // An anonymous class is used rather than a lambda so that run() can pass itself as the
        // refresh callback. A lambda has no way to refer to itself. Each row calls it after any
        // change to rebuild every row.
        Runnable refreshPlugins = new Runnable() { @Override public void run() {
            pluginRows.getChildren().clear();
            for (ModelDownloader.Entry e : ModelDownloader.CATALOG)
                pluginRows.getChildren().add(buildPluginRow(e, dlg, this));
        } };
        refreshPlugins.run();

        // Reveal + refresh actions row.
        Button revealModelsBtn = new Button(Messages.t("settings.plugins.reveal"));
        revealModelsBtn.setOnAction(ev -> {
            // The models folder is created if missing, so the system file browser always has a
            // folder to open.
            com.sytera.cullstack.service.AIService.MODELS_DIR.mkdirs();
            com.sytera.cullstack.util.SystemFiles.open(
                    com.sytera.cullstack.service.AIService.MODELS_DIR);
        });
        Button refreshModelsBtn = new Button(Messages.t("settings.plugins.refresh"));
        refreshModelsBtn.setOnAction(ev -> refreshPlugins.run());
        // The download-all button is placed in this actions row of the plugins tab, next to Reveal
        // and Refresh.
        HBox pluginButtons = new HBox(8, revealModelsBtn, refreshModelsBtn, modelsDownloadBtn);
        pluginButtons.setAlignment(Pos.CENTER_LEFT);

        VBox pluginsBox = new VBox(10,
            pluginsIntro,
            aiModelsDirLabel,
            pluginButtons,
            new Separator(),
            semanticLabel,
            clipVariantPickerLabel, clipDownloadRow, clipDownloadStatus,
            new Separator(),
            modelsLabel, pluginRows, modelsStatusLabel,
            manualHint);
        pluginsBox.setPadding(new Insets(16));

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // General tab — language, startup folder, hidden files, splash, update check.
        VBox generalBox = new VBox(10,
            langLabel, langBox, new Separator(),
            startupLabel, startupBox, new Separator(),
            showHiddenBox, showSplashBox, checkUpdatesBox);
        generalBox.setPadding(new Insets(16));
        // Every tab's content is wrapped by scrollableTab, so long tabs scroll vertically inside
        // the fixed 620×600 tab pane.
        Tab tabGeneral = new Tab(Messages.t("settings.tab.general"), scrollableTab(generalBox));

        // Display tab — theme, font size, media filters, view options,
        // slideshow/convert defaults and default sort.
        VBox displayBox = new VBox(10,
            themeStyleLabel, themeStyleBox, darkModeBox,
            new HBox(8, uiFontLabel, uiFontSlider, uiFontValueLabel),
            new Separator(),
            mediaFilterLabel, mediaFilterRow,
            cullMediaLabel, cullMediaRow,
            new Separator(),
            gridFilenamesBox, showDimensionsBox, viewerOpenRow, diagnosticRow,
            iptcEditorBox, exifPanelBox,
            stackExpandedBox,
            nonDestructiveEditBox,
            useDotDotParentBox,
            networkThumbsRow, rawFullDecodeBox,
            new Separator(),
            new HBox(8, slideshowLabel, slideshowBox),
            new HBox(8, scrubLabel, scrubBox),
            new HBox(8, convertFormatLabel, convertFormatBox),
            new HBox(8, convertQualityLabel, convertQualitySlider, convertQualityValueLabel),
            new Separator(),
            new HBox(8, sortFieldLabel, sortFieldBox, sortAscButton, sortDescButton),
            clearFolderSortsBtn);
        displayBox.setPadding(new Insets(16));
        Tab tabThemes = new Tab(Messages.t("settings.tab.display"), scrollableTab(displayBox));

        // Files tab — filetypes, caches, destructive-op policies.
        VBox filesBox = new VBox(10,
            imageExtLabel, imageExtField, videoExtLabel, videoExtField,
            extHintLabel, resetExtBtn,
            new Separator(),
            cacheMaxLabel, cacheRow,
            clearCacheLabel, clearCacheRow,
            new Separator(),
            snapshotFormatLabel, snapshotFormatBox,
            new Separator(),
            writeSidecarsBox, sidecarsHintLabel,
            embedOriginalBox, embedHintLabel, syncCopiesBox, syncHintLabel,
            new Separator(),
            verifyCopiesBox, verifyHintLabel,
            new Separator(),
            conflictLabel, conflictBox,
            new Separator(),
            deletePolicyLabel, deleteRow,
            trashRetentionLabel, trashRetentionRow, trashRetentionHint,
            new Separator(),
            mobileFolderLabel, mobileFolderRow);
        filesBox.setPadding(new Insets(16));
        Tab tabFiles = new Tab(Messages.t("settings.tab.files"), scrollableTab(filesBox));

        // Crop Sizes tab — custom-size table + its Add/Edit/Remove buttons.
        VBox cropBox = new VBox(10, cropSizesLabel, cropTable, cropSizesButtons);
        cropBox.setPadding(new Insets(16));
        VBox.setVgrow(cropTable, Priority.ALWAYS);
        Tab tabCrop = new Tab(Messages.t("settings.tab.crop"), scrollableTab(cropBox));

        // Playback tab — renderer + subtitle style.
        VBox playbackBox = new VBox(10, videoModeBox, new Separator(), subtitlesBox);
        playbackBox.setPadding(new Insets(16));
        Tab tabPlayback = new Tab(Messages.t("settings.tab.playback"), scrollableTab(playbackBox));

        // AI tab — master toggles, status, thresholds and tuning.
        Tab tabAi = new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox));

        // Plugins tab — the rows are rebuilt every time the tab is selected.
        Tab tabPluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // Selecting the plugins tab rebuilds its rows, which picks up model files added or removed
        // outside the dialog since it opened.
        tabPluginsTab.setOnSelectionChanged(ev -> {
            if (tabPluginsTab.isSelected()) refreshPlugins.run();
        });
        tabPane.getTabs().addAll(tabGeneral, tabThemes, tabFiles, tabCrop, tabPlayback,
                                 tabAi, tabPluginsTab);
        tabPluginsTab.setContent(scrollableTab(pluginsBox));
        tabPane.setPrefSize(620, 600);

        dlg.getDialogPane().setContent(tabPane);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel, or closing the window, produces no OK result, so nothing below runs and no value
        // from the dialog is stored. Actions that ran immediately stay in effect.
        dlg.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            // The hidden-files change is computed against the stored value before the setter
            // overwrites it. At the end it decides whether the folder tree is rebuilt.
            boolean changed = showHiddenBox.isSelected() != AppPreferences.isShowHidden();
            AppPreferences.setShowHidden(showHiddenBox.isSelected());
            // Extension lists are trimmed at both ends only; the text inside the comma list is
            // stored as typed.
            AppPreferences.setAllowedImageExtensions(imageExtField.getText().trim());
            AppPreferences.setAllowedVideoExtensions(videoExtField.getText().trim());
            AppPreferences.setMediaFilterMode(mediaImages.isSelected() ? "images"
                                              : mediaVideos.isSelected() ? "videos"
                                              : "both");
            AppPreferences.setCullMediaMode(cullVideos.isSelected() ? "videos"
                                              : cullBoth.isSelected() ? "both"
                                              : "images");
            // AI master toggles.
            AppPreferences.setAIEnabled(aiEnabledBox.isSelected());
            AppPreferences.setAIUseNeuralEngine(aiNeuralEngineBox.isSelected());
            AppPreferences.setIsolateAiResults(aiIsolateBox.isSelected());
            AppPreferences.setWriteSidecars(writeSidecarsBox.isSelected());
            AppPreferences.setSyncCopies(syncCopiesBox.isSelected());
            AppPreferences.setVerifyCopies(verifyCopiesBox.isSelected());
            AppPreferences.setEmbedOriginalJpegs(embedOriginalBox.isSelected());
            // Auto-calibration is asked for only after the AI toggles above have been stored.
            AICalibration.maybeAutoCalibrate();
            // AI detection toggle — on a change, refresh badge visibility and re-filter both panes.
            boolean wasDetectionEnabled = AppPreferences.isAiDetectionEnabled();
            boolean detectionEnabled = aiDetectionEnabledBox.isSelected();
            if (detectionEnabled != wasDetectionEnabled) {
                AppPreferences.setAiDetectionEnabled(detectionEnabled);
                if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
                mc.filter.applyGridFilter(mc.pane1);
                mc.filter.applyGridFilter(mc.pane2);
            }
            // Network thumbnails — reload the open panes in place on a change.
            AppPreferences.NetworkThumbnails oldNetworkThumbs = AppPreferences.getNetworkThumbnails();
            AppPreferences.NetworkThumbnails pickedNetworkThumbs = networkThumbsBox.getValue();
            // A null pick leaves the stored mode alone. The second pane is reloaded only while
            // split-grid mode is on and that pane exists.
            if (pickedNetworkThumbs != null && pickedNetworkThumbs != oldNetworkThumbs) {
                AppPreferences.setNetworkThumbnails(pickedNetworkThumbs);
                mc.reloadPaneInPlace(mc.pane1);
                if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
            }
            // Each detector slider is rounded to an int percentage, so 49.6 stores 50.
            AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwSlider.getValue()));
            AppPreferences.setClosedEyeThresholdPct((int) Math.round(closedEyeSlider.getValue()));
            AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
            AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
            AppPreferences.setFaceMatchThresholdPct((int) Math.round(personMatchSlider.getValue()));
            AppPreferences.setAiImageThresholdPct((int) Math.round(aiImageSlider.getValue()));
            // The controller's face-match value is refreshed from the stored percentage as a
            // fraction: 35 becomes 0.35f.
            mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0f;
            // CLIP similarity floor.
            AppPreferences.setClipSimilarityThresholdPct(
                    (int) Math.round(clipThresholdSlider.getValue()));
            // Phrase badges — flush the memoized SemanticBadges scores
            // so the next cell render re-scores against the (possibly
            // edited) prompt set.
            AppPreferences.setSemanticBadgesEnabled(phraseBadgesBox.isSelected());
            AppPreferences.setSemanticBadgePrompts(phrasePromptsField.getText());
            // The cached badge scores are dropped on every OK, whether or not the prompts changed.
            SemanticBadges.clear();
            // CLIP variant — on a change, drop the old vectors so they don't get
            // compared against the new model's, and reset the CLIPService.
            String pickedVariant = clipVariantBox.getValue();
            // On a variant change the stored vectors are cleared, since embeddings from different
            // CLIP variants are not comparable, and the CLIP service is reset.
            if (pickedVariant != null && !pickedVariant.equals(AppPreferences.getClipVariant())) {
                AppPreferences.setClipVariant(pickedVariant);
                com.sytera.cullstack.service.EmbeddingCache.clearAll();
                com.sytera.cullstack.service.CLIPService.reset();
            }
            Integer cap = cacheMaxBox.getValue();
            // A null combo value stores a 10 GB cap.
            int newCap = cap == null ? 10 : cap;
            int oldCap = AppPreferences.getCacheMaxGB();
            AppPreferences.setCacheMaxGB(newCap);
            // Enforce on save when the cap explicitly drops OR switches
            // off "Unlimited" (oldCap=0 means previous state had no cap,
            // newCap>0 means the user is now capping — prune to fit).
            if (newCap > 0 && (oldCap == 0 || newCap < oldCap)) {
                CacheEvictor.enforceCapAsync();
            }
            AppPreferences.setStartupFolder(rbStartupHome.isSelected() ? "home" : "last");
            AppPreferences.setShowSplash(showSplashBox.isSelected());
            AppPreferences.setMobileImportDirectory(mobileFolderField.getText().trim());
            // Grid-cell labels — a change re-applies the view mode below.
            boolean gridFilenamesChanged = AppPreferences.isGridShowFilenames()
                != gridFilenamesBox.isSelected()
                || AppPreferences.isShowDimensions() != showDimensionsBox.isSelected();
            AppPreferences.setGridShowFilenames(gridFilenamesBox.isSelected());
            AppPreferences.setShowDimensions(showDimensionsBox.isSelected());
            AppPreferences.setCheckUpdates(checkUpdatesBox.isSelected());
            AppPreferences.setDiagnosticLog(diagnosticLogBox.isSelected());
            if (viewerOpenModeBox.getValue() != null)
                AppPreferences.setViewerOpenMode(viewerOpenModeBox.getValue());
            AppPreferences.setRawFullDecode(rawFullDecodeBox.isSelected());
            // Clamp through the gate so the editor stays off without the entitlement.
            boolean iptcWanted = iptcEditorBox.isSelected();
            // The gate is checked again at save time. A selected box without the entitlement is
            // unticked and stored as off.
            if (iptcWanted && !com.sytera.cullstack.license.FeatureGate.iptcEditor()) {
                iptcEditorBox.setSelected(false);
                iptcWanted = false;
            }
            AppPreferences.setShowIptcEditor(iptcWanted);
            // The IPTC pane is shown or hidden at once, if the controller has one. Managed follows
            // visible so the hidden pane takes no layout space.
            if (mc.iptcEditorPane != null) {
                mc.iptcEditorPane.setVisible(iptcWanted);
                mc.iptcEditorPane.setManaged(iptcWanted);
            }
            // EXIF + histogram panel — toggled live.
            boolean exifWanted = exifPanelBox.isSelected();
            AppPreferences.setShowExifPanel(exifWanted);
            // The EXIF panel is toggled live and refreshed when it is turned on, so it does not
            // show stale data. It is skipped if the controller has no panel.
            if (mc.exifPanel != null) {
                mc.exifPanel.setVisible(exifWanted);
                mc.exifPanel.setManaged(exifWanted);
                if (exifWanted) mc.refreshExifPanel();
            }
            // Software wins, then Metal, and anything else is stored as "hardware". This includes
            // the case where the Metal radio is disabled and unselected.
            String pickedVideoMode = rbVideoModeSw.isSelected()
                    ? "software"
                    : rbVideoModeMetal.isSelected()
                    ? "metal"
                    : "hardware";
            AppPreferences.setVideoMode(pickedVideoMode);
            AppPreferences.setSubtitleFontFamily(subtitleFontFamily.getValue());
            AppPreferences.setSubtitleFontSize((int) Math.round(subtitleFontSize.getValue()));
            AppPreferences.setSubtitleTextColor(colorToHex.apply(subtitleFontColor.getValue()));
            AppPreferences.setSubtitleBannerEnabled(subtitleBannerEnabled.isSelected());
            AppPreferences.setSubtitleBannerColor(colorToHex.apply(subtitleBannerColor.getValue()));
            AppPreferences.setSubtitleBannerOpacity((int) Math.round(subtitleBannerOpacity.getValue()));
            AppPreferences.setStackDefaultExpanded(stackExpandedBox.isSelected());
            AppPreferences.setNonDestructiveEdit(nonDestructiveEditBox.isSelected());
            // The '..' flag is compared with the stored value before it is written. A change
            // re-applies both view modes and refreshes both tables.
            boolean dotDotChanged = AppPreferences.isUseDotDotParent()
                    != useDotDotParentBox.isSelected();
            AppPreferences.setUseDotDotParent(useDotDotParentBox.isSelected());
            // Null combo values leave the stored interval, format and scrub step as they were.
            Integer pickedInterval = slideshowBox.getValue();
            if (pickedInterval != null) AppPreferences.setSlideshowIntervalSeconds(pickedInterval);
            if (convertFormatBox.getValue() != null)
                AppPreferences.setConvertFormat(convertFormatBox.getValue());
            AppPreferences.setConvertQuality((int) Math.round(convertQualitySlider.getValue()));
            Integer pickedScrub = scrubBox.getValue();
            if (pickedScrub != null) AppPreferences.setScrubStepSeconds(pickedScrub);
            // Default sort field and direction.
            SortField pickedSort = sortFieldBox.getValue();
            if (pickedSort != null) AppPreferences.setDefaultSortField(pickedSort.name());
            AppPreferences.setDefaultSortAsc(sortAscButton.isSelected());
            AppPreferences.setVideoSnapshotFormat(snapshotFormatBox.getValue());
            // Conflict policy — translate the combo's label back to its key.
            String pickedConflict = "ask";
            // The selected label is mapped back to its key by position. No match stores "ask".
            for (int i = 0; i < conflictLabels.length; i++) {
                if (conflictLabels[i].equals(conflictBox.getValue())) { pickedConflict = conflictKeys[i]; break; }
            }
            AppPreferences.setConflictPolicy(pickedConflict);
            // Delete policy — radio group
            AppPreferences.setDeletePolicy(rbDeletePerm.isSelected() ? "permanent" : "trash");
            // Trash retention — 0 = Never, any other value = days.
            Integer pickedRetention = trashRetentionBox.getValue();
            // A null retention value is stored as 0, which means never.
            AppPreferences.setTrashRetentionDays(pickedRetention == null ? 0 : pickedRetention);
            // The presets are copied out of the table's list into a new ArrayList before being
            // stored.
            java.util.List<String[]> cropRows = new java.util.ArrayList<>(cropTable.getItems());
            AppPreferences.setCropCustomPresets(cropRows);
            // Theme style and dark mode — persist, then swap the stylesheet and
            // repaint every open window.
            String pickedStyle = themeStyleBox.getValue();
            String currentStyle = AppPreferences.getThemeStyle();
            // Style and dark mode are each compared with their stored value before being written.
            // The stylesheet is re-applied to the main scene and every open window only if at
            // least one changed.
            boolean restartForStyle = pickedStyle != null && !pickedStyle.equals(currentStyle);
            if (restartForStyle) AppPreferences.setThemeStyle(pickedStyle);

            boolean pickedDark = darkModeBox.isSelected();
            boolean restartForDark = pickedDark != AppPreferences.isDarkMode();
            if (restartForDark) AppPreferences.setDarkMode(pickedDark);
            if (restartForStyle || restartForDark) {
                com.sytera.cullstack.util.ThemeUtil.applyUserAgent();
                com.sytera.cullstack.util.ThemeUtil.apply(mc.scene);
                com.sytera.cullstack.util.ThemeUtil.refreshAllOpenWindows();
            }

            // Language — store and switch now; a restart is offered below.
            String pickedLang = langBox.getValue();
            String prevLang = Messages.activeLanguage();
            // The new language is stored and made active in Messages at once. Text already on
            // screen is not rebuilt here; a restart is offered at the end.
            boolean langChanged = pickedLang != null && !pickedLang.equals(prevLang);
            if (langChanged) {
                AppPreferences.setLanguage(pickedLang);
                Messages.setLanguage(pickedLang);
            }

            // Both grid panes are always re-filtered, whichever settings changed.
            mc.filter.applyGridFilter(mc.pane1);
            mc.filter.applyGridFilter(mc.pane2);
            // The current folder is reopened to pick up the new settings, but only when the
            // language is unchanged, since a language switch ends in a restart offer instead.
            if (mc.currentLocalDir != null && !langChanged)
                mc.openLocalDirectory(mc.currentLocalDir); // re-render to reflect the new settings
            // The folder tree is rebuilt only when the hidden-files setting changed.
            if (changed) mc.tree.rebuildFolderTree();
            if (gridFilenamesChanged) {
                mc.applyViewMode(mc.pane1);   // re-runs the cell factory with the new label flags
                mc.applyViewMode(mc.pane2);
            }
            if (dotDotChanged) {
                mc.applyViewMode(mc.pane1);   // re-render the table without/with the '..' row
                mc.applyViewMode(mc.pane2);
                if (mc.pane1.table() != null) mc.pane1.table().refresh();
                if (mc.pane2.table() != null) mc.pane2.table().refresh();
            }
            // The restart offer comes last, after every setting has been stored.
            if (langChanged) {
                mc.offerRestart();
            }
        });
    }


    /** Ask for a crop size (name, width, height in a chosen unit, plus DPI for
     *  non-px units) and return the resulting [name, wPx, hPx] triple. Returns
     *  null on cancel or invalid input. */
    String[] showCropPresetDialog(String[] existing) {
        Dialog<String[]> d = Dialogs.owned(new Dialog<>());
        // A null existing row means Add; otherwise the titles switch to Edit and the fields are
        // pre-filled from it.
        d.setTitle(Messages.t(existing == null ? "crop.add_size_title" : "crop.edit_size_title"));
        d.setHeaderText(Messages.t(existing == null ? "crop.add_size_header" : "crop.edit_size_header"));

        // Stored widths and heights are pixel counts, and the unit starts at px, so editing a row
        // without changing the unit keeps its numbers.
        TextField nameF = new TextField(existing == null ? "" : existing[0]);
        TextField wF    = new TextField(existing == null ? "" : existing[1]);
        TextField hF    = new TextField(existing == null ? "" : existing[2]);
        nameF.setPromptText(Messages.t("crop.name_prompt"));
        wF.setPromptText(Messages.t("crop.width_prompt"));
        hF.setPromptText(Messages.t("crop.height_prompt"));

        // Unit picker + DPI input. DPI only matters for non-px units, so we
        // hide it when 'px' is selected to keep the dialog tidy.
        ComboBox<String> unitBox = new ComboBox<>();
        unitBox.getItems().addAll("px", "pt", "in", "cm", "mm");
        unitBox.setValue("px");
        TextField dpiF = new TextField("300");
        Label dpiLbl = new Label(Messages.t("label.dpi"));
        // The DPI label and field are both visible and managed only while the unit is not px. With
        // px selected they take no grid space.
        BooleanBinding notPx = unitBox.valueProperty().isNotEqualTo("px");
        dpiLbl.visibleProperty().bind(notPx);
        dpiLbl.managedProperty().bind(notPx);
        dpiF.visibleProperty().bind(notPx);
        dpiF.managedProperty().bind(notPx);

        GridPane g = new GridPane();
        g.setHgap(10); g.setVgap(10);
        g.add(new Label(Messages.t("label.name")), 0, 0); g.add(nameF, 1, 0, 3, 1);
        g.add(new Label(Messages.t("label.width")), 0, 1);  g.add(wF, 1, 1);
        g.add(new Label(Messages.t("label.height")), 0, 2); g.add(hF, 1, 2);
        g.add(new Label(Messages.t("label.unit")), 0, 3);   g.add(unitBox, 1, 3);
        g.add(dpiLbl, 2, 3); g.add(dpiF, 3, 3);
        g.setPadding(new Insets(14));
        d.getDialogPane().setContent(g);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The converter returns null on Cancel, a blank name, an unparsable or non-positive
        // number, a non-positive DPI, or a size that rounds below 1 px. Each of these closes the
        // dialog with no result.
        d.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String n = nameF.getText() == null ? "" : nameF.getText().trim();
            if (n.isEmpty()) return null;
            try {
                // A parse failure throws NumberFormatException, which is caught below and also
                // yields null.
                double widthValue  = Double.parseDouble(wF.getText().trim());
                double heightValue = Double.parseDouble(hF.getText().trim());
                if (widthValue <= 0 || heightValue <= 0) return null;
                String u = unitBox.getValue();
                int wpx, hpx;
                if ("px".equals(u)) {
                    wpx = (int) Math.round(widthValue);
                    hpx = (int) Math.round(heightValue);
                } else {
                    double dpi = Double.parseDouble(dpiF.getText().trim());
                    if (dpi <= 0) return null;
                    double wIn, hIn;
                    // Each unit is converted to inches and then multiplied by the DPI. For
                    // example, 10 cm at 300 DPI is 3.937 in, which is 1181 px; 144 pt at 300 DPI
                    // is 2 in, which is 600 px.
                    switch (u) {
                        case "pt" -> { wIn = widthValue / 72.0; hIn = heightValue / 72.0; }
                        case "in" -> { wIn = widthValue;        hIn = heightValue; }
                        case "cm" -> { wIn = widthValue / 2.54; hIn = heightValue / 2.54; }
                        case "mm" -> { wIn = widthValue / 25.4; hIn = heightValue / 25.4; }
                        default   -> { return null; }
                    }
                    // Rounding can take a tiny size to zero: 0.001 in at 300 DPI is 0.3, which
                    // rounds to 0. The check below then rejects it.
                    wpx = (int) Math.round(wIn * dpi);
                    hpx = (int) Math.round(hIn * dpi);
                }
                if (wpx < 1 || hpx < 1) return null;
                return new String[] { n, String.valueOf(wpx), String.valueOf(hpx) };
            } catch (NumberFormatException ex) { return null; }
        });
        // An empty Optional, from Cancel or invalid input, becomes null for the callers in open().
        return d.showAndWait().orElse(null);
    }

    /** Wrap a tab's content in a vertical ScrollPane that fits the width and
     *  never shows a horizontal scrollbar. */
    ScrollPane scrollableTab(Region content) {
        // fitToWidth stretches the content to the viewport width, so wrapped labels reflow rather
        // than scroll sideways. The transparent style lets the tab background show through.
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    /** Wipe files under a single ~/.cullstack subtree. Returns the deleted-file count. */
    int clearCacheSubtree(String sub) {
        // Embeddings are cleared through EmbeddingCache, which returns its own count; no folder is
        // walked for them here.
        if ("embeddings".equals(sub)) return EmbeddingCache.clearAll();
        java.io.File dir;
        // "thumbs" maps to its own folder under .cullstack. Any other name is looked up under
        // .cullstack/cache/<name>.
        if ("thumbs".equals(sub)) {
            // Thumbnails cache lives in memory AND on disk — drop both layers.
            com.sytera.cullstack.service.ImageService.clearMemoryThumbnails();
            dir = new java.io.File(System.getProperty("user.home"), ".cullstack/thumbs");
        } else {
            dir = new java.io.File(System.getProperty("user.home"), ".cullstack/cache/" + sub);
        }
        // The return value is the number of files deleted under the chosen folder, as reported by
        // deleteFilesUnder.
        return com.sytera.cullstack.controller.FileActions.deleteFilesUnder(dir);
    }

    /** Wipe every managed cache subtree, plus the face-count cache. Returns the
     *  total deleted-file count. */
    int clearAllCaches() {
        int total = 0;
        // Each subpath loses its "cache/" prefix, the same way the combo shows it, so
        // clearCacheSubtree resolves every entry exactly as a single-entry clear would.
        for (String sub : CacheEvictor.managedSubpaths()) {
            String stripped = sub.startsWith("cache/") ? sub.substring("cache/".length()) : sub;
            total += clearCacheSubtree(stripped);
        }
        // The face-count cache is cleared too, but its entries are not included in the returned
        // count.
        FaceCountCache.clearAll();
        return total;
    }

    /** Build a 0-100% slider used by the per-detector confidence rows. Slots
     *  into {@link #thresholdRow} alongside a label + value readout. */
    Slider thresholdSliderFor(int pct) {
        // With a major unit of 10 and one minor tick, there is a mark every 5 percent. Snapping is
        // off, so values can sit between marks.
        Slider s = new Slider(0, 100, pct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** One slider-row in the per-detector threshold panel: a label with a tooltip,
     *  the slider, and a live readout that mirrors the slider's value formatted
     *  as a 0.00–1.00 confidence. */
    HBox thresholdRow(String labelKey, String tooltipKey, Slider slider) {
        Label lbl = new Label(Messages.t(labelKey));
        lbl.setMinWidth(180);
        lbl.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // The first readout divides the slider's starting value, which comes from an int
        // percentage and needs no rounding.
        Label readout = new Label(String.format("%.2f", slider.getValue() / 100.0));
        readout.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        // The value is rounded before dividing, matching what OK stores, so 49.8 reads "0.50".
        slider.valueProperty().addListener((o, was, now) ->
                readout.setText(String.format("%.2f", Math.round(now.doubleValue()) / 100.0)));
        HBox row = new HBox(8, lbl, slider, readout);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // ===== Diagnostic report =====

    /** Bundle cullstack.log + cullstack-prev.log (when present) and a machine
     *  summary into one zip at {@code out}. Returns true on success. */
    private boolean writeDiagnosticReport(File out) {
        // Both logs are read from a fixed folder under the home directory.
        File logsDir = new File(System.getProperty("user.home"), ".cullstack/logs");
        // Try-with-resources closes the zip stream, which finishes the archive, on success and on
        // failure alike.
        try (java.util.zip.ZipOutputStream zos =
                new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out))) {
            for (String name : new String[]{ "cullstack.log", "cullstack-prev.log" }) {
                File f = new File(logsDir, name);
                // A log file that does not exist is skipped, so a zip may hold about.txt alone.
                if (!f.isFile()) continue;
                zos.putNextEntry(new java.util.zip.ZipEntry(name));
                // Files.copy streams the log's bytes into the zip entry opened just above.
                // closeEntry then ends that entry before the next one starts.
                java.nio.file.Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
            // Summary last — version, OS, Java, headroom, key prefs.
            zos.putNextEntry(new java.util.zip.ZipEntry("about.txt"));
            zos.write(machineSummary().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            zos.closeEntry();
            return true;
        } catch (Exception ex) {
            // Any exception while writing returns false, and the caller then shows the save-failed
            // error.
            return false;
        }
    }

    /**
     * Builds the plain text stored as about.txt: product and release line, OS name, version and
     * architecture, Java version and vendor, core count, maximum heap in whole MB (4,294,967,296
     * bytes gives 4096), active language and the diagnostic-log flag.
     */
    private static String machineSummary() {
        Runtime rt = Runtime.getRuntime();
        return "Cullstack 2026.0.22"
            + " (released " + Cullstack.BUILD_RELEASED + ")\n"
            + "OS: " + System.getProperty("os.name") + " "
            + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n"
            + "Java: " + System.getProperty("java.version")
            + " (" + System.getProperty("java.vendor") + ")\n"
            + "Cores: " + rt.availableProcessors()
            + ", max heap: " + rt.maxMemory() / (1024 * 1024) + " MB\n"
            + "Language: " + Messages.activeLanguage() + "\n"
            + "Diagnostic log: " + (AppPreferences.isDiagnosticLog() ? "on" : "off") + "\n";
    }
}
