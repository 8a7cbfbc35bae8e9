/*
 * Holds the handler bodies behind the main window's controls: privacy-report table cells, the
 * auto-stack results dialog, the face-match bar, export and rename dialogs, tag and saved-filter
 * management, stack and batch context menus, and the sidebar panels. Most handlers read widget
 * values, write through a RatingsStore passed in by the caller, then refresh the affected panel or
 * view so the screen follows stored state. The shared state is the primary stage, current local
 * folder, status label, face-match threshold and folder tree; the threshold is read from
 * preferences at construction and afterwards changed only by the face-match slider handler. Stack
 * edits from the context menu are checked against the feature gate first, while collapse toggling
 * and auto-stacking are not.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.PrivacyScanner;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Privacy report table row: an underlying scan result plus the state of
     * its selection checkbox.
     */
    private static final class Row {
        final PrivacyScanner.Report report;
        /**
         * Returned as is by _lambda$showPrivacyResults$0 rather than wrapped in a new property, so
         * the table column and any code reading the row share this one property.
         */
        final SimpleBooleanProperty checkedProperty;

        Row(PrivacyScanner.Report report, boolean checkedByDefault) {
            this.report = report;
            this.checkedProperty = new SimpleBooleanProperty(checkedByDefault);
        }
    }

    /**
     * Owner window for the export destination chooser.
     */
    private Stage primaryStage;
    /**
     * Starting folder for the export destination chooser; when null the chooser opens at its own
     * default.
     */
    private File currentLocalDir;
    /**
     * Receives feedback from saved-filter edits, including the failure message when a rename is
     * refused.
     */
    private Label statusLabel;
    /** Face-match threshold as a fraction, taken from the stored percentage. */
    private float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100.0F;

    /**
     * Its root is replaced when a pinned place button opens a folder.
     */
    private TreeView<FileItem> folderTreeView;

    /**
     * Wraps the report summary in a fresh property, so the cell shows the value at the time it is
     * asked for.
     */
    private static ObservableValue<String> _lambda$showPrivacyResults$3(TableColumn.CellDataFeatures<Row, String> features) {
        return new SimpleStringProperty(features.getValue().report.summary());
    }

    private static ObservableValue<String> _lambda$showPrivacyResults$2(TableColumn.CellDataFeatures<Row, String> features) {
        // A filled circle marks rows whose report has GPS data; rows without it show an empty
        // cell.
        return new SimpleStringProperty(features.getValue().report.hasGps() ? "\u25cf" : "");
    }

    private static ObservableValue<String> _lambda$showPrivacyResults$1(TableColumn.CellDataFeatures<Row, String> features) {
        // Shows only the file's name, not its full path.
        return new SimpleStringProperty(features.getValue().report.file().getName());
    }

    private static ObservableValue<Boolean> _lambda$showPrivacyResults$0(TableColumn.CellDataFeatures<Row, Boolean> features) {
        return features.getValue().checkedProperty;
    }

    /**
     * Lets Escape close the auto-stack dialog; other keys pass through untouched.
     */
    private static void _lambda$showAutoStackResultsDialog$5(Stage stage, KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE) {
            stage.close();
        }
    }

    /**
     * Applies the auto-stack grouping: pairs whose distance is within the threshold are merged
     * with a union-find over item indices, each resulting group of two or more items becomes a
     * stack in the store, and the dialog closes. A null spinner value falls back to
     * defaultThreshold. The indices packed into pairs must be valid positions in items, since they
     * index parent directly.
     */
    private void _lambda$showAutoStackResultsDialog$3(Spinner<Integer> spinner, int defaultThreshold,
            List<FileItem> items, long[] pairs, RatingsStore store, Stage stage, ActionEvent event) {
        int threshold = spinner.getValue() == null ? defaultThreshold : spinner.getValue();
        // Union-find over the item indices.
        int[] parent = new int[items.size()];
        // Every index starts as its own root, so an item named in no qualifying pair ends up alone
        // in its group.
        for (int index = 0; index < parent.length; index++) {
            parent[index] = index;
        }
        // Counts successful unions only; a pair whose items are already connected adds nothing.
        int linked = 0;
        // Each pair packs the first index (bits 40+), the second index (bits 16-39) and the distance (low 16 bits).
        for (long pair : pairs) {
            // Distance is compared inclusively: with threshold 5, a pair with distance 5 links its
            // items and one with 6 is skipped. For example (3L<<40)|(7L<<16)|5 decodes to first 3,
            // second 7, distance 5.
            if ((int) (pair & 0xffffL) <= threshold) {
                int first = (int) (pair >>> 40);
                // The 24-bit mask drops the first index's bits, leaving only the second index.
                int second = (int) (pair >>> 16 & 0xffffffL);
                int firstRoot = first;
                // Roots are found by following parent links with no path compression, so a lookup
                // costs the length of the chain.
                while (parent[firstRoot] != firstRoot) {
                    firstRoot = parent[firstRoot];
                }
                int secondRoot = second;
                while (parent[secondRoot] != secondRoot) {
                    secondRoot = parent[secondRoot];
                }
                // Attaching the second root under the first keeps the forest free of cycles. Items
                // 0..3 with pairs (0,1) then (1,2) give parents [0,0,0,3] and linked = 2.
                if (firstRoot != secondRoot) {
                    parent[secondRoot] = firstRoot;
                    linked++;
                }
            }
        }
        // LinkedHashMap keeps groups in the order their first member appears in items, so stacks
        // are created in item order.
        Map<Integer, List<FileItem>> groups = new LinkedHashMap<>();
        for (int index = 0; index < items.size(); index++) {
            int root = index;
            while (parent[root] != root) {
                root = parent[root];
            }
            groups.computeIfAbsent(root, key -> new ArrayList<>()).add(items.get(index));
        }
        int stacks = 0;
        int grouped = 0;
        // New stacks start collapsed unless preferences say stacks open expanded.
        boolean collapsed = !AppPreferences.isStackDefaultExpanded();
        for (List<FileItem> group : groups.values()) {
            // Items linked to nothing form groups of one and stay unstacked.
            if (group.size() < 2) {
                continue;
            }
            // Sorting before taking keys fixes the order of the stack's keys, and the first key
            // after sorting is passed as the stack's pick.
            group.sort(Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE));
            List<String> keys = group.stream().map(StableKey::of).toList();
            store.createStack(keys, keys.get(0), collapsed);
            stacks++;
            grouped += group.size();
        }
        log.debug(String.format("[autostack-sim] applied: threshold=%d \u00b7 linked=%d \u00b7 stacks=%d \u00b7 grouped=%d",
                threshold, linked, stacks, grouped));
        stage.close();
        // The view is refreshed and the status shown only when at least one stack was made;
        // otherwise the dialog just closes.
        if (stacks > 0) {
            refreshCurrentView();
            showStatusMessage(Messages.t("tools.autostack_done", stacks, grouped));
        }
    }

    private static void _lambda$showAutoStackResultsDialog$2(Stage stage, ActionEvent event) {
        stage.close();
    }

    /**
     * Recomputes the dialog's preview through update whenever the spinner value changes.
     */
    private static void _lambda$showAutoStackResultsDialog$1(Runnable update, ObservableValue<? extends Integer> observable,
            Integer oldValue, Integer newValue) {
        update.run();
    }

    private void _lambda$buildFaceMatchBar$1(ActionEvent event) {
        clearFaceMatch();
    }

    /**
     * Each slider move stores the new threshold, then refilters the active pane's grid, syncs its
     * selection and updates its label, in that order.
     */
    private void _lambda$buildFaceMatchBar$0(ObservableValue<? extends Number> observable, Number oldValue,
            Number newValue) {
        faceMatchThreshold = newValue.floatValue();
        PaneState state = activePaneState();
        applyGridFilter(state);
        syncFaceMatchSelection(state);
        updateFaceMatchLabel(state);
    }

    /**
     * Opens at the current local folder when one is set; cancelling the chooser leaves the
     * destination field as it was.
     */
    private void _lambda$openExportDialog$2(TextField destinationField, ActionEvent event) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(Messages.t("dlg.export.dest_title"));
        if (currentLocalDir != null) {
            chooser.setInitialDirectory(currentLocalDir);
        }
        File directory = chooser.showDialog(primaryStage);
        if (directory != null) {
            destinationField.setText(directory.getAbsolutePath());
        }
    }

    /**
     * Shows the slider value truncated to an int, so 72.9 displays as 72.
     */
    private static void _lambda$openExportDialog$1(Label valueLabel, ObservableValue<? extends Number> observable,
            Number oldValue, Number newValue) {
        valueLabel.setText(String.valueOf(newValue.intValue()));
    }

    /**
     * Reruns update on every edit of the text, keeping the dialog's derived display current while
     * typing.
     */
    private static void _lambda$openTemplateRenameDialog$2(Runnable update, ObservableValue<? extends String> observable,
            String oldValue, String newValue) {
        update.run();
    }

    /**
     * Each non-empty cell shows a rounded 30 by 14 swatch filled with the colour string parsed by
     * Color.web and no text. Empty or null cells clear both graphic and text, since cells are
     * reused and would otherwise keep an old swatch.
     */
    private ListCell<String> _lambda$tagColorPicker$0(ListView<String> view) {
        return new ListCell<String>() {
            @Override
            protected void updateItem(String color, boolean empty) {
                super.updateItem(color, empty);
                if (!empty && color != null) {
                    Rectangle swatch = new Rectangle(30.0, 14.0);
                    swatch.setArcWidth(4.0);
                    swatch.setArcHeight(4.0);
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

    /**
     * Anything but an explicit OK, including closing the alert, counts as cancel and leaves the
     * tag in place.
     */
    private static void _lambda$buildManageTagRow$2(RatingsStore.Tag tag, RatingsStore store, Runnable reload,
            ActionEvent event) {
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION,
                "Delete tag \"" + tag.name() + "\"? Removes it from all files.", ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(null);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            store.deleteTag(tag.id());
            reload.run();
        }
    }

    /**
     * Saves the row's edits as three separate store calls for name, colour and parent, then
     * reloads the list; the parent is looked up from its displayed name.
     */
    private void _lambda$buildManageTagRow$1(RatingsStore store, RatingsStore.Tag tag, TextField nameField,
            ComboBox<String> colorBox, ChoiceBox<String> parentBox, Runnable reload, ActionEvent event) {
        store.renameTag(tag.id(), nameField.getText());
        store.setTagColor(tag.id(), colorBox.getValue());
        store.setTagParent(tag.id(), resolveTagIdByName(parentBox.getValue()));
        reload.run();
    }

    /**
     * Writes only when the new colour is non-null and differs from the old one, so reselecting the
     * same colour causes no store write or panel rebuild.
     */
    private void _lambda$buildManageTagRow$0(RatingsStore store, RatingsStore.Tag tag,
            ObservableValue<? extends String> observable, String oldColor, String newColor) {
        if (newColor != null && !newColor.equals(oldColor)) {
            store.setTagColor(tag.id(), newColor);
            refreshTagsPanel();
        }
    }

    /**
     * Names that are blank after trimming are ignored. When createTag returns null, the typed name
     * stays in the field and no list or filter choices are reloaded.
     */
    private void _lambda$openManageTagsDialog$1(TextField nameField, ComboBox<String> colorBox,
            ChoiceBox<String> parentBox, RatingsStore store, Runnable reload, Runnable reloadParents,
            ActionEvent event) {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            return;
        }
        if (store.createTag(name, colorBox.getValue(), resolveTagIdByName(parentBox.getValue())) != null) {
            nameField.clear();
            reload.run();
            reloadParents.run();
            refreshTagFilterChoices();
        }
    }

    /**
     * The filter is deleted only on an explicit OK; closing the alert counts as cancel.
     */
    private static void _lambda$buildManageFilterRow$3(RatingsStore.SavedFilter filter, RatingsStore store,
            Runnable reload, ActionEvent event) {
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("dlg.manage_filters.delete_confirm", filter.name()), ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(null);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        store.deleteSavedFilter(filter.id());
        reload.run();
    }

    /**
     * Saves a saved filter's edited criteria from its row. The rename is tried first and only when
     * the name changed; if it is refused, the status label says so and nothing else is saved.
     */
    private void _lambda$buildManageFilterRow$2(TextField nameField, RatingsStore.SavedFilter filter,
            RatingsStore store, ChoiceBox<String> tagBox, TextField textField, ChoiceBox<Integer> ratingBox,
            ChoiceBox<String> flagBox, ComboBox<String> colorBox, Runnable reload, ActionEvent event) {
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isEmpty()) {
            return;
        }
        if (!name.equals(filter.name()) && !store.renameSavedFilter(filter.id(), name)) {
            statusLabel.setText(Messages.t("dlg.manage_filters.rename_failed"));
            return;
        }
        // The tag is matched by display name against all tags; no match, or no choice, leaves
        // tagId null.
        Integer tagId = null;
        for (RatingsStore.Tag tag : store.allTags()) {
            if (tag.name().equals(tagBox.getValue())) {
                tagId = tag.id();
                break;
            }
        }
        // Blank or missing text becomes null; otherwise the trimmed text is used.
        String text = textField.getText() != null && !textField.getText().isBlank() ? textField.getText().trim() : null;
        // A null rating becomes 0 and the flag choice "All" becomes null; the colour is then set
        // by id after the criteria are saved.
        store.saveFilter(name, ratingBox.getValue() == null ? 0 : ratingBox.getValue(),
                "All".equals(flagBox.getValue()) ? null : flagBox.getValue(), tagId, text);
        store.setSavedFilterColor(filter.id(), colorBox.getValue());
        reload.run();
    }

    /**
     * Overwrites the saved filter's criteria with the active pane's current ones, keeping its
     * name; without an active pane nothing happens.
     */
    private void _lambda$buildManageFilterRow$1(RatingsStore store, RatingsStore.SavedFilter filter, Runnable reload,
            ActionEvent event) {
        PaneState state = activePaneState();
        if (state == null) {
            return;
        }
        String flag = "All".equals(state.getFlagFilter()) ? null : state.getFlagFilter();
        // A negative tag filter id means no tag filter and is saved as null; an empty text filter
        // is likewise saved as null.
        Integer tagId = state.getTagFilterId() < 0 ? null : Integer.valueOf(state.getTagFilterId());
        String textFilter = state.getTextFilter();
        RatingsStore.SavedFilter updated = store.saveFilter(filter.name(), state.getMinRating(), flag, tagId,
                textFilter != null && !textFilter.isEmpty() ? textFilter : null);
        // The status message needs the updated filter, so it is skipped when saveFilter returns
        // null, but the list reloads either way.
        if (updated != null) {
            statusLabel.setText(Messages.t("dlg.manage_filters.updated", filter.name(), describeSavedFilter(updated)));
        }
        reload.run();
    }

    /**
     * Like the tag colour listener: store and rebuild only for a real, non-null colour change.
     */
    private void _lambda$buildManageFilterRow$0(RatingsStore store, RatingsStore.SavedFilter filter,
            ObservableValue<? extends String> observable, String oldColor, String newColor) {
        if (newColor != null && !newColor.equals(oldColor)) {
            store.setSavedFilterColor(filter.id(), newColor);
            refreshSavedFiltersPanel();
        }
    }

    /**
     * Creates a tag from the tags dialog with a fixed default colour and adds it as an already
     * checked box, keyed by tag id so the dialog can treat it like the existing ones. The sidebar
     * panel refreshes even when creation returns null.
     */
    private void _lambda$openTagsDialog$1(TextField nameField, RatingsStore store, Map<Integer, CheckBox> checkBoxes,
            VBox list, ActionEvent event) {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            return;
        }
        RatingsStore.Tag tag = store.createTag(name, "#0a84ff");
        refreshTagsPanel();
        if (tag != null) {
            CheckBox checkBox = new CheckBox(tag.name());
            checkBox.setSelected(true);
            checkBox.setStyle("-fx-text-fill: " + tag.color() + ";");
            checkBoxes.put(tag.id(), checkBox);
            list.getChildren().add(checkBox);
            nameField.clear();
            refreshTagFilterChoices();
        }
    }

    /**
     * Dissolves the whole stack; blocked when the stack-edit feature gate refuses.
     */
    private void _lambda$addStackContextMenu$6(RatingsStore store, String stackId, ActionEvent event) {
        if (!requireGate(FeatureGate::stackEdits)) {
            return;
        }
        store.unstack(stackId);
        refreshCurrentView();
    }

    /**
     * Takes only this item out of its stack, identified by its stable key.
     */
    private void _lambda$addStackContextMenu$5(RatingsStore store, String key, ActionEvent event) {
        if (!requireGate(FeatureGate::stackEdits)) {
            return;
        }
        store.removeFromStack(key);
        refreshCurrentView();
    }

    /**
     * Makes this item the stack's pick; no view refresh follows this call.
     */
    private void _lambda$addStackContextMenu$4(RatingsStore store, String stackId, String key, ActionEvent event) {
        if (!requireGate(FeatureGate::stackEdits)) {
            return;
        }
        store.setStackPick(stackId, key);
    }

    /**
     * Flips the collapsed flag the menu was built with and refilters the grid; this edit is not
     * feature-gated.
     */
    private void _lambda$addStackContextMenu$3(RatingsStore store, String stackId, boolean collapsed, PaneState state,
            ActionEvent event) {
        store.setStackCollapsed(stackId, !collapsed);
        applyGridFilter(state);
    }

    /**
     * Stacks the current selection. The right-clicked item becomes the pick when it is part of the
     * selection; otherwise the first selected key is used.
     */
    private void _lambda$addStackContextMenu$2(List<FileItem> selection, FileItem item, RatingsStore store,
            ActionEvent event) {
        if (!requireGate(FeatureGate::stackEdits)) {
            return;
        }
        List<String> keys = selection.stream().map(StableKey::of).toList();
        String pick = StableKey.of(item);
        if (!keys.contains(pick)) {
            pick = keys.get(0);
        }
        store.createStack(keys, pick, !AppPreferences.isStackDefaultExpanded());
        refreshCurrentView();
    }

    private void _lambda$buildBatchContextMenu$24(FileItem item, String format, ActionEvent event) {
        handleConvert(item, format);
    }

    private void _lambda$buildBatchContextMenu$23(PaneState state, ActionEvent event) {
        // Copies the selection into a new list, so later selection changes do not alter what is
        // zipped.
        compressSelectionToZip(new ArrayList<>(state.selected()));
    }

    private void _lambda$buildBatchContextMenu$22(PaneState state, ActionEvent event) {
        exportCollection(state);
    }

    private void _lambda$buildBatchContextMenu$20(FileItem item, ActionEvent event) {
        showInfoDialog(item);
    }

    private void _lambda$buildBatchContextMenu$19(PaneState state, List<FileItem> items, ActionEvent event) {
        openPhotoInfoDialog(state, items);
    }

    private void _lambda$buildBatchContextMenu$17(FileItem item, ActionEvent event) {
        openEditCommentDialog(item);
    }

    private void _lambda$buildBatchContextMenu$16(PaneState state, ActionEvent event) {
        openTagsDialog(state);
    }

    private void _lambda$buildBatchContextMenu$13(PaneState state, ActionEvent event) {
        openExportDialog(state);
    }

    private void _lambda$buildBatchContextMenu$12(PaneState state, ActionEvent event) {
        openTemplateRenameDialog(state);
    }

    private void _lambda$buildBatchContextMenu$11(PaneState state, ActionEvent event) {
        batchRenameFromPrompt(state);
    }

    private void _lambda$buildBatchContextMenu$9(PaneState state, ActionEvent event) {
        openCompareView(state);
    }

    private void _lambda$buildBatchContextMenu$8(PaneState state, ActionEvent event) {
        // Acts on effectiveSelection rather than the raw selected set, as copy and cut do.
        batchDelete(effectiveSelection(state), state);
    }

    private void _lambda$buildBatchContextMenu$7(FileItem item, ActionEvent event) {
        handleRename(item);
    }

    private void _lambda$buildBatchContextMenu$6(PaneState state, ActionEvent event) {
        batchDuplicate(state);
    }

    private void _lambda$buildBatchContextMenu$5(PaneState state, ActionEvent event) {
        batchCopyOrMoveTo(false, state);
    }

    private void _lambda$buildBatchContextMenu$4(PaneState state, ActionEvent event) {
        batchCopyOrMoveTo(true, state);
    }

    private void _lambda$buildBatchContextMenu$3(PaneState state, ActionEvent event) {
        handlePasteInto(null, state);
    }

    private void _lambda$buildBatchContextMenu$2(PaneState state, ActionEvent event) {
        handleCopy(effectiveSelection(state));
    }

    private void _lambda$buildBatchContextMenu$1(PaneState state, ActionEvent event) {
        handleCut(effectiveSelection(state));
    }

    private void _lambda$buildBatchContextMenu$0(FileItem item, ActionEvent event) {
        handleOpenExternal(item);
    }

    /**
     * Builds a fresh one-item menu on each right-click and shows it at the pointer; its delete
     * acts at once, without the confirmation used in the manage dialog.
     */
    private void _lambda$refreshSavedFiltersPanel$2(RatingsStore store, RatingsStore.SavedFilter filter, Button button,
            ContextMenuEvent event) {
        ContextMenu menu = scaledMenu();
        MenuItem deleteItem = mi("\u2715", Messages.t("common.delete"));
        deleteItem.setOnAction(actionEvent -> _lambda$refreshSavedFiltersPanel$3(store, filter, actionEvent));
        menu.getItems().add(deleteItem);
        menu.show(button, event.getScreenX(), event.getScreenY());
    }

    private void _lambda$refreshSavedFiltersPanel$3(RatingsStore store, RatingsStore.SavedFilter filter,
            ActionEvent event) {
        store.deleteSavedFilter(filter.id());
        refreshSavedFiltersPanel();
    }

    private void _lambda$refreshSavedFiltersPanel$1(RatingsStore.SavedFilter filter, ActionEvent event) {
        applySavedFilter(filter, activePaneState());
    }

    private void _lambda$buildSavedFiltersPanel$4(ActionEvent event) {
        openManageSavedFiltersDialog();
    }

    /**
     * Flips and saves the collapsed preference; the pane is also unmanaged when hidden, so it
     * takes no layout space.
     */
    private static void _lambda$buildSavedFiltersPanel$1(ScrollPane pane, Runnable updateHeader, MouseEvent event) {
        boolean collapsed = !AppPreferences.isSavedFiltersCollapsed();
        AppPreferences.setSavedFiltersCollapsed(collapsed);
        pane.setVisible(!collapsed);
        pane.setManaged(!collapsed);
        updateHeader.run();
    }

    /**
     * Ignores null or non-folder targets; otherwise rebuilds the folder tree rooted at that folder
     * before opening it.
     */
    private void _lambda$pinnedPlaceButton$0(File directory, ActionEvent event) {
        if (directory != null && directory.isDirectory()) {
            folderTreeView.setRoot(buildTreeRoot(directory));
            openLocalDirectory(directory);
        }
    }

    /**
     * Offers deletion of the tag from a right-click menu; the file count is passed along for the
     * confirmation text.
     */
    private void _lambda$tagRow$1(RatingsStore.Tag tag, int fileCount, RatingsStore store, Button button,
            ContextMenuEvent event) {
        ContextMenu menu = scaledMenu();
        MenuItem deleteItem = mi("\u2715", Messages.t("dlg.manage_tags.delete_tooltip"));
        deleteItem.setOnAction(actionEvent -> _lambda$tagRow$2(tag, fileCount, store, actionEvent));
        menu.getItems().add(deleteItem);
        menu.show(button, event.getScreenX(), event.getScreenY());
    }

    /**
     * Deletes the tag only on an explicit OK, then refreshes both the sidebar tags and the tag
     * filter choices.
     */
    private void _lambda$tagRow$2(RatingsStore.Tag tag, int fileCount, RatingsStore store, ActionEvent event) {
        Alert alert = ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("sidebar.tag_delete_confirm", tag.name(), fileCount), ButtonType.OK,
                ButtonType.CANCEL);
        alert.setHeaderText(null);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        store.deleteTag(tag.id());
        refreshTagsPanel();
        refreshTagFilterChoices();
    }

    private void _lambda$tagRow$0(RatingsStore.Tag tag, ActionEvent event) {
        openTagCollection(tag);
    }

    /**
     * Refreshes the tags panel once openManageTagsDialog returns.
     */
    private void _lambda$buildTagsPanel$2(ActionEvent event) {
        openManageTagsDialog();
        refreshTagsPanel();
    }

    /**
     * Same toggle as the saved-filters header, but the tag list is rebuilt only when the panel is
     * being expanded.
     */
    private void _lambda$buildTagsPanel$1(ScrollPane pane, Runnable updateHeader, MouseEvent event) {
        boolean collapsed = !AppPreferences.isTagsCollapsed();
        AppPreferences.setTagsCollapsed(collapsed);
        pane.setVisible(!collapsed);
        pane.setManaged(!collapsed);
        updateHeader.run();
        if (!collapsed) {
            refreshTagsPanel();
        }
    }

    /**
     * Favourites are removed from the right-click menu without any confirmation.
     */
    private void _lambda$refreshFavoritesPanel$2(String path, Button button, ContextMenuEvent event) {
        ContextMenu menu = scaledMenu();
        MenuItem removeItem = mi("\u2715", Messages.t("sidebar.favorites_remove"));
        removeItem.setOnAction(actionEvent -> _lambda$refreshFavoritesPanel$3(path, actionEvent));
        menu.getItems().add(removeItem);
        menu.show(button, event.getScreenX(), event.getScreenY());
    }

    private void _lambda$refreshFavoritesPanel$3(String path, ActionEvent event) {
        AppPreferences.removeFavoritePath(path);
        refreshFavoritesPanel();
    }

    /**
     * A favourite path that no longer names a folder is ignored.
     */
    private void _lambda$refreshFavoritesPanel$1(File directory, ActionEvent event) {
        if (directory.isDirectory()) {
            openLocalDirectory(directory);
        }
    }

    /**
     * The menu is rebuilt from the supplier on each click and shown just below the button.
     */
    private static void _lambda$sortMenuButton$0(Supplier<List<MenuItem>> itemsSupplier, Button button,
            ActionEvent event) {
        ContextMenu menu = scaledMenu();
        menu.getItems().setAll(itemsSupplier.get());
        menu.show(button, Side.BOTTOM, 0.0, 0.0);
    }

    private static void _lambda$sortModeItem$0(Consumer<String> onSelect, String mode, ActionEvent event) {
        onSelect.accept(mode);
    }

    /**
     * On drop, restores the button's normal style, then calls onMove only for a non-null token of
     * this kind that differs from the target, so dropping a row onto itself does nothing. The
     * event is consumed either way.
     */
    private static void _lambda$wireRowDrag$3(String kind, Button button, String baseStyle, String targetToken,
            BiConsumer<String, String> onMove, DragEvent event) {
        String draggedToken = sidebarDragToken(event.getDragboard(), kind);
        button.setStyle(baseStyle);
        if (draggedToken != null && !draggedToken.equals(targetToken)) {
            onMove.accept(draggedToken, targetToken);
            event.setDropCompleted(true);
        }
        event.consume();
    }

    /**
     * Restores the normal style when a drag leaves or ends over the button.
     */
    private static void _lambda$wireRowDrag$2(Button button, String baseStyle, DragEvent event) {
        button.setStyle(baseStyle);
    }
}
