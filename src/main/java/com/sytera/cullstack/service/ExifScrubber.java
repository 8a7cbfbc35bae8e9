package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.ImagingException;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes copies of media with privacy-sensitive metadata stripped.
 *
 * <ul>
 *   <li><b>JPEG</b> — LOSSLESS strip via commons-imaging's
 *       {@code ExifRewriter}/{@code JpegXmpRewriter}/{@code JpegIptcRewriter}: the EXIF,
 *       XMP and IPTC segments are dropped, the image data is left as is.</li>
 *   <li><b>PNG/WEBP/TIFF/other stills</b> — {@link ImageIO} decode + re-encode in the
 *       format named by the output file's extension (decode happens before write).</li>
 *   <li><b>Videos</b> (MP4/MOV/…) — bundled ffmpeg remux with {@code -map_metadata -1},
 *       stream copy (no transcode).</li>
 * </ul>
 *
 * <p>The scrubber only strips; it never adds metadata.
 */
public final class ExifScrubber {
    private static final Logger log = LoggerFactory.getLogger(ExifScrubber.class);
    private ExifScrubber() {}

    /**
     * The path is read without a lock. Concurrent first calls may each run Loader.load, and the
     * last write wins.
     */
    private static volatile String cachedFfmpegPath;

    public static boolean canScrub(File f) {
        return canScrubImage(f) || canScrubVideo(f);
    }

    public static boolean canScrubImage(File f) {
        if (f == null || !f.isFile()) return false;
        String e = f.getName().toLowerCase();
        // Only the name's extension is checked, never the file content.
        return e.endsWith(".jpg") || e.endsWith(".jpeg") || e.endsWith(".png")
                || e.endsWith(".webp") || e.endsWith(".tiff") || e.endsWith(".tif") || e.endsWith(".bmp");
    }

    public static boolean canScrubVideo(File f) {
        if (f == null || !f.isFile()) return false;
        String e = f.getName().toLowerCase();
        return e.endsWith(".mp4") || e.endsWith(".mov") || e.endsWith(".m4v") || e.endsWith(".mkv")
                || e.endsWith(".webm") || e.endsWith(".avi") || e.endsWith(".3gp")
                || e.endsWith(".m2ts") || e.endsWith(".ts");
    }

    /** Dispatches on the src NAME's extension: video containers remux via ffmpeg, JPEG
     *  strips losslessly, anything else re-encodes through ImageIO in the output format. */
    public static void scrub(File src, File dest) throws IOException {
        // Any name that is not a video goes to scrubImage, including unsupported ones, which then
        // fail there.
        if (canScrubVideo(src)) scrubVideo(src, dest);
        else scrubImage(src, dest);
    }

    /**
     * Strips metadata from {@code src} and writes a clean file at {@code dest}.
     *
     * @param dest may equal {@code src} — the still path decodes fully before opening the
     *             output stream, and the JPEG path buffers the whole file in memory.
     */
    public static void scrubImage(File src, File dest) throws IOException {
        if (src == null || dest == null) throw new IOException("src and dest required");
        File parent = dest.getParentFile();
        // The mkdirs result is not checked. If it fails, that shows up as the write's IOException.
        if (parent != null && !parent.exists()) parent.mkdirs();

        if (isJpegName(src)) {
            // Lossless metadata-segment strip — image data untouched.
            byte[] in = Files.readAllBytes(src.toPath());
            byte[] out;
            try {
                // Each stage reads the previous stage's output: EXIF first, then XMP, then IPTC.
                // Buffers are presized to the prior size and grow if needed.
                ByteArrayOutputStream b1 = new ByteArrayOutputStream(in.length);
                new ExifRewriter().removeExifMetadata(in, b1);
                ByteArrayOutputStream b2 = new ByteArrayOutputStream(b1.size());
                new JpegXmpRewriter().removeXmpXml(b1.toByteArray(), b2);
                ByteArrayOutputStream b3 = new ByteArrayOutputStream(b2.size());
                new JpegIptcRewriter().removeIptc(b2.toByteArray(), b3);
                out = b3.toByteArray();
            } catch (ImagingException e) {
                throw new IOException("Lossless scrub failed for " + src.getName() + ": " + e.getMessage(), e);
            }
            Files.write(dest.toPath(), out);
            return;
        }

        // ImageIO.read returns null when no reader handles the file, which the next line checks.
        BufferedImage img = ImageIO.read(src); // EXIF/XMP/IPTC segments are simply dropped
        if (img == null) throw new IOException("Unsupported image format: " + src);
        // The output format comes from dest's extension, not src's. A .png source with a .jpg dest
        // is re-encoded as JPEG, and a dest with no extension yields "" and so no writer.
        String fmt = extOf(dest).toLowerCase();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(fmt);
        if (!writers.hasNext()) throw new IOException("No writer for format: " + fmt);
        ImageWriter w = writers.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(dest)) {
            w.setOutput(ios);
            // Null metadata in the IIOImage means nothing from the source is carried into the new
            // file.
            w.write(null, new IIOImage(img, null, null), w.getDefaultWriteParam());
        } finally {
            w.dispose();
        }
    }

    private static boolean isJpegName(File f) {
        if (f == null) return false;
        String e = f.getName().toLowerCase();
        return e.endsWith(".jpg") || e.endsWith(".jpeg");
    }

    /** Replaces {@code f} with a metadata-free version (temp file → move). */
    public static void scrubInPlace(File f) throws IOException {
        if (f == null || !f.isFile()) throw new IOException("Not a file: " + f);
        // The temp file gets f's extension so scrub picks the same output format. It lives in the
        // system temp directory, so the move may become a copy plus delete.
        File tmp = File.createTempFile("scrub-", "." + extOf(f));
        try {
            scrub(f, tmp);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is already gone. This only runs cleanup after
            // a failure.
            if (tmp.exists()) tmp.delete();
        }
    }

    /* ===== GPS strip — JPEG-only, lossless ===== */

    /** Whether {@link #stripGpsInPlace} is supported for this file (JPEG/JPG only). */
    public static boolean canStripGps(File f) {
        if (f == null || !f.isFile()) return false;
        String e = f.getName().toLowerCase();
        return e.endsWith(".jpg") || e.endsWith(".jpeg");
    }

    /** True when the file carries a non-zero GPS geolocation (metadata-extractor read). */
    public static boolean hasGps(File f) {
        if (!canStripGps(f)) return false;
        try {
            GpsDirectory gps = ImageMetadataReader.readMetadata(f)
                    .getFirstDirectoryOfType(GpsDirectory.class);
            if (gps == null) return false;
            GeoLocation loc = gps.getGeoLocation();
            // A location of exactly zero is treated as no GPS, and any read failure yields false.
            return loc != null && !loc.isZero();
        } catch (Exception e) { return false; }
    }

    /**
     * Removes the whole GPS IFD from a JPEG's EXIF (lossless — image data untouched).
     * Throws for formats other than JPG/JPEG; no-op when there is no EXIF.
     */
    public static void stripGpsInPlace(File f) throws IOException {
        if (f == null || !f.isFile()) throw new IOException("Not a file: " + f);
        if (!canStripGps(f)) throw new IOException("GPS strip is JPEG-only: " + f.getName());
        try {
            ImageMetadata md = Imaging.getMetadata(f);
            TiffOutputSet set = null;
            if (md instanceof JpegImageMetadata jpeg) {
                TiffImageMetadata exif = jpeg.getExif();
                if (exif != null) set = exif.getOutputSet(); // all existing fields, re-emitted as-is
            }
            // Here the file is left untouched.
            if (set == null) return;                       // no EXIF → nothing to strip

            // Drop the GPSInfo pointer and the GPS directory.
            set.removeField(ExifTagConstants.EXIF_TAG_GPSINFO);
            // The GPSInfo pointer was removed first, so the rewritten EXIF never points at a
            // directory that is no longer written.
            TiffOutputDirectory gpsDir = set.getGpsDirectory();
            if (gpsDir != null) {
                try {
                    set.getDirectories().remove(gpsDir);
                } catch (UnsupportedOperationException e) {
                    // read-only directory list → at least drop the GPS fields themselves
                    for (TiffOutputField field : new ArrayList<>(gpsDir.getFields()))
                        gpsDir.removeField(field.tagInfo);
                }
            }

            File tmp = File.createTempFile("gps-strip-", ".jpg");
            try {
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                    new ExifRewriter().updateExifMetadataLossless(f, out, set);
                }
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (tmp.exists()) tmp.delete();
            }
        } catch (ImagingException | IllegalArgumentException e) {
            throw new IOException("GPS strip failed for " + f.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Remuxes a video removing all container metadata tags, copying all streams without
     * transcoding. Runs the bundled FFmpeg binary directly through {@link ProcessBuilder}.
     */
    public static void scrubVideo(File src, File dest) throws IOException {
        if (src == null || dest == null) throw new IOException("src and dest required");
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // ffmpeg is not given -y, so an existing dest is removed up front.
        if (dest.exists()) dest.delete();

        String bin = resolveFfmpegBinary();
        if (bin == null) {
            throw new IOException("Bundled ffmpeg binary not found — video scrub unavailable");
        }
        // -map 0 keeps every stream, not just the default video and audio pick. -c copy avoids
        // transcoding, and faststart moves the index to the front of MP4/MOV output.
        ProcessBuilder pb = new ProcessBuilder(bin,
                "-hide_banner", "-loglevel", "error", "-i", src.getAbsolutePath(),
                "-map_metadata", "-1",
                "-map", "0",
                "-c", "copy",
                "-movflags", "use_metadata_tags+faststart",
                dest.getAbsolutePath());
        // Merging stderr into stdout lets one reader drain all output, so ffmpeg can't block on a
        // full pipe. The text also feeds the error message.
        pb.redirectErrorStream(true);
        Process p;
        try { p = pb.start(); } catch (IOException e) {
            throw new IOException("Failed to launch ffmpeg: " + e.getMessage(), e);
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Output is read to EOF before waitFor, so the process is never waiting on an unread
            // pipe.
            String line; while ((line = r.readLine()) != null) out.append(line).append('\n');
        }
        int code;
        try { code = p.waitFor(); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while scrubbing " + src.getName());
        }
        if (code != 0) {
            // A partial output from a failed run is removed.
            if (dest.exists()) dest.delete();
            throw new IOException("ffmpeg scrub failed (exit " + code + "): " + out.toString().trim());
        }
    }

    /** Public accessor for the bundled ffmpeg path. */
    public static String resolveFfmpegBinaryPublic() { return resolveFfmpegBinary(); }

    /**
     * Resolves the absolute path of the bundled native FFmpeg executable via
     * {@code org.bytedeco.javacpp.Loader.load(ffmpeg.class)}. Cached after first lookup;
     * {@code null} when it can't be loaded.
     */
    private static String resolveFfmpegBinary() {
        String cached = cachedFfmpegPath;
        if (cached != null) return cached;
        try {
            String p = Loader.load(ffmpeg.class);
            // Only a successful lookup is cached. After a failure the next call tries again.
            cachedFfmpegPath = p;
            return p;
        } catch (Throwable t) {
            log.warn("Could not locate bundled ffmpeg: " + t.getMessage());
            return null;
        }
    }

    private static String extOf(File f) {
        String n = f.getName(); int i = n.lastIndexOf('.');
        // For example, "a.tar.gz" gives "gz", and a name without a dot gives "".
        return i >= 0 ? n.substring(i + 1) : "";
    }
}
