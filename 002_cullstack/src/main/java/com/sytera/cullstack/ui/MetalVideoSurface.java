package com.sytera.cullstack.ui;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Window;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetalVideoSurface — the single, process-wide, Metal-backed video display
 * (macOS only).
 *
 * <p>One native surface is created lazily on the first anchor bind and then
 * re-anchored to whichever node is active. Its screen rect tracks the anchor
 * node (bounds, layout position and the owning window's position/size) and is
 * contain-fitted to the source aspect ratio, and it is reparented to the
 * anchor's native NSWindow. Frames are submitted as CVPixelBuffers via
 * {@link #submitCvPixelBuffer(long, long)}.
 *
 * <p>The native library is extracted from the jar at class load; when that is
 * not possible (non-macOS or load failure) {@link #isAvailable()} is false and
 * the surface cannot be constructed.
 */
public final class MetalVideoSurface implements VideoSurface {

    private static final Logger log = LoggerFactory.getLogger(MetalVideoSurface.class);

    /** True only on macOS with the dylib loaded. JNI surface is referenced
     * exclusively under this gate so the class loads safely elsewhere. */
    private static final boolean AVAILABLE;

    private static volatile MetalVideoSurface INSTANCE;

    static {
        boolean ok = false;
        // Any os.name containing "mac", in any case, enables the load; elsewhere AVAILABLE stays
        // false and the resource is never read.
        if (System.getProperty("os.name","").toLowerCase().contains("mac")) {
            try {
                Path lib = extractDylib();
                System.load(lib.toAbsolutePath().toString());
                ok = true;
            } catch (Throwable t) {
                log.warn("[metal] native load failed: " + t);
            }
        }
        AVAILABLE = ok;
    }

    private static Path extractDylib() throws Exception {
        String res = "/native/macos/libmetal_video_surface.dylib";
        try (InputStream in = MetalVideoSurface.class.getResourceAsStream(res)) {
            if (in == null) throw new Exception("resource not found: " + res);
            // A fresh temp name per launch, so concurrent processes do not overwrite each other's
            // copy; the file is removed when the JVM exits.
            Path tmp = Files.createTempFile("metal_video_surface", ".dylib");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            tmp.toFile().deleteOnExit();
            return tmp;
        }
    }

    public static boolean isAvailable() { return AVAILABLE; }

    /** The process-wide shared surface, created on first use. */
    static MetalVideoSurface getShared() {
        // Double-checked locking: INSTANCE is volatile, so a thread that sees it non-null also
        // sees a fully built surface. When the library is unavailable, construction throws
        // IllegalStateException and nothing is cached.
        MetalVideoSurface surface = INSTANCE;
        if (surface == null) {
            synchronized (MetalVideoSurface.class) {
                surface = INSTANCE;
                if (surface == null) {
                    surface = new MetalVideoSurface();
                    INSTANCE = surface;
                }
            }
        }
        return surface;
    }

    // ── JNI surface (static natives, all take the surface handle) ──────────
    private static native long   nativeCreate(long surfaceId, int x, int y, int w, int h);
    private static native void   nativeSetBounds(long id, int x, int y, int w, int h);
    private static native void   nativeSetSolidColor(long id, float r, float g, float b, float a);
    private static native void   nativeSetRotation(long id, int quarterTurns);
    private static native void   nativeSubmitCVPixelBuffer(long id, long cvPixelBuffer);
    private static native void   nativeDestroy(long id);
    private static native void   nativeOrderOut(long id);
    private static native void   nativeOrderFront(long id);
    private static native void   nativeReparent(long id, long parentNSWindow);
    private static native void   nativeSetCaption(long id, String p1, String p2, int p, int sz, int x, int y, boolean stroke);
    private static native void   nativeSetVideoInfo(long id, String info);
    private static native void   nativeSetBarVisible(long id, boolean visible);
    private static native void   nativeSetTransport(long id, boolean paused, long positionMs, long durationMs, double rate, double volume);
    private static native void   nativeSetSubtitleTracks(long id, String[] labels, int selectedIdx);

    /** Control listener for clicks on the native on-screen bar. Static/global
     * like the single shared surface. */
    interface ControlListener { void onControl(int code, double value); }
    private static volatile ControlListener controlListener;
    static void setControlListener(ControlListener l) { controlListener = l; }
    /** Invoked from JNI; delivers the control event on the FX thread. */
    private static void onControlEvent(int code, double value) {
        // Read once into a local so a concurrent setControlListener(null) cannot clear it between
        // the check and the call; the queued lambda keeps this same listener.
        ControlListener l = controlListener;
        if (l == null) return;
        if (Platform.isFxApplicationThread()) { l.onControl(code, value); }
        else { Platform.runLater(() -> { l.onControl(code, value); }); }
    }

    // ── state ──────────────────────────────────────────────────────────────
    // Native surface handle; 0 until the first anchor bind creates it. Mutated
    // on the FX thread but also read off it by submitCvPixelBuffer.
    private volatile long handle = 0L;
    private Node         anchorNode;     // node currently bound (nullable)
    private int          rotationDegrees = 0;
    // Rotation (quarter turns) requested before the handle existed; replayed
    // when the surface is created. -1 = nothing pending.
    private volatile int pendingQ = -1;

    // ── fit-to-box geometry ────────────────────────────────────────────────
    // The native layer is contain-fit to the anchor's laid-out box.
    private int          anchorSrcW = 0, anchorSrcH = 0; // pre-rotation frame dims
    private int          rotationQ  = 0;                 // last quantized turns (0..3)
    // Pixels reserved at the bottom of the pane (e.g. for the on-screen bar);
    // the video quad is fitted into the remaining height. 0 = whole pane.
    private volatile int bottomReservePx = 0;

    // Bumped on every setAnchor; submits carrying an older generation are dropped.
    private final AtomicLong     generation = new AtomicLong(0);

    /** Generation token of the latest anchor bind. */
    public long currentGeneration() { return generation.get(); }
    private final List<Runnable> anchorCleanupActions = new ArrayList<>();
    // Reusable bounds-sync runnable shared by all anchor listeners.
    private final Runnable boundsSyncer = this::syncBoundsToAnchor;
    // Generation of the last logged first submit, so only the first submit per
    // generation is crumbed.
    private volatile long lastCrumbGen = -1;

    // Last bounds sent to the native layer (skips redundant nativeSetBounds).
    private long lastBoundsLogMs = 0L;
    /**
     * Integer.MIN_VALUE as lastBx marks nothing sent yet, so the next applyBounds goes through to
     * the native layer.
     */
    private int lastBx = Integer.MIN_VALUE;
    private int lastBy;
    private int lastBw;
    private int lastBh;

    /**
     * Only reachable through getShared; fails fast instead of building a surface whose natives
     * cannot link.
     */
    private MetalVideoSurface() {
        if (!AVAILABLE) throw new IllegalStateException("MetalVideoSurface unavailable");
    }

    // ── VideoSurface ───────────────────────────────────────────────────────
    @Override public void attach(Parent anchor, int currentMedW, int currentMedH) {
        // The shared surface is created once and re-anchored to the active player's node.
        setAnchor(anchor, currentMedW, currentMedH);
    }

    @Override public void submit(AVFrame frame, int frameIndex) {
        // Frames arrive as CVPixelBuffers via submitCvPixelBuffer instead.
    }

    @Override public void close() {
        // The shared surface outlives its users; nothing to release here.
    }

    /** Clears the caption overlay and orders the surface window out. */
    public void orderOut() {
        long id = handle;
        if (id != 0L) {
            // 0xFFFFFFFF is the same int as the -1 that clearCaption passes.
            nativeSetCaption(id, "", "", 12, 0xFFFFFFFF, 0, 0, false); // clear overlay
            nativeOrderOut(id);
        }
    }

    /** orderOut only if the surface is currently anchored to exactly this node,
     * so a surface already re-anchored elsewhere is left untouched. */
    public void orderOutIfAnchoredTo(Node surf) {
        // Identity comparison: an equal but different node does not match.
        if (surf != null && anchorNode == surf) orderOut();
    }

    /** Detach only if the surface is still anchored to {@code surf}. */
    public void detachIfAnchoredTo(Node surf) {
        if (surf != null && anchorNode == surf) setAnchor(null, 0, 0);
    }

    /** Logs a trace line and appends it to ~/.cullstack/logs/metal-trace.log. */
    static void crumb(String msg) {
        log.info("[metal] " + msg);
        try {
            Path path = Path.of(System.getProperty("user.home"), ".cullstack", "logs", "metal-trace.log");
            Files.createDirectories(path.getParent());
            Files.writeString(path, System.currentTimeMillis() + " " + msg + "\n", StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // tracing is best effort
        }
    }

    /** Binds the surface to {@code anchorView} (null orders it out), creating the
     * native surface on the first bind. Runs on the FX thread. */
    void setAnchor(Node anchorView, int currentMedW, int currentMedH) {
        if (!AVAILABLE) return;
        // Bumped on the calling thread before the task is queued, so frames for the previous
        // anchor are rejected at once, even while the rebind waits for the FX thread.
        generation.incrementAndGet();
        Runnable task = () -> {
            // Tear down listeners on the old anchor before overwriting anchorNode.
            uninstallAnchorListeners();
            anchorNode = anchorView;
            anchorSrcW = currentMedW;
            anchorSrcH = currentMedH;
            if (anchorView == null) {
                // Keep the handle alive, just hide the window.
                if (handle != 0L) nativeOrderOut(handle);
                return;
            }
            int[] b = videoBoundsOf(anchorView);
            log.debug("[metal] setAnchor rect=" + b[0]+","+b[1]+" "+b[2]+"x"+b[3] + " src=" + currentMedW + "x" + currentMedH + " handle=0x"+Long.toHexString(handle));
            if (handle == 0L) {
                // Width and height are floored at 1 for creation; an anchor not yet on screen
                // yields 0x0 from screenBoundsOf and is created as 1x1.
                crumb("nativeCreate " + Math.max(1,b[2]) + "x" + Math.max(1,b[3]) + " src=" + currentMedW + "x" + currentMedH);
                handle = nativeCreate(0L, b[0], b[1], Math.max(1,b[2]), Math.max(1,b[3]));
                // Record the creation rect, unclamped, so the sync that follows does not resend
                // the same bounds.
                lastBx = b[0];
                lastBy = b[1];
                lastBw = b[2];
                lastBh = b[3];
                log.debug("[metal] created shared surface handle=0x" + Long.toHexString(handle));
                if (handle != 0L) {
                    // Start opaque black so nothing shows before the first frame, then replay a
                    // rotation requested before the handle existed.
                    nativeSetSolidColor(handle, 0.0f, 0.0f, 0.0f, 1.0f);
                    if (pendingQ >= 0) {
                        nativeSetRotation(handle, pendingQ);
                        pendingQ = -1;
                    }
                }
            } else {
                crumb("setAnchor nativeSetBounds " + Math.max(1,b[2]) + "x" + Math.max(1,b[3]) + " handle=0x"
                        + Long.toHexString(handle));
                // An existing surface is moved and then brought forward again, since a null bind
                // or orderOut may have hidden it.
                applyBounds(handle, b[0], b[1], b[2], b[3]);
                nativeOrderFront(handle);
            }
            // Reparent after the rect is set; a window that cannot be resolved yields parent 0.
            long parent = resolveParentNSWindow(anchorView);
            crumb("nativeReparent parent=0x" + Long.toHexString(parent) + " handle=0x" + Long.toHexString(handle));
            nativeReparent(handle, parent);
            // Listeners go on last and trigger an immediate sync, which covers layout changes made
            // while this task was queued.
            installAnchorListeners(anchorView);
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /** Submits a CVPixelBuffer for display; dropped if {@code gen} is stale. */
    void submitCvPixelBuffer(long gen, long cvPixelBuffer) {
        // The generation is checked first, so frames from a previous anchor are dropped without
        // touching the handle or the trace log.
        if (gen != generation.get()) return;
        if (cvPixelBuffer == 0L) return;
        long id = handle;
        if (id == 0L) return;
        // Only the first accepted frame of each generation is traced; later frames skip the file
        // I/O.
        if (gen != lastCrumbGen) {
            lastCrumbGen = gen;
            crumb("first submit gen=" + gen + " handle=0x" + Long.toHexString(id));
        }
        nativeSubmitCVPixelBuffer(id, cvPixelBuffer);
    }

    void setCaption(String line1, String line2, int size, int color, int x, int y, boolean stroke) {
        long id = handle;
        if (id == 0L) return;
        // Null lines become empty strings before crossing JNI.
        nativeSetCaption(id, line1 == null ? "" : line1, line2 == null ? "" : line2, size, color, x, y, stroke);
    }

    void clearCaption() {
        long id = handle;
        if (id != 0L) nativeSetCaption(id, "", "", 12, -1, 0, 0, false);
    }

    void setVideoInfo(String info) {
        long id = handle;
        if (id != 0L) nativeSetVideoInfo(id, info == null ? "" : info);
    }

    void setBarVisible(boolean visible) {
        long id = handle;
        if (id != 0L) nativeSetBarVisible(id, visible);
    }

    void setTransport(boolean paused, long positionMs, long durationMs, double rate, double volume) {
        long id = handle;
        if (id != 0L) nativeSetTransport(id, paused, positionMs, durationMs, rate, volume);
    }

    void setSubtitleTracks(String[] labels, int selectedIdx) {
        long id = handle;
        if (id != 0L) nativeSetSubtitleTracks(id, labels, selectedIdx);
    }

    @Override public void setRotation(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
        // "video.metal.rotforce" forces the quadrant; "video.metal.rotoffset"
        // shifts the computed one.
        int forced = Integer.getInteger("video.metal.rotforce", -1);
        int q;
        if (forced >= 0) {
            q = Math.floorMod(forced, 4);
        } else {
            int offset = Integer.getInteger("video.metal.rotoffset", 0);
            // Source rotation maps to the opposite quarter turns: 90° gives -1, so 3; 270° gives
            // -3, so 1; 45° rounds to 1, so 3. floorMod keeps negatives in 0..3, and rotoffset 1
            // turns 90° into 0.
            q = Math.floorMod(-Math.round(rotationDegrees / 90.0f) + offset, 4);
        }
        // rotationQ is updated even without a handle, so the next videoBoundsOf fits with the new
        // axis swap.
        boolean changed = rotationQ != q;
        rotationQ = q;
        long id = handle;
        if (id != 0L) {
            nativeSetRotation(id, q);
            if (changed) {
                // the fit depends on whether the axes are swapped
                if (Platform.isFxApplicationThread()) syncBoundsToAnchor();
                else Platform.runLater(this::syncBoundsToAnchor);
            }
        } else {
            // Only the latest request is kept; setAnchor replays it after nativeCreate.
            pendingQ = q;
        }
    }

    private void installAnchorListeners(Node node) {
        Scene scene = node.getScene();
        if (scene == null) {
            // Not in a scene yet: install once the node is attached to one.
            ChangeListener<Scene> sceneListener = new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Scene> obs, Scene old, Scene neu) {
                    // Installs only if this node is still the anchor; a node unbound before joining a
                    // scene gets no listeners. The scene listener is removed once it has installed.
                    if (neu != null && node == anchorNode) {
                        obs.removeListener(this);
                        installAnchorListeners(node);
                    }
                }
            };
            node.sceneProperty().addListener(sceneListener);
            anchorCleanupActions.add(() -> node.sceneProperty().removeListener(sceneListener));
            return;
        }
        // Node bounds, layout position and window position and size all funnel into the same
        // deduplicated sync.
        ChangeListener<Bounds> boundsListener = (obs, old, neu) -> boundsSyncer.run();
        ChangeListener<Number> layoutXListener = (obs, old, neu) -> boundsSyncer.run();
        ChangeListener<Number> layoutYListener = (obs, old, neu) -> boundsSyncer.run();
        node.boundsInLocalProperty().addListener(boundsListener);
        node.layoutXProperty().addListener(layoutXListener);
        node.layoutYProperty().addListener(layoutYListener);
        anchorCleanupActions.add(() -> node.boundsInLocalProperty().removeListener(boundsListener));
        anchorCleanupActions.add(() -> node.layoutXProperty().removeListener(layoutXListener));
        anchorCleanupActions.add(() -> node.layoutYProperty().removeListener(layoutYListener));
        Window window = scene.getWindow();
        // A scene without a window yet tracks only node-side changes.
        if (window != null) {
            ChangeListener<Number> xListener = (obs, old, neu) -> boundsSyncer.run();
            ChangeListener<Number> yListener = (obs, old, neu) -> boundsSyncer.run();
            ChangeListener<Number> widthListener = (obs, old, neu) -> boundsSyncer.run();
            ChangeListener<Number> heightListener = (obs, old, neu) -> boundsSyncer.run();
            window.xProperty().addListener(xListener);
            window.yProperty().addListener(yListener);
            window.widthProperty().addListener(widthListener);
            window.heightProperty().addListener(heightListener);
            anchorCleanupActions.add(() -> window.xProperty().removeListener(xListener));
            anchorCleanupActions.add(() -> window.yProperty().removeListener(yListener));
            anchorCleanupActions.add(() -> window.widthProperty().removeListener(widthListener));
            anchorCleanupActions.add(() -> window.heightProperty().removeListener(heightListener));
        }
        // Initial sync, so the rect is right even if no property ever fires.
        boundsSyncer.run();
    }

    private void uninstallAnchorListeners() {
        // Removes every listener the previous install added; this runs before anchorNode is
        // overwritten.
        for (Runnable action : anchorCleanupActions) {
            try {
                action.run();
            } catch (Exception ignored) {
                // keep removing the rest
            }
        }
        // Cleared even when some removals threw, so failed removals are not retried.
        anchorCleanupActions.clear();
    }

    /** Sends bounds to the native layer unless they equal the last ones sent. */
    private void applyBounds(long id, int x, int y, int w, int h) {
        // Compares the unclamped size; the native side always receives at least 1x1.
        if (x == lastBx && y == lastBy && w == lastBw && h == lastBh) return;
        lastBx = x;
        lastBy = y;
        lastBw = w;
        lastBh = h;
        nativeSetBounds(id, x, y, Math.max(1, w), Math.max(1, h));
    }

    private void syncBoundsToAnchor() {
        if (anchorNode == null) return;
        long id = handle;
        if (id == 0L) return;
        int[] b = videoBoundsOf(anchorNode);
        long now = System.currentTimeMillis();
        // Debug output is throttled to at most one line per 500 ms.
        if (now - lastBoundsLogMs > 500L) {
            int[] canvas = screenBoundsOf(anchorNode);
            log.debug("[video-debug] sync bounds -> video x=" + b[0] + " y=" + b[1] + " w=" + b[2] + " h=" + b[3]
                    + "  canvas w=" + canvas[2] + " h=" + canvas[3] + "  reserve=" + bottomReservePx);
            lastBoundsLogMs = now;
        }
        applyBounds(id, b[0], b[1], b[2], b[3]);
    }

    /** Forgets the last sent bounds and re-applies them from the anchor. */
    void forceResync() {
        // Invalidating lastBx alone is enough, because applyBounds skips only when all four values
        // match.
        lastBx = Integer.MIN_VALUE;
        syncBoundsToAnchor();
    }

    /** Screen rect of the video quad: the anchor's rect minus the bottom reserve,
     * contain-fitted to the (rotated) source aspect and centered. */
    private int[] videoBoundsOf(Node node) {
        int[] box = screenBoundsOf(node);
        int boxW = box[2];
        int boxH = box[3];
        int srcW = this.anchorSrcW;
        int srcH = this.anchorSrcH;
        if (srcW > 0 && srcH > 0 && boxW > 0 && boxH > 0) {
            // The reserve is clamped to 0..boxH-1, so availH is at least 1 and the ratio below
            // never divides by zero.
            int reserve = Math.max(0, Math.min(boxH - 1, bottomReservePx));
            int availH = boxH - reserve;
            // Odd quarter turns swap the axes: 1920x1080 at q=1 fits as aspect 0.5625.
            boolean swapped = (rotationQ & 1) == 1;
            double aspect = (swapped ? (double) srcH : srcW) / (swapped ? (double) srcW : srcH);
            int w;
            int h;
            // A source wider than the box fills the width. With box 1000x600, reserve 40 and
            // availH 560, a 1920x1080 source (aspect 1.778, below 1000/560 = 1.786) takes the else
            // branch: h=560, w=round(995.6)=996, x offset (1000-996)/2=2.
            if (aspect > (double) boxW / availH) {
                w = boxW;
                h = (int) Math.round(boxW / aspect);
            } else {
                h = availH;
                w = (int) Math.round(availH * aspect);
            }
            if (w < 1) w = 1;
            if (h < 1) h = 1;
            int x = box[0] + (boxW - w) / 2;
            // y grows upward in these coordinates, so adding the reserve leaves the strip at the
            // bottom of the pane; the quad is centered in the rest.
            int y = box[1] + reserve + (availH - h) / 2;
            return new int[]{x, y, w, h};
        }
        // With an unknown source size or an empty box, the anchor rect is used unfitted.
        return box;
    }

    void setBottomReserve(int px) {
        // Negative reserves count as 0; an unchanged value skips the resync.
        int reserve = Math.max(0, px);
        if (reserve == bottomReservePx) return;
        bottomReservePx = reserve;
        if (Platform.isFxApplicationThread()) syncBoundsToAnchor();
        else Platform.runLater(this::syncBoundsToAnchor);
    }

    /** Node rect in screen coordinates with a bottom-left origin (y flipped
     * against the primary screen height); all zeros when not on screen. */
    private static int[] screenBoundsOf(Node node) {
        if (node == null) return new int[]{0, 0, 0, 0};
        Scene scene = node.getScene();
        if (scene != null && scene.getWindow() != null) {
            double width;
            double height;
            // A Region uses its laid-out width and height; other nodes fall back to their local
            // bounds.
            if (node instanceof Region region) {
                width = region.getWidth();
                height = region.getHeight();
            } else {
                Bounds local = node.getBoundsInLocal();
                width = local.getWidth();
                height = local.getHeight();
            }
            Point2D origin = node.localToScreen(0.0, 0.0);
            // localToScreen returns null when the node has no window, which is treated as off
            // screen.
            if (origin == null) return new int[]{0, 0, 0, 0};
            Rectangle2D screen = Screen.getPrimary().getBounds();
            int w = (int) Math.round(width);
            int h = (int) Math.round(height);
            int x = (int) Math.round(origin.getX());
            // Flip from a top-left to a bottom-left origin against the primary screen: height 900,
            // top 100 and h 300 give y = 500.
            int y = (int) Math.round(screen.getHeight() - origin.getY() - h);
            return new int[]{x, y, w, h};
        }
        return new int[]{0, 0, 0, 0};
    }

    /** Looks up the NSWindow pointer behind the node's JavaFX window through
     * reflection on the Glass peer; 0 when it cannot be resolved. */
    private static long resolveParentNSWindow(Node node) {
        try {
            Scene scene = node.getScene();
            if (scene == null || scene.getWindow() == null) return 0L;
            Window window = scene.getWindow();
            // Non-public Window and peer members are reached by reflection. Any failure, including
            // module access checks refusing setAccessible, ends in the catch below and returns 0.
            Method getPeer = Window.class.getDeclaredMethod("getPeer");
            getPeer.setAccessible(true);
            Object peer = getPeer.invoke(window);
            if (peer == null) return 0L;
            Field platformWindowField;
            try {
                platformWindowField = peer.getClass().getDeclaredField("platformWindow");
            } catch (NoSuchFieldException e) {
                // The field may be declared on the peer's superclass instead.
                platformWindowField = peer.getClass().getSuperclass().getDeclaredField("platformWindow");
            }
            platformWindowField.setAccessible(true);
            Object platformWindow = platformWindowField.get(peer);
            if (platformWindow == null) return 0L;
            Method getNativeWindow = platformWindow.getClass().getMethod("getNativeWindow");
            getNativeWindow.setAccessible(true);
            Object nativeWindow = getNativeWindow.invoke(platformWindow);
            // Any Number is accepted as the pointer; anything else yields 0.
            if (nativeWindow instanceof Long) return (Long) nativeWindow;
            if (!(nativeWindow instanceof Number)) return 0L;
            return ((Number) nativeWindow).longValue();
        } catch (Throwable t) {
            log.warn("[metal] could not resolve parent NSWindow: " + t);
            return 0L;
        }
    }
}
