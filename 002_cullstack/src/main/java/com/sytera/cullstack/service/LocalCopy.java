package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local copy engine with cancellation checks, progress reporting and optional
 * SHA-256 verification of every copied file.
 *
 * <p>Each file is written through {@link Transfers#intoFile}.
 */
public final class LocalCopy {

    private LocalCopy() {}

    /**
     * Test override for verification: {@code null} defers to the user's preference.
     * Package-private; set only by tests.
     */
    static volatile Boolean forcedVerify = null;

    /** Whether copies are verified, per the user's preference (tests may force it). */
    static boolean verifies() {
        // The volatile field is read once so that the null test and the returned value agree.
        Boolean forced = forcedVerify;
        return forced != null ? forced : AppPreferences.isVerifyCopies();
    }

    /** Buffer size for copy and verification hashing. */
    static final long CHUNK = 1 << 20;

    /**
     * Copy a single file through {@link Transfers#intoFile}, checking its size
     * and, when verification is on, its SHA-256 digest.
     *
     * @param src source file
     * @param dst destination file
     * @param progress bytes copied callback (cumulative)
     * @param cancelled cancellation probe; throws {@link Transfers.Cancelled}
     */
    public static void copyFile(File src, File dst,
                                 java.util.function.LongConsumer progress,
                                 java.util.function.BooleanSupplier cancelled) throws IOException {
        // Null callbacks become no-ops so the loops below need no null checks.
        java.util.function.BooleanSupplier isCancelled = cancelled != null ? cancelled : () -> false;
        java.util.function.LongConsumer p = progress != null ? progress : bytes -> { /* no-op */ };

        // The setting is sampled once so that the read loop and the later digest comparison see
        // the same value. Otherwise a copy made on the fast path would be checked against a digest
        // never taken.
        boolean verify = verifies();
        // Checked before intoFile is called, so a job already cancelled never reaches it.
        if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
        // All writes, the size check, the re-read and the times go to the File the callback
        // receives, never to dst directly.
        Transfers.intoFile(dst, dir -> {
            byte[] srcDigest = null;
            long srcSize;
            try (FileInputStream fis = new FileInputStream(src);
                 FileOutputStream fos = new FileOutputStream(dir)) {

                FileChannel srcCh = fis.getChannel();
                FileChannel dstCh = fos.getChannel();
                // The size is taken once at open. The fast path stops there while the hashing path
                // reads to end of stream, so a source that changes size mid-copy fails the check
                // below.
                srcSize = srcCh.size();
                long total = 0;

                if (!verify) {
                    // Fast path: zero-copy, no read-back.
                    while (total < srcSize) {
                        if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
                        // transferTo may move fewer bytes than asked. The explicit position keeps
                        // each call independent of the channel's own position. A zero return
                        // breaks out and is then reported as a short copy.
                        long transferred = srcCh.transferTo(total, Math.min(CHUNK, srcSize - total), dstCh);
                        if (transferred <= 0) break;
                        total += transferred;
                        p.accept(total);
                    }
                } else {
                    // Stream read->hash+write so the source is read exactly once.
                    MessageDigest md = sha256();
                    byte[] buf = new byte[(int) CHUNK];
                    int n;
                    // read returns -1 at end of stream and, with a non-empty buffer, never returns
                    // 0.
                    while ((n = fis.read(buf)) > 0) {
                        if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
                        fos.write(buf, 0, n);      // fos flushed on close
                        md.update(buf, 0, n);
                        total += n;
                        p.accept(total);
                    }
                    srcDigest = md.digest();
                }
                // Thrown inside the try, so both streams still close.
                if (total != srcSize) throw shortCopy(src, total, srcSize);
            }
            if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
            // Cheap guard that is always on: a size mismatch is caught for free.
            long dstSize = dir.length();
            if (dstSize != srcSize) throw shortCopy(src, dstSize, srcSize);
            if (verify) {
                // Independent re-read of what actually landed, hashed against
                // the source digest captured above.
                byte[] dstDigest;
                // Opened only after the write stream has closed, so everything written has been
                // handed to the file system.
                try (InputStream chk = java.nio.file.Files.newInputStream(dir.toPath())) {
                    MessageDigest md = sha256();
                    byte[] vb = new byte[(int) CHUNK];
                    int vn;
                    while ((vn = chk.read(vb)) > 0) {
                        if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
                        md.update(vb, 0, vn);
                    }
                    dstDigest = md.digest();
                }
                if (!java.util.Arrays.equals(srcDigest, dstDigest))
                    throw new IOException(Messages.t("error.copy_verify_failed", src.getName()));
            }
            // Times are set last, after every check, so a failed copy never gets the source's
            // times. Any later write would also change the modified time.
            preserveFileTimes(src, dir);
        });
    }

    private static MessageDigest sha256() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }   // cannot happen on a JRE
    }

    private static IOException shortCopy(File src, long written, long expected) {
        return new IOException(Messages.t("error.copy_incomplete", src.getName(),
                String.valueOf(written), String.valueOf(expected)));
    }

    /**
     * Callback for each directory/file created during a copy.
     */
    @FunctionalInterface
    public interface Created { void created(File path, boolean isDirectory); }

    /**
     * Directory tree + per-file completion hook (for incremental done-marking).
     *
     * @param onFileCopied called once per fully copied regular file
     */
    public static void copyTree(File src, File dst,
                                 java.util.function.LongConsumer progress,
                                 java.util.function.BooleanSupplier cancelled,
                                 Runnable onFileCopied) throws IOException {
        // A null onCreated becomes a no-op callback.
        copyTree(src, dst, progress, cancelled, onFileCopied, null);
    }

    /**
     * Copy a directory tree recursively: per-file hook + a {@link Created} callback
     * for every directory/file created that did not exist before.
     *
     * @param onFileCopied called once per fully copied regular file
     * @param onCreated called for every created directory/file
     */
    public static void copyTree(File src, File dst,
                                 java.util.function.LongConsumer progress,
                                 java.util.function.BooleanSupplier cancelled,
                                 Runnable onFileCopied,
                                 Created onCreated) throws IOException {
        java.util.function.BooleanSupplier isCancelled = cancelled != null ? cancelled : () -> false;
        java.util.function.LongConsumer p = progress != null ? progress : bytes -> {};
        Created cb = onCreated != null ? onCreated : (f, d) -> {};

        // The callback fires before creation, so a listener hears of the directory even if
        // creating it then fails.
        if (!dst.exists()) {
            cb.created(dst, true);
            java.nio.file.Files.createDirectories(dst.toPath());
        }

        long[] copied = {0};
        // The path is made absolute and normalized so that startsWith compares like with like.
        // Path.startsWith matches whole name elements, so "/a/bc" is not inside "/a/b".
        java.nio.file.Path dstAbs = dst.toPath().toAbsolutePath().normalize();
        boolean dstInsideSrc = dstAbs.startsWith(src.toPath().toAbsolutePath().normalize());
        // Never re-walk what we just wrote: when the destination lies inside
        // the source, it would otherwise be copied into itself.
        java.util.List<java.nio.file.Path> entries;
        // The walk is collected into a list first, so nothing created below is picked up. The
        // stream is closed because it holds directory handles.
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(src.toPath())) {
            // For example, copying /photos to /photos/backup skips /photos/backup and everything
            // under it. If dst equals src, every entry is skipped.
            entries = walk.filter(pp -> !dstInsideSrc || !pp.toAbsolutePath().normalize().startsWith(dstAbs)).toList();
        }
        for (java.nio.file.Path sub : entries) {
            if (isCancelled.getAsBoolean()) throw new Transfers.Cancelled();
            // For src itself the relative path is empty and resolves to dst, which already exists.
            java.nio.file.Path target = src.toPath().relativize(sub);
            java.nio.file.Path out = dst.toPath().resolve(target);
            // Entries that are neither a directory nor a regular file are skipped.
            if (java.nio.file.Files.isDirectory(sub)) {
                if (!java.nio.file.Files.exists(out)) {
                    cb.created(out.toFile(), true);
                    java.nio.file.Files.createDirectories(out);
                }
            } else if (java.nio.file.Files.isRegularFile(sub)) {
                if (!java.nio.file.Files.exists(out.getParent())) {
                    cb.created(out.getParent().toFile(), true);
                    java.nio.file.Files.createDirectories(out.getParent());
                }
                // Pre-existing files are not created by us, so they are not reported
                if (!java.nio.file.Files.exists(out)) cb.created(out.toFile(), false);
                copyFile(sub.toFile(),
                        out.toFile(),
                        n -> p.accept(copied[0] + n), isCancelled);
                // A failed size lookup only leaves later progress figures low.
                try { copied[0] += java.nio.file.Files.size(sub); } catch (Exception ignored) {}
                // Runs only once copyFile has returned without throwing.
                if (onFileCopied != null) onFileCopied.run();
            }
        }
    }

    /** Copy the source's modified/access/creation times onto the destination. */
    static void preserveFileTimes(File src, File dst) {
        // Every failure is swallowed, including a null view where the file system lacks basic
        // attributes, so the times are best effort.
        try {
            BasicFileAttributes attrs = java.nio.file.Files.readAttributes(src.toPath(), BasicFileAttributes.class);
            BasicFileAttributeView v = java.nio.file.Files.getFileAttributeView(dst.toPath(), BasicFileAttributeView.class);
            v.setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), attrs.creationTime());
        } catch (Exception ignored) {
            // Silently ignore — file attrs may not be supported on all platforms
        }
    }
}
