package com.sytera.cullstack.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.UUID;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Manual EXIF date edit: rewrites only EXIF DateTimeOriginal / DateTimeDigitized,
 * losslessly (commons-imaging {@link ExifRewriter}), keeping the image data and the other
 * EXIF fields. The rewrite is verified — the image data must match and the new date must
 * read back — or the edit is rejected (original kept). JPEG only.
 */
public final class ExifDateWriter {
    private ExifDateWriter() {}

    public static boolean supports(File f) {
        return EmbeddedXmpWriter.supports(f); // JPEG
    }

    /** Sets EXIF capture date to local wall time {@code t}. Pass {@code null} to clear both tags.
     *  Throws IOException on any failure / verification mismatch. */
    public static void write(File photo, LocalDateTime t) throws IOException {
        // The JPEG check is by file name only, as delegated to EmbeddedXmpWriter.supports.
        if (!supports(photo)) throw new IOException(photo.getName() + " is not a JPEG");
        String dateStr = t == null ? null : CaptureDates.format(t);

        TiffOutputSet set;
        try {
            ImageMetadata md = Imaging.getMetadata(photo);
            TiffOutputSet existing = null;
            if (md instanceof JpegImageMetadata jm) {
                TiffImageMetadata exif = jm.getExif();
                if (exif != null) existing = exif.getOutputSet(); // all existing EXIF fields
            }
            // With no JPEG EXIF block, a fresh empty set is used, so the date tags are still
            // written and nothing else is added.
            set = existing != null ? existing : new TiffOutputSet();
            TiffOutputDirectory exifDir = set.getOrCreateExifDirectory();
            // Both tags are removed before any add, so a rewrite never carries two copies of a
            // tag. With null, both tags stay absent.
            exifDir.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
            exifDir.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
            if (dateStr != null) {
                exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateStr);
                exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, dateStr);
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged. Only other exception types are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException("can't read " + photo.getName() + "'s EXIF: " + e.getMessage(), e);
        }

        // The timestamp is taken before any write, so the replaced photo keeps its original
        // modification time.
        long origMtime = photo.lastModified();
        // The temp file sits in the photo's own directory so the later move stays on one
        // filesystem and can be atomic. The random UUID keeps concurrent edits from colliding.
        File tmp = new File(photo.getParentFile(),
                "." + photo.getName() + ".cullstack-" + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                new ExifRewriter().updateExifMetadataLossless(photo, out, set);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }

            if (!EmbeddedXmpWriter.sameImageData(photo, tmp))
                throw new IOException("the rewritten photo's image data differs; original kept");
            LocalDateTime readBack = CaptureDates.fromFile(tmp);
            // For example, a value of 10:15:30.750 is expected back as 10:15:30.
            LocalDateTime expected = t == null ? null : t.withNano(0); // EXIF has second precision
            if (expected == null ? readBack != null : !expected.equals(readBack))
                throw new IOException("the new date didn't take; original kept");

            tmp.setLastModified(origMtime);
            replace(tmp, photo);
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(tmp.toPath());
        }
        Fingerprints.ensure(photo);
    }

    private static void replace(File tmp, File photo) throws IOException {
        // the target may be locked for a moment → retry with growing pauses
        for (int i = 0; ; i++) {
            try {
                try {
                    // AtomicMoveNotSupportedException is itself a FileSystemException. The inner
                    // catch handles it first, so the plain-move fallback runs within the same
                    // attempt.
                    Files.move(tmp.toPath(), photo.toPath(),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (FileSystemException e) {
                // This allows 21 attempts in all, with pauses of 50, 100, … 1000 ms, about 10.5 s
                // in total, before the last error is rethrown.
                if (i >= 20) throw e;
                try { Thread.sleep(50L * (i + 1)); } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the move error, not the interrupt, is
                    // what the caller sees.
                    Thread.currentThread().interrupt(); throw e;
                }
            }
        }
    }
}
