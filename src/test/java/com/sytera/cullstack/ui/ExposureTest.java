package com.sytera.cullstack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class ExposureTest {

    private static int argb(int r, int g, int b) {
        // Alpha is forced to 0xFF so every test pixel is opaque. Channels must be 0–255, or they
        // spill into the next channel's bits.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** A source whose pixel at (x, y) is given by {@code pixel}. */
    private static Exposure.RowSource photo(int width, BiFunction<Integer, Integer, Integer> pixel) {
        return (y, row) -> {
            for (int x = 0; x < width; x++) {
                row[x] = pixel.apply(x, y);
            }
        };
    }

    @Test
    void aFlatGreyPhotoLandsInOneLevel() {
        Exposure.Bins bins = Exposure.count(100, 50, photo(100, (x, y) -> argb(128, 128, 128)));
        assertEquals(50 * 100L, bins.total());
        assertEquals(5000, bins.r()[128]);
        assertEquals(5000, bins.g()[128]);
        assertEquals(5000, bins.b()[128]);
        assertEquals(5000, bins.luma()[128]);
        assertFalse(bins.clipsHigh(bins.r()));
        assertFalse(bins.clipsLow(bins.r()));
    }

    @Test
    void brightnessWeighsGreenMostAndBlueLeast() {
        // The same number on every channel is not the same brightness: green
        // carries most of it, blue the least.
        Exposure.Bins pureGreen = Exposure.count(10, 10, photo(10, (x, y) -> argb(0, 255, 0)));
        Exposure.Bins pureBlue = Exposure.count(10, 10, photo(10, (x, y) -> argb(0, 0, 255)));
        // 0.7152 × 255 = 182.4 and 0.0722 × 255 = 18.4, so all 100 pixels land in luma level 182
        // for pure green and 18 for pure blue.
        assertEquals(100, pureGreen.luma()[182], "0.7152 × 255");
        assertEquals(100, pureBlue.luma()[18], "0.0722 × 255");
    }

    @Test
    void aBigPhotoIsSampledNotReadWhole() {
        int[] rows = {0};
        Exposure.Bins bins = Exposure.count(6000, 4000, (y, row) -> {
            rows[0]++;
            Arrays.fill(row, argb(10, 20, 30));
        });
        // 6000 × 4000 is 24 million pixels. The count must stay near a quarter million, and fewer
        // than 1000 of the 4000 rows may be fetched.
        assertTrue(bins.total() > 200_000 && bins.total() < 320_000,
            "about a quarter-million samples: " + bins.total());
        assertTrue(rows[0] < 1000, "rows read: " + rows[0]);
    }

    @Test
    void clippingNeedsMoreThanAFewGlints() {
        // A hundred white pixels in a hundred thousand are glints, not
        // something worth flagging on the frame.
        Exposure.Bins glint = Exposure.count(1000, 100, photo(1000,
            (x, y) -> y == 0 && x < 100 ? argb(255, 255, 255) : argb(120, 120, 120)));
        // 100 white pixels out of 100,000 is 0.1%, below whatever share clipsHigh requires.
        assertFalse(glint.clipsHigh(glint.r()));

        // Five full rows are 5000 of 100,000 pixels, or 5%, and only red is at 255. Green and blue
        // stay at 60 and must not be flagged.
        Exposure.Bins blown = Exposure.count(1000, 100, photo(1000,
            (x, y) -> y < 5 ? argb(255, 60, 60) : argb(120, 120, 120)));
        assertTrue(blown.clipsHigh(blown.r()));
        assertFalse(blown.clipsHigh(blown.g()));
        assertFalse(blown.clipsHigh(blown.b()));
    }

    @Test
    void anUnclippedPhotoNeedsNoMarks() {
        assertNull(Exposure.mask(50, 50, 1,
            photo(50, (x, y) -> argb(30 + x, 100, 200 - y))));
    }

    @Test
    void blownHighlightsAreRedAndOnlyTrueBlackIsBlue() {
        // One truly black pixel and one that is only dark: only the first
        // gets a mark.
        int[] mask = Exposure.mask(4, 1, 1, photo(4, (x, y) ->
            x == 0 ? argb(255, 10, 10)
                : x == 1 ? argb(0, 0, 0)
                : x == 2 ? argb(0, 0, 90)
                : argb(128, 128, 128)));
        // A clipped highlight is marked 0xE6FF2A2A and true black 0xE62A6BFF. A pixel with no mark
        // stays 0, even one as dark as (0, 0, 90).
        assertEquals(0xE6FF2A2A, mask[0]);
        assertEquals(0xE62A6BFF, mask[1]);
        assertEquals(0, mask[2]);
        assertEquals(0, mask[3]);
    }

    @Test
    void aSmallBlownSpotSurvivesTheReduction() {
        // A sparkle is a few pixels of thousands; the reduced mask must still
        // mark the block it falls in, at an even width and at an odd one.
        for (int width : new int[]{6000, 6001}) {
            int height = 4000;
            int step = Exposure.stepFor(width, height);
            assertEquals(4, step, "at most 1600 wide");

            int[] mask = Exposure.mask(width, height, step, photo(width,
                (x, y) -> x >= 2001 && x <= 2002 && y >= 1001 && y <= 1002
                    ? argb(255, 255, 255) : argb(90, 90, 90)));

            int cols = (width + step - 1) / step;
            // With step 4, the spot at x 2001–2002, y 1001–1002 falls wholly in block column 500,
            // row 250. At width 6001 there are (6001 + 3) / 4 = 1501 columns.
            assertEquals(0xE6FF2A2A, mask[(1001 / step) * cols + 2001 / step], "w=" + width);
            // Exactly one block is marked, so the spot does not bleed into its neighbours.
            assertEquals(1, Arrays.stream(mask).filter(c -> c != 0).count(), "w=" + width);
        }
    }

    @Test
    void theLastColumnOfAnOddWidthIsCovered() {
        // 6001 is not a multiple of the step: the final column of blocks is
        // only part of a block, and it still has to be marked.
        int width = 6001, height = 8, step = Exposure.stepFor(width, height);
        int[] mask = Exposure.mask(width, height, step, photo(width,
            (x, y) -> x >= width - 2 ? argb(255, 255, 255) : argb(90, 90, 90)));
        int cols = (width + step - 1) / step;
        assertEquals(0xE6FF2A2A, mask[cols - 1], "the partial block at the right edge");
    }

    @Test
    void transparentPixelsAreNotBlack() {
        // Filling with 0 gives alpha 0 as well as black, so nothing is marked and mask returns
        // null.
        assertNull(Exposure.mask(3, 1, 1, (y, out) -> Arrays.fill(out, 0)));
    }
}
