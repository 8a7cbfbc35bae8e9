package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CacheStore;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.FaceEmbedder;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PerceptualHash;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.ModelPrompt;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    /** Background executor for embedding / phash / auto-stack work. */
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    /** The application's primary stage; owner for file choosers. */
    Stage primaryStage;

    /** Best face-match score per item from the last Find Person run. */
    private Map<FileItem, Float> faceMatchScores;

    private record PairScoreResult(long[] pairs, int maxDistance) {}

    // ─── Similarity auto-stack ───────────────────
    //
    // Computes dHash per image in the active pane, builds pairwise
    // hamming distances plus a distance histogram, and hands them to the
    // results dialog.

    void autoStackBySimilarity(PaneState pane) {
        if (pane == null) return;
        // The gate returns silently, with no dialog.
        if (!FeatureGate.manualAutoStack()) return;
        RatingsStore rs = RatingsStore.get();

        // Candidates: local image files that are not already in a stack.
        int totalImages = 0;
        int skippedAlreadyStacked = 0;
        int skippedNotOnDisk = 0;
        List<FileItem> candidates = new ArrayList<>();
        for (FileItem fi : pane.items()) {
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (!fi.isImage()) continue;
            totalImages++;
            File f = fi.getLocalFile();
            if (f == null || !f.isFile()) { skippedNotOnDisk++; continue; }
            String key = StableKey.of(fi);
            // Items without a stable key are dropped without being counted as stacked or
            // non-local.
            if (key == null || key.isEmpty()) continue;
            if (pane.stacks().stackId(key) != null) { skippedAlreadyStacked++; continue; }
            candidates.add(fi);
        }
        if (candidates.size() < 2) {
            Alert a = Dialogs.ownedAlert(Alert.AlertType.INFORMATION);
            a.setTitle(Messages.t("tools.autostack_similarity"));
            a.setHeaderText(null);
            String msg;
            if (totalImages == 0) {
                msg = Messages.t("tools.autostack_no_images");
            } else if (skippedAlreadyStacked >= totalImages - skippedNotOnDisk) {
                msg = Messages.t("tools.autostack_all_stacked", skippedAlreadyStacked);
            } else {
                msg = Messages.t("tools.autostack_none");
            }
            a.setContentText(msg);
            a.showAndWait();
            return;
        }

        // Images without a stable key are in none of these counts.
        log.debug(String.format(
            "[autostack-sim] %d images in pane · %d candidates · %d already stacked · " +
            "%d non-local",
            totalImages, candidates.size(), skippedAlreadyStacked, skippedNotOnDisk));

        // Compute dHash per image on the executor: cache first, dHash on
        // miss, persist to cache.
        final ScanProgress progress = new ScanProgress("tools.autostack_similarity",
            Messages.t("tools.autostack_phash_progress", 0, candidates.size()));

        executor.submit(() -> {
            CacheStore cs = CacheStore.get();
            // Map each candidate to its dHash; skip ones we can't decode.
            Map<FileItem, Long> hashes = new LinkedHashMap<>();

            // Workers run concurrently, so the counter is atomic. Each task keeps its own
            // incremented value for the progress update it posts.
            final AtomicInteger done = new AtomicInteger(0);
            // One slot per candidate, so the parallel workers each write only their own index.
            // Merging in index order below keeps hashedKeys in candidate order, whatever order the
            // workers finish in.
            final Long[] computedHashes = new Long[candidates.size()];
            forEachParallel(candidates.size(), scanWorkers(candidates), i -> {
                File f = candidates.get(i).getLocalFile();
                Long h = cs.getCachedPerceptualHash(f);
                if (h != null) {
                    computedHashes[i] = h;
                } else {
                    h = PerceptualHash.dHash(f);   // null on decode failure
                    if (h != null) {
                        cs.putPerceptualHash(f, h);
                        computedHashes[i] = h;
                    }
                    // computedHashes[i] stays null for decode failures and
                    // is filtered out below.
                }
                int current = done.incrementAndGet();
                // Progress updates are posted to the FX thread; the workers never touch the dialog
                // directly.
                Platform.runLater(() -> progress.update(current, candidates.size(),
                    Messages.t("tools.autostack_phash_progress", current, candidates.size())));
            }, progress::isCancelled);
            // A cancel during hashing drops the results; the hashes already computed stay in the
            // cache.
            if (progress.isCancelled()) return;
            for (int i = 0; i < computedHashes.length; i++) {
                if (computedHashes[i] != null) {
                    hashes.put(candidates.get(i), computedHashes[i]);
                }
            }

            // Build pairwise diff list (i<j). For each unique pair,
            // hamming distance in [0..64].
            List<FileItem> hashedKeys = new ArrayList<>(hashes.keySet());
            // dHash is 64 bits, so the hamming distance of two hashes is 0..64, which needs 65
            // buckets.
            int[] hist = new int[65];
            // Each pair is packed into one long: i shifted left by 40,
            // j shifted left by 16, diff in bits 15..0.
            long[] pairs = new long[hashedKeys.size() * (hashedKeys.size() - 1) / 2];
            int pi = 0;
            for (int i = 0; i < hashedKeys.size(); i++) {
                long hi = hashes.get(hashedKeys.get(i));
                for (int j = i + 1; j < hashedKeys.size(); j++) {
                    long hj = hashes.get(hashedKeys.get(j));
                    int diff = Long.bitCount(hi ^ hj);
                    if (diff < hist.length) hist[diff]++;
                    // Packs one pair into a long: i in bits 40 and up, j in bits 16..39, the
                    // distance in bits 15..0. Indices refer to hashedKeys, not candidates.
                    // Example: i=3, j=7, diff=12 gives (3<<40)|(7<<16)|12. j must stay below 2^24
                    // and the distance below 2^16, or the fields overlap.
                    pairs[pi++] = ((long) i << 40) | ((long) j << 16) | ((long) diff & 0xFFFFL);
                }
            }
            // Log the distance histogram for diagnostics.
            StringBuilder hb = new StringBuilder("[autostack-sim] hash histogram:");
            for (int d = 0; d < hist.length; d++) {
                if (hist[d] > 0) hb.append(" d=").append(d).append(":").append(hist[d]);
            }
            log.debug(hb.toString());
            log.debug(String.format("[autostack-sim] hashes=%d · pairs=%d",
                hashes.size(), pairs.length));

            Platform.runLater(() -> {
                // The dialog may have been dismissed while the pairs were being built. In that
                // case no results dialog is shown.
                if (progress.isCancelled()) return; // user already dismissed
                progress.close();
                showAutoStackResultsDialog(hashedKeys, pairs, hist, rs);
            });
        });
    }

    // ─── AI auto-stack ──────────────────────────────

    /** Auto-stack by CLIP image similarity. */
    void autoStackBySemantics(PaneState pane) {
        if (!FeatureGate.aiAutoStack()) return;
        if (!checkClipReady("tools.autostack_semantic")) return;
        runAiAutoStack(pane,
            "tools.autostack_semantic",
            "tools.autostack_semantic_hint",
            /* default candidate */ 30, /* max */ 60,
            /* default runGap */ 15, /* min */ 30, /* max */ 45,
            // CLIP distance is already in [0..100].
            (embeddings, items, timestamps) -> {
                int N = items.size();
                long[] pairs = new long[N * (N - 1) / 2];
                int p = 0;
                for (int i = 0; i < N; i++) {
                    float[] vi = embeddings.get(items.get(i));
                    for (int j = i + 1; j < N; j++) {
                        int d = imageDistance(vi, embeddings.get(items.get(j)));
                        pairs[p++] = ((long) i << 40) | ((long) j << 16) | ((long) d & 0xFFFFL);
                    }
                }
                // The semantic score is the raw CLIP distance, 0..100, for every pair.
                return new PairScoreResult(pairs, 100);
            },
            /* keepDuplicates */ false);
    }

    /** Auto-stack bursts (CLIP distance + time gap).
     *
     *  Only pairs taken within 60 s of each other are scored; the score is
     *  max(min(30, seconds apart), min(70, CLIP distance)). */
    void autoStackByBurst(PaneState pane) {
        if (!FeatureGate.aiAutoStack()) return;
        if (!checkClipReady("tools.autostack_burst")) return;
        runAiAutoStack(pane,
            "tools.autostack_burst",
            "tools.autostack_burst_hint",
            /* default candidate */ 25, /* max */ 60,
            /* default runGap */ 10, /* min */ 25, /* max */ 40,
            (embeddings, items, timestamps) -> {
                int threshold = 60;
                int N = items.size();
                List<Long> pairs = new ArrayList<>();
                for (int i = 0; i < N; i++) {
                    Long ti = timestamps.get(items.get(i));
                    // Items with no timestamp take part in no pair, so the pair list is sparse and
                    // its size is not known up front.
                    if (ti == null) continue;
                    float[] vi = embeddings.get(items.get(i));
                    for (int j = i + 1; j < N; j++) {
                        Long tj = timestamps.get(items.get(j));
                        if (tj == null) continue;
                        // Timestamps are in milliseconds. Whole seconds are compared against the
                        // 60 s window, so a gap of 60.9 s still counts as 60.
                        long dt = Math.abs(ti - tj) / 1000L;
                        if (dt <= threshold) {
                            int timePart = (int) Math.min(30L, dt);
                            int clipPart = Math.min(70, imageDistance(vi, embeddings.get(items.get(j))));
                            // The composite lies in 0..70, which matches the maxDistance of 70
                            // below. Example: 12 s apart with CLIP distance 45 gives 45. 50 s
                            // apart with CLIP distance 10 gives 30, because the time part sets a
                            // floor.
                            int composite = Math.max(timePart, clipPart);
                            pairs.add(((long) i << 40) | ((long) j << 16) | ((long) composite & 0xFFFFL));
                        }
                    }
                }
                long[] arr = new long[pairs.size()];
                for (int k = 0; k < arr.length; k++) arr[k] = pairs.get(k);
                // This is 70, not 100, because the composite is capped at 70.
                return new PairScoreResult(arr, 70);
            },
            /* keepDuplicates */ true);
    }

    /** Auto-stack same-face — GATED. */
    void autoStackByFaces(PaneState pane) {
        if (!FeatureGate.aiAutoStack()) return;

        // AI master toggle: show one clear modal instead of failing silently.
        if (!AppPreferences.isAIEnabled()) {
            Alert disabled = Dialogs.ownedAlert(
                Alert.AlertType.INFORMATION,
                Messages.t("ai.disabled"),
                ButtonType.OK);
            disabled.setHeaderText(null);
            disabled.showAndWait();
            return;
        }

        // Hard gate: the face detector model is required — offer the
        // download if missing.
        if (!FaceDetector.isModelAvailable()) {
            ModelPrompt.offer(
                Messages.t("tools.autostack_faces_no_model"));
            return;
        }

        // Prefer the face recognition model when it's on disk.
        boolean useFaceIdentity = FaceEmbedder.isModelAvailable();

        // Without the recognition model, faces are compared via CLIP.
        if (!useFaceIdentity && !checkClipReady("tools.autostack_faces")) return;

        // The pane is checked only after the gates, so the AI-disabled alert and the model prompts
        // can appear even without a pane.
        if (pane == null) return;
        List<FileItem> candidates = collectAutoStackCandidates(pane);
        if (candidates.size() < 2) {
            showNoCandidatesAlert("tools.autostack_faces");
            return;
        }

        final ScanProgress progress = new ScanProgress("tools.autostack_faces",
            Messages.t("tools.autostack_face_progress", 0, candidates.size()));

        executor.submit(() -> {
            // For each image: detect faces, then either
            //   (a) face-identity path (recognition model present) —
            //       align + embed each detected face.
            //   (b) CLIP path — crop each face with padding and encode it.
            // Each image ends up with a list of face vectors.
            Map<FileItem, List<float[]>> facesByItem = new LinkedHashMap<>();
            int processed = 0;
            for (FileItem fi : candidates) {
                // Cancellation is checked once per image, so an image being decoded or embedded
                // still finishes first.
                if (progress.isCancelled()) return;
                try {
                    BufferedImage img = decodeForAutoStack(fi);
                    if (img != null) {
                        List<FaceDetector.Face> faces = FaceDetector.detect(img);
                        List<float[]> itemFaces = new ArrayList<>();
                        for (FaceDetector.Face f : faces) {
                            // The same 0.6 confidence cutoff is used here, in Find Person and in
                            // the reference lookup.
                            if (f.confidence() < 0.6f) continue;  // skip low-confidence detections
                            float[] vec;
                            if (useFaceIdentity) {
                                vec = embedAlignedFace(img, f);
                            } else {
                                BufferedImage crop = cropFaceWithPadding(img, f, 0.5f);
                                vec = crop == null ? null : CLIPService.encodeImage(crop);
                            }
                            if (vec != null) itemFaces.add(vec);
                        }
                        if (!itemFaces.isEmpty()) facesByItem.put(fi, itemFaces);
                    }
                } catch (Throwable t) {
                    log.warn("[autostack-faces] " + fi.getName() + ": " + t.getMessage());
                }
                processed++;
                // Copied to a final local so the posted lambda sees this image's count.
                final int p = processed;
                Platform.runLater(() -> progress.update(p, candidates.size(),
                    Messages.t("tools.autostack_face_progress", p, candidates.size())));
            }
            if (progress.isCancelled()) return;

            List<FileItem> kept = new ArrayList<>(facesByItem.keySet());
            // Fewer than two images with usable faces means there is no pair to score.
            if (kept.size() < 2) {
                Platform.runLater(() -> {
                    progress.close();
                    Alert a = Dialogs.ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("tools.autostack_faces_no_pairs"), ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
                return;
            }

            // Pairwise: photo distance is the smallest distance over all
            // face pairs across the two photos (any face match counts).
            int N = kept.size();
            int[] hist = new int[101];
            long[] pairs = new long[N * (N - 1) / 2];
            int p = 0;
            for (int i = 0; i < N; i++) {
                List<float[]> a = facesByItem.get(kept.get(i));
                for (int j = i + 1; j < N; j++) {
                    List<float[]> b = facesByItem.get(kept.get(j));
                    // Photo distance is the closest match over every face pairing. For example, 2
                    // faces by 3 faces means 6 comparisons, and the smallest wins.
                    int minDist = Integer.MAX_VALUE;
                    for (float[] ea : a) {
                        for (float[] eb : b) {
                            int d = useFaceIdentity
                                ? cosineToDistance(ea, eb)
                                : imageDistance(ea, eb);
                            if (d < minDist) minDist = d;
                        }
                    }
                    // Capped at 100 so the key fits the 101-bucket histogram and the slider range.
                    // Indices refer to kept, which holds only images with at least one usable face
                    // vector.
                    int key = Math.min(100, minDist);
                    if (key < hist.length) hist[key]++;
                    pairs[p++] = ((long) i << 40) | ((long) j << 16) | ((long) key & 0xFFFFL);
                }
            }

            Platform.runLater(() -> {
                if (progress.isCancelled()) return;
                progress.close();
                // Defaults differ per backend.
                int defaultCandidate, defaultRunGap, runGapMin, runGapMax;
                String hint;
                if (useFaceIdentity) {
                    defaultCandidate = 40; defaultRunGap = 25; runGapMin = 40; runGapMax = 55;
                    hint = Messages.t("tools.autostack_faces_hint_identity");
                } else {
                    defaultCandidate = 25; defaultRunGap = 10; runGapMin = 25; runGapMax = 40;
                    hint = Messages.t("tools.autostack_faces_hint");
                }
                // The candidate slider maximum is 80 for both face backends. The other limits come
                // from the branch above.
                showAutoStackResultsDialog(
                    Messages.t("tools.autostack_faces"),
                    hint,
                    kept, pairs, hist,
                    defaultCandidate, 80, defaultRunGap, runGapMin, runGapMax,
                    RatingsStore.get());
            });
        });
    }

    // ── Find Person ──────────────────────────────

    /** Find photos of the same person as a reference face.
     *
     *  Reference = the last selected item when it's a local image,
     *  otherwise a file chosen by the user. Each candidate is scored by
     *  the best cosine between its detected faces and the reference
     *  face; the scores drive the Face Match selection and bar. */
    void findPerson(PaneState pane) {
        if (pane == null) return;
        if (!FeatureGate.aiAutoStack()) return;
        if (!AppPreferences.isAIEnabled()) {
            Alert disabled = Dialogs.ownedAlert(
                Alert.AlertType.INFORMATION,
                Messages.t("ai.disabled"),
                ButtonType.OK);
            disabled.setHeaderText(null);
            disabled.showAndWait();
            return;
        }
        if (!FaceEmbedder.isModelAvailable()) {
            ModelPrompt.offer(Messages.t("facefind.no_model"));
            return;
        }

        // 1. Reference face — prefer the current selection.
        File refFile = null;
        FileItem selected = pane.getLastSelection();
        // The selection is used only when it is a local image. Otherwise the user must pick a
        // file, and cancelling the chooser ends the search.
        if (selected != null && selected.isImage()
                && selected.getLocalFile() != null) {
            refFile = selected.getLocalFile();
        } else {
            FileChooser fc = new FileChooser();
            fc.setTitle(Messages.t("facefind.pick_reference"));
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Images", "*.jpg", "*.jpeg", "*.png",
                "*.webp", "*.bmp", "*.tif", "*.tiff"));
            // The stage owns the chooser, which makes it modal to the main window.
            refFile = fc.showOpenDialog(primaryStage);
        }
        if (refFile == null) return;
        final File refFinal = refFile;

        // 2. Candidates = auto-stack candidates of the pane.
        List<FileItem> candidates = collectAutoStackCandidates(pane);
        if (candidates.isEmpty()) {
            showNoCandidatesAlert("facefind.title");
            return;
        }

        final ScanProgress progress = new ScanProgress("facefind.title",
            Messages.t("facefind.progress", 0, candidates.size()));

        executor.submit(() -> {
            // 3. Reference face embedding (highest-confidence face).
            float[] refEmb = referenceFaceEmbedding(refFinal);
            if (progress.isCancelled()) return;
            if (refEmb == null) {
                Platform.runLater(() -> {
                    if (progress.isCancelled()) return;
                    progress.close();
                    Alert a = Dialogs.ownedAlert(Alert.AlertType.INFORMATION,
                        Messages.t("facefind.no_face_ref"), ButtonType.OK);
                    a.setHeaderText(null);
                    a.showAndWait();
                });
                return;
            }

            // 4. Per candidate: best cosine vs ref across its detected faces.
            Map<FileItem, Float> scores = new IdentityHashMap<>();
            int processed = 0;
            for (FileItem fi : candidates) {
                if (progress.isCancelled()) return;
                // -1 is also faceCosine's "not comparable" result. An item keeps -1 only when no
                // face produced a comparable vector, and such items get no score entry.
                float best = -1f;
                try {
                    BufferedImage img = decodeForAutoStack(fi);
                    if (img != null) {
                        List<FaceDetector.Face> faces = FaceDetector.detect(img);
                        for (FaceDetector.Face f : faces) {
                            if (f.confidence() < 0.6f) continue;
                            float[] v = embedAlignedFace(img, f);
                            if (v == null) continue;
                            float c = faceCosine(refEmb, v);
                            if (c > best) best = c;
                        }
                    }
                } catch (Throwable t) {
                    log.warn("[find-person] " + fi.getName() + ": " + t.getMessage());
                }
                if (best > -1f) scores.put(fi, best);
                processed++;
                final int p = processed;
                Platform.runLater(() -> progress.update(p, candidates.size(),
                    Messages.t("facefind.progress", p, candidates.size())));
            }
            if (progress.isCancelled()) return;

            Platform.runLater(() -> {
                if (progress.isCancelled()) return;
                progress.close();
                // This is assigned on the FX thread, like the selection sync and the bar that read
                // it.
                faceMatchScores = scores;
                syncFaceMatchSelection(pane);
                if (AppPreferences.isIsolateAiResults()) {
                    isolateSelection(pane, faceMatchedItems());
                }
                showFaceMatchBar(pane);
            });
        });
    }

    /** Detect + align + embed the best face on a reference image. Null if
     *  the file can't be decoded or yields no face above confidence. */
    private float[] referenceFaceEmbedding(File file) {
        try {
            BufferedImage img = ImageService.readBufferedImage(file);
            if (img == null) return null;
            FaceDetector.Face best = null;
            for (FaceDetector.Face f : FaceDetector.detect(img)) {
                if (f.confidence() < 0.6f) continue;
                // Keeps the single most confident face above the cutoff. Ties keep the first one
                // detected.
                if (best == null || f.confidence() > best.confidence()) best = f;
            }
            if (best == null) return null;
            return embedAlignedFace(img, best);
        } catch (Throwable t) {
            // Any failure reads as "no usable face", the same as a file with no face.
            return null;
        }
    }

    /** Dot product of two equal-length embeddings; -1 when not comparable. */
    private static float faceCosine(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return -1f;
        float dot = 0f;
        // This is returned as a cosine, which holds only when both embeddings are unit-length.
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return dot;
    }

    /** Find photos similar to the selected image, or to a file chosen by
     *  the user when no image is selected. */
    void findSimilarFromSelection(PaneState pane) {
        if (pane == null) return;
        FileItem source = pane.getLastSelection();
        // The last selection is used only if it is still selected. Otherwise the first selected
        // non-directory image is used.
        if (source == null || !pane.selected().contains(source)) {
            source = pane.selected().stream()
                .filter(fi -> fi != null && !fi.isDirectory() && fi.isImage())
                .findFirst().orElse(null);
        }
        if (source != null && !source.isDirectory() && source.isImage()) {
            findSimilarPhotos(source, pane);
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("similar.pick_file"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
            "Images", "*.jpg", "*.jpeg", "*.png",
            "*.webp", "*.bmp", "*.tif", "*.tiff", "*.heic", "*.heif"));
        File file = fc.showOpenDialog(primaryStage);
        if (file == null) return;
        // A chosen file is wrapped as a local item, so it need not be in the pane.
        findSimilarPhotos(FileItem.ofLocal(file), pane);
    }
}
