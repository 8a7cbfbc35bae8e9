package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.CreationTimes;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.LocalListing;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javafx.application.Platform;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Current local folder of pane 1. */
    File currentLocalDir;

    /** Loading spinner over pane 2's grid. */
    private ProgressIndicator gridLoadingIndicator2;
    /** Overlay shown while pane 2 connects. */
    Label pane2Connecting;
    /** Overlay for an empty pane 2, toggled by {@link #refreshEmptyOverlay}. */
    private Label pane2Empty;

    /** Per-pane state; each pane's view mode is restored from preferences. */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    /** Re-entrancy guard for the two-way table ↔ grid selection sync, per pane. */
    private boolean tableSelectionUpdating1;
    private boolean tableSelectionUpdating2;

    /** Thin accent strip above pane 2. */
    private Region secondaryActiveStrip;
    /** Relink banner shown above pane 2's content. */
    private final RelinkBanner relinkBanner2 = new RelinkBanner();
    /** Selection status line under pane 2. */
    private Label pane2SelectionStatus;

    /** Builds the per-pane table views. */
    final MediaTable mediaTable = new MediaTable(this);

    /** Shared state of the drag in progress. */
    final DragState drag = new DragState();

    /**
     * Maps a listing to grid items: hidden entries are dropped unless {@code includeHidden},
     * only folders and image/video files are kept, folders sort first and then by natural name
     * order, and file creation times are recorded.
     */
    static List<FileItem> gridItemsOf(List<LocalListing.Entry> entries, boolean includeHidden) {
        Set<String> imageExts = AppPreferences.getAllowedImageExtensionSet();
        Set<String> videoExts = AppPreferences.getAllowedVideoExtensionSet();
        List<LocalListing.Entry> sorted = new ArrayList<>(entries.size());
        for (LocalListing.Entry e : entries) {
            if (!includeHidden && e.hidden()) continue;
            if (!e.directory()
                    && !ImageService.isImageName(e.name(), imageExts)
                    && !ImageService.isVideoName(e.name(), videoExts)) continue;
            sorted.add(e);
        }
        // false sorts before true, so entries with directory() true, where the key is false, come
        // first; names then sort naturally and case-insensitively.
        sorted.sort(Comparator
                .comparing((LocalListing.Entry e) -> !e.directory())
                .thenComparing(LocalListing.Entry::name, NaturalOrder.CASE_INSENSITIVE));
        List<FileItem> items = new ArrayList<>(sorted.size());
        for (LocalListing.Entry e : sorted) {
            items.add(FileItem.ofLocal(e.file(), e.directory(), e.size(), e.modified()));
            // A creation time of zero or less is treated as unknown and not recorded.
            if (!e.directory() && e.created() > 0) {
                CreationTimes.record(e.file(), e.modified(), e.created());
            }
        }
        return items;
    }

    /**
     * Builds pane 2: grid and table stacked under the loading spinner and overlays, with the
     * accent strip and relink banner above and the selection status strip below.
     */
    private VBox buildSecondaryGridBox() {
        pane2.gridView = new GridView<>(pane2.sortedList);
        int size = AppPreferences.getThumbnailSize();
        pane2.gridView.setCellWidth(size);
        pane2.gridView.setCellHeight(size);
        pane2.gridView.setHorizontalCellSpacing(10.0);
        pane2.gridView.setVerticalCellSpacing(10.0);
        pane2.gridView.setCellFactory(g -> _lambda$buildSecondaryGridBox$0((GridView) g));
        pane2.gridView.setStyle("-fx-background-color: -cs-bg-grid;");
        pane2.gridView.setFocusTraversable(true);
        installEmptyAreaMenu(pane2.gridView, pane2);
        pane2.tableView = mediaTable.build(pane2);
        installGridDragDrop(pane2);
        installGridKeyHandlers(pane2);
        installMouseBackButton(pane2.gridView, 2);
        installMouseBackButton(pane2.tableView, 2);

        secondaryActiveStrip = new Region();
        secondaryActiveStrip.setStyle("-fx-background-color: #0a84ff;");
        secondaryActiveStrip.setPrefHeight(2.0);
        secondaryActiveStrip.setMinHeight(2.0);
        secondaryActiveStrip.setMaxHeight(2.0);

        pane2Connecting = makeConnectingOverlay();
        pane2Empty = makeConnectingOverlay();
        gridLoadingIndicator2 = new ProgressIndicator();
        gridLoadingIndicator2.setMaxSize(60.0, 60.0);
        gridLoadingIndicator2.setVisible(false);
        // The spinner lets clicks pass through to the grid below it.
        gridLoadingIndicator2.setMouseTransparent(true);

        // Later children sit on top, so the empty and connecting overlays cover the spinner, which
        // covers the grid and table.
        StackPane stack = new StackPane(pane2.gridView, pane2.tableView, gridLoadingIndicator2,
                pane2Connecting, pane2Empty);
        // The empty overlay is re-evaluated on every change to the sorted list.
        pane2.sorted().addListener(
                (javafx.collections.ListChangeListener<FileItem>) change -> refreshEmptyOverlay(pane2));
        pane2SelectionStatus = buildPaneSelectionStatusStrip();
        VBox box = new VBox(secondaryActiveStrip, relinkBanner2, stack, wrapStatusStrip(pane2SelectionStatus));
        VBox.setVgrow(stack, Priority.ALWAYS);
        // This runs after both the grid and the table are built; applyViewMode does nothing if
        // either is missing.
        applyViewMode(pane2);
        return box;
    }

    /**
     * {@link CellHost} — puts the internal drag payload on the clipboard, adds local files as
     * file entries, and stages remote files into a temp dir so they can be dropped outside the
     * app; staging is skipped when the batch exceeds 25 files or 250 MB.
     */
    @Override
    public void writeDragItems(ClipboardContent content, List<FileItem> items) {
        // Internal pane-to-pane payload — always.
        content.put(DragPayload.FORMAT, DragPayload.encode(items));

        List<File> files = new ArrayList<>();
        List<FileItem> remoteFiles = new ArrayList<>();
        for (FileItem it : items) {
            // Parent-navigation and header rows are never dragged, and remote folders are not
            // staged.
            if (it == null || it.isParentNav() || it.isHeader()) continue;
            if (it.isLocal() && it.getLocalFile() != null) {
                files.add(it.getLocalFile());
            } else if (it.isRemote() && !it.isDirectory()) {
                remoteFiles.add(it);
            }
        }

        // Stage remote files iff the whole batch fits the bounds.
        long totalBytes = 0;
        // Negative sizes count as zero, so items with an unknown size never push the batch over
        // the byte bound.
        for (FileItem r : remoteFiles) totalBytes += Math.max(0, r.getSize());
        // Staging needs both bounds: at most 25 files and at most 250L << 20 = 262,144,000 bytes
        // in total, so 26 small files or one 300 MB file are both skipped.
        boolean withinBounds = remoteFiles.size() <= 25 && totalBytes <= (250L << 20);
        if (!remoteFiles.isEmpty() && withinBounds) {
            try {
                File stage = Files.createTempDirectory("cullstack-drag-").toFile();
                // The directory is registered before its files, and deleteOnExit deletes in
                // reverse order of registration, so the files go first and the directory is empty
                // by the time it is removed.
                stage.deleteOnExit();
                for (FileItem it : remoteFiles) {
                    try {
                        File f = new File(stage, it.getName());
                        downloadOne(it, f);
                        // Only files that actually exist after the download are offered, so a
                        // failed or partial download never puts a missing path on the clipboard.
                        if (f.isFile()) {
                            f.deleteOnExit();
                            files.add(f);
                        }
                    } catch (Exception e) {
                        // A failure on one item is logged and the rest of the batch still stages.
                        log.error("drag-stage failed for " + it.getName() + ": " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                log.error("drag-stage temp dir failed: " + e.getMessage());
            }
        } else if (!remoteFiles.isEmpty()) {
            log.warn("drag-stage skipped: " + remoteFiles.size()
                    + " remote files (~" + (totalBytes / (1024 * 1024)) + " MB) exceeds drag-to-Finder bounds "
                    + "— use Copy To");
        }
        // File entries are added only when at least one local or staged file exists, so the
        // clipboard carries no empty file list.
        if (!files.isEmpty()) content.putFiles(files);
    }

    /** True when a drop would land in a trash: the trash overview, or an item inside a local or remote trash. */
    static boolean dropLandsInTrash(PaneState.VirtualView view, FileItem item) {
        if (view != null && view.kind() == PaneState.VirtualView.Kind.TRASH_OVERVIEW) return true;
        if (item == null) return false;
        if (item.isLocal()) return TrashService.isInLocalTrash(item.getLocalFile());
        if (item.isRemote()) {
            return TrashService.isRemoteTrashFilesRoot(item) || TrashService.isInRemoteTrash(item);
        }
        return false;
    }

    /**
     * The destination for a drop onto {@code state}'s pane — a local {@link File}, a
     * {@link RemoteDest}, or null. Drops that would land in a trash are refused.
     */
    Object resolveDropDest(PaneState state) {
        if (state == null) return null;
        // With a null item, only the trash-overview check applies here; the resolved folder is
        // checked separately below.
        if (dropLandsInTrash(state.virtualView, null)) return null;
        Object dest = resolveDropDestFolder(state);
        if (dest instanceof File d && TrashService.isInLocalTrash(d)) return null;
        if (dest instanceof RemoteDest rd
                && TrashService.isInRemoteTrash(rd.profileId(), rd.path())) return null;
        return dest;
    }

    /**
     * The destination folder for a drop onto {@code state}'s pane. Precedence: a Photos remote,
     * the pane's own remote, then a local directory if the pane accepts imports, else null.
     */
    private Object resolveDropDestFolder(PaneState state) {
        // A Photos remote takes precedence and uses "/" when no path is set; its path is passed on
        // without stripping a trailing slash.
        if (state.remoteType == ConnectionProfile.Type.PHOTOS && state.remoteProfileId != null) {
            return new RemoteDest(FileItem.Source.PHOTOS, state.remoteProfileId,
                    state.remotePath == null ? "/" : state.remotePath);
        }
        // Pane 1 needs only a profile id; if sourceOf has no source for its type, the drop falls
        // through to a local directory.
        if (state.id == 1 && pane1.remoteProfileId != null) {
            FileItem.Source p1Src = RemoteBackends.sourceOf(pane1.remoteType);
            if (p1Src != null) {
                return new RemoteDest(p1Src, pane1.remoteProfileId, stripTrailingSlash(pane1.remotePath));
            }
        } else if (state.id == 2 && pane2.remoteType != null && pane2.remoteProfileId != null) {
            FileItem.Source p2Src = RemoteBackends.sourceOf(pane2.remoteType);
            if (p2Src != null) {
                String path = pane2.remotePath == null ? "/" : pane2.remotePath;
                return new RemoteDest(p2Src, pane2.remoteProfileId, stripTrailingSlash(path));
            }
        }
        if (!paneAcceptsImports(state)) return null;
        return destDirFor(state);
    }

    /** Accepts drag-and-drop onto this pane's grid. */
    private void installGridDragDrop(PaneState state) {
        GridView<FileItem> view = state.grid();
        if (view == null) return;
        view.setOnDragOver(e -> _lambda$installGridDragDrop$0(state, e));
        view.setOnDragDropped(e -> _lambda$installGridDragDrop$1(state, e));
    }

    /** Localized label for a filter or sort key; unknown keys are returned as is. */
    static String filterLabel(String key) {
        if (key == null) return null;
        return switch (key) {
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
            // Keys without a translation are shown unchanged.
            default -> key;
        };
    }

    /** Display-only converter for filter bar choices. */
    static StringConverter<String> filterBarConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String key) {
                return MainController.filterLabel(key);
            }

            @Override
            public String fromString(String text) {
                // These converters only display keys; text is never parsed back into a key.
                return null;
            }
        };
    }

    /** Display-only converter that localizes "Any" and "Unrated". */
    static StringConverter<String> anyFilterConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String key) {
                if ("Any".equals(key)) return Messages.t("filter.any");
                if ("Unrated".equals(key)) return Messages.t("filter.unrated");
                return key;
            }

            @Override
            public String fromString(String text) {
                return null;
            }
        };
    }

    /** Swatch color for a color-label key, or null for unknown keys. */
    static String swatchHexFor(String key) {
        if (key == null) return null;
        return switch (key) {
            case "Red" -> RatingsStore.ColorLabel.RED.swatchHex();
            case "Orange" -> RatingsStore.ColorLabel.ORANGE.swatchHex();
            case "Yellow" -> RatingsStore.ColorLabel.YELLOW.swatchHex();
            case "Green" -> RatingsStore.ColorLabel.GREEN.swatchHex();
            case "Blue" -> RatingsStore.ColorLabel.BLUE.swatchHex();
            case "Purple" -> RatingsStore.ColorLabel.PURPLE.swatchHex();
            case "Pink" -> RatingsStore.ColorLabel.PINK.swatchHex();
            case "None" -> RatingsStore.ColorLabel.NONE.swatchHex();
            default -> null;
        };
    }

    /** The pane's source directory if it exists; otherwise pane 1 falls back to the current local folder. */
    File destDirFor(PaneState state) {
        File sourceDir = state.getSourceDir();
        if (sourceDir != null && sourceDir.isDirectory()) return sourceDir;
        // Only pane 1 has a fallback folder; pane 2 gets null when its source directory is
        // missing.
        return state.id == 1 ? currentLocalDir : null;
    }

    boolean isTableUpdating(PaneState state) {
        // Any pane id other than 1 maps to pane 2's flag.
        return state.id == 1 ? tableSelectionUpdating1 : tableSelectionUpdating2;
    }

    void setTableUpdating(PaneState state, boolean updating) {
        if (state.id == 1) {
            tableSelectionUpdating1 = updating;
        } else {
            tableSelectionUpdating2 = updating;
        }
    }

    /** Copy instead of move when the gesture asks for it or any item can't be moved from its source. */
    private boolean dropCopyFlag(DragEvent event, List<FileItem> items, File destDir) {
        boolean copy = dropShouldCopy(event);
        // Because && binds tighter than ||, Photos items force a copy only when a local
        // destination directory exists, while Google Photos and mobile items always force a copy.
        if (!copy && items.stream()
                .anyMatch(item -> item.isGooglePhotos() || item.isMobile() || item.isPhotos() && destDir != null)) {
            copy = true;
        }
        return copy;
    }

    /** Internal drags follow the drag state's move intent; external ones follow the transfer mode. */
    private boolean dropShouldCopy(DragEvent event) {
        if (event.getDragboard().hasContent(DragPayload.FORMAT)) {
            // The internal payload format marks a drag that started inside the app.
            return !drag.wantsMove();
        }
        // For external drags, any mode other than MOVE, including COPY, LINK or none, is treated
        // as a copy.
        return event.getTransferMode() != TransferMode.MOVE;
    }

    /** Mirrors the pane's selection into its table, guarded against re-entrant updates. */
    void syncTableSelection(PaneState state) {
        TableView<FileItem> table = state.table();
        if (table == null) return;
        // The flag is set before the try, so the finally clears it even on the early return when
        // the selections already match.
        setTableUpdating(state, true);
        try {
            TableView.TableViewSelectionModel<FileItem> selection = table.getSelectionModel();
            // When the table already shows the same items, it is left untouched so listeners see
            // no clear-and-reselect churn.
            if (sameContents(state.selected(), selection.getSelectedItems())) return;
            // Index by identity so equal-looking items keep their own rows.
            Map<FileItem, Integer> indexOf = new IdentityHashMap<>();
            SortedList<FileItem> sorted = state.sorted();
            for (int i = 0; i < sorted.size(); i++) {
                indexOf.put(sorted.get(i), i);
            }
            // Selected items no longer in the sorted list, for example ones removed by a filter,
            // have no index and are dropped.
            int[] indices = state.selected().stream().map(indexOf::get).filter(Objects::nonNull)
                    .mapToInt(Integer::intValue).toArray();
            selection.clearSelection();
            if (indices.length > 0) {
                // selectIndices takes the first index separately; the length check above keeps an
                // empty selection from reaching it.
                selection.selectIndices(indices[0], Arrays.copyOfRange(indices, 1, indices.length));
            }
        } finally {
            setTableUpdating(state, false);
        }
    }

    static boolean sameContents(Collection<FileItem> a, Collection<FileItem> b) {
        if (a.size() != b.size()) return false;
        // Order is ignored, and after the size check, two collections with the same length and the
        // same distinct items compare equal.
        return new LinkedHashSet<>(a).equals(new LinkedHashSet<>(b));
    }

    /** Tells every visible grid cell that display settings changed. */
    void repaintGrid(PaneState state) {
        GridView<FileItem> view = state == null ? null : state.grid();
        if (view == null) return;
        // Only the two cell types handled here are told about the change; other nodes with the
        // grid-cell class are skipped.
        for (Node node : view.lookupAll(".grid-cell")) {
            if (node instanceof MediaGridCell cell) {
                cell.settingsChanged();
            } else if (node instanceof SimpleNameGridCell cell) {
                cell.settingsChanged();
            }
        }
    }

    /** Shows the grid or the table for the pane's view mode and configures cells and columns. */
    void applyViewMode(PaneState state) {
        TableView<FileItem> table = state.table();
        GridView<FileItem> grid = state.grid();
        // Both views must exist; buildSecondaryGridBox builds the table before it calls this,
        // otherwise nothing is applied.
        if (table == null || grid == null) return;
        PaneViewMode mode = state.getViewMode();
        boolean showGrid = mode == PaneViewMode.GRID || mode == PaneViewMode.NAMES;
        boolean showTable = !showGrid;
        grid.setVisible(showGrid);
        grid.setManaged(showGrid);
        table.setVisible(showTable);
        table.setManaged(showTable);
        // The table may have been hidden while the grid selection changed, so it is brought up to
        // date before it is shown.
        if (showTable) syncTableSelection(state);

        if (mode == PaneViewMode.NAMES) {
            grid.setCellFactory(g -> _lambda$applyViewMode$0(state, g));
            grid.setCellHeight(20.0);
            grid.setHorizontalCellSpacing(0.0);
            grid.setVerticalCellSpacing(0.0);
            // One full-width row per name.
            grid.cellWidthProperty().unbind();
            // The cell width follows the grid width minus 20, so each name fills one row and
            // tracks resizes.
            grid.cellWidthProperty().bind(grid.widthProperty().subtract(20));
        } else if (mode == PaneViewMode.GRID) {
            grid.setCellFactory(g -> _lambda$applyViewMode$1(state, g));
            // The width may still be bound from NAMES mode, and setting a bound JavaFX property
            // throws, so the binding is removed before setCellWidth.
            grid.cellWidthProperty().unbind();
            int size = AppPreferences.getThumbnailSize();
            grid.setCellWidth(size);
            grid.setCellHeight(size);
            grid.setHorizontalCellSpacing(10.0);
            grid.setVerticalCellSpacing(10.0);
        }

        if (mode == PaneViewMode.CUSTOM) {
            Set<String> paneColumns = AppPreferences.getPaneColumns(state.id);
            for (TableColumn<FileItem, ?> column : table.getColumns()) {
                // In CUSTOM mode only columns whose id appears in the pane's saved set are shown,
                // and columns without an id are always hidden.
                column.setVisible(column.getId() != null && paneColumns.contains(column.getId()));
            }
        } else if (showTable) {
            boolean detail = mode == PaneViewMode.DETAIL;
            // Thumbnail columns are hidden only in TEXT mode, and detailOnly columns show only in
            // DETAIL mode; all other columns stay visible.
            boolean thumbnails = mode != PaneViewMode.TEXT;
            for (TableColumn<FileItem, ?> column : table.getColumns()) {
                if (Boolean.TRUE.equals(column.getProperties().get("detailOnly"))) {
                    column.setVisible(detail);
                } else if (Boolean.TRUE.equals(column.getProperties().get("thumbnailCol"))) {
                    column.setVisible(thumbnails);
                } else {
                    column.setVisible(true);
                }
            }
        }
        // Focus is requested later, after this event finishes, so it reaches a table that has just
        // become visible.
        if (showTable) Platform.runLater(table::requestFocus);
    }

    private void installGridPinchZoom(PaneState state) {
        GridView<FileItem> view = state.grid();
        if (view == null) return;
        view.setOnZoom(e -> _lambda$installGridPinchZoom$0(view, state, e));
    }

    private void installGridKeyHandlers(PaneState state) {
        // Pinch zoom is installed first, so it is present even when the pane has no grid.
        installGridPinchZoom(state);
        GridView<FileItem> view = state.grid();
        if (view == null) return;
        // setOnKeyPressed replaces any earlier handler, while the key-release and click handlers
        // are added alongside existing ones.
        view.setOnKeyPressed(e -> _lambda$installGridKeyHandlers$0(state, e));
        view.addEventHandler(KeyEvent.KEY_RELEASED, e -> _lambda$installGridKeyHandlers$1(state, e));
        view.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> _lambda$installGridKeyHandlers$2(view, state, e));
    }

    /** Clears the back cursor and the grid selection. */
    private void clearGridSelection(PaneState state) {
        if (state.backCursor.get() != null) {
            state.backCursor.set(null);
            state.setLastSelectionIndex(-1);
        }
        // When nothing is selected, the last-selection state is left as is.
        if (state.selected().isEmpty()) return;
        state.selected().clear();
        state.setLastSelection(null);
        state.setLastSelectionIndex(-1);
    }

    /** Quick-tag slot 1–9 for a digit key, or 0 for any other key. */
    private static int quickTagSlot(KeyCode code) {
        return switch (code) {
            case DIGIT1, NUMPAD1 -> 1;
            case DIGIT2, NUMPAD2 -> 2;
            case DIGIT3, NUMPAD3 -> 3;
            case DIGIT4, NUMPAD4 -> 4;
            case DIGIT5, NUMPAD5 -> 5;
            case DIGIT6, NUMPAD6 -> 6;
            case DIGIT7, NUMPAD7 -> 7;
            case DIGIT8, NUMPAD8 -> 8;
            case DIGIT9, NUMPAD9 -> 9;
            // 0 means the key selects no quick-tag slot.
            default -> 0;
        };
    }
}
