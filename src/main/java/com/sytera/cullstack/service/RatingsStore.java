package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from get() or from the package-private constructor that takes a ready
 * Connection. Many methods are synchronized on the instance, while the cache, memos and scan-tag
 * sets are concurrent collections so that unsynchronized readers can use them.
 */
public final class RatingsStore {
    
    private static final Logger log = LoggerFactory.getLogger(RatingsStore.class);
    
    /**
     * Null only in the fallback store. Methods check it before running any SQL and return their
     * empty or default value when it is null. The rating cache still accepts writes in that state,
     * so ratings set then live only in memory.
     */
    private final Connection conn;   

    /**
     * Stored by name() in file_metadata.flag and read back with Flag.valueOf. Renaming a constant
     * therefore makes existing rows with the old name fail to load.
     */
    public enum Flag { NONE, REJECT, PICK }

    /**
     * Stored by name() in file_metadata.color_label. Renaming a constant makes existing rows with
     * the old name read back as NONE rather than fail.
     */
    public enum ColorLabel {
        NONE, RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, PINK;

        /**
         * Fixed numbers, independent of declaration order, so reordering the constants does not
         * change them.
         */
        public int urgencyValue() {
            // The switch has no default, so adding a constant without giving it a value here is a
            // compile error rather than a silent zero.
            return switch (this) {
                case NONE   -> 0;
                case RED    -> 1;
                case ORANGE -> 2;
                case YELLOW -> 3;
                case GREEN  -> 4;
                case BLUE   -> 5;
                case PURPLE -> 6;
                case PINK   -> 7;
            };
        }

        /**
         * Uses the same exhaustive switch as urgencyValue, so every label, NONE included, has a
         * swatch string.
         */
        public String swatchHex() {
            return switch (this) {
                case NONE   -> "#888";
                case RED    -> "#e53935";
                case ORANGE -> "#fb8c00";
                case YELLOW -> "#fdd835";
                case GREEN  -> "#43a047";
                case BLUE   -> "#1e88e5";
                case PURPLE -> "#8e24aa";
                case PINK   -> "#ec407a";
            };
        }
    }

    /**
     * Returned as EMPTY for any key without a row. The setters keep stars within 0..5.
     */
    public record Rating(int stars, Flag flag, ColorLabel color) {
        /**
         * A single shared instance. Because the setters compare against the current rating,
         * setting 0 stars, flag NONE or color NONE on a key without a row finds no change and
         * writes nothing.
         */
        public static final Rating EMPTY = new Rating(0, Flag.NONE, ColorLabel.NONE);

        /**
         * The color defaults to NONE for callers that track only stars and flag.
         */
        public Rating(int stars, Flag flag) {
            this(stars, flag, ColorLabel.NONE);
        }
    }

    /**
     * Maps each file key to its rating. loadAll fills it at construction, and getByKey reads only
     * from here, never from the database. carry, forgetKey, forgetDrive, cleanupOrphans,
     * clearMarks and mergeSnapshot edit it directly so that it keeps matching the rows they
     * change.
     */
    private final Map<String, Rating> cache = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners can be added or removed while a notification is running; a
     * listener that throws does not stop the others.
     */
    private final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null while loading the memo has failed; readers then fall back to per-key queries.
     */
    private volatile Map<String, List<Tag>> tagsMemo;
    /**
     * Holds the keys whose file_metadata.nda is nonzero. It is always assigned and cleared
     * together with tagsMemo, so the two are either both present or both null.
     */
    private volatile Set<String> ndaMemo;

    /**
     * Serializes full reloads and per-key refreshes of both memos. It is separate from the
     * instance monitor because refreshMemo is also reached from methods that are not synchronized,
     * such as addTagByKey and setNdaByKey.
     */
    private final Object memoLock = new Object();

    /**
     * Guarded by the class monitor through the synchronized get().
     */
    private static RatingsStore instance;
    /**
     * Built once. If construction fails, a store without a connection is kept and never retried;
     * every method then returns its empty or default result.
     */
    public static synchronized RatingsStore get() {
        if (instance == null) {
            try { instance = new RatingsStore(); }
            catch (Exception e) {
                log.error("RatingsStore init failed: " + e.getMessage());
                // The cast selects the private Object constructor. A bare null would resolve to
                // the more specific Connection constructor, which calls createStatement on it and
                // throws.
                instance = new RatingsStore((Object) null);
            }
        }
        return instance;
    }

    /**
     * A SQLException from Database.metadata() or from the schema setup propagates to get(), which
     * then installs the fallback store.
     */
    private RatingsStore() throws SQLException { this(Database.metadata()); }

    /**
     * Runs in a fixed order: schema creation and column upgrades, then the rating cache and memos,
     * then the scan-tag sets and pick reasons. Each later stage has its own try block, so a
     * failure there leaves the earlier stages loaded.
     */
    RatingsStore(Connection conn) throws SQLException {
        this.conn = conn;
        try (Statement st = conn.createStatement()) {
            // These drops run on every construction, so no data may be kept under these table
            // names.
            st.execute("DROP TABLE IF EXISTS ratings");
            st.execute("DROP TABLE IF EXISTS comments");
            st.execute("""
                CREATE TABLE IF NOT EXISTS file_metadata (
                    path    TEXT PRIMARY KEY,
                    stars   INTEGER NOT NULL DEFAULT 0,
                    flag    TEXT    NOT NULL DEFAULT 'NONE',
                    comment TEXT,
                    updated INTEGER NOT NULL
                )
                """);
            st.execute("DROP TABLE IF EXISTS hashes");
            st.execute("DROP TABLE IF EXISTS phashes");

            st.execute("""
                CREATE TABLE IF NOT EXISTS tags (
                    id        INTEGER PRIMARY KEY AUTOINCREMENT,
                    name      TEXT UNIQUE NOT NULL COLLATE NOCASE,
                    color     TEXT NOT NULL DEFAULT '#4a9eff',
                    parent_id INTEGER REFERENCES tags(id) ON DELETE SET NULL
                )
                """);
            try (ResultSet cols = st.executeQuery("PRAGMA table_info(tags)")) {
                boolean hasParent = false, hasSort = false;
                while (cols.next()) {
                    String c = cols.getString("name");
                    if ("parent_id".equalsIgnoreCase(c)) hasParent = true;
                    if ("sort_order".equalsIgnoreCase(c)) hasSort = true;
                }
                // The CREATE above already declares parent_id, so this ALTER runs only on a tags
                // table that was created without it.
                if (!hasParent) st.execute("ALTER TABLE tags ADD COLUMN parent_id INTEGER REFERENCES tags(id) ON DELETE SET NULL");
                if (!hasSort) st.execute("ALTER TABLE tags ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0");
            }
            // Uses the same probe-and-add approach as for tags. An added updated column starts at
            // 0 on every old row, which shouldReadSidecar treats as older than any positive
            // sidecar mtime.
            try (ResultSet cols = st.executeQuery("PRAGMA table_info(file_metadata)")) {
                boolean hasColor = false, hasUpdated = false, hasNda = false;
                while (cols.next()) {
                    String c = cols.getString("name");
                    if ("color_label".equalsIgnoreCase(c)) hasColor = true;
                    else if ("updated".equalsIgnoreCase(c)) hasUpdated = true;
                    else if ("nda".equalsIgnoreCase(c)) hasNda = true;
                }
                // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so
                // each of these three columns carries one.
                if (!hasColor)   st.execute("ALTER TABLE file_metadata ADD COLUMN color_label TEXT NOT NULL DEFAULT 'NONE'");
                if (!hasUpdated) st.execute("ALTER TABLE file_metadata ADD COLUMN updated INTEGER NOT NULL DEFAULT 0");
                if (!hasNda)     st.execute("ALTER TABLE file_metadata ADD COLUMN nda INTEGER NOT NULL DEFAULT 0");
            }

            // The composite primary key makes each path and tag pair unique. This is what lets
            // every insert into file_tags use INSERT OR IGNORE and report 0 rows for a pair that
            // already exists.
            st.execute("""
                CREATE TABLE IF NOT EXISTS file_tags (
                    path   TEXT NOT NULL,
                    tag_id INTEGER NOT NULL,
                    PRIMARY KEY(path, tag_id),
                    FOREIGN KEY(tag_id) REFERENCES tags(id) ON DELETE CASCADE
                )
                """);
            // Serves lookups, counts and deletes by tag_id. Lookups by path are already covered by
            // the primary key, which starts with path.
            st.execute("CREATE INDEX IF NOT EXISTS idx_file_tags_tag ON file_tags(tag_id)");
            st.execute("DROP TABLE IF EXISTS embedded_scan");
            // Holds one stamp per path. embeddedScanned compares it for exact equality, and
            // markEmbeddedScanned overwrites it.
            st.execute("""
                CREATE TABLE IF NOT EXISTS embedded_import (
                    path  TEXT PRIMARY KEY,
                    stamp INTEGER NOT NULL
                )
                """);

            // edges is opaque text built by Fingerprints, and size and mtime come from the same
            // Fingerprint record.
            st.execute("""
                CREATE TABLE IF NOT EXISTS file_fingerprint (
                    path   TEXT PRIMARY KEY,
                    size   INTEGER NOT NULL,
                    mtime  INTEGER NOT NULL,
                    edges  TEXT    NOT NULL
                )
                """);
            // Lets fingerprintsWithSize find candidates of equal byte size without a full scan.
            st.execute("CREATE INDEX IF NOT EXISTS idx_file_fingerprint_size ON file_fingerprint(size)");

            // Records the sidecar mtime last read for each file key, so shouldReadSidecar can tell
            // a new or changed sidecar from one already merged.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sidecar_seen (
                    path   TEXT PRIMARY KEY,
                    mtime  INTEGER NOT NULL
                )
                """);

            // seen holds the time of the last putVolume call in epoch milliseconds. forgetDrive
            // deletes rows by root rather than by id.
            st.execute("""
                CREATE TABLE IF NOT EXISTS volumes (
                    id    TEXT PRIMARY KEY,
                    root  TEXT NOT NULL,
                    seen  INTEGER NOT NULL
                )
                """);

            // Holds one sort choice per folder key. sort_asc is stored as 0 or 1.
            st.execute("""
                CREATE TABLE IF NOT EXISTS folder_sort (
                    folder_key TEXT PRIMARY KEY,
                    sort_field TEXT NOT NULL,
                    sort_asc   INTEGER NOT NULL,
                    updated    INTEGER NOT NULL
                )
                """);

            // Stores one position per file within a folder. replaceManualOrder deletes and
            // rewrites all of a folder's rows at once, so positions are never edited one by one.
            st.execute("""
                CREATE TABLE IF NOT EXISTS folder_manual_order (
                    folder_key TEXT NOT NULL,
                    file_key   TEXT NOT NULL,
                    position   INTEGER NOT NULL,
                    PRIMARY KEY (folder_key, file_key)
                )
                """);
            // Orders getManualOrder reads by position within a folder.
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_folder_manual_order_pos
                ON folder_manual_order(folder_key, position)
                """);

            // The name column is unique ignoring case, and saveFilter relies on that through ON
            // CONFLICT(name) to update a filter instead of adding a second one.
            st.execute("""
                CREATE TABLE IF NOT EXISTS saved_filters (
                    id         INTEGER PRIMARY KEY AUTOINCREMENT,
                    name       TEXT UNIQUE NOT NULL COLLATE NOCASE,
                    min_stars  INTEGER NOT NULL DEFAULT 0,
                    flag       TEXT,
                    tag_id     INTEGER,
                    text_query TEXT,
                    FOREIGN KEY(tag_id) REFERENCES tags(id) ON DELETE SET NULL
                )
                """);
            // Adds sort_order and color to a saved_filters table that lacks them, using defaults
            // that match what allSavedFilters and savedFilterSortOrders expect.
            try (ResultSet cols = st.executeQuery("PRAGMA table_info(saved_filters)")) {
                boolean hasSort = false, hasColor = false;
                while (cols.next()) {
                    String c = cols.getString("name");
                    if ("sort_order".equalsIgnoreCase(c)) hasSort = true;
                    if ("color".equalsIgnoreCase(c)) hasColor = true;
                }
                if (!hasSort) st.execute("ALTER TABLE saved_filters ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0");
                if (!hasColor) st.execute("ALTER TABLE saved_filters ADD COLUMN color TEXT NOT NULL DEFAULT '#4a9eff'");
            }

            // stacks, one row per member
            st.execute("""
                CREATE TABLE IF NOT EXISTS file_stacks (
                    file_key  TEXT PRIMARY KEY,
                    stack_id  TEXT NOT NULL,
                    pos       INTEGER NOT NULL DEFAULT 0,
                    is_pick   INTEGER NOT NULL DEFAULT 0
                )
                """);
            // file_key is the primary key of file_stacks, so a file belongs to at most one stack.
            // This index serves the many lookups of members by stack_id.
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_file_stacks_stack_id
                ON file_stacks(stack_id)
                """);
            // A stack without a row here counts as collapsed everywhere in this class, matching
            // the column default of 1.
            st.execute("""
                CREATE TABLE IF NOT EXISTS stack_state (
                    stack_id  TEXT PRIMARY KEY,
                    collapsed INTEGER NOT NULL DEFAULT 1
                )
                """);
            // Per-stack pick reason, mirrored in pickReasons.
            st.execute("""
                CREATE TABLE IF NOT EXISTS stack_pick_reason (
                    stack_id TEXT PRIMARY KEY,
                    reason   TEXT NOT NULL
                )
                """);
            // Maps a kind to its tag id. The same table also holds "once:" markers for isDone and
            // markDone, so kind values share one namespace.
            st.execute("""
                CREATE TABLE IF NOT EXISTS scan_tags (
                    kind   TEXT PRIMARY KEY,
                    tag_id INTEGER NOT NULL
                )
                """);
            // taken holds LocalDateTime.toString text, written by setCaptureDate and parsed by
            // getCaptureDate.
            st.execute("""
                CREATE TABLE IF NOT EXISTS capture_dates (
                    path  TEXT PRIMARY KEY,
                    taken TEXT NOT NULL
                )
                """);
        }
        // The rating cache and the tag/NDA memos are filled before the scan tag sets, so reads
        // work even if the scan_tags queries below fail.
        loadAll();
        // Field initializers run before the constructor body even when they are declared further
        // down, so scanTagIds, scanKinds and pickReasons already exist here.
        reloadTagsAndNda();
        // Joining with tags drops scan_tags rows whose tag has been deleted and the "once:"
        // markers whose tag_id is -1. Neither becomes a scan tag id.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT s.tag_id FROM scan_tags s JOIN tags t ON t.id = s.tag_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) scanTagIds.add(rs.getInt(1));
        } catch (Exception ignored) {}
        // Uses the same join as above, here building tag id to kind for scanKindOf. Both reads
        // fail silently, leaving the sets empty and every tag treated as a user tag.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT s.tag_id, s.kind FROM scan_tags s JOIN tags t ON t.id = s.tag_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) scanKinds.put(rs.getInt(1), rs.getString(2));
        } catch (Exception ignored) {}
        // drop pick reasons of stacks that no longer exist
        try (Statement st = conn.createStatement()) {
            // A cleanup failure is ignored. The load below then also picks up reasons for stacks
            // that are gone.
            st.executeUpdate("DELETE FROM stack_pick_reason WHERE stack_id NOT IN (SELECT DISTINCT stack_id FROM file_stacks)");
        } catch (Exception ignored) {}
        // Fills pickReasons from the table, so getStackPickReason and hasStackPickReasons never
        // need SQL.
        try (PreparedStatement ps = conn.prepareStatement("SELECT stack_id, reason FROM stack_pick_reason");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) pickReasons.put(rs.getString(1), rs.getString(2));
        } catch (Exception ignored) {}
    }

    /**
     * Stored as LocalDateTime text with nanoseconds removed; an unparsable value reads as null.
     */
    public synchronized LocalDateTime getCaptureDate(String path) {
        // A missing row, a SQL error and an unparsable value all give null, so callers cannot tell
        // them apart.
        if (conn == null || path == null || path.isEmpty()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT taken FROM capture_dates WHERE path = ?")) {
            ps.setString(1, path);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? LocalDateTime.parse(rs.getString(1)) : null;
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Holds Database.metadataLock as well as this monitor. Listeners are told after the lock is
     * released, even when the write failed.
     */
    public synchronized void setCaptureDate(String path, LocalDateTime taken) {
        // The early return happens before lock(), so the finally never unlocks a lock that was not
        // taken.
        if (conn == null || path == null || path.isEmpty()) return;
        try {
            Database.metadataLock.lock();
            // A null date removes the stored date. Otherwise the upsert keeps exactly one row per
            // path.
            if (taken == null) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM capture_dates WHERE path = ?")) {
                    ps.setString(1, path);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO capture_dates(path, taken) VALUES(?, ?) "
                        + "ON CONFLICT(path) DO UPDATE SET taken = excluded.taken")) {
                    ps.setString(1, path);
                    // toString drops zero seconds, for example giving only hours and minutes;
                    // parse accepts both forms.
                    ps.setString(2, taken.withNano(0).toString());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            log.warn("setCaptureDate failed for " + path + ": " + e.getMessage());
        } finally {
            Database.metadataLock.unlock();
        }
        // Listeners get the raw path passed in, after both locks are released.
        notifyListeners(path);
    }

    /**
     * parentId is null for a top-level tag. id comes from the AUTOINCREMENT column.
     */
    public record Tag(int id, String name, String color, Integer parentId) {}
    /**
     * Reads the database on every call, sorted by name ignoring case. On failure it returns what
     * was read before the error, possibly nothing.
     */
    public List<Tag> allTags() {
        var out = new ArrayList<Tag>();
        if (conn == null) return out;
        try (Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery(
                    "SELECT id, name, color, parent_id FROM tags ORDER BY name COLLATE NOCASE")) {
                while (rs.next()) {
                    // getInt returns 0 for a SQL NULL, so wasNull right after it decides between a
                    // null parent and a real id.
                    int parent = rs.getInt(4);
                    out.add(new Tag(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.wasNull() ? null : parent));
                }
            }
        } catch (Exception e) { log.warn("allTags failed: " + e.getMessage()); }
        return out;
    }

    /**
     * Creates a top-level tag.
     */
    public Tag createTag(String name, String color) {
        return createTag(name, color, null);
    }

    public Tag createTag(String name, String color, Integer parentId) {
        // Names are stored trimmed. A name equal to an existing one, ignoring case, violates the
        // UNIQUE NOCASE column, and the result is null.
        if (conn == null || name == null || name.isBlank()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO tags(name, color, parent_id) VALUES(?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name.trim());
            // The default color matches the column default in the tags table, so a null color
            // gives the same value on both paths.
            ps.setString(2, color != null ? color : "#4a9eff");
            if (parentId == null) ps.setNull(3, java.sql.Types.INTEGER);
            else ps.setInt(3, parentId);
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                // The returned Tag is built from the arguments and the generated id, not re-read.
                // The memo is not reloaded, because a new tag has no file_tags rows that could be
                // stale.
                if (k.next()) return new Tag(k.getInt(1), name.trim(), color != null ? color : "#4a9eff", parentId);
            }
        } catch (Exception e) { log.warn("createTag failed: " + e.getMessage()); }
        return null;
    }

    /**
     * Maps tag id to sort_order. Tags never passed to setTagOrder report 0, the column default.
     */
    public Map<Integer,Integer> tagSortOrders() {
        var m = new HashMap<Integer,Integer>();
        if (conn == null) return m;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, sort_order FROM tags")) {
            while (rs.next()) m.put(rs.getInt(1), rs.getInt(2));
        } catch (Exception e) { log.warn("tagSortOrders failed: " + e.getMessage()); }
        return m;
    }

    /**
     * Each id's list index becomes its sort_order; ids not in the list keep their old value.
     */
    public void setTagOrder(List<Integer> idsInOrder) {
        if (conn == null || idsInOrder == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE tags SET sort_order=? WHERE id=?")) {
            for (int i = 0; i < idsInOrder.size(); i++) {
                ps.setInt(1, i); ps.setInt(2, idsInOrder.get(i));
                ps.addBatch();
            }
            // All updates go to the database as one JDBC batch.
            ps.executeBatch();
        } catch (Exception e) { log.warn("setTagOrder failed: " + e.getMessage()); }
    }

    /**
     * The change is silently skipped when createsCycle reports one, so callers get no signal that
     * nothing happened.
     */
    public void setTagParent(int id, Integer parentId) {
        if (conn == null) return;
        if (parentId != null && createsCycle(id, parentId)) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE tags SET parent_id=? WHERE id=?")) {
            if (parentId == null) ps.setNull(1, java.sql.Types.INTEGER);
            else ps.setInt(1, parentId);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (Exception e) { log.warn("setTagParent failed: " + e.getMessage()); }
        // Tag records inside the memo carry parent ids, so the whole memo is rebuilt rather than
        // refreshed per key.
        reloadTagsAndNda();
    }

    /**
     * Walks up from the proposed parent. Reaching id means the move would put the tag under its
     * own descendant. Example: setting tag 3's parent to 5 while 5's parent is 3 walks 5 then 3,
     * and reports a cycle. The walk gives up (no cycle) after 64 levels, on a missing row, a NULL
     * parent, a non-positive id or any SQL error.
     */
    private boolean createsCycle(int id, int newParent) {
        int cur = newParent;
        // The guard caps the walk at 64 queries even if the stored parents already form a loop
        // that does not pass through id.
        for (int guard = 0; guard < 64 && cur > 0; guard++) {
            if (cur == id) return true;
            try (PreparedStatement ps = conn.prepareStatement("SELECT parent_id FROM tags WHERE id=?")) {
                ps.setInt(1, cur);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    int p = rs.getInt(1);
                    if (rs.wasNull()) return false;
                    cur = p;
                }
            } catch (Exception e) { return false; }
        }
        return false;
    }

    /**
     * A name that clashes with another tag ignoring case fails the UNIQUE NOCASE column and is
     * only logged.
     */
    public void renameTag(int id, String newName) {
        if (conn == null || newName == null || newName.isBlank()) return;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE tags SET name=? WHERE id=?")) {
            ps.setString(1, newName.trim()); ps.setInt(2, id); ps.executeUpdate();
        } catch (Exception e) { log.warn("renameTag failed: " + e.getMessage()); }
        // Memo Tag records carry names, so a full reload follows even when the update failed.
        reloadTagsAndNda();
    }

    /**
     * Update failures are swallowed without logging. The memo is still reloaded.
     */
    public void setTagColor(int id, String color) {
        if (conn == null || color == null) return;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE tags SET color=? WHERE id=?")) {
            ps.setString(1, color); ps.setInt(2, id); ps.executeUpdate();
        } catch (Exception ignored) {}
        reloadTagsAndNda();
    }

    /**
     * Order matters: the keys and parent are read first, then children are re-parented, file links
     * and the tag row are deleted, the memo is rebuilt, scan bookkeeping is dropped, and finally
     * sidecars are purged.
     */
    public void deleteTag(int id) {
        if (conn == null) return;

        // Captured now because scanTagIds.remove below takes the id out before the sidecar
        // decision is made.
        boolean wasScanTag = scanTagIds.contains(id);

        // The tagged keys and the parent must be read before the deletes below, because the
        // file_tags rows and the tag row are gone afterwards.
        List<String> keys = keysWithTag(id);
        Integer parent = parentOf(id);
        // Children of the deleted tag move up to its parent, or to top level when it had none. The
        // file_tags rows are deleted explicitly, so the cleanup does not depend on SQLite
        // enforcing the ON DELETE CASCADE foreign key.
        try (PreparedStatement daughters = conn.prepareStatement("UPDATE tags SET parent_id=? WHERE parent_id=?");
             PreparedStatement rels = conn.prepareStatement("DELETE FROM file_tags WHERE tag_id=?");
             PreparedStatement del = conn.prepareStatement("DELETE FROM tags WHERE id=?")) {
            if (parent == null) daughters.setNull(1, java.sql.Types.INTEGER);
            else daughters.setInt(1, parent);
            daughters.setInt(2, id); daughters.executeUpdate();
            rels.setInt(1, id); rels.executeUpdate();
            del.setInt(1, id); del.executeUpdate();
        } catch (Exception e) { log.warn("deleteTag failed: " + e.getMessage()); reloadTagsAndNda(); return; }

        // Reached only when all three statements succeeded. On failure the catch rebuilds the memo
        // and returns, leaving scan bookkeeping untouched.
        reloadTagsAndNda();
        // Drops the kind mapping whether or not the tag was a scan tag. Removing an absent id does
        // nothing.
        scanKinds.remove(id);
        // The scan_tags row is deleted only when the id was a known scan tag, so a user tag never
        // costs the extra statement.
        if (scanTagIds.remove(id)) {
            try (PreparedStatement ds = conn.prepareStatement("DELETE FROM scan_tags WHERE tag_id=?")) {
                ds.setInt(1, id); ds.executeUpdate();
            } catch (Exception ignored) {}
        }

        // Sidecars are only purged for user tags; scan tags are excluded from what gets written
        // back.
        if (!keys.isEmpty() && !wasScanTag) purgeTagFromSidecars(keys);
    }

    /**
     * Gives null both for a top-level tag and for an id with no row, so deleteTag moves children
     * to top level in either case.
     */
    private Integer parentOf(int id) {
        if (conn == null) return null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT parent_id FROM tags WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { int p = rs.getInt(1); return rs.wasNull() ? null : p; }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The key list is captured by the thread before it starts. Changes to file_tags after
     * deleteTag returns do not affect which files are visited.
     */
    private void purgeTagFromSidecars(List<String> keys) {
        // Runs on a daemon thread so deleting a tag with many files does not wait on sidecar
        // writes. Only LOCAL keys are touched; keys that do not parse are skipped.
        Thread t = new Thread(() -> {
            long now = System.currentTimeMillis();
            for (String key : keys) {
                StableKey.Parsed p = StableKey.parse(key);
                // Keys from other sources have no file path to open, so they are passed over.
                if (p == null || p.source() != FileItem.Source.LOCAL) continue;
                try {
                    File f = new File(p.path());
                    File sc = XmpSidecarService.sidecarFor(f);

                    // writeFor runs only when both the image and its sidecar exist as files. By
                    // then the tag's file_tags rows are already deleted.
                    if (f.isFile() && sc != null && sc.isFile()) {
                        XmpSidecarService.writeFor(f);
                    } else {
                        // With no sidecar present, moving updated to now means a sidecar that
                        // later appears with an older mtime fails the shouldReadSidecar test on
                        // first sight, so the deleted tag is not re-created from it.
                        bumpUpdatedAt(key, now);
                    }
                } catch (Exception e) {
                    log.warn("sidecar purge failed for " + key + ": " + e.getMessage());
                }
            }
        }, "tag-sidecar-purge");
        // As a daemon thread it does not keep the JVM alive, so purges still pending at exit are
        // not completed.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Ids of tags that stand for scan kinds. The constructor fills it, scanTag adds to it and
     * deleteTag removes from it. withoutScanTags, countMarks, clearMarks and the sidecar merge
     * read it to split scan tags from user tags.
     */
    private final Set<Integer> scanTagIds = ConcurrentHashMap.newKeySet();

    /**
     * Maps a scan tag id to its kind string and is kept beside scanTagIds. It holds no "once:"
     * markers, because those never pass the join with tags.
     */
    private final Map<Integer,String> scanKinds = new ConcurrentHashMap<>();

    /**
     * Passed to listeners in place of a single key when many keys changed at once.
     */
    public static final String ALL_KEYS = "*";

    /**
     * Returns null for user tags and unknown ids.
     */
    public String scanKindOf(int tagId) { return scanKinds.get(tagId); }

    /**
     * The first scan tag of any kind creates an "_root" umbrella tag through a recursive call, and
     * every kind tag hangs under it. When the root itself is created, all existing scan tags are
     * moved under it. Re-entry is allowed because the monitor is reentrant.
     */
    public synchronized Tag scanTag(String kind, String label, String umbrella) {
        if (conn == null) return null;
        Tag existing = existingScanTag(kind);
        if (existing != null) return existing;
        // Example: the first scanTag("faces", "Faces", "Scan") finds no row for faces and calls
        // scanTag("_root", "Scan", "Scan"), which creates a top-level tag Scan. Faces is then
        // created with Scan as its parent.
        Tag parent = "_root".equals(kind) ? null : scanTag("_root", umbrella, umbrella);
        Integer parentId = parent == null ? null : parent.id();
        // The label becomes the tag name. The umbrella argument is used only as the root's name
        // and label.
        Tag t = createTag(label, "#8a8f98", parentId);
        // Tag names are unique regardless of case, so a name clash makes createTag return null;
        // the " (scan)" suffix is a second try.
        if (t == null) t = createTag(label + " (scan)", "#8a8f98", parentId);
        if (t == null) return null;
        if (parent == null) {
            // Moves every scan tag already known under the new root. Each setTagParent call
            // reloads the memo once. The new root is not yet in scanTagIds, so it is not made its
            // own child.
            for (Integer child : scanTagIds) setTagParent(child, t.id());
        }
        // The upsert points an existing kind at the new tag. This matters when the kind's earlier
        // tag was deleted and existingScanTag therefore returned null.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO scan_tags(kind, tag_id) VALUES(?, ?) "
                + "ON CONFLICT(kind) DO UPDATE SET tag_id = excluded.tag_id")) {
            ps.setString(1, kind); ps.setInt(2, t.id());
            ps.executeUpdate();
        } catch (Exception e) { log.warn("scanTag failed for " + kind + ": " + e.getMessage()); }
        // The new id is added to the sets even if the scan_tags insert failed, so within this run
        // the tag still counts as a scan tag.
        scanTagIds.add(t.id());
        scanKinds.put(t.id(), kind);
        return t;
    }

    /**
     * The join drops a kind whose tag row was deleted, so that kind reads as absent and scanTag
     * creates a fresh tag for it.
     */
    public synchronized Tag existingScanTag(String kind) {
        if (conn == null) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT t.id, t.name, t.color, t.parent_id FROM scan_tags s "
                + "JOIN tags t ON t.id = s.tag_id WHERE s.kind = ?")) {
            ps.setString(1, kind);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int parent = rs.getInt(4);
                    return new Tag(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.wasNull() ? null : parent);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    public synchronized boolean isDone(String kind) {
        // Without a connection, or after a query error, a job reports done, so a one-time job is
        // skipped rather than repeated.
        if (conn == null) return true;
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM scan_tags WHERE kind = ?")) {
            // "Done" markers share the scan_tags table under a "once:" prefix with tag_id -1. The
            // constructor's joins with tags never load them, and -1 never names a real tag.
            ps.setString(1, "once:" + kind);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (Exception e) { return true; }
    }

    public synchronized void markDone(String kind) {
        if (conn == null) return;
        // INSERT OR IGNORE makes repeated calls harmless. The -1 tag id keeps markers out of the
        // joined reads in the constructor and in existingScanTag.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO scan_tags(kind, tag_id) VALUES(?, -1)")) {
            ps.setString(1, "once:" + kind);
            ps.executeUpdate();
        } catch (Exception e) { log.warn("markDone failed: " + e.getMessage()); }
    }

    /**
     * Batched in one transaction, with auto-commit restored afterwards. The memo is refreshed even
     * when the insert fails, so it follows whatever the database holds.
     */
    public synchronized void addScanTag(Collection<String> keys, int tagId) {
        if (conn == null || keys.isEmpty()) return;
        Database.metadataLock.lock();
        try {
            // The inner catch rolls back and rethrows so the outer catch logs. The inner finally
            // restores the previous auto-commit mode on both paths.
            boolean old = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO file_tags(path, tag_id) VALUES(?, ?)")) {
                for (String key : keys) {
                    ps.setString(1, key); ps.setInt(2, tagId);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (Exception e) {
                conn.rollback(); throw e;
            } finally { conn.setAutoCommit(old); }
        } catch (Exception e) { log.warn("addScanTag failed: " + e.getMessage()); }
        finally { Database.metadataLock.unlock(); }
        // Listeners are not told here. Callers can use redrawMarks to send ALL_KEYS afterwards.
        refreshMemo(keys);
    }

    /**
     * Sends ALL_KEYS without touching the database.
     */
    public void redrawMarks() { notifyListeners(ALL_KEYS); }

    /**
     * Returns, for each given key that carries at least one of the given tags, the matching tag
     * ids. Keys with no match are absent from the map.
     */
    public synchronized Map<String, List<Integer>> scanTagsOf(
            Collection<String> keys, Collection<Integer> tagIds) {
        var out = new HashMap<String, List<Integer>>();
        // tagIdList would give an empty IN list for no ids, so an empty collection returns before
        // any SQL is built.
        if (conn == null || keys.isEmpty() || tagIds.isEmpty()) return out;
        // The ids are ints turned into digits, so they can go straight into the statement text.
        String ids = tagIdList(tagIds);
        var list = new ArrayList<>(keys);
        // Tag ids are inlined as integers; only the keys are bound, in chunks of 500.
        for (int from = 0; from < list.size(); from += 500) {
            var chunk = list.subList(from, Math.min(list.size(), from + 500));
            String sql = "SELECT path, tag_id FROM file_tags WHERE tag_id IN (" + ids
                    + ") AND path IN (" + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < chunk.size(); i++) ps.setString(i + 1, chunk.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        out.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                           .add(rs.getInt(2));
                }
            } catch (Exception e) { log.warn("scanTagsOf failed: " + e.getMessage()); }
        }
        return out;
    }

    /**
     * Listeners are called after leaving the monitor, so a listener calling back into the store
     * does not run while this lock is held.
     */
    public void removeScanTags(Collection<String> keys, Collection<Integer> tagIds) {
        synchronized (this) {
            if (conn == null || keys.isEmpty() || tagIds.isEmpty()) return;
            String ids = tagIdList(tagIds);
            var list = new ArrayList<>(keys);
            try {
                boolean old = conn.getAutoCommit();
                conn.setAutoCommit(false);
                try {
                    // All chunks run in one transaction. A failure in any chunk rolls back the
                    // chunks already deleted.
                    for (int from = 0; from < list.size(); from += 500) {
                        var chunk = list.subList(from, Math.min(list.size(), from + 500));
                        String sql = "DELETE FROM file_tags WHERE tag_id IN (" + ids
                                + ") AND path IN (" + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";
                        try (PreparedStatement ps = conn.prepareStatement(sql)) {
                            for (int i = 0; i < chunk.size(); i++) ps.setString(i + 1, chunk.get(i));
                            ps.executeUpdate();
                        }
                    }
                    conn.commit();
                } catch (Exception e) { conn.rollback(); throw e; }
                finally { conn.setAutoCommit(old); }
            } catch (Exception e) { log.warn("removeScanTags failed: " + e.getMessage()); }
            // The memo refresh runs inside the monitor even when the delete failed, so the memo
            // matches whatever the database holds.
            refreshMemo(keys);
        }
        // ALL_KEYS goes out after the monitor is released, whether the delete succeeded or not.
        notifyListeners(ALL_KEYS);
    }

    /**
     * Takes a map shaped like the result of scanTagsOf. Example: scanTagsOf gives {k1=[4, 7]};
     * after removeScanTags, passing that map back re-inserts (k1, 4) and (k1, 7).
     */
    public void restoreScanTags(Map<String, List<Integer>> marks) {
        synchronized (this) {
            // Unlike removeScanTags, nothing is chunked, because each row is bound separately in
            // the batch and no statement grows with the number of keys.
            if (conn == null || marks.isEmpty()) return;
            try {
                boolean old = conn.getAutoCommit();
                conn.setAutoCommit(false);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT OR IGNORE INTO file_tags(path, tag_id) VALUES(?, ?)")) {
                    for (var e : marks.entrySet())
                        for (int id : e.getValue()) {
                            ps.setString(1, e.getKey()); ps.setInt(2, id); ps.addBatch();
                        }
                    ps.executeBatch();
                    conn.commit();
                } catch (Exception e) { conn.rollback(); throw e; }
                finally { conn.setAutoCommit(old); }
            } catch (Exception e) { log.warn("restoreScanTags failed: " + e.getMessage()); }
            refreshMemo(marks.keySet());
        }
        notifyListeners(ALL_KEYS);
    }

    /**
     * Example: [3, 8, 12] gives "3,8,12". An empty collection gives an empty string, which is why
     * its callers reject empty id lists first.
     */
    private static String tagIdList(Collection<Integer> ids) {
        var sb = new StringBuilder();
        for (int id : ids) { if (sb.length() > 0) sb.append(','); sb.append(id); }
        return sb.toString();
    }

    /**
     * Sorted by name like allTags, since the filter keeps order.
     */
    public List<Tag> userTags() {
        return withoutScanTags(allTags());
    }

    /**
     * Reads the in-memory set only.
     */
    public boolean isScanTag(int id) {
        return scanTagIds.contains(id);
    }

    /**
     * Filters the memo-backed tag list of the file's key.
     */
    public List<Tag> userTagsForFile(FileItem item) {
        return withoutScanTags(tagsForFile(item));
    }

    public List<Tag> userTagsForFile(File f) {
        return withoutScanTags(tagsForFile(f));
    }

    /**
     * The input list itself is returned when there are no scan tags.
     */
    private List<Tag> withoutScanTags(List<Tag> tags) {
        if (scanTagIds.isEmpty()) return tags;
        var out = new ArrayList<Tag>(tags.size());
        for (Tag t : tags)
            if (!scanTagIds.contains(t.id())) out.add(t);
        return out;
    }

    /**
     * Converts the item with StableKey.of. Unlike addTagToFile, it makes no CopySync,
     * CompanionRefresh or sidecar call.
     */
    public void setScanTag(FileItem item, int tagId, boolean on) { setScanTag(StableKey.of(item), tagId, on); }

    /**
     * The memo refresh and notification only run when a row was actually inserted or deleted.
     */
    public void setScanTag(String key, int tagId, boolean on) {
        if (conn == null || key == null || key.isEmpty()) return;
        int n = 0;
        try (PreparedStatement ps = conn.prepareStatement(on
                ? "INSERT OR IGNORE INTO file_tags(path, tag_id) VALUES(?, ?)"
                : "DELETE FROM file_tags WHERE path=? AND tag_id=?")) {
            ps.setString(1, key); ps.setInt(2, tagId); n = ps.executeUpdate();
        } catch (Exception e) { log.warn("setScanTag failed: " + e.getMessage()); }
        // INSERT OR IGNORE reports 0 for a pair that already exists, and DELETE reports 0 for a
        // pair that is absent. In those cases nothing is refreshed or announced.
        if (n > 0) { refreshMemo(List.of(key)); notifyTagChanged(key); }
    }

    /**
     * Both overloads resolve a StableKey and read the memo, falling back to a query when it is
     * absent.
     */
    public List<Tag> tagsForFile(File f) { return tagsByKey(StableKey.of(f)); }
    public List<Tag> tagsForFile(FileItem item) { return tagsByKey(StableKey.of(item)); }

    /**
     * The store changes first: insert, memo refresh and listener call. Then CopySync and
     * CompanionRefresh are told the key, and the sidecar is rewritten last, so writeFor sees the
     * new tag.
     */
    public void addTagToFile(File f, int tagId) {
        addTagByKey(StableKey.of(f), tagId); CopySync.changed(StableKey.of(f), CopySync.Field.TAGS); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f);
    }
    /**
     * Only local items get a sidecar write. The database change and the CopySync and
     * CompanionRefresh calls happen for every source.
     */
    public void addTagToFile(FileItem item, int tagId) {
        addTagByKey(StableKey.of(item), tagId); CopySync.changed(StableKey.of(item), CopySync.Field.TAGS); CompanionRefresh.changed(StableKey.of(item));
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }

    /**
     * Returns, for each tag id, how many of the given keys carry it. Tags carried by none of the
     * keys are absent from the map.
     */
    public Map<Integer, Integer> tagCounts(Collection<String> keys) {
        var counts = new HashMap<Integer, Integer>();
        if (conn == null || keys == null || keys.isEmpty()) return counts;
        var list = new ArrayList<>(keys);

        // The same tag can appear in several chunks, so the counts are summed across chunks.
        for (int from = 0; from < list.size(); from += 500) {
            var chunk = list.subList(from, Math.min(list.size(), from + 500));
            // Gives exactly chunk.size() placeholders: for 3 keys, "?,?," plus "?". A chunk is
            // never empty because the key list is not.
            String sql = "SELECT tag_id, COUNT(*) FROM file_tags WHERE path IN ("
                    + "?,".repeat(chunk.size() - 1) + "?) GROUP BY tag_id";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < chunk.size(); i++) ps.setString(i + 1, chunk.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) counts.merge(rs.getInt(1), rs.getInt(2), Integer::sum);
                }
            } catch (Exception e) { log.warn("tagCounts failed: " + e.getMessage()); }
        }
        return counts;
    }

    /**
     * Sorted by path. Negative ids, such as the -1 of done-markers, return an empty list without a
     * query.
     */
    public List<String> keysWithTag(int tagId) {
        var keys = new ArrayList<String>();
        if (conn == null || tagId < 0) return keys;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path FROM file_tags WHERE tag_id=? ORDER BY path")) {
            ps.setInt(1, tagId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String k = rs.getString(1);
                    if (k != null && !k.isEmpty()) keys.add(k);
                }
            }
        } catch (Exception e) {
            log.warn("[tags] library lookup failed for tag " + tagId + ": " + e);
        }
        return keys;
    }

    /**
     * Gives 0 for negative ids, for tags with no files and on any error.
     */
    public int countWithTag(int tagId) {
        if (conn == null || tagId < 0) return 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM file_tags WHERE tag_id=?")) {
            ps.setInt(1, tagId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception ignored) {}
        return 0;
    }
    /**
     * Same order of steps as addTagToFile(File), with a delete in place of the insert.
     */
    public void removeTagFromFile(File f, int tagId) {
        removeTagByKey(StableKey.of(f), tagId); CopySync.changed(StableKey.of(f), CopySync.Field.TAGS); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f);
    }
    /**
     * The sidecar is rewritten only for local items, as in addTagToFile(FileItem).
     */
    public void removeTagFromFile(FileItem item, int tagId) {
        removeTagByKey(StableKey.of(item), tagId); CopySync.changed(StableKey.of(item), CopySync.Field.TAGS); CompanionRefresh.changed(StableKey.of(item));
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }

    /**
     * A copy of the memo entry is returned so callers may change it. A null memo means loading
     * failed, and each call goes to the database.
     */
    private List<Tag> tagsByKey(String key) {
        if (conn == null || key == null || key.isEmpty()) return new ArrayList<>();
        var memo = tagsMemo;
        // Reads the field once into a local, so a concurrent memoFailed cannot make it null
        // between the check and the get.
        if (memo == null) return tagsByKeyFromDb(key);
        var cached = memo.get(key);
        return cached == null ? new ArrayList<>() : new ArrayList<>(cached);
    }

    /**
     * Package-private. It orders rows by name ignoring case, as the memo queries do, so both paths
     * give lists in the same order.
     */
    List<Tag> tagsByKeyFromDb(String key) {
        var out = new ArrayList<Tag>();
        if (conn == null || key == null || key.isEmpty()) return out;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT t.id, t.name, t.color, t.parent_id FROM tags t "
                + "JOIN file_tags ft ON ft.tag_id = t.id WHERE ft.path = ? "
                + "ORDER BY t.name COLLATE NOCASE")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int parent = rs.getInt(4);
                    out.add(new Tag(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.wasNull() ? null : parent));
                }
            }
        } catch (Exception e) { log.warn("tagsByKey failed: " + e.getMessage()); }
        return out;
    }

    /**
     * The memo refresh and listener call run even when the insert was ignored or failed, unlike
     * setScanTag, which checks the row count first.
     */
    private void addTagByKey(String key, int tagId) {
        if (conn == null || key == null || key.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO file_tags(path, tag_id) VALUES(?, ?)")) {
            ps.setString(1, key); ps.setInt(2, tagId); ps.executeUpdate();
        } catch (Exception e) { log.warn("addTagByKey failed: " + e.getMessage()); }
        refreshMemo(List.of(key));
        notifyTagChanged(key);
    }

    /**
     * Like addTagByKey, it refreshes and notifies regardless of whether a row was deleted.
     */
    private void removeTagByKey(String key, int tagId) {
        if (conn == null || key == null || key.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM file_tags WHERE path=? AND tag_id=?")) {
            ps.setString(1, key); ps.setInt(2, tagId); ps.executeUpdate();
        } catch (Exception e) { log.warn("removeTagByKey failed: " + e.getMessage()); }
        refreshMemo(List.of(key));
        notifyTagChanged(key);
    }

    /**
     * flag is stored as text and may be null. tagId is null when the filter has no tag. Records
     * from allSavedFilters never carry a blank color.
     */
    public record SavedFilter(int id, String name, int minStars, String flag, Integer tagId, String textQuery, String color) {}
    /**
     * Sorted by name ignoring case. sort_order is read separately through savedFilterSortOrders.
     */
    public List<SavedFilter> allSavedFilters() {
        var out = new ArrayList<SavedFilter>();
        if (conn == null) return out;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id, name, min_stars, flag, tag_id, text_query, color FROM saved_filters ORDER BY name COLLATE NOCASE")) {
            while (rs.next()) {
                // wasNull is checked right after getInt(5), so a NULL tag_id becomes null rather
                // than 0.
                int tid = rs.getInt(5); boolean tnull = rs.wasNull();
                // A null or blank stored color falls back to the same default as the column.
                String col = rs.getString(7);
                out.add(new SavedFilter(rs.getInt(1), rs.getString(2), rs.getInt(3),
                        rs.getString(4), tnull ? null : tid, rs.getString(6),
                        col == null || col.isBlank() ? "#4a9eff" : col));
            }
        } catch (Exception e) { log.warn("allSavedFilters failed: " + e.getMessage()); }
        return out;
    }

    /**
     * On a name clash, ignoring case, the existing filter's fields are replaced. Its color and
     * sort order are kept, which is why the color is read back.
     */
    public SavedFilter saveFilter(String name, int minStars, String flag, Integer tagId, String textQuery) {
        if (conn == null || name == null || name.isBlank()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO saved_filters(name, min_stars, flag, tag_id, text_query) VALUES(?, ?, ?, ?, ?) "
                + "ON CONFLICT(name) DO UPDATE SET min_stars=excluded.min_stars, flag=excluded.flag, "
                + "tag_id=excluded.tag_id, text_query=excluded.text_query",
                Statement.RETURN_GENERATED_KEYS)) {
            // The name is stored trimmed, so " Best " and "Best" refer to the same filter.
            ps.setString(1, name.trim()); ps.setInt(2, minStars);
            if (flag == null) ps.setNull(3, java.sql.Types.VARCHAR); else ps.setString(3, flag);
            if (tagId == null) ps.setNull(4, java.sql.Types.INTEGER); else ps.setInt(4, tagId);
            // An empty text query is stored as NULL. The returned record still carries the
            // caller's textQuery as passed.
            if (textQuery == null || textQuery.isEmpty()) ps.setNull(5, java.sql.Types.VARCHAR); else ps.setString(5, textQuery);
            ps.executeUpdate();
            // On the update path SQLite inserts no row, so the id is looked up by name rather than
            // taken from generated keys. The comparison uses the column's NOCASE collation, so it
            // finds the row whatever case it was stored in.
            try (PreparedStatement q = conn.prepareStatement("SELECT id FROM saved_filters WHERE name=?")) {
                q.setString(1, name.trim());
                try (ResultSet k = q.executeQuery()) {
                    if (k.next()) return new SavedFilter(k.getInt(1), name.trim(), minStars, flag, tagId, textQuery,
                            savedFilterColor(name.trim()));
                }
            }
        } catch (Exception e) { log.warn("saveFilter failed: " + e.getMessage()); }
        return null;
    }

    /**
     * Returns false when the new name clashes with another filter, because the UNIQUE column
     * rejects it.
     */
    public boolean renameSavedFilter(int filterId, String newName) {
        if (conn == null || newName == null || newName.isBlank()) return false;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE saved_filters SET name=? WHERE id=?")) {
            ps.setString(1, newName.trim()); ps.setInt(2, filterId);
            // Also false when no filter has that id, since zero rows are updated.
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            log.warn("renameSavedFilter failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Called after the upsert, so an existing filter reports its own color and a new one reports
     * the column default.
     */
    private String savedFilterColor(String name) {
        if (conn == null) return "#4a9eff";
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT color FROM saved_filters WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { String c = rs.getString(1); return c != null && !c.isBlank() ? c : "#4a9eff"; }
            }
        } catch (Exception ignored) {}
        return "#4a9eff";
    }

    /**
     * Blank colors are ignored, so a filter's color can never be cleared to empty through this
     * method.
     */
    public void setSavedFilterColor(int id, String color) {
        if (conn == null || color == null || color.isBlank()) return;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE saved_filters SET color=? WHERE id=?")) {
            ps.setString(1, color); ps.setInt(2, id); ps.executeUpdate();
        } catch (Exception e) { log.warn("setSavedFilterColor failed: " + e.getMessage()); }
    }

    /**
     * Maps filter id to sort_order. Filters never ordered report 0.
     */
    public Map<Integer, Integer> savedFilterSortOrders() {
        var m = new HashMap<Integer, Integer>();
        if (conn == null) return m;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, sort_order FROM saved_filters")) {
            while (rs.next()) m.put(rs.getInt(1), rs.getInt(2));
        } catch (Exception e) { log.warn("savedFilterSortOrders failed: " + e.getMessage()); }
        return m;
    }

    /**
     * Gives each listed id its list index as sort_order, as setTagOrder does for tags. Ids not
     * listed keep their old value.
     */
    public void setSavedFilterOrder(List<Integer> idsInOrder) {
        if (conn == null || idsInOrder == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE saved_filters SET sort_order=? WHERE id=?")) {
            for (int i = 0; i < idsInOrder.size(); i++) {
                ps.setInt(1, i); ps.setInt(2, idsInOrder.get(i));
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (Exception e) { log.warn("setSavedFilterOrder failed: " + e.getMessage()); }
    }

    /**
     * A failure is ignored, and nothing is notified.
     */
    public void deleteSavedFilter(int id) {
        if (conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM saved_filters WHERE id=?")) {
            ps.setInt(1, id); ps.executeUpdate();
        } catch (Exception ignored) {}
    }

    /**
     * Each listener gets the key. A listener that throws is skipped so the others still run.
     */
    private void notifyTagChanged(String key) {
        for (Consumer<String> l : listeners) {
            try { l.accept(key); } catch (Exception ignored) {}
        }
    }

    /**
     * size counts every member of the stack. collapsed is true when the stack has no stack_state
     * row.
     */
    public record StackInfo(String stackId, int pos, boolean pick, int size, boolean collapsed) {}

    /**
     * Written only inside synchronized methods and read without a lock through stackGeneration.
     * volatile makes each new value visible to those readers.
     */
    private volatile long stackGen;

    /**
     * Callers that hold an older number know some stack changed, though not which one.
     */
    public long stackGeneration() { return stackGen; }

    public synchronized String createStack(List<String> memberKeys, String pickKey, boolean collapsed) {
        // A stack needs at least two members. Because file_key is the primary key, each member is
        // first removed from any stack it was in. Members get positions 0..n-1 in list order, and
        // only the member equal to pickKey is flagged as pick.
        if (conn == null || memberKeys == null || memberKeys.size() < 2) return null;
        // A random UUID string, so stack ids never collide with those of stacks created earlier.
        String stackId = UUID.randomUUID().toString();
        // removeFromStack may dissolve a member's old stack or re-point its pick before the member
        // moves, so no old stack is left with a single member.
        for (String k : memberKeys) removeFromStack(k);
        // Each member's row is deleted once more by key before the inserts, which need the
        // file_key primary key free.
        try (PreparedStatement del = conn.prepareStatement(
                "DELETE FROM file_stacks WHERE file_key=?")) {
            for (String k : memberKeys) { del.setString(1, k); del.executeUpdate(); }
        } catch (Exception ignored) {}
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_stacks(file_key,stack_id,pos,is_pick) VALUES(?,?,?,?)")) {
            int pos = 0;
            for (String k : memberKeys) {
                ps.setString(1, k); ps.setString(2, stackId);
                // Example: members [a, b, c] with pickKey b get positions 0, 1 and 2, and only b
                // has is_pick 1. A pickKey that is not a member leaves the stack with no pick.
                ps.setInt(3, pos++); ps.setInt(4, k.equals(pickKey) ? 1 : 0);
                ps.executeUpdate();
            }
        } catch (Exception e) { log.warn("[stacks] createStack failed: " + e.getMessage()); return null; }
        // INSERT OR REPLACE sets the collapsed state even if a row for this id already exists.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO stack_state(stack_id,collapsed) VALUES(?,?)")) {
            ps.setString(1, stackId); ps.setInt(2, collapsed ? 1 : 0); ps.executeUpdate();
        } catch (Exception ignored) {}
        // stackGen changes on every stack edit so callers can compare generations instead of
        // re-reading stacks.
        stackGen++;
        // Every member is told, including keys that were not in any stack before.
        for (String k : memberKeys) notifyTagChanged(k);
        return stackId;
    }
    public synchronized void addToStack(String stackId, List<String> keys) {
        // New members never become the pick. The existing pick and its reason stay as they were.
        if (conn == null || stackId == null || keys == null || keys.isEmpty()) return;
        int nextPos;
        // Appends after the highest position, or at 0 for an empty stack. Example: positions 0, 1,
        // 2 give nextPos 3.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(MAX(pos), -1) + 1 FROM file_stacks WHERE stack_id=?")) {
            ps.setString(1, stackId);
            try (ResultSet rs = ps.executeQuery()) {
                nextPos = rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { log.warn("[stacks] addToStack failed: " + e.getMessage()); return; }
        // Keys are deleted by file key and then re-inserted. A key already in this stack therefore
        // moves to the end: with positions 0, 1 and 2 taken, re-adding the key at 0 gives it
        // position 3.
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM file_stacks WHERE file_key=?");
             PreparedStatement ins = conn.prepareStatement(
                 "INSERT INTO file_stacks(file_key,stack_id,pos,is_pick) VALUES(?,?,?,0)")) {
            int pos = nextPos;
            for (String k : keys) {
                del.setString(1, k); del.executeUpdate();
                ins.setString(1, k); ins.setString(2, stackId);
                ins.setInt(3, pos++); ins.executeUpdate();
            }
        } catch (Exception e) { log.warn("[stacks] addToStack failed: " + e.getMessage()); return; }
        // stackGen changes only when both steps succeeded, since each catch returns first.
        stackGen++;
        for (String k : keys) notifyTagChanged(k);
    }


    public synchronized void unstack(String stackId) {
        if (conn == null || stackId == null) return;
        // Read before the delete, because afterwards the stack has no rows left to name its
        // members.
        List<String> memberKeys = getStackMemberKeys(stackId);
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM file_stacks WHERE stack_id=?")) {
            ps.setString(1, stackId); ps.executeUpdate();
        } catch (Exception ignored) {}
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM stack_state WHERE stack_id=?")) {
            ps.setString(1, stackId); ps.executeUpdate();
        } catch (Exception ignored) {}
        // Runs after the member rows are gone, so its own notification loop finds no members. The
        // loop below tells them instead.
        if (pickReasons.containsKey(stackId)) setStackPickReason(stackId, null);
        stackGen++;
        for (String k : memberKeys) notifyTagChanged(k);
    }

    public synchronized void removeFromStack(String key) {
        if (conn == null || key == null) return;
        // A key in no stack returns here, with no stackGen change and no notification.
        String stackId = getStackId(key);
        if (stackId == null) return;
        // Read before the delete, since the row holding is_pick is removed next.
        boolean wasPick = isStackPick(key);
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM file_stacks WHERE file_key=?")) {
            ps.setString(1, key); ps.executeUpdate();
        } catch (Exception ignored) {}
        // Read after the delete, so the removed key is not counted among the remaining members.
        List<String> remaining = getStackMemberKeys(stackId);
        stackGen++;
        // Ordering rule: a stack never keeps fewer than two members. A removed pick is replaced by
        // the first remaining member by pos, and setStackPick also clears the stored reason.
        if (remaining.size() < 2) {
            unstack(stackId);          // singleton -> dissolve
        } else if (wasPick) {
            setStackPick(stackId, remaining.get(0));  // re-point, clears reason
        } else {
            notifyTagChanged(key);
        }
        if (remaining.size() < 2 || wasPick) notifyTagChanged(key);
    }

    /**
     * Maps stack id to pick reason. The constructor loads it from stack_pick_reason, and
     * setStackPickReason keeps it in step.
     */
    private final Map<String, String> pickReasons = new ConcurrentHashMap<>();

    /**
     * A null reason deletes the row. The map mirrors the table so getStackPickReason never hits
     * the database.
     */
    public synchronized void setStackPickReason(String stackId, String reason) {
        if (conn == null || stackId == null) return;
        try (PreparedStatement ps = conn.prepareStatement(reason == null
                ? "DELETE FROM stack_pick_reason WHERE stack_id=?"
                : "INSERT OR REPLACE INTO stack_pick_reason(stack_id, reason) VALUES(?,?)")) {
            ps.setString(1, stackId);
            if (reason != null) ps.setString(2, reason);
            ps.executeUpdate();
        } catch (Exception ignored) {}
        // The map is updated even when the SQL failed, so memory can show a reason the database
        // lacks.
        if (reason == null) pickReasons.remove(stackId); else pickReasons.put(stackId, reason);
        // Members are looked up after the change, so an unstacked id notifies nobody.
        for (String k : getStackMemberKeys(stackId)) notifyTagChanged(k);
    }

    /**
     * Reads memory only, so a caller can check it cheaply before asking for individual reasons.
     */
    public boolean hasStackPickReasons() { return !pickReasons.isEmpty(); }

    /**
     * A null stack id gives null rather than a map lookup.
     */
    public String getStackPickReason(String stackId) {
        return stackId == null ? null : pickReasons.get(stackId);
    }

    public synchronized void setStackPick(String stackId, String newPickKey) {
        if (conn == null || stackId == null || newPickKey == null) return;
        // A stored reason is removed whenever the pick is set, even when it is set to the current
        // pick.
        if (pickReasons.containsKey(stackId)) setStackPickReason(stackId, null);
        // All picks are cleared before one is set, so a stack has at most one pick. A key that is
        // not a member leaves the stack with none.
        try (PreparedStatement clear = conn.prepareStatement(
                "UPDATE file_stacks SET is_pick=0 WHERE stack_id=?");
             PreparedStatement set   = conn.prepareStatement(
                "UPDATE file_stacks SET is_pick=1 WHERE stack_id=? AND file_key=?")) {
            clear.setString(1, stackId); clear.executeUpdate();
            set.setString(1, stackId); set.setString(2, newPickKey); set.executeUpdate();
        } catch (Exception ignored) {}
        stackGen++;

        for (String k : getStackMemberKeys(stackId)) notifyTagChanged(k);
    }

    /**
     * INSERT OR REPLACE keeps one state row per stack. Members are told so collapsed views can
     * redraw.
     */
    public synchronized void setStackCollapsed(String stackId, boolean collapsed) {
        if (conn == null || stackId == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO stack_state(stack_id,collapsed) VALUES(?,?)")) {
            ps.setString(1, stackId); ps.setInt(2, collapsed ? 1 : 0); ps.executeUpdate();
        } catch (Exception ignored) {}
        stackGen++;
        for (String k : getStackMemberKeys(stackId)) notifyTagChanged(k);
    }
    
    /**
     * Everything is keyed by stack id except stackOf and picks, which are keyed by file key.
     */
    public record StackSnapshot(Map<String, String> stackOf,
                                Set<String> picks,
                                Map<String, Boolean> collapsed,
                                Map<String, List<String>> members) {
        /**
         * Built from immutable empty maps and sets, so it can be shared.
         */
        public static final StackSnapshot EMPTY = new StackSnapshot(
                Map.of(), Set.of(), Map.of(), Map.of());

        /**
         * Null and empty keys give null without a lookup.
         */
        public String stackId(String key) {
            return key == null || key.isEmpty() ? null : stackOf.get(key);
        }
        /**
         * A null key is never a pick.
         */
        public boolean isPick(String key) { return key != null && picks.contains(key); }

        /**
         * Looked up by stack id. A missing entry counts as collapsed, matching the stack_state
         * column default of 1.
         */
        public boolean isCollapsed(String key) {
            if (key == null) return true;
            return collapsed.getOrDefault(key, true);
        }

        /**
         * Empty when no file key is in a kept stack.
         */
        public boolean isEmpty() { return stackOf.isEmpty(); }

        /**
         * Returns the unmodifiable list stored in the snapshot, in position order, or an empty
         * list.
         */
        public List<String> members(String stackId) {
            return stackId == null ? List.of() : members.getOrDefault(stackId, List.of());
        }

        /**
         * 0 for unknown or null stack ids.
         */
        public int size(String stackId) { return members(stackId).size(); }
    }

    /**
     * Keeps every stack as stored, with no visibility filter.
     */
    public StackSnapshot stackSnapshot() { return snapshot(null); }

    /**
     * Null or empty keys are left out of the set. An empty collection therefore gives an empty key
     * set, which filters out every row and yields StackSnapshot.EMPTY.
     */
    public StackSnapshot stackSnapshot(Collection<FileItem> visible) {
        if (visible == null) return snapshot(null);
        var keys = new HashSet<String>();
        for (FileItem fi : visible) {
            String k = StableKey.of(fi);
            if (k != null && !k.isEmpty()) keys.add(k);
        }
        return snapshot(keys);
    }

    /**
     * With a visible set, each stack is cut down to its visible members. Stacks with fewer than
     * two visible members are left out, and a hidden or missing pick falls back to the first
     * visible member by pos. Without a set, every stack is kept as stored, including one with no
     * pick.
     */
    private StackSnapshot snapshot(Set<String> only) {
        if (conn == null) return StackSnapshot.EMPTY;
        // A LinkedHashMap keeps the stacks in the stack_id order returned by the query.
        var membersBySid = new LinkedHashMap<String, List<String>>();
        var pickBySid    = new HashMap<String, String>();
        var collapsedBySid = new HashMap<String, Boolean>();

        // Ordering by stack_id then pos makes each member list come out in stack position order.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT file_key, stack_id, is_pick FROM file_stacks ORDER BY stack_id, pos");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String key = rs.getString(1), sid = rs.getString(2);
                // With a visible set, hidden members are dropped before they reach the member
                // lists or the pick map.
                if (only != null && !only.contains(key)) continue;
                membersBySid.computeIfAbsent(sid, k -> new ArrayList<>()).add(key);
                // If several rows of one stack have is_pick set, the one with the highest position
                // wins, since later rows overwrite earlier ones.
                if (rs.getInt(3) != 0) pickBySid.put(sid, key);
            }
        } catch (Exception ignored) {}
        // Returning early skips the stack_state read when no stack has a visible member.
        if (membersBySid.isEmpty()) return StackSnapshot.EMPTY;
        // All state rows are read, including those for stacks that will be left out.
        try (PreparedStatement ps = conn.prepareStatement("SELECT stack_id, collapsed FROM stack_state");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) collapsedBySid.put(rs.getString(1), rs.getInt(2) != 0);
        } catch (Exception ignored) {}

        var stackOf = new HashMap<String, String>();
        var picks   = new HashSet<String>();
        var members = new HashMap<String, List<String>>();
        for (var en : membersBySid.entrySet()) {
            List<String> sidKeys = en.getValue();
            // Example: stack [a, b, c] with pick c and visible set {a, b} keeps members [a, b] and
            // falls back to pick a. With visible set {a}, the stack is dropped.
            if (only != null && sidKeys.size() < 2) continue;
            String pick = pickBySid.get(en.getKey());
            if (only != null && (pick == null || !sidKeys.contains(pick))) pick = sidKeys.get(0);
            for (String k : sidKeys) stackOf.put(k, en.getKey());
            if (pick != null) picks.add(pick);
            // Wraps each member list as read-only, so StackSnapshot.members cannot be used to
            // change the snapshot.
            members.put(en.getKey(), Collections.unmodifiableList(sidKeys));
        }
        // collapsed holds every stack_state row, including stacks the filter left out.
        return new StackSnapshot(stackOf, picks, collapsedBySid, members);
    }

    /**
     * A missing row, a null id, no connection and a query error all read as collapsed.
     */
    public boolean isStackCollapsed(String stackId) {
        if (conn == null || stackId == null) return true;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT collapsed FROM stack_state WHERE stack_id=?")) {
            ps.setString(1, stackId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) != 0 : true;
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Returns the single stack id, since file_key is the primary key of file_stacks.
     */
    public String getStackId(String key) {
        if (conn == null || key == null || key.isEmpty()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT stack_id FROM file_stacks WHERE file_key=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * A key in no stack reads as not a pick.
     */
    public boolean isStackPick(String key) {
        if (conn == null || key == null) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT is_pick FROM file_stacks WHERE file_key=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) != 0 : false;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Members come in position order, so the first entry is the one removeFromStack promotes when
     * the pick leaves.
     */
    public List<String> getStackMemberKeys(String stackId) {
        var out = new ArrayList<String>();
        if (conn == null || stackId == null) return out;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT file_key FROM file_stacks WHERE stack_id=? ORDER BY pos ASC")) {
            ps.setString(1, stackId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Reads every stack row and filters in Java. Size counts all members of the stack, and
     * collapsed defaults to 1 when there is no state row.
     */
    public Map<String, StackInfo> getStacksForKeys(Collection<String> keys) {
        var out = new HashMap<String, StackInfo>();
        if (conn == null || keys == null || keys.isEmpty()) return out;

        // For every row, the subqueries count the stack's members and fetch its collapsed state,
        // with COALESCE supplying 1 when there is no state row.
        String sql =
                "SELECT fs.file_key, fs.stack_id, fs.pos, fs.is_pick, "
                + "       (SELECT COUNT(*) FROM file_stacks WHERE stack_id = fs.stack_id) AS sz, "
                + "       COALESCE((SELECT collapsed FROM stack_state WHERE stack_id = fs.stack_id), 1) AS col "
                + "  FROM file_stacks fs";
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String key = rs.getString(1);
                // Each row costs one contains call on the given collection, so a HashSet keeps the
                // filter cheap for large key sets.
                if (!keys.contains(key)) continue;
                out.put(key, new StackInfo(
                        rs.getString(2),
                        rs.getInt(3),
                        rs.getInt(4) != 0,
                        rs.getInt(5),
                        rs.getInt(6) != 0));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The parameter only selects this constructor; conn stays null, and no table or cache is
     * touched.
     */
    private RatingsStore(Object fallbackMarker) {
        // Field initializers still run, so the cache, listener list, scan sets and pickReasons
        // exist, empty. The tag and NDA memos stay null.
        this.conn = null;
    }

    /**
     * Expects the column order of TAG_ROWS: path, id, name, color, parent_id. Rows are appended in
     * query order, so each path's list is sorted by name whenever the query orders by name.
     */
    private static void readTagRows(PreparedStatement ps, Map<String, List<Tag>> target)
            throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // As elsewhere, wasNull right after getInt(5) turns a NULL parent into null rather
                // than 0.
                int parent = rs.getInt(5);
                target.computeIfAbsent(rs.getString(1), p -> new ArrayList<>())
                        .add(new Tag(rs.getInt(2), rs.getString(3), rs.getString(4),
                                rs.wasNull() ? null : parent));
            }
        }
    }

    /**
     * The trailing space lets callers append "WHERE ..." directly. TAG_ROWS_ORDER starts with a
     * space for the same reason.
     */
    private static final String TAG_ROWS = "SELECT ft.path, t.id, t.name, t.color, t.parent_id "
            + "FROM file_tags ft JOIN tags t ON t.id = ft.tag_id ";
    private static final String TAG_ROWS_ORDER = " ORDER BY t.name COLLATE NOCASE";

    /**
     * Fresh maps are built completely and then swapped in, so readers never see a half-filled
     * memo. They are concurrent because refreshMemo later changes them in place while tagsByKey
     * and isNdaByKey read them without the lock.
     */
    private void reloadTagsAndNda() {
        if (conn == null) return;
        // Both memo methods use memoLock, so a refresh cannot interleave with a full reload.
        synchronized (memoLock) {
            try {
                Map<String, List<Tag>> tags = new ConcurrentHashMap<>();
                try (PreparedStatement ps = conn.prepareStatement(
                        TAG_ROWS + TAG_ROWS_ORDER)) {
                    readTagRows(ps, tags);
                }
                Set<String> nda = ConcurrentHashMap.newKeySet();
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT path FROM file_metadata WHERE nda <> 0");
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) nda.add(rs.getString(1));
                }
                // Both fields are assigned only after both reads succeed. On failure, memoFailed
                // sets both to null instead of keeping the old maps.
                tagsMemo = tags;
                ndaMemo = nda;
            } catch (Exception e) {
                memoFailed("reload", e);
            }
        }
    }

    /**
     * Updates only the given keys in place. Keys with no rows left are removed from the memo. When
     * the memo is absent, a full reload is done instead.
     */
    private void refreshMemo(Collection<String> keys) {
        if (conn == null || keys == null || keys.isEmpty()) return;
        synchronized (memoLock) {
            Map<String, List<Tag>> tags = tagsMemo;
            Set<String> nda = ndaMemo;
            // Calling reloadTagsAndNda from inside this block works because Java monitors are
            // reentrant, and memoLock is already held.
            if (tags == null || nda == null) { reloadTagsAndNda(); return; }
            var list = new ArrayList<String>(keys.size());
            // Null and empty keys are dropped. If none remain, the loop runs zero times and the
            // memo is unchanged.
            for (String k : keys) if (k != null && !k.isEmpty()) list.add(k);
            try {
                // Chunks of 500 keep each statement well under SQLite's limit on bound parameters.
                // Example: 1,200 keys run as 500, 500 and 200.
                for (int from = 0; from < list.size(); from += 500) {
                    var chunk = list.subList(from, Math.min(list.size(), from + 500));
                    String in = " IN (" + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";

                    Map<String, List<Tag>> fresh = new HashMap<>();
                    try (PreparedStatement ps = conn.prepareStatement(
                            TAG_ROWS + "WHERE ft.path" + in + TAG_ROWS_ORDER)) {
                        for (int i = 0; i < chunk.size(); i++) ps.setString(i + 1, chunk.get(i));
                        readTagRows(ps, fresh);
                    }
                    Set<String> freshNda = new HashSet<>();
                    try (PreparedStatement ps = conn.prepareStatement(
                            "SELECT path FROM file_metadata WHERE nda <> 0 AND path" + in)) {
                        for (int i = 0; i < chunk.size(); i++) ps.setString(i + 1, chunk.get(i));
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) freshNda.add(rs.getString(1));
                        }
                    }
                    for (String k : chunk) {
                        var freshTags = fresh.get(k);
                        // Example: a memo entry [A, B] whose B row was deleted comes back as [A]
                        // and is replaced. If no rows are left, the key is removed, so tagsByKey
                        // returns an empty list for it.
                        if (freshTags == null) tags.remove(k); else tags.put(k, freshTags);
                        if (freshNda.contains(k)) nda.add(k); else nda.remove(k);
                    }
                }
            } catch (Exception e) {
                memoFailed("refresh", e);
            }
        }
    }

    /**
     * The prefix form of refreshMemo, used after directory carries, forgets and mark clears. It
     * replaces every memo entry whose key starts with the prefix.
     */
    private void refreshMemoUnder(String prefix) {
        if (conn == null || prefix == null || prefix.isEmpty()) return;
        synchronized (memoLock) {
            Map<String, List<Tag>> tags = tagsMemo;
            Set<String> nda = ndaMemo;
            if (tags == null || nda == null) { reloadTagsAndNda(); return; }
            // SQLite substr counts characters, while String.length counts UTF-16 units, so the
            // prefix length is taken in code points. A prefix holding one character outside the
            // Basic Multilingual Plane has length 2 but needs substr length 1.
            int len = prefix.codePointCount(0, prefix.length());
            try {
                Map<String, List<Tag>> fresh = new HashMap<>();
                try (PreparedStatement ps = conn.prepareStatement(
                        TAG_ROWS + "WHERE substr(ft.path, 1, ?) = ?" + TAG_ROWS_ORDER)) {
                    ps.setInt(1, len); ps.setString(2, prefix);
                    readTagRows(ps, fresh);
                }
                Set<String> freshNda = new HashSet<>();
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT path FROM file_metadata WHERE nda <> 0 AND substr(path, 1, ?) = ?")) {
                    ps.setInt(1, len); ps.setString(2, prefix);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) freshNda.add(rs.getString(1));
                    }
                }
                // startsWith counts UTF-16 units while the query compares code points, but both
                // test the same leading characters. Entries under the prefix that have no rows
                // left are removed.
                tags.keySet().removeIf(p -> p.startsWith(prefix) && !fresh.containsKey(p));
                tags.putAll(fresh);
                // Uses the same replace-under-prefix step for the NDA set: stale keys go, then
                // fresh ones are added.
                nda.removeIf(p -> p.startsWith(prefix) && !freshNda.contains(p));
                nda.addAll(freshNda);
            } catch (Exception e) {
                memoFailed("refresh under " + prefix, e);
            }
        }
    }

    /**
     * Package-private. It reports whether reads are being served from memory rather than per-key
     * queries.
     */
    boolean tagsAndNdaInMemory() { return tagsMemo != null && ndaMemo != null; }

    /**
     * Clearing both memos sends every later tag and NDA read to the database, one key at a time.
     */
    private void memoFailed(String what, Exception e) {
        log.warn("tag/NDA " + what + " failed, reading the database per photo from here: "
                + e.getMessage());
        tagsMemo = null;
        ndaMemo = null;
    }
    
    /**
     * Reads every rating row into the cache. A row whose flag text fails Flag.valueOf throws,
     * which ends the loop, but the rows read before it stay cached.
     */
    private void loadAll() {
        if (conn == null) return;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT path, stars, flag, color_label FROM file_metadata")) {
            while (rs.next()) cache.put(rs.getString("path"), ratingOf(rs));
        } catch (Exception e) {
            log.error("RatingsStore load failed: " + e.getMessage());
        }
    }

    /**
     * An unknown color_label reads as NONE instead of failing the row.
     */
    private static Rating ratingOf(ResultSet rs) throws SQLException {
        ColorLabel c = ColorLabel.NONE;
        String cl = rs.getString("color_label");
        if (cl != null) {
            try { c = ColorLabel.valueOf(cl); } catch (IllegalArgumentException ignored) {}
        }
        // Only the flag is read strictly. stars is taken as stored, so values outside 0..5 written
        // by other code would pass through here.
        return new Rating(rs.getInt("stars"), Flag.valueOf(rs.getString("flag")), c);
    }
    
    /**
     * Every rating getter resolves a StableKey and reads the cache. No database query is made.
     */
    public Rating get(File f) { return getByKey(StableKey.of(f)); }
    public int getStars(File f) { return get(f).stars(); }
    public Flag getFlag(File f) { return get(f).flag(); }
    public ColorLabel getColor(File f) { return get(f).color(); }
    /**
     * Unlike the rating getters, both getUpdated overloads query file_metadata each time and give
     * 0 when there is no row.
     */
    public long getUpdated(File f) { return getUpdatedByKey(StableKey.of(f)); }
    public long getUpdated(FileItem item) { return getUpdatedByKey(StableKey.of(item)); }
    public Rating get(FileItem item) { return getByKey(StableKey.of(item)); }
    public int getStars(FileItem item) { return get(item).stars(); }
    public Flag getFlag(FileItem item) { return get(item).flag(); }
    public ColorLabel getColor(FileItem item) { return get(item).color(); }

    /**
     * A null or empty key and an uncached key both give Rating.EMPTY.
     */
    private Rating getByKey(String key) {
        if (key == null || key.isEmpty()) return Rating.EMPTY;
        Rating r = cache.get(key);
        return r == null ? Rating.EMPTY : r;
    }
    
    /**
     * CopySync, CompanionRefresh and the sidecar write run even when setStarsByKey found nothing
     * to change. The same holds for setFlag(File).
     */
    public void setStars(File f, int stars) { setStarsByKey(StableKey.of(f), stars); CopySync.changed(StableKey.of(f), CopySync.Field.STARS); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f); }
    public void setFlag(File f, Flag flag) { setFlagByKey(StableKey.of(f), flag); CopySync.changed(StableKey.of(f), CopySync.Field.FLAG); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f); }
    public void setStars(FileItem item, int stars) {
        setStarsByKey(StableKey.of(item), stars); CopySync.changed(StableKey.of(item), CopySync.Field.STARS); CompanionRefresh.changed(StableKey.of(item));
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }
    /**
     * Local items get a sidecar write. Non-directory Photos items have their favorite set to true
     * only for PICK, so REJECT and NONE both send false.
     */
    public void setFlag(FileItem item, Flag flag) {
        setFlagByKey(StableKey.of(item), flag); CopySync.changed(StableKey.of(item), CopySync.Field.FLAG); CompanionRefresh.changed(StableKey.of(item));
        if (item == null) return;
        if (item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
        else if (item.isPhotos() && !item.isDirectory()) PhotosService.setFavoriteAsync(item.getPhotosAssetId(), flag == Flag.PICK);
    }
    /**
     * The color setters follow the same sequence as the stars setters, with CopySync told the
     * COLOR field.
     */
    public void setColor(File f, ColorLabel color) { setColorByKey(StableKey.of(f), color); CopySync.changed(StableKey.of(f), CopySync.Field.COLOR); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f); }
    public void setColor(FileItem item, ColorLabel color) {
        setColorByKey(StableKey.of(item), color); CopySync.changed(StableKey.of(item), CopySync.Field.COLOR); CompanionRefresh.changed(StableKey.of(item));
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }

    private void setStarsByKey(String key, int stars) {
        if (key == null || key.isEmpty()) return;
        // Stars are clamped to 0..5, so 7 becomes 5 and -1 becomes 0. An unchanged value writes
        // nothing and notifies no one.
        int clamped = Math.max(0, Math.min(5, stars));
        Rating cur = getByKey(key);
        if (cur.stars() == clamped) return;
        putByKey(key, new Rating(clamped, cur.flag(), cur.color()));
    }
    /**
     * Uses the same no-change check as stars. The flag is not otherwise checked.
     */
    private void setFlagByKey(String key, Flag flag) {
        if (key == null || key.isEmpty()) return;
        Rating cur = getByKey(key);
        if (cur.flag() == flag) return;
        putByKey(key, new Rating(cur.stars(), flag, cur.color()));
    }
    private void setColorByKey(String key, ColorLabel color) {
        if (key == null || key.isEmpty()) return;
        // A null color reads as NONE, so passing null clears the label rather than failing.
        if (color == null) color = ColorLabel.NONE;
        Rating cur = getByKey(key);
        if (cur.color() == color) return;
        putByKey(key, new Rating(cur.stars(), cur.flag(), color));
    }

    public void cycleFlag(File f) {
        // Cycles NONE to PICK to REJECT and back to NONE.
        Flag next = switch (getFlag(f)) {
            case NONE   -> Flag.PICK;
            case PICK   -> Flag.REJECT;
            case REJECT -> Flag.NONE;
        };
        // Goes through setFlag(File), so the sidecar write and CopySync run for each step of the
        // cycle.
        setFlag(f, next);
    }

    /**
     * The cache is written before the database, and listeners are told even when persisting fails.
     * Reads are served only from the cache.
     */
    private void putByKey(String key, Rating rating) {
        cache.put(key, rating);
        persist(key, rating);
        for (Consumer<String> l : listeners) {
            try { l.accept(key); } catch (Exception ignored) {}
        }
    }

    /**
     * updated is set to now on every rating write. comment is NULL only for a new row; an existing
     * comment is left alone on conflict.
     */
    private void persist(String key, Rating r) {
        if (conn == null) return;
        // lock() runs before the try, so the finally unlocks exactly once even when
        // prepareStatement throws.
        Database.metadataLock.lock();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_metadata(path, stars, flag, comment, color_label, updated) "
                + "VALUES(?, ?, ?, NULL, ?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET stars=excluded.stars, flag=excluded.flag, "
                + "color_label=excluded.color_label, updated=excluded.updated")) {
            ps.setString(1, key);
            ps.setInt(2, r.stars());
            ps.setString(3, r.flag().name());
            ps.setString(4, r.color().name());
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) {
            log.error("RatingsStore persist failed for " + key + ": " + e.getMessage());
        } finally {
            Database.metadataLock.unlock();
        }
    }
    
    /**
     * Both overloads query the database on every call.
     */
    public String getComment(File f) { return getCommentByKey(StableKey.of(f)); }
    public String getComment(FileItem item) { return getCommentByKey(StableKey.of(item)); }

    /**
     * Uses the same follow-up sequence as the rating setters, with CopySync told the COMMENT
     * field.
     */
    public void setComment(File f, String comment) { setCommentByKey(StableKey.of(f), comment); CopySync.changed(StableKey.of(f), CopySync.Field.COMMENT); CompanionRefresh.changed(StableKey.of(f)); XmpSidecarService.writeFor(f); }
    public void setComment(FileItem item, String comment) {
        setCommentByKey(StableKey.of(item), comment); CopySync.changed(StableKey.of(item), CopySync.Field.COMMENT); CompanionRefresh.changed(StableKey.of(item));
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }

    /**
     * A missing row, a NULL comment and a query error all give an empty string.
     */
    private String getCommentByKey(String key) {
        if (conn == null || key == null || key.isEmpty()) return "";
        try (PreparedStatement ps = conn.prepareStatement("SELECT comment FROM file_metadata WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { String c = rs.getString(1); return c == null ? "" : c; }
            }
        } catch (Exception e) { log.warn("getCommentByKey failed: " + e.getMessage()); }
        return "";
    }

    /**
     * Comments are not cached; each read goes to the database. Blank text clears to NULL through
     * an UPDATE, so clearing never creates a row. A new row from a non-blank comment starts with 0
     * stars and flag NONE.
     */
    private void setCommentByKey(String key, String comment) {
        if (conn == null || key == null || key.isEmpty()) return;
        String c = comment == null ? "" : comment;
        long now = System.currentTimeMillis();
        // Example: "   " trims to empty and clears the comment. " note " is non-blank and is
        // stored with its spaces kept.
        if (c.trim().isEmpty()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE file_metadata SET comment=NULL, updated=? WHERE path=?")) {
                ps.setLong(1, now);
                ps.setString(2, key); ps.executeUpdate();
            } catch (Exception e) { log.error("setCommentByKey (clear) failed: " + e.getMessage()); }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO file_metadata(path, stars, flag, comment, updated) "
                    + "VALUES(?, 0, 'NONE', ?, ?) "
                    + "ON CONFLICT(path) DO UPDATE SET comment=excluded.comment, updated=excluded.updated")) {
                ps.setString(1, key); ps.setString(2, c); ps.setLong(3, now);
                ps.executeUpdate();
            } catch (Exception e) { log.error("setCommentByKey (upsert) failed: " + e.getMessage()); }
        }
        for (Consumer<String> l : listeners) {
            try { l.accept(key); } catch (Exception ignored) {}
        }
    }

    /**
     * Both overloads read the memo and fall back to a query when it is absent.
     */
    public boolean isNda(File f) { return isNdaByKey(StableKey.of(f)); }
    public boolean isNda(FileItem item) { return isNdaByKey(StableKey.of(item)); }

    /**
     * Unlike the other setters, there is no CopySync or CompanionRefresh call, only the sidecar
     * write.
     */
    public void setNda(File f, boolean nda) {
        setNdaByKey(StableKey.of(f), nda);
        XmpSidecarService.writeFor(f);
    }
    /**
     * The FileItem form writes a sidecar only for local items.
     */
    public void setNda(FileItem item, boolean nda) {
        setNdaByKey(StableKey.of(item), nda);
        if (item != null && item.isLocal()) XmpSidecarService.writeFor(item.getLocalFile());
    }

    /**
     * Reads the field once, so a concurrent memoFailed cannot make it null between the check and
     * the call.
     */
    private boolean isNdaByKey(String key) {
        if (conn == null || key == null || key.isEmpty()) return false;
        var memo = ndaMemo;
        return memo != null ? memo.contains(key) : isNdaByKeyFromDb(key);
    }

    /**
     * Package-private fallback used while the memo is absent. A missing row reads as false.
     */
    boolean isNdaByKeyFromDb(String key) {
        if (conn == null || key == null || key.isEmpty()) return false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT nda FROM file_metadata WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1) != 0;
            }
        } catch (Exception e) { log.warn("isNdaByKey failed: " + e.getMessage()); }
        return false;
    }

    /**
     * A newly inserted row has stars 0, flag NONE and the color_label default, which equals
     * Rating.EMPTY. The rating cache therefore needs no update.
     */
    private void setNdaByKey(String key, boolean nda) {
        if (conn == null || key == null || key.isEmpty()) return;
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_metadata(path, stars, flag, nda, updated) "
                + "VALUES(?, 0, 'NONE', ?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET nda=excluded.nda, updated=excluded.updated")) {
            ps.setString(1, key); ps.setInt(2, nda ? 1 : 0); ps.setLong(3, now);
            ps.executeUpdate();
        } catch (Exception e) { log.error("setNdaByKey failed: " + e.getMessage()); }
        // The memo is refreshed even if the upsert failed, so it reflects the database rather than
        // the request.
        refreshMemo(List.of(key));
        for (Consumer<String> l : listeners) {
            try { l.accept(key); } catch (Exception ignored) {}
        }
    }

    /**
     * directory selects prefix mode for a folder and everything under it. removeSource
     * distinguishes a move from a copy.
     */
    public synchronized boolean carry(String oldKey, String newKey, boolean directory,
                                      boolean removeSource) {
        return carry(oldKey, newKey, directory, removeSource, false);
    }

    /**
     * A trash restore always removes the source and skips taking the destination out of its stack.
     */
    public synchronized boolean carryOutOfTrash(String oldKey, String newKey, boolean directory) {
        return carry(oldKey, newKey, directory, true, true);
    }

    /**
     * Returns true only when the carry moved at least one row. The caches and memos are refreshed
     * whenever the transaction commits, even when it moved no rows.
     */
    private synchronized boolean carry(String oldKey, String newKey, boolean directory,
                                       boolean removeSource, boolean outOfTrash) {
        // Equal, empty or null keys return false before any lock is taken or anything is read.
        if (conn == null || oldKey == null || newKey == null
                || oldKey.isEmpty() || newKey.isEmpty() || oldKey.equals(newKey)) return false;
        // Each side's separator depends on its own key, so a carry between a local path and
        // another source uses different separators.
        String oldSep = separatorOf(oldKey);
        String newSep = separatorOf(newKey);
        // Directory keys lose a trailing separator before the carry, so "/a/b/" and "/a/b" move
        // the same rows. Old and new keys may use different separators when one is LOCAL and the
        // other is not.
        String old = directory ? trimSeparator(oldKey, oldSep) : oldKey;
        String nu = directory ? trimSeparator(newKey, newSep) : newKey;
        // The value returned by IptcStore.get() is not used here.
        IptcStore.get();
        boolean clobberResident = !directory && !outOfTrash;
        // A single-file copy or move onto an existing key first takes the destination out of its
        // stack. Directories and restores from trash skip this.
        if (clobberResident) removeFromStack(nu);
        int rows;
        // Starts as true, so if getAutoCommit throws, the finally switches auto-commit back on.
        boolean old_ = true;
        try {
            Database.metadataLock.lock();
            old_ = conn.getAutoCommit();
            conn.setAutoCommit(false);
            // MetadataCarry.carry receives both trimmed keys and both separators and returns a row
            // count, which decides the result and whether single-file listeners are told.
            rows = MetadataCarry.carry(conn, MetadataCarry.METADATA, old, nu,
                    oldSep, newSep, directory, removeSource, outOfTrash);
            conn.commit();
        } catch (Exception e) {
            log.warn("carry failed " + old + " -> " + nu + ": " + e.getMessage());
            try { conn.rollback(); } catch (Exception ignored) {}
            return false;
        } finally {
            try { conn.setAutoCommit(old_); } catch (Exception ignored) {}
            Database.metadataLock.unlock();
        }
        // After commit, cached ratings under the destination, and under the source when it is
        // removed, are dropped and reloaded from the database, because the carry wrote rows the
        // cache never saw.
        if (directory) {
            String newPrefix = prefixOf(nu, newSep);
            String oldPrefix = prefixOf(old, oldSep);
            // Example: moving "/a/b" to "/c/d" drops cached keys starting with "/c/d/" and, for a
            // move, "/a/b/". The bare directory keys are covered by the refreshMemo calls below,
            // not by this removal.
            cache.keySet().removeIf(k -> k.startsWith(newPrefix)
                    || (removeSource && k.startsWith(oldPrefix)));
            refreshMemo(List.of(nu));
            refreshMemoUnder(newPrefix);
            if (removeSource) {
                refreshMemo(List.of(old));
                refreshMemoUnder(oldPrefix);
            }
        } else {
            // For one file, only the two exact keys leave the cache.
            cache.remove(nu);
            if (removeSource) cache.remove(old);
            refreshMemo(removeSource ? List.of(nu, old) : List.of(nu));
        }
        // Only destination rows are reloaded. Source rows of a move are gone from the database and
        // stay uncached.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path, stars, flag, color_label FROM file_metadata WHERE "
                + (directory ? "substr(path, 1, ?) = ?" : "path = ?"))) {
            if (directory) {
                String newPrefixL = prefixOf(nu, newSep);
                ps.setInt(1, newPrefixL.codePointCount(0, newPrefixL.length()));
                ps.setString(2, newPrefixL);
            } else ps.setString(1, nu);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cache.put(rs.getString("path"), ratingOf(rs));
            }
        } catch (Exception e) { log.warn("carry cache refresh failed: " + e.getMessage()); }
        // CacheStore gets the same arguments as MetadataCarry after the metadata commit, whatever
        // the row count.
        CacheStore.get().carry(old, nu, oldSep, newSep, directory, removeSource, outOfTrash);
        StableKey.Parsed np = StableKey.parse(nu);
        // ImageService.forgetReplaced is called only for local destinations, with the destination
        // path as a File.
        if (np != null && np.source() == FileItem.Source.LOCAL)
            ImageService.forgetReplaced(new File(nu), directory);
        // Listeners are only told about single-file carries that moved rows. Directory carries
        // leave notification to the caller.
        if (!directory && rows > 0) {
            notifyListeners(nu);
            if (removeSource) notifyListeners(old);
        }
        return rows > 0;
    }

    /**
     * Unparsable keys and keys from non-local sources use "/".
     */
    static String separatorOf(String key) {
        StableKey.Parsed p = StableKey.parse(key);
        return (p != null && p.source() == FileItem.Source.LOCAL) ? File.separator : "/";
    }

    /**
     * Example: "/a/b" with "/" gives "/a/b/"; a key already ending in the separator is returned
     * unchanged.
     */
    static String prefixOf(String key, String sep) {
        return key.endsWith(sep) ? key : key + sep;
    }

    /**
     * Gives false when no metadata rows moved, even if the sidecar and companion calls below did
     * move files.
     */
    public boolean carryLocal(File src, File dst, boolean removeSource) {
        // dst.isDirectory decides directory mode, so the destination must already exist when this
        // runs.
        boolean d = dst.isDirectory();
        boolean moved = carry(StableKey.of(src), StableKey.of(dst), d, removeSource);
        if (!d) {
            // Sidecars and companion CSVs follow single files only. For a directory the file carry
            // above handles the rows.
            XmpSidecarService.carry(src, dst, removeSource);
            Companions.carryLocalCsv(src, dst, removeSource);
        }
        return moved;
    }

    /**
     * Keeps a filesystem root like "C:\" and a bare separator intact. Otherwise "/a/b/" becomes
     * "/a/b".
     */
    private static String trimSeparator(String path, String sep) {
        if (!path.endsWith(sep)) return path;
        // Example: "C:\" with separator "\" stays as it is, so the root keeps its separator.
        if (path.endsWith(":" + sep)) return path;                 // filesystem root
        // Example: "/" with separator "/" stays "/" rather than becoming empty.
        if (path.length() <= sep.length()) return path;            // the separator itself
        return path.substring(0, path.length() - sep.length());
    }

    /**
     * Any failure while gathering keys returns 0 before anything is deleted. The deletions across
     * all tables run in one transaction.
     */
    public int cleanupOrphans() {
        if (conn == null) return 0;
        Set<String> keys = new HashSet<>();
        IptcStore.get();
        // The table names are fixed literals, so they can be joined into the SQL text.
        for (String table : new String[]{"file_metadata", "file_tags", "iptc_metadata",
                                         "file_fingerprint", "sidecar_seen"}) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT DISTINCT path FROM " + table)) {
                while (rs.next()) {
                    String k = rs.getString(1);
                    if (k != null) keys.add(k);
                }
            } catch (Exception e) {
                log.warn("cleanupOrphans scan failed: " + e.getMessage());
                return 0;
            }
        }
        // Stack members join the candidate set, so a stack entry for a missing file is found even
        // when the file has no other data.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT file_key FROM file_stacks")) {
            while (rs.next()) {
                String k = rs.getString(1);
                if (k != null) keys.add(k);
            }
        } catch (Exception e) {
            log.warn("cleanupOrphans scan failed: " + e.getMessage());
            return 0;
        }
        // A fresh LocalVolumes is built for each cleanup, so the connected-drive state is current.
        List<String> orphans = findOrphans(keys, new LocalVolumes());
        if (orphans.isEmpty()) return 0;

        // The monitor covers only the delete phase. The key scan and the filesystem checks above
        // run without it.
        synchronized (this) {
        boolean old = true;
        try {
            Database.metadataLock.lock();
            old = conn.getAutoCommit();
            conn.setAutoCommit(false);
            for (String table : new String[]{"file_metadata", "file_tags", "iptc_metadata",
                                             "file_fingerprint", "sidecar_seen"}) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + table + " WHERE path = ?")) {
                    for (String k : orphans) {
                        ps.setString(1, k);
                        ps.executeUpdate();
                    }
                }
            }
            // removeFromStack uses the same connection, so its deletes commit or roll back with
            // this transaction.
            for (String k : orphans) removeFromStack(k);
            // The cached ratings of orphan keys are removed before the commit runs.
            for (String k : orphans) cache.remove(k);
            conn.commit();
        } catch (Exception e) {
            log.warn("cleanupOrphans delete failed: " + e.getMessage());
            try { conn.rollback(); } catch (Exception ignored) {}
            return 0;
        } finally {
            try { conn.setAutoCommit(old); } catch (Exception ignored) {}
            Database.metadataLock.unlock();
        }
        }
        // Runs after the lock and the monitor are released, and only when the transaction
        // committed.
        refreshMemo(orphans);
        CacheStore regen = CacheStore.get();
        // CacheStore rows are deleted one path at a time after the metadata delete.
        for (String k : orphans) regen.deleteRowsForPath(k);
        return orphans.size();
    }

    /**
     * Pairs a file key with its stored Fingerprint.
     */
    public record KeyedFingerprint(String key, Fingerprints.Fingerprint fingerprint) {}

    /**
     * Matches on exact byte size using the size index. Keys come back in no particular order.
     */
    public synchronized List<KeyedFingerprint> fingerprintsWithSize(long size) {
        var out = new ArrayList<KeyedFingerprint>();
        if (conn == null) return out;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT path, size, mtime, edges FROM file_fingerprint WHERE size = ?")) {
            ps.setLong(1, size);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    out.add(new KeyedFingerprint(rs.getString(1),
                            new Fingerprints.Fingerprint(rs.getLong(2), rs.getLong(3), rs.getString(4))));
            }
        } catch (Exception e) { log.warn("fingerprintsWithSize failed: " + e.getMessage()); }
        return out;
    }

    /**
     * Cached ratings are checked first. Otherwise tags, a non-empty comment or an IPTC row count;
     * LIMIT 1 stops at the first hit.
     */
    public synchronized boolean hasData(String key) {
        if (key == null) return false;
        Rating r = cache.get(key);
        // Example: Rating(0, NONE, RED) counts as data without any query.
        if (r != null && (r.stars() > 0 || r.flag() != Flag.NONE || r.color() != ColorLabel.NONE))
            return true;
        if (conn == null) return false;
        // As in cleanupOrphans, IptcStore.get() is called before a query that reads iptc_metadata.
        // Its result is not used.
        IptcStore.get();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM file_tags WHERE path = ? "
                + "UNION ALL SELECT 1 FROM file_metadata WHERE path = ? "
                + "AND comment IS NOT NULL AND comment <> '' "
                + "UNION ALL SELECT 1 FROM iptc_metadata WHERE path = ? LIMIT 1")) {
            ps.setString(1, key); ps.setString(2, key); ps.setString(3, key);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when the target already matches. TAGS compares only user tags, so scan tags on
     * the target are left alone.
     */
    synchronized boolean copyField(String fromKey, String toKey, CopySync.Field field) {
        // Package-private. It calls the ByKey setters, which skip CopySync, CompanionRefresh and
        // the sidecar writes the public setters make.
        if (fromKey == null || toKey == null || fromKey.equals(toKey)) return false;
        switch (field) {
            case STARS -> {
                // Example: source stars 4 and target stars 2 call setStarsByKey(target, 4) and
                // return true. Equal stars return false with nothing written.
                Rating a = getByKey(fromKey), b = getByKey(toKey);
                if (a.stars() == b.stars()) return false;
                setStarsByKey(toKey, a.stars());
            }
            case FLAG -> {
                Rating a = getByKey(fromKey), b = getByKey(toKey);
                if (a.flag() == b.flag()) return false;
                setFlagByKey(toKey, a.flag());
            }
            case COLOR -> {
                Rating a = getByKey(fromKey), b = getByKey(toKey);
                if (a.color() == b.color()) return false;
                setColorByKey(toKey, a.color());
            }
            case COMMENT -> {
                String c = getCommentByKey(fromKey);
                if (c.equals(getCommentByKey(toKey))) return false;
                setCommentByKey(toKey, c);
            }
            case TAGS -> {
                Set<Integer> src = new HashSet<>();
                // Both sets leave out scan tags, so scan tags are neither copied nor removed.
                for (Tag t : tagsByKey(fromKey)) if (!isScanTag(t.id())) src.add(t.id());
                Set<Integer> dst = new HashSet<>();
                for (Tag t : tagsByKey(toKey)) if (!isScanTag(t.id())) dst.add(t.id());
                if (src.equals(dst)) return false;
                // Removals run before additions. Each call refreshes the memo and notifies the
                // target once per tag, and the call after the loops notifies it once more.
                for (int id : dst) if (!src.contains(id)) removeTagByKey(toKey, id);
                for (int id : src) if (!dst.contains(id)) addTagByKey(toKey, id);
                notifyListeners(toKey);
            }
            // Any other field changes nothing and still returns true.
            default -> {}
        }
        return true;
    }
    /**
     * Reads only the cache. Files with only comments, tags or NDA marks are not listed.
     */
    public synchronized List<String> ratedKeys() {
        var out = new ArrayList<String>();
        for (var e : cache.entrySet()) {
            Rating r = e.getValue();
            if (r.stars() > 0 || r.flag() != Flag.NONE || r.color() != ColorLabel.NONE)
                out.add(e.getKey());
        }
        return out;
    }

    /**
     * Returns null for an unknown id and on any error.
     */
    public synchronized String volumeRoot(String id) {
        if (conn == null || id == null) return null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT root FROM volumes WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) { return null; }
    }

    /**
     * The upsert refreshes both the root and the seen time for a known id.
     */
    public synchronized void putVolume(String id, String root) {
        if (conn == null || id == null || root == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO volumes(id, root, seen) VALUES(?, ?, ?) "
                + "ON CONFLICT(id) DO UPDATE SET root=excluded.root, seen=excluded.seen")) {
            ps.setString(1, id); ps.setString(2, root);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception e) { log.warn("putVolume failed: " + e.getMessage()); }
    }

    /**
     * TreeMap keeps the drives sorted by name.
     */
    public synchronized Map<String, Integer> disconnectedDrives() {
        Map<String, Integer> drives = new TreeMap<>();
        if (conn == null) return drives;
        // Keys found in both tables are counted once, because they are collected in a set first.
        Set<String> keys = new HashSet<>();
        for (String table : new String[]{"file_metadata", "file_tags"}) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT DISTINCT path FROM " + table)) {
                while (rs.next()) keys.add(rs.getString(1));
            } catch (Exception ignored) {}
        }
        LocalVolumes vols = new LocalVolumes();
        for (String k : keys) {
            StableKey.Parsed p = StableKey.parse(k);
            if (p == null || p.source() != FileItem.Source.LOCAL) continue;
            // Only local keys reach here. Keys for which driveOf gives null are skipped.
            String drive = LocalVolumes.driveOf(k);
            // Example: three keys on one unplugged drive give that drive a count of 3.
            if (drive != null && !vols.isConnected(k))
                drives.merge(drive, 1, Integer::sum);
        }
        return drives;
    }

    /**
     * Forgets the key and everything under it as a directory prefix, in one transaction.
     */
    public synchronized int forgetKey(String key) {
        if (conn == null || key == null || key.isEmpty()) return 0;
        boolean old = true;
        int n = 0;
        try {
            Database.metadataLock.lock();
            old = conn.getAutoCommit();
            conn.setAutoCommit(false);
            n = MetadataCarry.forget(conn, MetadataCarry.METADATA, key, separatorOf(key));
            conn.commit();
            String prefix = prefixOf(key, separatorOf(key));
            // Runs only after the commit succeeded. It removes the key itself and every cached key
            // under its prefix.
            cache.keySet().removeIf(k -> k.equals(key) || k.startsWith(prefix));
        } catch (Exception e) {
            log.warn("forgetKey failed for " + key + ": " + e.getMessage());
            try { conn.rollback(); } catch (Exception ignored) {}
            n = 0;
        } finally {
            try { conn.setAutoCommit(old); } catch (Exception ignored) {}
            Database.metadataLock.unlock();
            // The memo refresh runs in the finally, so it happens after a failed forget as well.
            refreshMemo(List.of(key));
            refreshMemoUnder(prefixOf(key, separatorOf(key)));
        }
        return n;
    }

    /**
     * Always uses File.separator, so it is meant for local roots.
     */
    public synchronized int forgetDrive(String root) {
        if (conn == null || root == null || root.isEmpty()) return 0;
        String sep = File.separator;
        boolean old = true;
        int n = 0;
        try {
            Database.metadataLock.lock();
            old = conn.getAutoCommit();
            conn.setAutoCommit(false);
            n = MetadataCarry.forget(conn, MetadataCarry.METADATA, root, sep);
            // The volumes row is deleted by root inside the same transaction, so it goes only if
            // the metadata forget also commits.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM volumes WHERE root = ?")) {
                ps.setString(1, root); ps.executeUpdate();
            }
            conn.commit();
        } catch (Exception e) {
            log.warn("forgetDrive failed: " + e.getMessage());
            try { conn.rollback(); } catch (Exception ignored) {}
            return 0;
        } finally {
            try { conn.setAutoCommit(old); } catch (Exception ignored) {}
            Database.metadataLock.unlock();
        }
        // The cache and memo cleanup runs only on success, since the catch returns first.
        String prefix = prefixOf(root, sep);
        cache.keySet().removeIf(k -> k.startsWith(prefix));
        refreshMemo(List.of(root));
        refreshMemoUnder(prefix);
        // CacheStore.forget gets the root and separator after the metadata cleanup.
        CacheStore.get().forget(root, sep);
        return n;
    }

    /**
     * tags selects user tags and aiBadges selects scan tags, as countMarks and clearMarks split
     * file_tags rows by scanTagIds.
     */
    public record MarkKinds(boolean stars, boolean flags, boolean colors, boolean tags, boolean aiBadges) {
        /**
         * countMarks and clearMarks return 0 right away when no kind is selected.
         */
        public boolean any() { return stars || flags || colors || tags || aiBadges; }
    }

    /**
     * Recursive scope matches the root itself or anything under its prefix. Non-recursive scope
     * matches only direct children: the path starts with the prefix and has no further separator
     * after it. For example, root "/a" gives prefix "/a/" (length 3). "/a/x.jpg" matches, but
     * "/a/b/x.jpg" does not, because substr from position 4 is "b/x.jpg" and contains "/".
     * Non-recursive scope never matches the root path itself.
     */
    private static String scopeClause(String root, boolean recursive) {
        // A null root selects the whole library through a clause that is always true and needs no
        // parameters.
        if (root == null) return "1=1";
        return recursive
                ? "(path = ? OR substr(path, 1, ?) = ?)"
                : "(substr(path, 1, ?) = ? AND instr(substr(path, ?), ?) = 0)";
    }

    /**
     * Placeholder counts must match scopeClause exactly: three for recursive, four for
     * direct-children, none when root is null. The returned index is the next free slot, so
     * callers can bind the same scope once per UNION branch in order.
     */
    private static int bindScope(PreparedStatement ps, int i, String root, String prefix,
                                 boolean recursive, String sep) throws SQLException {
        if (root == null) return i;
        int len = prefix.codePointCount(0, prefix.length());
        if (recursive) {
            // The recursive form binds the root once for the exact match and the prefix with its
            // length for everything under it.
            ps.setString(i++, root);
            ps.setInt(i++, len);
            ps.setString(i++, prefix);
        } else {
            ps.setInt(i++, len);
            ps.setString(i++, prefix);
            // substr is 1-based, so the text after a prefix of length 3 starts at position 4.
            ps.setInt(i++, len + 1);
            ps.setString(i++, sep);
        }
        return i;
    }

    /**
     * Mirrors scopeClause in Java so the rating cache is cleared over the same set of keys the SQL
     * touched.
     */
    private static boolean inScope(String key, String root, String prefix,
                                   boolean recursive, String sep) {
        if (root == null) return true;
        if (recursive) return key.equals(root) || key.startsWith(prefix);
        // Example: root "/a" gives prefix "/a/". "/a/x.jpg" is in scope, while "/a/b/x.jpg" is
        // not, because indexOf finds "/" after the prefix.
        return key.startsWith(prefix) && key.indexOf(sep, prefix.length()) < 0;
    }

    /**
     * "-1" matches no tag id and keeps the IN list non-empty when there are no scan tags.
     */
    private String scanIdList() {
        return scanTagIds.isEmpty() ? "-1"
                : scanTagIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Counts distinct paths carrying any selected mark, within the scope of root, for the given
     * separator and depth.
     */
    public synchronized int countMarks(String root, String sep, boolean recursive, MarkKinds kinds) {
        if (conn == null || kinds == null || !kinds.any()) return 0;
        // The prefix exists only when there is a root. bindScope ignores it otherwise.
        String prefix = root == null ? null : prefixOf(root, sep);
        List<String> unions = new ArrayList<>();
        List<String> metaClauses = new ArrayList<>();
        // The selected rating kinds are joined with OR in one branch, so a file with stars and a
        // flag counts once even before the UNION.
        if (kinds.stars()) metaClauses.add("stars <> 0");
        if (kinds.flags()) metaClauses.add("flag <> 'NONE'");
        if (kinds.colors()) metaClauses.add("color_label <> 'NONE'");
        if (!metaClauses.isEmpty())
            unions.add("SELECT path FROM file_metadata WHERE " + scopeClause(root, recursive)
                    + " AND (" + String.join(" OR ", metaClauses) + ")");
        if (kinds.tags())
            unions.add("SELECT path FROM file_tags WHERE " + scopeClause(root, recursive)
                    + " AND tag_id NOT IN (" + scanIdList() + ")");
        // With no scan tags the aiBadges branch is left out, because it could match nothing.
        if (kinds.aiBadges() && !scanTagIds.isEmpty())
            unions.add("SELECT path FROM file_tags WHERE " + scopeClause(root, recursive)
                    + " AND tag_id IN (" + scanIdList() + ")");
        // Reached when only aiBadges was selected and no scan tags exist.
        if (unions.isEmpty()) return 0;
        // UNION rather than UNION ALL removes duplicate paths, so a file marked in several ways is
        // counted once.
        String sql = "SELECT COUNT(*) FROM (" + String.join(" UNION ", unions) + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            // Each branch needs its own copy of the scope parameters. Example: stars and tags with
            // a recursive root bind 3 + 3 = 6 parameters.
            for (int u = 0; u < unions.size(); u++)
                i = bindScope(ps, i, root, prefix, recursive, sep);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            log.warn("countMarks failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The count is taken before clearing, because afterwards the marks are gone. Returns -1 when
     * the clearing transaction fails.
     */
    public synchronized int clearMarks(String root, String sep, boolean recursive, MarkKinds kinds) {
        if (conn == null || kinds == null || !kinds.any()) return 0;
        // Counted before the lock and transaction, as a separate statement.
        int affected = countMarks(root, sep, recursive, kinds);
        String prefix = root == null ? null : prefixOf(root, sep);
        long now = System.currentTimeMillis();
        boolean old = true;
        try {
            Database.metadataLock.lock();
            old = conn.getAutoCommit();
            conn.setAutoCommit(false);
            // Each row pairs the assignment, null when that kind is not selected, with a filter,
            // so only rows that actually carry the mark get a new updated time.
            String[][] metaUpdates = {
                    {kinds.stars()  ? "stars = 0"            : null, "stars <> 0"},
                    {kinds.flags()  ? "flag = 'NONE'"        : null, "flag <> 'NONE'"},
                    {kinds.colors() ? "color_label = 'NONE'" : null, "color_label <> 'NONE'"}};
            for (String[] u : metaUpdates) {
                if (u[0] == null) continue;
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE file_metadata SET " + u[0] + ", updated = ? WHERE "
                        + scopeClause(root, recursive) + " AND " + u[1])) {
                    ps.setLong(1, now);
                    // The scope starts at index 2, because the updated placeholder comes first.
                    bindScope(ps, 2, root, prefix, recursive, sep);
                    ps.executeUpdate();
                }
            }
            // User tags are those outside scanIdList. With no scan tags, the "-1" list makes every
            // tag a user tag.
            if (kinds.tags()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM file_tags WHERE " + scopeClause(root, recursive)
                        + " AND tag_id NOT IN (" + scanIdList() + ")")) {
                    bindScope(ps, 1, root, prefix, recursive, sep);
                    ps.executeUpdate();
                }
            }
            if (kinds.aiBadges() && !scanTagIds.isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM file_tags WHERE " + scopeClause(root, recursive)
                        + " AND tag_id IN (" + scanIdList() + ")")) {
                    bindScope(ps, 1, root, prefix, recursive, sep);
                    ps.executeUpdate();
                }
            }
            conn.commit();
        } catch (Exception e) {
            log.warn("clearMarks failed: " + e.getMessage());
            try { conn.rollback(); } catch (Exception ignored) {}
            return -1;
        } finally {
            try { conn.setAutoCommit(old); } catch (Exception ignored) {}
            Database.metadataLock.unlock();
        }
        // The rating cache is updated in place for in-scope keys, so it matches the rows just
        // cleared without a reload.
        if (kinds.stars() || kinds.flags() || kinds.colors())
            cache.replaceAll((k, r) -> !inScope(k, root, prefix, recursive, sep) ? r
                    : new Rating(kinds.stars() ? 0 : r.stars(),
                                 kinds.flags() ? Flag.NONE : r.flag(),
                                 kinds.colors() ? ColorLabel.NONE : r.color()));
        if (kinds.tags() || kinds.aiBadges()) {
            // A library-wide clear rebuilds both memos. A scoped clear refreshes the root key and
            // everything under its prefix.
            if (root == null) reloadTagsAndNda();
            else { refreshMemo(List.of(root)); refreshMemoUnder(prefix); }
        }
        // Listeners get ALL_KEYS even when only tags changed.
        notifyListeners(ALL_KEYS);
        return affected;
    }

    /**
     * Returns null for an unknown key and on a read error.
     */
    public synchronized Fingerprints.Fingerprint fingerprint(String key) {
        if (conn == null || key == null) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT size, mtime, edges FROM file_fingerprint WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Fingerprints.Fingerprint(
                        rs.getLong(1), rs.getLong(2), rs.getString(3)) : null;
            }
        } catch (Exception e) {
            log.warn("fingerprint read failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The upsert replaces all three fingerprint fields for an existing path.
     */
    public synchronized void putFingerprint(String key, Fingerprints.Fingerprint fp) {
        if (conn == null || key == null || fp == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_fingerprint(path, size, mtime, edges) VALUES(?, ?, ?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
                + "mtime=excluded.mtime, edges=excluded.edges")) {
            ps.setString(1, key); ps.setLong(2, fp.size());
            ps.setLong(3, fp.mtime()); ps.setString(4, fp.edges());
            ps.executeUpdate();
        } catch (Exception e) {
            log.warn("fingerprint write failed: " + e.getMessage());
        }
    }

    /**
     * Direct children only, as in scopeClause. Tables whose column probe is empty or fails are
     * skipped.
     */
    public synchronized List<String> keysWithDataIn(String folder) {
        var out = new ArrayList<String>();
        if (conn == null || folder == null || folder.isEmpty()) return out;
        String sep = separatorOf(folder);
        String prefix = prefixOf(folder, sep);
        int len = prefix.codePointCount(0, prefix.length());
        StringBuilder sql = new StringBuilder();
        int sources = 0;
        for (String t : new String[]{"file_metadata", "file_tags", "iptc_metadata"}) {
            // MetadataCarry.columns probes each table. A table that reports no columns or fails
            // the probe adds no branch.
            try { if (MetadataCarry.columns(conn, t).isEmpty()) continue; }
            catch (SQLException e) { continue; }   // treat probe failure as absent
            // The post-increment puts " UNION " before every branch except the first.
            if (sources++ > 0) sql.append(" UNION ");
            sql.append("SELECT path FROM ").append(t)
               .append(" WHERE substr(path, 1, ?) = ? AND instr(substr(path, ?), ?) = 0");
        }
        if (sources == 0) return out;
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int i = 1;
            // Each branch binds four parameters in the order its clause uses them: length, prefix,
            // start position and separator.
            for (int s = 0; s < sources; s++) {
                ps.setInt(i++, len); ps.setString(i++, prefix);
                ps.setInt(i++, len + 1); ps.setString(i++, sep);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (Exception e) { log.warn("keysWithDataIn failed: " + e.getMessage()); }
        return out;
    }

    /**
     * Only LOCAL keys on a connected volume whose file is missing count as orphans. Keys on
     * disconnected drives, non-local keys and keys that fail to parse or check are never deleted.
     */
    static List<String> findOrphans(Collection<String> keys, LocalVolumes vols) {
        var orphans = new ArrayList<String>();
        for (String k : keys) {
            StableKey.Parsed p = StableKey.parse(k);
            if (p == null || p.source() != FileItem.Source.LOCAL) continue;
            try {
                // The connected-volume test comes first, so a file on an unplugged drive is never
                // taken for a deleted one.
                if (vols.isConnected(k) && !new File(k).exists()) orphans.add(k);
            } catch (Exception ignored) {   // malformed key: never a deletion cause
            }
        }
        return orphans;
    }

    /**
     * field is the stored name of the sort column. asc is true for ascending.
     */
    public record FolderSort(String field, boolean asc) {}
    /**
     * Returns null when the folder has no saved sort, as well as on error.
     */
    public FolderSort getFolderSort(String folderKey) {
        if (conn == null || folderKey == null || folderKey.isEmpty()) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT sort_field, sort_asc FROM folder_sort WHERE folder_key = ?")) {
            ps.setString(1, folderKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new FolderSort(rs.getString(1), rs.getInt(2) != 0);
            }
        } catch (SQLException e) {
            log.warn("getFolderSort failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each call also refreshes updated, so the row's time records the latest choice.
     */
    public void setFolderSort(String folderKey, String field, boolean asc) {
        if (conn == null || folderKey == null || folderKey.isEmpty() || field == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO folder_sort(folder_key, sort_field, sort_asc, updated) "
                + "VALUES(?, ?, ?, ?) "
                + "ON CONFLICT(folder_key) DO UPDATE SET "
                + "  sort_field = excluded.sort_field, "
                + "  sort_asc   = excluded.sort_asc, "
                + "  updated    = excluded.updated")) {
            ps.setString(1, folderKey);
            ps.setString(2, field);
            ps.setInt(3, asc ? 1 : 0);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("setFolderSort failed: " + e.getMessage());
        }
    }

    /**
     * Removes the sort choice of every folder at once.
     */
    public void clearAllFolderSort() {
        if (conn == null) return;
        try (Statement st = conn.createStatement()) {
            st.execute("DELETE FROM folder_sort");
        } catch (SQLException e) {
            log.warn("clearAllFolderSort failed: " + e.getMessage());
        }
    }

    /**
     * Returns an insertion-ordered map of file key to position, ascending by position.
     */
    public Map<String, Integer> getManualOrder(String folderKey) {
        var out = new LinkedHashMap<String, Integer>();
        if (conn == null || folderKey == null || folderKey.isEmpty()) return out;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT file_key, position FROM folder_manual_order "
                + "WHERE folder_key = ? ORDER BY position ASC")) {
            ps.setString(1, folderKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            log.warn("getManualOrder failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * The lock is held from the start of the transaction to the end; if starting fails, it is
     * released right away.
     */
    public void replaceManualOrder(String folderKey, Map<String, Integer> order) {
        if (conn == null || folderKey == null || folderKey.isEmpty()) return;
        // A null order is treated as empty, which deletes the folder's rows and inserts none.
        if (order == null) order = Collections.emptyMap();
        boolean old;
        try {
            Database.metadataLock.lock();
            old = conn.getAutoCommit();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            Database.metadataLock.unlock();
            log.warn("replaceManualOrder begin failed: " + e.getMessage());
            return;
        }
        try {
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM folder_manual_order WHERE folder_key = ?")) {
                del.setString(1, folderKey);
                del.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT INTO folder_manual_order(folder_key, file_key, position) "
                    + "VALUES(?, ?, ?)")) {
                // Positions are stored as given. Only the folder and file pair must be unique, so
                // duplicate positions are accepted.
                for (var en : order.entrySet()) {
                    ins.setString(1, folderKey);
                    ins.setString(2, en.getKey());
                    ins.setInt(3, en.getValue());
                    ins.addBatch();
                }
                ins.executeBatch();
            }
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException ignore) {}
            log.warn("replaceManualOrder failed: " + e.getMessage());
        } finally {
            try { conn.setAutoCommit(old); } catch (SQLException ignore) {}
            Database.metadataLock.unlock();
        }
    }

    /**
     * Runs without metadataLock and outside any transaction.
     */
    public void clearManualOrder(String folderKey) {
        if (conn == null || folderKey == null || folderKey.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM folder_manual_order WHERE folder_key = ?")) {
            ps.setString(1, folderKey);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("clearManualOrder failed: " + e.getMessage());
        }
    }


    /**
     * Scans one folder, not its subfolders. It returns how many images had data changed by their
     * sidecar.
     */
    public synchronized int mergeExternalEdits(File folder) {
        if (conn == null || folder == null || !folder.isDirectory()) return 0;
        File[] files = folder.listFiles();
        // listFiles returns null when the folder cannot be read, so an unreadable folder yields 0.
        if (files == null) return 0;

        int merged = 0;
        for (File img : files) {
            if (!img.isFile()) continue;
            String nm = img.getName();
            // Hidden files are skipped. A sidecar is the image stem plus ".xmp" in the same
            // folder.
            if (nm.startsWith(".") || nm.startsWith("._")) continue;
            int dot = nm.lastIndexOf('.');
            if (dot < 0) continue;
            String stem = nm.substring(0, dot);
            // Example: "IMG_1.CR2" gives stem "IMG_1", extension "cr2" and sidecar "IMG_1.xmp".
            // The extension is lowercased because isMediaExt matches lowercase only.
            String ext = nm.substring(dot + 1).toLowerCase();
            if (!isMediaExt(ext)) continue;

            // The sidecar name drops the image extension, so two images sharing a stem use the
            // same sidecar file.
            File xmp = new File(folder, stem + ".xmp");
            if (!xmp.isFile()) continue;

            String key = StableKey.of(img);
            long mt = xmp.lastModified();
            // Sidecars already merged at their current mtime, or older than the store's own last
            // edit when never seen, are skipped without being read.
            if (!shouldReadSidecar(key, mt)) continue;

            XmpSidecarService.Snapshot snap = XmpSidecarService.readAll(xmp);
            // An empty or unreadable snapshot changes nothing but still reaches markSidecarSeen
            // below.
            if (snap != null && !snap.isEmpty() && mergeSnapshot(key, snap)) merged++;
            // Recorded even when nothing changed, so the same sidecar mtime is not read again.
            markSidecarSeen(key, mt);
        }
        return merged;
    }

    public synchronized boolean shouldReadSidecar(String key, long mtime) {
        long seen = sidecarSeen(key);
        // If this sidecar was never seen, it is read only when it is newer than the store's own
        // last edit; with no row, updated is 0, so any positive mtime counts. Once seen, any
        // change of mtime, older or newer, triggers a read. Example: updated 1000 and an unseen
        // sidecar at 900 is skipped; after a sidecar at 900 has been recorded, a change to 950 is
        // read.
        return seen < 0 ? mtime > getUpdatedByKey(key) : mtime != seen;
    }

    /**
     * Returns -1 when the key has no row or on error, which shouldReadSidecar treats as never
     * seen.
     */
    public synchronized long sidecarSeen(String key) {
        if (conn == null || key == null) return -1;
        try {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT mtime FROM sidecar_seen WHERE path = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : -1;
                }
            }
        } catch (Exception e) { return -1; }
    }

    /**
     * The upsert keeps one mtime per key, the last one merged.
     */
    public synchronized void markSidecarSeen(String key, long mtime) {
        if (conn == null || key == null || key.isEmpty()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO sidecar_seen(path, mtime) VALUES(?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET mtime=excluded.mtime")) {
            ps.setString(1, key);
            ps.setLong(2, mtime);
            ps.executeUpdate();
        } catch (Exception e) { log.warn("markSidecarSeen failed: " + e.getMessage()); }
    }

    /**
     * For callers that already hold a parsed snapshot. It applies the same gate and marking as
     * mergeExternalEdits does per file.
     */
    public synchronized boolean mergeSidecar(String key, long mtime, XmpSidecarService.Snapshot snap) {
        if (conn == null || key == null || key.isEmpty()) return false;
        // The gate runs before the snapshot is looked at, so a null snapshot with an unchanged
        // mtime is not marked again.
        if (!shouldReadSidecar(key, mtime)) return false;       // already merged
        boolean changed = (snap != null && !snap.isEmpty()) && mergeSnapshot(key, snap);
        markSidecarSeen(key, mtime);
        return changed;
    }

    /**
     * Fields missing from the sidecar keep the store's values. A blank sidecar comment never
     * clears one. Tags are only added, never removed. One timestamp is used for the rating and the
     * comment.
     */
    private boolean mergeSnapshot(String key, XmpSidecarService.Snapshot snap) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Built at most once per call, when the first non-empty tag list appears.
        Map<String, Tag> byName = null;

        Rating disk = getByKey(key);
        int stars = snap.stars() != null ? snap.stars() : disk.stars();
        Flag flag = snap.flag() != null ? snap.flag() : disk.flag();
        ColorLabel color = snap.color() != null ? snap.color() : disk.color();
        // Example: stored (2, NONE, NONE) with a snapshot holding only stars 4 becomes (4, NONE,
        // NONE). A snapshot matching the stored rating writes nothing.
        if (stars != disk.stars() || flag != disk.flag() || color != disk.color()) {
            Rating next = new Rating(stars, flag, color);
            cache.put(key, next);
            // persistRatingAt stamps updated with the shared now and does not take metadataLock,
            // unlike persist.
            persistRatingAt(key, next, now);
            notifyListeners(key);
            changed = true;
        }

        // Only a non-blank sidecar comment that differs from the stored one is written.
        if (snap.comment() != null && !snap.comment().isBlank()) {
            String onDisk = getCommentByKey(key);
            if (!snap.comment().equals(onDisk)) {
                setCommentAt(key, snap.comment(), now);
                changed = true;
            }
        }

        if (snap.tags() != null && !snap.tags().isEmpty()) {
            if (byName == null) {
                byName = new HashMap<>();
                // Names are lowercased to match the NOCASE tag column. Scan tag names map to
                // SKIP_TAG, so a sidecar can never attach a scan tag; unknown names create a new
                // tag.
                for (Tag t : allTags()) byName.put(t.name().toLowerCase(),
                        isScanTag(t.id()) ? SKIP_TAG : t);
            }
            // Read from the memo before any tag is added, and then tracked in have, so a name
            // listed twice in one snapshot is added once.
            List<Tag> onDisk = tagsByKey(key);
            Set<Integer> have = new HashSet<>();
            for (Tag t : onDisk) have.add(t.id());
            for (String s : snap.tags()) {
                String nm = s.toLowerCase();
                Tag tag = byName.get(nm);
                // An identity check, so only the marker placed for scan tag names matches.
                if (tag == SKIP_TAG) continue;
                if (tag == null) {
                    // A name unknown to byName creates a new top-level tag with the default color.
                    tag = createTag(s, "#4a9eff");
                    // The created tag is remembered under its lowercased name, so the same name
                    // later in the snapshot reuses it instead of failing on the UNIQUE column.
                    if (tag != null) byName.put(nm, tag);
                }
                if (tag != null && !have.contains(tag.id())) {
                    addTagByKey(key, tag.id());
                    have.add(tag.id());
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Compared by identity only; its fields are never read.
     */
    private static final Tag SKIP_TAG = new Tag(-1, "", "", null);

    /**
     * Called after the monitor is released in removeScanTags, restoreScanTags and setCaptureDate,
     * and from within synchronized methods elsewhere.
     */
    private void notifyListeners(String key) {
        for (Consumer<String> l : listeners) {
            try { l.accept(key); } catch (Exception ignored) {}
        }
    }

    /**
     * Only unset fields are filled from the external values, and persist stamps updated with the
     * current time.
     */
    public synchronized boolean seedFromExternal(String key, Integer stars,
                                                 Flag flag, ColorLabel color) {
        if (key == null || key.isEmpty()) return false;
        Rating cur = getByKey(key);
        Rating next = fillUnset(cur, stars, flag, color);
        // Records compare by component, so a result equal to the current rating writes nothing and
        // returns false.
        if (next.equals(cur)) return false;
        cache.put(key, next);
        persist(key, next);
        notifyListeners(key);
        return true;
    }

    /**
     * Only fields still unset are filled. Stars count as unset at 0 and are taken only when the
     * incoming value is above 0. Example: current (0, PICK, NONE) with (3, REJECT, RED) gives (3,
     * PICK, RED).
     */
    static Rating fillUnset(Rating cur, Integer stars, Flag flag, ColorLabel color) {
        int s = cur.stars() == 0 && stars != null && stars > 0 ? stars : cur.stars();
        Flag f = cur.flag() == Flag.NONE && flag != null ? flag : cur.flag();
        ColorLabel c = cur.color() == ColorLabel.NONE && color != null ? color : cur.color();
        return new Rating(s, f, c);
    }

    public synchronized boolean embeddedScanned(String key, long stamp) {
        // With no store or on a read error this reports "scanned", so nothing is re-imported.
        // Otherwise only an exact stamp match counts.
        if (conn == null || key == null) return true;   // no store → don't rescan
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT stamp FROM embedded_import WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and a different stamp both give false, so a changed stamp triggers
                // a new import.
                return rs.next() && rs.getLong(1) == stamp;
            }
        } catch (SQLException e) {
            return true;
        }
    }

    /**
     * The upsert overwrites the previous stamp for the key.
     */
    public synchronized void markEmbeddedScanned(String key, long stamp) {
        if (conn == null || key == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO embedded_import(path, stamp) VALUES(?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET stamp=excluded.stamp")) {
            ps.setString(1, key);
            ps.setLong(2, stamp);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("embedded_import mark failed: " + e.getMessage());
        }
    }


    /**
     * Uses the same upsert as persist, but with the caller's timestamp and without metadataLock.
     */
    private void persistRatingAt(String key, Rating r, long ts) {
        if (conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_metadata(path, stars, flag, comment, color_label, updated) "
                + "VALUES(?, ?, ?, NULL, ?, ?) "
                + "ON CONFLICT(path) DO UPDATE SET stars=excluded.stars, flag=excluded.flag, "
                + "color_label=excluded.color_label, updated=excluded.updated")) {
            ps.setString(1, key);
            ps.setInt(2, r.stars());
            ps.setString(3, r.flag().name());
            ps.setString(4, r.color().name());
            ps.setLong(5, ts);
            ps.executeUpdate();
        } catch (Exception e) {
            log.error("persistRatingAt failed: " + e.getMessage());
        }
    }

    /**
     * Works like setCommentByKey, but with the caller's timestamp, so a sidecar merge can give its
     * rating and comment the same updated time.
     */
    private void setCommentAt(String key, String comment, long ts) {
        if (conn == null || key == null || key.isEmpty()) return;
        String c = comment == null ? "" : comment;
        if (c.trim().isEmpty()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE file_metadata SET comment=NULL, updated=? WHERE path=?")) {
                ps.setLong(1, ts); ps.setString(2, key); ps.executeUpdate();
            } catch (Exception e) { log.error("setCommentAt (clear) failed: " + e.getMessage()); }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO file_metadata(path, stars, flag, comment, updated) "
                    + "VALUES(?, 0, 'NONE', ?, ?) "
                    + "ON CONFLICT(path) DO UPDATE SET comment=excluded.comment, updated=excluded.updated")) {
                ps.setString(1, key); ps.setString(2, c); ps.setLong(3, ts);
                ps.executeUpdate();
            } catch (Exception e) { log.error("setCommentAt (upsert) failed: " + e.getMessage()); }
        }
        // Listeners are told even when the statement failed.
        notifyListeners(key);
    }
    /**
     * Creates a blank row if needed, so the timestamp exists even for files with no marks.
     */
    private void bumpUpdatedAt(String key, long ms) {
        if (conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO file_metadata(path, stars, flag, color_label, updated) "
                + "VALUES(?, 0, 'NONE', 'NONE', ?) "
                + "ON CONFLICT(path) DO UPDATE SET updated=excluded.updated")) {
            ps.setString(1, key);
            ps.setLong(2, ms);
            ps.executeUpdate();
        } catch (Exception e) { log.warn("bumpUpdatedAt failed: " + e.getMessage()); }
    }

    /**
     * 0 when there is no row. shouldReadSidecar relies on this, so any positive sidecar mtime
     * counts as newer.
     */
    private long getUpdatedByKey(String key) {
        if (conn == null || key == null || key.isEmpty()) return 0L;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT updated FROM file_metadata WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException ignored) {}
        return 0L;
    }

    /**
     * Expects a lowercase extension without the dot.
     */
    public static boolean isMediaExt(String ext) {
        // Uppercase input matches nothing, so callers must lowercase first, as mergeExternalEdits
        // does.
        return switch (ext) {
            case "jpg","jpeg","png","gif","bmp","webp","tiff","tif",
                "psd","heic","heif",
                "cr2","cr3","nef","nrw","arw","srf","sr2","raf",
                "dng","orf","pef","rw2","raw","x3f",
                "srw","arq","ori","rwl","crw",
                "3fr","fff","iiq","mrw",
                "dcr","kdc","erf","mef","mos","mdc","sti" -> true;
            default -> false;
        };
    }
    
    /**
     * The list allows duplicates: adding the same listener twice makes it run twice, and removing
     * it takes out only its first occurrence.
     */
    public void addChangeListener(Consumer<String> l)    { listeners.add(l); }
    public void removeChangeListener(Consumer<String> l) { listeners.remove(l); }
}
