package com.sytera.cullstack.service;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_quality.QualityBRISQUE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image-quality gate backed by OpenCV's {@code quality} module.
 *
 * <p>Two signals, OR'd:</p>
 * <ul>
 *   <li><b>Global BRISQUE</b> ({@code QualityBRISQUE}) -- global &gt;= 55 -&gt; blurry.</li>
 *   <li><b>Local gradient</b> ({@link #maxLocalSharpness}) -- the best Laplacian variance over a
 *       tile grid; var &lt; 180 -&gt; blurry.</li>
 * </ul>
 */
public final class BlurQualityService {

    /**
     * The flag is set before the attempt, so a failed load is never retried and every later call
     * sees available=false.
     */
    private static final Logger log = LoggerFactory.getLogger(BlurQualityService.class);

    public static final double BRISQUE_THRESHOLD = 55.0;
    public static final double SHARPNESS_THRESHOLD = 180.0;
    private static final int SHARP_TILES = 6;
    private static final int SHARP_RESIZE = 768;

    public record Result(boolean blurry, double score, double sharpness) {
        /**
         * blurry=false means a failure never flags an image; the NaN scores are what isValid()
         * checks.
         */
        public static final Result UNAVAILABLE = new Result(false, Double.NaN, Double.NaN);
        /** True when scores are real (a valid reading happened). */
        public boolean isValid() { return !Double.isNaN(score); }
    }

    private static volatile boolean initialized;
    private static volatile boolean available;
    private static volatile QualityBRISQUE brisque;

    private BlurQualityService() {}

    public static boolean isAvailable() {
        ensureInit();
        return available;
    }

    private static synchronized void ensureInit() {
        if (initialized) return;
        // Marked done before loading, so a failed load is not retried on later calls.
        initialized = true;
        try {
            // OpenCV reads the model and range specs from files, so copy the bundled resources out.
            File model = extractResource("/quality/brisque_model_live.yml", "brisque_model", ".yml");
            File range = extractResource("/quality/brisque_range_live.yml", "brisque_range", ".yml");
            if (model == null || range == null) { available = false; return; }
            brisque = QualityBRISQUE.create(model.getAbsolutePath(), range.getAbsolutePath());
            available = (brisque != null);
        } catch (Throwable t) {
            // Catch Throwable: a missing/incompatible native lib fails with UnsatisfiedLinkError,
            // which is NOT an Exception. With available=false, score() returns UNAVAILABLE.
            log.warn("[blur] OpenCV BRISQUE unavailable: " + t);
            available = false;
        }
    }

    /**
     * Score one image on both signals. Returns {@link Result#UNAVAILABLE} (not blurry) when the gate
     * is off or nothing could be computed.
     */
    public static Result score(BufferedImage img) {
        if (img == null) return Result.UNAVAILABLE;
        ensureInit();
        if (!available) return Result.UNAVAILABLE;
        Mat mat = null;
        try {
            mat = toMat(img);
            // compute returns a Scalar; element 0 holds the score for this image. Higher BRISQUE
            // means worse quality.
            double g = brisque.compute(mat).get(0L);
            double v = maxLocalSharpness(img);
            // Either signal alone flags the image, e.g. a BRISQUE score of 40 with a tile variance
            // of 150 is still blurry.
            boolean blurry = g >= BRISQUE_THRESHOLD || v < SHARPNESS_THRESHOLD;
            return new Result(blurry, g, v);
        } catch (Throwable t) {
            log.warn("[blur] score failed: " + t.getMessage());
            return Result.UNAVAILABLE;
        } finally {
            // The Mat wraps native memory the GC can't see; release promptly across a batch.
            if (mat != null) mat.release();
        }
    }

    // --- internals --------------------------------------------------------

    /** Pack the image into an 8-bit 3-channel Mat via Java's TYPE_3BYTE_BGR layout, which matches
     *  OpenCV's BGR channel order. */
    private static Mat toMat(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage bgr = img.getType() == BufferedImage.TYPE_3BYTE_BGR ? img
                : new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        if (bgr != img) {
            Graphics g = bgr.getGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        byte[] px = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        Mat m = new Mat(h, w, opencv_core.CV_8UC3);
        m.data().put(px); // row-major interleaved BGR -> exactly the Mat's memory layout
        return m;
    }

    /**
     * Variance of the 4-neighbour Laplacian inside a region, inset by 10% on each side.
     * Returns NaN when the inset region is smaller than 8x8.
     */
    static double regionSharpness(BufferedImage img, int x, int y, int w, int h) {
        // The region is shrunk by a tenth of its size on each side and clamped to the image, e.g.
        // w=100 at x=0 gives columns 10..90, cw=80.
        int ix = Math.max(0, x + w / 10), iy = Math.max(0, y + h / 10);
        int r = Math.min(img.getWidth(), x + w - w / 10), b = Math.min(img.getHeight(), y + h - h / 10);
        int cw = r - ix, ch = b - iy;
        if (cw < 8 || ch < 8) return Double.NaN;
        BufferedImage gary = new BufferedImage(cw, ch, BufferedImage.TYPE_BYTE_GRAY);
        Graphics g = gary.getGraphics();
        // Source and destination rectangles are the same size, so this is an unscaled copy that
        // also converts to grey.
        g.drawImage(img, 0, 0, cw, ch, ix, iy, r, b, null);
        g.dispose();
        byte[] a = ((DataBufferByte) gary.getRaster().getDataBuffer()).getData();
        double s = 0, s2 = 0;
        int n = 0;
        // Border pixels lack four neighbours and are skipped. With cw,ch >= 8 there are at least
        // 6x6=36 samples, so n is never 0.
        for (int yy = 1; yy < ch - 1; yy++) {
            for (int xx = 1; xx < cw - 1; xx++) {
                int c = a[yy * cw + xx] & 0xFF;
                int lap = (a[(yy - 1) * cw + xx] & 0xFF) + (a[(yy + 1) * cw + xx] & 0xFF)
                        + (a[yy * cw + xx - 1] & 0xFF) + (a[yy * cw + xx + 1] & 0xFF) - 4 * c;
                s += lap;
                s2 += (double) lap * lap;
                n++;
            }
        }
        double m = s / n;
        // Variance as E[lap^2] - mean^2.
        return s2 / n - m * m;
    }

    /**
     * Best sharpness any region of the image can show: the image is resized once (long edge at most
     * {@link #SHARP_RESIZE}), cut into a {@link #SHARP_TILES} grid, and the MAX tile-variance of the
     * 4-neighbour Laplacian is the image's score -- "is there at least one crisp region here".
     */
    static double maxLocalSharpness(BufferedImage img) {
        int w0 = img.getWidth(), h0 = img.getHeight();
        // MAX_VALUE is never below SHARPNESS_THRESHOLD, so the sharpness signal cannot flag a
        // degenerate image.
        if (w0 < 2 || h0 < 2) return Double.MAX_VALUE; // degenerate -> cannot prove blur, never flag
        // Images are only shrunk, never enlarged, e.g. 4000x3000 gives scale 0.192 and 768x576.
        double scale = Math.min(1.0, (double) SHARP_RESIZE / Math.max(w0, h0));
        // A floor of 24 px per edge keeps each of the 6 tiles at least 4 px wide.
        int w = Math.max(24, (int) Math.round(w0 * scale)), h = Math.max(24, (int) Math.round(h0 * scale));
        BufferedImage gary = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics gd = gary.getGraphics();
        gd.drawImage(img, 0, 0, w, h, null);
        gd.dispose();
        byte[] a = ((DataBufferByte) gary.getRaster().getDataBuffer()).getData();
        int tw = w / SHARP_TILES, th = h / SHARP_TILES;
        double best = -1;
        for (int ty = 0; ty < SHARP_TILES; ty++) {
            for (int tx = 0; tx < SHARP_TILES; tx++) {
                int x0 = tx * tw, y0 = ty * th;
                // The last row and column of tiles absorb the remainder of w/6 and h/6, so no
                // pixels are dropped.
                int x1 = tx == SHARP_TILES - 1 ? w : x0 + tw;
                int y1 = ty == SHARP_TILES - 1 ? h : y0 + th;
                double s = 0, s2 = 0;
                long n = 0;
                // Skipping each tile's outer ring keeps row - w and row + w inside the buffer.
                for (int yy = y0 + 1; yy < y1 - 1; yy++) {
                    int row = yy * w;
                    for (int xx = x0 + 1; xx < x1 - 1; xx++) {
                        int lap = -4 * (a[row + xx] & 0xFF)
                                + (a[row + xx - 1] & 0xFF) + (a[row + xx + 1] & 0xFF)
                                + (a[row - w + xx] & 0xFF) + (a[row + w + xx] & 0xFF);
                        s += lap;
                        s2 += (double) lap * lap;
                        n++;
                    }
                }
                // A tile needs about 9x9 pixels to reach 50 samples. When the resized image is
                // small (e.g. 30x30 gives 5x5 tiles and 9 samples each), every tile is skipped,
                // and MAX_VALUE is returned so the image is never flagged.
                if (n < 50) continue; // tile too small to score
                double m = s / n;
                double v = s2 / n - m * m;
                if (v > best) best = v;
            }
        }
        return best < 0 ? Double.MAX_VALUE : best; // no tile scored -> cannot prove blur
    }

    /**
     * Returns null when the resource is missing or the copy fails. ensureInit treats null as
     * unavailable.
     */
    private static File extractResource(String resource, String prefix, String suffix) {
        try (InputStream in = BlurQualityService.class.getResourceAsStream(resource)) {
            if (in == null) { log.error("[blur] missing bundled resource: " + resource); return null; }
            File f = File.createTempFile(prefix, suffix);
            // The temp file is removed when the JVM exits.
            f.deleteOnExit();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return f;
        } catch (Exception e) {
            log.error("[blur] resource extract failed (" + resource + "): " + e);
            return null;
        }
    }
}
