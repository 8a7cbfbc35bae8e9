/*
 * Checks that RatingsStore's clearing of marks removes only the chosen kinds of mark, and only
 * from photos inside the requested scope. Each test writes small JPEG-shaped files under a fresh
 * temp folder and gives them every kind of mark through markFully. It then calls countMarks and
 * clearMarks with the same scope, separator, subfolder switch and MarkKinds, and reads every mark
 * back. The store is one shared instance, so user tags created here are tracked in madeTags and
 * deleted after each test, and the static XmpSidecarService switch is set for the whole class.
 */
package com.sytera.cullstack.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clear a folder's marks, over real files, real tags and the real store: the folder itself or every folder under it, only what the {@code RatingsStore.MarkKinds} was told to take, and never a photo outside the requested paths. Marks the chosen kinds leave standing are left standing. */
class ClearMarksTest {
    /**
     * JUnit makes a new folder for each test; its absolute subpaths become the scopes passed to
     * countMarks and clearMarks.
     */
    @TempDir File tmp;

    /**
     * One store shared by every test and class, so anything a test leaves behind is seen by later
     * ones.
     */
    private final RatingsStore rs = RatingsStore.get();
    /**
     * Ids from userTag, deleted in cleanUp; the scan badge from badge() is not added here and
     * stays in the store.
     */
    private final List<Integer> madeTags = new ArrayList<>();

    @BeforeAll
    static void paid() { XmpSidecarService.forcedAllowed = true; }

    /**
     * Puts the static switch back to null so its forced value does not carry into other test
     * classes.
     */
    @AfterAll
    static void unpaid() { XmpSidecarService.forcedAllowed = null; }

    @AfterEach
    void cleanUp() {
        for (int id : madeTags) rs.deleteTag(id);
        rs.forgetKey(StableKey.of(tmp));
    }

    /** A tiny file between JPEG start and end markers, its bytes unique to each call. */
    private File photo(String rel) throws Exception {
        File f = new File(tmp, rel);
        f.getParentFile().mkdirs();
        // Path plus nanoTime makes the content differ between calls, even for the same relative
        // path in two tests.
        byte[] tail = (rel + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[4 + tail.length];
        data[0] = (byte) 0xFF; data[1] = (byte) 0xD8;
        // The tail fills indices 2 through tail.length+1, which leaves exactly the last two bytes
        // for the end marker; a 20-byte tail gives a 24-byte file.
        System.arraycopy(tail, 0, data, 2, tail.length);
        data[data.length - 2] = (byte) 0xFF; data[data.length - 1] = (byte) 0xD9;
        Files.write(f.toPath(), data);
        return f;
    }

    private RatingsStore.Tag userTag() {
        // The nanoTime suffix gives each call a fresh tag name.
        RatingsStore.Tag t = rs.createTag("clear-test " + System.nanoTime(), "#888888");
        assertNotNull(t);
        // Recorded before returning, so cleanUp deletes the tag even if the test fails later.
        madeTags.add(t.id());
        return t;
    }

    /**
     * Sets all five kinds the tests choose among (stars 4, PICK flag, RED color, the user's tag,
     * the scan badge), so each survivor shows which kinds a MarkKinds left alone.
     */
    private void markFully(File f, RatingsStore.Tag t, int badge) {
        rs.setStars(f, 4);
        rs.setFlag(f, RatingsStore.Flag.PICK);
        rs.setColor(f, RatingsStore.ColorLabel.RED);
        rs.addTagToFile(f, t.id());
        rs.setScanTag(StableKey.of(f), badge, true);
    }

    /**
     * Badges are read from the same tag list as user tags, so a cleared badge disappears from
     * tagsForFile.
     */
    private boolean hasBadge(File f, int badge) {
        return rs.tagsForFile(f).stream().anyMatch(t -> t.id() == badge);
    }

    private boolean hasTag(File f, RatingsStore.Tag tag) {
        return rs.tagsForFile(f).stream().anyMatch(t -> t.id() == tag.id());
    }

    private int badge() {
        // Fetched again by each test; asserted non-null because every later badge check depends on
        // its id.
        RatingsStore.Tag b = rs.scanTag("blurry", "Blurry", "Scan results");
        assertNotNull(b);
        return b.id();
    }

    @Test void aFolderAndItsSubfoldersOnlyAndOnlyTheChosenKinds() throws Exception {
        RatingsStore.Tag tag = userTag();
        int badge = badge();
        File a = photo("A/a1.jpg");
        File sub = photo("A/sub/a2.jpg");
        File sibling = photo("AB/b1.jpg"); // no folder separator: a folder that merely begins with A's full name
        for (File f : List.of(a, sub, sibling)) markFully(f, tag, badge);

        // No trailing separator. The separator is passed on its own, and the AB sibling shows that
        // a bare string prefix of the path must not match.
        String scope = new File(tmp, "A").getAbsolutePath();
        // not the flag and not the AI badge: those stay where they were
        RatingsStore.MarkKinds mine = new RatingsStore.MarkKinds(true, false, true, true, false);
        // Counts photos, not marks: a and sub each carry several marks, yet the result is 2, and
        // the sibling in AB is excluded.
        assertEquals(2, rs.countMarks(scope, File.separator, true, mine));
        assertEquals(2, rs.clearMarks(scope, File.separator, true, mine));
        for (File f : List.of(a, sub)) {
            assertEquals(0, rs.getStars(f), f.getName());
            assertEquals(RatingsStore.ColorLabel.NONE, rs.getColor(f), f.getName());
            assertFalse(hasTag(f, tag), f.getName());
            assertEquals(RatingsStore.Flag.PICK, rs.getFlag(f), f.getName());
            assertTrue(hasBadge(f, badge), f.getName() + " keeps its AI badge");
        }
        assertEquals(4, rs.getStars(sibling));
        assertEquals(RatingsStore.ColorLabel.RED, rs.getColor(sibling));
        assertTrue(hasTag(sibling, tag));
        // the user's tag survives with its other files; only the memberships went, and the cache follows the DB
        assertTrue(rs.allTags().stream().anyMatch(t -> t.id() == tag.id()));
        // Compares the store's cached tags with a fresh DB read, so clearing cannot leave the
        // cache stale.
        for (File f : List.of(a, sub, sibling))
            assertEquals(rs.tagsByKeyFromDb(StableKey.of(f)), rs.tagsForFile(f), f.getName());
        // nothing left to count
        assertEquals(0, rs.countMarks(scope, File.separator, true, mine));
    }

    @Test void thisFolderOnlyLeavesItsSubfoldersAlone() throws Exception {
        RatingsStore.Tag tag = userTag();
        int badge = badge();
        File top = photo("H/h1.jpg");
        File deep = photo("H/sub/h2.jpg");
        File sibling = photo("HX/x1.jpg");
        for (File f : List.of(top, deep, sibling)) markFully(f, tag, badge);

        String scope = new File(tmp, "H").getAbsolutePath();
        RatingsStore.MarkKinds all = new RatingsStore.MarkKinds(true, true, true, true, true);
        // false means this folder only: h1 counts, while H/sub and the HX sibling do not, giving
        // 1.
        assertEquals(1, rs.countMarks(scope, File.separator, false, all));
        assertEquals(1, rs.clearMarks(scope, File.separator, false, all));
        // EMPTY shows that the stars, flag and color were all reset together.
        assertEquals(RatingsStore.Rating.EMPTY, rs.get(top));
        assertTrue(rs.tagsForFile(top).isEmpty());
        for (File f : List.of(deep, sibling)) {
            assertEquals(4, rs.getStars(f), f.getName());
            assertTrue(hasTag(f, tag), f.getName());
            assertTrue(hasBadge(f, badge), f.getName());
            assertEquals(rs.tagsByKeyFromDb(StableKey.of(f)), rs.tagsForFile(f), f.getName());
        }
    }

    @Test void aiBadgesAreTheirOwnChoice() throws Exception {
        RatingsStore.Tag tag = userTag();
        int badge = badge();
        File f = photo("D/d1.jpg");
        markFully(f, tag, badge);

        String scope = new File(tmp, "D").getAbsolutePath();
        // only the scanner's marks: the stars, flag and the user's tag are not its to take
        RatingsStore.MarkKinds aiOnly = new RatingsStore.MarkKinds(false, false, false, false, true);
        // One photo touched; only its badge membership goes.
        assertEquals(1, rs.clearMarks(scope, File.separator, true, aiOnly));
        assertFalse(hasBadge(f, badge));
        assertTrue(hasTag(f, tag), "the user's tag is not an AI badge");
        assertEquals(4, rs.getStars(f));
        assertEquals(RatingsStore.Flag.PICK, rs.getFlag(f));
    }

    @Test void everywhereReachesEveryFolder() throws Exception {
        RatingsStore.Tag tag = userTag();
        int badge = badge();
        File e = photo("E/e1.jpg");
        File f = photo("F/deep/f1.jpg");
        for (File x : List.of(e, f)) markFully(x, tag, badge);

        RatingsStore.MarkKinds all = new RatingsStore.MarkKinds(true, true, true, true, true);
        // A null scope covers the whole shared store, so photos marked elsewhere may count too;
        // only a lower bound of 2 can be asserted.
        assertTrue(rs.countMarks(null, File.separator, true, all) >= 2);
        assertTrue(rs.clearMarks(null, File.separator, true, all) >= 2);
        for (File x : List.of(e, f)) {
            assertEquals(RatingsStore.Rating.EMPTY, rs.get(x), x.getName());
            assertTrue(rs.tagsForFile(x).isEmpty(), x.getName());
        }
        assertEquals(0, rs.countMarks(null, File.separator, true, all));
    }

    @Test void nothingChosenChangesNothing() throws Exception {
        File f = photo("G/g1.jpg");
        rs.setStars(f, 3);
        RatingsStore.MarkKinds none = new RatingsStore.MarkKinds(false, false, false, false, false);
        // With every kind false, even the store-wide scope clears nothing and reports 0.
        assertEquals(0, rs.clearMarks(null, File.separator, true, none));
        assertEquals(3, rs.getStars(f));
    }
}
