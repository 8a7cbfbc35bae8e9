package com.sytera.cullstack.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the FX application thread's stack when it stops answering. A daemon thread posts a
 * no-op to the FX thread every second; when none has run for {@link #STALL_MS}, the FX thread's
 * stack is logged once per stall, and its recovery is logged.
 *
 * <p>Loading this class creates a logger, so {@link #start()} must come after the log
 * destination is set.
 */
public final class FxWatchdog {

    private static final Logger log = LoggerFactory.getLogger(FxWatchdog.class);

    private static final long PING_MS = 1_000;
    private static final long STALL_MS = 5_000;

    private static final AtomicBoolean started = new AtomicBoolean();
    /** When the FX thread last ran a ping; 0 until the toolkit is up. */
    private static final AtomicLong lastPong = new AtomicLong();

    private FxWatchdog() {}

    /** Starts the watchdog thread. Later calls do nothing. */
    public static void start() {
        if (!started.compareAndSet(false, true)) return;
        Thread t = new Thread(FxWatchdog::run, "fx-watchdog");
        t.setDaemon(true);
        t.start();
    }

    private static void run() {
        boolean stalled = false;
        while (true) {
            try {
                Thread.sleep(PING_MS);
            } catch (InterruptedException e) {
                return;
            }
            try {
                Platform.runLater(() -> lastPong.set(System.currentTimeMillis()));
            } catch (IllegalStateException notYet) {
                // The toolkit is not running (yet, or in a headless run): nothing to watch.
                continue;
            }
            long last = lastPong.get();
            if (last == 0) continue;
            long quiet = System.currentTimeMillis() - last;
            if (quiet >= STALL_MS && !stalled) {
                stalled = true;
                log.warn("[watchdog] FX thread unresponsive for {} ms:{}", quiet, fxStack());
            } else if (quiet < STALL_MS && stalled) {
                stalled = false;
                log.warn("[watchdog] FX thread responsive again");
            }
        }
    }

    /** The FX application thread's stack, one frame a line; empty when the thread is not found. */
    private static String fxStack() {
        StringBuilder sb = new StringBuilder();
        for (var e : Thread.getAllStackTraces().entrySet()) {
            if (!"JavaFX Application Thread".equals(e.getKey().getName())) continue;
            for (StackTraceElement f : e.getValue()) sb.append("\n\tat ").append(f);
        }
        return sb.toString();
    }
}
