package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.TrashService.RestorePreflight;
import com.sytera.cullstack.service.TrashService.TrashRoot;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Remote trash, driven entirely through {@link FakeRemoteAdapter} so no server is needed. The fake can
 * refuse renames across "filesystems", refuse to create folders, and fail uploads. The assertions are
 * about what ends up <em>in the fake</em>, because that is the folder tree a server would be left with.
 */
class RemoteTrashTest {

    private static FileItem sftpFile(String path, long size) {
        // The name is whatever follows the last '/'. These items carry the fixed profile id, so a
        // configured-folder stub never matches them.
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path,
                false, size, 0, "fake-profile");
    }

    private static FileItem sftpDir(String path) {
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path,
                true, 0, 0, "fake-profile");
    }

    // --- the happy path ---

    @Test
    void aRemoteFileMovesIntoTheConnectionsTrashUnderItsOriginalPath(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/wedding/DSC_0001.jpg", "raw bytes");

        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/shoots/wedding/DSC_0001.jpg", 9));

        assertFalse(remote.has("/shoots/wedding/DSC_0001.jpg"), "original should be gone");
        assertTrue(remote.has("/.cullstack-trash/files/shoots/wedding/DSC_0001.jpg"),
                "should sit under its mirrored path in the connection's trash");
        assertEquals("raw bytes", remote.read("/.cullstack-trash/files/shoots/wedding/DSC_0001.jpg"));
        // relPath has no leading slash; originalPath keeps the absolute path.
        assertEquals("shoots/wedding/DSC_0001.jpg", entry.relPath());
        assertEquals("/shoots/wedding/DSC_0001.jpg", entry.originalPath());
    }

    @Test
    void itRenamesRatherThanCopying(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/big.mov", "x".repeat(4096));

        TrashService.trashRemote(remote, sftpFile("/shoots/big.mov", 4096));

        // A copy followed by a delete would move the same bytes twice.
        assertEquals(1, remote.moves, "exactly one rename");
        assertEquals(0, remote.deletes, "nothing should be deleted");
    }

    @Test
    void theManifestLandsBesideTheItem(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "x");

        TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 1));

        // The manifest path mirrors the item under info/ with ".json" added.
        String manifest = remote.read("/.cullstack-trash/info/shoots/DSC_0001.jpg.json");
        assertTrue(manifest.contains("\"originalPath\""), manifest);
        assertTrue(manifest.contains("/shoots/DSC_0001.jpg"), manifest);
        assertTrue(manifest.contains("\"SFTP\""), "manifest should record the backend: " + manifest);
    }

    @Test
    void aRemoteFolderGoesInWhole(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/wedding/a.jpg", "a");
        remote.put("/shoots/wedding/raw/b.cr3", "b");

        TrashService.trashRemote(remote, sftpDir("/shoots/wedding"));

        assertFalse(remote.has("/shoots/wedding"));
        assertTrue(remote.has("/.cullstack-trash/files/shoots/wedding/raw/b.cr3"),
                "contents travel with the folder");
    }

    // --- the walls it runs into ---

    @Test
    void everyFolderAboveTheDestinationIsCreated(@TempDir File tmp) throws IOException {
        // A server will not invent missing parents.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/a/b/c/d/e/DSC_0001.jpg", "deep");

        TrashService.trashRemote(remote, sftpFile("/a/b/c/d/e/DSC_0001.jpg", 4));

        assertEquals("deep", remote.read("/.cullstack-trash/files/a/b/c/d/e/DSC_0001.jpg"));
    }

    @Test
    void aFileAtTheConnectionRootStillWorks(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/loose.jpg", "x");

        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/loose.jpg", 1));

        // At the connection root, relPath is just the name.
        assertEquals("loose.jpg", entry.relPath());
        assertTrue(remote.has("/.cullstack-trash/files/loose.jpg"));
    }

    // --- collisions and refusals: the most expensive way to lose the data the tool exists to prevent ---

    @Test
    void theSameRemotePathDeletedTwiceKeepsBoth(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "first");
        TrashService.Entry first = TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 5));

        remote.put("/shoots/DSC_0001.jpg", "second");
        TrashService.Entry second = TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 6));

        // A second delete of one path gets a distinct relPath, and the original path is kept.
        assertNotEquals(first.relPath(), second.relPath(), "the second must not overwrite the first");
        assertEquals("first", remote.read("/.cullstack-trash/files/" + first.relPath()));
        assertEquals("second", remote.read("/.cullstack-trash/files/" + second.relPath()));
        assertEquals("/shoots/DSC_0001.jpg", second.originalPath(), "the renamed copy still knows where it belongs");
    }

    @Test
    void aServerThatRefusesTheTrashFolderLosesNothing(@TempDir File tmp) {
        // A share with no write access to a folder the app decided to make.
        // The original must still be the original when the error arrives.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.refuseAllCreates = true;
        // Seeding with put still works with creates refused. Only folders the service asks for are
        // refused.
        assertDoesNotThrow(() -> remote.put("/shoots/DSC_0001.jpg", "irreplaceable"));

        assertThrows(TrashService.TrashUnavailableException.class,
                () -> TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 13)));

        assertTrue(remote.has("/shoots/DSC_0001.jpg"), "the photo must still be there");
        assertEquals(0, remote.deletes, "nothing may be deleted when the trash is unavailable");
        assertEquals(0, remote.moves, "and nothing half-moved");
    }

    @Test
    void aRefusedRootFallsBackToAFolderNearerTheItem(@TempDir File tmp) throws IOException {
        // The root will not take .cullstack-trash, so the trash goes into a folder nearer the item.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // Only the root trash folder is refused. The next candidate base, /shoots, is then tried.
        remote.refuseCreateUnder = "/.cullstack-trash";
        remote.put("/shoots/DSC_0001.jpg", "raw bytes");

        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 9));

        assertFalse(remote.has("/shoots/DSC_0001.jpg"));
        assertTrue(remote.has("/shoots/.cullstack-trash/files/DSC_0001.jpg"),
                "should have made a trash inside /shoots instead");
        // The path is still the whole truth, whatever the trash is called.
        assertEquals("/shoots/DSC_0001.jpg", entry.originalPath());
    }

    @Test
    void aServerThatAlwaysRejectsMkcolStillWorksIfTheFolderAppears(@TempDir File tmp) throws IOException {
        // Creating a folder always reports failure. If the folder is there for writing anyway, the
        // rest of the job can still be done properly.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "x");
        // The flag is set after seeding, so /shoots already exists. Folder creation now reports
        // failure even though the folder appears.
        remote.createFolderAlwaysFails = true;

        assertDoesNotThrow(() -> TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 1)));
        assertTrue(remote.has("/.cullstack-trash/files/shoots/DSC_0001.jpg"));
    }

    @Test
    void aFailedManifestUploadDoesNotCostTheFile(@TempDir File tmp) throws IOException {
        // The manifest is a convenience; losing it must not cost the file.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // Uploads fail, but put still seeds the file, so only the service's own writes fail. Both
        // the manifest and the index are uploads.
        remote.uploadAlwaysFails = true;
        remote.put("/shoots/DSC_0001.jpg", "raw bytes");

        TrashService.Entry entry = assertDoesNotThrow(
                () -> TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 9)));

        assertEquals("raw bytes", remote.read("/.cullstack-trash/files/shoots/DSC_0001.jpg"));
        assertEquals("/shoots/DSC_0001.jpg", entry.originalPath());
    }

    // --- a trash on the item's own filesystem, not just at the connection root ---

    @Test
    void aTrashIsFoundOnTheItemsOwnFilesystem(@TempDir File tmp) throws IOException {
        // The server lets you place a folder, but refuses a rename across the filesystem boundary.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/temp/shoots/DSC_0001.jpg", "raw bytes");

        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/tank/temp/shoots/DSC_0001.jpg", 9));

        assertFalse(remote.has("/tank/temp/shoots/DSC_0001.jpg"), "original should be gone");
        // Both /tank and /tank/temp are candidate bases inside the separate filesystem, so either
        // placement passes. The test pins only that the trash stays inside /tank.
        assertTrue(remote.has("/tank/.cullstack-trash/files/temp/shoots/DSC_0001.jpg")
                || remote.has("/tank/temp/.cullstack-trash/files/shoots/DSC_0001.jpg"),
                "the trash must land inside /tank, not at the connection root");
        // And not at the connection root.
        assertFalse(remote.has("/.cullstack-trash/files/tank/temp/shoots/DSC_0001.jpg"),
                "a trash at the root cannot hold it and must not be used");
        assertEquals("/tank/temp/shoots/DSC_0001.jpg", entry.originalPath());
    }

    @Test
    void aFailedBaseLeavesNoEmptyFoldersBehind(@TempDir File tmp) throws IOException {
        // Shallowest first means the first thing tried is the root, and the root is the one most
        // likely to be refused. A folder that made no difference has no business being left on a
        // server.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/temp/a.jpg", "x");

        TrashService.trashRemote(remote, sftpFile("/tank/temp/a.jpg", 1));

        // The root trash made during the failed first attempt must be removed.
        assertFalse(remote.has("/.cullstack-trash"),
                "the root trash was created, failed, and should have been cleaned up");
    }

    @Test
    void theWorkingBaseIsRememberedForLaterDeletes(@TempDir File tmp) throws IOException {
        // Nine photos from the one folder should not cost nine rounds of probing.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/temp/a.jpg", "a");
        remote.put("/tank/temp/b.jpg", "b");

        TrashService.trashRemote(remote, sftpFile("/tank/temp/a.jpg", 1));
        int creates = remote.creates;

        TrashService.trashRemote(remote, sftpFile("/tank/temp/b.jpg", 1));

        // Up to two new folders are tolerated on the second delete. Walking the bases again from
        // the root would create more than that.
        assertTrue(remote.creates - creates <= 2,
                "the second delete should go straight to the known-good base, made "
                        + (remote.creates - creates) + " folders");
    }

    @Test
    void candidateBasesRunFromTheRootDownToTheItem() {
        List<String> bases = TrashService.basesToTry("p", "/tank/temp/shoots/a.jpg");
        // Shallowest first, and the item's own path is never a base.
        assertEquals("/", bases.get(0), "shallowest first: one trash per share is tidier");
        assertTrue(bases.contains("/tank"));
        assertTrue(bases.contains("/tank/temp"));
        assertTrue(bases.contains("/tank/temp/shoots"));
        assertFalse(bases.contains("/tank/temp/shoots/a.jpg"), "never the item itself");
    }

    // --- restore ---

    @Test
    void aRemoteItemComesBackToWhereItWas(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/temp/shoots/DSC_0001.jpg", "raw bytes");
        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/tank/temp/shoots/DSC_0001.jpg", 9));
        String trashPath = entry.root().trashPath();
        sftpFile("/tank" + trashPath.substring("/tank".length()) + "/files/" + entry.relPath(), 9);

        String restored = TrashService.restoreRemote(remote, trashedItem(entry), false, false);

        assertEquals("/tank/temp/shoots/DSC_0001.jpg", restored);
        assertEquals("raw bytes", remote.read(restored));
    }

    @Test
    void theOriginalPathIsReadableFromTheTrashPathAlone() {
        // A profile with no known location, opened from the trash view: the path tells the service
        // everything it needs.
        assertEquals("/tank/temp/shoots/a.jpg",
                TrashService.originalPathOf("/tank/.cullstack-trash/files/temp/shoots/a.jpg"));
        assertEquals("/shoots/a.jpg", TrashService.originalPathOf("/.cullstack-trash/files/shoots/a.jpg"));
        assertNull(TrashService.originalPathOf("/shoots/a.jpg"));
        assertNull(TrashService.originalPathOf((String) null));
        // Only a path under a trash's files folder is in the trash.
        assertTrue(TrashService.isInRemoteTrash("/tank/.cullstack-trash/files/a.jpg"));
        // Paths outside any trash's files folder are not in the trash.
        assertFalse(TrashService.isInRemoteTrash("/tank/a.jpg"));
    }

    @Test
    void restoringOntoAnOccupantRefusesUnlessToldToKeepBoth(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "trashed");
        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 7));
        // Work arrives at the old path before the restore does.
        remote.put("/shoots/DSC_0001.jpg", "newer file");

        assertThrows(IOException.class,
                () -> TrashService.restoreRemote(remote, trashedItem(entry), false, false));
        assertEquals("newer file", remote.read("/shoots/DSC_0001.jpg"),
                "a refused restore must not clobber anything");

        // And the alternative is offered rather than silently taken.
        String beside = TrashService.restoreRemote(remote, trashedItem(entry), false, true);
        // With the second flag true, the item goes beside the occupant under another name.
        assertNotEquals("/shoots/DSC_0001.jpg", beside);
        assertEquals("trashed", remote.read(beside));
    }

    // --- a listing that cannot be trusted ---

    @Test
    void aRestoreNeverOverwritesEvenWhenTheListingLies(@TempDir File tmp) throws IOException {
        // The listing cannot say the place is taken. The move has to catch what the list missed, and
        // the occupant must survive.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "trashed");
        TrashService.Entry entry = TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 7));

        remote.put("/shoots/DSC_0001.jpg", "newer file");
        // With listing failing under /shoots, any look-before-move check sees the destination as
        // free. Only the move itself can refuse, and the occupant has to survive that.
        remote.listFailsUnder = "/shoots";   // the listing can no longer be trusted

        assertThrows(IOException.class,
                () -> TrashService.restoreRemote(remote, trashedItem(entry), false, false));

        assertEquals("newer file", remote.read("/shoots/DSC_0001.jpg"), "the occupant must survive");
        assertEquals("trashed", remote.read("/.cullstack-trash/files/shoots/DSC_0001.jpg"),
                "and the trashed copy is still in the trash");
    }

    @Test
    void aSecondDeleteNeverOverwritesTheFirstEvenWhenTheListingLies(@TempDir File tmp) throws IOException {
        // The trash folder's listing fails, so the move itself has to be the check.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "first");
        TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 5));

        remote.put("/shoots/DSC_0001.jpg", "second");
        // Here it is the trash's own listing that fails. The name clash with the first copy can
        // only be caught by the rename.
        remote.listFailsUnder = "/.cullstack-trash";  // the trash's listing is the one that lies

        try {
            TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 6));
        } catch (IOException ignored) {
            // refusing is fine; losing is not
        }
        assertEquals("first", remote.read("/.cullstack-trash/files/shoots/DSC_0001.jpg"),
                "the earlier copy must survive");
        // moves counts both calls. The first trash made one rename, so 2 means the second file
        // also moved, to a new name, rather than being refused.
        assertTrue(remote.has("/shoots/DSC_0001.jpg") || remote.moves == 2,
                "the second is either still in place or moved somewhere new");
    }

    // --- preflight ---

    @Test
    void thePreflightReportsOccupantsAndMissingFoldersForTheWholeBatch(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "a");
        remote.put("/gone/b.jpg", "b");
        remote.put("/fine/c.jpg", "c");
        TrashService.Entry a = TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1));
        TrashService.Entry b = TrashService.trashRemote(remote, sftpFile("/gone/b.jpg", 1));
        TrashService.Entry c = TrashService.trashRemote(remote, sftpFile("/fine/c.jpg", 1));

        // A clean restore sets no flags at all.
        RestorePreflight clean = TrashService.restorePreflight(remote,
                List.of(trashedItem(c)));
        assertFalse(clean.anyOccupied());
        assertFalse(clean.anyMissingParent());

        remote.put("/shoots/a.jpg", "occupant");
        // b.jpg was trashed above, so /gone is already empty. That matters because the fake
        // refuses to delete a non-empty folder, as the later rmdir test shows. Removing it leaves
        // b.jpg with no parent to return to.
        remote.deleteFile("/gone");
        RestorePreflight flags = TrashService.restorePreflight(remote, List.of(
                trashedItem(a), trashedItem(b), trashedItem(c)));
        assertTrue(flags.anyOccupied(), "a.jpg's place is taken");
        assertTrue(flags.anyMissingParent(), "b.jpg's folder is gone");

        // A null adapter reports no occupants rather than throwing.
        assertFalse(TrashService.restorePreflight(null, List.of(trashedItem(a))).anyOccupied(),
                "no connection: nothing to report, nothing to throw");
    }

    /** The item as the trash view would list it, with the entry's size. */
    private static FileItem trashedItem(TrashService.Entry e) {
        // The item is rebuilt in the layout the trash view lists: trash path, then "/files/", then
        // the mirrored relative path. Math.max turns a negative entry size into 0.
        return sftpFile(e.root().trashPath() + "/files/" + e.relPath(), Math.max(0, e.size()));
    }

    // --- finding and emptying trashes this machine has forgotten ---

    @Test
    void aDriveReportsTheTrashesItHolds(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/temp/a.jpg", "x");

        // No roots exist until the first delete creates one.
        assertTrue(TrashService.remoteTrashRoots(remote).isEmpty(), "none until something is deleted");
        TrashService.trashRemote(remote, sftpFile("/tank/temp/a.jpg", 1));

        List<TrashRoot> roots = TrashService.remoteTrashRoots(remote);
        assertEquals(1, roots.size(), "the one that was actually created");
        assertTrue(roots.get(0).trashPath().startsWith("/tank"), roots.get(0).trashPath());
    }

    @Test
    void emptyingARemoteTrashClearsEveryLevel(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "a");
        remote.put("/shoots/deep/b.jpg", "b");
        TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1));
        TrashService.trashRemote(remote, sftpFile("/shoots/deep/b.jpg", 1));
        List<TrashRoot> roots = TrashService.remoteTrashRoots(remote);
        // Both files share /shoots on one filesystem, so they land in one root.
        assertEquals(1, roots.size());

        TrashService.emptyRemote(remote, roots.get(0));

        // The folder remains, so a pane standing in it keeps working...
        assertTrue(remote.has("/.cullstack-trash/files"),
                "the folder stays, so a pane standing in it keeps working");
        // ...but everything in it is gone, at every depth.
        assertFalse(remote.has("/.cullstack-trash/files/shoots"), "nested contents go");
        assertFalse(remote.has("/.cullstack-trash/files/a.jpg"));
        // And an empty trash earns no branch in the sidebar.
        assertTrue(TrashService.remoteTrashRoots(remote).isEmpty(),
                "but an empty bin earns no branch in the sidebar");
    }

    // --- the index: the answer that costs nothing ---

    @Test
    void theDriveAdvertisesItsTrashesInAnIndexAtTheRoot(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // The separate filesystem starts at /tank/temp, so the trash lands at
        // /tank/temp/.cullstack-trash. The index is still written at the connection root.
        remote.separateFilesystemUnder = "/tank/temp";
        remote.put("/tank/temp/bench/a.jpg", "x");
        TrashService.trashRemote(remote, sftpFile("/tank/temp/bench/a.jpg", 1));

        // Written where anything on the account can see it.
        assertTrue(remote.has("/.cullstack-trash-index"), "the drive should advertise it");
        assertTrue(remote.read("/.cullstack-trash-index").contains("/tank/temp/.cullstack-trash"),
                remote.read("/.cullstack-trash-index"));

        // A machine that does not remember the trash finds it from the index alone.
        AppPreferences.forgetTrashPath(remote.getProfileId(), "/tank/temp/.cullstack-trash");
        int createsBefore = remote.creates;
        List<TrashRoot> roots = TrashService.remoteTrashRoots(remote, java.util.List.of());

        assertEquals(1, roots.size(), "the index alone should be enough");
        assertEquals("/tank/temp/.cullstack-trash", roots.get(0).trashPath());
        // Discovery from the index must not create any folder.
        assertEquals(createsBefore, remote.creates);
    }

    @Test
    void aRootThatRefusesTheIndexStillTrashesFine(@TempDir File tmp) throws IOException {
        // A drive that does not accept the write. That must cost nothing else.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.uploadAlwaysFails = true;
        remote.put("/shoots/a.jpg", "x");

        TrashService.Entry entry = assertDoesNotThrow(
                () -> TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1)));

        // The index is written by upload, so with uploads failing none exists, and the trash works
        // anyway.
        assertFalse(remote.has("/.cullstack-trash-index"));
        assertEquals("x", remote.read("/.cullstack-trash/files/" + entry.relPath()));
    }

    @Test
    void emptyingClearsTheBinButKeepsIt(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1));
        assertTrue(remote.has("/.cullstack-trash-index"));
        TrashRoot root = TrashService.remoteTrashRoots(remote).get(0);

        TrashService.emptyRemote(remote, root);

        // The bin remains.
        assertTrue(remote.has(root.trashPath() + "/files"), "the folder should remain");
        assertFalse(remote.has(root.trashPath() + "/files/shoots"), "contents should be gone");
        // The index still knows about it, but does not list it.
        assertTrue(remote.has("/.cullstack-trash-index"), "still known about");
        // Emptied, the root stays in the index but is not listed. A later delete brings it back
        // (line 630).
        assertTrue(TrashService.remoteTrashRoots(remote).isEmpty(), "but not listed");
    }

    @Test
    void aTrashTwoLevelsDownIsFoundFromAnOpenFolder(@TempDir File tmp) throws IOException {
        // The trash was made under /tank/temp, a folder below it is open, and this machine does not
        // remember the trash.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.separateFilesystemUnder = "/tank/temp";
        remote.put("/tank/temp/bench/a.jpg", "x");
        TrashService.trashRemote(remote, sftpFile("/tank/temp/bench/a.jpg", 1));

        com.sytera.cullstack.util.AppPreferences.forgetTrashPath(remote.getProfileId(),
                "/tank/temp/.cullstack-trash");

        // Found by looking along the open path.
        java.util.List<TrashRoot> roots = TrashService.remoteTrashRoots(remote,
                java.util.List.of("/tank/temp/bench"));

        assertEquals(1, roots.size(), "should be found along the open path");
        assertTrue(roots.get(0).trashPath().startsWith("/tank/temp"), roots.get(0).trashPath());
    }

    @Test
    void ancestorsRunDeepestFirst() {
        assertEquals(java.util.List.of("/tank/temp/bench", "/tank/temp", "/tank", "/"),
                TrashService.ancestorsOf("/tank/temp/bench"));
        // The root has only itself as an ancestor.
        assertEquals(java.util.List.of("/"), TrashService.ancestorsOf("/"));
    }

    // --- the folder that is about to be trusted with data ---

    @Test
    void aWritableFolderReportsNoProblem(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/.cullstack-temp/keep", "x");
        assertNull(TrashService.checkTrashFolder(remote, "/.cullstack-temp"));
    }

    @Test
    void aFolderThatExistsButRefusesWritesIsReported(@TempDir File tmp) throws IOException {
        // Over quota, or read-only. The folder is there; the writes are not.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/.cullstack-temp/keep", "x");
        // The folder exists, but the write probe cannot be uploaded.
        remote.uploadAlwaysFails = true;

        String problem = TrashService.checkTrashFolder(remote, "/.cullstack-temp");

        assertNotNull(problem, "a folder that takes no writes must not pass");
        // The message has to point at quota or writes, not at a missing folder.
        assertTrue(problem.toLowerCase().contains("quota") || problem.toLowerCase().contains("write"),
                problem);
    }

    @Test
    void aMissingFolderIsCreated(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // /.cullstack-temp does not exist yet, so the check must create it and still pass.
        remote.put("/shoots/a.jpg", "x");

        assertNull(TrashService.checkTrashFolder(remote, "/.cullstack-temp"));
        assertTrue(remote.has("/.cullstack-temp"), "should have been created");
    }

    @Test
    void aFolderThatCannotBeCreatedIsReported(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        remote.refuseAllCreates = true;

        assertNotNull(TrashService.checkTrashFolder(remote, "/.cullstack-temp"));
    }

    @Test
    void theCheckCleansUpAfterItself(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");

        TrashService.checkTrashFolder(remote, "/.cullstack-temp");

        // The probe written to test writability must be removed afterwards.
        assertFalse(remote.has("/.cullstack-temp/.cullstack-write-probe"),
                "the probe file should be gone");
    }

    @Test
    void aBlankFolderIsNotAComplaint(@TempDir File tmp) {
        // 'Not set' is a normal state; only a folder that cannot be used is a problem.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // A blank or null folder means "not set" and gives null. A null adapter gives a problem.
        assertNull(TrashService.checkTrashFolder(remote, ""));
        assertNull(TrashService.checkTrashFolder(remote, null));
        assertNotNull(TrashService.checkTrashFolder(null, "/.cullstack-temp"));
    }

    @Test
    void aTrailingSlashIsNotASecondPlace() {
        // A folder is typed with whatever slashes the user felt like typing. Both describe one place;
        // the app has to treat them as one.
        assertEquals("/Temp", TrashService.normalisePath("/Temp/"));
        assertEquals("/Temp", TrashService.normalisePath("/Temp"));
        assertEquals("/Temp", TrashService.normalisePath("/Temp///"));
        assertEquals("/a/b",  TrashService.normalisePath("/a//b"));
        assertEquals("/a/b",  TrashService.normalisePath("//a//b//"));
        // Root, empty and null all normalise to "/".
        assertEquals("/",     TrashService.normalisePath("/"));
        assertEquals("/",     TrashService.normalisePath(""));
        assertEquals("/",     TrashService.normalisePath(null));
    }

    @Test
    void twoSpellingsOfAFolderShareOneTrash(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/Temp/a.jpg", "a");
        remote.put("/Temp/b.jpg", "b");

        TrashService.trashRemote(remote, sftpFile("/Temp/a.jpg", 1));
        TrashService.trashRemote(remote, sftpFile("/Temp/b.jpg", 1));

        // One trash, one branch - and not a twin at /Temp//.cullstack-trash.
        assertEquals(1, TrashService.remoteTrashRoots(remote).size(), "one folder, one trash");
        assertFalse(remote.has("/Temp//.cullstack-trash"), "no doubled-slash twin");
    }

    @Test
    void aFolderRestoredByItsSlashedNameTakesItsManifestWithIt(@TempDir File tmp) throws IOException {
        // A folder listed with a trailing slash must still find the manifest written without one,
        // and take it along on restore.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp, FileItem.Source.WEBDAV);
        remote.put("/shoot/a.jpg", "a");
        // The folder is named with a trailing slash, but its manifest is written at
        // info/shoot.json, without one.
        TrashService.trashRemote(remote, FileItem.ofWebDAV("shoot", "/shoot/", true, remote.getProfileId()));
        assertTrue(remote.has("/.cullstack-trash/info/shoot.json"), "manifest written");

        // The listing names it the way a server would: with a trailing slash.
        FileItem item = FileItem.ofWebDAV("shoot", "/.cullstack-trash/files/shoot/", true, remote.getProfileId());
        // The trailing slash is dropped when the original path is read back.
        assertEquals("/shoot", TrashService.originalPathOf(item));

        // The first boolean is false here and in the other restores. The second, false, means
        // refuse a taken destination; line 298 passes true to restore beside it instead.
        assertEquals("/shoot", TrashService.restoreRemote(remote, item, false, false));
        assertEquals("a", remote.read("/shoot/a.jpg"));
        assertFalse(remote.has("/.cullstack-trash/info/shoot.json"), "the manifest goes with it");
    }

    @Test
    void ancestorsIgnoreATrailingSlash() {
        // The walk for an open path must not look up 'temp/', a spelling nothing writes.
        assertEquals(com.sytera.cullstack.service.TrashService.ancestorsOf("/tank/temp"),
                com.sytera.cullstack.service.TrashService.ancestorsOf("/tank/temp/"));
    }

    @Test
    void anEmptiedBinLeavesNoBranchButIsFoundAgainAtOnce(@TempDir File tmp) throws IOException {
        // An emptied bin disappears from the sidebar, and comes back as soon as something is deleted.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "a");
        TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1));
        assertEquals(1, TrashService.remoteTrashRoots(remote).size());

        TrashService.emptyRemote(remote, TrashService.remoteTrashRoots(remote).get(0));
        assertTrue(TrashService.remoteTrashRoots(remote).isEmpty(),
                "nothing to show");

        // New deletions make it reappear without anyone touching the index.
        remote.put("/shoots/b.jpg", "b");
        TrashService.trashRemote(remote, sftpFile("/shoots/b.jpg", 1));
        assertEquals(1, TrashService.remoteTrashRoots(remote).size());
    }

    // --- a trash stored in the folder the user asked for ---

    private static void withConfigured(FakeRemoteAdapter remote, String folder,
                                       org.junit.jupiter.api.function.Executable body) throws Throwable {
        // The real source reads machine-local preferences, which must neither be written from a test
        // nor allowed to leak into the user's session.
        java.util.function.Function<String, String> saved = TrashService.configuredFolderSource;
        // Only this remote's profile id gets the folder; every other id reads as not configured.
        // That is why the tests inside withConfigured build items with sftpFileOn, which carries
        // that id, and not with sftpFile.
        TrashService.configuredFolderSource = profileId ->
                remote.getProfileId().equals(profileId) ? folder : null;
        try {
            body.execute();
        } finally {
            // Restored in finally, so a failing assertion inside the body cannot leave the stubbed
            // source in place for later tests.
            TrashService.configuredFolderSource = saved;
        }
    }

    private static FileItem sftpFileOn(FakeRemoteAdapter remote, String path) {
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path, false, 1, 0,
                remote.getProfileId());
    }

    @Test
    void theConfiguredFolderIsTheTrashNotAPlaceToMakeOne(@TempDir File tmp) throws Throwable {
        // The configured folder is the bin itself; no .cullstack-trash is made inside it.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        withConfigured(remote, "/.cullstack-temp", () -> {

            var entry = TrashService.trashRemote(remote, sftpFileOn(remote, "/shoots/a.jpg"));

            assertTrue(remote.has("/.cullstack-temp/files/shoots/a.jpg"), "the folder itself is the trash");
            // The configured folder is the trash itself: files/ and info/ sit directly inside it.
            assertFalse(remote.has("/.cullstack-temp/.cullstack-trash"), "never a trash inside a trash");
            assertFalse(remote.has("/.cullstack-trash"), "and no second one beside it");
            assertEquals("/shoots/a.jpg", entry.originalPath());
            assertEquals("/.cullstack-temp", entry.root().trashPath());
        });
    }

    @Test
    void aConfiguredFolderIsRecognisedAsATrashEverywhereTheUiAsks(@TempDir File tmp) throws Throwable {
        // The files inside a configured folder must get Put Back like any other trash.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "raw bytes");
        withConfigured(remote, "/.cullstack-temp", () -> {
            TrashService.trashRemote(remote, sftpFileOn(remote, "/shoots/a.jpg"));
            FileItem inTrash = sftpFileOn(remote, "/.cullstack-temp/files/shoots/a.jpg");

            // Put Back is offered...
            assertTrue(TrashService.isInRemoteTrash(inTrash), "Put Back must be offered");
            // ...the folder itself is the entry...
            assertTrue(TrashService.isRemoteTrashFilesRoot(
                    FileItem.ofSFTP("files", "/.cullstack-temp/files", true, 0, 0, remote.getProfileId())),
                    "the branch is the trash");
            // ...but the folder itself cannot be put back.
            assertFalse(TrashService.isInRemoteTrash(
                    FileItem.ofSFTP("files", "/.cullstack-temp/files", true, 0, 0, remote.getProfileId())),
                    "but it cannot itself be put back");
            assertFalse(TrashService.isInRemoteTrash(sftpFileOn(remote, "/shoots/b.jpg")));
            // Empty Trash knows which trash this is, at which level and which share.
            var root = TrashService.remoteTrashRootContaining(inTrash);
            assertNotNull(root, "Empty must know which trash this is");
            assertEquals("/.cullstack-temp", root.trashPath());
            // A configured folder directly at the connection root has "/" as its base, so relative
            // paths mirror from the root.
            assertEquals("/", root.basePath());
            // The sidebar shows the folder itself, not a second .cullstack-trash inside it.
            assertEquals(java.util.List.of("/.cullstack-temp"),
                    TrashService.remoteTrashRoots(remote).stream().map(TrashRoot::trashPath).toList());
            // And the original path is read off the layout alone.
            assertEquals("/shoots/a.jpg", TrashService.originalPathOf(inTrash));

            // Put Back should actually work.
            String dest = TrashService.restoreRemote(remote, inTrash, false, false);
            assertEquals("/shoots/a.jpg", dest);
            assertEquals("raw bytes", remote.read(dest));
            assertFalse(remote.has("/.cullstack-temp/info/shoots/a.jpg.json"), "the manifest goes with it");
        });
    }

    @Test
    void deletingInsideAConfiguredTrashDoesNotNestIt(@TempDir File tmp) throws Throwable {
        // Deleting inside the view must not grow a bin inside the bin.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        withConfigured(remote, "/.cullstack-temp", () -> {
            TrashService.trashRemote(remote, sftpFileOn(remote, "/shoots/a.jpg"));
            FileItem inTrash = sftpFileOn(remote, "/.cullstack-temp/files/shoots/a.jpg");

            // An item already inside the configured trash is refused rather than trashed again.
            assertThrows(IOException.class, () -> TrashService.trashRemote(remote, inTrash));

            assertTrue(remote.has("/.cullstack-temp/files/shoots/a.jpg"), "still where it was");
            assertFalse(remote.has("/.cullstack-temp/files/.cullstack-temp"), "no nest");
        });
    }

    @Test
    void aConfiguredFolderInsideAShareMirrorsFromThatShare(@TempDir File tmp) throws Throwable {
        // A folder configured inside a share mirrors paths relative to that share.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/tank/photos/a.jpg", "a");
        remote.put("/other/b.jpg", "b");
        // Configured inside /tank, paths mirror relative to /tank: /tank/photos/a.jpg becomes
        // files/photos/a.jpg.
        withConfigured(remote, "/tank/.cullstack-temp", () -> {

            var entry = TrashService.trashRemote(remote, sftpFileOn(remote, "/tank/photos/a.jpg"));
            assertTrue(remote.has("/tank/.cullstack-temp/files/photos/a.jpg"));
            assertEquals("/tank/photos/a.jpg", entry.originalPath());
            // And read back off the path alone, in the shape the listing really has.
            assertEquals("/tank/photos/a.jpg",
                    TrashService.originalPathOf(sftpFileOn(remote, "/tank/.cullstack-temp/files/photos/a.jpg")));

            // Outside the configured folder's share, the configured folder is not used.
            var elsewhere = TrashService.trashRemote(remote, sftpFileOn(remote, "/other/b.jpg"));
            // /other is not under /tank, so this delete falls back to the search.
            assertFalse(remote.has("/tank/.cullstack-temp/files/other/b.jpg"),
                    "not under the configured folder's share, so not in it");
            // Landed wherever found, still recoverable.
            assertEquals("/other/b.jpg", elsewhere.originalPath());
            assertEquals("b", remote.read(elsewhere.root().trashPath() + "/files/" + elsewhere.relPath()));
        });
    }

    @Test
    void aConfiguredFolderOutsideTheNamespaceIsRefused(@TempDir File tmp) throws Throwable {
        // A configured folder without a .cullstack name could be a folder of the user's own.
        // The check has to say so.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        remote.put("/Photos/keep.jpg", "precious");

        // /Photos has no .cullstack name, so it is never treated as the configured trash. Deletes
        // fall back to the search at the root.
        withConfigured(remote, "/Photos", () -> {
            // The trash is not there however much is asked of it.
            assertNull(TrashService.configuredTrashFolder(remote.getProfileId()),
                    "a folder anyone could own is not a trash");

            // And the Test button has to say why, not merely pass.
            String problem = TrashService.checkTrashFolder(remote, "/Photos");
            assertNotNull(problem, "the Test button has to say so");
            // The reported problem has to name the .cullstack requirement.
            assertTrue(problem.contains(".cullstack"), problem);

            // A delete against it lands in the search instead - never inside the user's folder.
            TrashService.trashRemote(remote, sftpFileOn(remote, "/shoots/a.jpg"));
            assertTrue(remote.has("/.cullstack-trash/files/shoots/a.jpg"), "the search took over");
            assertFalse(remote.has("/Photos/files"), "nothing was made inside the user's folder");
            // And the user's own files are not taken for trash.
            assertFalse(TrashService.isInRemoteTrash(sftpFileOn(remote, "/Photos/keep.jpg")));
        });

        // Only names in the .cullstack namespace qualify.
        assertTrue(TrashService.isNamespaced("/.cullstack-temp"));
        assertTrue(TrashService.isNamespaced("/tank/.cullstack-trash"));
        assertFalse(TrashService.isNamespaced("/tank/trash"));
        assertFalse(TrashService.isNamespaced("/"));
    }

    @Test
    void oneCrossFilesystemDeleteDoesNotAbandonTheConfiguredFolder(@TempDir File tmp) throws Throwable {
        // If one failed rename wrote the configured folder off, the remaining deletes would quietly
        // leave it.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // The configured folder at the root can hold /other items but not /tank ones. A failure
        // for one folder must not disqualify it for the rest.
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/photos/a.jpg", "a");
        remote.put("/other/shoot/b.jpg", "b");
        remote.put("/tank/photos/c.jpg", "c");
        withConfigured(remote, "/.cullstack-temp", () -> {

            // First, across the boundary: the configured folder cannot hold it.
            var first = TrashService.trashRemote(remote, sftpFileOn(remote, "/tank/photos/a.jpg"));
            // The first delete crosses into /tank, so it lands in a trash on /tank instead.
            assertTrue(first.root().trashPath().startsWith("/tank"), first.root().trashPath());

            // But the file that IS on the root's filesystem still goes where it was told to.
            var second = TrashService.trashRemote(remote, sftpFileOn(remote, "/other/shoot/b.jpg"));
            // The next delete, from /other, still goes to the configured folder.
            assertEquals("/.cullstack-temp", second.root().trashPath(),
                    "the folder the user named must not have been written off");
            assertTrue(remote.has("/.cullstack-temp/files/other/shoot/b.jpg"));

            // And once it is known to be on another filesystem, a delete beside the first does not
            // try the configured folder again.
            int probes = remote.creates;
            var third = TrashService.trashRemote(remote, sftpFileOn(remote, "/tank/photos/c.jpg"));
            assertTrue(third.root().trashPath().startsWith("/tank"));
            assertEquals(probes, remote.creates, "the third delete should not probe the configured folder again");
            assertFalse(remote.has("/.cullstack-temp/files/tank"), "no second attempt at the configured folder for that folder");
        });
    }

    @Test
    void savingTheProfileForgetsWhatTheSessionLearned(@TempDir File tmp) throws Throwable {
        // The session remembers which folders failed; saving the profile forgets that.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // /tank is a separate filesystem, so the configured folder at the root cannot take
        // /tank/a.jpg. The session records that verdict until forgetSession clears it.
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/a.jpg", "a");
        remote.put("/tank/b.jpg", "b");
        withConfigured(remote, "/.cullstack-temp", () ->
            TrashService.trashRemote(remote, sftpFileOn(remote, "/tank/a.jpg")));
        assertFalse(remote.has("/.cullstack-temp/files/tank"), "could not reach /tank");

        // The user fixes the folder and saves the profile.
        TrashService.forgetSession(remote.getProfileId());

        withConfigured(remote, "/tank/.cullstack-temp", () -> {
            var entry = TrashService.trashRemote(remote, sftpFileOn(remote, "/tank/b.jpg"));
            assertEquals("/tank/.cullstack-temp", entry.root().trashPath(),
                    "the corrected folder must be tried, not the stale verdict");
        });
    }

    @Test
    void aFailedAttemptRemovesOnlyTheFoldersItMade(@TempDir File tmp) throws Throwable {
        // /backup/.cullstack-temp/files existed before anything was tried. Cleanup after a failed
        // attempt may remove only what the attempt itself made.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // These three folders exist before any attempt. Cleanup after the failed rename has to
        // leave them, and may remove only what it added beneath them.
        remote.createFolder("/backup");
        remote.createFolder("/backup/.cullstack-temp");
        remote.createFolder("/backup/.cullstack-temp/files");
        // Items under /backup/shoot cannot be renamed into /backup/.cullstack-temp. The configured
        // attempt therefore fails after making folders of its own.
        remote.separateFilesystemUnder = "/backup/shoot";
        remote.put("/backup/shoot/a.jpg", "x");

        withConfigured(remote, "/backup/.cullstack-temp", () -> {
            // A separate filesystem, so the rename into the configured folder fails.
            var entry = TrashService.trashRemote(remote, sftpFileOn(remote, "/backup/shoot/a.jpg"));
            // The failed configured attempt falls through to a trash on the item's own filesystem.
            assertTrue(entry.root().trashPath().startsWith("/backup/shoot"), "landed on its own filesystem");

            // The trash the user configured was there before, and must still be.
            assertTrue(remote.has("/backup/.cullstack-temp/files"), "was there before; must stay");
            // And clean-up must not have taken the folders above it.
            assertTrue(remote.has("/backup/.cullstack-temp"), "the user's configured folder must stay");
            assertTrue(remote.has("/backup"), "and the share above it");
            // What the attempt itself made is not worth keeping.
            assertFalse(remote.has("/backup/.cullstack-temp/files/shoot"), "what the attempt made goes");
        });
    }

    @Test
    void emptyingAConfiguredTrashClearsItAndKeepsIt(@TempDir File tmp) throws Throwable {
        // Clearing the folder is not removing it: the bin keeps working afterwards.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "x");
        withConfigured(remote, "/.cullstack-temp", () -> {
            TrashService.trashRemote(remote, sftpFileOn(remote, "/shoots/a.jpg"));
            TrashService.emptyRemote(remote, TrashService.remoteTrashRootContaining(
                    sftpFileOn(remote, "/.cullstack-temp/files/shoots/a.jpg")));

            assertTrue(remote.has("/.cullstack-temp/files"), "the bin stays");
            assertFalse(remote.has("/.cullstack-temp/files/shoots"), "its contents do not");
        });
    }

    // --- the trash that would hold its own deletions ---

    @Test
    void theRemoteTrashRefusesToSwallowItself(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/DSC_0001.jpg", "x");
        TrashService.trashRemote(remote, sftpFile("/shoots/DSC_0001.jpg", 1));   // creates the trash

        // A path under a trash's files folder is refused.
        assertThrows(IOException.class,
                () -> TrashService.trashRemote(remote, sftpFile("/.cullstack-trash/files/shoots/DSC_0001.jpg", 1)));
    }

    @Test
    void theConnectionRootItselfCannotBeTrashed(@TempDir File tmp) {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // sftpDir("/") is the connection root itself, which has no parent to mirror under.
        assertThrows(IOException.class,
                () -> TrashService.trashRemote(remote, sftpDir("/")));
    }

    @Test
    void aDisconnectedBackendFailsBeforeTouchingAnything(@TempDir File tmp) {
        // A null adapter fails with IOException before anything is touched.
        assertThrows(IOException.class,
                () -> TrashService.trashRemote(null, sftpFile("/shoots/a.jpg", 1)));
    }

    // --- a different spelling of the same trash is still one trash ---

    @Test
    void twoSpellingsOfOneTrashMakeOneBranch(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        java.util.prefs.Preferences node = java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class);
        String key = "trash.known." + remote.getProfileId();
        String prior = node.get(key, null);
        try {
            // The trash is made under /Temp...
            remote.separateFilesystemUnder = "/Temp";
            remote.put("/Temp/a.jpg", "x");
            TrashService.trashRemote(remote, sftpFile("/Temp/a.jpg", 1));

            // ...but the remembered paths hold a second spelling of it.
            java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).put(
                    "trash.known." + remote.getProfileId(), "/Temp//.cullstack-trash\n/Temp/.cullstack-trash");
            // The raw preference entry is a newline-separated list holding a doubled-slash spelling
            // and the canonical one. Reading it back must collapse the two into the single canonical
            // path.
            assertEquals(java.util.List.of("/Temp/.cullstack-trash"),
                    AppPreferences.getKnownTrashPaths(remote.getProfileId()),
                    "the stale spelling should be cleaned on the way out");

            // Even with both spellings of the open path passed in by the caller.
            java.util.List<TrashRoot> roots = TrashService.remoteTrashRoots(
                    remote, java.util.List.of("/Temp/sub", "/Temp"));

            assertEquals(1, roots.size(), "one trash, one branch: "
                    + roots.stream().map(TrashRoot::trashPath).toList());
            // Passing both an open folder and its parent must still yield one root. Here /Temp/sub and
            // /Temp both lead to /Temp/.cullstack-trash.
            assertEquals("/Temp/.cullstack-trash", roots.get(0).trashPath());
            // And the remembered paths have been rewritten in canonical form.
            assertEquals("/Temp/.cullstack-trash",
                    java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class)
                            .get("trash.known." + remote.getProfileId(), ""));
        } finally {
            if (prior == null) node.remove(key); else node.put(key, prior);
        }
    }

    @Test
    void separateTrashesOnOneDriveKeepSeparateBranches(@TempDir File tmp) throws IOException {
        // Spellings collapse; two genuinely different trashes stay two.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        // Separate filesystems give two trashes, one at the root and one at /tank, and both are
        // listed.
        remote.separateFilesystemUnder = "/tank";
        remote.put("/tank/a.jpg", "a");
        remote.put("/shoots/b.jpg", "b");
        TrashService.trashRemote(remote, sftpFile("/tank/a.jpg", 1));
        TrashService.trashRemote(remote, sftpFile("/shoots/b.jpg", 1));

        java.util.List<String> paths = TrashService.remoteTrashRoots(remote).stream()
                .map(TrashRoot::trashPath).sorted().toList();
        assertEquals(java.util.List.of("/.cullstack-trash", "/tank/.cullstack-trash"), paths);
    }

    // --- emptying holds up to what it is doing ---
    //
    // A refused delete must not be reported as emptied.

    @Test
    void aDeleteThatFailsFailsEmptyLoudly(@TempDir File tmp) throws IOException {
        // Refused further down than the trash sits.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoot/a.jpg", "a");
        remote.put("/shoot/deep/b.jpg", "b");
        TrashService.trashRemote(remote, sftpFile("/shoot/a.jpg", 1));
        TrashService.trashRemote(remote, sftpFile("/shoot/deep/b.jpg", 1));
        TrashRoot root = TrashService.remoteTrashRoots(remote).get(0);
        // The refusal sits two levels below the top entry. Emptying has to report that path, not
        // just fail at the top.
        remote.deleteFailsUnder = root.trashPath() + "/files/shoot/deep";

        java.io.IOException e = assertThrows(java.io.IOException.class,
                () -> TrashService.emptyRemote(remote, root));

        assertTrue(e.getMessage().contains("/files/shoot/deep"), "names the path: " + e.getMessage());
        // And what could not be deleted is still there.
        assertTrue(remote.has(root.trashPath() + "/files/shoot/deep/b.jpg"), "the refused file is still there");
    }

    @Test
    void emptyCanBeStoppedBetweenEntries(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        for (int i = 0; i < 6; i++) {
            remote.put("/shoot/" + i + ".jpg", "" + i);
            TrashService.trashRemote(remote, sftpFile("/shoot/" + i + ".jpg", 1));
        }
        TrashRoot root = TrashService.remoteTrashRoots(remote).get(0);

        java.util.List<String> deleted = new java.util.ArrayList<>();
        // The array lets the lambda change the counter. The post-increment compares the old value,
        // so the first three checks (0, 1, 2) answer "keep going" and the fourth answers "stop".
        // With six entries, the stop lands part way through.
        int[] checks = {0};
        assertThrows(com.sytera.cullstack.service.Transfers.Cancelled.class,
                () -> TrashService.emptyRemote(remote, root,
                        () -> checks[0]++ >= 3, deleted::add));

        // Stopped part way, and reported part way - not all or nothing.
        assertTrue(deleted.size() >= 1 && deleted.size() < 6, "stopped part way: " + deleted);
    }

    @Test
    void aFolderOnABackendWithoutRecursiveDeleteIsWalkedAndTickedToTheCount(@TempDir File tmp) throws IOException {
        // The fake refuses to delete a non-empty folder, as rmdir does, so the folder has to be walked,
        // and the walk has to tick once for every file the count reported.
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoot/a.jpg", "a");
        remote.put("/shoot/day2/b.jpg", "b");
        remote.put("/shoot/day2/raw/c.cr3", "c");
        assertThrows(java.io.IOException.class, () -> remote.deleteFile("/shoot"),
                "the fake refuses like rmdir does");

        // Element 0 of the count is the figure the ticks are held to. For three files in three
        // nested folders it is 3 (line 1007), so folders are not counted.
        long total = RemoteCopy.count(remote, "/shoot", () -> false)[0];

        java.util.List<String> ticks = new java.util.ArrayList<>();
        com.sytera.cullstack.service.TrashService.deleteRemoteTree(
                remote, "/shoot", () -> false, ticks::add);

        assertFalse(remote.has("/shoot"), "folder and everything in it gone");
        // One tick per counted file. Extra ticks for the folders the walk removes would overshoot
        // the count.
        assertEquals(total, ticks.size(), "one tick per counted file, so the bar can finish");
        assertEquals(3L, total);
    }

    @Test
    void parentOfUsesServerSyntaxNotThePlatforms() {
        // Paths are the server's business; on Windows java.io.File would answer with backslashes.
        assertEquals("/a/b", TrashService.parentOf("/a/b/c.jpg"));
        assertEquals("/a", TrashService.parentOf("/a/b"));
        // A trailing slash is ignored, and the parent of the root is the root.
        assertEquals("/a", TrashService.parentOf("/a/b/"));
        assertEquals("/", TrashService.parentOf("/a"));
        assertEquals("/", TrashService.parentOf("/"));
        assertNull(TrashService.parentOf(null));
    }

    @Test
    void aRemoteFolderDeletedAfterOneOfItsPhotosJoinsItInTheTrash(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/wedding/a.jpg", "one");
        remote.put("/shoots/wedding/b.jpg", "two");

        TrashService.trashRemote(remote, sftpFile("/shoots/wedding/a.jpg", 3));
        // Now trash the folder that held the photo already in the trash.
        TrashService.trashRemote(remote, sftpDir("/shoots/wedding"));

        // Both photos under the one name - not /shoots/wedding_1.
        assertTrue(remote.has("/.cullstack-trash/files/shoots/wedding/a.jpg"));
        assertTrue(remote.has("/.cullstack-trash/files/shoots/wedding/b.jpg"));
        // The folder joins the folder already in the trash under the same name instead of taking a
        // numbered one.
        assertFalse(remote.has("/.cullstack-trash/files/shoots/wedding_1"), "no _1 folder");
        assertFalse(remote.has("/shoots/wedding"));
        // The photo's own manifest is gone; the folder's manifest covers it.
        assertFalse(remote.has("/.cullstack-trash/info/shoots/wedding/a.jpg.json"),
                "the folder's entry now stands for the photo too");

        // Restoring the folder sees no conflict and lands the contents at their home.
        remote.put("/shoots/wedding/new.jpg", "new");
        List<FileItem> batch = List.of(sftpDir("/.cullstack-trash/files/shoots/wedding"));
        // Restoring a folder onto an existing folder merges into it. new.jpg at the destination is
        // not counted as occupying it.
        assertFalse(TrashService.restorePreflight(remote, batch).anyOccupied(),
                "a folder into a folder is not a conflict");
        String restored = TrashService.restoreRemote(remote,
                sftpDir("/.cullstack-trash/files/shoots/wedding"), false, false);
        assertEquals("/shoots/wedding", restored);
        assertEquals("one", remote.read("/shoots/wedding/a.jpg"));
        assertEquals("two", remote.read("/shoots/wedding/b.jpg"));
        assertEquals("new", remote.read("/shoots/wedding/new.jpg"));
        assertFalse(remote.has("/shoots/wedding_1"));
    }

    @Test
    void anEmptiedRemoteTrashIsRemovedAndDroppedFromTheIndex(@TempDir File tmp) throws IOException {
        FakeRemoteAdapter remote = new FakeRemoteAdapter(tmp);
        remote.put("/shoots/a.jpg", "a");
        TrashService.trashRemote(remote, sftpFile("/shoots/a.jpg", 1));
        TrashRoot root = TrashService.remoteTrashRootContaining(
                sftpFile("/.cullstack-trash/files/shoots/a.jpg", 1));
        assertNotNull(root);
        // A root holding an entry is not removable. removeRemoteIfEmpty succeeds only after
        // emptyRemote, and it also drops the root from the index.
        assertFalse(TrashService.removableWhenEmpty(remote, root), "it holds a photo");

        TrashService.emptyRemote(remote, root);
        assertTrue(TrashService.removeRemoteIfEmpty(remote, root));

        // No ".cullstack-trash" left on the server, and the index no longer advertises it.
        assertFalse(remote.has("/.cullstack-trash"), "no .cullstack-trash left on the server");
        assertFalse(TrashService.readIndex(remote).contains("/.cullstack-trash"));
    }
}
