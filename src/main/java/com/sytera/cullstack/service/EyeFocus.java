package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * An eye-focus check for a single photo. It takes the largest face and, in order:
 * declines to judge when there is no face ({@code NO_FACE}); declines when the face is too
 * unsure or too small for its landmarks to be believed ({@code TOO_SMALL}); reports closed
 * eyes ({@code EYES_CLOSED}); and otherwise judges the sharper of the two eye patches
 * ({@code SHARP} or {@code SOFT}), or declines when neither patch can be read.
 */
public final class EyeFocus {

    private EyeFocus() {}

    /** The verdict on one frame. */
    public enum Result { NO_FACE, TOO_SMALL, EYES_CLOSED, SHARP, SOFT }

    /**
     * Same as {@link EyeCheck#available()}.
     */
    public static boolean available() {
        return EyeCheck.available();
    }

    /** {@link #check(BufferedImage, List)} detecting the faces here. */
    public static Result check(BufferedImage frame) {
        return check(frame, FaceDetector.detect(frame));
    }

    /**
     * Judges a frame whose faces the caller has already detected, so the face model does not run again.
     */
    public static Result check(BufferedImage frame, List<FaceDetector.Face> faces) {
        if (faces.isEmpty()) return Result.NO_FACE;
        // The main face is the largest one.
        FaceDetector.Face face = faces.get(0);
        for (FaceDetector.Face q : faces) {
            // Areas are compared as long to avoid int overflow. Ties keep the earlier face.
            if ((long) q.w() * q.h() > (long) face.w() * face.h()) face = q;
        }
        // Too unsure a face, or eyes too close together to read.
        if (face.confidence() < MIN_FACE_CONFIDENCE || spacing(face) < MIN_EYE_SPACING) {
            return Result.TOO_SMALL;
        }
        // A closed eye is reported before sharpness is looked at.
        List<EyeStateDetector.EyeState> states = EyeStateDetector.detect(frame, List.of(face));
        // Only the chosen face is passed, so element 0 is its state. An empty list goes on to the
        // sharpness test.
        if (!states.isEmpty() && states.get(0).anyClosed()) return Result.EYES_CLOSED;
        double sharply = sharpness(frame, face);
        // NaN means neither eye patch could be read.
        if (Double.isNaN(sharply)) return Result.TOO_SMALL;
        return sharply < SOFT_BELOW ? Result.SOFT : Result.SHARP;
    }

    static final double MIN_EYE_SPACING = 60; // px between the eyes; below this there is nothing to read
    static final double SOFT_BELOW = 0.45; // sharpness below which the eyes count as soft

    /**
     * Faces detected with less confidence than this are not judged.
     */
    static final float MIN_FACE_CONFIDENCE = 0.72f;

    /** Distance between the two eye landmarks. */
    static double spacing(FaceDetector.Face f) {
        float[] k = f.landmarks();
        // k[0],k[1] and k[2],k[3] are the two eye points, matching how sharpness reads them.
        return Math.hypot(k[2] - k[0], k[3] - k[1]);
    }

    static final int WORK_WIDTH = 64; // the widest grid a patch is averaged down to

    /**
     * Sharpness of the patches around the two eyes: the better of the two, or NaN if
     * neither can be read.
     */
    static double sharpness(BufferedImage frame, FaceDetector.Face face) {
        float[] k = face.landmarks();
        // For example, a spacing of 100 px gives radius 30, so each patch is 60×42 px.
        double radius = 0.3 * spacing(face); // half-width of the patch centred on each eye
        double best = Double.NaN;
        for (int eye = 0; eye < 2; eye++) {
            double s = patchSharpness(frame, k[2 * eye], k[2 * eye + 1], radius, radius * 0.7);
            if (!Double.isNaN(s) && (Double.isNaN(best) || s > best)) best = s;
        }
        return best;
    }

    /**
     * Sharpness of the patch centred on (cx,cy) with half-sizes halfW/halfH: the patch is
     * averaged down to a grid at most {@link #WORK_WIDTH} cells wide, and the standard
     * deviation of its Laplacian is divided by that of the grid itself. NaN if the patch
     * leaves the frame, is smaller than 8 px, or is too flat to read.
     */
    static double patchSharpness(BufferedImage frame, double cx, double cy,
                                 double halfW, double halfH) {
        int x0 = (int) (cx - halfW);
        int y0 = (int) (cy - halfH);
        int x1 = (int) (cx + halfW);
        int y1 = (int) (cy + halfH);
        // x1 and y1 are exclusive ends, so a patch may reach exactly the frame's width or height.
        if (x0 < 0 || y0 < 0 || x1 > frame.getWidth() || y1 > frame.getHeight()) return Double.NaN;
        int w = x1 - x0;
        int h = y1 - y0;
        if (w < 8 || h < 8) return Double.NaN;
        int gw = Math.min(WORK_WIDTH, w);
        // For example, a 200×140 patch gives gw 64 and gh = round(140 × 64 / 200) = 45. A 60×42
        // patch keeps 60×42 cells.
        int gh = Math.max(8, (int) Math.round(h * (double) gw / w)); // keeps the patch's aspect ratio
        double[] sum = new double[gw * gh];
        int[] count = new int[gw * gh];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            frame.getRGB(x0, y0 + y, w, 1, row, 0, w);
            // Rows map proportionally onto grid rows. The long product avoids overflow, and min
            // keeps the index below gh.
            int gy = Math.min(gh - 1, (int) ((long) y * gh / h));
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int gx = Math.min(gw - 1, (int) ((long) x * gw / w));
                sum[gy * gw + gx] += (2126 * ((c >> 16) & 255) + 7152 * ((c >> 8) & 255) + 722 * (c & 255)) / 10000.0;
                count[gy * gw + gx]++;
            }
        }
        double[] g   = new double[gw * gh];
        double mean = 0;
        for (int i = 0; i < g.length; i++) {
            g[i] = count[i] == 0 ? 0 : sum[i] / count[i];
            mean += g[i];
        }
        mean /= g.length;
        double variance = 0;
        for (double v : g) variance += (v - mean) * (v - mean);
        double localSigma = Math.sqrt(variance / g.length);
        // The threshold is 3 luma levels. It also keeps the divisor below well away from zero.
        if (localSigma < 3) return Double.NaN; // too flat to carry an edge worth reading
        double sum2 = 0, sumSq = 0;
        int inner = 0;
        for (int y = 1; y < gh - 1; y++) {
            for (int x = 1; x < gw - 1; x++) {
                int k = y * gw + x;
                // A 4-neighbour Laplacian, taken over interior cells only, so every neighbour
                // index stays in the grid.
                double lap = g[k - gw] + g[k + gw] + g[k - 1] + g[k + 1] - 4 * g[k];
                sum2   += lap;
                sumSq += lap * lap;
                inner++;
            }
        }
        if (inner == 0) return Double.NaN;
        double mean2 = sum2 / inner;
        // Dividing by the grid's own deviation makes the score contrast-independent: doubling
        // every grid value doubles both deviations. max(0, …) absorbs tiny negative variances from
        // rounding.
        double sharply = Math.sqrt(Math.max(0, sumSq / inner - mean2 * mean2)) / localSigma;
        return sharply;
    }
}
