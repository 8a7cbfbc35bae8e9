package com.sytera.cullstack.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The focus score has to rate a sharp eye above the line and a blurred one
 * below it, whatever the size of the photo, and say nothing for a flat
 * patch or one that runs off the edge.
 */
class EyeFocusTest {

    /**
     * A synthetic eye with sharp edges: skin patch, sclera, iris, dark
     * pupil, a specular highlight, and a few lash strokes.
     */
    private static BufferedImage eye(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Skin background.
        g.setColor(new Color(210, 170, 150));
        g.fillRect(0, 0, size, size);
        // r sets every feature: the sclera is 4r by 2r, the iris 2r across and the pupil r. At
        // 300px r is 50, so the sclera spans 200 by 100 about the centre.
        int cx = size / 2, cy = size / 2, r = size / 6;
        // Sclera (white eye).
        g.setColor(new Color(245, 240, 235));
        g.fillOval(cx - 2 * r, cy - r, 4 * r, 2 * r);
        // Iris.
        g.setColor(new Color(90, 60, 40));
        g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        // Pupil.
        g.setColor(Color.BLACK);
        g.fillOval(cx - r / 2, cy - r / 2, r, r);
        // Specular highlight.
        g.setColor(Color.WHITE);
        // Kept at least 2px across so the highlight still draws once r/4 falls below 2, on images
        // under 48px.
        g.fillOval(cx + r / 4, cy - r / 2, Math.max(2, r / 4), Math.max(2, r / 4));
        // Lashes.
        g.setColor(new Color(40, 25, 20));
        for (int li = -4; li <= 4; li++) {
            // Nine lashes sit r/2 apart, each leaning 2px further per step out from the centre. At
            // r = 50 they run from cx-100 to cx+100, the width of the sclera.
            int x = cx + li * r / 2;
            g.drawLine(x, cy - r, x + li * 2, cy - r - r / 2);
        }
        g.dispose();
        return img;
    }

    /**
     * Three passes of a square box filter of the given radius, close to a
     * Gaussian blur.
     */
    private static BufferedImage blur(BufferedImage src, int radius) {
        BufferedImage out = src;
        int k = radius;
        float[] m = new float[(2 * k + 1) * (2 * k + 1)];
        // Every weight is 1/n, so the kernel sums to 1 and brightness holds. Radius 3 gives a 7x7
        // kernel of 1/49.
        Arrays.fill(m, 1f / m.length);
        // EDGE_NO_OP copies the outer k pixels unfiltered, so the borders stay sharp. The eye sits
        // well inside them.
        ConvolveOp op = new ConvolveOp(
                new Kernel(2 * k + 1, 2 * k + 1, m),
                ConvolveOp.EDGE_NO_OP, null);
        for (int pass = 0; pass < 3; pass++) {
            // A null destination makes filter allocate a new image on each pass, which leaves src
            // unchanged.
            out = op.filter(out, null);
        }
        return out;
    }

    private static double score(BufferedImage img) {
        int dim = img.getWidth();
        // The patch is centred and its extents scale with the image, 90 and 63 at 300px, so every
        // size measures the same part of the eye.
        return EyeFocus.patchSharpness(img, dim / 2, dim / 2,
                dim * 0.30, dim * 0.30 * 0.7);
    }

    @Test
    void aSharpEyeScoresWellAboveTheLine() {
        double sharp = score(eye(300));
        Assertions.assertTrue(sharp > 0.45, "sharp eye: " + sharp);
    }

    @Test
    void aBlurredEyeScoresBelowTheLine() {
        // Three box passes of radius 3 at 300px.
        double blurred = score(blur(eye(300), 3));
        Assertions.assertTrue(blurred < 0.45, "blurred eye: " + blurred);
    }

    @Test
    void theSameEyeLargerDoesNotReadSharper() {
        // The score must not grow with the number of pixels the eye spans.
        double small = score(eye(150));
        double large = score(eye(600));
        // The two scores may differ by up to 35% of the small one.
        Assertions.assertEquals(small, large, 0.35 * small);
    }

    /**
     * A new TYPE_INT_RGB image is all zero, black everywhere.
     */
    @Test
    void aFlatPatchSaysNothing() {
        // A flat patch has no edges, so no score.
        Assertions.assertTrue(Double.isNaN(score(new BufferedImage(200, 200,
                BufferedImage.TYPE_INT_RGB))));
    }

    @Test
    void aPatchOffTheEdgeSaysNothing() {
        // A centre of (5,5) with extents 30 and 20 reaches past the top-left corner of the 100px
        // image.
        Assertions.assertTrue(Double.isNaN(EyeFocus.patchSharpness(eye(100), 5, 5, 30, 20)));
    }
}
