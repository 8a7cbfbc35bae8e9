package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CreationTimes;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.LocalListing;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A folder read through {@link LocalListing} and turned into grid items by
 * {@link MainController#gridItemsOf filtering} gives the same items, in the
 * same order, as listing the directory straight from disk.
 */
class LocalFolderListingTest {

    /**
     * JUnit gives each test its own empty directory, so aFolderThatCannotBeListedIsNull can expect
     * exactly one child.
     */
    @TempDir
    File tmp;

    private File file(String name, int bytes) throws Exception {
        File f = new File(tmp, name);
        // The file holds that many zero bytes. Sizes differ from file to file so that a size
        // attached to the wrong item shows up in describe.
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    // Lists, filters and sorts the directory straight from disk, for comparison.
    private static List<FileItem> theOldWay(File dir, boolean showHidden) {
        List<FileItem> out = new ArrayList<>();
        // listFiles returns null when the path cannot be listed as a directory; that gives an
        // empty list here.
        File[] files = dir.listFiles();
        if (files == null) {
            return out;
        }
        // Negating isDirectory makes folders sort first, because false orders before true.
        Arrays.stream(files)
                .filter(f -> showHidden || !f.isHidden())
                .filter(f -> f.isDirectory() || ImageService.isImageByType(f) || ImageService.isVideoByType(f))
                .sorted(Comparator.<File, Boolean>comparing(f -> !f.isDirectory())
                        .thenComparing(File::getName, NaturalOrder.CASE_INSENSITIVE))
                .map(FileItem::ofLocal)
                .forEach(out::add);
        return out;
    }

    /** Everything the UI reads off a FileItem, in order. */
    private static String describe(List<FileItem> items) {
        StringBuilder sb = new StringBuilder();
        for (FileItem it : items) {
            // The path comes first, so two items with the same name that point at different files
            // still differ.
            sb.append(it.getLocalFile().getPath())
                    .append(" | ").append(it.getName())
                    .append(it.isDirectory() ? " | dir" : " | file | " + it.getSize())
                    .append(" | ").append(it.getLastModified())
                    .append(it.isImage() ? " | image" : it.isVideo() ? " | video" : "")
                    .append('\n');
        }
        return sb.toString();
    }

    private void fill() throws Exception {
        // IMG_2 and IMG_10 test natural order, img_1.JPG tests mixed case, and raw.CR3 has an
        // upper-case extension.
        file("IMG_10.jpg", 30);
        file("IMG_2.jpg", 20);
        file("img_1.JPG", 10);
        file("clip.mp4", 40);
        file("raw.CR3", 50);
        // Both non-media files and the dotfiles are written so that the filters have something to
        // drop.
        file("notes.txt", 5);
        file("IMG_2.xmp", 5);
        file(".hidden.jpg", 7);
        file("._IMG_2.jpg", 7);
        file("no extension", 3);
        // This name has a combining accent and a character outside the Basic Multilingual Plane,
        // written as a surrogate pair.
        file("e\u0301te\u0301 \ud83c\udf89.jpg", 9);
        Assertions.assertTrue(new File(tmp, "sub 10").mkdir());
        Assertions.assertTrue(new File(tmp, "sub 2").mkdir());
        Assertions.assertTrue(new File(tmp, "Sub 1").mkdir());
        Assertions.assertTrue(new File(tmp, ".cache").mkdir());
        // A directory with an image extension must still be treated as a folder.
        Assertions.assertTrue(new File(tmp, "album.jpg").mkdir());

        // Each child gets its own timestamp, 61 s apart, from a fixed start. A modified time
        // copied from the wrong file therefore changes the description.
        long t = 1_700_000_000_000L;
        for (File f : tmp.listFiles()) {
            t += 61_000L;
            Assertions.assertTrue(f.setLastModified(t));
        }
    }

    @Test
    void theSameItemsInTheSameOrderAsBefore() throws Exception {
        fill();
        // Both settings are compared, because the dotfiles must show up only when showHidden is
        // true.
        for (boolean showHidden : new boolean[]{false, true}) {
            List<FileItem> fresh = MainController.gridItemsOf(LocalListing.of(tmp), showHidden);
            Assertions.assertEquals(describe(theOldWay(tmp, showHidden)), describe(fresh),
                    "showHidden=" + showHidden);
        }
        // The order itself: folders first, then files, case-insensitive and natural
        // (sub 2 before sub 10).
        List<String> names = MainController.gridItemsOf(LocalListing.of(tmp), false).stream()
                .map(FileItem::getName)
                .filter(n -> n.startsWith("sub") || n.startsWith("Sub") || n.startsWith("IMG") || n.startsWith("img"))
                .toList();
        Assertions.assertEquals(List.of("Sub 1", "sub 2", "sub 10",
                "img_1.JPG", "IMG_2.jpg", "IMG_10.jpg"), names);
    }

    @Test
    void anEntrySaysWhatFileSays() throws Exception {
        fill();
        List<LocalListing.Entry> entries = LocalListing.of(tmp);
        // every child, no filter
        Assertions.assertEquals(tmp.listFiles().length, entries.size());
        for (LocalListing.Entry e : entries) {
            File f = e.file();
            Assertions.assertEquals(f.getName(), e.name());
            Assertions.assertEquals(f.isDirectory(), e.directory(), e.name());
            Assertions.assertEquals(f.isHidden(), e.hidden(), e.name());
            Assertions.assertEquals(f.lastModified(), e.modified(), e.name());
            // File.length is unspecified for a directory, so size is checked only for files.
            if (!e.directory()) {
                // a file has to weigh what it weighs on disk
                Assertions.assertEquals(f.length(), e.size(), e.name());
            }
        }
    }

    @Test
    void creationTimesComeWithTheListing() throws Exception {
        File f = file("born.jpg", 12);
        FileItem item = MainController.gridItemsOf(LocalListing.of(tmp), false).stream()
                .filter(i -> i.getName().equals("born.jpg"))
                .findFirst().orElseThrow();
        // The creation time is read while the file still exists.
        long born = CreationTimes.millis(item);
        // Once the file is gone, the creation time must still be the one the
        // listing carried, not a fresh read from disk.
        Assertions.assertTrue(f.delete());
        Assertions.assertEquals(born, CreationTimes.millis(item), "answered from memory");
    }

    @Test
    void aFolderThatCannotBeListedIsNull() throws Exception {
        // A missing path, a plain file and null all give null rather than an empty list.
        Assertions.assertNull(LocalListing.of(new File(tmp, "never-was")));
        Assertions.assertNull(LocalListing.of(file("a-file.jpg", 1)));
        Assertions.assertNull(LocalListing.of(null));
        // a listable folder gives its one child
        Assertions.assertTrue(LocalListing.of(tmp).size() == 1);
    }

    @Test
    void linksAreFollowedAsFileFollowsThem() throws Exception {
        File dir = new File(tmp, "real");
        Assertions.assertTrue(dir.mkdir());
        File linkDir = new File(tmp, "link");
        File linkFile = new File(tmp, "dangling.jpg");
        try {
            // Creating a link can fail on platforms or accounts that lack permission. The
            // assumption then reports the test as skipped, not failed.
            Files.createSymbolicLink(linkDir.toPath(), dir.toPath());
            Files.createSymbolicLink(linkFile.toPath(), new File(tmp, "nowhere.jpg").toPath());
        } catch (Exception | Error e) {
            // No symlinks on this platform: skip.
            Assumptions.assumeTrue(false, "no symbolic links here: " + e);
        }
        LocalListing.Entry d = LocalListing.entry(linkDir);
        LocalListing.Entry f = LocalListing.entry(linkFile);
        // File follows links, so does the listing: a link to a directory is a directory.
        Assertions.assertEquals(linkDir.isDirectory(), d.directory());
        Assertions.assertTrue(d.directory());
        Assertions.assertEquals(linkFile.isDirectory(), f.directory());
        // A dangling link reports what File reports for it.
        Assertions.assertEquals(linkFile.length(), f.size());
        Assertions.assertEquals(linkFile.lastModified(), f.modified());
    }
}
