/*
 * Judges blur in two ways and flags an image when either test fails: OpenCV's BRISQUE score on the
 * whole image, and a tiled Laplacian-variance sharpness. ensureInit copies the bundled BRISQUE
 * model and range files to temp files once. After that, each thread lazily builds its own
 * QualityBRISQUE from those paths, and releaseThread drops the calling thread's instance.
 * regionSharpness and maxLocalSharpness need no OpenCV and are also used by BestFrame. Failures
 * end in Result.UNAVAILABLE rather than an exception.
 */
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

/** OpenCV BRISQUE no-reference blur scorer (higher = blurrier). */
public final class BlurQualityService {

    private static final Logger log = LoggerFactory.getLogger(BlurQualityService.class);

    /**
     * A BRISQUE score at or above this value counts as blurry.
     */
    public static final double BRISQUE_THRESHOLD = 55.0;

    /**
     * A best tile variance below this counts as blurry. The image is cut into a 6x6 tile grid
     * after being scaled to at most 768 pixels on its longest side.
     */
    public static final double SHARPNESS_THRESHOLD = 180.0;
    private static final int SHARP_TILES = 6;
    private static final int SHARP_RESIZE = 768;

    /**
     * A NaN score marks an unavailable result; isValid checks only the score.
     */
    public record Result(boolean blurry, double score, double sharpness) {
        public static final Result UNAVAILABLE = new Result(false, Double.NaN, Double.NaN);

        public boolean isValid() {
            return !Double.isNaN(score);
        }
    }

    /**
     * The paths are volatile so that thread-local initialisers on other threads see the values
     * that ensureInit stored.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;
    private static volatile String modelPath;
    private static volatile String rangePath;

    /**
     * The initialiser reads modelPath and rangePath, so get() must not run before ensureInit has
     * set them.
     */
    private static final ThreadLocal<QualityBRISQUE> BRISQUE =
            ThreadLocal.withInitial(() -> QualityBRISQUE.create(modelPath, rangePath));

    private BlurQualityService() {}

    public static boolean isAvailable() {
        ensureInit();
        return available;
    }

    /**
     * initialized is set before any work, so a failed setup is never retried and available stays
     * false. Building the calling thread's instance is the availability test.
     */
    private static synchronized void ensureInit() {
        if (initialized)
            return;
        initialized = true;
        try {
            File model = extractResource("/quality/brisque_model_live.yml", "brisque_model", ".yml");
            File range = extractResource("/quality/brisque_range_live.yml", "brisque_range", ".yml");
            if (model == null || range == null) {
                available = false;
                return;
            }
            modelPath = model.getAbsolutePath();
            rangePath = range.getAbsolutePath();
            available = BRISQUE.get() != null;
        } catch (Throwable t) {
            log.warn("[blur] OpenCV BRISQUE unavailable: " + t);
            available = false;
        }
    }

    /**
     * Only the calling thread's instance is removed; its next score call builds a new one.
     */
    public static void releaseThread() {
        BRISQUE.remove();
    }

    /**
     * blurry is an OR of the two tests: a BRISQUE score of 40 with a sharpness of 150 is still
     * blurry, because 150 < 180. The Mat is released in finally, whether scoring succeeds or
     * fails.
     */
    public static Result score(BufferedImage image) {
        if (image == null)
            return Result.UNAVAILABLE;
        ensureInit();
        if (!available)
            return Result.UNAVAILABLE;

        Mat frame = null;
        try {
            frame = toMat(image);
            double brisque = BRISQUE.get().compute(frame).get(0);
            double sharpness = maxLocalSharpness(image);
            boolean blurry = brisque >= BRISQUE_THRESHOLD || sharpness < SHARPNESS_THRESHOLD;
            return new Result(blurry, brisque, sharpness);
        } catch (Throwable t) {
            log.warn("[blur] score failed: " + t.getMessage());
            return Result.UNAVAILABLE;
        } finally {
            if (frame != null)
                frame.release();
        }
    }

    /**
     * Images that are not already 3-byte BGR are redrawn into one. The raster bytes are then
     * copied straight into an h by w CV_8UC3 Mat.
     */
    private static Mat toMat(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage rgb = src.getType() == BufferedImage.TYPE_3BYTE_BGR
                ? src
                : new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        if (rgb != src) {
            Graphics g = rgb.getGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
        }
        byte[] bgr = ((DataBufferByte) rgb.getRaster().getDataBuffer()).getData();
        Mat mat = new Mat(h, w, opencv_core.CV_8UC3);
        mat.data().put(bgr);
        return mat;
    }

    /**
     * Trims 10% from each side of the box, clips the box to the image, converts it to gray and
     * returns the variance of the 4-neighbour Laplacian over interior pixels. A 100x100 box at the
     * origin becomes 10..90, which is 80x80 with 78x78 samples. A crop under 8 pixels on either
     * side gives NaN.
     */
    static double regionSharpness(BufferedImage image, int x, int y, int w, int h) {
        int x0 = Math.max(0, x + w / 10);
        int y0 = Math.max(0, y + h / 10);
        int x1 = Math.min(image.getWidth(), x + w - w / 10);
        int y1 = Math.min(image.getHeight(), y + h - h / 10);
        int cw = x1 - x0;
        int ch = y1 - y0;
        if (cw < 8 || ch < 8)
            return Double.NaN;
        BufferedImage gray = new BufferedImage(cw, ch, BufferedImage.TYPE_BYTE_GRAY);
        Graphics g = gray.getGraphics();
        g.drawImage(image, 0, 0, cw, ch, x0, y0, x1, y1, null);
        g.dispose();
        byte[] px = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        double sum = 0, sumSq = 0;
        int n = 0;
        for (int yy = 1; yy < ch - 1; yy++)
            for (int xx = 1; xx < cw - 1; xx++) {
                int c = px[yy * cw + xx] & 0xFF;
                int lap = (px[(yy - 1) * cw + xx] & 0xFF) + (px[(yy + 1) * cw + xx] & 0xFF)
                        + (px[yy * cw + xx - 1] & 0xFF) + (px[yy * cw + xx + 1] & 0xFF) - 4 * c;
                sum += lap;
                sumSq += (double) lap * lap;
                n++;
            }
        double mean = sum / n;
        return sumSq / n - mean * mean;
    }

    /**
     * The highest tile variance is returned, so one sharp region, such as the subject, is enough.
     * A 6000x4000 image scales by 0.128 to 768x512, giving tiles of 128x85. Each side is kept at
     * least 24 pixels, so very small images are scaled up.
     */
    static double maxLocalSharpness(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w < 2 || h < 2)
            return Double.MAX_VALUE;
        double scale = Math.min(1.0, (double) SHARP_RESIZE / Math.max(w, h));
        int sw = Math.max(SHARP_TILES * 4, (int) Math.round(w * scale));
        int sh = Math.max(SHARP_TILES * 4, (int) Math.round(h * scale));
        BufferedImage gray = new BufferedImage(sw, sh, BufferedImage.TYPE_BYTE_GRAY);
        Graphics g = gray.getGraphics();
        g.drawImage(image, 0, 0, sw, sh, null);
        g.dispose();
        byte[] px = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        int cw = sw / SHARP_TILES;
        int ch = sh / SHARP_TILES;
        double best = -1;
        for (int ty = 0; ty < SHARP_TILES; ty++)
            for (int tx = 0; tx < SHARP_TILES; tx++) {
                int x0 = tx * cw, y0 = ty * ch;
                // The last tile in each row and column also takes the pixels left over from
                // integer division (512 - 425 = 87 rows).
                int x1 = (tx == SHARP_TILES - 1) ? sw : x0 + cw;
                int y1 = (ty == SHARP_TILES - 1) ? sh : y0 + ch;
                double sum = 0, sumSq = 0;
                long n = 0;
                // Skipping the tile's border rows and columns keeps every neighbour index inside
                // the image.
                for (int yy = y0 + 1; yy < y1 - 1; yy++) {
                    int row = yy * sw;
                    for (int xx = x0 + 1; xx < x1 - 1; xx++) {
                        int lap = -4 * (px[row + xx] & 0xFF)
                                + (px[row + xx - 1] & 0xFF) + (px[row + xx + 1] & 0xFF)
                                + (px[row - sw + xx] & 0xFF) + (px[row + sw + xx] & 0xFF);
                        sum += lap;
                        sumSq += (double) lap * lap;
                        n++;
                    }
                }
                // Tiles with too few interior samples are skipped. If every tile is skipped, the
                // result is MAX_VALUE: blur cannot be proven, so the image is never flagged.
                if (n < 50)
                    continue;
                double mean = sum / n;
                double variance = sumSq / n - mean * mean;
                if (variance > best)
                    best = variance;
            }
        return best < 0 ? Double.MAX_VALUE : best;
    }

    /**
     * QualityBRISQUE.create takes file paths, so each resource is copied to a temp file that is
     * deleted when the JVM exits. A missing resource or an I/O error is logged and returns null.
     */
    private static File extractResource(String name, String prefix, String suffix) {
        try (InputStream in = BlurQualityService.class.getResourceAsStream(name)) {
            if (in == null) {
                log.error("[blur] missing bundled resource: " + name);
                return null;
            }
            File f = File.createTempFile(prefix, suffix);
            f.deleteOnExit();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return f;
        } catch (Exception e) {
            log.error("[blur] resource extract failed (" + name + "): " + e);
            return null;
        }
    }
}
