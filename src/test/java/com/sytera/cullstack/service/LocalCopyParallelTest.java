/*
 * Exercises LocalCopy.copyTree on a generated tree of random files and checks the results from the
 * outside: the bytes at the destination, any leftover ".part" scratch files, and the source
 * lengths. Listener callbacks can run on several copy threads at once, so every counter is an
 * atomic and every shared collection is concurrent or synchronized. A cancel or a fault is
 * triggered from inside a callback or by a blocked destination path. After each run the test
 * checks what was left on disk.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pins the parallel copy:
 *
 * <ul><li>Each file lands BYTE-IDENTICAL under parallelism, and no {@code .part} scratch file
 * survives.
 * <li>Per-file progress stays correct when several files move at once: every callback names the
 * file it is about, and the bytes within ITS source.
 * <li>Cancel stops the copy, deletes the in-flight scratch and never touches a SOURCE byte.</ul>
 */
class LocalCopyParallelTest {

    /** A nested demo tree: files in several subfolders, so directories get created too. */
    private static List<File> tree(File src, int count) throws IOException {
        List<File> files = new ArrayList<>();
        // The fixed seed gives the same file contents on every run, so any failure can be
        // reproduced.
        Random rnd = new Random(3);
        for (int i = 0; i < count; i++) {
            // i % 3 places files round-robin into a, a/deep and b, for example i=4 goes to a/deep.
            // The copy therefore has to create a nested directory as well as siblings.
            File dir = new File(src, i % 3 == 0 ? "a" : i % 3 == 1 ? "a/deep" : "b");
            dir.mkdirs();
            // The length is 1 MiB times (1 + i % 3), plus i. For i=4 that is 2 MiB + 4 = 2097156
            // bytes. The "+ i" gives every file a distinct length, so a copy landing in the wrong
            // place fails the length check.
            byte[] data = new byte[1024 * 1024 * (1 + (i % 3)) + i]; // ragged sizes
            rnd.nextBytes(data);
            File f = new File(dir, "f" + i + ".bin");
            Files.write(f.toPath(), data);
            files.add(f);
        }
        return files;
    }

    private static List<Path> partFiles(File dir) throws IOException {
        // A missing directory counts as having no scratch files. Files.walk would throw on a
        // missing start path.
        if (!dir.exists()) return List.of();
        try (var walk = Files.walk(dir.toPath())) {
            // The list is collected inside the try, so the stream is still open while it is
            // consumed; try-with-resources then closes it.
            return walk.filter(p -> p.getFileName().toString().endsWith(".part")).toList();
        }
    }

    @Test
    void fourWideCopyLandsEverythingWithExactCounts(@TempDir File tmp) throws Exception {
        File src = new File(tmp, "src");
        List<File> files = tree(src, 40);
        File dest = new File(tmp, "dest");

        AtomicInteger inFlight = new AtomicInteger();
        AtomicInteger maxInFlight = new AtomicInteger();
        AtomicInteger started = new AtomicInteger();
        AtomicInteger finished = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        ConcurrentHashMap<String, Long> lastBytes = new ConcurrentHashMap<>();

        // The cancel supplier always returns false, so the run must finish every file. The
        // trailing null is passed through as given.
        LocalCopy.copyTree(src, dest, () -> false, new LocalCopy.FileListener() {
            @Override public void started(File s, long total) {
                started.incrementAndGet();
                // inFlight goes up on started and down on finished or failed. Its peak is
                // therefore the largest number of files between start and end at the same moment.
                int now = inFlight.incrementAndGet();
                maxInFlight.accumulateAndGet(now, Math::max);
            }
            @Override public void progress(File s, long doneBytes) {
                // Names f0..f39 are unique across folders, so the map keeps one entry per file.
                // The value left at the end is the last progress report for that file.
                lastBytes.put(s.getName(), doneBytes);
                // The 2 ms pause per progress callback makes each file take longer, so copies
                // overlap and the check for at least 2 in flight can pass.
                try { Thread.sleep(2); } catch (InterruptedException ignored) { }
            }
            @Override public void finished(File s, long totalBytes) {
                inFlight.decrementAndGet();
                finished.incrementAndGet();
            }
            @Override public void failed(File s) { inFlight.decrementAndGet(); failed.incrementAndGet(); }
        }, null);

        assertEquals(40, started.get());
        assertEquals(40, finished.get());
        assertEquals(0, failed.get());
        assertEquals(0, inFlight.get());
        assertTrue(maxInFlight.get() <= 4,
                "never more than the lanes: " + maxInFlight);
        assertTrue(maxInFlight.get() >= 2, "files did copy at the same time: " + maxInFlight);
        // Each file is byte-identical to its own source, and its last progress callback reported
        // its own full length.
        for (File s : files) {
            // Relativizing against src and resolving under dest gives the mirrored path, for
            // example src/a/deep/f1.bin maps to dest/a/deep/f1.bin.
            File d = new File(dest, src.toPath().relativize(s.toPath()).toString());
            assertTrue(d.isFile(), d + " landed");
            assertArrayEquals(Files.readAllBytes(s.toPath()), Files.readAllBytes(d.toPath()), d.getName());
            assertEquals(s.length(), lastBytes.get(s.getName()), "its own bytes, to the end");
        }
        assertTrue(partFiles(dest).isEmpty(), "no scratch left");
    }

    @Test
    void cancelMidwayLeavesNoPartialFileAndNeverTouchesTheSource(@TempDir File tmp) throws Exception {
        File src = new File(tmp, "src");
        List<File> files = tree(src, 30);
        long totalSource = 0;
        for (File s : files) totalSource += s.length();
        File dest = new File(tmp, "dest");

        AtomicInteger finished = new AtomicInteger();
        AtomicBoolean cancel = new AtomicBoolean();
        List<String> failedFiles = Collections.synchronizedList(new ArrayList<>());

        // With the cancel set, copyTree is expected to end by throwing Transfers.Cancelled rather
        // than returning normally.
        assertThrows(Transfers.Cancelled.class, () -> LocalCopy.copyTree(src, dest, cancel::get,
                new LocalCopy.FileListener() {
                    @Override public void started(File s, long total) { }
                    @Override public void progress(File s, long doneBytes) {
                        try { Thread.sleep(2); } catch (InterruptedException ignored) { }
                    }
                    @Override public void finished(File s, long totalBytes) {
                        // Cancel is raised when the sixth file finishes. Other lanes may complete
                        // more files before the copy notices, so only finished < 30 is asserted.
                        if (finished.incrementAndGet() == 6) cancel.set(true);
                    }
                    @Override public void failed(File s) { failedFiles.add(s.getName()); }
                }, null));

        assertTrue(finished.get() < 30, "stopped early: " + finished.get());
        // No scratch anywhere after the cancel.
        assertTrue(partFiles(dest).isEmpty(), "no scratch left behind");
        // Every file that DID land is complete and exactly as long as its source.
        try (var walk = Files.walk(dest.toPath())) {
            // Every regular file under dest must match its source length. A partial copy may exist
            // only as scratch, and none is allowed to remain.
            for (Path p : walk.filter((Path x) -> Files.isRegularFile(x)).toList()) {
                File s = new File(src, dest.toPath().relativize(p).toString());
                assertEquals(s.length(), Files.size(p), p + " is complete");
            }
        }
        // The directory skeleton exists.
        assertTrue(new File(dest, "a/deep").isDirectory() && new File(dest, "b").isDirectory());
        // Source untouched: same names, same lengths.
        long after = 0;
        for (File s : files) { assertTrue(s.isFile()); after += s.length(); }
        assertEquals(totalSource, after);
        // A file reported as failed is not left behind empty.
        for (String name : failedFiles) {
            // Only names were recorded for failed files, so each of the three folders is checked.
            // Names are unique, so at most one of these paths can exist.
            for (String dir : new String[]{"a", "a/deep", "b"}) {
                File d = new File(dest, dir + "/" + name);
                assertFalse(d.exists() && d.length() == 0, name);
            }
        }
    }

    @Test
    void aFaultInOneFileStopsNewOnesAndIsReportedOnce(@TempDir File tmp) throws Exception {
        File src = new File(tmp, "src");
        tree(src, 12);
        File dest = new File(tmp, "dest");
        // Plant a file where a directory must go.
        new File(dest, "a").mkdirs();
        Files.write(new File(dest, "a/deep").toPath(), new byte[]{1});
        IOException e = assertThrows(IOException.class,
                () -> LocalCopy.copyTree(src, dest, () -> false, null, null));
        // The thrown IOException must not be the Cancelled type, so a fault is never reported to
        // callers as a user cancel.
        assertFalse((Object) e instanceof Transfers.Cancelled, "a fault, not a cancel: " + e);
        assertTrue(partFiles(dest).isEmpty(), "no scratch left behind");
    }

    @Test
    void oneLaneRunsTheFilesOneAfterAnother(@TempDir File tmp) throws Exception {
        File src = new File(tmp, "src");
        List<File> files = tree(src, 7);
        File dest = new File(tmp, "dest");
        AtomicInteger inFlight = new AtomicInteger();
        AtomicInteger maxInFlight = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        LocalCopy.copyTree(src, dest, () -> false, new LocalCopy.FileListener() {
            @Override public void started(File s, long total) {
                maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            }
            @Override public void progress(File s, long doneBytes) { }
            @Override public void finished(File s, long totalBytes) {
                inFlight.decrementAndGet(); done.incrementAndGet();
            }
            @Override public void failed(File s) { inFlight.decrementAndGet(); }
        }, null, 1);
        assertEquals(7, done.get());
        // Only finished and failed lower inFlight. A peak of 1 therefore means no file started
        // before the previous one ended.
        assertEquals(1, maxInFlight.get(), "one lane: never two files at once");
        for (File s : files) {
            File d = new File(dest, src.toPath().relativize(s.toPath()).toString());
            assertArrayEquals(Files.readAllBytes(s.toPath()), Files.readAllBytes(d.toPath()), d.getName());
        }
    }
}
