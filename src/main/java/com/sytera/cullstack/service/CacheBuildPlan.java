package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/**
 * The <b>show it all</b> arithmetic: how much of <i>each</i> level a cache build would cost for
 * everything reachable, tallied file by file so folder size and cache cap can be guarded before a
 * byte moves. Pure and Swing-free.
 *
 * <p>{@link #estimate} is a heuristic per file; the runner enforces the cap against the bytes that
 * actually land, never against this estimate.
 */
public final class CacheBuildPlan {

    /** The three levels of a cache build, from cheapest to most complete. */
    public enum Level {
        THUMBNAILS, PREVIEWS, ORIGINALS
    }

    private CacheBuildPlan() {}

    /** A generated thumbnail's nominal size. */
    public static final long THUMB_BYTES = 60_000L;

    /** Stop before the disk has less than this free — a build must never fill the destination. */
    public static final long RESERVE = 2L << 30;

    /**
     * Local files are charged a thumbnail at every level; no original or preview is ever counted
     * for them.
     */
    private static final long MB = 1L << 20;

    /**
     * Estimated cost for one file at one level. A <i>heuristic</i>, not a bound. The actual cap is
     * enforced against the running total of bytes written, never against this.
     */
    public static long estimate(FileItem item, Level level, boolean fullRaw) {
        if (item == null || item.isDirectory()) return 0;
        if (item.isLocal()) return THUMB_BYTES;

        // A negative size is treated as zero, so such a file costs only the thumbnail part.
        long size = Math.max(0, item.getSize());
        // Videos have no separate preview: at THUMBNAILS and PREVIEWS they cost a thumbnail, and
        // at ORIGINALS a thumbnail plus the full file.
        if (item.isVideo()) {
            return level == Level.ORIGINALS ? THUMB_BYTES + size : THUMB_BYTES;
        }
        if (level == Level.THUMBNAILS) return THUMB_BYTES;
        if (level == Level.ORIGINALS) return THUMB_BYTES + size;

        String ext = extensionOf(item.getName());
        if (RawPreviewExtractor.isRawExtension(ext)) {
            if (fullRaw) return THUMB_BYTES + size;
            // Without the full RAW only its preview is kept: charge 15% of the original,
            // clamped to 1–12 MB.
            long frame = clamp(size * 15 / 100, 1 * MB, 12 * MB);
            return THUMB_BYTES + frame;
        }
        // A non-RAW preview is built from the full original.
        return THUMB_BYTES + size;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    static String extensionOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 gives a leading-dot name like ".x" no extension, and a trailing dot
        // also yields "". Case is kept as written, so "a.CR2" gives "CR2".
        return (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : "";
    }

    /**
     * Running totals from the walk, so {@link #estimate} per-level bytes are reported for every level
     * at once.
     */
    public static final class Totals {
        private int files;
        /**
         * Indexed by Level ordinal, so each slot lines up with Level.values() for as long as the
         * enum keeps its order.
         */
        private final long[] bytes = new long[Level.values().length];

        public void add(FileItem item, boolean fullRaw) {
            if (item == null || item.isDirectory()) return;
            files++;
            for (Level level : Level.values()) {
                bytes[level.ordinal()] += estimate(item, level, fullRaw);
            }
        }

        public int files() { return files; }

        public long bytes(Level level) { return bytes[level.ordinal()]; }

        /**
         * Bytes at the originals level beyond the thumbnails (the thumbnails are charged to the
         * cache). Zero for every other level.
         */
        public long keptOfflineBytes(Level level) {
            // Every level includes THUMB_BYTES for each file, so this difference is exactly what
            // ORIGINALS adds beyond the thumbnails.
            return level == Level.ORIGINALS
                    ? bytes(Level.ORIGINALS) - bytes(Level.THUMBNAILS)
                    : 0;
        }

        /** An independent copy, for reporting while the walk is still adding. */
        public Totals snapshot() {
            Totals copy = new Totals();
            copy.files = this.files;
            System.arraycopy(this.bytes, 0, copy.bytes, 0, this.bytes.length);
            return copy;
        }
    }

    public enum Verdict { OK, NO_DISK, OVER_CAP }

    /**
     * The outcome of weighing a job against the destination, with the numbers that produced it so the
     * confirmation can say <i>why</i> rather than just refusing. {@code capBytes <= 0} means no cap.
     */
    public record Guard(Verdict verdict, long need, long usable, long capBytes, long used) {

        /** @return cache room left under the cap, never negative. */
        public long capRoom() {
            // With no cap (capBytes <= 0) this also returns 0, so callers must check capBytes
            // before reading it as "full".
            return Math.max(0, capBytes - used);
        }
    }

    /** Weighs a job against the destination's free space and the cache cap. */
    public static Guard guard(long need, long usable, long capBytes, long used) {
        return guard(need, 0, usable, capBytes, used);
    }

    /**
     * As the four-argument form, but {@code reserved} bytes already in place are not charged
     * against the cap. The disk check still uses the full {@code need}.
     */
    public static Guard guard(long need, long reserved, long usable, long capBytes, long used) {
        Verdict v = Verdict.OK;
        // Example: need 10 GB with 4 GB reserved charges only 6 GB to the cap. A negative reserved
        // is treated as zero, and the charge never goes below zero.
        long capNeed = Math.max(0, need - Math.max(0, reserved));
        // A usable value of zero or less skips the disk check. NO_DISK wins over OVER_CAP when
        // both would fail.
        if (usable > 0 && need + RESERVE > usable) {
            v = Verdict.NO_DISK;          // would leave under the reserve
        } else if (capBytes > 0 && used + capNeed > capBytes) {
            v = Verdict.OVER_CAP;
        }
        return new Guard(v, need, usable, capBytes, used);
    }

    /**
     * A cap large enough for the cache as it stands plus the job, with headroom, in whole GB (at
     * least 1).
     */
    public static int suggestedCapGB(long bytesInUse, long bytesNeeded) {
        // Example: 3 GB in use plus 2 GB needed gives 6 GB, so the result is 6. A total of 1.5 GB
        // gives 1.8 GB, which rounds up to 2.
        double target = (bytesInUse + bytesNeeded) * 1.2;      // 20% headroom
        return (int) Math.max(1, Math.ceil(target / (1L << 30)));
    }

    /** What the budget should default to, and whether it had to be nudged down to get a passing state. */
    public record Default(Level level, boolean downgraded) {}

    /**
     * Previews if their build passes the guard; otherwise thumbnails (marked downgraded) if those
     * pass; otherwise previews, so the caller shows the warning.
     */
    public static Default defaultLevel(long previewNeed, long thumbNeed, long usable, long capBytes, long used) {
        // Both checks use the form with no reserved bytes, so the whole need is charged to the
        // cap.
        if (guard(previewNeed, usable, capBytes, used).verdict() == Verdict.OK) {
            return new Default(Level.PREVIEWS, false);
        }
        if (guard(thumbNeed, usable, capBytes, used).verdict() == Verdict.OK) {
            return new Default(Level.THUMBNAILS, true);
        }
        // Falling back to previews rather than thumbnails lets a failing guard surface as a
        // warning instead of silently shrinking the job.
        return new Default(Level.PREVIEWS, false);
    }
}
