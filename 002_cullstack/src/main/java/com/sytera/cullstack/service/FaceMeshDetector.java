package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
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
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facial landmark estimator backed by an ONNX model ({@code face_mesh.onnx}).
 * Input is a {@code [1,3,H,W]} float32 NCHW tensor normalised to [0,1]; output
 * is the mesh coordinates.
 *
 * <p>Exports differ in their output layout, and some take the face crop as extra
 * {@code crop_*} scalar inputs. The input size is read from the session at load
 * time and the outputs are decoded by shape.
 *
 * <p><b>Contract</b>:
 * <ul>
 *   <li>F1 — Loader is lazy. If the model is missing, every call returns null.</li>
 *   <li>F2 — Never rethrows from {@link #detect}; inference errors collapse to null.</li>
 *   <li>F3 — Thread-safe: the session is created once under a synchronised block.</li>
 *   <li>F4 — {@link Mesh} coordinates are in the original image frame, not the
 *            crop plane.</li>
 * </ul>
 */
public final class FaceMeshDetector {

    private static final Logger log = LoggerFactory.getLogger(FaceMeshDetector.class);

    public static final File MODEL_PATH =
        new File(AIService.MODELS_DIR, "face_mesh.onnx");

    /** MediaPipe landmark indices for the two eyes — 6 points each in standard topology. */
    public static final int[] LEFT_EYE_IDX  = {33, 160, 158, 133, 153, 144};
    public static final int[] RIGHT_EYE_IDX = {362, 385, 387, 263, 373, 380};

    /**
     * Padding added on each side of the detector box, as a fraction of its larger
     * side, when the face has no eye landmarks to centre the crop on.
     */
    private static final float CROP_PADDING_FRAC = 0.25f;

    /**
     * Volatile so the unlocked first read in getOrCreateSession sees a fully published session.
     * Writes happen only under the class monitor.
     */
    private static volatile OrtSession session;
    private static volatile boolean metadataLogged;

    /** Square input side: the smaller of the model's H/W; falls back to 192. */
    private static volatile int inputSize = 192;

    private FaceMeshDetector() {}

    // ── Types ────────────────────────────────────────────────────────────

    /**
     * Mesh output. {@code xy} is {@code [x0,y0, x1,y1, …]} in ORIGINAL image
     * coordinates (not the detector-crop plane — F4).
     */
    public record Mesh(float[] xy, int numLandmarks, float confidence,
                       int cropX, int cropY, int cropSize) {
        /** Convenience: x in the crop's normalised plane. */
        public float xNorm(int i) { return cropSize > 0 ? (x(i) - cropX) / (float) cropSize : x(i); }
        /**
         * With cropSize 0 both norm accessors return the raw coordinate rather than dividing by
         * zero.
         */
        public float yNorm(int i) { return cropSize > 0 ? (y(i) - cropY) / (float) cropSize : y(i); }
        public float x(int i) { return xy[i * 2]; }
        public float y(int i) { return xy[i * 2 + 1]; }
    }

    // ── Public API ───────────────────────────────────────────────────────

    public static boolean isModelAvailable() {
        // A zero-length file counts as unavailable, so detect returns null before any session is
        // attempted.
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /** Expected input plane size discovered from the model's metadata. */
    public static int getInputSize() { return inputSize; }

    /**
     * Return the face mesh for the given face detection.
     *
     * @param img     original BufferedImage
     * @param face    detected face from {@link FaceDetector} (provides landmarks +
     *                the bbox to seed the mesh-crop)
     * @return mesh, or null if disabled / failed
     */
    public static Mesh detect(BufferedImage img, FaceDetector.Face face) {
        // Null image or face, or no model file, returns null without touching the session (F1).
        if (!isModelAvailable() || img == null || face == null) return null;

        try {
            OrtSession sess = getOrCreateSession();
            if (sess == null) return null;

            // Square crop around the face: eye-centred when eye landmarks exist,
            // otherwise the padded detector bbox.
            float[] lms = face.landmarks();
            int cx, cy, cs;
            if (lms != null && lms.length >= 4) {
                // The first four landmark values are read as two eye points (x0,y0,x1,y1). Eyes at
                // (100,200) and (160,200) give iod 60, crop centre (130,230) and side 210.
                float ex = (lms[0] + lms[2]) / 2f, ey = (lms[1] + lms[3]) / 2f;
                float iod = (float) Math.hypot(lms[2] - lms[0], lms[3] - lms[1]);
                // Eye-centred square crop, 3.5 × the inter-eye distance on a side.
                cx = Math.round(ex);
                cy = Math.round(ey + iod * 0.5f); // shift down, most of the face is below the eyes
                cs = Math.round(iod * 3.5f);
            } else {
                cx = face.x() + face.w() / 2;
                cy = face.y() + face.h() / 2;
                // Fallback side is 1.5 × the larger box side, e.g. a 200×160 box gives 300.
                cs = Math.round(Math.max(face.w(), face.h()) * (1f + CROP_PADDING_FRAC * 2));
            }
            // x0/y0 clamp the crop's top-left to the image. The min below then shrinks the side to
            // the smaller of the width and height that still fit.
            int half = cs / 2;
            int x0 = Math.max(0, cx - half);
            int y0 = Math.max(0, cy - half);
            // Clip to image — ensures the crop is square AND inside the source.
            cs = Math.min(Math.min(img.getWidth(),  cx + half) - x0,
                          Math.min(img.getHeight(), cy + half) - y0);
            // Crops under 16 px are rejected rather than upscaled into the model input.
            if (cs < 16) return null;
            // Re-center after clipping.
            int cxR = Math.max(0, Math.min(img.getWidth()  - cs, cx - cs / 2));
            int cyR = Math.max(0, Math.min(img.getHeight() - cs, cy - cs / 2));

            // The subimage shares the source raster. resize draws it into a new buffer unless it
            // already matches the input size and TYPE_INT_RGB.
            BufferedImage crop = img.getSubimage(cxR, cyR, cs, cs);
            BufferedImage scaled = resize(crop, inputSize, inputSize);

            // Float32 NCHW, normalised [0, 1]
            FloatBuffer buf = FloatBuffer.allocate(3 * inputSize * inputSize);
            for (int c = 0; c < 3; c++) {
                // Shift 16/8/0 pulls R/G/B out of getRGB's packed ARGB, writing one full channel
                // plane at a time.
                int shift = (2 - c) * 8;           // RGB source, NCHW target
                for (int y = 0; y < inputSize; y++)
                    for (int x = 0; x < inputSize; x++) {
                        int rgb = scaled.getRGB(x, y);
                        float v = ((rgb >> shift) & 0xFF) / 255f;
                        buf.put(v);
                    }
            }
            // put advanced the position to the end; the tensor is built from the buffer's current
            // position.
            buf.rewind();

            OrtEnvironment env = OrtEnvironment.getEnvironment();
            Set<String> inputNames = sess.getInputNames();
            // The first name the set yields is fed the image. A crop_* name iterated first would
            // receive the image tensor.
            String primary = inputNames.iterator().next();

            try (OnnxTensor image = OnnxTensor.createTensor(env, buf,
                    new long[]{1, 3, inputSize, inputSize})) {
                // Feed any extra crop_* scalars if the model expects them.
                Map<String, OnnxTensor> feeds = new HashMap<>();
                feeds.put(primary, image);
                // Crop scalars are closed in the finally whether run succeeds or throws; the image
                // tensor is closed by its own try.
                OnnxTensor cx1 = null, cy1 = null, cw = null, ch = null;
                try {
                    if (inputNames.contains("crop_x1")) cx1 = intScalar(env, cxR);
                    if (inputNames.contains("crop_y1")) cy1 = intScalar(env, cyR);
                    // The crop is square, so cs is sent for both width and height.
                    if (inputNames.contains("crop_width"))  cw = intScalar(env, cs);
                    if (inputNames.contains("crop_height")) ch = intScalar(env, cs);
                    if (cx1 != null) feeds.put("crop_x1", cx1);
                    if (cy1 != null) feeds.put("crop_y1", cy1);
                    if (cw  != null) feeds.put("crop_width",  cw);
                    if (ch  != null) feeds.put("crop_height", ch);

                    try (OrtSession.Result res = sess.run(feeds)) {
                        // Only the presence of crop_x1 decides whether outputs are treated as
                        // already in original-image coordinates.
                        return decodeMesh(res, cxR, cyR, cs, cs, cx1 != null);
                    }
                } finally {
                    if (cx1 != null) cx1.close();
                    if (cy1 != null) cy1.close();
                    if (cw  != null) cw.close();
                    if (ch  != null) ch.close();
                }
            }

        } catch (Throwable t) {
            log.warn("[face-mesh] inference failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Builds an int32 tensor of shape [1,1] holding v.
     */
    private static OnnxTensor intScalar(OrtEnvironment env, int v) throws OrtException {
        IntBuffer ib = IntBuffer.allocate(1);
        ib.put(v); ib.rewind();
        return OnnxTensor.createTensor(env, ib, new long[]{1, 1});
    }

    // ── Decoding ─────────────────────────────────────────────────────────

    private static Mesh decodeMesh(OrtSession.Result res, int cropX, int cropY,
                                    int cropW, int cropH, boolean hasCropInput)
            throws OrtException {
        // Scales model-plane coordinates to crop pixels, e.g. a 384 px crop on a 192 input gives
        // 2.0.
        float sx = (float) cropW / inputSize;
        float sy = (float) cropH / inputSize;

        // First pass: a single-value tensor is taken as the confidence logit.
        float bestConf = 1f;
        boolean hasConf = false;
        for (Map.Entry<String, OnnxValue> e : res) {
            if (!(e.getValue() instanceof OnnxTensor ten)) continue;
            float[] flat = flatten(ten.getValue());
            if (flat.length == 1) {
                // Sigmoid of the logit: 0 gives 0.5, 2 gives about 0.88.
                bestConf = (float) (1.0 / (1.0 + Math.exp(-flat[0])));
                hasConf = true;
                break;
            }
        }

        // Second pass: the first tensor that looks like landmarks (≥ 60 points).
        for (Map.Entry<String, OnnxValue> e : res) {
            if (!(e.getValue() instanceof OnnxTensor ten)) continue;
            Object v = ten.getValue();
            // Integer [batch][points][coords] outputs use batch 0 only and are stored as-is, with
            // no crop offset or sx/sy scaling.
            if (v instanceof int[][][] m && m.length > 0 && m[0].length >= 60 && m[0][0].length >= 2) {
                int n = m[0].length;
                float[] xy = new float[n * 2];
                for (int i = 0; i < n; i++) {
                    xy[i * 2]     = m[0][i][0];
                    xy[i * 2 + 1] = m[0][i][1];
                }
                return new Mesh(xy, n, bestConf, cropX, cropY, cropW);
            }
            // A flat int output needs at least 120 values and a multiple of 3, read as x,y,z
            // triples.
            if (v instanceof int[] ints && ints.length >= 60 * 2 && ints.length % 3 == 0) {
                int n = ints.length / 3;
                float[] xy = new float[n * 2];
                for (int i = 0; i < n; i++) {
                    xy[i * 2]     = ints[i * 3];
                    xy[i * 2 + 1] = ints[i * 3 + 1];
                }
                return new Mesh(xy, n, bestConf, cropX, cropY, cropW);
            }

            // Non-float outputs flatten to an empty array and fail both stride tests below.
            float[] flat = flatten(v);
            if (hasConf && flat.length == 1) continue;
            int stride, n;
            // Stride 3 is tried first unless the tensor's last dimension is 2, so a length
            // divisible by both 2 and 3 is otherwise read as triples, e.g. 1404 values give 468 points.
            long[] shp = ten.getInfo().getShape();
            long lastDim = shp.length > 1 ? shp[shp.length - 1] : 0;
            if (lastDim != 2 && flat.length % 3 == 0 && (flat.length / 3) >= 60) { stride = 3; n = flat.length / 3; }
            else if (flat.length % 2 == 0 && (flat.length / 2) >= 60) { stride = 2; n = flat.length / 2; }
            else continue;

            float[] xy = new float[n * 2];
            if (hasCropInput) {
                // The model already mapped the points into the original image.
                for (int i = 0; i < n; i++) {
                    xy[i * 2]     = flat[i * stride];
                    xy[i * 2 + 1] = flat[i * stride + 1];
                }
            } else {
                for (int i = 0; i < n; i++) {
                    // With cropX 100 and sx 2, a model x of 50 maps to 200 in the original image.
                    xy[i * 2]     = cropX + flat[i * stride]     * sx;
                    xy[i * 2 + 1] = cropY + flat[i * stride + 1] * sy;
                }
            }
            return new Mesh(xy, n, bestConf, cropX, cropY, cropW);
        }
        // Null when no output has at least 60 points.
        return null;
    }

    /**
     * Returns null while the model file is absent; otherwise creates the session at most once
     * until resetSession.
     */
    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession s = session;
        if (s != null) return s;
        synchronized (FaceMeshDetector.class) {
            if (session == null && MODEL_PATH.isFile()) {
                session = AIService.createSession(MODEL_PATH);
                // The input size is read from this session before the lock is released, so later
                // crops resize to the model's plane.
                detectInputSize(session);
                logMetadata(session);
            }
            return session;
        }
    }

    /**
     * Only the first tensor input is inspected. A dynamic shape like [1,3,-1,-1] keeps the current
     * size.
     */
    private static void detectInputSize(OrtSession s) {
        try {
            for (String name : s.getInputNames()) {
                NodeInfo info = s.getInputInfo().get(name);
                if (info == null) continue;
                if (info.getInfo() instanceof TensorInfo ti) {
                    long[] shape = ti.getShape();
                    if (shape.length >= 4 && shape[2] > 0 && shape[3] > 0) {
                        // A non-square [1,3,256,192] input yields 192, and a 192×192 square is
                        // fed.
                        inputSize = (int) Math.min(shape[2], shape[3]);
                    }
                    break;
                }
            }
        } catch (Throwable ignored) { /* keep default */ }
    }

    /**
     * Logs once per process; sessions recreated after resetSession are not logged again.
     */
    private static void logMetadata(OrtSession s) {
        if (metadataLogged) return;
        metadataLogged = true;
        log.debug("[face-mesh] session: " + MODEL_PATH);
        try {
            for (String name : s.getInputNames())
                log.debug("  in : " + name + " " + s.getInputInfo().get(name));
            for (String name : s.getOutputNames())
                log.debug("  out: " + name + " " + s.getOutputInfo().get(name));
            log.debug("[face-mesh] inputSize=" + inputSize);
        } catch (Throwable ignored) {}
    }

    /**
     * Concatenates rows in row-major order. Types other than float arrays of rank 1–4 give an
     * empty array.
     */
    private static float[] flatten(Object v) {
        if (v instanceof float[]) return (float[]) v;
        if (v instanceof float[][]) {
            float[][] m = (float[][]) v;
            int n = 0; for (float[] r : m) n += r.length;
            float[] out = new float[n]; int k = 0;
            for (float[] r : m) { System.arraycopy(r, 0, out, k, r.length); k += r.length; }
            return out;
        }
        if (v instanceof float[][][]) {
            float[][][] m = (float[][][]) v;
            int n = 0; for (float[][] p : m) for (float[] r : p) n += r.length;
            float[] out = new float[n]; int k = 0;
            for (float[][] p : m) for (float[] r : p) { System.arraycopy(r, 0, out, k, r.length); k += r.length; }
            return out;
        }
        if (v instanceof float[][][][]) {
            float[][][][] m = (float[][][][]) v;
            int n = 0; for (float[][][] b : m) for (float[][] p : b) for (float[] r : p) n += r.length;
            float[] out = new float[n]; int k = 0;
            for (float[][][] b : m) for (float[][] p : b) for (float[] r : p) {
                System.arraycopy(r, 0, out, k, r.length); k += r.length;
            }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        // Any other source is drawn bilinearly into a new TYPE_INT_RGB image, dropping alpha.
        if (src.getWidth() == w && src.getHeight() == h
                && src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /** Minimum confidence threshold. */
    public static final float MIN_CONFIDENCE = 0.5f;

    /** Closes and drops the cached session. */
    public static synchronized void resetSession() {
        // Same class monitor as getOrCreateSession, so the next detect loads a fresh session.
        // inputSize keeps its last value.
        if (session != null) {
            try { session.close(); } catch (Exception ignored) {}
            session = null;
        }
    }
}
