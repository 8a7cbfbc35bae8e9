package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Side-by-side zoom/pan comparison of several images on one canvas.
 *
 * <ul>
 *   <li>Each panel has its own clip rectangle so pan/zoom can't bleed across boundaries.</li>
 *   <li>Cursor-anchored zoom: the pixel under the cursor stays put across re-zooms.</li>
 *   <li>Three ways to zoom: {@code mouseScroll}, {@code zoom} gesture (multitouch),
 *       and keys ({@code +} / {@code -}; {@code 0} resets).</li>
 *   <li>Pan only makes sense once an image is zoomed beyond 1.0, so panning is ignored at scale ≤ 1.</li>
 * </ul>
 */
public final class CompareView {

    /**
     * Each zoom step multiplies or divides the scale by Z_STEP, so two steps in from 1.0 give
     * about 1.32. Zooming stays within [Z_MIN, Z_MAX].
     */
    private static final double Z_MIN = 0.2;   // allow zooming out to see whole frame
    private static final double Z_MAX = 20.0;
    private static final double Z_STEP = 1.15;

    private final Stage stage;
    private final java.util.List<ImageView> views = new ArrayList<>();
    /** Per-cell clipping wrappers — added in the same order as {@link #views}, indexed symmetrically. */
    private final java.util.List<StackPane> panels = new ArrayList<>();
    private Label hint;
    /** When true, pan and zoom propagate to every panel. Default — useful for spotting differences. */
    private boolean linked = true;

    // --- Drag (pan) state ---
    private double dragStartX, dragStartY;
    /**
     * These stay empty until the first mouse press. dragPan treats a length mismatch as "no drag
     * started" and does nothing.
     */
    private double[] txAnchors = new double[0];
    private double[] tyAnchors = new double[0];

    public CompareView(List<File> files, ExecutorService pool) {
        this.stage = new Stage();
        stage.setTitle(Messages.t("compare.title", files.size()));

        HBox root = new HBox(4);
        root.setStyle("-fx-background-color: black;");
        root.setAlignment(Pos.CENTER);

        for (File f : files) {
            StackPane panel = new StackPane();
            panel.setStyle("-fx-background-color: #111;");
            // A zero minimum lets the HBox shrink panels below their image size, so N panels can
            // share the window width.
            panel.setMinSize(0, 0);
            HBox.setHgrow(panel, Priority.ALWAYS);
            // Equal-width distribution: each panel takes 1/N of the remaining width.
            panel.setPrefWidth(1.0 / files.size());

            // Per-cell clip — without it, panned/zoomed images overflow into neighbouring cells.
            Rectangle clip = new Rectangle();
            clip.widthProperty().bind(panel.widthProperty());
            clip.heightProperty().bind(panel.heightProperty());
            panel.setClip(clip);

            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            // The view is unmanaged, so the StackPane neither positions nor resizes it. Its size
            // comes only from the fit bindings below.
            iv.setManaged(false);
            iv.fitWidthProperty().bind(panel.widthProperty());
            // The image fits 24 less than the panel height, e.g. 776 in an 800-high panel.
            iv.fitHeightProperty().bind(panel.heightProperty().subtract(24));
            // Unmanaged, so centre it by hand in the space above the 24 px name strip.
            Runnable recenter = () -> {
                iv.setLayoutX((panel.getWidth() - iv.getLayoutBounds().getWidth()) / 2.0);
                iv.setLayoutY((panel.getHeight() - 24 - iv.getLayoutBounds().getHeight()) / 2.0);
            };
            panel.widthProperty().addListener((o, a, b) -> recenter.run());
            panel.heightProperty().addListener((o, a, b) -> recenter.run());
            iv.layoutBoundsProperty().addListener((o, a, b) -> recenter.run());

            Label nameLabel = new Label(f.getName());
            nameLabel.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em; -fx-padding: 2 6 2 6;"
                    + "-fx-background-color: rgba(0,0,0,0.6);");
            StackPane.setAlignment(nameLabel, Pos.BOTTOM_CENTER);

            panel.getChildren().addAll(iv, nameLabel);
            // idx is read before the add, so it is this panel's position in both views and panels
            // for every handler below.
            int idx = views.size();
            views.add(iv);
            panels.add(panel);
            root.getChildren().add(panel);

            panel.setOnScroll(e -> {
                // A plain vertical wheel tick zooms: no touches, no inertia and no horizontal
                // delta. Positive deltaY zooms in. Any other non-inertia scroll, such as two-axis
                // trackpad scrolling, pans instead.
                if (e.getTouchCount() == 0 && !e.isInertia() && e.getDeltaX() == 0.0) {
                    double f2 = e.getDeltaY() > 0 ? Z_STEP : 1.0 / Z_STEP;
                    zoomAt(idx, e.getX(), e.getY(), f2);
                    e.consume();
                } else if (e.isInertia()) {
                    // Inertia scroll events are swallowed rather than panned.
                    e.consume();
                } else {
                    panBy(idx, e.getDeltaX(), e.getDeltaY());
                    e.consume();
                }
            });
            panel.setOnZoom(e -> {
                // The gesture factor is passed through unchanged; zoomOne clamps the resulting
                // scale.
                zoomAt(idx, e.getX(), e.getY(), e.getZoomFactor());
                e.consume();
            });
            panel.setOnMousePressed(e -> beginPan(e, idx));
            panel.setOnMouseDragged(e -> dragPan(e, idx));

            // Loading runs on the pool. setImage goes back through Platform.runLater because scene
            // nodes may only be changed on the FX thread. A null result leaves the panel empty.
            pool.submit(() -> {
                javafx.scene.image.Image fx = ImageService.loadImage(f);
                if (fx != null) Platform.runLater(() -> iv.setImage(fx));
            });
        }

        BorderPane wrapper = new BorderPane();
        wrapper.setCenter(root);
        wrapper.setStyle("-fx-background-color: black;");
        hint = new Label();
        hint.setStyle("-fx-text-fill: #bbb; -fx-font-size: 0.85em; -fx-padding: 4 8 4 8;"
                + "-fx-background-color: rgba(0,0,0,0.55);");
        hint.setMaxWidth(Double.MAX_VALUE);
        hint.setAlignment(Pos.CENTER);
        updateHint();
        wrapper.setTop(hint);

        Scene scene = new Scene(wrapper, 1400, 800);
        // Keys are handled at scene level, so they act whichever panel was last clicked. EQUALS
        // and ADD are accepted alongside PLUS, and SUBTRACT alongside MINUS.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) stage.close();
            else if (ev.getCode() == KeyCode.DIGIT0) resetAll();
            else if (ev.getCode() == KeyCode.L) toggleLink();
            else if (ev.getCode() == KeyCode.PLUS || ev.getCode() == KeyCode.EQUALS
                    || ev.getCode() == KeyCode.ADD) zoomAll(Z_STEP);
            else if (ev.getCode() == KeyCode.MINUS || ev.getCode() == KeyCode.SUBTRACT) zoomAll(1.0 / Z_STEP);
        });
        stage.setScene(scene);
    }

    public void show() {
        // initOwner is only allowed before the stage is shown, hence the guard. The owner becomes
        // the first focused window other than this stage; if none is found, the stage has no
        // owner.
        if (stage.getOwner() == null && !stage.isShowing()) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.isFocused() && w != stage) {
                    stage.initOwner(w);
                    break;
                }
            }
        }
        stage.show();
        stage.requestFocus();
    }

    /**
     * This scales about the view's centre and keeps the existing translate while above 1.0. At 1.0
     * or below the translate is zeroed, so an unzoomed image always sits centred.
     */
    private void applyZoom(ImageView iv, double newScale) {
        double clamped = Math.max(Z_MIN, Math.min(Z_MAX, newScale));
        iv.setScaleX(clamped);
        iv.setScaleY(clamped);
        if (clamped <= 1.0) {
            iv.setTranslateX(0);
            iv.setTranslateY(0);
        }
    }

    /** Zoom around the cursor — keeps the image pixel under the cursor stationary.
     *  When {@link #linked} is true, the same cursor delta is applied to every panel
     *  so the cursor keeps pointing at the same scene position when comparing. */
    private void zoomAt(int idx, double cx, double cy, double factor) {
        // When linked, every panel is zoomed about the same panel-local cursor point, taken from
        // the panel that received the event.
        if (linked) {
            for (int i = 0; i < views.size(); i++) zoomOne(i, cx, cy, factor);
        } else if (idx < views.size()) {
            zoomOne(idx, cx, cy, factor);
        }
    }

    /** Compute the panned position so that the same image-pixel under the (cursorX, cursorY) on
     *  screen before the scale change is still under that point after applying {@code newScale}. */
    private void zoomOne(int idx, double cx, double cy, double factor) {
        ImageView iv = views.get(idx);
        double oldScale = iv.getScaleX();
        // The ratio uses the clamped scale, so at a limit it becomes 1 and the translate is left
        // unchanged. Example: old 19, factor 1.15 gives new 20, ratio about 1.053.
        double newScale = Math.max(Z_MIN, Math.min(Z_MAX, oldScale * factor));
        double ratio = newScale / oldScale;
        if (newScale <= 1.0) {
            iv.setTranslateX(0);
            iv.setTranslateY(0);
        } else {
            // px_new = (px_old − cx)·r + cx → tx_new = (cx − panelW/2)·(1 − r) + r·tx_old
            StackPane panel = panels.get(idx);
            // Scaling pivots on the node centre, so the cursor is measured from the view centre
            // (panel centre, above the 24 px name strip).
            // Example: panel 600 wide, cursor at 450, so pcx is 150. With ratio 2 and tx 0, tx
            // becomes -150: the pixel pushed from +150 to +300 is pulled back to +150.
            double pcx = cx - panel.getWidth() / 2.0;
            double pcy = cy - (panel.getHeight() - 24) / 2.0;
            iv.setTranslateX(pcx * (1 - ratio) + ratio * iv.getTranslateX());
            iv.setTranslateY(pcy * (1 - ratio) + ratio * iv.getTranslateY());
        }
        iv.setScaleX(newScale);
        iv.setScaleY(newScale);
    }

    /** Pan by the given wheel delta. When linked, applies to every zoomed panel. */
    private void panBy(int idx, double dx, double dy) {
        if (linked) {
            for (ImageView iv : views) {
                // When linked, each panel is checked on its own, and unzoomed ones stay centred
                // while the others move.
                if (iv.getScaleX() <= 1.0) continue;
                iv.setTranslateX(iv.getTranslateX() + dx);
                iv.setTranslateY(iv.getTranslateY() + dy);
            }
        } else if (idx < views.size()) {
            ImageView iv = views.get(idx);
            if (iv.getScaleX() <= 1.0) return;
            iv.setTranslateX(iv.getTranslateX() + dx);
            iv.setTranslateY(iv.getTranslateY() + dy);
        }
    }

    /** Multiply every panel's scale, even when not linked — keyboard "+"/"-" is a global command. */
    private void zoomAll(double factor) {
        // Keyboard zoom has no cursor, so it uses applyZoom and scales about each view's centre
        // without anchoring.
        for (ImageView iv : views) applyZoom(iv, iv.getScaleX() * factor);
    }

    private void resetAll() {
        for (ImageView iv : views) applyZoom(iv, 1.0);
    }

    private void beginPan(MouseEvent e, int idx) {
        // Scene coordinates keep the drag delta independent of the panel's own transforms. Every
        // view's translate is snapshotted so that each drag event sets an absolute position
        // (anchor plus total delta) instead of accumulating.
        dragStartX = e.getSceneX();
        dragStartY = e.getSceneY();
        txAnchors = new double[views.size()];
        tyAnchors = new double[views.size()];
        for (int i = 0; i < views.size(); i++) {
            txAnchors[i] = views.get(i).getTranslateX();
            tyAnchors[i] = views.get(i).getTranslateY();
        }
    }

    private void dragPan(MouseEvent e, int idx) {
        // No press has been recorded for the current set of views.
        if (txAnchors.length != views.size() || idx >= views.size()) return;
        ImageView target = views.get(idx);
        // Only the panel under the mouse is tested; when linked, that one check gates the whole
        // drag.
        if (target.getScaleX() <= 1.0) return; // hand tool only when zoomed in
        double dx = e.getSceneX() - dragStartX;
        double dy = e.getSceneY() - dragStartY;
        if (linked) {
            for (int i = 0; i < views.size(); i++) {
                views.get(i).setTranslateX(txAnchors[i] + dx);
                views.get(i).setTranslateY(tyAnchors[i] + dy);
            }
        } else {
            ImageView iv = views.get(idx);
            iv.setTranslateX(txAnchors[idx] + dx);
            iv.setTranslateY(tyAnchors[idx] + dy);
        }
    }

    private void toggleLink() {
        // Turning link off leaves every panel where it is.
        linked = !linked;
        // When turning link on, snap every panel to the first one's zoom/pan so they don't drift.
        if (linked && !views.isEmpty()) {
            // Panel 0 is the reference; every other panel copies its scale and translate exactly.
            ImageView ref = views.get(0);
            double s = ref.getScaleX();
            double tx = ref.getTranslateX();
            double ty = ref.getTranslateY();
            for (ImageView iv : views) {
                iv.setScaleX(s); iv.setScaleY(s);
                iv.setTranslateX(tx); iv.setTranslateY(ty);
            }
        }
        updateHint();
    }

    private void updateHint() {
        // The guard lets this run safely before the hint label exists.
        if (hint == null) return;
        String key = linked ? "compare.pan_linked" : "compare.pan_independent";
        hint.setText(Messages.t("compare.controls", Messages.t(key)));
    }

}
