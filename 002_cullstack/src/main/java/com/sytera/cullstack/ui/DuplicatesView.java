package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DuplicateFinder;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Self-contained duplicates window. Shows groups, lets the user pick which
 * items to keep/delete, and supports auto-select rules.
 *
 * <p>Deletions are issued via {@link FileOperationsService} for local files
 * and via {@link FileResolver}'s adapter for remote ones.
 */
public final class DuplicatesView {

    private final Stage stage = new Stage();
    private final List<DuplicateFinder.DuplicateGroup> groups;
    private final FileOperationsService fileOps;
    private final ExecutorService loader;
    private final Runnable onDeletion;

    /** Items the user currently has checked for deletion. Insertion-ordered. */
    private final Set<FileItem> selected = new LinkedHashSet<>();
    private final boolean remote;

    private final Label statusLabel = new Label();
    private final ListView<DuplicateFinder.DuplicateGroup> listView = new ListView<>();
    private boolean showThumbnails;
    private final boolean perceptual;

    public DuplicatesView(List<DuplicateFinder.DuplicateGroup> groups,
                          FileOperationsService fileOps,
                          ExecutorService loader,
                          Runnable onDeletion,
                          boolean perceptual) {
        this.groups = groups;
        this.fileOps = fileOps;
        this.loader = loader;
        this.onDeletion = onDeletion;
        this.perceptual = perceptual;
        // Thumbnails start on for perceptual (near-duplicate) results.
        this.showThumbnails = perceptual;
        // One remote file anywhere marks the whole result set as remote.
        this.remote = groups.stream()
            .flatMap(g -> g.files().stream())
            .anyMatch(FileItem::isRemote);

        VBox root = new VBox(8);
        root.setPadding(new Insets(12));
        root.setStyle("-fx-background-color: #1e1e1e;");

        if (groups.isEmpty()) {
            root.getChildren().add(new Label(Messages.t("duplicates.none")));
        } else {
            int totalFiles = groups.stream().mapToInt(g -> g.files().size()).sum();
            long wastedBytes = groups.stream()
                .mapToLong(g -> (g.files().size() - 1) * g.fileSize())
                .sum();
            Label summary = new Label(Messages.t("duplicates.summary",
                groups.size(), totalFiles, humanSize(wastedBytes)));
            summary.setStyle("-fx-text-fill: #ddd; -fx-font-size: 1em;");

            listView.setItems(FXCollections.observableArrayList(groups));
            listView.setCellFactory(lv -> new GroupCell());
            listView.setStyle("-fx-background-color: #1e1e1e; -fx-control-inner-background: #1e1e1e;");
            VBox.setVgrow(listView, Priority.ALWAYS);
            root.getChildren().addAll(summary, listView);
        }

        Button deleteButton = new Button(Messages.t("duplicates.delete_checked"));
        deleteButton.setStyle("-fx-base: #b94343;");
        // Enabled only while the license tier allows duplicate actions.
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(
            () -> !FeatureGate.duplicateActions(),
            LicenseService.get().tierProperty()));
        Button closeButton = new Button(Messages.t("common.close"));

        CheckBox thumbsToggle = new CheckBox(Messages.t("duplicates.show_thumbnails"));
        thumbsToggle.setSelected(showThumbnails);
        thumbsToggle.setStyle("-fx-text-fill: #ccc;");
        thumbsToggle.setOnAction(e -> {
            showThumbnails = thumbsToggle.isSelected();
            listView.refresh();
        });

        // The "Auto-select…" ComboBox acts as an action picker: each selection
        // applies the chosen rule, then the value is cleared on a later FX
        // pulse so the prompt text shows again.
        ComboBox<AutoPick> autoPickCombo = new ComboBox<>();
        autoPickCombo.getItems().setAll(AutoPick.values());
        autoPickCombo.setPromptText(Messages.t("duplicates.autoselect_prompt"));
        autoPickCombo.setConverter(new StringConverter<>() {
            @Override public String toString(AutoPick p) { return p == null ? "" : Messages.t(p.key); }
            // The picker is not editable, so typed text is never converted back.
            @Override public AutoPick fromString(String s) { return null; }
        });
        autoPickCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            applyAutoPick(newV);
            // Clearing the value fires this listener again with null, which the guard above
            // ignores. Deferring the clear keeps the value from changing while its own change is
            // still being dispatched.
            Platform.runLater(() -> autoPickCombo.setValue(null));
        });

        deleteButton.setOnAction(e -> deleteChecked());
        closeButton.setOnAction(e -> stage.close());

        statusLabel.setStyle("-fx-text-fill: #aaa;");
        HBox leftSpacer = new HBox();
        HBox.setHgrow(leftSpacer, Priority.ALWAYS);
        HBox bottom = new HBox(8, autoPickCombo, thumbsToggle, leftSpacer,
            statusLabel, deleteButton, closeButton);
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setPadding(new Insets(8, 12, 8, 12));
        bottom.setStyle("-fx-background-color: #2b2b2b; -fx-border-color: #444; -fx-border-width: 1 0 0 0;");

        // "Check folder" row — check the files of every group that live under
        // one chosen top-level folder, keeping one copy per group unchecked.
        List<String> candidateDirs = candidateFolders();
        VBox dock;
        // The row appears only with at least two folders, since one folder gives nothing to choose
        // between.
        if (candidateDirs.size() >= 2) {
            ComboBox<String> folderPicker = new ComboBox<>();
            folderPicker.getItems().setAll(candidateDirs);
            folderPicker.setConverter(new StringConverter<>() {
                @Override public String toString(String p) { return leafOf(p); }
                @Override public String fromString(String s) { return s; }
            });
            // The first folder in leaf-name order starts selected.
            folderPicker.getSelectionModel().selectFirst();
            folderPicker.setPrefWidth(360);

            Button checkFolderButton = new Button(Messages.t("duplicates.check_folder_btn"));
            checkFolderButton.setTooltip(new Tooltip(Messages.t("duplicates.check_folder_tooltip")));
            checkFolderButton.setOnAction(e -> checkByFolder(folderPicker.getValue()));

            Label hint = new Label(Messages.t("duplicates.check_folder_label"));
            hint.setStyle("-fx-text-fill: #ccc;");
            HBox folderRow = new HBox(8, hint, folderPicker, checkFolderButton);
            folderRow.setAlignment(Pos.CENTER_LEFT);
            folderRow.setPadding(new Insets(8, 12, 0, 12));
            folderRow.setStyle("-fx-background-color: #2b2b2b;");

            dock = new VBox(folderRow, bottom);
        } else {
            dock = new VBox(bottom);
        }

        BorderPane layout = new BorderPane();
        layout.setCenter(root);
        layout.setBottom(dock);

        stage.setTitle(Messages.t("duplicates.title"));
        stage.setScene(new Scene(layout, 1100, 750));
        updateStatus();
    }

    /**
     * Opens the window non-blocking. For local results, every group with an
     * unambiguous original by name starts with all other copies checked.
     */
    public void show() {
        // The name-based preselection runs on every call, replacing whatever is checked. Results
        // containing any remote file open with nothing checked.
        if (!remote) checkAllButOriginal();
        // Parent to a showing, focused window if there is one; otherwise leave
        // the stage unowned.
        if (stage.getOwner() == null && !stage.isShowing()) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.isFocused() && w != stage) {
                    stage.initOwner(w);
                    break;
                }
            }
        }
        stage.show();
        stage.requestFocus();
    }

    // ── Layout ──────────────────────────────────────────────────────────────

    private VBox buildGroupRow(DuplicateFinder.DuplicateGroup group) {
        // The header shows only the first 12 characters of the group's hash.
        Label header = new Label(Messages.t("duplicates.group_header",
            group.files().size(), humanSize(group.fileSize()),
            group.hash().substring(0, 12)));
        header.setStyle("-fx-text-fill: #ccc; -fx-font-family: monospace;");

        Node body;
        if (!showThumbnails) {
            body = buildCompactList(group);
        } else if (perceptual) {
            // Near-duplicates: one cell per file, side by side for comparison.
            body = buildThumbnailRow(group);
        } else {
            body = buildSingleThumbnail(group);
        }

        VBox row = new VBox(6, header, body);
        row.setPadding(new Insets(8));
        row.setStyle("-fx-background-color: #252525; -fx-background-radius: 4;");
        return row;
    }

    /** One thumbnail + checkbox + folder cell per file, laid out in a row. */
    private HBox buildThumbnailRow(DuplicateFinder.DuplicateGroup group) {
        HBox wrap = new HBox(12);
        wrap.setAlignment(Pos.TOP_LEFT);
        for (FileItem item : group.files()) {
            VBox cell = new VBox(4);
            cell.setAlignment(Pos.TOP_CENTER);
            cell.setPrefWidth(180);
            cell.getChildren().add(thumbnailFor(item));
            cell.getChildren().add(makeCheckBox(item, item.getName()));

            // Parent folder path, wrapped.
            Label subtitle = new Label(String.valueOf(item.parentPath()));
            subtitle.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
            subtitle.setMaxWidth(170);
            subtitle.setWrapText(true);
            cell.getChildren().add(subtitle);

            wrap.getChildren().add(cell);
        }
        return wrap;
    }

    /** Exact-duplicate view: one representative thumbnail, checkboxes beside it. */
    private HBox buildSingleThumbnail(DuplicateFinder.DuplicateGroup group) {
        HBox horizontal = new HBox(12);
        horizontal.setAlignment(Pos.TOP_LEFT);
        // Exact duplicates share content, so the first file's thumbnail stands for the group.
        horizontal.getChildren().add(thumbnailFor(group.files().get(0)));
        VBox checks = new VBox(2);
        checks.setAlignment(Pos.TOP_LEFT);
        for (FileItem item : group.files()) {
            checks.getChildren().add(makeCheckBox(item, String.valueOf(item.path())));
        }
        horizontal.getChildren().add(checks);
        return horizontal;
    }

    /** Thumbnails off: plain vertical checkbox list, full path as label. */
    private VBox buildCompactList(DuplicateFinder.DuplicateGroup group) {
        VBox c = new VBox(2);
        c.setPadding(new Insets(2, 0, 0, 0));
        for (FileItem item : group.files()) {
            c.getChildren().add(makeCheckBox(item, String.valueOf(item.path())));
        }
        return c;
    }

    private ImageView thumbnailFor(FileItem item) {
        ImageView v = new ImageView();
        v.setFitWidth(160);
        v.setFitHeight(120);
        v.setPreserveRatio(true);
        // Load off the UI thread; paint only when an image was produced.
        loader.submit(() -> {
            Image img;
            File local = item.getLocalFile();
            if (local != null) {
                img = ImageService.isVideoByType(local)
                    ? ImageService.createVideoThumbnail(local) : ImageService.createThumbnail(local);
            } else if (item.isVideo()) {
                // Remote videos get a thumbnail 160 wide, matching the fit width above.
                img = ImageService.remoteVideoThumbnail(item, 160, () -> false);
            } else {
                img = ImageService.thumbnailFor(item);
            }
            // If no image was produced, the view stays empty.
            if (img != null) Platform.runLater(() -> v.setImage(img));
        });
        return v;
    }

    private CheckBox makeCheckBox(FileItem item, String label) {
        CheckBox cb = new CheckBox(label);
        cb.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em;");
        // Rows are rebuilt on every refresh, so the check state is always restored from the
        // selection set. It is set before the listener is attached, so restoring it does not
        // re-enter the selection or the status update.
        cb.setSelected(selected.contains(item));
        cb.selectedProperty().addListener((o, old, on) -> {
            if (on) selected.add(item); else selected.remove(item);
            updateStatus();
        });
        // Right-click to open or reveal the file (enabled for local files only).
        cb.setContextMenu(fileMenu(item));
        return cb;
    }

    /** Open / reveal for a candidate, so the user can inspect before deleting. */
    private ContextMenu fileMenu(FileItem item) {
        File local = item.getLocalFile();
        MenuItem reveal = new MenuItem(SystemFiles.revealLabel());
        MenuItem open = new MenuItem(Messages.t("context.open"));
        // Remote items keep the menu, but both entries are disabled.
        if (local == null) {
            reveal.setDisable(true);
            open.setDisable(true);
        } else {
            reveal.setOnAction(e -> SystemFiles.reveal(local));
            open.setOnAction(e -> SystemFiles.open(local));
        }
        return new ContextMenu(open, reveal);
    }

    // ── Auto-select ─────────────────────────────────────────────────────────

    private enum AutoPick {
        NONE("duplicates.autoselect.none"),
        ORIGINAL("duplicates.autoselect.original"),
        NEWEST("duplicates.autoselect.newest"),
        OLDEST("duplicates.autoselect.oldest"),
        LARGEST("duplicates.autoselect.largest"),
        SMALLEST("duplicates.autoselect.smallest"),
        LATEST_MOD("duplicates.autoselect.latest_mod"),
        OLDEST_MOD("duplicates.autoselect.oldest_mod");

        final String key;
        AutoPick(String key) { this.key = key; }
    }

    private void applyAutoPick(AutoPick mode) {
        switch (mode) {
            // Clears every check across all groups.
            case NONE -> { selected.clear(); listView.refresh(); updateStatus(); }
            case ORIGINAL -> checkAllButOriginal();
            case NEWEST -> autoCheck(Comparator.<FileItem>comparingLong(DuplicatesView::creationMillis).reversed());
            case OLDEST -> autoCheck(Comparator.<FileItem>comparingLong(DuplicatesView::creationMillis));
            case LARGEST -> autoCheck(Comparator.<FileItem>comparingLong(FileItem::getSize).reversed());
            case SMALLEST -> autoCheck(Comparator.<FileItem>comparingLong(FileItem::getSize));
            case LATEST_MOD -> autoCheck(Comparator.<FileItem>comparingLong(FileItem::getLastModified).reversed());
            case OLDEST_MOD -> autoCheck(Comparator.<FileItem>comparingLong(FileItem::getLastModified));
        }
    }

    private static long creationMillis(FileItem it) {
        File f = it.getLocalFile();
        // Remote items have no local attributes to read.
        if (f == null) return it.getLastModified();
        try {
            BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            return attrs.creationTime().toMillis();
        } catch (Exception e) {
            return f.lastModified();
        }
    }

    /** Checks every file except the name-based original, for groups that have one. */
    private void checkAllButOriginal() {
        // Clearing first means groups without a name-based original end up with nothing checked.
        selected.clear();
        for (DuplicateFinder.DuplicateGroup g : groups) {
            FileItem original = originalByName(g.files());
            if (original == null) continue;
            for (FileItem f : g.files()) {
                if (f != original) selected.add(f);
            }
        }
        listView.refresh();
        updateStatus();
    }

    /**
     * Anchor = the single file whose base name every other member's base name
     * starts or ends with (e.g. "X.jpg" vs "X copy.jpg" or "copy of X.jpg").
     * Only applies when every member lives in the same folder; returns null
     * otherwise, or when no or more than one candidate qualifies.
     */
    static FileItem originalByName(List<FileItem> files) {
        // Fewer than two files cannot have an original and a copy.
        if (files.size() < 2) return null;
        String folder0 = files.get(0).parentPath();
        for (FileItem it : files) {
            // Files whose parent is unknown also disqualify the group.
            if (folder0 == null || !folder0.equals(it.parentPath())) return null;
        }
        FileItem anchor = null;
        for (FileItem candidate : files) {
            String base = baseName(candidate);
            boolean genuine = true;
            for (FileItem other : files) {
                if (other == candidate) continue;
                String otherBase = baseName(other);
                if (!otherBase.startsWith(base) && !otherBase.endsWith(base)) {
                    genuine = false;
                    break;
                }
            }
            if (genuine) {
                // Two qualifying files, for example with identical base names, leave the group
                // undecided.
                if (anchor != null) return null; // two candidates -> ambiguous
                anchor = candidate;
            }
        }
        return anchor;
    }

    private static String baseName(FileItem it) {
        String name = it.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".hidden" whole; "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void autoCheck(Comparator<FileItem> comparator) {
        selected.clear();
        for (DuplicateFinder.DuplicateGroup g : groups) {
            List<FileItem> sorted = new ArrayList<>(g.files());
            sorted.sort(comparator);
            // List.sort is stable, so on ties the survivor is the earliest of the tied files in
            // the group's own order. Only that one instance is left unchecked, because the
            // comparison is by identity.
            FileItem keep = sorted.get(0);
            for (FileItem f : g.files()) {
                if (f != keep) selected.add(f);
            }
        }
        listView.refresh();
        updateStatus();
    }

    /**
     * Check every file, in every group, that lives under the chosen folder.
     * Within a group we never check ALL of its files when they are all in that
     * folder — one is left unchecked so deleting the selection can never
     * remove a group's last copy.
     */
    private void checkByFolder(String folder) {
        // Also covers an empty picker, whose value is null.
        if (folder == null || folder.isEmpty()) return;
        // Path-prefix match on folder + separator, so sibling folders sharing
        // a name prefix don't match.
        String sep = sep();
        // "/p/A" becomes "/p/A/", so "/p/AB/x" is not treated as being under "/p/A".
        String prefix = folder.endsWith(sep) ? folder : folder + sep;
        // Checks are added to the current selection without clearing it first, so this combines
        // with earlier auto-select rules and manual checks.
        for (DuplicateFinder.DuplicateGroup group : groups) {
            List<FileItem> under = new ArrayList<>();
            boolean someOutside = false;
            for (FileItem item : group.files()) {
                String p = item.path();
                // An unchecked file with no path is counted as outside the folder, and so lets
                // every file under the folder be checked.
                if (p != null && p.startsWith(prefix)) under.add(item);
                else if (!selected.contains(item)) someOutside = true;
            }
            if (under.isEmpty()) continue;
            // Anchor: if the group keeps any unchecked file outside the folder, every file
            // under it may go. Otherwise keep the first unchecked one (or, if all are checked,
            // the first, now unchecked) as the group's survivor.
            FileItem keep = someOutside ? null : under.stream()
                .filter(f -> !selected.contains(f)).findFirst().orElse(under.get(0));
            for (FileItem f : under) if (f != keep) selected.add(f); else selected.remove(f);
        }
        listView.refresh();
        updateStatus();
    }

    /** Top-level folders under the common parent of all duplicates, sorted by leaf name. */
    private List<String> candidateFolders() {
        List<FileItem> all = new ArrayList<>();
        for (DuplicateFinder.DuplicateGroup g : groups) all.addAll(g.files());
        // An empty result or no common parent offers no folders, which hides the folder row.
        if (all.isEmpty()) return List.of();
        String root = commonParent(all);
        if (root == null) return List.of();
        Set<String> dirs = new LinkedHashSet<>();
        for (FileItem f : all) {
            // Files directly in the common parent contribute the parent itself as a choice.
            String top = topLevelUnder(root, f);
            if (top != null) dirs.add(top);
        }
        List<String> result = new ArrayList<>(dirs);
        result.sort(Comparator.comparing(DuplicatesView::leafOf, NaturalOrder.CASE_INSENSITIVE));
        return result;
    }

    /** Separator for the source of the first file found (local vs remote). */
    private String sep() {
        for (DuplicateFinder.DuplicateGroup g : groups) {
            // The first file found decides the separator for every group.
            for (FileItem f : g.files()) return f.isLocal() ? File.separator : "/";
        }
        return File.separator;
    }

    /** Display label for a folder path: just its leaf name ("DCIM"). */
    private static String leafOf(String path) {
        if (path == null || path.isEmpty()) return "";
        // A trailing "/" is trimmed so "/a/b/" yields "b". A lone "/" is left as is and returned
        // unchanged.
        String p = (path.endsWith("/") && path.length() > 1)
            ? path.substring(0, path.length() - 1) : path;
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf(File.separatorChar));
        // A path that still ends with a separator, or contains none, is shown in full.
        return (i < 0 || i == p.length() - 1) ? p : p.substring(i + 1);
    }

    /**
     * The deepest directory containing every duplicate path. Folders are
     * offered as top-level children of this.
     */
    private static String commonParent(List<FileItem> files) {
        if (files.isEmpty()) return null;
        String sep = files.get(0).isLocal() ? File.separator : "/";
        String regex = Pattern.quote(sep);
        String[] common = null;
        for (FileItem f : files) {
            String parent = f.parentPath();
            if (parent == null) return null;
            String[] parts = parent.split(regex);
            if (common == null) {
                common = parts;
            } else {
                int n = Math.min(common.length, parts.length);
                int i = 0;
                while (i < n && common[i].equals(parts[i])) i++;
                common = Arrays.copyOf(common, i);
            }
        }
        // split keeps a leading empty string for absolute paths, so "/p/A" and "/p/B/c" split to
        // ["", "p", "A"] and ["", "p", "B", "c"], share ["", "p"] and join back to "/p". If even
        // the first part differs the common list is empty, and the separator alone is returned.
        if (common == null || common.length == 0) return sep;
        String joined = String.join(sep, common);
        return joined.isEmpty() ? sep : joined;
    }

    /**
     * Walks a duplicate's parent directory up to the child of {@code root} it
     * lives under — i.e. its top-level folder. Returns {@code root} itself for
     * files directly in it, and null if the file isn't under {@code root}.
     */
    private static String topLevelUnder(String root, FileItem item) {
        String parent = item.parentPath();
        if (parent == null || root == null) return null;
        if (parent.equals(root)) return root; // directly at the root
        String sep = item.isLocal() ? File.separator : "/";
        // A root that already ends with the separator, such as "/", is not given a second one.
        String rootPrefix = root.endsWith(sep) ? root : root + sep;
        // Example: root "/p", parent "/p/A/x/y": the prefix is "/p/", the next separator after it
        // ends the result at "/p/A". A parent of "/p/A" has no further separator and is returned
        // whole.
        if (!parent.startsWith(rootPrefix)) return null;
        int next = parent.indexOf(sep, rootPrefix.length());
        return (next < 0) ? parent : parent.substring(0, next);
    }

    private void deleteChecked() {
        // License gate — checked here as well as on the button binding.
        if (!FeatureGate.duplicateActions()) return;

        // The selection is copied so that later checkbox changes cannot alter the list the
        // background task walks.
        List<FileItem> toDelete = new ArrayList<>(selected);
        if (toDelete.isEmpty()) return;

        boolean permanent = AppPreferences.isPermanentDelete();
        String msg = permanent
            ? Messages.t("duplicates.confirm_permanent", toDelete.size())
            : Messages.t("duplicates.confirm_trash", toDelete.size());

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(stage);
        confirm.setHeaderText(null);
        // A dialog closed without a button counts as cancel.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        loader.submit(() -> {
            int successes = 0;
            for (FileItem item : toDelete) {
                try {
                    File local = item.getLocalFile();
                    if (local != null) {
                        fileOps.delete(local, permanent);
                        successes++;
                    } else {
                        RemoteAdapter adapter = FileResolver.adapterFor(item);
                        String path = RemoteBackends.pathOf(item);
                        // A remote item with no adapter or no path is skipped and not counted as
                        // deleted.
                        if (adapter != null && path != null) {
                            // Use managed trash for sources that need it, unless
                            // permanent deletion is configured.
                            if (!permanent && TrashService.needsManagedTrash(item.getSource())) {
                                TrashService.trashRemote(adapter, item);
                            } else {
                                adapter.deleteFile(path);
                            }
                            successes++;
                        }
                    }
                } catch (Exception ignored) {
                    // Counted as failure implicitly — successes only goes up on success.
                }
            }
            // Copied into an effectively final local so the FX lambda can capture it.
            final int deleted = successes;
            Platform.runLater(() -> {
                statusLabel.setText(Messages.t("duplicates.deleted_status", deleted, toDelete.size()));
                // Runs on the FX thread once the whole batch is done, even when nothing was
                // deleted.
                if (onDeletion != null) onDeletion.run();
                stage.close();
            });
        });
    }

    private void updateStatus() {
        long bytes = 0;
        // The total is the sum of the checked files' own sizes.
        for (FileItem f : selected) bytes += f.getSize();
        statusLabel.setText(Messages.t("duplicates.checked_status",
            selected.size(), humanSize(bytes)));
    }

    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 1536 bytes gives "1.5 KB". String.format uses the default locale, so the
        // decimal separator may be a comma.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** List cell that renders each group with {@link #buildGroupRow}. */
    private final class GroupCell extends ListCell<DuplicateFinder.DuplicateGroup> {
        /**
         * The bottom padding leaves a 12-pixel gap between groups.
         */
        GroupCell() { setStyle("-fx-background-color: transparent; -fx-padding: 0 0 12 0;"); }
        @Override
        protected void updateItem(DuplicateFinder.DuplicateGroup g, boolean empty) {
            super.updateItem(g, empty);
            // A new row is built each time the cell is updated, so every refresh, including the
            // thumbnail toggle, submits fresh thumbnail loads.
            setGraphic(empty || g == null ? null : buildGroupRow(g));
        }
    }
}
