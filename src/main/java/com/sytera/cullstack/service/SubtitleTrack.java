package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An external subtitle track parsed from a sidecar {@code .srt} / {@code .vtt} file. Cues are
 * microsecond-timed and sorted by start time.
 *
 * <p>{@link #textAt} does a binary search rather than scanning every cue on every query.</p>
 */
public final class SubtitleTrack {

    /**
     * Immutable, and endUs >= startUs because parseTimingLine clamps the end.
     */
    public static final class Cue {
        public final long startUs;
        public final long endUs;
        /** Plain text, HTML/override tags stripped, {@code \n} preserved. */
        public final String text;

        Cue(final long startUs, final long endUs, final String text) {
            this.startUs = startUs;
            this.endUs = endUs;
            this.text = text;
        }
    }

    /**
     * Kept sorted by startUs, which the binary search in textAt relies on.
     */
    private final List<Cue> cues;
    private final String label;
    private final File file;

    private SubtitleTrack(final List<Cue> cues, final String label, final File file) {
        this.cues = cues;
        this.label = label;
        this.file = file;
    }

    /** Menu label: the language tag parsed from {@code Movie.fr.srt} → {@code "fr"}, else the filename. */
    public String label() {
        return label;
    }

    public File file() {
        return file;
    }

    public int size() {
        return cues.size();
    }

    /**
     * Text visible at {@code timeUs}, or {@code ""}. Picks the latest cue starting at/before the time,
     * then checks it and each earlier cue for containment.
     */
    public String textAt(final long timeUs) {
        if (cues.isEmpty()) {
            return "";
        }
        // Binary search: the greatest index whose startUs <= timeUs.
        int lo = 0;
        int hi = cues.size() - 1;
        int idx = -1;
        // For example, with starts at 0, 2 s and 5 s, a query at 3 s gives idx 1. A time before
        // the first cue leaves idx at -1, and the result is "".
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            if (cues.get(mid).startUs <= timeUs) {
                idx = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // The latest-starting cue may have ended; step back through earlier cues in case cues overlap.
        for (int i = idx; i >= 0; i--) {
            final Cue c = cues.get(i);
            if (timeUs >= c.startUs && timeUs < c.endUs) {
                return c.text;
            }
        }
        return "";
    }

    /**
     * Parse a {@code .srt} or {@code .vtt} file. Handles CRLF, BOM, comma-or-dot timecodes, SRT cue
     * indices, VTT cue identifiers, and NOTE/STYLE/REGION blocks.
     */
    public static SubtitleTrack parse(final File f) throws IOException {
        String text = decode(Files.readAllBytes(f.toPath()));
        // CRLF and lone CR become \n before blocks are split on blank lines.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        // VTT is detected from its header, case-insensitively and after leading whitespace;
        // anything else parses as SRT.
        final boolean vtt = text.stripLeading().regionMatches(true, 0, "WEBVTT", 0, 6);
        final List<Cue> out = vtt ? parseVtt(text) : parseSrt(text);
        // List.sort is stable, so cues with equal start times keep their file order.
        out.sort((a, b) -> Long.compare(a.startUs, b.startUs));
        return new SubtitleTrack(out, labelFor(f), f);
    }

    /** UTF-8 first; fall back to Latin-1 on bad bytes. */
    private static String decode(final byte[] data) {
        final String utf8 = new String(data, StandardCharsets.UTF_8);
        // Any U+FFFD triggers the Latin-1 fallback, including one that was valid in the UTF-8
        // text.
        if (utf8.indexOf('\uFFFD') < 0) {
            return utf8;
        }
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static final Pattern TIME =
            Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
    private static final Pattern ARROW = Pattern.compile("-->");
    /**
     * Removes <...> markup and {...} override blocks.
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>|\\{[^}]*\\}");

    private static List<Cue> parseSrt(final String text) {
        final List<Cue> out = new ArrayList<>();
        // Blocks are split on blank lines, including lines that hold only whitespace.
        for (final String block : text.split("\n\\s*\n")) {
            final String[] lines = block.split("\n");
            int i = 0;
            // SRT: optional numeric cue index before the timing line.
            if (i < lines.length && lines[i].trim().matches("\\d+")) {
                i++;
            }
            if (i >= lines.length) {
                continue;
            }
            final long[] timing = parseTimingLine(lines[i]);
            if (timing == null) {
                continue;
            }
            i++;
            final StringBuilder body = new StringBuilder();
            for (; i < lines.length; i++) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(lines[i]);
            }
            final String cueText = stripTags(body.toString());
            if (!cueText.isBlank()) {
                out.add(new Cue(timing[0], timing[1], cueText));
            }
        }
        return out;
    }

    private static List<Cue> parseVtt(final String text) {
        final List<Cue> out = new ArrayList<>();
        for (final String block : text.split("\n\\s*\n")) {
            final String[] lines = block.split("\n");
            final String first = lines.length > 0 ? lines[0].trim() : "";
            // Header and NOTE/STYLE/REGION blocks are dropped whole. Only the WEBVTT check ignores
            // case.
            if (first.regionMatches(true, 0, "WEBVTT", 0, 6) || first.startsWith("NOTE") || first.startsWith("STYLE")
                    || first.startsWith("REGION")) {
                continue;
            }
            int i = 0;
            // Optional cue identifier line: present when the current line is not the timing line but the
            // next one is. The +1 bound keeps a single-line block from indexing past the end.
            if (i < lines.length && !ARROW.matcher(lines[i]).find() && i + 1 < lines.length
                    && ARROW.matcher(lines[i + 1]).find()) {
                i++;
            }
            if (i >= lines.length) {
                continue;
            }
            final long[] timing = parseTimingLine(lines[i]);
            if (timing == null) {
                continue;
            }
            i++;
            final StringBuilder body = new StringBuilder();
            for (; i < lines.length; i++) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(lines[i]);
            }
            final String cueText = stripTags(body.toString());
            if (!cueText.isBlank()) {
                out.add(new Cue(timing[0], timing[1], cueText));
            }
        }
        return out;
    }

    /** Parse {@code "00:01:02,500 --> 00:01:05,000"} → {start,end} micros, or null. */
    private static long[] parseTimingLine(final String line) {
        // The first two timestamps on the line are start and end, and cue settings after the end
        // are ignored.
        if (!ARROW.matcher(line).find()) {
            return null;
        }
        final Matcher m = TIME.matcher(line);
        if (!m.find()) {
            return null;
        }
        final long start = toMicros(m);
        if (!m.find()) {
            return null;
        }
        final long end = toMicros(m);
        // The end is clamped to the start, so a reversed cue has zero length and textAt never
        // shows it.
        return new long[] {start, Math.max(end, start)};
    }

    private static long toMicros(final Matcher m) {
        final long h = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        final long min = Long.parseLong(m.group(2));
        final long s = Long.parseLong(m.group(3));
        // Right-pad the fraction to ms (".5" → 500).
        final long ms = Long.parseLong((m.group(4) + "000").substring(0, 3));
        // For example, 01:02:03,500 gives ((1*60+2)*60+3)*1,000,000 + 500,000 = 3,723,500,000 µs.
        return ((h * 60 + min) * 60 + s) * 1000 * 1000 + ms * 1000;
    }

    private static String stripTags(final String s) {
        return TAGS.matcher(s).replaceAll("").strip();
    }

    /**
     * Sidecar tracks for a video: every {@code .srt}/{@code .vtt} in the video's directory whose base
     * name is the video's base name, or the video's base name {@code .} anything — covering
     * {@code Movie.srt}, {@code Movie.en.srt}, {@code Movie.en.sdh.srt}. The exact-name track sorts first,
     * the rest by name.
     */
    public static List<File> findSidecars(final File videoFile) {
        final List<File> out = new ArrayList<>();
        if (videoFile == null) {
            return out;
        }
        final File dir = videoFile.getParentFile();
        if (dir == null || !dir.isDirectory()) {
            return out;
        }
        final String videoBase = baseName(videoFile.getName()).toLowerCase(Locale.ROOT);
        // listFiles returns null on an I/O error.
        final File[] siblings = dir.listFiles();
        if (siblings == null) {
            return out;
        }
        File primary = null;
        for (final File f : siblings) {
            if (!f.isFile()) {
                continue;
            }
            final String name = f.getName().toLowerCase(Locale.ROOT);
            if (!(name.endsWith(".srt") || name.endsWith(".vtt"))) {
                continue;
            }
            final String sb = baseName(name);
            if (sb.equals(videoBase)) {
                // If several files have the exact name (such as Movie.srt and Movie.vtt), the last
                // one listed becomes primary and the others are left out.
                primary = f; // Movie.srt
            } else if (sb.startsWith(videoBase + ".")) {
                out.add(f);  // Movie.en.srt, Movie.en.sdh.srt
            }
        }
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        if (primary != null) {
            out.add(0, primary);
        }
        return out;
    }

    /** Best-effort language label: {@code Movie.fr.srt} → {@code "fr"}; {@code Movie.srt} → filename. */
    public static String labelFor(final File f) {
        final String name = f.getName();
        final String base = baseName(name);
        final int dot = base.lastIndexOf('.');
        // For example, "Movie.en.sdh.srt" has base "Movie.en.sdh" and gives "sdh", while
        // "Movie.srt" has no dot in its base and gives the filename.
        if (dot >= 0 && dot < base.length() - 1) {
            final String tail = base.substring(dot + 1);
            if (!tail.isEmpty() && tail.length() <= 8) {
                return tail;
            }
        }
        return name;
    }

    /** Strip the last extension. */
    private static String baseName(final String fileName) {
        final int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name like ".srt" whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
