package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;

/**
 * A cheap exposure test for whole photos. It samples a grid of about
 * {@link #TARGET_SAMPLES} pixels, builds a max-channel histogram and a luma
 * histogram, and judges a frame too bright when a large share of the samples has a
 * blown luma, and too dark when 98% of the samples stay below a low max-channel level.
 */
public final class ExposureCheck {

    /** Max-channel level below which the 98th percentile counts as too dark. */
    static final int DARK_BELOW = 70;

    /** Share of blown pixels at or above which a frame is judged too bright. */
    static final double BLOWN_SHARE = 0.15;

    /** Luma at or above which a pixel counts as blown. */
    static final int BLOWN_LEVEL = 250;

    /** Target number of sampled pixels. */
    private static final int TARGET_SAMPLES = 250_000;

    private ExposureCheck() {}

    /** Exposure verdict for one image. */
    public enum Verdict { OK, TOO_DARK, TOO_BRIGHT }

    /**
     * Classifies a decoded {@code image}.
     */
    public static Verdict check(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // For example, 6000×4000 = 24M px; 24M / 250,000 = 96; √96 ≈ 9.8, which rounds to 10. That
        // samples every 10th row and column, about 240,000 pixels. Images under about 250,000 px
        // use step 1.
        int step = (int) Math.max(1, Math.round(Math.sqrt((double) w * h / TARGET_SAMPLES)));
        int[] maxHist = new int[256];
        int[] lumaHist = new int[256];
        int[] row = new int[w];
        long total = 0;
        for (int y = 0; y < h; y += step) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x += step) {
                int argb = row[x];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                int maxCh = Math.max(r, Math.max(g, b));
                maxHist[maxCh]++;
                // BT.709 luma, rounded, in 0-255.
                lumaHist[(2126 * r + 7152 * g + 722 * b + 5000) / 10000]++;
                total++;
            }
        }
        return judge(maxHist, lumaHist, total);
    }

    /** The verdict for the given histograms over {@code total} samples. */
    static Verdict judge(int[] maxHist, int[] lumaHist, long total) {
        // A zero-width or zero-height image gives no samples and counts as OK.
        if (total == 0) return Verdict.OK;

        // Blown highlights.
        long blown = 0;
        for (int l = BLOWN_LEVEL; l < 256; l++) blown += lumaHist[l];
        // Brightness is tested first, so a frame with blown highlights is never reported TOO_DARK.
        if (blown >= total * BLOWN_SHARE) {
            return Verdict.TOO_BRIGHT;
        }

        // Percentile test: the 98th percentile of the max channel.
        long cum = 0;
        // For example, 240,000 samples gives a target of 235,200. The first level whose running
        // count reaches it is the 98th percentile.
        long target = (long) Math.ceil(total * 0.98);
        for (int l = 0; l < 256; l++) {
            cum += maxHist[l];
            if (cum >= target) {
                return l < DARK_BELOW ? Verdict.TOO_DARK : Verdict.OK;
            }
        }
        // Reached only if the max-channel counts add up to less than total.
        return Verdict.OK;
    }
}
