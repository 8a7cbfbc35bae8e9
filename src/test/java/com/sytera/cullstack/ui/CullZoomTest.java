package com.sytera.cullstack.ui;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * These tests pin the cursor-anchored zoom, pan clamping and face-zoom arithmetic of CullingView.
 */
class CullZoomTest {

    private static final double EPS = 1e-9;

    /** Where an image pixel lands on screen for a given view offset, translate and scale. */
    private static double screen(double viewMin, double translate, double scale, double pixel) {
        // Pixel p sits at viewMin + t + p·s.
        return viewMin + translate + scale * pixel;
    }

    /** The pixel under the cursor must stay under the cursor across repeated zoom steps. */
    @Test
    void thePixelUnderTheCursorStaysUnderIt() {
        double vx = 500, pivotScreen = 800;
        double scale = 1, translate = 0;
        // The pixel under the pivot is (800 - 500 - 0) / 1 = 300.
        double pixel = (pivotScreen - vx - translate) / scale;   // the pixel under the pivot, in image space

        for (double factor : new double[]{ 1.15, 1.15, 2.0, 1.0 / 1.15, 3.0, 0.5 }) {
            // The pivot is passed relative to the view's left edge. The loop mixes zooming in and
            // out so that drift would accumulate.
            translate = CullingView.anchoredTranslate(pivotScreen - vx, translate, factor);
            scale *= factor;
            Assertions.assertEquals(pivotScreen, screen(vx, translate, scale, pixel), EPS,
                    "drifted at scale " + scale);
        }
    }

    /** Same guarantee when the view is already zoomed and panned. */
    @Test
    void itHoldsFromAnAlreadyPannedView() {
        double vx = 640, pivotScreen = 150;
        double scale = 2.5, translate = -420;
        double pixel = (pivotScreen - vx - translate) / scale;

        double after = screen(vx, CullingView.anchoredTranslate(pivotScreen - vx, translate, 1.6),
                                  scale * 1.6, pixel);
        Assertions.assertEquals(pivotScreen, after, EPS);
    }

    /** Pivot at the view centre is what the keys use. */
    @Test
    void theKeysHoldTheMiddleOfTheScreen() {
        double center = 500, vx = center;
        double scale = 2, translate = 90;
        double pixel = (center - vx - translate) / scale;

        double factor = 1.15;
        // With the pivot at offset 0 the translate only scales: 90 × 1.15 = 103.5 keeps pixel -45
        // at 500.
        double after = screen(vx, CullingView.anchoredTranslate(center - center, translate, factor),
                                  scale * factor, pixel);
        Assertions.assertEquals(center, after, EPS);
    }

    /** Control case: scaling without the compensating translate moves the pixel away from the pivot. */
    @Test
    void scalingAboutTheCentreAloneWasTheBug() {
        double vx = 500;
        double scale = 1, translate = 0;
        double pixel = (800 - vx - translate) / scale;

        // Without compensation pixel 300 lands at 500 + 2 × 300 = 1100 instead of 800.
        double after = screen(vx, translate, scale * 2, pixel);   // control: no compensation
        Assertions.assertNotEquals(800, after, 1.0);
    }

    /** A pan is clamped so the zoomed image never leaves empty space inside the view. */
    @Test
    void aKeptPanNeverLeavesEmptySpaceInTheView() {
        // A 1000-point box at 3×: the image is 3000 wide in a 1600 view, so it may shift 700 either way.
        Assertions.assertEquals(  700, CullingView.clampTranslate(  700, 1000, 3.0, 1600), EPS, "(3000-1600)/2");
        // 600 × 3 = 1800 in a 1400 view allows ±200, so 900 is cut back to 200.
        Assertions.assertEquals(  200, CullingView.clampTranslate(  900,  600, 3.0, 1400), EPS, "(1800-1400)/2");
        Assertions.assertEquals( -200, CullingView.clampTranslate( -900,  600, 3.0, 1400), EPS);

        // But a drag inside the allowed range is untouched.
        Assertions.assertEquals(   50, CullingView.clampTranslate(   50,  600, 3.0, 1400), EPS,
                "inside the range: untouched");
    }

    /** An image smaller than the view is centred. */
    @Test
    void anImageSmallerThanTheViewCentres() {
        // 400 × 2 = 800 fits inside 1000, so any pan collapses to 0.
        Assertions.assertEquals(0, CullingView.clampTranslate(  300,  400, 2.0, 1000), EPS);
    }

    @Test
    void aFaceIsZoomedToAboutHalfTheViewHeight() {
        // 4.5× puts a 100 px face at 450 px, half of 900.
        Assertions.assertEquals(4.5, CullingView.faceZoom(100, 900), EPS);
    }

    /** A face that already fills the frame still gets a closer look; a tiny one is capped. */
    @Test
    void aBigFaceStillGetsACloserLookAndATinyOneIsNotBlownUp() {
        // Together these pin the face zoom as half the view height over the face size, bounded to
        // [2, 12]. For 700 the result is 450 / 700 ≈ 0.64, which is raised to 2.
        Assertions.assertEquals(2.0,  CullingView.faceZoom(700, 900), EPS, "fills the frame: still 2x");
        // 5 of 900 in a group shot: capped.
        Assertions.assertEquals(12.0, CullingView.faceZoom(5,   900), EPS, "a face in a crowd: capped");
        // A zero size would divide to infinity; the cap turns it into 12.
        Assertions.assertEquals(12.0, CullingView.faceZoom(0,   900), EPS, "no size at all: capped, not infinite");
    }
}
