package com.sytera.cullstack.service;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;

/**
 * Lifecycle model for file-operation <em>rows</em>: the in-flight progress of file operations.
 *
 * <p>The model is renderer-free: rows may be updated from any thread, and readers poll
 * the live rows for their current state.
 */
public final class FileOpRows {

    /** One in-flight row: the destination artifact of an op. {@code size <= 0} = unknown size. */
    public static final class Row {
        public final int id;
        public final String name;
        public final long size;
        private volatile long bytes;
        private volatile boolean busy;   // indeterminate activity (no byte stream to follow)
        private volatile boolean ended;

        Row(int id, String name, long size) { this.id = id; this.name = name; this.size = size; }

        public long bytes() { return bytes; }
        public boolean busy() { return busy; }
        public boolean ended() { return ended; }

        /** 0..1 known fraction, or -1 when indeterminate (unknown size or activity-only). */
        public double progress() {
            // Unknown size: any byte count reads as complete (1.0); no bytes yet reads as
            // indeterminate (-1).
            if (size <= 0) return bytes > 0 ? 1.0 : -1.0;
            // Known size with nothing copied: busy rows show indeterminate activity, others show
            // an empty bar.
            if (bytes <= 0) return busy ? -1 : 0.0;
            // Example: size 1000 and 250 bytes gives 0.25. The min keeps the fraction at or below
            // 1.0.
            return Math.min(1.0, bytes / (double) size);
        }
    }

    private final AtomicInteger nextId = new AtomicInteger();
    private final ConcurrentHashMap<Integer, Row> live = new ConcurrentHashMap<>();

    /** Open a new live row and return it. */
    public Row begin(String name, long size) {
        Row r = new Row(nextId.incrementAndGet(), name, size);
        live.put(r.id, r);
        return r;
    }

    /**
     * Advance row {@code id} to {@code bytes} copied (progress callback style: cumulative,
     * monotonic). Cumulative values past a known {@code size} clamp to {@code size};
     * rows of unknown size keep tracking the raw byte count.
     */
    public Row update(int id, long bytes) {
        Row r = live.get(id);
        if (r == null) return null;
        // With size 100, a report of 150 is stored as 100. Unknown-size rows take the raw count.
        long capped = r.size > 0 ? Math.min(bytes, r.size) : bytes;
        // max keeps progress monotonic. After 100, a later report of 80 leaves bytes at 100.
        r.bytes = Math.max(r.bytes, capped);
        return r;
    }

    /** Mark a row as doing untracked activity. */
    public Row busy(int id) {
        Row r = live.get(id);
        if (r == null) return null;
        r.busy = true;
        return r;
    }

    /** Close row {@code id}: it is removed from the live rows, whether done, failed, or aborted. */
    public Row end(int id) {
        // The row is removed before it is flagged, so update, busy and get on an ended id return
        // null.
        Row r = live.remove(id);
        if (r == null) return null;
        r.ended = true;
        return r;
    }

    public Row get(int id) { return live.get(id); }

    public int liveCount() { return live.size(); }

    /**
     * This is the map's live view, not a snapshot. It reflects rows begun or ended while
     * iterating.
     */
    public Collection<Row> liveRows() { return live.values(); }

    /** Bytes currently accounted to live rows. */
    public long inFlightBytes() {
        long sum = 0;
        // Ended rows are no longer in the map, so their bytes drop out of this total.
        for (Row r : live.values()) sum += r.bytes;
        return sum;
    }

    /**
     * Follow a file's growing size: polls every 250 ms and reports the length while it is
     * positive. Polls until the returned handle is closed.
     */
    public static AutoCloseable follow(File file, LongConsumer onBytes) {
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "fm-fileop-follow"); t.setDaemon(true); return t;
        });
        // Fixed delay means a slow length() call never overlaps the next poll.
        exec.scheduleWithFixedDelay(() -> {
            long len = file.length();
            // A missing or empty file reports length 0 and is not passed on. Callers see only
            // positive sizes.
            if (len > 0) onBytes.accept(len);
        }, 250, 250, TimeUnit.MILLISECONDS);
        // Closing stops further polls. The thread is a daemon, so an unclosed handle does not
        // block JVM exit.
        return exec::shutdownNow;
    }
}
