package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.MetadataCsv;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.SidecarExport;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.SystemFiles;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    // ---- Services ----
    final ExecutorService executor = Crash.cachedPool("fm-worker");
    // ---- State ----
    File currentLocalDir;
    // ---- UI references ----
    Stage primaryStage;
    final GridFilter filter = new GridFilter(this);

    // Preview pane comment field, the item it shows, and the last saved text.
    private TextArea previewCommentField;
    private FileItem previewCommentItem;
    private String previewCommentLastSaved = "";


    /**
     * File → Import collection…: pick a zip, pick a destination folder, and extract its
     * files without overwriting existing ones. An embedded {@code prompts.csv} carries
     * per-file stars / flags / colors / tags / comments keyed by archive entry path;
     * that metadata is applied unless the local record is newer.
     */
    @SuppressWarnings("unchecked")
    void importCollection() {
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dlg.import.title"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.t("dlg.import.zip_filter"), "*.zip"));
        if (currentLocalDir != null) fc.setInitialDirectory(currentLocalDir);
        File zip = fc.showOpenDialog(primaryStage);
        if (zip == null) return;

        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle(Messages.t("dlg.import.dest_title"));
        if (currentLocalDir != null) dc.setInitialDirectory(currentLocalDir);
        File dest = dc.showDialog(primaryStage);
        if (dest == null) return;
        // The folder is created only when it does not exist. A failed mkdirs stops before any
        // background work starts.
        if (!dest.exists()) { if (!dest.mkdirs()) { showError(Messages.t("error.could_not_create_dest", dest)); return; } }

        // Extraction and store writes run on the worker pool; every UI call below goes through
        // Platform.runLater.
        executor.submit(() -> {
            int extracted = 0, appliedMetadata = 0, skippedNewer = 0;
            RatingsStore store = RatingsStore.get();
            // Any exception aborts the rest of the import. Files already extracted and metadata
            // already written stay in place, and only the error is shown, not the summary.
            try (ZipFile zf = new ZipFile(zip)) {
                // 1) parse prompts.csv into per-entry metadata
                Map<String, List<String>> fileToRow = new HashMap<>();
                Map<String, Integer> colIndex = new HashMap<>();
                ZipEntry promptsEntry = zf.getEntry("prompts.csv");
                if (promptsEntry != null) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(zf.getInputStream(promptsEntry), StandardCharsets.UTF_8))) {
                        String header = reader.readLine();
                        if (header != null) {
                            List<String> cols = parseCsvLine(header);
                            // Header names are trimmed and lowercased, so lookups must use
                            // lowercase names. With a duplicated header name, the later column
                            // wins.
                            for (int i = 0; i < cols.size(); i++) colIndex.put(cols.get(i).trim().toLowerCase(), i);
                        }
                        String line;
                        // Each physical line is parsed as one record; a quoted field cannot span
                        // lines.
                        while ((line = reader.readLine()) != null) {
                            List<String> row = parseCsvLine(line);
                            String fn = cell(row, colIndex, "filename");
                            // Rows without a filename are dropped. With duplicate filenames, the
                            // last row wins.
                            if (fn != null && !fn.isEmpty()) fileToRow.put(fn, row);
                        }
                    }
                }
                // 2) resolve tag names → existing store tag ids (case-insensitive)
                Map<String, Integer> tagIdByName = new HashMap<>();
                // Names are matched case-insensitively. If two store tags differ only in case, the
                // later one in userTags() wins.
                for (RatingsStore.Tag t : store.userTags()) tagIdByName.put(t.name().toLowerCase(), t.id());
                // 3) extract entries + apply metadata (skipping local-newer)
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry ze = en.nextElement();
                    if (ze.isDirectory()) continue;
                    String rel = ze.getName();
                    // Only a root-level prompts.csv is skipped; one inside a subfolder is
                    // extracted like any other file.
                    if ("prompts.csv".equals(rel)) continue;  // bookkeeping, not a file
                    // Flatten any subfolders inside the zip into the destination folder.
                    String fileOnly = new File(rel).getName();
                    File target = new File(dest, fileOnly);
                    // Existing files are never overwritten. Metadata below is still applied to
                    // whatever file sits at target, whether it was just extracted or was already
                    // there.
                    if (!target.exists()) {
                        try (InputStream inputStream = zf.getInputStream(ze)) {
                            Files.copy(inputStream, target.toPath());
                        }
                        extracted++;
                    }
                    // Metadata rows are matched on the full archive path, not the flattened name,
                    // so "sub/a.jpg" only picks up a row whose filename column is exactly
                    // "sub/a.jpg". zipLocalDirectory records the same final entry names in its
                    // metadata rows.
                    List<String> meta = fileToRow.get(rel);     // metadata row is keyed by full archive path
                    if (meta == null) continue;
                    long csvUpdated = parseLong(cell(meta, colIndex, "updated"));
                    long localUpdated = store.getUpdated(target);
                    // Local-newer guard: a newer local record outranks the incoming row.
                    if (localUpdated > 0 && localUpdated > csvUpdated) { skippedNewer++; continue; }
                    boolean changed = false;
                    // Stars
                    try {
                        // Import only adds. A blank, non-numeric or non-positive rating leaves the
                        // stored stars untouched, and the same goes for NONE flags and colors and
                        // empty comments.
                        int stars = Integer.parseInt(nz(cell(meta, colIndex, "rating")).trim());
                        if (stars > 0) { store.setStars(target, stars); changed = true; }
                    } catch (Exception ignored) { /* blank rating */ }
                    // Flag
                    try {
                        // valueOf needs the exact constant name, so case matters. A blank or
                        // unknown value throws and is ignored.
                        RatingsStore.Flag flag = RatingsStore.Flag.valueOf(nz(cell(meta, colIndex, "flag")).trim());
                        if (flag != RatingsStore.Flag.NONE) { store.setFlag(target, flag); changed = true; }
                    } catch (Exception ignored) { /* blank or unknown */ }
                    // Color
                    try {
                        RatingsStore.ColorLabel cl = RatingsStore.ColorLabel.valueOf(
                                nz(cell(meta, colIndex, "color")).trim());
                        if (cl != RatingsStore.ColorLabel.NONE) { store.setColor(target, cl); changed = true; }
                    } catch (Exception ignored) { /* blank or unknown */ }
                    // Comment
                    String comment = cell(meta, colIndex, "comment");
                    if (comment != null && !comment.isEmpty()) { store.setComment(target, comment); changed = true; }
                    // Tags that don't match an existing tag by name become new tags at a default color.
                    String tagsField = cell(meta, colIndex, "tags");
                    if (tagsField != null && !tagsField.isBlank()) {
                        // Tag names are separated by semicolons, and blank pieces are ignored.
                        for (String tagName : tagsField.split(";")) {
                            String tn = tagName.trim();
                            if (tn.isEmpty()) continue;
                            Integer tagId = tagIdByName.get(tn.toLowerCase());
                            if (tagId == null) {
                                // New tags are cached by lowercased name, so later rows reuse the
                                // id instead of creating duplicates. If createTag returns null,
                                // that tag is skipped for this file.
                                RatingsStore.Tag created = store.createTag(tn, "#4a9eff");
                                if (created != null) {
                                    tagId = created.id();
                                    tagIdByName.put(tn.toLowerCase(), tagId);
                                }
                            }
                            if (tagId != null) {
                                store.addTagToFile(target, tagId);
                                changed = true;
                            }
                        }
                    }
                    // This counts files that received at least one field, not individual fields.
                    if (changed) appliedMetadata++;
                }
            } catch (Exception e) {
                log.error("Import collection failed: " + e.getMessage());
                Platform.runLater(() -> showError(Messages.t("import.failed", e.getMessage())));
                return;
            }
            // These are effectively final copies so the FX-thread lambda can capture them.
            final int extractedFinal = extracted, appliedFinal = appliedMetadata, skippedFinal = skippedNewer;
            Platform.runLater(() -> {
                showInfo(Messages.t("import.summary", extractedFinal, appliedFinal, skippedFinal));
                // Panes are refreshed only when the destination is the folder currently shown.
                if (dest.equals(currentLocalDir)) refreshBothPanes();
            });
        });
    }

    private static String cell(List<String> row, Map<String, Integer> colIndex, String col) {
        Integer i = colIndex.get(col);
        // Returns null when the column is absent from the header or the row is shorter than that
        // column's index.
        return (i != null && i < row.size()) ? row.get(i) : null;
    }

    private static long parseLong(String s) {
        if (s == null) return 0L;
        // Null, blank or non-numeric input gives 0, which the newer-guard treats as "no
        // timestamp".
        try { return Long.parseLong(s.trim()); } catch (Exception ignored) { return 0L; }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /** Minimal CSV line splitter (handles quoted fields with embedded commas, doubled-quote
     *  escapes). Returns the fields of one line. */
    private static List<String> parseCsvLine(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        // Quotes toggle quoting wherever they appear, and "" inside quotes is a literal quote. For
        // example, x,"a,b","""" gives [x] [a,b] ["].
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else inQuotes = false;
                } else cur.append(c);
            } else {
                if (c == '"') inQuotes = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        // The last field is always added, so an empty line yields one empty field and a trailing
        // comma yields a trailing empty field.
        out.add(cur.toString());
        return out;
    }

    /**
     * Write a sibling {@code .csv} per group of selected files that share the same
     * (folder, filename-stem) — so a selection spanning {@code a.jpg}/{@code a.cr2} and
     * {@code b.jpg}/{@code b.arw} produces {@code a.csv} (2 rows) and {@code b.csv} (2 rows).
     * Local items get the CSV written next to them; remote items get it uploaded to the
     * same remote directory.
     */
    void exportCsv(PaneState state) {
        if (!requireGate(FeatureGate::exportPipeline)) return;
        List<FileItem> supported = state.selected().stream()
                .filter(FileItem::isExportable)
                .filter(SidecarExport::supports)
                .toList();
        if (supported.isEmpty()) return;
        executor.submit(() -> {
            // Group by (parent folder key, filename stem) so files sharing a base name
            // end up in the same CSV.
            Map<String, List<FileItem>> byBase = new LinkedHashMap<>();
            for (FileItem it : supported) {
                byBase.computeIfAbsent(csvKeyOf(it), k -> new ArrayList<>()).add(it);
            }
            int written = 0, failed = 0;
            for (List<FileItem> group : byBase.values()) {
                List<MetadataCsv.Row> rows = new ArrayList<>();
                for (FileItem it : group) {
                    File cached = it.isLocal() ? it.getLocalFile() : FileResolver.cachedFileFor(it);
                    rows.add(new MetadataCsv.Row(it.getName(), MetadataCsv.where(it), it, cached));
                }
                String csv = MetadataCsv.build(rows);
                // Every item in a group shares the stem up to case, so the CSV name takes the
                // first item's spelling: IMG.jpg then img.cr2 writes IMG.csv.
                FileItem any = group.get(0);
                try {
                    if (any.isLocal()) {
                        File parent = any.getLocalFile().getParentFile();
                        File out = new File(parent, stemOf(any.getLocalFile().getName()) + ".csv");
                        // An existing CSV with that name is replaced.
                        Files.writeString(out.toPath(), csv, StandardCharsets.UTF_8);
                    } else {
                        uploadCsvBeside(any, csv);
                    }
                    // written grows by the group's file count, while failed grows by one per
                    // group.
                    written += group.size();
                } catch (Exception e) {
                    failed++;
                    log.error("CSV export failed beside " + any.getName() + ": " + e.getMessage());
                }
            }
            int wFinal = written, eFinal = failed;
            Platform.runLater(() -> {
                String msg = Messages.t("status.csv_exported", wFinal);
                if (eFinal > 0) msg += "  " + Messages.t("status.xmp_skipped", eFinal);
                showStatusMessage(msg);
                refreshBothPanes();
            });
        });
    }

    /** Bucket key for the per-(folder+stem) CSV grouping. Local items key by absolute
     *  parent path, remote items use the stable key of the remote parent path so two backends
     *  with the same path don't collide. Lowercased stem so IMG.jpg + IMG.cr2 produce the
     *  same key regardless of case. */
    private static String csvKeyOf(FileItem it) {
        // The "|" joins folder and stem. For example, /pics/IMG_1.JPG gives "/pics|img_1".
        String folder = it.isLocal()
                ? it.getLocalFile().getParentFile().getAbsolutePath()
                : StableKey.forPath(it.getSource(), it.getProfileId(), parentOfRemotePath(RemoteBackends.pathOf(it)));
        return folder + "|" + stemOf(it.getName()).toLowerCase(Locale.ROOT);
    }

    /** Filename without its extension. "photo.jpg" → "photo"; "no-ext" → "no-ext". */
    private static String stemOf(String name) {
        int dot = name.lastIndexOf('.');
        // Because of dot > 0, a leading-dot name such as ".hidden" keeps its full name. Only the
        // last extension is removed: "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Upload the CSV text to sit in a remote FileItem's folder, named the same
     *  stem with a .csv extension. When offline, a pinned item gets the upload queued;
     *  otherwise this throws so the caller bumps its failure counter. */
    private void uploadCsvBeside(FileItem any, String csv) throws IOException {
        RemoteAdapter adapter = adapterFor(any);
        // Offline: queue the CSV upload for later replay if the item is pinned.
        if (OfflineStore.blocksFileOps(any, adapter)) {
            // A queued upload returns normally, so the caller counts the group as written.
            if (OfflinePins.get().protects(any)) {
                OfflineStore.get().enqueue(any, OfflineStore.Kind.CSV);
                return;
            }
            throw new IOException("not connected");
        }
        String remotePath = RemoteBackends.pathOf(any);
        String parentPath = parentOfRemotePath(remotePath);
        // The CSV goes through a temp file because uploadFile takes a File. The finally block
        // deletes it whether or not the upload succeeds.
        File tmp = File.createTempFile("cullstack-", ".csv");
        try {
            Files.writeString(tmp.toPath(), csv, StandardCharsets.UTF_8);
            // A "/" separator is added only when the parent path lacks one.
            String dst = (parentPath.endsWith("/") ? parentPath : parentPath + "/")
                    + stemOf(any.getName()) + ".csv";
            adapter.uploadFile(dst, tmp);
        } finally {
            tmp.delete();
        }
    }

    /** Walk {@code dir} recursively, adding every regular file to the zip under
     *  {@code entryPrefix} + the file's path relative to {@code dir} (forward slashes).
     *  Throws whatever the zip stream throws. Returns the number of files added. */
    int zipLocalDirectory(ZipOutputStream zs, File dir, String entryPrefix, Set<String> usedEntryNames) throws IOException {
        // With no metadata list, no metadata rows are collected.
        return zipLocalDirectory(zs, dir, entryPrefix, usedEntryNames, null);
    }

    int zipLocalDirectory(ZipOutputStream zs, File dir, String entryPrefix, Set<String> usedEntryNames, List<MetadataCsv.Row> metadataRows) throws IOException {
        int fileCount = 0;
        Path root = dir.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                // Entry names always use "/", whatever the platform separator. For example, prefix
                // "x" with file b/c.jpg gives "x/b/c.jpg".
                String entryName = entryPrefix + (rel.isEmpty() ? "" : "/" + rel);
                if (Files.isDirectory(p)) {
                    // The walk's first path is dir itself with an empty rel; it gets no entry of
                    // its own.
                    if (!rel.isEmpty()) {
                        if (!entryName.endsWith("/")) entryName += "/";
                        zs.putNextEntry(new ZipEntry(entryName));
                        zs.closeEntry();
                    }
                } else {
                    // Uniquify each entry name so no two files collide in the archive.
                    entryName = uniqueName(usedEntryNames, entryName);
                    usedEntryNames.add(entryName);
                    zs.putNextEntry(new ZipEntry(entryName));
                    Files.copy(p, zs);
                    zs.closeEntry();
                    fileCount++;
                    // Track visible media files as metadata rows when the caller asks for them.
                    if (metadataRows != null && isVisibleMediaFilename(p.getFileName().toString())) {
                        FileItem item = FileItem.ofLocal(p.toFile());
                        // The row uses the final, possibly uniquified entry name, so it matches
                        // the archive path that importCollection looks up.
                        metadataRows.add(new MetadataCsv.Row(entryName,
                                p.toFile().getAbsolutePath(), item, p.toFile()));
                    }
                }
            }
        }
        return fileCount;
    }


    /**
     * Open a simple multi-line dialog to edit the free-text comment for {@code item}
     * and save it to the RatingsStore on OK.
     */
    void openEditCommentDialog(FileItem item) {
        if (item == null || item.isDirectory() || item.isParentNav()) return;
        if (!requireGate(FeatureGate::comments)) return;
        RatingsStore store = RatingsStore.get();
        String existing = store.getComment(item);
        // A missing comment shows as an empty field, never as null text.
        if (existing == null) existing = "";

        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<ButtonType>());
        dlg.setTitle(Messages.t("dlg.edit_comment.title"));
        dlg.setHeaderText(item.getName());
        TextArea area = new TextArea(existing);
        area.setPromptText(Messages.t("viewer.preview.comment_prompt"));
        area.setWrapText(true);
        area.setPrefColumnCount(60);
        area.setPrefRowCount(8);
        VBox body = new VBox(area);
        body.setPadding(new Insets(14));
        dlg.getDialogPane().setContent(body);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel or closing the window saves nothing. OK always saves, even when the text is
        // unchanged.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        String updated = area.getText();
        store.setComment(item, updated);
        // If the item is the one shown in the preview pane, update its field and saved baseline.
        if (previewCommentItem == item && previewCommentField != null) {
            previewCommentField.setText(updated == null ? "" : updated);
            previewCommentLastSaved = updated == null ? "" : updated;
        }
    }

    /**
     * Open a multi-select tag dialog for the given set of items. Each tag in the palette
     * renders as a checkbox — checked when EVERY involved item has it, indeterminate when
     * some do, unchecked when none. On OK, the changed tags are applied.
     * A small "+ new" row at the bottom lets the user add a tag without leaving the dialog.
     */
    void openTagsDialog(PaneState state) { openTagsDialog(state.selected()); }

    void openTagsDialog(Collection<FileItem> sourceItems) {
        if (!requireGate(FeatureGate::tags)) return;
        RatingsStore store = RatingsStore.get();
        // Tagging works for local, WebDAV, SFTP, Dropbox, OneDrive and Photos items;
        // folders don't carry tags.
        List<FileItem> items = sourceItems.stream()
                .filter(it -> !it.isDirectory())
                .filter(it -> it.isLocal() || it.isWebDAV() || it.isSFTP()
                        || it.isDropbox() || it.isOneDrive() || it.isPhotos())
                .toList();
        if (items.isEmpty()) return;
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<ButtonType>());
        dlg.setTitle(Messages.t("dlg.tags.title"));
        dlg.setHeaderText(Messages.t("dlg.tags.header", items.size()));

        // Existing tags with current state computed across the selection.
        VBox checkboxPane = new VBox(4);
        checkboxPane.setPadding(new Insets(8));
        ScrollPane scroll = new ScrollPane(checkboxPane);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(260.0);

        // Keyed by identity, so lookups must use the same instances held in items.
        Map<FileItem, Set<Integer>> tagsPerItem = new IdentityHashMap<>();
        for (FileItem it : items) {
            Set<Integer> ids = new HashSet<>();
            for (RatingsStore.Tag t : store.tagsForFile(it)) ids.add(t.id());
            tagsPerItem.put(it, ids);
        }

        Map<Integer, CheckBox> boxes = new HashMap<>();
        int rowIdx = 0;
        // rowIdx counts every tag in userTags() order; only the first nine get a shortcut label.
        String cmdPrefix = SystemFiles.isMac() ? "⌘" : "Ctrl+";
        for (RatingsStore.Tag t : store.userTags()) {
            rowIdx++;
            int count = 0;
            for (FileItem it : items) if (tagsPerItem.get(it).contains(t.id())) count++;
            // Shortcut hint only for the first nine tags.
            String label = (rowIdx <= 9) ? t.name() + "   (" + cmdPrefix + rowIdx + ")" : t.name();
            CheckBox cb = new CheckBox(label);
            cb.setStyle("-fx-text-fill: " + t.color() + ";");
            // Initial state: all items have it gives checked, none gives unchecked, some gives
            // indeterminate.
            if (count == items.size()) cb.setSelected(true);
            else if (count == 0)       cb.setSelected(false);
            else                       cb.setIndeterminate(true);
            boxes.put(t.id(), cb);
            checkboxPane.getChildren().add(cb);
        }
        if (boxes.isEmpty()) {
            Label empty = new Label(Messages.t("dlg.tags.none_yet_hint"));
            empty.setStyle("-fx-text-fill: -cs-text-dim;");
            checkboxPane.getChildren().add(empty);
        }

        // "Add new tag" inline row: text field + button.
        TextField newTagField = new TextField();
        newTagField.setPromptText(Messages.t("dlg.tags.new_prompt"));
        Button addBtn = new Button("Add");
        addBtn.setOnAction(ev -> _lambda$openTagsDialog$1(newTagField, store, boxes, checkboxPane, ev));
        HBox addRow = new HBox(6, newTagField, addBtn);
        HBox.setHgrow(newTagField, Priority.ALWAYS);

        VBox body = new VBox(8, scroll, addRow);
        body.setPrefWidth(360);
        body.setPadding(new Insets(14));
        dlg.getDialogPane().setContent(body);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        dlg.showAndWait().ifPresent(bt -> {
            if (bt != ButtonType.OK) return;
            // Apply: for each tag box, ADD to items where the box is checked, REMOVE from
            // items that have it where it's unchecked. Indeterminate is a no-op.
            for (Map.Entry<Integer, CheckBox> e : boxes.entrySet()) {
                int tagId = e.getKey();
                CheckBox cb = e.getValue();
                // A mixed box left untouched stays indeterminate and changes nothing. Clicking it
                // makes it determinate.
                if (cb.isIndeterminate()) continue;
                boolean wantOn = cb.isSelected();
                for (FileItem it : items) {
                    // The decision compares against the tag sets taken before the dialog opened,
                    // not the store's current state.
                    boolean hasIt = tagsPerItem.get(it).contains(tagId);
                    if (wantOn && !hasIt) store.addTagToFile(it, tagId);
                    else if (!wantOn && hasIt) store.removeTagFromFile(it, tagId);
                    refreshTagsPanel();
                }
            }
        });
    }

    /* ──────────────── Saved Filters dialog ────────────────
     * Lists every saved filter as a row; rows rebuild the list after their own changes.
     * Only a Close button. The saved filters panel is refreshed when the dialog closes. */
    private void openManageSavedFiltersDialog() {
        if (!requireGate(FeatureGate::smartCollections)) return;
        RatingsStore store = RatingsStore.get();
        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<ButtonType>());
        dlg.setTitle(Messages.t("dlg.manage_filters.title"));
        dlg.setHeaderText(Messages.t("dlg.manage_filters.header"));

        // Rebuilding the rows VBox is the simplest way to refresh; each row gets the
        // rebuild callback.
        VBox rowsBox = new VBox(4);
        // This is an anonymous class rather than a lambda so run() can pass itself, via this, to
        // each row as the rebuild callback.
        Runnable rebuild = new Runnable() {
            @Override public void run() {
                rowsBox.getChildren().clear();
                for (RatingsStore.SavedFilter f : store.allSavedFilters())
                    rowsBox.getChildren().add(buildManageFilterRow(f, this));
                if (rowsBox.getChildren().isEmpty()) {
                    Label empty = new Label(Messages.t("dlg.manage_filters.none_yet"));
                    empty.setStyle("-fx-text-fill: -cs-text-dim;");
                    rowsBox.getChildren().add(empty);
                }
            }
        };
        rebuild.run();

        ScrollPane scroll = new ScrollPane(rowsBox);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(440.0);
        // No horizontal scrollbar; rows fit the viewport width.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        VBox body = new VBox(8, scroll);
        body.setPadding(new Insets(14));
        body.setPrefWidth(960);

        DialogPane pane = dlg.getDialogPane();
        pane.setContent(body);
        pane.getButtonTypes().setAll(ButtonType.CLOSE);
        pane.setPrefWidth(980);
        pane.setMinWidth(880);
        dlg.setResizable(true);
        ThemeUtil.apply(dlg);

        dlg.showAndWait();
        // showAndWait blocks until the dialog closes, so the panel refresh happens once, after
        // closing.
        filter.refreshSavedFiltersPanel();
    }

}
