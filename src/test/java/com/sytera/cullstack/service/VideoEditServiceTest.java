package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoEditServiceTest {

    @TempDir
    File tmp;

    /** A two-second 64×48 clip with no rotation. */
    private File clip() throws Exception {
        File f = new File(tmp, "clip.mp4");
        try (FFmpegFrameRecorder r = new FFmpegFrameRecorder(f, 64, 48, 0)) {
            r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            r.setFrameRate(10);
            r.start();
            Java2DFrameConverter conv = new Java2DFrameConverter();
            for (int i = 0; i < 20; i++) r.record(conv.convert(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)));
            r.stop();
        }
        return f;
    }

    /** The rotation the player reads, and the number of frames. */
    private static int[] probe(File f) throws Exception {
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(f)) {
            g.start();
            int rotation = ImageService.readRotationDegrees(g);
            int frames = 0;
            while (g.grabImage() != null) frames++;
            g.stop();
            return new int[] { rotation, frames };
        }
    }

    @Test
    void turnsAddUpAndTheFramesStay() throws Exception {
        File f = clip();
        AtomicLong progress = new AtomicLong();
        VideoEditService.rotateInPlace(f, 90, progress::set);
        assertEquals(90, probe(f)[0]);
        assertTrue(progress.get() > 1_000_000, "progress in media microseconds: " + progress.get());

        // A further turn adds to the one already there; a turn back lands on 0.
        VideoEditService.rotateInPlace(f, 90, null);
        assertEquals(180, probe(f)[0]);
        VideoEditService.rotateInPlace(f, -90, null);
        VideoEditService.rotateInPlace(f, -90, null);
        assertEquals(0, probe(f)[0]);
        assertEquals(20, probe(f)[1], "stream copy: every frame kept");
        assertEquals(1, tmp.list().length, "no temporary file left behind");
    }
}
