package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

/**
 * Local file copy: a 1 MiB chunked copy with cancellation and progress that
 * preserves file times. With the "verify copies" preference on, the source is
 * hashed with SHA-256 during the copy, the written file is re-read and its digest
 * compared; a mismatch fails the copy. Writes go through {@link Transfers#intoFile}.
 *
 * <p>Also the tree copy ({@link #copyTree}): directories are created serially
 * up front, then files copy on a small bounded pool, each through
 * {@link #copyFile}.
 *
 * <p>Every copy acquires a lane from a {@link Lanes} budget; the shared default
 * ({@link #SHARED}) allows at most {@link #TREE_LANES} copies at once across the
 * whole program.
 *
 * No swing/UI deps; safe to use from any worker thread.
 */
public final class LocalCopy {
    /**
     * 1 MiB = 1,048,576 bytes: both the slice per transfer and the buffer size, small enough for
     * the int casts below.
     */
    static final long CHUNK = 1024 * 1024;

    /**
     * Verification override: {@code null} = follow {@link AppPreferences#isVerifyCopies};
     * otherwise the pinned value.
     */
    static volatile Boolean forcedVerify;

    /** Whether copies re-read the target against the source digest — the
     *  preference, unless pinned by {@link #forcedVerify}. */
    static boolean verifies() {
        Boolean forced = forcedVerify;
        return forced != null ? forced : AppPreferences.isVerifyCopies();
    }

    private LocalCopy() {}

    /**
     * A copy-concurrency budget: at most {@code permits} single-file copies hold
     * a lane at once across every worker sharing it. {@link #SHARED} is the
     * default every copy path uses unless given another instance.
     */
    public static final class Lanes {
        private final Semaphore permits;

        public Lanes(int permits) {
            // Clamped to at least one permit: Lanes(0) or a negative count still lets copies run
            // one at a time.
            this(new Semaphore(Math.max(1, permits)));
        }

        /** Share an existing permit pool. */
        Lanes(Semaphore permits) {
            this.permits = permits;
        }

        /** Block for a lane, polling {@code cancel} so a cancelled batch never
         *  waits on a lane it no longer needs. @throws Transfers.Cancelled */
        void acquire(BooleanSupplier cancel) throws Transfers.Cancelled {
            boolean interrupted = false;
            try {
                while (true) {
                    if (cancel.getAsBoolean()) throw new Transfers.Cancelled();
                    try {
                        // A timed wait rather than a plain acquire, so cancel is re-polled about
                        // every 200 ms while all lanes are busy.
                        if (permits.tryAcquire(200, TimeUnit.MILLISECONDS)) return;
                    } catch (InterruptedException ignored) {
                        // An interrupt does not abort the wait; the flag is restored in the
                        // finally, also when Cancelled is thrown.
                        interrupted = true; // finish; re-assert on the way out
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        void release() {
            permits.release();
        }
    }

    /** Max copies running at once through the shared budget — see {@link #SHARED}. */
    public static final int TREE_LANES = 4;
    private static final Semaphore LANES = new Semaphore(TREE_LANES);
    /** The default copy lane budget: every single-file copy and every tree
     *  worker shares it unless given another {@link Lanes}. */
    public static final Lanes SHARED = new Lanes(LANES);

    /**
     * One chunked copy honouring cancellation and progress, written through
     * {@link Transfers#intoFile}.
     *
     * <p>With the "verify copies" preference on, the same single pass hashes the
     * bytes it writes, then re-reads the written file and compares SHA-256
     * digests — a mismatch throws.
     *
     * <p>Runs under one lane of {@link #SHARED}. The lane wait polls
     * {@code cancel}, so Cancelled may be thrown before copying started.
     *
     * @param progress bytes-written-this-file sink
     * @param cancel {@code () -> true} aborts early and throws Transfers.Cancelled;
     *        polled per chunk and while waiting for a lane
     * @throws Transfers.Cancelled on cancellation
     */
    public static void copyFile(File source, File target, LongConsumer progress, BooleanSupplier cancel)
            throws IOException {
        copyFile(source, target, progress, cancel, SHARED);
    }

    /**
     * {@link #copyFile(File, File, LongConsumer, BooleanSupplier)} against an
     * explicit lane budget ({@link #SHARED} when {@code null}).
     */
    public static void copyFile(File source, File target, LongConsumer progress, BooleanSupplier cancel,
            Lanes laneBudget) throws IOException {
        BooleanSupplier c = cancel == null ? () -> false : cancel;
        Lanes lanes = laneBudget == null ? SHARED : laneBudget;

        // Acquired before the try, so a Cancelled thrown while waiting skips the release.
        // Releasing a lane that was never taken would add a permit and widen the budget for every
        // sharer.
        lanes.acquire(c);
        try {
            copyFileNow(source, target, progress, c);
        } finally {
            lanes.release();
        }
    }

    /** The copy body — callers hold a lane. */
    private static void copyFileNow(File source, File target, LongConsumer progress, BooleanSupplier cancel)
            throws IOException {
        BooleanSupplier c = cancel == null ? () -> false : cancel;
        LongConsumer p = progress == null ? len -> {} : progress;
        // Read once so the copy pass and the re-read agree even if the preference or pin changes
        // mid-copy.
        boolean verify = verifies();
        if (c.getAsBoolean()) throw new Transfers.Cancelled();
        Transfers.intoFile(target, dest -> {
        byte[] digest = null;
        long total;
        try (FileInputStream in = new FileInputStream(source);
                FileOutputStream fos = new FileOutputStream(dest)) {
            FileChannel fin = in.getChannel();
            FileChannel fout = fos.getChannel();
            // The expected size is fixed when the source is opened; a source that grows or shrinks
            // mid-copy ends with copied != total and fails as incomplete.
            total = fin.size();
            long copied = 0;
            if (!verify) {
                // The fast path: OS-to-OS transfer with no per-byte CPU copy.
                while (copied < total) {
                    if (c.getAsBoolean()) throw new Transfers.Cancelled();
                    // Each transfer is capped at CHUNK so cancel and progress run at least once
                    // per MiB; a 2.5 MiB file reports 1048576, 2097152, then 2621440.
                    long n = fin.transferTo(copied, Math.min(CHUNK, total - copied), fout);
                    // A zero return ends the loop instead of spinning; the shortfall then fails
                    // the size check below.
                    if (n <= 0) break;
                    copied += n;
                    p.accept(copied);
                }
            } else {
                // Same single pass, hashing the source bytes as they are written, so
                // the post-write verify needs no second read of the source.
                MessageDigest sha = sha256();
                byte[] buf = new byte[(int) CHUNK];
                int n;
                // read returns -1 at end of file. An empty source skips the loop, leaving copied
                // and total at 0 and the digest of no bytes.
                while ((n = in.read(buf)) > 0) {
                    // Checked after a read but before its write, so a cancelled copy never writes
                    // the chunk it just read.
                    if (c.getAsBoolean()) throw new Transfers.Cancelled();
                    fos.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    copied += n;
                    p.accept(copied);
                }
                digest = sha.digest();
            }
            if (copied != total) throw shortCopy(source, copied, total);
        }
        if (c.getAsBoolean()) throw new Transfers.Cancelled();
        long destSize = dest.length();
        if (destSize != total) throw shortCopy(source, destSize, total);
        if (verify) {
            // Re-read the written file and compare its digest with the source's.
            byte[] written;
            try (InputStream out = Files.newInputStream(dest.toPath())) {
                MessageDigest sha = sha256();
                byte[] buf = new byte[(int) CHUNK];
                int n;
                while ((n = out.read(buf)) > 0) {
                    if (c.getAsBoolean()) throw new Transfers.Cancelled();
                    sha.update(buf, 0, n);
                }
                written = sha.digest();
            }
            if (!Arrays.equals(digest, written)) {
                throw new IOException(Messages.t("error.copy_verify_failed", source.getName()));
            }
        }
        // Times are set last: the writes would move the modified time, and the verify re-read may
        // move the access time.
        preserveFileTimes(source, dest);
        });
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // the JRE always ships SHA-256
        }
    }

    /** The short-copy message shared by the read-loop and final-size checks. */
    private static IOException shortCopy(File source, long actual, long expected) {
        return new IOException(Messages.t("error.copy_incomplete",
                source.getName(), String.valueOf(actual), String.valueOf(expected)));
    }

    /** Callbacks a tree copy reports through. Invoked from worker threads,
     *  possibly concurrently; implementations own their thread safety. */
    public interface FileListener {
        /** A file's copy is about to start (total byte size). */
        void started(File source, long size);

        /** Bytes written so far for the current file. */
        void progress(File source, long copiedBytes);

        /** A file copy completed; reports the size announced in {@link #started}. */
        void finished(File source, long size);

        /** A file copy failed or was cancelled. */
        void failed(File source);
    }

    /** Callback fired before each new directory or file is written. Invoked
     *  from worker threads; must be thread-safe. */
    @FunctionalInterface
    public interface Created {
        void created(File path, boolean directory);
    }

    /**
     * Recursive tree copy onto {@code dstDir} (created if absent): directories
     * are created serially, files copy in parallel, each file through
     * {@link #copyFile}. {@code created} is called for every directory and file
     * that does not yet exist at the destination.
     */
    public static void copyTree(File src, File dstDir, BooleanSupplier cancel, FileListener listener, Created created)
            throws IOException {
        copyTree(src, dstDir, cancel, listener, created, TREE_LANES);
    }

    public static void copyTree(File src, File dstDir, BooleanSupplier cancel, FileListener listener, Created created,
            int parallelism) throws IOException {
        copyTree(src, dstDir, cancel, listener, created, parallelism, SHARED);
    }

    /** {@link #copyTree(File, File, BooleanSupplier, FileListener, Created, int)}
     *  with an explicit per-file lane budget ({@link #SHARED} when {@code null}). */
    public static void copyTree(File src, File dstDir, BooleanSupplier cancel, FileListener listener, Created created,
            int parallelism, Lanes laneBudget) throws IOException {
        final BooleanSupplier cancelled = cancel == null ? () -> false : cancel;
        Lanes lanes = laneBudget == null ? SHARED : laneBudget;
        final FileListener lst = listener == null ? new FileListener() {
            public void started(File f, long s) {}
            public void progress(File f, long b) {}
            public void finished(File f, long s) {}
            public void failed(File f) {}
        } : listener;
        final Created cre = created == null ? (path, dir) -> {} : created;

        if (!dstDir.exists()) {
            cre.created(dstDir, true);
            Files.createDirectories(dstDir.toPath());
        }
        Path src0 = src.toPath();
        Path dst0 = dstDir.toPath();

        // The source may contain the destination (copy into its own subtree):
        // skip entries under dstDir so the copy never walks its own output.
        Path dstChecked = dst0.toAbsolutePath().normalize();
        boolean dstInSrc = dstChecked.startsWith(src0.toAbsolutePath().normalize());

        // Pass 1 (serial): walk the tree — directories are created here,
        // files queue for the pool. A cancel here aborts before anything copies.
        List<Path> entries;
        // The walk is materialized before any directory is created, and the stream must be closed
        // to release its directory handles.
        try (Stream<Path> walk = Files.walk(src0)) {
            entries = walk.filter(p -> !dstInSrc || !p.toAbsolutePath().normalize().startsWith(dstChecked)).toList();
        }
        List<Path> files = new ArrayList<>();
        for (Path p : entries) {
            if (cancelled.getAsBoolean()) throw new Transfers.Cancelled();
            // Both tests follow symbolic links: a link to a directory yields an empty directory
            // because the walk does not descend through links, and a link to a file copies its
            // contents. Anything else, such as a dangling link, is skipped.
            if (Files.isDirectory(p)) {
                Path d = dst0.resolve(src0.relativize(p));
                if (!Files.exists(d)) {
                    cre.created(d.toFile(), true);
                    Files.createDirectories(d);
                }
            } else if (Files.isRegularFile(p)) {
                files.add(p);
            }
        }

        // Never more threads than files and at least one: parallelism 4 with 2 files gives 2
        // threads; no files or parallelism of 0 or less takes the serial path.
        int threads = Math.max(1, Math.min(parallelism, files.size()));
        // Serial path: any exception, Cancelled included, propagates at once and later files are
        // not attempted.
        if (threads == 1) {
            // Serial path: copy on the calling thread.
            for (Path p : files) {
                if (cancelled.getAsBoolean()) throw new Transfers.Cancelled();
                copyOne(p, src0, dst0, cancelled, lst, cre, lanes);
            }
            return;
        }

        // The pool: the first failure (any throwable, Error included) makes the
        // remaining tasks skip by flag and is rethrown after the join. Files
        // already copied stay in place.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicBoolean stop = new AtomicBoolean();
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "fm-fileop-tree");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>(files.size());
        try {
            for (Path p : files) {
                futures.add(pool.submit(() -> {
                    // A task starting after a cancel or failure returns without touching its file,
                    // so the listener hears nothing about it.
                    if (cancelled.getAsBoolean() || stop.get() || failure.get() != null) return;
                    try {
                        copyOne(p, src0, dst0, cancelled, lst, cre, lanes);
                    } catch (Transfers.Cancelled c) {
                        stop.set(true);
                    } catch (Throwable t) {
                        failure.compareAndSet(null, t);
                    }
                }));
            }
            boolean interrupted = false;
            // Every future is joined, even after a failure, so no worker is still writing when
            // this method returns.
            for (Future<?> f : futures) {
                // Keep waiting for each task even when interrupted; re-assert afterwards.
                while (true) {
                    try {
                        f.get();
                        break;
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    } catch (ExecutionException ee) {
                        failure.compareAndSet(null, ee.getCause());
                        break;
                    }
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        } finally {
            pool.shutdown();
        }
        // Cancellation wins over a recorded failure: when both happened, Cancelled is thrown.
        if (cancelled.getAsBoolean() || stop.get()) throw new Transfers.Cancelled();
        Throwable f = failure.get();
        // Rethrown with its own type; any other checked throwable is wrapped in an IOException.
        if (f instanceof IOException io) throw io;
        if (f instanceof RuntimeException re) throw re;
        if (f instanceof Error err) throw err;
        if (f != null) throw new IOException(f);
    }

    private static void copyOne(Path p, Path src0, Path dst0, BooleanSupplier cancelled, FileListener lst,
            Created cre, Lanes lanes) throws IOException {
        Path d = dst0.resolve(src0.relativize(p));
        // Make sure the target's parent exists, reporting it when newly created.
        Path pd = d.getParent();
        if (pd != null && !Files.exists(pd)) {
            cre.created(pd.toFile(), true);
            Files.createDirectories(pd);
        }
        // created fires only for a target that does not exist yet.
        if (!Files.exists(d)) cre.created(d.toFile(), false);
        File srcFile = p.toFile();
        long size;
        try {
            size = Files.size(p);
        } catch (Exception e) {
            size = srcFile.length();
        }
        lst.started(srcFile, size);
        boolean finished = false;
        try {
            copyFile(srcFile, d.toFile(), len -> lst.progress(srcFile, len), cancelled, lanes);
            finished = true;
        } finally {
            // Exactly one of finished or failed follows every started, also for Cancelled and
            // Errors.
            if (finished) lst.finished(srcFile, size); else lst.failed(srcFile);
        }
    }

    /** Carry the source's modified/access/creation times onto the copy. */
    static void preserveFileTimes(File source, File dest) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(source.toPath(), BasicFileAttributes.class);
            Files.getFileAttributeView(dest.toPath(), BasicFileAttributeView.class)
                    .setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), attrs.creationTime());
        } catch (Exception ignored) {
            // Preserving metadata is best-effort, never a failure condition.
        }
    }
}
