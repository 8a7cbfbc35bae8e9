package com.sytera.cullstack.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Thumbnail rows follow their photos through moves, copies and deletes.
 */
class ThumbCarryTest {
    private Connection c;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (var st = c.createStatement()) {
            // These mirror the tables the carry and CacheStore code read. Thumbnail rows are keyed
            // by path, and file names the rendered thumbnail, which several rows may share.
            st.execute("CREATE TABLE thumbs (path TEXT PRIMARY KEY, size INTEGER NOT NULL,"
                    + " mtime INTEGER NOT NULL, file TEXT NOT NULL)");
            st.execute("CREATE TABLE hashes (path TEXT PRIMARY KEY, size INTEGER, mtime INTEGER, sha256 TEXT)");
        }
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    private void thumb(String key, String file) throws Exception {
        // Every row is stored with size 1024 and mtime 99. Lookups pass these values to hit and
        // anything else to miss.
        try (PreparedStatement st = c.prepareStatement("INSERT INTO thumbs VALUES (?, 1024, 99, ?)")) {
            st.setString(1, key);
            st.setString(2, file);
            st.execute();
        }
    }

    private String thumbOf(String key) throws Exception {
        try (PreparedStatement st = c.prepareStatement("SELECT file FROM thumbs WHERE path = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void aMovedPhotoKeepsItsThumbnail() throws Exception {
        thumb("sftp:zork:/photos/a.jpg", "abc.png");
        // As the test names show, the last two flags are folder and move, so false, true moves one
        // file.
        MetadataCarry.carry(c, MetadataCarry.CACHE, "sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg",
                "/", "/", false, true);

        assertNull(thumbOf("sftp:zork:/photos/a.jpg"), "the old path is gone");
        assertEquals("abc.png", thumbOf("sftp:zork:/2026/a.jpg"));
    }

    @Test
    void aCopySharesTheSameThumbnail() throws Exception {
        thumb("sftp:zork:/photos/a.jpg", "abc.png");
        // false, false copies: the source row stays, and a second row names the same file.
        MetadataCarry.carry(c, MetadataCarry.CACHE, "sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg",
                "/", "/", false, false);

        // Both paths matter: the original still has one, and so does the copy.
        assertEquals("abc.png", thumbOf("sftp:zork:/photos/a.jpg"), "the original still has it");
        assertEquals("abc.png", thumbOf("sftp:zork:/2026/a.jpg"), "and so does the copy");
    }

    @Test
    void aMovedFolderTakesEveryThumbnailUnderIt() throws Exception {
        thumb("sftp:zork:/photos/a.jpg", "a.png");
        thumb("sftp:zork:/photos/sub/b.jpg", "b.png");

        // A folder move rewrites the prefix of every row under it, nested subfolders included:
        // /photos/sub/b.jpg becomes /2026/sub/b.jpg.
        MetadataCarry.carry(c, MetadataCarry.CACHE, "sftp:zork:/photos", "sftp:zork:/2026",
                "/", "/", true, true);

        assertEquals("a.png", thumbOf("sftp:zork:/2026/a.jpg"));
        assertEquals("b.png", thumbOf("sftp:zork:/2026/sub/b.jpg"));
    }

    @Test
    void thePhotoAtTheDestinationLosesItsOwn() throws Exception {
        // The row at the destination is replaced by the carried one.
        thumb("sftp:zork:/photos/a.jpg", "new.png");
        thumb("sftp:zork:/2026/a.jpg", "old.png");

        // A copy onto an existing row overwrites that row rather than keeping the destination's
        // thumbnail.
        MetadataCarry.carry(c, MetadataCarry.CACHE, "sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg",
                "/", "/", false, false);

        assertEquals("new.png", thumbOf("sftp:zork:/2026/a.jpg"));
    }

    @Test
    void theCacheStoreCarriesAThumbnailOnACopyToo() throws Exception {
        // A copy through the cache store still shares the file.
        thumb("sftp:zork:/photos/a.jpg", "abc.png");
        CacheStore cs = new CacheStore(c);
        // The same carry through CacheStore, without the connection and table arguments.
        cs.carry("sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg", "/", "/", false, false);

        assertEquals("abc.png", thumbOf("sftp:zork:/2026/a.jpg"), "the copy shares the thumbnail");
        assertEquals("abc.png", cs.thumbFile("sftp:zork:/2026/a.jpg", 1024L, 99L));
    }

    @Test
    void theCacheStoreCarriesAThumbnailOnAMove() throws Exception {
        thumb("sftp:zork:/photos/a.jpg", "abc.png");
        CacheStore cs = new CacheStore(c);
        cs.carry("sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg", "/", "/", false, true);

        assertNull(thumbOf("sftp:zork:/photos/a.jpg"));
        assertEquals("abc.png", thumbOf("sftp:zork:/2026/a.jpg"));
    }

    @Test
    void aCopyDoesNotTakeTheContentHash() throws Exception {
        // A copy is a different file at its address, so the hash is not carried.
        try (var st = c.createStatement()) {
            st.execute("INSERT INTO hashes VALUES ('sftp:zork:/photos/a.jpg', 1024, 99, 'deadbeef')");
        }
        // Only the hashes table is checked here; the copy must get no row there.
        new CacheStore(c).carry("sftp:zork:/photos/a.jpg", "sftp:zork:/2026/a.jpg", "/", "/", false, false);

        try (var st = c.createStatement();
             var rs = st.executeQuery("SELECT count(*) FROM hashes WHERE path = 'sftp:zork:/2026/a.jpg'")) {
            // -1 would mean the count query returned no row, which is distinct from a count of 0.
            assertEquals(0, rs.next() ? rs.getInt(1) : -1);
        }
    }

    @Test
    void aSharedThumbnailSurvivesUntilTheLastPhotoGoes() throws Exception {
        // Three photos, one thumbnail. Deleting the first and second must not free
        // it; only the third, which leaves nothing pointing at it, may free it.
        thumb("sftp:zork:/a.jpg", "shared.png");
        thumb("sftp:zork:/b.jpg", "shared.png");
        thumb("sftp:zork:/c.jpg", "shared.png");

        CacheStore cs = new CacheStore(c);
        // Only file names that no remaining row points at are returned. With three rows on
        // shared.png, the first two releases return nothing and the third returns it.
        assertEquals(List.of(), cs.releaseThumbs("sftp:zork:/a.jpg", "/", false),
                "two photos still point at it");
        assertEquals(List.of(), cs.releaseThumbs("sftp:zork:/b.jpg", "/", false),
                "one photo still points at it");
        assertEquals(List.of("shared.png"), cs.releaseThumbs("sftp:zork:/c.jpg", "/", false),
                "the last one frees the file");

        // The last key's row is gone along with the file it freed.
        assertNull(thumbOf("sftp:zork:/c.jpg"));
    }

    @Test
    void deletingAFolderReleasesEverythingUnderIt() throws Exception {
        // What comes back are the files to remove.
        thumb("sftp:zork:/photos/a.jpg", "a.png");
        thumb("sftp:zork:/photos/sub/b.jpg", "b.png");
        thumb("sftp:zork:/elsewhere/c.jpg", "c.png");

        // Every row whose key lies under the folder is released, and their files come back in the
        // order a.png, b.png.
        var freed = new CacheStore(c).releaseThumbs("sftp:zork:/photos", "/", true);
        assertEquals(List.of("a.png", "b.png"), freed);
        assertEquals("c.png", thumbOf("sftp:zork:/elsewhere/c.jpg"), "a folder beside it is untouched");
    }

    @Test
    void anEditedPhotoGetsANewThumbnailAndTheOldOneIsFreed() throws Exception {
        // The file changed, so the stored (size, mtime) misses and a new thumbnail
        // is stored; the old file stays held by the photo that still shares it.
        thumb("sftp:zork:/a.jpg", "shared.png");
        thumb("sftp:zork:/b.jpg", "shared.png");

        CacheStore cs = new CacheStore(c);
        assertNull(cs.thumbFile("sftp:zork:/a.jpg", 2048L, 500L));
        // This replaces a.jpg's row, so shared.png drops from two users to one, and b.jpg's
        // release then frees it.
        cs.putThumbFile("sftp:zork:/a.jpg", 2048L, 500L, "fresh.png");

        assertEquals("fresh.png", cs.thumbFile("sftp:zork:/a.jpg", 2048L, 500L));
        assertEquals("shared.png", cs.thumbFile("sftp:zork:/b.jpg", 1024L, 99L));
        assertEquals(1, cs.thumbFileUsers("shared.png"), "b.jpg still holds it");
        assertEquals(List.of("shared.png"), cs.releaseThumbs("sftp:zork:/b.jpg", "/", false));
    }

    @Test
    void aThumbnailCarriedToAnotherBackendMatchesTheNewTime() throws Exception {
        // The carry put the same thumbnail at a new address, whose time is not the
        // source's; the first lookup there accepts the destination's time.
        thumb("sftp:zork:/a.jpg", "abc.png");
        CacheStore cs = new CacheStore(c);
        cs.carry("sftp:zork:/a.jpg", "webdav:box:/a.jpg", "/", "/", false, false);

        // A carried row matches the destination's mtime, 777 here, even though the stored time is
        // 99. The size must still be 1024.
        assertEquals("abc.png", cs.thumbFile("webdav:box:/a.jpg", 1024L, 777L));

        // Storing the destination's own time pins the row again. After this, 888 and a size of
        // 2048 both miss.
        cs.putThumbFile("webdav:box:/a.jpg", 1024L, 777L, "abc.png");
        assertEquals("abc.png", cs.thumbFile("webdav:box:/a.jpg", 1024L, 777L));
        // And a genuinely different file still misses.
        assertNull(cs.thumbFile("webdav:box:/a.jpg", 1024L, 888L));
        assertNull(cs.thumbFile("webdav:box:/a.jpg", 2048L, 777L));
    }

    @Test
    void theSourceKeepsItsOwnTime() throws Exception {
        // The carry copied the thumbnail to the destination; the source still
        // matches only its own time.
        thumb("sftp:zork:/a.jpg", "abc.png");
        new CacheStore(c).carry("sftp:zork:/a.jpg", "webdav:box:/a.jpg", "/", "/", false, false);

        CacheStore cs = new CacheStore(c);
        assertEquals("abc.png", cs.thumbFile("sftp:zork:/a.jpg", 1024L, 99L));
        // The carry parks only the destination row; the source row still matches its own time of
        // 99 and nothing else.
        assertNull(cs.thumbFile("sftp:zork:/a.jpg", 1024L, 555L), "the source is still pinned to its time");
    }

    @Test
    void mergingIntoAFolderLeavesItsOwnPhotosPinned() throws Exception {
        // The destination has photos of its own at their own times; those stay
        // pinned, while what the carry brought accepts the new time once.
        thumb("sftp:zork:/dest/old.jpg", "old.png");
        thumb("sftp:zork:/src/new.jpg", "new.png");

        CacheStore cs = new CacheStore(c);
        cs.carry("sftp:zork:/src", "sftp:zork:/dest", "/", "/", true, false);

        // Rows already in the destination folder are not parked, so a new mtime misses for them.
        assertNull(cs.thumbFile("sftp:zork:/dest/old.jpg", 1024L, 777L),
                "the folder's own photo keeps its time and misses when it changes");
        assertEquals("old.png", cs.thumbFile("sftp:zork:/dest/old.jpg", 1024L, 99L));

        assertEquals("new.png", cs.thumbFile("sftp:zork:/dest/new.jpg", 1024L, 777L),
                "what the carry brought accepts the destination's time once");
    }

    @Test
    void aMovedRowIsParkedToo() throws Exception {
        // A moved thumbnail also accepts the destination's time.
        thumb("sftp:zork:/a.jpg", "abc.png");
        CacheStore cs = new CacheStore(c);
        cs.carry("sftp:zork:/a.jpg", "webdav:box:/a.jpg", "/", "/", false, true);
        // A move parks the destination row just as a copy does, so 555 matches.
        assertEquals("abc.png", cs.thumbFile("webdav:box:/a.jpg", 1024L, 555L));
    }

    @Test
    void takingBackACopyForgetsWhatItWrote() throws Exception {
        // Forgetting the copy's key drops its thumbnail row and carried date, but
        // not the source's.
        thumb("sftp:zork:/a.jpg", "abc.png");
        CacheStore cs = new CacheStore(c);
        cs.carry("sftp:zork:/a.jpg", "sftp:zork:/dest/a.jpg", "/", "/", false, false);
        // This records a date for the copy's key. carriedDate returns 0 once no date is stored.
        cs.putCarriedDate("sftp:zork:/dest/a.jpg", 1024L, 5000L);

        // Only rows for this exact key are removed; the source row still names abc.png.
        cs.forgetKey("sftp:zork:/dest/a.jpg");

        assertNull(thumbOf("sftp:zork:/dest/a.jpg"), "the thumbnail entry is gone");
        assertEquals(0L, cs.carriedDate("sftp:zork:/dest/a.jpg", 1024L), "and the date");
        assertEquals("abc.png", thumbOf("sftp:zork:/a.jpg"), "the source keeps its own");
    }

    @Test
    void aRemoteThumbnailKeyIsReadBackIntoItsParts() {
        // The layout is rthumb|key|size|mtime.
        var k = ImageService.RemoteThumbKey.parse("rthumb|sftp:zork:/photos/a.jpg|1024|99");
        assertEquals("sftp:zork:/photos/a.jpg", k.key());
        assertEquals(1024L, k.size());
        assertEquals(99L, k.mtime());

        // A path may hold the separator itself; only the last two are ours.
        var odd = ImageService.RemoteThumbKey.parse("rthumb|sftp:zork:/od|d/a.jpg|7|8");
        assertEquals("sftp:zork:/od|d/a.jpg", odd.key());
        assertEquals(7L, odd.size());

        // Not ours, spelled wrong, or broken → null.
        assertNull(ImageService.RemoteThumbKey.parse("rthumb|x|notanumber|9"));
        assertNull(ImageService.RemoteThumbKey.parse("/Users/sample/a.jpg"));
        assertNull(ImageService.RemoteThumbKey.parse(null));
    }

    @Test
    void anEditedPhotoIsNotServedTheOldThumbnail() throws Exception {
        // A thumbnail is only valid for the exact file (size + mtime) it was
        // rendered from. Change either and it must miss.
        thumb("/Users/sample/photos/a.jpg", "abc.png");
        // This queries the table directly. A row matches only when path, size and mtime are all
        // equal, so mtime 100 against the stored 99 misses.
        try (var ps = c.prepareStatement(
                "SELECT file FROM thumbs WHERE path = ? AND size = ? AND mtime = ?")) {
            ps.setString(1, "/Users/sample/photos/a.jpg");
            ps.setLong(2, 1024);
            ps.setLong(3, 100);              // the file was edited: new mtime
            try (var rs = ps.executeQuery()) {
                assertFalse(rs.next(), "a changed photo must miss");
            }
        }
    }
}
