package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perceptual hashing for near-duplicate detection.
 *
 * <p>The hash is a 64-bit <b>difference hash (dHash)</b>: the thumbnail is
 * reduced to a 9x8 luminance grid and each of the 64 bits records whether
 * a cell is brighter than its right-hand neighbour. Similar photos produce
 * nearly identical bit patterns, so the <b>hamming distance</b> between their
 * hashes works as a cheap similarity score.
 *
 * <p>It re-uses the shared thumbnail pipeline ({@link ImageService#decodeThumbnailBuffered}).
 */
public final class PerceptualHash {

    private static final Logger log = LoggerFactory.getLogger(PerceptualHash.class);

    private PerceptualHash() {}

    /**
     * Compute the dHash for one image file. Decodes the thumbnail then hashes
     * it. Returns null if no thumbnail could be decoded or decoding failed.
     */
    public static Long dHash(File file) {
        // Broad Throwable — a failure on one exotic image should make that
        // one photo uncomparable, never abort the caller.
        try {
            BufferedImage buf = ImageService.decodeThumbnailBuffered(file);
            if (buf == null) { log.debug("[phash] no thumbnail for " + file.getName()); return null; }
            return dHash(buf);
        } catch (Throwable t) {
            log.debug("[phash] " + file.getName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Compute the dHash of an already-decoded image.
     *
     * <p>Pure Java, using {@link BufferedImage} only. Every source pixel is
     * binned into one of the 72 grid cells and each cell's value is the mean
     * luminance of its pixels; cells that receive no pixel count as 0.
     */
    public static Long dHash(BufferedImage thumb) {
        if (thumb == null) return null;
        try {
            final int srcW = thumb.getWidth();
            final int srcH = thumb.getHeight();
            // 9 columns x 8 rows = 72 luminance cells; we compare each one
            // against the cell to its right to emit 64 bits.
            final double[] cellSum = new double[9 * 8];
            final long[] cellCnt = new long[9 * 8];

            int[] rowPixels = new int[srcW];
            int[] colIdxCache = new int[srcW];
            for (int x = 0; x < srcW; x++) {
                // Maps x in [0, srcW) to columns 0..8. With srcW = 90, x 0..9 gives column 0 and x
                // 80..89 gives column 8.
                colIdxCache[x] = Math.min(8, (x * 9) / srcW);
            }

            for (int y = 0; y < srcH; y++) {
                // Row binning is constant within one row, so compute it once
                // per row instead of per pixel.
                int rowIdx = Math.min(7, (y * 8) / srcH);
                // getRGB returns default-ARGB pixels; the alpha byte is never read.
                thumb.getRGB(0, y, srcW, 1, rowPixels, 0, srcW);
                for (int x = 0; x < srcW; x++) {
                    int px = rowPixels[x];
                    int r = (px >> 16) & 0xFF;
                    int g = (px >>  8) & 0xFF;
                    int b =  px        & 0xFF;
                    // Rec.601 luma weights scaled by 1000; the scale doesn't
                    // affect the brightness comparisons.
                    int idx = rowIdx * 9 + colIdxCache[x];
                    // One pixel contributes at most 255 * 1000 = 255,000, so the int product
                    // cannot overflow.
                    cellSum[idx] += (double) (r * 299 + g * 587 + b * 114);
                    cellCnt[idx] += 1;
                }
            }

            // Mean luminance per cell.
            double[] cell = new double[9 * 8];
            for (int i = 0; i < cell.length; i++) {
                // Cells stay empty only when the image is narrower than 9 or shorter than 8
                // pixels. Those cells read as 0, darker than any populated cell.
                cell[i] = cellCnt[i] == 0 ? 0.0 : cellSum[i] / cellCnt[i];
            }

            // 8 rows x 8 column-pairs = 64 bits.
            long hash = 0L;
            // Row 0, column 0 sets the most significant bit. Changing this order changes every
            // hash, so values computed with different orders are not comparable.
            int bit = 63;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    double left  = cell[row * 9 + col];
                    double right = cell[row * 9 + col + 1];
                    // The comparison is strict: equal neighbours give 0, so a uniform image hashes
                    // to 0.
                    if (left > right) hash |= (1L << bit);
                    bit--;
                }
            }
            return hash;
        } catch (Throwable t) {
            log.warn("[phash] dHash failed: " + t);
            return null;
        }
    }
}
