/*
 * Applies the user's chosen theme and font size, read from AppPreferences, to JavaFX windows.
 * install registers a listener on the global window list once, so each window added afterwards is
 * themed. refreshAllOpenWindows and refreshFontAllOpenWindows re-apply the settings to windows
 * that are already open, for use after preferences change. Theming a scene sets its user-agent
 * stylesheet (an AtlantaFX theme, or null for Modena) and swaps in one of four app stylesheets,
 * recognised by file name. Font size is written as an inline -fx-font-size on the scene root, and
 * windows without a scene get a shared listener that themes the scene once it is set.
 */
package com.sytera.cullstack.util;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import java.util.Objects;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Centralized runtime theme application.
 */
public final class ThemeUtil {

    /**
     * Set by install so that repeated calls add no second window-list listener.
     */
    private static boolean installed;

    /**
     * One shared instance lets themeWindow remove and re-add it, keeping a single copy per scene
     * property; a null new scene is ignored.
     */
    private static final ChangeListener<Scene> SCENE_LISTENER = (obs, oldScene, newScene) -> {
        if (newScene != null) {
            apply(newScene);
            applyFontSize(newScene);
        }
    };

    private ThemeUtil() {
    }

    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        // Sets the application-wide default before any window is themed, so scenes that never get
        // a scene-level override still follow the active theme.
        applyUserAgent();
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                // Removals and permutations have nothing to theme, so only added windows are
                // processed.
                if (!change.wasAdded()) {
                    continue;
                }
                for (Window window : change.getAddedSubList()) {
                    themeWindow(window);
                }
            }
        });
    }

    public static void applyUserAgent() {
        String ua = activeUserAgentUrl();
        // A null URL means Modena was chosen, so the Modena constant is passed in place of null.
        Application.setUserAgentStylesheet(ua == null ? Application.STYLESHEET_MODENA : ua);
    }

    private static String activeUserAgentUrl() {
        String style = AppPreferences.getThemeStyle();
        boolean dark = AppPreferences.isDarkMode();

        // Modena yields null so the scene falls back to the application default; a null or unknown
        // style becomes "" and takes the Cupertino branch, e.g. "Nord" with dark mode gives
        // NordDark.
        if ("modena".equalsIgnoreCase(style)) {
            return null;
        }
        Theme theme = switch (style == null ? "" : style.toLowerCase()) {
            case "primer" -> dark ? new PrimerDark() : new PrimerLight();
            case "nord" -> dark ? new NordDark() : new NordLight();
            case "dracula" -> dark ? new Dracula() : new PrimerLight();
            default -> dark ? new CupertinoDark() : new CupertinoLight();
        };
        return theme.getUserAgentStylesheet();
    }

    public static void apply(Scene scene) {
        if (scene == null) {
            return;
        }
        // Set the user agent stylesheet on the scene itself so it follows the active theme.
        String expectedUa = activeUserAgentUrl();
        // Compared first so an unchanged stylesheet is not reassigned on every refresh.
        if (!Objects.equals(scene.getUserAgentStylesheet(), expectedUa)) {
            scene.setUserAgentStylesheet(expectedUa);
        }
        String themeUrl = activeThemeUrl();
        // Removing all four theme files before adding stops light and dark sheets from stacking
        // when the mode toggles; other stylesheets on the scene stay.
        scene.getStylesheets().removeIf(ThemeUtil::isThemeUrl);
        scene.getStylesheets().add(themeUrl);
    }

    public static void apply(Dialog<?> dialog) {
        if (dialog == null || dialog.getDialogPane() == null) {
            return;
        }
        String themeUrl = activeThemeUrl();
        ObservableList<String> stylesheets = dialog.getDialogPane().getStylesheets();
        // Only the app theme sheet is swapped on the pane; the user-agent stylesheet is left
        // untouched here.
        stylesheets.removeIf(ThemeUtil::isThemeUrl);
        stylesheets.add(themeUrl);
    }

    public static void refreshAllOpenWindows() {
        applyUserAgent();
        for (Window window : Window.getWindows()) {
            // Popups are skipped here, although install themes every added window, popups
            // included.
            if (window instanceof PopupWindow) {
                continue;
            }
            themeWindow(window);
        }
    }

    /**
     * Returns the first focused showing window, else the first showing one in list order, or null
     * when none is showing.
     */
    public static Window activeWindow() {
        Window fallback = null;
        for (Window window : Window.getWindows()) {
            if (!window.isShowing()) {
                continue;
            }
            if (fallback == null) {
                fallback = window;
            }
            if (window.isFocused()) {
                return window;
            }
        }
        return fallback;
    }

    private static void themeWindow(Window window) {
        if (window == null) {
            return;
        }
        Scene scene = window.getScene();
        if (scene != null) {
            apply(scene);
            applyFontSize(scene);
        } else {
            // Removing before adding keeps one listener per property even when a window is themed
            // repeatedly.
            window.sceneProperty().removeListener(SCENE_LISTENER);
            window.sceneProperty().addListener(SCENE_LISTENER);
        }
        // For a Stage the listener is also attached when a scene already exists, so a later
        // replacement scene is themed too.
        if (window instanceof Stage stage) {
            stage.sceneProperty().removeListener(SCENE_LISTENER);
            stage.sceneProperty().addListener(SCENE_LISTENER);
        }
    }

    /**
     * Applies the current UI font size to a scene's root via inline -fx-font-size.
     */
    public static void applyFontSize(Scene scene) {
        if (scene != null) {
            applyFontSize(scene.getRoot());
        }
    }

    public static void applyFontSize(Parent root) {
        if (root == null) return;
        String existingStyle = root.getStyle();
        if (existingStyle == null) existingStyle = "";
        // Remove any prior -fx-font-size declaration to avoid duplicates and conflicts.
        existingStyle = existingStyle.replaceAll("(?i)\\s*-fx-font-size:[^;]*;?", "").trim();
        // The separator keeps the appended declaration from merging into the last existing one.
        if (!existingStyle.isEmpty() && !existingStyle.endsWith(";")) {
            existingStyle += ";";
        }
        root.setStyle(existingStyle + " -fx-font-size: " + AppPreferences.getUiFontPx() + "px;");
    }

    public static void applyFontSize(ContextMenu menu) {
        if (menu == null) return;
        // ContextMenu is a popup, not a Parent, so the font size is set on the menu itself.
        menu.setStyle("-fx-font-size: " + AppPreferences.getUiFontPx() + "px;");
    }

    /**
     * Walks all open windows and reapplies the font-size to each scene root.
     */
    public static void refreshFontAllOpenWindows() {
        // Unlike refreshAllOpenWindows, popups are included, so their scene roots also get the new
        // size.
        for (Window window : Window.getWindows()) {
            Scene scene = window.getScene();
            if (scene != null) {
                applyFontSize(scene);
            }
        }
    }

    private static String activeThemeUrl() {
        boolean dark = AppPreferences.isDarkMode();
        String fileName;
        // Modena uses the plain sheets and any AtlantaFX style uses the -atlantafx variants, e.g.
        // Nord in dark mode gives dark-theme-atlantafx.css.
        if ("modena".equalsIgnoreCase(AppPreferences.getThemeStyle())) {
            fileName = dark ? "dark-theme.css" : "light-theme.css";
        } else {
            fileName = dark ? "dark-theme-atlantafx.css" : "light-theme-atlantafx.css";
        }
        return ThemeUtil.class.getResource("/com/sytera/cullstack/styles/" + fileName).toExternalForm();
    }

    private static boolean isThemeUrl(String url) {
        if (url == null) {
            return false;
        }
        // Matching on the file-name suffix recognises these sheets whether the URL points into a
        // jar or a directory.
        return url.endsWith("/dark-theme.css")
                || url.endsWith("/light-theme.css")
                || url.endsWith("/dark-theme-atlantafx.css")
                || url.endsWith("/light-theme-atlantafx.css");
    }
}
