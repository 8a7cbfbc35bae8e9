/*
 * Rotates a video without re-encoding by remuxing it through FFmpeg into a hidden sibling file.
 * Video, audio and subtitle streams are copied packet for packet, with timestamps rescaled. Only
 * the main video stream gets a new display matrix, built from its current rotation plus the
 * requested delta. The temporary file replaces the source through an atomic move only after the
 * trailer is written; on any failure it is deleted and the source is left as it was.
 */
package com.sytera.cullstack.service;

import static org.bytedeco.ffmpeg.global.avcodec.AV_PKT_DATA_DISPLAYMATRIX;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_rescale_ts;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_side_data_get;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_side_data_new;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_copy;
import static org.bytedeco.ffmpeg.global.avformat.AVFMT_NOFILE;
import static org.bytedeco.ffmpeg.global.avformat.AVIO_FLAG_WRITE;
import static org.bytedeco.ffmpeg.global.avformat.av_find_best_stream;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avformat.av_interleaved_write_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_read_frame;
import static org.bytedeco.ffmpeg.global.avformat.av_write_trailer;
import static org.bytedeco.ffmpeg.global.avformat.avformat_alloc_output_context2;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_free_context;
import static org.bytedeco.ffmpeg.global.avformat.avformat_new_stream;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_write_header;
import static org.bytedeco.ffmpeg.global.avformat.avio_closep;
import static org.bytedeco.ffmpeg.global.avformat.avio_open;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_SUBTITLE;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_copy;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;
import static org.bytedeco.ffmpeg.global.avutil.av_display_rotation_get;
import static org.bytedeco.ffmpeg.global.avutil.av_display_rotation_set;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.LongConsumer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Lossless video edits through FFmpeg (JavaCV). A rotation rewrites only the display matrix of
 * the main video stream: the streams are copied packet for packet into a new file of the same
 * container, which then replaces the original.
 */
public final class VideoEditService {

    private VideoEditService() {}

    /**
     * Turns {@code src} by {@code deltaDegrees} clockwise (negative: counter-clockwise) on top of
     * the rotation it already has. {@code progressMicros} hears how far the copy has got, in
     * media microseconds. The original stays untouched when anything fails.
     */
    public static void rotateInPlace(File src, int deltaDegrees, LongConsumer progressMicros) throws Exception {
        FfmpegSupport.configureLogging();
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        AVOutputFormat format = av_guess_format(null, name, null);
        // dot<=0 rejects names with no extension and names such as ".mp4", whose only dot is at
        // index 0.
        if (dot <= 0 || format == null) throw new IOException("unknown container: " + name);
        // "clip.mp4" becomes ".clip.cullstack-rotate.mp4" in the same directory, which keeps the
        // extension for the muxer and keeps the final move within one filesystem.
        File tmp = new File(src.getParentFile(), "." + name.substring(0, dot) + ".cullstack-rotate" + name.substring(dot));

        // Empty contexts that avformat_open_input and avformat_alloc_output_context2 fill in; the
        // finally block checks isNull before freeing out.
        AVFormatContext in = new AVFormatContext(null);
        AVFormatContext out = new AVFormatContext(null);
        AVPacket pkt = av_packet_alloc();
        boolean done = false;
        try {
            check(avformat_open_input(in, src.getAbsolutePath(), (AVInputFormat) null, (AVDictionary) null), "open");
            check(avformat_find_stream_info(in, (PointerPointer<?>) null), "probe");
            check(avformat_alloc_output_context2(out, format, (String) null, tmp.getAbsolutePath()), "output");
            int main = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
            if (main < 0) throw new IOException("no video stream in " + name);

            // Input stream index → output stream index; -1 for streams the copy leaves out.
            int[] map = new int[in.nb_streams()];
            for (int i = 0; i < map.length; i++) {
                AVStream is = in.streams(i);
                int type = is.codecpar().codec_type();
                map[i] = -1;
                // Any other stream type, such as data or attachments, is dropped and keeps map -1.
                if (type != AVMEDIA_TYPE_VIDEO && type != AVMEDIA_TYPE_AUDIO && type != AVMEDIA_TYPE_SUBTITLE) continue;
                AVStream os = avformat_new_stream(out, null);
                check(avcodec_parameters_copy(os.codecpar(), is.codecpar()), "stream copy");
                os.time_base(is.time_base());
                os.disposition(is.disposition());
                AVDictionary meta = new AVDictionary(null);
                av_dict_copy(meta, is.metadata(), 0);
                // A legacy "rotate" tag would contradict the new matrix.
                av_dict_set(meta, "rotate", null, 0);
                os.metadata(meta);
                // Example: a stream shown at 90 with delta -180 gets 90-180=-90, which setRotation
                // stores as 270.
                if (i == main) setRotation(os.codecpar(), currentClockwise(is.codecpar()) + deltaDegrees);
                map[i] = os.index();
            }
            AVDictionary meta = new AVDictionary(null);
            av_dict_copy(meta, in.metadata(), 0);
            out.metadata(meta);

            // Formats flagged AVFMT_NOFILE do their own I/O; all others need the temporary file
            // opened here.
            if ((out.oformat().flags() & AVFMT_NOFILE) == 0) {
                AVIOContext pb = new AVIOContext(null);
                check(avio_open(pb, tmp.getAbsolutePath(), AVIO_FLAG_WRITE), "create");
                out.pb(pb);
            }
            check(avformat_write_header(out, (PointerPointer<?>) null), "header");

            AVRational micros = av_make_q(1, 1_000_000);
            // start_time is in microseconds, so subtracting it makes progress begin near 0.
            long start = in.start_time() == AV_NOPTS_VALUE ? 0 : in.start_time();
            long reached = 0;
            while (av_read_frame(in, pkt) >= 0) {
                int si = pkt.stream_index();
                // The bounds check skips packets from streams that were not present when the map
                // was built.
                if (si < map.length && map[si] >= 0) {
                    AVRational inTb = in.streams(si).time_base();
                    if (si == main && pkt.pts() != AV_NOPTS_VALUE && progressMicros != null) {
                        long at = av_rescale_q(pkt.pts(), inTb, micros) - start;
                        // Progress is reported only when it grows, so out-of-order pts values
                        // never move it backwards.
                        if (at > reached) progressMicros.accept(reached = at);
                    }
                    pkt.stream_index(map[si]);
                    // The output time base is read here rather than copied earlier because
                    // avformat_write_header may change it.
                    av_packet_rescale_ts(pkt, inTb, out.streams(map[si]).time_base());
                    // An input byte position means nothing in the new file.
                    pkt.pos(-1);
                    check(av_interleaved_write_frame(out, pkt), "write");
                }
                // Every packet is unreferenced, skipped ones included, so pkt can be reused for
                // the next read.
                av_packet_unref(pkt);
            }
            check(av_write_trailer(out), "trailer");
            // Set only after the trailer, so any earlier throw leaves done false and the temporary
            // file is deleted.
            done = true;
        } finally {
            av_packet_free(pkt);
            if (!out.isNull()) {
                // pb is closed only where this method opened it.
                if (out.pb() != null && (out.oformat().flags() & AVFMT_NOFILE) == 0) avio_closep(out.pb());
                avformat_free_context(out);
            }
            avformat_close_input(in);
            if (!done) Files.deleteIfExists(tmp.toPath());
        }
        // Reached only when nothing threw; the atomic move swaps the finished copy in for the
        // original.
        Files.move(tmp.toPath(), src.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The clockwise degrees the stream is displayed at, from its display matrix; 0 without one. */
    private static int currentClockwise(AVCodecParameters par) {
        AVPacketSideData sd = av_packet_side_data_get(par.coded_side_data(), par.nb_coded_side_data(), AV_PKT_DATA_DISPLAYMATRIX);
        // A display matrix is 3x3 int32 values, which is 36 bytes; anything shorter is treated as
        // no rotation.
        if (sd == null || sd.isNull() || sd.size() < 36) return 0;
        double counterClockwise = av_display_rotation_get(new IntPointer(sd.data()));
        // av_display_rotation_get returns counter-clockwise degrees, or NaN for a degenerate
        // matrix. For example, -90 becomes 90 clockwise.
        return Double.isNaN(counterClockwise) ? 0 : (int) Math.round(-counterClockwise);
    }

    /** Replaces (or adds) the stream's display matrix with a clockwise turn of {@code clockwise} degrees. */
    private static void setRotation(AVCodecParameters par, int clockwise) throws IOException {
        // floorMod keeps the angle in 0..359, so -90 becomes 270 and 450 becomes 90.
        int cw = Math.floorMod(clockwise, 360);
        PointerPointer<AVPacketSideData> list = new PointerPointer<AVPacketSideData>(1).put(0, par.coded_side_data());
        IntPointer count = new IntPointer(1).put(par.nb_coded_side_data());
        // The call may reallocate the side-data array, so the array pointer and count are read
        // back from list and count afterwards.
        AVPacketSideData sd = av_packet_side_data_new(list, count, AV_PKT_DATA_DISPLAYMATRIX, 36, 0);
        if (sd == null || sd.isNull()) throw new IOException("no memory for the display matrix");
        par.coded_side_data(new AVPacketSideData(list.get(0)));
        par.nb_coded_side_data(count.get());
        // FFmpeg sets the matrix from a clockwise angle but reads it back counter-clockwise.
        av_display_rotation_set(new IntPointer(sd.data()), cw);
    }

    private static void check(int rc, String step) throws IOException {
        // FFmpeg reports errors as negative return codes; zero and positive values pass.
        if (rc < 0) throw new IOException("FFmpeg " + step + " failed (" + rc + ")");
    }
}
