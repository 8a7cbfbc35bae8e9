package com.sytera.cullstack.service;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * After a file operation, the ⌘Z in front of every earlier change must answer with a reason
 * rather than take a rating or a label back out of that operation, and it must not reach the
 * older entries on the stack.
 */
class UndoStackTest {

    private final UndoStack stack = UndoStack.get();
    private final List<String> log = new ArrayList<>();

    /**
     * UndoStack.get() is shared across tests, so it is cleared both before and after each one.
     */
    @BeforeEach @AfterEach
    void empty() { stack.clear(); }

    private UndoStack.Command rate(String label) {
        // Both actions append to log, so a test can see which one ran and in what order.
        return new UndoStack.Command(() -> log.add("do " + label),
                () -> log.add("undo " + label), label);
    }

    @Test
    void undoAndRedoStillWork() {
        stack.push(rate("5 stars"));
        Assertions.assertEquals(UndoStack.Result.DONE, stack.undo());
        Assertions.assertEquals(UndoStack.Result.DONE, stack.redo());
        // The first "do" comes from push itself, which runs the command once.
        Assertions.assertEquals(List.of("do 5 stars", "undo 5 stars", "do 5 stars"), log);
    }

    @Test
    void anEmptyStackSaysThereIsNothing() {
        Assertions.assertEquals(UndoStack.Result.NOTHING, stack.undo());
        Assertions.assertEquals(UndoStack.Result.NOTHING, stack.redo());
        stack.fileOperation(); // a file operation on an empty stack must not change that
        Assertions.assertEquals(UndoStack.Result.NOTHING, stack.undo());
    }

    @Test
    void undoDoesNotReachPastAFileOperation() {
        stack.push(rate("5 stars"));
        stack.push(rate("red label"));
        // Cleared so that log shows only what undo runs.
        log.clear();

        stack.fileOperation(); // the files themselves changed

        Assertions.assertFalse(stack.canUndo());
        Assertions.assertEquals(UndoStack.Result.ENDED_BY_FILE_OPERATION, stack.undo());

        // Pressing it again takes nothing out of the file operation either.
        Assertions.assertEquals(UndoStack.Result.ENDED_BY_FILE_OPERATION, stack.undo(), "and it keeps saying so");
        Assertions.assertTrue(log.isEmpty(), "no older rating or label was undone: " + log);
    }

    @Test
    void redoDoesNotReachPastAFileOperation() {
        stack.push(rate("5 stars"));
        stack.undo();
        log.clear();

        stack.fileOperation();

        Assertions.assertFalse(stack.canRedo());
        // Redo is cut off in the same way as undo and gives the same result code.
        Assertions.assertEquals(UndoStack.Result.ENDED_BY_FILE_OPERATION, stack.redo());
        Assertions.assertTrue(log.isEmpty());
    }

    @Test
    void changesAfterAFileOperationAreUndoable() {
        // What was rated after the file operation must stay reachable.
        stack.push(rate("before"));
        stack.fileOperation();
        stack.push(rate("after"));

        log.clear();
        // Only "after" is undone, because it was pushed above the file operation.
        Assertions.assertEquals(UndoStack.Result.DONE, stack.undo());
        Assertions.assertEquals(List.of("undo after"), log);

        // The next ⌘Z stops at the file operation rather than taking "before" back out of it.
        Assertions.assertEquals(UndoStack.Result.NOTHING, stack.undo(), "the explanation was for the ⌘Z right after the file operation");
        Assertions.assertEquals(List.of("undo after"), log, "'before' stays as it is");
    }
}
