/*
 * Builds and refreshes the sidebar's favorites, tag and saved-filter panels, and feeds tag choices
 * and tag collections into the two panes. Each refresh method clears its box and rebuilds the rows
 * from RatingsStore and AppPreferences, so it must run again after any data or preference change.
 * It does nothing until its box field has been set. Each panel's sort mode lives in
 * AppPreferences, and a drag reorder stores the new order and forces that mode to MANUAL before
 * rebuilding. The tag refresh also records sibling lists, which reorderTag later uses to allow
 * drags only between siblings.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class MainController {

    // ---- Saved filters panel ----
    private VBox savedFiltersBox;

    // ---- Favorites (pinned locations) panel ----
    private VBox favoritesBox;

    // ---- Tags (hierarchical) panel ----
    private VBox tagsBox;

    /**
     * State of the first pane, built with index 1; refreshTagFilterChoices updates it alongside
     * pane2.
     */
    private final PaneState pane1 = new PaneState(1);

    private final PaneState pane2 = new PaneState(2);

    /**
     * Receives status text, such as tag counts or the siblings-only reorder hint.
     */
    private Label statusLabel;

    /**
     * Result of mapping saved keys to current files: the files that resolve on disk
     * (some may be on offline media), plus counts of keys whose file is gone or
     * whose volume is offline.
     */
    private record ResolvedFiles(List<FileItem> items, int missing, int offline) {
    }

    // ---- Tag hierarchy helpers ----

    /**
     * Sibling lists from the last tag-panel render, used to restrict manual tag
     * reordering to siblings. Populated in {@code refreshTagsPanel}.
     */
    private Map<Integer, List<RatingsStore.Tag>> tagSiblings = Map.of();

    /**
     * Rebuilds the favorites list in a fixed order: two fixed place buttons, a separator, then the
     * pinned folders sorted by the stored mode. With no pinned folders, an empty-state hint takes
     * their place.
     */
    private void refreshFavoritesPanel() {
        if (favoritesBox == null) {
            return;
        }
        favoritesBox.getChildren().clear();

        File home = new File(System.getProperty("user.home"));
        File[] roots = File.listRoots();
        // Falls back to "/" if listRoots yields null or an empty array, so the root button always
        // has a directory.
        File fsRoot = (roots != null && roots.length > 0) ? roots[0] : new File("/");
        favoritesBox.getChildren().add(pinnedPlaceButton("🏠  " + Messages.t("sidebar.place_home"),
                Messages.t("sidebar.home_root_tooltip"), home));
        favoritesBox.getChildren().add(pinnedPlaceButton("/  " + Messages.t("sidebar.place_root"),
                Messages.t("sidebar.fs_root_tooltip"), fsRoot));
        Separator sep = new Separator();
        sep.setPadding(new Insets(3, 0, 3, 0));
        favoritesBox.getChildren().add(sep);

        List<String> favs = AppPreferences.getFavoritePaths();
        // Pinned folders follow the chosen sort mode; NAME* modes sort by folder name.
        String favMode = AppPreferences.getFavoritesSortMode();
        if (favMode.startsWith("NAME")) {
            // Compares by last path element, ignoring case; a path whose name is empty, such as
            // "/", compares by its full path, so "/photos/raw" sorts as "raw" and "/" as "/".
            Comparator<String> byName = (a, b) -> {
                String an = new File(a).getName();
                String bn = new File(b).getName();
                if (an.isEmpty()) {
                    an = a;
                }
                if (bn.isEmpty()) {
                    bn = b;
                }
                return an.compareToIgnoreCase(bn);
            };
            // Any mode not starting with NAME, such as MANUAL, keeps the stored list order.
            favs.sort("NAME_DESC".equals(favMode) ? byName.reversed() : byName);
        }
        if (favs.isEmpty()) {
            Label hint = new Label(Messages.t("sidebar.favorites_empty"));
            hint.setStyle("-fx-text-fill: #666; -fx-font-size: 0.9em;");
            favoritesBox.getChildren().add(hint);
            return;
        }
        for (String path : favs) {
            File dir = new File(path);
            // The label falls back to the full path when the file name is empty, matching the
            // comparator's rule.
            Button b = new Button(dir.getName().isEmpty() ? path : dir.getName());
            b.setTooltip(new Tooltip(path));
            b.setMaxWidth(Double.MAX_VALUE);
            b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;");
            b.getStyleClass().add("sidebar-row");
            // Pinned folders that are not directories on disk stay listed but are greyed out.
            if (!dir.isDirectory()) {
                b.setStyle(b.getStyle() + " -fx-text-fill: #777;");
            }
            b.setOnAction(e -> _lambda$refreshFavoritesPanel$1(dir, e));
            b.setOnContextMenuRequested(e -> _lambda$refreshFavoritesPanel$2(path, b, e));
            wireRowDrag(b, "fav", path, (from, to) -> {
                // Reorder the pinned folders by drag and switch to MANUAL so the dragged order sticks.
                List<String> ordered = new ArrayList<>(favs);
                moveBefore(ordered, from, to);
                AppPreferences.setFavoritePaths(ordered);
                AppPreferences.setFavoritesSortMode("MANUAL");
                refreshFavoritesPanel();
            });
            favoritesBox.getChildren().add(b);
        }
    }

    /**
     * Builds the collapsible tags section: a clickable header with a fold arrow, a sort menu, a
     * "+" button, and a scroll area holding tagsBox. It ends by calling refreshTagsPanel, so
     * tagsBox must be assigned first.
     */
    private VBox buildTagsPanel() {
        VBox panel = new VBox(2);
        panel.setPadding(new Insets(4, 6, 6, 6));
        panel.setStyle("-fx-background-color: #252525; -fx-border-color: #333; -fx-border-width: 0 0 1 0;");

        tagsBox = new VBox(2);
        ScrollPane scroll = new ScrollPane(tagsBox);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(190);
        scroll.getStyleClass().add("sidebar-scroll");
        scroll.setStyle("-fx-background-color: transparent;");
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);

        // The collapse state read here sets the initial visibility; later toggles go through the
        // header's click handler.
        boolean tCollapsed = AppPreferences.isTagsCollapsed();
        Label header = new Label();
        header.setStyle("-fx-text-fill: #888; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        header.setMaxWidth(Double.MAX_VALUE);
        header.setCursor(Cursor.HAND);
        // Re-reads the preference on each run, so the arrow tracks the stored state rather than
        // the value captured at build time.
        Runnable refreshHeader = () -> header.setText((AppPreferences.isTagsCollapsed() ? "▸  " : "▾  ")
                + Messages.t("sidebar.tags_header"));
        refreshHeader.run();
        scroll.setVisible(!tCollapsed);
        // Clearing managed together with visible makes a collapsed section take no layout space.
        scroll.setManaged(!tCollapsed);
        header.setOnMouseClicked(e -> _lambda$buildTagsPanel$1(scroll, refreshHeader, e));

        Button manage = new Button("+");
        manage.setTooltip(new Tooltip(Messages.t("menu.tools.manage_tags")));
        manage.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        manage.setOnAction(e -> _lambda$buildTagsPanel$2(e));

        // Shared by all four menu items: it stores the chosen mode and rebuilds the tag rows at
        // once.
        java.util.function.Consumer<String> setTags = mode -> {
            AppPreferences.setTagSortMode(mode);
            refreshTagsPanel();
        };
        Button tagsSortBtn = sortMenuButton(() -> List.of(
                sortModeItem("sidebar.sort_manual", "MANUAL", AppPreferences::getTagSortMode, setTags),
                sortModeItem("sidebar.sort_name", "NAME", AppPreferences::getTagSortMode, setTags),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", AppPreferences::getTagSortMode, setTags),
                sortModeItem("sidebar.sort_uses", "USES", AppPreferences::getTagSortMode, setTags)));

        HBox headerRow = new HBox(header, tagsSortBtn, manage);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(header, Priority.ALWAYS);
        header.setMaxWidth(Double.MAX_VALUE);

        panel.getChildren().addAll(headerRow, scroll);
        refreshTagsPanel();
        return panel;
    }

    /**
     * Renders tags as an indented tree: it groups tags by parent, sorts each sibling group, walks
     * down from the root group, and finally appends any tag the walk did not reach as a flat row.
     */
    private void refreshTagsPanel() {
        if (tagsBox == null) {
            return;
        }
        tagsBox.getChildren().clear();
        RatingsStore store = RatingsStore.get();
        List<RatingsStore.Tag> all = store.allTags();
        if (all.isEmpty()) {
            Label hint = new Label(Messages.t("sidebar.tags_empty"));
            hint.setStyle("-fx-text-fill: #666; -fx-font-size: 0.9em;");
            tagsBox.getChildren().add(hint);
            return;
        }
        // Build a simple hierarchy (parent -> children). Orphans (missing parent)
        // are rendered at root level.
        Set<Integer> present = new HashSet<>();
        for (RatingsStore.Tag t : all) {
            present.add(t.id());
        }
        Map<Integer, List<RatingsStore.Tag>> children = new LinkedHashMap<>();
        // Key 0 groups root tags; a tag whose parentId is null or names a tag not in the list is
        // grouped here as well.
        int rootKey = 0;
        for (RatingsStore.Tag t : all) {
            Integer pid = t.parentId();
            int key = (pid != null && present.contains(pid)) ? pid : rootKey;
            children.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
        }
        // Each sibling list is sorted by the chosen mode; MANUAL uses the stored drag order.
        String tagMode = AppPreferences.getTagSortMode();
        Map<Integer, Integer> byManual = "MANUAL".equals(tagMode) ? store.tagSortOrders() : Map.of();
        // USES puts higher counts first by negating the count: counts 5 and 2 give keys -5 and -2,
        // so the tag with 5 comes first. Ties in every mode fall back to case-insensitive name.
        Comparator<RatingsStore.Tag> cmp = switch (tagMode) {
            case "NAME" -> Comparator.comparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
            case "NAME_DESC" -> Comparator.comparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER).reversed();
            case "USES" -> Comparator
                    .<RatingsStore.Tag> comparingInt(t -> -store.countWithTag(t.id()))
                    .thenComparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
            // Tags without a stored order get 0. An unknown mode also lands here, but byManual is
            // then empty, so every key is 0 and the order is by name alone.
            default -> Comparator.<RatingsStore.Tag> comparingInt(t -> byManual.getOrDefault(t.id(), 0))
                    .thenComparing(RatingsStore.Tag::name, String.CASE_INSENSITIVE_ORDER);
        };
        for (List<RatingsStore.Tag> sibs : children.values()) {
            sibs.sort(cmp);
        }
        Set<Integer> seen = new HashSet<>();
        // Saved before rendering so reorderTag sees the same sibling groups the user sees.
        this.tagSiblings = children;
        addTagRows(children, rootKey, 0, seen);
        // Anything unreached due to cycles in the parent chain → render flat.
        for (RatingsStore.Tag t : all) {
            if (!seen.contains(t.id())) {
                tagsBox.getChildren().add(tagRow(t, 0));
            }
        }
    }

    /**
     * Depth-first walk that adds each tag row and then its subtree directly below it. The seen set
     * stops a tag from being added twice, and the walk stops past depth 8, so deeper tags fall to
     * the flat pass.
     */
    private void addTagRows(Map<Integer, List<RatingsStore.Tag>> children, int parent, int depth, Set<Integer> seen) {
        List<RatingsStore.Tag> kids = children.get(parent);
        if (kids == null || depth > 8) {
            return;
        }
        for (RatingsStore.Tag t : kids) {
            // Set.add returns false for an id already rendered, which guards against a tag
            // repeating within one render.
            if (!seen.add(t.id())) {
                continue;
            }
            tagsBox.getChildren().add(tagRow(t, depth));
            addTagRows(children, t.id(), depth + 1, seen);
        }
    }

    /**
     * Builds one tag row labeled with the tag's name and its current file count, indented by
     * depth.
     */
    private Button tagRow(RatingsStore.Tag t, int depth) {
        RatingsStore store = RatingsStore.get();
        int count = store.countWithTag(t.id());
        Button b = new Button(Messages.t("sidebar.tag_row", t.name(), count));
        b.setMaxWidth(Double.MAX_VALUE);
        // Left padding grows 0.9em per level: depth 0 gives 0.5em and depth 2 gives 0.5 + 1.8 =
        // 2.3em.
        b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em; -fx-padding: 0.25em 0.5em 0.25em "
                + (0.5 + depth * 0.9) + "em;"
                + ((t.color() != null && !t.color().isBlank()) ? " -fx-text-fill: " + t.color() + ";" : ""));
        b.getStyleClass().add("sidebar-row");
        b.setOnAction(e -> _lambda$tagRow$0(t, e));
        b.setOnContextMenuRequested(e -> _lambda$tagRow$1(t, count, store, b, e));
        // Drag keys are tag ids as strings; reorderTag parses them back to ints.
        wireRowDrag(b, "tag", String.valueOf(t.id()), (from, to) -> reorderTag(from, to));
        return b;
    }

    /**
     * Reorder tags by drag. Only allowed within the same parent; drags across
     * parents only show a hint in the status bar.
     */
    private void reorderTag(String fromKey, String toKey) {
        RatingsStore store = RatingsStore.get();
        int dragged;
        int target;
        try {
            // Keys that are not integers end the reorder silently, with no status message.
            dragged = Integer.parseInt(fromKey);
            target = Integer.parseInt(toKey);
        } catch (NumberFormatException ex) {
            return;
        }
        // Takes the first sibling group that holds both ids; the new id order is written to the
        // store and the mode becomes MANUAL, so the stored order decides the next render.
        for (List<RatingsStore.Tag> sibs : tagSiblings.values()) {
            List<Integer> ids = new ArrayList<>();
            for (RatingsStore.Tag t : sibs) {
                ids.add(t.id());
            }
            if (ids.contains(dragged) && ids.contains(target)) {
                moveBefore(ids, dragged, target);
                store.setTagOrder(ids);
                AppPreferences.setTagSortMode("MANUAL");
                refreshTagsPanel();
                return;
            }
        }
        // Reached only when no single group holds both tags, for example when dragging onto a tag
        // under a different parent.
        statusLabel.setText(Messages.t("sidebar.tag_reorder_siblings_only"));
    }

    /** Open the active pane scoped to a tag's keys. */
    private void openTagCollection(RatingsStore.Tag t) {
        // Does nothing when there is no active pane or no tag.
        PaneState pane = activePaneState();
        if (pane == null || t == null) {
            return;
        }
        // Runs before the pane's items are replaced, so a pending edit in the preview is saved
        // before the view changes.
        savePreviewCommentIfDirty();
        RatingsStore store = RatingsStore.get();
        List<String> keys = store.keysWithTag(t.id());
        // Present files are shown; missing and offline ones are counted in the status.
        ResolvedFiles rf = resolveKeys(keys);
        // Replaces the pane's whole item list with the resolved files, then narrows it with the
        // pane's current grid filter.
        pane.items().setAll(rf.items());
        // Honor the pane's active filter.
        applyGridFilter(pane);
        // The status shows the resolved count, then adds a suffix only for a nonzero count: 3
        // shown with 1 missing and 0 offline gives the showing text plus only the missing suffix.
        StringBuilder sb = new StringBuilder(Messages.t("tags.showing", t.name(), rf.items().size()));
        if (rf.missing() > 0) {
            sb.append(" · ").append(Messages.t("tags.missing_suffix", rf.missing()));
        }
        if (rf.offline() > 0) {
            sb.append(" · ").append(Messages.t("tags.offline_suffix", rf.offline()));
        }
        statusLabel.setText(sb.toString());
    }

    /**
     * A fixed sidebar shortcut (Home / File System root): not draggable or
     * removable, carries a tooltip, and keeps the sidebar's alignment and sizing.
     */
    private Button pinnedPlaceButton(String label, String tooltip, File dir) {
        Button b = new Button(label);
        // A null or blank tooltip leaves the button without one.
        if (tooltip != null && !tooltip.isBlank()) {
            b.setTooltip(new Tooltip(tooltip));
        }
        b.setMaxWidth(Double.MAX_VALUE);
        b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;");
        b.getStyleClass().add("sidebar-row");
        // The button passes its directory and the event to a separate action handler.
        b.setOnAction(e -> _lambda$pinnedPlaceButton$0(dir, e));
        return b;
    }

    /**
     * Builds the collapsible saved-filters section the same way as the tags section, but with only
     * MANUAL, NAME and NAME_DESC sort modes. It fills the rows at the end through
     * refreshSavedFiltersPanel.
     */
    private VBox buildSavedFiltersPanel() {
        VBox panel = new VBox(2);
        panel.setPadding(new Insets(4, 6, 6, 6));
        panel.setStyle("-fx-background-color: #252525; -fx-border-color: #333; -fx-border-width: 0 0 1 0;");

        savedFiltersBox = new VBox(2);
        ScrollPane scroll = new ScrollPane(savedFiltersBox);
        scroll.setFitToWidth(true);
        scroll.setMaxHeight(190);
        scroll.getStyleClass().add("sidebar-scroll");
        scroll.setStyle("-fx-background-color: transparent;");
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);

        boolean fCollapsed = AppPreferences.isSavedFiltersCollapsed();
        Label header = new Label();
        header.setStyle("-fx-text-fill: #888; -fx-font-size: 1.07em; -fx-font-weight: bold;");
        header.setMaxWidth(Double.MAX_VALUE);
        header.setCursor(Cursor.HAND);
        Runnable refreshHeader = () -> header.setText((AppPreferences.isSavedFiltersCollapsed() ? "▸  " : "▾  ")
                + Messages.t("filter.saved_title"));
        refreshHeader.run();
        scroll.setVisible(!fCollapsed);
        scroll.setManaged(!fCollapsed);
        header.setOnMouseClicked(e -> _lambda$buildSavedFiltersPanel$1(scroll, refreshHeader, e));

        java.util.function.Consumer<String> setFilters = mode -> {
            AppPreferences.setSavedFiltersSortMode(mode);
            refreshSavedFiltersPanel();
        };
        Button filtersSortBtn = sortMenuButton(() -> List.of(
                sortModeItem("sidebar.sort_manual", "MANUAL", AppPreferences::getSavedFiltersSortMode, setFilters),
                sortModeItem("sidebar.sort_name", "NAME", AppPreferences::getSavedFiltersSortMode, setFilters),
                sortModeItem("sidebar.sort_name_desc", "NAME_DESC", AppPreferences::getSavedFiltersSortMode,
                        setFilters)));

        Button manage = new Button("+");
        manage.setTooltip(new Tooltip(Messages.t("dlg.manage_filters.title")));
        manage.setStyle("-fx-padding: 0 6 0 6; -fx-font-size: 0.85em;");
        manage.setOnAction(e -> _lambda$buildSavedFiltersPanel$4(e));

        HBox headerRow = new HBox(header, filtersSortBtn, manage);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(header, Priority.ALWAYS);

        panel.getChildren().addAll(headerRow, scroll);
        refreshSavedFiltersPanel();
        return panel;
    }

    /**
     * Rebuilds one button per saved filter, sorted by the stored mode, each with a colored label,
     * a tooltip summarizing its criteria, and drag reordering.
     */
    private void refreshSavedFiltersPanel() {
        if (savedFiltersBox == null) {
            return;
        }
        savedFiltersBox.getChildren().clear();
        RatingsStore store = RatingsStore.get();
        // Copied into a new list because all.sort below reorders it in place.
        List<RatingsStore.SavedFilter> all = new ArrayList<>(store.allSavedFilters());
        if (all.isEmpty()) {
            Label hint = new Label(Messages.t("filter.saved_empty"));
            hint.setStyle("-fx-text-fill: #666; -fx-font-size: 0.9em;");
            savedFiltersBox.getChildren().add(hint);
            return;
        }
        // MANUAL uses the stored order; NAME* modes sort by name.
        String fMode = AppPreferences.getSavedFiltersSortMode();
        Map<Integer, Integer> fByManual = "MANUAL".equals(fMode) ? store.savedFilterSortOrders() : Map.of();
        // Stored order, with filters that lack an entry counted as 0 and ties broken by name; when
        // the mode is not MANUAL the map is empty, so this reduces to name order.
        Comparator<RatingsStore.SavedFilter> fCmp = Comparator
                .<RatingsStore.SavedFilter> comparingInt(f -> fByManual.getOrDefault(f.id(), 0)).thenComparing(
                        RatingsStore.SavedFilter::name, String.CASE_INSENSITIVE_ORDER);
        Comparator<RatingsStore.SavedFilter> fChosen = switch (fMode) {
            case "NAME" -> Comparator.comparing(RatingsStore.SavedFilter::name, String.CASE_INSENSITIVE_ORDER);
            case "NAME_DESC" -> Comparator.comparing(RatingsStore.SavedFilter::name, String.CASE_INSENSITIVE_ORDER)
                    .reversed();
            default -> fCmp;
        };
        all.sort(fChosen);
        List<RatingsStore.SavedFilter> list = all;
        for (RatingsStore.SavedFilter f : list) {
            Button b = new Button(f.name());
            b.setMaxWidth(Double.MAX_VALUE);
            b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;"
                    + ((f.color() != null && !f.color().isBlank()) ? " -fx-text-fill: " + f.color() + ";" : ""));
            b.getStyleClass().add("sidebar-row");
            b.setTooltip(new Tooltip(describeSavedFilter(f)));
            b.setOnAction(e -> _lambda$refreshSavedFiltersPanel$1(f, e));
            b.setOnContextMenuRequested(e -> _lambda$refreshSavedFiltersPanel$2(store, f, b, e));
            // Drag keys are filter ids as strings and are parsed back with Integer.valueOf.
            wireRowDrag(b, "filter", String.valueOf(f.id()), (from, to) -> {
                // Reorder saved filters by drag and switch to MANUAL.
                List<Integer> ids = new ArrayList<>();
                // Starts from the sorted list as displayed, so after moving the dragged id, the
                // stored order matches what the user sees.
                for (RatingsStore.SavedFilter x : list) {
                    ids.add(x.id());
                }
                moveBefore(ids, Integer.valueOf(from), Integer.valueOf(to));
                store.setSavedFilterOrder(ids);
                AppPreferences.setSavedFiltersSortMode("MANUAL");
                refreshSavedFiltersPanel();
            });
            savedFiltersBox.getChildren().add(b);
        }
    }

    /**
     * Joins the filter's active criteria with " · " in a fixed order: stars, flag, tag name,
     * quoted text. For example, a three-star filter with text "cat" gives the stars label, then
     * "\"cat\"". With no criteria it returns the matches-all text.
     */
    private String describeSavedFilter(RatingsStore.SavedFilter f) {
        List<String> parts = new ArrayList<>();
        if (f.minStars() > 0) {
            parts.add(Messages.t("dlg.manage_filters.stars", f.minStars()));
        }
        // A flag of NONE, blank or null counts as no criterion.
        if (f.flag() != null && !f.flag().isBlank() && !"NONE".equals(f.flag())) {
            parts.add(f.flag());
        }
        // If no current tag has the stored id, the tag part is left out of the summary.
        if (f.tagId() != null) {
            // Show the tag's name rather than its id.
            for (RatingsStore.Tag t : RatingsStore.get().allTags()) {
                if (t.id() == f.tagId()) {
                    parts.add(t.name());
                    break;
                }
            }
        }
        if (f.textQuery() != null && !f.textQuery().isBlank()) {
            parts.add("\"" + f.textQuery() + "\"");
        }
        return parts.isEmpty() ? Messages.t("dlg.manage_filters.matches_all") : String.join(" · ", parts);
    }

    /** Rebuild the tag-filter choice box of both panes. */
    private void refreshTagFilterChoices() {
        refreshTagFilterChoices(pane1);
        refreshTagFilterChoices(pane2);
    }

    /**
     * Refresh one pane's tag-filter choice box, keeping the user's selection if
     * still valid.
     */
    private void refreshTagFilterChoices(PaneState p) {
        // Panes without a tag-filter choice box are skipped.
        ChoiceBox<String> cb = p.tagFilterChoice();
        if (cb == null) {
            return;
        }
        String cur = cb.getValue();
        // Rebuilds the items with "Any" first and then every tag name in store order, replacing
        // what was there.
        cb.getItems().setAll("Any");
        for (RatingsStore.Tag t : RatingsStore.get().allTags()) {
            cb.getItems().add(t.name());
        }
        // Keeps the previous choice only if that name still exists; after a tag is renamed or
        // deleted, the box falls back to "Any".
        if (cur != null && cb.getItems().contains(cur)) {
            cb.setValue(cur);
        } else {
            cb.setValue("Any");
        }
    }
}
