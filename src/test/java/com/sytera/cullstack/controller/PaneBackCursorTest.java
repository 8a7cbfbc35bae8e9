package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory behind the parent-folder card: a pane's back cursor, kept as the
 * item rather than the card's index, and when it ends.
 */
class PaneBackCursorTest {

    @TempDir
    File tmp;

    private FileItem photo(String name) throws Exception {
        File f = new File(tmp, name);
        Assertions.assertTrue(f.createNewFile());
        return FileItem.ofLocal(f);
    }

    private static void park(PaneState p, FileItem card) {
        // Leaves the pane with nothing selected and the card as both the Shift
        // anchor and the back cursor.
        p.selected().clear();
        // The back cursor is set last. Clearing a non-empty selection can end it, and selecting
        // anything does.
        p.setLastSelection(null);
        // The index is taken from the sorted view, not from items.
        p.setLastSelectionIndex(p.sorted().indexOf(card));
        p.backCursor.set(card);
    }

    // --- how it ends -----------------------------------------------------------

    @Test
    void selectingAnythingEndsIt() throws Exception {
        PaneState p = new PaneState(1, PaneViewMode.GRID);
        FileItem up = FileItem.parentNav();
        FileItem img = photo("a.jpg");
        p.items().setAll(up, img);
        park(p, up);
        Assertions.assertSame(up, p.backCursor.get());

        // Adding anything to the selection clears both the back cursor and the last selection.
        p.selected().add(img);

        Assertions.assertNull(p.backCursor.get());
        Assertions.assertNull(p.getLastSelection());
    }

    @Test
    void clearingAnEmptySelectionKeepsIt() {
        // park() already left the selection empty, so this clear changes nothing.
        PaneState p = new PaneState(1, PaneViewMode.GRID);
        FileItem up = FileItem.parentNav();
        p.items().setAll(up);
        park(p, up);

        p.selected().clear();

        Assertions.assertSame(up, p.backCursor.get());
    }

    @Test
    void theCardLeavingTheListingEndsIt() throws Exception {
        PaneState p = new PaneState(2, PaneViewMode.GRID);
        FileItem up = FileItem.parentNav();
        FileItem shadow = photo("a.jpg");
        p.items().setAll(up, shadow);
        park(p, up);

        // Adding to the listing keeps the card; replacing the listing ends it.
        p.items().add(photo("b.jpg"));
        Assertions.assertSame(up, p.backCursor.get());
        Assertions.assertEquals(0, p.getLastSelectionIndex());

        // This is a fresh parentNav instance. The cursor ends because the item differs, and the
        // Shift anchor index drops to -1.
        p.items().setAll(FileItem.parentNav(), photo("c.jpg"));
        Assertions.assertNull(p.backCursor.get(), "another folder's card is another card");
        Assertions.assertEquals(-1, p.getLastSelectionIndex(), "no Shift anchor left behind");
    }

    @Test
    void perPane() {
        PaneState a = new PaneState(1, PaneViewMode.GRID);
        PaneState b = new PaneState(2, PaneViewMode.GRID);
        FileItem background = FileItem.parentNav();
        // Each pane gets its own parentNav instance.
        FileItem other = FileItem.parentNav();
        a.items().setAll(background);
        b.items().setAll(other);
        park(a, background);
        Assertions.assertNull(b.backCursor.get());

        // Clearing pane b must not touch pane a's back cursor.
        b.items().clear();
        Assertions.assertSame(background, a.backCursor.get());
    }
}
