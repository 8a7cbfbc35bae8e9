package com.sytera.cullstack.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sytera.cullstack.service.TransferLedger.Kind;
import com.sytera.cullstack.service.TransferLedger.Result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ledger keeps two lists. Rollback runs the undo steps newest first and never runs a commit
 * step. Commit runs the commit steps, which here delete sources.
 */
class TransferLedgerTest {

    private static File write(File dir, String name, String content) throws IOException {
        File written = new File(dir, name);
        Files.writeString(written.toPath(), content);
        return written;
    }

    /**
     * A cancelled move takes back only the copies it can undo, and never
     * touches a source.
     */
    @Test
    void aCancelledMoveLeavesEverySourceAndTakesBackOnlyWhatItWrote(@TempDir File dir) throws IOException {
        File from = new File(dir, "from"), to = new File(dir, "to");
        // mkdir returns false when a folder already exists or cannot be made, so the test stops
        // here instead of running against a wrong layout.
        assertTrue(from.mkdir() && to.mkdir());

        File a = write(from, "a.jpg", "AAAA"); // fresh
        File b = write(from, "b.jpg", "BBBB"); // overwrites
        File c = write(from, "c.jpg", "CCCC"); // fresh
        // The destination already holds a b.jpg, so copying b is an overwrite.
        write(to, "b.jpg", "old-b");

        TransferLedger ledger = new TransferLedger();

        // Fresh: a duplicate can be undone by deleting it.
        copied(ledger, a, new File(to, "a.jpg"), true);

        // Overwrite: it REPLACED something, and the original is already gone.
        // Deleting the new file too would leave no file at this name at all,
        // so no undo is recorded here.
        copied(ledger, b, new File(to, "b.jpg"), false);

        // Fresh again.
        copied(ledger, c, new File(to, "c.jpg"), true);

        Result result = ledger.rollback();

        assertTrue(result.clean(), result.failures().toString());
        // Only the two copies recorded as undoable count. The overwrite of b has no undo step.
        assertEquals(2, result.files(), "the two fresh copies were taken back");
        assertTrue(a.exists() && b.exists() && c.exists(), "no source was touched");
        assertFalse(new File(to, "a.jpg").exists());
        assertFalse(new File(to, "c.jpg").exists());
        assertEquals("BBBB", Files.readString(new File(to, "b.jpg").toPath()),
            "an overwrite is not undone: its original is already gone, and removing the replacement too would leave nothing there");
    }

    /** A committed move removes every source and keeps every copy. */
    @Test
    void aCompletedMoveRemovesEverySourceAndKeepsEveryCopy(@TempDir File dir) throws IOException {
        File from = new File(dir, "from"), to = new File(dir, "to");
        assertTrue(from.mkdir() && to.mkdir());

        File a = write(from, "a.jpg", "AAAA");
        File b = write(from, "b.jpg", "BBBB");

        TransferLedger ledger = new TransferLedger();
        copied(ledger, a, new File(to, "a.jpg"), true);
        copied(ledger, b, new File(to, "b.jpg"), true);

        // Sources stay until the whole batch is committed.
        assertTrue(a.exists() && b.exists(), "nothing goes before the batch has landed");

        // Only commit runs the recorded source deletions.
        Result result = ledger.commit();

        assertTrue(result.clean());
        assertEquals(2, result.files());
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals("AAAA", Files.readString(new File(to, "a.jpg").toPath()));
        assertEquals("BBBB", Files.readString(new File(to, "b.jpg").toPath()));
    }

    /** A rename is undone by renaming back. */
    @Test
    void aRenameIsUndoneByRenamingBack(@TempDir File dir) throws IOException {
        File from = new File(dir, "from"), to = new File(dir, "to");
        assertTrue(from.mkdir() && to.mkdir());

        File a = write(from, "a.jpg", "AAAA");

        TransferLedger ledger = new TransferLedger();
        // The move has already happened, so the undo step moves the file back to its old name.
        renamed(ledger, a, new File(to, "a.jpg"), true);

        assertFalse(a.exists());
        ledger.rollback();
        assertEquals("AAAA", Files.readString(a.toPath()));
        assertFalse(new File(to, "a.jpg").exists());
    }

    /**
     * Folders go after their files and only when EMPTY, since a folder is
     * recorded without knowing what it will contain.
     */
    @Test
    void foldersGoAfterTheirFilesAndOnlyWhenEmpty(@TempDir File dir) throws IOException {
        File to = new File(dir, "to");
        File shoot = new File(to, "shoot");
        assertTrue(shoot.mkdirs());

        // A file that was sitting there BEFORE the move.
        write(shoot, "theirs.jpg", "was here before the move");

        TransferLedger ledger = new TransferLedger();
        // Recorded before the file, so the newest-first rollback deletes mine.jpg first. The
        // folder step then checks emptiness itself. list() gives null if the folder is gone or
        // unreadable, and the folder is then left alone.
        ledger.undoable("shoot", Kind.FOLDER, () -> {
            String[] left = shoot.list();
            if (left != null && left.length == 0) Files.delete(shoot.toPath());
        });

        File mine = write(shoot, "mine.jpg", "written by the move");
        ledger.undoable("mine.jpg", Kind.FILE, () -> Files.delete(mine.toPath()));

        Result result = ledger.rollback();

        assertTrue(result.clean());
        // files() counts FILE entries only.
        assertEquals(1, result.files(), "folders are not counted as files taken back");
        assertFalse(mine.exists());
        assertTrue(shoot.isDirectory(), "a folder that still holds someone else's file stays");
        assertTrue(new File(shoot, "theirs.jpg").exists());
    }

    /** A step that fails is reported and does not stop the steps that have not run. */
    @Test
    void oneFailingStepIsReportedAndTheRestStillRun() {
        TransferLedger ledger = new TransferLedger();
        List<String> events = new ArrayList<>();

        ledger.onCommit("first", () -> events.add("first"));
        // A thrown step becomes "name: message" in failures(), and the next step still runs.
        ledger.onCommit("stuck.jpg", () -> { throw new IOException("Permission denied"); });
        ledger.onCommit("third", () -> events.add("third"));

        Result result = ledger.commit();

        assertEquals(List.of("first", "third"), events);
        // Only the two steps that succeeded are counted.
        assertEquals(2, result.files());
        assertEquals(List.of("stuck.jpg: Permission denied"), result.failures());
    }

    /** Undo must never be allowed to reach the source. It cannot be restored. */
    @Test
    void rollbackRunsNewestFirstAndNeverTouchesSources() {
        TransferLedger ledger = new TransferLedger();
        List<String> events = new ArrayList<>();

        ledger.undoable("1", Kind.FILE, () -> events.add("undo 1"));
        // Commit steps are interleaved with undo steps here, to show that rollback skips them
        // wherever they sit.
        ledger.onCommit("1", () -> events.add("REMOVE SOURCE 1"));
        ledger.undoable("2", Kind.FILE, () -> events.add("undo 2"));
        ledger.onCommit("2", () -> events.add("REMOVE SOURCE 2"));

        ledger.rollback();

        assertEquals(List.of("undo 2", "undo 1"), events);
    }

    /** Adding to a settled ledger is a programming error, and it must say so. */
    @Test
    void aSettledLedgerTakesNoMoreEntries() {
        TransferLedger ledger = new TransferLedger();
        // Even an empty ledger is settled by commit, and after that both recording methods throw.
        ledger.commit();

        assertThrows(IllegalStateException.class, () -> ledger.onCommit("late", () -> {}));
        assertThrows(IllegalStateException.class,
            () -> ledger.undoable("late", Kind.FILE, () -> {}));
    }

    // ------------------------------------------------------------------
    // Helpers that copy or rename a file and record its undo and commit
    // steps in the ledger.
    // ------------------------------------------------------------------

    private static void copied(TransferLedger ledger, File source, File target, boolean undoable) throws IOException {
        // The undo step is recorded before the copy, so a copy that fails partway can still be
        // taken back. deleteIfExists also copes with a target that was never created.
        if (undoable)
            ledger.undoable(target.getName(), Kind.FILE, () -> Files.deleteIfExists(target.toPath()));
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Deleting the source is scheduled only after the copy returns, so a failed copy never
        // queues the removal of its source.
        ledger.onCommit(source.getName(), () -> Files.delete(source.toPath()));
    }

    private static void renamed(TransferLedger ledger, File source, File target, boolean undoable) throws IOException {
        // The undo step comes after the move, since before it there is nothing to undo. Moving
        // back has no REPLACE_EXISTING, so it fails if the old name has been taken again.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (undoable)
            ledger.undoable(target.getName(), Kind.FILE, () -> Files.move(target.toPath(), source.toPath()));
    }
}
