/*
 * Builds and runs the modal Settings dialog. open() creates every control pre-filled from
 * AppPreferences and the services, groups them into seven tabs and blocks in showAndWait; only
 * when OK is pressed does it write each value back and fire the MainController refreshes that a
 * changed value needs. Some controls act at once instead of waiting for OK: the UI font slider,
 * cache and folder-sort clearing, model and CLIP downloads, plugin install and delete, AI tuning
 * and the diagnostic report. Slow work runs on mc.executor and returns its results to the FX
 * thread through Platform.runLater. The other methods are building blocks called from open():
 * plugin rows, the crop-size dialog, threshold sliders and rows, scroll wrappers and cache
 * clearing.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.Cullstack;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.HeicDecoder;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FilePicker;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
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

/** The Settings dialog: every preference tab. */
final class SettingsDialog {

    /**
     * The main controller this dialog reads from and reports to: its executor runs background
     * work, and its panes, filter, tree, scene and status and info methods are the targets of
     * every refresh triggered here. Set once by the constructor and never replaced.
     */
    private final MainController mc;

    /**
     * Holds no state apart from mc, so each open() call builds a fresh set of controls read from
     * the current preferences, and nothing carries over from an earlier opening.
     */
    SettingsDialog(MainController mc) {
        this.mc = mc;
    }

    /**
     * One row in the Plugins tab's checklist: a model-class name, a status dot, a line of detail and
     * the buttons that fit its install state. The row is also a drop target so a dragged .onnx file installs itself.
     * `refresh` re-renders the whole list so the dot, the detail text and the button set all follow the
     * install state.
     */
    HBox buildPluginRow(ModelDownloader.Entry e, Dialog<?> dlg, Runnable refresh) {
        // The install state is read once, when the row is built. The row never updates itself in
        // place: every action that changes the state (download, update, install, delete) ends by
        // running refresh, which throws this row away and builds a new one from the catalogue
        // entry.
        boolean installed = e.installed();

        /* The status dot carries the install state at a glance; colour and glyph complement, not decorate. */
        Label status = new Label(installed ? "●" : "○");
        status.setStyle("-fx-font-size: 1.1em; -fx-text-fill: " + (installed ? "#52c873" : "#777") + ";");
        status.setMinWidth(16);

        Label name = new Label(Messages.t(e.featureKey()));
        name.setStyle("-fx-font-weight: bold;");

        // The detail line joins the file name and licence. An installed model adds its on-disk
        // size through formatBytes. A missing model that cannot be fetched adds its manual-install
        // reason, but only when it has a reason key. A missing but fetchable model shows just the
        // file name and licence.
        String detail = e.filename() + "  ·  " + e.licence();
        if (installed) {
            detail += "  ·  " + MainController.formatBytes(e.target().length());
        } else if (!e.fetchable() && e.manualReasonKey() != null) {
            detail += "  ·  " + Messages.t(e.manualReasonKey());
        }
        Label info = new Label(detail);
        info.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        VBox texts = new VBox(1, name, info);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, status, texts, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        // Kept in a variable because the drag handlers append a highlight border to this exact
        // string and later restore it, so the row's normal look is defined in one place only.
        String baseStyle = "-fx-background-radius: 6; -fx-border-radius: 6; "
                + "-fx-border-color: #333; -fx-border-width: 1;";
        row.setStyle(baseStyle);

        /* One download routine, used by the first install and by an update to a newer build; it streams
         * progress, then rebuilds the list so the button set and version follow the new state. */
        java.util.function.Consumer<Button> download = self -> {
            // The button that started the download is disabled first, so a second click cannot
            // start a parallel download of the same entry. On success the button is never
            // re-enabled, because refresh replaces the whole row and its buttons. Only the failure
            // path turns it back on.
            self.setDisable(true);
            info.setText(Messages.t("settings.ai.models_progress", e.filename(), "0%"));
            mc.executor.submit(() -> {
                try {
                    // The progress callback runs on the executor thread, so each update hops to
                    // the FX thread. With a known total the label shows a percentage: 5,242,880 of
                    // 10,485,760 bytes gives "50%". When the total is unknown (zero or less) it
                    // shows the megabytes received so far: 5,242,880 / 1,048,576 gives "5.0 MB".
                    ModelDownloader.download(e, (fileId, done, total) -> Platform.runLater(() ->
                            info.setText(Messages.t("settings.ai.models_progress", fileId,
                                    total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                              : String.format("%.1f MB", done / 1048576.0)))));
                    // The rebuild touches the scene graph, so it is queued on the FX thread rather
                    // than run from the worker.
                    Platform.runLater(refresh);
                } catch (Throwable t) {
                    // Throwable is caught, so errors as well as exceptions end in the red failure
                    // text and a re-enabled button. The message is copied into a local before the
                    // lambda so that only the string is handed across threads.
                    String msg = t.getMessage();
                    Platform.runLater(() -> {
                        info.setText(Messages.t("settings.plugins.install_failed", msg));
                        info.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        self.setDisable(false);
                    });
                }
            });
        };

        /* Buttons by install state: Download when fetchable, Update when a newer build exists, Get to open
         * the source page, Install from a local file, and Delete once installed. */
        if (!installed && e.fetchable()) {
            // Named download1 to keep it apart from the download consumer. Passing the button
            // itself lets the consumer disable exactly the button that was pressed.
            Button download1 = new Button(Messages.t("settings.plugins.download"));
            download1.setStyle("-fx-font-size: 0.85em;");
            download1.setOnAction(x -> download.accept(download1));
            row.getChildren().add(download1);
        }
        // The Update check does not depend on the installed flag, so a row can show Update
        // alongside Delete. It runs the same download routine as a first install.
        if (e.updateAvailable()) {
            Button update = new Button(Messages.t("settings.plugins.update"));
            update.setStyle("-fx-font-size: 0.85em;");
            update.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            update.setOnAction(x -> download.accept(update));
            row.getChildren().add(update);
        }
        // Get appears only for a model that is not installed and has a page URL. It opens the page
        // in the browser and changes nothing locally.
        if (!installed && e.pageUrl() != null) {
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            get.setOnAction(x -> MainController.openInBrowser(e.pageUrl()));
            row.getChildren().add(get);
        }
        if (!installed) {
            // Install copies a local file into this entry's slot. The picker starts in the user's
            // home folder and filters to *.onnx. Cancelling the picker returns without touching
            // the row. installFrom runs on the FX thread, so a slow copy holds the dialog until it
            // finishes.
            Button install = new Button(Messages.t("settings.plugins.install"));
            install.setStyle("-fx-font-size: 0.85em;");
            install.setOnAction(x -> {
                File file = FilePicker.open(Messages.t("settings.ai.detector_install_title"),
                        new File(System.getProperty("user.home")), "model", "*.onnx").orElse(null);
                if (file == null) return;
                try {
                    ModelDownloader.installFrom(file, e);
                    refresh.run();
                } catch (Exception ex) {
                    // On failure the row is not rebuilt: the Install button stays usable and the
                    // detail line turns red with the error, so the user can try another file.
                    info.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                    info.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                }
            });
            row.getChildren().add(install);
        }
        if (installed) {
            Button remove = new Button(Messages.t("common.delete"));
            remove.setStyle("-fx-font-size: 0.85em;");
            remove.setOnAction(x -> {
                String confirm = Messages.t("settings.plugins.remove_confirm", e.filename());
                // A model that cannot be fetched gets an extra warning, because after deletion its
                // row offers no Download button (that button needs fetchable) and only a manual
                // install can bring it back.
                if (!e.fetchable()) confirm += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert alert = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, confirm,
                        ButtonType.OK, ButtonType.CANCEL);
                alert.setHeaderText(null);
                // Closing the alert without choosing counts as Cancel through orElse, so only an
                // explicit OK deletes the model.
                if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                ModelDownloader.remove(e);
                refresh.run();
            });
            row.getChildren().add(remove);
        }

        /* The whole row is a drop target, so a dragged .onnx file lands in this slot. */
        row.setOnDragOver(de -> {
            // Any drag that carries files is accepted and highlighted, whatever the extension. The
            // .onnx check is made on drop, where a wrong file can be reported in the detail line.
            // The appended border colour comes after the base one in the style string and so
            // replaces it.
            if (de.getDragboard().hasFiles()) {
                de.acceptTransferModes(TransferMode.COPY);
                row.setStyle(baseStyle + " -fx-border-color: #0a84ff;");
            }
            // Consumed in every case, so the drag-over does not also reach the list or dialog
            // behind the row.
            de.consume();
        });
        row.setOnDragExited(de -> row.setStyle(baseStyle));
        row.setOnDragDropped(de -> {
            // The highlight is reset on drop as well as on exit, so the row returns to its base
            // look whatever the outcome of the drop.
            row.setStyle(baseStyle);
            var files = de.getDragboard().getFiles();
            if (files == null || files.isEmpty()) { de.setDropCompleted(false); de.consume(); return; }
            // Only the first dropped file is used and any others are ignored. The extension test
            // lower-cases the name first, so "Model.ONNX" passes and "model.onnx.zip" does not.
            File f = files.get(0);
            if (!f.getName().toLowerCase().endsWith(".onnx")) {
                info.setText(Messages.t("settings.plugins.not_onnx"));
                info.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                de.setDropCompleted(false); de.consume(); return;
            }
            try {
                ModelDownloader.installFrom(f, e);
                // The drop is reported as complete before the refresh replaces this row, so the
                // drag source sees success even though this node is about to leave the scene.
                de.setDropCompleted(true);
                refresh.run();
            } catch (Exception ex) {
                info.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                info.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                de.setDropCompleted(false);
            }
            de.consume();
        });

        /* Tooltip carries the page to visit and the file to fetch, so the row never dead-ends. */
        Tooltip.install(row, new Tooltip(Messages.t("settings.plugins.row_tooltip",
                e.sourcePage(), e.filename())));
        // The caller adds the returned row to the plugin list. The row keeps no link back to the
        // list except through refresh.
        return row;
    }

    void open() {
        // The result type is ButtonType, so showAndWait yields the OK or Cancel that decides
        // whether anything below is saved.
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));

        // Every control from here on is pre-filled from the stored preference and saved only in
        // the OK handler, unless its own comment says it acts at once.
        CheckBox showHidden = new CheckBox(Messages.t("settings.show_hidden"));
        showHidden.setSelected(AppPreferences.isShowHidden());

        Label startupLabel = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton startLast = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton startHome = new RadioButton(Messages.t("settings.startup_home"));
        startLast.setToggleGroup(startupGroup);
        startHome.setToggleGroup(startupGroup);
        // Only the exact value "home" selects the home-folder option. Any other stored value,
        // including an unknown one, shows "last", and on OK "last" is stored.
        if ("home".equals(AppPreferences.getStartupFolder())) startHome.setSelected(true); else startLast.setSelected(true);
        HBox startupRow = new HBox(16, startLast, startHome);

        /** Whether the startup splash screen is shown. */
        CheckBox showSplash = new CheckBox(Messages.t("settings.show_splash"));
        showSplash.setSelected(AppPreferences.isShowSplash());

        /** Filenames under the grid thumbnails; a change rebuilds both panes' views on OK. */
        CheckBox gridShowFilenames = new CheckBox(Messages.t("settings.grid_show_filenames"));
        gridShowFilenames.setSelected(AppPreferences.isGridShowFilenames());

        /** How the viewer opens: full-screen or a window. */
        Label viewerModeLabel = new Label(Messages.t("settings.viewer_open_mode"));
        ComboBox<AppPreferences.ViewerOpenMode> viewerModeBox = new ComboBox<>();
        viewerModeBox.getItems().addAll(AppPreferences.ViewerOpenMode.values());
        // Only the display direction of the converter matters: the box is not made editable, so
        // fromString is never used and returns null.
        viewerModeBox.setConverter(new javafx.util.StringConverter<>() {
            public String toString(AppPreferences.ViewerOpenMode m) {
                // The switch covers FULL and WINDOW, the two modes this code handles, and a null
                // value shows as an empty string.
                return m == null ? "" : Messages.t(switch (m) {
                    case FULL -> "settings.viewer_open_full"; case WINDOW -> "settings.viewer_open_window"; });
            }
            public AppPreferences.ViewerOpenMode fromString(String s) { return null; }
        });
        viewerModeBox.setValue(AppPreferences.getViewerOpenMode());
        viewerModeBox.setTooltip(new Tooltip(Messages.t("settings.viewer_open_mode.tooltip")));
        HBox viewerModeRow = new HBox(8, viewerModeLabel, viewerModeBox);
        viewerModeRow.setAlignment(Pos.CENTER_LEFT);

        /** Diagnostic logging, with buttons to reveal the log file and to save a report zip. */
        CheckBox diagnosticLog = new CheckBox(Messages.t("settings.diagnostic_log"));
        diagnosticLog.setSelected(AppPreferences.isDiagnosticLog());
        diagnosticLog.setTooltip(new Tooltip(Messages.t("settings.diagnostic_log.tooltip")));
        Button showLogBtn = new Button(Messages.t("settings.show_log"));
        // The log path is fixed under the user's home folder. When no file exists there, for
        // example because diagnostic logging has never been on, an info message is shown instead
        // of revealing anything.
        showLogBtn.setOnAction(e -> {
            File log = new File(System.getProperty("user.home"), ".cullstack/logs/cullstack.log");
            if (log.isFile()) SystemFiles.reveal(log);
            else mc.showInfo(Messages.t("settings.show_log.missing"));
        });
        /** Zips the log files and a machine summary into one file the user picks (Desktop by default), so a
         *  user can attach a single file to a report; reveals the result. */
        Button saveReportBtn = new Button(Messages.t("settings.save_report"));
        saveReportBtn.setOnAction(e -> {
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            // The suggested name carries today's ISO date, giving "cullstack-report-" followed by
            // year-month-day and ".zip". The picker opens in the Desktop folder when it exists and
            // otherwise in the home folder. Cancelling yields null and ends the action.
            File target = FilePicker.save(Messages.t("settings.save_report"),
                    desktop.isDirectory() ? desktop : new File(System.getProperty("user.home")),
                    "cullstack-report-" + LocalDate.now() + ".zip", "report", "*.zip").orElse(null);
            if (target == null) return;
            // The zip is written on the FX thread. On true the file is revealed and its name
            // reported; on false, the only failure signal writeDiagnosticReport gives, a generic
            // error is shown.
            if (writeDiagnosticReport(target)) {
                SystemFiles.reveal(target);
                mc.showInfo(Messages.t("settings.save_report.done", target.getName()));
            } else {
                mc.showError(Messages.t("settings.save_report.failed"));
            }
        });
        HBox diagLogRow = new HBox(8, diagnosticLog, showLogBtn, saveReportBtn);
        diagLogRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox checkUpdates = new CheckBox(Messages.t("settings.check_updates"));
        checkUpdates.setSelected(AppPreferences.isCheckUpdates());

        /** Full RAW decoding; greyed out and unticked when the RAW decoder is unavailable. */
        CheckBox rawFullDecode = new CheckBox(Messages.t("settings.raw_full_decode"));
        rawFullDecode.setSelected(AppPreferences.isRawFullDecode());
        rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // Without the RAW decoder the box is forced off and locked. Because the OK handler saves
        // isSelected(), opening and confirming the dialog on such a system stores the preference
        // as off.
        if (!RawDecoder.isAvailable()) {
            rawFullDecode.setSelected(false);
            rawFullDecode.setDisable(true);
            rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }

        /** IPTC editor, gated by `FeatureGate.iptcEditor()`. Without the feature the checkbox stays visible but
         *  disabled; the check on OK is a second guard. */
        CheckBox iptcEditor = new CheckBox(Messages.t("settings.show_iptc_editor"));
        iptcEditor.setSelected(AppPreferences.isShowIptcEditor());
        // The enabled state follows FeatureGate.iptcEditor() through bindDisableTo. The stored
        // selection is still shown, so a ticked but locked box is possible, and the OK handler
        // clears it.
        MainController.bindDisableTo(iptcEditor, FeatureGate::iptcEditor);

        /** EXIF metadata panel; its visibility follows the box on OK. */
        CheckBox exifPanel = new CheckBox(Messages.t("settings.show_exif_panel"));
        exifPanel.setSelected(AppPreferences.isShowExifPanel());

        /** Video rendering: software, hardware, or the Metal surface (disabled when unavailable). Unknown or
         *  unavailable modes fall back to hardware. */
        ToggleGroup videoModeGroup = new ToggleGroup();
        RadioButton videoModeHardware = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton videoModeSoftware = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton videoModeMetal = new RadioButton(Messages.t("settings.video_mode_metal"));
        videoModeHardware.setToggleGroup(videoModeGroup);
        videoModeSoftware.setToggleGroup(videoModeGroup);
        videoModeMetal.setToggleGroup(videoModeGroup);
        videoModeSoftware.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        videoModeHardware.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        videoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // Availability is checked once, when the dialog opens, and used both to lock the radio
        // button and to decide which mode to preselect.
        boolean metalAvail = MetalVideoSurface.isAvailable();
        if (!metalAvail) {
            videoModeMetal.setDisable(true);
            videoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_unavailable")));
        }
        // A stored "metal" on a system without the surface selects hardware instead. The disabled
        // Metal button then stays unselected, so OK stores "hardware". Anything other than
        // "software" or "metal" also selects hardware.
        switch (AppPreferences.getVideoMode()) {
            case "software" -> videoModeSoftware.setSelected(true);
            case "metal" -> {
                if (metalAvail) videoModeMetal.setSelected(true); else videoModeHardware.setSelected(true);
            }
            default -> videoModeHardware.setSelected(true);
        }
        Label videoModeLabel = new Label(Messages.t("settings.video_mode"));
        VBox videoModeRow = new VBox(4, videoModeLabel, videoModeSoftware, videoModeHardware, videoModeMetal);

        /** Playback subtitle style: font family and size, text colour, and an optional background banner with
         *  its own colour and opacity. */
        ComboBox<String> subtitleFontBox = new ComboBox<>();
        // Every installed font family is offered. The stored family is set as the value even if it
        // is no longer installed.
        subtitleFontBox.getItems().addAll(javafx.scene.text.Font.getFamilies());
        subtitleFontBox.setValue(AppPreferences.getSubtitleFontFamily());
        subtitleFontBox.setVisibleRowCount(12);
        // The size runs from 12 to 48 and starts at the stored size. The label shows the value
        // rounded to a whole number, the same rounding the OK handler uses when saving.
        javafx.scene.control.Slider subtitleSizeSlider = new javafx.scene.control.Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subtitleSizeSlider.setMajorTickUnit(6);
        subtitleSizeSlider.setBlockIncrement(1);
        subtitleSizeSlider.setPrefWidth(180);
        Label subtitleSizeLabel = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subtitleSizeSlider.valueProperty().addListener((o, ov, nv) ->
                subtitleSizeLabel.setText(String.valueOf((int) Math.round(nv.doubleValue()))));
        // Color.web parses the stored colour string. On OK the chosen colour is written back
        // through colorToHex below.
        ColorPicker subtitleTextColorPicker = new ColorPicker(javafx.scene.paint.Color.web(AppPreferences.getSubtitleTextColor()));
        CheckBox subtitleBannerBox = new CheckBox(Messages.t("settings.subtitles.background"));
        subtitleBannerBox.setSelected(AppPreferences.isSubtitleBannerEnabled());
        ColorPicker subtitleBannerColorPicker = new ColorPicker(javafx.scene.paint.Color.web(AppPreferences.getSubtitleBannerColor()));
        javafx.scene.control.Slider subtitleBannerOpacitySlider = new javafx.scene.control.Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subtitleBannerOpacitySlider.setMajorTickUnit(25);
        subtitleBannerOpacitySlider.setBlockIncrement(5);
        subtitleBannerOpacitySlider.setPrefWidth(180);
        Label subtitleBannerOpacityLabel = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subtitleBannerOpacitySlider.valueProperty().addListener((o, ov, nv) ->
                subtitleBannerOpacityLabel.setText((int) Math.round(nv.doubleValue()) + "%"));
        // The banner colour and opacity controls are locked while the banner is off, but their
        // values are still saved on OK, so turning the banner back on later restores them.
        subtitleBannerColorPicker.disableProperty().bind(subtitleBannerBox.selectedProperty().not());
        subtitleBannerOpacitySlider.disableProperty().bind(subtitleBannerBox.selectedProperty().not());
        // Each channel, a fraction from 0 to 1, is scaled to 0..255, rounded and written as two
        // upper-case hex digits. Alpha is dropped. Red 1.0, green 0.5, blue 0.0 gives 255, 128
        // (127.5 rounded) and 0, which is "#FF8000".
        java.util.function.Function<javafx.scene.paint.Color, String> colorToHex = c ->
                String.format("#%02X%02X%02X", (int) Math.round(c.getRed() * 255),
                        (int) Math.round(c.getGreen() * 255), (int) Math.round(c.getBlue() * 255));
        Label subtitlesHeader = new Label(Messages.t("settings.subtitles"));
        subtitlesHeader.setStyle("-fx-font-weight: bold;");
        GridPane subtitleGrid = new GridPane();
        subtitleGrid.setHgap(8);
        subtitleGrid.setVgap(6);
        subtitleGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")), subtitleFontBox);
        subtitleGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")),
                new HBox(8, subtitleSizeSlider, subtitleSizeLabel));
        subtitleGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subtitleTextColorPicker);
        // The banner checkbox spans both columns of row 3, so it sits above the colour and opacity
        // rows it controls instead of beside a label.
        subtitleGrid.add(subtitleBannerBox, 0, 3, 2, 1);
        subtitleGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subtitleBannerColorPicker);
        subtitleGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")),
                new HBox(8, subtitleBannerOpacitySlider, subtitleBannerOpacityLabel));
        VBox subtitlesSection = new VBox(4, subtitlesHeader, subtitleGrid);

        /** Default expansion state for stacks. */
        CheckBox stackDefaultExpanded = new CheckBox(Messages.t("settings.stack_default_expanded"));
        stackDefaultExpanded.setSelected(AppPreferences.isStackDefaultExpanded());
        stackDefaultExpanded.setTooltip(new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));

        /** Non-destructive edit mode. */
        CheckBox nonDestructiveEdit = new CheckBox(Messages.t("settings.nondestructive_edit"));
        nonDestructiveEdit.setSelected(AppPreferences.isNonDestructiveEdit());
        nonDestructiveEdit.setTooltip(new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));

        /** The ".." parent-folder row at the top of each pane's table; a change rebuilds both panes on OK. */
        CheckBox dotDotParent = new CheckBox(Messages.t("settings.dotdot_parent"));
        dotDotParent.setSelected(AppPreferences.isUseDotDotParent());
        dotDotParent.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));

        Label defaultSortLabel = new Label(Messages.t("settings.default_sort"));
        ComboBox<SortField> defaultSortField = new ComboBox<>();
        defaultSortField.getItems().addAll(SortField.values());
        defaultSortField.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(SortField f) { return f == null ? "" : f.label(); }
            @Override public SortField fromString(String s) { return null; }
        });
        // The stored name is mapped back to the enum. A name that matches no constant throws
        // IllegalArgumentException and falls back to NAME, which OK then stores.
        try {
            defaultSortField.setValue(SortField.valueOf(AppPreferences.getDefaultSortField()));
        } catch (IllegalArgumentException e) {
            defaultSortField.setValue(SortField.NAME);
        }
        javafx.scene.control.ToggleGroup sortDirGroup = new javafx.scene.control.ToggleGroup();
        RadioButton sortAsc = new RadioButton(Messages.t("settings.sort_asc"));
        RadioButton sortDesc = new RadioButton(Messages.t("settings.sort_desc"));
        sortAsc.setToggleGroup(sortDirGroup);
        sortDesc.setToggleGroup(sortDirGroup);
        if (AppPreferences.getDefaultSortAsc()) sortAsc.setSelected(true); else sortDesc.setSelected(true);

        /** Clears every folder's remembered sort setting. */
        Button clearFolderSorts = new Button(Messages.t("settings.clear_folder_sorts"));
        // This acts at once, not on OK: confirming wipes the remembered sort of every folder
        // through RatingsStore, and cancelling the Settings dialog afterwards does not bring them
        // back.
        clearFolderSorts.setOnAction(e -> {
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

        Label slideshowLabel = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowSeconds = new ComboBox<>();
        // Only these intervals are offered. A stored value outside the list, for example 7, shows
        // 5, and OK stores 5.
        slideshowSeconds.getItems().addAll(3, 5, 10, 30, 60);
        slideshowSeconds.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : Messages.t("settings.slideshow_seconds", v); }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentSecs = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowSeconds.getItems().contains(currentSecs)) slideshowSeconds.setValue(currentSecs);
        else slideshowSeconds.setValue(5);

        Label scrubLabel = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubSeconds = new ComboBox<>();
        // Same scheme as the slideshow interval, and it reuses the same "seconds" message for its
        // labels. A stored step outside the list, for example 4, shows and then saves 5.
        scrubSeconds.getItems().addAll(1, 2, 3, 5, 10, 30);
        scrubSeconds.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : Messages.t("settings.slideshow_seconds", v); }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentScrub = AppPreferences.getScrubStepSeconds();
        if (scrubSeconds.getItems().contains(currentScrub)) scrubSeconds.setValue(currentScrub);
        else scrubSeconds.setValue(5);

        Label convertFormatLabel = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormat = new ComboBox<>();
        // jpg, png and webp are always offered. HEIC is added only when the codec is present.
        convertFormat.getItems().addAll("jpg", "png");
        convertFormat.getItems().add("webp");
        /* HEIC is offered only when the HEIC codec is available. */
        if (HeicDecoder.isAvailable()) convertFormat.getItems().add("heic");
        convertFormat.setConverter(new javafx.util.StringConverter<>() {
            // Items are lower-case codes, shown in upper case: "jpg" displays as "JPG". fromString
            // lower-cases, so both directions agree.
            @Override public String toString(String s) { return s == null ? "" : s.toUpperCase(); }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormat.setValue(AppPreferences.getConvertFormat());

        Label convertQualityLabel = new Label(Messages.t("settings.convert_quality"));
        // Quality runs from 60 to 100. Major ticks every 10 with 9 minor ticks between them put a
        // tick on every whole number, and snapping keeps the value an integer, so the truncating
        // label and the rounding save agree.
        javafx.scene.control.Slider convertQualitySlider = new javafx.scene.control.Slider(60, 100, AppPreferences.getConvertQuality());
        convertQualitySlider.setBlockIncrement(1);
        convertQualitySlider.setMajorTickUnit(10);
        convertQualitySlider.setMinorTickCount(9);
        convertQualitySlider.setSnapToTicks(true);
        convertQualitySlider.setPrefWidth(180);
        Label convertQualityValue = new Label(AppPreferences.getConvertQuality() + "%");
        convertQualityValue.setMinWidth(40);
        convertQualitySlider.valueProperty().addListener((o, ov, nv) ->
                convertQualityValue.setText(nv.intValue() + "%"));
        convertQualitySlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        Label imageExtLabel = new Label(Messages.t("settings.image_extensions"));
        TextField imageExtField = new TextField(AppPreferences.getAllowedImageExtensions());
        imageExtField.setPrefColumnCount(40);
        Label videoExtLabel = new Label(Messages.t("settings.video_extensions"));
        TextField videoExtField = new TextField(AppPreferences.getAllowedVideoExtensions());
        videoExtField.setPrefColumnCount(40);
        Label extHint = new Label(Messages.t("settings.extensions_hint"));
        extHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        Button extResetBtn = new Button(Messages.t("settings.reset_defaults"));
        extResetBtn.setOnAction(e -> {
            // Reset only fills the two fields with the built-in lists. Nothing is stored until OK,
            // and Cancel discards the reset.
            imageExtField.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,"
                    + "heic,heif,"
                    + "cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f");
            videoExtField.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
        });

        Label clearCacheLabel = new Label(Messages.t("settings.clear_cache"));
        // The first item is the localised "all" entry. Each managed subpath follows with its
        // leading "cache/" removed, so "cache/x" is shown and later passed on as "x", the form
        // clearCacheSubtree expects.
        ComboBox<String> clearCacheTarget = new ComboBox<>();
        clearCacheTarget.getItems().add(Messages.t("settings.clear_cache.all"));
        for (String sub : CacheEvictor.managedSubpaths()) {
            /* Strip the "cache/" prefix for legibility. */
            String label = sub.startsWith("cache/") ? sub.substring("cache/".length()) : sub;
            clearCacheTarget.getItems().add(label);
        }
        clearCacheTarget.setValue(clearCacheTarget.getItems().get(0));
        Button clearCacheBtn = new Button(Messages.t("settings.clear_cache_btn"));
        // Clearing runs as soon as it is confirmed, independent of OK. The choice is compared with
        // the localised "all" text to decide between clearing everything and clearing one subtree.
        clearCacheBtn.setOnAction(e -> {
            String choice = clearCacheTarget.getValue();
            String all = Messages.t("settings.clear_cache.all");
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_cache_confirm", choice),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(b -> {
                if (b != ButtonType.OK) return;
                // Deleting many files can be slow, so it runs on the executor. The count of
                // removed files comes back to the status bar on the FX thread.
                mc.executor.submit(() -> {
                    int deleted = choice.equals(all)
                            ? clearAllCaches()
                            : clearCacheSubtree(choice);
                    Platform.runLater(() -> mc.showStatusMessage(
                            Messages.t("settings.clear_cache_done", deleted, choice)));
                });
            });
        });
        HBox clearCacheRow = new HBox(8, clearCacheTarget, clearCacheBtn);

        /** Decoded-media cap: ComboBox of GB choices including 0 = Unlimited. The synthetic
         *  current-value injection ensures existing odd values (e.g. 7 from a hand-edited pref)
         *  still display correctly. The label next to it shows the actual on-disk size, refreshed
         *  on dialog open. */
        Label cacheMaxLabel = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxGB = new ComboBox<>();
        cacheMaxGB.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxGB.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer v) {
                if (v == null) return "";
                return v == 0 ? Messages.t("settings.cache_max.unlimited")
                              : Messages.t("settings.cache_max.gb", v);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentCap = AppPreferences.getCacheMaxGB();
        if (!cacheMaxGB.getItems().contains(currentCap)) {
            // The odd stored value is inserted at the top of the list, so a stored 7 gives the
            // items 7, 0, 1, 2, 5, 10, 25, 50, 100 and stays selected.
            cacheMaxGB.getItems().add(0, currentCap);
        }
        cacheMaxGB.setValue(currentCap);
        Label cacheCurrentLabel = new Label(Messages.t("settings.cache_current.loading"));
        cacheCurrentLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        /* The on-disk size is measured off the UI thread. */
        mc.executor.submit(() -> {
            long currentBytes = CacheEvictor.currentSizeBytes();
            String txt = Messages.t("settings.cache_current",
                String.format("%.2f", currentBytes / 1073741824.0));
            Platform.runLater(() -> cacheCurrentLabel.setText(txt));
        });
        HBox cacheMaxRow = new HBox(8, cacheMaxGB, cacheCurrentLabel);
        cacheMaxRow.setAlignment(Pos.CENTER_LEFT);

        Label snapshotFormatLabel = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> snapshotFormatBox = new ComboBox<>();
        snapshotFormatBox.getItems().addAll("png", "jpg");
        snapshotFormatBox.setValue(AppPreferences.getVideoSnapshotFormat());

        Label conflictLabel = new Label(Messages.t("settings.conflict_policy"));
        // Two parallel arrays linked by index: the keys are what is stored and the labels are what
        // is shown. A stored key is found by its index, and the OK handler maps the chosen label
        // back to the key the same way.
        String[] conflictKeys = {"ask", "keepBoth", "overwrite", "skip"};
        String[] conflictLabels = {
            Messages.t("settings.conflict_ask"),
            Messages.t("settings.conflict_keep_both"),
            Messages.t("settings.conflict_overwrite"),
            Messages.t("settings.conflict_skip")
        };
        ComboBox<String> conflictBox = new ComboBox<>();
        conflictBox.getItems().addAll(conflictLabels);
        String currentPolicy = AppPreferences.getConflictPolicy();
        for (int i = 0; i < conflictKeys.length; i++) {
            if (conflictKeys[i].equals(currentPolicy)) {
                conflictBox.setValue(conflictLabels[i]);
                break;
            }
        }
        // A stored policy matching no key leaves the box empty, so the first entry ("ask") is
        // shown, and OK then stores "ask".
        if (conflictBox.getValue() == null) conflictBox.setValue(conflictLabels[0]);

        Label deleteLabel = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup deleteGroup = new ToggleGroup();
        RadioButton deleteTrash = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton deletePerm = new RadioButton(Messages.t("settings.delete_permanent"));
        deleteTrash.setToggleGroup(deleteGroup);
        deletePerm.setToggleGroup(deleteGroup);
        // Only a stored permanent-delete setting selects the permanent option; otherwise trash is
        // selected. OK writes "permanent" or "trash" through setDeletePolicy.
        if (AppPreferences.isPermanentDelete()) deletePerm.setSelected(true); else deleteTrash.setSelected(true);
        HBox deleteRow = new HBox(16, deleteTrash, deletePerm);

        /* Trash retention in days; 0 means the trash is never emptied automatically. */
        Label retentionLabel = new Label(Messages.t("settings.trash_retention"));
        ComboBox<Integer> retentionDays = new ComboBox<>();
        // Retention choices in days. The converter shows 0, and a null value, as "never".
        retentionDays.getItems().addAll(0, 7, 14, 30, 60, 90, 180, 365);
        retentionDays.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer d) {
                return (d != null && d != 0) ? Messages.t("settings.trash_retention_days", d)
                                             : Messages.t("settings.trash_retention_never");
            }
            @Override public Integer fromString(String s) { return 0; } /* not used */
        });
        retentionDays.getSelectionModel().select(Integer.valueOf(AppPreferences.getTrashRetentionDays()));
        // When the stored day count leaves the selection model empty, the first item, 0 ("never"),
        // is selected.
        if (retentionDays.getSelectionModel().isEmpty()) retentionDays.getSelectionModel().selectFirst();
        Label retentionHint = new Label(Messages.t("settings.trash_retention_hint"));
        retentionHint.setWrapText(true);
        retentionHint.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        retentionHint.setMaxWidth(Double.MAX_VALUE);
        retentionHint.getStyleClass().add("hint-label");
        HBox retentionRow = new HBox(8, retentionDays);
        /* Permanent delete never touches the bin, so the retention control is inert; grey it out
         * to match. */
        retentionLabel.disableProperty().bind(deletePerm.selectedProperty());
        retentionRow.disableProperty().bind(deletePerm.selectedProperty());
        retentionHint.disableProperty().bind(deletePerm.selectedProperty());

        /** Folder used for mobile imports, with a browse button and a button that clears it. */
        Label mobileImportLabel = new Label(Messages.t("settings.mobile_import_folder"));
        TextField mobileImportField = new TextField(AppPreferences.getMobileImportDirectory());
        mobileImportField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        mobileImportField.setPrefColumnCount(40);
        Button mobileImportBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        mobileImportBrowse.setOnAction(e -> {
            String current = mobileImportField.getText();
            // The picker starts in the folder already typed in the field when it exists, otherwise
            // in the Pictures folder under the home folder when that exists, and otherwise with
            // null, leaving the start folder to the picker.
            File start = (current != null && !current.isEmpty() && new File(current).isDirectory()) ? new File(current)
                       : new File(System.getProperty("user.home"), "Pictures").isDirectory()
                         ? new File(System.getProperty("user.home"), "Pictures") : null;
            File chosen = FolderPicker.choose(Messages.t("settings.mobile_import_folder"),
                    start, "mobileimport").orElse(null);
            if (chosen != null) mobileImportField.setText(chosen.getAbsolutePath());
        });
        /* Clear empties the field. */
        Button mobileImportDefault = new Button(Messages.t("settings.mobile_import_clear"));
        mobileImportDefault.setOnAction(e -> mobileImportField.setText(""));
        HBox mobileImportRow = new HBox(8, mobileImportField, mobileImportBrowse, mobileImportDefault);
        HBox.setHgrow(mobileImportField, Priority.ALWAYS);

        /* Language picker. Items are locale codes; the converter maps a code to its human-readable
         * label, shown in the dropdown and after selection. Unsupported active languages show as English. */
        Label languageLabel = new Label(Messages.t("settings.language"));
        ComboBox<String> languageBox = new ComboBox<>();
        // One list both fills the box and decides, below, whether the active language can be shown
        // or must fall back to "en".
        languageBox.getItems().addAll(Messages.SUPPORTED_LANGS);
        languageBox.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" : Messages.t("language.name." + code);
            }
            // Codes pass through unchanged. Only toString matters, and it turns "de" into the text
            // of the message "language.name.de".
            @Override public String fromString(String s) { return s; }
        });
        String currentLang = Messages.activeLanguage();
        if (Messages.SUPPORTED_LANGS.contains(currentLang)) languageBox.setValue(currentLang);
        else languageBox.setValue("en");

        /* Visual theme style plus a dark-mode toggle; both are applied on OK only when they changed. */
        Label themeStyleLabel = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> themeStyleBox = new ComboBox<>();
        // Five fixed style codes, each shown through its own message key. A stored style not in
        // the list is still set as the value.
        themeStyleBox.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
        themeStyleBox.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" : Messages.t("settings.theme_style." + code);
            }
            @Override public String fromString(String s) { return s; }
        });
        themeStyleBox.setValue(AppPreferences.getThemeStyle());
        CheckBox darkModeBox = new CheckBox(Messages.t("settings.dark_mode"));
        darkModeBox.setSelected(AppPreferences.isDarkMode());
        darkModeBox.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        /* Custom crop sizes, edited as name / width / height in a small table and saved on OK. */
        Label cropSizesLabel = new Label(Messages.t("settings.crop_sizes"));
        // Each row is a String array of name, width and height, with the sizes as pixel strings.
        // Each column reads one index. The rows are copied from the preferences and edited only in
        // this table until OK saves them.
        TableView<String[]> cropPresetTable = new TableView<>();
        TableColumn<String[], String> cropColName = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> cropColW = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> cropColH = new TableColumn<>(Messages.t("settings.crop_col_height"));
        cropColName.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[0]));
        cropColW.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[1]));
        cropColH.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue()[2]));
        cropColName.setPrefWidth(260);
        cropColW.setPrefWidth(110);
        cropColH.setPrefWidth(110);
        cropPresetTable.getColumns().setAll(java.util.List.of(cropColName, cropColW, cropColH));
        cropPresetTable.setPrefHeight(150);
        cropPresetTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        cropPresetTable.setPlaceholder(new Label(Messages.t("settings.crop_placeholder")));
        Button cropAdd = new Button(Messages.t("common.add"));
        Button cropEdit = new Button(Messages.t("common.edit"));
        Button cropRemove = new Button(Messages.t("common.remove"));
        // Edit and Remove are locked while no row is selected. Add needs no selection and appends
        // at the end.
        cropEdit.disableProperty().bind(cropPresetTable.getSelectionModel().selectedItemProperty().isNull());
        cropRemove.disableProperty().bind(cropPresetTable.getSelectionModel().selectedItemProperty().isNull());
        /** Add and Edit open the size dialog; Remove drops the selected row. */
        cropAdd.setOnAction(e -> {
            String[] p = showCropPresetDialog(null);
            if (p != null) cropPresetTable.getItems().add(p);
        });
        // Edit replaces the row at the same index, keeping its place. A cancelled or invalid
        // dialog returns null and leaves the row as it was.
        cropEdit.setOnAction(ev -> {
            int sel = cropPresetTable.getSelectionModel().getSelectedIndex();
            if (sel < 0) return;
            String[] p = showCropPresetDialog(cropPresetTable.getItems().get(sel));
            if (p != null) cropPresetTable.getItems().set(sel, p);
        });
        cropRemove.setOnAction(e -> {
            int sel = cropPresetTable.getSelectionModel().getSelectedIndex();
            if (sel >= 0) cropPresetTable.getItems().remove(sel);
        });
        HBox cropBtnRow = new HBox(8, cropAdd, cropEdit, cropRemove);

        /* Group the long flat settings dialog into tabs: General (language, startup, hidden files),
         * Display (thumbnails, sorting, slideshow, conversion), Files (extensions, cache, snapshots,
         * conflict, deletion), Crop (the custom crop sizes table), Playback (video + subtitles),
         * AI and Plugins. Every control above is created once and reused here. */
        TabPane tabs = new TabPane();
        // Tabs cannot be closed, so each control always keeps a home and the OK handler can read
        // all of them.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox generalBox = new VBox(10, languageLabel, languageBox, new Separator(),
                startupLabel, startupRow, new Separator(),
                showHidden, showSplash, checkUpdates);
        generalBox.setPadding(new Insets(16));
        /** Which media kinds the file list shows: images, videos or both. */
        Label mediaFilterLabel = new Label(Messages.t("settings.media_filter"));
        javafx.scene.control.ToggleGroup mediaFilterGroup = new javafx.scene.control.ToggleGroup();
        RadioButton mediaBoth = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton mediaImagesOnly = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton mediaVideosOnly = new RadioButton(Messages.t("settings.media_filter.videos"));
        mediaBoth.setToggleGroup(mediaFilterGroup);
        mediaImagesOnly.setToggleGroup(mediaFilterGroup);
        mediaVideosOnly.setToggleGroup(mediaFilterGroup);
        // "images" and "videos" select those options, and any other stored value selects both.
        // Note the default differs from the culling choice below.
        switch (AppPreferences.getMediaFilterMode()) {
            case "images" -> mediaImagesOnly.setSelected(true);
            case "videos" -> mediaVideosOnly.setSelected(true);
            default -> mediaBoth.setSelected(true);
        }
        HBox mediaFilterRow = new HBox(16, mediaImagesOnly, mediaVideosOnly, mediaBoth);
        /** Which media kinds a culling pass covers: images, videos or both. Independent of the display
         *  filter above. */
        Label cullMediaLabel = new Label(Messages.t("settings.cull_media"));
        javafx.scene.control.ToggleGroup cullMediaGroup = new javafx.scene.control.ToggleGroup();
        RadioButton cullImagesOnly = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton cullVideosOnly = new RadioButton(Messages.t("settings.media_filter.videos"));
        RadioButton cullBoth = new RadioButton(Messages.t("settings.media_filter.both"));
        cullImagesOnly.setToggleGroup(cullMediaGroup);
        cullVideosOnly.setToggleGroup(cullMediaGroup);
        cullBoth.setToggleGroup(cullMediaGroup);
        // Unlike the display filter, an unknown or missing value here falls back to images only,
        // not both.
        switch (AppPreferences.getCullMediaMode()) {
            case "videos" -> cullVideosOnly.setSelected(true);
            case "both" -> cullBoth.setSelected(true);
            default -> cullImagesOnly.setSelected(true);
        }
        Tooltip cullMediaTip = new Tooltip(Messages.t("settings.cull_media.tooltip"));
        cullImagesOnly.setTooltip(cullMediaTip);
        cullVideosOnly.setTooltip(cullMediaTip);
        cullBoth.setTooltip(cullMediaTip);
        HBox cullMediaRow = new HBox(16, cullImagesOnly, cullVideosOnly, cullBoth);
        /** Application-wide UI text size, saved and applied live while the slider moves. */
        Label uiFontLabel = new Label(Messages.t("settings.ui_font_size"));
        // The size runs from 10 to 24 pixels. Major ticks every 2 with one minor tick between
        // them, plus snapping, keep it on whole pixels.
        javafx.scene.control.Slider uiFontSlider = new javafx.scene.control.Slider(
                10, 24, AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontValue = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontValue.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
        // This listener saves and applies the size at once on every change, so the whole app
        // follows the slider as it moves. Cancel does not restore the earlier size.
        uiFontSlider.valueProperty().addListener((o, ov, nv) -> {
            int px = nv.intValue();
            uiFontValue.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            mc.applyUiFontSize();
        });

        /** Which thumbnails load on network volumes: all, photos only, or none. */
        Label networkThumbsLabel = new Label(Messages.t("settings.network_thumbs.label"));
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsBox = new ComboBox<>();
        // The three policies are listed in a fixed order. The converter maps each to its own
        // message, and every enum value is covered.
        networkThumbsBox.getItems().addAll(AppPreferences.NetworkThumbnails.BOTH,
                AppPreferences.NetworkThumbnails.PHOTOS_ONLY, AppPreferences.NetworkThumbnails.OFF);
        networkThumbsBox.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsBox.setConverter(new javafx.util.StringConverter<>() {
            public String toString(AppPreferences.NetworkThumbnails m) {
                if (m == null) return "";
                return switch (m) {
                    case BOTH -> Messages.t("settings.network_thumbs.both");
                    case PHOTOS_ONLY -> Messages.t("settings.network_thumbs.photos");
                    case OFF -> Messages.t("settings.network_thumbs.off");
                };
            }
            public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        networkThumbsLabel.setTooltip(networkThumbsTip);
        networkThumbsBox.setTooltip(networkThumbsTip);
        HBox networkThumbsRow = new HBox(8, networkThumbsLabel, networkThumbsBox);
        networkThumbsRow.setAlignment(Pos.CENTER_LEFT);

        // Display-tab layout. The diagnostic-log row and the RAW option sit here as well, and the
        // slideshow, scrub and conversion rows are each wrapped in their own HBox with their
        // label.
        VBox displayBox = new VBox(10, themeStyleLabel, themeStyleBox, darkModeBox,
                new HBox(8, uiFontLabel, uiFontSlider, uiFontValue), new Separator(),
                mediaFilterLabel, mediaFilterRow, cullMediaLabel, cullMediaRow, new Separator(),
                gridShowFilenames, viewerModeRow, diagLogRow, iptcEditor, exifPanel,
                stackDefaultExpanded, nonDestructiveEdit, dotDotParent, networkThumbsRow,
                rawFullDecode, new Separator(),
                new HBox(8, slideshowLabel, slideshowSeconds),
                new HBox(8, scrubLabel, scrubSeconds),
                new HBox(8, convertFormatLabel, convertFormat),
                new HBox(8, convertQualityLabel, convertQualitySlider, convertQualityValue),
                new Separator(),
                new HBox(8, defaultSortLabel, defaultSortField, sortAsc, sortDesc),
                clearFolderSorts);
        displayBox.setPadding(new Insets(16));
        // Files-tab layout. The retention label, row and hint sit right after the delete choice so
        // their bound disabled state reads next to the option that causes it.
        VBox filesBox = new VBox(10, imageExtLabel, imageExtField,
                videoExtLabel, videoExtField, extHint, extResetBtn, new Separator(),
                cacheMaxLabel, cacheMaxRow,
                clearCacheLabel, clearCacheRow, new Separator(),
                snapshotFormatLabel, snapshotFormatBox, new Separator(),
                conflictLabel, conflictBox, new Separator(),
                deleteLabel, deleteRow, retentionLabel, retentionRow, retentionHint,
                new Separator(), mobileImportLabel, mobileImportRow);
        filesBox.setPadding(new Insets(16));
        VBox cropBox = new VBox(10, cropSizesLabel, cropPresetTable, cropBtnRow);
        cropBox.setPadding(new Insets(16));
        VBox.setVgrow(cropPresetTable, Priority.ALWAYS);
        VBox playbackBox = new VBox(10, videoModeRow, new Separator(), subtitlesSection);
        playbackBox.setPadding(new Insets(16));

        /** Smart Culling & AI: the master switch plus the per-feature settings below. */
        CheckBox aiEnabled = new CheckBox(Messages.t("settings.ai.enabled"));
        aiEnabled.setSelected(AppPreferences.isAIEnabled());
        /** Neural Engine toggle; disabled while AI is off or when the platform cannot use it. */
        CheckBox neuralEngine = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        neuralEngine.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Read once when the dialog opens. The binding below adds it to the AI master switch to
        // decide whether the box can be used.
        final boolean canUseNeuralEngine = AIService.canUseNeuralEngine();
        neuralEngine.setDisable(!canUseNeuralEngine);
        neuralEngine.disableProperty().addListener((o, ov, nv) -> { });
        // The bound disable property takes over from the earlier setDisable. The box is locked
        // whenever AI is off or the platform cannot use the feature. Its selection is still saved
        // on OK either way.
        neuralEngine.disableProperty().bind(aiEnabled.selectedProperty()
                .not()
                .or(new javafx.beans.property.SimpleBooleanProperty(!canUseNeuralEngine)));
        CheckBox isolateAiResults = new CheckBox(Messages.t("settings.ai.isolate_results"));
        isolateAiResults.setSelected(AppPreferences.isIsolateAiResults());
        isolateAiResults.setTooltip(new Tooltip(Messages.t("settings.ai.isolate_results_tip")));
        isolateAiResults.disableProperty().bind(aiEnabled.selectedProperty().not());
        /** Advanced tuning section, shown only on Intel Macs. */
        boolean appleAi = AIService.PLATFORM == AIService.Platform.APPLE_INTEL;
        Separator sepTuning = new Separator();
        Label tuningTitle = new Label(Messages.t("settings.ai.advanced"));
        tuningTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        Label applePerfLabel = new Label();
        applePerfLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        applePerfLabel.setWrapText(true);
        /* The graphics summary is gathered off the UI thread and shown only when it is not empty. */
        mc.executor.submit(() -> {
            String appleLines = AIService.graphicsSummary();
            if (appleLines.isEmpty()) return;
            Platform.runLater(() -> applePerfLabel.setText(
                    Messages.t("settings.ai.graphics", appleLines)));
        });

        Label tuneStatus = new Label();
        tuneStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        tuneStatus.setWrapText(true);
        /* Per-model CPU / GPU line after tuning; known model files show their translated name. */
        java.util.Map<String, String> modelLabels = java.util.Map.of(
                "face_yunet.onnx", "settings.ai.model.face",
                "person_detect.onnx", "settings.ai.model.person",
                "nsfw.onnx", "settings.ai.model.nsfw",
                "eye_state.onnx", "settings.ai.model.eyes",
                "ai-detector.onnx", "settings.ai.model.aigen",
                "clip_image.onnx", "settings.ai.model.clip");
        Runnable refreshTuningStatus = () -> {
            // When counts[2] is zero the untuned message is shown. Otherwise counts[0] and
            // counts[1] fill the status message, and one line per model follows, showing "GPU"
            // when its second field is exactly "gpu" and "CPU" for anything else.
            int[] counts = AICalibration.calibratedCounts();
            if (counts[2] == 0) {
                tuneStatus.setText(Messages.t("settings.ai.tune_untuned"));
                return;
            }
            StringBuilder sb = new StringBuilder(
                    Messages.t("settings.ai.tune_status", counts[0], counts[1]));
            for (String[] e : AICalibration.modelStatus()) {
                String key = modelLabels.get(e[0]);
                String name = key != null ? Messages.t(key) : e[0];
                sb.append("\n   • ").append(name).append(" — ").append("gpu".equals(e[1]) ? "GPU" : "CPU");
            }
            tuneStatus.setText(sb.toString());
        };
        refreshTuningStatus.run();
        Button tuneBtn = new Button(Messages.t("settings.ai.tune"));
        /* Enabled only while AI is on. */
        tuneBtn.setDisable(!aiEnabled.isSelected());
        aiEnabled.selectedProperty().addListener((o2, ov, nv) -> tuneBtn.setDisable(!nv));
        tuneBtn.setOnAction(e -> {
            tuneBtn.setDisable(true);
            tuneStatus.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                // The status is re-read, any failure during retuning is then shown, and the button
                // re-enabled either way.
                String failed = null;
                // Any Throwable is turned into text with String.valueOf, which holds the exception
                // class as well as the message, and the task carries on to the UI update instead
                // of dying silently.
                try { AICalibration.retune(); } catch (Throwable t) { failed = String.valueOf(t); }
                final String err = failed;
                Platform.runLater(() -> {
                    refreshTuningStatus.run();
                    // The refreshed summary is written first and then replaced by the error when
                    // there was one, so a failed retune shows the error and not stale counts. The
                    // button returns to the state the AI switch implies.
                    if (err != null) tuneStatus.setText(err);
                    tuneBtn.setDisable(!aiEnabled.isSelected());
                });
            });
        });
        Label tuneHint = new Label(Messages.t("settings.ai.tune_hint"));
        tuneHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        tuneHint.setWrapText(true);
        // These nodes are always added to the AI tab. On other platforms they are made both
        // invisible and unmanaged, so they take no space in the layout instead of leaving a gap.
        for (Node n : new Node[] {
                sepTuning, tuningTitle, applePerfLabel, tuneStatus, tuneBtn, tuneHint }) {
            n.setVisible(appleAi);
            n.setManaged(appleAi);
        }
        Label platformLabel = new Label(Messages.t("settings.ai.platform", AIService.PLATFORM.name()));
        platformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // The status line is read once, when the dialog opens. It does not update after the smoke
        // test or after a download.
        Label statusLine = new Label(AIService.statusLine());
        statusLine.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        /* Runs the AI smoke test off the UI thread and reports the outcome in an alert. */
        Button testBtn = new Button(Messages.t("settings.ai.test"));
        testBtn.setOnAction(e -> {
            // The smoke test runs on the executor. Its true or false result picks both the message
            // and the alert type, and the alert is shown on the FX thread.
            mc.executor.submit(() -> {
                boolean ok = AIService.smokeTest();
                String msg = ok ? Messages.t("settings.ai.test_ok") : Messages.t("settings.ai.test_failed");
                Platform.runLater(() -> {
                    Alert alert = Dialogs.ownedAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                            msg, ButtonType.OK);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                });
            });
        });
        Label privacyLabel = new Label(Messages.t("settings.ai.privacy_note"));
        privacyLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        privacyLabel.setWrapText(true);
        /* CLIP variant picker and its download button, shown in the Plugins tab. A finished download drops the
         * stored embeddings and resets the CLIP session. */
        Label clipVariantLabel = new Label(Messages.t("settings.ai.clip_variant"));
        ComboBox<String> clipPickerBox = new ComboBox<>();
        clipPickerBox.getItems().addAll("b32", "l14");
        clipPickerBox.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String s) {
                if (s == null) return "";
                return "b32".equals(s) ? Messages.t("settings.ai.clip_variant.b32")
                                       : Messages.t("settings.ai.clip_variant.l14");
            }
            @Override public String fromString(String s) { return null; }
        });
        clipPickerBox.setValue(AppPreferences.getClipVariant());
        Label clipDownloadStatus = new Label("");
        clipDownloadStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button clipDownloadButton = new Button(Messages.t("settings.ai.clip_download"));
        clipDownloadButton.setOnAction(ev -> {
            String chosen = clipPickerBox.getValue();
            // A null selection downloads "b32". The chosen variant is captured before the task
            // starts, so changing the box during the download does not change what is fetched.
            String variant = chosen == null ? "b32" : chosen;
            clipDownloadButton.setDisable(true);
            clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    CLIPDownloader.download(variant, (fileId, done, total) -> Platform.runLater(() -> {
                        String progress = total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                                    : String.format("%.1f MB", done / 1048576.0);
                        clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_progress", fileId, progress));
                    }), null);
                    // After a finished download the stored embeddings are cleared and the CLIP
                    // session reset, whatever the variant. The variant preference itself is
                    // written only on OK, and only when it differs from the stored one.
                    EmbeddingCache.clearAll();
                    CLIPService.reset();
                    Platform.runLater(() -> {
                        clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_done"));
                        // Re-enabling the button on success or on failure also fires the disable
                        // listener added further down, which re-reads the indexed-image count.
                        clipDownloadButton.setDisable(false);
                    });
                } catch (Throwable t) {
                    Platform.runLater(() -> {
                        clipDownloadStatus.setText(Messages.t("settings.ai.clip_download_failed", t.getMessage()));
                        clipDownloadButton.setDisable(false);
                    });
                }
            });
        });
        HBox clipPickerRow = new HBox(8, clipPickerBox, clipDownloadButton);
        clipPickerRow.setAlignment(Pos.CENTER_LEFT);

        /* Missing-models summary and the button that downloads all of them after a confirmation listing
         * each model's source, licence and size. */
        Label modelsStatusLabel = new Label("");
        modelsStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsStatusLabel.setWrapText(true);
        Button modelsDownloadButton = new Button(Messages.t("settings.ai.models_download"));
        // Sums the expected sizes of all missing models. Two missing models of 52,428,800 and
        // 31,457,280 bytes give 83,886,080, shown as "80" MB. With nothing missing the download
        // button is locked.
        Runnable refreshModelsStatus = () -> {
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) {
                modelsStatusLabel.setText(Messages.t("settings.ai.models_all_installed"));
                modelsDownloadButton.setDisable(true);
            } else {
                long total = 0;
                for (ModelDownloader.Entry m : missing) total += m.bytes();
                modelsStatusLabel.setText(Messages.t("settings.ai.models_missing", missing.size(),
                        String.format("%.0f", total / 1048576.0)));
                modelsDownloadButton.setDisable(false);
            }
        };
        refreshModelsStatus.run();
        modelsDownloadButton.setOnAction(ev -> {
            // The missing list is read again at click time, so models installed since the dialog
            // opened through the plugin rows are not offered a second time.
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) return;
            StringBuilder sb = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
            for (ModelDownloader.Entry m : missing) {
                sb.append("\n\n").append(Messages.t(m.featureKey())).append("\n   ").append(m.sourcePage())
                        .append("\n   ").append(m.licence()).append(", ")
                        .append(String.format("%.1f MB", m.bytes() / 1048576.0));
            }
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, sb.toString(),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            confirm.getDialogPane().setPrefWidth(560);
            // Only an explicit OK starts the downloads. Closing the confirmation counts as Cancel
            // through orElse.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            modelsDownloadButton.setDisable(true);
            mc.executor.submit(() -> {
                int installedCount = 0;
                // Downloads run one after another in a single task. A failure is reported and the
                // loop moves on, so one bad model does not stop the rest, and only successes are
                // counted.
                for (ModelDownloader.Entry m : missing) {
                    try {
                        ModelDownloader.download(m, (fileId, done, total) -> Platform.runLater(() -> {
                            String progress = total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                                        : String.format("%.1f MB", done / 1048576.0);
                            modelsStatusLabel.setText(Messages.t("settings.ai.models_progress", fileId, progress));
                        }));
                        installedCount++;
                    } catch (Throwable t) {
                        String msg = t.getMessage();
                        Platform.runLater(() -> modelsStatusLabel.setText(
                                Messages.t("settings.ai.models_failed", m.filename(), msg)));
                    }
                }
                int count = installedCount;
                Platform.runLater(() -> {
                    // The label's current text, either the last failure or the last progress line,
                    // is captured before the refresh overwrites it. With three models of which one
                    // fails, the label ends on the "done" message with count 2. When none
                    // succeeded it goes back to the captured text, so the error stays in view. The
                    // Plugins checklist rows change only when the tab is selected again or Refresh
                    // is pressed.
                    String outcome = modelsStatusLabel.getText();
                    refreshModelsStatus.run();
                    modelsStatusLabel.setText(count > 0 ? Messages.t("settings.ai.models_done", count) : outcome);
                });
            });
        });
        HBox modelsDownloadRow = new HBox(8, modelsDownloadButton);
        modelsDownloadRow.setAlignment(Pos.CENTER_LEFT);

        /* Semantic sensitivity: the similarity floor for text-to-image search, shown as a 0..1 value.
         * Lower = more results; higher = only near-exact matches. */
        Label clipThresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
        // The floor is stored in percent from 5 to 50 and shown as a fraction. The slider does not
        // snap, so the label and the OK handler both round: 27.6 becomes 28, shown as "0.28" and
        // stored as 28.
        javafx.scene.control.Slider clipThresholdSlider = new javafx.scene.control.Slider(5, 50, AppPreferences.getClipSimilarityThresholdPct());
        clipThresholdSlider.setShowTickLabels(true);
        clipThresholdSlider.setShowTickMarks(true);
        clipThresholdSlider.setMajorTickUnit(5);
        clipThresholdSlider.setMinorTickCount(4);
        clipThresholdSlider.setSnapToTicks(false);
        clipThresholdSlider.setPrefWidth(280);
        Label clipThresholdValueLabel = new Label(String.format("%.2f", AppPreferences.getClipSimilarityThresholdPct() / 100.0));
        clipThresholdValueLabel.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo';");
        clipThresholdSlider.valueProperty().addListener((o, oldV, newV) ->
                clipThresholdValueLabel.setText(String.format("%.2f", Math.round(newV.doubleValue()) / 100.0)));
        HBox clipThresholdRow = new HBox(8, clipThresholdSlider, clipThresholdValueLabel);
        clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

        /* Semantic phrase badges in the file browser, drawn from a user-editable phrase list. */
        CheckBox phraseBadgesBox = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesBox.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phrasePromptsField = new TextField(AppPreferences.getSemanticBadgePrompts());
        phrasePromptsField.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phrasePromptsField.setPrefWidth(360);
        // The phrase field is locked while badges are off. Its text is still saved on OK.
        phrasePromptsField.disableProperty().bind(phraseBadgesBox.selectedProperty().not());
        Label phraseHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phraseHint.setWrapText(true);
        phraseHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        /* Indexed-image count and on-disk size, refreshed on dialog open and after a CLIP download
         * finishes. */
        Label clipIndexedLabel = new Label("");
        clipIndexedLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Counts the stored embeddings and their size on disk, running on the FX thread. It runs
        // once now and again each time the CLIP download button is enabled again.
        Runnable refreshClipIndexed = () -> {
            int n = EmbeddingCache.countOnDisk();
            long bytes = EmbeddingCache.sizeOnDiskBytes();
            clipIndexedLabel.setText(Messages.t("settings.ai.clip_indexed", n, MainController.formatBytes(bytes)));
        };
        refreshClipIndexed.run();
        // Re-read once the download finishes and the button is re-enabled.
        clipDownloadButton.disableProperty().addListener((o, was, now) -> { if (!now) refreshClipIndexed.run(); });

        /* Detection on/off; a change on OK refreshes the detection overlays and re-applies the grid filters. */
        CheckBox aiDetectionEnabled = new CheckBox(Messages.t("settings.ai.detection_enabled"));
        aiDetectionEnabled.setSelected(AppPreferences.isAiDetectionEnabled());
        aiDetectionEnabled.setTooltip(new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));

        /* Six detector confidence thresholds, each in percent. */
        Label thresholdsHeader = new Label(Messages.t("settings.ai.thresholds_header"));
        thresholdsHeader.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");
        // Each slider starts at its stored percentage. None snap, so the OK handler rounds every
        // value to a whole percent before saving.
        javafx.scene.control.Slider nsfwThreshSlider = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        javafx.scene.control.Slider closedEyeSlider = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        javafx.scene.control.Slider faceConfSlider = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        javafx.scene.control.Slider personConfSlider = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        javafx.scene.control.Slider aiImageThreshSlider = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
        /* Person-identity match tolerance. */
        javafx.scene.control.Slider faceMatchSlider = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        VBox thresholdsBox = new VBox(8,
                thresholdsHeader,
                thresholdRow("settings.ai.threshold_nsfw", "settings.ai.threshold_nsfw_tooltip", nsfwThreshSlider),
                thresholdRow("settings.ai.threshold_closed_eye", "settings.ai.threshold_closed_eye_tooltip", closedEyeSlider),
                thresholdRow("settings.ai.threshold_face_conf", "settings.ai.threshold_face_conf_tooltip", faceConfSlider),
                thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip", personConfSlider),
                thresholdRow("settings.ai.threshold_person_match", "settings.ai.threshold_person_match_tooltip", faceMatchSlider),
                thresholdRow("settings.ai.threshold_ai_image", "settings.ai.threshold_ai_image_tooltip", aiImageThreshSlider));
        /* Reset-to-defaults button sits under the row group. */
        Button aiThresholdsResetBtn = new Button(Messages.t("settings.ai.thresholds_reset"));
        // Reset only moves the sliders to the built-in defaults. Their listeners update the
        // readouts, and nothing is stored until OK.
        aiThresholdsResetBtn.setOnAction(e -> {
            nsfwThreshSlider.setValue(50);
            closedEyeSlider.setValue(50);
            faceConfSlider.setValue(30);
            personConfSlider.setValue(25);
            faceMatchSlider.setValue(35);
            aiImageThreshSlider.setValue(85);
        });
        thresholdsBox.getChildren().add(aiThresholdsResetBtn);

        Label detectorHint = new Label(Messages.t("settings.ai.detector_hint"));
        detectorHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        detectorHint.setWrapText(true);
        // AI-tab layout. The tuning nodes are included even where they are hidden; being
        // unmanaged, they take no room.
        VBox aiBox = new VBox(10, aiEnabled, neuralEngine, isolateAiResults, new Separator(), platformLabel, statusLine, testBtn,
                new Separator(), clipThresholdLabel, clipThresholdRow, clipIndexedLabel, phraseBadgesBox, phrasePromptsField, phraseHint,
                new Separator(), aiDetectionEnabled, detectorHint,
                new Separator(), thresholdsBox,
                sepTuning, tuningTitle, applePerfLabel, tuneStatus, tuneBtn, tuneHint,
                new Separator(), privacyLabel);
        aiBox.setPadding(new Insets(16));

        /* Plugins tab: the model checklist, one row per catalogue entry, plus the CLIP picker. */
        Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
        pluginsIntro.setWrapText(true);
        pluginsIntro.setStyle("-fx-text-fill: #bbb;");
        Label semHeader = new Label(Messages.t("settings.plugins.semantic"));
        semHeader.setStyle("-fx-font-weight: bold;");
        Label perSectionHeader = new Label(Messages.t("settings.plugins.face"));
        perSectionHeader.setStyle("-fx-font-weight: bold;");
        Label detHeader = new Label(Messages.t("settings.plugins.detector"));
        detHeader.setStyle("-fx-font-weight: bold;");
        Label manualSourcesHint = new Label(Messages.t("settings.plugins.manual"));
        manualSourcesHint.setWrapText(true);
        manualSourcesHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        /* The whole list is one mutable list of rows; `refreshPluginList` rebuilds it so a finished install
         * instantly flips its row to "installed" without the dialog being closed and reopened. */
        final VBox pluginList = new VBox(6);
        /* Runnable, not a lambda: each row is handed this same refresh, which needs `this`. */
        final Runnable refreshPluginList = new Runnable() {
            // Each run clears the list and builds a new row for every catalogue entry, re-reading
            // its install state. this is this Runnable, handed to each row so the row can start
            // the next rebuild itself.
            @Override public void run() {
                pluginList.getChildren().clear();
                for (ModelDownloader.Entry m : ModelDownloader.CATALOG) {
                    pluginList.getChildren().add(buildPluginRow(m, dlg, this));
                }
            }
        };
        refreshPluginList.run();
        Button openModelsFolder = new Button(Messages.t("settings.plugins.reveal"));
        openModelsFolder.setOnAction(e -> {
            // The folder is created first, so opening it works even before any model has been
            // installed.
            AIService.MODELS_DIR.mkdirs();
            com.sytera.cullstack.util.SystemFiles.open(AIService.MODELS_DIR);
        });
        /* Manual re-check of the catalogue, e.g. after a file was dropped into the models folder by hand. */
        Button refreshPlugins = new Button(Messages.t("settings.plugins.refresh"));
        refreshPlugins.setOnAction(e -> refreshPluginList.run());
        Label modelsFolderLabel = new Label(Messages.t("settings.ai.models_dir", AIService.MODELS_DIR.getAbsolutePath()));
        modelsFolderLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsFolderLabel.setWrapText(true);
        Label modelsTitle = new Label(Messages.t("settings.plugins.models"));
        modelsTitle.setStyle("-fx-font-weight: bold;");
        // The bulk download button and its status label belong to the Plugins tab. Each node has
        // only one parent, and this is where the button is placed.
        HBox dirButtons = new HBox(8, openModelsFolder, refreshPlugins, modelsDownloadButton);
        dirButtons.setAlignment(Pos.CENTER_LEFT);
        Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // The list is rebuilt each time the tab is selected, so a model installed by hand or
        // through the bulk download appears without reopening the dialog. Leaving the tab does
        // nothing.
        pluginsTab.setOnSelectionChanged(ev -> {
            if (pluginsTab.isSelected()) refreshPluginList.run();
        });
        VBox pluginsBox = new VBox(10, pluginsIntro, modelsFolderLabel, dirButtons,
                new Separator(), semHeader, clipVariantLabel, clipPickerRow, clipDownloadStatus,
                new Separator(), modelsTitle, pluginList, modelsStatusLabel, manualSourcesHint);
        pluginsBox.setPadding(new Insets(16));

        // The Plugins tab is created earlier so the selection listener can be attached; its
        // content is set right after the tabs are added. Every tab body goes through
        // scrollableTab.
        tabs.getTabs().addAll(
                new Tab(Messages.t("settings.tab.general"), scrollableTab(generalBox)),
                new Tab(Messages.t("settings.tab.display"), scrollableTab(displayBox)),
                new Tab(Messages.t("settings.tab.files"), scrollableTab(filesBox)),
                new Tab(Messages.t("settings.tab.crop"), scrollableTab(cropBox)),
                new Tab(Messages.t("settings.tab.playback"), scrollableTab(playbackBox)),
                new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox)),
                pluginsTab);
        pluginsTab.setContent(scrollableTab(pluginsBox));
        tabs.setPrefSize(620, 600);
        dlg.getDialogPane().setContent(tabs);

        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Everything below runs only for OK. Cancel, or closing the window, returns without
        // storing any control value, though the actions that applied at once stay in effect.
        dlg.showAndWait().ifPresent(b -> {
            if (b != ButtonType.OK) return;
            // The old value is read before the setter, a pattern repeated below: each "changed"
            // flag must compare against the stored value before it is overwritten, or it would
            // always be false.
            boolean changed = showHidden.isSelected() != AppPreferences.isShowHidden();
            AppPreferences.setShowHidden(showHidden.isSelected());
            // The extension lists are trimmed and stored as typed. No parsing or check happens
            // here.
            AppPreferences.setAllowedImageExtensions(imageExtField.getText().trim());
            AppPreferences.setAllowedVideoExtensions(videoExtField.getText().trim());
            AppPreferences.setMediaFilterMode(mediaImagesOnly.isSelected() ? "images"
                    : mediaVideosOnly.isSelected() ? "videos" : "both");
            AppPreferences.setCullMediaMode(cullVideosOnly.isSelected() ? "videos"
                    : cullBoth.isSelected() ? "both" : "images");
            AppPreferences.setAIEnabled(aiEnabled.isSelected());
            AppPreferences.setAIUseNeuralEngine(neuralEngine.isSelected());
            AppPreferences.setIsolateAiResults(isolateAiResults.isSelected());
            // Called after the AI preferences have been stored, so it sees the values just chosen.
            AICalibration.maybeAutoCalibrate();
            /* Detection on/off: on a change, refresh the detection overlays and re-apply the grid filters. */
            boolean prevDetection = AppPreferences.isAiDetectionEnabled();
            boolean newDetection = aiDetectionEnabled.isSelected();
            if (newDetection != prevDetection) {
                AppPreferences.setAiDetectionEnabled(newDetection);
                // The refresh hook is optional on the controller and is run only when set. Both
                // panes then have their grid filter applied again for the new detection setting.
                if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
                mc.filter.applyGridFilter(mc.pane1);
                mc.filter.applyGridFilter(mc.pane2);
            }
            /* A changed network-thumbnail policy reloads the open panes in place. */
            AppPreferences.NetworkThumbnails priorNetworkThumbs = AppPreferences.getNetworkThumbnails();
            AppPreferences.NetworkThumbnails chosenNetworkThumbs = networkThumbsBox.getValue();
            // A null choice is skipped. Only a real change is stored and reloads pane 1, and pane
            // 2 as well when the split grid is on and that pane exists.
            if (chosenNetworkThumbs != null && chosenNetworkThumbs != priorNetworkThumbs) {
                AppPreferences.setNetworkThumbnails(chosenNetworkThumbs);
                mc.reloadPaneInPlace(mc.pane1);
                if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
            }
            AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwThreshSlider.getValue()));
            AppPreferences.setClosedEyeThresholdPct((int) Math.round(closedEyeSlider.getValue()));
            AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
            AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
            AppPreferences.setFaceMatchThresholdPct((int) Math.round(faceMatchSlider.getValue()));
            // The controller's working value is read back from the stored percentage and turned
            // into a fraction: 35 becomes 0.35f.
            mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0f;
            AppPreferences.setAiImageThresholdPct((int) Math.round(aiImageThreshSlider.getValue()));
            AppPreferences.setClipSimilarityThresholdPct((int) Math.round(clipThresholdSlider.getValue()));
            AppPreferences.setSemanticBadgesEnabled(phraseBadgesBox.isSelected());
            AppPreferences.setSemanticBadgePrompts(phrasePromptsField.getText());
            com.sytera.cullstack.service.SemanticBadges.clear(); /* re-resolve phrases next thumbnail render */
            /* A changed CLIP variant stores the new pref, drops the stored embeddings and resets the CLIP session. */
            String selClipVariant = clipPickerBox.getValue();
            if (selClipVariant != null && !selClipVariant.equals(AppPreferences.getClipVariant())) {
                AppPreferences.setClipVariant(selClipVariant);
                EmbeddingCache.clearAll();
                com.sytera.cullstack.service.CLIPService.reset();
            }
            Integer selCacheMaxGB = cacheMaxGB.getValue();
            // A null choice stores 10 GB. The old cap is read before the new one is written so the
            // two can be compared.
            int newCacheMaxGB = (selCacheMaxGB == null) ? 10 : selCacheMaxGB;
            int oldCacheMaxGB = AppPreferences.getCacheMaxGB();
            AppPreferences.setCacheMaxGB(newCacheMaxGB);
            /* If the user lowered the cap (or switched 0=unlimited -> a positive cap), run an
             * immediate eviction pass so the on-disk size catches up without waiting for the
             * next mutation event. */
            if (newCacheMaxGB > 0 && (oldCacheMaxGB == 0 || newCacheMaxGB < oldCacheMaxGB)) {
                com.sytera.cullstack.service.CacheEvictor.enforceCapAsync();
            }
            AppPreferences.setStartupFolder(startHome.isSelected() ? "home" : "last");
            AppPreferences.setShowSplash(showSplash.isSelected());
            AppPreferences.setMobileImportDirectory(mobileImportField.getText().trim());
            // Compared before storing, so a change can rebuild both panes' views further down.
            boolean gridLabelsChanged = AppPreferences.isGridShowFilenames() != gridShowFilenames.isSelected();
            AppPreferences.setGridShowFilenames(gridShowFilenames.isSelected());
            AppPreferences.setCheckUpdates(checkUpdates.isSelected());
            AppPreferences.setDiagnosticLog(diagnosticLog.isSelected());
            // The viewer mode, slideshow interval, conversion format, scrub step and sort field
            // are stored only when non-null, leaving the old value in place otherwise.
            if (viewerModeBox.getValue() != null) AppPreferences.setViewerOpenMode(viewerModeBox.getValue());
            AppPreferences.setRawFullDecode(rawFullDecode.isSelected());
            boolean wantIptc = iptcEditor.isSelected();
            /* Second gate check: the checkbox is already disabled without the feature, but if it is ticked
             * anyway, force it off. The persisted pref and the visible toggle both follow. */
            if (wantIptc && !FeatureGate.iptcEditor()) {
                iptcEditor.setSelected(false);
                wantIptc = false;
            }
            AppPreferences.setShowIptcEditor(wantIptc);
            if (mc.iptcEditorPane != null) {
                mc.iptcEditorPane.setVisible(wantIptc);
                mc.iptcEditorPane.setManaged(wantIptc);
            }
            /* EXIF metadata panel: the pane follows the choice at once. */
            boolean wantExifPanel = exifPanel.isSelected();
            AppPreferences.setShowExifPanel(wantExifPanel);
            if (mc.exifPanel != null) {
                mc.exifPanel.setVisible(wantExifPanel);
                mc.exifPanel.setManaged(wantExifPanel);
            }
            // Software and Metal are stored by name, and any other state, including no selection,
            // is stored as "hardware".
            AppPreferences.setVideoMode(videoModeSoftware.isSelected() ? "software"
                    : videoModeMetal.isSelected() ? "metal" : "hardware");
            AppPreferences.setSubtitleFontFamily(subtitleFontBox.getValue());
            AppPreferences.setSubtitleFontSize((int) Math.round(subtitleSizeSlider.getValue()));
            AppPreferences.setSubtitleTextColor(colorToHex.apply(subtitleTextColorPicker.getValue()));
            AppPreferences.setSubtitleBannerEnabled(subtitleBannerBox.isSelected());
            AppPreferences.setSubtitleBannerColor(colorToHex.apply(subtitleBannerColorPicker.getValue()));
            AppPreferences.setSubtitleBannerOpacity((int) Math.round(subtitleBannerOpacitySlider.getValue()));
            AppPreferences.setStackDefaultExpanded(stackDefaultExpanded.isSelected());
            AppPreferences.setNonDestructiveEdit(nonDestructiveEdit.isSelected());
            // Compared before storing, so both panes can be rebuilt with or without the ".." row
            // further down.
            boolean dotDotChanged = dotDotParent.isSelected() != AppPreferences.isUseDotDotParent();
            AppPreferences.setUseDotDotParent(dotDotParent.isSelected());
            Integer selSec = slideshowSeconds.getValue();
            if (selSec != null) AppPreferences.setSlideshowIntervalSeconds(selSec);
            if (convertFormat.getValue() != null) AppPreferences.setConvertFormat(convertFormat.getValue());
            AppPreferences.setConvertQuality((int) Math.round(convertQualitySlider.getValue()));
            Integer selScrub = scrubSeconds.getValue();
            if (selScrub != null) AppPreferences.setScrubStepSeconds(selScrub);
            SortField selField = defaultSortField.getValue();
            if (selField != null) AppPreferences.setDefaultSortField(selField.name());
            AppPreferences.setDefaultSortAsc(sortAsc.isSelected());
            AppPreferences.setVideoSnapshotFormat(snapshotFormatBox.getValue());
            // Starts at "ask" and changes only when the shown label matches one in the array, so
            // an unmatched value stores "ask".
            String chosenPolicy = "ask";
            for (int i = 0; i < conflictLabels.length; i++) {
                if (conflictLabels[i].equals(conflictBox.getValue())) { chosenPolicy = conflictKeys[i]; break; }
            }
            AppPreferences.setConflictPolicy(chosenPolicy);
            AppPreferences.setDeletePolicy(deletePerm.isSelected() ? "permanent" : "trash");
            Integer selRetention = retentionDays.getValue();
            // A null retention is stored as 0, meaning the trash is never emptied automatically.
            AppPreferences.setTrashRetentionDays(selRetention == null ? 0 : selRetention);
            /* Persist the custom crop sizes for the crop dialog to read. */
            AppPreferences.setCropCustomPresets(new java.util.ArrayList<>(cropPresetTable.getItems()));
            String selTheme = themeStyleBox.getValue();
            String prevTheme = AppPreferences.getThemeStyle();
            // A change is stored only for a non-null value that differs from the stored style.
            boolean themeChanged = selTheme != null && !selTheme.equals(prevTheme);
            if (themeChanged) AppPreferences.setThemeStyle(selTheme);
            /* Dark mode, stored only when changed. */
            boolean wantDark = darkModeBox.isSelected();
            boolean darkChanged = wantDark != AppPreferences.isDarkMode();
            if (darkChanged) AppPreferences.setDarkMode(wantDark);
            /* Either change re-applies the theme everywhere. */
            if (themeChanged || darkChanged) {
                ThemeUtil.applyUserAgent();   /* swap the UA stylesheet so new-scene defaults follow */
                ThemeUtil.apply(mc.scene);    /* re-apply to the main scene */
                ThemeUtil.refreshAllOpenWindows(); /* re-apply to every other open window */
            }
            String selLang = languageBox.getValue();
            String prevLang = Messages.activeLanguage();
            // A change is stored and also applied to Messages at once. The restart offer at the
            // end comes from this same flag.
            boolean langChanged = selLang != null && !selLang.equals(prevLang);
            if (langChanged) {
                AppPreferences.setLanguage(selLang);
                Messages.setLanguage(selLang);
            }
            // Both panes get their grid filter again on every OK, whether or not a setting that
            // affects it changed.
            mc.filter.applyGridFilter(mc.pane1);
            mc.filter.applyGridFilter(mc.pane2);
            /* Re-render the current directory so sort-affecting settings take effect on the visible list.
             * Skipped when the language changed, since a restart is offered then. */
            if (mc.currentLocalDir != null && !langChanged) {
                mc.openLocalDirectory(mc.currentLocalDir);
            }
            if (changed) mc.tree.rebuildFolderTree(); /* shown folder tree must reflect the new show-hidden pref */
            if (gridLabelsChanged) { mc.applyViewMode(mc.pane1); mc.applyViewMode(mc.pane2); } /* build/drop name labels */
            if (dotDotChanged) {
                /* Rebuild both panes so the ".." row appears or goes, then repaint the tables. */
                mc.applyViewMode(mc.pane1);
                mc.applyViewMode(mc.pane2);
                // The tables are refreshed only when a pane has one.
                if (mc.pane1.table() != null) mc.pane1.table().refresh();
                if (mc.pane2.table() != null) mc.pane2.table().refresh();
            }
            /* A language change needs a restart. */
            if (langChanged) mc.offerRestart();
        });
    }

    /** Settings add/edit-crop dialog: name + width + height with a unit (px/pt/in/cm/mm) and, for the physical units,
     *  a DPI, converted to pixels (inches × DPI). Returns {name, w, h} or null on cancel/invalid. */
    String[] showCropPresetDialog(String[] existing) {
        // The dialog's result is the converter's output: an array of name, width and height, or
        // null.
        Dialog<String[]> d = com.sytera.cullstack.ui.Dialogs.owned(new Dialog<>());
        d.setTitle(Messages.t(existing == null ? "crop.add_size_title" : "crop.edit_size_title"));
        d.setHeaderText(Messages.t(existing == null ? "crop.add_size_header" : "crop.edit_size_header"));
        TextField name = new TextField(existing == null ? "" : existing[0]);
        TextField w = new TextField(existing == null ? "" : existing[1]);
        TextField h = new TextField(existing == null ? "" : existing[2]);
        name.setPromptText(Messages.t("crop.name_prompt"));
        w.setPromptText(Messages.t("crop.width_prompt"));
        h.setPromptText(Messages.t("crop.height_prompt"));
        ComboBox<String> unit = new ComboBox<>();
        unit.getItems().addAll("px", "pt", "in", "cm", "mm");
        // Stored sizes are in pixels, so editing an existing size always starts with the px unit
        // and its pixel numbers.
        unit.setValue("px");
        // 300 is the default DPI. The DPI field and its label are shown, and laid out, only for
        // units other than px.
        TextField dpi = new TextField("300");
        Label dpiLabel = new Label(Messages.t("label.dpi"));
        dpiLabel.visibleProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpiLabel.managedProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpi.visibleProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        dpi.managedProperty().bind(unit.valueProperty().isNotEqualTo("px"));
        GridPane g = new GridPane();
        g.setHgap(10);
        g.setVgap(10);
        g.add(new Label(Messages.t("label.name")), 0, 0);
        g.add(name, 1, 0, 3, 1);
        g.add(new Label(Messages.t("label.width")), 0, 1);
        g.add(w, 1, 1);
        g.add(new Label(Messages.t("label.height")), 0, 2);
        g.add(h, 1, 2);
        g.add(new Label(Messages.t("label.unit")), 0, 3);
        g.add(unit, 1, 3);
        g.add(dpiLabel, 2, 3);
        g.add(dpi, 3, 3);
        g.setPadding(new Insets(14));
        d.getDialogPane().setContent(g);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The order of checks: a button other than OK, a blank name, non-numeric text (caught as
        // NumberFormatException), a size of zero or less, or a DPI of zero or less each return
        // null.
        d.setResultConverter(b -> {
            if (b != ButtonType.OK) return null;
            String nm = name.getText() == null ? "" : name.getText().trim();
            if (nm.isEmpty()) return null;
            try {
                double wv = Double.parseDouble(w.getText().trim());
                double hv = Double.parseDouble(h.getText().trim());
                if (wv <= 0 || hv <= 0) return null;
                String u = unit.getValue();
                int px, py;
                if ("px".equals(u)) {
                    px = (int) Math.round(wv);
                    py = (int) Math.round(hv);
                } else {
                    double dpiV = Double.parseDouble(dpi.getText().trim());
                    if (dpiV <= 0) return null;
                    double wIn, hIn;
                    switch (u) {
                        case "pt" -> {
                            // Points convert at 72 per inch, so 144 pt at 300 DPI is 2 in, or 600
                            // px.
                            wIn = wv / 72.0;
                            hIn = hv / 72.0;
                        }
                        case "in" -> {
                            wIn = wv;
                            hIn = hv;
                        }
                        case "cm" -> {
                            // Centimetres convert at 2.54 per inch: 10 cm at 300 DPI is 3.937 in
                            // times 300, about 1181.1, stored as 1181 px.
                            wIn = wv / 2.54;
                            hIn = hv / 2.54;
                        }
                        case "mm" -> {
                            // Millimetres convert at 25.4 per inch: 210 mm at 300 DPI is 8.268 in,
                            // about 2480.3, stored as 2480 px.
                            wIn = wv / 25.4;
                            hIn = hv / 25.4;
                        }
                        default -> {
                            return null;
                        }
                    }
                    px = (int) Math.round(wIn * dpiV);
                    py = (int) Math.round(hIn * dpiV);
                }
                // Sizes that round below one pixel are rejected: 0.4 px rounds to 0, and 0.1 mm at
                // 72 DPI gives 0.283, which also rounds to 0.
                if (px < 1 || py < 1) return null;
                return new String[] { nm, String.valueOf(px), String.valueOf(py) };
            } catch (NumberFormatException ex) {
                return null;
            }
        });
        // Both cancel and invalid input come back as null, and the callers treat null as "no
        // change".
        return d.showAndWait().orElse(null);
    }

    /**
     * Wrap a settings-tab inner content in a vertical {@link ScrollPane} that
     * fills the tab width and scrolls when the content is taller than the viewport.
     * Horizontal scroll is disabled.
     */
    ScrollPane scrollableTab(Region inner) {
        ScrollPane sp = new ScrollPane(inner);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Transparent, so the tab's own background shows through the scroll pane.
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    /** Clears every managed cache subtree plus the face-count cache and returns how many files were removed. */
    int clearAllCaches() {
        // Each subpath loses its "cache/" prefix, the same form the Clear cache combo passes, so
        // clearCacheSubtree resolves it the same way. The returned total counts only these
        // subtrees and not the face-count entries.
        int total = 0;
        for (String sub : com.sytera.cullstack.service.CacheEvictor.managedSubpaths()) {
            total += clearCacheSubtree(sub.startsWith("cache/") ? sub.substring("cache/".length()) : sub);
        }
        /* The face-count cache is cleared separately. */
        com.sytera.cullstack.service.FaceCountCache.clearAll();
        return total;
    }

    /** Builds one threshold slider in the 0..100 % range. */
    javafx.scene.control.Slider thresholdSliderFor(int pct) {
        // The slider runs from 0 to 100 percent. Major ticks every 10 with one minor tick put a
        // mark at each 5. It does not snap, so values can be fractional until rounded.
        javafx.scene.control.Slider s = new javafx.scene.control.Slider(0, 100, pct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** A labeled threshold row: "<label> [slider] <value>". The value-readout updates live on drag. */
    HBox thresholdRow(String labelKey, String tooltipKey, javafx.scene.control.Slider s) {
        Label lbl = new Label(Messages.t(labelKey));
        lbl.setMinWidth(180);
        lbl.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // The readout shows the percentage as a fraction: 35 shows "0.35". The listener rounds
        // first, so a dragged 34.6 also shows "0.35".
        Label value = new Label(String.format("%.2f", s.getValue() / 100.0));
        value.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        s.valueProperty().addListener((o, oldV, newV) ->
                value.setText(String.format("%.2f", Math.round(newV.doubleValue()) / 100.0)));
        HBox row = new HBox(8, lbl, s, value);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Clears one cache subtree and returns how many files were removed. Embeddings go through
     *  {@link EmbeddingCache#clearAll()}; thumbnails also drop their in-memory layer. */
    int clearCacheSubtree(String subtreeRelativeToHome) {
        // Embeddings are cleared through EmbeddingCache, and the count it returns is passed
        // straight back.
        if ("embeddings".equals(subtreeRelativeToHome)) {
            return com.sytera.cullstack.service.EmbeddingCache.clearAll();
        }
        /* Thumbnails: drop the in-memory layer as well as the files on disk. */
        java.io.File target;
        // Thumbnails live directly under .cullstack, not under its cache folder, and their
        // in-memory layer is dropped too, so stale images are not served from memory. Every other
        // name maps to .cullstack/cache/ followed by the name.
        if ("thumbs".equals(subtreeRelativeToHome)) {
            com.sytera.cullstack.service.ImageService.clearMemoryThumbnails();
            target = new java.io.File(System.getProperty("user.home"), ".cullstack/thumbs");
        } else {
            target = new java.io.File(System.getProperty("user.home"),
                    ".cullstack/cache/" + subtreeRelativeToHome);
        }
        // Returns how many files deleteFilesUnder removed below the chosen folder.
        return FileActions.deleteFilesUnder(target);
    }

    /**
     * Write a diagnostic zip to `target`: the current and previous log plus a plain-text machine summary
     * (version, OS, Java, cores, heap and language). Returns false instead of throwing, so a full disk
     * cannot crash the settings dialog.
     */
    private boolean writeDiagnosticReport(File target) {
        try {
            File logDir = new File(System.getProperty("user.home"), ".cullstack/logs");
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(target))) {
                // Only the current and previous log are added. Either one may be missing and is
                // then skipped; the summary entry is always written.
                for (String name : new String[] {"cullstack.log", "cullstack-prev.log"}) {
                    File log = new File(logDir, name);
                    if (!log.isFile()) continue;
                    zip.putNextEntry(new java.util.zip.ZipEntry(name));
                    // Files.copy streams the log into the entry that is currently open, without
                    // closing the zip stream, so later entries can follow.
                    java.nio.file.Files.copy(log.toPath(), zip);
                    zip.closeEntry();
                }
                zip.putNextEntry(new java.util.zip.ZipEntry("about.txt"));
                zip.write(machineSummary().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // Reached only after try-with-resources has closed the zip, so true means the archive
            // is complete. Any exception on the way returns false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The machine facts worth reading first in a log: enough to place a crash, nothing identifying. */
    private static String machineSummary() {
        // Max heap is shown in MiB, maxMemory divided by 1,048,576: 4,294,967,296 bytes shows as
        // 4096 MB. Each fact is on its own line, ending with a newline.
        Runtime rt = Runtime.getRuntime();
        return "Cullstack 2026.0.19 (released " + Cullstack.BUILD_RELEASED + ")\n"
                + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                        + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "Cores: " + rt.availableProcessors() + ", max heap: " + (rt.maxMemory() / (1024 * 1024)) + " MB\n"
                + "Language: " + Messages.activeLanguage() + "\n"
                + "Diagnostic log: " + (AppPreferences.isDiagnosticLog() ? "on" : "off") + "\n";
    }
}
