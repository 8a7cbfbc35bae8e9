package com.sytera.cullstack.service;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.sytera.cullstack.util.AppPreferences;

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
 * Self-calibration: find the fastest correct execution provider for each
 * bundled model, by benchmarking the CPU baseline against the GPU/NPU on a sample
 * image and keeping the winner (median wall-clock latency).
 *
 * <p>Conservative rule:
 * a model is offloaded only if the GPU/NPU <em>produces the same outputs</em> as the
 * CPU (within tolerance) <em>and</em> is meaningfully faster. Any disagreement,
 * failure to create the GPU session, or error keeps the model on pure CPU. The choice
 * is persisted per-model.
 */
public final class AICalibration {
    private static final Logger log = LoggerFactory.getLogger(AICalibration.class);
    private AICalibration() {}

    private static final String[] MODELS = {
            "ai-detector.onnx", "nsfw.onnx", "person_detect.onnx",
            "face_yunet.onnx", "eye_state.onnx", "clip_image.onnx"
    };

    private static final int TIMED_RUNS = 5;
    /** GPU time must be below this fraction of the CPU time to be chosen. */
    private static final double SPEED_MARGIN = 0.9;
    /** Mean relative output difference below this counts as "same result". */
    private static final double MATCH_TOL = 0.05;

    public record ModelResult(String model, boolean gpuWorks,
                              double cpuMs, double gpuMs, double relDiff,
                              boolean outputsMatch, String chosen, String note) {}

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /** True while the background auto-calibration thread is running. */
    public static boolean isRunning() { return RUNNING.get(); }

    /**
     * Silently auto-calibrate in the background. Only acts on
     * Apple Intel when AI is on and the hardware hasn't been calibrated yet; runs on a
     * daemon thread and swallows any error. Quality-safe by construction (see class doc).
     */
    public static void maybeAutoCalibrate() {
        if (AIService.PLATFORM != AIService.Platform.APPLE_INTEL) return;
        if (!AppPreferences.isAIEnabled() || AppPreferences.isAICalibrated()) return;
        // Only one calibration thread can run. Calls made while it runs return immediately.
        if (!RUNNING.compareAndSet(false, true)) return;

        Thread t = new Thread(() -> {
            try {
                String gfx = AIService.graphicsSummary();
                log.debug("[ai] auto-calibrating execution providers"
                        + (gfx.isEmpty() ? "" : " (GPU: " + gfx + ")") + "…");
                List<ModelResult> r = calibrateAndApply();
                // Mark calibrated even if no GPU/NPU won — pure CPU is the valid,
                // deterministic outcome, and we must not re-run and churn it.
                AppPreferences.setAICalibrated(true);
                long gpus = r.stream().filter(x -> "gpu".equals(x.chosen())).count();
                log.debug(String.format("[ai] calibration done: %d/%d models on GPU", gpus, r.size()));
            } catch (Throwable ex) {
                // Calibration is best-effort; AI keeps running on the safe default.
            } finally {
                // The flag is cleared even on failure. The calibrated flag is then left unset, so
                // a later call retries.
                RUNNING.set(false);
            }
        }, "ai-calibration");
        // As a daemon, this thread does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Force a fresh benchmark-and-apply. */
    public static List<ModelResult> retune() {
        // If calibrateAndApply throws, the flag stays false, so maybeAutoCalibrate can run it
        // again.
        AppPreferences.setAICalibrated(false);
        List<ModelResult> r = calibrateAndApply();
        AppPreferences.setAICalibrated(true);
        return r;
    }

    /** Benchmark every present bundled model and persist the winning provider each. */
    public static List<ModelResult> calibrateAndApply() {
        List<ModelResult> out = new ArrayList<>();
        BufferedImage sample = loadSample();
        // Without the sample image nothing is benchmarked and no saved choice changes.
        if (sample == null) return out;
        for (String modelName : MODELS) {
            File f = new File(AIService.MODELS_DIR, modelName);
            // Models absent from disk are skipped, and any saved choice for them is left as is.
            if (!f.isFile()) continue;
            ModelResult r = calibrateModel(f, sample);
            AppPreferences.setModelEp(r.model(), r.chosen());
            out.add(r);
        }
        return out;
    }

    /** Current per-model choice as {@code [model, provider]} pairs. */
    public static List<String[]> modelStatus() {
        List<String[]> out = new ArrayList<>();
        for (String modelName : MODELS) {
            if (!new File(AIService.MODELS_DIR, modelName).isFile()) continue;
            out.add(new String[]{ modelName, AppPreferences.getModelEp(modelName) });
        }
        return out;
    }

    /**
     * Model-usage summary from the saved per-model choice:
     * {@code [onGpu, present, calibrated]}. {@code onGpu} counts models pinned to the
     * graphics chip, {@code present} the bundled models on disk, {@code calibrated}
     * those with a saved choice.
     */
    public static int[] calibratedCounts() {
        int gpu = 0;
        int present = 0;
        int calibrated = 0;
        for (String m : MODELS) {
            if (!new File(AIService.MODELS_DIR, m).isFile()) continue;
            present++;
            String ep = AppPreferences.getModelEp(m);
            // A null provider means the model has no saved choice yet.
            if (ep != null) calibrated++;
            if ("gpu".equals(ep)) gpu++;
        }
        return new int[] { gpu, present, calibrated };
    }

    // ---------------------------------------------------------------- core

    private static ModelResult calibrateModel(File model, BufferedImage sample) {
        OrtSession cpu = null;
        OrtSession gpu = null;
        try {
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            cpu = AIService.createSessionForced(model, false);
            // Only the first input is fed.
            String inName = cpu.getInputNames().iterator().next();
            long[] shape = inputShape(cpu);
            FloatBuffer data = buildInput(sample, shape);

            // CPU baseline — output + time.
            float[] cpuOut;
            double cpuMs;
            // Each tensor gets a duplicate with its own position over the same contents, so the
            // CPU and GPU runs are fed identical values.
            try (OnnxTensor t = OnnxTensor.createTensor(env, data.duplicate(), shape)) {
                // The capture run comes before the timed runs, so the first call is kept out of
                // the median.
                cpuOut = runCapture(cpu, inName, t);
                cpuMs = timeRuns(cpu, inName, t);
            }

            // GPU/NPU probe — if it can't create on THIS model, stay on CPU.
            try {
                gpu = AIService.createSessionForced(model, true);
            } catch (Throwable gpuErr) {
                // If the GPU session can't be created, the model stays on CPU. The finally block
                // still closes the CPU session.
                return new ModelResult(model.getName(), false, cpuMs, 0, 0, false, "cpu",
                        "GPU/ANE can't run this model — using CPU");
            }

            float[] gpuOut;
            double gpuMs;
            try (OnnxTensor t = OnnxTensor.createTensor(env, data.duplicate(), shape)) {
                gpuOut = runCapture(gpu, inName, t);
                gpuMs = timeRuns(gpu, inName, t);
            }

            double rel = meanRelDiff(cpuOut, gpuOut);
            boolean matches = rel < MATCH_TOL;
            // The GPU must beat the CPU by the margin. Example: CPU 20 ms means the GPU must be
            // under 18 ms. A zero GPU time is never accepted.
            boolean faster = gpuMs > 0 && gpuMs < cpuMs * SPEED_MARGIN;
            String chosen = (matches && faster) ? "gpu" : "cpu";

            String note;
            if (!matches) {
                note = String.format(Locale.US,
                        "outputs differ (%.0f%%) — using CPU", rel * 100);
            } else if (!faster) {
                note = "GPU not faster — using CPU";
            } else {
                note = String.format(Locale.US, "GPU %.1f× faster", cpuMs / gpuMs);
            }
            return new ModelResult(model.getName(), true, cpuMs, gpuMs, rel, matches, chosen, note);
        } catch (Throwable t) {
            log.warn("[ai] calibration error for " + model.getName() + ": " + t);
            String msg = t.getMessage();
            return new ModelResult(model.getName(), false, 0, 0, 0, false, "cpu",
                    "couldn't calibrate (" + (msg != null ? msg : t.getClass().getSimpleName()) + ") — using CPU");
        } finally {
            close(cpu);
            close(gpu);
        }
    }

    /** Run once, flatten every float output tensor into one vector. */
    private static float[] runCapture(OrtSession s, String inName, OnnxTensor t) throws OrtException {
        try (OrtSession.Result res = s.run(Map.of(inName, t))) {
            List<Float> all = new ArrayList<>();
            for (Map.Entry<String, OnnxValue> e : res) {
                // Outputs that are not tensors are skipped. Tensor values are appended in result
                // iteration order.
                if (e.getValue() instanceof OnnxTensor ot) flattenInto(ot.getValue(), all);
            }
            float[] arr = new float[all.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = all.get(i);
            return arr;
        }
    }

    /** Median run latency (ms) over {@link #TIMED_RUNS} calls. */
    private static double timeRuns(OrtSession s, String inName, OnnxTensor t) throws OrtException {
        double[] ms = new double[TIMED_RUNS];
        for (int i = 0; i < TIMED_RUNS; i++) {
            long st = System.nanoTime();
            try (OrtSession.Result ignored = s.run(Map.of(inName, t))) { /* close */ }
            ms[i] = (System.nanoTime() - st) / 1e6;
        }
        Arrays.sort(ms);
        // The median of 5 sorted runs is index 2, so one slow outlier doesn't skew the result.
        return ms[ms.length / 2];
    }

    /** Sum|a-b| / sum|a| — mean relative output difference. */
    private static double meanRelDiff(float[] a, float[] b) {
        // Empty, missing or differently sized outputs return MAX_VALUE, so they can never count as
        // a match.
        if (a == null || b == null || a.length != b.length || a.length == 0) return Double.MAX_VALUE;
        double diff = 0, mag = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs((double) a[i] - (double) b[i]);
            mag += Math.abs((double) a[i]);
        }
        // The 1e-6 keeps an all-zero CPU output from dividing by zero. Example: sum|a-b| = 0.3 and
        // sum|a| = 10 give 0.03, which is under MATCH_TOL 0.05, so it counts as a match.
        return diff / (mag + 1e-6);
    }

    private static long[] inputShape(OrtSession s) throws OrtException {
        NodeInfo info = s.getInputInfo().values().iterator().next();
        long[] shape = ((TensorInfo) info.getInfo()).getShape().clone();
        for (int i = 0; i < shape.length; i++) {
            if (shape[i] < 1) {
                // Dynamic dimensions (below 1) get fixed sizes. A 4-D input gets batch 1, 3
                // channels and 224 spatial, so [-1,3,-1,-1] becomes [1,3,224,224]. Any other rank
                // gets 1.
                shape[i] = shape.length == 4 ? (i == 0 ? 1 : (i == 1 ? 3 : 224)) : 1;
            }
        }
        return shape;
    }

    private static FloatBuffer buildInput(BufferedImage sample, long[] shape) {
        int total = 1;
        for (long d : shape) total *= (int) d;
        FloatBuffer buf = FloatBuffer.allocate(Math.max(1, total));
        boolean is4d = (shape.length == 4);
        // The input is treated as an image only for NCHW with 3 channels and real spatial size.
        // Otherwise it gets a repeating 0..254/255 ramp, which is still the same for CPU and GPU.
        boolean imageTensor = is4d && shape[1] == 3 && shape[2] > 1 && shape[3] > 1;
        if (imageTensor) {
            int h = (int) shape[2], w = (int) shape[3];
            BufferedImage ds = resize(sample, w, h);
            // The shifts 16, 8, 0 pick red, green, blue. Each channel is written as a full plane
            // before the next.
            for (int shift : new int[]{16, 8, 0}) {          // NCHW, RGB, 0..1
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        buf.put(((ds.getRGB(x, y) >> shift) & 0xFF) / 255.0f);
            }
        } else {
            for (int i = 0; i < total; i++) buf.put((i % 255) / 255.0f);   // generic
        }
        // Rewind so the tensor reads from position 0, not from the end left by the puts.
        buf.rewind();
        return buf;
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return out;
    }

    /** Flatten arbitrarily-nested float[]/float[][]... into a float list. */
    private static void flattenInto(Object o, List<Float> out) {
        // Only float leaves are collected. Int or long outputs add nothing, so a model with only
        // such outputs yields an empty vector, which meanRelDiff rejects, and the model stays on
        // CPU.
        if (o instanceof float[] f) { for (float v : f) out.add(v); }
        else if (o instanceof Object[] os) { for (Object x : os) flattenInto(x, out); }
        else if (o instanceof Float f) { out.add(f); }
    }

    private static BufferedImage loadSample() {
        try (InputStream is = AICalibration.class
                .getResourceAsStream("/calibration/calibration-sample.jpg")) {
            return is == null ? null : ImageIO.read(is);
        } catch (Exception e) { return null; }
    }

    private static void close(OrtSession s) {
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }
}
