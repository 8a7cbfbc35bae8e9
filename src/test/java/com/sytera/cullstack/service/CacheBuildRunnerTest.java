package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CacheBuildPlan.Level;
import com.sytera.cullstack.service.CacheBuildRunner.Config;
import com.sytera.cullstack.service.CacheBuildRunner.Steps;
import com.sytera.cullstack.service.CacheBuildRunner.Stop;
import com.sytera.cullstack.service.CacheBuildRunner.Summary;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The build loop against a whole-file adapter ({@link FakeRemoteAdapter}), so every test goes
 * through the same {@link FileResolver#resolve} and {@link FileResolver#resolveForThumbnail}
 * calls the app makes, rather than an imitation of them.
 */
class CacheBuildRunnerTest {

    /** Every item a test makes, cleared afterwards so no cache leaks into the next test. */
    private final List<FileItem> made = new ArrayList<>();

    private static final long GB = 1L << 30;

    /**
     * Resolver state is static, so each item's cached original and small preview are dropped here;
     * otherwise a later test could find a file already cached and skip its download.
     */
    @AfterEach
    void cleanUp() {
        for (FileItem item : made) {
            FileResolver.forgetCached(item);
            FileResolver.discardSmallPreview(item);
        }
        // Clearing the override sends later resolver calls back to the usual adapter lookup
        // instead of a server whose temp dir is gone.
        FileResolver.adapterOverride = null;
    }

    /**
     * Steps that never have a thumbnail already; making one runs {@code onThumb} and reports
     * success.
     */
    private static Steps steps(Consumer<FileItem> onThumb) {
        // No item ever reports a thumbnail already made, so none can be passed over as already
        // done before its thumbnail step runs.
        return new Steps() {
            public boolean haveThumbnail(FileItem item) {
                return false;
            }

            // The future is complete when returned, so onThumb has already run by the time the
            // result is seen; the cancel supplier is ignored.
            public CompletableFuture<Boolean> thumbnail(FileItem item, BooleanSupplier cancel) {
                onThumb.accept(item);
                return CompletableFuture.completedFuture(Boolean.TRUE);
            }
        };
    }

    private static Config config(Level level, long capBytes, long freeSpace, BooleanSupplier cancel, Steps steps) {
        // A null predicate keeps no folder offline; the control half of the cap test shows no kept
        // bytes then.
        return config(level, capBytes, freeSpace, cancel, steps, null);
    }

    private static Config config(Level level, long capBytes, long freeSpace, BooleanSupplier cancel,
                                 Steps steps, Predicate<FileItem> keptOffline) {
        // One worker, so the counts and stop points the tests assert are exact.
        return new Config(level, 1, capBytes, 0L, () -> freeSpace, () -> 0, cancel, steps, null, false, keptOffline, () -> false);
    }

    // =====================================================================================
    // Fixtures
    // =====================================================================================

    /** A FileItem for {@code name} under {@code dir} on the fake server, remembered for cleanup. */
    private FileItem item(FakeRemoteAdapter adapter, String dir, String name, long size) {
        FileItem it = FileItem.ofSFTP(name, dir + "/" + name, false, size,
                1_700_000_000_000L, adapter.getProfileId());
        made.add(it);
        return it;
    }

    private static String folder() {
        // A fresh random folder per call gives every item a path no other test has cached; the cap
        // test's control relies on this for its second batch.
        return "/cb-" + UUID.randomUUID();
    }

    /** Where {@code name} under {@code dir} lives in the server's temp dir. */
    private static File onServer(File serverDir, String dir, String name) {
        // The leading slash of the remote folder is dropped so the file lands under serverDir,
        // e.g. "/cb-x" and "a.jpg" give serverDir/cb-x/a.jpg.
        File f = new File(serverDir, dir.substring(1) + "/" + name);
        // The result of mkdirs is not checked; a folder that already exists is fine.
        f.getParentFile().mkdirs();
        return f;
    }

    /** A DNG-named file carrying a synthetic RAW with an embedded preview, on the fake server. */
    private FileItem syntheticRawOn(FakeRemoteAdapter adapter, File serverDir, String dir) throws Exception {
        File built = RawPreviewExtractorTest.syntheticRaw(
                RawPreviewExtractorTest.realJpeg(),
                RawPreviewExtractorTest.losslessJpeg(), -1);
        File f = onServer(serverDir, dir, "shot.dng");
        Files.copy(built.toPath(), f.toPath());
        // The size comes from the written file, so the item's size matches what the server holds.
        return item(adapter, dir, "shot.dng", f.length());
    }

    // =====================================================================================
    // The levels cost what they claim
    // =====================================================================================

    /** The whole point: a remote RAW's PREVIEWS level reads the preview in place, never the RAW. */
    @Test
    void previewsLevelReadsARawPreviewInPlaceAndDownloadsNothing(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        // The assertions expect the preview to arrive through byte-range reads with no whole-file
        // download, so ranges must be on here.
        adapter.servesRanges = true;
        // Every resolver lookup goes to this fake server until cleanUp clears the override.
        FileResolver.adapterOverride = path -> adapter;
        FileItem it = syntheticRawOn(adapter, serverDir, folder());

        // Cap 0 and 100 GiB (100L << 30) free, so neither cap nor disk can stop the build; the
        // same settings recur below.
        Summary s = new CacheBuildRunner(config(Level.PREVIEWS, 0, 100L << 30,
                () -> false, steps(f -> {}))).run(List.of(it));

        assertEquals(0, adapter.downloads, "a RAW's preview must not cost the RAW");
        assertNull(FileResolver.cachedFileFor(it), "no original in the cache");
        // Bytes are cached although no original is: the preview counts toward the cache, the RAW
        // never does.
        assertTrue(FileResolver.cachedBytesFor(it) > 0, "the display preview is there");
        assertEquals(1, s.done());
        assertEquals(0, s.failed());
        assertEquals(Stop.NONE, s.stop());
        assertTrue(s.bytesAdded() > 0);
    }

    /** ORIGINALS downloads every file, in full. */
    @Test
    void originalsLevelDownloadsEveryFile(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String name = "p" + i + ".jpg";
            // plainJpeg(2000) must come to exactly 2000 bytes, since the item claims that size and
            // 6000 bytes added is asserted.
            Files.write(onServer(serverDir, dir, name).toPath(), RangedThumbCostTest.plainJpeg(2000));
            items.add(item(adapter, dir, name, 2000));
        }

        Summary s = new CacheBuildRunner(config(Level.ORIGINALS, 0, 100L << 30,
                () -> false, steps(f -> {}))).run(items);

        assertEquals(3, adapter.downloads);
        for (FileItem it : items) assertNotNull(FileResolver.cachedFileFor(it));
        // Three files of 2000 bytes: 3 × 2000 = 6000 bytes added.
        assertEquals(6000, s.bytesAdded());
    }

    /** PREVIEWS leaves a clip alone and ORIGINALS gets it whole. */
    @Test
    void videosAreFetchedWholeOnlyForOriginals(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        Files.write(onServer(serverDir, dir, "clip.mp4").toPath(), new byte[5000]);
        FileItem clip = item(adapter, dir, "clip.mp4", 5000);

        // The same clip goes through PREVIEWS first, so the one download can only come from
        // ORIGINALS.
        new CacheBuildRunner(config(Level.PREVIEWS, 0, 100L << 30, () -> false, steps(f -> {}))).run(List.of(clip));
        assertEquals(0, adapter.downloads, "previews never fetch a clip");

        new CacheBuildRunner(config(Level.ORIGINALS, 0, 100L << 30, () -> false, steps(f -> {}))).run(List.of(clip));
        assertEquals(1, adapter.downloads);
    }

    // =====================================================================================
    // The rule that keeps THUMBNAILS inside its name
    // =====================================================================================

    /** The ladder downloaded the original into the cache, the level never wants it there, so the
     *  loop lets it go again - and that is not counted as a failure. */
    @Test
    void thumbnailsLevelDiscardsAnOriginalTheLadderHadToDownload(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        // Large enough that the download lands in the cache.
        int size = 1_500_000;
        Files.write(onServer(serverDir, dir, "big.jpg").toPath(), RangedThumbCostTest.plainJpeg(size));
        FileItem it = item(adapter, dir, "big.jpg", size);

        // The stand-in ladder resolves the item for a thumbnail, which fetches the whole original.
        Consumer<FileItem> ladderMiss = f -> FileResolver.resolveForThumbnail(f, 300);

        Summary s = new CacheBuildRunner(config(Level.THUMBNAILS, 0, 100L << 30,
                () -> false, steps(ladderMiss))).run(List.of(it));

        assertEquals(1, adapter.downloads, "the ladder did download it");
        assertNull(FileResolver.cachedFileFor(it), "and the build let it go again");
        // The discarded original adds nothing, though it was fetched.
        assertEquals(0, s.bytesAdded());
        assertEquals(0, s.failed());
    }

    /** A folder kept offline is exempt from the rule: the original stays, and its bytes are
     *  reported as kept offline. */
    @Test
    void thumbnailsLevelNeverDiscardsUnderAFolderKeptOffline(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        int size = 1_500_000;
        Files.write(onServer(serverDir, dir, "big.jpg").toPath(), RangedThumbCostTest.plainJpeg(size));
        FileItem it = item(adapter, dir, "big.jpg", size);

        // A pin covering the folder.
        Predicate<FileItem> kept = f -> OfflinePins.covers(dir, true, f.getSftpPath());

        Summary s = new CacheBuildRunner(config(Level.THUMBNAILS, 0, 100L << 30,
                () -> false, steps(f -> FileResolver.resolveForThumbnail(f, 300)), kept)).run(List.of(it));

        assertEquals(1, adapter.downloads);
        assertNotNull(FileResolver.cachedFileFor(it), "kept: the pin outranks the thumbnails-only rule");
        // A kept file's bytes count as added, so a build of only kept originals does not
        // report zero added.
        assertEquals(size, s.bytesAdded(), "the bytes landed");
        assertEquals(size, s.keptOfflineBytes(), "and all of them are outside the cache limit");
    }

    /**
     * Kept originals are outside the cache limit, so a tiny cap does not stop a build whose
     * files are all kept offline; without the pin the same cap stops it.
     */
    @Test
    void keptOriginalsDoNotCountTowardTheCap(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        List<FileItem> items = new ArrayList<>();
        // 66 is past 64, the file count at which the cap test below sees its stop, so the cap is
        // checked at least once here.
        for (int i = 0; i < 66; i++) {
            String name = "p" + i + ".jpg";
            Files.write(onServer(serverDir, dir, name).toPath(), RangedThumbCostTest.plainJpeg(2000));
            items.add(item(adapter, dir, name, 2000));
        }

        // A cap the fixture would blow past almost instantly if a kept original counted, and a
        // pin that keeps them all.
        Summary s = new CacheBuildRunner(config(Level.ORIGINALS, 1L, 100L << 30,
                () -> false, steps(f -> {}), f -> true)).run(items);

        assertEquals(Stop.NONE, s.stop());
        assertEquals(items.size(), s.done());
        // All 66 files of 2000 bytes are kept: 66 × 2000 = 132,000 bytes.
        assertEquals(66L * 2000, s.keptOfflineBytes());

        // The control: the same build with no pin, and the cap stops it.
        String otherDir = folder();
        List<FileItem> others = new ArrayList<>();
        for (int i = 0; i < 66; i++) {
            String name = "p" + i + ".jpg";
            Files.write(onServer(serverDir, otherDir, name).toPath(), RangedThumbCostTest.plainJpeg(2000));
            others.add(item(adapter, otherDir, name, 2000));
        }
        Summary capped = new CacheBuildRunner(config(Level.ORIGINALS, 1L, 100L << 30,
                () -> false, steps(f -> {}), null)).run(others);
        assertEquals(Stop.CAP_REACHED, capped.stop());
        assertEquals(0, capped.keptOfflineBytes());
    }

    /** An item that was ALREADY cached when the build reached it is left alone. */
    @Test
    void anOriginalCachedBeforeTheBuildIsKept(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        Files.write(onServer(serverDir, dir, "seen.jpg").toPath(), RangedThumbCostTest.plainJpeg(1_500_000));
        FileItem it = item(adapter, dir, "seen.jpg", 1_500_000);

        assertNotNull(FileResolver.resolve(it), "the user played or exported it earlier");
        assertEquals(1, adapter.downloads);

        // Without the already-cached rule, this THUMBNAILS run would drop the original, as the
        // discard test above shows.
        new CacheBuildRunner(config(Level.THUMBNAILS, 0, 100L << 30,
                () -> false, steps(f -> FileResolver.resolveForThumbnail(f, 300)))).run(List.of(it));

        assertEquals(1, adapter.downloads, "nothing fetched twice");
        assertNotNull(FileResolver.cachedFileFor(it), "what was there before stays");
    }

    /** THUMBNAILS drops the small RAW preview the ladder read, but keeps one that was already
     *  there before the build. */
    @Test
    void thumbnailsLevelDiscardsTheSmallRawPreviewItReadButNotOneAlreadyThere(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        adapter.servesRanges = true;
        FileResolver.adapterOverride = path -> adapter;
        FileItem it = syntheticRawOn(adapter, serverDir, folder());

        // The ladder resolves the RAW for a thumbnail, which reads only its small preview.
        new CacheBuildRunner(config(Level.THUMBNAILS, 0, 100L << 30,
                () -> false, steps(f -> FileResolver.resolveForThumbnail(f, 300)))).run(List.of(it));

        assertEquals(0, adapter.downloads);
        assertFalse(FileResolver.hasSmallPreview(it),
                "the 0.3-1.5 MB preview goes once the thumbnail is made");
        assertEquals(0, FileResolver.cachedBytesFor(it));

        // A preview read before the build starts is not the build's to drop.
        FileResolver.resolveForThumbnail(it, 300);
        // The second build finds this preview already there when it starts and must leave it.
        assertTrue(FileResolver.hasSmallPreview(it));
        new CacheBuildRunner(config(Level.THUMBNAILS, 0, 100L << 30,
                () -> false, steps(f -> FileResolver.resolveForThumbnail(f, 300)))).run(List.of(it));
        assertTrue(FileResolver.hasSmallPreview(it));
    }

    // =====================================================================================
    // The caps stop the build
    // =====================================================================================

    /** Once the cap is crossed the next file is not touched. */
    @Test
    void reachingTheCapStopsTheBuildAndLeavesLaterFilesUntouched(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        // 130 files leaves 66 beyond the stop point to prove untouched.
        int n = 130, each = 1000;
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String name = String.format("f%03d.jpg", i);
            Files.write(onServer(serverDir, dir, name).toPath(), RangedThumbCostTest.plainJpeg(each));
            items.add(item(adapter, dir, name, each));
        }
        // A cap just under 64 files: the 64th crosses it and the build stops there. The disk
        // has plenty: the CAP is what binds.
        Config cfg = config(Level.ORIGINALS, 64L * each - 1, 100L << 30, () -> false, steps(f -> {}));
        // 63 files make 63,000 bytes, under the 63,999 cap; the 64th makes 64,000 and crosses it.
        Summary s = new CacheBuildRunner(cfg).run(items);

        assertEquals(Stop.CAP_REACHED, s.stop());
        assertEquals(64, adapter.downloads, "stopped at the first check past the cap");
        assertEquals(64, s.done());
        for (int i = 64; i < n; i++) {
            assertNull(FileResolver.cachedFileFor(items.get(i)), "file " + i + " must be untouched");
        }
    }

    /** The disk reserve stops the build even with no cap. */
    @Test
    void aNearlyFullDiskStopsTheBuild(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        int n = 69, each = 500;
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String name = String.format("f%03d.jpg", i);
            Files.write(onServer(serverDir, dir, name).toPath(), RangedThumbCostTest.plainJpeg(each));
            items.add(item(adapter, dir, name, each));
        }
        // Free space stays at Integer.MAX_VALUE, 2,147,483,647 bytes, so the DISK_FULL assertion
        // expects the reserve to exceed that.
        Config cfg = config(Level.ORIGINALS, 0L /* no cap: the reserve must be what binds */,
                Integer.MAX_VALUE, () -> false, steps(f -> {}));
        Summary s = new CacheBuildRunner(cfg).run(items);

        assertEquals(Stop.DISK_FULL, s.stop());
        // Free space never changes, so the stop could have come at the first file, yet 64 finish:
        // the disk check falls after the 64th, as the cap check does.
        assertEquals(64, s.done());
    }

    /** Cancel stops at the next boundary WITHOUT interrupting the worker. */
    @Test
    void cancelStopsWithoutAnInterrupt(@TempDir File serverDir) throws Exception {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(serverDir);
        FileResolver.adapterOverride = path -> adapter;
        String dir = folder();
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            String name = "c" + i + ".jpg";
            Files.write(onServer(serverDir, dir, name).toPath(), RangedThumbCostTest.plainJpeg(300));
            items.add(item(adapter, dir, name, 300));
        }
        AtomicBoolean cancel = new AtomicBoolean();
        // Counts thumbnail steps; only the fifth sets cancel, from inside that file's own step.
        AtomicInteger seen = new AtomicInteger();
        Config cfg = config(Level.ORIGINALS, 0, 100L << 30, cancel::get, steps(f -> {
            if (seen.incrementAndGet() == 5) cancel.set(true); // the 5th file cancels the build
        }));

        Summary s = new CacheBuildRunner(cfg).run(items);
        assertEquals(Stop.CANCELLED, s.stop());
        assertEquals(5, s.done(), "the file in flight finishes; the queue is skipped");
        // Downloads match done: no file after the fifth was fetched.
        assertEquals(5, adapter.downloads);
        assertFalse(Thread.currentThread().isInterrupted());
    }
}
