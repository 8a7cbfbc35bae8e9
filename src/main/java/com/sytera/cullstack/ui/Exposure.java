package com.sytera.cullstack.ui;

/**
 * Pure exposure analysis: histogram binning and clipping detection.
 * The caller supplies how to read one row, so the code is independent of the
 * image type.
 */
final class Exposure {

    /** Share of counted pixels that must sit in the outermost bins to count as clipping. */
    static final double CLIP_SHARE = 0.003;
    /**
     * The sampling grid aims for about this many pixels whatever the image size.
     */
    private static final int TARGET_SAMPLES = 250000;
    private static final int MAX_SIDE = 1600;

    private Exposure() {}

    /** Reads one row of {@code w} ARGB-packed pixels, left to right. */
    interface RowSource {
        void read(int y, int[] row);
    }

    /** Per-channel histograms (256 bins) plus luma and the number of pixels counted. */
    record Bins(int[] r, int[] g, int[] b, int[] luma, long total) {

        /** True when more than {@link #CLIP_SHARE} of the counted pixels sit in the top two bins. */
        boolean clipsHigh(int[] bins) {
            // Strictly more than the share, so an empty count (total 0) never reports clipping.
            // With 240000 samples the top two bins must hold more than 720.
            return bins[255] + bins[254] > total * CLIP_SHARE;
        }

        /** True when more than {@link #CLIP_SHARE} of the counted pixels sit in the bottom two bins. */
        boolean clipsLow(int[] bins) {
            return bins[0] + bins[1] > total * CLIP_SHARE;
        }
    }

    /**
     * Bins a sparse grid of roughly {@code TARGET_SAMPLES} pixels — a uniform
     * step so channel histograms stay comparable. Clipping detection uses the
     * same bins, so it covers the sampled area only.
     */
    static Bins count(int w, int h, RowSource src) {
        int[] rh = new int[256], gh = new int[256], bh = new int[256], lh = new int[256];
        // step = round(sqrt(w*h / TARGET_SAMPLES)), never below 1. A 6000x4000 image gives
        // sqrt(96) ≈ 9.8, so step 10 and about 600x400 = 240000 samples. The long product keeps
        // w*h from overflowing int.
        int step = (int) Math.max(1L, Math.round(Math.sqrt((long) w * h / (double) TARGET_SAMPLES)));
        int[] row = new int[w];
        // Counts only the pixels actually sampled, which is what the clip shares are measured
        // against.
        long[] totals = {0};
        for (int y = 0; y < h; y += step) {
            src.read(y, row);
            for (int x = 0; x < w; x += step) {
                int argb = row[x];
                int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
                // The luma weights below sum to 10000, so white gives (2550000+5000)/10000 = 255
                // and the index stays within 0..255.
                rh[r]++; gh[gg]++; bh[b]++;
                // Rec.709 luma, rounded to the nearest bin
                lh[(2126 * r + 7152 * gg + 722 * b + 5000) / 10000]++;
                totals[0]++;
            }
        }
        return new Bins(rh, gh, bh, lh, totals[0]);
    }

    /* ---- over-exposure mask ---- */

    /** Channel thresholds for blown highlights and crushed shadows. */
    static final int HIGH = 254, LOW = 1;
    static final int BLOWN = 0xE6FF2A2A, CRUSHED = 0xE62A6BFF; // red / blue at 90% opacity

    /**
     * Builds the warning overlay from one pass: {@code mask[y*mw+x]} is
     * {@link #BLOWN}, {@link #CRUSHED}, or 0; at sampling step {@code step},
     * {@code mw = (w+step-1)/step}. Pixels are sampled every {@code step/2}
     * (at least 1) in both directions; blown wins over crushed within a cell.
     * Returns {@code null} when nothing clipped.
     */
    static int[] mask(int w, int h, int step, RowSource src) {
        int mw = (w + step - 1) / step, mh = (h + step - 1) / step;
        // Transparent pixels read as r=g=b=0 (crushed), so they are skipped below.
        int[] mask = new int[mw * mh];
        int[] row = new int[w];
        boolean any = false;
        // Half-cell sampling gives each cell about four probes. Step 1 or 2 reads every pixel.
        int subStep = Math.max(1, step / 2);
        for (int y = 0; y < h; y += subStep) {
            src.read(y, row);
            int my = (y / step) * mw;
            for (int x = 0; x < w; x += subStep) {
                int argb = row[x];
                // Alpha below 128 is treated as transparent and ignored.
                if ((argb >>> 24) < 128) continue;
                int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
                int i = my + x / step;
                // Blown may replace an earlier crushed mark, but crushed never replaces blown.
                if (r >= HIGH || gg >= HIGH || b >= HIGH) { mask[i] = BLOWN; any = true; }
                else if (r <= LOW && gg <= LOW && b <= LOW && mask[i] == 0) { mask[i] = CRUSHED; any = true; }
            }
        }
        // Null rather than an all-zero array, so callers can skip drawing.
        return any ? mask : null;
    }

    /** Step for the warning map: keeps its longer side at most {@code MAX_SIDE} cells. */
    static int stepFor(int w, int h) {
        // Rounds up: max(w,h) / 1600. 6000 px gives step 4 and a 1500-cell side. 1600 px or less
        // gives step 1.
        return Math.max(1, (Math.max(w, h) + MAX_SIDE - 1) / MAX_SIDE);
    }
}
