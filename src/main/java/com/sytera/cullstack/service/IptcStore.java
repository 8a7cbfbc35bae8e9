package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores IPTC metadata per file in the {@code iptc_metadata} table,
 * keyed by {@link StableKey}, plus named field templates.
 * <p>
 * Each {@link Field} pairs a column with an XMP / IPTC property name.
 */
public final class IptcStore {

    private static final Logger log = LoggerFactory.getLogger(IptcStore.class);

    /**
     * Synchronized so the constructor's schema setup runs once. If it throws, instance stays null
     * and the next call tries again; the SQLException is wrapped so callers need not declare it.
     */
    private static volatile IptcStore instance;
    public static synchronized IptcStore get() {
        if (instance == null) {
            try { instance = new IptcStore(); }
            catch (SQLException e) {
                throw new RuntimeException("Failed to open IPTC store: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * The IPTC fields we model. Each entry pairs a SQLite column with
     * its XMP property name and a maximum length.
     */
    public enum Field {
        /**
         * Adding a Field needs a Record component, cases in get and with (the exhaustive switches
         * will not compile otherwise), the SELECT lists and positional indices in readByKey and
         * getAll, the column lists in upsertRecord, and an ALTER in the constructor. Templates
         * store values under the column name, so renaming a column makes decodeRecord skip that
         * value in saved templates.
         */
        TITLE    ("title",    "dc:title",                      64),
        HEADLINE ("headline", "photoshop:Headline",           256),
        COPYRIGHT("copyright","dc:rights",                    128),
        CREATOR  ("creator",  "dc:creator",                    32),
        CREDIT   ("credit",   "photoshop:Credit",              32),
        SOURCE   ("source",   "photoshop:Source",              32),
        DATE_CREATED ("date_created", "photoshop:DateCreated", 20),
        CITY     ("city",     "photoshop:City",                64),
        STATE    ("state",    "photoshop:State",               64),
        COUNTRY  ("country",  "photoshop:Country",             64),
        LOCATION ("location", "Iptc4xmpCore:Location",        256),
        JOB_ID   ("job_id",   "photoshop:TransmissionReference", 64),
        RIGHTS_USAGE   ("rights_usage",   "xmpRights:UsageTerms", 512),
        COPYRIGHT_STATUS("copyright_status","xmpRights:Marked",     16),
        CONTACT_EMAIL  ("contact_email",  "Iptc4xmpCore:CiEmailWork",   128),
        CONTACT_URL    ("contact_url",    "Iptc4xmpCore:CiUrlWork",     256);

        public final String column;
        public final String xmpName;
        public final int maxLength;
        Field(String column, String xmp, int maxLength) {
            this.column = column; this.xmpName = xmp; this.maxLength = maxLength;
        }
    }

    /**
     * One row's worth of metadata. Immutable; {@link #with} returns a
     * copy with one field replaced (blank values become null).
     */
    public record Record(
        String title, String headline, String copyright, String creator,
        String credit, String source,
        String dateCreated, String city, String state, String country,
        String location,
        String jobId,
        String rightsUsage, String copyrightStatus,
        String contactEmail, String contactUrl) {

        /**
         * Returned for a missing row, an empty key and a failed query alike, so callers cannot
         * tell these cases apart.
         */
        public static final Record EMPTY = new Record(null, null, null, null, null, null,
                                                       null, null, null, null, null,
                                                       null, null, null, null, null);

        /**
         * Blank counts as empty, and writeRecord deletes the row for such a record.
         */
        public boolean isEmpty() {
            return blank(title) && blank(headline) && blank(copyright) && blank(creator)
                && blank(credit) && blank(source)
                && blank(dateCreated) && blank(city) && blank(state) && blank(country)
                && blank(location)
                && blank(jobId)
                && blank(rightsUsage) && blank(copyrightStatus)
                && blank(contactEmail) && blank(contactUrl);
        }

        public String get(Field f) {
            return switch (f) {
                case TITLE          -> title;
                case HEADLINE       -> headline;
                case COPYRIGHT      -> copyright;
                case CREATOR        -> creator;
                case CREDIT         -> credit;
                case SOURCE         -> source;
                case DATE_CREATED   -> dateCreated;
                case CITY           -> city;
                case STATE          -> state;
                case COUNTRY        -> country;
                case LOCATION       -> location;
                case JOB_ID         -> jobId;
                case RIGHTS_USAGE   -> rightsUsage;
                case COPYRIGHT_STATUS -> copyrightStatus;
                case CONTACT_EMAIL  -> contactEmail;
                case CONTACT_URL    -> contactUrl;
            };
        }

        public Record with(Field f, String v) {
            // Blank input is stored as null, so "" and "  " compare equal to an unset field in
            // isEmpty and in equals.
            String s = blank(v) ? null : v;
            return switch (f) {
                case TITLE          -> new Record(s, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case HEADLINE       -> new Record(title, s, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case COPYRIGHT      -> new Record(title, headline, s, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case CREATOR        -> new Record(title, headline, copyright, s, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case CREDIT         -> new Record(title, headline, copyright, creator, s, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case SOURCE         -> new Record(title, headline, copyright, creator, credit, s, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case DATE_CREATED   -> new Record(title, headline, copyright, creator, credit, source, s, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case CITY           -> new Record(title, headline, copyright, creator, credit, source, dateCreated, s, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case STATE          -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, s, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case COUNTRY        -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, s, location, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case LOCATION       -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, s, jobId, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case JOB_ID         -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, s, rightsUsage, copyrightStatus, contactEmail, contactUrl);
                case RIGHTS_USAGE   -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, s, copyrightStatus, contactEmail, contactUrl);
                case COPYRIGHT_STATUS -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, s, contactEmail, contactUrl);
                case CONTACT_EMAIL  -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, s, contactUrl);
                case CONTACT_URL    -> new Record(title, headline, copyright, creator, credit, source, dateCreated, city, state, country, location, jobId, rightsUsage, copyrightStatus, contactEmail, s);
            };
        }

        private static boolean blank(String s) { return s == null || s.isBlank(); }
    }

    // ---------- internals ----------

    private final Connection conn;

    private IptcStore() throws SQLException {
        this.conn = Database.metadata();
        try (Statement s = conn.createStatement()) {
            // Create the row schema. Older databases lack the extended
            // columns (date_created, city, etc.); ALTER TABLE them in.
            s.execute("""
                CREATE TABLE IF NOT EXISTS iptc_metadata (
                    path      TEXT PRIMARY KEY,
                    title     TEXT,
                    headline  TEXT,
                    copyright TEXT,
                    creator   TEXT,
                    credit    TEXT,
                    source    TEXT,
                    updated   INTEGER NOT NULL
                )
                """);
            // ALTER TABLE ADD COLUMN fails on a column that already exists, so the current names
            // are read first. A freshly created table also goes through these ALTERs, because
            // CREATE lists only the original columns. Added columns are nullable, so older rows
            // read them as null.
            Set<String> existing = new HashSet<>();
            try (var rs = s.executeQuery("PRAGMA table_info(iptc_metadata)")) {
                while (rs.next()) existing.add(rs.getString("name"));
            }
            if (!existing.contains("date_created"))    s.execute("ALTER TABLE iptc_metadata ADD COLUMN date_created TEXT");
            if (!existing.contains("city"))            s.execute("ALTER TABLE iptc_metadata ADD COLUMN city TEXT");
            if (!existing.contains("state"))           s.execute("ALTER TABLE iptc_metadata ADD COLUMN state TEXT");
            if (!existing.contains("country"))         s.execute("ALTER TABLE iptc_metadata ADD COLUMN country TEXT");
            if (!existing.contains("location"))        s.execute("ALTER TABLE iptc_metadata ADD COLUMN location TEXT");
            if (!existing.contains("job_id"))          s.execute("ALTER TABLE iptc_metadata ADD COLUMN job_id TEXT");
            if (!existing.contains("rights_usage"))    s.execute("ALTER TABLE iptc_metadata ADD COLUMN rights_usage TEXT");
            if (!existing.contains("copyright_status")) s.execute("ALTER TABLE iptc_metadata ADD COLUMN copyright_status TEXT");
            if (!existing.contains("contact_email"))   s.execute("ALTER TABLE iptc_metadata ADD COLUMN contact_email TEXT");
            if (!existing.contains("contact_url"))     s.execute("ALTER TABLE iptc_metadata ADD COLUMN contact_url TEXT");

            // Templates: named Record snapshots, one row per name with
            // the field set encoded by encodeRecord.
            s.execute("""
                CREATE TABLE IF NOT EXISTS iptc_templates (
                    name       TEXT PRIMARY KEY COLLATE NOCASE,
                    fields     TEXT NOT NULL,
                    updated    INTEGER NOT NULL
                )
                """);
        }
    }

    /** Reads metadata for {@code file}, or {@link Record#EMPTY} if
     *  nothing has been stored yet. */
    public Record get(File file) { return getByKey(StableKey.of(file)); }

    public Record get(FileItem item) {
        if (item == null) return Record.EMPTY;
        return getByKey(StableKey.of(item));
    }

    private Record getByKey(String key) {
        // A SQL error reads as EMPTY.
        try { return readByKey(key); }
        catch (SQLException e) { log.error("IptcStore.getByKey failed: " + e.getMessage()); return Record.EMPTY; }
    }

    private Record readByKey(String key) throws SQLException {
        // A null or empty key returns EMPTY without querying. A SQL error is thrown to the caller.
        if (key == null || key.isEmpty()) return Record.EMPTY;
        String sql = "SELECT title, headline, copyright, creator, credit, source, "
                   + "date_created, city, state, country, location, "
                   + "job_id, rights_usage, copyright_status, contact_email, contact_url "
                   + "FROM iptc_metadata WHERE path = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Record.EMPTY;
                // Constructor arguments are positional: index 1 is title, and the order must
                // follow the SELECT list above.
                return new Record(
                    rs.getString(1),  rs.getString(2),  rs.getString(3), rs.getString(4),
                    rs.getString(5),  rs.getString(6),
                    rs.getString(7),  rs.getString(8),  rs.getString(9), rs.getString(10),
                    rs.getString(11), rs.getString(12),
                    rs.getString(13), rs.getString(14),
                    rs.getString(15), rs.getString(16));
            }
        }
    }

    /**
     * Returns the {@code updated} epoch-millis for the row, or 0L if
     * no row exists.
     */
    public long getUpdatedTimestamp(FileItem item) {
        // Returns 0 for a null item, an unresolvable key, a missing row or a failed query.
        if (item == null) return 0;
        String key = StableKey.of(item);
        if (key == null || key.isEmpty()) return 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT updated FROM iptc_metadata WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) { return 0; }
    }

    /**
     * Bulk read — for a list of items, returns an item-to-Record map
     * in a single SQL {@code IN} query. Items missing from the table
     * map to {@link Record#EMPTY}, so callers can iterate the key set
     * without null checks.
     */
    public Map<FileItem, Record> getAll(List<FileItem> items) {
        if (items == null || items.isEmpty()) return Collections.emptyMap();
        // Key by stable key. Multiple FileItem instances can resolve to
        // the same row; the result map associates the LAST matching
        // item per key.
        Map<String, FileItem> byKey = new LinkedHashMap<>();
        // Null items are skipped. Only one item is kept per key, so the placeholder count below is
        // the number of distinct keys.
        for (FileItem fi : items) if (fi != null) byKey.put(StableKey.of(fi), fi);
        if (byKey.isEmpty()) return Collections.emptyMap();
        StringBuilder sql = new StringBuilder(
                "SELECT path, title, headline, copyright, creator, credit, source, "
              + "date_created, city, state, country, location, "
              + "job_id, rights_usage, copyright_status, contact_email, contact_url "
              + "FROM iptc_metadata WHERE path IN (");
        // For three distinct keys this builds "IN (?,?,?)". The binding loop iterates the same
        // map, so parameter positions line up with the keys.
        for (int i = 0; i < byKey.size(); i++) {
            if (i > 0) sql.append(',');
            sql.append('?');
        }
        sql.append(')');

        Map<FileItem, Record> out = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int idx = 1;
            for (String k : byKey.keySet()) ps.setString(idx++, k);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString(1);
                    FileItem fi = byKey.get(key);
                    if (fi == null) continue;
                    Record r = new Record(
                        rs.getString(2),  rs.getString(3),  rs.getString(4), rs.getString(5),
                        rs.getString(6),  rs.getString(7),
                        rs.getString(8),  rs.getString(9),  rs.getString(10), rs.getString(11),
                        rs.getString(12), rs.getString(13),
                        rs.getString(14), rs.getString(15),
                        rs.getString(16), rs.getString(17));
                    out.put(fi, r);
                }
            }
        } catch (SQLException e) {
            // After a failure the fill loop below still maps every item to EMPTY.
            log.error("IptcStore.getAll failed: " + e.getMessage());
        }
        // Fill in EMPTY for any item the query didn't return.
        for (FileItem fi : byKey.values()) out.putIfAbsent(fi, Record.EMPTY);
        return out;
    }

    /**
     * Writes one field for one file, preserving all other fields.
     * Requests an XMP write via {@link XmpSidecarService} if the file
     * exists locally, and fires {@link #fireChange} so listeners
     * refresh.
     */
    public void setField(FileItem item, Field field, String value) {
        if (item == null) return;
        // Read-modify-write: every other field keeps its current stored value.
        Record cur;
        try { cur = readByKey(StableKey.of(item)); }
        catch (SQLException e) { log.error("IptcStore.setField read failed: " + e.getMessage()); return; }
        Record next = cur.with(field, value);
        writeRecord(StableKey.of(item), next);
        // writeRecord logs errors and does not throw, so listeners and the sidecar write still run
        // after a failed write.
        fireChange(StableKey.of(item));
        if (item.isLocal() && item.getLocalFile() != null) {
            XmpSidecarService.writeFor(item.getLocalFile());
        }
    }

    /**
     * Applies a single field/value to every FileItem in {@code items}.
     * Single-transaction batch version of {@link #setField}; per-file
     * XMP writes still happen after the commit.
     */
    public void setFieldBatch(List<FileItem> items, Field field, String value) {
        if (items == null || items.isEmpty()) return;
        boolean prev;
        try {
            // The lock is held for the whole transaction. It is released on every exit path: here
            // if begin fails, otherwise in the finally below.
            com.sytera.cullstack.service.Database.metadataLock.lock();
            prev = conn.getAutoCommit();
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            com.sytera.cullstack.service.Database.metadataLock.unlock();
            log.error("IptcStore batch begin failed: " + e.getMessage()); return;
        }
        // Track keys for the post-commit fireChange pass.
        List<String> changedKeys = new ArrayList<>(items.size());
        try {
            for (FileItem item : items) {
                if (item == null) continue;
                String key = StableKey.of(item);
                // This read runs inside the open transaction, so it sees rows already written
                // earlier in this loop.
                Record next = readByKey(key).with(field, value);
                upsertRecord(key, next);
                changedKeys.add(key);
            }
            // A failed read, write or commit reaches the rollback below.
            conn.commit();
        } catch (SQLException e) {
            try { conn.rollback(); } catch (SQLException ignored) {}
            log.error("IptcStore batch failed: " + e.getMessage());
            // The return skips change events and sidecar writes. The finally still restores
            // auto-commit and releases the lock.
            return;
        } finally {
            // Restores the caller's previous auto-commit mode rather than forcing true.
            try { conn.setAutoCommit(prev); } catch (SQLException ignored) {}
            com.sytera.cullstack.service.Database.metadataLock.unlock();
        }
        // Events fire after commit and after unlocking. Listeners that read back see committed
        // rows and do not run under the lock.
        for (String k : changedKeys) fireChange(k);
        // Sidecar writes, symmetric with single-item setField.
        for (FileItem item : items) {
            if (item == null) continue;
            if (item.isLocal() && item.getLocalFile() != null) {
                XmpSidecarService.writeFor(item.getLocalFile());
            }
        }
    }

    /** Replaces the entire row in one shot. */
    public void setAll(FileItem item, Record record) {
        if (item == null || record == null) return;
        // Blank fields are stored as NULL, and an all-blank record deletes the row.
        writeRecord(StableKey.of(item), record);
        fireChange(StableKey.of(item));
        if (item.isLocal() && item.getLocalFile() != null) {
            XmpSidecarService.writeFor(item.getLocalFile());
        }
    }

    private void writeRecord(String key, Record r) {
        try { upsertRecord(key, r); }
        catch (SQLException e) { log.error("IptcStore writeRecord failed: " + e.getMessage()); }
    }

    private void upsertRecord(String key, Record r) throws SQLException {
        if (key == null || key.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Delete empty rows instead of leaving an all-NULL stub.
        if (r.isEmpty()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM iptc_metadata WHERE path = ?")) {
                ps.setString(1, key); ps.executeUpdate();
            }
            return;
        }
        String sql = """
            INSERT INTO iptc_metadata
                (path, title, headline, copyright, creator, credit, source,
                 date_created, city, state, country, location,
                 job_id, rights_usage, copyright_status, contact_email, contact_url,
                 updated)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(path) DO UPDATE SET
                title = excluded.title,
                headline = excluded.headline,
                copyright = excluded.copyright,
                creator = excluded.creator,
                credit = excluded.credit,
                source = excluded.source,
                date_created = excluded.date_created,
                city = excluded.city,
                state = excluded.state,
                country = excluded.country,
                location = excluded.location,
                job_id = excluded.job_id,
                rights_usage = excluded.rights_usage,
                copyright_status = excluded.copyright_status,
                contact_email = excluded.contact_email,
                contact_url = excluded.contact_url,
                updated = excluded.updated
            """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, blankToNull(r.title()));
            ps.setString(3, blankToNull(r.headline()));
            ps.setString(4, blankToNull(r.copyright()));
            ps.setString(5, blankToNull(r.creator()));
            ps.setString(6, blankToNull(r.credit()));
            ps.setString(7, blankToNull(r.source()));
            ps.setString(8, blankToNull(r.dateCreated()));
            ps.setString(9, blankToNull(r.city()));
            ps.setString(10, blankToNull(r.state()));
            ps.setString(11, blankToNull(r.country()));
            ps.setString(12, blankToNull(r.location()));
            ps.setString(13, blankToNull(r.jobId()));
            ps.setString(14, blankToNull(r.rightsUsage()));
            ps.setString(15, blankToNull(r.copyrightStatus()));
            ps.setString(16, blankToNull(r.contactEmail()));
            ps.setString(17, blankToNull(r.contactUrl()));
            // updated is reset on every upsert. mergeExternalEdits compares it against the
            // sidecar's lastModified; both are epoch milliseconds.
            ps.setLong(18, now);
            ps.executeUpdate();
        }
    }
    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s; }

    // ---------- change notifications ----------

    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    /** Register a callback fired with the written key after every write. */
    public void addChangeListener(Consumer<String> r) {
        if (r != null) listeners.add(r);
    }
    public void removeChangeListener(Consumer<String> r) {
        listeners.remove(r);
    }
    private void fireChange(String key) {
        // An exception in one listener does not stop the others or the write. CopyOnWriteArrayList
        // iterates a snapshot, so a listener may remove itself during the callback.
        for (var r : listeners) { try { r.accept(key); } catch (Throwable e) {} }
    }


    // ---------- templates ----------

    /**
     * Saves {@code record} under {@code name}. Overwrites an existing
     * template with the same name (case-insensitive). Null fields in
     * the record are not stored.
     */
    public synchronized void saveTemplate(String name, Record record) {
        if (name == null || name.isBlank() || record == null) return;
        String fields = encodeRecord(record);
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO iptc_templates(name, fields, updated) VALUES(?,?,?) "
              + "ON CONFLICT(name) DO UPDATE SET fields = excluded.fields, updated = excluded.updated")) {
            // The name is trimmed. Because the column is NOCASE, "Client" and "client" hit the
            // same row. On conflict only fields and updated change, so the stored name keeps its
            // first spelling.
            ps.setString(1, name.trim());
            ps.setString(2, fields);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) { log.error("IptcStore.saveTemplate failed: " + e.getMessage()); }
    }

    /** Deletes the named template. No-op if it doesn't exist. */
    public synchronized void deleteTemplate(String name) {
        if (name == null || name.isBlank()) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM iptc_templates WHERE name = ?")) {
            ps.setString(1, name.trim());
            ps.executeUpdate();
        } catch (SQLException e) { log.error("IptcStore.deleteTemplate failed: " + e.getMessage()); }
    }

    /** All template names, case-insensitive ascending. */
    public List<String> listTemplateNames() {
        // A query failure yields an empty list.
        List<String> out = new ArrayList<>();
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT name FROM iptc_templates ORDER BY name COLLATE NOCASE ASC")) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException ignored) {}
        return out;
    }

    /** Returns the saved Record for {@code name} or {@link Record#EMPTY}
     *  if missing. */
    public Record getTemplate(String name) {
        if (name == null || name.isBlank()) return Record.EMPTY;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT fields FROM iptc_templates WHERE name = ?")) {
            // Trimmed, case-insensitive match: " client " finds a template saved as "Client".
            // Errors read as EMPTY.
            ps.setString(1, name.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return decodeRecord(rs.getString(1));
            }
        } catch (SQLException ignored) {}
        return Record.EMPTY;
    }

    /**
     * Scans {@code folder} for adjacent {@code .xmp} sidecars and
     * back-fills any IptcStore rows that are blank for fields the
     * sidecar has populated. Returns the number of files updated.
     *
     * <p><b>Blank-only merge:</b> we never overwrite a field that's
     * already set in the DB, so a manual edit always wins.</p>
     *
     * <p><b>Idempotent:</b> sidecars whose mtime is not newer than the
     * row's {@code updated} stamp are skipped.</p>
     */
    public synchronized int mergeExternalEdits(File folder) {
        if (folder == null || !folder.isDirectory()) return 0;
        File[] children = folder.listFiles();
        if (children == null) return 0;
        int changed = 0;
        for (File f : children) {
            if (!f.isFile()) continue;
            String name = f.getName();
            // Skips hidden files, including "._" companion files.
            if (name.startsWith(".") || name.startsWith("._")) continue;
            int dot = name.lastIndexOf('.');
            if (dot < 0) continue;
            String base = name.substring(0, dot);
            // Only merge into rows for MEDIA siblings. A folder
            // containing photo.xmp + photo.jpg has exactly one
            // media file — the .jpg. Treat the .xmp as advisory.
            String extLower = name.substring(dot + 1).toLowerCase();
            // Example: "IMG_1.CR2" gives "cr2", and the sidecar looked for is exactly "IMG_1.xmp".
            // Two media files sharing a base name, such as x.jpg and x.cr2, are each filled from
            // the same x.xmp.
            if (!isMediaExt(extLower)) continue;
            File media = f;
            File sidecar = new File(folder, base + ".xmp");
            if (!sidecar.isFile()) continue;
            // Has the DB row been touched since the sidecar landed?
            String key = StableKey.of(media);
            long sidecarMtime = sidecar.lastModified();
            // A missing row reads as 0, so any existing sidecar is imported. A successful fill
            // stamps updated with the current time, which is later than the sidecar's mtime, so
            // the next scan skips it. If the fill changes nothing, updated is untouched and the
            // sidecar is read again on every scan.
            long dbUpdated = getUpdatedByKey(key);
            if (dbUpdated >= sidecarMtime) continue; // already imported
            Record existing = XmpSidecarService.readIptc(sidecar);
            if (existing == null || existing.isEmpty()) continue;
            if (fillBlanks(key, existing)) changed++;
        }
        return changed;
    }

    /** Writes only the blank target fields (value is null/blank) in
     *  {@code key}'s row; existing fields are kept. */
    public synchronized boolean fillBlanks(String key, Record incoming) {
        if (key == null || key.isEmpty() || incoming == null || incoming.isEmpty()) return false;
        Record current;
        try { current = readByKey(key); }
        catch (SQLException e) { log.error("IptcStore.fillBlanks read failed: " + e.getMessage()); return false; }
        Record next = filled(current, incoming);
        // Record equality compares field by field. With no change there is no write, no event, and
        // the timestamp is left as it was.
        if (next.equals(current)) return false;
        writeRecord(key, next);
        fireChange(key);
        return true;
    }

    /** Returns a copy of {@code base} where every blank field has been
     *  replaced with the corresponding non-blank value from
     *  {@code incoming}. Non-blank {@code base} fields win. */
    static Record filled(Record base, Record incoming) {
        Record next = base;
        for (Field f : Field.values()) {
            String cur = base.get(f);
            String in  = incoming.get(f);
            // Example: base has title "A" and city null; incoming has title "B" and city "C". The
            // result has title "A" and city "C".
            if ((cur == null || cur.isBlank()) && in != null && !in.isBlank()) {
                next = next.with(f, in);
            }
        }
        return next;
    }

    private long getUpdatedByKey(String key) {
        if (key == null || key.isEmpty()) return 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT updated FROM iptc_metadata WHERE path = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) { return 0; }
    }

    private static boolean isMediaExt(String ext) {
        return switch (ext) {
            case "jpg", "jpeg", "png", "gif", "bmp", "webp",
                 "tiff", "tif", "psd", "heic", "heif",
                 "cr2", "cr3", "nef", "nrw", "arw", "srf",
                 "sr2", "raf", "dng", "orf", "pef", "rw2",
                 "raw", "x3f", "srw", "arq", "ori", "rwl",
                 "crw", "3fr", "fff", "iiq", "mrw", "dcr",
                 "kdc", "erf", "mef", "mos", "mdc", "sti" -> true;
            default -> false;
        };
    }


    /** Serialiser: each non-null Field is emitted as
     *  {@code column:length:value}, entries separated by a newline.
     *  The length prefix lets us decode embedded ':' / '\n' safely. */
    private static String encodeRecord(Record r) {
        StringBuilder sb = new StringBuilder();
        for (Field f : Field.values()) {
            String v = r.get(f);
            if (v == null) continue;
            if (sb.length() > 0) sb.append('\n');
            // Example: title "a:b" encodes as "title:3:a:b". The decoder takes exactly 3 chars
            // after the second colon, so colons and newlines inside the value survive.
            sb.append(f.column).append(':').append(v.length()).append(':').append(v);
        }
        return sb.toString();
    }

    private static Record decodeRecord(String s) {
        if (s == null || s.isEmpty()) return Record.EMPTY;
        Record r = Record.EMPTY;
        int i = 0;
        int n = s.length();
        while (i < n) {
            // The column name runs up to the first colon; no Field column contains ':'.
            int colon1 = s.indexOf(':', i);
            if (colon1 < 0) break;
            int colon2 = s.indexOf(':', colon1 + 1);
            if (colon2 < 0) break;
            String column = s.substring(i, colon1);
            int len;
            try { len = Integer.parseInt(s.substring(colon1 + 1, colon2)); }
            catch (NumberFormatException e) { break; }
            int vstart = colon2 + 1;
            int vend   = vstart + len;
            // A value longer than the remaining text stops decoding, keeping the fields read so
            // far.
            if (vend > n) break;
            String value = s.substring(vstart, vend);
            for (Field f : Field.values()) {
                // An unknown column's value is still consumed and then skipped. Through with, an
                // empty value decodes to null.
                if (f.column.equals(column)) { r = r.with(f, value); break; }
            }
            i = vend;
            // The newline separator is optional; without it, the next entry starts immediately.
            if (i < n && s.charAt(i) == '\n') i++;
        }
        return r;
    }
}
