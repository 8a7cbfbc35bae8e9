/*
 * Exercises OfflineStore against an in-memory SQLite connection, with a FakeRemoteAdapter backed
 * by a temporary server directory as the drive and a second temporary directory as the cache home.
 * Most tests seed the drive with put and mirror a download through cachedPhoto, which writes the
 * copy and calls noteFetched. They then run noteListing, enqueue, markConflict or forgetUnder and
 * check the rows returned by entry, the copies on disk, and the pending and conflict lists. A
 * fresh connection, store and drive are built before every test and the connection is closed
 * after, so no rows carry over between tests. Two tests run a second thread alongside noteListing
 * to check that readers and other writers still make progress.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Offline browsing of remote files ({@link OfflineStore}). The view rebuilt from the caches of
 * {@code offline_files} is held to the SAME {@link FileItem}s the drive produces for: rating
 * keys, thumbnail keys, metadata. And the next listing reconciles the other way: a copy survives
 * only while its baseline says it is the remote file, or while something is waiting on it.
 */
class OfflineStoreTest {

    /**
     * Shared by the store under test and by countRows, which queries offline_files directly; an
     * in-memory SQLite database exists only while this connection is open.
     */
    private Connection c;
    private OfflineStore store;
    private FakeRemoteAdapter drive;

    /**
     * Cache root passed to cachedOriginal, list and noteListing; server backs the fake drive, so a
     * test can also change a remote file in place with java.io.
     */
    @TempDir File home;
    @TempDir File server;

    /**
     * Runs before every test, so each one starts from an empty database and an empty drive.
     */
    @BeforeEach void open() throws Exception {
        // The plain ":memory:" URL gives a private database per connection, so nothing touches
        // disk and the close below discards everything.
        c = DriverManager.getConnection("jdbc:sqlite::memory:");
        store = new OfflineStore(c);
        drive = new FakeRemoteAdapter(server);
    }

    @AfterEach void close() throws Exception { c.close(); }

    /**
     * The fake drive's profile id, used as the profile of every row and path in these tests except
     * where another profile is tested explicitly.
     */
    private String pid() { return drive.getProfileId(); }

    /** Puts a photo on the drive and caches it the way a download does: file + metadata row. */
    private FileItem cachedPhoto(String dir, String name, String content) throws Exception {
        drive.put(dir + "/" + name, content);
        // Takes the item from a real listing so its size, date and path are exactly what a later
        // noteListing will report; orElseThrow fails the test if put did not produce the file.
        FileItem fromDrive = drive.listFiles(dir).stream()
                .filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
        // The cache location is derived from source, profile and remote path; the first test
        // checks that FileResolver finds the copy under the same name.
        File copy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), fromDrive.getSftpPath());
        // The per-profile cache tree does not yet exist in a fresh temp home, so the parent
        // directories are created before writing.
        copy.getParentFile().mkdirs();
        Files.writeString(copy.toPath(), content);
        // Called only after the bytes are on disk, because the store checks the copy against the
        // item: a copy whose length differs from the listed size gets no row (see the
        // truncated-fetch test).
        store.noteFetched(fromDrive, copy);
        return fromDrive;
    }

    /**
     * Checks that rebuilding items from cached rows keeps every key that ratings and thumbnails
     * are looked up by, so offline browsing shows the same stars and previews.
     */
    @Test void offlineListingBuildsTheSameItemsAsTheDrive() throws Exception {
        FileItem a  = cachedPhoto("/shoot", "IMG_0001.jpg", "aaaa");
        // A name with spaces and parentheses makes the cache path differ from the plain remote
        // name, which the resolver check at the end relies on.
        FileItem b  = cachedPhoto("/shoot", "Client Shoot (May).jpg", "bbbbbb");
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        // false asks for photos only; the subfolder test below shows that true also adds folders.
        List<FileItem> offline = store.list(home, FileItem.Source.SFTP, pid(), "/shoot", false);
        assertEquals(2, offline.size());
        for (FileItem onDrive : List.of(a, b)) {
            FileItem rebuilt = offline.stream()
                    .filter(f -> f.getName().equals(onDrive.getName())).findFirst().orElseThrow();
            assertEquals(StableKey.of(onDrive), StableKey.of(rebuilt), "ratings key");
            assertEquals(ImageService.remoteThumbKey(onDrive), ImageService.remoteThumbKey(rebuilt),
                    "thumbnail key");
            assertEquals(onDrive.getSize(), rebuilt.getSize());
            assertEquals(onDrive.getLastModified(), rebuilt.getLastModified());
            assertEquals(onDrive.getSource(), rebuilt.getSource());
            assertEquals(onDrive.getProfileId(), rebuilt.getProfileId());
            assertNull(rebuilt.getLocalFile(),
                    "still a remote item: the resolver finds the copy");
        }
        // Resolves the copy the way readers do, through the originals directory for this source
        // and profile; a length of 6 proves it is b's copy and not a's 4-byte one.
        File found = FileResolver.cachedFile(
                FileResolver.originalsDir(home, FileItem.Source.SFTP, pid()), b.getSftpPath());
        assertEquals("bbbbbb".length(), found.length(), "the copy is found under the mangled cache name");
    }

    @Test void photosWithoutACopyAreLeftOutAndSubfoldersComeFromTheManifest() throws Exception {
        cachedPhoto("/shoot", "a.jpg", "aa");
        cachedPhoto("/shoot/day2", "b.jpg", "bb");
        drive.put("/shoot/not-downloaded.jpg", "zz");          // cached by nobody
        drive.put("/shoot/notes.txt", "text");                 // not a photo at all
        // The listing of /shoot reports day2 as a folder, which is where the offline view later
        // gets the subfolder from.
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        List<FileItem> photos = store.list(home, FileItem.Source.SFTP, pid(), "/shoot", false);
        assertEquals(List.of("a.jpg"), photos.stream().map(FileItem::getName).toList(),
                "no copy, no row; text files are not photos");

        // With folders included they come after the photos: a.jpg first, then day2, so index 1
        // below is the folder.
        List<FileItem> browsable = store.list(home, FileItem.Source.SFTP, pid(), "/shoot", true);
        assertEquals(List.of("a.jpg", "day2"),
                browsable.stream().map(FileItem::getName).toList());
        FileItem folder = browsable.get(1);
        assertTrue(folder.isDirectory());
        // The rebuilt folder carries the full remote path, so opening it lists /shoot/day2 from
        // the stored rows.
        assertEquals("/shoot/day2", folder.getSftpPath());

        // and it drills into the manifest, not into (absent) local directories
        assertEquals(List.of("b.jpg"),
                store.list(home, FileItem.Source.SFTP, pid(), "/shoot/day2", true).stream()
                        .map(FileItem::getName).toList());
    }

    /**
     * Companion files are recorded per photo from the listing, and a second listing drops rows for
     * photos the drive no longer reports.
     */
    @Test void listingRecordsCompanionsAndForgetsWhatTheDriveNoLongerHas() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        cachedPhoto("/shoot", "gone.jpg", "gg");
        // Companions are matched by base name regardless of case: both a.xmp and A.csv belong to
        // a.jpg, and the result holds the extensions in upper case.
        drive.put("/shoot/a.xmp", "<x/>");
        drive.put("/shoot/A.csv", "x");
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
        assertEquals(Set.of("XMP", "CSV"), store.companionsOf(a));

        // the drive no longer has gone.jpg, and nothing is waiting on it
        drive.deleteFile("/shoot/gone.jpg");
        // This listing no longer reports gone.jpg and no outbox row names it, so its row must go.
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
        assertNull(store.entry(FileItem.Source.SFTP, pid(), "/shoot/gone.jpg"));
        // a.jpg is still there
        assertNotNull(store.entry(a));
    }

    /**
     * Reconciliation after remote overwrites: the untouched copy is dropped, while the copy with a
     * queued CONTENT change is kept along with its baseline.
     */
    @Test void aStaleCopyIsRemovedByTheListingUnlessAnEditIsWaitingOnIt() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        FileItem b = cachedPhoto("/shoot", "b.jpg", "bb");
        File aFile = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        File bFile = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), b.getSftpPath());

        // b has an unsent edit. Then both change on the drive.
        Files.writeString(bFile.toPath(), "bbbb-edited");
        // Records the edited length; the baseline stays the 2 bytes that were downloaded, as
        // asserted at the end.
        store.noteEdited(b, bFile.length(), 5L);
        store.enqueue(b, OfflineStore.Kind.CONTENT);
        // Both remote files become 7 bytes, so neither matches its 2-byte baseline any more.
        drive.put("/shoot/a.jpg", "aaa-new");
        drive.put("/shoot/b.jpg", "bbb-new");

        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        // a was overwritten remotely; its copy is wrong and must go
        assertFalse(aFile.exists(), "a's copy is of the old file; the next look must fetch the new one");
        // The row itself survives: the file is still on the drive, only its copy was stale.
        OfflineStore.Entry offlineA = store.entry(a);
        assertNotNull(offlineA);
        assertFalse(offlineA.hasBaseline(), "no copy, no baseline");

        // b has the change pending: no copy is destroyed out from under a sync
        assertTrue(bFile.exists(), "the edit is the only copy of the user's work");
        OfflineStore.Entry offlineB = store.entry(b);
        assertEquals(2L, offlineB.baseSize(), "the baseline is still what the edit was made on");
        assertEquals("bbbb-edited".length(), offlineB.size(), "and the view shows the edit");
    }

    /**
     * The listing says 100 bytes while the copy holds 5, so noteFetched must not record it as that
     * version.
     */
    @Test void aFetchWhoseLengthDoesNotMatchTheListingSetsNoBaseline(@TempDir File dir)
            throws Exception {
        // the listing said the remote file is 100 bytes; the copy that came back is 5
        FileItem item = FileItem.ofSFTP("x.jpg", "/s/x.jpg", false, 100, 7, pid());
        File copy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), "/s/x.jpg");
        copy.getParentFile().mkdirs();
        Files.writeString(copy.toPath(), "short");

        store.noteFetched(item, copy);
        assertNull(store.entry(item), "a truncated copy is not that version of the photo");
        // Without a row there is no baseline, so the copy does not count as an offline copy that
        // can be edited.
        assertFalse(store.hasOfflineCopy(home, item));
    }

    /**
     * Same length on both sides, so only the date can reveal that the drive's file changed.
     */
    @Test void aSameSizeChangeOnTheDriveIsSeenByItsDateAndTheCopyGoes() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aaaa");
        File aFile = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        assertTrue(store.hasOfflineCopy(home, a));

        // the drive's file changes BETWEEN listings: new bytes, same length, later date
        File remote = new File(server, "shoot/a.jpg");
        // Writes the drive's backing file directly, bypassing the adapter, to simulate a change
        // made between listings.
        Files.writeString(remote.toPath(), "bbbb");
        // One minute later than the downloaded date; the return value is asserted because
        // setLastModified reports failure by returning false rather than throwing.
        assertTrue(remote.setLastModified(a.getLastModified() + 60_000));
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        assertFalse(aFile.exists(), "stale: the drive's file has another date");
        OfflineStore.Entry offlineA = store.entry(a);
        assertFalse(offlineA.hasBaseline());
        // The row now carries the drive's new date, so once the file is fetched again the view
        // matches the remote version.
        assertEquals(a.getLastModified() + 60_000, offlineA.mtime(),
                "the view shows the drive's version once fetched");
        assertFalse(store.hasOfflineCopy(home, a), "not editable until downloaded again");
    }

    /**
     * A copy the store did not download itself is shown but never trusted: only noteFetched sets a
     * baseline.
     */
    @Test void aListingNeverSetsABaselineOnlyADownloadDoes() throws Exception {
        drive.put("/shoot/a.jpg", "aaaa");
        // The only file on the drive, so index 0 is a.jpg.
        FileItem a = drive.listFiles("/shoot").get(0);

        // a copy sits there — but the store cannot know it is this file
        File copy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        copy.getParentFile().mkdirs();
        // Four bytes, the same length as the remote file, so a length comparison alone would
        // wrongly accept it.
        Files.writeString(copy.toPath(), "zzzz");                // same length, other content

        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
        OfflineStore.Entry offline = store.entry(a);
        assertNotNull(offline);
        assertFalse(offline.hasBaseline(), "same length is not the same version");
        assertTrue(copy.exists(), "viewable, though: nothing says it is wrong");
        assertFalse(store.hasOfflineCopy(home, a), "but not editable");
        // One row is listed: a copy without a baseline is still browsable.
        assertEquals(1, store.list(home, FileItem.Source.SFTP, pid(), "/shoot", false).size());

        // a download confirms it, and only then
        store.noteFetched(a, copy);
        assertTrue(store.entry(a).hasBaseline());
        assertTrue(store.hasOfflineCopy(home, a));
    }

    /**
     * Covers two outbox rows that are not plain pending edits: a CONFLICT_DELETED content change
     * and a NEW_FILE upload, each facing a different file on the drive.
     */
    @Test void aCopyWithAnyOutboxRowIsNeverDeletedByAListing() throws Exception {
        // (1) an edit whose row is now a conflict, and the original changed on the drive
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        File aFile = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        Files.writeString(aFile.toPath(), "aa-EDITED");
        store.noteEdited(a, aFile.length(), 9L);
        store.enqueue(a, OfflineStore.Kind.CONTENT);
        // The only outbox row at this point is a's CONTENT change, so index 0 is that row.
        store.markConflict(store.pending(FileItem.Source.SFTP, pid()).get(0),
                OfflineStore.State.CONFLICT_DELETED, null);
        // The remote a.jpg now differs in content and length from both the baseline and the edit.
        drive.put("/shoot/a.jpg", "somebody-elses-new-a");

        // (2) a row that will CREATE a new file on the drive
        File photoFile = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), "/shoot/photo.jpg");
        Files.writeString(photoFile.toPath(), "JPEG-FROM-HEIC");
        // Registers a file the drive did not yet have; no row existed for this path before.
        store.noteNewFile(FileItem.Source.SFTP, pid(), "/shoot/photo.jpg", photoFile.length(), 5L);
        store.enqueue(FileItem.Source.SFTP, pid(), "/shoot/photo.jpg", OfflineStore.Kind.NEW_FILE);
        // A different file of another length appears at the same remote path, which would mark the
        // local copy as stale if nothing were waiting on it.
        drive.put("/shoot/photo.jpg", "not ours, and much longer than ours");

        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        // both copies survive: deleting them silently destroys work that is pending on exactly them
        assertEquals("aa-EDITED", Files.readString(aFile.toPath()), "the only copy of that edit");
        assertEquals("JPEG-FROM-HEIC", Files.readString(photoFile.toPath()));
        // and the row keeps the edit's values
        assertEquals("aa-EDITED".length(), store.entry(a).size(), "size and date stay the edit's");
        assertEquals(2L, store.entry(a).baseSize(), "baseline stays what the edit was made on");
    }

    /**
     * Forgetting a pin removes only what no remaining pin covers; b is under /shoot/day2, which
     * the inner pin still holds.
     */
    @Test void forgettingAnOuterPinLeavesWhatAnInnerPinStillCovers() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        FileItem b = cachedPhoto("/shoot/day2", "b.jpg", "bb");
        store.enqueue(a, OfflineStore.Kind.CONTENT);
        store.enqueue(b, OfflineStore.Kind.CONTENT);
        OfflinePins.Pin outer = new OfflinePins.Pin(FileItem.Source.SFTP, pid(), "/shoot", true, 1);
        OfflinePins.Pin inner = new OfflinePins.Pin(FileItem.Source.SFTP, pid(), "/shoot/day2", true, 2);

        // With the inner pin kept, only a's queued change would be lost when the outer pin goes.
        assertEquals(1, store.unsentUnder(outer, List.of(outer, inner)).pending());
        assertEquals(2, store.unsentUnder(outer, List.of(outer)).pending(),
                "alone, it loses both");

        // the outer pin is gone, the inner one stays
        store.forgetUnder(outer, List.of(inner));
        assertNull(store.entry(a));
        assertNotNull(store.entry(b), "the inner pin's row stays with its file");
        assertEquals(List.of("/shoot/day2/b.jpg"),
                store.pending(FileItem.Source.SFTP, pid()).stream()
                        .map(OfflineStore.Change::path).toList());
    }

    /**
     * A conflict whose original was deleted stays unsynced even after it leaves the pending list,
     * and unsentUnder reports it separately from pending rows.
     */
    @Test void anEditWhoseOriginalWasDeletedCountsAsUnsyncedAndIsNamedOnRemoval() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        FileItem b = cachedPhoto("/shoot", "b.jpg", "bb");
        // Nothing is queued yet, so the profile counts as fully synced.
        assertTrue(store.allSynced(FileItem.Source.SFTP, pid()));

        store.enqueue(a, OfflineStore.Kind.CONTENT);
        store.enqueue(b, OfflineStore.Kind.CONTENT);
        assertFalse(store.allSynced(FileItem.Source.SFTP, pid()));

        // Pending rows come back in order of first request, so index 0 is a's change.
        store.markConflict(store.pending(FileItem.Source.SFTP, pid()).get(0),
                OfflineStore.State.CONFLICT_DELETED, null);
        // After a's row became a conflict, index 0 is b's change, so only b is removed.
        store.remove(store.pending(FileItem.Source.SFTP, pid()).get(0));

        // nothing is pending, yet a's edit exists only here — removal must say WHAT it is taking
        assertFalse(store.allSynced(FileItem.Source.SFTP, pid()),
                "an edit that exists only here is not on the drive");
        OfflinePins.Pin pin = new OfflinePins.Pin(FileItem.Source.SFTP, pid(), "/shoot", true, 1);
        OfflineStore.Unsent unsent = store.unsentUnder(pin, List.of(pin));
        assertEquals(0, unsent.pending());
        // a's CONFLICT_DELETED edit counts as one deleted edit; with no pending rows the total is
        // 0 + 1 = 1.
        assertEquals(1, unsent.deletedEdits());
        assertEquals(1, unsent.total());
    }

    @Test void anItemWithoutSizeOrDateNeverTouchesABaseline() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aaaa");
        OfflineStore.Entry baselined = store.entry(a);
        assertTrue(baselined.hasBaseline());

        // an item with no size and no date: noting a copy for it must not move anything
        File copy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        // Size 0 and date 0, meaning neither is known.
        FileItem unmeasured = FileItem.ofSFTP("a.jpg", "/shoot/a.jpg", false, 0, 0, pid());
        store.noteFetched(unmeasured, copy);
        // The whole entry, baseline included, must compare equal to the one taken before the call.
        assertEquals(baselined, store.entry(a), "a good baseline is not overwritten with nothing");

        // a length with no date is not a baseline either
        store.noteFetched(FileItem.ofSFTP("a.jpg", "/shoot/a.jpg", false, 4, 0, pid()), copy);
        assertEquals(baselined, store.entry(a));

        // and noteSynced with an unknown date erases it
        store.noteSynced(FileItem.Source.SFTP, pid(), "/shoot/a.jpg", 4, 0);
        assertFalse(store.entry(a).hasBaseline());
        assertFalse(store.hasOfflineCopy(home, a));
    }

    /**
     * Notes 2000 rows in one call and checks that the connection's autocommit is back to true
     * afterwards.
     */
    @Test void aBigListingIsOneTransactionAndLeavesAutocommitAsItWas() throws Exception {
        // a big folder: 2000 photos in one listing
        List<FileItem> photos = new java.util.ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // Sizes 100 through 2099 and consecutive dates, so every row differs.
            photos.add(FileItem.ofSFTP("p" + i + ".jpg", "/big/p" + i + ".jpg",
                    false, 100 + i, 1_700_000_000_000L + i, pid()));
        }
        // Precondition: the connection starts in autocommit mode, so the later check proves it was
        // restored rather than never changed.
        assertTrue(c.getAutoCommit());
        long start = System.nanoTime();
        store.noteListing(FileItem.Source.SFTP, pid(), "/big", photos, home);
        long ms = (System.nanoTime() - start) / 1_000_000;

        assertTrue(c.getAutoCommit(), "autocommit restored for the stores sharing the connection");
        assertNotNull(store.entry(FileItem.Source.SFTP, pid(), "/big/p1999.jpg"));
        // Indices stop at 1999, so p2000 must have no row.
        assertNull(store.entry(FileItem.Source.SFTP, pid(), "/big/p2000.jpg"));
        // a generous bound, so the check is not flaky
        assertTrue(ms < 5_000, "2000 rows took " + ms + " ms");
    }

    /**
     * A file removed from the drive loses its row and copy unless an outbox row names it.
     */
    @Test void aFileGoneFromTheDriveLosesItsCopyUnlessSomethingIsWaitingOnIt() throws Exception {
        FileItem keep   = cachedPhoto("/shoot", "gone.jpg", "gg");   // will vanish quietly
        FileItem waiting = cachedPhoto("/shoot", "kept.jpg", "kk");  // vanished, but an edit waits
        // An XMP change also counts as waiting on the copy, not just a CONTENT one.
        store.enqueue(waiting, OfflineStore.Kind.XMP);
        File keepCopy    = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), keep.getSftpPath());
        File waitingCopy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), waiting.getSftpPath());
        drive.deleteFile("/shoot/gone.jpg");
        drive.deleteFile("/shoot/kept.jpg");

        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);

        // quiet removal forgets the copy: nothing else would ever remove it from under the pin
        assertFalse(keepCopy.exists(), "nothing else would ever remove it from under the pin");
        // The row goes with the copy: the next listing no longer reports the file.
        assertNull(store.entry(keep));
        assertTrue(waitingCopy.exists(), "a row waits on it; the sync decides");
        assertNotNull(store.entry(waiting));
    }

    /**
     * A listing leaves alone a copy written after the row was seen, since a download in progress
     * may have written it; only that download's noteFetched vouches for it.
     */
    @Test void aCopyWrittenAfterTheRowIsLeftForItsOwnDownloadToRecord() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aaaa");
        OfflineStore.Entry baseline = store.entry(a);
        File copy = OfflineStore.cachedOriginal(home, FileItem.Source.SFTP, pid(), a.getSftpPath());
        // the drive's file changed; a sync writes the copy and has not yet come to noteFetched —
        // the copy is now NEWER than the row
        drive.put("/shoot/a.jpg", "a-new-longer");
        Files.writeString(copy.toPath(), "a-new-longer");
        // Five seconds after the row's seen time, so the copy counts as newer than the row.
        assertTrue(copy.setLastModified(baseline.seen() + 5_000));

        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
        assertTrue(copy.exists(), "newer than the row: not this baseline's business");
        // The drive's length changed from 4 to 12 bytes, so the old baseline is dropped even
        // though the copy stays.
        assertFalse(store.entry(a).hasBaseline(), "and not vouched for either");

        // the download's noteFetched is what sets the baseline
        FileItem fromDrive = drive.listFiles("/shoot").get(0);
        store.noteFetched(fromDrive, copy);
        assertTrue(store.entry(a).hasBaseline());
        assertTrue(store.hasOfflineCopy(home, a));

        // and once it IS vouched for, a later change on the drive is seen and the copy goes
        drive.put("/shoot/a.jpg", "a-changed-again!");
        // Five seconds before seen, so the copy now counts as older than the row and falls under
        // the baseline rule.
        assertTrue(copy.setLastModified(store.entry(a).seen() - 5_000));
        store.noteListing(FileItem.Source.SFTP, pid(), "/shoot", drive.listFiles("/shoot"), home);
        assertFalse(copy.exists());
    }

    /**
     * A reader on the same connection keeps calling pendingCount while noteListing writes; it must
     * complete reads during the write.
     */
    @Test void aListingIsWrittenInChunksAndReadersGetInBetween() throws Exception {
        // The writer must let go between chunks; a reader that runs until the writer stops
        // has seen the chunking.
        int total = 775;
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            items.add(FileItem.ofSFTP("p" + i + ".jpg", "/big/p" + i + ".jpg",
                    false, 100 + i, 1_700_000_000_000L + i, pid()));
        }
        AtomicInteger reads = new AtomicInteger();
        AtomicBoolean stop = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            while (!stop.get()) {
                // Same store and same connection as the writer, so this only runs while the writer
                // is not holding it.
                store.pendingCount(FileItem.Source.SFTP, pid(), "/big", true);
                reads.incrementAndGet();
            }
        });
        reader.start();
        store.noteListing(FileItem.Source.SFTP, pid(), "/big", items, home);
        stop.set(true);
        // Bounded wait so a stuck reader fails the test instead of hanging it.
        reader.join(5_000);

        // Counts through the same connection directly, independent of the store's read methods.
        assertEquals(total, countRows("/big"), "all rows committed");
        assertTrue(c.getAutoCommit());
        // At least one read completed, so the reader was not shut out for the whole listing.
        assertTrue(reads.get() > 0);
    }

    /**
     * Two connections to one database file: one runs a 5120-row listing, the other writes ratings
     * about once a millisecond. No write may fail, and every write must be committed.
     */
    @Test void ratingsWrittenOnTheSharedConnectionDuringALongListingAllSucceed(@TempDir File dir)
            throws Exception {
        // Rating writes from a second connection to the same database file while a long
        // offline listing runs.
        File db = new File(dir, "cullstack.db");
        try (Connection main = Database.open(db);
             Connection writer = Database.open(db)) {     // a second connection plays ratings_like's writer
            // a minimal ratings table
            try (Statement s = writer.createStatement()) {
                s.execute("CREATE TABLE ratings_like (key TEXT PRIMARY KEY, rating INTEGER NOT NULL)");
            }
            OfflineStore store = new OfflineStore(main);

            List<FileItem> items = new ArrayList<>();
            int total = 5120;                            // a long listing
            for (int i = 0; i < total; i++) {
                items.add(FileItem.ofSFTP("p" + i + ".jpg", "/big/p" + i + ".jpg",
                        false, 100 + i, 1_700_000_000_000L + i, "p"));
            }
            List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
            AtomicBoolean stop = new AtomicBoolean();
            AtomicInteger writes = new AtomicInteger();
            Thread ratings = new Thread(() -> {
                try (PreparedStatement rate = writer.prepareStatement(
                        "INSERT OR REPLACE INTO ratings_like VALUES (?, ?)")) {
                    int i = 0;
                    // Keeps writing until the listing is done, and at least 50 times even if the
                    // listing finishes first.
                    while (!stop.get() || i < 50) {
                        rate.setString(1, "k" + i);
                        rate.setInt(2, i % 5);
                        rate.executeUpdate();
                        writes.incrementAndGet();
                        i++;
                        Thread.sleep(1);             // a click every ~ms, not a tight loop
                    }
                } catch (Throwable t) {
                    // Any failure is recorded rather than lost with the thread, so the main thread
                    // can assert on it.
                    errors.add(t);
                }
            }, "ratings");
            ratings.start();

            store.noteListing(FileItem.Source.SFTP, "p", "/big", items, home);
            stop.set(true);
            // Generous timeout, since the writer sleeps between its inserts.
            ratings.join(60_000);

            assertTrue(errors.isEmpty(), "a rating write failed: " + errors);
            try (Statement s = writer.createStatement();
                 ResultSet r = s.executeQuery("SELECT COUNT(*) FROM ratings_like")) {
                r.next();
                // The row count equals the number of successful executeUpdate calls, so none was
                // lost or rolled back.
                assertEquals(writes.get(), r.getInt(1), "every rating write is on disk");
            }
            assertTrue(writes.get() >= 50);
            try (Statement s = main.createStatement();
                 ResultSet r = s.executeQuery("SELECT COUNT(*) FROM offline_files")) {
                r.next();
                // Read on the listing's own connection: every listed item has a row once
                // noteListing returns.
                assertEquals(total, r.getInt(1), "and the listing is complete");
            }
        }
    }

    /**
     * Counts offline_files rows for one folder straight from the table, bypassing the store.
     */
    private int countRows(String dir) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM offline_files WHERE dir = ?")) {
            ps.setString(1, dir);
            try (ResultSet r = ps.executeQuery()) { r.next(); return r.getInt(1); }
        }
    }

    /**
     * Repeating the same file and kind adds no row; a new kind for the same file adds one, and the
     * order is that of the first request.
     */
    @Test void enqueueIsOnePerFileAndKindInOrderOfFirstRequest() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        FileItem b = cachedPhoto("/shoot", "b.jpg", "bb");
        store.enqueue(b, OfflineStore.Kind.CONTENT);
        store.enqueue(a, OfflineStore.Kind.XMP);
        store.enqueue(b, OfflineStore.Kind.CONTENT);  // double tap: no-op
        store.enqueue(b, OfflineStore.Kind.XMP);      // same file, other kind: own row
        store.enqueue(a, OfflineStore.Kind.XMP);      // double tap

        List<OfflineStore.Change> changes = store.pending(FileItem.Source.SFTP, pid());
        // Three distinct pairs remain: b/CONTENT, a/XMP and b/XMP.
        assertEquals(3, changes.size());
        assertEquals(List.of("/shoot/b.jpg|CONTENT", "/shoot/a.jpg|XMP", "/shoot/b.jpg|XMP"),
                changes.stream().map(ch -> ch.path() + "|" + ch.kind()).toList());
        assertEquals(3, store.pendingCount(FileItem.Source.SFTP, pid(), "/shoot", false));
        // Counts are limited to the given source, profile and folder: another folder or another
        // profile yields 0.
        assertEquals(0, store.pendingCount(FileItem.Source.SFTP, pid(), "/other", true));
        assertEquals(0, store.pendingCount(FileItem.Source.SFTP, "someone-else", "/shoot", true));
    }

    @Test void conflictRowsLeaveThePendingListAndAreReopenedByANewEdit() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        store.enqueue(a, OfflineStore.Kind.CONTENT);
        OfflineStore.Change change = store.pending(FileItem.Source.SFTP, pid()).get(0);
        // Moves the only row into CONFLICT_CHANGED and records the name under which the edit was
        // kept.
        store.markConflict(change, OfflineStore.State.CONFLICT_CHANGED, "a (offline edit).jpg");

        // a conflict is waiting on the user: not pending
        assertTrue(store.pending(FileItem.Source.SFTP, pid()).isEmpty());
        assertEquals(1, store.conflictCount(FileItem.Source.SFTP, pid(), "/shoot", false));
        OfflineStore.Change waiting = store.conflicts(FileItem.Source.SFTP, pid()).get(0);
        assertEquals("a (offline edit).jpg", waiting.savedAs());

        // the user edits the file again: the conflict reopens
        store.enqueue(a, OfflineStore.Kind.CONTENT);
        assertEquals(1, store.pending(FileItem.Source.SFTP, pid()).size());
        assertEquals(0, store.conflictCount(FileItem.Source.SFTP, pid(), "/shoot", false));

        // and clearing conflicts leaves the pending row
        store.clearConflicts(FileItem.Source.SFTP, pid(), OfflineStore.State.CONFLICT_CHANGED);
        assertEquals(1, store.pending(FileItem.Source.SFTP, pid()).size(),
                "clearing conflicts never touches pending rows");
    }

    /**
     * Forgetting a pin removes file rows and outbox rows under its path, including subfolders, but
     * not a sibling folder that merely shares the prefix.
     */
    @Test void forgetUnderRemovesRowsOfBothTablesInsideThePinOnly() throws Exception {
        FileItem a = cachedPhoto("/shoot", "a.jpg", "aa");
        FileItem sub = cachedPhoto("/shoot/day2", "b.jpg", "bb");
        FileItem other = cachedPhoto("/shoot2", "c.jpg", "cc");   // prefix-collides only if sloppy
        store.enqueue(a, OfflineStore.Kind.CONTENT);
        store.enqueue(sub, OfflineStore.Kind.XMP);
        store.enqueue(other, OfflineStore.Kind.CONTENT);

        // No other pins remain, so nothing under /shoot is spared.
        store.forgetUnder(new OfflinePins.Pin(FileItem.Source.SFTP, pid(), "/shoot", true, 1), List.of());

        assertNull(store.entry(a));
        assertNull(store.entry(sub));
        assertNotNull(store.entry(other), "/shoot2 is not inside /shoot");
        List<String> left = store.pending(FileItem.Source.SFTP, pid()).stream()
                .map(OfflineStore.Change::path).toList();
        assertEquals(List.of("/shoot2/c.jpg"), left);
    }

    /**
     * blocksFileOps blocks only SFTP items whose adapter is missing or disconnected; local items,
     * Photos items and the parent row are never blocked.
     */
    @Test void fileOperationsAreBlockedOnlyForWritableDrivesThatCannotBeReached() {
        FileItem onDrive = FileItem.ofSFTP("a.jpg", "/a.jpg", false, 1, 1, "p");
        assertTrue(OfflineStore.blocksFileOps(onDrive, null), "no session at all");
        FakeRemoteAdapter downAdapter = new FakeRemoteAdapter(server);
        // The fake exposes its connection state as a field, so a dropped session can be simulated
        // without a real server.
        downAdapter.disconnected = true;
        assertTrue(OfflineStore.blocksFileOps(onDrive, downAdapter), "a session that dropped");
        assertFalse(OfflineStore.blocksFileOps(onDrive, drive), "connected: nothing to block");
        // sources that cannot be offline: local files and the photo library
        assertFalse(OfflineStore.blocksFileOps(FileItem.ofLocal(new File(server, "x.jpg")), null),
                "local files never wait");
        assertFalse(OfflineStore.blocksFileOps(FileItem.ofPhotos("x", "id", false, 1, 1), null),
                "the Photos library is not a drive that reconnects");
        // the parent row itself is always allowed
        assertFalse(OfflineStore.blocksFileOps(FileItem.parentNav(), null));
    }
}
