package com.sytera.cullstack;

import com.sytera.cullstack.controller.MainController;
import com.sytera.cullstack.service.PreviewBenchmark;

import java.io.File;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Application entry class. Launches a single {@link MainController} and routes
 * the close request through {@link MainController#handleExit}.
 */
public class Cullstack extends Application {

    public static final String VERSION = "2027.1.2";

    /** Marketed release, date-styled (ProductName YYYY.M). */
    public static final String DISPLAY_VERSION = "2027.1";

    /** When this build was released. */
    public static final java.time.LocalDate BUILD_RELEASED = java.time.LocalDate.of(2026, 11, 25);

    /** {@link #DISPLAY_VERSION} plus the full {@link #VERSION} build suffix (shown to users). */
    public static String versionWithBuild() {
        // When the two strings match, the version is shown once; otherwise the build is appended,
        // e.g. "2027.1 (2027.1.2)".
        return DISPLAY_VERSION.equals(VERSION) ? VERSION : (DISPLAY_VERSION + " (" + VERSION + ")");
    }

    @Override
    public void start(Stage primaryStage) {
        com.sytera.cullstack.service.ExitGuard.install();
        // Register all bundled ImageIO readers up front.
        javax.imageio.ImageIO.scanForPlugins();
        com.sytera.cullstack.util.Messages.setLanguage(
                com.sytera.cullstack.util.AppPreferences.getLanguage());
        com.sytera.cullstack.service.CacheEvictor.enforceCapAsync();
        // Re-verify a cached license in the background.
        com.sytera.cullstack.license.LicenseService.get().refreshInBackground();
        com.sytera.cullstack.util.ThemeUtil.install();
        com.sytera.cullstack.ui.PanicBlank.installEverywhere();
        // If a settings restore was queued, apply it now.
        com.sytera.cullstack.service.BackupService.applyPendingRestore();

        MainController controller = new MainController();
        Scene scene = controller.buildScene(primaryStage);

        primaryStage.setTitle("Cullstack");

        // Window icon
        try {
            primaryStage.getIcons().add(
                    new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/icon.png")));
        } catch (Exception ignored) {}

        primaryStage.setScene(scene);

        // Route the OS close button through the controller's exit flow. `consume()`
        // stops JavaFX from closing the window itself; handleExit() decides whether
        // to actually quit.
        primaryStage.setOnCloseRequest(e -> {
            e.consume();
            controller.handleExit();
        });

        // Show the window (respecting "splash on startup" preference), then run
        // the deferred startup sequence — identical either way.
        Runnable afterSplash = () -> {
            // The window is shown before the startup steps below run, in both the splash and
            // no-splash paths.
            primaryStage.show();
            File startDir;
            if ("home".equals(com.sytera.cullstack.util.AppPreferences.getStartupFolder())) {
                startDir = new File(System.getProperty("user.home"));
            } else {
                startDir = new File(com.sytera.cullstack.util.AppPreferences.getLastDirectory());
                // A remembered folder that was deleted or is no longer a directory falls back to
                // the home folder.
                if (!startDir.isDirectory()) startDir = new File(System.getProperty("user.home"));
            }
            controller.migrateLegacyCredentials();
            controller.autoConnectProfiles();
            controller.restoreSession(startDir);
            controller.scheduleStartupUpdateCheck();
            com.sytera.cullstack.service.AICalibration.maybeAutoCalibrate();
            // Trial nudge, shown once the window is up.
            javafx.application.Platform.runLater(() -> com.sytera.cullstack.ui.TrialStartDialog.maybeShow(primaryStage));
        };
        if (com.sytera.cullstack.util.AppPreferences.isShowSplash()) {
            com.sytera.cullstack.ui.SplashScreen.show(afterSplash);
        } else {
            // Without a splash this runs synchronously inside start(), on the JavaFX application
            // thread.
            afterSplash.run();
        }
    }

    public static void main(String[] args) {
        // Capture stdout/stderr to a rotating log file first, so everything the
        // app prints is recorded.
        com.sytera.cullstack.util.LogBootstrap.install();
        // This comes after install() so the header is written to the log file.
        com.sytera.cullstack.util.LogBootstrap.logSessionHeader(versionWithBuild());

        // Set the macOS app name / menu bar title before the AWT toolkit initialises.
        System.setProperty("apple.awt.application.name", "Cullstack");
        // These only take effect if set before the AWT toolkit starts, so they must stay ahead of
        // launch().
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Cullstack");

        // Headless benchmark mode (-Dcullstack.benchmark=true): run the
        // benchmark, then exit without opening a window.
        if (Boolean.getBoolean("cullstack.benchmark")) {
            // Returning here skips launch(), so no JavaFX toolkit starts and the prism properties
            // below are never set.
            PreviewBenchmark.runFromProperties();
            return;
        }

        // Give the GPU pipeline more VRAM and disable dirty-region optimisation.
        // Apply only if the user hasn't set them externally.
        if (System.getProperty("prism.maxvram") == null)
            System.setProperty("prism.maxvram", "2G");
        // Prism reads these when the toolkit starts, so they must be set before launch(); a value
        // passed with -D is kept.
        if (System.getProperty("prism.dirtyopts") == null)
            System.setProperty("prism.dirtyopts", "false");

        // Blocks until the JavaFX application exits; start() is called on the FX thread.
        launch(args);
    }
}
