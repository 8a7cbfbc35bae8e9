package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.DuplicateFinder;
import com.sytera.cullstack.service.FileOperationsService;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.DuplicatesView;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Main-window controller. It owns the toolbar, the sidebar layout, volume polling, the
 * find-duplicates flow and the shared worker pool.
 */
public final class MainController {

    /* ================================================================
     * File manager state
     * ================================================================ */

    private final FileOperationsService fileOps = new FileOperationsService();

    /** Worker pool for background work. Daemon threads so an in-flight
     * task can't keep the JVM alive on app exit. */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Every worker gets the same name. The cached pool creates threads on demand, with no
        // upper bound.
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /** Currently open local folder, or {@code null} if none. */
    private File currentLocalDir;

    /** Folder tree displayed in the sidebar. */
    private TreeView<FileItem> folderTreeView;

    /** Hidden, unmanaged recursive-filter checkbox in the toolbar. */
    private CheckBox filterRecursiveBox;

    /**
     * The include-subfolders toggle starts unselected and is gated by FeatureGate.subfolderWalk.
     * It is paired with filterRecursiveBox.
     */
    private ToggleButton subfoldersBtn;

    /** Tile-size slider in the toolbar — range 80 to 230, starting at
     *  the thumbnail size saved in AppPreferences. */
    private Slider filterSizeSlider;

    /**
     * The toolbar text filter; each text change goes to a listener.
     */
    private TextField filterTextSearch;

    /** "Split-screen grid" toolbar toggle. */
    private ToggleButton splitBtn;

    /* ================================================================
     * UI references
     * ================================================================ */

    /** Left sidebar Parent — remembered so the sidebar-visibility toggle
     *  can remove/add it to {@link #splitPane} without losing state. */
    private VBox leftPanel;

    /**
     * The toolbar path field; pressing Enter fires its action handler.
     */
    private TextField addressBar;

    /** Split pane holding the left sidebar. Stored so the
     *  sidebar-visibility toggle can add or remove it. */
    private SplitPane splitPane;

    /** Last seen mounted-volume paths, absolute, in
     *  {@link #listMountedVolumes()} order. */
    private List<String> lastVolumePaths = List.of();

    /** Open file-operation progress dialogs. Counted by the toolbar's
     *  activities button and listed in its popup. */
    private final ObservableList<FileOpProgressDialog> activeFileOps =
            FXCollections.observableArrayList();

    /** Background work listed in the toolbar's activities popup
     *  alongside {@link #activeFileOps}. */
    private final ObservableList<BackgroundActivity> backgroundActivities =
            FXCollections.observableArrayList();

    /** Show the image-crop preset add/edit form, prefilled from
     *  {@code existing} ({@code [name, width, height]}) when editing.
     *  Returns the converted dialog result, or {@code null} if there
     *  is none.
     *
     *  <p>{@code existing == null} => "Add size" mode. */
    private String[] showCropPresetDialog(String[] existing) {
        Dialog<String[]> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t(existing == null
                ? "crop.add_size_title" : "crop.edit_size_title"));
        dlg.setHeaderText(Messages.t(existing == null
                ? "crop.add_size_header" : "crop.edit_size_header"));
        // When non-null, existing needs at least three entries: name, width and height at indexes
        // 0, 1 and 2.
        TextField nameField = new TextField(existing == null ? ""
                                                             : existing[0]);
        TextField wField = new TextField(existing == null ? ""
                                                          : existing[1]);
        TextField hField = new TextField(existing == null ? ""
                                                          : existing[2]);
        nameField.setPromptText(Messages.t("crop.name_prompt"));
        wField.setPromptText(Messages.t("crop.width_prompt"));
        hField.setPromptText(Messages.t("crop.height_prompt"));
        // Unit picker — px (default), pt / in / cm / mm.  A DPI field
        // is shown only when the unit isn't px.
        javafx.scene.control.ComboBox<String> unitCombo =
                new javafx.scene.control.ComboBox<>();
        unitCombo.getItems().addAll("px", "pt", "in", "cm", "mm");
        unitCombo.setValue("px");
        // The DPI value is "300" by default and still exists while px is selected; only its
        // display is hidden.
        TextField dpiField = new TextField("300");
        Label dpiLabel = new Label(Messages.t("label.dpi"));
        // Bind visibility + management so the DPI slot vanishes when
        // the user is on px — keeps the dialog compact for the
        // common case.
        dpiLabel.visibleProperty().bind(
                unitCombo.valueProperty().isNotEqualTo("px"));
        // Binding managed to visible makes the hidden label and field give up their grid cells,
        // not just turn invisible.
        dpiLabel.managedProperty().bind(dpiLabel.visibleProperty());
        dpiField.visibleProperty().bind(
                unitCombo.valueProperty().isNotEqualTo("px"));
        dpiField.managedProperty().bind(dpiField.visibleProperty());

        javafx.scene.layout.GridPane g = new javafx.scene.layout.GridPane();
        g.setHgap(10); g.setVgap(10);
        g.add(new Label(Messages.t("label.name")), 0, 0);
        // The name field spans columns 1-3, so it also covers the DPI columns of row 3.
        g.add(nameField, 1, 0, 3, 1);
        g.add(new Label(Messages.t("label.width")),  0, 1);
        g.add(wField, 1, 1);
        g.add(new Label(Messages.t("label.height")), 0, 2);
        g.add(hField, 1, 2);
        // Row 3 holds the unit combo + (conditionally) a DPI
        // label/field pair.
        g.add(new Label(Messages.t("label.unit")), 0, 3);
        g.add(unitCombo, 1, 3);
        g.add(dpiLabel, 2, 3);
        g.add(dpiField, 3, 3);
        g.setPadding(new Insets(12));

        dlg.getDialogPane().setContent(g);
        dlg.getDialogPane().getButtonTypes()
           .setAll(ButtonType.OK, ButtonType.CANCEL);
        dlg.setResultConverter(bt -> _lambda$showCropPresetDialog$0(
                nameField, wField, hField, unitCombo, dpiField, bt));

        // Cancel, closing the window, or a null converter result all return null, and callers must
        // handle that.
        return dlg.showAndWait().orElse(null);
    }

    /** Describe the perceptual-hash distance threshold in words:
     *  up to 2, up to 8, up to 14, or looser. */
    private static String describeThreshold(int distance) {
        // Buckets are 0-2 identical, 3-8 near identical, 9-14 similar and 15 or more loose. The
        // slider's default of 8 falls in "near identical".
        if (distance <= 2)  return Messages.t("duplicates.threshold.identical");
        if (distance <= 8)  return Messages.t("duplicates.threshold.near_identical");
        if (distance <= 14) return Messages.t("duplicates.threshold.similar");
        return Messages.t("duplicates.threshold.loose");
    }

    /* ================================================================
     * Find-duplicates flow
     * ================================================================ */

    /** Prompt for a match method (exact or perceptual), a subfolder
     *  flag and, for the perceptual method, a distance threshold; scan
     *  the active source folder in the background and show the results
     *  in a {@link DuplicatesView}. */
    private void findDuplicates() {
        File srcRoot = activeSourceDir();
        // Without an active source folder nothing is shown or scanned.
        if (srcRoot == null) return;
        // Build a dialog with: match method (Exact / Perceptual),
        // optional subfolder recursion, and a threshold slider
        // enabled only when Perceptual is selected.
        Dialog<ButtonType> dlg = owned(new Dialog<>());
        dlg.setTitle(Messages.t("duplicates.find_title"));
        dlg.setHeaderText(Messages.t("duplicates.find_header",
                srcRoot.getName()));
        ToggleGroup methodGroup = new ToggleGroup();
        RadioButton rbExact    = new RadioButton(Messages.t("duplicates.method.exact"));
        RadioButton rbPerceptual= new RadioButton(Messages.t("duplicates.method.perceptual"));
        rbExact.setToggleGroup(methodGroup);
        rbPerceptual.setToggleGroup(methodGroup);
        rbExact.setSelected(true);
        CheckBox inclSub = new CheckBox(Messages.t("duplicates.include_subfolders"));
        // Perceptual-only threshold slider, 0..20, default 8.
        Slider thresholdSlider = new Slider(0, 20, 8);
        thresholdSlider.setShowTickMarks(true);
        thresholdSlider.setShowTickLabels(true);
        thresholdSlider.setMajorTickUnit(5);
        thresholdSlider.setMinorTickCount(4);
        thresholdSlider.setSnapToTicks(true);
        thresholdSlider.setBlockIncrement(1);
        // The label starts from the slider's default. The listener below only fires on later
        // changes.
        Label thresholdLabel = new Label(Messages.t("duplicates.threshold_label",
                (int) thresholdSlider.getValue(),
                describeThreshold((int) thresholdSlider.getValue())));
        thresholdSlider.valueProperty().addListener((o, oldV, newV) ->
                _lambda$findDuplicates$0(thresholdLabel, o, oldV, newV));
        VBox thresholdBox = new VBox(4, thresholdLabel, thresholdSlider);
        // Grey out the threshold when the user picks Exact.
        thresholdBox.disableProperty().bind(rbExact.selectedProperty());
        VBox v = new VBox(10,
                rbExact, rbPerceptual,
                new javafx.scene.control.Separator(),
                inclSub,
                new javafx.scene.control.Separator(),
                thresholdBox);
        v.setPadding(new Insets(14));
        v.setPrefWidth(420);
        dlg.getDialogPane().setContent(v);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel and closing the window both abort before any scan starts.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        boolean recursive = inclSub.isSelected();
        boolean usePerceptual = rbPerceptual.isSelected();
        // Major unit 5 with 4 minor ticks gives a tick every 5 / (4 + 1) = 1, and snap-to-ticks
        // keeps the value on whole numbers 0..20. The int cast therefore drops nothing.
        int threshold = (int) thresholdSlider.getValue();
        // Progress alert shown while the scan runs: folder name in the
        // header, and a counter line updated from the worker's
        // progress callback.
        Alert scanAlert = ownedAlert(Alert.AlertType.INFORMATION);
        scanAlert.setTitle(Messages.t("duplicates.progress_title"));
        scanAlert.setHeaderText(Messages.t(usePerceptual
                        ? "duplicates.progress_perceptual"
                        : "duplicates.progress_hashing",
                srcRoot.getName(),
                recursive ? Messages.t("duplicates.progress_recursive_suffix") : ""));
        javafx.scene.control.Label progressLbl = new javafx.scene.control.Label(
                Messages.t("duplicates.scanning"));
        javafx.scene.control.ProgressIndicator spinner =
                new javafx.scene.control.ProgressIndicator();
        spinner.setPrefSize(28, 28);
        spinner.setMinSize(28, 28);
        javafx.scene.layout.HBox progressBox = new javafx.scene.layout.HBox(12,
                spinner, progressLbl);
        progressBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        progressBox.setPadding(new Insets(6));
        scanAlert.getDialogPane().setContent(progressBox);
        scanAlert.getButtonTypes().setAll(ButtonType.CANCEL);
        scanAlert.show();
        // The scan runs on the worker pool; every UI update is posted back with Platform.runLater.
        java.util.concurrent.Future<?> scan = executor.submit(() -> {
            // Skip progress posts while an earlier one is still
            // pending on the FX thread.
            AtomicBoolean posting = new AtomicBoolean();
            java.util.function.Consumer<int[]> onProgress = counts -> {
                // Coalesces progress posts: a callback that arrives while an earlier post is still
                // queued on the FX thread is dropped rather than queued. The label can therefore
                // skip counts, and the last callback before the scan ends may never be shown.
                if (!posting.compareAndSet(false, true)) return;
                Platform.runLater(() -> {
                    // The flag is cleared before the label is updated, so a callback arriving
                    // during the update can schedule the next post.
                    posting.set(false);
                    progressLbl.setText(Messages.t("duplicates.hashed_status",
                            counts[0], counts[1]));
                });
            };
            List groups;
            if (usePerceptual) {
                groups = DuplicateFinder.findPerceptualIn(
                        srcRoot, recursive, threshold, onProgress);
            } else {
                groups = DuplicateFinder.findIn(srcRoot, recursive, onProgress);
            }
            // The alert is closed before the view opens. The view's refresh callback reads
            // currentLocalDir when it runs, not srcRoot.
            Platform.runLater(() -> {
                if (!scanAlert.isShowing()) return;
                scanAlert.close();
                new DuplicatesView(groups, fileOps, executor,
                        () -> openLocalDirectory(currentLocalDir),
                        usePerceptual).show();
            });
        });
        scanAlert.setOnHidden(e -> scan.cancel(true));
    }

    /**
     * Assigns the addressBar, filterTextSearch, splitBtn, subfoldersBtn, filterRecursiveBox and
     * filterSizeSlider fields, so it must run before anything that reads them.
     */
    private ToolBar buildToolBar() {
        Button homeBtn = new Button(Messages.t("toolbar.home"));
        homeBtn.setOnAction(e -> _lambda$buildToolBar$0(e));
        Button backBtn = new Button(Messages.t("toolbar.back"));
        backBtn.setOnAction(e -> _lambda$buildToolBar$1(e));
        Button refreshBtn = new Button(Messages.t("toolbar.refresh"));
        refreshBtn.setOnAction(e -> _lambda$buildToolBar$2(e));

        addressBar = new TextField();
        addressBar.setPromptText(Messages.t("toolbar.address_prompt"));
        addressBar.setOnAction(e -> _lambda$buildToolBar$3(e));
        HBox.setHgrow(addressBar, Priority.ALWAYS);
        // Text filter directly in the toolbar, after the address bar.
        filterTextSearch = new TextField();
        filterTextSearch.setPromptText(
                Messages.t("filter.search_prompt"));
        filterTextSearch.setPrefColumnCount(24);
        filterTextSearch.textProperty().addListener(
                (o, ov, nv) -> _lambda$buildToolBar$4(o, ov, nv));
        HBox.setHgrow(filterTextSearch, Priority.ALWAYS);

        Button clearSearchBtn = new Button(
                Messages.t("filter.clear_button"));
        clearSearchBtn.setOnAction(e -> _lambda$buildToolBar$5(e));

        // "Save filter" button.
        Button savePreset = new Button(Messages.t("filter.save_button"));
        savePreset.setOnAction(e -> _lambda$buildToolBar$6(e));

        // Sidebar toggle — start state comes from AppPreferences.
        ToggleButton sidebarBtn = new ToggleButton(Messages.t("toolbar.sidebar"));
        sidebarBtn.setSelected(AppPreferences.isSidebarVisible());
        sidebarBtn.setTooltip(new Tooltip(Messages.t("toolbar.sidebar_tooltip")));
        sidebarBtn.setOnAction(e -> _lambda$buildToolBar$7(sidebarBtn, e));

        // Preview-pane toggle — start state comes from AppPreferences.
        ToggleButton previewBtn = new ToggleButton(Messages.t("toolbar.preview"));
        previewBtn.setSelected(AppPreferences.isPreviewPane());
        previewBtn.setTooltip(new Tooltip(Messages.t("toolbar.preview_tooltip")));
        previewBtn.setOnAction(e -> _lambda$buildToolBar$8(previewBtn, e));

        // Split-screen grid toggle — start state comes from
        // AppPreferences; gated by FeatureGate.splitGrid.
        splitBtn = new ToggleButton(Messages.t("toolbar.split"));
        splitBtn.setSelected(AppPreferences.isSplitGrid());
        splitBtn.setTooltip(new Tooltip(Messages.t("toolbar.split_tooltip")));
        splitBtn.setOnAction(e -> _lambda$buildToolBar$9(e));
        bindDisableTo(splitBtn, FeatureGate::splitGrid);

        // Include-subfolders toggle, paired with a hidden checkbox;
        // each one's selection changes are handled by a listener below.
        subfoldersBtn = new ToggleButton(
                Messages.t("toolbar.include_subfolders"));
        subfoldersBtn.setTooltip(new Tooltip(
                Messages.t("toolbar.include_subfolders_tooltip")));
        subfoldersBtn.setSelected(false);
        // The toggle is gated by FeatureGate.subfolderWalk.
        bindDisableTo(subfoldersBtn, FeatureGate::subfolderWalk);
        filterRecursiveBox = new CheckBox();
        // Invisible and unmanaged, so the checkbox takes no toolbar space even though it stays in
        // the item list.
        filterRecursiveBox.setVisible(false);
        filterRecursiveBox.setManaged(false);
        // Both selection properties have listeners; keep any changes to either one in step with
        // the other.
        subfoldersBtn.selectedProperty().addListener(
                (o, ov, nv) -> _lambda$buildToolBar$10(o, ov, nv));
        filterRecursiveBox.selectedProperty().addListener(
                (o, ov, nv) -> _lambda$buildToolBar$11(o, ov, nv));

        // Tile-size slider. Range 80..230, starting at the saved
        // thumbnail size.
        filterSizeSlider = new Slider(80, 230, AppPreferences.getThumbnailSize());
        filterSizeSlider.setTooltip(new Tooltip(
                Messages.t("toolbar.size_tooltip")));
        filterSizeSlider.setPrefWidth(120);
        filterSizeSlider.setShowTickMarks(false);
        filterSizeSlider.setShowTickLabels(false);
        // Debounce: slider changes go through an 80 ms PauseTransition.
        PauseTransition sliderDebounce = new PauseTransition(Duration.millis(80));
        sliderDebounce.setOnFinished(e -> _lambda$buildToolBar$12(e));
        filterSizeSlider.valueProperty().addListener(
                (o, ov, nv) -> onFilterBarTextChanged(sliderDebounce, o, ov, nv));

        // Activities toolbar button — shows ⇅ normally, "⇅ N" while
        // work runs, and blinks via a Timeline while anything is active.
        Button activitiesBtn = new Button("⇅");
        activitiesBtn.setTooltip(new Tooltip(
                Messages.t("toolbar.activities_tooltip")));
        javafx.animation.Timeline blink = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                ev -> styleButtonActive(activitiesBtn, ev)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(0.55),
                ev -> styleButtonIdle(activitiesBtn, ev)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1.1),
                ev -> styleButtonHover(activitiesBtn, ev))
        );
        // One cycle is 1.1 s, with keyframes at 0, 0.55 and 1.1 s, and it repeats until stopped.
        blink.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        // Badge and blink follow the combined size of both lists. For example, 2 file ops and 1
        // background activity show "⇅ 3".
        Runnable refreshBadge = () -> {
            int n = activeFileOps.size() + backgroundActivities.size();
            activitiesBtn.setText(n > 0 ? "⇅ " + n : "⇅");
            if (n > 0) {
                // A running blink isn't restarted, so each list change doesn't reset the 1.1 s
                // cycle.
                if (blink.getStatus() != javafx.animation.Animation.Status.RUNNING) {
                    blink.playFromStart();
                }
            } else {
                blink.stop();
                // stop() halts on whatever keyframe last ran, so the inline style is cleared to
                // return the button to its default look.
                activitiesBtn.setStyle("");
            }
        };
        // Run once now, because either list may already hold entries before the listeners below
        // exist.
        refreshBadge.run();
        activeFileOps.addListener(
                (javafx.collections.ListChangeListener.Change<? extends FileOpProgressDialog> c) -> refreshBadge.run());
        backgroundActivities.addListener(
                (javafx.collections.ListChangeListener.Change<? extends BackgroundActivity> c) -> refreshBadge.run());
        // Popup content VBox is created once and rebuilt in place.
        // The empty state renders a small "No activities" placeholder.
        javafx.stage.Popup activitiesPopup = new javafx.stage.Popup();
        activitiesPopup.setAutoHide(true);
        VBox popupContent = new VBox(8);
        popupContent.setPadding(new Insets(12));
        popupContent.setPrefWidth(340);
        popupContent.setStyle(
                "-fx-background-color: #2b2b2b;"
              + "-fx-background-radius: 8;"
              + "-fx-border-color: rgba(255,255,255,0.12);"
              + "-fx-border-radius: 8;"
              + "-fx-border-width: 1;"
              + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 16, 0.3, 0, 4);");
        activitiesPopup.getContent().add(popupContent);
        Runnable refreshPopup = () -> {
            // Every refresh discards all cards and builds new ones, binding fresh labels and bars
            // to each entry's properties.
            popupContent.getChildren().clear();
            boolean empty = activeFileOps.isEmpty() && backgroundActivities.isEmpty();
            if (empty) {
                Label none = new Label(Messages.t("activities.none"));
                none.setStyle("-fx-text-fill: #888; -fx-font-style: italic;");
                popupContent.getChildren().add(none);
                return;
            }
            // One card per file op: summary, live count text, a
            // progress bar bound to the dialog, and a "Show" button.
            for (FileOpProgressDialog dl : activeFileOps) {
                Label summary = new Label(dl.summaryText());
                summary.setStyle("-fx-text-fill: #e6e6e6; "
                        + "-fx-font-size: 0.85em; -fx-font-weight: bold;");
                // 310 fits inside the 340 pref width less 12 px padding on each side (316).
                summary.setMaxWidth(310);
                // Live count text bound to the dialog's countText.
                Label counts = new Label();
                counts.textProperty().bind(dl.countTextProperty());
                counts.setStyle("-fx-text-fill: #999; "
                        + "-fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar(0);
                bar.progressProperty().bind(dl.overallProgressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(bar, Priority.ALWAYS);
                Button showBtn = new Button(Messages.t("activities.show"));
                showBtn.setStyle("-fx-font-size: 0.85em; -fx-padding: 2 10;");
                showBtn.setOnAction(e -> onReopenDialogClicked(dl, activitiesPopup, e));
                HBox row = new HBox(8, bar, showBtn);
                row.setAlignment(Pos.CENTER_LEFT);
                VBox card = new VBox(3, summary, counts, row);
                popupContent.getChildren().add(card);
            }
            // Background activities — title label, status text and a
            // ProgressBar bound to the activity.
            for (BackgroundActivity a : backgroundActivities) {
                Label title = new Label(a.title());
                title.setStyle("-fx-text-fill: #e6e6e6; "
                        + "-fx-font-size: 0.85em; -fx-font-weight: bold;");
                title.setMaxWidth(310);
                title.setWrapText(true);
                Label status = new Label();
                status.textProperty().bind(a.statusProperty());
                status.setStyle("-fx-text-fill: #999; "
                        + "-fx-font-size: 0.85em;");
                ProgressBar bar = new ProgressBar();
                bar.progressProperty().bind(a.progressProperty());
                bar.setMaxWidth(Double.MAX_VALUE);
                VBox card = new VBox(3, title, status, bar);
                popupContent.getChildren().add(card);
            }
        };
        // Re-render while the popup is showing whenever either list
        // changes.
        activeFileOps.addListener(
                (javafx.collections.ListChangeListener.Change<? extends FileOpProgressDialog> c) -> {
                    // Changes made while the popup is hidden are not rendered. The content must be
                    // rebuilt before the popup is shown, which is why the button handler receives
                    // refreshPopup.
                    if (activitiesPopup.isShowing()) refreshPopup.run();
                });
        backgroundActivities.addListener(
                (javafx.collections.ListChangeListener.Change<? extends BackgroundActivity> c) -> {
                    if (activitiesPopup.isShowing()) refreshPopup.run();
                });
        activitiesBtn.setOnAction(e ->
                onToolPopupButtonClicked(activitiesPopup, refreshPopup, activitiesBtn, e));

        // Item order is the left-to-right toolbar order; the hidden checkbox goes last.
        return new ToolBar(
                homeBtn, backBtn, refreshBtn, new Separator(),
                addressBar, new Separator(),
                filterTextSearch, clearSearchBtn, savePreset,
                new Separator(),
                sidebarBtn, splitBtn, previewBtn,
                new Separator(),
                filterSizeSlider,
                new Separator(),
                activitiesBtn,
                filterRecursiveBox);
    }

    /* ================================================================
     * Left sidebar visibility
     * ================================================================ */

    /** Show or hide the left sidebar. Persists the flag AND physically
     *  adds/removes the sidebar from {@link #splitPane}'s items. Does
     *  nothing while {@link #splitPane} or {@link #leftPanel} is not
     *  built yet. */
    private void toggleSidebarVisible(boolean visible) {
        if (splitPane == null || leftPanel == null) return;
        // The flag is saved even when the items already match, but it is not saved while the guard
        // above returns early.
        AppPreferences.setSidebarVisible(visible);
        // The membership check makes repeated calls with the same flag harmless: the panel is
        // never added twice or removed when it is absent.
        boolean currentlyInSplit = splitPane.getItems().contains(leftPanel);
        if (visible && !currentlyInSplit) {
            // Index 0 keeps the sidebar as the leftmost item.
            splitPane.getItems().add(0, leftPanel);
            // Restore the saved divider position.
            splitPane.setDividerPositions(AppPreferences.getDividerPosition());
        } else if (!visible && currentlyInSplit) {
            splitPane.getItems().remove(leftPanel);
        }
    }

    /* ================================================================
     * Mounted-volume detection
     * ================================================================
     *
     * List the external/removable volumes per platform and poll them
     * every 5 s. */

    /** Return {@code true} if {@code dir} exactly equals one of the
     *  currently-mounted external volumes (as opposed to being a
     *  subfolder on one of them). Uses canonical paths so symlinks
     *  and trailing-slash variants compare equal, falling back to
     *  absolute paths when a canonical path can't be resolved. */
    private static boolean isExternalVolumeRoot(File dir) {
        // A null dir is never a volume root.
        if (dir == null) return false;
        java.io.File canonical;
        try { canonical = dir.getCanonicalFile(); }
        catch (IOException e) { canonical = dir.getAbsoluteFile(); }
        // Re-lists the mounted volumes from the file system on every call, so each call costs a
        // directory scan.
        for (java.io.File v : listMountedVolumes()) {
            try {
                // Each volume falls back to its own absolute path on failure, while dir keeps
                // whichever form it got above. Only an exact root match counts; a subfolder of a
                // volume returns false.
                if (canonical.equals(v.getCanonicalFile())) return true;
            } catch (IOException e) {
                if (canonical.equals(v.getAbsoluteFile())) return true;
            }
        }
        return false;
    }

    /** Enumerate the roots under which external/removable volumes live
     *  on this platform, and return each child volume. */
    private static List<File> listMountedVolumes() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // LinkedHashSet drops entries whose paths are equal and keeps discovery order until the
        // sort.
        LinkedHashSet<File> out = new LinkedHashSet<>();
        // The "mac"/"darwin" test must stay ahead of the "win" test, because "darwin" contains
        // "win" and would otherwise take the Windows branch. An os.name that matches neither,
        // including a missing one, falls through to the *nix scan.
        if (os.contains("mac") || os.contains("darwin")) {
            // listFiles returns null when /Volumes is missing or unreadable; that case yields no
            // volumes.
            File[] kids = new File("/Volumes").listFiles(File::isDirectory);
            if (kids != null) {
                // Exclude the boot volume, which resolves canonically
                // to "/".
                java.io.File bootCanonical;
                // If "/" can't be canonicalized, no entry is excluded as the boot volume.
                try { bootCanonical = new File("/").getCanonicalFile(); }
                catch (IOException e) { bootCanonical = null; }
                for (File v : kids) {
                    try {
                        if (bootCanonical != null
                                && v.getCanonicalFile().equals(bootCanonical)) {
                            continue;
                        }
                    } catch (IOException e) { /* keep it */ }
                    out.add(v);
                }
            }
        } else if (os.contains("win")) {
            // On Windows every filesystem root counts.
            File[] roots = File.listRoots();
            if (roots != null) for (File root : roots) out.add(root);
        } else {
            // Linux / *nix — scan the conventional auto-mount roots.
            // A volume of interest is a direct child of /media/<user>,
            // /run/media/<user>, or /mnt.
            String user = System.getProperty("user.name", "");
            File[] roots = {
                new File("/media/" + user),
                new File("/run/media/" + user),
                new File("/mnt"),
            };
            for (File r : roots) {
                File[] kids = r.listFiles(File::isDirectory);
                // Roots that don't exist give null and are skipped. Only direct children are
                // returned, never deeper folders.
                if (kids != null) for (File k : kids) out.add(k);
            }
        }
        // Deterministic order: natural, case-insensitive sort by name
        // so digit runs compare by number — e.g. "Disk 2" sorts
        // before "Disk 10".
        List<File> sorted = new java.util.ArrayList<>(out);
        // Sorting uses the name only, so volumes from different mount roots interleave. List.sort
        // is stable, so equal names keep the order in which they were found.
        sorted.sort(Comparator.comparing(File::getName,
                NaturalOrder.CASE_INSENSITIVE));
        return sorted;
    }

    /** Remember the currently mounted volumes and start a 5 s polling
     *  Timeline that runs indefinitely. */
    private void startVolumePoller() {
        // Seeded before the timeline starts, so the first poll already has a baseline of the
        // volumes present now.
        lastVolumePaths = listMountedVolumes().stream()
                .map(File::getAbsolutePath).toList();
        // The first poll runs after 5 s, not at once. No reference to the timeline is kept, so
        // nothing here can stop it.
        Timeline t = new Timeline(new KeyFrame(javafx.util.Duration.seconds(5),
                e -> onVolumePollTick(e)));
        t.setCycleCount(Timeline.INDEFINITE);
        t.play();
    }

    /** Subscribe to device events from the {@link MobileDevices}
     *  backend and rebuild the folder-tree sidebar on the FX thread
     *  for each one. No-op when no backend is available. */
    private void installMobileDeviceListener() {
        if (!MobileDevices.isAvailable()) return;
        // The device callback is moved onto the FX thread with runLater before the tree is
        // touched. Each event triggers a full rebuild.
        MobileDevices.get().addDeviceListener(e ->
                Platform.runLater(this::rebuildFolderTree));
    }

    private void rebuildFolderTree() {
        // Does nothing until the sidebar tree exists.
        if (folderTreeView == null) return;
        // With no folder open, the rebuilt tree is focused on the user's home directory.
        File focus = (currentLocalDir != null)
                ? currentLocalDir
                : new File(System.getProperty("user.home"));
        folderTreeView.setRoot(buildTreeRoot(focus));
    }

}
