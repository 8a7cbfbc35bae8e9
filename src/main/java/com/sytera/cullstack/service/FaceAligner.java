package com.sytera.cullstack.service;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Least-squares similarity-transform align of 5 facial landmarks
 *  to a canonical 5-point template in a 112x112 output space. */
public final class FaceAligner {

    /** Canonical 5-point template (112x112). */
    private static final float[][] DST = {
        { 38.2946f, 51.6963f },
        { 73.5318f, 51.5014f },
        { 56.0252f, 71.7366f },
        { 41.5493f, 92.3655f },
        { 70.7299f, 92.2041f }
    };

    public static final int OUT_SIZE = 112;

    private FaceAligner() {}

    /** True if the landmarks float[] carries a real 5-point set. */
    public static boolean hasLandmarks(float[] lm) {
        // An all-zero landmark set is treated as absent. Only the first 10 values, the five x,y
        // pairs, are checked.
        if (lm == null || lm.length < 10) return false;
        float sum = 0;
        for (int i = 0; i < 10; i++) sum += Math.abs(lm[i]);
        return sum > 1e-3f;
    }

    public static BufferedImage align(BufferedImage src, float[] lm) {
        if (src == null || !hasLandmarks(lm)) return null;
        // Landmarks are interleaved (x0,y0,x1,y1,...)
        float[][] s = new float[5][2];
        // Landmark i must be the same facial point as template row i, so the row order of DST
        // fixes the expected landmark order.
        for (int i = 0; i < 5; i++) { s[i][0] = lm[2*i]; s[i][1] = lm[2*i+1]; }
        double[] t = similarityTransform(s, DST);
        if (t == null) return null;
        // AffineTransform takes m00, m10, m01, m11, m02, m12, so b lands in m10 and -b in m01.
        // This gives x' = a*x − b*y + tx and y' = b*x + a*y + ty.
        AffineTransform at = new AffineTransform(t[0], t[1], -t[1], t[0], t[2], t[3]);
        // Output pixels the transformed source does not cover stay black.
        BufferedImage out = new BufferedImage(OUT_SIZE, OUT_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        try { g.drawImage(src, at, null); }
        catch (Throwable t2) { g.dispose(); return null; }
        g.dispose();
        return out;
    }

    /** Similarity transform as {@code {a, b, tx, ty}}:
     *  {@code x' = a*x - b*y + tx, y' = b*x + a*y + ty}.
     *  Returns null if the point sets are degenerate. */
    private static double[] similarityTransform(float[][] src, float[][] dst) {
        int n = src.length;
        // Solve A * [a, b, tx, ty] = d in least squares.
        // Each point pair expands to two equations:
        //   x'_i = a*x_i - b*y_i + tx
        //   y'_i = b*x_i + a*y_i + ty
        double[][] ata = new double[4][4];
        double[] atb = new double[4];
        // Five pairs give 10 equations for 4 unknowns. AᵀA and Aᵀb are accumulated directly
        // instead of building A.
        for (int i = 0; i < n; i++) {
            double sx = src[i][0], sy = src[i][1];
            double dx = dst[i][0], dy = dst[i][1];
            double[][] rows = {
                { sx, -sy, 1, 0 },
                { sy,  sx, 0, 1 }
            };
            double[] bb = { dx, dy };
            for (int k = 0; k < 2; k++) {
                double[] r = rows[k];
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 4; b++) ata[a][b] += r[a] * r[b];
                    atb[a] += r[a] * bb[k];
                }
            }
        }
        // Solve the 4x4 normal equations by Gauss-Jordan.
        double[] x = solve4(ata, atb);
        if (x == null) return null;
        return new double[] { x[0], x[1], x[2], x[3] };  // [a, b, tx, ty]
    }

    private static double[] solve4(double[][] A, double[] b) {
        int n = 4;
        double[][] m = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(A[i], 0, m[i], 0, n);
            m[i][n] = b[i];
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++)
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            if (Math.abs(m[pivot][col]) < 1e-12) return null;
            double[] tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp;
            // Every other row is cleared in this column, so m ends up diagonal and each unknown
            // needs one division.
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                double f = m[r][col] / m[col][col];
                for (int c = col; c <= n; c++) m[r][c] -= f * m[col][c];
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = m[i][n] / m[i][i];
        return x;
    }
}
