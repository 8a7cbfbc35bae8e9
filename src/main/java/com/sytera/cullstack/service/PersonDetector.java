package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.sytera.cullstack.util.AppPreferences;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Person detector backed by a YOLO-style ONNX model ({@code models/person_detect.onnx}).
 * A single forward pass over a letterboxed square input returns all person boxes, which are
 * mapped back to source-image coordinates and reduced with a greedy NMS. The decoder reads the
 * input size and output layout from the model's graph shapes.
 */
public final class PersonDetector {

    private static final Logger log = LoggerFactory.getLogger(PersonDetector.class);

    /** A detected person, in source-image coordinates. */
    public record Person(int x, int y, int w, int h, float confidence) {}

    /** Primary person-detector model file. */
    public static final File MODEL_PATH =
            new File(AIService.MODELS_DIR, "person_detect.onnx");

    /** Older model file name, used when the primary model file is absent or empty. */
    public static final File LEGACY_MODEL_PATH =
            new File(AIService.MODELS_DIR, "yolov8_person.onnx");

    /**
     * Picks the first non-empty file of the primary and legacy names. If neither qualifies it
     * still returns MODEL_PATH, so callers always get a path and must check it themselves, as
     * isModelAvailable does.
     */
    public static File modelPath() {
        if (MODEL_PATH.isFile() && MODEL_PATH.length() > 0) return MODEL_PATH;
        if (LEGACY_MODEL_PATH.isFile() && LEGACY_MODEL_PATH.length() > 0) return LEGACY_MODEL_PATH;
        return MODEL_PATH;
    }

    /** Default model input edge length. */
    public static final int INPUT_SIZE = 640;
    /** Strides of the detection heads over a square input. */
    private static final int[] STRIDES = {8, 16, 32};

    public static final int   PERSON_CLASS  = 0;
    public static final float CONF_THRESHOLD = 0.25f;
    public static final float NMS_IOU_THRESHOLD = 0.45f;

    /**
     * Volatile so the unlocked fast-path read in getOrCreateSession sees a fully assigned session
     * from another thread.
     */
    private static volatile OrtSession session;
    /** The model's actual input edge length, read from the graph's input shape. */
    private static volatile int modelInputSize = INPUT_SIZE;
    /** Divisor applied to 0–255 pixel values before inference. */
    private static volatile float pixelScale = 255f;
    private static final ReentrantReadWriteLock SESSION_LOCK = new ReentrantReadWriteLock();

    private PersonDetector() {}

    /** Whether a non-empty person model file is present. */
    public static boolean isModelAvailable() {
        File f = modelPath();
        return f.isFile() && f.length() > 0;
    }

    /**
     * Runs person detection on the image. Returns the detected persons (possibly
     * empty), or an empty list if the model is unavailable or inference fails.
     */
    public static List<Person> detect(BufferedImage image) {
        if (!isModelAvailable()) return Collections.emptyList();
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return Collections.emptyList();
        }
        boolean held = false;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Collections.emptyList();
            // Hold the read lock while the session is in use, so resetSession cannot close it
            // mid-inference. A session replaced in the meantime is not used.
            SESSION_LOCK.readLock().lock();
            held = true;
            if (s != session) return Collections.emptyList();

            int origW = image.getWidth(), origH = image.getHeight();

            // Letterbox onto a gray square canvas, keeping the aspect ratio.
            int size = modelInputSize;
            // The image is fitted inside the square with its aspect ratio kept. For 1920x1080 into
            // 640: scale = min(0.333, 0.593) = 0.333, dw = 640, dh = 360, padX = 0, padY = 140.
            float scale = Math.min((float) size / origW, (float) size / origH);
            int dw = Math.round(origW * scale), dh = Math.round(origH * scale);
            int padX = (size - dw) / 2, padY = (size - dh) / 2;

            BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas.createGraphics();
            g.setColor(new Color(114, 114, 114));
            g.fillRect(0, 0, size, size);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, padX, padY, dw, dh, null);
            g.dispose();

            // Planar CHW RGB float32, each value divided by pixelScale.
            FloatBuffer fb = FloatBuffer.allocate(3 * size * size);
            int[] chanShift = {16, 8, 0}; // R, G, B
            for (int shift : chanShift) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // The canvas is TYPE_INT_RGB, so getRGB packs the pixel as 0xRRGGBB. The
                        // shift selects one channel per outer pass, which produces the planar
                        // layout.
                        int v = (canvas.getRGB(x, y) >> shift) & 0xFF;
                        fb.put(v / pixelScale);
                    }
                }
            }
            // The puts leave the position at the end. Rewinding makes the tensor read from index
            // 0.
            fb.rewind();

            try (OnnxTensor input = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), fb,
                         new long[]{1, 3, size, size});
                 OrtSession.Result results = AIService.run(s,
                         Map.of(s.getInputNames().iterator().next(), input))) {
                return decodeYolo(results, scale, padX, padY, origW, origH);
            }
        } catch (Throwable e) {
            // Any Throwable, including native runtime errors, is turned into an empty result
            // rather than propagated.
            log.warn("[person-detector] inference failed: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (held) SESSION_LOCK.readLock().unlock();
        }
    }

    // ---- YOLO detection output decoder ----------------------------------------------------

    /** Flat lookup of the single-tensor output as [attr][anchor] or [anchor][attr]. */
    private static float at(float[] v, boolean attrMajor, int attrs, int anchors, int a, int i) {
        // When attrMajor is true, each anchor's attributes are contiguous. Otherwise each
        // attribute's values across all anchors are contiguous.
        return attrMajor ? v[i * attrs + a] : v[a * anchors + i];
    }

    /**
     * Total grid cells over all strides. For 640 this is 80² + 40² + 20² = 8400. Integer division
     * drops partial cells when size is not a multiple of the stride.
     */
    private static int strideAnchorCount(int size) {
        int n = 0;
        for (int st : STRIDES) {
            int span = size / st;
            n += span * span;
        }
        return n;
    }

    /**
     * Finds which stride block an anchor index falls in. For size 640, anchor 6500 passes the
     * first block (0–6399) and lands in stride 16 (6400–7999).
     */
    private static int strideOf(int anchor, int size) {
        int base = 0;
        for (int st : STRIDES) {
            int span = size / st;
            base += span * span;
            if (anchor < base) return st;
        }
        return STRIDES[STRIDES.length - 1];
    }

    /**
     * Offset of a stride's first anchor. For 640 and stride 16 this is 6400.
     */
    private static int strideBase(int stride, int size) {
        int base = 0;
        for (int st : STRIDES) {
            if (st == stride) return base;
            int span = size / st;
            base += span * span;
        }
        return base;
    }

    private static List<Person> decodeYolo(OrtSession.Result results,
            float scale, int padX, int padY, int origW, int origH) throws OrtException {
        OnnxTensor out = null;
        // Takes the first tensor in result order. Non-tensor outputs are skipped.
        for (Map.Entry<String, ?> e : results) {
            if (e.getValue() instanceof OnnxTensor t) { out = t; break; }
        }
        if (out == null) return Collections.emptyList();

        long[] shape = out.getInfo().getShape();
        // Only a rank-3 output with batch size 1 is decoded. Any other shape yields no persons.
        if (shape.length != 3 || shape[0] != 1) return Collections.emptyList();

        // Output is [1, attrs, anchors], or [1, anchors, attrs] when the last dimension is smaller.
        int d1 = (int) shape[1], d2 = (int) shape[2];
        boolean attrMajor = d2 < d1;
        // [1, 84, 8400] gives attrs = 84 and anchors = 8400. [1, 25200, 85] gives attrs = 85 and
        // anchors = 25200.
        int attrs   = attrMajor ? d2 : d1;
        int anchors = attrMajor ? d1 : d2;

        float[] v = flatten(out.getValue());
        // Guards against an output that flatten could not read (it returns an empty array) or
        // whose size disagrees with the shape.
        if (v.length != attrs * anchors) return Collections.emptyList();

        // Only the anchor-major layout is read with an objectness score at index 4 before the
        // class scores.
        boolean hasObjectness = attrMajor;
        int classStart = hasObjectness ? 5 : 4;
        int nc = attrs - classStart;
        if (nc < 1) return Collections.emptyList();

        // When every x value is tiny, the boxes are still in grid-cell units and must be
        // decoded against the stride grid.
        boolean gridRelativeBoxes = false;
        // The grid check applies only when the anchor count exactly matches the stride grids for
        // the current input size.
        if (attrMajor && anchors == strideAnchorCount(modelInputSize)) {
            float maxX = 0f;
            for (int i = 0; i < anchors; i++) {
                maxX = Math.max(maxX, Math.abs(at(v, true, attrs, anchors, 0, i)));
            }
            gridRelativeBoxes = maxX < 16f;
        }

        List<Person> persons = new ArrayList<>();
        float iou = NMS_IOU_THRESHOLD;
        // The preference is a percentage, so 25 becomes 0.25.
        float confThreshold = AppPreferences.getPersonConfThresholdPct() / 100f;
        for (int i = 0; i < anchors; i++) {
            float conf = at(v, attrMajor, attrs, anchors, classStart + PERSON_CLASS, i);
            // With objectness, the score compared and stored is class score × objectness.
            if (hasObjectness) conf *= at(v, attrMajor, attrs, anchors, 4, i);
            if (conf < confThreshold) continue;
            if (nc > 1) {
                // person class must be the argmax
                float top = at(v, attrMajor, attrs, anchors, classStart + PERSON_CLASS, i);
                boolean isArgmax = true;
                for (int c = 0; c < nc; c++) {
                    if (c != PERSON_CLASS
                            && at(v, attrMajor, attrs, anchors, classStart + c, i) > top) {
                        isArgmax = false;
                        break;
                    }
                }
                if (!isArgmax) continue;
            }
            float raw0 = at(v, attrMajor, attrs, anchors, 0, i);
            float raw1 = at(v, attrMajor, attrs, anchors, 1, i);
            float raw2 = at(v, attrMajor, attrs, anchors, 2, i);
            float raw3 = at(v, attrMajor, attrs, anchors, 3, i);
            float cx, cy, bw, bh;
            if (!gridRelativeBoxes) {
                cx = raw0;
                cy = raw1;
                bw = raw2;
                bh = raw3;
            } else {
                int st = strideOf(i, modelInputSize);
                int base = strideBase(st, modelInputSize);
                int span = modelInputSize / st;
                int local = i - base;
                // The cell offset is added to the in-cell position and scaled by the stride. For
                // anchor 6500 at 640: stride 16, local 100, span 40, giving column 20 and row 2.
                cx = (raw0 + (local % span)) * st;
                cy = (raw1 + (local / span)) * st;
                bw = (float) Math.exp(raw2) * st;
                bh = (float) Math.exp(raw3) * st;
            }

            // Undoes the letterbox. Padding is removed first, then the scale. With padY = 140 and
            // scale 1/3, a top edge at cy − bh/2 = 200 maps to (200 − 140) × 3 = 180.
            float mx = (cx - bw / 2 - padX) / scale;
            float my = (cy - bh / 2 - padY) / scale;
            float mw = bw / scale, mh = bh / scale;

            int px = Math.max(0, Math.round(mx));
            int py = Math.max(0, Math.round(my));
            // Width and height are capped to the image's right and bottom edges. Boxes that end up
            // empty are dropped.
            int pw = Math.min(origW, Math.round(mx) + Math.round(mw)) - px;
            int ph = Math.min(origH, Math.round(my) + Math.round(mh)) - py;
            if (pw > 0 && ph > 0) {
                persons.add(new Person(px, py, pw, ph, conf));
            }
        }
        return nonMaxSuppression(persons, iou);
    }

    /** Flattens an {@code Object value} of shape float[] / float[][] / float[][][] to float[]. */
    private static float[] flatten(Object value) {
        if (value instanceof float[] a) return a;
        if (value instanceof float[][] a) {
            int n = 0; for (float[] r : a) n += r.length;
            float[] out = new float[n]; int o = 0;
            for (float[] r : a) { System.arraycopy(r, 0, out, o, r.length); o += r.length; }
            return out;
        }
        if (value instanceof float[][][] a) {
            int n = 0; for (float[][] r1 : a) for (float[] r2 : r1) n += r2.length;
            float[] out = new float[n]; int o = 0;
            for (float[][] r1 : a) for (float[] r2 : r1) {
                System.arraycopy(r2, 0, out, o, r2.length); o += r2.length; }
            return out;
        }
        return new float[0];
    }

    private static List<Person> nonMaxSuppression(List<Person> dets, float iou) {
        // Sorts the caller's list in place, highest confidence first. The kept boxes therefore win
        // over weaker overlapping ones.
        dets.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        List<Person> kept = new ArrayList<>();
        for (Person d : dets) {
            boolean overlaps = false;
            for (Person k : kept) {
                // Strictly greater, so a box with IoU exactly at the threshold survives.
                if (iou(d, k) > iou) { overlaps = true; break; }
            }
            if (!overlaps) kept.add(d);
        }
        return kept;
    }

    private static float iou(Person a, Person b) {
        int ix = Math.max(a.x, b.x), iy = Math.max(a.y, b.y);
        int ax = Math.min(a.x + a.w, b.x + b.w), ay = Math.min(a.y + a.h, b.y + b.h);
        int inter = Math.max(0, ax - ix) * Math.max(0, ay - iy);
        int union = a.w * a.h + b.w * b.h - inter;
        // Degenerate boxes with no area count as non-overlapping rather than dividing by zero.
        return union <= 0 ? 0f : (float) inter / union;
    }

    // ---- model memoisation -----------------------------------------------------------------

    /** Whether the model path and output shapes have been logged. */
    private static volatile boolean metadataLogged;

    /** Reads the model's input size and pixel scale from its graph shapes. */
    private static void inspectGraph(OrtSession s) {
        try {
            NodeInfo in = s.getInputInfo().get(s.getInputNames().iterator().next());
            if (in.getInfo() instanceof TensorInfo ti) {
                long[] sh = ti.getShape(); // NCHW: [1,3,size,size]
                if (sh.length == 4 && sh[2] > 0) modelInputSize = (int) sh[2];
            }
            NodeInfo out0 = s.getOutputInfo().get(s.getOutputNames().iterator().next());
            if (out0.getInfo() instanceof TensorInfo ti) {
                long[] sh = ti.getShape(); // [1, d1, d2]
                if (sh.length == 3 && sh[1] > 0 && sh[2] > 0) {
                    // Anchor-major output takes raw 0–255 pixels; otherwise normalise to [0,1].
                    pixelScale = (sh[2] < sh[1]) ? 1f : 255f;
                }
            }
            log.info("[person-detector] input " + modelInputSize + "px, pixels/" + (int) pixelScale);
        } catch (Throwable t) {
            log.warn("[person-detector] graph inspection failed, using defaults: " + t.getMessage());
        }
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession s = session;
        if (s != null) return s;
        synchronized (PersonDetector.class) {
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(modelPath());
                // Runs once per created session, so a session reopened after resetSession re-reads
                // the input size and pixel scale. The session is published after it.
                inspectGraph(created);
                session = created;
                // The flag is never cleared, so the output shapes are logged once per process even
                // across resets.
                if (!metadataLogged) {
                    log.debug("[person-detector] model: " + modelPath());
                    for (String name : session.getOutputNames()) {
                        NodeInfo ni = session.getOutputInfo().get(name);
                        if (ni.getInfo() instanceof TensorInfo ti) {
                            log.debug("  out: " + name + " shape="
                                    + Arrays.toString(ti.getShape()));
                        }
                    }
                    metadataLogged = true;
                }
            }
            return session;
        }
    }

    /** Releases the ONNX session. */
    public static synchronized void resetSession() {
        // Same class monitor as getOrCreateSession, so a reset cannot interleave with session
        // creation.
        if (session != null) {
            SESSION_LOCK.writeLock().lock();
            try {
                try { session.close(); } catch (Exception ignored) {}
                session = null;
            } finally {
                SESSION_LOCK.writeLock().unlock();
            }
        }
    }
}
