package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Main window controller: hosts the two panes and the sidebar panels (tags, scan results, saved filters).
 */
public final class MainController implements CellHost {

    VBox savedFiltersBox;

    // ===== state =====
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));

    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    private Label statusLabel;

    private VBox tagsBox;
    final GridFilter filter = new GridFilter(this);

    boolean syncingFilterBar;

    /** Counts tag uses for the active folder off the FX thread. */
    private final java.util.concurrent.ExecutorService tagCounter =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // The thread is a daemon, so it never keeps the JVM running. A single thread runs
                // counts one at a time, in the order they were submitted.
                Thread t = new Thread(r, "tag-counts"); t.setDaemon(true); return t; });
    private int tagCountGen;
    /** Tag parent→children from the last paint; tag drag/drop uses it to reorder only true siblings. */
    private java.util.Map<Integer, java.util.List<RatingsStore.Tag>> tagSiblings = java.util.Map.of();

    /** Coalesces bursts of tags-panel refresh requests. */
    private final PauseTransition tagsPanelDebounce = new PauseTransition(Duration.millis(250));

    /** Tag id → number of files in the active folder carrying it, from the last count. */
    private Map<Integer, Integer> tagCountsHere = Map.of();

    /**
     * The scan-results rows in the sidebar: one button per scan kind that has files in the
     * active folder or is the active filter, plus a "show all" row while a scan filter is on.
     */
    private VBox scanBox;
    /** Wrapper for {@link #scanBox} so an empty set of rows hides the heading too (section is conditional). */
    private VBox scanSection;
    private void paintScanPanel() {
        if (scanBox == null) {
            return;
        }
        scanBox.getChildren().clear();
        RatingsStore db = RatingsStore.get();
        PaneState ps = activePane();
        boolean filtering = ps != null && ps.isScanFiltering();
        for (ScanTags.Kind k : new ScanTags.Kind[]{
                ScanTags.Kind.CLOSED_EYES, ScanTags.Kind.SOFT_EYES, ScanTags.Kind.BLURRY, ScanTags.Kind.EXPOSURE,
                ScanTags.Kind.FACES, ScanTags.Kind.PEOPLE, ScanTags.Kind.NSFW}) {
            RatingsStore.Tag t = db.existingScanTag(k.id);
            // A scan tag that does not exist yet counts as 0.
            int count = t == null ? 0 : tagCountsHere.getOrDefault(t.id(), 0);
            // Paint the active ("only") button from scan-kinds membership so
            // its highlight follows the drop-down and the grid filter.
            boolean active = ps != null && !ps.isScanHide() && ps.getScanKinds().contains(k.id);
            // A kind with no files here is hidden, except while it is the active filter, so its
            // highlighted button stays available to turn the filter off.
            if (count == 0 && !active) {
                continue;
            }
            String name = Messages.t("scan.filter.only." + k.id);
            Button b = new Button(Messages.t("sidebar.tag_row", name, count));
            b.setMaxWidth(Double.MAX_VALUE);
            b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em; -fx-padding: 0.25em 0.5em;"
                    + (active ? " -fx-font-weight: bold; -fx-background-color: rgba(10,132,255,0.25);" : ""));
            b.getStyleClass().add("sidebar-row");
            b.setOnAction(e -> _lambda$paintScanPanel$0(k, e));
            scanBox.getChildren().add(b);
        }
        // "Show all" appears only while a scan filter is on. It clears the filter in one click.
        if (filtering) {
            Button rm = new Button(Messages.t("sidebar.scan_show_all"));
            rm.setMaxWidth(Double.MAX_VALUE);
            rm.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em; -fx-padding: 0.25em 0.5em;");
            rm.getStyleClass().add("sidebar-row");
            rm.setOnAction(e -> _lambda$paintScanPanel$1(e));
            scanBox.getChildren().add(rm);
        }
        // An empty panel is hidden and unmanaged, so the heading and its space go away too.
        boolean empty = scanBox.getChildren().isEmpty();
        scanSection.setVisible(!empty);
        scanSection.setManaged(!empty);
    }

    /** "Scan results: only" click: toggle single-type scan filter for the active pane. */
    private void filterByScan(String kind, PaneState ps) {
        if (ps == null || kind == null) {
            return;
        }
        // Clicking the kind that is already the only shown kind clears the scan filter, so the
        // button works as a toggle.
        boolean same = !ps.isScanHide() && ps.getScanKinds().equals(Set.of(kind));
        ps.setScanKinds(same ? List.of() : List.of(kind));
        // An "only" filter always shows files, so any hide mode is turned off.
        ps.setScanHide(false);
        syncScanBar(ps);
    }

    /** Clear all scan-trait filters (scan buttons + filter-bar choice). */
    private void clearScanFilters(PaneState ps) {
        if (ps == null) {
            return;
        }
        ps.setScanKinds(List.of());
        ps.setScanHide(false);
        syncScanBar(ps);
    }

    /** Push the pane's scan-filter state onto the filter-bar choice (no event echo) and re-apply. */
    private void syncScanBar(PaneState ps) {
        // The flag stops the filter-bar listeners from treating this programmatic change as a user
        // pick. finally clears it even if the sync throws.
        syncingFilterBar = true;
        try {
            filter.syncScanChoices(ps);
        } finally {
            syncingFilterBar = false;
        }
        // The filter is applied once, after the flag is cleared, instead of once for each choice
        // change.
        filter.applyGridFilter(ps);
    }

    private VBox buildTagsPanel() {
        VBox box = new VBox(2);
        box.setPadding(new Insets(4, 6, 6, 6));
        box.setStyle("-fx-background-color: -cs-bg-sidebar; -fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");

        // One merged "Tags" section in the main sidebar: system Scan results
        // (scan kind counts) first, then the user's tags — both act as
        // filters against the active folder.
        tagsBox = new VBox(2);
        // Any change in either pane's items triggers a refresh, debounced, because the active pane
        // may be either one.
        pane1.items().addListener((javafx.collections.ListChangeListener<FileItem>) c -> refreshTagsPanelSoon());
        pane2.items().addListener((javafx.collections.ListChangeListener<FileItem>) c -> refreshTagsPanelSoon());
        // External tag changes may arrive off the FX thread; refreshTagsPanelSoon
        // bounces to the FX thread.
        RatingsStore.get().addChangeListener(s -> refreshTagsPanelSoon());
        ScrollPane scroll = new ScrollPane(tagsBox);
        scroll.setFitToWidth(true);
        // The height cap makes a long tag list scroll instead of pushing the other sidebar
        // sections down.
        scroll.setMaxHeight(190);
        scroll.getStyleClass().add("sidebar-scroll");
        scroll.setStyle("-fx-background-color: transparent;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        boolean tagsCollapsed = com.sytera.cullstack.util.AppPreferences.isTagsCollapsed();
        Label tagsHeader = new Label();
        tagsHeader.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        tagsHeader.setMaxWidth(Double.MAX_VALUE);
        tagsHeader.setCursor(Cursor.HAND);
        sectionIcon(tagsHeader, "●", "#ff9f0a");
        Runnable tagsHeaderSync = () -> tagsHeader.setText(sectionTitle(Messages.t("sidebar.tags_header"),
                com.sytera.cullstack.util.AppPreferences.isTagsCollapsed()));
        tagsHeaderSync.run();
        scroll.setVisible(!tagsCollapsed);
        scroll.setManaged(!tagsCollapsed);
        tagsHeader.setOnMouseClicked(e -> _lambda$buildTagsPanel$4(scroll, tagsHeaderSync, e));
        Button addTag = new Button("+");
        addTag.setTooltip(new Tooltip(Messages.t("menu.tools.manage_tags")));
        addTag.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        addTag.setOnAction(e -> _lambda$buildTagsPanel$5(e));
        java.util.function.Consumer<String> pickTagSort = mode -> {
            com.sytera.cullstack.util.AppPreferences.setTagSortMode(mode);
            refreshTagsPanel();
        };
        Button tagSortBtn = sortMenuButton(() -> java.util.List.of(
                sortModeItem("sidebar.sort_manual", "MANUAL", com.sytera.cullstack.util.AppPreferences::getTagSortMode, pickTagSort),
                sortModeItem("sidebar.sort_name", "NAME", com.sytera.cullstack.util.AppPreferences::getTagSortMode, pickTagSort),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", com.sytera.cullstack.util.AppPreferences::getTagSortMode, pickTagSort),
                sortModeItem("sidebar.sort_uses", "USES", com.sytera.cullstack.util.AppPreferences::getTagSortMode, pickTagSort)));
        HBox tagsHeaderRow = new HBox(tagsHeader, tagSortBtn, addTag);
        tagsHeaderRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tagsHeader, Priority.ALWAYS);
        tagsHeader.setMaxWidth(Double.MAX_VALUE);
        box.getChildren().addAll(tagsHeaderRow, scroll);
        refreshTagsPanel();
        return box;
    }

    /** Folder counts, off the FX thread; the last-started count for the active folder wins, so a fast folder switch can't paint stale counts. */
    void refreshTagsPanel() {
        if (tagsBox == null) {
            return;
        }
        PaneState ps = activePane();
        // The items are copied on the FX thread because the worker reads them later, while the
        // pane's live list may still be changing.
        List<FileItem> items = ps == null ? List.of() : new ArrayList<>(ps.items());
        // Each count gets a generation number. A result is painted only if no later count started
        // before it finished, so a slow count for a folder the user has already left is dropped.
        int gen = ++tagCountGen;
        tagCounter.submit(() -> {
            List<String> keys = new ArrayList<>(items.size());
            for (FileItem it : items) {
                // Directories, parent-navigation entries and headers carry no tags, so they are
                // not counted. Files with an empty stable key are also skipped.
                if (it == null || it.isDirectory() || it.isParentNav() || it.isHeader()) {
                    continue;
                }
                String key = StableKey.of(it);
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
            Map<Integer, Integer> counts = RatingsStore.get().tagCounts(keys);
            Platform.runLater(() -> {
                // This runs on the FX thread, the only place tagCountGen is written, so comparing
                // it here has no race with refreshTagsPanel.
                if (gen != tagCountGen) {
                    return;
                }
                tagCountsHere = counts;
                paintTagsPanel();
            });
        });
    }

    private void paintTagsPanel() {
        if (tagsBox == null) {
            return;
        }
        tagsBox.getChildren().clear();
        RatingsStore db = RatingsStore.get();
        // Scan-results rows first (scan kinds found in this folder)...
        paintScanPanel();
        // ...then the user tags: only tags used here are shown, together
        // with their ancestors so the tree stays intact.
        List<RatingsStore.Tag> tags = db.userTags();
        java.util.Map<Integer, RatingsStore.Tag> byId = new java.util.HashMap<>();
        for (RatingsStore.Tag t : tags) {
            byId.put(t.id(), t);
        }
        java.util.Set<Integer> keep = new java.util.HashSet<>();
        for (int id : tagCountsHere.keySet()) {
            RatingsStore.Tag t = byId.get(id);
            // Set.add returns false for an id that is already kept, so the walk stops at the first
            // shared ancestor. It also stops if parent links form a cycle.
            while (t != null && keep.add(t.id())) {
                t = t.parentId() == null ? null : byId.get(t.parentId());
            }
        }
        List<RatingsStore.Tag> visible = new ArrayList<>();
        for (RatingsStore.Tag t : tags) {
            if (keep.contains(t.id())) {
                visible.add(t);
            }
        }
        if (visible.isEmpty()) {
            // Two messages: one when no user tags exist at all, another when tags exist but none
            // is used in this folder.
            Label empty = new Label(Messages.t(tags.isEmpty() ? "sidebar.tags_empty" : "sidebar.tags_none_here"));
            empty.setStyle("-fx-text-fill: -cs-text-faint; -fx-font-size: 0.9em;");
            tagsBox.getChildren().add(empty);
            return;
        }
        java.util.Set<Integer> present = new java.util.HashSet<>();
        for (RatingsStore.Tag t : visible) {
            present.add(t.id());
        }
        java.util.Map<Integer, List<RatingsStore.Tag>> kids = new java.util.LinkedHashMap<>();
        for (RatingsStore.Tag t : visible) {
            Integer parent = t.parentId();
            // A tag whose parent is not visible goes under key 0 and is shown at the top level.
            // Key 0 is the root that addTagRows starts from.
            int key = parent != null && present.contains(parent) ? parent : 0;
            kids.computeIfAbsent(key, k2 -> new ArrayList<>()).add(t);
        }
        String mode = com.sytera.cullstack.util.AppPreferences.getTagSortMode();
        java.util.Map<Integer, Integer> manualOrder = "MANUAL".equals(mode)
                ? db.tagSortOrders() : java.util.Map.of();
        java.util.Comparator<RatingsStore.Tag> order = switch (mode) {
            case "NAME" -> java.util.Comparator.comparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
            case "NAME_DESC" -> java.util.Comparator.<RatingsStore.Tag>comparing(
                    RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER).reversed();
            // The count is negated so the most-used tags come first. Equal counts fall back to
            // name order.
            case "USES" -> java.util.Comparator.<RatingsStore.Tag>comparingInt(
                    t -> -tagCountsHere.getOrDefault(t.id(), 0))
                    .thenComparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
            // MANUAL and any unknown mode use the saved order. Tags with no saved position count
            // as 0, and ties are sorted by name.
            default -> java.util.Comparator.<RatingsStore.Tag>comparingInt(
                    t -> manualOrder.getOrDefault(t.id(), 0))
                    .thenComparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
        };
        for (List<RatingsStore.Tag> lst : kids.values()) {
            lst.sort(order);
        }
        java.util.Set<Integer> done = new java.util.HashSet<>();
        // This keeps the exact parent-to-children grouping that was painted, so reorderTag only
        // reorders rows the user could see as siblings.
        tagSiblings = kids;
        addTagRows(kids, 0, 0, done);
        // Tags the tree walk never reached are added flat at depth 0, so every visible tag still
        // gets a row. This covers the depth cap and parent cycles.
        for (RatingsStore.Tag t : visible) {
            if (!done.contains(t.id())) {
                tagsBox.getChildren().add(tagRow(t, 0));
            }
        }
    }

    private void addTagRows(java.util.Map<Integer, List<RatingsStore.Tag>> kids, int parent, int depth,
                            java.util.Set<Integer> done) {
        List<RatingsStore.Tag> children = kids.get(parent);
        // The depth cap bounds the recursion. Tags deeper than 8 levels are picked up by the flat
        // pass in paintTagsPanel.
        if (children == null || depth > 8) {
            return;
        }
        for (RatingsStore.Tag t : children) {
            // Skips a tag already painted, so no tag gets two rows.
            if (!done.add(t.id())) {
                continue;
            }
            tagsBox.getChildren().add(tagRow(t, depth));
            addTagRows(kids, t.id(), depth + 1, done);
        }
    }

    private Button tagRow(RatingsStore.Tag t, int depth) {
        RatingsStore db = RatingsStore.get();
        int n = tagCountsHere.getOrDefault(t.id(), 0);
        // The count is shown only when the tag is used here. Ancestors kept only for the tree show
        // their bare name.
        Button row = new Button(n > 0 ? Messages.t("sidebar.tag_row", t.name(), n) : t.name());
        // With mnemonic parsing off, an underscore in a tag name is shown as written.
        row.setMnemonicParsing(false);
        row.setMaxWidth(Double.MAX_VALUE);
        PaneState ps = activePane();
        // A user tag mapped to a scan kind is highlighted from the scan-filter
        // state; any other tag from the pane's tag filter.
        String scanKind = db.scanKindOf(t.id());
        boolean active = ps != null && (scanKind != null
                ? !ps.isScanHide() && ps.getScanKinds().contains(scanKind)
                : ps.getTagFilterId() == t.id());
        row.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;"
                + (active ? " -fx-font-weight: bold; -fx-background-color: rgba(10,132,255,0.25);" : "")
                + " -fx-padding: 0.25em 0.5em 0.25em " + (0.5 + depth * 0.9) + "em;"
                + (t.color() != null && !t.color().isBlank() ? " -fx-text-fill: " + t.color() + ";" : ""));
        row.getStyleClass().add("sidebar-row");
        row.setOnAction(e -> _lambda$tagRow$0(t, e));
        row.setOnContextMenuRequested(e -> _lambda$tagRow$1(db, t, row, e));
        wireRowDrag(row, "tag", String.valueOf(t.id()), this::reorderTag);
        return row;
    }

    /** Drop sibling: move dragged to the drop row's slot and persist whole sibling order as MANUAL. */
    private void reorderTag(String draggedId, String targetId) {
        RatingsStore db = RatingsStore.get();
        final int dragged, target;
        // A drag payload that is not a number is ignored.
        try {
            dragged = Integer.parseInt(draggedId);
            target = Integer.parseInt(targetId);
        } catch (NumberFormatException e) {
            return;
        }
        // Only a list holding both ids is reordered. Dragging onto a tag under another parent
        // shows the status message and changes nothing.
        for (List<RatingsStore.Tag> sibs : tagSiblings.values()) {
            List<Integer> ids = new ArrayList<>();
            for (RatingsStore.Tag t : sibs) {
                ids.add(t.id());
            }
            if (!ids.contains(dragged) || !ids.contains(target)) {
                continue;
            }
            moveBefore(ids, dragged, target);
            // The whole sibling list is saved, not only the moved tag. Switching to MANUAL makes
            // the next paint show the saved order.
            db.setTagOrder(ids);
            com.sytera.cullstack.util.AppPreferences.setTagSortMode("MANUAL");
            refreshTagsPanel();
            return;
        }
        statusLabel.setText(Messages.t("sidebar.tag_reorder_siblings_only"));
    }

    /** Tag-panel click: a mapped scan-kind row delegates to the scan filter; a user tag toggles the tag filter. */
    private void filterByTag(RatingsStore.Tag t, PaneState ps) {
        if (ps == null || t == null) {
            return;
        }
        String scanKind = RatingsStore.get().scanKindOf(t.id());
        if (scanKind != null) {
            // Kinds starting with "_" never start a scan filter. The click is still handled here,
            // so the tag filter is left unchanged.
            if (!scanKind.startsWith("_")) {
                filterByScan(scanKind, ps);
            }
            return;
        }
        // The feature gate applies only to user-tag filtering. Scan-kind rows return before this
        // check.
        if (!requireGate(FeatureGate::tags)) {
            return;
        }
        // -1 means no tag filter, and the filter bar shows "Any" for it.
        boolean removing = ps.getTagFilterId() == t.id();
        ps.setTagFilterId(removing ? -1 : t.id());
        syncingFilterBar = true;
        try {
            if (filter.filterTagChoice != null) {
                filter.filterTagChoice.setValue(removing ? "Any" : t.name());
            }
        } finally {
            syncingFilterBar = false;
        }
        filter.applyGridFilter(ps);
    }

    /** Debounced tags-panel refresh, callable from any thread. */
    void refreshTagsPanelSoon() {
        Runnable run = () -> {
            // playFromStart restarts the 250 ms timer on every call. A burst of requests therefore
            // ends in one refresh, 250 ms after the last request.
            tagsPanelDebounce.setOnFinished(e -> _lambda$refreshTagsPanelSoon$1(e));
            tagsPanelDebounce.playFromStart();
        };
        // The PauseTransition may only be touched on the FX thread, so calls from other threads
        // are posted there.
        if (Platform.isFxApplicationThread()) {
            run.run();
        } else {
            Platform.runLater(run);
        }
    }

    private Button pinnedPlaceButton(String icon, String label, File dir) {
        Button b = new Button(icon);
        if (label != null && !label.isBlank()) {
            b.setTooltip(new Tooltip(label));
        }
        b.setMaxWidth(Double.MAX_VALUE);
        b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;");
        b.getStyleClass().add("sidebar-row");
        b.setOnAction(e -> _lambda$pinnedPlaceButton$0(dir, e));
        return b;
    }

    private VBox buildSavedFiltersPanel() {
        VBox box = new VBox(2);
        box.setPadding(new Insets(4, 6, 6, 6));
        box.setStyle("-fx-background-color: -cs-bg-sidebar; -fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");
        savedFiltersBox = new VBox(2);
        ScrollPane scroll = new ScrollPane(savedFiltersBox);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(190);
        scroll.getStyleClass().add("sidebar-scroll");
        scroll.setStyle("-fx-background-color: transparent;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Persisted collapse state.
        boolean savedCollapsed = com.sytera.cullstack.util.AppPreferences.isSavedFiltersCollapsed();
        Label titleLabel = new Label();
        titleLabel.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setCursor(Cursor.HAND);
        sectionIcon(titleLabel, "◆", "#bf5af2");
        Runnable titleSync = () -> titleLabel.setText(sectionTitle(Messages.t("filter.saved_title"),
                com.sytera.cullstack.util.AppPreferences.isSavedFiltersCollapsed()));
        titleSync.run();
        scroll.setVisible(!savedCollapsed);
        scroll.setManaged(!savedCollapsed);
        titleLabel.setOnMouseClicked(e -> _lambda$buildSavedFiltersPanel$1(scroll, titleSync, e));
        java.util.function.Consumer<String> pickFiltersSort = mode -> {
            com.sytera.cullstack.util.AppPreferences.setSavedFiltersSortMode(mode);
            filter.refreshSavedFiltersPanel();
        };
        Button filtersSortBtn = sortMenuButton(() -> java.util.List.of(
                sortModeItem("sidebar.sort_manual", "MANUAL", com.sytera.cullstack.util.AppPreferences::getSavedFiltersSortMode, pickFiltersSort),
                sortModeItem("sidebar.sort_name", "NAME", com.sytera.cullstack.util.AppPreferences::getSavedFiltersSortMode, pickFiltersSort),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", com.sytera.cullstack.util.AppPreferences::getSavedFiltersSortMode, pickFiltersSort)));
        Button addFilterBtn = new Button("+");
        addFilterBtn.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.title")));
        addFilterBtn.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        addFilterBtn.setOnAction(e -> _lambda$buildSavedFiltersPanel$4(e));
        HBox filtersHeader = new HBox(titleLabel, filtersSortBtn, addFilterBtn);
        filtersHeader.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        box.getChildren().addAll(filtersHeader, scroll);
        filter.refreshSavedFiltersPanel();
        return box;
    }

    void refreshTagFilterChoices() {
        refreshTagFilterChoices(pane1);
        refreshTagFilterChoices(pane2);
    }

    void refreshTagFilterChoices(PaneState ps) {
        ChoiceBox<String> choice = ps.tagFilterChoice();
        // A pane without a filter bar has nothing to update.
        if (choice == null) {
            return;
        }
        String prev = choice.getValue();
        RatingsStore db = RatingsStore.get();
        List<String> opts = new ArrayList<>();

        opts.add("Any");
        for (RatingsStore.Tag t : db.allTags()) {
            // Scan tags are left out of this list because they are filtered through the scan
            // controls.
            if (!db.isScanTag(t.id())) {
                opts.add(t.name());
            }
        }
        // Nothing is rebuilt when the options are unchanged, so the current selection and its
        // listeners are not disturbed.
        if (opts.equals(choice.getItems())) {
            return;
        }
        choice.getItems().setAll(opts);
        // The previous pick is kept if that tag still exists. Otherwise the choice falls back to
        // "Any".
        if (prev != null && choice.getItems().contains(prev)) {
            choice.setValue(prev);
        } else {
            choice.setValue("Any");
        }
    }

    /**
     * Case-insensitive {@code contains}: lower-cases the haystack and looks for an already lower-cased needle.
     * A null haystack never matches.
     */
    static boolean contains(String haystack, String needleLower) {
        // The caller must lower-case the needle. Only the haystack is lower-cased here.
        return haystack != null && haystack.toLowerCase().contains(needleLower);
    }

    /**
     * Epoch-millis lower bound for a rolling "date modified" window key ({@code today / 7d / 30d / month / year}), or
     * {@code 0} for unbounded ({@code All}, null or an unknown key).
     */
    static long dateCutoffMillis(String mode) {
        if (mode == null || "All".equals(mode)) {
            return 0L;
        }
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        java.time.LocalDate today = java.time.LocalDate.now(zone);
        java.time.LocalDate start = switch (mode) {
            case "today" -> today;
            // "Last 7 days" = today + the 6 days before it.
            case "7d" -> today.minusDays(6);
            // "Last 30 days" = today + the 29 days before it.
            case "30d" -> today.minusDays(29);
            case "month" -> today.withDayOfMonth(1);
            case "year" -> today.withDayOfYear(1);
            default -> null;
        };
        if (start == null) {
            return 0L;
        }
        // The window starts at local midnight in the system zone, so "today" begins at the start
        // of the calendar day, not 24 hours ago.
        return start.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Date text for a date-modified filter as {@code yyyy-MM-dd}: the start date alone for {@code specific} or an
     * open end, otherwise "start – end".
     */
    static String formatDateWindow(String mode, long startMs, long endMs) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String start = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate().format(f);
        // An end of 0 or less, or Long.MAX_VALUE, means the window has no end, and only the start
        // date is shown.
        if ("specific".equals(mode) || endMs <= 0L || endMs == Long.MAX_VALUE) {
            return start;
        }
        return start + " – " + Instant.ofEpochMilli(endMs).atZone(zone).toLocalDate().format(f);
    }

}
