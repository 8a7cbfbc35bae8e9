/*
 * Exercises Database.inTransaction on an in-memory SQLite connection shared between threads. Each
 * block must commit or roll back as a unit, put the connection back in autocommit and leave
 * Database.metadataLock unlocked. A latch starts two writer threads together so their blocks
 * contend. The second test covers a throwing block and a block nested in another.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class DatabaseTransactionTest {

    /**
     * Each call opens a fresh in-memory database, so the table and its rows exist only on this
     * connection and the two tests share nothing.
     */
    private static Connection memory() throws SQLException {
        final Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE t (who TEXT NOT NULL, n INTEGER NOT NULL)");
        }
        return connection;
    }

    /**
     * Counts through the given connection, so a call made inside a block also sees that block's
     * own uncommitted inserts.
     */
    private static int rows(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM t")) {
            result.next();
            return result.getInt(1);
        }
    }

    /**
     * Two threads write through the shared connection in their own blocks: every row must end up
     * committed, the connection back in autocommit and the lock released.
     */
    @Test
    void concurrentBlocksLeaveAutocommitOnAndEveryRowCommitted() throws Exception {
        try (Connection connection = memory()) {
            // Both threads wait on this latch, so they start writing at the same moment instead of
            // the first finishing before the second begins.
            final CountDownLatch go = new CountDownLatch(1);
            // Both writer threads add failures here, hence the synchronized block around each add;
            // the main thread reads the list only after joining.
            final List<Throwable> errors = new ArrayList<>();
            final List<Thread> threads = new ArrayList<>();

            for (String who : List.of("ratings", "offline")) {
                final Thread thread = new Thread(() -> {
                    try {
                        go.await();
                        for (int i = 0; i < 40; i++) {
                            // Each thread runs 40 blocks of 5 inserts, so the two threads together
                            // must leave 2 × 40 × 5 = 400 rows.
                            Database.inTransaction(connection, () -> {
                                try (PreparedStatement statement = connection.prepareStatement(
                                        "INSERT INTO t (who, n) VALUES (?, ?)")) {
                                    for (int n = 0; n < 5; n++) {
                                        statement.setString(1, who);
                                        statement.setInt(2, n);
                                        statement.executeUpdate();
                                        //  Gives the other thread a chance to interleave mid-block.
                                        if (n == 2) {
                                            Thread.yield();
                                        }
                                    }
                                }
                                return null;
                            });
                        }
                    } catch (Throwable e) {
                        synchronized (errors) {
                            errors.add(e);
                        }
                    }
                }, who);
                threads.add(thread);
                thread.start();
            }
            go.countDown();
            for (Thread thread : threads) {
                // Each join is bounded at 30 seconds, so a stuck writer cannot hang the test
                // indefinitely.
                thread.join(30_000);
            }

            assertTrue(errors.isEmpty(), errors.toString());
            assertTrue(connection.getAutoCommit(), "the connection is back in autocommit");
            assertEquals(400, rows(connection), "nothing committed twice, nothing rolled back by the other thread");

            //  A plain write afterwards still lands.
            try (Statement statement = connection.createStatement()) {
                // Written outside inTransaction, so it relies on the autocommit state the blocks
                // left behind.
                statement.execute("INSERT INTO t VALUES ('later', 1)");
            }
            assertEquals(401, rows(connection));
            assertFalse(Database.metadataLock.isLocked(), "released");
        }
    }

    /**
     * A failed block must roll back only its own writes, end back in autocommit, and release the lock.
     */
    @Test
    void aFailingBlockRollsBackOnlyItselfAndReleasesTheLock() throws Exception {
        try (Connection connection = memory()) {

            Database.inTransaction(connection, () -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("INSERT INTO t VALUES ('ok', 1)");
                }
                return null;
            });

            // The block inserts a row and then throws; assertThrows requires that same
            // IllegalStateException type to come out of inTransaction.
            assertThrows(IllegalStateException.class, () -> Database.inTransaction(connection, () -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("INSERT INTO t VALUES ('doomed', 1)");
                }
                throw new IllegalStateException("boom");
            }));

            // Only the 'ok' row remains: the 'doomed' insert was undone, while the block committed
            // before it stayed.
            assertEquals(1, rows(connection));
            assertTrue(connection.getAutoCommit());
            assertFalse(Database.metadataLock.isLocked());

            //  A nested block runs inside the outer one and sees its own write.
            final int seen = Database.inTransaction(connection, () ->
                    Database.inTransaction(connection, () -> {
                        try (Statement statement = connection.createStatement()) {
                            statement.execute("INSERT INTO t VALUES ('inner', 1)");
                        }
                        return rows(connection);
                    }));
            // Two rows are the earlier 'ok' row plus 'inner'; the count returned by the inner
            // block comes out of the outer call unchanged.
            assertEquals(2, seen);
            assertFalse(Database.metadataLock.isLocked());
        }
    }
}
