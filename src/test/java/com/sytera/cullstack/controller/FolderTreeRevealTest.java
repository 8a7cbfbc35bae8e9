package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Revealing, refreshing and keeping the scroll position of the folder tree.
 *
 * <p>A {@link TreeView} is shown in a headless stage over a real temp-dir folder tree that
 * nothing lists ahead of time, so every row the tests touch was made by the tree itself.
 *
 * <p>A revealed folder's ancestors are opened, the folder itself is only selected and, where
 * needed, scrolled to; it is never opened.
 *
 * <p>Skipped quietly when the JavaFX toolkit cannot start here.
 */
class FolderTreeRevealTest {

    private static boolean toolkit;

    @TempDir File tmp;

    private FolderTree tree;
    private TreeView<FileItem> view;
    private Stage stage;
    private TreeItem<FileItem> branch;
    private File drive, shoot, day, cards, other;

    @BeforeAll
    static void startHeadlessToolkit() {
        try {
            // Set only when unset, so a value given on the command line wins; both have to be in
            // place before the toolkit starts, as it reads them once at startup.
            if (System.getProperty("glass.platform") == null)
                System.setProperty("glass.platform", "Headless");
            if (System.getProperty("prism.order") == null)
                System.setProperty("prism.order", "sw");
            CountDownLatch up = new CountDownLatch(1);
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM, for example started by another test class; the runLater then proves the FX
            // thread still takes work.
            try { Platform.startup(up::countDown); }
            catch (IllegalStateException already) { Platform.runLater(up::countDown); }
            toolkit = up.await(20, TimeUnit.SECONDS);
            // Closing the last window would otherwise shut the toolkit down, and every later
            // test's runLater would then never run, so each fx call would hang until its timeout.
            Platform.setImplicitExit(false);
        } catch (Throwable t) { toolkit = false; }
    }

    // ── FX plumbing ──────────────────────────────────────────────────────────

    private interface FxRun { void run() throws Exception; }

    /**
     * Blocks the calling thread until the action has run on the FX thread. Calling this from the
     * FX thread itself would wait on work queued behind it and fail only after the 30 seconds.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> out = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so an assertion failure on the FX thread reaches the test thread
            // rather than being lost there.
            try { out.complete(action.call()); } catch (Throwable t) { out.completeExceptionally(t); }
        });
        try { return out.get(30, TimeUnit.SECONDS); }
        catch (ExecutionException failed) {
            // Unwrapped so the test reports the original assertion or exception, not an
            // ExecutionException around it.
            if (failed.getCause() instanceof Error e) throw e;
            if (failed.getCause() instanceof Exception e) throw e;
            throw failed;
        }
    }

    private static void fxRun(FxRun action) throws Exception {
        fx(() -> { action.run(); return null; });
    }

    /**
     * Runs CSS and layout a few times on the FX thread, so queued work has run and the cells
     * sit where they will stay.
     */
    private void settle() throws Exception {
        // Each pass is a separate runLater, so anything the previous pass or a reveal queued runs
        // before the next layout.
        for (int i = 0; i < 4; i++) fxRun(() -> { view.applyCss(); view.layout(); });
    }

    // ── Fixture ──────────────────────────────────────────────────────────────

    private static TreeItem<FileItem> child(TreeItem<FileItem> parent, File folder) {
        for (var child : parent.getChildren()) {
            FileItem v = child.getValue();
            if (v != null && folder.equals(v.getLocalFile())) return child;
        }
        return null;
    }

    private File selectedDir() {
        TreeItem<FileItem> sel = view.getSelectionModel().getSelectedItem();
        return sel != null && sel.getValue() != null ? sel.getValue().getLocalFile() : null;
    }

    /**
     * Only present once the view has been shown and skinned, which buildTree does before any test
     * runs.
     */
    private VirtualFlow<?> flow() { return (VirtualFlow<?>) view.lookup(".virtual-flow"); }

    private int firstVisibleRow() {
        var first = flow().getFirstVisibleCell();
        return first == null ? -1 : first.getIndex();
    }

    /**
     * True when the row itself is inside the viewport, not merely started there: a row that
     * is cut off at the top or bottom does not count.
     */
    private boolean fullyOnScreen(TreeItem<FileItem> node) {
        VirtualFlow<?> f = flow();
        // getRow is -1 for a node under a closed ancestor, and getVisibleCell then has no cell to
        // return.
        IndexedCell<?> cell = f.getVisibleCell(view.getRow(node));
        if (cell == null) return false;
        double top = cell.getLayoutY();
        // Half a pixel of slack for fractional layout positions.
        return top >= -0.5 && top + cell.getHeight() <= f.getHeight() + 0.5;
    }

    @BeforeEach
    void buildTree() throws Exception {
        // toolkit is false when startup failed or timed out, and each test is then skipped instead
        // of failing.
        Assumptions.assumeTrue(toolkit, "JavaFX headless platform did not start here");

        drive = new File(tmp, "Drive");
        shoot = new File(drive, "Shoot");
        day   = new File(shoot, "Day 1");
        cards = new File(day, "Cards");
        // mkdirs makes the whole chain; Inside gives Cards a subfolder, so staying closed is a
        // real choice and not a leaf with nothing to open.
        assertTrue(new File(cards, "Inside").mkdirs());

        // Enough rows under the drive that the viewport scrolls at all.
        for (int i = 0; i < 60; i++) {
            // %02d keeps "Z 00" to "Z 59" in sorted order; 61 rows under the drive are far more
            // than a 200-pixel-high viewport shows.
            assertTrue(new File(drive, String.format("Z %02d", i)).mkdirs());
        }
        // other is the last row under the drive, well below the viewport, and is given a subfolder
        // so it can be opened.
        other = new File(drive, "Z 59");
        assertTrue(new File(other, "Inside").mkdirs());

        fxRun(() -> {
            view = new TreeView<>();
            // Multiple selection is allowed so the tests can show that a reveal still leaves
            // exactly one row selected.
            view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            TreeItem<FileItem> root = new TreeItem<>();
            branch = FolderTree.localBranchForTest(drive);
            root.getChildren().add(branch);
            // The hidden root makes the drive row the first row of the tree.
            view.setRoot(root);
            view.setShowRoot(false);
            // Show the view so row layout is real.
            stage = new Stage();
            stage.setScene(new Scene(view, 260, 200));
            stage.show();
            tree = new FolderTree(null);
            tree.useViewForTest(view);
        });
        settle();
    }

    @AfterEach
    void close() throws Exception {
        // stage stays null when the assumption in buildTree skipped the test before anything was
        // shown.
        if (stage != null) fxRun(() -> stage.hide());
    }

    // ── Reveal ───────────────────────────────────────────────────────────────

    @Test
    void parentsAreOpenedTheFolderItselfIsNot() throws Exception {
        fxRun(() -> {
            // Nothing is expanded yet.
            assertFalse(branch.isExpanded());

            tree.revealTreeNodeFor(cards);

            TreeItem<FileItem> shootItem = child(branch, shoot);
            assertNotNull(shootItem, "the drive row was opened and listed");
            TreeItem<FileItem> dayItem = child(shootItem, day);
            assertNotNull(dayItem);
            TreeItem<FileItem> cardsItem = child(dayItem, cards);
            assertNotNull(cardsItem);

            assertTrue(branch.isExpanded());
            assertTrue(shootItem.isExpanded());
            assertTrue(dayItem.isExpanded());

            // The target itself stays closed.
            assertFalse(cardsItem.isExpanded(), "the revealed folder must not be auto-opened");

            assertSame(cardsItem, view.getSelectionModel().getSelectedItem());
            // A row of 0 or more means every ancestor is open.
            assertTrue(view.getRow(cardsItem) >= 0, "the highlighted row is a row of the tree");

            // The other branch was never opened.
            assertFalse(child(branch, other).isExpanded());
        });

        // The scroll is queued, so it lands after this run returns.
        settle();
        // Checked again once the queued scroll has run, in case it opened the row.
        fxRun(() -> assertFalse(view.getSelectionModel().getSelectedItem().isExpanded(),
                "still closed once the queued scroll has run"));
    }

    @Test
    void aDriveRowThatIsTheTargetStaysClosed() throws Exception {
        // A reveal of the drive itself must not open it.
        fxRun(() -> tree.revealTreeNodeFor(drive));
        settle();
        fxRun(() -> {
            assertSame(branch, view.getSelectionModel().getSelectedItem());
            assertFalse(branch.isExpanded(), "revealing the drive itself must not open it");
        });
    }

    @Test
    void theHighlightMovesItDoesNotStack() throws Exception {
        fxRun(() -> {
            tree.revealTreeNodeFor(shoot);
            tree.revealTreeNodeFor(cards);
            tree.revealTreeNodeFor(other);

            // The tree allows multiple selection, yet only the last revealed folder is
            // highlighted.
            assertEquals(1, view.getSelectionModel().getSelectedItems().size());
            assertEquals(other, selectedDir());

            TreeItem<FileItem> shootItem = child(branch, shoot);
            assertTrue(shootItem.isExpanded(), "opened on the way down to Cards");

            // Going back closes nothing that is open.
            tree.revealTreeNodeFor(shoot);
            assertSame(shootItem, view.getSelectionModel().getSelectedItem());
            assertTrue(shootItem.isExpanded(), "a reveal does not close what is open");
            assertEquals(1, view.getSelectionModel().getSelectedItems().size());
        });
    }

    @Test
    void revealingTheSelectedFolderAgainChangesNothing() throws Exception {
        // Settled first: the revealed row is selected before the repeats.
        fxRun(() -> tree.revealTreeNodeFor(day));
        settle();

        ArrayList<TreeItem<FileItem>> selectionEvents = new ArrayList<>();

        // Scroll away from the highlight, so a repeat that scrolled back would show.
        fxRun(() -> {
            child(branch, other).setExpanded(true);
            view.scrollTo(view.getRow(child(branch, other)) - 2);
        });
        settle();
        int scrolledTo = fx(this::firstVisibleRow);
        assertTrue(scrolledTo > 10, "the test scrolled away from the highlight: row " + scrolledTo);

        fxRun(() -> {
            // Added only after the first reveal, so it records changes made by the repeats alone.
            view.getSelectionModel().selectedItemProperty()
                    .addListener((o, a, b) -> selectionEvents.add(b));
            for (int i = 0; i < 5; i++) tree.revealTreeNodeFor(day);
        });
        settle();

        fxRun(() -> {
            assertTrue(selectionEvents.isEmpty(), "no selection change on a repeat reveal");
            assertEquals(day, selectedDir());
            assertFalse(view.getSelectionModel().getSelectedItem().isExpanded());
            assertTrue(child(branch, other).isExpanded(), "rows the user opened stay open");

            // Nor did the viewport move.
            assertEquals(scrolledTo, firstVisibleRow(),
                    "the tree did not jump back to the highlight");
        });
    }

    @Test
    void aFolderThatCannotBeShownLeavesTheHighlightAlone() throws Exception {
        fxRun(() -> {
            tree.revealTreeNodeFor(shoot);
            TreeItem<FileItem> before = view.getSelectionModel().getSelectedItem();

            // A folder that does not exist, then one outside the drive.
            tree.revealTreeNodeFor(new File(day, "Gone"));
            assertSame(before, view.getSelectionModel().getSelectedItem());

            // Elsewhere lies outside the drive and is never created.
            tree.revealTreeNodeFor(new File(tmp, "Elsewhere"));
            assertSame(before, view.getSelectionModel().getSelectedItem());
            assertEquals(1, view.getSelectionModel().getSelectedItems().size());
        });
    }

    @Test
    void theSelectionChangesUnderTheSyncGuard() throws Exception {
        // Every selection change a reveal makes happens with the sync guard up.
        List<Boolean> seen = new ArrayList<>();
        fxRun(() -> {
            // The listener runs synchronously inside each reveal, so it reads the guard at the
            // moment of every selection change.
            view.getSelectionModel().selectedItemProperty()
                    .addListener((o, a, b) -> seen.add(tree.isSyncingTreeSelection()));
            tree.revealTreeNodeFor(cards);
            tree.revealTreeNodeFor(other);
            assertFalse(tree.isSyncingTreeSelection(), "the guard comes down afterwards");
        });
        // Read on the test thread only after fxRun has returned, so the FX thread has finished
        // filling the list.
        assertFalse(seen.isEmpty());
        assertFalse(seen.contains(false),
                "every selection change of a reveal happens with the guard up: " + seen);
    }

    @Test
    void theTreeScrollsOnlyWhenTheRowIsOffScreen() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();
        assertEquals(0, (int) fx(this::firstVisibleRow));

        // A folder near the top is already visible: it is highlighted and the tree is left
        // where it was.
        fxRun(() -> tree.revealTreeNodeFor(shoot));
        settle();
        fxRun(() -> {
            assertEquals(shoot, selectedDir());
            assertEquals(0, firstVisibleRow(), "an on-screen row leaves the viewport alone");
        });

        // A folder near the bottom is not: the tree moves to it, which shows in the top row of
        // the viewport.
        fxRun(() -> tree.revealTreeNodeFor(other));
        settle();
        fxRun(() -> {
            TreeItem<FileItem> node = view.getSelectionModel().getSelectedItem();
            assertEquals(other, selectedDir());
            assertTrue(firstVisibleRow() > 0, "the viewport moved");
            assertTrue(fullyOnScreen(node), "and the whole highlighted row is inside it");
            // Scrolling to it did not also expand it.
            assertFalse(node.isExpanded());
        });
    }

    @Test
    void aRevealOnTheTreesOwnBehalfNeverScrolls() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();

        // With scrolling switched off, a row far below is still selected but nothing moves.
        fxRun(() -> {
            // Left off for the rest of the test; every test builds a new FolderTree.
            tree.setRevealScrollsForTest(false);
            tree.revealTreeNodeFor(other);
        });
        settle();
        fxRun(() -> {
            assertEquals(other, selectedDir(), "the highlight still moves");
            assertEquals(0, firstVisibleRow(), "the viewport does not");
            // The row is still off screen, which shows no scroll happened.
            assertFalse(fullyOnScreen(view.getSelectionModel().getSelectedItem()));
        });
    }

    @Test
    void refreshingAClosedFolderDoesNotOpenIt() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();
        fxRun(() -> {
            TreeItem<FileItem> closed = child(branch, shoot);
            assertFalse(closed.isExpanded());

            // Counts every shown row, so an unchanged count means the refresh added nothing
            // visible.
            int rows = view.getExpandedItemCount();
            tree.refreshTreeNodeFor(shoot);

            assertFalse(closed.isExpanded(), "a refresh must not open the row");
            assertEquals(rows, view.getExpandedItemCount(), "no row appeared in the sidebar");

            // A new subfolder does not open it either.
            assertTrue(new File(shoot, "Pasted folder").mkdir());
            tree.refreshTreeNodeFor(shoot);
            assertFalse(closed.isExpanded(), "nor when its subfolders changed");
            assertEquals(rows, view.getExpandedItemCount());

            // Nor does refreshing a closed drive row.
            branch.setExpanded(false);
            assertTrue(new File(drive, "New on drive").mkdir());
            tree.refreshTreeNodeFor(drive);
            assertFalse(branch.isExpanded(), "a drive row stays closed");
        });
    }

    @Test
    void aClosedFolderGetsTheRightArrowWithoutOpening() throws Exception {
        // Z 00 starts empty, so its row starts without an arrow.
        File empty = new File(drive, "Z 00");

        fxRun(() -> branch.setExpanded(true));
        settle();
        fxRun(() -> {
            TreeItem<FileItem> row = child(branch, empty);
            assertTrue(row.isLeaf(), "no subfolders, no arrow");

            File child = new File(empty, "First");
            assertTrue(child.mkdir());
            tree.refreshTreeNodeFor(empty);

            assertFalse(row.isLeaf(), "the arrow appears");
            assertFalse(row.isExpanded());

            assertTrue(child.delete());
            tree.refreshTreeNodeFor(empty);
            assertTrue(row.isLeaf(), "and goes again");
            assertFalse(row.isExpanded());

            // Opening the row still lists the child.
            assertTrue(child.mkdir());
            tree.refreshTreeNodeFor(empty);
            row.setExpanded(true);
            // The child is found right after opening, so opening lists the folder straight away.
            assertNotNull(child(row, child), "opening it lists the new folder");
        });
    }

    @Test
    void refreshingAnOpenFolderListsTheNewSubfolder() throws Exception {
        fxRun(() -> {
            branch.setExpanded(true);
            child(branch, shoot).setExpanded(true);
            child(branch, other).setExpanded(true);
        });
        settle();

        fxRun(() -> {
            File created = new File(shoot, "Day 2");
            assertTrue(created.mkdir());
            tree.refreshTreeNodeFor(shoot);

            TreeItem<FileItem> node = child(branch, shoot);
            assertTrue(node.isExpanded());
            assertNotNull(child(node, created));
            assertFalse(child(node, created).isExpanded());

            // Other open rows stay open.
            assertTrue(child(branch, other).isExpanded());
        });
    }

    // ── Syncing the tree with a folder made outside the app (Finder) ─────────

    @Test
    void aFolderMadeAfterItsParentWasListedIsRevealedAtOnce() throws Exception {
        // List the drive, and open a row the user might have opened.
        fxRun(() -> {
            tree.revealTreeNodeFor(shoot);
            child(branch, other).setExpanded(true);
        });
        settle();

        // Recorded rather than asserted inside the listener.
        List<Boolean> seen = new ArrayList<>();

        fxRun(() -> {
            TreeItem<FileItem> shootNode = child(branch, shoot);
            TreeItem<FileItem> otherNode = child(branch, other);
            int rows = view.getExpandedItemCount();
            view.getSelectionModel().selectedItemProperty()
                    .addListener((o, a, b) -> seen.add(tree.isSyncingTreeSelection()));

            // Made outside the app, holding a subfolder.
            File madeInFinder = new File(drive, "Made in Finder");
            assertTrue(new File(madeInFinder, "Inside").mkdirs());

            assertNull(child(branch, madeInFinder), "the tree has not heard of it yet");

            tree.revealTreeNodeFor(madeInFinder);

            TreeItem<FileItem> made = child(branch, madeInFinder);
            assertNotNull(made, "found on disk and given a row");
            assertSame(made, view.getSelectionModel().getSelectedItem());
            assertEquals(1, view.getSelectionModel().getSelectedItems().size());

            assertFalse(made.isExpanded(), "the revealed folder is never opened");
            assertFalse(made.isLeaf(), "it has a subfolder, so it has its arrow");

            // One row in, nothing rebuilt.
            assertEquals(0, branch.getChildren().indexOf(made), "in its place in the order");
            // Exactly one more shown row, because the new row is closed.
            assertEquals(rows + 1, view.getExpandedItemCount(), "exactly one row appeared");
            assertSame(shootNode, child(branch, shoot), "the other rows were not rebuilt");
            assertSame(otherNode, child(branch, other));
            assertTrue(otherNode.isExpanded(), "a row the user opened stays open");
            assertFalse(shootNode.isExpanded(), "and nothing else was opened");
            assertFalse(tree.isSyncingTreeSelection(), "the guard comes down afterwards");

            // A full sync of the drive afterwards keeps the same rows and the highlight.
            tree.syncTreeNodeToDisk(drive);
            assertSame(made, child(branch, madeInFinder));
            assertSame(otherNode, child(branch, other));
            assertTrue(otherNode.isExpanded());
            assertSame(made, view.getSelectionModel().getSelectedItem());
        });

        assertFalse(seen.isEmpty(), "the highlight moved");
        assertFalse(seen.contains(false), "always under the sync guard: " + seen);
    }

    @Test
    void newFoldersSeveralLevelsDownAreRevealed() throws Exception {
        fxRun(() -> tree.revealTreeNodeFor(cards));
        settle();
        fxRun(() -> {
            TreeItem<FileItem> dayItem = child(child(branch, shoot), day);
            TreeItem<FileItem> cardsItem = child(dayItem, cards);

            // Two new levels made outside the app, neither listed yet: the tree has to create
            // and open its way down, putting each row in its sorted place.
            File selects = new File(day, "Selects");
            File deep = new File(selects, "Deep");
            assertTrue(deep.mkdirs());

            tree.revealTreeNodeFor(deep);

            TreeItem<FileItem> selectsItem = child(dayItem, selects);
            assertNotNull(selectsItem);
            // Cards sorts before Selects, so Selects is second.
            assertEquals(1, dayItem.getChildren().indexOf(selectsItem), "after Cards");
            assertSame(cardsItem, child(dayItem, cards), "the row beside it is the same row");
            assertTrue(selectsItem.isExpanded(), "a row ABOVE the target is opened");

            TreeItem<FileItem> deepItem = child(selectsItem, deep);
            assertNotNull(deepItem);
            assertFalse(deepItem.isExpanded());
            assertSame(deepItem, view.getSelectionModel().getSelectedItem());

            // Going back finds the rows already made: no second row for either folder.
            tree.revealTreeNodeFor(selects);
            assertSame(selectsItem, view.getSelectionModel().getSelectedItem());
            // Day 1 holds only Cards and Selects.
            assertEquals(2, dayItem.getChildren().size(), "no second row for the same folder");

            tree.revealTreeNodeFor(deep);
            assertSame(deepItem, view.getSelectionModel().getSelectedItem());
            assertEquals(1, selectsItem.getChildren().size());
        });
    }

    @Test
    void onlyAFolderTheTreeWouldListIsAdded() throws Exception {
        fxRun(() -> tree.revealTreeNodeFor(shoot));
        settle();
        fxRun(() -> {
            TreeItem<FileItem> before = view.getSelectionModel().getSelectedItem();
            int rows = branch.getChildren().size();

            // The tree lists folders only, so a file gets no row.
            File notes = new File(drive, "notes.txt");
            assertTrue(notes.createNewFile());
            tree.revealTreeNodeFor(notes);
            assertEquals(rows, branch.getChildren().size(), "a file gets no row");
            // And the highlight stays where it was.
            assertSame(before, view.getSelectionModel().getSelectedItem());

            // A hidden folder gets no row either, where hidden folders are not shown and the
            // filesystem marks dot-names hidden.
            File hidden = new File(drive, ".hidden made outside");
            assertTrue(hidden.mkdir());
            // Checked only where the folder really counts as hidden and hidden folders are not
            // shown; dot-names are not hidden on every filesystem.
            if (hidden.isHidden() && !AppPreferences.isShowHidden()) {
                tree.revealTreeNodeFor(hidden);
                assertEquals(rows, branch.getChildren().size(), "a hidden folder gets no row");
                assertSame(before, view.getSelectionModel().getSelectedItem());
            }
        });
    }

    @Test
    void aNewFolderRevealedQuietlyDoesNotScroll() throws Exception {
        fxRun(() -> tree.revealTreeNodeFor(shoot));
        settle();
        int rowsAt = fx(this::firstVisibleRow);

        // The folder exists on disk, the tree has no row for it yet.
        File newFolder = new File(drive, "Zz made outside");

        fxRun(() -> {
            assertTrue(newFolder.mkdir());
            // Restored in finally so a failing reveal does not leave scrolling off for the rest of
            // the test.
            tree.setRevealScrollsForTest(false);
            try {
                tree.revealTreeNodeFor(newFolder);
            } finally {
                tree.setRevealScrollsForTest(true);
            }

            assertEquals(newFolder, selectedDir());
            // "Zz made outside" sorts after every "Z NN", so it is last in the listing.
            assertEquals(branch.getChildren().size() - 1,
                    branch.getChildren().indexOf(child(branch, newFolder)),
                    "last in the order");
        });
        settle();

        // And nothing has moved.
        assertEquals(rowsAt, (int) fx(this::firstVisibleRow), "the tree did not scroll by itself");
    }

    // ── Refresh keeps the viewport where the user left it ────────────────────

    /**
     * Replaces the root with a freshly built one, so every row is a new node, as in a rebuild.
     */
    private void swapInFreshRoot() {
        // branch is reassigned, so child() and the tests' later use of branch see the new nodes
        // and not the ones the view dropped.
        TreeItem<FileItem> root = new TreeItem<>();
        branch = FolderTree.localBranchForTest(drive);
        root.getChildren().add(branch);
        view.setRoot(root);
        branch.setExpanded(true);
    }

    private double topRowHidden() {
        IndexedCell<?> first = flow().getFirstVisibleCell();
        // Pixels of the top row scrolled above the viewport: 0 when it starts exactly at the top,
        // NaN when no cell is laid out.
        return first == null ? Double.NaN : -first.getLayoutY();
    }

    private boolean lastRowOnScreen() {
        IndexedCell<?> last = flow().getLastVisibleCell();
        // The last row's index is one less than the count of shown rows.
        return last != null && last.getIndex() == view.getExpandedItemCount() - 1;
    }

    @Test
    void aRebuildKeepsTheViewportAtTheBottom() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();

        // As far as the tree goes: the last row is in view.
        fxRun(() -> flow().scrollPixels(100000));
        settle();
        int row = fx(this::firstVisibleRow);
        double hidden = fx(this::topRowHidden);
        assertTrue(row > 40, "the test scrolled to the bottom: row " + row);
        assertTrue(fx(this::lastRowOnScreen));

        // The rebuild runs inside this call so the scroll position can be taken before it and put
        // back after.
        fxRun(() -> tree.keepingTreeScrollForTest(this::swapInFreshRoot));
        settle();

        fxRun(() -> {
            assertEquals(row, firstVisibleRow(), "the same row is at the top of the viewport");
            assertEquals(hidden, topRowHidden(), 1.0, "cut off by the same amount");
            assertTrue(lastRowOnScreen());
            // The position is restored by scrolling alone, with no selection used to get there.
            assertNull(view.getSelectionModel().getSelectedItem(),
                    "nothing was selected to do it");
        });
    }

    @Test
    void aRebuildKeepsTheViewportInTheMiddle() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();

        fxRun(() -> view.scrollTo(20));
        settle();
        // A few pixels past row 20, so the top row is partly cut off and the restore must keep
        // that offset, not only the row.
        fxRun(() -> flow().scrollPixels(7));
        settle();

        int row = fx(this::firstVisibleRow);
        double hidden = fx(this::topRowHidden);
        assertTrue(row >= 20 && hidden > 1.0, "row " + row + " hidden " + hidden);

        fxRun(() -> tree.keepingTreeScrollForTest(this::swapInFreshRoot));
        settle();

        fxRun(() -> {
            assertEquals(row, firstVisibleRow());
            assertEquals(hidden, topRowHidden(), 1.0);
        });
    }

    @Test
    void aRebuildFollowsTheRowNotItsIndex() throws Exception {
        // New folders sort ABOVE the row at the top of the viewport; that row is what stays
        // at the top, not its index.
        fxRun(() -> branch.setExpanded(true));
        settle();

        fxRun(() -> view.scrollTo(30));
        settle();

        // Which folder is at the top, not only its row number.
        File anchor = fx(() -> view.getTreeItem(firstVisibleRow()).getValue().getLocalFile());
        int row = fx(this::firstVisibleRow);

        // "A n" names sort before "Shoot" and every "Z NN", so all three rows land above the
        // anchor row: row 30 becomes row 33.
        for (String name : new String[] { "A 1", "A 2", "A 3" }) {
            assertTrue(new File(drive, name).mkdir());
        }

        fxRun(() -> tree.keepingTreeScrollForTest(this::swapInFreshRoot));
        settle();

        fxRun(() -> {
            assertEquals(row + 3, firstVisibleRow(), "three rows appeared above");
            assertEquals(anchor, view.getTreeItem(firstVisibleRow()).getValue().getLocalFile());
        });
    }

    @Test
    void aRebuildAtTheTopStaysAtTheTop() throws Exception {
        // A new folder sorts in at the very top; the viewport stays at the top.
        fxRun(() -> branch.setExpanded(true));
        settle();
        // The new row 0 is a different folder from before; the viewport still stays at the very
        // top of it.
        assertTrue(new File(drive, "A 1").mkdir());

        fxRun(() -> tree.keepingTreeScrollForTest(this::swapInFreshRoot));
        settle();

        fxRun(() -> {
            assertEquals(0, firstVisibleRow());
            // Not merely row 0 but the top of it.
            assertEquals(0.0, topRowHidden(), 0.5);
        });
    }

    @Test
    void aRebuildAtTheBottomWaitsForRowsThatArriveLate() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();

        fxRun(() -> flow().scrollPixels(100000));
        settle();
        int row = fx(this::firstVisibleRow);
        double hidden = fx(this::topRowHidden);

        // The last ten rows are held back and added after the rebuild.
        List<TreeItem<FileItem>> arriving = new ArrayList<>();
        fxRun(() -> tree.keepingTreeScrollForTest(() -> {
            swapInFreshRoot();
            List<TreeItem<FileItem>> children = branch.getChildren();
            // subList is a view of the children, so it is copied into arriving before removeAll
            // changes the list underneath it.
            arriving.addAll(children.subList(children.size() - 10, children.size()));
            children.removeAll(arriving);
        }));
        settle();

        // Not yet: there are too few rows to scroll that far.
        assertTrue((int) fx(this::firstVisibleRow) < row, "the shorter tree cannot scroll that far yet");

        fxRun(() -> branch.getChildren().addAll(arriving));
        settle();

        fxRun(() -> {
            assertEquals(row, firstVisibleRow(), "back where the user left it");
            assertEquals(hidden, topRowHidden(), 1.0);
            assertTrue(lastRowOnScreen());
        });
    }

    @Test
    void aViewportTheUserMovedMeanwhileIsLeftAlone() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();
        fxRun(() -> flow().scrollPixels(100000));
        settle();

        List<TreeItem<FileItem>> arriving = new ArrayList<>();
        fxRun(() -> tree.keepingTreeScrollForTest(() -> {
            swapInFreshRoot();
            List<TreeItem<FileItem>> children = branch.getChildren();
            arriving.addAll(children.subList(children.size() - 10, children.size()));
            children.removeAll(arriving);
        }));
        settle();

        // The user presses in the tree and scrolls it while rows are still missing.
        fxRun(() -> {
            // A primary-button press fired at the view itself, followed by a scroll, stands for
            // the user taking hold of the tree while the rebuild is still waiting for rows.
            Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_PRESSED, 10, 10, 10, 10,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false,
                    false, false, false, null));
            view.scrollTo(5);
        });
        settle();
        int where = fx(this::firstVisibleRow);

        fxRun(() -> branch.getChildren().addAll(arriving));
        settle();

        // Judged only once the rows have actually been added.
        fxRun(() -> assertEquals(where, firstVisibleRow(), "rows arriving later do not move the tree"));
    }

    @Test
    void aSecondRebuildKeepsThePlaceTheFirstIsStillWaitingFor() throws Exception {
        fxRun(() -> branch.setExpanded(true));
        settle();

        fxRun(() -> flow().scrollPixels(100000));
        settle();
        int row = fx(this::firstVisibleRow);
        double hidden = fx(this::topRowHidden);

        List<TreeItem<FileItem>> arriving = new ArrayList<>();
        // One Runnable, used for both rebuilds.
        Runnable edit = () -> {
            swapInFreshRoot();
            List<TreeItem<FileItem>> children = branch.getChildren();
            // Cleared because both rebuilds share this list: after the second rebuild it holds
            // only the last ten rows of the newest root, which is the one shown.
            arriving.clear();
            arriving.addAll(children.subList(children.size() - 10, children.size()));
            children.removeAll(arriving);
        };

        fxRun(() -> tree.keepingTreeScrollForTest(edit));
        settle();
        // A second rebuild while the first is still waiting for rows.
        fxRun(() -> tree.keepingTreeScrollForTest(edit));
        settle();

        assertTrue((int) fx(this::firstVisibleRow) < row);

        // Only the second rebuild's held-back rows are added, and the restore still goes back to
        // the place saved before the first rebuild.
        fxRun(() -> branch.getChildren().addAll(arriving));
        settle();
        fxRun(() -> {
            assertEquals(row, firstVisibleRow(), "back where the user left it");
            assertEquals(hidden, topRowHidden(), 1.0);
        });
    }

}
