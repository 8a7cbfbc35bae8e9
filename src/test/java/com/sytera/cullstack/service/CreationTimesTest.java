package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A photo's creation time: read once, the answer kept, a changed file asked again. */
class CreationTimesTest {
    @TempDir File tmp;

    private File file(String name) throws Exception {
        File f = new File(tmp, name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test void readOnceThenRemembered() throws Exception {
        File f = file("a.jpg");
        FileItem item = FileItem.ofLocal(f);
        // Read straight from the file system, as the answer to compare against.
        long birth = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();

        assertEquals(birth, CreationTimes.millis(item));
        // The answer is now kept: prove the second ask touches no file by deleting it
        assertTrue(f.delete());
        assertEquals(birth, CreationTimes.millis(item), "the second ask touched no file");
    }

    @Test void aListingCanFillItIn() throws Exception {
        File f = file("b.jpg");
        FileItem item = FileItem.ofLocal(f);
        // A value recorded while listing is the one given back later
        CreationTimes.record(f, item.getLastModified(), 123456789L);
        assertEquals(123456789L, CreationTimes.millis(item));
    }

    @Test void aChangedFileIsAskedAgain() throws Exception {
        File f = file("c.jpg");
        FileItem item = FileItem.ofLocal(f);
        CreationTimes.record(f, item.getLastModified(), 42L);

        // The file changed: the recorded stamp no longer fits, so the answer cannot be trusted
        assertTrue(f.setLastModified(item.getLastModified() + 60_000L));
        FileItem changed = FileItem.ofLocal(f);

        // Not 42: the changed item made it read the file again.
        assertNotEquals(42L, CreationTimes.millis(changed));
        // The old item still carries the recorded stamp, so its answer stands
        assertEquals(42L, CreationTimes.millis(item));
    }

    @Test void notALocalFileIsZero() {
        // Null, the parent entry and an SFTP item all give 0 without touching a local file.
        assertEquals(0L, CreationTimes.millis(null));
        assertEquals(0L, CreationTimes.millis(FileItem.parentNav()));
        assertEquals(0L, CreationTimes.millis(FileItem.ofSFTP("x.jpg", "/p/x.jpg", false, "profile")));
        // A local file that is not there
        assertEquals(0L, CreationTimes.millis(FileItem.ofLocal(new File(tmp, "never-was.jpg"))),
                "unreadable: 0, for the caller to fall back from");
    }
}
