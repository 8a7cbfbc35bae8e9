package com.sytera.cullstack.util;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import java.util.List;
import java.util.Objects;

import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ThemeUtil {

    private static boolean installed;

    private static final Object STAGE_SCENE_LISTENER_KEY = new Object();

    private static final Color CELL_BG_MODERN_LIGHT = Color.web("#ececec");
    private static final Color CELL_BG_DARK = Color.web("#1a1a1a");
    private static final Color CELL_BG_LIGHT = Color.web("#dcdcdc");

    private ThemeUtil() {}

    /**
     * App-wide theming setup, run once: sets the user-agent stylesheet for the
     * chosen theme and wires a listener so every newly added window gets the
     * override stylesheets and the UI font size.
     */
    public static void install() {
        // A second call returns here, so the window listener is added only once.
        if (installed) {
            return;
        }
        installed = true;
        applyUserAgent();
        // Theme each window as it is added to the window list.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                if (!change.wasAdded()) {
                    continue;
                }
                for (var window : change.getAddedSubList()) {
                    themeWindow(window);
                }
            }
        });
    }

    /** Cell background for the current dark/light mode and look. */
    public static Color cellBackground() {
        boolean dark = AppPreferences.isDarkMode();
        // The modern look has its own light background. In dark mode it shares CELL_BG_DARK.
        if (!dark && AppPreferences.isModernLook()) {
            return CELL_BG_MODERN_LIGHT;
        }
        return dark ? CELL_BG_DARK : CELL_BG_LIGHT;
    }

    /** The {@code setUserAgentStylesheet} argument for the active theme ({@code null} = Modena). */
    private static String activeUserAgentUrl() {
        String style = AppPreferences.getThemeStyle();
        boolean dark = AppPreferences.isDarkMode();
        // Returns null so the scene follows the application-wide stylesheet set by applyUserAgent.
        if ("modena".equalsIgnoreCase(style)) {
            return null;
        }
        // A null style falls through to Cupertino, as does any unknown name. Dracula has no light
        // variant, so light mode uses PrimerLight.
        Theme th = switch (style == null ? "" : style.toLowerCase()) {
            case "primer" -> dark ? new PrimerDark() : new PrimerLight();
            case "nord" -> dark ? new NordDark() : new NordLight();
            case "dracula" -> dark ? new Dracula() : new PrimerLight();
            default -> dark ? new CupertinoDark() : new CupertinoLight();
        };
        return th.getUserAgentStylesheet();
    }

    /** Sets the application-wide user-agent stylesheet for the chosen theme and dark/light mode. */
    public static void applyUserAgent() {
        String url = activeUserAgentUrl();
        Application.setUserAgentStylesheet(url == null ? Application.STYLESHEET_MODENA : url);
    }

    public static void apply(Scene scene) {
        if (scene == null) {
            return;
        }
        // Keep the scene's user-agent stylesheet in step with the chosen theme.
        String ua = activeUserAgentUrl();
        // Set only when it differs, so an unchanged scene is not given the same value again.
        if (!Objects.equals(scene.getUserAgentStylesheet(), ua)) {
            scene.setUserAgentStylesheet(ua);
        }
        // Replace (never accumulate) the CullStack override stylesheet(s), then add the active one(s)
        // — base dark/light, plus the modern look when enabled.
        scene.getStylesheets().removeIf(ThemeUtil::isThemeUrl);
        scene.getStylesheets().addAll(activeThemeUrls());
    }

    /** Apply the active theme to a dialog's pane so its controls use the palette colors. */
    public static void apply(Dialog<?> dialog) {
        if (dialog == null || dialog.getDialogPane() == null) {
            return;
        }
        var stylesheets = dialog.getDialogPane().getStylesheets();
        // Only the override sheets change here. The dialog's user-agent stylesheet is left as it
        // is.
        stylesheets.removeIf(ThemeUtil::isThemeUrl);
        stylesheets.addAll(activeThemeUrls());
    }

    /**
     * Re-apply the active theme to every open window except popups, so a
     * theme change at runtime reaches windows opened earlier.
     */
    public static void refreshAllOpenWindows() {
        applyUserAgent();
        for (var window : Window.getWindows()) {
            // Popup windows are skipped by this refresh.
            if (window instanceof PopupWindow) {
                continue;
            }
            themeWindow(window);
        }
    }

    /** The focused showing window; otherwise the first showing one, or {@code null}. */
    public static Window activeWindow() {
        Window first = null;
        // Windows are scanned in list order. The first showing one is kept as the fallback when
        // none is focused.
        for (var window : Window.getWindows()) {
            if (!window.isShowing()) {
                continue;
            }
            if (first == null) {
                first = window;
            }
            if (window.isFocused()) {
                return window;
            }
        }
        return first;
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
            // With no scene yet, the window is themed as soon as a scene is set.
            window.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    apply(newScene);
                    applyFontSize(newScene);
                }
            });
        }
        if (window instanceof Stage stage
                && stage.getProperties().putIfAbsent(STAGE_SCENE_LISTENER_KEY, Boolean.TRUE) == null) {
            // For a Stage without a scene, both listeners fire on the first scene. apply and
            // applyFontSize replace rather than append, so the result is the same as a single run.
            stage.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    apply(newScene);
                    applyFontSize(newScene);
                }
            });
        }
    }

    /**
     * Apply the global {@link AppPreferences} UI font size to a scene by styling
     * its root, so the font cascades to every descendant.
     */
    public static void applyFontSize(Scene scene) {
        if (scene != null) {
            applyFontSize(scene.getRoot());
        }
    }

    /** Replaces only the font-size fragment of the node's inline style, keeping the rest. */
    public static void applyFontSize(Parent root) {
        if (root == null) {
            return;
        }
        String style = root.getStyle();
        if (style == null) {
            style = "";
        }
        // Strips every font-size declaration, in any case, along with its leading space and
        // optional semicolon. For a 14 px setting, "-fx-base: red; -fx-font-size: 12px;" becomes
        // "-fx-base: red;" and then " -fx-font-size: 14px;" is appended.
        style = style.replaceAll("(?i)\\s*-fx-font-size:[^;]*;?", "").trim();
        // Adds the separator so the appended declaration stays a separate one.
        if (!style.isEmpty() && !style.endsWith(";")) {
            style += ";";
        }
        root.setStyle(style + " -fx-font-size: " + AppPreferences.getUiFontPx() + "px;");
    }

    /** Popups are their own scenes and do not inherit the owner's style. */
    public static void applyFontSize(ContextMenu menu) {
        if (menu == null) {
            return;
        }
        // Overwrites the menu's whole inline style.
        menu.setStyle("-fx-font-size: " + AppPreferences.getUiFontPx() + "px;");
    }

    /** Re-apply the font size to every open window that has a scene. */
    public static void refreshFontAllOpenWindows() {
        // Unlike refreshAllOpenWindows, this also covers popups that have a scene.
        for (var window : Window.getWindows()) {
            if (window.getScene() != null) {
                applyFontSize(window.getScene());
            }
        }
    }

    /** The override stylesheet(s) to load: the active base theme, plus the modern look when enabled. */
    private static List<String> activeThemeUrls() {
        final String base = activeThemeUrl();
        if (!AppPreferences.isModernLook()) {
            return List.of(base);
        }
        String modern = AppPreferences.isDarkMode()
                ? "look-modern-dark-atlantafx.css"
                : "look-modern-light-atlantafx.css";
        // The file must be on the class path. Otherwise getResource returns null and
        // toExternalForm throws NullPointerException.
        String modernUrl = ThemeUtil.class.getResource(
                "/com/sytera/cullstack/styles/" + modern).toExternalForm();
        return List.of(base, modernUrl);
    }

    private static String activeThemeUrl() {
        boolean dark = AppPreferences.isDarkMode();
        String name;
        if ("modena".equalsIgnoreCase(AppPreferences.getThemeStyle())) {
            name = dark ? "dark-theme.css" : "light-theme.css";
        } else {
            name = dark ? "dark-theme-atlantafx.css" : "light-theme-atlantafx.css";
        }
        return ThemeUtil.class.getResource("/com/sytera/cullstack/styles/" + name)
                .toExternalForm();
    }

    /** True for any of CullStack's override stylesheets (used to avoid duplicates + for cleanup). */
    private static boolean isThemeUrl(String url) {
        if (url == null) {
            return false;
        }
        // Must match every file name that activeThemeUrl and activeThemeUrls can return, or a
        // theme switch leaves the old sheet in place.
        return url.endsWith("/dark-theme.css")
                || url.endsWith("/light-theme.css")
                || url.endsWith("/dark-theme-atlantafx.css")
                || url.endsWith("/light-theme-atlantafx.css")
                || url.endsWith("/look-modern-dark-atlantafx.css")
                || url.endsWith("/look-modern-light-atlantafx.css");
    }
}
