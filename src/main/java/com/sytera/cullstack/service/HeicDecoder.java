package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's native image codec for HEIC/HEIF and the formats ImageIO can't read on its own
 * (WebP, AVIF, JPEG XL, TIFF, PSD, …). Windows and Linux go through libheif
 * ({@link LibheifDecoder}); macOS uses its {@code sips} tool. Decoded images come back as JPEG
 * bytes.
 */
public final class HeicDecoder {

    private static final Logger log = LoggerFactory.getLogger(HeicDecoder.class);

    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static final File SIPS = new File("/usr/bin/sips");

    private HeicDecoder() {}

    /** Whether a native HEIC codec is present on this machine. */
    public static boolean isAvailable() {
        return MAC ? SIPS.canExecute() : LibheifDecoder.isAvailable();
    }

    /**
     * JPEG bytes of {@code file}, or null when it can't be decoded; never throws.
     *
     * @param maxEdge bound on the longer side, 0 for full size
     * @param upright decode the primary image, with its rotation applied, rather than an embedded
     *                thumbnail
     */
    public static byte[] decode(File file, int maxEdge, boolean upright) {
        if (file == null) return null;
        if (!MAC) return LibheifDecoder.decode(file, maxEdge, upright);
        File tmp = null;
        try {
            tmp = File.createTempFile("cullstack-sips-", ".jpg");
            List<String> cmd = new ArrayList<>(List.of(SIPS.getPath(), "-s", "format", "jpeg"));
            if (maxEdge > 0) cmd.addAll(List.of("-Z", String.valueOf(maxEdge)));
            cmd.addAll(List.of(file.getAbsolutePath(), "--out", tmp.getAbsolutePath()));
            return run(cmd) && tmp.length() > 0 ? Files.readAllBytes(tmp.toPath()) : null;
        } catch (Exception e) {
            log.debug("[heic] sips decode failed for " + file.getName() + ": " + e);
            return null;
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Writes {@code src} as HEIC to {@code out}: {@code sips} on macOS, libheif's {@code heif-enc}
     * tool elsewhere when it is installed. False when the encode failed or no encoder exists.
     *
     * @param quality 0 to 1
     */
    public static boolean encode(File src, File out, String format, float quality) {
        if (src == null || out == null || !"heic".equalsIgnoreCase(format)) return false;
        String q = String.valueOf(Math.round(Math.max(0f, Math.min(1f, quality)) * 100));
        File png = null;
        try {
            if (MAC) {
                return run(List.of(SIPS.getPath(), "-s", "format", "heic", "-s", "formatOptions", q,
                        src.getAbsolutePath(), "--out", out.getAbsolutePath())) && out.length() > 0;
            }
            // heif-enc reads PNG and JPEG only, so every source goes through the export decode.
            BufferedImage img = ImageService.readBufferedImageForExport(src);
            if (img == null) return false;
            png = File.createTempFile("cullstack-heif-", ".png");
            if (!ImageIO.write(img, "png", png)) return false;
            return run(List.of("heif-enc", "-q", q, "-o", out.getAbsolutePath(), png.getAbsolutePath()))
                    && out.length() > 0;
        } catch (Exception e) {
            log.warn("[heic] encode failed for " + src.getName() + ": " + e.getMessage());
            return false;
        } finally {
            if (png != null) png.delete();
        }
    }

    /** Runs a tool to completion; true on exit code 0. Its output is discarded. */
    private static boolean run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor() == 0;
    }
}
