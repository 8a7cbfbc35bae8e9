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
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLIP-style image/text similarity via two ONNX models
 * (models/clip_image.onnx and models/clip_text.onnx).
 *
 * Text input is a [1,77] int64 token-id tensor produced by {@link CLIPTokenizer}.
 *
 * Both embeddings are L2-normalised before cosine-similarity scoring.
 */
public final class CLIPService {

    private static final Logger log = LoggerFactory.getLogger(CLIPService.class);

    private static final int EMBEDDING_DIM = 512;
    private static final int MAX_TOKENS    = 77;
    /* Image-encoder input edge. We pre-process the image to this size
     * (short-edge resize + square crop) and feed it in. Replaced by the
     * model's own input edge when the image session reports one. */
    private static volatile int imageInputSize = 224;

    public static int getImageInputSize()      { return imageInputSize; }

    /** CLIP normalization constants. */
    private static final float[] MEAN = { 0.48145467f, 0.4578275f, 0.40821072f };
    private static final float[] STD  = { 0.26862955f, 0.2613026f, 0.2757771f };

    public static final File IMAGE_MODEL_PATH = new File(AIService.MODELS_DIR, "clip_image.onnx");
    public static final File TEXT_MODEL_PATH  = new File(AIService.MODELS_DIR, "clip_text.onnx");

    private static volatile OrtSession imageSession;
    private static volatile OrtSession textSession;
    private static volatile CLIPTokenizer tokenizer;

    /* Tracks whether the session metadata has already been logged (set once
     * the text session has loaded), so we don't repeat it. */
    private static volatile boolean metadataLogged = false;

    /* ========================================================================
     * Model metadata  (dim is DETECTED from the models at first load)
     * ====================================================================== */

    private static volatile int embeddingDim = EMBEDDING_DIM;
    public static int  getEmbeddingDim()    { return embeddingDim; }

    private CLIPService() {}

    public static boolean isAvailable() {
        return IMAGE_MODEL_PATH.isFile() && TEXT_MODEL_PATH.isFile()
            && new File(AIService.MODELS_DIR, "clip_vocab.json").isFile()
            && (new File(AIService.MODELS_DIR, "clip_merges.txt").isFile()
                || new File(AIService.MODELS_DIR, "clip_merges.txt.gz").isFile());
    }

    /* ========================================================================
     * Image encoding
     * ====================================================================== */

    public static float[] encodeImage(BufferedImage image) {
        if (image == null) return null;
        if (!IMAGE_MODEL_PATH.isFile()) return null;
        try {
            // The session is created before preprocessing, so the input edge the model reports is
            // already used on the very first call.
            OrtSession sess = getOrCreateImageSession();
            if (sess == null) return null;
            BufferedImage prepped = preprocessImage(image, imageInputSize);
            int px = imageInputSize;
            int total = 3 * px * px;
            FloatBuffer buf = FloatBuffer.allocate(total);
            /* CHW layout, normalised by CLIP mean/std. */
            for (int c = 0; c < 3; c++) {
                // Channel 0 is red: (argb >> 16) & 0xFF, then green at 8 and blue at 0.
                int shift = (3 - 1 - c) * 8;            // R=16, G=8, B=0
                float mean = MEAN[c], std = STD[c];
                for (int y = 0; y < px; y++) {
                    for (int x = 0; x < px; x++) {
                        int argb = prepped.getRGB(x, y);
                        // Example: red 255 gives (1.0 - 0.4815) / 0.2686 ≈ 1.93.
                        float v = ((argb >> shift) & 0xFF) / 255.0f;
                        buf.put((v - mean) / std);
                    }
                }
            }
            // put() moved the position to the end; createTensor reads from the current position.
            buf.rewind();

            // The shape must hold exactly as many elements as the buffer, i.e. 3*px*px.
            try (OnnxTensor t = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), buf,
                        new long[]{ 1, 3, px, px });
                 OrtSession.Result r = sess.run(Map.of(sess.getInputNames().iterator().next(), t))) {
                float[] vec = extractEmbedding(r);
                if (vec == null) return null;
                return l2Normalise(vec);
            }
        } catch (Throwable t) {
            log.warn("[clip] encode image failed: " + t.getMessage());
            return null;
        }
    }

    /* ========================================================================
     * Text encoding
     * ====================================================================== */

    public static float[] encodePrompt(String prompt) {
        // A null prompt becomes "", which templatePrompt leaves empty.
        if (prompt == null) prompt = "";
        if (!TEXT_MODEL_PATH.isFile()) return null;
        try {
            OrtSession sess    = getOrCreateTextSession();
            CLIPTokenizer tok  = getOrCreateTokenizer();
            if (sess == null || tok == null) return null;

            /* Wrap prompts of one or two words in a photo template before
             * tokenizing; longer prompts pass through as-is. */
            String templated = templatePrompt(prompt);
            int[] ids = tok.encode(templated);
            /* Debug trace of the templated prompt and its first token ids. */
            log.debug(String.format("[clip] prompt=\"%s\" → \"%s\" first8tokens=%s%n",
                prompt, templated, Arrays.toString(
                    Arrays.copyOf(ids, Math.min(8, ids.length)))));

            // With the fixed [1, MAX_TOKENS] shape, tok.encode must return exactly 77 ids.
            LongBuffer idsBuf = LongBuffer.allocate(ids.length);
            for (int id : ids) idsBuf.put(id);
            idsBuf.rewind();

            long[] shape3 = { 1, MAX_TOKENS };

            /* Single-input text encoder: only the token ids are passed. */
            try (OnnxTensor idsTensor = OnnxTensor.createTensor(
                     OrtEnvironment.getEnvironment(), idsBuf, shape3);
                 OrtSession.Result r = sess.run(
                     Map.of(sess.getInputNames().iterator().next(), idsTensor))) {
                float[] vec = extractEmbedding(r);
                if (vec == null) return null;
                return l2Normalise(vec);
            }
        } catch (Throwable t) {
            log.warn("[clip] encode prompt failed: " + t.getMessage());
            return null;
        }
    }

    /* ========================================================================
     * Prompt templating
     * ====================================================================== */

    /** Wrap prompts of one or two words in a full-sentence template.
     *  Prompts with three or more words, or already starting with a
     *  template, pass through (trimmed and lower-cased). */
    private static String templatePrompt(String prompt) {
        if (prompt == null) return "";
        String p = prompt.trim().toLowerCase();
        if (p.isEmpty()) return p;
        /* Already templated? Don't double-wrap. */
        if (p.startsWith("a photo of") || p.startsWith("an image of")
                || p.startsWith("a picture of")) return p;
        /* Count spaces — one or two words → treat as a "thing to find". */
        int spaces = 0;
        // Spaces are counted, not words, so "red car" is wrapped while "red  car" (two spaces) or
        // "a red car" is passed through.
        for (int i = 0; i < p.length(); i++) if (p.charAt(i) == ' ') spaces++;
        if (spaces >= 2) return p;                 /* full phrase — leave alone */
        return "a photo of " + p;
    }

    public static float similarity(float[] a, float[] b) {
        // Vectors of different lengths, e.g. embeddings taken before a dimension change, score 0.
        if (a == null || b == null || a.length != b.length) return 0f;
        float s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        // A zero vector is left unnormalised by l2Normalise, so it scores 0 against anything.
        return s;     // both already L2-normalised => cosine
    }

    /* ========================================================================
     * Internals
     * ====================================================================== */

    private static OrtSession getOrCreateImageSession() throws OrtException {
        // Double-checked locking on the volatile field. If the model file is absent, null is
        // returned and creation is tried again on the next call.
        OrtSession cur = imageSession;
        if (cur != null) return cur;
        synchronized (CLIPService.class) {
            if (imageSession == null && IMAGE_MODEL_PATH.isFile()) {
                OrtSession created = AIService.createSession(IMAGE_MODEL_PATH);
                logModelMetadata("image", created);
                imageSession = created;
            }
            return imageSession;
        }
    }

    private static OrtSession getOrCreateTextSession() throws OrtException {
        OrtSession cur = textSession;
        if (cur != null) return cur;
        synchronized (CLIPService.class) {
            if (textSession == null && TEXT_MODEL_PATH.isFile()) {
                textSession = AIService.createSession(TEXT_MODEL_PATH);
                logModelMetadata("text", textSession);
            }
            return textSession;
        }
    }

    private static CLIPTokenizer getOrCreateTokenizer() throws IOException {
        CLIPTokenizer cur = tokenizer;
        if (cur != null) return cur;
        synchronized (CLIPService.class) {
            if (tokenizer == null) {
                tokenizer = CLIPTokenizer.load(AIService.MODELS_DIR);
            }
            return tokenizer;
        }
    }

    /** Log the model's inputs/outputs at debug level, take the embedding dim
     *  from the last axis of the first output with a fixed shape, and for the
     *  image model take the input edge from its [batch, 3, H, W] input. */
    private static void logModelMetadata(String kind, OrtSession sess) {
        try {
            // metadataLogged gates only the debug listing. Dim and input-edge detection run on
            // every new session.
            if (!metadataLogged) {
                log.debug("[clip] " + kind + " session: "
                    + (kind.equals("image") ? IMAGE_MODEL_PATH : TEXT_MODEL_PATH));
                for (String n : sess.getInputNames()) {
                    log.debug("  in : " + n + " " + sess.getInputInfo().get(n));
                }
                for (String n : sess.getOutputNames()) {
                    log.debug("  out: " + n + " " + sess.getOutputInfo().get(n));
                }
            }
            for (String outName : sess.getOutputNames()) {
                NodeInfo info = sess.getOutputInfo().get(outName);
                if (info == null) continue;
                if (!(info.getInfo() instanceof TensorInfo ti)) continue;
                long[] shape = ti.getShape();
                if (shape.length < 2) continue;
                long last = shape[shape.length - 1];
                // Non-positive sizes, i.e. dynamic axes, are skipped; the first output with a
                // fixed last axis decides the dim.
                if (last > 0) {
                    int dim = (int) last;
                    // Image and text sessions share one embeddingDim, so the session loaded last
                    // wins.
                    if (dim != embeddingDim) {
                        log.debug("[clip] embedding dim " + embeddingDim
                            + " -> " + dim + " (from " + kind + " model)");
                        embeddingDim = dim;
                    }
                    break;
                }
            }
            /* Also detect the image input size from the first tensor input,
             * expected as [batch, 3, H, W]. */
            if ("image".equals(kind)) {
                for (String inName : sess.getInputNames()) {
                    NodeInfo ni = sess.getInputInfo().get(inName);
                    if (ni == null) continue;
                    if (!(ni.getInfo() instanceof TensorInfo ti)) continue;
                    long[] s = ti.getShape();
                    // Only the first tensor input is examined, because of the break below. Its H
                    // is taken as the edge.
                    if (s.length == 4 && s[2] > 0 && s[3] > 0) {
                        /* Assume H == W and use that. */
                        imageInputSize = (int) s[2];
                        log.debug("[clip] detected input edge = " + imageInputSize);
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        /* Metadata is logged only until the text session has loaded. */
        if (kind.equals("text")) metadataLogged = true;
    }

    /** Drop sessions and tokenizer so the next call reloads from disk. */
    public static synchronized void reset() {
        // Close errors are ignored and the field is cleared regardless.
        if (imageSession != null) { try { imageSession.close(); } catch (Exception ignored) {} imageSession = null; }
        if (textSession  != null) { try { textSession.close();  } catch (Exception ignored) {} textSession  = null; }
        tokenizer = null;
        metadataLogged = false;
        /* dim stays at whatever we last detected; it'll re-detect from the
         * next session we load. */
    }

    private static float[] extractEmbedding(OrtSession.Result r) throws OrtException {
        for (Map.Entry<String, OnnxValue> e : r) {
            if (!(e.getValue() instanceof OnnxTensor t)) continue;
            float[] flat = flatten(t.getValue());
            // An empty or odd-shaped output (length 0) fails the >= check. For [1,512] this is the
            // whole vector. For [1,77,512] (39424 values) it is the first 512, i.e. the first row.
            if (flat.length % embeddingDim == 0 && flat.length >= embeddingDim) {
                /* Take the first embeddingDim values of the flattened output. */
                float[] out = new float[embeddingDim];
                System.arraycopy(flat, 0, out, 0, embeddingDim);
                return out;
            }
        }
        return null;
    }

    private static float[] flatten(Object o) {
        // Only 1- to 3-dimensional float outputs are flattened. Anything else yields an empty
        // array, which extractEmbedding rejects.
        if (o instanceof float[] f) return f;
        if (o instanceof float[][] f2) {
            int total = 0; for (float[] r : f2) total += r.length;
            float[] out = new float[total]; int p = 0;
            for (float[] r : f2) { System.arraycopy(r, 0, out, p, r.length); p += r.length; }
            return out;
        }
        if (o instanceof float[][][] f3) {
            int total = 0; for (float[][] x : f3) for (float[] r : x) total += r.length;
            float[] out = new float[total]; int p = 0;
            for (float[][] x : f3) for (float[] r : x) {
                System.arraycopy(r, 0, out, p, r.length); p += r.length;
            }
            return out;
        }
        return new float[0];
    }

    private static float[] l2Normalise(float[] v) {
        double norm = 0; for (float x : v) norm += x * x;
        norm = Math.sqrt(norm);
        // Near-zero vectors are returned as the same array, not a copy.
        if (norm < 1e-12) return v;
        float[] out = new float[v.length];
        float s = (float) (1.0 / norm);
        for (int i = 0; i < v.length; i++) out[i] = v[i] * s;
        return out;
    }

    /* ========================================================================
     * Image preprocessing
     * ====================================================================== */

    /** Resize the short edge to `size` (bicubic), keep aspect ratio, then
     *  centre-crop to a square. */
    private static BufferedImage preprocessImage(BufferedImage src, int size) {
        int w = src.getWidth(), h = src.getHeight();
        /* Scale so the SHORT edge becomes `size`, with the long edge >= size. */
        double s = (double) size / Math.min(w, h);
        int sw = (int) Math.round(w * s);
        int sh = (int) Math.round(h * s);
        BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = scaled.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.drawImage(src, 0, 0, sw, sh, null);
        g2.dispose();

        /* Centre-crop to size x size. */
        int cx = (sw - size) / 2;
        int cy = (sh - size) / 2;
        if (sw == size && sh == size) return scaled;
        // getSubimage shares the raster of scaled rather than copying pixels.
        return scaled.getSubimage(cx, cy, size, size);
    }
}
