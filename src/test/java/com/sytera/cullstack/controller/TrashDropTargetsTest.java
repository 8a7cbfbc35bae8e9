/*
 * Tests the rule that refuses a drag-and-drop whose target counts as trash, through
 * MainController.dropLandsInTrash and TrashService.isInLocalTrash. While the pane shows its trash
 * virtual view, every target is refused, including a drop on the pane's own area (null target).
 * With no virtual view, ordinary local and SFTP folders accept the drop. The bin at a volume root,
 * the bin under the home settings folder, a remote bin, and anything nested inside any of them are
 * refused.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.TrashService;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrashDropTargetsTest {

    /**
     * Wraps a real temp directory as a local item.
     */
    private static FileItem localDir(File f) {
        return FileItem.ofLocal(f);
    }

    private static FileItem sftpDir(String path) {
        // The name is the last path segment: "/shoots/wedding" gives "wedding". A path with no
        // slash gives -1 + 1 = 0, so the whole string.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Every call passes the same flag, sizes and profile id, so tiles differ only by name and
        // path.
        return FileItem.ofSFTP(name, path, true, 0L, 0L, "fake-profile");
    }

    // --- the pane's own trash view: nothing under it is a folder to move into -

    @Test
    void everyDropIsRefusedWhileTheTrashOverviewIsShowing(@TempDir File tmp) {
        // A non-null trash view as the first argument is enough to refuse the drop, whatever the
        // target is.
        PaneState.VirtualView trash = PaneState.VirtualView.trash();

        assertTrue(MainController.dropLandsInTrash(trash, null),
                "the pane's own area");
        assertTrue(MainController.dropLandsInTrash(trash, localDir(tmp)),
                "a tile for a drive");
        assertTrue(MainController.dropLandsInTrash(trash, sftpDir("/shoots")),
                "a remote tile");
    }

    @Test
    void anOrdinaryFolderTakesADrop(@TempDir File tmp) {
        // A null view is the normal folder view. A null target is a drop onto the pane's own
        // folder.
        assertFalse(MainController.dropLandsInTrash(null, localDir(tmp)));
        assertFalse(MainController.dropLandsInTrash(null, sftpDir("/shoots/wedding")));
        assertFalse(MainController.dropLandsInTrash(null, null),
                "the pane's own folder");
    }

    // --- a bin and what is inside it ---------------------------------------

    @Test
    void aVolumeTrashAndItsContentsAreRefused(@TempDir File volume) {
        // None of these folders is created on disk, so the checks below pass on path shape alone.
        File trash = new File(volume, ".cullstack-trash");
        File files = new File(trash, "files");

        // The folder sits two levels below files, so membership is decided by ancestry and not
        // just by the immediate parent.
        File shoots = new File(files, "shoots" + File.separator + "wedding");

        assertTrue(TrashService.isInLocalTrash(trash));
        assertTrue(TrashService.isInLocalTrash(files));
        assertTrue(TrashService.isInLocalTrash(shoots));

        // With no virtual view, a local target inside the bin is still refused.
        assertTrue(MainController.dropLandsInTrash(null, localDir(files)));
        assertTrue(MainController.dropLandsInTrash(null, localDir(shoots)));

        // Only the bin and what lies under it count as trash. Its parent volume and a sibling
        // folder do not.
        assertFalse(TrashService.isInLocalTrash(volume), "the volume itself is fine");
        assertFalse(TrashService.isInLocalTrash(new File(volume, "shoots")));
    }

    @Test
    void theHomeTrashIsRefused() {
        // The home bin is .cullstack/trash under the user's home folder. It is built from the
        // user.home property, so the test needs no temp directory.
        File home = new File(System.getProperty("user.home"));
        File trash = new File(new File(home, ".cullstack"), "trash");

        assertTrue(TrashService.isInLocalTrash(trash));
        assertTrue(TrashService.isInLocalTrash(new File(trash, "files")));

        assertFalse(TrashService.isInLocalTrash(new File(home, ".cullstack")),
                "the settings folder is not the bin");
        assertFalse(TrashService.isInLocalTrash(new File(home, "Pictures")));

        // A null file answers false rather than throwing.
        assertFalse(TrashService.isInLocalTrash(null));
    }

    @Test
    void aRemoteTrashIsRefused() {
        // Remote paths are refused by the same .cullstack-trash naming, both at the files level
        // and deeper.
        assertTrue(MainController.dropLandsInTrash(null, sftpDir("/.cullstack-trash/files")));
        assertTrue(MainController.dropLandsInTrash(null,
                sftpDir("/.cullstack-trash/files/shoots/wedding")));
    }
}
