package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.AiResultWarmup;
import com.sytera.cullstack.service.CreationTimes;
import com.sytera.cullstack.service.EmbeddedMetadataImport;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Owns the pane toolbar filter UI:
 * <ul>
 *   <li>The filter bar (view mode, sort, rating, flag, colour, date,
 *       tag, stack, AI, scan, subfolders, isolate-selected).</li>
 *   <li>The saved filters panel in the sidebar.</li>
 *   <li>The per-pane filter predicate
 *       ({@link #applyGridFilter(PaneState)}), re-applied whenever a
 *       filter control or the pane's filter state changes.</li>
 * </ul>
 */
final class GridFilter {

    private final MainController mc;
    GridFilter(MainController mc) { this.mc = mc; }

    // -- Filter bar widgets ----------------------------------------------
    // Built by buildGridFilterBar(); their handlers write the active
    // pane's filter state and re-run applyGridFilter.
    ChoiceBox<PaneViewMode> filterViewChoice;
    ChoiceBox<String> filterRatingChoice;
    ChoiceBox<String> filterFlagChoice;
    ComboBox<String> filterColorChoice;
    ComboBox<String> filterDateChoice;
    ChoiceBox<String> filterTagChoice;
    /**
     * Stack scope: localized labels mapped to the pane's stack filter
     * {@code "all" | "stacks_only" | "stacks_flat"}.
     */
    ChoiceBox<String> filterStackChoice;
    ChoiceBox<String> filterAiChoice;          // visibility = user's AI-detection pref
    /** Container holding the second row (AI search, AI filter, scan). */
    Region aiFilterBar;
    /**
     * Scan filter — a menu rather than a single choice, because the
     * content-scan kinds are independent and several can be ticked at
     * once. The ticked kinds are either the only ones shown (Show) or
     * hidden (Hide).
     */
    MenuButton filterScanButton;            // label shows Any / the one kind / a count
    /**
     * Keyed by kind id in SCAN_ORDER; the menu items and the collected kinds follow this order.
     */
    private final java.util.Map<String, CheckMenuItem> scanItems =
            new java.util.LinkedHashMap<>();  // kind id -> its checkbox
    private RadioMenuItem scanShowItem, scanHideItem;

    /** Display order for the scan menu rows. */
    static final ScanTags.Kind[] SCAN_ORDER = {
            ScanTags.Kind.CLOSED_EYES, ScanTags.Kind.SOFT_EYES, ScanTags.Kind.BLURRY,
            ScanTags.Kind.EXPOSURE, ScanTags.Kind.FACES, ScanTags.Kind.PEOPLE,
            ScanTags.Kind.NSFW };
    ToggleButton subfoldersBtn;
    /** Sort button: direction radios followed by one radio per field. */
    MenuButton filterSortMenu;
    /** The two direction radios (populated by buildGridFilterBar). */
    private RadioMenuItem sortAscItem, sortDescItem;
    /** One radio per {@link SortField}; the current field is the ticked one. */
    private final Map<SortField, RadioMenuItem> sortItems =
            new EnumMap<>(SortField.class);
    /**
     * Stays null until an AI search has produced scores. Every file fails AI search while it is
     * null.
     */
    Map<FileItem, Float> clipScores;           // AI search score per item

    // Folders whose ratings have already been merged into the RatingsStore
    // this session — applyGridFilter's "unrated" match requires both "no
    // recorded stars" AND a read folder, so rated-but-not-yet-read photos
    // are never shown as unrated.
    private final Set<File> ratingsReadDirs = ConcurrentHashMap.newKeySet();
    /**
     * Folders handed to the background reader and not yet finished. Both sets are concurrent
     * because the executor thread writes them while the FX-thread predicate reads them.
     */
    private final Set<File> ratingsReading  = ConcurrentHashMap.newKeySet();
    /**
     * Folders whose reading was cancelled or threw. Filter passes skip them until the user picks a
     * rating filter again, so a cancel sticks and a failing folder is not retried in a loop.
     */
    private final Set<File> ratingsGivenUp  = ConcurrentHashMap.newKeySet();
    /**
     * Ensures the remote-items note is shown only once.
     */
    private boolean remoteUnratedNoteShown = false;

    /**
 * Builds the filter bar: a first row with view, sort, rating, flag,
 * colour, date, tag and stack controls plus the subfolders and isolate
 * toggles, and a second row with AI search, the AI filter and the scan
 * filter. Handlers ignore changes while syncingFilterBar is set, so the
 * bar can be repainted without re-firing them.
 */
    Region buildGridFilterBar() {
        // -- star filter (min rating)
        Label ratingLabel = new Label(Messages.t("filter.rating_label"));
        ratingLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterRatingChoice = new ChoiceBox<>();
        filterRatingChoice.getStyleClass().add("no-arrow");
        filterRatingChoice.getItems().addAll(
                "Any", "Unrated", "★", "★★", "★★★", "★★★★", "★★★★★");
        filterRatingChoice.setValue("Any");
        filterRatingChoice.setStyle("-fx-font-family: 'Helvetica', 'Arial', sans-serif;");
        filterRatingChoice.setConverter(MainController.anyFilterConverter());
        filterRatingChoice.valueProperty().addListener((obs, o, n) -> {
            // Set while the bar is repainted from a pane. Skipping here keeps a repaint from
            // writing the old values back or re-filtering.
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            // Any or null maps to 0, Unrated to -1, and otherwise the stars are counted. For
            // example, "★★★" gives 3.
            if (n == null || n.equals("Any")) ps.setMinRating(0);
            else if (n.equals("Unrated")) ps.setMinRating(PaneState.UNRATED);
            else ps.setMinRating((int) n.chars().filter(ch -> ch == '★').count());
            ratingsGivenUp.clear();
            applyGridFilter(ps);
        });
        // Disabled while ratings and flags are not available.
        MainController.bindDisableTo(filterRatingChoice, FeatureGate::ratingsAndFlags);

        Label flagLabel = new Label(Messages.t("filter.flag_label"));
        flagLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterFlagChoice = new ChoiceBox<>();
        filterFlagChoice.getStyleClass().add("no-arrow");
        filterFlagChoice.getItems().addAll("All", "Pick", "Reject", "Unflagged");
        filterFlagChoice.setValue("All");
        filterFlagChoice.setConverter(MainController.filterBarConverter());
        filterFlagChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            ps.setFlagFilter(n);
            applyGridFilter(ps);
        });
        MainController.bindDisableTo(filterFlagChoice, FeatureGate::ratingsAndFlags);

        Label colorLabel = new Label(Messages.t("filter.color_label"));
        colorLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        // A ComboBox rather than a ChoiceBox so the colour dot shows both
        // in the open list and on the button.
        filterColorChoice = new ComboBox<>();
        filterColorChoice.getStyleClass().add("no-arrow");
        filterColorChoice.getItems().addAll("All", "None", "Red", "Orange", "Yellow",
                "Green", "Blue", "Purple", "Pink");
        filterColorChoice.setValue("All");
        javafx.util.Callback<javafx.scene.control.ListView<String>,
                javafx.scene.control.ListCell<String>> colorCell = lv -> new javafx.scene.control.ListCell<>() {
            private final javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(5);
            { setGraphicTextGap(8); dot.setStroke(javafx.scene.paint.Color.rgb(0, 0, 0, 0.5));
                dot.setStrokeWidth(0.75); }
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setGraphic(null); setText(null); return; }
                setText(MainController.filterLabel(v));
                // A null hex shows the text with no dot. A hex value that does not parse gets a
                // gray dot instead.
                String hex = MainController.swatchHexFor(v);
                if (hex == null) { setGraphic(null); }
                else { try { dot.setFill(javafx.scene.paint.Color.web(hex)); }
                catch (Exception ex) { dot.setFill(javafx.scene.paint.Color.GRAY); }
                    setGraphic(dot); }
            }
        };
        // The button cell comes from the same factory with no ListView, so the closed button shows
        // the same dot as the open list.
        filterColorChoice.setCellFactory(colorCell);
        filterColorChoice.setButtonCell(colorCell.call(null));
        filterColorChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            ps.setColorFilter(n);
            applyGridFilter(ps);
        });
        // -- Date filter (ComboBox, so the button cell can show the chosen window) --
        Label dateLabel = new Label(Messages.t("filter.date_label"));
        dateLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterDateChoice = new ComboBox<>();
        filterDateChoice.getStyleClass().add("no-arrow");
        filterDateChoice.getItems().addAll("All", "today", "7d", "30d", "month", "year", "range", "specific");
        filterDateChoice.setValue("All");
        filterDateChoice.setConverter(new javafx.util.StringConverter<String>() {
            @Override public String toString(String k) {
                if (k == null) return "";
                // The "All" item is looked up under the "any" message key.
                return Messages.t("filter.date." + (k.equals("All") ? "any" : k));
            }
            @Override public String fromString(String s) { return null; }
        });
        filterDateChoice.setButtonCell(new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(String k, boolean empty) {
                super.updateItem(k, empty);
                if (empty || k == null) { setText(""); return; }
                // The button cell shows the chosen window only once a start date exists. Before
                // that it shows the plain preset label.
                if (("range".equals(k) || "specific".equals(k)) && mc.activePane().getDateFrom() > 0L) {
                    PaneState ps = mc.activePane();
                    setText(MainController.formatDateWindow(k, ps.getDateFrom(), ps.getDateTo()));
                    return;
                }
                setText(Messages.t("filter.date." + (k.equals("All") ? "any" : k)));
            }
        });
        filterDateChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            if ("range".equals(n) || "specific".equals(n)) {
                // Both entries open the date prompt, differing only in its
                // mode. Confirming sets from/to; cancelling restores the
                // previous choice.
                long[] win = mc.promptDateRange("specific".equals(n));
                // The old value is restored under the sync flag. Without the flag, restoring it
                // would re-enter this listener and could open the prompt again.
                if (win == null) {            // cancelled → previous value
                    mc.syncingFilterBar = true;
                    try { filterDateChoice.setValue(o); }
                    finally { mc.syncingFilterBar = false; }
                    return;
                }
                // The window is stored before the preset, so the pane never holds "range" or
                // "specific" without its from/to values.
                ps.setDateRange(win[0], win[1]);
                ps.setDateFilter(n);
                // Re-set the value so the button cell re-renders with the
                // chosen window.
                mc.syncingFilterBar = true;
                // Setting the same value again fires no change, so null is set first to force the
                // button cell to re-render. Both writes happen under the sync flag, so this
                // listener ignores them.
                try { filterDateChoice.setValue(null); filterDateChoice.setValue(n); }
                finally { mc.syncingFilterBar = false; }
            } else ps.setDateFilter(n == null ? "All" : n);
            applyGridFilter(ps);
        });

        // -- tag filter: "Any" plus every defined tag.
        filterTagChoice = new ChoiceBox<>();
        filterTagChoice.getStyleClass().add("no-arrow");
        // Register the choice on both panes first so refreshTagFilterChoices
        // populates this very list.
        mc.pane1.setTagFilterChoice(filterTagChoice);
        mc.pane2.setTagFilterChoice(filterTagChoice);
        mc.refreshTagFilterChoices(mc.pane1);
        filterTagChoice.setValue("Any");
        filterTagChoice.setConverter(MainController.anyFilterConverter());
        filterTagChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            if (n == null || "Any".equals(n)) {
                ps.setTagFilterId(-1);
                applyGridFilter(ps);
                return;
            }
            // Resolve the tag name back to the tag id and apply.
            for (RatingsStore.Tag tag : RatingsStore.get().allTags()) {
                if (tag.name().equals(n)) { ps.setTagFilterId(tag.id()); applyGridFilter(ps); break; }
            }
        });
        MainController.bindDisableTo(filterTagChoice, FeatureGate::tags);
        Label tagLabel = new Label("Tag");
        tagLabel.setStyle("-fx-text-fill: -cs-text-soft;");

        // -- "Stacks" control: per-pane scope.
        Label stackLabel = new Label(Messages.t("filter.stack_label"));
        stackLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterStackChoice = new ChoiceBox<>();
        filterStackChoice.getStyleClass().add("no-arrow");
        String stackAll = Messages.t("filter.stack_all");
        String stackOnly = Messages.t("filter.stack_only");
        String stackFlat = Messages.t("filter.stack_flat");
        filterStackChoice.getItems().addAll(stackAll, stackOnly, stackFlat);
        // Canonical model values stay English; the choice labels are localized and mapped
        // back to fixed values when read. "All" is the default.
        filterStackChoice.setValue(stackAll);
        filterStackChoice.setTooltip(new Tooltip(
                Messages.t("filter.stack_tooltip")));
        filterStackChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            // Localized choice → canonical scope value.
            String v = stackOnly.equals(n) ? "stacks_only"
                    : stackFlat.equals(n) ? "stacks_flat" : "all";
            ps.setStackFilter(v);
            applyGridFilter(ps);
        });
        MainController.bindDisableTo(filterStackChoice, FeatureGate::stackEdits);

        // -- AI-pictures filter: all / AI only / non-AI only. The labels
        // are localized; the stored value stays a canonical key.
        Label aiLabel = new Label(Messages.t("filter.ai_label"));
        aiLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterAiChoice = new ChoiceBox<>();
        filterAiChoice.getStyleClass().add("no-arrow");
        String aiAll = Messages.t("filter.ai_all");
        String aiOnly = Messages.t("filter.ai_only");
        String aiNonOnly = Messages.t("filter.ai_non_only");
        filterAiChoice.getItems().addAll(aiAll, aiOnly, aiNonOnly);
        filterAiChoice.setValue(aiAll);
        filterAiChoice.setTooltip(new Tooltip(
                Messages.t("filter.ai_tooltip")));
        filterAiChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;
            PaneState ps = mc.activePane();
            // Localized choice → canonical mode value.
            String v = aiOnly.equals(n) ? "ai_only"
                    : aiNonOnly.equals(n) ? "non_ai_only" : "all";
            ps.setAiFilter(v);
            applyGridFilter(ps);
        });

        // -- Scan menu: Show / Hide mode radios, then one checkbox per kind.
        Label scanLabel = new Label(Messages.t("scan.filter.label"));
        scanLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        filterScanButton = new MenuButton();
        filterScanButton.getStyleClass().add("no-arrow");
        filterScanButton.setTooltip(new Tooltip(
                Messages.t("scan.filter.tooltip")));
        for (ScanTags.Kind k : SCAN_ORDER) {
            CheckMenuItem ci = new CheckMenuItem(
                    Messages.t("scan.filter.only." + k.id));
            String kid = k.id;
            // The kind is passed only when the item becomes ticked, so unticking never offers a
            // scan.
            ci.setOnAction(e -> scanMenuChanged(ci.isSelected() ? kid : null));
            scanItems.put(k.id, ci);
        }
        ToggleGroup mode = new ToggleGroup();
        scanShowItem = new RadioMenuItem(Messages.t("scan.filter.show"));
        scanHideItem = new RadioMenuItem(Messages.t("scan.filter.hide"));
        scanShowItem.setToggleGroup(mode); scanHideItem.setToggleGroup(mode);
        scanShowItem.setSelected(true);     // show is the default mode
        // The mode radios pass null, so switching between Show and Hide never offers a scan.
        scanShowItem.setOnAction(e -> scanMenuChanged(null));
        scanHideItem.setOnAction(e -> scanMenuChanged(null));
        filterScanButton.getItems().addAll(scanShowItem, scanHideItem, new SeparatorMenuItem());
        filterScanButton.getItems().addAll(scanItems.values());
        // The first paint shows "Any", matching the unticked items.
        paintScanButton(false, Set.of());

// AI detection off → the AI filter label and control both drop from
        // layout.
        Runnable refreshAiVisibility = () -> {
            boolean on = AppPreferences.isAiDetectionEnabled();
            aiLabel.setVisible(on);   aiLabel.setManaged(on);
            filterAiChoice.setVisible(on); filterAiChoice.setManaged(on);
        };
        refreshAiVisibility.run();
        // Kept on the controller so the visibility can be rerun when the preference changes.
        mc.aiDetectionVisibilityRefresh = refreshAiVisibility;

        // -- View mode
        filterViewChoice = new ChoiceBox<>();
        filterViewChoice.getStyleClass().add("no-arrow");
        filterViewChoice.getItems().addAll(PaneViewMode.GRID, PaneViewMode.NAMES,
                PaneViewMode.LIST, PaneViewMode.TEXT, PaneViewMode.DETAIL,
                PaneViewMode.CUSTOM);
        filterViewChoice.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(PaneViewMode m) {
                if (m == null) return "";
                // One icon per mode.
                return switch (m) {
                    case GRID   -> "▦ " + Messages.t("view_mode.grid");
                    case NAMES  -> "▥ " + Messages.t("view_mode.names");
                    case LIST   -> "☰ " + Messages.t("view_mode.list");
                    case TEXT   -> "≡ " + Messages.t("view_mode.text");
                    case DETAIL -> "⋮ " + Messages.t("view_mode.detail");
                    case CUSTOM -> "☑ " + Messages.t("view_mode.custom");
                };
            }
            @Override public PaneViewMode fromString(String s) { return null; }
        });
        // Initial value from pane 1.
        filterViewChoice.setValue(mc.pane1.getViewMode());
        filterViewChoice.setTooltip(new Tooltip(
                Messages.t("filter.view_tooltip")));
        filterViewChoice.valueProperty().addListener((obs, o, n) -> {
            if (mc.syncingFilterBar) return;          // repaint, not a pick
            PaneState ps = mc.activePane();
            // A repaint that sets the pane's current mode is ignored, so only a real change is
            // applied and persisted.
            if (n != null && n != ps.getViewMode()) {
                // Manual pick: apply and persist for this pane.
                ps.setViewMode(n);
                mc.applyViewMode(ps);
                AppPreferences.setPaneViewMode(ps.id, n.name());
            }
        });

        Label viewLabel = new Label(Messages.t("filter.view_label"));
        viewLabel.setStyle("-fx-text-fill: -cs-text-soft;");
Label sortLabel = new Label(Messages.t("filter.sort_label"));
        sortLabel.setStyle("-fx-text-fill: -cs-text-soft;");
    // -- Sort: one menu button with the direction radios first, then a
    // radio per sort field.
    filterSortMenu = new MenuButton();
    filterSortMenu.getStyleClass().add("no-arrow");
    filterSortMenu.setTooltip(new Tooltip(Messages.t("filter.sort_tooltip")));
    // Direction and field are two independent choices.
    ToggleGroup sortGroup = new ToggleGroup();
    sortAscItem = new RadioMenuItem(Messages.t("sort.ascending"));
    sortDescItem = new RadioMenuItem(Messages.t("sort.descending"));
    sortAscItem.setToggleGroup(sortGroup);
    sortDescItem.setToggleGroup(sortGroup);
    sortAscItem.setOnAction(e -> sortDirChosen(true));
    sortDescItem.setOnAction(e -> sortDirChosen(false));
    filterSortMenu.getItems().addAll(sortAscItem, sortDescItem,
            new SeparatorMenuItem());
    ToggleGroup fieldGroup = new ToggleGroup();
    for (SortField f : SortField.values()) {
        RadioMenuItem mi = new RadioMenuItem(f.label());
        mi.setToggleGroup(fieldGroup);
        mi.setOnAction(e -> {
            PaneState ps = mc.activePane();
            ps.setSortField(f);           // direction stays
            paintSort(f, ps.getSortAsc());
            mc.applySort(ps);
            mc.persistSortForCurrentFolder(ps);
        });
        sortItems.put(f, mi);
        filterSortMenu.getItems().add(mi);
    }
    // Both panes are sorted first. Then the menu is painted from pane 1 under the sync flag,
    // matching the initial view mode also taken from pane 1.
    mc.applySort(mc.pane1);
    mc.applySort(mc.pane2);
    mc.syncingFilterBar = true;
    try { paintSort(mc.pane1.getSortField(), mc.pane1.getSortAsc()); }
    finally { mc.syncingFilterBar = false; }

        // Isolation toggle: on with a selection narrows the pane to the
        // selected items; on again clears the isolation.
        mc.isolateSelectedBtn = new ToggleButton();
        mc.isolateSelectedBtn.setTooltip(
                new Tooltip(Messages.t("filter.isolate_tip")));
        mc.isolateSelectedBtn.setOnAction(e -> {
            PaneState ps = mc.activePane();
            if (ps.isIsolate()) {
                mc.clearIsolation(ps);
            } else if (!ps.selected().isEmpty()) {
                mc.isolateSelection(ps, new java.util.ArrayList<>(ps.selected()));
            } else {
                // With no selection and no isolation, nothing is isolated, and the button is only
                // repainted to match.
                mc.updateIsolateButton();   // no selection: repaint the button state
            }
        });
        mc.updateIsolateButton();

        // Each filter label sits next to its control. FlowPane keeps the
        // controls at their own size and wraps them when the window narrows.
        FlowPane filterRow = new FlowPane(10, 6);
        // subfoldersBtn must already be built before this method runs, because it is dereferenced
        // here.
        subfoldersBtn.getStyleClass().add("filter-toggle");
        mc.isolateSelectedBtn.getStyleClass().add("filter-toggle");
        filterRow.getChildren().addAll(
                MainController.filterGroup(viewLabel, filterViewChoice),
                MainController.filterGroup(sortLabel, filterSortMenu),
                MainController.filterGroup(ratingLabel, filterRatingChoice),
                MainController.filterGroup(flagLabel, filterFlagChoice),
                MainController.filterGroup(colorLabel, filterColorChoice),
                MainController.filterGroup(dateLabel, filterDateChoice),
                MainController.filterGroup(tagLabel, filterTagChoice),
                MainController.filterGroup(stackLabel, filterStackChoice),
                MainController.filterGroup(subfoldersBtn),
                MainController.filterGroup(mc.isolateSelectedBtn));
// The AI choice is fitted too, even while it is hidden, so it has the right width when it is
// shown.
for (Control fc : new Control[]{filterViewChoice,
                filterRatingChoice, filterFlagChoice, filterColorChoice,
filterDateChoice, filterTagChoice, filterStackChoice, filterAiChoice}) {
                fitToShownValue(fc);
}
        filterRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        filterRow.setRowValignment(javafx.geometry.VPos.CENTER);
        filterRow.setPadding(new javafx.geometry.Insets(6, 10, 6, 10));
        filterRow.setStyle("-fx-background-color: -cs-bg-chrome; " +
                "-fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");

        // Second row: AI search field + hint, AI filter and scan filter.
        FlowPane aiRow = new FlowPane(8, 4);
        Label aiBarLabel = new Label(Messages.t("filter.ai_bar_label"));
        aiBarLabel.setStyle("-fx-text-fill: -cs-text-soft;");
        aiRow.getChildren().addAll(
                MainController.filterGroup(aiBarLabel),
                MainController.filterGroup(mc.aiSearchField, mc.searchAiHint),
                MainController.filterGroup(aiLabel, filterAiChoice),
                MainController.filterGroup(scanLabel, filterScanButton));
        aiRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        aiRow.setRowValignment(javafx.geometry.VPos.CENTER);
        aiRow.setPadding(new javafx.geometry.Insets(4, 10, 4, 10));
        aiRow.setStyle("-fx-background-color: -cs-bg-chrome; "
                + "-fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");
        aiFilterBar = aiRow;

        return new VBox(filterRow, aiRow);
    }

    /**
 * Apply a saved filter to the given pane's state and re-filter.
 */
    private void applySavedFilter(RatingsStore.SavedFilter f, PaneState ps) {
        // The gate is checked first, so a denied gate leaves the pane's filter state untouched.
        if (!mc.requireGate(FeatureGate::smartCollections)) return;
        // Only stars, flag, text and tag come from the saved filter. Colour, date, stack, AI and
        // scan keep the pane's current values.
        ps.setMinRating(f.minStars());
        ps.setFlagFilter(f.flag() == null ? "All" : f.flag());
        // The text is lower-cased to match the lower-cased comparisons in the predicate. A saved
        // filter always searches by name.
        ps.setTextFilter(f.textQuery() == null ? "" : f.textQuery().toLowerCase());
        ps.setSearchMode(SearchMode.NAME);
        ps.setTagFilterId(f.tagId() == null ? -1 : f.tagId());
        // Repaint the filter bar when the active pane received the values.
        if (ps == mc.activePane()) mc.bindFilterBarToActivePane();
        applyGridFilter(ps);
    }

    /** Rebuilds the saved filters list in the sidebar. */
    void refreshSavedFiltersPanel() {
        if (mc.savedFiltersBox == null) return;
        mc.savedFiltersBox.getChildren().clear();
        RatingsStore store = RatingsStore.get();
        List<RatingsStore.SavedFilter> filters = new ArrayList<>(store.allSavedFilters());
        if (filters.isEmpty()) {
            Label empty = new Label(Messages.t("filter.saved_empty"));
            empty.setStyle("-fx-text-fill: -cs-text-faint; -fx-font-size: 0.9em;");
            mc.savedFiltersBox.getChildren().add(empty);
            return;
        }
        String sortMode = AppPreferences.getSavedFiltersSortMode();
        // Manual positions are loaded only in MANUAL mode. Any other unrecognized mode falls to
        // the default branch with an empty map, so every filter gets position 0 and the list ends
        // up sorted by name.
        Map<Integer, Integer> order = "MANUAL".equals(sortMode) ? store.savedFilterSortOrders() : Map.of();
        Comparator<RatingsStore.SavedFilter> byName =
                Comparator.comparing(RatingsStore.SavedFilter::name, String.CASE_INSENSITIVE_ORDER);
        Comparator<RatingsStore.SavedFilter> cmp = switch (sortMode) {
            case "NAME" -> byName;
            case "NAME_DESC" -> byName.reversed();
            // A filter with no stored position counts as 0, so it sorts ahead of filters with
            // positive positions. Equal positions are ordered by name.
            default -> Comparator.<RatingsStore.SavedFilter>comparingInt(
                    sf -> order.getOrDefault(sf.id(), 0)).thenComparing(byName);
        };
        filters.sort(cmp);
        for (RatingsStore.SavedFilter sf : filters) {
            Button row = new Button(sf.name());
            // Mnemonic parsing is off so underscores in a filter name show literally.
            row.setMnemonicParsing(false);
            row.setMaxWidth(Double.MAX_VALUE);
            row.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;"
                    + (sf.color() != null && !sf.color().isBlank() ? " -fx-text-fill: " + sf.color() + ";" : ""));
            row.getStyleClass().add("sidebar-row");
            row.setTooltip(new Tooltip(describeSavedFilter(sf)));
            row.setOnAction(e -> applySavedFilter(sf, mc.activePane()));
            row.setOnContextMenuRequested(e -> {
                ContextMenu menu = MainController.scaledMenu();
                MenuItem del = MainController.mi("\u2715", Messages.t("common.delete"));
                del.setOnAction(ev -> { store.deleteSavedFilter(sf.id()); refreshSavedFiltersPanel(); });
                menu.getItems().add(del);
                menu.show(row, e.getScreenX(), e.getScreenY());
            });
            // Dragging a row reorders the list and switches to manual order.
            mc.wireRowDrag(row, "filter", String.valueOf(sf.id()), (dragged, target) -> {
                // The ids are taken from the list as displayed, so the saved order starts from
                // what the user sees before the dragged row moves.
                List<Integer> ids = new ArrayList<>();
                for (RatingsStore.SavedFilter other : filters) ids.add(other.id());
                MainController.moveBefore(ids, Integer.valueOf(dragged), Integer.valueOf(target));
                store.setSavedFilterOrder(ids);
                // Switching to MANUAL makes the stored order the one used on the rebuild.
                AppPreferences.setSavedFiltersSortMode("MANUAL");
                refreshSavedFiltersPanel();
            });
            mc.savedFiltersBox.getChildren().add(row);
        }
    }

    /** One-line summary of a saved filter for its tooltip. */
    String describeSavedFilter(RatingsStore.SavedFilter f) {
        List<String> parts = new ArrayList<>();
        if (f.minStars() > 0) parts.add(Messages.t("dlg.manage_filters.stars", f.minStars()));
        else if (f.minStars() == -1) parts.add(Messages.t("filter.unrated"));
        // A flag of "NONE" or a blank flag adds no part to the summary.
        if (f.flag() != null && !f.flag().isBlank() && !"NONE".equals(f.flag())) parts.add(f.flag());
        if (f.tagId() != null) {
            for (RatingsStore.Tag tag : RatingsStore.get().allTags()) {
                if (tag.id() == f.tagId()) { parts.add(tag.name()); break; }
            }
        }
        if (f.textQuery() != null && !f.textQuery().isBlank()) parts.add("\"" + f.textQuery() + "\"");
        // For example, 3 stars, Pick, a tag and the text "beach" join as "3 stars · Pick · tag ·
        // "beach"". An empty filter gets the matches-all text.
        return parts.isEmpty() ? Messages.t("dlg.manage_filters.matches_all") : String.join(" \u00b7 ", parts);
    }

    /**
     * Sizes a filter control to the width of the value it currently shows
     * (plus its arrow), refitting whenever the value, skin, scene or the
     * shown label's text, font or graphic changes.
     */
    static void fitToShownValue(Control c) {
        if (c == null) return;
        boolean combo = c instanceof ComboBoxBase;
        String textSel = combo ? ".list-cell" : ".label";
        String arrowSel = combo ? ".arrow-button" : ".open-button";
        // A one-slot holder, because the listeners attached inside measure must call refit before
        // refit itself is assigned, and a lambda cannot refer to a local variable that is assigned
        // after it.
        Runnable[] refit = new Runnable[1];
        Runnable measure = () -> {
            Node shown = c instanceof ComboBox<?> box && box.getButtonCell() != null
                    ? box.getButtonCell() : c.lookup(textSel);
            if (!(shown instanceof Labeled labeled)) return;
            // Hook the shown label once per control.
            if (c.getProperties().putIfAbsent("cs.fitHooked", labeled) != labeled) {
                labeled.textProperty().addListener((obs, o, n) -> refit[0].run());
                labeled.fontProperty().addListener((obs, o, n) -> refit[0].run());
                labeled.graphicProperty().addListener((obs, o, n) -> refit[0].run());
            }
            labeled.applyCss();
            if (labeled.getGraphic() instanceof Parent graphic) graphic.applyCss();
            // Worked example: a label measuring 63.2 px is rounded up to 64. With 6 px insets on
            // each side and the 4 px margin that gives 80, and the arrow's width is added only
            // when the arrow is visible.
            double w = Math.ceil(labeled.prefWidth(-1)) + c.snappedLeftInset() + c.snappedRightInset() + 4;
            if (c.lookup(arrowSel) instanceof Region arrow && arrow.isVisible()) w += arrow.prefWidth(-1);
            // Writes the width only when it moves by more than half a pixel. Each resize can
            // re-render the shown label and fire its listeners again, so this stops measure from
            // rescheduling itself forever.
            if (Math.abs(c.getPrefWidth() - w) > 0.5) c.setPrefWidth(w);
            c.setMinWidth(Region.USE_PREF_SIZE);
        };
        // Every refit is deferred with runLater, so the measurement happens after the value, skin
        // or scene change has been processed rather than in the middle of the change notification.
        refit[0] = () -> Platform.runLater(measure);
        // ChoiceBox is not a ComboBoxBase, so each kind needs its own value listener. A control
        // that is neither is refitted only on skin or scene changes.
        if (c instanceof ChoiceBox<?> choice) choice.valueProperty().addListener((obs, o, n) -> refit[0].run());
        if (c instanceof ComboBoxBase<?> base) base.valueProperty().addListener((obs, o, n) -> refit[0].run());
        c.skinProperty().addListener((obs, o, n) -> refit[0].run());
        c.sceneProperty().addListener((obs, o, n) -> refit[0].run());
    }

    /** Ticks the field and direction radios and labels the sort button. */
    void paintSort(SortField field, boolean asc) {
        if (filterSortMenu == null) return;
        // A null field is painted as NAME.
        SortField f = field == null ? SortField.NAME : field;
        RadioMenuItem mi = sortItems.get(f);
        if (mi != null) mi.setSelected(true);
        (asc ? sortAscItem : sortDescItem).setSelected(true);
        // Manual order has no direction.
        boolean manual = f == SortField.MANUAL;
        sortAscItem.setDisable(manual);
        sortDescItem.setDisable(manual);
        filterSortMenu.setText(f.label());
    }

    private void sortDirChosen(boolean asc) {
        PaneState ps = mc.activePane();
        // Re-choosing the current direction is a no-op, so it causes no re-sort and no persist.
        if (ps == null || ps.getSortAsc() == asc) return;
        ps.setSortAsc(asc);
        paintSort(ps.getSortField(), asc);
        mc.applySort(ps);
        mc.persistSortForCurrentFolder(ps);
    }

    /** Repaints the scan menu from the pane's scan filter state. */
    void syncScanChoices(PaneState ps) {
        // A no-op until the bar is built.
        if (ps == null || filterScanButton == null) return;
        for (Map.Entry<String, CheckMenuItem> e : scanItems.entrySet())
            e.getValue().setSelected(ps.getScanKinds().contains(e.getKey()));
        (ps.isScanHide() ? scanHideItem : scanShowItem).setSelected(true);
        paintScanButton(ps.isScanHide(), ps.getScanKinds());
    }

    private void scanMenuChanged(String tickedKind) {
        PaneState ps = mc.activePane();
        if (ps == null) return;
        List<String> kinds = new ArrayList<>();
        // scanItems keeps insertion order, so the kinds come out in SCAN_ORDER.
        for (Map.Entry<String, CheckMenuItem> e : scanItems.entrySet())
            if (e.getValue().isSelected()) kinds.add(e.getKey());
        ps.setScanKinds(kinds);
        ps.setScanHide(scanHideItem.isSelected());
        paintScanButton(ps.isScanHide(), ps.getScanKinds());
        applyGridFilter(ps);
        // A newly ticked kind may offer to scan the folder.
        if (tickedKind != null) mc.offerScanIfUntagged(ps, tickedKind);
    }

    private void paintScanButton(boolean hide, Set<String> kinds) {
        if (filterScanButton == null) return;
        String text;
        // No kinds shows "Any". One kind shows its "only" or "not" label, depending on the mode.
        // Two or more show a count.
        if (kinds.isEmpty()) text = Messages.t("filter.any");
        else if (kinds.size() == 1)
            text = Messages.t((hide ? "scan.filter.not." : "scan.filter.only.") + kinds.iterator().next());
        else text = Messages.t(hide ? "scan.filter.several_hide" : "scan.filter.several", kinds.size());
        filterScanButton.setText(text);
    }

    /**
 * "Unrated" means "no stars in the ratings store", which is only a
 * conclusion once the photo's folder ratings have been read. This reads
 * the not-yet-read local folders of the pane's items in the background
 * (each folder at most once) and re-applies the filter afterwards.
 * Remote items only get a one-time status note.
 */
    private void readOutsideRatingsFor(PaneState ps) {
        LinkedHashSet<File> dirs = new LinkedHashSet<>();
        boolean remote = false;
        // Collects the parent folders of local files that are neither read, in flight nor given
        // up. The LinkedHashSet removes duplicates and keeps the order of the items.
        if (ps.getCurrentItems() != null) for (FileItem it : ps.getCurrentItems()) {
            if (it == null || it.isDirectory() || it.isParentNav()) continue;
            if (!it.isLocal()) { remote = true; continue; }
            if (it.getLocalFile() == null) continue;
            File parent = it.getLocalFile().getParentFile();
            if (parent != null && !ratingsReadDirs.contains(parent)
                    && !ratingsReading.contains(parent)
                    && !ratingsGivenUp.contains(parent)) dirs.add(parent);
        }
        // The note is shown at most once per GridFilter instance, however many passes meet remote
        // items.
        if (remote && !remoteUnratedNoteShown) {
            remoteUnratedNoteShown = true;
            mc.showStatusMessage(Messages.t("filter.unrated_remote_note"));
        }
        if (dirs.isEmpty()) return;
        // Folders are marked as in flight before the task is queued. applyGridFilter calls this on
        // every pass while "Unrated" is chosen, and without the mark the same folders would be
        // queued again.
        ratingsReading.addAll(dirs);
        // Shown as a cancellable background activity.
        var bgOp = mc.beginActivity(Messages.t("filter.unrated_reading"));
        java.util.concurrent.atomic.AtomicBoolean cancelled =
                new java.util.concurrent.atomic.AtomicBoolean();
        bgOp.setOnCancel(() -> cancelled.set(true));
        mc.executor.submit(() -> {
            int i = 0;
            try {
                for (File dir : dirs) {
                    // Cancellation is checked between folders, so the folder currently being read
                    // always finishes first.
                    if (cancelled.get()) break;
                    RatingsStore.get().mergeExternalEdits(dir);
                    // Waits for the folder's embedded metadata import so
                    // the re-filter sees the final ratings.
                    EmbeddedMetadataImport
                            .scanFolderAndWait(dir);
                    // A folder counts as read only after both the store merge and the embedded
                    // metadata import have returned. The unrated check below depends on this.
                    ratingsReadDirs.add(dir);
                    i++;
                    // Progress is the number of finished folders over the total. For example, 3 of
                    // 4 folders gives 0.75.
                    bgOp.update((double) i / dirs.size(), Messages.t(
                            "activities.cache_build_progress", i, dirs.size()));
                }
            } catch (Throwable th) {
                org.slf4j.LoggerFactory.getLogger(GridFilter.class).warn(
                        "[filter] reading outside ratings: " + th.getMessage());
            } finally {
                // Runs even after a cancel or a failure. Folders that were not finished leave both
                // sets. After a cancel they all, and after a failure the folder that threw, go to
                // ratingsGivenUp until the user picks a rating filter again; the others are picked
                // up by the next filter pass. Only folders that completed were added to
                // ratingsReadDirs.
                if (cancelled.get()) ratingsGivenUp.addAll(dirs);
                else if (i < dirs.size()) dirs.stream().skip(i).findFirst().ifPresent(ratingsGivenUp::add);
                ratingsReading.removeAll(dirs);
                bgOp.finish();
                // Re-apply once the ratings are in, if still filtering unrated.
                Platform.runLater(() -> {
                    if (ps.getMinRating() == PaneState.UNRATED) applyGridFilter(ps);
                });
            }
        });
    }

    /**
 * Builds the pane's content predicate from its filter state (kind,
 * isolation, date, stack scope, rating, tag, flag, colour, AI, scan,
 * text) and applies it, together with the media-type filter, to the
 * pane's filtered list.
 */
    void applyGridFilter(PaneState ps) {
        mc.refreshTagsPanelSoon();
        // A re-filter drops only the filter banner; other banners stay.
        RelinkBanner band = mc.bannerFor(ps);
        // Only the banner tagged "group-filter" is hidden; any other banner on the pane stays up.
        if (MainController.FILTER_NOTE.equals(band.tag())) band.hide();
        var store = RatingsStore.get();
        int minStars = ps.getMinRating();
        // "Unrated" (-1) triggers reading the pane's not-yet-read folders.
        if (minStars == -1) readOutsideRatingsFor(ps);
        int tagId = ps.getTagFilterId();
        String flag = ps.getFlagFilter();
        String color = ps.getColorFilter();
        String search = ps.getTextFilter();
        SearchMode searchMode = ps.getSearchMode();
        String datePreset = ps.getDateFilter();
        // The window is inclusive at both ends. A range with no end (to <= 0) becomes open-ended.
        // The check at the date step is skipped entirely only when from <= 0 and to is
        // Long.MAX_VALUE.
        long dateFrom; long dateTo;       // [from, to] window; cutoff-only when to is MAX
        if ("range".equals(datePreset) || "specific".equals(datePreset)) {
            dateFrom = ps.getDateFrom();
            dateTo = ps.getDateTo() > 0 ? ps.getDateTo() : Long.MAX_VALUE;
        } else {
            dateFrom = MainController.dateCutoffMillis(datePreset);
            dateTo = Long.MAX_VALUE;
        }

// Read once per applyGridFilter; the predicate closure captures these.
        String mediaFilterMode = AppPreferences.getMediaFilterMode();

        String stackScope = ps.getStackFilter();
        String openStackId = ps.getOpenStackId();
        String aiMode = ps.getAiFilter();
        java.util.Set<String> scanKinds = ps.getScanKinds();
        boolean scanHide = ps.isScanHide();
        // Resolved once per pass from the kinds and the Show/Hide mode. Each item is then checked
        // only through keeps.
        ScanTags.Filter scanFilter = ScanTags.filter(scanKinds, scanHide); // resolved once, not per image
        // Captured per pass, so turning AI detection off stops the AI filter on the next
        // re-filter, even though the pane keeps its aiMode.
        final boolean aiForPredicate = AppPreferences.isAiDetectionEnabled();

        AiResultWarmup.ensureLoaded();

        java.util.function.Predicate<FileItem> sel = it -> {
            if (it == null) return false;
            if (it.isDirectory()) {
                // An open stack shows only its members, never folders.
                if (openStackId != null) return false;
                // The parent entry always passes so you can step up out
                // of a filtered-empty view.
                if (it.isParentNav()) return true;
                if (search == null || search.isEmpty()) return true;
                // AI search leaves folders untouched; name search matches
                // folder names too.
                if (searchMode == SearchMode.AI) return true;
                String nm = it.getName();
                // Only the candidate name is lower-cased. Matching is case-insensitive only as
                // long as the stored text filter is already lower case, as applySavedFilter stores
                // it.
                return nm != null && nm.toLowerCase().contains(search);
            }
            // Only these item sources can appear in the grid. An item from any other source is
            // always dropped.
            if (!it.isLocal() && !it.isWebDAV() && !it.isSFTP()
                    && !it.isDropbox() && !it.isOneDrive()
                    && !it.isPhotos() && !it.isGooglePhotos()
                    && !it.isMobile()) return false;

            // Isolation narrows to the isolated items; the other filters
            // still apply on top.
            if (ps.isIsolate() && !ps.isolationSet().contains(it)) return false;

            // Date filter on the item's creation time (last-modified as
            // fallback).
            if (dateFrom > 0L || dateTo < Long.MAX_VALUE) {
                long ts = itemCreationMillis(it);
                // Both bounds are inclusive. An item whose time is exactly dateFrom or dateTo is
                // kept.
                if (ts < dateFrom || ts > dateTo) return false;
            }
            RatingsStore.StackSnapshot snap = ps.stacks();
            // The key is computed only when the pane has stacks. With an empty snapshot, stackId
            // receives null.
            String canonical = snap.isEmpty() ? null : StableKey.of(it);
            String itsStack = snap.stackId(canonical);
            if (openStackId != null) {
                // Open stack: show only this stack's members.
                if (!openStackId.equals(itsStack)) return false;
            } else if ("stacks_only".equals(stackScope)) {
                // Only stacked items; collapsed stacks show just their pick.
                if (itsStack == null) return false;
                if (snap.isCollapsed(itsStack) && !snap.isPick(canonical)) return false;
            } else if ("stacks_flat".equals(stackScope)) {
                // Every stacked item, collapsed or not.
                if (itsStack == null) return false;
            } else {
                // Default: all items; collapsed stacks show just their pick.
                if (itsStack != null && snap.isCollapsed(itsStack)
                        && !snap.isPick(canonical)) return false;
            }
            // minStars above 0 is a lower bound. For example, 3 keeps items with 3, 4 or 5 stars.
            if (minStars > 0 && store.getStars(it) < minStars) return false;
            // "Unrated" (-1) drops anything with stars. A local file is also dropped while its
            // folder has not been read yet. Non-local items pass on "no stars" alone.
            if (minStars == -1 && store.getStars(it) > 0) return false;
            if (minStars == -1 && it.isLocal() && it.getLocalFile() != null
                    && !ratingsReadDirs.contains(
                    it.getLocalFile().getParentFile())) return false;
            if (tagId >= 0) {
                boolean have = false;
                for (RatingsStore.Tag t : store.tagsForFile(it))
                    if (t.id() == tagId) { have = true; break; }
                if (!have) return false;
            }
            if (flag != null && !"All".equals(flag)) {
                RatingsStore.Flag f = store.getFlag(it);
                // Any flag value other than these three keeps every item.
                switch (flag) {
                    case "Pick" -> { if (f != RatingsStore.Flag.PICK) return false; }
                    case "Reject" -> { if (f != RatingsStore.Flag.REJECT) return false; }
                    case "Unflagged" -> { if (f != RatingsStore.Flag.NONE) return false; }
                }
            }
            if (color != null && !"All".equals(color)) {
                RatingsStore.ColorLabel cl = store.getColor(it);
                if ("None".equals(color)) {
                    if (cl != RatingsStore.ColorLabel.NONE) return false;
                } else if (!cl.name().equalsIgnoreCase(color)) return false;
            }

            // AI-filter predicate, only while AI detection is enabled.
            if (aiForPredicate && aiMode != null && !"all".equals(aiMode)) {
                File f = it.getLocalFile();
                if (f != null && it.isImage()) {
                    // A manual override outranks detection.
                    Boolean override = AiGenOverride.get(it);
                    Boolean ai = override != null ? override
                            : PromptMetadata.isLikelyAiIfKnown(
                                    f, it.getSize(), it.getLastModified(),
                                    mc.aiFilterRefresh);
                    // An unknown result (null) counts as not AI. So "non_ai_only" keeps images
                    // that have not been classified yet, and "ai_only" drops them.
                    boolean isAi = Boolean.TRUE.equals(ai);
                    if ("ai_only".equals(aiMode) && !isAi) return false;
                    if ("non_ai_only".equals(aiMode) && isAi) return false;
                } else {
                    // No local image → can't classify; "AI only" hides it.
                    if ("ai_only".equals(aiMode)) return false;
                }
            }
            if (scanFilter.active()) {
                if (!scanFilter.keeps(StableKey.of(it))) return false;
            }
            // Text predicate, by searchMode:
            //   NAME: lower-case substring on the file name, the folder
            //     path below the current folder, the comment and the AI
            //     prompt metadata.
            //   AI: keeps items whose CLIP score reaches the threshold;
            //     items without a score are dropped.
            if (search == null || search.isEmpty()) return true;
            if (searchMode == SearchMode.AI) {
                Map<FileItem, Float> scores = clipScores;
                // Before any AI search has produced scores, every file is hidden. Folders are not
                // affected, because they return earlier.
                if (scores == null) return false;
                Float s = scores.get(it);
                // The threshold is read from the preferences for each scored item, so a changed
                // threshold applies on the next filter pass.
                return s != null && s >= clipScoreThreshold();
            }
            // Same rule as for folders: search is compared as stored, against lower-cased text.
            if (it.getName().toLowerCase().contains(search)) return true;
            File localFile = it.getLocalFile();
            if (localFile != null && localFile.getParentFile() != null) {
                String folderPath = localFile.getParentFile().getPath();
                // Match only the part below the current folder.
                if (mc.currentLocalDir != null) {
                    String rootPath = mc.currentLocalDir.getPath();
                    // Strips the current folder prefix. For example, "/photos/2020/trip" under
                    // current folder "/photos" becomes "/2020/trip". A file directly in the
                    // current folder leaves an empty path, which is then skipped.
                    if (folderPath.startsWith(rootPath)) {
                        folderPath = folderPath.substring(rootPath.length());
                    }
                }
                if (!folderPath.isEmpty() && folderPath.toLowerCase().contains(search))
                    return true;
            }
            String comment = store.getComment(it);
            if (comment != null && !comment.isEmpty()
                    && comment.toLowerCase().contains(search)) return true;

            // AI prompt metadata: prompt, negative prompt, model, source.
            File img = it.getLocalFile();
            if (img != null && it.isImage()) {
                PromptMetadata pm =
                        PromptMetadata.readIfKnown(img, it.getLastModified(),
                                mc.aiFilterRefresh);
                if (pm != null) {
                    if (MainController.contains(pm.prompt,    search)) return true;
                    if (MainController.contains(pm.negative, search)) return true;
                    if (MainController.contains(pm.model,    search)) return true;
                    if (MainController.contains(pm.source,   search)) return true;
                }
            }
            return false;
        };

        // The content predicate alone is kept on the pane; the list also
        // applies the media-type filter (images / videos).
        ps.setContentPredicate(sel);
        // The media filter passes folders. "images" drops videos and "videos" drops images, so an
        // item that is neither passes both modes. Any other mode keeps everything.
        ps.filtered().setPredicate(sel.and(item -> {
            if (item == null || item.isDirectory()) return true;   // folders are not media-filtered
            return switch (mediaFilterMode) {
                case "images" -> !item.isVideo();
                case "videos" -> !item.isImage();
                default -> true;
            };
        }));
        // Status bar shows pane 1's content count.
        if (ps.id == 1) mc.updateStatusFileCount(MainController.contentCount(ps));
    }

    /**
 * AI search score cutoff, read from the preferences on every filter pass.
 */
    private float clipScoreThreshold() { return AppPreferences.getAiSearchThreshold(); }

    // Creation time for the date filter, falling back to last-modified.
    private long itemCreationMillis(FileItem it) {
        // A creation time of 0 or less falls back to last-modified.
        if (it == null) return 0L;
        long inherent = CreationTimes.millis(it);
        return inherent > 0 ? inherent : it.getLastModified();
    }
}
