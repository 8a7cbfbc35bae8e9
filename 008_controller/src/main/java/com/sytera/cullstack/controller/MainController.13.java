/*
 * Manages a two-pane file window: it builds each pane's media table, keeps table selection and
 * pane selection in step, switches between grid and table views, and handles drag-and-drop between
 * panes and to or from other applications. Dragged items are written twice, once as tab-delimited
 * text in an app-only clipboard format for drops inside the app and once as plain files for
 * external targets, with remote files first downloaded to temp files. On drop, the destination is
 * either a RemoteDest or a local File, and a requested move becomes a copy when the items cross
 * volumes. Per-pane re-entrancy flags, the active pane number and the move preference are fields
 * shared by these handlers, and pane identity is always the id 1 or 2.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.ui.MediaTableView;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main controller for the two-pane window.
 *
 * <p>Each pane has an independent source: a local folder or a remote backend.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Four daemon threads named "fm-thumb", so pending thumbnail work cannot keep the JVM running
     * at exit; every MediaTableView built by buildMediaTable shares this one pool.
     */
    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "fm-thumb");
        t.setDaemon(true);
        return t;
    });

    /**
     * Fallback drop folder for pane 1 only: destDirFor returns it when pane 1 has no usable source
     * directory.
     */
    private File currentLocalDir;

    /**
     * GRID and NAMES are drawn in the GridView; the other four modes show the TableView, differing
     * only in which columns are visible (see applyViewMode).
     */
    enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }

    /**
     * Pane ids are fixed at 1 and 2; several methods branch on ps.id and treat any id other than 1
     * as pane 2.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    // Re-entrancy guards for the two-way sync between table selection and pane selection.
    private boolean tableSelectionUpdating1;
    /**
     * Each flag is written only through setTableUpdating, so an update running in one pane never
     * blocks syncing in the other.
     */
    private boolean tableSelectionUpdating2;

    /** The active pane; only its table focus changes update the preview. */
    private int activeGridPane = 1;

    /** Whether an internal drag should move rather than copy. */
    private boolean dragWantsMove = false;

    // ── Remote drag-drop types ────────────────────────────────────────

    /** Destination for a remote drop: a backend, a profile and its source-specific path. */
    private record RemoteDest(FileItem.Source source, String profileId, String path) {

        /** Build a RemoteDest from a FileItem, or null if it's not a remote directory. */
        static RemoteDest fromItem(FileItem item) {
            // Parent-navigation rows, header rows, files and items without a resolvable path can
            // never be drop targets.
            if (item == null || item.isParentNav() || item.isHeader()) return null;
            if (!item.isDirectory()) return null;
            String p = RemoteBackends.pathOf(item);
            if (p == null) return null;
            // Only WEBDAV, SFTP, DROPBOX and ONEDRIVE directories qualify; local and mobile items
            // fall to default and give null.
            return switch (item.getSource()) {
                case WEBDAV, SFTP, DROPBOX, ONEDRIVE ->
                    new RemoteDest(item.getSource(), item.getProfileId(), stripTrailingSlash(p));
                default -> null;
            };
        }
    }

    /**
     * Custom DataFormat for drags originating inside the app.
     * Encodes FileItems as newline-separated tab-delimited records:
     *   kind \t profileId \t path \t isDirectory \t name
     */
    private static final DataFormat FM_ITEMS_FORMAT =
            new DataFormat("application/x-sytera-fileitems");

    /** Encode a list of FileItems into the FM_ITEMS_FORMAT string. */
    private static String encodeDragItems(List<FileItem> items) {
        StringBuilder sb = new StringBuilder();
        for (FileItem item : items) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            // The newline goes before every record except the first, so the string never ends with
            // a separator.
            if (sb.length() > 0) sb.append('\n');
            if (item.isLocal()) {
                String path = item.getLocalFile() == null ? "" : item.getLocalFile().getAbsolutePath();
                // Local records leave the profile field empty so they still have five fields, e.g.
                // "LOCAL\t\t/photos/a.jpg\tfalse\ta.jpg". An item matching no branch below still
                // leaves its separator, producing an empty line that decodeDragItems skips.
                sb.append("LOCAL\t\t").append(path).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isWebDAV()) {
                sb.append("WEBDAV\t").append(item.getProfileId()).append('\t')
                  .append(item.getWebdavPath()).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isSFTP()) {
                sb.append("SFTP\t").append(item.getProfileId()).append('\t')
                  .append(item.getSftpPath()).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isDropbox()) {
                sb.append("DROPBOX\t").append(item.getProfileId()).append('\t')
                  .append(item.getDropboxPath()).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isOneDrive()) {
                sb.append("ONEDRIVE\t").append(item.getProfileId()).append('\t')
                  .append(item.getOneDrivePath()).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            } else if (item.isMobile()) {
                sb.append("MOBILE\t").append(item.getProfileId()).append('\t')
                  .append(item.getMobilePath()).append('\t')
                  .append(item.isDirectory()).append('\t').append(item.getName());
            }
        }
        return sb.toString();
    }

    /** Decode the FM_ITEMS_FORMAT string back into FileItems. */
    private static List<FileItem> decodeDragItems(String data) {
        List<FileItem> out = new ArrayList<>();
        if (data == null || data.isEmpty()) return out;
        // The -1 limit keeps trailing empty fields, so a record whose name is empty still splits
        // into five fields instead of four.
        for (String line : data.split("\n", -1)) {
            String[] f = line.split("\t", -1);
            // Blank or truncated lines are skipped silently rather than failing the whole drop.
            if (f.length < 5) continue;
            String kind = f[0], profileId = f[1], path = f[2];
            // Any value other than the exact text "true" decodes as a file.
            boolean isDir = "true".equals(f[3]);
            String name = f[4];
            // The switch has no default, so an unknown kind adds nothing.
            switch (kind) {
                // Local records are rebuilt from the path alone; the encoded directory flag and
                // name are not used, and an empty path adds nothing.
                case "LOCAL" -> { if (!path.isEmpty()) out.add(FileItem.ofLocal(new File(path))); }
                case "WEBDAV" -> out.add(FileItem.ofWebDAV(name, path, isDir, profileId));
                case "SFTP" -> out.add(FileItem.ofSFTP(name, path, isDir, profileId));
                case "DROPBOX" -> out.add(FileItem.ofDropbox(name, path, isDir, profileId));
                case "ONEDRIVE" -> out.add(FileItem.ofOneDrive(name, path, isDir, profileId));
                case "MOBILE" -> out.add(FileItem.ofMobile(name, path, isDir, profileId));
            }
        }
        return out;
    }

    /** Extract dragged items from a Dragboard — prefers our custom format, falls back to files. */
    private static List<FileItem> dragboardItems(Dragboard db) {
        // The app-internal format wins because it keeps remote items; a missing, non-String or
        // empty payload falls through to the plain file list.
        if (db.getContent(FM_ITEMS_FORMAT) instanceof String s && !s.isEmpty()) {
            return decodeDragItems(s);
        }
        if (db.hasFiles()) {
            List<FileItem> out = new ArrayList<>();
            for (File f : db.getFiles()) out.add(FileItem.ofLocal(f));
            return out;
        }
        // Returns an immutable empty list, so callers must not add to the result.
        return List.of();
    }

    /**
     * Stage a drag payload onto the ClipboardContent:
     *  - the app-internal {@link #FM_ITEMS_FORMAT} list,
     *  - any local files verbatim,
     *  - remote files staged as local temp files (via {@link #downloadOne}) so the drag reaches
     *    external targets.
     * Temp files are marked for {@link File#deleteOnExit} so they don't accumulate.
     */
    private void writeDragItems(ClipboardContent cc, List<FileItem> items) {
        // The internal format is always put, even if every item was filtered out and the string is
        // empty.
        cc.put(FM_ITEMS_FORMAT, encodeDragItems(items));
        List<File> extra = new ArrayList<>();

        // Partition first so we can enforce the bounds before any I/O.
        List<FileItem> remotePending = new ArrayList<>();
        List<FileItem> localFiles    = new ArrayList<>();
        // Local items need a non-null file; remote directories are never staged, and only remote
        // files are downloaded.
        for (FileItem item : items) {
            if (item == null || item.isParentNav() || item.isHeader()) continue;
            if (item.isLocal() && item.getLocalFile() != null) {
                localFiles.add(item);
            } else if (item.isRemote() && !item.isDirectory()) {
                remotePending.add(item);
            }
        }
        long totalSize = 0L;
        // Negative sizes count as zero, so an unknown size never lowers the total.
        for (FileItem item : remotePending) totalSize += Math.max(0L, item.getSize());

        // Remote files are staged only for ≤25 files AND ≤250 MB total; beyond that the
        // log points the user to Copy To.
        boolean withinBounds = remotePending.size() <= 25 && totalSize <= 250L * 1024 * 1024;

        if (!remotePending.isEmpty() && withinBounds) {
            try {
                // A fresh directory per drag keeps same-named files from different drags apart.
                Path tmp = Files.createTempDirectory("cullstack-drag-").toAbsolutePath().normalize();
                // File.deleteOnExit removes entries in reverse order of registration, so
                // registering the directory before its files lets the files go first and the
                // then-empty directory be deleted.
                tmp.toFile().deleteOnExit();
                for (FileItem item : remotePending) {
                    try {
                        Path target = tmp.resolve(item.getName()).normalize();
                        // A name such as "../x" normalizes outside the staging directory and "."
                        // normalizes to the directory itself; both are skipped instead of written.
                        if (!target.startsWith(tmp) || target.equals(tmp)) {
                            log.warn("drag-stage skipped for " + item.getName() + ": name resolves outside staging dir");
                            continue;
                        }
                        File out = target.toFile();
                        downloadOne(item, out);
                        // After downloadOne, only a target that exists as a regular file is handed
                        // to the drag.
                        if (out.isFile()) {
                            out.deleteOnExit();
                            extra.add(out);
                        }
                    } catch (Exception ex) {
                        // A failure for one item is logged and the loop goes on to stage the
                        // others.
                        log.error("drag-stage failed for " + item.getName() + ": " + ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                log.error("drag-stage temp dir failed: " + ex.getMessage());
            }
        } else if (!remotePending.isEmpty()) {
            // The megabyte figure uses integer division, so 300,000,000 bytes is reported as 286
            // MB.
            log.warn("drag-stage skipped: " + remotePending.size() + " remote files (~"
                    + (totalSize / (1024*1024)) + " MB) exceeds drag-to-Finder bounds — use Copy To");
        }

        if (!localFiles.isEmpty() || !extra.isEmpty()) {
            // Local files are inserted ahead of the staged downloads so they come first in the
            // file list.
            extra.addAll(0, localFiles.stream().map(FileItem::getLocalFile).toList());
            cc.putFiles(extra);
        }
    }

    /**
     * Compute the drop destination for a pane. Remote panes get a {@link RemoteDest}
     * pointing at the current remote path; other panes get a local {@link File} (or null).
     */
    private Object resolveDropDest(PaneState ps) {
        // The result is either a RemoteDest or a File (possibly null), so callers must test its
        // type. Pane 1 needs only a profile id; pane 2 needs both a remote type and a profile id.
        if (ps.id == 1 && pane1.remoteProfileId != null) {
            FileItem.Source src = RemoteBackends.sourceOf(pane1.remoteType);
            if (src != null) return new RemoteDest(src, pane1.remoteProfileId, stripTrailingSlash(pane1.remotePath));
        } else if (ps.id == 2 && pane2.remoteType != null && pane2.remoteProfileId != null) {
            FileItem.Source src = RemoteBackends.sourceOf(pane2.remoteType);
            if (src != null) {
                // Pane 2 uses the root path "/" when no remote path is set.
                String path = pane2.remotePath != null ? pane2.remotePath : "/";
                return new RemoteDest(src, pane2.remoteProfileId, stripTrailingSlash(path));
            }
        }
        // Reached when the pane is local or its remote type maps to no source.
        return destDirFor(ps);
    }

    private void installGridDragDrop(PaneState ps) {
        GridView<FileItem> grid = ps.grid();
        // Does nothing until the pane's grid has been created.
        if (grid == null) return;

        grid.setOnDragOver(e -> onGridDragOver(ps, e));
        grid.setOnDragDropped(e -> onGridDragDropped(ps, e));
    }

    /** Maps stable filter/sort keys to localized labels. */
    private static String filterLabel(String item) {
        // The stable English keys stay as the control values; only their displayed text is
        // localized. Null stays null.
        if (item == null) return null;
        return switch (item) {
            case "Any" -> Messages.t("filter.any");
            case "All" -> Messages.t("filter.all");
            case "Pick" -> Messages.t("flag.pick");
            case "Reject" -> Messages.t("flag.reject");
            case "Unflagged" -> Messages.t("flag.unflagged");
            case "None" -> Messages.t("color.none");
            case "Red" -> Messages.t("color.red");
            case "Orange" -> Messages.t("color.orange");
            case "Yellow" -> Messages.t("color.yellow");
            case "Green" -> Messages.t("color.green");
            case "Blue" -> Messages.t("color.blue");
            case "Purple" -> Messages.t("color.purple");
            case "Pink" -> Messages.t("color.pink");
            case "Name" -> Messages.t("sort.name");
            case "Modified" -> Messages.t("sort.date_modified");
            case "Created" -> Messages.t("sort.date_created");
            case "Size" -> Messages.t("sort.size");
            case "Rating" -> Messages.t("sort.rating");
            case "Flag" -> Messages.t("sort.flag");
            case "Manual" -> Messages.t("sort.manual");
            // Keys without a translation, such as user-defined values, are shown as they are.
            default -> item;
        };
    }

    private static javafx.util.StringConverter<String> filterBarConverter() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(String item) { return filterLabel(item); }
            // fromString returns null, so this converter serves display only and cannot parse
            // typed text.
            @Override public String fromString(String s) { return null; }
        };
    }

    private static javafx.util.StringConverter<String> anyFilterConverter() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(String item) {
                // Only "Any" is translated; every other value is displayed verbatim.
                return "Any".equals(item) ? Messages.t("filter.any") : item;
            }
            @Override public String fromString(String s) { return null; }
        };
    }

    private static String swatchHexFor(String item) {
        if (item == null) return null;
        return switch (item) {
            case "Red" -> RatingsStore.ColorLabel.RED.swatchHex();
            case "Orange" -> RatingsStore.ColorLabel.ORANGE.swatchHex();
            case "Yellow" -> RatingsStore.ColorLabel.YELLOW.swatchHex();
            case "Green" -> RatingsStore.ColorLabel.GREEN.swatchHex();
            case "Blue" -> RatingsStore.ColorLabel.BLUE.swatchHex();
            case "Purple" -> RatingsStore.ColorLabel.PURPLE.swatchHex();
            case "Pink" -> RatingsStore.ColorLabel.PINK.swatchHex();
            case "None" -> RatingsStore.ColorLabel.NONE.swatchHex();
            // Keys that are not colours, such as "Pick" or "Name", give null.
            default -> null;
        };
    }

    /**
     * True when any item lies on a different file store than {@code destDir}, so a move there
     * cannot be a plain rename. Non-local items always count as cross-volume. Returns false when
     * the destination's file store cannot be determined.
     */
    private static boolean isCrossVolumeMove(List<FileItem> items, File destDir) {
        // Missing items or no destination means no cross-volume case.
        if (items == null || items.isEmpty() || destDir == null) return false;
        java.nio.file.FileStore destFs;
        // If the destination's store cannot be read, the method answers false, leaving a move
        // unchanged.
        try { destFs = Files.getFileStore(destDir.toPath()); }
        catch (Exception e) { return false; }
        for (FileItem item : items) {
            if (item == null) continue;
            // The first remote item ends the scan, since a remote source is never on the
            // destination's store.
            if (!item.isLocal()) return true; // non-local source -> cross-volume
            File f = item.getLocalFile();
            if (f == null) continue;
            try {
                // An item whose store cannot be read is treated as same-volume, and the scan
                // continues.
                if (!Files.getFileStore(f.toPath()).equals(destFs)) return true;
            } catch (Exception ignore) {}
        }
        return false;
    }

    private File destDirFor(PaneState ps) {
        File d = ps.getSourceDir();
        // The pane's own source folder is used only if it is an existing directory; otherwise pane
        // 1 falls back to currentLocalDir and pane 2 gets null.
        return (d != null && d.isDirectory()) ? d
                : ps.id == 1 ? currentLocalDir : null;
    }

    private TableView<FileItem> buildMediaTable(PaneState ps) {
        // The table is backed by the pane's sorted list, so row indexes below are positions in
        // that list.
        MediaTableView mediaTableView = new MediaTableView(ps.sorted(), thumbExecutor);
        TableView<FileItem> t = mediaTableView.getTable();
        mediaTableView.setRenameHandler(this::renameFromTableEdit);

        // Hide Detail-only columns; hide the whole table initially
        for (TableColumn<?, ?> col : t.getColumns()) {
            // Columns tagged "detailOnly" start hidden; applyViewMode shows them in DETAIL mode.
            if (Boolean.TRUE.equals(col.getProperties().get("detailOnly")))
                col.setVisible(false);
        }
        // Hidden and unmanaged so it takes no layout space until applyViewMode picks a table mode.
        t.setVisible(false);
        t.setManaged(false);

        // Selection sync → pane state
        t.getSelectionModel().getSelectedItems().addListener(
                (javafx.collections.ListChangeListener<FileItem>) c -> {
                    // The flag is set while the pane-to-table listener below is changing the
                    // table, so those changes are not echoed back.
                    if (isTableUpdating(ps)) return;
                    setTableUpdating(ps, true);
                    try {
                        // Copied first because the live selected-items list may change while the
                        // pane list is rewritten.
                        List<FileItem> sel = new ArrayList<>(t.getSelectionModel().getSelectedItems());
                        // Skipping an unchanged set avoids clearing and refilling ps.selected(),
                        // which would fire its listeners for nothing.
                        if (!sameContents(ps.selected(), sel)) {
                            ps.selected().clear();
                            ps.selected().addAll(sel);
                        }

                        FileItem focused = t.getFocusModel() == null
                                ? null
                                : t.getFocusModel().getFocusedItem();

                        // The focused row becomes the last selection; only the active pane
                        // updates the preview.
                        if (focused != null) {
                            ps.setLastSelection(focused);
                            // Stores -1 if the focused item is not in the sorted list.
                            ps.setLastSelectionIndex(ps.sorted().indexOf(focused));
                            // The inactive pane records its selection without replacing the
                            // preview.
                            if (ps.id == activeGridPane) showPreview(focused);
                        }
                    } finally {
                        // The finally block resets the flag even when an exception or early exit
                        // occurs, so syncing cannot stay blocked.
                        setTableUpdating(ps, false);
                    }
                });

        // Pane state → table selection sync
        ps.selected().addListener((javafx.collections.ListChangeListener<FileItem>) c -> {
            if (isTableUpdating(ps)) return;
            setTableUpdating(ps, true);
            try {
                TableView.TableViewSelectionModel<FileItem> sm = t.getSelectionModel();
                List<FileItem> desired = new ArrayList<>(ps.selected());
                // This early return still passes through finally, which clears the flag.
                if (sameContents(desired, new ArrayList<>(sm.getSelectedItems()))) return;
                sm.clearSelection();
                for (FileItem item : desired) {
                    // Items absent from the sorted list, for instance filtered out, get no row and
                    // are left unselected.
                    int row = ps.sorted().indexOf(item);
                    if (row >= 0) sm.select(row);
                }
            } finally {
                setTableUpdating(ps, false);
            }
        });

        // Re-render rows when ratings change.
        RatingsStore.get().addChangeListener(path -> Platform.runLater(t::refresh));

        // Rows, drag handling and keys all receive this pane's state, so each table acts only on
        // its own pane.
        t.setRowFactory(tv -> createMediaTableRow(ps, tv));
        t.setOnDragOver(e -> onMediaTableDragOver(ps, e));
        t.setOnDragDropped(e -> onMediaTableDragDropped(ps, e));
        t.setOnKeyPressed(e -> onMediaTableKeyPressed(ps, e));

        installEmptyAreaMenu(t, ps);
        return t;
    }

    private boolean isTableUpdating(PaneState ps) {
        // Any id other than 1 reads pane 2's flag.
        return ps.id == 1 ? tableSelectionUpdating1 : tableSelectionUpdating2;
    }

    private void setTableUpdating(PaneState ps, boolean value) {
        if (ps.id == 1) tableSelectionUpdating1 = value;
        else tableSelectionUpdating2 = value;
    }

    /**
     * Does the current event resolve as a copy? Internal drags copy unless a move was requested;
     * external drags copy unless the transfer mode is MOVE.
     */
    private boolean dropShouldCopy(DragEvent e) {
        // Presence of the internal format marks a drag started inside the app, where the stored
        // move preference decides.
        if (e.getDragboard().hasContent(FM_ITEMS_FORMAT)) return !dragWantsMove;
        // External drags copy unless the system reports a MOVE transfer.
        return e.getTransferMode() != TransferMode.MOVE;
    }

    /**
     * Copy-vs-move resolution as in {@link #dropShouldCopy}, except that a move of the given
     * items into {@code destDir} across volumes becomes a copy.
     */
    private boolean dropCopyFlag(DragEvent e, List<FileItem> items, File destDir) {
        boolean copy = dropShouldCopy(e);
        // Example: moving photos from a removable volume into a folder on the system disk becomes
        // a copy, because the files lie on a different store than the destination.
        if (!copy && destDir != null && isCrossVolumeMove(items, destDir)) copy = true;
        return copy;
    }

    private static boolean sameContents(Collection<FileItem> left, Collection<FileItem> right) {
        // The size check plus set equality ignore order: [a, b] equals [b, a]. Duplicates can
        // still compare equal, e.g. [a, a, b] and [a, b, b] both have size 3 and the set {a, b}.
        if (left.size() != right.size()) return false;
        return new LinkedHashSet<>(left).equals(new LinkedHashSet<>(right));
    }

    // ── View mode switching ───────────────────────────────────────────

    private void applyViewMode(PaneState ps) {
        TableView<FileItem> tbl = ps.table();
        GridView<FileItem> grd  = ps.grid();
        if (tbl == null || grd == null) return;

        var mode = ps.getViewMode();
        // Only GRID and NAMES use the grid; the other four modes show the table.
        boolean isGrid = (mode == PaneViewMode.GRID || mode == PaneViewMode.NAMES);

        // Show either the grid or the table.
        grd.setVisible(isGrid);
        grd.setManaged(isGrid);
        tbl.setVisible(!isGrid);
        tbl.setManaged(!isGrid);

        if (mode == PaneViewMode.NAMES) {
            grd.setCellFactory(g -> createNameCell(ps, g));
            grd.setCellHeight(20);
            grd.setHorizontalCellSpacing(0);
            grd.setVerticalCellSpacing(0);
            // Set one-column-per-row so rows stack vertically and scroll
            grd.cellWidthProperty().unbind();
            // Cell width tracks the grid width minus 20, so one cell fills each row: an 800-pixel
            // grid gets 780-pixel cells.
            grd.cellWidthProperty().bind(grd.widthProperty().subtract(20));
        } else if (mode == PaneViewMode.GRID) {
            grd.setCellFactory(g -> createMediaCell(ps, g));
            // The binding from NAMES mode must be removed first, since setting a bound JavaFX
            // property throws.
            grd.cellWidthProperty().unbind();
            // Width and height both use the preferred thumbnail size, so grid cells are square.
            int size = AppPreferences.getThumbnailSize();
            grd.setCellWidth(size);
            grd.setCellHeight(size);
            grd.setHorizontalCellSpacing(10);
            grd.setVerticalCellSpacing(10);
        }

        // Column visibility for table mode
        if (mode == PaneViewMode.CUSTOM) {
            // CUSTOM shows only columns whose id is in the saved set for this pane.
            Set<String> keep = AppPreferences.getPaneColumns(ps.id);
            for (TableColumn<?, ?> col : tbl.getColumns()) {
                String id = col.getId();
                // A column without an id is always hidden in CUSTOM mode.
                col.setVisible(id != null && keep.contains(id));
            }
        } else if (!isGrid) {
            // LIST therefore shows thumbnails but no detail columns, TEXT shows neither, and
            // DETAIL shows both.
            boolean showDetail = (mode == PaneViewMode.DETAIL);
            boolean showThumb  = (mode != PaneViewMode.TEXT);
            for (TableColumn<?, ?> col : tbl.getColumns()) {
                if (Boolean.TRUE.equals(col.getProperties().get("detailOnly")))
                    col.setVisible(showDetail);
                else if (Boolean.TRUE.equals(col.getProperties().get("thumbnailCol")))
                    col.setVisible(showThumb);
                else
                    col.setVisible(true);
            }
        }

        // Give the table focus once the switch has been applied.
        if (!isGrid) Platform.runLater(tbl::requestFocus);
    }

    // ── Key handling ───────────────────────────────────────────────────

    private void installGridKeyHandlers(PaneState ps) {
        GridView<FileItem> grid = ps.grid();
        // Does nothing if the pane's grid has not been built.
        if (grid == null) return;
        grid.setOnKeyPressed(e -> onGridKeyPressed(ps, e));
    }
}
