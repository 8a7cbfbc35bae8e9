package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CLIPService;
import com.sytera.cullstack.service.CacheStore;
import com.sytera.cullstack.service.EmbeddingCache;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.PerceptualHash;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SceneMatcher;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.Messages;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CullStack main window controller.
 */
public final class MainController implements CellHost {

    static final Logger log = LoggerFactory.getLogger(MainController.class);

    final ExecutorService executor = Crash.cachedPool("fm-worker");
    // Grid filter / isolate controller.
    final GridFilter filter = new GridFilter(this);

    // ── Computed data ──
    /** Result of face-match search: photo → similarity. */
    private Map<FileItem, Float> faceMatchScores = null;
    /** Photos at or above this similarity count as face matches. Starts from the persisted percentage. */
    float faceMatchThreshold = AppPreferences.getFaceMatchThresholdPct() / 100f;

    /**
     * Active "find similar" search: CLIP cosine similarity (seed → photo). Combined with the perceptual
     * difference-hash hamming distance and the same-scene score below: a photo within 10 bits of the
     * seed's hash counts as near-identical even when its cosine is under the threshold.
     */
    private Map<FileItem, Float> similarScores = null;
    /** Hamming distance to the seed dHash, keyed like {@link #similarScores}. */
    private Map<FileItem, Integer> similarDistances = null;
    /** Same-scene shared visual-element scores, keyed by candidate photo. */
    private Map<FileItem, Integer> similarScenes = null;
    /**
     * The candidate set {@link #similarScores} was computed over — the seed pane's photos at the
     * moment the search started. When null, {@code similarScores.keySet()} is used instead.
     */
    private List<FileItem> similarCandidates = null;
    /** The active search's seed (the photo "find similar" was run on). */
    private FileItem similarSeed = null;
    /** Whether {@link #similarSeed} was a member of the pane when the search ran — i.e. whether the
     *  selection includes it. */
    private boolean similarSeedInPane = false;
    /** Match threshold of the "find similar" bar slider — photos at/above it match (default 0.92). */
    float similarThreshold = 0.92f;

    /** Toolbar toggle that isolates the selection; kept in sync by {@link #updateIsolateButton}. */
    ToggleButton isolateSelectedBtn;
    // ── "Find similar" match bar (works like the face-match scale bar) ──
    private HBox similarBar;
    private Label similarLabel;

    private HBox faceMatchBar;
    private Label faceMatchLabel;

    // ── Stack view bar ──
    private HBox stackBar;
    private Label stackBarLabel;
    private Button stackPrevBtn;
    private Button stackNextBtn;

    // ─────────────────────── Find similar photos ───────────────────────

    /**
     * "Find similar photos" — fetch an embedding and a perceptual hash for the seed, then within the
     * current pane:
     * <ul>
     *   <li>CLIP cosine ≥ threshold catches semantic/global-similarity cases.</li>
     *   <li>A perceptual {@linkplain PerceptualHash#dHash difference-hash} hamming distance ≤ 10
     *       catches near-identical duplicates.</li>
     *   <li>{@link SceneMatcher#sameSceneScore Same-scene} scores catch layout variants of the scene.</li>
     * </ul>
     * The seed and every hit are then selected, and isolated when the preference asks for it.
     * Hashes and embeddings are both cached.
     */
    void findSimilarPhotos(FileItem item, PaneState pane) {
        if (item == null || pane == null) return;
        // Pro feature gate
        if (!requireGate(FeatureGate::semanticSearch)) return;
        // showAndWait blocks until the dialog closes, and no search is started.
        if (!AppPreferences.isAIEnabled()) {
            Alert a = Dialogs.ownedAlert(Alert.AlertType.INFORMATION,
                    Messages.t("ai.disabled"), ButtonType.OK);
            a.setHeaderText(null); a.showAndWait();
            return;
        }
        if (!CLIPService.isAvailable() || !FeatureGate.semanticSearch()) {
            showError(Messages.t("similar.unavailable")); return;
        }

        // All of the work runs on the executor. Every UI change goes through Platform.runLater.
        executor.submit(() -> {
            float[] seedEmb = EmbeddingCache.get(item);
            // The seed embedding is encoded on demand and cached. Any failure is logged and falls
            // through to the no-seed error below.
            if (seedEmb == null) {
                try {
                    File seedFile = (item.isLocal() && item.getLocalFile() != null) ? item.getLocalFile()
                            : resolveRemoteFile(item);
                    BufferedImage seedImg = null;
                    if (seedFile != null && seedFile.isFile()) {
                        seedImg = ImageService.readBufferedImageForAnalysis(seedFile, CLIPService.getImageInputSize());
                    }
                    if (seedImg != null) {
                        seedEmb = CLIPService.encodeImage(seedImg);
                        if (seedEmb != null) EmbeddingCache.put(item, seedEmb);
                    }
                } catch (Throwable t) { log.warn("[similar] seed encode failed: " + t.getMessage()); }
            }
            // Without a seed embedding the search stops before any hashing.
            if (seedEmb == null) { Platform.runLater(() -> showError(Messages.t("similar.no_seed"))); return; }
            final float[] seedVec = seedEmb;

            // Identity maps key by instance, not equals(). Later lookups only work because they
            // pass the same FileItem objects that were put into candidates.
            Map<FileItem, Float> scores = new java.util.IdentityHashMap<>();
            List<FileItem> candidates = new java.util.ArrayList<>();
            int unindexed = 0;
            for (FileItem other : pane.items()) {
                // Directories, parent-navigation entries and headers never take part in the
                // search.
                if (other == null || other.isDirectory() || other.isParentNav() || other.isHeader()) continue;
                // The seed is excluded by reference. A distinct but equal FileItem for the same
                // photo would still be scored as a candidate.
                if (other == item || !other.isImage()) continue;
                // Candidates are collected before the embedding check so photos without a cached
                // embedding can still match by hash or same-scene score.
                candidates.add(other);  // hashed later regardless of CLIP coverage
                float[] otherEmb = EmbeddingCache.get(other);
                // Unindexed photos get no cosine score. Their count is reported in the status line
                // once the bar is shown.
                if (otherEmb == null) { unindexed++; continue; }
                scores.put(other, CLIPService.imageSimilarity(seedVec, otherEmb));
            }

            // Perceptual-hash near-duplicate test, layered on top of the cosine score. Local paths only;
            // hashes are cached in CacheStore.
            java.util.Map<FileItem, Integer> distances = new java.util.IdentityHashMap<>();
            // Hashing and the same-scene check need a local file. A remote seed leaves distances
            // and scenes empty, so only cosine hits can match.
            File seedLocal = item.isLocal() ? item.getLocalFile() : null;
            Long seedHash = (seedLocal != null) ? perceptualHashOf(seedLocal) : null;
            if (seedHash != null) {
                final long seedHashValue = seedHash;
                // Hash only the most CLIP-similar candidates, up to a fixed budget.
                int budget = 4000;
                // Scores sort descending, and a missing score counts as -1 so unscored photos go
                // last. The budget is applied before the local-file filter, so remote photos
                // inside the first 4000 still use up budget slots. For example, with 5000
                // candidates only the top 4000 are considered for hashing.
                List<FileItem> hashable = candidates.stream()
                        // photos without a cached score sort last
                        .sorted((a, b) -> Float.compare(
                                scores.getOrDefault(b, -1f), scores.getOrDefault(a, -1f)))
                        .limit(budget)
                        .filter(f -> f.isLocal() && f.getLocalFile() != null)
                        .toList();
                // Hash the candidates in parallel; a synchronized map collects the results.
                java.util.Map<FileItem, Integer> gathered = java.util.Collections.synchronizedMap(
                        new java.util.IdentityHashMap<>());
                // perceptualHashOf runs on several threads at once here, so its CacheStore reads
                // and writes happen concurrently.
                hashable.parallelStream().forEach(f -> {
                    Long hash = perceptualHashOf(f.getLocalFile());
                    // XOR then bitCount gives the hamming distance between the two 64-bit hashes,
                    // in the range 0..64. For example, 0b1011 ^ 0b0010 = 0b1001, which is a
                    // distance of 2.
                    if (hash != null) gathered.put(f, Long.bitCount(seedHashValue ^ hash));
                });
                // The parallel results are copied into the plain map, which is the one handed to
                // the UI thread.
                distances.putAll(gathered);
                if (hashable.size() < scores.size()) {
                    log.info("[similar] hashed " + hashable.size() + " of " + scores.size() + " photos (budget)");
                }
            }

            // Same-scene coverage: catch layout variants that are not whole-frame duplicates.
            java.util.Map<FileItem, Integer> scenes = new java.util.IdentityHashMap<>();
            if (seedLocal != null) {
                BufferedImage seedThumb = ImageService.decodeThumbnailBuffered(seedLocal);
                if (seedThumb != null) {
                    // Candidates to inspect: CLIP cosine >= 0.80 OR pHash distance in (10, 24] — pHash <= 10
                    // are already caught by similarItems, so the same-scene check only adds new matches.
                    java.util.LinkedHashSet<FileItem> sceneCands = new java.util.LinkedHashSet<>();
                    // Up to 20 hash near-misses with distance 11..24 are taken, closest first.
                    distances.entrySet().stream()
                            .filter(e -> e.getValue() > 10
                                    && e.getValue() <= 24)
                            .sorted(java.util.Map.Entry.<FileItem, Integer>comparingByValue())
                            .limit(20)
                            .forEach(e -> sceneCands.add(e.getKey()));
                    // Up to 40 more photos are taken, highest cosine first: cosine ≥ 0.80 and not
                    // already a hash duplicate. The set drops repeats, so at most 60 thumbnails
                    // are decoded.
                    scores.entrySet().stream()
                            .filter(e -> e.getValue() != null && e.getValue() >= 0.80f)
                            .filter(e -> {
                                Integer d = distances.get(e.getKey());
                                return d == null || d > 10;
                            })
                            .sorted((a, b) -> Float.compare(b.getValue(), a.getValue()))
                            .limit(40)
                            .forEach(e -> sceneCands.add(e.getKey()));
                    for (FileItem c : java.util.List.copyOf(sceneCands)) {
                        File cf = c.isLocal() ? c.getLocalFile() : null;
                        if (cf == null) continue;
                        BufferedImage cThumb = ImageService.decodeThumbnailBuffered(cf);
                        if (cThumb == null) continue;
                        int s = SceneMatcher.sameSceneScore(seedThumb, cThumb);
                        // Only positive scores are kept. A photo still needs a score of at least
                        // 12 to count as a hit.
                        if (s > 0) scenes.put(c, s);
                    }
                }
            }

            final int unindexedCount = unindexed;
            final java.util.Map<FileItem, Integer> distFinal = distances;
            final java.util.Map<FileItem, Integer> sceneFinal = scenes;
            // The search fields are only written here, on the FX thread. The worker builds fresh
            // maps and does not touch them after this handoff.
            Platform.runLater(() -> {
                similarScores = scores;
                similarCandidates = candidates;
                similarDistances = distFinal;
                similarScenes = sceneFinal;
                similarSeed = item;
                // contains() uses equals(). The seed is selected only when it belongs to this
                // pane.
                similarSeedInPane = pane.items().contains(item); // the seed may not be in this pane
                // clearFaceMatch also clears isolation on the active pane, so it must run before
                // the new selection and optional isolation are applied.
                clearFaceMatch();
                syncSimilarSelection(pane);
                // Isolate the results when the preference asks for it.
                if (AppPreferences.isIsolateAiResults()) isolateSelection(pane, similarSelection());
                showSimilarBar(pane, unindexedCount);
            });
        });
    }

    /** Builds the "find similar" match bar (works like the face-match scale bar). Starts hidden. */
    private HBox buildSimilarBar() {
        similarLabel = new Label();
        similarLabel.setStyle("-fx-text-fill: -cs-text;");

        Label matchLabel = new Label(Messages.t("similar.match"));
        matchLabel.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");

        Label looseLabel = scaleEndLabel("facefind.scale_loose");
        Label strictLabel = scaleEndLabel("facefind.scale_strict");

        Slider slider = new Slider(0.85, 0.995, similarThreshold);
        slider.setPrefWidth(180);
        slider.setTooltip(new Tooltip(Messages.t("similar.scale_tip")));
        slider.valueProperty().addListener((obs, old, v) -> _lambda$buildSimilarBar$0(obs, old, v));

        Button clearBtn = new Button(Messages.t("facefind.clear"));
        clearBtn.setOnAction(e -> _lambda$buildSimilarBar$1(e));

        HBox bar = new HBox(10,
                new Label("⧉"), similarLabel, matchLabel, looseLabel, slider, strictLabel, clearBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4, 10, 4, 10));
        bar.setStyle("-fx-background-color: -cs-bg-panel; -fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");
        bar.setVisible(false);
        bar.setManaged(false);
        similarBar = bar;
        return bar;
    }

    private void showSimilarBar(PaneState pane, int unindexedCount) {
        // The bars are null until they are built, so these calls are no-ops before that.
        if (similarBar == null) return;
        updateSimilarLabel(pane);
        if (unindexedCount > 0) {
            showStatusMessage(Messages.t("similar.not_indexed", unindexedCount));
        }
        similarBar.setVisible(true); similarBar.setManaged(true);
    }

    private void updateSimilarLabel(PaneState pane) {
        if (similarLabel == null || similarScores == null) return;
        int count = similarItems().size();
        String seedName = similarSeed == null ? "" : similarSeed.getName();
        if (count > 0) {
            similarLabel.setText(Messages.t("similar.showing", count, seedName));
        } else {
            // Nothing matched — say how close the best photo came.
            float best = 0f;
            // best starts at 0, so when every cosine is zero or negative the plain "none" message
            // is shown instead of a closest score.
            for (Float v : similarScores.values()) if (v != null && v > best) best = v;
            // %.2f rounds the score, for example 0.8734 shows as 0.87, using the default locale's
            // decimal mark.
            similarLabel.setText(best > 0f
                    ? Messages.t("similar.none_closest", seedName, String.format("%.2f", best))
                    : Messages.t("similar.none", seedName));
        }
    }

    /** The seed (when it was in the pane) followed by its matches. */
    private List<FileItem> similarSelection() {
        List<FileItem> selection = new java.util.ArrayList<>();
        // The seed is added only when it was in the pane the search ran on.
        if (similarSeed != null && similarSeedInPane) selection.add(similarSeed);
        selection.addAll(similarItems());
        return selection;
    }

    /**
     * The photos that match the active search, seed excluded: cosine ≥ {@link #similarThreshold}, OR a
     * hash distance ≤ 10, OR a same-scene score ≥ 12. Ordered by {@link #similarRank}, best first.
     */
    private List<FileItem> similarItems() {
        List<FileItem> targets = new java.util.ArrayList<>();
        if (similarScores == null) return targets;
        // Candidate universe: the set captured at search time, else the scored photos.
        List<FileItem> universe = similarCandidates != null ? similarCandidates
                : new java.util.ArrayList<>(similarScores.keySet());
        for (FileItem f : universe) {
            Float s = similarScores.get(f);
            boolean cosineHit = s != null && s >= similarThreshold;
            Integer hamm = similarDistances == null ? null : similarDistances.get(f);
            boolean hashHit = hamm != null && hamm <= 10;
            Integer scene = similarScenes == null ? null : similarScenes.get(f);
            boolean sceneHit = scene != null && scene >= 12;
            // Any one of the three tests is enough for a photo to match.
            if (!cosineHit && !hashHit && !sceneHit) continue;
            targets.add(f);
        }
        // The comparator takes b before a, so the highest rank comes first.
        targets.sort((a, b) -> Float.compare(similarRank(b), similarRank(a)));
        return targets;
    }

    /** Ranking key: the cosine when known, else fixed ranks for hash duplicates and same-scene matches. */
    private float similarRank(FileItem f) {
        Float s = similarScores == null ? null : similarScores.get(f);
        // A known cosine always wins over the fixed ranks. For example, a hash duplicate with
        // cosine 0.70 ranks at 0.70, below a 0.93 cosine hit. An unscored hash duplicate ranks at
        // 0.99, above most cosine hits.
        if (s != null) return s;
        Integer hamm = similarDistances == null ? null : similarDistances.get(f);
        if (hamm != null && hamm <= 10) return 0.99f;
        Integer scene = similarScenes == null ? null : similarScenes.get(f);
        if (scene != null && scene >= 12) return 0.95f;
        return 0f;
    }

    /**
     * Replaces the pane's selection with the seed and its matches, and re-isolates when isolation
     * is on.
     */
    private void syncSimilarSelection(PaneState pane) {
        if (pane == null || similarScores == null) return;
        List<FileItem> hits = similarSelection();
        // Clearing first makes this a replacement of the selection rather than a merge.
        pane.selected().clear();
        pane.selected().addAll(hits);
        // Keep the isolated grid consistent with the new selection.
        if (pane.isIsolate()) isolateSelection(pane, hits);
    }

    /** Cached perceptual hash of a file, computed and stored on a miss; null when it cannot be hashed. */
    private Long perceptualHashOf(File file) {
        try {
            CacheStore store = CacheStore.get();
            Long cached = store.getCachedPerceptualHash(file);
            // A null hash is never stored, so unhashable files are retried on every search.
            if (cached != null) return cached;
            Long hash = PerceptualHash.dHash(file);
            if (hash != null) store.putPerceptualHash(file, hash);
            return hash;
        } catch (Throwable t) {
            log.warn("[similar] hash failed for " + file.getName() + ": " + t.getMessage());
            return null;
        }
    }

    void clearSimilar() {
        similarScores = null;
        similarDistances = null;
        similarScenes = null;
        similarSeed = null;
        if (similarBar != null) {
            similarBar.setVisible(false); similarBar.setManaged(false);
        }
        // Isolation is cleared on the active pane.
        clearIsolation(activePane());
    }

    // ─────────────────────── Face match bar ───────────────────────

    /** Builds the face-match scale bar. Starts hidden. */
    private HBox buildFaceMatchBar() {
        faceMatchLabel = new Label();
        faceMatchLabel.setStyle("-fx-text-fill: -cs-text;");

        Label matchLabel = new Label(Messages.t("facefind.match"));
        matchLabel.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");

        Label looseLabel = scaleEndLabel("facefind.scale_loose");
        Label strictLabel = scaleEndLabel("facefind.scale_strict");

        // The threshold starts from the persisted percentage divided by 100, so for example 40
        // gives 0.40.
        Slider slider = new Slider(0.25, 0.55, faceMatchThreshold);
        slider.setPrefWidth(180);
        slider.setTooltip(new Tooltip(Messages.t("facefind.scale_tip")));
        slider.valueProperty().addListener((obs, old, v) -> _lambda$buildFaceMatchBar$0(obs, old, v));

        Button clearBtn = new Button(Messages.t("facefind.clear"));
        clearBtn.setOnAction(e -> _lambda$buildFaceMatchBar$1(e));

        HBox bar = new HBox(10,
                new Label("\ud83d\udc64"), faceMatchLabel, matchLabel, looseLabel, slider, strictLabel, clearBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4, 10, 4, 10));
        bar.setStyle("-fx-background-color: -cs-bg-panel; -fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");
        bar.setVisible(false);
        bar.setManaged(false);
        faceMatchBar = bar;
        return bar;
    }

    /** Small dimmed label for either end of a scale slider. */
    private static Label scaleEndLabel(String key) {
        Label label = new Label(Messages.t(key));
        label.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        return label;
    }

    private void showFaceMatchBar(PaneState pane) {
        if (faceMatchBar == null) return;
        updateFaceMatchLabel(pane);
        faceMatchBar.setVisible(true); faceMatchBar.setManaged(true);
    }

    private void updateFaceMatchLabel(PaneState pane) {
        if (faceMatchLabel == null || faceMatchScores == null) return;
        int count = 0;
        // This uses the same ≥ rule as faceMatchedItems, so the count shown equals the number of
        // photos selected.
        for (Float v : faceMatchScores.values()) if (v != null && v >= faceMatchThreshold) count++;
        faceMatchLabel.setText(Messages.t("facefind.showing", count));
    }

    /** Photos whose face-match score is at or above {@link #faceMatchThreshold}. */
    private List<FileItem> faceMatchedItems() {
        List<FileItem> hits = new ArrayList<>();
        if (faceMatchScores == null) return hits;
        for (Map.Entry<FileItem, Float> e : faceMatchScores.entrySet()) {
            if (e.getValue() != null && e.getValue() >= faceMatchThreshold) hits.add(e.getKey());
        }
        return hits;
    }

    private void syncFaceMatchSelection(PaneState pane) {
        if (pane == null || faceMatchScores == null) return;
        List<FileItem> hits = faceMatchedItems();
        pane.selected().clear();
        pane.selected().addAll(hits);
        if (pane.isIsolate()) isolateSelection(pane, hits);
    }

    // ─────────────────────── Isolation ───────────────────────

    /** Shows only {@code items} in the pane's grid (isolation is off when empty) and selects them. */
    void isolateSelection(PaneState pane, Collection<FileItem> items) {
        if (pane == null) return;
        // The isolation set is replaced, and isolation is on only when the set is non-empty. Null
        // or empty items turn isolation off and leave nothing selected.
        pane.isolationSet().clear();
        if (items != null) pane.isolationSet().addAll(items);
        pane.setIsolate(!pane.isolationSet().isEmpty());
        pane.selected().clear();
        // The selection always mirrors the isolation set after this call.
        pane.selected().addAll(pane.isolationSet());
        filter.applyGridFilter(pane);
        updateIsolateButton();
    }

    /** Turns isolation off, keeping the previously isolated photos selected. */
    void clearIsolation(PaneState pane) {
        // Even when there is nothing to clear, the toggle is refreshed so it matches the pane.
        if (pane == null || !pane.isIsolate()) {
            updateIsolateButton();
            return;
        }
        // The set is copied first because it is cleared just below.
        List<FileItem> kept = new ArrayList<>(pane.isolationSet());
        pane.setIsolate(false);
        pane.isolationSet().clear();
        filter.applyGridFilter(pane);
        pane.selected().clear();
        pane.selected().addAll(kept);
        updateIsolateButton();
    }

    // ─────────────────────── Stack view ───────────────────────

    @Override
    public void openStack(String stackId, PaneState pane) {
        if (pane == null || stackId == null) return;
        // The stack order is captured only when entering stack view. Stepping between stacks keeps
        // it, so prev/next positions stay stable.
        if (pane.getOpenStackId() == null) {
            // Entering stack view: remember the grid order of stacks for prev/next.
            RatingsStore.StackSnapshot snap = pane.stacks();
            LinkedHashSet<String> order = new LinkedHashSet<>();
            // The set keeps the first-seen grid order and drops repeats, so each stack appears
            // once.
            for (FileItem f : pane.sorted()) {
                String id = snap.stackId(StableKey.of(f));
                if (id != null) order.add(id);
            }
            pane.openStackOrder().clear();
            pane.openStackOrder().addAll(order);
        }
        // A stack not seen in the grid is appended at the end of the order.
        if (!pane.openStackOrder().contains(stackId)) pane.openStackOrder().add(stackId);
        // Isolation is cleared before the stack filter so the two do not combine.
        if (pane.isIsolate()) clearIsolation(pane);
        pane.setOpenStackId(stackId);
        // The pick search below reads pane.sorted() after this filter has run.
        filter.applyGridFilter(pane);
        // Select the stack's pick, or the first photo when it has none.
        RatingsStore.StackSnapshot snap = pane.stacks();
        // pick defaults to 0 when no photo is marked. An empty grid selects nothing.
        int pick = 0;
        for (int i = 0; i < pane.sorted().size(); i++) {
            if (snap.isPick(StableKey.of(pane.sorted().get(i)))) { pick = i; break; }
        }
        if (!pane.sorted().isEmpty()) {
            FileItem f = pane.sorted().get(pick);
            selectSingle(f, pick, pane);
            // The preview updates only when this pane is the active grid pane.
            if (pane.id == activeGridPaneId()) showPreview(f);
        }
        scrollGridToTop(pane);
        updateStackBar();
    }

    /** Leaves stack view and reveals the first photo of the stack that was open. */
    void closeStack(PaneState pane) {
        if (pane == null || pane.getOpenStackId() == null) return;
        String openId = pane.getOpenStackId();
        pane.setOpenStackId(null);
        pane.openStackOrder().clear();
        // The grid is refiltered before searching, so the loop scans the full grid for the first
        // photo of the closed stack.
        filter.applyGridFilter(pane);
        RatingsStore.StackSnapshot snap = pane.stacks();
        for (int i = 0; i < pane.sorted().size(); i++) {
            FileItem f = pane.sorted().get(i);
            if (openId.equals(snap.stackId(StableKey.of(f)))) {
                selectSingle(f, i, pane);
                revealGridRow(pane, i);
                break;
            }
        }
        updateStackBar();
    }

    /** Opens the stack {@code delta} positions away from the open one, if there is one. */
    private void stepStack(int delta) {
        PaneState pane = activePane();
        List<String> order = pane.openStackOrder();
        // When the open id is missing from the order, indexOf returns -1. With delta +1 the target
        // becomes 0, which opens the first stack. An out-of-range target does nothing.
        int target = order.indexOf(pane.getOpenStackId()) + delta;
        if (target >= 0 && target < order.size()) openStack(order.get(target), pane);
    }

    /** Leaves stack view when the open stack no longer has any photos. */
    private void recheckOpenStack(PaneState pane) {
        String openId = pane.getOpenStackId();
        if (openId == null) {
            updateStackBar();
            return;
        }
        // A stack with no photos left ends stack view.
        if (pane.stacks().size(openId) == 0) {
            pane.setOpenStackId(null);
            pane.openStackOrder().clear();
            filter.applyGridFilter(pane);
        }
        updateStackBar();
    }

    /** Builds the stack view bar (prev / next / back). Starts hidden. */
    private HBox buildStackBar() {
        stackBarLabel = new Label();
        stackBarLabel.setStyle("-fx-text-fill: -cs-text;");

        stackPrevBtn = new Button("\u2039");
        stackPrevBtn.setTooltip(new Tooltip(Messages.t("stackview.prev")));
        stackPrevBtn.setOnAction(e -> _lambda$buildStackBar$0(e));

        stackNextBtn = new Button("\u203a");
        stackNextBtn.setTooltip(new Tooltip(Messages.t("stackview.next")));
        stackNextBtn.setOnAction(e -> _lambda$buildStackBar$1(e));

        Button backBtn = new Button(Messages.t("stackview.back"));
        backBtn.setTooltip(new Tooltip(Messages.t("stackview.back_tip")));
        backBtn.setOnAction(e -> _lambda$buildStackBar$2(e));

        // These buttons are skipped by keyboard focus traversal.
        stackPrevBtn.setFocusTraversable(false);
        stackNextBtn.setFocusTraversable(false);
        backBtn.setFocusTraversable(false);

        HBox bar = new HBox(10,
                new Label("\ud83d\udcda"), stackBarLabel, stackPrevBtn, stackNextBtn, backBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(4, 10, 4, 10));
        bar.setStyle("-fx-background-color: -cs-bg-panel; -fx-border-color: -cs-border; -fx-border-width: 0 0 1 0;");
        bar.setVisible(false);
        bar.setManaged(false);
        stackBar = bar;
        return bar;
    }

    private boolean stackBarShowing() {
        return stackBar != null && stackBar.isVisible();
    }

    /** Shows the stack bar while a stack is open, with its position and photo count. */
    void updateStackBar() {
        if (stackBar == null) return;
        PaneState pane = activePane();
        String openId = pane.getOpenStackId();
        boolean open = openId != null;
        if (open) {
            List<String> order = pane.openStackOrder();
            // The position is 1-based. For example, with 5 stacks and the third open, the label
            // shows 3 of 5 and both arrows are enabled. A missing id gives 0, which disables prev.
            int position = order.indexOf(openId) + 1;
            int size = pane.stacks().size(openId);
            stackBarLabel.setText(Messages.t("stackview.label", position, order.size(), size));
            stackPrevBtn.setDisable(position <= 1);
            stackNextBtn.setDisable(position >= order.size());
        }
        stackBar.setVisible(open);
        stackBar.setManaged(open);
    }

    /** Syncs the isolate toggle's text, state and enablement with the active pane. */
    void updateIsolateButton() {
        if (isolateSelectedBtn == null) return;
        PaneState pane = activePane();
        boolean isolate = pane.isIsolate();
        // The count is the isolated set while isolation is on, otherwise the selection. The toggle
        // is disabled only when isolation is off and nothing is selected.
        int count = isolate ? pane.isolationSet().size() : pane.selected().size();
        isolateSelectedBtn.setText(Messages.t(isolate ? "filter.isolate_on" : "filter.isolate", count));
        if (isolateSelectedBtn.isSelected() != isolate) isolateSelectedBtn.setSelected(isolate);
        isolateSelectedBtn.setDisable(!isolate && count == 0);
    }

    private void clearFaceMatch() {
        faceMatchScores = null;
        if (faceMatchBar != null) {
            faceMatchBar.setVisible(false); faceMatchBar.setManaged(false);
        }
        // Isolation is cleared on the active pane.
        clearIsolation(activePane());
    }
}
