package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelinkTest {

    /**
     * One database for the whole class: the JVM home is pointed here before the store is opened, and the
     * directory is left in place after the run.
     */
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path home;
    @TempDir
    Path dir;

    /**
     * There is one store for the whole class, so ratings and fingerprints from earlier tests stay
     * in it. Each test therefore uses its own folders and its own seeds.
     */
    private static RatingsStore store;

    /** A Lightroom sidecar: a rating plus develop settings. */
    private static final String LIGHTROOM = """
            <?xml version="1.0" encoding="UTF-8"?>
            <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
             <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
              <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                xmp:Rating="2" crs:Exposure2012="+1.35"/>
             </rdf:RDF>
            </x:xmpmeta>
            """;

    @BeforeAll
    static void isolate() {
        // This must run before anything opens the store, since where the database goes is decided
        // from user.home at that point.
        System.setProperty("user.home", home.toString());
        // Another test class may have opened the store first in this JVM - then the home set above
        // is not the one in use, so this class's tests are skipped.
        Assumptions.assumeTrue(Database.DIR.toPath().startsWith(home),
                "store already opened elsewhere in this JVM");
        store = RatingsStore.get();
        // These copy, sidecar and embedded-write switches are pinned off so a setting left over
        // from an earlier run can't change what these tests see. Tests that need one turn it on
        // and set it back in a finally.
        CopySync.forced = false;
        XmpSidecarService.forcedWrite = false;
        EmbeddedXmpWriter.forced = false;
        XmpSidecarService.forcedAllowed = true; // the paid-tier seam, as ClearMarksTest sets it
    }

    @AfterEach
    void settle() throws Exception {
        drainWorker(); // let pending background work finish before the next test starts
    }

    @AfterAll
    static void unpin() {
        // Setting the switches back to null releases the pin, so later test classes in the same
        // JVM don't inherit this class's values.
        CopySync.forced = null;
        XmpSidecarService.forcedWrite = null;
        EmbeddedXmpWriter.forced = null;
        XmpSidecarService.forcedAllowed = null;
    }

    private File photo(String relative, long seed) throws Exception {
        Path p = dir.resolve(relative);
        Files.createDirectories(p.getParent());
        // Every photo made here has the same 200,000-byte size, so only content, never size, tells
        // two of them apart.
        byte[] bytes = new byte[200_000];
        // The same seed gives the same bytes and so the same fingerprint. A seed reused across
        // tests would match a rated file left in the shared store by another test, so seeds stay
        // unique unless a match is wanted, as at 368.
        new Random(seed).nextBytes(bytes); // different content per seed
        return Files.write(p, bytes).toFile();
    }

    /** A photo that's rated with {@code stars} and fingerprinted, like one from a previous session. */
    private File rated(String relative, long seed, int stars) throws Exception {
        File f = photo(relative, seed);
        store.setStars(f, stars);
        Fingerprints.ensure(f);
        return f;
    }

    private File moveOutside(File f, String relative) throws Exception {
        Path target = dir.resolve(relative);
        Files.createDirectories(target.getParent());
        // Files.move without REPLACE_EXISTING fails if the target exists, so a test can't silently
        // overwrite another file.
        return Files.move(f.toPath(), target).toFile();
    }

    // --- content proof: moves are applied silently, copies never ---

    @Test
    void aPhotoMovedOutsideIsFoundByContentAndMovedSilently() throws Exception {
        File original = rated("usb/Wedding/IMG_0001.JPG", 1, 4);
        File moved = moveOutside(original, "disk/2024/Wedding-017.jpg"); // also renamed: fingerprints don't care

        // The moved file is asked about by its new folder only. The original path no longer
        // exists, which is what makes this a move rather than a copy.
        Relink.Proposal p = Relink.propose(moved.getParentFile());
        assertNotNull(p);
        assertEquals(1, p.silent().size());
        assertTrue(p.ask().isEmpty());

        Relink.apply(p.silent());
        assertEquals(4, store.getStars(moved));
        // A move takes the data off the old key; zero stars means the old path has no data left.
        assertEquals(0, store.getStars(original));
    }

    @Test
    void aCopyIsOfferedNotApplied() throws Exception {
        File original = rated("a/IMG_0100.JPG", 2, 5);
        Path copyPath = dir.resolve("b/IMG_0100.JPG"); // same name, other folder: a backup, not a move
        Files.createDirectories(copyPath.getParent());
        Files.copy(original.toPath(), copyPath);

        Relink.Proposal p = Relink.propose(copyPath.getParent().toFile());
        assertNotNull(p);
        assertTrue(p.silent().isEmpty());
        assertEquals(1, p.ask().size());
        assertFalse(p.ask().get(0).move());

        Relink.apply(p.ask());
        assertEquals(5, store.getStars(copyPath.toFile()));
        // A copy applied from the ask list copies the data. The original keeps its rating.
        assertEquals(5, store.getStars(original), "a copy leaves the original its own");
    }

    @Test
    void aCameraCounterResetFindsNothing() throws Exception {
        // Seeds 11–14 for cardA and 21–24 for cardB give the same names and the same 200,000-byte
        // size but different content.
        for (int i = 1; i <= 4; i++)
            rated("cardA/IMG_000" + i + ".JPG", 10 + i, 3); // IMG_0001..0004 and they were rated...
        for (int i = 1; i <= 4; i++)
            photo("cardB/IMG_000" + i + ".JPG", 20 + i); // ...then ANOTHER shoot wrote photos with the same names
        // The names and sizes match; the fingerprints don't, so nothing may be proposed.
        assertNull(Relink.propose(dir.resolve("cardB").toFile()));
    }

    // --- name is a question, never an answer ---

    @Test
    void ratingsFromBeforeFingerprintsAreOfferedByName() throws Exception {
        // Seeded ratings carry no fingerprint, like ratings made before fingerprints existed.
        for (int i = 1; i <= 4; i++)
            store.seedFromExternal(dir.resolve("old/DSC_000" + i + ".JPG").toString(), 2, null, null);
        for (int i = 1; i <= 4; i++)
            photo("new/DSC_000" + i + ".JPG", 30 + i);

        Relink.Proposal p = Relink.propose(dir.resolve("new").toFile());
        assertNotNull(p);
        assertTrue(p.silent().isEmpty(), "a name match is never applied without asking");
        assertEquals(4, p.ask().size());
        // fromDir names the single earlier folder the name matches point to.
        assertEquals(dir.resolve("old").toString(), p.fromDir());
    }

    @Test
    void twoFoldersMatchingByNameIsAmbiguous() throws Exception {
        for (String old : new String[] {"x", "y"})
            for (int i = 1; i <= 3; i++)
                store.seedFromExternal(dir.resolve(old + "/P_00" + i + ".JPG").toString(), 1, null, null);
        for (int i = 1; i <= 3; i++)
            photo("z/P_00" + i + ".JPG", 40 + i);
        // Two previous folders carry an equal claim to these files - neither may be guessed between.
        assertNull(Relink.propose(dir.resolve("z").toFile()));
    }

    @Test
    void aFolderWithItsOwnDataIsNotMatchedByName() throws Exception {
        // One photo already has data of its own, so the folder isn't offered by name.
        for (int i = 1; i <= 3; i++)
            store.seedFromExternal(dir.resolve("p/Q_00" + i + ".JPG").toString(), 1, null, null);
        File f = photo("q/Q_001.JPG", 50);
        photo("q/Q_002.JPG", 51);
        photo("q/Q_003.JPG", 52);
        // A single file with data of its own is enough to keep the whole folder from being offered
        // by name.
        store.setStars(f, 5); // q/Q_001 answers for itself
        assertNull(Relink.propose(dir.resolve("q").toFile()));
    }

    // --- declined offers and later edits ---

    @Test
    void declinedOffersAreNotRepeatedThisRun() throws Exception {
        File original = rated("c/IMG_0200.JPG", 60, 2);
        Path copyPath = dir.resolve("d/IMG_0200.JPG");
        Files.createDirectories(copyPath.getParent());
        Files.copy(original.toPath(), copyPath);

        assertNotNull(Relink.propose(copyPath.getParent().toFile()));
        // After a decline, the same folder gives no proposal for the rest of this run.
        Relink.decline(copyPath.getParent().toFile());
        assertNull(Relink.propose(copyPath.getParent().toFile()));
    }

    @Test
    void restoreNeverOverwritesWhatTheFileGotSinceTheOffer() throws Exception {
        File original = rated("e/IMG_0300.JPG", 70, 2);
        Path copy = dir.resolve("f/IMG_0300.JPG");
        Files.createDirectories(copy.getParent());
        Files.copy(original.toPath(), copy);

        Relink.Proposal p = Relink.propose(copy.getParent().toFile());
        assertNotNull(p);
        // Between the offer and the click, the user rated the copy themselves - the restore must not
        // overwrite that.
        store.setStars(copy.toFile(), 5);
        Relink.apply(p.ask());
        assertEquals(5, store.getStars(copy.toFile()));
    }

    // --- sidecars ---

    @Test
    void aSidecarAlreadyBesideTheFileIsMergedIntoNotReplaced() throws Exception {
        File original = rated("g/IMG_0400.JPG", 80, 4);
        File moved = moveOutside(original, "h/IMG_0400.JPG");
        // The sidecar takes the photo's stem with an .xmp extension: IMG_0400.JPG pairs with
        // IMG_0400.xmp.
        Path oldSidecar = dir.resolve("h/IMG_0400.xmp");
        Files.writeString(oldSidecar, """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about=""
                    xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                    crs:Exposure2012="+1.35"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """);

        Relink.Proposal p = Relink.propose(moved.getParentFile());
        assertNotNull(p);
        Relink.apply(p.silent());
        assertEquals(4, store.getStars(moved));
        // The rating is merged into the sidecar already there - Lightroom's settings are still in it.
        String merged = Files.readString(oldSidecar);
        assertTrue(merged.contains("Exposure2012"), "Lightroom's edit survives");
        assertTrue(merged.contains("Rating"), "and the rating is merged in");
    }

    // --- network ---

    @Test
    void remoteKeysAreNotOfferedByName() throws Exception {
        // Ratings stored under network keys are never offered by name to a local folder.
        for (int i = 1; i <= 4; i++)
            store.seedFromExternal("sftp:home:/shoot/R_000" + i + ".JPG", 3, null, null);
        for (int i = 1; i <= 4; i++)
            photo("dl/R_000" + i + ".JPG", 90 + i);
        assertNull(Relink.propose(dir.resolve("dl").toFile()));
    }

    private static FileItem named(List<FileItem> items, String name) {
        // orElseThrow fails the test at once if the listing lacks the name.
        return items.stream().filter(f -> name.equals(f.getName())).findFirst().orElseThrow();
    }

    @Test
    void aSidecarCopiedToAServerWithItsPhotoIsRead() throws Exception {
        File local = rated("usb2/DSC_3901.jpg", 100, 3);
        // The fake remote is rooted at dir/zork, so the remote path /tank/2024 is the local folder
        // zork/tank/2024.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(dir.resolve("zork").toFile());
        Files.createDirectories(dir.resolve("zork/tank/2024"));
        Files.copy(local.toPath(), dir.resolve("zork/tank/2024/DSC_3901.jpg")); // the photo...
        // ...its sidecar as Cullstack writes it: beside the EXPORT, not beside the original.
        Files.createDirectories(dir.resolve("usb2/export"));
        File exported = Files.copy(local.toPath(), dir.resolve("usb2/export/DSC_3901.jpg"),
                StandardCopyOption.REPLACE_EXISTING).toFile();
        // The sidecar carries the source's data (3 stars) but is written beside the exported copy,
        // whose content is identical.
        XmpSidecarService.exportFor(exported, FileItem.ofLocal(local));
        Files.copy(XmpSidecarService.sidecarFor(exported).toPath(), dir.resolve("zork/tank/2024/DSC_3901.xmp"));

        var listed = remote.listFiles("/tank/2024"); // one listing, as the browser does it
        // merge returns how many listed files took data from a sidecar: one here.
        assertEquals(1, RemoteSidecars.merge(remote, listed));
        assertEquals(3, store.get(named(listed, "DSC_3901.jpg")).stars());
    }

    @Test
    void aPhotoCopiedToAServerWithoutItsSidecarIsOfferedByContent() throws Exception {
        File local = rated("usb3/DSC_4000.jpg", 101, 4);
        FakeRemoteAdapter remote = new FakeRemoteAdapter(dir.resolve("nas").toFile());
        // Both content-matching remote tests turn this on. The sidecar test above, which needs no
        // content match, leaves it off.
        remote.servesRanges = true;
        Files.createDirectories(dir.resolve("nas/shoot"));
        Files.copy(local.toPath(), dir.resolve("nas/shoot/renamed.jpg")); // a copy under another name

        var listed = remote.listFiles("/shoot");
        // The folder key is "sftp:" plus the profile id plus the remote path, the same shape as
        // the key at 558.
        Relink.Proposal p = Relink.proposeRemote(remote, "sftp:" + remote.getProfileId() + ":/shoot", listed);
        assertNotNull(p);
        assertEquals(1, p.ask().size(), "the original is still here, so it's a copy: offered");
        Relink.apply(p.ask());
        assertEquals(4, store.get(named(listed, "renamed.jpg")).stars());
        // The local original is still present and keeps its 4 stars, which is why this counts as a
        // copy.
        assertEquals(4, store.getStars(local));
    }

    @Test
    void aPhotoMovedToAServerTakesItsDataSilently() throws Exception {
        File local = rated("usb4/DSC_5000.jpg", 102, 2);
        FakeRemoteAdapter remote = new FakeRemoteAdapter(dir.resolve("nas2").toFile());
        remote.servesRanges = true;
        Files.createDirectories(dir.resolve("nas2/shoot"));
        Files.move(local.toPath(), dir.resolve("nas2/shoot/DSC_5000.jpg"));

        var listed = remote.listFiles("/shoot");
        Relink.Proposal p = Relink.proposeRemote(remote, "sftp:" + remote.getProfileId() + ":/shoot", listed);
        assertNotNull(p);
        assertEquals(1, p.silent().size());
        Relink.apply(p.silent());
        assertEquals(2, store.get(named(listed, "DSC_5000.jpg")).stars());
        // On a move the local key's data is taken away, so it reads zero.
        assertEquals(0, store.getStars(local));
    }

    @Test
    void ratingNoLongerLeavesASidecarBehind() throws Exception {
        File photo = rated("quiet/IMG_1.JPG", 200, 5);
        // A rating alone writes nothing beside the photo; sidecars only come from an export.
        assertFalse(XmpSidecarService.sidecarFor(photo).exists());
    }

    @Test
    void exportWritesTheSourcesDataBesideTheExportedPhoto() throws Exception {
        File source = rated("orig/IMG_2.JPG", 201, 4);
        File exported = photo("out/IMG_2.jpg", 202);
        XmpSidecarService.exportFor(exported, FileItem.ofLocal(source));
        String xml = Files.readString(XmpSidecarService.sidecarFor(exported).toPath());
        assertTrue(xml.contains("<xmp:Rating>4</xmp:Rating>"), xml);
        assertTrue(XmpSidecarService.isCullstackOnly(XmpSidecarService.sidecarFor(exported)));
    }

    // --- the safety rule: sidecars belong to Lightroom too ---

    @Test
    void onlySidecarsMadeByCullstackAloneCountAsOurs() throws Exception {
        // Lightroom's file carries rating AND develop settings - deleting it costs real work.
        Path lr = dir.resolve("ns/lr.xmp");
        Files.createDirectories(lr.getParent());
        Files.writeString(lr, """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                    xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                    xmp:Rating="2" crs:Exposure2012="+1.35"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """);
        assertFalse(XmpSidecarService.isCullstackOnly(lr.toFile()), "Lightroom's");

        // Ours, but developed: the tool name alone isn't enough.
        Path mixed = dir.resolve("ns/mixed.xmp");
        // Only the tool name is changed to ours; the crs: develop setting stays in, and that alone
        // must make it not ours.
        Files.writeString(mixed, LIGHTROOM.replace("Adobe XMP Core", "Cullstack"));
        assertFalse(XmpSidecarService.isCullstackOnly(mixed.toFile()), "ours, but it has crs: in it");

        // Unparseable counts as "not ours": when the content can't be judged, nothing is deleted.
        Path junk = dir.resolve("ns/junk.xmp");
        Files.writeString(junk, "not xml");
        assertFalse(XmpSidecarService.isCullstackOnly(junk.toFile()));
    }

    @Test
    void cleanupImportsFirstAndKeepsOtherAppsSidecars() throws Exception {
        File source = rated("elsewhere/IMG_3.JPG", 203, 3);
        // Seed 203 repeats the source's seed, so this photo is byte-identical to it.
        File photo = photo("clean/IMG_3.JPG", 203); // same image as 'source'
        XmpSidecarService.exportFor(photo, FileItem.ofLocal(source)); // our sidecar
        photo("clean/IMG_4.JPG", 204); // rated nowhere, edited nowhere
        Files.writeString(dir.resolve("clean/IMG_4.xmp"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                    xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                    xmp:Rating="2" crs:Exposure2012="+1.35"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """);
        // Our sidecar for a photo that doesn't exist: there is nothing to import it into, so it's kept.
        Files.copy(XmpSidecarService.sidecarFor(photo).toPath(), dir.resolve("clean/NOPHOTO.xmp"));

        SidecarCleanup.Scan scan = SidecarCleanup.scan(dir.resolve("clean").toFile(), false);
        assertEquals(1, scan.removable().size());
        // The two kept are IMG_4.xmp, which is Lightroom's, and NOPHOTO.xmp, which has no photo to
        // import into.
        assertEquals(2, scan.kept());
        // The scan imports before anything is deleted, so the 3 stars are already in the store
        // when it returns.
        assertEquals(3, store.getStars(photo), "imported before anything is deleted");

        // remove returns how many files it deleted.
        assertEquals(1, SidecarCleanup.remove(scan.removable()));
        assertFalse(XmpSidecarService.sidecarFor(photo).exists());
        assertTrue(Files.exists(dir.resolve("clean/IMG_4.xmp")));
        assertEquals(3, store.getStars(photo));
    }

    @Test
    void aSidecarWithOnlyTagsCountsAsImported() throws Exception {
        // Cullstack's form for a file with tags but no rating: no xmp:Rating anywhere. The import
        // reads its dc:subject, so the file may be removed.
        photo("tagsonly/wed_35.jpg", 300);
        Files.writeString(dir.resolve("tagsonly/wed_35.xmp"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Cullstack">
                  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                    <rdf:Description rdf:about=""
                        xmlns:dc="http://purl.org/dc/elements/1.1/"
                        xmlns:lr="http://ns.adobe.com/lightroom/1.0/">
                      <dc:subject><rdf:Bag><rdf:li>kiss</rdf:li></rdf:Bag></dc:subject>
                      <lr:hierarchicalSubject><rdf:Bag><rdf:li>kiss</rdf:li></rdf:Bag></lr:hierarchicalSubject>
                    </rdf:Description>
                  </rdf:RDF>
                </x:xmpmeta>
                """);

        SidecarCleanup.Scan scan = SidecarCleanup.scan(dir.resolve("tagsonly").toFile(), false);
        assertEquals(1, scan.removable().size(), "its tags were imported, so it may go");
        assertTrue(store.tagsForFile(dir.resolve("tagsonly/wed_35.jpg").toFile()).stream()
                .anyMatch(t -> t.name().equals("kiss")));
    }

    /** Waits until the fingerprint worker and any copy sync it started have nothing pending. */
    private static void drainWorker() throws Exception {
        CountDownLatch b = new CountDownLatch(1);
        // The latch is counted down only after everything queued ahead of it has run.
        Fingerprints.enqueue(b::countDown); // FIFO behind everything pending
        // The 10-second limit makes a stuck worker fail the test instead of hanging the run.
        assertTrue(b.await(10, TimeUnit.SECONDS));
        // The latch only covers the fingerprint queue. Copy pushes run separately, so they are
        // waited for on their own.
        CopySync.awaitIdle(); // and any push the worker spawned - a test reading a copy must not race it
    }

    /** A byte-identical copy at {@code dir/relative}. */
    private File copyOf(File source, String relative) throws Exception {
        Path target = dir.resolve(relative);
        Files.createDirectories(target.getParent());
        return Files.copy(source.toPath(), target).toFile();
    }

    // --- CopySync: byte-identical copies share their data when sync is on ---

    @Test
    void withSyncOnRatingOneCopyRatesTheOthers() throws Exception {
        File a = photo("sync/a/IMG_7000.JPG", 400);
        File b = copyOf(a, "sync/b/IMG_7000.JPG");
        File c = copyOf(a, "sync/c/IMG_7000.JPG");
        store.setStars(a, 2);
        // Sync is still off here, so a and b hold different ratings, 2 and 4. Draining lets work
        // queued by these ratings finish before sync is turned on.
        store.setStars(b, 4); // the copies disagree before sync is on
        drainWorker();

        // c was never rated, so its fingerprint is made here by hand before the synced rating goes
        // out.
        Fingerprints.ensure(c);
        CopySync.forced = true;
        try {
            store.setStars(a, 3);
            drainWorker();
        } finally {
            CopySync.forced = false;
        }
        assertEquals(3, store.getStars(b));
        assertEquals(3, store.getStars(c));
    }

    @Test
    void withSyncOffCopiesStayIndependent() throws Exception {
        File a = photo("nosync/a/IMG_7100.JPG", 401);
        File b = copyOf(a, "nosync/b/IMG_7100.JPG");
        store.setStars(b, 4);
        Fingerprints.ensure(a);

        // This is already the class default; it is set here only to make the test's premise
        // explicit.
        CopySync.forced = false;
        try {
            store.setStars(a, 1);
            drainWorker();
        } finally {
            CopySync.forced = false;
        }
        assertEquals(4, store.getStars(b));
    }

    @Test
    void aFileThatOnlyLooksTheSameIsNotSynced() throws Exception {
        File a = photo("lookalike/a/IMG_7200.JPG", 402);
        byte[] bytes = Files.readAllBytes(a.toPath());
        // Flipping the lowest bit of one middle byte keeps the size at 200,000. Only content can
        // tell the two files apart.
        bytes[bytes.length / 2] ^= 1; // an edited variant with the identical size
        Path c = dir.resolve("lookalike/b/IMG_7200.JPG");
        Files.createDirectories(c.getParent());
        File cFile = Files.write(c, bytes).toFile();
        Fingerprints.ensure(cFile);

        CopySync.forced = true;
        try {
            store.setStars(a, 5);
            drainWorker();
        } finally {
            CopySync.forced = false;
        }
        // Zero stars means no data reached the lookalike.
        assertEquals(0, store.getStars(cFile));
    }

    // --- SidecarExport ---

    @Test
    void sidecarsOnlyWritesBesideALocalOriginal() throws Exception {
        File local = rated("sxo/IMG_8000.JPG", 500, 4);
        SidecarExport.export(FileItem.ofLocal(local), null);
        assertTrue(Files.readString(XmpSidecarService.sidecarFor(local).toPath()).contains("<xmp:Rating>4</xmp:Rating>"));
    }

    @Test
    void sidecarsOnlyUploadsBesideANetworkPhotoAndKeepsLightroomsWork() throws Exception {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(dir.resolve("sxo-nas").toFile());
        Files.createDirectories(dir.resolve("sxo-nas/shoot"));
        Files.write(dir.resolve("sxo-nas/shoot/IMG_8100.jpg"), new byte[1000]);
        // Lightroom's sidecar is already there - with develop settings the rating must not erase.
        Files.writeString(dir.resolve("sxo-nas/shoot/IMG_8100.xmp"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                    xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                    xmp:Rating="2" crs:Exposure2012="+1.35"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """);

        var photo = named(remote.listFiles("/shoot"), "IMG_8100.jpg");
        store.setStars(photo, 5);
        SidecarExport.export(photo, remote);

        String xml = remote.read("/shoot/IMG_8100.xmp");
        assertTrue(xml.contains("Exposure2012"), "Lightroom's settings survive");
        assertTrue(xml.contains("5"), xml);
    }

    // --- MetadataCsv ---

    @Test
    void theSheetCarriesRatingsAndIsOnlyWorthWritingWhenThereAreAny() throws Exception {
        File a = rated("csv/IMG_9000.JPG", 600, 4);
        File b = photo("csv/IMG_9001.JPG", 601); // unrated, untagged: nothing worth a sheet
        MetadataCsv.Row ra = new MetadataCsv.Row("IMG_9000.JPG", a.getPath(),
                FileItem.ofLocal(a), a);
        MetadataCsv.Row rb = new MetadataCsv.Row("IMG_9001.JPG", b.getPath(),
                FileItem.ofLocal(b), b);

        String csv = MetadataCsv.build(List.of(ra, rb));
        String[] lines = csv.split("\n");
        // The header plus one line per row gives 3 lines. The unrated photo still gets its row.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("filename,path,"));
        // The empty field between the path and the 4 stays blank for this photo.
        assertTrue(lines[1].startsWith("IMG_9000.JPG," + a.getPath() + ",,4,"), lines[1]);

        assertTrue(MetadataCsv.anyData(List.of(ra, rb)));
        // A sheet is only worth writing when at least one row has data. With only the unrated row
        // there is none.
        assertFalse(MetadataCsv.anyData(List.of(rb)), "nothing to say: no sheet in the zip");
    }

    // --- a NETWORK original is never taken for gone ---

    @Test
    void aNetworkOriginalIsNeverTakenForGoneAndStripped() throws Exception {
        // A fingerprinted photo on the server that the local scan can't see: its row must stay,
        // only a copy is offered.
        File local = photo("netorig/IMG_A1.JPG", 700);
        String key = "sftp:prof:/shoot/IMG_A1.JPG";
        store.seedFromExternal(key, 4, null, null);
        // The fingerprint is built from the local file's size and edges, so the local photo
        // matches this network key by content.
        store.putFingerprint(key, new Fingerprints.Fingerprint(local.length(), 1, Fingerprints.edges(local)));

        // Only the local folder is proposed for - the server isn't reachable here.
        Relink.Proposal p = Relink.propose(local.getParentFile());
        assertNotNull(p);
        assertTrue(p.silent().isEmpty(), "never a silent move off a network photo");
        Relink.apply(p.ask());

        FileItem reachable =
                FileItem.ofLocal(local);
        assertEquals(4, store.get(reachable).stars());

        // And the row survived under its key, with its metadata.
        FileItem network = FileItem.ofSFTP(
                "IMG_A1.JPG", "/shoot/IMG_A1.JPG", false, local.length(), 1, "prof");
        // The key built from the network item must equal the seeded one, or the next assertion
        // would read a different row.
        assertEquals(key, StableKey.of(network));
        assertEquals(4, store.get(network).stars(), "the network photo keeps its rating");
    }

    // --- clock skew: a sidecar dated in the future ---

    @Test
    void aSidecarFromAClockAheadDoesNotUndoLaterEdits() throws Exception {
        File photo = photo("skew/IMG_S1.JPG", 710);
        Path sidecar = dir.resolve("skew/IMG_S1.xmp");
        Files.writeString(sidecar, """
                <?xml version="1.0" encoding="UTF-8"?>
                <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                 <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                  <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/" xmp:Rating="3"/>
                 </rdf:RDF>
                </x:xmpmeta>
                """);
        // The remote clock is ten minutes ahead: its edit stamps a "future" mtime - later than
        // anything the local clock will say for the next ten minutes.
        sidecar.toFile().setLastModified(System.currentTimeMillis() + 600_000);

        store.mergeExternalEdits(photo.getParentFile());
        assertEquals(3, store.getStars(photo));

        store.setStars(photo, 5); // the app edits right after the scan
        // The sidecar is unchanged since the first merge, so it must not be read again even though
        // its mtime is still later than the edit.
        store.mergeExternalEdits(photo.getParentFile()); // must NOT pull the unchanged 3 back in
        assertEquals(5, store.getStars(photo), "the unchanged sidecar is not read again");
    }

    // --- two quick edits: both survive the sync ---

    @Test
    void syncCopiesOnlyWhatChangedSoAQuickSecondEditSurvives() throws Exception {
        File a = photo("race/c/IMG_R1.JPG", 720);
        File b = copyOf(a, "race/d/IMG_R1.JPG");
        Fingerprints.ensure(a);
        Fingerprints.ensure(b);
        CopySync.forced = true;
        try {
            store.setStars(a, 5); // change 1
            // Two changes land on different copies before any sync runs. Each must carry only its
            // own field, or the later push would undo the earlier one.
            store.setFlag(b, RatingsStore.Flag.REJECT); // change 2, on the other copy
            drainWorker();
        } finally {
            CopySync.forced = false;
        }
        for (File f : new File[] {a, b}) {
            assertEquals(5, store.getStars(f), f.getPath());
            assertEquals(RatingsStore.Flag.REJECT,
                    store.getFlag(f), f.getPath());
        }
    }

    // --- Companions: exported sidecars and sheets follow later edits ---

    private static void writeCsvFor(File photo) throws Exception {
        String csv = MetadataCsv.build(List.of(new MetadataCsv.Row(
                photo.getName(), photo.getPath(),
                FileItem.ofLocal(photo), photo)));
        Files.writeString(new File(photo.getParentFile(),
                Companions.stemOf(photo.getName()) + ".csv").toPath(), csv);
    }

    @Test
    void anExportedSidecarAndSheetFollowALaterRating() throws Exception {
        File photo = rated("fresh/IMG_F1.JPG", 800, 2);
        XmpSidecarService.exportFor(photo, FileItem.ofLocal(photo));
        writeCsvFor(photo);
        store.setStars(photo, 5); // rated again after the export...
        CompanionRefresh.flush(); // ...and the companions are refreshed
        assertTrue(Files.readString(XmpSidecarService.sidecarFor(photo).toPath())
                .contains("<xmp:Rating>5</xmp:Rating>"));
        assertTrue(Files.readString(dir.resolve("fresh/IMG_F1.csv")).contains(",5,"));
    }

    @Test
    void aSheetCarriedOntoItselfIsKept() throws Exception {
        File photo = photo("self/IMG_S1.JPG", 830);
        writeCsvFor(photo);
        // The same folder reached by another path: the names differ, the sheet is one file.
        Path alias = Files.createSymbolicLink(dir.resolve("selfalias"), dir.resolve("self"));
        Companions.carryLocalCsv(photo, alias.resolve("IMG_S1.JPG").toFile(), true);
        assertTrue(Files.exists(dir.resolve("self/IMG_S1.csv")));
    }

    @Test
    void aPhotoWithoutCompanionsGetsNone() throws Exception {
        File photo = rated("none/IMG_N1.JPG", 810, 3); // export never ran
        store.setStars(photo, 4);
        CompanionRefresh.flush();
        assertFalse(XmpSidecarService.sidecarFor(photo).exists());
        assertFalse(Files.exists(dir.resolve("none/IMG_N1.csv")));
    }

    @Test
    void aSyncedCopysOwnSidecarFollowsToo() throws Exception {
        File a = photo("cs/a/IMG_C1.JPG", 820);

        File b = copyOf(a, "cs/b/IMG_C1.JPG");
        Fingerprints.ensure(a);
        Fingerprints.ensure(b);
        // The first export creates the sidecar. The second, after the 1-star rating, leaves it
        // holding 1 before sync starts.
        XmpSidecarService.exportFor(b, FileItem.ofLocal(b));
        store.setStars(b, 1);
        XmpSidecarService.exportFor(b, FileItem.ofLocal(b));
        CopySync.forced = true;
        try {
            store.setStars(a, 4);
            // The sidecar refresh must see the copied rating, so the drain comes before the flush.
            drainWorker(); // the copy is written first...
            CompanionRefresh.flush(); // ...then its sidecar is refreshed
        } finally {
            CopySync.forced = false;
        }
        assertTrue(Files.readString(XmpSidecarService.sidecarFor(b).toPath())
                .contains("<xmp:Rating>4</xmp:Rating>"));
    }

    // --- EmbeddedXmpWriter: the rating inside the JPEG's own XMP ---

    /** A small gradient JPEG in the test scratch dir - predictable content. */
    private File realJpeg(String relative) throws Exception {
        Path p = dir.resolve(relative);
        Files.createDirectories(p.getParent());
        BufferedImage image = new BufferedImage(64, 48,
                BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, (x * 4 << 16) | (y * 5 << 8) | 90);
        ImageIO.write(image, "jpg", p.toFile());
        return p.toFile();
    }

    @Test
    void theRatingGoesInsideTheJpegAndThePixelsDont() throws Exception {
        File jpeg = realJpeg("embed/IMG_E1.jpg");
        byte[] before = Files.readAllBytes(jpeg.toPath());
        // The date is read before any write so the later check can tell the file's date was kept.
        long mtime = jpeg.lastModified();
        store.setStars(jpeg, 4);

        // The untouched bytes are kept as a reference; sameImageData compares the written file
        // against them.
        File reference = dir.resolve("embed/original.jpg").toFile();
        Files.write(reference.toPath(), before);
        assertTrue(EmbeddedXmpWriter.write(jpeg, FileItem.ofLocal(jpeg)));

        assertTrue(Imaging.getXmpXml(jpeg)
                .contains("<xmp:Rating>4</xmp:Rating>"));
        assertTrue(EmbeddedXmpWriter.sameImageData(reference, jpeg), "not re-encoded");
        assertEquals(mtime, jpeg.lastModified(), "its date kept");
        assertFalse(XmpSidecarService.sidecarFor(jpeg).exists(), "no sidecar beside it");
    }

    @Test
    void lightroomsEmbeddedSettingsSurvive() throws Exception {
        File jpeg = realJpeg("embed/IMG_E2.jpg");
        // Lightroom's settings written into the file itself.
        File lrCopy = dir.resolve("embed/lr.jpg").toFile();
        try (FileOutputStream out = new FileOutputStream(lrCopy)) {
            new JpegXmpRewriter().updateXmpXml(jpeg, out, """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core">
                     <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                      <rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/"
                        xmlns:crs="http://ns.adobe.com/camera-raw-settings/1.0/"
                        xmp:Rating="2" crs:Exposure2012="+1.35"/>
                     </rdf:RDF>
                    </x:xmpmeta>
                    """);
        }
        // The rewritten copy replaces the original, so from here on the JPEG carries Lightroom's
        // embedded packet.
        Files.move(lrCopy.toPath(), jpeg.toPath(), StandardCopyOption.REPLACE_EXISTING);

        store.setStars(jpeg, 5);
        EmbeddedXmpWriter.write(jpeg, FileItem.ofLocal(jpeg));

        String xmp = Imaging.getXmpXml(jpeg);
        assertTrue(xmp.contains("Exposure2012"), xmp);
        assertTrue(xmp.contains("5"), xmp);
    }

    @Test
    void aChangeToTheImageDataIsCaught() throws Exception {
        File jpeg = realJpeg("embed/IMG_E3.jpg");
        byte[] before = Files.readAllBytes(jpeg.toPath());
        // The flipped byte sits inside the file, and the size stays the same, so the check must
        // catch a change in content alone.
        before[before.length - 10] ^= 1; // one flipped bit near the end of the image data
        assertFalse(EmbeddedXmpWriter.sameImageData(jpeg,
                Files.write(dir.resolve("embed/IMG_E3b.jpg"), before).toFile()));
    }

    @Test
    void anEmbeddedPacketOpensWithItsMarkerNotAnXmlDeclaration() throws Exception {
        // The XML declaration is dropped and the body is wrapped in xpacket begin and end markers.
        String packet = EmbeddedXmpWriter.asPacket("<?xml version=\"1.0\"?>\n<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>");
        assertTrue(packet.startsWith("<?xpacket begin="), packet);
        assertTrue(packet.endsWith("<?xpacket end=\"w\"?>"), packet);
        assertFalse(packet.contains("<?xml"));
        // Exactly one marker block survives even when the input already is one.
        String wrapped = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?><x:xmpmeta/><?xpacket end=\"w\"?>";
        // Input that is already wrapped, even behind a declaration, comes back with exactly one
        // marker block.
        assertEquals(wrapped, EmbeddedXmpWriter.asPacket("<?xml version=\"1.0\"?>" + wrapped));
    }

    @Test
    void aPhotoWithAnEmptyPacketGetsItsRating() throws Exception {
        // An embedded packet without a Description still ends up with the rating.
        File jpeg = realJpeg("embed/IMG_E5.jpg");
        File withEmpty = dir.resolve("embed/empty.jpg").toFile();
        try (FileOutputStream out = new FileOutputStream(withEmpty)) {
            // The packet has an empty rdf:RDF and no Description, so the rating needs a
            // Description to go into.
            new JpegXmpRewriter().updateXmpXml(jpeg, out,
                    "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"></rdf:RDF>"
                            + "</x:xmpmeta>");
        }
        Files.move(withEmpty.toPath(), jpeg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        store.setStars(jpeg, 2);
        assertTrue(EmbeddedXmpWriter.write(jpeg, FileItem.ofLocal(jpeg)));
        assertTrue(Imaging.getXmpXml(jpeg).contains(">2</xmp:Rating>"));
    }

    @Test
    void withTheSettingOnARatingGoesIntoTheOriginalJpeg() throws Exception {
        File jpeg = realJpeg("orig/IMG_O1.jpg");
        long mtime = jpeg.lastModified();
        EmbeddedXmpWriter.forced = true;
        try {
            store.setStars(jpeg, 4);
            CompanionRefresh.flush();
        } finally {
            EmbeddedXmpWriter.forced = false;
        }
        assertTrue(Imaging.getXmpXml(jpeg).contains(">4</xmp:Rating>"));
        // Writing into the JPEG keeps its modification date.
        assertEquals(mtime, jpeg.lastModified());
        assertFalse(XmpSidecarService.sidecarFor(jpeg).exists());
    }

    @Test
    void withTheSettingOffTheOriginalIsNeverTouched() throws Exception {
        File jpeg = realJpeg("orig/IMG_O2.jpg");
        byte[] before = Files.readAllBytes(jpeg.toPath());
        store.setStars(jpeg, 4);
        CompanionRefresh.flush(); // default off: the original stays byte-for-byte
        assertArrayEquals(before, Files.readAllBytes(jpeg.toPath()));
    }

    // --- EmbeddedXmpWriter with SidecarExport: export writes INTO originals when told to ---

    @Test
    void exportXmpWritesIntoTheJpegWhenOriginalsAreWrittenInto() throws Exception {
        File jpeg = realJpeg("orig/IMG_O3.jpg");
        // 100 zero bytes with a .CR2 name. It is not a JPEG, so the in-file path doesn't apply to
        // it.
        File raw = Files.write(dir.resolve("orig/IMG_O4.CR2"), new byte[100]).toFile();
        store.setStars(jpeg, 3);
        store.setStars(raw, 2);

        EmbeddedXmpWriter.forced = true;
        try {
            SidecarExport.export(FileItem.ofLocal(jpeg), null);
            SidecarExport.export(FileItem.ofLocal(raw), null);
        } finally {
            EmbeddedXmpWriter.forced = false;
        }

        // The JPEG takes it in-file; the RAW still gets its sidecar.
        assertFalse(XmpSidecarService.sidecarFor(jpeg).exists(), "a JPEG: inside it");
        assertTrue(Imaging.getXmpXml(jpeg).contains(">3</xmp:Rating>"));
        assertTrue(XmpSidecarService.sidecarFor(raw).exists(), "a RAW keeps its sidecar");
    }
}
