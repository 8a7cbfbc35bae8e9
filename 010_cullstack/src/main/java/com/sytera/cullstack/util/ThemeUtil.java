/*
 * Chooses the JavaFX-wide user-agent stylesheet from the theme-style and dark-mode preferences,
 * and adds one app theme stylesheet plus the preferred font size to each window's scene. install
 * listens on the global window list, so windows that appear later are themed as they are added.
 * Listeners on each window's scene property cover scenes that are set or replaced later. The
 * refresh methods re-apply everything after a preference change. Theme sheets are recognised by
 * file name, so the old one is removed before the new one is added.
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

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ThemeUtil
{
    /**
     * Set by the first install so later calls return at once. It is read and written without
     * synchronisation.
     */
    private static boolean installed;

    /**
     * A single shared listener instance, which lets themeWindow remove it before adding it so it
     * never stacks up on one window.
     */
    private static final ChangeListener<Scene> SCENE_THEMER = (obs, o, n) ->
    {
        if (n != null)
        {
            apply(n);
            applyFontSize(n);
        }
    };

    private ThemeUtil()
    {
    }

    /**
     * Applies the theme once and themes every window added afterwards.
     */
    public static void install()
    {
        if (installed)
        {
            return;
        }
        installed = true;
        // Sets the global stylesheet before any window-list listener exists.
        applyUserAgent();

        Window.getWindows().addListener((ListChangeListener<Window>) change ->
        {
            while (change.next())
            {
                // Removed windows are skipped.
                if (!change.wasAdded())
                {
                    continue;
                }
                for (Window w : change.getAddedSubList())
                {
                    themeWindow(w);
                }
            }
        });
    }

    public static void applyUserAgent()
    {
        String style = AppPreferences.getThemeStyle();
        boolean dark = AppPreferences.isDarkMode();

        // "modena", in any case, selects the built-in JavaFX sheet without regard to dark mode.
        // Dark mode still picks the app sheet in activeThemeUrl.
        if ("modena".equalsIgnoreCase(style))
        {
            Application.setUserAgentStylesheet("MODENA");
            return;
        }

        // A null or unknown style gives Cupertino. Dracula has no light variant here, so its light
        // choice uses PrimerLight. For example, "Nord" with dark mode on gives NordDark.
        Theme theme = switch (style == null ? "" : style.toLowerCase())
        {
            case "primer" -> dark ? new PrimerDark() : new PrimerLight();
            case "nord" -> dark ? new NordDark() : new NordLight();
            case "dracula" -> dark ? new Dracula() : new PrimerLight();
            default -> dark ? new CupertinoDark() : new CupertinoLight();
        };
        Application.setUserAgentStylesheet(theme.getUserAgentStylesheet());
    }

    public static void apply(Scene scene)
    {
        if (scene == null)
        {
            return;
        }
        String url = activeThemeUrl();
        // Removing first means repeated calls leave exactly one theme sheet, and a light/dark
        // switch swaps the sheet instead of stacking another.
        scene.getStylesheets().removeIf(ThemeUtil::isThemeUrl);
        scene.getStylesheets().add(url);
    }

    /**
     * A dialog pane carries its own stylesheet list, so dialogs are themed through that list.
     */
    public static void apply(Dialog<?> dialog)
    {
        if (dialog == null || dialog.getDialogPane() == null)
        {
            return;
        }
        String url = activeThemeUrl();
        ObservableList<String> ss = dialog.getDialogPane().getStylesheets();
        ss.removeIf(ThemeUtil::isThemeUrl);
        ss.add(url);
    }

    public static void refreshAllOpenWindows()
    {
        applyUserAgent();
        for (Window w : Window.getWindows())
        {
            themeWindow(w);
        }
    }

    /**
     * Returns the focused showing window, else the first showing one, or
     * {@code null} when no window is currently showing.
     */
    public static Window activeWindow()
    {
        Window fallback = null;
        // Remembers the first showing window, but returns as soon as a focused one is found.
        for (Window w : Window.getWindows())
        {
            if (!w.isShowing())
            {
                continue;
            }
            if (fallback == null)
            {
                fallback = w;
            }
            if (w.isFocused())
            {
                return w;
            }
        }
        return fallback;
    }

    private static void themeWindow(Window w)
    {
        if (w == null)
        {
            return;
        }
        Scene s = w.getScene();
        if (s != null)
        {
            apply(s);
            applyFontSize(s);
        }
        else
        {
            // With no scene yet, the listener themes the scene once it is set.
            w.sceneProperty().removeListener(SCENE_THEMER);
            w.sceneProperty().addListener(SCENE_THEMER);
        }
        // Stages always get the listener, so a scene that is replaced later is themed as well.
        if (w instanceof Stage st)
        {
            st.sceneProperty().removeListener(SCENE_THEMER);
            st.sceneProperty().addListener(SCENE_THEMER);
        }
    }

    public static void applyFontSize(Scene scene)
    {
        if (scene != null)
        {
            applyFontSize(scene.getRoot());
        }
    }

    public static void applyFontSize(Parent root)
    {
        if (root == null)
        {
            return;
        }
        String base = root.getStyle();
        if (base == null)
        {
            base = "";
        }
        // Strips any existing -fx-font-size declaration, ignoring case, before appending the
        // current one, so repeated calls do not pile up. For example, "-fx-padding: 4;
        // -fx-font-size: 12px;" with a preference of 14 becomes "-fx-padding: 4; -fx-font-size:
        // 14px;".
        base = base.replaceAll("(?i)\\s*-fx-font-size:[^;]*;?", "").trim();
        if (!base.isEmpty() && !base.endsWith(";"))
        {
            base += ";";
        }
        root.setStyle(base + " -fx-font-size: " + AppPreferences.getUiFontPx() + "px;");
    }

    /**
     * Updates only the font size. The theme sheets are left as they are.
     */
    public static void refreshFontAllOpenWindows()
    {
        for (Window w : Window.getWindows())
        {
            if (w.getScene() != null)
            {
                applyFontSize(w.getScene());
            }
        }
    }

    private static String activeThemeUrl()
    {
        boolean dark = AppPreferences.isDarkMode();
        String fileName;
        if ("modena".equalsIgnoreCase(AppPreferences.getThemeStyle()))
        {
            fileName = dark ? "dark-theme.css" : "light-theme.css";
        }
        else
        {
            fileName = dark ? "dark-theme-atlantafx.css" : "light-theme-atlantafx.css";
        }
        // The four file names here are the same ones isThemeUrl matches.
        return ThemeUtil.class.getResource("/com/sytera/cullstack/styles/" + fileName).toExternalForm();
    }

    /**
     * Matches by file-name suffix, so any sheet with one of these names is treated as a theme
     * sheet, wherever it is loaded from.
     */
    private static boolean isThemeUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        return url.endsWith("/dark-theme.css")
                || url.endsWith("/light-theme.css")
                || url.endsWith("/dark-theme-atlantafx.css")
                || url.endsWith("/light-theme-atlantafx.css");
    }
}
