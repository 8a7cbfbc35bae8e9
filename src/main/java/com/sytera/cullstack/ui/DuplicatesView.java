package com.sytera.cullstack.ui;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DuplicateFinder.DuplicateGroup;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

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
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Window listing duplicate groups, with auto-selection modes and deletion of the
 * checked files.
 *
 * Threading contract:
 *   - JavaFX APPLICATION THREAD: all UI callbacks (listView cell factory,
 *     checkbox actions, context-menu dispatch, stage/button handlers). The
 *     state mutated by those callbacks ({@code selected}, {@code
 *     showThumbnails}) is read/written only from here and needs no locking.
 *   - BACKGROUND (loader): thumbnail loading and file deletion. Results reach
 *     the UI only via {@code Platform.runLater}.
 */
public final class DuplicatesView {

    /* ---------------- fields ---------------- */
    private final Stage stage = new Stage();
    private final List<DuplicateGroup> groups;
    private final FileOperationsService fileOps;
    private final ExecutorService loader;
    private final Runnable onDeletion;
    /** Currently selected (to be deleted) files */
    private final Set<FileItem> selected = new LinkedHashSet<>();
    /** True when any duplicate lives on a remote source; then nothing is
        checked automatically when the window is shown. */
    private final boolean remote;

    private final Label statusLabel = new Label();
    private final ListView<DuplicateGroup> listView = new ListView<>();

    /** Toggle for showing thumbnails. Starts ON for perceptual (visual) scans
        and OFF for exact scans; tracks the user's last toggle state afterward. */
    private boolean showThumbnails;
    /** True when this view shows perceptually-similar (visual) duplicates. */
    private final boolean perceptual;

    /* ---------------- Auto-Select Modes ---------------- */
    private enum AutoPick {
        NONE("duplicates.autoselect.none"),
        ORIGINAL("duplicates.autoselect.original"),
        NEWEST("duplicates.autoselect.newest"),       // Creation Date (Newest)
        OLDEST("duplicates.autoselect.oldest"),       // Creation Date (Oldest)
        LARGEST("duplicates.autoselect.largest"),
        SMALLEST("duplicates.autoselect.smallest"),
        LATEST_MOD("duplicates.autoselect.latest_mod"),
        OLDEST_MOD("duplicates.autoselect.oldest_mod");

        final String key;
        AutoPick(String key) { this.key = key; }
    }

    public DuplicatesView(List<DuplicateGroup> groups,
                          FileOperationsService fileOps,
                          ExecutorService loader,
                          Runnable onDeletion,
                          boolean perceptual) {
        this.groups = groups;
        this.fileOps = fileOps;
        this.loader = loader;
        this.onDeletion = onDeletion;
        this.perceptual = perceptual;
        this.showThumbnails = perceptual;   // visual scans preview in thumbnails by default
        // One remote file anywhere turns off the automatic pre-check for the whole window.
        this.remote = groups.stream().flatMap(g -> g.files().stream()).anyMatch(FileItem::isRemote);

        // ---- root container ----
        VBox root = new VBox(8);
        root.setPadding(new Insets(12));
        root.setStyle("-fx-background-color: -cs-bg-deep;");

        // ---- header info ----
        if (groups.isEmpty()) {
            root.getChildren().add(new Label(Messages.t("duplicates.none")));
        } else {
            int totalDupes = groups.stream().mapToInt(g -> g.files().size()).sum();
            // Each group keeps one copy and the rest counts as wasted. A group of three 2 MB files
            // adds 2 MB × 2 = 4 MB.
            long wastedBytes = groups.stream()
                    .mapToLong(g -> g.fileSize() * (g.files().size() - 1)).sum();

            Label summary = new Label(Messages.t("duplicates.summary", groups.size(), totalDupes, humanSize(wastedBytes)));
            summary.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 1em;");

            // ---- list ----
            listView.setItems(FXCollections.observableArrayList(groups));
            listView.setCellFactory(lv -> new GroupCell());
            listView.setStyle("-fx-background-color: -cs-bg-deep; -fx-control-inner-background: #1e1e1e;");
            VBox.setVgrow(listView, Priority.ALWAYS);

            root.getChildren().addAll(summary, listView);
        }

        // ---- button bar ----
        Button deleteBtn = new Button(Messages.t("duplicates.delete_checked"));
        deleteBtn.setStyle("-fx-base: #b94343;");
        // Deleting is gated by the license tier: the button is disabled without
        // the feature, and deleteChecked() refuses as well.
        deleteBtn.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !FeatureGate.duplicateActions(), LicenseService.get().tierProperty()));
        Button closeBtn = new Button(Messages.t("common.close"));

        // --- Show Thumbnails Checkbox ---
        CheckBox showThumbsChk = new CheckBox(Messages.t("duplicates.show_thumbnails"));
        showThumbsChk.setSelected(showThumbnails);
        showThumbsChk.setStyle("-fx-text-fill: -cs-text;");
        showThumbsChk.setOnAction(e -> {
            showThumbnails = showThumbsChk.isSelected();
            // Rebuilding every row switches each group between the thumbnail and compact layouts.
            listView.refresh(); // Trigger rebuild of all rows
        });

        // --- Auto-Select ComboBox ---
        ComboBox<AutoPick> autoBox = new ComboBox<>();
        autoBox.getItems().setAll(AutoPick.values());
        autoBox.setPromptText(Messages.t("duplicates.autoselect_prompt"));
        autoBox.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(AutoPick mode) {
                return mode == null ? "" : Messages.t(mode.key);
            }
            @Override
            public AutoPick fromString(String s) { return null; }
        });

        autoBox.valueProperty().addListener((obs, old, val) -> {
            if (val == null) return;
            applyAutoPick(val);
            // Reset so the combo acts as a one-shot action trigger
            Platform.runLater(() -> autoBox.setValue(null));
        });

        deleteBtn.setOnAction(e -> deleteChecked());
        closeBtn.setOnAction(e -> stage.close());

        statusLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        Region spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bottomBar = new HBox(8,
                autoBox, // Auto-Select Dropdown
                showThumbsChk, // Thumbnail Toggle
                spacer,
                statusLabel,
                deleteBtn,
                closeBtn);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setPadding(new Insets(8, 12, 8, 12));
        bottomBar.setStyle("-fx-background-color: -cs-bg-panel; -fx-border-color: -cs-border; -fx-border-width: 1 0 0 0;");

        // --- Folder-based auto-check ---
        // Picks a folder (top-level subfolder under the common parent of all
        // files) and, for every duplicate group with a copy in that folder, ticks
        // the in-folder copies so they can be deleted. When the folder holds ALL
        // copies of a group, one copy is left unticked. Only built when there are
        // at least two top-level folders to choose between.
        List<String> folders = candidateFolders();
        Node bottom;
        // With a single top-level folder there is nothing to choose between, so the row is not
        // built.
        if (folders.size() >= 2) {
            ComboBox<String> folderBox = new ComboBox<>();
            folderBox.getItems().setAll(folders);
            // Show only the folder name (last path segment).
            folderBox.setConverter(new javafx.util.StringConverter<>() {
                @Override public String toString(String s) { return leafOf(s); }
                @Override public String fromString(String s) { return s; }
            });
            folderBox.getSelectionModel().selectFirst();
            folderBox.setPrefWidth(360);
            Button applyRowBtn = new Button(Messages.t("duplicates.check_folder_btn"));
            applyRowBtn.setTooltip(new Tooltip(Messages.t("duplicates.check_folder_tooltip")));
            applyRowBtn.setOnAction(e -> checkByFolder(folderBox.getValue()));
            Label folderLabel = new Label(Messages.t("duplicates.check_folder_label"));
            folderLabel.setStyle("-fx-text-fill: -cs-text;");
            HBox folderRow = new HBox(8, folderLabel, folderBox, applyRowBtn);
            folderRow.setAlignment(Pos.CENTER_LEFT);
            folderRow.setPadding(new Insets(8, 12, 0, 12));
            folderRow.setStyle("-fx-background-color: -cs-bg-panel;");
            bottom = new VBox(folderRow, bottomBar);
        } else {
            bottom = new VBox(bottomBar);
        }

        // ---- Final layout & scene ----
        BorderPane mainLayout = new BorderPane();
        mainLayout.setCenter(root);
        mainLayout.setBottom(bottom);

        stage.setTitle(Messages.t("duplicates.title"));
        Scene scene = new Scene(mainLayout, 1100, 750);
        // Panic shortcut
        PanicBlank.install(scene, null);
        stage.setScene(scene);

        updateStatus();
    }

    /** Shows the window; for local-only duplicates, first checks every copy except the original of each group. */
    public void show() {
        // remote is fixed at construction, so a local-only view resets the selection to this
        // default each time show() is called.
        if (!remote) {
            // Default: check every copy except the original of each group.
            checkAllButOriginal();
        }
        // Attach the stage to the currently focused window as its owner.
        if (stage.getOwner() == null && !stage.isShowing()) {
            for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
                if (w.isShowing() && w.isFocused() && w != stage) {
                    stage.initOwner(w);
                    break;
                }
            }
        }
        stage.show();
        stage.requestFocus();
    }

    /* ---------------- Group rows ---------------- */

    private VBox buildGroupRow(DuplicateGroup g) {
        Label header = new Label(Messages.t("duplicates.group_header", g.files().size(),
                humanSize(g.fileSize()), g.hash().substring(0, 12)));
        header.setStyle("-fx-text-fill: -cs-text; -fx-font-family: monospace;");

        Node thumbPart;
        if (showThumbnails) {
            if (perceptual) {
                // Visual duplicates: every image gets its own thumbnail so the
                // similar-but-not-identical photos can actually be compared.
                thumbPart = buildThumbnailRow(g);
            } else {
                // Exact duplicates: the first file of the group represents them all.
                thumbPart = buildSingleThumbnail(g);
            }
        } else {
            // Compact text-only list of checkboxes.
            thumbPart = buildCompactList(g);
        }

        VBox groupBox = new VBox(6, header, thumbPart);
        groupBox.setPadding(new Insets(8));
        groupBox.setStyle("-fx-background-color: -cs-bg-panel; -fx-background-radius: 4;");
        return groupBox;
    }

    /**
     * Visual-duplicate layout: one thumbnail per file, each with a checkbox and
     * its folder underneath, so perceptually-similar images can be compared.
     */
    private HBox buildThumbnailRow(DuplicateGroup g) {
        HBox thumbRow = new HBox(12);
        thumbRow.setAlignment(Pos.TOP_LEFT);
        for (FileItem fi : g.files()) {
            VBox cell = new VBox(4);
            cell.setAlignment(Pos.TOP_CENTER);
            cell.setPrefWidth(180);

            ImageView iv = thumbnailFor(fi);
            installKeepGestures(iv, g, fi);
            cell.getChildren().add(iv);

            cell.getChildren().add(makeCheckBox(g, fi, fi.getName()));

            Label pathLbl = new Label(String.valueOf(fi.parentPath()));
            pathLbl.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
            pathLbl.setMaxWidth(170);
            pathLbl.setWrapText(true);
            cell.getChildren().add(pathLbl);

            thumbRow.getChildren().add(cell);
        }
        return thumbRow;
    }

    /** Exact-duplicate layout: one thumbnail of the first file next to a checkbox per file. */
    private HBox buildSingleThumbnail(DuplicateGroup g) {
        HBox thumbRow = new HBox(12);
        thumbRow.setAlignment(Pos.TOP_LEFT);
        // This assumes the group has at least one file.
        thumbRow.getChildren().add(thumbnailFor(g.files().get(0)));
        VBox checks = new VBox(2);
        checks.setAlignment(Pos.TOP_LEFT);
        for (FileItem fi : g.files()) {
            checks.getChildren().add(makeCheckBox(g, fi, String.valueOf(fi.path())));
        }
        thumbRow.getChildren().add(checks);
        return thumbRow;
    }

    /** A vertical, checkbox-only list of the group's files (text mode, no thumbs). */
    private VBox buildCompactList(DuplicateGroup g) {
        VBox checks = new VBox(2);
        checks.setPadding(new Insets(2, 0, 0, 0));
        for (FileItem fi : g.files()) {
            checks.getChildren().add(makeCheckBox(g, fi, String.valueOf(fi.path())));
        }
        return checks;
    }

    /** A thumbnail loaded asynchronously off the FX thread (local or remote). */
    private ImageView thumbnailFor(FileItem fi) {
        ImageView iv = new ImageView();
        iv.setFitWidth(160);
        iv.setFitHeight(120);
        iv.setPreserveRatio(true);
        // Each call submits a new load, so every row rebuild with thumbnails shown queues the
        // loads again. When no image comes back, the view stays blank in its 160 by 120 box.
        loader.submit(() -> {
            File lf = fi.getLocalFile();
            Image img;
            if (lf != null) {
                img = ImageService.isVideoByType(lf)
                        ? ImageService.createVideoThumbnail(lf)
                        : ImageService.createThumbnail(lf);
            } else if (fi.isVideo()) {
                // Remote video
                img = ImageService.remoteVideoThumbnail(fi, 160, () -> false);
            } else {
                img = ImageService.thumbnailFor(fi);
            }
            if (img != null) {
                // The ImageView may only be touched on the FX thread, so the result is handed over
                // from the loader.
                Platform.runLater(() -> iv.setImage(img));
            }
        });
        return iv;
    }

    /**
     * Builds a checkbox for one file: toggling it keeps the shared {@code selected}
     * set in sync and updates the status; it also gets the per-file gestures.
     */
    private CheckBox makeCheckBox(DuplicateGroup g, FileItem fi, String label) {
        CheckBox cb = new CheckBox(label);
        cb.setMnemonicParsing(false);
        cb.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");
        cb.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_ELLIPSIS);
        // The state is set from selected before the listener is attached, so rebuilding a row
        // never adds, removes or recounts anything.
        cb.setSelected(selected.contains(fi));
        cb.selectedProperty().addListener((o, was, now) -> {
            if (now) selected.add(fi); else selected.remove(fi);
            updateStatus();
        });
        installKeepGestures(cb, g, fi);
        return cb;
    }

    /**
     * Attach the same per-file context menu to a node (a thumbnail ImageView or a
     * checkbox) AND double-click to "keep" — select every OTHER file in the group
     * and so leave only this one in place.
     */
    private void installKeepGestures(Node node, DuplicateGroup g, FileItem fi) {
        ContextMenu menu = fileMenu(g, fi);
        // A Control carries its own context menu. An ImageView is not a Control, so its menu is
        // shown at the pointer from the context-menu request.
        if (node instanceof Control ctrl) ctrl.setContextMenu(menu);
        else node.setOnContextMenuRequested(e -> menu.show(node, e.getScreenX(), e.getScreenY()));

        node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // On a checkbox, each click of a double-click still toggles it, but keepOnly then
            // overwrites the whole group's selection.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) {
                keepOnly(g, fi);
                // Consuming stops the double-click from reaching the enclosing list cell.
                e.consume();
            }
        });
    }

    /** Keep {@code keep} and select (for deletion) every other file in its group. */
    private void keepOnly(DuplicateGroup g, FileItem keep) {
        for (FileItem f : g.files()) {
            // Files are matched by reference, so keep must be the very object from this group's
            // list. Rows are rebuilt afterwards so their checkboxes show the new selection.
            if (f == keep) selected.remove(f); else selected.add(f);
        }
        listView.refresh();
        updateStatus();
    }

    /** Per-file context menu: reveal in folder, open, or "keep only this". */
    private ContextMenu fileMenu(DuplicateGroup g, FileItem fi) {
        // Local file when available; null for remote sources (no local File to reveal).
        File lf = fi.getLocalFile();
        MenuItem reveal = new MenuItem(SystemFiles.revealLabel());
        MenuItem open = new MenuItem(Messages.t("context.open"));
        if (lf == null) {
            reveal.setDisable(true);
            open.setDisable(true);
        } else {
            reveal.setOnAction(e -> SystemFiles.reveal(lf));
            open.setOnAction(e -> SystemFiles.open(lf));
        }
        MenuItem keep = new MenuItem(Messages.t("duplicates.keep_only_this"));
        keep.setOnAction(e -> keepOnly(g, fi));
        return new ContextMenu(keep, new SeparatorMenuItem(), open, reveal);
    }

    /* ---------------- LOGIC: Auto Select (Checkboxes) ---------------- */

    private void applyAutoPick(AutoPick mode) {
        switch (mode) {
            case NONE:
                selected.clear();
                listView.refresh();
                updateStatus();
                break;
            case ORIGINAL:
                checkAllButOriginal();
                break;
            case NEWEST:
                // Creation Date (Newest) -> keep this, check the rest.
                autoCheck((a, b) -> Long.compare(creationMillis(b), creationMillis(a)));
                break;
            case OLDEST:
                // Creation Date (Oldest) -> keep this, check the rest.
                autoCheck((a, b) -> Long.compare(creationMillis(a), creationMillis(b)));
                break;
            case LARGEST:
                autoCheck((a, b) -> Long.compare(b.getSize(), a.getSize()));
                break;
            case SMALLEST:
                autoCheck((a, b) -> Long.compare(a.getSize(), b.getSize()));
                break;
            case LATEST_MOD:
                autoCheck((a, b) -> Long.compare(b.getLastModified(), a.getLastModified()));
                break;
            case OLDEST_MOD:
                autoCheck((a, b) -> Long.compare(a.getLastModified(), b.getLastModified()));
                break;
        }
    }

    /**
     * File creation (birth) time in epoch millis, falling back to last-modified
     * when there is no local file or the attributes can't be read.
     */
    private static long creationMillis(FileItem f) {
        File lf = f.getLocalFile();
        // Remote files have no readable creation time here, so their last-modified value stands
        // in.
        if (lf == null) return f.getLastModified();
        try {
            java.nio.file.attribute.BasicFileAttributes a =
                    Files.readAttributes(lf.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
            return a.creationTime().toMillis();
        } catch (Exception e) {
            // File.lastModified() returns 0 when the file no longer exists, so such a file sorts
            // as the oldest.
            return lf.lastModified();
        }
    }

    /**
     * Checks (selects) every duplicate EXCEPT the original. The original is
     * identified by name, not by list position (copies are named after it,
     * e.g. "img.jpg", "img - Kopie.jpg"). Groups without a single unambiguous
     * original are left unchecked.
     */
    private void checkAllButOriginal() {
        selected.clear();
        for (DuplicateGroup dg : groups) {
            FileItem orig = originalByName(dg.files());
            if (orig == null) continue;         // ambiguous: leave untouched
            for (FileItem fi : dg.files()) {
                if (fi != orig) selected.add(fi);
            }
        }
        listView.refresh();
        updateStatus();
    }

    /**
     * The group's original as judged by name, or null when there is no single
     * unambiguous original (group < 2, unknown or mixed folders, or more than one
     * candidate).
     *
     * A file F is a candidate iff every OTHER file's base name starts OR ends with
     * F's base name.
     */
    static FileItem originalByName(List<FileItem> files) {
        if (files.size() < 2) return null;
        String p0 = files.get(0).parentPath();
        for (FileItem f : files) {
            // All files must share one known parent folder. A null parent on the first file also
            // lands here, so the group has no original.
            if (p0 == null || !p0.equals(f.parentPath())) return null;
        }
        FileItem found = null;
        for (FileItem cand : files) {
            String cb = baseName(cand);
            boolean allMatch = true;
            for (FileItem f : files) {
                if (f == cand) continue;
                String fb = baseName(f);
                // "is a dup of cand" = contains cand's base name (prefix OR suffix).
                if (!(fb.startsWith(cb) || fb.endsWith(cb))) { allMatch = false; break; }
            }
            if (allMatch) {
                if (found != null) return null;     // ambiguous: two originals
                found = cand;
            }
        }
        return found;
    }

    /** File name without its extension ("03.jpg" -> "03", "db.sqbpro" -> "db"). */
    private static String baseName(FileItem f) {
        String n = f.getName();
        int d = n.lastIndexOf('.');
        // d > 0 leaves a leading dot in place, so ".profile" stays ".profile" and "a.b.jpg" gives
        // "a.b".
        return d > 0 ? n.substring(0, d) : n;
    }

    /**
     * Orders each group with the comparator (file to keep first) and selects
     * (for deletion) every other file.
     */
    private void autoCheck(Comparator<FileItem> keepThisFirst) {
        selected.clear();
        for (DuplicateGroup dg : groups) {
            List<FileItem> sorted = new ArrayList<>(dg.files());
            // List.sort is stable, so files that compare equal keep their group order and the
            // earliest of them in dg.files() is kept. For example, with LARGEST and two 5 MB
            // copies, the first-listed 5 MB copy survives.
            sorted.sort(keepThisFirst);
            // This assumes every group has at least one file; an empty group would throw here.
            FileItem keep = sorted.get(0);
            for (FileItem fi : dg.files()) {
                if (fi != keep) selected.add(fi);
            }
        }
        listView.refresh();
        updateStatus();
    }

    /* ---------------- LOGIC: Folder-based auto-check ---------------- */

    /**
     * Ticks the duplicates that live inside {@code folderPath}, group by group:
     * for every group with a copy under the folder, check each in-folder copy;
     * when no unticked copy remains outside the folder, leave one unticked so one
     * copy survives. The prefix test uses the source's path separator.
     */
    private void checkByFolder(String folderPath) {
        if (folderPath == null || folderPath.isEmpty()) return;
        // The trailing separator keeps sibling folders apart: "/photos" becomes "/photos/", which
        // "/photos2/a.jpg" does not start with.
        String norm = folderPath.endsWith(sep()) ? folderPath : folderPath + sep();

        for (DuplicateGroup dg : groups) {
            List<FileItem> inFolder = new ArrayList<>();
            boolean hasExternal = false;
            for (FileItem fi : dg.files()) {
                String p = fi.path();
                // An unticked file without a path counts as outside the folder. That alone lets
                // every in-folder copy be ticked.
                if (p != null && p.startsWith(norm)) inFolder.add(fi); else if (!selected.contains(fi)) hasExternal = true;
            }
            if (inFolder.isEmpty()) continue;           // folder has no copy of this group
            // If no unticked copy remains outside, keep one copy (leave it unchecked).
            int from = hasExternal ? 0 : 1;
            if (from == 1) selected.remove(inFolder.get(0));
            for (int i = from; i < inFolder.size(); i++) selected.add(inFolder.get(i));
        }
        listView.refresh();
        updateStatus();
    }

    /**
     * Candidate folders to offer: the directories directly under the common parent
     * of every file shown in the groups, as full paths, sorted by folder name.
     * Empty when there is no common folder to relate to.
     */
    private List<String> candidateFolders() {
        List<FileItem> all = new ArrayList<>();
        for (DuplicateGroup dg : groups) all.addAll(dg.files());
        if (all.isEmpty()) return java.util.List.of();
        String root = commonParent(all);
        if (root == null) return java.util.List.of();

        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (FileItem fi : all) {
            String tl = topLevelUnder(root, fi);
            if (tl != null) out.add(tl);
        }
        List<String> ordered = new ArrayList<>(out);
        // The sort uses only the displayed folder name. It is stable, so full paths with the same
        // name keep their first-seen order.
        ordered.sort(java.util.Comparator.comparing(DuplicatesView::leafOf,
                com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
        return ordered;
    }

    /** The path separator of the (common) source, for building folder prefixes. */
    private String sep() {
        for (DuplicateGroup dg : groups) {
            // The first file's source decides the separator for every group.
            for (FileItem fi : dg.files()) return fi.isLocal() ? File.separator : "/";
        }
        return File.separator;
    }

    /** The last path segment (the folder's displayed name), tolerant of "/" or the local separator and a trailing slash. */
    private static String leafOf(String path) {
        if (path == null || path.isEmpty()) return "";
        // Only a trailing "/" is stripped, and never from the one-character root. So "/" is
        // returned as is, and "/x/y/" gives "y".
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf(File.separatorChar));
        return (i < 0 || i == p.length() - 1) ? p : p.substring(i + 1);
    }

    /** Longest common parent folder of all files (split on the first file's separator), or null. */
    private static String commonParent(List<FileItem> fs) {
        if (fs.isEmpty()) return null;
        String sep = fs.get(0).isLocal() ? File.separator : "/";
        String[] parts = null;
        for (FileItem fi : fs) {
            String pp = fi.parentPath();
            if (pp == null) return null;
            // split takes a regex, so the separator is quoted; a bare Windows backslash would be
            // an invalid pattern. Example: "/a/b/c" and "/a/b/d" split into "", "a", "b", "c" and
            // "", "a", "b", "d". That leaves "", "a", "b", which rejoins as "/a/b".
            String[] segs = pp.split(java.util.regex.Pattern.quote(sep));
            if (parts == null) { parts = segs; continue; }
            int n = Math.min(parts.length, segs.length), i = 0;
            while (i < n && parts[i].equals(segs[i])) i++;
            parts = java.util.Arrays.copyOf(parts, i);
        }
        // No shared segment (for example, different drive letters) and a shared empty leading
        // segment both fall back to the bare separator.
        if (parts == null || parts.length == 0) return sep;
        String joined = String.join(sep, parts);
        return joined.isEmpty() ? sep : joined;
    }

    /** The directory directly under {@code parent} that leads to {@code fi}, or null. */
    private static String topLevelUnder(String parent, FileItem fi) {
        String pp = fi.parentPath();
        if (pp == null || parent == null) return null;
        // A file directly in the common parent offers the parent itself as a candidate folder.
        if (pp.equals(parent)) return parent;             // file sits directly in the parent
        String sep = fi.isLocal() ? File.separator : "/";
        String prefix = parent.endsWith(sep) ? parent : parent + sep;
        if (!pp.startsWith(prefix)) return null;          // outside the common parent
        // Example: parent "/a/b" and file folder "/a/b/c/d" give the prefix "/a/b/", and the cut
        // at the next separator returns "/a/b/c". A file folder "/a/b/c" has no further separator
        // and is returned whole.
        int cut = pp.indexOf(sep, prefix.length());       // first segment after the prefix
        return cut < 0 ? pp : pp.substring(0, cut);
    }

    /* ---------------- LOGIC: Delete ---------------- */

    private void deleteChecked() {
        // Defense in depth: the button is disabled without the feature, but refuse anyway.
        if (!FeatureGate.duplicateActions()) return;
        // The selection is copied before the background task starts. Checks changed while deleting
        // do not alter what is deleted or the total shown.
        List<FileItem> toDelete = new ArrayList<>(selected);
        if (toDelete.isEmpty()) return;

        // Permanent deletion follows the global preference; otherwise files go to the trash.
        boolean permanent = AppPreferences.isPermanentDelete();

        String msg = permanent ? Messages.t("duplicates.confirm_permanent", toDelete.size())
                : Messages.t("duplicates.confirm_trash", toDelete.size());

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(stage);
        confirm.setHeaderText(null);

        // Closing the dialog without pressing a button counts as Cancel.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        // Move to system trash or delete? (background thread)
        loader.submit(() -> {
            int done = 0;
            List<String> failed = new ArrayList<>();
            for (FileItem f : toDelete) {
                try {
                    File lf = f.getLocalFile();
                    if (lf != null) {
                        fileOps.delete(lf, permanent);
                    } else {
                        // Remote: use the managed trash when the source needs it,
                        // else delete the file directly.
                        RemoteAdapter adapter = FileResolver.adapterFor(f);
                        String path = RemoteBackends.pathOf(f);
                        // A remote file whose adapter or path can't be resolved is skipped and not
                        // counted as done.
                        if (adapter == null || path == null) continue;
                        if (!permanent && TrashService.needsManagedTrash(f.getSource())) {
                            TrashService.trashRemote(adapter, f);
                        } else {
                            adapter.deleteFile(path);
                        }
                    }
                    done++;
                } catch (Exception e) {
                    // recorded: keep going for the rest
                    failed.add(f.path() + ": " + e.getMessage());
                }
            }
            int finalDone = done;
            Platform.runLater(() -> {
                statusLabel.setText(Messages.t("duplicates.deleted_status", finalDone, toDelete.size()));
                // This runs after every deletion attempt, even when nothing was deleted.
                if (onDeletion != null) onDeletion.run();
                if (!failed.isEmpty()) {
                    Alert err = new Alert(Alert.AlertType.ERROR, String.join("\n", failed), ButtonType.OK);
                    err.initOwner(stage);
                    err.setHeaderText(statusLabel.getText());
                    err.showAndWait();
                }
                stage.close();
            });
        });
    }

    /* ---------------- Helpers ---------------- */

    private void updateStatus() {
        long bytes = 0;
        for (FileItem f : selected) bytes += f.getSize();
        statusLabel.setText(Messages.t("duplicates.checked_status", selected.size(), humanSize(bytes)));
    }

    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 1536 bytes gives "1.5 KB". String.format uses the default locale, so the
        // decimal mark may be a comma.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /* ---------------- Inner Classes ---------------- */
    private final class GroupCell extends ListCell<DuplicateGroup> {
        GroupCell() { setStyle("-fx-background-color: transparent; -fx-padding: 0 0 12 0;"); }
        @Override
        protected void updateItem(DuplicateGroup item, boolean empty) {
            super.updateItem(item, empty);
            // Every update builds a fresh row from the current selected set. Empty or recycled
            // cells get no graphic, so they never show a stale group. This is why refresh() is
            // enough to redraw checkbox state.
            setGraphic(empty || item == null ? null : buildGroupRow(item));
        }
    }
}
