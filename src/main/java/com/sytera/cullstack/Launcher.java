package com.sytera.cullstack;

/**
 * Non-JavaFX entry point that delegates to {@link Cullstack#main}.
 *
 * Keep this class trivial: no imports of JavaFX, no static init that touches
 * JavaFX.
 */
public final class Launcher {
    /**
     * This class does not extend Application, so the JVM can start it with JavaFX on the class
     * path.
     */
    public static void main(String[] args) {
        // Install the rotating stdout/stderr log before any app code runs, so
        // even early launch failures land in the log file.
        com.sytera.cullstack.util.LogBootstrap.install();
        Cullstack.main(args);
    }
}
