/*
 * Lets the user choose a folder either from a lazily expanding tree of home shortcuts, mounted
 * volumes and filesystem roots or by typing a path, with both inputs writing the selected
 * property. The syncing flag keeps the inputs from echoing each other: a tree click writes the
 * path text, typed text sets selected without moving the tree, and programmatic reveals select
 * tree nodes without overwriting selected. choose shows the picker modally and remembers the
 * chosen folder on OK. The static helpers startFolder, buildRoot, DirItem and childrenOf also
 * build FilePicker's tree.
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
 * An in-app folder chooser: a tree of local/mounted folders plus a typed path,
 * with home-folder defaults and the option to create new ones.
 */
public final class FolderPicker extends VBox {

    private final TreeView<File> tree = new TreeView<>();
    private final TextField path = new TextField();
    /**
     * May hold a path that does not exist (typed, or a start folder not created yet); null when
     * the text field is blank.
     */
    private final ObjectProperty<File> selected = new SimpleObjectProperty<>();
    /**
     * True while code changes the text or the tree selection itself, so the listeners skip that
     * change.
     */
    private boolean syncing;
    private final String rememberKey;

    public FolderPicker(File startDir) {
        this(startDir, null);
    }

    public FolderPicker(File startDir, String rememberKey) {
        super(6);
        this.rememberKey = rememberKey;
        File start = startFolder(startDir, rememberKey);
        setPadding(new Insets(10));

        tree.setFixedCellSize(Math.round(AppPreferences.getUiFontPx() * 1.9));
        tree.setShowRoot(false);
        // Hidden folders are never listed in this picker's tree.
        tree.setRoot(buildRoot(false));
        tree.setPrefHeight(220);
        tree.setCellFactory(t -> new TreeCell<>() {
            @Override protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); return; }
                String n = item.getName();
                setText(n.isEmpty() ? item.getAbsolutePath() : n);
            }
        });
        // A user selection updates selected and then the text; syncing stops the text listener
        // from parsing the same path again.
        tree.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            if (b != null && !syncing) {
                selected.set(b.getValue());
                syncing = true;
                path.setText(b.getValue().getAbsolutePath());
                syncing = false;
            }
        });

        // Blank text clears selected, which also disables the new-folder button through its
        // binding.
        path.textProperty().addListener((o, a, t) -> {
            if (syncing) return;
            File f = (t == null || t.isBlank()) ? null : new File(t.trim());
            selected.set(f);
        });

        Button newFolder = new Button(Messages.t("dialog.new_folder.title"));
        newFolder.setOnAction(e -> createFolder());
        newFolder.disableProperty().bind(selected.isNull());

        HBox row = new HBox(6, new Label(Messages.t("common.destination")), path, newFolder);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(path, Priority.ALWAYS);

        VBox.setVgrow(tree, Priority.ALWAYS);
        getChildren().addAll(tree, row);

        // The text listener already sets selected to the same path; reveal then runs under
        // syncing, so the tree selection cannot replace a start folder that does not exist yet
        // with its deepest existing ancestor.
        if (start != null) {
            path.setText(start.getAbsolutePath());
            selected.set(start);
            reveal(start);
        }
    }

    /** Marks the path field as holding an unusable destination, or clears the mark. */
    public void setError(boolean error) {
        path.pseudoClassStateChanged(atlantafx.base.theme.Styles.STATE_DANGER, error);
    }

    public static Optional<File> choose(String title, File startDir) {
        return choose(title, startDir, null);
    }

    public static Optional<File> choose(String title, File startDir, String rememberKey) {
        FolderPicker content = new FolderPicker(startDir, rememberKey);
        content.setPrefWidth(560);
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(title);
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return Optional.empty();
        // The returned value is whatever selected holds, which may be a typed path that is not an
        // existing folder.
        content.rememberSelection();
        return Optional.ofNullable(content.getSelectedDirectory());
    }

    /**
     * Order of preference: the remembered folder, then startDir (kept when only its parent exists
     * yet), then the parent of an existing file, then the user home. Remembered paths that are no
     * longer folders are skipped.
     */
    static File startFolder(File startDir, String rememberKey) {
        String last = AppPreferences.getLastPickerDir(rememberKey);
        if (last != null && !last.isEmpty()) {
            File f = new File(last);
            if (f.isDirectory()) return f;
        }
        if (startDir != null) {
            if (startDir.isDirectory()) return startDir;
            File parent = startDir.getParentFile();
            // For example, a start of /a/new where only /a exists returns /a/new unchanged, while
            // an existing file /a/x.jpg returns /a; if the parent is missing too, the user home is
            // used.
            if (parent != null && parent.isDirectory()) return startDir.exists() ? parent : startDir;
        }
        return new File(System.getProperty("user.home"));
    }

    /**
     * A path that is not a directory is stored by its parent: typed /a/new is remembered as /a.
     */
    public void rememberSelection() {
        File f = selected.get();
        if (f == null || rememberKey == null) return;
        File dir = f.isDirectory() ? f : f.getParentFile();
        if (dir != null) AppPreferences.setLastPickerDir(rememberKey, dir.getAbsolutePath());
    }

    public ObjectProperty<File> selectedDirectoryProperty() { return selected; }

    public File getSelectedDirectory() { return selected.get(); }

    /**
     * The new folder goes under the current selection; mkdirs also creates any missing parents, so
     * the selection need not exist yet. An existing name or a failed mkdirs shows an error and
     * leaves the selection unchanged.
     */
    private void createFolder() {
        File parent = selected.get();
        if (parent == null) return;
        TextInputDialog td = Dialogs.owned(new TextInputDialog());
        td.setTitle(Messages.t("dialog.new_folder.title"));
        td.setHeaderText(null);
        td.setContentText(Messages.t("dialog.new_folder.prompt"));
        // Cancelling the prompt yields an empty name and nothing is created.
        String name = td.showAndWait().orElse("").trim();
        if (name.isEmpty()) return;
        File created = new File(parent, name);
        if (created.exists()) {
            Dialogs.ownedAlert(Alert.AlertType.ERROR, Messages.t("error.folder_exists"), ButtonType.OK).showAndWait();
            return;
        }
        if (!created.mkdirs()) {
            Dialogs.ownedAlert(Alert.AlertType.ERROR, Messages.t("error.could_not_create_folder"), ButtonType.OK).showAndWait();
            return;
        }
        // Sets the text first (its listener selects the same path), then selects and reveals it
        // explicitly.
        path.setText(created.getAbsolutePath());
        selected.set(created);
        reveal(created);
    }

    /**
     * Same descent as in FilePicker: root-to-leaf chain, children matched by File.equals, stopping
     * at the first part not in the tree.
     */
    private void reveal(File f) {
        List<File> chain = new ArrayList<>();
        for (File c = f; c != null; c = c.getParentFile()) chain.add(0, c);
        TreeItem<File> node = tree.getRoot();
        for (File part : chain) {
            TreeItem<File> next = null;
            for (TreeItem<File> ch : node.getChildren()) {
                if (ch.getValue() != null && ch.getValue().equals(part)) { next = ch; break; }
            }
            if (next == null) break;
            next.setExpanded(true);
            node = next;
        }
        if (node != tree.getRoot()) {
            syncing = true;
            tree.getSelectionModel().select(node);
            tree.scrollTo(tree.getRow(node));
            syncing = false;
        }
    }

    /**
     * The linked set drops duplicates and keeps insertion order: home, then those of Desktop,
     * Documents, Pictures and Downloads that exist, then the entries of /Volumes (skipped where
     * that folder cannot be listed), then the filesystem roots. The returned root has a null value
     * and is hidden by setShowRoot(false).
     */
    static TreeItem<File> buildRoot(boolean showHidden) {
        Set<File> roots = new LinkedHashSet<>();
        File home = new File(System.getProperty("user.home"));
        if (home.isDirectory()) roots.add(home);
        for (String d : new String[] {"Desktop", "Documents", "Pictures", "Downloads"}) {
            File f = new File(home, d);
            if (f.isDirectory()) roots.add(f);
        }
        File[] volumes = new File("/Volumes").listFiles(File::isDirectory);
        if (volumes != null) {
            for (File v : volumes) roots.add(v);
        }
        for (File r : File.listRoots()) {
            if (r.isDirectory()) roots.add(r);
        }
        TreeItem<File> root = new TreeItem<>(null);
        for (File r : roots) root.getChildren().add(new DirItem(r, showHidden));
        return root;
    }

    /** A lazily-expanding folder node. */
    static final class DirItem extends TreeItem<File> {
        /**
         * Set on the first getChildren call, so each node lists the disk once; later changes
         * appear only after the tree is rebuilt.
         */
        private boolean loaded;
        private final boolean hidden;

        DirItem(File f, boolean hidden) {
            super(f);
            this.hidden = hidden;
        }

        /**
         * Always false, so every folder shows an expand arrow before its children are known, even
         * an empty one.
         */
        @Override public boolean isLeaf() { return false; }

        @Override public ObservableList<TreeItem<File>> getChildren() {
            ObservableList<TreeItem<File>> c = super.getChildren();
            if (!loaded) {
                loaded = true;
                List<TreeItem<File>> kids = new ArrayList<>();
                for (File f : childrenOf(getValue(), hidden)) {
                    kids.add(new DirItem(f, hidden));
                }
                // Every child inherits this node's hidden flag, so one flag governs the whole
                // tree.
                c.setAll(FXCollections.observableArrayList(kids));
            }
            return c;
        }
    }

    /**
     * A null or unreadable folder gives an empty list; otherwise subfolders sorted by name,
     * ignoring case.
     */
    static List<File> childrenOf(File dir, boolean showHidden) {
        File[] kids = dir == null ? null
                : dir.listFiles(f -> f.isDirectory() && (showHidden || !f.isHidden()));
        if (kids == null) return List.of();
        List<File> sorted = new ArrayList<>(List.of(kids));
        sorted.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }
}
