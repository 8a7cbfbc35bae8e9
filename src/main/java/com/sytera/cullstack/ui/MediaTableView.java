/*
 * Builds the JavaFX table that lists a folder's FileItem rows in thirteen columns and keeps every
 * slow lookup off the FX thread. The thumbnail, resolution and AI-metadata cells each start
 * background work on update and keep a per-cell generation counter, so a result is applied only if
 * the cell still shows the row it was started for. Rating, flag, tags and comment come from the
 * RatingsStore singleton when a cell value is built, so they reflect the store's current state
 * after table.refresh(). Renaming is a two-step handshake: beginNameEdit puts a one-shot flag in
 * the table's properties, and NameCell.startEdit consumes it, so clicks alone never open the
 * editor. Committed names go to the rename handler, and resolution strings are cached statically
 * by path and modification time.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;

/**
 * Table view of a folder's contents. Thumbnail and metadata cells load
 * lazily off the FX thread; thumbnails use the shared executor.
 */
public final class MediaTableView {

    /**
     * Shared formatter for the Modified column: minute precision with a 24-hour clock, in the
     * default time zone.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Created once in the constructor and handed out through getTable(); every column is added to
     * it by buildColumns.
     */
    private final TableView<FileItem> table;
    /**
     * Executor for thumbnail loads only; the resolution and prompt-metadata cells start their own
     * daemon threads instead.
     */
    private final ExecutorService thumbExecutor;
    /**
     * Null until setRenameHandler is called; with no handler, a committed name edit only refreshes
     * the table.
     */
    private BiConsumer<FileItem, String> renameHandler;
    /** A name edit is started only when explicitly requested (F2 / rename action). */
    private static final String EXPLICIT_EDIT = "cullstack.explicitEdit";
    /**
     * Set by buildColumns; beginNameEdit returns early while it is null, so no edit can start
     * before the columns exist.
     */
    private TableColumn<FileItem, String> nameColumn;
    // All columns, in their canonical order.
    public static final List<ColumnSpec> ALL_COLUMNS = List.of(
            new ColumnSpec("thumb", Messages.t("column.thumbnail")),
            new ColumnSpec("name", Messages.t("column.name")),
            new ColumnSpec("size", Messages.t("column.size")),
            new ColumnSpec("resolution", Messages.t("column.resolution")),
            new ColumnSpec("rating", Messages.t("column.rating")),
            new ColumnSpec("flag", Messages.t("column.flag")),
            new ColumnSpec("tags", Messages.t("column.tags")),
            new ColumnSpec("prompt", Messages.t("column.prompt")),
            new ColumnSpec("seed", Messages.t("column.seed")),
            new ColumnSpec("model", Messages.t("column.model")),
            new ColumnSpec("source", Messages.t("column.source")),
            new ColumnSpec("comment", Messages.t("column.comment")),
            new ColumnSpec("modified", Messages.t("column.modified")));

    /**
     * The executor is stored before buildColumns runs, and buildColumns needs the table to exist
     * because it adds the columns to it.
     */
    public MediaTableView(ObservableList<FileItem> items, ExecutorService thumbExecutor) {
        this.thumbExecutor = thumbExecutor;
        this.table = new TableView<>(items);
        // With multiple selection, getSelectedIndex in beginNameEdit returns the most recently
        // selected row, so F2 renames that row only.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Built-in per-column Show/Hide menu.
        table.setTableMenuButtonVisible(true);
        // The table must be able to take focus, or the F2 filter below never receives key presses.
        table.setFocusTraversable(true);
        // No "no content in table" text on empty views.
        table.setPlaceholder(new javafx.scene.control.Label(""));
        // Flat surface: background matches the panel so the list sits flush.
        table.setStyle("-fx-background-color: -cs-bg-panel;");
        // Name cell editing is enabled and commits a rename. Editing starts only
        // through the explicit-edit guard in the cells' startEdit().
        table.setEditable(true);
        // Must run before the F2 filter can fire, since beginNameEdit needs nameColumn.
        buildColumns();

        /* F2 opens rename editing. */
        table.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            // Event filters run in the capture phase, before the table's own key handling;
            // consuming the event keeps F2 from reaching the default handlers.
            if (e.getCode() == javafx.scene.input.KeyCode.F2) {
                beginNameEdit();
                e.consume();
            }
        });
    }

    /**
     * Returns the live table, not a copy, for placing in a layout.
     */
    public TableView<FileItem> getTable() {
        return table;
    }

    /** Open inline editing on the selected row's Name cell. */
    public void beginNameEdit() {
        // getSelectedIndex is -1 when no row is selected, which the guard below treats as nothing
        // to edit.
        int idx = table.getSelectionModel().getSelectedIndex();
        if (idx < 0 || nameColumn == null) return;
        // Sets the one-shot flag before table.edit, because table.edit makes the cell call
        // startEdit and NameCell.startEdit removes the flag and refuses to edit without it. If no
        // cell consumes the flag, CommentCell.startEdit clears it on the next comment edit.
        table.getProperties().put(EXPLICIT_EDIT, Boolean.TRUE);
        table.edit(idx, nameColumn);
    }

    /** Where committed name edits get persisted. */
    public void setRenameHandler(BiConsumer<com.sytera.cullstack.model.FileItem, String> handler) {
        // The handler receives the row's item and the new name, already trimmed and known to
        // differ from the current one.
        this.renameHandler = handler;
    }

    /**
     * Configures each column, then adds all thirteen at the end in one fixed order, which becomes
     * the initial on-screen order.
     */
    private void buildColumns() {
        /* The thumbnail column carries ONLY the image (its header is empty); the
         * name column shows the text in its own column. The thumbnail column has
         * a narrow width range so it never squeezes the name. */
        TableColumn<FileItem, FileItem> thumb = new TableColumn<>("");
        // Column ids match the ids in ALL_COLUMNS, which lets other code find a column by id.
        thumb.setId("thumb");
        // A minimum of 56 and a maximum of 72 around a 44-pixel image keep this column narrow, so
        // the name column takes the extra width.
        thumb.setPrefWidth(56);
        thumb.setMinWidth(56);
        thumb.setMaxWidth(72);
        thumb.setSortable(false);
        // Marks the fixed-width thumbnail column.
        thumb.getProperties().put("thumbnailCol", Boolean.TRUE);
        // The cell value is the row's FileItem itself, because the thumbnail cell needs the whole
        // item, not one of its fields.
        thumb.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        // Each new cell gets the shared thumbnail executor.
        thumb.setCellFactory(c -> new ThumbnailCell(thumbExecutor));

        TableColumn<FileItem, String> name = new TableColumn<>(Messages.t("column.name"));
        name.setId("name");
        name.setPrefWidth(260);
        name.setEditable(true);
        // A fresh property holding getName() is built on each value request, so the name shown
        // after refresh() comes from the item and not from the edit.
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        name.setCellFactory(c -> new NameCell());
        nameColumn = name;
        // Commits are ignored for a missing row, the parent-navigation entry, a null value, or a
        // name that is blank or unchanged after trimming. For example, " a.png " on an item
        // already named "a.png" trims to the same name and does nothing.
        name.setOnEditCommit(event -> {
            FileItem item = event.getRowValue();
            if (item == null || item.isParentNav()) return;
            String newName = event.getNewValue();
            if (newName == null) return;
            newName = newName.trim();
            if (newName.isEmpty() || newName.equals(item.getName())) return;
            // The refresh after the handler call makes the name cells rebuild their values from
            // the items.
            if (renameHandler != null) renameHandler.accept(item, newName);
            // Don't mutate item.name here; the refresh pulls the name after the rename is applied.
            table.refresh();
        });

        // Folders and the parent entry show no size.
        TableColumn<FileItem, String> size = new TableColumn<>(Messages.t("column.size"));
        size.setId("size");
        size.setPrefWidth(90);
        size.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            if (it.isDirectory() || it.isParentNav()) return new SimpleStringProperty("");
            // A positive item size wins. Otherwise the local file's length is used, and with no
            // local file the value is 0, which humanSize shows as blank.
            long bytes = it.getSize() > 0 ? it.getSize()
                    : (it.getLocalFile() != null ? it.getLocalFile().length() : 0);
            return new SimpleStringProperty(humanSize(bytes));
        });
        // Right-aligned so the size units line up.
        size.setStyle("-fx-alignment: CENTER-RIGHT;");

        // Star rating, read live from the store.
        TableColumn<FileItem, String> rating = new TableColumn<>(Messages.t("column.rating"));
        rating.setId("rating");
        rating.setPrefWidth(80);
        // Folders and unrated files are blank. Three stars renders as "★★★☆☆": three filled marks,
        // then 5 − 3 hollow ones.
        rating.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            if (it.isDirectory()) return new SimpleStringProperty("");
            // The store is read each time the value is built, so a new rating shows after the
            // table refreshes.
            int s = com.sytera.cullstack.service.RatingsStore.get().getStars(it);
            if (s <= 0) return new SimpleStringProperty("");
            return new SimpleStringProperty("★".repeat(s) + "☆".repeat(5 - s));
        });
        rating.setStyle("-fx-text-fill: #ffd54f;");

        // Pick / Reject flag.
        TableColumn<FileItem, String> flag = new TableColumn<>(Messages.t("column.flag"));
        flag.setId("flag");
        flag.setPrefWidth(70);
        // The localized labels are looked up once; the cell below picks its colour by comparing
        // the shown text with these same strings.
        final String PICK = Messages.t("flag.pick");
        final String REJECT = Messages.t("flag.reject");
        flag.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            if (it.isDirectory()) return new SimpleStringProperty("");
            com.sytera.cullstack.service.RatingsStore.Flag f =
                    com.sytera.cullstack.service.RatingsStore.get().getFlag(it);
            return new SimpleStringProperty(f == com.sytera.cullstack.service.RatingsStore.Flag.PICK ? PICK
                    : f == com.sytera.cullstack.service.RatingsStore.Flag.REJECT ? REJECT : "");
        });
        // The style is set on every update, including the reset to "", so a recycled cell never
        // keeps the green or red of the row it showed before.
        flag.setCellFactory(tc -> new TableCell<FileItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item);
                if (PICK.equals(item)) setStyle("-fx-text-fill: #43a047; -fx-font-weight: bold;");
                else if (REJECT.equals(item)) setStyle("-fx-text-fill: #e53935; -fx-font-weight: bold;");
                else setStyle("");
            }
        });

        // Tags column shows the file's first three tags (comma-joined) plus a
        // "+N" count for the rest.
        TableColumn<FileItem, String> tagsCol = new TableColumn<>(Messages.t("column.tags"));
        tagsCol.setId("tags");
        tagsCol.setPrefWidth(160);
        // Example: tags A, B, C, D and E show as "A, B, C +2"; with one tag, just its name.
        tagsCol.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            if (it.isDirectory()) return new SimpleStringProperty("");
            java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> tags =
                    com.sytera.cullstack.service.RatingsStore.get().tagsForFile(it);
            if (tags.isEmpty()) return new SimpleStringProperty("");
            int shown = Math.min(3, tags.size());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < shown; i++) {
                if (i > 0) sb.append(", ");
                sb.append(tags.get(i).name());
            }
            if (tags.size() > shown) sb.append(" +").append(tags.size() - shown);
            return new SimpleStringProperty(sb.toString());
        });

        // Resolution (images only) — read lazily off the FX thread and cached
        // per file+mtime by readResolution, so scrolling a large folder stays
        // smooth; videos/dirs/unknown show blank.
        TableColumn<FileItem, FileItem> resCol = new TableColumn<>(Messages.t("column.resolution"));
        resCol.setId("resolution");
        resCol.setPrefWidth(110);
        // Sorting is turned off for this column.
        resCol.setSortable(false);
        resCol.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        // ResolutionCell reads the image header only on a cache miss.
        resCol.setCellFactory(c -> new ResolutionCell());
        // Right-aligned like the size column.
        resCol.setStyle("-fx-alignment: CENTER-RIGHT;");

        // AI-image metadata columns — read lazily off the FX thread from the
        // local file; blank for non-images / files without that field.
        TableColumn<FileItem, String> promptCol = buildPromptMetaColumn(Messages.t("column.prompt"),
                m -> truncate(m == null ? null : m.prompt, 120), 320);
        // The prompt extractor flattens line breaks and caps the text at 120 characters; ids are
        // set after building because buildPromptMetaColumn does not assign one.
        promptCol.setId("prompt");
        TableColumn<FileItem, String> seedCol = buildPromptMetaColumn(Messages.t("column.seed"),
                m -> m == null ? null : m.seed, 100);
        seedCol.setId("seed");
        TableColumn<FileItem, String> modelCol = buildPromptMetaColumn(Messages.t("column.model"),
                m -> m == null ? null : m.model, 140);
        modelCol.setId("model");
        TableColumn<FileItem, String> sourceCol = buildPromptMetaColumn(Messages.t("column.source"),
                m -> m == null ? null : m.source, 80);
        sourceCol.setId("source");

        // Detail comment: one short line, truncated in-cell, full text on hover.
        // Edited inline (saves on Enter/focus-out).
        TableColumn<FileItem, String> comment = new TableColumn<>(Messages.t("column.comment"));
        // The comment column shows a one-line preview and keeps the full text for its tooltip.
        comment.setId("comment");
        comment.setPrefWidth(240);
        // Same "detailOnly" marker as the metadata and modified columns.
        comment.getProperties().put("detailOnly", Boolean.TRUE);
        comment.setEditable(true);
        comment.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            if (it == null || it.isDirectory()) return new SimpleStringProperty("");
            String cmt = com.sytera.cullstack.service.RatingsStore.get().getComment(it);
            return new SimpleStringProperty(cmt == null ? "" : cmt);
        });
        comment.setCellFactory(c -> new CommentCell());
        // Writes the new comment straight to the store, saving a null value as an empty string;
        // folders and the parent entry are skipped.
        comment.setOnEditCommit(event -> {
            FileItem item = event.getRowValue();
            if (item == null || item.isDirectory() || item.isParentNav()) return;
            com.sytera.cullstack.service.RatingsStore.get()
                    .setComment(item, event.getNewValue() == null ? "" : event.getNewValue());
        });

        // Modified column: the metadata date, falling back to the local file's
        // modification time; blank when neither is known.
        TableColumn<FileItem, String> modified = new TableColumn<>(Messages.t("column.modified"));
        modified.setId("modified");
        modified.setPrefWidth(140);
        modified.getProperties().put("detailOnly", Boolean.TRUE);
        // A non-positive time from FileDates counts as unknown. The fallback is the local file's
        // lastModified, which is 0 for a missing file, so that case stays blank.
        modified.setCellValueFactory(c -> {
            FileItem it = c.getValue();
            long t = com.sytera.cullstack.service.FileDates.modified(it);
            if (t <= 0 && it.getLocalFile() != null) t = it.getLocalFile().lastModified();
            return new SimpleStringProperty(t > 0 ? DATE_FMT.format(new java.util.Date(t)) : "");
        });

        // This add order matches the order of ALL_COLUMNS.
        table.getColumns().add(thumb);
        table.getColumns().add(name);
        table.getColumns().add(size);
        table.getColumns().add(resCol);
        table.getColumns().add(rating);
        table.getColumns().add(flag);
        table.getColumns().add(tagsCol);
        table.getColumns().add(promptCol);
        table.getColumns().add(seedCol);
        table.getColumns().add(modelCol);
        table.getColumns().add(sourceCol);
        table.getColumns().add(comment);
        table.getColumns().add(modified);
    }

    /* ---- AI-image metadata columns (lazy read, FX-thread safe) ---- */

    private TableColumn<FileItem, String> buildPromptMetaColumn(String title,
                                                                java.util.function.Function<PromptMetadata, String> f,
                                                                double prefWidth) {
        // Shared builder for the prompt, seed, model and source columns, which differ only in
        // title, width and the field they extract.
        TableColumn<FileItem, String> col = new TableColumn<>(title);
        col.setPrefWidth(prefWidth);
        col.getProperties().put("detailOnly", Boolean.TRUE);
        // The value is always "", so the cell ignores its item and reads the row's FileItem to do
        // the real work.
        col.setCellValueFactory(c -> new SimpleStringProperty("")); // filled by the cell factory
        // Each cell gets the same extractor function.
        col.setCellFactory(c -> new PromptMetaCell(f));
        return col;
    }

    /**
     * Null passes through as null. Otherwise the text is trimmed and line breaks become spaces;
     * with max 120, a 200-character prompt becomes its first 119 characters plus "…", 120 in all.
     */
    private static String truncate(String s, int max) {
        if (s == null) return null;
        s = s.trim().replace('\n', ' ').replace('\r', ' ');
        if (s.length() <= max) return s;
        return s.substring(0, max - 1) + "…";
    }

    /**
     * Cell that parses the row's image metadata in the background and shows one field chosen by
     * the extractor f.
     */
    private static final class PromptMetaCell extends TableCell<FileItem, String> {
        private final java.util.function.Function<PromptMetadata, String> f;
        /**
         * Bumped on every updateItem on the FX thread; a finished task shows its text only if the
         * count still equals the value it captured.
         */
        private int gen;

        PromptMetaCell(java.util.function.Function<PromptMetadata, String> f) {
            this.f = f;
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Capturing the counter before any early return makes any pending task for the
            // previous row stale, even when this update ends up blank.
            final int g = ++gen;
            // The cell's own item is always "", so the FileItem comes from the table row.
            FileItem fi = getTableRow() == null ? null : getTableRow().getItem();
            if (empty || fi == null || fi.isDirectory() || !fi.isImage()) {
                setText("");
                return;
            }
            java.io.File local = fi.getLocalFile();
            // Only files already stored locally are parsed; remote rows stay blank until a local
            // copy exists.
            if (local == null) {          // not in the local cache yet — don't block
                setText("");
                return;
            }
            // Placeholder shown while the metadata is read.
            setText("…");
            // The Task runs PromptMetadata.read off the FX thread; Task calls its succeeded and
            // failed handlers on the FX thread, so setText there is allowed.
            javafx.concurrent.Task<String> task = new javafx.concurrent.Task<String>() {
                @Override
                protected String call() {
                    return safeExtract(com.sytera.cullstack.service.PromptMetadata.read(local));
                }
            };
            task.setOnSucceeded(ev -> {
                // Drops the result if this cell was reused for another row while the read ran.
                if (g != gen) return;          // cell was recycled for another row
                setText(task.getValue());
            });
            task.setOnFailed(ev -> {
                if (g != gen) return;
                setText("");
            });
            // One daemon thread per update that gets this far. Results are not cached here, so
            // scrolling back to a row reads the file again.
            Thread t = new Thread(task, "prompt-meta");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Passes even null metadata to f; the extractors above return null for that. Any exception
         * from f, and any null result, becomes blank text.
         */
        private String safeExtract(com.sytera.cullstack.service.PromptMetadata m) {
            try {
                String s = f.apply(m);
                return s == null ? "" : s;
            } catch (Exception e) {
                return "";
            }
        }
    }

    /* ---- Resolution (images, lazy + cached, cheap header-only read) ---- */

    private static final ConcurrentHashMap<String, String> RES_CACHE = new ConcurrentHashMap<>();

    /**
     * Shows "W × H" for local images, answering from RES_CACHE on the FX thread when possible and
     * otherwise reading the header on a new thread.
     */
    private static final class ResolutionCell extends TableCell<FileItem, FileItem> {
        /**
         * Same stale-result guard as PromptMetaCell: each update bumps it and late results check
         * it.
         */
        private int gen;

        @Override
        protected void updateItem(FileItem item, boolean empty) {
            super.updateItem(item, empty);
            final int g = ++gen;
            if (empty || item == null || item.isDirectory() || !item.isImage()) {
                setText("");
                return;
            }
            java.io.File local = item.getLocalFile();
            if (local == null) {     // not local yet — don't block, don't guess
                setText("");
                return;
            }
            // Path plus modification time, in the same format readResolution uses, so a rewritten
            // file misses the cache and is read again.
            String key = local.getAbsolutePath() + "@" + local.lastModified();
            String cached = RES_CACHE.get(key);
            if (cached != null) {
                setText(cached);
                return;
            }
            setText("…");
            // The header read runs off the FX thread; Platform.runLater brings the text back to
            // the FX thread before it is shown.
            Thread t = new Thread(() -> {
                String res = readResolution(local);
                javafx.application.Platform.runLater(() -> {
                    if (g != gen) return;   // recycled for another row
                    setText(res);
                });
            }, "img-resolution");
            t.setDaemon(true);
            t.start();
        }
    }

    /** "W × H" via ImageIO reader metadata (no full decode); cached. Best-effort. */
    private static String readResolution(java.io.File f) {
        // Returns blank, without caching, for null or non-regular files. Otherwise it uses the
        // first ImageIO reader that claims the stream and reads the first image's size from its
        // header, with no pixel decode.
        if (f == null || !f.isFile()) return "";
        String key = f.getAbsolutePath() + "@" + f.lastModified();
        String cached = RES_CACHE.get(key);
        if (cached != null) return cached;
        String res = "";
        // Any failure here, including a stream or reader that cannot be created, lands in the
        // catch below and leaves the result blank.
        try (javax.imageio.stream.ImageInputStream iis = javax.imageio.ImageIO.createImageInputStream(f)) {
            java.util.Iterator<javax.imageio.ImageReader> it = javax.imageio.ImageIO.getImageReaders(iis);
            if (it.hasNext()) {
                javax.imageio.ImageReader r = it.next();
                try {
                    r.setInput(iis);
                    // For a 1920-by-1080 image the text is "1920 × 1080".
                    res = r.getWidth(0) + " × " + r.getHeight(0);
                } finally {
                    // dispose releases the reader's resources even when reading the size throws.
                    r.dispose();
                }
            }
        } catch (Exception ignored) {
            // unreadable / unsupported -> blank
        }
        // Blank results are cached too, so an unreadable file is not retried until its
        // modification time changes.
        RES_CACHE.put(key, res);
        return res;
    }

    /* ---- Thumbnail cell ---- */

    private static final class ThumbnailCell extends TableCell<FileItem, FileItem> {
        /**
         * One ImageView and one folder label per cell, swapped in as the graphic by row type.
         */
        private final javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView();
        private final javafx.scene.control.Label folderIcon = new javafx.scene.control.Label("📁");
        private final ExecutorService exec;
        /**
         * Same generation guard as the other lazy cells; the executor task and its runLater both
         * compare against it.
         */
        private int gen;

        /**
         * Images fit a 44-pixel box with their aspect ratio kept; the folder label is sized to the
         * same box.
         */
        ThumbnailCell(ExecutorService exec) {
            this.exec = exec;
            iv.setFitWidth(44);
            iv.setFitHeight(44);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            folderIcon.setStyle("-fx-font-size: 1.55em;");
            folderIcon.setMinSize(44, 44);
            folderIcon.setPrefSize(44, 44);
            folderIcon.setAlignment(javafx.geometry.Pos.CENTER);
            setGraphic(iv);
        }

        @Override
        protected void updateItem(FileItem item, boolean empty) {
            super.updateItem(item, empty);
            // Bumping first makes any in-flight load for the previous row stale before a new one
            // starts.
            final int g = ++gen;
            if (empty || item == null) {
                iv.setImage(null);
                setGraphic(null);
                return;
            }
            // Folders show the icon and load nothing.
            if (item.isDirectory()) {
                iv.setImage(null);
                setGraphic(folderIcon);
                return;
            }
            setGraphic(iv);
            File local = item.getLocalFile();
            // A thumbnail already in memory for the local file is shown at once, with no
            // background work.
            if (local != null) {
                Image cached = ImageService.cachedThumbnail(local);
                if (cached != null) {
                    iv.setImage(cached);
                    return;
                }
            }
            // Gallery thumbs live in the dedicated cache, not downloaded originals.
            String galleryKey = (local == null && item.isRemote() && !item.isMobile() && !item.isPhotos())
                    ? ImageService.remoteThumbKey(item) : null;
            // The gallery key exists only for remote items with no local copy that are neither
            // mobile nor photos items; other items skip this cache.
            if (galleryKey != null) {
                Image cached = ImageService.cachedThumbnailByKey(galleryKey);
                if (cached != null) {
                    iv.setImage(cached);
                    return;
                }
            }
            // Clears the previous row's image so it doesn't show while the new one loads.
            iv.setImage(null);
            // Network thumbnails are gated by the user's setting; without it only
            // cached sources may be used.
            boolean rangedAllowed = ImageService.networkThumbnailAllowed(item);
            // With neither a network source nor a cached-thumbnail source allowed, the cell stays
            // empty.
            if (!rangedAllowed && !ImageService.cachedThumbnailAllowed(item)) {
                return; // no thumbnail source allowed for this item
            }
            // The load runs on the shared executor and publishes its result through
            // Platform.runLater.
            exec.submit(() -> {
                try {
                    Image img;
                    // Videos go through a chain of fallbacks; each later step runs only if the
                    // earlier ones gave no image and the cell still shows this row.
                    if (item.isVideo()) {
                        // Reuse a previously-extracted gallery frame before streaming or
                        // decoding again.
                        Image cachedVideoThumb = galleryKey != null
                                ? ImageService.loadThumbnailByKey(galleryKey) : null;
                        if (cachedVideoThumb != null) {
                            img = cachedVideoThumb;
                        } else {
                        // Lets the slower helpers check whether this cell has moved on to another
                        // row.
                        java.util.function.BooleanSupplier stale = () -> g != gen;
                        // A complete cached copy of the video, if one exists, is decoded directly.
                        java.io.File ready = com.sytera.cullstack.service.FileResolver
                                .cachedFileFor(item);
                        if (ready != null) {
                            img = ImageService.createVideoThumbnail(ready, stale);
                        } else {
                            // Preferred path: a server-generated thumbnail. Null falls
                            // through to the fallbacks below.
                            img = ImageService.serverVideoThumbnail(item, ImageService.thumbnailSize());
                            // Use a playable partial download of this video, if one exists,
                            // instead of streaming the same head again.
                            if (img == null && g == gen) {
                                // Reached only when the server gave no thumbnail and the cell
                                // still shows this row.
                                java.io.File partial = com.sytera.cullstack.service.FileResolver
                                        .playablePartialFor(item);
                                if (partial != null) {
                                    img = ImageService.videoFrameOf(partial, ImageService.thumbnailSize(), stale);
                                }
                            }
                            // Ranged fetches are used only when network thumbnails are allowed for
                            // this item.
                            if (img == null && rangedAllowed && g == gen) {
                                img = ImageService.rangedVideoThumbnail(item,
                                        ImageService.thumbnailSize(), stale);
                            }
                            // BOTH mode only: full download of videos up to 128 MB.
                            if (img == null && rangedAllowed && g == gen
                                    && com.sytera.cullstack.util.AppPreferences.getNetworkThumbnails()
                                            == com.sytera.cullstack.util.AppPreferences.NetworkThumbnails.BOTH
                                    && item.getSize() <= 128L * 1024 * 1024) {
                                // In BOTH mode, videos of at most 128 × 1024 × 1024 = 134,217,728
                                // bytes are fully resolved to a local file first; a size of 0 also
                                // passes this check.
                                java.io.File ensured = com.sytera.cullstack.service.FileResolver
                                        .resolve(item, stale);
                                if (ensured != null && g == gen) {
                                    img = ImageService.createVideoThumbnail(ensured, stale);
                                }
                            }
                        }
                        // Stops when no image was produced or the cell was recycled; a gallery key
                        // means the frame is cached for the next time this row appears.
                        if (img == null || g != gen) return;
                        if (galleryKey != null) ImageService.cacheThumbnailByKey(galleryKey, img);
                        }
                    } else {
                        // Images use the local file when there is one; otherwise
                        // ImageService.thumbnailFor produces the thumbnail from the item.
                        img = local != null
                                ? ImageService.createThumbnail(local)
                                : ImageService.thumbnailFor(item);
                        if (img == null || g != gen) return;
                    }
                    // Copied into an effectively final variable so the runLater lambda can use it.
                    final javafx.scene.image.Image fx = img;
                    javafx.application.Platform.runLater(() -> {
                        // Checked again on the FX thread, because the cell can be recycled between
                        // the background check and this runnable.
                        if (g != gen) return;
                        iv.setImage(fx);
                    });
                } catch (Throwable ignored) {
                    // must never break the grid
                }
            });
        }
    }

    /* ---- Name column cell: folders are bold and blue ---- */

    /** Plain text name cell that edits in place (when the table is editable). */
    private static final class NameCell extends TableCell<FileItem, String> {
        /**
         * Created on the first accepted startEdit and reused after that, so its listeners are
         * attached once.
         */
        private javafx.scene.control.TextField editor;
        /** Folder look: bold + accent blue. */
        private static final String FOLDER_STYLE =
                "-fx-font-weight: bold; -fx-text-fill: #0a84ff;";
        /** Selected folder rows use the blue table selection, so swap to white
         *  to stay readable. */
        private static final String FOLDER_STYLE_SELECTED =
                "-fx-font-weight: bold; -fx-text-fill: white;";

        /**
         * Without this listener a selected folder would keep blue text on the blue selection until
         * its next updateItem.
         */
        NameCell() {
            // JavaFX does NOT re-run updateItem when only the selection changes,
            // so re-style the cell the moment its selection toggles.
            selectedProperty().addListener((obs, was, isNow) -> refreshFolderStyle());
        }

        /**
         * Re-applies the folder style from the row's item and the current selection; it does
         * nothing when the row has no item.
         */
        private void refreshFolderStyle() {
            if (getTableRow() == null || getTableRow().getItem() == null) return;
            FileItem it = getTableRow().getItem();
            if (it.isDirectory()) {
                setStyle(isSelected() ? FOLDER_STYLE_SELECTED : FOLDER_STYLE);
            } else {
                setStyle("");
            }
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            // The name text arrives as the item, but folder or parent status comes from the row's
            // FileItem.
            super.updateItem(item, empty);
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setText(null);
                setGraphic(null);
                setStyle("");            // recycled cells can't leave stale color behind
                return;
            }
            FileItem it = getTableRow().getItem();
            // Folders get the blue style; everything else clears the style so a
            // previously-blue recycled cell never keeps its color.
            setStyle(it.isDirectory() ? (isSelected() ? FOLDER_STYLE_SELECTED : FOLDER_STYLE) : "");
            // The parent-navigation row shows a localized label and is not editable.
            if (it.isParentNav()) {
                setText(Messages.parentNavLabel());
                setGraphic(null);
                setEditable(false);
                return;
            }
            setEditable(true);
            // While editing, a refresh puts the text into the editor instead of the label, so the
            // editor stays on screen.
            if (isEditing()) {
                if (editor != null) {
                    editor.setText(item == null ? "" : item);
                    setText(null);
                    setGraphic(editor);
                }
            } else {
                setText(item == null ? "" : item);
                setGraphic(null);
            }
        }

        @Override
        public void startEdit() {
            // Empty cells, rows without an item, and the parent entry can never start an edit.
            if (isEmpty() || getTableRow() == null || getTableRow().getItem() == null) return;
            FileItem it = getTableRow().getItem();
            if (it.isParentNav()) return;
            // Every rename entry is explicit; selection/click never starts editing.
            if (!Boolean.TRUE.equals(getTableView().getProperties().remove(EXPLICIT_EDIT))) return;
            super.startEdit();
            if (editor == null) {
                editor = new javafx.scene.control.TextField();
                // Enter commits, which fires the column's onEditCommit handler that calls the
                // rename handler.
                editor.setOnAction(e -> commitEdit(editor.getText()));
                editor.setOnKeyPressed(e -> {
                    if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) cancelEdit();
                });
                // Losing focus while editing also commits, so clicking away keeps the typed name.
                editor.focusedProperty().addListener((obs, was, isNow) -> {
                    if (Boolean.TRUE.equals(was) && !isNow && isEditing()) commitEdit(editor.getText());
                });
            }
            editor.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(editor);
            editor.requestFocus();
            // Select only the base name, keeping the extension — unless this is
            // a folder, which selects fully.
            String text = editor.getText();
            // For "IMG_01.final.png" the last dot is at index 12, so "IMG_01.final" is selected. A
            // leading-dot name like ".env" gives index 0 and selects everything.
            int dot = it.isDirectory() ? -1 : text.lastIndexOf('.');
            if (dot > 0) editor.selectRange(0, dot); else editor.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Redraws the plain name after cancelling, because the editor would otherwise remain
            // as the graphic.
            updateItem(getItem(), false);
        }
    }

    /* ---- Detail-line cell ---- */

    /**
     * Editable Comment cell: shows a single short (truncated) line, full text
     * on hover; edits open a one-line TextField.
     */
    private static final class CommentCell extends TableCell<FileItem, String> {
        /**
         * Created on the first edit and reused, like NameCell's editor.
         */
        private javafx.scene.control.TextField editor;

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows clear the text, graphic and tooltip so a recycled cell shows nothing from
            // its last row.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
                return;
            }
            FileItem it = getTableRow().getItem();
            // Folders and the parent entry have no comment and show nothing.
            if (it.isDirectory() || it.isParentNav()) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
                return;
            }
            // While editing, refreshes go into the editor, and the tooltip is hidden so it doesn't
            // cover the field.
            if (isEditing()) {
                if (editor != null) {
                    editor.setText(item == null ? "" : item);
                    setText(null);
                    setGraphic(editor);
                    setTooltip(null);
                }
                return;
            }
            String text = item == null ? "" : item;
            // One short line: collapse breaks, truncate for display.
            String oneLine = text.replace('\n', ' ').replace('\r', ' ');
            // A 200-character comment displays as its first 119 characters plus "…"; the tooltip
            // keeps the full text with its line breaks.
            if (oneLine.length() > 120) oneLine = oneLine.substring(0, 119) + "…";
            setText(oneLine);
            setGraphic(null);
            // Full text on hover.
            if (text.isEmpty()) {
                setTooltip(null);
            } else {
                // The wrapped tooltip is capped at 480 pixels wide, so long comments wrap instead
                // of stretching across the screen.
                javafx.scene.control.Tooltip tip = new javafx.scene.control.Tooltip(text);
                tip.setWrapText(true);
                tip.setMaxWidth(480);
                setTooltip(tip);
            }
        }

        @Override
        public void startEdit() {
            // Same guards as the display path: no editing on empty rows, folders or the parent
            // entry.
            if (isEmpty() || getTableRow() == null || getTableRow().getItem() == null) return;
            FileItem it = getTableRow().getItem();
            if (it.isDirectory() || it.isParentNav()) return;
            // Comment edits open through the table's normal edit gestures; any leftover one-shot
            // EXPLICIT_EDIT flag is cleared here.
            getTableView().getProperties().remove(EXPLICIT_EDIT);
            // Unlike NameCell, no explicit flag is needed here; the table's normal edit gestures
            // open the editor.
            super.startEdit();
            if (editor == null) {
                editor = new javafx.scene.control.TextField();
                editor.setOnAction(e -> commitEdit(editor.getText()));
                editor.setOnKeyPressed(e -> {
                    if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) cancelEdit();
                });
                editor.focusedProperty().addListener((obs, was, isNow) -> {
                    if (Boolean.TRUE.equals(was) && !isNow && isEditing()) commitEdit(editor.getText());
                });
            }
            // The editor starts from the stored comment, not the truncated preview, so saving
            // keeps the full text.
            editor.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(editor);
            setTooltip(null);
            editor.requestFocus();
            // All text is selected so typing replaces the whole comment.
            editor.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Restores the truncated preview and tooltip after cancelling.
            updateItem(getItem(), false);
        }
    }

    /**
     * Uses binary units; zero or negative sizes are blank. Examples: 512 gives "512 B", 1536 gives
     * "1 KB" (integer division), 5,242,880 gives "5.0 MB" and 3 × 1024³ gives "3.00 GB". The
     * decimals follow the default locale's format.
     */
    private static String humanSize(long bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Column descriptor: stable id plus display label. */
    public record ColumnSpec(String id, String label) {}
}
