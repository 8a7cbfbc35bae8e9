/*
 * Runs batch image checks over the active pane's images and builds CLIP embedding indexes,
 * reporting through JavaFX dialogs and the status line. Each entry method first checks its
 * preconditions on the calling thread, such as AI being enabled, models being present or a feature
 * gate, and shows a notice when one fails. The batch checks then pass a per-image Question and a
 * Summary to run, which gathers the eligible images, loops over them on the host's executor and
 * posts the matches back with Platform.runLater to be selected. The two index builders share
 * indexAll, which embeds only images that are not already in EmbeddingCache. Both loops set
 * AutoClipIndexer.manualRunning while they work and clear it in a finally block.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.BlurQualityService;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.ExposureCheck;
import com.sytera.cullstack.service.EyeCheck;
import com.sytera.cullstack.service.EyeFocus;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.EyeStateDetector;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.NSFWClassifier;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PersonDetector;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state besides host; each job's counters live in single-element arrays captured by its
 * lambdas, because a lambda cannot reassign a captured local.
 */
final class AiBatchOps {

    private static final Logger log = LoggerFactory.getLogger(AiBatchOps.class);

    /**
     * Callbacks into the controller; in this class newProgress, aiResultsReady and
     * clipIndexChanged are called on the FX thread, while resolveRemoteFile runs on the executor
     * thread.
     */
    interface Host {
        PaneState activePane();
        File resolveRemoteFile(FileItem item);
        void scrollGridToItem(PaneState state, int index);
        void showStatusMessage(String text);
        ExecutorService executor();
        MainController.FileOpProgressDialog newProgress(String title, int total);
        void aiResultsReady(PaneState state, Collection<FileItem> matches);
        void clipIndexChanged(PaneState state);
    }

    private final Host host;

    AiBatchOps(Host host) {
        this.host = host;
    }

    void detectFaces() {
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;

        // Written only by the worker loop and read in the summary, which is built inside the
        // Platform.runLater posted after the loop ends.
        int[] totalFaces = {0};
        run("face-detector",
            (item, file, img) -> {
                int n = FaceDetector.detect(img).size();
                totalFaces[0] += n;
                FaceCountCache.put(item, n);
                // An image matches when it has at least one face; three images with 2, 0 and 1
                // faces give a total of 3 faces and 2 matches.
                return n > 0;
            },
            (processed, matched, elapsed) -> Messages.t("ai.faces.done",
                    processed, totalFaces[0], matched, elapsed));
    }

    void detectPeople() {
        if (!aiOn()) return;
        if (!modelPresent(PersonDetector.isModelAvailable(), PersonDetector.modelPath())) return;
        int[] totalPeople = {0};
        run("person-detector",
                (item, file, img) -> {
                    int n = PersonDetector.detect(img).size();
                    totalPeople[0] += n;
                    PersonCountCache.put(item, n);
                    return n > 0;
                },
                (processed, matched, elapsed) -> Messages.t("ai.people.done",
                        processed, totalPeople[0], matched, elapsed));
    }

    void findClosedEyes() {
        // The feature gate returns silently, while aiOn and modelPresent show a notice; the checks
        // short-circuit, so at most one notice appears.
        if (!FeatureGate.blinkDetection()) return;
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;
        if (!modelPresent(EyeStateDetector.isModelAvailable(), EyeStateDetector.MODEL_PATH)) return;
        // Only BOTH_CLOSED counts as a match; any other result from EyeCheck is a non-match.
        run("eye-state",
            (item, file, img) -> EyeCheck.check(item, img) == EyeStateCache.Result.BOTH_CLOSED,
            (processed, matched, elapsed) -> Messages.t("ai.closed_eyes.done",
                    processed, matched, elapsed));
    }

    void flagNSFW() {
        if (!aiOn()) return;
        if (!modelPresent(NSFWClassifier.isModelAvailable(), NSFWClassifier.MODEL_PATH)) return;
        run("nsfw",
            (item, file, img) -> {
                NSFWClassifier.Result r = NSFWClassifier.classify(img);
                // The probability is cached for every classified image, flagged or not; whether it
                // is a match depends only on r.unsafe().
                NSFWCache.put(item, r.probability());
                return r.unsafe();
            },
            (processed, matched, elapsed) -> Messages.t("ai.nsfw.done",
                    processed, matched, elapsed));
    }

    void flagBlurry() {
        // Unlike the other checks, this one does not consult aiOn; it depends only on
        // BlurQualityService being available.
        if (!BlurQualityService.isAvailable()) {
            notice(Messages.t("quality.blur.unavailable"));
            return;
        }
        run("blur",
            (item, file, img) -> {
                BlurQualityService.Result r = BlurQualityService.score(img);
                // A score that is not valid never counts as blurry.
                return r.isValid() && r.blurry();
            },
            (processed, matched, elapsed) -> Messages.t("quality.blur.done",
                    processed, matched, elapsed));
    }

    void findBadExposure() {
        final int[] dark = {0}, overexp = {0};
        run("exposure",
            (item, file, img) -> {
                // Images without camera EXIF are non-matches and are not counted, so matched
                // always equals dark plus overexp.
                if (!PromptMetadata.hasCameraExif(file)) return false;
                return switch (ExposureCheck.check(img)) {
                    case TOO_DARK -> { dark[0]++; yield true; }
                    case TOO_BRIGHT -> { overexp[0]++; yield true; }
                    default -> false;
                };
            },
            (processed, matched, elapsed) -> Messages.t("ai.exposure.done",
                    processed, matched, dark[0], overexp[0], elapsed));
    }

    void findSoftEyes() {
        if (!FeatureGate.blinkDetection()) return;
        if (!aiOn()) return;
        if (!modelPresent(FaceDetector.isModelAvailable(), FaceDetector.MODEL_PATH)) return;
        if (!modelPresent(EyeStateDetector.isModelAvailable(), EyeStateDetector.MODEL_PATH)) return;
        final int[] withEyes = {0};
        run("eye-focus",
            (item, file, img) -> {
                EyeFocus.Result r = EyeFocus.check(img);
                // withEyes counts only images that got a SHARP or SOFT verdict, so the summary
                // reports soft eyes among the images where eyes were judged.
                if (r == EyeFocus.Result.SHARP || r == EyeFocus.Result.SOFT) withEyes[0]++;
                return r == EyeFocus.Result.SOFT;
            },
            (processed, matched, elapsed) -> Messages.t("ai.soft_eyes.done",
                    processed, withEyes[0], matched, elapsed));
    }

    void buildClipIndexForFolder() {
        if (!aiOn()) return;
        if (!clipReady()) return;
        PaneState state = host.activePane();
        if (state == null) return;

        List<FileItem> items = new ArrayList<>();
        // Reads items() rather than sorted() and skips null entries.
        for (FileItem f : state.items()) {
            if (f != null && !f.isDirectory() && !f.isParentNav() && !f.isHeader() && f.isImage()) {
                items.add(f);
            }
        }
        if (items.isEmpty()) {
            notice(Messages.t("ai.batch.no_images"));
            return;
        }
        host.showStatusMessage(Messages.t("ai.clip.index_started", items.size()));
        MainController.FileOpProgressDialog progress =
                host.newProgress(Messages.t("ai.clip.index_title"), items.size());
        // The progress dialog is created here on the calling thread; only the embedding loop runs
        // on the executor.
        host.executor().submit(() -> indexAll(items, state, progress));
    }

    void buildClipIndexRecursive() {
        if (!aiOn()) return;
        if (!clipReady()) return;
        final PaneState state = host.activePane();
        if (state == null) return;
        File root = state.getSourceDir();
        // Recursive indexing needs a source directory on the local file system; when there is
        // none, a notice explains why and nothing runs.
        if (root == null || !root.isDirectory()) {
            notice(Messages.t("ai.clip.recursive_local_only"));
            return;
        }
        Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("ai.clip.recursive_confirm", root.getAbsolutePath()),
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        // Closing the dialog without choosing gives an empty Optional, which is treated as CANCEL.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        host.executor().submit(() -> {
            final List<FileItem> items = new ArrayList<>();
            // The stream from Files.walk holds open directory handles until it is closed, hence
            // try-with-resources.
            try (Stream<Path> paths = Files.walk(root.toPath())) {
                paths.filter(Files::isRegularFile)
                        .map(Path::toFile)
                        .filter(ImageService::isImageByType)
                        .forEach(f -> items.add(FileItem.ofLocal(f)));
            } catch (Exception ex) {
                Platform.runLater(() -> Dialogs.ownedAlert(Alert.AlertType.ERROR,
                        Messages.t("ai.clip.recursive_walk_failed") + ": " + ex.getMessage(),
                        ButtonType.OK).showAndWait());
                return;
            }
            if (items.isEmpty()) {
                Platform.runLater(() -> notice(Messages.t("ai.batch.no_images")));
                return;
            }
            // The progress dialog has to be created on the FX thread; wait for it here.
            CompletableFuture<MainController.FileOpProgressDialog> pf = new CompletableFuture<>();
            // The worker blocks on pf.get() until the FX thread has built the dialog.
            Platform.runLater(() -> pf.complete(host.newProgress(
                    Messages.t("ai.clip.index_title"), items.size())));
            MainController.FileOpProgressDialog progress;
            // If the wait fails, indexing still proceeds with a null progress, so there is no
            // cancel button and no progress display; indexAllNow checks for null at every use.
            try { progress = pf.get(); } catch (Exception ex) { progress = null; }
            indexAll(items, state, progress);
        });
    }

    private void indexAll(List<FileItem> items, PaneState state, MainController.FileOpProgressDialog progress) {
        // Cleared in finally so an exception in indexAllNow cannot leave the flag set.
        AutoClipIndexer.manualRunning = true;
        try { indexAllNow(items, state, progress); } finally { AutoClipIndexer.manualRunning = false; }
    }

    private void indexAllNow(List<FileItem> items, PaneState state, MainController.FileOpProgressDialog progress) {
        int total = items.size();
        int processed = 0;
        int embedded = 0;
        int reused = 0;
        boolean stopped = false;
        long t0 = System.nanoTime();

        for (FileItem item : items) {
            // Cancellation is checked only between images, so the image in progress always
            // finishes.
            if (progress != null && progress.isCancelled()) { stopped = true; break; }
            // Already-embedded images count as reused, advance the dialog through addDoneFiles
            // without opening a slot, and post no status message.
            if (EmbeddingCache.has(item)) {
                reused++;
                processed++;
                if (progress != null) progress.addDoneFiles(1);
                continue;
            }
            // -1 marks "no slot" when there is no dialog; endFile is called only when progress is
            // non-null.
            int slot = progress != null ? progress.beginFile(item.getName(), 0) : -1;
            try {
                // The image is decoded at CLIP's input size, and a thumbnail is saved from that
                // same decoded image before the null check.
                BufferedImage img = ImageService.analysisImage(item, CLIPService.getImageInputSize());
                ImageService.saveThumbnailFrom(item, img);
                if (img != null) {
                    float[] vec = CLIPService.encodeImage(img);
                    // A null vector leaves the image uncached; it still counts as processed but
                    // not as embedded.
                    if (vec != null) {
                        EmbeddingCache.put(item, vec);
                        embedded++;
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps one bad file from ending the loop; the item is still
                // counted as processed.
                log.warn("[clip-index] " + item.getName() + ": " + t.getMessage());
            }
            processed++;
            if (progress != null) progress.endFile(slot, 0);
            // Copies into effectively final locals so the runLater lambda captures this
            // iteration's values.
            int n = processed; String name = item.getName();
            Platform.runLater(() -> host.showStatusMessage(
                    Messages.t("ai.clip.indexing", n, total, name)));
        }

        // Converts nanoseconds to milliseconds; 2_500_000_000 ns gives 2500.
        final long elapsed = (System.nanoTime() - t0) / 1_000_000L;
        final int p = processed; final int e = embedded; final int r = reused; final boolean s = stopped;
        Platform.runLater(() -> {
            if (progress != null) progress.close();
            if (state != null) host.clipIndexChanged(state);
            // When stopped, the third argument is the embedded count, whereas run passes the
            // number of matches there.
            notice(s ? Messages.t("ai.batch.stopped", p, total, e)
                    : Messages.t("ai.clip.index_done", e, r, elapsed));
        });
    }

    private boolean clipReady() {
        if (!CLIPService.isAvailable()) {
            notice(Messages.t("ai.clip.no_models", AIService.MODELS_DIR.getAbsolutePath()));
            return false;
        }
        return true;
    }


    /**
     * Returning true adds the item to the matches; an exception is caught and logged by run, and
     * the image counts as a non-match.
     */
    @FunctionalInterface
    private interface Question { boolean holdsFor(FileItem item, File file, BufferedImage img); }

    /**
     * Used only for a run that was not cancelled; a cancelled run uses the shared ai.batch.stopped
     * message instead.
     */
    @FunctionalInterface
    private interface Summary { String text(int processed, int matched, long millis); }

    private void run(String label, Question question, Summary summary) {
        PaneState state = host.activePane();
        if (state == null) return;

        List<FileItem> items = new ArrayList<>();
        // Iterates sorted() so the matches follow display order and matches.get(0) in select is
        // the first one shown.
        for (FileItem file : state.sorted()) {
            if (!file.isDirectory() && !file.isParentNav() && !file.isHeader() && file.isImage()) {
                items.add(file);
            }
        }
        if (items.isEmpty()) {
            notice(Messages.t("ai.batch.no_images"));
            return;
        }

        final int total = items.size();
        final int[] processed = {0};
        // Filled only on the executor thread and read on the FX thread after the loop, through the
        // runLater posted once the loop ends.
        final List<FileItem> matches = new ArrayList<>();
        final MainController.FileOpProgressDialog progress =
                host.newProgress(Messages.t("ai.batch.title"), total);
        final boolean[] stopped = {false};

        host.executor().submit(() -> {
            AutoClipIndexer.manualRunning = true;
            try {
                long t0 = System.nanoTime();
                for (FileItem item : items) {
                    if (progress.isCancelled()) { stopped[0] = true; break; }
                    int slot = progress.beginFile(item.getName(), 0);

                    // A local file is used directly; otherwise the host resolves one, which may be
                    // null.
                    File file = item.isLocal() && item.getLocalFile() != null
                            ? item.getLocalFile()
                            : host.resolveRemoteFile(item);
                    // A missing or unresolved file is skipped without a warning but still counts
                    // as processed.
                    if (file != null && file.isFile()) {
                        try {
                            BufferedImage img = ImageService.readBufferedImage(file);
                            if (img != null && question.holdsFor(item, file, img)) matches.add(item);
                        } catch (Throwable ex) {
                            log.warn("[" + label + "] " + item.getName() + ": " + ex.getMessage());
                        }
                    }

                    processed[0]++;
                    progress.endFile(slot, 0);
                    // Unresolved files advance the progress dialog but post no status message.
                    if (file == null || !file.isFile()) continue;
                    int n = processed[0]; String name = item.getName();
                    Platform.runLater(() -> host.showStatusMessage(
                            Messages.t("ai.batch.progress", n, total, name)));
                }

                long elapsed = (System.nanoTime() - t0) / 1_000_000L;
                final int done = processed[0];
                Platform.runLater(() -> {
                    progress.close();
                    // Selecting before the blocking notice means the selection is already visible
                    // while the dialog is open.
                    select(state, matches);
                    notice(stopped[0]
                            ? Messages.t("ai.batch.stopped", done, total, matches.size())
                            : summary.text(done, matches.size(), elapsed));
                });
            } finally {
                AutoClipIndexer.manualRunning = false;
            }
        });
    }

    private void select(PaneState state, List<FileItem> matches) {
        // Replaces the previous selection; an empty result still clears it and still calls
        // aiResultsReady.
        state.selected().clear();
        state.selected().addAll(matches);
        host.aiResultsReady(state, matches);
        if (matches.isEmpty()) return;

        FileItem first = matches.get(0);
        // If the first match is no longer in the sorted view, the selection stays but the grid
        // does not scroll.
        int idx = state.sorted().indexOf(first);
        if (idx < 0) return;
        state.setLastSelection(first);
        state.setLastSelectionIndex(idx);
        host.scrollGridToItem(state, idx);
    }

    private boolean aiOn() {
        if (AppPreferences.isAIEnabled()) return true;
        notice(Messages.t("ai.disabled"));
        return false;
    }

    /**
     * The caller computes availability; model is used only for the path shown in the message.
     */
    private boolean modelPresent(boolean available, File model) {
        if (available) return true;
        notice(Messages.t("ai.no_model", model.getAbsolutePath()));
        return false;
    }

    private void notice(String message) {
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setHeaderText(null);
        // showAndWait blocks until the user dismisses the dialog and must run on the FX thread,
        // which is why worker code wraps notice in Platform.runLater.
        alert.showAndWait();
    }
}
