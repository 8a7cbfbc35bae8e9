package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NSFW confidence cache, keyed by {@link StableKey} and backed by {@link CacheStore#getAi}.
 *
 * <p>Like {@link LaplacianCache}, the service never calls the AI models itself; it only
 * records the {@link NSFWClassifier.Result#probability} derived from each asset.
 *
 * <p>Values are persistent: a second launch reads them back from CacheStore.
 */
public final class NSFWCache {

    /**
     * Holds the effective score per stable key, the override when one exists or else the model
     * value; -1 marks a key looked up and found unmeasured.
     */
    private static final Map<String, Float> SCORES = new ConcurrentHashMap<>();

    private NSFWCache() {}

    /**
     * Store an NSFW probability for an item, pre-derived from a
     * {@link NSFWClassifier.Result#probability}.
     */
    public static void put(FileItem item, float probability) {
        String key = StableKey.of(item);
        // Items without a stable key are neither stored nor cached.
        if (key == null || key.isEmpty()) return;
        // The raw model value is persisted; overrides are read separately, so a new measurement
        // does not erase them.
        CacheStore.get().putAi(key, "nsfw", (double) probability);
        // Read back (NOT a merge): keep any user override in the hot map.
        CacheStore.AiRow ov = CacheStore.get().getAiOverrides(key);
        // An existing override wins over the fresh probability in memory.
        Float eff = (ov != null && ov.nsfw() != null) ? ov.nsfw().floatValue() : probability;
        SCORES.put(key, eff);
    }

    /**
     * Retrieve the stored NSFW probability for an item, or -1 if not yet measured.
     */
    public static float get(FileItem item) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return -1f;
        Float cached = SCORES.get(key);
        if (cached != null) return cached;
        // Warmup has already seeded every stored score, so a miss means not measured.
        if (AiResultWarmup.isLoaded()) { SCORES.put(key, -1f); return -1f; }
        // Before warmup, the store is queried one key at a time.
        CacheStore.AiRow row = CacheStore.get().getAi(key);
        if (row != null && row.nsfw() != null) {
            float p = row.nsfw().floatValue();
            SCORES.put(key, p);
            return p;
        }
        // Caching -1 spares repeat lookups a store query; put() or seed() replaces it.
        SCORES.put(key, -1f);   // negative cache not-yet-measured
        return -1f;
    }

    /** Manually override a single item's NSFW probability (0–1, or null to clear). Persists immediately. See {@link CacheStore#putAiOverride(String, String, Double)}. */
    public static void override(FileItem item, Float probability) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return;
        // A null probability clears the stored override.
        CacheStore.get().putAiOverride(key, "nsfw", probability == null ? null : (double) probability);
        // Clearing restores the stored model value in the hot map, or drops the entry when none exists.
        if (probability == null) {
            CacheStore.AiRow raw = CacheStore.get().getAi(key);
            if (raw != null && raw.nsfw() != null) SCORES.put(key, raw.nsfw().floatValue());
            else SCORES.remove(key);
        }
        else SCORES.put(key, probability);
        CacheStore.AiRow row = ScanTags.stored(key);
        // The tag correction compares the stored row against the threshold percentage, for example
        // 70 as 0.70; a missing row or value counts as not flagged.
        boolean eff2 = row != null && row.nsfw() != null
                && (row.nsfw() >= AppPreferences.getNsfwThresholdPct() / 100.0);
        ScanTags.corrected(item, ScanTags.Kind.NSFW, eff2);
    }

    /** True when the item's NSFW probability has been manually overridden. */
    public static boolean isOverridden(FileItem item) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return false;
        CacheStore.AiRow r = CacheStore.get().getAiOverrides(key);
        return r != null && r.nsfw() != null;
    }

    /** Populate one score from preloaded results (keyed by StableKey). */
    static void seed(String key, float probability) {
        // Overwrites the hot entry only; nothing is written to the store.
        SCORES.put(key, probability);
    }

    public static boolean isEmpty() { return SCORES.isEmpty(); }
    public static int size()        { return SCORES.size(); }

    /** Drop the in-memory map only. See {@link LaplacianCache#clear}. */
    public static void clear() { SCORES.clear(); }

    /** Clear the in-memory map and wipe all persisted AI results. */
    public static void clearAll() {
        // Memory is cleared before the store, so no stale hot entry outlives the wipe.
        SCORES.clear();
        CacheStore.get().clearAiResults();
    }
}
