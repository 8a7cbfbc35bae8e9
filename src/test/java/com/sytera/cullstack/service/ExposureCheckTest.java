package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The cheap under/over-exposure check. It has to catch clear misses and stay
 * quiet on ordinary photos.
 */
class ExposureCheckTest {

    /** A frame of one colour, with a top strip of another covering patchArea of it. */
    private static BufferedImage frame(Color base, Color patch, double patchArea) {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(base);
        g.fillRect(0, 0, 400, 300);
        g.setColor(patch);
        // patchArea is a fraction of the 300 rows, rounded. For example, 0.30 gives a 90-row strip
        // and 0.05 gives 15 rows.
        g.fillRect(0, 0, 400, (int) Math.round(300 * patchArea));
        g.dispose();
        return img;
    }

    @Test
    void anOrdinaryPhotoIsOk() {
        // A mid-toned scene with some highlights.
        assertEquals(ExposureCheck.Verdict.OK,
                ExposureCheck.check(frame(new Color(90, 110, 120), new Color(220, 210, 200), 0.30)));
    }

    @Test
    void nothingBrightAnywhereIsTooDark() {
        // Far more dark than anything that could plausibly be shadow detail.
        assertEquals(ExposureCheck.Verdict.TOO_DARK,
                ExposureCheck.check(frame(new Color(20, 18, 15), new Color(45, 40, 35), 0.30)));
    }

    @Test
    void aFewBrightLampsInTheDarkAreFine() {
        // A dim scene with a small bright patch is darkness, not a failed exposure.
        assertEquals(ExposureCheck.Verdict.OK,
                ExposureCheck.check(frame(new Color(10, 10, 12), new Color(255, 230, 180), 0.05)));
    }

    @Test
    void aSaturatedColourIsNotDark() {
        // A saturated colour reads as colour, not darkness.
        assertEquals(ExposureCheck.Verdict.OK,
                ExposureCheck.check(frame(new Color(200, 20, 120), new Color(230, 40, 160), 0.50)));
    }

    @Test
    void aLargeBlownAreaIsTooBright() {
        // A 75-row strip (25%) of pure white must trip TOO_BRIGHT. A 24-row strip (8%) below must
        // not, so the limit lies between the two.
        assertEquals(ExposureCheck.Verdict.TOO_BRIGHT,
                ExposureCheck.check(frame(new Color(140, 130, 120), Color.WHITE, 0.25)));
    }

    @Test
    void aSmallBlownAreaIsFine() {
        // A small blown highlight is normal.
        assertEquals(ExposureCheck.Verdict.OK,
                ExposureCheck.check(frame(new Color(140, 130, 120), Color.WHITE, 0.08)));
    }
}
