/*
 * Runs a function on the most recently submitted image on one low-priority daemon thread, then
 * hands the image and result to a callback on the JavaFX thread. Each submit replaces any job not
 * yet started, so a burst of images collapses to the newest one. A generation counter stamped on
 * each job lets cancel() discard both queued work and results still on their way to the FX thread.
 */
package com.sytera.cullstack.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.image.Image;

final class LatestImageWorker<R> {

    private record Job(Image img, int gen) {}

    private final ExecutorService thread;
    private final Function<Image, R> work;
    private final BiConsumer<Image, R> onFx;

    /**
     * Holds at most one pending job; a later submit overwrites it.
     */
    private final AtomicReference<Job> waiting = new AtomicReference<>();
    /**
     * True while a drain is queued or running, so at most one drain runs at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicInteger gen = new AtomicInteger();

    LatestImageWorker(String threadName, Function<Image, R> work, BiConsumer<Image, R> onFx) {
        this.work = work;
        this.onFx = onFx;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    void submit(Image img) {
        if (img == null || thread.isShutdown()) return;
        waiting.set(new Job(img, gen.incrementAndGet()));
        // Only the caller that flips busy from false to true schedules a drain; the others count
        // on the running drain to pick up their job.
        if (busy.compareAndSet(false, true)) thread.submit(this::drain);
    }

    void cancel() {
        gen.incrementAndGet();   // invalidate queued + in-flight results
        waiting.set(null);       // drop the not-yet-started one
    }

    void dispose() {
        cancel();
        thread.shutdownNow();
    }

    private void drain() {
        try {
            for (Job job; (job = waiting.getAndSet(null)) != null; ) {
                final Job current = job;
                final int g = current.gen();
                // A newer submit() also moves gen on, so a superseded job is skipped here too.
                if (g != gen.get()) continue;   // cancelled before we started
                final R result;
                try {
                    result = work.apply(current.img());
                } catch (RuntimeException ignored) {
                    continue;                   // skip a failed job
                }
                Platform.runLater(() -> {
                    // Checked again on the FX thread, because cancel() or a newer submit() may
                    // have run while the work executed.
                    if (g == gen.get()) onFx.accept(current.img(), result);
                });
            }
        } finally {
            busy.set(false);
            // A submit() whose CAS saw busy==true relies on this drain. After releasing, if work
            // arrived in the window, re-claim the flag and re-drain on the executor.
            if (waiting.get() != null && busy.compareAndSet(false, true)) {
                thread.submit(this::drain);
            }
        }
    }
}
