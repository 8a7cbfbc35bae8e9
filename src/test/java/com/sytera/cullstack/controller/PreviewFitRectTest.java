/*
 * Pins the numbers that previewFitRect(paneWidth, paneHeight, imageWidth, imageHeight, degrees)
 * returns as [x, y, width, height, scale], or null when either size is zero. Quarter turns fit the
 * image's swapped sides, while 0 and 180 degrees fit it as it is.
 */
package com.sytera.cullstack.controller;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The preview pane fits the image with its rotation applied: a quarter turn
 * swaps the image's sides, a half turn keeps them, and the result stays inside
 * the pane.
 */
class PreviewFitRectTest {

    private static final double EPS = 1e-9;

    /**
     * The scale is 400/4656 ≈ 0.0859, the height is 3492 × 0.0859 = 300, and y is (600 − 300)/2 =
     * 150.
     */
    @Test
    void unrotatedLandscapeFitsTheWidthAndIsCentred() {
        // [x, y, width, height, scale]
        Assertions.assertArrayEquals(
                new double[]{0.0, 150.0, 400.0, 300.0, 0.0859106529209622},
                MainController.previewFitRect(400, 600, 4656, 3492, 0), EPS);
    }

    @Test
    void quarterTurnSwapsTheSides() {
        // Angles of -90 and 450 also count as quarter turns; the sides become 3492 × 4656, so the
        // scale is 400/3492.
        for (double deg : new double[]{90, 270, -90, 450}) {
            double[] f = MainController.previewFitRect(400, 600, 4656, 3492, deg);
            double scale = 0.1145475372279496;
            Assertions.assertArrayEquals(new double[]{0.0, (600 - 4656 * scale) / 2.0, 400.0, 4656 * scale, scale},
                    f, EPS, "rotate " + deg);
        }
    }

    @Test
    void quarterTurnNeverLeavesThePane() {
        // The height limit wins here: the scale is min(400/3492, 300/4656) = 300/4656, which gives
        // 225 × 300.
        double[] f = MainController.previewFitRect(400, 300, 4656, 3492, 90);
        Assertions.assertTrue(f[0] >= -EPS && f[1] >= -EPS, "starts inside the pane");
        Assertions.assertTrue(f[0] + f[2] <= 400 + 1e-9 && f[1] + f[3] <= 300 + 1e-9, "ends inside the pane");
        Assertions.assertArrayEquals(new double[]{225.0, 300.0}, new double[]{f[2], f[3]}, EPS);
    }

    @Test
    void halfTurnKeepsTheSides() {
        Assertions.assertArrayEquals(
                MainController.previewFitRect(400, 600, 4656, 3492, 0),
                MainController.previewFitRect(400, 600, 4656, 3492, 180), EPS);
    }

    @Test
    void nothingToFitYet() {
        // A zero pane width or zero image sides give null, not a rectangle.
        Assertions.assertNull(MainController.previewFitRect(0, 600, 4656, 3492, 90));
        Assertions.assertNull(MainController.previewFitRect(400, 600, 0, 0, 0));
    }
}
