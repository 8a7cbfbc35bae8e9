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
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick-tunes the ONNX Runtime execution provider PER MODEL.
 *
 * Some models run fine on the GPU while others are SLOWER there than on plain CPU,
 * and some give different results on GPU. So instead of guessing, this runs each
 * installed model once on CPU and once on GPU on a bundled sample image, TIMES a few
 * further runs of each, and GPU wins only if it actually ran, its outputs agree with
 * the CPU outputs, and it is faster by a margin — otherwise that model stays on CPU.
 * Each model's pick is stored in AppPreferences.
 */
public final class AICalibration {

    /**
     * Static helpers only; never instantiated.
     */
    private AICalibration() {}

    private static final Logger log = LoggerFactory.getLogger(AICalibration.class);

    /** Every model we calibrate (when installed in the models directory). */
    private static final String[] MODELS = {
        "ai-detector.onnx", "nsfw.onnx", "person_detect.onnx", "face_yunet.onnx",
        "eye_state.onnx", "siglip2_image.onnx"
    };

    /** Runs timed per provider (median is robust to a stray slow run). */
    private static final int TIMED_RUNS = 5;
    /** GPU must be at least this fraction FASTER than CPU to be worth picking over it. */
    private static final double SPEED_MARGIN = 0.90;   // gpu median must be < 90% of CPU
    /** GPU output must agree with CPU within this relative-difference — else no confidence it's real, use CPU. */
    private static final double MATCH_TOL = 0.05;      // 5%

    /** Per-model outcome of a calibration pass. */
    public record ModelResult(String model, boolean gpuWorks, double cpuMs, double gpuMs,
                              double relDiff, boolean outputsMatch, String chosen, String note) {}

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /** True while a background calibration pass is in flight. */
    public static boolean isRunning() { return RUNNING.get(); }

    /**
     * Kick off calibration once, in the background, on the Apple-Intel platform, when
     * AI is enabled and calibration hasn't been done yet. Never blocks the caller.
     */
    public static void maybeAutoCalibrate() {
        if (AIService.PLATFORM != AIService.Platform.APPLE_INTEL) return;
        if (!AppPreferences.isAIEnabled()) return;          // nothing to tune
        if (AppPreferences.isAICalibrated()) return;        // already done
        // compareAndSet lets only one background pass start at a time; the finally below always
        // clears the flag, even on failure.
        if (!RUNNING.compareAndSet(false, true)) return;   // already running

        Thread t = new Thread(() -> {
            try {
                String gpu = AIService.graphicsSummary();
                log.debug("[ai] auto-calibrating execution providers"
                    + (gpu.isEmpty() ? "" : " (GPU: " + gpu + ")") + "…");
                List<ModelResult> r = calibrateAndApply();
                // The flag is set only after the pass returns. If it throws, the flag stays unset
                // and a later call tries again.
                AppPreferences.setAICalibrated(true);
                long onGpu = r.stream().filter(m -> "gpu".equals(m.chosen())).count();
                log.debug(String.format("[ai] calibration done: %d/%d models on GPU", onGpu, r.size()));
            } catch (Throwable ignored) {
                // Never crash the app from a calibration failure.
            } finally { RUNNING.set(false); }
        }, "ai-calibration");
        // Daemon, so an unfinished calibration never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronous: re-run the per-model calibration (clearing the calibrated flag
     * first) and return the per-model results.
     */
    public static List<ModelResult> retune() {
        // Clearing first means that if the pass throws, the flag stays false and auto-calibration
        // will run again.
        AppPreferences.setAICalibrated(false);
        List<ModelResult> r = calibrateAndApply();
        AppPreferences.setAICalibrated(true);
        return r;
    }

    /**
     * One row per installed model: its name and its currently stored provider
     * ("gpu" / "cpu", or null if it hasn't been calibrated yet).
     */
    public static List<String[]> modelStatus() {
        List<String[]> rows = new ArrayList<>();
        for (String model : MODELS) {
            if (!new File(AIService.MODELS_DIR, model).isFile()) continue;
            rows.add(new String[]{ model, AppPreferences.getModelEp(model) });
        }
        return rows;
    }

    /**
     * Returns [onGpu, installed, calibrated]: how many INSTALLED models are currently
     * set to GPU, how many are installed at all, and how many of those have been
     * calibrated. ep is null while that model hasn't been calibrated.
     */
    public static int[] calibratedCounts() {
        int on = 0, avail = 0, done = 0;
        for (String model : MODELS) {
            if (!new File(AIService.MODELS_DIR, model).isFile()) continue;
            avail++;
            String ep = AppPreferences.getModelEp(model);
            if (ep != null) done++;
            if ("gpu".equals(ep)) on++;
        }
        return new int[]{ on, avail, done };
    }

    /**
     * Run CPU-vs-GPU timing per installed model and persist each model's chosen
     * provider. Returns one ModelResult per calibrated model; empty if the sample
     * image can't be loaded.
     */
    public static List<ModelResult> calibrateAndApply() {
        List<ModelResult> out = new ArrayList<>();
        BufferedImage sample = loadSample();
        // Without the sample nothing is measured and no stored picks change.
        if (sample == null) return out;

        for (String m : MODELS) {
            File f = new File(AIService.MODELS_DIR, m);
            if (!f.isFile()) continue;
            ModelResult r = calibrateModel(f, sample);
            // A pick is stored for every installed model, including "cpu" when calibration failed.
            AppPreferences.setModelEp(r.model(), r.chosen());
            out.add(r);
        }
        return out;
    }

    /** Time one model on CPU vs GPU and decide. Both sessions are closed afterwards. */
    private static ModelResult calibrateModel(File modelFile, BufferedImage sample) {
        OrtSession cpuS = null;
        OrtSession gpuS = null;
        try {
            OrtEnvironment env = AIService.env();
            cpuS = AIService.createSessionForced(modelFile, false);
            String inName = cpuS.getInputNames().iterator().next();
            long[] shape = inputShape(cpuS);
            FloatBuffer fb = buildInput(sample, shape);

            // ── CPU: result + timed runs ─────────────────────────────────────────
            float[] cpuOut; double cpuMs;
            // duplicate() gives each tensor its own position over the same data, so the GPU tensor
            // still reads the buffer from the start.
            try (OnnxTensor in = OnnxTensor.createTensor(env, fb.duplicate(), shape)) {
                // The untimed capture run doubles as CPU warm-up before the timed runs.
                cpuOut = runCapture(cpuS, inName, in);
                cpuMs  = timeRuns(cpuS, inName, in);
            }

            // ── GPU: build session (may fail), result + timed runs ────────────────
            try {
                gpuS = AIService.createSessionForced(modelFile, true);
            } catch (Throwable gpuBuild) {
                // cpuS is still closed by the finally below; gpuS stays null.
                return new ModelResult(modelFile.getName(), false, cpuMs, 0, 0, false, "cpu",
                    "GPU/ANE can't run this model — using CPU");
            }
            float[] gpuOut; double gpuMs;
            try (OnnxTensor in = OnnxTensor.createTensor(env, fb.duplicate(), shape)) {
                gpuOut = runCapture(gpuS, inName, in);   // first run also serves as warm-up
                gpuMs  = timeRuns(gpuS, inName, in);
            }

            double rel = meanRelDiff(cpuOut, gpuOut);
            // Example: a relative difference of 0.04 matches, 0.05 does not.
            boolean match = rel < MATCH_TOL;
            // Example: with CPU at 100 ms, GPU must be under 90 ms. gpuMs > 0 also keeps the "×
            // faster" division below finite.
            boolean faster = gpuMs > 0 && gpuMs < cpuMs * SPEED_MARGIN;
            String chosen = (match && faster) ? "gpu" : "cpu";
            String note;
            if (!match)        note = String.format(Locale.US, "outputs differ (%.0f%%) — using CPU", rel * 100);
            else if (!faster)  note = "GPU not faster — using CPU";
            else               note = String.format(Locale.US, "GPU %.1f× faster", cpuMs / gpuMs);
            return new ModelResult(modelFile.getName(), true, cpuMs, gpuMs, rel, match, chosen, note);
        } catch (Throwable e) {
            log.warn("[ai] calibration error for " + modelFile.getName() + ": " + e);
            String why = e.getMessage();
            return new ModelResult(modelFile.getName(), false, 0, 0, 0, false, "cpu",
                "couldn't calibrate (" + (why != null ? why : e.getClass().getSimpleName()) + ") — using CPU");
        } finally {
            close(cpuS);
            close(gpuS);
        }
    }

    /** Run once and return all float outputs flattened — for comparing CPU vs GPU results. */
    private static float[] runCapture(OrtSession s, String inName, OnnxTensor in) throws OrtException {
        try (OrtSession.Result r = s.run(Map.of(inName, in))) {
            List<Float> acc = new ArrayList<>();
            // Only tensor outputs are compared. Non-float tensors add nothing, so if no output is
            // float, both arrays are empty, the difference is MAX_VALUE and CPU is picked.
            for (Map.Entry<String, OnnxValue> e : r) {
                if (e.getValue() instanceof OnnxTensor ot) flattenInto(ot.getValue(), acc);
            }
            float[] f = new float[acc.size()];
            for (int i = 0; i < f.length; i++) f[i] = acc.get(i);
            return f;
        }
    }

    /** Median ms over TIMED_RUNS runs. */
    private static double timeRuns(OrtSession s, String inName, OnnxTensor in) throws OrtException {
        double[] ms = new double[TIMED_RUNS];
        for (int i = 0; i < TIMED_RUNS; i++) {
            long t0 = System.nanoTime();
            // Output is discarded at once; only wall time matters here.
            s.run(Map.of(inName, in)).close();
            ms[i] = (System.nanoTime() - t0) / 1e6;
        }
        Arrays.sort(ms);
        // With 5 sorted runs this is index 2, the middle value.
        return ms[ms.length / 2];
    }

    /** Sum of |a-b| / (sum of |a| + eps). MAX_VALUE if lengths differ or empty (counts as a mismatch). */
    private static double meanRelDiff(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) return Double.MAX_VALUE;
        double num = 0, den = 0;
        // Example: a={1,2}, b={1.1,1.8} gives 0.3 / 3 = 0.1, which is a mismatch. The 1e-6 avoids
        // dividing by zero when CPU output is all zeros; any GPU deviation then gives a huge
        // ratio.
        for (int i = 0; i < a.length; i++) { num += Math.abs(a[i] - (double) b[i]); den += Math.abs(a[i]); }
        return num / (den + 1e-6);
    }

    /** Input dims from the model metadata, with dynamic axes (-1) defaulted sensibly. */
    private static long[] inputShape(OrtSession s) throws OrtException {
        NodeInfo ni = s.getInputInfo().values().iterator().next();
        long[] raw = ((TensorInfo) ni.getInfo()).getShape().clone();
        for (int i = 0; i < raw.length; i++) {
            // Dynamic dims: batch becomes 1. For 4-D, channels become 3 and spatial dims 224;
            // other ranks get 1. Example: [-1,3,-1,-1] → [1,3,224,224].
            if (raw[i] < 1) raw[i] = (i == 0) ? 1 : (raw.length == 4 ? (i == 1 ? 3 : 224) : 1);
        }
        return raw;
    }

    /** Fill an NCHW float buffer from the sample resized to the model's dims, or a fixed pattern for non-image inputs. */
    private static FloatBuffer buildInput(BufferedImage sample, long[] shape) {
        int size = 1;
        for (long d : shape) size *= (int) d;
        FloatBuffer buf = FloatBuffer.allocate(Math.max(1, size));
        // Only 3-channel NCHW with real spatial dims gets image data; every other shape gets the
        // pattern.
        boolean nchw = shape.length == 4 && shape[1] == 3 && shape[2] > 1 && shape[3] > 1;
        if (nchw) {
            int h = (int) shape[2], w = (int) shape[3];
            BufferedImage s = resize(sample, w, h);
            // Planes are written R, G, B (shifts 16, 8, 0), scaled to 0..1 with no mean/std
            // normalisation.
            for (int rgb : new int[]{16, 8, 0}) {
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        buf.put(((s.getRGB(x, y) >> rgb) & 0xFF) / 255.0f);
            }
        } else {
            // Values cycle 0/255 … 254/255.
            for (int i = 0; i < size; i++) buf.put(i % 255 / 255.0f);   // non-image model: feed a pattern
        }
        // Rewind so the tensor reads from position 0.
        buf.rewind();
        return buf;
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Drawing into TYPE_INT_RGB drops any alpha channel.
        g.drawImage(src.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return out;
    }

    private static void flattenInto(Object v, List<Float> acc) {
        if (v instanceof float[] f) { for (float x : f) acc.add(x); }
        else if (v instanceof Object[] arr) { for (Object o : arr) flattenInto(o, acc); }
        else if (v instanceof Float x) acc.add(x);
    }

    private static BufferedImage loadSample() {
        try (InputStream in = AICalibration.class.getResourceAsStream("/calibration/calibration-sample.jpg")) {
            // A missing resource or an unreadable image both give null, which skips calibration.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) { return null; }
    }

    /**
     * Close errors are swallowed so they cannot replace the model's result.
     */
    private static void close(OrtSession s) { if (s != null) try { s.close(); } catch (Exception ignored) {} }
}
