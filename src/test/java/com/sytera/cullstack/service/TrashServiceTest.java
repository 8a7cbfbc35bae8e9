/*
 * Exercises TrashService, which moves deleted files and folders into a trash folder for their
 * volume, stores each one under its original path relative to the volume's base, and writes a
 * manifest beside it so items can be listed, restored, purged, emptied or aged out. Each test
 * builds a trash root inside its own JUnit temporary directory with rootIn, creates real files
 * with write, calls TrashService's static methods and then checks what is on disk. The usual order
 * is trash first, then inspect through deletionRoots, overviewEntries, itemCount or readManifest,
 * and finish with restore, purge, purgeAt or empty. Manifests are treated as optional memos, so
 * several tests delete, corrupt or block them to show the files stay reachable. The last group
 * checks how a file is routed to a trash root by the filesystem it lives on.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrashServiceTest {

    /** A trash root that lives under {@code dir}, as a volume's root would. */
    private static TrashService.TrashRoot rootIn(File dir) {
        // The base path is the temp directory itself, so every relPath in these tests is measured
        // from it, and the trash sits inside the volume it serves. The second argument is passed
        // as null. The label "Test" is what TrashUnavailableException reports as its location
        // later on.
        return new TrashService.TrashRoot(FileItem.Source.LOCAL, null, dir.getAbsolutePath(),
                new File(dir, ".cullstack-trash").getAbsolutePath(), "Test");
    }

    /**
     * Creates any missing parent folders and then writes the content, so callers can name deep
     * paths in one step.
     */
    private static File write(File dir, String name, String content) throws IOException {
        // The boolean result is ignored because the folder often exists already, for example when
        // a second file is planted in the same shoot.
        dir.mkdirs();
        File f = new File(dir, name);
        // With the default open options this creates the file or truncates an existing one, which
        // is how several tests put a newer file at a path whose older copy sits in the trash.
        Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
        return f;
    }

    // ── browsing the bin ─────────────────────────────────────────────────────

    @Test
    void theOverviewListsDeletedItemsThemselvesNotTheirFolders(@TempDir File volume) throws Exception {
        // One volume holds two photos from the same deep shoot folder and a separate folder, so
        // the listing has to tell whole-folder deletions from single-file ones.
        TrashService.TrashRoot root = rootIn(volume);
        File shoot = new File(volume, "Pictures/Cullstack/iphone/import/DCIM/202609_a");
        File heic = write(shoot, "20260906_133521.HEIC", "a");
        File unknown = new File(volume, "Pictures/unknown");
        write(unknown, "DFKX9154.JPG", "b");
        File jpg = write(shoot, "20260922_134005.JPG", "c");

        // Pause between deletes so each gets its own deletion time.
        TrashService.trash(heic, root);
        // Without the pauses the three deletedAt stamps could tie, and the newest-first order
        // asserted below would not be guaranteed.
        Thread.sleep(5L);
        TrashService.trash(unknown, root);
        Thread.sleep(5L);
        TrashService.trash(jpg, root);

        List<TrashService.TrashRoot> unlisted = new ArrayList<>();
        // The second argument is an output list: overviewEntries appends to it the roots whose
        // bins hold something it cannot describe.
        List<TrashService.Entry> entries = TrashService.overviewEntries(List.of(root), unlisted);

        // Trace: heic is trashed first, the unknown folder second and jpg last, so newest first
        // gives jpg, unknown, heic. DFKX9154.JPG is not listed on its own because it travelled
        // inside unknown, and the two shoot photos appear by file name rather than as their shared
        // DCIM folder.
        assertEquals(List.of("20260922_134005.JPG", "unknown", "20260906_133521.HEIC"),
                entries.stream().map(TrashService.Entry::name).toList(),
                "each deleted item listed as itself, newest first; a folder's contents stay inside it");
        // Every listed entry must point at something that is really in the bin, not just at a
        // manifest.
        assertTrue(entries.stream().allMatch(e -> e.trashedFile().exists()));
        assertTrue(unlisted.isEmpty());
    }

    @Test
    void deletingADeletedPhotoInTheTrashRemovesItForGood(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.Entry entry = TrashService.trash(
                write(new File(volume, "shoot"), "DSC_0001.jpg", "x"), root);

        // purgeAt takes a path inside the bin plus the volume folders that may hold it. Here the
        // path is the top of a deletion, so the file, its manifest and its listing all go.
        TrashService.purgeAt(entry.trashedFile(), List.of(volume));

        assertFalse(entry.trashedFile().exists());
        assertFalse(entry.infoFile().exists(), "its manifest goes with it");
        assertTrue(TrashService.deletionRoots(root).isEmpty());
    }

    @Test
    void deletingOnePhotoInsideADeletedFolderLeavesTheFolderRestorable(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "unknown");
        write(folder, "keep.jpg", "k");
        write(folder, "drop.jpg", "d");
        TrashService.Entry entry = TrashService.trash(folder, root);

        // Purging a path inside a trashed folder removes only that file. The folder and its
        // manifest stay, so the folder is still one deletion root.
        TrashService.purgeAt(new File(entry.trashedFile(), "drop.jpg"), List.of(volume));

        assertFalse(new File(entry.trashedFile(), "drop.jpg").exists());
        assertTrue(new File(entry.trashedFile(), "keep.jpg").isFile());
        assertEquals(1, TrashService.deletionRoots(root).size(), "the folder is still a deletion root");

        // Restores from a fresh deletionRoots listing rather than the saved entry, proving that
        // what is read back from disk after a partial purge is enough to restore.
        File back = TrashService.restore(TrashService.deletionRoots(root).get(0), false, false);
        assertTrue(new File(back, "keep.jpg").isFile());
    }

    @Test
    void deletingTheLastPhotoInADeletedFolderKeepsTheFolderListed(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "unknown");
        write(folder, "only.jpg", "o");
        TrashService.Entry entry = TrashService.trash(folder, root);

        // This leaves the deleted folder empty. The test requires that the empty-folder pruning
        // seen after a restore does not remove a folder that is itself a deletion root, nor leave
        // its manifest pointing at nothing.
        TrashService.purgeAt(new File(entry.trashedFile(), "only.jpg"), List.of(volume));

        assertTrue(entry.trashedFile().isDirectory(), "the deleted folder must not be pruned away");
        assertTrue(entry.infoFile().isFile(), "nor its manifest orphaned");
        assertEquals(List.of("unknown"),
                TrashService.overviewEntries(List.of(root), new ArrayList<>()).stream()
                        .map(TrashService.Entry::name).toList());
    }

    @Test
    void onlyTheFilesFolderCountsAsTheBin(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.Entry entry = TrashService.trash(write(new File(volume, "a"), "x.jpg", "x"), root);

        // isBin is true only for the files folder itself. It is false for an item inside it and
        // for an ordinary folder on the volume.
        assertTrue(TrashService.isBin(root.filesDir(), List.of(volume)));
        assertFalse(TrashService.isBin(entry.trashedFile(), List.of(volume)));
        assertFalse(TrashService.isBin(new File(volume, "a"), List.of(volume)));
    }

    @Test
    void theBinItselfIsNotDeletedThisWay(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.trash(write(new File(volume, "a"), "x.jpg", "x"), root);

        // purgeAt on the files folder must throw an IOException, and the single entry must still
        // be listed afterwards.
        assertThrows(IOException.class, () -> TrashService.purgeAt(root.filesDir(), List.of(volume)),
                "emptying the whole bin is Empty Trash, with its own prompt");
        assertEquals(1, TrashService.deletionRoots(root).size());
    }

    @Test
    void aTrashWithFilesButNoManifestsIsStillOffered(@TempDir File volume) throws Exception {
        TrashService.TrashRoot root = rootIn(volume);
        // Writes straight into filesDir, bypassing trash, so the bin holds a file that has no
        // manifest.
        write(new File(root.filesDir(), "Pictures"), "lost.jpg", "x");

        List<TrashService.TrashRoot> unlisted = new ArrayList<>();
        // Nothing can be described, so the overview is empty, but the root is still reported
        // through the output list so it can be offered as a plain folder.
        assertTrue(TrashService.overviewEntries(List.of(root), unlisted).isEmpty());
        assertEquals(List.of(root), unlisted,
                "a bin with no readable manifests must still be reachable as a folder");
    }

    // ── moving ───────────────────────────────────────────────────────────────

    @Test
    void aFileGoesToTheTrashAndComesBackToWhereItWas(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots/wedding"), "DSC_0001.jpg", "raw bytes");

        // The returned entry carries both halves: originalPath is the photo's absolute path and
        // trashedFile is its copy in the bin.
        TrashService.Entry entry = TrashService.trash(photo, root);

        assertFalse(photo.exists(), "original should be gone");
        assertTrue(entry.trashedFile().isFile(), "should be in the trash");
        assertEquals(photo.getAbsolutePath(), entry.originalPath());

        // The second and third arguments are false: do not recreate missing folders and do not
        // keep both on a clash. The parent still exists here, so a plain restore is enough.
        File back = TrashService.restore(entry, false, false);
        assertEquals(photo.getAbsolutePath(), back.getAbsolutePath());
        assertEquals("raw bytes", Files.readString(back.toPath()));
        assertFalse(entry.trashedFile().exists(), "trash copy should be gone after restore");
    }

    @Test
    void theTrashMirrorsTheOriginalFolderStructure(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots/wedding/ceremony"), "DSC_0001.jpg", "x");

        TrashService.Entry entry = TrashService.trash(photo, root);

        // relPath is the original path relative to the root's base, joined with forward slashes.
        // The item sits at filesDir plus relPath, and its manifest at infoDir plus relPath plus
        // ".json".
        assertEquals("shoots/wedding/ceremony/DSC_0001.jpg", entry.relPath());
        assertTrue(new File(root.filesDir(), "shoots/wedding/ceremony/DSC_0001.jpg").isFile(),
                "item should sit under its mirrored path");
        assertTrue(new File(root.infoDir(), "shoots/wedding/ceremony/DSC_0001.jpg.json").isFile(),
                "manifest should mirror the same path");
    }

    @Test
    void aWholeFolderIsOneEntryAndKeepsItsContents(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "shoots/wedding");
        write(folder, "a.jpg", "aaa");
        write(new File(folder, "raw"), "b.cr3", "bbbbb");

        // The folder is trashed as one unit and keeps its raw subfolder.
        TrashService.Entry entry = TrashService.trash(folder, root);

        assertTrue(entry.directory());
        // Worked size: "aaa" is 3 bytes and "bbbbb" is 5 bytes in UTF-8, so the folder, including
        // the nested raw/b.cr3, totals 8.
        assertEquals(8, entry.size(), "folder size should total its files");
        assertEquals(1, TrashService.deletionRoots(root).size(),
                "a trashed folder is one entry, not one per file inside it");
        assertTrue(new File(entry.trashedFile(), "raw/b.cr3").isFile(), "contents travel with it");

        TrashService.restore(entry, false, false);
        assertTrue(new File(folder, "raw/b.cr3").isFile(), "contents come back with it");
    }

    // ── manifests: metadata is how the UI lists the bin ─────────────────────

    @Test
    void anItemIsStillRestorableAfterItsManifestIsLost(@TempDir File volume) throws IOException {
        // Losing a manifest must never cost the file too.
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots/wedding"), "DSC_0001.jpg", "raw bytes");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // Deletes the manifest behind the service's back. deletionRoots is built from manifests,
        // so the count drops to 0 even though the photo is still in the bin.
        assertTrue(entry.infoFile().delete(), "precondition: manifest removed");
        assertEquals(0, TrashService.deletionRoots(root).size(),
                "with no manifest there is no deletion root to list");

        // But it is not invisible or lost: the path alone locates both halves.
        TrashService.Entry found = TrashService.readManifest(root, entry.relPath());
        assertNotNull(found);
        assertEquals(photo.getAbsolutePath(), found.originalPath(),
                "original location must be recoverable from the mirrored path alone");

        // Restoring the rebuilt entry must put the original bytes back at the original absolute
        // path.
        File back = TrashService.restore(found, false, false);
        assertEquals(photo.getAbsolutePath(), back.getAbsolutePath());
        assertEquals("raw bytes", Files.readString(back.toPath()));
    }

    @Test
    void aCorruptManifestDoesNotCostTheItem(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots"), "DSC_0001.jpg", "raw bytes");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // Replaces the manifest with text that cannot be parsed. readManifest must then fall back
        // to the path instead of returning null.
        Files.writeString(entry.infoFile().toPath(), "{ this is not json", StandardCharsets.UTF_8);

        // Fall back to path-derived facts rather than dropping the item.
        TrashService.Entry found = TrashService.readManifest(root, entry.relPath());
        assertNotNull(found);
        assertEquals(photo.getAbsolutePath(), found.originalPath());
    }

    @Test
    void theManifestRecordsWhatTheUiNeedsToShow(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots"), "DSC_0001.jpg", "1234567890");
        // Taken before the delete, so any stamp made during trash must be at least this many
        // milliseconds.
        long before = System.currentTimeMillis();

        TrashService.Entry entry = TrashService.trash(photo, root);

        // The on-disk manifest is what survives; read it directly to prove the
        // details are there, not merely held in memory.
        String manifest = Files.readString(entry.infoFile().toPath());
        // Reads the raw manifest text and checks that the key name is present. Passing the
        // manifest as the message prints its content if this fails.
        assertTrue(manifest.contains("\"originalPath\""), manifest);

        TrashService.Entry back = TrashService.readManifest(root, entry.relPath());
        assertNotNull(back, manifest);
        assertEquals(photo.getAbsolutePath(), back.originalPath(), manifest);
        // "1234567890" is ten ASCII characters, so 10 bytes.
        assertEquals(10, entry.size());
        assertTrue(entry.deletedAt() >= before, "deleted-at should be stamped");
        assertFalse(entry.directory());
    }

    // ── collisions: spaces on both sides ────────────────────────────────────

    @Test
    void sameNameInDifferentFoldersNeverCollides(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File a = write(new File(volume, "shootA"), "DSC_0001.jpg", "A");
        File b = write(new File(volume, "shootB"), "DSC_0001.jpg", "B");

        TrashService.Entry ea = TrashService.trash(a, root);
        TrashService.Entry eb = TrashService.trash(b, root);

        // Both files share a name, but their relPaths include their folders, shootA/DSC_0001.jpg
        // and shootB/DSC_0001.jpg, so nothing has to be renamed.
        assertNotEquals(ea.relPath(), eb.relPath());
        assertEquals("A", Files.readString(ea.trashedFile().toPath()));
        assertEquals("B", Files.readString(eb.trashedFile().toPath()));
        assertEquals(2, TrashService.deletionRoots(root).size());
    }

    @Test
    void theSamePathDeletedTwiceKeepsBothAndBothRestore(@TempDir File volume) throws IOException {
        // Two deletes at the same path: the first must not be overwritten.
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "shoots");
        File first = write(folder, "DSC_0001.jpg", "first");

        TrashService.Entry e1 = TrashService.trash(first, root);
        // The second photo lands on a relPath the first still occupies. The asserts require it to
        // be stored under a different relPath while its originalPath stays the real one.
        TrashService.Entry e2 = TrashService.trash(write(folder, "DSC_0001.jpg", "second"), root);

        assertNotEquals(e1.relPath(), e2.relPath(), "second must not overwrite the first");
        assertEquals("first", Files.readString(e1.trashedFile().toPath()));
        assertEquals("second", Files.readString(e2.trashedFile().toPath()));
        assertEquals(first.getAbsolutePath(), e2.originalPath(),
                "the renamed copy still knows its real original path");

        // Restoring e2 first puts "second" back at the shared path, which makes e1's original path
        // occupied.
        assertEquals("second",
                Files.readString(TrashService.restore(e2, false, false).toPath()));

        // Only one may be at the path, so the first comes back beside the
        // second, as a conscious choice rather than a silent loss.
        assertTrue(TrashService.originalPathOccupied(e1));
        // The third argument, keepBoth, lets e1 come back under another name beside the file
        // already there. Only its content is checked, not the name chosen.
        File restored = TrashService.restore(e1, false, true);
        assertTrue(restored.exists());
        assertEquals("first", Files.readString(restored.toPath()));
    }

    @Test
    void restoringOntoSomethingRefusesUnlessToldToKeepBoth(@TempDir File volume) throws IOException {
        // Whatever now sits at the path must never be clobbered by a restore.
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "shoots");
        File photo = write(folder, "DSC_0001.jpg", "trashed");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // Plants a newer file at the path the trashed photo came from.
        write(folder, "DSC_0001.jpg", "newer file with the same name");
        assertTrue(TrashService.originalPathOccupied(entry));

        // A plain restore must throw an IOException and leave the newer file's content unchanged.
        assertThrows(IOException.class, () -> TrashService.restore(entry, false, false));
        assertEquals("newer file with the same name", Files.readString(photo.toPath()),
                "a refused restore must not have clobbered anything");

        // With keepBoth the restore picks a different path and leaves the newer file where it is.
        File kept = TrashService.restore(entry, false, true);
        assertNotEquals(photo.getAbsolutePath(), kept.getAbsolutePath());
        assertEquals("trashed", Files.readString(kept.toPath()));
    }

    // ── restore: errors the UI has to be able to describe ───────────────────

    @Test
    void restoringIntoAVanishedFolderRefusesUnlessToldToRecreateIt(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "shoots/wedding");
        File photo = write(folder, "DSC_0001.jpg", "x");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // The delete succeeds only because the folder is empty once the photo has moved out. Its
        // parent, shoots, still exists.
        assertTrue(folder.delete(), "precondition: original folder removed");
        assertTrue(TrashService.originalParentMissing(entry));

        // With recreateParent false the restore must refuse and leave the item in the bin.
        assertThrows(IOException.class, () -> TrashService.restore(entry, false, false));
        assertTrue(entry.trashedFile().exists(), "a refused restore must leave the item in the trash");

        // The second argument, true, rebuilds the missing folder chain before moving the photo
        // back.
        TrashService.restore(entry, true, false);
        assertTrue(photo.isFile(), "folder chain should be rebuilt");
    }

    // ── purging ──────────────────────────────────────────────────────────────

    @Test
    void purgingRemovesTheItemAndItsManifest(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots"), "DSC_0001.jpg", "x");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // purge removes the item and its manifest, and isEmpty then reports an empty bin.
        TrashService.purge(entry);

        assertFalse(entry.trashedFile().exists());
        assertFalse(entry.infoFile().exists());
        assertTrue(TrashService.deletionRoots(root).isEmpty());
        assertTrue(TrashService.isEmpty(root));
    }

    @Test
    void emptyingClearsEveryLocationAndReportsWhatItHeld(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.trash(write(new File(volume, "a"), "1.jpg", "12345"), root);
        TrashService.trash(write(new File(volume, "b/c"), "2.jpg", "123"), root);

        // Worked total: "12345" is 5 bytes and "123" is 3, so the bin holds 8 bytes across two
        // deletion roots in unrelated folders.
        assertEquals(8, TrashService.totalSize(root), "size shown before emptying");
        assertEquals(2, TrashService.deletionRoots(root).size());

        // empty is expected to return null when it succeeds. Afterwards the totals are zero but
        // filesDir itself remains.
        assertNull(TrashService.empty(root));
        assertTrue(TrashService.isEmpty(root));
        assertEquals(0, TrashService.totalSize(root));
        assertTrue(root.filesDir().isDirectory(), "the trash folder should remain");
    }

    @Test
    void restoreAndPurgeLeaveNoEmptyFolderTrail(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots/wedding/ceremony"), "DSC_0001.jpg", "x");
        TrashService.Entry entry = TrashService.trash(photo, root);

        // Restoring empties the mirror folders shoots/wedding/ceremony in both the files tree and
        // the info tree. The asserts check that both are pruned from the top level down.
        TrashService.restore(entry, false, false);

        assertFalse(new File(root.filesDir(), "shoots").exists(),
                "emptied mirror folders should be pruned");
        assertFalse(new File(root.infoDir(), "shoots").exists());
        // Accepts filesDir being absent or being a directory. It only rules out pruning having
        // turned it into something else.
        assertTrue(root.filesDir().isDirectory() || !root.filesDir().exists(),
                "pruning must stop at the trash's own skeleton");
    }

    // ── retention ────────────────────────────────────────────────────────────

    @Test
    void retentionOfZeroDaysPurgesNothing(@TempDir File volume) throws IOException {
        // Zero or negative days must never select anything.
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.trash(write(volume, "a.jpg", "x"), root);

        // Days of 0 and -5 both purge nothing and report a count of 0.
        assertEquals(0, TrashService.purgeOlderThan(root, 0));
        assertEquals(0, TrashService.purgeOlderThan(root, -5));
        assertEquals(1, TrashService.deletionRoots(root).size());

        // expiredBy lists what purgeOlderThan would remove. With 0 days it must list nothing.
        assertTrue(TrashService.expiredBy(root, 0).isEmpty());
    }

    @Test
    void retentionKeepsWhatIsStillYoungEnough(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.trash(write(volume, "fresh.jpg", "x"), root);

        // An item deleted moments ago is well within 30 days.
        assertTrue(TrashService.expiredBy(root, 30).isEmpty(), "just-deleted is not expired");
        assertEquals(0, TrashService.purgeOlderThan(root, 30));
        assertEquals(1, TrashService.deletionRoots(root).size());
    }

    @Test
    void retentionPurgesOnlyWhatIsPastTheCutoff(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.Entry old = TrashService.trash(write(volume, "old.jpg", "x"), root);
        TrashService.Entry fresh = TrashService.trash(write(volume, "fresh.jpg", "y"), root);

        // Backdate the old one's manifest 40 days.
        long past = System.currentTimeMillis() - 40L * 86_400_000L;
        // The pattern needs the key, a colon, exactly one space and digits. If the manifest were
        // written with other spacing, nothing would be replaced and expiredBy would find nothing.
        String info = Files.readString(old.infoFile().toPath())
                .replaceAll("\"deletedAt\": \\d+", "\"deletedAt\": " + past);
        Files.writeString(old.infoFile().toPath(), info, StandardCharsets.UTF_8);

        assertEquals(1, TrashService.expiredBy(root, 30).size());
        // Only the backdated entry counts. The fresh one, deleted moments later, stays.
        assertEquals(1, TrashService.purgeOlderThan(root, 30));

        List<TrashService.Entry> left = TrashService.deletionRoots(root);
        assertEquals(1, left.size());
        assertEquals(fresh.relPath(), left.get(0).relPath(), "the young one must survive");
    }

    // ── problems worth naming rather than absorbing ─────────────────────────

    @Test
    void theTrashRefusesToSwallowItself(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.Entry entry = TrashService.trash(
                write(new File(volume, "shoots"), "DSC_0001.jpg", "x"), root);

        // Trashing a path that is already inside the bin must throw an IOException rather than
        // nesting the bin in itself.
        assertThrows(IOException.class,
                () -> TrashService.trash(entry.trashedFile(), root));
    }

    @Test
    void aVolumeThatCannotHoldATrashLosesNothing(@TempDir File volume) throws IOException {
        // The photo is written before the trash folder's name is blocked, so the photo itself is
        // ordinary.
        File photo = write(new File(volume, "shoots"), "DSC_0001.jpg", "irreplaceable");

        // Occupy the trash folder's name with something unusable as a folder.
        Files.writeString(new File(volume, ".cullstack-trash").toPath(), "not a directory",
                StandardCharsets.UTF_8);
        // Built after the plain file has taken the name .cullstack-trash, so trash cannot create
        // its folder there.
        TrashService.TrashRoot root = rootIn(volume);

        // The specific exception type is expected. Its location field carries the root's label so
        // the place can be named.
        TrashService.TrashUnavailableException e = assertThrows(
                TrashService.TrashUnavailableException.class,
                () -> TrashService.trash(photo, root));
        assertEquals("Test", e.location, "the UI has to be able to name the place");

        // The failed delete must not have moved or changed the photo.
        assertTrue(photo.isFile(), "the photo must be untouched");
        assertEquals("irreplaceable", Files.readString(photo.toPath()));
    }

    @Test
    void aManifestThatCannotBeWrittenCostsNeitherTheDeleteNorTheItem(@TempDir File volume) throws IOException {
        // A file blocks the info folder, so the manifest cannot be written; the
        // delete itself must still go through and report success.
        TrashService.TrashRoot root = rootIn(volume);
        File photo = write(new File(volume, "shoots"), "DSC_0001.jpg", "raw bytes");

        // Creates the trash folder first so that a plain file can take infoDir's path. That makes
        // manifests impossible to write while filesDir can still be made.
        root.dir().mkdirs();
        Files.writeString(root.infoDir().toPath(), "not a directory",
                StandardCharsets.UTF_8);

        // assertDoesNotThrow passes through trash's return value, so the entry can still be used
        // afterwards.
        TrashService.Entry entry = assertDoesNotThrow(() -> TrashService.trash(photo, root));

        assertFalse(photo.exists(), "the delete happened");
        assertTrue(entry.trashedFile().isFile(), "and the photo is in the bin");

        // itemCount counts what is really in filesDir, while deletionRoots relies on manifests, so
        // the two disagree here by design.
        assertEquals(1, TrashService.itemCount(root),
                "Empty must know it is there");
        // The restore that follows uses the entry returned by trash, since there is no manifest to
        // read, and passes true for recreateParent.
        assertTrue(TrashService.deletionRoots(root).isEmpty(),
                "with no manifest to list it by");

        // The original location is recoverable from the mirrored path alone.
        assertEquals("raw bytes",
                Files.readString(TrashService.restore(entry, true, false).toPath()));
    }

    @Test
    void emptyCountsWhatTheBinHoldsNotWhatItCanDescribe(@TempDir File volume) throws IOException {
        // A manifest is a memo about the trash, not proof of anything in it.
        TrashService.TrashRoot root = rootIn(volume);
        TrashService.trash(write(new File(volume, "a"), "1.jpg", "1"), root);
        TrashService.trash(write(new File(volume, "b"), "2.jpg", "2"), root);

        // Two photos in separate folders give two items.
        assertEquals(2, TrashService.itemCount(root));

        // Lose every manifest, leaving the photos in place.
        try (java.util.stream.Stream<Path> s = Files.walk(root.infoDir().toPath())) {
            // Walks the info tree in reverse order so children are deleted before their parents,
            // because File.delete does not remove a non-empty folder. infoDir itself goes too, and
            // failures are ignored.
            s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }

        assertTrue(TrashService.deletionRoots(root).isEmpty());
        // isEmpty looks at the bin's contents, not its manifests, so it still sees the photos.
        assertFalse(TrashService.isEmpty(root), "the photos are still in there");
        assertTrue(TrashService.itemCount(root) > 0,
                "so Empty has something to do");
        // empty must clear files that have no manifest, after which isEmpty is true.
        assertNull(TrashService.empty(root));
        assertTrue(TrashService.isEmpty(root), "and does it");
    }

    @Test
    void trashingSomethingThatIsNotThereFails(@TempDir File volume) {
        TrashService.TrashRoot root = rootIn(volume);
        // A source that does not exist must throw an IOException.
        assertThrows(IOException.class,
                () -> TrashService.trash(new File(volume, "nope.jpg"), root));
    }

    @Test
    void aBatchCarriesOnPastOneFailure(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File a = write(volume, "a.jpg", "a");
        File missing = new File(volume, "missing.jpg");
        File b = write(volume, "b.jpg", "b");

        List<TrashService.Entry> done = new ArrayList<>();
        // trashBatch appends each success to done and returns an IOException for the failure, or
        // null if all succeed. Here a and b succeed around the missing file, giving 2.
        IOException err = TrashService.trashBatch(List.of(a, missing, b), root, done);

        assertNotNull(err, "the failure should be reported");
        assertEquals(2, done.size(), "the good ones should still have gone through");
    }

    // ── routing ──────────────────────────────────────────────────────────────

    @Test
    void everyWritableBackendGetsTheSameTrash() {
        // SFTP and friends behave like a local root.
        for (FileItem.Source s : new FileItem.Source[] {
                FileItem.Source.LOCAL, FileItem.Source.SFTP, FileItem.Source.WEBDAV,
                FileItem.Source.DROPBOX, FileItem.Source.ONEDRIVE}) {
            // Each of the five writable sources listed above must get a managed trash.
            assertTrue(TrashService.needsManagedTrash(s), s + " should get a trash");
        }
    }

    @Test
    void readOnlyLibrariesGetNoTrash() {
        // The three library-style sources get no managed trash.
        assertFalse(TrashService.needsManagedTrash(FileItem.Source.GOOGLE_PHOTOS));
        assertFalse(TrashService.needsManagedTrash(FileItem.Source.PHOTOS));
        assertFalse(TrashService.needsManagedTrash(FileItem.Source.MOBILE));
    }

    @Test
    void relativePathsAreForwardSlashedAndRefuseOutsiders() {
        // Both paths are made absolute the same way, so on platforms that add a drive prefix the
        // base is still a prefix of the photo's path.
        String root = new File("/vol/photos").getAbsolutePath();
        String photo = new File("/vol/photos/shoots/a.jpg").getAbsolutePath();
        // The result uses forward slashes whatever the platform separator is.
        assertEquals("shoots/a.jpg", TrashService.relativize(root, photo));

        String other = new File("/elsewhere/a.jpg").getAbsolutePath();
        // A path outside the base, or a null base, yields null rather than a path with "..".
        assertNull(TrashService.relativize(root, other));
        assertNull(TrashService.relativize(null, photo));
    }

    @Test
    void joinIsTheInverseOfRelativize(@TempDir File volume) {
        String abs = new File(volume, "shoots/wedding/a.jpg").getAbsolutePath();
        String rel = TrashService.relativize(volume.getAbsolutePath(), abs);
        // Joining the base with the relative path must give back the exact absolute path.
        assertEquals(abs, TrashService.joinPath(volume.getAbsolutePath(), rel));
    }

    @Test
    void theHomeVolumeTrashLivesInTheAppDirectory() {
        File home = new File(System.getProperty("user.home"));
        // A folder under the user's home is routed to the home root, which is a LOCAL root.
        TrashService.TrashRoot root = TrashService.rootFor(new File(home, "Pictures"));
        assertEquals(FileItem.Source.LOCAL, root.source());
        assertTrue(root.trashPath().contains(".cullstack"),
                "home-volume trash should sit in the app directory, was " + root.trashPath());
    }

    @Test
    void aFileAnywhereOnTheHomeFilesystemUsesTheHomeTrash(@TempDir File volume) throws IOException {
        // Everything on the home filesystem shares the home trash, and the
        // base has to be above the file or nothing triaged there matches.
        File home = new File(System.getProperty("user.home"));
        File photo = write(volume, "a.jpg", "x");
        // rootFor chooses the root for a temp-directory file, which may or may not be on home's
        // filesystem.
        TrashService.TrashRoot root = TrashService.rootFor(photo);

        // relativize returns null when the base is not an ancestor, so a non-null result proves
        // the base covers the photo.
        assertNotNull(TrashService.relativize(root.basePath(), photo.getAbsolutePath()),
                "the base " + root.basePath() + " must be above " + photo);

        // sameStore decides which of the two expectations applies on this machine.
        if (TrashService.sameStore(volume, home)) {
            // Same filesystem as home: the home trash, not a freshly made one.
            assertEquals(TrashService.homeRoot(home).trashPath(), root.trashPath(),
                    "one filesystem with home means home's trash, not " + root.trashPath());
        } else {
            // On another filesystem the trash must sit under that root's own base.
            assertNotNull(TrashService.relativize(root.basePath(), root.trashPath()));
        }
    }

    @Test
    void firmlinkedFoldersShareTheHomeTrash() {
        // Folders outside the home directory but on its filesystem use the
        // home trash; this checks the rule against whatever is really there.
        File home = new File(System.getProperty("user.home"));
        // Checks only candidates that exist and share home's filesystem, so on machines where none
        // do, this test asserts nothing.
        for (String path : new String[] {"/private/tmp", "/Library", "/opt",
                                         "/Applications"}) {
            File dir = new File(path);
            if (!dir.isDirectory() || !TrashService.sameStore(dir, home)) continue;

            TrashService.TrashRoot root = TrashService.rootFor(new File(dir, "x.jpg"));
            assertEquals(TrashService.homeRoot(home).trashPath(), root.trashPath(),
                    path + " is on home's filesystem and must use home's trash");
            // The home root's base must also cover the candidate folder, or files there would not
            // relativize.
            assertNotNull(TrashService.relativize(root.basePath(), dir.getAbsolutePath()));
        }
    }

    @Test
    void theHomeVolumeIsNotLabelledAfterItsMountPoint() {
        File home = new File(System.getProperty("user.home"));
        // The label of the home root must be a real name, not blank and not the name of a folder
        // in the path to home.
        String label = TrashService.homeRoot(home).label();

        assertFalse(label.isBlank());
        assertNotEquals("Users", label);
        assertNotEquals(home.getName(), label);
    }

    // ── folders and the bin ──────────────────────────────────────────────────

    @Test
    void aFolderDeletedAfterOneOfItsPhotosJoinsItInTheTrash(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "shoots/wedding");
        File one = write(folder, "DSC_0001.jpg", "one");
        write(folder, "DSC_0002.jpg", "two");

        // The photo goes first.
        TrashService.trash(one, root);

        // Now the folder. It must land next to the photo already in there, not
        // as a separate "wedding_1".
        TrashService.Entry second = TrashService.trash(folder, root);

        // The folder goes to the same mirrored path as the photo already in the bin, so the two
        // end up together.
        File binFolder = new File(root.filesDir(), "shoots/wedding");
        assertEquals(binFolder, second.trashedFile());
        assertTrue(new File(binFolder, "DSC_0001.jpg").isFile());
        assertTrue(new File(binFolder, "DSC_0002.jpg").isFile());
        assertFalse(new File(root.filesDir(), "shoots/wedding_1").exists(), "no _1 folder");
        // The original folder is gone after the move.
        assertFalse(folder.exists());

        // One manifest for the folder is the whole truth: counting the photo's
        // own entry as well would show it twice.
        assertEquals(1, TrashService.deletionRoots(root).size(),
                "the folder's entry stands for both; the photo's own would count twice");

        // Restoring returns everything to where it came from.
        File back = TrashService.restore(second, false, false);
        // Restoring the folder's entry returns both photos, including the one trashed on its own
        // earlier, to their original folder.
        assertEquals(folder, back);
        assertEquals("one", Files.readString(new File(folder, "DSC_0001.jpg").toPath()));
        assertEquals("two", Files.readString(new File(folder, "DSC_0002.jpg").toPath()));
        // No manifest is left over for the photo that was trashed first.
        assertTrue(TrashService.deletionRoots(root).isEmpty(), "nothing left listed");
    }

    @Test
    void aFolderPutBackWhereItsNamesakeNowIsMergesIntoIt(@TempDir File volume) throws IOException {
        // Restoring a folder into a folder in its place is not a conflict:
        // putting 3 photos back next to 5 already there is the obvious ask.
        TrashService.TrashRoot root = rootIn(volume);
        File folder = new File(volume, "wedding");
        write(folder, "a.jpg", "old a");
        write(folder, "b.jpg", "old b");
        // The folder, with a.jpg and b.jpg, is trashed as one entry.
        TrashService.Entry entry = TrashService.trash(folder, root);

        // A newer folder grows at the same path, sharing a name with one file.
        write(folder, "b.jpg", "new b");

        // originalPathOccupied is false when a folder would be restored onto a folder, so a plain
        // restore is allowed.
        assertFalse(TrashService.originalPathOccupied(entry),
                "a folder into a folder is not a conflict");

        // The restore merges into the existing folder. a.jpg comes back, and the existing b.jpg
        // keeps its new content.
        File back = TrashService.restore(entry, false, false);
        assertEquals(folder, back);
        assertEquals("old a", Files.readString(new File(folder, "a.jpg").toPath()));
        assertEquals("new b", Files.readString(new File(folder, "b.jpg").toPath()),
                "never overwritten");

        // The older copy of the file that both had is not thrown away either.
        String[] remaining = folder.list();
        // Worked count: a.jpg restored, the newer b.jpg kept, and the old b.jpg under another name
        // gives 3 entries. No sibling wedding_1 folder is made.
        assertEquals(3, remaining.length,
                "the old b.jpg is kept under a new name: " + String.join(",", remaining));
        assertFalse(new File(volume, "wedding_1").exists());
    }

    @Test
    void anEmptyTrashIsRemovedAndAFullOneIsNot(@TempDir File volume) throws IOException {
        TrashService.TrashRoot root = rootIn(volume);

        TrashService.trash(write(new File(volume, "x"), "a.jpg", "a"), root);
        // removeIfEmpty returns false and leaves the trash folder while it holds a photo.
        assertFalse(TrashService.removeIfEmpty(root), "it holds a photo");
        assertTrue(root.dir().isDirectory());

        assertNull(TrashService.empty(root));
        // After empty it removes the whole trash folder and returns true.
        assertTrue(TrashService.removeIfEmpty(root));
        assertFalse(root.dir().exists(), "no .cullstack-trash left behind");

        // And it is happily recreated by the next delete.
        TrashService.trash(write(new File(volume, "y"), "b.jpg", "b"), root);
        // The next trash call rebuilds the trash folder from nothing.
        assertTrue(new File(root.filesDir(), "y/b.jpg").isFile(),
                "the next delete makes it again");
    }

    @Test
    void aFolderNeverMergesIntoASymbolicLink(@TempDir File volume) throws IOException {
        // A link sitting at the mirrored path must be kept apart, not treated
        // as a folder to drop things into.
        TrashService.TrashRoot root = rootIn(volume);
        File elsewhere = new File(volume, "elsewhere");
        elsewhere.mkdirs();
        File link = new File(volume, "shoots/wedding");
        link.getParentFile().mkdirs();
        try {
            // Some filesystems or platforms cannot create symbolic links, and the test adapts to
            // that.
            Files.createSymbolicLink(link.toPath(), elsewhere.toPath());
        } catch (IOException | UnsupportedOperationException e) {
            // An assumption that fails marks the test as skipped rather than failed.
            Assumptions.assumeTrue(false, "no symbolic links here");
        }

        // Put the link itself in the bin...
        TrashService.trash(link, root);

        // ...so the later folder of the same name must not merge into it.
        File folder = new File(volume, "shoots/wedding");
        // A real folder is created at the path where the link was.
        write(folder, "a.jpg", "a");
        TrashService.trash(folder, root);

        // If the folder had been merged by following the link in the bin, a.jpg would have landed
        // in elsewhere.
        assertEquals(0, elsewhere.list().length, "nothing was moved into the link's target");
        // Any of these naming schemes passes. The only requirement is that something other than
        // the link's name exists under shoots.
        assertTrue(new File(root.filesDir(), "shoots/wedding_1/a.jpg").isFile()
                || new File(root.filesDir(), "shoots/wedding (1)/a.jpg").isFile()
                || Arrays.stream(new File(root.filesDir(), "shoots").list())
                        .anyMatch(n -> !n.equals("wedding")),
                "kept apart under a new name instead");
    }
}
