/*
 * Builds and shows a borderless, transparent, always-on-top splash window with a logo, a localized
 * tagline and an opt-out checkbox, then closes it after a fixed pause. show must run on the JavaFX
 * application thread, because it creates and shows a Stage. When the timer ends, a one-shot
 * dismiss action saves the opt-out choice, closes the stage and queues the caller's callback.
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

import java.io.InputStream;

public final class SplashScreen {

    private static final Duration AUTO_DISMISS = Duration.seconds(2.5);

    private SplashScreen() {}

    public static void show(Runnable afterClose) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        ImageView logo = new ImageView();
        try (InputStream in = SplashScreen.class.getResourceAsStream("/icons/icon.png")) {
            logo.setImage(new Image(in));
        } catch (Exception ignored) {
            // A missing icon just leaves the splash without a logo.
        }
        // A 128 by 128 fit box with preserved ratio scales the logo so its longer side is at most
        // 128 pixels.
        logo.setFitWidth(128);
        logo.setFitHeight(128);
        logo.setPreserveRatio(true);

        Label title = new Label("Cullstack");
        title.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        Label tagline = new Label(Messages.t("splash.tagline"));
        tagline.setStyle("-fx-font-size: 13px; -fx-opacity: 0.75;");

        Label version = new Label("v2026.0.19");
        version.setStyle("-fx-font-size: 11px; -fx-opacity: 0.55;");

        CheckBox dontShow = new CheckBox(Messages.t("splash.dont_show_again"));

        VBox card = new VBox(12, logo, title, tagline, version, dontShow);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(28));
        card.getStyleClass().add("splash-card");

        StackPane root = new StackPane(card);
        // The transparent root, the transparent scene fill and the TRANSPARENT stage style leave
        // only the card visible, with a 24-pixel invisible margin around it.
        root.setStyle("-fx-background-color: transparent;");
        root.setPadding(new Insets(24));

        Scene scene = new Scene(root, 380, 348);
        scene.setFill(Color.TRANSPARENT);
        ThemeUtil.apply(scene);
        stage.setScene(scene);
        stage.centerOnScreen();

        Runnable dismiss = new Runnable() {
            // Ensures the splash is closed and afterClose scheduled only once.
            private boolean done = false;
            @Override public void run() {
                if (done) return;
                done = true;
                // The preference is written only when the box is checked at dismissal, so an
                // unchecked box never resets an earlier false.
                if (dontShow.isSelected()) AppPreferences.setShowSplash(false);
                stage.close();
                // runLater runs the callback after the timer's finish handler returns, not inside
                // it.
                Platform.runLater(afterClose);
            }
        };

        PauseTransition timer = new PauseTransition(AUTO_DISMISS);
        timer.setOnFinished(e -> dismiss.run());

        // The stage is shown before the timer starts, so the 2.5 seconds count from when the
        // splash is visible.
        stage.show();
        timer.play();
    }
}
