/*
 * Runs the AI batch actions for the active pane of a JavaFX file grid: ranking items by a CLIP
 * text prompt, building CLIP embedding indexes for one folder or a whole local tree, and batch
 * face, closed-eye and person detection. Each action first checks on the calling thread that AI is
 * enabled and the needed models exist, and then collects the image items. It then submits one task
 * to the shared executor. The worker decodes each image with ImageIO, runs the model, stores
 * results in the service caches and posts progress text through Platform.runLater. A final
 * runLater applies scores, sort order or selection and shows a summary alert. Counters are
 * one-element arrays so the lambdas can change them, and CLIP scoring uses a generation counter so
 * that only the newest refresh is applied.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.PersonDetector;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the executor, the CLIP score map and the refresh generation shared by the batch actions.
 * The worker tasks hand every UI change back to the FX thread through Platform.runLater.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Shared worker for AI batch operations (detectors, CLIP).
     *  Uses a CACHED pool so tasks never wait for a free thread. Daemon so
     *  it never blocks JVM exit. */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /** Map of FileItem → CLIP similarity score. Replaced whenever the prompt
     *  is re-scored, then the filter re-applies. Null = no CLIP scores. */
    private java.util.Map<FileItem, Float> clipScores;

    /** Bumped on every CLIP refresh; only the latest refresh may apply its results. */
    private final java.util.concurrent.atomic.AtomicLong clipRefreshGen = new java.util.concurrent.atomic.AtomicLong();

    /** Encode the CLIP prompt and score every image item of the pane via
     *  similarity against its cached image embedding. Items without a cached
     *  embedding get no score.
     *
     *  <p>Runs off-FX; the results are applied and the grid re-sorted on the
     *  FX thread. */
    private void refreshClipScores(PaneState state, String prompt) {
        // Taking the generation before submitting ties this task to one number. For example, call
        // A gets 5 and call B gets 6, so A's callbacks later see 6 and drop their results.
        final long gen = clipRefreshGen.incrementAndGet();
        executor.submit(() -> {
            // A null text embedding ends the task early. Its callback clears the scores and
            // re-runs the filter, but it leaves the sorted list's current comparator in place.
            float[] txt = com.sytera.cullstack.service.CLIPService.encodePrompt(prompt);
            if (txt == null) {
                javafx.application.Platform.runLater(() -> {
                    // Uses the same generation check as the success path, so a late failure cannot
                    // wipe scores set by a newer refresh.
                    if (gen != clipRefreshGen.get()) return;
                    clipScores = null; applyGridFilter(state);
                });
                return;
            }
            // A fresh identity-keyed map on every refresh.
            java.util.Map<FileItem, Float> fresh = new java.util.IdentityHashMap<>();
            java.util.List<FileItem> items = state.items();
            for (FileItem it : items) {
                // Null entries, directories and non-images are skipped, so they never receive a
                // score.
                if (it == null || it.isDirectory() || !it.isImage()) continue;
                float[] emb = com.sytera.cullstack.service.EmbeddingCache.get(it);
                // Images not yet indexed have no cached embedding and are left out of the map. The
                // index builders below are what fill EmbeddingCache.
                if (emb == null) continue;
                float score = com.sytera.cullstack.service.CLIPService.similarity(txt, emb);
                fresh.put(it, score);
            }
            // This ranked copy only feeds the debug log. The map itself is applied unsorted.
            java.util.List<java.util.Map.Entry<FileItem, Float>> ranked = new java.util.ArrayList<>(fresh.entrySet());
            ranked.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
            // Logs at most ten entries: with 4 scored items show is 4, and with 250 it is 10.
            int show = Math.min(10, ranked.size());
            for (int i = 0; i < show; i++) {
                var e = ranked.get(i);
                log.debug(String.format("  #%2d  %.3f  %s",
                        i + 1, e.getValue(), e.getKey().getName()));
            }
            javafx.application.Platform.runLater(() -> {
                if (gen != clipRefreshGen.get()) return;
                // In this code clipScores is assigned only inside these FX callbacks, never from
                // the worker thread.
                clipScores = fresh;
                applyGridFilter(state);
                // Install a new comparator so the sorted list re-sorts by score.
                state.sorted().setComparator((a, b) -> {
                    // Lookups use the map captured for this refresh, not the field, so the
                    // comparator keeps ranking by these scores even if the field is replaced
                    // later.
                    Float sa = fresh.get(a), sb = fresh.get(b);
                    // A missing score counts as 0. With a scored 0.31 and b unscored,
                    // Float.compare(0, 0.31) is negative, so a sorts before b. An item scoring
                    // below 0 would sort after unscored ones.
                    if (sa == null) sa = 0f;
                    if (sb == null) sb = 0f;
                    return Float.compare(sb, sa); // descending — highest first
                });
            });
        });
    }

    /** Index the active pane's images using CLIP. Covers the current
     *  folder only (flat, no recursion), reads each image, encodes and stores
     *  the embedding. Progress appears in the status bar; a modal summary
     *  fires at the end. */
    private void buildClipIndexForFolder() {
        // Each guard shows a modal information alert and returns before any task is submitted, so
        // nothing runs in the background when AI is off or the models are missing.
        if (!com.sytera.cullstack.util.AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        // The alert is given the absolute models directory so the user sees where the model files
        // are expected.
        if (!com.sytera.cullstack.service.CLIPService.isAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.clip.no_models",
                            com.sytera.cullstack.service.AIService.MODELS_DIR.getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState state = activePaneState();
        // Without an active pane the call returns silently, with no alert.
        if (state == null) return;
        java.util.List<FileItem> images = new java.util.ArrayList<>();
        // Iterates the sorted view on the calling thread and copies the image rows into a new
        // list. The worker loops over that copy, and its order is the grid's order at the moment
        // the action starts.
        for (FileItem fi : state.sorted()) {
            // Parent-navigation and header rows are skipped together with directories and null
            // entries.
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (fi.isImage()) images.add(fi);
        }
        if (images.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        final int total = images.size();
        // The lambda can only capture effectively final locals, so each counter lives in a
        // one-element array whose element the worker mutates.
        final int[] done = {0};
        final int[] cached = {0}; // images we already had embeddings for
        final int[] written = {0};
        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem it : images) {
                // An already indexed image is counted as cached and skipped without reading its
                // file. It posts no progress message, so the status text skips over it.
                if (com.sytera.cullstack.service.EmbeddingCache.get(it) != null) {
                    cached[0]++;
                    done[0]++;
                    continue;
                }
                // Local file directly, otherwise the resolved remote copy.
                File f = (it.isLocal() && it.getLocalFile() != null)
                        ? it.getLocalFile()
                        : resolveRemoteFile(it);
                // A null or non-regular file counts as done but as neither written nor cached, and
                // it posts no progress text. This includes a null result from resolveRemoteFile.
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    // ImageIO.read returns null when no installed reader handles the format. Such
                    // files are skipped without a log line.
                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(f);
                    if (bi != null) {
                        float[] emb = com.sytera.cullstack.service.CLIPService.encodeImage(bi);
                        if (emb != null) {
                            // Only a non-null embedding is stored and counted. A null from
                            // encodeImage leaves the image unindexed.
                            com.sytera.cullstack.service.EmbeddingCache.put(it, emb);
                            written[0]++;
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable keeps one bad file, even one raising an Error, from
                    // ending the batch. The item still counts as done below.
                    log.warn("[clip-index] {}: {}", it.getName(), t.getMessage());
                }
                done[0]++;
                // Copies the values into final locals so the runLater lambda shows this
                // iteration's numbers rather than reading the arrays the worker keeps changing.
                final int d = done[0]; final int tot = total; final String name = it.getName();
                javafx.application.Platform.runLater(() -> showStatusMessage(
                        Messages.t("ai.clip.indexing", d, tot, name)));
            }
            // Elapsed wall time in milliseconds, taken from the nanoTime difference: for example,
            // 2_500_000_000 ns gives 2500.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            // Images that failed or could not be read appear in neither count. For example, 20
            // images with 5 cached and 13 written means 2 were skipped.
            final int w = written[0], c = cached[0];
            Platform.runLater(() -> {
                Alert done_ = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.clip.index_done", w, c, ms),
                        ButtonType.OK);
                done_.setHeaderText(null); done_.showAndWait();
            });
        });
    }

    /** Walk the active local pane RECURSIVELY and index every image. Shows a
     *  confirm dialog first, since a large tree can take long to index. */
    private void buildClipIndexRecursive() {
        if (!com.sytera.cullstack.util.AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        if (!com.sytera.cullstack.service.CLIPService.isAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.clip.no_models",
                            com.sytera.cullstack.service.AIService.MODELS_DIR.getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState state = activePaneState();
        if (state == null) return;
        // A null source folder or one that is not a directory means the pane cannot be walked as a
        // local tree.
        File root = state.getSourceDir();
        if (root == null || !root.isDirectory()) {
            // Only a local folder can be walked.
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.clip.recursive_local_only"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        Alert confirm = ownedAlert(Alert.AlertType.CONFIRMATION,
                Messages.t("ai.clip.recursive_confirm", root.getAbsolutePath()),
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(null);
        // showAndWait yields an empty Optional when the dialog is closed without a button. orElse
        // maps that to CANCEL, so only an explicit OK continues.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        executor.submit(() -> {
            long t0 = System.nanoTime();
            // All counters are declared inside the task, because the total is only known after the
            // walk.
            int[] written = {0}, cached = {0}, done = {0}, total = {0};
            java.util.List<File> files = new java.util.ArrayList<>();
            // Files.walk does not follow symbolic links by default and also yields the root
            // itself. The try-with-resources closes the stream and the directory handles it holds.
            try (java.util.stream.Stream<java.nio.file.Path> stream =
                         java.nio.file.Files.walk(root.toPath())) {
                // The whole tree is collected before encoding starts, so the total for the
                // progress text is known up front. The list holds every image file of the tree at
                // once.
                stream.filter(java.nio.file.Files::isRegularFile)
                      .map(java.nio.file.Path::toFile)
                      .filter(com.sytera.cullstack.service.ImageService::isImageFile)
                      .forEach(files::add);
            } catch (Exception e) {
                // Any exception while walking, such as an I/O failure on a subfolder, aborts the
                // whole run with an error alert, and nothing is indexed.
                Platform.runLater(() -> showError(
                        Messages.t("ai.clip.recursive_walk_failed") + ": " + e.getMessage()));
                return;
            }
            total[0] = files.size();
            if (total[0] == 0) {
                // This code runs on the worker, so the empty-tree alert is posted to the FX
                // thread.
                Platform.runLater(() -> {
                    Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                            Messages.t("ai.batch.no_images"), ButtonType.OK);
                    a.setHeaderText(null); a.showAndWait();
                });
                return;
            }
            for (File f : files) {
                // The walk yields bare Files, so each one is wrapped with FileItem.ofLocal for the
                // cache lookup and store.
                FileItem fi = com.sytera.cullstack.model.FileItem.ofLocal(f);
                if (com.sytera.cullstack.service.EmbeddingCache.get(fi) != null) {
                    // A cached file is counted and skipped without posting progress, just as in
                    // the folder variant.
                    cached[0]++; done[0]++; continue;
                }
                try {
                    // The walked file is read directly; no remote resolution is needed because the
                    // walk is local.
                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(f);
                    if (bi != null) {
                        float[] emb = com.sytera.cullstack.service.CLIPService.encodeImage(bi);
                        if (emb != null) {
                            com.sytera.cullstack.service.EmbeddingCache.put(fi, emb);
                            written[0]++;
                        }
                    }
                } catch (Throwable t) {
                    // Failures are logged by file name and the loop continues with the next file.
                    log.warn("[clip-index] {}: {}", f.getName(), t.getMessage());
                }
                done[0]++;
                final int d = done[0], tot = total[0]; final String name = f.getName();
                javafx.application.Platform.runLater(() -> showStatusMessage(
                        Messages.t("ai.clip.indexing", d, tot, name)));
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            final int w = written[0], c = cached[0];
            // Uses the same summary message and argument order as the folder index: written,
            // cached and milliseconds.
            Platform.runLater(() -> {
                Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.clip.index_done", w, c, ms), ButtonType.OK);
                a.setHeaderText(null); a.showAndWait();
            });
        });
    }

    /** Detect faces in every image of the active pane and auto-select the ones
     *  that have at least one face. Runs off-FX so the UI doesn't block. */
    private void detectFacesInAllVisible() {
        if (!AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        // The alert names the face model path so the user sees where the model is expected.
        if (!FaceDetector.isModelAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.no_model", FaceDetector.MODEL_PATH.getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState state = activePaneState();
        if (state == null) return;
        java.util.List<FileItem> images = new java.util.ArrayList<>();
        // The batch follows the grid's current order, which also decides which hit becomes the
        // first one selected.
        for (FileItem fi : state.sorted()) {
            if (fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (fi.isImage()) images.add(fi);
        }
        if (images.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        final int total = images.size();
        final int[] done = {0};
        final int[] totalFaces = {0};
        // The worker fills this list in image order, and only the final FX callback reads it,
        // after the loop has ended.
        java.util.List<FileItem> withFaces = new java.util.ArrayList<>();
        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem it : images) {
                File f = (it.isLocal() && it.getLocalFile() != null)
                        ? it.getLocalFile()
                        : resolveRemoteFile(it);
                // The skip branch also increments done, so the processed count in the summary
                // equals the number of images.
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(f);
                    if (bi != null) {
                        // totalFaces sums faces over all images, while withFaces counts images
                        // with at least one. For example, images with 3, 0 and 1 faces give 4 and
                        // 2.
                        var faces = FaceDetector.detect(bi);
                        totalFaces[0] += faces.size();
                        if (!faces.isEmpty()) withFaces.add(it);
                        // The count is stored even when it is zero, so an image without faces is
                        // cached as 0 rather than left absent.
                        com.sytera.cullstack.service.FaceCountCache.put(it, faces.size());
                    }
                } catch (Throwable t) {
                    log.warn("[face-detector] {}: {}", it.getName(), t.getMessage());
                }
                done[0]++;
                final int d = done[0]; final int tt = total; final String name = it.getName();
                Platform.runLater(() -> showStatusMessage(Messages.t("ai.batch.progress", d, tt, name)));
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            final int tf = totalFaces[0];
            final int wf = withFaces.size();
            final int dt = done[0];
            Platform.runLater(() -> {
                // Replaces the whole selection with the hits. With no hits, the selection ends up
                // empty.
                state.selected().clear();
                state.selected().addAll(withFaces);
                if (!withFaces.isEmpty()) {
                    FileItem first = withFaces.get(0);
                    // The index is looked up in the current sorted list because the grid may have
                    // changed during the run. A result of -1 skips setting the anchor and
                    // scrolling.
                    int idx = state.sorted().indexOf(first);
                    if (idx >= 0) {
                        // Sets the last-selected item and index to the first hit, then scrolls the
                        // grid to it.
                        state.setLastSelection(first);
                        state.setLastSelectionIndex(idx);
                        scrollGridToItem(state, idx);
                    }
                }
                // Summary arguments are, in order: images processed, total faces, images with
                // faces and milliseconds.
                Alert done_ = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.faces.done", dt, tf, wf, ms),
                        ButtonType.OK);
                done_.setHeaderText(null); done_.showAndWait();
            });
        });
    }

    /** Batch eye-state scan: for every image in the active pane, run
     *  FaceDetector first; if at least one face is found, classify the eyes
     *  with EyeStateDetector. Images with both eyes closed on some face get
     *  auto-selected. Results are stored in EyeStateCache. */
    private void findClosedEyesInAllVisible() {
        // Without the blink-detection feature the call returns silently, with no alert, before any
        // of the AI checks.
        if (!FeatureGate.blinkDetection()) return;
        if (!AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        if (!FaceDetector.isModelAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.no_model", FaceDetector.MODEL_PATH.getAbsolutePath()), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        // Both the face model and the eye model must be present, because eyes are classified per
        // detected face.
        if (!com.sytera.cullstack.service.EyeStateDetector.isModelAvailable()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.no_model",
                            com.sytera.cullstack.service.EyeStateDetector.MODEL_PATH.getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState state = activePaneState();
        if (state == null) return;

        List<FileItem> images = new ArrayList<>();
        for (FileItem fi : state.sorted()) {
            if (fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (fi.isImage()) images.add(fi);
        }
        if (images.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }

        final int total = images.size();
        final int[] done = {0};
        final int[] hits = {0};
        // Only images that end up as BOTH_CLOSED are added; this list becomes the new selection.
        List<FileItem> withClosed = new ArrayList<>();

        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem it : images) {
                File f = (it.isLocal() && it.getLocalFile() != null)
                        ? it.getLocalFile()
                        : resolveRemoteFile(it);
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(f);
                    if (bi != null) {
                        // Face counts are cached as well.
                        var faces = FaceDetector.detect(bi);
                        // The face count is cached here as well, so this scan also fills the
                        // face-count cache.
                        com.sytera.cullstack.service.FaceCountCache.put(it, faces.size());
                        com.sytera.cullstack.service.EyeStateCache.Result r;
                        if (faces.isEmpty()) {
                            // An image with no faces gets NO_FACES, and the eye model is not run
                            // on it.
                            r = com.sytera.cullstack.service.EyeStateCache.Result.NO_FACES;
                        } else {
                            java.util.List<com.sytera.cullstack.service.EyeStateDetector.EyeState> states =
                                    com.sytera.cullstack.service.EyeStateDetector.detect(bi, faces);
                            // Worst case wins: any face with both eyes closed → BOTH_CLOSED.
                            boolean anyBoth = false, anyOne = false;
                            // For example, one face with one eye closed and another with both
                            // closed set both flags, which gives BOTH_CLOSED. An empty states list
                            // leaves both flags false and gives ALL_OPEN.
                            for (var s : states) {
                                if (s.bothClosed()) anyBoth = true;
                                if (s.anyClosed())  anyOne = true;
                            }
                            r = anyBoth ? com.sytera.cullstack.service.EyeStateCache.Result.BOTH_CLOSED
                              : anyOne  ? com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED
                              :           com.sytera.cullstack.service.EyeStateCache.Result.ALL_OPEN;
                        }
                        // Every decoded image gets a result in EyeStateCache. ANY_CLOSED images
                        // are cached but not selected.
                        com.sytera.cullstack.service.EyeStateCache.put(it, r);
                        if (r == com.sytera.cullstack.service.EyeStateCache.Result.BOTH_CLOSED) {
                            // hits and withClosed grow together, so the hit count always equals
                            // the number of images selected.
                            hits[0]++; withClosed.add(it);
                        }
                    }
                } catch (Throwable t) {
                    log.warn("[eye-state] {}: {}", it.getName(), t.getMessage());
                }
                done[0]++;
                final int d = done[0], tt = total; final String name = it.getName();
                Platform.runLater(() -> showStatusMessage(
                        Messages.t("ai.batch.progress", d, tt, name)));
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            final int h = hits[0];
            final int dt = done[0];
            Platform.runLater(() -> {
                // The selection is replaced by the closed-eye hits; if there are none, it ends up
                // empty.
                state.selected().clear();
                state.selected().addAll(withClosed);
                if (!withClosed.isEmpty()) {
                    FileItem first = withClosed.get(0);
                    int idx = state.sorted().indexOf(first);
                    if (idx >= 0) {
                        state.setLastSelection(first);
                        state.setLastSelectionIndex(idx);
                        scrollGridToItem(state, idx);
                    }
                }
                // Summary arguments are, in order: images processed, images with both eyes closed
                // on some face and milliseconds.
                Alert done_ = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.closed_eyes.done", dt, h, ms),
                        ButtonType.OK);
                done_.setHeaderText(null); done_.showAndWait();
            });
        });
    }

    /** Detect people in every image of the active pane and auto-select the ones
     *  that have at least one person. Runs off-FX so the UI doesn't block. */
    private void detectPeopleInAllVisible() {
        if (!AppPreferences.isAIEnabled()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        if (!PersonDetector.isModelAvailable()) {
            // The person model path comes from a method call, while the face and eye detectors
            // expose a MODEL_PATH field.
            Alert a = ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.no_model", PersonDetector.modelPath().getAbsolutePath()),
                    ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        PaneState state = activePaneState();
        if (state == null) return;
        java.util.List<FileItem> images = new java.util.ArrayList<>();
        for (FileItem fi : state.sorted()) {
            if (fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (fi.isImage()) images.add(fi);
        }
        if (images.isEmpty()) {
            Alert a = ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.batch.no_images"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        final int total = images.size();
        final int[] done = {0};
        final int[] totalPeople = {0};
        // The worker adds images in grid order, and only the final FX callback reads the list.
        java.util.List<FileItem> withPeople = new java.util.ArrayList<>();
        executor.submit(() -> {
            long t0 = System.nanoTime();
            for (FileItem it : images) {
                File f = (it.isLocal() && it.getLocalFile() != null)
                        ? it.getLocalFile()
                        : resolveRemoteFile(it);
                if (f == null || !f.isFile()) { done[0]++; continue; }
                try {
                    java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(f);
                    if (bi != null) {
                        var people = PersonDetector.detect(bi);
                        // totalPeople sums detections over all images, while withPeople counts
                        // images with any detection. For example, 2, 0 and 5 people give 7 and 2.
                        totalPeople[0] += people.size();
                        if (!people.isEmpty()) withPeople.add(it);
                        // The count is stored even when it is zero, so an image without people is
                        // cached as 0.
                        com.sytera.cullstack.service.PersonCountCache.put(it, people.size());
                    }
                } catch (Throwable t) {
                    log.warn("[person-detector] {}: {}", it.getName(), t.getMessage());
                }
                done[0]++;
                final int d = done[0]; final int tt = total; final String name = it.getName();
                Platform.runLater(() -> showStatusMessage(Messages.t("ai.batch.progress", d, tt, name)));
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            final int tp = totalPeople[0];
            final int wp = withPeople.size();
            final int dt = done[0];
            Platform.runLater(() -> {
                // The whole selection is replaced by the images with people.
                state.selected().clear();
                state.selected().addAll(withPeople);
                if (!withPeople.isEmpty()) {
                    FileItem first = withPeople.get(0);
                    // A -1 index means the first hit is no longer in the sorted list, so the
                    // anchor and scroll are skipped.
                    int idx = state.sorted().indexOf(first);
                    if (idx >= 0) {
                        state.setLastSelection(first);
                        state.setLastSelectionIndex(idx);
                        scrollGridToItem(state, idx);
                    }
                }
                // Summary arguments are, in order: images processed, total people, images with
                // people and milliseconds.
                Alert done_ = ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("ai.people.done", dt, tp, wp, ms),
                        ButtonType.OK);
                done_.setHeaderText(null); done_.showAndWait();
            });
        });
    }
}
