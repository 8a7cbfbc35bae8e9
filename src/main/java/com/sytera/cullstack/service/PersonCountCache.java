package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of detected-person counts, keyed by {@link StableKey#of}.
 *
 * <ul>
 *   <li>{@link #get} returns -1 when no count is known, {@code 0} when the
 *       photo was scanned with no people detected, {@code >0} for the count.</li>
 *   <li>{@link #put} stores the count for one item in memory and in
 *       {@link CacheStore}.</li>
 * </ul>
 */
public final class PersonCountCache {
    /**
     * Values include -1, which caches "known to be unscanned" and avoids repeated store lookups.
     */
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    private PersonCountCache() {}

    public static void put(FileItem item, int count) {
        String k = StableKey.of(item);
        // Items without a stable key are never cached or stored.
        if (k == null || k.isEmpty()) return;
        COUNTS.put(k, count);
        CacheStore.get().putAi(k, "people", count);
    }

    public static int get(FileItem item) {
        String k = StableKey.of(item);
        if (k == null || k.isEmpty()) return -1;
        Integer v = COUNTS.get(k);
        if (v != null) return v;
        // Once the warmup has loaded all stored results, a miss means unscanned.
        if (AiResultWarmup.isLoaded()) {
            // After warmup, a miss is recorded as -1 without consulting the store. A later put
            // replaces it.
            COUNTS.put(k, -1);
            return -1;
        }
        // Before warmup completes, each miss costs one store lookup, and the result, including -1,
        // is cached.
        CacheStore.AiRow ai = CacheStore.get().getAi(k);
        if (ai == null || ai.people() == null) {
            COUNTS.put(k, -1);
            return -1;
        }
        COUNTS.put(k, ai.people());
        return ai.people();
    }

    /** Manual override: the value becomes the read value immediately and is
     *  stored as an override in {@link CacheStore}; {@code null} removes it. */
    public static void override(FileItem item, Integer count) {
        String k = StableKey.of(item);
        if (k == null || k.isEmpty()) return;
        CacheStore.get().putAiOverride(k, "people", count);
        // Reloading the stored result makes the next get return it instead of the old value.
        if (count == null) {
            CacheStore.AiRow ai = CacheStore.get().getAi(k);
            COUNTS.put(k, ai == null || ai.people() == null ? -1 : ai.people());
        } else {
            COUNTS.put(k, count);
        }
        // Report the correction, noting whether the stored result had people.
        CacheStore.AiRow before = ScanTags.stored(k);
        ScanTags.corrected(item, ScanTags.Kind.PEOPLE,
                before != null && before.people() != null && before.people() > 0);
    }

    public static boolean isOverridden(FileItem item) {
        String k = StableKey.of(item);
        if (k == null || k.isEmpty()) return false;
        CacheStore.AiRow row = CacheStore.get().getAiOverrides(k);
        return row != null && row.people() != null;
    }

    /** Seeds one in-memory entry without touching the store. */
    static void seed(String key, int count) { COUNTS.put(key, count); }

    public static boolean isEmpty() { return COUNTS.isEmpty(); }
    public static int size() { return COUNTS.size(); }
    /**
     * Clears memory only; persisted results stay and can be reloaded.
     */
    public static void clear() { COUNTS.clear(); }

    /** Wipe the cache AND the persisted AI results. */
    public static void clearAll() {
        COUNTS.clear();
        // Memory is cleared first, then the persisted AI results.
        CacheStore.get().clearAiResults();
    }
}
