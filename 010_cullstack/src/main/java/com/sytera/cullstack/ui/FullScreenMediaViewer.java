/*
 * Keeps one lazily created window whose scene root is swapped between an image viewer, a video
 * player and a black placeholder, with a mode field recording which one is shown. showImage and
 * showVideo first deactivate or dispose whatever was active, then install the new root and bring
 * the stage forward. hide resets everything to the placeholder and clears the navigation state.
 * Left and right video navigation loads nothing here: it passes the list and the neighbouring
 * index to the callback set through setMediaNavigator. Escape, the window close button and the
 * player's exit action all go through hide.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Single fullscreen window hosting both image viewer and video player.
 */
public final class FullScreenMediaViewer
{
    /**
     * Created by the first getInstance call, which only allows creation on the FX application
     * thread.
     */
    private static FullScreenMediaViewer INSTANCE;

    /**
     * NONE after hide, and IMAGE or VIDEO after the matching show call. The key filter, the
     * fullscreen listener and both show methods branch on it.
     */
    private enum Mode { NONE, IMAGE, VIDEO }

    private final Stage stage;
    private final Scene scene;
    private final StackPane placeholder;
    private final VideoPlayerControl player;
    /**
     * The image viewer that is installed now or was installed last. It is deactivated when it is
     * replaced, when video takes over or when the stage hides, and hide sets it to null.
     */
    private FullImageViewer imageContent;
    private Mode mode = Mode.NONE;

    /**
     * Only showVideo sets this. While it is null, the arrow keys and the player's previous and
     * next actions do nothing.
     */
    private List<FileItem> mediaList;
    private int mediaIndex = -1;
    private BiConsumer<List<FileItem>, Integer> onOpenAt;

    public static FullScreenMediaViewer getInstance()
    {
        if (INSTANCE == null)
        {
            // JavaFX requires a Stage to be created on the FX thread, so creation anywhere else
            // throws instead.
            if (!Platform.isFxApplicationThread())
            {
                throw new IllegalStateException("FullScreenMediaViewer must be created on FX thread");
            }
            INSTANCE = new FullScreenMediaViewer();
        }
        return INSTANCE;
    }

    public static boolean isOpen()
    {
        // Reports false before the first getInstance call, and checking does not create the
        // instance.
        return INSTANCE != null && INSTANCE.stage.isShowing();
    }

    public void setMediaNavigator(BiConsumer<List<FileItem>, Integer> onOpenAt)
    {
        this.onOpenAt = onOpenAt;
    }

    public void setActivityFactory(java.util.function.Function<String, BackgroundActivity> factory)
    {
        player.setActivityFactory(factory);
    }

    private FullScreenMediaViewer()
    {
        stage = new Stage();
        player = new VideoPlayerControl();
        placeholder = new StackPane();
        placeholder.setStyle("-fx-background-color: black;");
        scene = new Scene(placeholder, 1100, 750);
        scene.getStylesheets().add(FullImageViewer.BAR_CSS);

        stage.setScene(scene);
        stage.setTitle(Messages.t("viewer.image.title"));
        // Turns off JavaFX's own fullscreen exit key, so Escape reaches the filter below and goes
        // through hide. The empty hint hides the exit prompt overlay.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.setFullScreenExitHint("");

        // A scene event filter runs before the focused node's handlers, so the player's controls
        // cannot consume Escape or the arrows first. Arrows pressed with Shift are left to the
        // focused node.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e ->
        {
            if (e.getCode() == KeyCode.ESCAPE)
            {
                hide();
                e.consume();
                return;
            }
            if (mode == Mode.VIDEO && !e.isShiftDown() && mediaList != null)
            {
                if (e.getCode() == KeyCode.LEFT)
                {
                    navigateVideo(-1);
                    e.consume();
                }
                else if (e.getCode() == KeyCode.RIGHT)
                {
                    navigateVideo(+1);
                    e.consume();
                }
            }
        });

        player.setImmersiveControls(true);
        player.setImmersiveActions(this::hide, () -> stage.setFullScreen(!stage.isFullScreen()));
        player.setMediaNavActions(() -> navigateVideo(-1), () -> navigateVideo(+1));
        // Only the video player reacts to fullscreen toggles. In image mode the change is ignored.
        stage.fullScreenProperty().addListener((obs, was, is) ->
        {
            if (mode == Mode.VIDEO)
            {
                player.onFullScreenChanged();
            }
        });

        // Consuming the request stops the stage from closing by itself. hide then does the full
        // teardown and hides the stage.
        stage.setOnCloseRequest(e ->
        {
            e.consume();
            hide();
        });
        // Runs on every hide of the stage, including the one inside hide, which happens before
        // imageContent is set to null.
        stage.setOnHidden(e ->
        {
            if (imageContent != null)
            {
                imageContent.deactivate();
            }
        });
    }

    public Stage stage()
    {
        return stage;
    }

    public void showImage(FullImageViewer imageContent)
    {
        // Stops any video before the image takes over the scene.
        if (mode == Mode.VIDEO)
        {
            player.dispose();
        }
        if (this.imageContent != null && this.imageContent != imageContent)
        {
            this.imageContent.deactivate();
        }
        this.imageContent = imageContent;
        mode = Mode.IMAGE;
        stage.setTitle(Messages.t("viewer.image.title"));
        player.orderOutMetalSurface();

        scene.setRoot(imageContent.getRoot());
        showStage();
        // activate is called last, after the new root is installed and the stage is showing and
        // focused.
        imageContent.activate();
    }

    public void showVideo(FileItem item, List<FileItem> mediaList, int mediaIndex)
    {
        // These are stored first so that later navigation steps from mediaIndex. For example,
        // index 3 with +1 asks the navigator for index 4.
        this.mediaList = mediaList;
        this.mediaIndex = mediaIndex;

        if (mode == Mode.IMAGE && imageContent != null)
        {
            imageContent.deactivate();
        }
        mode = Mode.VIDEO;
        stage.setTitle(Messages.t("viewer.video.title", item.getName()));

        scene.setRoot(player);
        showStage();
        player.requestFocus();

        File file = FileResolver.resolve(item);
        // If the item does not resolve to a file, the player is still shown, but nothing is
        // loaded.
        if (file != null)
        {
            player.load(file);
        }
        player.wakeControls();
        // The fullscreen listener fires only when the state changes, so a stage that is already
        // fullscreen needs this explicit call for the new video.
        if (stage.isFullScreen())
        {
            player.onFullScreenChanged();
        }
    }

    public void showVideo(FileItem item)
    {
        showVideo(item, null, -1);
    }

    /**
     * Does not wrap at the ends. With 5 items at index 4, +1 gives 5, which is out of range, so
     * nothing happens.
     */
    private void navigateVideo(int delta)
    {
        if (mediaList == null || onOpenAt == null)
        {
            return;
        }
        int next = mediaIndex + delta;
        if (next < 0 || next >= mediaList.size())
        {
            return;
        }
        onOpenAt.accept(mediaList, next);
    }

    private void showStage()
    {
        if (!stage.isShowing())
        {
            stage.show();
        }
        stage.toFront();
        stage.requestFocus();
    }

    public void hide()
    {
        // Mode is set to NONE first, so the fullscreen listener fired by setFullScreen(false) does
        // not call into the player that is about to be disposed.
        mode = Mode.NONE;
        player.orderOutMetalSurface();
        if (stage.isFullScreen())
        {
            stage.setFullScreen(false);
        }
        player.dispose();
        if (imageContent != null)
        {
            imageContent.deactivate();
        }
        // The placeholder root detaches the viewer and player roots from the scene before the
        // stage hides.
        scene.setRoot(placeholder);
        stage.hide();
        imageContent = null;
        mediaList = null;
        mediaIndex = -1;
    }

}
