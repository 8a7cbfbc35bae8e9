package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tag and NDA in-memory mirror ({@link RatingsStore}): every read of them after
 * a change can be answered from memory, and that memory agrees with the database —
 * through tagging and untagging, renaming a tag, recolouring it, reparenting it,
 * deleting a tag, bulk scan tagging and untagging, per-file scan tagging, restoring
 * scan tags, NDA on and off, and the carries (copy, move, folder move). Also that
 * {@code tagsForFile} copies each key's list on the way out, and that listeners see
 * the written state. {@code XmpSidecarService.forcedAllowed} is set for the tests so
 * the writes run the way they do on a paid tier.
 */
class TagNdaMemoTest {

    @TempDir File tmp;
    /**
     * RatingsStore is one shared instance, so whatever a test leaves behind reaches the next test;
     * cleanUp undoes this test's tags and keys.
     */
    private final RatingsStore rs = RatingsStore.get();
    private final List<Integer> madeTags = new ArrayList<>();
    /**
     * Every key a test touches, gathered through photo() and key(), so assertInStep can check them
     * all. The set drops repeats and keeps the order they were added.
     */
    private final Set<String> keys = new LinkedHashSet<>();

    /**
     * Set once for the whole class and reset to null afterwards, so other test classes see the
     * default.
     */
    @BeforeAll static void paid() { XmpSidecarService.forcedAllowed = true; }
    @AfterAll static void unpaid() { XmpSidecarService.forcedAllowed = null; }

    @BeforeEach
    void inMemoryToStartWith() {
        assertTrue(rs.tagsAndNdaInMemory(), "the store loaded tags and NDA flags at start");
    }

    @AfterEach
    void cleanUp() {
        // Only tags this test made are deleted. A test that deletes one itself takes it off this
        // list first.
        for (int id : madeTags) rs.deleteTag(id);
        // Forgetting the temp folder's key drops every key under it, so no tags or NDA flags carry
        // into the next test.
        rs.forgetKey(StableKey.of(tmp));
        assertTrue(rs.tagsAndNdaInMemory(), "no write in this test knocked the memory out");
    }

    private RatingsStore.Tag tag(String name, String color) {
        // The nanoTime suffix keeps names distinct across tests and runs, because the store
        // outlives each test.
        RatingsStore.Tag t = rs.createTag(name + " " + System.nanoTime(), color);
        assertNotNull(t);
        madeTags.add(t.id());
        return t;
    }

    private File photo(String rel) throws Exception {
        File f = new File(tmp, rel);
        f.getParentFile().mkdirs();
        // Bytes vary with the path and the time so that no two photos share content.
        byte[] content = (rel + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[content.length + 4];
        // The content is framed by the JPEG start-of-image (FF D8) and end-of-image (FF D9)
        // markers. It takes bytes 2 to n+1 of an n+4 byte file.
        bytes[0] = (byte) 0xFF; bytes[1] = (byte) 0xD8;
        System.arraycopy(content, 0, bytes, 2, content.length);
        bytes[bytes.length - 2] = (byte) 0xFF; bytes[bytes.length - 1] = (byte) 0xD9;
        Files.write(f.toPath(), bytes);
        keys.add(StableKey.of(f));
        return f;
    }

    private String key(File f) { String k = StableKey.of(f); keys.add(k); return k; }

    /** What the mirror holds equals the database, for every key touched so far. */
    private void assertInStep(String when) {
        // Background copy work must finish before the database is read. The cast selects the
        // Executable overload of assertDoesNotThrow.
        assertDoesNotThrow((Executable) CopySync::awaitIdle);
        for (String k : keys) {
            // A key is turned back into a File so the same file-facing reads the app uses are the
            // ones compared.
            File f = new File(k);
            assertEquals(rs.tagsByKeyFromDb(k), rs.tagsForFile(f), "tags of " + k + " after " + when);
            assertEquals(rs.isNdaByKeyFromDb(k), rs.isNda(f), "NDA of " + k + " after " + when);
        }
    }

    private List<Integer> ids(File f) {
        return rs.tagsForFile(f).stream().map(RatingsStore.Tag::id).toList();
    }

    @Test
    void addingAndRemovingATag() throws Exception {
        File a = photo("a.jpg"), b = photo("b.jpg");
        var zebra = tag("zebra", "#111111");
        var apple = tag("Apple", "#222222"); // sorts by name, not by colour or case
        assertTrue(rs.tagsForFile(a).isEmpty());

        rs.addTagToFile(a, zebra.id());
        rs.addTagToFile(a, apple.id());
        assertInStep("two tags on a");
        // Present order: by name, case-insensitively — as the query ordered them.
        assertEquals(List.of(apple.id(), zebra.id()), ids(a), "by name, whatever the case, as the query ordered them");
        assertTrue(rs.tagsForFile(b).isEmpty(), "and only on a");

        rs.addTagToFile(a, zebra.id()); // already there: the same tag, not a second copy
        assertEquals(2, rs.tagsForFile(a).size());

        rs.removeTagFromFile(a, apple.id());
        assertInStep("one removed");
        assertEquals(List.of(zebra.id()), ids(a));

        rs.removeTagFromFile(a, zebra.id());
        assertInStep("both removed");
        assertTrue(rs.tagsForFile(a).isEmpty());
    }

    @Test
    void theListBelongsToTheCaller() throws Exception {
        File a = photo("a.jpg");
        var keep = tag("keep", "#111111");
        rs.addTagToFile(a, keep.id());

        // tagsForFile hands out a copy: what one caller does to its list reaches
        // nobody else, and not the memory either.
        List<RatingsStore.Tag> mine = rs.tagsForFile(a);
        mine.clear();
        mine.add(new RatingsStore.Tag(-5, "not real", "#000000", null));
        assertEquals(List.of(keep.id()), ids(a), "what one caller does to its list reaches nobody else");

        // And a key with no tags answers with a list of its own too — an empty
        // one, which the caller may then add to without anything changing.
        File untagged = photo("untagged.jpg");
        rs.tagsForFile(untagged).add(keep);
        assertTrue(rs.tagsForFile(new File(tmp, "untagged.jpg")).isEmpty());
    }

    @Test
    void renameRecolourReparentAndDelete() throws Exception {
        File a = photo("a.jpg"), b = photo("sub/b.jpg");
        var t = tag("before", "#111111");
        var parent = tag("parent", "#333333");
        var other = tag("other", "#444444");
        rs.addTagToFile(a, t.id());
        rs.addTagToFile(b, t.id());
        rs.addTagToFile(b, other.id());

        rs.renameTag(t.id(), "after " + System.nanoTime());
        assertInStep("rename");
        assertTrue(rs.tagsForFile(a).get(0).name().startsWith("after "));

        rs.setTagColor(t.id(), "#abcdef");
        assertInStep("recolour");
        assertEquals("#abcdef", rs.tagsForFile(a).get(0).color());

        rs.setTagParent(t.id(), parent.id());
        assertInStep("reparent");
        assertEquals(parent.id(), rs.tagsForFile(a).get(0).parentId());

        rs.deleteTag(parent.id()); // its children no longer point at it
        // The cast makes this remove(Object), taking out the id rather than the element at that
        // index. cleanUp then does not delete the tag a second time.
        madeTags.remove((Integer) parent.id());
        assertInStep("parent deleted");
        assertNotEquals(parent.id(), rs.tagsForFile(a).get(0).parentId());

        rs.deleteTag(t.id()); // gone from every file, the memory included
        madeTags.remove((Integer) t.id());
        assertInStep("tag deleted");
        assertTrue(rs.tagsForFile(a).isEmpty());
        assertEquals(List.of(other.id()), ids(b), "the other tag stays");
    }

    @Test
    void scanTagsInBulk() throws Exception {
        // A whole folder's worth in one pass.
        List<File> files = new ArrayList<>();
        // This list hides the field of the same name. key() still adds each key to the field, so
        // assertInStep checks all of them.
        List<String> keys = new ArrayList<>();
        // These files are never written to disk; only their keys go through the store.
        for (int i = 0; i < 620; i++) {
            File f = new File(tmp, "bulk/IMG_" + i + ".jpg");
            files.add(f);
            keys.add(key(f));
        }
        RatingsStore.Tag scan = rs.scanTag("memo-test-" + System.nanoTime(),
                "Scan: Memo " + System.nanoTime(), "Scan results");
        assertNotNull(scan);
        madeTags.add(scan.id());
        var mine = tag("mine", "#111111");
        rs.addTagToFile(files.get(0), mine.id()); // a scan tag lands alongside the user's

        rs.addScanTag(keys, scan.id());
        assertInStep("addScanTag");
        // Compared as sets: this does not fix the order of the scan tag against the user's tag.
        assertEquals(Set.of(scan.id(), mine.id()), Set.copyOf(ids(files.get(0))));
        assertEquals(List.of(scan.id()), ids(files.get(619)));

        // Read before the removal so that restoreScanTags can put back exactly what was there.
        var saved = rs.scanTagsOf(keys, List.of(scan.id()));
        rs.removeScanTags(keys, List.of(scan.id()));
        assertInStep("removeScanTags");
        assertEquals(List.of(mine.id()), ids(files.get(0)), "the user's tag is not a scan's to remove");
        assertTrue(rs.tagsForFile(files.get(300)).isEmpty());

        rs.restoreScanTags(saved);
        assertInStep("restoreScanTags");
        assertEquals(List.of(scan.id()), ids(files.get(300)));

        // Per file: off twice, then on again.
        rs.setScanTag(keys.get(5), scan.id(), false);
        // A second "off" on a key that no longer has the tag must leave it as it was.
        rs.setScanTag(keys.get(5), scan.id(), false);
        assertInStep("setScanTag off");
        assertTrue(rs.tagsForFile(files.get(5)).isEmpty());

        rs.setScanTag(keys.get(5), scan.id(), true);
        assertInStep("setScanTag on");
        assertEquals(List.of(scan.id()), ids(files.get(5)));
    }

    @Test
    void theNdaFlag() throws Exception {
        File a = photo("a.jpg"), b = photo("b.jpg");
        assertFalse(rs.isNda(a));

        rs.setNda(a, true);
        assertInStep("NDA on");
        assertTrue(rs.isNda(a));
        assertFalse(rs.isNda(b));

        // Rating the file must not drop the NDA flag on the way.
        rs.setStars(a, 4);
        assertInStep("rated");
        assertTrue(rs.isNda(a));

        rs.setNda(a, false);
        assertInStep("NDA off");
        assertFalse(rs.isNda(a));
    }

    @Test
    void carryingAFile() throws Exception {
        File src = photo("from/a.jpg");
        File copy = new File(tmp, "copy/a.jpg");
        File move = new File(tmp, "moved/a.jpg");
        var t = tag("travels", "#111111");
        rs.addTagToFile(src, t.id());
        rs.setNda(src, true);
        // Lets pending copy work settle, so the carry starts from what is in the database.
        CopySync.awaitIdle();

        // The two flags tell this copy apart from the move below (false, true). The folder carry
        // further down sets both.
        assertTrue(rs.carry(key(src), key(copy), false, false));
        assertInStep("copy");
        assertEquals(List.of(t.id()), ids(copy));
        assertTrue(rs.isNda(copy));
        assertEquals(List.of(t.id()), ids(src));

        assertTrue(rs.carry(key(src), key(move), false, true));
        assertInStep("move");
        assertEquals(List.of(t.id()), ids(move));
        assertTrue(rs.isNda(move));
        assertTrue(rs.tagsForFile(src).isEmpty(), "a move leaves nothing at the old key");
        assertFalse(rs.isNda(src));
    }

    @Test
    void carryingAndForgettingAFolder() throws Exception {
        File shoot = new File(tmp, "Shoot");
        File to = new File(tmp, "Archive" + File.separator + "Shoot");
        File direct = photo("Shoot/a.jpg");
        File nested = photo("Shoot/day 1/b.jpg");
        File sibling = photo("Shoot 2/c.jpg"); // shares the "Shoot" prefix, not a child
        var t = tag("folder", "#111111");
        for (File f : List.of(direct, nested, sibling)) rs.addTagToFile(f, t.id());
        rs.setNda(nested, true);
        rs.setNda(sibling, true);

        // Where the folder's photos land once it has moved.
        File to1 = new File(to, "a.jpg");
        File to2 = new File(to, "day 1" + File.separator + "b.jpg");
        // Registering the destination keys makes assertInStep compare them too, even though no
        // file exists there.
        key(to1); key(to2);
        CopySync.awaitIdle();

        assertTrue(rs.carry(StableKey.of(shoot), StableKey.of(to), true, true));
        assertInStep("folder moved");
        assertEquals(List.of(t.id()), ids(to1));
        assertEquals(List.of(t.id()), ids(to2));
        assertTrue(rs.isNda(to2));
        assertTrue(rs.tagsForFile(direct).isEmpty());
        assertFalse(rs.isNda(nested));
        assertEquals(List.of(t.id()), ids(sibling), "\"Shoot 2\" is not under \"Shoot\"");
        assertTrue(rs.isNda(sibling));

        // Untracking a whole folder: everything under it drops, its own tags with
        // it, and the photos elsewhere stay.
        rs.forgetKey(StableKey.of(to));
        assertInStep("folder forgotten");
        assertTrue(rs.tagsForFile(to1).isEmpty());
        assertFalse(rs.isNda(to2));
        assertEquals(List.of(t.id()), ids(sibling));
    }

    /**
     * The change is in memory before the listener runs, so a read made inside it
     * already sees the write.
     */
    @Test
    void aListenerReadsWhatWasJustWritten() throws Exception {
        File a = photo("a.jpg");
        String k = key(a);
        var t = tag("seen", "#111111");
        List<String> seen = new ArrayList<>();
        var listener = (Consumer<String>) changed -> {
            // Only changes to this key are recorded. Each entry reads the store from inside the
            // callback.
            if (!k.equals(changed)) return;
            seen.add(ids(a) + " nda=" + rs.isNda(a));
        };
        rs.addChangeListener(listener);
        try {
            rs.addTagToFile(a, t.id());
            rs.setNda(a, true);
            rs.removeTagFromFile(a, t.id());
            rs.setNda(a, false);
        } finally {
            rs.removeChangeListener(listener);
        }
        // Exactly one entry per write, in write order, and each already shows that write.
        assertEquals(List.of("[" + t.id() + "] nda=false", "[" + t.id() + "] nda=true",
                "[] nda=true", "[] nda=false"), seen);
    }
}
