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
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FullImageViewer {

  private static final Logger log = LoggerFactory.getLogger(FullImageViewer.class);

  private static final double MIN_ZOOM  = 1.0;
  private static final double MAX_ZOOM  = 8.0;
  /**
   * Each wheel notch or key press multiplies the zoom by this. 1.12^18 is about 7.69, so the 19th
   * step in a row clamps at MAX_ZOOM.
   */
  private static final double ZOOM_STEP = 1.12;

  private final Stage    stage;
  private final Runnable onCloseRequest;

  private BorderPane contentRoot;

  private final ImageView            imageView = new ImageView();
  private final ProgressIndicator    spinner   = new ProgressIndicator();
  private final javafx.animation.PauseTransition spinnerDelay
      = new javafx.animation.PauseTransition(javafx.util.Duration.millis(250));
  private final Pane                 canvas;
  private final Label                infoLabel;
  private       Label                slideshowBadge;
  private       Timeline              slideshowTimer;

  private final java.util.List<FileItem> items;
  /**
   * A one-element array. Every read and write goes through currentIndex[0].
   */
  private final int[]              currentIndex;
  private final ExecutorService       executor;
  private final BiConsumer<FileItem, Runnable> onDelete;
  private final Consumer<FileItem>    onCopy;
  private final Consumer<FileItem>    onCopyTo;
  private final Consumer<FileItem>    onMove;
  private final Consumer<FileItem>    onDuplicate;

  /** Handoff used when navigation lands on a video. */
  private java.util.function.BiConsumer<java.util.List<FileItem>, Integer> mediaNavigator;

  /** Optional hook invoked on the FX thread after an edit is applied. */
  private Runnable onEdit;

  public void setMediaNavigator(
      java.util.function.BiConsumer<java.util.List<FileItem>, Integer> nav) {
    this.mediaNavigator = nav;
  }

  public void setOnEdit(Runnable onEdit) {
    this.onEdit = onEdit;
  }

  /** Factory for the background-activity status entry shown while an edit runs. */
  private java.util.function.Function<String, BackgroundActivity> activityFactory;

  public void setActivityFactory(
      java.util.function.Function<String, BackgroundActivity> f) {
    this.activityFactory = f;
  }

  // Counter incremented on every loadImage(). Background loaders compare
  // their own snapshot to the current value to discard stale results.
  private final java.util.concurrent.atomic.AtomicInteger loadEpoch
      = new java.util.concurrent.atomic.AtomicInteger(0);

  // ── Zoom / pan ────────────────────────────────────────────────────────────

  private double zoom  = 1.0;
  private double baseW = 0, baseH = 0;
  private double imgX  = 0, imgY  = 0;

  // Full-resolution decode of the current image, done in the background
  // (see ensureFullResolution).
  private File     pendingFullFile;    // null when no full decode is needed
  private Image    pendingFullPreview; // preview instance to swap out, identity-checked
  private int      pendingFullEpoch = -1;
  private boolean  fullRequested;

  // Mouse drag tracking, in canvas coordinates
  private double dragStartX, dragStartY;
  private double dragStartImgX, dragStartImgY;

  // ── Trackpad gesture state ────────────────────────────────────────────────

  private boolean inTrackpadGesture = false;  // between ScrollStarted / Finished
  private boolean inZoomGesture     = false;  // between ZoomStarted  / Finished
  private boolean gestureScrollMode = false;  // true once this gesture has panned or swiped
  private double  swipeAccumX       = 0;
  private double  swipeAccumY       = 0;
  private boolean swipeFiredThisGesture = false; // one navigation per gesture
  // Set once a gesture has zoomed; its remaining scroll events are ignored.
  private boolean gestureLockedToZoom = false;
  // Zoom factor accumulated inside a scroll gesture until it reaches ZOOM_COMMIT.
  private double  pendingZoom       = 1.0;
  /**
   * Horizontal scroll travel, in delta units, needed before an unzoomed trackpad gesture changes
   * image.
   */
  private static final double SWIPE_PX  = 80;
  // Per-event noise floor for pinch factors, and the accumulated-ratio commit threshold.
  private static final double ZOOM_NOISE  = 0.005;
  private static final double ZOOM_COMMIT = 0.1;

  // ── Crop mode state ──────────────────────────────────────────────────────

  private boolean         cropActive        = false;
  private Pane            cropOverlay;
  private javafx.scene.shape.Rectangle cropRect;
  private javafx.scene.shape.Rectangle cropDimTop, cropDimBottom, cropDimLeft, cropDimRight;
  private javafx.scene.shape.Line      cropH1, cropH2, cropV1, cropV2;
  private javafx.scene.shape.Rectangle[] cropHandles = new javafx.scene.shape.Rectangle[8];
  private final java.util.List<Button> editButtons = new java.util.ArrayList<>();
  private HBox            cropToolbar;
  private HBox            normalControls;
  private VBox            bottomBar;

  private Label           cropDimsLabel;

  // Auto-hide state for the bottom bar: it fades out after a period without
  // mouse movement, but never while the pointer is over it or while crop
  // mode is active.
  private javafx.animation.PauseTransition barIdleTimer;
  private javafx.animation.FadeTransition  barFade;
  private boolean barHovered;
  private ComboBox<CropPreset> cropAspectBox;
  private double          cropDragStartX, cropDragStartY;
  private double          cropDragStartRectX, cropDragStartRectY, cropDragStartRectW, cropDragStartRectH;
  private static final double HANDLE_SIZE = 10;

  /**
   * ratio encodes the kind of preset. 0 means free or header, -1 means original, and a positive
   * value is a fixed width/height ratio. outW and outH are nonzero only for fixed(). presetKey and
   * ratioFor depend on this encoding.
   */
  public record CropPreset(String label, double ratio, int outW, int outH, boolean header) {
    /** Section title — rendered italic/grey and not selectable. */
    public static CropPreset header(String label) {
      return new CropPreset(label, 0, 0, 0, true);
    }
    /** Freeform crop area. */
    public static CropPreset free() {
      return new CropPreset(Messages.t("crop.preset.free"), 0, 0, 0, false);
    }
    /** The image's original aspect ratio — the crop rectangle is locked to the image's own shape. */
    public static CropPreset original() {
      return new CropPreset(Messages.t("crop.preset.original"), -1, 0, 0, false);
    }
    /** Fixed and constrained aspect ratio, no predefined pixel size. */
    public static CropPreset ratio(String label, double ratio) {
      return new CropPreset(label, ratio, 0, 0, false);
    }
    /** Fixed and constrained aspect ratio and also the output dimensions (for resizing). */
    public static CropPreset fixed(String label, int w, int h) {
      // Example: 1290 × 2796 gives a ratio of about 0.461 and requests that exact output size.
      return new CropPreset(label, (double) w / h, w, h, false);
    }
  }

  /**
   * The built-in preset list: free and original, aspect ratios, then named
   * presets with pixel dimensions (see {@link CropPreset#fixed}), divided
   * into labeled sections by headers.
   */
  static java.util.List<CropPreset> builtinPresets() {
    return java.util.List.of(
        CropPreset.header(Messages.t("crop.preset.section.ratios")),
        CropPreset.free(),
        CropPreset.original(),
        CropPreset.ratio("1 : 1",  1.0),
        CropPreset.ratio("3 : 2",  3.0 / 2),
        CropPreset.ratio("2 : 3",  2.0 / 3),
        CropPreset.ratio("4 : 3",  4.0 / 3),
        CropPreset.ratio("3 : 4",  3.0 / 4),
        CropPreset.ratio("5 : 4",  5.0 / 4),
        CropPreset.ratio("4 : 5",  4.0 / 5),
        CropPreset.ratio("16 : 9", 16.0 / 9),
        CropPreset.ratio("9 : 16",  9.0 / 16),

        CropPreset.header(Messages.t("crop.preset.section.devices")),
        CropPreset.fixed("iPhone Wallpaper Pro Max", 1290, 2796),
        CropPreset.fixed("iPhone Wallpaper",         1170, 2532),
        CropPreset.fixed("iPhone Wallpaper SE",        750, 1334),
        CropPreset.fixed("iPad Pro 13\" Wallpaper",   2064, 2752),
        CropPreset.fixed("iPad Pro 11\" Wallpaper",   1668, 2388),
        CropPreset.fixed("Apple Watch Ultra",            410,  502),
        CropPreset.fixed("Galaxy S Ultra Wallpaper",  1440, 3120),
        CropPreset.fixed("Galaxy S Wallpaper",        1080, 2340),
        CropPreset.fixed("Galaxy Z Fold Wallpaper",   2176, 1812),
        CropPreset.fixed("Galaxy Z Flip Wallpaper",   1080, 2640),
        CropPreset.fixed("Galaxy Tab S Ultra",        1848, 2960),
        CropPreset.fixed("Galaxy Tab S",              1600, 2560),

        CropPreset.header(Messages.t("crop.preset.section.resolution")),
        CropPreset.fixed("HD (1280 × 720)",    1280,   720),
        CropPreset.fixed("Full HD (1920 × 1080)", 1920, 1080),
        CropPreset.fixed("2K (2560 × 1440)",   2560, 1440),
        CropPreset.fixed("4K (3840 × 2160)",   3840, 2160),
        CropPreset.fixed("8K (7680 × 4320)",   7680, 4320),

        CropPreset.header(Messages.t("crop.preset.section.social")),
        CropPreset.fixed("Facebook Cover",       851, 315),
        CropPreset.fixed("Facebook Post",       1200, 630),
        CropPreset.fixed("Instagram Square",    1080, 1080),
        CropPreset.fixed("Instagram Portrait",  1080, 1350),
        CropPreset.fixed("Instagram Story / Reel", 1080, 1920),
        CropPreset.fixed("TikTok",              1080, 1920),
        CropPreset.fixed("YouTube Thumbnail",   1280,  720),
        CropPreset.fixed("YouTube Banner",      2560, 1440),
        CropPreset.fixed("X / Twitter Header",  1500,  500),
        CropPreset.fixed("X / Twitter Post",    1200,  675),
        CropPreset.fixed("LinkedIn Banner",     1584,  396),
        CropPreset.fixed("LinkedIn Post",       1200,  627),
        CropPreset.fixed("Pinterest Pin",       1000, 1500),

        CropPreset.header(Messages.t("crop.preset.section.print")),
        CropPreset.ratio("4 × 6 in",              4.0 / 6),
        CropPreset.ratio("6 × 4 in",              6.0 / 4),
        CropPreset.ratio("5 × 7 in",              5.0 / 7),
        CropPreset.ratio("7 × 5 in",              7.0 / 5),
        CropPreset.ratio("5 × 10 in",             5.0 / 10),
        CropPreset.ratio("10 × 5 in",            10.0 / 5),
        CropPreset.ratio("8 × 10 in",             8.0 / 10),
        CropPreset.ratio("10 × 8 in",            10.0 / 8),
        CropPreset.ratio("A4  210 × 297 mm",      210.0 / 297),
        CropPreset.ratio("A4  297 × 210 mm",      297.0 / 210),
        CropPreset.ratio("Letter  8.5 × 11 in",   8.5  / 11),
        CropPreset.ratio("Letter  11 × 8.5 in",   11.0 / 8.5));
  }

  /**
   * The dropdown's current contents: the built-ins followed by
   * {@link com.sytera.cullstack.util.AppPreferences#getCropCustomPresets
   * user-defined presets}, under their own section header.
   */
  private static java.util.List<CropPreset> currentPresets() {
    java.util.List<CropPreset> all = new java.util.ArrayList<>(builtinPresets());
    java.util.List<String[]> custom
        = com.sytera.cullstack.util.AppPreferences.getCropCustomPresets();
    if (!custom.isEmpty()) {
      // The custom section header appears whenever at least one entry is stored, even if every
      // entry turns out malformed.
      all.add(CropPreset.header(Messages.t("crop.preset.section.custom")));
      for (String[] p : custom) {
        // Entries are label, width and height as strings. A non-numeric size skips only that
        // entry.
        try {
          all.add(CropPreset.fixed(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])));
        } catch (NumberFormatException ignored) {
          // Skip malformed entries rather than breaking the whole menu.
        }
      }
    }
    return all;
  }

  // ── Constructor ───────────────────────────────────────────────────────────

  public FullImageViewer(java.util.List<FileItem> items,
                         int    index,
                         Stage  stage,
                         Runnable onCloseRequest,
                         ExecutorService   executor,
                         BiConsumer<FileItem, Runnable> onDelete,
                         Consumer<FileItem>  onCopy,
                         Consumer<FileItem>  onCopyTo,
                         Consumer<FileItem>  onMove,
                         Consumer<FileItem>  onDuplicate) {
    this.items      = items;
    this.currentIndex = new int[]{index};
    this.stage      = stage;
    this.onCloseRequest = onCloseRequest;
    this.executor   = executor;
    this.onDelete   = onDelete;
    this.onCopy     = onCopy;
    this.onCopyTo   = onCopyTo;
    this.onMove     = onMove;
    this.onDuplicate = onDuplicate;

    stage.setTitle(Messages.t("viewer.image.title"));

    // ── Image canvas ─────────────────────────────────────────────────────

    imageView.setPreserveRatio(true);
    imageView.setSmooth(true);

    canvas = new Pane(imageView);
    canvas.setStyle("-fx-background-color: black;");
    javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
    clip.widthProperty().bind(canvas.widthProperty());
    clip.heightProperty().bind(canvas.heightProperty());
    // The clip is bound to the canvas size, so a zoomed image placed at negative offsets does not
    // paint outside the canvas.
    canvas.setClip(clip);

    canvas.widthProperty().addListener((o, ov, nv)  -> onCanvasResized());
    canvas.heightProperty().addListener((o, ov, nv) -> onCanvasResized());

    // ── Toolbar buttons ──────────────────────────────────────────────────

    Button prevBtn = barBtn("⏮", Messages.t("viewer.image.prev_tooltip"));
    Button nextBtn = barBtn("⏭", Messages.t("viewer.image.next_tooltip"));
    prevBtn.setOnAction(e -> navigate(-1));
    nextBtn.setOnAction(e -> navigate(1));

    Button rotLBtn = barBtn("↺", Messages.t("viewer.image.rotate_left_tooltip"));
    Button rotRBtn = barBtn("↻", Messages.t("viewer.image.rotate_right_tooltip"));
    Button cropBtn = barBtn("▣", Messages.t("viewer.image.crop_tooltip"));
    rotLBtn.setOnAction(e -> rotateCurrent(-90));
    rotRBtn.setOnAction(e -> rotateCurrent(90));
    cropBtn.setOnAction(e -> enterCropMode());
    editButtons.addAll(java.util.List.of(rotLBtn, rotRBtn, cropBtn));

    Button fsBtn    = barBtn("⛶", Messages.t("viewer.video.fullscreen_tooltip"));
    Button closeBtn = barBtn("✕", Messages.t("viewer.video.close_tooltip"));
    fsBtn.setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));
    closeBtn.setOnAction(e -> onCloseRequest.run());

    // ── Info label ───────────────────────────────────────────────────────

    infoLabel = new Label();
    infoLabel.getStyleClass().add("image-info-label");
    infoLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em;");

    // ── Normal-mode bottom controls ──────────────────────────────────────

    Region arrowGap = new Region();
    arrowGap.setMinWidth(30); arrowGap.setPrefWidth(30); arrowGap.setMaxWidth(30);

    Region spacerL = new Region();
    HBox.setHgrow(spacerL, Priority.ALWAYS);

    HBox navGroup    = new HBox(4, prevBtn, arrowGap, nextBtn);
    HBox editGroup   = new HBox(4, rotLBtn, rotRBtn, cropBtn);
    HBox windowGroup = new HBox(4, fsBtn, closeBtn);

    navGroup.setAlignment(Pos.CENTER_LEFT);
    editGroup.setAlignment(Pos.CENTER_RIGHT);
    windowGroup.setAlignment(Pos.CENTER_RIGHT);

    normalControls = new HBox(16,
        navGroup, spacerL,
        editGroup,
        new Separator(Orientation.VERTICAL),
        windowGroup);
    normalControls.setAlignment(Pos.CENTER_LEFT);
    normalControls.setPadding(Insets.EMPTY);

    // ── Crop toolbar (shown when cropping) ───────────────────────────────────

    cropToolbar = buildCropToolbar();
    cropToolbar.setVisible(false);
    cropToolbar.setManaged(false);

    // ── Crop overlay canvas ──────────────────────────────────────────────────

    cropOverlay = buildCropOverlay();
    cropOverlay.setVisible(false);
    cropOverlay.setManaged(false);
    canvas.getChildren().add(cropOverlay);

    // ── Slideshow badge ──────────────────────────────────────────────────

    slideshowBadge = new Label();
    slideshowBadge.setMouseTransparent(true);
    slideshowBadge.setVisible(false);
    slideshowBadge.setManaged(false);
    slideshowBadge.setStyle(
        "-fx-background-color: rgba(0,0,0,0.65);"
      + "-fx-text-fill: white;"
      + "-fx-padding: 4 10 4 10;"
      + "-fx-background-radius: 14;"
      + "-fx-font-size: 0.85em;"
      + "-fx-font-weight: bold;");
    slideshowBadge.setTranslateX(12);
    slideshowBadge.setTranslateY(12);
    canvas.getChildren().add(slideshowBadge);

    // ── Bottom bar (both states stack here) ──────────────────────────────────

    VBox bottom = new VBox(4, normalControls, cropToolbar, infoLabel);
    bottom.setAlignment(Pos.CENTER);
    bottom.setStyle("-fx-background-color: rgba(0,0,0,0.62);");
    bottom.setPadding(new Insets(6, 12, 8, 12));
    this.bottomBar = bottom;

    // Loading spinner, revealed only after a short delay.
    spinner.setMaxSize(64, 64);
    spinner.setVisible(false);
    spinner.setMouseTransparent(true);
    spinnerDelay.setOnFinished(e -> spinner.setVisible(true));

    BorderPane root = new BorderPane();
    root.setCenter(new StackPane(canvas, spinner));
    root.setBottom(bottom);
    this.contentRoot = root;

    root.setFocusTraversable(true);
    setupBarAutoHide(root);

    // ── Keyboard ─────────────────────────────────────────────────────────

    root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
      switch (e.getCode()) {
        // With the shortcut modifier held, the arrows rotate instead of navigating.
        case LEFT  -> { if (cropActive) return; if (e.isShortcutDown()) rotateCurrent(-90); else navigate(-1); e.consume(); }
        case RIGHT -> { if (cropActive) return; if (e.isShortcutDown()) rotateCurrent(90); else navigate(1); e.consume(); }
        case DELETE, BACK_SPACE -> { if (current() != null) confirmDelete(); e.consume(); }
        // Ratings, flags and color labels — see RatingsStore.
        case DIGIT0, NUMPAD0 -> { setStars(0); e.consume(); }
        case DIGIT1, NUMPAD1 -> { setStars(1); e.consume(); }
        case DIGIT2, NUMPAD2 -> { setStars(2); e.consume(); }
        case DIGIT3, NUMPAD3 -> { setStars(3); e.consume(); }
        case DIGIT4, NUMPAD4 -> { setStars(4); e.consume(); }
        case DIGIT5, NUMPAD5 -> { setStars(5); e.consume(); }
        case P -> { toggleFlag(RatingsStore.Flag.PICK); e.consume(); }
        case X -> { toggleFlag(RatingsStore.Flag.REJECT); e.consume(); }
        case U -> { clearFlag(); e.consume(); }
        case DIGIT6, NUMPAD6 -> {
          // Alt selects the second color on 6, 7 and 8. The 9 and backquote keys each have one
          // meaning.
          setColor(e.isAltDown()
              ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED);
          e.consume();
        }
        case DIGIT7, NUMPAD7 -> {
          setColor(e.isAltDown()
              ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW);
          e.consume();
        }
        case DIGIT8, NUMPAD8 -> {
          setColor(e.isAltDown()
              ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN);
          e.consume();
        }
        case DIGIT9, NUMPAD9 -> {
          setColor(RatingsStore.ColorLabel.BLUE);
          e.consume();
        }
        case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE); e.consume(); }
        case SPACE  -> { toggleSlideshow(); e.consume(); }
        case PLUS, ADD, EQUALS  -> { zoomAtCenter(ZOOM_STEP); e.consume(); }
        case MINUS, SUBTRACT    -> { zoomAtCenter(1.0 / ZOOM_STEP); e.consume(); }
        default -> { }
      }
    });

    // ── Scroll: wheel zooms, trackpad pans or swipes ─────────────────────

    canvas.setOnScroll(e -> {
      // A baseW of 0 means no image has been fitted yet, so zoom and pan have nothing to work on.
      if (cropActive || baseW == 0) return;

      if (!inTrackpadGesture) {
        // Physical wheel notch — zoom directly.
        double zoomThis = e.getDeltaY() > 0 ? ZOOM_STEP : 1.0 / ZOOM_STEP;
        zoomAt(e.getX(), e.getY(), zoomThis);
        e.consume();
        return;
      }

      // This gesture already zoomed: ignore its remaining scroll events.
      if (gestureLockedToZoom) {
        e.consume();
        return;
      }
      gestureScrollMode = true;

      // When zoomed in, trackpad motion pans. The position is clamped so the image edges stay at
      // or beyond the canvas edges.
      if (zoom > MIN_ZOOM) {
        imgX += e.getDeltaX();
        imgY += e.getDeltaY();
        clampPosition();
        applyPosition();
        e.consume();
        return;
      }

      // Not zoomed: a mostly horizontal scroll of SWIPE_PX navigates, once per gesture.
      if (!swipeFiredThisGesture) {
        swipeAccumX += e.getDeltaX();
        swipeAccumY += e.getDeltaY();
        // Example: deltaX events of -50 and -40 with deltaY 10 total -90 against 10, so the next
        // image opens. A leftward scroll goes forward.
        if (Math.abs(swipeAccumX) >= SWIPE_PX
            && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
          navigate(swipeAccumX < 0 ? 1 : -1);
          swipeFiredThisGesture = true;
        }
      }
      e.consume();
    });

    // ── Trackpad gesture wiring ───────────────────────────────────────────

    canvas.setOnScrollStarted(e -> {
      // All gesture fields are reset at the start, so state from a gesture that never delivered
      // ScrollFinished does not carry into the next one.
      inTrackpadGesture     = true;
      inZoomGesture         = false;
      gestureScrollMode     = false;
      swipeAccumX           = 0;
      swipeAccumY           = 0;
      swipeFiredThisGesture = false;
      gestureLockedToZoom   = false;
      pendingZoom           = 1.0;
    });
    canvas.setOnScrollFinished(e -> {
      inTrackpadGesture     = false;
      gestureScrollMode     = false;
      swipeAccumX           = 0;
      swipeAccumY           = 0;
      swipeFiredThisGesture = false;
      gestureLockedToZoom   = false;
      pendingZoom           = 1.0;
    });
    canvas.setOnZoomStarted(e -> {
      // A pinch that starts inside a trackpad scroll gesture stays in the accumulate branch of the
      // zoom handler rather than applying raw factors.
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
      // Factors between 0.995 and 1.005 are dropped as noise.
      if (Math.abs(e.getZoomFactor() - 1) < ZOOM_NOISE) {
        e.consume();
        return;
      }
      // A gesture already used for panning or swiping does not zoom.
      if (gestureScrollMode || swipeFiredThisGesture) {
        pendingZoom = 1.0;
        e.consume();
        return;
      }

      double zoomThis;
      if (inZoomGesture) {
        // Standalone pinch gesture: use the factor directly.
        zoomThis = e.getZoomFactor();
      } else {
        // Pinch inside a scroll gesture: accumulate until the change is
        // large enough to commit.
        pendingZoom *= e.getZoomFactor();
        // Example: factors 1.03, 1.04 and 1.04 multiply to about 1.114. That is the first total
        // off 1 by 0.1 or more, so it is applied as one step.
        if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) {
          e.consume();
          return;
        }
        zoomThis    = pendingZoom;
        pendingZoom = 1.0;
      }

      // From here on, the rest of this scroll gesture neither pans nor swipes.
      gestureLockedToZoom = true;
      zoomAt(e.getX(), e.getY(), zoomThis);
      e.consume();
    });

    // ── Swipe = navigate ─────────────────────────────────────────────────
    // Disabled while cropping or zoomed in.

    canvas.setOnSwipeLeft(e -> {
      if (cropActive || zoom > 1.0) return;
      navigate(1);
      e.consume();
    });

    canvas.setOnSwipeRight(e -> {
      if (cropActive || zoom > 1.0) return;
      navigate(-1);
      e.consume();
    });

    // ── Drag to pan ──────────────────────────────────────────────────────

    canvas.setOnMousePressed(e -> {
      if (cropActive) return;
      if (e.getButton() == MouseButton.PRIMARY) {
        // Record the pointer position and the current image origin
        dragStartX    = e.getX();
        dragStartY    = e.getY();
        dragStartImgX = imgX;
        dragStartImgY = imgY;
        // The grab cursor appears only when there is something to pan.
        if (zoom > MIN_ZOOM) canvas.setCursor(Cursor.CLOSED_HAND);
      }
    });

    canvas.setOnMouseDragged(e -> {
      if (cropActive) return;
      if (e.getButton() == MouseButton.PRIMARY && zoom > MIN_ZOOM) {
        // Computed from the press-time values rather than per-event deltas, so clamping at an edge
        // does not lose the drag's origin.
        imgX = dragStartImgX + (e.getX() - dragStartX);
        imgY = dragStartImgY + (e.getY() - dragStartY);
        clampPosition();
        applyPosition();
      }
    });

    canvas.setOnMouseReleased(e -> canvas.setCursor(Cursor.DEFAULT));

    // Double-click to reset zoom
    canvas.setOnMouseClicked(e -> {
      if (cropActive) return;
      if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
        resetZoom();
      }
    });

    // ── Context menu ─────────────────────────────────────────────────────

    ContextMenu ctx = buildContextMenu();
    canvas.setOnContextMenuRequested(e ->
        ctx.show(canvas, e.getScreenX(), e.getScreenY()));

    // ── Load initial image ───────────────────────────────────────────────

    loadImage(currentIndex[0]);
  }

  // ── Public ────────────────────────────────────────────────────────────────

  public javafx.scene.Parent getRoot() {
    return contentRoot;
  }

  public void activate() {
    revealBar();
    contentRoot.requestFocus();
  }

  public void deactivate() {
    if (slideshowTimer != null) slideshowTimer.stop();
    updateSlideshowBadge(false);
    if (barIdleTimer   != null) barIdleTimer.stop();
  }

  /** When set, crop mode opens once the current photo finishes loading. */
  private boolean enterCropAfterLoad = false;

  /** Stylesheet for the bottom-bar buttons, packed into a data: URI. */
  static final String BAR_CSS = "data:text/css;base64,"
      + java.util.Base64.getEncoder().encodeToString((
        ".vbar-button{"
      + "-fx-background-color:transparent;"
      + "-fx-text-fill:white;"
      + "-fx-font-size:15px;"
      + "-fx-background-radius:5;"
      + "-fx-padding:0;"
      + "-fx-min-width:30px;-fx-pref-width:30px;-fx-max-width:30px;"
      + "-fx-min-height:26px;-fx-pref-height:26px;-fx-max-height:26px;"
      + "-fx-alignment:center;"
      + "-fx-cursor:hand;"
      + "-fx-focus-color:transparent;"
      + "-fx-faint-focus-color:transparent;}"
      + ".vbar-button:hover{-fx-background-color:rgba(255,255,255,0.15);}"
      + ".vbar-button:pressed{-fx-background-color:rgba(255,255,255,0.30);}"
      ).getBytes(java.nio.charset.StandardCharsets.UTF_8));

  /**
   * Key in each edit button's properties map under which its own tooltip is kept.
   */
  private static final String OWN_TOOLTIP = "cullstack.ownTooltip";

  /**
   * Enables or disables the edit buttons as a group, and swaps each one's
   * tooltip between its real description and a shared "unsupported"
   * explanation — see {@link ImageEdits#canEdit}. The original tooltip is
   * stashed on first use.
   */
  private void setEditButtonsFor(FileItem item) {
    boolean enable = ImageEdits.canEdit(item);
    for (Button b : editButtons) {
      // The first call records each button's own tooltip, so later calls can restore it after the
      // shared unsupported tooltip replaced it.
      if (!b.getProperties().containsKey(OWN_TOOLTIP)) {
        b.getProperties().put(OWN_TOOLTIP, b.getTooltip());
      }
      b.setDisable(!enable);
      b.setTooltip(enable
          ? (Tooltip) b.getProperties().get(OWN_TOOLTIP)
          : new Tooltip(Messages.t("viewer.image.edit_unsupported_tooltip")));
    }
  }

  private static Button barBtn(String icon, String tooltip) {
    Button b = new Button(icon);
    b.getStyleClass().add("vbar-button");
    b.setTooltip(new Tooltip(tooltip));
    b.setFocusTraversable(false);
    return b;
  }

  // ── Auto-hide toolbar + spinner ──────────────────────────────────────────

  /**
   * Fades the bar out after a period without mouse movement and brings it
   * back on movement. Never fades while the pointer is over the bar or while
   * crop mode is active.
   */
  private void setupBarAutoHide(javafx.scene.Parent root) {
    // Ten seconds without mouse motion hides the bar and the cursor.
    barIdleTimer = new javafx.animation.PauseTransition(
        javafx.util.Duration.seconds(10));
    barIdleTimer.setOnFinished(e -> hideBar());

    root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, e -> revealBar());
    root.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, e -> revealBar());

    bottomBar.setOnMouseEntered(e -> {
      barHovered = true;
      if (barIdleTimer != null) barIdleTimer.stop();
      revealBar();
    });
    bottomBar.setOnMouseExited(e -> {
      barHovered = false;
      armBarTimer();
    });

    revealBar();
  }

  /**
   * Shows the bar — and the cursor — then (re)starts the idle countdown.
   * When the bar is already fully visible it only re-arms the countdown.
   */
  private void revealBar() {
    javafx.scene.Scene scene = stage.getScene();
    if (scene != null) scene.setCursor(javafx.scene.Cursor.DEFAULT);
    // A fade starts only when the bar is hidden, unmanaged or partly faded. Motion over a visible
    // bar just re-arms the timer.
    if (bottomBar != null && (!bottomBar.isManaged() || !bottomBar.isVisible()
        || bottomBar.getOpacity() < 1)) {
      bottomBar.setManaged(true);
      bottomBar.setVisible(true);
      fadeBar(1, null);
    }
    armBarTimer();
  }

  private void hideBar() {
    // Hiding is postponed, not cancelled. The timer re-arms and tries again after the next period.
    if (cropActive || barHovered) { armBarTimer(); return; }
    // Unmanaging the bar at the end gives its height to the canvas, which refits the image.
    fadeBar(0, () -> {
      if (bottomBar != null) {
        bottomBar.setVisible(false);
        bottomBar.setManaged(false);
      }
    });
    javafx.scene.Scene scene = stage.getScene();
    if (scene != null) scene.setCursor(javafx.scene.Cursor.NONE);
  }

  private void armBarTimer() {
    // While cropping, the timer stays stopped. exitCropMode re-arms it.
    if (cropActive) return;
    if (barIdleTimer != null) barIdleTimer.playFromStart();
  }

  private void fadeBar(double toValue, Runnable onDone) {
    if (bottomBar == null) return;
    // Stopping the previous fade also skips its onFinished. A reveal during a fade-out therefore
    // keeps the bar from being made invisible at the end.
    if (barFade != null) barFade.stop();
    barFade = new javafx.animation.FadeTransition(
        javafx.util.Duration.millis(200), bottomBar);
    barFade.setToValue(toValue);
    if (onDone != null) barFade.setOnFinished(e -> onDone.run());
    barFade.play();
  }

  // ── Ratings / flags / color labels ────────────────────────────────────────
  //
  // Digits 0–5 rate, P picks, X rejects, U clears the flag, 6–9 and ` set a
  // color label. Every change goes through RatingsStore and is pushed onto
  // the UndoStack.

  /** The currently displayed FileItem. */
  private FileItem current() {
    // Throws when the list is empty or the index is out of range. The null checks in callers only
    // cover null entries.
    return items.get(currentIndex[0]);
  }

  /** The item on screen, or null when the list is empty. */
  public FileItem currentItem() {
    int i = currentIndex[0];
    return i >= 0 && i < items.size() ? items.get(i) : null;
  }

  private void setStars(int stars) {
    FileItem item = current();
    if (item == null || item.isDirectory()) return;
    RatingsStore s = RatingsStore.get();
    int prev = s.getStars(item);
    if (prev == stars) return; // same key again — nothing to change or undo
    // Both closures capture item and the previous value now, so undo acts on this photo even after
    // navigating away.
    com.sytera.cullstack.service.UndoStack.get().push(
        new com.sytera.cullstack.service.UndoStack.Command(
            () -> s.setStars(item, stars),
            () -> s.setStars(item, prev),
            "Rate " + item.getName() + " to " + stars + "★"));
  }

  private void toggleFlag(RatingsStore.Flag flag) {
    FileItem item = current();
    if (item == null || item.isDirectory()) return;
    RatingsStore s = RatingsStore.get();
    RatingsStore.Flag prev = s.getFlag(item);
    // Same key again toggles the flag back off.
    RatingsStore.Flag next = prev == flag ? RatingsStore.Flag.NONE : flag;
    com.sytera.cullstack.service.UndoStack.get().push(
        new com.sytera.cullstack.service.UndoStack.Command(
            () -> s.setFlag(item, next),
            () -> s.setFlag(item, prev),
            (next == RatingsStore.Flag.NONE ? "Clear flag on " : "Flag ") + item.getName()));
  }

  private void clearFlag() {
    FileItem item = current();
    if (item == null || item.isDirectory()) return;
    RatingsStore s = RatingsStore.get();
    RatingsStore.Flag prev = s.getFlag(item);
    // Nothing is pushed when no flag is set.
    if (prev == RatingsStore.Flag.NONE) return;
    com.sytera.cullstack.service.UndoStack.get().push(
        new com.sytera.cullstack.service.UndoStack.Command(
            () -> s.setFlag(item, RatingsStore.Flag.NONE),
            () -> s.setFlag(item, prev),
            "Clear flag on " + item.getName()));
  }

  private void setColor(RatingsStore.ColorLabel color) {
    FileItem item = current();
    if (item == null || item.isDirectory()) return;
    RatingsStore s = RatingsStore.get();
    RatingsStore.ColorLabel prev = s.getColor(item);
    // Same as the rating keys: a re-press of the already-set color does nothing.
    if (prev == color) return;
    com.sytera.cullstack.service.UndoStack.get().push(
        new com.sytera.cullstack.service.UndoStack.Command(
            () -> s.setColor(item, color),
            () -> s.setColor(item, prev),
            (color == RatingsStore.ColorLabel.NONE
                ? "Clear color on " : "Set color " + color + " on ") + item.getName()));
  }

  // ── Slideshow ─────────────────────────────────────────────────────────────

  /**
   * Starts the slideshow. A no-op if already running — unlike
   * {@link #toggleSlideshow}, which is the Space key's plain toggle.
   */
  public void startSlideshow() {
    if (slideshowTimer == null
        || slideshowTimer.getStatus() != Animation.Status.RUNNING) {
      toggleSlideshow();
    }
  }

  private void toggleSlideshow() {
    if (slideshowTimer != null
        && slideshowTimer.getStatus() == Animation.Status.RUNNING) {
      slideshowTimer.stop();
      updateSlideshowBadge(false);
      return;
    }
    int secs = com.sytera.cullstack.util.AppPreferences.getSlideshowIntervalSeconds();
    // Rebuild the timeline if there is none yet or the interval changed
    // since it was built.
    if (slideshowTimer == null || lastSlideshowSeconds != secs) {
      slideshowTimer = new Timeline(
          new KeyFrame(Duration.seconds(secs), ev -> advanceSlideshow()));
      slideshowTimer.setCycleCount(Animation.INDEFINITE);
      lastSlideshowSeconds = secs;
    }
    // playFromStart restarts the full interval, so the first advance comes one interval after
    // starting.
    slideshowTimer.playFromStart();
    updateSlideshowBadge(true);
  }

  private int lastSlideshowSeconds = -1;

  /**
   * Example: with 5 items, current 3, and items 4 and 0 not images, it lands on 1. If no other
   * item is an image, the loop comes back to the current index and reloads it when that is an
   * image. Otherwise nothing happens.
   */
  private void advanceSlideshow() {
    // Steps to the next image, wrapping around and skipping non-images.
    int n = items.size();
    if (n == 0 || cropActive) return;
    int next = currentIndex[0];
    for (int i = 0; i < n; i++) {
      next = (next + 1) % n;
      if (items.get(next).isImage()) {
        currentIndex[0] = next;
        loadImage(currentIndex[0]);
        return;
      }
    }
  }

  private void updateSlideshowBadge(boolean visible) {
    if (slideshowBadge == null) return;
    if (visible) {
      int secs = com.sytera.cullstack.util.AppPreferences.getSlideshowIntervalSeconds();
      slideshowBadge.setText("▶ " + secs + "s");
      slideshowBadge.setVisible(true);
      slideshowBadge.setManaged(true);
    } else {
      slideshowBadge.setVisible(false);
      slideshowBadge.setManaged(false);
    }
  }

  // ── Navigation ────────────────────────────────────────────────────────────

  private void navigate(int dir) {
    int next = currentIndex[0] + dir;
    // There is no wrap at either end, unlike the slideshow.
    if (next < 0 || next >= items.size()) return;
    // This viewer is image-only; videos are handed to the media navigator.
    FileItem nextItem = items.get(next);
    if (nextItem != null && nextItem.isVideo()) {
      // currentIndex is left unchanged. The video is handed off and this viewer keeps its image.
      if (mediaNavigator != null) mediaNavigator.accept(items, next);
      return;
    }
    currentIndex[0] = next;
    loadImage(currentIndex[0]);
  }

  // ── Background image loading ──────────────────────────────────────────────

  private static final boolean PREVIEW_TIMING =
      com.sytera.cullstack.util.Debug.on("preview.timing");

  /** Shows the centered spinner only after a short delay. */
  private void armSpinner() {
    spinner.setVisible(false);
    // Restarting the delay means the spinner appears only if this load takes longer than 250 ms.
    spinnerDelay.stop();
    spinnerDelay.playFromStart();
  }

  private void clearSpinner(int epoch) {
    // Ignored for superseded loads, so an old load finishing cannot hide the spinner of the
    // current one.
    if (epoch != loadEpoch.get()) return;
    spinnerDelay.stop();
    spinner.setVisible(false);
  }

  private void loadImage(int index) {
    final long t0 = System.nanoTime();
    FileItem item = items.get(index);
    stage.setTitle(Messages.t("viewer.image.title_with_name", item.getName()));
    setEditButtonsFor(item);
    infoLabel.setText(Messages.t("viewer.image.loading"));

    // Stamp this load; every UI callback below re-checks it so that a slow
    // decode finishing after the user moved on is dropped.
    final int epoch = loadEpoch.incrementAndGet();
    armSpinner();

    // Decode at a bounded resolution; the full file is decoded on demand
    // (see ensureFullResolution).
    final double targetW = Math.min(2560, Math.max(canvas.getWidth(), 1280));
    final double targetH = Math.min(1600, Math.max(canvas.getHeight(), 800));

    executor.submit(() -> {
      File file = resolveLocalFile(item);
      if (file == null) {
        // An item that cannot be resolved to a local file ends the load with a message, unless
        // another load began since. imageView keeps whatever it showed before.
        Platform.runLater(() -> {
          if (epoch != loadEpoch.get()) return;
          clearSpinner(epoch);
          infoLabel.setText(Messages.t("viewer.image.cannot_load_remote"));
        });
        return;
      }

      // Stage 0: show an instant HEIC preview first, if there is one.
      Image instant = com.sytera.cullstack.service.ImageService
          .loadHeicInstantPreview(file);
      if (instant != null) {
        Platform.runLater(() -> {
          // Dropped if another load began since. The final image of this same load replaces it
          // anyway.
          if (epoch != loadEpoch.get()) return;
          clearSpinner(epoch);
          imageView.setImage(instant);
          recalcBase(instant);
          resetZoom();
          if (PREVIEW_TIMING) {
            double ms = (System.nanoTime() - t0) / 1e6;
            log.debug(String.format("[PREVIEW-TIMING] %-28s stage0=%6.1f ms  (instant %.0fx%.0f)",
                item.getName(), ms, instant.getWidth(), instant.getHeight()));
          }
        });
      }

      long tDecode = System.nanoTime();
      // The scaled decode is used only when the EXIF orientation is normal
      // or already baked into the pixels.
      final boolean fastPath =
          com.sytera.cullstack.service.ImageService.readExifOrientation(file) == 1
          || com.sytera.cullstack.service.ImageService.usesBakedOrientation(file);
      Image newImg = fastPath
              ? com.sytera.cullstack.service.ImageService
              .loadImageScaled(file, targetW, targetH)
              : null;
      boolean isFast = newImg != null;
      // Rotated files, and scaled decodes that return null, fall back to the full decode. isFast
      // then stays false, so no later upgrade is armed.
      if (newImg == null) {
        newImg = com.sytera.cullstack.service.ImageService.loadImage(file);
      }
      long dtDecode = System.nanoTime() - tDecode;

      final String info = newImg != null
          ? com.sytera.cullstack.service.ImageService.getFileInfo(file)
          : Messages.t("viewer.image.failed_to_load");

      final Image finalImg = newImg;
      final boolean finalIsFast = isFast;

      Platform.runLater(() -> {
        if (epoch != loadEpoch.get()) return; // stale result — discard
        clearSpinner(epoch);
        // Set even when null, so a failed decode clears the previous photo rather than leaving it
        // under the new title.
        imageView.setImage(finalImg);
        if (PREVIEW_TIMING && finalImg != null) {
          double totalMs  = (System.nanoTime() - t0) / 1e6;
          double decodeMs = dtDecode / 1e6;
          log.debug(String.format("[PREVIEW-TIMING] %-28s total=%6.1f ms  decode=%6.1f ms  fast=%-5b  %.0fx%.0f",
              item.getName(), totalMs, decodeMs, finalIsFast,
              finalImg.getWidth(), finalImg.getHeight()));
        }
        infoLabel.setText(info);
        if (finalImg != null) {
          recalcBase(finalImg);
          // When the instant preview was shown, it already reset the zoom. Skipping the reset here
          // keeps any zoom the user applied to the preview in the meantime.
          if (instant == null) resetZoom();
          // A crop requested before the image arrived opens now, once, and only when a decode
          // succeeded.
          if (enterCropAfterLoad) {
            enterCropAfterLoad = false;
            enterCropMode();
          }
        }

        // Only arm the full-resolution upgrade when the preview came from
        // the scaled decode.
        pendingFullFile    = finalIsFast ? file : null;
        // Compared by identity later. ensureFullResolution swaps only if this exact instance is
        // still on screen.
        pendingFullPreview = finalImg;
        pendingFullEpoch   = epoch;
        // Cleared for each loaded image, so the upgrade may run once for it.
        fullRequested      = false;

        // Already zoomed in, or a file RawDecoder wants decoded in full:
        // start the upgrade right away.
        if (pendingFullFile != null
            && (zoom > MIN_ZOOM
                || com.sytera.cullstack.service.RawDecoder
                    .shouldDecode(pendingFullFile))) {
          ensureFullResolution();
        }
      });
    });
  }

  // ── High-resolution upgrade (on zoom / on demand) ─────────────────────

  /**
   * Decodes the current image at full resolution, once per image: on
   * zoom-in, and right away for files {@link RawDecoder} wants decoded in
   * full. The result replaces the preview, keeping zoom and pan when the
   * fitted size is unchanged.
   */
  private void ensureFullResolution() {
    if (fullRequested || pendingFullFile == null) return;
    if (zoom <= MIN_ZOOM && !RawDecoder.shouldDecode(pendingFullFile)) return;
    if (pendingFullEpoch != loadEpoch.get()) return; // stale — image already changed
    final File    file         = pendingFullFile;
    final Image   previewImg   = pendingFullPreview;
    final int     epoch        = pendingFullEpoch;
    // Set before the decode is submitted. Every zoom step calls this method, so this starts at
    // most one full decode per loaded image. loadImage clears the flag for the next image.
    fullRequested = true;

    Image shown = imageView.getImage();
    // shouldDecode gets the size on screen, or 0×0 when nothing is shown. A true result takes the
    // RAW path and the delayed spinner.
    boolean slow = RawDecoder.shouldDecode(file,
        shown == null ? 0 : (int) shown.getWidth(),
        shown == null ? 0 : (int) shown.getHeight());
    if (slow) spinnerDelay.playFromStart();

    executor.submit(() -> {
      Image full = null;
      boolean fromRaw = false;
      if (slow) {
        BufferedImage decoded = RawDecoder.decodeFull(file);
        // A RAW decode that finishes after the user moved on is discarded here. The thumbnail
        // refresh below still runs with it.
        if (decoded != null && epoch == loadEpoch.get()) {
          full = SwingFXUtils.toFXImage(decoded, null);
          fromRaw = true;
        }
        // A poor embedded preview also gets its thumbnail refreshed.
        if (decoded != null && shown != null
            && RawDecoder.previewIsPoor(file, (int) shown.getWidth(), (int) shown.getHeight())) {
          ImageService.refreshThumbnailFrom(file, decoded);
        }
      }
      // Fallback when the RAW path was not taken, returned null or went stale.
      if (full == null) full = ImageService.loadImageFull(file);
      if (full != null && epoch == loadEpoch.get()) {
        // Not larger than the preview: nothing to swap.
        if (!fromRaw && full.getWidth()  <= previewImg.getWidth()  + 1
            && full.getHeight() <= previewImg.getHeight() + 1) {
          if (slow) Platform.runLater(() -> clearSpinner(epoch));
          return;
        }
        final Image fullImg = full;
        Platform.runLater(() -> {
          if (slow) clearSpinner(epoch);
          if (epoch != loadEpoch.get()) return;
          // The swap happens only if the exact preview this upgrade was armed for is still shown.
          // If a newer load or anything else replaced it, the full image is dropped.
          if (imageView.getImage() != previewImg) return;

          double prevZoom   = zoom;
          double prevImgX   = imgX;
          double prevImgY   = imgY;
          double prevBaseW  = baseW;
          double prevBaseH  = baseH;

          imageView.setImage(fullImg);
          recalcBase(fullImg);

          // If the fitted size moves by more than half a pixel, the saved pan no longer lines up,
          // so the view resets. Otherwise zoom and pan carry over and the swap does not move the
          // view.
          boolean sizeChanged = Math.abs(baseW - prevBaseW) > 0.5
                             || Math.abs(baseH - prevBaseH) > 0.5;
          if (sizeChanged) {
            resetZoom();
          } else {
            zoom = prevZoom;
            imageView.setFitWidth(baseW * zoom);
            imageView.setFitHeight(baseH * zoom);
            imgX = prevImgX;
            imgY = prevImgY;
            applyPosition();
          }
        });
      } else if (slow) {
        Platform.runLater(() -> clearSpinner(epoch));
      }
    });
  }

  // ── Zoom ──────────────────────────────────────────────────────────────────

  private void zoomAtCenter(double factor) {
    zoomAt(canvas.getWidth() / 2, canvas.getHeight() / 2, factor);
  }

  private void zoomAt(double px, double py, double factor) {
    if (baseW == 0 || cropActive) return;
    double newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
    if (newZoom == zoom) return;  // already at a limit

    // Reaching the minimum recenters instead of keeping the cursor point, matching what
    // clampPosition does at zoom 1.
    if (newZoom <= MIN_ZOOM) {
      resetZoom();
      return;
    }

    // Keep image point under cursor stationary:
    // imgPoint = (px - imgX) / zoom
    // newImgX = px - imgPoint * newZoom
    double imgPx = (px - imgX) / zoom;
    double imgPy = (py - imgY) / zoom;

    // Example: cursor at x 500, imgX 100, zoom going from 1 to 2. The image point is 400, so imgX
    // becomes 500 − 800 = −300 and the same pixel stays under the cursor.
    zoom = newZoom;
    imageView.setFitWidth(baseW * zoom);
    imageView.setFitHeight(baseH * zoom);

    imgX = px - imgPx * zoom;
    imgY = py - imgPy * zoom;

    clampPosition();
    applyPosition();
    // Every zoom change asks for the full-resolution upgrade. After the first request for this
    // image it returns at once.
    ensureFullResolution();
  }

  private void resetZoom() {
    zoom = MIN_ZOOM;
    imageView.setFitWidth(baseW);
    imageView.setFitHeight(baseH);
    centreImage();
    applyPosition();
  }

  private void centreImage() {
    imgX = (canvas.getWidth()  - baseW * zoom) / 2.0;
    imgY = (canvas.getHeight() - baseH * zoom) / 2.0;
  }

  /** All positions are relative to the canvas Pane. */
  private void clampPosition() {
    double cw = canvas.getWidth(), ch = canvas.getHeight();
    double zw = baseW * zoom,      zh = baseH * zoom;

    // Horizontal: keep the image edge from leaving the canvas boundary.
    if (zw <= cw) {
      // Image narrower than canvas: keep centered
      imgX = (cw - zw) / 2.0;
    } else {
      // When the image is larger than the canvas, imgX lies between cw − zw and 0. Example: cw
      // 1000 and zw 1600 keep imgX within −600 to 0.
      imgX = Math.min(0, Math.max(cw - zw, imgX));
    }

    // Vertical: same.
    if (zh <= ch) {
      imgY = (ch - zh) / 2.0;
    } else {
      imgY = Math.min(0, Math.max(ch - zh, imgY));
    }
  }

  /** imageView.relocate() is relative to the canvas Pane. */
  private void applyPosition() {
    imageView.relocate(imgX, imgY);
  }

  /**
   * Runs on every canvas size change. That includes the bottom bar hiding or showing, since an
   * unmanaged bar gives its height back to the center.
   */
  private void onCanvasResized() {
    if (imageView.getImage() == null) return;
    recalcBase(imageView.getImage());
    if (zoom <= MIN_ZOOM) {
      imageView.setFitWidth(baseW);
      imageView.setFitHeight(baseH);
      centreImage();
    } else {
      clampPosition();
    }
    applyPosition();
  }

  /** Recompute baseW/baseH: the image's fit-to-canvas size at zoom 1. */
  private void recalcBase(Image img) {
    double cw = canvas.getWidth(), ch = canvas.getHeight();
    // Before layout the canvas has no size, so baseW and baseH keep their old values. At startup
    // those are 0, which disables zoom and scroll until a resize refits.
    if (cw <= 0 || ch <= 0) return;
    double iw = img.getWidth(), ih = img.getHeight();
    // Fits inside the canvas. A 6000×4000 image on a 1200×700 canvas scales by min(0.2, 0.175) =
    // 0.175, giving 1050×700.
    double scale = Math.min(cw / iw, ch / ih);
    baseW = iw * scale;
    baseH = ih * scale;
  }

  // ── Context menu ─────────────────────────────────────────────────────────

  private ContextMenu buildContextMenu() {
    MenuItem copy      = miconed("⎘",  Messages.t("context.copy"));
    MenuItem copyTo    = miconed("⇨",  Messages.t("context.copy_to"));
    MenuItem move      = miconed("↪",  Messages.t("context.move_to"));
    MenuItem duplicate = miconed("⎘",  Messages.t("context.duplicate"));
    MenuItem delete    = miconed("✕",  Messages.t("context.delete"));

    copy     .setOnAction(e -> onCopy.accept(current()));
    copyTo   .setOnAction(e -> onCopyTo.accept(current()));
    move     .setOnAction(e -> onMove.accept(current()));
    duplicate.setOnAction(e -> onDuplicate.accept(current()));
    delete   .setOnAction(e -> confirmDelete());

    return new ContextMenu(copy, copyTo, move, duplicate,
        new SeparatorMenuItem(), delete);
  }

  private static MenuItem miconed(String glyph, String text) {
    MenuItem item = new MenuItem(text);
    Label g = new Label(glyph);
    g.setStyle("-fx-text-fill: #aaa; -fx-font-size: 1.07em;");
    g.setMinWidth(20); g.setPrefWidth(20);
    g.setAlignment(Pos.CENTER);
    item.setGraphic(g);
    return item;
  }

  private void confirmDelete() {
    FileItem item = current();
    if (!confirmDeleteOf(stage, item)) return;
    // advancePastDeleted runs only if onDelete calls the callback. The list is not touched here.
    onDelete.accept(item, () -> advancePastDeleted(item));
  }

  /** Asks whether to delete {@code item}, worded for the trash or for a permanent delete. */
  public static boolean confirmDeleteOf(Stage owner, FileItem item) {
    // The trash is used only when permanent delete is off and TrashService accepts the item. The
    // verb and body text follow the same choice.
    boolean trash = !AppPreferences.isPermanentDelete()
        && TrashService.canBeTrashed(item);
    String verb = Messages.t(trash ? "common.move_to_trash" : "common.delete");
    String title = item.isRemote()
        ? Messages.t("delete.confirm_remote_header", verb, item.getName(), RemoteBackends.backendName(item.getSource()))
        : Messages.t("delete.confirm_file_header", verb, item.getName());
    String body = Messages.t(trash ? "delete.body_trash_file" : "delete.body_permanent");
    return showConfirm(owner, verb, title, body);
  }

  /**
   * Removes the deleted item from the list. If it was the one on screen,
   * settles on the nearest image; closes the viewer when the list is empty.
   */
  private void advancePastDeleted(FileItem deleted) {
    int idx = items.indexOf(deleted);
    if (idx < 0) return;
    boolean wasCurrent = idx == currentIndex[0];
    // items is the list passed to the constructor, so the removal is seen by every holder of that
    // list.
    items.remove(idx);

    if (items.isEmpty()) {
      onCloseRequest.run();
      return;
    }
    if (!wasCurrent) {
      // Example: viewing index 5 and deleting index 2 moves the photo on screen to index 4.
      if (idx < currentIndex[0]) currentIndex[0]--;
      return;
    }
    // Deleting the last item steps back to the new last index before searching for an image.
    if (currentIndex[0] >= items.size()) {
      currentIndex[0] = items.size() - 1;
    }
    settleOnImage();
  }

  /**
   * Settle on an image, starting at {@code currentIndex} and walking toward
   * the end, then back toward the start if needed; closes the viewer if the
   * list holds no image at all.
   */
  private void settleOnImage() {
    int n = items.size();
    for (int i = currentIndex[0]; i < n; i++) {
      if (items.get(i).isImage()) {
        currentIndex[0] = i;
        loadImage(currentIndex[0]);
        return;
      }
    }
    // Nothing displayable at or after currentIndex — search backward.
    for (int i = Math.min(currentIndex[0], n - 1); i >= 0; i--) {
      if (items.get(i).isImage()) {
        currentIndex[0] = i;
        loadImage(currentIndex[0]);
        return;
      }
    }
    onCloseRequest.run();
  }

  /** Modal confirmation dialog; returns true if the user confirmed. */
  private static boolean showConfirm(Stage owner, String title,
                                     String header, String body) {
    Stage dialog = new Stage();
    dialog.initOwner(owner);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setResizable(false);
    dialog.setTitle(title);

    Label headerLabel = new Label(header);
    headerLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
    headerLabel.setWrapText(true);
    headerLabel.setMaxWidth(420);

    Label bodyLabel = new Label(body);
    bodyLabel.setWrapText(true);
    bodyLabel.setMaxWidth(420);

    Button cancelBtn = new Button(Messages.t("common.cancel"));
    Button confirmBtn = new Button(title);
    confirmBtn.setDefaultButton(true);
    cancelBtn.setCancelButton(true);
    HBox buttons = new HBox(8, cancelBtn, confirmBtn);
    buttons.setAlignment(Pos.CENTER_RIGHT);

    VBox content = new VBox(14, headerLabel, bodyLabel, buttons);
    content.setPadding(new Insets(20));
    content.setMinWidth(420);

    // Stays false when the dialog is closed through Escape or the window's close button.
    boolean[] confirmed = {false};
    confirmBtn.setOnAction(e -> { confirmed[0] = true; dialog.close(); });
    cancelBtn.setOnAction(e -> dialog.close());

    dialog.setScene(new Scene(content));
    dialog.showAndWait();
    return confirmed[0];
  }

  // ── Media resolution ──────────────────────────────────────────────────────

  private static File resolveLocalFile(FileItem item) {
    return FileResolver.resolveForDisplay(item);
  }

  // ── Edit tools ───────────────────────────────────────────────────────────

  private void rotateCurrent(int degrees) {
    FileItem item = current();
    runEdit(Messages.t("viewer.image.rotating"),
        Messages.t("activity.rotating_photo", item == null ? "" : item.getName()),
        "viewer.image.rotate_failed", f -> ImageEditService.rotateInPlace(f, degrees));
  }

  private void runEdit(String busyText, String statusLabel, String errorKey,
                       ImageEditService.Edit edit) {
    FileItem item = current();
    if (!ImageEdits.canEdit(item)) {
      // Refuse here too, not only through the disabled buttons.
      infoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
      return;
    }
    // The slot is looked up by item when the edit finishes. If the user navigates away during the
    // edit, the result still goes into that slot but the viewer does not reload.
    infoLabel.setText(busyText);
    BackgroundActivity activity = activityFactory == null
        ? null : activityFactory.apply(statusLabel);
    if (activity != null) activity.update(-1, busyText);
    executor.submit(() -> {
      try {
        ImageEdits.Outcome o = ImageEdits.apply(item, edit);
        Platform.runLater(() -> {
          // Not replaced means a copy was written. The copy then takes this slot and is reloaded
          // below.
          if (!o.replaced()) {
            infoLabel.setText(savedCopyText(o.item().getName()));
          }
          // A failed write is swallowed, for example when the item was removed from the list by a
          // deletion during the edit.
          int edited = items.indexOf(item);
          try { items.set(edited, o.item()); } catch (Exception ignored) {}
          // Reload if the edited photo is still the one on screen.
          if (currentIndex[0] == edited) loadImage(edited);
          if (onEdit != null) onEdit.run();
        });
      } catch (Exception ex) {
        Platform.runLater(() -> infoLabel.setText(
            Messages.t(errorKey, ex.getMessage())));
      } finally {
        // Runs on the worker once the FX update is queued or the error reported, so the activity
        // can finish before the UI shows the result.
        if (activity != null) activity.finish();
      }
    });
  }

  /** Info label text after an edit that saved a copy instead of replacing the file. */
  public static String savedCopyText(String name) {
    return AppPreferences.isNonDestructiveEdit()
        ? Messages.t("viewer.image.saved_copy", name)
        : Messages.t("viewer.image.heic_saved_copy", name);
  }

  private HBox buildCropToolbar() {
    cropAspectBox = new ComboBox<>();
    cropAspectBox.getItems().setAll(currentPresets());
    cropAspectBox.setValue(findPreset(Messages.t("crop.preset.free")));
    cropAspectBox.valueProperty().addListener((obs, o, preset) -> {
      applyAspectToCropRect(preset, -1);
      // Remember the choice for the next crop session (see rememberedPreset).
      String key = presetKey(preset);
      // Every change is persisted, including the one setValue makes when a crop session opens.
      if (key != null) com.sytera.cullstack.util.AppPreferences.setCropLastAspect(key);
    });

    // Scroll the popup list so the current selection is visible when it opens.
    cropAspectBox.setOnShown(e -> {
      if (cropAspectBox.getSkin()
          instanceof ComboBoxListViewSkin<?> skin
          && skin.getPopupContent()
              instanceof ListView<?> lv) {
        int sel = cropAspectBox.getSelectionModel().getSelectedIndex();
        // Scrolls to three rows above the selection so the selection is not pinned to the top
        // edge.
        if (sel >= 0) lv.scrollTo(Math.max(0, sel - 3));
      }
    });

    // Section headers in the dropdown list are styled italic/grey and
    // disabled so they can't be picked. The button label only shows presets.
    cropAspectBox.setCellFactory(lv -> new ListCell<>() {
      @Override protected void updateItem(CropPreset p, boolean empty) {
        super.updateItem(p, empty);
        if (empty || p == null) {
          setText(null); setDisable(false); setStyle("");
        } else if (p.header()) {
          setText(p.label()); setDisable(true);
          setStyle("-fx-text-fill: #888; -fx-font-style: italic; -fx-font-size: 0.85em;");
        } else {
          setText(p.label()); setDisable(false); setStyle("");
        }
      }
    });
    cropAspectBox.setButtonCell(new ListCell<>() {
      @Override protected void updateItem(CropPreset p, boolean empty) {
        super.updateItem(p, empty);
        setText((empty || p == null) ? null : p.label());
      }
    });

    cropDimsLabel = new Label();
    cropDimsLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em; -fx-padding: 0 8 0 8;");

    Button applyBtn  = new Button(Messages.t("common.apply"));
    Button cancelBtn = new Button(Messages.t("common.cancel"));
    applyBtn.setDefaultButton(true);
    cancelBtn.setCancelButton(true);
    applyBtn.setOnAction(e -> exitCropMode(true));
    cancelBtn.setOnAction(e -> exitCropMode(false));

    HBox bar = new HBox(10,
        new Label(Messages.t("crop.aspect_label")),
        cropAspectBox,
        new Separator(Orientation.VERTICAL),
        cropDimsLabel,
        new Separator(Orientation.VERTICAL),
        applyBtn, cancelBtn);
    bar.setAlignment(Pos.CENTER);
    bar.setPadding(new Insets(6));
    return bar;
  }

  private Pane buildCropOverlay() {
    Pane overlay = new Pane();
    overlay.setMouseTransparent(false);
    // Only the drawn rect and handles take clicks. The dim strips and guides are mouse
    // transparent.
    overlay.setPickOnBounds(false);

    cropDimTop    = dimRect();
    cropDimBottom = dimRect();
    cropDimLeft   = dimRect();
    cropDimRight  = dimRect();

    cropRect = new javafx.scene.shape.Rectangle();
    cropRect.setFill(Color.TRANSPARENT);
    cropRect.setStroke(Color.web("#0a84ff"));
    cropRect.setStrokeWidth(1.5);
    cropRect.setCursor(Cursor.MOVE);

    cropH1 = guideLine(); cropH2 = guideLine();
    cropV1 = guideLine(); cropV2 = guideLine();

    for (int i = 0; i < 8; i++) {
      javafx.scene.shape.Rectangle h = new javafx.scene.shape.Rectangle(HANDLE_SIZE, HANDLE_SIZE);
      h.setFill(Color.WHITE);
      h.setStroke(Color.web("#0a84ff"));
      h.setStrokeWidth(1.0);
      cropHandles[i] = h;
      final int idx = i;
      h.setCursor(cursorFor(idx));
      // All handles share one press handler. The index matters only during the drag.
      h.setOnMousePressed(e -> startCropHandleDrag(e));
      h.setOnMouseDragged(e -> dragCropHandle(idx, e));
    }

    cropRect.setOnMousePressed(e -> startCropMoveDrag(e));
    cropRect.setOnMouseDragged(e -> dragCropMove(e));

    overlay.getChildren().addAll(cropDimTop, cropDimBottom, cropDimLeft, cropDimRight,
        cropRect, cropH1, cropH2, cropV1, cropV2);
    overlay.getChildren().addAll(cropHandles);
    return overlay;
  }

  private javafx.scene.shape.Rectangle dimRect() {
    javafx.scene.shape.Rectangle r = new javafx.scene.shape.Rectangle();
    r.setFill(Color.rgb(0, 0, 0, 0.55));
    r.setMouseTransparent(true);
    return r;
  }

  private javafx.scene.shape.Line guideLine() {
    javafx.scene.shape.Line l = new javafx.scene.shape.Line();
    l.setStroke(Color.rgb(255, 255, 255, 0.4));
    l.setStrokeWidth(0.8);
    l.getStrokeDashArray().addAll(3.0, 3.0);
    l.setMouseTransparent(true);
    return l;
  }

  private static Cursor cursorFor(int idx) {
    return switch (idx) {
      case 0 -> Cursor.NW_RESIZE;  case 1 -> Cursor.N_RESIZE;  case 2 -> Cursor.NE_RESIZE;
      case 3 -> Cursor.E_RESIZE;   case 4 -> Cursor.SE_RESIZE; case 5 -> Cursor.S_RESIZE;
      case 6 -> Cursor.SW_RESIZE;  default -> Cursor.W_RESIZE;
    };
  }

  // ── Enter / exit crop mode ────────────────────────────────────────────────

  private void enterCropMode() {
    boolean dbg = com.sytera.cullstack.util.Debug.on("crop");
    FileItem it = current();
    if (dbg) System.out.println("[crop/fullscreen] enter: item=" + (it == null ? "null" : it.getName())
        + " isLocal=" + (it != null && it.isLocal())
        + " ivImage=" + (imageView.getImage() != null)
        + " ivVisible=" + imageView.isVisible());
    if (!com.sytera.cullstack.service.ImageEdits.canEdit(it)) {
      if (dbg) System.out.println("[crop/fullscreen] ABORT: not editable here");
      infoLabel.setText(Messages.t("viewer.image.edit_unsupported"));
      return;
    }
    // No photo on screen = no crop.
    if (imageView.getImage() == null) {
      if (dbg) System.out.println("[crop/fullscreen] ABORT: imageView has no Image — the photo is being shown by something other than imageView");
      return;
    }
    // Crop runs at zoom 1 with the image centered. applyCropToFile divides by baseW and baseH on
    // that basis, and the zoom and pan handlers return early while cropActive is set.
    resetZoom();
    cropActive = true;

    normalControls.setVisible(false); normalControls.setManaged(false);
    cropToolbar.setVisible(true);     cropToolbar.setManaged(true);
    cropOverlay.setVisible(true);     cropOverlay.setManaged(true);
    // Keep the bar visible while cropping.
    if (barIdleTimer != null) barIdleTimer.stop();
    revealBar();

    // Default crop rect: 80% of image, centered — in canvas coordinates.
    double iw = baseW, ih = baseH;
    // For example, a 1000×600 fitted image gets an 800×480 rect, set 100 and 60 in from its edges.
    double w  = iw * 0.8, h = ih * 0.8;
    cropRect.setX(imgX + (iw - w) / 2);
    cropRect.setY(imgY + (ih - h) / 2);
    cropRect.setWidth(w);
    cropRect.setHeight(h);
    // Reloaded so custom presets stored since the toolbar was built appear.
    cropAspectBox.getItems().setAll(currentPresets());
    CropPreset preset = rememberedPreset();
    // The explicit call below is still needed. CropPreset is a record, so when the remembered
    // preset equals the current value, no change event fires and the listener would not reshape
    // the default rect.
    cropAspectBox.setValue(preset);
    applyAspectToCropRect(preset, -1);

    layoutCropOverlay();
  }

  /**
   * The preset to show when a crop session opens: the one picked last, if it
   * is still in the list, else Freehand. Persisted on every change in the
   * combo.
   */
  private CropPreset rememberedPreset() {
    String key = com.sytera.cullstack.util.AppPreferences.getCropLastAspect();
    if (key != null) {
      for (CropPreset p : cropAspectBox.getItems()) {
        // Matched by key. A stored label no longer in the list, such as a removed custom preset,
        // falls back to Free.
        if (!p.header() && key.equals(presetKey(p))) return p;
      }
    }
    return findPreset(Messages.t("crop.preset.free"));
  }

  /**
   * What gets remembered for a preset: its label, except "free" and
   * "original", which are stored symbolically because their labels are
   * localized.
   */
  static String presetKey(CropPreset p) {
    if (p == null || p.header()) return null;
    // These two are identified by their ratio rather than their label, because those labels change
    // with the locale. All other labels are stored as they are.
    if (p.ratio() == 0) return "free";
    if (p.ratio() == -1) return "original";
    return p.label();
  }

  private CropPreset findPreset(String label) {
    if (cropAspectBox != null) {
      for (CropPreset p : cropAspectBox.getItems())
        if (!p.header() && p.label().equals(label)) return p;
    }
    // Falls back to a new Free preset. As a record, it equals the list entry with the same label.
    return CropPreset.free();
  }

  private void exitCropMode(boolean apply) {
    if (!cropActive) return;
    // The crop is submitted before cropActive is cleared. The edit itself runs on the executor.
    if (apply) applyCropToFile();

    cropActive = false;
    cropOverlay.setVisible(false); cropOverlay.setManaged(false);
    cropToolbar.setVisible(false); cropToolbar.setManaged(false);
    normalControls.setVisible(true); normalControls.setManaged(true);
    armBarTimer();
  }

  /**
   * Converts the crop rect to fractions of the image, clipped to it, and
   * hands off to {@link #runEdit}. If the selected preset has pixel output
   * dimensions, those are passed along for resizing.
   */
  private void applyCropToFile() {
    FileItem item = current();
    Image img = imageView.getImage();
    if (item == null || img == null || baseW == 0 || baseH == 0) return;

    // Example: imgX 100, baseW 1000, and a rect at x 300 with width 500 give normCx 0.2 and normCw
    // 0.5. On a 4000-pixel-wide image that is 2000 pixels.
    final double normCx = clamp01((cropRect.getX() - imgX) / baseW);
    final double normCy = clamp01((cropRect.getY() - imgY) / baseH);
    // Width is also capped at what remains right of the origin, so normCx plus normCw never
    // exceeds 1. The same holds for height.
    final double normCw = clamp01(Math.min(1.0 - normCx, cropRect.getWidth()  / baseW));
    final double normCh = clamp01(Math.min(1.0 - normCy, cropRect.getHeight() / baseH));

    // Both values are 0 unless the selected preset carries pixel dimensions.
    int[] out  = outputSizeForPreset();
    int   outW = out[0],                         outH = out[1];
    // These pixel sizes only feed the status text. The crop itself is sent as fractions.
    int   size = (int) Math.round(normCw * img.getWidth());
    int   sizeH = (int) Math.round(normCh * img.getHeight());

    runEdit(outW > 0
            ? Messages.t("viewer.image.cropping_resize",
                size, sizeH, outW, outH)
            : Messages.t("viewer.image.cropping", size, sizeH),
        Messages.t("activity.cropping_photo", item.getName()),
        "viewer.image.crop_failed",
        f -> ImageEditService
            .cropInPlaceNormalized(f, normCx, normCy, normCw, normCh, outW, outH));
  }

  private static double clamp01(double v) {
    return Math.max(0.0, Math.min(1.0, v));
  }

  // ── Crop UI positioning ───────────────────────────────────────────────────

  private void layoutCropOverlay() {
    // Image bounds in canvas coordinates. With the crop rect they give four dim strips. Top and
    // bottom span the full image width, while left and right are only as tall as the rect, so the
    // strips never overlap.
    double icx = imgX, icy = imgY;
    double icx1 = imgX + baseW, icy1 = imgY + baseH;

    double cx = cropRect.getX(), cy = cropRect.getY();
    double cw = cropRect.getWidth(), ch = cropRect.getHeight();
    double cx1 = cx + cw, cy1 = cy + ch;

    // Dim regions
    cropDimTop.setX(icx);    cropDimTop.setY(icy);
    cropDimTop.setWidth(icx1 - icx);
    cropDimTop.setHeight(Math.max(0, cy - icy));

    cropDimBottom.setX(icx); cropDimBottom.setY(cy1);
    cropDimBottom.setWidth(icx1 - icx);
    cropDimBottom.setHeight(Math.max(0, icy1 - cy1));

    cropDimLeft.setX(icx);   cropDimLeft.setY(cy);
    cropDimLeft.setWidth(Math.max(0, cx - icx));
    cropDimLeft.setHeight(ch);

    cropDimRight.setX(cx1);  cropDimRight.setY(cy);
    cropDimRight.setWidth(Math.max(0, icx1 - cx1));
    cropDimRight.setHeight(ch);

    // Guide lines — hidden when crop rect is too small
    boolean showGuides = cw > 50 && ch > 50;
    // The guides split the rect into thirds. They are hidden once either side is 50 pixels or less
    // on screen.
    cropH1.setVisible(showGuides); cropH2.setVisible(showGuides);
    cropV1.setVisible(showGuides); cropV2.setVisible(showGuides);
    cropH1.setStartX(cx); cropH1.setEndX(cx1);
    cropH2.setStartX(cx); cropH2.setEndX(cx1);
    cropV1.setStartY(cy); cropV1.setEndY(cy1);
    cropV2.setStartY(cy); cropV2.setEndY(cy1);
    cropH1.setStartY(cy + ch/3); cropH1.setEndY(cy + ch/3);
    cropH2.setStartY(cy + 2*ch/3); cropH2.setEndY(cy + 2*ch/3);
    cropV1.setStartX(cx + cw/3); cropV1.setEndX(cx + cw/3);
    cropV2.setStartX(cx + 2*cw/3); cropV2.setEndX(cx + 2*cw/3);

    // Handles
    positionHandles(cx, cy, cw, ch);

    // Dimension label
    Image img = imageView.getImage();
    if (img != null && baseW > 0) {
      // One scale serves both axes because the view keeps the image's aspect. Example: a
      // 6000-pixel image fitted to 1200 has scale 5, so a 400×300 rect reads 2000×1500.
      double scaleX = img.getWidth() / baseW;
      int dw = (int) Math.round(cw * scaleX);
      int dh = (int) Math.round(ch * scaleX);
      cropDimsLabel.setText(Messages.t("viewer.image.dims_label", dw, dh));
    }
  }

  private void positionHandles(double cx, double cy, double cw, double ch) {
    // Handles are numbered clockwise from top-left: 0 NW, 1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SW, 7 W.
    // cursorFor and dragCropHandle use the same order. Each handle is centered on its point by
    // shifting it half its size.
    double mx = HANDLE_SIZE / 2;
    double cxmid = cx + cw/2 - mx, cymid = cy + ch/2 - mx;
    double cxl   = cx  - mx,        cxr   = cx + cw - mx;
    double cyt   = cy  - mx,        cyb   = cy + ch - mx;

    cropHandles[0].setX(cxl);   cropHandles[0].setY(cyt);
    cropHandles[1].setX(cxmid); cropHandles[1].setY(cyt);
    cropHandles[2].setX(cxr);   cropHandles[2].setY(cyt);
    cropHandles[3].setX(cxr);   cropHandles[3].setY(cymid);
    cropHandles[4].setX(cxr);   cropHandles[4].setY(cyb);
    cropHandles[5].setX(cxmid); cropHandles[5].setY(cyb);
    cropHandles[6].setX(cxl);   cropHandles[6].setY(cyb);
    cropHandles[7].setX(cxl);   cropHandles[7].setY(cymid);
  }

  // ── Crop handle drag ──────────────────────────────────────────────────────

  private void startCropHandleDrag(MouseEvent e) {
    // Use scene coordinates so mouse delta is independent of parent transforms.
    Point2D local = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
    cropDragStartX = local.getX(); cropDragStartY = local.getY();
    cropDragStartRectX = cropRect.getX(); cropDragStartRectY = cropRect.getY();
    cropDragStartRectW = cropRect.getWidth(); cropDragStartRectH = cropRect.getHeight();
    e.consume();
  }

  private void dragCropHandle(int h, MouseEvent e) {
    Point2D local = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
    double dx = local.getX() - cropDragStartX;
    double dy = local.getY() - cropDragStartY;

    // Starts from the rect at press time, so each event applies the total drag rather than a delta
    // on an already clamped rect.
    double nx = cropDragStartRectX, ny = cropDragStartRectY;
    double nw = cropDragStartRectW, nh = cropDragStartRectH;

    switch (h) {
      case 0 -> { nx += dx; ny += dy; nw -= dx; nh -= dy; }  // top-left
      case 1 ->               { ny += dy; nh -= dy; }          // top-mid
      case 2 -> { ny += dy;            nw += dx; nh -= dy; }  // top-right
      case 3 ->               {           nw += dx; }          // right-mid
      case 4 ->               {           nw += dx; nh += dy; }
      case 5 ->               {                     nh += dy; }
      case 6 -> { nx += dx;            nw -= dx; nh += dy; }
      case 7 -> { nx += dx;            nw -= dx; }
    }

    // Clamp to image bounds and minimum size
    double[] clamped = clampCropRect(nx, ny, nw, nh, h);
    cropRect.setX(clamped[0]); cropRect.setY(clamped[1]);
    cropRect.setWidth(clamped[2]); cropRect.setHeight(clamped[3]);

    // The ratio is applied after clamping and may shrink the rect again.
    applyAspectToCropRect(h);
    layoutCropOverlay();
    e.consume();
  }

  // ── Crop move drag ────────────────────────────────────────────────────────

  private void startCropMoveDrag(MouseEvent e) {
    Point2D local = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
    cropDragStartX = local.getX(); cropDragStartY = local.getY();
    cropDragStartRectX = cropRect.getX(); cropDragStartRectY = cropRect.getY();
    cropDragStartRectW = cropRect.getWidth(); cropDragStartRectH = cropRect.getHeight();
    e.consume();
  }

  private void dragCropMove(MouseEvent e) {
    Point2D local = cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
    double dx = local.getX() - cropDragStartX;
    double dy = local.getY() - cropDragStartY;

    double nx = cropDragStartRectX + dx;
    double ny = cropDragStartRectY + dy;
    double nw = cropDragStartRectW;
    double nh = cropDragStartRectH;

    // Clamp so crop rect stays inside image
    if (nx < imgX)             nx = imgX;
    if (ny < imgY)             ny = imgY;
    if (nx + nw > imgX + baseW) nx = imgX + baseW - nw;
    if (ny + nh > imgY + baseH) ny = imgY + baseH - nh;

    cropRect.setX(nx); cropRect.setY(ny);
    layoutCropOverlay();
    e.consume();
  }

  // ── Crop rect helpers ─────────────────────────────────────────────────────

  private double[] clampCropRect(double x, double y, double w, double h, int handle) {
    final double MIN = 20;
    // Each side is at least 20 pixels. For handles on the left or top edge, the opposite edge is
    // held. Example: start x 100, width 200, dragging the left handle right by 190 gives x 280,
    // width 20.
    if (w < MIN) { if (handle==0||handle==6||handle==7) x = cropDragStartRectX + cropDragStartRectW - MIN; w = MIN; }
    if (h < MIN) { if (handle==0||handle==1||handle==2) y = cropDragStartRectY + cropDragStartRectH - MIN; h = MIN; }
    // The rect is then trimmed to the image, shortening the side that crossed an edge.
    if (x < imgX)               { w -= (imgX - x); x = imgX; }
    if (y < imgY)               { h -= (imgY - y); y = imgY; }
    if (x+w > imgX+baseW)        w  = imgX + baseW - x;
    if (y+h > imgY+baseH)        h  = imgY + baseH - y;
    return new double[]{x, y, w, h};
  }

  private void applyAspectToCropRect(int anchorHandle) {
    CropPreset preset = cropAspectBox == null ? null : cropAspectBox.getValue();
    applyAspectToCropRect(preset, anchorHandle);
  }

  /**
   * Re-shape the crop rect to the preset's aspect ratio.
   *
   * <ul>
   * <li><b>anchorHandle {@literal >= 0}</b> — user dragged a handle:
   *     one axis was just set by the drag, so derive the other.</li>
   * <li><b>anchorHandle {@literal < 0}</b> — preset was just selected from
   *     the combo: keep the current centre, pick the largest rectangle
   *     with the new ratio that fits within the image.</li>
   * <li><b>preset.ratio() == 0</b> — Freehand: no change.</li>
   * </ul>
   */
  private void applyAspectToCropRect(CropPreset preset, int anchorHandle) {
    if (preset == null) return;
    double ratio = ratioFor(preset);
    if (ratio <= 0) return;   // Freehand

    double cx = cropRect.getX(), cy = cropRect.getY();
    double cw = cropRect.getWidth(), ch = cropRect.getHeight();

    if (anchorHandle < 0) {
      // Preset switch: keep the crop's current centre, take the largest
      // rectangle of the new ratio that fits inside the image.
      double centerX = cx + cw / 2, centerY = cy + ch / 2;
      // Example on a 1200×800 fitted image: 16:9 gives 1200×675. 9:16 would need a height of 2133,
      // so it becomes 450×800. The current rect's size is ignored and only its centre is kept.
      double newW = baseW;
      double newH = newW / ratio;
      if (newH > baseH) {
        newH = baseH;
        newW = newH * ratio;
      }
      double nx = centerX - newW / 2, ny = centerY - newH / 2;
      if (nx < imgX) nx = imgX;
      if (ny < imgY) ny = imgY;
      if (nx + newW > imgX + baseW) nx = imgX + baseW - newW;
      if (ny + newH > imgY + baseH) ny = imgY + baseH - newH;
      cropRect.setX(nx); cropRect.setY(ny);
      cropRect.setWidth(newW); cropRect.setHeight(newH);
      layoutCropOverlay();
      return;
    }

    // Drag resize: one axis was just set by the user, the other derived
    // from the ratio around the handle opposite to the one being dragged
    // (corner handles) or keeping the perpendicular axis's centre.
    if (anchorHandle == 1 || anchorHandle == 5) {      // N or S: driving is height
      // A top or bottom drag sets the height. The width follows and stays centered on the old
      // horizontal middle.
      cw = ch * ratio;
      cx = cropRect.getX() + cropRect.getWidth() / 2 - cw / 2;
    } else if (anchorHandle == 3 || anchorHandle == 7) { // E or W: driving is width
      ch = cw / ratio;
      cy = cropRect.getY() + cropRect.getHeight() / 2 - ch / 2;
    } else {                                       // Corner: shrink to fit ratio
      // Corner drags shrink whichever side is too long for the ratio. Handle 4 needs no anchor
      // fix, because its top-left corner is the rect's origin and does not move.
      if (cw / ch > ratio) cw = ch * ratio;
      else                 ch = cw / ratio;
      // Anchor corner stays fixed
      if      (anchorHandle == 0) { cx = cropDragStartRectX + cropDragStartRectW - cw; cy = cropDragStartRectY + cropDragStartRectH - ch; }
      else if (anchorHandle == 2) {                cy = cropDragStartRectY + cropDragStartRectH - ch; }
      else if (anchorHandle == 6) { cx = cropDragStartRectX + cropDragStartRectW - cw; }
    }

    // Clamp
    if (cx < imgX) cx = imgX;
    if (cy < imgY) cy = imgY;
    if (cx + cw > imgX + baseW) cw = imgX + baseW - cx;
    if (cy + ch > imgY + baseH) ch = imgY + baseH - cy;

    cropRect.setX(cx); cropRect.setY(cy);
    cropRect.setWidth(cw); cropRect.setHeight(ch);
    layoutCropOverlay();
  }

  /**
   * Resolves the aspect ratio for a given preset.
   * {@link CropPreset#original()} is resolved on demand from the image
   * dimensions rather than having a stored value.
   * Returns 0 for Freehand (no constraint) and for headers.
   */
  private double ratioFor(CropPreset preset) {
    if (preset == null || preset.header()) return 0;
    if (preset.ratio() == -1) {
      Image img = imageView.getImage();
      if (img == null) return 0;
      // Example: a 6000×4000 image gives 1.5.
      return img.getWidth() / img.getHeight();
    }
    return preset.ratio();
  }

  /**
   * Returns the output dimensions for the current aspect preset, or
   * {@code {0, 0}} if the preset has no pixel size (Freehand, plain ratios).
   */
  private int[] outputSizeForPreset() {
    CropPreset preset = cropAspectBox == null ? null : cropAspectBox.getValue();
    if (preset == null || preset.header()) return new int[]{0, 0};
    return (preset.outW() > 0 && preset.outH() > 0)
        ? new int[]{preset.outW(), preset.outH()}
        : new int[]{0, 0};
  }
}
