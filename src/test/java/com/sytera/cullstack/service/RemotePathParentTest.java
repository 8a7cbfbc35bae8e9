package com.sytera.cullstack.service;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Remote path arithmetic.
 *
 * <p>A file is "directly in" a folder exactly when its parent is that
 * folder, however the folder is spelled: with or without a leading or
 * trailing slash, or with doubled slashes.</p>
 */
class RemotePathParentTest {

    // ── parentOf ─────────────────────────────────────────────────────

    @Test
    void parentOfARootLevelFileIsTheRoot() {
        // The root is "/", never an empty string.
        Assertions.assertEquals("/", RemoteBackends.parentOf("/IMG_0001.JPG"));
    }

    @Test
    void parentOfANestedFileIsItsFolder() {
        Assertions.assertEquals("/shoots/wedding", RemoteBackends.parentOf("/shoots/wedding/DSC_0001.jpg"));
    }

    @Test
    void trailingSlashOnAFolderIsIgnored() {
        // The trailing slash is dropped before the parent is taken, so the folder is wedding and
        // its parent is /shoots.
        Assertions.assertEquals("/shoots", RemoteBackends.parentOf("/shoots/wedding/"));
    }

    @Test
    void rootIsItsOwnParent() {
        // "/", "" and null all mean "the top".
        Assertions.assertEquals("/", RemoteBackends.parentOf("/"));
        // An empty path and a null path both give the root rather than throwing.
        Assertions.assertEquals("/", RemoteBackends.parentOf(""));
        Assertions.assertEquals("/", RemoteBackends.parentOf(null));
    }

    // ── isDirectlyIn: the one comparison with a question ─────────────

    @Test
    void aRootLevelFileIsDirectlyInTheRoot() {
        Assertions.assertTrue(RemoteBackends.isDirectlyIn("/IMG_0001.JPG", "/"));
    }

    @Test
    void destinationSpellingsAgree() {
        String file = "/shoots/wedding/DSC_0001.jpg";
        // Different spellings of the same folder.
        Assertions.assertTrue(RemoteBackends.isDirectlyIn(file, "/shoots/wedding"));
        Assertions.assertTrue(RemoteBackends.isDirectlyIn(file, "/shoots/wedding/"));
        // A folder without its leading slash.
        Assertions.assertTrue(RemoteBackends.isDirectlyIn(file, "shoots/wedding"));
        // A doubled slash in the file's path is collapsed before comparing.
        Assertions.assertTrue(RemoteBackends.isDirectlyIn("/shoots//wedding/DSC_0001.jpg", "/shoots/wedding"));
    }

    @Test
    void aDifferentFolderIsNotTheSame() {
        String file = "/shoots/wedding/DSC_0001.jpg";
        Assertions.assertFalse(RemoteBackends.isDirectlyIn(file, "/shoots")); // its parent, not it
        // A path is never directly in itself.
        Assertions.assertFalse(RemoteBackends.isDirectlyIn(file, file));      // the file itself
        Assertions.assertFalse(RemoteBackends.isDirectlyIn(file, "/backup/wedding"));
        Assertions.assertFalse(RemoteBackends.isDirectlyIn("/IMG_0001.JPG", "/shoots"));
    }

    @Test
    void nullsAreNeverTheSameFolder() {
        // A null on either side answers false rather than throwing.
        Assertions.assertFalse(RemoteBackends.isDirectlyIn(null, "/"));
        Assertions.assertFalse(RemoteBackends.isDirectlyIn("/x.jpg", null));
    }
}
