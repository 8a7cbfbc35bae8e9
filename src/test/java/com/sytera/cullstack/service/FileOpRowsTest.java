package com.sytera.cullstack.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The File Ops dialog holds these rows for a whole batch, advanced by several
 * workers at once. Every begin has to be withdrawn by exactly one end, or a
 * row stays in flight for good.
 */
class FileOpRowsTest {

    @Test
    void fourWorkersThousandsOfFilesLeaveNothingBehind() throws Exception {
        FileOpRows rows = new FileOpRows();
        // 4 workers of 2,000 files give 8,000 rows, each updated 2 to 501 times.
        final int workers = 4;
        final int filesPerWorker = 2_000;
        Set<Integer> ids = ConcurrentHashMap.newKeySet();
        ConcurrentLinkedQueue<Integer> added = new ConcurrentLinkedQueue<>();
        AtomicInteger lateUpdates = new AtomicInteger();
        // Workers are held until all have started, so their work overlaps as much as it can.
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(workers);

        for (int w = 0; w < workers; w++) {
            final int worker = w;
            Thread t = new Thread(() -> {
                try {
                    start.await();
                    // Seeded per worker so the sizes repeat from run to run.
                    Random rnd = new Random(worker);
                    for (int i = 0; i < filesPerWorker; i++) {
                        // Sizes run from 2 MiB to 501 MiB.
                        long size = (2 + rnd.nextInt(500)) * 1024L * 1024L;
                        FileOpRows.Row row = rows.begin("f" + worker + "_" + i, size);
                        Assertions.assertTrue(ids.add(row.id), "id reused: " + row.id);
                        added.add(row.id);
                        // Progress in 1 MiB steps, to stress the shared rows.
                        for (long sent = 0; sent < size;) {
                            // The last step is clamped to the size, so the final progress is
                            // exactly 1.0.
                            sent = Math.min(size, sent + (1L << 20));
                            // A row that is already gone here is a bug.
                            Assertions.assertNotNull(rows.update(row.id, sent));
                        }
                        Assertions.assertEquals(1.0, row.progress(), 1e-9);
                        // The row comes down exactly once.
                        Assertions.assertNotNull(rows.end(row.id));
                        // The sign records a removal, which works only while ids are positive.
                        added.add(-row.id);
                        // An update after the end finds no row.
                        if (rows.update(row.id, size) == null) {
                            lateUpdates.incrementAndGet();
                        }
                        // This comes after the late update, so that update must not have brought
                        // the ended row back.
                        Assertions.assertNull(rows.end(row.id), "a second end must count nothing");
                    }
                } catch (InterruptedException ignored) {
                } finally {
                    done.countDown();
                }
            }, "fm-fileop-" + w);
            // Daemon, so a worker stuck past the 60 s wait does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
        start.countDown();
        Assertions.assertTrue(done.await(60, TimeUnit.SECONDS), "workers finished");

        Assertions.assertEquals(workers * filesPerWorker, ids.size());
        Assertions.assertEquals(0, rows.liveCount(), "nothing in flight at the end");
        Assertions.assertEquals(0L, rows.inFlightBytes());
        Assertions.assertEquals(workers * filesPerWorker, lateUpdates.get(),
                "late updates are ignored");

        // Every added row came off, in order, in the test's own bookkeeping.
        Set<Integer> onScreen = new HashSet<>();
        // Each worker queues +id before -id for its own row, and the queue keeps each thread's
        // order. A remove met before its add means the bookkeeping broke.
        for (Integer id : added) {
            if (id > 0) {
                Assertions.assertTrue(onScreen.add(id), "added twice: " + id);
            } else {
                Assertions.assertTrue(onScreen.remove(-id), "removed before added, or twice: " + -id);
            }
        }
        Assertions.assertTrue(onScreen.isEmpty(), "rows still on screen: " + onScreen);
    }

    @Test
    void progressReadsBusyAndUnknownSizesAsIndeterminateNotEmpty() {
        FileOpRows rows = new FileOpRows();
        FileOpRows.Row row = rows.begin("a.mov", 100);
        Assertions.assertEquals(0.0, row.progress(), "nothing yet, a plain row shows empty");
        rows.update(row.id, 25);
        Assertions.assertEquals(0.25, row.progress(), 1e-9);
        // A lower count is ignored.
        rows.update(row.id, 10);
        Assertions.assertEquals(0.25, row.progress(), 1e-9, "progress never goes backwards");
        rows.update(row.id, 500);
        // 500 is held at the size of 100.
        Assertions.assertEquals(1.0, row.progress(), 1e-9, "clamped at the size");

        // Busy with no bytes counted yet: the row still has to show that
        // something is happening.
        FileOpRows.Row heicRow = rows.begin("b.heic", 100);
        rows.busy(heicRow.id);
        // -1.0 marks progress as indeterminate.
        Assertions.assertEquals(-1.0, heicRow.progress(), "busy with nothing landed: indeterminate");
        rows.update(heicRow.id, 100);
        Assertions.assertEquals(1.0, heicRow.progress(), 1e-9, "landed: full");

        // Size unknown reads the same as busy: working, not idle.
        FileOpRows.Row unknownRow = rows.begin("c", 0);
        Assertions.assertEquals(-1.0, unknownRow.progress(), "size unknown: indeterminate, never a 0% box");
        rows.update(unknownRow.id, 1);
        // With the size unknown, any landed byte reads as done.
        Assertions.assertEquals(1.0, unknownRow.progress(), 1e-9);

        Assertions.assertEquals(3, rows.liveCount());
        // 100 + 100 + 1, since the 500 counted for the first row only up to its size.
        Assertions.assertEquals(201L, rows.inFlightBytes());
        // An ended row leaves the table.
        Assertions.assertNotNull(rows.end(row.id));
        Assertions.assertTrue(row.ended());
        Assertions.assertNull(rows.get(row.id));
        // And a call that raced it gets nothing back.
        Assertions.assertNull(rows.busy(row.id), "busy on an ended row is ignored");
        Assertions.assertFalse(heicRow.ended());
    }

    @Test
    void idsAreUniqueAndNeverReused() {
        FileOpRows rows = new FileOpRows();
        List<Integer> seen = new ArrayList<>();
        // Each row ends before the next begins, so at most one is live, yet no id comes back.
        for (int i = 0; i < 1_000; i++) {
            FileOpRows.Row r = rows.begin("x", 1);
            seen.add(r.id);
            rows.end(r.id);
        }
        Assertions.assertEquals(1_000, Set.copyOf(seen).size());
        Assertions.assertEquals(0, rows.liveCount());
    }
}
