/*
 * Shows a transparent, always-on-top splash window with a logo, the name, a tagline, a version and
 * a don't-show-again checkbox, then closes it after a fixed delay. A single dismiss routine saves
 * the checkbox choice, closes the stage and runs the caller's continuation once.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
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

public final class SplashScreen
{
    /**
     * Time the splash stays up before it closes by itself.
     */
    private static final Duration AUTO_DISMISS = Duration.seconds(2.5);

    private SplashScreen()
    {
    }

    /**
     * Returns right after showing the splash. afterClose runs later on the FX thread, when the
     * pause transition finishes.
     */
    public static void show(Runnable afterClose)
    {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        ImageView logo = new ImageView();
        try
        {
            // A missing or unreadable icon leaves the ImageView empty, and the rest of the splash
            // still shows.
            logo.setImage(new Image(SplashScreen.class.getResourceAsStream("/icons/icon.png")));
        }
        catch (Exception ignored)
        {
        }
        logo.setFitWidth(128);
        logo.setFitHeight(128);
        logo.setPreserveRatio(true);

        Label title = new Label("Cullstack");
        title.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        Label tagline = new Label(Messages.t("splash.tagline"));
        tagline.setStyle("-fx-font-size: 13px; -fx-opacity: 0.75;");

        String version = "v2026.0";
        Label versionLbl = new Label(version);
        versionLbl.setStyle("-fx-font-size: 11px; -fx-opacity: 0.55;");

        CheckBox dontShow = new CheckBox(Messages.t("splash.dont_show_again"));

        VBox card = new VBox(12, logo, title, tagline, versionLbl, dontShow);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(28));
        card.getStyleClass().add("splash-card");

        StackPane backdrop = new StackPane(card);
        backdrop.setStyle("-fx-background-color: transparent;");
        // Together with the transparent scene fill and the TRANSPARENT stage style, this means
        // only the card itself is drawn.
        backdrop.setPadding(new Insets(24));

        Scene scene = new Scene(backdrop, 380, 348);
        scene.setFill(Color.TRANSPARENT);
        ThemeUtil.apply(scene);
        stage.setScene(scene);
        stage.centerOnScreen();

        Runnable dismiss = new Runnable()
        {
            // Guards against a second run, so closing the stage and calling afterClose each happen
            // only once.
            private boolean done = false;

            @Override
            public void run()
            {
                if (done)
                {
                    return;
                }
                done = true;
                // Only an opt-out is written. Leaving the box unchecked leaves the stored
                // preference untouched.
                if (dontShow.isSelected())
                {
                    AppPreferences.setShowSplash(false);
                }
                stage.close();
                afterClose.run();
            }
        };

        PauseTransition autoClose = new PauseTransition(AUTO_DISMISS);
        autoClose.setOnFinished(e -> dismiss.run());

        stage.show();
        autoClose.play();
    }
}
