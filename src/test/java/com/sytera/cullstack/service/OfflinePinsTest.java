/*
 * Exercises OfflinePins against a fresh in-memory SQLite database per test. It covers the static
 * path matching in covers and normalizeRoot, per-drive lookup through protects, pins that outlive
 * the OfflinePins instance, the Shield that guards cached files on disk, and remove. Pins are
 * keyed by source, drive id and root. The shield and removal tests lay files out under
 * cache/<source>/<drive>/ for originals and cache/preview/<source>/<drive>/ for previews, the
 * layout FileResolver uses.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflinePinsTest {

    private Connection c;
    private OfflinePins pins;

    @BeforeEach
    void open() throws Exception {
        // Each test gets its own empty in-memory database that lives only as long as this
        // connection, so no pins leak from one test into the next.
        c = DriverManager.getConnection("jdbc:sqlite::memory:");
        pins = new OfflinePins(c);
    }

    @AfterEach
    void close() throws Exception {
        // Closing the connection discards the in-memory database along with every pin written
        // during the test.
        c.close();
    }

    /**
     * Builds an SFTP item on drive p1 whose name is the text after the last slash, so
     * /photos/2025/a.jpg gives a.jpg; the remaining arguments are fixed.
     */
    private static FileItem sftp(String path) {
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path, false, 1000L,
                1_700_000_000_000L, "p1");
    }

    // ── Pure matching ──────────────────────────────────────────────────────────

    @Test
    void recursivePinCoversAnyDepthButOnlyWholeComponents() {
        assertTrue(OfflinePins.covers("/photos/2025", true, "/photos/2025/a.jpg"));
        assertTrue(OfflinePins.covers("/photos/2025", true, "/photos/2025/day2/b.jpg"));
        assertFalse(OfflinePins.covers("/photos/2025", true, "/photos/2025b/a.jpg"),
                "a sibling with the same prefix");
        assertFalse(OfflinePins.covers("/photos/2025", true, "/photos/2025"),
                "the folder itself is not inside it");
        assertFalse(OfflinePins.covers("/photos/2025", true, "/photos/a.jpg"));
    }

    @Test
    void flatPinCoversOnlyDirectChildren() {
        assertTrue(OfflinePins.covers("/photos/2025", false, "/photos/2025/a.jpg"));
        assertFalse(OfflinePins.covers("/photos/2025", false, "/photos/2025/day2/b.jpg"));
        assertFalse(OfflinePins.covers("/photos/2025", false, "/photos/2025b/a.jpg"));
    }

    @Test
    void driveRootCoversEverythingAndTrailingSlashesDoNotMatter() {
        assertTrue(OfflinePins.covers("/", true, "/a.jpg"));
        assertTrue(OfflinePins.covers("/", true, "/deep/er/a.jpg"));
        // A flat pin on the root covers only files directly under it, and /deep/a.jpg is one level
        // too deep.
        assertFalse(OfflinePins.covers("/", false, "/deep/a.jpg"));
        assertTrue(OfflinePins.covers("/photos/2025/", true, "/photos/2025/a.jpg"));
        assertTrue(OfflinePins.covers("photos/2025", true, "photos/2025/a.jpg"),
                "Dropbox-style paths without a slash");
        // normalizeRoot turns null or a run of slashes into /, adds a missing leading slash and
        // drops a trailing one, so "photos/2025/" becomes "/photos/2025".
        assertEquals("/", OfflinePins.normalizeRoot(null));
        assertEquals("/", OfflinePins.normalizeRoot("///"));
        assertEquals("/photos/2025", OfflinePins.normalizeRoot("photos/2025/"));
    }

    @Test
    void pinProtectsItemsOnTheSameDriveOnly() {
        // A pin is identified by source, drive id and folder root; the last argument says whether
        // subfolders are included.
        pins.pin(FileItem.Source.SFTP, "p1", "/photos/2025", true);
        assertTrue(pins.protects(sftp("/photos/2025/a.jpg")));
        assertFalse(pins.protects(sftp("/photos/2025b/a.jpg")));
        assertFalse(pins.protects(
                FileItem.ofSFTP("a.jpg", "/photos/2025/a.jpg", false, 1L, 1L, "p2")),
                "same path on another server");
        assertFalse(pins.protects(
                FileItem.ofWebDAV("a.jpg", "/photos/2025/a.jpg", false, 1L, 1L, "p1")),
                "same path over another backend");
        assertFalse(pins.protects(FileItem.ofLocal(new File("x.jpg"))),
                "local files have no cache to keep");
    }

    // ── Persistence ────────────────────────────────────────────────────────────

    @Test
    void pinsSurviveAReopenAndUnpinForgets() throws Exception {
        // The root is given with a trailing slash so the test can show it is stored normalised.
        pins.pin(FileItem.Source.SFTP, "p1", "/photos/2025/", false);

        // A second instance on the same connection has to load the pin from the table, which
        // proves it was persisted.
        OfflinePins reopened = new OfflinePins(c);
        assertEquals(1, reopened.all().size());
        OfflinePins.Pin roundTripped = reopened.all().get(0);
        assertEquals("/photos/2025", roundTripped.root(), "stored normalised");
        assertFalse(roundTripped.recursive());
        assertTrue(reopened.protects(sftp("/photos/2025/a.jpg")));

        reopened.unpin(FileItem.Source.SFTP, "p1", "/photos/2025");
        assertTrue(reopened.isEmpty());
        // A third fresh instance confirms that the unpin reached the database and was not just
        // dropped from memory.
        assertTrue(new OfflinePins(c).isEmpty());
    }

    @Test
    void pinningAgainReplacesTheSubfolderSetting() {
        pins.pin(FileItem.Source.SFTP, "p1", "/photos", false);
        assertFalse(pins.protects(sftp("/photos/2025/a.jpg")));
        // Pinning the same source, drive and root again updates the recursive flag in place
        // instead of adding a second row.
        pins.pin(FileItem.Source.SFTP, "p1", "/photos", true);
        assertEquals(1, pins.all().size());
        assertTrue(pins.protects(sftp("/photos/2025/a.jpg")));
    }

    // ── Shield: the paths the cache keeps ──────────────────────────────────────

    @Test
    void shieldCoversTheOriginalsAndPreviewsTreesUnderThePinnedFolder(@TempDir File tmp) throws Exception {
        pins.pin(FileItem.Source.SFTP, "p1", "/photos/2025", true);
        // shield is given the data folder that holds the cache trees, here the temp folder.
        OfflinePins.Shield shield = pins.shield(tmp);

        File original = new File(tmp, "cache/sftp/p1/photos/2025/day2/a.jpg");
        // Previews keep the same source, drive and path layout under cache/preview, so a pin
        // guards both trees.
        File preview = new File(tmp, "cache/preview/sftp/p1/photos/2025/a.dng.1000-5.jpg");
        File sibling = new File(tmp, "cache/sftp/p1/photos/2025b/a.jpg");
        File otherServer = new File(tmp, "cache/sftp/p2/photos/2025/a.jpg");
        File thumb = new File(tmp, "thumbs/abc.png");

        assertTrue(shield.protects(original.toPath()));
        assertTrue(shield.protects(preview.toPath()));
        assertFalse(shield.protects(sibling.toPath()));
        assertFalse(shield.protects(otherServer.toPath()));
        assertFalse(shield.protects(thumb.toPath()), "thumbnails are remade from the kept original");
    }

    @Test
    void shieldOfAFlatPinStopsAtTheFolder(@TempDir File tmp) {
        pins.pin(FileItem.Source.WEBDAV, "w1", "/shoot", false);
        OfflinePins.Shield shield = pins.shield(tmp);
        assertTrue(shield.protects(new File(tmp, "cache/webdav/w1/shoot/a.jpg").toPath()));
        // A flat pin guards files directly in the folder only, so shoot/sub/a.jpg is not
        // protected.
        assertFalse(shield.protects(new File(tmp, "cache/webdav/w1/shoot/sub/a.jpg").toPath()));
    }

    @Test
    void shieldMatchesTheResolversOwnCacheLayout(@TempDir File tmp) {
        // The segment transform is the resolver's, so a pin keeps exactly the files the resolver
        // caches — including odd characters in folder names.
        String folder = "/Client Shoots/2025 (May)";
        pins.pin(FileItem.Source.SFTP, "p1", folder, true);
        File cached = FileResolver.cachedFile(
                FileResolver.originalsDir(tmp, FileItem.Source.SFTP, "p1"), folder + "/IMG_0001.jpg");
        // Spaces and parentheses each become an underscore and the leading slash is dropped, so
        // "2025 (May)" is stored as "2025__May_"; replacing the separator keeps the comparison
        // valid on Windows.
        assertEquals("Client_Shoots/2025__May_/IMG_0001.jpg",
                tmp.toPath().resolve("cache/sftp/p1").relativize(cached.toPath())
                        .toString().replace(File.separatorChar, '/'));
        assertTrue(pins.shield(tmp).protects(cached.toPath()));
    }

    @Test
    void noPinsMeansNothingIsKept(@TempDir File tmp) {
        // With no pins, shield returns the shared NONE instance itself, which assertSame checks by
        // identity.
        assertSame(OfflinePins.Shield.NONE, pins.shield(tmp));
        assertFalse(pins.protects(sftp("/anything.jpg")));
    }

    // ── Removal ────────────────────────────────────────────────────────────────

    @Test
    void removeDeletesThePinnedFilesButNotAnotherPinsInsideIt(@TempDir File tmp) throws Exception {
        pins.pin(FileItem.Source.SFTP, "p1", "/photos", true);
        // The inner recursive pin sits inside the outer one, so the inner pin's files are covered
        // by both pins.
        pins.pin(FileItem.Source.SFTP, "p1", "/photos/2025", true);
        File oldFile = write(tmp, "cache/sftp/p1/photos/old.jpg", 100);
        File innerOriginal = write(tmp, "cache/sftp/p1/photos/2025/a.jpg", 200);
        File innerPreview = write(tmp, "cache/preview/sftp/p1/photos/2025/a.dng.1-2.jpg", 50);
        File otherFile = write(tmp, "cache/sftp/p1/other/b.jpg", 30);

        OfflinePins.Pin outer = pins.all().stream().filter(p -> p.root().equals("/photos"))
                .findFirst().orElseThrow();
        // bytesOf adds up every file the outer pin covers in both trees: 100 + 200 + 50 = 350;
        // b.jpg under /other is not counted.
        assertEquals(350L, pins.bytesOf(tmp, outer));

        // remove deletes the outer pin's files, skips those another pin still covers, and drops
        // the pin itself.
        CacheEvictor.Sweep sweep = pins.remove(tmp, outer);

        assertEquals(1, sweep.removed());
        // Only old.jpg is deleted; the inner pin keeps a.jpg and its preview, 200 + 50 = 250
        // bytes.
        assertEquals(250L, sweep.keptBytes(), "the inner pin's original and preview");
        assertFalse(oldFile.exists());
        assertTrue(innerOriginal.exists());
        assertTrue(innerPreview.exists());
        assertTrue(otherFile.exists());
        // Only the inner /photos/2025 pin is left.
        assertEquals(1, pins.all().size());
    }

    /**
     * Writes a zero-filled file of the given size at rel under root and returns it.
     */
    static File write(File root, String rel, int bytes) throws Exception {
        File f = new File(root, rel);
        // Files.write does not create missing folders, so the parent chain has to exist first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }
}
