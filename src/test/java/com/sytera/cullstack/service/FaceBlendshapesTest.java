package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The blink scores are read from their MediaPipe slots, and the model input is built from the mesh. */
class FaceBlendshapesTest {

    @Test
    void blinkScoresComeFromSlotsNineAndTen() {
        float[] scores = new float[52];
        scores[9] = 0.8f;   // eyeBlinkLeft
        scores[10] = 0.3f;  // eyeBlinkRight
        scores[19] = 0.99f; // eyeSquintLeft, not a blink

        FaceBlendshapes.Result r = FaceBlendshapes.fromScores(scores, 0.5f);

        assertTrue(r.leftClosed());
        assertFalse(r.rightClosed());
        assertEquals(0.8f, r.leftBlink());
        assertEquals(0.3f, r.rightBlink());
        assertNull(FaceBlendshapes.fromScores(new float[10], 0.5f));
    }

    @Test
    void aMeshWithoutIrisPointsGetsIrisCentresFromTheEyeContours() {
        // Landmark i sits at (i, 1000 + i).
        float[] xy = new float[468 * 2];
        for (int i = 0; i < 468; i++) { xy[2 * i] = i; xy[2 * i + 1] = 1000 + i; }
        FaceMeshDetector.Mesh mesh = new FaceMeshDetector.Mesh(xy, 468, 1f, 0, 0, 0);

        float[] pts = FaceBlendshapes.subsetPoints(mesh);

        assertEquals(146 * 2, pts.length);
        // First subset entry is landmark 0, then 1, then 4.
        assertEquals(0f, pts[0]); assertEquals(1000f, pts[1]);
        assertEquals(4f, pts[4]);
        // Entry 136 is landmark 468, the centre of the contour {33,160,158,133,153,144}.
        float cx = (33 + 160 + 158 + 133 + 153 + 144) / 6f;
        assertEquals(cx, pts[136 * 2], 1e-3);
        assertEquals(1000 + cx, pts[136 * 2 + 1], 1e-3);
        assertNull(FaceBlendshapes.subsetPoints(new FaceMeshDetector.Mesh(new float[200], 100, 1f, 0, 0, 0)));
    }
}
