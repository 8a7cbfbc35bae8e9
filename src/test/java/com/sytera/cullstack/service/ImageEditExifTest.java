/*
 * Builds a small JPEG carrying a camera model and a capture date, rotates it with
 * ImageEditService.rotateInPlace, and reads the tags back with metadata-extractor. The two tests
 * cover both settings of the non-destructive-edit preference. Each saves the preference first and
 * restores it in finally, because it is global state that later tests would otherwise inherit.
 * photo makes the fixture with Commons Imaging, and assertKeepsTags checks that both tags
 * survived.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing must not throw away the photo's capture metadata: the capture date
 * and camera must survive a rotate, in place or as an edited copy.
 */
class ImageEditExifTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, and photo writes both the plain
     * and the tagged JPEG into it.
     */
    @TempDir File dir;

    @Test
    void editedCopyKeepsCaptureDateAndCamera() throws Exception {
        boolean prev = AppPreferences.isNonDestructiveEdit();
        try {
            AppPreferences.setNonDestructiveEdit(true);
            File original = photo("a.jpg");

            // With non-destructive editing on, the result must be a different file from the one
            // passed in, and the original must keep its tags as well.
            File edited = ImageEditService.rotateInPlace(original, 90);
            Assertions.assertNotEquals(original, edited, "edited copy expected");
            assertKeepsTags(edited);
            // The original is untouched too.
            assertKeepsTags(original);
        } finally {
            AppPreferences.setNonDestructiveEdit(prev);
        }
    }

    @Test
    void inPlaceRotateKeepsCaptureDateAndCamera() throws Exception {
        boolean prev = AppPreferences.isNonDestructiveEdit();
        try {
            AppPreferences.setNonDestructiveEdit(false);
            File f = photo("b.jpg");

            File out = ImageEditService.rotateInPlace(f, 90);
            Assertions.assertEquals(f, out);
            assertKeepsTags(out);
            // The fixture is 60 wide by 40 high, so a 90-degree turn makes the width 40. This
            // checks that the pixels turned, not just that the tags survived.
            Assertions.assertEquals(40, ImageIO.read(out).getWidth(), "rotated");
        } finally {
            AppPreferences.setNonDestructiveEdit(prev);
        }
    }

    /** A JPEG carrying a camera model and a capture date. */
    private File photo(String name) throws Exception {
        // Start from a plain JPEG with no Exif of its own, then add ours.
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        File plain = new File(dir, "plain-" + name);
        ImageIO.write(img, "jpeg", plain);

        TiffOutputSet out = new TiffOutputSet();
        out.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, "TestCam X1");
        out.getOrCreateExifDirectory().add(
                ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2024:12:04 10:11:12");
        File f = new File(dir, name);
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
            // The lossless rewrite keeps the plain JPEG's image data and writes only the given
            // output set as its Exif, so the fixture holds just these two tags.
            new ExifRewriter().updateExifMetadataLossless(plain, os, out);
        }
        return f;
    }

    private static void assertKeepsTags(File f) throws Exception {
        Metadata md = ImageMetadataReader.readMetadata(f);
        // The capture date lives in the Exif sub-IFD and the model in IFD0, so both directories
        // are fetched. A null means the edit dropped that whole directory.
        ExifSubIFDDirectory exif = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
        Assertions.assertNotNull(exif, f.getName() + ": no Exif sub-IFD");
        Assertions.assertEquals("2024:12:04 10:11:12",
                exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
        Assertions.assertNotNull(ifd0, f.getName() + ": no IFD0");
        Assertions.assertEquals("TestCam X1", ifd0.getString(ExifIFD0Directory.TAG_MODEL));
    }
}
