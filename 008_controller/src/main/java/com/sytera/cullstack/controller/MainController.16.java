package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import impl.org.controlsfx.skin.GridViewSkin;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;
import org.controlsfx.control.GridView;

public final class MainController {

    // Grid-view filter bar controls; they reflect and drive the active PaneState.
    private ToggleButton isolateSelectedBtn;
    enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }
    private ChoiceBox<PaneViewMode> filterViewChoice;
    private ChoiceBox<String> filterRatingChoice;
    private ChoiceBox<String> filterFlagChoice;
    private ComboBox<String> filterColorChoice;
    private ComboBox<String> filterDateChoice;
    private ChoiceBox<String> filterTagChoice;
    private ChoiceBox<String> filterStackChoice;
    private javafx.scene.control.ChoiceBox<String> filterAiChoice;
    /** Re-applies the AI filter's visibility from {@link AppPreferences#isAiDetectionEnabled}. */
    private Runnable aiDetectionVisibilityRefresh;
    private CheckBox filterRecursiveBox;
    private ToggleButton subfoldersBtn;
    private Slider filterSizeSlider;
    private TextField filterTextSearch;
    /** Re-entrancy guard: set while the active PaneState's values are pushed into the
     *  filter bar programmatically, so the valueProperty listeners can tell those
     *  changes apart from user edits. */
    private boolean syncingFilterBar;
    /** Sort-by ChoiceBox and its direction toggle for the active {@link PaneState}. */
    private ChoiceBox<String> filterSortChoice;
    private Button filterSortDirBtn;

    /** The two grid panes. */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    /**
     * Holds a pane id, 1 or 2, compared against PaneState.id to decide which grid drives the
     * preview.
     */
    private int activeGridPane = 1;
    private Timeline previewDebounceTimer;        // delays showPreview for videos

    private Region buildGridFilterBar() {
        Label ratingLabel = new Label(Messages.t("filter.rating_label"));
        ratingLabel.setStyle("-fx-text-fill: #aaa;");
        filterRatingChoice = new ChoiceBox<>();
        filterRatingChoice.getStyleClass().add("no-arrow");
        filterRatingChoice.getItems().addAll("Any", "★", "★★", "★★★", "★★★★", "★★★★★");
        filterRatingChoice.setValue("Any");
        filterRatingChoice.setStyle("-fx-font-family: 'Helvetica', 'Arial', sans-serif;");
        filterRatingChoice.setConverter(anyFilterConverter());
        filterRatingChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onRatingFilterChanged(obs, oldValue, newValue));
        // The rating filter is gated together with flags.
        bindDisableTo(filterRatingChoice, FeatureGate::ratingsAndFlags);

        Label flagLabel = new Label(Messages.t("filter.flag_label"));
        flagLabel.setStyle("-fx-text-fill: #aaa;");
        filterFlagChoice = new ChoiceBox<>();
        filterFlagChoice.getStyleClass().add("no-arrow");
        filterFlagChoice.getItems().addAll("All", "Pick", "Reject", "Unflagged");
        filterFlagChoice.setValue("All");
        filterFlagChoice.setConverter(filterBarConverter());
        filterFlagChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onFlagFilterChanged(obs, oldValue, newValue));
        bindDisableTo(filterFlagChoice, FeatureGate::ratingsAndFlags);

        // Color-label filter: All / None / the named colors.
        Label colorLabel = new Label(Messages.t("filter.color_label"));
        colorLabel.setStyle("-fx-text-fill: #aaa;");
        filterColorChoice = new ComboBox<>();
        filterColorChoice.getStyleClass().add("no-arrow");
        filterColorChoice.getItems().addAll("All", "None",
            "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink");
        filterColorChoice.setValue("All");
        // The same cell factory renders the dropdown rows and the collapsed button.
        Callback<ListView<String>, ListCell<String>> colorCell = lv -> createColorSwatchCell(lv);
        filterColorChoice.setCellFactory(colorCell);
        // The factory is called here with a null ListView to build the collapsed button cell, so
        // the color cell lambda must not dereference its argument.
        filterColorChoice.setButtonCell(colorCell.call(null));
        filterColorChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onColorFilterChanged(obs, oldValue, newValue));

        // Date filter: entries are localized via the filter.date.* keys ("All" maps to "any").
        Label dateLabel = new Label(Messages.t("filter.date_label"));
        dateLabel.setStyle("-fx-text-fill: #aaa;");
        filterDateChoice = new ComboBox<>();
        filterDateChoice.getStyleClass().add("no-arrow");
        filterDateChoice.getItems().addAll("All",
            "today", "7d", "30d", "month", "year",
            "range", "specific");
        filterDateChoice.setValue("All");
        filterDateChoice.setConverter(new StringConverter<>() {
            @Override public String toString(String v) {
                if (v == null) return "";
                return Messages.t("filter.date." + ("All".equals(v) ? "any" : v));
            }
            @Override public String fromString(String s) { return null; }
        });
        // Button cell (collapsed value): 'range' and 'specific' show the active pane's
        // date window once one is set; everything else shows the generic label.
        filterDateChoice.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(""); return; }
                if ("range".equals(v) || "specific".equals(v)) {
                    PaneState st = activePane();
                    long lo = st.getDateFrom();
                    // A date window counts as set only when getDateFrom is above zero. Otherwise
                    // the generic localized label is shown.
                    if (lo > 0) { setText(formatDateWindow(v, lo, st.getDateTo())); return; }
                }
                setText(Messages.t("filter.date." + ("All".equals(v) ? "any" : v)));
            }
        });
        filterDateChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onDateFilterChanged(obs, oldValue, newValue));

        // Tag filter dropdown, shared by both panes.
        filterTagChoice = new ChoiceBox<>();
        filterTagChoice.getStyleClass().add("no-arrow");
        // Both panes hold the same ChoiceBox. Its items are filled from pane 1's view before the
        // initial value is set.
        pane1.setTagFilterChoice(filterTagChoice); pane2.setTagFilterChoice(filterTagChoice);
        refreshTagFilterChoices(pane1);
        filterTagChoice.setValue("Any");
        filterTagChoice.setConverter(anyFilterConverter());
        filterTagChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onTagFilterChanged(obs, oldValue, newValue));
        bindDisableTo(filterTagChoice, FeatureGate::tags);
        Label tagLabel = new Label("Tag");
        tagLabel.setStyle("-fx-text-fill: #aaa;");

        Label stackLabel = new Label(Messages.t("filter.stack_label"));
        stackLabel.setStyle("-fx-text-fill: #aaa;");
        filterStackChoice = new ChoiceBox<>();
        filterStackChoice.getStyleClass().add("no-arrow");
        // The localized strings are captured so the listener compares against exactly the items
        // added. bindFilterBarToActivePane must produce the same strings.
        String stackAllItem   = Messages.t("filter.stack_all");
        String stackOnlyItem  = Messages.t("filter.stack_only");
        String stackFlatItem  = Messages.t("filter.stack_flat");
        filterStackChoice.getItems().addAll(stackAllItem, stackOnlyItem, stackFlatItem);
        filterStackChoice.setValue(stackAllItem);
        filterStackChoice.setTooltip(new Tooltip(Messages.t("filter.stack_tooltip")));
        filterStackChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onStackFilterChanged(stackOnlyItem, stackFlatItem,
                obs, oldValue, newValue));
        bindDisableTo(filterStackChoice, FeatureGate::stackEdits);

        // AI detection filter — hidden while AppPreferences.isAiDetectionEnabled() is false.
        Label aiLabel = new Label(Messages.t("filter.ai_label"));
        aiLabel.setStyle("-fx-text-fill: #aaa;");
        filterAiChoice = new javafx.scene.control.ChoiceBox<>();
        filterAiChoice.getStyleClass().add("no-arrow");
        String aiAllItem     = Messages.t("filter.ai_all");
        String aiOnlyItem    = Messages.t("filter.ai_only");
        String aiNonOnlyItem = Messages.t("filter.ai_non_only");
        filterAiChoice.getItems().addAll(aiAllItem, aiOnlyItem, aiNonOnlyItem);
        filterAiChoice.setValue(aiAllItem);
        filterAiChoice.setTooltip(new Tooltip(Messages.t("filter.ai_tooltip")));
        filterAiChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onAiFilterChanged(aiOnlyItem, aiNonOnlyItem,
                obs, oldValue, newValue));
        // Shows or hides the AI label and choice according to the preference.
        java.util.function.BooleanSupplier aiGateEnabled = AppPreferences::isAiDetectionEnabled;
        Runnable refreshAiVisibility = () -> {
            boolean enabled = aiGateEnabled.getAsBoolean();
            aiLabel.setVisible(enabled);  aiLabel.setManaged(enabled);
            filterAiChoice.setVisible(enabled); filterAiChoice.setManaged(enabled);
        };
        // Applied once now so the bar is first laid out in the right state.
        refreshAiVisibility.run();
        // Kept so the visibility can be re-applied later.
        aiDetectionVisibilityRefresh = refreshAiVisibility;

        // Main-pane view mode picker — icon + label for each mode.
        filterViewChoice = new ChoiceBox<>();
        filterViewChoice.getStyleClass().add("no-arrow");
        // The picker lists every constant in declaration order. The switch below has no default,
        // so a new constant will not compile until it gets a case.
        filterViewChoice.getItems().addAll(PaneViewMode.values());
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
            @Override public PaneViewMode fromString(String s) { return null; }
        });
        filterViewChoice.setValue(pane1.getViewMode());
        filterViewChoice.setTooltip(new Tooltip(Messages.t("filter.view_tooltip")));
        filterViewChoice.valueProperty().addListener(
            (obs, oldMode, newMode) -> onViewModeChanged(obs, oldMode, newMode));
        Label viewLabel = new Label(Messages.t("filter.view_label"));
        viewLabel.setStyle("-fx-text-fill: #aaa;");

        // Sort-by ChoiceBox + direction toggle for the active PaneState.
        Label sortLabel = new Label(Messages.t("filter.sort_label"));
        sortLabel.setStyle("-fx-text-fill: #aaa;");
        filterSortChoice = new ChoiceBox<>();
        filterSortChoice.getStyleClass().add("no-arrow");
        filterSortChoice.getItems().setAll(sortChoiceItems());
        filterSortChoice.setConverter(filterBarConverter());
        filterSortChoice.setTooltip(new Tooltip(Messages.t("filter.sort_tooltip")));
        filterSortChoice.valueProperty().addListener(
            (obs, oldValue, newValue) -> onSortFieldChanged(obs, oldValue, newValue));
        filterSortDirBtn = new Button("▲");
        filterSortDirBtn.setTooltip(new Tooltip(Messages.t("filter.sort_dir_tooltip")));
        // Compact padding around the direction arrow.
        filterSortDirBtn.setStyle("-fx-padding: 2 6 2 6;");
        filterSortDirBtn.setOnAction(event -> onSortDirClicked(event));
        // Apply each pane's sort, then seed the sort controls from pane 1 without
        // triggering the listeners.
        applySort(pane1);
        applySort(pane2);
        syncingFilterBar = true;
        try {
            filterSortChoice.setValue(pane1.getSortField().label());
            filterSortDirBtn.setText(pane1.getSortAsc() ? "▲" : "▼");
        } finally { syncingFilterBar = false; }

        // Isolate-selected toggle.
        isolateSelectedBtn = new ToggleButton();
        isolateSelectedBtn.setTooltip(new Tooltip(Messages.t("filter.isolate_tip")));
        isolateSelectedBtn.setOnAction(event -> onIsolateClicked(event));
        updateIsolateButton();

        FlowPane bar = new FlowPane(10, 6);
        // subfoldersBtn is not created in this method and must already be assigned when it runs.
        bar.getChildren().addAll(
            filterGroup(viewLabel, filterViewChoice),
            filterGroup(sortLabel, filterSortChoice, filterSortDirBtn),
            filterGroup(ratingLabel, filterRatingChoice),
            filterGroup(flagLabel, filterFlagChoice),
            filterGroup(colorLabel, filterColorChoice),
            filterGroup(dateLabel, filterDateChoice),
            filterGroup(tagLabel, filterTagChoice),
            filterGroup(stackLabel, filterStackChoice),
            filterGroup(aiLabel, filterAiChoice),
            filterGroup(subfoldersBtn),
            filterGroup(isolateSelectedBtn)
        );
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setRowValignment(VPos.CENTER);
        bar.setPadding(new Insets(6, 10, 6, 10));
        bar.setStyle("-fx-background-color: #2b2b2b; -fx-border-color: #444; -fx-border-width: 0 0 1 0;");
        return bar;
    }

    /**
     * Push the active {@link PaneState}'s values into the filter-bar controls, the
     * recursive checkbox, the text search and the size slider. Guarded by
     * {@link #syncingFilterBar} so the listeners can ignore these programmatic changes.
     */
    private void bindFilterBarToActivePane() {
        // filterRatingChoice is the first control this class assigns in buildGridFilterBar, so
        // null means the bar has not been built yet. filterRecursiveBox, filterTextSearch and
        // filterSizeSlider are dereferenced without a check, so they must exist before this runs.
        if (filterRatingChoice == null) return;   // called before build
        syncingFilterBar = true;
        try {
            PaneState s = activePane();
            // Clamped to 0..5 because String.repeat throws on a negative count and the items only
            // go up to five stars. For example, 7 shows "★★★★★" and -1 shows "Any".
            int rating = Math.max(0, Math.min(5, s.getMinRating()));
            filterRatingChoice.setValue(rating == 0 ? "Any" : "★".repeat(rating));
            String flag = s.getFlagFilter();
            filterFlagChoice.setValue(flag == null ? "All" : flag);
            String color = s.getColorFilter();
            filterColorChoice.setValue(color == null ? "All" : color);
            // A missing date filter shows as "All".
            String savedDate = s.getDateFilter();
            // Cleared first so the button cell is redrawn even when both panes share the value.
            filterDateChoice.setValue(null);
            filterDateChoice.setValue(savedDate == null ? "All" : savedDate);
            int tagId = s.getTagFilterId();
            String tagName = "Any";
            // A negative id means no tag filter. An id that matches no stored tag also falls back
            // to "Any".
            if (tagId >= 0) for (var t : RatingsStore.get().allTags())
                if (t.id() == tagId) { tagName = t.name(); break; }
            filterTagChoice.setValue(tagName);
            filterRecursiveBox.setSelected(s.getRecursive());
            filterTextSearch.setText(s.getTextFilter() == null ? "" : s.getTextFilter());
            filterViewChoice.setValue(s.getViewMode());
            if (filterStackChoice != null) {
                String sm = s.getStackFilter();
                // These labels must equal the localized strings added as items in
                // buildGridFilterBar, or setValue selects nothing. Null or unknown modes show the
                // "all" entry.
                String label = switch (sm == null ? "all" : sm) {
                    case "stacks_only" -> Messages.t("filter.stack_only");
                    case "stacks_flat" -> Messages.t("filter.stack_flat");
                    default -> Messages.t("filter.stack_all");
                };
                filterStackChoice.setValue(label);
            }
            if (filterAiChoice != null) {
                String ai = s.getAiFilter();
                String aiLabel = switch (ai == null ? "all" : ai) {
                    case "ai_only"     -> Messages.t("filter.ai_only");
                    case "non_ai_only" -> Messages.t("filter.ai_non_only");
                    default            -> Messages.t("filter.ai_all");
                };
                filterAiChoice.setValue(aiLabel);
            }
            if (filterSortChoice != null) {
                filterSortChoice.setValue(s.getSortField().label());
            }
            if (filterSortDirBtn != null) {
                filterSortDirBtn.setText(s.getSortAsc() ? "▲" : "▼");
            }
            GridView<FileItem> g = s.grid();
            // The slider follows the pane's current cell width and is left unchanged when the pane
            // has no grid.
            if (g != null) filterSizeSlider.setValue(g.getCellWidth());
        } finally {
            syncingFilterBar = false;
        }
        // This runs after the guard is cleared, so the isolate button is refreshed as a normal
        // update.
        updateIsolateButton();
    }

    /** Number of columns in the grid. Uses the GridViewSkin's computeMaxCellsInRow when
     *  the skin is attached, otherwise a width/cellWidth fit. */
    private int columnsPerRow(PaneState pane) {
        GridView<FileItem> g = pane.grid();
        if (g == null) return 1;
        var skin = g.getSkin();
        if (skin instanceof GridViewSkin<?> gs) {
            @SuppressWarnings("unchecked")
            GridViewSkin<FileItem> t = (GridViewSkin<FileItem>) gs;
            return Math.max(1, t.computeMaxCellsInRow());
        }
        // This is the fallback used before a GridViewSkin is attached. For example, width 1018,
        // cellWidth 150 and spacing 5 give 1000 / 160 = 6.25, so 6 columns. A zero width before
        // layout gives a negative count, which is raised to 1.
        double w = g.getWidth() - 18;
        int perRow = (int) Math.floor(w / (g.getCellWidth() + 2 * g.getHorizontalCellSpacing()));
        // Never below 1, so callers can divide by the result.
        return Math.max(1, perRow);
    }

    // === Cursor keyboard navigation ===

    /** Relative movement: shift the cursor by deltaIndex, clamped to the list bounds. */
    private void navigateGrid(int deltaIndex, PaneState pane) {
        if (pane.sorted().isEmpty()) return;
        int cur = pane.getLastSelectionIndex();
        // A stale or unset index restarts from the first item.
        if (cur < 0 || cur >= pane.sorted().size()) cur = 0;
        int next = Math.max(0, Math.min(pane.sorted().size() - 1, cur + deltaIndex));
        // At either end with an existing cursor, the move is a no-op, so the selection and preview
        // are not reset. With no cursor yet, item 0 is selected even for a zero delta.
        if (next == cur && pane.getLastSelectionIndex() >= 0) return;
        // The sign of deltaIndex sets the direction used to skip unselectable items.
        navigateGridAbsolute(next, pane, deltaIndex >= 0 ? 1 : -1);
    }

    private void navigateGridAbsolute(int index, PaneState pane) {
        navigateGridAbsolute(index, pane, 1);
    }

    /** Move cursor + scroll + selection to an ABSOLUTE index. An unselectable item is
     *  skipped by searching in the step direction first, then in the opposite one; if
     *  neither finds a selectable item nothing happens. */
    private void navigateGridAbsolute(int index, PaneState pane, int step) {
        if (pane.sorted().isEmpty()) return;
        int next = Math.max(0, Math.min(pane.sorted().size() - 1, index));
        FileItem wanted = pane.sorted().get(next);
        if (isUnselectable(wanted)) {
            // For example, with target 5 unselectable and step 1, indices 6 to n-1 are tried
            // first, then 4 down to 0.
            int resolved = findSelectableFrom(pane, next + step, step);
            if (resolved < 0) resolved = findSelectableFrom(pane, next - step, -step);
            if (resolved < 0) return;
            next = resolved;
            wanted = pane.sorted().get(next);
        }
        selectSingle(wanted, next, pane);
        scrollGridToItem(pane, next);
        // Only the active grid drives the preview pane.
        if (pane.id == activeGridPane) schedulePreview(wanted);
    }

    /** First selectable index starting at from and walking by step, or -1 if there is none. */
    private static int findSelectableFrom(PaneState pane, int from, int step) {
        int n = pane.sorted().size();
        // A start of -1 or n ends the loop at once and returns -1, so callers may pass next ± step
        // without bounds checks.
        for (int i = from; i >= 0 && i < n; i += step) {
            if (!isUnselectable(pane.sorted().get(i))) return i;
        }
        return -1;
    }

    /** Shows the preview for the item. For videos the preview is delayed by 220 ms, and each
     *  call cancels a pending one; everything else is shown at once. */
    private void schedulePreview(FileItem wanted) {
        // Any pending video preview is cancelled first, including when the new item is not a
        // video, so an older video can never replace a newer preview.
        if (previewDebounceTimer != null) { previewDebounceTimer.stop(); previewDebounceTimer = null; }
        if (wanted != null && wanted.isVideo()) {
            // Only the last video reached within 220 ms is previewed. Holding an arrow key over
            // videos therefore loads none until the cursor rests.
            previewDebounceTimer = new Timeline(new KeyFrame(
                Duration.millis(220), event -> onPreviewDebounceFired(wanted, event)));
            previewDebounceTimer.play();
            return;
        }
        // wanted may be null here and is passed through unchanged.
        showPreview(wanted);
    }

    /** Scroll the grid so the target row is visible, via reflection on the skin's
     *  private `flow` field. */
    private void scrollGridToItem(PaneState pane, int itemIndex) {
        GridView<FileItem> g = pane.grid();
        if (g == null) return;
        final Skin<?> skin = g.getSkin();
        if (skin == null) return;
        // Row index (NOT item index) is what VirtualFlow wants.
        int cols = columnsPerRow(pane);
        // For example, itemIndex 13 with 6 columns is row 2.
        int row = cols > 0 ? itemIndex / cols : 0;
        try {
            // getDeclaredField looks only at the runtime skin class itself, not its superclasses.
            // If the field is missing, the failure is swallowed below and no scroll happens.
            java.lang.reflect.Field f = skin.getClass().getDeclaredField("flow");
            f.setAccessible(true);
            Object flow = f.get(skin);
            if (flow instanceof javafx.scene.control.skin.VirtualFlow<?> vf) {
                vf.scrollTo(row);
            }
        } catch (Throwable ignored) {
            // Reflection failed; the selection itself is unaffected.
        }
    }

    /** Relative extend: extends the selection to the cursor index plus deltaIndex. */
    private void navigateGridExtend(int deltaIndex, PaneState pane) {
        // The sum may fall outside the list; navigateGridExtendAbsolute clamps it.
        navigateGridExtendAbsolute(currentCursorIndex(pane) + deltaIndex, pane);
    }

    /** Extend the selection to an ABSOLUTE index via {@link #rangeSelect}, skipping
     *  unselectable items like {@link #navigateGridAbsolute(int, PaneState, int)}. */
    private void navigateGridExtendAbsolute(int index, PaneState pane) {
        if (pane.sorted().isEmpty()) return;
        // Step direction follows the move relative to the current cursor.
        int preCursor = currentCursorIndex(pane);
        // The direction is taken from the unclamped index, and an index equal to the cursor counts
        // as forward.
        int stepDir = index >= preCursor ? 1 : -1;
        int next = Math.max(0, Math.min(pane.sorted().size() - 1, index));
        FileItem wanted = pane.sorted().get(next);
        if (isUnselectable(wanted)) {
            int resolved = findSelectableFrom(pane, next + stepDir, stepDir);
            if (resolved < 0) resolved = findSelectableFrom(pane, next - stepDir, -stepDir);
            if (resolved < 0) return;
            next = resolved;
            wanted = pane.sorted().get(next);
        }
        rangeSelect(wanted, next, pane);
        // Unlike navigateGridAbsolute, extending shows the preview immediately, even for videos,
        // and cancels a pending debounced one.
        if (pane.id == activeGridPane) {
            if (previewDebounceTimer != null) { previewDebounceTimer.stop(); previewDebounceTimer = null; }
            showPreview(wanted);
        }
    }

    /** Current keyboard cursor position — prefers lastSelection's index, falls back
     *  to lastSelectionIndex, clamps to first row when neither is valid. */
    private int currentCursorIndex(PaneState pane) {
        if (pane.getLastSelection() != null) {
            // The item's position is looked up again because sorting or filtering may have moved
            // it since lastSelectionIndex was stored.
            int i = pane.sorted().indexOf(pane.getLastSelection());
            if (i >= 0) return i;
        }
        int li = pane.getLastSelectionIndex();
        // This value is not bounded by the list size; callers clamp it.
        return li >= 0 ? li : 0;
    }

    /**
     * Rates every non-directory target as one undoable command. Duplicates collapse into one map
     * entry, and if nothing but directories is given, no command is pushed. For example, targets
     * [a, b, a, folder] at 4 give "Rate 2 to 4★".
     */
    private void rateBatch(List<FileItem> targets, int newRating) {
        RatingsStore store = RatingsStore.get();
        Map<FileItem, Integer> original = new LinkedHashMap<>();
        for (FileItem f : targets) {
            if (f.isDirectory()) continue;
            // The previous star count is read before the command is pushed, so undo restores each
            // file's own earlier rating rather than a single shared value.
            original.put(f, store.getStars(f));
        }
        if (original.isEmpty()) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> original.keySet().forEach(f -> store.setStars(f, newRating)),
            () -> original.forEach(store::setStars),
            "Rate " + original.size() + " to " + newRating + "★"
        ));
    }

}
