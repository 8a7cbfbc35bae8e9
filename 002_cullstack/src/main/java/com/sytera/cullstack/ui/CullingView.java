package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SemanticBadges;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Full-screen culling view: large preview with a neighbor filmstrip underneath.
 *
 * <p>Keys: ←/→ navigate, 0-5 star rating (auto-advances; hold Shift to stay),
 * Enter toggles fullscreen, Esc closes. The image is fitted to the window on open;
 * the scroll wheel / pinch zooms anchored at the point under the cursor, +/- zoom about
 * the view center, drag pans once zoomed, and a horizontal trackpad swipe steps to the
 * previous/next image at fit (or while zoom-locked).
 * {@code H} cycles the exposure histogram Off → luminance → RGB, and {@code J} toggles
 * the clipping overlay.
 */
public final class CullingView {

    private static int open;

    private final Stage stage = new Stage();
    private final List<FileItem> items;
    private int index;
    private double zoom = 1.0;
    private boolean autoAdvance = true;

    // ---- Trackpad gesture state ----
    private boolean inTrackpadGesture = false;
    private boolean inZoomGesture = false;
    private boolean gestureScrollMode = false;
    private double swipeAccumX = 0.0;
    private double swipeAccumY = 0.0;
    private boolean swipeFiredThisGesture = false;
    private boolean gestureLockedToZoom = false;
    private double pendingZoom = 1.0;
    /** Horizontal scroll distance that flips a page. */
    private static final double SWIPE_PX = 80.0;
    /** Zoom factors closer to 1 than this are ignored as noise. */
    private static final double ZOOM_NOISE = 0.005;
    /** Accumulated zoom outside a zoom gesture commits only past this deviation. */
    private static final double ZOOM_COMMIT = 0.1;

    private final ImageView imageView = new ImageView();
    private final Label filenameLabel = new Label();
    private final Label positionLabel = new Label();
    private final Label advanceLabel = new Label();
    private final ProgressIndicator rawBusy = new ProgressIndicator();
    private final Label hintsLabel = new Label(Messages.t("culling.hints"));
    /** Per-photo AI assessment chips (eyes, explicit, faces, people, AI-generated, phrases). */
    private final HBox aiChips = new HBox(6);
    /** Per-photo tag chips, refreshed on every photo change. */
    private final HBox tagChips = new HBox(6);
    /** Opens the tags dialog for the current photo. */
    private Consumer<List<FileItem>> tagsHandler;
    /** Plays the given video; the runnable brings this window back to the front afterwards. */
    private BiConsumer<FileItem, Runnable> videoPlayer;
    /** Exposure aids (histogram overlay / RGB / clipping). */
    private final HistogramView histogram = new HistogramView();
    private final HistogramView rgbHistogram = new HistogramView();
    /** Keeps zoom and pan across photos while zoomed in; persisted. */
    private boolean zoomLocked = AppPreferences.isCullZoomLocked();
    private final Label zoomLockBadge = new Label(Messages.t("culling.zoom_locked_badge"));
    /** Detected faces of the current photo (normalized, largest first). */
    private List<FaceSpot> faceSpots;
    private int faceSpotsEpoch = -1;
    private int faceCursor = -1;
    /** Load epoch a face search is running for (-1 = none): F pressed mid-scan must not launch a second worker. */
    private int faceSearchEpoch = -1;
    /** Load epoch whose face zoom waits for a frame to be shown (-1 = none). */
    private int faceWantedEpoch = -1;

    /** Delay before upgrading a zoomed frame, so rapid frame changes request it once. */
    private final PauseTransition upgradeDelay = new PauseTransition(Duration.millis(200));

    /** Single daemon worker scanning for faces off the FX thread. */
    private final ExecutorService faceLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cull-faces");
        t.setDaemon(true);
        return t;
    });
    /** Clipping overlay drawn over the image. */
    private final ClippingOverlay clipping = new ClippingOverlay(imageView);
    /** Play affordance centered on videos (a click plays them). */
    private final Label playBadge = new Label("\u25B6");
    /** Brief confirmation message. */
    private final Label toastLabel = new Label();
    private PauseTransition toastTimer;

    // ---- Filmstrip (a fixed window of neighbors under the image) ----
    /** Neighbors shown either side of the current image (full window = 13 cells). */
    private static final int FILM_NEIGHBORS = 6;
    private static final int FILM_CELLS = FILM_NEIGHBORS * 2 + 1;
    /** Square cell edge, taken from the grid's thumbnail size. */
    private final double FILM_H = AppPreferences.getThumbnailSize();
    private final ImageView[] filmViews = new ImageView[FILM_CELLS];
    private final StackPane[] filmCells = new StackPane[FILM_CELLS];
    /** Item index each cell currently represents (-1 = empty). */
    private final int[] filmTarget = new int[FILM_CELLS];
    /** Per-cell rating badge, shown at the bottom-left of the filmstrip thumbnail. */
    private final Label[] filmStars = new Label[FILM_CELLS];
    /** Per-cell color-label pip, shown at the bottom-right of the filmstrip thumbnail. */
    private final Label[] filmColor = new Label[FILM_CELLS];
    /** Shared style for the rating pip drawn over a filmstrip thumbnail. */
    private static final String STAR_BADGE_STYLE =
            "-fx-text-fill:#ffd54f; -fx-font-size:0.7em; -fx-font-weight:bold;"
                    + " -fx-background-color:rgba(0,0,0,0.55); -fx-padding:0 3 0 3;";
    private static final String COLOR_BADGE_BASE =
            "-fx-font-size:0.9em; -fx-background-color:rgba(0,0,0,0.4);"
                    + " -fx-padding:0 2 0 2; -fx-text-fill:";
    private HBox filmstrip;
    /** Keeps reel loads off the current-image loader so they never delay the current image. */
    private final ExecutorService filmLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cull-filmstrip");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    // ---- Async full-size loading ----
    /** Loads the current image; never delayed by the reel. */
    private final ExecutorService currentLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cull-current");
        t.setDaemon(true);
        return t;
    });
    /** Cache warming for neighbors and background upgrades, below the current load in priority. */
    private final ExecutorService prefetchLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cull-prefetch");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /** Source pixel count (width * height) above which an image is loaded as a bounded glance
     *  instead of at full size. */
    private static final long HUGE_SOURCE_PIXELS = 32_000_000L;
    /** Ready images for the current file and its neighbors, SoftReference-held so memory
     *  pressure can reclaim them. */
    private record Cached(Image img, boolean full) {}

    /**
     * Written by the current and prefetch workers and read on the FX thread.
     */
    private final ConcurrentHashMap<File, SoftReference<Cached>> preload = new ConcurrentHashMap<>();

    private Cached preloadGet(File f) {
        SoftReference<Cached> r = preload.get(f);
        return r != null ? r.get() : null;
    }

    private void preloadPut(File f, Image img, boolean full) {
        // Null images are never cached, so preloadGet returns null only when an entry is missing
        // or has been reclaimed.
        if (img != null) {
            preload.put(f, new SoftReference<>(new Cached(img, full)));
        }
    }

    /** Bumped on every load request; stale async results are discarded by epoch. */
    private final AtomicInteger loadEpoch = new AtomicInteger(0);
    /** The file currently displayed, and whether the displayed image is full-size.
     *  {@code null} while only the thumbnail is shown. */
    private File currentFile;
    private boolean currentFull;
    /** Epoch whose full-size decode was already requested (-1 = none). */
    private int fullResRequestedEpoch = -1;
    /** Epoch whose RAW is already decoded (or in flight on the prefetch worker) - submitted once per photo. */
    private int rawDecodeRequestedEpoch = -1;

    /** Whether any culling window is currently open. */
    public static boolean isOpen() {
        return open > 0;
    }

    public CullingView(List<FileItem> items, int startIndex) {
        this.items = items;
        // The start index is clamped into 0..size-1. For example, 50 with 10 items gives 9, and -3
        // gives 0.
        this.index = Math.max(0, Math.min(items.size() - 1, startIndex));
        buildUi();
    }

    private void buildUi() {
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        StackPane imagePane = new StackPane(imageView, clipping, playBadge);
        imagePane.setAlignment(Pos.CENTER);
        histogram.setVisible(false);       // toggled with H - off by default
        rgbHistogram.setVisible(false);    // shown only in per-channel mode
        rgbHistogram.setSeparate(true);
        clipping.setVisible(false);        // toggled with J - off by default
        // Keep both aids in step with whatever frame is on screen (load tiers and zoom upgrades).
        imageView.imageProperty().addListener((o, oldImg, newImg) -> {
            if (histogram.isVisible()) histogram.show(newImg);
            if (clipping.isVisible()) clipping.refine(newImg);
        });
        playBadge.setStyle("-fx-text-fill: white; -fx-font-size: 3.2em;"
                + " -fx-background-color: rgba(0,0,0,0.55); -fx-background-radius: 999;"
                + " -fx-padding: 0.3em 0.45em 0.3em 0.6em;");   // ▶ nudged right to look centered in the circle
        playBadge.setMouseTransparent(true);   // clicks reach the pane
        playBadge.setVisible(false);
        // A still primary click at fit zoom plays the current video.
        imagePane.setOnMouseClicked(e -> {
            // isStillSincePress tells a click from the end of a drag. Clicks while zoomed never
            // start playback, so panning cannot trigger it.
            if (e.getButton() == MouseButton.PRIMARY && e.isStillSincePress() && zoom <= 1.0) {
                playCurrentVideo();
            }
        });
        imagePane.setMinSize(0, 0);
        imagePane.setStyle("-fx-background-color: black;");
        imageView.fitWidthProperty().bind(imagePane.widthProperty());
        imageView.fitHeightProperty().bind(imagePane.heightProperty());
        Rectangle imgClip = new Rectangle();
        imgClip.widthProperty().bind(imagePane.widthProperty());
        imgClip.heightProperty().bind(imagePane.heightProperty());
        imagePane.setClip(imgClip);

        // ---- Drag-to-pan once zoomed past fit ----
        final double[] dragStart = new double[2];
        imagePane.setOnMousePressed(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                // Stores the pointer's offset from the current translation, so the grabbed point
                // stays under the cursor while dragging.
                dragStart[0] = e.getSceneX() - imageView.getTranslateX();
                dragStart[1] = e.getSceneY() - imageView.getTranslateY();
                imagePane.setCursor(Cursor.CLOSED_HAND);
                e.consume();
            }
        });
        imagePane.setOnMouseDragged(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                imageView.setTranslateX(e.getSceneX() - dragStart[0]);
                imageView.setTranslateY(e.getSceneY() - dragStart[1]);
                e.consume();
            }
        });
        // Grab cursor when zoomed; restore on release/move.
        imagePane.setOnMouseReleased(e -> imagePane.setCursor(zoom > 1.0 ? Cursor.OPEN_HAND : Cursor.DEFAULT));
        imagePane.setOnMouseMoved(e -> imagePane.setCursor(zoom > 1.0 ? Cursor.OPEN_HAND : Cursor.DEFAULT));

        filenameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 0.9em;");
        positionLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        hintsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        updateAdvanceIndicator();
        // RAW decode on the prefetch worker shows as a small spinner.
        rawBusy.setPrefSize(14, 14);
        rawBusy.setMaxSize(14, 14);
        rawBusy.setVisible(false);
        rawBusy.setMouseTransparent(true);
        aiChips.setAlignment(Pos.CENTER);
        aiChips.setMouseTransparent(true);    // informational only
        tagChips.setAlignment(Pos.CENTER);
        tagChips.setMouseTransparent(true);
        toastLabel.setVisible(false);
        toastLabel.setMouseTransparent(true);
        toastLabel.setStyle("-fx-text-fill:#8bc34a; -fx-font-size:0.8em;");
        zoomLockBadge.setStyle("-fx-text-fill:#ffb74d; -fx-font-size:0.8em;");
        zoomLockBadge.setMouseTransparent(true);
        zoomLockBadge.setVisible(zoomLocked);
        // A hidden badge stops taking layout space in the top bar.
        zoomLockBadge.managedProperty().bind(zoomLockBadge.visibleProperty());

        HBox topBar = new HBox(16, filenameLabel, positionLabel, advanceLabel, zoomLockBadge,
                tagChips, aiChips, toastLabel, rawBusy);
        topBar.setAlignment(Pos.CENTER);
        topBar.setPadding(new Insets(8, 14, 8, 14));
        topBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        hintsLabel.setWrapText(true);
        hintsLabel.setTextAlignment(TextAlignment.CENTER);
        refreshHints();  // conditional hints (AI chips hidden, video playback)
        HBox hintsBar = new HBox(hintsLabel);
        hintsBar.setAlignment(Pos.CENTER);
        hintsBar.setPadding(new Insets(6, 10, 6, 10));
        hintsBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        BorderPane root = new BorderPane();
        root.setCenter(imagePane);
        root.setTop(topBar);

        // The filmstrip: a neighbor reel beneath the image, built from the grid's cached
        // thumbnails, with hint text under it. The luminance histogram sits on the right of the
        // reel, the RGB histogram on the left.
        filmstrip = buildFilmstrip();
        sizeHistograms(0);
        StackPane.setAlignment(histogram, Pos.CENTER_RIGHT);
        StackPane.setMargin(histogram, new Insets(0, 8, 0, 0));
        StackPane.setAlignment(rgbHistogram, Pos.CENTER_LEFT);
        StackPane.setMargin(rgbHistogram, new Insets(0, 0, 0, 8));
        StackPane filmstripWrap = new StackPane(filmstrip, histogram, rgbHistogram);
        // Re-fit the histograms whenever the footer width changes.
        filmstripWrap.widthProperty().addListener((o, a, w) -> sizeHistograms(w.doubleValue()));
        // A narrow window can make the filmstrip wider than the view; clip it instead of
        // letting it widen the root pane.
        filmstrip.setMinWidth(0);
        filmstripWrap.setMinWidth(0);
        Rectangle filmClip = new Rectangle();
        filmClip.widthProperty().bind(filmstripWrap.widthProperty());
        filmClip.heightProperty().bind(filmstripWrap.heightProperty());
        filmstripWrap.setClip(filmClip);
        root.setBottom(new VBox(filmstripWrap, hintsBar));
        root.setStyle("-fx-background-color: black;");
        hintsLabel.maxWidthProperty().bind(root.widthProperty().subtract(24));

        // ---- Scroll and zoom: a mouse wheel zooms at the cursor; a trackpad gesture either
        //      zooms or scrolls, never both. Zooms are anchored at the point under the cursor. ----
        imagePane.setOnScroll(e -> {
            // Scroll events outside a started/finished pair come from a mouse wheel. Each event is
            // one 15% step, in or out by the sign of deltaY.
            if (!inTrackpadGesture) {
                // Not part of a trackpad gesture: a wheel notch zooms one step at the cursor.
                zoomAt(e.getX(), e.getY(), e.getDeltaY() > 0 ? 1.15 : 1.0 / 1.15);
                e.consume();
                return;
            }
            // Once this gesture has zoomed, its remaining scroll events are swallowed so it cannot
            // also pan or flip pages.
            if (gestureLockedToZoom) {
                e.consume();
                return;
            }
            gestureScrollMode = true;
            // Horizontal trackpad scroll flips one page per gesture, at fit or while zoom-locked.
            if ((zoom <= 1.0 || zoomLocked) && !swipeFiredThisGesture) {
                swipeAccumX += e.getDeltaX();
                swipeAccumY += e.getDeltaY();
                // Horizontal travel must reach SWIPE_PX and dominate vertical travel. Example: dx
                // -90 and dy 20 step to the next image, while dx -90 and dy 100 do nothing.
                if (Math.abs(swipeAccumX) >= SWIPE_PX && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                    goTo(swipeAccumX < 0 ? index + 1 : index - 1);
                    swipeFiredThisGesture = true;
                }
            }
            e.consume();
        });
        imagePane.setOnScrollStarted(e -> {
            inTrackpadGesture = true;
            inZoomGesture = false;
            gestureScrollMode = false;
            swipeAccumX = 0;
            swipeAccumY = 0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom = false;
            pendingZoom = 1.0;
        });
        imagePane.setOnScrollFinished(e -> {
            inTrackpadGesture = false;
            gestureScrollMode = false;
            swipeAccumX = 0;
            swipeAccumY = 0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom = false;
            pendingZoom = 1.0;
        });
        imagePane.setOnZoomStarted(e -> {
            // A zoom inside a scroll gesture leaves inZoomGesture false. Its factors are then
            // accumulated through pendingZoom instead of being applied directly.
            if (inTrackpadGesture) return;   // zoom inside a scroll gesture stays accumulated
            inZoomGesture = true;
            pendingZoom = 1.0;
        });
        imagePane.setOnZoomFinished(e -> {
            inZoomGesture = false;
            pendingZoom = 1.0;
        });
        imagePane.setOnZoom(e -> {
            // Ignore near-1 factors as noise.
            if (Math.abs(e.getZoomFactor() - 1.0) < ZOOM_NOISE) {
                e.consume();
                return;
            }
            // A scroll is winning this gesture, or a page was already flipped - stay out.
            if (gestureScrollMode || swipeFiredThisGesture) {
                pendingZoom = 1.0;
                e.consume();
                return;
            }
            double step;
            if (inZoomGesture) {
                // Inside a zoom gesture: apply each factor directly.
                step = e.getZoomFactor();
            } else {
                // Otherwise commit only once the factor accumulates past the threshold.
                pendingZoom *= e.getZoomFactor();
                // Accumulated factors commit once they deviate from 1 by at least ZOOM_COMMIT.
                // Three steps of 1.04 give about 1.082 and wait; a fourth gives about 1.125 and
                // zooms by that amount.
                if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) {
                    e.consume();
                    return;
                }
                step = pendingZoom;
                pendingZoom = 1.0;
            }
            gestureLockedToZoom = true;   // any zooming ends scrolling for the rest of this gesture
            zoomAt(e.getX(), e.getY(), step);
            e.consume();
        });
        // Discrete swipe gestures step to the next/previous image.
        imagePane.setOnSwipeLeft(e -> { goTo(index + 1); e.consume(); });
        imagePane.setOnSwipeRight(e -> { goTo(index - 1); e.consume(); });

        Scene scene = new Scene(root, 1400, 900, Color.BLACK);
        scene.setOnKeyPressed(e -> {
            // Handled before the digit check, so Shortcut+Shift+Z redoes and never reaches the
            // rating keys.
            if (e.isShortcutDown() && e.getCode() == KeyCode.Z) {
                if (e.isShiftDown()) {
                    UndoStack.get().redo();
                } else {
                    UndoStack.get().undo();
                }
                refreshMetadataOverlay();   // the flag/rating/color/tags may have changed
                e.consume();
                return;
            }
            // Shortcut+1..9 toggles the tag in slot N.
            if (e.isShortcutDown()) {
                int slot = tagSlot(e.getCode());
                if (slot > 0) {
                    quickTag(slot);
                    e.consume();
                    return;
                }
            }
            switch (e.getCode()) {
                case LEFT -> goTo(index - 1);
                case RIGHT, SPACE -> goTo(index + 1);
                case CAPS -> toggleAutoAdvance();
                case DIGIT0, NUMPAD0 -> { rate(0); maybeAdvance(e.isShiftDown()); }
                case DIGIT1, NUMPAD1 -> { rate(1); maybeAdvance(e.isShiftDown()); }
                case DIGIT2, NUMPAD2 -> { rate(2); maybeAdvance(e.isShiftDown()); }
                case DIGIT3, NUMPAD3 -> { rate(3); maybeAdvance(e.isShiftDown()); }
                case DIGIT4, NUMPAD4 -> { rate(4); maybeAdvance(e.isShiftDown()); }
                case DIGIT5, NUMPAD5 -> { rate(5); maybeAdvance(e.isShiftDown()); }
                case X -> { setFlag(RatingsStore.Flag.REJECT); maybeAdvance(e.isShiftDown()); }
                case P -> { setFlag(RatingsStore.Flag.PICK); maybeAdvance(e.isShiftDown()); }
                case U -> { clearFlag(); maybeAdvance(e.isShiftDown()); }
                case E -> toggleEyeCorrection();
                case A -> toggleAiChips();       // hide the AI chips for unbiased judging
                // H cycles the exposure overlay (Off → luminance → RGB).
                case H -> toggleHistogram();
                case J -> toggleClipping();      // clipping overlay
                case L -> toggleZoomLock();
                case F -> zoomToFace();          // step through the detected faces
                case T -> openTagsForCurrent();
                case V -> playCurrentVideo();
                // 6-9 set color labels; Alt picks the alternate color.
                case DIGIT6, NUMPAD6 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED); maybeAdvance(e.isShiftDown()); }
                case DIGIT7, NUMPAD7 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); maybeAdvance(e.isShiftDown()); }
                case DIGIT8, NUMPAD8 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN); maybeAdvance(e.isShiftDown()); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE); maybeAdvance(e.isShiftDown()); }
                // ` clears the color label.
                case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE); maybeAdvance(e.isShiftDown()); }
                case ENTER -> stage.setFullScreen(!stage.isFullScreen());
                case ESCAPE -> stage.close();
                // +/- zoom one step about the view center.
                case PLUS, EQUALS, ADD -> zoomAtCenter(1.15);
                case MINUS, SUBTRACT -> zoomAtCenter(1.0 / 1.15);
                default -> { }
            }
        });
        PanicBlank.install(scene, null);

        stage.setScene(scene);
        stage.setTitle(Messages.t("culling.title"));
        stage.setFullScreenExitHint(Messages.t("culling.fullscreen_hint"));
        stage.setOnHidden(e -> {
            // Counts down on close and stops every worker. Queued jobs are dropped, and running
            // ones are interrupted where they respond to it.
            open--;
            histogram.dispose();
            rgbHistogram.dispose();
            clipping.dispose();
            faceLoader.shutdownNow();
            filmLoader.shutdownNow();
            currentLoader.shutdownNow();
            prefetchLoader.shutdownNow();
        });
    }

    public void show() {
        // Counted before showing the window. isOpen is true for as long as any culling view is up.
        open++;
        stage.show();
        stage.setFullScreen(true);
        stage.requestFocus();
        loadCurrent();
        // Compute semantic badges across the items off-thread, then repaint the current photo's chips.
        com.sytera.cullstack.service.SemanticBadges.computeAsync(items, () ->
                javafx.application.Platform.runLater(() -> {
                    if (!items.isEmpty()) {
                        refreshAiChips(items.get(index));
                    }
                }));
    }

    private void goTo(int newIndex) {
        if (items.isEmpty() || newIndex < 0 || newIndex >= items.size()) return;
        index = newIndex;
        // Face detections and the face cycle belong to the previous photo.
        faceSpots = null;            // detections belong to the previous photo
        faceCursor = -1;
        // Reset zoom/pan to fit: each photo opens filling the window. Zoom-lock keeps the
        // zoom and pan across photos when already zoomed in.
        if (!zoomLocked || zoom <= 1.0) {
            zoom = 1.0;
            imageView.setScaleX(1.0);
            imageView.setScaleY(1.0);
            imageView.setTranslateX(0.0);
            imageView.setTranslateY(0.0);
        }
        loadCurrent();
    }

    // ---- Filmstrip ----

    /** Builds the fixed window of neighbor cells under the image. Clicking a neighbor navigates to it. */
    private HBox buildFilmstrip() {
        HBox strip = new HBox(4);
        strip.setAlignment(Pos.CENTER);
        strip.setPadding(new Insets(6, 8, 6, 8));
        strip.setStyle("-fx-background-color: rgba(0,0,0,0.85);");
        strip.setMinHeight(FILM_H + 20);
        for (int i = 0; i < FILM_CELLS; i++) {
            final int cell = i;
            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            iv.setFitWidth(FILM_H - 6);
            iv.setFitHeight(FILM_H - 6);
            iv.setSmooth(true);
            filmViews[i] = iv;
            // Rating + color-label pips, drawn over the thumb (mouse-transparent; the cell click still navigates).
            Label colorPip = new Label();
            colorPip.setMouseTransparent(true);
            StackPane.setAlignment(colorPip, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(colorPip, new Insets(0, 3, 4, 0));
            Label starPip = new Label();
            starPip.setMouseTransparent(true);
            starPip.setStyle(STAR_BADGE_STYLE);
            StackPane.setAlignment(starPip, Pos.BOTTOM_LEFT);
            StackPane.setMargin(starPip, new Insets(0, 0, 4, 3));
            filmColor[i] = colorPip;
            filmStars[i] = starPip;
            StackPane cellPane = new StackPane(iv, colorPip, starPip);
            cellPane.setMinSize(FILM_H, FILM_H);
            cellPane.setPrefSize(FILM_H, FILM_H);
            cellPane.setMaxSize(FILM_H, FILM_H);
            cellPane.setAlignment(Pos.CENTER);
            // A transparent border reserves the ring, so border colors can change
            // without the thumbnail shifting.
            cellPane.setStyle("-fx-border-color: transparent; -fx-border-width: 3;");
            cellPane.setCursor(Cursor.HAND);
            cellPane.setOnMouseClicked(e -> {
                // Read the cell's target at click time; it changes as the reel moves.
                int target = filmTarget[cell];
                // Clicks on empty cells and on the current item are ignored.
                if (target >= 0 && target < items.size() && target != index) goTo(target);
            });
            filmCells[i] = cellPane;
            filmTarget[i] = -1;
            strip.getChildren().add(cellPane);
        }
        return strip;
    }

    /** Re-targets every cell around the current item; cells without a cached thumbnail
     *  load one on the filmstrip worker. */
    private void updateFilmstrip() {
        if (filmstrip == null) return;
        for (int i = 0; i < FILM_CELLS; i++) {
            // The cells cover index - 6 .. index + 6, and cell 6 is always the current item. With
            // index 2, cells 0..3 fall before the list and are hidden.
            int itemIdx = index - FILM_NEIGHBORS + i;
            StackPane cellPane = filmCells[i];
            ImageView iv = filmViews[i];
            boolean current = (i == FILM_NEIGHBORS);
            if (itemIdx < 0 || itemIdx >= items.size()) {
                filmTarget[i] = -1;
                iv.setImage(null);
                cellPane.setStyle("");
                cellPane.setVisible(false);
                setCellBadges(i, null);
                continue;
            }
            cellPane.setVisible(true);
            filmTarget[i] = itemIdx;
            FileItem item = items.get(itemIdx);
            setCellBadges(i, item);
            iv.setOpacity(current ? 1.0 : 0.5);
            setCellBorder(cellPane, current, item);
            // The result is applied only if the cell still targets the same item.
            Image cached = cachedThumbFor(item);
            iv.setImage(cached);
            if (cached == null) {  // not in the shared thumbnail cache - load it off-FX
                final int slot = i;
                // The fetched thumbnail is applied only if the slot still targets itemIdx. Late
                // results after the reel has moved are dropped.
                filmLoader.submit(() -> {
                    Image fetched =
                            item.isLocal() && item.getLocalFile() != null
                                    ? ImageService.createThumbnail(item.getLocalFile())
                                    : ImageService.thumbnailFor(item);
                    if (fetched != null) {
                        Platform.runLater(() -> {
                            if (filmTarget[slot] == itemIdx) iv.setImage(fetched);
                        });
                    }
                });
            }
        }
    }

    /** Paints a filmstrip cell's bottom-left rating pip + bottom-right color pip from the live store. */
    private void setCellBadges(int cell, FileItem item) {
        Label star = filmStars[cell];
        Label pip = filmColor[cell];
        if (item == null) {
            star.setText("");
            pip.setText("");
            return;
        }
        RatingsStore store = RatingsStore.get();
        int r = store.getStars(item);
        star.setText(r > 0 ? "★".repeat(r) : "");
        RatingsStore.ColorLabel c = store.getColor(item);
        if (c == RatingsStore.ColorLabel.NONE) {
            pip.setText("");
        } else {
            pip.setText("●");   // filled disc
            pip.setStyle(COLOR_BADGE_BASE + c.swatchHex() + ";");
        }
    }

    /**
     * Paints the filmstrip cell border as two concentric rings: the outer ring shows the
     * current-item accent, the inner ring shows the item's flag color.
     */
    private void setCellBorder(StackPane pane, boolean current, FileItem item) {
        String ring = current ? "#0a84ff" : "transparent";           // current-item accent (outer)
        String flagColor = (item == null || item.isDirectory())
                ? "transparent"
                : switch (RatingsStore.get().getFlag(item)) {
                    case PICK -> "#43a047";    // pick -> green
                    case REJECT -> "#e53935";  // reject -> red
                    default -> "transparent";
                };
        // Two 3 px borders. The outer one sits at the edge and shows the current accent; the inner
        // one is inset by 3 px and shows the flag color.
        pane.setStyle("-fx-border-color: " + ring + ", " + flagColor
                + "; -fx-border-width: 3, 3; -fx-border-insets: 0, 3;");
    }

    /** The cached thumbnail for this item - the memory tier first, then the cache by key -
     *  never decodes. */
    private Image cachedThumbFor(FileItem item) {
        if (item.isLocal() && item.getLocalFile() != null) {
            Image t = ImageService.cachedThumbnail(item.getLocalFile());
            if (t != null) return t;
            return ImageService.cachedThumbnailByKey(com.sytera.cullstack.service.StableKey.of(item));
        }
        return ImageService.cachedThumbnailByKey(ImageService.remoteThumbKey(item));
    }

    // ---- Loading ----

    /** Shows the current item in tiers: the cached thumbnail at once, then a display-size
     *  preview, then the full-size image, all on the current loader. Every async result is
     *  gated by [loadEpoch], so a newer navigation discards older ones. Neighbors are
     *  preloaded on the prefetch worker. */
    private void loadCurrent() {
        FileItem item = items.get(index);
        refreshMetadataOverlay();
        playBadge.setVisible(item != null && item.isVideo());
        refreshExposureAids(true); // clears the old frame's aids until the new image lands
        refreshHints();            // video/photo-specific hint text
        long tOpen = System.nanoTime();

        // 1) Instant: the shared cached thumbnail, stretched over the pane.
        Image cached = cachedThumbFor(item);
        if (cached != null) {
            imageView.setImage(cached);
            speed("thumb", tOpen, item, cached);
        }
        // A null currentFile keeps face search, full-size upgrades and RAW decodes away until a
        // decoded frame of this item is on screen.
        currentFile = null;   // reset until a decoded frame lands
        currentFull = false;
        // The cached thumbnail above is set synchronously and needs no epoch. Everything after
        // this line is async and is gated by this value.
        final int epoch = loadEpoch.incrementAndGet();
        // 2) Bounds for preview/glance decodes: the scene size, clamped to 1280..2560 x 800..1600
        //    (1920x1080 before the scene has a size).
        final double boundW = Math.min(2560,
                Math.max(canvas() > 0 ? canvas() : 1920.0, 1280));
        final double boundH = Math.min(1600,
                Math.max(canvasH() > 0 ? canvasH() : 1080.0, 800));
        currentLoader.submit(() -> {
            // Jobs queue on one thread, so a request can still be waiting after several newer
            // navigations. Only the latest epoch does any work.
            if (epoch != loadEpoch.get()) return;    // superseded by a newer navigation
            File file = FileResolver.resolveForDisplay(item);
            if (file == null) return;
            Cached hit = preloadGet(file);
            if (hit != null) {
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(hit.img());
                    speed("cached", tOpen, item, hit.img());
                    currentFile = file;
                    currentFull = hit.full();
                    onFrameShown();
                });
                return;
            }
            // Oversized sources show a bounded glance; a full load is the fallback when no glance is available.
            if (isHugeSource(file)) {
                Image glance = boundedGlanceOf(file, boundW, boundH);
                boolean isGlance = glance != null;
                Image big = isGlance ? glance : loadImageOf(file);
                if (big == null) return;
                preloadPut(file, big, !isGlance);
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(big);
                    speed("huge", tOpen, item, big);
                    currentFile = file;
                    currentFull = !isGlance;          // a glance can still be upgraded on zoom
                    onFrameShown();
                });
                return;
            }
            // Fast frame first: a display-size decode for upright stills.
            Image fast = loadFastPreviewOf(file, boundW, boundH);
            if (fast != null) {
                // Publish now, before the full decode.
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(fast);
                    speed("preview", tOpen, item, fast);
                    currentFile = file;
                    currentFull = false;
                    // The full decode is already running on this worker. Marking the epoch stops a
                    // zoom onto the fast preview from queuing a second full decode through
                    // maybeRequestFullRes.
                    fullResRequestedEpoch = epoch;   // the full decode below is already on its way
                    onFrameShown();
                });
            }
            // Re-checked before the costly full decode. The fast preview may have taken long
            // enough for the user to move on.
            if (epoch != loadEpoch.get()) return;
            Image full = loadImageOf(file);
            if (full == null) return;
            preloadPut(file, full, true);
            Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                // Don't swap in the full frame if something else replaced the fast one meanwhile.
                if (fast != null && imageView.getImage() != fast) return;
                imageView.setImage(full);
                speed("full", tOpen, item, full);
                currentFile = file;
                currentFull = true;
                onFrameShown();
            });
        });
        // 3) Warm the neighbors.
        preloadNeighbour(index - 1, boundW, boundH);
        preloadNeighbour(index + 1, boundW, boundH);
        // Bound the preload: drop cleared refs, and everything if still too many.
        if (preload.size() > 8) {
            preload.entrySet().removeIf(en -> en.getValue().get() == null);
            if (preload.size() > 8) preload.clear();
        }
        updateFilmstrip();
    }

    /** Logs a cull load timing: label, source, name, size and display size. */
    private static void speed(String label, long t0, FileItem item, Image img) {
        if (!com.sytera.cullstack.util.SpeedLog.ON || item == null || img == null) return;
        com.sytera.cullstack.util.SpeedLog.cull(label, t0, item.getSource().name(),
                item.getName(), item.getSize(), img.getWidth(), img.getHeight());
    }

    private void preloadNeighbour(int at, double w, double h) {
        if (at < 0 || at >= items.size()) return;
        FileItem n = items.get(at);
        // The epoch is read after loadCurrent has incremented it, so the job belongs to the
        // navigation that scheduled it.
        final int nEpoch = loadEpoch.get();
        prefetchLoader.submit(() -> {
            if (nEpoch != loadEpoch.get()) return;         // index moved before the job ran: drop
            File nf = FileResolver.resolveForDisplay(n);
            // The file is skipped if it is unresolvable or already cached, whether as a full image
            // or a glance.
            if (nf == null || preloadGet(nf) != null) return;
            if (nEpoch != loadEpoch.get()) return;        // index moved during resolve: drop
            if (isHugeSource(nf)) {
                Image g = boundedGlanceOf(nf, w, h);
                if (g != null) preloadPut(nf, g, false);
            } else {
                // A failed load returns null, and preloadPut ignores null, so nothing is cached
                // for it.
                preloadPut(nf, loadImageOf(nf), true);
            }
        });
    }

    /** Whether a still is too big for a full load: over [HUGE_SOURCE_PIXELS], or an
     *  ImageIO-only format with an edge over 4096 px. Videos never are. */
    private static boolean isHugeSource(File f) {
        if (ImageService.isVideoByType(f)) return false;
        int[] d = ImageService.sourceDimensions(f);
        if (d == null || d[0] <= 0 || d[1] <= 0) return false;
        // The long cast keeps the product from overflowing. For example, 50000 x 50000 is 2.5
        // billion, which is past int range. Exactly 32,000,000 pixels, such as 8000 x 4000, is not
        // huge.
        if ((long) d[0] * d[1] > HUGE_SOURCE_PIXELS) return true;
        // ImageIO-only formats are huge past 4096 px on either edge even when the pixel count is
        // small. A 5000 x 3000 image counts as huge.
        return ImageService.isImageIoOnlyFormat(f) && (d[0] > 4096 || d[1] > 4096);
    }

    /** Display-size preview, only for upright stills; null for videos and rotated images. */
    private Image loadFastPreviewOf(File f, double w, double h) {
        if (ImageService.isVideoByType(f)) {
            return null;
        }
        // EXIF orientation 1 means stored upright. Any other value, including a missing tag if
        // reported differently, skips the scaled fast preview.
        return ImageService.readExifOrientation(f) == 1 ? ImageService.loadImageScaled(f, w, h) : null;
    }

    private Image loadImageOf(File f) {
        if (ImageService.isVideoByType(f))
            // A single video frame at roughly the view's width.
            return ImageService.createVideoFrame(f, (int) Math.min(2560, Math.max(
                    canvas() > 0 ? canvas() : 1920, 1280)), () -> false);
        // ImageIO-only formats decode upright, bounded to 4096 px; fall back to a plain load.
        if (ImageService.isImageIoOnlyFormat(f)) {
            Image native_ = ImageService.loadImageBoundedUprightNative(f, 4096, 4096);
            if (native_ != null) return native_;
        }
        return ImageService.loadImage(f);
    }

    /** Upright glance bounded to w x h for oversized sources. */
    private Image boundedGlanceOf(File f, double w, double h) {
        if (ImageService.isImageIoOnlyFormat(f)) {
            return ImageService.loadImageBoundedUprightNative(f, w, h);
        }
        return ImageService.loadImageBoundedUpright(f, w, h);
    }

    private double canvas() { return imageView.getScene() != null ? imageView.getScene().getWidth() : 0; }
    private double canvasH() { return imageView.getScene() != null ? imageView.getScene().getHeight() : 0; }

    /** Updates the top bar (name, position, tag and AI chips) and the current filmstrip cell. */
    private void refreshMetadataOverlay() {
        FileItem item = items.get(index);
        filenameLabel.setText(item.getName());
        positionLabel.setText(Messages.t("culling.position", index + 1, items.size()));
        if (filmstrip != null) {
            setCellBadges(FILM_NEIGHBORS, item);
            setCellBorder(filmCells[FILM_NEIGHBORS], true, item);
        }
        refreshTagChips(item);
        refreshAiChips(item);
    }

    private void refreshTagChips(FileItem item) {
        tagChips.getChildren().clear();
        if (item == null || item.isDirectory()) return;
        for (RatingsStore.Tag tag : RatingsStore.get().tagsForFile(item)) {
            Circle dot = new Circle(3.5);
            try {
                dot.setFill(Color.web(tag.color()));
            } catch (Exception e) {
                dot.setFill(Color.web("#9e9e9e"));   // unparseable tag color
            }
            Label name = new Label(tag.name());
            name.setStyle("-fx-text-fill:white; -fx-font-size:0.75em;");
            HBox chip = new HBox(5, dot, name);
            chip.setAlignment(Pos.CENTER);
            chip.setStyle("-fx-background-color:rgba(255,255,255,0.16); -fx-padding:2 8 2 7; -fx-background-radius:9;");
            tagChips.getChildren().add(chip);
        }
    }

    private void refreshAiChips(FileItem item) {
        aiChips.getChildren().clear();
        if (item == null || !item.isImage() || !AppPreferences.isAiDetectionEnabled()
                || !AppPreferences.isCullAiChipsVisible()) {
            return;
        }
        EyeStateCache.Result eyes = EyeStateCache.get(item);
        if (eyes == EyeStateCache.Result.ANY_CLOSED || eyes == EyeStateCache.Result.BOTH_CLOSED) {
            addChip("\uD83D\uDC41", "#e0a800", "culling.ai.eyes");
        }
        float nsfw = NSFWCache.get(item);
        // A negative score is never shown. The threshold is a percentage, so 70 means a score of
        // 0.7 or more.
        if (nsfw >= 0 && nsfw >= AppPreferences.getNsfwThresholdPct() / 100.0f) {
            addChip("\u26A0", "#c62828", "culling.ai.explicit");
        }
        int faces = FaceCountCache.get(item);
        if (faces > 0) {
            addChip("\uD83D\uDE42 " + faces, "#546e7a", "culling.ai.faces");
        }
        int people = PersonCountCache.get(item);
        // A people chip with the same count as the faces chip is skipped.
        if (people > 0 && people != faces) {
            addChip("\uD83E\uDDCD " + people, "#546e7a", "culling.ai.people");
        }
        // A manual override wins; otherwise ask the prompt metadata, repainting when it resolves.
        Boolean override = AiGenOverride.get(item);
        Boolean aiGen = override != null ? override
                : PromptMetadata.isLikelyAiIfKnown(item.getLocalFile(), item.getSize(), item.getLastModified(),
                        () -> Platform.runLater(() -> {
                            // The callback may come after navigation, so only the photo still on
                            // screen is repainted.
                            if (index < items.size() && items.get(index) == item) {
                                refreshAiChips(item);
                            }
                        }));
        if (Boolean.TRUE.equals(aiGen)) {
            addChip("\u2726 AI", "#9c27b0", "culling.ai.generated");
        }
        for (String phrase : SemanticBadges.badgesFor(item)) {
            addChip("\u2728 " + phrase, "#00838f", "culling.ai.phrase");
        }
    }

    /** Runs after a frame is displayed: resumes a parked face zoom, and while zoomed
     *  re-clamps the pan and schedules the delayed sharp-frame upgrade. */
    private void onFrameShown() {
        // A face press made before any frame was decoded resumes here. It resumes only if no
        // navigation happened since the press.
        if (faceWantedEpoch == loadEpoch.get()) {
            faceWantedEpoch = -1;
            zoomToFace();
        }
        if (zoom <= 1.0) return;
        clampPan();
        final int epoch = loadEpoch.get();
        // The handler is replaced and the timer restarted on every frame. Frames arriving within
        // 200 ms therefore lead to a single upgrade request, for the last epoch.
        upgradeDelay.setOnFinished(e -> {
            if (epoch != loadEpoch.get() || zoom <= 1.0) return;
            maybeRequestFullRes();
            // On this delayed path a RAW decode is considered only once the full-size frame is on
            // screen.
            if (currentFull) maybeRequestRawDecode();
        });
        upgradeDelay.playFromStart();
    }

    /** Sizes the two histograms to fit beside the centered filmstrip cell: each gets at most
     *  half of the width left over by one cell (minus a margin), capped at 2.4x / 3x [FILM_H].
     *  A non-positive width means no limit. */
    private void sizeHistograms(double filmstripW) {
        // Each side gets half of what remains after the centre cell, less a 16 px margin. A
        // non-positive width means no limit. Example: width 1000 and FILM_H 160 give 404, so the
        // luminance histogram is min(384, 404) = 384 and the RGB histogram is min(480, 404) = 404.
        double availSide = filmstripW <= 0 ? Double.MAX_VALUE : Math.max(0, (filmstripW - FILM_H) / 2 - 16);
        double w = Math.min(FILM_H * 2.4, availSide);
        double rgbW = Math.min(FILM_H * 3.0, availSide);
        histogram.setMinSize(0, FILM_H);
        histogram.setPrefSize(w, FILM_H);
        histogram.setMaxSize(w, FILM_H);
        rgbHistogram.setMinSize(0, FILM_H);
        rgbHistogram.setPrefSize(rgbW, FILM_H);
        rgbHistogram.setMaxSize(rgbW, FILM_H);
    }

    /** Keeps the scaled image inside the viewport while panned (computes from [zoom], not the
     *  scale property). No-op at/under fit zoom. */
    private void clampPan() {
        if (zoom <= 1.0 || !(imageView.getParent() instanceof Region vp)) return;
        Bounds lb = imageView.getLayoutBounds();
        imageView.setTranslateX(clampTranslate(imageView.getTranslateX(), lb.getWidth(), zoom, vp.getWidth()));
        imageView.setTranslateY(clampTranslate(imageView.getTranslateY(), lb.getHeight(), zoom, vp.getHeight()));
    }

    /** Clamps a pan translation so the scaled content never slides past the viewport edges. */
    static double clampTranslate(double translate, double contentSize, double zoom, double viewportSize) {
        // Half the overflow of the scaled content past the viewport, on each side. Example:
        // content 800, zoom 2, viewport 1000 gives max = 300, so the translate stays within ±300.
        // If the scaled content fits, max is 0 and the image is centred.
        double max = Math.max(0, (contentSize * zoom - viewportSize) / 2);
        return Math.max(-max, Math.min(max, translate));
    }

    /** Zoom for a detected face: the face fills half the viewport height, clamped to 2x..12x. */
    static double faceZoom(double faceHeightPx, double viewportHeight) {
        // Targets a face half the viewport high. A 50 px face in a 900 px viewport gives 9x, and a
        // 10 px face would give 45x but is capped at 12. The max(1, ...) guards against a zero
        // height.
        return Math.max(2.0, Math.min(12.0, 0.5 * viewportHeight / Math.max(1.0, faceHeightPx)));
    }

    // ---- Zoom-lock mode + face zoom ----

    private void toggleZoomLock() {
        zoomLocked = !zoomLocked;
        AppPreferences.setCullZoomLocked(zoomLocked);
        zoomLockBadge.setVisible(zoomLocked);
        toast(Messages.t(zoomLocked ? "culling.zoom_lock_on" : "culling.zoom_lock_off"));
    }

    /** Zoom to faces: each press advances to the next face, largest first; after the last one
     *  the photo returns to fit. The scan runs once per photo, off-FX, on the face loader. */
    private void zoomToFace() {
        FileItem item = items.isEmpty() ? null : items.get(index);
        if (item == null || item.isVideo()) return;
        if (!com.sytera.cullstack.license.FeatureGate.faceZoom()) {
            toast(Messages.t("culling.face_pro"));
            return;
        }
        if (!com.sytera.cullstack.util.AppPreferences.isAIEnabled()) {
            toast(Messages.t("ai.disabled"));
            return;
        }
        if (!com.sytera.cullstack.service.FaceDetector.isModelAvailable()) {
            toast(Messages.t("culling.face_unavailable"));
            return;
        }
        int epoch = loadEpoch.get();
        // Detections are cached per load epoch, so repeat presses on the same photo step through
        // faces without rescanning. An empty result is cached too.
        if (faceSpots != null && faceSpotsEpoch == epoch) { nextFace(); return; }
        // A scan for this photo is already in flight: presses mid-scan are no-ops.
        if (faceSearchEpoch == epoch) return;

        Image img = imageView.getImage();
        File file = currentFile;
        if (file == null || img == null) {
            // No decoded frame yet: park the press and zoom once a frame is shown.
            faceWantedEpoch = epoch;
            return;
        }

        faceSearchEpoch = epoch;
        faceLoader.submit(() -> {
            List<FaceSpot> spots = findFaces(img);
            Platform.runLater(() -> {
                // The marker is cleared only if it still names this scan's epoch. A newer photo's
                // in-flight marker is left alone.
                if (faceSearchEpoch == epoch) faceSearchEpoch = -1;
                // Results for a photo the user has left are discarded. The marker above is still
                // cleared.
                if (epoch != loadEpoch.get()) return;     // user moved on mid-scan
                faceSpots = spots;
                faceSpotsEpoch = epoch;
                faceCursor = -1;
                nextFace();
            });
        });
    }

    /** Advances the face cycle to the next face; past the last one it returns to fit. */
    private void nextFace() {
        if (faceSpots == null || faceSpots.isEmpty()) {
            toast(Messages.t("culling.face_none"));
            return;
        }
        int step = ++faceCursor;
        // Past the last face the cursor resets and zoom returns to fit, so the next press starts
        // again at the largest face.
        if (step >= faceSpots.size()) {   // every face shown: back to fit
            faceCursor = -1;
            setZoom(1.0);
            return;
        }
        FaceSpot sp = faceSpots.get(step);
        // Geometry from the displayed (fit) frame.
        if (!(imageView.getParent() instanceof Region vp)) return;
        Bounds lb = imageView.getLayoutBounds();
        // Uses layout bounds, which are the unscaled fit size. The face height in pixels is
        // therefore measured as it appears at zoom 1.
        double z = faceZoom(sp.heightFrac() * lb.getHeight(), vp.getHeight());
        setZoom(z);
        // Move the face point to the viewport center under scale z.
        imageView.setTranslateX(-z * (sp.u() - 0.5) * lb.getWidth());
        imageView.setTranslateY(-z * (sp.v() - 0.5) * lb.getHeight());
        // The face may sit near an edge, where centring it would expose background. The clamp
        // keeps the image covering the viewport.
        clampPan();
        if (faceSpots.size() > 1) {
            toast(Messages.t("culling.face_n_of", step + 1, faceSpots.size()));
        }
    }

    /** Normalized face center (u,v in 0..1 of the displayed frame) + face height relative
     *  to frame height. */
    private record FaceSpot(double u, double v, double heightFrac) {}

    /** Off-FX face scan: subsamples the image to at most ~960px on the long edge, runs the
     *  detector and returns the faces sorted largest first. */
    private static List<FaceSpot> findFaces(Image img) {
        javafx.scene.image.PixelReader pr = img.getPixelReader();
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        if (pr == null || w <= 0 || h <= 0) return List.of();
        // Ceiling division picks the sampling stride that brings the long edge to at most 960 px.
        // For example, 4000 px gives (4000 + 959) / 960 = 5, which samples 800 px. 960 px gives
        // stride 1, and 961 px gives stride 2.
        int step = Math.max(1, (Math.max(w, h) + 959) / 960);
        // Floor division keeps every sampled column, col * step, below w. So reading rowBuf[col *
        // step] never runs past the row buffer.
        int sw = w / step, sh = h / step;
        if (sw <= 0 || sh <= 0) return List.of();
        java.awt.image.BufferedImage bi =
                new java.awt.image.BufferedImage(sw, sh, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] raster = ((java.awt.image.DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        int[] rowBuf = new int[w];   // one source row at a time, never a full-res copy
        javafx.scene.image.WritablePixelFormat<java.nio.IntBuffer> argb =
                javafx.scene.image.PixelFormat.getIntArgbInstance();
        for (int row = 0; row < sh; row++) {
            pr.getPixels(0, row * step, w, 1, argb, rowBuf, 0, w);
            int base = row * sw;
            // Nearest-neighbour sampling takes every step-th pixel of every step-th row, with no
            // averaging. The detector therefore sees a downscaled but unfiltered frame.
            for (int col = 0; col < sw; col++) raster[base + col] = rowBuf[col * step];
        }
        List<FaceDetector.Face> faces = FaceDetector.detect(bi);
        // One spot per face: the eye midpoint when landmarks exist, the box center otherwise.
        List<FaceSpot> spots = new java.util.ArrayList<>();
        for (FaceDetector.Face f : faces) {
            double u = f.x() + f.w() / 2.0, v = f.y() + f.h() / 2.0;
            float[] lm = f.landmarks();
            // Landmarks count only when there are at least four values and the two eye x values do
            // not sum to zero. Otherwise the box centre is kept.
            if (lm != null && lm.length >= 4 && (lm[0] + lm[2]) > 0) {
                u = (lm[0] + lm[2]) / 2.0;
                v = (lm[1] + lm[3]) / 2.0;
            }
            // Detector coordinates are in the subsampled image, so they are divided by sw and sh.
            // The resulting spot is independent of the stride and of the displayed frame size.
            spots.add(new FaceSpot(u / sw, v / sh, (double) f.h() / sh));
        }
        // Descending by relative height, so the first F press goes to the largest face.
        spots.sort((a, b) -> Double.compare(b.heightFrac(), a.heightFrac()));
        return spots;
    }

    // ---- Exposure aids (histogram / clipping) ----

    /** Advances the exposure overlay cycle Off → luminance histogram → RGB → Off. */
    private void toggleHistogram() {
        // Modes cycle 0 → 1 → 2 → 0, meaning off, luminance, then per-channel RGB.
        int next = (AppPreferences.getCullHistogramMode() + 1) % 3;
        AppPreferences.setCullHistogramMode(next);
        toast(Messages.t(next == 0 ? "culling.histogram_off"
                : next == 1 ? "culling.histogram_on" : "culling.histogram_rgb"));
        refreshExposureAids(false);
    }

    private void toggleClipping() {
        boolean on = !AppPreferences.isCullClippingVisible();
        AppPreferences.setCullClippingVisible(on);
        toast(Messages.t(on ? "culling.clipping_on" : "culling.clipping_off"));
        refreshExposureAids(false);
    }

    /** Shows/hides the exposure overlays and (re)computes them off the current frame.
     *  {@code reset} clears them (navigation) so a stale graph never lingers on the next photo;
     *  the image listener repaints them as each frame lands. */
    private void refreshExposureAids(boolean reset) {
        FileItem it = items.isEmpty() ? null : items.get(index);
        boolean img = it != null && !it.isVideo();   // histogram/clipping are still-image aids
        int mode = AppPreferences.getCullHistogramMode();
        boolean useHist = img && mode != 0;
        boolean perChannel = img && mode == 2;
        // Per-channel mode shows the separate RGB histogram, which the main one follows.
        rgbHistogram.setVisible(perChannel);
        histogram.follow(perChannel ? rgbHistogram : null);
        boolean showClip = img && AppPreferences.isCullClippingVisible();
        histogram.setVisible(useHist);
        // On reset, null clears the graph. The image listener repaints it when the new frame
        // arrives.
        histogram.show(useHist && !reset ? imageView.getImage() : null);
        clipping.setVisible(showClip);
        clipping.show(showClip && !reset ? imageView.getImage() : null);
    }

    /** The footer hints line: the base key cheat-sheet plus a note when the AI chips are hidden
     *  and a play hint for videos. */
    private void refreshHints() {
        String s = Messages.t("culling.hints");
        if (!AppPreferences.isCullAiChipsVisible()) {
            s += "      " + Messages.t("culling.ai.chips_hidden_hint");
        }
        // Bounds are checked before reading the current item, so the empty-list and out-of-range
        // cases show only the base hints.
        if (!items.isEmpty() && index >= 0 && index < items.size()
                && items.get(index) != null && items.get(index).isVideo()) {
            s += "      " + Messages.t("culling.play_video_hint");
        }
        hintsLabel.setText(s);
    }

    // ---- Tags ----

    /** Digit key 1..9 → tag slot 1..9, else 0. */
    private static int tagSlot(KeyCode code) {
        return switch (code) {
            case DIGIT1, NUMPAD1 -> 1;
            case DIGIT2, NUMPAD2 -> 2;
            case DIGIT3, NUMPAD3 -> 3;
            case DIGIT4, NUMPAD4 -> 4;
            case DIGIT5, NUMPAD5 -> 5;
            case DIGIT6, NUMPAD6 -> 6;
            case DIGIT7, NUMPAD7 -> 7;
            case DIGIT8, NUMPAD8 -> 8;
            case DIGIT9, NUMPAD9 -> 9;
            default -> 0;
        };
    }

    /** Toggles the n-th tag on the current photo as one undo step, without advancing. */
    private void quickTag(int slot) {
        if (items.isEmpty()) return;
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        if (!com.sytera.cullstack.license.FeatureGate.tags()) {
            toast(Messages.t("culling.tag.locked"));
            return;
        }
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        List<com.sytera.cullstack.service.RatingsStore.Tag> tags = store.allTags();
        // Slots are 1-based. With three tags, slot 4 reports an empty slot.
        if (slot > tags.size()) {
            toast(Messages.t("culling.tag.empty_slot", slot));
            return;
        }
        com.sytera.cullstack.service.RatingsStore.Tag tag = tags.get(slot - 1);
        // Whether the tag was present is fixed when the command is built. Redo and undo always
        // flip between those two states.
        boolean had = store.tagsForFile(it).stream().anyMatch(t -> t.id() == tag.id());
        UndoStack.get().push(new UndoStack.Command(
                () -> { if (had) store.removeTagFromFile(it, tag.id()); else store.addTagToFile(it, tag.id()); },
                () -> { if (had) store.addTagToFile(it, tag.id()); else store.removeTagFromFile(it, tag.id()); },
                (had ? "Untag " : "Tag ") + it.getName() + " " + tag.name()));
        toast(Messages.t(had ? "culling.tag.removed" : "culling.tag.added", tag.name()));
        refreshMetadataOverlay();
    }

    /** Sets the video player. The handler receives the item and a callback that brings this
     *  window back to the front. */
    public void setVideoPlayer(BiConsumer<FileItem, Runnable> handler) {
        this.videoPlayer = handler;
    }

    /** Plays the current item through the video player. Only videos. */
    private void playCurrentVideo() {
        if (videoPlayer == null || items.isEmpty() || index < 0 || index >= items.size()) return;
        FileItem it = items.get(index);
        if (it == null || !it.isVideo()) return;
        videoPlayer.accept(it, () -> {
            // Bring this window back, but only while it is still showing.
            if (!stage.isShowing()) return;
            stage.toFront();
            stage.requestFocus();
        });
    }

    /** Sets the handler that opens the tags dialog for one photo. */
    public void setTagsHandler(Consumer<List<FileItem>> handler) {
        this.tagsHandler = handler;
    }

    private void openTagsForCurrent() {
        if (tagsHandler == null || items.isEmpty()) return;
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        tagsHandler.accept(List.of(it));   // tagging never advances
        refreshMetadataOverlay();
    }

    // ---- Eye-correction ----

    /** Corrects the closed-eye verdict for this photo: an active override is cleared,
     *  otherwise the verdict is flipped (closed → open, open → closed). One undo step. */
    private void toggleEyeCorrection() {
        if (items.isEmpty()) return;
        FileItem it = items.get(index);
        if (it == null || !it.isImage()) return;
        com.sytera.cullstack.service.EyeStateCache.Result prev =
                com.sytera.cullstack.service.EyeStateCache.get(it);
        boolean hadOverride = com.sytera.cullstack.service.EyeStateCache.isOverridden(it);
        final com.sytera.cullstack.service.EyeStateCache.Result next;
        final String toast;
        // Passing null removes the override rather than setting a verdict.
        if (hadOverride) {
            next = null;
            toast = "culling.correct.cleared";
        } else {
            boolean closed = prev == com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED
                    || prev == com.sytera.cullstack.service.EyeStateCache.Result.BOTH_CLOSED;
            next = closed ? com.sytera.cullstack.service.EyeStateCache.Result.ALL_OPEN
                    : com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED;
            toast = closed ? "culling.correct.eyes_open" : "culling.correct.eyes_closed";
        }
        // With an override active, undo restores the previous effective result. Without one, undo
        // clears the new override by passing null.
        final com.sytera.cullstack.service.EyeStateCache.Result undoTo = hadOverride ? prev : null;
        UndoStack.get().push(new UndoStack.Command(
                () -> com.sytera.cullstack.service.EyeStateCache.override(it, next),
                () -> com.sytera.cullstack.service.EyeStateCache.override(it, undoTo),
                "Correct closed-eye detection on " + it.getName()));
        toast(Messages.t(toast));
        refreshMetadataOverlay();
    }

    // ---- Toast ----

    private void toast(String message) {
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        // The older timer is stopped so it cannot hide the newer message early.
        if (toastTimer != null) {
            toastTimer.stop();
        }
        toastTimer = new PauseTransition(Duration.seconds(1.6));
        toastTimer.setOnFinished(e -> toastLabel.setVisible(false));
        toastTimer.play();
    }

    // ---- Actions ----

    private void addChip(String text, String bg, String tooltipKey) {
        Label chip = new Label(text);
        chip.setStyle("-fx-background-color:" + bg
                + "; -fx-text-fill:white; -fx-font-size:0.75em; -fx-padding:1 6 1 6;"
                + " -fx-background-radius:8;");
        Tooltip.install(chip, new Tooltip(Messages.t(tooltipKey)));
        aiChips.getChildren().add(chip);
    }

    /** Shows or hides the AI chips (persisted). */
    private void toggleAiChips() {
        boolean on = !AppPreferences.isCullAiChipsVisible();
        AppPreferences.setCullAiChipsVisible(on);
        toast(Messages.t(on ? "culling.ai.chips_on" : "culling.ai.chips_off"));
        refreshAiChips(items.isEmpty() ? null : items.get(index)); // rebuild chips now
        refreshHints();                                            // hidden-chips hint
    }

    private void rate(int rating) {
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        int prev = store.getStars(it);
        // Re-pressing the current rating does nothing and pushes no undo step. The same holds for
        // an unchanged flag or color.
        if (prev == rating) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setStars(it, rating),
                () -> store.setStars(it, prev),
                "Rate " + it.getName() + " to " + rating + "★"));
        refreshMetadataOverlay();
    }

    private void maybeAdvance(boolean shiftHeld) {
        // Advancing stops at the last item. It never wraps.
        if (autoAdvance && !shiftHeld && index < items.size() - 1) {
            goTo(index + 1);
        }
    }

    private void toggleAutoAdvance() {
        autoAdvance = !autoAdvance;
        updateAdvanceIndicator();
    }

    private void updateAdvanceIndicator() {
        advanceLabel.setText("»");
        advanceLabel.setStyle("-fx-font-size: 1.1em; -fx-font-weight: bold; -fx-text-fill: "
                + (autoAdvance ? "#43a047" : "#555") + ";");
    }

    private void setFlag(com.sytera.cullstack.service.RatingsStore.Flag flag) {
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        com.sytera.cullstack.service.RatingsStore.Flag prev = store.getFlag(it);
        if (prev == flag) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(it, flag),
                () -> store.setFlag(it, prev),
                "Flag " + it.getName()));
        refreshMetadataOverlay();
    }

    private void clearFlag() {
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        com.sytera.cullstack.service.RatingsStore.Flag prev = store.getFlag(it);
        if (prev == com.sytera.cullstack.service.RatingsStore.Flag.NONE) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(it, com.sytera.cullstack.service.RatingsStore.Flag.NONE),
                () -> store.setFlag(it, prev),
                "Clear flag on " + it.getName()));
        refreshMetadataOverlay();
    }

    /** Sets the color label; a repeat of the current color does nothing. */
    private void setColor(RatingsStore.ColorLabel color) {
        FileItem it = items.get(index);
        if (it == null || it.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        RatingsStore.ColorLabel prev = store.getColor(it);
        if (prev == color) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setColor(it, color),
                () -> store.setColor(it, prev),
                (color == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + color + " on ")
                        + it.getName()));
        refreshMetadataOverlay();
    }

    /** Zooms by [factor] (clamped to 0.2..20) anchored at viewport point (x,y): re-offsets the
     *  translation so the image point under the anchor stays under it after scaling. */
    private void zoomAt(double x, double y, double factor) {
        double oldZoom = zoom;
        // Zoom is clamped to 0.2..20. A factor that hits the clamp at the current zoom gives z ==
        // oldZoom, and nothing happens.
        double z = Math.max(0.2, Math.min(20.0, zoom * factor));
        if (z == oldZoom) return;
        // At or below fit, setZoom zeroes the translation, so the image recentres instead of
        // keeping an anchor.
        if (z <= 1.0) {   // at or under fit: setZoom recenters
            setZoom(z);
            return;
        }
        Bounds lb = imageView.getLayoutBounds();
        // The anchor is measured from the node centre because scaling pivots there. x - cx is the
        // cursor offset from that pivot.
        double cx = imageView.getLayoutX() + lb.getMinX() + lb.getWidth() / 2;
        double cy = imageView.getLayoutY() + lb.getMinY() + lb.getHeight() / 2;
        double ratio = z / oldZoom;
        // Both translations are computed from the pre-zoom translate and ratio, before setZoom
        // changes the scale.
        double tx = anchoredTranslate(x - cx, imageView.getTranslateX(), ratio);
        double ty = anchoredTranslate(y - cy, imageView.getTranslateY(), ratio);
        setZoom(z);
        imageView.setTranslateX(tx);
        imageView.setTranslateY(ty);
    }

    /** Keyboard zoom (+/−): zooms about the view center, or unanchored if the parent
     *  isn't a Region. */
    private void zoomAtCenter(double factor) {
        if (imageView.getParent() instanceof Region vp) {
            zoomAt(vp.getWidth() / 2, vp.getHeight() / 2, factor);
        } else {
            // Without a Region parent there is no centre to anchor on. Zoom is clamped to the same
            // 0.2..20 range.
            setZoom(Math.max(0.2, Math.min(20.0, zoom * factor)));
        }
    }

    /** Translation that keeps the content point under the anchor fixed after scaling by
     *  ratio: the anchor minus the ratio * (anchor minus current). */
    static double anchoredTranslate(double anchor, double translate, double ratio) {
        // Worked example: anchor 100 px right of centre, translate 0, ratio 2. The content point
        // under the anchor moves to 200, and the result of -100 pulls it back under the anchor.
        return anchor - ratio * (anchor - translate);
    }

    private void setZoom(double z) {
        zoom = z;
        imageView.setScaleX(zoom);
        imageView.setScaleY(zoom);
        // At or under fit, the pan is dropped so the image sits centred. Above fit, the sharper
        // frame is requested.
        if (zoom <= 1.0) {
            imageView.setTranslateX(0);
            imageView.setTranslateY(0);
        } else {
            maybeRequestFullRes();   // zoomed in: upgrade to full size / decode the RAW
            maybeRequestRawDecode();
        }
    }

    /** When [RawDecoder.shouldDecode] says the shown frame is not good enough for the current
     *  file, decodes the full RAW on the prefetch worker and swaps it in if the same frame is
     *  still shown. A poor preview also gets the grid thumbnail refreshed from the decode.
     *  Requested at most once per photo. */
    private void maybeRequestRawDecode() {
        if (currentFile == null) return;
        Image shown = imageView.getImage();
        if (!com.sytera.cullstack.service.RawDecoder.shouldDecode(
                currentFile, shown == null ? 0 : (int) shown.getWidth(),
                shown == null ? 0 : (int) shown.getHeight())) {
            return;
        }
        final int epoch = loadEpoch.get();
        // Once per photo. A second zoom on the same epoch will not queue another RAW decode.
        if (rawDecodeRequestedEpoch == epoch) return;
        rawDecodeRequestedEpoch = epoch;
        File f = currentFile;
        // Captured so the swap below happens only if this exact frame is still shown.
        Image cur = imageView.getImage();   // the preview we may be replacing
        rawBusy.setVisible(true);
        prefetchLoader.submit(() -> {
            java.awt.image.BufferedImage bi = null;
            try {
                if (epoch != loadEpoch.get()) return;
                bi = com.sytera.cullstack.service.RawDecoder.decodeFull(f);
                // Refresh the grid thumbnail from the decode when the shown preview is poor.
                if (bi != null && cur != null && com.sytera.cullstack.service.RawDecoder.previewIsPoor(
                        f, (int) cur.getWidth(), (int) cur.getHeight())) {
                    com.sytera.cullstack.service.ImageService.refreshThumbnailFrom(f, bi);
                }
                if (bi == null || epoch != loadEpoch.get()) return;   // not decodable or superseded
                final javafx.scene.image.WritableImage fx = SwingFXUtils.toFXImage(bi, null);
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    Image now = imageView.getImage();
                    // Frame changed meanwhile: swap only if the new frame still falls short of the RAW.
                    if (now != cur && (now == null || !com.sytera.cullstack.service.RawDecoder.shouldDecode(
                            f, (int) now.getWidth(), (int) now.getHeight()))) return;
                    imageView.setImage(fx);
                });
            } finally {
                Platform.runLater(() -> rawBusy.setVisible(false));
            }
        });
    }

    /** If the displayed image isn't full-size yet, loads it in the background and swaps it in.
     *  Requested at most once per photo. */
    private void maybeRequestFullRes() {
        if (currentFull || currentFile == null) return;
        final int epoch = loadEpoch.get();
        // Shares the marker with the fast-preview path in loadCurrent. A full decode already on
        // the way counts as requested.
        if (fullResRequestedEpoch == epoch) return;       // one background decode per photo
        fullResRequestedEpoch = epoch;
        final File f = currentFile;
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            Image full = loadImageOf(f);
            if (full == null) return;
            preloadPut(f, full, true);
            Platform.runLater(() -> {
                // Only the epoch is checked here. The full frame replaces whatever is shown for
                // this photo.
                if (epoch != loadEpoch.get()) return;   // user moved on
                imageView.setImage(full);
                currentFull = true;
            });
        });
    }
}
