/*
 * Builds a transparent, always-on-top startup card with an icon, title, tagline, version label and
 * a "don't show again" checkbox, then closes it on its own after a fixed pause. When the pause
 * finishes it runs a one-shot closer, which saves the checkbox choice, closes the stage and queues
 * the caller's continuation on the FX thread, so afterClose runs after the splash has been
 * dismissed.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * A minimal card shown on startup. It closes automatically after a few seconds and has a
 * "don't show this message again" checkbox which, when ticked on closing, turns the splash off
 * via {@link AppPreferences#setShowSplash(boolean)}.
 */
public final class SplashScreen {

    /**
     * How long the card stays on screen before the timeout runs the closer.
     */
    private static final Duration AUTO_DISMISS = Duration.seconds(2.5);

    private SplashScreen() {}

    public static void show(Runnable afterClose) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        ImageView icon = new ImageView();
        // A missing or unreadable icon resource is swallowed and leaves the image view empty, so
        // the card still shows with its text.
        try (var in = SplashScreen.class.getResourceAsStream("/icons/icon.png")) {
            icon.setImage(new Image(in));
        } catch (Exception ignored) {}
        icon.setFitWidth(128);
        icon.setFitHeight(128);
        icon.setPreserveRatio(true);

        var title = new Label("Cullstack");
        title.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");
        var tagline = new Label(Messages.t("splash.tagline"));
        tagline.setStyle("-fx-font-size: 13px; -fx-opacity: 0.75;");
        var version = new Label("2027.1");
        version.setStyle("-fx-font-size: 11px; -fx-opacity: 0.55;");

        var dontAgain = new CheckBox(Messages.t("splash.dont_show_again"));

        var card = new VBox(12, icon, title, tagline, version, dontAgain);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(28));
        card.getStyleClass().add("splash-card");

        var root = new StackPane(card);
        root.setStyle("-fx-background-color: transparent;");
        root.setPadding(new Insets(24));

        // The 24 px root padding leaves a transparent margin, so the card gets 332 by 300 of the
        // 380 by 348 scene.
        var scene = new Scene(root, 380, 348);
        scene.setFill(Color.TRANSPARENT);
        ThemeUtil.apply(scene);
        stage.setScene(scene);
        stage.centerOnScreen();

        // Guarded so a repeated call closes the splash and continues only once.
        final Runnable closer = new Runnable() {
            private boolean done = false;

            @Override
            public void run() {
                if (done) {
                    return;
                }
                done = true;
                // The checkbox is read only at close time, so ticking it at any point before the
                // pause ends still counts.
                if (dontAgain.isSelected()) {
                    AppPreferences.setShowSplash(false);
                }
                stage.close();
                // Queued instead of called directly, so the continuation runs after this handler
                // has returned and the stage is closed.
                Platform.runLater(afterClose);
            }
        };

        PauseTransition timeout = new PauseTransition(AUTO_DISMISS);
        timeout.setOnFinished(e -> closer.run());

        // The stage is shown before the pause starts, so the 2.5 s count begins once the card is
        // on screen.
        stage.show();
        timeout.play();
    }
}
