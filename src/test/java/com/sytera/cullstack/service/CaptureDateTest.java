/*
 * Exercises the capture-date path end to end. CaptureDates parses EXIF date text and reads a date
 * from a file or a FileItem, ExifDateWriter writes one into a JPEG in place, XmpSidecarService
 * puts one into a RAW file's sidecar, and DateAdjust builds shifted or fixed plans and applies
 * them, returning an undo plan. Test JPEGs are made in a temporary directory and their absolute
 * paths recorded, so the after-each hook can clear any override RatingsStore kept for them.
 * CameraModels naming is checked alongside.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writing a capture date into a JPEG, shifting dates, and what a photo reports
 * back.
 *
 * The date alone is not enough: the pixels and the file's own modified date
 * have to survive the write, no stored correction may be left behind when the
 * file holds the date, and an undo has to put back exactly what was there.
 */
class CaptureDateTest {

    @TempDir
    File tmp;

    /** Photos this test created, forgotten again so runs do not accumulate. */
    private final List<String> keys = new ArrayList<>();

    @AfterEach
    void forgetRows() {
        for (String key : keys) {
            // Keys are absolute paths, the same keys the tests query with getCaptureDate, so any
            // file that may gain an override must be added to keys.
            RatingsStore.get().setCaptureDate(key, null);
        }
    }

    private File jpeg(String name) throws Exception {
        File file = new File(tmp, name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Red grows as x*4 and green as y*5, peaking at 63*4=252 and 47*5=235, so every
                // channel stays within 0 to 255.
                image.setRGB(x, y, (x * 4 << 16) | (y * 5 << 8));
            }
        }
        ImageIO.write(image, "jpg", file);
        keys.add(file.getAbsolutePath());
        return file;
    }

    /**
     * One fixed capture time shared by all tests, so expected values can be written as offsets
     * from it.
     */
    private static final LocalDateTime T = LocalDateTime.of(2026, 10, 9, 14, 5, 30);

    @Test
    void parsesExifTextAndRejectsPlaceholders() {
        // EXIF text uses colons in the date and a space before the time; the all-zero placeholder
        // must give null, not a date.
        Assertions.assertEquals(T, CaptureDates.parse("2026:10:09 14:05:30"));
        Assertions.assertNull(CaptureDates.parse("0000:00:00 00:00:00"));
        Assertions.assertNull(CaptureDates.parse(""));
        Assertions.assertNull(CaptureDates.parse(null));
    }

    @Test
    void writesTheDateIntoAJpegWithoutTouchingTheImage() throws Exception {
        File file = jpeg("a.jpg");
        File before = new File(tmp, "before.jpg");
        Files.copy(file.toPath(), before.toPath());
        // A fixed modified time, so any rewrite that resets it makes the equality below fail.
        long modified = 1_000_000_000_000L;
        file.setLastModified(modified);

        ExifDateWriter.write(file, T);

        Assertions.assertEquals(T, CaptureDates.fromFile(file));
        // sameImageData compares the image content of the two JPEGs, proving only metadata
        // changed.
        Assertions.assertTrue(EmbeddedXmpWriter.sameImageData(before, file), "image data must be untouched");
        Assertions.assertEquals(modified, file.lastModified(), "the file's own date is kept");

        // A second write over an existing date must replace it, not leave the old one in force.
        ExifDateWriter.write(file, T.plusHours(1));
        Assertions.assertEquals(T.plusHours(1), CaptureDates.fromFile(file));
    }

    @Test
    void refusesANonJpeg() throws Exception {
        File file = new File(tmp, "x.nef");
        // These bytes are not a JPEG, so the writer must refuse with an IOException.
        Files.write(file.toPath(), new byte[]{'M', 'M', 0, 42, 0, 0, 0, 8});
        Assertions.assertThrows(IOException.class, () -> ExifDateWriter.write(file, T));
    }

    @Test
    void putsTheDateInASidecarAndKeepsEverythingElse() throws Exception {
        File file = new File(tmp, "DSC_1.NEF");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        keys.add(file.getAbsolutePath());

        File sidecar = XmpSidecarService.sidecarFor(file);
        Files.writeString(sidecar.toPath(), """
                <x:xmpmeta xmlns:x="adobe:ns:meta/">
                  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                    <rdf:Description rdf:about="" xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/">
                      <crs:Exposure2012>+0.50</crs:Exposure2012>
                    </rdf:Description>
                  </rdf:RDF>
                </x:xmpmeta>
                """);

        XmpSidecarService.forcedAllowed = true; // the paid-tier seam, as ClearMarksTest sets it
        try {
            XmpSidecarService.writeCaptureDate(file, T);
        } finally {
            // Resetting in finally keeps the static flag from leaking into later tests even if the
            // write throws.
            XmpSidecarService.forcedAllowed = null;
        }

        String text = Files.readString(sidecar.toPath());
        Assertions.assertTrue(text.contains("DateTimeOriginal"), text);
        Assertions.assertTrue(text.contains("2026-10-09T14:05:30"), text);
        // The sidecar already held a develop setting; the write must merge the date in, not
        // replace the file.
        Assertions.assertTrue(text.contains("Exposure2012"), "someone else's develop settings must survive");
        // The RAW started as 3 bytes and must still be 3 bytes.
        Assertions.assertFalse(file.length() != 3L, "the RAW itself is never written");
    }

    @Test
    void shiftMovesTheDateAndUndoesBack() throws Exception {
        File file = jpeg("b.jpg");
        ExifDateWriter.write(file, T);

        var plan = DateAdjust.shifted(List.of(FileItem.ofLocal(file)), Duration.ofHours(1));
        // With the first option true the new date lands in the JPEG itself, which is why written()
        // is 1 and no stored override remains.
        DateAdjust.Result result = DateAdjust.apply(plan, new DateAdjust.Options(true, false), false, null, null);

        Assertions.assertEquals(1, result.changed());
        Assertions.assertEquals(1, result.written());
        Assertions.assertEquals(T.plusHours(1), CaptureDates.fromFile(file), "written into the JPEG");
        Assertions.assertNull(RatingsStore.get().getCaptureDate(file.getAbsolutePath()),
                "a JPEG that holds the date needs no override");

        // Shifting back by an hour with the first option false leaves the file at T plus one hour,
        // yet CaptureDates.of reports T, so the correction is held outside the file and of prefers
        // it.
        Assertions.assertEquals(1, DateAdjust.apply(DateAdjust.shifted(List.of(FileItem.ofLocal(file)),
                Duration.ofHours(-1)), new DateAdjust.Options(false, false), false, null, null).changed());
        Assertions.assertEquals(T.plusHours(1), CaptureDates.fromFile(file));
        Assertions.assertEquals(T, CaptureDates.of(FileItem.ofLocal(file)));
    }

    @Test
    void aPhotoWithNoDateIsLeftAlone() throws Exception {
        File file = jpeg("nodate.jpg");
        var plan = DateAdjust.shifted(List.of(FileItem.ofLocal(file)), Duration.ofHours(2));
        DateAdjust.Result result = DateAdjust.apply(plan, new DateAdjust.Options(true, true), false, null, null);

        // A photo with no date cannot be shifted, so it counts as noDate and is not changed.
        Assertions.assertEquals(0, result.changed());
        Assertions.assertEquals(1, result.noDate());
        Assertions.assertNull(CaptureDates.fromFile(file));
    }

    @Test
    void aFixedDateReachesPhotosWithNoneAndUndoTakesItOutAgain() throws Exception {
        File file = jpeg("scan.jpg");
        FileItem item = FileItem.ofLocal(file);

        var plan = DateAdjust.fixed(List.of(item), T);
        DateAdjust.Result applied = DateAdjust.apply(plan, new DateAdjust.Options(true, false), false, null, null);

        Assertions.assertEquals(1, applied.changed());
        Assertions.assertEquals(T, CaptureDates.fromFile(file), "written into the JPEG");
        // The undo plan records the item with a null value, meaning it had no date before.
        Assertions.assertTrue(applied.previous().containsKey(item));
        Assertions.assertNull(applied.previous().get(item), "it had no date before");

        // The undo plan from a fixed date removes the date again.
        DateAdjust.apply(applied.previous(), new DateAdjust.Options(true, false), true, null, null);
        // Applying that undo with the third argument true removes the date from the file and from
        // what of reports.
        Assertions.assertNull(CaptureDates.fromFile(file));
        Assertions.assertNull(CaptureDates.of(FileItem.ofLocal(file)));
    }

    @Test
    void undoRestoresEachPhotosOwnDate() throws Exception {
        File a = jpeg("u1.jpg");
        File b = jpeg("u2.jpg");
        ExifDateWriter.write(a, T);
        ExifDateWriter.write(b, T.plusDays(3));

        // Stamp the whole selection with one date.
        var applied = DateAdjust.apply(
                DateAdjust.fixed(List.of(FileItem.ofLocal(a), FileItem.ofLocal(b)), T.plusYears(1)),
                new DateAdjust.Options(false, false), false, null, null);
        // The first option is false here, so the common date is held as an override rather than
        // written into the files.
        Assertions.assertEquals(T.plusYears(1), CaptureDates.of(FileItem.ofLocal(a)));

        // Undoing gives each photo its OWN date back, not one common date.
        DateAdjust.apply(applied.previous(), new DateAdjust.Options(false, false), true, null, null);
        // Each photo gets back its own earlier date, T for a and T plus three days for b, from the
        // per-item undo map.
        Assertions.assertEquals(T, CaptureDates.of(FileItem.ofLocal(a)));
        Assertions.assertEquals(T.plusDays(3), CaptureDates.of(FileItem.ofLocal(b)));
        Assertions.assertNull(RatingsStore.get().getCaptureDate(a.getAbsolutePath()),
                "back to the file's own date: no correction left behind");
    }

    @Test
    void cameraNamesReadLikePeopleSayThem() {
        // Expected: the model alone where it already names the maker or for Apple, the maker
        // prepended to FUJIFILM's bare model, and an empty string when both are null.
        Assertions.assertEquals("Canon EOS R5", CameraModels.name("Canon", "Canon EOS R5"));
        Assertions.assertEquals("NIKON D850", CameraModels.name("NIKON CORPORATION", "NIKON D850"));
        Assertions.assertEquals("iPhone 15 Pro", CameraModels.name("Apple", "iPhone 15 Pro"));
        Assertions.assertEquals("FUJIFILM X-T5", CameraModels.name("FUJIFILM", "X-T5"));
        Assertions.assertEquals("", CameraModels.name(null, null));
    }

    @Test
    void setModeIsTheShiftToTheTarget() throws Exception {
        File file = jpeg("c.jpg");
        ExifDateWriter.write(file, T);

        var plan = DateAdjust.toward(FileItem.ofLocal(file), T.plusMinutes(90));
        // Setting a target date is expressed as a shift: from T to T plus 90 minutes gives a
        // 90-minute Duration.
        Assertions.assertEquals(Duration.ofMinutes(90), plan);
    }
}
