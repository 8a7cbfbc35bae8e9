package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The date-rename naming model. These tests fix the rules and one property:
 * the preview is literally the plan, so a rename that disagrees with its
 * preview is impossible by construction.
 */
class CaptureNamesTest {

    /** The tests run as on a paid install. */
    @BeforeAll
    static void paid() { XmpSidecarService.forcedAllowed = Boolean.TRUE; }
    /**
     * Clearing the override keeps the paid mode from carrying into other test classes.
     */
    @AfterAll
    static void unpaid() { XmpSidecarService.forcedAllowed = null; }

    /**
     * Both constants go through the system zone, like ms() below. The stamp therefore reads
     * 20261022_143015 on any host zone.
     */
    private static final LocalDateTime TAKEN = LocalDateTime.of(2026, 10, 22, 14, 30, 15);
    private static final long TAKEN_MS = TAKEN.atZone(java.time.ZoneId.systemDefault())
            .toInstant().toEpochMilli();

    private static long ms(LocalDateTime t) {
        return t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---- date resolution -------------------------------------------------

    @Test
    void dateSourcePriorityIsCaptureThenBirthThenModified() {
        long birth = ms(LocalDateTime.of(2026, 10, 23, 9, 0));
        long modified = ms(LocalDateTime.of(2026, 10, 24, 9, 0));
        assertEquals(TAKEN_MS, CaptureNames.captureMillis(TAKEN, birth, modified), "capture date wins");
        assertEquals(birth, CaptureNames.captureMillis(null, birth, modified), "then birth time");
        assertEquals(modified, CaptureNames.captureMillis(null, 0, modified), "then modified time");
        // Zero and negative birth times both mean unknown, so the modified time is used.
        assertEquals(modified, CaptureNames.captureMillis(null, -1, modified), "a negative birth time is unknown");
        assertEquals("20261022_143015", CaptureNames.stamp(TAKEN_MS));
    }

    @Test
    void readsTheExifDateOfARealJpegNotItsModifiedTime(@TempDir File dir) throws Exception {
        File jpg = new File(dir, "IMG_0001.jpg");
        BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", jpg);
        ExifDateWriter.write(jpg, TAKEN);
        // Bury the shot date: modified time says December, the file must still
        // say October 2026.
        jpg.setLastModified(ms(LocalDateTime.of(2026, 12, 1, 8, 0)));
        // The one-argument form reads the EXIF date. The modified time set to December just above
        // must not leak into the stamp.
        assertEquals("20261022_143015", CaptureNames.stamp(CaptureNames.captureMillis(jpg)));
        assertEquals("20261022_143015", CaptureNames.stamp(
                CaptureNames.captureMillis(jpg, jpg.lastModified())));
        // A file with no EXIF at all falls back to the given modified time.
        File plain = new File(dir, "plain.jpg");
        ImageIO.write(img, "jpg", plain);
        // With no EXIF, the given time is used: 2026-10-01 10:00 stamps as 20261001_100000.
        assertEquals("20261001_100000", CaptureNames.stamp(
                CaptureNames.captureMillis(plain, ms(LocalDateTime.of(2026, 10, 1, 10, 0)))));
        // The store is reached through a static accessor, so a date left here could carry into
        // later tests.
        RatingsStore.get().setCaptureDate(StableKey.of(jpg), null); // reset the stored capture date
    }

    // ---- the Live-Photo-inside-one-minute regression ----------------------

    @Test
    void livePhotoMovGetsTheHeicsLocalTimeAcrossTheUtcConversion() {
        // HEIC shape: EXIF carries the local wall time.
        LocalDateTime decoded = CaptureDates.parse("2026:10:22 14:30:15");
        // MOV shape: Apple keys are ISO with the offset baked in, and must
        // land on the HEIC's local wall time.
        assertEquals(decoded, CaptureDates.videoWallTime("2026-10-22T14:30:15-0400",
                new java.util.Date(TAKEN.atZone(java.time.ZoneId.of("-04:00"))
                        .toInstant().toEpochMilli())),
                "Apple creation date carries the local offset");
        assertEquals(decoded, CaptureDates.parseAppleCreationDate("2026-10-22T14:30:15-04:00"));
        // The .123 fraction is dropped. The result equals a parse with zero nanos, so the stamp
        // keeps whole seconds.
        assertEquals(decoded, CaptureDates.parseAppleCreationDate("2026-10-22T14:30:15.123-0400"));
        // Unparsable or null input yields null rather than an exception.
        assertNull(CaptureDates.parseAppleCreationDate("garbage"));
        assertNull(CaptureDates.parseAppleCreationDate(null));
        // Without an Apple date, the creation date reads in the system zone;
        // epoch zero is unknown.
        long saoPauloMillis = TAKEN.atZone(java.time.ZoneId.of("-04:00")).toInstant().toEpochMilli();
        // The expected value is computed in the system zone, so the test holds on any host zone.
        assertEquals(java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(saoPauloMillis),
                java.time.ZoneId.systemDefault()), CaptureDates.videoWallTime(null, new java.util.Date(saoPauloMillis)));
        assertNull(CaptureDates.videoWallTime(null, new java.util.Date(0)));
        // The planner gives the pair the HEIC's stamp.
        Map<String, String> plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_4821.MOV", ms(TAKEN.plusHours(4))),
                CaptureNames.Entry.of("IMG_4821.HEIC", TAKEN_MS)),
                List.of("IMG_4821.MOV", "IMG_4821.HEIC"), CaptureNames.BY_DATE);
        // The MOV's time is four hours off and it comes first in both lists. The pair still gets
        // the HEIC's stamp, 20261022_143015, not 20261022_183015.
        assertEquals("20261022_143015.HEIC", plan.get("IMG_4821.HEIC"));
        assertEquals("20261022_143015.MOV", plan.get("IMG_4821.MOV"));
    }

    // ---- collision rules --------------------------------------------------

    @Test
    void rawPlusJpegShareTheStemAndKeepTheirExtensions() {
        Map<String, String> plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("DSC_0100.NEF", TAKEN_MS),
                CaptureNames.Entry.of("DSC_0100.JPG", TAKEN_MS),
                CaptureNames.Entry.of("DSC_0101.JPG", ms(TAKEN.plusSeconds(5)))),
                List.of("DSC_0100.NEF", "DSC_0100.JPG", "DSC_0101.JPG"), CaptureNames.BY_DATE);
        // Different extensions do not collide, so the NEF and the JPG share the stem without a
        // suffix.
        assertEquals("20261022_143015.NEF", plan.get("DSC_0100.NEF"));
        assertEquals("20261022_143015.JPG", plan.get("DSC_0100.JPG"));
        assertEquals("20261022_143020.JPG", plan.get("DSC_0101.JPG"));
    }

    @Test
    void burstInOneSecondGetsSuffixesInCaptureThenNameOrder() {
        // The entries are listed out of capture order on purpose. IMG_0003 and IMG_0004 share +400
        // ms, so only the name can order them.
        Map<String, String> plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_0003.JPG", TAKEN_MS + 400),
                CaptureNames.Entry.of("IMG_0001.JPG", TAKEN_MS),
                CaptureNames.Entry.of("IMG_0002.JPG", TAKEN_MS + 200),
                CaptureNames.Entry.of("IMG_0004.JPG", TAKEN_MS + 400)),
                List.of("IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "IMG_0004.JPG"),
                CaptureNames.BY_DATE);
        assertEquals("20261022_143015.JPG", plan.get("IMG_0001.JPG"));
        assertEquals("20261022_143015_01.JPG", plan.get("IMG_0002.JPG"));
        assertEquals("20261022_143015_02.JPG", plan.get("IMG_0003.JPG"),
                "same millis: name breaks the tie");
        assertEquals("20261022_143015_03.JPG", plan.get("IMG_0004.JPG"));
        // The plan's key order is the rename order, so the returned map must keep insertion order.
        // A hashed map would break this assertion.
        assertEquals(List.of("IMG_0001.JPG", "IMG_0002.JPG", "IMG_0003.JPG", "IMG_0004.JPG"),
                List.copyOf(plan.keySet()), "rename order follows capture order");
    }

    @Test
    void pairInABurstKeepsMatchingSuffixes() {
        // Each MOV is 5 or 7 s after its HEIC, so by time alone both MOVs would sort after both
        // HEICs. Each MOV must still take its own HEIC's suffix.
        Map<String, String> plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_0001.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_0002.HEIC", TAKEN_MS + 100),
                CaptureNames.Entry.of("IMG_0002.MOV", TAKEN_MS + 7000),   // Live Photo ±7 s
                CaptureNames.Entry.of("IMG_0001.MOV", TAKEN_MS + 5000)),
                List.of("IMG_0001.HEIC", "IMG_0002.HEIC", "IMG_0002.MOV", "IMG_0001.MOV"),
                CaptureNames.BY_DATE);
        assertEquals("20261022_143015.HEIC", plan.get("IMG_0001.HEIC"));
        assertEquals("20261022_143015.MOV", plan.get("IMG_0001.MOV"));
        assertEquals("20261022_143015_01.HEIC", plan.get("IMG_0002.HEIC"));
        assertEquals("20261022_143015_01.MOV", plan.get("IMG_0002.MOV"));
    }

    @Test
    void existingFileInTheFolderForcesASuffixAndOwnNameIsNotACollision() {
        // 20261022_143015.JPG exists on disk; 20261022_143015_01.JPG already
        // has its name; IMG_0005 wants the base name.
        Map<String, String> plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_0005.JPG", TAKEN_MS),
                CaptureNames.Entry.of("20261022_143015_01.JPG", TAKEN_MS)),
                new HashSet<>(Arrays.asList("20261022_143015.JPG", "IMG_0005.JPG",
                        "20261022_143015_01.JPG", "unrelated.png")),
                CaptureNames.BY_DATE);
        assertEquals("20261022_143015_01.JPG", plan.get("20261022_143015_01.JPG"),
                "keeps its own name");
        // Own names in the listing are not collisions, but the _01 file keeps _01. The base name
        // is taken on disk, so IMG_0005 goes to _02.
        assertEquals("20261022_143015_02.JPG", plan.get("IMG_0005.JPG"),
                "steps past the file on disk");

        // The same holds for lower-case extensions.
        assertEquals("20261022_143015_01.jpg", CaptureNames.plan(
                List.of(CaptureNames.Entry.of("a.jpg", TAKEN_MS)),
                List.of("a.jpg", "20261022_143015.jpg"), CaptureNames.BY_DATE).get("a.jpg"));
    }

    @Test
    void previewEqualsResult(@TempDir File dir) throws Exception {
        for (String name : List.of("IMG_0001.HEIC", "IMG_0001.MOV", "IMG_0002.HEIC", "IMG_0003.JPG")) {
            java.nio.file.Files.write(new File(dir, name).toPath(), new byte[] {1});
        }
        // A pre-existing file the plan must step past.
        java.nio.file.Files.write(new File(dir, "20261022_143015.JPG").toPath(), new byte[] {1});
        List<CaptureNames.Entry> entries = List.of(
                CaptureNames.Entry.of("IMG_0001.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_0001.MOV", TAKEN_MS + 3000),
                CaptureNames.Entry.of("IMG_0002.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_0003.JPG", TAKEN_MS));
        List<String> listing = Arrays.asList(dir.list());

        Map<String, String> preview = CaptureNames.plan(entries, listing, CaptureNames.BY_DATE);
        // Planning twice from the same inputs gives the same map. This is what lets a shown
        // preview stand for the executed rename.
        assertEquals(preview, CaptureNames.plan(entries, listing, CaptureNames.BY_DATE),
                "a pure function: the preview is the plan");

        // Execute the plan with direct moves (the bystander JPG keeps its
        // name, so the later shots go _01 — matching the preview exactly).
        for (var e : preview.entrySet()) {
            // Files.move without REPLACE_EXISTING throws if the target exists. This loop therefore
            // fails if any planned name lands on a file still on disk, and unchanged names are
            // skipped rather than moved onto themselves.
            if (!e.getKey().equals(e.getValue()))
                java.nio.file.Files.move(new File(dir, e.getKey()).toPath(),
                        new File(dir, e.getValue()).toPath());
        }
        Set<String> after = new HashSet<>(preview.values());
        // After the moves, the folder must hold exactly the planned names plus the bystander:
        // nothing lost, nothing doubled.
        after.add("20261022_143015.JPG"); // the bystander, untouched
        assertEquals(after, new HashSet<>(Arrays.asList(dir.list())));
        // The burst member takes the next free suffix past the bystander,
        // while each pair's MOV sibling shares it.
        assertEquals("20261022_143015.HEIC", preview.get("IMG_0001.HEIC"));
        assertEquals("20261022_143015.MOV", preview.get("IMG_0001.MOV"));
        assertEquals("20261022_143015_01.HEIC", preview.get("IMG_0002.HEIC"));
        // _01 is reused across extensions. IMG_0002.HEIC and IMG_0003.JPG both get _01 because
        // suffixes count per extension, and only .JPG meets the bystander.
        assertEquals("20261022_143015_01.JPG", preview.get("IMG_0003.JPG"),
                "the bystander .JPG forces _01");
        assertTrue(new File(dir, "20261022_143015.JPG").isFile(), "the bystander is untouched");
    }

    // ---- derived files: E/O are variant suffixes, not collision numbers ----

    @Test
    void editedCopiesAndAdjustmentFilesGetESuffixNotACollisionNumber() {
        // The entries are listed out of order, so the grouping must come from names and times, not
        // input position.
        List<CaptureNames.Entry> entries = List.of(
                CaptureNames.Entry.of("IMG_E4821.MOV", TAKEN_MS + 2000),
                CaptureNames.Entry.of("IMG_4822.HEIC", TAKEN_MS + 300), // the neighbour claims _01
                CaptureNames.Entry.of("IMG_E4821.HEIC", TAKEN_MS + 60000), // a minute out, still _E
                CaptureNames.Entry.of("IMG_4821.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_4821.MOV", TAKEN_MS + 1000),
                CaptureNames.Entry.of("IMG_O4821.AAE", TAKEN_MS));         // adjustments ride their original
        Map<String, String> plan = CaptureNames.plan(entries,
                entries.stream().map(CaptureNames.Entry::name).toList(), CaptureNames.BY_DATE);
        assertEquals("20261022_143015.HEIC", plan.get("IMG_4821.HEIC"));
        assertEquals("20261022_143015.MOV", plan.get("IMG_4821.MOV"));
        assertEquals("20261022_143015_E.HEIC", plan.get("IMG_E4821.HEIC"));
        assertEquals("20261022_143015_E.MOV", plan.get("IMG_E4821.MOV"));
        assertEquals("20261022_143015_O.AAE", plan.get("IMG_O4821.AAE"));
        assertEquals("20261022_143015_01.HEIC", plan.get("IMG_4822.HEIC"),
                "the burst neighbour takes _01");
        // IMG_4822 at +300 ms is earlier than IMG_E4821.HEIC at +60 s and IMG_4821.MOV at +1 s. It
        // still comes last, because derived files are grouped after their original before the next
        // shot.
        assertEquals(List.of("IMG_4821.HEIC", "IMG_4821.MOV", "IMG_E4821.HEIC", "IMG_E4821.MOV",
                "IMG_O4821.AAE", "IMG_4822.HEIC"), List.copyOf(plan.keySet()),
                "derived files follow their original, then the next shot");

        // A lone IMG_E gets _E, never _E_01.
        assertEquals("20261022_143015_E.JPG", CaptureNames.plan(
                List.of(CaptureNames.Entry.of("IMG_E0007.JPG", TAKEN_MS)),
                List.of("IMG_E0007.JPG"), CaptureNames.BY_DATE).get("IMG_E0007.JPG"));

        // A template that returns each member's own name keeps it: a member's
        // own name is not a collision.
        CaptureNames.Renderer keepName = (e, m, s) -> e.name();
        // A renderer that echoes each member's name must get it back unchanged. A file never
        // collides with itself.
        assertEquals("IMG_E4821.HEIC", CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_4821.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_E4821.HEIC", TAKEN_MS)),
                List.of("IMG_4821.HEIC", "IMG_E4821.HEIC"), keepName).get("IMG_E4821.HEIC"));

        // Classifier: the structural token only; "YIHQ8162.MOV" and a bare
        // "IMG_E" carry no E (trailing digits required).
        assertEquals("_E", CaptureNames.variantSuffix("IMG_E4821.MOV"));
        assertEquals("_O", CaptureNames.variantSuffix("IMG_O4821.AAE"));
        assertEquals("", CaptureNames.variantSuffix("IMG_4821.HEIC"));
        // Only a single E or O after IMG_ followed by digits counts. Other letter-digit names give
        // no suffix.
        assertEquals("", CaptureNames.variantSuffix("YIHQ8162.MOV"),
                "shared media names are not variants");
        assertEquals("", CaptureNames.variantSuffix("IMG_E.HEIC"),
                "a letter with no number is not a variant");
    }

    // ---- video dates -------------------------------------------------------

    @Test
    void keepsTheShotsOwnWallTimeAndRejectsJunkVideoDates() {
        // An Apple creation date keeps the shot's own wall time, whatever the
        // host zone.
        assertEquals(LocalDateTime.of(2026, 7, 1, 14, 26),
                CaptureDates.videoWallTime("2026-07-01T14:26:00+0300", new java.util.Date(0)));

        // Without one, the creation date reads as wall time in the system zone.
        long shotUtc = LocalDateTime.of(2026, 7, 1, 11, 26)
                .atZone(java.time.ZoneId.of("UTC")).toInstant().toEpochMilli();
        // The expected value is computed in the system zone, so the test holds on any host zone.
        assertEquals(java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(shotUtc), java.time.ZoneId.systemDefault()),
                CaptureDates.videoWallTime(null, new java.util.Date(shotUtc)));

        // Epoch zero is junk.
        assertNull(CaptureDates.videoWallTime(null, new java.util.Date(0)));
        // So is the 1970 placeholder.
        assertNull(CaptureDates.videoWallTime("1970-01-01T00:00:00Z", null));
        // And a zeroed Apple date with the 1904 epoch as creation date.
        assertNull(CaptureDates.videoWallTime("0000-00-00T00:00:00Z",
                new java.util.Date(-2_082_844_800_000L)));
        // A creation date in the future is junk too.
        assertNull(CaptureDates.videoWallTime(null,
                new java.util.Date(java.time.LocalDateTime.now().plusYears(5)
                        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())));
        // A junk Apple date falls back to the creation date.
        long apple = java.time.LocalDateTime.of(2026, 7, 1, 11, 26)
                .atZone(java.time.ZoneId.of("UTC")).toInstant().toEpochMilli();
        assertEquals(java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(apple), java.time.ZoneId.systemDefault()),
                CaptureDates.videoWallTime("1904-01-01T00:00:00Z", new java.util.Date(apple)));
        // EXIF's never-set shape is 0000:00:00 00:00:00.
        assertNull(CaptureDates.parse("0000:00:00 00:00:00"));
    }

    @Test
    void burstOrdersBySubSecondBeforeName() {
        // Burst frames in one second, names not in capture order: the
        // fraction wins over the name.
        LocalDateTime a = CaptureDates.parse("2026:10:22 14:30:15", "40");
        LocalDateTime b = CaptureDates.parse("2026:10:22 14:30:15", "123");
        LocalDateTime c = CaptureDates.parse("2026:10:22 14:30:15", "7");
        assertEquals(400_000_000, a.getNano());
        assertEquals(123_000_000, b.getNano());
        assertEquals(700_000_000, c.getNano());
        // A non-numeric or empty fraction falls back to whole seconds instead of failing the
        // parse.
        assertEquals(0, CaptureDates.parse("2026:10:22 14:30:15", "garbage").getNano(),
                "junk sub-second ignored");
        assertEquals(0, CaptureDates.parse("2026:10:22 14:30:15", "").getNano());

        var plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_0007.JPG", ms(a)),
                CaptureNames.Entry.of("IMG_0008.JPG", ms(c)),
                CaptureNames.Entry.of("IMG_0009.JPG", ms(b))),
                List.of("IMG_0007.JPG", "IMG_0008.JPG", "IMG_0009.JPG"),
                CaptureNames.BY_DATE);
        // Capture order here is .123, .4, .7, which is IMG_0009, IMG_0007, IMG_0008. Name order is
        // the reverse of part of that, so the fraction must win.
        assertEquals("20261022_143015.JPG", plan.get("IMG_0009.JPG"), ".123 s is first");
        assertEquals("20261022_143015_01.JPG", plan.get("IMG_0007.JPG"));
        assertEquals("20261022_143015_02.JPG", plan.get("IMG_0008.JPG"), ".7 s is last");
    }

    @Test
    void templateThatNamesMembersDifferentlyFallsBackToPerFileGroups() {
        // A custom template can name pair members differently. Group members
        // then don't agree on their own names, so the pass degrades per-file
        // instead of stamping mismatched base names.
        CaptureNames.Renderer ext = (e, m, s) ->
                CaptureNames.stamp(m) + "_" + e.ext().toLowerCase() + "." + e.ext();
        // The renderer gives the HEIC and MOV different base names. Because the members disagree,
        // each is planned on its own and neither is forced to the other's stem.
        var plan = CaptureNames.plan(List.of(
                CaptureNames.Entry.of("IMG_1.HEIC", TAKEN_MS),
                CaptureNames.Entry.of("IMG_1.MOV", TAKEN_MS)),
                List.of("IMG_1.HEIC", "IMG_1.MOV"), ext);
        assertEquals("20261022_143015_heic.HEIC", plan.get("IMG_1.HEIC"));
        assertEquals("20261022_143015_mov.MOV", plan.get("IMG_1.MOV"));
    }
}
