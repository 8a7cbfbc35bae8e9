/*
 * Builds the Settings dialog: open() reads every preference from AppPreferences into a control,
 * lays the controls out on seven scrollable tabs, blocks in showAndWait, and writes the values
 * back only when the dialog closes with OK. Some controls act at once while the dialog is open:
 * the UI font slider, cache clears, folder-sort wiping, the master-password toggle and plug-in
 * downloads, installs and deletes. Cancel does not undo those. Slow work such as downloads, disk
 * walks and calibration is sent to the controller's executor, and results come back to the FX
 * thread through Platform.runLater. After saving, open() triggers live re-applies through the
 * MainController: grid filters, view modes, theme, panels and a restart prompt when the language
 * changes. The remaining methods build plug-in rows, the crop-size sub-dialog, cache sweeps, the
 * offline-folder list, threshold sliders and a diagnostic zip.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.Cullstack;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.HeicDecoder;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.MasterPassword;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.SemanticBadges;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FilePicker;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.ui.MasterPasswordDialog;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.ui.ModelPrompt;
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
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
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
import javafx.util.StringConverter;

/**
 * The Settings window and its plug-in rows.
 *
 * <p>Builds the owned Settings dialog (tabs onto the shared
 * {@link AppPreferences} store) plus the in-place plug-in download rows it
 * embeds. Preferences are persisted when the dialog is closed with OK.
 * Package-private; all state is reached through the single
 * {@link MainController} reference.</p>
 */
final class SettingsDialog {

    /**
     * Shared controller. It supplies the background executor, the two grid panes, the filter,
     * status and info messages, and the live re-apply hooks that open() calls after OK.
     */
    private final MainController mc;

    /**
     * Holds the controller reference only; nothing is built until open() or a helper is called.
     */
    SettingsDialog(MainController mc) { this.mc = mc; }

    // ---- Plug-ins ------------------------------------------------------------

    /**
     * One row of the in-app plug-in manager: installed state, size, the
     * download/update/get/install/delete actions, and drag-and-drop.
     * {@code refresh} rebuilds the whole plug-in list after any change.
     */
    HBox buildPluginRow(ModelDownloader.Entry entry, Dialog<?> dlg, Runnable refresh) {
        // Installed state decides which buttons appear. An installed row gets Delete, plus Update
        // when one is available. A row that is not installed gets Download when the entry is
        // fetchable, Get when it has a page URL, and Install in every case.
        boolean have = entry.installed();
        Label plug = new Label(have ? "●" : "○");
        plug.setStyle("-fx-font-size: 1.1em; -fx-text-fill: " + (have ? "#52c873" : "#777") + ";");
        plug.setMinWidth(16);
        Label tag = new Label(Messages.t(entry.featureKey()));
        tag.setStyle("-fx-font-weight: bold;");
        // Subtitle text is "filename · licence", with the file size appended when installed. When
        // the entry is not installed and cannot be fetched but has a manual-reason key, that
        // translated reason is appended instead. The label is later reused for progress and error
        // text.
        String detail = entry.filename() + "  ·  " + entry.licence();
        if (have) {
            detail += "  ·  " + MainController.formatBytes(entry.target().length());
        } else if (!entry.fetchable() && entry.manualReasonKey() != null) {
            detail += "  ·  " + Messages.t(entry.manualReasonKey());
        }
        Label meta = new Label(detail);
        meta.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        VBox texts = new VBox(1, tag, meta);

        // Spacer with ALWAYS horizontal grow, so the action buttons added after it are pushed to
        // the right edge of the row.
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        HBox row = new HBox(8, plug, texts, grow);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 8, 6, 8));
        // Kept as a separate string because the drag handlers add a coloured border on hover and
        // restore exactly this style when the drag leaves or drops.
        String baseStyle = "-fx-background-radius: 6; -fx-border-radius: 6;"
                + " -fx-border-color: -cs-border; -fx-border-width: 1;";
        row.setStyle(baseStyle);

        // Shared by Download and Update. It disables the clicked button and runs the download on
        // the executor. Progress callbacks update the subtitle on the FX thread. On success the
        // button is left disabled, because refresh rebuilds every row and this one is replaced. On
        // failure the error is shown in red and the button is enabled again so the user can retry.
        Consumer<Button> runDownload = btn -> {
            btn.setDisable(true);
            meta.setText(Messages.t("settings.ai.models_progress", entry.filename(), "0%"));
            mc.executor.submit(() -> {
                try {
                    // Progress is a whole percent when the total is known: 50 MiB of 200 MiB gives
                    // "25%". When total is zero or less it falls back to megabytes downloaded:
                    // 3,145,728 bytes gives "3.0 MB".
                    ModelDownloader.download(entry, (name, done, total) ->
                            Platform.runLater(() -> meta.setText(
                                    Messages.t("settings.ai.models_progress", name,
                                            total > 0 ? String.format("%.0f%%",
                                                            100.0 * done / total)
                                                    : String.format("%.1f MB", done / (1024.0 * 1024.0))))));
                    // refresh rebuilds scene nodes, so it is queued to the FX thread instead of
                    // being run on the executor thread.
                    Platform.runLater(refresh);
                } catch (Throwable e) {
                    // The message is copied into a local variable so the runLater lambda can
                    // capture it. It may be null when the throwable has no message.
                    String msg = e.getMessage();
                    Platform.runLater(() -> {
                        meta.setText(Messages.t("settings.plugins.install_failed", msg));
                        meta.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                        btn.setDisable(false);
                    });
                }
            });
        };

        // Auto-download, offered whenever the row isn't installed and the
        // entry can be fetched.
        if (!have && entry.fetchable()) {
            Button download = new Button(Messages.t("settings.plugins.download"));
            download.setStyle("-fx-font-size: 0.85em;");
            // Passes this button so runDownload disables the button the user actually clicked.
            download.setOnAction(e -> runDownload.accept(download));
            row.getChildren().add(download);
        }

        // "Update" — re-fetch a present model when an update is available.
        if (entry.updateAvailable()) {
            // Checked independently of the installed state, so an update can be offered alongside
            // Delete on an installed row.
            Button update = new Button(Messages.t("settings.plugins.update"));
            update.setStyle("-fx-font-size: 0.85em;");
            update.setTooltip(new Tooltip(Messages.t("settings.plugins.update_hint")));
            update.setOnAction(e -> runDownload.accept(update));
            row.getChildren().add(update);
        }

        if (!have && entry.pageUrl() != null) {
            Button get = new Button(Messages.t("settings.plugins.get"));
            get.setStyle("-fx-font-size: 0.85em;");
            // Opens the entry's web page in the system browser.
            get.setOnAction(e -> MainController.openInBrowser(entry.pageUrl()));
            row.getChildren().add(get);
        }

        if (!have) {
            // Install from a file the user already has. The picker starts in the home folder and
            // filters for *.onnx. Cancelling yields null and does nothing. installFrom runs on the
            // FX thread, and a failure is shown in red on the subtitle without rebuilding the
            // list.
            Button use = new Button(Messages.t("settings.plugins.install"));
            use.setStyle("-fx-font-size: 0.85em;");
            use.setOnAction(e -> {
                File picked = FilePicker.open(
                                Messages.t("settings.ai.detector_install_title"),
                                new File(System.getProperty("user.home")), "model", "*.onnx")
                        .orElse(null);
                if (picked == null) return;
                try {
                    ModelDownloader.installFrom(picked, entry);
                    refresh.run();
                } catch (Exception ex) {
                    meta.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                    meta.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                }
            });
            row.getChildren().add(use);
        }
        if (have) {
            // Delete asks first. For entries that cannot be fetched, the extra manual-warning text
            // is appended. Closing the alert without a button counts as Cancel through orElse.
            Button del = new Button(Messages.t("common.delete"));
            del.setStyle("-fx-font-size: 0.85em;");
            del.setOnAction(e -> {
                String warn = Messages.t("settings.plugins.remove_confirm", entry.filename());
                if (!entry.fetchable()) warn += "\n\n" + Messages.t("settings.plugins.remove_manual_warn");
                Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION, warn,
                        ButtonType.OK, ButtonType.CANCEL);
                confirm.setHeaderText(null);
                if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
                // Removal is synchronous, and then the list rebuilds so the row comes back in its
                // not-installed form.
                ModelDownloader.remove(entry);
                refresh.run();
            });
            row.getChildren().add(del);
        }

        // A drag is accepted, as a copy, only when it carries files, and the border turns blue
        // while over the row. The event is consumed either way so it does not bubble to parent
        // containers.
        row.setOnDragOver(ev -> {
            if (ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY);
                row.setStyle(baseStyle + " -fx-border-color: #0a84ff;");
            }
            ev.consume();
        });
        row.setOnDragExited(ev -> row.setStyle(baseStyle));
        // Only the first dropped file is used. Its name must end in ".onnx" in any letter case, so
        // "Model.ONNX" is accepted and "model.zip" is rejected with a red message.
        // setDropCompleted reports success to the drag source only after installFrom returns
        // without throwing.
        row.setOnDragDropped(ev -> {
            row.setStyle(baseStyle);
            List<File> files = ev.getDragboard().getFiles();
            if (files != null && !files.isEmpty()) {
                File f = files.get(0);
                if (!f.getName().toLowerCase().endsWith(".onnx")) {
                    meta.setText(Messages.t("settings.plugins.not_onnx"));
                    meta.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                    ev.setDropCompleted(false);
                    ev.consume();
                    return;
                }
                try {
                    ModelDownloader.installFrom(f, entry);
                    ev.setDropCompleted(true);
                    refresh.run();
                } catch (Exception ex) {
                    meta.setText(Messages.t("settings.plugins.install_failed", ex.getMessage()));
                    meta.setStyle("-fx-text-fill: #e5544b; -fx-font-size: 0.85em;");
                    ev.setDropCompleted(false);
                }
                ev.consume();
            } else {
                ev.setDropCompleted(false);
                ev.consume();
            }
        });
        // Hovering anywhere on the row shows the entry's source page and filename.
        Tooltip.install(row, new Tooltip(Messages.t(
                "settings.plugins.row_tooltip", entry.sourcePage(), entry.filename())));
        return row;
    }

    // ---- Settings --------------------------------------------------------------

    void open() {
        // The dialog is owned by the main window through Dialogs.owned. Its result is compared
        // against ButtonType.OK after showAndWait, and that comparison decides whether any of the
        // values below are saved.
        Dialog<?> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(Messages.t("settings.title"));
        dlg.setHeaderText(Messages.t("settings.header"));
        CheckBox showHidden = new CheckBox(Messages.t("settings.show_hidden"));
        // From here on, each control is seeded from the current stored preference. Unless a
        // handler says otherwise, nothing is written back until the user presses OK.
        showHidden.setSelected(AppPreferences.isShowHidden());
        Label startupL = new Label(Messages.t("settings.startup"));
        ToggleGroup startupGroup = new ToggleGroup();
        RadioButton startupLast = new RadioButton(Messages.t("settings.startup_last"));
        RadioButton startupHome = new RadioButton(Messages.t("settings.startup_home"));
        startupLast.setToggleGroup(startupGroup);
        startupHome.setToggleGroup(startupGroup);
        ("home".equals(AppPreferences.getStartupFolder())
                ? startupHome : startupLast).setSelected(true);
        // Only the exact stored value "home" selects the Home radio. Any other value, including an
        // unset one, selects Last. On OK the choice is written back as "home" or "last".
        HBox startupRow = new HBox(16, startupLast, startupHome);
        CheckBox showSplash = new CheckBox(Messages.t("settings.show_splash"));
        showSplash.setSelected(AppPreferences.isShowSplash());
        CheckBox gridShowFilenames = new CheckBox(Messages.t("settings.grid_show_filenames"));
        gridShowFilenames.setSelected(AppPreferences.isGridShowFilenames());
        CheckBox showDimensions = new CheckBox(Messages.t("settings.show_dimensions"));
        showDimensions.setSelected(AppPreferences.isShowDimensions());
        showDimensions.setTooltip(new Tooltip(Messages.t("settings.show_dimensions_tip")));
        // "Open double-clicked photo in:" combo. Two values: Full viewer /
        // New window. Converter for the enum so the dropdown shows localized
        // labels not enum names.
        Label viewerOpenModeL = new Label(Messages.t("settings.viewer_open_mode"));
        // The combo is not editable, so the converter only has to turn each enum value into its
        // translated label; fromString is never needed.
        ComboBox<AppPreferences.ViewerOpenMode> viewerOpenModeCb = new ComboBox<>();
        viewerOpenModeCb.getItems().addAll(AppPreferences.ViewerOpenMode.values());
        viewerOpenModeCb.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.ViewerOpenMode m) {
                if (m == null) return "";
                // A switch expression over the enum must cover every constant, so adding a new
                // open mode fails compilation until it gets a label key here.
                return Messages.t(switch (m) {
                    case FULL   -> "settings.viewer_open_full";
                    case WINDOW -> "settings.viewer_open_window";
                });
            }
            @Override public AppPreferences.ViewerOpenMode fromString(String s) { return null; }
        });
        // The stored mode is shown as chosen. On OK it is saved only when the value is non-null.
        viewerOpenModeCb.setValue(AppPreferences.getViewerOpenMode());
        viewerOpenModeCb.setTooltip(new Tooltip(Messages.t("settings.viewer_open_mode.tooltip")));
        HBox viewerOpenModeRow = new HBox(8, viewerOpenModeL, viewerOpenModeCb);
        viewerOpenModeRow.setAlignment(Pos.CENTER_LEFT);
        CheckBox diagnosticLog = new CheckBox(Messages.t("settings.diagnostic_log"));
        diagnosticLog.setSelected(AppPreferences.isDiagnosticLog());
        diagnosticLog.setTooltip(new Tooltip(Messages.t("settings.diagnostic_log.tooltip")));
        // Reveal the current log file, or export a diagnostic report zip.
        Button showLog = new Button(Messages.t("settings.show_log"));
        // Looks for the current log at ~/.cullstack/logs/cullstack.log. If that file exists it is
        // revealed in the system file browser; otherwise an info message is shown.
        showLog.setOnAction(e -> {
            File log = new File(System.getProperty("user.home"),
                    ".cullstack/logs/cullstack.log");
            if (log.isFile()) SystemFiles.reveal(log);
            else mc.showInfo(Messages.t("settings.show_log.missing"));
        });
        Button saveReport = new Button(Messages.t("settings.save_report"));
        // Default save folder is Desktop when that folder exists, and the home folder otherwise.
        // The suggested name carries today's date in ISO form. Cancelling the picker returns with
        // nothing written. The zip is written synchronously on the FX thread, and the result
        // decides between revealing the file and showing an error.
        saveReport.setOnAction(e -> {
            File desktop = new File(System.getProperty("user.home"), "Desktop");
            File dest = FilePicker.save(Messages.t("settings.save_report"),
                            desktop.isDirectory() ? desktop
                                    : new File(System.getProperty("user.home")),
                            "cullstack-report-" + LocalDate.now() + ".zip",
                            "report", "*.zip")
                    .orElse(null);
            if (dest == null) return;
            if (writeDiagnosticReport(dest)) {
                SystemFiles.reveal(dest);
                mc.showInfo(Messages.t("settings.save_report.done", dest.getName()));
            } else {
                mc.showError(Messages.t("settings.save_report.failed"));
            }
        });
        HBox diagnosticRow = new HBox(8, diagnosticLog, showLog, saveReport);
        diagnosticRow.setAlignment(Pos.CENTER_LEFT);
        CheckBox checkUpdates = new CheckBox(Messages.t("settings.check_updates"));
        checkUpdates.setSelected(AppPreferences.isCheckUpdates());
        CheckBox rawFullDecode = new CheckBox(Messages.t("settings.raw_full_decode"));
        rawFullDecode.setSelected(AppPreferences.isRawFullDecode());
        rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.tooltip")));
        // Without the native decoder there is no full decode to opt into, so
        // lock the toggle off rather than offer a switch that does nothing.
        if (!RawDecoder.isAvailable()) {
            // Clearing the tick here only affects the control. Because the OK handler saves this
            // box's state, an unavailable decoder results in the preference being stored as off.
            rawFullDecode.setSelected(false);
            rawFullDecode.setDisable(true);
            rawFullDecode.setTooltip(new Tooltip(Messages.t("settings.raw_full_decode.unavailable")));
        }
        CheckBox showIptcEditor = new CheckBox(Messages.t("settings.show_iptc_editor"));
        showIptcEditor.setSelected(AppPreferences.isShowIptcEditor());
        // The checkbox's disabled state follows the IPTC feature gate. On OK the preference is
        // saved only when the gate is open, so a gated user's stored value is left untouched.
        MainController.bindDisableTo(showIptcEditor, FeatureGate::iptcEditor);
        // EXIF panel toggle — no licence gate.
        CheckBox showExifPanel = new CheckBox(Messages.t("settings.show_exif_panel"));
        showExifPanel.setSelected(AppPreferences.isShowExifPanel());

        // ---- Video rendering mode (Settings → Playback) ----
        ToggleGroup vmGroup = new ToggleGroup();
        RadioButton vmSw    = new RadioButton(Messages.t("settings.video_mode_software"));
        RadioButton vmHw    = new RadioButton(Messages.t("settings.video_mode_hardware"));
        RadioButton vmMetal = new RadioButton(Messages.t("settings.video_mode_metal"));
        vmSw.setToggleGroup(vmGroup);
        vmHw.setToggleGroup(vmGroup);
        vmMetal.setToggleGroup(vmGroup);
        vmSw.setTooltip(new Tooltip(Messages.t("settings.video_mode_software_tooltip")));
        vmHw.setTooltip(new Tooltip(Messages.t("settings.video_mode_hardware_tooltip")));
        vmMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_tooltip")));
        // When the Metal surface isn't available the mode is greyed out
        // rather than offered as a dead option.
        boolean metalAvailable = MetalVideoSurface.isAvailable();
        if (!metalAvailable) {
            vmMetal.setDisable(true);
            vmMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_unavailable")));
        }
        // If Metal was saved but can't be honoured, show the hardware mode
        // as selected so the radio never lies.
        switch (AppPreferences.getVideoMode()) {
            case "software" -> vmSw.setSelected(true);
            case "metal"    -> {
                if (metalAvailable) vmMetal.setSelected(true);
                else vmHw.setSelected(true);
            }
            // Covers "hardware" and any unrecognised stored value. On OK the group maps back to
            // "software", "metal" or "hardware".
            default -> vmHw.setSelected(true);
        }
        Label vmL = new Label(Messages.t("settings.video_mode"));
        VBox vmBox = new VBox(4, vmL, vmSw, vmHw, vmMetal);

        // ---- Subtitle appearance (Settings → Playback) ----
        // Font family: a fixed dropdown of every family Font.getFamilies()
        // reports, no free-text edit.
        ComboBox<String> subFont = new ComboBox<>();
        // The list holds every font family the platform reports. The stored family is set as the
        // value, and on OK it is saved straight from the combo.
        subFont.getItems().addAll(Font.getFamilies());
        subFont.setValue(AppPreferences.getSubtitleFontFamily());
        subFont.setVisibleRowCount(12);
        // Range 12 to 48, with no snapping. The readout and the value saved on OK are rounded to
        // whole sizes, so 23.6 is shown and stored as 24.
        Slider   subSize   = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
        subSize.setMajorTickUnit(6); subSize.setBlockIncrement(1); subSize.setPrefWidth(180);
        Label    subSizeVal = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
        subSize.valueProperty().addListener((o, ov, nv) ->
                subSizeVal.setText(String.valueOf((int) Math.round(nv.doubleValue()))));

        // Color.web parses the stored colour string and throws IllegalArgumentException if it
        // cannot, so the stored text colour must be a valid colour string for the dialog to open.
        ColorPicker subColor = new ColorPicker(Color.web(AppPreferences.getSubtitleTextColor()));

        CheckBox subBannerOn = new CheckBox(Messages.t("settings.subtitles.background"));
        subBannerOn.setSelected(AppPreferences.isSubtitleBannerEnabled());
        ColorPicker subBanner = new ColorPicker(Color.web(AppPreferences.getSubtitleBannerColor()));
        // Banner opacity in percent, 0 to 100. It is rounded to a whole number for the readout and
        // when saved.
        Slider   subOpacity = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
        subOpacity.setMajorTickUnit(25); subOpacity.setBlockIncrement(5); subOpacity.setPrefWidth(180);
        Label    subOpacityVal = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
        subOpacity.valueProperty().addListener((o, ov, nv) ->
                subOpacityVal.setText((int) Math.round(nv.doubleValue()) + "%"));

        // The banner colour + opacity only matter while the banner is on.
        subBanner.disableProperty().bind(subBannerOn.selectedProperty().not());
        subOpacity.disableProperty().bind(subBannerOn.selectedProperty().not());
        // Turns a colour into "#RRGGBB" by scaling each 0..1 channel to 0..255, rounding and
        // printing two upper-case hex digits. Alpha is dropped. For example, red 1.0, green 0.5,
        // blue 0.0 gives 255, 128, 0, which prints as "#FF8000".
        Function<Color, String> colorHex = c -> String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));

        Label subtitlesTitle = new Label(Messages.t("settings.subtitles"));
        subtitlesTitle.setStyle("-fx-font-weight: bold;");
        // Six rows of label and control. The background checkbox in row 3 spans both columns
        // because it has no separate label.
        GridPane subGrid = new GridPane();
        subGrid.setHgap(8); subGrid.setVgap(6);
        subGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")),       subFont);
        subGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")),
                new HBox(8, subSize, subSizeVal));
        subGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), subColor);
        subGrid.add(subBannerOn, 0, 3, 2, 1);
        subGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), subBanner);
        subGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")),
                new HBox(8, subOpacity, subOpacityVal));

        VBox subtitlesGroup = new VBox(4, subtitlesTitle, subGrid);

        CheckBox stackDefaultExpanded = new CheckBox(Messages.t("settings.stack_default_expanded"));
        stackDefaultExpanded.setSelected(AppPreferences.isStackDefaultExpanded());
        stackDefaultExpanded.setTooltip(
                new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));

        // Non-destructive edits toggle (Settings → Crop).
        CheckBox nonDestructiveEdit = new CheckBox(Messages.t("settings.nondestructive_edit"));
        nonDestructiveEdit.setSelected(AppPreferences.isNonDestructiveEdit());
        nonDestructiveEdit.setTooltip(
                new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));

        // ".. (parent folder)" entry in the cull-grid listing.
        CheckBox useDotDotParent = new CheckBox(Messages.t("settings.dotdot_parent"));
        useDotDotParent.setSelected(AppPreferences.isUseDotDotParent());
        useDotDotParent.setTooltip(
                new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));

        // Default sort knobs; an unknown saved field falls back to NAME.
        Label defaultSortL = new Label(Messages.t("settings.default_sort"));
        // Items are every SortField constant, shown through each constant's label(). On OK the
        // constant's name() is stored, which is the form that valueOf reads back below.
        ComboBox<SortField> defaultSortField = new ComboBox<>();
        defaultSortField.getItems().addAll(SortField.values());
        defaultSortField.setConverter(new StringConverter<>() {
            @Override public String toString(SortField sf) { return sf == null ? "" : sf.label(); }
            @Override public SortField fromString(String s) { return null; }
        });
        try {
            defaultSortField.setValue(SortField.valueOf(AppPreferences.getDefaultSortField()));
        } catch (IllegalArgumentException ignored) {
            defaultSortField.setValue(SortField.NAME);
        }
        ToggleGroup defaultSortGroup = new ToggleGroup();
        RadioButton defaultSortAsc = new RadioButton(Messages.t("settings.sort_asc"));
        RadioButton defaultSortDesc = new RadioButton(Messages.t("settings.sort_desc"));
        defaultSortAsc.setToggleGroup(defaultSortGroup);
        defaultSortDesc.setToggleGroup(defaultSortGroup);
        (AppPreferences.getDefaultSortAsc() ? defaultSortAsc : defaultSortDesc).setSelected(true);
        // Wipe every remembered per-folder sort, after confirmation.
        Button clearSorts = new Button(Messages.t("settings.clear_folder_sorts"));
        // Acts at once on confirmation, wiping every remembered per-folder sort in RatingsStore.
        // Cancelling Settings afterwards does not bring them back.
        clearSorts.setOnAction(e -> {
            Alert a = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_folder_sorts_confirm"),
                    ButtonType.OK, ButtonType.CANCEL);
            a.setHeaderText(null);
            a.showAndWait().ifPresent(bt -> {
                if (bt == ButtonType.OK) {
                    RatingsStore.get().clearAllFolderSort();
                    mc.showStatusMessage(Messages.t("settings.clear_folder_sorts_done"));
                }
            });
        });

        Label slideshowL = new Label(Messages.t("settings.slideshow_interval"));
        ComboBox<Integer> slideshowCombo = new ComboBox<>();
        // Fixed choices in seconds. A stored interval not in this list, such as 7, is shown as 5,
        // and that 5 is what gets saved on OK.
        slideshowCombo.getItems().addAll(3, 5, 10, 30, 60);
        slideshowCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer n) {
                return n == null ? "" : Messages.t("settings.slideshow_seconds", n);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentInterval = AppPreferences.getSlideshowIntervalSeconds();
        if (slideshowCombo.getItems().contains(currentInterval))
            slideshowCombo.setValue(currentInterval);
        else
            slideshowCombo.setValue(5);

        // Arrow-key scrub step for the active video player.
        Label scrubStepL = new Label(Messages.t("settings.scrub_step"));
        ComboBox<Integer> scrubStepCombo = new ComboBox<>();
        // Reuses the slideshow "N seconds" label key. As with the slideshow, a stored step outside
        // the list falls back to 5 and is saved as 5 on OK.
        scrubStepCombo.getItems().addAll(1, 2, 3, 5, 10, 30);
        scrubStepCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer n) {
                return n == null ? "" : Messages.t("settings.slideshow_seconds", n);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentScrub = AppPreferences.getScrubStepSeconds();
        if (scrubStepCombo.getItems().contains(currentScrub))
            scrubStepCombo.setValue(currentScrub);
        else
            scrubStepCombo.setValue(5);
        Label convertFormatL = new Label(Messages.t("settings.convert_format"));
        ComboBox<String> convertFormatCombo = new ComboBox<>();
        // Stored values are lower-case format ids. "heic" is added only when the HEIC codec
        // reports it is available.
        convertFormatCombo.getItems().addAll("jpg", "png", "tif");
        convertFormatCombo.getItems().add("webp");
        // HEIC output only when the HEIC codec is available.
        if (HeicDecoder.isAvailable()) {
            convertFormatCombo.getItems().add("heic");
        }
        convertFormatCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) {
                if (s == null) return "";
                // Shown upper-case, so "jpg" becomes "JPG", except that "tif" is shown as "TIFF".
                // fromString lower-cases text to get back to the id form.
                return switch (s) {
                    case "tif" -> "TIFF";
                    default -> s.toUpperCase();
                };
            }
            @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
        });
        convertFormatCombo.setValue(AppPreferences.getConvertFormat());

        // Quality slider for convert-output (lossless formats disable it).
        Label convertQualityL = new Label(Messages.t("settings.convert_quality"));
        // Range 60 to 100 percent. A major unit of 10 with 9 minor ticks puts a tick at every
        // whole number, so snapping keeps the value an integer.
        Slider convertQualitySlider = new Slider(60, 100, AppPreferences.getConvertQuality());
        convertQualitySlider.setBlockIncrement(1);
        convertQualitySlider.setMajorTickUnit(10);
        convertQualitySlider.setMinorTickCount(9);
        convertQualitySlider.setSnapToTicks(true);
        convertQualitySlider.setPrefWidth(180);
        Label convertQualityVal = new Label(AppPreferences.getConvertQuality() + "%");
        convertQualityVal.setMinWidth(40);
        convertQualitySlider.valueProperty().addListener((o, ov, nv) ->
                convertQualityVal.setText(nv.intValue() + "%"));
        convertQualitySlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

        // Quality slider is lossless-disabled on PNG and TIF.
        Runnable updateQualityEnabled = () -> {
            boolean lossless = "png".equals(convertFormatCombo.getValue())
                    || "tif".equals(convertFormatCombo.getValue());
            convertQualityL.setDisable(lossless);
            convertQualitySlider.setDisable(lossless);
            convertQualityVal.setDisable(lossless);
        };
        convertFormatCombo.valueProperty().addListener((o, ov, nv) -> updateQualityEnabled.run());
        updateQualityEnabled.run();
        Label imageExtL = new Label(Messages.t("settings.image_extensions"));
        // Raw comma-separated text. On OK it is only trimmed and saved as typed, with no
        // per-extension validation here.
        TextField imageExtField = new TextField(AppPreferences.getAllowedImageExtensions());
        imageExtField.setPrefColumnCount(40);
        Label videoExtL = new Label(Messages.t("settings.video_extensions"));
        TextField videoExtField = new TextField(AppPreferences.getAllowedVideoExtensions());
        videoExtField.setPrefColumnCount(40);
        Label extHint = new Label(Messages.t("settings.extensions_hint"));
        extHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");

        Button resetExts = new Button(Messages.t("settings.reset_defaults"));
        // Only fills the two fields with the built-in lists. They are saved on OK like any other
        // edit, and Cancel discards them.
        resetExts.setOnAction(e -> {
            imageExtField.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,"
                    + "cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f,srw,arq,ori,"
                    + "rwl,crw,3fr,fff,iiq,mrw,dcr,kdc,erf,mef,mos,mdc,sti");
            videoExtField.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
        });

        // Live cache-usage readout refresher; held in an array so the Clear
        // button below can call it once it is assigned.
        final Runnable[] refreshCacheUsage = new Runnable[] { () -> {} };

        // Cache management: the combo lists the "All" sentinel plus each
        // managed subtree the evictor sweeps. Each clear reports how many
        // bytes of offline-pinned entries it kept on disk.
        Label cacheClearL = new Label(Messages.t("settings.clear_cache"));
        // The first item is the translated "All" label, followed by one item per managed subtree.
        // A subtree "cache/name" is shown as "name", while one without that prefix, such as
        // "thumbs", is shown as it is.
        ComboBox<String> cacheClearCombo = new ComboBox<>();
        cacheClearCombo.getItems().add(Messages.t("settings.clear_cache.all"));
        for (String subtree : CacheEvictor.managedSubpaths()) {
            // Display the subtree minus the "cache/" prefix so the combo
            // items read as plain names.
            String display = subtree.startsWith("cache/")
                    ? subtree.substring("cache/".length())
                    : subtree;
            cacheClearCombo.getItems().add(display);
        }
        // Starts on "All", which is always the first item.
        cacheClearCombo.setValue(cacheClearCombo.getItems().get(0));
        Button cacheClearBtn = new Button(Messages.t("settings.clear_cache_btn"));
        // Clears at once after confirmation, independent of OK. The chosen item is compared with
        // the "All" label to pick a full or single-subtree sweep. The sweep runs on the executor
        // because it walks and deletes files.
        cacheClearBtn.setOnAction(e -> {
            String selected = cacheClearCombo.getValue();
            String allLabel = Messages.t("settings.clear_cache.all");
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    Messages.t("settings.clear_cache_confirm", selected),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(null);
            confirm.showAndWait().ifPresent(bt -> {
                if (bt == ButtonType.OK) {
                    mc.executor.submit(() -> {
                        // Both sweep paths return the same record: how many entries were removed
                        // and how many bytes of offline-pinned entries were kept.
                        var sweep = selected.equals(allLabel)
                                ? clearAllCaches() : clearCacheSubtree(selected);
                        // Mention the offline-pinned bytes the clear kept.
                        String msg = sweep.keptBytes() > 0
                                ? Messages.t("settings.clear_cache_done_kept",
                                        sweep.removed(), selected,
                                        MainController.humanSize(sweep.keptBytes()))
                                : Messages.t("settings.clear_cache_done",
                                        sweep.removed(), selected);
                        // Also refresh the cache-usage readout so it reflects
                        // the post-clear state immediately.
                        Platform.runLater(() -> {
                            mc.showStatusMessage(msg);
                            // The slot has been replaced by the real refresher by the time any
                            // clear can run, because that assignment happens further down before
                            // the dialog is shown.
                            refreshCacheUsage[0].run();
                        });
                    });
                }
            });
        });
        HBox clearCacheRow = new HBox(8, cacheClearCombo, cacheClearBtn);

        // Cache-size cap dropdown; "Unlimited" (= 0) disables the cap. A saved
        // value that isn't in the list is added at the top.
        Label cacheMaxL = new Label(Messages.t("settings.cache_max"));
        ComboBox<Integer> cacheMaxCombo = new ComboBox<>();
        // Cap in gigabytes, where 0 means unlimited. A stored value not in the list, for example
        // 3, is inserted first, giving 3, 0, 1, 2 and so on, so the current cap stays selectable.
        cacheMaxCombo.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
        cacheMaxCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Integer n) {
                if (n == null) return "";
                return n == 0 ? Messages.t("settings.cache_max.unlimited")
                              : Messages.t("settings.cache_max.gb", n);
            }
            @Override public Integer fromString(String s) { return null; }
        });
        int currentMax = AppPreferences.getCacheMaxGB();
        if (!cacheMaxCombo.getItems().contains(currentMax))
            cacheMaxCombo.getItems().add(0, currentMax);
        cacheMaxCombo.setValue(currentMax);

        // Live "currently used" readout next to the cap, computed off the FX
        // thread because the disk walk can be slow. Offline-pinned bytes are
        // shown separately when there are any.
        Label cacheUsageL = new Label(Messages.t("settings.cache_current.loading"));
        cacheUsageL.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        // Walks the cache on the executor and reports usage in GiB with two decimals:
        // 1,610,612,736 unpinned bytes prints as "1.50". The pinned size gets its own figure only
        // when it is above zero.
        refreshCacheUsage[0] = () -> {
            mc.executor.submit(() -> {
                var usage = CacheEvictor.usage();
                String ofUnpinned = String.format("%.2f", usage.unpinned() / (1024.0 * 1024 * 1024));
                String text = usage.pinned() > 0
                        ? Messages.t("settings.cache_current_offline", ofUnpinned,
                                String.format("%.2f", usage.pinned() / (1024.0 * 1024 * 1024)))
                        : Messages.t("settings.cache_current", ofUnpinned);
                Platform.runLater(() -> cacheUsageL.setText(text));
            });
        };
        // First fill of the readout. Until it returns, the label shows the loading text.
        refreshCacheUsage[0].run();
        HBox cacheMaxRow = new HBox(8, cacheMaxCombo, cacheUsageL);
        cacheMaxRow.setAlignment(Pos.CENTER_LEFT);

        // Offline pins, listed with their on-disk size; "Remove" drops just
        // that one pin.
        Label offlineFoldersL = new Label(Messages.t("settings.offline_folders"));
        Label offlineFoldersHint = new Label(Messages.t("settings.offline_folders.hint"));
        offlineFoldersHint.setWrapText(true);
        offlineFoldersHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        final VBox offlineFoldersBox = new VBox(6);
        // Gets the usage refresher so that removing a pin also updates the "currently used"
        // figure.
        fillOfflineFolders(offlineFoldersBox, refreshCacheUsage[0]);

        Label snapshotFmtL = new Label(Messages.t("settings.video_snapshot_format"));
        ComboBox<String> snapshotFmtCombo = new ComboBox<>();
        // Only png and jpg are offered. The combo's value is saved on OK.
        snapshotFmtCombo.getItems().addAll("png", "jpg");
        snapshotFmtCombo.setValue(AppPreferences.getVideoSnapshotFormat());

        // XMP sidecar writer toggle.
        CheckBox writeSidecars = new CheckBox(Messages.t("settings.write_sidecars"));
        // Together with the embed checkbox below, this follows the XMP-writer gate. Unlike the
        // IPTC box, both are saved on OK whether or not the gate is open.
        writeSidecars.setSelected(AppPreferences.isWriteSidecars());

        CheckBox embedOriginalJpegs = new CheckBox(Messages.t("settings.embed_original_jpegs"));
        embedOriginalJpegs.setSelected(AppPreferences.isEmbedOriginalJpegs());
        // Sidecar + embed-original-JPEG follow the XMP-writer gate.
        MainController.bindDisableTo(writeSidecars, FeatureGate::xmpWriter);
        MainController.bindDisableTo(embedOriginalJpegs, FeatureGate::xmpWriter);
        Label embedOriginalJpegsHint = new Label(Messages.t("settings.embed_original_jpegs_hint"));
        embedOriginalJpegsHint.setWrapText(true);
        embedOriginalJpegsHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        CheckBox verifyCopiesCb = new CheckBox(Messages.t("settings.verify_copies"));
        verifyCopiesCb.setSelected(AppPreferences.isVerifyCopies());
        Label verifyCopiesHint = new Label(Messages.t("settings.verify_copies_hint"));
        verifyCopiesHint.setWrapText(true);
        verifyCopiesHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        CheckBox syncCopies = new CheckBox(Messages.t("settings.sync_copies"));
        syncCopies.setSelected(AppPreferences.isSyncCopies());
        Label syncCopiesHint = new Label(Messages.t("settings.sync_copies_hint"));
        syncCopiesHint.setWrapText(true);
        syncCopiesHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        // Explanatory line beneath Sidecar. Wraps to the dialog width.
        Label sidecarsHint = new Label(Messages.t("settings.write_sidecars_hint"));
        sidecarsHint.setWrapText(true);
        sidecarsHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");

        // Policy when the destination already has a file with the same name.
        // Values stored as plain strings (ask / keepBoth / overwrite / skip)
        // so they round-trip regardless of UI labels.
        Label conflictL = new Label(Messages.t("settings.conflict_policy"));
        // Two parallel arrays: index i pairs a stored value with its translated label. Their order
        // must match, because the combo only holds labels and OK maps a label back by index.
        String[] conflictVals = {"ask", "keepBoth", "overwrite", "skip"};
        String[] conflictLabels = {
                Messages.t("settings.conflict_ask"),
                Messages.t("settings.conflict_keep_both"),
                Messages.t("settings.conflict_overwrite"),
                Messages.t("settings.conflict_skip")
        };
        ComboBox<String> conflictCombo = new ComboBox<>();
        conflictCombo.getItems().addAll(conflictLabels);
        String currentPolicy = AppPreferences.getConflictPolicy();
        for (int i = 0; i < conflictVals.length; i++) {
            // Selects the label whose stored value matches. If nothing matches, the check below
            // falls back to the first pair, "ask".
            if (conflictVals[i].equals(currentPolicy)) { conflictCombo.setValue(conflictLabels[i]); break; }
        }
        if (conflictCombo.getValue() == null) conflictCombo.setValue(conflictLabels[0]);

        // File-deletion policy (Trash vs Permanent).
        Label deletePolicyL = new Label(Messages.t("settings.delete_policy"));
        ToggleGroup deletePolicyGroup = new ToggleGroup();
        RadioButton trashPolicyRb      = new RadioButton(Messages.t("settings.delete_trash"));
        RadioButton permanentPolicyRb  = new RadioButton(Messages.t("settings.delete_permanent"));
        trashPolicyRb.setToggleGroup(deletePolicyGroup);
        permanentPolicyRb.setToggleGroup(deletePolicyGroup);
        (AppPreferences.isPermanentDelete() ? permanentPolicyRb : trashPolicyRb).setSelected(true);
        // The permanent flag picks the radio. On OK the group is saved as "permanent" or "trash".
        HBox deletePolicyRow = new HBox(16, trashPolicyRb, permanentPolicyRb);

        // Trash retention in days; 0 = never purge.
        Label trashRetentionL = new Label(Messages.t("settings.trash_retention"));
        ComboBox<Integer> trashRetentionCombo = new ComboBox<>();
        // Days to keep trashed files. 0 is shown as "never". The combo is not editable, so
        // fromString is not used for real input.
        trashRetentionCombo.getItems().addAll(0, 7, 14, 30, 60, 90, 180, 365);
        trashRetentionCombo.setConverter(new StringConverter<Integer>() {
            @Override public String toString(Integer days) {
                return (days == null || days == 0)
                        ? Messages.t("settings.trash_retention_never")
                        : Messages.t("settings.trash_retention_days", days);
            }
            @Override public Integer fromString(String s) { return 0; }
        });
        // Selects by value. A stored number that is not in the list, such as 45, leaves the
        // selection empty, and the first item, 0 or "never", is chosen instead.
        trashRetentionCombo.getSelectionModel().select(Integer.valueOf(AppPreferences.getTrashRetentionDays()));
        if (trashRetentionCombo.getSelectionModel().isEmpty()) {
            trashRetentionCombo.getSelectionModel().selectFirst();
        }
        Label trashRetentionHint = new Label(Messages.t("settings.trash_retention_hint"));
        trashRetentionHint.setWrapText(true);
        trashRetentionHint.setMinHeight(Region.USE_PREF_SIZE);
        trashRetentionHint.setMaxWidth(Double.MAX_VALUE);
        trashRetentionHint.getStyleClass().add("hint-label");
        HBox trashRetentionRow = new HBox(8, trashRetentionCombo);

        // "Confirm before sending to trash" toggle.
        CheckBox confirmTrashBox = new CheckBox(Messages.t("settings.confirm_trash"));
        confirmTrashBox.setSelected(AppPreferences.isConfirmTrash());
        Label confirmTrashHint = new Label(Messages.t("settings.confirm_trash_hint"));
        confirmTrashHint.setWrapText(true);
        confirmTrashHint.setMinHeight(Region.USE_PREF_SIZE);
        confirmTrashHint.setMaxWidth(Double.MAX_VALUE);
        confirmTrashHint.getStyleClass().add("hint-label");
        // In Permanent mode the box is disabled and its hint is shown.
        confirmTrashBox.disableProperty().bind(permanentPolicyRb.selectedProperty());
        // Binding managed to visible means the hidden hint also takes no layout space in trash
        // mode.
        confirmTrashHint.visibleProperty().bind(permanentPolicyRb.selectedProperty());
        confirmTrashHint.managedProperty().bind(confirmTrashHint.visibleProperty());

        // Mobile import folder; Clear empties the field.
        Label mobileImportL = new Label(Messages.t("settings.mobile_import_folder"));
        TextField mobileImportField = new TextField(AppPreferences.getMobileImportDirectory());
        mobileImportField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
        mobileImportField.setPrefColumnCount(40);
        Button mobileImportBrowse = new Button(Messages.t("settings.mobile_import_browse"));
        // Starts the chooser in the current folder when the field names an existing directory,
        // otherwise in ~/Pictures if that exists, otherwise with no initial folder. Cancelling
        // leaves the field unchanged.
        mobileImportBrowse.setOnAction(e -> {
            // Seed from the current value when it exists, else the user's
            // Pictures folder.
            File initial = null;
            String cur = mobileImportField.getText();
            if (cur != null && !cur.isEmpty() && new File(cur).isDirectory()) {
                initial = new File(cur);
            } else {
                File pictures = new File(System.getProperty("user.home"), "Pictures");
                if (pictures.isDirectory()) initial = pictures;
            }
            File chosen = FolderPicker
                    .choose(Messages.t("settings.mobile_import_folder"), initial, "mobileimport")
                    .orElse(null);
            if (chosen != null) mobileImportField.setText(chosen.getAbsolutePath());
        });
        Button mobileImportClear = new Button(Messages.t("settings.mobile_import_clear"));
        // An empty field is saved as an empty string on OK after trimming.
        mobileImportClear.setOnAction(e -> mobileImportField.setText(""));
        HBox mobileImportRow = new HBox(8, mobileImportField, mobileImportBrowse, mobileImportClear);
        HBox.setHgrow(mobileImportField, Priority.ALWAYS);

        // Language picker — populated from Messages.SUPPORTED_LANGS.
        Label languageL = new Label(Messages.t("settings.language"));
        ComboBox<String> languageCombo = new ComboBox<>();
        // Items are the supported language codes, shown by their "language.name.<code>"
        // translations. If the active language is not in the list, "en" is preselected.
        languageCombo.getItems().addAll(Messages.SUPPORTED_LANGS);
        languageCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                return code == null ? "" : Messages.t("language.name." + code);
            }
            @Override public String fromString(String s) { return s; }
        });
        String activeLang = Messages.activeLanguage();
        if (Messages.SUPPORTED_LANGS.contains(activeLang)) {
            languageCombo.setValue(activeLang);
        } else {
            languageCombo.setValue("en");
        }

        // Theme style picker.
        Label themeStyleL = new Label(Messages.t("settings.theme_style"));
        ComboBox<String> themeStyleCombo = new ComboBox<>();
        // Fixed theme ids, each shown through its "settings.theme_style.<id>" key and stored as
        // the bare id.
        themeStyleCombo.getItems().addAll("modern", "cupertino", "modena",
                "primer", "nord", "dracula");
        themeStyleCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String s) {
                return s == null ? "" : Messages.t("settings.theme_style." + s);
            }
            @Override public String fromString(String s) { return s; }
        });
        themeStyleCombo.setValue(AppPreferences.getThemeStyle());

        // Independent dark-mode toggle.
        CheckBox darkMode = new CheckBox(Messages.t("settings.dark_mode"));
        darkMode.setSelected(AppPreferences.isDarkMode());
        darkMode.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

        // Crop custom presets — table of (name, width, height).
        Label cropCustomL = new Label(Messages.t("settings.crop_sizes"));
        // Each row is a String array of name, width and height, with sizes in pixels as text. Add,
        // edit and remove change only the table; the list is saved on OK in table order.
        TableView<String[]> cropTable = new TableView<>();
        TableColumn<String[], String> nameCol   = new TableColumn<>(Messages.t("settings.crop_col_name"));
        TableColumn<String[], String> widthCol  = new TableColumn<>(Messages.t("settings.crop_col_width"));
        TableColumn<String[], String> heightCol = new TableColumn<>(Messages.t("settings.crop_col_height"));
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()[0]));
        widthCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()[1]));
        heightCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()[2]));
        nameCol.setPrefWidth(260);
        widthCol.setPrefWidth(110);
        heightCol.setPrefWidth(110);
        cropTable.getColumns().setAll(List.of(nameCol, widthCol, heightCol));
        cropTable.setPrefHeight(150);
        cropTable.getItems().setAll(AppPreferences.getCropCustomPresets());
        cropTable.setPlaceholder(new Label(Messages.t("settings.crop_placeholder")));
        Button cropAdd = new Button(Messages.t("common.add"));
        Button cropEdit = new Button(Messages.t("common.edit"));
        Button cropRemove = new Button(Messages.t("common.remove"));
        // Edit + Remove stay greyed until a row is selected so the buttons
        // don't suggest they do something with no target.
        cropEdit.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
        cropRemove.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());

        // Add — opens the shared size dialog in add-mode, appends the new
        // preset to the table.
        cropAdd.setOnAction(e -> {
            // showCropPresetDialog returns null on cancel and on invalid input, and both cases
            // leave the table unchanged.
            String[] result = showCropPresetDialog(null);
            if (result != null) cropTable.getItems().add(result);
        });
        // Edit — opens the same dialog prefilled with the selected row;
        // replaces the row in place on save.
        cropEdit.setOnAction(e -> {
            // The index is read before the sub-dialog opens and used afterwards to replace the
            // same row.
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            if (idx < 0) return;
            String[] result = showCropPresetDialog(cropTable.getItems().get(idx));
            if (result != null) cropTable.getItems().set(idx, result);
        });
        cropRemove.setOnAction(e -> {
            int idx = cropTable.getSelectionModel().getSelectedIndex();
            // A negative index means no selection, which the disabled binding normally prevents.
            if (idx >= 0) cropTable.getItems().remove(idx);
        });
        HBox cropBtns = new HBox(8, cropAdd, cropEdit, cropRemove);

        // Each tab body is wrapped in a ScrollPane so tall content doesn't
        // shove the OK / Cancel buttons off the bottom of the dialog.
        var tabPane = new TabPane();
        // Settings tabs cannot be closed by the user.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Master password (App Lock) toggle, in General.
        CheckBox masterPasswordCb = new CheckBox(Messages.t("settings.master_password"));
        masterPasswordCb.setSelected(MasterPassword.isSet());
        masterPasswordCb.setTooltip(new Tooltip(Messages.t("settings.master_password_tip")));
        // Acts at once, outside the OK flow. By the time the handler runs, the checkbox has
        // already flipped. Turning on opens the set-password dialog and keeps the tick only if it
        // succeeds. Turning off keeps the tick if removal fails. The owner window is taken from
        // the dialog's scene so the sub-dialog sits above Settings.
        masterPasswordCb.setOnAction(e -> {
            var w = dlg.getDialogPane().getScene().getWindow();
            boolean nowOn = masterPasswordCb.isSelected();
            if (nowOn) {
                boolean ok = MasterPasswordDialog.turnOn(w);
                masterPasswordCb.setSelected(ok);
            } else {
                boolean removed = MasterPasswordDialog.turnOff(w);
                // If removal failed, revert the checkbox.
                masterPasswordCb.setSelected(!removed);
            }
        });

        // General tab: language, startup folder, hidden files, splash, update checks, master
        // password, then the diagnostic row.
        VBox generalBox = new VBox(10,
                languageL, languageCombo,
                new Separator(),
                startupL, startupRow,
                new Separator(),
                showHidden, showSplash, checkUpdates,
                new Separator(),
                masterPasswordCb,
                new Separator(),
                // Diagnostic logging + report export, grouped in one row.
                diagnosticRow);
        generalBox.setPadding(new Insets(16));

        // Browse media filter.
        Label mediaFilterL = new Label(Messages.t("settings.media_filter"));
        ToggleGroup mediaFilterGroup = new ToggleGroup();
        RadioButton mfBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        RadioButton mfImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton mfVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        mfBoth.setToggleGroup(mediaFilterGroup);
        mfImages.setToggleGroup(mediaFilterGroup);
        mfVideos.setToggleGroup(mediaFilterGroup);
        String savedFilter = AppPreferences.getMediaFilterMode();
        // "images" and "videos" select their radios, and any other stored value selects Both. The
        // radios are shown in the order Images, Videos, Both.
        switch (savedFilter) {
            case "images" -> mfImages.setSelected(true);
            case "videos" -> mfVideos.setSelected(true);
            default       -> mfBoth.setSelected(true);
        }
        HBox mediaFilterRow = new HBox(16, mfImages, mfVideos, mfBoth);

        // Which file types cull mode acts on.
        Label cullMediaL = new Label(Messages.t("settings.cull_media"));
        ToggleGroup cullMediaGroup = new ToggleGroup();
        RadioButton cmImages = new RadioButton(Messages.t("settings.media_filter.images"));
        RadioButton cmVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
        RadioButton cmBoth   = new RadioButton(Messages.t("settings.media_filter.both"));
        cmImages.setToggleGroup(cullMediaGroup);
        cmVideos.setToggleGroup(cullMediaGroup);
        cmBoth.setToggleGroup(cullMediaGroup);
        // Cull mode defaults to Images for any stored value other than "videos" or "both".
        switch (AppPreferences.getCullMediaMode()) {
            case "videos" -> cmVideos.setSelected(true);
            case "both"   -> cmBoth.setSelected(true);
            default       -> cmImages.setSelected(true);
        }
        var cmTip = new Tooltip(Messages.t("settings.cull_media.tooltip"));
        cmImages.setTooltip(cmTip);
        cmVideos.setTooltip(cmTip);
        cmBoth.setTooltip(cmTip);
        HBox cullMediaRow = new HBox(16, cmImages, cmVideos, cmBoth);

        // Show the inline cull usage hints.
        CheckBox cullHintsCb = new CheckBox(Messages.t("settings.cull_hints"));
        cullHintsCb.setSelected(AppPreferences.isCullHintsVisible());

        // Global UI text size: a live 10–24 px slider, snapped to even steps
        // and applied immediately.
        Label uiFontL = new Label(Messages.t("settings.ui_font_size"));
        // Range 10 to 24 px. A major unit of 2 with one minor tick puts a tick on every whole
        // pixel, so snapping keeps the size an integer.
        Slider uiFontSlider = new Slider(10, 24, AppPreferences.getUiFontPx());
        uiFontSlider.setBlockIncrement(1);
        uiFontSlider.setMajorTickUnit(2);
        uiFontSlider.setMinorTickCount(1);
        uiFontSlider.setSnapToTicks(true);
        uiFontSlider.setPrefWidth(200);
        Label uiFontVal = new Label(AppPreferences.getUiFontPx() + " px");
        uiFontVal.setMinWidth(46);
        uiFontSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
        // Applied live on every change: the value is persisted and the whole UI re-sized
        // immediately. Cancel does not restore the previous size.
        uiFontSlider.valueProperty().addListener((o, ov, nv) -> {
            int px = nv.intValue();
            uiFontVal.setText(px + " px");
            AppPreferences.setUiFontPx(px);
            mc.applyUiFontSize();
        });

        // Network-share thumbnail policy.
        Label networkThumbsL = new Label(Messages.t("settings.network_thumbs.label"));
        // Three policies, shown through translated labels. On OK a non-null choice that differs
        // from the stored one is saved and the panes reload.
        ComboBox<AppPreferences.NetworkThumbnails> networkThumbsCombo = new ComboBox<>();
        networkThumbsCombo.getItems().addAll(
                AppPreferences.NetworkThumbnails.BOTH,
                AppPreferences.NetworkThumbnails.PHOTOS_ONLY,
                AppPreferences.NetworkThumbnails.OFF);
        networkThumbsCombo.setValue(AppPreferences.getNetworkThumbnails());
        networkThumbsCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AppPreferences.NetworkThumbnails v) {
                if (v == null) return "";
                return switch (v) {
                    case BOTH         -> Messages.t("settings.network_thumbs.both");
                    case PHOTOS_ONLY  -> Messages.t("settings.network_thumbs.photos");
                    case OFF          -> Messages.t("settings.network_thumbs.off");
                };
            }
            @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
        });
        Tooltip networkThumbsTip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
        networkThumbsL.setTooltip(networkThumbsTip);
        networkThumbsCombo.setTooltip(networkThumbsTip);
        HBox networkThumbsRow = new HBox(8, networkThumbsL, networkThumbsCombo);
        networkThumbsRow.setAlignment(Pos.CENTER_LEFT);

        // Display tab: theme, UI size, browse filter and sort, cull options, then viewer, IPTC,
        // EXIF and RAW toggles.
        VBox displayBox = new VBox(10,
                // Theme + dark mode
                themeStyleL, themeStyleCombo,
                darkMode,
                // Global UI text size (one zoom for the whole interface).
                new HBox(8, uiFontL, uiFontSlider, uiFontVal),
                new Separator(),
                // Display & sort
                mediaFilterL, mediaFilterRow,
                gridShowFilenames,
                showDimensions,
                useDotDotParent,
                new HBox(8, defaultSortL, defaultSortField, defaultSortAsc, defaultSortDesc),
                // Wipe every remembered per-folder sort.
                clearSorts,
                stackDefaultExpanded,
                new Separator(),
                // Cull-mode file-type filter.
                cullMediaL, cullMediaRow,
                // Inline usage hints.
                cullHintsCb,
                new Separator(),
                // Viewer / IPTC / EXIF / RAW.
                viewerOpenModeRow,

                showIptcEditor,
                showExifPanel,
                rawFullDecode);
        displayBox.setPadding(new Insets(16));

        // Files tab: extensions, cache cap and clearing, network thumbnails, offline pins,
        // conversion, sidecars and copies, conflict policy, deletion and mobile import.
        VBox filesBox = new VBox(10,
                // File types & cache
                imageExtL, imageExtField, videoExtL, videoExtField, extHint,
                resetExts,
                new Separator(),
                cacheMaxL, cacheMaxRow,
                cacheClearL, clearCacheRow,
                // Network-share thumbnail handling.
                networkThumbsRow,
                // Offline pins: which folders are persisted, and their on-disk size.
                offlineFoldersL, offlineFoldersHint, offlineFoldersBox,
                new Separator(),
                // Image conversion output
                new HBox(8, convertFormatL, convertFormatCombo),
                new HBox(8, convertQualityL, convertQualitySlider, convertQualityVal),
                new Separator(),
                // Sidecar files and copy sync.
                writeSidecars, sidecarsHint,
                embedOriginalJpegs, embedOriginalJpegsHint,
                syncCopies, syncCopiesHint,
                new Separator(),
                verifyCopiesCb, verifyCopiesHint,
                new Separator(),
                // Copy-conflict policy (what to do when a destination file already exists).
                conflictL, conflictCombo,
                new Separator(),
                // File deletion — Trash vs Permanent, and the trash retention window.
                deletePolicyL, deletePolicyRow, confirmTrashBox, confirmTrashHint,
                trashRetentionL, trashRetentionRow, trashRetentionHint,
                new Separator(),
                // Mobile import folder.
                mobileImportL, mobileImportRow);
        filesBox.setPadding(new Insets(16));

        // Crop — non-destructive edit toggle + custom crop sizes.
        VBox cropBox = new VBox(10, nonDestructiveEdit,
                new Separator(), cropCustomL, cropTable, cropBtns);
        cropBox.setPadding(new Insets(16));
        // Lets the crop table take any spare vertical space in the tab.
        VBox.setVgrow(cropTable, Priority.ALWAYS);

        // Playback — video mode, scrub step, snapshot format, slideshow
        // interval and subtitles.
        VBox playbackBox = new VBox(10,
                vmBox,
                new HBox(8, scrubStepL, scrubStepCombo),
                new HBox(8, snapshotFmtL, snapshotFmtCombo),
                new Separator(),
                new HBox(8, slideshowL, slideshowCombo),
                new Separator(),
                subtitlesGroup);
        playbackBox.setPadding(new Insets(16));

        // AI
        CheckBox aiEnabledCb = new CheckBox(Messages.t("settings.ai.enabled"));
        // The old value is compared with this checkbox on OK to decide whether the AI models get
        // unloaded.
        aiEnabledCb.setSelected(AppPreferences.isAIEnabled());

        CheckBox neuralEngineCb = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
        neuralEngineCb.setSelected(AppPreferences.isAIUseNeuralEngine());
        // Greyed out when the platform's accelerator isn't available or AI is
        // off; the persisted value stays as-is.
        boolean neuralAvailable = AIService.canUseNeuralEngine();
        neuralEngineCb.setDisable(!neuralAvailable);
        neuralEngineCb.disableProperty().addListener((obs, old, now) -> {
            /* no-op */
        });
        // Disabled whenever AI is off or the accelerator is unavailable. Availability is wrapped
        // in a fixed property, so it reflects the check made when the dialog opened.
        neuralEngineCb.disableProperty().bind(
                aiEnabledCb.selectedProperty().not()
                        .or(new SimpleBooleanProperty(!neuralAvailable)));

        // Opt-in isolation of AI-driven browsing results.
        CheckBox isolateAi = new CheckBox(Messages.t("settings.ai.isolate_results"));
        isolateAi.setSelected(AppPreferences.isIsolateAiResults());
        isolateAi.setTooltip(new Tooltip(Messages.t("settings.ai.isolate_results_tip")));
        // Both AI browsing options are greyed while AI is off, but their ticks are still saved on
        // OK.
        isolateAi.disableProperty().bind(aiEnabledCb.selectedProperty().not());
        CheckBox autoIndex = new CheckBox(Messages.t("settings.ai.auto_index"));
        autoIndex.setSelected(AppPreferences.isAutoClipIndex());
        autoIndex.setTooltip(new Tooltip(Messages.t("settings.ai.auto_index_tip")));
        autoIndex.disableProperty().bind(aiEnabledCb.selectedProperty().not());

        // Calibration details (graphics summary + per-model routing + re-tune),
        // shown only on the Apple Intel platform.
        boolean advanced = AIService.PLATFORM == AIService.Platform.APPLE_INTEL;
        Separator advancedSep = new Separator();
        Label advancedLbl = new Label(Messages.t("settings.ai.advanced"));
        advancedLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
        // Graphics summary, filled in off the FX thread.
        Label graphicsLbl = new Label();
        graphicsLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        graphicsLbl.setWrapText(true);
        // Fetched on the executor. An empty summary leaves the label blank instead of showing an
        // empty template.
        mc.executor.submit(() -> {
            String summary = AIService.graphicsSummary();
            if (!summary.isEmpty()) Platform.runLater(
                    () -> graphicsLbl.setText(Messages.t("settings.ai.graphics", summary)));
        });
        // Re-tune: re-runs calibration and reports how each model routed (GPU/CPU).
        Label tuneStatus = new Label();
        tuneStatus.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        tuneStatus.setWrapText(true);
        // Display names for the outcome line, keyed by calibration filename.
        Map<String, String> tuneModelNames = Map.of(
                "face_yunet.onnx",     "settings.ai.model.face",
                "person_detect.onnx",  "settings.ai.model.person",
                "nsfw.onnx",           "settings.ai.model.nsfw",
                "eye_state.onnx",      "settings.ai.model.eyes",
                "ai-detector.onnx",    "settings.ai.model.aigen",
                "siglip2_image.onnx",  "settings.ai.model.clip");
        // calibratedCounts returns an int array. When element 2 is zero the line reads "untuned".
        // Otherwise elements 0 and 1 fill the header. Each modelStatus pair then adds a bullet
        // line: a device value of "gpu" is shown as GPU, and anything else as CPU.
        Runnable refreshTuneStatus = () -> {
            int[] c = AICalibration.calibratedCounts();
            if (c[2] == 0) {
                tuneStatus.setText(Messages.t("settings.ai.tune_untuned"));
                return;
            }
            // Header counts, then one bulleted line per calibrated model.
            StringBuilder sb = new StringBuilder(
                    Messages.t("settings.ai.tune_status", c[0], c[1]));
            for (String[] mr : AICalibration.modelStatus()) {
                String nameKey = tuneModelNames.get(mr[0]);
                String name = nameKey != null ? Messages.t(nameKey) : mr[0];
                String dev = "gpu".equals(mr[1]) ? "GPU" : "CPU";
                sb.append("\n").append("   \u2022 ").append(name).append(" \u2014 ").append(dev);
            }
            tuneStatus.setText(sb.toString());
        };
        refreshTuneStatus.run();
        Button tuneBtn = new Button(Messages.t("settings.ai.tune"));
        // The Re-tune button follows the AI checkbox, both now and on each later change.
        tuneBtn.setDisable(!aiEnabledCb.isSelected());
        aiEnabledCb.selectedProperty().addListener((o, was, now) -> tuneBtn.setDisable(!now));
        // Re-tune runs calibration on the executor. Any throwable is kept in a one-slot array
        // because the lambda cannot assign a local. On the FX thread the status is rebuilt first
        // and then replaced by the failure text if there was one. The button goes back to
        // following the AI toggle.
        tuneBtn.setOnAction(e -> {
            tuneBtn.setDisable(true);
            tuneStatus.setText(Messages.t("settings.ai.tune_running"));
            mc.executor.submit(() -> {
                // The status line shows whatever calibration the store reports, or the failure,
                // and the button goes back to following the AI toggle.
                Throwable[] failure = {null};
                try { AICalibration.retune(); }
                catch (Throwable t) { failure[0] = t; }
                Platform.runLater(() -> {
                    refreshTuneStatus.run();
                    if (failure[0] != null) tuneStatus.setText(Messages.t("settings.ai.tune_failed", failure[0].getMessage()));
                    tuneBtn.setDisable(!aiEnabledCb.isSelected());
                });
            });
        });
        Label tuneHint = new Label(Messages.t("settings.ai.tune_hint"));
        tuneHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em; -fx-font-style: italic;");
        tuneHint.setWrapText(true);
        // Applies the platform check to every node of the calibration section in one loop.
        for (Node n : new Node[]{ advancedSep, advancedLbl, graphicsLbl, tuneStatus, tuneBtn, tuneHint }) {
            n.setVisible(advanced); n.setManaged(advanced); }

        Label platformLbl = new Label(Messages.t("settings.ai.platform",
                AIService.PLATFORM.name()));
        platformLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        // Read once when the dialog opens; it is not refreshed while the dialog stays open.
        Label statusLbl = new Label(
                AIService.statusLine());
        statusLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        Label modelsDirLbl = new Label(Messages.t("settings.ai.models_dir",
                AIService.MODELS_DIR.getAbsolutePath()));
        modelsDirLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        modelsDirLbl.setWrapText(true);

        Button testBtn = new Button(Messages.t("settings.ai.test"));
        // The smoke test runs off the FX thread. Its boolean result picks an info or error alert,
        // shown on the FX thread.
        testBtn.setOnAction(e -> {
            mc.executor.submit(() -> {
                boolean ok = AIService.smokeTest();
                Platform.runLater(() -> {
                    String msgKey = ok ? "settings.ai.test_ok" : "settings.ai.test_failed";
                    Alert a = Dialogs.ownedAlert(
                            ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                            Messages.t(msgKey), ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
            });
        });

        Label aiPrivacyNote = new Label(Messages.t("settings.ai.privacy_note"));
        aiPrivacyNote.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em; -fx-font-style: italic;");
        aiPrivacyNote.setWrapText(true);

        // -- Plug-ins > Semantic search: model download
        Label clipSourceLbl = new Label(Messages.t("settings.plugins.semantic_source"));
        clipSourceLbl.setWrapText(true);
        clipSourceLbl.setStyle("-fx-text-fill: -cs-text-soft;");
        Label clipStatus = new Label("");
        clipStatus.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        Button clipDownloadBtn = new Button(Messages.t("settings.ai.clip_download"));
        // Resets the service before the download and again afterwards. Between the two, the
        // embedding cache is cleared so no embeddings from the previous model remain. The button
        // is re-enabled on both success and failure, and that change also triggers the index
        // readout refresh below.
        clipDownloadBtn.setOnAction(e -> {
            clipDownloadBtn.setDisable(true);
            clipStatus.setText(Messages.t("settings.ai.clip_download_starting"));
            mc.executor.submit(() -> {
                try {
                    CLIPService.reset();
                    CLIPDownloader.download((name, done, total) ->
                            Platform.runLater(() -> {
                                String pct = total > 0
                                        ? String.format("%.0f%%", 100.0 * done / total)
                                        : String.format("%.1f MB", done / (1024.0 * 1024.0));
                                clipStatus.setText(Messages.t("settings.ai.clip_download_progress", name, pct));
                            }), null);
                    // A new model invalidates the existing embeddings: wipe the
                    // embedding cache and reset CLIPService.
                    EmbeddingCache.clearAll();
                    CLIPService.reset();
                    Platform.runLater(() -> {
                        clipStatus.setText(Messages.t("settings.ai.clip_download_done"));
                        clipDownloadBtn.setDisable(false);
                    });
                } catch (Throwable ex) {
                    Platform.runLater(() -> {
                        clipStatus.setText(Messages.t("settings.ai.clip_download_failed", ex.getMessage()));
                        clipDownloadBtn.setDisable(false);
                    });
                }
            });
        });
        HBox clipBtnRow = new HBox(8, clipDownloadBtn);
        clipBtnRow.setAlignment(Pos.CENTER_LEFT);

        // -- Missing-model status + bulk download
        Label modelsStatus = new Label("");
        modelsStatus.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        modelsStatus.setWrapText(true);
        Button downloadModelsBtn = new Button(Messages.t("settings.ai.models_download"));
        // With nothing missing, the button is disabled and the shared status text is shown.
        // Otherwise the sizes of the missing entries are summed and shown in whole MiB: entries of
        // 30 MiB and 12 MiB give a count of 2 and "42".
        Runnable refreshModelsStatus = () -> {
            List<ModelDownloader.Entry> missing = ModelDownloader.missing();
            if (missing.isEmpty()) {
                modelsStatus.setText(ModelPrompt.status());
                downloadModelsBtn.setDisable(true);
            } else {
                long totalBytes = 0;
                for (ModelDownloader.Entry e : missing) totalBytes += e.bytes();
                modelsStatus.setText(Messages.t("settings.ai.models_missing",
                        missing.size(), String.format("%.0f", totalBytes / (1024.0 * 1024.0))));
                downloadModelsBtn.setDisable(false);
            }
        };
        refreshModelsStatus.run();
        // Re-reads the missing list when clicked and shows all their licences in one confirmation.
        // The entries then download one after another on the executor. A failed entry shows its
        // error and the loop moves on to the next.
        downloadModelsBtn.setOnAction(e -> {
            List<ModelDownloader.Entry> todo = ModelDownloader.missing();
            if (todo.isEmpty()) return;
            // Show the licences before downloading; the user must confirm.
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                    ModelPrompt.licenceList(todo),
                    ButtonType.OK, ButtonType.CANCEL);
            confirm.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
            confirm.getDialogPane().setPrefWidth(560);
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            downloadModelsBtn.setDisable(true);
            mc.executor.submit(() -> {
                int okCount = 0;
                for (ModelDownloader.Entry entry : todo) {
                    try {
                        ModelDownloader.download(entry, (name, done, total) -> Platform.runLater(() -> {
                            String pct = total > 0
                                    ? String.format("%.0f%%", 100.0 * done / total)
                                    : String.format("%.1f MB", done / (1024.0 * 1024.0));
                            modelsStatus.setText(Messages.t("settings.ai.models_progress", name, pct));
                        }));
                        okCount++;
                    } catch (Throwable ex) {
                        final String m = ex.getMessage();
                        Platform.runLater(() -> modelsStatus.setText(
                                Messages.t("settings.ai.models_failed", entry.filename(), m)));
                    }
                }
                // When at least one download succeeded, the outcome is the "done" count. Otherwise
                // it is the last status text, which is the latest failure. It is captured before
                // the refresh because refreshModelsStatus overwrites the label.
                final int okFinal = okCount;
                Platform.runLater(() -> {
                    String outcome = okFinal > 0
                            ? Messages.t("settings.ai.models_done", okFinal)
                            : modelsStatus.getText();
                    // The button state is rebuilt from what is still missing, and the outcome text
                    // is then shown again. The button stays enabled only while something remains to
                    // download.
                    refreshModelsStatus.run();
                    modelsStatus.setText(outcome);
                });
            });
        });
        HBox modelsBtnRow = new HBox(8, downloadModelsBtn);
        modelsBtnRow.setAlignment(Pos.CENTER_LEFT);

        // CLIP search threshold slider on 0.040..0.140; the readout shows the
        // 3-decimal value.
        Label clipThresholdL = new Label(Messages.t("settings.ai.clip_threshold"));
        // Stored in thousandths. Range 40 to 140, so a stored 85 is shown as "0.085". A major unit
        // of 20 with 3 minor ticks puts ticks every 5, and snapping lands on multiples of 5.
        Slider clipThresholdSlider = new Slider(40, 140, AppPreferences.getAiSearchThresholdMilli());
        clipThresholdSlider.setShowTickLabels(false);
        clipThresholdSlider.setShowTickMarks(true);
        clipThresholdSlider.setMajorTickUnit(20);
        clipThresholdSlider.setMinorTickCount(3);
        clipThresholdSlider.setBlockIncrement(5);
        clipThresholdSlider.setSnapToTicks(true);
        clipThresholdSlider.setPrefWidth(280);
        Label clipThresholdVal = new Label(
                String.format("%.3f", AppPreferences.getAiSearchThresholdMilli() / 1000.0));
        clipThresholdVal.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-family: 'Menlo';");
        // The readout truncates with intValue before dividing by 1000. The value saved on OK is
        // rounded to the nearest 5 instead.
        clipThresholdSlider.valueProperty().addListener((o, old, number) ->
                clipThresholdVal.setText(String.format("%.3f", number.intValue() / 1000.0)));
        HBox clipThresholdRow = new HBox(8, clipThresholdSlider, clipThresholdVal);
        clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

        // Semantic phrase badges: on/off plus the phrase list.
        CheckBox phraseBadgesCb = new CheckBox(Messages.t("settings.ai.phrase_badges"));
        phraseBadgesCb.setSelected(AppPreferences.isSemanticBadgesEnabled());
        TextField phraseBadgesField = new TextField(AppPreferences.getSemanticBadgePrompts());
        phraseBadgesField.setPromptText(Messages.t("settings.ai.phrase_badges_prompt"));
        phraseBadgesField.setPrefWidth(360);
        // The phrase text stays editable only while badges are on, but the text is saved on OK
        // either way.
        phraseBadgesField.disableProperty().bind(phraseBadgesCb.selectedProperty().not());
        Label phraseBadgesHint = new Label(Messages.t("settings.ai.phrase_badges_hint"));
        phraseBadgesHint.setWrapText(true);
        phraseBadgesHint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");

        // Count and size of the on-disk embedding index.
        Label clipIndexL = new Label("");
        clipIndexL.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        // Reads the embedding count and size on the FX thread. It runs once now, and again each
        // time the semantic download button becomes enabled, which happens after a download ends
        // in success or failure.
        Runnable refreshClipIndex = () -> {
            int count = EmbeddingCache.countOnDisk();
            long bytes = EmbeddingCache.sizeOnDiskBytes();
            clipIndexL.setText(Messages.t("settings.ai.clip_indexed", count,
                    MainController.formatBytes(bytes)));
        };
        refreshClipIndex.run();
        clipDownloadBtn.disableProperty().addListener((o, was, now) -> { if (!now) refreshClipIndex.run(); });

        // Detection master toggle.
        CheckBox detectionEnabledCb = new CheckBox(Messages.t("settings.ai.detection_enabled"));
        detectionEnabledCb.setSelected(AppPreferences.isAiDetectionEnabled());
        detectionEnabledCb.setTooltip(new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));

        // Detection threshold sliders (percent); "Reset" restores the
        // default values.
        Label thresholdsHeader = new Label(Messages.t("settings.ai.thresholds_header"));
        thresholdsHeader.setStyle("-fx-text-fill: -cs-text; -fx-font-weight: bold;");
        // Each slider starts at its stored percentage. thresholdSliderFor sets the same range and
        // ticks for all of them.
        Slider nsfwSlider          = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
        Slider eyeSlider           = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
        Slider faceConfSlider      = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
        Slider personConfSlider    = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
        // Face match threshold (person grouping); 0..100 maps to 0..1.
        Slider faceMatchSlider     = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
        // AI-image probe threshold.
        Slider aiImageSlider       = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
        Button thresholdsReset     = new Button(Messages.t("settings.ai.thresholds_reset"));
        // Only moves the sliders, to 50, 50, 30, 25, 35 and 85. Nothing is stored until OK.
        thresholdsReset.setOnAction(e -> {
            nsfwSlider.setValue(50);
            eyeSlider.setValue(50);
            faceConfSlider.setValue(30);
            personConfSlider.setValue(25);
            faceMatchSlider.setValue(35);
            aiImageSlider.setValue(85);
        });
        VBox thresholdsBox = new VBox(8,
                thresholdsHeader,
                thresholdRow("settings.ai.threshold_nsfw", "settings.ai.threshold_nsfw_tooltip", nsfwSlider),
                thresholdRow("settings.ai.threshold_closed_eye", "settings.ai.threshold_closed_eye_tooltip", eyeSlider),
                thresholdRow("settings.ai.threshold_face_conf", "settings.ai.threshold_face_conf_tooltip", faceConfSlider),
                thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip", personConfSlider),
                thresholdRow("settings.ai.threshold_person_match", "settings.ai.threshold_person_match_tooltip", faceMatchSlider),
                thresholdRow("settings.ai.threshold_ai_image", "settings.ai.threshold_ai_image_tooltip", aiImageSlider));
        thresholdsBox.getChildren().add(thresholdsReset);

        Label detectorNoteLbl = new Label(Messages.t("settings.ai.detector_hint"));
        detectorNoteLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em; -fx-font-style: italic;");
        detectorNoteLbl.setWrapText(true);

        // AI tab, top to bottom: toggles, platform and status with the test button, semantic
        // search, detection, thresholds, the calibration section and the privacy note.
        VBox aiBox = new VBox(10,
                // On/off first, hardware option second.
                aiEnabledCb,
                neuralEngineCb,
                isolateAi,
                autoIndex,
                new Separator(),
                platformLbl,
                statusLbl,
                // Quick on-device smoke test.
                testBtn,
                new Separator(),
                // Semantic search threshold, index size and phrase badges.
                clipThresholdL, clipThresholdRow,
                clipIndexL,
                phraseBadgesCb, phraseBadgesField, phraseBadgesHint,
                new Separator(),
                detectionEnabledCb,
                detectorNoteLbl,
                new Separator(),
                thresholdsBox,
                // This device's calibration detail.
                advancedSep, advancedLbl, graphicsLbl, tuneStatus, tuneBtn, tuneHint,
                // Privacy statement so the user understands AI runs locally.
                new Separator(),
                aiPrivacyNote);
        aiBox.setPadding(new Insets(16));

        // Plug-ins tab.
        Label pluginsHeader = new Label(Messages.t("settings.plugins.intro"));
        pluginsHeader.setWrapText(true);
        pluginsHeader.setStyle("-fx-text-fill: -cs-text-soft;");

        Label semanticHeader = new Label(Messages.t("settings.plugins.semantic"));
        semanticHeader.setStyle("-fx-font-weight: bold;");
        Label faceHeader = new Label(Messages.t("settings.plugins.face"));
        faceHeader.setStyle("-fx-font-weight: bold;");
        Label detectorHeader2 = new Label(Messages.t("settings.plugins.detector"));
        detectorHeader2.setStyle("-fx-font-weight: bold;");

        Label pluginsNoteLbl = new Label(Messages.t("settings.plugins.manual"));
        pluginsNoteLbl.setWrapText(true);
        pluginsNoteLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");

        // In-app plug-in manager: a row per catalogue model. The refresher
        // rebuilds the whole list after any change.
        VBox pluginListBox = new VBox(6);
        // A one-slot array lets the lambda pass itself into every row it builds, so any row action
        // can call it to rebuild the whole list.
        Runnable[] pluginRefresh = new Runnable[1];
        pluginRefresh[0] = () -> {
            pluginListBox.getChildren().clear();
            // Rows follow catalogue order. Each rebuild creates fresh rows with installed state
            // read again.
            for (ModelDownloader.Entry e : ModelDownloader.CATALOG) {
                pluginListBox.getChildren().add(buildPluginRow(e, dlg, pluginRefresh[0]));
            }
        };
        pluginRefresh[0].run();
        Button revealModelsBtn = new Button(Messages.t("settings.plugins.reveal"));
        revealModelsBtn.setOnAction(e -> {
            // mkdirs makes sure the models folder exists before the system file browser opens it.
            AIService.MODELS_DIR.mkdirs();
            SystemFiles.open(AIService.MODELS_DIR);
        });
        Button refreshModelsBtn = new Button(Messages.t("settings.plugins.refresh"));
        refreshModelsBtn.setOnAction(e -> pluginRefresh[0].run());
        // Section header for the in-app plug-in manager, so the plug-ins read as grouped.
        Label modelsHeader = new Label(Messages.t("settings.plugins.models"));
        modelsHeader.setStyle("-fx-font-weight: bold;");
        HBox pluginToolRow = new HBox(8, revealModelsBtn, refreshModelsBtn, downloadModelsBtn);
        pluginToolRow.setAlignment(Pos.CENTER_LEFT);

        Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
        // Rebuilds the list whenever the tab is selected, so model files added to the folder
        // outside the app show up.
        pluginsTab.setOnSelectionChanged(e -> {
            if (pluginsTab.isSelected()) pluginRefresh[0].run();
        });
        VBox pluginsBox = new VBox(10,
                pluginsHeader,
                // Where plug-ins live on disk.
                modelsDirLbl,
                // Reveal folder / refresh list / download missing models.
                pluginToolRow,
                // Semantic search section.
                new Separator(), semanticHeader,
                clipSourceLbl, clipBtnRow, clipStatus,
                // In-app plug-in manager, headed so the plug-ins read as a grouped list.
                new Separator(), modelsHeader, pluginListBox,
                // Status summary.
                modelsStatus,
                // Manual install note.
                pluginsNoteLbl);
        pluginsBox.setPadding(new Insets(16));

        // The plug-in tab is created before the others so its selection handler could be attached.
        // Its content is set right after this call.
        tabPane.getTabs().addAll(
                new Tab(Messages.t("settings.tab.general"),   scrollableTab(generalBox)),
                new Tab(Messages.t("settings.tab.display"),   scrollableTab(displayBox)),
                new Tab(Messages.t("settings.tab.files"),     scrollableTab(filesBox)),
                new Tab(Messages.t("settings.tab.crop"),      scrollableTab(cropBox)),
                new Tab(Messages.t("settings.tab.playback"),  scrollableTab(playbackBox)),
                new Tab(Messages.t("settings.tab.ai"),        scrollableTab(aiBox)),
                pluginsTab
        );
        pluginsTab.setContent(scrollableTab(pluginsBox));

        // Preferred size of the tab area. Taller tab contents scroll inside it.
        tabPane.setPrefSize(620, 600);
        dlg.getDialogPane().setContent(tabPane);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Blocks until the dialog closes. Any result other than OK returns here without saving,
        // while the immediate actions taken above stay in effect.
        Optional<?> result = dlg.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        // Each "changed" flag is computed before its setter runs, because it compares the control
        // with the value still stored.
        boolean filterChanged = showHidden.isSelected() != AppPreferences.isShowHidden();
        AppPreferences.setShowHidden(showHidden.isSelected());
        // Persist extension lists as comma-separated strings.
        AppPreferences.setAllowedImageExtensions(imageExtField.getText().trim());
        AppPreferences.setAllowedVideoExtensions(videoExtField.getText().trim());
        // Images if that radio is ticked, then Videos, and Both otherwise.
        String chosenMode = mfImages.isSelected()
                ? "images"
                : mfVideos.isSelected()
                ? "videos"
                : "both";
        AppPreferences.setMediaFilterMode(chosenMode);
        // Cull-mode file-type filter.
        AppPreferences.setCullMediaMode(cmVideos.isSelected()
                ? "videos"
                : cmBoth.isSelected()
                ? "both"
                : "images");
        AppPreferences.setCullHintsVisible(cullHintsCb.isSelected());

        // AI on/off: when it changes, unload the AI models in the background.
        boolean priorAiEnabled = AppPreferences.isAIEnabled();
        AppPreferences.setAIEnabled(aiEnabledCb.isSelected());
        if (priorAiEnabled != aiEnabledCb.isSelected()) {
            // Fire-and-forget unload so the FX-thread dialog close isn't
            // blocked waiting for model teardown.
            Thread t = new Thread(AIService::unloadAll,
                    "ai-unload");
            // A daemon thread does not keep the JVM alive if the app exits while models are still
            // unloading.
            t.setDaemon(true);
            t.start();
        }
        AppPreferences.setAIUseNeuralEngine(neuralEngineCb.isSelected());
        AppPreferences.setIsolateAiResults(isolateAi.isSelected());
        AppPreferences.setAutoClipIndex(autoIndex.isSelected());
        AppPreferences.setWriteSidecars(writeSidecars.isSelected());
        AppPreferences.setSyncCopies(syncCopies.isSelected());
        AppPreferences.setVerifyCopies(verifyCopiesCb.isSelected());
        AppPreferences.setEmbedOriginalJpegs(embedOriginalJpegs.isSelected());
        // Called after the AI flags above are stored, so it sees the new settings.
        AICalibration.maybeAutoCalibrate();
        // Detection master toggle — when it flips, refresh the visibility
        // hook and re-filter both grids.
        boolean priorDetectionEnabled = AppPreferences.isAiDetectionEnabled();
        boolean newDetectionEnabled = detectionEnabledCb.isSelected();
        // Stored only on change. The detection visibility hook runs when it is set, and both grids
        // are filtered again.
        if (newDetectionEnabled != priorDetectionEnabled) {
            AppPreferences.setAiDetectionEnabled(newDetectionEnabled);
            if (mc.aiDetectionVisibilityRefresh != null) mc.aiDetectionVisibilityRefresh.run();
            mc.filter.applyGridFilter(mc.pane1);
            mc.filter.applyGridFilter(mc.pane2);
        }
        // Network-share thumbnail policy: reload the panes in place when it changes.
        AppPreferences.NetworkThumbnails priorThumbsPolicy = AppPreferences.getNetworkThumbnails();
        AppPreferences.NetworkThumbnails newThumbsPolicy = networkThumbsCombo.getValue();
        // The network-thumbnail policy changes only for a non-null, different choice. Pane 1
        // always reloads; pane 2 reloads only when split view is on and the pane exists.
        if (newThumbsPolicy != null && newThumbsPolicy != priorThumbsPolicy) {
            AppPreferences.setNetworkThumbnails(newThumbsPolicy);
            mc.reloadPaneInPlace(mc.pane1);
            if (mc.splitGridEnabled && mc.pane2 != null) mc.reloadPaneInPlace(mc.pane2);
        }
        // Threshold sliders, rounded to whole percents.
        AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwSlider.getValue()));
        AppPreferences.setClosedEyeThresholdPct((int) Math.round(eyeSlider.getValue()));
        AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
        AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
        // Persist + apply the face match threshold (0..100 → 0..1).
        AppPreferences.setFaceMatchThresholdPct((int) Math.round(faceMatchSlider.getValue()));
        // Reads back the stored percentage and converts it to the fraction the controller uses: 35
        // becomes 0.35.
        mc.faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;
        // AI-image probe threshold.
        AppPreferences.setAiImageThresholdPct((int) Math.round(aiImageSlider.getValue()));
        // CLIP-search threshold (milli-cosine), snapped to the nearest 5.
        AppPreferences.setAiSearchThresholdMilli(
                5 * (int) Math.round(clipThresholdSlider.getValue() / 5.0));

        // Semantic-badge phrases; clear the badge state so the new setting applies.
        AppPreferences.setSemanticBadgesEnabled(phraseBadgesCb.isSelected());
        AppPreferences.setSemanticBadgePrompts(phraseBadgesField.getText());
        // Badge state is cleared on every OK, whether or not the phrases changed.
        SemanticBadges.clear();

        // Cache-size cap. Run an immediate eviction sweep when the user
        // lowers the cap (or switches from Unlimited to a finite value).
        Integer newCacheMax = cacheMaxCombo.getValue();
        // An empty combo falls back to 10 GB. A sweep runs only when the new cap is finite and
        // either the old cap was unlimited or the new one is lower. 25 to 10 and 0 to 5 sweep; 10
        // to 25 and 5 to 0 do not.
        int newCacheMaxGB = newCacheMax == null ? 10 : newCacheMax;
        int prevCacheMaxGB = AppPreferences.getCacheMaxGB();
        AppPreferences.setCacheMaxGB(newCacheMaxGB);
        if (newCacheMaxGB > 0
                && (prevCacheMaxGB == 0 || newCacheMaxGB < prevCacheMaxGB)) {
            CacheEvictor.enforceCapAsync();
        }

        // Startup folder + show-splash + mobile import folder.
        AppPreferences.setStartupFolder(startupHome.isSelected()
                ? "home" : "last");
        AppPreferences.setShowSplash(showSplash.isSelected());
        // The folder path is trimmed, so a field holding only spaces is stored as empty.
        AppPreferences.setMobileImportDirectory(mobileImportField.getText().trim());

        // Grid display toggles; re-applied via applyViewMode below when changed.
        boolean needLiveApply = AppPreferences.isGridShowFilenames() != gridShowFilenames.isSelected()
                || AppPreferences.isShowDimensions() != showDimensions.isSelected();
        // needLiveApply was computed above, before these two setters overwrote the stored values.
        AppPreferences.setGridShowFilenames(gridShowFilenames.isSelected());
        AppPreferences.setShowDimensions(showDimensions.isSelected());
        AppPreferences.setCheckUpdates(checkUpdates.isSelected());
        AppPreferences.setDiagnosticLog(diagnosticLog.isSelected());
        if (viewerOpenModeCb.getValue() != null) {
            AppPreferences.setViewerOpenMode(viewerOpenModeCb.getValue());
        }
        AppPreferences.setRawFullDecode(rawFullDecode.isSelected());
        // Show IPTC Editor preference + live visibility toggle, only when the
        // feature gate allows the editor.
        boolean showIptc = showIptcEditor.isSelected();
        // The IPTC preference and the pane visibility change only when the gate allows the editor.
        // Otherwise the stored choice stays as it was.
        if (FeatureGate.iptcEditor()) {
            AppPreferences.setShowIptcEditor(showIptc);
            if (mc.iptcEditorPane != null) {
                mc.iptcEditorPane.setVisible(showIptc);
                mc.iptcEditorPane.setManaged(showIptc);
            }
        }
        // EXIF panel visibility — persist, show/hide, and refresh when shown.
        boolean showExif = showExifPanel.isSelected();
        AppPreferences.setShowExifPanel(showExif);
        // The EXIF pane may not exist. When it does, its visibility follows the box, and it is
        // refreshed only when shown so it does not display stale data.
        if (mc.exifPanel != null) {
            mc.exifPanel.setVisible(showExif);
            mc.exifPanel.setManaged(showExif);
            if (showExif) mc.refreshExifPanel();
        }

        // Video rendering mode.
        String newVideoMode = vmSw.isSelected() ? "software"
                           : vmMetal.isSelected() ? "metal"
                           : "hardware";
        // Any state other than Software or Metal is stored as "hardware".
        AppPreferences.setVideoMode(newVideoMode);

        // Subtitle appearance prefs.
        AppPreferences.setSubtitleFontFamily(subFont.getValue());
        // The size slider is rounded to a whole size. Both colours are converted with colorHex, so
        // they are stored without alpha.
        AppPreferences.setSubtitleFontSize((int) Math.round(subSize.getValue()));
        AppPreferences.setSubtitleTextColor(colorHex.apply(subColor.getValue()));
        AppPreferences.setSubtitleBannerEnabled(subBannerOn.isSelected());
        AppPreferences.setSubtitleBannerColor(colorHex.apply(subBanner.getValue()));
        AppPreferences.setSubtitleBannerOpacity((int) Math.round(subOpacity.getValue()));

        // Stack thumbnails default to expanded when opening a folder.
        AppPreferences.setStackDefaultExpanded(stackDefaultExpanded.isSelected());
        AppPreferences.setNonDestructiveEdit(nonDestructiveEdit.isSelected());
        // ".. (parent folder)" entry in the cull-grid listing.
        boolean dotDotChanged = useDotDotParent.isSelected() != AppPreferences.isUseDotDotParent();
        // dotDotChanged compares against the value stored before this write.
        AppPreferences.setUseDotDotParent(useDotDotParent.isSelected());

        // Slideshow interval picker.
        Integer newInterval = slideshowCombo.getValue();
        // The combos are non-editable and always have a value, but the null check keeps a missing
        // selection from overwriting the stored value.
        if (newInterval != null) AppPreferences.setSlideshowIntervalSeconds(newInterval);

        // Image conversion default format.
        if (convertFormatCombo.getValue() != null) {
            AppPreferences.setConvertFormat(convertFormatCombo.getValue());
        }
        // The quality is saved even when the chosen format is lossless and the slider is disabled.
        AppPreferences.setConvertQuality((int) Math.round(convertQualitySlider.getValue()));

        // Arrow-key scrub step.
        Integer newScrubStep = scrubStepCombo.getValue();
        if (newScrubStep != null) AppPreferences.setScrubStepSeconds(newScrubStep);

        // Default grid sort.
        SortField newSortField = defaultSortField.getValue();
        // The enum name is stored, which SortField.valueOf reads back when the dialog opens next
        // time.
        if (newSortField != null) AppPreferences.setDefaultSortField(newSortField.name());
        AppPreferences.setDefaultSortAsc(defaultSortAsc.isSelected());

        // Snapshot format.
        AppPreferences.setVideoSnapshotFormat(snapshotFmtCombo.getValue());

        // Map the chosen label back to its stored value, independent of the
        // current UI language.
        String chosenPolicy = "ask";
        // Finds the index of the shown label and stores the value at that index, defaulting to
        // "ask". Because labels are compared, the arrays must still be the ones built when the
        // dialog opened.
        for (int i = 0; i < conflictLabels.length; i++) {
            if (conflictLabels[i].equals(conflictCombo.getValue())) { chosenPolicy = conflictVals[i]; break; }
        }
        AppPreferences.setConflictPolicy(chosenPolicy);
        // File-deletion policy.
        boolean newPermanent = permanentPolicyRb.isSelected();
        // Stored as the string "permanent" or "trash".
        AppPreferences.setDeletePolicy(newPermanent ? "permanent" : "trash");
        // Trash confirmation toggle + retention days.
        AppPreferences.setConfirmTrash(confirmTrashBox.isSelected());
        Integer retentionDays = trashRetentionCombo.getValue();
        // An empty retention combo is stored as 0, which means never purge.
        AppPreferences.setTrashRetentionDays(retentionDays == null ? 0 : retentionDays);

        // Persist custom crop presets in table order.
        AppPreferences.setCropCustomPresets(new ArrayList<>(cropTable.getItems()));

        // Theme style + dark mode. When either changes, re-apply the
        // user-agent stylesheet and the app theme.
        String  newTheme  = themeStyleCombo.getValue();
        String  prevTheme = AppPreferences.getThemeStyle();
        // Each theme value is written only when it changed. If either changed, the user-agent
        // stylesheet is applied before the app theme, and the app theme is applied with the new
        // dark-mode value.
        boolean themeChanged = (newTheme != null && !newTheme.equals(prevTheme));
        if (themeChanged) AppPreferences.setThemeStyle(newTheme);
        boolean newDarkVal = darkMode.isSelected();
        boolean prevDark   = AppPreferences.isDarkMode();
        boolean darkChanged = (newDarkVal != prevDark);
        if (darkChanged) AppPreferences.setDarkMode(newDarkVal);
        if (themeChanged || darkChanged) {
            ThemeUtil.applyUserAgent();
            mc.applyTheme(AppPreferences.isDarkMode());
        }

        // Language persists immediately and the in-process Messages switch
        // too; offerRestart then prompts for a restart.
        String newLang = languageCombo.getValue();
        String prevLang = Messages.activeLanguage();
        // A language change is stored and also switched in Messages for this process. The restart
        // offer comes at the very end.
        boolean languageChanged = newLang != null && !newLang.equals(prevLang);
        if (languageChanged) {
            AppPreferences.setLanguage(newLang);
            Messages.setLanguage(newLang);
        }

        // Both grids are filtered again on every OK, so changes to extensions, media filter and
        // hidden files take effect.
        mc.filter.applyGridFilter(mc.pane1);
        mc.filter.applyGridFilter(mc.pane2);
        // The current folder is reopened unless the language changed; in that case the restart
        // prompt follows instead.
        if (mc.currentLocalDir != null && !languageChanged) mc.openLocalDirectory(mc.currentLocalDir);
        // The folder tree is rebuilt only when the show-hidden setting flipped.
        if (filterChanged) mc.tree.rebuildFolderTree();
        // Re-apply viewMode so the grid display toggles take effect live.
        if (needLiveApply) {
            mc.applyViewMode(mc.pane1);
            mc.applyViewMode(mc.pane2);
        }
        // Re-render the `..` row when the toggle flips so it appears/vanishes.
        if (dotDotChanged) {
            // Re-applying the view mode rebuilds the listing. The table refresh then redraws the
            // rows, so the ".." entry appears or disappears in both panes.
            mc.applyViewMode(mc.pane1); mc.applyViewMode(mc.pane2);
            if (mc.pane1.table() != null) mc.pane1.table().refresh();
            if (mc.pane2.table() != null) mc.pane2.table().refresh();
        }
        // Comes last, so every other preference is already saved before the restart prompt.
        if (languageChanged) mc.offerRestart();
    }

    /** Helper: build a small dialog to add or edit a custom crop preset
     *  (name + W + H). Returns [name, width, height] on OK, or null when
     *  the user cancels / the inputs are invalid.
     *
     *  <p>The unit dropdown supports <b>px / pt / in / cm / mm</b>; when
     *  any non-pixel unit is selected an extra "DPI" field appears for
     *  the unit→pixel conversion so the stored preset is always px-based. */
    String[] showCropPresetDialog(String[] initial) {
        // initial null means add mode and selects the add title and header. Otherwise the fields
        // are prefilled from the row, whose sizes are already in pixels, and the unit starts at
        // px.
        Dialog<String[]> dialog = Dialogs.owned(new Dialog<>());
        dialog.setTitle(Messages.t(initial == null ? "crop.add_size_title" : "crop.edit_size_title"));
        dialog.setHeaderText(Messages.t(initial == null ? "crop.add_size_header" : "crop.edit_size_header"));
        TextField nameField = new TextField(initial == null ? "" : initial[0]);
        TextField widthField = new TextField(initial == null ? "" : initial[1]);
        TextField heightField = new TextField(initial == null ? "" : initial[2]);
        nameField.setPromptText(Messages.t("crop.name_prompt"));
        widthField.setPromptText(Messages.t("crop.width_prompt"));
        heightField.setPromptText(Messages.t("crop.height_prompt"));
        ComboBox<String> unitCombo = new ComboBox<>();
        unitCombo.getItems().addAll("px", "pt", "in", "cm", "mm");
        unitCombo.setValue("px");
        // DPI starts at 300 and is used only for non-pixel units.
        TextField dpiField = new TextField("300");
        Label dpiL = new Label(Messages.t("label.dpi"));
        // The DPI field only shows for non-pixel units.
        BooleanBinding nonPixel = unitCombo.valueProperty().isNotEqualTo("px");
        dpiL.visibleProperty().bind(nonPixel);
        dpiL.managedProperty().bind(nonPixel);
        dpiField.visibleProperty().bind(nonPixel);
        dpiField.managedProperty().bind(nonPixel);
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
        grid.add(dpiL, 2, 3);
        grid.add(dpiField, 3, 3);
        grid.setPadding(new Insets(14));
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Invalid input also produces null, the same as Cancel, so the caller cannot tell them
        // apart. A blank name, a size of zero or less, a DPI of zero or less, a non-numeric entry,
        // or a result under 1 px all give null.
        dialog.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            String name = nameField.getText() == null ? "" : nameField.getText().trim();
            if (name.isEmpty()) return null;
            try {
                double w = Double.parseDouble(widthField.getText().trim());
                double h = Double.parseDouble(heightField.getText().trim());
                if (w <= 0 || h <= 0) return null;
                String unit = unitCombo.getValue();
                int pxW;
                int pxH;
                if ("px".equals(unit)) {
                    pxW = (int) Math.round(w);
                    pxH = (int) Math.round(h);
                } else {
                    // DPI is read only for non-pixel units, so a bad DPI entry does not matter
                    // while px is selected.
                    double dpi = Double.parseDouble(dpiField.getText().trim());
                    if (dpi <= 0) return null;
                    // Convert to inches, then to pixels at the given DPI.
                    double inW;
                    double inH;
                    switch (unit) {
                        // Every unit is first converted to inches. For example, 10 cm at 300 DPI
                        // is 3.937 in, times 300 is 1181.1, which rounds to 1181 px.
                        case "pt" -> { inW = w / 72.0; inH = h / 72.0; }
                        case "in" -> { inW = w; inH = h; }
                        case "cm" -> { inW = w / 2.54; inH = h / 2.54; }
                        case "mm" -> { inW = w / 25.4; inH = h / 25.4; }
                        // Not reached with the five fixed unit items, but a switch statement that
                        // assigns both variables needs every path to end.
                        default -> { return null; }
                    }
                    pxW = (int) Math.round(inW * dpi);
                    pxH = (int) Math.round(inH * dpi);
                }
                // Catches sizes that round down to zero: 0.001 in at 300 DPI is 0.3 px, which
                // rounds to 0 and is rejected.
                if (pxW < 1 || pxH < 1) return null;
                return new String[]{name, String.valueOf(pxW), String.valueOf(pxH)};
            } catch (NumberFormatException ex) {
                return null;
            }
        });
        return dialog.showAndWait().orElse(null);
    }

    /** Wrap a settings tab's content in a ScrollPane so all tabs scroll
     *  identically. Used for every tab body in the Settings dialog —
     *  protects against the case where one tab becomes taller than the
     *  dialog and the OK / Cancel buttons fall off the bottom. */
    ScrollPane scrollableTab(Region content) {
        ScrollPane sp = new ScrollPane(content);
        // Fitting to width lets labels with wrap enabled wrap inside the tab instead of needing a
        // horizontal scroll bar.
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }

    /** Wipe one cache subtree, addressed by its name without the "cache/"
     *  prefix, or the special {@code "embeddings"} (cleared via
     *  EmbeddingCache). {@code "thumbs"} lives directly under ~/.cullstack
     *  and also drops the in-memory thumbnails. The disk sweep spares
     *  offline-pinned entries. */
    CacheEvictor.Sweep clearCacheSubtree(String subtree) {
        // Embeddings are cleared through EmbeddingCache, whose count becomes the removed figure.
        // Nothing is kept, so the kept-bytes figure is 0.
        if ("embeddings".equals(subtree)) {
            return new CacheEvictor.Sweep(EmbeddingCache.clearAll(), 0L);
        }
        File cacheRoot = new File(System.getProperty("user.home"), ".cullstack");
        File dir;
        if ("thumbs".equals(subtree)) {
            // Thumbnails held in memory are dropped as well as the files, so no thumbnails from
            // before the clear are shown again. This subtree sits directly under ~/.cullstack, not
            // under cache/.
            ImageService.clearMemoryThumbnails();
            dir = new File(cacheRoot, "thumbs");
        } else {
            dir = new File(cacheRoot, "cache/" + subtree);
        }
        // The shield comes from OfflinePins over the same root, so pinned entries are kept and
        // their bytes are reported back.
        return CacheEvictor.sweep(dir, true, OfflinePins.get().shield(cacheRoot));
    }

    /** Wipe every managed cache subtree, then FaceCountCache; the result
     *  sums what each subtree sweep removed and kept. */
    CacheEvictor.Sweep clearAllCaches() {
        int removed = 0;
        long keptBytes = 0;
        // Strips the "cache/" prefix in the same way as the combo, so each token means the same
        // thing to clearCacheSubtree.
        for (String subtree : CacheEvictor.managedSubpaths()) {
            String tok = subtree.startsWith("cache/")
                    ? subtree.substring("cache/".length())
                    : subtree;
            CacheEvictor.Sweep sweep = clearCacheSubtree(tok);
            // Totals across subtrees: sweeps removing 10 and 5 entries and keeping 0 and 2,048
            // bytes give 15 removed and 2,048 kept.
            removed += sweep.removed();
            keptBytes += sweep.keptBytes();
        }
        // Cleared after the disk sweeps and not counted in the removed total.
        FaceCountCache.clearAll();
        return new CacheEvictor.Sweep(removed, keptBytes);
    }

    /**
     * (Re)populate the Offline-folders list with one row per persisted pin:
     * label, subfolder note, on-disk size, pending-sync count and a "Remove"
     * (drop the pin). On removal the list rebuilds and {@code onChanged}
     * re-reads the cache-usage readout. Sizes are computed off the FX thread
     * because the walk hits disk.
     */
    private void fillOfflineFolders(VBox box, Runnable onChanged) {
        // Cleared first, because this method is also the rebuild after a pin is removed and would
        // otherwise add duplicate rows.
        box.getChildren().clear();
        List<OfflinePins.Pin> pins = OfflinePins.get().all();
        // With no pins, a single "none" label is shown and no size walk starts.
        if (pins.isEmpty()) {
            Label none = new Label(Messages.t("settings.offline_folders.none"));
            none.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            box.getChildren().add(none);
            return;
        }
        File cacheRoot = new File(System.getProperty("user.home"), ".cullstack");
        for (OfflinePins.Pin pin : pins) {
            // Resolve the pin's connection profile to its display name, if any.
            ConnectionProfile prof = ConnectionStore.get().byId(pin.profileId());
            String label = OfflinePins.labelFor(pin, prof == null ? null : prof.name);
            Label nameLbl = new Label(label);
            Label sizeLbl = new Label(pin.recursive()
                    ? Messages.t("settings.offline_folders.with_subfolders") : "");
            sizeLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            // Size readout fills in asynchronously.
            Label sizePlaceholder = new Label("\u2026");
            sizePlaceholder.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            // One executor task per pin. Until it finishes the size shows "…".
            mc.executor.submit(() -> {
                long bytes = OfflinePins.get().bytesOf(cacheRoot, pin);
                Platform.runLater(() -> sizePlaceholder.setText(MainController.humanSize(bytes)));
            });
            // How many files here are still waiting to sync.
            int pendingCount = OfflineStore.get()
                    .pendingCount(pin.source(), pin.profileId(), pin.root(), pin.recursive());
            // Read on the FX thread. The label stays empty when nothing is waiting to sync.
            Label pending = new Label(pendingCount > 0
                    ? Messages.t("settings.offline_folders.pending", pendingCount) : "");
            pending.setStyle("-fx-text-fill: -color-warning-fg; -fx-font-size: 0.85em;");
            Button remove = new Button(Messages.t("settings.offline_folders.remove"));
            // Passes the size text shown right now, which is still "…" if the walk has not
            // finished. After removal, the list rebuilds and the usage readout refreshes.
            remove.setOnAction(e -> mc.confirmRemoveOfflinePin(pin,
                    sizePlaceholder.getText(), () -> {
                        fillOfflineFolders(box, onChanged);
                        onChanged.run();
                    }));
            HBox row = new HBox(8, nameLbl, sizeLbl, sizePlaceholder, pending, remove);
            row.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().add(row);
        }
    }

    /** A 0..100 percent-threshold slider with tick labels, used for every
     *  detection threshold in Settings → AI. */
    Slider thresholdSliderFor(int initialPct) {
        // No snapping, so the value can be fractional. The readout and the value saved on OK both
        // round it to a whole percent.
        Slider s = new Slider(0, 100, initialPct);
        s.setShowTickLabels(true);
        s.setShowTickMarks(true);
        s.setMajorTickUnit(10);
        s.setMinorTickCount(1);
        s.setSnapToTicks(false);
        s.setPrefWidth(280);
        return s;
    }

    /** Build a horizontal "label | slider | value-readout" row for one
     *  threshold; the readout shows the value as a 0..1 fraction. */
    HBox thresholdRow(String labelKey, String tooltipKey, Slider slider) {
        Label lbl = new Label(Messages.t(labelKey));
        lbl.setMinWidth(180);
        lbl.setTooltip(new Tooltip(Messages.t(tooltipKey)));
        // The first readout divides the initial value directly. Later readouts round first, so
        // 34.6 is shown as "0.35".
        Label val = new Label(String.format("%.2f", slider.getValue() / 100.0));
        val.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-family: 'Menlo'; -fx-min-width: 40px;");
        slider.valueProperty().addListener((o, old, num) ->
                val.setText(String.format("%.2f", Math.round(num.doubleValue()) / 100.0)));
        HBox row = new HBox(8, lbl, slider, val);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Bundle the local log files + a short machine summary into a zip the user
     * can attach to a bug report. Returns true on success.
     */
    private boolean writeDiagnosticReport(File dest) {
        try {
            File logDir = new File(System.getProperty("user.home"), ".cullstack/logs");
            // Try-with-resources closes the zip, and with it the file, even when an entry fails.
            // Any exception makes the method return false.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
                for (String name : new String[] { "cullstack.log", "cullstack-prev.log" }) {
                    File f = new File(logDir, name);
                    if (f.isFile()) {
                        zip.putNextEntry(new ZipEntry(name));
                        // Files.copy writes the log into the open entry and leaves the zip stream
                        // open for the next entry.
                        Files.copy(f.toPath(), zip);
                        zip.closeEntry();
                    }
                }
                // The machine summary is always added, even when neither log file exists.
                zip.putNextEntry(new ZipEntry("about.txt"));
                zip.write(machineSummary().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A compact description of this machine attached to reports. */
    private static String machineSummary() {
        // Plain text, one fact per line. Max heap uses whole-MiB integer division: 4,294,967,296
        // bytes gives 4096 MB.
        Runtime rt = Runtime.getRuntime();
        return "Cullstack " + Cullstack.versionWithBuild()
                + " (released " + Cullstack.BUILD_RELEASED + ")\n"
                + "OS: " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "Cores: " + rt.availableProcessors() + ", max heap: "
                + (rt.maxMemory() / (1024 * 1024)) + " MB\n"
                + "Language: " + Messages.activeLanguage() + "\n"
                + "Diagnostic log: "
                + (AppPreferences.isDiagnosticLog() ? "on" : "off") + "\n";
    }

}
