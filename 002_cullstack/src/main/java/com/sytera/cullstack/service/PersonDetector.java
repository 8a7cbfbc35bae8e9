package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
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
 * Person localisation with a COCO-trained YOLOv8 ONNX model.
 *
 * <p>The model is looked up at {@link #MODEL_PATH} ({@code person_detect.onnx} in the models
 * directory), falling back to the older {@code yolov8_person.onnx} name. Only the class-0
 * "person" channel is used.
 *
 * <p>Call {@link #isModelAvailable()} before use; {@link #detect} returns an empty list when the
 * model is absent or inference fails, never an error.
 *
 * <p>Input size and pixel scaling are read from the model's declared shapes, and the decode
 * handles both channel-major and anchor-major output layouts. Sessions are created through
 * {@link AIService#createSession}.
 */
public final class PersonDetector {

    private static final Logger log = LoggerFactory.getLogger(PersonDetector.class);

    /** Canonical model location. */
    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "person_detect.onnx");
    /** Older fallback name — installs that already dropped the model keep working. */
    public static final File LEGACY_MODEL_PATH = new File(AIService.MODELS_DIR, "yolov8_person.onnx");

    /**
     * Returns the first name that is a regular file of non-zero length, canonical name first. A
     * zero-length file counts as absent.
     */
    public static File modelPath() {
        if (MODEL_PATH.isFile() && MODEL_PATH.length() > 0) return MODEL_PATH;
        if (LEGACY_MODEL_PATH.isFile() && LEGACY_MODEL_PATH.length() > 0) return LEGACY_MODEL_PATH;
        return MODEL_PATH; // neither present: report the canonical name
    }

    /** Default input size. Dynamic axes are honoured via {@link #modelInputSize}. */
    public static final int INPUT_SIZE = 640;
    /** YOLOv8 pyramid strides used to decode grid-relative anchor output. */
    private static final int[] STRIDES = {8, 16, 32};
    /** COCO class 0. */
    public static final int PERSON_CLASS = 0;
    /** Person confidence threshold; detection reads the runtime value from {@link AppPreferences#getPersonConfThresholdPct()}. */
    public static final float CONF_THRESHOLD = 0.25f;
    /** NMS IoU threshold. */
    public static final float NMS_IOU_THRESHOLD = 0.45f;

    // ── Session ────────────────────────────────────────────────────────────
    private static volatile OrtSession session;
    /** Held for reading while a session runs, and for writing while it is closed. */
    private static final ReentrantReadWriteLock SESSION_LOCK = new ReentrantReadWriteLock();
    /**
     * Overwritten with the graph's declared input height when a session is created. It keeps
     * INPUT_SIZE when that dimension is dynamic (non-positive) or inspection fails.
     */
    private static volatile int modelInputSize = INPUT_SIZE;
    /** Divisor applied to the [0,255] canvas pixels: 255 for raw-pixel exports, 1 for exports
     *  that scale in-graph. Inferred from the graph's declared output shape. */
    private static volatile float pixelScale = 255f;
    /**
     * Set once and never cleared by resetSession, so the debug shape dump runs only for the first
     * model loaded in the process.
     */
    private static volatile boolean metadataLogged;

    private PersonDetector() {}

    // ── Result ─────────────────────────────────────────────────────────────

    /** A detected person in source-image pixel coordinates. */
    public record Person(int x, int y, int w, int h, float confidence) {
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /** True when the person model is present in the models directory. */
    public static boolean isModelAvailable() {
        // Uses the same test as modelPath, so availability follows whichever name resolves.
        File file = modelPath();
        return file.isFile() && file.length() > 0;
    }

    /**
     * Detect COCO persons (class 0) in {@code image}. Returns an empty list — never throws —
     * when the model is absent or inference fails. Boxes are in source-image pixels.
     */
    public static List<Person> detect(BufferedImage image) {
        if (!isModelAvailable()) return Collections.emptyList();
        // Returns before any session is loaded, so a bad image never triggers model loading.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) return Collections.emptyList();
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Collections.emptyList();
            int srcW = image.getWidth(), srcH = image.getHeight();
            // Letterbox to model input, keeping the transform to map boxes back.
            float scale = Math.min(modelInputSize / (float) srcW, modelInputSize / (float) srcH);
            // Example: a 4000x3000 source into 640 gives scale 0.16, newW 640, newH 480, padX 0,
            // padY 80.
            int newW = Math.round(srcW * scale), newH = Math.round(srcH * scale);
            // Integer division puts an odd leftover pixel on the right or bottom. The decode
            // subtracts the same padX and padY, so boxes still line up.
            int padX = (modelInputSize - newW) / 2;
            int padY = (modelInputSize - newH) / 2;

            // TYPE_INT_RGB makes getRGB return packed RGB with no alpha to mask off.
            BufferedImage canvas = new BufferedImage(modelInputSize, modelInputSize, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas.createGraphics();
            g.setColor(new Color(114, 114, 114)); // YOLO letterbox grey
            g.fillRect(0, 0, modelInputSize, modelInputSize);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, padX, padY, newW, newH, null);
            g.dispose();

            // NCHW RGB planar float in [0,255] (divisor inferred from the graph — see pixelScale).
            int plane = modelInputSize * modelInputSize;
            FloatBuffer buf = FloatBuffer.allocate(3 * plane);
            // Writes every R value, then every G, then every B, each row-major, matching the
            // {1,3,H,W} shape below.
            for (int c : new int[]{16, 8, 0}) // R, G, B channel shifts
                for (int y = 0; y < modelInputSize; y++)
                    for (int x = 0; x < modelInputSize; x++)
                        buf.put(((canvas.getRGB(x, y) >> c) & 0xFF) / pixelScale);
            // put left the position at the end. The tensor is built from the buffer's remaining
            // elements, so the position must go back to zero first.
            buf.rewind();

            // Only the first declared input is fed. The graph must take the image as its single
            // input.
            String inputName = s.getInputNames().iterator().next();
            SESSION_LOCK.readLock().lock();
            try (OnnxTensor tensor = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), buf,
                    new long[]{1, 3, modelInputSize, modelInputSize});
                 OrtSession.Result result = s.run(Map.of(inputName, tensor))) {
                // decodeYolo copies the output into Java arrays before the try block closes the
                // tensor and result.
                return decodeYolo(result, scale, padX, padY, srcW, srcH);
            } finally {
                SESSION_LOCK.readLock().unlock();
            }
        } catch (Throwable t) {
            log.warn("[person-detector] inference failed: " + t.getMessage());
            return Collections.emptyList();
        }
    }

    // ── Decode ─────────────────────────────────────────────────────────────

    /** Element {@code i} of channel {@code ch}, whichever way the graph laid it out. */
    private static float valueAt(float[] flat, boolean anchorMajor, int numCh, int numAnchors, int ch, int i) {
        // Example with 84 channels and 8400 anchors, ch 4 and i 10: anchor-major index is 10*84+4
        // = 844, channel-major is 4*8400+10 = 33610.
        return anchorMajor ? flat[i * numCh + ch] : flat[ch * numAnchors + i];
    }

    /** Total anchors across the stride pyramid at the current input size. */
    private static int strideAnchorCount(int inputSize) {
        // At 640 this is 80² + 40² + 20² = 6400 + 1600 + 400 = 8400.
        int total = 0;
        for (int st : STRIDES) {
            int grid = inputSize / st;
            total += grid * grid;
        }
        return total;
    }

    /** YOLOv8 stride owning anchor {@code i} (grids run 8 → 16 → 32). */
    private static int strideOf(int i, int inputSize) {
        // At 640, anchors 0–6399 map to stride 8, 6400–7999 to 16, and 8000–8399 to 32. Any index
        // past the total falls back to 32.
        int offset = 0;
        for (int st : STRIDES) {
            int grid = inputSize / st;
            int count = grid * grid;
            if (i < offset + count) return st;
            offset += count;
        }
        return STRIDES[STRIDES.length - 1];
    }

    /** First anchor index of {@link #strideOf(int, int) strideOf}'s stride. */
    private static int strideBase(int st, int inputSize) {
        // At 640, stride 8 starts at 0, 16 at 6400 and 32 at 8000. A stride not in STRIDES returns
        // the total anchor count.
        int offset = 0;
        for (int s : STRIDES) {
            if (s == st) return offset;
            int grid = inputSize / s;
            offset += grid * grid;
        }
        return offset;
    }

    /**
     * Decodes the first tensor output into person boxes in source pixels, then applies NMS. It
     * returns empty for a rank other than 3, a batch other than 1, or a size mismatch.
     */
    private static List<Person> decodeYolo(OrtSession.Result result, float scale, int padX, int padY,
                                           int srcW, int srcH) throws OrtException {
        OnnxTensor tensor = null;
        for (Map.Entry<String, OnnxValue> e : result) {
            // Takes the first tensor in the result's iteration order.
            if (e.getValue() instanceof OnnxTensor t) { tensor = t; break; }
        }
        if (tensor == null) return Collections.emptyList();
        long[] shape = tensor.getInfo().getShape();
        if (shape.length != 3 || shape[0] != 1) return Collections.emptyList();

        // [1,C,N] or [1,N,C]: channels are few, anchors are many —
        // whichever dim is bigger is the anchor axis.
        int d1 = (int) shape[1], d2 = (int) shape[2];
        // Equal dimensions are treated as channel-major.
        boolean anchorMajor = d2 < d1;
        int numCh = anchorMajor ? d2 : d1, numAnchors = anchorMajor ? d1 : d2;
        float[] flat = flatten(tensor.getValue());
        // Also catches a non-float output, for which flatten returns an empty array.
        if (flat.length != numCh * numAnchors) return Collections.emptyList();

        // Anchor-major output carries an objectness channel (cx,cy,w,h,obj + classes);
        // channel-major output is cx,cy,w,h + class scores.
        int clsBase = anchorMajor ? 5 : 4;
        int nc = numCh - clsBase;
        // With a single class channel, the dominance check below is skipped.
        if (nc < 1) return Collections.emptyList();

        // Anchor-major output with exactly one anchor per grid cell and small channel-0 values
        // holds grid-relative cx,cy and log-space w,h that still need the stride decode.
        boolean xyWhEncoded = false;
        // The scan only runs when the anchor count matches the stride pyramid, e.g. 8400 at 640.
        if (anchorMajor && numAnchors == strideAnchorCount(modelInputSize)) {
            float maxAbsXY = 0f;
            for (int i = 0; i < numAnchors; i++)
                maxAbsXY = Math.max(maxAbsXY, Math.abs(valueAt(flat, true, numCh, numAnchors, 0, i)));
            // A single channel-0 magnitude of 16 or more leaves every value treated as already
            // being in input pixels.
            xyWhEncoded = maxAbsXY < 16f;
        }

        List<Person> out = new ArrayList<>();
        // The preference is a percentage, e.g. 25 becomes 0.25. CONF_THRESHOLD is not read here.
        float conf = AppPreferences.getPersonConfThresholdPct() / 100f;
        for (int i = 0; i < numAnchors; i++) {
            float cls0 = valueAt(flat, anchorMajor, numCh, numAnchors, clsBase + PERSON_CLASS, i);
            // Anchor-major score is the class value times the channel-4 objectness. Channel-major
            // uses the class value alone.
            float score = anchorMajor ? cls0 * valueAt(flat, anchorMajor, numCh, numAnchors, 4, i) : cls0;
            if (score < conf) continue;
            // Reject the box when any other class beats the person score.
            if (nc > 1) {
                float internal = valueAt(flat, anchorMajor, numCh, numAnchors, clsBase + PERSON_CLASS, i);
                boolean dominated = false;
                // Only a strictly higher class value rejects the box, so ties keep it. Raw class
                // values are compared, not the objectness product.
                for (int c = 0; c < nc; c++)
                    if (c != PERSON_CLASS
                            && valueAt(flat, anchorMajor, numCh, numAnchors, clsBase + c, i) > internal) {
                        dominated = true;
                        break;
                    }
                if (dominated) continue;
            }
            float cx = valueAt(flat, anchorMajor, numCh, numAnchors, 0, i);
            float cy = valueAt(flat, anchorMajor, numCh, numAnchors, 1, i);
            float w = valueAt(flat, anchorMajor, numCh, numAnchors, 2, i);
            float h = valueAt(flat, anchorMajor, numCh, numAnchors, 3, i);
            if (xyWhEncoded) {
                // Decode to input pixels: stride 8/16/32 pyramid, grids
                // enumerated row-major per stride.
                int st = strideOf(i, modelInputSize);
                int base = strideBase(st, modelInputSize);
                // Here "stride" is the number of cells per row, while st is the pixel stride.
                int stride = modelInputSize / st;
                int idx = i - base;
                // Example: st 16 at 640 gives 40 cells per row. idx 85 is column 5, row 2, so cx
                // 0.5 becomes (0.5+5)*16 = 88. A w of 0 becomes exp(0)*16 = 16.
                cx = (cx + idx % stride) * st;
                cy = (cy + idx / stride) * st;
                w = (float) Math.exp(w) * st;
                h = (float) Math.exp(h) * st;
            }
            // Model space (letterboxed, centre-based) → source-image space (top-left based).
            float x1f = (cx - w / 2f - padX) / scale, y1f = (cy - h / 2f - padY) / scale;
            float w0 = w / scale, h0 = h / scale;
            // Example with scale 0.16 and padY 80: cx 320, cy 240, w 64, h 96 gives x1 1800, y1
            // 700, width 400, height 600. Left and top are clamped to 0, and width and height are
            // clipped at the right and bottom edges.
            int x0 = Math.max(0, Math.round(x1f)), y0 = Math.max(0, Math.round(y1f));
            int bw = Math.min(srcW, Math.round(x1f + w0)) - x0, bh = Math.min(srcH, Math.round(y1f + h0)) - y0;
            // Boxes that lie entirely outside the source after clipping are dropped.
            if (bw <= 0 || bh <= 0) continue;
            out.add(new Person(x0, y0, bw, bh, score));
        }
        return nonMaxSuppression(out, NMS_IOU_THRESHOLD);
    }

    /** Flatten a float ORT output ([N], [R,N] or [B,R,N]) to a row-major array. */
    private static float[] flatten(Object value) {
        // Nested arrays are concatenated row by row. Any other type, such as a higher rank or
        // doubles, returns an empty array, which the caller's length check rejects.
        if (value instanceof float[] f) return f;
        if (value instanceof float[][] ff) {
            int n = 0;
            for (float[] row : ff) n += row.length;
            float[] out = new float[n];
            int p = 0;
            for (float[] row : ff) { System.arraycopy(row, 0, out, p, row.length); p += row.length; }
            return out;
        }
        if (value instanceof float[][][] fff) {
            int n = 0;
            for (float[][] b : fff) for (float[] r : b) n += r.length;
            float[] out = new float[n];
            int p = 0;
            for (float[][] b : fff) for (float[] r : b) { System.arraycopy(r, 0, out, p, r.length); p += r.length; }
            return out;
        }
        return new float[0];
    }

    private static List<Person> nonMaxSuppression(List<Person> boxes, float iouThreshold) {
        // Sorts the caller's list in place, highest confidence first. A candidate is kept unless
        // it overlaps an already-kept box by more than the threshold, so an IoU equal to the
        // threshold survives.
        boxes.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        List<Person> kept = new ArrayList<>();
        for (Person cand : boxes) {
            boolean suppressed = false;
            for (Person k : kept) {
                if (iou(cand, k) > iouThreshold) { suppressed = true; break; }
            }
            if (!suppressed) kept.add(cand);
        }
        return kept;
    }

    private static float iou(Person a, Person b) {
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y);
        int x2 = Math.min(a.x + a.w, b.x + b.w), y2 = Math.min(a.y + a.h, b.y + b.h);
        // Disjoint boxes give zero overlap. Example: two 10x10 boxes offset by 5 in x give
        // intersection 50, union 150, IoU 0.333.
        int inter = Math.max(0, x2 - x1) * Math.max(0, y2 - y1);
        int union = a.w * a.h + b.w * b.h - inter;
        // A non-positive union only arises from degenerate boxes, which score 0 instead of
        // dividing by it.
        return union <= 0 ? 0f : (float) inter / union;
    }

    // ── Session ────────────────────────────────────────────────────────────

    private static void inspectGraph(OrtSession s) {
        try {
            // Index 2 is the NCHW height. A dynamic dimension reads as non-positive and keeps the
            // current size.
            NodeInfo inInfo = s.getInputInfo().get(s.getInputNames().iterator().next());
            if (inInfo.getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                if (shape.length == 4 && shape[2] > 0) modelInputSize = (int) shape[2];
            }
            NodeInfo outInfo = s.getOutputInfo().get(s.getOutputNames().iterator().next());
            if (outInfo.getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                // A last dimension smaller than the middle one (anchor-major) selects divisor 1,
                // otherwise 255. This is the same layout test decodeYolo uses.
                if (shape.length == 3 && shape[1] > 0 && shape[2] > 0)
                    pixelScale = shape[2] < shape[1] ? 1f : 255f; // anchor-major output scales in-graph
            }
            log.info("[person-detector] input " + modelInputSize + "px, pixels/" + (int) pixelScale);
        } catch (Throwable t) {
            // A failure here leaves the defaults in place, and the session is still used.
            log.warn("[person-detector] graph inspection failed, using defaults: " + t.getMessage());
        }
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        // Fast path reads the volatile field once without locking. The lock is only taken while no
        // session exists.
        OrtSession local = session;
        if (local != null) return local;
        synchronized (PersonDetector.class) {
            // Rechecked under the lock. When the model is absent, null is returned, and detect
            // turns that into an empty list.
            if (session == null && isModelAvailable()) {
                session = AIService.createSession(modelPath());
                inspectGraph(session);
                if (!metadataLogged) {
                    log.debug("[person-detector] model: " + modelPath());
                    for (String name : session.getOutputNames())
                        if (session.getOutputInfo().get(name).getInfo() instanceof TensorInfo ti)
                            log.debug("  out: " + name + " shape=" + Arrays.toString(ti.getShape()));
                    metadataLogged = true;
                }
            }
            return session;
        }
    }

    /** Force a re-load (after a model swap). */
    public static synchronized void resetSession() {
        // Uses the same class monitor as session creation, so a reset cannot interleave with a
        // load. Close errors are swallowed and the field is cleared regardless, so the next detect
        // reloads. Input size and divisor are only replaced by the next inspection.
        if (session != null) {
            SESSION_LOCK.writeLock().lock();
            try { session.close(); } catch (Exception ignored) {} finally { SESSION_LOCK.writeLock().unlock(); }
            session = null;
        }
    }
}
