package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mov.metadata.QuickTimeMetadataDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import java.io.File;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the moment a photo was <em>taken</em>, not when the file was written or listed.
 * The EXIF capture tag (DateTimeOriginal, with DateTimeDigitized as fallback) is read once and cached per file.
 *
 * <p>{@link #of} is the single entry point: an indexed date ({@link RatingsStore#getCaptureDate}) first,
 * then a live header read for local files.
 */
public final class CaptureDates {

    private CaptureDates() { }

    /** EXIF's date layout: {@code yyyy:MM:dd HH:mm:ss} (first 19 chars of a tag value). */
    public static final DateTimeFormatter EXIF = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");

    /** Sentinel cached for "looked, and there's no date" — a real null can't live in a ConcurrentHashMap. */
    private static final LocalDateTime NONE = LocalDateTime.MIN;

    private static final ConcurrentHashMap<String, LocalDateTime> CACHE = new ConcurrentHashMap<>();

    /**
     * The capture moment, or null when the photo carries no date anywhere. Tolerates every failure in
     * existing files (truncated, unreadable, metadata-extractor throwing on a vendor's MakerNote).
     */
    public static LocalDateTime of(FileItem item) {
        if (item == null || item.isDirectory()) return null;
        // Key on stable identity + size + mtime, so a rewritten file misses the cache.
        String stableKey = StableKey.of(item);
        String key = stableKey + "|" + item.getSize() + "|" + item.getLastModified();
        LocalDateTime cached = CACHE.get(key);
        if (cached != null) return cached == NONE ? null : cached;
        // Indexed date first; a file with no row falls to the header read.
        LocalDateTime resolved = stableKey.isEmpty() ? null : RatingsStore.get().getCaptureDate(stableKey);
        // A non-local item without an indexed date resolves to null, and that outcome is cached as
        // well.
        if (resolved == null && item.isLocal()) resolved = fromFile(item.getLocalFile());
        // Caching the sentinel stops an undated file from being re-read on every call.
        CACHE.put(key, resolved == null ? NONE : resolved);
        return resolved;
    }

    /** Convenience overload for plain files. */
    public static LocalDateTime of(File file) {
        return file == null ? null : of(FileItem.ofLocal(file));
    }

    /**
     * The capture time in epoch millis for ordering, or {@code fallback} when there is no capture date —
     * the same resolution {@link #of} does, as one number for a sort comparator.
     */
    public static long millis(FileItem item, long fallback) {
        LocalDateTime t = of(item);
        // The wall-clock time is placed in the system default zone to get an instant.
        return t == null ? fallback : t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Drops cached values for {@code item} so the next {@link #of} re-resolves. Defensive — entries also
     * key on size+lastModified, so a replaced/rewritten file misses on its own.
     */
    public static void forget(FileItem item) {
        if (item == null) return;
        String stable = StableKey.of(item);
        // The prefix includes "|", so forgetting key "a" leaves entries for "ab" alone.
        CACHE.keySet().removeIf(k -> k.startsWith(stable + "|"));
    }

    /**
     * Reads and parses the capture tag from one local file. Null when absent or unreadable.
     */
    public static LocalDateTime fromFile(File file) {
        if (file == null || !file.isFile()) return null;
        // CR3 files go through Cr3Dates first; the generic reader is the fallback.
        if (Cr3Dates.isCr3(file)) {
            LocalDateTime cr3 = Cr3Dates.read(file);
            if (cr3 != null) return cr3;
        }
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            // Per directory: a blank DateTimeOriginal with a valid DateTimeDigitized falls through
            // within the directory before moving on to the next one.
            for (ExifSubIFDDirectory dir : metadata.getDirectoriesOfType(ExifSubIFDDirectory.class)) {
                LocalDateTime t = parse(dir.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL),
                                        dir.getString(ExifSubIFDDirectory.TAG_SUBSECOND_TIME_ORIGINAL));
                if (t == null) t = parse(dir.getString(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED),
                                         dir.getString(ExifSubIFDDirectory.TAG_SUBSECOND_TIME_DIGITIZED));
                if (t != null) return t;
            }
            // Videos carry no EXIF SubIFD: QuickTime embeds `mvhd` (256), often Apple `com.apple.quicktime.
            // creationdate` (1286), or ISO-BMFF/MP4 `mvhd` (256).
            //
            // Prefer the Apple wall-clock string over `mvhd`, which is an absolute instant localized to the
            // system default zone. `mvhd` is used only when it parses to a plausible calendar date.
            String creationDate = null;
            QuickTimeMetadataDirectory apple = metadata.getFirstDirectoryOfType(QuickTimeMetadataDirectory.class);
            if (apple != null) creationDate = apple.getString(QuickTimeMetadataDirectory.TAG_CREATION_DATE);

            Date quickTimeCreated = null;
            QuickTimeDirectory qt = metadata.getFirstDirectoryOfType(QuickTimeDirectory.class);
            if (qt != null) quickTimeCreated = qt.getDate(QuickTimeDirectory.TAG_CREATION_TIME);
            if (quickTimeCreated == null) {
                Mp4Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
                if (mp4 != null) quickTimeCreated = mp4.getDate(Mp4Directory.TAG_CREATION_TIME);
            }

            LocalDateTime video = videoWallTime(creationDate, quickTimeCreated);
            if (video != null) return video;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The recording time to display for a video, given the two places it can live.
     *
     * <p>{@code creationDate} is Apple's {@code com.apple.quicktime.creationdate} — typically a
     * wall-clock string like {@code 2026-07-15T10:35:53+0800}. It is read with its offset and the
     * wall-clock part is taken, so it is never re-based onto the system zone.
     *
     * <p>{@code mvhd} is used only as a fallback when there is no plausible Apple stamp. It is an
     * absolute instant, so it is interpreted in the system default zone. A value that does not land on
     * a plausible calendar date is dropped. Returns {@code null} when neither yields a date.
     */
    static LocalDateTime videoWallTime(String creationDate, Date mvhd) {
        LocalDateTime apple = parseAppleCreationDate(creationDate);
        // A plausible Apple stamp always wins over mvhd.
        if (plausibleVideoDate(apple)) return apple;
        if (mvhd != null) {
            LocalDateTime local = LocalDateTime.ofInstant(mvhd.toInstant(), ZoneId.systemDefault());
            if (plausibleVideoDate(local)) return local;
        }
        return null;
    }

    /**
     * Whether a parsed video timestamp is a believable date to show. Rejects null, anything before
     * 1980, and a moment more than a day in the future.
     */
    static boolean plausibleVideoDate(LocalDateTime date) {
        if (date == null) return false;
        if (date.getYear() < 1980) return false;
        // The limit is measured against the current system clock plus one day.
        LocalDateTime futureLimit = LocalDateTime.now().plusDays(1);
        return !date.isAfter(futureLimit);
    }

    /**
     * Parses Apple's {@code com.apple.quicktime.creationdate}, an ISO-8601 timestamp with an
     * offset, e.g. {@code 2026-07-15T10:35:53+0800}. Taking {@code toLocalDateTime()} keeps the
     * wall clock and discards the offset. Returns {@code null} on any malformed input.
     */
    static LocalDateTime parseAppleCreationDate(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // Fewer than 19 characters cannot hold a full date and time.
        if (s.length() < 19) return null;
        // Put the offset into java.time's strict form (±HH:MM) when the colon is missing.
        String iso = s.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2");
        try {
            return OffsetDateTime.parse(iso).toLocalDateTime().withNano(0);
        } catch (Exception ignored) {
            // No offset present (bare local time): the first 19 chars are already the wall clock.
            try {
                // This fallback needs the ISO "T" form, e.g. "2026-07-15T10:35:53"; anything after
                // the 19th character is ignored.
                return LocalDateTime.parse(s.substring(0, 19)).withNano(0);
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    /** Parses an EXIF wall-clock value without a sub-second fraction. */
    static LocalDateTime parse(String raw) {
        return parse(raw, null);
    }

    /**
     * Core parser, exposed for tests. {@code raw} is the EXIF wall-clock; {@code subSec} an optional
     * fraction (1–9 digits — '5' → 500ms, '567' → 567ms). Null for a missing or short value, a value
     * starting with {@code 0000}, or an unparseable date.
     */
    static LocalDateTime parse(String raw, String subSec) {
        if (raw == null) return null;
        String v = raw.trim();
        if (v.length() < 19 || v.startsWith("0000")) return null;
        // Some producers write ISO-8601 instead of EXIF's colon form: 2025-01-05T12:34:56.
        if (v.charAt(4) == '-' && v.charAt(7) == '-' && (v.charAt(10) == 'T' || v.charAt(10) == ' ')) {
            v = v.substring(0, 4) + ':' + v.substring(5, 7) + ':' + v.substring(8, 10)
                    + ' ' + v.substring(11);
        }
        LocalDateTime t;
        try {
            // Only the first 19 characters are parsed, so a trailing offset or fraction in raw has
            // no effect.
            t = LocalDateTime.parse(v.substring(0, 19), EXIF);
        } catch (Exception impossibleDate) {
            return null;                                           // unparseable date
        }
        if (subSec != null) {
            String s = subSec.trim();
            // A fraction that is blank, longer than 9 characters, or not all digits is ignored,
            // and whole seconds are kept.
            if (!s.isEmpty() && s.length() <= 9 && s.chars().allMatch(Character::isDigit)) {
                long ns = Long.parseLong(s);
                // "5" becomes 500,000,000 ns and "567" becomes 567,000,000 ns.
                for (int i = s.length(); i < 9; i++) ns *= 10;     // right-pad to nanoseconds
                t = t.withNano((int) ns);
            }
        }
        return t;
    }

    /** Formats a date as the EXIF wall-clock tag value. */
    public static String format(LocalDateTime date) {
        // The nanoseconds are dropped so the output fits the 19-character EXIF layout.
        return date.withNano(0).format(EXIF);
    }
}
