/*
 * Event handlers for a JavaFX photo-browsing window with two grid panes, a filter toolbar, a photo
 * info dialog and a settings dialog. Toolbar handlers write filter values into the active
 * PaneState and then refilter or reload its grid. The syncingFilterBar flag lets code set filter
 * controls without their listeners reacting to those changes. Slow work runs on the shared
 * executor: GPS stripping, model install and download, CLIP download, AI tests and cache clearing.
 * Each such task posts its UI updates back through Platform.runLater, because JavaFX controls may
 * only be changed on the FX thread.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AICalibration;
import com.sytera.cullstack.service.AIImageDetector;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPDownloader;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.ModelDownloader;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * A cached pool creates threads as tasks arrive and reuses idle ones, so several downloads or
     * strips can run at once. Each thread is named "fm-worker" and marked daemon, so a task still
     * running does not keep the JVM alive when the window closes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    // Filter-bar controls
    private ChoiceBox<String> filterRatingChoice;
    private ChoiceBox<String> filterFlagChoice;
    private ComboBox<String>  filterColorChoice;
    private ComboBox<String>  filterDateChoice;
    private ChoiceBox<String> filterTagChoice;
    private CheckBox          filterRecursiveBox;
    private ToggleButton      subfoldersBtn;
    private Slider            filterSizeSlider;
    private TextField         filterTextSearch;

    // Set while the filter bar is updated programmatically, so its listeners
    // ignore the change.
    private boolean syncingFilterBar;

    /**
     * Each pane keeps its own filter state; the toolbar handlers act only on whichever pane
     * activePane() returns, but model changes in settings refilter both.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    private ToggleButton splitBtn;
    private TextField    addressBar;

    // CLIP similarity scores for the current text search; null when semantic search is not used.
    private Map<FileItem, Float> clipScores;

    /**
     * Applies the slider value to the active grid as both cell width and height, so thumbnails
     * stay square, then stores it rounded; for example 157.6 becomes 158. A missing grid skips
     * resizing but still saves the size.
     */
    private void _lambda$buildToolBar$12(ActionEvent event) {
        if (syncingFilterBar) {
            return;
        }
        double size = filterSizeSlider.getValue();
        GridView<?> grid = activePane().grid();
        if (grid != null) {
            grid.setCellWidth(size);
            grid.setCellHeight(size);
        }
        AppPreferences.setThumbnailSize((int) Math.round(size));
    }

    private void _lambda$buildToolBar$11(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // This mirror runs before the syncing check, so the toolbar button matches the checkbox
        // even when the checkbox is changed programmatically.
        if (subfoldersBtn.isSelected() != newValue.booleanValue()) {
            subfoldersBtn.setSelected(newValue);
        }
        if (syncingFilterBar) {
            return;
        }
        // Subfolder walking is a gated feature: undo the tick when it is not available.
        if (newValue && !FeatureGate.subfolderWalk()) {
            // Unticking under the flag fires this listener again with false; the re-entry mirrors
            // false to the toolbar button and then returns at the syncing check, so the pane is
            // never reloaded.
            syncingFilterBar = true;
            try {
                filterRecursiveBox.setSelected(false);
            } finally {
                syncingFilterBar = false;
            }
            return;
        }
        PaneState pane = activePane();
        // Recursion changes which files belong to the pane, so the grid is reloaded from its
        // source rather than only refiltered. The address bar is refreshed on a later FX pulse,
        // after the load has started.
        pane.setRecursive(newValue);
        loadGridFromSource(pane);
        Platform.runLater(this::refreshAddressBar);
    }

    private void _lambda$buildToolBar$10(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // The toolbar button only forwards its state to the checkbox; that checkbox's own listener
        // then does the gating and reloading.
        if (filterRecursiveBox.isSelected() != newValue.booleanValue()) {
            filterRecursiveBox.setSelected(newValue);
        }
    }

    private void _lambda$buildToolBar$9(ActionEvent event) {
        toggleSplitGrid(splitBtn.isSelected());
    }

    private void _lambda$buildToolBar$8(ToggleButton button, ActionEvent event) {
        togglePreviewPane(button.isSelected());
    }

    private void _lambda$buildToolBar$7(ToggleButton button, ActionEvent event) {
        toggleSidebarVisible(button.isSelected());
    }

    private void _lambda$buildToolBar$6(ActionEvent event) {
        saveCurrentFilterAs(activePane());
    }

    private void _lambda$buildToolBar$5(ActionEvent event) {
        // Pane state is reset first; a date range of 0 to 0 and tag id -1 are the values used here
        // for no date range and no tag.
        PaneState pane = activePane();
        pane.setMinRating(0);
        pane.setFlagFilter("All");
        pane.setColorFilter("All");
        pane.setTextFilter("");
        pane.setDateFilter("All");
        pane.setDateRange(0L, 0L);
        pane.setTagFilterId(-1);
        // The controls are reset under the flag so the text listener does not refilter once per
        // control; the single applyGridFilter after the block applies all resets together.
        syncingFilterBar = true;
        try {
            filterTextSearch.setText("");
            if (filterFlagChoice != null) {
                filterFlagChoice.setValue("All");
            }
            if (filterColorChoice != null) {
                filterColorChoice.setValue("All");
            }
            if (filterDateChoice != null) {
                filterDateChoice.setValue("All");
            }
            if (filterRatingChoice != null) {
                filterRatingChoice.setValue("Any");
            }
            if (filterTagChoice != null) {
                filterTagChoice.setValue("Any");
            }
        } finally {
            syncingFilterBar = false;
        }
        applyGridFilter(pane);
    }

    private void _lambda$buildToolBar$4(ObservableValue observable, String oldValue, String newValue) {
        if (syncingFilterBar) {
            return;
        }
        PaneState pane = activePane();
        // A null value is treated as empty. The stored filter is lowercased, but CLIP scoring
        // receives the trimmed query with its original case.
        String query = newValue == null ? "" : newValue.trim();
        pane.setTextFilter(query.toLowerCase());
        // Semantic ranking needs a non-empty query, AI enabled in preferences, a usable CLIP
        // service and the feature gate; if any one is missing, the plain substring path below is
        // used.
        if (!query.isEmpty() && AppPreferences.isAIEnabled() && CLIPService.isAvailable() && FeatureGate.semanticSearch()) {
            refreshClipScores(pane, query);
        } else {
            // Old scores are dropped before refiltering so a plain text search is not ranked by a
            // previous query; a refresh still running is dropped too.
            clipRefreshGen.incrementAndGet();
            clipScores = null;
            applyGridFilter(pane);
        }
    }

    private void _lambda$buildToolBar$3(ActionEvent event) {
        navigateToAddress(addressBar.getText().strip());
    }

    private void _lambda$buildToolBar$2(ActionEvent event) {
        refresh();
    }

    private void _lambda$buildToolBar$1(ActionEvent event) {
        navigateBack();
    }

    private void _lambda$buildToolBar$0(ActionEvent event) {
        navigateToHome();
    }

    /**
     * Shows the slider's integer value together with a text from describeThreshold for that same
     * value.
     */
    private static void _lambda$findDuplicates$0(Label label, ObservableValue observable, Number oldValue, Number newValue) {
        label.setText(Messages.t("duplicates.threshold_label", Integer.valueOf(newValue.intValue()),
                describeThreshold(newValue.intValue())));
    }

    /**
     * Turns the crop preset dialog's fields into {name, widthPx, heightPx}, or null when the
     * dialog is not confirmed with OK. Null is also returned for a blank name, an unparsable or
     * non-positive number, an unknown unit, or a size that rounds below one pixel.
     */
    private static String[] _lambda$showCropPresetDialog$0(TextField nameField, TextField widthField, TextField heightField,
            ComboBox unitBox, TextField dpiField, ButtonType buttonType) {
        if (buttonType != ButtonType.OK) {
            return null;
        }
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isEmpty()) {
            return null;
        }
        try {
            double width = Double.parseDouble(widthField.getText().trim());
            double height = Double.parseDouble(heightField.getText().trim());
            if (width <= 0.0 || height <= 0.0) {
                return null;
            }
            String unit = (String) unitBox.getValue();
            int widthPx;
            int heightPx;
            if ("px".equals(unit)) {
                widthPx = (int) Math.round(width);
                heightPx = (int) Math.round(height);
            } else {
                // Physical units are converted to inches, then scaled by the DPI.
                double dpi = Double.parseDouble(dpiField.getText().trim());
                if (dpi <= 0.0) {
                    return null;
                }
                double widthInches;
                double heightInches;
                switch (unit) {
                    case "pt":
                        widthInches = width / 72.0;
                        heightInches = height / 72.0;
                        break;
                    case "in":
                        widthInches = width;
                        heightInches = height;
                        break;
                    case "cm":
                        widthInches = width / 2.54;
                        heightInches = height / 2.54;
                        break;
                    case "mm":
                        widthInches = width / 25.4;
                        heightInches = height / 25.4;
                        break;
                    default:
                        return null;
                }
                // Example: 10 cm at 300 DPI gives 10 / 2.54 = 3.937 in, and 3.937 × 300 = 1181.1,
                // which rounds to 1181 px.
                widthPx = (int) Math.round(widthInches * dpi);
                heightPx = (int) Math.round(heightInches * dpi);
            }
            // Rounding can reach zero: 0.4 px, or 1 pt at 50 DPI (0.69 px), falls below 1 and is
            // rejected.
            if (widthPx < 1 || heightPx < 1) {
                return null;
            }
            // The table columns read indices 0, 1 and 2 of this array as name, width and height.
            return new String[]{name, String.valueOf(widthPx), String.valueOf(heightPx)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void _lambda$openPhotoInfoDialog$31(Dialog dialog, List items, Button button, Runnable onDone,
            Label resultLabel, ActionEvent event) {
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(dialog.getDialogPane().getScene().getWindow());
        alert.setTitle(Messages.t("dlg.photo_info.gps_confirm_title"));
        alert.setHeaderText(null);
        // The prompt names the file when only one is selected and gives a count otherwise.
        alert.setContentText(items.size() == 1
                ? Messages.t("dlg.photo_info.gps_confirm_one", ((FileItem) items.get(0)).getName())
                : Messages.t("dlg.photo_info.gps_confirm_n", Integer.valueOf(items.size())));
        ThemeUtil.apply((Dialog<?>) alert);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // The button stays disabled after the run; the outcome is shown only through resultLabel.
        button.setDisable(true);
        button.setText(Messages.t("dlg.photo_info.gps_stripping"));
        // One-element arrays give the worker task counters it can change; they are written only on
        // the worker thread and read only in the runLater block that the loop posts after it
        // finishes.
        int[] stripped = {0};
        int[] failed = {0};
        // The worker iterates over this copy because the dialog's own list is cleared later on the
        // FX thread.
        List<FileItem> toStrip = new ArrayList<>((List<FileItem>) items);
        executor.submit(() -> {
            for (FileItem item : toStrip) {
                try {
                    ExifScrubber.stripGpsInPlace(item.getLocalFile());
                    stripped[0]++;
                } catch (Exception e) {
                    failed[0]++;
                    log.error("GPS strip failed for " + item.getName() + ": " + e.getMessage());
                }
            }
            Platform.runLater(() -> {
                items.clear();
                onDone.run();
                // Without failures the label shows the stripped count; with any failure it shows
                // both the stripped and the failed counts, in a different colour.
                resultLabel.setText(failed[0] == 0
                        ? Messages.t("dlg.photo_info.gps_done_ok", Integer.valueOf(stripped[0]))
                        : Messages.t("dlg.photo_info.gps_done_partial", Integer.valueOf(stripped[0]), Integer.valueOf(failed[0])));
                resultLabel.setStyle("-fx-text-fill: " + (failed[0] == 0 ? "#3ec46d" : "#ef5a5a")
                        + "; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
                resultLabel.setVisible(true);
                resultLabel.setManaged(true);
            });
        });
    }

    /**
     * Marks the dialog dirty only when the watched boolean turns false; a change to true is
     * ignored.
     */
    private static void _lambda$openPhotoInfoDialog$27(boolean[] dirty, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            dirty[0] = true;
        }
    }

    private static void _lambda$openPhotoInfoDialog$26(boolean[] dirty, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        dirty[0] = true;
    }

    private static void _lambda$openPhotoInfoDialog$25(String original, boolean[] dirty, ObservableValue observable, String oldValue,
            String newValue) {
        // A null value is ignored, and editing the text back to exactly its original string does
        // not set the flag; once set, the flag is never cleared here.
        if (newValue != null && !original.equals(newValue)) {
            dirty[0] = true;
        }
    }

    private static void _lambda$openPhotoInfoDialog$24(Map editedFields, TextField field, ObservableValue observable, String oldValue,
            String newValue) {
        // Records that this field was edited, keyed by the TextField itself; repeated edits just
        // overwrite the same entry.
        editedFields.put(field, true);
    }

    private static void _lambda$openSettingsDialog$57(Runnable action, ActionEvent event) {
        action.run();
    }

    private static void _lambda$openSettingsDialog$56(ActionEvent event) {
        // The models directory is created first so the file manager is opened on a folder that
        // exists.
        AIService.MODELS_DIR.mkdirs();
        SystemFiles.open(AIService.MODELS_DIR);
    }

    private void _lambda$openSettingsDialog$55(Runnable onChanged, ActionEvent event) {
        File model = AIImageDetector.MODEL_PATH;
        // Nothing is done when no detector model file is present.
        if (!model.isFile()) {
            return;
        }
        // The detector session is reset before the file is deleted. onChanged and the refilter of
        // both panes run only if the delete succeeds.
        AIImageDetector.resetSession();
        if (model.delete()) {
            onChanged.run();
            applyGridFilter(pane1);
            applyGridFilter(pane2);
        }
    }

    private void _lambda$openSettingsDialog$51(Dialog dialog, Runnable onChanged, ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.t("settings.ai.detector_install_title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ONNX model", "*.onnx"));
        File source = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
        if (source == null) {
            return;
        }
        executor.submit(() -> {
            try {
                AIService.MODELS_DIR.mkdirs();
                File target = AIImageDetector.MODEL_PATH;
                // Copy to a temporary file first so a partial copy never replaces the model.
                File partial = new File(target.getAbsolutePath() + ".part");
                Files.copy(source.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // ATOMIC_MOVE throws when the file system cannot move atomically; that exception,
                // like a failed copy, ends in the error alert below and leaves the .part file in
                // place.
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                // The session is reset only after the new file is in place, and both panes are
                // then refiltered on the FX thread.
                AIImageDetector.resetSession();
                Platform.runLater(() -> {
                    onChanged.run();
                    applyGridFilter(pane1);
                    applyGridFilter(pane2);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    Alert alert = ownedAlert(Alert.AlertType.ERROR,
                            Messages.t("settings.ai.detector_install_failed", e.getMessage()), ButtonType.OK);
                    alert.setHeaderText(null);
                    alert.showAndWait();
                });
            }
        });
    }

    private static void _lambda$openSettingsDialog$49(Slider slider1, Slider slider2, Slider slider3, Slider slider4,
            Slider slider5, Slider slider6, ActionEvent event) {
        // Puts the six sliders back to fixed default positions; each slider's own listeners react
        // to these changes.
        slider1.setValue(50.0);
        slider2.setValue(50.0);
        slider3.setValue(30.0);
        slider4.setValue(25.0);
        slider5.setValue(35.0);
        slider6.setValue(85.0);
    }

    private static void _lambda$openSettingsDialog$48(Runnable action, ActionEvent event) {
        // Defers the action to a later FX pulse instead of running it inside this event.
        Platform.runLater(action);
    }

    private static void _lambda$openSettingsDialog$46(Label label, ObservableValue observable, Number oldValue, Number newValue) {
        // The integer part of the slider value is shown as a fraction with two decimals: 85 gives
        // "0.85", and 84.7 is truncated to 84, giving "0.84".
        label.setText(String.format("%.2f", Double.valueOf(newValue.intValue() / 100.0)));
    }

    private void _lambda$openSettingsDialog$40(Button button, Label statusLabel, Runnable onDone, ActionEvent event) {
        List<ModelDownloader.Entry> missing = ModelDownloader.missing();
        // When every model is already present, no dialog is shown.
        if (missing.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder(Messages.t("settings.ai.models_confirm_intro"));
        for (ModelDownloader.Entry entry : missing) {
            // Each entry lists its feature name, source page, licence and size; the size divides
            // bytes by 1,048,576, so 52,428,800 bytes shows as "50.0 MB".
            message.append("\n\n").append(Messages.t(entry.featureKey())).append("\n   ").append(entry.sourcePage())
                    .append("\n   ").append(entry.licence()).append(", ")
                    .append(String.format("%.1f MB", Double.valueOf(entry.bytes() / 1.048576E06)));
        }
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION, message.toString(), ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(Messages.t("settings.ai.models_confirm_header"));
        alert.getDialogPane().setPrefWidth(560.0);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        button.setDisable(true);
        executor.submit(() -> {
            int downloaded = 0;
            for (ModelDownloader.Entry entry : missing) {
                try {
                    ModelDownloader.download(entry, (name, done, total) -> Platform.runLater(() -> {
                        // The percentage is shown only when the total size is known (above zero);
                        // otherwise the downloaded amount is shown in MB.
                        String progress = total > 0L ? String.format("%.0f%%", Double.valueOf(100.0 * done / total))
                                : String.format("%.1f MB", Double.valueOf(done / 1.048576E06));
                        statusLabel.setText(Messages.t("settings.ai.models_progress", name, progress));
                    }));
                    downloaded++;
                } catch (Throwable e) {
                    String error = e.getMessage();
                    Platform.runLater(() -> statusLabel.setText(Messages.t("settings.ai.models_failed", entry.filename(),
                            error)));
                }
            }
            final int count = downloaded;
            Platform.runLater(() -> {
                // The done message replaces the status only when at least one model downloaded, so
                // when all fail the last error stays visible; onDone runs in both cases.
                if (count > 0) {
                    statusLabel.setText(Messages.t("settings.ai.models_done", Integer.valueOf(count)));
                }
                onDone.run();
            });
        });
    }

    private void _lambda$openSettingsDialog$33(ComboBox modelBox, Button button, Label statusLabel, ActionEvent event) {
        String selected = (String) modelBox.getValue();
        if (selected == null) {
            // With no model chosen in the box, "b32" is downloaded.
            selected = "b32";
        }
        String model = selected;
        button.setDisable(true);
        statusLabel.setText(Messages.t("settings.ai.clip_download_starting"));
        executor.submit(() -> {
            try {
                CLIPDownloader.download(model, (name, done, total) -> Platform.runLater(() -> {
                    String progress = total > 0L ? String.format("%.0f%%", Double.valueOf(100.0 * done / total))
                            : String.format("%.1f MB", Double.valueOf(done / 1.048576E06));
                    statusLabel.setText(Messages.t("settings.ai.clip_download_progress", name, progress));
                }), null);
                // The embedding cache is cleared and the CLIP service reset only after a download
                // succeeds; a failed download leaves both as they were.
                EmbeddingCache.clearAll();
                CLIPService.reset();
                Platform.runLater(() -> {
                    statusLabel.setText(Messages.t("settings.ai.clip_download_done"));
                    // The button is enabled again both on success and on failure.
                    button.setDisable(false);
                });
            } catch (Throwable e) {
                Platform.runLater(() -> {
                    statusLabel.setText(Messages.t("settings.ai.clip_download_failed", e.getMessage()));
                    button.setDisable(false);
                });
            }
        });
    }

    private void _lambda$openSettingsDialog$30(ActionEvent event) {
        executor.submit(() -> {
            // The smoke test runs on a worker thread, and only the resulting alert is shown on the
            // FX thread.
            boolean passed = AIService.smokeTest();
            String message = passed ? Messages.t("settings.ai.test_ok") : Messages.t("settings.ai.test_failed");
            Platform.runLater(() -> {
                Alert alert = ownedAlert(passed ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, message,
                        ButtonType.OK);
                alert.setHeaderText(null);
                alert.showAndWait();
            });
        });
    }

    private void _lambda$openSettingsDialog$27(Button button, Label statusLabel, Runnable onDone, CheckBox enabledBox,
            ActionEvent event) {
        button.setDisable(true);
        statusLabel.setText(Messages.t("settings.ai.tune_running"));
        executor.submit(() -> {
            try {
                // Any failure, including an Error, is swallowed; onDone still runs to refresh the
                // status.
                AICalibration.retune();
            } catch (Throwable e) {
                // Ignored: the status is refreshed below either way.
            }
            Platform.runLater(() -> {
                onDone.run();
                // The button becomes usable again only while the enabling checkbox is ticked,
                // matching the rule in the checkbox listener below.
                button.setDisable(!enabledBox.isSelected());
            });
        });
    }

    private static void _lambda$openSettingsDialog$26(Button button, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // The button follows the checkbox: enabled when it is ticked and disabled when it is not.
        button.setDisable(!newValue);
    }

    private static void _lambda$openSettingsDialog$22(ObservableValue observable, Boolean oldValue, Boolean newValue) {}

    private void _lambda$openSettingsDialog$21(Label label, ObservableValue observable, Number oldValue, Number newValue) {
        int px = newValue.intValue();
        label.setText(px + " px");
        // The size is stored before applyUiFontSize runs, since each slider step both saves and
        // applies it.
        AppPreferences.setUiFontPx(px);
        applyUiFontSize();
    }

    private static void _lambda$openSettingsDialog$20(TableView table, ActionEvent event) {
        int index = table.getSelectionModel().getSelectedIndex();
        // A selected index of -1 means no row is selected, and nothing is removed.
        if (index >= 0) {
            table.getItems().remove(index);
        }
    }

    private void _lambda$openSettingsDialog$19(TableView table, ActionEvent event) {
        int index = table.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            return;
        }
        // The dialog is opened with the selected row's values; on cancel or invalid input it
        // returns null and the row stays unchanged.
        String[] preset = showCropPresetDialog((String[]) table.getItems().get(index));
        if (preset != null) {
            table.getItems().set(index, preset);
        }
    }

    private void _lambda$openSettingsDialog$18(TableView table, ActionEvent event) {
        // A null argument opens the dialog with no preset values; only a valid result is appended.
        String[] preset = showCropPresetDialog(null);
        if (preset != null) {
            table.getItems().add(preset);
        }
    }

    private static ObservableValue _lambda$openSettingsDialog$17(TableColumn.CellDataFeatures features) {
        return new SimpleStringProperty(((String[]) features.getValue())[2]);
    }

    private static ObservableValue _lambda$openSettingsDialog$16(TableColumn.CellDataFeatures features) {
        return new SimpleStringProperty(((String[]) features.getValue())[1]);
    }

    private static ObservableValue _lambda$openSettingsDialog$15(TableColumn.CellDataFeatures features) {
        return new SimpleStringProperty(((String[]) features.getValue())[0]);
    }

    private static void _lambda$openSettingsDialog$14(TextField field, ActionEvent event) {
        field.setText("");
    }

    private static void _lambda$openSettingsDialog$13(TextField field, Dialog dialog, ActionEvent event) {
        DirectoryChooser chooser = new DirectoryChooser();
        String current = field.getText();
        // The chooser starts in the folder typed in the field if that is an existing directory,
        // otherwise in the user's Pictures folder if present, otherwise wherever the platform
        // chooser defaults.
        if (current != null && !current.isEmpty() && new File(current).isDirectory()) {
            chooser.setInitialDirectory(new File(current));
        } else {
            File pictures = new File(System.getProperty("user.home"), "Pictures");
            if (pictures.isDirectory()) {
                chooser.setInitialDirectory(pictures);
            }
        }
        File chosen = chooser.showDialog(dialog.getDialogPane().getScene().getWindow());
        if (chosen != null) {
            field.setText(chosen.getAbsolutePath());
        }
    }

    private void _lambda$openSettingsDialog$7(ComboBox scopeBox, ActionEvent event) {
        String scope = (String) scopeBox.getValue();
        // The scope is matched against the localized "all" label, so the label text decides
        // whether every cache is cleared or only one subtree.
        String allLabel = Messages.t("settings.clear_cache.all");
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION, Messages.t("settings.clear_cache_confirm", scope),
                ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(null);
        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) {
                return;
            }
            executor.submit(() -> {
                // Clearing runs on a worker thread; the number it returns is reported in the
                // status message together with the scope.
                int cleared = scope.equals(allLabel) ? clearAllCaches() : clearCacheSubtree(scope);
                Platform.runLater(() -> showStatusMessage(Messages.t("settings.clear_cache_done", Integer.valueOf(cleared),
                        scope)));
            });
        });
    }

    private static void _lambda$openSettingsDialog$6(TextField imageExtensionsField, TextField videoExtensionsField, ActionEvent event) {
        // Restores the default extension lists; the values are comma-separated and have no dots or
        // spaces.
        imageExtensionsField.setText("jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f");
        videoExtensionsField.setText("mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp");
    }

    private static void _lambda$openSettingsDialog$5(Label label, ObservableValue observable, Number oldValue, Number newValue) {
        // Shows the integer part of the slider value followed by a percent sign.
        label.setText(newValue.intValue() + "%");
    }
}
