package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User's manual AI-generation flag for a file, on top of whatever the
 * {@link AIImageDetector} measured. Persisted through
 * {@link CacheStore#putAiOverride} and loaded lazily on first use.
 */
public final class AiGenOverride {

    private AiGenOverride() {}

    /** stable key → override (true=AI, false=Real). null value never stored —
     *  `set(item, null)` clears the override instead. */
    private static final Map<String, Boolean> OVERRIDES =
            new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private static void ensureLoaded() {
        // Double-checked with the volatile flag, so the store is read once until clearAll resets
        // it.
        if (loaded) return;
        synchronized (AiGenOverride.class) {
            if (loaded) return;
            OVERRIDES.putAll(CacheStore.get().getAllAiGenOverrides());
            loaded = true;
        }
    }

    /** Override for this file, or null if none set (keyed by {@link StableKey}). */
    public static Boolean get(FileItem item) {
        String key = StableKey.of(item);
        // Without a usable key there is no override, and the store is not read at all.
        if (key == null || key.isEmpty()) return null;
        ensureLoaded();
        return OVERRIDES.get(key);
    }

    /** Set or clear the override. {@code Boolean.TRUE} → user says AI,
     *  {@code Boolean.FALSE} → user says real, {@code null} → clear. */
    public static void set(FileItem item, Boolean isAI) {
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return;
        ensureLoaded();
        // Persisted before the in-memory map changes: 1 for AI, 0 for real, null to clear.
        CacheStore.get().putAiOverride(key, "aigen",
                isAI == null ? null : (isAI ? 1 : 0));
        if (isAI == null) OVERRIDES.remove(key);
        else              OVERRIDES.put(key, isAI);
    }

    /** True if this file has a user override that wins over detector. */
    public static boolean isOverridden(FileItem item) {
        return get(item) != null;
    }

    /** Wipe every in-memory override and clear the persisted AI results. */
    public static synchronized void clearAll() {
        OVERRIDES.clear();
        // Resetting the flag makes the next access reload from the store, after the results below
        // are cleared.
        loaded = false;
        CacheStore.get().clearAiResults();
    }
}
