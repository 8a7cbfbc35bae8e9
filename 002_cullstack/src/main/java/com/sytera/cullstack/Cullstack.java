package com.sytera.cullstack;

import com.sytera.cullstack.controller.MainController;
import com.sytera.cullstack.license.LicenseService;
import com.sytera.cullstack.service.BackupService;
import com.sytera.cullstack.service.CacheEvictor;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.ui.SplashScreen;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.LogBootstrap;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.time.LocalDate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Main entry point for Cullstack. This class only boots JavaFX and hands the
 * scene built by {@link MainController} to the stage.
 */
public class Cullstack extends Application {

    public static final String VERSION = "2027.0.9";
    public static final String DISPLAY_VERSION = "2027.0";
    public static final LocalDate BUILD_RELEASED = LocalDate.of(2026, 11, 23);

    /**
     * With the current constants this gives "2027.0 (2027.0.9)". When both constants are equal,
     * only the one version is shown.
     */
    public static String versionWithBuild() {
        return DISPLAY_VERSION.equals(VERSION) ? VERSION : DISPLAY_VERSION + " (" + VERSION + ")";
    }

    @Override
    public void start(Stage stage) {
        // Register ImageIO plugins once at startup
        ImageIO.scanForPlugins();

        // Load language preference before any Messages.get() call
        Messages.setLanguage(AppPreferences.getLanguage());

        // Trim the cache to its size limit in the background
        CacheEvictor.enforceCapAsync();

        // The refresh runs in the background, so startup does not wait on it.
        LicenseService.get().refreshInBackground();

        // Install theming before any scene is built
        ThemeUtil.install();
        PanicBlank.installEverywhere();

        // Apply any pending backup restore before the controller is created
        BackupService.applyPendingRestore();

        MainController controller = new MainController();
        javafx.scene.Scene scene = controller.buildScene(stage);

        stage.setTitle("Cullstack");
        try {
            // If the icon resource is missing, getResourceAsStream returns null and the Image
            // constructor throws. The catch below swallows that.
            stage.getIcons().add(new javafx.scene.image.Image(
                    getClass().getResourceAsStream("/icons/icon.png")));
        } catch (Exception ignored) {
            // Icon is optional — don't crash if it's missing
        }
        stage.setScene(scene);
        // Consuming the event stops JavaFX from closing the window on its own. Closing is left to
        // handleExit.
        stage.setOnCloseRequest(e -> {
            e.consume();
            controller.handleExit();
        });
        // Resolve the starting folder once, then run the startup sequence —
        // after the splash if it is shown, immediately otherwise.
        Runnable afterReveal = () -> {
            // The window is shown inside afterReveal, so with the splash enabled it appears only
            // when SplashScreen calls back.
            stage.show();
            java.io.File startDir;
            if ("home".equals(AppPreferences.getStartupFolder())) {
                startDir = new java.io.File(System.getProperty("user.home"));
            } else {
                startDir = new java.io.File(AppPreferences.getLastDirectory());
                // Fall back to home if the saved folder no longer exists
                if (!startDir.isDirectory())
                    startDir = new java.io.File(System.getProperty("user.home"));
            }

            // This runs before autoConnectProfiles and restoreSession, on every start.
            controller.migrateLegacyCredentials();

            // Reconnect saved accounts
            controller.autoConnectProfiles();

            controller.restoreSession(startDir);
            controller.scheduleStartupUpdateCheck();

            // Calibrate against the current hardware if needed, after the
            // session has been restored
            com.sytera.cullstack.service.AICalibration.maybeAutoCalibrate();

            // Once the window is shown, so the dialog has a parent to sit on
            Platform.runLater(() -> com.sytera.cullstack.ui.TrialStartDialog.maybeShow(stage));
        };

        if (AppPreferences.isShowSplash()) {
            // The splash takes over running afterReveal. Nothing after this call in start waits
            // for it.
            SplashScreen.show(afterReveal);
        } else {
            afterReveal.run();
        }
    }

    public static void main(String[] args) {
        // Set up logging before anything else runs
        LogBootstrap.install();
        // Called after install so the header goes to the configured log.
        LogBootstrap.logSessionHeader(versionWithBuild());

        // On macOS, controls the "About Cullstack" entry in the application menu
        System.setProperty("apple.awt.application.name", "Cullstack");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Cullstack");

        // Headless measurement — dispatch before launch() so this never opens
        // a window
        if (Boolean.getBoolean("cullstack.benchmark")) {
            com.sytera.cullstack.service.PreviewBenchmark.runFromProperties();
            // Returning here means launch() is never called, so JavaFX is never started in
            // benchmark mode.
            return;
        }

        // Cap GPU video memory before JavaFX initialises Prism. Has no
        // effect if -Dprism.maxvram was already passed on the command line.
        if (System.getProperty("prism.maxvram") == null) {
            System.setProperty("prism.maxvram", "2G");
        }
        // Disable dirty-region tracking unless set on the command line.
        if (System.getProperty("prism.dirtyopts") == null) {
            System.setProperty("prism.dirtyopts", "false");
        }

        // Blocks until the application exits. JavaFX calls start on its own thread.
        launch(args);
    }
}
