package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CompanionRefresh;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.ui.RatingBadge;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.ui.ToolbarIcons;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.List;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.controlsfx.control.GridView;

public final class MainController implements CellHost {

    // ── Selection count ───────────────────────────────────────────────────────
    /** Number of selected items in the active pane. */
    private final javafx.beans.property.IntegerProperty activeSelectionCountProperty = new javafx.beans.property.SimpleIntegerProperty(0);

    /** Primary and secondary grid panes. */
    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    /**
     * Field initialisers run in declaration order, so loadPaneViewMode runs before any later
     * field, including the sub-controllers, is assigned.
     */
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    // ── Split grid UI ─────────────────────────────────────────────────────────
    private SplitPane  gridSplit;
    private VBox       primaryGridBox;
    private VBox       secondaryGridBox;
    private Region     primaryActiveStrip;
    /**
     * Either 1 or 2. Any value other than 2 is treated as pane1 by the selection refresh.
     */
    int                activeGridPane = 1;
    /** Set while panel layout is restored so transient divider positions are not saved. */
    private boolean    suppressMainDividerSave = false;

    /** Loading spinner centred over the grid area. */
    private ProgressIndicator gridLoadingIndicator;
    /** Connecting and empty-state overlays for the primary pane. */
    Label               pane1Connecting;
    private Label       pane1Empty;

    // ── UI containers ─────────────────────────────────────────────────────────
    private SplitPane                          splitPane;
    private VBox                               leftPanel;
    private Label                              statusLabel;
    private Label                              trialIndicator;
    private Label                              pane1SelectionStatus;

    /** Relink banner above the primary grid. */
    private final RelinkBanner relinkBanner1 = new RelinkBanner();

    // ── Sub-controllers ───────────────────────────────────────────────────────
    final MediaTable  mediaTable = new MediaTable(this);
    /**
     * The sub-controllers receive this before construction finishes. Preview and scene fields stay
     * null until buildScene runs.
     */
    final AppChrome   chrome     = new AppChrome(this);
    final GridFilter  filter     = new GridFilter(this);
    final FolderTree  tree       = new FolderTree(this);

    // ── Preview pane ──────────────────────────────────────────────────────────
    private VBox             previewPane;
    private VBox         previewPlaceholder;  // shown when nothing is loaded
    private Label            previewPlaceholderText;
    private Label            previewPlaceholderHint;
    private StackPane        previewMediaPane;
    /** Loading spinner, shown once {@link #previewSpinnerDelay} has elapsed. */
    ProgressIndicator      previewSpinner;
    PauseTransition        previewSpinnerDelay;
    private HBox             previewPhotoToolbar;
    private Button           previewRotLBtn;
    private Button           previewRotRBtn;
    private Button           previewCropBtn;
    // Crop mode
    private Pane             previewCropOverlay;
    private Rectangle        previewCropRect;
    private Rectangle[]      previewCropHandles;
    private HBox             previewCropToolbar;
    private Label            previewCropDimsLabel;
    /**
     * While true, the preview key handler ignores every key.
     */
    private boolean          previewCropActive;
    private ImageView    previewImageView;
    private Rectangle     gridSelectionOverlay;
    private VideoPlayerControl        previewPlayer;
    private Label            previewInfoLabel;
    private TextArea         previewCommentField;
    /**
     * The item currently shown in the preview. The rating badge and Shortcut+quick-tag keys act on
     * it, and nothing happens for them when it is null.
     */
    private FileItem         previewCommentItem;
    private RatingBadge      previewRatingBadge;
    private ScrollPane       previewScroll;
    // IPTC editor panel
    TitledPane               iptcEditorPane;
    // EXIF metadata panel
    TitledPane               exifPanel;
    // Face match scores of the current face search, null when none is active.
    private java.util.Map<FileItem, Float> faceMatchScores;

    // ── Scene + primary stage ─────────────────────────────────────────────────
    Stage primaryStage;
    Scene scene;

    // ── Local (file-browser) directory ────────────────────────────────────────
    File currentLocalDir;

    /**
     * Builds the whole window and wires every listener. Each call also starts another volume
     * poller, network watch and minute timeline, and adds listeners to the stage and license
     * service. Calling it twice duplicates all of these. Stage access requires the JavaFX
     * application thread.
     */
    public Scene buildScene(Stage primaryStage) {
        // Give CompanionRefresh a way to look up pane adapters.
        CompanionRefresh.setAdapters(this::adapterFor);
        this.primaryStage = primaryStage;
        primaryStage.focusedProperty().addListener((obs, was, is) -> _lambda$buildScene$0(obs, was, is));

        MenuBar  menuBar = chrome.buildMenuBar();
        ToolBar  toolBar = chrome.buildToolBar();

        startVolumePoller();
        installMobileDeviceListener();
        new NetworkWatch(this).start();
        installAutoClipIndex();

        // ── Left: folder tree ─────────────────────────────────────────────────
        ScrollPane treeScroll = new ScrollPane(tree.view());
        treeScroll.setFitToWidth(true);
        treeScroll.setFitToHeight(true);
        treeScroll.getStyleClass().add("sidebar-scroll");

        // Show remembered browse folder; fall back to the home directory
        File rootDir = currentLocalDir != null ? currentLocalDir
                                               : new File(System.getProperty("user.home"));
        tree.showRoot(rootDir);

        // React to license tier changes.
        LicenseService.get().tierProperty().addListener((obs, oldTier, newTier)
                -> _lambda$buildScene$1(obs, oldTier, newTier));

        // Sidebar panels above the folder tree.
        VBox savedFilters = buildSavedFiltersPanel();
        VBox favorites    = buildFavoritesPanel();
        VBox scan         = buildScanPanel();
        VBox tags         = buildTagsPanel();
        leftPanel = new VBox(savedFilters, favorites, scan, tags, treeScroll);
        // The sidebar never shrinks below 220 px and starts at 300 px.
        leftPanel.setMinWidth(220);
        leftPanel.setPrefWidth(300);
        VBox.setVgrow(treeScroll, Priority.ALWAYS);

        // ── Primary grid ──────────────────────────────────────────────────────
        pane1.gridView = new GridView<>(pane1.sortedList);
        installNavigationScroll(pane1);
        installNavigationScroll(pane2);

        // One preference value gives square cells. With a size of 160, each cell is 160×160 with
        // 10 px gaps between cells.
        int thumbDim = AppPreferences.getThumbnailSize();
        pane1.gridView.setCellWidth(thumbDim);
        pane1.gridView.setCellHeight(thumbDim);
        pane1.gridView.setHorizontalCellSpacing(10);
        pane1.gridView.setVerticalCellSpacing(10);
        pane1.gridView.setCellFactory(gv -> _lambda$buildScene$3(gv));
        pane1.gridView.setStyle("-fx-background-color: -cs-bg-grid;");
        pane1.gridView.setFocusTraversable(true);
        installEmptyAreaMenu(pane1.gridView, pane1);
        pane1.tableView = mediaTable.build(pane1);
        installGridDragDrop(pane1);
        installGridKeyHandlers(pane1);
        // Installed on both the grid and the table, because applyViewMode shows one or the other
        // depending on the pane's view mode.
        installMouseBackButton(pane1.gridView, 1);
        installMouseBackButton(pane1.tableView, 1);

        // ── Centre: perfect-fit image viewer ─────────────────────────────────
        previewImageView = new ImageView();
        previewImageView.setPreserveRatio(true);
        previewImageView.setSmooth(true);
        previewPlayer = new VideoPlayerControl();
        previewPlayer.setActivityFactory(this::beginActivity);
        previewPlayer.setVisible(false);
        previewPlayer.setManaged(false);

        // Crop overlay — transparent pane on top of preview image for drag selection
        previewCropOverlay = new javafx.scene.layout.Pane();
        previewCropOverlay.setPickOnBounds(false);
        previewCropOverlay.setManaged(false);
        previewCropOverlay.setVisible(false);

        previewCropRect = new javafx.scene.shape.Rectangle();
        // TRANSPARENT rather than a null fill, so the interior is still hit-tested and the whole
        // rectangle can be dragged to move the crop.
        previewCropRect.setFill(Color.TRANSPARENT);
        previewCropRect.setStroke(Color.web("#0a84ff"));
        previewCropRect.setStrokeWidth(1.5);
        previewCropRect.setCursor(Cursor.MOVE);
        previewCropRect.setOnMousePressed(this::previewCropBeginMove);
        previewCropRect.setOnMouseDragged(this::previewCropMove);

        // Corner handles
        previewCropHandles = new Rectangle[4];
        for (int h = 0; h < 4; h++) {
            // Copy of the loop variable, since the handler lambdas need an effectively final
            // value.
            final int corner = h;
            javafx.scene.shape.Rectangle handle = new javafx.scene.shape.Rectangle(10, 10);
            handle.setFill(Color.web("#0a84ff"));
            handle.setStroke(Color.WHITE);
            handle.setStrokeWidth(1);
            handle.setCursor(switch (h) {
                case 0 -> Cursor.NW_RESIZE;
                case 1 -> Cursor.NE_RESIZE;
                case 2 -> Cursor.SW_RESIZE;
                default -> Cursor.SE_RESIZE;
            });
            handle.setOnMousePressed(e -> _lambda$buildScene$4(corner, e));
            handle.setOnMouseDragged(e -> _lambda$buildScene$5(corner, e));
            previewCropHandles[h] = handle;
        }

        previewCropOverlay.getChildren().add(previewCropRect);
        previewCropOverlay.getChildren().addAll(previewCropHandles);

        // Placeholder shown when no file is loaded
        Label placeholderIcon = new Label("🖼️");
        placeholderIcon.setStyle("-fx-font-size: 3.1em; -fx-opacity: 0.30;");
        Label placeholderMsg = new Label(Messages.t("preview.placeholder"));
        placeholderMsg.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.9em;");
        Label placeholderHint = new Label(Messages.t("preview.placeholder_hint"));
        this.previewPlaceholderText = placeholderMsg;
        this.previewPlaceholderHint = placeholderHint;
        placeholderHint.setStyle("-fx-text-fill: -cs-text-faint; -fx-font-size: 0.85em;");
        previewPlaceholder = new VBox(9, placeholderIcon, placeholderMsg, placeholderHint);
        previewPlaceholder.setAlignment(Pos.CENTER);
        // Mouse-transparent so it never swallows presses or drags meant for the media pane
        // handlers.
        previewPlaceholder.setMouseTransparent(true);

        // Spinner shown while preview media is loading, after a short delay
        previewSpinner = new ProgressIndicator();
        previewSpinner.setMaxSize(56, 56);
        previewSpinner.setVisible(false);
        previewSpinner.setMouseTransparent(true);
        // The spinner appears only after 250 ms of loading, so a load that completes sooner need
        // not show it.
        previewSpinnerDelay = new PauseTransition(Duration.millis(250));
        previewSpinnerDelay.setOnFinished(e -> _lambda$buildScene$6(e));

        // Floating rating overlay for the previewed item.
        previewRatingBadge = new RatingBadge(() -> previewCommentItem);
        // StackPane child order is paint and hit order. The placeholder sits at the bottom, the
        // crop overlay above the image, player and badge, and the spinner on top of everything.
        previewMediaPane = new StackPane(previewPlaceholder, previewImageView, previewPlayer,
                previewRatingBadge.badge(), previewRatingBadge.flash(),
                previewCropOverlay, previewSpinner);
        StackPane.setAlignment(previewRatingBadge.badge(), Pos.TOP_LEFT);
        StackPane.setMargin(previewRatingBadge.badge(), new Insets(10));
        previewRatingBadge.attach();

        previewMediaPane.setStyle("-fx-background-color: -cs-photo-bg;");

        // Hide placeholder whenever a file is shown; show it when nothing is loaded

        Runnable updatePlaceholder = () -> {
            boolean imgVisible = previewImageView.getImage() != null && previewImageView.isVisible();
            boolean playerVisible = previewPlayer != null && previewPlayer.isVisible();
            previewPlaceholder.setVisible(!imgVisible && !playerVisible);
        };
        previewImageView.imageProperty().addListener((obs, o, n) -> _lambda$buildScene$9(updatePlaceholder, obs, o, n));
        previewImageView.visibleProperty().addListener((obs, o, n) -> _lambda$buildScene$10(updatePlaceholder, obs, o, n));
        if (previewPlayer != null)
            previewPlayer.visibleProperty().addListener((obs, o, n) -> _lambda$buildScene$11(updatePlaceholder, obs, o, n));
        // Run once directly so the placeholder state is correct before any of the listeners above
        // fire.
        updatePlaceholder.run();

        // min size 0 so the SplitPane divider can slide freely; clip prevents content spillover
        previewMediaPane.setMinSize(0, 0);
        // Clip tracks the pane size so zoomed or rotated media cannot paint over the toolbars
        // below or the neighbouring split panes.
        Rectangle previewClip = new Rectangle();
        previewClip.widthProperty().bind(previewMediaPane.widthProperty());
        previewClip.heightProperty().bind(previewMediaPane.heightProperty());
        previewMediaPane.setClip(previewClip);
        previewImageView.setManaged(true);
        StackPane.setAlignment(previewImageView, Pos.CENTER);
        // Crop overlay fills the whole viewer area
        previewCropOverlay.prefWidthProperty().bind(previewMediaPane.widthProperty());
        previewCropOverlay.prefHeightProperty().bind(previewMediaPane.heightProperty());
        previewCropOverlay.minWidthProperty().bind(previewMediaPane.widthProperty());
        previewCropOverlay.minHeightProperty().bind(previewMediaPane.heightProperty());

        previewInfoLabel = new Label();
        previewInfoLabel.setWrapText(true);
        previewInfoLabel.getStyleClass().add("status-label");
        previewInfoLabel.setPadding(new Insets(8));
        // Keeps the wrapped info text from being squeezed to fewer lines when the preview column
        // is short.
        previewInfoLabel.setMinHeight(Region.USE_PREF_SIZE);

        previewCommentField = new TextArea();
        previewCommentField.setPromptText(Messages.t("viewer.preview.comment_prompt"));
        previewCommentField.setWrapText(true);
        previewCommentField.setPrefRowCount(1);
        previewCommentField.setMinHeight(32);
        previewCommentField.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> _lambda$buildScene$12(e));
        VBox.setMargin(previewCommentField, new Insets(0, 8, 8, 8));

        previewCommentField.focusedProperty().addListener((obs, was, is) -> _lambda$buildScene$13(obs, was, is));

        previewCommentField.addEventFilter(KeyEvent.KEY_PRESSED, e -> _lambda$buildScene$14(e));

        // IPTC editor and EXIF panels
        iptcEditorPane = buildIptcEditorPane();
        exifPanel    = buildExifPanel();

        // ── Photo toolbar: navigation + rotate + crop ─────────────────────────
        Button btnPrev    = new Button("◀");
        Button btnNext    = new Button("▶");
        previewRotLBtn = new Button("↺");
        previewRotRBtn = new Button("↻");
        previewCropBtn    = new Button(Messages.t("viewer.preview.crop_button"));
        btnPrev.setTooltip(new Tooltip(Messages.t("viewer.preview.prev")));
        btnNext.setTooltip(new Tooltip(Messages.t("viewer.preview.next")));
        previewRotLBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.rotate_left_tooltip")));
        previewRotRBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.rotate_right_tooltip")));
        previewCropBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.crop_tooltip")));
        btnPrev.setOnAction(e -> _lambda$buildScene$15(e));
        btnNext.setOnAction(e -> _lambda$buildScene$16(e));
        previewRotLBtn.setOnAction(e -> _lambda$buildScene$17(e));
        previewRotRBtn.setOnAction(e -> _lambda$buildScene$18(e));
        previewCropBtn.setOnAction(e -> _lambda$buildScene$19(e));

        previewPhotoToolbar = new HBox(6,
                btnPrev, btnNext,
                new Separator(Orientation.VERTICAL),
                previewRotLBtn, previewRotRBtn,
                new Separator(Orientation.VERTICAL),
                previewCropBtn);
        // The modern look swaps glyph text for icons on navigation and rotate buttons. The crop
        // button keeps its text label.
        if (AppPreferences.isModernLook()) {
            btnPrev.setText(null);          btnPrev.setGraphic(ToolbarIcons.back(btnPrev));
            btnNext.setText(null);          btnNext.setGraphic(ToolbarIcons.forward(btnNext));
            previewRotLBtn.setText(null); previewRotLBtn.setGraphic(ToolbarIcons.reset(previewRotLBtn));
            previewRotRBtn.setText(null); previewRotRBtn.setGraphic(ToolbarIcons.reload(previewRotRBtn));
            previewPhotoToolbar.getStyleClass().add("cs-icon-bar");
        }
        previewPhotoToolbar.setAlignment(Pos.CENTER);
        previewPhotoToolbar.setPadding(new Insets(4, 8, 4, 8));
        previewPhotoToolbar.setStyle("-fx-background-color: -cs-bg-deep;");
        // Hidden and unmanaged, so the toolbar takes no layout space until it is shown.
        previewPhotoToolbar.setVisible(false);
        previewPhotoToolbar.setManaged(false);

        // ── Crop toolbar: apply / cancel ──────────────────────────────────────
        Button btnApplyCrop  = new Button(Messages.t("common.apply"));
        Button btnCancelCrop = new Button(Messages.t("common.cancel"));
        // Enter triggers Apply and Escape triggers Cancel while these buttons are in a showing
        // scene.
        btnApplyCrop.setDefaultButton(true);
        btnCancelCrop.setCancelButton(true);
        btnApplyCrop.setOnAction(e -> _lambda$buildScene$20(e));
        btnCancelCrop.setOnAction(e -> _lambda$buildScene$21(e));

        previewCropDimsLabel = new Label();
        previewCropDimsLabel.setStyle("-fx-text-fill: -cs-text; -fx-font-size: 0.85em;");

        previewCropToolbar = new HBox(10,
                new Label(Messages.t("viewer.preview.crop_label")), previewCropDimsLabel,
                btnApplyCrop, btnCancelCrop);
        previewCropToolbar.setAlignment(Pos.CENTER);
        previewCropToolbar.setPadding(new Insets(4, 8, 4, 8));
        previewCropToolbar.setStyle("-fx-background-color: -cs-bg-deep; -fx-text-fill: -cs-text;");
        // Same as the photo toolbar: takes no space until crop mode shows it.
        previewCropToolbar.setVisible(false);
        previewCropToolbar.setManaged(false);

        previewPane = new VBox(
                previewMediaPane,
                previewPhotoToolbar,
                previewCropToolbar,
                previewInfoLabel,
                previewCommentField,
                iptcEditorPane,
                exifPanel);
        previewPane.setStyle("-fx-background-color: -cs-bg-deep;");
        // The preview column never shrinks below 200 px and starts at 300 px.
        previewPane.setMinWidth(200);
        previewPane.setPrefWidth(300);
        // The media pane takes all spare vertical space. Info, comment and metadata panels keep
        // their own heights.
        VBox.setVgrow(previewMediaPane, Priority.ALWAYS);

        // Fit media on all relevant changes
        InvalidationListener fitListener = obs -> updatePreviewImageFit();
        previewImageView.imageProperty().addListener(fitListener);
        previewImageView.rotateProperty().addListener(fitListener);
        previewMediaPane.widthProperty().addListener(fitListener);
        previewMediaPane.heightProperty().addListener(fitListener);
        previewPlayer.prefWidthProperty().bind(previewMediaPane.widthProperty());
        previewPlayer.prefHeightProperty().bind(previewMediaPane.heightProperty());

        // ── Scroll, zoom and mouse gestures on the preview ───────────────────
        previewMediaPane.setOnScroll(e -> _lambda$buildScene$23(e));
        previewMediaPane.setOnScrollStarted(e -> _lambda$buildScene$24(e));
        previewMediaPane.setOnScrollFinished(e -> _lambda$buildScene$25(e));
        previewMediaPane.setOnZoom(e -> _lambda$buildScene$26(e));
        previewMediaPane.setOnMousePressed(e -> _lambda$buildScene$27(e));
        previewMediaPane.setFocusTraversable(true);

        // Arrow keys navigate images; ⌘+Arrow rotates — installed on both the media pane
        // and the preview pane so it works wherever focus is inside the preview.
        java.util.function.Consumer<javafx.scene.input.KeyEvent> previewKeyHandler = e -> {
            // While cropping, arrow keys must not change or rotate the image under the crop
            // rectangle, so every key is left alone.
            if (previewCropActive) return;
            // Don't steal keys from text fields
            if (previewPane.getScene() != null &&
                previewPane.getScene().getFocusOwner() instanceof javafx.scene.control.TextInputControl) return;
            // Shortcut + quick-tag key applies that quick tag to the previewed item.
            if (e.isShortcutDown()) {
                // A shortcut key that is not a quick-tag slot (qt <= 0) falls through, so
                // Shortcut+LEFT/RIGHT still reaches the rotate branch below. A slot key with no
                // previewed item also falls through.
                int qt = quickTagSlot(e.getCode());
                if (qt > 0 && previewCommentItem != null) {
                    quickTagSelection(qt, List.of(previewCommentItem));
                    e.consume();
                    return;
                }
            }
            if (e.getCode() == javafx.scene.input.KeyCode.LEFT) {
                if (e.isShortcutDown()) rotatePreviewImage(-90);
                else navigatePreviewImage(-1);
                e.consume();
            } else if (e.getCode() == javafx.scene.input.KeyCode.RIGHT) {
                if (e.isShortcutDown()) rotatePreviewImage(+90);
                else navigatePreviewImage(+1);
                e.consume();
            }
        };
        previewMediaPane.setOnKeyPressed(previewKeyHandler::accept);
        previewPane.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED,
            previewKeyHandler::accept);

        previewMediaPane.setOnMouseDragged(e -> _lambda$buildScene$29(e));

        previewScroll = new ScrollPane(previewPane);
        previewScroll.setFitToWidth(true);
        previewScroll.setFitToHeight(true);
        previewScroll.setFocusTraversable(false);
        previewScroll.focusedProperty().addListener((obs, was, is) -> _lambda$buildScene$30(obs, was, is));

        // ── Grid content ──────────────────────────────────────────────────────
        Region gridFilterBar = filter.buildGridFilterBar();

        // Loading spinner centred over the grid.
        gridLoadingIndicator = new ProgressIndicator();
        gridLoadingIndicator.setMaxSize(60, 60);
        gridLoadingIndicator.setVisible(false);
        gridLoadingIndicator.setMouseTransparent(true);

        // Selection outline over the grid — transparent blue rectangle, hidden until needed.
        gridSelectionOverlay = new javafx.scene.shape.Rectangle();
        gridSelectionOverlay.setFill(javafx.scene.paint.Color.TRANSPARENT);
        gridSelectionOverlay.setStroke(javafx.scene.paint.Color.web("#0a84ff"));
        gridSelectionOverlay.setStrokeWidth(3);
        gridSelectionOverlay.setMouseTransparent(true);
        gridSelectionOverlay.setVisible(false);
        gridSelectionOverlay.setManaged(false);

        pane1Connecting = makeConnectingOverlay();
        pane1Empty = makeConnectingOverlay();
        // Overlays stack above the grid and table in this order. The connecting and empty labels
        // are topmost.
        StackPane gridStack = new StackPane(pane1.gridView, pane1.tableView, gridLoadingIndicator, gridSelectionOverlay, pane1Connecting, pane1Empty);
        // Cast needed because ObservableList.addListener is overloaded for InvalidationListener
        // and ListChangeListener, and a one-argument lambda would match both.
        pane1.sorted().addListener((javafx.collections.ListChangeListener<FileItem>) c -> refreshEmptyOverlay(pane1));
        applyViewMode(pane1); // shows grid or table according to the pane's view mode

        // Active-pane indicator strip — shown at the top of the active pane.
        primaryActiveStrip = new Region();
        // Pref, min and max all set to 2, so the strip stays exactly 2 px tall whatever the VBox
        // does.
        primaryActiveStrip.setStyle("-fx-background-color: #0a84ff;");
        primaryActiveStrip.setPrefHeight(2);
        primaryActiveStrip.setMinHeight(2);
        primaryActiveStrip.setMaxHeight(2);

        // Per-pane status strip at the bottom of the primary column.
        pane1SelectionStatus = buildPaneSelectionStatusStrip();

        primaryGridBox = new VBox(primaryActiveStrip, relinkBanner1, gridStack,
                wrapStatusStrip(pane1SelectionStatus));
        VBox.setVgrow(gridStack, Priority.ALWAYS);

        secondaryGridBox = buildSecondaryGridBox();
        initTabs();

        // ── Grid split pane ───────────────────────────────────────────────────
        gridSplit = new SplitPane(primaryGridBox);
        double gsDivider = AppPreferences.getGridSplitPosition();
        gridSplit.setDividerPositions(gsDivider);
        gridSplit.setOrientation(Orientation.HORIZONTAL);
        // Track which pane is active by mouse-down anywhere in the pane box.
        primaryGridBox.addEventFilter(MouseEvent.MOUSE_PRESSED,
            e -> _lambda$buildScene$32(e));
        secondaryGridBox.addEventFilter(MouseEvent.MOUSE_PRESSED,
            e -> _lambda$buildScene$33(e));
        // Mouse-down filters on the grids themselves.
        pane1.gridView.addEventFilter(MouseEvent.MOUSE_PRESSED,
            e -> _lambda$buildScene$34(e));
        pane2.gridView.addEventFilter(MouseEvent.MOUSE_PRESSED,
            e -> _lambda$buildScene$35(e));
        updateActivePaneStyling();

        // ── Main split pane: grid column + optional viewer ────────────────────
        splitPane = new SplitPane(leftPanel, gridSplit);
        double savedDivider = AppPreferences.getDividerPosition();
        splitPane.setDividerPositions(savedDivider);

        // The preview column is added only when enabled, so the main split then has two dividers
        // instead of one.
        if (AppPreferences.isPreviewPane()) {
            splitPane.getItems().add(previewScroll);
        }

        // ── Status bar ────────────────────────────────────────────────────────
        statusLabel = new Label(Messages.t("common.ready"));
        statusLabel.getStyleClass().add("status-label");
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        // Debounce selection-listener work to once per FX pulse: selecting thousands of items fires
        // a change event per item, which would otherwise re-run the status update for each.
        final boolean[] selectionRefreshPending = {false};
        Runnable selectionRefresh = () -> {
            // Cleared before the work rather than after, so a selection change made during the
            // refresh schedules a fresh run instead of being dropped.
            selectionRefreshPending[0] = false;
            updateSelectionStatus();
            // The active pane is read when the refresh runs, not when the change fired, so the
            // count follows whichever pane is active by then.
            PaneState pane = activeGridPane == 2 ? pane2 : pane1;
            refreshAddressBar();
            activeSelectionCountProperty.set(pane.selected().size());
            updateIsolateButton();
        };
        javafx.collections.SetChangeListener<FileItem> selListener = c -> {
            if (!selectionRefreshPending[0]) {
                selectionRefreshPending[0] = true;
                Platform.runLater(selectionRefresh);
            }
        };
        pane1.selected().addListener(selListener);
        pane2.selected().addListener(selListener);

        Label progressLabel = new Label();
        progressLabel.getStyleClass().add("status-label");

        trialIndicator = new Label();
        trialIndicator.getStyleClass().addAll("status-label", "trial-indicator");
        trialIndicator.setOnMouseClicked(e -> _lambda$buildScene$38(e));
        trialIndicator.setCursor(Cursor.HAND);
        refreshTrialIndicator();

        // Minute-level tick that runs for the life of the app.
        javafx.animation.Timeline trialTick = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.minutes(1),
                ev -> _lambda$buildScene$39(ev)));
        trialTick.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        trialTick.play();

        HBox statusBar = new HBox(8, statusLabel, progressLabel, trialIndicator);
        statusBar.setPadding(new Insets(3, 8, 3, 8));
        statusBar.setAlignment(Pos.CENTER_LEFT);
        statusBar.getStyleClass().add("status-bar");

        // ── Root layout ───────────────────────────────────────────────────────
        BorderPane root = new BorderPane();
        installCrashReporting();

        root.setTop(new VBox(menuBar, toolBar, gridFilterBar, buildFaceMatchBar(), buildSimilarBar(), buildStackBar()));
        // Clear an active face match when a pane's items change.
        javafx.collections.ListChangeListener<FileItem> contentChange = c -> {
            if (faceMatchScores != null) javafx.application.Platform.runLater(this::clearFaceMatch);
        };
        pane1.itemsList.addListener(contentChange);
        pane2.itemsList.addListener(contentChange);

        // Clear isolation when an isolated pane's items change.
        pane1.itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c ->
                { if (pane1.isIsolate()) javafx.application.Platform.runLater(() -> clearIsolation(pane1)); });
        pane2.itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c ->
                { if (pane2.isIsolate()) javafx.application.Platform.runLater(() -> clearIsolation(pane2)); });

        // Re-check the open stack when a pane's items change while a stack is open or the stack bar shows.
        pane1.itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c ->
                { if (pane1.getOpenStackId() != null || stackBarShowing()) javafx.application.Platform.runLater(() -> recheckOpenStack(pane1)); });
        pane2.itemsList.addListener((javafx.collections.ListChangeListener<FileItem>) c ->
                { if (pane2.getOpenStackId() != null || stackBarShowing()) javafx.application.Platform.runLater(() -> recheckOpenStack(pane2)); });
        root.setCenter(splitPane);
        root.setBottom(statusBar);

        scene = new Scene(root, AppPreferences.getWindowWidth(), AppPreferences.getWindowHeight());
        PanicBlank.install(scene, this::stopVideoForPanic);

        // Apply the base chrome for the chosen theme
        boolean useDark = AppPreferences.isDarkMode();
        // Base chrome, then font size, then theme stylesheets.
        applyBaseChrome(useDark);

        // Apply the configured font size.
        ThemeUtil.applyFontSize(root);

        // ── Apply theme stylesheets ───────────────────────────────────────────
        applyTheme(useDark);

        // ⌘T/^T new tab, ⌘W/^W close tab — in the active pane.
        scene.getAccelerators().put(new javafx.scene.input.KeyCodeCombination(
            javafx.scene.input.KeyCode.T, javafx.scene.input.KeyCombination.SHORTCUT_DOWN),
            (Runnable) () -> addTab(activePane()));
        scene.getAccelerators().put(new javafx.scene.input.KeyCodeCombination(
            javafx.scene.input.KeyCode.W, javafx.scene.input.KeyCombination.SHORTCUT_DOWN),
            (Runnable) () -> { PaneState p = activePane(); closeTab(p, p.activeTabIndex); });

        // Persist main divider changes (suppressMainDividerSave is true while panels are restored).
        splitPane.getDividers().get(0).positionProperty()
            .addListener((obs, o, n) -> _lambda$buildScene$51(obs, o, n));

        // Debounce stage geometry saves during resize drag.
        javafx.animation.PauseTransition stageSaveTimer =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(500));
        stageSaveTimer.setOnFinished(e -> _lambda$buildScene$52(primaryStage, e));
        InvalidationListener stageSaveListener =
            obs -> { if (!primaryStage.isFullScreen()) stageSaveTimer.playFromStart(); };
        primaryStage.widthProperty().addListener(stageSaveListener);
        primaryStage.heightProperty().addListener(stageSaveListener);
        primaryStage.xProperty().addListener(stageSaveListener);
        primaryStage.yProperty().addListener(stageSaveListener);
        primaryStage.maximizedProperty().addListener(stageSaveListener);

        // ── Restore saved window position ─────────────────────────────────────
        double savedX = AppPreferences.getWindowX();
        double savedY = AppPreferences.getWindowY();
        // Negative coordinates count as "no saved position", and the stage keeps its default
        // placement.
        if (savedX >= 0 && savedY >= 0) {
            // Probes a 1×1 rectangle at the saved top-left corner. The position is applied only if
            // that point lies on a currently attached screen, so a window last shown on a
            // disconnected display does not open off-screen.
            boolean visible = !Screen.getScreensForRectangle(savedX, savedY, 1, 1).isEmpty();
            if (visible) { primaryStage.setX(savedX); primaryStage.setY(savedY); }
        }

        // ── Restore maximized state ───────────────────────────────────────────
        if (AppPreferences.isWindowMaximized()) primaryStage.setMaximized(true);

        // ── Restore panel visibility + divider positions (deferred so the scene lays out first) ─
        Platform.runLater(() -> {
            suppressMainDividerSave = true;
            toggleSidebarVisible(AppPreferences.isSidebarVisible());
            if (AppPreferences.isSplitGrid()) toggleSplitGrid(true);
            if (AppPreferences.isPreviewPane()) togglePreviewPane(true);
            // Second deferred step: restore dividers after the visibility toggles above.
            Platform.runLater(() -> { restoreSplitDividers(); suppressMainDividerSave = false; });
        });

        // Install the app-wide keyboard shortcuts.
        chrome.installGlobalShortcuts(scene);

        return scene;
    }

}
