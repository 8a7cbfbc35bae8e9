package com.sytera.cullstack.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Per-profile tracking of in-flight connect attempts with stale tolerance:
 * an attempt older than the stale limit may be taken over by a new one,
 * which inherits its callbacks and marks the old attempt as abandoned.
 * Pure logic without JavaFX; spawning workers is left to the caller.
 */
final class ConnectsInFlight {

    /**
     * Two minutes.
     */
    static final long STALE_MS = 120_000;

    static final class Attempt {
        private final String profileId;
        private final long startedMs;
        private final List<Runnable> callbacks = new ArrayList<>();
        /** True when this attempt displaced an older stale attempt. */
        private final boolean tookOver;
        private boolean abandoned;
        private boolean finished;

        private Attempt(String profileId, long startedMs, boolean tookOver) {
            this.profileId = profileId;
            this.startedMs = startedMs;
            this.tookOver = tookOver;
        }

        synchronized boolean abandoned() { return abandoned; }

        boolean tookOverFromStale() { return tookOver; }
    }

    @FunctionalInterface
    interface Body { void run() throws Exception; }

    /**
     * The map is not synchronized. begin, finish and inFlight must be confined to one thread or
     * synchronized by the caller.
     */
    private final Map<String, Attempt> attempts = new HashMap<>();
    private final LongSupplier clockMs;
    private final long staleMs;

    ConnectsInFlight() { this(System::currentTimeMillis, STALE_MS); }

    ConnectsInFlight(LongSupplier clockMs, long staleMs) {
        this.clockMs = clockMs;
        this.staleMs = staleMs;
    }

    /**
     * Registers a callback for {@code profileId} and decides about a spawn.
     *
     * @return the new {@link Attempt} when the caller should spawn a worker,
     *         {@code null} when the attempt was coalesced onto an in-flight one
     */
    Attempt begin(String profileId, Runnable callback, boolean startupPrefetch) {
        Attempt attempt = attempts.get(profileId);
        // A startup prefetch always coalesces onto an existing attempt, even a stale one. Other
        // callers coalesce only onto a non-stale attempt.
        if (attempt != null && (startupPrefetch || !stale(attempt))) {
            if (callback != null) attempt.callbacks.add(callback);
            return null;
        }
        // tookOver is true only when an older attempt existed, which at this point is always a
        // stale one.
        Attempt fresh = new Attempt(profileId, clockMs.getAsLong(), attempt != null);
        if (attempt != null) {
            // Set under the attempt's monitor, so a concurrent register either ran its body before
            // this or sees abandoned and refuses.
            synchronized (attempt) { attempt.abandoned = true; }
            // the fresh attempt carries the stale one's callbacks forward
            fresh.callbacks.addAll(attempt.callbacks);
            // Cleared so the stale attempt's callbacks exist only on the fresh attempt. Its own
            // finish returns null anyway, since it is no longer registered.
            attempt.callbacks.clear();
        }
        if (callback != null) fresh.callbacks.add(callback);
        attempts.put(profileId, fresh);
        return fresh;
    }

    /**
     * Completes {@code attempt}: removes it from the in-flight set if it is
     * still the registered one and returns the callbacks to replay. Returns
     * {@code null} when the attempt was already finished or superseded.
     */
    List<Runnable> finish(Attempt attempt) {
        // A second finish on the same attempt returns null.
        if (attempt == null || attempt.finished) return null;
        attempt.finished = true;
        // A superseded attempt is marked finished but replays nothing; its callbacks moved to the
        // attempt that took over.
        if (attempts.get(attempt.profileId) != attempt) return null;
        attempts.remove(attempt.profileId);
        // The list is copied before clearing, so the caller gets a list that later changes cannot
        // touch.
        List<Runnable> replay = new ArrayList<>(attempt.callbacks);
        attempt.callbacks.clear();
        return replay;
    }

    /** Is a non-stale connect in flight for {@code profileId}? */
    boolean inFlight(String profileId) {
        Attempt attempt = attempts.get(profileId);
        return attempt != null && !stale(attempt);
    }

    private boolean stale(Attempt attempt) {
        // Stale exactly at the limit. For example, started at 0 with a limit of 120000, the
        // attempt is stale at 120000.
        return clockMs.getAsLong() - attempt.startedMs >= staleMs;
    }

    /**
     * Wraps an attempt's body: once the attempt is abandoned, the body is
     * skipped. Exceptions are passed to {@code onFailure}, non-IO ones
     * wrapped in an {@link IOException}.
     */
    static Runnable guard(Attempt attempt, Body body, Consumer<IOException> onFailure) {
        return () -> {
            // Abandonment is checked once, before the body. An attempt abandoned while its body
            // runs is not stopped.
            if (attempt != null && attempt.abandoned()) return;
            try {
                body.run();
            } catch (IOException e) {
                onFailure.accept(e);
            } catch (Throwable t) {
                // A null message falls back to toString so the IOException always carries text.
                onFailure.accept(new IOException(
                        t.getMessage() != null ? t.getMessage() : t.toString(), t));
            }
        };
    }

    /**
     * Runs {@code body} under the attempt's monitor unless the attempt was
     * already abandoned, in which case it returns {@code false} and the body
     * does not run. A {@code null} attempt runs the body unconditionally.
     */
    static boolean register(Attempt attempt, Runnable body) {
        if (attempt == null) {
            body.run();
            return true;
        }
        // This is the same monitor begin holds while setting abandoned.
        synchronized (attempt) {
            if (attempt.abandoned) return false;
            body.run();
            return true;
        }
    }
}
