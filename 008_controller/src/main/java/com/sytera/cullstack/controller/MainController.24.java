package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application controller for the main window.
 */
public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Thread pool for background work. Cached: threads are created on demand
     *  and daemon threads named {@code fm-worker}.                          */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });

    /** Reference to the primary stage; owner of the dialogs opened here. */
    private javafx.stage.Stage primaryStage;

    /**
     * Latest "show only selected" toggle button reference. Stored as a field so
     * that helpers in different scopes can update its label/disabled/selected
     * state when the isolation state changes.
     */
    private javafx.scene.control.ToggleButton isolateSelectedBtn;

    /**
     * Face Match session state: for every scanned candidate with at least one
     * usable face, the best cosine similarity between its detected faces and
     * the reference face. {@code null} = no active session (Find Person has
     * not been run, or the user cleared it).
     */
    private java.util.Map<FileItem, Float> faceMatchScores;

    /**
     * Active Face Match threshold as cosine similarity (0..1), initialised from
     * {@link AppPreferences}; the slider in the Face Match bar writes here.
     * A higher value means a stricter match.
     */
    private float faceMatchThreshold =
            com.sytera.cullstack.util.AppPreferences.getFaceMatchThresholdPct() / 100f;

    /**
     * The Face Match control bar — a match count, the confidence slider and a
     * clear button. Hidden until a face-match session is active.
     * {@code faceMatchLabel} is the count label.
     */
    private javafx.scene.layout.HBox faceMatchBar;
    private javafx.scene.control.Label faceMatchLabel;

    /**
     * Pair scorer for the AI auto-stack runner. Each candidate in {@code items}
     * has an embedding stored in {@code embeddings}; the scorer returns a
     * {@link PairScoreResult} whose {@code pairs} entries carry the pair's
     * distance in their low 16 bits.
     */
    @FunctionalInterface
    private interface PairScorer {
        PairScoreResult score(java.util.Map<FileItem, float[]> embeddings,
                              List<FileItem> items,
                              java.util.Map<FileItem, Long> captureMillis);
    }

    /** Packed pair list plus the max distance used to size the histogram. */
    private record PairScoreResult(long[] pairs, int maxDistance) { }

    // ── Find Person ──────────────────────────────────────────────────────────

    /**
     * Finds every photo of one person. The reference face is the most confident
     * detected face of the focused image — or of a file the user picks in a
     * dialog when no image is focused. Every unstacked candidate in the pane is
     * scanned, its best face scored by cosine similarity against the reference,
     * and the set whose score clears {@link #faceMatchThreshold} is selected
     * and isolated. Scanning runs off the FX thread.
     */
    private void findPerson(PaneState state) {
        if (state == null) return;
        if (!com.sytera.cullstack.license.FeatureGate.aiAutoStack()) return;
        if (!com.sytera.cullstack.service.FaceEmbedder.isModelAvailable()) {
            javafx.scene.control.Alert alert =
                    ownedAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                            Messages.t("facefind.no_model"), javafx.scene.control.ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
            return;
        }

        // Reference photo: the focused image, otherwise let the user pick a file.
        File refFile = null;
        FileItem focused = state.getLastSelection();
        if (focused != null && focused.isImage() && focused.getLocalFile() != null) {
            refFile = focused.getLocalFile();
        } else {
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.setTitle(Messages.t("facefind.pick_reference"));
            fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Images",
                    "*.jpg", "*.jpeg", "*.png", "*.webp", "*.bmp", "*.tif", "*.tiff"));
            refFile = fc.showOpenDialog(primaryStage);
        }
        if (refFile == null) return;
        final File finalRefFile = refFile;

        // Scan all non-stacked images and videos (the same set as AutoStack).
        List<FileItem> candidates = collectAutoStackCandidates(state);
        if (candidates.isEmpty()) {
            showNoCandidatesAlert("facefind.title");
            return;
        }

        final javafx.stage.Stage prog = makeAutoStackProgress("facefind.title", candidates.size());
        // The casts rely on makeAutoStackProgress building its VBox as (status, bar), so child 1
        // is the progress bar and child 0 is the label. Reordering that VBox breaks both casts.
        javafx.scene.control.ProgressBar progress = (javafx.scene.control.ProgressBar)
                ((javafx.scene.layout.VBox) prog.getScene().getRoot()).getChildren().get(1);
        javafx.scene.control.Label statusLabel = (javafx.scene.control.Label)
                ((javafx.scene.layout.VBox) prog.getScene().getRoot()).getChildren().get(0);

        executor.submit(() -> {
            // Reference face: most confident detected face in the reference photo.
            float[] refEmbedding = referenceFaceEmbedding(finalRefFile);
            if (refEmbedding == null) {
                Platform.runLater(() -> {
                    prog.close();
                    javafx.scene.control.Alert a = ownedAlert(
                            javafx.scene.control.Alert.AlertType.INFORMATION,
                            Messages.t("facefind.no_face_ref"),
                            javafx.scene.control.ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
                return;
            }

            // Face vectors are not stored in EmbeddingCache; every candidate
            // is decoded and face-scored per run.
            java.util.Map<FileItem, Float> scores = new java.util.IdentityHashMap<>();
            int done = 0;
            for (FileItem item : candidates) {
                // -1f is the "no usable face" marker. An item is recorded only if at least one
                // face scored above it.
                float bestCos = -1f;
                try {
                    BufferedImage img = decodeForAutoStack(item);
                    if (img != null) {
                        for (com.sytera.cullstack.service.FaceDetector.Face f
                                : com.sytera.cullstack.service.FaceDetector.detect(img)) {
                            // Uses the same 0.6 confidence floor as referenceFaceEmbedding, so
                            // reference and candidate faces are filtered alike.
                            if (f.confidence() < 0.6f) continue;
                            float[] emb = embedAlignedFace(img, f);
                            if (emb == null) continue;
                            float cos = faceCosine(refEmbedding, emb);
                            if (cos > bestCos) bestCos = cos;
                        }
                    }
                } catch (Throwable t) {
                    log.warn("[find-person] {}: {}", item.getName(), t.getMessage());
                }
                // Items with no usable face stay out of the map entirely, so they never match at
                // any threshold.
                if (bestCos > -1f) scores.put(item, bestCos);
                // The lambda needs a fresh final copy, because done keeps changing on this thread.
                final int viewed = ++done;
                Platform.runLater(() -> {
                    progress.setProgress((double) viewed / candidates.size());
                    statusLabel.setText(Messages.t("facefind.progress", viewed, candidates.size()));
                });
            }

            Platform.runLater(() -> {
                prog.close();
                // Store the full scoring pass, then apply the current threshold.
                faceMatchScores = scores;
                syncFaceMatchSelection(state);
                // isolateSelection also replaces the selection with the matched set. An empty
                // match set turns isolation off instead of showing an empty grid.
                isolateSelection(state, faceMatchedItems());
                showFaceMatchBar(state);
            });
        });
    }

    /** Embedding of the reference photo's most confident face, or null if it has no face. */
    private float[] referenceFaceEmbedding(File refFile) {
        try {
            BufferedImage img = ImageIO.read(refFile);
            if (img == null) return null;
            com.sytera.cullstack.service.FaceDetector.Face best = null;
            for (com.sytera.cullstack.service.FaceDetector.Face f
                    : com.sytera.cullstack.service.FaceDetector.detect(img)) {
                if (f.confidence() < 0.6f) continue;
                // Keeps the single most confident face above the floor. Other faces in the
                // reference photo are ignored.
                if (best == null || f.confidence() > best.confidence()) best = f;
            }
            if (best == null) return null;
            return embedAlignedFace(img, best);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Dot product of two face vectors ({@code -1f} if either is missing or the lengths differ). */
    private static float faceCosine(float[] a, float[] b) {
        // -1f sits below the slider's whole 0.25..0.55 range, so a missing or mismatched vector
        // never matches.
        if (a == null || b == null || a.length != b.length) return -1f;
        // The dot product equals cosine similarity only when both vectors have unit length.
        float dot = 0f;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return dot;
    }

    // ── Face Match control bar ───────────────────────────────────────────────

    /**
     * Builds (but does not show) the Face Match status bar: a label giving the
     * match count, a "Clear" button, and an inline confidence slider whose value
     * is the cosine-similarity cutoff — higher is stricter. Moving the thumb
     * re-applies the cutoff to the current scores.
     */
    private javafx.scene.layout.HBox buildFaceMatchBar() {
        faceMatchLabel = new javafx.scene.control.Label();
        faceMatchLabel.setStyle("-fx-text-fill: #ddd;");

        javafx.scene.control.Label matchHint = new javafx.scene.control.Label(
                com.sytera.cullstack.util.Messages.t("facefind.match"));
        matchHint.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        javafx.scene.control.Tooltip sliderTip = new javafx.scene.control.Tooltip(
                com.sytera.cullstack.util.Messages.t("facefind.scale_tip"));

        // End labels on either side of the slider: loose on the left, strict on the right.
        javafx.scene.control.Label looseLabel = scaleEndLabel("facefind.scale_loose");
        javafx.scene.control.Label strictLabel = scaleEndLabel("facefind.scale_strict");

        // Slider spans 0.25 (loose) … 0.55 (strict).
        javafx.scene.control.Slider slider = new javafx.scene.control.Slider(0.25, 0.55, faceMatchThreshold);
        slider.setPrefWidth(180);
        slider.setTooltip(sliderTip);
        // Before any session exists (scores null), moving the thumb only stores the threshold.
        slider.valueProperty().addListener((obs, o, n) -> {
            faceMatchThreshold = n.floatValue();
            if (faceMatchScores == null) return;
            // The cutoff is re-applied to whichever pane is active now, which may differ from the
            // pane Find Person scanned.
            PaneState state = activePaneState();
            syncFaceMatchSelection(state);
            isolateSelection(state, faceMatchedItems());
            updateFaceMatchLabel(state);
        });

        javafx.scene.control.Button clearBtn = new javafx.scene.control.Button(
                com.sytera.cullstack.util.Messages.t("facefind.clear"));
        clearBtn.setOnAction(e -> clearFaceMatch());

        javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(10,
                new javafx.scene.control.Label("\uD83D\uDC64"), faceMatchLabel, matchHint,
                looseLabel, slider, strictLabel, clearBtn);
        bar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        bar.setPadding(new javafx.geometry.Insets(4, 10, 4, 10));
        bar.setStyle("-fx-background-color: #2b2b2b; -fx-border-color: #444; -fx-border-width: 0 0 1 0;");
        bar.setVisible(false);
        // Unmanaged as well as invisible, so the hidden bar takes no layout space.
        bar.setManaged(false);
        faceMatchBar = bar;
        return bar;
    }

    /** Small grey label for one end of the Face Match slider. */
    private static Label scaleEndLabel(String key) {
        Label label = new Label(Messages.t(key));
        label.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        return label;
    }

    private void showFaceMatchBar(PaneState state) {
        if (faceMatchBar == null) return;
        updateFaceMatchLabel(state);
        faceMatchBar.setVisible(true);
        faceMatchBar.setManaged(true);
    }

    /**
     * Updates the count label with the number of scored photos at or above
     * the current threshold.
     */
    private void updateFaceMatchLabel(PaneState state) {
        if (faceMatchLabel == null || faceMatchScores == null) return;
        int matched = 0;
        for (Float s : faceMatchScores.values()) {
            // Uses the same >= comparison as faceMatchedItems, so the count always equals the
            // number of items isolated.
            if (s != null && s >= faceMatchThreshold) matched++;
        }
        faceMatchLabel.setText(
                com.sytera.cullstack.util.Messages.t("facefind.showing", matched));
    }

    /** Items whose best-face score clears the current threshold. */
    private List<FileItem> faceMatchedItems() {
        List<FileItem> out = new ArrayList<>();
        if (faceMatchScores == null) return out;
        for (java.util.Map.Entry<FileItem, Float> e : faceMatchScores.entrySet()) {
            if (e.getValue() != null && e.getValue() >= faceMatchThreshold) out.add(e.getKey());
        }
        return out;
    }

    /**
     * Replaces the pane's selection with the current face-match results and,
     * when the pane is isolated, re-isolates to that set.
     */
    private void syncFaceMatchSelection(PaneState state) {
        if (state == null || faceMatchScores == null) return;
        List<FileItem> matched = faceMatchedItems();
        state.selected().clear();
        state.selected().addAll(matched);
        if (state.isIsolate()) {
            isolateSelection(state, matched);
        }
    }

    /**
     * Shows only {@code items} in the pane's grid and selects them. An empty or
     * null collection turns isolation off.
     */
    private void isolateSelection(PaneState state, java.util.Collection<FileItem> items) {
        if (state == null) return;
        state.isolationSet().clear();
        if (items != null) {
            state.isolationSet().addAll(items);
        }
        // Isolation is on only when the set is non-empty. A null or empty collection shows the
        // full grid again.
        state.setIsolate(!state.isolationSet().isEmpty());
        state.selected().clear();
        state.selected().addAll(state.isolationSet());
        applyGridFilter(state);
        updateIsolateButton();
    }

    private void clearIsolation(PaneState state) {
        if (state == null || !state.isIsolate()) {
            updateIsolateButton();
            return;
        }
        // The set is copied before it is cleared below. Otherwise nothing would be left to
        // reselect.
        java.util.List<FileItem> prev = new java.util.ArrayList<>(state.isolationSet());
        state.setIsolate(false);
        state.isolationSet().clear();
        applyGridFilter(state);
        // Keep the formerly isolated items selected.
        state.selected().clear();
        state.selected().addAll(prev);
        updateIsolateButton();
    }

    private void updateIsolateButton() {
        if (isolateSelectedBtn == null) return;
        PaneState s = activePaneState();
        boolean isolated = s.isIsolate();
        // When isolated, the count is the isolated set; otherwise it is the current selection.
        int count = isolated ? s.isolationSet().size() : s.selected().size();
        isolateSelectedBtn.setText(Messages.t(
                isolated ? "filter.isolate_on" : "filter.isolate", count));
        if (isolateSelectedBtn.isSelected() != isolated) {
            isolateSelectedBtn.setSelected(isolated);
        }
        // When isolation is off, the button only has something to do when at
        // least one item is selected. When isolation is on, the button turns
        // OFF the filter, so it's always clickable — even if the selection
        // happens to be empty.
        isolateSelectedBtn.setDisable(!isolated && count == 0);
    }

    /**
     * Clears the Face Match session: drops the scores and hides the status bar.
     * Isolation in the active pane is cleared too.
     */
    private void clearFaceMatch() {
        // The bar is hidden before isolation is cleared, and scores are nulled first so the slider
        // listener stops re-applying.
        faceMatchScores = null;
        if (faceMatchBar != null) {
            faceMatchBar.setVisible(false);
            faceMatchBar.setManaged(false);
        }
        clearIsolation(activePaneState());
    }

    // ── AI Auto Stack ────────────────────────────────────────────────────────

    /**
     * Generic AI auto-stack runner. Collects candidates, computes a per-item
     * CLIP embedding (cached), runs the supplied scorer, then renders the result
     * dialog.
     *
     * @param titleKey      bundle key for the dialog title
     * @param hintKey       bundle key for the slider hint
     * @param defaultLoose  slider setting forwarded to the results dialog
     * @param defaultMin    slider setting forwarded to the results dialog
     * @param defaultMax    slider setting forwarded to the results dialog
     * @param defaultStrict slider setting forwarded to the results dialog
     * @param defaultDflt   slider setting forwarded to the results dialog
     * @param scorer        pair-scoring strategy
     * @param requireCaptureTime    when true, candidates without an EXIF
     *                              DateTimeOriginal / file-date fallback are
     *                              excluded
     */
    private void runAiAutoStack(PaneState s, String titleKey, String hintKey,
                                int defaultLoose, int defaultMin, int defaultMax,
                                int defaultStrict, int defaultDflt,
                                PairScorer scorer,
                                boolean requireCaptureTime) {
        if (s == null) return;
        List<FileItem> items = collectAutoStackCandidates(s);
        // At least two items are needed to form a pair. Find Person, by contrast, runs with one.
        if (items.size() < 2) {
            showNoCandidatesAlert(titleKey);
            return;
        }
        final Stage prog = makeAutoStackProgress(titleKey, items.size());
        final ProgressBar bar = (ProgressBar) ((VBox) prog.getScene().getRoot()).getChildren().get(1);
        final Label status = (Label) ((VBox) prog.getScene().getRoot()).getChildren().get(0);
        executor.submit(() -> {
            // Insertion order keeps survivors in pane order.
            java.util.Map<FileItem, float[]> embeddings = new java.util.LinkedHashMap<>();
            java.util.Map<FileItem, Long> captures = new java.util.HashMap<>();
            int done = 0;
            for (FileItem item : items) {
                float[] vec = EmbeddingCache.get(item);
                // Only CLIP vectors are cached. A cache hit skips decoding entirely.
                if (vec == null) {
                    try {
                        java.awt.image.BufferedImage img = decodeForAutoStack(item);
                        if (img != null) {
                            vec = CLIPService.encodeImage(img);
                            // Failed encodes are not cached, so they are retried on the next run.
                            if (vec != null) EmbeddingCache.put(item, vec);
                        }
                    } catch (Throwable t) {
                        log.warn("[autostack-ai] {}: {}", item.getName(), t.getMessage());
                    }
                }
                if (vec != null) embeddings.put(item, vec);
                // captureTimeMillis falls back to file mtime, so only items whose file has
                // vanished drop out here.
                if (requireCaptureTime) {
                    Long ms = captureTimeMillis(item.getLocalFile());
                    if (ms != null) captures.put(item, ms);
                }
                // Final copy for the lambda, because done keeps changing.
                int d = ++done;
                Platform.runLater(() -> {
                    bar.setProgress((double) d / items.size());
                    status.setText(Messages.t("tools.autostack_phash_progress", d, items.size()));
                });
            }
            // After decode, reduce to the surviving set the scorer will pair.
            List<FileItem> survivors = requireCaptureTime
                    ? embeddings.keySet().stream().filter(captures::containsKey).toList()
                    : new ArrayList<>(embeddings.keySet());
            // Decode failures can leave fewer than two survivors even though the candidate check
            // passed.
            if (survivors.size() < 2) {
                Platform.runLater(() -> { prog.close(); showNoCandidatesAlert(titleKey); });
                return;
            }
            PairScoreResult scored = scorer.score(embeddings, survivors, captures);
            // One bucket per distance 0..maxDistance; maxDistance 100 gives 101 buckets.
            int[] hist = new int[scored.maxDistance() + 1];
            for (long w : scored.pairs()) {
                // Only the low 16 bits hold the distance (0..65535). Values outside the histogram
                // are dropped, not counted.
                int dist = (int) (w & 0xFFFFL);
                if (dist >= 0 && dist < hist.length) hist[dist]++;
            }
            Platform.runLater(() -> {
                prog.close();
                showAutoStackResultsDialog(Messages.t(titleKey),
                        Messages.t(hintKey), survivors,
                        scored.pairs(), hist,
                        defaultLoose, defaultMin, defaultMax, defaultStrict, defaultDflt,
                        RatingsStore.get());
            });
        });
    }

    /** Common pre-flight: AI flag + CLIP model availability. */
    private boolean checkClipReady(String titleKey) {
        if (!AppPreferences.isAIEnabled()) {
            javafx.scene.control.Alert a = ownedAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                    Messages.t("ai.disabled"), javafx.scene.control.ButtonType.OK);
            a.setTitle(Messages.t(titleKey));
            a.setHeaderText(null);
            a.showAndWait();
            return false;
        }
        if (!CLIPService.isAvailable()) {
            javafx.scene.control.Alert a = ownedAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                    Messages.t("ai.clip.no_models", AIService.MODELS_DIR.getAbsolutePath()),
                    javafx.scene.control.ButtonType.OK);
            a.setTitle(Messages.t(titleKey));
            a.setHeaderText(null);
            a.showAndWait();
            return false;
        }
        return true;
    }

    /** Unstacked image and video items of the pane that have a local file and a stable key. */
    private List<FileItem> collectAutoStackCandidates(PaneState s) {
        RatingsStore rs = RatingsStore.get();
        List<FileItem> out = new ArrayList<>();
        for (FileItem item : s.items()) {
            // Skips folders, parent-navigation rows, headers, and anything that is neither image
            // nor video.
            if (item == null || item.isDirectory() || item.isParentNav()
                    || item.isHeader() || (!item.isImage() && !item.isVideo())) continue;
            File f = item.getLocalFile();
            if (f == null || !f.isFile()) continue;
            String k = StableKey.of(item);
            // Without a stable key the stack lookup below is impossible, so such items are
            // skipped.
            if (k == null || k.isEmpty()) continue;
            // Items already in a stack are never offered again.
            if (rs.getStackId(k) != null) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * Decodes an item into a {@link java.awt.image.BufferedImage} for the
     * embedding and face detectors. Image items use {@link ImageIO#read};
     * video items use the thumbnail from
     * {@link com.sytera.cullstack.service.ImageService#createVideoThumbnail}.
     * Returns null when nothing can be decoded.
     */
    private static java.awt.image.BufferedImage decodeForAutoStack(FileItem item) {
        File f = item.getLocalFile();
        if (f == null || !f.isFile()) return null;
        if (item.isVideo()) {
            // Videos are represented by a single thumbnail frame.
            javafx.scene.image.Image fx = com.sytera.cullstack.service.ImageService.createVideoThumbnail(f);
            if (fx == null || fx.isError()) return null;
            // The FX image is converted to AWT because the detectors and encoders take
            // BufferedImage.
            return javafx.embed.swing.SwingFXUtils.fromFXImage(fx, null);
        }
        try {
            return ImageIO.read(f);
        } catch (Throwable t) {
            return null;
        }
    }

    private void showNoCandidatesAlert(String titleKey) {
        javafx.scene.control.Alert a = ownedAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                Messages.t("tools.autostack_none"),
                javafx.scene.control.ButtonType.OK);
        a.setTitle(Messages.t(titleKey));
        a.setHeaderText(null);
        a.showAndWait();
    }

    private Stage makeAutoStackProgress(String titleKey, int total) {
        final Stage prog = new Stage();
        prog.initOwner(primaryStage);
        // Application-modal blocks other windows while the worker runs. show() returns at once, so
        // the caller can go on to submit the job.
        prog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        prog.setTitle(Messages.t(titleKey));
        final ProgressBar bar = new ProgressBar(0);
        bar.setPrefWidth(360);
        final Label status = new Label(Messages.t("tools.autostack_phash_progress", 0, total));
        status.setStyle("-fx-text-fill: #ddd;");
        // Callers read children 0 (status) and 1 (bar) by index, so this order must not change.
        VBox box = new VBox(8, status, bar);
        box.setPadding(new Insets(16));
        box.setStyle("-fx-background-color: #2b2b2b;");
        prog.setScene(new Scene(box));
        prog.show();
        return prog;
    }

    /**
     * Cosine distance {@code 1 - (a · b)} between two embeddings, scaled by
     * 100, rounded and clamped to {@code 0..100}. Returns {@code 100} when
     * either vector is missing or the dimensions don't match.
     */
    private static int cosineToDistance(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 100;
        float dot = 0f;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        // Example: dot 0.88 gives d 0.12 and returns 12.
        float d = 1f - dot;
        int scaled = Math.round(d * 100f);
        // Float rounding can push dot slightly above 1, which gives a negative distance. Dot below
        // 0 gives more than 100. Both are clamped.
        if (scaled < 0) return 0;
        if (scaled > 100) return 100;
        return scaled;
    }

    /**
     * Resolves the photo capture timestamp from EXIF DateTimeOriginal, with a
     * fallback to the file's last-modified time. Returns {@code null} only
     * when the file is missing.
     */
    private static Long captureTimeMillis(File f) {
        if (f == null || !f.isFile()) return null;
        try {
            com.drew.metadata.Metadata md = com.drew.imaging.ImageMetadataReader.readMetadata(f);
            com.drew.metadata.exif.ExifSubIFDDirectory sub =
                    md.getFirstDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class);
            if (sub != null) {
                java.util.Date d = sub.getDateOriginal();
                if (d != null) return d.getTime();
            }
        } catch (Throwable ignored) { /* no EXIF — fall through to file mtime */ }
        // File.lastModified returns 0 when the time cannot be read, so the result is never null
        // past this point.
        return f.lastModified();
    }

    /**
     * Aligned crop + face embedding for one detected face. Aligns on the
     * face's landmarks via {@link com.sytera.cullstack.service.FaceAligner};
     * falls back to a padded bounding-box crop when alignment yields nothing.
     */
    private static float[] embedAlignedFace(java.awt.image.BufferedImage full,
                                            com.sytera.cullstack.service.FaceDetector.Face face) {
        if (full == null || face == null) return null;
        java.awt.image.BufferedImage aligned =
                com.sytera.cullstack.service.FaceAligner.align(full, face.landmarks());
        if (aligned == null) {
            // Example at 0.20: a 100x80 face gets 20/16 px padding, giving a 140x112 crop before
            // clamping to the image.
            aligned = cropFaceWithPadding(full, face, 0.20f);
        }
        if (aligned == null) return null;
        return com.sytera.cullstack.service.FaceEmbedder.encodeFace(aligned);
    }

    /**
     * Crops {@code face} from {@code full}, expanded by {@code paddingFrac} on each side, clamped to bounds.
     * Returns null when the crop is smaller than 32 px on either side.
     */
    private static java.awt.image.BufferedImage cropFaceWithPadding(
            java.awt.image.BufferedImage full,
            com.sytera.cullstack.service.FaceDetector.Face face,
            float paddingFrac) {
        if (full == null || face == null) return null;
        int padX = Math.round(face.w() * paddingFrac);
        int padY = Math.round(face.h() * paddingFrac);
        int x = Math.max(0, face.x() - padX);
        int y = Math.max(0, face.y() - padY);
        // Width and height are capped so the crop never runs past the right or bottom edge.
        int w = Math.min(full.getWidth() - x, face.w() + 2 * padX);
        int h = Math.min(full.getHeight() - y, face.h() + 2 * padY);
        // Crops under 32 px on either side are rejected, so the embedder never gets a tiny crop.
        if (w < 32 || h < 32) return null;
        return full.getSubimage(x, y, w, h);
    }

    // ── AutoStack results dialog ─────────────────────────────────────────────

    /**
     * Shows the results dialog with the default similarity title, hint and
     * slider settings.
     */
    private void showAutoStackResultsDialog(List<FileItem> items, long[] pairs,
                                            int[] hist, RatingsStore store) {
        showAutoStackResultsDialog(Messages.t("tools.autostack_similarity"),
                Messages.t("tools.autostack_threshold_hint"),
                items, pairs, hist, 12, 30, 2, 8, 14, store);
    }
}
