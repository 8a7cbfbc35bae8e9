/*
 * Checks TrashService's answers on whether a delete can be promised as recoverable, per item, per
 * backend source and per batch. Small helpers build one item per backend, so each assertion varies
 * only where the item lives.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which deletions can be promised as recoverable: decided by the backend an item lives on. */
class DeleteWordingTest {

    /**
     * Each helper gives the item a root-level path built from its name, so two items differ only
     * by backend and name.
     */
    private static FileItem sftp(String name) {
        return FileItem.ofSFTP(name, "/" + name, false, 1, 0, "p");
    }

    private static FileItem webdav(String name) {
        return FileItem.ofWebDAV(name, "/" + name, false, "p");
    }

    private static FileItem dropbox(String name) {
        return FileItem.ofDropbox(name, "/" + name, false, "p");
    }

    /**
     * The relative file is never created here, so the assertion relies on the backend alone, not
     * on the file being present.
     */
    private static FileItem local() {
        return FileItem.ofLocal(new File("x.jpg"));
    }

    @Test
    void localAndTheWritableNetworkBackendsAreRecoverable() {
        assertTrue(TrashService.canBeTrashed(local()));
        assertTrue(TrashService.canBeTrashed(sftp("a.jpg")), "SFTP has a managed trash now");
        assertTrue(TrashService.canBeTrashed(webdav("a.jpg")), "so does WebDAV");
    }

    @Test
    void cloudDeletesAreRecoverableToo() {
        assertTrue(TrashService.canBeTrashed(dropbox("a.jpg")));
    }

    @Test
    void readOnlyLibrariesAreNotTrashable() {
        assertFalse(TrashService.canBeTrashed(FileItem.ofGooglePhotos("a.jpg", "id", false, 1, 0, "p")));
        // Null and the parent-navigation entry must both answer false rather than throw.
        assertFalse(TrashService.canBeTrashed(null));
        assertFalse(TrashService.canBeTrashed(FileItem.parentNav()));
    }

    @Test
    void everyWritableBackendGetsAFolder() {      // so every one of them has somewhere a delete can go
        assertTrue(TrashService.needsManagedTrash(FileItem.Source.SFTP));
        assertTrue(TrashService.needsManagedTrash(FileItem.Source.WEBDAV));
        assertTrue(TrashService.needsManagedTrash(FileItem.Source.LOCAL));
        assertTrue(TrashService.needsManagedTrash(FileItem.Source.DROPBOX));
        assertTrue(TrashService.needsManagedTrash(FileItem.Source.ONEDRIVE));
    }

    /**
     * A batch is recoverable only if every counted item is; one phone item turns the whole answer
     * false.
     */
    @Test
    void oneUnrecoverableItemDowngradesTheWholeBatch() {
        assertTrue(TrashService.allCanBeTrashed(List.of(sftp("a.jpg"), webdav("b.jpg"))));
        // A phone cannot be trashed, so the batch as a whole is not recoverable.
        assertFalse(TrashService.allCanBeTrashed(List.of(sftp("a.jpg"),
            FileItem.ofMobile("c.jpg", "/c.jpg", false, "dev"))),
            "a phone cannot be trashed, so the batch is not recoverable");
    }

    @Test
    void nothingToDeleteIsNotAPromiseOfRecovery() {
        assertFalse(TrashService.allCanBeTrashed(List.of()));
        assertFalse(TrashService.allCanBeTrashed(null));
        // Empty input, null and a list holding only the parent-navigation entry all give false, so
        // a true answer needs at least one real trashable item.
        assertFalse(TrashService.allCanBeTrashed(List.of(FileItem.parentNav())));
    }

    @Test
    void photosItemsAreSkippedRatherThanCountedAgainstTheBatch() {
        // Unlike the phone item, the Photos item does not make the batch false; the SFTP item
        // alone decides the result.
        assertTrue(TrashService.allCanBeTrashed(List.of(sftp("a.jpg"),
            FileItem.ofPhotos("p.jpg", "id", false, 1, 0))));
    }

}
