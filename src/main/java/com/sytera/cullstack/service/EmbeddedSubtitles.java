package com.sytera.cullstack.service;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded subtitle tracks in video containers (MP4/MKV/AVI/...) via FFmpeg (JavaCV).
 *
 * <p><b>Probe is JavaCV-level</b> ({@link avformat#avformat_find_stream_info}): it opens
 * the container and reads its stream info. <b>Extraction runs the {@code ffmpeg}
 * executable</b>, converting the track to subrip text — what
 * {@link SubtitleTrack#parse} already handles.
 * Image subtitle codecs (PGS/VOBSUB) are probed and listed but not decoded — flagged
 * {@link Track#textBased} false.</p>
 */
public final class EmbeddedSubtitles {
    private static final Logger log = LoggerFactory.getLogger(EmbeddedSubtitles.class);

    /** One embedded subtitle stream. {@code subIndex} is the ordinal among subtitle
     *  streams ({@code 0:s:N} for ffmpeg), not the container stream index. */
    public static final class Track {
        public final int subIndex;
        public final String codec; // subrip / srt / text / ass / mov_text / webvtt / hdmv_pgs_subtitle / dvd_subtitle
        public final String lang;  // "eng" / "" when untagged
        public final String title; // stream title metadata / ""
        public final boolean textBased;

        Track(int subIndex, String codec, String lang, String title, boolean textBased) {
            this.subIndex = subIndex;
            this.codec = codec;
            this.lang = lang;
            this.title = title;
            this.textBased = textBased;
        }

        /** Menu label: title first, language code second. */
        public String displayName() {
            // Title and language both show when present, e.g. "Commentary [eng]"; an untagged,
            // untitled track falls back to its ordinal.
            if (!title.isEmpty() && !lang.isEmpty()) return title + " [" + lang + "]";
            if (!title.isEmpty()) return title;
            if (!lang.isEmpty()) return lang;
            // subIndex is zero-based, so the first untagged track reads "Track 1".
            return "Track " + (subIndex + 1);
        }
    }

    private EmbeddedSubtitles() {}

    /** Decodable-as-text subtitle codecs (ffmpeg alias names). */
    private static boolean isTextCodec(String codec) {
        return switch (codec) {
            case "subrip", "srt", "text", "ass", "ssa", "mov_text", "webvtt", "eia_608", "subviewer", "microdvd" -> true;
            default -> false;
        };
    }

    /** Probe a video file for embedded subtitle tracks. Never throws — a probe
     *  failure reads as "no subtitles" (logged). */
    public static List<Track> probe(File videoFile) {
        List<Track> tracks = new ArrayList<>();
        if (videoFile == null || !videoFile.isFile()) return tracks;
        // Wraps a null pointer; avformat_open_input allocates the real context into it.
        AVFormatContext ctx = new AVFormatContext(null);
        // Close only after a successful open; on a failed open FFmpeg frees the context itself.
        boolean opened = false;
        try {
            if (avformat.avformat_open_input(ctx, videoFile.getAbsolutePath(), (AVInputFormat) null, (AVDictionary) null) < 0) {
                return tracks;
            }
            opened = true;
            if (avformat.avformat_find_stream_info(ctx, (AVDictionary) null) < 0) return tracks;
            // Counts subtitle streams only, matching ffmpeg's 0:s:N selector: streams video,
            // audio, sub, sub give ordinals 0 and 1.
            int subOrdinal = 0;
            int nb = ctx.nb_streams();
            for (int i = 0; i < nb; i++) {
                AVStream st = ctx.streams(i);
                if (st == null || st.codecpar() == null) continue;
                if (st.codecpar().codec_type() != avutil.AVMEDIA_TYPE_SUBTITLE) continue;
                BytePointer namePtr = avcodec.avcodec_get_name(st.codecpar().codec_id());
                // Lower-cased so it matches the labels in isTextCodec; "unknown" is never text.
                String codec = (namePtr != null && !namePtr.isNull()) ? namePtr.getString().toLowerCase(Locale.ROOT) : "unknown";
                String lang = meta(st.metadata(), "language");
                String title = meta(st.metadata(), "title");
                tracks.add(new Track(subOrdinal++, codec, lang, title, isTextCodec(codec)));
            }
        } catch (Throwable t) {
            log.warn("[subtitles] embedded probe failed for " + videoFile + ": " + t);
        } finally {
            if (opened) {
                // A close failure is swallowed so the tracks already collected are still returned.
                try { avformat.avformat_close_input(ctx); } catch (Throwable ignored) {}
            }
        }
        return tracks;
    }

    private static String meta(AVDictionary dict, String key) {
        if (dict == null) return "";
        try {
            AVDictionaryEntry e = avutil.av_dict_get(dict, key, null, 0);
            if (e == null || e.value() == null) return "";
            String v = e.value().getString();
            return v == null ? "" : v.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Extract an embedded subtitle track as a parsed {@link SubtitleTrack}.
     *  @throws Exception ffmpeg failure / empty output */
    public static SubtitleTrack extract(File videoFile, Track track) throws Exception {
        // Rejected before any process starts; image codecs can't be converted to subrip.
        if (track == null || !track.textBased) {
            throw new IllegalArgumentException("not a text subtitle track");
        }
        // Path of the ffmpeg executable bundled with JavaCV, unpacked on first use.
        String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        // The file already exists once created, which is why the command passes -y to overwrite
        // without prompting.
        File temp = Files.createTempFile("cullstack-embed-sub-", ".srt").toFile();
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg, "-y", "-loglevel", "error",
                    "-i", videoFile.getAbsolutePath(),
                    "-map", "0:s:" + track.subIndex,
                    "-c:s", "srt",
                    temp.getAbsolutePath());
            // stderr is merged into stdout so one stream drains both and the error text can go
            // into the exception.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            String out;
            // Output is drained before waiting so a full pipe can't stall ffmpeg.
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new Exception("ffmpeg subtitle extract timed out");
            }
            if (p.exitValue() != 0) {
                throw new Exception("ffmpeg exit " + p.exitValue() + ": " + out.strip());
            }
            // Exit code 0 can still leave an empty file, e.g. a track with no cues.
            if (temp.length() == 0L) {
                throw new Exception("no subtitle data extracted (empty output)");
            }
            return SubtitleTrack.parse(temp);
        } finally {
            // The temp file goes whether parsing succeeded or not; deletion errors are ignored.
            try { Files.deleteIfExists(temp.toPath()); } catch (Exception ignore) {}
        }
    }
}
