package com.sytera.cullstack.service;

import com.sytera.cullstack.util.Debug;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Shared JavaCV/FFmpeg plumbing. A single container can hold several video
 * streams, and FFmpegFrameGrabber may not pick the container's main one.
 *
 * <p>Call {@link #useMainVideoStream} <em>after</em> {@code start()} on a grabber
 * to restart it on the container's best video stream.
 */
public final class FfmpegSupport {

    private static final AtomicBoolean CONFIGURED = new AtomicBoolean(false);

    /** Quiet FFmpeg's native logging once; verbose when the "ffmpeg.verbose" debug flag is on. */
    public static void configureLogging() {
        // The flag is set before the native calls, so a failure to load natives is not retried.
        if (!CONFIGURED.compareAndSet(false, true)) return;
        try {
            avutil.av_log_set_level(Debug.on("ffmpeg.verbose") ? avutil.AV_LOG_VERBOSE : avutil.AV_LOG_FATAL);
            avutil.av_log_set_flags(avutil.AV_LOG_SKIP_REPEATED);
        } catch (Throwable ignored) {
            // JavaCV natives not loadable — leave FFmpeg's default logging.
        }
    }

    private FfmpegSupport() {}

    /**
     * If the container exposes multiple video streams, re-point the grabber at
     * FFmpeg's "best" (main) one. No-op when the grabber is already on the best
     * stream. Safe to call after start().
     */
    public static void useMainVideoStream(FFmpegFrameGrabber grabber) throws Exception {
        AVFormatContext fc = grabber.getFormatContext();
        int current = grabber.getVideoStream();
        // Returns without changing anything when there is no format context or the grabber's
        // stream index is outside the container's streams.
        if (fc == null || current < 0 || current >= fc.nb_streams()) return;

        // Wanted and related stream -1 let FFmpeg choose freely. A negative result means there is
        // no video stream.
        int best = avformat.av_find_best_stream(fc, avutil.AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
        if (best < 0 || best == current) return;

        grabber.stop();
        grabber.setVideoStream(best);
        try {
            grabber.start();
        } catch (Exception e) {
            // Picked stream failed to open — fall back to the original.
            grabber.stop();
            grabber.setVideoStream(current);
            // If the original stream also fails to restart, that exception reaches the caller.
            grabber.start();
        }
    }
}
