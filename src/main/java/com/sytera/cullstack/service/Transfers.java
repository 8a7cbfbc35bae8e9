package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Shared transfer primitives: a chunked, cancellable `copy` loop and an `intoFile` helper that
 * writes through a thread-suffixed `.part` file and cleans it up on failure.
 */
public final class Transfers {

    private Transfers() {}

    /** Checked exception thrown when caller cancels. Subclass of {@link IOException} so
     *  callers' existing `catch (final IOException)` blocks still treat it correctly. */
    public static class Cancelled extends IOException {
        public Cancelled() { super("transfer cancelled"); }
        Cancelled(final String msg) { super(msg); }
    }

    /** Specialised cancel exception so the catch site can tell a cancelled download apart. */
    public static final class DownloadCancelled extends Cancelled {
        public DownloadCancelled() { super("download cancelled"); }
    }

    /** Functional interface for "download to this temp File, throw IOException on failure",
     *  so {@link #intoFile} can handle the .part lifecycle uniformly. */
    @FunctionalInterface
    public interface Into {
        void into(File dst) throws IOException;
    }

    /** Copy up to {@link #CHUNK} bytes at a time, throwing {@link DownloadCancelled} when {@code isCancelled}
     *  returns true after a read. Returns total bytes copied.
     *
     *  <p>The caller owns stream open/close — this method only copies bytes. Pass {@code null}
     *  for {@code isCancelled} to never cancel.</p> */
    public static long copy(final InputStream in, final OutputStream out,
                            final java.util.function.BooleanSupplier isCancelled) throws IOException {
        final java.util.function.BooleanSupplier cancelled = isCancelled != null ? isCancelled : () -> false;
        final byte[] buf = new byte[CHUNK];
        long total = 0;
        // read returns -1 at end of stream; a read of 0 writes nothing but still checks for
        // cancellation.
        for (int n; (n = in.read(buf)) >= 0; ) {
            if (n > 0) {
                out.write(buf, 0, n);
                total += n;
            }
            // Cancellation is checked after each chunk is written, so up to CHUNK bytes may be
            // copied after it is requested.
            if (cancelled.getAsBoolean()) throw new DownloadCancelled();
        }
        return total;
    }

    /** Copy buffer size: 256 KB. */
    static final int CHUNK = 256 * 1024;

    /** Thread-suffixed temp path so two threads writing the same destination
     *  don't collide on one {@code .part} file. */
    public static File partFileFor(final File dest) {
        // For example, "a.jpg" on thread 42 gives "a.jpg.42.part".
        return new File(dest.getPath() + "." + Thread.currentThread().threadId() + ".part");
    }

    /**
     * Download into a per-thread {@code .part} file alongside {@code dest}, then move it onto
     * {@code dest} (replacing it) on success. On any failure or cancellation, the partial file is deleted
     * before the exception propagates. Missing parent directories of {@code dest} are created first.
     */
    public static void intoFile(final File dest, final Into download) throws IOException {
        final File parent = dest.getAbsoluteFile().getParentFile();
        // The result of mkdirs is not checked; if it fails, the error surfaces when the download
        // writes.
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        final File part = partFileFor(dest);
        boolean success = false;
        try {
            download.into(part);
            // REPLACE_EXISTING overwrites dest. An exception from download or move propagates
            // unchanged.
            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            success = true;
        } finally {
            // success is set only after the move, so a failed move also deletes the partial file.
            if (!success && part.exists()) part.delete();
        }
    }
}
