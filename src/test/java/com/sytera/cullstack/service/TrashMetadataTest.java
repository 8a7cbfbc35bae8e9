package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting a photo is not meant to lose anything, so what came with it must come back with it.
 * Stars, flag, color label and tags follow a photo into the Trash and back out of it, and go
 * away when it is purged. Here the whole round trip is checked against the real database.
 */
class TrashMetadataTest {

    @TempDir File tmp;

    private RatingsStore store;
    private RatingsStore.Tag tag;
    private Boolean syncWas;

    @BeforeEach
    void setUp() {
        // Copy sync is forced off for the test and put back in tearDown.
        syncWas = CopySync.forced;
        CopySync.forced = Boolean.FALSE;

        store = RatingsStore.get();
        // A unique name per run, so earlier runs' tags do not interfere.
        tag = store.createTag("trash-meta-" + System.nanoTime(), "#336699");
        // Every test marks its photos with this tag, so a null here would make the later checks
        // meaningless.
        Assertions.assertNotNull(tag, "the test database is open");
    }

    @AfterEach
    void tearDown() { CopySync.forced = syncWas; }

    private TrashService.TrashRoot root() {
        // The Trash folder lies inside tmp, so it goes away with it. Each call builds a new root
        // on the same folder, so all items of a test collect in one Trash.
        return new TrashService.TrashRoot(FileItem.Source.LOCAL, null, tmp.getAbsolutePath(),
                new File(tmp, ".cullstack-trash").getAbsolutePath(), "Test");
    }

    /**
     * Each photo gets distinct content, which is how the tests later tell which bytes came back at
     * which path.
     */
    private static File write(File f, String content) throws Exception {
        // Passes when the parent already exists or mkdirs creates it, including nested folders
        // such as "shoot/deep".
        Assertions.assertTrue(f.getParentFile().isDirectory() || f.getParentFile().mkdirs());
        Files.writeString(f.toPath(), content);
        return f;
    }

    private void mark(File f) {
        // All four kinds of data are set, so losing any one of them on the way fails assertMarked.
        store.setStars(f, 5);
        store.setFlag(f, RatingsStore.Flag.PICK);
        store.setColor(f, RatingsStore.ColorLabel.GREEN);
        store.addTagToFile(f, tag.id());
    }

    private void assertMarked(File f, String context) {
        RatingsStore.Rating r = store.get(f);
        Assertions.assertEquals(5, r.stars(), context + ": stars");
        Assertions.assertEquals(RatingsStore.Flag.PICK, r.flag(), context + ": flag");
        Assertions.assertEquals(RatingsStore.ColorLabel.GREEN, r.color(), context + ": label");
        // Exactly one tag is expected, so a tag carried twice or left over fails here.
        Assertions.assertEquals(List.of(tag.id()),
                store.tagsForFile(f).stream().map(RatingsStore.Tag::id).toList(),
                context + ": tags");
    }

    private void assertUnmarked(File f, String context) {
        Assertions.assertEquals(RatingsStore.Rating.EMPTY, store.get(f), context);
        // Tags are not part of Rating, so they are checked on their own.
        Assertions.assertTrue(store.tagsForFile(f).isEmpty(), context + ": tags");
    }

    /** A paste: the bytes are copied, then the carry re-keys the data onto the new name. */
    private void paste(File from, File to) throws Exception {
        // Without options Files.copy fails if the target exists, so callers paste only onto a path
        // that trashing has freed.
        Files.copy(from.toPath(), to.toPath());
        store.carry(StableKey.of(from), StableKey.of(to), false, false);
    }

    // ===== a photo comes back with what it had ===================================

    @Test
    void theRatingGoesIntoTheTrashAndComesBack() throws Exception {
        File f = write(new File(tmp, "shoot/a.jpg"), "original a");
        mark(f);

        TrashService.Entry entry = TrashService.trash(f, root());

        // While it is in the Trash the item still shows what the photo had.
        assertMarked(entry.trashedFile(), "in the Trash, the item still shows what it had");
        assertUnmarked(f, "nothing is left behind at the path it was deleted from");

        Assertions.assertEquals(f, TrashService.restore(entry, false, false));

        assertMarked(f, "put back where it was");
        assertUnmarked(entry.trashedFile(), "and nothing is left behind in the Trash");
    }

    @Test
    void aPasteAtTheOldPathDoesNotTakeTheTrashedPhotosRating() throws Exception {
        File f = write(new File(tmp, "shoot/b.jpg"), "original b");
        mark(f);

        // A different photo with the same name.
        File other = write(new File(tmp, "card/b.jpg"), "another photo called b");
        store.setStars(other, 2);

        TrashService.Entry entry = TrashService.trash(f, root());

        // It is pasted into the same folder under the old name.
        paste(other, f);

        Assertions.assertEquals(2, store.getStars(f), "the pasted photo has its own rating");
        // The paste put a file at f, so the entry's original path counts as occupied.
        Assertions.assertTrue(TrashService.originalPathOccupied(entry));

        // Restoring under a new name must not steal its neighbour's rating — nor put its
        // own in the neighbour's place.
        File restored = TrashService.restore(entry, false, true);
        Assertions.assertNotEquals(f, restored, "restored under a new name");
        Assertions.assertEquals("original b", Files.readString(restored.toPath()));
        assertMarked(restored, "the restored photo has everything it was deleted with");

        // Only the two stars set on other arrived through the paste, so flag and label are NONE.
        Assertions.assertEquals(new RatingsStore.Rating(2, RatingsStore.Flag.NONE, RatingsStore.ColorLabel.NONE),
                store.get(f), "the pasted photo keeps its own");
        Assertions.assertTrue(store.tagsForFile(f).isEmpty(), "and gains no tag");
    }

    @Test
    void puttingBackToTheOldPathAfterThePastedPhotoWasDeleted() throws Exception {
        File f = write(new File(tmp, "shoot/c.jpg"), "original c");
        mark(f);
        File other = write(new File(tmp, "card/c.jpg"), "another photo called c");
        store.setStars(other, 1);
        store.setColor(other, RatingsStore.ColorLabel.RED);

        TrashService.Entry entry = TrashService.trash(f, root());
        paste(other, f);
        // The pasted photo goes as well, so the path is free again.
        TrashService.Entry other2 = TrashService.trash(f, root());
        // Trashing the same path twice gives two distinct Trash items, and both are restored
        // below.
        Assertions.assertNotEquals(entry.relPath(), other2.relPath(), "two items in the Trash");

        Assertions.assertEquals(f, TrashService.restore(entry, false, false));
        Assertions.assertEquals("original c", Files.readString(f.toPath()));
        assertMarked(f, "the original, back at its path");

        // The original holds f again, so the pasted photo comes back under a new name with the 1
        // star and red label it took into the Trash.
        File restored = TrashService.restore(other2, false, true);
        Assertions.assertEquals("another photo called c", Files.readString(restored.toPath()));
        Assertions.assertEquals(new RatingsStore.Rating(1, RatingsStore.Flag.NONE, RatingsStore.ColorLabel.RED),
                store.get(restored), "the pasted photo's own data came back with it");
    }

    // ===== a folder comes with everything in it =================================

    @Test
    void aDeletedFolderCarriesItsPhotosData() throws Exception {
        File a = write(new File(tmp, "wedding/day1/a.jpg"), "a");
        File b = write(new File(tmp, "wedding/day1/sub/b.jpg"), "b");
        File keep = write(new File(tmp, "wedding/day10/a.jpg"), "not in day1"); // must NOT move
        mark(a);
        store.setStars(b, 3);
        store.setStars(keep, 4);

        // "wedding/day10" starts with the text "wedding/day1", so matching paths as plain text
        // prefixes would wrongly take keep along.
        TrashService.Entry entry = TrashService.trash(new File(tmp, "wedding/day1"), root());

        // day1 must not take day10 with it.
        assertMarked(new File(entry.trashedFile(), "a.jpg"), "inside the trashed folder");
        assertUnmarked(a, "gone from the old path");
        Assertions.assertEquals(4, store.getStars(keep), "day10 is not under day1");

        TrashService.restore(entry, false, false);
        assertMarked(a, "the folder put back");
        Assertions.assertEquals(3, store.getStars(b));
    }

    // ===== what is not there is not invented ====================================

    @Test
    void aPhotoTrashedBeforeTheDataTravelledKeepsItsRatingOnPutBack() throws Exception {
        // The rows are written at the old path after the photo was trashed, so nothing moved:
        // they are simply still at the path the photo comes back to, and that is fine.
        File f = write(new File(tmp, "shoot/d.jpg"), "original d");
        TrashService.Entry entry = TrashService.trash(f, root());
        // These rows are written after the photo left, so they sit at the old path, where no file
        // is.
        mark(f);
        assertUnmarked(entry.trashedFile(), "nothing travelled");

        Assertions.assertEquals(f, TrashService.restore(entry, false, false));
        assertMarked(f, "the rows it left at its path are still its own");
    }

    @Test
    void purgingAnItemForgetsItsData() throws Exception {
        File f = write(new File(tmp, "shoot/e.jpg"), "original e");
        mark(f);
        TrashService.Entry entry = TrashService.trash(f, root());
        File trashed = entry.trashedFile();
        assertMarked(trashed, "in the Trash");

        TrashService.purge(entry);

        Assertions.assertFalse(trashed.exists());
        assertUnmarked(trashed, "purged");
        assertUnmarked(f, "and nothing at the old path either");
    }

    @Test
    void emptyingTheTrashForgetsEverythingInIt() throws Exception {
        File f = write(new File(tmp, "shoot/f.jpg"), "f");
        File nested = write(new File(tmp, "shoot/deep/g.jpg"), "g");
        File untouchedPhoto = write(new File(tmp, "shoot/kept.jpg"), "kept");
        mark(f);
        mark(nested);
        mark(untouchedPhoto);

        File trashedF = TrashService.trash(f, root()).trashedFile();
        File trashedG = TrashService.trash(nested, root()).trashedFile();

        // The test expects null from empty when everything in the Trash went.
        Assertions.assertNull(TrashService.empty(root()));

        // The data goes with the bytes it belonged to — and only with those.
        assertUnmarked(trashedF, "emptied");
        assertUnmarked(trashedG, "emptied");
        // This photo is marked like the others but never trashed, so emptying must not reach it.
        assertMarked(untouchedPhoto, "a photo that was never deleted is untouched");
    }
}
