package com.sytera.cullstack.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;

/**
 * Panic blank — one key that hides the whole UI behind a neutral panel.
 * <p>
 * Mechanism: {@code Q} (no modifier, not while typing in a text field)
 * swaps the ROOT of every installed scene for a cover holding the real root
 * under a neutral panel, and back. While blanked, other keys are swallowed
 * and {@code Esc} lifts the cover.
 */
public final class PanicBlank {

    /** The key that toggles the cover. */
    public static final KeyCode KEY = KeyCode.Q;

    private PanicBlank() {}

    /**
     * Registered scenes → the reset each must receive before the cover goes
     * up. {@code null} = nothing to reset. Weakly keyed: a discarded scene is
     * released without unregistering.
     */
    private static final Map<Scene, Runnable> HOOKS = new WeakHashMap<>();

    private static boolean blanked;

    /** Scenes that already carry the key filter. */
    private static final Map<Scene, Boolean> LISTENING = new WeakHashMap<>();

    /**
     * Arm the key on every window, present and future; idempotent.
     */
    private static boolean everywhere;
    public static void installEverywhere() {
        // One window listener is enough; later calls do nothing.
        if (everywhere) return;
        everywhere = true;
        javafx.collections.ListChangeListener<javafx.stage.Window> windowWatch =
                change -> {
                    while (change.next()) {
                        if (!change.wasAdded()) continue;
                        for (javafx.stage.Window window : change.getAddedSubList()) {
                            if (window.getScene() != null) listen(window.getScene());
                            // A window that later swaps its scene also gets the filter.
                            window.sceneProperty().addListener((obs, oldScene, newScene) -> {
                                if (newScene != null) listen(newScene);
                            });
                        }
                    }
                };
        javafx.stage.Window.getWindows().addListener(windowWatch);
        // Windows already open before the listener was added are armed here.
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            if (window.getScene() != null) listen(window.getScene());
        }
    }

    /**
     * Blank a node's whole window along with the cover: while blanked the
     * window is fully transparent and its root ignores the mouse. Weakly
     * keyed, so a discarded node is released.
     */
    private static final java.util.Map<javafx.scene.Node, Boolean> HIDDEN_WITH =
            new java.util.WeakHashMap<>();

    public static void hideWith(javafx.scene.Node node) {
        if (node == null) return;
        // The node is recorded even before it has a scene, so set() reaches it once it is shown.
        HIDDEN_WITH.put(node, Boolean.TRUE);
        // Whenever the node gets a scene and that scene a window, give the
        // window the current blanked state.
        node.sceneProperty().addListener((o, oldScene, newScene) -> {
            if (newScene == null) return;
            newScene.windowProperty().addListener((o2, oldWin, newWin) -> {
                // A node that moves into a window while blanked is hidden immediately. Each scene
                // change adds another window listener.
                if (blanked && newWin != null) hideNode(node, true);
            });
            if (blanked && newScene.getWindow() != null) hideNode(node, true);
        });
    }

    private static void hideNode(javafx.scene.Node node, boolean hide) {
        javafx.scene.Scene scene = node.getScene();
        javafx.stage.Window window = scene == null ? null : scene.getWindow();
        if (window == null) return;
        window.setOpacity(hide ? 0 : 1);
        // A transparent window still takes clicks; make its root ignore the
        // mouse as well.
        if (scene.getRoot() != null) scene.getRoot().setMouseTransparent(hide);
    }

    private static void listen(Scene scene) {
        // put returns the previous value, so a scene already armed gets no second filter.
        if (LISTENING.put(scene, Boolean.TRUE) != null) return;
        // A filter sees the key before handlers on the focused control, so Q works whichever
        // control has focus.
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            // Only a plain Q toggles: any held modifier belongs to a shortcut,
            // and text entry keeps the letter.
            boolean typing = scene.getFocusOwner() instanceof javafx.scene.control.TextInputControl;
            boolean plain = !e.isShortcutDown()
                    && !e.isControlDown()
                    && !e.isAltDown()
                    && !e.isMetaDown();
            if (e.getCode() == KEY && !typing && plain) {
                set(!blanked);
                e.consume();
            } else if (blanked) {
                // A hidden UI takes no keystrokes: Esc lifts the cover and
                // everything else is swallowed before any accelerator on the
                // hidden surface can fire.
                if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) set(false);
                e.consume();
            }
        });
    }

    /** Register a scene with its reset hook (may be called more than once
     *  for the same scene, e.g. when a surface is re-entered). */
    public static void install(Scene scene, Runnable onBlank) {
        if (scene == null) return;
        // Calling again for the same scene replaces its hook.
        boolean known = HOOKS.containsKey(scene);
        HOOKS.put(scene, onBlank);
        // A scene arriving while blanked is reset and covered at once.
        if (blanked) {
            if (onBlank != null) onBlank.run();
            applyCover(scene);
        }
        listen(scene);
        // A root replaced while blanked is covered again instead of showing
        // live. No recursion: the installed Cover is recognised.
        if (!known) scene.rootProperty().addListener((obs, oldRoot, newRoot) -> {
            // Only the first install call for a scene adds this listener. applyCover's Cover check
            // makes repeat calls harmless.
            if (blanked && !(newRoot instanceof Cover)) applyCover(scene);
        });
    }

    /** Cover or lift every registered scene, and blank or restore the
     *  windows of the nodes registered with {@link #hideWith(javafx.scene.Node)}.
     *  Each scene gets its own panel. */
    public static void set(boolean on) {
        // Nothing happens when the state is unchanged, so hooks never run twice in a row.
        if (on == blanked) return;
        blanked = on;
        // This walks a snapshot of the weakly held nodes.
        for (javafx.scene.Node n : new java.util.ArrayList<>(HIDDEN_WITH.keySet())) {
            hideNode(n, on);
        }
        for (Map.Entry<Scene, Runnable> e : HOOKS.entrySet()) {
            Scene s = e.getKey();
            // A weak key cleared during iteration is skipped.
            if (s == null) continue;
            if (on) {
                Runnable r = e.getValue();
                // Reset the state first, then cover.
                if (r != null) r.run();
                applyCover(s);
            } else {
                removeCover(s);
            }
        }
    }

    /** Marker {@link StackPane} giving the cover identity: covering and
     *  lifting key on the root's type, not on a mode flag. */
    private static final class Cover extends StackPane {
        Cover(javafx.scene.Parent real, StackPane panel) { super(real, panel); }
    }

    private static void applyCover(Scene s) {
        javafx.scene.Parent real = s.getRoot();
        if (real instanceof Cover) return;   // already covered (idempotent)
        // The panel is the later child, so it stacks above the real root.
        Cover cover = new Cover(real, buildPanel());
        s.setRoot(cover);
        // Moving focus off any text field lets a plain Q lift the cover again.
        cover.requestFocus();
    }

    private static void removeCover(Scene s) {
        // Only unwrap OUR cover — an unrelated root must never be narrowed
        // to its first child.
        if (!(s.getRoot() instanceof Cover cover)) return;
        // Child 0 is the real root, as built in applyCover.
        javafx.scene.Parent real = (javafx.scene.Parent) cover.getChildren().get(0);
        // A node can have only one parent, so the real root must leave the cover before it becomes
        // the scene root again.
        cover.getChildren().clear();    // release the real root for reuse
        s.setRoot(real);
    }

    /** The neutral panel: a flat fill in the current light or dark mode with
     *  a faint app name; it swallows every mouse event and can take focus. */
    private static StackPane buildPanel() {
        Label mark = new Label("Cullstack");
        mark.setStyle("-fx-font-size: 1.6em; -fx-opacity: 0.35;");
        StackPane panel = new StackPane(mark);
        panel.setBackground(new Background(new BackgroundFill(
                javafx.scene.paint.Color.web(
                        com.sytera.cullstack.util.AppPreferences.isDarkMode()
                                ? "#2b2b2b" : "#ececec"),
                null, null)));
        // The theme's panel colour, where the stylesheet defines it.
        panel.setStyle("-fx-background-color: -cs-bg-panel;");
        // Opaque input: the panel takes every pointer event, so the covered
        // tree beneath it cannot react to clicks.
        panel.addEventFilter(javafx.scene.input.MouseEvent.ANY,
                javafx.scene.input.MouseEvent::consume);
        // Focusable, so the cover can take focus away from the hidden controls.
        panel.setFocusTraversable(true);
        return panel;
    }
}
