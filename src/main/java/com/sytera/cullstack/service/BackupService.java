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
 * The settings backup.
 *
 * <p>One zip: a manifest ({@code cullstack-backup.txt}), the database
 * ({@code cullstack.db}), the preferences ({@code settings.txt}), and — only
 * when requested — the saved connection details ({@code connections.json}).
 *
 * <p>Restore is stage-then-swap: the backup is unpacked into a pending
 * directory first, and the swap itself happens later in
 * {@link #applyPendingRestore}, keeping the replaced database in
 * {@code backups/}.
 */
public final class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    static final String MANIFEST = "cullstack-backup.txt";
    static final String DB = "cullstack.db";
    static final String PREFS = "settings.txt";
    static final String CONNECTIONS = "connections.json";

    /** A restore waiting to be applied — next to the database it will
     *  replace. */
    static final String PENDING = "pending-restore";

    /** Where the database lives. A test rebases this so a restore is rehearsed
     *  in a scratch directory and never touches the real one. */
    static volatile File dirOverride;

    /** Whether a restore writes the backed-up settings into the preferences.
     *  Production leaves this true; tests turn it off. */
    static volatile boolean applySettings = true;

    private BackupService() {}

    static File dir() { return dirOverride != null ? dirOverride : Database.DIR; }
    static File databaseFile() {
        return dirOverride != null ? new File(dirOverride, DB) : Database.METADATA_FILE;
    }

    /** What a backup file claims about itself, read from its manifest. */
    public record Contents(String madeBy, Instant made, boolean connections,
                           long databaseBytes) {}

    // ───── Export ───────────────────────────────────────────────────────────

    public static void export(File destination, boolean includeConnections) throws IOException {
        // Snapshot the database first and pack THAT, never the file underneath
        // the running app.
        File snapshot = File.createTempFile("cullstack-db-", ".db");
        // createTempFile only reserves a unique name. The file is removed because VACUUM INTO
        // needs a target that does not yet exist.
        Files.deleteIfExists(snapshot.toPath());
        try {
            snapshotDatabase(snapshot);

            try (ZipOutputStream zip = new ZipOutputStream(
                    Files.newOutputStream(destination.toPath()))) {
                // The first manifest line is the file name without ".txt", "cullstack-backup";
                // key=value lines follow.
                put(zip, MANIFEST, (MANIFEST.replace(".txt", "")
                        + "\nversion=1\napp=2027.1.2"
                        + "\nmade=" + Instant.now()
                        + "\nconnections=" + includeConnections
                        + "\n").getBytes(StandardCharsets.UTF_8));
                // The whole snapshot is read into memory to write the entry.
                put(zip, DB, Files.readAllBytes(snapshot.toPath()));
                put(zip, PREFS, settingsText());
                // Opt-in: the connection details go in only when asked for.
                File conns = new File(dir(), CONNECTIONS);
                if (includeConnections && conns.isFile())
                    put(zip, CONNECTIONS, Files.readAllBytes(conns.toPath()));
            }
        } finally {
            // The temporary snapshot is removed even when writing the zip fails.
            Files.deleteIfExists(snapshot.toPath());
        }
    }

    /** Reads the manifest without opening the database. Lenient on purpose:
     *  an unreadable zip or one without a database yields null. */
    public static Contents contentsOf(File backup) {
        // db stays -1 unless a database entry is found. An empty database entry gives 0 and still
        // counts.
        String app = null, connections = null; Instant made = null; long db = -1;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(backup.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                switch (e.getName()) {
                    case MANIFEST -> {
                        for (String line : new String(zip.readAllBytes(),
                                StandardCharsets.UTF_8).split("\n")) {
                            // The offsets are the prefix lengths: "app=" is 4, "made=" 5,
                            // "connections=" 12.
                            if (line.startsWith("app=")) app = line.substring(4);
                            else if (line.startsWith("made=")) made = parse(line.substring(5));
                            else if (line.startsWith("connections=")) connections = line.substring(12);
                        }
                    }
                    // The entry is read in full just to measure its size.
                    case DB -> db = zip.readAllBytes().length;
                    default -> {}
                }
            }
        } catch (Exception e) { return null; }
        if (db < 0) return null;   // no database ⇒ not something we can restore
        // A missing or non-"true" connections line parses as false.
        return new Contents(app, made, Boolean.parseBoolean(connections), db);
    }

    // ───── Restore ──────────────────────────────────────────────────────────

    /** Unpacks the backup into a pending directory and checks that it holds a
     *  database. Nothing live is touched. */
    public static void stageRestore(File backup) throws IOException {
        // Validated before the old pending directory is deleted, so a bad file leaves a staged
        // restore intact.
        if (contentsOf(backup) == null)
            throw new IOException("not a Cullstack backup: " + backup.getName());

        Path pending = new File(dir(), PENDING).toPath();
        // Any previously staged restore is discarded.
        deleteTree(pending);
        Files.createDirectories(pending);

        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(backup.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // getName drops any directories, so "x/y/cullstack.db" lands as "cullstack.db" and
                // every write stays inside the pending directory.
                String name = new File(e.getName()).getName();   // flat names only
                if (!name.equals(DB) && !name.equals(PREFS) && !name.equals(CONNECTIONS))
                    continue;   // any other entry is never written anywhere
                // If an entry name repeats, the later entry replaces the earlier one.
                Files.copy(zip, pending.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // Checked again on disk: the manifest check only matched the exact top-level name.
        if (!Files.isRegularFile(pending.resolve(DB))) {
            deleteTree(pending);
            throw new IOException("the backup has no database in it");
        }
    }

    /** Whether a staged restore is waiting to be applied. */
    public static boolean restorePending() {
        return new File(new File(dir(), PENDING), DB).isFile();
    }

    /** Swaps a staged restore into place. The current database is kept in
     *  {@code backups/}, not thrown away, and the pending directory is
     *  always cleared afterwards. */
    public static void applyPendingRestore() {
        File pending = new File(dir(), PENDING);
        File pendingDb = new File(pending, DB);
        // Returns before the try, so a pending directory without a database is left in place.
        if (!pendingDb.isFile()) return;
        File stash = null;
        try {
            dir().mkdirs();
            if (databaseFile().isFile()) {
                // Named to the second. A second restore within the same second replaces the
                // earlier stash.
                stash = new File(new File(dir(), "backups"),
                        "cullstack-" + LocalDateTime.now().format(
                                DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss")) + ".db");
                new File(dir(), "backups").mkdirs();
                Files.move(databaseFile().toPath(), stash.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(pendingDb.toPath(), databaseFile().toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            File prefs = new File(pending, PREFS);
            // Settings are applied only after the database swap, and only when applySettings is
            // on.
            if (prefs.isFile() && applySettings)
                applySettings(Files.readAllBytes(prefs.toPath()));
            File conns = new File(pending, CONNECTIONS);
            if (conns.isFile())
                Files.move(conns.toPath(), new File(dir(), CONNECTIONS).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            log.info("restored a backup into " + dir());
        } catch (Exception e) {
            // The stashed database is moved back when the staged one never took its place.
            if (stash != null && stash.isFile() && !databaseFile().exists()) {
                try {
                    Files.move(stash.toPath(), databaseFile().toPath());
                } catch (IOException back) {
                    log.error("couldn't put back " + stash + ": " + back.getMessage());
                }
            }
            log.error("restore failed, nothing replaced: " + e.getMessage());
        } finally {
            // The pending directory is cleared on both success and failure.
            deleteTree(pending.toPath());
        }
    }

    // ───── Internals ────────────────────────────────────────────────────────

    /** One consistent copy of the live database, via SQLite's own {@code VACUUM
     *  INTO}; falls back to a plain file copy. */
    static void snapshotDatabase(File target) throws IOException {
        try {
            // VACUUM is used only for the real, open database. A rebased directory is always
            // copied as a file.
            if (dirOverride == null && Database.isMetadataOpen()) {
                try (Statement s = Database.metadata().createStatement()) {
                    // Single quotes are doubled for the SQL literal: a path containing "it's"
                    // becomes "it''s".
                    s.execute("VACUUM INTO '" + target.getAbsolutePath().replace("'", "''") + "'");
                }
                return;
            }
        } catch (Exception e) {
            // Fall through to the file copy.
            log.warn("snapshot via VACUUM failed, copying instead: " + e.getMessage());
        }
        if (databaseFile().isFile())
            Files.copy(databaseFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else
            Files.write(target.toPath(), new byte[0]);   // no database yet: an empty file
    }

    static byte[] settingsText() throws IOException {
        StringBuilder out = new StringBuilder("cullstack-settings\nversion=1\n");
        try {
            Preferences p = Preferences.userNodeForPackage(AppPreferences.class);
            String[] keys = p.keys();
            Arrays.sort(keys);   // a stable file diffs like one
            for (String key : keys) {
                String value = p.get(key, null);
                if (value != null)
                    out.append(key).append('=')
                       .append(Base64.getEncoder().encodeToString(
                               value.getBytes(StandardCharsets.UTF_8))).append('\n');
            }
        } catch (Exception e) {
            throw new IOException("settings: " + e.getMessage(), e);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void applySettings(byte[] text) throws Exception {
        Preferences p = Preferences.userNodeForPackage(AppPreferences.class);
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            // Split at the first '=', because Base64 padding adds '=' at the end: "k=YQ==" gives
            // key "k" and value "a". Header lines and lines without a key are skipped.
            if (eq <= 0 || line.startsWith("cullstack-settings") || line.startsWith("version=")) continue;
            String key = line.substring(0, eq);
            try {
                p.put(key, new String(Base64.getDecoder().decode(line.substring(eq + 1)),
                        StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                // An unreadable value is skipped; the remaining settings are still applied.
                log.warn("setting " + key + " skipped: not readable");
            }
        }
        p.flush();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static Instant parse(String s) {
        // A missing or malformed timestamp gives null rather than failing the read.
        try { return Instant.parse(s.strip()); } catch (Exception e) { return null; }
    }

    private static void deleteTree(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their directories. Failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder())
                .forEach(p -> p.toFile().delete());
        } catch (IOException e) { log.debug("couldn't clear " + dir + ": " + e.getMessage()); }
    }
}
