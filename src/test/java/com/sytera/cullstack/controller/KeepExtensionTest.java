package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@link MainController#keepExtension(FileItem, String)} — the rule that keeps
 * a rename from changing what a file is.
 *
 * <p>When a media file is renamed without its extension, the original
 * extension is added back.</p>
 */
class KeepExtensionTest {

    @TempDir File dir;

    private FileItem file(String name) throws Exception {
        File f = new File(dir, name);
        // Writing one byte makes the path an existing regular file, not a folder.
        Files.write(f.toPath(), new byte[] { 1 });
        return FileItem.ofLocal(f);
    }

    @Test
    void addsTheOriginalExtensionWhenItIsLeftOff() throws Exception {
        assertEquals("Beach.jpg",       MainController.keepExtension(file("IMG_1.jpg"), "Beach"));
        // The original extension's case is kept: "MOV" stays upper case.
        assertEquals("Clip.MOV",        MainController.keepExtension(file("IMG_2.MOV"), "Clip"));
        // A trailing dot is dropped before the extension is added, so there is no doubled dot.
        assertEquals("Logo.png",        MainController.keepExtension(file("a.png"),     "Logo."));

        // A dot that is not where the extension goes is one more dot, not a
        // finished name
        assertEquals("trip.final.jpg",  MainController.keepExtension(file("b.jpg"),     "trip.final"));

        // Trailing spaces and dots are dropped before the extension is added
        assertEquals("Beach.jpg", MainController.keepExtension(file("g.jpg"), "Beach ."));

        // A name that is only a dot and an extension gets a real name
        assertEquals("jpg.jpg", MainController.keepExtension(file("h.jpg"), ".jpg"));

        // A name already ending in the file's extension is left as typed
        assertEquals("photo.ane.jpg", MainController.keepExtension(file("i.jpg"), "photo.ane.jpg"));
    }

    @Test
    void keepsAMediaExtensionTheUserTyped() throws Exception {
        // Answering "jpg" to what is a jpg is not a change
        assertEquals("Beach.jpg",  MainController.keepExtension(file("c.jpg"), "Beach.jpg"));

        // Another extension for the same format is kept as typed
        assertEquals("Beach.jpeg", MainController.keepExtension(file("d.jpg"), "Beach.jpeg"));

        // And the user's own capitalisation is not rewritten either
        assertEquals("Beach.JPG",  MainController.keepExtension(file("e.jpg"), "Beach.JPG"));
    }

    @Test
    void leavesFoldersAndNonMediaAlone() throws Exception {
        File sub = new File(dir, "Shoot");
        sub.mkdir();
        // A folder never gets an extension added, even one with a space in its name.
        assertEquals("Shoot 2", MainController.keepExtension(FileItem.ofLocal(sub), "Shoot 2"));

        // Not media, so no extension is added
        assertEquals("notes",   MainController.keepExtension(file("notes.txt"), "notes"));

        // Nothing typed → nothing to repair
        assertEquals("",        MainController.keepExtension(file("f.jpg"),     ""));
    }
}
