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
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confidence-weighted open/closed eye classifier. Supports three pipelines,
 * tried in this order when available:
 *
 * <ol>
 *   <li><b>Classifier</b> — a single .onnx open/closed model (eye_state.onnx).</li>
 *   <li><b>FaceMesh + Blendshapes</b> — FaceMesh detects landmarks,
 *       Blendshapes yields per-eye blink values.</li>
 *   <li><b>FaceMesh + EAR</b> — FaceMesh landmarks feed a geometric
 *       Eye Aspect Ratio. No ML classifier needed.</li>
 * </ol>
 *
 * Fails open: missing models → no eye-state signal; a pipeline that fails
 * hands over to the next one, and if none produces a result the face gets
 * a neutral state.
 */
public final class EyeStateDetector {

    private static final Logger log = LoggerFactory.getLogger(EyeStateDetector.class);

    public static final File MODEL_PATH =
            new File(AIService.MODELS_DIR, "eye_state.onnx");

    /** Fraction of the face width used as a square crop around each eye. */
    private static final float EYE_CROP_FRACTION = 0.30f;

    /** Classifier probability above which an eye counts as closed. */
    public static final float CLOSED_THRESHOLD = 0.5f;

    /**
     * EAR values. At or below 0.21 = closed, at or above 0.30 = open. Between
     * them the derived closed probability falls linearly from 1 to 0.
     */
    public static final float EAR_CLOSED_THRESHOLD = 0.21f;
    public static final float EAR_OPEN_THRESHOLD   = 0.30f;

    /**
     * This threshold applies to both the face detector confidence and the FaceMesh confidence.
     */
    public static final float MIN_FACE_CONFIDENCE = 0.5f;

    /**
     * @param leftClosed       true from the classifier, Blendshapes or the EAR threshold
     * @param rightClosed      same
     * @param leftConfidence   closed probability: classifier probability if available;
     *                         else Blendshapes blink value; else EAR-derived probability
     * @param rightConfidence  same for the right eye
     */
    public record EyeState(boolean leftClosed, boolean rightClosed,
                           float leftConfidence, float rightConfidence) {
        public boolean bothClosed() { return leftClosed && rightClosed; }
        public boolean anyClosed()  { return leftClosed || rightClosed; }
    }

    private EyeStateDetector() {}

    /** True when at least one eye-state pipeline is available. */
    public static boolean isModelAvailable() {
        return FaceBlendshapes.isModelAvailable()
                || FaceMeshDetector.isModelAvailable()
                || hasClassifierModel();
    }

    /** True when the classifier model (eye_state.onnx) exists on disk. */
    public static boolean hasClassifierModel() {
        // A zero-length file counts as missing.
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /** True when FaceMesh is available for EAR or Blendshapes-based detection. */
    public static boolean hasFaceMeshModel() {
        return FaceMeshDetector.isModelAvailable();
    }

    /** True when the Blendshapes classifier model is installed. */
    public static boolean hasBlendshapesModel() {
        return FaceBlendshapes.isModelAvailable();
    }

    /**
     * One state per face. Tries pipelines in order: classifier → FaceMesh + Blendshapes →
     * FaceMesh + EAR. Faces below MIN_FACE_CONFIDENCE get neutral state.
     */
    public static List<EyeState> detect(BufferedImage image, List<FaceDetector.Face> faces) {
        // An empty list means no signal at all. Otherwise there is exactly one entry per face.
        if (!isModelAvailable()) return Collections.emptyList();
        if (image == null || faces == null || faces.isEmpty()) return Collections.emptyList();

        boolean hasClassifier = hasClassifierModel();
        boolean hasBlendshapes = hasBlendshapesModel();
        // Availability is checked once per call rather than once per face.
        boolean hasFaceMesh = hasFaceMeshModel();

        List<EyeState> out = new ArrayList<>(faces.size());
        for (FaceDetector.Face face : faces) {
            // A low-confidence face still gets a neutral entry, so out stays index-aligned with
            // faces.
            if (face.confidence() < MIN_FACE_CONFIDENCE) {
                out.add(new EyeState(false, false, 0f, 0f));
                continue;
            }

            EyeState result = null;

            // Try the classifier first when it is installed
            if (hasClassifier) {
                result = detectViaClassifier(image, face);
            }
            // Try Blendshapes if classifier didn't produce anything
            if (result == null && hasBlendshapes && hasFaceMesh) {
                result = detectViaBlendshapes(image, face);
            }
            // Fall back to EAR if both fail
            if (result == null && hasFaceMesh) {
                result = detectViaEAR(image, face);
            }

            out.add(result != null ? result : new EyeState(false, false, 0f, 0f));
        }
        return out;
    }

    /** Blendshapes-based: classify expressions → eyeBlinkLeft/Right. */
    private static EyeState detectViaBlendshapes(BufferedImage image, FaceDetector.Face face) {
        FaceMeshDetector.Mesh mesh = FaceMeshDetector.detect(image, face);
        if (mesh == null) return null;
        // A low-confidence mesh returns a non-null neutral state, which stops detect from trying
        // EAR for this face.
        if (mesh.confidence() < MIN_FACE_CONFIDENCE) {
            return new EyeState(false, false, 0f, 0f);
        }
        FaceBlendshapes.Result bs = FaceBlendshapes.classify(mesh);
        if (bs == null) return null;  // classification failed
        return new EyeState(bs.leftClosed(), bs.rightClosed(),
                bs.leftBlink(), bs.rightBlink());
    }

    /**
     * EAR-based geometric detection on the FaceMesh landmarks. Returns an
     * {@link EyeState} from the threshold comparison, a neutral state if the
     * mesh confidence is too low, or {@code null} if there is no usable mesh.
     */
    private static EyeState detectViaEAR(BufferedImage image, FaceDetector.Face face) {
        FaceMeshDetector.Mesh mesh = FaceMeshDetector.detect(image, face);
        if (mesh == null) return null;
        if (mesh.confidence() < MIN_FACE_CONFIDENCE) {
            return new EyeState(false, false, 0f, 0f);
        }
        int iMax = maxIndex(FaceMeshDetector.LEFT_EYE_IDX);
        int iMax2 = maxIndex(FaceMeshDetector.RIGHT_EYE_IDX);
        // The largest landmark index used by either eye must be below numLandmarks before mesh.x
        // and mesh.y are read.
        if (mesh.numLandmarks() <= Math.max(iMax, iMax2)) {
            return null;  // mesh malformed; bail
        }
        float leftEar  = computeEAR(mesh, FaceMeshDetector.LEFT_EYE_IDX);
        float rightEar = computeEAR(mesh, FaceMeshDetector.RIGHT_EYE_IDX);
        if (Float.isNaN(leftEar) || Float.isNaN(rightEar)) return null;

        // An eye is closed only at or below 0.21. An EAR of 0.22 counts as open even though its
        // derived probability is about 0.89.
        boolean leftClosed  = leftEar  <= EAR_CLOSED_THRESHOLD;
        boolean rightClosed = rightEar <= EAR_CLOSED_THRESHOLD;
        // Synthetic probability for the EyeState contract:
        // EAR <= 0.21 → prob 1.0; EAR >= 0.30 → prob 0.0; linear between.
        return new EyeState(leftClosed, rightClosed,
                earToClosedProbability(leftEar),
                earToClosedProbability(rightEar));
    }

    /**
     * 6-point Eye Aspect Ratio:
     * {@code EAR = (||p1-p5|| + ||p2-p4||) / (2 * ||p0-p3||)}, where
     * {@code p0}..{@code p5} are the eye landmarks in the order given by
     * {@link FaceMeshDetector}. Small EAR = small vertical gap relative to
     * horizontal span → closed eyelid. Returns NaN for a degenerate eye.
     */
    private static float computeEAR(FaceMeshDetector.Mesh mesh, int[] idx) {
        float p0x = mesh.x(idx[0]),  p0y = mesh.y(idx[0]);
        float p1x = mesh.x(idx[1]),  p1y = mesh.y(idx[1]);
        float p2x = mesh.x(idx[2]),  p2y = mesh.y(idx[2]);
        float p3x = mesh.x(idx[3]),  p3y = mesh.y(idx[3]);
        float p4x = mesh.x(idx[4]),  p4y = mesh.y(idx[4]);
        float p5x = mesh.x(idx[5]),  p5y = mesh.y(idx[5]);

        // Worked example: a = 4, b = 4, c = 20 gives EAR = 8 / 40 = 0.20, which is below 0.21, so
        // the eye is closed.
        double a = Math.hypot(p1x - p5x, p1y - p5y);
        double b = Math.hypot(p2x - p4x, p2y - p4y);
        double c = Math.hypot(p0x - p3x, p0y - p3y);
        // This avoids dividing by a near-zero horizontal span when the corner points coincide.
        if (c < 1e-3) return Float.NaN;
        return (float) ((a + b) / (2.0 * c));
    }

    /**
     * Map an EAR value to a synthetic "closed probability" in [0, 1].
     * Linear blend between the two thresholds.
     */
    private static float earToClosedProbability(float ear) {
        if (ear <= EAR_CLOSED_THRESHOLD) return 1f;
        if (ear >= EAR_OPEN_THRESHOLD)   return 0f;
        float span = EAR_OPEN_THRESHOLD - EAR_CLOSED_THRESHOLD;
        // For example, an EAR of 0.255 gives (0.30 − 0.255) / 0.09 = 0.5.
        return (EAR_OPEN_THRESHOLD - ear) / span;
    }

    /**
     * Starts at 0, so an empty array or all-negative indices yield 0.
     */
    private static int maxIndex(int[] vs) {
        int m = 0;
        for (int v : vs) if (v > m) m = v;
        return m;
    }

    private static EyeState detectViaClassifier(BufferedImage image, FaceDetector.Face face) {
        boolean held = false;
        try {
            OrtSession session = getOrCreateSession();
            if (session == null) return null;
            // Hold the read lock while the session is in use, so resetSession cannot close it
            // mid-inference. A session replaced in the meantime is not used.
            SESSION_LOCK.readLock().lock();
            held = true;
            if (session != EyeStateDetector.session) return null;
            // Spec is set before the session is published; it is null only after a reset. Copying
            // spec into a local also keeps one value for both eyes if resetSession runs meanwhile.
            InputSpec spec = EyeStateDetector.spec;
            if (spec == null) return null;

            float[] lm = face.landmarks();
            if (lm == null || lm.length < 4) return null;
            // The crop is 30% of the face width but at least 8 px. A 200 px face gives a 60 px
            // square, and a 20 px face gives 8 rather than 6.
            int eyeSize = Math.max(8, Math.round(face.w() * EYE_CROP_FRACTION));

            // The first four landmark values are used as left-eye x, y, then right-eye x, y, in
            // image pixels.
            float left  = classifyEye(session, spec, image, Math.round(lm[0]), Math.round(lm[1]), eyeSize);
            float right = classifyEye(session, spec, image, Math.round(lm[2]), Math.round(lm[3]), eyeSize);

            // The closed decision uses the percentage from preferences, e.g. 60 becomes 0.60. The
            // raw probabilities are kept as confidences.
            float threshold = AppPreferences.getClosedEyeThresholdPct() / 100f;
            return new EyeState(left >= threshold, right >= threshold, left, right);
        } catch (Throwable t) {
            log.warn("[eye-state] classifier failed: " + t.getMessage());
            return null;
        } finally {
            if (held) SESSION_LOCK.readLock().unlock();
        }
    }

    /** Crop a square eye patch around (cx, cy), resize to the model input, and return its closed probability. */
    private static float classifyEye(OrtSession session, InputSpec spec,
                                     BufferedImage image, int cx, int cy, int size) throws OrtException {
        int half = size / 2;
        // The crop is clamped to the image, so near an edge the patch is smaller and non-square
        // and resize stretches it. An eye centre outside the image gives w or h ≤ 0 and a
        // probability of 0.
        int x = Math.max(0, cx - half);
        int y = Math.max(0, cy - half);
        int w = Math.min(image.getWidth(),  cx + half) - x;
        int h = Math.min(image.getHeight(), cy + half) - y;
        if (w <= 0 || h <= 0) return 0f;

        BufferedImage patch = resize(image.getSubimage(x, y, w, h), spec.width, spec.height);

        int area = spec.width * spec.height;
        FloatBuffer buffer = FloatBuffer.allocate(area * spec.channels);
        if (spec.channels == 1) {
            // Grayscale — standard Rec.601 luminance.
            for (int py = 0; py < spec.height; py++) {
                for (int px = 0; px < spec.width; px++) {
                    int rgb = patch.getRGB(px, py);
                    int r = (rgb >> 16) & 0xFF;
                    int g = (rgb >>  8) & 0xFF;
                    int b =  rgb        & 0xFF;
                    buffer.put((0.299f * r + 0.587f * g + 0.114f * b) / 255.0f);
                }
            }
        } else {
            // RGB planar, scaled to [0, 1] with no mean/std.
            for (int channel = 0; channel < 3; channel++) {
                int shift = 16 - channel * 8;   // 16 = R, 8 = G, 0 = B
                for (int py = 0; py < spec.height; py++) {
                    for (int px = 0; px < spec.width; px++) {
                        buffer.put(((patch.getRGB(px, py) >> shift) & 0xFF) / 255.0f);
                    }
                }
            }
        }
        // put() leaves the position at the end, so rewind lets the tensor read from the first
        // value.
        buffer.rewind();

        long[] shape = { 1, spec.channels, spec.height, spec.width };
        try (OnnxTensor tensor = OnnxTensor.createTensor(
                     OrtEnvironment.getEnvironment(), buffer, shape);
             OrtSession.Result out = AIService.run(session,
                     Map.of(session.getInputNames().iterator().next(), tensor))) {
            return decodeProb(out);
        }
    }

    /** Accept several common binary-head shapes and return P(closed) in [0, 1]. */
    private static float decodeProb(OrtSession.Result out) throws OrtException {
        // Use the first float tensor output that holds at least one value.
        for (Map.Entry<String, OnnxValue> e : out) {
            // Non-tensor outputs are skipped, and so are tensors that flatten to nothing. If no
            // output qualifies, the eye counts as open with probability 0.
            if (!(e.getValue() instanceof OnnxTensor t)) continue;
            Object raw = t.getValue();
            float[] flat = flatten(raw);
            if (flat.length == 1) {
                // Single value already in [0, 1] — taken as P(closed).
                // Values outside that range are treated as logits and passed through sigmoid.
                float v = flat[0];
                // A value inside [0, 1] cannot be told apart from a small logit, so it is taken as
                // a probability. Only out-of-range values go through the sigmoid: 2.0 gives 0.88
                // and -3.0 gives 0.047.
                if (v < 0f || v > 1f) {
                    v = 1f / (1f + (float) Math.exp(-v));
                }
                return v;
            }
            // Only the first two values are read, so a longer output is treated as [open, closed]
            // plus ignored extras.
            if (flat.length >= 2) {
                // Two-logit head [logit_open, logit_closed] → softmax index 1.
                float a = flat[0], b = flat[1];
                // Subtracting the max keeps exp from overflowing. For example, [1000, 1002]
                // becomes [-2, 0], giving 1 / (1 + e^-2) ≈ 0.88.
                float m = Math.max(a, b);
                float ea = (float) Math.exp(a - m), eb = (float) Math.exp(b - m);
                return eb / (ea + eb);
            }
        }
        return 0f;
    }

    /**
     * Handles float tensors of rank 1 to 3 in row-major order. Any other type gives an empty
     * array, so decodeProb moves on to the next output.
     */
    private static float[] flatten(Object raw) {
        if (raw instanceof float[] a) return a;
        if (raw instanceof float[][] a) {
            int total = 0; for (float[] r : a) total += r.length;
            float[] out = new float[total];
            int off = 0;
            for (float[] r : a) { System.arraycopy(r, 0, out, off, r.length); off += r.length; }
            return out;
        }
        if (raw instanceof float[][][] a) {
            // e.g. shape [1, 1, 2] for a 2-class head
            int total = 0;
            for (float[][] p : a) for (float[] r : p) total += r.length;
            float[] out = new float[total];
            int off = 0;
            for (float[][] p : a) for (float[] r : p) {
                System.arraycopy(r, 0, out, off, r.length); off += r.length;
            }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    private static volatile OrtSession session;
    private static volatile InputSpec spec;
    private static volatile boolean loggedMeta;
    private static final ReentrantReadWriteLock SESSION_LOCK = new ReentrantReadWriteLock();

    private static OrtSession getOrCreateSession() throws OrtException {
        // Lock-free fast path: after first call, any non-null session is valid.
        OrtSession s = session;
        if (s != null) return s;
        // Double-checked: a caller that waited on the lock finds session already set and skips
        // creation. The volatile fields make that write visible to the unlocked read above.
        synchronized (EyeStateDetector.class) {
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                spec = inspectInput(created);
                session = created;
                // loggedMeta is never cleared, so the model metadata is logged once per process
                // even across resetSession.
                if (!loggedMeta) {
                    log.debug("[eye-state] model: " + MODEL_PATH);
                    log.debug("  input: " + spec);
                    loggedMeta = true;
                }
            }
            return session;
        }
    }

    private static InputSpec inspectInput(OrtSession s) {
        try {
            String name = s.getInputNames().iterator().next();
            NodeInfo info = s.getInputInfo().get(name);
            if (info.getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                // Only a 4-D NCHW input is read. Dynamic dimensions come back as -1 and take the
                // defaults, so [1, -1, 32, 32] gives 1 channel at 32×32. Any other rank or any
                // exception falls back to grayscale 24×24.
                if (shape.length == 4) {
                    int c = (int) shape[1], h = (int) shape[2], w = (int) shape[3];
                    return new InputSpec(
                            c > 0 ? c : 1,
                            h > 0 ? h : 24,
                            w > 0 ? w : 24);
                }
            }
        } catch (Throwable ignored) { }
        // Defaults: grayscale 24×24.
        return new InputSpec(1, 24, 24);
    }

    private record InputSpec(int channels, int height, int width) {
        @Override public String toString() {
            return "channels=" + channels + " " + width + "×" + height;
        }
    }

    /** Drop the cached session (safe to call after replacing the .onnx file; waits for in-flight inference). */
    public static synchronized void resetSession() {
        // This uses the same class lock as session creation, so a reset cannot interleave with it.
        // The next classifier call reloads MODEL_PATH, and errors while closing are ignored.
        if (session != null) {
            SESSION_LOCK.writeLock().lock();
            try {
                try { session.close(); } catch (Exception ignored) {}
                session = null;
                spec = null;
            } finally {
                SESSION_LOCK.writeLock().unlock();
            }
        }
    }
}
