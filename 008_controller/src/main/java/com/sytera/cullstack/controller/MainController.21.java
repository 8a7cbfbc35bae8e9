/*
 * Moves files in and out of zip archives and edits per-file comments and tags, keeping ratings,
 * flags, colours, tags and comments in the shared RatingsStore. Export writes each selected file
 * plus a prompts.csv row keyed by its final entry name. Import reads that CSV back, copies entries
 * missing from the destination folder, and applies each row whose timestamp is not older than the
 * local record. Choosers and dialogs run on the JavaFX thread first; zip and file work then runs
 * on the worker pool, and results come back through Platform.runLater. csvField and parseCsvLine
 * are the matching write and read halves of the CSV format.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.Messages;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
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

/**
 * Controller for the two-pane file manager.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Cached pool of daemon threads named "fm-worker", so long zip jobs never keep the JVM alive
     * on exit and each job gets a thread without waiting for another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Folder used as the starting location of every chooser here; importCollection also compares
     * against it to decide whether the visible panes need a refresh.
     */
    private File currentLocalDir;
    private Stage primaryStage;

    /**
     * Preview-pane comment editor, the item it shows, and the text last stored for it;
     * openEditCommentDialog updates all three when it edits the same item.
     */
    private TextArea previewCommentField;
    private FileItem previewCommentItem;
    private String previewCommentLastSaved = "";

    /** Import a collection zip (exportCollection layout) — copies missing files and
     *  applies CSV ratings/colors/tags/comments. Newer-wins: never overwrites an existing file's ratings with
     *  an older CSV snapshot. */
    private void importCollection() {
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dlg.import.title"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.t("dlg.import.zip_filter"), "*.zip"));
        if (currentLocalDir != null) fc.setInitialDirectory(currentLocalDir);
        File zip = fc.showOpenDialog(primaryStage);
        if (zip == null) return;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle(Messages.t("dlg.import.dest_title"));
        if (currentLocalDir != null) dc.setInitialDirectory(currentLocalDir);
        File destDir = dc.showDialog(primaryStage);
        if (destDir == null) return;
        if (!destDir.exists() && !destDir.mkdirs()) { showError(Messages.t("error.could_not_create_dest", destDir)); return; }

        // Everything below runs off the FX thread, so UI feedback is posted back with
        // Platform.runLater; the three counters feed the final summary.
        executor.submit(() -> {
            int imported = 0, ratedApplied = 0, skippedNewer = 0;
            RatingsStore store = RatingsStore.get();
            try (ZipFile zf = new ZipFile(zip)) {
                Map<String, List<String>> rowsByFile = new HashMap<>();
                Map<String, Integer> col = new HashMap<>();
                // Without prompts.csv, col and rowsByFile stay empty, so files are still copied
                // but no ratings or tags are applied.
                ZipEntry csvE = zf.getEntry("prompts.csv");
                if (csvE != null) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(zf.getInputStream(csvE), StandardCharsets.UTF_8))) {
                        String hl = r.readLine();
                        if (hl != null) {
                            List<String> h = parseCsvLine(hl);
                            // Maps each trimmed, lower-cased header name to its column index, so
                            // header case and padding do not matter; a repeated header name keeps
                            // the last index.
                            for (int i = 0; i < h.size(); i++) col.put(h.get(i).trim().toLowerCase(), i);
                        }
                        String line;
                        while ((line = r.readLine()) != null) {
                            // A quoted field may span lines; join lines until the quotes balance.
                            while (line.chars().filter(ch -> ch == '"').count() % 2 != 0) {
                                String next = r.readLine();
                                if (next == null) break;
                                line = line + "\n" + next;
                            }
                            List<String> f = parseCsvLine(line);
                            String fn = cell(f, col, "filename");
                            // Rows with no filename cell are dropped; a duplicate filename
                            // replaces the earlier row.
                            if (fn != null && !fn.isEmpty()) rowsByFile.put(fn, f);
                        }
                    }
                }
                Map<String, Integer> tagIdByName = new HashMap<>();
                // Keys are lower-cased, so CSV tag names match existing tags regardless of case;
                // tags created later in this loop are added here so later rows reuse them.
                for (RatingsStore.Tag t : store.allTags()) tagIdByName.put(t.name().toLowerCase(), t.id());

                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // The CSV is metadata only and is never copied into the destination folder.
                    if (e.isDirectory() || "prompts.csv".equals(e.getName())) continue;
                    // Entries are flattened: "sub/0001.png" lands as destDir/0001.png.
                    String name = new File(e.getName()).getName(); // drop any subfolder prefix
                    File dest = new File(destDir, name);
                    // An existing file is never overwritten, but its ratings and tags are still
                    // considered below.
                    if (!dest.exists()) {
                        try (InputStream in = zf.getInputStream(e)) { Files.copy(in, dest.toPath()); }
                        imported++;
                    }
                    // Rows are looked up by the full entry name, which matches the filename column
                    // that exportCollection writes.
                    List<String> f = rowsByFile.get(e.getName());
                    if (f == null) continue;
                    long updated = parseLong(cell(f, col, "updated"));
                    long localUpdated = store.getUpdated(dest);
                    // Newer-wins check: if the local record has updated=200 and the CSV row has
                    // 150, the row is skipped; a local value of 0 (no record) always lets the row
                    // apply.
                    if (localUpdated > 0 && localUpdated > updated) { skippedNewer++; continue; }
                    boolean anyApplied = false;
                    // A missing or non-numeric rating throws and is ignored; zero or negative
                    // ratings are not applied, so they never clear an existing rating. The flag
                    // and colour lines work the same way, with enum names that do not match being
                    // ignored.
                    try { int rating = Integer.parseInt(nz(cell(f, col, "rating")).trim());
                          if (rating > 0) { store.setStars(dest, rating); anyApplied = true; } } catch (Exception ignored) {}
                    try { RatingsStore.Flag flag = RatingsStore.Flag.valueOf(nz(cell(f, col, "flag")).trim());
                          if (flag != RatingsStore.Flag.NONE) { store.setFlag(dest, flag); anyApplied = true; } } catch (Exception ignored) {}
                    try { RatingsStore.ColorLabel c = RatingsStore.ColorLabel.valueOf(nz(cell(f, col, "color")).trim());
                          if (c != RatingsStore.ColorLabel.NONE) { store.setColor(dest, c); anyApplied = true; } } catch (Exception ignored) {}
                    String comment = cell(f, col, "comment");
                    if (comment != null && !comment.isEmpty()) { store.setComment(dest, comment); anyApplied = true; }
                    String tagsField = cell(f, col, "tags");
                    if (tagsField != null && !tagsField.isBlank()) {
                        // Tags are separated by semicolons, as exportCollection joins them; blank
                        // pieces such as those from "a;;b" are skipped.
                        for (String tn : tagsField.split(";")) {
                            tn = tn.trim(); if (tn.isEmpty()) continue;
                            Integer tid = tagIdByName.get(tn.toLowerCase());
                            if (tid == null) {
                                // Unknown tags are created with a fixed blue colour; if creation
                                // returns null, that tag is skipped for this file.
                                RatingsStore.Tag created = store.createTag(tn, "#4a9eff");
                                if (created != null) { tid = created.id(); tagIdByName.put(tn.toLowerCase(), tid); }
                            }
                            if (tid != null) { store.addTagToFile(dest, tid); anyApplied = true; }
                        }
                    }
                    // A file counts once in the summary, however many of its fields were applied.
                    if (anyApplied) ratedApplied++;
                }
            } catch (Exception ex) {
                log.error("Import collection failed: " + ex.getMessage());
                // On any failure the job stops here, so files already copied and values already
                // stored stay in place and no summary is shown.
                Platform.runLater(() -> showError(Messages.t("import.failed", ex.getMessage())));
                return;
            }
            final int fi = imported, fr = ratedApplied, fs = skippedNewer;
            Platform.runLater(() -> {
                showInfo(Messages.t("import.summary", fi, fr, fs));
                // Panes are reloaded only when the import went into the folder currently shown.
                if (destDir.equals(currentLocalDir)) refreshBothPanes();
            });
        });
    }

    /**
     * Returns null when the column is absent from the header or the row has fewer cells, so
     * callers treat both cases as "no value".
     */
    private static String cell(List<String> f, Map<String, Integer> col, String name) {
        Integer i = col.get(name);
        return (i != null && i < f.size()) ? f.get(i) : null;
    }

    /**
     * Null, blank or unparsable input gives 0; for "updated" that means any local record with a
     * positive timestamp wins over the row.
     */
    private static long parseLong(String s) { if (s == null) return 0; try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    /**
     * Lets the parse steps call trim() without a null check; the empty string then fails enum and
     * integer parsing and is ignored.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    /** Minimal RFC-4180-ish line parser honoring double quotes and "" escapes. */
    private static List<String> parseCsvLine(String line) {
        // Splits on commas outside quotes, and "" inside quotes becomes one quote: x,"a ""b"",
        // c",y gives [x, a "b", c, y]. An empty line yields one empty field and a trailing comma
        // adds an empty last field.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQ = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQ) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else inQ = false;
                } else cur.append(c);
            } else {
                if (c == '"') inQ = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    private void exportCollection(PaneState pane) {
        // Only files from local, WebDAV, SFTP, Dropbox or OneDrive sources are exported; folders
        // are excluded.
        List<FileItem> items = pane.selected().stream()
                .filter(i -> !i.isDirectory() && (i.isLocal() || i.isWebDAV() || i.isSFTP() || i.isDropbox() || i.isOneDrive()))
                .toList();

        // Nothing exportable means no chooser is shown at all.
        if (items.isEmpty()) return;

        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dlg.export.title"));
        fc.setInitialFileName("collection.zip");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip archive", "*.zip"));
        if (currentLocalDir != null) fc.setInitialDirectory(currentLocalDir);
        File dest = fc.showSaveDialog(primaryStage);
        if (dest == null) return;

        executor.submit(() -> {
            int count = 0;
            try (ZipOutputStream zos = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(dest)))) {
                StringBuilder csv = new StringBuilder();
                // Column order here must match the order of appends in each row below; import
                // finds columns by header name, so extra columns are harmless.
                csv.append("filename,source,rating,flag,color,tags,comment,updated,seed,model,sampler,steps,cfg,size,prompt,negative\n");
                RatingsStore rs = RatingsStore.get();
                // Entry-name collision guard — two folders may each hold e.g. 0001.png; never let one overwrite the other.
                Set<String> usedNames = new HashSet<>();
                for (FileItem item : items) {
                    // Files that cannot be resolved to a local File get neither a zip entry nor a
                    // CSV row, and are not counted.
                    File src = FileResolver.resolve(item);
                    if (src == null) continue;

                    // Deduplicated names keep two folders' 0001.png apart, and the CSV row uses
                    // the same deduplicated name so import can match it.
                    String entryName = uniqueZipName(usedNames, item.getName());
                    usedNames.add(entryName);
                    ZipEntry ze = new ZipEntry(entryName);
                    zos.putNextEntry(ze);
                    Files.copy(src.toPath(), zos);
                    zos.closeEntry();
                    count++;

                    // Parse prompt metadata from the resolved file
                    PromptMetadata meta = PromptMetadata.read(src);
                    RatingsStore.Rating r = rs.get(item);
                    String tagsStr = rs.tagsForFile(item).stream().map(RatingsStore.Tag::name)
                            .collect(Collectors.joining(";"));
                    String commentStr = rs.getComment(item);
                    // Flag names and star counts are written without csvField because enum names
                    // and integers cannot contain commas, quotes or line breaks.
                    csv.append(csvField(entryName)).append(',')
                       .append(csvField(meta != null ? meta.source : "")).append(',')
                       .append(r.stars()).append(',')
                       .append(r.flag().name()).append(',')
                       .append(csvField(r.color().name())).append(',')
                       .append(csvField(tagsStr)).append(',')
                       .append(csvField(commentStr != null ? commentStr : "")).append(',')
                       .append(rs.getUpdated(item)).append(',')
                       .append(csvField(meta != null ? meta.seed : "")).append(',')
                       .append(csvField(meta != null ? meta.model : "")).append(',')
                       .append(csvField(meta != null ? meta.sampler : "")).append(',')
                       .append(csvField(meta != null ? meta.steps : "")).append(',')
                       .append(csvField(meta != null ? meta.cfg : "")).append(',')
                       .append(csvField(meta != null ? meta.size : "")).append(',')
                       .append(csvField(meta != null ? meta.prompt : "")).append(',')
                       .append(csvField(meta != null ? meta.negative : ""))
                       .append('\n');
                }
                // The CSV is built in memory and written as the last entry, after every file;
                // import looks it up by name, so its position does not matter.
                zos.putNextEntry(new ZipEntry("prompts.csv"));
                zos.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            } catch (Exception ex) {
                // A failure leaves a partial archive at dest and reports only the exception
                // message.
                Platform.runLater(() -> showError(Messages.t("error.export_failed", ex.getMessage())));
                return;
            }
            int exported = count;
            Platform.runLater(() -> showStatusMessage("Exported " + exported + " files to " + dest.getName()));
        });
    }

    /** Return a zip entry name not yet used in this archive, appending _2, _3… before the extension on collision. */
    private static String uniqueZipName(Set<String> used, String name) {
        // Does not record the name it returns; callers must add it to the set themselves or later
        // duplicates will get the same name.
        if (!used.contains(name)) return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // With "0001.png" and "0001_2.png" both taken, this returns "0001_3.png"; a name like
        // ".hidden" has no extension because of dot > 0 and becomes ".hidden_2".
        int n = 2;
        while (used.contains(base + "_" + n + ext)) n++;
        return base + "_" + n + ext;
    }

    /** Compress the selection (files and/or local folders, recursively) into one user-named zip. */
    private void compressSelectionToZip(List<FileItem> selected) {
        // Stops before any dialog when the zip-compress feature is not available.
        if (!requireGate(FeatureGate::zipCompress)) return;
        List<FileItem> items = new ArrayList<>();
        for (FileItem it : selected) {
            // Navigation and header rows in the list are not real files and are skipped.
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            items.add(it);
        }
        if (items.isEmpty()) return;

        String defaultName;
        // One item "photo.jpg" suggests "photo.zip", one folder "album" suggests "album.zip", and
        // several items suggest "archive.zip".
        if (items.size() == 1) {
            String base = items.get(0).getName();
            int d = base.lastIndexOf('.');
            if (d > 0) base = base.substring(0, d);
            defaultName = base + ".zip";
        } else {
            defaultName = "archive.zip";
        }

        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("dialog.compress.title"));
        fc.setInitialFileName(defaultName);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.t("dialog.compress.zip_filter"), "*.zip"));
        if (currentLocalDir != null) fc.setInitialDirectory(currentLocalDir);
        File dest = fc.showSaveDialog(primaryStage);
        if (dest == null) return;

        executor.submit(() -> {
            int entries = 0;
            int skippedRemote = 0;
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)))) {
                // One name set is shared by loose files and folder contents, so entry names stay
                // unique across the whole archive.
                Set<String> used = new HashSet<>();
                for (FileItem it : items) {
                    if (it.isDirectory()) {
                        // Folders can only be walked on the local disk; remote folders are counted
                        // and reported as skipped.
                        if (!it.isLocal() || it.getLocalFile() == null) { skippedRemote++; continue; }
                        entries += zipLocalDirectory(zos, it.getLocalFile(), it.getName(), used);
                        continue;
                    }
                    File src = FileResolver.resolve(it);
                    // Unresolvable files are dropped silently and, unlike remote folders, are not
                    // counted as skipped.
                    if (src == null) continue;
                    String entryName = uniqueZipName(used, it.getName());
                    used.add(entryName);
                    zos.putNextEntry(new ZipEntry(entryName));
                    Files.copy(src.toPath(), zos);
                    zos.closeEntry();
                    entries++;
                }
            } catch (Exception ex) {
                Platform.runLater(() -> showError(Messages.t("error.compress_failed", ex.getMessage())));
                return;
            }
            int e = entries;
            int sk = skippedRemote;
            Platform.runLater(() -> {
                String msg = Messages.t("status.compressed_to_zip", e, dest.getName());
                // The skipped-remote note is added to the message only when at least one folder
                // was skipped.
                if (sk > 0) msg += Messages.t("status.compress_skipped_remote", sk);
                showStatusMessage(msg);
            });
        });
    }

    /** Recursively zip a local directory under {@code rootName} in the archive. Returns files added. */
    private int zipLocalDirectory(ZipOutputStream zos, File dir, String rootName, Set<String> used) throws IOException {
        int n = 0;
        Path base = dir.toPath();
        // try-with-resources closes the walk stream, which holds open directory handles while it
        // iterates.
        try (Stream<Path> walk = Files.walk(base)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                Path p = it.next();
                // Windows separators are converted to "/", the separator zip entry names use.
                String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                // For root "album" and file sub/a.png the entry is "album/sub/a.png"; the root
                // itself gives an empty rel and just "album".
                String entryName = rootName + (rel.isEmpty() ? "" : "/" + rel);
                if (Files.isDirectory(p)) {
                    if (rel.isEmpty()) continue; // root dir itself → rootName, just a prefix
                    String dirEntry = entryName.endsWith("/") ? entryName : entryName + "/";
                    // Directory entries end in "/" and record empty subfolders; they are not
                    // deduplicated or added to the used set.
                    zos.putNextEntry(new ZipEntry(dirEntry));
                    zos.closeEntry();
                    continue;
                }
                // Only file entries go through deduplication, and only they are counted in the
                // return value.
                entryName = uniqueZipName(used, entryName);
                used.add(entryName);
                zos.putNextEntry(new ZipEntry(entryName));
                Files.copy(p, zos);
                zos.closeEntry();
                n++;
            }
        }
        return n;
    }

    private static String csvField(String val) {
        if (val == null || val.isEmpty()) return "";
        // Quoting only when needed keeps plain values unchanged; say "hi" becomes "say ""hi""",
        // which parseCsvLine turns back into the original.
        if (val.contains(",") || val.contains("\"") || val.contains("\n") || val.contains("\r")) {
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }

    // -------------------------------------------------- Comment editing --

    /** Open a modal dialog to add/edit the comment for a single item. Gated by the comments feature. */
    private void openEditCommentDialog(FileItem item) {
        // Comments are per file, so folders and the parent-navigation row are ignored before the
        // feature gate is checked.
        if (item == null || item.isDirectory() || item.isParentNav()) return;
        if (!requireGate(FeatureGate::comments)) return;
        RatingsStore rs = RatingsStore.get();
        String current = rs.getComment(item);
        // A file with no stored comment opens with an empty editor.
        if (current == null) current = "";
        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.edit_comment.title"));
        dlg.setHeaderText(item.getName());
        TextArea ta = new TextArea(current);
        ta.setPromptText(Messages.t("viewer.preview.comment_prompt"));
        ta.setWrapText(true);
        ta.setPrefColumnCount(60);
        ta.setPrefRowCount(8);
        VBox content = new VBox(ta);
        content.setPadding(new Insets(10));
        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Closing the dialog without a button yields an empty result, which is treated as Cancel,
        // so nothing is stored.
        ButtonType res = dlg.showAndWait().orElse(ButtonType.CANCEL);
        if (res != ButtonType.OK) return;
        String newText = ta.getText();
        // The text is stored as typed, so confirming an empty field stores an empty comment.
        rs.setComment(item, newText);
        // Keep preview field in sync in case the dialog's item is the active preview item.
        if (previewCommentItem == item && previewCommentField != null) {
            // Compared by identity, so the preview editor is updated only when it shows this very
            // FileItem object; setting the last-saved value too keeps the preview's copy equal to
            // what was just stored.
            previewCommentField.setText(newText == null ? "" : newText);
            previewCommentLastSaved = newText == null ? "" : newText;
        }
    }

    // -------------------------------------------------- Tag assignment -

    /** Open a modal dialog to add/remove tags on the selected items. Gated by the tags feature.
     *  Three-state checkboxes show whether a tag is on ALL / SOME / NONE of the selection.
     *  On OK, tags left indeterminate are not changed; only true changes are applied. */
    private void openTagsDialog(PaneState pane) {
        // Stops before any dialog when the tags feature is not available; the file filter below
        // matches exportCollection.
        if (!requireGate(FeatureGate::tags)) return;
        RatingsStore rs = RatingsStore.get();
        List<FileItem> items = pane.selected().stream()
                .filter(i -> !i.isDirectory() && (i.isLocal() || i.isWebDAV() || i.isSFTP() || i.isDropbox() || i.isOneDrive()))
                .toList();
        if (items.isEmpty()) return;

        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("dlg.tags.title"));
        dlg.setHeaderText(Messages.t("dlg.tags.header", items.size()));

        VBox tagBox = new VBox(4);
        tagBox.setPadding(new Insets(8));
        ScrollPane sp = new ScrollPane(tagBox);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(260);

        // Build per-item tag-id sets so we can compute ALL/SOME/NONE quickly.
        Map<FileItem, Set<Integer>> perItem = new IdentityHashMap<>();
        // Snapshot taken when the dialog opens; the OK step compares against it, so only tags
        // whose state actually differs from it are added or removed.
        for (FileItem it : items) {
            Set<Integer> ids = new HashSet<>();
            for (RatingsStore.Tag t : rs.tagsForFile(it)) ids.add(t.id());
            perItem.put(it, ids);
        }
        Map<Integer, CheckBox> checkboxes = new HashMap<>();
        // Render every known tag as a checkbox.
        for (RatingsStore.Tag t : rs.allTags()) {
            // Counts how many selected files carry this tag, to choose the checkbox state.
            int inCount = 0;
            for (FileItem it : items) if (perItem.get(it).contains(t.id())) inCount++;
            CheckBox cb = new CheckBox(t.name());
            cb.setStyle("-fx-text-fill: " + t.color() + ";");
            // With three files selected, a tag on all three starts checked, on none starts
            // unchecked, and on one or two starts indeterminate.
            if (inCount == items.size()) cb.setSelected(true);
            else if (inCount == 0) cb.setSelected(false);
            else cb.setIndeterminate(true);
            checkboxes.put(t.id(), cb);
            tagBox.getChildren().add(cb);
        }
        // With no tags defined yet, a hint replaces the empty list.
        if (checkboxes.isEmpty()) {
            Label lbl = new Label(Messages.t("dlg.tags.none_yet_hint"));
            lbl.setStyle("-fx-text-fill: #888;");
            tagBox.getChildren().add(lbl);
        }

        // Inline "add a new tag" row.
        TextField newTagField = new TextField();
        newTagField.setPromptText(Messages.t("dlg.tags.new_prompt"));
        Button addTagBtn = new Button("Add");
        addTagBtn.setOnAction(ev -> _lambda$openTagsDialog$1(newTagField, rs, checkboxes, tagBox, ev));
        HBox addRow = new HBox(6, newTagField, addTagBtn);
        HBox.setHgrow(newTagField, Priority.ALWAYS);

        VBox container = new VBox(8, sp, addRow);
        container.setPrefWidth(360);
        dlg.getDialogPane().setContent(container);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Apply changes on OK.
        dlg.showAndWait().ifPresent(btn -> {
            // Cancel or closing the dialog applies nothing.
            if (btn != ButtonType.OK) return;
            for (Map.Entry<Integer, CheckBox> e : checkboxes.entrySet()) {
                int tagId = e.getKey();
                CheckBox cb = e.getValue();
                // A tag still indeterminate on OK leaves every file's membership as it was.
                if (cb.isIndeterminate()) continue; // unchanged for this tag
                for (FileItem it : items) {
                    // A checked tag is added only to files lacking it, and an unchecked tag is
                    // removed only from files holding it, so unchanged files cause no store
                    // writes.
                    boolean wasIn = perItem.get(it).contains(tagId);
                    if (cb.isSelected() && !wasIn) rs.addTagToFile(it, tagId);
                    else if (!cb.isSelected() && wasIn) rs.removeTagFromFile(it, tagId);
                    refreshTagsPanel();
                }
            }
        });
    }

}
