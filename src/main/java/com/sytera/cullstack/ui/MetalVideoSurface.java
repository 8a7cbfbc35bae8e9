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
 * The Cullstack macOS video surface: one native Metal surface in a child NSWindow pinned over the
 * anchored pane's video rect, with decoded frames submitted as CVPixelBuffers.
 *
 * <p>JavaFX-node geometry (scene px, Y-down) is converted here to screen px, Y-up, primary-screen
 * origin via {@code localToScreen}. One surface is shared across all panes and repositioned to
 * whichever pane it is anchored to.
 */
public final class MetalVideoSurface implements VideoSurface {

    private static final Logger log = LoggerFactory.getLogger(MetalVideoSurface.class);

    /**
     * Set once in the static block and never changed. It is true only on macOS when the bundled
     * dylib was extracted and loaded.
     */
    private static final boolean AVAILABLE;

    /** Extract the dylib from the jar resources to a temp file so it can be loaded with System.load. */
    private static Path extractDylib() throws Exception {
        String resPath = "/native/macos/libmetal_video_surface.dylib";
        try (InputStream in = MetalVideoSurface.class.getResourceAsStream(resPath)) {
            if (in == null) throw new Exception("resource not found: " + resPath);
            Path tmp = Files.createTempFile("metal_video_surface", ".dylib");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            // The temp copy is removed at JVM exit. Each class initialisation extracts a fresh
            // copy under a new name.
            tmp.toFile().deleteOnExit();
            return tmp;
        }
    }

    static {
        boolean ok = false;
        // A missing os.name becomes "", so the native path is skipped and AVAILABLE stays false.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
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

    public static boolean isAvailable() { return AVAILABLE; }

    /**
     * Process-wide shared surface: one native surface is created on the first anchor and then only
     * re-anchored (bounds + reparent) between panes; it is never destroyed or re-created.
     */
    private static volatile MetalVideoSurface INSTANCE;

    /** Lazily-created process-wide singleton. */
    static MetalVideoSurface getShared() {
        // Double-checked locking. INSTANCE is volatile, so the unlocked read only ever sees a
        // fully constructed surface. While unavailable, the constructor throws, so this method
        // throws too.
        MetalVideoSurface s = INSTANCE;
        if (s != null) return s;
        synchronized (MetalVideoSurface.class) {
            if (INSTANCE == null) INSTANCE = new MetalVideoSurface();
            return INSTANCE;
        }
    }

    private static native long nativeCreate(long parentNSWindow, int x, int y, int w, int h);
    private static native void nativeSetBounds(long handle, int x, int y, int w, int h);
    private static native void nativeSetSolidColor(long handle, float r, float g, float b, float a);
    private static native void nativeSetRotation(long handle, int quarterTurnsPlus);
    private static native void nativeSubmitCVPixelBuffer(long handle, long cvPixelBuffer);
    private static native void nativeDestroy(long handle);
    private static native void nativeOrderOut(long handle);
    private static native void nativeOrderFront(long handle);
    private static native void nativeReparent(long handle, long parentNSWindow);
    /** Caption overlay: two label lines, local-video x/y/w/h, visibility. */
    private static native void nativeSetCaption(long handle, String l1, String l2,
            int x, int y, int w, int h, boolean visible);
    /** Info overlay text. */
    private static native void nativeSetVideoInfo(long handle, String text);
    /** Controls-bar visibility. */
    private static native void nativeSetBarVisible(long handle, boolean visible);
    /** Transport status: playing flag, position/duration, volume and speed. */
    private static native void nativeSetTransport(long handle, boolean playing, long posMs, long durMs,
                                                  double volume, double speed);
    /** Subtitle track names and the active index. */
    private static native void nativeSetSubtitleTracks(long handle, String[] names, int active);

    /** Receives control events from the native layer, delivered on the FX thread. */
    private static volatile ControlListener controlListener;

    interface ControlListener { void onControl(int code, double value01); }

    static void setControlListener(ControlListener l) { controlListener = l; }

    /** Diagnostic trace: logged and also appended to metal-trace.log in the user's log folder. */
    static void crumb(String m) {
        log.info("[metal] " + m);
        try {
            Path p = Path.of(System.getProperty("user.home"), ".cullstack", "logs", "metal-trace.log");
            Files.createDirectories(p.getParent());
            Files.writeString(p, System.currentTimeMillis() + " " + m + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) { /* trace best-effort */ }
    }

    private static void onControlEvent(final int code, final double value01) {
        // The volatile field is read once, so a concurrent setControlListener cannot swap it
        // between the null check and the call.
        final ControlListener l = controlListener;
        if (l == null) return;
        // May be entered on any thread. The listener itself always runs on the FX thread.
        if (Platform.isFxApplicationThread()) l.onControl(code, value01);
        else Platform.runLater(() -> l.onControl(code, value01));
    }

    /**
     * 0 means no native surface exists yet. Methods copy it into a local so one call uses a single
     * consistent value.
     */
    private volatile long handle = 0L;
    /** Anchor node currently bound to this surface; null while detached. */
    private Node anchorNode;
    /** Last display rotation requested, in degrees. */
    private int rotationDegrees = 0;
    /** Rotation requested before the native surface exists; applied at creation. -1 = none pending. */
    private volatile int pendingQ = -1;
    /** Source W/H for the current anchor; 0 = unknown → use the panel rect as-is. */
    private int anchorSrcW = 0, anchorSrcH = 0;
    /**
     * Quarter turns last computed, always in 0..3. An odd value makes videoBoundsOf swap the
     * source W/H.
     */
    private int rotationQ = 0;
    /** Bottom strip reserve in px; the aspect-fit video rect lives in the band above it. */
    private volatile int bottomReservePx = 0;

    /**
     * Current anchor generation. Every {@link #setAnchor} increments it; {@link #submitCvPixelBuffer}
     * drops any frame whose generation is no longer current.
     */
    private final AtomicLong generation = new AtomicLong();
    public long currentGeneration() { return generation.get(); }

    // Anchor mechanics
    private final List<Runnable> anchorCleanupActions = new ArrayList<>();
    /**
     * One shared Runnable instance backs every anchor and window listener.
     */
    private final Runnable boundsSyncer = this::syncBoundsToAnchor;

    private MetalVideoSurface() {
        if (!AVAILABLE) throw new IllegalStateException("MetalVideoSurface unavailable");
    }

    /** VideoSurface alias for {@link #setAnchor}. */
    @Override
    public void attach(Parent parent, int w, int h) { setAnchor(parent, w, h); }

    /** No-op: content arrives via {@link #submitCvPixelBuffer}. */
    @Override
    public void submit(AVFrame frame, int index) { }

    /** No-op: the surface is a process singleton; logical detach happens via setAnchor(null, 0, 0). */
    @Override
    public void close() {
    }

    /** Clears the caption and hides the window. */
    public void orderOut() {
        long h = this.handle;
        if (h != 0) {
            // The caption is cleared before the window is hidden, so it does not reappear on the
            // next orderFront. Arguments match clearCaption.
            nativeSetCaption(h, "", "", 12, -1, 0, 0, false);
            nativeOrderOut(h);
        }
    }

    /** Hides this surface only while {@code anchor} still owns it. */
    public void orderOutIfAnchoredTo(final Node anchor) {
        // Reference identity check. The null guard stops a null argument from matching while the
        // surface is detached.
        if (anchor != null && anchorNode == anchor) orderOut();
    }

    /** Fully unbinds the surface from {@code anchor} if it is still the current anchor. */
    public void detachIfAnchoredTo(final Node anchor) {
        if (anchor != null && anchorNode == anchor) setAnchor(null, 0, 0);
    }

    /** Shows up to two caption lines over the anchored pane's video rect. */
    void setCaption(String l1, String l2,
                            int localVX, int localVY, int localVW, int localVH, boolean visible) {
        final long h = this.handle;
        if (h == 0) return;
        // Null lines become empty strings before crossing to native.
        final String s1 = l1 == null ? "" : l1;
        final String s2 = l2 == null ? "" : l2;
        nativeSetCaption(h, s1, s2, localVX, localVY, localVW, localVH, visible);
    }

    /** Hides the caption overlay. */
    void clearCaption() {
        final long h = this.handle;
        if (h == 0) return;
        nativeSetCaption(h, "", "", 12, -1, 0, 0, false);
    }

    /** Sets the info overlay text. */
    void setVideoInfo(final String info) {
        final long h = this.handle;
        if (h == 0) return;
        nativeSetVideoInfo(h, info == null ? "" : info);
    }

    // All overlay methods guard on a non-zero handle so they are safe to call before attach().

    /** Controls-bar visibility. */
    void setBarVisible(final boolean visible) {
        final long h = this.handle; if (h == 0) return;
        nativeSetBarVisible(h, visible);
    }
    /** Transport status. */
    void setTransport(final boolean playing, final long posMs, final long durMs,
                              final double vol, final double speed) {
        final long h = this.handle; if (h == 0) return;
        nativeSetTransport(h, playing, posMs, durMs, vol, speed);
    }
    /** Subtitle track list. */
    void setSubtitleTracks(final String[] names, final int active) {
        final long h = this.handle; if (h == 0) return;
        nativeSetSubtitleTracks(h, names, active);
    }
    /**
     * Display rotation in degrees. The quarter-turn count sent to the native layer is
     * (−round(degrees/90) + video.metal.rotoffset) mod 4, or video.metal.rotforce mod 4 when that
     * property is set.
     */
    @Override
    public void setRotation(int degrees) {
        rotationDegrees = degrees;
        // An unset or unparsable property gives -1. Any negative value counts as unset, so
        // rotforce only applies when it is 0 or more.
        int forced = Integer.getInteger("video.metal.rotforce", -1);
        int q;
        if (forced >= 0) {
            q = Math.floorMod(forced, 4);
        } else {
            int b = Integer.getInteger("video.metal.rotoffset", 0);
            // Examples: 90° → round(1.0)=1 → floorMod(-1,4)=3; 270° → floorMod(-3,4)=1; 45° rounds
            // up to 1 turn. floorMod keeps negatives in 0..3.
            q = Math.floorMod(-Math.round(degrees / 90f) + b, 4);
        }
        // Computed before rotationQ is overwritten. The native rotation is still sent on every
        // call, even when unchanged.
        boolean rotChanged = rotationQ != q;
        rotationQ = q;
        final long h = this.handle;
        if (h != 0) {
            nativeSetRotation(h, rotationQ);
            // A changed quarter-turn swaps the fit aspect, so the bounds must be refit.
            if (rotChanged) {
                if (Platform.isFxApplicationThread()) syncBoundsToAnchor();
                else Platform.runLater(this::syncBoundsToAnchor);
            }
        } else {
            // No native surface yet: queue it; nativeCreate in setAnchor applies it.
            pendingQ = rotationQ;
        }
    }

    /** Rebinds the shared surface to a new anchor (pane). null → hide window. */
    void setAnchor(final Node newAnchor, int srcW, int srcH) {
        if (!AVAILABLE) return;
        // Incremented on the caller's thread, before the swap, which may be deferred. Frames
        // stamped earlier are therefore dropped even before the FX thread rebinds. Producers
        // should capture currentGeneration() before decoding.
        generation.incrementAndGet(); // any frame decoded before this rebind must not present into the new pane
        final Runnable swapAnchor = () -> {
            // Drops the previous anchor's listeners first. Otherwise its moves would keep
            // triggering resyncs and the cleanup list would keep growing.
            uninstallAnchorListeners();
            anchorNode = newAnchor;
            anchorSrcW = srcW;
            anchorSrcH = srcH;
            if (newAnchor == null) {
                // Detached: hide via the primitive directly, leaving the caption untouched.
                if (handle != 0) nativeOrderOut(handle);
                return;
            }
            final int[] rect = videoBoundsOf(newAnchor);
            log.debug("[metal] setAnchor rect=" + rect[0] + "," + rect[1] + " " + rect[2] + "x" + rect[3]
                    + " src=" + srcW + "x" + srcH + " handle=0x" + Long.toHexString(handle));
            if (handle == 0) {
                // First anchor of the process: create the single shared surface.
                crumb("nativeCreate " + Math.max(1, rect[2]) + "x" + Math.max(1, rect[3]) + " src=" + srcW + "x" + srcH);
                // Created with no parent window; nativeReparent below attaches it. Sizes are
                // clamped to at least 1 px, as everywhere bounds reach native.
                handle = nativeCreate(0L, rect[0], rect[1], Math.max(1, rect[2]), Math.max(1, rect[3]));
                // Seeds the applyBounds cache with the unclamped rect, so an identical first sync
                // is skipped.
                lastBx = rect[0]; lastBy = rect[1]; lastBw = rect[2]; lastBh = rect[3];
                log.debug("[metal] created shared surface handle=0x" + Long.toHexString(handle));
                // If creation returns 0, handle stays 0 and the next setAnchor tries to create
                // again. pendingQ then stays queued.
                if (handle != 0) {
                    nativeSetSolidColor(handle, 0f, 0f, 0f, 1f); // black background
                    if (pendingQ >= 0) { nativeSetRotation(handle, pendingQ); pendingQ = -1; }
                }
            } else {
                crumb("setAnchor nativeSetBounds " + Math.max(1, rect[2]) + "x" + Math.max(1, rect[3]) + " handle=0x" + Long.toHexString(handle));
                // Re-anchor the shared surface to the new pane: bounds (no-op if equal), then bring it front.
                applyBounds(handle, rect[0], rect[1], rect[2], rect[3]);
                nativeOrderFront(handle);
            }
            // 0 when the stage's native window can't be resolved.
            final long parentWindow = resolveParentNSWindow(newAnchor);
            crumb("nativeReparent parent=0x" + Long.toHexString(parentWindow) + " handle=0x" + Long.toHexString(handle));
            nativeReparent(handle, parentWindow);
            // Keep bounds pinned to the anchor as it or its window moves/resizes.
            installAnchorListeners(newAnchor);
        };
        if (Platform.isFxApplicationThread()) swapAnchor.run();
        else Platform.runLater(swapAnchor);
    }

    /** Presents a decoded CVPixelBuffer, but only if the frame's generation is still current. */
    void submitCvPixelBuffer(long gen, long cvPixelBuffer) {
        // The generation check comes first, so stale frames are dropped before anything else is
        // read.
        if (gen != generation.get()) return; // older generation → drop
        if (cvPixelBuffer == 0) return;
        final long h = this.handle;
        if (h == 0) return;
        // Traces only the first present after each (re)anchor. Later frames in the same generation
        // skip the file write.
        if (gen != lastCrumbGen) { lastCrumbGen = gen; crumb("first submit gen=" + gen + " handle=0x" + Long.toHexString(h)); } // first present after each (re)anchor
        nativeSubmitCVPixelBuffer(h, cvPixelBuffer);
    }
    private volatile long lastCrumbGen = -1;

    // ---- private ----------------------------------------------------------------------------
    private void installAnchorListeners(final Node node) {
        // If the anchor has no scene yet, wait for it.
        final Scene scene = node.getScene();
        // Not in a scene yet. The node == anchorNode check keeps a late scene change on an
        // already-replaced anchor from installing listeners; the listener removes itself once it
        // has installed them.
        if (scene == null) {
            final ChangeListener<Scene> lis = new ChangeListener<>() {
                @Override public void changed(javafx.beans.value.ObservableValue<? extends Scene> o, Scene oldS, Scene newS) {
                    if (newS != null && node == anchorNode) { o.removeListener(this); installAnchorListeners(node); }
                }
            };
            node.sceneProperty().addListener(lis);
            anchorCleanupActions.add(() -> node.sceneProperty().removeListener(lis));
            return;
        }
        // Each property gets its own listener instance so each can be removed individually.
        final ChangeListener<Bounds> pl = (o, a, b) -> boundsSyncer.run();
        final ChangeListener<Number> pxl = (o, a, b) -> boundsSyncer.run();
        final ChangeListener<Number> pyl = (o, a, b) -> boundsSyncer.run();
        node.boundsInLocalProperty().addListener(pl);
        node.layoutXProperty().addListener(pxl);
        node.layoutYProperty().addListener(pyl);
        anchorCleanupActions.add(() -> node.boundsInLocalProperty().removeListener(pl));
        anchorCleanupActions.add(() -> node.layoutXProperty().removeListener(pxl));
        anchorCleanupActions.add(() -> node.layoutYProperty().removeListener(pyl));
        final Window window = scene.getWindow();
        // Without a window only node changes are tracked. Window moves and resizes won't resync.
        if (window != null) {
            final ChangeListener<Number> wxl = (o, a, b) -> boundsSyncer.run();
            final ChangeListener<Number> wyl = (o, a, b) -> boundsSyncer.run();
            final ChangeListener<Number> wwl = (o, a, b) -> boundsSyncer.run();
            final ChangeListener<Number> whl = (o, a, b) -> boundsSyncer.run();
            window.xProperty().addListener(wxl);
            window.yProperty().addListener(wyl);
            window.widthProperty().addListener(wwl);
            window.heightProperty().addListener(whl);
            anchorCleanupActions.add(() -> window.xProperty().removeListener(wxl));
            anchorCleanupActions.add(() -> window.yProperty().removeListener(wyl));
            anchorCleanupActions.add(() -> window.widthProperty().removeListener(wwl));
            anchorCleanupActions.add(() -> window.heightProperty().removeListener(whl));
        }
        // Syncs once right away, so bounds are correct without waiting for the first change.
        boundsSyncer.run();
    }

    private void uninstallAnchorListeners() {
        for (final Runnable r : anchorCleanupActions) {
            // One failing removal must not keep the rest from running.
            try { r.run(); } catch (Exception ignored) {}
        }
        anchorCleanupActions.clear();
    }

    private long lastBoundsLogMs = 0L;
    /**
     * MIN_VALUE is a sentinel: no real rect matches it, so the first applyBounds always reaches
     * native.
     */
    private int lastBx = Integer.MIN_VALUE, lastBy, lastBw, lastBh;

    /** Apply a new frame only if it differs from the last one written to this surface. */
    private void applyBounds(long h, int x, int y, int w, int hh) {
        // Compares unclamped values, while native receives sizes clamped to at least 1.
        if (x == lastBx && y == lastBy && w == lastBw && hh == lastBh) return;
        lastBx = x; lastBy = y; lastBw = w; lastBh = hh;
        nativeSetBounds(h, x, y, Math.max(1, w), Math.max(1, hh));
    }

    private void syncBoundsToAnchor() {
        final Node anchor = anchorNode;
        if (anchor == null) return;
        final long h = this.handle;
        if (h == 0) return;
        final int[] rect = videoBoundsOf(anchor);
        final long now = System.currentTimeMillis();
        // Debug output is throttled to at most once per 500 ms.
        if (now - lastBoundsLogMs > 500) {
            // Diagnostic: compare the full canvas to the video rect.
            final int[] canvasRect = screenBoundsOf(anchor);
            log.debug("[video-debug] sync bounds -> video x=" + rect[0] + " y=" + rect[1] + " w=" + rect[2] + " h=" + rect[3]
                    + "  canvas w=" + canvasRect[2] + " h=" + canvasRect[3] + "  reserve=" + bottomReservePx);
            lastBoundsLogMs = now;
        }
        applyBounds(h, rect[0], rect[1], rect[2], rect[3]);
    }

    /** Forces the next sync to reach the native layer even if the rect is unchanged. */
    void forceResync() {
        lastBx = Integer.MIN_VALUE;     // no rect equals this → applyBounds will apply
        syncBoundsToAnchor();
    }

    /**
     * The rect the picture lands in: the source's aspect fit into the panel rect, centered, within
     * the band above the bottom reserve. Odd quarter-turns swap the source W/H for the fit.
     */
    private int[] videoBoundsOf(final Node anchor) {
        final int[] canvas = screenBoundsOf(anchor);
        int x = canvas[0], y = canvas[1];
        int w = canvas[2], h = canvas[3];
        final int srcW = anchorSrcW, srcH = anchorSrcH;
        // Unknown source size or an empty panel: the whole panel rect is used unfitted.
        if (srcW <= 0 || srcH <= 0 || w <= 0 || h <= 0) return canvas;
        // The reserve is clamped to [0, h-1], so the band keeps at least 1 px and bandH is never
        // 0.
        final int res = Math.max(0, Math.min(h - 1, bottomReservePx));
        final int bandH = h - res;
        final boolean odd = (rotationQ & 1) == 1;
        // At an odd quarter-turn a 1920x1080 source fits as 1080x1920.
        final double fitSrcW = odd ? srcH : srcW, fitSrcH = odd ? srcW : srcH;
        final double srcAar = fitSrcW / fitSrcH;
        int fw, fh;
        // Example: panel 1000x600, reserve 100 → band 1000x500 (ratio 2.0). A 16:9 source has
        // ratio 1.778 < 2.0, so it fits height: 889x500 at x+55.
        if (srcAar > (double) w / bandH) {
            fw = w;
            fh = (int) Math.round(w / srcAar);                    // fit width
        } else {
            fh = bandH;
            fw = (int) Math.round(bandH * srcAar);                // fit height
        }
        fw = Math.max(1, fw);
        fh = Math.max(1, fh);
        return new int[] {
            x + (w - fw) / 2,                                     // centered horizontally in the panel
            y + res + (bandH - fh) / 2,                           // centered vertically in the band above the reserve
            fw,
            fh
        };
    }

    /** Sets the bottom strip reserve and resyncs bounds on the FX thread. */
    void setBottomReserve(final int px) {
        // Negative values count as 0. An unchanged value causes no resync.
        final int v = Math.max(0, px);
        if (v == bottomReservePx) return;
        bottomReservePx = v;
        final Runnable resync = this::syncBoundsToAnchor;
        if (Platform.isFxApplicationThread()) resync.run(); else Platform.runLater(resync);
    }

    /** (x, y, w, h) of the anchor in screen coords with primary-screen origin and Y up. JavaFX
     *  coords are Y-down, so we project through {@code localToScreen} and flip Y:
     *  {@code screenY = primary.height - fxY - h}. */
    private static int[] screenBoundsOf(final Node anchor) {
        if (anchor == null) return new int[]{0, 0, 0, 0};
        final Scene s = anchor.getScene();
        // All zeros while the anchor is not in a shown window. localToScreen likewise returns null
        // when it cannot project.
        if (s == null || s.getWindow() == null) return new int[]{0, 0, 0, 0};
        final double w, h;
        // A Region uses its layout size. boundsInLocal can differ because it follows the visual
        // extent of children and effects.
        if (anchor instanceof Region r) {
            w = r.getWidth();
            h = r.getHeight();
        } else {
            w = anchor.getBoundsInLocal().getWidth();
            h = anchor.getBoundsInLocal().getHeight();
        }
        final Point2D ofs = anchor.localToScreen(0, 0);
        if (ofs == null) return new int[]{0, 0, 0, 0};
        final Rectangle2D primary = Screen.getPrimary().getBounds();
        final int iw = (int) Math.round(w);
        final int ih = (int) Math.round(h);
        return new int[]{
            (int) Math.round(ofs.getX()),
            (int) Math.round(primary.getHeight() - ofs.getY() - ih),
            iw,
            ih
        };
    }

    /** NSWindow* (encoded as long) for the JavaFX stage that owns {@code anchor}, or 0 if we can't reach it. */
    private static long resolveParentNSWindow(Node anchor) {
        try {
            Scene scene = anchor.getScene();
            if (scene == null || scene.getWindow() == null) return 0L;
            Window window = scene.getWindow();
            // Reaches into JavaFX's internal window peer by name. Under the module system
            // setAccessible throws unless javafx.graphics is opened to this code. Every failure
            // lands in the catch and yields 0.
            Method getPeerM = Window.class.getDeclaredMethod("getPeer");
            getPeerM.setAccessible(true);
            Object peer = getPeerM.invoke(window);
            if (peer == null) return 0L;
            Field pwField;
            try {
                pwField = peer.getClass().getDeclaredField("platformWindow");
            } catch (NoSuchFieldException e) {
                // Looks on the peer class, then only one superclass up.
                pwField = peer.getClass().getSuperclass().getDeclaredField("platformWindow");
            }
            pwField.setAccessible(true);
            Object pw = pwField.get(peer);
            if (pw == null) return 0L;
            Method getNativeHandleM = pw.getClass().getMethod("getNativeWindow");
            getNativeHandleM.setAccessible(true);
            Object handle = getNativeHandleM.invoke(pw);
            // Any Number is accepted; anything else yields 0.
            if (handle instanceof Long l) return l;
            if (handle instanceof Number n) return n.longValue();
            return 0L;
        } catch (Throwable t) {
            log.warn("[metal] could not resolve parent NSWindow: " + t);
            return 0L;
        }
    }
}
