package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TreeItem;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    // Background pool for slow listings; daemon threads so it never keeps the app alive.
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fm-worker");
        // Worker threads are daemons, all named "fm-worker". A cached pool makes a new thread
        // whenever none is idle.
        thread.setDaemon(true);
        return thread;
    });

    // One source pane (left = pane 1, right = pane 2). The observables are still held flat here;
    // PaneState indexes them by id so both panes drive one shared set of methods.
    private final ObservableList<FileItem> thumbnailItems = FXCollections.observableArrayList();
    /**
     * The predicate starts out passing every item, and the SortedList keeps source order until a
     * comparator is set.
     */
    private final FilteredList<FileItem> filteredThumbnails = new FilteredList<>(thumbnailItems, f -> true);
    private final SortedList<FileItem> sortedThumbnails = new SortedList<>(filteredThumbnails);
    private GridView<FileItem> thumbnailGrid;
    private final ObservableList<FileItem> thumbnailItems2 = FXCollections.observableArrayList();
    private final FilteredList<FileItem> filteredThumbnails2 = new FilteredList<>(thumbnailItems2, f -> true);
    private final SortedList<FileItem> sortedThumbnails2 = new SortedList<>(filteredThumbnails2);
    private GridView<FileItem> thumbnailGrid2;
    private javafx.scene.control.ChoiceBox<String> tagFilterChoice2;

    // Per-pane state for the left (1) and right (2) panes.
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    private javafx.scene.control.TableView<FileItem> mediaTable1;
    private javafx.scene.control.TableView<FileItem> mediaTable2;

    private javafx.scene.control.ChoiceBox<String> tagFilterChoice;

    /** Sortable fields, each with the message key of its label. */
    private enum SortField {
        NAME    ("sort.name"),
        MODIFIED("sort.date_modified"),
        CREATED ("sort.date_created"),
        SIZE    ("sort.size"),
        RATING  ("sort.rating"),
        FLAG    ("sort.flag"),
        MANUAL  ("sort.manual");

        final String labelKey;
        SortField(String k) { labelKey = k; }
        /**
         * The message key is looked up on each call, not stored as text.
         */
        String label() { return Messages.t(labelKey); }
    }

    /**
     * Per-pane state: the grouped source/sort/filter/view/selection state for one of the two panes.
     * <p>
     * The heavy collections, grid, table and tag filter control stay on the controller; the
     * accessors below pick pane 1's or pane 2's by {@link #id}.
     */
    final class PaneState {
        final int id;
        /**
         * The view mode is taken from MainController.loadPaneViewMode for this id, not from a
         * fixed default as it is in TabState.
         */
        PaneState(int id) { this.id = id; this.viewMode = MainController.loadPaneViewMode(id); }

        // A pane holds several tabs, only the active one shown. {@code tabs} is the ordered list;
        // {@code activeTabIndex} points at the visible one.
        final List<TabState> tabs = new java.util.ArrayList<>();
        int activeTabIndex = 0;
        javafx.scene.layout.HBox tabStrip;

        /** Returns the active (visible) tab, or {@code null} if the index is out of range. */
        TabState activeTab() {
            // This returns null for a pane with no tabs yet, since the index starts at 0.
            return (activeTabIndex >= 0 && activeTabIndex < tabs.size()) ? tabs.get(activeTabIndex) : null;
        }

        int minRating = 0;
        /**
         * Flag, colour and date filters use "All", while the stack and AI filters use "all";
         * TabState uses the same strings, and they must match exactly.
         */
        String flagFilter = "All";
        String colorFilter = "All";
        String textFilter = "";
        String dateFilter = "All";
        long dateFrom = 0L, dateTo = 0L;
        boolean recursive = false;
        int tagFilterId = -1;
        String stackFilter = "all";
        String aiFilter = "all";
        SortField sortField = SortField.NAME;
        boolean sortAsc = true;
        // Selected items, in insertion order.
        final ObservableSet<FileItem> selection = FXCollections.observableSet(new java.util.LinkedHashSet<>());
        FileItem lastSelection;
        int lastSelectionIndex = -1;
        boolean isolate = false;
        final java.util.Set<FileItem> isolationSet = new java.util.HashSet<>();
        // Current local source folder.
        java.io.File sourceDir;
        List<FileItem> currentItems = List.of();

        PaneViewMode viewMode;

        /**
         * Any id other than 1 maps to pane 2's collections, and the same holds for every id switch
         * below.
         */
        ObservableList<FileItem> items() { return id == 1 ? thumbnailItems : thumbnailItems2; }
        FilteredList<FileItem> filtered() { return id == 1 ? filteredThumbnails : filteredThumbnails2; }
        SortedList<FileItem> sorted() { return id == 1 ? sortedThumbnails : sortedThumbnails2; }
        SortField getSortField() { return sortField; }
        void setSortField(SortField v) { sortField = v; }
        boolean getSortAsc() { return sortAsc; }
        void setSortAsc(boolean v) { sortAsc = v; }
        ObservableSet<FileItem> selected() { return selection; }
        boolean isIsolate() { return isolate; }
        void setIsolate(boolean v) { isolate = v; }
        java.util.Set<FileItem> isolationSet() { return isolationSet; }
        GridView<FileItem> grid() { return id == 1 ? thumbnailGrid : thumbnailGrid2; }
        FileItem getLastSelection() { return lastSelection; }
        void setLastSelection(FileItem v) { lastSelection = v; }
        int getLastSelectionIndex() { return lastSelectionIndex; }
        void setLastSelectionIndex(int v) { lastSelectionIndex = v; }
        java.io.File getSourceDir() { return sourceDir; }
        void setSourceDir(java.io.File v) { sourceDir = v; }
        List<FileItem> getCurrentItems() { return currentItems; }
        void setCurrentItems(List<FileItem> v) { currentItems = v; }

        int getMinRating() { return minRating; }
        void setMinRating(int v) { minRating = v; }
        String getFlagFilter() { return flagFilter; }
        void setFlagFilter(String v) { flagFilter = v; }
        String getColorFilter() { return colorFilter; }
        void setColorFilter(String v) { colorFilter = v; }
        String getTextFilter() { return textFilter; }
        void setTextFilter(String v) { textFilter = v; }
        String getDateFilter() { return dateFilter; }
        void setDateFilter(String v) { dateFilter = v; }
        long getDateFrom() { return dateFrom; }
        long getDateTo() { return dateTo; }
        void setDateRange(long from, long to) { dateFrom = from; dateTo = to; }
        boolean getRecursive() { return recursive; }
        void setRecursive(boolean v) { recursive = v; }
        int getTagFilterId() { return tagFilterId; }
        void setTagFilterId(int v) { tagFilterId = v; }
        String getStackFilter() { return stackFilter; }
        void setStackFilter(String v) { stackFilter = v; }
        String getAiFilter() { return aiFilter; }
        void setAiFilter(String v) { aiFilter = v; }
        javafx.scene.control.ChoiceBox<String> tagFilterChoice() { return id == 1 ? tagFilterChoice : tagFilterChoice2; }
        void setTagFilterChoice(javafx.scene.control.ChoiceBox<String> v) { if (id == 1) tagFilterChoice = v; else tagFilterChoice2 = v; }
        PaneViewMode getViewMode() { return viewMode; }
        void setViewMode(PaneViewMode v) { viewMode = v; }
        javafx.scene.control.TableView<FileItem> table() { return id == 1 ? mediaTable1 : mediaTable2; }

        // Remote location shown in this pane; remoteType == null means the pane is local.
        String remoteProfileId;
        ConnectionProfile.Type remoteType;
        String remotePath = "/";
    }

    /** Snapshot of one tab's location and view state. */
    private final class TabState {
        File sourceDir;
        FileItem.Source remoteSource;
        String remoteProfileId;
        String remotePath;
        int minRating;
        String flagFilter = "All";
        String colorFilter = "All";
        String textFilter = "";
        String dateFilter = "All";
        long dateFrom;
        long dateTo;
        boolean recursive;
        int tagFilterId = -1;
        String stackFilter = "all";
        String aiFilter = "all";
        PaneViewMode viewMode = PaneViewMode.GRID;

        /**
         * Both the source and the profile id must be set; a tab with only one of them is treated
         * as local.
         */
        boolean isRemote() { return remoteSource != null && remoteProfileId != null; }

        /** Tab-separated form: "R", source, profile id, path for remote tabs; "L", path for local ones;
         *  {@code null} when there is no location. */
        String serialize() {
            if (isRemote()) {
                return "R\t" + remoteSource.name() + "\t" + remoteProfileId + "\t"
                        + (remotePath == null ? "/" : remotePath);
            }
            if (sourceDir == null) return null;
            return "L\t" + sourceDir.getAbsolutePath();
        }

        void captureLocationFrom(PaneState state) {
            // The remote location is read from pane1 or pane2 chosen by the id, not from the
            // passed state; only the local folder comes from the state itself. The remote branches
            // clear sourceDir so that only one kind of location is held.
            if (state.id == 1 && pane1.remoteType != null) {
                remoteSource = RemoteBackends.sourceOf(pane1.remoteType);
                remoteProfileId = pane1.remoteProfileId;
                remotePath = pane1.remotePath;
                sourceDir = null;
            } else if (state.id == 2 && pane2.remoteType != null) {
                remoteSource = RemoteBackends.sourceOf(pane2.remoteType);
                remoteProfileId = pane2.remoteProfileId;
                remotePath = pane2.remotePath;
                sourceDir = null;
            } else {
                remoteSource = null;
                remoteProfileId = null;
                remotePath = null;
                sourceDir = state.getSourceDir();
            }
        }

        /**
         * The location is captured first, then every filter field that restoreViewState() writes
         * back, so the two methods must be kept in step.
         */
        void captureFrom(PaneState state) {
            captureLocationFrom(state);
            minRating = state.getMinRating();
            flagFilter = state.getFlagFilter();
            colorFilter = state.getColorFilter();
            textFilter = state.getTextFilter();
            dateFilter = state.getDateFilter();
            dateFrom = state.getDateFrom();
            dateTo = state.getDateTo();
            recursive = state.getRecursive();
            tagFilterId = state.getTagFilterId();
            stackFilter = state.getStackFilter();
            aiFilter = state.getAiFilter();
            viewMode = state.getViewMode();
        }

        /**
         * Only filters and view mode are written back; the location is left to the caller.
         */
        void restoreViewState(PaneState state) {
            state.setMinRating(minRating);
            state.setFlagFilter(flagFilter);
            state.setColorFilter(colorFilter);
            state.setTextFilter(textFilter);
            state.setDateFilter(dateFilter);
            state.setDateRange(dateFrom, dateTo);
            state.setRecursive(recursive);
            state.setTagFilterId(tagFilterId);
            state.setStackFilter(stackFilter);
            state.setAiFilter(aiFilter);
            state.setViewMode(viewMode);
        }

        /** Last path segment of the tab's location, falling back to the backend name or full path. */
        String label() {
            if (isRemote()) {
                // Trailing slashes are stripped first, so "/shoots/day1/" labels as "day1", and
                // the root "/" falls through to the backend name.
                String path = remotePath == null ? "" : stripTrailingSlash(remotePath);
                int slash = path.lastIndexOf('/');
                String last = slash >= 0 ? path.substring(slash + 1) : path;
                return last.isEmpty() ? RemoteBackends.backendName(remoteSource) : last;
            }
            if (sourceDir == null) return "\u2014";
            String name = sourceDir.getName();
            // File.getName() is empty for a filesystem root, so the root shows its full path
            // instead.
            return name.isEmpty() ? sourceDir.getPath() : name;
        }
    }

    /** View mode of a pane. */
    enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }

    private record IngestConfig(File watchDir, File destDir, String renameTemplate, boolean move, String creator,
            String copyright, boolean autoAdvance) {}

    /** Non-file section header item in the source tree. */
    private static final class HeaderTreeItem extends TreeItem<FileItem> {
        final String label;
        /**
         * The tree value is null, and the header text is held in label.
         */
        HeaderTreeItem(String label) { super(null); this.label = label; }
    }

    /**
     * Lazy filesystem-backed folder item — subfolders load the first time the node is expanded.
     * Hidden subfolders are skipped unless the Show Hidden preference is on.
     */
    private static final class LazyLocalTreeItem extends TreeItem<FileItem> {
        private boolean loaded = false;

        LazyLocalTreeItem(File dir) {
            super(FileItem.ofLocal(dir));
            // One level of "is there anything below?" peek so the expander
            // arrow renders even though children are loaded on demand.
            if (hasSubdirectories(dir)) {
                // The placeholder is an empty TreeItem with a null value, and it is removed by
                // ensureLoaded() or reload().
                super.getChildren().add(new TreeItem<>());
            }
            expandedProperty().addListener((obs, was, isNow) -> {
                if (isNow) ensureLoaded();
            });
        }

        private static boolean hasSubdirectories(File dir) {
            if (dir == null || !dir.isDirectory()) return false;
            File[] children = dir.listFiles(File::isDirectory);
            return children != null && children.length > 0;
        }

        private void ensureLoaded() {
            if (loaded) return;
            // Set before listing, so a null listing (unreadable or vanished folder) leaves the
            // node empty and is not retried until reload().
            loaded = true;
            super.getChildren().clear();

            File dir = getValue().getLocalFile();
            File[] subs = dir.listFiles(File::isDirectory);
            if (subs == null) return;
            java.util.Arrays.sort(subs, java.util.Comparator.comparing(File::getName,
                    com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE));
            // Skip hidden folders unless the Show Hidden preference is on.
            boolean showHidden = com.sytera.cullstack.util.AppPreferences.isShowHidden();
            // Show Hidden is read once per load, so changing it takes effect only on reload().
            for (File s : subs) {
                if (!showHidden && s.isHidden()) continue;
                super.getChildren().add(new LazyLocalTreeItem(s));
            }
        }

        /** Reset loaded state: re-check for subfolders and reload now if the node is expanded. */
        void reload() {
            loaded = false;
            super.getChildren().clear();
            if (hasSubdirectories(getValue().getLocalFile())) {
                super.getChildren().add(new TreeItem<>());
            }
            // An already expanded node fires no further expand event, so it must be reloaded here
            // or it would stay empty.
            if (isExpanded()) ensureLoaded();
        }
    }

    /** Lazy remote tree item (browse mode, any backend). On expand, lists the folder's
     *  subdirectories via the item's {@link com.sytera.cullstack.service.RemoteAdapter}. */
    private static final class LazyRemoteTreeItem extends TreeItem<FileItem> {
        private boolean loaded = false;
        private int loadGen = 0;
        private final MainController ctrl;

        LazyRemoteTreeItem(FileItem dir, MainController ctrl) {
            super(dir);
            this.ctrl = ctrl;
            expandedProperty().addListener((obs, was, isNow) -> { if (isNow) ensureLoaded(); });
            probeForSubfolders();
        }

        private void probeForSubfolders() {
            // List the folder in the background and add a placeholder child only if it has
            // subfolders, so the disclosure arrow shows without blocking the UI.
            FileItem dir = getValue();
            javafx.collections.ObservableList<TreeItem<FileItem>> kids = super.getChildren();
            ctrl.executor.submit(() -> {
                try {
                    var adapter = ctrl.adapterFor(dir);
                    if (adapter == null) return;
                    boolean has = adapter.listFiles(com.sytera.cullstack.service.RemoteBackends.pathOf(dir))
                            .stream().anyMatch(FileItem::isDirectory);
                    if (!has) return;
                    javafx.application.Platform.runLater(() -> {
                        // This check runs on the FX thread after the background listing. If the
                        // node was expanded in the meantime, or already has children, no
                        // placeholder is added, so a stale probe never lands on top of a real
                        // listing.
                        if (loaded || !kids.isEmpty()) return;
                        kids.add(new javafx.scene.control.TreeItem<>());
                    });
                } catch (Exception ignored) { /* leave as leaf */ }
            });
        }

        /**
         * Called from the expand listener; the listing runs in the background and the children
         * are added on the FX thread. Each subfolder added starts its own background probe, so
         * listing 20 subfolders queues 20 probes.
         */
        private void ensureLoaded() {
            if (loaded) return;
            loaded = true;
            super.getChildren().clear();
            FileItem dir = getValue();
            var adapter = ctrl.adapterFor(dir);
            if (adapter == null) return;   // no adapter — leaf for now
            String path = com.sytera.cullstack.service.RemoteBackends.pathOf(dir);
            // A reload() before the listing lands makes it stale.
            int gen = loadGen;
            // Remote listing can be slow — keep it off the JavaFX thread.
            ctrl.executor.submit(() -> {
                try {
                    List<FileItem> subs = adapter.listFiles(path).stream()
                            .filter(FileItem::isDirectory)
                            .filter(f -> !isBrowseHidden(f.getName()))
                            .sorted(java.util.Comparator.comparing(FileItem::getName,
                                    com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE))
                            .toList();
                    javafx.application.Platform.runLater(() -> {
                        if (gen != loadGen) return;
                        subs.forEach(f -> super.getChildren().add(new LazyRemoteTreeItem(f, ctrl)));
                    });
                } catch (Exception ex) {
                    // The loaded flag stays set after a failure, so the node stays empty until
                    // reload().
                    log.error(adapter.backendName() + " tree expand failed: " + ex.getMessage());
                }
            });
        }

        /** Reset expansion state so the next expand re-lists the path. */
        void reload() {
            loaded = false;
            loadGen++;
            super.getChildren().clear();
            // The probe is queued before ensureLoaded; if the node is expanded, ensureLoaded sets
            // the flag first, and the probe's late placeholder is then skipped.
            probeForSubfolders();
            if (isExpanded()) ensureLoaded();
        }
    }

    /** Lazy mobile-device folder node — lists its subfolders in the background on first expand. */
    private static final class LazyMobileTreeItem extends TreeItem<FileItem> {
        private boolean loaded = false;
        private final MainController ctrl;
        private final String deviceId;
        private final String path;

        LazyMobileTreeItem(String name, String deviceId, String path, MainController ctrl) {
            super(FileItem.ofMobile(name, path, true, deviceId));
            this.ctrl = ctrl;
            this.deviceId = deviceId;
            this.path = path;
            expandedProperty().addListener((obs, was, isNow) -> { if (isNow) ensureLoaded(); });
            // Seed one placeholder child so JavaFX draws the expand arrow —
            // ensureLoaded() will replace it on the first expansion.
            super.getChildren().add(new TreeItem<>());
        }

        /**
         * The flag is set before the worker is submitted, so expanding again while the device is
         * still listing starts no second listing. A failed listing stays unretried, since nothing
         * here clears the flag.
         */
        private void ensureLoaded() {
            if (loaded) return;
            loaded = true;
            String id   = this.deviceId;
            String here = this.path;
            // Device listing can be slow — keep it off the JavaFX thread.
            ctrl.executor.submit(() -> {
                java.util.List<MobileDeviceFile> entries;
                try {
                    entries = MobileDevices.get().listFiles(id, here);
                } catch (Exception e) {
                    log.error("mobile listFiles failed (" + id + " @ " + here + "): " + e.getMessage());
                    // On failure only the seeded placeholder is removed, so the node turns into a
                    // leaf rather than keeping an arrow that leads nowhere.
                    javafx.application.Platform.runLater(() -> super.getChildren().clear());
                    return;
                }
                // Children are changed only on the FX thread. Here the worker only fetches the
                // entries, and the tree is rebuilt inside runLater.
                javafx.application.Platform.runLater(() -> {
                    super.getChildren().clear();
                    // Hide system entries unless the Show Hidden preference is on.
                    boolean showHidden = com.sytera.cullstack.util.AppPreferences.isShowHidden();
                    entries.stream()
                            .filter(MobileDeviceFile::isDirectory)
                            .filter(d -> showHidden || !isHiddenSystemName(d.name()))
                            .sorted(java.util.Comparator.comparing(MobileDeviceFile::name,
                                    com.sytera.cullstack.util.NaturalOrder.CASE_INSENSITIVE))
                            .forEach(dir -> super.getChildren().add(
                                    new LazyMobileTreeItem(dir.name(), id, dir.path(), ctrl)));
                });
            });
        }
    }

    /** A "flat" mode grid cell — just the filename, no metadata. */
    private final class SimpleNameGridCell extends GridCell<FileItem> {
        private final PaneState pane;
        private final javafx.scene.control.Label name =
                new javafx.scene.control.Label();
        // Re-dims this cell when the media scan of its folder completes.
        private final java.util.function.Consumer<File> hasMediaListener;

        SimpleNameGridCell(PaneState pane) {
                this.pane = pane;
                name.setMouseTransparent(true);
                name.setMaxWidth(Double.MAX_VALUE);
                name.setStyle("-fx-text-fill: #ddd; -fx-padding: 2 6 2 6;");
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setAlignment(Pos.CENTER_LEFT);
                setStyle("-fx-padding: 0; -fx-background-color: transparent;");
                // Restyle when this cell's item enters or leaves the selection.
                javafx.collections.SetChangeListener<FileItem> selectionListener = change -> {
                    FileItem ev = change.wasAdded() ? change.getElementAdded() : change.getElementRemoved();
                    // Cells are reused, so the changed element is compared by identity with the
                    // item shown at the time of the change.
                    if (ev != null && ev == getItem()) refreshStyle();
                };
                hasMediaListener = fp -> {
                    FileItem item = getItem();
                    if (item == null || !item.isDirectory()) return;
                    File local = item.getLocalFile();
                    // Only the scan for this cell's own folder restyles it. Other folders are
                    // ignored.
                    if (local == null || !local.equals(fp)) return;
                    Runnable apply = () -> setOpacity(isDimFolder(item) ? 0.5 : 1.0);
                    // Scan completion may be reported off the FX thread, so the opacity change is
                    // moved onto it there.
                    if (javafx.application.Platform.isFxApplicationThread()) apply.run();
                    else javafx.application.Platform.runLater(apply);
                };
                // Listeners live only while the cell is in a scene, so the pane and the shared media
                // cache stop holding cells the grid discarded. On attach, opacity and style are
                // re-applied because changes made while detached were not seen.
                sceneProperty().addListener((o, oldScene, newScene) -> {
                    if (newScene != null) {
                        pane.selected().addListener(selectionListener);
                        com.sytera.cullstack.service.HasMediaCache.addScanCompleteListener(hasMediaListener);
                        FileItem item = getItem();
                        if (item != null) {
                            setOpacity(isDimFolder(item) ? 0.5 : 1.0);
                            refreshStyle();
                        }
                    } else {
                        pane.selected().removeListener(selectionListener);
                        com.sytera.cullstack.service.HasMediaCache.removeScanCompleteListener(hasMediaListener);
                    }
                });
            }

            @Override protected void updateItem(FileItem item, boolean empty) {
                super.updateItem(item, empty);
                // A recycled cell that turns empty drops its graphic, its dimming and its click,
                // menu and drag-start handlers, so it no longer acts on the previous item.
                if (empty || item == null) {
                    setGraphic(null);
                    setOpacity(1.0);
                    setOnMouseClicked(null); setOnContextMenuRequested(null); setOnDragDetected(null);
                    return;
                }
                name.setText(item.isParentNav() ? Messages.parentNavLabel() : item.getName());
                applyNameStyle(item);
                setGraphic(name);
                setOpacity(isDimFolder(item) ? 0.5 : 1.0);
                refreshStyle();
                setOnMouseClicked(e -> handleMouseClicked(item, e));
                setOnContextMenuRequested(e -> handleContextMenu(item, e));
                // Only real entries can be dragged; the ".." entry accepts drops instead.
                if (!item.isParentNav() && !item.isHeader()) {
                    setOnDragDetected(e -> handleDragDetected(item, e));
                    setOnDragDone(e -> handleDragDone(e));
                } else {
                    setOnDragDetected(null);
                }
                if (item.isParentNav()) {
                    setOnDragOver(e -> handleDragOver(e));
                    setOnDragDropped(e -> handleDragDropped(e));
                } else {
                    setOnDragOver(null);
                    setOnDragDropped(null);
                }
            }

            private void refreshStyle() {
                // Selection colour wins; otherwise odd rows get a zebra backdrop.
                boolean selected = getItem() != null && pane.selected().contains(getItem());
                String bg;
                if (selected) {
                    bg = "#2d5e8e";
                } else {
                    int idx = getIndex();
                    bg = (idx >= 0 && (idx & 1) == 1) ? "#262626" : "transparent";
                }
                setStyle("-fx-padding: 0; -fx-background-color: " + bg + ";");
                if (getItem() != null) applyNameStyle(getItem());
            }

            private void applyNameStyle(FileItem item) {
                boolean sel = pane.selected().contains(item);
                // Folders are blue and bold, files are light grey, and both turn white when
                // selected.
                String color = item.isDirectory() ? (sel ? "white" : "#0a84ff") : (sel ? "white" : "#ddd");
                String weight = item.isDirectory() ? " -fx-font-weight: bold;" : "";
                name.setStyle("-fx-text-fill: " + color + "; -fx-padding: 2 6 2 6;" + weight);
            }
    }

}
