package com.sytera.cullstack.service;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A seekable byte source with positioned reads. */
public interface RangeReader extends Closeable {

    int DEFAULT_HEADER_WINDOW = HeaderWindow.SIZE;

    /** Source length in bytes. */
    long length() throws IOException;

    /**
     * Read up to {@code len} bytes starting at absolute {@code off} into
     * {@code buf[bufOff…]}. Returns the count actually read (may be short), or -1
     * when {@code off} is at/after {@link #length()}, so callers read in a loop
     * until satisfied.
     */
    int read(long off, byte[] buf, int bufOff, int len) throws IOException;

    /** Header window size: 256 KiB by default, overridable with
     *  {@code -Dcullstack.header.window}, clamped to [16 KiB, 4 MiB]. */
    final class HeaderWindow {
        private HeaderWindow() {}
        /**
         * Integer.getInteger falls back to 256 KiB when the property is absent or not an integer.
         * The clamp turns 8192 into 16384 and 8 MiB into 4 MiB.
         */
        static final int SIZE = clamp(Integer.getInteger("cullstack.header.window", 256 * 1024));
        private static int clamp(int v) { return Math.max(16 * 1024, Math.min(4 * 1024 * 1024, v)); }
    }

    default int requests() { return 0; }

    /** Total bytes actually read from the source so far. */
    default long bytesFetched() { return 0; }

    /** True when the backend ignored a range request. */
    default boolean ignoredRange() { return false; }

    /** Read exactly {@code len} bytes by looping over {@link #read}. */
    default void readFully(long off, byte[] buf, int bufOff, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = read(off + done, buf, bufOff + done, len - done);
            // -1 before len bytes arrive means the range runs past the end of the source.
            if (n < 0) throw new EOFException("read past end at " + (off + done));
            // A zero-byte read would loop forever, so it is treated as an error.
            if (n == 0) throw new IOException("no progress reading at " + (off + done));
            done += n;
        }
    }

    /** Convenience: read a fresh {@code len}-byte window. */
    default byte[] readFully(long off, int len) throws IOException {
        byte[] buf = new byte[len];
        readFully(off, buf, 0, len);
        return buf;
    }

    /** Local file backend. */
    static RangeReader of(File file) throws IOException {
        // The RandomAccessFile is opened here, and the caller must close the returned reader.
        return new Local(file);
    }

    /** Wraps a reader in a {@link CachingRangeReader}. */
    static RangeReader caching(RangeReader inner, int window) {
        return new CachingRangeReader(inner, window);
    }

    final class Local implements RangeReader {
        private final RandomAccessFile raf;
        private final long length;

        private Local(File file) throws IOException {
            raf = new RandomAccessFile(file, "r");
            length = raf.length();
        }

        @Override public long length() { return length; }

        @Override public int read(long off, byte[] buf, int bufOff, int len) throws IOException {
            // Matches the interface rule of returning -1 at or after the end. Within range,
            // raf.read may still return a short count.
            if (off >= length) return -1;   // at or past the end
            raf.seek(off);
            return raf.read(buf, bufOff, len);
        }

        @Override public void close() throws IOException { raf.close(); }
    }
}
