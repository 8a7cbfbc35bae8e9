package com.sytera.cullstack.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The scan that decides what a delete is allowed to warn about.
 *
 * <p>System files and sidecars are not reported; everything else is.</p>
 */
class DeleteWarningScanTest {

    private static boolean systemName(String name) throws Exception {
        // The method is private, so it is reached by reflection. A rename or signature change
        // fails only at run time, with NoSuchMethodException.
        java.lang.reflect.Method m = MainController.class.getDeclaredMethod("isSystemOrSidecarName", String.class);
        m.setAccessible(true);
        // A null receiver is passed because the method is static.
        return (Boolean) m.invoke(null, name);
    }

    @Test
    void dotFilesAreSystem() throws Exception {
        for (String name : new String[] {
                ".DS_Store", ".localized", ".picasa.ini", "._IMG_0001.JPG", ".nomedia",
                ".thumbnails", ".git", ".hidden-thing.jpg" }) {
            // A leading dot wins even over a photo extension, as with "._IMG_0001.JPG" and
            // ".hidden-thing.jpg".
            assertTrue(systemName(name), name + " should be treated as system");
        }
    }

    @Test
    void wellKnownWindowsJunkStillCounts() throws Exception {
        // No dot prefix, but no one thinks of these as photos
        assertTrue(systemName("Thumbs.db"));
        assertTrue(systemName("desktop.ini"));
        assertTrue(systemName("ZbThumbnail.info"));
    }

    @Test
    void sidecarsAreNotWorthWarningAbout() throws Exception {
        for (String name : new String[] {
                "IMG_1.xmp", "IMG_1.AAE", "IMG_1.thm", "IMG_1.pp3", "IMG_1.dop", "IMG_1.on1" }) {
            assertTrue(systemName(name), name);
        }
    }

    @Test
    void realFilesAreWorthWarningAbout() throws Exception {
        // These are what someone might still want
        for (String name : new String[] {
                "contract.pdf", "notes.txt", "shoot.zip", "edit.psd.bak", "invoice.docx" }) {
            // "edit.psd.bak" is judged by its final extension, so it is reported.
            assertFalse(systemName(name), name + " should be reported");
        }

        // Empty and null both count as system, so they never reach the warning.
        assertTrue(systemName(""), "an empty name is not something to report");
        assertTrue(systemName(null));
    }
}
