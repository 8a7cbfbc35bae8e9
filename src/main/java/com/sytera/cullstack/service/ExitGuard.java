package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the app down promptly once it is done with the user.
 *
 * <p>{@link #exit} flushes the preferences, gives the models a bounded time to stop,
 * and then ends the process. The shutdown hooks only get a bounded time as well, after
 * which the process is halted, so nothing can keep the JVM alive after an exit.
 */
public final class ExitGuard {

    private static final Logger log = LoggerFactory.getLogger(ExitGuard.class);

    /** How long we wait for models to stop at an exit. */
    public static final long AI_WAIT_MS = 2500;

    /**
     * How long we let the JVM's shutdown hooks run before the process is forced down.
     */
    public static final long HOOKS_LIMIT_MS = 3000;

    /** Forces the process down. Replaceable: Runtime.halt would end the test run. */
    static java.util.function.IntConsumer halt = Runtime.getRuntime()::halt;

    /** Ends the process the normal way, running the shutdown hooks. */
    static java.util.function.IntConsumer systemExit = System::exit;

    private static final AtomicBoolean INSTALLED = new AtomicBoolean();
    private static final AtomicBoolean LIMIT_STARTED = new AtomicBoolean();

    /** The final exit status, which the hook-limiter uses. */
    private static volatile int status;

    private ExitGuard() {}

    /** Adds the shutdown hook and the signal handlers. Only the first call has an effect. */
    public static void install() {
        // Only the first call gets through, so repeated calls never register a second shutdown
        // hook or signal handler.
        if (!INSTALLED.compareAndSet(false, true)) return;
        Thread hook = new Thread(ExitGuard::onExitHook, "exit-guard-hook");
        Runtime.getRuntime().addShutdownHook(hook);
        // Exit codes follow the shell's 128 + signal number rule: TERM is 15 (143), INT is 2
        // (130), HUP is 1 (129).
        handleSignal("TERM", 143);
        handleSignal("INT", 130);
        handleSignal("HUP", 129);
    }

    /** Quits with the given exit code. */
    public static void exit(int status) {
        exit(status, null);
    }

    /**
     * Quits: it asks the models to stop, waits up to {@link #AI_WAIT_MS} ms,
     * runs {@code afterStop} if given, and then ends the process.
     */
    public static void exit(int status, Runnable afterStop) {
        exit(status, afterStop, AI_WAIT_MS, HOOKS_LIMIT_MS);
    }

    private static final AtomicBoolean EXITING = new AtomicBoolean();

    /** {@link #exit(int, Runnable)} with configurable waits, for tests. */
    static void exit(int status, Runnable afterStop, long aiWaitMs, long hookWaitMs) {
        // Only the first caller goes on and ends the process; any later ones (the menu,
        // the window closing and a signal can all ask at once) return right away.
        if (!EXITING.compareAndSet(false, true)) return;
        // Set before anything else, so any limiter halt, including one started later, ends the
        // process with this status.
        ExitGuard.status = status;

        // Flush the preferences, then stop the models. If a model does not stop in time,
        // the process is halted at once, without the shutdown hooks.
        try { AppPreferences.flush(); } catch (RuntimeException e) { /* on our way anyway */ }
        if (!AIService.stopForExit(aiWaitMs)) {
            log.warn("[exit] a model was still running after " + aiWaitMs
                    + " ms; ending without the exit hooks");
            // Halting skips the shutdown hooks. System.exit would run onExitHook, which would wait
            // on the same stuck model again.
            halt.accept(status);
            return;
        }
        // The limiter starts before afterStop and System.exit, so a hanging afterStop or hook is
        // also cut off. The hookWaitMs deadline counts from here.
        limitHooks(hookWaitMs);
        if (afterStop != null) {
            try { afterStop.run(); } catch (RuntimeException e) { log.debug("[exit] " + e); }
        }
        systemExit.accept(status);
    }

    /** The shutdown hook. */
    private static void onExitHook() {
        // Does nothing if exit already started the limiter, so the earlier deadline holds. If exit
        // never ran, the halt uses status 0.
        limitHooks(HOOKS_LIMIT_MS);
        // Stop the models as well; if one does not let go in time, the limiter
        // halts the process.
        AIService.stopForExit(HOOKS_LIMIT_MS);
    }

    /**
     * Starts, only the first time, a daemon timer that halts the process with the
     * current status once {@code ms} have passed. Being a daemon, it does not itself
     * keep the process alive.
     */
    private static void limitHooks(long ms) {
        if (!LIMIT_STARTED.compareAndSet(false, true)) return;
        // Captured now, so a timer that is already running keeps the halt it started with even if
        // the field is replaced later.
        IntConsumer halt = ExitGuard.halt;
        Thread killer = new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // An interrupted timer ends without halting.
                return;
            }
            halt.accept(status);
        }, "exit-guard");
        killer.setDaemon(true);
        killer.start();
    }

    /**
     * On the given signal, runs {@link #exit(int)} with {@code exitCode}. It is done by
     * reflection because sun.misc.Signal is a JDK internal; if that is unavailable the
     * signal keeps its default behaviour.
     */
    private static void handleSignal(String name, int exitCode) {
        try {
            Class<?> signalClass = Class.forName("sun.misc.Signal");
            Class<?> handlerClass = Class.forName("sun.misc.SignalHandler");
            Object handler = Proxy.newProxyInstance(handlerClass.getClassLoader(),
                    new Class<?>[]{handlerClass},
                    (proxy, method, args) -> {
                        // handle(Signal): exit on a separate, non-daemon thread.
                        if ("handle".equals(method.getName())) {
                            // The signal's thread returns at once while exit waits on the models.
                            // Being non-daemon, this thread keeps the JVM up until exit ends it.
                            Thread t = new Thread(() -> exit(exitCode), "exit-on-" + name);
                            t.setDaemon(false);
                            t.start();
                            return null;
                        }
                        // The proxy also answers hashCode, equals and toString.
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            // Identity equality, which matches the identity hash above.
                            case "equals" -> proxy == args[0];
                            default -> "ExitGuard(" + name + ")";
                        };
                    });
            // An unknown or JVM-reserved signal name throws here or in handle below. The catch
            // leaves that signal with its default handling.
            Object signal = signalClass.getConstructor(String.class).newInstance(name);
            signalClass.getMethod("handle", signalClass, handlerClass).invoke(null, signal, handler);
        } catch (Throwable e) {
            // The signal keeps its default handling.
            log.debug("[exit] no handler for SIG" + name + ": " + e);
        }
    }

    /** Tests only: puts the guard back to a clean slate. */
    static void resetForTest() {
        EXITING.set(false);
        LIMIT_STARTED.set(false);
        halt = Runtime.getRuntime()::halt;
        systemExit = System::exit;
    }
}
