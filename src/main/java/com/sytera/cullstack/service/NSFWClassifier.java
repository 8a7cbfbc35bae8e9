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
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whole-image NSFW classifier over an ONNX model in {@code models/nsfw.onnx}.
 *
 * <p>The input layout is read from the model's input node, and the pixel scale and bias are
 * found by calibrating on a neutral grey frame. The output is decoded to a probability of the
 * unsafe classes according to its shape and range, and compared against the user's NSFW
 * threshold percentage.</p>
 */
public final class NSFWClassifier {

    private static final Logger log = LoggerFactory.getLogger(NSFWClassifier.class);

    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "nsfw.onnx");

    /** Default probability cut for flagging an image as unsafe. */
    public static final float FLAG_THRESHOLD = 0.5f;

    /**
     * Session and spec are written together under the class lock and read without it by
     * classify(), hence volatile.
     */
    private static volatile OrtSession session;
    /** Input convention found by calibration when the session is created. */
    private static volatile InputSpec spec;
    private static volatile boolean metadataLogged;
    private static final ReentrantReadWriteLock SESSION_LOCK = new ReentrantReadWriteLock();

    private NSFWClassifier() {}

    public record Result(boolean unsafe, float probability) {
        public static final Result SAFE = new Result(false, 0f);
    }

    public static boolean isModelAvailable() {
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /**
     * Classify one image. Safe to call from any thread: the first caller loads and calibrates
     * the model under the class lock. Returns {@link Result#SAFE} when the model is missing or
     * inference fails.
     */
    public static Result classify(BufferedImage image) {
        // A missing model or null image returns SAFE without loading anything.
        if (!isModelAvailable() || image == null) return Result.SAFE;
        boolean held = false;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Result.SAFE;
            // Hold the read lock while the session is in use, so resetSession cannot close it
            // mid-inference. A session replaced in the meantime is not used.
            SESSION_LOCK.readLock().lock();
            held = true;
            if (s != session) return Result.SAFE;
            InputSpec sp = spec;
            // Null here when a reset cleared it between reads.
            if (sp == null) return Result.SAFE;   // no input convention available
            float ph = probeOnce(s, sp, image, true);
            // The flag cut is the user's sensitivity percentage on the probability scale.
            boolean unsafe = ph >= AppPreferences.getNsfwThresholdPct() / 100f;
            return new Result(unsafe, ph);
        } catch (Throwable t) {
            log.warn("[nsfw] inference failed: " + t.getMessage());
            return Result.SAFE;
        } finally {
            if (held) SESSION_LOCK.readLock().unlock();
        }
    }

    /**
     * Run the model on one image. Deliberately does NOT catch: calibration has to
     * tell an unreadable model from a readable one giving an unhelpful answer, which a swallowed
     * exception makes impossible.
     */
    private static float probeOnce(OrtSession s, InputSpec sp, BufferedImage image,
                                   boolean throughService) throws OrtException {
        // The image is stretched to the model's size, with no aspect ratio kept.
        BufferedImage scaled = resize(image, sp.width(), sp.height());
        // Capacity is exactly channels × width × height, e.g. 3 × 224 × 224 = 150,528 floats.
        FloatBuffer fb = FloatBuffer.allocate(sp.channels() * sp.width() * sp.height());

        if (sp.channels() == 1) {
            // Single channel: luma.
            for (int y = 0; y < sp.height(); y++) for (int x = 0; x < sp.width(); x++) {
                int argb = scaled.getRGB(x, y);
                float lum = (0.299f * ((argb >> 16) & 0xFF)
                        + 0.587f * ((argb >> 8) & 0xFF)
                        + 0.114f * (argb & 0xFF));
                // Each value is pixel / scale − bias: with 127.5 and 1, pixel 0 gives −1 and 255
                // gives 1; with 255 and 0, the range is [0, 1].
                fb.put(lum / sp.scale() - sp.bias());
            }
        } else if (sp.channelsLast()) {
            // NHWC, RGB: walking the buffer in (h, w, c) order writes NHWC directly.
            for (int y = 0; y < sp.height(); y++) for (int x = 0; x < sp.width(); x++) {
                int argb = scaled.getRGB(x, y);
                fb.put(((argb >> 16) & 0xFF) / sp.scale() - sp.bias());  // R
                fb.put(((argb >> 8) & 0xFF) / sp.scale() - sp.bias());   // G
                fb.put((argb & 0xFF) / sp.scale() - sp.bias());          // B
            }
        } else {
            // NCHW RGB, planar.
            for (int c = 0; c < 3; c++) {
                // Shifts of 16, 8 and 0 pick out R, G and B.
                int shift = 16 - 8 * c;   // R plane, then G, then B
                for (int y = 0; y < sp.height(); y++) for (int x = 0; x < sp.width(); x++) {
                    int argb = scaled.getRGB(x, y);
                    fb.put(((argb >> shift) & 0xFF) / sp.scale() - sp.bias());
                }
            }
        }
        // Without the rewind the position sits at the end and the tensor would read nothing.
        fb.rewind();

        try (OnnxTensor inputTensor = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), fb,
                sp.channelsLast()
                        ? new long[]{1, sp.height(), sp.width(), sp.channels()}
                        : new long[]{1, sp.channels(), sp.height(), sp.width()})) {
            // Only the first input is fed.
            String inputName = s.getInputNames().iterator().next();
            // Real inference goes through AIService.run; calibration probes run the session directly.
            Map<String, OnnxTensor> m = Map.of(inputName, inputTensor);
            // Calibration runs while the class lock is held during session creation, so it calls
            // the session directly.
            try (OrtSession.Result r = throughService ? AIService.run(s, m) : s.run(m)) {
                return decodeProb(r);
            }
        }
    }

    /**
     * Decode the first tensor output to the probability of the unsafe classes — a sigmoid,
     * binary softmax or N-way softmax, decided by the output's length and range.
     */
    private static float decodeProb(OrtSession.Result result) throws OrtException {
        // The first tensor output with a handled length is decoded and returned; an output that
        // flattens to nothing falls through to the next.
        for (Map.Entry<String, OnnxValue> e : result) {
            if (!(e.getValue() instanceof OnnxTensor t)) continue;
            float[] v = flatten(t.getValue());
            if (v.length == 1) {
                // Single output: a value already in [0, 1] is taken as a probability, anything
                // else as a logit.
                float out = v[0];
                // A logit of 2 becomes 1 / (1 + e^−2) ≈ 0.881.
                return (out >= 0f && out <= 1f) ? out : (float) (1.0 / (1.0 + Math.exp(-out)));
            }
            if (v.length == 2) {
                // A pair in [0, 1] summing to 1 is already a probability pair; otherwise logits.
                float a = v[0], b = v[1];
                boolean proba = a >= 0f && a <= 1f && b >= 0f && b <= 1f && Math.abs(a + b - 1f) < 0.01f;
                // Index 1 is taken as the unsafe class.
                if (proba) return b;
                // Raw binary logits.
                float m = Math.max(a, b);
                // Subtracting the larger value keeps exp() from overflowing and leaves the ratio
                // unchanged.
                float ea = (float) Math.exp(a - m), eb = (float) Math.exp(b - m);
                return eb / (ea + eb);
            }
            if (v.length == 5) {
                // Multi-class — find the max for numerical stability.
                float max = v[0];
                for (int i = 1; i < 5; i++) max = Math.max(max, v[i]);
                float sumExp = 0.0f;
                float[] exp = new float[5];
                for (int i = 0; i < 5; i++) { exp[i] = (float) Math.exp(v[i] - max); sumExp += exp[i]; }

                // 5 classes: 0 = drawings, 1 = hentai, 2 = neutral, 3 = porn, 4 = sexy.
                // The unsafe mass is hentai + porn + sexy.
                return (exp[1] + exp[3] + exp[4]) / sumExp;
            }
            // Any other length of 3 or more.
            if (v.length > 2) {
                // Multi-class head — find the max for numerical stability.
                float max = v[0];
                for (float x : v) max = Math.max(max, x);
                float sumExp = 0.0f;
                float[] exp = new float[v.length];
                for (int i = 0; i < v.length; i++) { exp[i] = (float) Math.exp(v[i] - max); sumExp += exp[i]; }

                // Index 0 is taken as the safe class; every other class counts as unsafe.
                float unsafeMass = 0.0f;
                for (int i = 1; i < exp.length; i++) unsafeMass += exp[i] / sumExp;
                return unsafeMass;
            }
        }
        // No usable tensor output.
        return 0f;
    }

    /**
     * Only 1-D and 2-D float outputs are handled; anything else yields an empty array, which
     * decodeProb() skips.
     */
    private static float[] flatten(Object value) {
        if (value instanceof float[] flat) return flat;
        if (value instanceof float[][] grid) {
            int n = 0;
            for (float[] row : grid) n += row.length;
            float[] out = new float[n];
            int p = 0;
            for (float[] row : grid) { System.arraycopy(row, 0, out, p, row.length); p += row.length; }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int width, int height) {
        // TYPE_INT_RGB has no alpha; transparent source pixels are drawn over the new image's
        // initial black.
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession sess = session;
        // The fast path returns without locking once a session exists.
        if (sess != null) return sess;
        synchronized (NSFWClassifier.class) {
            // Checked again under the lock so only one thread creates the session, and the model
            // file is checked again in case it has gone.
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                // Spec is set before the session is published, so a reader that sees the session
                // also sees its spec.
                spec = calibrate(created, inspectInput(created));
                session = created;
                if (!metadataLogged) {
                    log.debug("[nsfw] model: " + MODEL_PATH);
                    log.debug("  input: " + spec);
                    metadataLogged = true;
                }
            }
            // Null when the model file is absent.
            return session;
        }
    }

    /** What the model TAKES, read from its input node. Falls back to NCHW 3×224×224 /255 when
     *  the input can't be read or isn't 4-dimensional. */
    private static InputSpec inspectInput(OrtSession s) {
        // Fallback is NCHW, 3 × 224 × 224, with pixels divided by 255.
        InputSpec defaults = new InputSpec(3, 224, 224, false, 255f, 0f);
        try {
            String inputName = s.getInputNames().iterator().next();
            if (!(s.getInputInfo().get(inputName).getInfo() instanceof TensorInfo ti)) return defaults;
            long[] d = ti.getShape();
            if (d.length != 4) return defaults;
            // NHWC only when the last axis looks like a channel count and the second doesn't.
            boolean last = (d[3] == 1 || d[3] == 3) && (d[1] != 1 && d[1] != 3);
            int channels = (int) (last ? d[3] : d[1]);
            int height = (int) (last ? d[1] : d[2]);
            int width = (int) (last ? d[2] : d[3]);
            // ONNX Runtime reports symbolic axes as −1; height and width may also stay −1, which
            // calibrate() replaces with trial sizes.
            if (channels <= 0) channels = 3;   // symbolic channel axis: assume RGB
            return new InputSpec(channels, height, width, last, 255f, 0f);
        } catch (Throwable t) {
            return defaults;
        }
    }

    /**
     * Establish the input scale and bias empirically.
     *
     * <p>Feeds a neutral grey frame — identical for every candidate, so any difference between
     * the scores is the convention — and returns the first candidate scoring it below the
     * neutral bar, or else the lowest-scoring one. When no candidate could be run at all, the
     * given spec is returned unchanged.</p>
     */
    private static InputSpec calibrate(OrtSession s, InputSpec s0) {
        // Square sizes to try: the declared width when known, otherwise 384 then 224.
        int[] sizes = (s0.width() > 0 && s0.height() > 0)
                ? new int[]{s0.width()}
                : new int[]{384, 224};
        // Three conventions are tried in order: [0, 1], [−1, 1] and raw [0, 255]. The first to
        // read grey as neutral wins.
        float[][] candidates = {{255f, 0f}, {127.5f, 1f}, {1f, 0f}};
        // A grey frame scoring below this counts as read as normal.
        final float neutral = 0.25f;

        InputSpec best = null;
        // The lowest score is kept as a fallback for when no candidate clears the bar.
        float bestScore = Float.MAX_VALUE;
        for (int size : sizes) {
        // A mid-grey 128 frame is built once per trial size.
        BufferedImage flat = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = flat.createGraphics();
        g.setColor(new Color(128, 128, 128));
        g.fillRect(0, 0, size, size);
        g.dispose();
        for (float[] c : candidates) {
            // Channels and layout stay as inspected; only size, scale and bias vary.
            InputSpec candidate = new InputSpec(s0.channels(), size, size, s0.channelsLast(), c[0], c[1]);
            try {
                float p = probeOnce(s, candidate, flat, false);
                if (p < bestScore) { bestScore = p; best = candidate; }
                // The first candidate under the bar is returned at once, so later sizes and
                // conventions are never tried.
                if (p < neutral) {
                    log.info("[nsfw] calibrated: " + candidate + " (neutral grey "
                            + String.format("%.3f", p) + ")");
                    return candidate;
                }
            } catch (Throwable t) {
                // This candidate could not be run; try the next one.
            }
        }
        }
        // Null only when every probe threw.
        if (best == null) {
            log.warn("[nsfw] no input convention worked; the model may be incompatible. Leaving defaults in place.");
            return s0;   // classify()'s own error guard handles a convention that fails
        }
        log.info("[nsfw] calibrated: " + best + " (neutral grey scored "
                + String.format("%.3f", bestScore) + ")");
        return best;
    }

    /** @param channelsLast the layout the model EXPECTS (NHWC vs NCHW) */
    private record InputSpec(int channels, int height, int width, boolean channelsLast,
                             float scale, float bias) {
        @Override public String toString() {
            return "channels=" + channels + " " + width + "\u00d7" + height
                    + (channelsLast ? " NHWC" : " NCHW")
                    + " /" + scale + (bias != 0f ? " -" + bias : "");
        }
    }

    /** Close and forget the session, so the next use reloads and recalibrates the model. */
    public static synchronized void resetSession() {
        // Shares the class monitor with getOrCreateSession(), so a reset cannot interleave with
        // creation. Close errors are ignored and both fields are cleared anyway; metadataLogged is
        // not reset, so the model details are logged once per run.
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
