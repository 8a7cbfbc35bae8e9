/*
 * Checks ExitGuard.exit together with AIService's gate. The third argument bounds the wait for a
 * running model and the fourth bounds how long the exit may take before a halt. halt and
 * systemExit are replaced by lambdas that only record "halt n" or "exit n" in calls, so each test
 * reads which ending happened, and in what order, without stopping the JVM. runModelFor plays a
 * running model by sleeping inside AIService.gated on a daemon thread. Both ExitGuard and the gate
 * are reset before and after each test, so the state left by a stop cannot leak between tests.
 */
package com.sytera.cullstack.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Quitting: a running model is waited for and never closed underneath; one that outlasts the wait ends in a halt, and hooks that hang are cut off at the limit. */
@Timeout(30)
class ExitGuardTest {
    /**
     * Synchronized because the hang limit can record its halt from another thread while the test
     * thread reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Interrupted and joined in tearDown, so a 20-second sleeper ends with its test.
     */
    private final List<Thread> workers = new ArrayList<>();

    @BeforeEach void setUp() {
        ExitGuard.resetForTest();
        ExitGuard.halt = code -> calls.add("halt " + code); // the test's JVM must survive being halted
        ExitGuard.systemExit = code -> calls.add("exit " + code);
    }

    @AfterEach void tearDown() throws Exception {
        AIService.resumeForTest(); // a test may end with the model still held
        ExitGuard.resetForTest();
        for (Thread t : workers) {
            t.interrupt();
            t.join(5000);
        }
    }

    /** Starts a thread that holds a model through the gate, and returns once it is inside, i.e. running. */
    private AtomicBoolean runModelFor(long millis) throws Exception {
        // Counted down only inside the gated body, so a return from runModelFor means the gate
        // admitted the work.
        CountDownLatch inside = new CountDownLatch(1);
        AtomicBoolean finished = new AtomicBoolean();
        Thread t = new Thread(() -> {
            try {
                AIService.gated(() -> {
                    inside.countDown();
                    // An interrupt from tearDown ends this sleep with an exception that the outer
                    // catch swallows, so finished stays false.
                    Thread.sleep(millis);
                    finished.set(true);
                    return null;
                });
            } catch (Exception ignored) {}
        }, "fake-model");
        // Daemon, so a model still sleeping can never keep the JVM alive.
        t.setDaemon(true);
        t.start();
        workers.add(t);
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        return finished;
    }

    @Test void withNothingRunningItExitsAtOnceThroughTheHooks() {
        long start = System.nanoTime();
        ArrayList<String> ran = new ArrayList<>();

        // Idle gate: neither the 2000 ms wait nor the 60 s limit comes into play, and the hook
        // runs before the recorded exit.
        ExitGuard.exit(0, () -> ran.add("last words"), 2000, 60_000);

        assertEquals(List.of("exit 0"), calls);
        assertEquals(List.of("last words"), ran);
        assertTrue(ms(start) < 1000, "no wait when idle: " + ms(start) + " ms");
        assertTrue(AIService.exiting());
    }

    @Test void aRunningModelFinishesBeforeTheExit() throws Exception {
        // A 400 ms model against a 5000 ms wait, so exit should return only after the model
        // finishes.
        AtomicBoolean finished = runModelFor(400);

        ExitGuard.exit(143, null, 5000, 60_000);

        assertTrue(finished.get(), "exit waited for the model");
        assertEquals(List.of("exit 143"), calls);
    }

    @Test void aModelThatOutlastsTheWaitIsNotClosedUnder() throws Exception {
        AtomicBoolean finished = runModelFor(20_000);
        long start = System.nanoTime();

        // A 300 ms wait against a 20 s model, so the wait must run out first.
        ExitGuard.exit(0, () -> calls.add("last words"), 300, 60_000);

        // The wait ran out with the model still inside: halted, so no hook closes it underneath
        assertEquals(List.of("halt 0"), calls, "halted; System.exit and the hooks never ran");
        assertFalse(finished.get());
        // At least the 300 ms wait, and well under the model's 20 s.
        assertTrue(ms(start) >= 300 && ms(start) < 3000, "bounded by the wait: " + ms(start) + " ms");
    }

    @Test void noModelStartsAfterTheStop() throws Exception {
        // Exiting closes the gate, and it stays closed because the stubbed systemExit never ends
        // the process.
        ExitGuard.exit(0, null, 1000, 60_000);

        AtomicBoolean started = new AtomicBoolean();
        Thread t = new Thread(() -> {
            try {
                AIService.gated(() -> {
                    started.set(true);
                    return null;
                });
            } catch (Exception ignored) {}
        }, "late-model");
        t.setDaemon(true);
        t.start();
        workers.add(t);

        // The 400 ms join times out while gated is still blocked.
        t.join(400);
        assertFalse(started.get(), "held at the gate");

        AIService.resumeForTest(); // only a test resumes the gate
        t.join(5000);
        assertTrue(started.get());
    }

    @Test void hooksThatHangAreCutOff() throws Exception {
        CountDownLatch halted = new CountDownLatch(1);
        ExitGuard.halt = code -> {
            calls.add("halt " + code);
            halted.countDown();
        };
        long start = System.nanoTime();

        // The stubbed exit never ends the process, so the 250 ms limit is what finally calls halt
        // with the same code.
        ExitGuard.exit(7, null, 1000, 250);

        // Right after exit returns, only the exit is recorded; the halt arrives later from the
        // limit.
        assertEquals(List.of("exit 7"), calls);
        assertTrue(halted.await(5, TimeUnit.SECONDS), "the limit fired");
        assertEquals(List.of("exit 7", "halt 7"), calls);
        assertTrue(ms(start) >= 250, "not before the limit: " + ms(start) + " ms");
    }

    @Test void aSecondQuitWhileTheFirstIsAtItIsIgnored() {
        ExitGuard.exit(0, null, 1000, 60_000);
        // The first exit left ExitGuard stopping (it is only reset by resetForTest), so this call
        // must record nothing.
        ExitGuard.exit(1, null, 1000, 60_000);

        assertEquals(List.of("exit 0"), calls);
    }

    /**
     * Nanoseconds to whole milliseconds, e.g. 350_000_000 ns gives 350.
     */
    private static long ms(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
