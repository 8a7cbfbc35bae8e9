/*
 * Runs the store's carried-date records against a fresh in-memory SQLite database for each test. A
 * date is recorded for a path and byte size, then read back. The tests check that a lookup returns
 * it only when the size matches, that a carry copies or moves it to a new path, and that 0 comes
 * back when no record applies. The cases also pin down that a carry wipes whatever the destination
 * held, so a date must be recorded after the carry.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// Copying a file into another folder does not make it a new shot.
class CarriedDateTest {

    /**
     * Any nonzero epoch-millis value works here, since it only has to differ from the 0 that
     * lookups return when there is no record.
     */
    private static final long SHOT = 1_600_000_000_000L;

    private Connection db;

    @BeforeEach
    void open() throws Exception {
        // Each test gets its own empty database, which the close in the after-each method
        // discards, so rows never carry over from one test to the next.
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (Statement st = db.createStatement()) {
            // The path is the primary key, so there is at most one row per path; the row-count
            // check in the last test relies on that.
            st.execute("CREATE TABLE carried_dates (path TEXT PRIMARY KEY,"
                    + " size INTEGER NOT NULL, original INTEGER NOT NULL)");
            st.execute("CREATE TABLE thumbs (path TEXT PRIMARY KEY, size INTEGER NOT NULL,"
                    + " mtime INTEGER NOT NULL, file TEXT NOT NULL)");
        }
    }

    @AfterEach
    void close() throws Exception { db.close(); }

    @Test
    void aCopiedFileKeepsTheDateItHadBefore() {
        CacheStore store = new CacheStore(db);
        store.putCarriedDate("webdav:box:/2026/a.jpg", 1024L, SHOT);
        assertEquals(SHOT, store.carriedDate("webdav:box:/2026/a.jpg", 1024L));
    }

    @Test
    void aDifferentFileAtThatPathDoesNotInheritTheDate() {
        CacheStore store = new CacheStore(db);
        store.putCarriedDate("webdav:box:/2026/a.jpg", 1024L, SHOT);
        // Size is part of the match: the same path at 2048 bytes instead of 1024 is treated as a
        // different file and yields 0.
        assertEquals(0L, store.carriedDate("webdav:box:/2026/a.jpg", 2048L));
    }

    @Test
    void theDateSurvivesASecondCopy() throws Exception {
        CacheStore store = new CacheStore(db);
        store.putCarriedDate("webdav:box:/2026/a.jpg", 1024L, SHOT);
        // After this carry both paths resolve to the date, so with both flags false the record is
        // duplicated rather than moved.
        store.carry("webdav:box:/2026/a.jpg", "sftp:zork:/keep/a.jpg", "/", "/", false, false);
        assertEquals(SHOT, store.carriedDate("sftp:zork:/keep/a.jpg", 1024L));
        assertEquals(SHOT, store.carriedDate("webdav:box:/2026/a.jpg", 1024L),
                "the first copy keeps it too");
    }

    @Test
    void aMovedFolderTakesTheDatesUnderIt() throws Exception {
        CacheStore store = new CacheStore(db);
        store.putCarriedDate("webdav:box:/in/a.jpg", 1024L, SHOT);
        // With both flags set, the record moves: the sorted path gains the date and the old path
        // returns 0.
        store.carry("webdav:box:/in", "webdav:box:/sorted", "/", "/", true, true);
        assertEquals(SHOT, store.carriedDate("webdav:box:/sorted/a.jpg", 1024L));
        assertEquals(0L, store.carriedDate("webdav:box:/in/a.jpg", 1024L),
                "the old path is gone");
    }

    /// The copy wipes the DESTINATION's row, so a date recorded for the
    /// target before that wipe is gone, and nothing errors to say so.
    @Test
    void aDateRecordedBeforeTheCarryIsLost() throws Exception {
        CacheStore store = new CacheStore(db);
        // The box already holds a dated image at the destination path.
        store.putCarriedDate("webdav:box:/a.jpg", 1024L, SHOT);
        // A file from elsewhere is copied over it...
        store.carry("sftp:zork:/a.jpg", "webdav:box:/a.jpg", "/", "/", false, false);
        // The destination row is cleared by the carry, so the date recorded just before it reads
        // back as 0.
        assertEquals(0L, store.carriedDate("webdav:box:/a.jpg", 1024L),
                "a carry wipes the destination's row — record after it, never before");
        // Recorded in the right order, the new date sticks.
        store.putCarriedDate("webdav:box:/a.jpg", 1024L, SHOT);
        assertEquals(SHOT, store.carriedDate("webdav:box:/a.jpg", 1024L));
    }

    @Test
    void nothingIsRecordedForAFileCullstackNeverCopied() {
        assertEquals(0L, new CacheStore(db).carriedDate("webdav:box:/elsewhere/b.jpg", 1024L));
    }

    @Test
    void copyingAgainOverTheSamePathUpdatesIt() throws Exception {
        CacheStore store = new CacheStore(db);
        store.putCarriedDate("webdav:box:/a.jpg", 1024L, SHOT);
        // The same path again, with a new size and date.
        store.putCarriedDate("webdav:box:/a.jpg", 2048L, SHOT + 5000L);
        // The second put replaced the first row rather than adding one, so the count is 1; the -1
        // makes an empty result fail the assertion instead of throwing.
        try (Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT count(*) FROM carried_dates")) {
            assertEquals(1, rs.next() ? rs.getInt(1) : -1);
        }
        // The newer size and date win, and the lookup must use the new 2048-byte size to find
        // them.
        assertEquals(SHOT + 5000L, store.carriedDate("webdav:box:/a.jpg", 2048L));
    }
}
