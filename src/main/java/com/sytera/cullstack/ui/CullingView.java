package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.Messages;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Cull mode: fills the whole window with one large image and steps through
 * the items, preloading neighbours in two tiers, with zoom, pick/reject,
 * stars and colour labels, a histogram panel, a film strip, face snap-zoom
 * and clipping warnings.
 */
public final class CullingView {

    /** Number of culling windows currently open. */
    private static int open;

    private final Stage stage = new Stage();
    private List<FileItem> items;
    private int index;
    /** MAIN item → its stack members, set before the window opens. This view
     *  steps the inside list ([items]) and Left/Right cross stack boundaries
     *  like enter/leave. */
    private Map<FileItem, List<FileItem>> stackOf = Map.of();
    /** Outside list + position while stepping inside a stack, else null. */
    private List<FileItem> mainItems;
    private int mainIndex;
    private final Label stackLabel = new Label();

    private double zoom = 1.0;
    private boolean autoAdvance = true;
    /** True between ScrollStarted and ScrollFinished — i.e. we're in a
     *  trackpad gesture, distinct from a discrete mouse-wheel click. */
    private boolean inTrackpadGesture = false;
    /** True between ZoomStarted and ZoomFinished. */
    private boolean inZoomGesture = false;
    /** True once the gesture has shown a two-finger scroll: zoom events of
     *  the same gesture are then ignored. */
    private boolean gestureScrollMode = false;

    /** Accumulates raw scroll deltas across a gesture so only the FIRST clear
     *  horizontal swipe in a gesture steps a photo; further events are
     *  consumed until the next gesture. */
    private double swipeAccumX = 0.0;
    private double swipeAccumY = 0.0;
    private boolean swipeFiredThisGesture = false;
    /** True once a zoom event has been applied in the current gesture; the
     *  scroll events of that gesture are then consumed without panning or
     *  swiping. Cleared on ScrollStarted/ScrollFinished. */
    private boolean gestureLockedToZoom = false;
    /** Cumulative zoom from unannounced zoom events not yet committed. */
    private double pendingZoom = 1.0;
    /** Horizontal scroll distance in px that commits one photo. */
    private static final double SWIPE_PX = 80.0;
    /** Zoom factors this close to 1.0 are ignored as finger jitter. */
    private static final double ZOOM_NOISE = 0.005;
    /** Outside an announced zoom gesture, the accumulated factor must move
     *  this far from 1.0 before it is applied. */
    private static final double ZOOM_COMMIT = 0.10;

    /** The one full-window image. */
    private final ImageView imageView = new ImageView();
    private final Label filenameLabel = new Label();
    private final Label positionLabel = new Label();
    /** "»" auto-advance indicator: green when on, grey when off. */
    private final Label advanceLabel = new Label();
    /** Shown while a RAW full-res decode is in flight. */
    private final javafx.scene.control.ProgressIndicator rawBusy =
            new javafx.scene.control.ProgressIndicator();
    /** Control hints line. */
    private final Label hintsLabel = new Label(Messages.t("culling.hints"));
    /** The hints bar, kept so [refreshHints] can show/hide it: when the hint
     *  text is empty the bar would be an empty black strip, so it is hidden. */
    private HBox hintsBar;

    // Exposure-AI chips beside the filename: 👁 closed eyes, ⚠ explicit,
    // 🙂 faces, 🧍 people, ✦ AI generated, ✨ semantic phrases. Rebuilt on
    // every item change.
    private final javafx.scene.layout.HBox aiChips = new javafx.scene.layout.HBox(6);
    /** The user tags of the current photo (NOT the AI kinds, which live on
     *  [aiChips]) as colour chips. */
    private final javafx.scene.layout.HBox tagChips = new javafx.scene.layout.HBox(6);
    /** Opens the tag dialog for the passed items. */
    private java.util.function.Consumer<List<FileItem>> tagsHandler;
    /** Plays a video item; the Runnable is the on-finish callback. Null = V is inert. */
    private java.util.function.BiConsumer<FileItem, Runnable> videoPlayer;
    /** Exposure panel: luminance histogram and separate RGB histogram. */
    private final HistogramView histogram = new HistogramView();
    private final HistogramView rgbHistogram = new HistogramView();
    /** Zoom lock (L): while set, navigating between frames keeps the current
     *  zoom level and pan position. Persisted across runs. */
    private boolean zoomLocked = com.sytera.cullstack.util.AppPreferences.isCullZoomLocked();
    /** Status-bar marker showing the zoom lock is on. */
    private final Label zoomLockBadge = new Label(Messages.t("culling.zoom_locked_badge"));
    /** Face spots of the shown photo, sorted biggest first, computed off-thread
     *  on first use; [faceCursor] tracks the cycle. */
    private List<FaceSpot> faceSpots;
    private int faceSpotsEpoch = -1;
    private int faceCursor = -1;
    /** Epoch already scheduled on the face loader — stops a second detection
     *  being queued while the first is running. */
    private int faceSearchEpoch = -1;
    /** Epoch where F was pressed before a frame was shown; [onFrameShown]
     *  runs the detection for exactly that epoch. */
    private int faceWantedEpoch = -1;
    /** Debounces the zoomed sharp/RAW upgrade so it only runs for photos the
     *  user actually stays on. */
    private final javafx.animation.PauseTransition upgradeDelay =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(200));
    private final java.util.concurrent.ExecutorService faceLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-faces");
                t.setDaemon(true);
                return t;
            });
    /** Clipping heatmap overlay. */
    private final ClippingOverlay clipping = new ClippingOverlay(imageView);
    /** Play-badge over the current image when it's a video. */
    private final Label playBadge = new Label("▶");
    /** Shown when no image could be decoded for the current item. */
    private final Label noPreviewBadge = new Label(Messages.t("grid.unreadable"));
    /** Brief action confirmation text in the status bar. */
    private final Label toastLabel = new Label();
    private final RatingBadge ratingBadge = new RatingBadge(this::shownItem);
    private javafx.animation.PauseTransition toastTimer;
    private static final int FILM_CELLS = 13;
    /**
     * Cell edge length in px, taken from the thumbnail-size preference; the cells are square.
     */
    private final double FILM_H = com.sytera.cullstack.util.AppPreferences.getThumbnailSize();
    private final ImageView[] filmViews = new ImageView[FILM_CELLS];
    private final javafx.scene.layout.StackPane[] filmCells = new javafx.scene.layout.StackPane[FILM_CELLS];
    private final int[] filmTarget = new int[FILM_CELLS]; // items index per cell, -1 = edge
    /** Per-cell star / colour badges, updated alongside the thumbnail.
     *  Cleared for edge cells. */
    private final javafx.scene.control.Label[] filmStars = new javafx.scene.control.Label[FILM_CELLS];
    private final javafx.scene.control.Label[] filmColor = new javafx.scene.control.Label[FILM_CELLS];
    private static final String STAR_BADGE_STYLE =
        "-fx-text-fill:#ffd54f; -fx-font-size:0.7em; -fx-font-weight:bold;"
            + " -fx-background-color:rgba(0,0,0,0.55); -fx-padding:0 3 0 3;";
    private static final String COLOR_BADGE_BASE =
        "-fx-font-size:0.9em; -fx-background-color:rgba(0,0,0,0.4); -fx-padding:0 2 0 2;"
            + " -fx-text-fill:";
    private javafx.scene.layout.HBox filmstrip;
    private volatile int filmGen;
    private final java.util.concurrent.ExecutorService filmLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-filmstrip");
                t.setDaemon(true);
                // Minimum priority, so film-strip thumbnails yield to the decode lanes.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    // Loads the photo that is currently shown.
    private final java.util.concurrent.ExecutorService currentLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-current");
                t.setDaemon(true);
                return t;
            });
    // SHARPEN LANE: full-res upgrades for photos served from the preload cache,
    // kept off the current lane so the next photo's first load never queues
    // behind them.
    private final java.util.concurrent.ExecutorService sharpenLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-sharpen");
                t.setDaemon(true);
                return t;
            });
    // PREVIEW LANE: neighbours' fast preview fetch, kept off the full-res lane
    // so it never queues behind a heavy prefetch decode.
    private final java.util.concurrent.ExecutorService previewLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-preview");
                t.setDaemon(true);
                return t;
            });
    // Full-res neighbour prefetch and zoom upgrades, at lowered priority so it
    // doesn't compete with the current-photo load.
    private final java.util.concurrent.ExecutorService prefetchLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-prefetch");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
    /** A source whose PIXEL COUNT crosses this (~32 megapixels) is first shown
     *  as a bounded glance instead of a full decode. Gated by pixels
     *  (header-only) because on-disk bytes say little about decoded size. */
    private static final long HUGE_SOURCE_PIXELS = 32_000_000L;

    // PRELOAD tier: decoded frames, SoftReference-cached so memory pressure
    // drops cache entries instead of causing an OutOfMemoryError. The most
    // recently used ones are also held STRONG in [kept], bounded by count and
    // bytes.
    private final java.util.concurrent.ConcurrentHashMap<java.io.File, java.lang.ref.SoftReference<Cached>> preload =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** LRU recency for the preload (File → last touch, nanos). */
    private final java.util.concurrent.ConcurrentHashMap<java.io.File, Long> preloadUsed =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final long PRELOAD_BYTES = 400L * 1024 * 1024; // target cap for the soft set (bytes)
    private static final int PRELOAD_KEEP = 4;     // most-recent entries kept STRONG
    // Strong references to the most recent frames, bounded by [PRELOAD_KEEP]
    // and [KEPT_BYTES].
    private final java.util.concurrent.ConcurrentHashMap<java.io.File, Cached> kept =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final long KEPT_BYTES = 600L * 1024 * 1024;  // strong-keep budget

    // Full-res hand-off: the sharpen decode and the preloader can hit the same
    // file at once; one future per file makes the second wait for and reuse
    // the first one's decode.
    private final java.util.concurrent.ConcurrentHashMap<java.io.File,
            java.util.concurrent.CompletableFuture<javafx.scene.image.Image>> fullInFlight =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Caps the current-photo decodes running on their own threads: at most 3
     *  at once, including ones abandoned after the view moved on. */
    private final java.util.concurrent.Semaphore leftBehind =
            new java.util.concurrent.Semaphore(3);
    /** Bumped on every navigation; work started for an older epoch drops its
     *  result. */
    private final java.util.concurrent.atomic.AtomicInteger loadEpoch =
            new java.util.concurrent.atomic.AtomicInteger(0);
    // What the shown frame is: its file, whether it is the full-resolution
    // decode, and which epoch already requested a full-res upgrade.
    private java.io.File currentFile;
    private boolean currentFull;
    /**
     * −1 means no request yet. The value is compared with loadEpoch to allow one upgrade per
     * navigation.
     */
    private int fullResRequestedEpoch = -1;
    /** Epoch already requested a RAW full decode, so it fires at most once per
     *  item (see [maybeRequestRawDecode]). */
    private int rawDecodeRequestedEpoch = -1;
    private boolean closing;

    /** True while a culling window is on screen. */
    public static boolean isOpen() {
        return open > 0;
    }

    private Cached preloadGet(java.io.File f) {
        // Strong tier first. A soft entry whose referent the GC has already cleared reads as a
        // miss.
        Cached c = kept.get(f);
        if (c == null) {
            java.lang.ref.SoftReference<Cached> ref = preload.get(f);
            c = ref == null ? null : ref.get();
        }
        // Only hits refresh recency, so a miss never moves a file up in trimPreload's ordering.
        if (c != null) preloadUsed.put(f, System.nanoTime());
        return c;
    }

    /** Store a frame in both tiers. While a full copy is held it is never
     *  replaced by a glance or preview. */
    private void preloadPut(java.io.File f, javafx.scene.image.Image img, boolean full) {
        if (img == null) return; // a failed decode is not a preload; don't claim one
        if (!full) {
            Cached existing = kept.get(f);
            if (existing == null) {
                java.lang.ref.SoftReference<Cached> ref = preload.get(f);
                existing = ref == null ? null : ref.get();
            }
            if (existing != null && existing.full()) return; // never downgrade
        }
        // The same Cached object goes into both maps. While kept holds it, the soft reference
        // cannot be cleared.
        Cached c = new Cached(img, full);
        preload.put(f, new java.lang.ref.SoftReference<>(c));
        kept.put(f, c);
        // The touch time feeds the oldest-first ordering in trimPreload.
        preloadUsed.put(f, System.nanoTime());
    }

    /**
     * Run [task] on a FRESH daemon thread so the calling thread can give up
     * the moment [epoch] is stale. A [leftBehind] permit is taken before the
     * thread starts and released when the task ends, so abandoned decodes
     * still count against the cap until they finish.
     */
    private javafx.scene.image.Image whileShown(int epoch,
            java.util.function.Supplier<javafx.scene.image.Image> task) {
        // Wait for a permit, but give up as soon as the view moves on.
        try {
            // Polls in 40 ms slices instead of blocking on the semaphore. If all three permits are
            // held, possibly by decodes nobody waits for any more, a navigation ends this wait
            // within about 40 ms instead of queueing behind them.
            boolean got;
            do {
                got = leftBehind.tryAcquire(40, java.util.concurrent.TimeUnit.MILLISECONDS);
            } while (!got && epoch == loadEpoch.get());
            // Null here means no permit was taken, so nothing must be released on this path.
            if (!got) return null; // stale while waiting — drop
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
        }
        java.util.concurrent.CompletableFuture<javafx.scene.image.Image> fut =
                new java.util.concurrent.CompletableFuture<>();
        // The decode thread releases the permit itself, not the caller. A decode the caller has
        // stopped waiting for keeps its slot until it really finishes, so the cap of 3 bounds live
        // decode threads rather than waiting callers.
        Thread t = new Thread(() -> {
            try {
                fut.complete(task.get());
            } catch (Throwable th) {
                // Any failure of the task completes the future with null. The waiting loop below
                // therefore never sees an exceptional completion and treats failure like a missing
                // image.
                fut.complete(null);
            } finally {
                leftBehind.release();
            }
        }, "cull-current-decode");
        t.setDaemon(true);
        t.start();
        while (true) {
            try {
                // Same 40 ms slice as the permit wait. Each timeout rechecks the epoch, so the
                // lane thread is freed for the next photo soon after a navigation while the decode
                // runs on alone.
                return fut.get(40, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException tte) {
                if (epoch != loadEpoch.get()) return null; // orphan finishes alone
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Decode a photo at full resolution ONCE per file, even when the sharpen
     * lane and a preloader hit it at the same time — the second caller waits
     * for the first one's decode instead of allocating a duplicate bitmap.
     * Null on failure.
     */
    private javafx.scene.image.Image fullOnce(java.io.File local) {
        java.util.concurrent.CompletableFuture<javafx.scene.image.Image> mine =
                new java.util.concurrent.CompletableFuture<>();
        java.util.concurrent.CompletableFuture<javafx.scene.image.Image> existing =
                fullInFlight.putIfAbsent(local, mine);
        if (existing != null) {
            try {
                return existing.get(); // plain get(): the winner always completes
            } catch (Exception ex) {
                return null;
            }
        }
        try {
            Image img = loadImageOf(local);
            // Completed before returning so every waiter wakes with the same bitmap. The Throwable
            // branch completes with null so a waiter is never left blocked on a failed decode.
            mine.complete(img);
            return img;
        } catch (Throwable th) {
            mine.complete(null);
            return null;
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this caller's
            // future, so a finished future does not stay mapped. The next request for the file
            // decodes again or is served from the preload.
            fullInFlight.remove(local, mine);
        }
    }

    /**
     * Keep the preload cache inside its budgets by evicting the OLDEST
     * (least-recent) entries. The strong set is the most-recent
     * [PRELOAD_KEEP] bounded by [KEPT_BYTES].
     */
    private void trimPreload() {
        // An entry counts as gone only when its soft reference was cleared and no strong copy of
        // the file exists.
        preload.entrySet().removeIf(e -> e.getValue().get() == null && !kept.containsKey(e.getKey()));
        preloadUsed.keySet().retainAll(preload.keySet()); // drop records for files no longer held
        java.util.List<java.io.File> byRecent = new java.util.ArrayList<>(preload.keySet());
        // Ordered oldest first. A file with no recency record sorts as 0, i.e. as the oldest.
        byRecent.sort(java.util.Comparator.comparingLong(f -> preloadUsed.getOrDefault(f, 0L)));
        java.util.Set<java.io.File> keep = new java.util.HashSet<>();
        long keptBytes = 0;
        // Walks from the newest down, taking at most PRELOAD_KEEP files into the strong set until
        // their bytes would pass KEPT_BYTES (629,145,600). Example: four 24 MP frames at
        // 96,000,000 bytes each total 384,000,000 and all stay strong. 60 MP frames at 240,000,000
        // each stop after two, because a third would reach 720,000,000.
        for (int i = byRecent.size() - 1; i >= 0 && keep.size() < PRELOAD_KEEP; i--) {
            java.io.File f = byRecent.get(i);
            long bytes = bytesOf(f);
            if (!keep.isEmpty() && keptBytes + bytes > KEPT_BYTES) break; // the newest always survives
            keep.add(f);
            keptBytes += bytes;
        }
        kept.keySet().retainAll(keep); // drop the strong ref of anything past the keep budget
        // Soft-set cap so it can't grow unbounded between GC clears.
        long softBytes = byRecent.stream().mapToLong(this::bytesOf).sum();
        // Evicts oldest first and never touches the PRELOAD_KEEP newest positions, so nothing
        // removed here is in the strong set. It stops once at most 8 entries remain and the bytes
        // are within PRELOAD_BYTES (419,430,400). Example: 12 entries of 96,000,000 bytes lose the
        // 8 oldest, leaving 4 at 384,000,000.
        for (int i = 0; i < byRecent.size() - PRELOAD_KEEP
                && (preload.size() > 8 || softBytes > PRELOAD_BYTES); i++) {
            java.io.File oldest = byRecent.get(i);
            softBytes -= bytesOf(oldest);
            preload.remove(oldest);
            preloadUsed.remove(oldest);
        }
    }

    private long bytesOf(java.io.File f) {
        Cached c = kept.get(f);
        if (c == null) {
            java.lang.ref.SoftReference<Cached> ref = preload.get(f);
            c = ref == null ? null : ref.get();
        }
        // Estimates the decoded size at 4 bytes per pixel, so 6000 × 4000 gives 96,000,000. A file
        // with no live frame counts as 0.
        return c == null ? 0 : (long) c.img().getWidth() * (long) c.img().getHeight() * 4;
    }

    public CullingView(List<FileItem> items, int startIndex) {
        this.items = items;
        // Clamped into range. An empty list gives 0.
        this.index = Math.max(0, Math.min(items.size() - 1, startIndex));
        buildUi();
    }

    private void buildUi() {
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        javafx.scene.layout.StackPane center = new javafx.scene.layout.StackPane(
                imageView, clipping, playBadge, noPreviewBadge, ratingBadge.flash());
        center.setAlignment(javafx.geometry.Pos.CENTER);
        histogram.setVisible(false);
        rgbHistogram.setVisible(false);
        rgbHistogram.setSeparate(true);
        clipping.setVisible(false);
        // Whenever the displayed bitmap changes, let the visible analyses
        // recompute.
        imageView.imageProperty().addListener((o, oldImg, newImg) -> {
            // Analyses follow every image swap (thumbnail, preview, full, RAW), but only for
            // panels that are visible.
            if (histogram.isVisible()) histogram.show(newImg);
            if (clipping.isVisible()) clipping.refine(newImg);
        });
        playBadge.setStyle("-fx-text-fill: white; -fx-font-size: 3.2em;"
                + " -fx-background-color: rgba(0,0,0,0.55); -fx-background-radius: 999;"
                + " -fx-padding: 0.3em 0.45em 0.3em 0.6em;");
        playBadge.setMouseTransparent(true); // clicks pass through to the click handler
        playBadge.setVisible(false);
        noPreviewBadge.setStyle("-fx-text-fill: white; -fx-font-size: 1.4em;"
                + " -fx-background-color: rgba(0,0,0,0.55); -fx-background-radius: 0.5em;"
                + " -fx-padding: 0.5em 1em;");
        noPreviewBadge.setMouseTransparent(true);
        noPreviewBadge.setVisible(false);
        // Double-click toggles fit ↔ 1:1 anchored at the pointer; a single
        // click at fit plays the current video.
        center.setOnMouseClicked(e -> {
            // isStillSincePress stops the end of a drag-pan from counting as a click.
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY && e.isStillSincePress()
                    && e.getClickCount() == 2
                    && imageView.isVisible() && imageView.getImage() != null) {
                toggleFitZoom(e.getX(), e.getY());
                center.setCursor(zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT);
                return;
            }
            // A single click plays a video only at fit, so releasing after a pan on a zoomed image
            // starts nothing.
            if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY && e.isStillSincePress()
                    && zoom <= 1.0) playCurrentVideo();
        });
        // The center must be resizable (not pinned to the image's full size), otherwise a
        // zoomed-in image propagates its huge preferred size up the layout and pushes the
        // bottom status bar off-screen. The image scales to fit and the clip hides the excess.
        center.setMinSize(0, 0);
        center.setStyle("-fx-background-color: black;");
        imageView.fitWidthProperty().bind(center.widthProperty());
        // Each new image recomputes the 1:1 target, since a preview and its full decode differ in
        // pixel width.
        imageView.imageProperty().addListener((o, a, b) -> retargetOneToOne());
        imageView.fitHeightProperty().bind(center.heightProperty());
        // Clip the zoomed-in image to the center pane so the status bar below stays visible.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(center.widthProperty());
        clip.heightProperty().bind(center.heightProperty());
        center.setClip(clip);

        // An array so the press and drag lambdas can share and update the offset.
        double[] dragStart = new double[2];
        center.setOnMousePressed(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                // Stores the pointer minus the current translate, so a drag moves the image by
                // exactly the pointer's travel.
                dragStart[0] = e.getSceneX() - imageView.getTranslateX();
                dragStart[1] = e.getSceneY() - imageView.getTranslateY();
                center.setCursor(javafx.scene.Cursor.CLOSED_HAND);
                e.consume();
            }
        });
        center.setOnMouseDragged(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                imageView.setTranslateX(e.getSceneX() - dragStart[0]);
                imageView.setTranslateY(e.getSceneY() - dragStart[1]);
                e.consume();
            }
        });
        // Restore the cursor on release AND on plain hover, so a click without a
        // move doesn't leave it as CLOSED_HAND.
        center.setOnMouseReleased(e ->
                center.setCursor(zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));
        center.setOnMouseMoved(e ->
                center.setCursor(zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));

        filenameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 0.9em;");
        filenameLabel.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_ELLIPSIS);
        positionLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        hintsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        updateAdvanceIndicator();
        rawBusy.setPrefSize(14, 14);
        rawBusy.setMaxSize(14, 14);
        rawBusy.setVisible(false);
        rawBusy.setMouseTransparent(true); // decorative — clicks/zoom pass through
        aiChips.setAlignment(javafx.geometry.Pos.CENTER);
        aiChips.setMouseTransparent(true);
        tagChips.setAlignment(javafx.geometry.Pos.CENTER);
        tagChips.setMouseTransparent(true);
        toastLabel.setVisible(false);
        toastLabel.setMouseTransparent(true);
        toastLabel.setStyle("-fx-text-fill:#8bc34a; -fx-font-size:0.8em;");
        zoomLockBadge.setStyle("-fx-text-fill:#ffb74d; -fx-font-size:0.8em;");
        zoomLockBadge.setMouseTransparent(true);
        zoomLockBadge.setVisible(zoomLocked);
        zoomLockBadge.managedProperty().bind(zoomLockBadge.visibleProperty());
        stackLabel.setMouseTransparent(true);
        stackLabel.setStyle("-fx-background-color:#1976d2; -fx-text-fill:white; -fx-font-size:0.8em;"
                + " -fx-padding:1 7 1 7; -fx-background-radius:8;");
        stackLabel.setVisible(false);
        stackLabel.managedProperty().bind(stackLabel.visibleProperty());
        HBox statusBar = new HBox(16, filenameLabel, positionLabel, stackLabel,
                ratingBadge.badge(), advanceLabel, zoomLockBadge, tagChips, aiChips, toastLabel, rawBusy);
        statusBar.setAlignment(Pos.CENTER);
        statusBar.setPadding(new Insets(8, 14, 8, 14));
        statusBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        // Wrap the hints label so the bar can't be wider than the window.
        hintsLabel.setWrapText(true);
        hintsLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        refreshHints();
        hintsBar = new HBox(hintsLabel);
        hintsBar.managedProperty().bind(hintsBar.visibleProperty());
        hintsBar.setAlignment(Pos.CENTER);
        hintsBar.setPadding(new Insets(6, 10, 6, 10));
        hintsBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        BorderPane root = new BorderPane();
        root.setCenter(center);
        filmstrip = buildFilmstrip();
        // Size the histogram panels before the row width is known; the width
        // listener below re-sizes them to the space beside the centre cell.
        sizeHistograms(0);
        // The histograms overlay the film strip: luminance on the right, RGB on the left.
        javafx.scene.layout.StackPane.setAlignment(histogram, javafx.geometry.Pos.CENTER_RIGHT);
        javafx.scene.layout.StackPane.setMargin(histogram, new javafx.geometry.Insets(0, 8, 0, 0));
        javafx.scene.layout.StackPane.setAlignment(rgbHistogram, javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.StackPane.setMargin(rgbHistogram, new javafx.geometry.Insets(0, 0, 0, 8));
        javafx.scene.layout.StackPane filmRow = new javafx.scene.layout.StackPane(filmstrip, histogram, rgbHistogram);
        filmRow.widthProperty().addListener((obs, old, width) -> sizeHistograms(width.doubleValue()));
        filmstrip.setMinWidth(0);
        filmRow.setMinWidth(0);
        // The strip may compress to zero, but no child may widen the window itself.
        javafx.scene.shape.Rectangle filmClip = new javafx.scene.shape.Rectangle();
        filmClip.widthProperty().bind(filmRow.widthProperty());
        filmClip.heightProperty().bind(filmRow.heightProperty());
        filmRow.setClip(filmClip);
        root.setBottom(new VBox(statusBar, filmRow, hintsBar));
        root.setStyle("-fx-background-color: black;");
        hintsLabel.maxWidthProperty().bind(root.widthProperty().subtract(24));

        // Trackpad gestures emit both Scroll and Zoom events. Gesture start/end
        // is tracked via ScrollStarted/ZoomStarted/*Finished so one gesture is
        // handled either as pan/swipe or as zoom.
        //
        // Mouse wheel clicks arrive as plain scroll events outside a gesture and
        // zoom directly.
        center.setOnScroll(e -> {
            // Trackpad path: pan when zoomed in, otherwise accumulate a swipe.
            if (inTrackpadGesture) {
                // Once a gesture has applied a zoom, its scroll events are swallowed, so a pinch
                // neither pans nor steps photos.
                if (gestureLockedToZoom) {
                    e.consume();
                    return;
                }
                // Marks the gesture as a scroll, so later zoom events in it are ignored (see
                // setOnZoom).
                gestureScrollMode = true;
                // With the zoom lock on, a zoomed trackpad gesture swipes between photos instead
                // of panning.
                if (zoom > 1.0 && !zoomLocked) {
                    imageView.setTranslateX(imageView.getTranslateX() + e.getDeltaX());
                    imageView.setTranslateY(imageView.getTranslateY() + e.getDeltaY());
                    clampPan();
                    e.consume();
                    return;
                }
                if (zoom <= 1.0 || zoomLocked) {
                    // Only commit one photo per gesture: swipeAccum grows on every
                    // event until SWIPE_PX is reached horizontally, then ONE
                    // prev/next fires and the rest of the gesture is consumed.
                    if (!swipeFiredThisGesture) {
                        swipeAccumX += e.getDeltaX();
                        swipeAccumY += e.getDeltaY();
                        // Needs 80 px of horizontal travel that also exceeds the vertical travel.
                        // For example, an accumulated −90, 30 steps forward, while −90, 120 does
                        // nothing.
                        if (Math.abs(swipeAccumX) >= SWIPE_PX && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                            goTo(swipeAccumX < 0 ? index + 1 : index - 1);
                            swipeFiredThisGesture = true;
                        }
                    }
                    e.consume();
                }
                return;
            }
            // Mouse wheel: ignore INERTIA events and mostly-horizontal scrolls;
            // a vertical step zooms at the pointer.
            if (!e.isInertia()
                    && e.getDeltaY() != 0
                    && !(Math.abs(e.getDeltaX()) > Math.abs(e.getDeltaY()))) {
                // One wheel click zooms 15 % in or out; two clicks in give 1.15² ≈ 1.32.
                double factor = e.getDeltaY() > 0 ? 1.15 : 1 / 1.15;
                zoomAt(e.getX(), e.getY(), factor);
                e.consume();
            } else {
                e.consume();
            }
        });
        // All per-gesture state is reset at both start and finish, so nothing carries from one
        // gesture into the next.
        center.setOnScrollStarted(e -> {
            inTrackpadGesture = true;
            inZoomGesture = false;
            gestureScrollMode = false;
            swipeAccumX = 0.0;
            swipeAccumY = 0.0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom = false;
            pendingZoom = 1.0;
        });
        center.setOnScrollFinished(e -> {
            inTrackpadGesture = false;
            gestureScrollMode = false;
            swipeAccumX = 0.0;
            swipeAccumY = 0.0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom = false;
            pendingZoom = 1.0;
        });
        // An announced zoom gesture applies every factor directly; zoom events
        // outside one accumulate until they clearly exceed [ZOOM_COMMIT].
        center.setOnZoomStarted(e -> {
            // A scroll gesture already in progress owns it.
            if (inTrackpadGesture) return;
            inZoomGesture = true;
            pendingZoom = 1.0;
        });
        center.setOnZoomFinished(e -> {
            inZoomGesture = false;
            pendingZoom = 1.0;
        });
        center.setOnZoom(e -> {
            double raw = e.getZoomFactor();
            // Factors between 0.995 and 1.005 are consumed with no effect, not even on
            // pendingZoom.
            if (Math.abs(raw - 1.0) < ZOOM_NOISE) { e.consume(); return; }
            // Committed to scroll/swipe for this gesture — ignore zoom.
            if (gestureScrollMode || swipeFiredThisGesture) { pendingZoom = 1.0; e.consume(); return; }
            double factor;
            if (inZoomGesture) {
                // Announced pinch: apply directly.
                factor = e.getZoomFactor();
            } else {
                // Unannounced zoom events: accumulate until the gesture clearly
                // is a pinch.
                pendingZoom *= raw;
                // Example: unannounced factors 1.04, 1.04 and 1.03 multiply to about 1.114. That
                // passes the 0.10 threshold on the third event, which applies the whole 1.114 at
                // once.
                if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) { e.consume(); return; }
                factor = pendingZoom;
                pendingZoom = 1.0;
            }
            // From here on, this gesture's scroll events are swallowed (see setOnScroll).
            gestureLockedToZoom = true;
            zoomAt(e.getX(), e.getY(), factor);
            e.consume();
        });
        center.setOnSwipeLeft(e -> { next(); e.consume(); });
        center.setOnSwipeRight(e -> { previous(); e.consume(); });

        javafx.scene.Scene scene = new javafx.scene.Scene(root, 1400, 900, javafx.scene.paint.Color.BLACK);
        scene.setOnKeyPressed(e -> {
            // Shortcut+Z undo, Shortcut+Shift+Z redo.
            if (e.isShortcutDown() && e.getCode() == KeyCode.Z) {
                if (e.isShiftDown()) com.sytera.cullstack.service.UndoStack.get().redo();
                else com.sytera.cullstack.service.UndoStack.get().undo();
                // Undo and redo may change any rating, flag, colour or tag of the shown photo, so
                // the overlay is repainted.
                refreshMetadataOverlay();
                e.consume();
                return;
            }
            // ⌘1-9 quick-tag the shown photo from the user tag list.
            if (e.isShortcutDown()) {
                // Digits held with the shortcut key are tag slots; without it they fall through to
                // the ratings and colours below.
                int slot = tagSlot(e.getCode());
                if (slot > 0) { quickTag(slot); e.consume(); return; }
            }
            switch (e.getCode()) {
                case LEFT -> previous();
                case RIGHT, SPACE -> next();
                case DOWN -> enterStack();
                case UP -> leaveStack(false);
                case S -> { if (mainItems != null) leaveStack(false); else enterStack(); }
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
                // Correct the closed-eye detection of the shown photo.
                case E -> toggleEyeCorrection();
                case A -> toggleAiChips(); // hide/show the AI chips
                case H -> toggleHistogram();
                case J -> toggleClipping();
                case L -> toggleZoomLock();
                case Z -> {
                    // Z = fit ↔ 1:1 only with no modifier held; the jump is centred.
                    if (!e.isShortcutDown() && !e.isAltDown()) toggleFitZoom(-1, -1); }
                case F -> zoomToFace();
                case T -> openTagsForCurrent();
                case V -> playCurrentVideo();
                // Alt selects each digit's second colour. 9 has no Alt variant.
                case DIGIT6, NUMPAD6 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED); maybeAdvance(e.isShiftDown()); }
                case DIGIT7, NUMPAD7 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); maybeAdvance(e.isShiftDown()); }
                case DIGIT8, NUMPAD8 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN); maybeAdvance(e.isShiftDown()); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE); maybeAdvance(e.isShiftDown()); }
                case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE); maybeAdvance(e.isShiftDown()); }
                case ENTER -> stage.setFullScreen(!stage.isFullScreen());
                // Esc backs out one level: from INSIDE a stack it leaves the
                // stack; otherwise it closes the window.
                case ESCAPE -> { e.consume(); if (mainItems != null) leaveStack(false); else close(); }
                // Keyboard zoom anchored on the visible centre, 15 % per step.
                case PLUS, EQUALS, ADD -> zoomAtCenter(1.15);
                case MINUS, SUBTRACT -> zoomAtCenter(1.0 / 1.15);
                default -> { }
            }
        });
        PanicBlank.install(scene, null);
        stage.setScene(scene);
        stage.setTitle(Messages.t("culling.title"));
        ratingBadge.attach();
        stage.setOnHidden(e -> {
            // Balances the increment in show().
            open--;
            ratingBadge.detach();
            histogram.dispose();
            rgbHistogram.dispose();
            clipping.dispose();
            // Queued tasks on every lane are dropped and running ones are interrupted.
            faceLoader.shutdownNow();
            filmLoader.shutdownNow();
            currentLoader.shutdownNow();
            sharpenLoader.shutdownNow();
            previewLoader.shutdownNow();
            prefetchLoader.shutdownNow();
            // Drop the strongly held decoded frames at session end.
            kept.clear();
        });
    }

    private void close() {
        // Ignores a second close request while the runLater below is still pending.
        if (closing) return;
        closing = true;
        javafx.application.Platform.runLater(() -> {
            if (stage.isFullScreen()) stage.setFullScreen(false);
            stage.close();
        });
    }

    public void show() {
        // Counted before the stage is shown, so isOpen() is already true during the first load.
        open++;
        stage.show();
        // NO_MATCH removes the platform's exit key, so Esc reaches the key handler (leave stack or
        // close) instead of only leaving full screen.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.setFullScreen(true);
        stage.requestFocus();
        loadCurrent();
        // Compute semantic photo tags for all items + stack members and refresh
        // the chips when they land.
        java.util.LinkedHashSet<com.sytera.cullstack.model.FileItem> toTag =
                new java.util.LinkedHashSet<>(items);
        // Stack members are tagged too, since they become the items list after entering a stack.
        for (List<com.sytera.cullstack.model.FileItem> ms : stackOf.values()) toTag.addAll(ms);
        com.sytera.cullstack.service.SemanticBadges.computeAsync(new ArrayList<>(toTag), () ->
                javafx.application.Platform.runLater(() -> {
                    // items may by then be a stack's member list; the chips follow whatever is
                    // shown.
                    if (!items.isEmpty()) refreshAiChips(items.get(index));
                }));
    }

    private void goTo(int newIndex) {
        // Out-of-range steps are ignored, so outside a stack Left at the first photo and Right at
        // the last do nothing.
        if (items.isEmpty() || newIndex < 0 || newIndex >= items.size()) return;
        index = newIndex;
        faceSpots = null;
        faceCursor = -1;
        // With the zoom lock on and the view zoomed, scale and pan carry over to the next photo;
        // otherwise every step starts at fit.
        if (!(zoomLocked && zoom > 1.0)) {
            zoom = 1.0;
            imageView.setScaleX(1.0);
            imageView.setScaleY(1.0);
            imageView.setTranslateX(0.0);
            imageView.setTranslateY(0.0);
        }
        loadCurrent();
    }

    private javafx.scene.layout.HBox buildFilmstrip() {
        javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(4);
        box.setAlignment(javafx.geometry.Pos.CENTER);
        box.setPadding(new javafx.geometry.Insets(6, 8, 6, 8));
        box.setStyle("-fx-background-color: rgba(0,0,0,0.85);");
        box.setMinHeight(FILM_H + 20);
        for (int i = 0; i < FILM_CELLS; i++) {
            final int col = i;
            ImageView thumb = new ImageView();
            thumb.setPreserveRatio(true);
            thumb.setFitWidth(FILM_H - 6);
            thumb.setFitHeight(FILM_H - 6);
            thumb.setSmooth(true);
            filmViews[i] = thumb;
            javafx.scene.control.Label colorDot = new javafx.scene.control.Label();
            colorDot.setMouseTransparent(true);
            javafx.scene.layout.StackPane.setAlignment(colorDot, javafx.geometry.Pos.BOTTOM_RIGHT);
            javafx.scene.layout.StackPane.setMargin(colorDot, new javafx.geometry.Insets(0, 3, 4, 0));
            javafx.scene.control.Label starBadge = new javafx.scene.control.Label();
            starBadge.setMouseTransparent(true);
            starBadge.setStyle(STAR_BADGE_STYLE);
            javafx.scene.layout.StackPane.setAlignment(starBadge, javafx.geometry.Pos.BOTTOM_LEFT);
            javafx.scene.layout.StackPane.setMargin(starBadge, new javafx.geometry.Insets(0, 0, 4, 3));
            filmColor[i] = colorDot;
            filmStars[i] = starBadge;
            javafx.scene.layout.StackPane cell = new javafx.scene.layout.StackPane(thumb, colorDot, starBadge);
            cell.setMinSize(FILM_H, FILM_H);
            cell.setPrefSize(FILM_H, FILM_H);
            cell.setMaxSize(FILM_H, FILM_H);
            cell.setAlignment(javafx.geometry.Pos.CENTER);
            // Initial single border; [setCellBorder] later paints the current-photo
            // ring and the pick/reject flag ring.
            cell.setStyle("-fx-border-color: transparent; -fx-border-width: 3;");
            cell.setCursor(javafx.scene.Cursor.HAND);
            cell.setOnMouseClicked(e -> {
                int target = filmTarget[col];
                // Clicks on the current cell or an unmapped one are ignored.
                if (target >= 0 && target < items.size() && target != index) goTo(target);
            });
            filmCells[i] = cell;
            filmTarget[i] = -1;
            box.getChildren().add(cell);
        }
        return box;
    }

    /** (Re)render the strip around the current index — cached thumbs
     *  immediately, uncached ones streamed in on the filmstrip worker. */
    private void updateFilmstrip() {
        if (filmstrip == null) return;
        // Each render bumps filmGen, and queued thumbnail tasks from older renders skip their
        // decode.
        final int gen = ++filmGen;
        // With 13 cells, cell 6 is the current photo, and the cells map to index − 6 .. index + 6.
        final int center = FILM_CELLS / 2;
        for (int col = 0; col < FILM_CELLS; col++) {
            final int cellIndex = col;
            final int idx = index - center + col;
            final javafx.scene.layout.StackPane cell = filmCells[col];
            final ImageView thumb = filmViews[col];
            final boolean current = col == center;
            // Off-list cells are hidden and unmapped (−1), so their click handler does nothing.
            if (idx < 0 || idx >= items.size()) {
                filmTarget[col] = -1;
                thumb.setImage(null);
                cell.setStyle("");
                cell.setVisible(false);
                setCellBadges(col, null);
                continue;
            }
            cell.setVisible(true);
            filmTarget[col] = idx;
            final com.sytera.cullstack.model.FileItem item = items.get(idx);
            setCellBadges(col, item);
            thumb.setOpacity(current ? 1.0 : 0.5);
            setCellBorder(cell, current, item);
            javafx.scene.image.Image hit = cachedThumbFor(item);
            thumb.setImage(hit);
            if (hit == null) {
                filmLoader.submit(() -> {
                    // Checked on the worker before decoding, so fast stepping discards pending
                    // work for cells that have moved.
                    if (gen != filmGen) return;
                    javafx.scene.image.Image t = item.isLocal() && item.getLocalFile() != null
                            ? com.sytera.cullstack.service.ImageService.createThumbnail(item.getLocalFile())
                            : com.sytera.cullstack.service.ImageService.thumbnailFor(item);
                    if (t != null) javafx.application.Platform.runLater(() -> {
                        // The cell may have moved on to another photo meanwhile —
                        // accept only the thumbnail it still addresses.
                        if (filmTarget[cellIndex] == idx && idx < items.size() && items.get(idx) == item) {
                            filmViews[cellIndex].setImage(t);
                        }
                    });
                });
            }
        }
    }

    /** Paint a film-strip cell's star count + colour label badges from the
     *  rating store. NULL clears them (edge cells). */
    private void setCellBadges(int col, com.sytera.cullstack.model.FileItem item) {
        javafx.scene.control.Label star = filmStars[col];
        javafx.scene.control.Label dot = filmColor[col];
        if (item == null) { star.setText(""); dot.setText(""); return; }
        com.sytera.cullstack.service.RatingsStore store = com.sytera.cullstack.service.RatingsStore.get();
        int stars = store.getStars(item);
        star.setText(stars > 0 ? "★".repeat(stars) : "");
        com.sytera.cullstack.service.RatingsStore.ColorLabel c = store.getColor(item);
        if (c == com.sytera.cullstack.service.RatingsStore.ColorLabel.NONE) {
            dot.setText("");
        } else {
            dot.setText("●");
            dot.setStyle(COLOR_BADGE_BASE + c.swatchHex() + ";");
        }
    }

    /**
     * Paint a film-strip cell's two-layer border: an outer ring on the CURRENT photo
     * (blue) and an inset inner layer carrying the pick/reject FLAG (green / red).
     */
    private void setCellBorder(javafx.scene.layout.StackPane cell, boolean current, FileItem item) {
        String ring = current ? "#0a84ff" : "transparent";
        String inner = "transparent";
        if (item != null && !item.isDirectory()) {
            String c = switch (com.sytera.cullstack.service.RatingsStore.get()
                    .getFlag(item)) {
                case PICK -> "#43a047";
                case REJECT -> "#e53935";
                default -> "transparent";
            };
            inner = c;
        }
        // Two stacked borders: an outer 3 px ring for the current photo and an inner ring inset by
        // 3 px for the flag, so both show at once.
        cell.setStyle("-fx-border-color: " + ring + ", " + inner
                + "; -fx-border-width: 3, 3; -fx-border-insets: 0, 3;");
    }

    private javafx.scene.image.Image cachedThumbFor(com.sytera.cullstack.model.FileItem item) {
        // Local items look up by file first, then by their stable key; remote
        // items by the remote thumbnail key.
        if (item.isLocal() && item.getLocalFile() != null) {
            javafx.scene.image.Image mem =
                    com.sytera.cullstack.service.ImageService.cachedThumbnail(item.getLocalFile());
            if (mem != null) return mem;
            return com.sytera.cullstack.service.ImageService.cachedThumbnailByKey(StableKey.of(item));
        }
        return com.sytera.cullstack.service.ImageService.cachedThumbnailByKey(
                com.sytera.cullstack.service.ImageService.remoteThumbKey(item));
    }

    private void showNoPreview(int epoch, java.io.File local) {
        javafx.application.Platform.runLater(() -> {
            if (epoch != loadEpoch.get()) return;
            imageView.setImage(null);
            noPreviewBadge.setVisible(true);
            currentFile = local; currentFull = false;
        });
    }

    private FileItem shownItem() {
        return items.get(index);
    }

    private void loadCurrent() {
        FileItem item = items.get(index);
        refreshMetadataOverlay();
        ratingBadge.refresh();
        boolean video = item != null && item.isVideo();
        playBadge.setVisible(video);
        noPreviewBadge.setVisible(false);
        refreshExposureAids(true); // new frame: clear the analyses until it lands
        refreshHints(); // the video hint appears/disappears per item
        // The cached thumbnail is the instant first frame.
        long t0 = System.nanoTime();
        // The thumbnail is shown without setting currentFile, so it counts as nothing decoded yet.
        javafx.scene.image.Image cheap = cachedThumbFor(item);
        if (cheap != null) {
            imageView.setImage(cheap);
            speed("thumb", t0, item, cheap);
        }
        // Stays null until a decoded frame of this item lands. Face detection and the full-res and
        // RAW upgrades wait for that frame instead of acting on the thumbnail or the previous
        // item.
        currentFile = null;
        currentFull = false; // new item invalidates a previous sharp upgrade
        // Every load bumps the epoch. Each queued task and runLater block below compares against
        // it, so only work for the latest navigation touches the view or currentFile.
        final int epoch = loadEpoch.incrementAndGet();
        // Decode target sized to the window, clamped to 1280..2560 × 800..1600.
        final double decodeWmax = Math.min(2560, Math.max(canvas() > 0 ? canvas() : 1920, 1280));
        final double decodeHmax = Math.min(1600, Math.max(canvasH() > 0 ? canvasH() : 1080, 800));

        currentLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            java.io.File local = com.sytera.cullstack.service.FileResolver.resolveForDisplay(item);
            if (local == null) return;

            // PRELOADED → instant. A non-full cached frame of a normal-sized
            // source is then upgraded to full resolution on the sharpen lane.
            Cached hit = preloadGet(local);
            if (hit != null) {
                // Huge sources are never sharpened from the preload; their cached frame stays a
                // bounded glance.
                boolean sharpen = !hit.full() && !isHugeSource(local);
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(hit.img());
                    speed("cached", t0, item, hit.img());
                    currentFile = local; currentFull = hit.full();
                    if (sharpen) fullResRequestedEpoch = epoch; // upgrading: suppress maybeRequestFullRes
                    onFrameShown();
                });
                if (!sharpen) return;
                sharpenLoader.submit(() -> {
                    if (epoch != loadEpoch.get()) return;
                    // Checked again here because a prefetch may have stored the full decode after
                    // the hit was read.
                    Cached already = preloadGet(local);
                    javafx.scene.image.Image full = (already != null && already.full())
                            ? already.img() : fullOnce(local);
                    if (full == null) return;
                    preloadPut(local, full, true);
                    javafx.application.Platform.runLater(() -> {
                        // Swaps only while the cached frame is still on screen. The identity check
                        // means any newer image, such as a RAW decode, is never overwritten by
                        // this upgrade.
                        if (epoch != loadEpoch.get() || imageView.getImage() != hit.img()) return;
                        imageView.setImage(full);
                        speed("full", t0, item, full);
                        currentFull = true; onFrameShown();
                    });
                });
                return;
            }

            if (isHugeSource(local)) {
                // Huge sources show a bounded glance; only if that fails is the
                // full decode used (and then marked full).
                javafx.scene.image.Image glance =
                        whileShown(epoch, () -> boundedGlanceOf(local, decodeWmax, decodeHmax));
                if (epoch != loadEpoch.get()) return; // superseded while decoding
                // The glance failed, so the plain full decode below is used and its result counts
                // as full resolution.
                boolean sharp = glance == null;
                javafx.scene.image.Image mid = glance != null
                        ? glance
                        : whileShown(epoch, () -> loadImageOf(local));
                if (mid == null) {
                    showNoPreview(epoch, local);
                    return;
                }
                preloadPut(local, mid, sharp); // reused if the user zooms / revisits
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return; // stale — currentFile must reflect only the LATEST item
                    imageView.setImage(mid);
                    speed("huge", t0, item, mid);
                    currentFile = local; currentFull = sharp; onFrameShown();
                });
                return;
            }

            // Fast scaled preview first, then the full-resolution decode.
            javafx.scene.image.Image preview =
                    whileShown(epoch, () -> loadFastPreviewOf(local, decodeWmax, decodeHmax));
            // A null preview (video, rotated EXIF, failed decode or stale epoch) skips straight to
            // the full decode on this same lane.
            if (preview != null) {
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(preview);
                    speed("preview", t0, item, preview);
                    currentFile = local; currentFull = false;
                    fullResRequestedEpoch = epoch; // the full decode below is already under way
                    onFrameShown();
                });
            }
            if (epoch != loadEpoch.get()) return;
            javafx.scene.image.Image full = whileShown(epoch, () -> fullOnce(local));
            if (full == null) {
                // With a preview on screen, a failed full decode leaves that preview. The
                // no-preview badge appears only when neither decode produced an image.
                if (preview == null) showNoPreview(epoch, local);
                return;
            }
            preloadPut(local, full, true);
            javafx.application.Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                // If another frame replaced the preview meanwhile, it is kept rather than
                // overwritten.
                if (preview != null && imageView.getImage() != preview) return;
                imageView.setImage(full);
                speed("full", t0, item, full);
                currentFile = local; currentFull = true; onFrameShown();
            });
        });

        // Preload neighbours: previews on the preview lane, full decodes on the
        // prefetch lane, nearest first.
        preloadNeighbour(index + 1, decodeWmax, decodeHmax, false);
        // Each lane is single-threaded, so submission order is run order: the preview lane handles
        // +1, +2, −1 and the prefetch lane handles +1, −1, +2.
        preloadNeighbour(index + 1, decodeWmax, decodeHmax, true);
        preloadNeighbour(index + 2, decodeWmax, decodeHmax, false);
        preloadNeighbour(index - 1, decodeWmax, decodeHmax, true);
        preloadNeighbour(index - 1, decodeWmax, decodeHmax, false);
        preloadNeighbour(index + 2, decodeWmax, decodeHmax, true);
        // Runs on every navigation. Entries that the neighbour tasks add afterwards are trimmed on
        // the next one.
        trimPreload();
        updateFilmstrip();
    }

    // Timing instrumentation: reports which path served the image and how long
    // it took. No-op when SpeedLog is off.
    private static void speed(String path, long t0, FileItem item, javafx.scene.image.Image img) {
        if (com.sytera.cullstack.util.SpeedLog.ON && item != null && img != null)
            com.sytera.cullstack.util.SpeedLog.cull(path,
                    t0, item.getSource().name(), item.getName(), item.getSize(),
                    img.getWidth(), img.getHeight());
    }

    /** Preload a neighbour photo if not already cached. [full] selects a
     *  full-resolution decode on the prefetch lane; false takes the quick
     *  preview on the preview lane. A task whose epoch is stale by the time it
     *  runs drops out. */
    private void preloadNeighbour(int i, double decodeWmax, double decodeHmax, boolean full) {
        if (i < 0 || i >= items.size()) return;
        FileItem target = items.get(i);
        // The epoch is captured at submit time, so tasks queued for an earlier photo are skipped
        // once the view has moved on. This keeps the single-thread lanes short.
        final int epoch = loadEpoch.get();
        (full ? prefetchLoader : previewLoader).submit(() -> {
            if (epoch != loadEpoch.get()) return; // a newer photo is current — don't waste a decode
            java.io.File local = com.sytera.cullstack.service.FileResolver.resolveForDisplay(target);
            if (local == null) return;
            Cached have = preloadGet(local);
            // Already held fully decoded, or any copy held when only a preview is wanted.
            if (have != null && (have.full() || !full)) return;
            if (epoch != loadEpoch.get()) return;
            if (!full) {
                javafx.scene.image.Image thumb =
                        isHugeSource(local)
                                ? boundedGlanceOf(local, decodeWmax, decodeHmax)
                                : loadFastPreviewOf(local, decodeWmax, decodeHmax);
                // Checked again after decoding. If any copy landed meanwhile, the new preview is
                // not stored.
                if (thumb != null && preloadGet(local) == null) preloadPut(local, thumb, false);
            } else {
                if (isHugeSource(local)) {
                    // Huge sources are only ever preloaded as a bounded glance.
                    if (have != null) return;
                    javafx.scene.image.Image mid = boundedGlanceOf(local, decodeWmax, decodeHmax);
                    if (mid != null) preloadPut(local, mid, false);
                    return;
                }
                javafx.scene.image.Image img = fullOnce(local); // dedups vs a concurrent sharpen
                // preloadPut ignores a null image, so a failed decode stores nothing.
                preloadPut(local, img, true);
            }
        });
    }

    /** True for sources too large to decode whole for the first view. */
    private static boolean isHugeSource(java.io.File file) {
        if (com.sytera.cullstack.service.ImageService.isVideoByType(file)) return false;
        // Pixel-count gate from a header-only read. Unknown dimensions count as small.
        int[] dims = com.sytera.cullstack.service.ImageService.sourceDimensions(file);
        if (dims == null || dims[0] <= 0 || dims[1] <= 0) return false;
        // Multiplied as long. For example, 8000 × 5000 = 40,000,000 pixels passes the 32,000,000
        // gate, while 6000 × 4000 = 24,000,000 does not.
        if ((long) dims[0] * dims[1] > HUGE_SOURCE_PIXELS) return true;
        // ImageIO-only formats are also treated as huge beyond 4096 px on a side.
        return com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(file)
                && (dims[0] > 4096 || dims[1] > 4096);
    }

    /** Decode a scaled preview bounded by [maxW]×[maxH]. Null for videos and
     *  for files whose EXIF orientation would need rotating. */
    private javafx.scene.image.Image loadFastPreviewOf(java.io.File f, double maxW, double maxH) {
        if (com.sytera.cullstack.service.ImageService.isVideoByType(f)) return null;
        int orientation = com.sytera.cullstack.service.ImageService.readExifOrientation(f);
        // Orientation 1 is upright. Other values are accepted only where the decode bakes the
        // orientation in, so the scaled preview is never shown sideways.
        if (orientation != 1 && !com.sytera.cullstack.service.ImageService.usesBakedOrientation(f)) return null;
        return com.sytera.cullstack.service.ImageService.loadImageScaled(f, maxW, maxH);
    }

    /** Full decode: a video frame for videos, a 4096-bounded native decode for
     *  ImageIO-only formats (falling back to the plain load), else the plain load. */
    private javafx.scene.image.Image loadImageOf(java.io.File f) {
        if (com.sytera.cullstack.service.ImageService.isVideoByType(f))
            return com.sytera.cullstack.service.ImageService.createVideoFrame(f,
                    (int) Math.min(2560, Math.max(canvas() > 0 ? canvas() : 1920, 1280)), () -> false);
        if (com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(f)) {
            javafx.scene.image.Image fx =
                    com.sytera.cullstack.service.ImageService.loadImageBoundedUprightNative(f, 4096, 4096);
            if (fx != null) return fx;
        }
        return com.sytera.cullstack.service.ImageService.loadImage(f);
    }

    /** Upright decode bounded by [maxW]×[maxH]. */
    private javafx.scene.image.Image boundedGlanceOf(java.io.File file, double maxW, double maxH) {
        if (com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(file))
            return com.sytera.cullstack.service.ImageService.loadImageBoundedUprightNative(file, maxW, maxH);
        javafx.scene.image.Image fx =
                com.sytera.cullstack.service.ImageService.loadImageBoundedUpright(file, maxW, maxH);
        return fx;
    }

    /** Live surface size, or 0 before the scene exists. */
    private double canvas() {
        return imageView.getScene() != null ? imageView.getScene().getWidth() : 0;
    }
    private double canvasH() {
        return imageView.getScene() != null ? imageView.getScene().getHeight() : 0;
    }

    /** Refresh the bottom overlay — filename, "n / total", stack badge, the
     *  centre film cell, and the tag and AI chips. */
    private void refreshMetadataOverlay() {
        FileItem current = items.get(index);
        filenameLabel.setText(current.getName());
        positionLabel.setText(Messages.t("culling.position", index + 1, items.size()));
        refreshStackLabel(current);
        // Re-mark the CENTER cell's badges so a rating change shows in the strip
        // immediately.
        if (filmstrip != null) {
            int center = FILM_CELLS / 2;
            setCellBadges(center, current);
            setCellBorder(filmCells[center], true, current);
        }
        refreshTagChips(current);
        refreshAiChips(current);
    }

    /** The current item's user tags as small pills: colour dot + tag name. */
    private void refreshTagChips(com.sytera.cullstack.model.FileItem item) {
        tagChips.getChildren().clear();
        if (item == null || item.isDirectory()) return;
        for (com.sytera.cullstack.service.RatingsStore.Tag t
                : com.sytera.cullstack.service.RatingsStore.get().tagsForFile(item)) {
            javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(3.5);
            try {
                // Tag colours are stored strings. An unparsable one falls back to grey instead of
                // dropping the pill.
                dot.setFill(javafx.scene.paint.Color.web(t.color()));
            } catch (Exception e) {
                dot.setFill(javafx.scene.paint.Color.web("#9e9e9e"));
            }
            javafx.scene.control.Label badge = new javafx.scene.control.Label(t.name());
            badge.setStyle("-fx-text-fill:white; -fx-font-size:0.75em;");
            javafx.scene.layout.HBox pill = new javafx.scene.layout.HBox(5, dot, badge);
            pill.setAlignment(javafx.geometry.Pos.CENTER);
            pill.setStyle("-fx-background-color:rgba(255,255,255,0.16); -fx-padding:2 8 2 7;"
                    + " -fx-background-radius:9;");
            tagChips.getChildren().add(pill);
        }
    }

    /** (Re)build the AI chips for the shown photo. Only for image items, and
     *  only while AI detection is enabled and the chips are switched on. */
    private void refreshAiChips(com.sytera.cullstack.model.FileItem item) {
        aiChips.getChildren().clear();
        if (item == null || !item.isImage() || !com.sytera.cullstack.util.AppPreferences.isAiDetectionEnabled()
                || !com.sytera.cullstack.util.AppPreferences.isCullAiChipsVisible()) return;
        java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> ai =
                com.sytera.cullstack.service.RatingsStore.get().tagsForFile(item);
        // Badges come from the stored scan tags; counts from the count caches.
        if (com.sytera.cullstack.service.ScanTags.has(ai,
                com.sytera.cullstack.service.ScanTags.Kind.CLOSED_EYES))
            addChip("👁", "#e0a800", "culling.ai.eyes"); // amber eye
        if (com.sytera.cullstack.service.ScanTags.has(ai,
                com.sytera.cullstack.service.ScanTags.Kind.NSFW))
            addChip("⚠", "#c62828", "culling.ai.explicit"); // red warning sign
        boolean faceTag = com.sytera.cullstack.service.ScanTags.has(ai,
                com.sytera.cullstack.service.ScanTags.Kind.FACES);
        boolean people = com.sytera.cullstack.service.ScanTags.has(ai,
                com.sytera.cullstack.service.ScanTags.Kind.PEOPLE);
        // −1 marks a missing tag, which the > 0 checks below skip.
        int faces = faceTag
                ? com.sytera.cullstack.service.FaceCountCache.get(item) : -1;
        if (faces > 0) addChip("🙂 " + faces, "#546e7a", "culling.ai.faces");
        int persons = people
                ? com.sytera.cullstack.service.PersonCountCache.get(item) : -1;
        // When the people count equals the face count, only the face chip is shown.
        if (persons > 0 && persons != faces)
            addChip("🧍 " + persons, "#546e7a", "culling.ai.people");
        // AI origin: a manual override wins, else the metadata check (which may
        // answer later and then repaints).
        Boolean generated = com.sytera.cullstack.service.AiGenOverride.get(item);
        if (generated == null) {
            generated = com.sytera.cullstack.service.PromptMetadata.isLikelyAiIfKnown(
                    item.getLocalFile(), item.getSize(), item.getLastModified(),
                    () -> javafx.application.Platform.runLater(() -> {
                        // Repaint only if this item is still shown.
                        if (index < items.size() && items.get(index) == item) refreshAiChips(item);
                    }));
        }
        if (Boolean.TRUE.equals(generated))
            addChip("✦ AI", "#9c27b0", "culling.ai.generated"); // purple sparkle = AI generated (metadata)
        // Semantic phrases describing the content; empty until the semantic
        // scan finishes.
        for (String phrase : com.sytera.cullstack.service.SemanticBadges.badgesFor(item))
            addChip("✨ " + phrase, "#00838f", "culling.ai.phrase"); // teal sparkle = described content
    }

    /** A toggles the AI chips on/off (persisted). */
    private void toggleAiChips() {
        boolean on = !com.sytera.cullstack.util.AppPreferences.isCullAiChipsVisible();
        com.sytera.cullstack.util.AppPreferences.setCullAiChipsVisible(on);
        toast(Messages.t(on ? "culling.ai.chips_on" : "culling.ai.chips_off"));
        refreshAiChips(items.isEmpty() ? null : items.get(index));
        refreshHints(); // adds/removes the "chips hidden" hint
    }

    /** Runs on every frame landing on screen: runs a face detection parked for
     *  this epoch, keeps the pan inside the image when zoomed, and schedules the
     *  debounced full-res / RAW upgrade. */
    private void onFrameShown() {
        // A face request parked by zoomToFace before any frame was shown runs once, on the first
        // frame of that same epoch.
        if (faceWantedEpoch == loadEpoch.get()) {
            faceWantedEpoch = -1;
            zoomToFace();
        }
        // Pan clamping and the upgrade apply only when zoomed, because at fit the translate is
        // already 0.
        if (zoom <= 1.0) return;
        clampPan();
        int epoch = loadEpoch.get();
        // Each new frame replaces the handler and restarts the 200 ms timer, so rapid flipping
        // triggers nothing. Only a frame that stays 200 ms while still zoomed asks for the
        // upgrade.
        upgradeDelay.setOnFinished(e -> {
            if (epoch != loadEpoch.get() || zoom <= 1.0) return; // flipped, or zoomed out
            maybeRequestFullRes();
            // The RAW decode only once the full-resolution frame is shown.
            if (currentFull) maybeRequestRawDecode();
        });
        upgradeDelay.playFromStart();
    }

    /** Size the two histogram panels to the space left on either side of the
     *  centre film cell; unbounded before the row width is known. */
    private void sizeHistograms(double rowWidth) {
        double side = rowWidth <= 0 ? Double.MAX_VALUE
                : Math.max(0, (rowWidth - FILM_H) / 2.0 - 16.0);
        double modeOne = Math.min(FILM_H * 2.4, side);
        double modeTwo = Math.min(FILM_H * 3.0, side);
        histogram.setMinSize(0, FILM_H);
        histogram.setPrefSize(modeOne, FILM_H);
        histogram.setMaxSize(modeOne, FILM_H);
        rgbHistogram.setMinSize(0, FILM_H);
        rgbHistogram.setPrefSize(modeTwo, FILM_H);
        rgbHistogram.setMaxSize(modeTwo, FILM_H);
    }

    private void clampPan() {
        // Needs the parent laid out as a Region; before that, nothing is clamped.
        if (zoom <= 1.0 || !(imageView.getParent() instanceof Region parent)) return;
        Bounds bounds = imageView.getLayoutBounds();
        imageView.setTranslateX(clampTranslate(imageView.getTranslateX(),
                bounds.getWidth(), zoom, parent.getWidth()));
        imageView.setTranslateY(clampTranslate(imageView.getTranslateY(),
                bounds.getHeight(), zoom, parent.getHeight()));
    }

    /** Pan range for a bounded image axis under [scale]-zoom in a
     *  [viewPx]-wide viewport: 0 once the scaled image fits (centred), else
     *  (scaled − view) / 2 each way. */
    static double clampTranslate(double value, double layout, double scale, double viewPx) {
        // Example: a 1000 px fitted axis at 2× in a 1200 px viewport gives a limit of (2000 −
        // 1200) / 2 = 400, so translate stays within ±400. At 1.1× the scaled 1100 px fits and the
        // limit is 0.
        double limit = Math.max(0, (layout * scale - viewPx) / 2);
        return Math.max(-limit, Math.min(limit, value));
    }

    /** Zoom that makes a face of [facePx] fill half of [viewPx], clamped to 2..12. */
    static double faceZoom(double facePx, double viewPx) {
        // Example: a 100 px face in a 900 px view gives 0.5 × 900 / 100 = 4.5. A 600 px face would
        // give 0.75 and is raised to 2. A facePx below 1 is treated as 1, so there is no division
        // by zero.
        return Math.max(2.0, Math.min(12.0, 0.5 * viewPx / Math.max(1.0, facePx)));
    }

    /** Face spot for F: [u, v] is the aim point relative to the image, [heightFrac]
     *  the face height as a fraction of the image height. */
    private record FaceSpot(double u, double v, double heightFrac) {}

    /** L zoom lock: toggle, persist, toast. */
    private void toggleZoomLock() {
        zoomLocked = !zoomLocked;
        com.sytera.cullstack.util.AppPreferences.setCullZoomLocked(zoomLocked);
        zoomLockBadge.setVisible(zoomLocked);
        toast(Messages.t(zoomLocked ? "culling.zoom_lock_on" : "culling.zoom_lock_off"));
    }

    /**
     * F: zoom to a face. The first press detects faces and snaps to the
     * BIGGEST; repeat presses step to the next face, and past the last one the
     * view returns to fit. The spots are computed once per photo.
     */
    private void zoomToFace() {
        FileItem current = items.isEmpty() ? null : items.get(index);
        if (current == null || current.isVideo()) return;
        if (!com.sytera.cullstack.license.FeatureGate.faceZoom()) {
            toast(Messages.t("culling.face_pro"));
            return;
        }
        if (!com.sytera.cullstack.util.AppPreferences.isAIEnabled()) {
            toast(Messages.t("ai.disabled"));
            return;
        }
        // A missing model is offered for download rather than reported as "no face".
        if (!com.sytera.cullstack.service.FaceDetector.isModelAvailable()) {
            com.sytera.cullstack.ui.ModelPrompt.offer(
                    Messages.t("culling.face_unavailable"));
            return;
        }
        int epoch = loadEpoch.get();
        // Spots belong to one epoch, so after any navigation they are detected afresh.
        if (faceSpots != null && faceSpotsEpoch == epoch) { nextFace(); return; }
        // Already searching — don't stack a second pass.
        if (faceSearchEpoch == epoch) return;
        // Detect on the displayed frame. If nothing is shown yet, park the
        // request for onFrameShown.
        javafx.scene.image.Image frame = imageView.getImage();
        if (currentFile == null || frame == null) { faceWantedEpoch = epoch; return; }
        faceSearchEpoch = epoch;
        faceLoader.submit(() -> {
            List<FaceSpot> found;
            try {
                found = findFaces(frame);
            } catch (Throwable th) {
                // A failed detection releases the marker so a later F can search again.
                javafx.application.Platform.runLater(() -> {
                    if (faceSearchEpoch == epoch) faceSearchEpoch = -1;
                });
                return;
            }
            javafx.application.Platform.runLater(() -> {
                // Cleared only if no newer search has taken over the marker.
                if (faceSearchEpoch == epoch) faceSearchEpoch = -1;
                if (epoch != loadEpoch.get()) return; // navigated away mid-detect
                faceSpots = found; faceSpotsEpoch = epoch; faceCursor = -1;
                nextFace();
            });
        });
    }

    /** Zoom to the next face, or reset to fit after the last one. */
    private void nextFace() {
        if (faceSpots == null || faceSpots.isEmpty()) { toast(Messages.t("culling.face_none")); return; }
        faceCursor++;
        if (faceCursor >= faceSpots.size()) { faceCursor = -1; setZoom(1.0); return; } // wrapped — back to fit

        FaceSpot spot = faceSpots.get(faceCursor);
        // Zoom so the face fills half the view height, and aim at its centre.
        if (imageView.getParent() instanceof Region parent) {
            Bounds b = imageView.getLayoutBounds();
            double target = faceZoom(spot.heightFrac() * b.getHeight(), parent.getHeight());
            oneToOneRequested = false; // face framing replaces any 1:1 tracking
            setZoom(target);
            // Linear offset from the image centre.
            imageView.setTranslateX(-target * (spot.u() - 0.5) * b.getWidth());
            imageView.setTranslateY(-target * (spot.v() - 0.5) * b.getHeight());
            clampPan(); // a face near the edge must not pan past the image
            if (faceSpots.size() > 1)
                toast(Messages.t("culling.face_n_of", faceCursor + 1, faceSpots.size()));
        }
    }

    /**
     * Face centres (relative u,v) + height fractions, biggest face first,
     * detected on the already-decoded [frame].
     */
    private static List<FaceSpot> findFaces(javafx.scene.image.Image frame) {
        PixelReader reader = frame.getPixelReader();
        int w = (int) frame.getWidth(), h = (int) frame.getHeight();
        if (reader == null || w <= 0 || h <= 0) return List.of();

        // Detect on a copy downsampled to at most ~960 px, built one row at a
        // time so no second full-resolution image is materialised.
        final int TARGET = 960;
        // Integer ceiling of the longest side over 960. For example, 4000 × 3000 gives step 5 and
        // an 800 × 600 detection copy, and images of 960 px or less use step 1.
        int step = Math.max(1, (Math.max(w, h) + TARGET - 1) / TARGET);
        int tw = w / step, th = h / step;
        if (tw <= 0 || th <= 0) return List.of();
        java.awt.image.BufferedImage buffered =
                new java.awt.image.BufferedImage(tw, th, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] out = ((java.awt.image.DataBufferInt) buffered.getRaster().getDataBuffer()).getData();
        int[] row = new int[w]; // one full-width row, reused
        WritablePixelFormat<IntBuffer> fmt = PixelFormat.getIntArgbInstance();
        for (int ty = 0; ty < th; ty++) {
            // Only every step-th row is read, each into the reused row buffer. Memory stays at one
            // full row plus the small copy.
            reader.getPixels(0, ty * step, w, 1, fmt, row, 0, w);
            int o = ty * tw;
            // Nearest-neighbour sampling. The ARGB ints go into a TYPE_INT_RGB raster, which
            // ignores the alpha byte.
            for (int tx = 0; tx < tw; tx++) out[o + tx] = row[tx * step];
        }

        List<FaceDetector.Face> boxes = FaceDetector.detect(buffered);
        List<FaceSpot> spots = new java.util.ArrayList<>();
        for (var f : boxes) {
            double cx = f.x() + f.w() / 2.0;
            double cy = f.y() + f.h() / 2.0;
            // Prefer the eye midpoint from the landmarks over the box centre.
            var lm = f.landmarks();
            // Landmarks are used only when present and the first two x values do not sum to 0;
            // otherwise the box centre stays.
            if (lm != null && lm.length >= 4 && lm[0] + lm[2] > 0f) {
                cx = (lm[0] + lm[2]) / 2.0;
                cy = (lm[1] + lm[3]) / 2.0;
            }
            // Normalised by the downsampled size, so the values apply unchanged to the displayed
            // frame's layout bounds.
            spots.add(new FaceSpot(cx / tw, cy / th, (double) f.h() / th));
        }
        spots.sort((a, b) -> Double.compare(b.heightFrac(), a.heightFrac())); // biggest first
        return spots;
    }

    /** H cycles the histogram panel: off → luminance → luminance + RGB. */
    private void toggleHistogram() {
        // 0 is off, 1 is luminance, 2 is luminance + RGB, and the cycle wraps from 2 to 0.
        int mode = (com.sytera.cullstack.util.AppPreferences.getCullHistogramMode() + 1) % 3;
        com.sytera.cullstack.util.AppPreferences.setCullHistogramMode(mode);
        String key = switch (mode) {
            case 1 -> "culling.histogram_on";
            case 2 -> "culling.histogram_rgb";
            default -> "culling.histogram_off";
        };
        toast(Messages.t(key));
        refreshExposureAids(false); // analyse the current frame now
    }

    /** J — toggle the clipping heatmap. */
    private void toggleClipping() {
        boolean on = !com.sytera.cullstack.util.AppPreferences.isCullClippingVisible();
        com.sytera.cullstack.util.AppPreferences.setCullClippingVisible(on);
        toast(Messages.t(on ? "culling.clipping_on" : "culling.clipping_off"));
        refreshExposureAids(false);
    }

    /** Show/analyse the exposure overlays to match the current toggles and the
     *  shown frame. [loading] = true while a load is in flight: show the mode
     *  but clear the stale pixels so the previous frame's analysis never
     *  shows over the new photo. */
    private void refreshExposureAids(boolean loading) {
        // Only still images get overlays.
        FileItem item = items.isEmpty() ? null : items.get(index);
        boolean still = item != null && !item.isVideo();
        int mode = com.sytera.cullstack.util.AppPreferences.getCullHistogramMode();
        boolean histogramWanted = still && mode != 0;
        boolean rgbMode = still && mode == 2;
        rgbHistogram.setVisible(rgbMode);
        histogram.follow(rgbMode ? rgbHistogram : null);
        boolean clipWanted = still && com.sytera.cullstack.util.AppPreferences.isCullClippingVisible();
        histogram.setVisible(histogramWanted);
        // With loading true, the panels keep their visibility but receive null, which clears the
        // previous photo's analysis.
        histogram.show(histogramWanted && !loading ? imageView.getImage() : null);
        clipping.setVisible(clipWanted);
        clipping.show(clipWanted && !loading ? imageView.getImage() : null);
    }

    /** Rebuild the hints line: control hints (if enabled), the hidden-chips
     *  hint and the video hint; the bar hides when the text is empty. */
    private void refreshHints() {
        String h = com.sytera.cullstack.util.AppPreferences.isCullHintsVisible()
                ? Messages.t("culling.hints") : "";
        if (!com.sytera.cullstack.util.AppPreferences.isCullAiChipsVisible())
            h += "      " + Messages.t("culling.ai.chips_hidden_hint");
        if (!items.isEmpty() && index >= 0 && index < items.size()
                && items.get(index) != null && items.get(index).isVideo())
            h += "      " + Messages.t("culling.play_video_hint");
        // Strip removes the leading spaces left when the main hints are off. If everything is off
        // the text is empty and the bar hides.
        h = h.strip();
        hintsLabel.setText(h);
        if (hintsBar != null) hintsBar.setVisible(!h.isEmpty());
    }

    /** ⌘1-9 → tag slot, or 0 for any other key. */
    private static int tagSlot(KeyCode c) {
        return switch (c) {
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

    /** ⌘N → toggle user tag N on the shown photo (undoable, no auto-advance). */
    private void quickTag(int slot) {
        if (items.isEmpty()) return;
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        if (!com.sytera.cullstack.license.FeatureGate.tags()) {
            toast(Messages.t("culling.tag.locked"));
            return;
        }
        com.sytera.cullstack.service.RatingsStore store =
                com.sytera.cullstack.service.RatingsStore.get();
        java.util.List<com.sytera.cullstack.service.RatingsStore.Tag> user = store.userTags();
        // Slots are 1-based positions in the user tag list. A slot past its end only shows a
        // toast.
        if (slot > user.size()) {
            toast(Messages.t("culling.tag.empty_slot", slot));
            return;
        }
        com.sytera.cullstack.service.RatingsStore.Tag tag = user.get(slot - 1);
        // The tag state is captured at press time. Undo and redo both use it, so they flip between
        // exactly these two states.
        boolean on = store.tagsForFile(item).stream().anyMatch(t -> t.id() == tag.id());
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> { if (on) store.removeTagFromFile(item, tag.id());
                        else store.addTagToFile(item, tag.id()); },
                () -> { if (on) store.addTagToFile(item, tag.id());
                        else store.removeTagFromFile(item, tag.id()); },
                (on ? "Untag " : "Tag ") + item.getName() + " " + tag.name()));
        toast(Messages.t(on ? "culling.tag.removed" : "culling.tag.added", tag.name()));
        refreshMetadataOverlay();
    }

    public void setVideoPlayer(java.util.function.BiConsumer<FileItem, Runnable> handler) {
        this.videoPlayer = handler;
    }

    /** Hands the shown video to the video player, with an on-finish callback
     *  that brings this window back to the front. */
    private void playCurrentVideo() {
        if (videoPlayer == null || items.isEmpty() || index < 0 || index >= items.size()) return;
        FileItem item = items.get(index);
        if (item == null || !item.isVideo()) return;
        videoPlayer.accept(item, () -> {
            if (!stage.isShowing()) return;
            stage.toFront();
            stage.requestFocus();
        });
    }

    /* ===== stacks ===== */

    /** Set each main item's stack members. Null means no stacks. */
    public void setStacks(Map<FileItem, List<FileItem>> stacks) {
        this.stackOf = stacks == null ? Map.of() : stacks;
    }

    /** Jump to [target] if it is in the current list, then step one photo in
     *  [direction] (negative = back). No-op while the window isn't showing. */
    public void stepFrom(FileItem target, int direction) {
        if (!stage.isShowing()) return;
        int at = target == null ? -1 : items.indexOf(target);
        // When target is not in the list (−1) or is already current, the step starts from the
        // current index.
        if (at >= 0 && at != index) goTo(at);
        if (direction < 0) previous(); else next();
    }

    /** Step back; at the stack's first member, leave the stack instead. */
    private void previous() {
        // Inside a stack, Left at member 0 leaves to the main item instead of stopping.
        if (mainItems != null && index == 0) leaveStack(false);
        else goTo(index - 1);
    }
    /** Step forward; past the stack's last member, leave the stack for
     *  the item AFTER it. */
    private void next() {
        if (mainItems != null && index == items.size() - 1) leaveStack(true);
        else goTo(index + 1);
    }

    private void enterStack() {
        if (mainItems != null || items.isEmpty()) return;
        FileItem main = items.get(index);
        List<FileItem> members = stackOf.get(main);
        // A single-member stack is not entered.
        if (members == null || members.size() < 2) return; // no stack → no-op
        // The outside list and position are saved so leaveStack can restore them.
        mainItems = items;
        mainIndex = index;
        items = members;
        int at = members.indexOf(main);
        // Starts on the main item's own position among the members, or on the first member if it
        // is not among them.
        goTo(at >= 0 ? at : 0);
    }

    private void leaveStack(boolean forward) {
        if (mainItems == null) return;
        items = mainItems;
        mainItems = null;
        // Forward lands on the item AFTER the stack; backward on the main item.
        // At the outside list's end forward stays on the stack's own cell.
        int target = forward && mainIndex < items.size() - 1 ? mainIndex + 1 : mainIndex;
        // Example: from mainIndex 4 of 10, forward lands on 5; from mainIndex 9 of 10, it stays on
        // 9.
        goTo(target);
    }

    /** Stack badge: the "inside" label while stepping a stack, else the member
     *  count for a main item with a stack. */
    private void refreshStackLabel(FileItem item) {
        if (mainItems != null) {
            stackLabel.setText(Messages.t("culling.stack_inside"));
            stackLabel.setVisible(true);
            return;
        }
        List<FileItem> members = item == null ? null : stackOf.get(item);
        boolean multi = members != null && members.size() > 1;
        if (multi) stackLabel.setText(Messages.t("culling.stack_badge", members.size()));
        stackLabel.setVisible(multi);
    }

    /** Sets the handler that opens the tag dialog (T). */
    public void setTagsHandler(java.util.function.Consumer<List<FileItem>> handler) {
        this.tagsHandler = handler;
    }

    private void openTagsForCurrent() {
        if (tagsHandler == null || items.isEmpty() || items.get(index) == null
                || items.get(index).isDirectory()) return;
        tagsHandler.accept(java.util.List.of(items.get(index)));
        refreshMetadataOverlay();
    }

    private void toggleEyeCorrection() {
        if (items.isEmpty() || items.get(index) == null || !items.get(index).isImage())
            return;
        FileItem item = items.get(index);
        EyeStateCache.Result before = EyeStateCache.get(item);
        boolean had = EyeStateCache.isOverridden(item);
        EyeStateCache.Result after;
        String msg;
        if (had) {
            after = null;
            msg = "culling.correct.cleared";
        } else {
            // Only the two closed results count as closed. Any other result, including none, is
            // corrected to ANY_CLOSED.
            boolean closed = before == EyeStateCache.Result.ANY_CLOSED
                    || before == EyeStateCache.Result.BOTH_CLOSED;
            after = closed ? EyeStateCache.Result.ALL_OPEN : EyeStateCache.Result.ANY_CLOSED;
            msg = closed ? "culling.correct.eyes_open" : "culling.correct.eyes_closed";
        }
        // Undoing a cleared override restores the earlier result, while undoing a new override
        // passes null.
        EyeStateCache.Result restore = had ? before : null;
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> EyeStateCache.override(item, after),
                () -> EyeStateCache.override(item, restore),
                "Correct closed-eye detection on " + item.getName()));
        toast(Messages.t(msg));
        refreshMetadataOverlay();
    }

    /** Flash a short confirmation in the status bar, auto-hiding. */
    private void toast(String text) {
        toastLabel.setText(text);
        toastLabel.setVisible(true);
        // Each toast restarts the 1.6 s timer, so a quick series hides 1.6 s after the last one.
        if (toastTimer != null) toastTimer.stop();
        toastTimer = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.6));
        toastTimer.setOnFinished(e -> toastLabel.setVisible(false));
        toastTimer.play();
    }

    /** Padded, coloured badge for the AI chip row; hover names it. */
    private void addChip(String glyph, String bg, String tooltipKey) {
        javafx.scene.control.Label chip = new javafx.scene.control.Label(glyph);
        chip.setStyle("-fx-background-color:" + bg + "; -fx-text-fill:white; -fx-font-size:0.75em;"
                + " -fx-padding:1 6 1 6; -fx-background-radius:8;");
        javafx.scene.control.Tooltip.install(chip, new javafx.scene.control.Tooltip(Messages.t(tooltipKey)));
        aiChips.getChildren().add(chip);
    }

    private void rate(int stars) {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory())
            return; // directories never get ratings
        RatingsStore store = RatingsStore.get();
        int prev = store.getStars(item);
        // Re-rating with the same stars adds no undo entry.
        if (prev == stars) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> store.setStars(item, stars),
            () -> store.setStars(item, prev),
            "Rate " + item.getName() + " to " + stars + "★"));
        refreshMetadataOverlay();
    }

    /** Auto-advance after one move, unless Shift held (compare-in-place). */
    private void maybeAdvance(boolean shiftHeld) {
        if (!autoAdvance || shiftHeld) return;
        // At the end of the outside list the view stays put; at the end of a stack it leaves to
        // the item after the stack.
        if (index < items.size() - 1) goTo(index + 1);
        else if (mainItems != null) leaveStack(true);
    }

    private void toggleAutoAdvance() {
        autoAdvance = !autoAdvance;
        updateAdvanceIndicator();
    }

    /** Paint the "»" indicator: green when on, grey when off. */
    private void updateAdvanceIndicator() {
        advanceLabel.setText("»");
        advanceLabel.setStyle("-fx-font-size: 1.1em; -fx-font-weight: bold; -fx-text-fill: "
                + (autoAdvance ? "#43a047" : "#555") + ";");
    }

    private void setFlag(RatingsStore.Flag flag) {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory())
            return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag prev = store.getFlag(item);
        if (prev == flag) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> store.setFlag(item, flag),
            () -> store.setFlag(item, prev),
            "Flag " + item.getName()));
        refreshMetadataOverlay();
    }

    /** Clear the pick/reject flag on the current photo. */
    private void clearFlag() {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory())
            return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag prev = store.getFlag(item);
        if (prev == RatingsStore.Flag.NONE) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> store.setFlag(item, RatingsStore.Flag.NONE),
            () -> store.setFlag(item, prev),
            "Clear flag on " + item.getName()));
        refreshMetadataOverlay();
    }

    private void setColor(RatingsStore.ColorLabel labelVal) {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory())
            return; // directories never get color labels
        RatingsStore store = RatingsStore.get();
        RatingsStore.ColorLabel prev = store.getColor(item);
        // Re-pressing the SAME color toggles it off; a different color switches.
        RatingsStore.ColorLabel next = (labelVal != RatingsStore.ColorLabel.NONE
                && prev == labelVal) ? RatingsStore.ColorLabel.NONE : labelVal;
        if (prev == next) return;
        UndoStack.get().push(new UndoStack.Command(
            () -> store.setColor(item, next),
            () -> store.setColor(item, prev),
            next == RatingsStore.ColorLabel.NONE
                ? "Clear color on " + item.getName()
                : "Set color " + next + " on " + item.getName()));
        refreshMetadataOverlay();
    }

    /* ---- zoom ---- */

    private void zoomAt(double px, double py, double factor) {
        // Any zoom step other than the 1:1 toggle cancels 1:1 tracking. toggleFitZoom sets the
        // flag again after its own zoomAt.
        oneToOneRequested = false;
        double old = zoom;
        // Zoom stays within 1..20. A step that the clamp absorbs changes nothing and returns
        // early.
        zoom = Math.max(1.0, Math.min(20.0, zoom * factor));
        if (zoom == old) return;

        if (zoom <= 1.0) {
            setZoom(zoom);
            return;
        }

        Bounds b = imageView.getLayoutBounds();
        // Centre in the parent's coordinates, excluding translate. Scale pivots around the node's
        // centre, so the anchor math is relative to it.
        double centerX = imageView.getLayoutX() + b.getMinX() + b.getWidth() / 2;
        double centerY = imageView.getLayoutY() + b.getMinY() + b.getHeight() / 2;

        double ratio = zoom / old;

        // Keep the point under the pointer fixed across the zoom step.
        double imgX = px - centerX;
        double imgY = py - centerY;
        double newTx = anchoredTranslate(imgX, imageView.getTranslateX(), ratio);
        double newTy = anchoredTranslate(imgY, imageView.getTranslateY(), ratio);

        setZoom(zoom);
        imageView.setTranslateX(newTx);
        imageView.setTranslateY(newTy);
    }

    /** Z / double-click toggle: when zoomed, return to fit; otherwise zoom a
     *  still image to its 1:1 target, anchored at the pointer or, for a
     *  negative [px], the centre. */
    private void toggleFitZoom(double px, double py) {
        if (zoom > 1.0) {
            setZoom(1.0);
            return;
        }
        if (imageView.getImage() == null || items.isEmpty() || index < 0 || index >= items.size()
                || items.get(index) == null || items.get(index).isVideo()) return;
        // Zoom is exactly 1 here, so passing the target as the factor makes it the resulting zoom.
        // A negative px selects the centre.
        double nativeTarget = oneToOneTarget();
        if (px < 0) zoomAtCenter(nativeTarget);
        else zoomAt(px, py, nativeTarget);
        oneToOneRequested = true;
    }

    /** Set once a zoom was commanded at 1:1. A later-arriving image re-runs the
     *  computation so the zoom matches the new image's true ratio. Cleared by
     *  any other zoom and by zooming out to fit. */
    private boolean oneToOneRequested;

    private void retargetOneToOne() {
        if (!oneToOneRequested || zoom <= 1.0 || imageView.getImage() == null) return;
        double target = oneToOneTarget();
        if (Math.abs(target - zoom) < 0.01) return;
        // The pan is scaled by the same ratio, so the view keeps showing the same part of the
        // image.
        double ratio = target / zoom;
        // Kept across setZoom so that a further image, such as the full decode replacing a
        // preview, retargets again.
        boolean one = oneToOneRequested;
        setZoom(target);
        oneToOneRequested = one;
        imageView.setTranslateX(imageView.getTranslateX() * ratio);
        imageView.setTranslateY(imageView.getTranslateY() * ratio);
        clampPan();
    }

    private double oneToOneTarget() {
        javafx.scene.image.Image frame = imageView.getImage();
        double fitted = imageView.getLayoutBounds().getWidth();
        // fitted is in logical points; the image width is in pixels, so the
        // output scale converts points to device pixels.
        javafx.stage.Window w = imageView.getScene() == null ? null : imageView.getScene().getWindow();
        double dpi = w == null ? 1.0 : w.getOutputScaleX();
        // Example: a 6000 px wide frame fitted to 1500 points on a 2× output scale gives 6000 /
        // 3000 = 2.0; on a 1× display it gives 4.0. The result stays within 2..20, and 2 is used
        // while nothing is fitted yet.
        return Math.max(2.0, Math.min(20.0,
                frame == null || fitted <= 0 ? 2.0 : frame.getWidth() / (fitted * Math.max(1.0, dpi))));
    }

    /** Zoom step anchored at the visible centre. */
    private void zoomAtCenter(double factor) {
        if (imageView.getParent() instanceof Region parent) {
            zoomAt(parent.getWidth() / 2, parent.getHeight() / 2, factor);
        } else {
            // Without a laid-out parent, only the clamped zoom is applied, with no anchoring.
            setZoom(Math.max(1.0, Math.min(20.0, zoom * factor)));
        }
    }

    /** New translation that keeps the content point at [px] (relative to the
     *  image centre) fixed when zoom changes by [ratio]: t' = px − ratio·(px − t). */
    static double anchoredTranslate(double px, double t, double ratio) {
        // Example: with the pointer 100 px right of centre, t = 0 and ratio 2, t' = 100 − 2 × 100
        // = −100. The image shifts left so the same content stays under the pointer.
        return px - ratio * (px - t);
    }

    /** Single commit point for the zoom level. */
    private void setZoom(double newZoom) {
        // Returning to fit always ends 1:1 tracking and recentres the image.
        if (newZoom <= 1.0) oneToOneRequested = false;
        zoom = newZoom;
        imageView.setScaleX(zoom);
        imageView.setScaleY(zoom);
        if (zoom <= 1.0) {
            imageView.setTranslateX(0);
            imageView.setTranslateY(0);
        } else {
            // Zoomed in — fetch the sharp image now that it's enlarged on screen.
            maybeRequestFullRes();
            maybeRequestRawDecode();
        }
    }

    /**
     * Zooming on a RAW: fetch the full demosaiced decode ([RawDecoder.decodeFull])
     * on the prefetch lane when [RawDecoder.shouldDecode] says the shown image is
     * not enough. Fires at most once per item.
     */
    private void maybeRequestRawDecode() {
        if (currentFile == null) return;
        Image shown = imageView.getImage();
        int w = shown == null ? 0 : (int) shown.getWidth();
        int h = shown == null ? 0 : (int) shown.getHeight();
        // Stops when the RAW decoder reports that the shown pixels are enough. The size passed is
        // 0 × 0 when nothing is shown.
        if (!com.sytera.cullstack.service.RawDecoder.shouldDecode(currentFile, w, h)) return;
        int epoch = loadEpoch.get();
        // Once per epoch, so repeated zoom steps on one photo queue at most one RAW decode.
        if (rawDecodeRequestedEpoch == epoch) return;
        rawDecodeRequestedEpoch = epoch;
        java.io.File file = currentFile;
        Image preview = shown;
        rawBusy.setVisible(true); // wait cue during the decode
        prefetchLoader.submit(() -> {
            BufferedImage full;
            try {
                if (epoch != loadEpoch.get()) return;
                full = com.sytera.cullstack.service.RawDecoder.decodeFull(file);
                // When the shown preview was poor, refresh the cached thumbnail
                // from the full decode.
                if (full != null && preview != null && com.sytera.cullstack.service.RawDecoder
                        .previewIsPoor(file, (int) preview.getWidth(), (int) preview.getHeight()))
                    com.sytera.cullstack.service.ImageService.refreshThumbnailFrom(file, full);
                if (full == null || epoch != loadEpoch.get()) return; // failed, or stale
                final Image img = javafx.embed.swing.SwingFXUtils.toFXImage(full, null);
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    Image now = imageView.getImage();
                    // Another image already landed: the RAW replaces it only while it still falls short.
                    if (now != preview && (now == null || !com.sytera.cullstack.service.RawDecoder.shouldDecode(
                            file, (int) now.getWidth(), (int) now.getHeight()))) return;
                    imageView.setImage(img);
                });
            } finally {
                // In finally, so every exit (stale, failed or thrown) hides the busy indicator.
                javafx.application.Platform.runLater(() -> rawBusy.setVisible(false));
            }
        });
    }

    /** Swap in the full-resolution image when the user zooms. Goes through
     *  [fullOnce] so a decode of the same file already in flight is reused.
     *  Once per view; a stale result is dropped. */
    private void maybeRequestFullRes() {
        // Nothing to do when the shown frame is already full or no decoded frame of this item is
        // on screen.
        if (currentFull || currentFile == null) return;
        int epoch = loadEpoch.get();
        // One request per view, not per zoom event. Re-enabled by the next
        // navigation, which bumps [loadEpoch].
        if (fullResRequestedEpoch == epoch) return;
        fullResRequestedEpoch = epoch;
        java.io.File f = currentFile;
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;       // stale — a newer photo is current
            javafx.scene.image.Image full = fullOnce(f); // dedups vs the sharpen lane
            if (full == null) return;                   // failed
            preloadPut(f, full, true);
            javafx.application.Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                imageView.setImage(full);
                currentFull = true;
            });
        });
    }

    private record Cached(Image img, boolean full) {}
}
