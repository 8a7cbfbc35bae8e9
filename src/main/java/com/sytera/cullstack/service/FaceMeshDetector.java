package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Face landmark detector backed by an ONNX model at {@code MODELS_DIR/face_mesh.onnx}.
 *
 * <p>The model is run on a square crop around a detected face. Its landmark output is
 * mapped back to source-image pixel coordinates, either by the model itself (when it
 * accepts the crop rectangle as extra inputs) or by rescaling from model input space.
 */
public final class FaceMeshDetector {

    /**
     * Only the first tensor input counts. A dynamic size (-1) keeps the 192 fallback, and so does
     * a rank below 4.
     */
    private static final Logger log = LoggerFactory.getLogger(FaceMeshDetector.class);

    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "face_mesh.onnx");

    /** Six-point eye contour indices into the mesh landmarks. */
    public static final int[] LEFT_EYE_IDX  = {33, 160, 158, 133, 153, 144};
    public static final int[] RIGHT_EYE_IDX = {362, 385, 387, 263, 373, 380};

    private static final float CROP_PADDING_FRAC = 0.25f;

    private FaceMeshDetector() {}

    public static boolean isModelAvailable() {
        // An empty file counts as unavailable, so a zero-length download never reaches session
        // creation.
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    public static int getInputSize() {
        return inputSize;
    }

    /** Result holder. Landmarks as (x, y) pairs in source-image pixels, plus the
     *  square crop they were taken from. */
    public record Mesh(float[] xy, int numLandmarks, float confidence,
                       int cropX, int cropY, int cropSize) {
        public float x(int i) { return xy[i*2]; }
        public float y(int i) { return xy[i*2+1]; }
        /** Map the landmark's x into [0..1] of the crop. */
        public float xNorm(int i) { return cropSize > 0 ? (x(i) - cropX) / cropSize : x(i); }
        public float yNorm(int i) { return cropSize > 0 ? (y(i) - cropY) / cropSize : y(i); }
    }

    // ----- Session -----

    private static final int FALLBACK_INPUT_SIZE = 192;

    private static volatile OrtSession session;
    private static volatile int inputSize = FALLBACK_INPUT_SIZE;
    private static volatile boolean metadataLogged;

    /** Confidence threshold (0..1) for accepting a mesh as a real face. */
    public static final float MIN_CONFIDENCE = 0.5f;

    /**
     * Runs the mesh model on a square crop around {@code face}.
     * Returns null if the model isn't available or inference fails.
     */
    public static Mesh detect(BufferedImage img, FaceDetector.Face face) {
        if (!isModelAvailable() || img == null || face == null) return null;
        try {
            OrtSession sess = getOrCreateSession();
            if (sess == null) return null;

            // With eye landmarks: centre the crop half an eye-distance below the eye
            // midpoint, 3.5 eye-distances wide. Otherwise use the face box.
            float[] lms = face.landmarks();
            final int cx, cy, crop;
            if (lms != null && lms.length >= 4) {
                // For eyes at (100,200) and (160,200): eyeDist=60, cx=130, cy=230, crop=210.
                float eye_cx  = (lms[0] + lms[2]) / 2f;
                float eye_cy  = (lms[1] + lms[3]) / 2f;
                float eyeDist = (float) Math.hypot(lms[2] - lms[0], lms[3] - lms[1]);
                cx   = Math.round(eye_cx);
                cy   = Math.round(eye_cy + eyeDist * 0.50f);
                crop = Math.round(eyeDist * 3.5f);
            } else {
                cx   = face.x() + face.w() / 2;
                cy   = face.y() + face.h() / 2;
                crop = Math.round(Math.max(face.w(), face.h()) * 1.5f);
            }
            int x1 = Math.max(0, cx - crop / 2);
            int y1 = Math.max(0, cy - crop / 2);
            // The side is the smaller of the clipped width and height, so the crop stays square.
            // For example, on a 300-wide image with cx=280 and crop=100, x1=230 and the right edge
            // is clipped to 300, giving side=70.
            int side = Math.min(Math.min(img.getWidth(), cx + crop / 2) - x1,
                                Math.min(img.getHeight(), cy + crop / 2) - y1);
            if (side < 16) return null;
            // Re-anchor on actual clipping (could be < crop on edges).
            x1 = Math.max(0, Math.min(img.getWidth()  - side, cx - side / 2));
            y1 = Math.max(0, Math.min(img.getHeight() - side, cy - side / 2));
            int w = side, h = side;

            BufferedImage crop2 = img.getSubimage(x1, y1, w, h);
            BufferedImage resized = resize(crop2, inputSize, inputSize);

            // Model input is RGB float [0,1] in NCHW order.
            FloatBuffer buf = FloatBuffer.allocate(3 * inputSize * inputSize);
            for (int ch = 0; ch < 3; ch++) { // R, then G, then B
                // getRGB always returns packed ARGB whatever the image type, so ch 0 shifts by 16
                // (R), 1 by 8 (G) and 2 by 0 (B).
                int shift = (2 - ch) * 8;    // RGB stored as 0xAARRGGBB
                for (int y = 0; y < inputSize; y++) {
                    for (int x = 0; x < inputSize; x++) {
                        int rgb = resized.getRGB(x, y);
                        buf.put(((rgb >>> shift) & 0xFF) / 255f);
                    }
                }
            }
            buf.rewind();

            OrtEnvironment env = OrtEnvironment.getEnvironment();
            Set<String> inputNames = sess.getInputNames();
            // The first input name is taken as the image input. Only the crop inputs are matched
            // by name.
            String imgInputName = inputNames.iterator().next();

            // If the model accepts the crop rectangle as inputs, pass it so the
            // landmarks come back in source-image coordinates.
            try (var imgTensor = OnnxTensor.createTensor(env, buf, new long[]{1, 3, inputSize, inputSize})) {
                Map<String, OnnxTensor> feeds = new HashMap<>();
                feeds.put(imgInputName, imgTensor);

                OnnxTensor tX = null, tY = null, tW = null, tH = null;
                try {
                    if (inputNames.contains("crop_x1")) tX = intScalar(env, x1);
                    if (inputNames.contains("crop_y1")) tY = intScalar(env, y1);
                    if (inputNames.contains("crop_width"))  tW = intScalar(env, w);
                    if (inputNames.contains("crop_height")) tH = intScalar(env, h);
                    if (tX != null) feeds.put("crop_x1", tX);
                    if (tY != null) feeds.put("crop_y1", tY);
                    if (tW != null) feeds.put("crop_width", tW);
                    if (tH != null) feeds.put("crop_height", tH);

                    try (OrtSession.Result r = AIService.run(sess, feeds)) {
                        return decodeMesh(r, x1, y1, w, h, /*crop_applied=*/tX != null);
                    }
                } finally {
                    if (tX != null) tX.close();
                    if (tY != null) tY.close();
                    if (tW != null) tW.close();
                    if (tH != null) tH.close();
                }
            }
        } catch (Throwable t) {
            log.warn("[face-mesh] inference failed: " + t.getMessage());
            return null;
        }
    }

    /** Build a scalar INT32 OnnxTensor with shape [1,1]. */
    private static OnnxTensor intScalar(OrtEnvironment env, int value) throws OrtException {
        IntBuffer ib = IntBuffer.allocate(1);
        ib.put(value);
        ib.rewind();
        return OnnxTensor.createTensor(env, ib, new long[]{1, 1});
    }

    private static Mesh decodeMesh(OrtSession.Result r, int cropX, int cropY,
                                   int cropW, int cropH, boolean cropApplied) throws OrtException {
        // Scale factors from model input space back to crop pixels.
        float sx = (float) cropW / inputSize, sy = (float) cropH / inputSize;
        // With no single-element output, the score stays 1 and the mesh passes MIN_CONFIDENCE. A
        // logit of 0 maps to exactly 0.5.
        float scoreVal = 1f;
        // Find the scalar face-score output (a single logit)
        for (var entry : r) {
            var v = entry.getValue();
            if (!(v instanceof OnnxTensor t)) continue;
            float[] flat = flatten(t.getValue());
            // The first single-element output found is taken as the score.
            if (flat.length == 1) {
                scoreVal = (float) (1.0 / (1.0 + Math.exp(-flat[0])));
                break;
            }
        }
        // Look for the landmark output: at least 60 points of (x, y) or (x, y, z)
        for (var entry : r) {
            var v = entry.getValue();
            if (!(v instanceof OnnxTensor t)) continue;
            Object data = t.getValue();
            int n = 0, mWidth = 0;
            // 3D int tensor of pixel coords: only the first plane is used, so
            // landmarks from different batch entries don't get concatenated.
            if (data instanceof int[][][] i3) {
                if (i3.length > 0 && i3[0].length >= 60 && i3[0][0].length >= 2) {
                    int[][] plane = i3[0];
                    int k     = plane.length;
                    float[] coords = new float[k * 2];
                    for (int i = 0; i < k; i++) {
                        coords[i*2]   = plane[i][0];
                        coords[i*2+1] = plane[i][1];
                    }
                    return new Mesh(coords, k, scoreVal, cropX, cropY, cropW);
                }
                continue;
            }
            // Flat int tensor of interleaved (x, y, z) triples
            if (data instanceof int[] i1d && i1d.length >= 120 && i1d.length % 3 == 0) {
                int k = i1d.length / 3;
                float[] coords = new float[k * 2];
                for (int i = 0; i < k; i++) {
                    coords[i*2]   = i1d[i*3];
                    coords[i*2+1] = i1d[i*3+1];
                }
                return new Mesh(coords, k, scoreVal, cropX, cropY, cropW);
            }
            float[] flat = flatten(data);
            if (flat.length == 1) continue;
            // Triples are tested before pairs. With 468 landmarks, 1404 values read as 468 (x, y,
            // z) triples, not 702 pairs. Any other length divisible by 6 reads as triples, unless
            // the tensor's last dimension is 2.
            long[] shape = t.getInfo().getShape();
            if (flat.length % 3 == 0 && flat.length / 3 >= 60 && shape[shape.length - 1] != 2) {
                n = flat.length / 3; mWidth = 3;
            } else if (flat.length % 2 == 0 && flat.length / 2 >= 60) {
                n = flat.length / 2; mWidth = 2;
            } else {
                continue;
            }
            float[] xy = new float[n * 2];
            if (cropApplied) {
                // The model received the crop rectangle and already emits
                // source-image coordinates.
                for (int i = 0; i < n; i++) {
                    xy[i*2]   = flat[i*mWidth];
                    xy[i*2+1] = flat[i*mWidth + 1];
                }
            } else {
                // Coordinates are in model input space: scale back into the crop.
                for (int i = 0; i < n; i++) {
                    // With inputSize 192 and a 210-pixel crop, sx ≈ 1.094, so model x=96 maps to
                    // cropX+105.
                    xy[i*2]   = cropX + flat[i*mWidth]   * sx;
                    xy[i*2+1] = cropY + flat[i*mWidth+1] * sy;
                }
            }
            return new Mesh(xy, n, scoreVal, cropX, cropY, cropW);
        }
        return null;
    }

    // ----- Helpers -----

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession local = session;
        if (local != null) return local;
        // Double-checked locking on the volatile field. resetSession uses the same class lock.
        // Returns null while the model file is absent.
        synchronized (FaceMeshDetector.class) {
            if (session == null && MODEL_PATH.isFile()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                detectInputSize(created);
                session = created;
                logMetadata(session);
            }
            return session;
        }
    }

    /** Read the model's spatial input size (axes 2,3 of the first tensor input). */
    private static void detectInputSize(OrtSession sess) {
        try {
            for (String name : sess.getInputNames()) {
                NodeInfo info = sess.getInputInfo().get(name);
                if (info == null || !(info.getInfo() instanceof TensorInfo ti)) continue;
                long[] shp = ti.getShape();
                if (shp.length >= 4 && shp[2] > 0 && shp[3] > 0) {
                    inputSize = (int) Math.min(shp[2], shp[3]);
                }
                return;
            }
        } catch (Throwable ignored) {}
    }

    private static void logMetadata(OrtSession sess) {
        // Logs once per process, even after resetSession creates a new session.
        if (metadataLogged) return;
        metadataLogged = true;
        log.debug("[face-mesh] session: " + MODEL_PATH);
        try {
            for (String n : sess.getInputNames())  log.debug("  in : " + n + " " + sess.getInputInfo().get(n));
            for (String n : sess.getOutputNames()) log.debug("  out: " + n + " " + sess.getOutputInfo().get(n));
            log.debug("[face-mesh] inputSize=" + inputSize);
        } catch (Throwable ignored) {}
    }

    /** Flatten a float tensor output of up to four dimensions to a 1-D float[]. */
    private static float[] flatten(Object obj) {
        if (obj instanceof float[] f) return f;
        if (obj instanceof float[][] f2) {
            int n = 0; for (float[] r : f2) n += r.length;
            float[] out = new float[n]; int i = 0;
            for (float[] r : f2) { System.arraycopy(r, 0, out, i, r.length); i += r.length; }
            return out;
        }
        if (obj instanceof float[][][] f3) {
            int n = 0;
            for (float[][] p : f3) for (float[] r : p) n += r.length;
            float[] out = new float[n]; int i = 0;
            for (float[][] p : f3) for (float[] r : p) { System.arraycopy(r, 0, out, i, r.length); i += r.length; }
            return out;
        }
        if (obj instanceof float[][][][] f4) {
            int n = 0;
            for (float[][][] a : f4) for (float[][] p : a) for (float[] r : p) n += r.length;
            float[] out = new float[n]; int i = 0;
            for (float[][][] a : f4) for (float[][] p : a) for (float[] r : p) {
                System.arraycopy(r, 0, out, i, r.length); i += r.length;
            }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        // A crop already at model size and of type INT_RGB is used as is, without redrawing.
        if (src.getWidth() == w && src.getHeight() == h && src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Close and drop the cached session. */
    public static synchronized void resetSession() {
        if (session != null) {
            try { session.close(); } catch (Exception ignored) {}
            session = null;
        }
    }
}
