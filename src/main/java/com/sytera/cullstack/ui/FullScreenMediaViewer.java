package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * The app's single media viewer: images (via {@link FullImageViewer}) and
 * videos (via {@link VideoPlayerControl}) in one shared stage. Every caller
 * shares this instance, so the viewer window is reused rather than a new
 * window being created per request.
 *
 * Only ONE of the image/video layers is alive at a time. Image mode disposes
 * the player; video mode deactivates the image content.
 * The stage's close button (or ESC) closes the viewer and frees everything;
 * in video mode left/right arrows navigate between items of the current list.
 */
public final class FullScreenMediaViewer {
    private static FullScreenMediaViewer INSTANCE;

    /** Deletion hook for the viewer. The {@code onRemoved} callback runs after
     *  the file is deleted (to drop it from the active list); {@code onFailed}
     *  re-shows the item when the deletion does not happen. */
    public interface DeleteAction {
        void delete(FileItem item, Runnable onRemoved, Runnable onFailed);
    }


    private enum Mode { NONE, IMAGE, VIDEO }
    private Mode mode = Mode.NONE;

    private final Stage stage;
    private final Scene scene;
    private final StackPane placeholder;
    /** Created once with the viewer; disposed whenever video mode goes away. */
    private final VideoPlayerControl player;
    private FullImageViewer imageContent;
    /** The list being browsed in video mode, with the playing item's index —
     *  left/right arrows step through it via {@link #onOpenAt}. */
    private List<FileItem> mediaList;
    /**
     * -1 means no video is on screen.
     */
    private int mediaIndex = -1;
    /** Navigates to (list, index), handling the image/video mode switch. */
    private BiConsumer<List<FileItem>, Integer> onOpenAt;
    /** Cue run 0.6s after a fresh image-mode open, if the stage is still
     *  showing by then. */
    private Runnable onFreshOpen;

    /** Whether the viewer exists and its stage is showing. */
    public static boolean isOpen() {
        return INSTANCE != null && INSTANCE.stage.isShowing();
    }

    public void setMediaNavigator(BiConsumer<List<FileItem>, Integer> onOpenAt) {
        this.onOpenAt = onOpenAt;
    }

    /** The viewer's fresh-open cue hook (see {@link #onFreshOpen}). */
    public void setOnFreshOpen(Runnable onFreshOpen) {
        this.onFreshOpen = onFreshOpen;
    }

    /** The item currently on screen, or null if none. */
    public FileItem currentItem() {
        if (mode == Mode.IMAGE && imageContent != null) return imageContent.currentItem();
        // In video mode, a missing list or an out-of-range index yields null.
        if (mode == Mode.VIDEO && mediaList != null && mediaIndex >= 0 && mediaIndex < mediaList.size()) {
            return mediaList.get(mediaIndex);
        }
        return null;
    }

    /** Centered hint popup with a label and a button over the viewer stage.
     *  Fades out after ~4s — sticky while hovered; the button hides the hint
     *  and runs {@code onAction}. Hidden as soon as the stage stops showing. */
    public void showHint(String text, String buttonText,
                         Runnable onAction) {
        javafx.stage.Popup hint = new javafx.stage.Popup();
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
        javafx.scene.control.Button action = new javafx.scene.control.Button(buttonText);
        action.setStyle("-fx-font-size: 13px;");
        action.setFocusTraversable(false);
        // Size to content instead of wrapping.
        label.setWrapText(false);
        label.setMinWidth(Region.USE_PREF_SIZE);

        javafx.scene.layout.VBox bg = new javafx.scene.layout.VBox(14,
                label, action);
        bg.setAlignment(Pos.CENTER);
        bg.setStyle("-fx-background-color: rgba(20,20,20,0.9); "
                + "-fx-background-radius: 12; -fx-padding: 18 26 18 26;");
        hint.getContent().add(bg);
        hint.setAutoHide(false);
        hint.setHideOnEscape(false);
        // The hint is hidden before the action runs.
        action.setOnAction(e -> { hint.hide(); onAction.run(); });

        // Center over the stage once we know the popup's laid-out size.
        hint.setOnShown(e -> {
            hint.setX(stage.getX() + (stage.getWidth() - bg.getWidth()) / 2);
            hint.setY(stage.getY() + (stage.getHeight() - bg.getHeight()) / 2);
        });

        hint.show(stage);
        javafx.animation.FadeTransition fade =
                new javafx.animation.FadeTransition(javafx.util.Duration.seconds(1), bg);
        fade.setFromValue(1);
        fade.setToValue(0);
        fade.setDelay(javafx.util.Duration.seconds(4));
        fade.setOnFinished(e -> hint.hide());
        bg.setOnMouseEntered(e -> {
            fade.stop();
            bg.setOpacity(1);
        });
        // Leaving the hint restarts the full fade, including the 4s delay.
        bg.setOnMouseExited(e -> fade.playFromStart());
        fade.play();
        javafx.beans.value.ChangeListener<Boolean> onStageShowing = (obs, o, v) -> {
            if (!v) hint.hide();
        };
        stage.showingProperty().addListener(onStageShowing);
        hint.setOnHidden(e -> stage.showingProperty().removeListener(onStageShowing));
    }

    /** Deletion hooks — see {@link DeleteAction}. */
    private DeleteAction onDelete;
    /** Per-item deletability for the viewer's delete key.
     *  Defaults to permissive until a policy is installed. */
    private Predicate<FileItem> canDelete = item -> true;

    public void setOnDelete(DeleteAction onDelete, Predicate<FileItem> canDelete) {
        this.onDelete = onDelete;
        // A null policy restores the permissive default.
        this.canDelete = canDelete != null ? canDelete : item -> true;
    }

    /** Passes the activity factory on to the player (see
     *  {@link VideoPlayerControl#setActivityFactory}). */
    public void setActivityFactory(
            java.util.function.Function<String, BackgroundActivity> factory) {
        player.setActivityFactory(factory);
    }

    /** The file and position being played when the video was last blanked —
     *  kept so the next open of the same file resumes instead of restarting.
     *  Consumed by the next video open. */
    private File resumeFile;
    private long resumeUs;

    /** Runs (later) after the next hide. */
    private Runnable afterHide;
    /** The item the current hand-off belongs to. */
    private FileItem handedOffItem;
    /** Called with the step direction when video navigation runs past either end. */
    private IntConsumer edgeStep;

    private FullScreenMediaViewer() {
        stage = new Stage();
        player = new VideoPlayerControl();
        placeholder = new StackPane();
        placeholder.setStyle("-fx-background-color: black;");

        scene = new Scene(placeholder, 1100, 750);
        PanicBlank.install(scene, this::blankVideo);
        scene.getStylesheets().add(FullImageViewer.BAR_CSS);
        stage.setScene(scene);
        stage.setTitle(Messages.t("viewer.image.title"));
        // No built-in full-screen exit key: Escape closes the viewer (handled in
        // the key filter below). The exit hint is emptied alongside.
        stage.setFullScreenExitKeyCombination(javafx.scene.input.KeyCombination.NO_MATCH);
        stage.setFullScreenExitHint("");

        // Horizontal swipes navigate in video mode; there every scroll is consumed.
        double[] scroll = new double[2]; // dx, dy since scroll-started
        boolean[] acted = new boolean[2]; // [0] swipe in progress, [1] acted this swipe
        scene.addEventHandler(javafx.scene.input.ScrollEvent.SCROLL_STARTED, e -> {
            scroll[0] = scroll[1] = 0;
            acted[0] = true;
            acted[1] = false;
        });
        scene.addEventHandler(javafx.scene.input.ScrollEvent.SCROLL_FINISHED, e -> {
            acted[0] = false;
            acted[1] = false;
        });
        scene.addEventHandler(javafx.scene.input.ScrollEvent.SCROLL, e -> {
            // Outside video mode, scrolls pass through untouched to the image content.
            if (mode != Mode.VIDEO || mediaList == null) return;
            e.consume();
            // acted[0] is set only by SCROLL_STARTED, so scroll events outside a started gesture
            // are consumed but never navigate. Inertia events are ignored too.
            if (acted[0] && !acted[1] && !e.isInertia()) {
                // Accumulate the swipe before deciding; at most one step per
                // swipe. 80px and a dominant-axis check keep diagonal drifts
                // from navigating.
                scroll[0] += e.getDeltaX();
                scroll[1] += e.getDeltaY();
                // Example: dx deltas of -30, -30 and -25 sum to -85, which steps to the next item
                // when the summed |dy| stays below 85. A negative dx moves forward.
                if (Math.abs(scroll[0]) >= 80 && Math.abs(scroll[0]) > Math.abs(scroll[1])) {
                    acted[1] = true;
                    navigateVideo(scroll[0] < 0 ? 1 : -1);
                }
            }
        });

        // ESC closes; in video mode ←/→ navigate and Del/Backspace delete.
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                hide();
                e.consume();
            } else if (mode == Mode.VIDEO && !e.isShiftDown() && mediaList != null) {
                if (e.getCode() == javafx.scene.input.KeyCode.LEFT) {
                    navigateVideo(-1); e.consume();
                } else if (e.getCode() == javafx.scene.input.KeyCode.RIGHT) {
                    navigateVideo(1); e.consume();
                } else if (e.getCode() == javafx.scene.input.KeyCode.DELETE
                        || e.getCode() == javafx.scene.input.KeyCode.BACK_SPACE) {
                    deleteCurrentVideo(); e.consume();
                }
            }
        });
        player.setImmersiveControls(true);
        player.setImmersiveActions(this::hide, () -> stage.setFullScreen(!stage.isFullScreen()));
        player.setMediaNavActions(() -> navigateVideo(-1), () -> navigateVideo(1));
        stage.fullScreenProperty().addListener((obs, was, now) -> {
            if (mode == Mode.VIDEO) player.onFullScreenChanged();
            // Leaving full screen: restore the remembered windowed bounds.
            if (was && !now) javafx.application.Platform.runLater(this::applyWindowedBounds);
        });
        // Moves and resizes are remembered only in windowed mode.
        javafx.beans.value.ChangeListener<Number> remember = (o, a, b) -> rememberWindowedBounds();
        stage.xProperty().addListener(remember);
        stage.yProperty().addListener(remember);
        stage.widthProperty().addListener(remember);
        stage.heightProperty().addListener(remember);
        // The native close is consumed so that hide() does the full teardown and the stage stays
        // reusable.
        stage.setOnCloseRequest(e -> { e.consume(); hide(); });
        // Deactivates the image content whenever the stage is hidden.
        stage.setOnHidden(e -> {
            if (imageContent != null) imageContent.deactivate();
        });
    }

    private static boolean hasRememberedBounds() {
        return AppPreferences.getViewerWidth() > 0 && AppPreferences.getViewerHeight() > 0;
    }

    private void applyWindowedBounds() {
        if (stage.isFullScreen()) return;
        double sx = AppPreferences.getViewerX(), sy = AppPreferences.getViewerY();
        double sw = AppPreferences.getViewerWidth(), sh = AppPreferences.getViewerHeight();
        if (sw > 0 && sh > 0) {
            stage.setWidth(sw);
            stage.setHeight(sh);
        }
        // The position is restored only when both coordinates are non-negative and the rectangle
        // touches some screen's visual bounds. The size is restored whenever both dimensions are
        // positive.
        if (sx >= 0 && sy >= 0 && onAScreen(sx, sy, sw, sh)) {
            stage.setX(sx);
            stage.setY(sy);
        }
    }

    private void rememberWindowedBounds() {
        // Full-screen, maximized and not-yet-shown bounds are never stored. This includes the
        // bounds that applyWindowedBounds sets before show().
        if (!stage.isShowing() || stage.isFullScreen() || stage.isMaximized()) return;
        if (stage.getWidth() <= 0 || stage.getHeight() <= 0) return;
        AppPreferences.setViewerBounds(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
    }

    private static boolean onAScreen(double sx, double sy, double sw, double sh) {
        for (Screen s : Screen.getScreens()) {
            javafx.geometry.Rectangle2D vb = s.getVisualBounds();
            // A zero size is widened to 1 so the test still checks the stored point.
            if (vb.intersects(sx, sy, Math.max(1, sw), Math.max(1, sh))) return true;
        }
        return false;
    }

    public Stage stage() { return stage; }

    // Process-lifetime singleton: created on the FX thread.
    public static FullScreenMediaViewer getInstance() {
        // The thread check runs only on first creation; later calls return the instance from any
        // thread.
        if (INSTANCE == null) {
            if (!Platform.isFxApplicationThread()) {
                throw new IllegalStateException(
                        "FullScreenMediaViewer must be created on FX thread");
            }
            INSTANCE = new FullScreenMediaViewer();
        }
        return INSTANCE;
    }

    /** Stops the video: remembers file and position for a later resume, hides
     *  the rendering surface and disposes the player. */
    public void blankVideo() {
        if (player == null) return;
        resumeFile = player.currentFile();
        resumeUs = player.positionUs();
        // The rendering surface is hidden before the player is disposed.
        player.orderOutMetalSurface();
        player.dispose();
    }

    public void showImage(FullImageViewer imageView) {
        // A fresh open (the stage was down) must never inherit a hand-off;
        // images are never hand-offs.
        if (!stage.isShowing()) dropStaleHandOff(null);
        if (mode == Mode.VIDEO) player.dispose();
        // Replacing the image content deactivates the old instance; reshowing the same instance
        // does not deactivate it.
        if (imageContent != null && imageContent != imageView) imageContent.deactivate();
        imageContent = imageView;
        mode = Mode.IMAGE;
        // The video surface is hidden in image mode so it does not cover the image root.
        player.orderOutMetalSurface();
        scene.setRoot(imageView.getRoot());
        showStage();
        // Activated only after the stage is shown and brought to front.
        imageView.activate();
    }

    public void showVideo(FileItem item, List<FileItem> navList, int navIndex) {
        showVideo(item, navList, navIndex, null);
    }

    /** {@code knownResolved}: caller-provided resolution; null falls back to
     *  {@link FileResolver}. */
    public void showVideo(FileItem item, List<FileItem> navList, int navIndex,
                          File knownResolved) {
        // A fresh open keeps an armed hand-off only when it reopens the hand-off's own item; a
        // reopen while the stage is already showing never drops it.
        if (!stage.isShowing()) dropStaleHandOff(item);
        mediaList = navList;
        mediaIndex = navIndex;
        if (mode == Mode.IMAGE && imageContent != null) imageContent.deactivate();
        // Set before showStage, so a video open never schedules the fresh-open cue.
        mode = Mode.VIDEO;
        stage.setTitle(Messages.t("viewer.video.title", item.getName()));
        scene.setRoot(player);  // the player is mounted directly as the scene root
        showStage();
        player.requestFocus();
        File resolved = knownResolved != null ? knownResolved : FileResolver.resolve(item);
        if (resolved != null) {
            // The resume position applies only when the resolved file equals the one recorded by
            // blankVideo. The record is cleared either way, so a different file in between
            // discards it.
            long resume = resumeFile != null && resumeFile.equals(resolved) ? resumeUs : 0;
            resumeFile = null;                 // one-shot
            resumeUs = 0;
            player.loadAt(resolved, resume,
                    VideoPlayerControl.arrivalFor(resolved, item.getSize()));
        } else {
            player.dispose();
        }
        player.wakeControls();
        // Only when the stage is already full-screen at this point.
        if (stage.isFullScreen()) player.onFullScreenChanged();
    }

    /** Convenience overload — opens a single video with no sequence navigation. */
    public void showVideo(FileItem item) {
        // With a null list and index -1, arrow keys, swipes and delete do nothing.
        showVideo(item, null, -1);
    }

    /** Deletes the video on screen after confirmation, then moves on to the
     *  neighbouring item or closes the viewer when the list is empty. */
    private void deleteCurrentVideo() {
        if (onDelete == null || onOpenAt == null || mediaList == null
                || mediaIndex < 0 || mediaIndex >= mediaList.size()) return;
        FileItem item = mediaList.get(mediaIndex);
        if (!canDelete.test(item)) return;
        // Captured before the dialog and the callbacks. mediaList and mediaIndex may change
        // meanwhile, and the callbacks compare against these by identity and value.
        List<FileItem> list = mediaList;
        int index = mediaIndex;
        // Blanking before the confirmation stops playback and records file and position, so the
        // cancel path's reopen of the same file can resume where it stopped.
        blankVideo();
        // Cancelling the confirmation re-shows the item.
        if (!FullImageViewer.confirmDeleteOf(stage, item)) {
            onOpenAt.accept(list, index);
            return;
        }
        onDelete.delete(item, () -> {
            // onRemoved → drop the file from the list and show the item now at
            // its position (or the last one).
            int at = list.indexOf(item);
            // Nothing happens when the item is no longer in the list.
            if (at < 0) return;
            list.remove(at);
            // The removal above always happens, because the list object belongs to the caller.
            // Only the on-screen follow-up is skipped once the viewer is closed or browsing
            // another list.
            if (!stage.isShowing() || mediaList != list) return;
            // If the viewer moved on to a different item meanwhile, only keep
            // its index in step with the shortened list.
            if (mediaIndex != index) {
                // Example: deleting position 2 while the viewer shows index 5 leaves that item at
                // index 4.
                if (at < mediaIndex) mediaIndex--;
                return;
            }
            if (list.isEmpty()) {
                hide();
            } else {
                // Example: deleting index 2 of three items leaves two, so index 1, the new last
                // item, is shown.
                onOpenAt.accept(list, Math.min(at, list.size() - 1));
            }
        }, () -> {
            // onFailed → re-show the item if the viewer is still open over it.
            if (stage.isShowing() && mediaList == list && mediaIndex == index) {
                onOpenAt.accept(list, index);
            }
        });
    }

    /** Steps the video through the browsed list. Past either end, if an edge
     *  step is armed, the viewer closes and the edge step is called with the
     *  direction after the hide. */
    private void navigateVideo(int delta) {
        if (mediaList == null || onOpenAt == null) return;
        int next = mediaIndex + delta;
        // Past either end without an armed edge step, the step is ignored and the viewer stays
        // open.
        if (next < 0 || next >= mediaList.size()) {
            IntConsumer onEdge = edgeStep;
            if (onEdge != null) {
                // Chain the edge step behind any existing after-hide hook.
                edgeStep = null;
                Runnable prior = afterHide;
                afterHide = () -> {
                    if (prior != null) prior.run();
                    onEdge.accept(delta);
                };
                hide();
            }
            return;
        }
        onOpenAt.accept(mediaList, next);
    }

    /** Shows the stage if it is down, according to the open-mode preference,
     *  and always brings it to front. */
    private void showStage() {
        // Fresh image-mode open → cue after 0.6s (see {@link #onFreshOpen}).
        if (!stage.isShowing() && onFreshOpen != null && mode == Mode.IMAGE) {
            Runnable cue = onFreshOpen;
            javafx.animation.PauseTransition after =
                    new javafx.animation.PauseTransition(javafx.util.Duration.millis(600));
            after.setOnFinished(e -> { if (stage.isShowing()) cue.run(); });
            after.play();
        }
        // Open mode: full screen, or windowed at the remembered bounds
        // (maximized when none are remembered).
        if (!stage.isShowing()) {
            switch (AppPreferences.getViewerOpenMode()) {
                case FULL -> {
                    // Full screen is requested before the first show.
                    stage.setFullScreen(true);
                    stage.show();
                }
                case WINDOW -> {
                    if (hasRememberedBounds()) {
                        applyWindowedBounds();
                    } else {
                        stage.setMaximized(true);
                    }
                    stage.show();
                }
            }
        }
        // Runs on every open, including when the stage is already showing.
        stage.toFront();
        stage.requestFocus();
    }

    /** Closes the viewer: disposes the player, deactivates the image content,
     *  hides the stage and resets every per-open field. */
    public void hide() {
        // Mode is reset first so the full-screen listener does not call onFullScreenChanged on the
        // player while the viewer exits full screen.
        mode = Mode.NONE;
        player.orderOutMetalSurface();
        // Leaving full screen fires the full-screen listener, which queues the windowed-bounds
        // restore.
        if (stage.isFullScreen()) stage.setFullScreen(false);
        player.dispose();
        if (imageContent != null) imageContent.deactivate();
        scene.setRoot(placeholder);
        stage.hide();
        imageContent = null;
        mediaList = null;
        mediaIndex = -1;
        // Taken and cleared before it runs, so a hook that arms a new after-hide or hand-off keeps
        // it for the next hide.
        Runnable hook = afterHide;
        afterHide = null;
        // The hand-off is scoped to this open: drop it.
        edgeStep = null;
        handedOffItem = null;
        // The after-hide hook runs later, not inside the hide.
        if (hook != null) Platform.runLater(hook);
    }

    /** Sets a hook to run after the next hide. */
    public void runAfterHide(Runnable after) {
        // Replaces any hook already armed, including one set by handOff.
        this.afterHide = after;
    }

    /** Hand-off disposition: {@code afterHide} runs after the viewer closes;
     *  {@code edgeStep} fires when video navigation runs past either end
     *  (+1/-1). {@code item} scopes the hand-off to the open it belongs to
     *  (see {@link #hide()} / {@link #dropStaleHandOff}). */
    public void handOff(FileItem item,
                        Runnable afterHide, IntConsumer edgeStep) {
        this.afterHide = afterHide;
        this.edgeStep = edgeStep;
        this.handedOffItem = item;
    }

    /** Clears a hand-off left by a prior open unless {@code opening} is the
     *  hand-off's own item.
     *  @param opening the item about to show, or {@code null} for an image open
     *                 (images are never hand-offs, so any armed state is stale). */
    private void dropStaleHandOff(FileItem opening) {
        // A null opening, an image open, always clears the hand-off.
        if (handedOffItem != null && opening != null && handedOffItem.equals(opening)) {
            return; // the hand-off's own re-open
        }
        afterHide = null;
        edgeStep = null;
        handedOffItem = null;
    }

}
