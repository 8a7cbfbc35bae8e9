package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The snapshot must answer exactly as the live queries would. An agreement sweep
 * across every store mutation checks that.
 */
class StackSnapshotTest {
    private Connection c;
    private RatingsStore store;

    @BeforeEach
    void open() throws Exception {
        // A fresh in-memory SQLite database per test. It exists only while this connection is
        // open, so closing it in close() discards every stack.
        c = DriverManager.getConnection("jdbc:sqlite::memory:");
        // The store sets up its own tables on this connection. The raw SQL against stack_state and
        // file_stacks below depends on that.
        store = new RatingsStore(c);
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    /** Every key we exercise plus a few that were never stacked. */
    private static final String[] KEYS = {
            "/a/1.jpg", "/a/2.jpg", "/a/3.jpg", "/b/1.jpg", "/b/2.jpg",
            "/c/solo.jpg", "/never/seen.jpg",
            "sftp:p1:/x/1.jpg", "sftp:p1:/x/2.jpg", "", null
    };

    /**
     * Takes one snapshot, then compares it with the live queries for every key, including
     * never-stacked, empty and null keys. Call it after each mutation so a stale snapshot is
     * caught.
     */
    private void assertAgrees(String when) {
        RatingsStore.StackSnapshot s = store.stackSnapshot();
        for (String key : KEYS) {
            assertEquals(store.getStackId(key), s.stackId(key),
                    when + ": stackId(" + key + ")");
            assertEquals(store.isStackPick(key), s.isPick(key),
                    when + ": isPick(" + key + ")");
            // For an unstacked key this is null, so isCollapsed(null) is compared as well.
            String stack = store.getStackId(key);
            assertEquals(store.isStackCollapsed(stack), s.isCollapsed(stack),
                    when + ": isCollapsed(" + stack + ")");
        }
        // A stack id that was never used must read identically too.
        assertEquals(store.isStackCollapsed(null), s.isCollapsed(null), when + ": isCollapsed(null)");
        assertEquals(store.isStackCollapsed("no-such-stack"), s.isCollapsed("no-such-stack"),
                when + ": unknown stack");
    }

    @Test
    void emptyStoreHasNoStacks() {
        RatingsStore.StackSnapshot s = store.stackSnapshot();
        assertTrue(s.isEmpty());
        assertAgrees("empty");
    }

    @Test
    void followsEveryStackChange() {
        assertAgrees("before any stack");

        String collapsed = store.createStack(List.of("/a/1.jpg", "/a/2.jpg", "/a/3.jpg"), "/a/2.jpg", true);
        assertNotNull(collapsed);
        assertFalse(store.stackSnapshot().isEmpty());
        assertAgrees("collapsed stack of three, pick in the middle");

        String expanded = store.createStack(List.of("/b/1.jpg", "/b/2.jpg"), "/b/1.jpg", false);
        assertAgrees("plus an expanded stack");

        store.setStackCollapsed(expanded, true);
        assertAgrees("expanded stack collapsed");
        store.setStackCollapsed(collapsed, false);
        assertAgrees("collapsed stack expanded");

        store.setStackPick(collapsed, "/a/3.jpg");
        assertAgrees("pick moved");

        // Whatever frame the store makes the top after its pick leaves, the snapshot must report
        // the same one.
        store.removeFromStack("/a/3.jpg");      // the pick leaves
        assertAgrees("pick removed, stack of two remains");

        // Removing one of two frames leaves a single frame, and a stack of one does not survive.
        store.removeFromStack("/a/1.jpg");      // now a single remains: the stack dissolves
        assertAgrees("stack dissolved by removal");
        assertNull(store.getStackId("/a/2.jpg"));

        // Keys with a backend prefix are compared as plain strings, the same as local paths.
        String remote = store.createStack(List.of("sftp:p1:/x/1.jpg", "sftp:p1:/x/2.jpg"),
                "sftp:p1:/x/1.jpg", true);
        assertAgrees("remote keys");

        store.unstack(expanded);
        assertAgrees("unstacked");
        store.unstack(remote);
        assertAgrees("all gone");
        assertTrue(store.stackSnapshot().isEmpty());
    }

    @Test
    void framesTakenIntoANewStackLeaveNoStackOfOneBehind() {
        store.createStack(List.of("/a/1.jpg", "/a/2.jpg"), "/a/2.jpg", true);
        // The pick moves to a new stack; its old stack would be left with one frame and no pick.
        String moved = store.createStack(List.of("/a/2.jpg", "/b/1.jpg"), "/a/2.jpg", true);

        assertEquals(moved, store.getStackId("/a/2.jpg"));
        assertNull(store.getStackId("/a/1.jpg"), "a stack of one must not survive");
        assertAgrees("frame moved to a new stack");
    }

    @Test
    void stackWithNoStoredStateCountsAsCollapsed() throws Exception {
        // Without a stack_state row the live query and the snapshot must agree on
        // the default (collapsed).
        String id = store.createStack(List.of("/a/1.jpg", "/a/2.jpg"), "/a/1.jpg", false);
        try (var st = c.createStatement()) {
            // This leaves the file_stacks rows with no state row, so both sides fall back to their
            // default.
            st.execute("DELETE FROM stack_state");
        }
        assertTrue(store.isStackCollapsed(id));
        assertAgrees("stack_state row missing");
    }

    @Test
    void emptyKeyIsNeverStackedEvenIfStored() throws Exception {
        // Even with a stored row the read paths treat "" as unstacked, and the
        // snapshot must too.
        try (var st = c.createStatement()) {
            // The row is written directly, bypassing createStack, so only the read paths' handling
            // of "" is tested.
            st.execute("INSERT INTO file_stacks(file_key,stack_id,pos,is_pick) VALUES('', 'ghost', 0, 1)");
        }
        assertAgrees("empty key stored");
        assertNull(store.stackSnapshot().stackId(""));
    }

    @Test
    void aViewSeesOnlyTheFramesItHolds(@TempDir Path d) {
        // Three frames in one stack; a view built from some of them sees only the
        // frames it holds.
        File f1 = new File(d.toFile(), "a/1.jpg");
        File f2 = new File(d.toFile(), "a/2.jpg");
        File f3 = new File(d.toFile(), "a/3.jpg");
        File f4 = new File(d.toFile(), "b/4.jpg");

        String big = store.createStack(List.of(StableKey.of(f1), StableKey.of(f2), StableKey.of(f3)),
                StableKey.of(f1), true);
        String small = store.createStack(List.of(StableKey.of(f4), StableKey.of(new File(d.toFile(), "c/5.jpg"))),
                StableKey.of(f4), false);

        // A view counts only the frames in the given items. Here it holds all three frames of big
        // and none of small.
        RatingsStore.StackSnapshot view = store.stackSnapshot(items(f1, f2, f3));
        assertEquals(big, view.stackId(StableKey.of(f2)));
        assertTrue(view.isPick(StableKey.of(f1)));
        assertEquals(3, view.size(big));
        assertEquals(List.of(StableKey.of(f1), StableKey.of(f2), StableKey.of(f3)), view.members(big));

        // With the pick f1 absent, f2 reads as the pick here, and the size drops from 3 to 2.
        RatingsStore.StackSnapshot cut = store.stackSnapshot(items(f2, f3));
        assertTrue(cut.isPick(StableKey.of(f2)));
        assertFalse(cut.isPick(StableKey.of(f1)));
        assertEquals(2, cut.size(big));

        // One frame from each stack is not enough to form a stack in the view. Both keys read as
        // unstacked, size is 0 and the view is empty.
        RatingsStore.StackSnapshot none = store.stackSnapshot(items(f1, f4));
        assertNull(none.stackId(StableKey.of(f1)));
        assertNull(none.stackId(StableKey.of(f4)));
        assertEquals(0, none.size(big));
        assertTrue(none.isEmpty());

        // The whole-library snapshot is untouched: all three frames, both stacks.
        RatingsStore.StackSnapshot whole = store.stackSnapshot();
        assertEquals(small, whole.stackId(StableKey.of(f4)));
        assertEquals(3, whole.size(big));
        assertAgrees("two stacks stored");
    }

    private static List<FileItem> items(File... files) {
        List<FileItem> out = new ArrayList<>();
        for (File f : files) out.add(FileItem.ofLocal(f));
        return out;
    }

    @Test
    void thePickReasonIsKeptUntilTheUserChoosesOrUnstacks() {
        String id = store.createStack(List.of("/r/1.jpg", "/r/2.jpg", "/r/3.jpg"), "/r/1.jpg", true);

        store.setStackPickReason(id, "NO_CLEAN_FRAME");
        assertEquals("NO_CLEAN_FRAME", store.getStackPickReason(id));

        // Changing the collapsed state must leave the reason alone.
        store.setStackCollapsed(id, false);
        assertEquals("NO_CLEAN_FRAME", store.getStackPickReason(id), "collapsing must not drop it");

        // When the *user* chooses the top, the reason has nothing left to explain.
        store.setStackPick(id, "/r/3.jpg");
        assertNull(store.getStackPickReason(id), "a top the user chose has no reason to report");

        // A reason may be set again, and unstacking clears it.
        store.setStackPickReason(id, "EYES_OPEN");
        store.unstack(id);
        assertNull(store.getStackPickReason(id));
    }
}
