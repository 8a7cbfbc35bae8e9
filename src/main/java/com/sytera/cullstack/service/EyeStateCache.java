package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-file record of whether the eyes in a photo are open. Results are persisted in
 * {@link CacheStore} and held in memory; a user correction, stored as an override, wins
 * over the detected result.
 *
 * <p>A photo with nothing recorded reads as null.
 */
public final class EyeStateCache {

    /**
     * The eye state of a file's faces.
     */
    public enum Result { NO_FACES, ALL_OPEN, ANY_CLOSED, BOTH_CLOSED }

    /**
     * Holds the value that applies to each file: the user's correction if there is one, else the
     * detected result.
     */
    private static final Map<String, Result> RESULTS = new ConcurrentHashMap<>();

    /** Keys already looked up and found without a record. */
    private static final Set<String> ABSENT = ConcurrentHashMap.newKeySet();

    private EyeStateCache() {}

    /** Records {@code file}'s eye state. */
    public static void put(FileItem file, Result result) {
        String key = StableKey.of(file);
        // Files without a usable key are never recorded and always read null.
        if (key == null || key.isEmpty() || result == null) return;
        // The detection is persisted even when a correction exists. The correction lives
        // separately as an override.
        CacheStore.get().putAi(key, "eyes", result.name());
        // The detected result is stored, but a user correction stays what is held in memory.
        Result dominant = correction(key);
        RESULTS.put(key, dominant != null ? dominant : result);
        // We have a record now; any earlier miss is stale.
        ABSENT.remove(key);
    }

    /**
     * The user's correction of this file's eye state, or null if there is none.
     */
    public static Result correction(FileItem file) {
        String key = StableKey.of(file);
        return key == null || key.isEmpty() ? null : correction(key);
    }

    /**
     * The stored {@code eyes} override for {@code key}, or null if there is none or it is unknown.
     */
    private static Result correction(String key) {
        CacheStore.AiRow row = CacheStore.get().getAiOverrides(key);
        if (row == null || row.eyes() == null) return null;
        try {
            return Result.valueOf(row.eyes());
        } catch (IllegalArgumentException ignored) {
            return null; // an unknown value
        }
    }

    /**
     * The eye state for {@code file}, or null if nothing was ever recorded.
     */
    public static Result get(FileItem file) {
        String key = StableKey.of(file);
        if (key == null || key.isEmpty()) return null;
        Result cached = RESULTS.get(key);
        if (cached != null) return cached;
        if (ABSENT.contains(key)) return null; // a miss we already looked up
        // Once the warmup has loaded the stored results, a key not in memory has no record.
        if (AiResultWarmup.isLoaded()) {
            ABSENT.add(key);
            return null;
        }
        // Before the warmup is done: one lookup in the store.
        CacheStore.AiRow stored = CacheStore.get().getAi(key);
        if (stored != null && stored.eyes() != null) {
            try {
                Result result = Result.valueOf(stored.eyes());
                RESULTS.put(key, result);
                return result;
            } catch (IllegalArgumentException ignored) {
                // An unknown value counts as no record.
            }
        }
        // A miss, or an unknown stored value, is remembered until put, override, seed or clear
        // runs for it.
        ABSENT.add(key);
        return null;
    }

    /**
     * A user's correction of the eye-state detection. {@code result} {@code null} clears the
     * correction. The closed-eyes tag in {@link ScanTags} is updated to match.
     */
    public static void override(FileItem file, Result result) {
        String key = StableKey.of(file);
        if (key == null || key.isEmpty()) return;
        // A null name clears the stored override.
        CacheStore.get().putAiOverride(key, "eyes", result == null ? null : result.name());
        if (result == null) {
            // The in-memory value falls back to the stored detected result, if there is one.
            RESULTS.remove(key);
            CacheStore.AiRow detected = CacheStore.get().getAi(key);
            if (detected != null && detected.eyes() != null) seed(key, detected.eyes());
        } else {
            RESULTS.put(key, result);
            ABSENT.remove(key);
        }
        // With a correction, any closed eye sets the tag; without one, the stored
        // detection sets it only for BOTH_CLOSED.
        CacheStore.AiRow stored = ScanTags.stored(key);
        ScanTags.corrected(file, ScanTags.Kind.CLOSED_EYES, result != null
                ? result == Result.ANY_CLOSED || result == Result.BOTH_CLOSED
                : stored != null && "BOTH_CLOSED".equals(stored.eyes()));
    }

    /** Whether the user has corrected this file's eye-state detection ({@code eyes} field). */
    public static boolean isOverridden(FileItem file) {
        String key = StableKey.of(file);
        if (key == null || key.isEmpty()) return false;
        CacheStore.AiRow row = CacheStore.get().getAiOverrides(key);
        return row != null && row.eyes() != null;
    }

    /** Seeds one file's state from a stored value. */
    static void seed(String key, String name) {
        try {
            RESULTS.put(key, Result.valueOf(name));
            // Unknown names leave both the state and any remembered miss untouched.
            ABSENT.remove(key); // a record beats an earlier miss
        } catch (IllegalArgumentException ignored) {
            // An unknown value is not recorded.
        }
    }

    /** Whether the cache holds anything. */
    public static boolean isEmpty() {
        return RESULTS.isEmpty();
    }

    /** Number of recorded files. */
    public static int size() {
        return RESULTS.size();
    }

    /** Empties the in-memory cache (the persistent store is untouched). */
    public static void clear() {
        RESULTS.clear();
        // Clearing both together means no miss is remembered across a clear.
        ABSENT.clear(); // the next reads go back to the store
    }

    /**
     * Purges the persisted AI results from the cache store, and the in-memory eye states.
     */
    public static void clearAll() {
        RESULTS.clear();
        CacheStore.get().clearAiResults();
    }
}
