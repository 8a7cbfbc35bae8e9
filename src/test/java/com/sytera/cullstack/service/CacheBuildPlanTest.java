package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildPlan.Default;
import com.sytera.cullstack.service.CacheBuildPlan.Level;
import com.sytera.cullstack.service.CacheBuildPlan.Totals;
import com.sytera.cullstack.service.CacheBuildPlan.Verdict;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Tests for {@link CacheBuildPlan}. */
class CacheBuildPlanTest {

    /**
     * Binary units: 8 * MB is 8,388,608 bytes, which is why expected figures below are written out
     * in full.
     */
    private static final long MB = 1024L * 1024;
    private static final long GB = 1024L * MB;

    /**
     * Every remote file is an SFTP file under /shoot with a fixed timestamp, so only the name
     * (which sets the kind) and the size vary.
     */
    private static FileItem remote(String name, long size) {
        return FileItem.ofSFTP(name, "/shoot/" + name, false, size, 1_700_000_000_000L,
                "p1");
    }

    // ── estimates ────────────────────────────────────────────

    @Test
    void rawCostsOnlyTheThumbnailAtThumbnailsLevel() {
        // At THUMBNAILS only the thumbnail is charged, ranged or not.
        assertEquals(60_000L, CacheBuildPlan.estimate(
                remote("a.dng", 116_391_936L), Level.THUMBNAILS, false));
        assertEquals(60_000L, CacheBuildPlan.estimate(
                remote("a.dng", 116_391_936L), Level.THUMBNAILS, true));
    }

    /**
     * Each expected figure is the preview plus the 60,000-byte thumbnail: 12 MB cap 12,582,912 +
     * 60,000; 1 MB floor 1,048,576 + 60,000; 15 % of 40 MB is 6 MB, 6,291,456 + 60,000.
     */
    @Test
    void rawPreviewIsFifteenPercentClampedToOneToTwelveMegabytes() {
        // 15 % of a 200 MB raw is 30 MB — over the cap.
        assertEquals(12_642_912L, CacheBuildPlan.estimate(
                remote("big.arw", 200 * MB), Level.PREVIEWS, false));
        // Tiny raw: the 1 MB floor, not the proportion.
        assertEquals(1_108_576L, CacheBuildPlan.estimate(
                remote("small.orf", 4 * MB), Level.PREVIEWS, false));
        // Typical size lands inside the band.
        assertEquals(6_351_456L, CacheBuildPlan.estimate(
                remote("mid.nef", 40 * MB), Level.PREVIEWS, false));
    }

    /**
     * 40 MB (41,943,040) plus the 60,000 thumbnail: the whole raw is charged instead of its
     * preview.
     */
    @Test
    void aServerThatIgnoresRangesMakesARawPreviewCostTheWholeFile() {
        assertEquals(42_003_040L, CacheBuildPlan.estimate(
                remote("mid.nef", 40 * MB), Level.PREVIEWS, true));
    }

    @Test
    void jpegAndHeicAreTheirOwnPreviews() {
        // At THUMBNAILS the charge is the thumbnail.
        assertEquals(60_000L, CacheBuildPlan.estimate(
                remote("a.jpg", 8 * MB), Level.THUMBNAILS, false));
        // One download, two cache files: preview + thumbnail.
        assertEquals(8_388_608L + 60_000L, CacheBuildPlan.estimate(
                remote("a.jpg", 8 * MB), Level.PREVIEWS, false));
        assertEquals(3_145_728L + 60_000L, CacheBuildPlan.estimate(
                remote("a.heic", 3 * MB), Level.PREVIEWS, false));
        // At ORIGINALS a JPEG costs the same as at PREVIEWS, because the whole file is already its
        // preview.
        assertEquals(8_388_608L + 60_000L, CacheBuildPlan.estimate(
                remote("a.jpg", 8 * MB), Level.ORIGINALS, false));
    }

    @Test
    void videosAreNeverFetchedWholeBelowOriginals() {
        // 4 * GB is long arithmetic; an int product would overflow here.
        FileItem video = remote("clip.mp4", 4 * GB);
        assertEquals(60_000L, CacheBuildPlan.estimate(video, Level.THUMBNAILS, false));
        assertEquals(60_000L, CacheBuildPlan.estimate(video, Level.PREVIEWS, false));
        // ORIGINALS is the only level that downloads the file whole.
        assertEquals(4 * GB + 60_000L, CacheBuildPlan.estimate(video, Level.ORIGINALS, false));
    }

    @Test
    void originalsAddTheWholeFileForEverything() {
        // 116,391,936 + 60,000: the whole raw and its thumbnail, with no separate preview charge.
        assertEquals(116_451_936L, CacheBuildPlan.estimate(
                remote("a.dng", 116_391_936L), Level.ORIGINALS, false));
    }

    /**
     * The folder is checked at ORIGINALS, the costliest level, so a zero there means zero at every
     * level.
     */
    @Test
    void localFilesCostOnlyTheThumbnailAndFoldersNothing() {
        // A folder costs nothing; a local file costs only its thumbnail.
        assertEquals(0L, CacheBuildPlan.estimate(
                FileItem.ofLocal(new File(System.getProperty("java.io.tmpdir"))),
                Level.ORIGINALS, false), "a folder");
        assertEquals(60_000L, CacheBuildPlan.estimate(
                FileItem.ofLocal(new File(System.getProperty("java.io.tmpdir"), "x.jpg")),
                Level.THUMBNAILS, false));
    }

    // ── totals ───────────────────────────────────────────────

    @Test
    void totalsKeepOneFigurePerLevel() {
        Totals totals = new Totals();
        totals.add(remote("a.dng", 40 * MB), false);
        totals.add(remote("b.jpg", 8 * MB), false);
        assertEquals(2, totals.files());
        assertEquals(2 * 60_000L, totals.bytes(Level.THUMBNAILS));
        // a.dng contributes its clamped preview (6 MB + 60,000); b.jpg contributes its whole 8 MB
        // plus thumbnail.
        assertEquals(6_351_456L + (8 * MB + 60_000L), totals.bytes(Level.PREVIEWS));
        assertEquals((40 * MB + 60_000L) + (8 * MB + 60_000L), totals.bytes(Level.ORIGINALS));

        // A snapshot is detached from later additions.
        Totals snapshot = totals.snapshot();
        // Added after the snapshot; the live totals would now report 3 files.
        totals.add(remote("c.jpg", 1 * MB), false);
        assertEquals(2, snapshot.files(), "a snapshot must not move");
    }

    // ── guard ────────────────────────────────────────────────

    @Test
    void guardRefusesADiskThatWouldDropBelowTheReserve() {
        // After writing 10 GB the free space left is what decides: 2 GB + 1 passes, 2 GB - 1
        // fails. A free-space reading of 0 counts as unknown.
        long disk = 10 * GB;
        // One byte above the reserve: allowed.
        assertEquals(Verdict.OK, CacheBuildPlan.guard(disk, disk + 2 * GB + 1, 0, 0).verdict());
        // One byte short.
        assertEquals(Verdict.NO_DISK, CacheBuildPlan.guard(disk, disk + 2 * GB - 1, 0, 0).verdict());
        // Unknowable free space is not held against it.
        assertEquals(Verdict.OK, CacheBuildPlan.guard(disk, 0, 0, 0).verdict(),
                "unknown free space is not held against it");
    }

    /**
     * 3 GB used + 10 GB build is 13 GB: one GB over a 12 GB cap, exactly at a 13 GB cap (allowed).
     * The room under 12 GB is 12 - 3 = 9 GB.
     */
    @Test
    void guardRefusesABuildThatWouldPassTheCapAndZeroMeansUnlimited() {
        long disk = 10 * GB;
        long reserve = 3 * GB;
        assertEquals(Verdict.OVER_CAP, CacheBuildPlan.guard(
                disk, 100 * GB, 12 * GB, reserve).verdict());
        assertEquals(Verdict.OK, CacheBuildPlan.guard(
                disk, 100 * GB, 13 * GB, reserve).verdict());
        // 0 = unlimited: only the disk rule can stop it.
        assertEquals(Verdict.OK, CacheBuildPlan.guard(disk, 100 * GB, 0, reserve).verdict(),
                "cap 0 = unlimited");
        assertEquals(9 * GB, CacheBuildPlan.guard(
                disk, 100 * GB, 12 * GB, reserve).capRoom());
    }

    /**
     * Of a 50 GB build, 48 GB is kept offline, so 2 GB is charged: 3 + 2 = 5 fits a 10 GB cap, but
     * not a 4 GB cap. All 50 GB still needs disk, so 40 GB free fails.
     */
    @Test
    void keptOfflineBytesNeedDiskButNoCapRoom() {
        long disk = 50 * GB;
        long kept = 48 * GB;      // kept offline: on disk, but not in the gallery cache
        long used = 3 * GB;
        // 48 GB kept + a 2 GB thumbnail against a 10 GB cap with 3 GB used:
        assertEquals(Verdict.OK, CacheBuildPlan.guard(
                disk, kept, 100 * GB, 10 * GB, used).verdict(),
                "48 GB kept: only 2 GB is charged to a 10 GB cap with 3 GB used");
        // ...and the SAME build without the pin is over the cap:
        assertEquals(Verdict.OVER_CAP, CacheBuildPlan.guard(
                disk, 0, 100 * GB, 10 * GB, used).verdict(),
                "the same build without the pin does not fit");
        // But the thumbnails themselves still count against the cap:
        assertEquals(Verdict.OVER_CAP, CacheBuildPlan.guard(
                disk, kept, 100 * GB, 4 * GB, used).verdict(), "the thumbnails still count");
        // Kept bytes are still bytes WRITTEN to the disk:
        assertEquals(Verdict.NO_DISK, CacheBuildPlan.guard(
                disk, kept, 40 * GB, 0, used).verdict(), "kept bytes are still bytes on the disk");
        // The four-argument form is the common case: kept = 0.
        assertEquals(CacheBuildPlan.guard(disk, 100 * GB, 10 * GB, used),
                CacheBuildPlan.guard(disk, 0, 100 * GB, 10 * GB, used),
                "the four-arg form is kept = 0");
    }

    /**
     * ORIGINALS is 40 MB + 400 MB + three 60,000 thumbnails (the local one included); subtracting
     * the 440 MB kept leaves 180,000, the THUMBNAILS figure.
     */
    @Test
    void totalsSeparateTheOriginalsThatAPinKeeps() {
        Totals totals = new Totals();
        totals.add(remote("a.dng", 40 * MB), false);
        totals.add(remote("clip.mp4", 400 * MB), false);
        totals.add(FileItem.ofLocal(
                new File(System.getProperty("java.io.tmpdir"), "x.jpg")), false);

        // Only NETWORK files are kept; what is already on this disk is not.
        assertEquals(40 * MB + 400 * MB,
                totals.keptOfflineBytes(Level.ORIGINALS),
                "every network file's size, nothing local");
        // Below ORIGINALS nothing original is ever kept.
        assertEquals(0, totals.keptOfflineBytes(Level.PREVIEWS),
                "nothing is kept below originals");
        assertEquals(0, totals.keptOfflineBytes(Level.THUMBNAILS));
        // What lands inside the limit is the rest.
        assertEquals(totals.bytes(Level.ORIGINALS)
                        - totals.keptOfflineBytes(Level.ORIGINALS),
                totals.bytes(Level.THUMBNAILS),
                "what is left inside the limit is the thumbnails");
    }

    /**
     * Writing 10 GB onto 5 GB free fails the disk rule, and a 1 GB cap fails too; only NO_DISK is
     * reported.
     */
    @Test
    void theDiskOutranksTheCap() {
        // Both rules fail: the disk wins.
        assertEquals(Verdict.NO_DISK,
                CacheBuildPlan.guard(10 * GB, 5 * GB, 1 * GB, 0).verdict());
    }

    // ── suggested cap and default ────────────────────────────

    @Test
    void suggestedCapLeavesAFifthToSpareInWholeGigabytes() {
        // 7 GB + 3 GB is 10 GB; a fifth more is 12 GB. One extra byte makes it 12 GB and a
        // fraction, which rounds up to 13.
        assertEquals(12, CacheBuildPlan.suggestedCapGB(7 * GB, 3 * GB));
        // One byte more rounds up to the next whole gigabyte.
        assertEquals(13, CacheBuildPlan.suggestedCapGB(7 * GB + 1, 3 * GB));
        // Never below 1 GB.
        assertEquals(1, CacheBuildPlan.suggestedCapGB(0, 0));
    }

    @Test
    void defaultIsPreviewsWhenTheyFit() {
        Default def = CacheBuildPlan.defaultLevel(
                5 * GB,
                1 * GB,
                100 * GB,
                10 * GB,
                2 * GB);
        assertEquals(Level.PREVIEWS, def.level());
        assertEquals(false, def.downgraded());
    }

    /**
     * This test and the next differ only in the second figure, 6 GB against 60 GB. With 1 GB used
     * and a 10 GB cap, 6 GB fits and 60 GB does not.
     */
    @Test
    void defaultDropsToThumbnailsWhenOnlyThoseFit() {
        Default def = CacheBuildPlan.defaultLevel(
                420 * GB, 6 * GB, 2000 * GB, 10 * GB, 1 * GB);
        assertEquals(Level.THUMBNAILS, def.level());
        assertEquals(true, def.downgraded());
    }

    @Test
    void defaultStaysOnPreviewsWhenNothingFitsSoTheWarningExplains() {
        Default def = CacheBuildPlan.defaultLevel(
                420 * GB, 60 * GB, 2000 * GB, 10 * GB, 1 * GB);
        assertEquals(Level.PREVIEWS, def.level());
        assertEquals(false, def.downgraded());
    }
}
