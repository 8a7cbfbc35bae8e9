package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** SQLite access: one metadata connection (ratings + structure — the part worth backing up) and one
 *  cache connection (derived values — deleteable anytime). Single-writer discipline with the
 *  metadata lock. */
public final class Database {

    private static final Logger log = LoggerFactory.getLogger(Database.class);

    public static final File DIR = new File(System.getProperty("user.home"), ".cullstack");
    public static final File METADATA_FILE = new File(DIR, "cullstack.db");
    public static final File CACHE_FILE = new File(DIR, "cache.db");

    /** Pre-rename metadata file; migrated to {@link #METADATA_FILE} when encountered. */
    private static final File LEGACY_METADATA_FILE =
            new File(new File(System.getProperty("user.home"), ".filemanagerfx"), "ratings.db");

    private static Connection metadata;
    private static Connection cache;

    /** The single write lock for everything that persists user work. */
    public static final java.util.concurrent.locks.ReentrantLock metadataLock =
            new java.util.concurrent.locks.ReentrantLock();

    /** Runs {@code s} in one SQL transaction on {@code conn} under {@link #metadataLock}. Rolls back
     *  on any exception and restores the connection's previous auto-commit mode. */
    public static <T> T inTransaction(java.sql.Connection conn, SqlWork<T> s) throws Exception {
        // Taken before auto-commit is touched, so writers in this process run one at a time
        // whichever connection they use. The lock is reentrant for the holding thread.
        metadataLock.lock();
        try {
            boolean prevAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                T result = s.run();
                conn.commit();
                return result;
            } catch (Exception e) {
                // A rollback failure is swallowed so that the caller sees the original exception.
                try { conn.rollback(); } catch (java.sql.SQLException ignored) { }
                throw e;
            } finally {
                // Restored on success and on failure alike, so a shared connection is never left
                // in manual-commit mode.
                try { conn.setAutoCommit(prevAuto); } catch (java.sql.SQLException ignored) { }
            }
        } finally {
            metadataLock.unlock();
        }
    }

    @FunctionalInterface
    public interface SqlWork<T> {
        T run() throws Exception;
    }

    private Database() {}

    /** Shared metadata connection — the app's main handle. */
    public static synchronized Connection metadata() throws SQLException {
        // Opened lazily once. Synchronized so two threads cannot each open a shared connection.
        if (metadata == null) metadata = newMetadataConnection();
        return metadata;
    }

    /** Fresh metadata connection with its own busy handler, for a dedicated writer. */
    public static synchronized Connection newMetadataConnection() throws SQLException {
        ensureDir();
        // Must run before open(): opening creates METADATA_FILE, and after that the exists() check
        // would skip the migration.
        migrateLegacyMetadataIfNeeded();
        return open(METADATA_FILE);
    }

    /** Opens {@code file} with a 5s busy handler and IMMEDIATE transactions, so a secondary writer
     *  waits for the lock instead of failing. */
    static Connection open(File file) throws SQLException {
        org.sqlite.SQLiteConfig cfg = new org.sqlite.SQLiteConfig();
        // Milliseconds: a locked database is retried for up to 5 seconds before the statement
        // fails as busy.
        cfg.setBusyTimeout(5000);
        // IMMEDIATE takes the write lock at BEGIN, so contention shows up at the start of a
        // transaction, where the busy timeout applies, instead of during it.
        cfg.setTransactionMode(org.sqlite.SQLiteConfig.TransactionMode.IMMEDIATE);
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), cfg.toProperties());
    }

    /** Whether the metadata connection was opened this session. */
    public static synchronized boolean isMetadataOpen() {
        return metadata != null;
    }

    /** Disposable cache store in WAL mode; deleting {@link #CACHE_FILE} loses nothing irreplaceable. */
    public static synchronized Connection cache() throws SQLException {
        if (cache == null) {
            ensureDir();
            cache = DriverManager.getConnection("jdbc:sqlite:" + CACHE_FILE.getAbsolutePath());
            try (Statement st = cache.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
                st.execute("PRAGMA busy_timeout=5000");
            } catch (SQLException e) {
                log.warn("[Database] cache pragmas not applied: " + e.getMessage());
            }
        }
        return cache;
    }

    private static void ensureDir() {
        // The mkdirs result is ignored. A missing directory shows up when a connection is opened.
        DIR.mkdirs();
    }

    /** One-time copy of the legacy metadata database into the new location (old file kept).
     *  Skipped when the new file already exists. */
    private static void migrateLegacyMetadataIfNeeded() {
        if (METADATA_FILE.exists() || !LEGACY_METADATA_FILE.isFile()) return;
        try {
            java.nio.file.Files.copy(LEGACY_METADATA_FILE.toPath(), METADATA_FILE.toPath(),
                    java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
            log.debug("[Database] migrated " + LEGACY_METADATA_FILE + " -> " + METADATA_FILE);
        } catch (IOException e) {
            log.warn("[Database] legacy migration failed: " + e.getMessage());
        }
    }
}
