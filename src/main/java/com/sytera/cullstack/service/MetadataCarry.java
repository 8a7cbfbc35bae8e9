package com.sytera.cullstack.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carries per-file metadata across a rename/move/copy, and forgets it on delete.
 * Rows are copied BY COLUMN NAME, and a table that doesn't exist is skipped.
 *
 * <p><b>Two kinds:</b>
 * <ul>
 *   <li><b>{@link #METADATA}</b> — the user's work (ratings, tags, IPTC, the
 *       embedded-import memo, sort orders, capture dates).</li>
 *   <li><b>{@link #CACHE}</b> — derivable data.</li>
 * </ul>
 *
 * <p>On a move every table is re-keyed; on a copy only the tables marked
 * {@link Table#onCopy} are duplicated. Unless a table uses {@link Table#replace},
 * the destination's existing rows are deleted before the carry.
 */
final class MetadataCarry {
    private MetadataCarry() {}

    /** {@code mtime} stamped on carried thumbs; never equal to a real mtime. */
    static final long THUMB_MTIME_UNKNOWN = -1L;

    /**
     * @param name    table
     * @param keys    key column(s); a second key is the member of a
     *                (folder, file) pair
     * @param onCopy  ALSO carry across a copy, not just a move
     * @param replace write with {@code OR REPLACE} instead of deleting the
     *                destination's rows first
     * @param writes  columns filled with a FIXED SQL expression rather than copied
     */
    record Table(String name, List<String> keys, boolean onCopy, boolean replace,
                 Map<String, String> writes) {
        Table(String name, String key, boolean onCopy) { this(name, List.of(key), onCopy, false, Map.of()); }
        Table(String name, List<String> keys, boolean onCopy, boolean replace) {
            this(name, keys, onCopy, replace, Map.of());
        }
        /** Stamp {@code column} with the SQL expression {@code sql} alongside carrying the row. */
        Table with(String column, String sql) { return new Table(name, keys, onCopy, replace, Map.of(column, sql)); }
    }

    /** The user's work. */
    static final List<Table> METADATA = List.of(
            new Table("file_metadata",     "path",       true),
            new Table("file_tags",         "path",       true),
            new Table("iptc_metadata",     "path",       true),
            new Table("embedded_import",   "path",       true),
            new Table("file_fingerprint",  "path",       false),
            new Table("sidecar_seen",      "path",       false),
            new Table("file_stacks",       "file_key",   false),
            // Folder-keyed, unlike the path-keyed rest.
            new Table("folder_sort", "folder_key", true),
            new Table("folder_manual_order", List.of("folder_key", "file_key"), true, true),
            new Table("capture_dates",     "path",       true));

    /** Derivable caches. */
    static final List<Table> CACHE = List.of(
            new Table("thumbs",         "path", true).with("mtime", String.valueOf(THUMB_MTIME_UNKNOWN)),
            new Table("carried_dates",  "path", true),
            new Table("hashes",         "path", false),
            new Table("phashes",        "path", false),
            new Table("ai_results",     "key",  false)
    );

    static int carry(Connection c, List<Table> tables, String oldPath, String newPath,
                     String oldSep, String newSep, boolean into, boolean move)
            throws SQLException {
        return carry(c, tables, oldPath, newPath, oldSep, newSep, into, move, false);
    }

    /**
     * @param into      also carry every row filed under {@code oldPath}, re-keyed
     *                  under {@code newPath}
     * @param move      re-key the rows (a move); otherwise duplicate them (a copy)
     * @param viaMember only touch a table that already has a row matching
     *                  {@code oldPath} in its last key column
     */
    static int carry(Connection c, List<Table> tables, String oldPath, String newPath,
                     String oldSep, String newSep, boolean into, boolean move,
                     boolean viaMember)
            throws SQLException {
        // Null, empty or identical paths are a no-op returning 0, and nothing at the destination
        // is deleted.
        if (oldPath == null || newPath == null || oldPath.isEmpty() || newPath.isEmpty()
                || oldPath.equals(newPath)) return 0;
        Key k = new Key(oldPath, newPath, oldSep, newSep, into);
        int moved = 0;
        for (Table t : tables) {
            if (!move && !t.onCopy()) continue;                   // copies carry opt-in tables only
            List<String> cols = columns(c, t.name());
            if (cols.isEmpty()) continue;                         // table absent
            if (viaMember) {
                // The check uses the last key column, which for a (folder, file) table is the
                // member.
                if (!any(c, "SELECT 1 FROM " + t.name() + " WHERE "
                                + k.match(t.keys().get(t.keys().size() - 1)) + " LIMIT 1",
                        k.matchArgs())) continue;
            }

            // Composite (folder, file) keys on a single file re-key the member only.
            if (!into && t.keys().size() > 1) {
                // These tables never reach the DELETE/UPDATE/INSERT below. On a copy carryMember
                // returns 0.
                moved += carryMember(c, t, oldPath, newPath, newSep, move);
                continue;
            }

            String key = t.keys().get(0);
            String match = " WHERE " + k.match(key);

            // Clear whatever the destination already has, so the carried rows land.
            if (!t.replace() && !into) {
                exec(c, "DELETE FROM " + t.name() + " WHERE " + key + " = ?", List.<Object>of(newPath));
            } else if (!t.replace()) {
                // mappedArgs come first because the mapped() placeholders appear in the SQL before
                // the match() ones. This deletes every destination row that a source row would be
                // re-keyed onto.
                exec(c, "DELETE FROM " + t.name() + " WHERE " + key + " IN (SELECT " + k.mapped(key)
                        + " FROM " + t.name() + match + ")", k.concat(k.mappedArgs(), k.matchArgs()));
            }

            String orReplace = t.replace() ? " OR REPLACE" : "";
            List<Object> args = new ArrayList<>();
            if (move) {
                StringBuilder set = new StringBuilder();
                for (String kc : t.keys()) {
                    if (set.length() > 0) set.append(", ");
                    // Each key column gets its own copy of mappedArgs, since every mapped() adds
                    // its own placeholders. Argument order must follow placeholder order.
                    set.append(kc).append(" = ").append(k.mapped(kc));
                    args.addAll(k.mappedArgs());
                }
                // The writes are literal SQL, so they add no arguments.
                for (var e : t.writes().entrySet()) set.append(", ").append(e.getKey()).append(" = ").append(e.getValue());
                // The match arguments go last because WHERE follows SET.
                args.addAll(k.matchArgs());
                moved += exec(c, "UPDATE" + orReplace + " " + t.name() + " SET " + set + match, args);
                continue;
            }

            // A copy is an INSERT ... SELECT over every column in declared order. Keys are
            // re-mapped, writes are stamped and the rest is copied as is, with args in column
            // order.
            StringBuilder select = new StringBuilder();
            for (String col : cols) {
                if (select.length() > 0) select.append(", ");
                if (t.keys().contains(col)) {
                    select.append(k.mapped(col));
                    args.addAll(k.mappedArgs());
                    continue;
                }
                if (t.writes().containsKey(col)) {
                    select.append(t.writes().get(col));
                    continue;
                }
                select.append(col);
            }
            args.addAll(k.matchArgs());
            moved += exec(c, "INSERT" + orReplace + " INTO " + t.name()
                    + " (" + String.join(", ", cols) + ") SELECT " + select
                    + " FROM " + t.name() + match, args);
        }

        // Counts rows updated or inserted. Rows deleted to clear the destination are not counted.
        return moved;
    }

    /**
     * Carry a table keyed by (folder, member) composites on a move: the member
     * is re-keyed where its folder is the destination's parent, and any rows
     * left under the old member are deleted.
     */
    private static int carryMember(Connection c, Table t, String oldPath, String newPath,
                                   String newSep, boolean move) throws SQLException {
        if (!move) return 0;
        String parentCol = t.keys().get(0);
        String memberCol = t.keys().get(1);
        // The destination's parent folder is newPath up to its last separator. A separator only at
        // index 0 (e.g. "/a.jpg") gives no parent, so nothing is re-keyed.
        int cut = newPath.lastIndexOf(newSep);
        int moved = 0;
        if (cut > 0) {
            // For example, moving "/x/a.jpg" to "/y/a.jpg" re-keys a member "/x/a.jpg" only in a
            // row whose folder is "/y". OR REPLACE drops any row it collides with.
            moved = exec(c, "UPDATE OR REPLACE " + t.name() + " SET " + memberCol + " = ? WHERE "
                            + memberCol + " = ? AND " + parentCol + " = ?",
                    List.<Object>of(newPath, oldPath, newPath.substring(0, cut)));
        }
        // Runs after the update, so the old member survives nowhere, not even in folders other
        // than the parent.
        exec(c, "DELETE FROM " + t.name() + " WHERE " + memberCol + " = ?", List.<Object>of(oldPath));
        return moved;
    }

    /** Delete every row for {@code oldPath}, and everything under it, across tables. */
    static int forget(Connection c, List<Table> tables, String oldPath, String oldSep)
            throws SQLException {
        // into=true makes the match cover oldPath and everything under it. Only the first key
        // column is matched.
        Key k = new Key(oldPath, oldPath, oldSep, oldSep, true);
        int cleared = 0;
        for (Table t : tables) {
            if (columns(c, t.name()).isEmpty()) continue;
            cleared += exec(c, "DELETE FROM " + t.name()
                    + " WHERE " + k.match(t.keys().get(0)), k.matchArgs());
        }
        return cleared;
    }

    private record Key(String old, String nw, String oldSep, String newSep, boolean into) {
        /** The source key matches the file AND (with {@code into}) everything filed under it. */
        String match(String col) {
            // For example, old "/a" with sep "/" gives prefix "/a/", length 3. This matches "/a"
            // and "/a/b.jpg" but not "/ab.jpg".
            return into ? "(" + col + " = ? OR substr(" + col + ", 1, ?) = ?)"
                        : col + " = ?";
        }
        List<Object> matchArgs() {
            String prefix = prefix();
            // Lengths are in code points because SQLite's substr counts characters in text, not
            // Java's UTF-16 units.
            return into ? List.of(old, prefix.codePointCount(0, prefix.length()), prefix)
                        : List.<Object>of(old);
        }
        /**
         * This keeps the separator from being doubled when old already ends with one.
         */
        private String prefix() { return old.endsWith(oldSep) ? old : old + oldSep; }
        /** A row AT the source → the destination; a row UNDER it → the
         *  destination plus the tail, in the destination's own separator. */
        String mapped(String col) {
            if (!into) return "?";
            // substr offsets are counted in code points, as in mappedArgs().
            return oldSep.equals(newSep)
                ? "? || substr(" + col + ", ?)"
                : "? || replace(substr(" + col + ", ?), ?, ?)";
        }
        /**
         * For example, old "/a" (2 code points) and nw "/b": substr("/a/x.jpg", 3) is "/x.jpg",
         * giving "/b/x.jpg". The row "/a" itself becomes "/b".
         */
        List<Object> mappedArgs() {
            if (!into) return List.of(nw);
            return oldSep.equals(newSep)
                ? List.<Object>of(nw, old.codePointCount(0, old.length()) + 1)
                : List.<Object>of(nw, old.codePointCount(0, old.length()) + 1, oldSep, newSep);
        }
        List<Object> concat(List<Object> first, List<Object> second) {
            List<Object> all = new ArrayList<>(first);
            all.addAll(second);
            return all;
        }
    }

    /** Column names of a table, in declared order. */
    static List<String> columns(Connection c, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) cols.add(rs.getString("name"));
        }
        return cols;
    }

    // --- parameterized execution ---

    private static boolean any(Connection c, String sql, List<Object> params)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based and bound in list order.
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    private static int exec(Connection c, String sql, List<Object> params)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            return ps.executeUpdate();
        }
    }
}
