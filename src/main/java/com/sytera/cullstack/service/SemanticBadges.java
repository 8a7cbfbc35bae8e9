package com.sytera.cullstack.service;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phrase badges for the culling view: each phrase from Settings (comma-separated) is encoded
 * with the SigLIP text tower and compared with each photo's cached image embedding. A phrase
 * becomes a badge when its similarity reaches the AI-search threshold, the same cutoff a grid
 * search for that phrase applies. Photos without a cached embedding get no badges.
 */
public final class SemanticBadges {

    private static final Logger log = LoggerFactory.getLogger(SemanticBadges.class);

    /** Badges per item (FileItem compares by identity); weak so closed folders' items can go. */
    private static final Map<FileItem, List<String>> BADGES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Bumped by clear(), so a run started under old settings stores nothing. */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "semantic-badges");
        t.setDaemon(true);
        return t;
    });

    private SemanticBadges() {}

    /**
     * Computes badges for the items not yet done, off the calling thread, then runs
     * {@code onDone}. Does nothing when badges are off, AI is off, the tier lacks semantic
     * search or the SigLIP models are missing.
     */
    public static void computeAsync(List<FileItem> items, Runnable onDone) {
        if (items == null || items.isEmpty() || !AppPreferences.isSemanticBadgesEnabled()
                || !AppPreferences.isAIEnabled() || !FeatureGate.semanticSearch()
                || !CLIPService.isAvailable()) return;
        int gen = GENERATION.get();
        List<FileItem> todo = new ArrayList<>(items);
        WORKER.submit(() -> {
            try {
                Map<String, float[]> phrases = new LinkedHashMap<>();
                for (String p : AppPreferences.getSemanticBadgePrompts().split(",")) {
                    String phrase = p.trim();
                    if (phrase.isEmpty() || phrases.containsKey(phrase)) continue;
                    float[] vec = CLIPService.encodePrompt(phrase);
                    if (vec != null) phrases.put(phrase, vec);
                }
                if (phrases.isEmpty()) return;
                float threshold = AppPreferences.getAiSearchThreshold();
                for (FileItem item : todo) {
                    if (GENERATION.get() != gen) return;
                    if (item == null || !item.isImage() || BADGES.containsKey(item)) continue;
                    float[] emb = EmbeddingCache.get(item);
                    if (emb == null) continue;
                    List<String> b = badges(phrases, emb, threshold);
                    synchronized (BADGES) {
                        if (GENERATION.get() != gen) return;
                        BADGES.put(item, b);
                    }
                }
                if (GENERATION.get() == gen && onDone != null) onDone.run();
            } catch (Throwable t) {
                log.warn("[semantic-badges] failed: " + t.getMessage());
            }
        });
    }

    /** Matching phrases, best match first, for one image embedding. */
    static List<String> badges(Map<String, float[]> phrases, float[] emb, float threshold) {
        List<Map.Entry<String, Float>> hits = new ArrayList<>();
        for (Map.Entry<String, float[]> e : phrases.entrySet()) {
            float s = CLIPService.similarity(e.getValue(), emb);
            if (s >= threshold) hits.add(Map.entry(e.getKey(), s));
        }
        hits.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        return hits.stream().map(Map.Entry::getKey).toList();
    }

    /** Badges computed for the item; empty until computed or when none match. */
    public static List<String> badgesFor(FileItem item) {
        if (item == null) return List.of();
        List<String> b = BADGES.get(item);
        return b == null ? List.of() : b;
    }

    /** Forgets every computed badge (after the phrases or the toggle change). */
    public static void clear() {
        synchronized (BADGES) {
            GENERATION.incrementAndGet();
            BADGES.clear();
        }
    }
}
