/*
 * Shows a transparent, always-on-top splash window with the app icon, name, tagline, version and a
 * "don't show again" checkbox, then closes it after a fixed pause. When the pause ends, a checked
 * box is saved as a setting, the window closes, and then the caller's callback runs. Because it
 * creates a Stage, show must be called on the JavaFX application thread.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import javafx.animation.PauseTransition;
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
 * Lightweight splash window. Auto-dismisses after 2.5 s.
 */
public final class SplashScreen {

    private static final Duration AUTO_DISMISS = Duration.seconds(2.5);

    /**
     * Only static use is intended, so instances cannot be created.
     */
    private SplashScreen() {}

    /**
     * Shows the splash. When it closes, calls {@code onClose}.
     */
    public static void show(Runnable onClose) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        // ── Content ──────────────────────────────────────────────────────────
        ImageView iconView = new ImageView();
        try {
            // If the icon cannot be loaded, the exception is swallowed and the view stays empty,
            // keeping the layout intact.
            Image img = new Image(SplashScreen.class.getResourceAsStream("/icons/icon.png"));
            iconView.setImage(img);
        } catch (Exception ignored) {}
        // With the ratio preserved, the longer side of the image is scaled to 128 px.
        iconView.setFitWidth(128);
        iconView.setFitHeight(128);
        iconView.setPreserveRatio(true);

        Label appName = new Label("Cullstack");
        appName.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        Label tagline = new Label(Messages.t("splash.tagline"));
        tagline.setStyle("-fx-font-size: 13px; -fx-opacity: 0.75;");

        Label version = new Label("v2026.0.5");
        version.setStyle("-fx-font-size: 11px; -fx-opacity: 0.55;");

        CheckBox dontShow = new CheckBox(Messages.t("splash.dont_show_again"));

        VBox layout = new VBox(12, iconView, appName, tagline, version, dontShow);
        layout.setAlignment(Pos.CENTER);
        layout.setPadding(new Insets(28));
        layout.getStyleClass().add("splash-card");

        StackPane root = new StackPane(layout);
        // The transparent root, scene fill and stage style together leave only the styled card
        // visible.
        root.setStyle("-fx-background-color: transparent;");
        root.setPadding(new Insets(24));

        Scene scene = new Scene(root, 380, 348);
        scene.setFill(Color.TRANSPARENT);
        ThemeUtil.apply(scene);

        stage.setScene(scene);
        stage.centerOnScreen();

        // ── Dismiss logic ────────────────────────────────────────────────────
        Runnable dismiss = () -> {
            // The checkbox is read at dismissal, so its final state is what gets saved.
            if (dontShow.isSelected()) {
                AppSettings.getInstance().setSplashDisabled(true);
            }
            // The stage closes before onClose runs, so the callback starts with the splash already
            // gone.
            stage.close();
            onClose.run();
        };

        PauseTransition auto = new PauseTransition(AUTO_DISMISS);
        auto.setOnFinished(e -> dismiss.run());

        // The timer starts only after the stage is shown, so the full 2.5 s counts from when it
        // appears.
        stage.show();
        auto.play();
    }
}
