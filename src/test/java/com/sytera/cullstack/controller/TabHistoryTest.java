package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Back/forward history rules of {@link TabState}, driven on the tab state directly.
 */
class TabHistoryTest {

    /**
     * Clears the remote fields so each stop recorded through this helper is a local folder only,
     * whatever an earlier step left set.
     */
    private static void go(TabState tab, String path) {
        tab.remoteSource = null;
        tab.remoteProfileId = null;
        tab.remotePath = null;
        tab.sourceDir = new File(path);
        tab.recordHistory();
    }

    // --- recording ----------------------------------------------------------

    @Test
    void eachNewFolderIsRecordedOnceInOrder() {
        TabState tab = new TabState();
        go(tab, "a");
        go(tab, "a");                 // the same folder twice is one stop
        go(tab, "b");
        go(tab, "c");
        go(tab, "c");

        // Five calls over three folders in a row give three entries: a, b, c.
        assertEquals(3, tab.history.size());
        assertEquals(new File("b"), tab.history.get(1).sourceDir);
    }

    @Test
    void remoteLocationsAreDistinctByPath() {
        TabState tab = new TabState();
        go(tab, "a");
        tab.sourceDir = null;
        tab.remoteSource = FileItem.Source.SFTP;
        tab.remoteProfileId = "p";
        tab.remotePath = "/x";
        tab.recordHistory();
        tab.remotePath = "/x/y";
        tab.recordHistory();
        // The repeat at /x/y adds nothing, so the three entries are a, /x and /x/y.
        tab.recordHistory();

        // mixed local/remote entries must not collapse into one
        assertEquals(3, tab.history.size());
        assertEquals("/x", tab.history.get(1).remotePath);
    }

    @Test
    void theTrashViewIsNotAPlaceToGoBackTo() {
        TabState tab = new TabState();
        go(tab, "a");
        tab.trash = true;
        // Recording while the trash view is shown leaves history at the single entry for a.
        tab.recordHistory();

        assertEquals(1, tab.history.size());
    }

    @Test
    void historyIsCapped() {
        TabState tab = new TabState();
        // Eighty distinct folders run well past the cap of 50, and the newest, d79, must still be
        // the last entry.
        for (int i = 0; i < 80; i++) {
            go(tab, "d" + i);
        }

        assertTrue(tab.history.size() <= 50);
        assertEquals(new File("d79"), tab.history.get(tab.history.size() - 1).sourceDir);
    }

    // --- the rule: where you arrive is where you are forward of -------------

    @Test
    void arrivingWhereForwardPointedKeepsTheRestOfForward() {
        TabState tab = new TabState();
        go(tab, "a");
        go(tab, "b");
        go(tab, "c");

        // back twice to a: c and b go forward
        tab.forward.add(tab.history.remove(2));
        tab.forward.add(tab.history.remove(1));

        // Arriving at b, which is forward's last entry, consumes it and leaves only c ahead.
        go(tab, "b");

        // back at b, forward is exactly what it was when you were at b
        assertEquals(1, tab.forward.size());
        assertEquals(new File("c"), tab.forward.get(0).sourceDir);
    }

    @Test
    void openingAnotherFolderClearsForward() {
        TabState tab = new TabState();
        go(tab, "a");
        go(tab, "b");
        tab.forward.add(tab.history.remove(1));   // back to a, b ahead

        go(tab, "x");                              // clicking along instead

        assertTrue(tab.forward.isEmpty());
    }

    @Test
    void backWithNothingEarlierKeepsClimbingAndForwardRetraces() {
        // With nothing earlier in history, back climbs one level up and records it;
        // forward then retraces the climb.
        TabState tab = new TabState();
        go(tab, "a/b/c");
        tab.history.clear();               // nothing behind us
        // climbedFrom marks the folder being climbed out of; the next recordHistory puts it on
        // forward.
        tab.climbedFrom = tab.locationCopy();
        go(tab, "a/b");                    // up one level

        assertEquals(1, tab.history.size());
        assertEquals(new File("a/b"), tab.history.get(0).sourceDir);

        tab.history.clear();               // again: nothing behind us
        tab.climbedFrom = tab.locationCopy();
        go(tab, "a");

        // Forward now holds [a/b/c, a/b], the nearest step last.
        assertEquals(2, tab.forward.size());
        assertEquals(new File("a/b"), tab.forward.get(1).sourceDir);

        // Going to a/b matches forward's last entry, so only a/b/c stays ahead.
        go(tab, "a/b");                     // down again to a/b
        assertEquals(new File("a/b/c"), tab.forward.get(0).sourceDir);
        assertEquals(1, tab.forward.size());
    }

    @Test
    void backAtARootThatWentNowhereLeavesNoBogusForward() {
        // back at the root climbed nowhere, so there is nothing to come back to
        TabState tab = new TabState();
        go(tab, "/");
        tab.climbedFrom = tab.locationCopy();
        // A null climbedFrom means no climb happened, so recording /x leaves forward empty and
        // history holds / and /x.
        tab.climbedFrom = null;             // nothing was climbed

        go(tab, "/x");

        assertTrue(tab.forward.isEmpty());
        assertEquals(2, tab.history.size());
    }

    @Test
    void backTwiceAtTheSamePlaceDoesNotStickForward() {
        TabState tab = new TabState();
        go(tab, "/");
        tab.climbedFrom = tab.locationCopy();
        // climbedFrom equals the current location here, so recording must not push that location
        // onto forward.
        tab.recordHistory();                // we are still at /

        assertTrue(tab.forward.isEmpty());
    }

    @Test
    void climbingTwiceFromTheSameFolderAddsItToForwardOnce() {
        TabState tab = new TabState();
        go(tab, "a/c");
        // Forward already holds a/c, so climbing out of a/c again must not add a second copy.
        tab.forward.add(tab.locationCopy());     // a/c is already forward
        tab.climbedFrom = tab.locationCopy();    // climbing from a/c again

        go(tab, "a");
        assertEquals(1, tab.forward.size());
    }
}
