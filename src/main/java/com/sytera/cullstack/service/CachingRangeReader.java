package com.sytera.cullstack.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes a {@link RangeReader} cheap to probe, decorating it with a small read-through window cache. The header
 * window is fetched once up front and re-read from memory. Sequential reads are also batched (the fetch-ahead
 * doubles while reads stay contiguous), so a full sequential read turns into a few large ranges instead of
 * many tiny ones. Bounded: each cached fetch is at most {@link #MAX_AHEAD} bytes, and only the most-recent
 * {@link #MAX_SEGMENTS} / {@link #MAX_REMEMBERED} bytes are kept.
 */
final class CachingRangeReader implements RangeReader {

    /** Largest single read worth caching; anything bigger is streamed straight through to the inner reader. */
    static final int MAX_CACHED_READ = 256 * 1024;
    /** Fetch-ahead size after a non-sequential read. */
    static final int MIN_FETCH = 64 * 1024;
    /** The fetch-ahead stops doubling here, bounding over-fetch. */
    static final int MAX_AHEAD = 2 * 1024 * 1024;
    /** Most-recent cached blocks to keep; older ones are evicted to bound memory. */
    static final int MAX_SEGMENTS = 24;
    /** Total cached bytes after which the oldest blocks are evicted. */
    static final long MAX_REMEMBERED = 8L * 1024 * 1024;

    private record Segment(long offset, byte[] bytes) {
        long end() {
            return offset + bytes.length;
        }

        boolean contains(long pos) {
            return pos >= offset && pos < end();
        }
    }

    private final RangeReader inner;
    private final int headerWindow;
    private final List<Segment> segments = new ArrayList<>();
    /** Bytes currently held across all segments. */
    private long remembered;
    private boolean headerFetched;
    /** End offset of the most recent inner fetch; a read starting here is sequential and may grow the window. */
    private long lastFetchEnd = -1;
    /** Next fetch size; doubles while consecutive reads stay contiguous, capped by {@link #MAX_AHEAD}. */
    private int ahead = MIN_FETCH;
    /** Real bytes pulled from the inner reader (cache misses only) — what {@link #bytesFetched()} reports. */
    private long fetched;

    /**
     * @param inner        the reader to wrap
     * @param headerBytes  the first read of this many bytes is served from one large fetch
     */
    CachingRangeReader(RangeReader inner, int headerBytes) {
        this.inner = inner;
        // A negative header size becomes 0, which turns off the header prefetch.
        this.headerWindow = Math.max(0, headerBytes);
    }

    @Override
    public long length() throws IOException {
        return inner.length();
    }

    @Override
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
        // A non-positive length returns 0 without touching the inner reader.
        if (length <= 0) return 0;
        long size = inner.length();
        // -1 signals end of data, as in InputStream.
        if (position >= size) return -1;
        // The request is clamped to the bytes left. With size 1000, position 900 and length 500,
        // want is 100. The cast is safe because want never exceeds length.
        int want = (int) Math.min((long) length, size - position);

        // The first read inside the header window is fetched as one block, so every probe that
        // re-reads the header is served from memory.
        if (!headerFetched && position < headerWindow) fetchHeader(size);

        int filled = 0;
        // Only the segment holding the start position is used. Any remainder comes from a new
        // fetch even if another segment covers it.
        Segment s = segmentContaining(position);
        if (s != null) {                                            // cache hit — no inner read
            filled = (int) Math.min((long) want, s.end() - position);
            System.arraycopy(s.bytes, (int) (position - s.offset), buffer, offset, filled);
            if (filled == want) return filled;
        }

        long p = position + filled;
        int remainingWant = want - filled;
        // Big reads bypass the cache and leave lastFetchEnd and ahead unchanged. The loop stops on
        // a read of zero or less, which can give a short count.
        if (remainingWant > MAX_CACHED_READ) {                      // big read (or big miss): straight through
            int read;
            while (filled < want && (read = inner.read(position + filled, buffer, offset + filled, want - filled)) > 0) {
                filled += read;
                fetched += read;
            }
        } else {                                                    // small miss: fetch a block and cache it
            // While reads stay contiguous the fetch-ahead doubles, so a sequential scan costs a handful of
            // requests; a random jump resets it to the minimum so a few small window probes don't over-fetch.
            if (p == lastFetchEnd) ahead = Math.min(MAX_AHEAD, ahead * 2);
            else ahead = MIN_FETCH;
            // The fetch covers at least what is wanted and at least ahead, but never past EOF.
            // With 10 KB wanted, ahead at 64 KB and 30 KB left, it fetches 30 KB.
            int fetchLen = (int) Math.min(Math.max(remainingWant, ahead), size - p);
            byte[] block = fetch(p, fetchLen);
            // The block can come back shorter than asked after an EOF short read.
            int copy = Math.min(remainingWant, block.length);
            System.arraycopy(block, 0, buffer, offset + filled, copy);
            filled += copy;
        }
        // -1 is returned only when nothing at all was filled.
        return filled == 0 ? -1 : filled;
    }

    /** Fetches the whole header window once into the cache. */
    private void fetchHeader(long size) throws IOException {
        // The flag is set before fetching, so a failing header fetch is not retried on later
        // reads.
        headerFetched = true;
        int want = (int) Math.min(headerWindow, size);
        if (want > 0) fetch(0, want);
    }

    /** Real bytes fetched from the inner reader so far. */
    @Override
    public long bytesFetched() {
        return fetched;
    }

    /** Reads {@code count} bytes at {@code start} from the inner reader (looping short reads), caches, returns. */
    private byte[] fetch(long start, int count) throws IOException {
        byte[] out = new byte[count];
        int total = 0, read;
        while (total < count && (read = inner.read(start + total, out, total, count - total)) > 0) {
            total += read;
        }
        if (total < count) out = Arrays.copyOf(out, total);         // keep only what actually arrived (EOF short read)
        if (total > 0) {
            remember(new Segment(start, out));
            // The header fetch also sets this, so a read that starts right after the header counts
            // as sequential and doubles ahead.
            lastFetchEnd = start + total;
            fetched += total;                                      // only real bytes count; cache hits don't add
        }
        return out;
    }

    private void remember(Segment segment) {
        segments.add(segment);
        remembered += segment.bytes.length;
        // Drop oldest first to bound memory.
        while (segments.size() > MAX_SEGMENTS || remembered > MAX_REMEMBERED) {
            remembered -= segments.remove(0).bytes.length;
        }
    }

    private Segment segmentContaining(long pos) {
        // The search runs newest first, so the latest fetch wins where segments overlap.
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment s = segments.get(i);
            if (s.contains(pos)) return s;
        }
        return null;
    }

    /** Forwards the request count of the wrapped reader (cache hits don't add). */
    @Override
    public int requests() {
        return inner.requests();
    }

    @Override
    public boolean ignoredRange() {
        return inner.ignoredRange();
    }

    @Override
    public void close() throws IOException {
        inner.close();
    }
}
