package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.FfmpegSupport;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecHWConfig;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;

/**
 * Hardware-accelerated video frame producer. A decoded frame is handed out either as the
 * hardware surface pointer ({@link VideoFrame#cvPixelBufferPtr}) or converted to a BGRA buffer.
 * Seek via {@link #setTimestampUs}. {@link #close} is idempotent and safe from any thread.
 */
final class HwVideoPipeline implements AutoCloseable {

    /** A decoded frame: either a BGRA software buffer, or a hardware surface pointer (0 for the BGRA case). */
    static final class VideoFrame {
        ByteBuffer bgra;
        /**
         * stride is bytes per row of bgra and can exceed width * 4 because rows may be padded; it
         * is 0 when a hardware surface is handed out instead.
         */
        int width, height, stride;
        long cvPixelBufferPtr;
        long ptsUs;
    }

    private final File file;
    private AVFormatContext fmt;
    private AVCodecContext codec;
    private AVBufferRef hwDevice;
    private AVPacket pkt;
    private AVFrame hwFrame;
    private AVFrame swFrame;
    private SwsContext sws;

    /**
     * -1 until open() picks the best video stream; grab() drops packets from every other stream.
     */
    private int videoIndex = -1;
    private AVStream videoStream;

    // Scaled output grid (aspect-preserving, capped to the requested maximum; == src when not capped).
    private int outW, outH;

    /**
     * Source pixel format the current SwsContext was built for; -1 forces a build on the first
     * conversion, and a changed format (e.g. after the switch to software decode) rebuilds it.
     */
    private int swFmt = -1;
    private AVFrame bgraFrame;
    private ByteBuffer bgraBuffer;
    private int bgraStride;

    /** Reused result — grab() returns this; only valid until the next grab(). */
    private final VideoFrame reusableFrame = new VideoFrame();

    /**
     * Hand out the live hardware surface instead of converting each frame to BGRA on the CPU.
     * Off by default.
     */
    private volatile boolean keepHwFrame = false;
    void setKeepHwFrame(boolean keep) { keepHwFrame = keep; }

    /** Release the current hardware-surface reference. */
    void releaseLastFrame() {
        // Guarded by nativeLock: the reusable hwFrame is shared with the thread calling grab(),
        // so an unref here must be atomic with that grab().
        synchronized (nativeLock) {
            // close() frees and nulls hwFrame; the closed check keeps this from touching freed
            // memory.
            if (!closed && hwFrame != null) {
                avutil.av_frame_unref(hwFrame);
            }
        }
    }

    /** Shared guard all native calls are made under; {@link #close} sets {@link #closed} under it. */
    private final Object nativeLock = new Object();
    private volatile boolean closed = false;

    /**
     * Shared by every pipeline because it keeps no per-instance state; the static field keeps the
     * native callback reachable while the class is loaded.
     */
    private static final GetFormatCb SHARED_FORMAT_CB = new GetFormatCb();

    /**
     * -1 before open(); AV_PIX_FMT_NONE after the switch to software, so no frame matches it and
     * every frame is converted.
     */
    private int hwPixelFormat = -1;

    /**
     * Bit flags for AVCodecContext.thread_type, with the same values as FFmpeg's FF_THREAD_FRAME
     * and FF_THREAD_SLICE.
     */
    private static final int THREAD_FRAME = 1;
    private static final int THREAD_SLICE = 2;

    /** Set once the decoder has been rebuilt for software output (see reopenForSoftware). */
    private boolean softwareDecoder;

    HwVideoPipeline(File file) {
        this.file = file;
    }

    /**
     * Open the input and set up the decoder + output grid (capped to {@code maxW}x{@code maxH}).
     * The BGRA AVFrame is allocated once per instance and the BGRA ByteBuffer aliases it.
     * Returns false if the hardware device type or a matching hardware config is unavailable.
     */
    boolean open(String hwDevName, int maxW, int maxH, int tier) throws Exception {
        FfmpegSupport.configureLogging();

        int devType = avutil.av_hwdevice_find_type_by_name(hwDevName);
        // An unknown device name returns false rather than throwing, like a missing hardware
        // config below.
        if (devType == avutil.AV_HWDEVICE_TYPE_NONE) return false;

        fmt = new AVFormatContext(null);
        AVDictionary opts = new AVDictionary(null);
        // probesize is in bytes (5,000,000) and analyzeduration in microseconds (3,000,000 = 3 s);
        // together they bound how much input is read to detect stream parameters.
        avutil.av_dict_set(opts, "probesize", "5000000", 0);
        avutil.av_dict_set(opts, "analyzeduration", "3000000", 0);
        int rc = avformat.avformat_open_input(fmt, file.getAbsolutePath(), null, opts);
        // Freed before the rc check so neither outcome leaks the leftover options.
        avutil.av_dict_free(opts);
        if (rc < 0) throw new Exception("avformat_open_input failed: " + avErr(rc));

        rc = avformat.avformat_find_stream_info(fmt, (AVDictionary) null);
        if (rc < 0) throw new Exception("find_stream_info failed: " + avErr(rc));

        videoIndex = avformat.av_find_best_stream(fmt, avutil.AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
        if (videoIndex < 0) throw new Exception("no video stream");
        videoStream = fmt.streams(videoIndex);
        AVCodecParameters cp = videoStream.codecpar();

        AVCodec decoder = avcodec.avcodec_find_decoder(cp.codec_id());
        if (decoder == null) throw new Exception("no decoder for codec id " + cp.codec_id());

        int hwPixFmt = findHwPixelFormat(decoder, devType);
        // fmt is already open here; close() still releases it.
        if (hwPixFmt == avutil.AV_PIX_FMT_NONE) return false;

        codec = avcodec.avcodec_alloc_context3(decoder);
        if (codec == null) throw new Exception("alloc codec ctx failed");
        rc = avcodec.avcodec_parameters_to_context(codec, cp);
        if (rc < 0) throw new Exception("params_to_context failed: " + avErr(rc));

        hwDevice = new AVBufferRef(null);
        // Nulled on failure so close() does not unref an empty reference.
        if (avutil.av_hwdevice_ctx_create(hwDevice, devType, (String) null, (AVDictionary) null, 0) < 0) { hwDevice = null; return false; }
        // The codec gets its own reference; hwDevice keeps the pipeline's, released in close().
        codec.hw_device_ctx(avutil.av_buffer_ref(hwDevice));
        this.hwPixelFormat = hwPixFmt;
        // The decoder asks this callback which output format to use; its choice decides whether
        // frames arrive as hardware surfaces.
        codec.get_format(SHARED_FORMAT_CB);
        // Single-threaded hardware decode.
        codec.thread_count(1);
        codec.thread_type(0);
        rc = avcodec.avcodec_open2(codec, decoder, (AVDictionary) null);
        if (rc < 0) throw new Exception("avcodec_open2 failed: " + avErr(rc));

        pkt = avcodec.av_packet_alloc();
        hwFrame = avutil.av_frame_alloc();
        swFrame = avutil.av_frame_alloc();

        int srcW = codec.width(), srcH = codec.height();
        // A cap applies only when both maxima are positive, and it only shrinks. Example:
        // 3840x2160 into 1920x1200 gives s = min(0.5, 0.556) = 0.5, so 1920x1080. Each side is
        // rounded down to even: 1000x750 into 333x333 gives 333 -> 332 and 249.75 -> 250.
        if (maxW > 0 && maxH > 0 && (srcW > maxW || srcH > maxH)) {
            double s = Math.min(maxW / (double) srcW, maxH / (double) srcH);
            outW = (int) Math.round(srcW * s); outW -= outW % 2;
            outH = (int) Math.round(srcH * s); outH -= outH % 2;
        } else {
            outW = srcW; outH = srcH;
        }

        // Allocated once; every conversion writes into this same buffer, so the next grab()
        // overwrites the frame handed out before.
        bgraFrame = avutil.av_frame_alloc();
        bgraFrame.width(outW);
        bgraFrame.height(outH);
        bgraFrame.format(avutil.AV_PIX_FMT_BGRA);
        // Alignment 0 lets FFmpeg choose, so linesize(0) may be larger than outW * 4.
        rc = avutil.av_frame_get_buffer(bgraFrame, 0);
        if (rc < 0) throw new Exception("BGRA frame alloc failed: " + avErr(rc));
        this.bgraStride = bgraFrame.linesize(0);
        // The ByteBuffer aliases native memory sized stride * outH; it becomes invalid once
        // close() frees bgraFrame.
        this.bgraBuffer = bgraFrame.data(0)
                .capacity((long) bgraStride * outH)
                .asByteBuffer()
                .order(ByteOrder.nativeOrder());
        return true;
    }

    private static int findHwPixelFormat(AVCodec decoder, int devType) {
        // Walks the config list until avcodec_get_hw_config returns null; the first device-context
        // config for this device type wins.
        for (int i = 0; ; i++) {
            AVCodecHWConfig cfg = avcodec.avcodec_get_hw_config(decoder, i);
            if (cfg == null) break;
            if ((cfg.methods() & avcodec.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) != 0
                    && cfg.device_type() == devType) {
                return cfg.pix_fmt();
            }
        }
        return avutil.AV_PIX_FMT_NONE;
    }

    /**
     * Decode the next frame. Returns a reused instance (valid until the next grab()),
     * or null at end of stream or once closed.
     */
    VideoFrame grab() throws Exception {
        // Each pass returns a frame, feeds one packet, or retries after the switch to software
        // decode.
        for (;;) {
            // One native critical section per pass (decode → convert → fill reused buffer);
            // re-check `closed` so a close() can't free these native objects mid-call.
            synchronized (nativeLock) {
                if (closed || codec == null) return null;
                // receive_frame unrefs hwFrame first, so a surface handed out by the previous call
                // is released at this point.
                int rc = avcodec.avcodec_receive_frame(codec, hwFrame);
                if (rc == 0) {
                    // Prefer best_effort_timestamp, fall back to pts; with neither, report 0.
                    long ts = hwFrame.best_effort_timestamp();
                    if (ts == avutil.AV_NOPTS_VALUE) ts = hwFrame.pts();
                    // Example: time base 1/90000 and ts 180000 give 2,000,000 µs.
                    long ptsUs = ts == avutil.AV_NOPTS_VALUE ? 0
                            : avutil.av_rescale_q(ts, videoStream.time_base(), avutil.av_get_time_base_q());

                    // A frame in anything other than the negotiated hardware format means the
                    // decoder fell back to software output. Rebuild the decoder for software,
                    // seek back to the discarded frame, and retry.
                    if (!softwareDecoder && hwFrame.format() != hwPixelFormat) {
                        // Release the old decoder's frame before that decoder is freed.
                        avutil.av_frame_unref(hwFrame);
                        reopenForSoftware(ts);
                        // The fresh decoder answers EAGAIN, so the next pass reads packets from
                        // the seek position.
                        continue;
                    }

                    // Hand the hardware surface straight to the caller, no CPU pixel conversion.
                    if (keepHwFrame && hwFrame.format() == hwPixelFormat) {
                        long cvPixelBufferPtr = hwFrame.data(3).address();   // VideoToolbox: data[3] = CVPixelBufferRef
                        reusableFrame.bgra = null;
                        reusableFrame.cvPixelBufferPtr = cvPixelBufferPtr;
                        reusableFrame.width = hwFrame.width();
                        reusableFrame.height = hwFrame.height();
                        reusableFrame.stride = 0;                            // not a CPU buffer
                        reusableFrame.ptsUs = ptsUs;
                        return reusableFrame;
                    }

                    AVFrame src = hwFrame;
                    // After the switch to software hwPixelFormat is AV_PIX_FMT_NONE, so src stays
                    // hwFrame and is converted directly.
                    if (hwFrame.format() == hwPixelFormat) {            // hardware surface; transfer to CPU
                        avutil.av_frame_unref(swFrame);
                        rc = avutil.av_hwframe_transfer_data(swFrame, hwFrame, 0);
                        if (rc < 0) throw new Exception("hwframe_transfer failed: " + avErr(rc));
                        // The transfer copies pixel data only, so the timestamps are copied here.
                        swFrame.pts(hwFrame.pts());
                        swFrame.pkt_dts(hwFrame.pkt_dts());
                        swFrame.best_effort_timestamp(hwFrame.best_effort_timestamp());
                        src = swFrame;
                    }

                    // Runs before hwFrame is unreffed because src may be hwFrame itself.
                    convertToBgra(src);
                    reusableFrame.bgra = bgraBuffer;
                    reusableFrame.cvPixelBufferPtr = 0L;
                    reusableFrame.width = outW;
                    reusableFrame.height = outH;
                    reusableFrame.stride = bgraStride;
                    reusableFrame.ptsUs = ptsUs;
                    // Drop the decoded frame now that it has been copied out (swFrame owns its own data).
                    avutil.av_frame_unref(hwFrame);
                    return reusableFrame;
                } else if (rc == avutil.AVERROR_EAGAIN()) {
                    // EAGAIN means the decoder needs more input.
                    rc = avformat.av_read_frame(fmt, pkt);
                    if (rc < 0) {
                        // A failed read, including end of file, sends a null packet to start
                        // draining; the remaining frames come out, then EOF ends the stream with
                        // null.
                        avcodec.avcodec_send_packet(codec, (AVPacket) null);
                        continue;
                    }
                    try {
                        if (pkt.stream_index() == videoIndex) {
                            rc = avcodec.avcodec_send_packet(codec, pkt);
                            // A packet refused with EAGAIN or EOF is dropped, not resent.
                            if (rc < 0 && rc != avutil.AVERROR_EAGAIN() && rc != avutil.AVERROR_EOF) {
                                throw new Exception("avcodec_send_packet: " + avErr(rc));
                            }
                        }
                    } finally {
                        // Each av_read_frame gives a new reference; unreffing in finally keeps an
                        // exception from leaking it.
                        avcodec.av_packet_unref(pkt);
                    }
                } else if (rc == avutil.AVERROR_EOF) {
                    return null;
                } else {
                    throw new Exception("avcodec_receive_frame: " + avErr(rc));
                }
            }
        }
    }

    private void convertToBgra(AVFrame src) throws Exception {
        // The context is keyed on source format only; it is rebuilt when the decoder's output
        // format changes.
        if (sws == null || swFmt != src.format()) {
            if (sws != null) swscale.sws_freeContext(sws);
            sws = swscale.sws_alloc_context();
            if (sws == null) throw new Exception("sws_alloc_context failed");
            avutil.av_opt_set_int(sws, "srcw", src.width(), 0);
            avutil.av_opt_set_int(sws, "srch", src.height(), 0);
            avutil.av_opt_set_int(sws, "src_format", src.format(), 0);
            avutil.av_opt_set_int(sws, "dstw", outW, 0);
            avutil.av_opt_set_int(sws, "dsth", outH, 0);
            avutil.av_opt_set_int(sws, "dst_format", avutil.AV_PIX_FMT_BGRA, 0);
            // Bicubic scaling with full horizontal chroma interpolation and accurate rounding.
            int scalerFlags = swscale.SWS_BICUBIC | swscale.SWS_FULL_CHR_H_INT | swscale.SWS_ACCURATE_RND;
            avutil.av_opt_set_int(sws, "sws_flags", scalerFlags, 0);
            // 0 = let libswscale pick the thread count.
            avutil.av_opt_set_int(sws, "threads", 0, 0);
            // Freed and nulled on failure so the next call tries a fresh build; swFmt stays
            // unchanged.
            if (swscale.sws_init_context(sws, null, null) < 0) {
                swscale.sws_freeContext(sws);
                sws = null;
                throw new Exception("sws_init_context failed");
            }
            swFmt = src.format();
        }
        // Scales src to outW x outH in the fixed BGRA buffer.
        int rc = swscale.sws_scale_frame(sws, bgraFrame, src);
        if (rc < 0) throw new Exception("sws_scale_frame failed: " + avErr(rc));
    }

    long getDurationUs() {
        if (fmt == null) return 0;
        long d = fmt.duration();
        // Container duration is in AV_TIME_BASE units (microseconds); unknown becomes 0.
        return d == avutil.AV_NOPTS_VALUE ? 0 : d;
    }

    int getOutputWidth() {
        return outW;
    }

    int getOutputHeight() {
        return outH;
    }

    int getSrcWidth() {
        // Coded source size; 0 before open() and after close().
        return codec == null ? 0 : codec.width();
    }

    int getSrcHeight() {
        return codec == null ? 0 : codec.height();
    }

    /**
     * Rotation in degrees CW, normalized to [0, 360); 0 on any failure/absence.
     * Three sources in priority order: (1) the stream metadata "rotate" tag;
     * (2) display-matrix side data on the stream; (3) the same side data in the codec parameters.
     */
    int getRotationDegrees() {
        synchronized (nativeLock) {
        if (closed || videoStream == null) return 0;
        try {
            AVDictionary md = videoStream.metadata();
            if (md != null) {
                AVDictionaryEntry e = avutil.av_dict_get(md, "rotate", null, 0);
                if (e != null && e.value() != null) {
                    String v = e.value().getString();
                    if (v != null && !v.isBlank()) {
                        // Example: "-90" gives 270 and "450" gives 90; a non-numeric tag throws
                        // and falls through to side data.
                        int r = Integer.parseInt(v.trim()) % 360;
                        if (r < 0) r += 360;
                        return r;
                    }
                }
            }
        } catch (Throwable ignored) {
            // fall through to the side-data sources
        }
        int fromSide = readDisplayMatrix(videoStream.side_data(), videoStream.nb_side_data());
        if (fromSide != 0) return fromSide;
        try {
            AVCodecParameters cp = videoStream.codecpar();
            if (cp == null) return 0;
            int fromCodecPar = readDisplayMatrix(cp.coded_side_data(), cp.nb_coded_side_data());
            return fromCodecPar != 0 ? fromCodecPar : 0;
        } catch (Throwable ignored) {
            return 0;
        }
        }
    }

    /** First non-zero display-matrix angle → CW degrees in [0, 360); 0 when absent/zero/throws. */
    private static int readDisplayMatrix(AVPacketSideData sideData, int count) {
        if (sideData == null || count <= 0) return 0;
        try {
            for (int i = 0; i < count; i++) {
                AVPacketSideData sd = sideData.position(i);
                if (sd.type() != avcodec.AV_PKT_DATA_DISPLAYMATRIX) continue;
                // Example: ccw 90 gives round(-90) = -90, then 270; ccw -90 gives 90.
                double ccw = avutil.av_display_rotation_get(new IntPointer(sd.data()));
                if (Double.isNaN(ccw) || ccw == 0.0) continue;
                // The matrix angle is counter-clockwise; negate for clockwise.
                int cw = (int) Math.round(-ccw) % 360;
                if (cw < 0) cw += 360;
                return cw;
            }
        } catch (Throwable ignored) {
            // never fail on orientation metadata
        }
        return 0;
    }

    /**
     * Rebuild the codec for software decoding (auto thread count, frame + slice threading) and
     * seek back to the given stream timestamp. Decode stays software for the pipeline's lifetime after this.
     */
    private void reopenForSoftware(long ptsForSeek) throws Exception {
        // Set first so grab() never tries the switch a second time, even if this rebuild throws.
        softwareDecoder = true;
        AVCodec decoder = avcodec.avcodec_find_decoder(videoStream.codecpar().codec_id());
        AVCodecContext soft = avcodec.avcodec_alloc_context3(decoder);
        if (soft == null) throw new Exception("alloc codec ctx failed");
        int rc = avcodec.avcodec_parameters_to_context(soft, videoStream.codecpar());
        if (rc < 0) throw new Exception("params_to_context failed: " + avErr(rc));
        soft.thread_count(0);                       // auto
        soft.thread_type(THREAD_FRAME | THREAD_SLICE);
        rc = avcodec.avcodec_open2(soft, decoder, (AVDictionary) null);
        if (rc < 0) {
            // On failure the new context is freed and the hardware codec stays in place.
            avcodec.avcodec_free_context(soft);
            throw new Exception("avcodec_open2 (software) failed: " + avErr(rc));
        }
        // The old context is freed only after the new one opens; hwDevice keeps its own reference
        // until close().
        avcodec.avcodec_free_context(codec);
        codec = soft;
        hwPixelFormat = avutil.AV_PIX_FMT_NONE;     // grab() now converts every frame
        long seekTs = ptsForSeek == avutil.AV_NOPTS_VALUE ? 0 : ptsForSeek;
        // ptsForSeek is already in stream time base. The new context holds no frames, so no flush
        // is needed, unlike setTimestampUs.
        avformat.av_seek_frame(fmt, videoIndex, seekTs, avformat.AVSEEK_FLAG_BACKWARD);
    }

    /** Seek so the next grab() returns the frame at (or just before) targetUs. */
    void setTimestampUs(long targetUs) throws Exception {
        synchronized (nativeLock) {
            if (closed || fmt == null || codec == null) return;
            // Example: 2,000,000 µs with time base 1/90000 gives 180000.
            long streamTs = avutil.av_rescale_q(targetUs, avutil.av_get_time_base_q(), videoStream.time_base());
            int rc = avformat.av_seek_frame(fmt, videoIndex, streamTs, avformat.AVSEEK_FLAG_BACKWARD);
            if (rc < 0) throw new Exception("seek failed: " + avErr(rc));
            // Drops frames buffered from before the seek; without it grab() would return stale
            // frames first.
            avcodec.avcodec_flush_buffers(codec);
        }
    }

    /** Idempotent teardown, safe from any thread; the closed flag makes later calls bail before touching freed state. */
    @Override
    public void close() {
        synchronized (nativeLock) {
            if (closed) return;
            closed = true;
            if (sws != null) { swscale.sws_freeContext(sws); sws = null; }
            if (hwFrame != null) { avutil.av_frame_free(hwFrame); hwFrame = null; }
            if (swFrame != null) { avutil.av_frame_free(swFrame); swFrame = null; }
            // Free the codec before its device ref (codec still references it).
            if (codec != null) { avcodec.avcodec_free_context(codec); codec = null; }
            if (pkt != null) { avcodec.av_packet_free(pkt); pkt = null; }
            if (hwDevice != null) { avutil.av_buffer_unref(hwDevice); hwDevice = null; }
            if (fmt != null) { avformat.avformat_close_input(fmt); fmt = null; }
            // bgraBuffer is nulled with its frame because it aliases that memory; a VideoFrame
            // handed out earlier still points there.
            if (bgraFrame != null) { avutil.av_frame_free(bgraFrame); bgraFrame = null; bgraBuffer = null; }
        }
    }

    private static String avErr(int code) {
        BytePointer buf = new BytePointer(256);
        // Messages longer than the 256-byte buffer are truncated; getString reads up to the first
        // NUL.
        avutil.av_strerror(code, buf, buf.capacity());
        String msg = buf.getString();
        buf.close();
        return "[" + code + "] " + msg;
    }

    /** Picks the first offered format from a fixed set of hardware pixel formats, else the decoder's first choice. */
    static final class GetFormatCb extends AVCodecContext.Get_format_AVCodecContext_IntPointer {
        @Override
        public int call(AVCodecContext ctx, IntPointer fmts) {
            // The offered list ends with AV_PIX_FMT_NONE.
            for (int i = 0; fmts.get(i) != avutil.AV_PIX_FMT_NONE; i++) {
                int fmt = fmts.get(i);
                if (fmt == 157 || fmt == 171 || fmt == 116 || fmt == 51 || fmt == 44
                        || fmt == 117 || fmt == 114 || fmt == 190 || fmt == 98) {
                    return fmt;
                }
            }
            // The decoder's first choice; if it differs from hwPixelFormat, grab() switches to
            // software decode.
            return fmts.get(0);
        }
    }
}
