/*
 * Adapts a RangeReader to an InputStream by keeping its own absolute offset and turning each read
 * into a positioned read, capped at the length fetched once at construction. Skip, mark and reset
 * just move that offset without calling the source; close closes the reader.
 */
package com.sytera.cullstack.service;

import java.io.IOException;
import java.io.InputStream;

/** An {@link InputStream} over a {@link RangeReader}. {@link #mark} stores the current
 *  offset and {@link #reset} moves back to it, so mark/reset works without buffering. */
final class RangeInputStream extends InputStream {
    private final RangeReader src;
    private final long length;
    private long pos;
    private long mark;

    RangeInputStream(RangeReader src) throws IOException {
        this.src = src;
        this.length = src.length();
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masking maps a 0xFF byte to 255, so -1 still means end of stream.
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (pos >= length) return -1;
        // The cap keeps reads inside the length: with length 100, pos 95 and len 10, only 5 bytes
        // are requested.
        int n = src.read(pos, b, off, (int) Math.min(len, length - pos));
        if (n > 0) pos += n;
        return n;
    }

    @Override public long skip(long n) {
        if (n <= 0) return 0;
        long s = Math.min(n, length - pos);
        pos += s;
        return s;
    }

    @Override public int available() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length - pos));
    }

    @Override public boolean markSupported() { return true; }
    /**
     * The readlimit is ignored because rewinding only reassigns the offset.
     */
    @Override public synchronized void mark(int readlimit) { mark = pos; }
    @Override public synchronized void reset() { pos = mark; }

    @Override public void close() throws IOException { src.close(); }
}
