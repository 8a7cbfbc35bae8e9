package com.sytera.cullstack.service;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaceable SQLite-backed cache for derived facts about files.
 *
 * <p>
 * Most cache rows are keyed on the file path + the size + the last-modified timestamp. When
 * either size or mtime changes the row no longer matches and the value is re-computed.
 *
 * <p>
 * Besides derived facts (sha256, dHash, dimensions, thumbnails), the store holds AI results,
 * original content dates and carried dates, and forwards metadata carrying to
 * {@link MetadataCarry} on its connection.
 *
 * <p>
 * Methods on this class do not throw: failures are logged or swallowed and a cache-miss
 * value is returned.
 */
public final class CacheStore {

  /** SLF4J logger for cache failures and lifecycle events. */
  private static final Logger log = LoggerFactory.getLogger(CacheStore.class);

  /** JDBC connection to the cache database; null when it could not be opened. */
  private final Connection conn;
  /** Singleton instance, lazily created on first {@link #get()} call. */
  private static CacheStore instance;
  /** Mtime placeholder for a row whose modification stamp is unknown. */
  static final long MTIME_UNKNOWN = -1L;

  /** Singleton accessor. Lazily opens the cache database. */
  public static synchronized CacheStore get() {
    if (instance == null) {
      try {
        instance = new CacheStore();
      } catch (Exception e) {
        log.warn("CacheStore init failed: " + e.getMessage());
        // The fallback holds a null connection, so get() never returns null. Because instance is
        // now set, later calls do not try to open the database again.
        instance = new CacheStore((java.sql.Connection) null);
      }
    }
    return instance;
  }

  /**
   * Singleton constructor (private). Borrows the shared cache connection and creates
   * any missing tables.
   */
  private CacheStore() throws java.sql.SQLException {
    this.conn = Database.cache();
    try (java.sql.Statement st = conn.createStatement()) {
      st.execute("""
          CREATE TABLE IF NOT EXISTS hashes (
              path     TEXT PRIMARY KEY,
              size     INTEGER NOT NULL,
              mtime    INTEGER NOT NULL,
              sha256   TEXT NOT NULL
          )
          """);
      st.execute("""
          CREATE TABLE IF NOT EXISTS phashes (
              path   TEXT PRIMARY KEY,
              size   INTEGER NOT NULL,
              mtime  INTEGER NOT NULL,
              dhash  INTEGER NOT NULL
          )
          """);
      // Full image dimensions, keyed on (size, mtime) like every other row.
      st.execute("""
          CREATE TABLE IF NOT EXISTS dimensions (
              path   TEXT PRIMARY KEY,
              size   INTEGER NOT NULL,
              mtime  INTEGER NOT NULL,
              width  INTEGER NOT NULL,
              height INTEGER NOT NULL
          )
          """);
      st.execute("""
          CREATE TABLE IF NOT EXISTS carried_dates (
              path      TEXT PRIMARY KEY,
              size      INTEGER NOT NULL,
              original  INTEGER NOT NULL
          )
          """);
        st.execute("""
          CREATE TABLE IF NOT EXISTS thumbs (
              path   TEXT PRIMARY KEY,
              size   INTEGER NOT NULL,
              mtime  INTEGER NOT NULL,
              file   TEXT NOT NULL
          )
          """);
      st.execute("""
                        CREATE TABLE IF NOT EXISTS original_dates (
            sha256       TEXT PRIMARY KEY,
            epoch_millis INTEGER NOT NULL,
            source       INTEGER NOT NULL
        )
        """);

      st.execute("""
          CREATE TABLE IF NOT EXISTS ai_results (
              key            TEXT PRIMARY KEY,
              faces          INTEGER,
              faces_ovr      INTEGER,
              eyes           TEXT,
              eyes_ovr       TEXT,
              people         INTEGER,
              people_ovr     INTEGER,
              nsfw           REAL,
              nsfw_ovr       REAL,
              aigen_ovr      INTEGER,
              updated_millis INTEGER NOT NULL
          )
          """);
      // Older caches lack the column; add it (idempotent).
      try {
        // A new table already has the column from the CREATE above, so this throws and is ignored.
        // A table created before the column existed gains it here.
        st.execute("ALTER TABLE ai_results ADD COLUMN aigen_ovr INTEGER");
      } catch (java.sql.SQLException exists) {
        // Column already present.
      }
      // One-shot forgetting of RAW thumbnails and RAW network previews made before
      // RAW orientation was read.
      forgetSidewaysRawThumbsOnce(st);
      // One-shot forgetting of .MOV thumbnails (Cinematic-mode depth-track fix).
      forgetMovThumbsOnce(st);
      // One-shot forgetting of perceptual hashes (dHash became averaged dHash).
      forgetPerceptualHashesOnce(st);
    }
  }

  /** Gate for {@link #forgetSidewaysRawThumbsOnce}. */
  private static final int THUMB_REFRESH_VERSION = 1;

  /**
   * One-time: forget the path→thumbnail rows of RAW files and the cached JPEGs no other
   * path still uses, plus the RAW network previews, all made before RAW orientation was
   * read. They are regenerated on demand.
   */
  private void forgetSidewaysRawThumbsOnce(java.sql.Statement st) {
    try {
      int version = 0;
      // SQLite keeps user_version in the database file; it reads 0 on a newly created database.
      try (java.sql.ResultSet rs = st.executeQuery("PRAGMA user_version")) {
        if (rs.next()) version = rs.getInt(1);
      }
      if (version >= THUMB_REFRESH_VERSION) return;
      java.util.List<String> rawPaths = new java.util.ArrayList<>();
      java.util.Set<String> rawThumbFiles = new java.util.LinkedHashSet<>();
      // The LinkedHashSet keeps each JPEG once, even when several RAW paths share it.
      try (java.sql.ResultSet rs = st.executeQuery("SELECT path, file FROM thumbs")) {
        while (rs.next()) {
          String p = rs.getString(1);
          if (p != null && isRawName(p)) {
            rawPaths.add(p);
            rawThumbFiles.add(rs.getString(2));
          }
        }
      }
      try (java.sql.PreparedStatement del = conn.prepareStatement(
          "DELETE FROM thumbs WHERE path = ?")) {
        for (String p : rawPaths) {
          del.setString(1, p);
          del.addBatch();
        }
        del.executeBatch();
      }
      int deletedFiles = 0;
      for (String file : rawThumbFiles) {
        // This count runs after the batch delete above, so it only sees rows of non-RAW paths. A
        // JPEG shared with such a path keeps a count above zero and stays on disk.
        if (file == null || thumbFileUsers(file) > 0) continue; // still used by another path
        if (new java.io.File(ImageService.thumbCacheDir(), file).delete()) deletedFiles++;
      }
      // RAW network previews.
      int rawPreviews = forgetRawPreviews(new java.io.File(
          OfflinePins.defaultHome(), "cache/preview"));
      // Writing version 1 only after the deletes means a failure anywhere above leaves the version
      // unchanged, so the whole RAW step runs again on the next open. Version 1 is also what lets
      // the .MOV step below run, and the steps chain 0 → 1 → 3 → 4, so on a fresh cache all three
      // pass in one constructor call, in call order.
      st.execute("PRAGMA user_version = " + THUMB_REFRESH_VERSION);
      if (!rawPaths.isEmpty() || rawPreviews > 0) {
        log.info("[thumbs] forgot " + rawPaths.size()
            + " RAW thumbnails (" + deletedFiles + " files) and "
            + rawPreviews + " network previews made before RAW orientation was read");
      }
    } catch (Exception e) {
      log.warn("RAW thumbnail refresh failed: " + e.getMessage());
    }
  }

  /** Gate for {@link #forgetMovThumbsOnce}. */
  private static final int MOV_THUMB_REFRESH_VERSION = 3;

  /**
   * One-time: forget the database rows for <code>.MOV</code> thumbnails and their
   * now-unreferenced cached JPEGs (Cinematic-mode depth track fix); they are
   * regenerated on demand.
   */
  private void forgetMovThumbsOnce(java.sql.Statement st) {
    try {
      int version = 0;
      try (java.sql.ResultSet rs = st.executeQuery("PRAGMA user_version")) {
        if (rs.next()) version = rs.getInt(1);
      }
      // Runs only after the RAW refresh has set version 1, and only once.
      if (version < 1 || version >= MOV_THUMB_REFRESH_VERSION) return;
      java.util.Set<String> thumbFiles = new java.util.LinkedHashSet<>();
      try (java.sql.ResultSet rs = st.executeQuery(
          "SELECT file FROM thumbs WHERE lower(path) LIKE '%.mov'")) {
        while (rs.next()) if (rs.getString(1) != null) thumbFiles.add(rs.getString(1));
      }
      // The rows go before the JPEGs are checked, so thumbFileUsers below counts only paths that
      // are not .MOV. lower() makes .MOV, .mov and .Mov all match.
      int deleted = st.executeUpdate("DELETE FROM thumbs WHERE lower(path) LIKE '%.mov'");
      java.io.File dir = ImageService.thumbCacheDir();
      for (String file : thumbFiles) {
        if (thumbFileUsers(file) == 0) new java.io.File(dir, file).delete();
      }
      st.execute("PRAGMA user_version = " + MOV_THUMB_REFRESH_VERSION);
      if (deleted > 0) log.info("[thumbs] forgot " + deleted
          + " .MOV thumbnails (Cinematic-mode depth track fix)");
    } catch (Exception e) {
      log.warn(".MOV thumbnail refresh failed: " + e.getMessage());
    }
  }

  /** Gate for {@link #forgetPerceptualHashesOnce}. */
  private static final int PHASH_REFRESH_VERSION = 4;

  /**
   * One-time: the perceptual hash became an averaged dHash, so stored hashes from the
   * old computation are wiped and recomputed on demand.
   */
  private void forgetPerceptualHashesOnce(java.sql.Statement st) {
    try {
      int version = 0;
      try (java.sql.ResultSet rs = st.executeQuery("PRAGMA user_version")) {
        if (rs.next()) version = rs.getInt(1);
      }
      // Runs only after the .MOV refresh has set version 3, and only once.
      if (version < MOV_THUMB_REFRESH_VERSION || version >= PHASH_REFRESH_VERSION) return;
      int deleted = st.executeUpdate("DELETE FROM phashes");
      st.execute("PRAGMA user_version = " + PHASH_REFRESH_VERSION);
      if (deleted > 0) log.info("[phash] forgot " + deleted + " perceptual hashes (averaged dHash)");
    } catch (Exception e) {
      log.warn("Perceptual hash refresh failed: " + e.getMessage());
    }
  }

  private static boolean isRawName(String path) {
    // The dot must come after the last '/' or '\\', so "/x.y/photo" has no extension. With no dot
    // and no separator, -1 > -1 is false.
    int dot = path.lastIndexOf('.');
    return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))
        && RawPreviewExtractor.isRawExtension(path.substring(dot + 1));
  }

  /**
   * Delete the cached network previews below {@code dir} whose names
   * ({@code <source name>.<suffix>[.t].jpg}) embed a RAW source name.
   *
   * @return the number of files deleted.
   */
  private static int forgetRawPreviews(java.io.File dir) {
    java.io.File[] files = dir.listFiles();
    // listFiles gives null for a missing directory or one that cannot be read, and that counts as
    // nothing deleted.
    if (files == null) return 0;
    int deleted = 0;
    for (java.io.File f : files) {
      if (f.isDirectory()) {
        // Subdirectories are searched recursively, and their counts are added in.
        deleted += forgetRawPreviews(f);
      } else {
        String name = f.getName();
        if (!name.endsWith(".jpg")) continue;
        // Worked example: "IMG_1.CR2.800.t.jpg" becomes stem "IMG_1.CR2.800.t", then
        // "IMG_1.CR2.800". The last dot cuts off "800", leaving "IMG_1.CR2" to test as a RAW name.
        String stem = name.substring(0, name.length() - 4);           // drop .jpg
        if (stem.endsWith(".t")) stem = stem.substring(0, stem.length() - 2); // drop .t
        int dot = stem.lastIndexOf('.');
        // dot > 0 requires a non-empty source name before the suffix.
        if (dot > 0 && isRawName(stem.substring(0, dot)) && f.delete()) deleted++;
      }
    }
    return deleted;
  }

  /**
   * Direct-injection constructor so the store can be handed an existing JDBC
   * connection. A null connection makes every method a no-op.
   */
  CacheStore(java.sql.Connection conn) {
    this.conn = conn;
  }

  /**
   * Looks up a previously computed SHA-256 for {@code path + size + mtime}.
   *
   * @return hex digest, or {@code null} when missing / the row no longer matches.
   */
  public String getCachedHash(File f) {
    if (f == null) return null;
    // For a missing file, length() and lastModified() both return 0, so it only matches a row
    // stored with those values.
    return getCachedHash(f.getAbsolutePath(), f.length(), f.lastModified());
  }

  /** Primitive-triple variant — pure SQL, safe on a bare Connection. */
  public String getCachedHash(String path, long size, long mtime) {
    if (conn == null || path == null) return null;
    try (var ps = conn.prepareStatement(
        "SELECT sha256 FROM hashes WHERE path = ? AND size = ? AND mtime = ?")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      try (var rs = ps.executeQuery()) {
        if (rs.next()) return rs.getString(1);
      }
    } catch (Exception e) {
      log.warn("getCachedHash failed: " + e.getMessage());
    }
    return null;
  }

  /**
   * Looks up a previously computed perceptual hash for {@code f}.
   *
   * @return 64-bit hash value, or {@code null} when missing or invalidated.
   */
  public Long getCachedPerceptualHash(File f) {
    if (conn == null || f == null) return null;
    try (var ps = conn.prepareStatement(
        "SELECT dhash FROM phashes WHERE path = ? AND size = ? AND mtime = ?")) {
      ps.setString(1, f.getAbsolutePath());
      ps.setLong(2, f.length());
      ps.setLong(3, f.lastModified());
      try (var rs = ps.executeQuery()) {
        // The 64-bit hash is stored as a signed INTEGER, so hashes with the top bit set come back
        // as negative longs with the same bits.
        if (rs.next()) return rs.getLong(1);
      }
    } catch (Exception ignore) {
    }
    return null;
  }

  /**
   * The four AI columns of one {@code ai_results} row; any field may be null
   * (not set).
   */
  public record AiRow(Integer faces, String eyes, Integer people, Double nsfw) {}

  /**
   * Effective AI values for one key (override wins, detector baseline otherwise),
   * or null when there is no row.
   */
  public AiRow getAi(String path) {
    if (conn == null || path == null || path.isEmpty()) return null;
    try (var ps = conn.prepareStatement(
        "SELECT COALESCE(faces_ovr,  faces),\n"
            + "       COALESCE(eyes_ovr,   eyes),\n"
            + "       COALESCE(people_ovr, people),\n"
            + "       COALESCE(nsfw_ovr,   nsfw)\n"
            + "FROM ai_results WHERE key = ?\n")) {
      ps.setString(1, path);
      try (var rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        Integer faces = (Integer) rs.getObject(1);
        String eyes = rs.getString(2);
        Integer people = (Integer) rs.getObject(3);
        Double nsfw = (Double) rs.getObject(4);
        return new AiRow(faces, eyes, people, nsfw);
      }
    } catch (Exception e) {
      log.warn("getAi failed: " + e.getMessage());
    }
    return null;
  }

  /** One key's manual AI-gen override, or null when none is set. */
  public Boolean getAiGenOverride(String path) {
    if (conn == null || path == null || path.isEmpty()) return null;
    try (var ps = conn.prepareStatement("SELECT aigen_ovr FROM ai_results WHERE key = ?")) {
      ps.setString(1, path);
      try (var rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        Object v = rs.getObject(1);
        // Any non-zero number reads as true. SQL NULL gives null, meaning no override, which is
        // different from false.
        return v == null ? null : ((Number) v).intValue() != 0;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** Every manual AI-gen override, keyed by row key. */
  public java.util.Map<String, Boolean> getAllAiGenOverrides() {
    java.util.Map<String, Boolean> out = new java.util.HashMap<>();
    if (conn == null) return out;
    try (var st = conn.createStatement();
        var rs = st.executeQuery(
            "SELECT key, aigen_ovr FROM ai_results WHERE aigen_ovr IS NOT NULL")) {
      while (rs.next()) out.put(rs.getString(1), rs.getInt(2) != 0);
    } catch (Exception ignore) {
    }
    return out;
  }

  /** Delete every AI result; returns the number of rows removed. */
  public int clearAiResults() {
    if (conn == null) return 0;
    try (var st = conn.createStatement()) {
      return st.executeUpdate("DELETE FROM ai_results");
    } catch (Exception e) {
      log.warn("clearAiResults failed: " + e.getMessage());
      return 0;
    }
  }

  /** Every AI result keyed by row key, effective values — one query for the whole map. */
  public java.util.Map<String, AiRow> getAllAi() {
    java.util.Map<String, AiRow> out = new java.util.HashMap<>();
    if (conn == null) return out;
    try (var st = conn.createStatement();
        var rs = st.executeQuery(
            "SELECT key,\n"
                + "       COALESCE(faces_ovr,  faces),\n"
                + "       COALESCE(eyes_ovr,   eyes),\n"
                + "       COALESCE(people_ovr, people),\n"
                + "       COALESCE(nsfw_ovr,   nsfw)\n"
                + "FROM ai_results\n")) {
      while (rs.next()) {
        out.put(rs.getString(1), new AiRow(
            (Integer) rs.getObject(2),
            rs.getString(3),
            (Integer) rs.getObject(4),
            (Double) rs.getObject(5)));
      }
    } catch (Exception e) {
      log.warn("getAllAi failed: " + e.getMessage());
    }
    return out;
  }

  /**
   * One row's manual overrides only (COLUMN_ovr values), regardless of baseline.
   * Null when there is no row.
   */
  public AiRow getAiOverrides(String path) {
    if (conn == null || path == null || path.isEmpty()) return null;
    try (var ps = conn.prepareStatement(
        "SELECT faces_ovr, eyes_ovr, people_ovr, nsfw_ovr FROM ai_results WHERE key = ?")) {
      ps.setString(1, path);
      try (var rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        return new AiRow(
            (Integer) rs.getObject(1),
            rs.getString(2),
            (Integer) rs.getObject(3),
            (Double) rs.getObject(4));
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** Write one AI column for {@code path}; the column must be in the whitelist. */
  public void putAi(String path, String column, Object value) {
    if (conn == null || path == null || path.isEmpty()) return;
    // The column name is spliced into the SQL text, so any name outside the set is dropped without
    // a write.
    if (!ALLOWED_AI_COLUMNS.contains(column)) return; // injection guard
    try (var ps = conn.prepareStatement(
        "INSERT INTO ai_results (key, " + column + ", updated_millis) VALUES (?, ?, ?) "
            + "ON CONFLICT(key) DO UPDATE SET "
            + column + " = excluded." + column
            + ", updated_millis = excluded.updated_millis")) {
      ps.setString(1, path);
      ps.setObject(2, value);
      ps.setLong(3, System.currentTimeMillis());
      ps.executeUpdate();
    } catch (Exception e) {
      log.warn("putAi failed: " + e.getMessage());
    }
  }

  /** Manual-override write-through — same table, the override columns. */
  public void putAiOverride(String path, String column, Object value) {
    // "faces" becomes "faces_ovr", a name already ending in "_ovr" is kept, and the result must
    // still pass the whitelist in putAi.
    putAi(path, column.endsWith("_ovr") ? column : column + "_ovr", value);
  }

  /** Whitelist for putAi column names — guards against SQL injection. */
  private static final java.util.Set<String> ALLOWED_AI_COLUMNS = java.util.Set.of(
      "faces", "faces_ovr", "eyes", "eyes_ovr",
      "people", "people_ovr", "nsfw", "nsfw_ovr", "aigen_ovr");

  /**
   * Store the post-compute fingerprint of {@code f}. Safe to invoke more than
   * once — {@code ON CONFLICT} updates in place.
   */
  public void putHash(File f, String digest) {
    if (f == null) return;
    putHash(f.getAbsolutePath(), f.length(), f.lastModified(), digest);
  }

  /** Primitive variant — pure SQL, safe on a bare Connection. */
  public void putHash(String path, long size, long mtime, String digest) {
    if (conn == null || path == null) return;
    // Path is the key, so there is one row per path; a new size or mtime replaces the old stamp
    // instead of adding a row.
    try (var ps = conn.prepareStatement(
        "INSERT INTO hashes(path, size, mtime, sha256) VALUES(?, ?, ?, ?) "
            + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
            + "mtime=excluded.mtime, sha256=excluded.sha256")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      ps.setString(4, digest);
      ps.executeUpdate();
    } catch (Exception e) {
      log.warn("putHash failed: " + e.getMessage());
    }
    // Mtime-as-original-date harvest, only for stamps between 2000-01-01 and 2035-01-01.
    if (mtime > 946684800000L
        && mtime < 2051222400000L) {
      recordOriginalDate(digest, mtime, CacheStore.DATE_SRC_FILEDATE);
    }
  }

  /** Source rank for original_dates — a higher value wins same-content merges. */
  public static final int DATE_SRC_FILEDATE = 1, DATE_SRC_FILENAME = 2,
      DATE_SRC_EMBEDDED = 3;

  /** Store the original content date for {@code sha}. A higher source always wins;
   *  at equal source the earlier date wins. */
  public void recordOriginalDate(String sha, long epochMillis, int source) {
    // A date at or before zero is not stored, so a stored epoch_millis is always positive.
    if (conn == null || sha == null || epochMillis <= 0) return;
    try (var ps = conn.prepareStatement(
        "INSERT INTO original_dates(sha256, epoch_millis, source) "
        + "VALUES(?, ?, ?) ON CONFLICT(sha256) DO UPDATE SET "
        + "epoch_millis = excluded.epoch_millis, source = excluded.source "
        + "WHERE excluded.source > original_dates.source "
        + "   OR (excluded.source = original_dates.source "
        + "       AND excluded.epoch_millis < original_dates.epoch_millis)")) {
      ps.setString(1, sha);
      ps.setLong(2, epochMillis);
      ps.setInt(3, source);
      ps.executeUpdate();
    } catch (Exception e) {
      log.warn("recordOriginalDate failed: " + e.getMessage());
    }
  }

  /** Original date recorded for this content, or null. */
  public Long lookupOriginalDate(String sha) {
    if (conn == null || sha == null) return null;
    try (var ps = conn.prepareStatement(
        "SELECT epoch_millis FROM original_dates WHERE sha256 = ?")) {
      ps.setString(1, sha);
      try (var rs = ps.executeQuery()) {
        if (rs.next()) return rs.getLong(1);
      }
    } catch (Exception ignore) { }
    return null;
  }

  /**
   * Compute SHA-256 of {@code f} on the calling thread. Returns {@code null} on any
   * error.
   */
  public static String sha256(File f) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[65536];
      try (FileInputStream in = new FileInputStream(f)) {
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
      }
      StringBuilder sb = new StringBuilder(64);
      // %02x on a byte gives its unsigned value, so -1 prints "ff". 32 digest bytes make 64
      // lowercase hex characters, which matches the builder capacity.
      for (byte b : md.digest()) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception ignore) {
      return null;
    }
  }

  // ── perceptual hashes ─────────────────────────────────────────────

  /**
   * Store the perceptual hash of {@code f} (post-compute), keyed on its current
   * path, size and mtime.
   */
  public void putPerceptualHash(File f, long dhash) {
    if (conn == null || f == null) return;
    try (var ps = conn.prepareStatement(
        "INSERT INTO phashes(path, size, mtime, dhash) VALUES(?, ?, ?, ?) "
            + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
            + "mtime=excluded.mtime, dhash=excluded.dhash")) {
      // Size and mtime are read from the file at the moment of the call and become the key the
      // later lookup must match.
      ps.setString(1, f.getAbsolutePath());
      ps.setLong(2, f.length());
      ps.setLong(3, f.lastModified());
      ps.setLong(4, dhash);
      ps.executeUpdate();
    } catch (Exception ignore) {
    }
  }

  // ── metadata carrying ─────────────────────────────────────────────

  /**
   * Carry cached metadata for {@code key} via {@link MetadataCarry} on this store's
   * connection, under this class's monitor. Failures are logged, never thrown.
   */
  public synchronized void carry(
      String key, String from, String to, String ext, boolean includePeople, boolean onlyIfFromEmpty) {
    // The public entry never overwrites.
    carry(key, from, to, ext, includePeople, onlyIfFromEmpty, false);
  }

  /** Variant with an explicit {@code overwrite} flag passed through to
   *  {@link MetadataCarry}. */
  synchronized void carry(String key, String from, String to, String ext,
      boolean includePeople, boolean onlyIfFromEmpty, boolean overwrite) {
    if (conn == null) return;
    try {
      MetadataCarry.carry(conn, MetadataCarry.CACHE, key, from, to, ext,
          includePeople, onlyIfFromEmpty, overwrite);
    } catch (Exception e) {
      log.warn("cache carry failed " + key + " -> " + from + ": " + e.getMessage());
    }
  }

  /** Drop cached metadata stored for {@code key}, using the key's own separator.
   *  Best effort. */
  public synchronized void forgetKey(String key) {
    if (conn == null || key == null || key.isEmpty()) return;
    try {
      // The separator is taken from the key itself, not passed in.
      MetadataCarry.forget(conn, MetadataCarry.CACHE, key,
          RatingsStore.separatorOf(key));
    } catch (Exception e) {
      log.debug("cache forgetKey failed for " + key + ": " + e.getMessage());
    }
  }

  // ── carried dates ─────────────────────────────────────────────────

  /** Carried original date recorded for {@code path} at exactly this size (0 = none). */
  public synchronized long carriedDate(String path, long size) {
    if (conn == null || path == null) return 0L;
    try (var ps = conn.prepareStatement(
        "SELECT original FROM carried_dates WHERE path = ? AND size = ?")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      try (var rs = ps.executeQuery()) {
        // Only path and size are matched here; this table has no mtime. 0 cannot be a stored date,
        // because putCarriedDate refuses non-positive values.
        return rs.next() ? rs.getLong(1) : 0L;
      }
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Every carried original date recorded under {@code prefix} — one prefix scan, not
   * a per-file lookup. Keys are {@code path + "|" + size}.
   */
  public synchronized Map<String, Long> carriedDatesIn(String prefix) {
    Map<String, Long> m = new HashMap<>();
    if (conn == null || prefix == null || prefix.isEmpty()) return m;
    // substr prefix match, not LIKE: '_' and '%' inside real names would be wildcards.
    try (var ps = conn.prepareStatement(
        "SELECT path, size, original FROM carried_dates WHERE substr(path, 1, ?) = ?")) {
      // substr counts characters (code points), not UTF-16 units.
      ps.setInt(1, prefix.codePointCount(0, prefix.length()));
      ps.setString(2, prefix);
      try (var rs = ps.executeQuery()) {
        while (rs.next()) m.put(rs.getString(1) + "|" + rs.getLong(2), rs.getLong(3));
      }
    } catch (Exception e) {
      log.debug("carried dates not read for " + prefix + ": " + e.getMessage());
    }
    return m;
  }

  /** Record a carried original date for {@code path} at this size. Best effort. */
  public synchronized void putCarriedDate(String path, long size, long original) {
    // A size or date at or below zero is skipped, which keeps 0 free to mean "none" in
    // carriedDate.
    if (conn == null || path == null || size <= 0 || original <= 0) return;
    try (var ps = conn.prepareStatement(
        "INSERT INTO carried_dates(path, size, original) VALUES(?, ?, ?) "
            + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
            + "original=excluded.original")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, original);
      ps.executeUpdate();
    } catch (Exception e) {
      log.debug("carried date not stored for " + path + ": " + e.getMessage());
    }
  }

  // ── disk-thumbnail index ──
  // Maps a source path to the cached thumbnail JPEG on disk, keyed by (size, mtime).

  /**
   * The cached thumbnail file name for {@code path}, if its row still matches
   * (a row stored with mtime -1 matches any mtime).
   */
  public synchronized String thumbFile(String path, long size, long mtime) {
    if (conn == null || path == null) return null;
    try (var ps = conn.prepareStatement(
             "SELECT file FROM thumbs WHERE path = ? AND size = ? AND (mtime = ? OR mtime = -1)")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      try (var rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** The cached thumbnail file behind {@code path}, by path alone — for when the
   *  caller has no (size, mtime) in hand. */
  public synchronized String thumbFileFor(String path) {
    if (conn == null || path == null) return null;
    // Size and mtime are not checked here, so the file of a row whose source has since changed is
    // still returned.
    try (var ps = conn.prepareStatement("SELECT file FROM thumbs WHERE path = ?")) {
      ps.setString(1, path);
      try (var rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Remember that {@code file} holds the thumbnail for {@code path} at (size,
   * mtime).
   */
  public synchronized void putThumbFile(String path, long size, long mtime, String file) {
    // An empty file name is refused, so every stored row names a real file.
    if (conn == null || path == null || file == null || file.isEmpty()) return;
    try (var ps = conn.prepareStatement(
             "INSERT INTO thumbs(path, size, mtime, file) VALUES(?, ?, ?, ?) "
                 + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
                 + "mtime=excluded.mtime, file=excluded.file")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      ps.setString(4, file);
      ps.executeUpdate();
    } catch (Exception e) {
      log.debug("thumb index not stored for " + path + ": " + e.getMessage());
    }
  }

  /**
   * Forget the row(s) for {@code path} and return the cached JPEG file names this
   * orphaned — each one no remaining row uses, safe to delete.
   *
   * <p>{@code includeChildren} also forgets every row under {@code path + separator}.
   */
  public synchronized List<String> releaseThumbs(String path, String separator,
                                                 boolean includeChildren) {
    List<String> orphaned = new ArrayList<>();
    if (conn == null || path == null || path.isEmpty()) return orphaned;
    // The appended separator stops "/p/x" from also releasing "/p/xy". Example: path "/p/x" with
    // "/" gives prefix "/p/x/" of length 5, and a path that already ends in "/" is not doubled.
    String prefix = includeChildren
        ? (path.endsWith(separator) ? path : path + separator) : null;
    String where = includeChildren ? "path = ? OR substr(path, 1, ?) = ?" : "path = ?";
    List<String> files = new ArrayList<>();
    // DISTINCT lists a JPEG shared by several released rows once.
    try (var ps = conn.prepareStatement("SELECT DISTINCT file FROM thumbs WHERE " + where)) {
      ps.setString(1, path);
      if (includeChildren) {
        ps.setInt(2, prefix.codePointCount(0, prefix.length()));
        ps.setString(3, prefix);
      }
      try (var rs = ps.executeQuery()) { while (rs.next()) files.add(rs.getString(1)); }
    } catch (Exception e) {
      // On a failed read nothing has been deleted, and an empty list is returned.
      return orphaned;
    }
    // Nothing indexed under the path means no DELETE is issued.
    if (files.isEmpty()) return orphaned;
    try (var ps = conn.prepareStatement("DELETE FROM thumbs WHERE " + where)) {
      ps.setString(1, path);
      if (includeChildren) {
        ps.setInt(2, prefix.codePointCount(0, prefix.length()));
        ps.setString(3, prefix);
      }
      ps.executeUpdate();
    } catch (Exception e) {
      // On a failed delete no file names are reported, so nothing is removed from disk.
      return orphaned;
    }
    // Counts are taken after the delete, so a JPEG still named by a row outside the released set
    // is kept. Only names are returned; removing the files is left to the caller.
    for (String f : files) if (thumbFileUsers(f) == 0) orphaned.add(f);
    return orphaned;
  }

  /** Forget a cached thumbnail row. Best effort. */
  public synchronized void forgetThumbFile(String path) {
    if (conn == null || path == null) return;
    try (var ps = conn.prepareStatement("DELETE FROM thumbs WHERE path = ?")) {
      ps.setString(1, path);
      ps.executeUpdate();
    } catch (Exception e) { /* best effort */ }
  }

  /** How many indexed paths still point at {@code file} — zero means the JPEG is
   *  safe to delete. */
  public synchronized int thumbFileUsers(String file) {
    if (conn == null || file == null) return 0;
    try (var ps = conn.prepareStatement("SELECT COUNT(*) FROM thumbs WHERE file = ?")) {
      ps.setString(1, file);
      try (var rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
    } catch (Exception e) {
      return 0;
    }
  }

  // ── dimensions (side-column) ──────────────────────────────────────
  //
  // Same invalidation as the dHash: (path, size, mtime) must all match.

  /** Primitive (width, height), or null on miss / invalidated row. */
  public synchronized int[] dimensions(String path, long size, long mtime) {
    if (conn == null || path == null) return null;
    try (var ps = conn.prepareStatement(
        "SELECT width, height FROM dimensions WHERE path = ? AND size = ? AND mtime = ?")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      try (var rs = ps.executeQuery()) {
        return rs.next() ? new int[] { rs.getInt(1), rs.getInt(2) } : null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** Post-compute store; ignores non-positive dimensions (unreadable header). */
  public synchronized void putDimensions(String path, long size, long mtime,
                                         int width, int height) {
    // Rejecting non-positive sizes means a hit from dimensions() always has width and height above
    // zero.
    if (conn == null || path == null || width <= 0 || height <= 0) return;
    try (var ps = conn.prepareStatement(
        "INSERT INTO dimensions(path, size, mtime, width, height) VALUES(?, ?, ?, ?, ?) "
            + "ON CONFLICT(path) DO UPDATE SET size=excluded.size, "
            + "mtime=excluded.mtime, width=excluded.width, height=excluded.height")) {
      ps.setString(1, path);
      ps.setLong(2, size);
      ps.setLong(3, mtime);
      ps.setInt(4, width);
      ps.setInt(5, height);
      ps.executeUpdate();
    } catch (Exception e) {
      log.debug("dimensions not stored for " + path + ": " + e.getMessage());
    }
  }

  /**
   * Bulk lookup for all paths under the given prefix in one query. Keyed by
   * {@code path|size|mtime}, exact match only.
   */
  public synchronized Map<String, int[]> dimensionsIn(String prefix) {
    Map<String, int[]> m = new HashMap<>();
    if (conn == null || prefix == null || prefix.isEmpty()) return m;
    try (var ps = conn.prepareStatement(
        "SELECT path, size, mtime, width, height FROM dimensions WHERE substr(path, 1, ?) = ?")) {
      ps.setInt(1, prefix.codePointCount(0, prefix.length()));
      ps.setString(2, prefix);
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          // Example key: "/p/a.jpg|2048|123456". A caller must build the same string from the
          // file's current stamps to get a hit.
          m.put(rs.getString(1) + "|" + rs.getLong(2) + "|" + rs.getLong(3),
              new int[] { rs.getInt(4), rs.getInt(5) });
        }
      }
    } catch (Exception e) {
      log.debug("dimensions lookup failed: " + e.getMessage());
    }
    return m;
  }

  /** Clear cached metadata for {@code key} with the given {@code ext} via
   *  {@link MetadataCarry#forget}. */
  public synchronized void forget(String key, String ext) {
    if (conn == null) return;
    try {
      MetadataCarry.forget(conn, MetadataCarry.CACHE, key, ext);
    } catch (Exception e) {
      log.warn("cache forget failed for " + key + ": " + e.getMessage());
    }
  }

  /**
   * Drop the hashes and phashes rows keyed on {@code path}, so a later file at the
   * same path cannot resolve to a stale fingerprint. Best effort and non-throwing.
   */
  public void deleteRowsForPath(String path) {
    if (conn == null || path == null || path.isEmpty()) return;
    // Table names come only from this fixed array, never from the caller. Dimensions, thumbs and
    // carried dates for the path are left in place.
    for (String table : new String[] {"hashes", "phashes"}) {
      try (var ps = conn.prepareStatement("DELETE FROM " + table + " WHERE path = ?")) {
        ps.setString(1, path);
        ps.executeUpdate();
      } catch (Exception e) {
        // Best effort.
      }
    }
  }

}
