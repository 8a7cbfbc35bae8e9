package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.AiResultWarmup;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Grid filtering UI for {@link MainController}.
 *
 * Owns the filter bar -- the view/sort + secondary AI-analysis
 * strips (plus the per-AI-result filter combos), the saved-filter sidebar,
 * and the predicates that narrow a pane's grid when
 * {@link #applyGridFilter} runs.
 */
@SuppressWarnings("unchecked")
final class GridFilter {

    private final MainController mc;

    GridFilter(MainController mc) {
        this.mc = mc;
    }

    // Filter bar widgets
    ChoiceBox<PaneViewMode> filterViewChoice;    // view-mode dropdown
    ChoiceBox<String>   filterRatingChoice;
    ChoiceBox<String>   filterFlagChoice;
    ComboBox<String>    filterColorChoice;
    ComboBox<String>    filterDateChoice;
    ChoiceBox<String>   filterTagChoice;
    /** "Stacks" dropdown: All items / Stacks only / Stacks flat. */
    ChoiceBox<String>   filterStackChoice;
    /** "AI" dropdown: All / AI only / Non-AI only.
     *  Hidden when AI detection is off. */
    ChoiceBox<String>   filterAiChoice;
    /** The secondary, AI-analysis filter strip (built in buildGridFilterBar()). */
    Region              aiFilterBar;
    /** Per-AI-result inline filters on the secondary bar (each: All / Only / Exclude). NSFW uses the NSFW threshold preference. */
    ChoiceBox<String>   filterNsfwChoice;
    ChoiceBox<String>   filterEyesChoice;
    ChoiceBox<String>   filterFacesChoice;
    ChoiceBox<String>   filterPeopleChoice;
    ToggleButton subfoldersBtn;

    /** Toolbar sort controls (see buildGridFilterBar): a field ChoiceBox
     *  and its companion ascending/descending toggle. */
    ChoiceBox<String>   filterSortChoice;
    Button  filterSortDirBtn;

    /** CLIP similarity scores for the current AI search (FileItem -> score). */
    Map<FileItem, Float> clipScores;

    /** Creation times cached by absolute-path + lastModified key. */
    private final java.util.concurrent.ConcurrentMap<String, Long> creationTimeCache = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Filter bar ────────────────────────────────────────────────────────────

    Region buildGridFilterBar() {
        // Star rating filter
        Label ratingLabel = new Label(Messages.t("filter.rating_label"));
        ratingLabel.setStyle("-fx-text-fill: #aaa;");
        filterRatingChoice = new ChoiceBox<>();
        filterRatingChoice.getStyleClass().add("no-arrow");
        filterRatingChoice.getItems().addAll("Any", "★", "★★", "★★★", "★★★★", "★★★★★");
        filterRatingChoice.setValue("Any");
        filterRatingChoice.setStyle("-fx-font-family: 'Helvetica', 'Arial', sans-serif;");
        filterRatingChoice.setConverter(MainController.anyFilterConverter());
        filterRatingChoice.valueProperty().addListener((obs, ov, nv) -> {
            // Programmatic syncs of the bar to a pane's state set mc.syncingFilterBar first. Every
            // value listener returns early while it is set, so a sync never writes back into the
            // pane or re-applies the filter.
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            // A minimum of 0 turns the rating test off; the predicate only checks minRating > 0.
            if (nv == null || nv.equals("Any")) p.setMinRating(0);
            else p.setMinRating((int) nv.chars().filter(c -> c == '★').count());
            applyGridFilter(p);
        });
        MainController.bindDisableTo(filterRatingChoice, FeatureGate::ratingsAndFlags);

        // Flag filter
        Label flagLabel = new Label(Messages.t("filter.flag_label"));
        flagLabel.setStyle("-fx-text-fill: #aaa;");
        filterFlagChoice = new ChoiceBox<>();
        filterFlagChoice.getStyleClass().add("no-arrow");
        filterFlagChoice.getItems().addAll("All", "Pick", "Reject", "Unflagged");
        filterFlagChoice.setValue("All");
        filterFlagChoice.setConverter(MainController.filterBarConverter());
        filterFlagChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            p.setFlagFilter(nv);
            applyGridFilter(p);
        });
        MainController.bindDisableTo(filterFlagChoice, FeatureGate::ratingsAndFlags);

        // Color label filter — always available. "All" disables the filter;
        // "None" selects items without a label; a label name filters to that color.
        Label colorLabel = new Label(Messages.t("filter.color_label"));
        colorLabel.setStyle("-fx-text-fill: #aaa;");
        filterColorChoice = new ComboBox<>();
        filterColorChoice.getStyleClass().add("no-arrow");
        filterColorChoice.getItems().addAll("All", "None", "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink");
        filterColorChoice.setValue("All");
        // Render a colored dot next to each color entry; the button cell uses
        // the same factory, so the toolbar shows the dot too.
        Callback<ListView<String>, ListCell<String>> colorCellFactory = lv -> new ListCell<>() {
            private final Circle dot = new Circle(5);
            private final HBox row = new HBox(8, dot, new Label());
            { row.setAlignment(Pos.CENTER_LEFT); dot.setStroke(Color.rgb(0, 0, 0, 0.5)); dot.setStrokeWidth(0.75); }
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); setText(null); return; }
                ((Label) row.getChildren().get(1)).setText(MainController.filterLabel(item));
                String hex = MainController.swatchHexFor(item);
                // Entries with no swatch hide the dot and take it out of layout, so no empty gap
                // is left before the text.
                if (hex == null) { dot.setVisible(false); dot.setManaged(false); }
                else {
                    dot.setVisible(true); dot.setManaged(true);
                    // A colour string that Color.web cannot parse shows a grey dot and does not
                    // break the cell.
                    try { dot.setFill(Color.web(hex)); } catch (Exception e) { dot.setFill(Color.GRAY); }
                }
                setGraphic(row); setText(null);
            }
        };
        filterColorChoice.setCellFactory(colorCellFactory);
        // The factory ignores its ListView argument, so calling it with null yields a matching
        // button cell.
        filterColorChoice.setButtonCell(colorCellFactory.call(null));
        filterColorChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            p.setColorFilter(nv);
            applyGridFilter(p);
        });

        // Date filter
        Label dateLabel = new Label(Messages.t("filter.date_label"));
        dateLabel.setStyle("-fx-text-fill: #aaa;");
        filterDateChoice = new ComboBox<>();
        filterDateChoice.getStyleClass().add("no-arrow");
        // These are internal keys; the visible text comes from "filter.date." plus the key, with
        // "All" mapped to "any".
        filterDateChoice.getItems().addAll("All", "today", "7d", "30d", "month", "year", "range", "specific");
        filterDateChoice.setValue("All");
        // List entries show the localized date choice; the button cell shows
        // the picked window for "range"/"specific".
        filterDateChoice.setConverter(new StringConverter<>() {
            @Override public String toString(String s) {
                if (s == null) return "";
                return Messages.t("filter.date." + ("All".equals(s) ? "any" : s));
            }
            // Unused; the combo isn't editable.
            @Override public String fromString(String s) { return null; }
        });
        filterDateChoice.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(""); return; }
                if ("range".equals(item) || "specific".equals(item)) {
                    PaneState p = mc.activePane();
                    // A start of 0 or less means no window has been picked yet. The generic
                    // localized label is shown instead.
                    if (p.getDateFrom() > 0) {
                        setText(MainController.formatDateWindow(item, p.getDateFrom(), p.getDateTo()));
                        return;
                    }
                }
                setText(Messages.t("filter.date." + ("All".equals(item) ? "any" : item)));
            }
        });
        filterDateChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            if ("range".equals(nv) || "specific".equals(nv)) {
                // Passing true asks for a single day and false for a range. A null result means
                // the user cancelled.
                long[] bounds = mc.promptDateRange("specific".equals(nv));
                if (bounds == null) {
                    // User cancelled — revert the combo to whatever it was before
                    mc.syncingFilterBar = true;
                    // The revert runs under mc.syncingFilterBar so the listener does not react to
                    // its own reset and prompt a second time. The pane's date state is left as it
                    // was before the pick.
                    try { filterDateChoice.setValue(ov); } finally { mc.syncingFilterBar = false; }
                    return;
                }
                p.setDateRange(bounds[0], bounds[1]);
                p.setDateFilter(nv);
                // Force re-render so the prompt shows the picked window.
                mc.syncingFilterBar = true;
                // Setting the same value again would fire no change event, so the value goes to
                // null and back to force the button cell to redraw with the picked window. The
                // guard stops that round trip from re-opening the date prompt.
                try { filterDateChoice.setValue(null); filterDateChoice.setValue(nv); } finally { mc.syncingFilterBar = false; }
            } else {
                // A cleared value is stored as "All" so the predicate sees a known state.
                p.setDateFilter(nv == null ? "All" : nv);
            }
            applyGridFilter(p);
        });

        // Tag filter — shared by both panes
        filterTagChoice = new ChoiceBox<>();
        filterTagChoice.getStyleClass().add("no-arrow");
        // Both panes share one tag control, and its choices are first filled from pane 1.
        mc.pane1.setTagFilterChoice(filterTagChoice);
        mc.pane2.setTagFilterChoice(filterTagChoice);
        mc.refreshTagFilterChoices(mc.pane1);   // populate initial choices
        filterTagChoice.setValue("Any");
        filterTagChoice.setConverter(MainController.anyFilterConverter());
        filterTagChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            if (nv == null || "Any".equals(nv)) {
                p.setTagFilterId(-1);
                applyGridFilter(p);
                return;
            }
            // The tag is matched by name and the first match wins. If no tag has that name, the
            // pane's filter is left unchanged and nothing is re-applied.
            for (RatingsStore.Tag tag : RatingsStore.get().allTags()) {
                if (tag.name().equals(nv)) { p.setTagFilterId(tag.id()); applyGridFilter(p); break; }
            }
        });
        MainController.bindDisableTo(filterTagChoice, FeatureGate::tags);
        Label tagLabel = new Label("Tag");
        tagLabel.setStyle("-fx-text-fill: #aaa;");

        // Stacks filter dropdown — All items / Stacks only /
        // Stacks flat (every raw member). Disabled unless stack edits are licensed.
        Label stackLabel = new Label(Messages.t("filter.stack_label"));
        stackLabel.setStyle("-fx-text-fill: #aaa;");
        filterStackChoice = new ChoiceBox<>();
        filterStackChoice.getStyleClass().add("no-arrow");
        String stackAll = Messages.t("filter.stack_all");
        String stackOnly = Messages.t("filter.stack_only");
        String stackFlat = Messages.t("filter.stack_flat");
        filterStackChoice.getItems().addAll(stackAll, stackOnly, stackFlat);
        filterStackChoice.setValue(stackAll);
        filterStackChoice.setTooltip(new Tooltip(Messages.t("filter.stack_tooltip")));
        filterStackChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            // Labels are matched against the localized strings captured when the bar was built.
            // Anything unrecognized maps to "all".
            String state = "all";
            if (stackOnly.equals(nv)) state = "stacks_only";
            else if (stackFlat.equals(nv)) state = "stacks_flat";
            p.setStackFilter(state);
            applyGridFilter(p);
        });
        MainController.bindDisableTo(filterStackChoice, FeatureGate::stackEdits);

        // "AI" filter dropdown — All / AI only (embedded generation prompt) /
        // Non-AI only. Hidden unless AI detection is on.
        Label aiLabel = new Label(Messages.t("filter.ai_label"));
        aiLabel.setStyle("-fx-text-fill: #aaa;");
        filterAiChoice = new ChoiceBox<>();
        filterAiChoice.getStyleClass().add("no-arrow");
        String aiAll = Messages.t("filter.ai_all");
        String aiOnly = Messages.t("filter.ai_only");
        String aiNonOnly = Messages.t("filter.ai_non_only");
        filterAiChoice.getItems().addAll(aiAll, aiOnly, aiNonOnly);
        filterAiChoice.setValue(aiAll);
        filterAiChoice.setTooltip(new Tooltip(Messages.t("filter.ai_tooltip")));
        filterAiChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            String state = "all";
            if (aiOnly.equals(nv)) state = "ai_only";
            else if (aiNonOnly.equals(nv)) state = "non_ai_only";
            p.setAiFilter(state);
            applyGridFilter(p);
        });

        // ── Secondary, AI-analysis filter strip ───────────────────────────────
        // Yes/no per-AI-result filters (each single-select, All/Only/Exclude).
        // Selecting Only/Exclude offers a background analysis of the folder
        // if it hasn't been analysed (see offerAnalysisIfUnanalysed).
        String resAll = Messages.t("filter.aires_all");
        String resOnly = Messages.t("filter.aires_only");
        String resExclude = Messages.t("filter.aires_exclude");
        Label nsfwLabel = new Label(Messages.t("filter.nsfw_label"));
        Label eyesLabel = new Label(Messages.t("filter.eyes_label"));
        Label facesLabel = new Label(Messages.t("filter.faces_label"));
        Label peopleLabel = new Label(Messages.t("filter.people_label"));
        Label[] aiResLabels = { nsfwLabel, eyesLabel, facesLabel, peopleLabel };
        for (Label l : aiResLabels) l.setStyle("-fx-text-fill: #aaa;");
        filterNsfwChoice = new ChoiceBox<>();
        filterEyesChoice = new ChoiceBox<>();
        filterFacesChoice = new ChoiceBox<>();
        filterPeopleChoice = new ChoiceBox<>();
        ChoiceBox<?>[] aiResBoxes = { filterNsfwChoice, filterEyesChoice, filterFacesChoice, filterPeopleChoice };
        String[] aiResTips = { "filter.nsfw_tooltip", "filter.eyes_tooltip", "filter.faces_tooltip", "filter.people_tooltip" };
        for (int ai = 0; ai < aiResBoxes.length; ai++) {
            @SuppressWarnings("unchecked") ChoiceBox<String> box = (ChoiceBox<String>) aiResBoxes[ai];
            // The captured index ties each box to its filter: 0 NSFW, 1 Eyes, 2 Faces, anything
            // else People. aiResBoxes, aiResTips and the switch below must keep this same order,
            // and offerAnalysisIfUnanalysed receives the same index.
            final int which = ai;
            box.getStyleClass().add("no-arrow");
            box.getItems().addAll(resAll, resOnly, resExclude);
            box.setValue(resAll);
            box.setTooltip(new Tooltip(Messages.t(aiResTips[ai])));
            box.valueProperty().addListener((obs, ov, nv) -> {
                if (mc.syncingFilterBar) return;
                PaneState p = mc.activePane();
                // Anything other than the Only or Exclude label, including null, becomes "all".
                String state = resOnly.equals(nv) ? "only" : (resExclude.equals(nv) ? "exclude" : "all");
                switch (which) {
                    case 0 -> p.setNsfwFilter(state);
                    case 1 -> p.setEyesFilter(state);
                    case 2 -> p.setFacesFilter(state);
                    default -> p.setPeopleFilter(state);
                }
                applyGridFilter(p);
                // Only/Exclude drop non-matching images, so offer the
                // background scan if the folder isn't already covered.
                if (!"all".equals(state)) {
                    mc.offerAnalysisIfUnanalysed(p, which);
                }
            });
        }
        // Visibility/managed driven by the AI-detection master switch.
        Runnable applyAiResVis = () -> {
            boolean on = AppPreferences.isAiDetectionEnabled();
            aiLabel.setVisible(on); aiLabel.setManaged(on);
            filterAiChoice.setVisible(on); filterAiChoice.setManaged(on);
            if (aiFilterBar != null) { aiFilterBar.setVisible(on); aiFilterBar.setManaged(on); }
        };
        applyAiResVis.run();
        mc.aiDetectionVisibilityRefresh = applyAiResVis;

        // View-mode dropdown (left-most in the bar; leading visual marker comes from
        // each item's Unicode glyph, no external icon). Applies the chosen mode to the
        // active pane and persists it.
        filterViewChoice = new ChoiceBox<>();
        filterViewChoice.getStyleClass().add("no-arrow");
        filterViewChoice.getItems().addAll(
                PaneViewMode.GRID, PaneViewMode.NAMES, PaneViewMode.LIST,
                PaneViewMode.TEXT, PaneViewMode.DETAIL, PaneViewMode.CUSTOM);
        filterViewChoice.setConverter(new StringConverter<>() {
            @Override public String toString(PaneViewMode m) {
                if (m == null) return "";
                return switch (m) {
                    case GRID   -> "▦ " + Messages.t("view_mode.grid");
                    case NAMES  -> "▥ " + Messages.t("view_mode.names");
                    case LIST   -> "☰ " + Messages.t("view_mode.list");
                    case TEXT   -> "≡ " + Messages.t("view_mode.text");
                    case DETAIL -> "⋮ " + Messages.t("view_mode.detail");
                    case CUSTOM -> "☑ " + Messages.t("view_mode.custom");
                };
            }
            // A ChoiceBox only renders through toString, so the reverse mapping is never used.
            @Override public PaneViewMode fromString(String s) { return null; }
        });
        // The control starts on pane 1's mode.
        filterViewChoice.setValue(mc.pane1.getViewMode());
        filterViewChoice.setTooltip(new Tooltip(Messages.t("filter.view_tooltip")));
        filterViewChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            PaneState p = mc.activePane();
            // Re-selecting the pane's current mode does nothing, so applyViewMode and the
            // preference write are skipped.
            if (nv == null || nv == p.getViewMode()) return;
            p.setViewMode(nv);
            mc.applyViewMode(p);
            // The view mode is stored per pane id.
            AppPreferences.setPaneViewMode(p.id, nv.name());
        });
        Label sortLabel = new Label(Messages.t("filter.sort_label"));
        sortLabel.setStyle("-fx-text-fill: #aaa;");
        // View controls (left of the rating filter).
        Label viewLabel = new Label(Messages.t("filter.view_label"));
        viewLabel.setStyle("-fx-text-fill: #aaa;");
        filterSortChoice = new ChoiceBox<>();
        filterSortChoice.getStyleClass().add("no-arrow");
        filterSortChoice.getItems().setAll(MainController.sortChoiceItems());
        filterSortChoice.setConverter(MainController.filterBarConverter());
        filterSortChoice.setTooltip(new Tooltip(Messages.t("filter.sort_tooltip")));
        filterSortChoice.valueProperty().addListener((obs, ov, nv) -> {
            if (mc.syncingFilterBar) return;
            // Labels that don't map to a sort field are ignored and leave the pane unchanged.
            SortField f = MainController.sortFieldFor(nv); if (f == null) return;
            PaneState p = mc.activePane();
            p.setSortField(f);
            mc.applySort(p);
            mc.persistSortForCurrentFolder(p);  // remember per folder
        });
        // Ascending/descending toggle: a single button whose glyph
        // flips to ▼ for descending.
        filterSortDirBtn = new Button("▲");
        filterSortDirBtn.setTooltip(new Tooltip(Messages.t("filter.sort_dir_tooltip")));
        filterSortDirBtn.setStyle("-fx-padding: 2 6 2 6;");
        // This is an action handler, not a value listener, so it needs no sync guard. ▲ means
        // ascending and ▼ means descending.
        filterSortDirBtn.setOnAction(e -> {
            PaneState p = mc.activePane();
            p.setSortAsc(!p.getSortAsc());
            filterSortDirBtn.setText(p.getSortAsc() ? "▲" : "▼");
            mc.applySort(p);
            mc.persistSortForCurrentFolder(p);  // direction is remembered per folder too
        });

        // Apply the sort now that both sort widgets exist, then mirror
        // pane1's values onto the controls.
        mc.applySort(mc.pane1);
        mc.applySort(mc.pane2);
        mc.syncingFilterBar = true;
        try {
            // The field's label must be one of sortChoiceItems() or the choice shows no selection.
            filterSortChoice.setValue(mc.pane1.getSortField().label());
            filterSortDirBtn.setText(mc.pane1.getSortAsc() ? "▲" : "▼");
        } finally { mc.syncingFilterBar = false; }

        // Isolate-to-selection toggle: collapses the active pane's
        // content to just the marked items; click again to restore. No text;
        // the tooltip carries the meaning.
        mc.isolateSelectedBtn = new ToggleButton();
        mc.isolateSelectedBtn.setTooltip(new Tooltip(Messages.t("filter.isolate_tip")));
        // With isolation off and nothing selected, the toggle would remain pressed after the
        // click; updateIsolateButton resets it.
        mc.isolateSelectedBtn.setOnAction(e -> {
            PaneState p = mc.activePane();
            if (p.isIsolate()) mc.clearIsolation(p);
            else if (!p.selected().isEmpty()) mc.isolateSelection(p, new ArrayList<>(p.selected()));
            else mc.updateIsolateButton(); // no selection → just re-sync the off state
        });
        mc.updateIsolateButton();

        // ── Combined filter row (wraps between groups when narrow) ────────────
        FlowPane topRow = new FlowPane(10, 6);
        topRow.getChildren().addAll(
                MainController.filterGroup(viewLabel,  filterViewChoice),
                MainController.filterGroup(sortLabel,  filterSortChoice, filterSortDirBtn),
                MainController.filterGroup(ratingLabel,filterRatingChoice),
                MainController.filterGroup(flagLabel,  filterFlagChoice),
                MainController.filterGroup(colorLabel, filterColorChoice),
                MainController.filterGroup(dateLabel,  filterDateChoice),
                MainController.filterGroup(tagLabel,   filterTagChoice),
                MainController.filterGroup(stackLabel, filterStackChoice),
                MainController.filterGroup(subfoldersBtn),
                MainController.filterGroup(mc.isolateSelectedBtn)
        );
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setRowValignment(VPos.CENTER);
        topRow.setPadding(new Insets(6, 10, 6, 10));
        topRow.setStyle("-fx-background-color: #2b2b2b; -fx-border-color: #444; -fx-border-width: 0 0 1 0;");

        // ── Secondary AI-analysis filter strip ────────────────────────────────
        // Below the main bar: the "AI" dropdown and the 4 inline per-result
        // filters. Built as one FlowPane so it wraps when narrow; the whole row
        // hides when AI detection is off.
        FlowPane aiBar = new FlowPane(8, 4);
        Label aiBarLabel = new Label(Messages.t("filter.ai_bar_label"));
        aiBarLabel.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em;");
        aiBar.getChildren().addAll(
                MainController.filterGroup(aiBarLabel),
                MainController.filterGroup(aiLabel, filterAiChoice),
                MainController.filterGroup(facesLabel, filterFacesChoice),
                MainController.filterGroup(eyesLabel, filterEyesChoice),
                MainController.filterGroup(peopleLabel, filterPeopleChoice),
                MainController.filterGroup(nsfwLabel, filterNsfwChoice)
        );
        aiBar.setAlignment(Pos.CENTER_LEFT);
        aiBar.setRowValignment(VPos.CENTER);
        aiBar.setPadding(new Insets(4, 10, 4, 10));
        aiBar.setStyle("-fx-background-color: #262626; -fx-border-color: #444; -fx-border-width: 0 0 1 0;");
        this.aiFilterBar = aiBar;
        // Respect the persisted AI-detection state (and any later master-switch flip).
        boolean aiOn = AppPreferences.isAiDetectionEnabled();
        aiBar.setVisible(aiOn); aiBar.setManaged(aiOn);

        return new VBox(topRow, aiBar);
    }

    // ── Saved Filters panel (left sidebar) ───────────────────────────────────

    /** Apply a saved filter to the active pane: push its rating/flag/text/tag facets into state and re-apply. */
    private void applySavedFilter(RatingsStore.SavedFilter sf, PaneState p) {
        // Only rating, flag, text and tag are set. Colour, date, stack and AI filters keep their
        // current values.
        p.setMinRating(sf.minStars());
        p.setFlagFilter(sf.flag() == null ? "All" : sf.flag());
        // The query is lowercased because the predicate matches it against lowercased names, paths
        // and comments.
        p.setTextFilter(sf.textQuery() == null ? "" : sf.textQuery().toLowerCase());
        p.setTagFilterId(sf.tagId() == null ? -1 : sf.tagId());
        applyGridFilter(p);
    }

    void refreshSavedFiltersPanel() {
        if (mc.savedFiltersBox == null) return;
        mc.savedFiltersBox.getChildren().clear();
        RatingsStore store = RatingsStore.get();
        var items = new java.util.ArrayList<>(store.allSavedFilters());
        if (items.isEmpty()) {
            Label empty = new Label(Messages.t("filter.saved_empty"));
            empty.setStyle("-fx-text-fill: #666; -fx-font-size: 0.9em;");
            mc.savedFiltersBox.getChildren().add(empty);
            return;
        }
        String mode = AppPreferences.getSavedFiltersSortMode();
        // The stored order is only fetched in MANUAL mode. Otherwise the empty map gives every
        // filter 0, so the default branch falls back to name order.
        var order = "MANUAL".equals(mode) ? store.savedFilterSortOrders() : java.util.Map.<Integer, Integer>of();
        var byName = Comparator.comparing(RatingsStore.SavedFilter::name, String.CASE_INSENSITIVE_ORDER);
        Comparator<RatingsStore.SavedFilter> cmp = switch (mode) {
            case "NAME" -> byName;
            case "NAME_DESC" -> byName.reversed();
            // Any mode other than NAME or NAME_DESC lands here. Filters missing from the order map
            // sort as 0, with ties broken by name.
            default -> Comparator.<RatingsStore.SavedFilter>comparingInt(sf -> order.getOrDefault(sf.id(), 0)).thenComparing(byName);
        };
        items.sort(cmp);
        // Manual (drag) reorder: grab a row and drop it on another to move it;
        // this switches the sort mode to MANUAL.
        for (var sf : items) {
            Button b = new Button(sf.name());
            b.setMaxWidth(Double.MAX_VALUE);
            b.setStyle("-fx-alignment: CENTER-LEFT; -fx-font-size: 1em;"
                + (sf.color() == null || sf.color().isBlank() ? "" : " -fx-text-fill: " + sf.color() + ";"));
            b.getStyleClass().add("sidebar-row");  // shared sidebar row look
            b.setTooltip(new Tooltip(describeSavedFilter(sf)));
            b.setOnAction(e -> applySavedFilter(sf, mc.activePane()));
            b.setOnContextMenuRequested(e -> {
                // Right-click → Delete.
                ContextMenu menu = MainController.scaledMenu();
                MenuItem del = MainController.mi("✕", Messages.t("common.delete"));
                del.setOnAction(ev -> { store.deleteSavedFilter(sf.id()); refreshSavedFiltersPanel(); });
                menu.getItems().add(del);
                menu.show(b, e.getScreenX(), e.getScreenY());
            });
            mc.wireRowDrag(b, "filter", String.valueOf(sf.id()), (fromS, toS) -> {
                // The new order starts from the list as currently shown, so the visible order is
                // persisted even if it came from a name sort.
                List<Integer> ids = new java.util.ArrayList<>();
                for (RatingsStore.SavedFilter x : items) ids.add(x.id());
                MainController.moveBefore(ids, Integer.valueOf(fromS), Integer.valueOf(toS));
                store.setSavedFilterOrder(ids);
                // Any drag switches the panel to MANUAL so the stored order takes effect on the
                // rebuild.
                AppPreferences.setSavedFiltersSortMode("MANUAL");
                refreshSavedFiltersPanel();
            });
            mc.savedFiltersBox.getChildren().add(b);
        }
    }

    /** Short human-readable summary of a saved filter's criteria for a tooltip. */
    String describeSavedFilter(RatingsStore.SavedFilter sf) {
        List<String> parts = new java.util.ArrayList<>();
        // A minimum of 0 stars adds nothing to the summary.
        if (sf.minStars() > 0)                          parts.add(Messages.t("dlg.manage_filters.stars", sf.minStars()));
        if (sf.flag() != null && !sf.flag().isBlank()
                && !"NONE".equals(sf.flag()))           parts.add(sf.flag());
        if (sf.tagId() != null) {
            for (RatingsStore.Tag t : RatingsStore.get().allTags())
                if (t.id() == sf.tagId()) { parts.add(t.name()); break; }
        }
        if (sf.textQuery() != null && !sf.textQuery().isBlank())
            parts.add("\"" + sf.textQuery() + "\"");
        // With no criteria the tooltip shows the "matches all" text. Otherwise parts are joined
        // with " · ", for example "3 stars · Pick".
        return parts.isEmpty() ? Messages.t("dlg.manage_filters.matches_all") : String.join(" · ", parts);
    }

    /** Sync the four per-AI-result combos to the pane's state (All/Only/Exclude). */
    void syncAiResultChoices(PaneState p) {
        if (p == null) return;
        String resAll = Messages.t("filter.aires_all");
        String resOnly = Messages.t("filter.aires_only");
        String resExclude = Messages.t("filter.aires_exclude");
        setAiResChoice(filterNsfwChoice, p.getNsfwFilter(), resAll, resOnly, resExclude);
        setAiResChoice(filterEyesChoice, p.getEyesFilter(), resAll, resOnly, resExclude);
        setAiResChoice(filterFacesChoice, p.getFacesFilter(), resAll, resOnly, resExclude);
        setAiResChoice(filterPeopleChoice, p.getPeopleFilter(), resAll, resOnly, resExclude);
    }

    private static void setAiResChoice(ChoiceBox<String> box, String state,
                                       String resAll, String resOnly, String resExclude) {
        if (box == null) return;
        // A null or unknown state shows the All label.
        String label = switch (state == null ? "all" : state) {
            case "only" -> resOnly;
            case "exclude" -> resExclude;
            default -> resAll;
        };
        // This fires the box's value listener unless the caller has set mc.syncingFilterBar.
        box.setValue(label);
    }

    void applyGridFilter(PaneState p) {
        RatingsStore store = RatingsStore.get();
        // Pane filter state is copied into finals once per apply, so changing it later has no
        // effect until applyGridFilter runs again. Isolation, clipScores and mc.currentLocalDir
        // are the exceptions: the predicate reads them live on each test.
        final int minRating = p.getMinRating();
        final int tagId = p.getTagFilterId();
        final String flagFilter = p.getFlagFilter();
        final String colorFilter = p.getColorFilter();
        final String textFilter = p.getTextFilter();
        final SearchMode searchMode = p.getSearchMode();
        final String dateFilter = p.getDateFilter();
        final long dateFromMs;
        final long dateToMs;
        // "range" and "specific" use the pane's explicit window, and a missing end means
        // open-ended. Every other choice gets a cutoff with no upper bound.
        if ("range".equals(dateFilter) || "specific".equals(dateFilter)) {
            // Lower bound: the pane's explicit range start.
            dateFromMs = p.getDateFrom();
            // Upper bound: explicit p.dateToMs if > 0, else far future.
            dateToMs = p.getDateTo() > 0 ? p.getDateTo() : Long.MAX_VALUE;
        } else {
            dateFromMs = MainController.dateCutoffMillis(dateFilter);
            dateToMs = Long.MAX_VALUE;
        }
        final String mediaMode = AppPreferences.getMediaFilterMode();
        final String stackFilter = p.getStackFilter();
        // AI-result filters (main-bar AI dropdown + per-AI-result combos). Read once
        // per apply so the predicate doesn't re-hit AppPreferences per file. The
        // detector master switch only gates the AI dropdown's filter.
        final String aiFilter = p.getAiFilter();
        final String picsfw = p.getNsfwFilter();
        final String open_eye = p.getEyesFilter();
        final String myFace = p.getFacesFilter();
        final String distinct_people = p.getPeopleFilter();
        // The preference is a whole percentage, for example 70 becomes 0.70f.
        final float nsfwThreshold = AppPreferences.getNsfwThresholdPct() / 100f;
        final boolean aiDetectionEnabled = AppPreferences.isAiDetectionEnabled();
        // AI results are loaded before the predicate is built, so the cache reads below see them.
        AiResultWarmup.ensureLoaded();
        // Snapshot the current stack view once per apply.
        final RatingsStore.StackSnapshot snap = store.stackSnapshot();
        Predicate<FileItem> contentPred = item -> {
            if (item == null) return false;
            if (item.isDirectory()) {
                // The parent-navigation entry survives every filter, including the text filter.
                if (item.isParentNav()) return true;
                // Under AI search folders are kept; otherwise a text filter
                // must match the folder name.
                if (textFilter != null && !textFilter.isEmpty()
                        && searchMode != SearchMode.AI) {
                    String name = item.getName();
                    if (name == null) return false;
                    if (!name.toLowerCase().contains(textFilter)) return false;
                }
                return true;
            }
            // Only items from supported sources.
            if (!item.isLocal() && !item.isWebDAV() && !item.isSFTP()
                    && !item.isDropbox() && !item.isOneDrive() && !item.isPhotos() && !item.isGooglePhotos() && !item.isMobile()) {
                return false;
            }
            // Isolate-to-selection: when active, only the marked set survives,
            // on top of every other filter below.
            if (p.isIsolate() && !p.isolationSet().contains(item)) return false;
            // Bounds of 0 and Long.MAX_VALUE mean no date window, and the creation-time probe is
            // skipped entirely. Both bounds are inclusive.
            if ((dateFromMs > 0 || dateToMs < Long.MAX_VALUE)) {
                long ms = itemCreationMillis(item);
                if (ms < dateFromMs || ms > dateToMs) return false;
            }
            // Stack filter: "all" keeps unstacked files and hides members of a
            // collapsed stack except its pick.
            String stableKey = snap.isEmpty() ? null : StableKey.of(item);
            String stackId = snap.stackId(stableKey);
            if ("stacks_only".equals(stackFilter)) {
                // Stacks view: only stacked files; a collapsed stack shows
                // just its pick, an expanded one all members.
                if (stackId == null) return false;
                // An expanded stack shows all of its members here. A collapsed one shows only its
                // pick.
                if (snap.isCollapsed(stackId) && !snap.isPick(stableKey)) return false;
            } else if ("stacks_flat".equals(stackFilter)) {
                // Flat stacks view: every stack member, collapsed or not.
                if (stackId == null) return false;
            } else if (stackId != null && snap.isCollapsed(stackId) && !snap.isPick(stableKey)) {
                // The "all" view hides non-pick members of collapsed stacks. Picks and unstacked
                // files remain.
                return false; // "all": collapse members, keep picks + unstacked rows
            }
            // Rating threshold
            if (minRating > 0 && store.getStars(item) < minRating) return false;
            // Tag filter
            if (tagId >= 0) {
                boolean hasTag = false;
                for (RatingsStore.Tag t : store.tagsForFile(item)) {
                    if (t.id() == tagId) { hasTag = true; break; }
                }
                if (!hasTag) return false;
            }
            // Flag filter — match on the exact flag state. "Pick" only shows picks,
            // "Reject" only rejects, "Unflagged" only neutral items, "All" no flag filter.
            if (flagFilter != null && !"All".equals(flagFilter)) {
                RatingsStore.Flag f = store.getFlag(item);
                switch (flagFilter) {
                    case "Pick"       -> { if (f != RatingsStore.Flag.PICK)   return false; }
                    case "Reject"     -> { if (f != RatingsStore.Flag.REJECT) return false; }
                    case "Unflagged"  -> { if (f != RatingsStore.Flag.NONE)   return false; }
                    // An unrecognized flag value applies no flag filter.
                    default -> { /* unknown value — no flag filter */ }
                }
            }
            // Color filter — "None" selects items with no label; a label name
            // selects exactly that color; "All" disables the filter.
            if (colorFilter != null && !"All".equals(colorFilter)) {
                RatingsStore.ColorLabel c = store.getColor(item);
                if ("None".equals(colorFilter)) {
                    if (c != RatingsStore.ColorLabel.NONE) return false;
                } else if (!c.name().equalsIgnoreCase(colorFilter)) {
                    return false;
                }
            }
            // AI filter (All / AI only / Non-AI only) on PromptMetadata. Non-image
            // or non-local items never count as AI. A result that isn't known yet
            // counts as non-AI; the refresh callback re-applies once it's judged.
            if (aiDetectionEnabled && aiFilter != null && !"all".equals(aiFilter)) {
                File localFile = item.getLocalFile();
                // Files with no local copy and non-images are never AI, so "ai_only" drops them
                // and "non_ai_only" keeps them.
                if (localFile == null || !item.isImage()) {
                    if ("ai_only".equals(aiFilter)) return false;
                } else {
                    // An explicit per-item override wins over the prompt heuristic.
                    Boolean forced = AiGenOverride.get(item);
                    // An unknown result comes back as null and counts as non-AI.
                    // mc.aiFilterRefresh is handed over so the grid can be re-filtered once the
                    // file has been judged.
                    Boolean ai = forced != null ? forced
                            : PromptMetadata.isLikelyAiIfKnown(localFile,
                                    item.getSize(), item.getLastModified(),
                                    mc.aiFilterRefresh);
                    boolean isAi = Boolean.TRUE.equals(ai);
                    if ("ai_only".equals(aiFilter) && !isAi) return false;
                    if ("non_ai_only".equals(aiFilter) && isAi) return false;
                }
            }
            // Per-AI-result filters: each accepts only files WITH its
            // result (Only) or WITHOUT it (Exclude); "all" stays neutral. NSFW uses
            // the NSFW threshold; Eyes counts any-closed or both-closed eyes;
            // Faces/People read the face/person counts.
            if (!"all".equals(picsfw)) {
                float nsfw = NSFWCache.get(item);
                // A negative score means the file has no NSFW result, so it never counts as
                // positive. Exclude keeps unscored files and Only drops them. With a threshold of
                // 0.70, a score of 0.70 is positive and 0.69 is not.
                boolean positive = nsfw >= 0 && nsfw >= nsfwThreshold;
                if ("only".equals(picsfw) && !positive) return false;
                if ("exclude".equals(picsfw) && positive) return false;
            }
            if (!"all".equals(open_eye)) {
                EyeStateCache.Result er = EyeStateCache.get(item);
                // Eyes count as positive when either eye or both eyes are closed.
                boolean positive = er == EyeStateCache.Result.ANY_CLOSED
                        || er == EyeStateCache.Result.BOTH_CLOSED;
                if ("only".equals(open_eye) && !positive) return false;
                if ("exclude".equals(open_eye) && positive) return false;
            }
            if (!"all".equals(myFace)) {
                // Faces and People are positive when the cached count is above zero.
                boolean positive = FaceCountCache.get(item) > 0;
                if ("only".equals(myFace) && !positive) return false;
                if ("exclude".equals(myFace) && positive) return false;
            }
            if (!"all".equals(distinct_people)) {
                boolean positive = PersonCountCache.get(item) > 0;
                if ("only".equals(distinct_people) && !positive) return false;
                if ("exclude".equals(distinct_people) && positive) return false;
            }
            // Text filter (substring of filename + current folder path + comment
            // + AI metadata). Under AI search mode it filters on CLIP score
            // instead, and does not match files missing from clipScores.
            if (textFilter != null && !textFilter.isEmpty()) {
                if (searchMode == SearchMode.AI) {
                    // While clipScores is null every file is hidden. Folders were already kept
                    // above, so they still show.
                    if (clipScores == null) return false;     // hide everything until scoring completes
                    Float sc = clipScores.get(item);
                    // A file with no score, or one below the threshold, is hidden. The threshold
                    // is read from preferences for each file tested.
                    if (sc == null || sc < clipScoreThreshold()) return false;
                } else {
                    // The text filter is the last check, so a match here can return true at once
                    // and skip the remaining text sources.
                    if (item.getName().toLowerCase().contains(textFilter)) return true;
                    File lf = item.getLocalFile();
                    if (lf != null && lf.getParentFile() != null) {
                        String parent = lf.getParentFile().getPath();
                        // Strip the current folder so its own path doesn't
                        // match every file.
                        if (mc.currentLocalDir != null) {
                            String root = mc.currentLocalDir.getPath();
                            // Paths are compared relative to the current folder. With root /photos
                            // and parent /photos/2020/trip, only "/2020/trip" is searched.
                            if (parent.startsWith(root)) parent = parent.substring(root.length());
                        }
                        if (!parent.isEmpty() && parent.toLowerCase().contains(textFilter)) return true;
                    }
                    String comment = store.getComment(item);
                    if (comment != null && !comment.isEmpty() && comment.toLowerCase().contains(textFilter)) return true;
                    // Embedded generation metadata: prompt / negative / model / source.
                    File target = item.getLocalFile();
                    if (target != null && item.isImage()) {
                        // Embedded metadata is read again for each image on every apply while a
                        // text filter is active.
                        PromptMetadata md = PromptMetadata.read(target);
                        if (md != null) {
                            if (MainController.contains(md.prompt,   textFilter)) return true;
                            if (MainController.contains(md.negative, textFilter)) return true;
                            if (MainController.contains(md.model,    textFilter)) return true;
                            if (MainController.contains(md.source,   textFilter)) return true;
                        }
                    }
                    // Nothing matched the text in name, subpath, comment or generation metadata,
                    // so the file is hidden.
                    return false;
                }
            }
            return true;
        };
        p.setContentPredicate(contentPred);
        // Layer the global media mode on top of the content predicate for the
        // shown list; directories are always kept.
        p.filtered().setPredicate(
                contentPred.and((FileItem it) -> (it == null || it.isDirectory()) || switch (mediaMode) {
                    case "images" -> !it.isVideo();
                    case "videos" -> !it.isImage();
                    default       -> true;
                }));
        // Pane 1 drives the status-bar file count.
        if (p.id == 1) mc.updateStatusFileCount(MainController.contentCount(p));
    }

    /** Minimum CLIP similarity score for an AI-search match. */
    private float clipScoreThreshold() {
        // The threshold is read from preferences on each call, so a change applies on the next
        // test.
        return AppPreferences.getClipSimilarityThreshold();
    }

    /** Creation-time probe for the date filter. Cached by abs path
     *  + lastModified so repeated lookups stay cheap. */
    private long itemCreationMillis(FileItem f) {
        if (f == null) return 0L;
        File lf = f.getLocalFile();
        // Without a local file, the item's own last-modified time is used as the creation time.
        if (lf == null) return f.getLastModified(); // remote/pseudo — fall back
        // lastModified is part of the key, so an edited file misses the cache and is probed again.
        // Its old entry stays until the cache is cleared.
        String key = lf.getAbsolutePath() + "|" + lf.lastModified();
        Long hit = creationTimeCache.get(key);
        if (hit != null) return hit;
        long ts;
        try {
            BasicFileAttributes a = Files.readAttributes(lf.toPath(), BasicFileAttributes.class);
            ts = a.creationTime().toMillis();
            // A creation time of zero or less falls back to the last-modified time.
            if (ts <= 0L) ts = lf.lastModified();
        } catch (Exception e) {
            // Any failure reading attributes falls back to the last-modified time, so the date
            // filter still gets a number.
            ts = lf.lastModified();
        }
        // Cap the cache so long sessions don't balloon.
        if (creationTimeCache.size() > 200_000) creationTimeCache.clear();
        creationTimeCache.put(key, ts);
        return ts;
    }

}
