/*
 * Tests how ImageEdits handles photos kept offline, using an in-memory SQLite database behind both
 * OfflinePins and OfflineStore; these are installed as the shared instances before each test and
 * removed after. Offline cases plant a cached copy and note it as fetched, apply an edit, then
 * check the cache file, the pending queue (CONTENT for an in-place edit, NEW_FILE for a sibling
 * file) and the store's entry and listing. Online cases point FileResolver at a FakeRemoteAdapter
 * through adapterOverride. They check that the drive gets the edit, the baseline moves to the
 * drive's new version and nothing is queued. The last test checks that canEdit refuses a photo
 * with no pin or no noted fetch.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rotate/flip buttons work on photos the user made available offline.
 * Offline, the edited copy is rewritten in the cache and the upload is queued;
 * online, the edit goes straight to the drive and the kept version follows it.
 */
class ImageEditsOfflineTest {

    /**
     * Opened fresh for each test; an in-memory SQLite database exists only for this connection, so
     * every test starts with no pins or entries, and close() discards them.
     */
    private Connection c;
    private OfflinePins pins;
    private OfflineStore store;
    /**
     * Every FileItem whose cache file a test creates, so close() can pass each to
     * FileResolver.forgetCached.
     */
    private final List<FileItem> made = new ArrayList<>();
    /**
     * A random profile id per instance, so the cache and originals directories, which sit under
     * the real default home rather than a TempDir, are not shared with leftovers from another run.
     */
    private final String pid = "offline-edit-test-" + UUID.randomUUID();

    @TempDir File scratch;

    @BeforeEach
    void open() throws Exception {
        // The empty name after "memory:" gives a private database rather than a shared one.
        c = DriverManager.getConnection("jdbc:sqlite::memory:");
        pins = new OfflinePins(c);
        store = new OfflineStore(c);
        // close() passes null to both, so no later test reaches this connection after it is
        // closed.
        OfflinePins.useForTests(pins);
        OfflineStore.useForTests(store);
    }

    @AfterEach
    void close() throws Exception {
        OfflinePins.useForTests(null);
        OfflineStore.useForTests(null);
        for (FileItem fi : made) FileResolver.forgetCached(fi);
        // The originals directory for this profile sits under OfflinePins.defaultHome(), outside
        // any TempDir, so it is removed here by hand.
        File dir = FileResolver.originalsDir(OfflinePins.defaultHome(),
                FileItem.Source.SFTP, pid);
        try (var walk = Files.walk(dir.toPath())) {
            // Reverse order deletes children before their parents, so each directory is already
            // empty when its turn comes; a missing directory makes Files.walk throw, which is
            // ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ignored) {}
        // Closed last, after the shared instances were cleared and the files removed.
        c.close();
    }

    /** A photo the user made available offline: cache file planted and its version remembered. */
    private FileItem offlinePhoto(String path, String content) throws Exception {
        // The name is the path's last segment ("/shoot/a.jpg" gives "a.jpg"), and the size is the
        // content's length. The fixed time lets the first test show that the edit gets a new one.
        FileItem fi = FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path,
                false, content.length(), 1_700_000_000_000L, pid);
        made.add(fi);
        File cached = FileResolver.cacheDestFor(fi);
        cached.getParentFile().mkdirs();
        Files.writeString(cached.toPath(), content);
        // Records the baseline version; the last test shows that a cached copy without this is not
        // editable.
        store.noteFetched(fi, cached);
        return fi;
    }

    @Test
    void anInPlaceEditRewritesTheCopyAndQueuesTheUpload() throws Exception {
        // canEdit also needs the photo to sit in a pinned folder, as the last test's first case
        // shows.
        pins.pin(FileItem.Source.SFTP, pid, "/shoot", true);
        FileItem original = offlinePhoto("/shoot/a.jpg", "original");
        assertTrue(ImageEdits.canEdit(original), "kept offline with a known version: editable");

        // Returning the same file it was handed is what the outcome reports as replaced.
        ImageEdits.Outcome o = ImageEdits.apply(original, copy -> {
            Files.writeString(copy.toPath(), "ROTATED-original");
            return copy;
        });

        assertTrue(o.replaced());
        // the selection follows the photo to every store ...
        assertEquals(StableKey.of(original), StableKey.of(o.item()),
                "same photo to every store");
        // 16 characters now against the original 8, so a stale size would fail here.
        assertEquals("ROTATED-original".length(), o.item().getSize(),
                "size read back, so the thumbnail is remade");
        // the time is new
        assertNotEquals(original.getLastModified(), o.item().getLastModified());

        // ... and the copy the viewer reads now holds the edit
        assertEquals("ROTATED-original", Files.readString(FileResolver.cacheDestFor(original).toPath()),
                "the copy IS the edit");

        // queued to reach the server when the drive is back
        List<OfflineStore.Change> pending = store.pending(FileItem.Source.SFTP, pid);
        // Exactly one change: the content upload for this path, with no separate entry for the
        // time or size.
        assertEquals(1, pending.size());
        assertEquals(OfflineStore.Kind.CONTENT, pending.get(0).kind());
        assertEquals("/shoot/a.jpg", pending.get(0).path());

        // and the offline view shows the edit, while the baseline still names
        // the version the edit was made on
        OfflineStore.Entry e = store.entry(original);
        // baseSize stays 8 while size becomes 16, so the queued upload can still be judged against
        // the version it was made on.
        assertEquals("original".length(), e.baseSize(), "the baseline still names the version the edit was made on");
        assertEquals("ROTATED-original".length(), e.size());
        // The listing holds the one photo under its stable key, not an original plus an edited
        // duplicate.
        var listed = store.list(OfflinePins.defaultHome(), FileItem.Source.SFTP, pid, "/shoot", true);
        assertEquals(1, listed.size());
        assertEquals(StableKey.of(original), StableKey.of(listed.get(0)));
    }

    @Test
    void anEditThatMakesANewFileIsQueuedAsOne() throws Exception {
        pins.pin(FileItem.Source.SFTP, pid, "/shoot", true);
        FileItem original = offlinePhoto("/shoot/a.heic", "heic-bytes");

        // Returning a different file, a sibling named a.jpg, makes the outcome a new photo beside
        // the original rather than a replacement.
        ImageEdits.Outcome o = ImageEdits.apply(original, copy -> {
            File jpeg = new File(copy.getParentFile(), "a.jpg");
            Files.writeString(jpeg.toPath(), "jpeg-bytes");
            return jpeg;
        });

        assertFalse(o.replaced());
        assertEquals("a.jpg", o.item().getName());
        assertEquals("/shoot/a.jpg", o.item().getSftpPath());
        // Added so close() also forgets the new photo's cache file.
        made.add(o.item());
        assertEquals("jpeg-bytes", Files.readString(FileResolver.cacheDestFor(o.item()).toPath()));
        assertEquals("heic-bytes", Files.readString(FileResolver.cacheDestFor(original).toPath()),
                "the original untouched");

        List<OfflineStore.Change> pending = store.pending(FileItem.Source.SFTP, pid);
        assertEquals(1, pending.size());
        assertEquals(OfflineStore.Kind.NEW_FILE, pending.get(0).kind());
        assertEquals("/shoot/a.jpg", pending.get(0).path());

        // both photos appear in the offline view
        assertEquals(2, store.list(OfflinePins.defaultHome(), FileItem.Source.SFTP, pid, "/shoot", true).size());
    }

    @Test
    void anOnlineEditOfAPinnedPhotoMovesTheBaselineToTheNewVersion(@TempDir File root) throws Exception {
        // Online, the edit goes straight to the drive — so what must move is the baseline.
        FakeRemoteAdapter drive = new FakeRemoteAdapter(root);
        // adapterOverride is static, so the finally block resets it; otherwise later tests would
        // still reach this fake drive.
        FileResolver.adapterOverride = base -> drive;
        try {
            // The photo comes from the drive's listing and carries the drive's profile id, so the
            // pin must use that id, not pid.
            String did = drive.getProfileId();
            pins.pin(FileItem.Source.SFTP, did, "/shoot", true);

            drive.put("/shoot/a.jpg", "original");
            FileItem original = drive.listFiles("/shoot").get(0);
            made.add(original);
            File copy = FileResolver.cacheDestFor(original);
            copy.getParentFile().mkdirs();
            Files.writeString(copy.toPath(), "original");
            // Before the edit the baseline is the drive's 8-byte original, as the next line
            // checks.
            store.noteFetched(original, copy);
            assertEquals("original".length(), store.entry(original).baseSize());

            var o = ImageEdits.apply(original, c -> {
                Files.writeString(c.toPath(), "ROTATED-original");
                return c;
            });

            assertTrue(o.replaced());
            assertEquals("ROTATED-original", drive.read("/shoot/a.jpg"));

            FileItem onDrive = drive.listFiles("/shoot").stream()
                    .filter(f -> f.getName().equals("a.jpg")).findFirst().orElseThrow();
            OfflineStore.Entry e = store.entry(original);
            assertTrue(e.hasBaseline());
            // Compared with a fresh listing of the drive, so the baseline is whatever version the
            // drive now reports, not a value worked out locally.
            assertEquals(onDrive.getSize(), e.baseSize(), "the drive's new version is the baseline");
            assertEquals(onDrive.getLastModified(), e.baseMtime());
            assertEquals(onDrive.getSize(), e.size());

            // and so nothing is queued to upload what is already there
            assertTrue(store.pending(FileItem.Source.SFTP, did).isEmpty(),
                    "nothing queued: it went straight to the drive");
        } finally {
            FileResolver.adapterOverride = null;
            // This directory belongs to the drive's profile id, which close() does not cover, so
            // it is removed here.
            try (var walk = Files.walk(FileResolver.originalsDir(OfflinePins.defaultHome(),
                    FileItem.Source.SFTP, drive.getProfileId()).toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (Exception ignored) {}
        }
    }

    @Test
    void anOnlineEditThatMakesANewFileGivesItAManifestRow(@TempDir File root) throws Exception {
        FakeRemoteAdapter drive = new FakeRemoteAdapter(root);
        FileResolver.adapterOverride = base -> drive;
        try {
            String did = drive.getProfileId();
            pins.pin(FileItem.Source.SFTP, did, "/shoot", true);

            // a HEIC: converting it makes a file that is not there yet
            drive.put("/shoot/a.heic", "heic-bytes");
            FileItem heic = drive.listFiles("/shoot").get(0);
            made.add(heic);
            File copy = FileResolver.cacheDestFor(heic);
            copy.getParentFile().mkdirs();
            Files.writeString(copy.toPath(), "heic-bytes");
            store.noteFetched(heic, copy);

            var o = ImageEdits.apply(heic, c -> {
                File jpeg = new File(c.getParentFile(), "a.jpg");
                Files.writeString(jpeg.toPath(), "jpeg-bytes");
                return jpeg;
            });
            made.add(o.item());

            assertFalse(o.replaced());
            assertEquals("jpeg-bytes", drive.read("/shoot/a.jpg"));

            // a row now, so it is in the offline view and knows its version
            OfflineStore.Entry e = store.entry(FileItem.Source.SFTP, did, "/shoot/a.jpg");
            // The converted JPEG gets its own entry even though it never went through noteFetched
            // in this test.
            assertNotNull(e, "the new file is in the offline view, not only on the drive");
            assertTrue(e.hasBaseline());
            assertEquals(o.item().getSize(), e.baseSize());
            // Both the HEIC and the JPEG appear in the listing.
            assertEquals(2, store.list(OfflinePins.defaultHome(),
                    FileItem.Source.SFTP, did, "/shoot", true).size());
        } finally {
            FileResolver.adapterOverride = null;
            try (var walk = Files.walk(FileResolver.originalsDir(OfflinePins.defaultHome(),
                    FileItem.Source.SFTP, drive.getProfileId()).toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (Exception ignored) {}
        }
    }

    @Test
    void notEditableWithoutAPinOrWithoutAKnownVersion() throws Exception {
        // a cached photo, but no pinned folder: it waits for its drive, like everything else
        FileItem notKept = offlinePhoto("/elsewhere/a.jpg", "x");
        // The photo is cached and noted as fetched, but /elsewhere is not pinned, since the pin
        // comes only later.
        assertFalse(ImageEdits.canEdit(notKept),
                "a cached photo outside any offline folder waits for its drive");
        // apply refuses with an IOException rather than editing a photo canEdit rejects.
        assertThrows(IOException.class, () -> ImageEdits.apply(notKept, c -> c));

        // pinned and cached, but never noted as fetched: its version is unknown
        pins.pin(FileItem.Source.SFTP, pid, "/shoot", true);
        // The item claims 100 bytes, the cached file holds 13, and no fetch is noted, so no
        // baseline exists for it.
        FileItem noBaseline = FileItem.ofSFTP("b.jpg", "/shoot/b.jpg", false, 100, 1, pid);
        made.add(noBaseline);
        File file = FileResolver.cacheDestFor(noBaseline);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "not-100-bytes");
        assertFalse(ImageEdits.canEdit(noBaseline),
                "a copy whose version is unknown could land over a newer photo");
    }
}
