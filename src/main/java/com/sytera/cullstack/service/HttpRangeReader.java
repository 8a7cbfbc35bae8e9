package com.sytera.cullstack.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP Range-request reader over any client that can issue one
 * byte-ranged GET.
 *
 * A 206 answer with Content-Range supplies the bytes and, when
 * present, the total length. A server that ignores Range answers 200
 * with the whole body — that surfaces as RangeIgnoredException
 * instead of silently buffering the file.
 */
public final class HttpRangeReader implements RangeReader {

    /** One open ranged GET. */
    @FunctionalInterface
    public interface Exchange {
        Response open(long start, long endInclusive) throws IOException;
    }

    public interface Response extends Closeable {
        int status();
        String header(String name);
        InputStream body() throws IOException;
        /** Abandon the response without reading the body. */
        void abort();
    }

    /** The server answered 200 to a Range request. */
    public static final class RangeIgnoredException extends IOException {
        public RangeIgnoredException() {
            super("server ignored Range and sent the whole body");
        }
    }

    private final Exchange exchange;
    private long length;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean ignoredRange;

    /** @param length the total, if already known; negative = discover. */
    public HttpRangeReader(Exchange exchange, long length) {
        this.exchange = exchange;
        this.length = length;
    }

    /** Ranged requests issued so far. */
    @Override
    public int requests() { return requests.get(); }

    /** True once the server answered Range with a whole body. */
    @Override
    public boolean ignoredRange() { return ignoredRange; }

    @Override
    public long length() throws IOException {
        if (length < 0) {
            // Discover via a 1-byte ranged read: 206 carries the
            // total in Content-Range ("bytes 0-0/TOTAL"). A server
            // that answers 200 here makes the read throw
            // RangeIgnoredException rather than buffer the file.
            read(0, new byte[1], 0, 1);
            // A 206 with no Content-Range or a "*" total leaves the length unknown.
            if (length < 0) throw new IOException("server did not report a length");
        }
        return length;
    }

    @Override
    public int read(long position, byte[] into, int offset, int count) throws IOException {
        if (count <= 0) return 0;
        // Reads at or past a known end return -1 without a request.
        if (length >= 0 && position >= length) return -1;
        // The end is inclusive and clipped to a known length. For example, position 100 with count
        // 16 and length 110 asks for 100-109.
        long end = length >= 0
                ? Math.min(position + count - 1, length - 1)
                : position + count - 1;
        requests.incrementAndGet();
        try (Response response = exchange.open(position, end)) {
            int status = response.status();
            if (status == 200) {
                // The server ignored Range and is sending the WHOLE
                // file; abort the body immediately and tell the
                // caller.
                ignoredRange = true;
                response.abort();
                // The body is abandoned before throwing, so the whole file is never streamed.
                throw new RangeIgnoredException();
            }
            if (status == 416) {
                throw new IOException("range " + position + "-" + end
                        + " not satisfiable (length " + length + ")");
            }
            if (status != 206) {
                response.abort();
                throw new IOException("ranged download failed (HTTP " + status + ")");
            }
            long[] cr = parseContentRange(response.header("Content-Range"));
            long eff = position;
            int max = (int) (end - position + 1);
            if (cr != null) {
                eff = cr[0];
                // length is updated from every 206 that reports a total, not only the first.
                if (cr[2] >= 0) length = cr[2]; // reported total
                // A server may return less than was asked; only the bytes its Content-Range covers
                // are read.
                max = (int) Math.min(max, cr[1] - cr[0] + 1);
            }
            // A 206 starting elsewhere would put bytes at the wrong offsets in the caller's file,
            // so it is refused.
            if (eff != position) {
                response.abort();
                throw new IOException("asked for bytes " + position + "-" + end
                        + ", server sent " + eff);
            }
            int got = readUpTo(response.body(), into, offset, Math.min(count, max));
            // Zero bytes is reported as -1, so looping callers such as readAt stop instead of
            // spinning.
            return got == 0 ? -1 : got;
        }
    }

    private static int readUpTo(InputStream stream, byte[] into, int offset, int count)
            throws IOException {
        int total = 0;
        while (total < count) {
            int got = stream.read(into, offset + total, count - total);
            // A single stream read may return fewer bytes, so it loops until count or end of
            // stream.
            if (got < 0) break;
            total += got;
        }
        return total;
    }

    /** "bytes a-b/total" → {a, b, total(-1 = unknown)}, or null. */
    static long[] parseContentRange(String header) {
        if (header == null) return null;
        String v = header.trim();
        if (!v.regionMatches(true, 0, "bytes", 0, 5)) return null;
        String rest = v.substring(5).trim();
        int slash = rest.indexOf('/');
        if (slash < 0) return null;
        String range = rest.substring(0, slash).trim();
        String total = rest.substring(slash + 1).trim();
        int dash = range.indexOf('-');
        // A dash at index 0 means no start value, as in "-500", which is rejected.
        if (dash <= 0) return null;
        try {
            long a = Long.parseLong(range.substring(0, dash).trim());
            long b = Long.parseLong(range.substring(dash + 1).trim());
            long t = "*".equals(total) ? -1 : Long.parseLong(total);
            // A negative start or an end before the start is rejected.
            if (a < 0 || b < a) return null;
            return new long[] {a, b, t};
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public void close() {
    }
}
