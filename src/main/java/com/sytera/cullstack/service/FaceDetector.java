package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.sytera.cullstack.util.AppPreferences;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Face detector backed by the YuNet ONNX model ({@code models/face_yunet.onnx}).
 * The image is scaled into the model's input (top-left aligned, black padding), one forward
 * pass yields per-cell class, objectness, box and landmark outputs at strides 8, 16 and 32,
 * which are decoded on the cell grid, thresholded, mapped back to source pixels and reduced
 * with a greedy NMS.
 */
public final class FaceDetector {

    private static final Logger log = LoggerFactory.getLogger(FaceDetector.class);

    /**
     * A detected face in source-image pixels. {@code landmarks} holds five (x, y) pairs in
     * YuNet's order: right eye, left eye, nose tip, right and left mouth corner (the subject's
     * sides, so the first eye is the one on the image's left). Confidence is 0..1.
     */
    public record Face(int x, int y, int w, int h, float confidence, float[] landmarks) {}

    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "face_yunet.onnx");

    private static final int[] STRIDES = {8, 16, 32};
    /** Input edge used when the model declares a dynamic size. */
    private static final int DEFAULT_INPUT = 640;
    /** Overlap above which the weaker of two boxes is dropped (OpenCV's default). */
    static final float NMS_IOU_THRESHOLD = 0.3f;

    private static volatile OrtSession session;
    private static volatile int inputW = DEFAULT_INPUT, inputH = DEFAULT_INPUT;

    private FaceDetector() {}

    public static boolean isModelAvailable() {
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /** Faces in the image, best first; empty when the model is missing or inference fails. */
    public static List<Face> detect(BufferedImage image) {
        if (!isModelAvailable() || image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return Collections.emptyList();
        }
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Collections.emptyList();
            int w = inputW, h = inputH;
            float scale = Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
            BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), null);
            g.dispose();

            // Planar BGR, raw 0..255 values, as OpenCV feeds the network.
            int[] px = canvas.getRGB(0, 0, w, h, null, 0, w);
            FloatBuffer fb = FloatBuffer.allocate(3 * w * h);
            for (int shift : new int[]{0, 8, 16}) {
                for (int p : px) fb.put((p >> shift) & 0xFF);
            }
            fb.rewind();

            try (OnnxTensor input = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), fb,
                         new long[]{1, 3, h, w});
                 OrtSession.Result r = AIService.run(s, Map.of(s.getInputNames().iterator().next(), input))) {
                float[][][] heads = new float[4][STRIDES.length][];
                String[] kinds = {"cls", "obj", "bbox", "kps"};
                for (int k = 0; k < 4; k++) {
                    for (int i = 0; i < STRIDES.length; i++) {
                        OnnxValue v = r.get(kinds[k] + "_" + STRIDES[i]).orElse(null);
                        // Differently named graphs keep OpenCV's order: all cls, obj, bbox, then kps.
                        if (v == null && r.size() == 12) v = r.get(k * STRIDES.length + i);
                        if (!(v instanceof OnnxTensor t)) return Collections.emptyList();
                        heads[k][i] = flatten(t.getValue());
                    }
                }
                float threshold = AppPreferences.getFaceConfThresholdPct() / 100f;
                List<Face> faces = decode(heads[0], heads[1], heads[2], heads[3], w, h, scale,
                        threshold, image.getWidth(), image.getHeight());
                return nms(faces, NMS_IOU_THRESHOLD);
            }
        } catch (Throwable t) {
            log.warn("[face-detector] inference failed: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Decodes the per-stride heads. Each cell's score is {@code sqrt(cls * obj)} (both clamped
     * to 0..1); the box centre is {@code (cell + offset) * stride}, its size {@code exp(d) * stride},
     * and each landmark {@code (cell + offset) * stride}. Model coordinates are divided by
     * {@code scale} and boxes clipped to the image.
     */
    static List<Face> decode(float[][] cls, float[][] obj, float[][] bbox, float[][] kps,
                             int inW, int inH, float scale, float threshold, int imgW, int imgH) {
        List<Face> out = new ArrayList<>();
        for (int si = 0; si < STRIDES.length; si++) {
            int st = STRIDES[si], cols = inW / st, rows = inH / st;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int idx = r * cols + c;
                    if (idx >= cls[si].length || idx >= obj[si].length) continue;
                    float score = (float) Math.sqrt(clamp01(cls[si][idx]) * clamp01(obj[si][idx]));
                    if (score < threshold) continue;
                    float cx = (c + bbox[si][idx * 4]) * st, cy = (r + bbox[si][idx * 4 + 1]) * st;
                    float bw = (float) Math.exp(bbox[si][idx * 4 + 2]) * st;
                    float bh = (float) Math.exp(bbox[si][idx * 4 + 3]) * st;
                    int x1 = Math.max(0, Math.round((cx - bw / 2) / scale));
                    int y1 = Math.max(0, Math.round((cy - bh / 2) / scale));
                    int x2 = Math.min(imgW, Math.round((cx + bw / 2) / scale));
                    int y2 = Math.min(imgH, Math.round((cy + bh / 2) / scale));
                    if (x2 <= x1 || y2 <= y1) continue;
                    float[] lm = new float[10];
                    for (int n = 0; n < 5; n++) {
                        lm[2 * n] = (kps[si][idx * 10 + 2 * n] + c) * st / scale;
                        lm[2 * n + 1] = (kps[si][idx * 10 + 2 * n + 1] + r) * st / scale;
                    }
                    out.add(new Face(x1, y1, x2 - x1, y2 - y1, score, lm));
                }
            }
        }
        return out;
    }

    /** Greedy NMS: highest confidence first, dropping boxes overlapping a kept one above {@code iou}. */
    static List<Face> nms(List<Face> faces, float iou) {
        List<Face> sorted = new ArrayList<>(faces);
        sorted.sort((a, b) -> Float.compare(b.confidence(), a.confidence()));
        List<Face> kept = new ArrayList<>();
        for (Face f : sorted) {
            boolean overlaps = false;
            for (Face k : kept) {
                if (iou(f, k) > iou) { overlaps = true; break; }
            }
            if (!overlaps) kept.add(f);
        }
        return kept;
    }

    private static float iou(Face a, Face b) {
        int ix = Math.max(a.x(), b.x()), iy = Math.max(a.y(), b.y());
        int ax = Math.min(a.x() + a.w(), b.x() + b.w()), ay = Math.min(a.y() + a.h(), b.y() + b.h());
        long inter = (long) Math.max(0, ax - ix) * Math.max(0, ay - iy);
        long union = (long) a.w() * a.h() + (long) b.w() * b.h() - inter;
        return union <= 0 ? 0f : (float) inter / union;
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /** Flattens float[] .. float[][][] (YuNet heads are [1, cells, n]) to float[]. */
    private static float[] flatten(Object v) {
        if (v instanceof float[] a) return a;
        if (v instanceof float[][] a) {
            int n = 0; for (float[] r : a) n += r.length;
            float[] out = new float[n]; int o = 0;
            for (float[] r : a) { System.arraycopy(r, 0, out, o, r.length); o += r.length; }
            return out;
        }
        if (v instanceof float[][][] a) {
            int n = 0; for (float[][] p : a) for (float[] r : p) n += r.length;
            float[] out = new float[n]; int o = 0;
            for (float[][] p : a) for (float[] r : p) { System.arraycopy(r, 0, out, o, r.length); o += r.length; }
            return out;
        }
        return new float[0];
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession s = session;
        if (s != null) return s;
        synchronized (FaceDetector.class) {
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                // Fixed NCHW input sizes win; dynamic ones keep 640 (a multiple of 32).
                try {
                    NodeInfo in = created.getInputInfo().get(created.getInputNames().iterator().next());
                    if (in.getInfo() instanceof TensorInfo ti && ti.getShape().length == 4) {
                        long[] sh = ti.getShape();
                        inputH = sh[2] > 0 ? (int) sh[2] : DEFAULT_INPUT;
                        inputW = sh[3] > 0 ? (int) sh[3] : DEFAULT_INPUT;
                    }
                } catch (Throwable t) {
                    log.debug("[face-detector] input shape unread: " + t.getMessage());
                }
                session = created;
                log.debug("[face-detector] model " + MODEL_PATH + " input " + inputW + "x" + inputH);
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
