package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Exercises the static helpers that decide how Photos entries behave: which count as collections,
 * where a new album is placed, which glyph is shown, what may be dropped into an album, how copies
 * are named and how collections sort.
 */
class PhotosCapabilityTest {

    private static FileItem photo() {
        return FileItem.ofPhotos("IMG_0001.HEIC", "ABC/L0/001", false, 0, 0);
    }

    /**
     * The kind string ("album", "folder", "smart") is the only thing separating the three
     * collection fixtures below, and it alone drives the kind predicates checked at the end.
     */
    private static FileItem album() {
        return FileItem.ofPhotosAlbum("Iceland", "DEF/L0/020", "album", 12);
    }

    private static FileItem folder() {
        return FileItem.ofPhotosAlbum("Trips", "GHI/L0/030", "folder", 3);
    }

    private static FileItem smart() {
        return FileItem.ofPhotosAlbum("Recents", "JKL/L0/040", "smart", 900);
    }

    @Test
    void albumsAndFoldersAreCollections() {
        // The two that carry a collection id answer yes.
        assertTrue(MainController.isPhotosCollection(album()));
        assertTrue(MainController.isPhotosCollection(folder()));

        // A smart album is not a collection.
        assertFalse(MainController.isPhotosCollection(smart()));
        // A photo is an item, not a collection.
        assertFalse(MainController.isPhotosCollection(photo()));
        // "iCloud Photos" carries no id: it is never a collection.
        assertFalse(MainController.isPhotosCollection(
                FileItem.ofPhotosAlbum("iCloud Photos", null, "folder", 0)));
        // An empty id is not a collection either.
        assertFalse(MainController.isPhotosCollection(
                FileItem.ofPhotosAlbum("All Photos", "", "all", 900)));
    }

    @Test
    void newAlbumParentIsTheNearestFolderOnTheTrail() {
        // Full-length ids containing '/', so the trail parser must not treat the slash inside an
        // id as a break between levels.
        String top = "C9EC1165-C1DE-459C-81FD-ED7A957B6B9B/L0/020";
        String nestedDeep = "19CFA74D-F915-4894-BF62-A0D5737857F3/L0/020";
        String album = "2B5382EE-AE66-4901-B04B-4F354FEC0E18/L0/040";

        // Top level, every virtual list -> top level.
        assertTrue(MainController.photosParentFolderInTrail("/") == null,     "album list -> top level");
        // A null trail is treated like the root and gives null rather than throwing.
        assertTrue(MainController.photosParentFolderInTrail(null) == null);
        assertTrue(MainController.photosParentFolderInTrail("/c|all~") == null, "All Photos -> top level");

        // A loose album lives at the top level: the new one goes beside it.
        assertTrue(MainController.photosParentFolderInTrail("/c|album~" + album) == null,
                "album at the top level -> beside it, at the top level");

        // Inside a folder: that folder.
        assertTrue(top.equals(MainController.photosParentFolderInTrail("/c|folder~" + top)),
                "inside a folder -> that folder");

        // Inside an album inside a folder: the FOLDER.
        assertTrue(top.equals(
                MainController.photosParentFolderInTrail("/c|folder~" + top + "|album~" + album)),
                "inside an album inside a folder -> that folder (the shipped case)");

        // Two folders deep: the innermost.
        assertTrue(nestedDeep.equals(
                MainController.photosParentFolderInTrail(
                        "/c|folder~" + top + "|folder~" + nestedDeep)),
                "nested folders -> innermost");

        // Three deep still resolves to the innermost folder.
        assertTrue(nestedDeep.equals(MainController.photosParentFolderInTrail(
                "/c|folder~" + top + "|folder~" + nestedDeep + "|album~" + album)),
                "album two folders deep -> innermost folder");
    }

    @Test
    void foldersAndAlbumsLookDifferent() {
        // A Photos folder gets the folder glyph; albums and the other entries do not.
        assertTrue("\uD83D\uDCC1".equals(MainController.directoryGlyph(folder())));
        assertTrue("\uD83D\uDCF7".equals(MainController.directoryGlyph(album())));
        assertTrue("\uD83D\uDCF7".equals(MainController.directoryGlyph(smart())));
        // Kind "folder" alone is not enough for the folder glyph: the id-less iCloud Photos entry
        // below still gets the album glyph.
        assertTrue("\uD83D\uDCF7".equals(MainController.directoryGlyph(
                FileItem.ofPhotosAlbum("All Photos", "", "all", 0))));
        assertTrue("\uD83D\uDCF7".equals(MainController.directoryGlyph(
                FileItem.ofPhotosAlbum("iCloud Photos", null, "folder", 0))));
        // Ordinary directories keep the old glyph.
        assertTrue("\uD83D\uDCC1".equals(MainController.directoryGlyph(
                FileItem.ofLocal(new java.io.File(System.getProperty("java.io.tmpdir"))))));
    }

    @Test
    void whatCanEnterAPhotosAlbum() throws java.io.IOException {
        // Local files, local directories and photos are accepted.
        java.io.File someFile = java.nio.file.Files.createTempDirectory("cullstack-test").toFile();
        // deleteOnExit only removes an empty directory, and nothing is ever written into this one.
        someFile.deleteOnExit();
        assertTrue(MainController.itemsCanEnterPhotos(java.util.List.of(
                photo(), FileItem.ofLocal(new java.io.File(someFile, "x.jpg")),
                FileItem.ofLocal(someFile))));

        // A Photos folder is not a directory; an album is not a file.
        assertFalse(MainController.itemsCanEnterPhotos(java.util.List.of(folder())), "a Photos folder");
        assertFalse(MainController.itemsCanEnterPhotos(java.util.List.of(album())),  "another album");
        assertFalse(MainController.itemsCanEnterPhotos(java.util.List.of(smart())),  "a smart album");

        // One bad item spoils the batch: the move is refused whole, so the
        // user is never left with half of it done.
        assertFalse(MainController.itemsCanEnterPhotos(
                java.util.List.of(photo(), folder())),
                "one bad item spoils the batch: the whole drop is refused, not half of it");
        // An empty or null batch is refused rather than passed as a trivially valid drop.
        assertFalse(MainController.itemsCanEnterPhotos(java.util.List.of()));
        assertFalse(MainController.itemsCanEnterPhotos(null));
    }

    // ----- one naming convention, everywhere -----

    @Test
    void oneNamingConventionEverywhere() {
        // Binds the directory flag to false, so every case below is a file name whose last
        // extension is split off and kept.
        java.util.function.BiFunction<String, java.util.Set<String>, String> next =
                (n, have) -> com.sytera.cullstack.service.CopyNames.next(n, false, have);

        // Plain collisions: `name_N`, N counted.
        assertTrue("a_1.jpg".equals(next.apply("a.jpg", java.util.Set.of("a.jpg"))),
                "first collision gets _1");
        // The count is the highest existing number plus one, not the number of siblings.
        assertTrue("name_4.jpg".equals(next.apply("name.jpg",
                        java.util.Set.of("name.jpg", "name_1.jpg", "name_2.jpg", "name_3.jpg"))),
                "_1,_2,_3 -> _4");

        // A GAP is not stepped into: _2 and _5 present means the next is _6.
        assertTrue("shot_6.jpg".equals(next.apply("shot.jpg",
                        java.util.Set.of("shot.jpg", "shot_2.jpg", "shot_5.jpg"))),
                "_2 and _5 present -> _6, never the gap");

        // A source that already carries _3 lands on _4 instead of colliding
        // with itself.
        assertTrue("name_4.jpg".equals(next.apply("name_3.jpg",
                        java.util.Set.of("name.jpg", "name_3.jpg"))),
                "the source's own _3 counts when the original sits beside it");

        // A base that merely ENDS in `_<digits>` is not a copy number.
        assertTrue("IMG_2024_1.jpg".equals(next.apply("IMG_2024.jpg",
                        java.util.Set.of("IMG_2024.jpg"))),
                "a name that merely ends in _digits is not a copy number");

        // Old-style copies on disk still count toward the highest - so a new
        // collision never lands on an existing name just because that name
        // is spelled the old way.
        assertTrue("a_6.jpg".equals(next.apply("a.jpg",
                        java.util.Set.of("a.jpg", "a (5).jpg", "a_2.jpg"))),
                "siblings named the old ' (N)' way still count toward the highest");

        // And a SOURCE named the old way continues in the new way instead of
        // growing another thing called "a (3) (1).jpg".
        assertTrue("a_4.jpg".equals(next.apply("a (3).jpg",
                        java.util.Set.of("a (3).jpg"))),
                "an old-style source continues in the new style");

        // A directory: no extension to split off.
        assertTrue("shoot_3" .equals(com.sytera.cullstack.service.CopyNames.next(
                        "shoot_2", true, java.util.Set.of("shoot", "shoot_2"))));

        // Two dots in the name: only the last one is the extension, so the
        // rest of the name counts as the base.
        assertTrue("a.b.c_1.jpg".equals(next.apply("a.b.c.jpg", java.util.Set.of("a.b.c.jpg"))));

        // Neighbour names that merely STARTED with the same letters are not
        // siblings and must not push the number up: `ab_9.jpg` is not one of
        // `a_N.jpg`.
        assertTrue("a_1.jpg".equals(next.apply("a.jpg",
                        java.util.Set.of("a.jpg", "ab_9.jpg", "a_9.png"))),
                "only siblings with the same base AND extension count");

        // No listing on hand: continue FROM the source's own number.
        assertTrue("a_4.jpg".equals(com.sytera.cullstack.service.CopyNames.next(
                        "a (3).jpg", false, null)),
                "no listing: continue from the source's own number");
    }

    @Test
    void collectionsSortFoldersThenAlbumsThenSmart() {
        // A mutable copy, because sortCollections reorders the list in place. "alpha" before
        // "Zebra" is what proves case is ignored, since plain String order puts 'Z' before 'a'.
        var items = new java.util.ArrayList<>(java.util.List.of(
                FileItem.ofPhotosAlbum("Zebra", "z", "album", 0),
                FileItem.ofPhotosAlbum("Recents", "r", "smart", 0),
                FileItem.ofPhotosAlbum("trips", "t", "folder", 0),
                FileItem.ofPhotosAlbum("alpha", "a", "album", 0),
                FileItem.ofPhotosAlbum("Archive", "ar", "folder", 0)));
        com.sytera.cullstack.service.PhotosService.sortCollections(items);
        var names = items.stream().map(FileItem::getName).toList();
        // Folders (case-insensitive), then albums, then smart albums.
        assertTrue(java.util.List.of("Archive", "trips", "alpha", "Zebra", "Recents")
                .equals(names), names.toString());
    }

    /**
     * These trails use the same "/c|kind~id" shape that photosParentFolderInTrail and the path
     * helpers parse.
     */
    @Test
    void trailsForTabsAddressEachKindOfEntry() {
        // iCloud Photos is the toplevel: the Photos root.
        assertTrue("/".equals(MainController.photosTrailFor(
                FileItem.ofPhotosAlbum("iCloud Photos", null, "folder", 0))));
        // All Photos is the library, which has its own kind and no id.
        assertTrue("/c|all~".equals(MainController.photosTrailFor(
                FileItem.ofPhotosAlbum("All Photos", "", "all", 0))));
        // A collection addresses itself.
        assertTrue("/c|album~DEF/L0/020".equals(MainController.photosTrailFor(album())));
        assertTrue("/c|folder~GHI/L0/030".equals(MainController.photosTrailFor(folder())));
    }

    /**
     * For each fixture only the predicate matching its kind string answers yes.
     */
    @Test
    void albumKindsAreDistinct() {
        assertTrue(album().isPhotosAlbum());
        assertFalse(album().isPhotosFolder());
        assertFalse(album().isPhotosSmartAlbum());

        assertTrue(folder().isPhotosFolder());
        assertFalse(folder().isPhotosAlbum());

        assertTrue(smart().isPhotosSmartAlbum());
        assertFalse(smart().isPhotosAlbum());
    }

    @Test
    void aPhotoIsNotAnAlbum() {
        FileItem p = photo();
        assertFalse(p.isPhotosAlbum());
        assertFalse(p.isPhotosFolder());
        assertFalse(p.isPhotosSmartAlbum());
        // Nor is its kind "album".
        assertFalse("album".equals(p.getPhotosAlbumKind()));
    }

    /**
     * Albums and folders keep their collection id in the same field a photo uses for its asset id.
     */
    @Test
    void collectionIdIsCarried() {
        assertTrue("DEF/L0/020".equals(album().getPhotosAssetId()));
        assertTrue("GHI/L0/030".equals(folder().getPhotosAssetId()));
    }
}
