/*
 * Exercises LocalCopy's single-file and tree copies inside temporary directories. Each test builds
 * source files, runs copyFile or copyTree with a progress callback and a cancel supplier, then
 * checks the target's bytes, its modification time and the reported events. It also checks that no
 * file ending in ".part" is left anywhere under the directory. Cancellation is triggered from
 * inside the progress or finished callbacks, which flip the flag the cancel supplier reads, so the
 * copy is stopped mid-flight and must throw Transfers.Cancelled. copyTree is called with a cancel
 * supplier, a FileListener and a created-path callback, optionally followed by a worker count, and
 * null stands in for callbacks a test does not need.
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
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup has to come out byte-for-byte, keep its date, and never leave a partial file behind,
 * whether it completes or is cancelled.
 */
class LocalCopyTest {

    /** Bytes with a ramp to them, so truncation, skipped blocks and zero-fill are all visible. */
    private static File ramp(final File dir, final String name, final int size) throws IOException {
        // The value is (i * 7) mod 256, and because 7 is odd the pattern only repeats every 256
        // bytes; for example i = 37 gives 259, stored as 3, so a shifted, dropped or zeroed block
        // changes the bytes compared.
        final byte[] bytes = new byte[size];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        final File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Scratch files must never survive, whatever happened. */
    private static void assertNoScratchFiles(final File dir) throws IOException {
        // Files.walk descends into nested folders such as "out", and try-with-resources closes the
        // stream so its directory handles are released.
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            final List<Path> parts = walk
                    .filter(path -> path.getFileName().toString().endsWith(".part"))
                    .toList();
            assertTrue(parts.isEmpty(), "scratch files left behind: " + parts);
        }
    }

    @Test
    void aCompleteCopyIsByteForByteAndKeepsTheDate(@TempDir final File dir) throws IOException {
        // 3 MiB + 123 = 3,145,851 bytes, so any fixed chunk size leaves a partial final chunk to
        // be copied.
        final File source = ramp(dir, "IMG_0001.JPG", 3 * 1024 * 1024 + 123); // not a multiple of anything
        // A fixed epoch-millisecond value; setLastModified can return false on some file systems,
        // so the result is asserted before the copy relies on it.
        final long day = 1_600_000_000_000L;
        assertTrue(source.setLastModified(day));
        // The target sits one folder down, and mkdirs creates that folder before the copy runs.
        final File target = new File(dir, "out" + File.separator + "IMG_0001.JPG");
        target.getParentFile().mkdirs();

        final AtomicInteger ticks = new AtomicInteger();
        // The progress callback only counts calls, and the cancel supplier always answers false,
        // so this copy runs to completion.
        LocalCopy.copyFile(source, target, bytes -> ticks.incrementAndGet(), () -> false);

        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
        assertEquals(day, target.lastModified(), "modified time should travel with the copy");
        // At least three calls for a file just over 3 MiB rules out a single report made only at
        // the end.
        assertTrue(ticks.get() >= 3, "progress should be reported per chunk, got " + ticks.get());
        assertNoScratchFiles(dir);
    }

    @Test
    void progressIsCumulativeMonotonicAndEndsAtTheSize(@TempDir final File dir) throws IOException {
        final File source = new File(dir, "big.mov");
        // 3 MiB + 12345 = 3,158,073 bytes, filled from a Random seeded with 7 so every run copies
        // the same data.
        final byte[] bytes = new byte[3 * 1024 * 1024 + 12345]; // irregular on purpose
        new Random(7).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        final File target = new File(dir, "copy.mov");

        final List<Long> reports = new ArrayList<>();
        LocalCopy.copyFile(source, target, reports::add, () -> false);

        assertTrue(reports.size() >= 4, "one report per chunk: " + reports);
        long last = 0;
        for (final long reported : reports) {
            // A strict increase means reports are running totals, with no repeated value and no
            // report of zero.
            assertTrue(reported > last, "cumulative and climbing: " + reports);
            last = reported;
        }
        // The final running total must equal the source size, 3,158,073 bytes here.
        assertEquals(bytes.length, last, "the last report is the whole file");
        assertEquals(bytes.length, target.length());
    }

    @Test
    void aTreeCopyReportsEachFileStartProgressAndFinish(@TempDir final File dir) throws IOException {
        final File src = new File(dir, "shoot");
        final File day1 = new File(src, "day1");
        assertTrue(day1.mkdirs());
        final byte[] big = new byte[2 * 1024 * 1024 + 500];
        Files.write(new File(src, "a.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(day1, "b.mov").toPath(), big);

        final File dest = new File(dir, "copy");
        // A synchronized list and a concurrent map let the listener be called from more than one
        // thread, since copyTree can run with several workers.
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Long> latest = new ConcurrentHashMap<>();

        // The trailing null leaves out the created-path callback.
        LocalCopy.copyTree(src, dest, () -> false, new LocalCopy.FileListener() {
            @Override
            public void started(final File source, final long bytes) {
                events.add("start " + source.getName() + " " + bytes);
            }

            @Override
            public void progress(final File source, final long copied) {
                latest.put(source.getName(), copied);
            }

            @Override
            public void finished(final File source, final long bytes) {
                events.add("done " + source.getName() + " " + bytes);
            }

            @Override
            public void failed(final File source) {
                events.add("failed " + source.getName());
            }
        }, null);

        // Each file's own size, not a running total.
        assertTrue(events.contains("start a.jpg 3") && events.contains("done a.jpg 3"), events.toString());
        assertTrue(events.contains("start b.mov " + big.length)
                && events.contains("done b.mov " + big.length), events.toString());
        // Exactly four events means one start and one done per file, no failures, and no events
        // for the folders.
        assertEquals(4, events.size(), "a start and a done per file, nothing for the folders: " + events);
        // The latest progress for b.mov must be its own 2 * 1048576 + 500 = 2,097,652 bytes, not
        // that figure plus a.jpg's 3 bytes.
        assertEquals(Long.valueOf(big.length), latest.get("b.mov"),
                "the file's OWN bytes, not a running total");
        assertEquals(Long.valueOf(3L), latest.get("a.jpg"));
        // A file's start is reported before its finish.
        assertTrue(events.indexOf("start a.jpg 3") < events.indexOf("done a.jpg 3"));

        // Cancelled part way through b.mov: the interrupted file is reported as failed.
        final File dest2 = new File(dir, "copy2");
        final List<String> events2 = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger ticks = new AtomicInteger();
        // The cancel supplier turns true after the second progress report for b.mov, so b.mov is
        // stopped part way.
        assertThrows(Transfers.Cancelled.class, () -> LocalCopy.copyTree(src, dest2, () -> ticks.get() >= 2,
                new LocalCopy.FileListener() {
                    @Override
                    public void started(final File source, final long bytes) {
                        events2.add("start " + source.getName());
                    }

                    @Override
                    public void progress(final File source, final long copied) {
                        if (source.getName().equals("b.mov")) {
                            ticks.incrementAndGet();
                        }
                    }

                    @Override
                    public void finished(final File source, final long bytes) {
                        events2.add("done " + source.getName());
                    }

                    @Override
                    public void failed(final File source) {
                        events2.add("failed " + source.getName());
                    }
                }, null));
        // Either file is accepted as the failed one, because the order in which the tree's files
        // are copied is not fixed here.
        assertTrue(events2.contains("failed b.mov") || events2.contains("failed a.jpg"),
                "the stopped file is reported failed: " + events2);
        assertFalse(events2.contains("done b.mov") && events2.contains("done a.jpg"),
                "not everything can have landed: " + events2);
        // Only dest2 is walked, so scratch files from the first, completed tree copy do not affect
        // this check.
        assertNoScratchFiles(dest2);
    }

    @Test
    void aCancelledCopyLeavesNothingUnderTheRealName(@TempDir final File dir) throws IOException {
        // A cancelled copy must never leave a partial file under the target's name.
        final File source = ramp(dir, "IMG_0002.JPG", 4 * 1024 * 1024);
        final File target = new File(dir, "out" + File.separator + "IMG_0002.JPG");
        target.getParentFile().mkdirs();

        final AtomicBoolean stop = new AtomicBoolean(false);
        assertThrows(Transfers.Cancelled.class, () -> LocalCopy.copyFile(source, target, bytes -> {
            // Once the running total reaches 1 MiB of the 4 MiB file, the flag flips and the
            // cancel supplier, which reads the same flag, stops the copy.
            if (bytes >= 1024 * 1024) {
                stop.set(true); // cancel midway, like the user pressing cancel
            }
        }, stop::get));

        // The partly written data must not appear under the target's name, only in a scratch file
        // that is later removed.
        assertFalse(target.exists(), "a truncated file was left under the photo's name");
        assertEquals(4 * 1024 * 1024L, source.length(), "source must be untouched");
        assertNoScratchFiles(dir);
    }

    @Test
    void aCancelledOverwriteKeepsTheOldFile(@TempDir final File dir) throws IOException {
        // A cancelled copy must never destroy a file that already sits at the target.
        final File source = ramp(dir, "new.jpg", 4 * 1024 * 1024);
        final File target = new File(dir, "out" + File.separator + "photo.jpg");
        target.getParentFile().mkdirs();
        // A file already holds the target's name, and after the cancelled copy it must still read
        // exactly "the old photo".
        Files.writeString(target.toPath(), "the old photo");

        final AtomicBoolean stop = new AtomicBoolean(false);
        assertThrows(Transfers.Cancelled.class, () -> LocalCopy.copyFile(source, target, bytes -> {
            if (bytes >= 1024 * 1024) {
                stop.set(true);
            }
        }, stop::get));

        assertEquals("the old photo", Files.readString(target.toPath()));
        assertNoScratchFiles(dir);
    }

    @Test
    void aCancelledTreeCopyStopsAndLeavesNoPartials(@TempDir final File dir) throws IOException {
        final File src = new File(dir, "Shoot");
        final File day = new File(src, "Day1");
        day.mkdirs();
        final File a = ramp(day, "a.jpg", 2 * 1024 * 1024);
        final File b = ramp(day, "b.jpg", 2 * 1024 * 1024);
        // Neither Backup nor Backup/Shoot exists before the copy, so copyTree has to create the
        // destination folders.
        final File target = new File(dir, "Backup" + File.separator + "Shoot");

        final AtomicBoolean stop = new AtomicBoolean(false);
        final AtomicInteger finished = new AtomicInteger();
        // Cancel as soon as the first file has been completed.
        final LocalCopy.FileListener listener = new LocalCopy.FileListener() {
            @Override
            public void started(final File source, final long totalBytes) {
                // not observed in this scenario
            }

            @Override
            public void progress(final File source, final long copiedBytes) {
                // not observed in this scenario
            }

            @Override
            public void finished(final File source, final long totalBytes) {
                finished.incrementAndGet();
                // The first completed file trips the flag, so the copy is stopped before or during
                // the second file.
                stop.set(true); // cancel the rest of the tree, like the user pressing the button
            }

            @Override
            public void failed(final File source) {
                // not observed in this scenario
            }
        };
        // One worker, so the split is exact: one file whole, the other untouched.
        assertThrows(Transfers.Cancelled.class,
                () -> LocalCopy.copyTree(src, target, stop::get, listener, null, 1));

        final File copiedA = new File(target, "Day1" + File.separator + "a.jpg");
        final File copiedB = new File(target, "Day1" + File.separator + "b.jpg");
        // A file counts as complete only when it exists and its length matches its source's 2 MiB.
        final int complete = (copiedA.isFile() && copiedA.length() == a.length() ? 1 : 0)
                + (copiedB.isFile() && copiedB.length() == b.length() ? 1 : 0);
        // Existence alone is counted here, so a leftover empty or truncated second file would
        // raise this count to 2.
        final int whole = (copiedA.exists() ? 1 : 0) + (copiedB.exists() ? 1 : 0);
        assertEquals(1, complete, "exactly one file should have been copied whole");
        assertEquals(1, whole, "the other must not exist, not even empty");
        assertEquals(1, finished.get());
        assertTrue(a.isFile() && b.isFile(), "source tree must be untouched");
        assertNoScratchFiles(dir);
    }

    @Test
    void anAlreadyCancelledCopyWritesNothing(@TempDir final File dir) throws IOException {
        final File source = ramp(dir, "x.jpg", 1024 * 1024);
        final File target = new File(dir, "y.jpg");
        // A null progress callback and a supplier that is already true require the copy to fail
        // before anything lands at the target.
        assertThrows(Transfers.Cancelled.class, () -> LocalCopy.copyFile(source, target, null, () -> true));
        assertFalse(target.exists());
        assertNoScratchFiles(dir);
    }

    @Test
    void aTreeCopyReportsOnlyThePathsItCreates(@TempDir final File dir) throws IOException {
        // A destination folder can exist before the copy starts; only the paths the copy
        // itself creates are reported.
        final File src = new File(dir, "shoot");
        final File day1 = new File(src, "Day1");
        final File day2 = new File(src, "Day2");
        assertTrue(day1.mkdirs() && day2.mkdirs());
        ramp(day1, "a.jpg", 10);
        ramp(day2, "b.jpg", 10);

        final File dest = new File(dir, "dest");
        final File destDay1 = new File(dest, "Day1");
        // Day1 already exists at the destination, so it must not be reported as created.
        assertTrue(destDay1.mkdirs()); // the pre-existing folder
        // A 5-byte a.jpg already sits in Day1, so copying the 10-byte a.jpg overwrites it instead
        // of creating it.
        ramp(destDay1, "a.jpg", 5);    // and a file of ours: overwriting must not be REPORTED

        final List<String> created = Collections.synchronizedList(new ArrayList<>());
        // The callback receives each created path and whether it is a directory, and records it
        // relative to dest, with "/" appended for directories.
        LocalCopy.copyTree(src, dest, null, null, (path, directory) -> created.add(
                dest.toPath().relativize(path.toPath()) + (directory ? "/" : "")));

        // Only Day2 and its b.jpg are expected, in that order, because the folder must exist
        // before its file is written.
        assertEquals(List.of("Day2/", "Day2" + File.separator + "b.jpg"),
                created.stream().map(s -> s.replace('\\', '/').replace("//", "/"))
                        .map(s -> s.equals("Day2/") ? s : s.replace('/', File.separatorChar)).toList());
        // The 5-byte file is now 10 bytes, so the overwrite happened even though it went
        // unreported.
        assertEquals(10L, new File(destDay1, "a.jpg").length(), "the existing file was overwritten, not reported");
    }

    @Test
    void aTreeCopyIntoTheFolderThatHoldsTheSourceCopiesItsFiles(@TempDir final File dir) throws IOException {
        // Overwriting p with its own subfolder p: the source lies under the destination.
        final File dest = new File(dir, "p");
        // The source is dir/p/p and the destination is its parent dir/p, so the copy writes into
        // the folder that contains the source.
        final File src = new File(dest, "p");
        assertTrue(src.mkdirs());
        final File a = ramp(src, "a.jpg", 10);
        // All three optional callbacks are null, so the copy runs without cancellation checks or
        // reporting.
        LocalCopy.copyTree(src, dest, null, null, null);
        // a.jpg must arrive beside the source folder with identical bytes.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(dest, "a.jpg").toPath()));
    }
}
