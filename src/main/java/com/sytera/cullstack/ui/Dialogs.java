package com.sytera.cullstack.ui;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

/**
 * Helpers that give dialogs an owner window, so they open attached to the
 * window the user is working in.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * The focused showing window, or else the first showing window, or
     * {@code null} when none is showing.
     */
    public static Window activeWindow() {
        // The first showing window in Window.getWindows() order.
        Window fallback = null;
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            if (fallback == null) {
                fallback = w;
            }
            // A focused window wins even when it comes after the fallback.
            if (w.isFocused()) {
                return w;
            }
        }
        return fallback;
    }

    /**
     * Sets the active window as the dialog's owner when there is one, and
     * returns the dialog.
     */
    public static <D extends Dialog<?>> D owned(D dialog) {
        Window owner = activeWindow();
        if (owner != null) {
            // With no showing window, the dialog stays unowned.
            dialog.initOwner(owner);
        }
        return dialog;
    }

    /** Shortcut: an {@code Alert} owned by the active window. */
    public static Alert ownedAlert(Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.initOwner(activeWindow());
        return alert;
    }

    /** Shortcut: an {@code Alert} owned by the active window, with message and buttons. */
    public static Alert ownedAlert(Alert.AlertType type, String message, ButtonType... buttons) {
        Alert alert = new Alert(type, message, buttons);
        alert.initOwner(activeWindow());
        return alert;
    }
}
