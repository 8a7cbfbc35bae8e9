/*
 * Runs batch image analyses over the image files listed in the active pane and selects or tags the
 * images that match. Each public entry point checks its licence gate, the AI preference and any
 * model files first. It then hands a per-image predicate to a shared runner. The runner decodes
 * each file on worker threads, records a scan tag per image, and selects the matches on the JavaFX
 * thread. checkFolder runs several checks in one pass and reports counts in the results bar
 * instead of selecting. The two CLIP index builders embed images into the embedding cache through
 * the same worker-pool pattern. Model inference is serialised on one lock shared by every path.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.BlurQualityService;
import com.sytera.cullstack.service.ExposureCheck;
import com.sytera.cullstack.service.EyeCheck;
import com.sytera.cullstack.service.EyeFocus;
import com.sytera.cullstack.service.EyeStateDetector;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.NSFWClassifier;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PersonDetector;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.ScanTags;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.ModelPrompt;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch AI features run "over the current folder": they walk the active pane's
 * image files, analyse each image (file -> BufferedImage), and select the ones that match.
 *
 * <p>The JavaFX UI stays on the FX thread while the analysis runs on background threads.</p>
 */
final class AiBatchOps {

    private static final Logger log = LoggerFactory.getLogger(AiBatchOps.class);

    /** Duration like "42 seconds" / "2 min 13 s" — never shows "0 seconds". */
    private static String took(long ms) {
        // Rounds to whole seconds with a floor of one, so 400 ms gives 1 and 1400 ms also gives 1,
        // while 133000 ms gives 133.
        long s = Math.max(1L, Math.round(ms / 1000.0));
        // Anything below 60 seconds uses the seconds-only message. From 60 up the value is split
        // into minutes and remainder, so 133 becomes 2 and 13.
        return s < 60 ? Messages.t("duration.seconds", s)
                : Messages.t("duration.minutes_seconds", s / 60, s % 60);
    }

    /** What these ops need from the controller — one seam instead of the whole class. */
    interface Host {
        /**
         * May return null when no pane is active; every entry point in this class returns early in
         * that case.
         */
        PaneState activePane();
        String locationKey(PaneState p);
        File resolveRemoteFile(FileItem item);
        /**
         * Runs the outer batch task, which blocks while it waits for its own per-batch worker
         * pool, so the batches never do their work on the FX thread.
         */
        ExecutorService executor();
        void showStatusMessage(String text);
        void showResultsBar(PaneState pane, String text, List<Map.Entry<String, Runnable>> actions);
        /**
         * The dialog returned here drives the batch: rows are opened and closed per file with
         * beginFile and endFile, isCancelled is polled before each item, and close is called on
         * the FX thread at the end.
         */
        MainController.FileOpProgressDialog newProgress(String title, int total);
        void aiResultsReady(PaneState pane, Collection<FileItem> stacked);
        void scrollGridToItem(PaneState pane, int index);
        void clipIndexChanged(PaneState pane);
    }

    /**
     * Every controller call in this class goes through this seam; the ops keep no other reference
     * to the controller.
     */
    private final Host host;

    AiBatchOps(Host host) {
        this.host = host;
    }

    /**
     * Selects every image with at least one detected face, tags it, and
     * writes the per-item count into {@link FaceCountCache}.
     */
    void detectFaces() {
        // The gates run in order of licence, AI preference and model file, and each returns before
        // any scanning. aiOn and modelPresent show their own notice or model prompt on failure,
        // but the licence gate returns silently.
        if (!FeatureGate.aiAutoStack()) return;
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;
        // Single-element array so the lambda can add to it. The four-argument run wraps the
        // question in MODEL_LOCK, so these additions happen one image at a time even with several
        // workers.
        final int[] totalFaces = {0};
        run("face-detector", "faces",
                (it, f, img) -> {
                    // The detector is called with the fully decoded image, because the
                    // four-argument run passes a maxSide of zero.
                    int n = FaceDetector.detect(img).size();
                    totalFaces[0] += n;
                    // The count is cached for every scanned image, including zero, so images
                    // without faces also get an entry.
                    FaceCountCache.put(it, n);
                    // A positive count makes the image a match, which selects it and sets its scan
                    // tag to true.
                    return n > 0;
                },
                (n, hits, ms) -> Messages.t("ai.faces.done", n, totalFaces[0], hits, ms));
    }

    /**
     * Selects every image with at least one detected person, tags it, and
     * writes the per-item count into {@link PersonCountCache}.
     */
    void detectPeople() {
        if (!FeatureGate.aiAutoStack()) return;
        if (!aiOn()) return;
        // The person model's path comes from a method rather than a constant, but it is passed to
        // the same model prompt on failure.
        if (!modelPresent(PersonDetector.isModelAvailable(), PersonDetector.modelPath())) return;
        final int[] totalPeople = {0};
        run("person-detector", "people",
                (it, f, img) -> {
                    // This runs under MODEL_LOCK through the four-argument run, like the face
                    // pass, so totalPeople is updated by one thread at a time.
                    int n = PersonDetector.detect(img).size();
                    totalPeople[0] += n;
                    PersonCountCache.put(it, n);
                    return n > 0;
                },
                (n, hits, ms) -> Messages.t("ai.people.done", n, totalPeople[0], hits, ms));
    }

    /**
     * Needs both the face model and the eye-state model; a missing one stops the run before any
     * scan and offers the model prompt for that file.
     */
    void findClosedEyes() {
        if (!FeatureGate.blinkDetection()) return;
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;
        if (!modelPresent(EyeStateDetector.isModelAvailable(), EyeStateDetector.MODEL_PATH)) return;
        // The image is a match when EyeCheck.marked accepts the check result for that item, and
        // the scan tag records the same boolean.
        run("eye-state", "closed_eyes",
                (it, f, img) -> EyeCheck.marked(it, EyeCheck.check(it, img)),
                (n, hits, ms) -> Messages.t("ai.closed_eyes.done", n, hits, ms));
    }

    /**
     * Flags images the content-safety classifier judges unsafe. Writes the
     * per-item probability into {@link NSFWCache}.
     */
    void flagNSFW() {
        if (!FeatureGate.aiAutoStack()) return;
        if (!aiOn()) return;
        if (!modelPresent(NSFWClassifier.isModelAvailable(), NSFWClassifier.MODEL_PATH)) return;
        run("nsfw", "nsfw",
                (it, f, img) -> {
                    // Classification runs under MODEL_LOCK because this goes through the
                    // four-argument run.
                    NSFWClassifier.Result r = NSFWClassifier.classify(img);
                    NSFWCache.put(it, r.probability());
                    // an overridden item is judged against the user's threshold,
                    // otherwise the classifier's label decides
                    return NSFWCache.isOverridden(it)
                            ? NSFWCache.get(it) >= AppPreferences.getNsfwThresholdPct() / 100f
                            : r.unsafe();
                },
                (n, hits, ms) -> Messages.t("ai.nsfw.done", n, hits, ms));
    }
    /**
     * Flags photos the blur scorer judges blurry.
     */
    void flagBlurry() {
        if (!FeatureGate.qualityChecks()) return;
        // Unlike the model-backed passes, blur scoring does not consult the AI preference. When
        // the scorer is unavailable, the user gets a notice and nothing is scanned.
        if (!BlurQualityService.isAvailable()) {
            notice(Messages.t("quality.blur.unavailable"));
            return;
        }
        // Goes straight to the six-argument run with no MODEL_LOCK wrapper, so blur scoring runs
        // on all workers at once. Each worker releases its per-thread scorer resources when its
        // loop ends.
        run("blur", "blurry", 0, true,
                (it, f, img) -> {
                    BlurQualityService.Result r = BlurQualityService.score(img);
                    return r.isValid() && r.blurry();
                },
                (n, hits, ms) -> Messages.t("quality.blur.done", n, hits, ms));
    }

    /**
     * Flags photos that are too dark or too bright, as decided by the
     * {@link ExposureCheck} heuristic. Only photos carrying camera EXIF are checked.
     */
    void findBadExposure() {
        if (!FeatureGate.qualityChecks()) return;
        // Atomic counters are used because this question runs without MODEL_LOCK on several
        // workers at once, and both counters feed the summary after the workers are joined.
        final java.util.concurrent.atomic.AtomicInteger dark = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicInteger bright = new java.util.concurrent.atomic.AtomicInteger();
        // A maxSide of 768 makes the runner read a reduced image instead of a full decode, which
        // is enough for the exposure heuristic.
        run("exposure", "exposure", 768, true,
                (it, f, img) -> {
                    // Images without camera EXIF are never a match and so get their scan tag set
                    // to false; they are still counted as scanned.
                    if (!PromptMetadata.hasCameraExif(f)) return false;
                    // Only the two failing verdicts count as a hit; any other verdict falls
                    // through to the default branch and leaves the image unflagged.
                    switch (ExposureCheck.check(img)) {
                        case TOO_DARK: dark.incrementAndGet(); return true;
                        case TOO_BRIGHT: bright.incrementAndGet(); return true;
                        default: return false;
                    }
                },
                (n, hits, ms) -> Messages.t("ai.exposure.done", n, hits,
                        dark.get(), bright.get(), ms));
    }

    /**
     * Flags photos whose eyes look soft. Also counts the photos in which the
     * eyes could be assessed at all (sharp or soft).
     */
    void findSoftEyes() {
        if (!FeatureGate.blinkDetection()) return;
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;
        if (!modelPresent(EyeStateDetector.isModelAvailable(), EyeStateDetector.MODEL_PATH)) return;
        // Counts the images where eye focus gave a verdict of SHARP or SOFT; any other result is
        // left out of this count and is not a match.
        final int[] softN = {0};
        run("eye-focus", "soft_eyes",
                (it, f, img) -> {
                    EyeFocus.Result r = EyeFocus.check(img);
                    if (r == EyeFocus.Result.SHARP || r == EyeFocus.Result.SOFT) softN[0]++;
                    return r == EyeFocus.Result.SOFT;
                },
                (n, hits, ms) -> Messages.t("ai.soft_eyes.done", n, softN[0], hits, ms));
    }

    /**
     * One pass over the active pane running every available check (closed eyes,
     * soft eyes, blur, exposure). Writes each check's scan tag and reports the
     * counts in the results bar.
     */
    void checkFolder() {
        if (!FeatureGate.qualityChecks()) return;
        // From here on, this method repeats the shape of the shared runner, but it keeps one flag
        // per check and image rather than a single match flag.
        final PaneState pane = host.activePane();
        if (pane == null) return;

        // Only real image entries are kept: nulls, folders, the parent-navigation entry and
        // headers are dropped. Indexes into this list are the per-image slots used by flagged.
        final List<FileItem> items = new ArrayList<>();
        for (FileItem it : pane.items()) {
            if (it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader() && it.isImage()) {
                items.add(it);
            }
        }
        if (items.isEmpty()) {
            notice(Messages.t("ai.batch.no_images"));
            return;
        }

        // Availability is sampled once on the calling thread, and every image in this pass uses
        // those same answers.
        final boolean blurOk = BlurQualityService.isAvailable();
        final boolean blinkLicensed = FeatureGate.blinkDetection();
        final boolean eyesOk = EyeCheck.available();
        // why the eye checks were skipped, if they were
        final String eyesNote = eyesOk ? null
                : !blinkLicensed ? Messages.t("check.eyes_pro")
                : !AppPreferences.isAIEnabled() ? Messages.t("check.eyes_ai_off")
                : Messages.t("check.eyes_no_models");
        // The Get models action is offered only when the eye checks were skipped for lack of
        // models, meaning the user is licensed and has AI turned on.
        final boolean offerModels = !eyesOk && blinkLicensed && AppPreferences.isAIEnabled();
        final int total = items.size();
        final String startKey = host.locationKey(pane);
        // The order fixes the index used in tags, flagged, ran and counts: 0 is closed eyes, 1 is
        // soft eyes, 2 is blur and 3 is exposure.
        final ScanTags.Kind[] kinds = {ScanTags.Kind.CLOSED_EYES, ScanTags.Kind.SOFT_EYES, ScanTags.Kind.BLURRY,
                ScanTags.Kind.EXPOSURE};
        // Each cell is written by the single worker that took image i, and it is read only after
        // all workers are joined.
        final boolean[][] flagged = new boolean[kinds.length][total];
        final AtomicInteger scanned = new AtomicInteger();
        // The dialog expects one row per worker, and the same scanWorkers value sizes the pool
        // just below.
        final MainController.FileOpProgressDialog progress = host.newProgress(Messages.t("check.title"), total);
        progress.expectRows(scanWorkers(items));
        final AtomicBoolean stopped = new AtomicBoolean();
        final int workers = scanWorkers(items);
        host.executor().submit(() -> {
            AutoClipIndexer.manualRunning = true;  // pauses auto-indexing while the check runs
            try {
                final long started = System.nanoTime();
                final RatingsStore store = RatingsStore.get();
                // A null entry means that check did not run in this pass, so its tag is never
                // written.
                final RatingsStore.Tag[] tags = new RatingsStore.Tag[kinds.length];
                if (eyesOk) {
                    tags[0] = ScanTags.tag(kinds[0]);
                    tags[1] = ScanTags.tag(kinds[1]);
                }
                if (blurOk) {
                    tags[2] = ScanTags.tag(kinds[2]);
                }
                // The exposure tag is always prepared because exposure needs no model or licence
                // beyond the quality gate already checked.
                tags[3] = ScanTags.tag(kinds[3]);
                // Processes image i and always ends its progress row and bumps the scanned count,
                // even when the source is missing, decoding fails or a check throws.
                IntConsumer process = i -> {
                    FileItem item = items.get(i);
                    final int row = progress.beginFile(item.getName(), 0);
                    // A local file is used directly; otherwise the host resolves the item, which
                    // may yield null. In that case the image is skipped but still counted.
                    File source = item.isLocal() && item.getLocalFile() != null
                            ? item.getLocalFile()
                            : host.resolveRemoteFile(item);
                    try {
                        BufferedImage img = source != null && source.isFile()
                                ? ImageService.readBufferedImage(source)
                                : null;
                        if (img != null) {
                            // which checks actually ran on this image (only those get tagged)
                            boolean[] ran = new boolean[kinds.length];
                            if (eyesOk) {
                                // One face detection feeds both eye checks, and both run inside
                                // MODEL_LOCK so they never overlap inference from another batch or
                                // worker.
                                synchronized (MODEL_LOCK) {
                                    var faces = FaceDetector.detect(img);
                                    flagged[0][i] = EyeCheck.marked(item, EyeCheck.check(item, img, faces));
                                    flagged[1][i] = EyeFocus.check(img, faces) == EyeFocus.Result.SOFT;
                                }
                                ran[1] = true;
                                ran[0] = true;
                            }
                            if (blurOk) {
                                BlurQualityService.Result r = BlurQualityService.score(img);
                                flagged[2][i] = r.isValid() && r.blurry();
                                ran[2] = true;
                            }
                            // Exposure is judged on a copy downscaled to a short side of 768.
                            // Without camera EXIF, the flag stays false, but ran[3] below still
                            // writes a false tag.
                            if (PromptMetadata.hasCameraExif(source)) {
                                flagged[3][i] = ExposureCheck.check(shortSide(img, 768)) != ExposureCheck.Verdict.OK;
                            }
                            ran[3] = true;
                            // Tag writes for one image happen together while holding the store's
                            // monitor, the same lock the single-check runner uses.
                            synchronized (store) {
                                for (int k = 0; k < kinds.length; k++) {
                                    if (ran[k] && tags[k] != null) {
                                        store.setScanTag(item, tags[k].id(), flagged[k][i]);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // A failure on one image is logged and the loop continues; that image's
                        // flags keep their default of false.
                        log.warn("[check] " + item.getName() + ": " + t.getMessage());
                    }
                    // The count and name are captured in locals before runLater, so the queued
                    // status update shows this image's values.
                    int done = scanned.incrementAndGet();
                    progress.endFile(row, 0);
                    String name = item.getName();
                    Platform.runLater(() -> host.showStatusMessage(
                            Messages.t("ai.batch.progress", done, total, name)));
                };
                // Daemon threads so a stuck scan cannot keep the JVM alive; the pool is made per
                // run and shut down once its workers are joined.
                ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
                    Thread t = new Thread(r, "scan-check"); t.setDaemon(true); return t;
                });
                // Shared cursor: each worker claims the next unclaimed index, so every image is
                // processed at most once, with no fixed split between workers.
                AtomicInteger next = new AtomicInteger();
                List<Future<?>> futures = new ArrayList<>();
                for (int w = 0; w < workers; w++) {
                    futures.add(pool.submit(() -> {
                        try {
                            int i;
                            // Cancellation is polled before each claim is processed, so an image
                            // already being processed finishes. stopped records that any worker
                            // saw the cancel.
                            while ((i = next.getAndIncrement()) < total) {
                                if (progress.isCancelled()) { stopped.set(true); break; }
                                process.accept(i);
                            }
                        } finally {
                            // release this worker's per-thread scorer resources before the pool ends
                            BlurQualityService.releaseThread();
                        }
                    }));
                }
                // Waiting on every future means the counts below see all writes to flagged. A
                // worker's failure is only logged.
                for (Future<?> f : futures) {
                    try { f.get(); } catch (Exception e) { log.warn("[check] " + e.getMessage()); }
                }
                pool.shutdown();
                // Counts are totalled per check across all images. For example, three soft-eye
                // flags give counts[1] equal to 3.
                int[] counts = new int[kinds.length];
                for (int k = 0; k < kinds.length; k++) {
                    for (int i = 0; i < total; i++) {
                        if (flagged[k][i]) counts[k]++;
                    }
                }
                final int done = scanned.get();
                // Whole seconds with a floor of one, the same rounding as took but without the
                // minute format.
                final long secs = Math.max(1L, Math.round((System.nanoTime() - started) / 1e9));
                Platform.runLater(() -> {
                    progress.close();
                    host.showStatusMessage("");
                    // Passes an empty collection because this pass tags images instead of
                    // selecting them.
                    host.aiResultsReady(pane, List.of());
                    // the pane moved elsewhere meanwhile: only report the count
                    if (!startKey.equals(host.locationKey(pane))) {
                        host.showStatusMessage(Messages.t("check.done_elsewhere", done));
                        return;
                    }
                    // One entry per check with at least one flag, labelled through the check's
                    // filter message key. Checks with zero flags are left out.
                    List<String> found = new ArrayList<>();
                    for (int k = 0; k < kinds.length; k++) {
                        if (counts[k] > 0) {
                            found.add(Messages.t("check.found_item",
                                    Messages.t("scan.filter.only." + kinds[k].id), counts[k]));
                        }
                    }
                    List<Map.Entry<String, Runnable>> actions = new ArrayList<>();
                    // A stopped run reports done out of total. A finished run reports done and the
                    // elapsed seconds, and the skipped-eyes note and the found list follow.
                    StringBuilder text = new StringBuilder(stopped.get()
                            ? Messages.t("check.stopped", done, total)
                            : Messages.t("check.done", done, secs));
                    if (eyesNote != null) {
                        text.append(' ').append(eyesNote);
                    }
                    text.append(' ').append(found.isEmpty()
                            ? Messages.t("check.nothing")
                            : Messages.t("check.found_list", String.join(", ", found)));
                    // The action reuses the no-models message as the prompt text for the model
                    // offer.
                    if (offerModels) {
                        actions.add(Map.entry(Messages.t("check.get_models"),
                                (Runnable) () -> ModelPrompt.offer(Messages.t("check.eyes_no_models"))));
                    }
                    host.showResultsBar(pane, text.toString(), actions);
                });
            } finally {
                AutoClipIndexer.manualRunning = false;
            }
        });
    }

    /** Downscales so the short side is at most {@code target}: halving steps first, then one final resize. */
    private static BufferedImage shortSide(BufferedImage image, int target) {
        BufferedImage img = image;
        // Halves while the short side is at least twice the target, so each bilinear step at most
        // halves the image. For example, 4000x3000 with a target of 768 becomes 2000x1500 and
        // stops there, since 1500 is below 1536.
        while (Math.min(img.getWidth(), img.getHeight()) >= target * 2) {
            img = scaled(img, img.getWidth() / 2, img.getHeight() / 2);
        }
        int shortest = Math.min(img.getWidth(), img.getHeight());
        // An image already at or below the target is returned as is, which may be the original
        // instance.
        if (shortest <= target) return img;
        // Continuing the example, 768 divided by 1500 is 0.512, and that gives a final size of
        // 1024x768.
        double factor = (double) target / shortest;
        return scaled(img, (int) Math.round(img.getWidth() * factor), (int) Math.round(img.getHeight() * factor));
    }

    private static BufferedImage scaled(BufferedImage image, int width, int height) {
        // Sizes are clamped to at least 1 because BufferedImage rejects zero dimensions. The RGB
        // type drops any alpha channel.
        BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /* ---- shared batch machinery ----------------------------------------- */

    /**
     * Serialises model passes: only one thread runs inference at a time.
     */
    private static final Object MODEL_LOCK = new Object();

    /** Reports whether one image matches. */
    @FunctionalInterface
    private interface Question {
        /**
         * Called on a worker thread with a successfully decoded image. The boolean becomes both
         * the match flag and the scan tag value for that item.
         */
        boolean holdsFor(FileItem item, File source, java.awt.image.BufferedImage image);
    }

    /** Closing line of the completion notice. */
    @FunctionalInterface
    private interface Summary {
        /**
         * Receives the scanned count, the match count and the formatted duration from took. It is
         * used only when the run was not stopped.
         */
        String text(int scanned, int found, String took);
    }

    /**
     * Entry point for model-backed questions: full decode, parallel workers, and inference
     * serialised so only decoding overlaps between workers.
     */
    private void run(String label, String scanKind, Question question, Summary summary) {
        // model-backed questions run one at a time under MODEL_LOCK
        run(label, scanKind, 0, true, (item, source, image) -> {
            synchronized (MODEL_LOCK) {
                return question.holdsFor(item, source, image);
            }
        }, summary);
    }

    /**
     * Runs one predicate over the active pane's images on background threads:
     * progress dialog with Stop, a scan tag written per image, and the matches
     * selected at the end. {@code maxSide} &gt; 0 reads a reduced image.
     *
     * <p>{@code parallel=false} forces a single worker.</p>
     */
    private void run(String label, String scanKind, int maxSide, boolean parallel,
                     Question question, Summary summary) {
        // The active pane is read once here and captured, so the final selection targets this pane
        // even if another pane becomes active meanwhile.
        final PaneState pane = host.activePane();
        if (pane == null) return;

        final List<FileItem> items = new ArrayList<>();
        for (FileItem it : pane.items()) {
            if (it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader() && it.isImage()) {
                items.add(it);
            }
        }
        if (items.isEmpty()) {
            notice(Messages.t("ai.batch.no_images"));
            return;
        }

        final int total = items.size();
        final java.util.concurrent.atomic.AtomicInteger scanned = new java.util.concurrent.atomic.AtomicInteger();
        // One slot per image, written only by the worker that claimed that index. Matches are
        // collected in list order only after every worker is done.
        final boolean[] matched = new boolean[total];
        final List<FileItem> matches = new ArrayList<>();
        final MainController.FileOpProgressDialog progress = host.newProgress(Messages.t("ai.batch.title"), total);
        // Rows and workers both come from scanWorkers unless parallel is false. Even with parallel
        // true, the count can be 1, which takes the sequential branch below.
        progress.expectRows(parallel ? scanWorkers(items) : 1);
        final java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();
        final int workers = parallel ? scanWorkers(items) : 1;
        host.executor().submit(() -> {
            AutoClipIndexer.manualRunning = true;  // pauses auto-indexing while the batch runs
            try {
            final long started = System.nanoTime();
            final RatingsStore store = RatingsStore.get();
            // The scan kind string is mapped to a tag. If no tag results, the batch still selects
            // matches but writes no tags.
            final RatingsStore.Tag batchTag = ScanTags.tag(ScanTags.Kind.of(scanKind));
            IntConsumer process = i -> {
                FileItem item = items.get(i);
                final int row = progress.beginFile(item.getName(), 0);
                File source = item.isLocal() && item.getLocalFile() != null
                        ? item.getLocalFile()
                        : host.resolveRemoteFile(item);
                // An unreadable source counts as scanned and closes its row, but posts no status
                // message and leaves the slot unmatched.
                if (source == null || !source.isFile()) {
                    scanned.incrementAndGet();
                    progress.endFile(row, 0);
                    return;
                }
                try {
                    // A positive maxSide asks for a reduced decode, and zero asks for a full
                    // decode. A null image skips the question and the tag write.
                    java.awt.image.BufferedImage img = maxSide > 0
                            ? ImageService.readBufferedImageReduced(source, maxSide)
                            : ImageService.readBufferedImage(source);
                    if (img != null) {
                        boolean hit = question.holdsFor(item, source, img);
                        // Each worker writes only its own index, so no lock is needed here. The
                        // joins before the collection loop make these writes visible.
                        matched[i] = hit;
                        // tag as we go so a stopped batch keeps what was already found
                        if (batchTag != null) {
                            synchronized (store) { store.setScanTag(item, batchTag.id(), hit); }
                        }
                    }
                } catch (Throwable t) {
                    log.warn("[" + label + "] " + item.getName() + ": " + t.getMessage());
                }
                int done = scanned.incrementAndGet();
                progress.endFile(row, 0);
                String name = item.getName();
                Platform.runLater(() -> host.showStatusMessage(
                        Messages.t("ai.batch.progress", done, total, name)));
            };
            // A single worker runs in this background task itself, with no pool. Cancellation is
            // polled before each image.
            if (workers <= 1) {
                for (int i = 0; i < total; i++) {
                    if (progress.isCancelled()) { stopped.set(true); break; }
                    process.accept(i);
                }
            } else {
                // Thread names carry the label, so log lines and thread dumps show which batch is
                // running.
                java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(workers, r -> {
                    Thread t = new Thread(r, "scan-" + label); t.setDaemon(true); return t;
                });
                java.util.concurrent.atomic.AtomicInteger next = new java.util.concurrent.atomic.AtomicInteger();
                List<java.util.concurrent.Future<?>> futures = new ArrayList<>();
                for (int w = 0; w < workers; w++) {
                    futures.add(pool.submit(() -> {
                        try {
                            int i;
                            // Same claim-by-counter loop as checkFolder: every index is taken
                            // once, and the loop stops after a cancel is seen.
                            while ((i = next.getAndIncrement()) < total) {
                                if (progress.isCancelled()) { stopped.set(true); break; }
                                process.accept(i);
                            }
                        } finally {
                            // release this worker's per-thread scorer resources before the pool ends
                            BlurQualityService.releaseThread();
                        }
                    }));
                }
                // Blocks until all workers end. After that, matched is complete and the pool can
                // be shut down.
                for (java.util.concurrent.Future<?> f : futures) {
                    try { f.get(); } catch (Exception e) { log.warn("[" + label + "] " + e.getMessage()); }
                }
                pool.shutdown();
            }
            // Matches keep the pane's item order regardless of which worker finished first.
            for (int i = 0; i < total; i++) {
                if (matched[i]) matches.add(items.get(i));
            }
            // Elapsed time in milliseconds for took; a stopped run reports counts instead of time.
            final long ms = (System.nanoTime() - started) / 1_000_000;
            final int done = scanned.get();
            Platform.runLater(() -> {
                progress.close();
                host.showStatusMessage("");
                // Selection changes and the notice run on the FX thread, after the progress dialog
                // is closed.
                select(pane, matches);
                notice(stopped.get()
                        ? Messages.t("ai.batch.stopped", done, total, matches.size())
                        : summary.text(done, matches.size(), took(ms)));
            });
            } finally {
                AutoClipIndexer.manualRunning = false;
            }
        });
    }

    /**
     * Number of scan workers. Any remote item means a single worker; otherwise
     * half the cores, capped at 6 and at one worker per ~600 MB of max heap.
     */
    private static int scanWorkers(List<FileItem> items) {
        // A single non-local item forces one worker, so remote sources are always read one at a
        // time.
        for (FileItem it : items) {
            if (!it.isLocal()) return 1;
        }
        final Runtime rt = Runtime.getRuntime();
        // Shifting by 20 bits converts bytes to megabytes. For example, 4096 MB of max heap allows
        // 6 workers by memory, and 8 cores allow 4, so 4 workers are used. A heap under 600 MB
        // still gets 1 because of the floor.
        final long maxMB = rt.maxMemory() >> 20; // effective -Xmx ceiling
        long byRam = maxMB / 600;                // one worker per ~600 MB
        int byCores = Math.min(6, rt.availableProcessors() / 2);
        return (int) Math.max(1L, Math.min(byCores, byRam));
    }

    private void select(PaneState pane, List<FileItem> matches) {
        // Replaces rather than extends the current selection, so an empty match list clears it.
        pane.selected().clear();
        pane.selected().addAll(matches);
        host.aiResultsReady(pane, matches);
        if (matches.isEmpty()) return;
        FileItem first = matches.get(0);
        // The index is looked up in the sorted view the grid shows. When the first match is absent
        // there, the index is -1 and no scroll or last-selection update happens.
        int idx = pane.sorted().indexOf(first);
        if (idx >= 0) {
            pane.setLastSelection(first);
            pane.setLastSelectionIndex(idx);
            host.scrollGridToItem(pane, idx);
        }
    }

    private boolean aiOn() {
        if (AppPreferences.isAIEnabled()) return true;
        notice(Messages.t("ai.disabled"));
        return false;
    }

    private boolean modelPresent(boolean available, File expected) {
        if (available) return true;
        // The prompt names the expected model file and its parent directory. The caller then
        // returns without scanning.
        ModelPrompt.offer(Messages.t(
                "ai.no_model", expected.getName(), expected.getParent()));
        return false;
    }

    /**
     * Builds the CLIP semantic search index for the active pane's folder.
     * Runs on background threads behind a progress dialog and populates the
     * EmbeddingCache.
     */
    void buildClipIndexForFolder() {
        // The same gate order as the batch checks, with CLIP availability in place of a model file
        // check.
        if (!FeatureGate.aiAutoStack()) return;
        if (!aiOn()) return;
        if (!clipReady()) return;

        final PaneState pane = host.activePane();
        if (pane == null) return;

        final List<FileItem> items = new ArrayList<>();
        for (FileItem it : pane.items()) {
            if (it != null && !it.isDirectory() && !it.isParentNav() && !it.isHeader() && it.isImage()) {
                items.add(it);
            }
        }
        if (items.isEmpty()) {
            notice(Messages.t("ai.batch.no_images"));
            return;
        }

        // Announces the item count before any work starts. The progress dialog is then created on
        // the calling thread, before the task is submitted.
        host.showStatusMessage(Messages.t("ai.clip.index_started", items.size()));
        MainController.FileOpProgressDialog progress = host.newProgress(
                Messages.t("ai.clip.index_title"), items.size());
        progress.expectRows(scanWorkers(items));

        // indexAll brackets the whole run with the auto-indexing pause, so it is paused only while
        // the pool task runs.
        host.executor().submit(() -> indexAll(items, pane, progress));
    }

    /**
     * Builds the CLIP index for every image under the active pane's folder —
     * walks the tree recursively, after an explicit OK/Cancel confirmation.
     * Only works for a local source directory. Runs off the FX thread, behind
     * the usual progress dialog.
     */
    void buildClipIndexRecursive() {
        if (!FeatureGate.aiAutoStack()) return;
        if (!aiOn()  ) return;
        if (!clipReady()) return;

        final PaneState pane = host.activePane();
        if (pane == null) return;

        // The recursive walk needs a real local directory, so a pane without one, or a source that
        // is not a directory, gets a notice and nothing is indexed.
        final File root = pane.getSourceDir();
        if (root == null || !root.isDirectory()) {
            notice(Messages.t("ai.clip.recursive_local_only"));
            return;
        }

        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("ai.clip.recursive_confirm", root.getAbsolutePath()),
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        // Closing the dialog without a choice counts as Cancel; only an explicit OK continues.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // The directory walk runs on the executor, so a large tree does not block the FX thread.
        host.executor().submit(() -> {
            List<FileItem> items = new ArrayList<>();
            // Try-with-resources closes the walk stream, which holds open directory handles. Only
            // regular files that pass the image-type check become local items.
            try (java.util.stream.Stream<java.nio.file.Path> walk =
                         java.nio.file.Files.walk(root.toPath())) {
                walk.filter(java.nio.file.Files::isRegularFile)
                        .map(java.nio.file.Path::toFile)
                        .filter(com.sytera.cullstack.service.ImageService::isImageByType)
                        .forEach(f -> items.add(FileItem.ofLocal(f)));
            } catch (Exception ex) {
                // A walk failure aborts the whole run with an error alert; items gathered before
                // the failure are discarded.
                Platform.runLater(() -> Dialogs.ownedAlert(Alert.AlertType.ERROR,
                        Messages.t("ai.clip.recursive_walk_failed") + ": " + ex.getMessage(),
                        ButtonType.OK).showAndWait());
                return;
            }
            if (items.isEmpty()) {
                Platform.runLater(() -> notice(Messages.t("ai.batch.no_images")));
                return;
            }
            // The dialog must live on the FX thread; happen-before via the
            // CompletableFuture hands it back to the pool for the indexing.
            CompletableFuture<MainController.FileOpProgressDialog> dialogReady = new CompletableFuture<>();
            // The progress dialog is built on the FX thread. The worker blocks on the future until
            // it exists, and completing the future makes the dialog reference visible to the
            // worker.
            Platform.runLater(() -> {
                MainController.FileOpProgressDialog p = host.newProgress(
                        Messages.t("ai.clip.index_title"), items.size());
                p.expectRows(scanWorkers(items));
                dialogReady.complete(p);
            });
            MainController.FileOpProgressDialog progress;
            // If waiting fails, indexing still runs with a null dialog. indexAllNow checks for
            // null before every dialog call, so the run just cannot be cancelled.
            try { progress = dialogReady.get(); } catch (Exception ex) { progress = null; }
            // The pane is passed so the pane's index state is refreshed at the end, even though
            // the items come from the whole tree.
            indexAll(items, pane, progress);
        });
    }

    /** Shared indexing loop: embeds every item not yet cached. */
    private void indexAll(List<FileItem> items, PaneState pane, MainController.FileOpProgressDialog progress) {
        AutoClipIndexer.manualRunning = true;  // pauses auto-indexing while this run is active
        try {
            indexAllNow(items, pane, progress);
        } finally {
            AutoClipIndexer.manualRunning = false;
        }
    }

    /**
     * Embeds every item not already cached and tallies three counts: newly indexed, reused from
     * cache, and done. Done counts every item reached, including failures.
     */
    private void indexAllNow(List<FileItem> items, PaneState pane, MainController.FileOpProgressDialog progress) {
        final int total = items.size();
        final java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicInteger cached = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicInteger indexed = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();
        final long started = System.nanoTime();

        Consumer<FileItem> process = item -> {
            // Cached items skip decoding and get no dialog row; they only advance the dialog's
            // done count by one.
            if (com.sytera.cullstack.service.EmbeddingCache.has(item)) {
                cached.incrementAndGet();
                done.incrementAndGet();
                if (progress != null) progress.addDoneFiles(1);
                return;
            }
            // A row index of -1 marks that there is no dialog, and endFile is skipped for it
            // below.
            final int row = progress != null ? progress.beginFile(item.getName(), 0) : -1;
            try {
                // single decode: the same analysis preview feeds the stored thumbnail
                java.awt.image.BufferedImage preview = ImageService.analysisImage(
                        item, com.sytera.cullstack.service.CLIPService.getImageInputSize());
                // The thumbnail is saved from the same preview before the null check, so one
                // decode serves both the thumbnail and the embedding.
                com.sytera.cullstack.service.ImageService.saveThumbnailFrom(item, preview);
                if (preview != null) {
                    float[] emb;
                    // Encoding holds MODEL_LOCK, so CLIP inference never overlaps the batch
                    // checks' inference, even across different runs.
                    synchronized (MODEL_LOCK) {
                        emb = com.sytera.cullstack.service.CLIPService.encodeImage(preview);
                    }
                    // A null embedding leaves the item uncached and uncounted as indexed, though
                    // it still counts as done.
                    if (emb != null) {
                        com.sytera.cullstack.service.EmbeddingCache.put(item, emb);
                        indexed.incrementAndGet();
                    }
                }
            } catch (Throwable t) {
                log.warn("[clip-index] " + item.getName() + ": " + t.getMessage());
            }
            int d = done.incrementAndGet();
            if (progress != null) progress.endFile(row, 0);
            String name = item.getName();
            Platform.runLater(() -> host.showStatusMessage(
                    Messages.t("ai.clip.indexing", d, total, name)));
        };

        // Worker count follows the same rules as the scans, so any remote item makes indexing run
        // one at a time.
        int workers = scanWorkers(items);
        if (workers <= 1) {
            for (FileItem item : items) {
                if (progress != null && progress.isCancelled()) { stopped.set(true); break; }
                process.accept(item);
            }
        } else {
            // Unlike the scan pools, these workers do not release blur scorer resources, since
            // only the CLIP encoder runs here.
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(workers, r -> {
                Thread t = new Thread(r, "scan-clip-index"); t.setDaemon(true); return t;
            });
            java.util.concurrent.atomic.AtomicInteger next = new java.util.concurrent.atomic.AtomicInteger();
            List<java.util.concurrent.Future<?>> futures = new ArrayList<>();
            for (int w = 0; w < workers; w++) {
                futures.add(pool.submit(() -> {
                    int i;
                    while ((i = next.getAndIncrement()) < total) {
                        if (progress != null && progress.isCancelled()) { stopped.set(true); break; }
                        process.accept(items.get(i));
                    }
                }));
            }
            for (java.util.concurrent.Future<?> f : futures) {
                try { f.get(); } catch (Exception e) { log.warn("[clip-index] " + e.getMessage()); }
            }
            pool.shutdown();
        }

        // All counters are read only after the workers are joined, so the FX-thread notice sees
        // final values.
        final int result = indexed.get();
        final int reused = cached.get();
        final int doneCount = done.get();
        final boolean wasStopped = stopped.get();
        final long ms = (System.nanoTime() - started) / 1_000_000;
        Platform.runLater(() -> {
            if (progress != null) progress.close();
            host.showStatusMessage("");
            // the pane's index state changed
            if (pane != null) host.clipIndexChanged(pane);
            // A stopped run reuses the batch stopped message, passing the newly indexed count as
            // its third value. A finished run reports indexed, reused and elapsed time.
            notice(wasStopped
                    ? Messages.t("ai.batch.stopped", doneCount, total, result)
                    : Messages.t("ai.clip.index_done", result, reused, took(ms)));
        });
    }

    private boolean clipReady() {
        if (com.sytera.cullstack.service.CLIPService.isAvailable()) return true;
        // The notice includes the absolute models directory, so the user can see where the CLIP
        // files are looked for.
        notice(Messages.t("ai.clip.no_models", AIService.MODELS_DIR.getAbsolutePath()));
        return false;
    }

    private void notice(String message) {
        // showAndWait must run on the FX application thread and blocks until dismissed. For that
        // reason, background paths reach this only through Platform.runLater.
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle("Cullstack");
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
