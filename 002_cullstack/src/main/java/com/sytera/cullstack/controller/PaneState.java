package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;

import org.controlsfx.control.GridView;

/** Per-pane state: filters, selection, browse location and the pane's item
 *  lists, one object per pane. */
final class PaneState {

    /** Pane number (1 or 2). */
    final int id;

    /**
     * itemsList is initialised by its field declaration before this body runs, although it is
     * declared further down, so wrapping it here is valid.
     */
    PaneState(int id, PaneViewMode viewMode) {
        this.id = id;
        this.viewMode = viewMode;
        // Memoise the stack snapshot: any change to the underlying items list
        // marks it stale; the ratings generation check in stacks() catches
        // rating-only changes.
        itemsList.addListener((ListChangeListener<FileItem>) c -> stacksStale = true);
        // Matches everything until a filter predicate is installed.
        this.filteredList = new FilteredList<>(itemsList, f -> true);
        this.sortedList = new SortedList<>(filteredList);
        // Drop the selection anchor (and its index) once its item is removed from
        // this pane's list. Filter hides are not treated as removal, since they
        // do not touch itemsList.
        itemsList.addListener((ListChangeListener<FileItem>) c -> {
            FileItem anchor = lastSelection;
            if (anchor == null) return;
            boolean removed = false;
            while (c.next()) {
                if (c.wasRemoved() && c.getRemoved().contains(anchor)) { removed = true; break; }
            }
            // A change that removes and re-adds the same item, such as a setAll that still
            // contains it, keeps the anchor; only a real departure from the list clears it.
            if (removed && !itemsList.contains(anchor)) {
                lastSelection = null;
                lastSelectionIndex = -1;
            }
        });
    }

    /** Row to restore after a reload; {@code -1} = none. */
    int restoreRow = -1;
    /** Focus to restore after a reload. */
    record FocusMemory(Set<String> selected, String lead, List<String> fallback) {}
    FocusMemory focusAfterReload;
    /** True while a background listing for this pane is running. volatile because
     *  it is written and read from different threads. */
    volatile boolean listingInProgress;

    /** Count of thumbnail renders still in flight for this pane. */
    final java.util.concurrent.atomic.AtomicInteger pendingThumbs
        = new java.util.concurrent.atomic.AtomicInteger();
    /** Delay timer for the thumbnail spinner. */
    javafx.animation.PauseTransition spinnerDelay;

    // ── tabs ───────────────────────────────────────────────────────────
    /** This pane's tabs, in order. */
    final List<TabState> tabs = new ArrayList<>();
    /** Index into {@link #tabs} of the active tab. */
    int activeTabIndex = 0;
    /** The pane's tab strip. */
    javafx.scene.layout.HBox tabStrip;
    static final int UNRATED = -1;

    TabState activeTab() {
        // Null when the index is out of range, including before any tab exists.
        return (activeTabIndex >= 0 && activeTabIndex < tabs.size())
            ? tabs.get(activeTabIndex) : null;
    }

    // ── filters ─────────────────────────────────────────────────────────
    int minRating = 0;
    String flagFilter = "All";
    String colorFilter = "All";
    String textFilter = "";
    /** What {@link #textFilter} matches; NAME is the default. */
    SearchMode searchMode = SearchMode.NAME;
    String dateFilter = "All";
    long dateFrom = 0, dateTo = 0;   //* custom date range
    boolean recursive = false;        //* include subfolder files
    int tagFilterId = -1;

    /** Stack-membership filter; "all" = off. */
    String stackFilter = "all";
    /** Id of the currently open stack, or null. */
    String openStackId = null;
    /** Order of the currently open stack. */
    final List<String> openStackOrder = new ArrayList<>();

    /** AI detection filter; "all" = off. */
    String aiFilter = "all";

    /** Scan-finding kinds to filter on; empty = off. */
    final LinkedHashSet<String> scanKinds = new LinkedHashSet<>();
    /** When true the scan filter HIDES the flagged files instead of keeping them. */
    boolean scanHide = false;

    /**
     * Only the kinds decide whether scan filtering is on; scanHide alone changes nothing here.
     */
    boolean isScanFiltering() { return !scanKinds.isEmpty(); }

    SortField sortField = SortField.NAME;
    boolean sortAsc = true; //* false for 'Descending'

    // ── selection ───────────────────────────────────────────────────────
    /** Selected items, in selection order. */
    final javafx.collections.ObservableSet<FileItem> selection
        = javafx.collections.FXCollections.observableSet(new LinkedHashSet<>());
    FileItem lastSelection;          //* selection anchor
    int lastSelectionIndex = -1;
    boolean isolate = false;         // view-only isolation toggle
    final Set<FileItem> isolationSet = new HashSet<>(); // items shown while isolating

    // ── browse state ────────────────────────────────────────────────────
    File sourceDir;
    /**
     * Empty rather than null before the first listing.
     */
    List<FileItem> currentItems = List.of();
    PaneViewMode viewMode;

    // ── remote mode ─────────────────────────────────────────────────────
    String remoteProfileId;
    com.sytera.cullstack.service.ConnectionProfile.Type remoteType;
    String remotePath = "/";

    // ── mobile mode ─────────────────────────────────────────────────────
    String mobileDeviceId;
    String mobilePath = "/";
    String gridLocationKey;

    /** A reserved grid surface (currently only the Trash overview), or null for
     *  a normal location. */
    VirtualView virtualView;

    /** A reserved grid surface, not a browsable disk folder. */
    record VirtualView(VirtualView.Kind kind) {
        enum Kind { TRASH_OVERVIEW }
        static VirtualView trash() { return new VirtualView(Kind.TRASH_OVERVIEW); }
        boolean isTrash() { return kind == Kind.TRASH_OVERVIEW; }
    }

    // ── lists ───────────────────────────────────────────────────────────
    /** The current location's items; {@link #filteredList} and
     *  {@link #sortedList} wrap this list. */
    final ObservableList<FileItem> itemsList = FXCollections.observableArrayList();
    /** Memoised stack snapshot for the current items list + ratings generation.
     *  Invalidated on itemsList change and on ratings generation change. */
    private RatingsStore.StackSnapshot stacks = RatingsStore.StackSnapshot.EMPTY;
    private boolean stacksStale = true;            // starts stale so the first call builds a snapshot
    private long stacksGen = -1;
    final FilteredList<FileItem> filteredList;
    final SortedList<FileItem> sortedList;
    GridView<FileItem> gridView;
    TableView<FileItem> tableView;
    javafx.scene.control.ChoiceBox<String> tagChoiceBox;

    /** The content predicate, or {@code null} until one is set. */
    private Predicate<FileItem> contentPredicate;

    // ── convenience ─────────────────────────────────────────────────────
    ObservableList<FileItem> items() { return itemsList; }

    /** Cached stack snapshot for the current items list. The ratings generation
     *  is read first so a ratings write racing this getter can only leave a
     *  snapshot tagged with the older generation, which is rebuilt next call. */
    RatingsStore.StackSnapshot stacks() {
        RatingsStore rs = RatingsStore.get();
        long gen = rs.stackGeneration();
        // Example: the getter reads generation 5, a write bumps it to 6 during the build, the
        // snapshot is stored as 5, and the next call sees 6 ≠ 5 and rebuilds.
        if (stacksStale || gen != stacksGen) {
            stacks = rs.stackSnapshot(itemsList);
            stacksGen = gen;
            stacksStale = false;
        }
        return stacks;
    }

    Predicate<FileItem> contentPredicate() { return contentPredicate; }
    void setContentPredicate(Predicate<FileItem> v) { this.contentPredicate = v; }

    FilteredList<FileItem> filtered() { return filteredList; }
    SortedList<FileItem> sorted() { return sortedList; }

    SortField getSortField() { return sortField; }
    void setSortField(SortField v) { this.sortField = v; }
    boolean getSortAsc() { return sortAsc; }
    void setSortAsc(boolean v) { this.sortAsc = v; }
    ObservableSet<FileItem> selected() { return selection; }

    /** Reset every filter field to its default. NOT reset: sortField/sortAsc,
     *  the selection, and filteredList/sortedList. */
    void resetFilters() {
        // Every value here must equal the field's initialiser, since the test compares against a
        // freshly constructed pane. A new filter field needs a line here too. The isolate toggle
        // and the content predicate are also left unchanged.
        minRating = 0;
        flagFilter = "All";
        colorFilter = "All";
        dateFilter = "All"; dateFrom = 0; dateTo = 0;
        tagFilterId = -1;
        stackFilter = "all";
        // The open stack is cleared too, although the test does not treat these two as filter
        // fields.
        openStackId = null;
        openStackOrder.clear();
        aiFilter = "all";
        scanKinds.clear();
        scanHide = false;
        recursive = false;
        textFilter = "";
        searchMode = SearchMode.NAME;
    }

    boolean isIsolate() { return isolate; }
    void setIsolate(boolean v) { this.isolate = v; }
    Set<FileItem> isolationSet() { return isolationSet; }

    GridView<FileItem> grid() { return gridView; }

    FileItem getLastSelection() { return lastSelection; }
    void setLastSelection(FileItem v) { this.lastSelection = v; }
    int getLastSelectionIndex() { return lastSelectionIndex; }
    void setLastSelectionIndex(int v) { this.lastSelectionIndex = v; }

    File getSourceDir() { return sourceDir; }
    void setSourceDir(File v) { this.sourceDir = v; }

    List<FileItem> getCurrentItems() { return currentItems; }
    void setCurrentItems(List<FileItem> v) { this.currentItems = v; }

    int getMinRating() { return minRating; }
    void setMinRating(int v) { this.minRating = v; }
    String getFlagFilter() { return flagFilter; }
    void setFlagFilter(String v) { this.flagFilter = v; }
    String getColorFilter() { return colorFilter; }
    void setColorFilter(String v) { this.colorFilter = v; }
    String getTextFilter() { return textFilter; }
    void setTextFilter(String v) { this.textFilter = v; }
    SearchMode getSearchMode() { return searchMode; }
    void setSearchMode(SearchMode v) { this.searchMode = v; }
    String getDateFilter() { return dateFilter; }
    void setDateFilter(String v) { this.dateFilter = v; }
    long getDateFrom() { return dateFrom; }
    long getDateTo() { return dateTo; }
    void setDateRange(long from, long to) { this.dateFrom = from; this.dateTo = to; }
    boolean getRecursive() { return recursive; }
    void setRecursive(boolean v) { this.recursive = v; }
    int getTagFilterId() { return tagFilterId; }
    void setTagFilterId(int v) { this.tagFilterId = v; }
    String getStackFilter() { return stackFilter; }
    void setStackFilter(String v) { this.stackFilter = v; }
    String getOpenStackId() { return openStackId; }
    void setOpenStackId(String v) { this.openStackId = v; }
    java.util.List<String> openStackOrder() { return openStackOrder; }

    String getAiFilter() { return aiFilter; }
    void setAiFilter(String v) { this.aiFilter = v; }

    Set<String> getScanKinds() { return Collections.unmodifiableSet(scanKinds); }
    /**
     * Cleared in place, so read-only views handed out by getScanKinds() stay live. Null leaves the
     * set empty, which turns scan filtering off.
     */
    void setScanKinds(Collection<String> c) { scanKinds.clear(); if (c != null) scanKinds.addAll(c); }
    boolean isScanHide() { return scanHide; }
    void setScanHide(boolean v) { this.scanHide = v; }

    ChoiceBox<String> tagFilterChoice() { return tagChoiceBox; }
    void setTagFilterChoice(ChoiceBox<String> v) { this.tagChoiceBox = v; }

    PaneViewMode getViewMode() { return viewMode; }
    void setViewMode(PaneViewMode v) { this.viewMode = v; }

    TableView<FileItem> table() { return tableView; }

    /** The item's folder relative to the source dir — "" when the item sits in
     *  the source dir itself, lies outside it, or either path is unknown. */
    String relativeSubpath(FileItem f) {
        // relativize throws when the two paths cannot be related, for example one absolute and one
        // relative; that case also yields "".
        try {
            File src = getSourceDir();
            File pf = f.getLocalFile();
            // Example: source /photos and item /photos/trip/day1/a.jpg give "trip/day1"; an item
            // at /other/a.jpg relativizes to "../other" and yields "".
            if (src == null || pf == null || pf.getParentFile() == null) return "";
            java.nio.file.Path rel = src.toPath()
                .relativize(pf.getParentFile().toPath());
            String s = rel.toString();
            return (s.isEmpty() || s.startsWith("..")) ? "" : s;
        } catch (Exception e) { return ""; }
    }
}
