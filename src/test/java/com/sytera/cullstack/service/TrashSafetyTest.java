/*
 * Exercises the trash service against real temporary directories: files and folders are moved into
 * a bin inside the base directory, then put back, purged one by one, swept by age or emptied, and
 * each test checks exact bytes and file counts on disk afterwards. File content comes from a
 * seeded generator, so any file can be rebuilt from its seed and compared without keeping a copy.
 * Local tests build a root with rootIn and drive trash, restore, purge and empty directly. Remote
 * tests run the same operations through a fake adapter whose slash paths map onto the temp
 * directory. Damaged state is made by editing or deleting manifests by hand, and tests that need
 * symlinks or POSIX permissions skip themselves through JUnit assumptions.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Safety for the cullstack trash: nothing outside the bin is destroyed, nothing is lost,
 * nothing is overwritten, and one thread's delete never ruins another thread's work.
 */
class TrashSafetyTest {

    // ---------------------------------------------------------------- helpers

    private static TrashService.TrashRoot rootIn(File dir) {
        // Builds a local root that governs dir, with its bin at dir/.cullstack-trash. Every local
        // test passes its @TempDir here, so the bin lives beside the files under test and
        // filesDir()/infoDir() resolve inside it.
        return new TrashService.TrashRoot(FileItem.Source.LOCAL, null,
                dir.getAbsolutePath(), new File(dir, ".cullstack-trash").getAbsolutePath(), "Test");
    }

    /**
     * Returns size pseudo-random bytes fully fixed by seed, so a file written from a seed can
     * later be checked by regenerating the same array instead of keeping a copy.
     */
    private static byte[] bytesFor(long seed, int size) {
        byte[] b = new byte[size];
        // The seed is scaled and one is added so seed 0 starts from a nonzero state; an all-zero
        // xorshift state would stay zero and yield only zero bytes.
        long s = seed * 0x9E3779B97F4A7C15L + 1;
        for (int i = 0; i < size; i++) {          // cheap deterministic xorshift64
            // Three shift-xor steps advance the 64-bit state; each output byte is taken after a
            // full step so neighbouring bytes differ.
            s ^= s << 13; s ^= s >>> 7; s ^= s << 17;
            // The cast keeps only the low eight bits of the state.
            b[i] = (byte) s;
        }
        return b;
    }

    /**
     * Writes bytes to dir/name and returns the file, creating any missing parent folders first.
     */
    private static File writeBytes(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        // Files.write with default options creates or truncates, so writing the same name again
        // replaces the old content; the repeated-path tests rely on this to give one path new
        // bytes.
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static File writeBytes(File dir, String name, long seed) throws IOException {
        // The size is 64 + seed % 97, so seeds differ in length as well as content: seed 11 gives
        // 75 bytes, seed 1000 gives 64 + 30 = 94 bytes.
        return writeBytes(dir, name, bytesFor(seed, 64 + (int) (seed % 97)));
    }

    /** The file exists and holds exactly the expected bytes. */
    private static void assertBytes(File f, byte[] expected, String context) throws IOException {
        // Checking isFile first turns a missing file into a readable failure instead of an
        // exception from readAllBytes.
        assertTrue(f.isFile(), context + ": missing " + f);
        assertArrayEquals(expected, Files.readAllBytes(f.toPath()), context + ": bytes differ at " + f);
    }

    private static void assertBytes(File f, long seed, String context) throws IOException {
        // Must use the same size formula as the seeded writeBytes, otherwise a seed-written file
        // could never match.
        assertBytes(f, bytesFor(seed, 64 + (int) (seed % 97)), context);
    }

    private static boolean posix() {
        // True where the default file system offers the "posix" attribute view; tests that chmod
        // skip themselves elsewhere.
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }

    /** Skips the test where symbolic links cannot be created at all. */
    private static void assumeSymlinks(File dir) {
        // Probes by really creating and deleting a link, since support depends on platform, file
        // system and privileges rather than on any flag.
        File link = new File(dir, "symlink-probe");
        File target = new File(dir, "symlink-probe-target");
        target.mkdirs();
        try {
            Files.createSymbolicLink(link.toPath(), target.toPath());
            Files.delete(link.toPath());
        } catch (IOException | UnsupportedOperationException | SecurityException notSupported) {
            // assumeTrue(false) aborts the calling test as skipped rather than failed.
            Assumptions.assumeTrue(false, "no symbolic links on this platform");
        }
    }

    /** Rewrites the deletedAt stamp in the entry's manifest. */
    private static void setDeletedAt(TrashService.Entry entry, long millis) throws IOException {
        // Replaces a numeric deletedAt value, with or without a space after the colon, by the
        // given millis; a manifest holding no numeric stamp is written back unchanged.
        String info = Files.readString(entry.infoFile().toPath())
                .replaceAll("\"deletedAt\": ?\\d+", "\"deletedAt\": " + millis);
        Files.writeString(entry.infoFile().toPath(), info, StandardCharsets.UTF_8);
    }

    private static void chmod(File f, String perms) throws IOException {
        // Sets permissions from a nine-character string such as "r-xr-xr-x"; only meaningful where
        // posix() is true.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms));
    }

    /** Every regular file under dir as sorted 'x/y.jpg' paths (symlinks are neither counted nor followed). */
    private static List<String> filesUnder(File dir) throws IOException {
        List<String> out = new ArrayList<>();
        // A missing directory yields an empty list, so a vanished folder compares as holding
        // nothing.
        if (!dir.exists()) return out;
        // Files.walk does not follow symbolic links unless asked, so a link inside the tree is
        // visited as a single path and not descended into.
        try (java.util.stream.Stream<Path> walk = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // NOFOLLOW_LINKS keeps a link to a regular file out of the count, so live files
                // reached through links are never listed as bin content.
                if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    out.add(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'));
            }
        }
        // Sorting makes two listings comparable with equals regardless of the order the walk
        // returned them in.
        Collections.sort(out);
        return out;
    }

    // ------------------------------------------- content fidelity, basic shapes

    /** Trash one large file and Put Back: every byte is exactly where it started. */
    @Test
    void aSingleLargeFileComesBackByteForByte(@TempDir File base) throws IOException {
        // Fresh root per test; the bin is created on the first trash call.
        TrashService.TrashRoot root = rootIn(base);
        // 3 * 1024 * 1024 + 17 = 3145745 bytes, large enough that the move and the byte comparison
        // cover a multi-megabyte payload.
        byte[] original = bytesFor(1, 3 * 1024 * 1024 + 17);      // ~3 MiB, not page-aligned
        File photo = writeBytes(new File(base, "shoot"), "IMG_0001.CR3", original);

        // trash moves the file into the bin and returns an entry naming both the slot it now
        // occupies and its manifest.
        TrashService.Entry entry = TrashService.trash(photo, root);
        assertFalse(photo.exists());
        assertBytes(entry.trashedFile(), original, "in the trash");

        // The two false arguments ask for no parent rebuilding and no keep-both, so the photo must
        // land exactly on its original path.
        File back = TrashService.restore(entry, false, false);
        assertEquals(photo.getAbsolutePath(), back.getAbsolutePath());
        assertBytes(back, original, "after Put Back");
        // A successful Put Back consumes both the slot and its manifest; either one left behind
        // would still show up in the bin.
        assertFalse(entry.trashedFile().exists());
        assertFalse(entry.infoFile().exists());
    }

    /** A deep folder tree with empty directories, odd depth and odd fan-out round-trips whole. */
    @Test
    void aNestedFolderTreeComesBackIntact(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File wedding = new File(base, "2026/wedding");
        // Seeds run 1000..1023 in folder order and are replayed in the same order by the check
        // loop below.
        int seed = 0;
        String[] dirs = {"", "raw", "raw/day1", "raw/day2/morning", "jpeg", "video/clips"};
        for (String d : dirs) {
            File folder = new File(wedding, d);
            for (int i = 0; i < 4; i++) writeBytes(folder, "p" + i + ".jpg", 1000 + seed++);
        }
        new File(wedding, "empty-sub").mkdirs();            // an empty directory rides the tree
        List<String> before = filesUnder(wedding);
        // Six folders of four files make 24; the empty directory adds none because filesUnder
        // counts regular files only.
        assertEquals(24, before.size());

        TrashService.Entry entry = TrashService.trash(wedding, root);
        assertFalse(wedding.exists());
        // The trashed tree keeps the same relative layout as the original, compared against the
        // listing taken before the delete.
        assertEquals(before, filesUnder(entry.trashedFile()));

        File back = TrashService.restore(entry, false, false);
        // Put Back of a folder returns the folder itself, equal to the original File.
        assertEquals(wedding, back);
        assertEquals(before, filesUnder(wedding));
        assertTrue(new File(wedding, "empty-sub").isDirectory(), "empty folders come back too");
        int n = 0;
        for (String d : dirs) {
            File folder = new File(wedding, d);
            for (int i = 0; i < 4; i++) assertBytes(new File(folder, "p" + i + ".jpg"), 1000 + n++, d);
        }
        // After the only entry comes back, the bin must report empty and list no deletion roots at
        // all.
        assertTrue(TrashService.isEmpty(root));
        assertTrue(TrashService.deletionRoots(root).isEmpty());
    }

    /** A folder of thousands of files survives the trip, weighed and counted exactly. */
    @Test
    void aFolderOfThousandsOfFilesComesBackComplete(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File folder = new File(base, "card dump");
        // Files are spread over sub0..sub6 by i % 7, each 40 bytes from seed 50000 + i.
        for (int i = 0; i < 3000; i++) {
            writeBytes(new File(folder, "sub" + (i % 7)), String.format("IMG_%05d.jpg", i),
                    bytesFor(50000 + i, 40));
        }
        TrashService.Entry entry = TrashService.trash(folder, root);
        assertEquals(3000, filesUnder(entry.trashedFile()).size());

        TrashService.Weight weight = TrashService.weigh(root);
        // A whole folder counts as one deletion root however many files it holds.
        assertEquals(1, weight.count(), "one deletion root");
        // 3000 files of 40 bytes each weigh exactly 120000 bytes.
        assertEquals(3000L * 40, weight.bytes());

        File back = TrashService.restore(entry, false, false);
        assertEquals(3000, filesUnder(back).size());
        // Steps of 97 check i = 0, 97, ..., 2910: 31 files spread across all seven subfolders.
        for (int i = 0; i < 3000; i += 97)                    // sample
            assertBytes(new File(new File(folder, "sub" + (i % 7)),
                    String.format("IMG_%05d.jpg", i)), bytesFor(50000 + i, 40), "sampled file");
        assertTrue(TrashService.isEmpty(root));
    }

    /** Spaces, dots, dashes and shell-ish punctuation all round-trip, bytes intact. */
    @Test
    void awkwardNamesRoundTrip(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // Thirteen names mixing spaces, leading dots and dashes, non-ASCII letters, percent signs,
        // brackets, a trailing dot and no extension.
        String[] names = {
                "with spaces  twice.jpg", ".leading-dot.jpg", "-leading-dash.jpg",
                "caf\u00e9 na\u00efve.jpg", "percent%20sign.jpg", "\u5199\u771f \u65e5\u672c.jpg",
                "quote's.jpg", "comma,semi;.jpg", "plus+equals=.jpg",
                "(parens) [brackets] {braces}.jpg", "trailing.dot.jpg.", "UPPER.JPG", "no-extension"
        };
        File folder = new File(base, "odd names \u2713");
        List<File> photos = new ArrayList<>();
        int seed = 2000;
        for (String name : names) {
            // Each name gets its own seed, 2000 upward, and the counter advances even for a
            // refused name so seed and name stay paired.
            try {
                File f = writeBytes(folder, name, seed++);
                // some filesystems refuse some names; those are skipped
                if (f.isFile() && java.util.Arrays.asList(folder.list()).contains(name)) photos.add(f);
            } catch (IOException | java.nio.file.InvalidPathException rejected) { /* fs refuses */ }
        }
        // At least 8 of the 13 names must be creatable, or the test is skipped instead of checking
        // too little.
        Assumptions.assumeTrue(photos.size() >= names.length - 5, "most names must be creatable here");

        List<TrashService.Entry> entries = new ArrayList<>();
        for (File f : photos) entries.add(TrashService.trash(f, root));
        for (File f : photos) assertFalse(f.exists(), "gone from " + f);
        // Each loose file is its own deletion root, so the count equals the number trashed.
        assertEquals(photos.size(), TrashService.deletionRoots(root).size());

        for (TrashService.Entry entry : entries) {
            // recreateParents is true here, so a missing folder would not block the restore.
            File back = TrashService.restore(entry, true, false);
            assertEquals(entry.originalPath(), back.getAbsolutePath());
        }
        // Walks every name again in the same order with the same starting seed, checking only
        // those that were created.
        int i = 2000;
        for (String name : names) {
            File f = new File(folder, name);
            if (photos.contains(f)) assertBytes(f, i, name);
            i++;
        }
        // and the folder itself round-trips with the same file count
        int before = filesUnder(folder).size();
        // Trashes and restores the whole folder in one expression, then compares file counts
        // before and after.
        File again = TrashService.restore(TrashService.trash(folder, root), false, false);
        assertEquals(before, filesUnder(again).size());
    }

    // ----------------------------------------- the latest version is never lost

    /**
     * The same path is trashed three times with different contents. All three
     * versions are listed, each restores with its own bytes, and Put Back never
     * overwrites the version already home.
     */
    @Test
    void theSamePathDeletedThreeTimesKeepsEveryVersion(@TempDir File base) throws IOException {
        // Shared root for all three deletes of one path.
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shoot");
        File photo = new File(shoot, "IMG_0042.jpg");

        // Each trash call writes fresh bytes to the same path first; seeds 11, 12 and 13 give
        // files of 75, 76 and 77 bytes.
        TrashService.Entry first = TrashService.trash(writeBytes(shoot, "IMG_0042.jpg", 11), root);
        TrashService.Entry second = TrashService.trash(writeBytes(shoot, "IMG_0042.jpg", 12), root);
        TrashService.Entry third = TrashService.trash(writeBytes(shoot, "IMG_0042.jpg", 13), root);

        // three distinct slots, three distinct bytes, one shared origin
        assertEquals(3, Set.of(first.relPath(), second.relPath(), third.relPath()).size(),
                "three distinct slots");
        // Each slot keeps its own content: a later delete of the same path did not overwrite an
        // earlier slot.
        assertBytes(first.trashedFile(), 11, "first");
        assertBytes(second.trashedFile(), 12, "second");
        assertBytes(third.trashedFile(), 13, "third");
        for (TrashService.Entry e : List.of(first, second, third))
            assertEquals(photo.getAbsolutePath(), e.originalPath());
        // Three separate deletion roots even though all three share one original path.
        assertEquals(3, TrashService.deletionRoots(root).size());

        // the newest comes home first
        File home = TrashService.restore(third, false, false);
        // The newest version now occupies the original path.
        assertBytes(home, 13, "third home");
        // the second is now blocked: refusing here beats destroying the third
        assertTrue(TrashService.originalPathOccupied(second));
        // ...but "keep both" lands it beside, with all its bytes
        File sidecar = TrashService.restore(second, false, true);
        File firstBeside = TrashService.restore(first, false, true);
        assertBytes(sidecar, 12, "second beside");
        assertBytes(firstBeside, 11, "first beside");
        // Three distinct Files prove no two versions ended on the same path.
        assertEquals(3, Set.of(firstBeside, sidecar, home).size());
        // the original path never got clobbered by any Put Back
        assertBytes(photo, 13, "nothing overwrote the first put back");
        // With all three versions out, the bin holds nothing.
        assertTrue(TrashService.isEmpty(root));
    }

    /** Photo, then its folder, then each put back in reverse order: no duplicate, no data lost. */
    @Test
    void aPhotoThenItsFolderThenEachPutBack(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File wedding = new File(base, "shoots/wedding");
        // Two photos at the folder's top level and a third one level down in raw.
        File a = writeBytes(wedding, "a.jpg", 21L);
        File b = writeBytes(wedding, "b.jpg", 22L);
        writeBytes(new File(wedding, "raw"), "a.nef", 23L);

        // The lone photo goes first, so the bin already holds shoots/wedding/a.jpg when the folder
        // follows.
        TrashService.Entry loneA = TrashService.trash(a, root);
        // Trashing the folder afterwards merges it into the slot the lone photo created.
        TrashService.Entry folder = TrashService.trash(wedding, root);
        assertFalse(wedding.exists());
        // one deletion root: the folder stands for the photo too
        assertEquals(1, TrashService.deletionRoots(root).size(), "the folder stands for a.jpg too");
        // a.jpg now sits inside the trashed folder's slot with its own bytes.
        assertBytes(new File(folder.trashedFile(), "a.jpg"), 21L, "a joined the folder");
        assertBytes(new File(folder.trashedFile(), "b.jpg"), 22L, "b in trash");

        // Put Back the lone photo first, rebuilding its missing folder
        TrashService.Entry entryA = TrashService.entryAt(new File(folder.trashedFile(), "a.jpg"),
                java.util.List.of(base));
        // entryAt looks up the item at a path inside the bin, searching the given base list; here
        // it finds a.jpg inside the merged folder and must map it back to its own original path.
        assertNotNull(entryA);
        assertEquals(a.getAbsolutePath(), entryA.originalPath());
        // The wedding folder is gone from disk, so a restore of a.jpg alone needs its parent
        // rebuilt.
        assertTrue(TrashService.originalParentMissing(entryA));
        File backA = TrashService.restore(entryA, /*recreateParents*/ true, false);
        assertBytes(backA, 21L, "a home before the folder");
        assertEquals(a, backA);

        // ...and now the folder itself
        File backFolder = TrashService.restore(TrashService.deletionRoots(root).get(0), false, false);
        assertEquals(wedding, backFolder);
        assertBytes(a, 21L, "a still there");
        assertBytes(b, 22L, "b home");
        assertBytes(new File(wedding, "raw/a.nef"), 23L, "nested home");
        // Three files total: the a.jpg restored first was not duplicated when the folder came back
        // on top of it.
        assertEquals(3, filesUnder(wedding).size(), "no duplicate a.jpg");
        assertTrue(TrashService.isEmpty(root));
        assertTrue(TrashService.deletionRoots(root).isEmpty());
        // The lone photo's original manifest is gone too, so no stale entry remains for a.jpg.
        assertFalse(loneA.infoFile().exists());
    }

    // --------------------------------------- putting back never destroys a file

    /** A file now sits at the original path: Put Back there is refused, beside it still works. */
    @Test
    void putBackNeverOverwritesADifferentFileAtTheOriginalPath(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shoot");
        // Seed 31 is the trashed version; seed 32 below is the newcomer at the same path.
        File photo = writeBytes(shoot, "photo.jpg", 31L);
        TrashService.Entry entry = TrashService.trash(photo, root);

        // the original path is re-used by a brand-new, different file
        writeBytes(shoot, "photo.jpg", 32L);
        assertTrue(TrashService.originalPathOccupied(entry));

        // A plain restore onto an occupied path must throw and must change nothing on either side.
        assertThrows(IOException.class, () -> TrashService.restore(entry, false, false));
        assertBytes(photo, 32L, "occupant untouched after the refusal");
        assertBytes(entry.trashedFile(), 31L, "trashed copy still there after the refusal");

        // Keep-both lands the trashed copy elsewhere; the occupant keeps its bytes.
        File sidecar = TrashService.restore(entry, false, true);   // "keep both"
        assertNotEquals(photo, sidecar);
        assertBytes(sidecar, 31L, "kept beside");
        assertBytes(photo, 32L, "occupant still untouched");

        // the same refusal holds one level up, for a whole folder
        File wedding = new File(base, "wedding");
        writeBytes(wedding, "x.jpg", 33L);
        TrashService.Entry folder = TrashService.trash(wedding, root);
        // writeBytes(base, "wedding", ...) makes a regular file named wedding, so a file now
        // blocks where a folder should return.
        writeBytes(base, "wedding", 34L);                  // a plain FILE takes the name
        assertTrue(TrashService.originalPathOccupied(folder));
        assertThrows(IOException.class, () -> TrashService.restore(folder, false, false));
        assertBytes(new File(base, "wedding"), 34L, "the file was not replaced");
        // Keep-both for a folder returns a folder path other than base/wedding, still containing
        // x.jpg.
        File fromFolder = TrashService.restore(folder, false, true);
        assertBytes(new File(fromFolder, "x.jpg"), 33L, "folder restored beside");
    }

    /** The original folder chain is gone: Put Back is refused unless asked to rebuild it. */
    @Test
    void putBackIntoAVanishedFolderChainRebuildsIt(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File photo = writeBytes(new File(base, "trip/day1"), "p.jpg", 41L);
        TrashService.Entry entry = TrashService.trash(photo, root);

        // Deletes the whole trip tree deepest first, since reverse path order puts children before
        // their parents and File.delete only removes empty directories.
        try (Stream<Path> walk = Files.walk(new File(base, "trip").toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        assertFalse(new File(base, "trip").exists());
        assertTrue(TrashService.originalParentMissing(entry));

        // Without recreateParents the restore throws and the trashed copy stays.
        assertThrows(IOException.class, () -> TrashService.restore(entry, false, false));
        assertBytes(entry.trashedFile(), 41L, "refusal left it in the trash");
        // With recreateParents true, trip/day1 is rebuilt and the photo returns to its exact path.
        File back = TrashService.restore(entry, true, false);
        assertEquals(photo, back);
        assertBytes(back, 41L, "home again");
    }

    // ------------------------------------------ symlinks and paths out of the bin

    /** Purge, retention, per-file delete and Empty remove links, never what they point at. */
    @Test
    void purgeEmptyAndRetentionNeverFollowASymlinkOutOfTheTrash(@TempDir File base) throws IOException {
        // Skips the test where links cannot be created.
        assumeSymlinks(base);
        TrashService.TrashRoot root = rootIn(base);
        File library = new File(base, "live-library");
        writeBytes(library, "keep1.jpg", 51L);
        writeBytes(new File(library, "sub"), "keep2.jpg", 52L);
        File livePhoto = writeBytes(base, "keep3.jpg", 53L);
        // Snapshot of the live library's regular files; every later step must leave it identical.
        List<String> before = filesUnder(library);

        File[] folders = new File[3];
        TrashService.Entry[] entries = new TrashService.Entry[3];
        // Three folders, each holding a real photo, a link to the live library and a link to a
        // live photo, each trashed as its own entry.
        for (int i = 0; i < 3; i++) {
            folders[i] = new File(base, "folder" + i);
            writeBytes(folders[i], "photo.jpg", 60 + i);
            Files.createSymbolicLink(new File(folders[i], "link-to-dir").toPath(), library.toPath());
            Files.createSymbolicLink(new File(folders[i], "link-to-file.jpg").toPath(), livePhoto.toPath());
            entries[i] = TrashService.trash(folders[i], root);
        }
        File alias = new File(base, "alias");
        Files.createSymbolicLink(alias.toPath(), library.toPath());
        // A top-level link is trashed by itself.
        TrashService.Entry aliasEntry = TrashService.trash(alias, root);
        // The bin holds the link itself; the library it points to stays where it was.
        assertTrue(Files.isSymbolicLink(aliasEntry.trashedFile().toPath()),
                "the link itself moved, not its target");
        assertEquals(before, filesUnder(library), "trashing moved nothing out of the live folder");

        TrashService.purge(entries[0]);
        assertEquals(before, filesUnder(library), "purge of a folder holding a link");
        assertBytes(livePhoto, 53L, "purge of a folder holding a file link");

        // Backdates entries[1] and the alias by 400 days so a 30-day sweep must take both, giving
        // the count of 2 below.
        setDeletedAt(entries[1], System.currentTimeMillis() - 400L * 86_400_000L);
        setDeletedAt(aliasEntry, System.currentTimeMillis() - 400L * 86_400_000L);
        assertEquals(2, TrashService.purgeOlderThan(root, 30));
        assertEquals(before, filesUnder(library), "retention sweep");
        assertBytes(livePhoto, 53L, "retention sweep, file link");
        // Both the link and anything it might resolve to are gone from the alias slot.
        assertFalse(Files.isSymbolicLink(aliasEntry.trashedFile().toPath()) || aliasEntry.trashedFile().exists());

        // Deletes each link from inside a trashed folder one at a time; the link goes, its target
        // stays.
        TrashService.purgeAt(new File(entries[2].trashedFile(), "link-to-dir"), List.of(base));
        TrashService.purgeAt(new File(entries[2].trashedFile(), "link-to-file.jpg"), List.of(base));
        assertEquals(before, filesUnder(library), "deleting the link in the Trash");
        assertBytes(livePhoto, 53L, "deleting the file link in the Trash");

        // empty returns null when it removed everything.
        assertNull(TrashService.empty(root));
        assertEquals(before, filesUnder(library), "Empty Trash");
        assertBytes(livePhoto, 53L, "Empty Trash, file link");
        assertTrue(TrashService.isEmpty(root));
        // removeIfEmpty returns true after deleting the now-empty bin directory itself.
        assertTrue(TrashService.removeIfEmpty(root));
        assertEquals(before, filesUnder(library), "removing the emptied trash");
    }

    /** A path through a trashed link leads outside the bin: deleting it must not reach the live file. */
    @Test
    void deletingInTheTrashThroughASymlinkMustNotReachTheLiveFile(@TempDir File base) throws IOException {
        assumeSymlinks(base);
        TrashService.TrashRoot root = rootIn(base);
        File library = new File(base, "live-library");
        File precious = writeBytes(library, "precious.jpg", 71L);
        File deleted = new File(base, "deleted-folder");
        writeBytes(deleted, "other.jpg", 72L);
        // The link named alias inside the folder points at the live library, so once trashed it
        // offers a path from inside the bin to a live file.
        Files.createSymbolicLink(new File(deleted, "alias").toPath(), library.toPath());
        TrashService.Entry entry = TrashService.trash(deleted, root);

        // The path starts inside the bin but resolves through the link to
        // base/live-library/precious.jpg.
        File throughLink = new File(new File(entry.trashedFile(), "alias"), "precious.jpg");
        assertTrue(throughLink.isFile(), "precondition: the live file is visible through the link in the trash");
        // Either outcome is accepted: purgeAt may throw or return; only the live file's bytes
        // decide the test.
        try {
            TrashService.purgeAt(throughLink, List.of(base));
        } catch (IOException refused) { /* refusing is fine */ }
        assertBytes(precious, 71L, "a live photo outside the trash was destroyed through a symlink");
    }

    /** A ".." path that starts in the bin but ends outside it is not deleted. */
    @Test
    void purgeAtRefusesAPathThatEscapesTheBinWithDotDot(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        TrashService.trash(writeBytes(new File(base, "shoot"), "in.jpg", 81L), root);
        File live = writeBytes(base, "live.jpg", 82L);

        // filesDir is base/.cullstack-trash/files, so two ".." steps climb back to base and the
        // path names base/live.jpg.
        File dotted = new File(root.filesDir(), ".." + File.separator + ".." + File.separator + "live.jpg");
        assertTrue(dotted.isFile(), "precondition: the dotted path reaches the live file");
        // Refusal by exception is accepted; the test asserts only that live.jpg keeps its bytes.
        try {
            TrashService.purgeAt(dotted, List.of(base));
        } catch (IOException refused) { /* refusing is fine */ }
        assertBytes(live, 82L, "a live photo was destroyed through a .. path");
    }

    /** Empty and removing the bin leave every file beside it, even a look-alike folder. */
    @Test
    void emptyAndRemoveTouchNothingBesideTheTrash(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        writeBytes(new File(base, "Pictures/2026"), "a.jpg", 91L);
        writeBytes(new File(base, "Pictures"), "b.jpg", 92L);
        writeBytes(base, "c.jpg", 93L);
        // A folder whose name shares the bin's prefix, with a files subfolder, checks that
        // removing the bin matches its exact name.
        writeBytes(new File(base, ".cullstack-trash-backup/files"), "d.jpg", 94L);
        // Listing taken before gone.jpg exists, so after Empty the bin's removal must bring the
        // listing back to exactly this.
        List<String> before = filesUnder(base);

        TrashService.Entry entry = TrashService.trash(writeBytes(new File(base, "Pictures/2026"), "gone.jpg", 95L),
                root);
        assertNull(TrashService.empty(root));
        assertTrue(TrashService.removeIfEmpty(root));
        assertFalse(entry.trashedFile().exists());
        // The bin directory is gone as well, so the listing of base equals the pre-test one
        // exactly.
        assertEquals(before, filesUnder(base), "only the trashed photo is gone");
    }

    /** The bin, its skeleton, a manifest and anything outside are never purged one by one. */
    @Test
    void purgeAtRefusesTheBinItsSkeletonAndAnythingOutside(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        TrashService.Entry entry = TrashService.trash(writeBytes(new File(base, "shoot"), "in.jpg", 101L), root);
        File live = writeBytes(new File(base, "shoot"), "live.jpg", 102L);

        // Eight targets: the bin, both skeleton folders, a manifest, a live file, a live folder,
        // the base itself and a path that does not exist; each must throw.
        for (File target : List.of(root.dir(), root.filesDir(), root.infoDir(), entry.infoFile(), live,
                new File(base, "shoot"), base, new File(base, "does-not-exist.jpg"))) {
            assertThrows(IOException.class, () -> TrashService.purgeAt(target, List.of(base)),
                    target.toString());
        }
        assertBytes(live, 102L, "live file untouched");
        assertBytes(entry.trashedFile(), 101L, "trashed file untouched");
        assertTrue(entry.infoFile().isFile());
        assertTrue(root.infoDir().isDirectory());

        // without any known base nothing is inside a bin
        assertThrows(IOException.class, () -> TrashService.purgeAt(entry.trashedFile(), List.of()));
        assertBytes(entry.trashedFile(), 101L, "still there");
    }

    /** Deleting single photos inside a trashed folder keeps the folder listed and restorable. */
    @Test
    void deletingOnePhotoDeepInsideADeletedFolderLeavesTheRestRestorable(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shoot");
        for (int i = 0; i < 5; i++) {
            // i % 2 puts p0, p2 and p4 in day0 and p1 and p3 in day1.
            writeBytes(new File(shoot, "day" + (i % 2)), "p" + i + ".jpg", 110 + i);
        }
        TrashService.Entry entry = TrashService.trash(shoot, root);

        // Purging one file inside a trashed folder leaves the other four and keeps the folder's
        // manifest.
        TrashService.purgeAt(new File(entry.trashedFile(), "day1/p3.jpg"), List.of(base));
        assertFalse(new File(entry.trashedFile(), "day1/p3.jpg").exists());
        assertEquals(4, filesUnder(entry.trashedFile()).size());
        assertTrue(entry.infoFile().isFile(), "folder manifest survives");

        // This removes the last file in day1; the folder must still be listed once and restorable.
        TrashService.purgeAt(new File(entry.trashedFile(), "day1/p1.jpg"), List.of(base));
        assertEquals(1, TrashService.deletionRoots(root).size());
        // The restore returns the shoot folder, with day0 intact and the purged photos absent.
        assertEquals(shoot, TrashService.restore(TrashService.deletionRoots(root).get(0), false, false));
        for (int i : new int[]{0, 2, 4}) {
            assertBytes(new File(shoot, "day0/p" + i + ".jpg"), 110 + i, "survivor");
        }
        assertFalse(new File(shoot, "day1/p3.jpg").exists());
    }

    // ------------------------------------------------------------------ emptying

    /** Empty removes exactly what weigh reported and leaves a bin that still works. */
    @Test
    void emptyLeavesTheSkeletonUsableAndDestroysExactlyWhatItWeighed(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // Two loose files of 100 and 200 bytes and a folder holding 300 + 400 bytes; three roots,
        // four files, 1000 bytes.
        TrashService.trash(writeBytes(new File(base, "loose"), "1.jpg", bytesFor(1, 100)), root);
        TrashService.trash(writeBytes(new File(base, "loose"), "2.jpg", bytesFor(2, 200)), root);
        File folder = new File(base, "album");
        writeBytes(folder, "3.jpg", bytesFor(3, 300));
        writeBytes(new File(folder, "sub"), "4.jpg", bytesFor(4, 400));
        TrashService.trash(folder, root);

        TrashService.Weight weight = TrashService.weigh(root);
        assertEquals(3, weight.count());
        assertEquals(1000L, weight.bytes());
        // The separate count and size helpers must agree with weigh.
        assertEquals(TrashService.itemCount(root), weight.count());
        assertEquals(TrashService.totalSize(root), weight.bytes());
        assertEquals(4, filesUnder(root.filesDir()).size());

        // Empty succeeds with null and leaves filesDir and infoDir as empty directories.
        assertNull(TrashService.empty(root));
        assertTrue(filesUnder(root.filesDir()).isEmpty());
        assertTrue(filesUnder(root.infoDir()).isEmpty());
        // Weight is compared by value, so an empty bin weighs exactly zero items and zero bytes.
        assertEquals(new TrashService.Weight(0, 0L), TrashService.weigh(root));
        assertTrue(root.filesDir().isDirectory() && root.infoDir().isDirectory(), "skeleton stays");

        File fifth = writeBytes(new File(base, "loose"), "5.jpg", 125L);
        TrashService.Entry fifthEntry = TrashService.trash(fifth, root);
        assertEquals(1, TrashService.weigh(root).count());
        // A full round trip still works in the bin Empty left behind.
        assertBytes(TrashService.restore(fifthEntry, false, false), 125L, "round trip after Empty");
        // Trashes and restores the same file once more in a single expression, checking it returns
        // to its own path.
        assertEquals(fifth, TrashService.restore(TrashService.trash(fifth, root), false, false));
        assertBytes(fifth, 125L, "second round trip after Empty");

        // Once removed, the bin directory is gone, and the next trash call must build it again
        // from nothing.
        assertTrue(TrashService.removeIfEmpty(root));
        assertFalse(root.dir().exists());
        assertBytes(TrashService.restore(TrashService.trash(fifth, root), false, false), 125L,
                "round trip after the folder was removed");
    }

    /** An item without a manifest is not weighed while listed items exist, yet Empty removes it. */
    @Test
    void weighCountsOrphansWithoutManifestsOnlyWhenNothingElseIsListed(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // orphan's manifest is deleted below, so only the 20-byte second file stays listed.
        TrashService.Entry orphan = TrashService.trash(writeBytes(new File(base, "shoot"), "1.jpg", bytesFor(1, 10)), root);
        TrashService.trash(writeBytes(new File(base, "shoot"), "2.jpg", bytesFor(2, 20)), root);
        assertTrue(orphan.infoFile().delete());

        TrashService.Weight weight = TrashService.weigh(root);
        // The orphan is skipped while a listed entry exists: one item, 20 bytes.
        assertEquals(1, weight.count());
        assertEquals(20L, weight.bytes());
        // The orphan is still found by its path inside the bin.
        assertNotNull(TrashService.entryAt(orphan.trashedFile(), List.of(base)));
        assertNull(TrashService.empty(root));
        // Empty removed the unlisted orphan as well as the listed item.
        assertTrue(TrashService.isEmpty(root));
    }

    /** Empty reports a folder it could not remove, still removes the others, and finishes later. */
    @Test
    void emptyReportsAFileItCouldNotRemoveAndKeepsGoing(@TempDir File base) throws IOException {
        Assumptions.assumeTrue(posix(), "needs POSIX permissions");
        Assumptions.assumeFalse("root".equals(System.getProperty("user.name")), "root ignores permissions");
        TrashService.TrashRoot root = rootIn(base);
        // Names a-free, stuck and z-free put one free entry on each side of the stuck one in name
        // order.
        TrashService.trash(writeBytes(new File(base, "a-free"), "free.jpg", 131L), root);
        File stuck = new File(base, "stuck");
        File pinned = writeBytes(stuck, "pinned.jpg", 132L);
        TrashService.Entry stuckEntry = TrashService.trash(stuck, root);
        TrashService.trash(writeBytes(new File(base, "z-free"), "free2.jpg", 133L), root);

        // Removing write permission from the trashed directory stops its entries from being
        // deleted, so pinned.jpg cannot go.
        chmod(stuckEntry.trashedFile(), "r-xr-xr-x");
        try {
            // A non-null return is Empty's report that it could not finish.
            assertNotNull(TrashService.empty(root), "Empty must say it could not finish");
            assertTrue(new File(stuckEntry.trashedFile(), "pinned.jpg").isFile(), "the stuck one is still there");
            assertFalse(new File(root.filesDir(), "a-free").exists(), "the free ones went");
            assertFalse(new File(root.filesDir(), "z-free").exists(), "...including those after the stuck one");
            assertFalse(TrashService.isEmpty(root), "and the bin is not reported empty");
        } finally {
            // Write permission is restored in finally so the second Empty below and the
            // temp-directory cleanup can delete everything.
            chmod(stuckEntry.trashedFile(), "rwx------");
        }
        // Once permissions are back, a second Empty removes the rest and reports nothing.
        assertNull(TrashService.empty(root));
        assertTrue(TrashService.isEmpty(root));
        // pinned is the original path; it stays absent, since the file was only ever in the bin.
        assertFalse(pinned.exists());
    }

    /** A folder Empty cannot even list is reported, not thrown, and the rest still goes. */
    @Test
    void emptySurvivesAFolderItCannotList(@TempDir File base) throws IOException {
        Assumptions.assumeTrue(posix(), "needs POSIX permissions");
        Assumptions.assumeFalse("root".equals(System.getProperty("user.name")), "root ignores permissions");
        TrashService.TrashRoot root = rootIn(base);
        File sealed = new File(base, "a-sealed");
        writeBytes(sealed, "x.jpg", 141L);
        File outer = new File(base, "m-outer");
        writeBytes(new File(outer, "inner"), "x.jpg", 143L);
        TrashService.Entry sealedEntry = TrashService.trash(sealed, root);
        TrashService.Entry outerEntry = TrashService.trash(outer, root);
        TrashService.trash(writeBytes(new File(base, "z-free"), "y.jpg", 142L), root);

        // No permissions at all on the top-level sealed entry and on a directory nested inside
        // another entry, so neither can be listed.
        chmod(sealedEntry.trashedFile(), "---------");
        chmod(new File(outerEntry.trashedFile(), "inner"), "---------");
        try {
            // The cast picks the ThrowingSupplier overload, so the IOException Empty returns is
            // captured as a value instead of being treated as thrown.
            IOException report = assertDoesNotThrow(
                    (ThrowingSupplier<IOException>) () -> TrashService.empty(root), "Empty must report, not throw");
            assertNotNull(report, "and it must report");
            assertFalse(new File(root.filesDir(), "z-free").exists(), "the rest of the bin still went");
        } finally {
            // Full access is given back before the final Empty and before temp cleanup.
            chmod(sealedEntry.trashedFile(), "rwx------");
            chmod(new File(outerEntry.trashedFile(), "inner"), "rwx------");
        }
        assertNull(TrashService.empty(root));
        assertTrue(TrashService.isEmpty(root));
    }

    // ----------------------------------------------------------------- retention

    /** Only items deleted strictly before the cutoff go; non-positive ages purge nothing. */
    @Test
    void retentionPurgesOnlyStrictlyOlderThanTheCutoff(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // Days are 86_400_000 ms; cutoff is 30 days before now.
        long now = System.currentTimeMillis();
        long cutoff = now - 30L * 86_400_000L;
        TrashService.Entry old = TrashService.trash(writeBytes(base, "old.jpg", 151L), root);
        TrashService.Entry edgeOld = TrashService.trash(writeBytes(base, "edge-old.jpg", 152L), root);
        TrashService.Entry edgeNew = TrashService.trash(writeBytes(base, "edge-new.jpg", 153L), root);
        TrashService.Entry fresh = TrashService.trash(writeBytes(base, "fresh.jpg", 154L), root);
        TrashService.Entry future = TrashService.trash(writeBytes(base, "future.jpg", 155L), root);
        // old is one day past the cutoff and edgeOld ten seconds past it; edgeNew is one minute
        // inside the window and future is stamped a day ahead; fresh keeps its real deletion time.
        setDeletedAt(old, cutoff - 86_400_000L);
        setDeletedAt(edgeOld, cutoff - 10_000L);
        setDeletedAt(edgeNew, cutoff + 60_000L);
        setDeletedAt(future, now + 86_400_000L);

        // Ages of zero or below purge nothing, and all five entries stay listed.
        assertEquals(0, TrashService.purgeOlderThan(root, 0));
        assertEquals(0, TrashService.purgeOlderThan(root, -1));
        assertEquals(5, TrashService.deletionRoots(root).size());

        // Only old and edgeOld fall before the cutoff; the sweep's cutoff is taken a moment after
        // now, and edgeNew's one-minute margin keeps it inside.
        assertEquals(2, TrashService.purgeOlderThan(root, 30));
        assertFalse(old.trashedFile().exists());
        assertFalse(edgeOld.trashedFile().exists());
        assertBytes(edgeNew.trashedFile(), 153L, "inside the window");
        assertBytes(fresh.trashedFile(), 154L, "fresh");
        assertBytes(future.trashedFile(), 155L, "future-stamped");
        // Repeating the sweep, or using a 3650-day window, removes nothing further.
        assertEquals(0, TrashService.purgeOlderThan(root, 30), "a second sweep finds nothing more");
        assertEquals(0, TrashService.purgeOlderThan(root, 3650));
        // Each survivor must still restore to its original path.
        for (TrashService.Entry e : List.of(edgeNew, fresh, future))
            assertEquals(e.originalPath(), TrashService.restore(e, false, false).getAbsolutePath());
    }

    /** Without a manifest there is no deleted-at, so retention leaves the item alone. */
    @Test
    void retentionLeavesAnItemWhoseManifestIsMissingAlone(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File photo = writeBytes(base, "old-photo.jpg", 161L);
        // The file's modification time is set 700 days back, far older than the 30-day window,
        // before it is trashed.
        Files.setLastModifiedTime(photo.toPath(),
                FileTime.fromMillis(System.currentTimeMillis() - 700L * 86_400_000L));
        TrashService.Entry entry = TrashService.trash(photo, root);
        // With the manifest gone the only age left is the old modification time, which retention
        // must not use.
        assertTrue(entry.infoFile().delete());

        assertEquals(0, TrashService.purgeOlderThan(root, 30));
        assertBytes(entry.trashedFile(), 161L, "no manifest means no deleted-at means no sweep");
        // Restored through entryAt with recreateParents true, since no manifest is left to read.
        assertBytes(TrashService.restore(TrashService.entryAt(entry.trashedFile(), List.of(base)), true, false), 161L,
                "and it still restores");
    }

    /** An old modification time never stands in for a deleted-at a broken manifest lacks. */
    @Test
    void retentionMustNotTreatAnOldFileWithACorruptManifestAsAnOldDeletion(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // Two years back; applied as the modification time of all three photos.
        long longAgo = System.currentTimeMillis() - 730L * 86_400_000L;
        File corrupt = writeBytes(new File(base, "old-shoot"), "corrupt-manifest.jpg", 171L);
        File noStamp = writeBytes(new File(base, "old-shoot"), "no-deletedAt.jpg", 172L);
        File stringStamp = writeBytes(new File(base, "old-shoot"), "string-deletedAt.jpg", 173L);
        for (File f : List.of(corrupt, noStamp, stringStamp)) {
            Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(longAgo));
        }
        TrashService.Entry corruptEntry = TrashService.trash(corrupt, root);
        TrashService.Entry noStampEntry = TrashService.trash(noStamp, root);
        TrashService.Entry stringStampEntry = TrashService.trash(stringStamp, root);

        // Three damaged manifests: one unparseable, one that keeps originalPath but has no
        // deletedAt key, and one whose deletedAt is a string.
        Files.writeString(corruptEntry.infoFile().toPath(), "{ not json at all", StandardCharsets.UTF_8);
        Files.writeString(noStampEntry.infoFile().toPath(),
                "{\"originalPath\": " + Json.string(noStamp.getAbsolutePath()) + "}\n", StandardCharsets.UTF_8);
        Files.writeString(stringStampEntry.infoFile().toPath(),
                Files.readString(stringStampEntry.infoFile().toPath())
                        .replaceAll("\"deletedAt\": ?\\d+", "\"deletedAt\": \"soon\""), StandardCharsets.UTF_8);

        // expiredBy lists what a sweep would remove; the message prints that list if any item
        // appears.
        assertTrue(TrashService.expiredBy(root, 30).isEmpty(),
                "expiredBy would show these as expired: " + TrashService.expiredBy(root, 30));
        // A 30-day sweep must remove none of the three.
        assertEquals(0, TrashService.purgeOlderThan(root, 30));
        assertBytes(corruptEntry.trashedFile(), 171L, "corrupt manifest: destroyed by retention seconds after deletion");
        assertBytes(noStampEntry.trashedFile(), 172L, "manifest without deletedAt: destroyed by retention");
        assertBytes(stringStampEntry.trashedFile(), 173L, "manifest with a non-numeric deletedAt: destroyed by retention");
    }

    // --------------------------------------------------- damaged and half-done state

    /** A corrupt manifest still lists the item, which restores to its mirrored path. */
    @Test
    void aCorruptManifestStillListsAndRestoresWithTheRightBytes(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File photo = writeBytes(new File(base, "shoot"), "IMG_0181.jpg", 181L);
        TrashService.Entry entry = TrashService.trash(photo, root);
        // Truncates the manifest to empty text.
        Files.writeString(entry.infoFile().toPath(), "", StandardCharsets.UTF_8);

        // overviewEntries fills this list with bins to offer as folders; it stays empty while any
        // entry is listed.
        ArrayList<TrashService.TrashRoot> offered = new ArrayList<>();
        List<TrashService.Entry> entries = TrashService.overviewEntries(List.of(root), offered);
        assertEquals(1, entries.size(), "still in the overview");
        assertEquals(photo.getAbsolutePath(), entries.get(0).originalPath());
        assertTrue(offered.isEmpty());
        // The item still weighs as one.
        assertEquals(1, TrashService.weigh(root).count());

        File back = TrashService.restore(entries.get(0), true, false);
        assertEquals(photo, back);
        assertBytes(back, 181L, "restored from a corrupt manifest");
        // The restore deletes the empty manifest together with moving the photo home.
        assertFalse(entry.infoFile().exists(), "the corrupt manifest is cleared with the restore");
    }

    /** A trashed photo that lost its manifest stays reachable and is never purged behind the user's back. */
    @Test
    void anOrphanWithNoManifestIsReachableAndNeverSilentlyDestroyed(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        TrashService.Entry listed = TrashService.trash(writeBytes(new File(base, "shoot"), "listed.jpg", 191L), root);
        TrashService.Entry orphan = TrashService.trash(writeBytes(new File(base, "shoot"), "orphan.jpg", 192L), root);
        // Deleting the manifest turns orphan.jpg into an unlisted file inside the bin.
        assertTrue(orphan.infoFile().delete());

        ArrayList<TrashService.TrashRoot> offered = new ArrayList<>();
        List<TrashService.Entry> entries = TrashService.overviewEntries(List.of(root), offered);
        // Only the listed entry appears in the overview; the orphan is absent yet still on disk.
        assertEquals(List.of(listed.relPath()), entries.stream()
                .map(TrashService.Entry::relPath).toList());
        assertTrue(offered.isEmpty());
        assertTrue(orphan.trashedFile().isFile());

        // A one-day sweep still leaves the orphan, which has no deletedAt.
        assertEquals(0, TrashService.purgeOlderThan(root, 1));
        TrashService.purge(listed);
        assertBytes(orphan.trashedFile(), 192L, "purging another entry left it");

        ArrayList<TrashService.TrashRoot> offeredAfter;
        // If the overview is empty the filled list must equal [root]; if anything is still listed,
        // List.of() is compared instead and the assertion fails.
        assertEquals(List.of(root),
                TrashService.overviewEntries(List.of(root), offeredAfter = new ArrayList<>()).isEmpty()
                        ? offeredAfter : List.of(),
                "with nothing listed the bin itself is offered");
        // The orphan is found by its path in the bin and restored with its parent rebuilt.
        assertBytes(TrashService.restore(TrashService.entryAt(orphan.trashedFile(), List.of(base)), true, false), 192L,
                "restored by mirrored path");
    }

    /** Crash between the two steps of a delete - photo already moved, manifest never
     * written. The photo is in the bin and every bin operation must leave it alone. */
    @Test
    void aCrashAfterTheMoveButBeforeTheManifestLosesNothing(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shoots/wedding");
        File photo = writeBytes(shoot, "DSC_0007.jpg", 201L);

        // the first half of trash() only: the move, then the process dies
        File slot = new File(root.filesDir(), "shoots/wedding/DSC_0007.jpg");
        slot.getParentFile().mkdirs();
        // Only the move happens; no manifest is written, so infoDir is never created.
        Files.move(photo.toPath(), slot.toPath());

        // the bin exists but knows nothing about the photo:
        assertFalse(root.infoDir().exists());
        // The bin is not empty and weighs one item even though no manifest exists.
        assertFalse(TrashService.isEmpty(root));
        assertEquals(1, TrashService.weigh(root).count(), "Empty knows there is something");
        ArrayList<TrashService.TrashRoot> offered = new ArrayList<>();
        // No entry is listed, and the bin itself is offered as a folder in its place.
        assertTrue(TrashService.overviewEntries(List.of(root), offered).isEmpty());
        assertEquals(List.of(root), offered, "the bin is offered as a folder");

        // retention must not touch it (no manifest = no deleted-at = leave alone)
        assertEquals(0, TrashService.purgeOlderThan(root, 1), "retention cannot touch it");
        // and it is reachable by its mirrored path, restorable to its original path
        TrashService.Entry found = TrashService.entryAt(slot, List.of(base));
        assertNotNull(found);
        assertEquals(photo.getAbsolutePath(), found.originalPath());
        File back = TrashService.restore(found, true, false);
        assertBytes(back, 201L, "home from the half-finished delete");

        // a manifest with no file under it must not count as an entry either
        File stray = new File(root.infoDir(), "shoots/wedding/DSC_0007.jpg.json");
        stray.getParentFile().mkdirs();
        Files.writeString(stray.toPath(),
                "{\"originalPath\": \"nowhere\", \"deletedAt\": 1}\n", StandardCharsets.UTF_8);
        // A manifest with no file under it yields no root, no overview row and nothing for
        // retention to count.
        assertTrue(TrashService.deletionRoots(root).isEmpty(), "a manifest with no file is not an entry");
        assertTrue(TrashService.overviewEntries(List.of(root), new ArrayList<>()).isEmpty());
        assertEquals(0, TrashService.purgeOlderThan(root, 1));   // and retention cannot reach it

        // redo the delete and it round-trips normally
        TrashService.Entry entry = TrashService.trash(photo, root);
        assertEquals(1, TrashService.deletionRoots(root).size());
        // the fresh manifest replaced the stale one: the listed entry carries the
        // real original path, not the stale "nowhere"
        assertEquals(photo.getAbsolutePath(), TrashService.deletionRoots(root).get(0).originalPath(),
                "the fresh manifest replaced the stale one");
        assertBytes(TrashService.restore(entry, false, false), 201L, "and the round trip works");
    }

    /** Crash between the two steps of a restore - both copies on disk. One photo, one place. */
    @Test
    void aCrashMidRestoreLeavesThePhotoInExactlyOnePlace(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shoot");
        File photo = writeBytes(shoot, "p.jpg", 211L);
        TrashService.Entry entry = TrashService.trash(photo, root);

        // the first half of a restore: the move, then the crash before the manifest delete
        Files.move(entry.trashedFile().toPath(), photo.toPath());
        assertTrue(entry.infoFile().isFile());

        assertBytes(photo, 211L, "home");
        // The leftover manifest has no file under it and lists nothing.
        assertTrue(TrashService.deletionRoots(root).isEmpty(), "the orphan manifest lists nothing");
        assertEquals(0, TrashService.purgeOlderThan(root, 1));
        assertBytes(photo, 211L, "untouched by a sweep");
        assertNull(TrashService.empty(root));
        assertBytes(photo, 211L, "untouched by Empty");
        // Removing the bin must not reach out to the photo its stale manifest names.
        assertTrue(TrashService.removeIfEmpty(root));
        assertBytes(photo, 211L, "untouched by removing the bin");
    }

    /** A trashed FILE whose name collides with a directory a later photo needs: fail loudly. */
    @Test
    void aTrashedNameBlockingALaterFoldersPathFailsSafely(@TempDir File base) throws IOException {
        TrashService.TrashRoot root = rootIn(base);
        // trash "2026" the file, then a photo inside a new folder "2026"
        TrashService.trash(writeBytes(base, "2026", 221L), root);
        // A new folder at the same name holds a photo whose slot would need files/2026 to be a
        // directory.
        File photo = writeBytes(new File(base, "2026"), "x.jpg", 222L);

        // The delete fails with the dedicated exception type rather than moving the photo
        // anywhere.
        assertThrows(TrashService.TrashUnavailableException.class,
                () -> TrashService.trash(photo, root));
        assertBytes(photo, 222L, "left exactly where it was");
    }

    // ---------------------------------------------------------- remote symmetry

    /** A remote item for the given path on the adapter. */
    private static FileItem remoteItem(FakeRemoteAdapter a, String path, boolean dir) {
        // The name is the text after the last slash, so "/shoot/a.jpg" gives "a.jpg" and "/shoot"
        // gives "shoot"; the item is tied to the adapter's profile id.
        return FileItem.ofSFTP(path.substring(path.lastIndexOf('/') + 1), path, dir, 0L, 0L,
                a.getProfileId());
    }

    /** Remote trash to Put Back and back, byte for byte, same collision semantics. */
    @Test
    void remoteTrashAndRestoreRoundTripByteForByte(@TempDir File base) throws IOException {
        // The fake adapter serves paths under base, which is why the bin can be read as
        // base/.cullstack-trash below.
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(base);
        byte[] photoA = bytesFor(231, 5000);
        byte[] photoB = bytesFor(232, 7000);
        byte[] photoC = bytesFor(233, 300);
        writeBytes(new File(base, "shoot"), "a.jpg", photoA);
        writeBytes(new File(base, "shoot/sub"), "b.jpg", photoB);
        writeBytes(new File(base, "shoot/sub"), "c.jpg", photoC);
        Files.write(new File(base, "keep.jpg").toPath(), bytesFor(234, 100));

        // lone photo first: the bin grows a parent dir, then the folder merges into it
        TrashService.Entry lone = TrashService.trashRemote(adapter, remoteItem(adapter, "/shoot/a.jpg", false));
        assertFalse(adapter.has("/shoot/a.jpg"));
        assertArrayEquals(photoA, Files.readAllBytes(new File(base, ".cullstack-trash/files/shoot/a.jpg").toPath()));
        // The folder then merges into that existing slot, so its relPath is just "shoot".
        TrashService.Entry folder = TrashService.trashRemote(adapter, remoteItem(adapter, "/shoot", true));
        assertFalse(adapter.has("/shoot"));
        assertArrayEquals(photoB, Files.readAllBytes(new File(base, ".cullstack-trash/files/shoot/sub/b.jpg").toPath()));
        assertEquals("shoot", folder.relPath(), "folder merged into the slot its photo made");

        // put everything back, the lone photo first - nothing dropped, nothing doubled
        assertEquals("/shoot/a.jpg", TrashService.restoreRemote(adapter,
                remoteItem(adapter, lone.root().trashPath() + "/files/shoot/a.jpg", false), true, false));
        assertArrayEquals(photoA, Files.readAllBytes(new File(base, "shoot/a.jpg").toPath()));
        // The folder restore merges onto the /shoot that the lone restore rebuilt.
        assertEquals("/shoot", TrashService.restoreRemote(adapter,
                remoteItem(adapter, folder.root().trashPath() + "/files/shoot", true), false, false));
        assertArrayEquals(photoA, Files.readAllBytes(new File(base, "shoot/a.jpg").toPath()));
        assertArrayEquals(photoB, Files.readAllBytes(new File(base, "shoot/sub/b.jpg").toPath()));
        assertArrayEquals(photoC, Files.readAllBytes(new File(base, "shoot/sub/c.jpg").toPath()));
        // Three files in shoot: a.jpg was not duplicated by the folder merge.
        assertEquals(3, filesUnder(new File(base, "shoot")).size(), "no duplicates");
        // nothing straggled anywhere in the bin
        assertTrue(filesUnder(new File(base, ".cullstack-trash/files")).isEmpty());
        assertTrue(filesUnder(new File(base, ".cullstack-trash/info")).isEmpty());

        // and the collision semantics: a re-created remote original is never overwritten
        TrashService.Entry e2 = TrashService.trashRemote(adapter, remoteItem(adapter, "/shoot/a.jpg", false));
        // A new file takes the original remote path before the restore is attempted.
        adapter.put("/shoot/a.jpg", "a newer file");
        // A plain remote restore onto the occupied path must throw and leave the newcomer intact.
        assertThrows(IOException.class, () -> TrashService.restoreRemote(adapter,
                remoteItem(adapter, e2.root().trashPath() + "/files/shoot/a.jpg", false), false, false));
        assertEquals("a newer file", adapter.read("/shoot/a.jpg"));
        // Keep-both returns a different remote path; its leading slash is dropped to read it under
        // base.
        String beside = TrashService.restoreRemote(adapter,
                remoteItem(adapter, e2.root().trashPath() + "/files/shoot/a.jpg", false), false, true);
        assertNotEquals("/shoot/a.jpg", beside);
        assertArrayEquals(photoA, Files.readAllBytes(new File(base, beside.substring(1)).toPath()));
        assertEquals("a newer file", adapter.read("/shoot/a.jpg"));
    }

    // ------------------------------------------------------------ remote emptying

    /** Emptying a remote bin removes its contents only, keeps its skeleton usable,
     * and touches nothing outside it. */
    @Test
    void emptyRemoteRemovesOnlyTheTrashContents(@TempDir File base) throws IOException {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(base);
        adapter.put("/keep/one.jpg", "1");
        adapter.put("/keep/deep/two.jpg", "2");
        adapter.put("/three.jpg", "3");
        // Two empty files make up the folder that is trashed; only it should disappear from the
        // server.
        adapter.put("/shoot/gone.jpg", "");
        adapter.put("/shoot/sub/gone2.jpg", "");
        TrashService.Entry folder = TrashService.trashRemote(adapter,
                remoteItem(adapter, "/shoot", true));

        List<String> keepBefore = filesUnder(new File(base, "keep"));
        // Empty the remote bin that the folder's entry belongs to.
        TrashService.emptyRemote(adapter, folder.root());

        assertEquals(keepBefore, filesUnder(new File(base, "keep")));
        assertEquals("3", adapter.read("/three.jpg"));
        // The files directory of the bin survives Empty.
        assertTrue(adapter.has(folder.root().trashPath() + "/files"), "skeleton kept");
        // Only directories remain under the bin; no regular file is left.
        assertTrue(filesUnder(new File(base, ".cullstack-trash")).isEmpty());
        List<String> left = filesUnder(base);
        // Drops everything under the bin and the .cullstack-trash-index file, leaving only user
        // files to compare.
        left.removeIf(r -> r.startsWith(".cullstack-trash/") || r.equals(".cullstack-trash-index"));
        // Exactly the three untouched files remain, in sorted order.
        assertEquals(List.of("keep/deep/two.jpg", "keep/one.jpg", "three.jpg"), left);

        // the skeleton is usable afterwards: a later trash lands normally
        adapter.put("/again.jpg", "again");
        TrashService.Entry e2 = TrashService.trashRemote(adapter,
                remoteItem(adapter, "/again.jpg", false));
        // A fresh trash and restore through the surviving skeleton returns to /again.jpg with its
        // content.
        assertEquals("/again.jpg", TrashService.restoreRemote(adapter,
                remoteItem(adapter, e2.root().trashPath() + "/files/again.jpg", false), false, false));
        assertEquals("again", adapter.read("/again.jpg"));
    }

    /** A delete the server refuses must be reported, and the photo stays in the bin. */
    @Test
    void emptyRemoteReportsADeleteItCouldNotDo(@TempDir File base) throws IOException {
        FakeRemoteAdapter adapter = new FakeRemoteAdapter(base);
        adapter.put("/shoot/a.jpg", "");
        TrashService.Entry folder = TrashService.trashRemote(adapter,
                remoteItem(adapter, "/shoot/a.jpg", false));
        // one directory is not deletable (the server refuses): the empty must say so
        adapter.deleteFailsUnder = folder.root().trashPath() + "/files/shoot";
        // Empty must surface the refusal as an IOException instead of returning quietly.
        assertThrows(IOException.class, () -> TrashService.emptyRemote(adapter, folder.root()));
        // The photo remains in its slot after the failed Empty.
        assertTrue(adapter.has(folder.root().trashPath() + "/files/shoot/a.jpg"),
                "not destroyed, not lost");
    }

    // ------------------------------------------------------------- concurrency

    /**
     * Many threads trashing and restoring in one directory at once.
     * Every photo must end exactly once - home XOR in the bin - with its bytes, or be
     * reported as failed. No thread's delete may ruin another thread's photo.
     */
    @Test
    void manyThreadsTrashingAndRestoringInOneFolderLoseNothing(@TempDir File base) throws Exception {
        TrashService.TrashRoot root = rootIn(base);
        File shoot = new File(base, "shared/shoot");
        // 8 threads × 40 photos = 320 files in one shared folder, each with seed 3000 + tid * 1000
        // + i, so thread 2's photo 5 has seed 5005.
        int threads = 8;
        int perThread = 40;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<List<String>>> futures = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            final int tid = t;
            // Each task returns its own failures list, so no list is shared between threads.
            futures.add(pool.submit(() -> {
                List<String> failures = new ArrayList<>();
                for (int i = 0; i < perThread; i++) {
                    // The folder is created on demand by every thread at once, racing with the
                    // trash calls that empty it.
                    File photo = writeBytes(shoot, "t" + tid + "_" + i + ".jpg", 3000 + tid * 1000 + i);
                    try {
                        TrashService.Entry entry = TrashService.trash(photo, root);
                        // A trash that returned normally while the photo is still at its origin
                        // counts as a false success.
                        if (photo.exists()) failures.add("still at origin after trash: " + photo);
                        // half of them come straight back, rebuilding parents if needed,
                        // while everyone else is still deleting into the same folder
                        if (i % 2 == 0) {
                            File back = TrashService.restore(entry, true, false);
                            if (!back.equals(photo)) failures.add("landed elsewhere: " + back);
                        }
                    } catch (IOException e) {
                        failures.add("op failed: " + photo.getName() + ": " + e);
                    }
                }
                return failures;
            }));
        }
        List<String> failures = new ArrayList<>();
        // Collects each thread's failures, waiting at most two minutes per future; a task that
        // threw surfaces here as an exception.
        for (Future<List<String>> f : futures) failures.addAll(f.get(2, TimeUnit.MINUTES));
        pool.shutdown();

        int home = 0, inTrash = 0;
        for (int t = 0; t < threads; t++) {
            for (int i = 0; i < perThread; i++) {
                long seed = 3000 + t * 1000 + i;
                String name = "t" + t + "_" + i + ".jpg";
                File atOrigin = new File(shoot, name);
                File inBin = new File(root.filesDir(), "shared/shoot/" + name);
                boolean isHome = atOrigin.isFile(), isInBin = inBin.isFile();
                // XOR requires exactly one of the two places: both or neither fails the test.
                assertTrue(isHome ^ isInBin, name + " must be in exactly one place "
                        + "(home=" + isHome + ", bin=" + isInBin + ")");
                // Checks the bytes wherever the photo ended up against its seed.
                assertBytes(isHome ? atOrigin : inBin, seed, name);
                if (isHome) home++; else inTrash++;
            }
        }
        // Every one of the 320 photos is accounted for.
        assertEquals(threads * perThread, home + inTrash);
        // and every photo still trashed stays recoverable (its manifest survived the race)
        for (int t = 0; t < threads; t++) {
            for (int i = 0; i < perThread; i++) {
                File inBin = new File(root.filesDir(), "shared/shoot/t" + t + "_" + i + ".jpg");
                if (!inBin.isFile()) continue;
                // Each photo still in the bin must be found through its slot, which also proves
                // its manifest held up under the race.
                TrashService.Entry entry = TrashService.entryAt(inBin, List.of(base));
                File back = TrashService.restore(entry, true, false);
                assertBytes(back, 3000 + t * 1000 + i, "restored after the race");
            }
        }
        // After all restores the shared folder holds all 320 photos again.
        assertEquals(threads * perThread, filesUnder(shoot).size());
        // 32 is 10% of 320 operations; more than that counts as losing to contention.
        assertTrue(failures.size() <= 32,
                "too many operations failed under contention: " + failures);
        // a reported failure is acceptable; a reported success that did not happen is not
        assertTrue(failures.stream().noneMatch(f -> f.startsWith("still at origin") || f.startsWith("landed")),
                "a reported success that was not one: " + failures);
    }

    /**
     * A retention sweep and fresh deletions into the same folder at the same time.
     * The sweep removes the OLD items; the FRESH ones must survive.
     */
    @Test
    void aRetentionSweepRunningDuringDeletesNeverTakesAFreshOne(@TempDir File base) throws Exception {
        TrashService.TrashRoot root = rootIn(base);
        for (int i = 0; i < 30; i++) {
            File old = writeBytes(new File(base, "old"), "old" + i + ".jpg", 4000 + i);
            // Thirty photos are trashed and backdated 100 days, all past the 30-day window.
            setDeletedAt(TrashService.trash(old, root), System.currentTimeMillis() - 100L * 86_400_000L);
        }
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicInteger purged = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger sweepFailures = new java.util.concurrent.atomic.AtomicInteger();
        // Sweeps in a loop until the main thread finishes its deletes, adding each sweep's purge
        // count to the shared total.
        Thread sweeper = new Thread(() -> {
            while (!done.get()) {
                // a failing sweep is counted; the loop keeps running either way
                try { purged.addAndGet(TrashService.purgeOlderThan(root, 30)); }
                catch (RuntimeException e) { sweepFailures.incrementAndGet(); }
            }
        }, "sweeper");
        // Deletes below race against the running sweeper.
        sweeper.start();
        List<TrashService.Entry> fresh = new ArrayList<>();
        List<String> freshFailures = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            File f = writeBytes(new File(base, "old"), "fresh" + i + ".jpg", 5000 + i);
            try {
                fresh.add(TrashService.trash(f, root));
            } catch (IOException e) {
                // a delete that cannot finish must fail and leave the file where it was
                freshFailures.add(f.getName() + ": " + e.getMessage());
                // Checked on the main thread: a delete that throws must leave the file at its
                // origin.
                assertTrue(f.isFile(), "a failed delete must leave the file: " + f);
            }
        }
        // Stops the sweeper loop, then waits up to 30 seconds for it to end.
        done.set(true);
        sweeper.join(30_000);

        // Summed over every sweep, exactly the 30 backdated items were removed and none of the
        // fresh ones.
        assertEquals(30, purged.get(), "exactly the old ones went");
        for (TrashService.Entry e : fresh)
            assertBytes(e.trashedFile(), Long.parseLong(e.name().replaceAll("\\D", "")) + 5000,
                    "fresh survived the sweep");
        // A final sweep finds nothing more to purge.
        assertEquals(0, TrashService.purgeOlderThan(root, 30));
        for (TrashService.Entry e : fresh)
            assertBytes(TrashService.restore(e, true, false), Long.parseLong(e.name().replaceAll("\\D", "")) + 5000,
                    "fresh restores");
        // At most 20 of the 200 fresh deletes, 10%, may fail during the sweep.
        assertTrue(freshFailures.size() <= 20, "too many deletes failed during the sweep: " + freshFailures);
    }

    /** A path from a different root is refused before anything is touched. */
    @Test
    void aRootFromAnotherBaseIsRefusedBeforeAnythingMoves(@TempDir File base, @TempDir File other) throws IOException {
        TrashService.TrashRoot root = rootIn(base);     // governs base/.cullstack-trash
        // Written under a second temp directory that root does not govern.
        File elsewhere = writeBytes(new File(other, "shoot"), "p.jpg", 6001);

        IOException e = assertThrows(IOException.class, () -> TrashService.trash(elsewhere, root));
        // The refusal message must contain "Not under".
        assertTrue(e.getMessage().contains("Not under"), e.getMessage());
        assertBytes(elsewhere, 6001, "untouched");
        // The bin directory was not created, so the refusal came before any file system change.
        assertFalse(root.dir().exists(), "nothing was created either");
    }
}
