package com.sytera.cullstack.service;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to a source that need not be read whole.
 *
 * <p>Callers read only the parts of a file they need, such as its head. A local file is a
 * {@code RandomAccessFile}; {@link HttpRangeReader} is a Range request. It is not the caller's
 * concern which.</p>
 */
public interface RangeReader extends Closeable {

    /** Default size, in bytes, of the block fetched from the head of the file. */
    int DEFAULT_HEADER_WINDOW = 262144;

    /** Total length of the source. A read at or past this point returns {@code -1}. */
    long length() throws IOException;

    /**
     * Read up to {@code len} bytes at {@code pos} into {@code buf[bufPos..]}. Returns the
     * number read, or {@code -1} at or past the end, the same contract as
     * {@code InputStream#read(byte[], int, int)}. May return fewer than {@code len} bytes even
     * before the end; {@link #readFully} is the loop that doesn't care.
     */
    int read(long pos, byte[] buf, int bufPos, int len) throws IOException;

    /** Number of byte-range requests issued so far. */
    default int requests() { return 0; }

    /**
     * Whether a byte-range request was sent and answered with the whole file rather than a
     * range.
     */
    default boolean ignoredRange() { return false; }

    /**
     * Exact read. Throws {@link EOFException} if the source ends first, and
     * {@link IOException} if a read makes no progress.
     */
    default void readFully(long pos, byte[] buf, int bufPos, int len) throws IOException {
        int got = 0;
        while (got < len) {
            // Position in the source and in the buffer advance together, so a short read resumes
            // where it stopped. Asking 10 at 100 and getting 4 next asks for 6 at 104 into bufPos
            // + 4.
            int n = read(pos + got, buf, bufPos + got, len - got);
            if (n < 0) throw new EOFException("read past end at " + (pos + got));
            // A zero return would otherwise spin this loop forever. Only a negative count marks
            // the end.
            if (n == 0) throw new IOException("no progress reading at " + (pos + got));
            got += n;
        }
    }

    /** Allocating variant of {@link #readFully(long, byte[], int, int)}. */
    default byte[] readFully(long pos, int len) throws IOException {
        // A negative len fails here at allocation. A zero len returns an empty array without
        // calling read.
        byte[] out = new byte[len];
        readFully(pos, out, 0, len);
        return out;
    }

    /** Open a local file for random access. */
    static RangeReader of(File file) throws IOException {
        return new Local(file);
    }

    /**
     * Wrap a reader so small reads near the head of the file are served from a block
     * fetched once.
     */
    static RangeReader caching(RangeReader delegate, int windowBytes) {
        return new CachingRangeReader(delegate, windowBytes);
    }

    /**
     * Plain file access. It keeps the default requests() of 0 and ignoredRange() of false.
     */
    final class Local implements RangeReader {
        private final RandomAccessFile raf;
        private final long length;

        private Local(File file) throws IOException {
            this.raf = new RandomAccessFile(file, "r");
            // The length is taken once, at open. Bytes appended to the file later lie past this
            // end and read as -1.
            this.length = raf.length();
        }

        @Override public long length() { return length; }

        @Override
        public int read(long pos, byte[] buf, int bufPos, int len) throws IOException {
            // Answered from the stored length, so a read at or past the end returns -1 without
            // seeking.
            if (pos >= length) return -1;
            raf.seek(pos);
            // May return fewer than len when the range crosses the end. A len of zero returns 0.
            return raf.read(buf, bufPos, len);
        }

        @Override public void close() throws IOException { raf.close(); }
    }
}
