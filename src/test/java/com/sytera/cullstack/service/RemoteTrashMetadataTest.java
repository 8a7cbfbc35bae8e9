package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.sytera.cullstack.model.FileItem.Source.DROPBOX;
import static com.sytera.cullstack.model.FileItem.Source.ONEDRIVE;
import static com.sytera.cullstack.model.FileItem.Source.SFTP;
import static com.sytera.cullstack.model.FileItem.Source.WEBDAV;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks that the rating, flag, colour label and tags of a remote photo travel
 * with it into its managed trash and back, on each backend that
 * {@link FakeRemoteAdapter} stands in for.
 */
class RemoteTrashMetadataTest {

    /** The backends with a managed trash. */
    private static final List<FileItem.Source> BACKENDS =
            List.of(SFTP, WEBDAV, DROPBOX, ONEDRIVE);

    @TempDir File tmp;

    private RatingsStore store;
    private RatingsStore.Tag tag;
    private Boolean syncWas;
    private int servers;

    @BeforeEach
    void setUp() {
        // CopySync.forced is static and outlives this class, so its value is saved here and put
        // back in tearDown. Without that, the FALSE set for these tests would carry into whatever
        // test runs next.
        syncWas = CopySync.forced;
        CopySync.forced = Boolean.FALSE;

        // Uniquely named per run.
        store = RatingsStore.get();
        // RatingsStore.get() hands back one shared store whose rows outlast a single test. The
        // nanoTime suffix keeps the tag name from colliding with a tag left by an earlier run.
        tag = store.createTag("remote-trash-meta-" + System.nanoTime(), "#336699");
        // A null tag is taken to mean the store has no open database, so every test stops here
        // instead of failing later on an unrelated assertion.
        assertNotNull(tag, "the test database is open");
    }

    @AfterEach
    void tearDown() {
        CopySync.forced = syncWas;
    }

    // --- Drives and the ways they are mutated -------------------------------

    private FakeRemoteAdapter drive(FileItem.Source source) {
        // The counter gives each drive its own directory under tmp. The loops over BACKENDS
        // therefore never share files between backends. JUnit builds a new instance and a new tmp
        // per test, so numbering restarts at server1.
        return new FakeRemoteAdapter(new File(tmp, "server" + (++servers)), source);
    }

    private FakeRemoteAdapter drive() {
        return drive(SFTP);
    }

    /** Rate, flag, colour-label and tag a photo. */
    private void mark(FileItem item) {
        store.setStars(item, 5);
        store.setFlag(item, RatingsStore.Flag.PICK);
        store.setColor(item, RatingsStore.ColorLabel.GREEN);
        store.addTagToFile(item, tag.id());
    }

    private void assertMarked(FileItem item, String message) {
        RatingsStore.Rating rating = store.get(item);
        assertEquals(5, rating.stars(), message + ": stars");
        assertEquals(RatingsStore.Flag.PICK, rating.flag(), message + ": flag");
        assertEquals(RatingsStore.ColorLabel.GREEN, rating.color(), message + ": label");
        assertEquals(List.of(tag.id()),
                store.tagsForFile(item).stream().map(RatingsStore.Tag::id).toList(),
                message + ": tags");
    }

    private void assertUnmarked(FileItem item, String message) {
        assertEquals(RatingsStore.Rating.EMPTY, store.get(item), message);
        assertTrue(store.tagsForFile(item).isEmpty(), message + ": tags");
    }

    /** Where {@code entry} is, inside its remote trash. */
    private static String inTrash(TrashService.Entry entry) {
        // Trashed entries live under the root's trash path, then "/files/", then their relPath.
        // Every check of "where it went" depends on this layout.
        return entry.root().trashPath() + "/files/" + entry.relPath();
    }

    /**
     * A paste that overwrites {@code to} with {@code from}: the bytes are copied
     * and the store carries the source's data over to the destination.
     */
    private void paste(FakeRemoteAdapter adapter, String from, String to) throws Exception {
        adapter.put(to, adapter.read(from));
        // Only the store call moves rows. The put just rewrites bytes, so without carry the
        // destination would keep whatever rows it had.
        store.carry(StableKey.of(adapter.item(from)), StableKey.of(adapter.item(to)), false, false);
    }

    // --- The contract -------------------------------------------------------

    @Test
    void theRatingGoesIntoTheTrashAndComesBackOnEveryBackend() throws Exception {
        for (FileItem.Source source : BACKENDS) {
            assertTrue(TrashService.needsManagedTrash(source), source + " has a managed trash");

            FakeRemoteAdapter adapter = drive(source);
            adapter.put("/shoot/a.jpg", "original a");
            FileItem item = adapter.item("/shoot/a.jpg");
            assertEquals(source, item.getSource());
            mark(item);

            TrashService.Entry entry = TrashService.trashRemote(adapter, item);
            FileItem trashedItem = adapter.item(inTrash(entry));

            // The file and what is known about it travel to the same place.
            assertTrue(adapter.has(inTrash(entry)), source + ": moved");
            assertMarked(trashedItem, source + ": in the Trash, the item still shows what it had");
            // item still names the old path, so this checks that the rows left the path rather
            // than being copied.
            assertUnmarked(item, source + ": nothing is left behind at the path it was deleted from");

            // Put back through the item in the Trash.
            assertEquals("/shoot/a.jpg",
                    TrashService.restoreRemote(adapter, trashedItem, false, false));

            assertMarked(item, source + ": put back where it was");
            assertUnmarked(trashedItem, source + ": and nothing is left behind in the Trash");
        }
    }

    @Test
    void aPasteAtTheOldPathDoesNotTakeTheTrashedPhotosRating() throws Exception {
        for (FileItem.Source source : BACKENDS) {
            FakeRemoteAdapter adapter = drive(source);
            adapter.put("/shoot/b.jpg", "original b");
            adapter.put("/card/b.jpg", "another photo called b");

            FileItem item = adapter.item("/shoot/b.jpg");
            mark(item);
            // Only stars are set on the second photo. That is why its expected Rating further down
            // has NONE for flag and label.
            store.setStars(adapter.item("/card/b.jpg"), 2);

            TrashService.Entry entry = TrashService.trashRemote(adapter, item);

            // The path the trashed photo left is reused - by a photo of its own.
            // The two cannot share a row: the new one wears the path now.
            paste(adapter, "/card/b.jpg", "/shoot/b.jpg");
            assertEquals(2, store.getStars(item), source + ": the pasted photo has its own rating");

            // The old path is occupied by the pasted photo, so the restore has to return some
            // other path. The assertions below go by that returned path.
            String restoredPath = TrashService.restoreRemote(
                    adapter, adapter.item(inTrash(entry)), false, true);

            assertNotEquals("/shoot/b.jpg", restoredPath,
                    source + ": restored under a new name");
            assertEquals("original b", adapter.read(restoredPath));
            assertMarked(adapter.item(restoredPath),
                    source + ": the restored photo has everything it was deleted with");
            // ... and the pasted one keeps its own.
            assertEquals(new RatingsStore.Rating(2, RatingsStore.Flag.NONE,
                            RatingsStore.ColorLabel.NONE), store.get(item),
                    source + ": the pasted photo keeps its own");
            assertTrue(store.tagsForFile(item).isEmpty(), source + ": and gains no tag");
        }
    }

    @Test
    void puttingBackToTheOldPathAfterThePastedPhotoWasDeleted() throws Exception {
        // Once the pasted photo is deleted too, the old path is free and the put
        // back lands on it instead of falling aside.
        FakeRemoteAdapter adapter = drive();
        adapter.put("/shoot/c.jpg", "original c");
        adapter.put("/card/c.jpg", "another photo called c");

        FileItem item = adapter.item("/shoot/c.jpg");
        mark(item);
        store.setStars(adapter.item("/card/c.jpg"), 1);
        store.setColor(adapter.item("/card/c.jpg"), RatingsStore.ColorLabel.RED);

        TrashService.Entry entry = TrashService.trashRemote(adapter, item);
        paste(adapter, "/card/c.jpg", "/shoot/c.jpg");
        // The same path is trashed a second time. The two entries must get different relPaths so
        // neither overwrites the other in the trash.
        TrashService.Entry secondEntry = TrashService.trashRemote(adapter, adapter.item("/shoot/c.jpg"));

        // Both now have a home in the Trash with their data beside them.
        assertNotEquals(entry.relPath(), secondEntry.relPath(), "two items in the Trash");

        // The original first. The path is free again.
        assertEquals("/shoot/c.jpg",
                TrashService.restoreRemote(adapter, adapter.item(inTrash(entry)), false, false));
        assertEquals("original c", adapter.read("/shoot/c.jpg"));
        assertMarked(item, "the original, back at its path");

        // Then the pasted photo. Its path is taken now, but the Trash remembered
        // which of the two it was - so its own data, not the original's.
        String restoredPath = TrashService.restoreRemote(
                adapter, adapter.item(inTrash(secondEntry)), false, true);
        assertEquals("another photo called c", adapter.read(restoredPath));
        assertEquals(new RatingsStore.Rating(1, RatingsStore.Flag.NONE, RatingsStore.ColorLabel.RED),
                store.get(adapter.item(restoredPath)),
                "the pasted photo's own data came back with it");
    }

    @Test
    void aDeletedFolderCarriesItsPhotosData() throws Exception {
        FakeRemoteAdapter adapter = drive(WEBDAV);
        adapter.put("/wedding/day1/a.jpg", "a");
        adapter.put("/wedding/day1/sub/b.jpg", "b");
        // A sibling sharing the name prefix, which must not count as inside day1.
        adapter.put("/wedding/day10/a.jpg", "not in day1");

        mark(adapter.item("/wedding/day1/a.jpg"));
        store.setStars(adapter.item("/wedding/day1/sub/b.jpg"), 3);
        store.setStars(adapter.item("/wedding/day10/a.jpg"), 4);

        // The folder path ends in "/". A prefix match without the separator would also catch
        // /wedding/day10, which the assertion below rules out.
        TrashService.Entry entry = TrashService.trashRemote(adapter,
                FileItem.ofWebDAV("day1", "/wedding/day1/", true, adapter.getProfileId()));

        assertMarked(adapter.item(inTrash(entry) + "/a.jpg"), "inside the trashed folder");
        assertUnmarked(adapter.item("/wedding/day1/a.jpg"), "gone from the old path");
        // day10 was rated 4 before the trash, so any change here means its rows were swept up with
        // day1.
        assertEquals(4, store.getStars(adapter.item("/wedding/day10/a.jpg")),
                "day10 is not under day1");

        TrashService.restoreRemote(adapter,
                FileItem.ofWebDAV("day1", inTrash(entry) + "/", true, adapter.getProfileId()), false, false);

        assertMarked(adapter.item("/wedding/day1/a.jpg"), "the folder put back");
        assertEquals(3, store.getStars(adapter.item("/wedding/day1/sub/b.jpg")));
    }

    @Test
    void aFolderMergedIntoOneAlreadyInTheTrashKeepsEachPhotosData() throws Exception {
        // Two folders of the same name trashed in turn: the second is merged into
        // the first. Each photo keeps its own data, and putting the folder back
        // over an existing one leaves that folder's own photos alone.
        FakeRemoteAdapter adapter = drive();
        adapter.put("/shoot/day/a.jpg", "first a");
        store.setStars(adapter.item("/shoot/day/a.jpg"), 1);
        // After this, the trash already holds a folder named day. The second trash of /shoot/day
        // below has to merge into it.
        TrashService.Entry entry = TrashService.trashRemote(adapter, adapter.item("/shoot/day"));

        adapter.put("/shoot/day/a.jpg", "second a");
        adapter.put("/shoot/day/b.jpg", "b");
        store.setStars(adapter.item("/shoot/day/a.jpg"), 2);
        mark(adapter.item("/shoot/day/b.jpg"));
        TrashService.trashRemote(adapter, adapter.item("/shoot/day"));

        String trashedFolder = inTrash(entry);
        // The one already there keeps its own.
        assertEquals(1, store.getStars(adapter.item(trashedFolder + "/a.jpg")),
                "the one already there keeps its own");
        // ... the moved-over photo, wherever it landed, has its own.
        assertMarked(adapter.item(trashedFolder + "/b.jpg"), "moved in by the merge");
        // a.jpg is already taken in the trashed folder, so the second a.jpg must land under some
        // other name. orElseThrow fails the test if no such renamed file exists.
        String mergedName = adapter.listFiles(trashedFolder).stream().map(FileItem::getName)
                .filter(name -> !name.equals("a.jpg") && !name.equals("b.jpg")).findFirst().orElseThrow();
        assertEquals("second a", adapter.read(trashedFolder + "/" + mergedName));
        assertEquals(2, store.getStars(adapter.item(trashedFolder + "/" + mergedName)),
                "renamed by the merge, data with it");
        // 0 stars means no rating is left at the old path once the second folder moves out.
        assertEquals(0, store.getStars(adapter.item("/shoot/day/a.jpg")),
                "nothing left at the old path");

        // Back again, over an existing folder that holds its own photo.
        adapter.put("/shoot/day/c.jpg", "c");
        // This photo was never trashed. The restore merges into its folder and must not touch its
        // rating of 4.
        store.setStars(adapter.item("/shoot/day/c.jpg"), 4);
        TrashService.restoreRemote(adapter, adapter.item(trashedFolder), false, false);
        assertEquals(1, store.getStars(adapter.item("/shoot/day/a.jpg")));
        assertMarked(adapter.item("/shoot/day/b.jpg"), "restored by a merge");
        assertEquals(2, store.getStars(adapter.item("/shoot/day/" + mergedName)));
        assertEquals(4, store.getStars(adapter.item("/shoot/day/c.jpg")),
                "what was in the folder is untouched");
    }

    @Test
    void aTrashBesideThePhotosCarriesToo() throws Exception {
        // The file arrives at the trash on its own filesystem there, and the rows
        // come with it.
        FakeRemoteAdapter adapter = drive();
        // Paths under /tank behave as a separate filesystem, so the trash is expected to be
        // created beside the photo under /tank. The assertion below proves that.
        adapter.separateFilesystemUnder = "/tank";
        adapter.put("/tank/shoot/a.jpg", "a");
        FileItem item = adapter.item("/tank/shoot/a.jpg");
        mark(item);

        TrashService.Entry entry = TrashService.trashRemote(adapter, item);
        // Check the trash really is beside the photos, or this test has not
        // tested anything.
        assertTrue(inTrash(entry).startsWith("/tank/"), inTrash(entry));

        assertMarked(adapter.item(inTrash(entry)), "in the trash on its own filesystem");
        assertUnmarked(item, "moved, not copied");

        TrashService.restoreRemote(adapter, adapter.item(inTrash(entry)), false, false);
        assertMarked(item, "and back");
    }

    @Test
    void aRefusedDeleteLeavesTheDataWhereItWas() throws Exception {
        // When the server refuses the move into the trash, the photo and its data
        // stay where they were.
        FakeRemoteAdapter adapter = drive();
        // Every create is refused, so the move into the trash cannot happen and trashRemote must
        // throw.
        adapter.refuseAllCreates = true;
        adapter.put("/shoot/a.jpg", "a");
        FileItem item = adapter.item("/shoot/a.jpg");
        mark(item);

        assertThrows(IOException.class, () -> TrashService.trashRemote(adapter, item));

        assertTrue(adapter.has("/shoot/a.jpg"));
        // Data and file stay together: neither the bytes nor the rows moved.
        assertMarked(item, "still where it was, with what it had");
    }

    @Test
    void aPhotoTrashedBeforeTheDataTravelledKeepsItsRatingOnPutBack() throws Exception {
        // The photo is marked only after it was trashed, so its rows sit at the
        // old path - and they are still there when it is put back.
        FakeRemoteAdapter adapter = drive();
        adapter.put("/shoot/d.jpg", "original d");
        FileItem item = adapter.item("/shoot/d.jpg");

        TrashService.Entry entry = TrashService.trashRemote(adapter, item);
        // item still names the old path, so these rows are written where the photo used to be, not
        // in the trash.
        mark(item);
        // Rows set after the trash stay at the old path, and the trashed copy shows nothing.
        assertUnmarked(adapter.item(inTrash(entry)), "nothing travelled");

        assertEquals("/shoot/d.jpg",
                TrashService.restoreRemote(adapter, adapter.item(inTrash(entry)), false, false));
        assertMarked(item, "the rows it left at its path are still its own");
    }

    @Test
    void purgingAnItemForgetsItsData() throws Exception {
        FakeRemoteAdapter adapter = drive(DROPBOX);
        adapter.put("/shoot/e.jpg", "original e");
        adapter.put("/shoot/kept.jpg", "kept");

        FileItem item = adapter.item("/shoot/e.jpg");
        FileItem keptItem = adapter.item("/shoot/kept.jpg");
        mark(item);
        mark(keptItem);

        TrashService.Entry entry = TrashService.trashRemote(adapter, item);
        FileItem trashedItem = adapter.item(inTrash(entry));
        assertMarked(trashedItem, "in the Trash");

        // Purge = delete from the trash.
        adapter.deleteFile(inTrash(entry));
        // The file is gone before the store is told to forget. Forgetting still has to clear the
        // rows of the trashed path.
        TrashService.forgetIfInRemoteTrash(trashedItem);

        assertUnmarked(trashedItem, "purged");
        // The rows travelled into the trash, so nothing is left at the old path to clean up.
        assertUnmarked(item, "and nothing at the old path either");

        // A photo that never left its path is untouched by another's purge.
        TrashService.forgetIfInRemoteTrash(keptItem);
        assertMarked(keptItem, "a photo that is not in a trash is never forgotten by this");
    }

    @Test
    void emptyingTheTrashForgetsEverythingInIt() throws Exception {
        for (FileItem.Source source : BACKENDS) {
            FakeRemoteAdapter adapter = drive(source);
            adapter.put("/shoot/f.jpg", "f");
            adapter.put("/shoot/deep/g.jpg", "g");
            adapter.put("/shoot/kept.jpg", "kept");

            mark(adapter.item("/shoot/f.jpg"));
            mark(adapter.item("/shoot/deep/g.jpg"));
            mark(adapter.item("/shoot/kept.jpg"));

            TrashService.Entry entry = TrashService.trashRemote(adapter, adapter.item("/shoot/f.jpg"));
            TrashService.Entry deepEntry = TrashService.trashRemote(adapter, adapter.item("/shoot/deep/g.jpg"));

            FileItem item = adapter.item(inTrash(entry));
            FileItem deepItem = adapter.item(inTrash(deepEntry));
            assertMarked(deepItem, source + ": in the Trash");

            // Both entries sit under the same root, so one empty has to clear the nested deep
            // entry as well.
            TrashService.emptyRemote(adapter, entry.root());

            assertFalse(adapter.has(inTrash(entry)));
            assertUnmarked(item, source + ": emptied");
            assertUnmarked(deepItem, source + ": emptied");
            assertMarked(adapter.item("/shoot/kept.jpg"),
                    source + ": a photo that was never deleted is untouched");
        }
    }

    @Test
    void anEmptyThatFailsKeepsTheDataOfWhatIsStillInTheBin() throws Exception {
        // When a delete fails while emptying, the data of what is still in the
        // bin is kept.
        FakeRemoteAdapter adapter = drive();
        adapter.put("/stuck/h.jpg", "h");
        mark(adapter.item("/stuck/h.jpg"));

        TrashService.Entry entry = TrashService.trashRemote(adapter, adapter.item("/stuck/h.jpg"));
        // Deletes under this path now fail, so emptying the trash cannot remove the file.
        adapter.deleteFailsUnder = inTrash(entry);

        assertThrows(IOException.class, () -> TrashService.emptyRemote(adapter, entry.root()));

        assertTrue(adapter.has(inTrash(entry)), "still in the bin");
        // The rows are kept because the file is still there. Forgetting them would leave a
        // rated-looking entry rated nothing.
        assertMarked(adapter.item(inTrash(entry)), "and still rated");

        // So a restore still puts it back whole.
        adapter.deleteFailsUnder = null;
        assertEquals("/stuck/h.jpg",
                TrashService.restoreRemote(adapter, adapter.item(inTrash(entry)), false, false));
        assertMarked(adapter.item("/stuck/h.jpg"), "put back whole");
    }

    @Test
    void anOriginalSetAsideForAnEditLeavesTheDataAtThePath() throws Exception {
        // The original is set aside in the Trash while the edited file takes its
        // path. Moving the rows would strip the edited photo of its rating.
        FakeRemoteAdapter adapter = drive();
        adapter.put("/shoot/i.jpg", "before the edit");
        FileItem item = adapter.item("/shoot/i.jpg");
        mark(item);

        // The true argument marks a set-aside for an edit. The rows stay at the path instead of
        // travelling, yet the trashed original still reads as marked below.
        TrashService.Entry entry = TrashService.trashRemote(adapter, item, true);
        // The edited asset replaces it at the same path.
        adapter.put("/shoot/i.jpg", "after the edit");

        assertMarked(item, "the edited photo is still rated");
        assertMarked(adapter.item(inTrash(entry)), "and the original in the Trash shows the same");
    }
}
