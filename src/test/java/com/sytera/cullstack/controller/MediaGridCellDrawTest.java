/*
 * Checks three static helpers of MediaGridCell: two run against a real GraphicsContext and one
 * looks at files on disk. The @BeforeAll method tries once to bring up a JavaFX toolkit and
 * records the outcome in a flag. fxRun reads that flag, runs each canvas body on the JavaFX
 * application thread and blocks the test thread until the body finishes. Failures inside the body
 * are rethrown on the test thread, so assertions there count. The isDamaged test never calls
 * fxRun, so it runs even without a toolkit.
 */
package com.sytera.cullstack.controller;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Canvas state around {@link MediaGridCell}'s drawing helpers:
 * {@link MediaGridCell#drawUnreadable} has to put back what it found, and
 * {@code resetTextState} has to leave left-aligned baseline text.
 *
 * <p>Runs on a headless JavaFX toolkit ({@code glass.platform=Headless},
 * {@code prism.order=sw}) unless those properties are already set; the JavaFX
 * tests are skipped when the toolkit does not start.
 */
class MediaGridCellDrawTest {

    /**
     * Written only by startHeadlessToolkit and read by fxRun; false turns each canvas test into a
     * skip rather than a failure.
     */
    private static boolean toolkit;

    @BeforeAll
    static void startHeadlessToolkit() {
        try {
            // Both properties are filled in only when absent, so a run that already picked a
            // platform or renderer keeps it; they are set before Platform.startup starts the
            // toolkit.
            if (System.getProperty("glass.platform") == null) {
                System.setProperty("glass.platform", "Headless");
            }
            if (System.getProperty("prism.order") == null) {
                System.setProperty("prism.order", "sw");
            }
            CountDownLatch up = new CountDownLatch(1);
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running in this JVM, and then a runLater hop proves the FX thread is alive
                // instead.
                Platform.startup(up::countDown);
            } catch (IllegalStateException already) {
                Platform.runLater(up::countDown);
            }
            // await returns false after 20 seconds without a countdown, which leaves the canvas
            // tests skipped.
            toolkit = up.await(20, TimeUnit.SECONDS);
            // Keeps the JavaFX platform from exiting when its last window closes.
            Platform.setImplicitExit(false);
        } catch (Throwable t) {
            toolkit = false;
        }
    }

    /**
     * Unlike Runnable, this lets a test body throw checked exceptions.
     */
    private interface FxRun { void run() throws Exception; }

    private static void fxRun(FxRun body) throws Exception {
        Assumptions.assumeTrue(toolkit, "JavaFX headless platform did not start here");
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                body.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // A body that does not finish within 30 seconds ends in a TimeoutException, which
            // fails the test.
            done.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause, so the test reports the original assertion failure and not an
            // ExecutionException.
            if (e.getCause() instanceof Error err) throw err;
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    @Test
    void theUnreadablePlaceholderRestoresTheCanvasState() throws Exception {
        // Font and fill are set to non-default values, so the checks after the call can tell
        // restored state apart from defaults.
        fxRun(() -> {
            GraphicsContext g = new Canvas(150, 150).getGraphicsContext2D();
            Font theirs = Font.font("System", 13);
            g.setFont(theirs);
            g.setFill(Color.RED);

            // Confirms what a fresh context starts with, so the later checks compare against known
            // values.
            Assertions.assertEquals(TextAlignment.LEFT, g.getTextAlign(), "a new canvas draws text from its x");
            Assertions.assertEquals(VPos.BASELINE, g.getTextBaseline());

            MediaGridCell.drawUnreadable(g, 150, 150);

            Assertions.assertEquals(TextAlignment.LEFT, g.getTextAlign(),
                    "centred text must not outlive the placeholder");
            Assertions.assertEquals(VPos.BASELINE, g.getTextBaseline());
            Assertions.assertEquals(theirs, g.getFont());
            Assertions.assertEquals(Color.RED, g.getFill());
        });
    }

    @Test
    void aRedrawStartsFromLeftAlignedBaselineText() throws Exception {
        fxRun(() -> {
            GraphicsContext g = new Canvas(150, 150).getGraphicsContext2D();
            g.setTextAlign(TextAlignment.CENTER);
            g.setTextBaseline(VPos.CENTER);

            // The context starts out centred on both axes, so each assertion below can only pass
            // if resetTextState changed it.
            MediaGridCell.resetTextState(g);

            Assertions.assertEquals(TextAlignment.LEFT, g.getTextAlign());
            Assertions.assertEquals(VPos.BASELINE, g.getTextBaseline());
        });
    }

    /** A file that has vanished is not a damaged one. */
    @Test
    void aVanishedFileIsNotADamagedOne(@TempDir File tmp) throws Exception {
        File truncated = new File(tmp, "truncated.jpg");
        // A three-byte file named like a JPEG, which isDamaged must flag.
        Files.write(truncated.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 0x00});
        Assertions.assertTrue(MediaGridCell.isDamaged(truncated));

        File gone = new File(tmp, "deleted.jpg");
        Files.write(gone.toPath(), new byte[]{1, 2, 3});
        Assertions.assertTrue(gone.delete());

        // File.lastModified gives 0 for a missing file; isDamaged must still answer false for it,
        // as it does for null.
        Assertions.assertEquals(0L, gone.lastModified(), "what the thumbnail cache key is built from");
        Assertions.assertFalse(MediaGridCell.isDamaged(gone));
        Assertions.assertFalse(MediaGridCell.isDamaged(null));
    }
}
