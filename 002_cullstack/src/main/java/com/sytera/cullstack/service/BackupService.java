package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the whole database to one zip file and takes it back.
 *
 * <p>Export runs any time and leaves the live database alone — when the
 * database is open it snapshots through the engine (VACUUM INTO), otherwise
 * it copies the file.
 *
 * <p>Restore never touches the open database. It stages the files from the zip
 * and the next start swaps them in.
 */
public final class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    static final String MANIFEST = "cullstack-backup.txt";
    static final String DB = "cullstack.db";
    static final String PREFS = "settings.txt";
    static final String CONNECTIONS = "connections.json";
    static final String PENDING = "pending-restore";

    /** Tests point the whole thing at a scratch folder instead of the real one. */
    static volatile File dirOverride;
    /** Tests must not touch the preference store of whoever runs them. */
    static volatile boolean applySettings = true;

    private BackupService() {}

    static File dir() {
        return dirOverride != null ? dirOverride : Database.DIR;
    }

    static File databaseFile() {
        return dirOverride != null ? new File(dirOverride, "cullstack.db") : Database.METADATA_FILE;
    }

    /** What a backup file turned out to contain. */
    public record Contents(String madeBy, Instant made, boolean connections, long databaseBytes) {}

    /** Writes a backup of the database and settings to a file, at any time. */
    public static void export(File target, boolean includeConnections) throws IOException {
        // Only the unique temporary name is wanted. The empty file is removed so the snapshot step
        // writes a fresh file under that name.
        var snapshot = File.createTempFile("cullstack-db-", ".db");
        Files.deleteIfExists(snapshot.toPath());
        try {
            snapshotDatabase(snapshot);
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
                // contentsOf reads back the app=, made= and connections= lines. A renamed key
                // there makes that field read as null or false.
                put(zip, MANIFEST, ("cullstack-backup\n" +
                        "version=1\n" +
                        "app=2026.0.28\n" +
                        "made=" + Instant.now() + "\n" +
                        "connections=" + includeConnections + "\n").getBytes(StandardCharsets.UTF_8));
                // The whole snapshot is held in memory while its entry is written.
                put(zip, DB, Files.readAllBytes(snapshot.toPath()));
                put(zip, PREFS, settingsText());
                // Sign-ins only go in when asked for.
                var connections = new File(dir(), CONNECTIONS);
                if (includeConnections && connections.isFile()) {
                    put(zip, CONNECTIONS, Files.readAllBytes(connections.toPath()));
                }
            }
        } finally {
            // The temporary snapshot goes away even when the snapshot or the zip write fails.
            Files.deleteIfExists(snapshot.toPath());
        }
    }

    /** Null when the file is not a Cullstack backup. Reads, touches nothing. */
    public static Contents contentsOf(File zipFile) {
        String app = null;
        Instant made = null;
        boolean connections = false;
        // -1 means no database entry was seen, and that alone makes the file "not a backup". The
        // manifest is optional: a zip holding only cullstack.db still counts.
        long bytes = -1;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                switch (e.getName()) {
                    case MANIFEST -> {
                        for (var line : new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            // The substring offsets 4, 5 and 12 are the lengths of "app=", "made="
                            // and "connections=".
                            if (line.startsWith("app=")) app = line.substring(4);
                            else if (line.startsWith("made=")) made = parse(line.substring(5));
                            else if (line.startsWith("connections="))
                                connections = Boolean.parseBoolean(line.substring(12));
                        }
                    }
                    // This counts uncompressed bytes, so an empty database entry reports 0 and is
                    // still accepted.
                    case DB -> bytes = zip.readAllBytes().length;
                    default -> { }
                }
            }
        } catch (Exception e) {
            // Not a zip, unreadable, or broken half way all read as "not a backup".
            return null;
        }
        return bytes < 0 ? null : new Contents(app, made, connections, bytes);
    }

    /** Stages the backup's files for the next start. The live database is left alone. */
    public static void stageRestore(File zipFile) throws IOException {
        // The check comes before the staging folder is cleared, so a refused file leaves an
        // earlier staged restore in place.
        if (contentsOf(zipFile) == null) {
            throw new IOException("not a Cullstack backup: " + zipFile.getName());
        }
        var pending = new File(dir(), PENDING).toPath();
        // Files left from an earlier staging must not mix with this backup's files.
        deleteTree(pending);
        Files.createDirectories(pending);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Only what we know, and only under names we chose — a backup
                // with ../ in a name must not be able to write anywhere else.
                var name = new File(e.getName()).getName();
                if (name.equals(DB) || name.equals(PREFS) || name.equals(CONNECTIONS)) {
                    // Each entry is copied to its end only. When two entries share a base name,
                    // such as a/cullstack.db and cullstack.db, the later one wins.
                    Files.copy(zip, pending.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // contentsOf matched the exact name, but staging matches base names. The staging folder is
        // removed here so restorePending never reports a staging without a database.
        if (!Files.isRegularFile(pending.resolve(DB))) {
            deleteTree(pending);
            throw new IOException("the backup has no database in it");
        }
    }

    public static boolean restorePending() {
        // A staging folder without its database does not count as pending.
        return new File(new File(dir(), PENDING), DB).isFile();
    }

    /**
     * If a restore was staged, swaps it in. The database being replaced is
     * moved into the backups folder, so an accident is still recoverable.
     */
    public static void applyPendingRestore() {
        var staging = new File(dir(), PENDING);
        var source = new File(staging, DB);
        // With nothing staged this is a no-op and no backups folder is created.
        if (!source.isFile()) return;
        try {
            dir().mkdirs();
            if (databaseFile().isFile()) {
                var backups = new File(dir(), "backups");
                backups.mkdirs();
                // The stamp has one-second resolution. Two restores within the same second replace
                // the earlier kept copy.
                var stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"));
                Files.move(databaseFile().toPath(), new File(backups, "cullstack-" + stamp + ".db").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The old database is moved aside before the staged one takes its name.
            Files.move(source.toPath(), databaseFile().toPath(), StandardCopyOption.REPLACE_EXISTING);

            var prefs = new File(staging, PREFS);
            // Settings go into the preference store only when applySettings is on; tests turn it
            // off.
            if (prefs.isFile() && applySettings) applySettings(Files.readAllBytes(prefs.toPath()));

            var connections = new File(staging, CONNECTIONS);
            // A backup made without sign-ins leaves the current connections file as it is.
            if (connections.isFile()) {
                Files.move(connections.toPath(), new File(dir(), CONNECTIONS).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("restored a backup into " + dir());
        } catch (Exception e) {
            log.error("restore failed, nothing replaced: " + e.getMessage());
        } finally {
            // Staging is removed whether or not the swap worked, so a failed restore is not tried
            // again at the next start.
            deleteTree(staging.toPath());
        }
    }

    /** One consistent file, whatever the app is doing at the time. */
    static void snapshotDatabase(File target) throws IOException {
        try {
            // With a scratch folder the open connection belongs to a different database, so only
            // the file copy is used.
            if (dirOverride == null && Database.isMetadataOpen()) {
                try (Statement st = Database.metadata().createStatement()) {
                    // Single quotes are doubled for the SQL string literal: a path with it's in it
                    // becomes it''s.
                    st.execute("VACUUM INTO '" + target.getAbsolutePath().replace("'", "''") + "'");
                }
                return;
            }
        } catch (Exception e) {
            // Any failure of the engine route falls back to copying the file.
            log.warn("snapshot via VACUUM failed, copying instead: " + e.getMessage());
        }
        if (databaseFile().isFile()) {
            Files.copy(databaseFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // With no database file the backup still gets an entry, 0 bytes long.
            Files.write(target.toPath(), new byte[0]);
        }
    }

    /**
     * Every setting the app keeps, as key=value. Values are base64 so no
     * character in them can break the format.
     */
    static byte[] settingsText() throws IOException {
        var out = new StringBuilder("cullstack-settings\nversion=1\n");
        try {
            var node = Preferences.userNodeForPackage(AppPreferences.class);
            var keys = node.keys();
            // Sorted keys make the settings text come out in the same order every time.
            Arrays.sort(keys);
            for (var key : keys) {
                var value = node.get(key, null);
                if (value == null) continue;
                // Keys go in raw and values in base64. The reader splits at the first '=', so
                // padding '=' at the end of a value survives.
                out.append(key).append('=').append(Base64.getEncoder()
                        .encodeToString(value.getBytes(StandardCharsets.UTF_8))).append('\n');
            }
        } catch (Exception e) {
            // Errors from the preference store are reported as IOException, like the rest of
            // export.
            throw new IOException("settings: " + e.getMessage(), e);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void applySettings(byte[] data) throws Exception {
        var node = Preferences.userNodeForPackage(AppPreferences.class);
        for (var line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            // This skips the header lines, empty lines and lines whose '=' comes first.
            if (eq <= 0 || line.startsWith("cullstack-settings") || line.startsWith("version=")) continue;
            var key = line.substring(0, eq);
            try {
                // Keys missing from the backup are left as they are, not removed.
                node.put(key, new String(Base64.getDecoder().decode(line.substring(eq + 1)), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // One unreadable value is skipped and the remaining lines are still applied.
                log.warn("setting " + key + " skipped: not readable");
            }
        }
        // The flush writes the changes through to the backing store.
        node.flush();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static Instant parse(String s) {
        // A bad made= value reads as null instead of rejecting the whole backup.
        try { return Instant.parse(s.strip()); } catch (Exception e) { return null; }
    }

    private static void deleteTree(Path root) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order deletes children before their folders. Files that fail to delete are
            // silently left.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            log.debug("couldn't clear " + root + ": " + e.getMessage());
        }
    }
}
