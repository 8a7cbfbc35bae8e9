package com.sytera.cullstack.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Trail format: "/" is the Photos root. Deeper levels are "/c" followed by one "|kind~id" segment
 * per level, innermost last.
 */
class PhotosPathTest {

    @Test
    void rootHasNoCollection() {
        assertEquals("", MainController.photosLeafSegment("/"));
        // An empty leaf gives an empty kind and id, never null.
        assertEquals("", MainController.photosKindOf(""));
        assertEquals("", MainController.photosIdOf(""));
    }

    @Test
    void oneAlbumDeep() {
        String path = "/c|album~ABC-123";
        assertEquals("album~ABC-123", MainController.photosLeafSegment(path));
        assertEquals("album", MainController.photosKindOf(MainController.photosLeafSegment(path)));
        assertEquals("ABC-123", MainController.photosIdOf(MainController.photosLeafSegment(path)));
        // Removing the only segment leaves "/", not a bare "/c".
        assertEquals("/", MainController.photosParentPath(path));
    }

    @Test
    void albumInsideAFolderClimbsToTheFolder() {
        String path = "/c|folder~F1|album~A2";
        assertEquals("album~A2", MainController.photosLeafSegment(path));
        assertEquals("/c|folder~F1", MainController.photosParentPath(path));
        // One level further climbs to the root.
        assertEquals("/", MainController.photosParentPath("/c|folder~F1"));
    }

    @Test
    void parentOfRootIsRoot() {
        assertEquals("/", MainController.photosParentPath("/"));
        assertEquals("/", MainController.photosParentPath(null));
        // A degenerate "/c" with no separator collapses to root, not null.
        assertEquals("/", MainController.photosParentPath("/c"));
    }

    @Test
    void allPhotosIsItsOwnKind() {
        String path = "/c|all~";
        assertEquals("all", MainController.photosKindOf(MainController.photosLeafSegment(path)));
        // The All Photos trail ends at '~' with nothing after it, so the id comes back as ""
        // rather than null.
        assertEquals("", MainController.photosIdOf(MainController.photosLeafSegment(path)));
    }

    /**
     * Real identifiers look like {@code D5A1EC4D-…/L0/040} and contain
     * {@code '/'}. The trail must carry them intact.
     */
    @Test
    void realIdentifiersContainingSlashesSurviveTheTrail() {
        String album = "D5A1EC4D-1E1E-4E6C-9E7A-8C1B2F3A4D5E/L0/040";

        String path = "/c|album~" + album;
        // The leaf is the last '|' segment with its id whole, slashes included.
        String leaf = MainController.photosLeafSegment(path);

        assertEquals("album", MainController.photosKindOf(leaf));
        assertEquals(album, MainController.photosIdOf(leaf));
        // Climbing to the parent must not mistake the id for a path break.
        assertEquals("/", MainController.photosParentPath(path));
    }

    /** Nested: a real album inside a real folder climbs to the real folder. */
    @Test
    void nestedRealIdentifiersClimbCorrectly() {
        String folderId = "AAAA-BBBB/L0/020";
        String albumId = "CCCC-DDDD/L0/040";

        String folder = "/c|folder~" + folderId;
        String path = folder + "|album~" + albumId;

        assertEquals(albumId, MainController.photosIdOf(MainController.photosLeafSegment(path)));
        assertEquals(folder, MainController.photosParentPath(path));
        assertEquals(folderId, MainController.photosIdOf(MainController.photosLeafSegment(folder)));
        assertEquals("/", MainController.photosParentPath(folder));
    }
}
