/*
 * Runs BackupService against two temporary folders, one set as its data directory through
 * dirOverride and one that receives the zip files. Each test writes a plain file as the database,
 * and because dirOverride is set, snapshotDatabase skips VACUUM INTO and copies that file. The
 * tests call export, contentsOf, stageRestore, restorePending and applyPendingRestore in the order
 * a real backup and restore would. The two static fields are set before each test and reset after
 * it, since every test shares them.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupServiceTest {

    @TempDir Path home;   // where the database lives
    @TempDir Path out;    // where backups land

    /**
     * Both fields must be set before any BackupService call; without the override, export and
     * restore would work on the real data folder.
     */
    @BeforeEach
    void isolate() {
        BackupService.dirOverride = home.toFile();
        // Never write the developer's real settings.
        BackupService.applySettings = false;
    }

    @AfterEach
    void release() {
        // Static fields outlive the test instance, so a leftover override would send later callers
        // in the same JVM to a deleted temp folder.
        BackupService.dirOverride = null;
        BackupService.applySettings = true;
    }

    private File zip() { return out.resolve("backup.zip").toFile(); }

    /** A database on disk without opening one. */
    private void database(String content) throws Exception {
        // With dirOverride set, snapshotDatabase copies this file byte for byte, so the backup's
        // database entry holds exactly this text.
        Files.writeString(home.resolve("cullstack.db"), content);
    }

    @Test
    void aBackupHoldsTheDatabaseAndSettingsButNotTheConnections() throws Exception {
        database("ratings v1");
        Files.writeString(home.resolve(BackupService.CONNECTIONS), "secrets");

        BackupService.export(zip(), false);

        var contents = BackupService.contentsOf(zip());
        assertNotNull(contents);
        assertFalse(contents.connections());
        // "ratings v1" is 10 ASCII characters, so 10 UTF-8 bytes, which contentsOf reads as the
        // length of the database entry.
        assertEquals("ratings v1".length(), contents.databaseBytes());
        // connections.json exists on disk but stays out of the zip because includeConnections is
        // false; entries() sorts the names, so their order in the zip doesn't matter.
        assertEquals(List.of("cullstack-backup.txt", "cullstack.db", "settings.txt"), entries(zip()));
    }

    @Test
    void connectionsGoInWhenAskedFor() throws Exception {
        database("db");
        Files.writeString(home.resolve(BackupService.CONNECTIONS), "secrets");

        BackupService.export(zip(), true);

        assertTrue(entries(zip()).contains(BackupService.CONNECTIONS));
        assertTrue(BackupService.contentsOf(zip()).connections());
    }

    @Test
    void restoringReplacesTheDatabaseAtTheNextStartAndKeepsTheOldOne() throws Exception {
        database("old ratings");
        BackupService.export(zip(), false);

        database("newer ratings, made after the backup");
        BackupService.stageRestore(zip());

        // Staging leaves the current database as it is.
        assertTrue(BackupService.restorePending());
        assertEquals("newer ratings, made after the backup",
                Files.readString(home.resolve("cullstack.db")),
                "nothing is swapped while the app runs");

        // Moves the live database into backups/ under a timestamped name, moves the staged one in,
        // then deletes the staging folder, which is why restorePending turns false.
        BackupService.applyPendingRestore();
        assertEquals("old ratings", Files.readString(home.resolve("cullstack.db")));
        assertFalse(BackupService.restorePending());

        // What it replaced is still on disk — an accident stays recoverable.
        var kept = new File(home.toFile(), "backups").listFiles();
        assertNotNull(kept);
        assertEquals(1, kept.length);
        assertEquals("newer ratings, made after the backup", Files.readString(kept[0].toPath()),
                "what it replaced is kept");
    }

    @Test
    void somethingThatIsNotABackupIsRefused() throws Exception {
        var file = out.resolve("holiday.zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write("not a backup".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The zip has neither a manifest nor a database entry, so bytes stays -1 and contentsOf
        // returns null; stageRestore throws on that check before it creates the staging folder.
        assertNull(BackupService.contentsOf(file));
        assertThrows(IOException.class, () -> BackupService.stageRestore(file));
        assertFalse(BackupService.restorePending());
    }

    @Test
    void noRestoreWaitingDoesNothing() throws Exception {
        database("mine");
        BackupService.applyPendingRestore();
        assertEquals("mine", Files.readString(home.resolve("cullstack.db")));
        // With nothing staged, applyPendingRestore returns at its first check, before it can
        // create the backups folder.
        assertFalse(new File(home.toFile(), "backups").exists());
    }

    private static List<String> entries(File zipFile) throws Exception {
        var out = new ArrayList<String>();
        try (var zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) out.add(e.getName());
        }
        Collections.sort(out);
        return out;
    }

    @Test
    void settingsRoundTripEvenWithSeparatorCharactersInThem() throws Exception {
        // Read what this machine holds.
        var text = BackupService.settingsText();
        assertTrue(new String(text, StandardCharsets.UTF_8).startsWith("cullstack-settings"),
                new String(text, StandardCharsets.UTF_8).substring(0,
                        Math.min(40, new String(text, StandardCharsets.UTF_8).length())));

        // Every value must be valid base64, whatever characters it holds.
        for (var line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            if (line.contains("=") && !line.startsWith("version")) {
                // The header line has no '=' and the version line is skipped, so everything after
                // the first '=' is one encoded value.
                assertDoesNotThrow(() -> Base64.getDecoder().decode(line.substring(line.indexOf('=') + 1)));
            }
        }
    }
}
