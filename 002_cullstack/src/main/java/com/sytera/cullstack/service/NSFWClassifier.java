package com.sytera.cullstack.service;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.sytera.cullstack.util.AppPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nudity gate for the AI search's NSFW filter, backed by an optional ONNX
 * model.
 *
 * If no model file is present at {@link #MODEL_PATH}, {@link #classify}
 * returns "safe", so the app keeps working without the model.
 *
 * Input is float32, NCHW or NHWC as the model declares, normalised as
 * x / scale - bias. {@link #calibrate} probes a few conventions on a neutral
 * grey image at session start and keeps the one that fits.
 *
 * Output is interpreted generically from the raw tensor by
 * {@link #decodeProb}, softmaxing when the model emits logits.
 */
public final class NSFWClassifier {

    private static final Logger log = LoggerFactory.getLogger(NSFWClassifier.class);

    /** Where the model file is expected. */
    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "nsfw.onnx");

    /** Flag threshold on the NSFW probability (0..1). */
    public static final float FLAG_THRESHOLD = 0.5f;

    /** Channel-fit parameters derived from the model's declared input. */
    private record InputSpec(int channels, int height, int width, boolean channelsLast,
                             float scale, float bias) {
        @Override public String toString() {
            return "channels=" + channels + " " + width + "\u00d7" + height
                    + (channelsLast ? " NHWC" : " NCHW")
                    + " /" + scale + (bias != 0 ? " -" + bias : "");
        }
    }

    /**
     * Written once under the class lock and read without it, so classify never waits on that lock once a
     * session exists. session is set before spec, so a reader can briefly see a session with a
     * null spec.
     */
    private static volatile OrtSession session;
    private static volatile InputSpec spec;
    private static volatile boolean metadataLogged;

    /** Held shared while an inference runs and exclusively while resetSession closes the session. */
    private static final ReentrantReadWriteLock RUN_LOCK = new ReentrantReadWriteLock();

    private NSFWClassifier() {}

    /** Result of a single NSFW check. */
    public record Result(boolean unsafe, float probability) {
        /** A safe "not flagged" result — returned whenever the model is absent or inference fails. */
        public static final Result SAFE = new Result(false, 0f);
    }

    /**
     * A zero-length file counts as absent, so an empty placeholder file never opens a session.
     */
    public static boolean isModelAvailable() {
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /**
     * Classify one already-loaded frame. Returns {@link Result#SAFE} when the
     * model is missing or inference fails — the caller can treat that as
     * "not flagged" without special-casing.
     */
    public static Result classify(BufferedImage img) {
        if (!isModelAvailable() || img == null) return Result.SAFE;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Result.SAFE;
            float probability;
            RUN_LOCK.readLock().lock();
            try {
                // A reset between fetching s and taking the lock may already have closed it.
                if (session != s) return Result.SAFE;
                InputSpec in = spec;
                // Covers the window where another thread has published the session but not yet its
                // calibrated spec.
                if (in == null) return Result.SAFE;
                probability = probeOnce(s, in, img);
            } finally {
                RUN_LOCK.readLock().unlock();
            }
            // The preference is a percent, so 60 becomes 0.60. The comparison is >=, so a score
            // exactly at the threshold is flagged.
            float threshold = AppPreferences.getNsfwThresholdPct() / 100f;
            return new Result(probability >= threshold, probability);
        } catch (Throwable t) {
            log.warn("[nsfw] inference failed: " + t.getMessage());
            return Result.SAFE;
        }
    }

    /** NSFW probability from the raw output tensor. A single output is read
     *  as a probability, or put through a sigmoid when it lies outside 0..1.
     *  A two-way head is [safe, nsfw]: its second entry when the pair already
     *  looks like probabilities, else a softmax of the logits. A five-way head
     *  counts classes 1, 3 and 4 as NSFW; any other multi-class head counts
     *  every class but the first. */
    private static float decodeProb(OrtSession.Result result) throws OrtException {
        // Outputs are tried in order and the first float tensor with a usable length decides.
        // Non-float outputs flatten to length 0 and are skipped.
        for (var e : result) {
            Object v = e.getValue();
            if (v instanceof OnnxTensor t) {
                float[] vals = flatten(t.getValue());
                if (vals.length == 1) {
                    float x = vals[0];
                    // Single-unit output: use it as is if it already looks like
                    // a probability, else treat it as a raw logit.
                    return (x >= 0 && x <= 1) ? x : sigmoid(x);
                }
                if (vals.length == 2) {
                    float a = vals[0], b = vals[1];
                    // The pair must sum to 1 within 0.01. [0.3, 0.7] returns 0.7 directly, while
                    // [2, 3] is treated as logits and gives about 0.731.
                    boolean looksLikeProbs = a >= 0 && a <= 1 && b >= 0 && b <= 1
                            && Math.abs(a + b - 1f) < 0.01f;
                    return looksLikeProbs ? b : softmax2(a, b);
                }
                if (vals.length == 5) {
                    // The max is subtracted before exp so large logits cannot overflow to
                    // infinity. Adding a constant does not change the softmax.
                    float max = vals[0];
                    for (int k = 1; k < 5; k++) max = Math.max(max, vals[k]);
                    float sum = 0;
                    float[] p = new float[5];
                    for (int k = 0; k < 5; k++) { p[k] = (float) Math.exp(vals[k] - max); sum += p[k]; }
                    return (p[1] + p[3] + p[4]) / sum;
                }
                // Fallback: class 0 is the safe class, the rest count as NSFW.
                if (vals.length > 2) {
                    float max = vals[0];
                    for (float val : vals) max = Math.max(max, val);
                    float sum = 0;
                    float[] p = new float[vals.length];
                    for (int k = 0; k < vals.length; k++) { p[k] = (float) Math.exp(vals[k] - max); sum += p[k]; }
                    float nsfw = 0;
                    for (int k = 1; k < p.length; k++) nsfw += p[k] / sum;
                    return nsfw;
                }
            }
        }
        // No usable float output means a score of 0, which is never flagged.
        return 0f;
    }

    private static float softmax2(float a, float b) {
        float m = Math.max(a, b);
        float ea = (float) Math.exp(a - m), eb = (float) Math.exp(b - m);
        return eb / (ea + eb);
    }

    private static float sigmoid(float x) {
        return 1f / (1f + (float) Math.exp(-x));
    }

    /**
     * Only rank-1 and rank-2 float arrays are understood. Anything else yields an empty array,
     * which decodeProb skips.
     */
    private static float[] flatten(Object value) {
        if (value instanceof float[] f) return f;
        if (value instanceof float[][] m) {
            int total = 0;
            for (float[] r : m) total += r.length;
            float[] out = new float[total];
            int o = 0;
            for (float[] r : m) { System.arraycopy(r, 0, out, o, r.length); o += r.length; }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        // TYPE_INT_RGB has no alpha, so transparent areas of the source are drawn over the new
        // image's black background.
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = dst.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession current = session;
        if (current != null) return current;
        synchronized (NSFWClassifier.class) {
            // Re-checked under the lock so two racing threads create only one session. If creation
            // throws, session stays null and the next call retries.
            if (session == null && isModelAvailable()) {
                session = AIService.createSession(MODEL_PATH);
                spec = calibrate(session, inspectInput(session));
                // Not cleared by resetSession, so after a model swap the debug lines are not
                // repeated. The calibration info line still is.
                if (!metadataLogged) {
                    log.debug("[nsfw] model: " + MODEL_PATH);
                    log.debug("  input: " + spec);
                    metadataLogged = true;
                }
            }
            return session;
        }
    }

    /** Read channel count + layout from the first input's shape, falling back
     *  to 3×224×224 NCHW when it can't be read. Dynamic spatial dims are left
     *  for {@link #calibrate}. */
    private static InputSpec inspectInput(OrtSession s) {
        try {
            String name = s.getInputNames().iterator().next();
            var info = s.getInputInfo().get(name).getInfo();
            if (info instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                // Expect rank-4 [1,C,H,W] or [1,H,W,C]; channel axis is 1 or 3.
                if (shape.length == 4) {
                    // Channels-last is chosen only when the last axis is 1 or 3 and axis 1 is not.
                    // [1,3,224,224] gives NCHW, [1,224,224,3] gives NHWC, and the ambiguous
                    // [1,3,3,3] stays NCHW.
                    boolean last = shape[3] == 1 || shape[3] == 3;
                    boolean channelsLast = last && !(shape[1] == 1 || shape[1] == 3);
                    int c = (int) (channelsLast ? shape[3] : shape[1]);
                    int h = (int) (channelsLast ? shape[1] : shape[2]);
                    int w = (int) (channelsLast ? shape[2] : shape[3]);
                    // Dynamic dims arrive as -1. A non-positive channel count falls back to 3, and
                    // h/w stay negative until calibrate picks a size.
                    return new InputSpec(c > 0 ? c : 3, h, w, channelsLast, 255f, 0f);
                }
            }
        } catch (Throwable ignored) {}
        return new InputSpec(3, 224, 224, false, 255f, 0f);
    }

    /** Pin the spatial size and find the preprocessing convention the model
     *  expects by probing one neutral grey frame under a few (scale, bias)
     *  candidates. The first candidate scoring the grey frame below 0.25 wins
     *  outright; otherwise the lowest-scoring one is kept. Declared sizes are
     *  used as is; dynamic ones try 384 and 224. */
    private static InputSpec calibrate(OrtSession s, InputSpec in) {
        // Probes are square. A declared size tries only that width; dynamic dims try 384 first,
        // then 224.
        int[] sizes = in.width() > 0 && in.height() > 0 ? new int[]{in.width()} : new int[]{384, 224};
        // scale: divisor for raw RGB 0-255; bias: subtracted AFTER scaling.
        float[][] combos = {
                {255f, 0f},       // plain 0-1 input
                {127.5f, 1f},     // x * (1/127.5) - 1
                {1f, 0f},         // models with the division baked into the graph
        };
        InputSpec best = null;
        float bestScore = Float.MAX_VALUE;
        for (int res : sizes) {
            BufferedImage probe = new BufferedImage(res, res, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = probe.createGraphics();
            g.setColor(new java.awt.Color(128, 128, 128));
            g.fillRect(0, 0, res, res);
            g.dispose();
            for (float[] c : combos) {
                InputSpec cand = new InputSpec(in.channels(), res, res, in.channelsLast(), c[0], c[1]);
                try {
                    float v = probeOnce(s, cand, probe);
                    if (v < bestScore) { bestScore = v; best = cand; }
                    // Grey 128 maps to 0.502 under /255, to 0.0039 under /127.5-1, and to 128
                    // under /1. A grey frame should read as safe, and earlier combos win ties
                    // against the 0.25 cut.
                    if (v < 0.25f) {
                        log.info("[nsfw] calibrated: " + cand + " (neutral grey " + String.format("%.3f", v) + ")");
                        return cand;
                    }
                } catch (Throwable ignored) {}
            }
        }
        if (best == null) {
            log.warn("[nsfw] no input convention worked; the model may be incompatible. Leaving defaults in place.");
            // With dynamic dims still unresolved, later resizes fail and classify falls back to
            // SAFE.
            return in;
        }
        log.info("[nsfw] calibrated: " + best + " (neutral grey scored " + String.format("%.3f", bestScore) + ")");
        return best;
    }

    /** Resize + convert + predict, as one step, so calibration can retry a
     *  probe under different conventions. */
    private static float probeOnce(OrtSession s, InputSpec in, BufferedImage img) throws OrtException {
        BufferedImage resized = resize(img, in.width(), in.height());
        FloatBuffer buf = FloatBuffer.allocate(in.channels() * in.width() * in.height());
        if (in.channels() == 1) {
            for (int y = 0; y < in.height(); y++)
                for (int x = 0; x < in.width(); x++) {
                    int p = resized.getRGB(x, y);
                    // Single-channel models get luma with the ITU-R BT.601 weights rather than one
                    // colour channel.
                    float gray = 0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF)
                            + 0.114f * (p & 0xFF);
                    buf.put(gray / in.scale() - in.bias());
                }
        } else if (in.channelsLast()) {
            for (int y = 0; y < in.height(); y++)
                for (int x = 0; x < in.width(); x++) {
                    int p = resized.getRGB(x, y);
                    buf.put(((p >> 16) & 0xFF) / in.scale() - in.bias());
                    buf.put(((p >> 8) & 0xFF) / in.scale() - in.bias());
                    buf.put((p & 0xFF) / in.scale() - in.bias());
                }
        } else {
            // Planar layout: the whole red plane, then green, then blue, each a full H×W pass in
            // row order.
            for (int[] shift : new int[][]{{16}, {8}, {0}})
                for (int y = 0; y < in.height(); y++)
                    for (int x = 0; x < in.width(); x++)
                        buf.put(((resized.getRGB(x, y) >> shift[0]) & 0xFF) / in.scale() - in.bias());
        }
        // The puts leave the position at the end, and the tensor reads from the current position.
        buf.rewind();
        long[] shape = in.channelsLast()
                ? new long[]{1, in.height(), in.width(), in.channels()}
                : new long[]{1, in.channels(), in.height(), in.width()};
        // Both tensor and result hold native memory and are closed after every probe, including
        // the calibration probes.
        try (OnnxTensor t = OnnxTensor.createTensor(ai.onnxruntime.OrtEnvironment.getEnvironment(), buf, shape);
             OrtSession.Result out = s.run(Map.of(s.getInputNames().iterator().next(), t))) {
            return decodeProb(out);
        }
    }

    /** Drop the cached session (e.g. after the user replaces the model file). */
    public static synchronized void resetSession() {
        if (session != null) {
            RUN_LOCK.writeLock().lock();
            try {
                try { session.close(); } catch (Exception ignored) {}
                session = null;
                spec = null;
            } finally {
                RUN_LOCK.writeLock().unlock();
            }
        }
    }
}
