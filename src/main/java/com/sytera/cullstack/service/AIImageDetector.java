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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional generator-level AI detector — answers "was this image
 * produced by a generative model?" rather than just "does it contain a
 * person". The user's configured percent cutoff determines when
 * {@link Result#aiGenerated} flips true. The model is ai-detector.onnx in
 * the models directory.
 *
 * Model I/O is read from metadata (shape-driven preprocessing,
 * logit-or-probability output decoded to a P(AI) score). Every failure
 * path degrades to "not AI": a missing or odd model must never flag an
 * image as generator-made.
 */
public final class AIImageDetector {

    private static final Logger log = LoggerFactory.getLogger(AIImageDetector.class);

    /** Model location in the models directory. */
    public static final File MODEL_PATH = new File(AIService.MODELS_DIR, "ai-detector.onnx");

    /** Default cutoff for P(AI-generated). */
    public static final float AI_THRESHOLD = 0.85f;

    private AIImageDetector() {}

    private static volatile OrtSession session;
    private static volatile InputSpec  spec;
    private static volatile boolean    metadataLogged;

    /** Inference and caching hold the read lock; resetSession() holds the write lock. */
    private static final ReentrantReadWriteLock SESSION_LOCK = new ReentrantReadWriteLock();

    /** Per-file verdict cache: the AI-generated verdict for a previously-classified
     *  file, keyed by absolute path + last-modified time (so an edited file
     *  is re-classified, not served a stale verdict). Cleared by
     *  {@link #resetSession()}. */
    private static final ConcurrentHashMap<String, Boolean> VERDICT_CACHE = new ConcurrentHashMap<>();

    public static boolean isModelAvailable() {
        // A zero-length file counts as no model.
        return MODEL_PATH.isFile() && MODEL_PATH.length() > 0;
    }

    /** Classify from a file on disk. Missing model or unreadable/corrupt
     *  file → false, i.e. "not AI" (matches the class's degrade-to-false
     *  convention). Result is cached per file (path + last-modified) until
     *  the detector session resets. */
    public static boolean classifyFile(File file) {
        if (file == null || !file.isFile()) return false;
        if (!isModelAvailable()) return false;
        // The last-modified time is part of the key, so an edited file gets a new entry; old
        // entries stay until resetSession().
        SESSION_LOCK.readLock().lock();
        try {
            String key = file.getAbsolutePath() + "@" + file.lastModified();
            Boolean cached = VERDICT_CACHE.get(key);
            if (cached != null) return cached;
            // Failures are cached as false too, so a failing file is not retried until it changes or
            // the session resets.
            boolean verdict = false;
            try {
                BufferedImage img = ImageIO.read(file);
                if (img != null) verdict = classify(img).aiGenerated();
            } catch (Throwable t) {
                log.warn("[ai-detector] classify " + file.getName() + " failed: " + t.getMessage());
            }
            VERDICT_CACHE.put(key, verdict);
            return verdict;
        } finally {
            SESSION_LOCK.readLock().unlock();
        }
    }

    /** AI verdict plus P(AI-generated). */
    public record Result(boolean aiGenerated, float probability) {
        public static final Result UNKNOWN = new Result(false, 0f);
    }

    /** Compares P(AI) against the user's configured percent cutoff
     *  (AppPreferences.getAiImageThresholdPct()). */
    public static Result classify(BufferedImage img) {
        // UNKNOWN means "not AI" with probability 0.
        if (!isModelAvailable() || img == null) return Result.UNKNOWN;
        SESSION_LOCK.readLock().lock();
        try {
            OrtSession s = getOrCreateSession();
            if (s == null) return Result.UNKNOWN;
            InputSpec in = spec;
            // spec is assigned before session; resetSession() nulls it.
            if (in == null) return Result.UNKNOWN;

            BufferedImage scaled = resize(img, in.width, in.height);
            FloatBuffer buf = FloatBuffer.allocate(in.channels * in.width * in.height);
            // One channel gets a luminance plane; any other count gets R, G, B planes.
            if (in.channels == 1) {
                // Greyscale model: luminance, single plane.
                for (int y = 0; y < in.height; y++) {
                    for (int x = 0; x < in.width; x++) {
                        int rgb = scaled.getRGB(x, y);
                        // BT.601 luma weights. Example: pure red 255 → 0.299.
                        float l = (0.299f * ((rgb >> 16) & 0xFF)
                                 + 0.587f * ((rgb >>  8) & 0xFF)
                                 + 0.114f * ( rgb        & 0xFF)) / 255f;
                        buf.put(l);
                    }
                }
            } else {
                for (int c = 0; c < 3; c++) {
                    // c=0 → shift 16 (R), c=1 → 8 (G), c=2 → 0 (B).
                    int shift = (2 - c) * 8;
                    for (int y = 0; y < in.height; y++) {
                        for (int x = 0; x < in.width; x++) {
                            buf.put(((scaled.getRGB(x, y) >> shift) & 0xFF) / 255f);
                        }
                    }
                }
            }
            // Rewind so the tensor reads from the start.
            buf.rewind();

            try (OnnxTensor t = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), buf,
                 new long[] { 1, in.channels, in.height, in.width });
                 OrtSession.Result r = AIService.run(s, Map.of(s.getInputNames().iterator().next(), t))) {
                float prob = decodeProb(r);
                // Example: 85 → 0.85. The comparison is inclusive, so P(AI) = 0.85 is flagged.
                float cutoff = AppPreferences.getAiImageThresholdPct() / 100f;
                return new Result(prob >= cutoff, prob);
            }
        } catch (Throwable t) {
            log.warn("[ai-detector] inference failed: " + t.getMessage());
            return Result.UNKNOWN;
        } finally {
            SESSION_LOCK.readLock().unlock();
        }
    }

    /** Outputs are returned as-is when they already look like a probability
     *  (0..1); otherwise they are treated as logits and squashed. One class
     *  → sigmoid(x) = P(AI). Two classes → softmax(x₁) = P(AI), assuming
     *  index 1 = AI. More than two classes → softmax-normalised sum of every
     *  class EXCEPT class 0, treated as the "real" class by convention. */
    private static float decodeProb(OrtSession.Result r) throws OrtException {
        for (Map.Entry<String, OnnxValue> e : r) {
            if (e.getValue() instanceof OnnxTensor ot) {
                // The first tensor output that flattens to a non-empty array decides. Empty ones
                // fall through to the next output.
                float[] raw = flatten(ot.getValue());
                if (raw.length == 1) {
                    float v = raw[0];
                    // Values inside 0..1 are taken as a probability as-is. Outside, sigmoid
                    // applies: 2.0 → about 0.88.
                    return (v < 0f || v > 1f) ? 1f / (1f + (float) Math.exp(-v)) : v;
                }
                if (raw.length == 2) {
                    float a = raw[0], b = raw[1];
                    float max = Math.max(a, b);
                    // Subtracting the max keeps exp from overflowing. Two values are always
                    // softmaxed, even if already probabilities: [0, 2] → about 0.88.
                    float ea = (float) Math.exp(a - max);
                    float eb = (float) Math.exp(b - max);
                    return eb / (ea + eb);
                }
                if (raw.length > 2) {
                    // Softmax over every class, then P(AI) = sum of every
                    // class EXCEPT class 0 (treated as the "real" class
                    // by convention). Matches the single-class (sigmoid)
                    // and two-class (softmax p[1]) cases above.
                    float max = raw[0];
                    for (float f : raw) max = Math.max(max, f);
                    float sum = 0;
                    float[] exps = new float[raw.length];
                    for (int i = 0; i < raw.length; i++) {
                        exps[i] = (float) Math.exp(raw[i] - max);
                        sum += exps[i];
                    }
                    float aiProb = 0f;
                    // Equals 1 − p[0].
                    for (int i = 1; i < exps.length; i++) aiProb += exps[i] / sum;
                    return aiProb;
                }
            }
        }
        // No usable float output means "not AI".
        return 0f;
    }

    /**
     * Only float[] and float[][] are read; anything else yields an empty array.
     */
    private static float[] flatten(Object v) {
        if (v instanceof float[] f) return f;
        if (v instanceof float[][] m) {
            int total = 0; for (float[] r : m) total += r.length;
            float[] out = new float[total]; int idx = 0;
            for (float[] row : m) { System.arraycopy(row, 0, out, idx, row.length); idx += row.length; }
            return out;
        }
        return new float[0];
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // The image is stretched to w×h; aspect ratio is not kept.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static OrtSession getOrCreateSession() throws OrtException {
        // The fast path reads the volatile field without locking; creation happens under the class
        // lock.
        OrtSession s = session;
        if (s != null) return s;
        synchronized (AIImageDetector.class) {
            // Re-checked under the lock. If the model vanished, null is returned and callers give
            // UNKNOWN.
            if (session == null && isModelAvailable()) {
                OrtSession created = AIService.createSession(MODEL_PATH);
                spec    = inspectInput(created);
                session = created;
                // This flag survives resetSession(), so metadata is logged once per process.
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
        // Read the model's expected input from metadata; fall back to 3×224×224.
        try {
            String name = s.getInputNames().iterator().next();
            NodeInfo ni = s.getInputInfo().get(name);
            if (ni.getInfo() instanceof TensorInfo ti) {
                long[] shape = ti.getShape();           // typically [1,3,H,W]
                if (shape.length == 4) {
                    int c = (int) shape[1], hh = (int) shape[2], w = (int) shape[3];
                    // Non-positive (dynamic) dims default to 3 channels and 224 for height and
                    // width.
                    return new InputSpec(c > 0 ? c : 3, hh > 0 ? hh : 224, w > 0 ? w : 224);
                }
            }
        } catch (Throwable ignored) {}
        // Non-4-D shapes, non-tensor inputs or any metadata error give 3×224×224.
        return new InputSpec(3, 224, 224);
    }

    /**
     * Shares the class lock with session creation. The next classify() builds a fresh session, and
     * the cache is cleared even when no session exists.
     */
    public static void resetSession() {
        SESSION_LOCK.writeLock().lock();
        try {
            synchronized (AIImageDetector.class) {
                if (session != null) {
                    try { session.close(); } catch (Exception ignored) {}
                    session = null; spec = null;
                }
                VERDICT_CACHE.clear();
            }
        } finally {
            SESSION_LOCK.writeLock().unlock();
        }
    }

    private static record InputSpec(int channels, int height, int width) {
        @Override
        public String toString() { return "channels=" + channels + " " + width + "×" + height; }
    }
}
