package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AIService;
import com.sytera.cullstack.service.BestFrame;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CaptureDates;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.FaceAligner;
import com.sytera.cullstack.service.FaceDetector;
import com.sytera.cullstack.service.FaceEmbedder;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SceneMatcher;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.BackgroundActivity;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.RelinkBanner;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);
    // Shared background worker pool for both panes.
    final ExecutorService executor = Crash.cachedPool("fm-worker");

    Stage primaryStage;

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    private final RelinkBanner relinkBanner1 = new RelinkBanner();
    private final RelinkBanner relinkBanner2 = new RelinkBanner();
    final GridFilter filter = new GridFilter(this);

    @FunctionalInterface private interface PairScorer {
        PairScoreResult score(Map<FileItem, float[]> embeddings, List<FileItem> eligible,
                              Map<FileItem, Long> captureTimes);
    }

    private record PairScoreResult(long[] pairs, int maxDistance) {}

    // Minimum SceneMatcher.burstScore for two photos to be grouped as one burst;
    // overridable with -Dcullstack.group.burstBlocks.
    static int groupBurstBlocks = Integer.getInteger("cullstack.group.burstBlocks", 12);

    private void runAiAutoStack(PaneState pane, String menuKey, String hintKey,
                                int defThresh, int maxThresh,
                                int bandDup, int bandSame, int bandRelated,
                                PairScorer scorer, boolean requireCaptureTime) {
        if (pane == null) return;
        List<FileItem> candidates = collectAutoStackCandidates(pane);
        if (candidates.size() < 2) {
            showNoCandidatesAlert(menuKey);
            return;
        }

        ScanProgress progress = new ScanProgress(menuKey,
                Messages.t("tools.autostack_phash_progress", 0, candidates.size()));
        executor.submit(() -> {
            Map<FileItem, float[]> embByItem = new java.util.LinkedHashMap<>();
            Map<FileItem, Long> dimsByItem = new java.util.HashMap<>();

            int done = 0;
            for (FileItem item : candidates) {
                if (progress.isCancelled()) return;
                // Only successful embeddings are cached, so items that failed are retried on the
                // next run.
                float[] emb = EmbeddingCache.get(item);
                if (emb == null) {
                    try {
                        BufferedImage img = decodeForAutoStack(item);
                        if (img != null) {
                            emb = CLIPService.encodeImage(img);
                            if (emb != null) EmbeddingCache.put(item, emb);
                        }
                    } catch (Throwable t) {
                        log.warn("[autostack-ai] " + item.getName() + ": " + t.getMessage());
                    }
                }
                if (emb != null) embByItem.put(item, emb);
                // Capture times are gathered only when the scorer needs them. Otherwise an empty
                // map is passed to it.
                if (requireCaptureTime) {
                    Long captureTime = captureTimeMillis(item.getLocalFile());
                    if (captureTime != null) dimsByItem.put(item, captureTime);
                }
                done++;
                final int doneNow = done;
                Platform.runLater(() -> progress.update(doneNow, candidates.size(),
                        Messages.t("tools.autostack_phash_progress", doneNow, candidates.size())));
            }
            if (progress.isCancelled()) return;

            // The pair indices refer to this list. Its order follows the candidate order, because
            // embByItem is a LinkedHashMap.
            List<FileItem> eligible = requireCaptureTime
                    ? embByItem.keySet().stream().filter(dimsByItem::containsKey).toList()
                    : new java.util.ArrayList<>(embByItem.keySet());
            // Items without an embedding or, when required, a capture time are dropped first.
            // Fewer than two remaining leaves nothing to pair.
            if (eligible.size() < 2) {
                Platform.runLater(() -> { progress.close(); showNoCandidatesAlert(menuKey); });
                return;
            }

            PairScoreResult scored = scorer.score(embByItem, eligible, dimsByItem);
            // Distances above maxDistance would not fit the histogram, so maxDistance must be the
            // largest distance the scorer can emit.
            int[] histogram = new int[scored.maxDistance() + 1];
            long[] pairs = scored.pairs();
            for (long pair : pairs) {
                // Each pair packs three fields into one long: the first index from bit 40 up, the
                // second index in bits 16 to 39, and the distance in the low 16 bits. For example,
                // items 3 and 7 at distance 12 are stored as (3L << 40) | (7L << 16) | 12.
                int d = (int) (pair & 0xFFFF);
                if (d >= 0 && d < histogram.length) histogram[d]++;
            }

            Platform.runLater(() -> {
                // A cancel that arrives during scoring discards the results instead of opening the
                // dialog.
                if (progress.isCancelled()) return;
                progress.close();
                showAutoStackResultsDialog(Messages.t(menuKey), Messages.t(hintKey),
                        eligible, scored.pairs(), histogram, defThresh, maxThresh,
                        bandDup, bandSame, bandRelated, RatingsStore.get());
            });
        });
    }

    private boolean checkClipReady(String menuKey) {
        // The AI-disabled check comes first, so the missing-models message appears only when AI is
        // on.
        if (!AppPreferences.isAIEnabled()) {
            Alert alert = Dialogs.ownedAlert(Alert.AlertType.INFORMATION, Messages.t("ai.disabled"), ButtonType.OK);
            alert.setTitle(Messages.t(menuKey));
            alert.setHeaderText(null);
            alert.showAndWait();
            return false;
        }
        if (!CLIPService.isAvailable()) {
            Alert alert = Dialogs.ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.clip.no_models", AIService.MODELS_DIR.getAbsolutePath()), ButtonType.OK);
            alert.setTitle(Messages.t(menuKey));
            alert.setHeaderText(null);
            alert.showAndWait();
            return false;
        }
        return true;
    }

    /** Files eligible for stacking: local image/video files not yet in any stack. */
    private List<FileItem> collectAutoStackCandidates(PaneState pane) {
        List<FileItem> out = new java.util.ArrayList<>();
        for (FileItem fi : pane.items()) {
            if (fi == null || fi.isDirectory() || fi.isParentNav() || fi.isHeader()) continue;
            if (!fi.isImage() && !fi.isVideo()) continue;
            File f = fi.getLocalFile();
            if (f == null || !f.isFile()) continue;
            String key = StableKey.of(fi);
            // Items without a stable key cannot be stacked.
            if (key == null || key.isEmpty()) continue;
            // Items already in a stack are skipped.
            if (pane.stacks().stackId(key) != null) continue;
            out.add(fi);
        }
        return out;
    }

    /**
     * Decode an image, or a video's thumbnail, for auto-stack embedding.
     * Returns null when the file is missing or cannot be decoded.
     */
    private static BufferedImage decodeForAutoStack(FileItem fi) {
        File src = fi.getLocalFile();
        if (src == null || !src.isFile()) return null;
        // A failure from the video thumbnail is not caught here. The caller catches it.
        if (fi.isVideo()) {
            // ImageService.createVideoThumbnail returns a JavaFX Image; convert.
            javafx.scene.image.Image fxImg = ImageService.createVideoThumbnail(src);
            if (fxImg == null || fxImg.isError()) return null;
            return javafx.embed.swing.SwingFXUtils.fromFXImage(fxImg, null);
        }
        try {
            return ImageService.readBufferedImage(src);
        } catch (Throwable t) {
            return null;
        }
    }

    private void showNoCandidatesAlert(String menuKey) {
        Alert alert = Dialogs.ownedAlert(Alert.AlertType.INFORMATION,
                Messages.t("tools.autostack_none"), ButtonType.OK);
        alert.setTitle(Messages.t(menuKey));
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private static int imageDistance(float[] left, float[] right) {
        if (left == null || right == null || left.length != right.length) {
            // Missing or mismatched embeddings count as the maximum distance, so they never fall
            // under a threshold.
            return 100;
        }
        // 1 - similarity, scaled and clamped to a 0..100 distance.
        float cosine = CLIPService.imageSimilarity(left, right);
        return Math.max(0, Math.min(100, Math.round((1f - cosine) * 100f)));
    }

    /**
     * The dot product equals the cosine only when both vectors are unit length. A dot of 0.9 gives
     * 10, and -0.2 gives 120, which is clamped to 100.
     */
    private static int cosineToDistance(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 100;
        float dot = 0f;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        int d = Math.round((1f - dot) * 100f);
        if (d < 0) return 0;
        if (d > 100) return 100;
        return d;
    }

    private static Long captureTimeMillis(File file) {
        if (file == null || !file.isFile()) return null;
        return CaptureDates.millis(FileItem.ofLocal(file), file.lastModified());
    }

    /**
     * Align-then-embed a detected face. Returns null when neither alignment
     * nor a padded crop yields a usable face image, or when embedding fails.
     */
    private static float[] embedAlignedFace(BufferedImage src, FaceDetector.Face face) {
        if (src == null || face == null) return null;
        BufferedImage aligned = FaceAligner.align(src, face.landmarks());
        if (aligned == null) {
            // Alignment failed: fall back to the bounding box padded by 20% on each side.
            aligned = cropFaceWithPadding(src, face, 0.20f);
        }
        if (aligned == null) return null;
        return FaceEmbedder.encodeFace(aligned);
    }

    private static BufferedImage cropFaceWithPadding(BufferedImage src, FaceDetector.Face face,
                                                     float padFraction) {
        if (src == null || face == null) return null;
        // Example: a 100x80 face at (10, 20) with 0.20 padding gives px=20 and py=16. x clamps to
        // 0, y becomes 4, and the crop is up to 140x112. The crop is not re-centred after clamping
        // at an edge.
        int px = Math.round(face.w() * padFraction);
        int py = Math.round(face.h() * padFraction);
        int x = Math.max(0, face.x() - px);
        int y = Math.max(0, face.y() - py);
        int w = Math.min(src.getWidth() - x, face.w() + 2 * px);
        int h = Math.min(src.getHeight() - y, face.h() + 2 * py);
        // This also rejects faces that lie mostly outside the image, where w or h can be small or
        // negative.
        if (w < 32 || h < 32) return null;
        // getSubimage shares pixel data with src rather than copying it.
        return src.getSubimage(x, y, w, h);
    }

    private void showAutoStackResultsDialog(List<FileItem> items, long[] pairs,
                                             int[] histogram, RatingsStore store) {
        // The defaults are threshold 12, maximum 30, and colour bands 2, 8 and 14.
        showAutoStackResultsDialog(Messages.t("tools.autostack_similarity"),
                Messages.t("tools.autostack_threshold_hint"), items, pairs, histogram,
                12, 30, 2, 8, 14, store);
    }

    private void showAutoStackResultsDialog(String title, String hintText,
                                             List<FileItem> items, long[] pairs,
                                             int[] histogram,
                                             int defThresh, int maxThresh,
                                             int bandDup, int bandSame, int bandRelated,
                                             RatingsStore store) {
        Stage dlg = new Stage();
        dlg.initOwner(primaryStage);
        dlg.initModality(Modality.APPLICATION_MODAL);
        dlg.setTitle(title);

        // Histogram: one bar per bucket. Bucket 0 = identical; higher = less similar.
        Label headerLbl = new Label(
                Messages.t("tools.autostack_results_header", items.size()));
        headerLbl.setStyle("-fx-font-weight: bold;");

        VBox hist = new VBox(2);
        int maxCount = 0;
        for (int c : histogram) if (c > maxCount) maxCount = c;
        for (int d = 0; d < histogram.length; d++) {
            if (histogram[d] == 0) continue;
            // Bars are scaled so the fullest bucket gets 40 blocks. A bucket holding 20 of a
            // maximum of 80 gets 10 blocks. Very small counts can round to an empty bar but keep
            // their label.
            String bar = "\u2588".repeat(
                    maxCount > 0 ? Math.min(40, (int) Math.round(40.0 * histogram[d] / maxCount)) : 0);
            String label = String.format("d=%-3d  %s  %d pair%s",
                    d, bar, histogram[d],
                    histogram[d] == 1 ? "" : "s");
            Label l = new Label(label);
            // The colour steps from brightest to dimmest as the distance passes bandDup, bandSame
            // and bandRelated.
            String colour = d <= bandDup ? "#fff" : d <= bandSame ? "#ddd"
                    : d <= bandRelated ? "#bbb" : "#888";
            l.setStyle("-fx-font-family: monospace; -fx-font-size: 0.85em; -fx-text-fill: "
                    + colour + ";");
            hist.getChildren().add(l);
        }
        if (hist.getChildren().isEmpty()) {
            Label none = new Label(Messages.t("tools.autostack_no_pairs"));
            none.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-style: italic;");
            hist.getChildren().add(none);
        }

        ScrollPane sp = new ScrollPane(hist);
        sp.setFitToWidth(true);
        sp.setPrefViewportHeight(220);
        sp.setStyle("-fx-background-color: transparent;");

        // Threshold picker + live cluster preview.
        Spinner<Integer> thrSpin = new Spinner<>(1, maxThresh, defThresh);
        thrSpin.setEditable(true);
        thrSpin.setPrefWidth(80);

        Label hint = new Label(hintText);
        hint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        hint.setWrapText(true);
        hint.setMaxWidth(420);

        Label preview = new Label();
        preview.setStyle("-fx-font-weight: bold;");

        // The clusters are rebuilt from scratch on every threshold change because lowering the
        // threshold must be able to split groups. Items chain through shared neighbours, so A and
        // C can share a group through B even when A and C are far apart.
        Runnable refresh = () -> {
            // When the spinner has no value, the default threshold is used.
            int thr = thrSpin.getValue() == null ? defThresh : thrSpin.getValue();
            // Build clusters via union-find over items.
            int n = items.size();
            int[] parent = new int[n];
            for (int i = 0; i < n; i++) parent[i] = i;
            for (long p : pairs) {
                int d = (int) (p & 0xFFFF);
                if (d > thr) continue;
                // Both indices are positions in the items list (the eligible list). Each must be
                // below items.size(), or parent[] is indexed out of range.
                int a = (int) (p >>> 40);
                int b = (int) ((p >>> 16) & 0xFFFFFF);
                // There is no path compression or rank, so each root walk costs the depth of the
                // tree. That is cheap for the pair counts a single pane produces.
                int ra = a; while (parent[ra] != ra) ra = parent[ra];
                int rb = b; while (parent[rb] != rb) rb = parent[rb];
                // b's root is hung under a's root.
                if (ra != rb) parent[rb] = ra;
            }
            Map<Integer, Integer> sizes = new HashMap<>();
            for (int i = 0; i < n; i++) {
                int root = i; while (parent[root] != root) root = parent[root];
                sizes.merge(root, 1, Integer::sum);
            }
            int groups = 0, grouped = 0;
            for (int s : sizes.values()) {
                // Singletons are not groups. An item counts as grouped only inside a cluster of
                // two or more.
                if (s >= 2) { groups++; grouped += s; }
            }
            preview.setText(Messages.t("tools.autostack_preview",
                    groups, grouped, items.size()));
        };
        thrSpin.valueProperty().addListener((obs, o, nv) ->
                _lambda$showAutoStackResultsDialog$1(refresh, obs, o, nv));
        // This fills the preview once before the first threshold change.
        refresh.run();

        VBox content = new VBox(10,
                headerLbl,
                new Label(Messages.t("tools.autostack_results_hist_label")),
                sp,
                new Separator(),
                new HBox(8, new Label(Messages.t("tools.autostack_threshold")), thrSpin),
                hint,
                new Separator(),
                preview);
        content.setPadding(new Insets(16));

        Button apply = new Button(Messages.t("common.apply"));
        apply.setDefaultButton(true);
        Button cancel = new Button(Messages.t("common.cancel"));
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> _lambda$showAutoStackResultsDialog$2(dlg, e));
        apply.setOnAction(e -> _lambda$showAutoStackResultsDialog$3(thrSpin, defThresh, items, pairs, store, dlg, e));
        HBox btns = new HBox(8, cancel, apply);
        btns.setAlignment(Pos.CENTER_RIGHT);
        btns.setPadding(new Insets(0, 16, 14, 16));

        VBox root = new VBox(8, content, btns);
        root.setPrefWidth(540);
        Scene scene = new Scene(root);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> _lambda$showAutoStackResultsDialog$5(dlg, e));
        dlg.setScene(scene);
        ThemeUtil.apply(scene);
        dlg.showAndWait();
    }

    /**
     * Picks the best frame of each new stack in the background and reports
     * the stamped/evaluated counts in the status bar.
     */
    private void putBestFramesOnTop(Map<String, List<FileItem>> newStacks, RatingsStore store) {
        putBestFramesOnTop(newStacks, store, new java.util.concurrent.atomic.AtomicBoolean(),
                (stamped, evaluated) -> showStatusMessage(Messages.t("autostack.best_frame_done",
                        stamped, evaluated)));
    }

    private void putBestFramesOnTop(Map<String, List<FileItem>> newStacks, RatingsStore store,
                                    java.util.concurrent.atomic.AtomicBoolean userCancelled,
                                    java.util.function.BiConsumer<Integer, Integer> onDone) {
        // No background activity is started when there are no stacks.
        if (newStacks.isEmpty()) return;
        BackgroundActivity activity = beginActivity(Messages.t(
                com.sytera.cullstack.service.EyeCheck.available()
                        ? "autostack.best_frame_ai" : "autostack.best_frame"));
        activity.setOnCancel(() -> userCancelled.set(true));
        executor.submit(() -> {
            int stamped = 0;
            int evaluated = 0;
            try {
                for (var e : newStacks.entrySet()) {
                    if (userCancelled.get()) break;
                    List<FileItem> members = e.getValue();
                    BestFrame.Pick pick = BestFrame.pick(members, userCancelled::get);
                    // This stack is left without a pick or a reason once stop is seen. Stacks
                    // already stamped keep their picks.
                    if (userCancelled.get()) break;   // stop abandons THIS stack untouched
                    // Stacks without recorded members are counted but get no pick.
                    if (store.getStackMemberKeys(e.getKey()).isEmpty()) {
                        evaluated++;
                        continue;
                    }
                    // Index 0 means the first frame is already best, so no pick is stored.
                    if (pick.index() > 0) {
                        store.setStackPick(e.getKey(), StableKey.of(members.get(pick.index())));
                        stamped++;
                    }
                    // The reason is recorded even when the first frame stays on top.
                    store.setStackPickReason(e.getKey(), pick.reason().name());
                    evaluated++;
                    // Stacks skipped above raise evaluated without updating progress, so the bar
                    // can jump.
                    activity.update((double) evaluated / newStacks.size(),
                            Messages.t("activities.cache_build_progress", evaluated, newStacks.size()));
                }
            } catch (Throwable err) {
                log.warn("[autostack] best frame: " + err.getMessage());
            } finally {
                // The activity ends even when picking throws.
                activity.finish();
            }
            final int stampedFinal = stamped;
            final int evaluatedFinal = evaluated;
            // onDone runs on the FX thread even after a cancel or an error, with the partial
            // counts.
            Platform.runLater(() -> {
                // Re-apply the grid filter so both panes reflect the new picks.
                for (PaneState pane : new PaneState[]{pane1, pane2}) {
                    if (pane != null) filter.applyGridFilter(pane);
                }
                onDone.accept(stampedFinal, evaluatedFinal);
            });
        });
    }

    RelinkBanner bannerFor(PaneState pane) {
        // Any pane other than pane 2, including null, gets the first banner.
        return pane != null && pane.id == 2 ? relinkBanner2 : relinkBanner1;
    }

    void groupSimilarShots(PaneState pane) { groupSimilarShots(pane, false); }

    /** Predicate over item indices: true when two items look like frames of one burst
     *  (SceneMatcher.burstScore at least groupBurstBlocks). Each item's small grey copy
     *  is decoded once and cached; items that cannot be decoded never match. */
    private static java.util.function.BiPredicate<Integer, Integer> burstLook(
            List<FileItem> initial) {
        // computeIfAbsent decodes each index at most once. Indices refer to the initial list.
        java.util.concurrent.ConcurrentHashMap<Integer, BufferedImage> cache =
                new java.util.concurrent.ConcurrentHashMap<>();
        java.util.function.IntFunction<BufferedImage> img = idx ->
            cache.computeIfAbsent(idx, i -> {
                FileItem f = initial.get(i);
                File loc = f.isLocal() ? f.getLocalFile() : null;
                BufferedImage bi = loc != null
                        ? ImageService.decodeThumbnailBuffered(loc)
                        : ImageService.analysisImage(f, 176, false);
                // A 1x1 placeholder is cached so that a failed decode is not retried. The width
                // check below then rules it out.
                if (bi == null) return new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
                // Compare small grey copies.
                return shrinkGrey(bi, 176);
            });
        return (a, b) -> {
            BufferedImage ia = img.apply(a), ib = img.apply(b);
            // Images narrower than 16 pixels after shrinking are also never matched.
            if (ia.getWidth() < 16 || ib.getWidth() < 16) return false; // thumb gone → leave
            return SceneMatcher.burstScore(ia, ib) >= groupBurstBlocks;
        };
    }

    /** Grey copy scaled down (never up) so that its longer side is at most maxSide. */
    private static BufferedImage shrinkGrey(BufferedImage src, int maxSide) {
        int w = src.getWidth(), h = src.getHeight();
        // Example: a 4000x3000 image with maxSide 176 gives scale 0.044, which yields 176x132.
        // Images already smaller keep their size.
        double scale = Math.min(1.0, (double) maxSide / Math.max(w, h));
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }

    // Counts shots rather than rows: items in the same folder whose names match
    // once the extension is dropped (case-insensitive) count as one shot.
    static int distinctShots(List<FileItem> photos) {
        java.util.Set<String> shots = new java.util.HashSet<>();
        for (FileItem fi : photos) {
            String nm = fi.getName();
            int dot = nm.lastIndexOf('.');
            // dot > 0 keeps a leading-dot name like ".hidden" whole. IMG_1.CR2 and img_1.jpg in
            // the same folder count as one shot.
            String base = (dot > 0 ? nm.substring(0, dot) : nm).toLowerCase(Locale.ROOT);
            String loc = StableKey.of(fi);
            // The folder is the stable key up to its last '/'. The "|" separator keeps the folder
            // and the base name apart.
            String folder = loc.lastIndexOf('/') >= 0 ? loc.substring(0, loc.lastIndexOf('/')) : "";
            shots.add(folder + "|" + base);
        }
        return shots.size();
    }

}
