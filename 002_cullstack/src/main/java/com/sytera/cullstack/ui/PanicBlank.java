package com.sytera.cullstack.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * Panic blank — an instant, one-key privacy mask over a Scene. Instead of
 * hiding the window we swap the scene's ROOT for a cover: the real app stays
 * intact underneath and one tap (or Esc) swaps it right back — app state is
 * preserved because the content is never rebuilt.
 */
public final class PanicBlank {

    /** The panic key; only acts without modifiers and outside text fields. */
    public static final KeyCode KEY = KeyCode.Q;

    // Registered scenes → hook run just before each is masked.
    private static final Map<Scene, Runnable> HOOKS = new WeakHashMap<>();
    /**
     * Process-wide state: one toggle masks or reveals every registered scene at once.
     */
    private static boolean blanked;

    private PanicBlank() {}

    /**
     * Arm the panic mask on {@code scene}, binding the panic key + Esc-reveal.
     * {@code onBlank} runs right before the mask is applied to this scene.
     * If the app is already blanked, this scene is swapped to the mask too.
     */
    public static void install(Scene scene, Runnable onBlank) {
        if (scene == null) return;
        // Weak keys, so registering does not keep a discarded scene alive; registering the same
        // scene again replaces its hook.
        boolean known = HOOKS.containsKey(scene);
        HOOKS.put(scene, onBlank);
        // A scene registered while blanked is masked at once, hook first, just as in set.
        if (blanked) { if (onBlank != null) onBlank.run(); applyCover(scene); }
        // The key filter and root listener are bound only once per scene.
        if (known) return;

        // Capture phase so the mask owns the keys before any pane/focused control.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // A Q typed into a text field stays a letter. While blanked, keys are still swallowed
            // even when a text field has focus.
            boolean typing = scene.getFocusOwner() instanceof TextInputControl;
            boolean plain = !e.isShortcutDown() && !e.isControlDown()
                    && !e.isAltDown() && !e.isMetaDown();
            if (e.getCode() == KEY && !typing && plain) {
                set(!blanked);
                e.consume();
            } else if (blanked) {
                // While masked every other key is swallowed; Esc also reveals.
                if (e.getCode() == KeyCode.ESCAPE) set(false);
                e.consume();
            }
        });

        // Keep the mask on top when something else swaps the root —
        // re-cover whenever the scene root changes away from it.
        scene.rootProperty().addListener((obs, old, neu) -> {
            // When applyCover installs a Cover, this listener fires again and does nothing.
            // removeCover runs after blanked is false, so the reveal is not undone here.
            if (blanked && !(neu instanceof Cover)) applyCover(scene);
        });
    }

    public static void set(boolean on) {
        if (on == blanked) return;
        // Set before the loop so the root listener sees the new state during the swaps.
        blanked = on;
        for (var en : HOOKS.entrySet()) {
            Scene s = en.getKey();
            if (s == null) continue;
            if (on) { Runnable r = en.getValue(); if (r != null) r.run(); applyCover(s); }
            else removeCover(s);
        }
    }

    private static void applyCover(Scene scene) {
        if (scene.getRoot() instanceof Cover) return;        // already blanked
        Parent real = scene.getRoot();
        Cover cover = new Cover(real, buildPanel());
        scene.setRoot(cover);
        // Grab focus on the mask so no focused control underneath keeps the keys.
        cover.requestFocus();
    }

    private static void removeCover(Scene scene) {
        if (scene.getRoot() instanceof Cover c) {
            // Index 0 is the real root, because Cover adds it before the mask.
            Parent real = (Parent) c.getChildren().get(0);
            c.getChildren().clear();       // detach real from the mask before swapping
            scene.setRoot(real);
        }
    }

    private static StackPane buildPanel() {
        Label mark = new Label("Cullstack");
        mark.setStyle("-fx-font-size: 1.6em; -fx-opacity: 0.35;");
        StackPane mask = new StackPane(mark);
        mask.setStyle("-fx-background-color: -color-bg-default;");
        // Mask is input-opaque: swallow every mouse event so nothing underneath
        // receives clicks/drags/scrolls. Key handling stays on the Scene filter.
        mask.addEventFilter(MouseEvent.ANY, MouseEvent::consume);
        mask.setFocusTraversable(true);    // so requestFocus() lands here
        return mask;
    }

    /** Stack pane that holds the real root beneath the mask. */
    private static final class Cover extends StackPane {
        Cover(Parent real, StackPane mask) { super(real, mask); }
    }
}
