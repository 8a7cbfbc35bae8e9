package com.sytera.cullstack.service;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Face identity embedding backed by the SFace ONNX model ({@code models/face_embed.onnx}).
 * Takes a face aligned to the 112x112 template by {@link FaceAligner} and returns a unit-length
 * vector, so the dot product of two vectors is their cosine similarity.
 */
public final class FaceEmbedder {

    private static final Logger log = LoggerFactory.getLogger(FaceEmbedder.class);

    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "face_embed.onnx");

    private static final int SIZE = FaceAligner.OUT_SIZE;

    private static volatile OrtSession session;

    private FaceEmbedder() {}

    public static boolean isModelAvailable() {
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /**
     * L2-normalised identity vector of an aligned face (other sizes are resized to 112x112);
     * null when the model is missing or inference fails.
     */
    public static float[] encodeFace(BufferedImage face) {
        if (!isModelAvailable() || face == null) return null;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return null;
            BufferedImage img = face;
            if (face.getWidth() != SIZE || face.getHeight() != SIZE) {
                img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(face, 0, 0, SIZE, SIZE, null);
                g.dispose();
            }
            // Planar RGB, raw 0..255 values (OpenCV's blob with swapRB and no scaling).
            int[] px = img.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
            FloatBuffer fb = FloatBuffer.allocate(3 * SIZE * SIZE);
            for (int shift : new int[]{16, 8, 0}) {
                for (int p : px) fb.put((p >> shift) & 0xFF);
            }
            fb.rewind();
            try (OnnxTensor in = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), fb,
                         new long[]{1, 3, SIZE, SIZE});
                 OrtSession.Result r = AIService.run(s, Map.of(s.getInputNames().iterator().next(), in))) {
                OnnxValue v = r.get(0);
                Object raw = v instanceof OnnxTensor t ? t.getValue() : null;
                float[] vec = raw instanceof float[][] f2 && f2.length > 0 ? f2[0]
                        : raw instanceof float[] f1 ? f1 : null;
                return vec == null || vec.length == 0 ? null : normalise(vec);
            }
        } catch (Throwable t) {
            log.warn("[face-embed] inference failed: " + t.getMessage());
            return null;
        }
    }

    /** Unit-length copy; null for an all-zero vector, which has no direction to compare. */
    static float[] normalise(float[] v) {
        double sum = 0;
        for (float x : v) sum += (double) x * x;
        if (sum < 1e-12) return null;
        float inv = (float) (1.0 / Math.sqrt(sum));
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] * inv;
        return out;
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession s = session;
        if (s != null) return s;
        synchronized (FaceEmbedder.class) {
            if (session == null && isModelAvailable()) session = AIService.createSession(MODEL_PATH);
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
