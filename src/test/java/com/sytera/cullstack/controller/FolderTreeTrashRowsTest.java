package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which sidebar rows count as trash, and how a selection is found again after
 * the trash rows are rebuilt.
 */
class FolderTreeTrashRowsTest {

    private static javafx.scene.control.TreeItem<FileItem> row(String name) {
        return new javafx.scene.control.TreeItem<>(FileItem.placeholder(name));
    }

    @Test
    void rowsUnderTheTrashNodeAreRecognised() {
        // The root has no value, like the real sidebar root.
        var root = new javafx.scene.control.TreeItem<FileItem>();

        // An ordinary folder tree
        var home = row("Home");
        var shoot = row("Shoot");
        home.getChildren().add(shoot);

        // The trash with a local branch under it
        var trash = new FolderTree.TrashRootTreeItem(FileItem.placeholder("Trash"));
        var mac = row("Macintosh HD");
        var macShoot = row("Shoot");
        mac.getChildren().add(macShoot);
        trash.getChildren().add(mac);

        root.getChildren().addAll(javafx.collections.FXCollections.observableArrayList(home, trash));

        // Everything under the trash node, at any depth
        assertTrue(FolderTree.underTrashNode(trash));
        assertTrue(FolderTree.underTrashNode(mac));
        assertTrue(FolderTree.underTrashNode(macShoot));

        // Nothing else
        assertFalse(FolderTree.underTrashNode(home));
        assertFalse(FolderTree.underTrashNode(shoot));
        // The root is an ancestor of the trash, not a row under it.
        assertFalse(FolderTree.underTrashNode(root));
        // A null row is simply not under the trash.
        assertFalse(FolderTree.underTrashNode(null));
    }

    @Test
    void keptRemoteBranchIsReselectedByIdentity() {
        // Root → Trash → remote branch → a folder inside it. Clearing the trash
        // detaches everything below it from the tree.
        var root = new javafx.scene.control.TreeItem<FileItem>();
        var trash = new FolderTree.TrashRootTreeItem(FileItem.placeholder("Trash"));
        var remoteBranch = new javafx.scene.control.TreeItem<>(
                FileItem.ofWebDAV("WebDAV /Temp", "/Temp/.cullstack-trash/files", true, "p1"));
        var remoteFolder = new javafx.scene.control.TreeItem<>(
                FileItem.ofWebDAV("Shoot", "/Temp/.cullstack-trash/files/Shoot", true, "p1"));
        remoteBranch.getChildren().add(remoteFolder);

        root.getChildren().add(trash);
        trash.getChildren().add(remoteBranch);

        // Clearing the trash's children drops both levels below it from the tree.
        trash.getChildren().clear();
        assertFalse(FolderTree.isAttached(remoteFolder, root), "detached while cleared");

        // The same branch instance is re-added, so remoteFolder is reachable from the root again.
        trash.getChildren().add(remoteBranch);

        // A node that is attached again is selected by identity
        var equivalent = FolderTree.equivalentAfterRebuild(root, trash, remoteFolder, null);
        assertSame(remoteFolder, equivalent);

        // And so is the branch itself
        assertSame(remoteBranch, FolderTree.equivalentAfterRebuild(root, trash, remoteBranch, null));
    }

    @Test
    void rebuiltLocalBranchIsFoundByTheFolderItServes(@TempDir java.io.File tmp) {
        // A local trash branch is found by the folder it serves, which is why
        // a folder inside the branch still selects it.
        var trashFiles = new java.io.File(tmp, ".cullstack-trash/files");
        var shootFolder = new java.io.File(trashFiles, "Users/sample/Pictures/Shoot");
        // mkdirs returns false if the directories were not created, so the setup is asserted.
        assertTrue(shootFolder.mkdirs());
        // A folder no branch serves
        var elsewhere = new java.io.File(tmp, "elsewhere");
        assertTrue(elsewhere.mkdirs());

        var root = new javafx.scene.control.TreeItem<FileItem>();
        var trash = new FolderTree.TrashRootTreeItem(FileItem.placeholder("Trash"));
        root.getChildren().add(trash);

        var shoot = new javafx.scene.control.TreeItem<>(FileItem.ofLocal(shootFolder));
        // This branch is the trash files folder shown under a volume name.
        var localBranch = new javafx.scene.control.TreeItem<>(
                FileItem.ofLocal(trashFiles, "Macintosh HD"));
        trash.getChildren().add(localBranch);

        // shootFolder lies below trashFiles, so it resolves to the branch serving it rather than
        // to the stale shoot row.
        assertSame(localBranch,
                FolderTree.equivalentAfterRebuild(root, trash, shoot, shootFolder),
                "a folder inside the branch selects the branch");
        assertSame(localBranch,
                FolderTree.equivalentAfterRebuild(root, trash, shoot, trashFiles),
                "the branch itself selects the branch");
        // Nothing serves "elsewhere", so null is returned instead of the nearest row.
        assertNull(FolderTree.equivalentAfterRebuild(root, trash, shoot, elsewhere),
                "a folder no branch serves selects nothing rather than something wrong");
        // A null folder gives null too.
        assertNull(FolderTree.equivalentAfterRebuild(root, trash, shoot, null));
    }
}
