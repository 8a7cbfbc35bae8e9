package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.KeepAwake;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the cache at one of {@link CacheBuildPlan}'s three levels across
 * several files at once, and stops rather than filling the disk.
 *
 * <p>Files run on a lane pool sized to their transport (see
 * {@link #lanesFor}); every {@link #CHECK_EVERY} files the runner re-checks
 * free disk space and the size cap.
 */
public final class CacheBuildRunner {

    private static final Logger log = LoggerFactory.getLogger(CacheBuildRunner.class);

    /** Re-check disk room and the cap every this many files. */
    static final int CHECK_EVERY = 64;

    /** Longest a lane waits out a drive that never goes idle. */
    private static final long MAX_YIELD_NANOS = 5_000_000_000L;

    /** Why a build stopped. Carried in the {@link Summary}. */
    public enum Stop { NONE, CANCELLED, DISK_FULL, CAP_REACHED }

    /**
     * What the run achieved.
     *
     * @param done       files finished, whatever the outcome
     * @param total      files given
     * @param failed     files whose fetch or thumbnail failed; a file that
     *                   ends while the build is cancelled is not counted
     * @param bytesAdded cache bytes the run actually wrote (measured, not
     *                   summed from per-file estimates)
     * @param stop       why it ended early, or {@link Stop#NONE}
     * @param elapsedNanos wall-clock time the run took
     * @param lanes       files processed at once
     * @param keptOfflineBytes bytes that files kept offline added beyond their
     *                         thumbnails: part of {@code bytesAdded}, but not
     *                         charged to the size cap
     */
    public record Summary(int done, int total, int failed, long bytesAdded, Stop stop,
                          long elapsedNanos, int lanes, long keptOfflineBytes) {}

    /** Live progress. Called from worker threads. */
    @FunctionalInterface
    public interface Listener {
        /**
         * @param done        files finished so far
         * @param total       files in the plan
         * @param failed      files that failed so far
         * @param bytesAdded  cache bytes written so far
         * @param etaSeconds  estimated seconds remaining, or -1 while there
         *                    is not enough data to say
         * @param pausedForDrive true while a resident drive holds the build
         */
        void progress(int done, int total, int failed, long bytesAdded,
                      double etaSeconds, boolean pausedForDrive);
    }

    /** The steps the runner performs per file. */
    public interface Steps {
        /** True when a thumbnail already exists; a true answer skips the thumbnail step. */
        boolean haveThumbnail(FileItem item);

        /** Ensure a thumbnail exists for {@code item}. */
        CompletableFuture<Boolean> thumbnail(FileItem item, BooleanSupplier cancelled);
    }

    /**
     * @param level      what to cache per file
     * @param lanes      files processed at once (see {@link #lanesFor})
     * @param capBytes   the configured cap; 0 disables it
     * @param usedAtStart the cache's size when the build began; what the run
     *                   adds is measured from this baseline
     * @param usableSpace free bytes on the volume the cache lives on
     * @param drivePending pending work of a resident drive; the build waits
     *                   while it is above zero
     * @param cancelled  read by every lane between steps
     * @param keepAwake  wrap the whole run in a {@link KeepAwake} lease
     * @param keptOffline per-file test: true when the file's original is kept
     *                   offline. What such a file adds beyond its thumbnail
     *                   is summed as kept-offline bytes, exempt from the cap.
     *                   Null means nothing is kept offline.
     */
    public record Config(
            CacheBuildPlan.Level level,
            int lanes,
            long capBytes,
            long usedAtStart,
            LongSupplier usableSpace,
            IntSupplier drivePending,
            BooleanSupplier cancelled,
            Steps steps,
            Listener listener,
            boolean keepAwake,
            Predicate<FileItem> keptOffline) {}

    /**
     * How many files to process at once, from where they live. Local work is
     * bound by the core count, at most four lanes.
     */
    public static int lanesFor(FileItem.Source source) {
        // A null source is handled like a local one.
        if (source == null || source == FileItem.Source.LOCAL) {
            return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        }
        switch (source) {
            // At least one lane, even if the SFTP pool size reports zero.
            case SFTP: return Math.max(1, SFTPService.transferPoolSize());
            case WEBDAV: return 8;
            default: return 2;
        }
    }

    // ── state ────────────────────────────────────────────────

    private final Config cfg;
    /**
     * landed is every cache byte measured; counted is the part charged to the cap; keptOffline is
     * the rest. landed always equals counted plus keptOffline.
     */
    private final AtomicInteger done = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicLong landed = new AtomicLong();
    private final AtomicLong counted = new AtomicLong();
    private final AtomicLong keptOffline = new AtomicLong();
    private final AtomicBoolean paused = new AtomicBoolean();
    /**
     * Volatile because any lane can set it in checkRoom while the others read it.
     */
    private volatile Stop stop = Stop.NONE;
    private int total;
    private long startNanos;
    private long lastReportNanos;

    public CacheBuildRunner(Config config) {
        this.cfg = config;
    }

    /** Why the run stopped, valid after {@link #run(List)} returns. */
    public Stop stop() {
        return stop;
    }

    // ── the loop ─────────────────────────────────────────────

    /**
     * Run the build and block until every file is done or given up on.
     *
     * <p>A file that fails is counted and passed over.
     */
    public Summary run(List<FileItem> items) {
        // Set before any task is submitted; maybeReport compares against it to always report the
        // last file.
        this.total = items.size();
        startNanos = System.nanoTime();
        // A configured lane count of 0 or less still runs one lane.
        int lanes = Math.max(1, cfg.lanes());
        // An all-local build gets the pool variant with the extra argument.
        boolean local = !items.isEmpty()
                && items.stream().allMatch(FileItem::isLocal);
        ExecutorService pool = local
                ? Crash.fixedPool(lanes, "fm-cache-build", 1)
                : Crash.fixedPool(lanes, "fm-cache-build");
        // Bounds the files in flight, including thumbnails still running
        // after their lane moved on.
        Semaphore backlog = new Semaphore(
                2 * Math.max(1, Runtime.getRuntime().availableProcessors()));
        List<CompletableFuture<Void>> work = new ArrayList<>(items.size());

        KeepAwake keepAwake = cfg.keepAwake()
                ? KeepAwake.start("Cullstack cache build") : null;
        try {
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                int index = i;
                CompletableFuture<Void> slot = new CompletableFuture<>();
                work.add(slot);
                // Each task completes its slot exactly once on every path, so the wait below
                // cannot hang on a skipped file.
                pool.execute(() -> runOne(item, index, backlog, slot));
            }
            for (CompletableFuture<Void> slot : work) {
                try {
                    // Each slot gets up to ten minutes from when its own wait begins. A timeout or
                    // a failure moves on to the next slot.
                    slot.get(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Re-asserts the interrupt and stops waiting; the summary is still built
                    // below.
                    break;
                } catch (Exception ignored) {
                    // A slot that timed out or failed is skipped.
                }
            }
        } finally {
            // shutdown does not interrupt lanes; tasks already queued still run.
            pool.shutdown();
            if (keepAwake != null) {
                keepAwake.close();
            }
        }
        // A DISK_FULL or CAP_REACHED stop set by a lane takes precedence over cancellation.
        if (stop == Stop.NONE && cfg.cancelled().getAsBoolean()) {
            stop = Stop.CANCELLED;
        }
        long elapsed = System.nanoTime() - startNanos;
        Summary summary = new Summary(done.get(), total, failed.get(), landed.get(),
                stop, elapsed, lanes, keptOffline.get());
        double seconds = elapsed / 1.0e9;
        log.debug(String.format(java.util.Locale.ROOT,
                "[cache-build] level=%s lanes=%d files=%d/%d failed=%d "
                        + "landed=%s in %.1f s (%.1f files/s, %s/s) stop=%s",
                cfg.level(), lanes, summary.done(), total, summary.failed(),
                human(summary.bytesAdded()), seconds,
                seconds > 0 ? summary.done() / seconds : 0,
                human(seconds > 0 ? (long) (summary.bytesAdded() / seconds) : 0),
                stop));
        return summary;
    }

    private void runOne(FileItem item, int index, Semaphore backlog,
                        CompletableFuture<Void> slot) {
        // Files skipped here never reach finishOne, so a stopped run returns done below total.
        if (stop != Stop.NONE || cfg.cancelled().getAsBoolean()) {
            slot.complete(null);
            return;
        }
        // Checked by position in the list (64, 128, …), not by completion order, and never for the
        // first file.
        if (index > 0 && index % CHECK_EVERY == 0) {
            checkRoom();
        }
        if (stop != Stop.NONE) {
            // Stopped by the check above: skip without taking a permit.
            slot.complete(null);
            return;
        }
        // Waits before taking a permit, so a lane paused for the drive holds no backlog slot.
        yieldToDrive();
        backlog.acquireUninterruptibly();
        // Re-checked because both waits above can be long.
        if (stop != Stop.NONE || cfg.cancelled().getAsBoolean()) {
            backlog.release();
            slot.complete(null);
            return;
        }
        boolean held = false;
        try {
            // Snapshots taken before any fetch; the per-file delta below is measured against them.
            boolean hadOriginal = FileResolver.cachedFileFor(item) != null;
            boolean hadPreview = FileResolver.hasSmallPreview(item);
            long before = cachedBytes(item);
            // Decided once so both phases below agree on it.
            boolean keepsOfflineOriginal = !item.isLocal()
                    && cfg.keptOffline() != null && cfg.keptOffline().test(item);
            long thumbBefore = keepsOfflineOriginal
                    ? ImageService.thumbnailBytesFor(item) : 0;

            // Phase 1: the file this level needs.
            boolean originalMissing = false;
            // Local files skip phase 1: nothing is fetched for them.
            if (!item.isLocal()) {
                // A video is fetched only at ORIGINALS; at PREVIEWS and THUMBNAILS it gets only
                // its thumbnail.
                if (item.isVideo()) {
                    if (cfg.level() == CacheBuildPlan.Level.ORIGINALS && !hadOriginal) {
                        originalMissing = FileResolver.resolve(
                                item, cfg.cancelled()) == null;
                    }
                } else if (cfg.level() == CacheBuildPlan.Level.ORIGINALS) {
                    if (!hadOriginal) {
                        originalMissing = FileResolver.resolve(
                                item, cfg.cancelled()) == null;
                    }
                } else if (cfg.level() == CacheBuildPlan.Level.PREVIEWS && !hadOriginal) {
                    // Raw files fetch only their display preview; other
                    // images are resolved whole.
                    String ext = CacheBuildPlan.extensionOf(item.getName());
                    if (RawPreviewExtractor.isRawExtension(ext)) {
                        originalMissing = FileResolver.resolveForDisplay(item) == null;
                    } else {
                        originalMissing = FileResolver.resolve(
                                item, cfg.cancelled()) == null;
                    }
                }
            }
            // A fetch cut short by cancellation is counted neither done nor failed.
            if (originalMissing && cfg.cancelled().getAsBoolean()) {
                // The finally block releases the permit and the slot.
                return;
            }
            // Effectively-final copy for the callback.
            boolean finalOriginalMissing = originalMissing;

            // Phase 2: the thumbnail. Handed off: the lane is free for the
            // next file here.
            CompletableFuture<Boolean> thumbDone =
                    cfg.steps().haveThumbnail(item)
                    ? CompletableFuture.completedFuture(Boolean.TRUE)
                    : cfg.steps().thumbnail(item, cfg.cancelled());

            // From here on the callback owns the permit and the slot. If thumbDone is already
            // complete, the callback runs on this thread during whenComplete.
            held = true;
            thumbDone.whenComplete((done, error) -> {
                try {
                    boolean ok = !finalOriginalMissing && error == null
                            && Boolean.TRUE.equals(done);
                    // At THUMBNAILS, drop what this run downloaded for a
                    // network file that is not kept offline.
                    if (cfg.level() == CacheBuildPlan.Level.THUMBNAILS
                            && !item.isLocal() && !keepsOfflineOriginal) {
                        // Only what was absent before this file started is removed, so earlier
                        // cache contents stay.
                        if (!hadOriginal) FileResolver.discardOriginal(item);
                        if (!hadPreview) FileResolver.discardSmallPreview(item);
                    }
                    // Measure what this file actually landed, whatever it is.
                    long now = cachedBytes(item);
                    // The cache can shrink during a file, for example after the discards above; a
                    // negative delta is read as zero.
                    long landedNow = Math.max(0, now - before);
                    landed.addAndGet(landedNow);
                    if (keepsOfflineOriginal) {
                        // Only the thumbnail counts against the cap; the rest
                        // is the kept original.
                        long thumbs = Math.max(0,
                                ImageService.thumbnailBytesFor(item) - thumbBefore);
                        // The thumbnail share never exceeds what landed, so the kept share stays
                        // non-negative. For example, 30 MB landed with a 60,000-byte thumbnail
                        // charges 60,000 to the cap.
                        long thumbNow = Math.min(landedNow, thumbs);
                        counted.addAndGet(thumbNow);
                        keptOffline.addAndGet(landedNow - thumbNow);
                    } else {
                        counted.addAndGet(landedNow);
                    }
                    // A file finished during cancellation counts as done, but not as failed.
                    finishOne(!ok && !cfg.cancelled().getAsBoolean());
                } finally {
                    backlog.release();
                    slot.complete(null);
                }
            });
        } catch (Exception e) {
            // Count the file as failed and keep going.
            log.debug("[cache-build] " + item.getName() + ": " + e.getMessage());
            finishOne(true);
        } finally {
            if (!held) {
                // Nothing was handed off, so the permit is released here.
                backlog.release();
                slot.complete(null);
            }
        }
    }

    /** The bytes this file holds in the cache right now; nothing for a local file. */
    private static long cachedBytes(FileItem item) {
        // Local files therefore never add to landed or to the cap count.
        if (item.isLocal()) {
            return 0;
        }
        return FileResolver.cachedBytesFor(item) + ImageService.thumbnailBytesFor(item);
    }

    // ── guards ───────────────────────────────────────────────

    /**
     * Stop when there is no longer room to build with.
     *
     * <p>Two rules. The disk first: known free space below 2 GB stops the
     * build. Then the cap, against what this run added since its start.
     */
    private void checkRoom() {
        long usable = cfg.usableSpace().getAsLong();
        // 2,147,483,648 is 2 GiB, the same reserve the plan's guard uses. A reading of 0 or less
        // is taken as unknown and does not stop the build.
        if (usable > 0 && usable < 2_147_483_648L) {
            stop = Stop.DISK_FULL;
            return;
        }
        // Only counted bytes apply, so kept-offline originals never trip the cap. Because checks
        // run every 64 files, a run can pass the cap by what lands between checks.
        if (cfg.capBytes() > 0 && cfg.usedAtStart() + counted.get() > cfg.capBytes()) {
            stop = Stop.CAP_REACHED;
        }
    }

    // ── drive priority ───────────────────────────────────────

    /**
     * Step down for a resident drive: poll every 50 ms while it has pending
     * work, for at most {@link #MAX_YIELD_NANOS}.
     */
    private void yieldToDrive() {
        // Zero means this lane has not started waiting.
        long waitStart = 0;
        while (stop == Stop.NONE
                && !cfg.cancelled().getAsBoolean()
                && cfg.drivePending().getAsInt() > 0) {
            if (waitStart == 0) {
                waitStart = System.nanoTime();
                // Only the lane that flips the flag reports the pause, so several waiting lanes
                // send one report.
                if (paused.compareAndSet(false, true)) {
                    report(true);
                }
            } else if (System.nanoTime() - waitStart > MAX_YIELD_NANOS) {
                // After 5 s the lane proceeds even though the drive is still busy.
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (waitStart != 0 && paused.compareAndSet(true, false)) {
            report(false);
        }
    }

    // ── progress and ETA ─────────────────────────────────────

    private void finishOne(boolean failedOne) {
        if (failedOne) {
            failed.incrementAndGet();
        }
        maybeReport(done.incrementAndGet());
    }

    /** Rolling window of (nanos, files-done), for the ETA. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    /**
     * Synchronized because lanes finish concurrently and share lastReportNanos.
     */
    private synchronized void maybeReport(int finished) {
        long now = System.nanoTime();
        // Throttle to two reports a second; the last file is always reported.
        if (finished != total && now - lastReportNanos < 500_000_000L) {
            return;
        }
        lastReportNanos = now;
        report(paused.get());
    }

    private synchronized void report(boolean pausedFlag) {
        Listener listener = cfg.listener();
        if (listener == null) {
            return;
        }
        long now = System.nanoTime();
        int finished = done.get();
        samples.addLast(new long[]{now, finished});
        // Keep about a minute of history.
        while (samples.size() > 2 && now - samples.peekFirst()[0] > 60_000_000_000L) {
            samples.pollFirst();
        }
        try {
            // bytesAdded here includes kept-offline bytes, like the summary.
            listener.progress(finished, total, failed.get(), landed.get(),
                    eta(now, finished), pausedFlag);
        } catch (Exception ignored) {
            // A failing listener must not stop the build.
        }
    }

    /**
     * Estimated seconds remaining, or -1 while there is not enough data to
     * say.
     */
    private double eta(long now, int finished) {
        // Stay indeterminate until 50 files are done or 30 s have passed.
        boolean stable = finished >= 50 || (now - startNanos) >= 30_000_000_000L;
        if (!stable) {
            return -1;
        }
        if (samples.size() < 2) {
            return -1;
        }
        long[] first = samples.peekFirst();
        // For example, a first sample 20 s old at 100 files, now 300 of 1000 done: rate 10
        // files/s, ETA 70 s.
        double span = (now - first[0]) / 1.0e9;
        int completed = finished - (int) first[1];
        // Under 5 s of window, or no progress across it, gives no rate.
        if (span < 5 || completed <= 0) {
            // Too brief a window to call a rate.
            return -1;
        }
        double rate = completed / span;
        return (total - finished) / rate;
    }

    private static String human(long n) {
        if (n < 1024) return n + " B";
        // KB is whole by integer division: 1536 bytes shows as "1 KB", while 1,572,864 bytes shows
        // as "1.5 MB".
        if (n < 1024 * 1024) return (n / 1024) + " KB";
        if (n < 1024L * 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
        }
        return String.format(java.util.Locale.ROOT, "%.2f GB", n / (1024.0 * 1024 * 1024));
    }
}
