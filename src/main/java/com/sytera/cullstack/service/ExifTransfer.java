/*
 * Copies a fixed set of EXIF tags from one image onto another. copyEssentialExif reads the source
 * with metadata-extractor, which is used only for reading. It builds a new commons-imaging output
 * set from those tags through the null-skipping helpers below, then rewrites the target through a
 * temporary file. The set starts empty, so fields the target had but the source lacks are not
 * carried over. The small helpers turn absent, blank or unusable source values into null, and the
 * writers skip null so the target gets no empty tags.
 */
package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRationals;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies EXIF metadata from one image onto another.
 *
 * <p>Implementation: read source tags via metadata-extractor (read-only); build a fresh
 * {@link TiffOutputSet} from the relevant tags plus optional GPS;
 * apply via {@link ExifRewriter#updateExifMetadataLossless}.
 */
public final class ExifTransfer {
    private static final Logger log = LoggerFactory.getLogger(ExifTransfer.class);
    private ExifTransfer() {}

    /**
     * Copy essential EXIF metadata from {@code src} onto {@code target}, replacing the
     * target's EXIF block through commons-imaging's lossless rewriter. Failures are
     * logged, not thrown.
     *
     * @param withGps if true, also write source lat/long.
     */
    public static void copyEssentialExif(File src, File target, boolean withGps) {
        // Only the target is checked up front; a missing or unreadable source makes readMetadata
        // throw, which ends in the catch below as a logged warning.
        if (src == null || target == null || !target.isFile()) return;
        try {
            // 1) Read essential tags from src.
            Metadata m = ImageMetadataReader.readMetadata(src);
            // Only the first directory of each type is used; any further IFD0, SubIFD or GPS
            // directories in the source are ignored.
            ExifIFD0Directory ifd0 = m.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory sub = m.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            GpsDirectory gps = m.getFirstDirectoryOfType(GpsDirectory.class);

            // Nothing to copy.
            if (ifd0 == null && sub == null && gps == null) return;

            // 2) Build new TiffOutputSet for the essential fields we want on target.
            TiffOutputSet set = new TiffOutputSet();
            // Both directories are created even if every source value turns out null, so the
            // target gets at least the root directory holding the orientation tag below.
            TiffOutputDirectory rootDir = set.getOrCreateRootDirectory();
            TiffOutputDirectory exifDir = set.getOrCreateExifDirectory();

            // Root / IFD0 — camera identity, author, timestamp, software
            ascii(rootDir, TiffTagConstants.TIFF_TAG_MAKE,
                    stringTag(ifd0, ExifIFD0Directory.TAG_MAKE));
            ascii(rootDir, TiffTagConstants.TIFF_TAG_MODEL,
                    stringTag(ifd0, ExifIFD0Directory.TAG_MODEL));
            ascii(rootDir, TiffTagConstants.TIFF_TAG_ARTIST,
                    stringTag(ifd0, ExifIFD0Directory.TAG_ARTIST));
            ascii(rootDir, TiffTagConstants.TIFF_TAG_COPYRIGHT,
                    stringTag(ifd0, ExifIFD0Directory.TAG_COPYRIGHT));
            ascii(rootDir, TiffTagConstants.TIFF_TAG_DATE_TIME,
                    stringTag(ifd0, ExifIFD0Directory.TAG_DATETIME));
            ascii(rootDir, TiffTagConstants.TIFF_TAG_SOFTWARE,
                    stringTag(ifd0, ExifIFD0Directory.TAG_SOFTWARE));

            // Exif SubIFD — capture/digitize timestamps + exposure settings
            ascii(exifDir, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                    stringTag(sub, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
            ascii(exifDir, ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED,
                    stringTag(sub, ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));
            ascii(exifDir, ExifTagConstants.EXIF_TAG_LENS_MODEL,
                    stringTag(sub, ExifSubIFDDirectory.TAG_LENS_MODEL));
            rational(exifDir, ExifTagConstants.EXIF_TAG_EXPOSURE_TIME,
                    doubleTag(sub, ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
            rational(exifDir, ExifTagConstants.EXIF_TAG_FNUMBER,
                    doubleTag(sub, ExifSubIFDDirectory.TAG_FNUMBER));
            rational(exifDir, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH,
                    doubleTag(sub, ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
            // Unlike the other tags, ISO is read as an integer, unboxed and narrowed to a short
            // for the EXIF ISO tag. A source reporting 200 is written as the short 200.
            Integer iso = sub != null && sub.containsTag(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)
                    ? sub.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) : null;
            if (iso != null) {
                exifDir.removeField(ExifTagConstants.EXIF_TAG_ISO);
                exifDir.add(ExifTagConstants.EXIF_TAG_ISO, (short) (int) iso);
            }

            // Orientation — always written as 1 (normal), whatever the source had.
            rootDir.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
            // The source's orientation is never read. Because the set is new, whatever orientation
            // the target had is replaced by this value too.
            rootDir.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 1);

            // GPS (optional)
            if (withGps && gps != null && gps.getGeoLocation() != null
                    && !gps.getGeoLocation().isZero()) {
                // setGpsInDegrees takes longitude first, then latitude, hence the swapped order
                // here. A location at exactly 0,0 counts as none and is not written.
                set.setGpsInDegrees(gps.getGeoLocation().getLongitude(),
                                     gps.getGeoLocation().getLatitude());
            }

            // 3) Apply through a temp file, then replace the target.
            File tmpEx = File.createTempFile("exifxfer_", ".jpg");
            // The target is overwritten only after the rewrite into the temp file has finished.
            // The finally block removes the temp file if the move did not happen.
            try {
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpEx))) {
                    new ExifRewriter().updateExifMetadataLossless(target, out, set);
                }
                Files.move(tmpEx.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(tmpEx.toPath());
            }
        } catch (Exception e) {
            // Every failure ends here, including reading, tag conversion, rewriting and moving, so
            // callers get no signal beyond this log line.
            log.warn("EXIF transfer failed for " + target.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Blank strings count as absent, so a source tag holding only spaces never clears or
     * overwrites anything. Non-blank values are trimmed.
     */
    private static String stringTag(Directory d, int tag) {
        if (d == null || !d.containsTag(tag)) return null;
        String v = d.getString(tag);
        return v == null || v.isBlank() ? null : v.trim();
    }
    /**
     * A tag that exists but can't be read as a number gives null instead of aborting the whole
     * transfer.
     */
    private static Double doubleTag(Directory d, int tag) {
        if (d == null || !d.containsTag(tag)) return null;
        try { return d.getDoubleObject(tag); } catch (Exception e) { return null; }
    }
    /**
     * Removing before adding keeps a single instance of the tag in the directory.
     */
    private static void ascii(TiffOutputDirectory d, TagInfoAscii tag, String v) throws Exception {
        if (v == null) return;
        d.removeField(tag);
        d.add(tag, v);
    }
    /**
     * Zero, negative, NaN and infinite values are skipped. valueOf turns the double into a
     * numerator and denominator, so an exposure of 0.004 s is stored as a fraction close to 1/250.
     */
    private static void rational(TiffOutputDirectory d, TagInfoRationals tag, Double v) throws Exception {
        if (v == null || v <= 0 || Double.isNaN(v) || Double.isInfinite(v)) return;
        d.removeField(tag);
        d.add(tag, RationalNumber.valueOf(v));
    }
}
