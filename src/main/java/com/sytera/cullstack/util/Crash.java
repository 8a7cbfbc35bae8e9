package com.sytera.cullstack.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Process-wide crash reporter. Uncaught exceptions from the threads and pools
 * created here are funnelled to a pluggable sink.
 *
 * <p>The reporter is pluggable so this module stays free of higher-level
 * code: callers use {@link #setReporter} with whatever sink they want.
 * {@link #report} drops a repeat of the same fault within a short window so a
 * tight loop of identical faults can't flood the sink.</p>
 */
public final class Crash {
    private Crash() {}

    /** Sink for a caught throwable. Defaults to a no-op. */
    private static volatile Consumer<Throwable> reporter = t -> {};

    /**
     * A null sink is ignored, so the reporter is never null.
     */
    public static void setReporter(Consumer<Throwable> r) { if (r != null) reporter = r; }

    // Loop guard: drop a repeat of the same fault within this window.
    private static volatile String lastSig = "";
    private static volatile long   lastAt  = 0;
    private static final  long     SUPPRESS_MS = 5_000;

    /** Record {@code t}. Never throws. */
    public static void report(Throwable t) {
        if (t == null) return;
        String sig = signature(t);
        long now = System.currentTimeMillis();
        // Only an identical signature inside 5,000 ms is dropped. A different fault, or the same
        // one 5s later, is reported and restarts the window.
        if (sig.equals(lastSig) && now - lastAt < SUPPRESS_MS) return; // same loop
        lastSig = sig; lastAt = now;
        // The sink's own failure is swallowed so reporting can never raise a second fault from
        // inside a handler.
        try { reporter.accept(t); } catch (Throwable ignore) { /* never re-throw */ }
    }

    private static String signature(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        return t.getClass().getName() + "@" + (st.length > 0 ? st[0].toString() : "?");
    }

    // ─── Error-bounded thread & worker-pool factories ──────────────────────
    // These return threads and pools whose task failures are reported here
    // instead of being lost.

    /** Daemon thread factory whose crashes are reported. */
    public static ThreadFactory factory(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((ot, ex) -> report(ex));
            return t;
        };
    }

    /** A daemon pool that grows as needed, reporting any crash. */
    public static ExecutorService cachedPool(String name) {
        // SynchronousQueue hands each task straight to a thread, creating one when none is idle.
        // Idle threads end after 60s, so the pool can shrink to zero.
        return new ReportingPool(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), factory(name));
    }

    /** A daemon fixed-size pool, reporting any crash. */
    public static ExecutorService fixedPool(int n, String name) {
        // Exactly n threads with an unbounded queue, so extra tasks wait rather than being
        // rejected.
        return new ReportingPool(n, n, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), factory(name));
    }

    /** {@link #fixedPool(int, String)} whose threads run at {@code priority}
     *  ({@link Thread#MIN_PRIORITY} for background work that must not slow the UI). */
    public static ExecutorService fixedPool(int n, String name, int priority) {
        ThreadFactory base = factory(name);
        return new ReportingPool(n, n, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = base.newThread(r);
                t.setPriority(priority);
                return t;
            });
    }

    /** {@link ThreadPoolExecutor} that routes a task's failure — thrown or carried
     *  in a {@code Future} from {@code submit} — to {@link #report}. */
    private static final class ReportingPool extends ThreadPoolExecutor {
        ReportingPool(int core, int max, long keep, TimeUnit unit,
                      BlockingQueue<Runnable> q, ThreadFactory tf) {
            super(core, max, keep, unit, q, tf);
        }
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            Throwable err = t;
            // submit() wraps the task in a FutureTask that stores the exception instead of
            // throwing it, so t is null here. Because isDone() is true, get() returns at once and
            // surfaces the stored failure.
            if (err == null && r instanceof Future<?> f && f.isDone()) {
                try { f.get(); }
                catch (CancellationException ce) { return; }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                catch (ExecutionException ee)   { err = ee.getCause(); }
            }
            // Cancellation and interruption return early above and are never reported.
            if (err != null) report(err);
        }
    }
}
