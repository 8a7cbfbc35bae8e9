package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Crash;
import com.sytera.cullstack.util.KeepAwake;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 * The <b>show it all</b> engine: given the files a walk reached, build one level for each of them
 * across several lanes and cut off cleanly at the cache cap or when the disk runs low.
 *
 * <p>The bytes reported are measured against the cache before and after each file, not estimated.
 */
public final class CacheBuildRunner {

    private static final Logger log = LoggerFactory.getLogger(CacheBuildRunner.class);

    /** How often the room checks run — every Nth file. */
    static final int CHECK_EVERY = 64;

    /** Longest a single file waits on pending drive work before it proceeds regardless. */
    private static final long MAX_YIELD_NANOS = 5_000_000_000L;

    /** What the build does for one file. */
    public interface Steps {
        /** Is this file's thumbnail already present? */
        boolean haveThumbnail(FileItem item);

        /** Builds the thumbnail. Returns whether a thumbnail landed. */
        CompletableFuture<Boolean> thumbnail(FileItem item, BooleanSupplier cancelled);
    }

    /** Why the build stopped short of the walk's end. */
    public enum Stop { NONE, CANCELLED, DISK_FULL, CAP_REACHED }

    /** Everything the caller is owed about the run, once. */
    public record Summary(int done, int total, int failed, long bytesAdded,
                          Stop stop, long elapsedNanos, int lanes, long keptOfflineBytes) {}

    /**
     * Live progress. {@code etaSeconds} is -1 while unknown. {@code paused} is true while the build
     * is holding off (playback or pending drive work).
     */
    @FunctionalInterface
    public interface Listener {
        void progress(int done, int total, int failed, long bytesAdded, double etaSeconds, boolean paused);
    }

    /**
     * @param level        the level to build
     * @param lanes        parallel in-flight files, from {@link #lanesFor}
     * @param capBytes     the cache cap (0 = uncapped); {@code usedAtStart} is what the cache already held
     * @param usableSpace  probe for the destination's free bytes; below {@code RESERVE} stops the build
     * @param drivePending probe for the drive's outstanding work; while positive the build waits,
     *                     for up to {@link #MAX_YIELD_NANOS} per file
     * @param keptOffline  a file in a kept-offline folder — only its thumbnail counts to the cap
     * @param holdOff      while true the build waits before taking more work. Null = never hold off.
     * @param keepAwake    keep the machine awake for the run
     */
    public record Config(CacheBuildPlan.Level level, int lanes, long capBytes, long usedAtStart,
                         LongSupplier usableSpace, IntSupplier drivePending, BooleanSupplier cancelled,
                         Steps steps, Listener listener, boolean keepAwake,
                         Predicate<FileItem> keptOffline, BooleanSupplier holdOff) {}

    /** Lanes per backend. */
    public static int lanesFor(FileItem.Source source) {
        if (source == null || source == FileItem.Source.LOCAL) {
            // Local builds use between 1 and 4 lanes, limited by the core count.
            return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        }
        return switch (source) {
            case SFTP -> Math.max(1, SFTPService.transferPoolSize());
            case WEBDAV -> 8;
            default -> 2;
        };
    }

    private final Config cfg;

    public CacheBuildRunner(Config cfg) {
        this.cfg = cfg;
    }

    /** What stopped the build, if it stopped early. Only meaningful after {@link #run} returns. */
    private volatile Stop stop = Stop.NONE;

    public Stop stop() { return stop; }

    public Summary run(List<FileItem> items) {
        total = items.size();
        startNanos = System.nanoTime();
        int lanes = Math.max(1, cfg.lanes());

        // An empty list counts as not local.
        boolean local = !items.isEmpty() && items.stream().allMatch(FileItem::isLocal);
        ExecutorService pool = local
                ? Crash.fixedPool(lanes, "fm-cache-build", 1)
                : Crash.fixedPool(lanes, "fm-cache-build");

        // Bound the files in flight to twice the core count.
        final int maxInflight = 2 * Math.max(1, Runtime.getRuntime().availableProcessors());
        // A slot is held until the file's asynchronous thumbnail step completes, not just while a
        // lane runs. This caps work in flight independently of the lane count.
        Semaphore slots = new Semaphore(maxInflight);

        KeepAwake awake = cfg.keepAwake() ? KeepAwake.start("Cullstack cache build") : null;
        List<CompletableFuture<Void>> futures = new ArrayList<>(items.size());
        try {
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                int n = i;
                CompletableFuture<Void> f = new CompletableFuture<>();
                futures.add(f);
                // Every path through runOne completes f, so the wait below ends without relying on
                // the timeout.
                pool.execute(() -> runOne(item, n, slots, f));
            }
            for (CompletableFuture<Void> f : futures) {
                try {
                    // Each file is waited on for up to ten minutes. An interrupt stops waiting on
                    // all remaining files.
                    f.get(10, TimeUnit.MINUTES);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception ignored) {
                    // a timed-out or failed file is not waited on further
                }
            }
        } finally {
            // shutdown lets already-queued tasks run but does not interrupt them.
            pool.shutdown();
            if (awake != null) awake.close();
        }

        // Cancellation is reported only when no cap or disk stop was recorded first.
        if (stop == Stop.NONE && cfg.cancelled().getAsBoolean()) stop = Stop.CANCELLED;
        long elapsed = System.nanoTime() - startNanos;
        Summary summary = new Summary(done.get(), total, failed.get(), landed.get(),
                stop, elapsed, lanes, keptOffline.get());
        double secs = elapsed / 1_000_000_000.0;
        log.debug(String.format(Locale.ROOT,
                "[cache-build] level=%s lanes=%d files=%d/%d failed=%d landed=%s in %.1f s"
                        + " (%.1f files/s, %s/s) stop=%s",
                cfg.level(), lanes, summary.done(), total, summary.failed(),
                human(summary.bytesAdded()), secs,
                secs > 0 ? summary.done() / secs : 0,
                human(secs > 0 ? (long) (summary.bytesAdded() / secs) : 0), stop));
        return summary;
    }

    // ── the single step ─────────────────────────────────────────────────────

    private void runOne(FileItem item, int n, Semaphore slots, CompletableFuture<Void> done) {
        // Files skipped here, or at the two checks below, never reach finishOne, so Summary.done
        // can be less than total.
        if (stop != Stop.NONE || cfg.cancelled().getAsBoolean()) {
            done.complete(null);
            return;
        }
        // Room is checked only on every 64th file, and counted includes only finished steps. Bytes
        // from files between checks and from steps still in flight can therefore pass the cap
        // before the build stops.
        if (n > 0 && n % CHECK_EVERY == 0) checkRoom();
        if (stop != Stop.NONE) {
            done.complete(null);
            return;
        }

        // Wait before taking a slot, so no slot is held while the build holds off.
        holdWhilePlaying();
        yieldToDrive();

        slots.acquireUninterruptibly();
        // Re-checked: a long wait is enough time for Stop to be set or cancel to be asked.
        if (stop != Stop.NONE || cfg.cancelled().getAsBoolean()) {
            slots.release();
            done.complete(null);
            return;
        }

        boolean handedOff = false;
        try {
            // The state before the build is captured first. This lets THUMBNAILS discard only
            // intermediates this build created, and lets the bytes landed be measured as a
            // difference.
            boolean preOriginal = FileResolver.cachedFileFor(item) != null;
            boolean preSmall = FileResolver.hasSmallPreview(item);
            long bytesBefore = cachedBytes(item);
            // A file in a kept-offline folder only owes its thumbnail to the cap.
            boolean kept = !item.isLocal() && cfg.keptOffline() != null && cfg.keptOffline().test(item);
            long thumbBefore = kept ? ImageService.thumbnailBytesFor(item) : 0;

            // Fetch what the level needs for remote files: the original for ORIGINALS (and
            // non-RAW previews), the display preview for RAW at PREVIEWS; nothing for THUMBNAILS.
            boolean resolveFailed = false;
            if (!item.isLocal()) {
                if (item.isVideo()) {
                    if (cfg.level() == CacheBuildPlan.Level.ORIGINALS && !preOriginal) {
                        resolveFailed = FileResolver.resolve(item, cfg.cancelled()) == null;
                    }
                } else if (cfg.level() == CacheBuildPlan.Level.ORIGINALS) {
                    if (!preOriginal) resolveFailed = FileResolver.resolve(item, cfg.cancelled()) == null;
                } else if (cfg.level() == CacheBuildPlan.Level.PREVIEWS && !preOriginal) {
                    if (isRaw(item)) {
                        // A RAW at PREVIEWS fetches only its display preview, not the original.
                        resolveFailed = FileResolver.resolveForDisplay(item) == null;
                    } else {
                        resolveFailed = FileResolver.resolve(item, cfg.cancelled()) == null;
                    }
                }
            }
            // A fetch that failed because of cancellation ends without counting the file as done
            // or failed.
            if (resolveFailed && cfg.cancelled().getAsBoolean()) {
                done.complete(null);
                return;
            }
            final boolean resolveFailedSnapshot = resolveFailed;

            CompletableFuture<Boolean> step = cfg.steps().haveThumbnail(item)
                    ? CompletableFuture.completedFuture(Boolean.TRUE)
                    : cfg.steps().thumbnail(item, cfg.cancelled());
            // From here on, the callback alone releases the slot and completes done. The finally
            // block must not do either.
            handedOff = true;
            step.whenComplete((ok, err) -> {
                try {
                    // A failed fetch counts as a failure even if the thumbnail landed.
                    boolean didFail = resolveFailedSnapshot || err != null || ok == null || !ok;
                    if (cfg.level() == CacheBuildPlan.Level.THUMBNAILS) {
                        // Only thumbnails were asked for: drop intermediates this build left behind.
                        if (!item.isLocal() && !kept) {
                            if (!preOriginal) FileResolver.discardOriginal(item);
                            if (!preSmall) FileResolver.discardSmallPreview(item);
                        }
                    }
                    // Only bytes added by this step count; files already present cost nothing.
                    long stepLanded = Math.max(0, cachedBytes(item) - bytesBefore);
                    landed.addAndGet(stepLanded);
                    if (kept) {
                        // Split between the cap charge (the thumbnail) and what the kept-offline
                        // folder keeps beyond it.
                        long thumbAdded = Math.max(0, ImageService.thumbnailBytesFor(item) - thumbBefore);
                        // Example: a step that lands 30 MB of which 60 KB is a new thumbnail
                        // charges 60 KB to the cap and about 29.9 MB to keptOffline.
                        counted.addAndGet(Math.min(stepLanded, thumbAdded));
                        keptOffline.addAndGet(Math.max(0, stepLanded - thumbAdded));
                    } else {
                        counted.addAndGet(stepLanded);
                    }
                    // Failures seen after cancellation count as done but not as failed.
                    finishOne(didFail && !cfg.cancelled().getAsBoolean());
                } finally {
                    slots.release();
                    done.complete(null);
                }
            });
        } catch (Exception e) {
            log.debug("[cache-build] " + item.getName() + ": " + e.getMessage());
            // Counted as failed; the finally block still releases the slot because no step was
            // handed off.
            finishOne(true);
        } finally {
            // A handed-off step completes `done` from its callback; anything else ends here.
            if (!handedOff) {
                slots.release();
                done.complete(null);
            }
        }
    }

    private static boolean isRaw(FileItem item) {
        return RawPreviewExtractor.isRawExtension(CacheBuildPlan.extensionOf(item.getName()));
    }

    private static long cachedBytes(FileItem item) {
        // Local files always measure zero, so they never add to landed or to the cap charge.
        if (item.isLocal()) return 0;
        return FileResolver.cachedBytesFor(item) + ImageService.thumbnailBytesFor(item);
    }

    /** Stops the build when the disk falls under the reserve or the counted bytes pass the cap. */
    private void checkRoom() {
        long free = cfg.usableSpace().getAsLong();
        // A probe result of zero or less is treated as unknown and does not stop the build.
        if (free > 0 && free < CacheBuildPlan.RESERVE) {
            stop = Stop.DISK_FULL;
            return;
        }

        // counted excludes kept-offline bytes beyond their thumbnails
        if (cfg.capBytes() > 0) {
            // The cap compares counted bytes, not landed, so kept-offline bytes beyond their
            // thumbnails are not charged.
            if (cfg.usedAtStart() + counted.get() > cfg.capBytes()) {
                stop = Stop.CAP_REACHED;
            }
        }
    }

    /** Waits while {@code holdOff} is true, reporting the pause once. */
    private void holdWhilePlaying() {
        BooleanSupplier hold = cfg.holdOff();
        if (hold == null) return;
        boolean reported = false;
        while (stop == Stop.NONE && !cfg.cancelled().getAsBoolean() && hold.getAsBoolean()) {
            if (!reported) {
                reported = true;
                // paused is shared across all lanes and with yieldToDrive. Only the thread that
                // flips it reports, so each pause is published once.
                if (paused.compareAndSet(false, true)) report(true);
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (reported && paused.compareAndSet(true, false)) report(false);
    }

    private void yieldToDrive() {
        long blocked = 0;
        while (stop == Stop.NONE && !cfg.cancelled().getAsBoolean() && cfg.drivePending().getAsInt() > 0) {
            if (blocked == 0) {
                blocked = System.nanoTime();
                if (paused.compareAndSet(false, true)) report(true);
            } else if (System.nanoTime() - blocked > MAX_YIELD_NANOS) {
                break; // never wait on the drive indefinitely
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (blocked != 0 && paused.compareAndSet(true, false)) report(false);
    }

    // ── pacing & printing ────────────────────────────────────────────────────

    private final AtomicInteger done = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /** All bytes added, including those kept offline. */
    private final AtomicLong landed = new AtomicLong();
    /** The cap's charge — excludes kept-offline bytes beyond their thumbnails. */
    private final AtomicLong counted = new AtomicLong();
    /** Portion of {@link #landed} beyond the cache charge, in folders kept offline. */
    private final AtomicLong keptOffline = new AtomicLong();
    /** True while the build is holding off. */
    private final AtomicBoolean paused = new AtomicBoolean();
    private int total;
    private long startNanos;

    private void finishOne(boolean fail) {
        if (fail) failed.incrementAndGet();
        int n = done.incrementAndGet();
        maybeReport(n);
    }

    private long lastReportNanos;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>(); // {nanos, done}

    private synchronized void maybeReport(int n) {
        long now = System.nanoTime();
        // Reports are throttled to one per 500 ms, except that the last file is always reported.
        if (n != total && now - lastReportNanos < 500_000_000L) return;
        lastReportNanos = now;
        report(paused.get());
    }

    /** Publishes one snapshot to the listener, if any; listener exceptions are ignored. */
    private synchronized void report(boolean isPaused) {
        Listener l = cfg.listener();
        if (l == null) return;
        long now = System.nanoTime();
        int n = done.get();
        samples.addLast(new long[]{now, n});
        // Samples older than a minute are dropped, but at least two are kept so a rate can still
        // be computed.
        while (samples.size() > 2 && now - samples.peekFirst()[0] > 60_000_000_000L) {
            samples.pollFirst();
        }
        try {
            l.progress(n, total, failed.get(), landed.get(), eta(now, n), isPaused);
        } catch (Exception ignored) {}
    }

    /** Rate over the last minute, so the ETA reflects the current pace. */
    private double eta(long now, int n) {
        // No ETA for the first 50 files unless 30 s have passed. Example: 120 files over a 60 s
        // window is 2 files/s, so 400 files left gives 200 s.
        if (n < 50 && now - startNanos < 30_000_000_000L) return -1;
        if (samples.size() < 2) return -1;
        long[] oldest = samples.peekFirst();
        double dt = (now - oldest[0]) / 1_000_000_000.0;
        long dn = n - oldest[1];
        if (dt < 5 || dn <= 0) return -1;
        double rate = dn / dt; // files per second, recent
        return (total - n) / rate;
    }

    private static String human(long b) {
        if (b < 1024) return b + " B";
        if (b < 1 << 20) return (b / 1024) + " KB";
        if (b < 1L << 30) return String.format(Locale.ROOT, "%.1f MB", b / (double) (1 << 20));
        return String.format(Locale.ROOT, "%.2f GB", b / (double) (1L << 30));
    }
}
