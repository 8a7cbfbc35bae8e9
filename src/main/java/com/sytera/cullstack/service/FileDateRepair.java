package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolve the capture date of a single file, then write it to the file's
 * timestamps.
 *
 * <p>Resolution order (strongest to weakest):
 * <ol>
 *   <li><b>{@link Source#EMBEDDED}</b> — EXIF original date, or MP4/MOV
 *       creation time.</li>
 *   <li><b>{@link Source#FILENAME}</b> — date patterns in the name like
 *       {@code 20210918_113000_...} and {@code FB_IMG_1629347400000}.</li>
 *   <li><b>{@link Source#HASHDB}</b> — original date recorded in the cache
 *       for the file's SHA-256 (does NOT depend on filename).</li>
 *   <li><b>{@link Source#NONE}</b> — no capture date could be found.</li>
 * </ol>
 *
 * <p>No UI dependencies — call from a background thread.
 */
public final class FileDateRepair {

    /**
     * Declaration order matches resolution strength; NONE means epochMillis is 0.
     */
    public enum Source { EMBEDDED, FILENAME, HASHDB, NONE }

    public record Resolved(long epochMillis, Source source) {
        public boolean found() { return source != Source.NONE; }
    }

    private FileDateRepair() {}

    /** Returns the best capture-date guess without writing anything. */
    public static Resolved resolve(File file) {
        if (file == null || !file.isFile()) return new Resolved(0L, Source.NONE);

        Long exif = readEmbeddedOriginal(file);
        if (exif != null) return new Resolved(exif, Source.EMBEDDED);

        Long fromName = parseFromFilename(file.getName());
        if (fromName != null) return new Resolved(fromName, Source.FILENAME);

        Long carried = lookupInLedger(file);
        if (carried != null) return new Resolved(carried, Source.HASHDB);

        return new Resolved(0L, Source.NONE);
    }

    /**
     * Writes {@code epochMillis} to the file's modified, access and creation
     * times (creation time where the platform supports it).
     */
    public static void applyDate(File file, long epochMillis) throws IOException {
        FileTime ft = FileTime.fromMillis(epochMillis);
        Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
             .setTimes(ft, ft, ft);
    }

    /** Resolves the date and writes it when one was found; returns its source. */
    public static Source repair(File file) throws IOException {
        Resolved r = resolve(file);
        if (r.found()) applyDate(file, r.epochMillis());
        return r.source();
    }

    // ── Source 1: embedded EXIF / MP4 / MOV originalDate ─────────────────

    private static Long readEmbeddedOriginal(File f) {
        try {
            Metadata md = ImageMetadataReader.readMetadata(f);
            ExifSubIFDDirectory d = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (d != null) {
                Date orig = d.getDateOriginal();
                // An implausible EXIF date falls through to the MP4 and then the QuickTime
                // creation time.
                if (orig != null && plausibleMillis(orig.getTime())) return orig.getTime();
            }
            var mp4 = md.getFirstDirectoryOfType(Mp4Directory.class);
            if (mp4 != null) {
                Date orig = mp4.getDate(Mp4Directory.TAG_CREATION_TIME);
                if (orig != null && plausibleMillis(orig.getTime())) return orig.getTime();
            }
            var qt = md.getFirstDirectoryOfType(QuickTimeDirectory.class);
            if (qt != null) {
                Date orig = qt.getDate(QuickTimeDirectory.TAG_CREATION_TIME);
                if (orig != null && plausibleMillis(orig.getTime())) return orig.getTime();
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ── Source 3: SHA-256 ledger ─────────────────────────────────────────

    private static Long lookupInLedger(File f) {
        try {
            CacheStore cs = CacheStore.get();
            String hash = cs.getCachedHash(f);
            if (hash == null) {
                // No cached hash: hash the file now and cache the result.
                hash = CacheStore.sha256(f);
                if (hash != null) cs.putHash(f, hash);
            }
            if (hash == null) return null;
            Long originalDate = cs.lookupOriginalDate(hash);
            return (originalDate != null && plausibleMillis(originalDate)) ? originalDate : null;
        } catch (Exception ignored) {}
        return null;
    }

    // ── Source 2: filename pattern parser ────────────────────────────────

    /** Compiled regexes — order matters; first match wins. */
    private static final Pattern FB_MS =
        Pattern.compile("FB_IMG_(\\d{13})");
    /**
     * The lookarounds stop a match inside a longer digit run. Years are limited to 20xx, and the
     * time can follow with "_", "-" or nothing, e.g. "20210918_113000" gives 2021-09-18 11:30:00.
     */
    private static final Pattern YMD_COMPACT =
        Pattern.compile("(?<!\\d)(20\\d{2})(\\d{2})(\\d{2})(?:[_\\-]?(\\d{2})(\\d{2})(\\d{2}))?(?!\\d)");
    /**
     * Accepts names such as "2021-09-18 at 11.30.00". There is no trailing digit guard.
     */
    private static final Pattern YMD_HYPHEN =
        Pattern.compile("(?<!\\d)(20\\d{2})-(\\d{2})-(\\d{2})(?:[ _\\-]+(?:at[ _\\-]+)?(\\d{2})[.:\\-](\\d{2})[.:\\-](\\d{2}))?");

    /** Returns null when no match. */
    static Long parseFromFilename(String name) {
        if (name == null) return null;

        // Thirteen digits read directly as epoch milliseconds.
        Matcher m = FB_MS.matcher(name);
        if (m.find()) {
            try {
                long ms = Long.parseLong(m.group(1));
                if (plausibleMillis(ms)) return ms;
            } catch (NumberFormatException ignored) {}
        }

        m = YMD_COMPACT.matcher(name);
        if (m.find()) {
            Long ts = toMillis(m.group(1), m.group(2), m.group(3),
                               m.group(4), m.group(5), m.group(6));
            if (ts != null) return ts;
        }

        m = YMD_HYPHEN.matcher(name);
        if (m.find()) {
            Long ts = toMillis(m.group(1), m.group(2), m.group(3),
                               m.group(4), m.group(5), m.group(6));
            if (ts != null) return ts;
        }
        return null;
    }

    private static Long toMillis(String y, String mo, String d,
                                 String h, String mi, String s) {
        try {
            int year  = Integer.parseInt(y);
            int month = Integer.parseInt(mo);
            int day   = Integer.parseInt(d);
            // Days up to 31 pass here. LocalDate.of then rejects impossible days by throwing,
            // which is caught below.
            if (month < 1 || month > 12 || day < 1 || day > 31) return null;

            int hr = h  == null ? 0 : Integer.parseInt(h);
            int mn = mi == null ? 0 : Integer.parseInt(mi);
            int sc = s  == null ? 0 : Integer.parseInt(s);
            // An impossible time keeps the date and falls back to midnight rather than rejecting
            // the match.
            if (hr > 23 || mn > 59 || sc > 59) { hr = 0; mn = 0; sc = 0; }

            // Date-validity check (rejects e.g. 20210231).
            LocalDate.of(year, month, day);
            LocalDateTime ldt = LocalDateTime.of(year, month, day, hr, mn, sc);
            // Interpreted in the system time zone, so the same name can give different epoch
            // values on machines in different zones.
            long ms = ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            return plausibleMillis(ms) ? ms : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Sanity floor/ceiling for any date we apply to a file. Excludes the
     *  1970 epoch placeholder and dates so far in the future they're
     *  certainly a parsing error. */
    private static boolean plausibleMillis(long ms) {
        // The window is exclusive at both ends. Every source goes through it, so an out-of-range
        // date moves on to the next source instead of being applied.
        return ms > 946_684_800_000L &&     // 2000-01-01
               ms < 2_051_222_400_000L;     // 2035-01-01
    }
}
