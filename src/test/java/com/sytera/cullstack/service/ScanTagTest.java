/*
 * Exercises scan-result tags in RatingsStore: one results tag per scan kind under a parent,
 * linking and unlinking files, making a tag again after it is deleted, keeping scan tags out of
 * XMP sidecar export, the ScanTags.Filter keep rule, and one-off job markers. Each tests shares
 * the store from RatingsStore.get(), so every tag a test creates is recorded and deleted after
 * that test. XmpSidecarService.forcedAllowed is true for the whole class and reset to null after
 * it.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore.Tag;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanTagTest {

    @TempDir File tmp;

    private final RatingsStore rs = RatingsStore.get();
    /**
     * Ids of the tags made by the current test, deleted in cleanUp after it runs.
     */
    private final List<Integer> made = new ArrayList<>();

    @BeforeAll
    static void paid() {
        // A static flag, so it is set once before any test and cleared afterwards so other test
        // classes see it unset.
        XmpSidecarService.forcedAllowed = true;
    }

    @AfterAll
    static void unpaid() {
        XmpSidecarService.forcedAllowed = null;
    }

    @AfterEach
    void cleanUp() {
        for (int id : made) rs.deleteTag(id);
    }

    private Tag scanTag() {
        // The nanoTime suffix gives each new tag a name of its own, while the kind stays
        // "test-kind" so later lookups by that kind find it.
        Tag t = rs.scanTag("test-kind", "Scan: Test " + System.nanoTime(), "Scan results");
        Assertions.assertNotNull(t);
        made.add(t.id());
        return t;
    }

    private FileItem photo(String name) throws Exception {
        File f = new File(tmp, name);
        // FF D8 and FF D9 are the JPEG start-of-image and end-of-image markers, so the file has
        // the shape of a JPEG but no image data.
        Files.write(f.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        return FileItem.ofLocal(f);
    }

    // ── The results tag is made once per scan kind ───────────────────

    @Test
    void oneTagPerKindUnderScanResults() {
        Tag a = scanTag();
        // Asked again, you are handed the one you made.
        Assertions.assertEquals(a, rs.scanTag("test-kind", "ignored", "ignored"), "made once, then found");

        // Both the kind's tag and its parent must report as scan tags.
        Assertions.assertTrue(rs.isScanTag(a.id()));
        Assertions.assertNotNull(a.parentId());
        Assertions.assertTrue(rs.isScanTag(a.parentId()), "the Scan results parent is one too");
    }

    @Test
    void aRescanReplacesTheResult() throws Exception {
        Tag t = scanTag();
        var item = photo("a.jpg");

        rs.setScanTag(item, t.id(), true);
        Assertions.assertTrue(rs.tagsForFile(item).stream().anyMatch(x -> x.id() == t.id()));

        // Clearing the result removes the link.
        rs.setScanTag(item, t.id(), false);
        Assertions.assertTrue(rs.tagsForFile(item).stream().noneMatch(x -> x.id() == t.id()));
    }

    @Test
    void aDeletedScanTagIsMadeAgain() {
        Tag t = scanTag();
        rs.deleteTag(t.id());
        // Once deleted, the id no longer counts as a scan tag.
        Assertions.assertFalse(rs.isScanTag(t.id()));

        Tag again = scanTag();
        // Asking for the same kind again creates a fresh tag with a new id.
        Assertions.assertNotEquals(t.id(), again.id());
    }

    // ── The promise: scan tags never reach a sidecar ─────────────────

    @Test
    void scanTagsNeverReachASidecar() throws Exception {
        Tag result = scanTag();
        // A plain user tag with no parent, to compare against the scan tag.
        Tag mine = rs.createTag("Mine " + System.nanoTime(), null);
        made.add(mine.id());

        var item = photo("b.jpg");
        rs.setScanTag(item, result.id(), true);
        // addTagToFile takes the local File, while setScanTag takes the FileItem.
        rs.addTagToFile(item.getLocalFile(), mine.id());

        // Only the user's own tag counts as a user tag.
        Assertions.assertEquals(List.of(mine.id()),
                rs.userTagsForFile(item).stream().map(Tag::id).toList());

        XmpSidecarService.exportFor(item.getLocalFile(), item);
        // Reads back the sidecar that exportFor just wrote next to the photo.
        String xmp = Files.readString(XmpSidecarService.sidecarFor(item.getLocalFile()).toPath());

        Assertions.assertTrue(xmp.contains(mine.name()), xmp);
        Assertions.assertFalse(xmp.contains(result.name()), xmp);
        // Neither the scan tag nor its "Scan results" parent may appear in the sidecar.
        Assertions.assertFalse(xmp.contains("Scan results"), xmp);
    }

    // ── The filter ───────────────────────────────────────────────────

    @Test
    void theFilterNeverHidesAnUnscannedPhotoFromANotChoice() {
        Set<String> flagged = Set.of("k1");

        // With the second argument false, keeps only keys in the flagged set; with it true, keeps
        // every key not in the set: "k1" is dropped and "unscanned" is kept.
        var yes = new ScanTags.Filter(true, false, flagged);
        var no = new ScanTags.Filter(true, true, flagged);

        Assertions.assertTrue(yes.keeps("k1"));
        Assertions.assertFalse(yes.keeps("unscanned"));

        Assertions.assertFalse(no.keeps("k1"));
        // A photo nobody looked at is neither a duplicate nor a screenshot,
        // so it survives any number of NOTs.
        Assertions.assertTrue(no.keeps("unscanned"));

        // An unknown or empty choice is no filter at all.
        Assertions.assertSame(ScanTags.Filter.NONE, ScanTags.filter(""));
        // An unknown name returns the very same NONE instance, as checked with assertSame.
        Assertions.assertSame(ScanTags.Filter.NONE, ScanTags.filter("no-such-scan"));
    }

    // ── One-off jobs ─────────────────────────────────────────────────

    @Test
    void aOneOffJobRunsOnce() {
        // The nanoTime suffix makes sure the job has never been marked before, since this test
        // does not remove the marker afterwards.
        String job = "test-" + System.nanoTime();
        Assertions.assertFalse(rs.isDone(job));
        rs.markDone(job);
        Assertions.assertTrue(rs.isDone(job));
    }
}
