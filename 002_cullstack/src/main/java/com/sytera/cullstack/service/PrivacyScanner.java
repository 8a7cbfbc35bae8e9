package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Reads a file for privacy-sensitive metadata, so it can be flagged.
 *
 * <p>Best-effort, covering the same file types as {@link ExifScrubber} (images + video):</p>
 * <ul>
 *   <li>Images — metadata-extractor: GPS, device (make/model/serials),
 *       owner (artist/copyright/camera-owner), software.</li>
 *   <li>Video — ffmpeg container metadata: GPS/location, device,
 *       owner/author, encoder/software tags.</li>
 * </ul>
 *
 * <p>The full findings are returned for detail views, while
 * {@link Report#summary()} gives a short one-line badge.</p>
 */
public final class PrivacyScanner {

    private PrivacyScanner() {}

    /** Category a finding falls into. */
    public enum Severity { GPS, DEVICE, OWNER, SOFTWARE }

    /**
     * The label is a display name for images and the raw container key for video.
     */
    public record Finding(Severity severity, String label, String value) {
    }

    public record Report(File file, List<Finding> findings) {
        public boolean isClean() {
            // Also true for unsupported, unreadable or missing files, which all produce an empty
            // list.
            return findings.isEmpty();
        }

        public boolean hasGps() {
            for (Finding f : findings) {
                if (f.severity() == Severity.GPS) return true;
            }
            return false;
        }

        /** One-line summary of at most four labels, suitable for a badge tooltip. */
        public String summary() {
            if (findings.isEmpty()) return "clean";
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (Finding f : findings) {
                // The counter is incremented before the separator check. The ellipsis is appended
                // after the fourth label only when more findings remain, e.g. six findings give
                // "A · B · C · D · …".
                if (shown++ > 0) sb.append(" · ");
                sb.append(f.label());
                if (shown >= 4 && findings.size() > shown) {
                    sb.append(" · …");
                    break;
                }
            }
            return sb.toString();
        }
    }

    public static Report scan(File file) {
        // A null file, a directory or a missing path gives an empty report. The file field may
        // then be null.
        if (file == null || !file.isFile()) return new Report(file, Collections.emptyList());
        // Image support is tested before video. Both checks come from ExifScrubber, so scanning
        // covers the same types it scrubs.
        if (ExifScrubber.canScrubImage(file)) return scanImage(file);
        if (ExifScrubber.canScrubVideo(file)) return scanVideo(file);
        return new Report(file, Collections.emptyList());
    }

    // ── Images ───────────────────────────────────────────────────────────────

    private static Report scanImage(File file) {
        List<Finding> findings = new ArrayList<>();
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);

            // Only the first directory of each type is read. Any further directories of the same
            // type are ignored.
            GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);
            if (gps != null && gps.getGeoLocation() != null) {
                GeoLocation loc = gps.getGeoLocation();
                // Five decimals, e.g. 12.3456789 prints as 12.34568°.
                findings.add(new Finding(Severity.GPS, "GPS",
                        String.format("%.5f°, %.5f°", loc.getLatitude(), loc.getLongitude())));
            }

            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 != null) {
                addIfPresent(findings, Severity.DEVICE, "Make", ifd0.getString(
                        ExifIFD0Directory.TAG_MAKE));
                addIfPresent(findings, Severity.DEVICE, "Model", ifd0.getString(
                        ExifIFD0Directory.TAG_MODEL));
                addIfPresent(findings, Severity.OWNER, "Artist", ifd0.getString(
                        ExifIFD0Directory.TAG_ARTIST));
                addIfPresent(findings, Severity.OWNER, "Copyright", ifd0.getString(
                        ExifIFD0Directory.TAG_COPYRIGHT));
                addIfPresent(findings, Severity.SOFTWARE, "Software", ifd0.getString(
                        ExifIFD0Directory.TAG_SOFTWARE));
            }

            ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (sub != null) {
                addIfPresent(findings, Severity.DEVICE, "Body Serial", sub.getString(
                        ExifSubIFDDirectory.TAG_BODY_SERIAL_NUMBER));
                // Lens serial is a stable hardware identifier too — flag it
                // alongside the body serial.
                addIfPresent(findings, Severity.DEVICE, "Lens Serial", sub.getString(
                        ExifSubIFDDirectory.TAG_LENS_SERIAL_NUMBER));
                addIfPresent(findings, Severity.OWNER, "Camera Owner", sub.getString(
                        ExifSubIFDDirectory.TAG_CAMERA_OWNER_NAME));
            }

        } catch (Exception ignored) {
            // Unreadable / no metadata — report whatever was found so far.
        }
        // Findings added before an exception stay in the report.
        return new Report(file, findings);
    }

    private static void addIfPresent(List<Finding> out, Severity severity, String label, String raw) {
        // Null and whitespace-only values are skipped. Stored values are trimmed.
        if (raw == null) return;
        String v = raw.trim();
        if (v.isEmpty()) return;
        out.add(new Finding(severity, label, v));
    }

    // ── Video ────────────────────────────────────────────────────────────────

    private static Report scanVideo(File file) {
        List<Finding> findings = new ArrayList<>();
        // Try-with-resources closes the grabber even when start throws. stop is reached only when
        // reading succeeds.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            Map<String, String> meta = grabber.getMetadata();
            if (meta != null) {
                for (Map.Entry<String, String> e : meta.entrySet()) {
                    // A null key becomes empty, which matches no category and is skipped.
                    String key = e.getKey() == null ? "" : e.getKey();
                    String value = e.getValue() == null ? "" : e.getValue().trim();
                    if (value.isEmpty()) continue;
                    Severity sev = classifyVideoKey(key);
                    if (sev != null) {
                        findings.add(new Finding(sev, key, value));
                    }
                }
            }
            grabber.stop();
        } catch (Exception ignored) {
            // Best-effort — an unreadable container just yields no further findings.
        }
        return new Report(file, findings);
    }

    /** Classify a container metadata key (case-insensitively), or null to ignore. */
    private static Severity classifyVideoKey(String key) {
        String k = key.toLowerCase();
        // Checks run GPS, then DEVICE, OWNER and SOFTWARE, and the first match wins. A key
        // containing both "gps" and "model" is therefore GPS.
        if (k.equals("location") || k.contains("gps") || k.contains("location")) {
            return Severity.GPS;
        }
        if (k.contains("make") || k.contains("model") || k.contains("device") || k.contains("serial")) {
            return Severity.DEVICE;
        }
        if (k.contains("owner") || k.contains("artist") || k.contains("author") || k.contains("host_computer")) {
            return Severity.OWNER;
        }
        if (k.contains("software") || k.contains("encoder") || k.contains("encoding_tool")) {
            return Severity.SOFTWARE;
        }
        return null;
    }
}
