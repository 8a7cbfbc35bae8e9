package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local record of pinned remote folders for offline work.
 * <p>
 * Two tables. {@code offline_files} indexes the files of pinned folders:
 * names, sizes, modification times, companions, and the baseline (the
 * drive-side size and mtime at last sync). {@code offline_outbox} holds what
 * is still owed to the drives: content overwrites, new files, companion
 * uploads, and conflicts awaiting a decision. The cached originals live under
 * {@link FileResolver#originalsDir(File, FileItem.Source, String)}.
 */
public final class OfflineStore {

    private static final Logger log = LoggerFactory.getLogger(OfflineStore.class);

    /** What the write-through has to do for one entry. */
    public enum Kind {
        /** Overwrite the drive file with the cached copy. */
        CONTENT,
        /** Create a drive file that did not exist when the work was queued. */
        NEW_FILE,
        /** Write the XMP sidecar. */
        XMP,
        /** Write the CSV companion. */
        CSV
    }

    /** Where an outbox entry stands. Everything but PENDING is a conflict. */
    public enum State {
        PENDING,
        /** The drive file changed since the baseline was recorded. */
        CONFLICT_CHANGED,
        /** The drive file is gone. */
        CONFLICT_DELETED
    }

    /** A pinned drive file's record: where it lives, what the drive held at
     *  last sync, and the companions it carried. */
    public record Entry(FileItem.Source source, String profileId, String path, String dir,
                        String name, long size, long mtime, long baseSize, long baseMtime,
                        Set<String> companions, long seen) {
        /** There is a recorded baseline to compare the drive against. */
        public boolean hasBaseline() {
            // NULL baseline columns come back as -1 and 0 (see read). A baseline of size 0 is
            // valid, but an mtime of 0 never is.
            return baseSize >= 0 && baseMtime > 0;
        }

        /** The listing item for this entry. */
        public FileItem item() {
            return remoteFile(source, name, path, size, mtime, profileId);
        }
    }

    /** An outbox entry. */
    public record Change(long id, FileItem.Source source, String profileId, String path,
                         Kind kind, long created, int attempts, String lastError,
                         State state, String savedAs) {
        /** Display name (last path segment). */
        public String name() { return path.substring(path.lastIndexOf('/') + 1); }

        /** Parent directory of the target. */
        public String dir() { return RemoteBackends.parentOf(path); }
    }

    private static OfflineStore instance;

    /** Test hook: everything routes through this store while it is set. */
    private static OfflineStore forTests;

    private final Connection conn;

    public static synchronized OfflineStore get() {
        // The test store wins even when a real instance already exists.
        if (forTests != null) return forTests;
        if (instance == null) {
            try {
                instance = new OfflineStore(Database.newMetadataConnection());
            } catch (Exception e) {
                log.error("OfflineStore init failed: " + e.getMessage());
                // A store with no connection makes every method a no-op or return empty, so the
                // app keeps running without an offline index.
                instance = new OfflineStore((Connection) null, false);
            }
        }
        return instance;
    }

    /** Installs (or clears) a test-scoped store. */
    static synchronized void useForTests(OfflineStore store) {
        forTests = store;
    }

    OfflineStore(Connection conn) throws SQLException {
        this.conn = conn;
        try (Statement st = conn.createStatement()) {
            // IF NOT EXISTS makes opening an existing database leave its tables and rows as they
            // are.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS offline_files (
                        source     TEXT    NOT NULL,
                        profile_id TEXT    NOT NULL,
                        path       TEXT    NOT NULL,
                        dir        TEXT    NOT NULL,
                        name       TEXT    NOT NULL,
                        size       INTEGER NOT NULL,
                        mtime      INTEGER NOT NULL,
                        base_size  INTEGER,
                        base_mtime INTEGER,
                        companions TEXT    NOT NULL DEFAULT '',
                        seen       INTEGER NOT NULL,
                        PRIMARY KEY (source, profile_id, path)
                    )""");
            // This serves the per-directory lookups in list and forgetGone.
            st.execute("CREATE INDEX IF NOT EXISTS offline_files_dir "
                    + "ON offline_files (source, profile_id, dir)");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS offline_outbox (
                        id         INTEGER PRIMARY KEY AUTOINCREMENT,
                        source     TEXT    NOT NULL,
                        profile_id TEXT    NOT NULL,
                        path       TEXT    NOT NULL,
                        kind       TEXT    NOT NULL,
                        created    INTEGER NOT NULL,
                        attempts   INTEGER NOT NULL DEFAULT 0,
                        last_error TEXT,
                        state      TEXT    NOT NULL DEFAULT 'PENDING',
                        saved_as   TEXT,
                        UNIQUE (source, profile_id, path, kind)
                    )""");
        }
    }

    /**
     * The flag only tells this apart from the schema-creating constructor. No schema is touched
     * here.
     */
    private OfflineStore(Connection conn, boolean unused) {
        this.conn = conn;
    }

    // ── Shapes and paths ─────────────────────────────────────────────────────

    /** The listing item for a remote file path. */
    public static FileItem remoteFile(FileItem.Source source, String name, String path,
                                      long size, long lastModified, String profileId) {
        // Sources with no remote factory get a placeholder item.
        return switch (source) {
            case WEBDAV -> FileItem.ofWebDAV(name, path, false, size, lastModified, profileId);
            case SFTP -> FileItem.ofSFTP(name, path, false, size, lastModified, profileId);
            case DROPBOX -> FileItem.ofDropbox(name, path, false, size, lastModified, profileId);
            case ONEDRIVE -> FileItem.ofOneDrive(name, path, false, size, lastModified, profileId);
            default -> FileItem.placeholder(name);
        };
    }

    /** Cache path of the original for a remote path, kept per source and
     *  profile. */
    public static File cachedOriginal(File root, FileItem.Source source, String profileId, String path) {
        return FileResolver.cachedFile(FileResolver.originalsDir(root, source, profileId), path);
    }

    /**
     * profile_id is NOT NULL and part of the key, so a null profile is stored and looked up as the
     * empty string.
     */
    private static String pid(String profileId) {
        return profileId == null ? "" : profileId;
    }

    /** Drive paths in the index are stored collapsed and anchored. */
    private static String normalise(String path) {
        // Examples: null or empty becomes "/", "a//b/" becomes "/a/b", and "/" stays "/".
        if (path == null || path.isEmpty()) return "/";
        String p = path.replaceAll("/+", "/");
        if (!p.startsWith("/")) p = "/" + p;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    // ── Index maintenance ────────────────────────────────────────────────────

    /**
     * Reconciles the index with a fresh listing of one directory: media files
     * are recorded with their companions, stale cached copies are dropped, and
     * rows that did not come back are forgotten.
     */
    public void noteListing(FileItem.Source source, String profileId, String dir,
                            List<FileItem> listing, File root) {
        if (conn == null || source == null || listing == null) return;
        String pid = pid(profileId);
        String d = normalise(dir);
        Set<String> names = new HashSet<>();
        List<FileItem> media = new ArrayList<>();
        for (FileItem f : listing) {
            // Names are gathered from the whole listing, including folders and non-media files,
            // and lowercased, so companion lookups below ignore case.
            if (f.getName() != null) names.add(f.getName().toLowerCase(Locale.ROOT));
            if (f.isDirectory() || f.isParentNav() || f.isHeader()
                    || f.getName() == null || !FileItem.isMediaName(f.getName())
                    || RemoteBackends.pathOf(f) == null) continue;
            media.add(f);
        }

        // Each chunk is its own transaction, so other writers are not held
        // off for a whole directory.
        Set<String> seen = new HashSet<>();
        // Chunks that stayed busy are retried once more at the end.
        List<List<FileItem>> deferred = new ArrayList<>();
        for (int i = 0; i < media.size(); i += LISTING_CHUNK) {
            List<FileItem> chunk = media.subList(i, Math.min(media.size(), i + LISTING_CHUNK));
            // Each chunk takes the store's lock on its own, so other calls on this store can run
            // between chunks of a large directory. For example, 600 media files are handled as
            // chunks of 256, 256 and 88.
            if (!noteListingChunk(source, pid, d, chunk, names, seen, root, false)) {
                deferred.add(chunk);
            }
        }
        for (List<FileItem> chunk : deferred) {
            noteListingChunk(source, pid, d, chunk, names, seen, root, true);
        }
        // This runs after every chunk, including the deferred ones. Paths from a rolled-back chunk
        // were already added to seen, so their rows are kept rather than forgotten.
        forgetGone(source, pid, d, seen, root);
    }

    /** Rows reconciled per transaction. */
    static final int LISTING_CHUNK = 256;

    /** Attempts per chunk while the database is busy, with 100, 200, 300, …
     *  ms of backoff between them. */
    private static final int LISTING_ATTEMPTS = 8;

    /** One chunk's reconcile transaction, retried with backoff while the
     *  database is busy or locked. Returns false only when the attempts ran
     *  out on a busy error and this was not the last try; the caller retries
     *  those chunks once more at the end. */
    private synchronized boolean noteListingChunk(FileItem.Source source, String profileId, String d,
                                                  List<FileItem> chunk, Set<String> names, Set<String> seen,
                                                  File root, boolean lastTry) {
        for (int attempt = 1; ; attempt++) {
            SQLException e = tryNoteListingChunk(source, profileId, d, chunk, names, seen, root);
            if (e == null) return true;
            // A busy database is recognised by its error code or by the driver's message text.
            // Either one is enough.
            boolean busy = e.getErrorCode() == 5 // SQLITE_BUSY
                    || e.getErrorCode() == 6     // SQLITE_LOCKED
                    || String.valueOf(e.getMessage()).contains("SQLITE_BUSY")
                    || String.valueOf(e.getMessage()).contains("SQLITE_LOCKED");
            if (!busy) {
                log.warn("[offline] listing of " + d + " not recorded: "
                        + e.getMessage());
                // Errors other than busy are logged and reported as done, so the chunk is not
                // deferred and retried.
                return true;
            }
            if (attempt >= LISTING_ATTEMPTS) {
                if (lastTry) log.warn("[offline] listing of " + d
                        + " not recorded: " + e.getMessage());
                // On the deferred pass this returns true, so the caller never sees a second
                // failure for the same chunk.
                return lastTry;
            }
            try {
                // The backoff grows by 100 ms per attempt: 100, 200, … 700 ms. That adds up to
                // 2800 ms of waiting before the eighth attempt gives up.
                Thread.sleep(100L * attempt);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the chunk counts as done, so no more sleeps
                // follow.
                return true;
            }
        }
    }

    private SQLException tryNoteListingChunk(FileItem.Source source, String profileId, String d,
                                             List<FileItem> chunk, Set<String> names,
                                             Set<String> seen, File root) {
        long now = System.currentTimeMillis();
        // This starts as true so the finally block still has a value to restore if reading the
        // auto-commit mode throws.
        boolean ac = true;
        try {
            ac = conn.getAutoCommit();
            conn.setAutoCommit(false);
            for (FileItem f : chunk) {
                String name = f.getName();
                String path = normalise(RemoteBackends.pathOf(f));
                seen.add(path);
                String base = Companions.stemOf(name).toLowerCase(Locale.ROOT);
                StringBuilder comp = new StringBuilder();
                if (names.contains(base + ".xmp")) comp.append("XMP");
                if (names.contains(base + ".csv")) {
                    comp.append(comp.length() > 0 ? ",CSV" : "CSV");
                }

                // The row is read before the outbox check because both branches below reuse its
                // values.
                Entry existing = lookup(source, profileId, path);
                // Paths with outbox work keep their recorded size, mtime and
                // baseline; only the companions and the seen time are refreshed.
                if (hasAnyRow(source, profileId, path)) {
                    // INSERT OR REPLACE rewrites the whole row, so the old size, mtime and
                    // baseline must be passed back in. Without a prior row, the listing's values
                    // are used with no baseline.
                    upsert(source, profileId, path, d, name,
                            existing != null ? existing.size() : f.getSize(),
                            existing != null ? existing.mtime() : f.getLastModified(),
                            existing != null ? existing.baseSize() : -1,
                            existing != null ? existing.baseMtime() : 0, comp.toString(), now);
                    continue;
                }

                // The default is no baseline: -1 is stored as NULL. It stays that way unless the
                // drive still matches the old baseline.
                long baseSize = -1, baseMtime = 0;
                File cached = cachedOriginal(root, source, profileId, path);
                boolean hasCopy = cached.isFile() && cached.length() > 0;
                // A copy written after the row was last seen is never dropped
                // as stale.
                boolean newerThanSync = hasCopy && existing != null
                        && cached.lastModified() > existing.seen();

                // The baseline survives only when size and mtime both still match the drive.
                // Otherwise it is cleared, whether or not the copy is dropped.
                if (existing != null && existing.hasBaseline()) {
                    if (existing.baseSize() == f.getSize()
                            && existing.baseMtime() == f.getLastModified()) {
                        // Drive untouched since the baseline: keep it.
                        baseSize = existing.baseSize();
                        baseMtime = existing.baseMtime();
                    } else if (hasCopy && !newerThanSync) {
                        // Drive moved and the copy predates the last sync.
                        dropStale(cached, path, "the drive's file changed (" + existing.baseSize()
                                + " bytes at " + existing.baseMtime() + " -> " + f.getSize()
                                + " bytes at " + f.getLastModified() + ")");
                    }
                } else if (hasCopy && !newerThanSync && f.getSize() > 0
                        && cached.length() != f.getSize()) {
                    dropStale(cached, path, cached.length() + " -> " + f.getSize() + " bytes");
                }
                upsert(source, profileId, path, d, name, f.getSize(), f.getLastModified(),
                        baseSize, baseMtime, comp.toString(), now);
            }
            conn.commit();
            return null;
        } catch (SQLException e) {
            // A failed rollback is ignored; the original error is still returned.
            try { conn.rollback(); } catch (SQLException ignored) {}
            // The caller decides whether to retry.
            return e;
        } finally {
            // Auto-commit is put back as it was, so later single statements on the shared
            // connection commit on their own.
            try { conn.setAutoCommit(ac); } catch (SQLException ignored) {}
        }
    }

    /** Rows of a just-listed directory that did not come back are gone from
     *  the drive: the row and its cached copy are removed, unless the outbox
     *  still holds work for the path. */
    private synchronized void forgetGone(FileItem.Source source, String profileId, String d,
                                         Set<String> seen, File root) {
        List<String> gone = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path FROM offline_files WHERE source = ? AND profile_id = ? AND dir = ?")) {
            ps.setString(1, source.name());
            ps.setString(2, profileId);
            ps.setString(3, d);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String path = rs.getString(1);
                    if (seen.contains(path)) continue;
                    // Paths with outbox work are never forgotten, even if the drive no longer
                    // lists them.
                    if (hasAnyRow(source, profileId, path)) continue;
                    gone.add(path);
                }
            }
            // Deletions run only after the result set is closed, because the list is collected
            // first.
            for (String path : gone) {
                deleteEntry(source, profileId, path);
                File cached = cachedOriginal(root, source, profileId, path);
                if (cached.isFile() && cached.delete()) {
                    log.debug("[offline] " + path + " gone from the drive; copy removed");
                }
            }
        } catch (SQLException e) {
            log.warn("[offline] listing of " + d + " not reconciled: " + e.getMessage());
        }
    }

    private static void dropStale(File cached, String path, String reason) {
        if (cached.delete()) {
            log.info("[offline] " + path + ": stale copy removed, " + reason);
        }
    }

    /** Records a fetched file and sets its baseline to the fetched size and
     *  mtime — unless the outbox holds work for the path, in which case the
     *  row is left as it is. */
    public synchronized void noteFetched(FileItem item, File cached) {
        // The fetched size and mtime must both be positive; otherwise no row or baseline is
        // written.
        if (conn == null || item == null || item.isLocal() || item.isDirectory()
                || cached == null || item.getSize() <= 0
                || item.getLastModified() <= 0) return;
        String path = RemoteBackends.pathOf(item);
        // A cached file whose length differs from the item's size is not recorded. Only a complete
        // copy gets a baseline.
        if (path == null || !cached.isFile() || cached.length() != item.getSize()) return;
        path = normalise(path);
        String pid = pid(item.getProfileId());
        try {
            // Outbox work means the row holds local state that a fetch must not overwrite.
            if (hasAnyRow(item.getSource(), pid, path)) return;
            Entry existing = lookup(item.getSource(), pid, path);
            // Companions are carried over because the upsert replaces the whole row.
            String comp = existing == null ? "" : String.join(",", existing.companions());
            upsert(item.getSource(), pid, path, RemoteBackends.parentOf(path), item.getName(),
                    item.getSize(), item.getLastModified(),
                    item.getSize(), item.getLastModified(), comp, System.currentTimeMillis());
        } catch (SQLException e) {
            log.warn("[offline] fetch of " + path + " not recorded: " + e.getMessage());
        }
    }

    /** Records a local edit's size and mtime; the baseline is left alone. */
    public synchronized void noteEdited(FileItem item, long size, long mtime) {
        if (conn == null || item == null) return;
        String path = normalise(RemoteBackends.pathOf(item));
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE offline_files SET size = ?, mtime = ?, seen = ? WHERE source = ? AND profile_id = ? AND path = ?")) {
            ps.setLong(1, size);
            ps.setLong(2, mtime);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, item.getSource().name());
            ps.setString(5, pid(item.getProfileId()));
            ps.setString(6, path);
            // This only updates an existing row. An unindexed path is left unrecorded.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("[offline] edit of " + path + " not recorded: " + e.getMessage());
        }
    }

    /** Records a file created locally, without a baseline. */
    public synchronized void noteNewFile(FileItem.Source source, String profileId, String path,
                                         long size, long mtime) {
        if (conn == null) return;
        String p = normalise(path);
        try {
            // The name is the last path segment, e.g. "/a/b.jpg" gives "b.jpg". A baseSize of -1
            // stores no baseline.
            upsert(source, pid(profileId), p, RemoteBackends.parentOf(p),
                    p.substring(p.lastIndexOf('/') + 1), size, mtime,
                    -1, 0, "", System.currentTimeMillis());
        } catch (SQLException e) {
            log.warn("[offline] new file " + p + " not recorded: " + e.getMessage());
        }
    }

    /** A successful write-through makes the drive's file match the cached
     *  original: both the current signature and the baseline move to it. */
    public synchronized void noteSynced(FileItem.Source source, String profileId, String path,
                                        long size, long mtime) {
        if (conn == null || source == null || path == null) return;
        path = normalise(path);
        try (PreparedStatement ps = conn.prepareStatement("""
                UPDATE offline_files
                   SET size = ?, mtime = ?, base_size = ?, base_mtime = ?, seen = ?
                 WHERE source = ? AND profile_id = ? AND path = ?""")) {
            ps.setLong(1, size);
            ps.setLong(2, mtime);
            ps.setLong(3, size);
            ps.setLong(4, mtime);
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, source.name());
            ps.setString(7, pid(profileId));
            ps.setString(8, path);
            // When no row was updated, a new one is inserted with the synced values as both
            // current signature and baseline.
            if (ps.executeUpdate() == 0) {
                // Synced a file the index has no row for: record it.
                upsert(source, pid(profileId), path, RemoteBackends.parentOf(path),
                        path.substring(path.lastIndexOf('/') + 1), size, mtime,
                        size, mtime, "", System.currentTimeMillis());
            }
        } catch (SQLException e) {
            log.warn("[offline] sync of " + path + " not recorded: " + e.getMessage());
        }
    }

    private void upsert(FileItem.Source source, String profileId, String path, String dir,
                        String name, long size, long mtime, long baseSize, long baseMtime,
                        String companions, long seen) throws SQLException {
        // The row is replaced on its key (source, profile_id, path), so every column must be
        // supplied.
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT OR REPLACE INTO offline_files
                (source, profile_id, path, dir, name, size, mtime, base_size, base_mtime,
                 companions, seen) VALUES (?,?,?,?,?,?,?,?,?,?,?)""")) {
            ps.setString(1, source.name());
            ps.setString(2, profileId);
            ps.setString(3, path);
            ps.setString(4, dir);
            ps.setString(5, name);
            ps.setLong(6, size);
            ps.setLong(7, mtime);
            // A negative baseSize stores both base columns as NULL, whatever baseMtime holds.
            if (baseSize < 0) {
                ps.setNull(8, Types.INTEGER);
                ps.setNull(9, Types.INTEGER);
            } else {
                ps.setLong(8, baseSize);
                ps.setLong(9, baseMtime);
            }
            ps.setString(10, companions == null ? "" : companions);
            ps.setLong(11, seen);
            ps.executeUpdate();
        }
    }

    private void deleteEntry(FileItem.Source source, String profileId, String path) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM offline_files WHERE source = ? AND profile_id = ? AND path = ?")) {
            ps.setString(1, source.name());
            ps.setString(2, profileId);
            ps.setString(3, path);
            ps.executeUpdate();
        }
    }

    // ── Lookups ──────────────────────────────────────────────────────────────

    /** The index row for a remote file, or null when not indexed. */
    public synchronized Entry entry(FileItem file) {
        if (file == null || file.isLocal()) return null;
        String path = RemoteBackends.pathOf(file);
        return path == null ? null : entry(file.getSource(), pid(file.getProfileId()), normalise(path));
    }

    public synchronized Entry entry(FileItem.Source source, String profileId, String path) {
        if (conn == null || source == null || path == null) return null;
        try {
            return lookup(source, profileId, path);
        } catch (SQLException e) {
            // A query error looks the same as an unindexed path.
            return null;
        }
    }

    /** The index row, or null when not indexed; query errors reach the caller. */
    private Entry lookup(FileItem.Source source, String profileId, String path) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT dir, name, size, mtime, base_size, base_mtime, companions, seen
                  FROM offline_files WHERE source = ? AND profile_id = ? AND path = ?""")) {
            ps.setString(1, source.name());
            ps.setString(2, pid(profileId));
            // Paths are normalised here too, so callers may pass raw drive paths.
            ps.setString(3, normalise(path));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return read(source, pid(profileId), normalise(path), rs);
            }
        }
    }

    private static Entry read(FileItem.Source source, String profileId, String path,
                              ResultSet rs) throws SQLException {
        // These are the same sentinels upsert turns into NULL, so a round trip keeps "no
        // baseline".
        long baseSize = rs.getObject(5) == null ? -1 : rs.getLong(5);
        long baseMtime = rs.getObject(6) == null ? 0 : rs.getLong(6);
        Set<String> comp = new LinkedHashSet<>();
        String joined = rs.getString(7);
        if (joined != null && !joined.isEmpty()) {
            // "XMP,CSV" becomes [XMP, CSV], in stored order.
            comp.addAll(List.of(joined.split(",")));
        }
        return new Entry(source, profileId, path, rs.getString(1), rs.getString(2),
                rs.getLong(3), rs.getLong(4), baseSize, baseMtime, comp, rs.getLong(8));
    }

    /** The companion kinds recorded for this file at its last listing. */
    public synchronized Set<String> companionsOf(FileItem file) {
        Entry e = entry(file);
        return e == null ? Set.of() : e.companions();
    }

    // ── Listing overlay ──────────────────────────────────────────────────────

    /**
     * The index-derived listing for one directory of a pinned source: indexed
     * files whose cached copies exist, plus, when {@code folderShells} is set,
     * the subfolders recorded under {@code dir}.
     */
    public synchronized List<FileItem> list(File root, FileItem.Source source, String profileId,
                                            String dir, boolean folderShells) {
        List<FileItem> result = new ArrayList<>();
        if (conn == null || source == null) return result;
        String pid = pid(profileId);
        String d = normalise(dir);
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT dir, name, size, mtime, base_size, base_mtime, companions, seen, path
                  FROM offline_files WHERE source = ? AND profile_id = ? AND dir = ?
                  ORDER BY name""")) {
            ps.setString(1, source.name());
            ps.setString(2, pid);
            ps.setString(3, d);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // read takes columns 1–8 by position, so the path is selected as column 9 to
                    // keep those positions.
                    Entry e = read(source, pid, rs.getString(9), rs);
                    File original = cachedOriginal(root, source, pid, e.path());
                    // Rows without a non-empty cached copy are not shown.
                    if (!original.isFile() || original.length() == 0) continue;
                    result.add(e.item());
                }
            }
            if (folderShells) {
                // "/" stays "/" and "/a" becomes "/a/", so "/ab" never counts as a child of "/a".
                String prefix = d.equals("/") ? "/" : d + "/";
                Set<String> subdirs = new TreeSet<>(NaturalOrder.CASE_INSENSITIVE);
                try (PreparedStatement ps2 = conn.prepareStatement("""
                        SELECT DISTINCT dir FROM offline_files
                         WHERE source = ? AND profile_id = ? AND substr(dir, 1, ?) = ? AND length(dir) > ?""")) {
                    ps2.setString(1, source.name());
                    ps2.setString(2, pid);
                    ps2.setInt(3, prefix.length());
                    ps2.setString(4, prefix);
                    ps2.setInt(5, prefix.length());
                    try (ResultSet rs = ps2.executeQuery()) {
                        while (rs.next()) {
                            String rest = rs.getString(1).substring(prefix.length());
                            int slash = rest.indexOf('/');
                            // Only the first segment is kept. Under "/a", a row in "/a/b/c" yields
                            // the shell "b".
                            subdirs.add(slash < 0 ? rest : rest.substring(0, slash));
                        }
                    }
                }
                for (String sub : subdirs) {
                    // Folder shells come after the files and are built only from indexed rows. A
                    // subfolder with no indexed file below it does not appear.
                    result.add(FileItem.ofRemote(source, sub, prefix + sub, true, pid));
                }
            }
        } catch (SQLException e) {
            log.warn("[offline] listing " + d + " failed: " + e.getMessage());
        }
        return result;
    }

    // ── Change queue ─────────────────────────────────────────────────────────

    /** True when the file has a baseline and a non-empty cached original. */
    public synchronized boolean hasOfflineCopy(File root, FileItem file) {
        Entry e = entry(file);
        if (e == null || !e.hasBaseline()) return false;
        File original = cachedOriginal(root, e.source(), e.profileId(), e.path());
        return original.isFile() && original.length() > 0;
    }

    /** Queues deferred work for a remote file, idempotently. */
    public synchronized void enqueue(FileItem file, Kind kind) {
        if (conn == null || file == null || kind == null) return;
        String path = RemoteBackends.pathOf(file);
        if (path == null) return;
        enqueue(file.getSource(), file.getProfileId(), normalise(path), kind);
    }

    public synchronized void enqueue(FileItem.Source source, String profileId, String path,
                                     Kind kind) {
        if (conn == null || source == null || path == null || kind == null) return;
        path = normalise(path);
        String pid = pid(profileId);
        try {
            // An identical pending request is left alone, keeping its id, created time and attempt
            // count.
            if (has(source, pid, path, kind, State.PENDING)) return;

            // One row per path and kind: a conflict row of the same kind is
            // replaced by the new pending request.
            try (PreparedStatement del = conn.prepareStatement("""
                    DELETE FROM offline_outbox
                     WHERE source = ? AND profile_id = ? AND path = ? AND kind = ?""")) {
                del.setString(1, source.name());
                del.setString(2, pid);
                del.setString(3, path);
                del.setString(4, kind.name());
                del.executeUpdate();
            }

            // The new row takes the default state PENDING with 0 attempts, and gets a fresh id, so
            // it sorts after older work.
            try (PreparedStatement ps = conn.prepareStatement("""
                    INSERT INTO offline_outbox (source, profile_id, path, kind, created)
                    VALUES (?,?,?,?,?)""")) {
                ps.setString(1, source.name());
                ps.setString(2, pid);
                ps.setString(3, path);
                ps.setString(4, kind.name());
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            log.warn("[offline] could not queue " + kind + " for " + path + ": " + e.getMessage());
        }
    }

    private boolean has(FileItem.Source source, String profileId, String path, Kind kind,
                        State state) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT 1 FROM offline_outbox
                 WHERE source = ? AND profile_id = ? AND path = ? AND kind = ? AND state = ?""")) {
            ps.setString(1, source.name());
            ps.setString(2, profileId);
            ps.setString(3, path);
            ps.setString(4, kind.name());
            ps.setString(5, state.name());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** True when the outbox holds any row for the path, of any kind or state. */
    private boolean hasAnyRow(FileItem.Source source, String profileId, String path) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM offline_outbox WHERE source = ? AND profile_id = ? AND path = ?")) {
            ps.setString(1, source.name());
            ps.setString(2, profileId);
            ps.setString(3, path);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Pending changes for one source, oldest first. */
    public synchronized List<Change> pending(FileItem.Source source, String profileId) {
        // AUTOINCREMENT ids only grow, so id order is creation order.
        return rows(source, profileId, State.PENDING);
    }

    /** Conflicts waiting for their decision. */
    public synchronized List<Change> conflicts(FileItem.Source source, String profileId) {
        // Changed conflicts come first, then deleted ones, each in id order.
        List<Change> all = rows(source, profileId, State.CONFLICT_CHANGED);
        all.addAll(rows(source, profileId, State.CONFLICT_DELETED));
        return all;
    }

    private List<Change> rows(FileItem.Source source, String profileId, State state) {
        List<Change> out = new ArrayList<>();
        if (conn == null || source == null) return out;
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT id, path, kind, created, attempts, last_error, state, saved_as
                  FROM offline_outbox
                 WHERE source = ? AND profile_id = ? AND state = ? ORDER BY id""")) {
            ps.setString(1, source.name());
            ps.setString(2, pid(profileId));
            ps.setString(3, state.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Kind kind = null;
                    // Rows whose kind is not a known Kind are left out of the result.
                    try { kind = Kind.valueOf(rs.getString(3)); }
                    // Rows with an unknown kind are skipped.
                    catch (IllegalArgumentException ignored) { continue; }
                    out.add(new Change(rs.getLong(1), source, pid(profileId), rs.getString(2),
                            kind, rs.getLong(4), rs.getInt(5), rs.getString(6),
                            state, rs.getString(8)));
                }
            }
        } catch (SQLException e) {
            log.warn("[offline] outbox read failed: " + e.getMessage());
        }
        return out;
    }

    /** Pending changes under one pin's subtree. */
    public synchronized int pendingCount(FileItem.Source source, String profileId, String root,
                                         boolean recursive) {
        // An empty list of other pins means nothing is excluded.
        return count(source, profileId, root, recursive, State.PENDING, List.of());
    }

    /** Conflicts under one pin's subtree. */
    public synchronized int conflictCount(FileItem.Source source, String profileId, String root,
                                          boolean recursive) {
        return count(source, profileId, root, recursive, State.CONFLICT_CHANGED, List.of())
                + count(source, profileId, root, recursive, State.CONFLICT_DELETED, List.of());
    }

    /**
     * What is still owed under a pin, counted over the part of its subtree
     * that no other pin covers: pending changes, and conflicts whose drive
     * file was deleted.
     */
    public record Unsent(int pending, int deletedEdits) {
        public int total() {
            return pending + deletedEdits;
        }
    }

    /**
     * Paths also covered by another pin are left out, so overlapping pins do not count the same
     * row twice. Changed conflicts are not counted here.
     */
    public synchronized Unsent unsentUnder(OfflinePins.Pin pin, Collection<OfflinePins.Pin> allPins) {
        List<OfflinePins.Pin> others = othersOf(pin, allPins);
        return new Unsent(
                count(pin.source(), pin.profileId(), pin.root(), pin.recursive(),
                        State.PENDING, others),
                count(pin.source(), pin.profileId(), pin.root(), pin.recursive(),
                        State.CONFLICT_DELETED, others));
    }

    /** True when nothing is owed to one source. */
    public synchronized boolean allSynced(FileItem.Source source, String profileId) {
        return pending(source, profileId).isEmpty() && conflicts(source, profileId).isEmpty();
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    /** Deletes every outbox row of one conflict state for a source and
     *  profile. */
    public synchronized void clearConflicts(FileItem.Source source, String profileId, State state) {
        // PENDING is refused, so this never empties the queue itself.
        if (conn == null || source == null || state == State.PENDING) return;
        try (PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM offline_outbox WHERE source = ? AND profile_id = ? AND state = ?")) {
            ps.setString(1, source.name());
            ps.setString(2, pid(profileId));
            ps.setString(3, state.name());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("[offline] conflicts not cleared: " + e.getMessage());
        }
    }

    /** Drops every index entry and outbox row under one pin. Rows also
     *  covered by another pin of the same source and profile are kept. */
    public synchronized void forgetUnder(OfflinePins.Pin pin, Collection<OfflinePins.Pin> allPins) {
        if (conn == null || pin == null) return;
        FileItem.Source source = pin.source();
        String root = pin.root();
        boolean recursive = pin.recursive();
        List<OfflinePins.Pin> others = othersOf(pin, allPins);
        // Both tables use the same coverage rule, so index rows and outbox rows under the pin go
        // together.
        for (String table : new String[]{"offline_files", "offline_outbox"}) {
            List<String> paths = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                         "SELECT path FROM " + table + " WHERE source = ? AND profile_id = ?")) {
                ps.setString(1, source.name());
                ps.setString(2, pid(pin.profileId()));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String p = rs.getString(1);
                        if (OfflinePins.covers(root, recursive, p) && !coveredByAny(others, p)) {
                            paths.add(p);
                        }
                    }
                }
                // Deletes run only after the path scan's result set is closed.
                for (String p : paths) {
                    try (PreparedStatement del = conn.prepareStatement("DELETE FROM " + table
                            + " WHERE source = ? AND profile_id = ? AND path = ?")) {
                        del.setString(1, source.name());
                        del.setString(2, pid(pin.profileId()));
                        del.setString(3, p);
                        del.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                log.warn("[offline] " + table + " under " + root
                        + " not cleared: " + e.getMessage());
            }
        }
    }

    /** The other pins of the same source and profile. */
    private static List<OfflinePins.Pin> othersOf(OfflinePins.Pin pin, Collection<OfflinePins.Pin> allPins) {
        List<OfflinePins.Pin> others = new ArrayList<>();
        if (allPins == null) return others;
        for (OfflinePins.Pin other : allPins) {
            // The pin itself is skipped, so its own coverage does not exclude its own paths.
            if (other.equals(pin)) continue;
            if (other.source() != pin.source()) continue;
            if (!other.profileId().equals(pin.profileId())) continue;
            others.add(other);
        }
        return others;
    }

    private static boolean coveredByAny(Collection<OfflinePins.Pin> pins, String path) {
        for (OfflinePins.Pin p : pins) {
            if (OfflinePins.covers(p.root(), p.recursive(), path)) return true;
        }
        return false;
    }

    /** Rows of one state under a subtree that none of {@code otherPins}
     *  also covers — one scan, paths checked in memory. */
    private int count(FileItem.Source source, String profileId, String root, boolean recursive,
                      State state, Collection<OfflinePins.Pin> otherPins) {
        if (conn == null || source == null) return 0;
        int n = 0;
        try (PreparedStatement ps = conn.prepareStatement("""
                SELECT path FROM offline_outbox
                 WHERE source = ? AND profile_id = ? AND state = ?""")) {
            ps.setString(1, source.name());
            ps.setString(2, pid(profileId));
            ps.setString(3, state.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String p = rs.getString(1);
                    if (OfflinePins.covers(root, recursive, p) && !coveredByAny(otherPins, p)) n++;
                }
            }
        } catch (SQLException e) {
            // A query error counts as nothing owed.
            return 0;
        }
        return n;
    }

    /** Removes a finished (or undone) outbox entry. */
    public synchronized void remove(Change change) {
        if (conn == null || change == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM offline_outbox WHERE id = ?")) {
            ps.setLong(1, change.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("[offline] outbox row " + change.id() + " not removed: " + e.getMessage());
        }
    }

    /** Leaves an entry queued after a failed write-through attempt. */
    public synchronized void failed(Change change, String error) {
        if (conn == null || change == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE offline_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?")) {
            ps.setString(1, error == null ? "" : error);
            ps.setLong(2, change.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("[offline] outbox row " + change.id() + " not updated: " + e.getMessage());
        }
    }

    /** Sets an entry aside as a conflict, recording where the local copy was
     *  saved. */
    public synchronized void markConflict(Change change, State state, String savedAs) {
        // Moving back to PENDING is refused here; enqueue is what replaces a conflict with new
        // work.
        if (conn == null || change == null || state == State.PENDING) return;
        try (PreparedStatement ps = conn.prepareStatement("""
                UPDATE offline_outbox SET state = ?, saved_as = ?, attempts = attempts + 1
                 WHERE id = ?""")) {
            ps.setString(1, state.name());
            ps.setString(2, savedAs);
            ps.setLong(3, change.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("[offline] outbox row " + change.id() + " not marked: " + e.getMessage());
        }
    }

    /** File operations on a writable remote item are blocked while its
     *  adapter is missing or not connected. */
    public static boolean blocksFileOps(FileItem item, RemoteAdapter adapter) {
        // Local items, parent navigation and headers are never blocked, and neither are items of
        // sources that are not writable.
        if (item == null || item.isLocal() || item.isParentNav() || item.isHeader()) return false;
        if (!RemoteBackends.isWritable(item.getSource())) return false;
        return adapter == null || !adapter.isConnected();
    }
}
