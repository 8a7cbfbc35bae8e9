/*
 * Opens a separate window that shows the given image files side by side for comparison, each in
 * its own clipped panel with the file name along the bottom. Up to four files sit in one row; five
 * or more are split over two rows and decoded at reduced size. Images are decoded on the caller's
 * pool and handed to their views on the FX thread. Zoom and pan are done by changing each view's
 * scale and translate. In linked mode a gesture in one panel moves every panel; the views and
 * panels lists share the same index, which each panel's handlers capture.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class CompareView {

    /**
     * Zoom is clamped to 0.2x..20x; one wheel notch multiplies or divides the scale by 1.15, so
     * five notches in from 1x reach about 2.01x.
     */
    private static final double Z_MIN = 0.2;
    private static final double Z_MAX = 20.0;
    private static final double Z_STEP = 1.15;
    public static final int MAX = 8;
    /**
     * Up to this many files use one row at full resolution; from five files on there are two rows
     * and bounded decodes.
     */
    private static final int ONE_ROW = 4;
    /** Longest edge for bounded decodes in the two-row layout. */
    private static final double BOUNDED_EDGE = 4096;

    private final Stage stage = new Stage();
    /**
     * Starts linked, so a zoom or pan in one panel is applied to all of them until L is pressed.
     */
    private boolean linked = true;
    /**
     * Scene position where the last drag began, plus each view's translate at that moment; the
     * arrays are replaced on every press and are empty before the first one.
     */
    private double dragSx, dragSy;
    private double[] txAnchors = new double[0], tyAnchors = new double[0];
    /**
     * Parallel lists: index i in both refers to the same file, and that index is also the grid
     * slot.
     */
    private final List<ImageView> views = new ArrayList<>();
    private final List<StackPane> panels = new ArrayList<>();
    /**
     * Stays null until the constructor builds it, which is why updateHint checks for null.
     */
    private Label hint;

    /** Images load in parallel on the given pool; the view opens in its own window. */
    public CompareView(List<File> files, ExecutorService pool) {
        stage.setTitle(Messages.t("compare.title", files.size()));

        int n = files.size();
        // Examples: 3 files give 1 row by 3 columns; 5 files give 2 rows by 3 columns, leaving the
        // last cell empty.
        int rows = n <= ONE_ROW ? 1 : 2, cols = (n + rows - 1) / rows;
        GridPane grid = new GridPane();
        grid.setHgap(4);
        grid.setVgap(4);
        grid.setStyle("-fx-background-color: black;");
        grid.setAlignment(Pos.CENTER);
        for (int c = 0; c < cols; c++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            grid.getColumnConstraints().add(cc);
        }
        for (int r = 0; r < rows; r++) {
            RowConstraints rr = new RowConstraints();
            rr.setPercentHeight(100.0 / rows);
            grid.getRowConstraints().add(rr);
        }

        // With more than one row of images, decode them bounded to limit memory;
        // a single row loads full resolution.
        final boolean bounded = n > ONE_ROW;
        for (File f : files) {
            StackPane panel = new StackPane();
            panel.setStyle("-fx-background-color: #111;");
            // A zero minimum lets the grid shrink panels below the image's size, and the unbounded
            // maximum lets them fill their cells.
            panel.setMinSize(0, 0);
            panel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            // The clip follows the panel's size, so a zoomed image cannot draw over its
            // neighbours.
            Rectangle clip = new Rectangle();
            clip.widthProperty().bind(panel.widthProperty());
            clip.heightProperty().bind(panel.heightProperty());
            panel.setClip(clip);

            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            // Unmanaged so the StackPane neither positions nor resizes it; recenter places it
            // instead.
            iv.setManaged(false);
            // Fit to the panel, leaving room for the name strip; zoom is applied as scale on top.
            iv.fitWidthProperty().bind(panel.widthProperty());
            // 24 px is held back for the name strip; a 600 px tall panel gives a 576 px fit
            // height.
            iv.fitHeightProperty().bind(panel.heightProperty().subtract(24));
            // The view is unmanaged, so centre it manually in the space above the name strip.
            Runnable recenter = () -> {
                Bounds b = iv.getLayoutBounds();
                // Example: panel 400 wide and image bounds 300 wide give layoutX 50. Layout bounds
                // ignore scale and translate, so zooming never moves this centre.
                iv.setLayoutX((panel.getWidth() - b.getWidth()) / 2.0);
                iv.setLayoutY((panel.getHeight() - 24 - b.getHeight()) / 2.0);
            };
            panel.widthProperty().addListener((o, a, b) -> recenter.run());
            panel.heightProperty().addListener((o, a, b) -> recenter.run());
            // Layout bounds change when the image arrives or the fit size changes, so re-centre
            // then too.
            iv.layoutBoundsProperty().addListener((o, a, b) -> recenter.run());

            Label name = new Label(f.getName());
            name.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
            name.setStyle("-fx-text-fill: #ccc; -fx-font-size: 0.85em; -fx-padding: 2 6 2 6;"
                    + "-fx-background-color: rgba(0,0,0,0.6);");
            StackPane.setAlignment(name, Pos.BOTTOM_CENTER);

            panel.getChildren().addAll(iv, name);
            final int idx = views.size();
            views.add(iv);
            panels.add(panel);
            // Row-major placement: with 3 columns, index 4 goes to column 1, row 1.
            grid.add(panel, idx % cols, idx / cols);

            // A plain mouse wheel zooms about the pointer, touchpad scrolling pans,
            // pinch zooms; inertia events are swallowed. Events are consumed so they
            // don't propagate further.
            panel.setOnScroll(e -> {
                // Treated as a mouse wheel only when there are no touches, no inertia and no
                // horizontal delta; a positive vertical delta zooms in.
                boolean wheel = e.getTouchCount() == 0 && !e.isInertia() && e.getDeltaX() == 0;
                if (wheel) {
                    zoomAt(idx, e.getX(), e.getY(), e.getDeltaY() > 0 ? Z_STEP : 1 / Z_STEP);
                    e.consume();
                } else if (!e.isInertia()) {
                    panBy(idx, e.getDeltaX(), e.getDeltaY());
                    e.consume();
                } else {
                    e.consume();
                }
            });
            panel.setOnZoom(e -> {
                // The gesture's factor is relative to the previous zoom event, so it is multiplied
                // onto the current scale.
                zoomAt(idx, e.getX(), e.getY(), e.getZoomFactor());
                e.consume();
            });
            panel.setOnMousePressed(e -> beginPan(e, idx));
            panel.setOnMouseDragged(e -> dragPan(e, idx));

            // Runs on a pool thread; the view is only touched through runLater. When both decodes
            // return null the panel stays empty.
            pool.submit(() -> {
                Image img = bounded ? ImageService.loadImageBoundedUpright(f, BOUNDED_EDGE, BOUNDED_EDGE) : null;
                // Full decode when not bounded or when the bounded decode failed.
                Image loaded = img != null ? img : ImageService.loadImage(f);
                if (loaded != null) {
                    Platform.runLater(() -> iv.setImage(loaded));
                }
            });
        }

        BorderPane root = new BorderPane();
        root.setCenter(grid);
        root.setStyle("-fx-background-color: black;");
        hint = new Label();
        hint.setStyle("-fx-text-fill: #bbb; -fx-font-size: 0.85em; -fx-padding: 4 8 4 8;"
                + "-fx-background-color: rgba(0,0,0,0.55);");
        hint.setMaxWidth(Double.MAX_VALUE);
        hint.setAlignment(Pos.CENTER);
        updateHint();
        root.setTop(hint);

        Scene scene = new Scene(root, 1400, 800);
        PanicBlank.install(scene, null);
        // Esc closes, 0 resets every panel, L toggles linking, plus or equals zooms all in and
        // minus zooms all out.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (e.getCode() == KeyCode.DIGIT0) {
                resetAll();
            } else if (e.getCode() == KeyCode.L) {
                toggleLink();
            } else if (e.getCode() == KeyCode.PLUS || e.getCode() == KeyCode.EQUALS || e.getCode() == KeyCode.ADD) {
                zoomAll(Z_STEP);
            } else if (e.getCode() == KeyCode.MINUS || e.getCode() == KeyCode.SUBTRACT) {
                zoomAll(1 / Z_STEP);
            }
        });
        stage.setScene(scene);
    }

    /** Show the window; on first show it is owned by the currently focused window, if any. */
    public void show() {
        // Looks for an owner only while the stage has none and is not showing; it takes the first
        // showing, focused window other than itself, or stays unowned.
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

    /** Set {@code iv}'s scale to {@code s}, clamped to Z_MIN..Z_MAX; at 1x or below the
     *  pan is reset so the image is centred. */
    private void applyZoom(ImageView iv, double s) {
        s = Math.max(Z_MIN, Math.min(Z_MAX, s));
        iv.setScaleX(s);
        iv.setScaleY(s);
        // At 1x or below the pan is cleared, so a zoomed-out image always sits centred.
        if (s <= 1) {
            iv.setTranslateX(0);
            iv.setTranslateY(0);
        }
    }

    /** Zoom by {@code factor} about {@code (x, y)} in panel coordinates; all panels when
     *  linked, otherwise only the target one. */
    private void zoomAt(int targetIdx, double x, double y, double factor) {
        if (linked) {
            for (int i = 0; i < views.size(); i++) {
                zoomOne(i, x, y, factor);
            }
        } else if (targetIdx < views.size()) {
            zoomOne(targetIdx, x, y, factor);
        }
    }

    private void zoomOne(int i, double x, double y, double factor) {
        ImageView iv = views.get(i);
        double old = iv.getScaleX();
        double s = Math.max(Z_MIN, Math.min(Z_MAX, old * factor));
        // The factor actually applied after clamping: from 18x a 1.15 step would give 20.7x, is
        // clamped to 20x, so eff is about 1.11.
        double eff = s / old;
        if (s <= 1) {
            iv.setTranslateX(0);
            iv.setTranslateY(0);
        } else {
            StackPane p = panels.get(i);
            // The view's centre, where recenter puts it: above the 24 px name strip.
            double cx = p.getWidth() / 2.0, cy = (p.getHeight() - 24) / 2.0;
            // Keeps the point under the pointer fixed, since scaling pivots on the view's centre
            // (cx, cy). Example: cx 200, x 300, translate 0, eff 2 gives translate -100; that
            // point's offset from the centre doubles to 200 and is shifted back by 100.
            iv.setTranslateX((x - cx) * (1 - eff) + eff * iv.getTranslateX());
            iv.setTranslateY((y - cy) * (1 - eff) + eff * iv.getTranslateY());
        }
        iv.setScaleX(s);
        iv.setScaleY(s);
    }

    private void panBy(int targetIdx, double dx, double dy) {
        if (linked) {
            for (ImageView iv : views) {
                // Panels at 1x or below are skipped so they stay centred; the zoomed ones still
                // move together.
                if (iv.getScaleX() <= 1) {
                    continue;
                }
                iv.setTranslateX(iv.getTranslateX() + dx);
                iv.setTranslateY(iv.getTranslateY() + dy);
            }
        } else if (targetIdx < views.size()) {
            ImageView iv = views.get(targetIdx);
            if (iv.getScaleX() <= 1) {
                return;
            }
            iv.setTranslateX(iv.getTranslateX() + dx);
            iv.setTranslateY(iv.getTranslateY() + dy);
        }
    }

    /**
     * Applies to every panel whether or not they are linked; only the scale changes, so above 1x
     * each view keeps its current translate.
     */
    private void zoomAll(double factor) {
        for (ImageView iv : views) {
            applyZoom(iv, iv.getScaleX() * factor);
        }
    }

    private void resetAll() {
        for (ImageView iv : views) {
            // Going back to 1x also clears each pan.
            applyZoom(iv, 1.0);
        }
    }

    // Drag
    private void beginPan(MouseEvent e, int idx) {
        dragSx = e.getSceneX();
        dragSy = e.getSceneY();
        int cnt = views.size();
        txAnchors = new double[cnt];
        tyAnchors = new double[cnt];
        for (int i = 0; i < cnt; i++) {
            txAnchors[i] = views.get(i).getTranslateX();
            tyAnchors[i] = views.get(i).getTranslateY();
        }
    }

    private void dragPan(MouseEvent e, int idx) {
        // Returns when no press has recorded anchors for the current number of views.
        if (txAnchors.length != views.size() || idx >= views.size()) {
            return;
        }
        // A drag starting in a panel at 1x or below does nothing, in either mode.
        if (views.get(idx).getScaleX() <= 1) {
            return;
        }
        // The offset from the press point is added to the saved anchors, so each drag event sets
        // an absolute position rather than adding to the last one.
        double dx = e.getSceneX() - dragSx;
        double dy = e.getSceneY() - dragSy;
        if (linked) {
            for (int i = 0; i < views.size(); i++) {
                views.get(i).setTranslateX(txAnchors[i] + dx);
                views.get(i).setTranslateY(tyAnchors[i] + dy);
            }
        } else {
            views.get(idx).setTranslateX(txAnchors[idx] + dx);
            views.get(idx).setTranslateY(tyAnchors[idx] + dy);
        }
    }

    private void toggleLink() {
        linked = !linked;
        // When linking is turned on, every panel takes the first panel's zoom and pan so they
        // start out aligned.
        if (linked && !views.isEmpty()) {
            ImageView ref = views.get(0);
            double s = ref.getScaleX(), tx = ref.getTranslateX(), ty = ref.getTranslateY();
            for (ImageView iv : views) {
                iv.setScaleX(s);
                iv.setScaleY(s);
                iv.setTranslateX(tx);
                iv.setTranslateY(ty);
            }
        }
        updateHint();
    }

    private void updateHint() {
        if (hint == null) {
            return;
        }
        // The controls hint embeds whichever pan-mode text is current.
        String what = linked ? Messages.t("compare.pan_linked") : Messages.t("compare.pan_independent");
        hint.setText(Messages.t("compare.controls", what));
    }
}
