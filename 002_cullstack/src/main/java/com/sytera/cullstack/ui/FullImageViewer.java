package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageEditService;
import com.sytera.cullstack.service.ImageEdits;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen image viewer with zoom, pan, and slideshow.
 *
 * <p>Layout:
 * <ul>
 *   <li>{@code BorderPane.center}: {@code StackPane} containing the image canvas
 *       (which also hosts the crop overlay) and a loading spinner.</li>
 *   <li>{@code BorderPane.bottom}: {@code VBox} holding the normal controls
 *       row and the crop toolbar row — only one is visible/managed at a
 *       time, so {@code VBox}'s default fill-width stretching keeps them
 *       aligned without explicit widths. This bar auto-hides when idle
 *       (see {@code setupBarAutoHide}).</li>
 * </ul>
 */
public final class FullImageViewer {

    private static final Logger log = LoggerFactory.getLogger(FullImageViewer.class);

    /** Zoom level limits. */
    private static final double MIN_ZOOM  = 1.0;
    private static final double MAX_ZOOM  = 8.0;
    /** Per-step zoom multiplier (+/- keys and scroll ticks). */
    private static final double ZOOM_STEP = 1.12;

    // ── Core fields ───────────────────────────────────────────────────────

    private final Stage           stage;
    private final Runnable        onCloseRequest;
    /** Root is the {@code BorderPane} returned by {@code getRoot()}. */
    private       BorderPane      contentRoot;
    private final ImageView       imageView;  // a zoom/pan window onto the canvas Pane
    /**
     * Shown only after spinnerDelay expires, so fast decodes never flash it.
     */
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final PauseTransition   spinnerDelay = new PauseTransition(Duration.millis(250));
    /** Full-image canvas that hosts the imageView — Pane allows exact sub-pixel positioning. */
    private final Pane            canvas;
    private final Label           infoLabel;
    private       Label           slideshowBadge;   // overlay badge; visible while slideshow runs
    private       Timeline        slideshowTimer;

    private final List<FileItem>  items;
    /**
     * A one-element array, so lambdas can update the index.
     */
    private final int[]           currentIndex;   // [0]
    private final ExecutorService executor;

    private final java.util.function.BiConsumer<FileItem, Runnable>   onDelete;
    private final Consumer<FileItem>      onCopy;
    private final Consumer<FileItem>      onCopyTo;
    private final Consumer<FileItem>      onMove;
    private final Consumer<FileItem>      onDuplicate;

    /** Used for cross-type navigation when the neighbouring item is a video. */
    private java.util.function.BiConsumer<List<FileItem>, Integer> mediaNavigator;

    /** Invoked after a successful edit so dependants (e.g. the grid
     *  thumbnail) can refresh. */
    private Runnable onEdit;

    /** Where this viewer's background edits report progress.
     *  Null = no tracking; edits themselves still run. */
    private Function<String, BackgroundActivity> activityFactory;

    // ── Zoom / pan state ──────────────────────────────────────────────────

    /** Changed on every load so background tasks for a previous image are discarded. */
    private final AtomicInteger loadEpoch = new AtomicInteger(0);

    /** Current zoom multiplier; 1.0 = fit-to-canvas. */
    private double zoom = MIN_ZOOM;

    /** Size of the image at zoom=1.0 (fitted to canvas). Zero before first image loads. */
    private double baseW = 0, baseH = 0;

    /** Logical top-left of the image in canvas coordinates.
     *  May exceed [0, canvas-size] when zoomed in (image partially off-screen). */
    private double imgX = 0, imgY = 0;

    // ── Stage-2: full-resolution re-decode for the active image ───────────
    /** Source file of the image currently on screen, and its fast preview —
     *  kept so a zoom-in can request full resolution. {@code pendingFullFile}
     *  is non-null only when a fast (scaled) preview was actually shown. */
    private       java.io.File pendingFullFile;
    private       javafx.scene.image.Image pendingFullPreview;
    /**
     * -1 means no stage-1 result yet; it never equals a real epoch.
     */
    private       int  pendingFullEpoch = -1;
    /** Set once a full-resolution decode is started for the current image so
     *  zooming repeatedly doesn't re-decode. Reset on every {@code loadImage}. */
    private       boolean fullRequested;

    /** Drag-pan origin (mouse press position and image top-left at press time). */
    private double dragStartX, dragStartY, dragStartImgX, dragStartImgY;

    // ── Trackpad gesture tracking ─────────────────────────────────────────
    /**
     * True between {@code SCROLL_STARTED} and {@code SCROLL_FINISHED} —
     * i.e. between finger-down and finger-lift on a trackpad. Set to false
     * in {@code SCROLL_FINISHED} so the very next event can't be mistaken
     * for the tail of the previous gesture.
     */
    private       boolean inTrackpadGesture = false;

    /**
     * True between {@code ZOOM_STARTED} and {@code ZOOM_FINISHED} — i.e.
     * between a pinch gesture beginning and ending. When true, {@code ZOOM}
     * deltas are applied directly.
     */
    private       boolean inZoomGesture = false;
    /** True when the current trackpad gesture has already been classified as
     *  a scroll/pan gesture. Zoom output is ignored for the rest of the
     *  gesture — the same gesture must not also zoom. */
    private       boolean gestureScrollMode = false;
    /** Horizontal/vertical pixels accumulated by SCROLL events at zoom ≤ 1.0
     *  for swipe detection. */
    private       double  swipeAccumX = 0;
    private       double  swipeAccumY = 0;
    /** True after SWIPE_PX has been accumulated along an X-dominant axis —
     *  prevents the same gesture from firing {@code navigate()} on every
     *  subsequent {@code SCROLL} event inside the inertia tail. */
    private       boolean swipeFiredThisGesture = false;
    /** True for the rest of the current gesture once it has been decided to
     *  be a zoom gesture. Scroll events for the rest of the gesture are then
     *  swallowed instead of panning or swiping. */
    private boolean gestureLockedToZoom = false;

    /** Accumulates sub-threshold zoom factors while {@code !inZoomGesture}
     *  until they pass {@link #ZOOM_COMMIT}. Resets at every gesture boundary. */
    private double pendingZoom = 1.0;

    /** Minimum horizontal delta (canvas px) before a SCROLL gesture at zoom≤1
     *  is treated as a swipe/navigation rather than a no-op pan. */
    private static final double SWIPE_PX = 80;

    /** Sensitivity gate for phantom ZOOM events with a factor very close to
     *  1.0. We drop any ZOOM whose factor is within ±0.5% of 1.0 (a real pinch
     *  is far outside this band). */
    private static final double ZOOM_NOISE = 0.005;

    /** Accumulated zoom drift needed before a ZOOM outside a pinch session commits. */
    private static final double ZOOM_COMMIT = 0.1;

    // ── Crop state ────────────────────────────────────────────────────────
    private boolean cropActive = false;
    private Pane    cropOverlay;
    private Rectangle cropRect;
    private Rectangle cropDimTop, cropDimBottom, cropDimLeft, cropDimRight;
    private Line     cropH1, cropH2, cropV1, cropV2;
    /**
     * Indexed in the order given by the HANDLE_SIZE note.
     */
    private Rectangle[] cropHandles = new Rectangle[8];
    private final java.util.List<Button> editButtons = new java.util.ArrayList<>();
    private HBox    cropToolbar;
    private HBox    normalControls;
    /** The bottom VBox holding {@link #normalControls}, {@link #cropToolbar},
     *  and {@link #infoLabel}, as one unit — {@link #revealBar} /
     *  {@link #hideBar} show and hide this directly rather than
     *  {@code infoLabel} alone. */
    private VBox    bottomBar;
    private Label   cropDimsLabel;
    /** Auto-hide state for the bottom bar — see {@link #setupBarAutoHide}. */
    private javafx.animation.PauseTransition barIdleTimer;
    private javafx.animation.FadeTransition  barFade;
    private boolean barHovered;
    private ComboBox<CropPreset> cropAspectBox;

    private double cropDragStartX, cropDragStartY;
    private double cropDragStartRectX, cropDragStartRectY;
    private double cropDragStartRectW, cropDragStartRectH;

    /** Handle order: 0=NW, 1=N, 2=NE, 3=E, 4=SE, 5=S, 6=SW, 7=W. */
    private static final double HANDLE_SIZE = 10;

    /**
     * When set, {@link #loadImage} fires {@link #enterCropMode} once the
     * decode of the requested image lands.
     */
    private boolean enterCropAfterLoad = false;

    /**
     * A self-contained {@code data:text/css} URI carrying the
     * {@code .vbar-button} style used by the bar buttons.
     */
    static final String BAR_CSS =
        "data:text/css;base64," + java.util.Base64.getEncoder().encodeToString((
            ".vbar-button{-fx-background-color:transparent;" +
            "-fx-text-fill:white;-fx-font-size:15px;" +
            "-fx-background-radius:5;" +
            "-fx-padding:0;" +
            "-fx-min-width:30px;-fx-pref-width:30px;-fx-max-width:30px;" +
            "-fx-min-height:26px;-fx-pref-height:26px;-fx-max-height:26px;" +
            "-fx-alignment:center;" +
            "-fx-cursor:hand;" +
            "-fx-focus-color:transparent;-fx-faint-focus-color:transparent;}" +
            ".vbar-button:hover{-fx-background-color:rgba(255,255,255,0.15);}" +
            ".vbar-button:pressed{-fx-background-color:rgba(255,255,255,0.30);}"
        ).getBytes(java.nio.charset.StandardCharsets.UTF_8));

    private static final String OWN_TOOLTIP = "cullstack.ownTooltip";

    /**
     * Read once when the class loads.
     */
    private static final boolean PREVIEW_TIMING = Debug.on("preview.timing");

    // ── Construction ──────────────────────────────────────────────────────

    public void setMediaNavigator(java.util.function.BiConsumer<List<FileItem>, Integer> navigator) {
        this.mediaNavigator = navigator;
    }

    public void setOnEdit(Runnable onEdit) {
        this.onEdit = onEdit;
    }

    public void setActivityFactory(Function<String, BackgroundActivity> activityFactory) {
        this.activityFactory = activityFactory;
    }

    public FullImageViewer(
            List<FileItem>      items,
            int                 initialIndex,
            Stage               stage,
            Runnable            onCloseRequest,
            ExecutorService     executor,
            java.util.function.BiConsumer<FileItem, Runnable> onDelete,
            Consumer<FileItem> onCopy,
            Consumer<FileItem> onCopyTo,
            Consumer<FileItem> onMove,
            Consumer<FileItem> onDuplicate) {

        this.items          = items;
        this.currentIndex   = new int[]{ initialIndex };
        this.stage          = stage;
        this.onCloseRequest = onCloseRequest;
        this.executor       = executor;
        this.onDelete       = onDelete;
        this.onCopy         = onCopy;
        this.onCopyTo       = onCopyTo;
        this.onMove         = onMove;
        this.onDuplicate    = onDuplicate;

        stage.setTitle(Messages.t("viewer.image.title"));

        // ── ImageView (lives inside the canvas Pane for exact positioning) ──
        imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        // ── Canvas — Pane allows exact sub-pixel relocation of the ImageView ──
        canvas = new Pane(imageView);
        canvas.setStyle("-fx-background-color: black;");
        // Clip so the image does not spill onto the surrounding panel when zoomed.
        Rectangle canvasClip = new Rectangle();
        // The clip follows the canvas size so zoomed pixels never draw outside it.
        canvasClip.widthProperty().bind(canvas.widthProperty());
        canvasClip.heightProperty().bind(canvas.heightProperty());
        canvas.setClip(canvasClip);
        // Recalculate base size and reposition when the viewer is resized.
        canvas.widthProperty().addListener((obs, o, n) -> onCanvasResized());
        canvas.heightProperty().addListener((obs, o, n) -> onCanvasResized());

        // ── Navigation / action buttons ───────────────────────────────────
        Button prevBtn   = barBtn("\u23EE",                                  Messages.t("viewer.image.prev_tooltip"));
        Button nextBtn   = barBtn("\u23ED",                                  Messages.t("viewer.image.next_tooltip"));
        prevBtn.setOnAction(e -> navigate(-1));
        nextBtn.setOnAction(e -> navigate(+1));

        Button rotateLeft  = barBtn("\u21BA", Messages.t("viewer.image.rotate_left_tooltip"));
        Button rotateRight = barBtn("\u21BB", Messages.t("viewer.image.rotate_right_tooltip"));
        Button cropBtn     = barBtn("\u25A3", Messages.t("viewer.image.crop_tooltip"));
        rotateLeft .setOnAction(e -> rotateCurrent(-90));
        rotateRight.setOnAction(e -> rotateCurrent(+90));
        cropBtn    .setOnAction(e -> enterCropMode());
        editButtons.addAll(List.of(rotateLeft, rotateRight, cropBtn));

        Button fullBtn  = barBtn("\u26F6",  Messages.t("viewer.video.fullscreen_tooltip"));
        Button closeBtn = barBtn("\u2715",  Messages.t("viewer.video.close_tooltip"));

        fullBtn .setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));
        closeBtn.setOnAction(e -> onCloseRequest.run());

        // ── Info label ────────────────────────────────────────────────────
        infoLabel = new Label();
        infoLabel.getStyleClass().add("image-info-label");
        infoLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em;");

        // ── Normal controls row ───────────────────────────────────────────
        // A fixed-width pad separates the prev/next buttons. A Separator
        // divides the edit tools from the window-level buttons.
        Region navPad  = new Region(); navPad .setMinWidth(30); navPad .setPrefWidth(30); navPad .setMaxWidth(30);
        Region leftPad = new Region(); HBox.setHgrow(leftPad, Priority.ALWAYS);

        HBox navBox  = new HBox(4, prevBtn, navPad, nextBtn);
        HBox editBox = new HBox(4, rotateLeft, rotateRight, cropBtn);
        HBox winBox  = new HBox(4, fullBtn, closeBtn);
        navBox .setAlignment(Pos.CENTER_LEFT);
        editBox.setAlignment(Pos.CENTER_RIGHT);
        winBox .setAlignment(Pos.CENTER_RIGHT);

        normalControls = new HBox(16, navBox, leftPad, editBox, new Separator(Orientation.VERTICAL), winBox);
        normalControls.setAlignment(Pos.CENTER_LEFT);
        normalControls.setPadding(Insets.EMPTY);

        // ── Crop toolbar row (hidden by default) ──────────────────────────
        cropToolbar = buildCropToolbar();
        cropToolbar.setVisible(false);
        cropToolbar.setManaged(false);

        // ── Crop overlay (lives inside the canvas Pane) ───────────────────
        cropOverlay = buildCropOverlay();
        cropOverlay.setVisible(false);
        cropOverlay.setManaged(false);
        // Added after imageView, so the overlay draws above the image.
        canvas.getChildren().add(cropOverlay);

        // ── Slideshow badge (lives inside the canvas Pane) ────────────────
        // Top-left overlay; not managed when hidden so it does not occupy space.
        slideshowBadge = new Label();
        slideshowBadge.setMouseTransparent(true);
        slideshowBadge.setVisible(false);
        slideshowBadge.setManaged(false);
        slideshowBadge.setStyle(
            "-fx-background-color: rgba(0,0,0,0.65);" +
            "-fx-text-fill: white;" +
            "-fx-padding: 4 10 4 10;" +
            "-fx-background-radius: 14;" +
            "-fx-font-size: 0.85em;" +
            "-fx-font-weight: bold;"
        );
        slideshowBadge.setTranslateX(12);
        slideshowBadge.setTranslateY(12);
        // Added last, so the badge draws above the image and the crop overlay.
        canvas.getChildren().add(slideshowBadge);

        // ── Bottom row = normal controls + crop toolbar + info label, fading
        // as one unit.
        VBox bottomBox = new VBox(4, normalControls, cropToolbar, infoLabel);
        bottomBox.setAlignment(Pos.CENTER);
        bottomBox.setStyle("-fx-background-color: rgba(0,0,0,0.62);");
        bottomBox.setPadding(new Insets(6, 12, 8, 12));
        this.bottomBar = bottomBox;

        // ── Spinner shown while a decode is in flight ─────────────────────
        spinner.setMaxSize(64, 64);
        spinner.setVisible(false);
        spinner.setMouseTransparent(true);
        spinnerDelay.setOnFinished(e -> spinner.setVisible(true));

        // ── Root layout ───────────────────────────────────────────────────
        BorderPane root = new BorderPane();
        // The spinner sits above the canvas and is mouse-transparent so gestures still reach the
        // canvas.
        root.setCenter(new StackPane(canvas, spinner));
        root.setBottom(bottomBox);

        this.contentRoot = root;

        // The root must be focusable for the key filter to receive presses once activate requests
        // focus.
        root.setFocusTraversable(true);

        // ── Auto-hide for the bottom bar ──────────────────────────────────
        setupBarAutoHide(root);

        // ── Keyboard shortcuts (independent of crop mode) ─────────────────
        // ⌘Z / ⌘⇧Z — global undo/redo.
        root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Checked before the digit pass-through and the switch, so shortcut+Z always means
            // undo/redo (with Shift, redo).
            if (e.isShortcutDown() && e.getCode() == KeyCode.Z) {
                UndoStack u = UndoStack.get();
                if (e.isShiftDown()) u.redo(); else u.undo();
                e.consume();
                return;
            }
            // Let shortcut+digit combinations pass through to app-level
            // shortcuts instead of being taken by the plain-digit rating keys.
            if (e.isShortcutDown() && e.getCode().isDigitKey()) return;
            switch (e.getCode()) {
                // With the shortcut modifier, the arrows rotate instead of navigating.
                case LEFT  -> { if (!cropActive) { if (e.isShortcutDown()) rotateCurrent(-90); else navigate(-1); } e.consume(); }
                case RIGHT -> { if (!cropActive) { if (e.isShortcutDown()) rotateCurrent(+90); else navigate(+1); } e.consume(); }
                case DELETE, BACK_SPACE -> { if (current() != null) confirmDelete(); e.consume(); }
                case DIGIT0, NUMPAD0 -> { setStars(0); e.consume(); }
                case DIGIT1, NUMPAD1 -> { setStars(1); e.consume(); }
                case DIGIT2, NUMPAD2 -> { setStars(2); e.consume(); }
                case DIGIT3, NUMPAD3 -> { setStars(3); e.consume(); }
                case DIGIT4, NUMPAD4 -> { setStars(4); e.consume(); }
                case DIGIT5, NUMPAD5 -> { setStars(5); e.consume(); }
                case P -> { toggleFlag(RatingsStore.Flag.PICK); e.consume(); }
                case X -> { toggleFlag(RatingsStore.Flag.REJECT); e.consume(); }
                case U -> { clearFlag(); e.consume(); }
                // Alt switches digits 6 to 8 to a second colour set; 9 and the back quote ignore
                // Alt.
                case DIGIT6, NUMPAD6 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED); e.consume(); }
                case DIGIT7, NUMPAD7 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); e.consume(); }
                case DIGIT8, NUMPAD8 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN); e.consume(); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE); e.consume(); }
                case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE); e.consume(); }
                case SPACE -> { toggleSlideshow(); e.consume(); }
                // EQUALS is included so the unshifted plus key also zooms in.
                case PLUS, ADD, EQUALS -> { zoomAtCenter(ZOOM_STEP);       e.consume(); }
                case MINUS, SUBTRACT   -> { zoomAtCenter(1.0 / ZOOM_STEP); e.consume(); }
                default -> {}
            }
        });

        // ── Zoom: scroll wheel + trackpad pinch ───────────────────────────
        // Ignored entirely while crop mode owns the canvas gestures.
        canvas.setOnScroll(e -> {
            // baseW == 0 means no image has been fitted yet, so zoomAt would have nothing to
            // scale.
            if (cropActive || baseW == 0) return;
            // Wheel clicks arrive without SCROLL_STARTED, so the sign of deltaY alone picks one
            // ZOOM_STEP in or out.
            if (!inTrackpadGesture) {
                // Mouse wheel clicks (or any scroll outside a trackpad session) → position zoom.
                double factor = e.getDeltaY() > 0 ? ZOOM_STEP : (1.0 / ZOOM_STEP);
                zoomAt(e.getX(), e.getY(), factor);
                e.consume();
                return;
            }
            // Once a ZOOM in this gesture has been applied, its scroll events are swallowed so the
            // same gesture never also pans or swipes.
            if (gestureLockedToZoom) {
                // Once a gesture is committed to zoom it stays zoom-only:
                // swallow its scroll events instead of panning or swiping.
                e.consume();
                return;
            }
            // Lock the gesture to scroll mode: zoom must not also fire
            // for the rest of this gesture.
            gestureScrollMode = true;
            // When zoomed, the scroll deltas move the image directly. The clamp keeps the canvas
            // from showing space beyond the image edges.
            if (zoom > MIN_ZOOM) {
                imgX += e.getDeltaX();
                imgY += e.getDeltaY();
                clampPosition();
                applyPosition();
                e.consume();
            } else if (!swipeFiredThisGesture) {
                // At zoom == 1.0 there's nowhere to pan to — treat a
                // sufficiently directional horizontal drag as a swipe
                // to navigate. The latch keeps momentum events from
                // re-triggering navigate().
                swipeAccumX += e.getDeltaX();
                swipeAccumY += e.getDeltaY();
                // Example: accumulated X -90 and Y 30 pass both tests and navigate to the next
                // image. X -60, or X -90 with Y 120, does not.
                if (Math.abs(swipeAccumX) >= SWIPE_PX &&
                        Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                    // Accumulated deltaX < 0 → next; > 0 → previous.
                    navigate(swipeAccumX < 0 ? 1 : -1);
                    // Latched until SCROLL_STARTED or SCROLL_FINISHED, so inertia events after the
                    // swipe can't navigate again.
                    swipeFiredThisGesture = true;
                }
                e.consume();
            } else {
                e.consume();
            }
        });

        // Every gesture starts from a clean state, so a lock or accumulator from the previous
        // gesture can't leak in.
        canvas.setOnScrollStarted(e -> {
            inTrackpadGesture      = true;
            inZoomGesture          = false;
            gestureScrollMode      = false;
            swipeAccumX            = 0;
            swipeAccumY            = 0;
            swipeFiredThisGesture  = false;
            gestureLockedToZoom    = false;
            pendingZoom            = 1.0;
        });
        // Clear inTrackpadGesture immediately on finish so a stray late
        // event can't be mistaken for part of the gesture that just ended.
        canvas.setOnScrollFinished(e -> {
            inTrackpadGesture     = false;
            gestureScrollMode     = false;
            swipeAccumX           = 0;
            swipeAccumY           = 0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom   = false;
            pendingZoom           = 1.0;
        });
        // ── Pinch-to-zoom ───────────────────────────────────────────────
        // ZOOM events carry an incremental zoomFactor relative to the
        // previous ZOOM event; each is applied anchored at the event
        // position. Ignored while crop mode owns the canvas.
        canvas.setOnZoomStarted(e -> {
            // A pinch starting inside a trackpad scroll session leaves inZoomGesture false. Its
            // deltas then go through the pendingZoom accumulation rather than being applied
            // directly.
            if (inTrackpadGesture) return;
            inZoomGesture = true;
            pendingZoom   = 1.0;
        });

        canvas.setOnZoomFinished(e -> {
            inZoomGesture = false;
            pendingZoom   = 1.0;
        });

        canvas.setOnZoom(e -> {
            if (cropActive || baseW == 0) return;
            // See ZOOM_NOISE: drop phantom ~1.0 events.
            if (Math.abs(e.getZoomFactor() - 1.0) < ZOOM_NOISE) { e.consume(); return; }
            // Scroll mode or a fired swipe locks the gesture; the accumulated zoom is discarded so
            // it can't commit later.
            if (gestureScrollMode || swipeFiredThisGesture) {
                // Scroll/pan gesture already committed — ignore zoom events for this gesture.
                pendingZoom = 1.0;
                e.consume();
                return;
            }
            double appliedFactor;
            if (inZoomGesture) {
                // Real ZOOM_STARTED/FINISHED session — apply every delta directly.
                appliedFactor = e.getZoomFactor();
            } else {
                // Outside a pinch session: accumulate and only commit once
                // the accumulated drift is well past noise.
                pendingZoom *= e.getZoomFactor();
                // Example: four events of 1.03 multiply to 1.1255. The first three (1.0927) stay
                // below the 0.1 threshold; the fourth commits the whole 1.1255 at once.
                if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) { e.consume(); return; }
                double committed = pendingZoom;
                pendingZoom = 1.0;
                appliedFactor = committed;
            }
            // Locks the gesture to zoom so the scroll handler swallows its remaining scroll
            // events.
            gestureLockedToZoom = true;
            zoomAt(e.getX(), e.getY(), appliedFactor);
            e.consume();
        });

        // ── Swipe gesture ─────────────────────────────────────────────────
        // Only navigate when not panning a zoomed image and not in crop mode.
        canvas.setOnSwipeLeft(e -> {
            // A zoomed image uses swipes for panning, so navigation only happens at fit zoom.
            if (cropActive || zoom > MIN_ZOOM) return;
            navigate(+1);
            e.consume();
        });
        canvas.setOnSwipeRight(e -> {
            if (cropActive || zoom > MIN_ZOOM) return;
            navigate(-1);
            e.consume();
        });

        // ── Drag-pan ──────────────────────────────────────────────────────
        canvas.setOnMousePressed(e -> {
            // In crop mode the overlay owns drags; panning here would move the image under the
            // crop rect.
            if (cropActive) return;  // crop overlay handles drags in crop mode
            if (e.getButton() == MouseButton.PRIMARY) {
                dragStartX    = e.getX();
                dragStartY    = e.getY();
                dragStartImgX = imgX;
                dragStartImgY = imgY;
                // The closed-hand cursor appears only when there is room to pan.
                if (zoom > MIN_ZOOM) canvas.setCursor(Cursor.CLOSED_HAND);
            }
        });
        canvas.setOnMouseDragged(e -> {
            if (cropActive) return;
            if (e.getButton() == MouseButton.PRIMARY && zoom > MIN_ZOOM) {
                // The offset is measured from the press origin, not the last event, so clamping at
                // an edge doesn't accumulate drift.
                imgX = dragStartImgX + (e.getX() - dragStartX);
                imgY = dragStartImgY + (e.getY() - dragStartY);
                clampPosition();
                applyPosition();
            }
        });
        canvas.setOnMouseReleased(e -> {
            canvas.setCursor(Cursor.DEFAULT);
        });

        // ── Double-click resets zoom ──────────────────────────────────────
        canvas.setOnMouseClicked(e -> {
            if (cropActive) return;
            // A double click anywhere returns to the centred fit view.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) resetZoom();
        });

        // ── Canvas context menu ───────────────────────────────────────────
        ContextMenu ctx = buildContextMenu();
        canvas.setOnContextMenuRequested(e ->
            ctx.show(canvas, e.getScreenX(), e.getScreenY())
        );

        // The first load runs before layout. The decode uses fallback bounds, and the canvas
        // resize listener fits the image once real sizes exist.
        loadImage(currentIndex[0]);
    }

    // ── MediaViewer interface ─────────────────────────────────────────────

    /** Returns the root node for embedding. */
    public javafx.scene.Parent getRoot() { return contentRoot; }

    /** Called when this viewer becomes visible again. */
    public void activate() {
        // Re-show the bar and restart the idle timer clean, so a bar that
        // auto-faded while hidden comes back visible.
        revealBar();
        contentRoot.requestFocus();
    }

    /** Called just before this viewer is hidden. Stops the slideshow and
     *  the bar's auto-hide timer so they don't keep firing invisibly. */
    public void deactivate() {
        // Timers are stopped and the slideshow badge hidden; activate re-arms the bar timer, but
        // the slideshow stays stopped.
        if (slideshowTimer != null) slideshowTimer.stop();
        updateSlideshowBadge(false);
        if (barIdleTimer != null) barIdleTimer.stop();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Enables/disables the rotate/crop buttons for the currently shown photo
     * by {@link ImageEdits#canEdit}, and sets the disabled tooltip when it
     * can't.
     */
    private void setEditButtonsFor(FileItem item) {
        boolean can = ImageEdits.canEdit(item);
        for (Button b : editButtons) {
            // The button's own tooltip is stored once, before the first replacement, so enabling
            // later restores it instead of the unsupported-edit tooltip.
            if (!b.getProperties().containsKey(OWN_TOOLTIP)) {
                b.getProperties().put(OWN_TOOLTIP, b.getTooltip());
            }
            b.setDisable(!can);
            b.setTooltip(can
                ? (Tooltip) b.getProperties().get(OWN_TOOLTIP)
                : new Tooltip(Messages.t("viewer.image.edit_unsupported_tooltip")));
        }
    }

    /** Creates a styled icon button for the viewer control bar. */
    private static Button barBtn(String label, String tooltipText) {
        Button b = new Button(label);
        b.getStyleClass().add("vbar-button");
        b.setTooltip(new Tooltip(tooltipText));
        b.setFocusTraversable(false);
        return b;
    }

    /**
     * Sets up auto-hide for {@link #bottomBar}: any mouse movement/drag
     * within the viewer reveals the bar and restarts a 10-second idle timer;
     * the bar stays visible while hovered directly so the user can still
     * reach it deliberately.
     */
    private void setupBarAutoHide(javafx.scene.Parent root) {
        // Ten idle seconds hide the bar and the cursor.
        barIdleTimer = new javafx.animation.PauseTransition(Duration.seconds(10));
        barIdleTimer.setOnFinished(e -> hideBar());

        root.addEventFilter(MouseEvent.MOUSE_MOVED,
            e -> revealBar());
        root.addEventFilter(MouseEvent.MOUSE_DRAGGED,
            e -> revealBar());
        bottomBar.setOnMouseEntered(e -> {
            barHovered = true;
            if (barIdleTimer != null) barIdleTimer.stop();
            revealBar();
        });
        bottomBar.setOnMouseExited(e -> {
            barHovered = false;
            armBarTimer();
        });

        revealBar();   // visible from the start, arm the idle timer
    }

    private void revealBar() {
        javafx.scene.Scene s = stage.getScene();
        if (s != null) s.setCursor(Cursor.DEFAULT);
        // Repeated mouse moves only re-arm the timer. The fade runs only when the bar is hidden,
        // unmanaged or partly faded.
        if (bottomBar != null
                && (!bottomBar.isManaged() || !bottomBar.isVisible()
                    || bottomBar.getOpacity() < 1.0)) {
            bottomBar.setManaged(true);
            bottomBar.setVisible(true);
            fadeBar(1.0, null);
        }
        armBarTimer();
    }

    private void hideBar() {
        // While cropping or hovered, hiding is postponed by re-arming instead of fading.
        if (cropActive || barHovered) { armBarTimer(); return; }
        // Visibility and management are dropped only after the fade ends, so the layout doesn't
        // jump mid-fade.
        fadeBar(0.0, () -> {
            if (bottomBar != null) { bottomBar.setVisible(false); bottomBar.setManaged(false); }
        });
        javafx.scene.Scene s = stage.getScene();
        // The cursor hides with the bar; revealBar restores it on the next move.
        if (s != null) s.setCursor(Cursor.NONE);
    }

    private void armBarTimer() {
        // In crop mode the timer is never armed. exitCropMode clears cropActive before calling
        // this, so the order there matters.
        if (cropActive) return;   // crop toolbar stays put while editing
        if (barIdleTimer != null) barIdleTimer.playFromStart();
    }

    private void fadeBar(double to, Runnable onFinished) {
        if (bottomBar == null) return;
        // Stopping the old fade also drops its onFinished, so a reveal during a fade-out cancels
        // the pending hide.
        if (barFade != null) barFade.stop();
        barFade = new javafx.animation.FadeTransition(Duration.millis(200), bottomBar);
        barFade.setToValue(to);
        if (onFinished != null) barFade.setOnFinished(e -> onFinished.run());
        barFade.play();
    }

    private void setStars(int stars) {
        FileItem item = current();
        // Directories are never rated.
        if (item == null || item.isDirectory()) return;
        RatingsStore ratings = RatingsStore.get();
        int previous = ratings.getStars(item);
        // Unchanged ratings push no undo entry.
        if (previous == stars) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> ratings.setStars(item, stars),
            () -> ratings.setStars(item, previous),
            "Rate " + item.getName() + " to " + stars + "★"
        ));
    }

    private void toggleFlag(RatingsStore.Flag flag) {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore ratings = RatingsStore.get();
        RatingsStore.Flag previous = ratings.getFlag(item);
        // Pressing the same flag twice clears it; a different flag replaces it.
        RatingsStore.Flag next = (previous == flag) ? RatingsStore.Flag.NONE : flag;
        UndoStack.get().push(new UndoStack.Command(
            () -> ratings.setFlag(item, next),
            () -> ratings.setFlag(item, previous),
            (next == RatingsStore.Flag.NONE ? "Clear flag on " : "Flag ") + item.getName()
        ));
    }

    private void clearFlag() {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore ratings = RatingsStore.get();
        RatingsStore.Flag previous = ratings.getFlag(item);
        // An unflagged item adds nothing to the undo history.
        if (previous == RatingsStore.Flag.NONE) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> ratings.setFlag(item, RatingsStore.Flag.NONE),
            () -> ratings.setFlag(item, previous),
            "Clear flag on " + item.getName()
        ));
    }

    private void setColor(RatingsStore.ColorLabel color) {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore ratings = RatingsStore.get();
        RatingsStore.ColorLabel previous = ratings.getColor(item);
        if (previous == color) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> ratings.setColor(item, color),
            () -> ratings.setColor(item, previous),
            (color == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + color + " on ") + item.getName()
        ));
    }

    /**
     * Starts slideshow if it isn't already running; no-op if it is. Unlike
     * {@link #toggleSlideshow()}, this never stops an already-running one.
     */
    public void startSlideshow() {
        // Checks running state first so the toggle below only ever starts.
        if (slideshowTimer != null && slideshowTimer.getStatus() == Timeline.Status.RUNNING) return;
        toggleSlideshow();
    }

    /**
     * Starts the slideshow timer if it isn't running, stops it if it is.
     * The interval is read from {@link AppPreferences#getSlideshowIntervalSeconds}
     * on every start so it always reflects the current preference value.
     * A small overlay badge shows the interval while the slideshow runs.
     */
    private void toggleSlideshow() {
        if (slideshowTimer != null && slideshowTimer.getStatus() == Timeline.Status.RUNNING) {
            slideshowTimer.stop();
            updateSlideshowBadge(false);
            return;
        }
        int sec = AppPreferences.getSlideshowIntervalSeconds();
        // The Timeline is rebuilt only when the interval preference changed. The initial value of
        // -1 forces a build on first start.
        if (slideshowTimer == null || lastSlideshowSeconds != sec) {
            slideshowTimer = new Timeline(
                new KeyFrame(Duration.seconds(sec), e -> advanceSlideshow())
            );
            slideshowTimer.setCycleCount(Animation.INDEFINITE);
            lastSlideshowSeconds = sec;
        }
        // playFromStart restarts the full interval, so the first advance comes one interval after
        // starting.
        slideshowTimer.playFromStart();
        updateSlideshowBadge(true);
    }

    /**
     * -1 never matches a real interval, so the first toggle always builds a timer.
     */
    private int lastSlideshowSeconds = -1;

    /** Advances to the next image item, wrapping around and skipping videos. */
    private void advanceSlideshow() {
        int total = items.size();
        if (total == 0 || cropActive) return;
        int next = currentIndex[0];
        // At most one full lap. With no images the index is unchanged. When the current item is
        // the only image, the lap ends back on it and reloads it.
        for (int i = 0; i < total; i++) {
            next = (next + 1) % total;
            if (items.get(next).isImage()) {
                currentIndex[0] = next;
                loadImage(currentIndex[0]);
                return;
            }
        }
    }

    /** Shows or hides the slideshow badge overlay. */
    private void updateSlideshowBadge(boolean active) {
        if (slideshowBadge == null) return;
        if (active) {
            int sec = AppPreferences.getSlideshowIntervalSeconds();
            slideshowBadge.setText("▶ " + sec + "s");
            slideshowBadge.setVisible(true);
            slideshowBadge.setManaged(true);
        } else {
            slideshowBadge.setVisible(false);
            slideshowBadge.setManaged(false);
        }
    }

    /**
     * Move by delta, crossing media types via mediaNavigator when the
     * target is a video. Images are swapped in-place via loadImage.
     */
    private void navigate(int delta) {
        int next = currentIndex[0] + delta;
        // Manual navigation stops at both ends; only the slideshow wraps.
        if (next < 0 || next >= items.size()) return;
        FileItem target = items.get(next);
        // The video is handed off and currentIndex stays on the last image. Without a navigator
        // the step does nothing.
        if (target != null && target.isVideo()) {
            if (mediaNavigator != null) mediaNavigator.accept(items, next);
            return;
        }
        currentIndex[0] = next;
        loadImage(currentIndex[0]);
    }

    // ── Image loading ─────────────────────────────────────────────────────

    /** Arms the spinner to appear after 250 ms if the decode hasn't finished. */
    private void armSpinner() {
        // Hidden first so a spinner from the previous load can't stay visible during the new
        // delay.
        spinner.setVisible(false);
        spinnerDelay.stop();
        spinnerDelay.playFromStart();
    }

    /** Stops the spinner only if {@code epoch} is still the current load. */
    private void clearSpinner(int epoch) {
        // A late callback from an older load must not hide the spinner of the current one.
        if (epoch != loadEpoch.get()) return;
        spinnerDelay.stop();
        spinner.setVisible(false);
    }

    /**
     * Progressive load in a single submitted task:
     * <ol>
     *   <li>Instant display — HEIC/HEIF embedded preview, when available.</li>
     *   <li>Display-size preview (or a plain decode when no fast preview applies).</li>
     *   <li>Full resolution — deferred to {@link #ensureFullResolution}, on zoom or for RAW.</li>
     * </ol>
     * Each stage is skipped if the load epoch changed.
     */
    private void loadImage(int index) {
        long tStart = System.nanoTime();
        FileItem item = items.get(index);
        stage.setTitle(Messages.t("viewer.image.title_with_name", item.getName()));
        setEditButtonsFor(item);
        infoLabel.setText(Messages.t("viewer.image.loading"));

        // Every load takes a new epoch. Each async stage and each UI callback compares against it,
        // so results for an image the user has already left are dropped rather than shown.
        int myEpoch = loadEpoch.incrementAndGet();
        armSpinner();

        // Decode bound: the canvas size, with fallbacks for the very first load
        // fired from the constructor before layout, capped at 2560x1600.
        double decW = Math.min(2560, Math.max(canvas.getWidth(),  1280));
        double decH = Math.min(1600, Math.max(canvas.getHeight(), 800));

        executor.submit(() -> {
            // Resolve a local file; null means it can't be displayed here.
            java.io.File f = resolveLocalFile(item);
            // A null file means no local copy is available; the message replaces the loading text
            // for this epoch only.
            if (f == null) {
                Platform.runLater(() -> {
                    if (myEpoch != loadEpoch.get()) return;
                    clearSpinner(myEpoch);
                    infoLabel.setText(Messages.t("viewer.image.cannot_load_remote"));
                });
                return;
            }

            // Stage 0: HEIC/HEIF only — instantly display the embedded preview.
            Image instant = ImageService.loadHeicInstantPreview(f);
            boolean hasInstant = instant != null;
            if (hasInstant) {
                Platform.runLater(() -> {
                    // Stage 0 checks the epoch too, since a later navigation may already be
                    // loading.
                    if (myEpoch != loadEpoch.get()) return;
                    clearSpinner(myEpoch);
                    imageView.setImage(instant);
                    recalcBase(instant);
                    resetZoom();
                    if (PREVIEW_TIMING) {
                        double s0 = (System.nanoTime() - tStart) / 1_000_000.0;
                        log.debug(String.format(
                            "[PREVIEW-TIMING] %-28s stage0=%6.1f ms  (instant %.0fx%.0f)",
                            item.getName(), s0, instant.getWidth(), instant.getHeight()));
                    }
                });
            }

            // Stage 1: display-size scaled preview, used only for files with
            // orientation 1 or with orientation baked into the pixels; all
            // others get a plain decode.
            long tDecodeStart = System.nanoTime();
            Image fastPreview = null;
            // The scaled path is used only when EXIF orientation is 1 or orientation is baked into
            // the pixels; otherwise a plain decode runs.
            if (ImageService.readExifOrientation(f) == 1 || ImageService.usesBakedOrientation(f)) {
                fastPreview = ImageService.loadImageScaled(f, decW, decH);
            }
            boolean usedFast = fastPreview != null;
            Image preview = (fastPreview != null) ? fastPreview : ImageService.loadImage(f);

            long tFast = System.nanoTime() - tDecodeStart;
            String info = (preview != null)
                ? ImageService.getFileInfo(f)
                : Messages.t("viewer.image.failed_to_load");

            // ── Stage 1 UI update ─────────────────────────────────────────
            final Image previewFinal   = preview;
            final java.io.File fFinal  = f;
            final boolean hasInstantF  = hasInstant;
            Platform.runLater(() -> {
                // Results for an image the user has already navigated away from are discarded.
                if (myEpoch != loadEpoch.get()) return; // fast-navigated away
                clearSpinner(myEpoch);
                imageView.setImage(previewFinal);
                if (PREVIEW_TIMING && previewFinal != null) {
                    double totalMs = (System.nanoTime() - tStart) / 1_000_000.0;
                    double fastMs  = tFast / 1_000_000.0;
                    log.debug(String.format(
                        "[PREVIEW-TIMING] %-28s total=%6.1f ms  decode=%6.1f ms  fast=%-5b  %.0fx%.0f",
                        item.getName(), totalMs, fastMs, usedFast,
                        previewFinal.getWidth(), previewFinal.getHeight()));
                }
                infoLabel.setText(info);
                if (previewFinal != null) {
                    recalcBase(previewFinal);
                    // The instant preview already reset zoom; otherwise this is
                    // the first image shown, so reset cleanly.
                    if (!hasInstantF) resetZoom();
                    // Honour a Crop request made before this decode landed.
                    if (enterCropAfterLoad) {
                        enterCropAfterLoad = false;
                        enterCropMode();
                    }
                }
                // Arm stage 2 only when a fast preview was actually shown. With
                // no fast preview the single decode above was already the plain
                // decode, so there's nothing to upgrade.
                pendingFullFile    = usedFast ? fFinal : null;
                // Kept as the identity reference stage 2 compares against before swapping.
                pendingFullPreview = previewFinal;
                pendingFullEpoch   = myEpoch;
                // Every new preview re-allows one full-resolution upgrade.
                fullRequested      = false;

                // If the user zoomed in while stage 1 was in flight, or the file
                // needs a RAW decode, go to full resolution now. Otherwise it
                // waits for the first zoom (see ensureFullResolution).
                if (pendingFullFile != null
                        && (zoom > MIN_ZOOM || RawDecoder.shouldDecode(pendingFullFile))) {
                    ensureFullResolution();
                }
            });
        });
    }

    /**
     * Stage 2 of the progressive load: decode the image at full resolution and
     * swap it in. Runs at most once per displayed image (guarded by
     * {@code fullRequested}), off the JavaFX thread, and applies the result only
     * if the user is still viewing the same image ({@code loadEpoch} match) and
     * still looking at the same preview bitmap. Shows the spinner during a RAW
     * decode.
     */
    private void ensureFullResolution() {
        // Runs at most once per load: fullRequested is cleared only by a stage-1 callback, and a
        // null pendingFullFile means there is nothing to upgrade.
        if (fullRequested || pendingFullFile == null) return;
        // At fit zoom only files that need a RAW decode are upgraded.
        if (zoom <= MIN_ZOOM && !RawDecoder.shouldDecode(pendingFullFile)) return;
        // pendingFullEpoch is -1 before any load, so this also blocks calls made before the first
        // preview lands.
        if (pendingFullEpoch != loadEpoch.get()) return;     // user moved on
        final java.io.File srcFile   = pendingFullFile;
        final Image        shown     = pendingFullPreview;
        final int          epoch     = pendingFullEpoch;
        // Set before the async decode starts, so repeated zoom steps during a slow decode don't
        // queue more decodes.
        fullRequested = true;
        // Files needing the slow RAW decode get the spinner; other files use
        // the plain full-resolution load with no spinner.
        final Image displayed   = imageView.getImage();
        // Sizes are 0 when nothing is displayed.
        final int dispW = displayed == null ? 0 : (int) displayed.getWidth();
        final int dispH = displayed == null ? 0 : (int) displayed.getHeight();
        // The RAW decision takes the on-screen bitmap size into account. When no image is shown,
        // both sizes are 0.
        final boolean isRaw       = RawDecoder.shouldDecode(srcFile, dispW, dispH);
        // The spinner appears only if the RAW decode takes longer than the 250 ms delay.
        if (isRaw) spinnerDelay.playFromStart();

        executor.submit(() -> {
            Image full = null;
            boolean fromRaw = false;
            if (isRaw) {
                java.awt.image.BufferedImage demosaiced = RawDecoder.decodeFull(srcFile);
                // The decode is long; if the user moved on while it ran, don't
                // apply a stale result.
                if (demosaiced != null && epoch == loadEpoch.get()) {
                    full = javafx.embed.swing.SwingFXUtils.toFXImage(demosaiced, null);
                    fromRaw = true;
                }
                // Reuse the decoded pixels to refresh the cached thumbnail when
                // the displayed preview is poor.
                if (demosaiced != null && displayed != null
                        && RawDecoder.previewIsPoor(srcFile, dispW, dispH)) {
                    ImageService.refreshThumbnailFrom(srcFile, demosaiced);
                }
            }
            // Runs for non-RAW files and as the fallback when RAW decoding failed or its result
            // was dropped.
            if (full == null) full = ImageService.loadImageFull(srcFile); // JPEG/TIFF or RAW fallback
            // Unreadable, or the user moved on.
            if (full == null || epoch != loadEpoch.get()) {
                // Every exit path of a RAW attempt clears the spinner it armed. clearSpinner does
                // nothing if a newer load now owns the spinner.
                if (isRaw) Platform.runLater(() -> clearSpinner(epoch));
                return;
            }
            // A plain decode that is no more than one pixel larger on both axes than the preview
            // on screen is not a real upgrade, so the preview stays. For example, a 1920x1280
            // preview against a 1921x1281 full decode is kept as is. A RAW result always passes
            // this check.
            if (!fromRaw && full.getWidth()  <= shown.getWidth()  + 1
                         && full.getHeight() <= shown.getHeight() + 1) {
                if (isRaw) Platform.runLater(() -> clearSpinner(epoch));
                return; // no real upgrade available — keep what's on screen
            }
            final Image fullFinal = full;
            Platform.runLater(() -> {
                // clearSpinner checks the epoch itself, so calling it before the epoch test is
                // harmless.
                if (isRaw) clearSpinner(epoch);
                if (epoch != loadEpoch.get()) return;
                // Identity check against the bitmap captured when stage 2 started. If a crop
                // reload or a new preview replaced it, the late full-resolution image must not
                // overwrite it.
                if (imageView.getImage() != shown) return;   // crop/new preview took over
                // Swap the bitmap, preserving zoom AND pan when the fitted
                // geometry is unchanged; otherwise recentre.
                double oldScale = zoom;
                double ox = imgX, oy = imgY;
                double oldW = baseW, oldH = baseH;
                imageView.setImage(fullFinal);
                recalcBase(fullFinal);             // updates baseW/baseH (keeps zoom)
                // A change of more than half a pixel in the fitted size means the old pan offsets
                // no longer map to the same image points, so the view recentres. Otherwise the
                // zoom and exact pan position carry over to the sharper bitmap.
                if (Math.abs(baseW - oldW) > 0.5 || Math.abs(baseH - oldH) > 0.5) {
                    resetZoom();                           // geometry drifted — recentre cleanly
                } else {
                    // fitWidth is set before relocating, so the restored offsets match the new
                    // bitmap size.
                    zoom = oldScale;
                    imageView.setFitWidth(baseW * zoom);
                    imageView.setFitHeight(baseH * zoom);
                    imgX = ox; imgY = oy;
                    applyPosition();                       // keep the exact view position
                }
            });
        });
    }

    // ── Zoom / pan mechanics ──────────────────────────────────────────────

    /** Zoom centred on the canvas centre (keyboard shortcut). */
    private void zoomAtCenter(double factor) {
        zoomAt(canvas.getWidth() / 2.0, canvas.getHeight() / 2.0, factor);
    }

    /**
     * Zoom by {@code factor} with the image point under ({@code cx}, {@code cy})
     * kept fixed. Clamps to [MIN_ZOOM, MAX_ZOOM]; snaps back to fit at the floor.
     */
    private void zoomAt(double cx, double cy, double factor) {
        if (baseW == 0) return;
        // Clamped to [1, 8]. For example, zoom 7.5 times 1.12 gives 8.4, which is clamped to 8.0.
        // A further step then equals the current zoom and returns early.
        double newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        if (newZoom == zoom) return;      // already at the limit

        // Snap to exact centred fit when dropping back to 1×.
        if (newZoom <= MIN_ZOOM) { resetZoom(); return; }

        // Image-space point currently under the cursor.
        double imgU = (cx - imgX) / zoom;
        double imgV = (cy - imgY) / zoom;

        zoom = newZoom;
        imageView.setFitWidth(baseW * zoom);
        imageView.setFitHeight(baseH * zoom);

        // New position keeps (imgU, imgV) under the cursor.
        imgX = cx - imgU * zoom;
        imgY = cy - imgV * zoom;

        clampPosition();
        applyPosition();
        // Kick off the full-resolution re-decode if one is pending.
        ensureFullResolution();
    }

    /** Snaps back to the centred fit view. */
    private void resetZoom() {
        zoom = MIN_ZOOM;
        imageView.setFitWidth(baseW);
        imageView.setFitHeight(baseH);
        centreImage();
        applyPosition();
    }

    /** Centres the image in the canvas. Used when zoom == MIN_ZOOM. */
    private void centreImage() {
        // Example: a 1600x900 canvas with a 1200x900 base at zoom 1 gives imgX 200, imgY 0.
        imgX = (canvas.getWidth()  - baseW * zoom) / 2.0;
        imgY = (canvas.getHeight() - baseH * zoom) / 2.0;
    }

    /**
     * Ensures the panned image cannot drift completely off-screen.
     * When the image is smaller than (or equals) the canvas on an axis,
     * it is centred on that axis. When larger, the canvas cannot show
     * any empty space beyond the image edges.
     */
    private void clampPosition() {
        double cw = canvas.getWidth();
        double ch = canvas.getHeight();
        double iw = baseW * zoom;
        double ih = baseH * zoom;

        // Example: canvas 1600 wide at 2400 image width gives imgX clamped to [-800, 0]. At 1200
        // image width, imgX is fixed at 200 (centred).
        if (iw <= cw) {
            imgX = (cw - iw) / 2.0;
        } else {
            imgX = Math.min(0, Math.max(cw - iw, imgX));
        }
        if (ih <= ch) {
            imgY = (ch - ih) / 2.0;
        } else {
            imgY = Math.min(0, Math.max(ch - ih, imgY));
        }
    }

    /** Moves the ImageView to the current (imgX, imgY) logical position. */
    private void applyPosition() {
        // relocate sets the layout position directly inside the plain Pane.
        imageView.relocate(imgX, imgY);
    }

    /** Recalculates base dimensions and repositions when the canvas is resized. */
    private void onCanvasResized() {
        if (imageView.getImage() == null) return;
        recalcBase(imageView.getImage());
        // At fit, the new base is applied and centred. When zoomed, only the pan is re-clamped;
        // the zoom factor is kept.
        if (zoom <= MIN_ZOOM) {
            imageView.setFitWidth(baseW);
            imageView.setFitHeight(baseH);
            centreImage();
        } else {
            clampPosition();
        }
        applyPosition();
    }

    /**
     * Sets {@code baseW}/{@code baseH} to the preserve-ratio fitted size
     * for the supplied image within the current canvas dimensions.
     */
    private void recalcBase(javafx.scene.image.Image img) {
        double cw = canvas.getWidth();
        double ch = canvas.getHeight();
        // Before layout the previous base size is left as is. Zoom and crop code guard on baseW ==
        // 0 until onCanvasResized fills it in.
        if (cw <= 0 || ch <= 0) return;  // canvas not yet laid out
        double iw = img.getWidth(), ih = img.getHeight();
        // Example: a 1600x900 canvas and a 4000x3000 image give scale min(0.4, 0.3) = 0.3, so the
        // base size is 1200x900.
        double scale = Math.min(cw / iw, ch / ih);
        baseW = iw * scale;
        baseH = ih * scale;
    }

    // ── Context menu ──────────────────────────────────────────────────────

    private ContextMenu buildContextMenu() {
        MenuItem copyTo   = miconed("\u2398", Messages.t("context.copy"));
        MenuItem copyToItem = miconed("\u21E8", Messages.t("context.copy_to"));
        MenuItem moveTo   = miconed("\u21AA", Messages.t("context.move_to"));
        MenuItem duplicate= miconed("\u2398", Messages.t("context.duplicate"));
        MenuItem delete   = miconed("\u2715", Messages.t("context.delete"));

        // current() is read when the item is chosen, not when the menu is built.
        copyTo   .setOnAction(e -> onCopy.accept(current()));
        copyToItem.setOnAction(e -> onCopyTo.accept(current()));
        moveTo   .setOnAction(e -> onMove.accept(current()));
        duplicate.setOnAction(e -> onDuplicate.accept(current()));
        delete   .setOnAction(e -> confirmDelete());

        return new ContextMenu(copyTo, copyToItem, moveTo, duplicate, new SeparatorMenuItem(), delete);
    }

    private static MenuItem miconed(String icon, String text) {
        MenuItem mi = new MenuItem(text);
        Label lbl = new Label(icon);
        lbl.setStyle("-fx-text-fill: #aaa; -fx-font-size: 1.07em;");
        lbl.setMinWidth(20); lbl.setPrefWidth(20); lbl.setAlignment(Pos.CENTER);
        mi.setGraphic(lbl);
        return mi;
    }

    private void confirmDelete() {
        FileItem item = current();
        // Trash is used only when permanent delete is off and the item can be trashed.
        boolean toTrash = !AppPreferences.isPermanentDelete() && TrashService.canBeTrashed(item);
        String actionText = Messages.t(toTrash ? "common.move_to_trash" : "common.delete");
        String header = item.isRemote()
            ? Messages.t("delete.confirm_remote_header", actionText,
                item.getName(), RemoteBackends.backendName(item.getSource()))
            : Messages.t("delete.confirm_file_header", actionText, item.getName());
        String body = Messages.t(toTrash ? "delete.body_trash_file" : "delete.body_permanent");
        boolean confirmed = showConfirm(stage, actionText, header, body);
        if (!confirmed) return;
        // The list is updated only after onDelete runs the callback.
        onDelete.accept(item, () -> advancePastDeleted(item));
    }

    /**
     * Removes a deleted file from the list and lands on a sensible
     * neighbour image. If the deleted item was a neighbour, the current
     * index is adjusted to keep tracking the shown image. A video is never
     * auto-opened; the viewer closes if no image remains.
     */
    private void advancePastDeleted(FileItem victim) {
        // indexOf relies on FileItem equality; a missing item means the list already changed.
        int victimIdx = items.indexOf(victim);
        if (victimIdx < 0) return;                  // already removed
        boolean wasOnVictim = (victimIdx == currentIndex[0]);
        items.remove(victimIdx);
        // Deleting the last item of any kind closes the viewer.
        if (items.isEmpty()) { onCloseRequest.run(); return; }
        if (!wasOnVictim) {
            // Deleted an earlier neighbour — our current image's list
            // position just shifts down to track it.
            if (victimIdx < currentIndex[0]) currentIndex[0]--;
            return;
        }
        // We were on the deleted image. Keep currentIndex[0] (now the next
        // file, clamped to the end) and settle on an image from there.
        if (currentIndex[0] >= items.size()) currentIndex[0] = items.size() - 1;
        settleOnImage();
    }

    /** Lands on the first image at/after currentIndex, then scans backward,
     *  closing the viewer if none remain. Never stops on a video — see
     *  {@link #advancePastDeleted}. */
    private void settleOnImage() {
        int n = items.size();
        for (int i = currentIndex[0]; i < n; i++) {
            if (items.get(i).isImage()) { currentIndex[0] = i; loadImage(i); return; }
        }
        // The backward scan starts at the clamped index; only when no image remains anywhere does
        // the viewer close.
        for (int i = Math.min(currentIndex[0], n - 1); i >= 0; i--) {
            if (items.get(i).isImage()) { currentIndex[0] = i; loadImage(i); return; }
        }
        onCloseRequest.run();
    }

    /** Returns true when the user confirmed. Styled in-app dialog. */
    private static boolean showConfirm(Stage owner, String buttonText, String title, String body) {
        Stage dlg = new Stage();
        dlg.initOwner(owner);
        // Modal to the whole app; showAndWait below blocks until the dialog closes.
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.setResizable(false);
        dlg.setTitle(buttonText);

        Label titleLbl = new Label(title);
        titleLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        titleLbl.setWrapText(true);
        titleLbl.setMaxWidth(420);

        Label bodyLbl = new Label(body);
        bodyLbl.setWrapText(true);
        bodyLbl.setMaxWidth(420);

        Button cancelBtn = new Button(Messages.t("common.cancel"));
        Button confirmBtn = new Button(buttonText);
        // Enter confirms and Escape cancels.
        confirmBtn.setDefaultButton(true);
        cancelBtn.setCancelButton(true);

        HBox buttons = new HBox(8, cancelBtn, confirmBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(14, titleLbl, bodyLbl, buttons);
        content.setPadding(new Insets(20));
        content.setMinWidth(420);

        // A one-element array lets the button lambda report back; closing by other means leaves it
        // false.
        final boolean[] confirmed = {false};
        confirmBtn.setOnAction(e -> { confirmed[0] = true; dlg.close(); });
        cancelBtn .setOnAction(e -> dlg.close());

        dlg.setScene(new Scene(content));
        dlg.showAndWait();
        return confirmed[0];
    }

    /**
     * Reads the live index, which may change between calls.
     */
    private FileItem current() { return items.get(currentIndex[0]); }

    /**
     * File backing {@code item} for display, or null when it can't be
     * resolved to a local file.
     */
    private static java.io.File resolveLocalFile(FileItem item) {
        return FileResolver.resolveForDisplay(item);
    }

    // ── In-place rotate / crop ────────────────────────────────────────────

    private void rotateCurrent(int degrees) {
        FileItem item = current();
        runEdit(Messages.t("viewer.image.rotating"),
            Messages.t("activity.rotating_photo", item == null ? "" : item.getName()),
            "viewer.image.rotate_failed",
            f -> ImageEditService.rotateInPlace(f, degrees));
    }

    /**
     * Runs {@code edit} against the current item off the FX thread, with a
     * {@link BackgroundActivity} task, then applies it — replacing the item
     * in this viewer's own list, reloading the image if it is still shown,
     * and notifying {@code onEdit}.
     */
    private void runEdit(String infoText, String activityLabel, String failKey,
                         ImageEditService.Edit edit) {
        final FileItem item = current();
        // Unsupported items get a message and no background task.
        if (!ImageEdits.canEdit(item)) {
            infoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
            return;
        }
        infoLabel.setText(infoText);
        // Indeterminate progress; finished on every exit path via try/finally.
        final BackgroundActivity activity = activityFactory == null
            ? null : activityFactory.apply(activityLabel);
        // A progress value of -1.0 marks the activity as indeterminate.
        if (activity != null) activity.update(-1.0, infoText);
        executor.submit(() -> {
            try {
                ImageEdits.Outcome result = ImageEdits.apply(item, edit);
                Platform.runLater(() -> {
                    // When the edit went to a separate file, the status names that file.
                    if (!result.replaced()) {
                        // The edit went to a separate copy — say where it went.
                        infoLabel.setText(savedCopyText(result.item().getName()));
                    }
                    // The edited item is looked up again, since list positions may have shifted;
                    // if it is no longer in the list, the replacement is skipped silently.
                    final int at = items.indexOf(item);
                    try { if (at >= 0) items.set(at, result.item()); } catch (Exception ignored) {}
                    // Reloads only if the edited image is still on screen, so navigation during
                    // the edit isn't undone.
                    if (at >= 0 && currentIndex[0] == at) loadImage(at);
                    if (onEdit != null) onEdit.run();
                });
            } catch (Exception ex) {
                Platform.runLater(() ->
                    infoLabel.setText(Messages.t(failKey, ex.getMessage())));
            } finally {
                // Finishes when the background part ends, which may be before the queued UI update
                // runs.
                if (activity != null) activity.finish();
            }
        });
    }

    /** Status text shown when an edit was saved as a copy. */
    public static String savedCopyText(String savedName) {
        // The choice of message depends only on the non-destructive-edit preference.
        return AppPreferences.isNonDestructiveEdit()
            ? Messages.t("viewer.image.saved_copy", savedName)
            : Messages.t("viewer.image.heic_saved_copy", savedName);
    }

    // ── Crop mode ─────────────────────────────────────────────────────────

    /**
     * Named aspect ratio. {@code ratio <= 0} means "free / no constraint".
     * For the "Original" entry we record sentinel {@code -1} and resolve it
     * live against the current image dimensions in {@link #ratioFor(CropPreset)}.
     *
     * <p>{@code outW}/{@code outH} (both 0 when absent) are the fixed
     * resolution the cropped region is scaled to on save — populated only
     * for fixed-size presets (see {@link #fixed}).
     *
     * <p>{@code header} entries are category labels only — they render as
     * disabled, non-selectable rows in the combo box (see the
     * {@code ListCell} factory in {@link #buildCropToolbar}) and are never
     * written to {@link AppPreferences} as a remembered selection.
     */
    public record CropPreset(String label, double ratio, int outW, int outH, boolean header) {
        public static CropPreset header(String label) {
            return new CropPreset(label, 0, 0, 0, true);
        }
        public static CropPreset free() {
            return new CropPreset(Messages.t("crop.preset.free"), 0, 0, 0, false);
        }
        public static CropPreset original() {
            // ratio == -1 sentinel = "use this image's own aspect at selection time".
            return new CropPreset(Messages.t("crop.preset.original"), -1, 0, 0, false);
        }
        public static CropPreset ratio(String label, double ratio) {
            return new CropPreset(label, ratio, 0, 0, false);
        }
        /** A ratio-constrained preset that also scales to a fixed
         *  {@code outW}x{@code outH} on save. {@code ratio} is derived from
         *  the passed dimensions so the crop frame matches the output aspect. */
        public static CropPreset fixed(String label, int outW, int outH) {
            // Example: 1920x1080 gives a ratio of about 1.778.
            return new CropPreset(label, (double) outW / outH, outW, outH, false);
        }
    }

    /** Built-in presets shown in the toolbar's aspect-ratio combo —
     *  generic ratios first, then device, resolution, social and print presets. */
    static java.util.List<CropPreset> builtinPresets() {
        // Header rows sit in the list but can't be selected.
        return java.util.List.of(
            // ── Ratios ────────────────────────────────────────────────────
            CropPreset.header(Messages.t("crop.preset.section.ratios")),
            CropPreset.free(),
            CropPreset.original(),
            CropPreset.ratio("1 : 1",  1.0),
            CropPreset.ratio("3 : 2",  3.0 / 2.0),
            CropPreset.ratio("2 : 3",  2.0 / 3.0),
            CropPreset.ratio("4 : 3",  4.0 / 3.0),
            CropPreset.ratio("3 : 4",  3.0 / 4.0),
            CropPreset.ratio("5 : 4",  5.0 / 4.0),
            CropPreset.ratio("4 : 5",  4.0 / 5.0),
            CropPreset.ratio("16 : 9", 16.0 / 9.0),
            CropPreset.ratio("9 : 16", 9.0 / 16.0),

            // ── Devices (native resolution) ───────────────────────────────
            CropPreset.header(Messages.t("crop.preset.section.devices")),
            CropPreset.fixed("iPhone Wallpaper Pro Max", 1290, 2796),
            CropPreset.fixed("iPhone Wallpaper",         1170, 2532),
            CropPreset.fixed("iPhone Wallpaper SE",      750, 1334),
            CropPreset.fixed("iPad Pro 13\" Wallpaper",  2064, 2752),
            CropPreset.fixed("iPad Pro 11\" Wallpaper",  1668, 2388),
            CropPreset.fixed("Apple Watch Ultra",        410, 502),
            CropPreset.fixed("Galaxy S Ultra Wallpaper", 1440, 3120),
            CropPreset.fixed("Galaxy S Wallpaper",       1080, 2340),
            CropPreset.fixed("Galaxy Z Fold Wallpaper",  2176, 1812),
            CropPreset.fixed("Galaxy Z Flip Wallpaper",  1080, 2640),
            CropPreset.fixed("Galaxy Tab S Ultra",       1848, 2960),
            CropPreset.fixed("Galaxy Tab S",             1600, 2560),

            // ── Resolution tiers ──────────────────────────────────────────
            CropPreset.header(Messages.t("crop.preset.section.resolution")),
            CropPreset.fixed("HD (1280 × 720)",          1280, 720),
            CropPreset.fixed("Full HD (1920 × 1080)",    1920, 1080),
            CropPreset.fixed("2K (2560 × 1440)",         2560, 1440),
            CropPreset.fixed("4K (3840 × 2160)",         3840, 2160),
            CropPreset.fixed("8K (7680 × 4320)",         7680, 4320),

            // ── Social / streaming ────────────────────────────────────────
            CropPreset.header(Messages.t("crop.preset.section.social")),
            CropPreset.fixed("Facebook Cover",           851, 315),
            CropPreset.fixed("Facebook Post",            1200, 630),
            CropPreset.fixed("Instagram Square",         1080, 1080),
            CropPreset.fixed("Instagram Portrait",       1080, 1350),
            CropPreset.fixed("Instagram Story / Reel",   1080, 1920),
            CropPreset.fixed("TikTok",                   1080, 1920),
            CropPreset.fixed("YouTube Thumbnail",        1280, 720),
            CropPreset.fixed("YouTube Banner",           2560, 1440),
            CropPreset.fixed("X / Twitter Header",       1500, 500),
            CropPreset.fixed("X / Twitter Post",         1200, 675),
            CropPreset.fixed("LinkedIn Banner",          1584, 396),
            CropPreset.fixed("LinkedIn Post",            1200, 627),
            CropPreset.fixed("Pinterest Pin",            1000, 1500),

            // ── Print & paper ─────────────────────────────────────────────
            CropPreset.header(Messages.t("crop.preset.section.print")),
            CropPreset.ratio("4 × 6 in",                 4.0 / 6.0),
            CropPreset.ratio("6 × 4 in",                 6.0 / 4.0),
            CropPreset.ratio("5 × 7 in",                 5.0 / 7.0),
            CropPreset.ratio("7 × 5 in",                 7.0 / 5.0),
            CropPreset.ratio("5 × 10 in",                5.0 / 10.0),
            CropPreset.ratio("10 × 5 in",                10.0 / 5.0),
            CropPreset.ratio("8 × 10 in",                8.0 / 10.0),
            CropPreset.ratio("10 × 8 in",                10.0 / 8.0),
            CropPreset.ratio("A4  210 × 297 mm",         210.0 / 297.0),
            CropPreset.ratio("A4  297 × 210 mm",         297.0 / 210.0),
            CropPreset.ratio("Letter  8.5 × 11 in",      8.5 / 11.0),
            CropPreset.ratio("Letter  11 × 8.5 in",      11.0 / 8.5)
        );
    }

    /** Built-ins followed by the user's saved custom presets. Re-read each
     *  call so the combo picks up newly saved presets. */
    private static java.util.List<CropPreset> currentPresets() {
        // builtinPresets returns an immutable list, so it is copied before custom entries are
        // appended.
        java.util.List<CropPreset> all = new java.util.ArrayList<>(builtinPresets());
        java.util.List<String[]> customs = AppPreferences.getCropCustomPresets();
        if (!customs.isEmpty()) {
            // The custom section header is added only when at least one custom preset exists.
            all.add(CropPreset.header(Messages.t("crop.preset.section.custom")));
            for (String[] entry : customs) {
                try {
                    // Each custom entry is label, width and height as strings; non-numeric sizes
                    // are skipped.
                    int w = Integer.parseInt(entry[1]);
                    int h = Integer.parseInt(entry[2]);
                    all.add(CropPreset.fixed(entry[0], w, h));
                } catch (NumberFormatException ignored) {
                    // Skip malformed entries rather than breaking the combo.
                }
            }
        }
        return all;
    }

    private HBox buildCropToolbar() {
        cropAspectBox = new ComboBox<>();
        cropAspectBox.getItems().setAll(currentPresets());
        cropAspectBox.setValue(findPreset(Messages.t("crop.preset.free")));
        cropAspectBox.valueProperty().addListener((obs, oldV, newV) -> {
            // -1 re-fits the rect to the new ratio around its current centre.
            applyAspectToCropRect(newV, -1);   // -1 = no specific handle, treat as "from current size"
            String key = presetKey(newV);
            // Headers give a null key and are never remembered.
            if (key != null) AppPreferences.setCropLastAspect(key);
        });
        // Open the popup scrolled so the current selection sits a few rows
        // below the top rather than at the very top.
        cropAspectBox.setOnShown(e -> {
            // The skin exists only once the combo has been shown; other skins are left alone.
            if (cropAspectBox.getSkin() instanceof javafx.scene.control.skin.ComboBoxListViewSkin<?> skin) {
                if (skin.getPopupContent() instanceof javafx.scene.control.ListView<?> lv) {
                    @SuppressWarnings("unchecked")
                    javafx.scene.control.ListView<Object> typed = (javafx.scene.control.ListView<Object>) lv;
                    int sel = cropAspectBox.getSelectionModel().getSelectedIndex();
                    // Example: selection 10 scrolls to row 7, leaving three rows above it.
                    if (sel >= 0) typed.scrollTo(Math.max(0, sel - 3));
                }
            }
        });

        // Custom cell factory renders {@code header} entries in a low-contrast
        // italic style, so category labels are visually distinct from the
        // selectable presets they precede.
        cropAspectBox.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(CropPreset item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setDisable(false);
                    setStyle("");
                } else if (item.header()) {
                    setText(item.label());
                    // A disabled cell can't be clicked, so a header row can't become the
                    // selection.
                    setDisable(true);   // greys the row and blocks selection
                    setStyle("-fx-text-fill: #888; -fx-font-style: italic; -fx-font-size: 0.85em;");
                } else {
                    setText(item.label());
                    setDisable(false);
                    setStyle("");
                }
            }
        });
        cropAspectBox.setButtonCell(new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(CropPreset item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.label());
            }
        });

        cropDimsLabel = new Label();
        cropDimsLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em; -fx-padding: 0 8 0 8;");

        Button applyBtn  = new Button(Messages.t("common.apply"));
        Button cancelBtn = new Button(Messages.t("common.cancel"));
        // Enter applies the crop and Escape cancels it.
        applyBtn.setDefaultButton(true);
        cancelBtn.setCancelButton(true);
        applyBtn .setOnAction(e -> exitCropMode(true));
        cancelBtn.setOnAction(e -> exitCropMode(false));

        HBox row = new HBox(10,
            new Label(Messages.t("crop.aspect_label")), cropAspectBox, new Separator(Orientation.VERTICAL),
            cropDimsLabel, new Separator(Orientation.VERTICAL),
            applyBtn, cancelBtn
        );
        row.setAlignment(Pos.CENTER);
        row.setPadding(new Insets(6));
        return row;
    }

    private Pane buildCropOverlay() {
        Pane pane = new Pane();
        // The crop rect captures press/drag for interior moves and each
        // handle captures press/drag for resizing; the empty area of the
        // pane is not picked, so it doesn't eat clicks.
        pane.setMouseTransparent(false);
        // Only the drawn shapes take clicks; the transparent remainder lets events reach the
        // canvas.
        pane.setPickOnBounds(false);

        cropDimTop    = dimRect();
        cropDimBottom = dimRect();
        cropDimLeft   = dimRect();
        cropDimRight  = dimRect();

        cropRect = new Rectangle();
        cropRect.setFill(Color.TRANSPARENT);
        cropRect.setStroke(Color.web("#0a84ff"));
        cropRect.setStrokeWidth(1.5);
        // Pressing inside the rect moves it; handles resize.
        cropRect.setCursor(Cursor.MOVE);

        cropH1 = guideLine();
        cropH2 = guideLine();
        cropV1 = guideLine();
        cropV2 = guideLine();

        for (int i = 0; i < 8; i++) {
            final int idx = i;
            Rectangle h = new Rectangle(HANDLE_SIZE, HANDLE_SIZE);
            h.setFill(Color.WHITE);
            h.setStroke(Color.web("#0a84ff"));
            h.setStrokeWidth(1.0);
            cropHandles[i] = h;
            h.setCursor(cursorFor(idx));
            // Every handle records the same start state; the drag handler interprets it by handle
            // index.
            h.setOnMousePressed(e -> startCropHandleDrag(e));
            h.setOnMouseDragged(e -> dragCropHandle(idx, e));
        }

        cropRect.setOnMousePressed(e -> startCropMoveDrag(e));
        cropRect.setOnMouseDragged(e -> dragCropMove(e));

        // Added order sets the stacking: dims, rect and guides below, handles last so they receive
        // presses first.
        pane.getChildren().addAll(
            cropDimTop, cropDimBottom, cropDimLeft, cropDimRight,
            cropRect, cropH1, cropH2, cropV1, cropV2);
        pane.getChildren().addAll(cropHandles);
        return pane;
    }

    private Rectangle dimRect() {
        Rectangle r = new Rectangle();
        r.setFill(Color.rgb(0, 0, 0, 0.55));
        // Dims and guides ignore the mouse so presses reach the rect and handles.
        r.setMouseTransparent(true);
        return r;
    }

    private Line guideLine() {
        Line l = new Line();
        l.setStroke(Color.rgb(255, 255, 255, 0.4));
        l.setStrokeWidth(0.8);
        l.getStrokeDashArray().addAll(3.0, 3.0);
        l.setMouseTransparent(true);
        return l;
    }

    private static Cursor cursorFor(int handle) {
        switch (handle) {
            case 0: return Cursor.NW_RESIZE;
            case 1: return Cursor.N_RESIZE;
            case 2: return Cursor.NE_RESIZE;
            case 3: return Cursor.E_RESIZE;
            case 4: return Cursor.SE_RESIZE;
            case 5: return Cursor.S_RESIZE;
            case 6: return Cursor.SW_RESIZE;
            default: return Cursor.W_RESIZE;
        }
    }

    // ── Crop mode lifecycle ───────────────────────────────────────────────

    private void enterCropMode() {
        boolean dbg = Debug.on("crop");
        FileItem it = current();
        // Diagnostic: why might the button / shortcut silently no-op?
        if (dbg) {
            System.out.println("[crop/fullscreen] enter: item=" +
                (it == null ? "null" : it.getName()) +
                " isLocal=" + (it != null && it.isLocal()) +
                " ivImage=" + (imageView.getImage() != null) +
                " ivVisible=" + imageView.isVisible());
        }
        if (!ImageEdits.canEdit(it)) {
            if (dbg) System.out.println("[crop/fullscreen] ABORT: not editable here");
            infoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
            return;
        }
        // Crop needs a bitmap on imageView to size the rect.
        if (imageView.getImage() == null) {
            if (dbg) System.out.println("[crop/fullscreen] ABORT: imageView has no Image — the photo is being shown by something other than imageView");
            return;
        }
        // Crop geometry is defined against the fitted base rect at imgX/imgY, so any zoom is reset
        // first.
        resetZoom();  // crop uses the whole base-geometry image, not a zoomed view
        cropActive = true;
        // Only one row is managed at a time, so the bar keeps its height.
        normalControls.setVisible(false);
        normalControls.setManaged(false);
        cropToolbar.setVisible(true);
        cropToolbar.setManaged(true);
        cropOverlay.setVisible(true);
        cropOverlay.setManaged(true);
        // Hold the bar on screen for the whole crop session — the idle timer
        // is stopped and hideBar() never auto-fades while cropActive.
        if (barIdleTimer != null) barIdleTimer.stop();
        revealBar();

        // Example: a 1200x900 base gives an initial 960x720 rect inset 120 and 90 from the image
        // edges.
        double bw = baseW, bh = baseH;
        double initW = bw * 0.8;
        double initH = bh * 0.8;
        cropRect.setX(imgX + (bw - initW) / 2);
        cropRect.setY(imgY + (bh - initH) / 2);
        cropRect.setWidth(initW);
        cropRect.setHeight(initH);

        // Refresh combo so newly-added custom presets appear, then restore
        // the last-used preset (falling back to Free).
        cropAspectBox.getItems().setAll(currentPresets());
        CropPreset remembered = rememberedPreset();
        cropAspectBox.setValue(remembered);
        // Applied explicitly, since setValue with an unchanged value fires no listener.
        applyAspectToCropRect(remembered, -1);
        layoutCropOverlay();
    }

    private CropPreset rememberedPreset() {
        String key = AppPreferences.getCropLastAspect();
        if (key != null) {
            for (CropPreset p : cropAspectBox.getItems()) {
                if (p.header()) continue;   // never restore a category label
                if (key.equals(presetKey(p))) return p;
            }
        }
        return findPreset(Messages.t("crop.preset.free"));
    }

    /** Stable key written to {@link AppPreferences#setCropLastAspect} so a
     *  preset's selection survives across sessions. Custom / built-in presets
     *  key on {@link CropPreset#label()}; Free/Original use reserved tokens.
     *  Returns {@code null} for a header entry (which should never be stored
     *  as the remembered selection). */
    static String presetKey(CropPreset p) {
        if (p == null || p.header()) return null;
        // Free and Original are stored under fixed tokens rather than their translated labels, so
        // the choice survives a language change.
        if (p.ratio() == 0)  return "free";
        if (p.ratio() == -1) return "original";
        return p.label();
    }

    private CropPreset findPreset(String label) {
        if (cropAspectBox != null) {
            for (CropPreset p : cropAspectBox.getItems())
                if (!p.header() && p.label().equals(label)) return p;
        }
        // Falls back to a fresh Free preset when no matching entry exists or the combo isn't built
        // yet.
        return CropPreset.free();
    }

    private void exitCropMode(boolean apply) {
        // Repeated Apply or Cancel after leaving crop mode is ignored.
        if (!cropActive) return;
        // The crop is read before cropActive is cleared, while the overlay geometry still matches.
        if (apply) applyCropToFile();
        cropActive = false;
        cropOverlay.setVisible(false);
        cropOverlay.setManaged(false);
        cropToolbar.setVisible(false);
        cropToolbar.setManaged(false);
        normalControls.setVisible(true);
        normalControls.setManaged(true);
        // Let the normal idle auto-hide resume.
        armBarTimer();
    }

    private void applyCropToFile() {
        final FileItem item = current();
        final javafx.scene.image.Image img = imageView.getImage();
        if (item == null || img == null || baseW == 0 || baseH == 0) return;
        // Normalized crop: cropRect lives in canvas coords, and the base
        // image rect is at [imgX, imgY]–[imgX+baseW, imgY+baseH] in canvas
        // coords. Dividing each axis by the base W/H lets
        // {@code cropInPlaceNormalized} scale the crop against whatever
        // dimensions the file actually decodes to.
        double nx = clamp01((cropRect.getX() - imgX) / baseW);
        double ny = clamp01((cropRect.getY() - imgY) / baseH);
        // Width is limited to 1 - nx so the right edge never passes the image.
        double nw = clamp01(Math.min(1.0 - nx, cropRect.getWidth()  / baseW));
        double nh = clamp01(Math.min(1.0 - ny, cropRect.getHeight() / baseH));

        final double fnx = nx, fny = ny, fnw = nw, fnh = nh;
        // Approximate size for the progress message only — the real crop
        // size depends on the raster the edit actually loads.
        final int approxW = (int) Math.round(nw * img.getWidth());
        final int approxH = (int) Math.round(nh * img.getHeight());

        int[] out = outputSizeForPreset();
        final int outW = out[0], outH = out[1];
        // For fixed-size presets, report what the saved file will be,
        // not just the intermediate crop.
        String progress = outW > 0
            ? Messages.t("viewer.image.cropping_resize", approxW, approxH, outW, outH)
            : Messages.t("viewer.image.cropping", approxW, approxH);
        runEdit(progress, Messages.t("activity.cropping_photo", item.getName()),
            "viewer.image.crop_failed",
            f -> ImageEditService.cropInPlaceNormalized(f, fnx, fny, fnw, fnh, outW, outH));
    }

    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    private void layoutCropOverlay() {
        // Top and bottom strips span the full image width; left and right strips cover only the
        // crop's height, so no strip overlaps another.
        double L = imgX, T = imgY, RR = imgX + baseW, B = imgY + baseH;
        double rx = cropRect.getX(),  ry = cropRect.getY();
        double rw = cropRect.getWidth(), rh = cropRect.getHeight();

        cropDimTop.setX(L); cropDimTop.setY(T);
        cropDimTop.setWidth(RR - L); cropDimTop.setHeight(Math.max(0, ry - T));

        cropDimBottom.setX(L); cropDimBottom.setY(ry + rh);
        cropDimBottom.setWidth(RR - L); cropDimBottom.setHeight(Math.max(0, B - (ry + rh)));

        cropDimLeft.setX(L); cropDimLeft.setY(ry);
        cropDimLeft.setWidth(Math.max(0, rx - L)); cropDimLeft.setHeight(rh);

        cropDimRight.setX(rx + rw); cropDimRight.setY(ry);
        cropDimRight.setWidth(Math.max(0, RR - (rx + rw))); cropDimRight.setHeight(rh);

        // Thirds guides appear only once both sides exceed 50 px, so they don't clutter a tiny
        // rect.
        boolean showGuides = rw > 50 && rh > 50;
        cropH1.setVisible(showGuides); cropH2.setVisible(showGuides);
        cropV1.setVisible(showGuides); cropV2.setVisible(showGuides);
        cropH1.setStartX(rx); cropH1.setEndX(rx + rw);
        cropH2.setStartX(rx); cropH2.setEndX(rx + rw);
        cropV1.setStartY(ry); cropV1.setEndY(ry + rh);
        cropV2.setStartY(ry); cropV2.setEndY(ry + rh);
        cropH1.setStartY(ry + rh / 3.0); cropH1.setEndY(ry + rh / 3.0);
        cropH2.setStartY(ry + 2 * rh / 3.0); cropH2.setEndY(ry + 2 * rh / 3.0);
        cropV1.setStartX(rx + rw / 3.0); cropV1.setEndX(rx + rw / 3.0);
        cropV2.setStartX(rx + 2 * rw / 3.0); cropV2.setEndX(rx + 2 * rw / 3.0);

        positionHandles(rx, ry, rw, rh);

        javafx.scene.image.Image img = imageView.getImage();
        if (img != null && baseW > 0) {
            // Example: a 4000 px wide bitmap at baseW 1200 gives a scale of 3.33, so a 600 px rect
            // reads as 2000 px.
            double scale = img.getWidth() / baseW;
            int pw = (int) Math.round(rw * scale);
            int ph = (int) Math.round(rh * scale);
            cropDimsLabel.setText(Messages.t("viewer.image.dims_label", pw, ph));
        }
    }

    private void positionHandles(double rx, double ry, double rw, double rh) {
        double s = HANDLE_SIZE;
        double mx = rx + rw / 2 - s / 2;
        double my = ry + rh / 2 - s / 2;
        double r  = rx + rw - s / 2;
        double b  = ry + rh - s / 2;
        double l  = rx - s / 2;
        double t  = ry - s / 2;
        double c0 = l, c1 = mx, c2 = r;
        double r0 = t, r1 = my, r2 = b;

        cropHandles[0].setX(c0); cropHandles[0].setY(r0);
        cropHandles[1].setX(c1); cropHandles[1].setY(r0);
        cropHandles[2].setX(c2); cropHandles[2].setY(r0);
        cropHandles[3].setX(c2); cropHandles[3].setY(r1);
        cropHandles[4].setX(c2); cropHandles[4].setY(r2);
        cropHandles[5].setX(c1); cropHandles[5].setY(r2);
        cropHandles[6].setX(c0); cropHandles[6].setY(r2);
        cropHandles[7].setX(c0); cropHandles[7].setY(r1);
    }

    private void startCropHandleDrag(MouseEvent e) {
        // Converted to overlay coordinates so drag deltas are in the same space as the rect.
        Point2D p = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        cropDragStartX     = p.getX();
        cropDragStartY     = p.getY();
        cropDragStartRectX = cropRect.getX();
        cropDragStartRectY = cropRect.getY();
        cropDragStartRectW = cropRect.getWidth();
        cropDragStartRectH = cropRect.getHeight();
        e.consume();
    }

    private void dragCropHandle(int handle, MouseEvent e) {
        Point2D p = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        double dx = p.getX() - cropDragStartX;
        double dy = p.getY() - cropDragStartY;

        double x = cropDragStartRectX, y = cropDragStartRectY;
        double w = cropDragStartRectW, h = cropDragStartRectH;

        switch (handle) {
            case 0 -> { x += dx; y += dy; w -= dx; h -= dy; }   // NW
            case 1 -> { y += dy; h -= dy; }                     // N
            case 2 -> { y += dy; w += dx; h -= dy; }            // NE
            case 3 -> { w += dx; }                              // E
            case 4 -> { w += dx; h += dy; }                     // SE
            case 5 -> { h += dy; }                              // S
            case 6 -> { x += dx; w -= dx; h += dy; }            // SW
            case 7 -> { x += dx; w -= dx; }                     // W
        }

        // Bounds and minimum size are applied before the aspect ratio, which may shrink the rect
        // further.
        double[] adj = clampCropRect(x, y, w, h, handle);
        cropRect.setX(adj[0]); cropRect.setY(adj[1]);
        cropRect.setWidth(adj[2]); cropRect.setHeight(adj[3]);
        // The handle index tells the aspect fit which edge is being dragged.
        applyAspectToCropRect(handle);
        layoutCropOverlay();
        e.consume();
    }

    private void startCropMoveDrag(MouseEvent e) {
        Point2D p = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        cropDragStartX     = p.getX();
        cropDragStartY     = p.getY();
        cropDragStartRectX = cropRect.getX();
        cropDragStartRectY = cropRect.getY();
        cropDragStartRectW = cropRect.getWidth();
        cropDragStartRectH = cropRect.getHeight();
        e.consume();
    }

    private void dragCropMove(MouseEvent e) {
        Point2D p = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        double dx = p.getX() - cropDragStartX;
        double dy = p.getY() - cropDragStartY;

        double x = cropDragStartRectX + dx;
        double y = cropDragStartRectY + dy;
        double w = cropDragStartRectW;
        double h = cropDragStartRectH;

        // A move keeps the size and only slides the rect back inside the image.
        if (x < imgX)             x = imgX;
        if (y < imgY)             y = imgY;
        if (x + w > imgX + baseW) x = imgX + baseW - w;
        if (y + h > imgY + baseH) y = imgY + baseH - h;

        cropRect.setX(x); cropRect.setY(y);
        layoutCropOverlay();
        e.consume();
    }

    /** Keeps {@code (x, y, w, h)} inside the displayed image and at least
     *  20 px on each side. When shrinking clamps min size, anchor the
     *  opposite edge so the crop stays where the user left it. */
    private double[] clampCropRect(double x, double y, double w, double h, int handle) {
        double minSize = 20;
        if (w < minSize) {
            // For handles that move the left edge (NW, SW, W), the right edge stays where the drag
            // began; likewise the bottom edge for N-side handles.
            if (handle == 0 || handle == 6 || handle == 7) x = cropDragStartRectX + cropDragStartRectW - minSize;
            w = minSize;
        }
        if (h < minSize) {
            if (handle == 0 || handle == 1 || handle == 2) y = cropDragStartRectY + cropDragStartRectH - minSize;
            h = minSize;
        }
        // Clipping at an image edge shrinks the size rather than shifting the rect.
        if (x < imgX)             { w -= (imgX - x); x = imgX; }
        if (y < imgY)             { h -= (imgY - y); y = imgY; }
        if (x + w > imgX + baseW) w = imgX + baseW - x;
        if (y + h > imgY + baseH) h = imgY + baseH - y;
        return new double[] { x, y, w, h };
    }

    // ── Aspect ratio enforcement ──────────────────────────────────────────

    private void applyAspectToCropRect(int handle) {
        // A null value before the combo exists makes the aspect step a no-op.
        applyAspectToCropRect(cropAspectBox == null ? null : cropAspectBox.getValue(), handle);
    }

    /** Adjusts the crop rect to match the preset's aspect ratio.
     *  {@code handle < 0} = re-fit the largest rect of that ratio around the
     *  current centre (preset just changed); else interpret {@code handle}
     *  as the in-flight drag direction and pin the opposite edge. */
    private void applyAspectToCropRect(CropPreset preset, int handle) {
        if (preset == null) return;
        double ratio = ratioFor(preset);
        // Free and header presets, and Original with no image, give 0 and leave the rect alone.
        if (ratio <= 0) return;
        double x = cropRect.getX(), y = cropRect.getY();
        double w = cropRect.getWidth(), h = cropRect.getHeight();

        if (handle < 0) {
            double cx = x + w / 2;
            double cy = y + h / 2;
            // Example: a 1200x900 base at 16:9 gives 1200x675; at 9:16 the height 2133 exceeds
            // 900, so it becomes 506.25x900.
            double nw = baseW;
            double nh = nw / ratio;
            if (nh > baseH) { nh = baseH; nw = nh * ratio; }
            x = cx - nw / 2; y = cy - nh / 2;
            if (x < imgX) x = imgX;
            if (y < imgY) y = imgY;
            if (x + nw > imgX + baseW) x = imgX + baseW - nw;
            if (y + nh > imgY + baseH) y = imgY + baseH - nh;
            cropRect.setX(x); cropRect.setY(y);
            cropRect.setWidth(nw); cropRect.setHeight(nh);
            layoutCropOverlay();
            return;
        }

        switch (handle) {
            // Width follows height, re-centred on the rect's current centre.
            case 1, 5 -> {   // N/S — adjust width around center
                w = h * ratio;
                x = cropRect.getX() + cropRect.getWidth() / 2 - w / 2;
            }
            case 3, 7 -> {   // E/W — adjust height around center
                h = w / ratio;
                y = cropRect.getY() + cropRect.getHeight() / 2 - h / 2;
            }
            default -> {     // Corner — shrink the dimension that exceeds the ratio
                // Example: at 1:1, a 300x200 rect becomes 200x200.
                if (w / h > ratio) w = h * ratio;
                else               h = w / ratio;
                // NW pins the SE corner, NE pins the bottom edge and SW pins the right edge. SE
                // already keeps its top-left.
                if (handle == 0)      { x = cropDragStartRectX + cropDragStartRectW - w;
                                        y = cropDragStartRectY + cropDragStartRectH - h; }
                else if (handle == 2) { y = cropDragStartRectY + cropDragStartRectH - h; }
                else if (handle == 6) { x = cropDragStartRectX + cropDragStartRectW - w; }
            }
        }
        // The final clip can break the ratio slightly when the rect hits an image edge.
        if (x < imgX) x = imgX;
        if (y < imgY) y = imgY;
        if (x + w > imgX + baseW) w = imgX + baseW - x;
        if (y + h > imgY + baseH) h = imgY + baseH - y;
        cropRect.setX(x); cropRect.setY(y);
        cropRect.setWidth(w); cropRect.setHeight(h);
        layoutCropOverlay();
    }

    private double ratioFor(CropPreset preset) {
        // Header presets carry no ratio.
        if (preset == null || preset.header()) return 0;
        // "Original" uses the displayed image's aspect at the time of use.
        if (preset.ratio() == -1) {
            javafx.scene.image.Image img = imageView.getImage();
            // Original uses the on-screen bitmap's aspect at the time of use, so it follows the
            // current image.
            return img == null ? 0 : img.getWidth() / img.getHeight();
        }
        return preset.ratio();
    }

    /** Returns {@code {outW, outH}} when the currently-selected preset has
     *  a fixed output resolution, or {@code {0, 0}} when the crop keeps its
     *  own size (free/original/plain ratio presets). Header entries never
     *  return a target — they can't be selected, but defend anyway. */
    private int[] outputSizeForPreset() {
        CropPreset p = cropAspectBox == null ? null : cropAspectBox.getValue();
        // Only fixed presets with both sizes positive resize on save; 0,0 keeps the crop's own
        // size.
        if (p == null || p.header() || p.outW() <= 0 || p.outH() <= 0) {
            return new int[] { 0, 0 };
        }
        return new int[] { p.outW(), p.outH() };
    }
}
