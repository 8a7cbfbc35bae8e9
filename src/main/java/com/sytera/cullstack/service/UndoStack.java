package com.sytera.cullstack.service;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Session-scoped, app-wide undo/redo.
 *
 * <p>Each {@link Command} carries its own do/undo {@link Runnable}s so the caller decides what
 * applying and reverting mean. Applying a command pushes it onto the undo stack and clears redo;
 * {@link #undo()}/{@link #redo()} invoke the right side and move the command between the two stacks.
 * Bounded so it can't grow without limit.
 */
public final class UndoStack {

    /** One undoable step: perform it, and how to reverse it. */
    public record Command(Runnable doIt, Runnable undo, String description) {}

    /** Max remembered steps; oldest is dropped beyond this. */
    private static final int LIMIT = 200;

    private final Deque<Command> undo = new ArrayDeque<>();
    private final Deque<Command> redo = new ArrayDeque<>();

    private static final UndoStack INSTANCE = new UndoStack();

    /** The single app-wide stack. */
    public static UndoStack get() { return INSTANCE; }

    /** What happened when the user tried to undo or redo — so the UI can say something useful. */
    public enum Result {
        /** The action was reverted/reapplied. */
        DONE,
        /** There were simply no edits to walk. */
        NOTHING,
        /** There WERE edits, but a file operation happened since and ended the chain. */
        ENDED_BY_FILE_OPERATION
    }
    /** True once a file operation has ended a non-empty chain, until the next push or clear. */
    private boolean endedByFileOperation;

    /** Performs {@code c} and records it for undo (drops any redo history). Bounded at {@link #LIMIT}. */
    public synchronized void push(Command c) {
        // The step runs before anything is recorded. If doIt throws, the stacks and the redo
        // history stay as they were.
        c.doIt().run();
        // push adds at the head, so the tail holds the oldest step. The 201st push drops that step
        // and the stack stays at 200.
        if (undo.size() >= LIMIT) undo.pollLast();
        undo.push(c);
        // Because a new edit clears redo, undo and redo together never hold more than LIMIT steps.
        redo.clear();
        endedByFileOperation = false;
    }

    public synchronized boolean canUndo() { return !undo.isEmpty(); }
    public synchronized boolean canRedo() { return !redo.isEmpty(); }

    /** Human description of the next undo/redo step, or null. */
    public synchronized String peekUndoDescription() { return undo.isEmpty() ? null : undo.peek().description(); }
    public synchronized String peekRedoDescription() { return redo.isEmpty() ? null : redo.peek().description(); }

    /** Reverts the most recent step. {@link Result#NOTHING} if there are none,
     *  {@link Result#ENDED_BY_FILE_OPERATION} if a file operation since ended the chain. */
    public synchronized Result undo() {
        if (undo.isEmpty()) return nothing();
        Command c = undo.pop();
        c.undo().run();
        // The same Command object moves between the stacks, so doIt and undo must each be safe to
        // run repeatedly.
        redo.push(c);
        return Result.DONE;
    }

    /** Re-applies the most recently undone step. {@link Result#NOTHING} if there are none,
     *  {@link Result#ENDED_BY_FILE_OPERATION} if a file operation since ended the chain. */
    public synchronized Result redo() {
        if (redo.isEmpty()) return nothing();
        Command c = redo.pop();
        c.doIt().run();
        undo.push(c);
        return Result.DONE;
    }

    /** Why the just-refused undo/redo had nothing to do — distinguished because they need different messages. */
    private Result nothing() {
        // Only consulted when the stack being walked is empty.
        return endedByFileOperation ? Result.ENDED_BY_FILE_OPERATION : Result.NOTHING;
    }

    /**
     * The edit chain ends here: a file operation drops all undo and redo history. If there was
     * any history, later undo/redo attempts report {@link Result#ENDED_BY_FILE_OPERATION}.
     */
    public synchronized void fileOperation() {
        // The flag is raised only when history existed. A file operation on an empty stack leaves
        // undo and redo reporting NOTHING.
        boolean hadChain = canUndo() || canRedo();
        if (hadChain) endedByFileOperation = true;
        undo.clear();
        redo.clear();
        // Deliberately NOT resetting the flag here; only a fresh edit (push) or clear() does.
    }

    /** Drops all history. */
    public synchronized void clear() { undo.clear(); redo.clear(); endedByFileOperation = false; }
}
