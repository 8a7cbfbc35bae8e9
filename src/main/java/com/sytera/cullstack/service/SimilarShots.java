package com.sytera.cullstack.service;

import java.util.List;

/**
 * Groups near-duplicate / burst shots by grouping through ANY similar pair (union-find over all pairs),
 * so A~B, B~C bursts end up in one group regardless of the order the pairs are found in.
 *
 * <p>Pure logic (no I/O): callers supply the per-item hashes and capture times parallel to the item
 * list. Only groups of two or more items are returned; items with nothing similar are left out.</p>
 */
public final class SimilarShots {

    private SimilarShots() {}

    /** How many following shots (in capture-time order) each shot is paired with for burst verification. */
    static final int BURST_NEIGHBOURS = 4;

    /**
     * Convenience overload with no near rule, no burst verification and no cancellation.
     */
    public static List<List<Integer>> groups(List<Long> hashes, List<Long> timestampsMs,
                                             int maxHashDistance, long maxTimeDeltaMs) {
        return groups(hashes, timestampsMs, maxHashDistance, maxTimeDeltaMs, () -> false);
    }

    public static List<List<Integer>> groups(List<Long> hashes, List<Long> timestampsMs,
                                             int maxHashDistance, long maxTimeDeltaMs,
                                             java.util.function.BooleanSupplier isCancelled) {
        // A nearHashDistance of -1 turns the near rule off, because it is only tested when it is
        // at least 0.
        return groups(hashes, timestampsMs, maxHashDistance, maxTimeDeltaMs, -1, 0, isCancelled);
    }

    public static List<List<Integer>> groups(List<Long> hashes, List<Long> timestampsMs,
                                             int maxHashDistance, long maxTimeDeltaMs,
                                             int nearHashDistance, long nearTimeDeltaMs,
                                             java.util.function.BooleanSupplier isCancelled) {
        // A zero span and a null burstVerify skip the burst pass entirely.
        return groups(hashes, timestampsMs, maxHashDistance, maxTimeDeltaMs,
                nearHashDistance, nearTimeDeltaMs, 0, null, isCancelled);
    }

    /**
     * Unions every pair whose hash distance is within {@code maxHashDistance} and whose capture times are
     * within {@code maxTimeDeltaMs} (or, when {@code nearHashDistance >= 0}, within {@code nearHashDistance}
     * and {@code nearTimeDeltaMs}); a pair with an unknown capture time unions on the hash alone.
     * Then, if {@code burstVerify} is given and {@code burstVerifySpanMs > 0}, still-separate shots close in
     * time are checked with {@code burstVerify} and merged when it agrees and the merged group spans no
     * more than {@code burstVerifySpanMs}.
     *
     * @return groups of item indices, each of size at least 2
     */
    public static List<List<Integer>> groups(List<Long> hashes, List<Long> timestampsMs,
                                             int maxHashDistance, long maxTimeDeltaMs,
                                             int nearHashDistance, long nearTimeDeltaMs,
                                             long burstVerifySpanMs,
                                             java.util.function.BiPredicate<Integer, Integer> burstVerify,
                                             java.util.function.BooleanSupplier isCancelled) {
        // The three lists are parallel by index: timestampsMs needs at least n entries, and a null
        // entry means the capture time is unknown.
        final int n = hashes.size();
        final int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) {
            // Cancelling stops pairing early, but the groups built so far are still bucketed and
            // returned.
            if (isCancelled.getAsBoolean()) break;
            for (int j = i + 1; j < n; j++) {
                // Hamming distance between two 64-bit hashes, 0..64; for example 0b1011 ^ 0b0011 =
                // 0b1000 gives 1.
                final int h = Long.bitCount(hashes.get(i) ^ hashes.get(j));
                if (h > maxHashDistance) continue;                   // not similar by proxy
                final Long ti = timestampsMs.get(i);
                final Long tj = timestampsMs.get(j);
                final boolean timeClose = ti != null && tj != null && Math.abs(ti - tj) <= maxTimeDeltaMs;
                // A pair within nearHashDistance may instead use nearTimeDeltaMs as its time
                // window.
                final boolean near = timeClose
                        || (nearHashDistance >= 0 && h <= nearHashDistance
                            && ti != null && tj != null && Math.abs(ti - tj) <= nearTimeDeltaMs);
                // If either time is null the pair falls through and unions on the hash alone.
                if (ti != null && tj != null && !near) continue;    // both times known but too far apart
                final int ri = root(parent, i);
                final int rj = root(parent, j);
                if (ri != rj) {
                    // The smaller root always becomes the parent, so every root is the lowest
                    // index in its group.
                    if (ri < rj) parent[rj] = ri; else parent[ri] = rj;
                }
            }
        }
        // Burst verification: pair each shot with its next few neighbours in capture-time order that fall within
        // burstVerifySpanMs and are still in different groups, verify those pairs (in parallel when there are enough),
        // then merge verified pairs as long as the merged group's capture-time span stays within burstVerifySpanMs.
        if (burstVerify != null && burstVerifySpanMs > 0 && !isCancelled.getAsBoolean()) {
            final java.util.List<Integer> idx = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) idx.add(i);
            // Null times sort last, which lets the scan below stop at the first null.
            idx.sort(java.util.Comparator.comparing(timestampsMs::get,
                    java.util.Comparator.nullsLast(Long::compare)));
            final java.util.List<int[]> pending = new java.util.ArrayList<>();
            for (int a = 0; a < n; a++) {
                final int i = idx.get(a);
                final Long ti = timestampsMs.get(i);
                if (ti == null) break;
                // Each shot is compared with at most BURST_NEIGHBOURS successors, so with 4,
                // sorted position 0 is paired with positions 1..4.
                for (int b = a + 1; b < n && b <= a + BURST_NEIGHBOURS; b++) {
                    final int j = idx.get(b);
                    final Long tj = timestampsMs.get(j);
                    if (tj == null || tj - ti > burstVerifySpanMs) break; // sorted: no further is within the window
                    // Nothing is merged until every pair is verified, so several pending pairs can
                    // link the same two groups; the ri == rj check below drops the repeats.
                    if (root(parent, i) != root(parent, j)) pending.add(new int[]{i, j});
                }
            }
            final boolean[] verified = new boolean[pending.size()];
            // Uses half the cores, capped at 6 and never below 1; 16 cores give 6 threads and 2
            // cores give 1.
            final int threads = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() / 2));
            final java.util.concurrent.atomic.AtomicInteger next = new java.util.concurrent.atomic.AtomicInteger();
            final Runnable worker = () -> {
                int slot;
                // Each slot is claimed once through the atomic counter, so no two threads write
                // the same verified element.
                while ((slot = next.getAndIncrement()) < pending.size()) {
                    // Slots left unclaimed on cancel stay false, so those pairs are never merged.
                    if (isCancelled.getAsBoolean()) return;
                    final int[] p = pending.get(slot);
                    // A verifier that throws counts as a rejection.
                    try { verified[slot] = burstVerify.test(p[0], p[1]); } catch (RuntimeException ignore) { verified[slot] = false; }
                }
            };
            // With fewer than 4 pairs, or only one thread, the work runs on the calling thread.
            if (threads > 1 && pending.size() >= 4) {
                final Thread[] workers = new Thread[threads];
                for (int t = 0; t < threads; t++) {
                    workers[t] = new Thread(worker, "group-burst-" + t);
                    // Daemon threads do not keep the JVM alive.
                    workers[t].setDaemon(true);
                    workers[t].start();
                }
                boolean interrupted = false;
                for (final Thread thread : workers) {
                    // join makes each worker's writes to verified visible before the merge loop
                    // reads them.
                    while (true) {
                        try { thread.join(); break; } catch (final InterruptedException e) { interrupted = true; }
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
            } else {
                worker.run();
            }
            // per-root earliest and latest capture time, used to keep a merged group within one burst span
            final long[] lo = new long[n];
            final long[] hi = new long[n];
            // An unknown time uses MAX/MIN sentinels so it never changes a min or max.
            for (int i = 0; i < n; i++) { final Long t = timestampsMs.get(i); lo[i] = t == null ? Long.MAX_VALUE : t; hi[i] = t == null ? Long.MIN_VALUE : t; }
            // No merges happen in this loop, so roots stay fixed while members fold their times
            // into them.
            for (int i = 0; i < n; i++) {
                final int r = root(parent, i);
                if (r != i) {
                    lo[r] = Math.min(lo[r], lo[i]); hi[r] = Math.max(hi[r], hi[i]);
                }
            }
            for (int p = 0; p < pending.size(); p++) {
                if (!verified[p]) continue;
                final int ri = root(parent, pending.get(p)[0]);
                final int rj = root(parent, pending.get(p)[1]);
                if (ri == rj) continue;
                // For example, groups spanning 1000..1500 and 1800..2200 would span 1000..2200,
                // which is 1200 ms. They merge only if burstVerifySpanMs is at least 1200.
                final long nlo = Math.min(lo[ri], lo[rj]);
                final long nhi = Math.max(hi[ri], hi[rj]);
                if (nhi == Long.MIN_VALUE || nlo == Long.MAX_VALUE || nhi - nlo <= burstVerifySpanMs) { // absent timestamp: trust verification
                    // Keeping the lower root preserves the lowest-index-root rule, and the merged
                    // span moves onto the survivor.
                    final int keep = Math.min(ri, rj);
                    parent[Math.max(ri, rj)] = keep;
                    lo[keep] = nlo; hi[keep] = nhi;
                }
            }
        }
        // Keyed by root and filled in index order, so each group lists its indices in ascending
        // order. Groups appear in order of their smallest index.
        final java.util.Map<Integer, java.util.List<Integer>> buckets = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            buckets.computeIfAbsent(root(parent, i), k -> new java.util.ArrayList<>()).add(i);
        }
        final List<List<Integer>> out = new java.util.ArrayList<>();
        // Singletons are dropped.
        for (final java.util.List<Integer> g : buckets.values()) if (g.size() >= 2) out.add(g);
        return out;
    }

    /**
     * This is a plain walk with no path compression, so its cost grows with chain depth.
     */
    private static int root(int[] parent, int x) {
        while (parent[x] != x) x = parent[x];
        return x;
    }
}
