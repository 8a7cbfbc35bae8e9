package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-file face-count memo, backed by the shared {@link CacheStore}.
 */
public final class FaceCountCache {

    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    private FaceCountCache() {}

    public static void put(FileItem item, int faces) {
        String key = StableKey.of(item);
        // Files without a stable key are neither memoised nor stored.
        if (key == null || key.isEmpty()) return;
        COUNTS.put(key, faces);
        CacheStore.get().putAi(key, "faces", faces);
    }

    /**
     * Returns the cached face count, or -1 if this file has not been scanned.
     * Once {@link AiResultWarmup} has loaded, a miss counts as unscanned without
     * a store lookup; otherwise delegates to {@link CacheStore} and warms the
     * local memo.
     */
    public static int get(FileItem item) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return -1;
        Integer hit = COUNTS.get(key);
        if (hit != null) return hit;
        if (AiResultWarmup.isLoaded()) {
            // After warmup a miss counts as unscanned, and -1 is memoised so later calls skip the
            // store as well.
            COUNTS.put(key, -1);
            return -1;
        }
        CacheStore.AiRow row = CacheStore.get().getAi(key);
        if (row == null || row.faces() == null) {
            // Unscanned is memoised as -1 too; put replaces it after a scan.
            COUNTS.put(key, -1);
            return -1;
        }
        COUNTS.put(key, row.faces());
        return row.faces();
    }

    /** User-authored count; {@code null} clears the override. */
    public static void override(FileItem item, Integer count) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return;
        CacheStore.get().putAiOverride(key, "faces", count);
        // Null reloads the memo entry from the store, so the next get sees the stored count.
        if (count == null) {
            CacheStore.AiRow row = CacheStore.get().getAi(key);
            COUNTS.put(key, row == null || row.faces() == null ? -1 : row.faces());
        }
        else               COUNTS.put(key, count);
        CacheStore.AiRow model = ScanTags.stored(key);
        // The face count is marked corrected only when the stored row has a count above zero. A
        // missing row counts as 0.
        int modelCount = model != null && model.faces() != null ? model.faces() : 0;
        ScanTags.corrected(item, ScanTags.Kind.FACES, modelCount > 0);
    }

    public static boolean isOverridden(FileItem item) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return false;
        CacheStore.AiRow row = CacheStore.get().getAiOverrides(key);
        return row != null && row.faces() != null;
    }

    /**
     * This writes only the memo, not the store.
     */
    static void seed(String path, int faces) { COUNTS.put(path, faces); }

    public static boolean isEmpty() { return COUNTS.isEmpty(); }
    public static int     size()    { return COUNTS.size(); }
    public static void    clear()   { COUNTS.clear(); }
    /**
     * clear drops only the memo, while clearAll also wipes the stored AI results.
     */
    public static void clearAll() {
        COUNTS.clear();
        CacheStore.get().clearAiResults();
    }
}
