package com.sytera.cullstack.service;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;

/**
 * Dependency-free "same scene" matcher.
 *
 * <p>Grey luminance blocks are described by normalised texture vectors at an 8-px stride. For each
 * block of one image the best agreeing block of the other (searched over a range of scales) votes
 * for their translation; rotation is ignored. The score is the largest number of votes for one
 * translation under any tested scale.</p>
 */
public final class SceneMatcher {
    /** Score separating same-scene from different-scene pairs. */
    public static final int SAME_SCENE_BLOCKS = 12;

    private SceneMatcher() {}

    private static final int SIZE = 176;       // analysis resolution (long edge)
    private static final int BLK = 10;         // texture-vector block size (w·h px)
    private static final int STRIDE = 8;       // step between blocks in px
    private static final double AGREE = 0.8;   // min cos-sim for two patches to correspond
    private static final double MIN_SD = 3.5;  // skip flat blocks (sky, walls: no distinguishing texture)
    private static final int BUCKET = 4;       // translation agreement bucket (reduces stride jitter)
    private static final double MIN_SCALE = 0.55, MAX_SCALE = 2.30, SCALE_STEP = 0.075; // scale range for b

    /** Same-scene score; symmetric, so the larger directional count is what stands. */
    public static int sameSceneScore(BufferedImage a, BufferedImage b) {
        if (a == null || b == null) return 0;
        // Votes are cast per block of the first image, so the two directions differ. Taking the
        // larger keeps the score symmetric.
        return Math.max(oneWay(a, b), oneWay(b, a));
    }

    /** Like {@link #sameSceneScore}, but only scales 0.85–1.15 are searched, for bursts of one framing. */
    public static int burstScore(BufferedImage a, BufferedImage b) {
        if (a == null || b == null) return 0;
        return Math.max(oneWay(a, b, 0.85, 1.15), oneWay(b, a, 0.85, 1.15));
    }

    /** One directional vote count over the full range of {@code b} scalings. */
    private static int oneWay(BufferedImage a, BufferedImage b) {
        return oneWay(a, b, MIN_SCALE, MAX_SCALE);
    }

    private static int oneWay(BufferedImage a, BufferedImage b,
                              double minScale, double maxScale) {
        // The first image is described once at 176 px. Only the second is resampled per scale.
        Blocks A = describe(grey(a, SIZE));
        // With no textured block in the first image the score is 0.
        if (A.n == 0) return 0;
        int best = 0;
        // The 1e-9 tolerance keeps the upper bound reachable despite float drift: burst scales are
        // 0.85, 0.925, 1.0, 1.075, 1.15. The full range stops at 2.275, since 2.35 exceeds 2.30.
        for (double s = minScale; s <= maxScale + 1e-9; s += SCALE_STEP) {
            // For example, scale 1.0 gives 176 px and 2.275 gives 400 px.
            int bDim = (int) Math.round(SIZE * s);
            Blocks B = describe(grey(b, bDim));
            if (B.n == 0) continue;
            int v = vote(A, B);
            if (v > best) best = v;
        }
        return best;
    }

    /** Votes for ONE {@code b} scale: for each a-block the best AGREEing b-block's translation, counted. */
    private static int vote(Blocks A, Blocks B) {
        Map<Long, Integer> cnt = new HashMap<>(); int best = 0;
        for (int i = 0; i < A.n; i++) {
                // Starting at AGREE means only a cosine above 0.8 counts. bj = -1 means this block
                // casts no vote.
                double bs = AGREE; int bj = -1;
                for (int j = 0; j < B.n; j++) {
                    double dot = 0; int ao = i * A.dim, bo = j * B.dim;
                    for (int k = 0; k < A.dim; k++) dot += A.desc[ao + k] * B.desc[bo + k];
                    if (dot > bs) { bs = dot; bj = j; }
                }
                if (bj < 0) continue;
                // floorDiv buckets negative offsets consistently: -3 goes to bucket -1 and +3 to
                // 0. Truncation would merge both into 0.
                long dx = Math.floorDiv(A.x[i] - B.x[bj], BUCKET), dy = Math.floorDiv(A.y[i] - B.y[bj], BUCKET);
                // dx fills the high 32 bits and dy the low 32. Masking dy stops its sign bits from
                // overwriting dx.
                int c = cnt.merge((dx << 32) ^ (dy & 0xffffffffL), 1, Integer::sum);
                if (c > best) best = c;
        }
        return best;
    }

    /** Per-image block descriptors (mean-removed, L2-normalised luminance patches), block-major. */
    private static final class Blocks { float[] desc; int[] x, y; int n, dim; }

    private static Blocks describe(float[][] g) {
        int H = g.length, W = g[0].length, dim = BLK * BLK;
        // At 176x132 this gives (132-10)/8+1 = 16 rows and (176-10)/8+1 = 21 columns, so 336
        // blocks.
        int cap = Math.max(1, ((H - BLK) / STRIDE + 1) * ((W - BLK) / STRIDE + 1));
        Blocks B = new Blocks(); B.dim = dim; B.desc = new float[cap * dim]; B.x = new int[cap]; B.y = new int[cap];
        float[] s = new float[dim];
        for (int by = 0; by + BLK <= H; by += STRIDE) for (int bx = 0; bx + BLK <= W; bx += STRIDE) {
            double mean = 0; int k = 0;
            for (int dy = 0; dy < BLK; dy++) for (int dx = 0; dx < BLK; dx++) { float v = g[by+dy][bx+dx]; s[k++] = v; mean += v; }
            float m = (float) (mean / dim); double ss = 0;
            for (k = 0; k < dim; k++) { s[k] -= m; ss += s[k] * s[k]; }
            // The threshold is the standard deviation in grey levels, 0 to 255.
            if (Math.sqrt(ss / dim) < MIN_SD) continue;        // flat block — not informative
            // ss is positive here because the deviation check above passed, so the division is
            // defined.
            float inv = (float) (1.0 / Math.sqrt(ss));
            if (B.n < cap) { System.arraycopy(scale(s, inv), 0, B.desc, B.n * dim, dim); B.x[B.n] = bx; B.y[B.n] = by; B.n++; }
        }
        return B;
    }

    private static float[] scale(float[] s, float inv) { float[] o = new float[s.length]; for (int k = 0; k < s.length; k++) o[k] = s[k] * inv; return o; }

    /** Luminance grid with long edge {@code longEdge}; the short edge is at least 10 px. */
    private static float[][] grey(BufferedImage src, int longEdge) {
        int w, h;
        // The short edge comes from integer division: 176*3000/4000 = 132. The floor of 10 keeps
        // at least one BLK row.
        if (src.getWidth() >= src.getHeight()) { w = longEdge; h = Math.max(BLK, longEdge * src.getHeight() / src.getWidth()); }
        else { h = longEdge; w = Math.max(BLK, longEdge * src.getWidth() / src.getHeight()); }
        BufferedImage c = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = c.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null); g.dispose();
        WritableRaster r = c.getRaster(); float[][] out = new float[h][w];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[y][x] = r.getSample(x, y, 0);
        return out;
    }

}
