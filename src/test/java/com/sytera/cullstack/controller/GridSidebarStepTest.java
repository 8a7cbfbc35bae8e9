package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.StableKey;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The order the pane draws and the selection after the list rebuilds
 * underneath it, checked through the real data structures.
 *
 * No JavaFX: {@code PaneState} is plain properties and lists, and
 * these claims are about those, which is what makes them testable
 * headless.
 */
class GridSidebarStepTest {

    @TempDir
    File tmp;

    /**
     * A real file is made because FileItem.ofLocal reads it. createNewFile fails on a name already
     * used in the same temp dir, so each name is used once per test.
     */
    private FileItem photo(String name, long mtime) throws Exception {
        var f = new File(tmp, name);
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(mtime));
        return FileItem.ofLocal(f);
    }

    @Test
    void theRenderedOrderIsSortedNotFiltered() throws Exception {
        var pane = new PaneState(1, PaneViewMode.GRID);
        // mtimes in ms: b 1,000,000 < c 2,000,000 < a 3,000,000 < skip 4,000,000.
        var a = photo("a.jpg", 3_000_000);
        var b = photo("b.jpg", 1_000_000);
        var c = photo("c.jpg", 2_000_000);
        var skipped = photo("skip.jpg", 4_000_000);
        pane.items().setAll(a, b, c, skipped);
        // Compares by identity, so only that one FileItem is hidden.
        pane.filtered().setPredicate(f -> f != skipped);

        // Sorted follows filtered.
        assertEquals(List.copyOf(pane.filtered()), List.copyOf(pane.sorted()));

        // The pane sorts by mtime.
        pane.sorted().setComparator(Comparator.comparingLong(
                f -> f.getLocalFile().lastModified()));
        // Sorting by mtime puts a last, though it was added first.
        assertEquals(List.of(b, c, a), List.copyOf(pane.sorted()));
        // filtered keeps insertion order, whatever the comparator.
        assertEquals(List.of(a, b, c), List.copyOf(pane.filtered()));

        // A cell's position must be taken from sorted. Using filtered would point at index 0, the
        // wrong cell.
        assertEquals(2, pane.sorted().indexOf(a), "the cell's position on screen");
        assertEquals(0, pane.filtered().indexOf(a), "not this one");
        assertEquals(-1, pane.sorted().indexOf(skipped), "a filtered-out photo has no cell");

        // And it follows the FILTER, not just the comparator.
        pane.filtered().setPredicate(f -> f == a || f == c);
        // With only a and c left, the mtime order is c (2,000,000) then a (3,000,000).
        assertEquals(List.of(c, a), List.copyOf(pane.sorted()));
    }

    @Test
    void aReloadReplacesItemsSoSelectionMustBeRemappedByKey() throws Exception {
        var pane = new PaneState(2, PaneViewMode.GRID);
        var picked = photo("a.jpg", 1_000_000);
        pane.items().setAll(picked);
        pane.selected().add(picked);
        pane.setLastSelection(picked);

        // A reload brings the same file back as a new FileItem.
        var reloaded = FileItem.ofLocal(picked.getLocalFile());
        pane.items().setAll(reloaded);

        // selected holds the old object, so selection has to be carried across a reload by
        // StableKey.
        assertFalse(pane.selected().contains(reloaded), "identity, not path, is what the set compares");
        assertEquals(StableKey.of(picked), StableKey.of(reloaded), "the key is what survives a reload");

        // Replacing the items drops the anchor that pointed at the old object.
        assertNull(pane.getLastSelection(),
                "the anchor left the list with the old item");
    }

    // -- location keys -------------------------------------------------------

    private static String childFolderName(String key, String parentKey) {
        return MainController.childFolderName(key, parentKey);
    }

    private static String locationKey(PaneState pane) {
        return MainController.paneLocationKey(pane);
    }

    @Test
    void theLocationKeyChangesOnlyWhenThePaneGoesSomewhere() throws Exception {
        var root = new File(tmp, "Shoot");
        var day1 = new File(root, "Day 1");
        assertTrue(day1.mkdirs());

        var pane = new PaneState(1, PaneViewMode.GRID);
        var other = new PaneState(2, PaneViewMode.GRID);

        // Two objects for the one directory: the key is derived from
        // the path, not the object.
        pane.setSourceDir(root);
        // A second File object for the same path.
        other.setSourceDir(new File(root.getPath()));
        var local = locationKey(pane);
        assertEquals(local, locationKey(other));
        assertEquals(local, locationKey(pane), "asking twice (a reload) gives the same key");

        // A different directory is a different place.
        pane.setSourceDir(day1);
        assertNotEquals(local, locationKey(pane));

        // A remote location with the same path is another place.
        other.remoteType = ConnectionProfile.Type.SFTP;
        other.remoteProfileId = "p1";
        other.remotePath = root.getPath();
        assertNotEquals(local, locationKey(other));

        // A second drive is a third place.
        other.remoteProfileId = "p2";
        var s1 = locationKey(other);
        other.remoteProfileId = "p1";
        // Only the profile id differs, yet the keys must differ.
        assertNotEquals(s1, locationKey(other),
                "two drives, same path: two places");

        // And back to local: the same key as before.
        other.remoteType = null;
        other.remoteProfileId = null;
        // Clearing the remote fields gives back exactly the local key.
        assertEquals(local, locationKey(other));
    }

    @Test
    void climbingOutNamesTheFolderJustLeft() throws Exception {
        var root = new File(tmp, "Shoot");
        var day1 = new File(root, "Day 1");
        var cards = new File(day1, "Cards");
        assertTrue(cards.mkdirs());

        var pane = new PaneState(1, PaneViewMode.GRID);
        pane.setSourceDir(root);
        var kRoot = locationKey(pane);
        pane.setSourceDir(day1);
        var kDay1 = locationKey(pane);
        pane.setSourceDir(cards);
        var kCards = locationKey(pane);

        // A sibling that merely shares a prefix is not a child.
        pane.setSourceDir(new File(tmp, "Shoot 2"));
        var kShoot2 = locationKey(pane);

        assertEquals("Day 1", childFolderName(kDay1, kRoot));
        assertEquals("Cards", childFolderName(kCards, kDay1));
        assertNull(childFolderName(kCards, kRoot),
                "two levels up: nothing to reveal");
        assertNull(childFolderName(kRoot, kDay1),
                "going down is not climbing out");
        assertNull(childFolderName(kShoot2, kRoot),
                "\"Shoot 2\" is not inside \"Shoot\"");
        assertNull(childFolderName(kRoot, kRoot),
                "same folder");

        // Remote drives: the child is the next path segment.
        assertEquals("2026", childFolderName("R|SFTP|p1|/photos/2026", "R|SFTP|p1|/photos"));
        // Under "/" the first segment is the child.
        assertEquals("photos", childFolderName("R|SFTP|p1|/photos", "R|SFTP|p1|/"));
        assertNull(childFolderName("R|SFTP|p1|/photos/2026/05", "R|SFTP|p1|/photos"));
        assertNull(childFolderName("R|SFTP|p2|/photos/2026", "R|SFTP|p1|/photos"),
                "another drive");
    }
}
