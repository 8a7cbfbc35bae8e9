/*
 * Builds the whole main window and returns its Scene: a left sidebar with panels and the folder
 * tree, a thumbnail grid for pane 1 with a table view and overlays, a secondary grid box, an
 * optional preview column with zoom, pan and crop, and a status bar. Controller fields hold the
 * widgets and shared state such as the active pane, crop mode and face-match scores, and the
 * listeners added here read and change them. Selection, license tier and list-content listeners
 * keep the two panes consistent. Window geometry and divider positions are saved to AppPreferences
 * as they change. The saved layout is restored in two deferred passes after the first layout, with
 * divider saving suppressed until the second pass ends.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.license.Tier;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.ui.VideoPlayerControl;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.Map;
import java.util.function.Consumer;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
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

/**
 * Главный контроллер приложения: сцена, дерево папок, сетка миниатюр, панель превью.
 */
public final class MainController {

    /**
     * Folder the tree starts from when set; when null, buildScene falls back to the user's home
     * directory.
     */
    private File currentLocalDir;
    private Stage primaryStage;
    private TreeView<FileItem> folderTreeView;
    private ProgressIndicator gridLoadingIndicator;
    private Label pane1Connecting;
    private GridView<FileItem> thumbnailGrid;
    /**
     * Raw content of pane 1; any change to it clears an active face match and the isolation of
     * pane 1, through listeners added in buildScene.
     */
    private final ObservableList<FileItem> thumbnailItems = FXCollections.observableArrayList();
    /**
     * The grid for pane 1 is built on this sorted view rather than on thumbnailItems, so it shows
     * items in the sorted order.
     */
    private final SortedList<FileItem> sortedThumbnails = new SortedList<>(filteredThumbnails);
    private GridView<FileItem> thumbnailGrid2;
    private final ObservableList<FileItem> thumbnailItems2 = FXCollections.observableArrayList();
    /**
     * Per-pane state, numbered 1 and 2; the selected() lists of these objects drive the selection
     * status, address bar and selection count.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    private TableView<FileItem> mediaTable1;
    private SplitPane gridSplit;
    private VBox primaryGridBox;
    private VBox secondaryGridBox;
    private Region primaryActiveStrip;
    /**
     * Either 1 or 2; only the active pane's selection updates the address bar and
     * activeSelectionCountProperty, and losing the PRO tier forces it back to 1.
     */
    private int activeGridPane = 1;
    /**
     * True while the saved layout is being restored, so programmatic divider moves of the main
     * split are not written back to preferences.
     */
    private boolean suppressMainDividerSave = false;
    private VBox leftPanel;
    private Label statusLabel;
    private Label trialIndicator;
    private Label pane1SelectionStatus;
    private SplitPane splitPane;
    private Scene scene;
    private VBox previewPane;
    private VBox previewPlaceholder;
    private StackPane previewMediaPane;
    private ProgressIndicator previewSpinner;
    private PauseTransition previewSpinnerDelay;
    private HBox previewPhotoToolbar;
    private Button previewRotLBtn;
    private Button previewRotRBtn;
    private Button previewCropBtn;
    private Pane previewCropOverlay;
    private Rectangle previewCropRect;
    private Rectangle[] previewCropHandles;
    private HBox previewCropToolbar;
    private Label previewCropDimsLabel;
    /**
     * While true, the preview's scroll, pinch zoom, arrow-key navigation and drag panning handlers
     * all return early, leaving the mouse to the crop rectangle and its handles.
     */
    private boolean previewCropActive;
    private ImageView previewImageView;
    private Rectangle gridSelectionOverlay;
    private VideoPlayerControl previewPlayer;
    private Label previewInfoLabel;
    private TextArea previewCommentField;
    private ScrollPane previewScroll;
    private TitledPane iptcEditorPane;
    private TitledPane exifPanel;
    /**
     * A non-null map means a face-match result is being shown; any change to either pane's item
     * list schedules clearFaceMatch.
     */
    private Map<FileItem, Float> faceMatchScores;
    /**
     * Mirrors the selection size of the active pane only; each pane's selection listener writes to
     * it just when that pane is active.
     */
    private final IntegerProperty activeSelectionCountProperty = new SimpleIntegerProperty(0);

    /**
     * The stage is stored first because the window geometry listeners and the restore step later
     * in this method read primaryStage.
     */
    public Scene buildScene(Stage primaryStage) {
        this.primaryStage = primaryStage;
        MenuBar menuBar = buildMenuBar();
        ToolBar toolBar = buildToolBar();
        folderTreeView = buildFolderTreeView();
        startVolumePoller();
        installMobileDeviceListener();
        ScrollPane folderScrollPane = new ScrollPane(folderTreeView);
        folderScrollPane.setFitToWidth(true);
        folderScrollPane.setFitToHeight(true);
        folderScrollPane.getStyleClass().add("sidebar-scroll");
        // For example, with currentLocalDir null the tree is rooted at the directory in the
        // user.home system property.
        File startDir = currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home"));
        folderTreeView.setRoot(buildTreeRoot(startDir));

        // Потеря PRO-лицензии выключает режим двух панелей.
        LicenseService.get().tierProperty().addListener((obs, prev, nt) -> {
            // Acts only on a transition away from PRO; a tier that changes between two non-PRO
            // values, or into PRO, leaves the split grid and the active pane as they are.
            if (prev == Tier.PRO && nt != Tier.PRO) {
                if (isSplitGrid()) {
                    toggleSplitGrid(false);
                }
                if (activeGridPane == 2) {
                    setActiveGridPane(1);
                }
            }
        });

        VBox filtersPanel = buildSavedFiltersPanel();
        VBox favoritesPanel = buildFavoritesPanel();
        VBox tagsPanel = buildTagsPanel();
        leftPanel = new VBox(filtersPanel, favoritesPanel, tagsPanel, folderScrollPane);
        leftPanel.setMinWidth(220);
        leftPanel.setPrefWidth(300);
        VBox.setVgrow(folderScrollPane, Priority.ALWAYS);
        // Cells are square: width and height both take the saved thumbnail size, with 10 pixels of
        // spacing each way.
        thumbnailGrid = new GridView<>(sortedThumbnails);
        int size = AppPreferences.getThumbnailSize();
        thumbnailGrid.setCellWidth(size);
        thumbnailGrid.setCellHeight(size);
        thumbnailGrid.setHorizontalCellSpacing(10);
        thumbnailGrid.setVerticalCellSpacing(10);
        thumbnailGrid.setCellFactory(grid -> new ThumbCell(this));
        thumbnailGrid.setStyle("-fx-background-color: #2b2b2b;");
        thumbnailGrid.setFocusTraversable(true);
        installEmptyAreaMenu(thumbnailGrid, pane1);
        mediaTable1 = buildMediaTable(pane1);
        installGridDragDrop(pane1);
        installGridKeyHandlers(pane1);
        // The back-button handler goes on both the grid and the table for pane 1, because the view
        // mode decides which of the two is shown.
        installMouseBackButton(thumbnailGrid, 1);
        installMouseBackButton(mediaTable1, 1);

        previewImageView = new ImageView();
        previewImageView.setPreserveRatio(true);
        previewImageView.setSmooth(true);
        previewPlayer = new VideoPlayerControl();
        previewPlayer.setActivityFactory(this::beginActivity);
        previewPlayer.setVisible(false);
        previewPlayer.setManaged(false);

        // Прямоугольник ручного кроп-выделения.
        previewCropOverlay = new Pane();
        previewCropOverlay.setPickOnBounds(false); // вне рамки кроп события проходят к зуму/панорам.
        previewCropOverlay.setManaged(false);
        previewCropOverlay.setVisible(false);
        previewCropRect = new Rectangle();
        previewCropRect.setFill(Color.TRANSPARENT);
        previewCropRect.setStroke(Color.web("#0a84ff"));
        previewCropRect.setStrokeWidth(1.5);
        previewCropRect.setCursor(Cursor.MOVE);
        previewCropRect.setOnMousePressed(this::previewCropBeginMove);
        previewCropRect.setOnMouseDragged(this::previewCropMove);
        previewCropHandles = new Rectangle[4];
        // Handle index maps to corner: 0 is top-left, 1 top-right, 2 bottom-left and 3
        // bottom-right, matching the resize cursors set below.
        for (int hi = 0; hi < 4; hi++) {
            Rectangle h = new Rectangle(10, 10);
            h.setFill(Color.web("#0a84ff"));
            h.setStroke(Color.WHITE);
            h.setStrokeWidth(1.0);
            // The loop variable changes each pass, so a final copy is captured by the press and
            // drag lambdas to bind each handle to its own corner.
            final int handle = hi;
            h.setCursor(switch (hi) { case 0 -> Cursor.NW_RESIZE; case 1 -> Cursor.NE_RESIZE;
                case 2 -> Cursor.SW_RESIZE; default -> Cursor.SE_RESIZE; });
            h.setOnMousePressed(ev -> beginPreviewCropResizeHandle(handle, ev));
            h.setOnMouseDragged(ev -> resizePreviewCropHandle(handle, ev));
            previewCropHandles[hi] = h;
        }
        // The rectangle goes in before the handles, so the handles are drawn above its corners and
        // receive the presses there.
        previewCropOverlay.getChildren().add(previewCropRect);
        previewCropOverlay.getChildren().addAll(previewCropHandles);

        Label placeholderIcon = new Label("🖼️");
        placeholderIcon.setStyle("-fx-font-size: 3.1em; -fx-opacity: 0.30;");
        Label placeholderTitle = new Label(Messages.t("preview.placeholder"));
        placeholderTitle.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.9em;");
        Label placeholderHint = new Label(Messages.t("preview.placeholder_hint"));
        placeholderHint.setStyle("-fx-text-fill: #666; -fx-font-size: 0.85em;");
        previewPlaceholder = new VBox(9, placeholderIcon, placeholderTitle, placeholderHint);
        previewPlaceholder.setAlignment(Pos.CENTER);
        // Mouse-transparent so clicks on the empty preview still reach the media pane and its
        // focus and drag handlers.
        previewPlaceholder.setMouseTransparent(true);

        // Спиннер загрузки превью, появляется с небольшой задержкой.
        previewSpinner = new ProgressIndicator();
        previewSpinner.setMaxSize(56, 56);
        previewSpinner.setVisible(false);
        previewSpinner.setMouseTransparent(true);
        // Once the transition is played, the spinner becomes visible only after the full 250 ms
        // have passed.
        previewSpinnerDelay = new PauseTransition(Duration.millis(250));
        previewSpinnerDelay.setOnFinished(e -> previewSpinner.setVisible(true));

        // Stacking order is also drawing order: the placeholder is at the back, the crop overlay
        // lies above the image and player, and the spinner sits on top.
        previewMediaPane = new StackPane(previewPlaceholder, previewImageView, previewPlayer,
                previewCropOverlay, previewSpinner);
        previewMediaPane.setStyle("-fx-background-color: black;");
        // The placeholder shows only when there is neither a visible image with content nor a
        // visible player; for example, an image that is set but hidden still counts as no media.
        Runnable refreshPreviewPlaceholder = () -> {
            boolean hasMedia = (previewImageView.getImage() != null && previewImageView.isVisible())
                    || (previewPlayer != null && previewPlayer.isVisible());
            previewPlaceholder.setVisible(!hasMedia);
        };
        previewImageView.imageProperty().addListener((o, a, b) -> refreshPreviewPlaceholder.run());
        previewImageView.visibleProperty().addListener((o, a, b) -> refreshPreviewPlaceholder.run());
        if (previewPlayer != null) {
            previewPlayer.visibleProperty().addListener((o, a, b) -> refreshPreviewPlaceholder.run());
        }
        // One direct run sets the placeholder's starting visibility, since the listeners fire only
        // on later changes.
        refreshPreviewPlaceholder.run();
        // A zero minimum lets the split pane shrink the preview below the natural size of the
        // current image.
        previewMediaPane.setMinSize(0, 0);
        previewImageView.setManaged(true);
        StackPane.setAlignment(previewImageView, Pos.CENTER);
        // Кроп-overlay растягивается на всю область просмотра.
        previewCropOverlay.prefWidthProperty().bind(previewMediaPane.widthProperty());
        previewCropOverlay.prefHeightProperty().bind(previewMediaPane.heightProperty());
        previewCropOverlay.minWidthProperty().bind(previewMediaPane.widthProperty());
        previewCropOverlay.minHeightProperty().bind(previewMediaPane.heightProperty());
        previewInfoLabel = new Label();
        previewInfoLabel.setWrapText(true);
        previewInfoLabel.getStyleClass().add("status-label");
        previewInfoLabel.setPadding(new Insets(8));
        // Минимальная высота равна предпочтительной, чтобы текст не обрезался.
        previewInfoLabel.setMinHeight(Region.USE_PREF_SIZE);
        previewCommentField = new TextArea();
        previewCommentField.setPromptText(Messages.t("viewer.preview.comment_prompt"));
        previewCommentField.setWrapText(true);
        previewCommentField.setPrefRowCount(1);
        previewCommentField.setMinHeight(32);
        VBox.setMargin(previewCommentField, new Insets(0, 8, 8, 8));
        // Saves only on the change from focused to unfocused, and only while a preview file is
        // set.
        previewCommentField.focusedProperty().addListener((o, was, focused) -> {
            if (was && !focused && previewFile != null) savePreviewUserComment();
        });
        // Plain Enter moves focus to the media pane, which triggers the focus-loss save above;
        // Shift+Enter is not consumed, so it still reaches the text area.
        previewCommentField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER && !e.isShiftDown()) {
                previewMediaPane.requestFocus();
                e.consume();
            }
        });
        iptcEditorPane = buildIptcEditorPane();
        exifPanel = buildExifPanel();
        Button prevBtn = new Button("◀");
        Button nextBtn = new Button("▶");
        previewRotLBtn = new Button("↺");
        previewRotRBtn = new Button("↻");
        previewCropBtn = new Button(Messages.t("viewer.preview.crop_button"));
        prevBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.prev")));
        nextBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.next")));
        previewRotLBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.rotate_left_tooltip")));
        previewRotRBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.rotate_right_tooltip")));
        previewCropBtn.setTooltip(new Tooltip(Messages.t("viewer.preview.crop_tooltip")));
        prevBtn.setOnAction(e -> navigatePreviewImage(-1));
        nextBtn.setOnAction(e -> navigatePreviewImage(1));
        previewRotLBtn.setOnAction(e -> rotatePreviewImage(-90));
        previewRotRBtn.setOnAction(e -> rotatePreviewImage(90));
        previewCropBtn.setOnAction(e -> startPreviewCrop(e));
        // Starts hidden and unmanaged, so the toolbar takes no space in the preview column until
        // it is shown.
        previewPhotoToolbar = new HBox(6, prevBtn, nextBtn, new Separator(Orientation.VERTICAL),
                previewRotLBtn, previewRotRBtn, new Separator(Orientation.VERTICAL), previewCropBtn);
        previewPhotoToolbar.setAlignment(Pos.CENTER);
        previewPhotoToolbar.setPadding(new Insets(4, 8, 4, 8));
        previewPhotoToolbar.setStyle("-fx-background-color: #1a1a1a;");
        previewPhotoToolbar.setVisible(false);
        previewPhotoToolbar.setManaged(false);
        Button cropApp = new Button(Messages.t("common.apply"));
        Button cropCan = new Button(Messages.t("common.cancel"));
        // As default and cancel buttons, Apply and Cancel can also fire from Enter and Escape
        // through the scene's default and cancel button handling.
        cropApp.setDefaultButton(true);
        cropCan.setCancelButton(true);
        cropApp.setOnAction(e -> applyPreviewCrop(e));
        cropCan.setOnAction(e -> cancelPreviewCrop(e));
        previewCropDimsLabel = new Label();
        previewCropDimsLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em;");
        previewCropToolbar = new HBox(10, new Label(Messages.t("viewer.preview.crop_label")),
                previewCropDimsLabel, cropApp, cropCan);
        previewCropToolbar.setAlignment(Pos.CENTER);
        previewCropToolbar.setPadding(new Insets(4, 8, 4, 8));
        previewCropToolbar.setStyle("-fx-background-color: #1a1a1a; -fx-text-fill: #ddd;");
        previewCropToolbar.setVisible(false);
        previewCropToolbar.setManaged(false);
        previewPane = new VBox(previewMediaPane, previewPhotoToolbar, previewCropToolbar, previewInfoLabel,
                previewCommentField, iptcEditorPane, exifPanel);
        previewPane.setStyle("-fx-background-color: #1a1a1a;");
        previewPane.setMinWidth(200);
        previewPane.setPrefWidth(300);
        VBox.setVgrow(previewMediaPane, Priority.ALWAYS);
        // Подгоняем изображение при смене картинки и размера области просмотра.
        InvalidationListener vpResize = o -> updatePreviewImageFit();
        previewImageView.imageProperty().addListener(vpResize);
        previewMediaPane.widthProperty().addListener(vpResize);
        previewMediaPane.heightProperty().addListener(vpResize);
        previewPlayer.prefWidthProperty().bind(previewMediaPane.widthProperty());
        previewPlayer.prefHeightProperty().bind(previewMediaPane.heightProperty());
        // The first wheel step out of fit mode starts from the current fit scale; for example,
        // with a fit scale of 0.5, scrolling up gives min(ZOOM_MAX, 0.5 × ZOOM_STEP) and scrolling
        // down gives max(ZOOM_MIN, 0.5 / ZOOM_STEP).
        previewMediaPane.setOnScroll(e -> {
            if (previewCropActive) {
                e.consume();
                return;
            }
            if (previewFit) {
                // Первый скролл переключает из режима вписывания в явный масштаб.
                double r = previewFitScale();
                // A delta of exactly zero counts as a zoom-out step here.
                int dir = e.getDeltaY() > 0 ? 1 : -1;
                previewZoom = dir > 0
                        ? Math.min(ZOOM_MAX, r * ZOOM_STEP)
                        : Math.max(ZOOM_MIN, r / ZOOM_STEP);
                previewFit = false;
                applyPreviewZoom(e.getX(), e.getY());
                scheduleHighRes();
            } else {
                // Once the zoom is explicit, each wheel step multiplies or divides the current
                // zoom by ZOOM_STEP, clamped to the range ZOOM_MIN to ZOOM_MAX; the event position
                // becomes the zoom anchor.
                previewZoom = e.getDeltaY() > 0
                        ? Math.min(ZOOM_MAX, previewZoom * ZOOM_STEP)
                        : Math.max(ZOOM_MIN, previewZoom / ZOOM_STEP);
                applyPreviewZoom(e.getX(), e.getY());
                scheduleHighRes();
            }
            // Runs after either branch, so every accepted wheel step ends in the settled step.
            settledAfterTransform();
            e.consume();
        });
        // Жесты трекпада: прокрутка и масштабирование щипком.
        previewMediaPane.setOnScrollStarted(e -> { previewPanning = false; settledTimer.stop(); });
        previewMediaPane.setOnScrollFinished(e -> {
            if (previewPanning) { previewPanning = false; settledAfterTransform(); }
        });
        // Leaving fit mode uses the total zoom factor of the gesture against the fit scale, and
        // later events use the per-event factor; for example, fit 0.4 with a total factor of 1.5
        // gives 0.6, clamped on both sides.
        previewMediaPane.setOnZoom(e -> {
            if (previewCropActive) { e.consume(); return; }
            if (previewFit) {
                previewZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX,
                        previewFitScale() * e.getTotalZoomFactor()));
                previewFit = false;
            } else {
                previewZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, previewZoom * e.getZoomFactor()));
            }
            applyPreviewZoom(e.getX(), e.getY());
            scheduleHighRes();
            settledAfterTransform();
            e.consume();
        });
        previewMediaPane.setOnMousePressed(e -> {
            // previewDragging still holds the result of the previous gesture here, so focus is
            // requested only when that gesture was not a drag; the flag is then reset for the new
            // press.
            if (!previewDragging) previewMediaPane.requestFocus();
            previewDragging = false;
            previewDragStartX = e.getSceneX();
            previewDragStartY = e.getSceneY();
            // Запоминаем точку под курсором в долях размера изображения.
            Point2D m = previewImageView.sceneToLocal(e.getSceneX(), e.getSceneY());
            double w = previewImageView.getFitWidth(), h = previewImageView.getFitHeight();
            previewVisFocus = (w > 0 && h > 0) ? new Point2D(m.getX() / w, m.getY() / h) : null;
        });
        // Стрелки влево/вправо листают превью, если фокус не в поле ввода.
        previewMediaPane.setFocusTraversable(true);
        // Nothing happens in crop mode or while a text input owns focus, so arrows still move the
        // caret in the comment field and other text fields.
        Consumer<KeyEvent> previewKey = e -> {
            if (previewCropActive) return;
            Node focused = previewPane.getScene() != null ? previewPane.getScene().getFocusOwner() : null;
            if (focused instanceof TextInputControl) return;
            if (e.getCode() == KeyCode.LEFT) { navigatePreviewImage(-1); e.consume(); }
            else if (e.getCode() == KeyCode.RIGHT) { navigatePreviewImage(1); e.consume(); }
        };
        // The same logic runs as a handler on the media pane and as a filter on the whole preview
        // column; an arrow consumed by the filter does not reach the handler, so it navigates only
        // once.
        previewMediaPane.setOnKeyPressed(previewKey::accept);
        previewPane.addEventFilter(KeyEvent.KEY_PRESSED, previewKey::accept);
        // Перетаскивание мышью панорамирует изображение.
        previewMediaPane.setOnMouseDragged(e -> {
            if (previewCropActive) return;
            // The pan works at the scale on screen: the fit scale in fit mode, otherwise the
            // explicit zoom.
            double scale = previewFit ? previewFitScale() : previewZoom;
            // A 4-pixel dead zone separates clicks from drags; a move of 3 pixels on both axes is
            // ignored, while 5 pixels on either axis starts panning, and after that every drag
            // event feeds the timer.
            if (!previewDragging) {
                double dx = Math.abs(e.getSceneX() - previewDragStartX);
                double dy = Math.abs(e.getSceneY() - previewDragStartY);
                if (dx > 4 || dy > 4) previewDragging = true;
                else return;
            }
            previewStartDrawTimer(scale, previewVisFocus);
            e.consume();
        });
        // The preview column is wrapped in a scroll pane, and it is this wrapper that is added to
        // the main split.
        previewScroll = new ScrollPane(previewPane);
        previewScroll.setFitToWidth(true);
        previewScroll.setFitToHeight(true);
        Region gridFilterBar = buildGridFilterBar();

        gridLoadingIndicator = new ProgressIndicator();
        gridLoadingIndicator.setMaxSize(60, 60);
        gridLoadingIndicator.setVisible(false);
        gridLoadingIndicator.setMouseTransparent(true);
        // Unmanaged and mouse-transparent, so the selection frame neither takes part in the
        // stack's layout nor intercepts clicks on the grid.
        gridSelectionOverlay = new Rectangle();
        gridSelectionOverlay.setFill(Color.TRANSPARENT);
        gridSelectionOverlay.setStroke(Color.web("#0a84ff"));
        gridSelectionOverlay.setStrokeWidth(3);
        gridSelectionOverlay.setMouseTransparent(true);
        gridSelectionOverlay.setVisible(false);
        gridSelectionOverlay.setManaged(false);

        // Overlay «идёт подключение» над сеткой панели 1.
        pane1Connecting = makeConnectingOverlay();
        // The grid and the table share one stack; applyViewMode on the next line decides which of
        // them is visible for pane 1.
        StackPane primaryWrapper = new StackPane(thumbnailGrid, mediaTable1, gridLoadingIndicator, gridSelectionOverlay, pane1Connecting);
        // Применяем сохранённый режим вида к начальной видимости вьюх.
        applyViewMode(pane1);

        // Тонкая полоска над сеткой отмечает активную панель.
        primaryActiveStrip = new Region();
        // Equal preferred, minimum and maximum heights pin the strip at exactly 2 pixels.
        primaryActiveStrip.setStyle("-fx-background-color: #0a84ff;");
        primaryActiveStrip.setPrefHeight(2);
        primaryActiveStrip.setMinHeight(2);
        primaryActiveStrip.setMaxHeight(2);
        pane1SelectionStatus = buildPaneSelectionStatusStrip();
        primaryGridBox = new VBox(primaryActiveStrip, primaryWrapper, wrapStatusStrip(pane1SelectionStatus));
        VBox.setVgrow(primaryWrapper, Priority.ALWAYS);
        secondaryGridBox = buildSecondaryGridBox();
        initTabs();
        // The split starts holding only pane 1, with its divider position read from preferences.
        gridSplit = new SplitPane(primaryGridBox);
        gridSplit.setDividerPositions(AppPreferences.getGridSplitPosition());
        gridSplit.setOrientation(Orientation.HORIZONTAL);

        // Клик по панели делает её активной.
        primaryGridBox.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Presses inside a ThumbCell are skipped here; for pane 1 the grid's own filter below
            // still makes the pane active for those presses.
            if (!(e.getTarget() instanceof Node n && findAncestor(n, ThumbCell.class))) {
                setActiveGridPane(1);
            }
        });
        secondaryGridBox.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (!(e.getTarget() instanceof Node n && findAncestor(n, ThumbCell.class))) {
                setActiveGridPane(2);
            }
        });
        // Клик по сетке тоже переносит фокус на её панель.
        thumbnailGrid.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> setActiveGridPane(1));
        // thumbnailGrid2 is dereferenced here, so it must already exist after the calls above.
        thumbnailGrid2.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> setActiveGridPane(2));
        updateActivePaneStyling();
        splitPane = new SplitPane(leftPanel, gridSplit);
        splitPane.setDividerPositions(AppPreferences.getDividerPosition());
        // The preview column joins the main split at build time only when the preference enables
        // it.
        if (AppPreferences.isPreviewPane()) splitPane.getItems().add(previewScroll);

        statusLabel = new Label(Messages.t("common.ready"));
        statusLabel.getStyleClass().add("status-label");
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(statusLabel, Priority.ALWAYS);

        // Статус выделения, адресная строка и счётчик выделения активной панели следуют за выделением.
        pane1.selected().addListener((ListChangeListener<FileItem>) c -> {
            updateSelectionStatus();
            if (activeGridPane == 1) {
                Platform.runLater(this::refreshAddressBar);
                activeSelectionCountProperty.set(pane1.selected().size());
                updateIsolateButton();
            }
        });
        pane2.selected().addListener((ListChangeListener<FileItem>) c -> {
            updateSelectionStatus();
            if (activeGridPane == 2) {
                Platform.runLater(this::refreshAddressBar);
                activeSelectionCountProperty.set(pane2.selected().size());
                updateIsolateButton();
            }
        });

        Label statusBarSpacer = new Label();
        statusBarSpacer.getStyleClass().add("status-label");
        trialIndicator = new Label();
        trialIndicator.getStyleClass().addAll("status-label", "trial-indicator");
        // Clicking the trial label opens the license dialog; its text is refreshed now and then
        // once a minute by the looping timeline below.
        trialIndicator.setOnMouseClicked(e -> showLicenseDialog());
        trialIndicator.setCursor(Cursor.HAND);
        refreshTrialIndicator();
        // Раз в минуту обновляем индикатор триала.
        Timeline trialTimer = new Timeline(
                new KeyFrame(Duration.minutes(1), e -> refreshTrialIndicator()));
        trialTimer.setCycleCount(Timeline.INDEFINITE);
        trialTimer.play();

        HBox statusBar = new HBox(8, statusLabel, statusBarSpacer, trialIndicator);
        statusBar.setPadding(new Insets(3, 8, 3, 8));
        statusBar.setAlignment(Pos.CENTER_LEFT);
        statusBar.getStyleClass().add("status-bar");

        BorderPane root = new BorderPane();
        // Верхняя область: меню, панель инструментов, фильтры и панель поиска по лицам.
        VBox topArea = new VBox(menuBar, toolBar, gridFilterBar, buildFaceMatchBar());
        {
            // Любое изменение содержимого сеток сбрасывает поиск по лицам.
            ListChangeListener<FileItem> ch = c -> {
                if (faceMatchScores != null) {
                    Platform.runLater(this::clearFaceMatch);
                }
            };
            thumbnailItems.addListener(ch);
            thumbnailItems2.addListener(ch);
        }
        // Изменение содержимого панели снимает её изоляцию.
        thumbnailItems.addListener((ListChangeListener<FileItem>) c -> {
            // Isolation is cleared later through runLater rather than inside the list-change
            // notification itself.
            if (pane1.isIsolate()) Platform.runLater(() -> clearIsolation(pane1));
        });
        thumbnailItems2.addListener((ListChangeListener<FileItem>) c -> {
            if (pane2.isIsolate()) Platform.runLater(() -> clearIsolation(pane2));
        });
        root.setTop(topArea);
        root.setCenter(splitPane);
        root.setBottom(statusBar);

        // The initial size comes from the saved window width and height.
        scene = new Scene(root, AppPreferences.getWindowWidth(), AppPreferences.getWindowHeight());
        boolean darkSemantic = AppPreferences.isDarkMode();
        // Base chrome comes first, then the font size on the root, then the theme; all three use
        // the saved dark-mode flag.
        applyBaseChrome(darkSemantic);
        ThemeUtil.applyFontSize(root);
        applyTheme(darkSemantic);
        // Shortcut+T adds a tab and Shortcut+W closes the current tab, always acting on whichever
        // pane is active when the key is pressed.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.T, KeyCombination.SHORTCUT_DOWN),
                () -> addTab(activePane()));
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN),
                () -> { PaneState pNum = activePane(); closeTab(pNum, pNum.activeTabIndex); });
        // Сохраняем положение разделителя боковой панели, кроме как во время восстановления раскладки.
        splitPane.getDividers().get(0).positionProperty().addListener((obs, o, n) -> {
            if (!suppressMainDividerSave)
                AppPreferences.setDividerPosition(n.doubleValue());
        });
        // Size is saved only while the window is not maximized, so the maximized size never
        // replaces the saved normal size.
        primaryStage.widthProperty().addListener((obs, o, n) -> {
            if (!primaryStage.isMaximized()) {
                AppPreferences.setWindowWidth(n.doubleValue());
            }
        });
        primaryStage.heightProperty().addListener((obs, o, n) -> {
            if (!primaryStage.isMaximized()) {
                AppPreferences.setWindowHeight(n.doubleValue());
            }
        });
        // Each coordinate listener saves both values, taking the other coordinate from the stage
        // as it is now.
        primaryStage.xProperty().addListener((obs, o, n) -> {
            if (!primaryStage.isMaximized()) AppPreferences.setWindowPosition(n.doubleValue(), primaryStage.getY());
        });
        primaryStage.yProperty().addListener((obs, o, n) -> {
            if (!primaryStage.isMaximized()) AppPreferences.setWindowPosition(primaryStage.getX(), n.doubleValue());
        });
        // A null value is saved as not maximized.
        primaryStage.maximizedProperty().addListener((obs, o, n) ->
                AppPreferences.setWindowMaximized(n != null && n));

        {
            // Восстанавливаем позицию окна, только если она попадает на один из экранов.
            double savedX = AppPreferences.getWindowX();
            double savedY = AppPreferences.getWindowY();
            if (savedX >= 0 && savedY >= 0) {
                ObservableList<Screen> screens =
                        Screen.getScreensForRectangle(savedX, savedY, 1, 1);
                if (!screens.isEmpty()) {
                    primaryStage.setX(savedX);
                    primaryStage.setY(savedY);
                }
            }
        }
        // Maximizing comes after the position is set, so the window maximizes on the screen at the
        // restored position.
        if (AppPreferences.isWindowMaximized()) primaryStage.setMaximized(true);

        // Восстанавливаем раскладку панелей после первой разметки окна.
        Platform.runLater(() -> {
            suppressMainDividerSave = true;
            toggleSidebarVisible(AppPreferences.isSidebarVisible());
            if (AppPreferences.isSplitGrid()) toggleSplitGrid(true);
            if (AppPreferences.isPreviewPane()) togglePreviewPane(true);
            // Разделители восстанавливаются на следующем проходе; до этого их изменения не сохраняются.
            Platform.runLater(() -> {
                restoreSplitDividers();
                suppressMainDividerSave = false;
            });
        });

        // Global shortcuts are installed on the finished scene just before it is returned.
        installGlobalShortcuts(scene);

        return scene;
    }

}
