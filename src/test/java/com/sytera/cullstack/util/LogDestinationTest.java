package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogDestinationTest {

    /**
     * The logging backend must be configured BEFORE anything touches SLF4J, because
     * SimpleLogger binds its output stream when the first logger's class is initialised
     * and never again.
     */
    @Test
    void theLogDestinationIsSetBeforeAnythingCreatesALogger() throws IOException {
        Path src = Path.of("src/main/java/com/sytera/cullstack/util/LogBootstrap.java");
        assumeSource(src);
        List<String> lines = Files.readAllLines(src, StandardCharsets.UTF_8);

        // indexOf gives -1 when absent, so "> 0" fails on a missing call. Both strings must be on
        // the same line.
        int destination = indexOf(lines, "simpleLogger.logFile", "setProperty");
        assertTrue(destination > 0, "log destination is never set");

        // The call that first creates a logger.
        int firstLogger = indexOf(lines, "FxWatchdog.start()", null);
        assertTrue(firstLogger > 0, "FxWatchdog.start() not found");

        // Compares the order of the first matching lines in the source text, not the order of
        // calls at run time. The message adds 1 to turn 0-based indexes into editor line numbers.
        assertTrue(destination < firstLogger,
                "FxWatchdog.start() is at line " + (firstLogger + 1)
                        + " but the log file is only set at line " + (destination + 1)
                        + " — the stream is bound to System.err before the path exists");
    }

    /**
     * LogBootstrap itself must not hold a static logger: loading the class would
     * initialise SimpleLogger before install() sets the destination.
     */
    @Test
    void logBootstrapDoesNotHoldALogger() throws IOException {
        Path src = Path.of("src/main/java/com/sytera/cullstack/util/LogBootstrap.java");
        assumeSource(src);
        List<String> lines = Files.readAllLines(src, StandardCharsets.UTF_8);
        int lastCreation = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A match needs both "LoggerFactory.getLogger" and "static" on one line.
            if (line.contains("LoggerFactory.getLogger") && line.contains("static")) {
                lastCreation = i;
            }
        }
        assertEquals(-1, lastCreation,
                "a static logger field initialises SimpleLogger when this class loads, "
                        + "which is before install() can set anything");
        // Also confirms the destination is set, so this test fails when setProperty is missing.
        assertTrue(indexOf(lines, "simpleLogger.logFile", "setProperty") > 0);
    }

    @Test
    void theSessionHeaderNamesTheMachineAndBuild() throws IOException {
        Path src = Path.of("src/main/java/com/sytera/cullstack/util/LogBootstrap.java");
        assumeSource(src);
        String text = Files.readString(src, StandardCharsets.UTF_8);

        assertTrue(text.contains("[session]"), "no session header");
        // Plain substring checks anywhere in the file, not only inside the header.
        for (String field : new String[] {"host=", "os=", "java=", "packaged=", "debug="}) {
            assertTrue(text.contains(field), "session header is missing " + field);
        }
    }

    /**
     * A failed assumption reports the test as skipped, not failed.
     */
    private static void assumeSource(Path src) {
        // The source is read relative to the working directory; skip when it isn't there.
        assumeTrue(Files.isReadable(src), "source not available from this working directory");
    }

    private static int indexOf(List<String> lines, String needle, String alsoOnLine) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines starting with // or * (block and Javadoc bodies) are ignored. A comment after
            // code on the same line still matches.
            if (line.trim().startsWith("//") || line.trim().startsWith("*")) {
                continue; // skip comment lines
            }
            // A null alsoOnLine matches on the needle alone.
            if (line.contains(needle) && (alsoOnLine == null || line.contains(alsoOnLine))) {
                return i;
            }
        }
        return -1;
    }
}
