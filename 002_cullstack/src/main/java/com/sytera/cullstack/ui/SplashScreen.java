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
 * Custom splash screen shown on startup.
 *
 * <p>Intentionally lightweight: a transparent, undecorated window holding the app icon,
 * the product name, a tagline and the version. It dismisses itself on a timer and never
 * requires interaction. The user can opt out of seeing it again with the
 * "Don't show again" checkbox, which persists to {@link AppPreferences}.
 */
public final class SplashScreen {

    /** How long the splash stays visible before it closes itself. */
    private static final Duration AUTO_DISMISS = Duration.seconds(2.5);

    private SplashScreen() {
    }

    /**
     * Shows the splash and invokes {@code afterClose} once it hides — strictly after the
     * splash's own Stage.close() returns, via {@link Platform#runLater}.
     */
    public static void show(Runnable afterClose) {
        // TRANSPARENT style, the transparent scene fill and the transparent root background work
        // together; if any one is dropped, a filled rectangle shows around the card.
        Stage splash = new Stage(StageStyle.TRANSPARENT);
        // Keeps the splash above other windows for its 2.5 s life.
        splash.setAlwaysOnTop(true);

        // App icon.
        ImageView logo = new ImageView();
        // A missing or unreadable icon leaves the view without an image; any exception from
        // loading is swallowed so the rest still shows.
        try {
            logo.setImage(new Image(SplashScreen.class.getResourceAsStream("/icons/icon.png")));
        } catch (Exception ignored) {
            // Missing icon shouldn't prevent the splash from showing.
        }
        // With preserveRatio, a non-square icon is scaled to fit inside the 128×128 box rather
        // than stretched.
        logo.setFitWidth(128);
        logo.setFitHeight(128);
        logo.setPreserveRatio(true);

        Label title = new Label("Cullstack");
        title.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        Label tagline = new Label(Messages.t("splash.tagline"));
        tagline.setStyle("-fx-font-size: 13px; -fx-opacity: 0.75;");

        Label version = new Label("2027.0");
        version.setStyle("-fx-font-size: 11px; -fx-opacity: 0.55;");

        CheckBox noShowAgain = new CheckBox(Messages.t("splash.dont_show_again"));

        VBox card = new VBox(12, logo, title, tagline, version, noShowAgain);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(28));
        card.getStyleClass().add("splash-card");

        StackPane root = new StackPane(card);
        root.setStyle("-fx-background-color: transparent;");
        root.setPadding(new Insets(24));

        // Root padding of 24 on each side leaves the card 332×300 (380−48, 348−48) inside a
        // transparent margin.
        Scene scene = new Scene(root, 380, 348);
        scene.setFill(Color.TRANSPARENT);
        ThemeUtil.apply(scene);
        splash.setScene(scene);
        splash.centerOnScreen();

        // Runs when the timer ends; the "don't show again" choice is persisted on close.
        Runnable dismiss = new Runnable() {
            private boolean dismissed = false;
            @Override public void run() {
                if (dismissed) return;  // run at most once
                dismissed = true;
                // The box is read only at dismissal, so a tick made while the splash is visible
                // counts. Only false is ever written, and an unticked box leaves the stored
                // setting as it was.
                if (noShowAgain.isSelected()) {
                    AppPreferences.setShowSplash(false);
                }
                splash.close();
                // runLater so the caller runs only after Stage.close() has returned.
                Platform.runLater(afterClose);
            }
        };

        PauseTransition timer = new PauseTransition(AUTO_DISMISS);
        timer.setOnFinished(e -> dismiss.run());

        // Shown before the timer starts, so the 2.5 s count from when the window is up.
        splash.show();
        timer.play();
    }
}
