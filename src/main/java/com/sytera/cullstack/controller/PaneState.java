package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.RatingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;

import org.controlsfx.control.GridView;

/**
 * Per-pane UI and state container.
 */
final class PaneState {
    final int id;
    PaneState(int id, PaneViewMode initialMode) {
        this.id = id;
        this.viewMode = initialMode;
        // Invalidate the thumbnail-stack derivation whenever the raw items change.
        itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c -> stacksStale = true);
        // Starts with an accept-all predicate.
        filteredList = new FilteredList<>(itemsList, item -> true);
        // No comparator is set here, so the sorted list keeps the filtered order until one is
        // assigned. Changing sortField alone does not reorder it.
        sortedList = new SortedList<>(filteredList);
        // Drop the last-selection anchor once its item has been removed from the list.
        itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c -> {
            FileItem ls = lastSelection;
            if (ls == null) return;
            boolean removed = false;
            // next() must be called before each sub-change is read. One change can carry several,
            // so all are scanned until the anchor turns up.
            while (c.next()) { if (c.wasRemoved() && c.getRemoved().contains(ls)) { removed = true; break; } }
            // A setAll or replace that drops and re-adds the same item reports it as removed, so
            // the contains check keeps the anchor in that case.
            if (removed && !itemsList.contains(ls)) {
                lastSelection = null;
                lastSelectionIndex = -1;
            }
        });
        // Clear the arrow-key cursor when its item is no longer in the list.
        itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c -> {
            FileItem bc = backCursor.get();
            if (bc != null && !itemsList.contains(bc)) {
                backCursor.set(null);
                // The index belongs to lastSelection while one is set, so it is reset only when no
                // anchor remains.
                if (lastSelection == null) lastSelectionIndex = -1;
            }
        });
        // A non-empty selection takes over from the arrow-key cursor.
        selection.addListener((javafx.collections.SetChangeListener<FileItem>) c -> {
            // Only a non-empty selection clears the cursor; emptying the selection leaves it in
            // place.
            if (!selection.isEmpty()) backCursor.set(null);
        });
    }

    int restoreRow = -1;

    // ── Pending reload focus ──────────────────────────────────────────────
    //
    // Where the cursor should land when an asynchronous listing finishes,
    // captured as paths rather than indices.
    record FocusMemory(java.util.Set<String> selected, String lead,
                       java.util.List<String> fallback) {}
    FocusMemory focusAfterReload;
    // True while a listing is running.
    volatile boolean listingInProgress;
    /**
     * Atomic, so concurrent increments and decrements never lose a count.
     */
    final AtomicInteger pendingThumbs = new AtomicInteger();
    // Delayed "folder is loading" spinner.
    javafx.animation.PauseTransition spinnerDelay;

    // ── Tabs ──────────────────────────────────────────────────────────────
    final java.util.List<TabState> tabs = new ArrayList<>();
    int activeTabIndex = 0;
    javafx.scene.layout.HBox tabStrip;

    /** The active tab, or null when the index is out of range. */
    TabState activeTab() {
        // Also null while tabs is empty, since the index starts at 0.
        return (activeTabIndex >= 0 && activeTabIndex < tabs.size()) ? tabs.get(activeTabIndex) : null;
    }

    // ── Filter state ─────────────────────────────────────────────────────
    int minRating = 0;
    String flagFilter = "All";
    /** Sentinel rating value meaning unrated. */
    static final int UNRATED = -1;
    String colorFilter = "All";
    String textFilter = "";
    // Which field the search text matches.
    SearchMode searchMode = SearchMode.NAME;
    String dateFilter = "All";
    long dateFrom = 0L;
    long dateTo = 0L;
    // Include subfolders as one flat source.
    boolean recursive = false;
    // Tag filter — shows only photos tagged with this id (-1 = no filter).
    int tagFilterId = -1;
    // Thumbnail-stack filter. openStackId names a single open stack and
    // openStackOrder holds its captured order.
    String stackFilter = "all";
    /**
     * Null when no stack is open. resetFilters clears it together with openStackOrder.
     */
    String openStackId = null;
    final java.util.List<String> openStackOrder = new ArrayList<>();
    // AI filter — "all" = no AI filtering.
    String aiFilter = "all";
    // AI content filter — keep only photos whose scans include any of these
    // kinds; scanHide excludes matches instead. Empty = no scan filtering.
    final java.util.LinkedHashSet<String> scanKinds = new java.util.LinkedHashSet<>();
    boolean scanHide = false;
    // Sort
    SortField sortField = SortField.NAME;
    boolean sortAsc = true;
    // Selection
    final ObservableSet<FileItem> selection = FXCollections.observableSet(new LinkedHashSet<>());
    FileItem lastSelection;
    int lastSelectionIndex = -1;
    /** Arrow-key cursor (keyboard focus), kept separate from {@link #selection}. */
    final ObjectProperty<FileItem> backCursor = new SimpleObjectProperty<>();
    /** True while an arrow key is held down. */
    boolean backCursorKeyHeld = false;
    boolean isolate = false;
    final java.util.Set<FileItem> isolationSet = new java.util.HashSet<>();
    File sourceDir;
    /**
     * List.of() is unmodifiable, so callers replace this list rather than add to it.
     */
    List<FileItem> currentItems = List.of();

    // The pane's raw items.
    final ObservableList<FileItem> itemsList = FXCollections.observableArrayList();
    /**
     * Returns the live list, so any change to it fires the stack, anchor and cursor listeners
     * above.
     */
    ObservableList<FileItem> items() { return itemsList; }

    /** Thumbnail-stack snapshot of the items, cached until the items change or
     *  {@link RatingsStore#stackGeneration()} moves. */
    private RatingsStore.StackSnapshot stacks =
            RatingsStore.StackSnapshot.EMPTY;
    // Starts stale so the first call derives a snapshot.
    private boolean stacksStale = true;
    /**
     * -1 only pairs with the initial stale flag, and that flag alone forces the first derivation.
     */
    private long stacksGen = -1;

    /** The stack snapshot of {@link #items()}, re-derived only when stale. */
    RatingsStore.StackSnapshot stacks() {
        RatingsStore store = RatingsStore.get();
        long gen = store.stackGeneration();
        // Re-derives when the raw list changed since the last call or the store's generation
        // moved, e.g. stacksGen 4 with the store at 5. An edit inside an item that neither event
        // reports keeps the old snapshot.
        if (stacksStale || gen != stacksGen) {
            stacks = store.stackSnapshot(this.itemsList);
            stacksGen = gen;
            stacksStale = false;
        }
        return stacks;
    }

    /**
     * This is only stored: setting it does not touch filteredList's predicate. It is null until
     * set.
     */
    private Predicate<FileItem> contentPredicate;
    final FilteredList<FileItem> filteredList;
    final SortedList<FileItem> sortedList;
    Predicate<FileItem> contentPredicate() { return contentPredicate; }
    void setContentPredicate(Predicate<FileItem> p) { this.contentPredicate = p; }
    FilteredList<FileItem> filtered() { return filteredList; }
    SortedList<FileItem> sorted() { return sortedList; }
    SortField getSortField() { return sortField; }
    void setSortField(SortField f) { this.sortField = f; }
    boolean getSortAsc() { return sortAsc; }
    void setSortAsc(boolean b) { this.sortAsc = b; }
    ObservableSet<FileItem> selected() { return selection; }

    /** Drops every filter back to its default. */
    void resetFilters() {
        // Sort, selection, isolation, view mode and the content predicate are kept. Nothing here
        // re-applies filteredList's predicate.
        minRating = 0; flagFilter = "All"; colorFilter = "All"; dateFilter = "All";
        dateFrom = 0L; dateTo = 0L; tagFilterId = -1; stackFilter = "all";
        openStackId = null; openStackOrder.clear(); aiFilter = "all"; scanKinds.clear(); scanHide = false;
        recursive = false; textFilter = ""; searchMode = SearchMode.NAME;
    }
    boolean isIsolate() { return isolate; }
    void setIsolate(boolean b) { this.isolate = b; }
    Set<FileItem> isolationSet() { return isolationSet; }
    GridView<FileItem> grid() { return gridView; }
    FileItem getLastSelection() { return lastSelection; }
    void setLastSelection(FileItem f) { this.lastSelection = f; }
    int getLastSelectionIndex() { return lastSelectionIndex; }
    void setLastSelectionIndex(int i) { this.lastSelectionIndex = i; }
    File getSourceDir() { return sourceDir; }
    void setSourceDir(File f) { this.sourceDir = f; }
    List<FileItem> getCurrentItems() { return currentItems; }
    void setCurrentItems(List<FileItem> items) { this.currentItems = items; }

    int getMinRating() { return minRating; }
    void setMinRating(int r) { this.minRating = r; }
    String getFlagFilter() { return flagFilter; }
    void setFlagFilter(String f) { this.flagFilter = f; }
    String getColorFilter() { return colorFilter; }
    void setColorFilter(String c) { this.colorFilter = c; }
    String getTextFilter() { return textFilter; }
    void setTextFilter(String t) { this.textFilter = t; }
    SearchMode getSearchMode() { return searchMode; }
    void setSearchMode(SearchMode m) { this.searchMode = m; }
    String getDateFilter() { return dateFilter; }
    void setDateFilter(String d) { this.dateFilter = d; }
    long getDateFrom() { return dateFrom; }
    long getDateTo() { return dateTo; }
    void setDateRange(long from, long to) { this.dateFrom = from; this.dateTo = to; }
    boolean getRecursive() { return recursive; }
    void setRecursive(boolean r) { this.recursive = r; }
    int getTagFilterId() { return tagFilterId; }
    void setTagFilterId(int id) { this.tagFilterId = id; }
    String getStackFilter() { return stackFilter; }
    void setStackFilter(String f) { this.stackFilter = f; }
    String getOpenStackId() { return openStackId; }
    void setOpenStackId(String id) { this.openStackId = id; }
    java.util.List<String> openStackOrder() { return openStackOrder; }
    String getAiFilter() { return aiFilter; }
    void setAiFilter(String a) { this.aiFilter = a; }
    /**
     * A read-only view of the live set, so it reflects later setScanKinds calls.
     */
    java.util.Set<String> getScanKinds() { return java.util.Collections.unmodifiableSet(scanKinds); }
    void setScanKinds(java.util.Collection<String> kinds) {
        // Copies the entries, so later changes to the caller's collection do not reach the pane.
        // Null just clears, duplicates collapse, and first-insertion order is kept.
        scanKinds.clear();
        if (kinds != null) scanKinds.addAll(kinds);
    }
    boolean isScanHide() { return scanHide; }
    void setScanHide(boolean hide) { this.scanHide = hide; }
    /**
     * While this is false, scanHide has no effect.
     */
    boolean isScanFiltering() { return !scanKinds.isEmpty(); }

    /** The tag-filter ChoiceBox for this pane. */
    javafx.scene.control.ChoiceBox<String> tagChoiceBox;
    /**
     * Null until setTagFilterChoice is called.
     */
    javafx.scene.control.ChoiceBox<String> tagFilterChoice() { return tagChoiceBox; }
    void setTagFilterChoice(javafx.scene.control.ChoiceBox<String> cb) { this.tagChoiceBox = cb; }

    // Current view mode for this pane.
    PaneViewMode viewMode;
    PaneViewMode getViewMode() { return viewMode; }
    void setViewMode(PaneViewMode m) { this.viewMode = m; }

    GridView<FileItem> gridView;
    TableView<FileItem> tableView;
    TableView<FileItem> table() { return tableView; }

    // null  → folder view.
    // TRASH_OVERVIEW → the synthetic Trash page (not a real directory).
    VirtualView virtualView;

    /** A non-folder page a pane can host. */
    record VirtualView(Kind kind) {
        enum Kind { TRASH_OVERVIEW }
        static VirtualView trash()        { return new VirtualView(Kind.TRASH_OVERVIEW); }
        boolean isTrash()                 { return kind == Kind.TRASH_OVERVIEW; }
    }

    // Remote source the pane is currently browsing, or null when it shows a local
    // folder. The backend key is a *type*; the id picks the concrete ConnectionProfile.
    ConnectionProfile.Type remoteType;
    String remoteProfileId;
    String remotePath = "/";

    String gridLocationKey;

    // Mobile-device view state.
    String mobileDeviceId;
    String mobilePath = "/";

    /** Folder of the item relative to sourceDir, or "" when it is not below it. */
    String relativeSubpath(FileItem item) {
        // Example: sourceDir /photos and file /photos/2021/trip/a.jpg give 2021/trip, with the
        // platform separator. A file directly in sourceDir gives "". A file outside it gives a
        // "..", prefixed path, which also becomes "".
        try {
            File dir = getSourceDir();
            File file = item.getLocalFile();
            if (dir == null || file == null || file.getParentFile() == null) return "";
            String rel = dir.toPath().relativize(file.getParentFile().toPath()).toString();
            return !rel.isEmpty() && !rel.startsWith("..") ? rel : "";
        } catch (Exception e) {
            return "";
        }
    }
}
