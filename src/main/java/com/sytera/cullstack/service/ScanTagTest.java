/*
 * Tests scan tags in the shared RatingsStore: one tag per scan kind, nested under a "Scan results"
 * parent, removable per photo and recreated after deletion. Scan tags stay out of user tag lists
 * and XMP sidecar exports. ScanTags.Filter is checked for both its plain and "not" modes. Each
 * test writes real rows, so every tag it creates is recorded and deleted afterwards.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scan tags: one per kind, kept out of sidecars, and a filter whose "not" choice
 * keeps photos the scan never tagged.
 */
class ScanTagTest {

    @TempDir File tmp;
    /**
     * The store instance persists between tests, hence the cleanup list below.
     */
    private final RatingsStore rs = RatingsStore.get();
    private final List<Integer> made = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Deletes every tag recorded by scanTag or by a test directly; done-keys from markDone are
        // not removed.
        for (int id : made) rs.deleteTag(id);
    }

    private RatingsStore.Tag scanTag() {
        // Unique name per run, so an existing row is never picked up by mistake.
        RatingsStore.Tag t = rs.scanTag("test-kind",
                "Scan: Test " + System.nanoTime(), "Scan results");
        assertNotNull(t);
        // Recorded so cleanUp removes it even if the test fails later.
        made.add(t.id());
        return t;
    }

    private FileItem photo(String name) throws Exception {
        File f = new File(tmp, name);
        // A tiny four-byte file is enough because only tags are exercised, not image content.
        Files.write(f.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        return FileItem.ofLocal(f);
    }

    @Test
    void oneTagPerKindUnderScanResults() {
        RatingsStore.Tag tag = scanTag();
        // A second call with the same kind but a different name and parent label returns the same
        // tag, so lookup goes by kind.
        assertEquals(tag, rs.scanTag("test-kind", "ignored", "ignored"),
                "made once, then found");
        assertTrue(rs.isScanTag(tag.id()));
        assertNotNull(tag.parentId());
        assertTrue(rs.isScanTag(tag.parentId()), "the Scan results parent is one too");
    }

    @Test
    void aRescanReplacesTheResult() throws Exception {
        RatingsStore.Tag tag = scanTag();
        FileItem p = photo("a.jpg");
        rs.setScanTag(p, tag.id(), true);
        assertTrue(rs.tagsForFile(p).stream().anyMatch(t -> t.id() == tag.id()));
        // Passing false removes the scan tag from the photo, which is how a rescan clears an old
        // result.
        rs.setScanTag(p, tag.id(), false);
        assertTrue(rs.tagsForFile(p).stream().noneMatch(t -> t.id() == tag.id()));
    }

    @Test
    void aDeletedScanTagIsMadeAgain() {
        RatingsStore.Tag tag = scanTag();
        rs.deleteTag(tag.id());
        assertFalse(rs.isScanTag(tag.id()));
        RatingsStore.Tag again = scanTag();
        // After deletion the same kind yields a fresh row with a new id rather than the stale one.
        assertNotEquals(tag.id(), again.id());
    }

    @Test
    void scanTagsNeverReachASidecar() throws Exception {
        RatingsStore.Tag scan = scanTag();
        RatingsStore.Tag mine = rs.createTag("Mine " + System.nanoTime(), null);
        made.add(mine.id());
        FileItem p = photo("b.jpg");

        rs.setScanTag(p, scan.id(), true);       // must stay local
        rs.addTagToFile(p.getLocalFile(), mine.id());

        // userTagsForFile lists only the user tag, leaving out the scan tag that was set first.
        assertEquals(List.of(mine.id()),
                rs.userTagsForFile(p).stream().map(RatingsStore.Tag::id).toList());
        XmpSidecarService.exportFor(p.getLocalFile(), p);
        String sidecar = Files.readString(
                XmpSidecarService.sidecarFor(p.getLocalFile()).toPath());
        assertTrue(sidecar.contains(mine.name()), sidecar);
        // Neither the scan tag nor its parent's name may reach the exported sidecar.
        assertFalse(sidecar.contains(scan.name()), sidecar);
        assertFalse(sidecar.contains("Scan results"), sidecar);
    }

    @Test
    void theFilterNeverHidesAnUnscannedPhotoFromANotChoice() {
        ScanTags.Filter selects = new ScanTags.Filter(true, false, Set.of("k1"));
        // The second flag turns the filter into a "not" choice over the same kind.
        ScanTags.Filter not = new ScanTags.Filter(true, true, Set.of("k1"));
        assertTrue(selects.keeps("k1"));
        assertFalse(selects.keeps("unscanned"));
        assertFalse(not.keeps("k1"));
        // A "not" filter keeps photos the scan never tagged, while the selecting filter drops
        // them.
        assertTrue(not.keeps("unscanned"));
        // Both an empty name and an unknown scan return the shared NONE instance itself, not an
        // equal copy.
        assertSame(ScanTags.Filter.NONE, ScanTags.filter(""));
        assertSame(ScanTags.Filter.NONE, ScanTags.filter("no-such-scan"));
    }

    @Test
    void aOneOffJobRunsOnce() {
        // A nanoTime suffix makes the key new on each run, so isDone starts false.
        String key = "test-" + System.nanoTime();
        assertFalse(rs.isDone(key));
        rs.markDone(key);
        assertTrue(rs.isDone(key));
    }
}
