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
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin, defensive wrapper around a binary image classifier.
 *
 * <p>Loads {@code ai-detector.onnx} from {@link AIService#MODELS_DIR} via its own
 * ONNX Runtime session, classifies a {@link BufferedImage} as Real or AI-generated.
 * Any error or missing model downgrades to {@link Result#UNKNOWN} — never crashes
 * the caller.
 *
 * <p>Tuning: this model's "AI-generated" class is class index 1, and the decision
 * threshold is the percentage from {@code AppPreferences.getAiImageThresholdPct()}.
 * If you swap in a different checkpoint, adjust the class index in {@link #decodeProb}
 * and retune the threshold against a representative test set.
 */
public final class AIImageDetector {
    private static final Logger log = LoggerFactory.getLogger(AIImageDetector.class);
    private AIImageDetector() {}

    /** Path of the model file. */
    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "ai-detector.onnx");

    /** P(AI-generated) cut-off constant; {@link #classify} uses the threshold from preferences. */
    public static final float AI_THRESHOLD = 0.85f;

    // Session is created lazily on the first classify() call.
    private static volatile OrtSession session;
    private static volatile InputSpec spec;
    private static volatile boolean metadataLogged;

    // Per-file classify() memo, keyed by absolute path + lastModified, so a
    // modified file gets a new entry. The map is never trimmed.
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> VERDICT_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    // Inference holds the read lock; resetSession takes the write lock before closing the session.
    private static final java.util.concurrent.locks.ReentrantReadWriteLock SESSION_LOCK =
            new java.util.concurrent.locks.ReentrantReadWriteLock();
    // Bumped by resetSession so a verdict computed across a reset is not kept.
    private static final java.util.concurrent.atomic.AtomicLong RESET_GEN =
            new java.util.concurrent.atomic.AtomicLong();

    /** A classification result — true iff both the model ran and predicted AI. */
    public record Result(boolean aiGenerated, float probability) {
        /**
         * Also returned on error, so it can't be told apart from a run that scored 0.
         */
        public static final Result UNKNOWN = new Result(false, 0.0f);
    }

    /** True if the model file exists on disk and is not empty. Cheap; call-site can gate detection on this. */
    public static boolean isModelAvailable() {
        // A zero-byte file counts as no model.
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /**
     * Convenience for filter passes: load the file, classify, return boolean.
     * Memoized by (absolute path, last-modified) so repeat calls
     * don't re-decode + re-infer. Returns false if the model is
     * absent, the file can't be read, or inference fails.
     */
    public static boolean classifyFile(File file) {
        if (file == null || !file.isFile()) return false;
        // A missing model returns false without caching it, so verdicts appear once the model is
        // installed.
        if (!isModelAvailable()) return false;
        // lastModified is part of the key, so an edited file misses the cache. Older entries for
        // it stay.
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        Boolean cached = VERDICT_CACHE.get(key);
        if (cached != null) return cached;
        long gen = RESET_GEN.get();
        boolean value = false;
        try {
            BufferedImage img = ImageIO.read(file);
            if (img != null) value = classify(img).aiGenerated;
        } catch (Throwable t) {
            log.warn("[ai-detector] classify " + file.getName() + " failed: " + t.getMessage());
        }
        // Failures are cached as false too, so the file is not retried until it changes or
        // resetSession clears the cache.
        VERDICT_CACHE.put(key, value);
        if (RESET_GEN.get() != gen) VERDICT_CACHE.remove(key, value);
        return value;
    }

    /**
     * Classify one image. Returns {@link Result#UNKNOWN} when the model is absent,
     * the image is null, or inference fails — never throws.
     *
     * <p>Output decoding is done in {@link #decodeProb}, which treats class index 1
     * as AI-generated.
     */
    public static Result classify(BufferedImage in) {
        if (!isModelAvailable() || in == null) return Result.UNKNOWN;
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Result.UNKNOWN;
            // A local copy is taken so a concurrent reset can't null spec mid-use.
            InputSpec sp = spec;
            if (sp == null) return Result.UNKNOWN;

            BufferedImage scaled = resize(in, sp.width, sp.height);
            FloatBuffer buf = FloatBuffer.allocate(sp.channels * sp.width * sp.height);
            if (sp.channels == 1) {
                // Grayscale detectors (rare for image models but cheap to support).
                for (int y = 0; y < sp.height; y++) {
                    for (int x = 0; x < sp.width; x++) {
                        int rgb = scaled.getRGB(x, y);
                        // These are the BT.601 luma weights, which sum to 1, so white maps to 1.0.
                        float g = (0.299f * ((rgb >> 16) & 0xFF)
                                + 0.587f * ((rgb >> 8) & 0xFF)
                                + 0.114f * (rgb & 0xFF)) / 255f;
                        buf.put(g);
                    }
                }
            } else {
                // Channels go out as planar R, G, B planes to match NCHW.
                for (int shift : new int[]{16, 8, 0}) {
                    for (int y = 0; y < sp.height; y++) {
                        for (int x = 0; x < sp.width; x++) {
                            int rgb = scaled.getRGB(x, y);
                            buf.put(((rgb >> shift) & 0xFF) / 255f);
                        }
                    }
                }
            }
            buf.rewind();

            SESSION_LOCK.readLock().lock();
            try {
            if (session != s) return Result.UNKNOWN;
            // The batch dimension is 1, giving [1, C, H, W] in the order the buffer was filled.
            try (OnnxTensor t = OnnxTensor.createTensor(
                    OrtEnvironment.getEnvironment(), buf,
                    new long[]{1, sp.channels, sp.height, sp.width});
                 OrtSession.Result res = s.run(
                         Map.of(s.getInputNames().iterator().next(), t))) {
                float probAi = decodeProb(res);
                float threshold = com.sytera.cullstack.util.AppPreferences
                        .getAiImageThresholdPct() / 100f;
                // The preference is a percentage. Example: 85 gives 0.85, and a probability of
                // exactly 0.85 counts as AI.
                return new Result(probAi >= threshold, probAi);
            }
            } finally {
                SESSION_LOCK.readLock().unlock();
            }
        } catch (Throwable t) {
            log.warn("[ai-detector] inference failed: " + t.getMessage());
            return Result.UNKNOWN;
        }
    }

    /**
     * Pull the "probability of AI-generated" out of any reasonable output shape.
     * Handles three common ONNX export shapes:
     * <ul>
     *   <li>{@code [1,2] logits or softmax} — index 1 is treated as "AI".</li>
     *   <li>{@code [1,1]} — P(AI), or a logit that is passed through a sigmoid.</li>
     *   <li>{@code [1,N] logits} — softmax, sum probabilities for indices ≥ 1
     *       (any non-Real class counts as AI).</li>
     * </ul>
     */
    private static float decodeProb(OrtSession.Result res) throws OrtException {
        // The first tensor output with at least one value decides. Empty outputs are passed over.
        for (var entry : res) {
            if (!(entry.getValue() instanceof OnnxTensor ot)) continue;
            float[] flat = flatten(ot.getValue());
            if (flat.length == 1) {
                // Values outside 0..1 are logits; squash them with a sigmoid.
                float v = flat[0];
                // Example: a logit of 2 gives 1/(1+e^-2) ≈ 0.88.
                if (v < 0f || v > 1f) v = 1f / (1f + (float) Math.exp(-v));
                return v;
            }
            if (flat.length == 2) {
                // Softmax over 2 classes. Model convention: [Real, AI] →
                // P(AI) = softmax[1]. (If you swap to an HF ViT export with
                // [NOT_AI, AI], this still works since NOT_AI is class 0.)
                float p0raw = flat[0], p1raw = flat[1];
                // Subtracting the max keeps exp from overflowing without changing the softmax.
                float m = Math.max(p0raw, p1raw);
                float a = (float) Math.exp(p0raw - m);
                float b = (float) Math.exp(p1raw - m);
                return b / (a + b);       // softmax[1] = P(class 1 = AI?)
            }
            if (flat.length > 2) {
                // Sum the non-Real softmax probabilities. Assumes class 0 is Real.
                float m = flat[0];
                for (float v : flat) m = Math.max(m, v);
                float total = 0f;
                float[] ex = new float[flat.length];
                for (int i = 0; i < flat.length; i++) {
                    ex[i] = (float) Math.exp(flat[i] - m);
                    total += ex[i];
                }
                float sum = 0f;
                // Class 0 is skipped; every other class adds to P(AI).
                for (int i = 1; i < ex.length; i++) sum += ex[i] / total;
                return sum;
            }
        }
        // With no usable output the probability is 0, reported as not AI.
        return 0f;
    }

    private static float[] flatten(Object v) {
        if (v instanceof float[] f) return f;
        if (v instanceof float[][] ff) {
            // [N, M] → concatenate all rows.
            int n = 0;
            for (float[] row : ff) n += row.length;
            float[] out = new float[n];
            int pos = 0;
            for (float[] row : ff) {
                System.arraycopy(row, 0, out, pos, row.length);
                pos += row.length;
            }
            return out;
        }
        // Shapes other than 1-D or 2-D float flatten to empty, so decodeProb skips them.
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        OrtSession existing = session;
        // Double-checked locking: the volatile read skips the lock once a session exists.
        if (existing != null) return existing;
        synchronized (AIImageDetector.class) {
            if (session == null && isModelAvailable()) {
                session = AIService.createSession(MODEL_PATH);
                // spec is set before the lock is released, so a caller that sees the session also
                // finds spec. After a reset it may be null, and classify then returns UNKNOWN.
                spec = inspectInput(session);
                if (!metadataLogged) {
                    log.debug("[ai-detector] model: " + MODEL_PATH);
                    log.debug("  input: " + spec);
                    metadataLogged = true;
                }
            }
            return session;
        }
    }

    private static InputSpec inspectInput(OrtSession s) {
        try {
            String name = s.getInputNames().iterator().next();
            NodeInfo ni = s.getInputInfo().get(name);
            if (ni.getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();
                // Most image classifiers export NCHW: [N, C, H, W].
                if (shape.length == 4) {
                    int c = (int) shape[1], h = (int) shape[2], w = (int) shape[3];
                    // Dynamic or unknown dimensions fall back to 3 channels at 224×224.
                    if (c <= 0) c = 3;
                    if (h <= 0) h = 224;
                    if (w <= 0) w = 224;
                    return new InputSpec(c, h, w);
                }
            }
        } catch (Throwable ignored) {}
        // Fallback: 3 channels, 224×224.
        return new InputSpec(3, 224, 224);
    }

    /** Close the session and clear cached state. */
    public static synchronized void resetSession() {
        RESET_GEN.incrementAndGet();
        SESSION_LOCK.writeLock().lock();
        try {
        if (session != null) {
            try { session.close(); } catch (Exception ignored) {}
            session = null;
            spec = null;
        }
        } finally {
            SESSION_LOCK.writeLock().unlock();
        }
        // The verdict cache is cleared even when no session was open.
        VERDICT_CACHE.clear();
    }

    private record InputSpec(int channels, int height, int width) {
        @Override public String toString() {
            return "channels=" + channels + " " + width + "×" + height;
        }
    }
}
