package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaPipe face blendshapes model ({@code models/face_blendshapes.onnx}): 146 mesh landmarks
 * in image pixels go in, 52 blendshape scores come out, of which eyeBlinkLeft (9) and
 * eyeBlinkRight (10) are read.
 */
public final class FaceBlendshapes {

    private static final Logger log = LoggerFactory.getLogger(FaceBlendshapes.class);

    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "face_blendshapes.onnx");

    /** Per-eye blink scores (0..1) and whether each reaches the closed-eye threshold. */
    public record Result(boolean leftClosed, boolean rightClosed, float leftBlink, float rightBlink) {}

    static final int EYE_BLINK_LEFT = 9, EYE_BLINK_RIGHT = 10;

    /** The 146 of MediaPipe's 478 landmarks the model takes, in its order (the last ten are iris points). */
    static final int[] SUBSET = {
        0, 1, 4, 5, 6, 7, 8, 10, 13, 14, 17, 21, 33, 37, 39,
        40, 46, 52, 53, 54, 55, 58, 61, 63, 65, 66, 67, 70, 78, 80,
        81, 82, 84, 87, 88, 91, 93, 95, 103, 105, 107, 109, 127, 132, 133,
        136, 144, 145, 146, 148, 149, 150, 152, 153, 154, 155, 157, 158, 159, 160,
        161, 162, 163, 168, 172, 173, 176, 178, 181, 185, 191, 195, 197, 234, 246,
        249, 251, 263, 267, 269, 270, 276, 282, 283, 284, 285, 288, 291, 293, 295,
        296, 297, 300, 308, 310, 311, 312, 314, 317, 318, 321, 323, 324, 332, 334,
        336, 338, 356, 361, 362, 365, 373, 374, 375, 377, 378, 379, 380, 381, 382,
        384, 385, 386, 387, 388, 389, 390, 397, 398, 400, 402, 405, 409, 415, 454,
        466, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477};

    private static volatile OrtSession session;
    /** True when the model takes the points flattened as [1, 292] rather than [1, 146, 2]. */
    private static volatile boolean flatInput;

    private FaceBlendshapes() {}

    public static boolean isModelAvailable() {
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /** Blink scores for one face mesh; null when the model is missing, the mesh too small or inference fails. */
    public static Result classify(FaceMeshDetector.Mesh mesh) {
        if (!isModelAvailable() || mesh == null) return null;
        float[] pts = subsetPoints(mesh);
        if (pts == null) return null;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return null;
            long[] shape = flatInput ? new long[]{1, SUBSET.length * 2} : new long[]{1, SUBSET.length, 2};
            try (OnnxTensor in = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(pts), shape);
                 OrtSession.Result r = AIService.run(s, Map.of(s.getInputNames().iterator().next(), in))) {
                // As in MediaPipe, the first output holds the scores.
                OnnxValue v = r.get(0);
                Object raw = v instanceof OnnxTensor t ? t.getValue() : null;
                float[] scores = raw instanceof float[][] f2 && f2.length > 0 ? f2[0]
                        : raw instanceof float[] f1 ? f1 : null;
                return scores == null ? null : fromScores(scores, AppPreferences.getClosedEyeThresholdPct() / 100f);
            }
        } catch (Throwable t) {
            log.warn("[blendshapes] inference failed: " + t.getMessage());
            return null;
        }
    }

    /** Picks the two blink scores; an eye is closed at or above {@code threshold}. Null if too few scores. */
    static Result fromScores(float[] scores, float threshold) {
        if (scores.length <= EYE_BLINK_RIGHT) return null;
        float l = scores[EYE_BLINK_LEFT], r = scores[EYE_BLINK_RIGHT];
        return new Result(l >= threshold, r >= threshold, l, r);
    }

    /**
     * The model's 146 (x, y) points from the mesh. A 468-point mesh has no iris points; each
     * iris is then placed at the centre of its eye contour, with its four rim points a fifth of
     * the eye width out to the sides and above and below. Null below 468 points.
     */
    static float[] subsetPoints(FaceMeshDetector.Mesh m) {
        int n = m.numLandmarks();
        if (n < 468) return null;
        float[] iris = null;
        if (n < 478) {
            iris = new float[20];
            irisFrom(m, FaceMeshDetector.LEFT_EYE_IDX, iris, 0);   // 468..472, around landmark 33
            irisFrom(m, FaceMeshDetector.RIGHT_EYE_IDX, iris, 10); // 473..477, around landmark 263
        }
        float[] out = new float[SUBSET.length * 2];
        for (int i = 0; i < SUBSET.length; i++) {
            int k = SUBSET[i];
            boolean approx = iris != null && k >= 468;
            out[2 * i] = approx ? iris[(k - 468) * 2] : m.x(k);
            out[2 * i + 1] = approx ? iris[(k - 468) * 2 + 1] : m.y(k);
        }
        return out;
    }

    private static void irisFrom(FaceMeshDetector.Mesh m, int[] eye, float[] out, int off) {
        float cx = 0, cy = 0;
        for (int i : eye) { cx += m.x(i); cy += m.y(i); }
        cx /= eye.length; cy /= eye.length;
        // Indices 0 and 3 of the contour are the eye corners.
        float r = 0.2f * (float) Math.hypot(m.x(eye[3]) - m.x(eye[0]), m.y(eye[3]) - m.y(eye[0]));
        float[] dx = {0, r, 0, -r, 0}, dy = {0, 0, -r, 0, r};
        for (int i = 0; i < 5; i++) { out[off + 2 * i] = cx + dx[i]; out[off + 2 * i + 1] = cy + dy[i]; }
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession s = session;
        if (s != null) return s;
        synchronized (FaceBlendshapes.class) {
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                try {
                    NodeInfo in = created.getInputInfo().get(created.getInputNames().iterator().next());
                    flatInput = in.getInfo() instanceof TensorInfo ti && ti.getShape().length == 2;
                } catch (Throwable t) {
                    flatInput = false;
                }
                session = created;
            }
            return session;
        }
    }

    /** Close and drop the cached session. */
    public static synchronized void resetSession() {
        if (session != null) {
            try { session.close(); } catch (Exception ignored) {}
            session = null;
        }
    }
}
