package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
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
 * Audits a file for embedded identifying metadata. READ-ONLY and best-effort: it
 * reports findings for display, it never edits or strips (those paths belong to
 * {@link ExifScrubber}).
 *
 * <p>Never throws — a file whose metadata can't be read simply reports no findings.
 */
public final class PrivacyScanner {

    private PrivacyScanner() {}

    /** Kind of identifying metadata a finding carries. */
    public enum Severity { GPS, DEVICE, OWNER, SOFTWARE }

    /** One human-readable line of metadata (e.g. label "Model", value "D850"). */
    public record Finding(Severity severity, String label, String value) {}

    /** A scan result: the file scanned and what (if anything) was found. */
    public record Report(File file, List<Finding> findings) {
        /** True when nothing identifying was found. */
        public boolean isClean() {
            return findings.isEmpty();
        }

        /** True for formats {@link ExifScrubber} can clean; others are read-only. */
        public boolean removable() {
            return ExifScrubber.canScrub(file);
        }

        /** True when a GPS finding is present. */
        public boolean hasGps() {
            for (Finding f : findings) {
                if (f.severity() == Severity.GPS) return true;
            }
            return false;
        }

        /** One-line summary: up to four labels, then an ellipsis. */
        public String summary() {
            if (findings.isEmpty()) return "clean";
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Finding f : findings) {
                // n counts labels already appended, so the separator goes before every label
                // except the first.
                if (n++ > 0) sb.append(" · ");
                sb.append(f.label());
                if (n >= 4 && n < findings.size()) { sb.append(" · …"); break; }
            }
            return sb.toString();
        }
    }

    /**
     * Scan one file and return everything identifying that was found. Video containers
     * go through FFmpeg's metadata dictionary; everything else goes through
     * metadata-extractor.
     */
    public static Report scan(File file) {
        // A null path, a directory or a missing file gives an empty report, which isClean()
        // reports as clean.
        if (file == null || !file.isFile()) return new Report(file, Collections.emptyList());
        // The video check runs first, so containers ExifScrubber can scrub as video go through
        // FFmpeg and never through metadata-extractor.
        if (ExifScrubber.canScrubVideo(file)) return scanVideo(file);
        return scanImage(file);
    }

    /** True when the file is scrubbable or is an existing image file. */
    public static boolean canScan(File file) {
        return ExifScrubber.canScrub(file)
                || (file != null && file.isFile() && FileItem.isImageName(file.getName()));
    }

    /** Still-image path — pulls GPS plus the identifying EXIF/TIFF fields. */
    private static Report scanImage(File file) {
        List<Finding> out = new ArrayList<>();
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);

            GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);
            // A GPS directory that yields no location adds no finding.
            if (gps != null && gps.getGeoLocation() != null) {
                GeoLocation loc = gps.getGeoLocation();
                // Five decimals in the default locale, e.g. "12.34567°, -8.90123°"; some locales
                // print a comma as the decimal separator.
                out.add(new Finding(Severity.GPS, "GPS",
                        String.format("%.5f°, %.5f°", loc.getLatitude(), loc.getLongitude())));
            }

            // EXIF tag numbers: Make, Model, Artist, Copyright, Software
            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 != null) {
                addIfPresent(out, Severity.DEVICE, "Make", ifd0.getString(271));
                addIfPresent(out, Severity.DEVICE, "Model", ifd0.getString(272));
                addIfPresent(out, Severity.OWNER, "Artist", ifd0.getString(315));
                addIfPresent(out, Severity.OWNER, "Copyright", ifd0.getString(33432));
                addIfPresent(out, Severity.SOFTWARE, "Software", ifd0.getString(305));
            }

            // EXIF tag numbers: body serial, lens serial, camera owner name
            ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (sub != null) {
                addIfPresent(out, Severity.DEVICE, "Body Serial", sub.getString(42033));
                addIfPresent(out, Severity.DEVICE, "Lens Serial", sub.getString(42037));
                addIfPresent(out, Severity.OWNER, "Camera Owner", sub.getString(42032));
            }
        } catch (Exception ignored) {
            // best-effort: an unreadable/odd file just reports nothing
        }
        return new Report(file, out);
    }

    private static void addIfPresent(List<Finding> out, Severity sev, String label, String value) {
        // Absent and whitespace-only values are dropped, so an empty tag never makes a file
        // unclean.
        if (value == null) return;
        String v = value.trim();
        if (!v.isEmpty()) out.add(new Finding(sev, label, v));
    }

    /**
     * Video path — read the container's metadata dictionary via an opened {@code FFmpegFrameGrabber}
     * and surface anything that classifies as identifying. Only identifying tags are reported, so a
     * clean file stays clean.
     */
    private static Report scanVideo(File file) {
        List<Finding> out = new ArrayList<>();
        // try-with-resources closes the grabber even when start() or getMetadata() throws.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            Map<String, String> tags = grabber.getMetadata();
            if (tags != null) {
                for (var e : tags.entrySet()) {
                    // A null key becomes "", which classifyVideoKey maps to null, so it is never
                    // reported.
                    String key = e.getKey() == null ? "" : e.getKey();
                    String value = e.getValue() == null ? "" : e.getValue().trim();
                    if (value.isEmpty()) continue;
                    Severity sev = classifyVideoKey(key);
                    if (sev != null) out.add(new Finding(sev, key, value));
                }
            }
            grabber.stop();
        } catch (Exception ignored) {
            // best-effort: an unreadable/odd container just reports nothing
        }
        return new Report(file, out);
    }

    /** Maps a video metadata key to a severity, or null when it carries nothing identifying. */
    private static Severity classifyVideoKey(String key) {
        String k = key.toLowerCase();
        // The first match wins, so a key containing both "location" and "model" is reported as
        // GPS. Matching is by substring on the lower-cased key.
        if (k.equals("location") || k.contains("gps") || k.contains("location")) return Severity.GPS;
        if (k.contains("make") || k.contains("model") || k.contains("device") || k.contains("serial")) {
            return Severity.DEVICE;
        }
        if (k.contains("owner") || k.contains("artist") || k.contains("author") || k.contains("host_computer")) {
            return Severity.OWNER;
        }
        if (k.contains("software") || k.contains("encoder") || k.contains("encoding_tool")) {
            return Severity.SOFTWARE;
        }
        return null;  // not identifying, don't surface
    }
}
