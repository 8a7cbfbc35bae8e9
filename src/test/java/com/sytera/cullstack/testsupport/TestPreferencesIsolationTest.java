package com.sytera.cullstack.testsupport;

import com.sytera.cullstack.util.AppPreferences;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Keeps the test suite from writing to the real preference store ({@link InMemoryPreferencesFactory}).
 */
class TestPreferencesIsolationTest {

    @Test
    void theTestJvmUsesItsOwnPreferenceStore() {
        // Without the factory, Preferences.userRoot() is the OS store.
        Assertions.assertInstanceOf(InMemoryPreferencesFactory.Node.class, Preferences.userRoot(),
                "tests are writing to the real preference store");
        Assertions.assertInstanceOf(InMemoryPreferencesFactory.Node.class,
                Preferences.userNodeForPackage(AppPreferences.class),
                "AppPreferences is on the real preference store");
    }

    @Test
    void theAppsAccessorsReadBackWhatTheyWrote() throws Exception {
        // A fresh key each run, so a value left from an earlier run cannot make the read pass.
        String key = "isolation-" + System.nanoTime();
        AppPreferences.setLastPickerDir(key, "/somewhere");
        Assertions.assertEquals("/somewhere", AppPreferences.getLastPickerDir(key));

        Preferences node = Preferences.userNodeForPackage(AppPreferences.class);
        // The accessor stores the value under "picker.dir." plus the key, in the node for
        // AppPreferences' package.
        Assertions.assertEquals("/somewhere", node.get("picker.dir." + key, null));
        Assertions.assertEquals("/com/sytera/cullstack/util", node.absolutePath());

        // Removing the entry through the node is seen by the accessor as well.
        node.remove("picker.dir." + key);
        // A missing entry reads back as "", not null.
        Assertions.assertEquals("", AppPreferences.getLastPickerDir(key));
        // The test fails if flush or sync throws on the in-memory node.
        node.flush();
        node.sync();
    }

    @Test
    void aSavedPasswordIsNotStoredAsPlainText() {
        Preferences node = Preferences.userNodeForPackage(AppPreferences.class);
        try {
            AppPreferences.setSFTPPassword("hunter2-sftp");
            Assertions.assertNotEquals("hunter2-sftp", node.get("sftp.password", null),
                    "the SFTP password is stored as plain text");
            Assertions.assertEquals("hunter2-sftp", AppPreferences.getSFTPPassword());
            // A password stored as plain text before still reads back as it is.
            node.put("sftp.password", "older-plain");
            Assertions.assertEquals("older-plain", AppPreferences.getSFTPPassword());
        } finally {
            node.remove("sftp.password");
        }
    }
}
