package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PickerStartFolderTest {

    // A key no real screen remembers, so a test settles its own state and never reads or
    // writes a folder the app itself has been using.
    private static final String KEY = "test-picker-" + System.nanoTime();

    @AfterEach
    void clearPref() {
        // Resets this key after every test, so a folder remembered by one test never leaks into
        // the next.
        AppPreferences.setLastPickerDir(KEY, "");
    }

    /**
     * The expected fallback, read fresh from user.home on each call.
     */
    private static File home() {
        return new File(System.getProperty("user.home"));
    }

    /** A remembered folder that still exists is preferred over the suggestion. */
    @Test
    void remembersWhereItFinished(@TempDir Path dir) {
        AppPreferences.setLastPickerDir(KEY, dir.toString());

        assertEquals(dir.toFile(), FolderPicker.startFolder(home(), KEY),
                "a remembered folder that still exists wins over the suggestion");
    }

    /** A remembered folder that no longer exists is skipped in favour of home. */
    @Test
    void fallsBackToHomeWhenTheRememberedFolderIsGone(@TempDir Path dir) {
        File gone = new File(dir.toFile(), "unplugged");
        AppPreferences.setLastPickerDir(KEY, gone.getAbsolutePath());

        // With a null suggestion, only the remembered folder or home can be chosen, so home here
        // proves the vanished folder was skipped.
        assertEquals(home(), FolderPicker.startFolder(null, KEY),
                "a remembered folder that has vanished must not be opened");
    }

    /** With nothing remembered, the suggestion is used. */
    @Test
    void usesTheSuggestionOnFirstRun(@TempDir Path dir) {
        assertEquals(dir.toFile(), FolderPicker.startFolder(dir.toFile(), KEY));
    }

    /** A suggested folder is kept even if it does not exist yet. */
    @Test
    void keepsASuggestionThatDoesNotExistYet(@TempDir Path dir) {
        // Never created, but its parent (the temp dir) exists.
        File notYet = new File(dir.toFile(), "export");

        assertEquals(notYet, FolderPicker.startFolder(notYet, KEY));
    }

    /** Without a usable suggestion or remembered folder, the picker starts at home. */
    @Test
    void endsAtHomeWhenThereIsNothingElse() {
        assertEquals(home(), FolderPicker.startFolder(null, KEY));
        // Neither this path nor its parent exists, so unlike the "export" case the suggestion is
        // rejected too.
        assertEquals(home(), FolderPicker.startFolder(new File("/no/such/parent/at/all"), KEY));
    }

    /** Each key remembers its own folder. */
    @Test
    void separateKeysDoNotResetEachOther(@TempDir Path dir) {
        AppPreferences.setLastPickerDir(KEY, dir.toString());

        // A folder stored under KEY must not be visible through a different key.
        assertEquals(home(), FolderPicker.startFolder(null, KEY + "-other"),
                "each picker remembers its own purpose");
    }
}
