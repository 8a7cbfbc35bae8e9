/*
 * Builds and runs the modal preferences dialog. open() creates every control from the current
 * AppPreferences values and lays them out across seven tabs. It then waits, and only on OK writes
 * each value back and runs the refreshes whose inputs changed: grid refilter, pane reload, theme,
 * folder tree and the restart offer. Some actions take effect at once instead of on OK: the UI
 * text-size slider, cache clearing, model download/install/delete, CLIP weight download,
 * calibration and the diagnostic report. Slow work runs on the executor reached through mc, and
 * results come back through Platform.runLater, so controls are only touched on the FX thread.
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
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.HeicDecoder;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.SemanticBadges;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * The preferences dialog and all of its tabs. Shared state and services
 * (executor, panes, stage, filters) are reached through {@link #mc}.
 */
final class SettingsDialog {

    /**
     * Owning controller. It supplies the executor, stage, scene, panes, filter, tree and the
     * status/info/error helpers used throughout, and receives live values such as
     * faceMatchThreshold. Each open() call builds a fresh dialog against it.
     */
    private final MainController mc;

    SettingsDialog(MainController mc) {
        this.mc = mc;
    }

    /** One plugin row: status dot + name + a detail line (filename/licence, then size or manual-install reason), with contextual actions — download/update, get (browser), install (file picker), delete (installed). Dropping an .onnx file on the row installs it too. */
    HBox buildPluginRow(ModelDownloader.Entry entry, Dialog<?> dlg, Runnable refresh) {
        // Installed state is read once here. The dot, the detail text and which buttons appear are
        // fixed for this row, which is why changes go through refresh to rebuild rows instead of
        // updating this one.
        boolean installed = entry.installed();
        Label dot = new Label(installed ? "●" : "○");
        dot.setStyle("-fx-font-size: 1.1em; -fx-text-fill: " + (installed ? "#52c873" : "#777") + ";");
        dot.setMinWidth(16);
        Label name = new Label(Messages.t(entry.featureKey()));
        name.setStyle("-fx-font-weight: bold;");
        String detailText = entry.filename() + "  ·  " + entry.licence();
        // Installed rows add the file size on disk. Missing rows that cannot be fetched add the
        // localized manual-install reason instead. Other missing rows show only the filename and
        // licence.
        if (installed) detailText += "  ·  " + MainController.formatBytes(entry.target().length());
        else if (!entry.fetchable() && entry.manualReasonKey() != null)
            detailText += "  ·  " + Messages.t(entry.manualReasonKey());
        Label detail = new Label(detailText);
        detail.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        VBox text = new VBox(1, name, detail);
        Region stretch = new Region();
        HBox.setHgrow(stretch, Priority.ALWAYS);
        HBox row = new HBox(8, dot, text, stretch);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1;");
        // Shared by the Download and Update buttons. It disables the clicked button and runs
        // ModelDownloader.download on the executor, posting each progress callback to the FX
        // thread. With a known total the text is a whole percent, e.g. 5 MB of 20 MB gives "25%".
        // With a total of 0 or less it shows megabytes instead, e.g. 3,145,728 bytes gives "3.0
        // MB". Success runs refresh; failure shows the message in the error style and re-enables
        // the button for a retry.
        Consumer<Button> runDownload = btn -> {
            btn.setDisable(true);
            detail.setText(Messages.t("settings.ai.models_progress", entry.filename(), "0%"));
            mc.executor.submit(() -> {
                try {
                    ModelDownloader.download(entry, (name2, done, total) -> Platform.runLater(() ->
                            detail.setText(Messages.t("settings.ai.models_progress", name2,
                                    total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                              : String.format("%.1f MB", done / (1024.0 * 1024))))));
                    // With the refresh passed by open(), this clears and rebuilds every row on the
                    // FX thread, so the disabled button is discarded along with the old row.
                    Platform.runLater(refresh);
                } catch (Throwable ex) {
                    // Throwable rather than Exception is caught, so even an Error from the
                    // download leaves the button usable again instead of stuck disabled.
                    String msg = ex.getMessage();
                    Platform.runLater(() -> {
                        detail.setText(Messages.t("settings.plugins.install_failed", msg));
                        detail.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        btn.setDisable(false);
                    });
                }
            });
        };
        // Download appears only for missing entries the downloader can fetch. Manual-only entries
        // are left with the Get and Install buttons.
        if (!installed && entry.fetchable()) {
            Button dl = new Button(Messages.t("settings.plugins.download"));
            dl.setStyle("-fx-font-size: 0.85em;");
            dl.setOnAction(e -> runDownload.accept(dl));
            row.getChildren().add(dl);
        }
        // Update does not depend on installed state, so an installed entry can show both Update
        // and Delete. It reuses the same download path and progress display.
        if (entry.updateAvailable()) {
            Button upd = new Button(Messages.t("settings.plugins.update"));
            upd.setStyle("-fx-font-size: 0.85em;");
            upd.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            upd.setOnAction(e -> runDownload.accept(upd));
            row.getChildren().add(upd);
        }
        // Get opens the entry's page in the browser, offered only for missing entries that have a
        // page URL.
        if (!installed && entry.pageUrl() != null) {
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            get.setOnAction(e -> MainController.openInBrowser(entry.pageUrl()));
            row.getChildren().add(get);
        }
        // Install is offered for every missing entry, fetchable or not. It copies a chosen .onnx
        // through ModelDownloader.installFrom on the FX thread, refreshes on success and shows the
        // exception message in the detail line on failure.
        if (!installed) {
            Button install = new Button(Messages.t("settings.plugins.install"));
            install.setStyle("-fx-font-size: 0.85em;");
            install.setOnAction(e -> {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(Messages.t("settings.ai.detector_install_title"));
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ONNX model", "*.onnx"));
                // The picker is owned by the settings dialog's window. A cancelled picker returns
                // null and nothing changes.
                File picked = chooser.showOpenDialog(dlg.getDialogPane().getScene().getWindow());
                if (picked != null) {
                    try {
                        ModelDownloader.installFrom(picked, entry);
                        refresh.run();
                    } catch (Exception ex) {
                        detail.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                        detail.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                    }
                }
            });
            row.getChildren().add(install);
        }
        // Delete asks first. For entries that are not fetchable a warning is appended, since no
        // Download button is offered to get them back.
        if (installed) {
            Button remove = new Button(Messages.t("common.delete"));
            remove.setStyle("-fx-font-size: 0.85em;");
            remove.setOnAction(e -> {
                String msg = Messages.t("settings.plugins.remove_confirm", entry.filename());
                if (!entry.fetchable()) msg += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
                confirm.setHeaderText(null);
                // Closing the alert without a choice counts as Cancel, so only an explicit OK
                // removes the file and rebuilds the rows.
                if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                ModelDownloader.remove(entry);
                refresh.run();
            });
            row.getChildren().add(remove);
        }
        // Any drag carrying files is accepted as a copy and the border highlighted. The .onnx
        // check happens only on drop, so a wrong file type is still accepted here.
        row.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
                row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1; -fx-border-color: #0a84ff;");
            }
            e.consume();
        });
        // Puts back the normal row style when a drag leaves. The drop handler resets it too, so
        // the highlight also clears after a drop.
        row.setOnDragExited(e -> row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1;"));
        row.setOnDragDropped(e -> {
            row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #333; -fx-border-width: 1;");
            List<File> files = e.getDragboard().getFiles();
            // A drop without files reports failure to the drag source and changes nothing.
            if (files == null || files.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
            // Only the first dropped file is used; any others are ignored. The extension check
            // lowercases the name first, so "MODEL.ONNX" passes.
            File dropped = files.get(0);
            if (!dropped.getName().toLowerCase().endsWith(".onnx")) {
                detail.setText(Messages.t("settings.plugins.not_onnx"));
                detail.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                e.setDropCompleted(false);
                e.consume();
                return;
            }
            try {
                // The drop is reported complete only after installFrom returns normally. An
                // exception reports the drop as failed and shows its message in the detail line.
                ModelDownloader.installFrom(dropped, entry);
                e.setDropCompleted(true);
                refresh.run();
            } catch (Exception ex) {
                detail.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                detail.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                e.setDropCompleted(false);
            }
            e.consume();
        });
        // Hover text names the entry's source page and filename.
        Tooltip.install(row, new Tooltip(Messages.t("settings.plugins.row_tooltip", entry.sourcePage(), entry.filename())));
        return row;
    }

    /**
     * Builds the whole dialog, blocks until it closes, then stores settings only if OK was
     * pressed. Every control starts from its saved preference, so Cancel discards edits. Effects
     * started directly by buttons or by the UI text-size slider are not undone by Cancel. Nothing
     * is reused between calls; every open() builds new controls.
     */
    void open() {
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));

        CheckBox showHidden = new CheckBox(Messages.t("settings.show_hidden"));
        showHidden.setSelected(AppPreferences.isShowHidden());

        Label startupLabel = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton startupLast = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton startupHome = new RadioButton(Messages.t("settings.startup_home"));
        startupLast.setToggleGroup(startupGroup);
        startupHome.setToggleGroup(startupGroup);
        String currentStartup = AppPreferences.getStartupFolder();
        // Any stored value other than "home", including none, selects the last-folder option, so
        // unknown values behave like "last".
        if ("home".equals(currentStartup)) startupHome.setSelected(true); else startupLast.setSelected(true);
        HBox startupRow = new HBox(16, startupLast, startupHome);

        CheckBox showSplash = new CheckBox(Messages.t("settings.show_splash"));
        showSplash.setSelected(AppPreferences.isShowSplash());

        CheckBox gridShowFilenames = new CheckBox(Messages.t("settings.grid_show_filenames"));
        gridShowFilenames.setSelected(AppPreferences.isGridShowFilenames());

        // Default way of opening something from a grid — full-window swap vs. a separate window.
        Label viewerModeLabel = new Label(Messages.t("settings.viewer_open_mode"));
        ComboBox<AppPreferences.ViewerOpenMode> viewerModeCombo = new ComboBox<>();
        viewerModeCombo.getItems().addAll(AppPreferences.ViewerOpenMode.values());
        // Display-only converter. The combo is not editable, so fromString is not relied on and
        // simply returns null.
        viewerModeCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.ViewerOpenMode m) {
                if (m == null) return "";
                return switch (m) {
                    case FULL -> Messages.t("settings.viewer_open_full");
                    case WINDOW -> Messages.t("settings.viewer_open_window");
                };
            }
            @Override public AppPreferences.ViewerOpenMode fromString(String s) { return null; }
        });
        viewerModeCombo.setValue(AppPreferences.getViewerOpenMode());
        viewerModeCombo.setTooltip(new Tooltip(Messages.t("settings.viewer_open_mode.tooltip")));
        HBox viewerModeRow = new HBox(8, viewerModeLabel, viewerModeCombo);
        viewerModeRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox diagnosticLog = new CheckBox(Messages.t("settings.diagnostic_log"));
        diagnosticLog.setSelected(AppPreferences.isDiagnosticLog());
        diagnosticLog.setTooltip(new Tooltip(Messages.t("settings.diagnostic_log.tooltip")));

        Button showLogBtn = new Button(Messages.t("settings.show_log"));
        showLogBtn.setOnAction(e -> {
            // The log path is fixed under the user's home folder. When the file is absent the user
            // gets an info message instead of a reveal.
            File log = new File(System.getProperty("user.home"), ".cullstack/logs/cullstack.log");
            if (log.isFile()) SystemFiles.reveal(log);
            else mc.showInfo(Messages.t("settings.show_log.missing"));
        });

        Button saveReportBtn = new Button(Messages.t("settings.save_report"));
        saveReportBtn.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(Messages.t("settings.save_report"));
            // The suggested name embeds today's date in ISO form. The chooser starts in the
            // Desktop folder when it exists, otherwise in the home folder.
            chooser.setInitialFileName("cullstack-report-" + LocalDate.now() + ".zip");
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            chooser.setInitialDirectory(desktop.isDirectory() ? desktop : new File(System.getProperty("user.home")));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip archive", "*.zip"));
            File dest = chooser.showSaveDialog(mc.primaryStage);
            if (dest == null) return;
            // writeDiagnosticReport returns false on any exception. Success reveals the zip in the
            // file manager and reports its name; failure shows one generic error.
            if (writeDiagnosticReport(dest)) {
                SystemFiles.reveal(dest);
                mc.showInfo(Messages.t("settings.save_report.done", dest.getName()));
            } else {
                mc.showError(Messages.t("settings.save_report.failed"));
            }
        });

        HBox diagnosticRow = new HBox(8, diagnosticLog, showLogBtn, saveReportBtn);
        diagnosticRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox checkUpdates = new CheckBox(Messages.t("settings.check_updates"));
        checkUpdates.setSelected(AppPreferences.isCheckUpdates());

        // Fully decode RAW photos; disabled when the native decoder is missing.
        CheckBox rawFullDecode = new CheckBox(Messages.t("settings.raw_full_decode"));
        rawFullDecode.setSelected(AppPreferences.isRawFullDecode());
        rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // Without the native decoder the box is forced off and disabled. Pressing OK therefore
        // stores false for this preference even if it was true before.
        if (!RawDecoder.isAvailable()) {
            rawFullDecode.setSelected(false);
            rawFullDecode.setDisable(true);
            rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }

        // Show the IPTC editor panel in the inspector (feature-gated).
        CheckBox showIptcEditor = new CheckBox(Messages.t("settings.show_iptc_editor"));
        showIptcEditor.setSelected(AppPreferences.isShowIptcEditor());
        // The disabled state follows FeatureGate.iptcEditor through MainController.bindDisableTo.
        // The gate is checked once more when OK stores the value.
        MainController.bindDisableTo(showIptcEditor, FeatureGate::iptcEditor);

        // Show the camera-metadata (EXIF) table in the inspector.
        CheckBox showExifPanel = new CheckBox(Messages.t("settings.show_exif_panel"));
        showExifPanel.setSelected(AppPreferences.isShowExifPanel());

        // Video playback mode
        ToggleGroup videoModeGroup = new ToggleGroup();
        RadioButton videoModeSoftware = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton videoModeHardware = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton videoModeMetal = new RadioButton(Messages.t("settings.video_mode_metal"));
        videoModeSoftware.setToggleGroup(videoModeGroup);
        videoModeHardware.setToggleGroup(videoModeGroup);
        videoModeMetal.setToggleGroup(videoModeGroup);
        videoModeSoftware.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        videoModeHardware.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        videoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // When MetalVideoSurface reports unavailable, the third option is disabled and its tooltip
        // replaced with an explanation.
        boolean metalAvailable = MetalVideoSurface.isAvailable();
        if (!metalAvailable) {
            videoModeMetal.setDisable(true);
            videoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_unavailable")));
        }
        // Maps the stored mode to a radio button. "software" selects its own button, and "metal"
        // does so only when available. A stored "metal" without support, and any other value, fall
        // back to hardware.
        switch (AppPreferences.getVideoMode()) {
            case "software" -> videoModeSoftware.setSelected(true);
            case "metal" -> {
                if (metalAvailable) videoModeMetal.setSelected(true);
                else videoModeHardware.setSelected(true);
            }
            default -> videoModeHardware.setSelected(true);
        }
        Label videoModeLabel = new Label(Messages.t("settings.video_mode"));
        VBox videoModeBox = new VBox(4, videoModeLabel, videoModeSoftware, videoModeHardware, videoModeMetal);

        // Subtitle appearance.
        ComboBox<String> subtitleFont = new ComboBox<>();
        subtitleFont.getItems().addAll(Font.getFamilies());
        subtitleFont.setValue(AppPreferences.getSubtitleFontFamily());
        subtitleFont.setVisibleRowCount(12);
        // Size slider spans 12 to 48. The label shows the rounded value, e.g. 17.6 shows 18, the
        // same rounding used when saving.
        Slider subtitleSize = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subtitleSize.setMajorTickUnit(6);
        subtitleSize.setBlockIncrement(1);
        subtitleSize.setPrefWidth(180);
        Label subtitleSizeLabel = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subtitleSize.valueProperty().addListener((obs, o, n) ->
                subtitleSizeLabel.setText(String.valueOf((int) Math.round(n.doubleValue()))));
        // Color.web parses the stored colour text, so each picker opens on the saved text or
        // banner colour.
        ColorPicker subtitleTextColor = new ColorPicker(Color.web(AppPreferences.getSubtitleTextColor()));
        CheckBox subtitleBannerEnabled = new CheckBox(Messages.t("settings.subtitles.background"));
        subtitleBannerEnabled.setSelected(AppPreferences.isSubtitleBannerEnabled());
        ColorPicker subtitleBannerColor = new ColorPicker(Color.web(AppPreferences.getSubtitleBannerColor()));
        // Banner opacity is a whole percent from 0 to 100. The label rounds the same way the saved
        // value does.
        Slider subtitleBannerOpacity = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subtitleBannerOpacity.setMajorTickUnit(25);
        subtitleBannerOpacity.setBlockIncrement(5);
        subtitleBannerOpacity.setPrefWidth(180);
        Label subtitleBannerOpacityLabel = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subtitleBannerOpacity.valueProperty().addListener((obs, o, n) ->
                subtitleBannerOpacityLabel.setText((int) Math.round(n.doubleValue()) + "%"));
        // Background colour/opacity only matter while a background is shown.
        subtitleBannerColor.disableProperty().bind(subtitleBannerEnabled.selectedProperty().not());
        subtitleBannerOpacity.disableProperty().bind(subtitleBannerEnabled.selectedProperty().not());

        // Converts a picker colour to uppercase #RRGGBB by scaling each channel from 0..1 to
        // 0..255 and rounding. For example, red 1.0, green 0.5 and blue 0.0 gives #FF8000. The
        // picker's opacity is not included.
        Function<Color, String> colorToHex = c -> String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));

        Label subtitlesLabel = new Label(Messages.t("settings.subtitles"));
        subtitlesLabel.setStyle("-fx-font-weight: bold;");
        GridPane subtitleGrid = new GridPane();
        subtitleGrid.setHgap(8);
        subtitleGrid.setVgap(6);
        subtitleGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")), subtitleFont);
        subtitleGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")), new HBox(8, subtitleSize, subtitleSizeLabel));
        subtitleGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subtitleTextColor);
        // The background checkbox spans both columns of row 3, so it sits above its colour and
        // opacity rows.
        subtitleGrid.add(subtitleBannerEnabled, 0, 3, 2, 1);
        subtitleGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subtitleBannerColor);
        subtitleGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")), new HBox(8, subtitleBannerOpacity, subtitleBannerOpacityLabel));
        VBox subtitleBox = new VBox(4, subtitlesLabel, subtitleGrid);

        CheckBox stackExpanded = new CheckBox(Messages.t("settings.stack_default_expanded"));
        stackExpanded.setSelected(AppPreferences.isStackDefaultExpanded());
        stackExpanded.setTooltip(new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));

        CheckBox nonDestructiveEdit = new CheckBox(Messages.t("settings.nondestructive_edit"));
        nonDestructiveEdit.setSelected(AppPreferences.isNonDestructiveEdit());
        nonDestructiveEdit.setTooltip(new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));

        CheckBox dotDotParent = new CheckBox(Messages.t("settings.dotdot_parent"));
        dotDotParent.setSelected(AppPreferences.isUseDotDotParent());
        dotDotParent.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));

        // Default sort field and direction.
        Label defaultSortLabel = new Label(Messages.t("settings.default_sort"));
        ComboBox<SortField> defaultSortCombo = new ComboBox<>();
        defaultSortCombo.getItems().addAll(SortField.values());
        defaultSortCombo.setConverter(new StringConverter<>() {
            @Override public String toString(SortField v) { return v == null ? "" : v.label(); }
            @Override public SortField fromString(String s) { return null; }
        });
        // The stored sort field is a SortField enum name. An unknown name makes valueOf throw
        // IllegalArgumentException, and the combo then shows NAME.
        try {
            defaultSortCombo.setValue(SortField.valueOf(AppPreferences.getDefaultSortField()));
        } catch (IllegalArgumentException ex) {
            defaultSortCombo.setValue(SortField.NAME);
        }
        ToggleGroup defaultSortDirGroup = new ToggleGroup();
        RadioButton sortAsc = new RadioButton(Messages.t("settings.sort_asc"));
        RadioButton sortDesc = new RadioButton(Messages.t("settings.sort_desc"));
        sortAsc.setToggleGroup(defaultSortDirGroup);
        sortDesc.setToggleGroup(defaultSortDirGroup);
        if (AppPreferences.getDefaultSortAsc()) sortAsc.setSelected(true); else sortDesc.setSelected(true);

        // Wipes every saved per-folder sort setting.
        Button clearFolderSortsBtn = new Button(Messages.t("settings.clear_folder_sorts"));
        clearFolderSortsBtn.setOnAction(e -> {
            Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_folder_sorts_confirm"), ButtonType.OK, ButtonType.CANCEL);
            a.setHeaderText(null);
            if (a.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                // Runs on the FX thread as soon as the user confirms, not on OK. Cancelling the
                // settings dialog afterwards does not restore the folder sorts.
                RatingsStore.get().clearAllFolderSort();
                mc.showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
            }
        });

        // Slideshow interval dropdown
        Label slideshowLabel = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowCombo = new ComboBox<>();
        // Only these intervals are offered. A stored interval outside the list, e.g. 7, is shown
        // as 5 and is saved as 5 on OK.
        slideshowCombo.getItems().addAll(3, 5, 10, 30, 60);
        slideshowCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : Messages.t("settings.slideshow_seconds", v); }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentInterval = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowCombo.getItems().contains(currentInterval)) {
            slideshowCombo.setValue(currentInterval);
        } else {
            slideshowCombo.setValue(5);
        }

        // Default video scrub step.
        Label scrubLabel = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubCombo = new ComboBox<>();
        // Scrub steps reuse the slideshow's seconds label. As with the slideshow, an unlisted
        // stored value falls back to 5.
        scrubCombo.getItems().addAll(1, 2, 3, 5, 10, 30);
        scrubCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : Messages.t("settings.slideshow_seconds", v); }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentScrub = AppPreferences.getScrubStepSeconds();
        if (scrubCombo.getItems().contains(currentScrub)) {
            scrubCombo.setValue(currentScrub);
        } else {
            scrubCombo.setValue(5);
        }

        // Format Convert defaults — output format and quality.
        Label convertFormatLabel = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormatCombo = new ComboBox<>();
        convertFormatCombo.getItems().addAll("jpg", "png");
        convertFormatCombo.getItems().add("webp");
        // HEIC output is listed only when HeicDecoder is available. A stored format missing from
        // the list is still set as the value and written back unchanged on OK.
        if (HeicDecoder.isAvailable()) convertFormatCombo.getItems().add("heic");
        convertFormatCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) { return s == null ? "" : s.toUpperCase(); }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormatCombo.setValue(AppPreferences.getConvertFormat());
        Label convertQualityLabel = new Label(Messages.t("settings.convert_quality"));
        // Quality runs from 60 to 100, with major ticks every 10 and nine minor ticks between
        // them, so there is a tick at every integer. Snapping keeps the value whole, and the label
        // truncates with intValue.
        Slider convertQualitySlider = new Slider(60, 100, AppPreferences.getConvertQuality());
        convertQualitySlider.setBlockIncrement(1);
        convertQualitySlider.setMajorTickUnit(10);
        convertQualitySlider.setMinorTickCount(9);
        convertQualitySlider.setSnapToTicks(true);
        convertQualitySlider.setPrefWidth(180);
        Label convertQualityValue = new Label(AppPreferences.getConvertQuality() + "%");
        convertQualityValue.setMinWidth(40);
        convertQualitySlider.valueProperty().addListener((obs, o, n) ->
                convertQualityValue.setText(n.intValue() + "%"));
        convertQualitySlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        Label imageExtLabel = new Label(Messages.t("settings.image_extensions"));
        TextField imageExtField = new TextField(AppPreferences.getAllowedImageExtensions());
        imageExtField.setPrefColumnCount(40);
        Label videoExtLabel = new Label(Messages.t("settings.video_extensions"));
        TextField videoExtField = new TextField(AppPreferences.getAllowedVideoExtensions());
        videoExtField.setPrefColumnCount(40);
        Label extHint = new Label(Messages.t("settings.extensions_hint"));
        extHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button resetExt = new Button(Messages.t("settings.reset_defaults"));
        // Reset only rewrites the two text fields. Nothing is stored until OK, where both fields
        // are trimmed and saved.
        resetExt.setOnAction(e -> {
            imageExtField.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f");
            videoExtField.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
        });

        Label clearCacheLabel = new Label(Messages.t("settings.clear_cache"));
        ComboBox<String> clearCacheCombo = new ComboBox<>();
        String allCaches = Messages.t("settings.clear_cache.all");
        // The first item is the localized "all" label. The rest are literal subtree names that
        // clearCacheSubtree maps to directories.
        clearCacheCombo.getItems().addAll(allCaches, "mobile", "webdav", "sftp", "dropbox", "onedrive", "photos", "thumbs", "embeddings");
        clearCacheCombo.setValue(clearCacheCombo.getItems().get(0));
        Button clearCacheBtn = new Button(Messages.t("settings.clear_cache_btn"));
        clearCacheBtn.setOnAction(e -> {
            String target = clearCacheCombo.getValue();
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_cache_confirm", target), ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(btn -> {
                if (btn != ButtonType.OK) return;
                mc.executor.submit(() -> {
                    // "All" is detected by comparing with the localized label captured above.
                    // Deletion runs on the executor, and the count of deleted files is posted back
                    // to the status bar with the target name.
                    int deleted = target.equals(allCaches) ? clearAllCaches() : clearCacheSubtree(target);
                    Platform.runLater(() ->
                        mc.showStatusMessage(Messages.t("settings.clear_cache_done", deleted, target)));
                });
            });
        });
        HBox clearCacheRow = new HBox(8, clearCacheCombo, clearCacheBtn);

        // Cache size cap (0 = unlimited).
        Label cacheMaxLabel = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxCombo = new ComboBox<>();
        cacheMaxCombo.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer v) {
                if (v == null) return "";
                return v == 0 ? Messages.t("settings.cache_max.unlimited") : Messages.t("settings.cache_max.gb", v);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentCacheMax = AppPreferences.getCacheMaxGB();
        // An unlisted stored cap, e.g. 3 GB, is inserted at the top of the list. It stays
        // selectable and is saved unchanged if left alone.
        if (!cacheMaxCombo.getItems().contains(currentCacheMax)) {
            cacheMaxCombo.getItems().add(0, currentCacheMax);
        }
        cacheMaxCombo.setValue(currentCacheMax);
        // Current cache usage, measured off the FX thread since it walks the cache directory.
        Label cacheCurrentLabel = new Label(Messages.t("settings.cache_current.loading"));
        cacheCurrentLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        mc.executor.submit(() -> {
            // Size uses binary gigabytes with two decimals, e.g. 1,610,612,736 bytes shows as
            // 1.50. The directory walk runs on the executor while the label shows its loading
            // text.
            double gb = CacheEvictor.currentSizeBytes() / (1024.0 * 1024.0 * 1024.0);
            String text = Messages.t("settings.cache_current", String.format("%.2f", gb));
            Platform.runLater(() -> cacheCurrentLabel.setText(text));
        });
        HBox cacheRow = new HBox(8, cacheMaxCombo, cacheCurrentLabel);
        cacheRow.setAlignment(Pos.CENTER_LEFT);

        Label videoSnapFmtLabel = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> videoSnapFmtCombo = new ComboBox<>();
        videoSnapFmtCombo.getItems().addAll("png", "jpg");
        videoSnapFmtCombo.setValue(AppPreferences.getVideoSnapshotFormat());

        // Conflict policy when the destination name is taken.
        Label conflictLabel = new Label(Messages.t("settings.conflict_policy"));
        // conflictKeys and conflictLabels are parallel arrays: index i of one matches index i of
        // the other, here and again when OK maps the choice back. A stored policy matching no key
        // leaves the combo empty, and the check below then selects the first entry, ask.
        String[] conflictKeys = {"ask", "keepBoth", "overwrite", "skip"};
        String[] conflictLabels = {
            Messages.t("settings.conflict_ask"),
            Messages.t("settings.conflict_keep_both"),
            Messages.t("settings.conflict_overwrite"),
            Messages.t("settings.conflict_skip")
        };
        ComboBox<String> conflictCombo = new ComboBox<>();
        conflictCombo.getItems().addAll(conflictLabels);
        String currentPolicy = AppPreferences.getConflictPolicy();
        for (int i = 0; i < conflictKeys.length; i++) {
            if (conflictKeys[i].equals(currentPolicy)) { conflictCombo.setValue(conflictLabels[i]); break; }
        }
        if (conflictCombo.getValue() == null) conflictCombo.setValue(conflictLabels[0]);

        // Delete policy
        Label deletePolicyLabel = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup deletePolicyGroup = new ToggleGroup();
        RadioButton deleteTrashRadio = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton deletePermanentRadio = new RadioButton(Messages.t("settings.delete_permanent"));
        deleteTrashRadio.setToggleGroup(deletePolicyGroup);
        deletePermanentRadio.setToggleGroup(deletePolicyGroup);
        // Read here as a boolean, but saved on OK as the string "permanent" or "trash".
        if (AppPreferences.isPermanentDelete()) deletePermanentRadio.setSelected(true);
        else deleteTrashRadio.setSelected(true);
        HBox deletePolicyRow = new HBox(16, deleteTrashRadio, deletePermanentRadio);

        // Destination folder for mobile imports.
        Label mobileImportLabel = new Label(Messages.t("settings.mobile_import_folder"));
        TextField mobileImportField = new TextField(AppPreferences.getMobileImportDirectory());
        mobileImportField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        mobileImportField.setPrefColumnCount(40);
        Button mobileImportBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        mobileImportBrowse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            String current = mobileImportField.getText();
            // Browse starts in the typed folder if it exists, otherwise in Pictures under home if
            // present, otherwise wherever the chooser defaults.
            if (current != null && !current.isEmpty() && new File(current).isDirectory()) {
                chooser.setInitialDirectory(new File(current));
            } else {
                File pictures = new File(System.getProperty("user.home"), "Pictures");
                if (pictures.isDirectory()) chooser.setInitialDirectory(pictures);
            }
            File picked = chooser.showDialog(dlg.getDialogPane().getScene().getWindow());
            if (picked != null) mobileImportField.setText(picked.getAbsolutePath());
        });
        Button mobileImportClear = new Button(Messages.t("settings.mobile_import_clear"));
        // Clear empties the field, and OK then stores an empty string as the import directory.
        mobileImportClear.setOnAction(e -> mobileImportField.setText(""));
        HBox mobileImportRow = new HBox(8, mobileImportField, mobileImportBrowse, mobileImportClear);
        HBox.setHgrow(mobileImportField, Priority.ALWAYS);

        // --- Language picker ---
        Label languageLabel = new Label(Messages.t("settings.language"));
        ComboBox<String> languageCombo = new ComboBox<>();
        languageCombo.getItems().addAll(Messages.SUPPORTED_LANGS);
        languageCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" : Messages.t("language.name." + code);
            }
            @Override public String fromString(String s) { return s; }
        });
        // The combo is seeded from the active language, not the stored preference, and an
        // unsupported code shows English. OK compares the selection with the same active language
        // to decide whether the language changed.
        String currentLang = Messages.activeLanguage();
        if (Messages.SUPPORTED_LANGS.contains(currentLang)) {
            languageCombo.setValue(currentLang);
        } else {
            languageCombo.setValue("en");
        }

        // Visual theme style.
        Label themeStyleLabel = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> themeStyleCombo = new ComboBox<>();
        // Theme ids are stored as they are; their labels come from settings.theme_style.<id>
        // message keys.
        themeStyleCombo.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
        themeStyleCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" : Messages.t("settings.theme_style." + code);
            }
            @Override public String fromString(String s) { return s; }
        });
        themeStyleCombo.setValue(AppPreferences.getThemeStyle());

        CheckBox darkMode = new CheckBox(Messages.t("settings.dark_mode"));
        darkMode.setSelected(AppPreferences.isDarkMode());
        darkMode.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        // --- Custom crop presets ---
        Label cropSizesLabel = new Label(Messages.t("settings.crop_sizes"));
        TableView<String[]> cropTable = new TableView<>();
        TableColumn<String[], String> colName = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> colW = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> colH = new TableColumn<>(Messages.t("settings.crop_col_height"));
        colName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[0]));
        colW.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[1]));
        colH.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[2]));
        colName.setPrefWidth(260);
        colW.setPrefWidth(110);
        colH.setPrefWidth(110);
        cropTable.getColumns().setAll(List.of(colName, colW, colH));
        cropTable.setPrefHeight(150);
        // Each preset row is a three-element String array {name, width px, height px}, and the
        // columns read indexes 0, 1 and 2.
        cropTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        cropTable.setPlaceholder(new Label(Messages.t("settings.crop_placeholder")));
        Button cropAdd = new Button(Messages.t("common.add"));
        Button cropEdit = new Button(Messages.t("common.edit"));
        Button cropRemove = new Button(Messages.t("common.remove"));
        // Edit and Remove are enabled only while a row is selected.
        cropEdit.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
        cropRemove.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
        // Add and Edit change only this table; the list is persisted on OK. A null result from
        // showCropPresetDialog, from cancel or invalid input, leaves the table unchanged.
        cropAdd.setOnAction(e -> {
            String[] entry = showCropPresetDialog(null);
            if (entry != null) cropTable.getItems().add(entry);
        });
        cropEdit.setOnAction(e -> {
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            if (idx < 0) return;
            String[] existing = cropTable.getItems().get(idx);
            String[] updated = showCropPresetDialog(existing);
            // Edit replaces the row at its own index, so the preset order is kept.
            if (updated != null) cropTable.getItems().set(idx, updated);
        });
        cropRemove.setOnAction(e -> {
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            if (idx >= 0) cropTable.getItems().remove(idx);
        });
        HBox cropButtons = new HBox(8, cropAdd, cropEdit, cropRemove);

        // ── Tab panes ──
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // General tab
        VBox generalBox = new VBox(10, languageLabel, languageCombo, new Separator(),
            startupLabel, startupRow, new Separator(),
            showHidden, showSplash, checkUpdates);
        generalBox.setPadding(new Insets(16));

        // Media filter — which file types the grid shows.
        Label mediaFilterLabel = new Label(Messages.t("settings.media_filter"));
        ToggleGroup mediaFilterGroup = new ToggleGroup();
        RadioButton mfBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton mfImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton mfVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        mfBoth.setToggleGroup(mediaFilterGroup);
        mfImages.setToggleGroup(mediaFilterGroup);
        mfVideos.setToggleGroup(mediaFilterGroup);
        switch (AppPreferences.getMediaFilterMode()) {
            case "images" -> mfImages.setSelected(true);
            case "videos" -> mfVideos.setSelected(true);
            default -> mfBoth.setSelected(true);
        }
        HBox mediaFilterRow = new HBox(16, mfBoth, mfImages, mfVideos);

        // UI text size — a global zoom, applied live.
        Label uiFontLabel = new Label(Messages.t("settings.ui_font_size"));
        // Range is 10 to 24 px. A major tick every 2 plus one minor tick gives a tick per pixel,
        // and snapping keeps the value whole.
        Slider uiFontSlider = new Slider(10, 24, AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontValue = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontValue.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
        // Unlike the other settings, this one is stored and applied on every slider change. The
        // new size shows at once and remains even if the dialog is cancelled.
        uiFontSlider.valueProperty().addListener((obs, o, n) -> {
            int px = n.intValue();
            uiFontValue.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            mc.applyUiFontSize();
        });

        // Network thumbnail generation — both, photos only, or off.
        Label networkThumbsLabel = new Label(Messages.t("settings.network_thumbs.label"));
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsCombo = new ComboBox<>();
        networkThumbsCombo.getItems().addAll(AppPreferences.NetworkThumbnails.BOTH,
                AppPreferences.NetworkThumbnails.PHOTOS_ONLY, AppPreferences.NetworkThumbnails.OFF);
        networkThumbsCombo.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.NetworkThumbnails v) {
                if (v == null) return "";
                return switch (v) {
                    case BOTH -> Messages.t("settings.network_thumbs.both");
                    case PHOTOS_ONLY -> Messages.t("settings.network_thumbs.photos");
                    case OFF -> Messages.t("settings.network_thumbs.off");
                };
            }
            @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        networkThumbsLabel.setTooltip(networkThumbsTip);
        networkThumbsCombo.setTooltip(networkThumbsTip);
        HBox networkThumbsRow = new HBox(8, networkThumbsLabel, networkThumbsCombo);
        networkThumbsRow.setAlignment(Pos.CENTER_LEFT);

        // Display tab: appearance + media filter + grid/viewer + behaviour + slideshow
        VBox displayBox = new VBox(10,
            themeStyleLabel, themeStyleCombo, darkMode,
            new HBox(8, uiFontLabel, uiFontSlider, uiFontValue), new Separator(),
            mediaFilterLabel, mediaFilterRow, new Separator(),
            gridShowFilenames, viewerModeRow, diagnosticRow, showIptcEditor, showExifPanel, stackExpanded, nonDestructiveEdit, dotDotParent, networkThumbsRow, rawFullDecode,
            new Separator(),
            new HBox(8, slideshowLabel, slideshowCombo),
            new HBox(8, scrubLabel, scrubCombo),
            new HBox(8, convertFormatLabel, convertFormatCombo),
            new HBox(8, convertQualityLabel, convertQualitySlider, convertQualityValue),
            new Separator(),
            new HBox(8, defaultSortLabel, defaultSortCombo, sortAsc, sortDesc),
            clearFolderSortsBtn
        );
        displayBox.setPadding(new Insets(16));

        // Files tab: extensions + cache maintenance + snapshot format + conflict
        // policy + delete policy + the mobile import destination
        VBox filesBox = new VBox(10,
            imageExtLabel, imageExtField, videoExtLabel, videoExtField,
            extHint, resetExt, new Separator(),
            cacheMaxLabel, cacheRow,
            clearCacheLabel, clearCacheRow, new Separator(),
            videoSnapFmtLabel, videoSnapFmtCombo, new Separator(),
            conflictLabel, conflictCombo, new Separator(),
            deletePolicyLabel, deletePolicyRow, new Separator(),
            mobileImportLabel, mobileImportRow
        );
        filesBox.setPadding(new Insets(16));

        // Crop tab: custom preset table
        VBox cropBox = new VBox(10, cropSizesLabel, cropTable, cropButtons);
        cropBox.setPadding(new Insets(16));
        VBox.setVgrow(cropTable, Priority.ALWAYS);

        // Playback tab: video mode + subtitle appearance
        VBox playbackBox = new VBox(10, videoModeBox, new Separator(), subtitleBox);
        playbackBox.setPadding(new Insets(16));

        // AI tab: on-device AI toggles, diagnostics, search and detection thresholds.
        CheckBox aiEnabled = new CheckBox(Messages.t("settings.ai.enabled"));
        aiEnabled.setSelected(AppPreferences.isAIEnabled());
        CheckBox neuralEngine = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        neuralEngine.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Evaluated once per open. A machine that cannot use the neural engine keeps the box
        // disabled regardless of the AI toggle.
        boolean silicon = AIService.canUseNeuralEngine();
        neuralEngine.setDisable(!silicon);
        neuralEngine.disableProperty().addListener((obs, was, now) -> { });
        // Disabled while AI is off or the hardware check failed. The binding replaces the earlier
        // setDisable, and the fixed property carries the hardware result into it.
        neuralEngine.disableProperty().bind(aiEnabled.selectedProperty().not()
                .or(new SimpleBooleanProperty(!silicon)));

        // Keep AI results separate (only while AI is enabled).
        CheckBox isolateResults = new CheckBox(Messages.t("settings.ai.isolate_results"));
        isolateResults.setSelected(AppPreferences.isIsolateAiResults());
        isolateResults.setTooltip(new Tooltip(Messages.t("settings.ai.isolate_results_tip")));
        isolateResults.disableProperty().bind(aiEnabled.selectedProperty().not());

        // Graphics summary + self-calibration, shown only on the Apple Intel platform.
        boolean intel = AIService.PLATFORM == AIService.Platform.APPLE_INTEL;
        Separator intelRule = new Separator();
        Label intelHeader = new Label(Messages.t("settings.ai.advanced"));
        intelHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        Label gpus = new Label();
        gpus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        gpus.setWrapText(true);
        // The graphics summary is fetched on the executor. An empty summary leaves the label
        // blank.
        mc.executor.submit(() -> {
            String names = AIService.graphicsSummary();
            if (!names.isEmpty()) Platform.runLater(() ->
                    gpus.setText(Messages.t("settings.ai.graphics", names)));
        });
        Label calStatus = new Label();
        calStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        calStatus.setWrapText(true);
        // Rebuilds the calibration text from AICalibration. A zero third count means untuned.
        // Otherwise the first two counts fill the status template, and each modelStatus entry adds
        // a line: a friendly name for known model files, the raw filename otherwise, then GPU when
        // the second field is "gpu" and CPU for anything else.
        Runnable refreshCal = () -> {
            int[] p = AICalibration.calibratedCounts();
            if (p[2] == 0) { calStatus.setText(Messages.t("settings.ai.tune_untuned")); return; }
            // List which accelerator each model landed on.
            var sb = new StringBuilder(Messages.t("settings.ai.tune_status", p[0], p[1]));
            for (String[] ms : AICalibration.modelStatus()) {
                String label = switch (ms[0]) {
                    case "face_yunet.onnx" -> Messages.t("settings.ai.model.face");
                    case "person_detect.onnx" -> Messages.t("settings.ai.model.person");
                    case "nsfw.onnx" -> Messages.t("settings.ai.model.nsfw");
                    case "eye_state.onnx" -> Messages.t("settings.ai.model.eyes");
                    case "ai-detector.onnx" -> Messages.t("settings.ai.model.aigen");
                    case "clip_image.onnx" -> Messages.t("settings.ai.model.clip");
                    default -> ms[0];
                };
                sb.append("\n   • ").append(label).append(" — ")
                  .append("gpu".equals(ms[1]) ? "GPU" : "CPU");
            }
            calStatus.setText(sb.toString());
        };
        refreshCal.run();
        Button tuneNow = new Button(Messages.t("settings.ai.tune"));
        // Tune is enabled only while AI is on. The listener keeps it in step as the box toggles,
        // and after a run it is re-enabled only if AI is still selected.
        tuneNow.setDisable(!aiEnabled.isSelected());
        aiEnabled.selectedProperty().addListener((o, w, n) -> tuneNow.setDisable(!n));
        tuneNow.setOnAction(e -> {
            tuneNow.setDisable(true);
            calStatus.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                // The status is refreshed, any failure from retuning is then shown, and the
                // button is re-enabled only if AI is still on.
                String failed = null;
                // Any Throwable from retune is turned into text with String.valueOf, and that text
                // replaces the refreshed status.
                try { AICalibration.retune(); } catch (Throwable t) { failed = String.valueOf(t); }
                final String err = failed;
                Platform.runLater(() -> {
                    refreshCal.run();
                    if (err != null) calStatus.setText(err);
                    tuneNow.setDisable(!aiEnabled.isSelected());
                });
            });
        });
        Label intelHint = new Label(Messages.t("settings.ai.tune_hint"));
        intelHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        intelHint.setWrapText(true);
        // Both visible and managed are switched, so on other platforms these nodes take no space
        // in the AI tab.
        for (Node nd : new Node[]{
                intelRule, intelHeader, gpus, calStatus, tuneNow, intelHint}) {
            nd.setVisible(intel);
            nd.setManaged(intel);
        }

        Label platformLabel = new Label(Messages.t("settings.ai.platform",
                AIService.PLATFORM.name()));
        platformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label runtimeStatus = new Label(AIService.statusLine());
        runtimeStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Label modelsDir = new Label(Messages.t("settings.ai.models_dir",
                AIService.MODELS_DIR.getAbsolutePath()));
        modelsDir.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        modelsDir.setWrapText(true);
        Button runTest = new Button(Messages.t("settings.ai.test"));
        // The smoke test runs on the executor. The result alert is shown on the FX thread: an
        // information alert on success, an error alert on failure.
        runTest.setOnAction(e -> mc.executor.submit(() -> {
            boolean ok = AIService.smokeTest();
            String key = ok ? "settings.ai.test_ok" : "settings.ai.test_failed";
            Platform.runLater(() -> {
                Alert a = Dialogs.ownedAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                        Messages.t(key), ButtonType.OK);
                a.setHeaderText(null);
                a.showAndWait();
            });
        }));
        Label aiPrivacy = new Label(Messages.t("settings.ai.privacy_note"));
        aiPrivacy.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        aiPrivacy.setWrapText(true);

        Label clipVariantLabel = new Label(Messages.t("settings.ai.clip_variant"));
        ComboBox<String> clipVariantCombo = new ComboBox<>();
        clipVariantCombo.getItems().addAll("b32", "l14");
        clipVariantCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                if (code == null) return "";
                return "b32".equals(code)
                        ? Messages.t("settings.ai.clip_variant.b32")
                        : Messages.t("settings.ai.clip_variant.l14");
            }
            @Override public String fromString(String s) { return null; }
        });
        clipVariantCombo.setValue(AppPreferences.getClipVariant());
        Label clipDownloadLabel = new Label("");
        clipDownloadLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        Button clipDownloadBtn = new Button(Messages.t("settings.ai.clip_download"));
        clipDownloadBtn.setOnAction(e -> {
            // A null selection falls back to the b32 variant.
            String variant = clipVariantCombo.getValue() != null ? clipVariantCombo.getValue() : "b32";
            clipDownloadBtn.setDisable(true);
            clipDownloadLabel.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    // Progress text uses the same percent-or-megabytes format as model downloads;
                    // the null third argument is passed through as given.
                    CLIPDownloader.download(variant, (filename, done, total) -> {
                        Platform.runLater(() -> {
                            String progress = total > 0
                                    ? String.format("%.0f%%", 100.0 * done / total)
                                    : String.format("%.1f MB", done / (1024.0 * 1024));
                            clipDownloadLabel.setText(Messages.t("settings.ai.clip_download_progress",
                                    filename, progress));
                        });
                    }, null);
                    // New CLIP weights invalidate cached embeddings and the loaded model session.
                    EmbeddingCache.clearAll();
                    CLIPService.reset();
                    // Re-enabling the button, after success or failure, also triggers the listener
                    // attached further down, so the embedding count is re-read after every
                    // download attempt.
                    Platform.runLater(() -> {
                        clipDownloadLabel.setText(Messages.t("settings.ai.clip_download_done"));
                        clipDownloadBtn.setDisable(false);
                    });
                } catch (Throwable ex) {
                    Platform.runLater(() -> {
                        clipDownloadLabel.setText(Messages.t("settings.ai.clip_download_failed", ex.getMessage()));
                        clipDownloadBtn.setDisable(false);
                    });
                }
            });
        });
        HBox clipVariantRow = new HBox(8, clipVariantCombo, clipDownloadBtn);
        clipVariantRow.setAlignment(Pos.CENTER_LEFT);

        // One-click fetch of every missing model, in sequence, after a confirmation
        // listing each model's source and licence.
        Label allModelsLabel = new Label("");
        allModelsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        allModelsLabel.setWrapText(true);
        Button allModelsBtn = new Button(Messages.t("settings.ai.models_download"));
        // Recomputes the missing list on each call. When none are missing it disables the button
        // and says so. Otherwise it sums the catalogued sizes and shows the count and whole
        // megabytes, e.g. models of 10.0 and 25.6 MB show as 36.
        Runnable refreshAllModels = () -> {
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) {
                allModelsLabel.setText(Messages.t("settings.ai.models_all_installed"));
                allModelsBtn.setDisable(true);
            } else {
                long bytes = 0;
                for (ModelDownloader.Entry m : missing) bytes += m.bytes();
                allModelsLabel.setText(Messages.t("settings.ai.models_missing",
                        missing.size(), String.format("%.0f", bytes / (1024.0 * 1024))));
                allModelsBtn.setDisable(false);
            }
        };
        refreshAllModels.run();
        allModelsBtn.setOnAction(e -> {
            // The missing list is re-read at click time. The same list fills the confirmation text
            // and is then downloaded, so what the user approves is exactly what is fetched.
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) return;
            StringBuilder list = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
            for (ModelDownloader.Entry m : missing) {
                list.append("\n\n").append(Messages.t(m.featureKey()))
                    .append("\n   ").append(m.sourcePage())
                    .append("\n   ").append(m.licence()).append(", ")
                    .append(String.format("%.1f MB", m.bytes() / (1024.0 * 1024)));
            }
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, list.toString(), ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            confirm.getDialogPane().setPrefWidth(560);
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            allModelsBtn.setDisable(true);
            mc.executor.submit(() -> {
                int installed = 0;
                // Models download one after another. A failure shows its message and the loop
                // moves on to the next, counting only successes.
                for (ModelDownloader.Entry m : missing) {
                    try {
                        ModelDownloader.download(m, (name, done, total) -> Platform.runLater(() -> {
                            String p = total > 0 ? String.format("%.0f%%", 100.0 * done / total)
                                                 : String.format("%.1f MB", done / (1024.0 * 1024));
                            allModelsLabel.setText(Messages.t("settings.ai.models_progress", name, p));
                        }));
                        installed++;
                    } catch (Throwable ex) {
                        String msg = ex.getMessage();
                        Platform.runLater(() -> allModelsLabel.setText(
                                Messages.t("settings.ai.models_failed", m.filename(), msg)));
                    }
                }
                final int done = installed;
                Platform.runLater(() -> {
                    // The label text is saved before refreshAllModels overwrites it. When nothing
                    // installed, the last progress or failure message is put back; with at least
                    // one success the done count is shown.
                    String shown = allModelsLabel.getText();
                    refreshAllModels.run();
                    allModelsLabel.setText(done > 0 ? Messages.t("settings.ai.models_done", done) : shown);
                });
            });
        });
        HBox allModelsRow = new HBox(8, allModelsBtn);
        allModelsRow.setAlignment(Pos.CENTER_LEFT);

        // Cosine-similarity threshold for AI Phrase Search
        Label clipThresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
        // The threshold is stored as a whole percent from 5 to 50 and shown as a fraction of the
        // rounded value, e.g. 22.4 shows 0.22, matching what OK saves.
        Slider clipThresholdSlider = new Slider(5, 50, AppPreferences.getClipSimilarityThresholdPct());
        clipThresholdSlider.setShowTickLabels(true);
        clipThresholdSlider.setShowTickMarks(true);
        clipThresholdSlider.setMajorTickUnit(5);
        clipThresholdSlider.setMinorTickCount(4);
        clipThresholdSlider.setSnapToTicks(false);
        clipThresholdSlider.setPrefWidth(280);
        Label clipThresholdValueLabel = new Label(String.format("%.2f",
                AppPreferences.getClipSimilarityThresholdPct() / 100.0));
        clipThresholdValueLabel.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo';");
        clipThresholdSlider.valueProperty().addListener((obs, old, v) ->
            clipThresholdValueLabel.setText(String.format("%.2f", Math.round(v.doubleValue()) / 100.0)));
        HBox clipThresholdRow = new HBox(8, clipThresholdSlider, clipThresholdValueLabel);
        clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

        // User-defined AI phrase badges.
        CheckBox phraseBadgesEnabled = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesEnabled.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phraseBadgesField = new TextField(AppPreferences.getSemanticBadgePrompts());
        phraseBadgesField.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phraseBadgesField.setPrefWidth(360);
        // The prompts field is editable only while phrase badges are on, but its text is saved on
        // OK either way.
        phraseBadgesField.disableProperty().bind(phraseBadgesEnabled.selectedProperty().not());
        Label phraseBadgesHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phraseBadgesHint.setWrapText(true);
        phraseBadgesHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // How many images are already embedded, and the size of that index on disk.
        Label clipIndexLabel = new Label("");
        clipIndexLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Reads the embedding count and on-disk size on the FX thread. It runs once at open and
        // again each time the CLIP download button is re-enabled.
        Runnable refreshIndexLabel = () -> {
            int n = EmbeddingCache.countOnDisk();
            long bytes = EmbeddingCache.sizeOnDiskBytes();
            clipIndexLabel.setText(Messages.t("settings.ai.clip_indexed", n,
                    MainController.formatBytes(bytes)));
        };
        refreshIndexLabel.run();
        // The count is read again once a download finishes and the button is re-enabled.
        clipDownloadBtn.disableProperty().addListener((o, was, now) -> { if (!now) refreshIndexLabel.run(); });

        // Master detection toggle + the detection thresholds.
        CheckBox aiDetectionEnabledCheck = new CheckBox(Messages.t("settings.ai.detection_enabled"));
        aiDetectionEnabledCheck.setSelected(AppPreferences.isAiDetectionEnabled());
        aiDetectionEnabledCheck.setTooltip(new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));
        Label detectionSubhead = new Label(Messages.t("settings.ai.thresholds_header"));
        detectionSubhead.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");
        // Each detection threshold is stored as a whole percent and edited on a 0 to 100 slider
        // from thresholdSliderFor.
        Slider nsfwSlider = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        Slider closedEyeSlider = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        Slider faceConfSlider = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        Slider personConfSlider = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        Slider aiImageSlider = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
        Slider faceMatchSlider = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        VBox detectionThresholds = new VBox(8,
            detectionSubhead,
            thresholdRow("settings.ai.threshold_nsfw", "settings.ai.threshold_nsfw_tooltip", nsfwSlider),
            thresholdRow("settings.ai.threshold_closed_eye", "settings.ai.threshold_closed_eye_tooltip", closedEyeSlider),
            thresholdRow("settings.ai.threshold_face_conf", "settings.ai.threshold_face_conf_tooltip", faceConfSlider),
            thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip", personConfSlider),
            thresholdRow("settings.ai.threshold_person_match", "settings.ai.threshold_person_match_tooltip", faceMatchSlider),
            thresholdRow("settings.ai.threshold_ai_image", "settings.ai.threshold_ai_image_tooltip", aiImageSlider));
        Button thresholdsReset = new Button(Messages.t("settings.ai.thresholds_reset"));
        thresholdsReset.setOnAction(e -> {
            // Moves only the sliders: nsfw and closed eye to 50, face confidence to 30, person
            // confidence to 25, face match to 35, and AI image to 85. Nothing is stored until OK.
            nsfwSlider.setValue(50); closedEyeSlider.setValue(50); faceConfSlider.setValue(30);
            personConfSlider.setValue(25); faceMatchSlider.setValue(35); aiImageSlider.setValue(85);
        });
        detectionThresholds.getChildren().add(thresholdsReset);
        // Note about the AI-generated-image detector.
        Label detectorHint = new Label(Messages.t("settings.ai.detector_hint"));
        detectorHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
        detectorHint.setWrapText(true);

        // The APPLE_INTEL-only nodes are added on every platform; elsewhere they stay hidden and
        // unmanaged, so they take no room.
        VBox aiBox = new VBox(10,
            aiEnabled, neuralEngine, isolateResults, new Separator(),
            platformLabel, runtimeStatus, runTest, new Separator(),
            clipThresholdLabel, clipThresholdRow,
            clipIndexLabel,
            phraseBadgesEnabled, phraseBadgesField, phraseBadgesHint, new Separator(),
            aiDetectionEnabledCheck, detectorHint, new Separator(),
            detectionThresholds,
            intelRule, intelHeader, gpus, calStatus, tuneNow, intelHint, new Separator(),
            aiPrivacy
        );
        aiBox.setPadding(new Insets(16));

        // --- Plugins: management of the semantic-search model and the per-feature models ---
        // Each model is one row: a status dot (filled = installed, hollow =
        // missing), the feature it serves, and download/update/install/delete
        // actions as they apply.
        Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
        pluginsIntro.setWrapText(true);
        pluginsIntro.setStyle("-fx-text-fill: #bbb;");
        Label semanticHeader = new Label(Messages.t("settings.plugins.semantic"));
        semanticHeader.setStyle("-fx-font-weight: bold;");
        Label aiHeader = new Label(Messages.t("settings.plugins.face"));
        aiHeader.setStyle("-fx-font-weight: bold;");
        Label detHeader = new Label(Messages.t("settings.plugins.detector"));
        detHeader.setStyle("-fx-font-weight: bold;");
        Label manualNote = new Label(Messages.t("settings.plugins.manual"));
        manualNote.setWrapText(true);
        manualNote.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // The model rows rebuild on demand — after a download/install/delete
        // and on tab open — because rows capture their file's presence by value.
        VBox modelRows = new VBox(6);
        // An anonymous class rather than a lambda, so run() can pass itself as each row's refresh
        // callback; a lambda cannot refer to itself. Each run clears the box and builds one row
        // per CATALOG entry.
        Runnable refreshModels = new Runnable() {
            @Override public void run() {
                modelRows.getChildren().clear();
                for (ModelDownloader.Entry m : ModelDownloader.CATALOG)
                    modelRows.getChildren().add(buildPluginRow(m, dlg, this));
            }
        };
        refreshModels.run();
        Button revealModels = new Button(Messages.t("settings.plugins.reveal"));
        revealModels.setOnAction(e -> {
            // mkdirs creates the models folder before opening it, so there is a folder to show
            // even before any model is installed.
            AIService.MODELS_DIR.mkdirs();
            SystemFiles.open(AIService.MODELS_DIR);
        });
        Button refreshModelsBtn = new Button(Messages.t("settings.plugins.refresh"));
        refreshModelsBtn.setOnAction(e -> refreshModels.run());
        Label modelsHeader = new Label(Messages.t("settings.plugins.models"));
        modelsHeader.setStyle("-fx-font-weight: bold;");
        HBox modelsButtons = new HBox(8, revealModels, refreshModelsBtn, allModelsBtn);
        modelsButtons.setAlignment(Pos.CENTER_LEFT);

        Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // Selection-changed fires on both select and deselect. Only selection rebuilds the rows,
        // which picks up files added outside the dialog.
        pluginsTab.setOnSelectionChanged(e -> {
            if (pluginsTab.isSelected()) refreshModels.run();
        });
        VBox pluginsBox = new VBox(10, pluginsIntro, modelsDir,
            modelsButtons,
            new Separator(), semanticHeader, clipVariantLabel, clipVariantRow, clipDownloadLabel,
            new Separator(), modelsHeader, modelRows, allModelsLabel,
            manualNote);
        pluginsBox.setPadding(new Insets(16));

        // pluginsTab was created earlier so its selection handler could be attached. The other
        // tabs are wrapped in scroll panes as they are created, and the plugins content is set
        // just below.
        tabs.getTabs().addAll(
            new Tab(Messages.t("settings.tab.general"), scrollableTab(generalBox)),
            new Tab(Messages.t("settings.tab.display"), scrollableTab(displayBox)),
            new Tab(Messages.t("settings.tab.files"), scrollableTab(filesBox)),
            new Tab(Messages.t("settings.tab.crop"), scrollableTab(cropBox)),
            new Tab(Messages.t("settings.tab.playback"), scrollableTab(playbackBox)),
            new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox)),
            pluginsTab
        );
        pluginsTab.setContent(scrollableTab(pluginsBox));
        // This preferred size sets the dialog's starting size; denser tabs scroll inside it.
        tabs.setPrefSize(620, 600);

        dlg.getDialogPane().setContent(tabs);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Only OK applies changes. Cancel or closing the window skips every setter below.
        dlg.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // Values used for change detection are read before their setters run; read
                // afterwards, they would always equal the new value and no refresh would happen.
                boolean prevShowHidden = AppPreferences.isShowHidden();
                AppPreferences.setShowHidden(showHidden.isSelected());
                AppPreferences.setAllowedImageExtensions(imageExtField.getText().trim());
                AppPreferences.setAllowedVideoExtensions(videoExtField.getText().trim());
                AppPreferences.setMediaFilterMode(mfImages.isSelected() ? "images"
                        : mfVideos.isSelected() ? "videos"
                        : "both");
                // AI toggles.
                AppPreferences.setAIEnabled(aiEnabled.isSelected());
                AppPreferences.setAIUseNeuralEngine(neuralEngine.isSelected());
                AppPreferences.setIsolateAiResults(isolateResults.isSelected());
                // Called after the three AI toggles are stored, so the new values are already in
                // preferences when it runs.
                AICalibration.maybeAutoCalibrate();
                // Detection toggle — flipping it re-runs the grid filter so
                // affected items drop/return immediately.
                boolean prevDetection = AppPreferences.isAiDetectionEnabled();
                boolean nextDetection = aiDetectionEnabledCheck.isSelected();
                // Only an actual change stores the flag and refilters both grids. The optional
                // visibility hook runs first when the controller has set one.
                if (nextDetection != prevDetection) {
                    AppPreferences.setAiDetectionEnabled(nextDetection);
                    if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
                    mc.filter.applyGridFilter(mc.pane1);
                    mc.filter.applyGridFilter(mc.pane2);
                }
                // Network thumbnail level — reload the panes in place when it changes.
                var prevNetworkThumbs = AppPreferences.getNetworkThumbnails();
                var nextNetworkThumbs = networkThumbsCombo.getValue();
                // A null combo value leaves the setting alone. A change reloads the first pane,
                // and the second only while split grid is on and the pane exists.
                if (nextNetworkThumbs != null && nextNetworkThumbs != prevNetworkThumbs) {
                    AppPreferences.setNetworkThumbnails(nextNetworkThumbs);
                    mc.reloadPaneInPlace(mc.pane1);
                    if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
                }
                AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwSlider.getValue()));
                AppPreferences.setClosedEyeThresholdPct((int) Math.round(closedEyeSlider.getValue()));
                AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
                AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
                AppPreferences.setFaceMatchThresholdPct((int) Math.round(faceMatchSlider.getValue()));
                AppPreferences.setAiImageThresholdPct((int) Math.round(aiImageSlider.getValue()));
                // The live match threshold is read back from preferences as a fraction, e.g. 35
                // becomes 0.35f.
                mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;
                AppPreferences.setClipSimilarityThresholdPct((int) Math.round(clipThresholdSlider.getValue()));
                AppPreferences.setSemanticBadgesEnabled(phraseBadgesEnabled.isSelected());
                AppPreferences.setSemanticBadgePrompts(phraseBadgesField.getText());
                // The badge cache is cleared on every OK, whether or not the badge settings
                // changed.
                SemanticBadges.clear();
                String newClipVariant = clipVariantCombo.getValue();
                // Only a different variant clears embeddings and resets CLIP. Saving the same
                // variant keeps the existing cache.
                if (newClipVariant != null && !newClipVariant.equals(AppPreferences.getClipVariant())) {
                    AppPreferences.setClipVariant(newClipVariant);
                    // Switching CLIP weights invalidates the embedding cache + loaded session.
                    EmbeddingCache.clearAll();
                    CLIPService.reset();
                }
                Integer cacheMaxValue = cacheMaxCombo.getValue();
                // A null cap falls back to 10 GB.
                int nextCacheMax = cacheMaxValue != null ? cacheMaxValue : 10;
                int prevCacheMax = AppPreferences.getCacheMaxGB();
                AppPreferences.setCacheMaxGB(nextCacheMax);
                // Trim the cache in the background only when the cap was tightened.
                if (nextCacheMax > 0 && (prevCacheMax == 0 || nextCacheMax < prevCacheMax)) {
                    CacheEvictor.enforceCapAsync();
                }
                AppPreferences.setStartupFolder(startupHome.isSelected() ? "home" : "last");
                AppPreferences.setShowSplash(showSplash.isSelected());
                AppPreferences.setMobileImportDirectory(mobileImportField.getText().trim());
                boolean prevGridFilenames = AppPreferences.isGridShowFilenames();
                AppPreferences.setGridShowFilenames(gridShowFilenames.isSelected());
                AppPreferences.setCheckUpdates(checkUpdates.isSelected());
                AppPreferences.setDiagnosticLog(diagnosticLog.isSelected());
                if (viewerModeCombo.getValue() != null) {
                    AppPreferences.setViewerOpenMode(viewerModeCombo.getValue());
                }
                AppPreferences.setRawFullDecode(rawFullDecode.isSelected());
                // IPTC editor panel visibility (toggled live, feature-gated).
                boolean iptcOn = showIptcEditor.isSelected();
                // The feature gate is checked again at save time. A ticked box without the gate is
                // unticked and stored as off.
                if (iptcOn && !FeatureGate.iptcEditor()) {
                    showIptcEditor.setSelected(false);
                    iptcOn = false;
                }
                AppPreferences.setShowIptcEditor(iptcOn);
                // The panel follows at once when the controller has created it. Managed is toggled
                // with visible, so a hidden panel frees its space.
                if (mc.iptcEditorPane != null) {
                    mc.iptcEditorPane.setVisible(iptcOn);
                    mc.iptcEditorPane.setManaged(iptcOn);
                }
                // Camera-metadata (EXIF) panel visibility (toggled live).
                boolean exifOn = showExifPanel.isSelected();
                AppPreferences.setShowExifPanel(exifOn);
                if (mc.exifPanel != null) {
                    mc.exifPanel.setVisible(exifOn);
                    mc.exifPanel.setManaged(exifOn);
                }
                // Stored as "software", as "metal", or as "hardware" for the hardware radio or no
                // selection.
                String videoModeValue = videoModeSoftware.isSelected() ? "software"
                        : videoModeMetal.isSelected() ? "metal"
                        : "hardware";
                AppPreferences.setVideoMode(videoModeValue);
                AppPreferences.setSubtitleFontFamily(subtitleFont.getValue());
                AppPreferences.setSubtitleFontSize((int) Math.round(subtitleSize.getValue()));
                // Colours are stored as #RRGGBB text through colorToHex, dropping the picker's
                // opacity.
                AppPreferences.setSubtitleTextColor(colorToHex.apply(subtitleTextColor.getValue()));
                AppPreferences.setSubtitleBannerEnabled(subtitleBannerEnabled.isSelected());
                AppPreferences.setSubtitleBannerColor(colorToHex.apply(subtitleBannerColor.getValue()));
                AppPreferences.setSubtitleBannerOpacity((int) Math.round(subtitleBannerOpacity.getValue()));
                AppPreferences.setStackDefaultExpanded(stackExpanded.isSelected());
                AppPreferences.setNonDestructiveEdit(nonDestructiveEdit.isSelected());
                boolean prevDotDotParent = AppPreferences.isUseDotDotParent();
                AppPreferences.setUseDotDotParent(dotDotParent.isSelected());
                Integer slideshowValue = slideshowCombo.getValue();
                // A null combo value skips its setter, so the stored setting is kept.
                if (slideshowValue != null) AppPreferences.setSlideshowIntervalSeconds(slideshowValue);
                if (convertFormatCombo.getValue() != null) {
                    AppPreferences.setConvertFormat(convertFormatCombo.getValue());
                }
                AppPreferences.setConvertQuality((int) Math.round(convertQualitySlider.getValue()));
                Integer scrubValue = scrubCombo.getValue();
                if (scrubValue != null) AppPreferences.setScrubStepSeconds(scrubValue);
                SortField nextDefaultSortField = defaultSortCombo.getValue();
                if (nextDefaultSortField != null) AppPreferences.setDefaultSortField(nextDefaultSortField.name());
                AppPreferences.setDefaultSortAsc(sortAsc.isSelected());
                AppPreferences.setVideoSnapshotFormat(videoSnapFmtCombo.getValue());
                // Resolve conflict policy back to key
                String newPolicy = "ask";
                // Maps the displayed label back to its key by index, and no match keeps "ask". If
                // two translated labels were identical, the first key would win.
                for (int i = 0; i < conflictLabels.length; i++) {
                    if (conflictLabels[i].equals(conflictCombo.getValue())) { newPolicy = conflictKeys[i]; break; }
                }
                AppPreferences.setConflictPolicy(newPolicy);
                AppPreferences.setDeletePolicy(deletePermanentRadio.isSelected() ? "permanent" : "trash");

                // Save custom crop presets
                AppPreferences.setCropCustomPresets(new ArrayList<>(cropTable.getItems()));

                // Theme and dark mode are each stored only when changed, and the three ThemeUtil
                // calls run once if either changed. The order is the user-agent stylesheet first,
                // then the main scene, then every other open window.
                String prevTheme = AppPreferences.getThemeStyle();
                String newTheme = themeStyleCombo.getValue();
                boolean themeChanged = newTheme != null && !newTheme.equals(prevTheme);
                if (themeChanged) AppPreferences.setThemeStyle(newTheme);
                boolean prevDark = AppPreferences.isDarkMode();
                boolean newDark = darkMode.isSelected();
                boolean darkChanged = newDark != prevDark;
                if (darkChanged) AppPreferences.setDarkMode(newDark);
                if (themeChanged || darkChanged) {
                    ThemeUtil.applyUserAgent();
                    ThemeUtil.apply(mc.scene);
                    ThemeUtil.refreshAllOpenWindows();
                }

                // Language: saved and applied only when it changed.
                String newLang = languageCombo.getValue();
                // Compared with the active language. On a change both the stored preference and
                // the active Messages language are updated.
                String prevLang = Messages.activeLanguage();
                boolean langChanged = newLang != null && !newLang.equals(prevLang);
                if (langChanged) {
                    AppPreferences.setLanguage(newLang);
                    Messages.setLanguage(newLang);
                }

                // Re-filter grids in case extensions/hidden-files changed
                mc.filter.applyGridFilter(mc.pane1);
                mc.filter.applyGridFilter(mc.pane2);
                // Only reload from disk when the language didn't change — a
                // language change offers a restart below instead.
                if (mc.currentLocalDir != null && !langChanged) {
                    // Re-reads the current local folder from disk. This is skipped when the
                    // language changed, because that path ends with a restart offer instead.
                    mc.openLocalDirectory(mc.currentLocalDir);
                }
                if (prevShowHidden != AppPreferences.isShowHidden()) {
                    // Only a change to the hidden-files setting rebuilds the folder tree.
                    mc.tree.rebuildFolderTree();
                }
                if (prevGridFilenames != AppPreferences.isGridShowFilenames()) {
                    mc.applyViewMode(mc.pane1);
                    mc.applyViewMode(mc.pane2);
                }
                if (prevDotDotParent != AppPreferences.isUseDotDotParent()) {
                    // The ".." row depends on the setting — re-apply the view and refresh the tables.
                    mc.applyViewMode(mc.pane1);
                    mc.applyViewMode(mc.pane2);
                    // A pane's table may be null. Existing tables are refreshed so the ".." row
                    // appears or disappears without reopening the folder.
                    if (mc.pane1.table() != null) {
                        mc.pane1.table().refresh();
                    }
                    if (mc.pane2.table() != null) {
                        mc.pane2.table().refresh();
                    }
                }
                // Offer to relaunch into the new language.
                if (langChanged) {
                    // Runs last, after every setting is stored and views refreshed.
                    mc.offerRestart();
                }
            }
        });
    }

    /** Modal to add or edit a custom crop preset. Returns {name, widthPx, heightPx}, or null if cancelled or invalid. When initial != null the fields are pre-filled. Physical units (pt/in/cm/mm) are converted to pixels with the entered DPI. */
    String[] showCropPresetDialog(String[] initial) {
        Dialog<String[]> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t(initial == null ? "crop.add_size_title" : "crop.edit_size_title"));
        dlg.setHeaderText(Messages.t(initial == null ? "crop.add_size_header" : "crop.edit_size_header"));

        // When initial is given its three entries prefill the fields. Width and height are stored
        // as pixel strings, which matches the px unit selected below.
        TextField nameField = new TextField(initial == null ? "" : initial[0]);
        TextField widthField = new TextField(initial == null ? "" : initial[1]);
        TextField heightField = new TextField(initial == null ? "" : initial[2]);
        nameField.setPromptText(Messages.t("crop.name_prompt"));
        widthField.setPromptText(Messages.t("crop.width_prompt"));
        heightField.setPromptText(Messages.t("crop.height_prompt"));

        ComboBox<String> unitCombo = new ComboBox<>();
        unitCombo.getItems().addAll("px", "pt", "in", "cm", "mm");
        unitCombo.setValue("px");
        // DPI defaults to 300 and is parsed only for physical units.
        TextField dpiField = new TextField("300");
        Label dpiLabel = new Label(Messages.t("label.dpi"));
        // DPI only matters for a physical-units conversion — hidden while in px.
        dpiLabel.visibleProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        dpiLabel.managedProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        dpiField.visibleProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));
        dpiField.managedProperty().bind(unitCombo.valueProperty().isNotEqualTo("px"));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(new Label(Messages.t("label.name")), 0, 0);
        grid.add(nameField, 1, 0, 3, 1);
        grid.add(new Label(Messages.t("label.width")), 0, 1);
        grid.add(widthField, 1, 1);
        grid.add(new Label(Messages.t("label.height")), 0, 2);
        grid.add(heightField, 1, 2);
        grid.add(new Label(Messages.t("label.unit")), 0, 3);
        grid.add(unitCombo, 1, 3);
        grid.add(dpiLabel, 2, 3);
        grid.add(dpiField, 3, 3);
        grid.setPadding(new Insets(12));
        dlg.getDialogPane().setContent(grid);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Returns null for Cancel, an empty name, unparseable or non-positive sizes, non-positive
        // DPI, or a result under 1 px. Units convert through inches: 72 pt, 2.54 cm or 25.4 mm
        // each make 1 in. For example, 10 cm at 300 DPI is 3.937 in times 300, which is 1181.1,
        // rounded to 1181 px.
        dlg.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            String name = nameField.getText() == null ? "" : nameField.getText().trim();
            if (name.isEmpty()) return null;
            try {
                double w = Double.parseDouble(widthField.getText().trim());
                double h = Double.parseDouble(heightField.getText().trim());
                // Zero and negative sizes are rejected before any unit conversion.
                if (w <= 0 || h <= 0) return null;
                String unit = unitCombo.getValue();
                int widthPx, heightPx;
                if ("px".equals(unit)) {
                    widthPx = (int) Math.round(w);
                    heightPx = (int) Math.round(h);
                } else { // Physical units — converted to inches, then to pixels at the DPI.
                    double dpi = Double.parseDouble(dpiField.getText().trim());
                    if (dpi <= 0) return null;
                    double wIn, hIn;
                    switch (unit) {
                        case "pt" -> { wIn = w / 72.0; hIn = h / 72.0; }
                        case "in" -> { wIn = w; hIn = h; }
                        case "cm" -> { wIn = w / 2.54; hIn = h / 2.54; }
                        case "mm" -> { wIn = w / 25.4; hIn = h / 25.4; }
                        default -> { return null; }
                    }
                    widthPx = (int) Math.round(wIn * dpi);
                    heightPx = (int) Math.round(hIn * dpi);
                }
                // Small physical sizes can round to zero and are rejected, e.g. 0.001 in at 300
                // DPI is 0.3 px, which rounds to 0.
                if (widthPx < 1 || heightPx < 1) return null;
                return new String[]{name, String.valueOf(widthPx), String.valueOf(heightPx)};
            } catch (NumberFormatException ex) {
                // A non-numeric width, height or DPI closes the dialog with no preset rather than
                // an error message.
                return null;
            }
        });

        // The converter's null becomes an empty Optional, which is returned here as null.
        return dlg.showAndWait().orElse(null);
    }

    /** Wraps a settings tab's content in a ScrollPane so dense tabs scroll on small windows. */
    ScrollPane scrollableTab(Region content) {
        ScrollPane sp = new ScrollPane(content);
        // Fitting to width with the horizontal bar disabled makes content reflow to the dialog
        // width and scroll only vertically.
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    /**
     * Deletes one cache area by name and returns how many files were removed. "embeddings" is
     * cleared through EmbeddingCache and "thumbs" maps to the thumbs folder. Any other name
     * becomes a subfolder of the cache directory under home, e.g. "sftp" gives
     * .cullstack/cache/sftp.
     */
    int clearCacheSubtree(String target) {
        // The embedding store is cleared through its own cache class.
        if ("embeddings".equals(target)) return EmbeddingCache.clearAll();
        File dir;
        if ("thumbs".equals(target)) {
            // Grid thumbnails live in their own directory.
            dir = new File(System.getProperty("user.home"), ".cullstack/thumbs");
        } else {
            dir = new File(System.getProperty("user.home"), ".cullstack/cache/" + target);
        }
        return FileActions.deleteFilesUnder(dir);
    }

    /** Wipe every source's local cache (~/.cullstack/cache/{webdav,sftp,dropbox,onedrive,mobile,photos}), the grid thumbnails (~/.cullstack/thumbs) and the embedding store, then drop the persisted per-folder face counts. Returns total files deleted. */
    int clearAllCaches() {
        int total = 0;
        // Eight targets, which include thumbs and embeddings through clearCacheSubtree. Face
        // counts are cleared afterwards but not added to the returned total.
        for (String d : new String[]{"webdav", "sftp", "dropbox", "onedrive", "mobile", "photos", "thumbs", "embeddings"}) {
            total += clearCacheSubtree(d);
        }
        FaceCountCache.clearAll();
        return total;
    }

    /** Builds a 0–100 slider for a percent-stored AI detection threshold. */
    Slider thresholdSliderFor(int valuePct) {
        // The 0 to 100 range matches the percent storage. Major ticks every 10 with one minor tick
        // put a mark every 5. Values are not snapped, so OK rounds them when saving.
        Slider s = new Slider(0, 100, valuePct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** One "label · slider · value" row for the detection-threshold block. */
    HBox thresholdRow(String labelKey, String tooltipKey, Slider slider) {
        Label nameLabel = new Label(Messages.t(labelKey));
        nameLabel.setMinWidth(180);
        nameLabel.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // Shows the slider's percent as a two-decimal fraction and follows later changes, rounding
        // first, e.g. 34.6 shows 0.35.
        Label valueLabel = new Label(String.format("%.2f", slider.getValue() / 100.0));
        valueLabel.setStyle("-fx-text-fill: #aaa; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        slider.valueProperty().addListener((obs, old, v) ->
                valueLabel.setText(String.format("%.2f", Math.round(v.doubleValue()) / 100.0)));
        HBox row = new HBox(8, nameLabel, slider, valueLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // --- Diagnostic report -------------------------------------------------
    // A support zip: the current and previous log plus a short machine summary.
    private boolean writeDiagnosticReport(File dest) {
        // Writes straight into dest. Any exception while creating or filling the zip is caught and
        // reported as false.
        try {
            File logDir = new File(System.getProperty("user.home"), ".cullstack/logs");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
                // The current and previous logs are added under their own names, and either is
                // skipped if absent, so the zip may hold only about.txt.
                for (String name : new String[]{"cullstack.log", "cullstack-prev.log"}) {
                    File f = new File(logDir, name);
                    if (!f.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(name));
                    // Streams the log file's bytes into the open zip entry, which closeEntry then
                    // finishes.
                    Files.copy(f.toPath(), zip);
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry("about.txt"));
                // The summary text is encoded as UTF-8 before writing.
                zip.write(machineSummary().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plain text for about.txt with the release line, OS name, version and architecture, Java
     * version and vendor, and core count. It also lists the maximum heap in whole MB by integer
     * division (4,294,967,296 bytes gives 4096), the active language and whether the diagnostic
     * log preference is on.
     */
    private static String machineSummary() {
        Runtime rt = Runtime.getRuntime();
        return "Cullstack 2026.0.13 (released " + Cullstack.BUILD_RELEASED + ")\n"
                + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "Cores: " + rt.availableProcessors() + ", max heap: "
                + (rt.maxMemory() / (1024 * 1024)) + " MB\n"
                + "Language: " + Messages.activeLanguage() + "\n"
                + "Diagnostic log: " + (AppPreferences.isDiagnosticLog() ? "on" : "off") + "\n";
    }
}
