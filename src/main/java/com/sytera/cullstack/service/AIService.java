package com.sytera.cullstack.service;

import ai.onnxruntime.OnnxTensorLike;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtLoggingLevel;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.providers.CoreMLFlags;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONNX Runtime runtime — platform detection, the single Environment, and
 * session creation with the right execution provider.
 * <p>
 *   • Apple Silicon → CoreML EP (Neural Engine) when enabled in Settings.
 *   • Intel Mac → CoreML EP (GPU) only when opted in; otherwise CPU EP.
 *   • Windows / Linux → CPU EP.
 * Caller owns returned {@link OrtSession}s and must close them
 * (try-with-resources recommended).
 */
public final class AIService {

    private static final Logger log = LoggerFactory.getLogger(AIService.class);

    /** Default model install directory (~/.cullstack/models). */
    public static final File MODELS_DIR = new File(System.getProperty("user.home"), ".cullstack/models");

    /**
     * Volatile so the unsynchronized fast-path read in ensureEnv sees an environment fully
     * published by the thread that created it.
     */
    private static volatile OrtEnvironment env;

    private AIService() {}

    public enum Platform { APPLE_SILICON, APPLE_INTEL, WINDOWS, LINUX, UNKNOWN }

    /**
     * Computed once when the class initialises; every later check compares against this value.
     */
    public static final Platform PLATFORM = detectPlatform();

    private static Platform detectPlatform() {
        // Missing properties default to "", which matches none of the checks below and yields
        // UNKNOWN.
        String os   = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (os.contains("mac")) {
            // Any Mac arch containing "aarch64" or "arm" counts as Apple Silicon; every other Mac
            // arch is treated as Intel.
            return (arch.contains("aarch64") || arch.contains("arm"))
                    ? Platform.APPLE_SILICON : Platform.APPLE_INTEL;
        }
        if (os.contains("win")) return Platform.WINDOWS;
        // "nux" matches "linux" regardless of the capitalisation os.name reports.
        if (os.contains("nux")) return Platform.LINUX;
        return Platform.UNKNOWN;
    }

    /** True when CoreML EP is the right choice for this Mac. */
    public static boolean canUseNeuralEngine() {
        return PLATFORM == Platform.APPLE_SILICON;
    }

    /**
     * GPUs reported by {@code system_profiler} on macOS, comma-separated, each
     * tagged "(integrated)" or "(external)" when its bus says so. Empty when
     * not on a Mac or when detection fails. Cached after the first call.
     */
    private static volatile String cachedGpus;

    public static String graphicsSummary() {
        // Read the volatile once. Two first calls racing may both run system_profiler, and
        // whichever finishes last sets the cache.
        String cached = cachedGpus;
        if (cached != null) return cached;
        String result = "";
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            try {
                Process p = new ProcessBuilder("system_profiler", "SPDisplaysDataType")
                        .redirectErrorStream(true).start();
                // All output is read before waitFor, so the child never stalls on a full pipe
                // while this thread waits for it to exit.
                String out = new String(p.getInputStream().readAllBytes());
                p.waitFor();
                List<String> gpus = new ArrayList<>();
                String model = null, bus = null;
                for (String line : out.split("\n")) {
                    String t = line.trim();
                    if (t.startsWith("Chipset Model:")) {
                        // Each "Chipset Model:" line closes the previous GPU record. The bus is
                        // reset so a "Bus:" line only applies to the model above it.
                        if (model != null) addGpu(gpus, model, bus);
                        model = t.substring("Chipset Model:".length()).trim();
                        bus = null;
                    } else if (t.startsWith("Bus:") && model != null) {
                        bus = t.substring("Bus:".length()).trim();
                    }
                }
                // Flush the last record, which no following model line closes.
                if (model != null) addGpu(gpus, model, bus);
                result = String.join(", ", gpus);
            } catch (Exception ignored) { /* detection failure leaves the summary empty */ }
        }
        // An empty result is cached too, so a failed detection is not retried.
        cachedGpus = result;
        return result;
    }

    /** Appends a model with a kind hint derived from its bus label. */
    private static void addGpu(List<String> gpus,
                               String model, String bus) {
        // A blank model name adds nothing.
        if (model == null || model.isEmpty()) return;
        String suffix = "";
        if (bus != null) {
            String b = bus.toLowerCase();
            // Thunderbolt is checked first, so a bus mentioning both words is tagged external.
            if (b.contains("thunderbolt")) suffix = " (external)";
            else if (b.contains("built-in")) suffix = " (integrated)";
        }
        String entry = model + suffix;
        // Identical entries collapse. Two GPUs of the same model on the same kind of bus appear
        // once.
        if (!gpus.contains(entry)) gpus.add(entry);
    }

    /** Whether ONNX Runtime initialised and is ready to open sessions. */
    public static boolean isAvailable() {
        // Catches Throwable so a native-library link error reports as unavailable rather than
        // propagating.
        try {
            ensureEnv();
            return env != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Open an ONNX model using the platform-appropriate execution provider.
     * Caller must close. Throws OrtException on unrecoverable load failure.
     */
    public static OrtSession createSession(File modelFile) throws OrtException {
        // Hold new session creation while AI is being torn down for exit, and
        // count loads in flight so stopForExit can wait for them.
        holdWhileExiting();
        // Counted, then exiting is checked again, so either stopForExit sees this load or this
        // load waits. The finally releases the count on failure too, or stopForExit would wait
        // out its whole timeout.
        LOADING.incrementAndGet();
        while (exiting) {
            LOADING.decrementAndGet();
            holdWhileExiting();
            LOADING.incrementAndGet();
        }
        try {
            return createSessionNow(modelFile);
        } finally {
            LOADING.decrementAndGet();
        }
    }

    private static OrtSession createSessionNow(File modelFile) throws OrtException {
        ensureEnv();
        // A per-model pinned EP wins over the platform preferences. A pinned
        // GPU EP that fails degrades to CPU for this session only.
        String pinned = AppPreferences.getModelEp(modelFile.getName());
        // Only the exact values "cpu" and "gpu" pin an EP. Any other value, including null, falls
        // through to the platform preferences.
        if ("cpu".equals(pinned)) return createSessionForced(modelFile, false);
        if ("gpu".equals(pinned)) {
            try {
                return createSessionForced(modelFile, true);
            } catch (Throwable t) {
                log.warn("[ai] calibrated GPU EP failed for " + modelFile.getName()
                        + " (" + t.getMessage() + ") — CPU");
                // The CPU retry is not guarded; if it fails, its OrtException reaches the caller.
                return createSessionForced(modelFile, false);
            }
        }

        // CoreML on Apple Silicon = Neural Engine; CoreML on Intel = GPU,
        // only when the user opted in. Either falls back to CPU on failure.
        boolean tryCoreML = (canUseNeuralEngine()
                && AppPreferences.isAIUseNeuralEngine())
                || (PLATFORM == Platform.APPLE_INTEL
                    && AppPreferences.isAIIntelGpu());
        if (tryCoreML) {
            try {
                return createSessionForced(modelFile, true);
            } catch (Throwable t) {
                log.warn("[ai] CoreML EP failed for " + modelFile.getName()
                        + " (" + t.getMessage() + ") — falling back to CPU");
            }
        }
        return createSessionForced(modelFile, false);
    }

    /** Model files opened with the EXTENDED_OPT graph optimization level;
     *  every other model keeps the default level. */
    private static final Set<String> EXTENDED_OPT_ONLY =
            Set.of("siglip2_text.onnx");

    /**
     * One session open on an explicitly chosen EP, with no fallback.
     * Refuses to open anything while AI is turned off in Settings.
     *
     * @param coreML true = CoreML EP (ANE on Apple Silicon, GPU on Intel); false = CPU
     */
    public static OrtSession createSessionForced(File modelFile, boolean coreML) throws OrtException {
        // Checked on every open, including the CPU fallbacks, so with AI off every path ends in
        // this OrtException.
        if (!AppPreferences.isAIEnabled())
            throw new OrtException("AI is turned off in Settings");
        ensureEnv();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        String epLabel;
        try {
        // Sessions share the environment's global thread pools.
        opts.disablePerSessionThreads();
        // Exact file-name match: a renamed copy of the model gets the default level.
        if (EXTENDED_OPT_ONLY.contains(modelFile.getName())) {
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.EXTENDED_OPT);
        }

        if (coreML) {
            // Both variants ask for an ML program on subgraphs. Only Apple Silicon adds the
            // restriction to devices with a Neural Engine.
            EnumSet<CoreMLFlags> flags = (PLATFORM == Platform.APPLE_SILICON)
                    ? EnumSet.of(CoreMLFlags.CREATE_MLPROGRAM,
                                 CoreMLFlags.ONLY_ENABLE_DEVICE_WITH_ANE,
                                 CoreMLFlags.ENABLE_ON_SUBGRAPH)
                    : EnumSet.of(CoreMLFlags.CREATE_MLPROGRAM,
                                 CoreMLFlags.ENABLE_ON_SUBGRAPH);
            opts.addCoreML(flags);
            epLabel = (PLATFORM == Platform.APPLE_SILICON) ? "CoreML/ANE" : "CoreML/GPU";
        } else {
            epLabel = "CPU";
        }
        } catch (Throwable e) {
            opts.close();
            throw e;
        }
        long t0 = System.nanoTime();
        OrtSession s;
        // The options are closed whether creation succeeds or throws.
        try {
            s = env.createSession(modelFile.getAbsolutePath(), opts);
        } finally {
            opts.close();
        }
        // Integer division truncates: 1_999_999 ns logs as 1 ms.
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        log.debug(String.format("[ai] %s loaded via %s EP in %d ms", modelFile.getName(), epLabel, ms));
        return s;
    }

    /**
     * Every {@code session.run()} goes through here under a shared READ lock,
     * so that {@link #unloadAll} and {@link #stopForExit} can take exclusive
     * access without closing a session out from under a run that is
     * mid-flight.
     */
    private static final ReentrantReadWriteLock RUN_LOCK =
            new ReentrantReadWriteLock();

    private static volatile boolean exiting;
    // Sessions being created right now: counted before the load starts and
    // released in finally, so stopForExit can wait for loads in flight.
    private static final AtomicInteger LOADING =
            new AtomicInteger();

    /**
     * Close the AI systems permanently for process exit. Takes the write side
     * of the run gate and never releases it, so no later inference can enter
     * native code; then waits for session loads in flight.
     *
     * @return true when the gate is held and no session load is still running
     *         within the timeout.
     */
    public static boolean stopForExit(long timeoutMs) {
        // One deadline covers both the lock wait and the wait for loads in flight.
        long deadlineNs = System.nanoTime()
                + timeoutMs * 1_000_000L;
        // Set before taking the lock, so new createSession calls start blocking in
        // holdWhileExiting at once. It stays set even when this returns false.
        exiting = true;
        try {
            // A run already started gets to finish; new runs queue behind this
            // permanent write hold.
            if (!STOPPED.get()) {
                // A negative timeout is clamped to 0, which makes this a single non-blocking
                // attempt.
                if (!RUN_LOCK.writeLock().tryLock(
                        Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS))
                    return false;
                STOPPED.set(true);
            }
            // Loads that got past holdWhileExiting before exiting was set are still counted. They
            // are polled every 20 ms until the deadline.
            while (LOADING.get() > 0) {
                if (System.nanoTime() >= deadlineNs) return false;
                Thread.sleep(20L);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Set only once the write lock is held. Only resumeForTest clears it.
     */
    private static final AtomicBoolean STOPPED =
            new AtomicBoolean();

    public static boolean exiting() { return exiting; }

    /**
     * Block a session creation while the process is exiting — it must not
     * create a session that nobody will ever close.
     */
    private static void holdWhileExiting() {
        // Nothing in this class clears exiting except resumeForTest, so outside tests this waits
        // until interrupted.
        while (exiting) {
            try { Thread.sleep(50L); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before failing, so callers up the stack still see
                // it.
                throw new IllegalStateException("Cullstack is closing");
            }
        }
    }

    /** Test-only: reopen the gate after a fixture that tested the gate. */
    static void resumeForTest() {
        exiting = false;
        // Release any write holds this thread left on the run gate, or every
        // later read lock deadlocks.
        while (RUN_LOCK.isWriteLockedByCurrentThread())
            RUN_LOCK.writeLock().unlock();
        STOPPED.set(false);
    }

    /** Run an ONNX session safely against concurrent eviction. */
    public static OrtSession.Result run(OrtSession s,
                                        Map<String, ? extends OnnxTensorLike> inputs)
            throws OrtException {
        try {
            // OrtException and runtime exceptions pass through unchanged. Any other checked
            // exception from the Callable is wrapped.
            return gated(() -> s.run(inputs));
        } catch (OrtException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Run {@code work} under the shared read lock — the same gate
     *  {@link #run} uses. */
    static <T> T gated(Callable<T> work) throws Exception {
        // Locked outside the try, so unlock runs only if the lock was acquired. Once stopForExit
        // holds the write side, this blocks.
        RUN_LOCK.readLock().lock();
        try {
            return work.call();
        } finally {
            RUN_LOCK.readLock().unlock();
        }
    }

    /**
     * Wait out every in-flight {@code session.run()}, then reset every
     * model's session exclusively. The sessions reload lazily when next
     * needed.
     */
    public static void unloadAll() {
        // Waits for every run in flight and keeps new runs out until all resets finish. After
        // stopForExit this blocks.
        RUN_LOCK.writeLock().lock();
        try {
            CLIPService.reset();        // image + text encoders
            FaceDetector.resetSession();
            FaceEmbedder.resetSession();
            FaceMeshDetector.resetSession();
            FaceBlendshapes.resetSession();
        } finally { RUN_LOCK.writeLock().unlock(); }
        // These four wait out their own inference under their own session locks; waiting under the
        // write lock would deadlock with an inference blocked in run().
        EyeStateDetector.resetSession();
        AIImageDetector.resetSession();
        NSFWClassifier.resetSession();
        PersonDetector.resetSession();
        log.debug("[ai] all models unloaded");
    }

    private static void ensureEnv() {
        if (env != null) return;
        // Double-checked: only the first caller builds the environment; later callers return at
        // the volatile check above.
        synchronized (AIService.class) {
            if (env == null) {
                // Global pools: intra-op sized to the CPU count, inter-op at 1.
                try (OrtEnvironment.ThreadingOptions to = new OrtEnvironment.ThreadingOptions()) {
                    // For example, 8 available processors give 8 intra-op threads, shared by all
                    // sessions because each disables per-session threads.
                    to.setGlobalIntraOpNumThreads(Runtime.getRuntime().availableProcessors());
                    to.setGlobalInterOpNumThreads(1);
                    env = OrtEnvironment.getEnvironment(
                            OrtLoggingLevel.ORT_LOGGING_LEVEL_WARNING, "cullstack-ai", to);
                } catch (OrtException e) {
                    // Rethrown unchecked; isAvailable and smokeTest catch it as Throwable.
                    throw new IllegalStateException("ONNX Runtime environment: " + e.getMessage(), e);
                }
            }
        }
    }

    /** Direct access for callers that compose their own SessionOptions. */
    public static OrtEnvironment env() {
        ensureEnv();
        return env;
    }

    /** Diagnostic: human-readable platform and model status. */
    public static String statusLine() {
        String plat = switch (PLATFORM) {
            case APPLE_SILICON -> "Apple Silicon (Neural Engine available)";
            case APPLE_INTEL   -> "Intel Mac (CPU only)";
            case WINDOWS       -> "Windows (CPU)";
            case LINUX         -> "Linux (CPU)";
            case UNKNOWN       -> "unknown platform";
        };
        // listFiles returns null on an I/O error, so null is checked before the length. The
        // ".onnx" match ignores case.
        boolean modelsPresent = MODELS_DIR.isDirectory()
                && MODELS_DIR.listFiles((d, n) -> n.toLowerCase().endsWith(".onnx")) != null
                && MODELS_DIR.listFiles((d, n) -> n.toLowerCase().endsWith(".onnx")).length > 0;
        String modelStatus = modelsPresent ? "models found" : "no models in " + MODELS_DIR;
        return plat + " · " + modelStatus;
    }

    /**
     * Diagnostic dry-run: try to initialise the environment without actually
     * opening a session.
     */
    public static boolean smokeTest() {
        try {
            ensureEnv();
            // Successful env creation means we found and loaded the native
            // library. Don't open a session — that would require a model file.
            return env != null;
        } catch (Throwable t) {
            log.warn("[ai] smoke test failed: " + t);
            return false;
        }
    }
}
