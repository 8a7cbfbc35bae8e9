package com.sytera.cullstack.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot, on-demand bulk load of the persisted AI results into the
 * in-memory AI caches — {@link FaceCountCache}, {@link PersonCountCache},
 * {@link NSFWCache}, {@link EyeStateCache}.
 *
 * <p>Gated behind {@link #ensureLoaded} so callers can request it from any
 * code path without duplicating work.
 */
public final class AiResultWarmup {

    private static final Logger log =
            LoggerFactory.getLogger(AiResultWarmup.class);

    private static volatile boolean done;

    private AiResultWarmup() {}

    /** Idempotent. Subsequent calls are a single volatile-read no-op
     *  until {@link #invalidate()} is called. */
    public static void ensureLoaded() {
        // Double-checked: concurrent first callers block here and then return without loading
        // again.
        if (done) return;
        synchronized (AiResultWarmup.class) {
            if (done) return;
            long t0 = System.nanoTime();
            Map<String, CacheStore.AiRow> ai = CacheStore.get().getAllAi();
            for (var e : ai.entrySet()) {
                String key = e.getKey();
                CacheStore.AiRow r = e.getValue();
                // Null columns are skipped, so each row seeds only the caches it has a value for.
                if (r.faces() != null) FaceCountCache.seed(key, r.faces());
                if (r.people() != null) PersonCountCache.seed(key, r.people());
                if (r.nsfw() != null) NSFWCache.seed(key, r.nsfw().floatValue());
                if (r.eyes() != null) EyeStateCache.seed(key, r.eyes());
            }

            // Set even when the store is empty, so an empty store is not queried on every call.
            done = true;
            if (!ai.isEmpty())
                log.debug(String.format("[ai-cache] loaded %d rows in %.0f ms",
                        ai.size(), (System.nanoTime() - t0) / 1e6));
        }
    }

    public static boolean isLoaded() { return done; }

    /** Force a re-load on the next {@link #ensureLoaded()}. */
    public static void invalidate() {
        // The in-memory caches are not cleared here; the next ensureLoaded seeds them again from
        // the store.
        done = false;
    }
}
