/*
 * A modal dialog body that pairs a folder tree with a list of the selected folder's files,
 * filtered by extension, and returns either a picked existing file or a folder plus typed name.
 * Both open and save go through run, which normalizes the extensions, builds the picker, shows it
 * and, on OK, stores the selected folder under the remember key before asking chosen for the
 * result. Selecting a tree node refills the file list through listFiles, and selecting a file
 * copies its name into the name field. The tree roots, the start folder and the lazily loaded
 * nodes come from FolderPicker's static helpers, so both pickers browse the same tree model.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * In-app file picker: a folder tree on the left, the matching files of the
 * selected folder on the right — one dialog to both navigate and choose.
 * {@link #open} requires an existing, matching file; {@link #save} lets you type
 * a new name into the chosen folder.
 */
public final class FilePicker extends VBox {

    private final TreeView<File> tree = new TreeView<>();
    private final ListView<File> files = new ListView<>();
    private final CheckBox hidden = new CheckBox(Messages.t("settings.show_hidden"));
    private final TextField nameField = new TextField();
    /**
     * Lower-case suffixes as produced by run, usually with their dot (".nef"); an empty list makes
     * every file match.
     */
    private final List<String> exts;
    /**
     * Decides whether chosen returns the list selection (open) or the tree folder joined with the
     * typed name (save).
     */
    private final boolean saving;

    private FilePicker(File startFile, String saveDefaultName, boolean saving, List<String> exts, String rememberKey) {
        super(8);
        this.saving = saving;
        this.exts = exts;
        File start = FolderPicker.startFolder(startFile, rememberKey);
        setPadding(new Insets(10));

        // Starting inside a hidden folder turns hidden display on; otherwise buildRoot would leave
        // that folder out of the tree and reveal could not reach the start.
        hidden.setSelected(isUnderHidden(start));
        // The tree is rebuilt because each DirItem keeps the hidden flag it was created with and
        // caches its children after the first load; the previously selected folder is revealed
        // again so the selection survives the rebuild.
        hidden.selectedProperty().addListener((o, ov, v) -> {
            File keep = selectedDir();
            tree.setRoot(FolderPicker.buildRoot(v));
            if (keep != null) reveal(keep);
        });

        // Same fixed row height for both panes, scaled to the UI font size.
        double rowH = Math.round(AppPreferences.getUiFontPx() * 1.9);
        tree.setFixedCellSize(rowH);
        files.setFixedCellSize(rowH);

        tree.setShowRoot(false);
        tree.setRoot(FolderPicker.buildRoot(hidden.isSelected()));
        tree.setCellFactory(t -> new TreeCell<>() {
            @Override protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                // Filesystem roots have an empty name, so their absolute path is shown instead.
                setText(empty || item == null ? null
                        : (item.getName().isEmpty() ? item.getAbsolutePath() : item.getName()));
            }
        });
        // Fires for user clicks and for selections made by reveal, so the file list always follows
        // the tree.
        tree.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> listFiles());
        tree.setPrefWidth(260);

        files.setCellFactory(l -> new ListCell<>() {
            { setStyle("-fx-padding: 3 6 3 6;"); }
            @Override protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getName());
            }
        });
        // Clearing the list during a refill reports null, which leaves any typed name in place.
        files.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            if (b != null) nameField.setText(b.getName());
        });

        SplitPane split = new SplitPane(tree, files);
        split.setDividerPositions(0.42);
        split.setPrefHeight(300);
        VBox.setVgrow(split, Priority.ALWAYS);
        getChildren().add(split);

        if (saving) {
            nameField.setText(saveDefaultName == null ? "" : saveDefaultName);
            HBox nameRow = new HBox(6, new Label(Messages.t("label.name")), nameField);
            nameRow.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(nameField, Priority.ALWAYS);
            getChildren().add(nameRow);
        }
        getChildren().add(hidden); // full-width row BELOW both panes

        // The start may be a folder that does not exist yet; reveal then stops at the deepest
        // ancestor present in the tree.
        if (start != null) reveal(start);
    }

    /** Opens the picker to choose an existing file. */
    public static Optional<File> open(String title, File startFile, String rememberKey, String... extensions) {
        return run(title, startFile, null, false, rememberKey, extensions);
    }

    /** Opens the picker to choose a destination filename (new or existing). */
    public static Optional<File> save(String title, File startFile, String defaultName, String rememberKey, String... extensions) {
        return run(title, startFile, defaultName, true, rememberKey, extensions);
    }

    private static Optional<File> run(String title, File startFile, String defaultName,
                                      boolean saving, String rememberKey, String... extensions) {
        // Each pattern is reduced to its part from the last dot on: "*.NEF" becomes ".nef", "JPG"
        // (no dot) stays "jpg", and "*.*" or an empty pattern is dropped, so a list of only
        // wildcards accepts all files.
        List<String> exts = new ArrayList<>();
        for (String e : extensions) {
            String s = e.toLowerCase(Locale.ROOT);
            int dot = s.lastIndexOf('.');
            if (dot >= 0) s = s.substring(dot);
            if (!s.isEmpty() && !s.equals(".*")) exts.add(s);
        }
        FilePicker content = new FilePicker(startFile, defaultName, saving, exts, rememberKey);
        content.setPrefWidth(640);
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(title);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog without a button gives an empty result, which is treated as cancel.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return Optional.empty();
        File dir = content.selectedDir();
        // Stored in both modes, but only when a tree node is selected.
        if (dir != null) AppPreferences.setLastPickerDir(rememberKey, dir.getAbsolutePath());
        // chosen may return null (no file selected, or an empty name), which yields an empty
        // Optional.
        return Optional.ofNullable(content.chosen());
    }

    private File chosen() {
        // The list only ever holds existing files that pass the extension and hidden filters.
        if (!saving) return files.getSelectionModel().getSelectedItem();
        File dir = selectedDir();
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        // The name is trimmed but not checked against the extensions.
        return (dir == null || name.isEmpty()) ? null : new File(dir, name);
    }

    private File selectedDir() {
        TreeItem<File> sel = tree.getSelectionModel().getSelectedItem();
        return sel == null ? null : sel.getValue();
    }

    private void listFiles() {
        File dir = selectedDir();
        files.getItems().clear();
        if (dir == null) return;
        // listFiles returns null when the folder cannot be read, leaving the list empty.
        File[] kids = dir.listFiles(f -> f.isFile() && (hidden.isSelected() || !f.isHidden()) && matches(f.getName()));
        if (kids == null) return;
        List<File> sorted = new ArrayList<>(List.of(kids));
        sorted.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        files.getItems().setAll(sorted);
    }

    private boolean matches(String name) {
        if (exts.isEmpty()) return true;
        String n = name.toLowerCase(Locale.ROOT);
        // Both sides are lower case, so ".jpg" matches "IMG_01.JPG".
        for (String ext : exts) if (n.endsWith(ext)) return true;
        return false;
    }

    /**
     * Walks every ancestor up to the root; a leading dot counts as hidden even where File.isHidden
     * reports false. A null start gives false.
     */
    private static boolean isUnderHidden(File f) {
        while (f != null) {
            if (f.isHidden() || f.getName().startsWith(".")) return true;
            f = f.getParentFile();
        }
        return false;
    }

    /**
     * Builds the path from the filesystem root down, then descends the tree matching each part by
     * File.equals and expanding it; asking a DirItem for its children loads them, so the walk goes
     * only as deep as the folders exist in the tree and stops at the first missing part.
     */
    private void reveal(File f) {
        List<File> chain = new ArrayList<>();
        for (File c = f; c != null; c = c.getParentFile()) chain.add(0, c);
        TreeItem<File> node = tree.getRoot();
        for (File part : chain) {
            TreeItem<File> next = null;
            for (TreeItem<File> ch : node.getChildren()) {
                if (part.equals(ch.getValue())) { next = ch; break; }
            }
            if (next == null) break;
            next.setExpanded(true);
            node = next;
        }
        // Selects only when at least one level matched; otherwise the tree keeps its current
        // selection.
        if (node != tree.getRoot()) {
            tree.getSelectionModel().select(node);
            tree.scrollTo(tree.getRow(node));
        }
    }
}
