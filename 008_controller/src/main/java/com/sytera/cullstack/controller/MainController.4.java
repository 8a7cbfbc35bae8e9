/*
 * Builds the tabbed settings dialog, with General, Display, Files, Crop, Playback, AI and Plugins
 * tabs, and seeds every control from AppPreferences or from the current Messages language. When
 * the user confirms, it writes each control's value back to AppPreferences and then refreshes
 * whatever depends on those values. Background lookups such as the cache size and the GPU summary
 * run on the shared executor and post their results back to controls through Platform.runLater.
 * The confirm handler reads and updates controller state shared with the rest of the class: both
 * panes, splitGridEnabled, scene, the two optional side panels, currentLocalDir and
 * faceMatchThreshold. Preferences are written before the refresh calls run, so those calls see the
 * new values, and a language change ends with a restart offer instead of reopening the folder.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIImageDetector;
import com.sytera.cullstack.ui.MetalVideoSurface;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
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
import javafx.scene.layout.VBox;

public final class MainController {

  // === Fields ===

  private final ExecutorService executor =
      java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        // Daemon threads, so a lookup still running when the app exits does not keep the JVM
        // alive.
        t.setDaemon(true);
        return t;
      });

  /**
   * Folder the grid currently shows. After settings are confirmed it is reopened, when non-null
   * and the language is unchanged, so new filters and sort defaults take effect.
   */
  private java.io.File currentLocalDir;
  /**
   * Optional hook that is run only when the AI-detection setting actually changes. It may be null,
   * and the confirm handler checks for that.
   */
  private Runnable aiDetectionVisibilityRefresh;

  /**
   * Both panes are always constructed, so confirm-time calls such as applyGridFilter(pane2) can
   * run even when only one grid is showing.
   */
  private final PaneState pane1 = new PaneState(1);
  private final PaneState pane2 = new PaneState(2);
  /**
   * Gates whether pane2 is reloaded in place after the network-thumbnail mode changes.
   */
  private boolean splitGridEnabled = false;
  /**
   * Passed to ThemeUtil.apply when the theme style or dark mode changes.
   */
  private Scene scene;
  /**
   * Optional panels that may be null. The confirm handler sets both visible and managed on them,
   * so a hidden panel also gives up its layout space.
   */
  private javafx.scene.control.TitledPane iptcEditorPane;
  private javafx.scene.control.TitledPane exifPanel;

  /**
   * Stored as a fraction although the preference holds a percent. For example, 60 becomes 0.6f.
   * The confirm handler re-derives it after writing the preference, so it stays in step with the
   * stored value.
   */
  private float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;

  /**
   * Sort choices for the default-sort combo. The constant's name() is what gets persisted, and
   * valueOf reads it back. The label key is resolved only at display time, so labels follow the
   * active language.
   */
  private enum SortField {
    NAME("sort.name"),
    MODIFIED("sort.date_modified"),
    CREATED("sort.date_created"),
    SIZE("sort.size"),
    RATING("sort.rating"),
    FLAG("sort.flag"),
    MANUAL("sort.manual");

    final String labelKey;
    SortField(String labelKey) { this.labelKey = labelKey; }
    /**
     * Looks up the message on every call, so a language change shows up the next time the combo
     * renders.
     */
    String label() { return Messages.t(labelKey); }
  }

  // === Settings dialog ===

  /** Builds the settings dialog and stores the chosen values when it is confirmed with OK. */
  private void openSettingsDialog() {
    Dialog<ButtonType> dialog = owned(new Dialog<>());
    dialog.setTitle(Messages.t("settings.title"));
    dialog.setHeaderText(Messages.t("settings.header"));

    // Every control starts from the stored value, and nothing is written until OK is pressed.
    // Cancel or closing the dialog therefore leaves all preferences untouched.
    CheckBox hiddenCheck = new CheckBox(Messages.t("settings.show_hidden"));
    hiddenCheck.setSelected(AppPreferences.isShowHidden());

    Label startupLabel = new Label(Messages.t("settings.startup"));
    ToggleGroup startupGroup = new ToggleGroup();
    RadioButton startupLast = new RadioButton(Messages.t("settings.startup_last"));
    RadioButton startupHome = new RadioButton(Messages.t("settings.startup_home"));
    startupLast.setToggleGroup(startupGroup);
    startupHome.setToggleGroup(startupGroup);
    // Only the exact stored value "home" selects the home option. Any other value, including null,
    // falls back to reopening the last folder.
    if ("home".equals(AppPreferences.getStartupFolder())) startupHome.setSelected(true);
    else startupLast.setSelected(true);
    HBox startupRow = new HBox(16, startupLast, startupHome);
    CheckBox showSplashCheck = new CheckBox(Messages.t("settings.show_splash"));
    showSplashCheck.setSelected(AppPreferences.isShowSplash());

    CheckBox gridFilenamesCheck = new CheckBox(Messages.t("settings.grid_show_filenames"));
    gridFilenamesCheck.setSelected(AppPreferences.isGridShowFilenames());
    CheckBox updateCheck = new CheckBox(Messages.t("settings.check_updates"));
    updateCheck.setSelected(AppPreferences.isCheckUpdates());

    CheckBox showIptcCheck = new CheckBox(Messages.t("settings.show_iptc_editor"));
    showIptcCheck.setSelected(AppPreferences.isShowIptcEditor());
    bindDisableTo(showIptcCheck, FeatureGate::iptcEditor);
    CheckBox showExifCheck = new CheckBox(Messages.t("settings.show_exif_panel"));
    showExifCheck.setSelected(AppPreferences.isShowExifPanel());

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
    // Metal availability is checked once, when the dialog opens. If it is unavailable, the option
    // is disabled and its tooltip replaced with the reason.
    boolean metalAvailable = MetalVideoSurface.isAvailable();
    if (!metalAvailable) {
      videoModeMetal.setDisable(true);
      videoModeMetal.setTooltip(new Tooltip(Messages.t("settings.video_mode_metal_unavailable")));
    }
    // Stored mode mapping: "software" selects software; "metal" selects Metal only when it is
    // available and otherwise hardware; any other value selects hardware. At least one radio
    // always ends up selected, which the confirm-time mapping relies on.
    switch (AppPreferences.getVideoMode()) {
      case "software" -> videoModeSoftware.setSelected(true);
      case "metal" -> {
        if (metalAvailable) {
          videoModeMetal.setSelected(true);
        } else {
          videoModeHardware.setSelected(true);
        }
      }
      default -> videoModeHardware.setSelected(true);
    }
    Label videoModeLabel = new Label(Messages.t("settings.video_mode"));
    VBox videoModeRow = new VBox(4, videoModeLabel, videoModeSoftware, videoModeHardware, videoModeMetal);

    ComboBox<String> fontCombo = new ComboBox<>();
    // Lists every font family installed on the system. The stored family is set as the value even
    // when it is not among them.
    fontCombo.getItems().addAll(javafx.scene.text.Font.getFamilies());
    fontCombo.setValue(AppPreferences.getSubtitleFontFamily());
    fontCombo.setVisibleRowCount(12);

    // Subtitle size slider, limited to 12 to 48.
    Slider sizeSlider = new Slider(12, 48, AppPreferences.getSubtitleFontSize());
    sizeSlider.setMajorTickUnit(6);
    sizeSlider.setBlockIncrement(1);
    sizeSlider.setPrefWidth(180);
    Label sizeLabel = new Label(String.valueOf(AppPreferences.getSubtitleFontSize()));
    sizeSlider.valueProperty().addListener((obs, ov, nv) -> formatIntegerLabel(sizeLabel, obs, ov, nv));

    javafx.scene.control.ColorPicker textColorPicker = new javafx.scene.control.ColorPicker(
        javafx.scene.paint.Color.web(AppPreferences.getSubtitleTextColor()));

    CheckBox bannerCheck = new CheckBox(Messages.t("settings.subtitles.background"));
    bannerCheck.setSelected(AppPreferences.isSubtitleBannerEnabled());
    javafx.scene.control.ColorPicker bannerColorPicker = new javafx.scene.control.ColorPicker(
        javafx.scene.paint.Color.web(AppPreferences.getSubtitleBannerColor()));
    Slider opacitySlider = new Slider(0, 100, AppPreferences.getSubtitleBannerOpacity());
    opacitySlider.setMajorTickUnit(25);
    opacitySlider.setBlockIncrement(5);
    opacitySlider.setPrefWidth(180);
    Label opacityLabel = new Label(AppPreferences.getSubtitleBannerOpacity() + "%");
    opacitySlider.valueProperty().addListener((obs, ov, nv) -> formatPercentLabel(opacityLabel, obs, ov, nv));
    // Bound rather than set once, so the banner color and opacity controls re-enable and disable
    // live as the banner checkbox is toggled.
    bannerColorPicker.disableProperty().bind(bannerCheck.selectedProperty().not());
    opacitySlider.disableProperty().bind(bannerCheck.selectedProperty().not());

    // Converts a picked color to #RRGGBB by scaling each 0..1 channel to 0..255, rounding, and
    // printing two uppercase hex digits. For example, red 1.0, green 0.5, blue 0.0 gives 255, 128
    // (127.5 rounded up), 0, which prints as "#FF8000". Opacity is not encoded, because the banner
    // opacity has its own slider.
    java.util.function.Function<javafx.scene.paint.Color, String> colorToHex =
        c -> String.format("#%02X%02X%02X",
            (int) Math.round(c.getRed() * 255),
            (int) Math.round(c.getGreen() * 255),
            (int) Math.round(c.getBlue() * 255));

    Label subtitlesHeader = new Label(Messages.t("settings.subtitles"));
    subtitlesHeader.setStyle("-fx-font-weight: bold;");
    GridPane subtitleGrid = new GridPane();
    subtitleGrid.setHgap(8);
    subtitleGrid.setVgap(6);
    subtitleGrid.addRow(0, new Label(Messages.t("settings.subtitles.font")), fontCombo);
    subtitleGrid.addRow(1, new Label(Messages.t("settings.subtitles.size")), new HBox(8, sizeSlider, sizeLabel));
    subtitleGrid.addRow(2, new Label(Messages.t("settings.subtitles.text_color")), textColorPicker);
    // The banner checkbox spans both grid columns in row 3, so it sits on its own line between the
    // text and background rows.
    subtitleGrid.add(bannerCheck, 0, 3, 2, 1);
    subtitleGrid.addRow(4, new Label(Messages.t("settings.subtitles.background_color")), bannerColorPicker);
    subtitleGrid.addRow(5, new Label(Messages.t("settings.subtitles.background_opacity")),
        new HBox(8, opacitySlider, opacityLabel));
    VBox subtitlesBox = new VBox(4, subtitlesHeader, subtitleGrid);

    CheckBox stackExpandedCheck = new CheckBox(Messages.t("settings.stack_default_expanded"));
    stackExpandedCheck.setSelected(AppPreferences.isStackDefaultExpanded());
    stackExpandedCheck.setTooltip(
        new Tooltip(Messages.t("settings.stack_default_expanded_tooltip")));

    CheckBox nonDestructiveCheck = new CheckBox(Messages.t("settings.nondestructive_edit"));
    nonDestructiveCheck.setSelected(AppPreferences.isNonDestructiveEdit());
    nonDestructiveCheck.setTooltip(
        new Tooltip(Messages.t("settings.nondestructive_edit_tooltip")));

    CheckBox dotDotCheck = new CheckBox(Messages.t("settings.dotdot_parent"));
    dotDotCheck.setSelected(AppPreferences.isUseDotDotParent());
    dotDotCheck.setTooltip(new Tooltip(Messages.t("settings.dotdot_parent_tooltip")));

    Label sortLabel = new Label(Messages.t("settings.default_sort"));
    ComboBox<SortField> fieldBox = new ComboBox<>();
    fieldBox.getItems().addAll(SortField.values());
    // The combo is not editable, so only toString is needed; fromString returns null. Null is
    // displayed as an empty string.
    fieldBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(SortField f) { return f == null ? "" : f.label(); }
      @Override public SortField fromString(String s) { return null; }
    });
    // valueOf rejects any stored name that matches no constant by throwing
    // IllegalArgumentException. That exception is caught and the combo falls back to NAME.
    try {
      fieldBox.setValue(SortField.valueOf(AppPreferences.getDefaultSortField()));
    } catch (IllegalArgumentException ex) {
      fieldBox.setValue(SortField.NAME);
    }
    ToggleGroup dirGroup = new ToggleGroup();
    RadioButton dirAsc = new RadioButton(Messages.t("settings.sort_asc"));
    RadioButton dirDesc = new RadioButton(Messages.t("settings.sort_desc"));
    dirAsc.setToggleGroup(dirGroup);
    dirDesc.setToggleGroup(dirGroup);
    if (AppPreferences.getDefaultSortAsc()) dirAsc.setSelected(true);
    else dirDesc.setSelected(true);

    Button clearSortsButton = new Button(Messages.t("settings.clear_folder_sorts"));
    clearSortsButton.setOnAction(e -> confirmClearFolderSorts(e));

    Label slideshowLabel = new Label(Messages.t("settings.slideshow_interval"));
    ComboBox<Integer> intervalBox = new ComboBox<>();
    // Only these intervals are offered. A stored value outside the list, such as 7, shows as 5 and
    // is saved as 5 if OK is pressed.
    intervalBox.getItems().addAll(3, 5, 10, 30, 60);
    intervalBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(Integer n) {
        return n == null ? "" : Messages.t("settings.slideshow_seconds", n);
      }
      @Override public Integer fromString(String s) { return null; }
    });
    int cur = AppPreferences.getSlideshowIntervalSeconds();
    // contains compares the boxed stored int against the Integer items by value.
    if (intervalBox.getItems().contains(cur)) intervalBox.setValue(cur);
    else intervalBox.setValue(5);

    Label scrubLabel = new Label(Messages.t("settings.scrub_step"));
    ComboBox<Integer> scrubBox = new ComboBox<>();
    // Scrub steps get the same fallback to 5 as the slideshow interval, and they reuse the
    // slideshow seconds message for their label.
    scrubBox.getItems().addAll(1, 2, 3, 5, 10, 30);
    scrubBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(Integer n) {
        return n == null ? "" : Messages.t("settings.slideshow_seconds", n);
      }
      @Override public Integer fromString(String s) { return null; }
    });
    int curScrub = AppPreferences.getScrubStepSeconds();
    if (scrubBox.getItems().contains(curScrub)) scrubBox.setValue(curScrub);
    else scrubBox.setValue(5);

    Label convertFormatLabel = new Label(Messages.t("settings.convert_format"));
    ComboBox<String> convertFormatBox = new ComboBox<>();
    // JPG, PNG and WebP are always offered. HEIC is added only when the HEIC decoder reports it is
    // available.
    convertFormatBox.getItems().addAll("jpg", "png");
    convertFormatBox.getItems().add("webp");
    if (com.sytera.cullstack.service.HeicDecoder.isAvailable()) {
      convertFormatBox.getItems().add("heic");
    }
    convertFormatBox.setConverter(new javafx.util.StringConverter<>() {
      // Displays formats in uppercase. fromString lowercases, so a round trip gives back the
      // stored lowercase code.
      @Override public String toString(String s) { return s == null ? "" : s.toUpperCase(); }
      @Override public String fromString(String s) { return s == null ? null : s.toLowerCase(); }
    });
    convertFormatBox.setValue(AppPreferences.getConvertFormat());

    Label convertQualityLabel = new Label(Messages.t("settings.convert_quality"));
    // Range 60 to 100. A major unit of 10 with 9 minor ticks puts a tick at every whole number,
    // and snapping makes the slider settle on integers.
    Slider convertQualitySlider = new Slider(60, 100, AppPreferences.getConvertQuality());
    convertQualitySlider.setBlockIncrement(1);
    convertQualitySlider.setMajorTickUnit(10);
    convertQualitySlider.setMinorTickCount(9);
    convertQualitySlider.setSnapToTicks(true);
    convertQualitySlider.setPrefWidth(180);
    Label convertQualityValueLabel = new Label(AppPreferences.getConvertQuality() + "%");
    convertQualityValueLabel.setMinWidth(40);
    convertQualitySlider.valueProperty().addListener((obs, ov, nv) -> _lambda$openSettingsDialog$5(convertQualityValueLabel, obs, ov, nv));
    convertQualitySlider.setTooltip(new Tooltip(Messages.t("settings.convert_quality_tooltip")));

    Label imagesLabel = new Label(Messages.t("settings.image_extensions"));
    // Extension lists are edited as free text. On OK they are trimmed and stored as typed, with no
    // further parsing here.
    TextField imagesField = new TextField(AppPreferences.getAllowedImageExtensions());
    imagesField.setPrefColumnCount(40);
    Label videosLabel = new Label(Messages.t("settings.video_extensions"));
    TextField videosField = new TextField(AppPreferences.getAllowedVideoExtensions());
    videosField.setPrefColumnCount(40);
    Label extHint = new Label(Messages.t("settings.extensions_hint"));
    extHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    Button resetExtBtn = new Button(Messages.t("settings.reset_defaults"));
    resetExtBtn.setOnAction(e -> _lambda$openSettingsDialog$6(imagesField, videosField, e));

    Label clipLabel = new Label(Messages.t("settings.clear_cache"));
    ComboBox<String> clipBox = new ComboBox<>();
    // The first entry is the localized "all" label, and the rest are fixed scope identifiers. The
    // first entry is preselected on the next line.
    clipBox.getItems().addAll(
        Messages.t("settings.clear_cache.all"),
        "mobile",
        "webdav",
        "sftp",
        "dropbox",
        "onedrive",
        "photos",
        "thumbs",
        "embeddings");
    clipBox.setValue(clipBox.getItems().get(0));
    Button clearBtn = new Button(Messages.t("settings.clear_cache_btn"));
    clearBtn.setOnAction(e -> _lambda$openSettingsDialog$7(clipBox, e));

    Label maxCacheLabel = new Label(Messages.t("settings.cache_max"));
    ComboBox<Integer> maxCacheBox = new ComboBox<>();
    // Cap choices in GB. The converter shows 0 as unlimited.
    maxCacheBox.getItems().addAll(0, 1, 2, 5, 10, 25, 50, 100);
    maxCacheBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(Integer n) {
        if (n == null) return "";
        return n == 0 ? Messages.t("settings.cache_max.unlimited") : Messages.t("settings.cache_max.gb", n);
      }
      @Override public Integer fromString(String s) { return null; }
    });
    int maxCacheCurrent = AppPreferences.getCacheMaxGB();
    // A stored cap that is not in the list is inserted at the front, so opening and confirming the
    // dialog keeps it. For example, a stored 3 gives the list 3, 0, 1, 2, 5 and so on.
    if (!maxCacheBox.getItems().contains(maxCacheCurrent)) {
      maxCacheBox.getItems().add(0, maxCacheCurrent);
    }
    maxCacheBox.setValue(maxCacheCurrent);
    Label currentUsageLabel = new Label(Messages.t("settings.cache_current.loading"));
    currentUsageLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    // Measuring the cache can take time, so it runs on the executor. The label starts with a
    // loading text and is updated through Platform.runLater, because JavaFX controls must be
    // touched only on the FX thread.
    executor.submit(() -> {
      long bytes = com.sytera.cullstack.service.CacheEvictor.currentSizeBytes();
      // Bytes are divided by 2^30 and printed with two decimals. For example, 1,610,612,736 bytes
      // shows as 1.50.
      double gb = bytes / (1024.0 * 1024.0 * 1024.0);
      String text = Messages.t("settings.cache_current", String.format("%.2f", gb));
      Platform.runLater(() -> currentUsageLabel.setText(text));
    });
    HBox maxCacheRow = new HBox(8, maxCacheBox, currentUsageLabel);
    maxCacheRow.setAlignment(Pos.CENTER_LEFT);
    HBox clearRow = new HBox(8, clipBox, clearBtn);

    Label snapshotFormatLabel = new Label(Messages.t("settings.video_snapshot_format"));
    ComboBox<String> snapshotFormatBox = new ComboBox<>();
    snapshotFormatBox.getItems().addAll("png", "jpg");
    snapshotFormatBox.setValue(AppPreferences.getVideoSnapshotFormat());

    Label conflictLabel = new Label(Messages.t("settings.conflict_policy"));
    // Parallel arrays: the same index ties a stored policy code to its localized label. The combo
    // holds labels, so the confirm handler maps the chosen label back to a code through this
    // index.
    String[] conflictCodes = {"ask", "keepBoth", "overwrite", "skip"};
    String[] conflictLabels = {
        Messages.t("settings.conflict_ask"),
        Messages.t("settings.conflict_keep_both"),
        Messages.t("settings.conflict_overwrite"),
        Messages.t("settings.conflict_skip")};
    ComboBox<String> conflictBox = new ComboBox<>();
    conflictBox.getItems().addAll(conflictLabels);
    String curPolicy = AppPreferences.getConflictPolicy();
    for (int i = 0; i < conflictCodes.length; i++) {
      if (conflictCodes[i].equals(curPolicy)) {
        conflictBox.setValue(conflictLabels[i]);
        break;
      }
    }
    // If the stored policy matches no code, the combo falls back to the first entry, "ask".
    if (conflictBox.getValue() == null) conflictBox.setValue(conflictLabels[0]);

    Label deletePolicyLabel = new Label(Messages.t("settings.delete_policy"));
    ToggleGroup deleteGroup = new ToggleGroup();
    RadioButton deleteTrash = new RadioButton(Messages.t("settings.delete_trash"));
    RadioButton deletePermanent = new RadioButton(Messages.t("settings.delete_permanent"));
    deleteTrash.setToggleGroup(deleteGroup);
    deletePermanent.setToggleGroup(deleteGroup);
    if (AppPreferences.isPermanentDelete()) deletePermanent.setSelected(true);
    else deleteTrash.setSelected(true);
    HBox deletePolicyRow = new HBox(16, deleteTrash, deletePermanent);

    Label mobileImportLabel = new Label(Messages.t("settings.mobile_import_folder"));
    TextField mobileImportField = new TextField(AppPreferences.getMobileImportDirectory());
    mobileImportField.setPromptText(Messages.t("settings.mobile_import_folder_prompt"));
    mobileImportField.setPrefColumnCount(40);
    Button mobileImportBrowse = new Button(Messages.t("settings.mobile_import_browse"));
    mobileImportBrowse.setOnAction(e -> _lambda$openSettingsDialog$13(mobileImportField, dialog, e));
    Button mobileImportClear = new Button(Messages.t("settings.mobile_import_clear"));
    mobileImportClear.setOnAction(e -> _lambda$openSettingsDialog$14(mobileImportField, e));
    HBox mobileImportRow = new HBox(8, mobileImportField, mobileImportBrowse, mobileImportClear);
    // Lets the folder path field take the spare row width, while the browse and clear buttons keep
    // their natural size.
    HBox.setHgrow(mobileImportField, Priority.ALWAYS);

    Label languageLabel = new Label(Messages.t("settings.language"));
    ComboBox<String> languageBox = new ComboBox<>();
    // Items are language codes. The converter shows each one through a "language.name." message,
    // and fromString passes strings through unchanged.
    languageBox.getItems().addAll(Messages.SUPPORTED_LANGS);
    languageBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(String n) {
        return n == null ? "" : Messages.t("language.name." + n);
      }
      @Override public String fromString(String s) { return s; }
    });
    // Seeded from the language Messages is actually using rather than from the stored preference.
    // An unsupported active language shows as "en".
    String curLang = Messages.activeLanguage();
    if (Messages.SUPPORTED_LANGS.contains(curLang)) {
      languageBox.setValue(curLang);
    } else {
      languageBox.setValue("en");
    }

    Label themeLabel = new Label(Messages.t("settings.theme_style"));
    ComboBox<String> themeBox = new ComboBox<>();
    // Items are theme ids, and each is displayed through a "settings.theme_style." message key.
    themeBox.getItems().addAll("cupertino", "modena", "primer", "nord", "dracula");
    themeBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(String n) {
        return n == null ? "" : Messages.t("settings.theme_style." + n);
      }
      @Override public String fromString(String s) { return s; }
    });
    themeBox.setValue(AppPreferences.getThemeStyle());

    CheckBox darkModeCheck = new CheckBox(Messages.t("settings.dark_mode"));
    darkModeCheck.setSelected(AppPreferences.isDarkMode());
    darkModeCheck.setTooltip(new Tooltip(Messages.t("settings.dark_mode_tooltip")));

    Label cropPresetsLabel = new Label(Messages.t("settings.crop_sizes"));
    // The table works on the stored preset list loaded a few lines below. The add, edit and remove
    // buttons change only the table items, and those items are persisted as a copy only on OK.
    TableView cropTable = new TableView();
    TableColumn nameCol = new TableColumn(Messages.t("settings.crop_col_name"));
    TableColumn widthCol = new TableColumn(Messages.t("settings.crop_col_width"));
    TableColumn heightCol = new TableColumn(Messages.t("settings.crop_col_height"));
    nameCol.setCellValueFactory(c -> _lambda$openSettingsDialog$15((TableColumn.CellDataFeatures) c));
    widthCol.setCellValueFactory(c -> _lambda$openSettingsDialog$16((TableColumn.CellDataFeatures) c));
    heightCol.setCellValueFactory(c -> _lambda$openSettingsDialog$17((TableColumn.CellDataFeatures) c));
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
    // Edit and Remove are bound to the selection, so they stay disabled while no row is selected.
    cropEdit.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
    cropRemove.disableProperty().bind(cropTable.getSelectionModel().selectedItemProperty().isNull());
    cropAdd.setOnAction(e -> _lambda$openSettingsDialog$18(cropTable, e));
    cropEdit.setOnAction(e -> _lambda$openSettingsDialog$19(cropTable, e));
    cropRemove.setOnAction(e -> _lambda$openSettingsDialog$20(cropTable, e));
    HBox cropButtons = new HBox(8, cropAdd, cropEdit, cropRemove);

    TabPane settingsTabs = new TabPane();
    // Settings tabs are fixed pages, so closing them is turned off.
    settingsTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    VBox generalBox = new VBox(10,
        languageLabel,
        languageBox,
        new Separator(),
        startupLabel, startupRow,
        new Separator(),
        hiddenCheck, showSplashCheck, updateCheck);
    generalBox.setPadding(new Insets(16));

    Label mediaFilterLabel = new Label(Messages.t("settings.media_filter"));
    ToggleGroup mediaFilterGroup = new ToggleGroup();
    RadioButton mediaFilterBoth = new RadioButton(Messages.t("settings.media_filter.both"));
    RadioButton mediaFilterImages = new RadioButton(Messages.t("settings.media_filter.images"));
    RadioButton mediaFilterVideos = new RadioButton(Messages.t("settings.media_filter.videos"));
    mediaFilterBoth.setToggleGroup(mediaFilterGroup);
    mediaFilterImages.setToggleGroup(mediaFilterGroup);
    mediaFilterVideos.setToggleGroup(mediaFilterGroup);
    switch (AppPreferences.getMediaFilterMode()) {
      case "images" -> mediaFilterImages.setSelected(true);
      case "videos" -> mediaFilterVideos.setSelected(true);
      default -> mediaFilterBoth.setSelected(true);
    }
    HBox mediaFilterRow = new HBox(16, mediaFilterBoth, mediaFilterImages, mediaFilterVideos);

    Label uiFontSizeLabel = new Label(Messages.t("settings.ui_font_size"));
    // Range 10 to 24 px. A major unit of 2 with 1 minor tick puts a tick at each pixel, and
    // snapping keeps the value whole.
    Slider uiFontSizeSlider = new Slider(10, 24, AppPreferences.getUiFontPx());
    uiFontSizeSlider.setBlockIncrement(1);
    uiFontSizeSlider.setMajorTickUnit(2);
    uiFontSizeSlider.setMinorTickCount(1);
    uiFontSizeSlider.setSnapToTicks(true);
    uiFontSizeSlider.setPrefWidth(200);
    Label uiFontSizeValue = new Label(AppPreferences.getUiFontPx() + " px");
    uiFontSizeValue.setMinWidth(46);
    uiFontSizeSlider.setTooltip(new Tooltip(Messages.t("settings.ui_font_size_tooltip")));
    uiFontSizeSlider.valueProperty().addListener((obs, ov, nv) -> _lambda$openSettingsDialog$21(uiFontSizeValue, obs, ov, nv));

    Label netThumbsLabel = new Label(Messages.t("settings.network_thumbs.label"));
    ComboBox<AppPreferences.NetworkThumbnails> netThumbsBox = new ComboBox<>();
    netThumbsBox.getItems().addAll(AppPreferences.NetworkThumbnails.BOTH,
        AppPreferences.NetworkThumbnails.PHOTOS_ONLY, AppPreferences.NetworkThumbnails.OFF);
    netThumbsBox.setValue(AppPreferences.getNetworkThumbnails());
    netThumbsBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(AppPreferences.NetworkThumbnails m) {
        if (m == null) return "";
        // Exhaustive switch over the three network-thumbnail modes, each mapped to its own
        // message.
        return switch (m) {
          case BOTH -> Messages.t("settings.network_thumbs.both");
          case PHOTOS_ONLY -> Messages.t("settings.network_thumbs.photos");
          case OFF -> Messages.t("settings.network_thumbs.off");
        };
      }
      @Override public AppPreferences.NetworkThumbnails fromString(String s) { return null; }
    });
    // One Tooltip instance is shared by the label and the combo, so hovering either one shows the
    // same text.
    Tooltip netThumbsTip = new Tooltip(Messages.t("settings.network_thumbs.tooltip"));
    netThumbsLabel.setTooltip(netThumbsTip);
    netThumbsBox.setTooltip(netThumbsTip);
    HBox netThumbsRow = new HBox(8, netThumbsLabel, netThumbsBox);
    netThumbsRow.setAlignment(Pos.CENTER_LEFT);

    VBox displayBox = new VBox(10,
        themeLabel,
        themeBox,
        darkModeCheck,
        new HBox(8, uiFontSizeLabel, uiFontSizeSlider, uiFontSizeValue),
        new Separator(),
        mediaFilterLabel, mediaFilterRow,
        new Separator(),
        gridFilenamesCheck,
        showIptcCheck,
        showExifCheck,
        stackExpandedCheck,
        nonDestructiveCheck,
        dotDotCheck,
        netThumbsRow,
        new Separator(),
        new HBox(8, slideshowLabel, intervalBox),
        new HBox(8, scrubLabel, scrubBox),
        new HBox(8, convertFormatLabel, convertFormatBox),
        new HBox(8, convertQualityLabel, convertQualitySlider, convertQualityValueLabel),
        new Separator(),
        new HBox(8, sortLabel, fieldBox, dirAsc, dirDesc),
        clearSortsButton);
    displayBox.setPadding(new Insets(16));

    VBox filesBox = new VBox(10,
        imagesLabel, imagesField,
        videosLabel, videosField,
        extHint, resetExtBtn,
        new Separator(),
        maxCacheLabel, maxCacheRow,
        clipLabel, clearRow,
        new Separator(),
        snapshotFormatLabel, snapshotFormatBox,
        new Separator(),
        conflictLabel, conflictBox,
        new Separator(),
        deletePolicyLabel, deletePolicyRow,
        new Separator(),
        mobileImportLabel, mobileImportRow);
    filesBox.setPadding(new Insets(16));

    VBox cropBox = new VBox(10, cropPresetsLabel, cropTable, cropButtons);
    cropBox.setPadding(new Insets(16));
    VBox.setVgrow(cropTable, Priority.ALWAYS);

    VBox playbackBox = new VBox(10, videoModeRow, new Separator(), subtitlesBox);
    playbackBox.setPadding(new Insets(16));

    CheckBox aiEnabledCheck = new CheckBox(Messages.t("settings.ai.enabled"));
    aiEnabledCheck.setSelected(AppPreferences.isAIEnabled());
    CheckBox neuralEngineCheck = new CheckBox(Messages.t("settings.ai.use_neural_engine"));
    neuralEngineCheck.setSelected(AppPreferences.isAIUseNeuralEngine());
    // Asked once when the dialog opens. The result is fixed for the dialog's lifetime through the
    // constant property in the binding below.
    boolean neSafe = com.sytera.cullstack.service.AIService.canUseNeuralEngine();
    neuralEngineCheck.setDisable(!neSafe);
    neuralEngineCheck.disableProperty().addListener((obs, ov, nv) -> _lambda$openSettingsDialog$22(obs, ov, nv));
    // Once bound, the checkbox is disabled whenever AI is switched off or the neural engine was
    // reported unusable. The listener was added before the binding, so it sees the changes the
    // binding makes.
    neuralEngineCheck.disableProperty().bind(aiEnabledCheck.selectedProperty().not().or(new javafx.beans.property.SimpleBooleanProperty(!neSafe)));

    com.sytera.cullstack.service.AIService.Platform aiPlatform =
        com.sytera.cullstack.service.AIService.PLATFORM;
    // The advanced tuning section is shown only when the AI platform is APPLE_INTEL. See the loop
    // that sets visibility further down.
    boolean intel = aiPlatform == com.sytera.cullstack.service.AIService.Platform.APPLE_INTEL;
    Separator aiSeparator = new Separator();
    Label aiAdvancedHeader = new Label(Messages.t("settings.ai.advanced"));
    aiAdvancedHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 0.85em;");
    Label aiGraphicsLabel = new Label();
    aiGraphicsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    aiGraphicsLabel.setWrapText(true);
    // The GPU summary is fetched off the FX thread. If it comes back empty, the label is left
    // blank rather than showing a message with no value.
    executor.submit(() -> {
      String gpu = com.sytera.cullstack.service.AIService.graphicsSummary();
      if (!gpu.isEmpty()) {
        Platform.runLater(() -> aiGraphicsLabel.setText(
            Messages.t("settings.ai.graphics", gpu)));
      }
    });
    Label aiTuneStatusLabel = new Label();
    aiTuneStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    aiTuneStatusLabel.setWrapText(true);
    // Maps model file names to display-name message keys. A file not in the map is shown by its
    // raw path.
    java.util.Map<String, String> modelI18nKey = java.util.Map.of(
        "face_yunet.onnx",   "settings.ai.model.face",
        "person_detect.onnx","settings.ai.model.person",
        "nsfw.onnx",         "settings.ai.model.nsfw",
        "eye_state.onnx",    "settings.ai.model.eyes",
        "ai-detector.onnx",  "settings.ai.model.aigen",
        "clip_image.onnx",   "settings.ai.model.clip");
    java.util.function.Function<String, String> modelLabel =
        relPath -> {
          String key = modelI18nKey.get(relPath);
          return key != null ? Messages.t(key) : relPath;
        };
    // Index 2 of the counts array being zero means the models are shown as untuned. Otherwise
    // indices 0 and 1 fill the status message, followed by one line per model whose second field
    // reads GPU only when it is exactly "gpu", and CPU for anything else.
    Runnable refreshTuneStatus = () -> {
      int[] counts = AICalibration.calibratedCounts();
      if (counts[2] == 0) {
        aiTuneStatusLabel.setText(Messages.t("settings.ai.tune_untuned"));
        return;
      }
      StringBuilder sb = new StringBuilder(
          Messages.t("settings.ai.tune_status", counts[0], counts[1]));
      for (String[] row : AICalibration.modelStatus()) {
        sb.append("\n   • ").append(modelLabel.apply(row[0])).append(" — ")
          .append("gpu".equals(row[1]) ? "GPU" : "CPU");
      }
      aiTuneStatusLabel.setText(sb.toString());
    };
    // Run once now so the label has text when the dialog first appears.
    refreshTuneStatus.run();
    Button aiTuneButton = new Button(Messages.t("settings.ai.tune"));
    // Initial state only: the tune button starts disabled when AI is switched off.
    aiTuneButton.setDisable(!aiEnabledCheck.isSelected());
    aiEnabledCheck.selectedProperty().addListener(
        (obs, ov, nv) -> _lambda$openSettingsDialog$26(aiTuneButton, obs, ov, nv));
    aiTuneButton.setOnAction(e -> _lambda$openSettingsDialog$27(
        aiTuneButton, aiTuneStatusLabel, refreshTuneStatus, aiEnabledCheck, e));
    Label aiTuneHint = new Label(Messages.t("settings.ai.tune_hint"));
    aiTuneHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
    aiTuneHint.setWrapText(true);
    // Visible and managed are set together, so on platforms other than APPLE_INTEL these nodes are
    // hidden and also take no space in the AI tab.
    for (Node n : new Node[]{aiSeparator, aiAdvancedHeader, aiGraphicsLabel,
                             aiTuneStatusLabel, aiTuneButton, aiTuneHint}) {
      n.setVisible(intel);
      n.setManaged(intel);
    }
    Label aiPlatformLabel = new Label(Messages.t("settings.ai.platform", aiPlatform.name()));
    aiPlatformLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    // The status line is read once, when the dialog opens.
    Label aiStatusLabel = new Label(com.sytera.cullstack.service.AIService.statusLine());
    aiStatusLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    Label aiModelsDirLabel = new Label(Messages.t("settings.ai.models_dir",
        com.sytera.cullstack.service.AIService.MODELS_DIR.getAbsolutePath()));
    aiModelsDirLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    aiModelsDirLabel.setWrapText(true);
    Button aiTestBtn = new Button(Messages.t("settings.ai.test"));
    aiTestBtn.setOnAction(e -> _lambda$openSettingsDialog$30(e));
    Label privacyLabel = new Label(Messages.t("settings.ai.privacy_note"));
    privacyLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
    privacyLabel.setWrapText(true);

    Label clipVariantLabel = new Label(Messages.t("settings.ai.clip_variant"));
    ComboBox<String> clipVariantBox = new ComboBox<>();
    clipVariantBox.getItems().addAll("b32", "l14");
    clipVariantBox.setConverter(new javafx.util.StringConverter<>() {
      @Override public String toString(String n) {
        if (n == null) return "";
        // Only "b32" gets the B32 label. Any other value is labelled as the L14 variant.
        return "b32".equals(n) ? Messages.t("settings.ai.clip_variant.b32")
                               : Messages.t("settings.ai.clip_variant.l14");
      }
      @Override public String fromString(String s) { return null; }
    });
    clipVariantBox.setValue(AppPreferences.getClipVariant());
    Label clipDownloadStatus = new Label("");
    clipDownloadStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    Button clipDownloadBtn = new Button(Messages.t("settings.ai.clip_download"));
    clipDownloadBtn.setOnAction(e -> _lambda$openSettingsDialog$33(clipVariantBox, clipDownloadBtn, clipDownloadStatus, e));
    HBox clipVariantRow = new HBox(8, clipVariantBox, clipDownloadBtn);
    clipVariantRow.setAlignment(Pos.CENTER_LEFT);

    Label detectorLabel = new Label(Messages.t("settings.ai.detector_label"));
    Label detectorStatus = new Label("");
    detectorStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

    Label modelsStatus = new Label("");
    modelsStatus.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    modelsStatus.setWrapText(true);
    Button modelsDownloadBtn = new Button(Messages.t("settings.ai.models_download"));
    // Adds up the sizes of the models not yet downloaded, converts the total to MB, and disables
    // the download button when nothing is missing. For example, three missing entries totalling
    // 157,286,400 bytes give 150 MB, printed with no decimals.
    Runnable refreshModelsStatus = () -> {
      java.util.List<com.sytera.cullstack.service.ModelDownloader.Entry> missing =
          com.sytera.cullstack.service.ModelDownloader.missing();
      if (missing.isEmpty()) {
        modelsStatus.setText(Messages.t("settings.ai.models_all_installed"));
        modelsDownloadBtn.setDisable(true);
      } else {
        long bytes = 0;
        int n = 0;
        for (com.sytera.cullstack.service.ModelDownloader.Entry e : missing) {
          bytes += e.bytes();
          n++;
        }
        double mb = bytes / 1_048_576.0;
        modelsStatus.setText(
            Messages.t("settings.ai.models_missing", n, String.format("%.0f", mb)));
        modelsDownloadBtn.setDisable(false);
      }
    };
    // Run once so the models status and button state are correct when the dialog opens.
    refreshModelsStatus.run();
    modelsDownloadBtn.setOnAction(e -> _lambda$openSettingsDialog$40(modelsDownloadBtn, modelsStatus, refreshModelsStatus, e));
    HBox modelsRow = new HBox(8, modelsDownloadBtn);
    modelsRow.setAlignment(Pos.CENTER_LEFT);

    Label clipThresholdLabel = new Label(Messages.t("settings.ai.clip_threshold"));
    // The slider works in percent, from 5 to 50. The value label shows it as a fraction, so 27
    // displays as 0.27. Snapping is off, so the slider can hold fractional values until OK rounds
    // them.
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
    clipThresholdSlider.valueProperty().addListener((obs, ov, nv) -> _lambda$openSettingsDialog$46(clipThresholdValue, obs, ov, nv));
    HBox clipThresholdRow = new HBox(8, clipThresholdSlider, clipThresholdValue);
    clipThresholdRow.setAlignment(Pos.CENTER_LEFT);

    Label clipIndexed = new Label("");
    clipIndexed.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
    // Reads the embedding count and disk size directly from disk each time it runs, so it reflects
    // whatever is currently stored.
    Runnable refreshClipIndexed = () -> {
      int n = com.sytera.cullstack.service.EmbeddingCache.countOnDisk();
      long b = com.sytera.cullstack.service.EmbeddingCache.sizeOnDiskBytes();
      clipIndexed.setText(Messages.t("settings.ai.clip_indexed", n, formatBytes(b)));
    };
    refreshClipIndexed.run();
    // addEventHandler adds this refresh alongside the button's onAction handler rather than
    // replacing it, so both run on each press.
    clipDownloadBtn.addEventHandler(ActionEvent.ACTION, e -> _lambda$openSettingsDialog$48(refreshClipIndexed, e));

    CheckBox aiDetectionEnabledCheck = new CheckBox(Messages.t("settings.ai.detection_enabled"));
    aiDetectionEnabledCheck.setSelected(AppPreferences.isAiDetectionEnabled());
    aiDetectionEnabledCheck.setTooltip(
        new Tooltip(Messages.t("settings.ai.detection_enabled_tooltip")));

    Label thresholdsHeader = new Label(Messages.t("settings.ai.thresholds_header"));
    thresholdsHeader.setStyle("-fx-text-fill: #ccc; -fx-font-weight: bold;");
    Slider nsfwSlider = thresholdSliderFor(AppPreferences.getNsfwThresholdPct());
    Slider closedEyeSlider = thresholdSliderFor(AppPreferences.getClosedEyeThresholdPct());
    Slider faceConfSlider = thresholdSliderFor(AppPreferences.getFaceConfThresholdPct());
    Slider personConfSlider = thresholdSliderFor(AppPreferences.getPersonConfThresholdPct());
    Slider aiImageSlider = thresholdSliderFor(AppPreferences.getAiImageThresholdPct());
    Slider faceMatchSlider = thresholdSliderFor(AppPreferences.getFaceMatchThresholdPct());
    // The reset button is appended after the six threshold rows, so it appears at the bottom of
    // the box.
    VBox thresholdsBox = new VBox(8,
        thresholdsHeader,
        thresholdRow("settings.ai.threshold_nsfw", "settings.ai.threshold_nsfw_tooltip", nsfwSlider),
        thresholdRow("settings.ai.threshold_closed_eye", "settings.ai.threshold_closed_eye_tooltip", closedEyeSlider),
        thresholdRow("settings.ai.threshold_face_conf", "settings.ai.threshold_face_conf_tooltip", faceConfSlider),
        thresholdRow("settings.ai.threshold_person_conf", "settings.ai.threshold_person_conf_tooltip", personConfSlider),
        thresholdRow("settings.ai.threshold_person_match", "settings.ai.threshold_person_match_tooltip", faceMatchSlider),
        thresholdRow("settings.ai.threshold_ai_image", "settings.ai.threshold_ai_image_tooltip", aiImageSlider));
    Button thresholdsReset = new Button(Messages.t("settings.ai.thresholds_reset"));
    thresholdsReset.setOnAction(e -> _lambda$openSettingsDialog$49(nsfwSlider, closedEyeSlider, faceConfSlider, personConfSlider, faceMatchSlider, aiImageSlider, e));
    thresholdsBox.getChildren().add(thresholdsReset);

    // A model file counts as installed only if it is a regular file with non-zero length. A
    // zero-byte file is shown as not installed.
    Runnable refreshDetectorStatus = () -> {
      File model = AIImageDetector.MODEL_PATH;
      if (model.isFile() && model.length() > 0L) {
        detectorStatus.setText(Messages.t("settings.ai.detector_installed", formatBytes(model.length())));
      } else {
        detectorStatus.setText(Messages.t("settings.ai.detector_not_installed"));
      }
    };
    refreshDetectorStatus.run();
    Button detectorInstall = new Button(Messages.t("settings.ai.detector_install"));
    detectorInstall.setOnAction(e -> _lambda$openSettingsDialog$51(dialog, refreshDetectorStatus, e));
    Button detectorRemove = new Button(Messages.t("settings.ai.detector_remove"));
    detectorRemove.setOnAction(e -> _lambda$openSettingsDialog$55(refreshDetectorStatus, e));
    HBox detectorButtons = new HBox(8, detectorInstall, detectorRemove);
    detectorButtons.setAlignment(Pos.CENTER_LEFT);
    Label detectorHint = new Label(Messages.t("settings.ai.detector_hint"));
    detectorHint.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em; -fx-font-style: italic;");
    detectorHint.setWrapText(true);
    VBox aiBox = new VBox(10,
        aiEnabledCheck,
        neuralEngineCheck,
        new Separator(),
        aiPlatformLabel,
        aiStatusLabel,
        aiTestBtn,
        new Separator(),
        clipThresholdLabel,
        clipThresholdRow,
        clipIndexed,
        new Separator(),
        aiDetectionEnabledCheck,
        detectorHint,
        new Separator(),
        thresholdsBox,
        aiSeparator,
        aiAdvancedHeader,
        aiGraphicsLabel,
        aiTuneStatusLabel,
        aiTuneButton,
        aiTuneHint,
        new Separator(),
        privacyLabel);
    aiBox.setPadding(new Insets(16));

    Label pluginsIntro = new Label(Messages.t("settings.plugins.intro"));
    pluginsIntro.setWrapText(true);
    pluginsIntro.setStyle("-fx-text-fill: #bbb;");
    Label pluginsSemantic = new Label(Messages.t("settings.plugins.semantic"));
    pluginsSemantic.setStyle("-fx-font-weight: bold;");
    Label pluginsFace = new Label(Messages.t("settings.plugins.face"));
    pluginsFace.setStyle("-fx-font-weight: bold;");
    Label pluginsDetector = new Label(Messages.t("settings.plugins.detector"));
    pluginsDetector.setStyle("-fx-font-weight: bold;");
    Label pluginsManual = new Label(Messages.t("settings.plugins.manual"));
    pluginsManual.setWrapText(true);
    pluginsManual.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

    VBox pluginList = new VBox(6);
    // An anonymous class rather than a lambda, so that `this` refers to the Runnable itself. It is
    // passed to buildPluginRow so a row can trigger a full rebuild of the list.
    Runnable refreshPluginList = new Runnable() {
      @Override public void run() {
        // The list is cleared first so each refresh rebuilds it from the catalog without leaving
        // duplicate rows.
        pluginList.getChildren().clear();
        for (com.sytera.cullstack.service.ModelDownloader.Entry e
                : com.sytera.cullstack.service.ModelDownloader.CATALOG) {
          pluginList.getChildren().add(buildPluginRow(e, dialog, this));
        }
      }
    };
    refreshPluginList.run();
    Button revealBtn = new Button(Messages.t("settings.plugins.reveal"));
    revealBtn.setOnAction(e -> _lambda$openSettingsDialog$56(e));
    Button refreshBtn = new Button(Messages.t("settings.plugins.refresh"));
    refreshBtn.setOnAction(e -> _lambda$openSettingsDialog$57(refreshPluginList, e));
    Label modelsHeader = new Label(Messages.t("settings.plugins.models"));
    modelsHeader.setStyle("-fx-font-weight: bold;");
    HBox pluginButtons = new HBox(8, revealBtn, refreshBtn, modelsDownloadBtn);
    pluginButtons.setAlignment(Pos.CENTER_LEFT);
    Tab pluginsTab = new Tab(Messages.t("settings.tab.plugins"));
    // The plugin list is rebuilt every time the plugins tab is selected, as well as once at build
    // time.
    pluginsTab.setOnSelectionChanged(e -> {
      if (pluginsTab.isSelected()) refreshPluginList.run();
    });
    VBox pluginsBox = new VBox(10,
        pluginsIntro,
        aiModelsDirLabel,
        pluginButtons,
        new Separator(),
        pluginsSemantic,
        clipVariantLabel,
        clipVariantRow,
        clipDownloadStatus,
        new Separator(),
        modelsHeader,
        pluginList,
        modelsStatus,
        pluginsManual);
    pluginsBox.setPadding(new Insets(16));

    // The other tabs wrap their boxes through scrollableTab as they are created. The plugins tab
    // was created earlier so its selection handler could be attached, and its content is set right
    // after.
    settingsTabs.getTabs().addAll(
        new Tab(Messages.t("settings.tab.general"), scrollableTab(generalBox)),
        new Tab(Messages.t("settings.tab.display"), scrollableTab(displayBox)),
        new Tab(Messages.t("settings.tab.files"), scrollableTab(filesBox)),
        new Tab(Messages.t("settings.tab.crop"), scrollableTab(cropBox)),
        new Tab(Messages.t("settings.tab.playback"), scrollableTab(playbackBox)),
        new Tab(Messages.t("settings.tab.ai"), scrollableTab(aiBox)),
        pluginsTab
    );
    pluginsTab.setContent(scrollableTab(pluginsBox));
    settingsTabs.setPrefSize(620, 600);

    dialog.getDialogPane().setContent(settingsTabs);
    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    // Blocks until the dialog closes. Only an OK result reaches the save logic; Cancel returns
    // without writing anything.
    dialog.showAndWait().ifPresent(button -> {
      if (button != ButtonType.OK) return;
      // Compared before the write, because after setShowHidden the comparison would always be
      // false. The later previous-value checks for detection, network mode, cache cap, filenames
      // and the parent link follow the same read-before-write order.
      boolean hiddenChanged = hiddenCheck.isSelected() != AppPreferences.isShowHidden();
      AppPreferences.setShowHidden(hiddenCheck.isSelected());
      AppPreferences.setAllowedImageExtensions(imagesField.getText().trim());
      AppPreferences.setAllowedVideoExtensions(videosField.getText().trim());
      AppPreferences.setMediaFilterMode(
          mediaFilterImages.isSelected() ? "images"
              : mediaFilterVideos.isSelected() ? "videos" : "both");
      AppPreferences.setAIEnabled(aiEnabledCheck.isSelected());
      AppPreferences.setAIUseNeuralEngine(neuralEngineCheck.isSelected());
      // Runs after both AI preferences have been written, so it acts on the newly chosen values.
      AICalibration.maybeAutoCalibrate();
      boolean prevDetection = AppPreferences.isAiDetectionEnabled();
      boolean newDetection = aiDetectionEnabledCheck.isSelected();
      // Written only when the setting changed. Only then are the visibility hook and both grid
      // filters refreshed.
      if (newDetection != prevDetection) {
        AppPreferences.setAiDetectionEnabled(newDetection);
        if (aiDetectionVisibilityRefresh != null) aiDetectionVisibilityRefresh.run();
        applyGridFilter(pane1);
        applyGridFilter(pane2);
      }
      AppPreferences.NetworkThumbnails prevNet =
          AppPreferences.getNetworkThumbnails();
      AppPreferences.NetworkThumbnails newNet = netThumbsBox.getValue();
      // A null selection or an unchanged mode skips the reload. pane2 is reloaded only while the
      // split grid is on.
      if (newNet != null && newNet != prevNet) {
        AppPreferences.setNetworkThumbnails(newNet);
        reloadPaneInPlace(pane1);
        if (splitGridEnabled && pane2 != null) reloadPaneInPlace(pane2);
      }
      // Slider values are rounded to whole percents before storing. For example, 72.6 is stored as
      // 73.
      AppPreferences.setNsfwThresholdPct((int) Math.round(nsfwSlider.getValue()));
      AppPreferences.setClosedEyeThresholdPct((int) Math.round(closedEyeSlider.getValue()));
      AppPreferences.setFaceConfThresholdPct((int) Math.round(faceConfSlider.getValue()));
      AppPreferences.setPersonConfThresholdPct((int) Math.round(personConfSlider.getValue()));
      AppPreferences.setFaceMatchThresholdPct((int) Math.round(faceMatchSlider.getValue()));
      AppPreferences.setAiImageThresholdPct((int) Math.round(aiImageSlider.getValue()));
      // The cached fraction is rebuilt from the value just stored, so later face matching uses the
      // new threshold.
      faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;
      AppPreferences.setClipSimilarityThresholdPct((int) Math.round(clipThresholdSlider.getValue()));
      String newClipVariant = clipVariantBox.getValue();
      // When the CLIP variant changes, every cached embedding is cleared and the CLIP service is
      // reset.
      if (newClipVariant != null && !newClipVariant.equals(AppPreferences.getClipVariant())) {
        AppPreferences.setClipVariant(newClipVariant);
        com.sytera.cullstack.service.EmbeddingCache.clearAll();
        com.sytera.cullstack.service.CLIPService.reset();
      }
      Integer chosenCacheGB = maxCacheBox.getValue();
      // A null selection falls back to a 10 GB cap.
      int maxCacheGB = chosenCacheGB == null ? 10 : chosenCacheGB;
      int prevMaxGB = AppPreferences.getCacheMaxGB();
      AppPreferences.setCacheMaxGB(maxCacheGB);
      // Eviction is started only when the new cap is finite and tighter than before. For example,
      // 25 to 10 and unlimited (0) to 5 both start eviction, while 10 to 25 and any value to 0 do
      // not.
      if (maxCacheGB > 0 && (prevMaxGB == 0 || maxCacheGB < prevMaxGB)) {
        com.sytera.cullstack.service.CacheEvictor.enforceCapAsync();
      }
      AppPreferences.setStartupFolder(startupHome.isSelected() ? "home" : "last");
      AppPreferences.setShowSplash(showSplashCheck.isSelected());
      AppPreferences.setMobileImportDirectory(mobileImportField.getText().trim());
      boolean gridFilesChanged = AppPreferences.isGridShowFilenames() != gridFilenamesCheck.isSelected();
      AppPreferences.setGridShowFilenames(gridFilenamesCheck.isSelected());
      AppPreferences.setCheckUpdates(updateCheck.isSelected());
      boolean showIptc = showIptcCheck.isSelected();
      // The feature gate is checked again at save time. If the gate is closed, the IPTC editor is
      // stored as hidden no matter what the checkbox showed.
      if (showIptc && !FeatureGate.iptcEditor()) {
        showIptcCheck.setSelected(false);
        showIptc = false;
      }
      AppPreferences.setShowIptcEditor(showIptc);
      if (iptcEditorPane != null) {
        iptcEditorPane.setVisible(showIptc);
        iptcEditorPane.setManaged(showIptc);
      }
      boolean showExif = showExifCheck.isSelected();
      AppPreferences.setShowExifPanel(showExif);
      if (exifPanel != null) {
        exifPanel.setVisible(showExif);
        exifPanel.setManaged(showExif);
      }
      // Exactly one radio is selected, so the chain maps software and Metal by name and treats
      // anything else as hardware.
      AppPreferences.setVideoMode(
          videoModeSoftware.isSelected() ? "software"
              : videoModeMetal.isSelected() ? "metal" : "hardware");
      AppPreferences.setSubtitleFontFamily(fontCombo.getValue());
      AppPreferences.setSubtitleFontSize((int) Math.round(sizeSlider.getValue()));
      AppPreferences.setSubtitleTextColor(colorToHex.apply(textColorPicker.getValue()));
      AppPreferences.setSubtitleBannerEnabled(bannerCheck.isSelected());
      AppPreferences.setSubtitleBannerColor(colorToHex.apply(bannerColorPicker.getValue()));
      AppPreferences.setSubtitleBannerOpacity((int) Math.round(opacitySlider.getValue()));
      AppPreferences.setStackDefaultExpanded(stackExpandedCheck.isSelected());
      AppPreferences.setNonDestructiveEdit(nonDestructiveCheck.isSelected());
      boolean dotDotChanged = dotDotCheck.isSelected() != AppPreferences.isUseDotDotParent();
      AppPreferences.setUseDotDotParent(dotDotCheck.isSelected());
      // Combo values are stored only when non-null, so an empty selection keeps the previous
      // preference.
      Integer interval = intervalBox.getValue();
      if (interval != null) AppPreferences.setSlideshowIntervalSeconds(interval);
      if (convertFormatBox.getValue() != null) {
        AppPreferences.setConvertFormat(convertFormatBox.getValue());
      }
      AppPreferences.setConvertQuality((int) Math.round(convertQualitySlider.getValue()));
      Integer scrub = scrubBox.getValue();
      if (scrub != null) AppPreferences.setScrubStepSeconds(scrub);
      SortField selectedField = fieldBox.getValue();
      if (selectedField != null) AppPreferences.setDefaultSortField(selectedField.name());
      AppPreferences.setDefaultSortAsc(dirAsc.isSelected());
      AppPreferences.setVideoSnapshotFormat(snapshotFormatBox.getValue());
      // Defaults to "ask" if the chosen label matches none of the known labels.
      String pickedPolicy = "ask";
      for (int i = 0; i < conflictLabels.length; i++) {
        if (conflictLabels[i].equals(conflictBox.getValue())) {
          pickedPolicy = conflictCodes[i];
          break;
        }
      }
      AppPreferences.setConflictPolicy(pickedPolicy);
      AppPreferences.setDeletePolicy(deletePermanent.isSelected() ? "permanent" : "trash");
      // Copies the table items into a new list, so later edits to the table do not touch the
      // stored list.
      AppPreferences.setCropCustomPresets(new ArrayList<>(cropTable.getItems()));
      String newTheme = themeBox.getValue();
      // Theme and dark mode are each written only when they changed. If either changed, styling is
      // reapplied in order: the user-agent stylesheet, then this scene, then the other open
      // windows.
      boolean themeChanged = newTheme != null && !newTheme.equals(AppPreferences.getThemeStyle());
      if (themeChanged) AppPreferences.setThemeStyle(newTheme);
      boolean newDarkMode = darkModeCheck.isSelected();
      boolean darkModeChanged = newDarkMode != AppPreferences.isDarkMode();
      if (darkModeChanged) AppPreferences.setDarkMode(newDarkMode);
      if (themeChanged || darkModeChanged) {
        ThemeUtil.applyUserAgent();
        ThemeUtil.apply(scene);
        ThemeUtil.refreshAllOpenWindows();
      }
      String newLang = languageBox.getValue();
      String curSettingsLang = Messages.activeLanguage();
      // Compared against the language Messages is currently using. Messages.setLanguage then
      // switches the active language straight away.
      boolean langChanged = newLang != null && !newLang.equals(curSettingsLang);
      if (langChanged) {
        AppPreferences.setLanguage(newLang);
        Messages.setLanguage(newLang);
      }
      // Both grids are refiltered on every OK, because extensions, hidden files and the media
      // filter may all have changed.
      applyGridFilter(pane1);
      applyGridFilter(pane2);
      // The folder is reopened only when the language is unchanged. After a language change the
      // handler offers a restart at the end instead.
      if (currentLocalDir != null && !langChanged) openLocalDirectory(currentLocalDir);
      if (hiddenChanged) rebuildFolderTree();
      // Turning grid filenames or the parent-link setting on or off reapplies the view mode in
      // both panes. The parent-link change also refreshes whichever pane tables exist.
      if (gridFilesChanged) {
        applyViewMode(pane1);
        applyViewMode(pane2);
      }
      if (dotDotChanged) {
        applyViewMode(pane1);
        applyViewMode(pane2);
        if (pane1.table() != null) pane1.table().refresh();
        if (pane2.table() != null) pane2.table().refresh();
      }
      if (langChanged) offerRestart();
    });
  }

}
