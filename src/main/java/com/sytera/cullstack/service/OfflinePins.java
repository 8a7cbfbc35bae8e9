package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The folders pinned for offline use, kept in the {@code offline_pins} table and mirrored in
 * memory. Pinned folders are protected from cache sweeps via {@link #shield(File)}.
 */
public final class OfflinePins {

    private static final Logger log = LoggerFactory.getLogger(OfflinePins.class);

    /** One pinned folder. */
    public record Pin(FileItem.Source source, String profileId, String root, boolean recursive, long created) {}

    /** Tests only: route every entry point at a fake index. */
    private static OfflinePins forTests;

    private static OfflinePins instance;

    /** The shared instance, created on first use. */
    public static synchronized OfflinePins get() {
        // A test override wins even after the shared instance has been built.
        if (forTests != null) return forTests;
        if (instance == null) {
            try {
                instance = new OfflinePins(Database.metadata());
            } catch (Exception e) {
                log.error("OfflinePins init failed: " + e.getMessage());
                // A failed open is cached as a connection-less instance and never retried: pin and
                // unpin then do nothing, and every query sees no pins.
                instance = new OfflinePins(null, false);
            }
        }
        return instance;
    }

    private final Connection conn;
    private final List<Pin> pins = new ArrayList<>();

    /** Creates the table if needed and loads the pins over the given connection. */
    OfflinePins(Connection conn) throws SQLException {
        this.conn = conn;
        try (Statement st = conn.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS offline_pins (
                        source     TEXT    NOT NULL,
                        profile_id TEXT    NOT NULL,
                        root       TEXT    NOT NULL,
                        recursive  INTEGER NOT NULL DEFAULT 1,
                        created    INTEGER NOT NULL,
                        PRIMARY KEY (source, profile_id, root)
                    )""");
        }
        load();
    }

    /**
     * The boolean only separates this signature from the other constructor. Here no table is
     * created and nothing is loaded.
     */
    private OfflinePins(Connection conn, boolean unused) {
        this.conn = conn;
    }

    /** Tests only: replace the shared entry point. */
    static synchronized void useForTests(OfflinePins f) { forTests = f; }

    private void load() throws SQLException {
        pins.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT source, profile_id, root, recursive, created FROM offline_pins ORDER BY created")) {
            while (rs.next()) {
                FileItem.Source src;
                // A row whose source is not a current Source constant is skipped in memory but
                // left in the table.
                try { src = FileItem.Source.valueOf(rs.getString(1)); }
                catch (IllegalArgumentException e) { continue; }
                // Roots are normalized on load so a stored "/a/" keys the same as "/a".
                pins.add(new Pin(src, rs.getString(2), normalizeRoot(rs.getString(3)),
                        rs.getInt(4) != 0, rs.getLong(5)));
            }
        }
    }

    /** Records the pin, replacing any existing row for the same folder. */
    public synchronized void pin(FileItem.Source source, String profileId, String root, boolean recursive) {
        if (source == null || conn == null) return;
        // A null profile is stored as "", which keeps the NOT NULL key column filled and makes
        // comparisons against it match.
        String prof = profileId == null ? "" : profileId;
        String r = normalizeRoot(root);
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO offline_pins (source, profile_id, root, recursive, created) "
                        + "VALUES (?,?,?,?,?)")) {
            ps.setString(1, source.name());
            ps.setString(2, prof);
            ps.setString(3, r);
            ps.setInt(4, recursive ? 1 : 0);
            ps.setLong(5, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("offline pin failed for " + r + ": " + e.getMessage());
            // Memory is only touched after the row was written, so the list never holds a pin the
            // table lacks.
            return;
        }
        // Removing before adding keeps one entry per (source, profile, root) key. A re-pin also
        // takes the new creation time.
        pins.removeIf(p -> same(p, source, prof, r));
        pins.add(new Pin(source, prof, r, recursive, now));
    }

    /** Deletes the pin's row and drops it from memory. */
    public synchronized void unpin(FileItem.Source source, String profileId, String root) {
        if (source == null || conn == null) return;
        String prof = profileId == null ? "" : profileId;
        String r = normalizeRoot(root);
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM offline_pins WHERE source = ? AND profile_id = ? AND root = ?")) {
            ps.setString(1, source.name());
            ps.setString(2, prof);
            ps.setString(3, r);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("offline unpin failed for " + r + ": " + e.getMessage());
            return;
        }
        pins.removeIf(p -> same(p, source, prof, r));
    }

    /**
     * Unpins {@code pin} and sweeps its cache copies, protecting whatever the remaining pins still
     * cover.
     */
    public CacheEvictor.Sweep remove(File cacheRoot, Pin pin) {
        // The pin is dropped before the shield is taken, so it cannot protect its own cache
        // copies. Overlapping pins that remain still do.
        unpin(pin.source(), pin.profileId(), pin.root());
        CacheEvictor.Sweep result = new CacheEvictor.Sweep(0, 0);
        Shield shield = shield(cacheRoot);
        for (File d : cacheDirsFor(cacheRoot, pin)) {
            CacheEvictor.Sweep s = CacheEvictor.sweep(d, pin.recursive(), shield);
            result = new CacheEvictor.Sweep(result.removed() + s.removed(),
                    result.keptBytes() + s.keptBytes());
        }
        return result;
    }

    private static boolean same(Pin p, FileItem.Source source, String profileId, String root) {
        return p.source() == source && p.profileId().equals(profileId) && p.root().equals(root);
    }

    public synchronized List<Pin> all() {
        return new ArrayList<>(pins);
    }

    public synchronized boolean isEmpty() {
        return pins.isEmpty();
    }

    public synchronized boolean protects(FileItem item) {
        if (item == null || item.isLocal() || item.isDirectory() || pins.isEmpty()) return false;
        String path = RemoteBackends.pathOf(item);
        if (path == null) return false;
        String prof = item.getProfileId() == null ? "" : item.getProfileId();
        for (Pin p : pins) {
            if (p.source() == item.getSource() && p.profileId().equals(prof)
                    && covers(p.root(), p.recursive(), path)) return true;
        }
        return false;
    }

    /** The pin for this folder itself or a recursive pin above it, or null. */
    public synchronized Pin coveringFolder(FileItem.Source source, String profileId, String root) {
        if (source == null || pins.isEmpty()) return null;
        String prof = profileId == null ? "" : profileId;
        String r = normalizeRoot(root);
        for (Pin p : pins) {
            if (p.source() == source && p.profileId().equals(prof)
                    && (p.root().equals(r) || (p.recursive() && covers(p.root(), true, r)))) return p;
        }
        return null;
    }

    /** Does {@code path} fall under {@code root} (or, for a one-level membership, directly in it)? */
    public static boolean covers(String root, boolean recursive, String path) {
        if (path == null || path.isEmpty()) return false;
        String r = normalizeRoot(root);
        // Examples with root "/a": "/a/b" is covered either way. "/a/b/c" is covered only when
        // recursive. "/ab" is not covered, because the prefix is "/a/". "/a" and "/a/" are not
        // covered, because the folder itself is not its own member.
        String p = path.startsWith("/") ? path : "/" + path;
        // The root "/" already ends in a slash, so "//" is avoided.
        String prefix = r.equals("/") ? "/" : r + "/";
        if (!p.startsWith(prefix) || p.length() == prefix.length()) return false;
        return recursive || p.indexOf('/', prefix.length()) < 0;
    }

    /** Roots normalize to a leading-slash, trailing-slash-free form so one folder never keys twice. */
    public static String normalizeRoot(String root) {
        if (root == null) return "/";
        String r = root.trim();
        if (!r.startsWith("/")) r = "/" + r;
        while (r.length() > 1 && r.endsWith("/")) r = r.substring(0, r.length() - 1);
        return r;
    }

    /** The two cache directories one pinned folder maps to: originals and previews. */
    static List<File> cacheDirsFor(File cacheRoot, Pin pin) {
        List<File> dirs = new ArrayList<>(2);
        dirs.add(FileResolver.cachedFile(FileResolver.originalsDir(cacheRoot, pin.source(), pin.profileId()), pin.root()));
        dirs.add(FileResolver.cachedFile(FileResolver.previewsDir(cacheRoot, pin.source(), pin.profileId()), pin.root()));
        return dirs;
    }

    /** Bytes this pinned folder holds in the cache. */
    public long bytesOf(File cacheRoot, Pin pin) {
        long n = 0;
        for (File d : cacheDirsFor(cacheRoot, pin)) {
            n += CacheEvictor.sizeUnder(d, pin.recursive());
        }
        return n;
    }

    /**
     * A protection check for the cache walks, frozen at this instant: recursive pins protect
     * everything under their cache directories; non-recursive pins only their direct children.
     */
    public synchronized Shield shield(File cacheRoot) {
        if (pins.isEmpty()) return Shield.NONE;
        List<Path> dirs = new ArrayList<>();
        // The two lists are parallel, with one entry per cache directory, indexed together.
        List<Boolean> recursive = new ArrayList<>();
        for (Pin p : pins) {
            for (File d : cacheDirsFor(cacheRoot, p)) {
                // Absolute, normalized paths let walker paths with relative forms or ".." segments
                // compare equal.
                dirs.add(d.toPath().toAbsolutePath().normalize());
                recursive.add(p.recursive());
            }
        }
        // The lambda closes over copies taken now, so later pin changes do not affect it and calls
        // need no lock.
        return path -> {
            Path n = path.toAbsolutePath().normalize();
            for (int i = 0; i < dirs.size(); i++) {
                if (recursive.get(i) ? n.startsWith(dirs.get(i))
                        : Objects.equals(n.getParent(), dirs.get(i))) return true;
            }
            return false;
        };
    }

    /** Whether a cached path is protected from sweeping. */
    @FunctionalInterface
    public interface Shield {
        Shield NONE = path -> false;
        boolean protects(Path path);
    }

    /** The default application home directory. */
    static File defaultHome() {
        return new File(System.getProperty("user.home"), ".cullstack");
    }

    /** How a pin is named to the user: backend, optional profile label, and root. */
    public static String labelFor(Pin p, String profileName) {
        String who = RemoteBackends.backendName(p.source());
        if (profileName != null && !profileName.isBlank()) who += " " + profileName;
        return who + ": " + p.root();
    }
}
