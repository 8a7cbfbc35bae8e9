/*
 * Tallies an image's red, green, blue and luma values into 256-step bins on a background worker
 * and draws them on a canvas inset by the region's padding. show hands each image to the worker,
 * whose callback stores the bins, redraws, and passes the same bins to an optional follower view
 * so it can draw them without counting. draw clears the canvas, then draws either overlaid area
 * curves or a three-band parade, depending on separate. It reruns after a resize, a mode change or
 * new bins, and corner triangles flag clipping at either end of the range.
 */
package com.sytera.cullstack.ui;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * The RGB + luma histogram overlay: additive R/G/B area curves over a gray
 * luma curve, with clipping markers in the corners. A worker tallies the
 * image; the view draws the result. Purely visual — mouse-transparent.
 */
final class HistogramView extends Region {
    private final Canvas canvas = new Canvas();
    private Exposure.Bins bins;

    /**
     * Follower views share the owner's bins instead of counting their own.
     */
    private HistogramView follower;

    /**
     * Per-channel parade when split is on; overlaid area curves otherwise.
     */
    private boolean separate;

    private final LatestImageWorker<Exposure.Bins> worker = new LatestImageWorker<>("cull-histogram", HistogramView::count,
            (image, result) -> {
                bins = result;
                draw();
                // Reads follower once into a local so the null check and the call use the same
                // reference.
                HistogramView f = follower;
                if (f != null) {
                    f.setBins(result);
                }
            });

    HistogramView() {
        getChildren().add(canvas);
        getStyleClass().add("cull-histogram");
        setStyle("-fx-background-color: #161616; -fx-background-radius: 6; -fx-padding: 6;");
        setMouseTransparent(true);
    }

    @Override
    protected void layoutChildren() {
        double left = snappedLeftInset();
        double top = snappedTopInset();
        double w = Math.max(0, getWidth() - left - snappedRightInset());
        double h = Math.max(0, getHeight() - top - snappedBottomInset());
        canvas.relocate(left, top);
        // Redraws only on a real size change, because every curve coordinate is scaled to the
        // canvas size.
        if (canvas.getWidth() != w || canvas.getHeight() != h) {
            canvas.setWidth(w);
            canvas.setHeight(h);
            draw();
        }
    }

    /** Recompute and draw for the given (preview) image; null clears the graph. */
    void show(Image image) {
        // Clears this view and its follower directly rather than going through the worker.
        if (image == null) {
            worker.cancel();
            setBins(null);
            if (follower != null) {
                follower.setBins(null);
            }
            return;
        }
        worker.submit(image);
    }

    void dispose() {
        worker.dispose();
    }

    /** Link a follower that reuses this view's bins (the split's secondary panel). */
    void follow(HistogramView other) {
        // Hands over the current bins at once so the follower isn't blank until the next result;
        // passing null unlinks it.
        follower = other;
        if (other != null) {
            other.setBins(bins);
        }
    }

    void setBins(Exposure.Bins b) {
        bins = b;
        draw();
    }

    /** Tally the image's pixels row by row; null when it can't be read. */
    private static Exposure.Bins count(Image image) {
        PixelReader reader = image.getPixelReader();
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        // Width and height are truncated from doubles, so an image under one pixel wide counts as
        // empty.
        if (reader == null || w <= 0 || h <= 0 || image.isError()) {
            return null;
        }
        var format = PixelFormat.getIntArgbInstance();
        // Exposure.count supplies a row index and an int buffer; getPixels fills it with that
        // row's w pixels as packed ARGB, offset 0 and stride w.
        return Exposure.count(w, h, (y, row) -> reader.getPixels(0, y, w, 1, format, row, 0, w));
    }

    void setSeparate(boolean separate) {
        // Skips the redraw when the mode is unchanged.
        if (this.separate == separate) {
            return;
        }
        this.separate = separate;
        draw();
    }

    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        // Blend mode is global to the graphics context, so it is reset before clearing to keep the
        // clear and later fills from blending additively.
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        g.clearRect(0, 0, w, h);
        if (bins == null || w < 20 || h < 10) {
            return;
        }
        double pad = 7;
        // For example, w = 200 gives gw = 186, so bin 0 sits at x = 7 and bin 255 at x = 193.
        double gw = w - 2 * pad;
        if (separate) {
            drawSeparate(g, w, h, pad, gw);
        } else {
            drawOverlaid(g, w, h, pad, gw);
        }
    }

    /** Overlaid area curves. */
    private void drawOverlaid(GraphicsContext g, double w, double h, double pad, double gw) {
        // One shared scale for all four curves keeps their heights comparable.
        int max = Math.max(peak(bins.luma()), Math.max(peak(bins.r()), Math.max(peak(bins.g()), peak(bins.b()))));
        fill(g, bins.luma(), max, pad, gw, 0, h, Color.gray(0.55, 0.45));
        // Additive blending makes overlaps add: red and green overlap toward yellow, all three
        // toward white.
        g.setGlobalBlendMode(BlendMode.ADD);
        fill(g, bins.r(), max, pad, gw, 0, h, Color.rgb(230, 40, 40, 0.75));
        fill(g, bins.g(), max, pad, gw, 0, h, Color.rgb(40, 200, 40, 0.75));
        fill(g, bins.b(), max, pad, gw, 0, h, Color.rgb(50, 90, 255, 0.75));
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        marker(g, 0, 0, pad, bins.clipsLow(bins.r()), bins.clipsLow(bins.g()), bins.clipsLow(bins.b()), false);
        marker(g, w - pad, 0, pad, bins.clipsHigh(bins.r()), bins.clipsHigh(bins.g()), bins.clipsHigh(bins.b()), true);
    }

    /**
     * Parade: three stacked single-channel bands, each scaled to its OWN peak.
     */
    private void drawSeparate(GraphicsContext g, double w, double h, double pad, double gw) {
        double gap = 3;
        // For example, h = 100 gives bandH = 31.33, so bands start at y = 0, 34.33 and 68.67.
        double bandH = (h - 2 * gap) / 3;
        int[][] chans = {bins.r(), bins.g(), bins.b()};
        Color[] cols = {Color.rgb(230, 50, 50), Color.rgb(50, 200, 50), Color.rgb(60, 110, 255)};
        for (int c = 0; c < 3; c++) {
            double y0 = c * (bandH + gap);
            g.setFill(Color.gray(1, 0.04));
            g.fillRect(pad, y0, gw, bandH);
            fill(g, chans[c], peak(chans[c]), pad, gw, y0, bandH, cols[c]);
            // Caps the marker at 60% of the band height so it fits in short bands.
            double mk = Math.min(pad, bandH * 0.6);
            // Each band can light only its own channel's component, so a clipped red band shows a
            // red marker.
            marker(g, 0, y0, mk, c == 0 && bins.clipsLow(chans[c]), c == 1 && bins.clipsLow(chans[c]),
                    c == 2 && bins.clipsLow(chans[c]), false);
            marker(g, w - mk, y0, mk, c == 0 && bins.clipsHigh(chans[c]), c == 1 && bins.clipsHigh(chans[c]),
                    c == 2 && bins.clipsHigh(chans[c]), true);
        }
    }

    /** Interior max so the pinned endpoint spikes don't crush the curves. */
    private static int peak(int[] b) {
        // Starting at 1 keeps fill from dividing by zero when the interior bins are all empty;
        // bins 0, 1, 254 and 255 never set the peak.
        int max = 1;
        for (int i = 2; i < 254; i++) {
            max = Math.max(max, b[i]);
        }
        return max;
    }

    private static void fill(GraphicsContext g, int[] b, int max, double x0, double pw, double y0, double h, Color c) {
        g.setFill(c);
        g.beginPath();
        // Starting and ending on the baseline makes the filled shape close along the bottom edge.
        g.moveTo(x0, y0 + h);
        for (int i = 0; i < 256; i++) {
            double x = x0 + pw * i / 255;
            // Clamped to 1 because the endpoint bins left out of peak can exceed max; with max =
            // 500, b[i] = 250 and h = 60, y = y0 + 30.
            double y = y0 + h - h * Math.min(1.0, (double) b[i] / max);
            g.lineTo(x, y);
        }
        g.lineTo(x0 + pw, y0 + h);
        g.closePath();
        g.fill();
    }

    /** A small triangle in a corner, lit in the colour of the clipping channels. */
    private static void marker(GraphicsContext g, double x, double y, double s,
                               boolean r, boolean gg, boolean b, boolean rightSide) {
        // Gray when nothing clips; otherwise each clipping channel is at 255 and the rest at 60,
        // so red plus blue gives (255, 60, 255).
        Color col = (!r && !gg && !b)
                ? Color.gray(0.35, 0.8)
                : Color.rgb(r ? 255 : 60, gg ? 255 : 60, b ? 255 : 60);
        g.setFill(col);
        // The right-angle corner sits at the top-right for the right marker and at the top-left
        // for the left one.
        if (rightSide) {
            g.fillPolygon(new double[]{x, x + s, x + s}, new double[]{y, y, y + s}, 3);
        } else {
            g.fillPolygon(new double[]{x, x + s, x}, new double[]{y, y, y + s}, 3);
        }
    }
}
