package com.sytera.cullstack.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Bootstraps file logging. The backend (slf4j-simple) reads its configuration lazily when the first
 * logger is requested, so call {@link #install()} before anything calls {@code LoggerFactory.getLogger}.
 *
 * <p>The app writes its log to {@code ~/.cullstack/logs/cullstack.log}; the previous run's file is
 * kept as {@code cullstack-prev.log}. When diagnostic mode is enabled the debug flag is set.
 * The FX watchdog is always started.
 */
public final class LogBootstrap {

    private static boolean done;

    private LogBootstrap() {}

    /** Apply logging config and file output. Safe to call more than once. */
    public static synchronized void install() {
        if (done) {
            return;
        }
        // Set before any setup step runs, so a failure further down is never retried by a later
        // call.
        done = true;
        // An explicit -Dcullstack.debug=true wins; otherwise the in-app Diagnostic log flag turns it on.
        if (!Boolean.getBoolean("cullstack.debug") && AppPreferences.isDiagnosticLog()) {
            // Set before applyLogLevel below, so the flag is already in place when it runs.
            System.setProperty("cullstack.debug", "true");
        }
        Debug.applyLogLevel();

        muteLibraryChatter();

        // Always write a log file so any run can be diagnosed after the fact. Rotate the previous
        // run's file aside so the newest session always sits in cullstack.log.
        try {
            Path dir = Path.of(System.getProperty("user.home"), ".cullstack", "logs");
            Files.createDirectories(dir);
            Path log = dir.resolve("cullstack.log");
            if (Files.exists(log)) {
                // REPLACE_EXISTING keeps only one previous run; without it the move fails once a
                // prev file exists, and the catch then leaves logging on stderr.
                Files.move(log, dir.resolve("cullstack-prev.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            // Only takes effect if no logger has been created yet.
            System.setProperty("org.slf4j.simpleLogger.logFile", log.toString());
        } catch (Exception ignored) {
            // If the file can't be set up we fall back to stderr, which is fine.
        }
        // The watchdog creates the first logger, so it starts only once the destination is set.
        FxWatchdog.start();
    }

    /**
     * Logs one {@code [session]} line naming the build, the machine and the runtime, so a log
     * file sent in says where it came from. Call after {@link #install()}.
     */
    public static void logSessionHeader(String version) {
        String host;
        try {
            host = java.net.InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "?";
        }
        // jpackage sets jpackage.app-path in an installed app's launcher.
        boolean packaged = System.getProperty("jpackage.app-path") != null;
        org.slf4j.LoggerFactory.getLogger(LogBootstrap.class).info(
                "[session] Cullstack {} host={} os={} {} ({}) java={} ({}) packaged={} debug={}",
                version, host, System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"), System.getProperty("java.version"),
                System.getProperty("java.vendor"), packaged, Debug.ALL);
    }

    /**
     * Suppress the noisy <em>library</em> loggers by setting them to {@code warn} — HttpClient,
     * sshj/smbj, JavaCV/FFmpeg.
     *
     * <p>These are only <em>defaults</em>: an explicit {@code -Dorg.slf4j.simpleLogger.log.<pkg>=...}
     * on the command line always wins.
     */
    private static void muteLibraryChatter() {
        String[] noisy = {
            "org.apache.http",          // HttpClient client + wire/headers
            "org.apache.http.wire",
            "org.apache.http.headers",
            "org.apache.hc",            // Apache HttpClient 5
            "httpclient.wire",
            "net.schmizz",              // sshj
            "com.hierynomus",           // sshj / smbj
            "org.bytedeco",             // JavaCV / FFmpeg / OpenCV internals
        };
        for (String pkg : noisy) {
            String key = "org.slf4j.simpleLogger.log." + pkg;
            // Only fill gaps, so a level given on the command line is kept.
            if (System.getProperty(key) == null) {
                System.setProperty(key, "warn");
            }
        }
    }
}
