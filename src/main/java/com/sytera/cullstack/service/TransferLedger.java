package com.sytera.cullstack.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rollback accounting for a copy batch: a ledger of the undoable steps a run has applied, so a
 * failure or cancellation can reverse them, plus deferred steps (such as source removal) that run
 * only on {@link #commit()}. Once committed or rolled back, the ledger accepts no more entries.
 */
public final class TransferLedger {

    /** A step to run on rollback or commit; failures are folded into {@link Result#failures}. */
    @FunctionalInterface
    public interface Step {
        void run() throws Exception;
    }

    /** Kind tag for undo entries; only FILE entries are counted in {@link Result#files}. */
    public enum Kind { FILE, FOLDER }

    private record Entry(String what, Kind kind, Step step) {}

    /** What {@link #commit()} and {@link #rollback()} report back: the number of file steps that ran and
     *  a description of each step that failed. */
    public record Result(int files, List<String> failures) {
        /** True when no step failed. */
        public boolean clean() { return failures.isEmpty(); }
    }

    private final List<Entry> undo = new ArrayList<>();
    private final List<Entry> release = new ArrayList<>();
    /**
     * Set by commit or rollback; after that, registering a step throws.
     */
    private boolean closed;

    /** A step to undo if the batch is rolled back. Reverted in reverse registration order on {@link #rollback}. */
    public synchronized void undoable(final String what, final Kind kind, final Step step) {
        checkOpen();
        undo.add(new Entry(what, kind, step));
    }

    /** A deferred commit op (e.g. a source delete). Run only if the batch commits. */
    public synchronized void onCommit(final String what, final Step step) {
        checkOpen();
        // Commit ops are tagged FILE, so each one that succeeds counts in files.
        release.add(new Entry(what, Kind.FILE, step));
    }

    /** How many commit ops are deferred. */
    public synchronized int pendingSources() {
        return release.size();
    }

    /** Undo entries currently held, by kind. */
    public synchronized int undoableEntries(final Kind kind) {
        int n = 0;
        for (final Entry e : undo) if (e.kind == kind) n++;
        return n;
    }

    /** Finalize the batch: run every deferred commit op. */
    public synchronized Result commit() {
        // The ledger closes before running steps, so a step that tries to register another throws
        // instead of growing the list mid-loop.
        closed = true;
        final List<String> failures = new ArrayList<>();
        int files = 0;
        for (final Entry e : release) {
            // A failing op does not stop the rest, and files counts only successes.
            try { e.step.run(); files++; }
            catch (final Exception ex) { failures.add(e.what + ": " + reason(ex)); }
        }
        return new Result(files, Collections.unmodifiableList(failures));
    }

    /** Revert all undoable steps in REVERSE registration order, FILE and FOLDER entries interleaved,
     *  without running any deferred commit op. {@code files} counts the FILE entries undone; a step
     *  that fails is reported in {@link Result#failures}. */
    public synchronized Result rollback() {
        closed = true;
        final List<String> failures = new ArrayList<>();
        int files = 0;
        // Each step is undone only after every step registered after it has been undone.
        for (int i = undo.size() - 1; i >= 0; i--) {
            final Entry e = undo.get(i);
            try { e.step.run(); if (e.kind == Kind.FILE) files++; }
            catch (final Exception ex) { failures.add(e.what + ": " + reason(ex)); }
        }
        return new Result(files, Collections.unmodifiableList(failures));
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("ledger already committed or rolled back");
    }

    private static String reason(final Exception ex) {
        final String m = ex.getMessage();
        // A null or blank message falls back to the exception's class name.
        return (m == null || m.isBlank()) ? ex.getClass().getSimpleName() : m;
    }
}
