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
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes images and search prompts into the shared SigLIP 2 embedding space
 * (models fetched by {@link CLIPDownloader}).
 * <p>
 * The image and text towers are separate ONNX graphs whose output vectors
 * are directly comparable. All vectors are L2-normalised so cosine
 * similarity reduces to the dot product {@link #similarity(float[], float[])}
 * computes.
 */
public final class CLIPService {

    private static final Logger log = LoggerFactory.getLogger(CLIPService.class);

    /** Embedding dimension of the vectors; updated from the loaded model's
     *  declared output shape. */
    private static volatile int embeddingDim = 768;

    /** Fixed token length the text input tensor is shaped with. */
    private static final int TEXT_LEN = 64;

    /** Input edge of the vision graph; drives preprocessing and the pixel
     *  buffer. Updated from the vision model's declared input shape. */
    private static volatile int imageInputSize = 224;

    public static int getEmbeddingDim() {
        return embeddingDim;
    }

    public static int getImageInputSize() {
        return imageInputSize;
    }

    /** ONNX graph for the image encoder. */
    public static final File IMAGE_MODEL_PATH = new File(AIService.MODELS_DIR, "siglip2_image.onnx");
    /** ONNX graph for the text encoder. */
    public static final File TEXT_MODEL_PATH  = new File(AIService.MODELS_DIR, "siglip2_text.onnx");
    /** Tokenizer JSON. */
    public static final File TOKENIZER_PATH   = new File(AIService.MODELS_DIR, "siglip2_tokenizer.json");

    /** Per-channel normalization: {@code (px/255 - 0.5) / 0.5}. */
    private static final float NORM_MEAN = 0.5f;
    /**
     * A channel value of 0 maps to -1.0, 255 to 1.0, and 128 to about 0.004.
     */
    private static final float NORM_STD  = 0.5f;

    private static volatile OrtSession imageSession;
    private static volatile OrtSession textSession;
    private static volatile SigLIPTokenizer tokenizer;
    private static volatile boolean metadataLogged = false;
    private static volatile boolean loadFailed = false;

    private CLIPService() {}

    /** True when all three model files are on disk and have not previously
     *  failed to load. */
    public static boolean isAvailable() {
        // loadFailed stays set until reset(). One failed image, text or tokenizer load makes this
        // false for all of them.
        return !loadFailed
                && IMAGE_MODEL_PATH.isFile()
                && TEXT_MODEL_PATH.isFile()
                && TOKENIZER_PATH.isFile();
    }

    /**
     * Embeds an image via the image encoder.
     *
     * @return an {@link #getEmbeddingDim()}-wide L2-normalised vector, or
     *         {@code null} if the image encoder is unavailable.
     */
    public static float[] encodeImage(BufferedImage image) {
        if (image == null) return null;
        if (!IMAGE_MODEL_PATH.isFile()) return null;

        try {
            // Must run before imageInputSize is read: creating the session updates the edge from
            // the model's declared input shape.
            OrtSession session = getOrCreateImageSession();
            if (session == null) return null;

            // Resize, then normalise each channel as (px/255 - 0.5) / 0.5,
            // in planar RGB order.
            int edge = imageInputSize;
            BufferedImage prepped = preprocessImage(image, edge);

            // 3 × 224 × 224 = 150528 floats at the default edge.
            FloatBuffer pixelBuffer = FloatBuffer.allocate(3 * edge * edge);
            // Planar order: every R value, then every G, then every B, matching the [1, 3, edge,
            // edge] tensor shape.
            for (int c = 0; c < 3; c++) {
                int shift = 16 - 8 * c;   // pick R, G, B from 0xRRGGBB
                for (int y = 0; y < edge; y++) {
                    for (int x = 0; x < edge; x++) {
                        int rgb = prepped.getRGB(x, y);
                        float v  = ((rgb >> shift) & 0xFF) / 255.0f;
                        pixelBuffer.put((v - NORM_MEAN) / NORM_STD);
                    }
                }
            }
            // The tensor reads from the buffer's position, which is at its end after the puts.
            pixelBuffer.rewind();

            OrtEnvironment env = OrtEnvironment.getEnvironment();
            // Only the first input name is fed, so the graph is expected to take a single pixel
            // input.
            try (OnnxTensor imgTensor = OnnxTensor.createTensor(env, pixelBuffer,
                    new long[]{1, 3, edge, edge});
                 OrtSession.Result result = AIService.run(session,
                         Map.of(session.getInputNames().iterator().next(), imgTensor))) {

                float[] embedding = extractEmbedding(result);
                return embedding == null ? null : l2Normalise(embedding);
            }
        } catch (Throwable e) {
            log.warn("[clip] encode image failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Embeds a search query into the shared text-image space.
     * <p>
     * The raw search term is first shaped by {@link #templatePrompt(String)}.
     *
     * @return an {@link #getEmbeddingDim()}-wide L2-normalised vector, or
     *         {@code null} if the text encoder is unavailable.
     */
    public static float[] encodePrompt(String prompt) {
        // A null prompt becomes "", which templatePrompt returns unchanged.
        if (prompt == null) prompt = "";
        if (!TEXT_MODEL_PATH.isFile()) return null;

        try {
            OrtSession session = getOrCreateTextSession();
            SigLIPTokenizer tok = getOrCreateTokenizer();
            if (session == null || tok == null) return null;

            String templated = templatePrompt(prompt);
            int[] tokens = tok.encode(templated);

            // Debug: log the first 8 token ids of the templated prompt.
            log.debug(String.format(
                    "[clip] prompt=\"%s\" → \"%s\" first8tokens=%s%n",
                    prompt, templated,
                    Arrays.toString(Arrays.copyOf(
                            tokens, Math.min(8, tokens.length)))));

            // The tensor is shaped [1, TEXT_LEN], so the tokenizer must return exactly 64 ids. Any
            // other count makes createTensor throw, and this method returns null.
            LongBuffer idsBuf = LongBuffer.allocate(tokens.length);
            for (int id : tokens) idsBuf.put(id);
            idsBuf.rewind();

            OrtEnvironment env = OrtEnvironment.getEnvironment();
            try (OnnxTensor idsTensor = OnnxTensor.createTensor(env, idsBuf,
                    new long[]{1, TEXT_LEN});
                 OrtSession.Result result = AIService.run(session,
                         Map.of(session.getInputNames().iterator().next(), idsTensor))) {

                float[] embedding = extractEmbedding(result);
                return embedding == null ? null : l2Normalise(embedding);
            }
        } catch (Throwable e) {
            log.warn("[clip] encode prompt failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Lowercases and trims the query, then wraps short terms (fewer than two
     * spaces) as {@code "a photo of X."}.
     * <p>
     * Prompts that already start with {@code "a photo of"},
     * {@code "an image of"}, or {@code "a picture of"}, or that contain two or
     * more spaces, are not prefixed. A trailing period is added unless the
     * prompt already ends in {@code .}, {@code !} or {@code ?}.
     */
    static String templatePrompt(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim().toLowerCase();
        // The empty string gets no template and no period. Every later step therefore sees at
        // least one character.
        if (trimmed.isEmpty()) return trimmed;
        // Count spaces on the already-lowercased string.
        int wordCount = 0;
        // Only ASCII spaces count; a run of spaces counts once per space. "red car" has 1 and
        // becomes "a photo of red car.", while "a red car" has 2 and becomes "a red car.".
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) == ' ') wordCount++;
        }
        boolean alreadyShaped = trimmed.startsWith("a photo of")
                || trimmed.startsWith("an image of")
                || trimmed.startsWith("a picture of")
                || wordCount >= 2;
        String body = alreadyShaped ? trimmed : "a photo of " + trimmed;
        // End the prompt with sentence punctuation.
        char last = body.charAt(body.length() - 1);
        if (last != '.' && last != '!' && last != '?') {
            body = body + ".";
        }
        return body;
    }

    /**
     * Cosine similarity — dot product of two L2-normalised vectors; 0 for
     * null or mismatched-length inputs.
     */
    public static float similarity(float[] a, float[] b) {
        // For L2-normalised inputs the result lies in [-1, 1].
        if (a == null || b == null || a.length != b.length) return 0.0f;
        float sum = 0.0f;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return sum;
    }

    /**
     * Cosine similarity mapped onto the reference scale by
     * {@link #toReferenceScale(float)}.
     */
    public static float imageSimilarity(float[] a, float[] b) {
        return toReferenceScale(similarity(a, b));
    }

    // Anchor pairs of the monotonic piecewise-linear mapping in
    // toReferenceScale: raw SigLIP cosine -> reference-scale score.
    private static final float[] SIGLIP_POINTS = {
            0.389f, 0.563f, 0.622f, 0.689f, 0.737f, 0.764f, 0.807f, 0.852f, 0.890f,
            0.919f, 0.946f, 0.963f, 0.971f, 0.978f, 0.982f, 0.985f, 1.000f
    };
    private static final float[] REFERENCE_POINTS = {
            0.196f, 0.400f, 0.500f, 0.600f, 0.700f, 0.750f, 0.800f, 0.850f, 0.880f,
            0.900f, 0.920f, 0.940f, 0.950f, 0.960f, 0.970f, 0.980f, 1.000f
    };

    /**
     * Both anchor arrays must be the same length, with SIGLIP_POINTS strictly increasing, or the
     * interpolation divides by zero. For example, 0.700 lies between 0.689 and 0.737, so t = 0.229
     * and the result is 0.600 + 0.229 × 0.100 ≈ 0.623.
     */
    static float toReferenceScale(float score) {
        float[] xs = SIGLIP_POINTS;
        float[] ys = REFERENCE_POINTS;
        // Below the first anchor the first segment's slope (0.204 / 0.174 ≈ 1.17) is extended. A
        // score of 0 maps to about -0.26, and scores below about -0.63 are clamped to -1.
        if (score <= xs[0]) {
            float slope = (ys[1] - ys[0]) / (xs[1] - xs[0]);
            return Math.max(-1.0f, ys[0] + (score - xs[0]) * slope);
        }
        for (int i = 1; i < xs.length; i++) {
            if (score <= xs[i]) {
                float t = (score - xs[i - 1]) / (xs[i] - xs[i - 1]);
                return ys[i - 1] + t * (ys[i] - ys[i - 1]);
            }
        }
        // Scores above 1.0, and NaN, which fails every comparison, both end here.
        return 1.0f;   // above the last anchor
    }

    // ── Session management ───────────────────────────────────────────

    /** Lazily creates the image session; a load failure sets
     *  {@code loadFailed} so later calls stop retrying. */
    private static OrtSession getOrCreateImageSession() throws OrtException {
        OrtSession s = imageSession;
        if (s != null) return s;
        synchronized (CLIPService.class) {
            // Checked again under the lock, so racing callers create only one session. After a
            // failure, later calls return null rather than retrying.
            if (imageSession == null && !loadFailed && IMAGE_MODEL_PATH.isFile()) {
                OrtSession created;
                try { created = AIService.createSession(IMAGE_MODEL_PATH); }
                catch (Throwable t) { loadFailed = true; throw t; }
                // Published only after the input edge is read, so no caller sees the new session
                // with the old edge.
                logModelMetadata("image", created);
                imageSession = created;
            }
            return imageSession;
        }
    }

    private static OrtSession getOrCreateTextSession() throws OrtException {
        OrtSession s = textSession;
        if (s != null) return s;
        synchronized (CLIPService.class) {
            if (textSession == null && !loadFailed && TEXT_MODEL_PATH.isFile()) {
                try { textSession = AIService.createSession(TEXT_MODEL_PATH); }
                catch (Throwable t) { loadFailed = true; throw t; }
                logModelMetadata("text", textSession);
            }
            return textSession;
        }
    }

    private static SigLIPTokenizer getOrCreateTokenizer() throws IOException {
        SigLIPTokenizer t = tokenizer;
        if (t != null) return t;
        synchronized (CLIPService.class) {
            // There is no file check here; a missing tokenizer file fails load and sets
            // loadFailed.
            if (tokenizer == null && !loadFailed) {
                try { tokenizer = SigLIPTokenizer.load(TOKENIZER_PATH); }
                catch (Throwable e) { loadFailed = true; throw new IOException("tokenizer unreadable: " + e, e); }
            }
            return tokenizer;
        }
    }

    // ── Embedding extraction ─────────────────────────────────────────

    /**
     * Pulls an {@link #embeddingDim}-wide float vector out of an ONNX
     * model's output result.
     * <p>
     * <b>By name first.</b> When {@code pooler_output} is present and yields
     * at least {@link #embeddingDim} floats, its first
     * {@link #embeddingDim} values are used.
     * <p>
     * <b>Positional fallback.</b> Otherwise the first output tensor whose
     * flattened length is a positive multiple of {@link #embeddingDim}
     * supplies its first {@link #embeddingDim} floats.
     * <p>
     * Returns {@code null} if neither path finds such a tensor.
     */
    private static float[] extractEmbedding(OrtSession.Result result) throws OrtException {
        // Pass 1: prefer the pooler_output projection vector by name.
        Optional<?> pooler = result.get("pooler_output");
        // pooler_output shorter than embeddingDim is not used here and falls through to the
        // positional pass.
        if (pooler.isPresent() && pooler.get() instanceof OnnxTensor t) {
            float[] flat = flatten(t.getValue());
            if (flat.length >= embeddingDim) return Arrays.copyOf(flat, embeddingDim);
        }
        // Pass 2: first output that folds to a multiple of D floats.
        for (Map.Entry<String, ?> e : result) {
            if (e.getValue() instanceof OnnxTensor t) {
                float[] flat = flatten(t.getValue());
                // For example, a [1, 64, 768] hidden-state output flattens to 49152 = 64 × 768
                // floats, and its first 768 are the first token's vector. The length check
                // excludes empty arrays, for which 0 % D is also 0.
                if (flat.length % embeddingDim == 0
                        && flat.length >= embeddingDim) {
                    float[] out = new float[embeddingDim];
                    System.arraycopy(flat, 0, out, 0, embeddingDim);
                    return out;
                }
            }
        }
        return null;   // caller treats this as "AI unavailable" for this asset
    }

    /** Flattens a 1-, 2- or 3-dimensional {@code float} array into one 1-D
     *  array. Returns an empty array for any other value. */
    private static float[] flatten(Object value) {
        // A 1-D array is returned as is; callers copy the first embeddingDim values before
        // returning them.
        if (value instanceof float[] f1) return f1;
        if (value instanceof float[][] f2) {
            int total = 0;
            for (float[] row : f2) total += row.length;
            float[] out = new float[total];
            int pos = 0;
            for (float[] row : f2) {
                System.arraycopy(row, 0, out, pos, row.length);
                pos += row.length;
            }
            return out;
        }
        if (value instanceof float[][][] f3) {
            int total = 0;
            for (float[][] plane : f3) for (float[] row : plane) total += row.length;
            float[] out = new float[total];
            int pos = 0;
            for (float[][] plane : f3) for (float[] row : plane) {
                System.arraycopy(row, 0, out, pos, row.length);
                pos += row.length;
            }
            return out;
        }
        return new float[0];
    }

    /** L2-normalises a vector so its cosine with another normalised vector
     *  equals the dot product {@link #similarity(float[], float[])} computes.
     *  Near-zero vectors are returned unchanged. */
    private static float[] l2Normalise(float[] v) {
        // Accumulate the squared norm in double.
        double sumSq = 0;
        // The square is taken in float and only the sum is kept in double.
        for (float x : v) sumSq += (double) (x * x);
        double norm = Math.sqrt(sumSq);
        // An all-zero vector comes back as the same array. Its similarity to anything is then 0.
        if (norm < 1e-12) return v;
        float[] out = new float[v.length];
        float invNorm = (float) (1.0 / norm);   // 1 divide, not D
        for (int i = 0; i < v.length; i++) out[i] = v[i] * invNorm;
        // For example, [3, 4] has norm 5 and becomes [0.6, 0.8].
        return out;
    }

    // ── Image preprocessing helpers ──────────────────────────────────

    /** Halves large images step by step while both sides stay at least twice
     *  {@code targetEdge}, then resizes to a {@code targetEdge} square
     *  {@code TYPE_INT_RGB} image. */
    static BufferedImage preprocessImage(BufferedImage src, int targetEdge) {
        BufferedImage current = src;
        int cw = src.getWidth();
        int ch = src.getHeight();
        // For example, 1000×800 to 224 halves once to 500×400, then stops because 400 < 448. The
        // final draw stretches it to 224×224, so the aspect ratio is not kept.
        while (cw >= targetEdge * 2 && ch >= targetEdge * 2) {
            cw = Math.max(targetEdge, cw / 2);
            ch = Math.max(targetEdge, ch / 2);
            current = drawScaled(current, cw, ch);
        }
        // The final resize is skipped only when the image is already at
        // targetEdge AND is TYPE_INT_RGB: the pixel loop splits R/G/B from
        // getRGB by shifting, so any other format is redrawn as packed RGB.
        if (cw == targetEdge && ch == targetEdge
                && current.getType() == BufferedImage.TYPE_INT_RGB) return current;
        return drawScaled(current, targetEdge, targetEdge);
    }

    /** Draws {@code src} into a new {@code TYPE_INT_RGB} image of
     *  {@code w}×{@code h} with bilinear interpolation and quality rendering. */
    private static BufferedImage drawScaled(BufferedImage src, int w, int h) {
        // A new TYPE_INT_RGB image starts black and has no alpha, so transparent source pixels end
        // up composited onto black.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static void logModelMetadata(String label, OrtSession session) {
        // Logs the session's inputs/outputs until the text session has been
        // seen, then reads the embedding width (and, for the image model, the
        // input edge) from the declared shapes. Any failure is ignored.
        try {
            if (!metadataLogged) {
                log.debug("[clip] " + label + " session: " + (label.equals("image") ? IMAGE_MODEL_PATH : TEXT_MODEL_PATH));
                for (String n : session.getInputNames())
                    log.debug("  in : " + n + " " + session.getInputInfo().get(n));
                for (String n : session.getOutputNames())
                    log.debug("  out: " + n + " " + session.getOutputInfo().get(n));
            }
            // Embedding width: trailing dimension of pooler_output if declared,
            // otherwise of the first output with a known trailing dimension.
            List<String> outputs = new ArrayList<>(session.getOutputNames());
            // Moving pooler_output to the front makes it win over any other output.
            if (outputs.remove("pooler_output")) outputs.add(0, "pooler_output");
            for (String n : outputs) {
                NodeInfo ni = session.getOutputInfo().get(n);
                if (ni == null || !(ni.getInfo() instanceof TensorInfo ti)) continue;
                long[] shape = ti.getShape();
                // A single-dimension shape has no feature axis.
                if (shape.length < 2) continue;            // need a batch dim + feature dim
                long lastDim = shape[shape.length - 1];
                // Dynamic dimensions (-1) are skipped so the current width is kept.
                if (lastDim <= 0) continue;
                if ((int) lastDim != embeddingDim) {
                    log.debug("[clip] embedding dim " + embeddingDim + " -> "
                            + (int) lastDim + " (from " + label + " model)");
                }
                // The width is shared by both towers. Whichever session loads last sets it, and
                // reset() does not restore it.
                embeddingDim = (int) lastDim;
                break;
            }
            // Vision-graph input edge (S) from the first tensor input's
            // declared shape [_, _, S, S] when static.
            if ("image".equals(label)) {
                for (String n : session.getInputNames()) {
                    NodeInfo ni = session.getInputInfo().get(n);
                    if (ni == null || !(ni.getInfo() instanceof TensorInfo ti)) continue;
                    long[] iShape = ti.getShape();
                    // A dynamic edge (-1) keeps the previous imageInputSize.
                    if (iShape.length == 4 && iShape[2] > 0 && iShape[3] > 0) {
                        imageInputSize = (int) iShape[2];
                        log.debug("[clip] detected input edge = " + imageInputSize);
                    }
                    // Only the first tensor input is examined, whether or not its shape is static.
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        // The input/output listing therefore repeats for every session created before the first
        // text session.
        if (label.equals("text")) metadataLogged = true;
    }

    /** Closes any cached ONNX sessions and clears the failure flag so a
     *  fresh model download re-loads cleanly. */
    public static synchronized void reset() {
        // The static synchronized method uses the same monitor as the session-creation blocks. It
        // cannot interleave with a load.
        if (imageSession != null) {
            try { imageSession.close(); } catch (Exception ignored) {}
            imageSession = null;
        }
        if (textSession != null) {
            try { textSession.close(); } catch (Exception ignored) {}
            textSession = null;
        }
        tokenizer = null;
        metadataLogged = false;
        loadFailed = false;
    }
}
