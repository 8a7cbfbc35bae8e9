package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Writing an edited photo back to a network drive.
 *
 * The drive is {@link FakeRemoteAdapter}: the service reaches it through
 * RemoteAdapter alone, as it would a real server.
 */
class ImageEditsTest {

    @TempDir File server;
    /**
     * server is the fake drive's root. scratch holds the local photos.
     */
    @TempDir File scratch;

    private FakeRemoteAdapter drive;

    @BeforeEach
    void connect() {
        drive = new FakeRemoteAdapter(server, FileItem.Source.SFTP);
        // Every adapter lookup gets this one drive. disconnect() clears the override, because it
        // is static.
        FileResolver.adapterOverride = base -> drive;
        deleteTree(cacheDir()); // a previous run's downloads must not pretend to be the server's
    }

    @AfterEach
    void disconnect() {
        FileResolver.adapterOverride = null;
        deleteTree(cacheDir());
    }

    private File cacheDir() {
        // This has to match where FileResolver.cacheDestFor puts this profile's copies.
        // theCopyAlreadyShownIsReusedButNeverItselfEdited asserts that it does.
        return new File(System.getProperty("user.home"), ".cullstack/cache/sftp/" + drive.getProfileId());
    }

    /** Seed the server with a photo and describe it the way its listing would. */
    private FileItem photo(String path, String content) throws IOException {
        drive.put(path, content);
        // The listing time is fixed at 0.
        long lastModified = 0;
        // The size is the UTF-8 byte count, so a complete download matches it. A shorter body
        // counts as a download that stopped short.
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path, false,
                content.getBytes(StandardCharsets.UTF_8).length, lastModified,
                drive.getProfileId());
    }

    /** An edit that rewrites the file in place, the way the rotate buttons do. */
    private static ImageEditService.Edit inPlace(String newContent) {
        return copy -> { Files.writeString(copy.toPath(), newContent); return copy; };
    }

    /** An edit that produces a sibling file — the way a HEIC edit comes out as a JPEG. */
    private static ImageEditService.Edit asCopy(String extension, String content) {
        return copy -> {
            String name = copy.getName();
            // "img.heic" with "jpg" gives "img.jpg". If that name is already in the scratch
            // folder, " (1)" is added ("img (1).jpg"). Names must contain a dot.
            String stem = name.substring(0, name.lastIndexOf('.')) + "." + extension;
            File sibling = new File(copy.getParentFile(), stem);
            if (sibling.exists()) sibling = new File(copy.getParentFile(),
                    name.substring(0, name.lastIndexOf('.')) + " (1)." + extension);
            Files.writeString(sibling.toPath(), content);
            return sibling;
        };
    }

    private List<String> filesUnder(String dir) throws IOException {
        List<String> names = new ArrayList<>();
        for (FileItem f : drive.listFiles(dir)) names.add(f.getName());
        return names;
    }

    // ── In place: the original leaves for the trash, not for nothing ────────

    @Test
    void anInPlaceEditReplacesThePhotoAndKeepsTheOriginalInTheTrash() throws IOException {
        FileItem original = photo("/shoot/photo.jpg", "ORIGINAL");

        var outcome = ImageEdits.apply(original, inPlace("EDITED"));

        assertTrue(outcome.replaced());

        // the edit took the photo's place
        assertEquals("EDITED", drive.read("/shoot/photo.jpg"));
        assertEquals("/shoot/photo.jpg", RemoteBackends.pathOf(outcome.item()));

        // the original did not: it is in the trash, with its manifest
        assertEquals("ORIGINAL", drive.read("/.cullstack-trash/files/shoot/photo.jpg"),
                "the replaced original has to stay recoverable");
        assertTrue(drive.has("/.cullstack-trash/info/shoot/photo.jpg.json"),
                "without its manifest the original could not be put back");

        // no temporary upload left over
        assertFalse(filesUnder("/shoot").stream().anyMatch(n -> n.contains("cullstack-edit")),
                "no temporary upload left behind");
    }

    @Test
    void theOutcomeCarriesTheNewSizeSoTheThumbnailIsNotStale() throws IOException {
        FileItem original = photo("/photo.jpg", "ORIGINAL");
        var outcome = ImageEdits.apply(original, inPlace("A MUCH LONGER EDITED BODY"));
        // the edited photo must not keep the original's size, or its thumbnail
        // would be the one from before the edit
        assertEquals("A MUCH LONGER EDITED BODY".length(), outcome.item().getSize());
        // This guards against the size being carried over from the original item.
        assertNotEquals(original.getSize(), outcome.item().getSize());
    }

    // ── A copy: the original is not touched, and nothing is lost ────────────

    @Test
    void aCopyLandsBesideAnOriginalThatIsNeverTouched() throws IOException {
        FileItem original = photo("/shoot/photo.jpg", "ORIGINAL");

        var outcome = ImageEdits.apply(original, asCopy("jpg", "EDITED"));

        assertFalse(outcome.replaced());

        // the file the user was looking at is exactly as it was
        assertEquals("ORIGINAL", drive.read("/shoot/photo.jpg"));

        // the edit is its own photo, beside it, with the edit as its content
        assertEquals("EDITED", drive.read(RemoteBackends.pathOf(outcome.item())));
        assertNotEquals("photo.jpg", outcome.item().getName());

        // and the trash is untouched — there is nothing to put back
        assertFalse(drive.has("/.cullstack-trash"), "a copy trashes nothing");
    }

    @Test
    void aHeicEditLandsAsAJpegWithTheOriginalsName() throws IOException {
        FileItem original = photo("/img.heic", "HEIC BYTES");
        var outcome = ImageEdits.apply(original, asCopy("jpg", "JPEG BYTES"));
        // the JPEG inherits the HEIC's name, which is why it must not be allowed to
        // overwrite anything already on the server
        assertEquals("img.jpg", outcome.item().getName());
        assertEquals("JPEG BYTES", drive.read("/img.jpg"));
        assertEquals("HEIC BYTES", drive.read("/img.heic"));
    }

    @Test
    void theCopysNameIsJudgedAgainstTheServerNotTheScratchFolder() throws IOException {
        // The name the copy takes is picked on the machine building it, because that
        // is the only place the final bytes exist. So the name has to be checked
        // against what is ON THE SERVER — and a file with that name must not be
        // overwritten just because this machine never saw it.
        FileItem original = photo("/img.heic", "HEIC BYTES");
        // The clash exists only on the server. The scratch folder never holds this file, so a
        // check made only there would overwrite it.
        drive.put("/img.jpg", "SOMEONE ELSE'S PHOTO");

        var outcome = ImageEdits.apply(original, asCopy("jpg", "JPEG BYTES"));

        assertEquals("SOMEONE ELSE'S PHOTO", drive.read("/img.jpg"),
                "must not be overwritten");
        // The expected name comes from CopyNames.next over the server's listing, so the test
        // follows whatever numbering rule that applies.
        assertEquals(CopyNames.next("img.jpg", false,
                List.of("img.heic", "img.jpg")), outcome.item().getName());
        assertEquals("JPEG BYTES", drive.read("/" + outcome.item().getName()));
    }

    // ── Failure leaves the original exactly where it was ────────────────────

    @Test
    void aFailedUploadLeavesTheOriginalExactlyAsItWas() throws IOException {
        FileItem original = photo("/shoot/photo.jpg", "ORIGINAL");
        // Every upload to the fake drive fails. The test expects the message to carry "quota
        // exceeded".
        drive.uploadAlwaysFails = true;

        var e = assertThrows(IOException.class, () -> ImageEdits.apply(original, inPlace("EDITED")));

        assertEquals("ORIGINAL", drive.read("/shoot/photo.jpg"));
        assertFalse(drive.has("/.cullstack-trash/files/shoot/photo.jpg"),
                "the original must not move until the edit is safely on the server");
        // The real cause reaches the user, and not wrapped in transport noise.
        assertTrue(e.getMessage().contains("quota exceeded"), e.getMessage());
    }

    @Test
    void aFailedFinalRenamePutsTheOriginalBack() throws IOException {
        FileItem original = photo("/shoot/photo.jpg", "ORIGINAL");
        // The move of the temporary ".cullstack-edit" upload fails, so the upload lands but never
        // takes the photo's place.
        drive.moveFailsFrom = ".cullstack-edit";

        var e = assertThrows(IOException.class, () -> ImageEdits.apply(original, inPlace("EDITED")));

        // The edit reached the server under its temporary name; the original
        // must come back under its own, and the temporary must go.
        assertEquals("ORIGINAL", drive.read("/shoot/photo.jpg"), "the original is back where it was");
        assertFalse(filesUnder("/shoot").stream().anyMatch(n -> n.contains("cullstack-edit")),
                "the stranded upload is removed");
        assertTrue(e.getMessage().contains("back where it was"), e.getMessage());
    }

    @Test
    void anEditIsNeverMadeToADownloadThatStoppedShort() throws IOException {
        // A download that stops short must not become an edit, because the edit
        // replaces the file — and a torn file replacing the real one is the one
        // outcome this feature must not produce.
        drive.put("/photo.jpg", "TRUNCATED");
        // the listing promised a longer photo
        FileItem item = FileItem.ofSFTP("photo.jpg", "/photo.jpg", false, 100, 0,
                drive.getProfileId());
        assertThrows(IOException.class, () -> ImageEdits.apply(item, inPlace("EDITED")));
        // uploads counts every upload attempt the fake drive received.
        assertEquals(0, drive.uploads, "nothing may be uploaded");
        assertEquals("TRUNCATED", drive.read("/photo.jpg"));
    }

    @Test
    void theCopyAlreadyShownIsReusedButNeverItselfEdited() throws IOException {
        // A photo the user is looking at has its copy on this machine already, and
        // using it saves a whole download. But the edit writes to that very file —
        // so it must be edited on a duplicate, never on the original's own copy, or
        // that photo's next view is the edit instead of the photo.
        FileItem original = photo("/photo.jpg", "ORIGINAL");
        File cached = FileResolver.cacheDestFor(original);
        assertTrue(cached.getAbsolutePath().startsWith(cacheDir().getAbsolutePath()),
                "sanity: the test's cache lives in its own directory");
        cached.getParentFile().mkdirs();
        Files.writeString(cached.toPath(), "ORIGINAL");
        // Any download now fails at once, so a successful edit proves the cached copy was reused.
        drive.downloadFailsAfterBytes = 0; // and a download cannot be used to paper over a reuse

        var outcome = ImageEdits.apply(original, asCopy("jpg", "EDITED"));

        assertEquals("EDITED", drive.read(RemoteBackends.pathOf(outcome.item())));
        assertEquals("ORIGINAL", Files.readString(cached.toPath()),
                "the cache is what the original's next view reads; editing it would corrupt that");
    }

    @Test
    void theResultIsShownWithoutASecondDownload() throws IOException {
        FileItem original = photo("/photo.jpg", "ORIGINAL");
        var outcome = ImageEdits.apply(original, inPlace("EDITED"));

        // the edited file IS the photo now, so the thumbnail and the next view of it
        // must show the edit — not the version that was there before
        File cached = FileResolver.cacheDestFor(outcome.item());
        assertEquals("EDITED", Files.readString(cached.toPath()));
    }

    @Test
    void anEditThatFailsSaysWhyAndChangesNothing() throws IOException {
        FileItem original = photo("/photo.jpg", "ORIGINAL");
        // The edit throws an unchecked exception. apply must turn it into an IOException with the
        // same message.
        ImageEditService.Edit failing = copy -> { throw new IllegalStateException("Unsupported image"); };

        var e = assertThrows(IOException.class, () -> ImageEdits.apply(original, failing));
        assertEquals("Unsupported image", e.getMessage(), "a message fit to show, not a class name");
        assertEquals("ORIGINAL", drive.read("/photo.jpg"));
        assertEquals(0, drive.uploads);
    }

    // ── Local files keep their old meaning ──────────────────────────────────

    @Test
    void localEditsKeepTheirMeaning() throws IOException {
        File photo = new File(scratch, "photo.jpg");
        Files.writeString(photo.toPath(), "ORIGINAL");

        // a copy leaves the original alone
        var asNewFile = ImageEdits.apply(FileItem.ofLocal(photo), asCopy("jpg", "COPY"));
        assertFalse(asNewFile.replaced());
        assertEquals("ORIGINAL", Files.readString(photo.toPath()));
        assertEquals("COPY", Files.readString(asNewFile.item().getLocalFile().toPath()));

        // and an in-place edit says so
        var inPlace = ImageEdits.apply(FileItem.ofLocal(photo), inPlace("REPLACED BY A LONGER BODY"));
        assertTrue(inPlace.replaced());
        assertEquals("REPLACED BY A LONGER BODY", Files.readString(photo.toPath()));
        // The item handed in still has 8 bytes; the outcome must carry the size read back from
        // disk.
        assertEquals("REPLACED BY A LONGER BODY".length(), inPlace.item().getSize(), "read back, not the stale item");
    }

    // ── canEdit: only what can actually be written back ─────────────────────

    @Test
    void onlyWhatCanBeWrittenBackIsEditable() throws IOException {
        File photo = new File(scratch, "a.jpg");
        Files.writeString(photo.toPath(), "x");
        assertTrue(ImageEdits.canEdit(FileItem.ofLocal(photo)));

        assertTrue(ImageEdits.canEdit(photo("/a.jpg", "x")),
                "a connected network drive");

        assertFalse(ImageEdits.canEdit(FileItem.ofSFTP("d", "/d", true, 0, 0, drive.getProfileId())),
                "a folder");

        // A drive that is not connected: there is nowhere to write the edit
        // BACK to, so offering the buttons would only set up a failure.
        FileResolver.adapterOverride = base -> null;
        FileItem orphan = FileItem.ofSFTP("a.jpg", "/a.jpg", false, 1, 0, "gone");
        assertFalse(ImageEdits.canEdit(orphan), "a drive that is not connected");
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static void deleteTree(File dir) {
        // A cache directory that does not exist yet is not an error.
        if (dir == null || !dir.exists()) return;
        try (var walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {}
    }
}
