package com.sytera.cullstack.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Speed diagnostic, silent unless {@code preview.timing} is enabled. For each
 * folder open it records when the listing finished, when the view was shown,
 * when thumbnail milestones were reached and when the last thumbnail appeared.
 * Lines go to standard output and are appended to {@code ~/.cullstack/speed.log}.
 */
public final class SpeedLog {

    /** Verbose per-open timing switch. */
    public static final boolean ON = Debug.on("preview.timing");

    private static final File FILE =
            new File(System.getProperty("user.home"), ".cullstack/speed.log");
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final int[] MILESTONES = {1, 10, 25, 50, 100, 250, 500, 1000, 5000, 10_000};

    // Open-local state: one folder open at a time.
    private static String tag;
    private static long t0;
    private static int media;
    private static final Set<String> seen = new HashSet<>();
    private static boolean allLogged;

    private SpeedLog() {}

    /** A folder is being opened; starts the clock and resets the per-open state. */
    public static synchronized void folderStart(String source, String name) {
        if (!ON) return;
        tag = source + " " + name;
        t0 = System.nanoTime();
        media = 0;
        seen.clear();
        allLogged = false;
        line("[FOLDER] open      " + tag);
    }

    /** Directory listing finished: {@code entries} files, {@code mediaCount} shown. */
    public static synchronized void folderListed(int entries, int mediaCount) {
        // Before the first folderStart, tag is null and the event is dropped.
        if (!ON || tag == null) return;
        media = mediaCount;
        line(String.format(Locale.ROOT, "[FOLDER] listed    %8.1f ms  %d entries, %d photos/videos",
                ms(t0), entries, mediaCount));
    }

    /** The view is populated and shown; logs elapsed time and heap usage. */
    public static synchronized void folderShown() {
        if (!ON || tag == null) return;
        var rt = Runtime.getRuntime();
        // 1,048,576 bytes. Heap in use is total minus free.
        long mb = 1024 * 1024;
        line(String.format(Locale.ROOT, "[FOLDER] shown     %8.1f ms  (heap %d of %d MB)",
                ms(t0), (rt.totalMemory() - rt.freeMemory()) / mb, rt.maxMemory() / mb));
    }

    /** One free-form diagnostic line. */
    public static void note(String message) {
        if (ON) line(message);
    }

    /** A thumbnail was drawn for {@code path}; logs milestones of distinct thumbnails. */
    public static synchronized void thumbShown(String path) {
        // The checks run before seen.add, so a path is recorded only while an open is active and
        // not finished. A path that repeats adds nothing and is ignored.
        if (!ON || tag == null || path == null || allLogged || !seen.add(path)) return;
        int n = seen.size();
        for (int milestone : MILESTONES) {
            // A milestone at or above the media count is skipped. With 50 media the lines are 1,
            // 10 and 25, and 50 is written as the ALL line.
            if (n == milestone && milestone < media) {
                line(String.format(Locale.ROOT, "[FOLDER] thumbs %4d %8.1f ms", n, ms(t0)));
            }
        }
        // This depends on folderListed running first. While media is 0, neither the ALL line nor
        // any milestone line is written.
        if (media > 0 && n >= media) {
            allLogged = true;
            line(String.format(Locale.ROOT, "[FOLDER] thumbs ALL %8.1f ms  (%d)", ms(t0), n));
        }
    }

    // ---- single-image cull pipeline ------------------------------------

    /** One single-image decode: format, byte length, pixel dimensions. */
    public static void cull(String phase, long startNanos, String format,
                            String name, long bytes, double width, double height) {
        if (!ON) return;
        // Bytes are shown in MiB, so 3,145,728 bytes prints as 3.0 MB. Width and height print
        // without decimals.
        line(String.format(Locale.ROOT, "[CULL] %-7s %8.1f ms  %-6s %-32s %6.1f MB  %5.0fx%-5.0f",
                phase, ms(startNanos), format, name, bytes / (1024.0 * 1024.0), width, height));
    }

    /**
     * The parameter shadows the field, so cull can time from its own start.
     */
    private static double ms(long t0) {
        return (System.nanoTime() - t0) / 1_000_000.0;
    }

    /**
     * Synchronized so that lines from several threads stay whole. The file is opened and closed
     * for each line, and write errors are ignored so timing never disturbs the caller.
     */
    private static synchronized void line(String message) {
        String stamped = LocalDateTime.now().format(TS) + " " + message;
        System.out.println(stamped);
        try {
            var parent = FILE.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            try (var out = new FileWriter(FILE, true)) {
                out.write(stamped);
                out.write(System.lineSeparator());
            }
        } catch (IOException ignore) {
        }
    }
}
