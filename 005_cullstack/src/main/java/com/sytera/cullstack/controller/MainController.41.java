package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.FolderPicker;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log =
        LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    private Label statusLabel;
    final GridFilter filter = new GridFilter(this);
    final FolderTree tree = new FolderTree(this);
    /**
     * The preference is a percent stored as a fraction, e.g. 75 becomes 0.75.
     */
    float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0F;
    float similarThreshold = 0.92F;

    private void _lambda$buildAiCorrectionMenu$2(CheckMenuItem item, List<FileItem> items,
            PaneState state, ActionEvent e) {
        // Checked stores FALSE for every item. Unchecked stores null, which removes the override
        // rather than setting TRUE.
        boolean notAi = item.isSelected();
        for (FileItem fi : items) {
            AiGenOverride.set(fi, notAi ? Boolean.FALSE : null);
        }
        // The grid is refiltered once, after all items are updated.
        filter.applyGridFilter(state);
    }

    private static void _lambda$showPrivacyResults$16(javafx.stage.Stage stage,
            javafx.event.ActionEvent e) {
        stage.close();
    }

    private void _lambda$showPrivacyResults$13(
            javafx.collections.ObservableList rows,
            javafx.stage.Stage stage, javafx.event.ActionEvent e) {
        // Targets are read from the rows on the FX thread before the dialog closes. The worker
        // gets a fixed list and never touches the rows.
        List<File> targets = new ArrayList<>();
        for (Object rowObj : rows) {
            Row r = (Row) rowObj;
            if (r.checkedProperty.get()) targets.add(r.report.file());
        }
        // With nothing checked, no confirmation is shown and nothing is scrubbed.
        if (targets.isEmpty()) return;
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
            Messages.t("dlg.privacy.confirm_scrub", targets.size()),
            ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        stage.close();
        // Files are scrubbed in place off the FX thread, one at a time. A failure is logged, and
        // the loop moves on to the next file.
        executor.submit(() -> {
            int done = 0;
            for (File f : targets) {
                try { ExifScrubber.scrubInPlace(f); done++; }
                catch (Exception ex) {
                    log.error("Scrub failed for " + f + ": " + ex.getMessage());
                }
            }
            // The count is copied into a final local so the lambda can capture it. The status
            // message uses runLater because labels may only change on the FX thread.
            final int n = done;
            Platform.runLater(() -> showStatusMessage(Messages.t(
                "status.privacy_scrubbed", n, targets.size())));
        });
    }

    private static void _lambda$showPrivacyResults$11(
            javafx.collections.ObservableList rows, javafx.event.ActionEvent e) {
        for (Object rowObj : rows) {
            Row r = (Row) rowObj;
            // Checks only rows that have GPS data and can be scrubbed. All other rows are
            // unchecked.
            r.checkedProperty.set(r.report.hasGps() && r.report.removable());
        }
    }

    private static void _lambda$showPrivacyResults$9(
            javafx.collections.ObservableList rows, javafx.event.ActionEvent e) {
        for (Object rowObj : rows) ((Row) rowObj).checkedProperty.set(false);
    }

    private static void _lambda$showPrivacyResults$7(
            javafx.collections.ObservableList rows, javafx.event.ActionEvent e) {
        for (Object rowObj : rows) {
            Row r = (Row) rowObj;
            // Checks every scrubbable row. Rows that cannot be scrubbed are set to false.
            r.checkedProperty.set(r.report.removable());
        }
    }

    private static void _lambda$showPrivacyResults$6(Runnable refreshSubtitle,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean oldV, Boolean newV) {
        refreshSubtitle.run();
    }

    private static javafx.beans.value.ObservableValue<String> _lambda$showPrivacyResults$4(
            javafx.scene.control.TableColumn.CellDataFeatures<Row, String> c) {
        // For rows that cannot be scrubbed, the summary is wrapped in the cannot-remove message.
        return new javafx.beans.property.SimpleStringProperty(c.getValue().report.removable() ? c.getValue().report.summary() : Messages.t("dlg.privacy.cannot_remove", c.getValue().report.summary()));
    }

    private static javafx.beans.value.ObservableValue<String> _lambda$showPrivacyResults$3(
            javafx.scene.control.TableColumn.CellDataFeatures<Row, String> c) {
        return new javafx.beans.property.SimpleStringProperty(c.getValue().report.hasGps() ? "●" : "");
    }

    private static javafx.beans.value.ObservableValue<String> _lambda$showPrivacyResults$2(
            javafx.scene.control.TableColumn.CellDataFeatures<Row, String> c) {
        return new javafx.beans.property.SimpleStringProperty(c.getValue().report.file().getName());
    }

    /** One row of the privacy results table: the scan report and its checked flag. */
    private static final class Row {
        final com.sytera.cullstack.service.PrivacyScanner.Report report;
        final javafx.beans.property.SimpleBooleanProperty checkedProperty;
        Row(com.sytera.cullstack.service.PrivacyScanner.Report r,
            boolean defaultChecked) {
            this.report = r;
            this.checkedProperty = new javafx.beans.property.SimpleBooleanProperty(
                defaultChecked);
            // Rows that cannot be scrubbed never stay checked.
            if (!r.removable()) {
                this.checkedProperty.addListener((obs, oldV, newV) -> {
                    if (newV) checkedProperty.set(false);
                });
            }
        }
    }

    private static javafx.beans.value.ObservableValue<Boolean> _lambda$showPrivacyResults$1(
            javafx.scene.control.TableColumn.CellDataFeatures<Row, Boolean> c) {
        // Returns the row's own property, so cell edits land in checkedProperty and trigger its
        // listener.
        return c.getValue().checkedProperty;
    }

    private static void _lambda$openBuildCacheDialog$16(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean dir0, Boolean dir) {
        refresh.run();
    }

    private static void _lambda$openBuildCacheDialog$15(javafx.scene.control.CheckBox local,
            javafx.scene.layout.VBox localSources,
            Runnable refresh,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean oldV, Boolean newV) {
        // Turning this option on forces local on and locks it, so local cannot be cleared while it
        // is set. Turning it off unlocks local but leaves it selected.
        if (newV) local.setSelected(true);
        local.setDisable(newV);
        // Visible and managed change together, so the hidden sources box takes no layout space.
        localSources.setVisible(newV);
        localSources.setManaged(newV);
        refresh.run();
    }

    private static void _lambda$openBuildCacheDialog$14(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean dir0, Boolean dir) {
        refresh.run();
    }

    private static void _lambda$openBuildCacheDialog$13(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean dir0, Boolean dir) {
        refresh.run();
    }

    private static void _lambda$openBuildCacheDialog$2(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends String> obs,
            String dir0, String dir) {
        // The refresh is queued to run after the current text change has been delivered, not
        // inside the listener.
        javafx.application.Platform.runLater(refresh);
    }

    private static void _lambda$openBuildCacheDialog$1(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends String> obs,
            String dir0, String dir) {
        javafx.application.Platform.runLater(refresh);
    }

    private static void _lambda$showAutoStackResultsDialog$5(javafx.stage.Stage dlg,
            javafx.scene.input.KeyEvent ke) {
        if (ke.getCode() == KeyCode.ESCAPE) dlg.close();
    }

    private void _lambda$showAutoStackResultsDialog$3(
            javafx.scene.control.Spinner<Integer> spinner,
            int initial,
            List<FileItem> files,
            long[] links,
            RatingsStore store,
            javafx.stage.Stage dlg,
            javafx.event.ActionEvent ev) {
        // A null spinner value falls back to the initial threshold. Links whose distance is at or
        // below the threshold are kept.
        int threshold = spinner.getValue() == null ? initial : spinner.getValue();
        // Drop links with distance > threshold, then group by component
        // using union-find. Stacking only ≥ 2 members.
        int n = files.size();
        int[] uf = new int[n];
        for (int i = 0; i < uf.length; i++) uf[i] = i;
        int linkCount = 0;
        for (long packed : links) {
            // Packed link: index a in bits 40+, index b in bits 16-39, distance in bits 0-15.
            int dist = (int) (packed & 0xFFFF);
            if (dist > threshold) continue;
            int a = (int) (packed >>> 40);
            int b = (int) ((packed >>> 16) & 0xFFFFFF);
            // Roots are found by walking parent links with no path compression. The root of b is
            // hung under the root of a, so a merge never creates a cycle.
            int ra = a; while (uf[ra] != ra) ra = uf[ra];
            int rb = b; while (uf[rb] != rb) rb = uf[rb];
            if (ra == rb) continue;
            uf[rb] = ra;
            // This counts merges that joined two components, not links that passed the threshold.
            // Links inside an existing component are not counted.
            linkCount++;
        }
        // Components are collected in order of their lowest file index. This fixes the order in
        // which stacks are created.
        Map<Integer, List<FileItem>> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int root = i;
            while (uf[root] != root) root = uf[root];
            groups.computeIfAbsent(root, k -> new java.util.ArrayList<>()).add(files.get(i));
        }
        int stacks = 0;
        int photos = 0;
        // New stacks start collapsed unless the preference says stacks open expanded.
        boolean stacksCollapsed = !AppPreferences.isStackDefaultExpanded();
        // Stack id -> members of each stack created here.
        java.util.Map<String, java.util.List<FileItem>> liveGroups =
            new java.util.LinkedHashMap<>();
        for (List<FileItem> g : groups.values()) {
            if (g.size() < 2) continue;
            // Members are sorted by name in natural, case-insensitive order. The first name
            // becomes the cover, e.g. "img2" before "IMG10".
            g.sort(java.util.Comparator.comparing(
                FileItem::getName, com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
            List<String> keys = g.stream().map(StableKey::of).toList();
            String coverKey = keys.get(0);
            String stackId = store.createStack(keys, coverKey, stacksCollapsed);
            // A null id still counts toward the stack and photo totals, but that group gets no
            // best-frame pass.
            if (stackId != null) liveGroups.put(stackId, g);
            stacks++;
            photos += g.size();
        }
        log.debug(String.format(
            "[autostack-sim] applied: threshold=%d · linked=%d · stacks=%d · grouped=%d",
            threshold, linkCount, stacks, photos));
        dlg.close();
        // The view refresh, the status message and the best-frame pass all run only when at least
        // one stack was created.
        if (stacks > 0) {
            refreshCurrentView();
            showStatusMessage(Messages.t("tools.autostack_done", stacks, photos));
            putBestFramesOnTop(liveGroups, store);
        }
    }

    private static void _lambda$showAutoStackResultsDialog$2(javafx.stage.Stage dlg,
            javafx.event.ActionEvent ev) {
        dlg.close();
    }

    private static void _lambda$showAutoStackResultsDialog$1(Runnable refresh,
            javafx.beans.value.ObservableValue<? extends Integer> obs,
            Integer dir0, Integer dir) {
        refresh.run();
    }

    private void _lambda$buildStackBar$2(javafx.event.ActionEvent e) {
        closeStack(activePane());
    }

    private void _lambda$buildStackBar$1(javafx.event.ActionEvent e) {
        stepStack(+1);
    }

    private void _lambda$buildStackBar$0(javafx.event.ActionEvent e) {
        stepStack(-1);
    }

    private void _lambda$buildFaceMatchBar$1(javafx.event.ActionEvent e) {
        clearFaceMatch();
    }

    private void _lambda$buildFaceMatchBar$0(javafx.beans.value.ObservableValue<? extends Number> obs,
            Number o, Number n) {
        // The new threshold is stored before the grid is refiltered. Selection and label are
        // synced after the filter has run.
        faceMatchThreshold = n.floatValue();
        var ps = activePane();
        filter.applyGridFilter(ps);
        syncFaceMatchSelection(ps);
        updateFaceMatchLabel(ps);
    }

    private void _lambda$buildSimilarBar$1(javafx.event.ActionEvent e) {
        clearSimilar();
    }

    private void _lambda$buildSimilarBar$0(javafx.beans.value.ObservableValue<? extends Number> obs,
            Number o, Number n) {
        // Same order as the face-match slider: store the threshold, refilter, then sync selection
        // and label.
        similarThreshold = n.floatValue();
        var ps = activePane();
        filter.applyGridFilter(ps);
        syncSimilarSelection(ps);
        updateSimilarLabel(ps);
    }

    private static void _lambda$openExportDialog$1(Label valueLabel,
            ObservableValue<? extends Number> obs, Number o, Number n) {
        valueLabel.setText(String.valueOf(n.intValue()));
    }

    private static void _lambda$showTemplateRenameDialog$1(Runnable refresh,
            ObservableValue<? extends String> obs, String oldV, String newV) {
        refresh.run();
    }

    private ListCell<String> _lambda$tagColorPicker$0(ListView<String> view) {
        return new ListCell<String>() {
            @Override
            protected void updateItem(String color, boolean empty) {
                // Cells are reused, so the empty branch must clear both graphic and text.
                // Otherwise a stale swatch would stay on a blank row.
                super.updateItem(color, empty);
                if (!empty && color != null) {
                    Rectangle swatch = new Rectangle(30.0, 14.0);
                    swatch.setArcWidth(4.0);
                    swatch.setArcHeight(4.0);
                    // Color.web throws on a string it cannot parse, so every list entry must be a
                    // valid web color.
                    swatch.setFill(Color.web(color));
                    swatch.setStroke(Color.web("#00000055"));
                    setGraphic(swatch);
                    setText(null);
                    return;
                }
                setGraphic(null);
                setText(null);
            }
        };
    }

    private static void _lambda$buildManageTagRow$2(RatingsStore.Tag tag, RatingsStore store,
            Runnable rebuild, ActionEvent e) {
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
            "Delete tag \"" + tag.name() + "\"? Removes it from all files.",
            ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            store.deleteTag(tag.id());
            rebuild.run();
        }
    }

    private void _lambda$buildManageTagRow$1(RatingsStore store, RatingsStore.Tag tag,
            TextField nameField, ComboBox<String> colorBox, ChoiceBox<String> parentChoice,
            Runnable rebuild, ActionEvent e) {
        // Name, color and parent are written in that order, then the rows are rebuilt. The parent
        // is looked up by its display name.
        store.renameTag(tag.id(), nameField.getText());
        store.setTagColor(tag.id(), colorBox.getValue());
        store.setTagParent(tag.id(), resolveTagIdByName(parentChoice.getValue()));
        rebuild.run();
    }

    private void _lambda$buildManageTagRow$0(RatingsStore store, RatingsStore.Tag tag,
            ObservableValue<? extends String> obs, String oldV, String newV) {
        // Null and unchanged values are ignored, so re-setting the same color writes nothing.
        if (newV != null && !newV.equals(oldV)) {
            store.setTagColor(tag.id(), newV);
            refreshTagsPanel();
        }
    }

    private void _lambda$openManageTagsDialog$1(TextField nameField, ComboBox<String> colorBox,
            ChoiceBox<String> parentChoice, RatingsStore store, Runnable rebuild,
            Runnable refreshParents, ActionEvent e) {
        String name = nameField.getText().trim();
        // Names are trimmed, and blank names are ignored.
        if (name.isEmpty()) return;
        // When creation returns null, the field keeps its text and nothing is refreshed.
        if (store.createTag(name, colorBox.getValue(),
                resolveTagIdByName(parentChoice.getValue())) != null) {
            nameField.clear();
            rebuild.run();
            refreshParents.run();
            refreshTagFilterChoices();
        }
    }

    private static void _lambda$buildManageFilterRow$3(RatingsStore.SavedFilter saved,
            RatingsStore store, Runnable rebuild, ActionEvent e) {
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
            Messages.t("dlg.manage_filters.delete_confirm", saved.name()),
            ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        store.deleteSavedFilter(saved.id());
        rebuild.run();
    }

    private void _lambda$buildManageFilterRow$2(TextField nameField, RatingsStore.SavedFilter saved,
            RatingsStore store, ChoiceBox<String> tagChoice, TextField textField,
            ChoiceBox<Integer> ratingChoice, ChoiceBox<String> flagChoice,
            ComboBox<String> colorBox, Runnable rebuild, ActionEvent e) {
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isEmpty()) return;
        // The rename runs first. If it fails, the other fields are not saved.
        if (!name.equals(saved.name()) && !store.renameSavedFilter(saved.id(), name)) {
            statusLabel.setText(Messages.t("dlg.manage_filters.rename_failed"));
            return;
        }
        Integer tagId = null;
        // The tag is matched by exact name. No match leaves tagId null.
        for (RatingsStore.Tag tag : store.allTags()) {
            if (tag.name().equals(tagChoice.getValue())) {
                tagId = tag.id();
                break;
            }
        }
        String text = textField.getText() != null && !textField.getText().isBlank()
            ? textField.getText().trim() : null;
        // The filter is saved under the possibly new name. A null rating becomes 0, and "All"
        // becomes a null flag.
        store.saveFilter(name,
            ratingChoice.getValue() == null ? 0 : ratingChoice.getValue(),
            "All".equals(flagChoice.getValue()) ? null : flagChoice.getValue(),
            tagId, text);
        store.setSavedFilterColor(saved.id(), colorBox.getValue());
        rebuild.run();
    }

    private void _lambda$buildManageFilterRow$1(RatingsStore store, RatingsStore.SavedFilter saved,
            Runnable rebuild, ActionEvent e) {
        PaneState state = activePane();
        if (state == null) return;
        // Overwrites the saved filter with the active pane's current filters. A negative tag id
        // and empty text are stored as null.
        String flag = "All".equals(state.getFlagFilter()) ? null : state.getFlagFilter();
        Integer tagId = state.getTagFilterId() < 0 ? null : Integer.valueOf(state.getTagFilterId());
        String textFilter = state.getTextFilter();
        RatingsStore.SavedFilter updated = store.saveFilter(saved.name(), state.getMinRating(),
            flag, tagId, textFilter != null && !textFilter.isEmpty() ? textFilter : null);
        // The status shows only when the save returned a filter. The rows are rebuilt either way.
        if (updated != null) {
            statusLabel.setText(Messages.t("dlg.manage_filters.updated", saved.name(),
                filter.describeSavedFilter(updated)));
        }
        rebuild.run();
    }

    private void _lambda$buildManageFilterRow$0(RatingsStore store, RatingsStore.SavedFilter saved,
            ObservableValue<? extends String> obs, String oldV, String newV) {
        if (newV != null && !newV.equals(oldV)) {
            store.setSavedFilterColor(saved.id(), newV);
            filter.refreshSavedFiltersPanel();
        }
    }

    private void _lambda$openTagsDialog$1(TextField nameField, RatingsStore store,
            Map<Integer, CheckBox> boxes, VBox list, ActionEvent e) {
        String name = nameField.getText().trim();
        if (name.isEmpty()) return;
        // The new checkbox starts selected and is added to both the map and the visible list under
        // the tag's id.
        RatingsStore.Tag tag = store.createTag(name, "#0a84ff");
        refreshTagsPanel();
        if (tag != null) {
            CheckBox box = new CheckBox(tag.name());
            box.setSelected(true);
            box.setStyle("-fx-text-fill: " + tag.color() + ";");
            boxes.put(tag.id(), box);
            list.getChildren().add(box);
            nameField.clear();
            refreshTagFilterChoices();
        }
    }

    private void _lambda$addStackContextMenu$8(LinkedHashSet<String> stackIds, RatingsStore store,
            PaneState state, ActionEvent e) {
        // Stack edits are checked against the license gate first. Collapse toggling and opening a
        // stack are not gated.
        if (!requireGate(FeatureGate::stackEdits)) return;
        for (String stackId : stackIds) {
            store.unstack(stackId);
        }
        // All chosen stacks are unstacked before a single refilter and refresh.
        filter.applyGridFilter(state);
        refreshCurrentView();
    }

    private void _lambda$addStackContextMenu$7(RatingsStore store, String stackId, ActionEvent e) {
        if (!requireGate(FeatureGate::stackEdits)) return;
        store.unstack(stackId);
        refreshCurrentView();
    }

    private void _lambda$addStackContextMenu$6(RatingsStore store, String key, ActionEvent e) {
        if (!requireGate(FeatureGate::stackEdits)) return;
        store.removeFromStack(key);
        refreshCurrentView();
    }

    private void _lambda$addStackContextMenu$5(RatingsStore store, String stackId, String key,
            PaneState state, ActionEvent e) {
        if (!requireGate(FeatureGate::stackEdits)) return;
        store.setStackPick(stackId, key);
        filter.applyGridFilter(state);
    }

    private void _lambda$addStackContextMenu$4(String stackId, PaneState state, ActionEvent e) {
        openStack(stackId, state);
    }

    private void _lambda$addStackContextMenu$3(RatingsStore store, String stackId, boolean collapsed,
            PaneState state, ActionEvent e) {
        store.setStackCollapsed(stackId, !collapsed);
        filter.applyGridFilter(state);
    }

    private void _lambda$addStackContextMenu$2(List<FileItem> selection, FileItem clicked,
            RatingsStore store, ActionEvent e) {
        if (!requireGate(FeatureGate::stackEdits)) return;
        List<String> keys = selection.stream().map(StableKey::of).toList();
        // The clicked file becomes the cover when it is part of the selection.
        String coverKey = StableKey.of(clicked);
        // The clicked file is the cover only when it is in the selection. Otherwise the first
        // selected file is used, so the selection must not be empty.
        if (!keys.contains(coverKey)) coverKey = keys.get(0);
        store.createStack(keys, coverKey, !AppPreferences.isStackDefaultExpanded());
        refreshCurrentView();
    }

    private void _lambda$buildSavedFiltersPanel$4(ActionEvent e) {
        openManageSavedFiltersDialog();
    }

    private static void _lambda$buildSavedFiltersPanel$1(ScrollPane body, Runnable refreshHeader,
            MouseEvent e) {
        // The stored flag is flipped and saved first, and the body is then shown or hidden to
        // match.
        boolean collapsed = !AppPreferences.isSavedFiltersCollapsed();
        AppPreferences.setSavedFiltersCollapsed(collapsed);
        body.setVisible(!collapsed);
        body.setManaged(!collapsed);
        refreshHeader.run();
    }

    private void _lambda$pinnedPlaceButton$0(File dir, ActionEvent e) {
        // A null or non-directory path does nothing. The tree root is set before the folder is
        // opened.
        if (dir != null && dir.isDirectory()) {
            tree.showRoot(dir);
            openLocalDirectory(dir);
        }
    }

    private void _lambda$refreshTagsPanelSoon$1(ActionEvent e) {
        refreshTagsPanel();
    }

    private void _lambda$tagRow$1(RatingsStore store, RatingsStore.Tag tag, Button chip,
            ContextMenuEvent e) {
        ContextMenu menu = scaledMenu();
        MenuItem delete = mi("\u2715", Messages.t("dlg.manage_tags.delete_tooltip"));
        delete.setOnAction(ev -> _lambda$tagRow$2(store, tag, ev));
        menu.getItems().add(delete);
        menu.show(chip, e.getScreenX(), e.getScreenY());
    }

    private static void _lambda$openScrubExifDialog$2(FolderPicker picker,
            javafx.beans.value.ObservableValue<? extends Boolean> obs,
            Boolean oldV, Boolean newV) {
        // The picker stays disabled while this option is checked.
        picker.setDisable(newV); }

    private void _lambda$handleIngestedFile$1(java.io.File f, javafx.event.ActionEvent ev) {
        selectGridFile(f, pane1);
    }

    private static void _lambda$openIngestDialog$2(javafx.scene.control.TextField dst,
            javafx.event.ActionEvent ev) {
        String prior = dst.getText();
        // A blank field opens the picker with no start folder. Cancelling leaves the field
        // unchanged.
        FolderPicker.choose(Messages.t("ingest.dest_title"),
            (prior == null || prior.isBlank()) ? null : new File(prior),
            "ingestdest").ifPresent(chosen -> dst.setText(chosen.getAbsolutePath()));
    }

    private static void _lambda$openIngestDialog$0(javafx.scene.control.TextField src,
            javafx.event.ActionEvent ev) {
        String prior = src.getText();
        // A blank field opens the picker with no start folder. Cancelling leaves the field
        // unchanged.
        FolderPicker.choose(Messages.t("ingest.watch_title"),
            (prior == null || prior.isBlank()) ? null : new File(prior),
            "ingestwatch").ifPresent(chosen -> src.setText(chosen.getAbsolutePath()));
    }

}
