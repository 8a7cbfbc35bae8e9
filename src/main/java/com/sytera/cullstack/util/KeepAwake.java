package com.sytera.cullstack.util;

import java.io.File;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the machine from going to sleep while a long job runs. Held from {@link #start} until
 * {@link #close}.
 *
 * <ul>
 * <li>macOS: {@code caffeinate -i -w <our pid>}.</li>
 * <li>Linux: {@code systemd-inhibit} when installed, holding a child that ends with this
 *     process.</li>
 * <li>Windows: {@code SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED)} on a thread
 *     of its own.</li>
 * </ul>
 * The display may still sleep; only system sleep is held off. Both inhibitor processes watch
 * this process, so a crash never leaves the machine held awake.
 */
public final class KeepAwake implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(KeepAwake.class);

    private static final int ES_CONTINUOUS = 0x80000000;
    private static final int ES_SYSTEM_REQUIRED = 0x00000001;

    private final Process process;
    private final CountDownLatch release;

    private KeepAwake(Process process, CountDownLatch release) {
        this.process = process;
        this.release = release;
    }

    /**
     * Holds off system sleep for {@code reason} (shown by the OS where it lists inhibitors).
     * Null when this system offers no way to do so or the request failed.
     */
    public static KeepAwake start(String reason) {
        String pid = Long.toString(ProcessHandle.current().pid());
        try {
            if (SystemFiles.isMac()) {
                return new KeepAwake(new ProcessBuilder("caffeinate", "-i", "-w", pid).start(), null);
            }
            if (SystemFiles.isWindows()) {
                return windows();
            }
            if (onPath("systemd-inhibit")) {
                return new KeepAwake(new ProcessBuilder("systemd-inhibit",
                        "--what=sleep:idle", "--who=Cullstack", "--why=" + reason, "--mode=block",
                        "sh", "-c", "while kill -0 " + pid + " 2>/dev/null; do sleep 20; done").start(), null);
            }
        } catch (Throwable e) {
            log.warn("Could not hold off sleep: {}", e.toString());
        }
        return null;
    }

    /** Lets the machine sleep again. Safe to call more than once. */
    @Override
    public void close() {
        if (process != null) {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
        if (release != null) release.countDown();
    }

    /**
     * The execution state belongs to the thread that set it, so a thread of its own sets it,
     * waits for close and clears it.
     */
    private static KeepAwake windows() throws Throwable {
        MethodHandle set = Linker.nativeLinker().downcallHandle(
                SymbolLookup.libraryLookup("kernel32", Arena.global())
                        .find("SetThreadExecutionState").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        CountDownLatch release = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            try {
                int prev = (int) set.invokeExact(ES_CONTINUOUS | ES_SYSTEM_REQUIRED);
                if (prev == 0) log.warn("SetThreadExecutionState failed");
                release.await();
                int ignored = (int) set.invokeExact(ES_CONTINUOUS);
            } catch (Throwable e) {
                log.warn("Keep-awake thread ended: {}", e.toString());
            }
        }, "keep-awake");
        t.setDaemon(true);
        t.start();
        return new KeepAwake(null, release);
    }

    private static boolean onPath(String exe) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, exe).canExecute()) return true;
        }
        return false;
    }
}
