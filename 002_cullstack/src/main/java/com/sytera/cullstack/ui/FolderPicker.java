/*
 * Lets the user pick a destination folder either by browsing a directory tree or by typing a path,
 * with both views writing one selected-file property. Choosing a tree node sets the property and
 * writes the node's path into the field, while typing sets the property directly. The shared
 * syncing flag keeps each listener from reacting to the other's programmatic change. The static
 * choose methods wrap a picker in an OK/Cancel dialog and, on OK, store the pick's folder under a
 * preference key so the next picker with that key opens there.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Laid out as a vertical box with six pixels between its children: the tree above, then a row with
 * a label, the path field and the new-folder button.
 */
public final class FolderPicker extends VBox {

    private final TreeView<File> tree = new TreeView<>();
    private final TextField path = new TextField();
    private final ObjectProperty<File> selected = new SimpleObjectProperty<>();
    /**
     * True while code updates one view from the other, so the receiving listener ignores the
     * change; reveal also raises it so that selecting a node leaves the typed text and the
     * selected property as they are.
     */
    private boolean syncing;
    /**
     * When null, rememberSelection stores nothing.
     */
    private final String rememberKey;

    public FolderPicker(File start) {
        this(start, null);
    }

    /**
     * @param rememberKey which preference remembers this dialog's last pick;
     *                    null to not remember
     */
    public FolderPicker(File start, String rememberKey) {
        super(6);
        this.rememberKey = rememberKey;
        // Where to open: the remembered folder, the given start, or home.
        File begin = startFolder(start, rememberKey);
        setPadding(new Insets(10));

        // Row height follows the UI font size; a 14 px font gives round(26.6) = 27 px rows.
        tree.setFixedCellSize(Math.round(AppPreferences.getUiFontPx() * 1.9));
        tree.setShowRoot(false);
        // The root is an invisible placeholder, so each top-level folder shows as its own row;
        // hidden folders are left out.
        tree.setRoot(buildRoot(false));
        tree.setPrefHeight(220);
        tree.setCellFactory(view -> new TreeCell<>() {
            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                String name = item.getName();
                // A filesystem root such as "/" has an empty name, so the cell falls back to its
                // absolute path rather than showing a blank row.
                setText(name.isEmpty() ? item.getAbsolutePath() : name);
            }
        });
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> {
            if (now != null && !syncing) {
                selected.set(now.getValue());
                // Without the flag, setting the text would run the field's listener and set
                // selected again from the text.
                syncing = true;
                path.setText(now.getValue().getAbsolutePath());
                syncing = false;
            }
        });

        path.textProperty().addListener((obs, old, now) -> {
            if (syncing) {
                return;
            }
            // Blank text clears the selection, which disables the new-folder button; other text
            // becomes a File after trimming and is not checked, so it may name a folder that does
            // not exist yet.
            File typed = (now == null || now.isBlank()) ? null : new File(now.trim());
            selected.set(typed);
        });

        Button create = new Button(Messages.t("dialog.new_folder.title"));
        create.setOnAction(e -> createFolder());
        // Enabled only while something is selected, because a new folder is created inside the
        // current selection.
        create.disableProperty().bind(selected.isNull());

        HBox pathRow = new HBox(6, new Label(Messages.t("common.destination")), path, create);
        pathRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(path, Priority.ALWAYS);
        VBox.setVgrow(tree, Priority.ALWAYS);

        getChildren().addAll(tree, pathRow);

        if (begin != null) {
            // The text is set first, so the selected value written by the field's listener is then
            // replaced by begin itself.
            path.setText(begin.getAbsolutePath());
            selected.set(begin);
            reveal(begin);
        }
    }

    /**
     * A one-step folder picker: its own dialog, cancellable, with a field to
     * type the location.
     */
    public static Optional<File> choose(String title, File start) {
        return choose(title, start, null);
    }

    /**
     * Open at the folder the user last picked for {@code rememberKey}; if
     * there was none, at {@code start}. After OK, remember whatever was
     * picked -- typed paths included.
     */
    public static Optional<File> choose(String title, File start, String rememberKey) {
        FolderPicker picker = new FolderPicker(start, rememberKey);
        picker.setPrefWidth(560);

        Dialog<ButtonType> dialog = Dialogs.owned(new Dialog<>());
        dialog.setTitle(title);
        dialog.getDialogPane().setContent(picker);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Closing the dialog without pressing a button counts as Cancel.
        ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return Optional.empty();
        }
        // Typed paths are stored too; a path that is not an existing directory stores its parent.
        picker.rememberSelection();
        return Optional.ofNullable(picker.getSelectedDirectory());
    }

    /**
     * Where the dialog opens: the remembered folder if it still exists, else
     * the given start when it or its parent is a folder, else home. A
     * remembered folder that no longer exists is skipped.
     */
    static File startFolder(File start, String rememberKey) {
        String remembered = AppPreferences.getLastPickerDir(rememberKey);
        // An empty stored value counts as none, as does a remembered folder that no longer exists.
        if (remembered != null && !remembered.isEmpty()) {
            File dir = new File(remembered);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        if (start != null) {
            if (start.isDirectory()) {
                return start;
            }
            File parent = start.getParentFile();
            if (parent != null && parent.isDirectory()) {
                return start;
            }
        }
        return new File(System.getProperty("user.home"));
    }

    /** Remember the current selection for next time, under this picker's key. */
    public void rememberSelection() {
        File picked = selected.get();
        if (picked == null || rememberKey == null) {
            return;
        }
        // Typing /work/shoots/new, where new does not exist, stores /work/shoots; a bare relative
        // name has no parent and stores nothing.
        File dir = picked.isDirectory() ? picked : picked.getParentFile();
        if (dir != null) {
            AppPreferences.setLastPickerDir(rememberKey, dir.getAbsolutePath());
        }
    }

    public ObjectProperty<File> selectedDirectoryProperty() {
        return selected;
    }

    public File getSelectedDirectory() {
        return selected.get();
    }

    private void createFolder() {
        File parent = selected.get();
        if (parent == null) {
            return;
        }
        TextInputDialog ask = Dialogs.owned(new TextInputDialog());
        ask.setTitle(Messages.t("dialog.new_folder.title"));
        ask.setHeaderText(null);
        ask.setContentText(Messages.t("dialog.new_folder.prompt"));
        String name = ask.showAndWait().orElse("").trim();
        if (name.isEmpty()) {
            return;
        }

        // The parent may be a typed path that does not exist yet; mkdirs then creates the missing
        // parents along with the new folder.
        File child = new File(parent, name);
        // An existing file or folder with that name is reported rather than reused.
        if (child.exists()) {
            Dialogs.ownedAlert(Alert.AlertType.ERROR, Messages.t("error.folder_exists"), ButtonType.OK).showAndWait();
            return;
        }
        if (!child.mkdirs()) {
            Dialogs.ownedAlert(Alert.AlertType.ERROR, Messages.t("error.could_not_create_folder"), ButtonType.OK).showAndWait();
            return;
        }
        // The text is set before selected, so selected ends up holding this child and not the File
        // built by the text listener.
        path.setText(child.getAbsolutePath());
        selected.set(child);
        reveal(child);
    }

    /** Expand the tree down to {@code target} and select it. */
    private void reveal(File target) {
        List<File> chain = new ArrayList<>();
        // Builds the path top-down; /home/u/Pics gives [/, /home, /home/u, /home/u/Pics].
        for (File cursor = target; cursor != null; cursor = cursor.getParentFile()) {
            chain.add(0, cursor);
        }
        TreeItem<File> node = tree.getRoot();
        // The first step is always a filesystem root, so the walk descends from a root entry and
        // not from the home shortcuts. File.equals compares path strings, so a relative path
        // matches nothing at the top level and the walk stops at once.
        for (File step : chain) {
            TreeItem<File> next = null;
            // For a DirItem this call reads its subfolders on demand, so the walk reads only the
            // directories along the path.
            for (TreeItem<File> child : node.getChildren()) {
                if (child.getValue() != null && child.getValue().equals(step)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            next.setExpanded(true);
            node = next;
        }
        // If even the first step had no match, nothing is selected. Otherwise the deepest matching
        // ancestor is selected, so a path that partly exists shows its nearest existing folder.
        if (node != tree.getRoot()) {
            syncing = true;
            tree.getSelectionModel().select(node);
            tree.scrollTo(tree.getRow(node));
            syncing = false;
        }
    }

    /** Roots: home, its common subfolders, mounted volumes, and filesystem roots. */
    static TreeItem<File> buildRoot(boolean showHidden) {
        // Insertion order is kept: home, its common subfolders, volumes, then filesystem roots. A
        // folder reached by two of these rules appears only once.
        Set<File> roots = new LinkedHashSet<>();
        File home = new File(System.getProperty("user.home"));
        if (home.isDirectory()) {
            roots.add(home);
        }
        for (String common : new String[] {"Desktop", "Documents", "Pictures", "Downloads"}) {
            File folder = new File(home, common);
            if (folder.isDirectory()) {
                roots.add(folder);
            }
        }
        // listFiles returns null when /Volumes is missing or unreadable, and then no volumes are
        // added.
        File[] volumes = new File("/Volumes").listFiles(File::isDirectory);
        if (volumes != null) {
            for (File volume : volumes) {
                roots.add(volume);
            }
        }
        for (File root : File.listRoots()) {
            if (root.isDirectory()) {
                roots.add(root);
            }
        }

        TreeItem<File> hidden = new TreeItem<>(null);
        for (File root : roots) {
            hidden.getChildren().add(new DirItem(root, showHidden));
        }
        return hidden;
    }

    /** Subdirectories of {@code dir}, sorted case-insensitively; empty if unreadable. */
    static List<File> childrenOf(File dir, boolean showHidden) {
        // Only directories are kept, and hidden ones only when showHidden is set. A null dir or a
        // failed listing gives null, which becomes an empty list.
        File[] children = dir == null ? null : dir.listFiles(child ->
            child.isDirectory() && (showHidden || !child.isHidden()));
        if (children == null) {
            return List.of();
        }
        List<File> sorted = new ArrayList<>(List.of(children));
        // Sorting ignores case, so "apple" comes before "Banana".
        sorted.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /** A directory node that reads its children only when first opened. */
    static final class DirItem extends TreeItem<File> {
        private boolean loaded;
        private final boolean showHidden;

        DirItem(File dir, boolean showHidden) {
            super(dir);
            this.showHidden = showHidden;
        }

        @Override
        public boolean isLeaf() {
            // Reporting no leaves lets every node show an expand arrow before its folder is read;
            // a folder with no subfolders opens onto nothing.
            return false;
        }

        @Override
        public ObservableList<TreeItem<File>> getChildren() {
            ObservableList<TreeItem<File>> children = super.getChildren();
            if (!loaded) {
                // The flag is set before listing, so each node lists its folder at most once, even
                // when the list is empty; later changes on disk are not picked up.
                loaded = true;
                List<TreeItem<File>> items = new ArrayList<>();
                for (File child : childrenOf(getValue(), showHidden)) {
                    items.add(new DirItem(child, showHidden));
                }
                children.setAll(FXCollections.observableArrayList(items));
            }
            return children;
        }
    }
}
