/*
 * Runs a timing benchmark of the image decode pipeline over a folder of images, configured
 * entirely by system properties. runFromProperties drives everything: it resolves the folder,
 * starts the JavaFX toolkit, collects and groups files by extension type, and warms each decode
 * path once untimed. Repeated timed passes then fill a type-to-phase-to-samples map, and
 * optionally a detector-to-samples map for the AI models. Stats reduces each sample list to
 * percentiles, mean and spread, which feed both the console tables and a hand-built JSON file. The
 * toolkit is shut down with Platform.exit on each return path taken after a successful toolkit
 * start.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.NaturalOrder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * Phase-timing benchmark for the image pipeline, with per-type percentile
 * stats and a JSON export for run-to-run comparison.
 *
 * <p>Every file is decoded once in an untimed warm-up pass before the timed
 * passes, so the numbers reflect a warm OS cache; the thumbnail cache is
 * bypassed. Each phase row prints median, p90, p95, mean and the coefficient
 * of variation, and is flagged <code>⚠noisy</code> when cv &gt; 25%.
 *
 * <h2>Optional AI row</h2>
 * {@code -Dbenchmark.ai=true} runs a small untimed warm-up over the first
 * images and then times each installed detector separately. Models that are
 * not installed are skipped. {@code TOTAL per image} is the sequential sum.
 *
 * <h2>Properties</h2>
 * <ul>
 *   <li>{@code benchmark.dir}       — folder to scan (default
 *       {@code ~/.cullstack/bench} → {@code ~/cullstack-bench} → last
 *       folder → {@code ~/Pictures})</li>
 *   <li>{@code benchmark.reps}      — timed passes over the set (default 3)</li>
 *   <li>{@code benchmark.recursive} — recurse subfolders (default true)</li>
 *   <li>{@code benchmark.out}       — JSON output path
 *       (default {@code ./cullstack-bench-<ts>.json})</li>
 *   <li>{@code benchmark.ai}        — also benchmark installed AI models (off)</li>
 *   <li>{@code benchmark.stage2}    — also benchmark full-resolution stage-2
 *       decode (default true)</li>
 *   <li>{@code benchmark.count}     — cap total images benchmarked
 *       (default 400)</li>
 * </ul>
 */
public final class PreviewBenchmark {

    /**
     * Not instantiable; the benchmark is used only through the static runFromProperties entry
     * point.
     */
    private PreviewBenchmark() {}

    /** Stage-1 cull-preview decode target. */
    private static final double DISP_W = 2560;
    /**
     * Height half of the stage-1 cap; both values are passed together to loadImageScaled and
     * printed as the cap in the header.
     */
    private static final double DISP_H = 1600;

    /**
     * Phase keys serve as the inner map keys of the sample map and are also written verbatim as
     * JSON field names, so renaming one changes the export format.
     */
    private static final String PH_STAGE0 = "stage0-instant";
    private static final String PH_THUMB  = "thumbnail";
    private static final String PH_STAGE1 = "stage1";
    private static final String PH_STAGE2 = "stage2";

    /**
     * Reads every setting before any work, so a bad folder is reported before the toolkit is
     * started. Samples are grouped per type and per phase, then printed, optionally followed by
     * the AI pass, and finally exported as JSON.
     */
    public static void runFromProperties() {
        File dir = resolveDir();
        // A cap of zero or less makes gather stop at the first entry, so the run ends with the "no
        // images found" message.
        int    limit   = Integer.getInteger("benchmark.count", 400);
        int    repetitions = Math.max(1, Integer.getInteger("benchmark.reps", 3));
        // Stage-2 stays on unless the property is exactly "false" in any case; a missing or
        // unrecognised value keeps it enabled.
        boolean doStage2 = !"false".equalsIgnoreCase(System.getProperty("benchmark.stage2"));
        boolean doAi     = Boolean.parseBoolean(System.getProperty("benchmark.ai", "false"));
        String recursiveProp = System.getProperty("benchmark.recursive");
        // An absent property means recursive; any value other than "true" in any case turns
        // recursion off.
        boolean recursive = recursiveProp == null || Boolean.parseBoolean(recursiveProp);

        // resolveDir can return a path that does not exist, such as the Pictures fallback, so this
        // check is the one place a missing folder is caught; no toolkit has been started yet, so
        // no exit is needed here.
        if (dir == null || !dir.isDirectory()) {
            System.out.println("[benchmark] not a folder: " + dir);
            return;
        }

        // Initialize the JavaFX toolkit. Platform.startup() throws
        // IllegalStateException if the toolkit is already running.
        try {
            CountDownLatch ready = new CountDownLatch(1);
            javafx.application.Platform.startup(ready::countDown);
            // Blocks until the startup runnable has run on the FX thread, so no Image decode
            // starts before the toolkit is ready.
            ready.await();
        } catch (IllegalStateException alreadyStarted) {
            // fine — continue
        } catch (Exception toolkitEx) {
            System.out.println("[benchmark] toolkit init failed: " + toolkitEx);
            return;
        }

        final List<File> files = collect(dir, recursive, limit);
        if (files.isEmpty()) {
            System.out.println("[benchmark] no images found under " + dir);
            javafx.application.Platform.exit();
            return;
        }

        // Group by the same type key used for results so the JSON type order
        // stays deterministic.
        Map<String, List<File>> byType = new LinkedHashMap<>();
        // LinkedHashMap keeps types in the order they first appear in the name-sorted file list,
        // e.g. a list starting with a .jpg then a .cr2 yields JPEG before RAW.
        for (File f : files) byType.computeIfAbsent(typeOf(f), k -> new ArrayList<>()).add(f);
        Machine machine = Machine.detect();
        printHeader(dir, files, byType, repetitions, doStage2, machine);

        // ── Untimed setup pass ──
        // Every file goes through the timed paths once so the timed loop runs
        // on a warm OS cache; stage-2 is warmed on the first few files only.
        for (File f : files) {
            // Warm-up calls mirror the three always-timed phases and discard their results;
            // dropping this pass would let first-touch disk reads inflate the first repetition.
            ImageService.loadHeicInstantPreview(f);
            ImageService.decodeThumbnailUncached(f);
            ImageService.loadImageScaled(f, DISP_W, DISP_H);
        }
        // Stage-2 warm-up is limited to at most eight files, fewer when the set is smaller.
        int warmups = Math.min(8, files.size());
        if (doStage2) {
            for (int i = 0; i < warmups; i++) {
                ImageService.loadImageFull(files.get(i));
            }
        }

        // ── Timed phases: per-file samples, folded into per-type lists ──
        final Map<String, Map<String, List<Double>>> phases = new LinkedHashMap<>();
        int stage1Hit = 0, stage1Miss = 0, thumbMiss = 0;
        // Wall time starts after warm-up, so it covers only the timed loop and excludes the AI
        // pass and JSON writing.
        long t = System.nanoTime();

        for (int rep = 0; rep < repetitions; rep++) {
            for (File f : files) {
                String typeKey = typeOf(f);
                // Built lazily per type as files are met; printing and JSON iterate byType
                // instead, which holds the same keys in the same order.
                Map<String, List<Double>> p = phases.computeIfAbsent(typeKey, k -> new LinkedHashMap<>());

                // 0. Instant preview; only recorded when one is produced.
                long p0 = System.nanoTime();
                Image instant = ImageService.loadHeicInstantPreview(f);
                double instantMs = ms(System.nanoTime() - p0);
                // Because misses are not recorded, stage-0 sample counts can be below files times
                // reps, and a type whose files never give an instant preview has no stage-0 row.
                if (instant != null) record(p, PH_STAGE0, instantMs);

                // 1. Thumbnail decode with the thumbnail cache bypassed.
                long pThumb = System.nanoTime();
                Image thumb = ImageService.decodeThumbnailUncached(f);
                record(p, PH_THUMB, ms(System.nanoTime() - pThumb));
                // Thumbnail time is recorded even when decoding returns null, so failed decodes
                // still contribute samples.
                if (thumb == null) thumbMiss++;

                // 2. Stage-1 scaled decode at the display cap.
                long p1 = System.nanoTime();
                Image scaled = ImageService.loadImageScaled(f, DISP_W, DISP_H);
                record(p, PH_STAGE1, ms(System.nanoTime() - p1));
                // Hit and miss counters accumulate across all repetitions, so their sum is files
                // times reps.
                if (scaled != null) stage1Hit++; else stage1Miss++;

                // 3. Full-resolution (stage-2) decode.
                if (doStage2) {
                    long pZoom = System.nanoTime();
                    ImageService.loadImageFull(f);
                    record(p, PH_STAGE2, ms(System.nanoTime() - pZoom));
                }
            }
        }
        // Nanoseconds become milliseconds, then seconds, e.g. 12,400,000,000 ns gives 12400 ms and
        // 12.4 s.
        double totalS = ms(System.nanoTime() - t) / 1000.0;

        printResults(byType, phases, doStage2);
        System.out.println("-------------------------------------------------------------------");
        // Counts thumbnail and stage-1 per image, plus one when stage-2 runs; e.g. 100 files, 3
        // reps with stage-2 gives 100 × 3 × 3 = 900.
        int decodesPerImage = 2 + (doStage2 ? 1 : 0);
        int totalDecodes    = files.size() * repetitions * decodesPerImage;
        // Math.max keeps the percentage defined when no samples exist; e.g. 290 hits out of 300
        // prints 96.7%.
        System.out.printf("stage-1 fast-path: %d/%d (%.1f%%)   decode failures: %d%n",
                stage1Hit, stage1Hit + stage1Miss,
                100.0 * stage1Hit / Math.max(1, stage1Hit + stage1Miss),
                thumbMiss);
        System.out.printf("reps: %d   timed decodes: %d   wall: %.1f s%n",
                repetitions, totalDecodes, totalS);

        // When AI is off an empty immutable map is passed on, which writeJson treats as having no
        // AI section because TOTAL is absent.
        Map<String, List<Double>> ai = doAi ? runAiPhase(files, repetitions) : Map.of();
        if (doAi) printAiResults(ai);

        // ── JSON export for run-to-run comparison ──
        String jsonPath = writeJson(dir, files, byType, phases, ai, repetitions, doStage2, machine, totalS);
        System.out.println("JSON: " + jsonPath);
        System.out.println("===================================================================\n");

        javafx.application.Platform.exit();
    }

    // ── Sampling + statistics ────────────────────────────────────────────

    private static void record(Map<String, List<Double>> phaseMap, String phase, double elapsedMs) {
        // Creates the list on the first sample for a phase, so a phase key exists only once
        // something was recorded for it.
        phaseMap.computeIfAbsent(phase, k -> new ArrayList<>()).add(elapsedMs);
    }

    /**
     * Summary of one sample list; every value is in milliseconds except n and cvPercent.
     */
    private record Stats(int n, double median, double p90, double p95, double mean, double stddev,
                         double cvPercent, double min, double max) {
        /**
         * Empty or null input gives all zeros, so a phase with no samples prints and exports zeros
         * instead of failing.
         */
        static Stats of(List<Double> samples) {
            if (samples == null || samples.isEmpty()) {
                return new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            // Sorting here is what pct relies on, and it also makes v[0] and the last element the
            // min and max.
            double[] v = samples.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            double sum = 0;
            for (double x : v) sum += x;
            double mean = sum / v.length;
            double sq = 0;
            for (double x : v) sq += (x - mean) * (x - mean);
            // Population standard deviation, dividing by n rather than n − 1; e.g. samples 10 and
            // 30 give mean 20 and sd 10.
            double sd = Math.sqrt(sq / v.length);
            // Coefficient of variation as a percentage; e.g. mean 40 ms with sd 12 ms gives 30,
            // which printRow flags as noisy. A zero mean yields 0 to avoid dividing by zero.
            double cv = mean > 0 ? (sd / mean) * 100.0 : 0;
            return new Stats(v.length, pct(v, 50), pct(v, 90), pct(v, 95), mean, sd, cv,
                    v[0], v[v.length - 1]);
        }
    }

    /** Nearest-rank percentile of a sorted array. */
    private static double pct(double[] sorted, int percentile) {
        if (sorted.length == 0) return 0;
        // Rank is ceil(p/100 × n) − 1 as a zero-based index; e.g. n = 10 and p90 gives ceil(9) − 1
        // = 8, the ninth value, and n = 3 with p50 gives ceil(1.5) − 1 = 1, the middle value.
        int rank = (int) Math.ceil(percentile / 100.0 * sorted.length) - 1;
        // Clamping keeps the index in range, e.g. n = 1 gives index 0 for every percentile.
        return sorted[Math.max(0, Math.min(sorted.length - 1, rank))];
    }

    private static double ms(long nanos) {
        // Floating division keeps sub-millisecond precision, e.g. 1,500,000 ns becomes 1.5 ms.
        return nanos / 1_000_000.0;
    }

    // ── Output ──────────────────────────────────────────────────────────

    private static void printHeader(File dir, List<File> files, Map<String, List<File>> byType,
                                    int repetitions, boolean doStage2, Machine machine) {
        System.out.println("\n=================== Cullstack decode benchmark ====================");
        System.out.println("folder    : " + dir);
        // Builds a summary such as "JPEG=120  RAW=40"; trim removes the trailing separator.
        StringBuilder typeSummary = new StringBuilder();
        for (var entry : byType.entrySet()) {
            typeSummary.append(entry.getKey()).append("=").append(entry.getValue().size()).append("  ");
        }
        System.out.println("images    : " + files.size() + "   (" + typeSummary.toString().trim() + ")");
        System.out.println("machine   : " + machine.cpu + "  |  " + machine.cores + " cores  |  "
                + machine.arch);
        System.out.println("runtime   : " + machine.java + "  |  heap " + machine.maxHeapMb + " MB");
        System.out.println("ai path   : " + machine.ai);
        System.out.println("method    : warm-OS-cache, thumbnail-cache bypassed, " + repetitions + " reps"
                + (doStage2 ? "" : ", stage2 skipped"));
        System.out.println("decode cap (stage-1): " + (int) DISP_W + "x" + (int) DISP_H);
    }

    private static void printResults(Map<String, List<File>> byType,
                                     Map<String, Map<String, List<Double>>> phases, boolean doStage2) {
        // Iterates byType rather than phases so the table order matches the header summary and the
        // JSON.
        for (String type : byType.keySet()) {
            Map<String, List<Double>> pp = phases.getOrDefault(type, Map.of());
            System.out.println("-------------------------------------------------------------------");
            System.out.printf("%-6s (%d files)            median    p90    p95   mean   cv%%%n",
                    type, byType.get(type).size());
            // The stage-0 row appears only when that type recorded at least one instant preview,
            // matching the conditional recording in the timed loop.
            if (pp.containsKey(PH_STAGE0)) {
                printRow("  stage-0 (instant/perceived)", Stats.of(pp.get(PH_STAGE0)));
            }
            printRow("  thumbnail (folder-load)", Stats.of(pp.get(PH_THUMB)));
            printRow("  stage-1 (cull preview) ", Stats.of(pp.get(PH_STAGE1)));
            if (doStage2) {
                printRow("  stage-2 (1:1 zoom)     ", Stats.of(pp.get(PH_STAGE2)));
            }
        }
    }

    private static void printRow(String label, Stats s) {
        // Rows whose coefficient of variation exceeds 25% are flagged as noisy.
        String flag = s.cvPercent > 25 ? "  ⚠noisy" : "";
        // Locale.US forces a dot as the decimal separator whatever the default locale; cv is
        // printed with no decimals.
        System.out.printf(Locale.US, "%-26s %7.1f %6.1f %6.1f %6.1f %5.0f%s%n",
                label, s.median, s.p90, s.p95, s.mean, s.cvPercent, flag);
    }

    // ── JSON export ─────────────────────────────────────────────────────

    private static String writeJson(File dir, List<File> files, Map<String, List<File>> byType,
                                    Map<String, Map<String, List<Double>>> phases,
                                    Map<String, List<Double>> ai, int repetitions, boolean doStage2,
                                    Machine machine, double totalS) {
        long ts = System.currentTimeMillis();
        String explicitOut = System.getProperty("benchmark.out");
        // A blank property counts as unset; the default name carries the same millisecond
        // timestamp written into the file, and a relative name resolves against the working
        // directory.
        String fileName = (explicitOut != null && !explicitOut.isBlank())
                ? explicitOut
                : "cullstack-bench-" + ts + ".json";

        var sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"timestampMs\": ").append(ts).append(",\n");
        // Paths and machine strings pass through esc because they can contain quotes or
        // backslashes that would break the JSON string literals.
        sb.append("  \"folder\": \"").append(esc(dir.getAbsolutePath())).append("\",\n");
        sb.append("  \"images\": ").append(files.size()).append(",\n");
        sb.append("  \"reps\": ").append(repetitions).append(",\n");
        sb.append("  \"method\": \"warm-OS-cache, thumbnail-cache bypassed\",\n");
        sb.append("  \"machine\": {\"cpu\": \"").append(esc(machine.cpu))
          .append("\", \"cores\": ").append(machine.cores)
          .append(", \"arch\": \"").append(esc(machine.arch))
          .append("\", \"java\": \"").append(esc(machine.java))
          .append("\", \"maxHeapMb\": ").append(machine.maxHeapMb)
          .append(", \"ai\": \"").append(esc(machine.ai))
          .append("\"},\n");
        // Locale.US keeps a dot decimal so the number stays valid JSON on locales that use a
        // comma.
        sb.append("  \"wallSeconds\": ").append(String.format(Locale.US, "%.1f", totalS)).append(",\n");

        sb.append("  \"types\": {\n");
        List<String> typeOrder = new ArrayList<>(byType.keySet());
        for (int i = 0; i < typeOrder.size(); i++) {
            String type = typeOrder.get(i);
            Map<String, List<Double>> pp = phases.getOrDefault(type, Map.of());
            // Type keys are written without esc; they come only from the fixed labels returned by
            // typeOf.
            sb.append("    \"").append(type).append("\": {\"files\": ").append(byType.get(type).size()).append(", \"phases\": {\n");
            var phaseNames = new ArrayList<String>();
            // Phase list mirrors printResults: stage-0 only when recorded, stage-2 only when
            // enabled, so console and JSON show the same rows.
            if (pp.containsKey(PH_STAGE0)) phaseNames.add(PH_STAGE0);
            phaseNames.add(PH_THUMB); phaseNames.add(PH_STAGE1);
            if (doStage2) phaseNames.add(PH_STAGE2);
            for (int j = 0; j < phaseNames.size(); j++) {
                String phase = phaseNames.get(j);
                Stats s = Stats.of(pp.get(phase));
                sb.append("      \"").append(phase).append("\": ")
                  .append(String.format(Locale.US,
                          "{\"n\": %d, \"median\": %.2f, \"p90\": %.2f, \"p95\": %.2f, "
                                  + "\"mean\": %.2f, \"stddev\": %.2f, \"cv\": %.1f, "
                                  + "\"min\": %.2f, \"max\": %.2f}",
                          s.n, s.median, s.p90, s.p95, s.mean, s.stddev, s.cvPercent, s.min, s.max))
                  .append(j < phaseNames.size() - 1 ? ",\n" : "\n");
            }
            sb.append("    }}").append(i < typeOrder.size() - 1 ? ",\n" : "\n");
        }
        sb.append("  }");

        // TOTAL is recorded on every timed AI repetition, so its presence means at least one image
        // was decoded and timed with at least one installed model.
        if (ai != null && ai.containsKey("TOTAL")) {
            sb.append(",\n  \"ai\": {\n");
            List<String> aiKeys = new ArrayList<>(AI_DETECTORS);
            aiKeys.add("TOTAL");
            // Keeps detector order fixed by AI_DETECTORS with TOTAL last, dropping detectors that
            // were not installed or never recorded.
            aiKeys.removeIf(k -> !ai.containsKey(k));
            for (int i = 0; i < aiKeys.size(); i++) {
                Stats s = Stats.of(ai.get(aiKeys.get(i)));
                sb.append("    \"").append(aiKeys.get(i)).append("\": ")
                  .append(String.format(Locale.US,
                          "{\"n\": %d, \"median\": %.2f, \"p90\": %.2f, \"p95\": %.2f, "
                                  + "\"mean\": %.2f, \"stddev\": %.2f, \"cv\": %.1f, "
                                  + "\"min\": %.2f, \"max\": %.2f}",
                          s.n, s.median, s.p90, s.p95, s.mean, s.stddev, s.cvPercent, s.min, s.max))
                  .append(i < aiKeys.size() - 1 ? ",\n" : "\n");
            }
            sb.append("  }");
        }

        sb.append("\n}\n");

        try {
            Files.writeString(new File(fileName).toPath(), sb.toString());
        } catch (Exception ioException) {
            // A write failure is not thrown; the message is returned and printed after "JSON: " in
            // place of a path.
            return "(failed to write: " + ioException.getMessage() + ")";
        }
        return new File(fileName).getAbsolutePath();
    }

    private static String esc(String s) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; null
        // becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ── AI inference timing ─────────────────────────────────────────────

    private static Map<String, List<Double>> runAiPhase(List<File> files, int repetitions) {
        // Each probe goes through avail, so a probe that throws, including an Error, counts as not
        // installed instead of aborting the benchmark.
        boolean ai  = avail(AIImageDetector::isModelAvailable);
        boolean nsfw = avail(NSFWClassifier::isModelAvailable);
        boolean person = avail(PersonDetector::isModelAvailable);
        boolean face = avail(FaceDetector::isModelAvailable);
        boolean eye  = avail(EyeStateDetector::isModelAvailable);

        System.out.println("\n=================== AI inference (per image) =======================");
        System.out.println("models    : " + tick("AI-gen", ai) + tick("NSFW", nsfw) + tick("Person", person)
                + tick("Face", face) + tick("Eye-state", eye));

        var detections = new LinkedHashMap<String, List<Double>>();
        if (!ai && !nsfw && !person && !face && !eye) {
            System.out.println("  no AI models installed in ~/.cullstack/models — skipping AI phase");
            return detections;
        }

        // Untimed warm-up of the installed detectors on the first few images.
        int warmups = Math.min(3, files.size());
        for (int i = 0; i < warmups; i++) {
            BufferedImage s = bufferedImageFor(files.get(i));
            if (s != null) {
                if (ai) AIImageDetector.classify(s);
                if (nsfw) NSFWClassifier.classify(s);
                if (person) PersonDetector.detect(s);
                // Face detection also runs when only eye-state is installed, because eye-state
                // consumes the face list.
                List<FaceDetector.Face> fs = (face || eye) ? FaceDetector.detect(s) : null;
                if (eye && fs != null) EyeStateDetector.detect(s, fs);
            }
        }

        // Separate timed pass: each detector timed on its own, plus the sum.
        for (File f : files) {
            // Each raster is decoded once per file outside the repetition loop, so file decoding
            // is never part of the AI timings; undecodable files are skipped entirely.
            BufferedImage s = bufferedImageFor(f);
            if (s == null) continue;
            for (int r = 0; r < repetitions; r++) {
                // Sum of this repetition's detector times, recorded as TOTAL; e.g. 40 + 25 + 60 ms
                // gives 125 ms.
                double total = 0;
                if (ai) {
                    long t = System.nanoTime(); AIImageDetector.classify(s); double x = ms(System.nanoTime() - t);
                    record(detections, "AI-generated", x); total += x;
                }
                if (nsfw) {
                    long t = System.nanoTime(); NSFWClassifier.classify(s); double x = ms(System.nanoTime() - t);
                    record(detections, "NSFW", x); total += x;
                }
                if (person) {
                    long t = System.nanoTime(); PersonDetector.detect(s); double x = ms(System.nanoTime() - t);
                    record(detections, "Person", x); total += x;
                }
                List<FaceDetector.Face> fs = null;
                if (face || eye) {
                    long t = System.nanoTime(); fs = FaceDetector.detect(s); double x = ms(System.nanoTime() - t);
                    record(detections, "Face", x); total += x;
                }
                // Eye-state is timed only when face detection returned a list; fs stays null when
                // face detection was skipped.
                if (eye && fs != null) {
                    long t = System.nanoTime(); EyeStateDetector.detect(s, fs); double x = ms(System.nanoTime() - t);
                    record(detections, "Eye-state", x); total += x;
                }
                record(detections, "TOTAL", total);
            }
        }
        return detections;
    }

    /**
     * Fixed detector order shared by the console table and the JSON export; the names match the
     * keys recorded in runAiPhase.
     */
    private static final List<String> AI_DETECTORS =
            List.of("AI-generated", "NSFW", "Person", "Face", "Eye-state");

    private static void printAiResults(Map<String, List<Double>> detections) {
        // Returns silently when nothing was timed, e.g. no installed model or no decodable image.
        if (detections.isEmpty() || !detections.containsKey("TOTAL")) return;
        System.out.println("                              median    p90    p95   mean   cv%");
        for (String det : AI_DETECTORS) {
            if (detections.containsKey(det)) {
                printRow("  " + det, Stats.of(detections.get(det)));
            }
        }
        Stats tot = Stats.of(detections.get("TOTAL"));
        printRow("  TOTAL per image", tot);
        if (tot.median > 0) {
            // Throughput comes from the median TOTAL; e.g. 250 ms gives 1000 / 250 = 4.0 images
            // per second.
            double imgPerSec = 1000.0 / tot.median;
            // Median ms times 1000 images divided by 60000 ms per minute; e.g. 250 ms gives 250000
            // / 60000 ≈ 4.2 minutes.
            double minPer1k  = (tot.median * 1000) / 60000.0;
            System.out.printf(Locale.US, "AI throughput (sequential): %.1f img/s  ≈ %.1f min / 1000 images  (Aftershoot-comparable)%n",
                    imgPerSec, minPer1k);
            System.out.println("(live app runs AI in parallel across cores — real folder throughput is higher)");
        }
    }

    private static boolean avail(java.util.function.BooleanSupplier probe) {
        // Catches Throwable rather than Exception so a detector class that fails to load is
        // reported as unavailable.
        try { return probe.getAsBoolean(); } catch (Throwable t) { return false; }
    }

    private static String tick(String name, boolean ok) {
        return name + (ok ? " ✓  " : " ✗  ");
    }

    /** Raster for the AI detectors: RAW embedded preview, HEIC decoded at 2048, otherwise ImageIO. */
    private static BufferedImage bufferedImageFor(File f) {
        // Any exception while reading makes the file unusable for AI timing and yields null, which
        // the caller skips.
        try {
            if (RawPreviewExtractor.isRawFile(f)) {
                byte[] bytes = RawPreviewExtractor.extractLargestPreview(f);
                // A RAW file with no embedded preview yields null instead of falling through to a
                // full ImageIO read.
                return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            }
            if (ImageService.isHeicFile(f)) {
                // HEIC bytes come back from the decoder at the 2048 size argument and are read
                // into a raster by ImageIO.
                byte[] bytes = HeicDecoder.decode(f, 2048, false);
                return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            }
            return ImageIO.read(f);
        } catch (Exception e) {
            return null;
        }
    }

    // ── Setup helpers ───────────────────────────────────────────────────

    /** Host description for labelling runs. */
    private record Machine(String cpu, int cores, String arch, String java, long maxHeapMb, String ai) {
        /**
         * Collects host details once per run for the header and JSON machine block.
         */
        static Machine detect() {
            String cpu;
            try {
                // Queries the CPU brand through sysctl; output is read before waitFor, and empty
                // output or any failure falls back to os.arch.
                Process p = new ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string").start();
                cpu = new String(p.getInputStream().readAllBytes()).trim();
                p.waitFor();
                if (cpu.isEmpty()) cpu = System.getProperty("os.arch");
            } catch (Exception ignored) {
                cpu = System.getProperty("os.arch");
            }
            String ai;
            try {
                // Any Throwable from the AI service, such as a missing native library, leaves the
                // label as "unknown".
                boolean metal = AIService.canUseNeuralEngine();
                ai = AIService.statusLine() + (metal ? " · Neural Engine" : " · CPU-only");
            } catch (Throwable noAi) {
                ai = "unknown";
            }
            // Max heap is converted from bytes to whole MiB by integer division.
            return new Machine(cpu, Runtime.getRuntime().availableProcessors(),
                    System.getProperty("os.name") + " " + System.getProperty("os.arch"),
                    "Java " + System.getProperty("java.version"),
                    Runtime.getRuntime().maxMemory() / (1024 * 1024), ai);
        }
    }

    /** Benchmark folder: {@code benchmark.dir}, then {@code ~/.cullstack/bench},
     *  {@code ~/cullstack-bench}, the last opened folder, else {@code ~/Pictures}. */
    private static File resolveDir() {
        String explicitDir = System.getProperty("benchmark.dir");
        // An explicit folder is returned unchecked; the caller reports it if it is not a
        // directory.
        if (explicitDir != null && !explicitDir.isBlank()) return new File(explicitDir);

        File projectBench = new File(System.getProperty("user.home"), ".cullstack/bench");
        if (projectBench.isDirectory()) return projectBench;

        File bench = new File(System.getProperty("user.home"), "cullstack-bench");
        if (bench.isDirectory()) return bench;

        // The stored last folder is used only when it still exists as a directory.
        String last = AppPreferences.getLastDirectory();
        if (last != null) {
            File d = new File(last);
            if (d.isDirectory()) return d;
        }
        return new File(System.getProperty("user.home"), "Pictures");
    }

    private static String typeOf(File f) {
        // Lower-casing makes matching case-insensitive, e.g. "IMG_01.HEIC" maps to HEIC.
        String n = f.getName().toLowerCase(), ext = "";
        int dot = n.lastIndexOf('.');
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz" and OTHER, and a name
        // with no dot gives an empty extension and OTHER.
        if (dot >= 0) ext = n.substring(dot + 1);
        return switch (ext) {
            case "heic", "heif" -> "HEIC";
            case "jpg", "jpeg" -> "JPEG";
            case "png" -> "PNG";
            case "webp" -> "WEBP";
            case "tif", "tiff" -> "TIFF";
            case "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2", "raf", "dng", "orf","pef","rw2","raw","x3f","srw","arq","ori","rwl","crw","3fr","fff", "iiq", "mrw", "dcr", "kdc", "erf", "mef", "mos", "mdc", "sti" -> "RAW";
            default -> "OTHER";
        };
    }

    /**
     * Files are gathered up to the limit in directory listing order, then sorted by name with
     * natural, case-insensitive ordering, so which files make the cap depends on listing order.
     */
    private static List<File> collect(File dir, boolean recursive, int limit) {
        var out = new ArrayList<File>();
        gather(dir, recursive, out, limit);
        // Natural order sorts embedded numbers by value, e.g. "img2" before "img10".
        out.sort(Comparator.comparing(File::getName, NaturalOrder.CASE_INSENSITIVE));
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private static void gather(File dir, boolean recursive, List<File> out, int limit) {
        // listFiles returns null for unreadable folders, which are then skipped silently.
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            // Checked before every entry, including before descending into subfolders, so the list
            // never grows past the limit.
            if (out.size() >= limit) return;
            if (entry.isDirectory()) {
                if (recursive) gather(entry, true, out, limit);
            } else if (ImageService.isImageByType(entry)) {
                out.add(entry);
            }
        }
    }
}
