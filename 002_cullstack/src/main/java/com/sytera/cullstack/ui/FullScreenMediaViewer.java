package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Immersive media viewer window. Esc is consumed here and dismisses the
 * viewer rather than dropping out of full-screen.
 *
 * <p>One instance is shared across image and video viewing; image mode
 * reuses the existing {@link FullImageViewer} content as the scene root.
 */
public final class FullScreenMediaViewer {

    /**
     * Created lazily and never replaced, so every caller shares one stage and one player. Creation
     * is not synchronized, so the first call must come from the FX thread.
     */
    private static FullScreenMediaViewer INSTANCE;

    private enum Mode { NONE, IMAGE, VIDEO }

    private final Stage stage;
    private final Scene scene;
    private final VideoPlayerControl player;
    private Mode mode = Mode.NONE;
    private FullImageViewer imageContent;

    /** The list currently being viewed + index, for video navigation. */
    private List<FileItem> mediaList;
    private int mediaIndex = -1;
    /** Called with (list, index) to open a neighbouring media item. */
    private java.util.function.BiConsumer<List<FileItem>, Integer> onOpenAt;

    /**
     * Where to continue a just-blanked video from. Resumed only when the
     * same file is opened again; otherwise playback starts from the top.
     * {@code resumeFile == null} = nothing to resume.
     */
    private File resumeFile;
    private long resumeUs;

    /**
     * Only the first call checks the thread and throws IllegalStateException off the FX thread.
     * Later calls return the existing instance from any thread.
     */
    public static FullScreenMediaViewer getInstance() {
        if (INSTANCE == null) {
            if (!Platform.isFxApplicationThread()) {
                throw new IllegalStateException("FullScreenMediaViewer must be created on FX thread");
            }
            INSTANCE = new FullScreenMediaViewer();
        }
        return INSTANCE;
    }

    public static boolean isOpen() {
        // Never creates the instance, so this is false before the first getInstance().
        return INSTANCE != null && INSTANCE.stage.isShowing();
    }

    /** Wire prev/next-video navigation to a (list, index) opener. */
    public void setMediaNavigator(java.util.function.BiConsumer<List<FileItem>, Integer> fn) {
        this.onOpenAt = fn;
    }

    public void setActivityFactory(java.util.function.Function<String, BackgroundActivity> f) {
        this.player.setActivityFactory(f);
    }

    private FullScreenMediaViewer() {
        stage = new Stage();
        player = new VideoPlayerControl();
        placeholder = new StackPane();
        placeholder.setStyle("-fx-background-color: black;");
        scene = new Scene(placeholder, 1100, 750);
        // The scene's panic hook stops playback through blankVideo().
        PanicBlank.install(scene, this::blankVideo);
        scene.getStylesheets().add(FullImageViewer.BAR_CSS);
        stage.setScene(scene);
        stage.setTitle(Messages.t("viewer.image.title"));

        // Esc is handled by the viewer itself, not by full-screen exit.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        // The empty hint keeps the default exit hint text from appearing on entering full screen.
        stage.setFullScreenExitHint("");

        // Event filter, so Esc and the arrow keys are seen before a
        // focused control can consume them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                hide();
                e.consume();
                return;
            }
            // Arrows navigate only in video mode with a list. Shift+arrow and image mode leave the
            // key to the focused content.
            if (mode != Mode.VIDEO || e.isShiftDown() || mediaList == null) return;
            if (e.getCode() == KeyCode.LEFT) { navigateVideo(-1); e.consume(); }
            else if (e.getCode() == KeyCode.RIGHT) { navigateVideo(1); e.consume(); }
        });

        // Immersive video controls: close, full-screen toggle, prev/next.
        player.setImmersiveControls(true);
        player.setImmersiveActions(this::hide,
                () -> stage.setFullScreen(!stage.isFullScreen()));
        player.setMediaNavActions(() -> navigateVideo(-1), () -> navigateVideo(1));
        // Re-sync the video surface whenever the window enters/leaves full screen.
        stage.fullScreenProperty().addListener((obs, was, now) -> {
            if (mode == Mode.VIDEO) player.onFullScreenChanged();
            // Leaving full screen: restore the remembered windowed bounds
            // once the stage has settled.
            if (was && !now) javafx.application.Platform.runLater(this::applyWindowedBounds);
        });

        // Track free-floating window changes for next open. Full-screen
        // and maximized bounds are not recorded.
        ChangeListener<Number> bounds = (o, a, b) -> rememberWindowedBounds();
        stage.xProperty().addListener(bounds);
        stage.yProperty().addListener(bounds);
        stage.widthProperty().addListener(bounds);
        stage.heightProperty().addListener(bounds);

        // Closing the window dismisses the viewer through hide().
        stage.setOnCloseRequest(e -> { e.consume(); hide(); });

        // Release the image content whenever the window is hidden, by any route.
        stage.setOnHidden(e -> {
            if (imageContent != null) imageContent.deactivate();
        });
    }

    /** True when a usable windowed size has been saved. */
    private static boolean hasRememberedBounds() {
        // Zero or negative means no size was ever saved.
        return AppPreferences.getViewerWidth() > 0
                && AppPreferences.getViewerHeight() > 0;
    }

    /** Give the stage its remembered free-floating size, and its position
     *  when that lies on a connected screen. No-op while full screen. */
    private void applyWindowedBounds() {
        if (stage.isFullScreen()) return;
        double x = AppPreferences.getViewerX();
        double y = AppPreferences.getViewerY();
        double w = AppPreferences.getViewerWidth();
        double h = AppPreferences.getViewerHeight();
        if (w > 0 && h > 0) { stage.setWidth(w); stage.setHeight(h); }
        // A position with a negative coordinate is not restored; only the size is applied.
        if (x >= 0 && y >= 0 && onAScreen(x, y, w, h)) { stage.setX(x); stage.setY(y); }
        // else: no usable saved position — the stage keeps its default placement.
    }

    private void rememberWindowedBounds() {
        if (!stage.isShowing() || stage.isFullScreen() || stage.isMaximized()) return;
        // Skipped before layout, so a zero size never overwrites a saved one.
        if (stage.getWidth() <= 0 || stage.getHeight() <= 0) return; // not laid out yet
        AppPreferences.setViewerBounds(
                stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    private static boolean onAScreen(double x, double y, double w, double h) {
        for (var screen : Screen.getScreens()) {
            // Clamped so a zero-sized rectangle is still tested as a point. For example, (100,
            // 100, 0, 0) is checked as a 1x1 rectangle at 100,100.
            if (screen.getVisualBounds().intersects(x, y, Math.max(1, w), Math.max(1, h)))
                return true;
        }
        return false;
    }

    public Stage stage() { return stage; }

    /** Panic blank: remember the current video's file and position so a
     *  later open of the same file resumes there, then stop and release
     *  the player. */
    public void blankVideo() {
        if (player == null) return;
        resumeFile = player.currentFile();
        resumeUs = player.positionUs();
        player.orderOutMetalSurface();
        player.dispose();
    }

    /** Show an image. Reuses the caller's content. */
    public void showImage(FullImageViewer content) {
        if (mode == Mode.VIDEO) player.dispose();
        // The same content passed again is not deactivated, only re-activated below.
        if (imageContent != null && imageContent != content) imageContent.deactivate();
        imageContent = content;
        mode = Mode.IMAGE;
        stage.setTitle(Messages.t("viewer.image.title"));
        player.orderOutMetalSurface();
        scene.setRoot(content.getRoot());
        showStage();
        // Activated only after the stage is showing and the content is the scene root.
        content.activate();
    }

    /** Convenience: no list, navigation disabled. */
    public void showVideo(FileItem item) { showVideo(item, null, -1); }

    /** Show a video; the list/index double as the navigation cursor. */
    public void showVideo(FileItem item, List<FileItem> list, int index) {
        showVideo(item, list, index, null);
    }

    /** Core entry. {@code file}, when given, is played instead of the
     *  item's resolved file. Resume position is keyed by FILE. */
    public void showVideo(FileItem item, List<FileItem> list, int index, File file) {
        // A null list disables both the arrow keys and the prev/next actions.
        this.mediaList = list;
        this.mediaIndex = index;
        if (mode == Mode.IMAGE && imageContent != null) imageContent.deactivate();
        mode = Mode.VIDEO;
        stage.setTitle(Messages.t("viewer.video.title", item.getName()));
        scene.setRoot(player);
        showStage();
        player.requestFocus();

        File resolved = file != null ? file : FileResolver.resolve(item);
        if (resolved != null) {
            // Resume only when this is the video that was blanked.
            long resumeFrom = resumeFile != null && resumeFile.equals(resolved) ? resumeUs : 0;
            resumeFile = null;
            resumeUs = 0;
            player.loadAt(resolved, resumeFrom,
                    VideoPlayerControl.arrivalFor(resolved, item.getSize()));
        } else {
            player.dispose();
        }
        player.wakeControls();
        // A re-show while already full screen gets no full-screen change
        // event, so re-sync the video surface here.
        if (stage.isFullScreen()) player.onFullScreenChanged();
    }

    private void navigateVideo(int delta) {
        if (mediaList == null || onOpenAt == null) return;
        int next = mediaIndex + delta;
        // No wrap-around. With 5 items at index 4, +1 gives 5 and is ignored.
        if (next < 0 || next >= mediaList.size()) return;
        onOpenAt.accept(mediaList, next);
    }

    private void showStage() {
        if (!stage.isShowing()) {
            // The open mode applies only when the stage is hidden. An already showing stage keeps
            // its current full-screen or windowed state.
            switch (AppPreferences.getViewerOpenMode()) {
                case FULL -> {
                    // Set before show() so the window opens directly in full screen.
                    stage.setFullScreen(true);
                    stage.show();
                }
                case WINDOW -> {
                    // Free-floating: remembered rectangle if we have one.
                    if (hasRememberedBounds()) applyWindowedBounds();
                    else stage.setMaximized(true); // first use: fill the work area
                    stage.show();
                }
                default -> { }
            }
        }
        stage.toFront();
        stage.requestFocus();
    }

    public void hide() {
        // Set first so the full-screen listener does not re-sync the video surface while the
        // viewer is closing.
        mode = Mode.NONE;
        player.orderOutMetalSurface();
        // Leaving full screen fires the listener, which queues a restore of the remembered
        // windowed bounds.
        if (stage.isFullScreen()) stage.setFullScreen(false);
        player.dispose();
        if (imageContent != null) imageContent.deactivate();
        // Swapping in the placeholder detaches the player or image content from the scene.
        scene.setRoot(placeholder);
        stage.hide();
        imageContent = null;
        mediaList = null;
        mediaIndex = -1;
        // Taken and cleared before posting, so the action runs at most once and only after hide()
        // has returned.
        Runnable then = afterHide;
        afterHide = null;
        if (then != null) Platform.runLater(then);
    }

    private Runnable afterHide;

    /** One-shot action run later on the FX thread after the next hide(). */
    public void runAfterHide(Runnable r) { this.afterHide = r; }

    private final StackPane placeholder;
}
