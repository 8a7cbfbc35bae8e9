package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * YuNet heads decode on the stride grid into source-pixel boxes and landmarks, weak cells
 * are dropped, and NMS keeps one box per face.
 */
class FaceDetectorDecodeTest {

    /** Empty heads for a 64x64 input: 8x8, 4x4 and 2x2 cells. */
    private static float[][][] heads() {
        int[] cells = {64, 16, 4};
        float[][][] h = new float[4][3][];
        int[] width = {1, 1, 4, 10};
        for (int k = 0; k < 4; k++) for (int s = 0; s < 3; s++) h[k][s] = new float[cells[s] * width[k]];
        return h;
    }

    private static void put(float[][][] h, int stride, int idx, float cls, float obj,
                            float dx, float dy, float lw, float lh) {
        h[0][stride][idx] = cls;
        h[1][stride][idx] = obj;
        h[2][stride][idx * 4] = dx; h[2][stride][idx * 4 + 1] = dy;
        h[2][stride][idx * 4 + 2] = lw; h[2][stride][idx * 4 + 3] = lh;
        for (int n = 0; n < 5; n++) { h[3][stride][idx * 10 + 2 * n] = 0.5f; h[3][stride][idx * 10 + 2 * n + 1] = 0.25f; }
    }

    @Test
    void aCellDecodesOnItsGridAndScalesBackToTheImage() {
        float[][][] h = heads();
        // Stride 8, row 2, column 3: centre (3.5*8, 2.5*8) = (28, 20), size exp(ln 2)*8 = 16.
        put(h, 0, 2 * 8 + 3, 0.81f, 1.0f, 0.5f, 0.5f, (float) Math.log(2), (float) Math.log(2));
        put(h, 0, 5 * 8 + 5, 0.2f, 0.2f, 0, 0, 0, 0); // score 0.2, under the threshold

        // The image was halved into the input, so every model coordinate doubles.
        List<FaceDetector.Face> faces = FaceDetector.decode(h[0], h[1], h[2], h[3], 64, 64, 0.5f, 0.5f, 128, 128);

        assertEquals(1, faces.size());
        FaceDetector.Face f = faces.get(0);
        assertEquals(0.9f, f.confidence(), 1e-5);
        assertEquals(40, f.x()); assertEquals(24, f.y());
        assertEquals(32, f.w()); assertEquals(32, f.h());
        assertEquals((3 + 0.5f) * 8 * 2, f.landmarks()[0], 1e-4);
        assertEquals((2 + 0.25f) * 8 * 2, f.landmarks()[1], 1e-4);
    }

    @Test
    void boxesAreClippedToTheImage() {
        float[][][] h = heads();
        // Stride 32 cell (0,0) centred at (0,0): half of the box lies outside.
        put(h, 2, 0, 1f, 1f, 0f, 0f, 0f, 0f);
        FaceDetector.Face f = FaceDetector.decode(h[0], h[1], h[2], h[3], 64, 64, 1f, 0.5f, 64, 64).get(0);
        assertEquals(0, f.x()); assertEquals(0, f.y());
        assertEquals(16, f.w()); assertEquals(16, f.h());
    }

    @Test
    void nmsKeepsTheStrongerOfTwoOverlappingBoxesAndAnyDistantOne() {
        float[] lm = new float[10];
        FaceDetector.Face strong = new FaceDetector.Face(10, 10, 40, 40, 0.9f, lm);
        FaceDetector.Face weakCopy = new FaceDetector.Face(12, 12, 40, 40, 0.7f, lm);
        FaceDetector.Face other = new FaceDetector.Face(100, 100, 40, 40, 0.6f, lm);

        List<FaceDetector.Face> kept = FaceDetector.nms(List.of(weakCopy, other, strong),
                FaceDetector.NMS_IOU_THRESHOLD);

        assertEquals(List.of(strong, other), kept);
    }
}
