/*
 * Drives a real sidebar TreeView on a headless JavaFX toolkit to check how the Photos rows of
 * FolderTree reload. A fake PhotosRows answers listings from the in-memory library map. It records
 * which container each listing asked for and whether that call ran on the FX thread. It either
 * starts a daemon thread for each listing job or parks the job in held, so a test can run it
 * later. Each test edits library, triggers refreshPhotosNode or refreshPhotosNodeContaining on the
 * FX thread, waits through settle, then asserts on expansion, row identity, names and selection,
 * always through fx or fxRun.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * These build the Photos rows of the sidebar tree, hang it in a
 * {@link Stage}, lay out CSS so the cells really exist, and assert
 * on what the user sees: the highlight, and which rows are open.
 */
class FolderTreePhotosReloadTest {

    /**
     * Like Runnable but allowed to throw checked exceptions, so fxRun bodies can hold assertions
     * and throwing calls without wrapping them.
     */
    private interface FxRun { void run() throws Exception; }

    /** One JavaFX toolkit for the process; tests only run when it started. */
    private static boolean toolkit;

    /**
     * Sets toolkit true only if the startup callback ran within 20 seconds; any Throwable along
     * the way leaves it false, and buildTree then skips each test through assumeTrue instead of
     * failing it.
     */
    @BeforeAll
    static void startHeadlessToolkit() {
        try {
            // Headless and software rendering keep this away from the
            // screen and away from a GPU.
            if (System.getProperty("glass.platform") == null) {
                // Each property is set only when absent, so a value given on the command line
                // wins.
                System.setProperty("glass.platform", "Headless");
            }
            if (System.getProperty("prism.order") == null) {
                System.setProperty("prism.order", "sw");
            }
            var latch = new CountDownLatch(1);
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already up in
                // this process; the catch then queues the countDown on the running FX thread,
                // which proves that thread is alive just as well.
                Platform.startup(latch::countDown);
            } catch (IllegalStateException alreadyRunning) {
                Platform.runLater(latch::countDown);
            }
            // await returns false on timeout, which leaves the flag false.
            toolkit = latch.await(20, TimeUnit.SECONDS);
            // Keeps the platform alive after close hides the last stage, so the next test can
            // still show a new one.
            Platform.setImplicitExit(false);
        } catch (Throwable e) {
            toolkit = false;
        }
    }

    /**
     * Runs body on the FX thread and blocks the caller for its result, up to 30 seconds before a
     * TimeoutException. It must not be called from the FX thread itself: the queued body could not
     * run while get blocks, so the call would only time out.
     */
    private static <T> T fx(Callable<T> body) throws Exception {
        var out = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                // Catching Throwable means a failed assertion completes the future instead of
                // escaping on the FX thread and leaving the caller to wait out the timeout.
                out.complete(body.call());
            } catch (Throwable t) {
                out.completeExceptionally(t);
            }
        });
        try {
            return out.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Errors such as assertion failures and plain exceptions are rethrown as themselves,
            // so the test fails with the body's own message rather than an ExecutionException
            // wrapper.
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            if (e.getCause() instanceof Exception ex) {
                throw ex;
            }
            throw e;
        }
    }

    /**
     * Adapts a void body to fx by returning null.
     */
    private static void fxRun(FxRun body) throws Exception {
        fx(() -> {
            body.run();
            return null;
        });
    }

    /**
     * Let queued changes reach the view and the CSS engine, so the
     * cells the highlight lives on exist.
     */
    private void settle() throws Exception {
        // Six passes with 15 ms sleeps give listing threads started by offFxThread time to finish.
        // Each pass is its own FX round trip, so FX work queued before it has run, and the CSS and
        // layout calls then bring the cells up to date.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(15);
            fxRun(() -> {
                view.applyCss();
                view.layout();
            });
        }
    }

    /** album/folder helper */
    private static FileItem album(String name, String id) {
        // Albums and folders differ only in the kind string and the final number passed to
        // ofPhotosAlbum; the id is what row looks children up by.
        return FileItem.ofPhotosAlbum(name, id, "album", 3);
    }

    private static FileItem folder(String name, String id) {
        return FileItem.ofPhotosAlbum(name, id, "folder", 1);
    }

    /**
     * Scans direct children only and skips rows whose value is null; returns null on a miss, so a
     * chained row(row(...)) fails with a NullPointerException when the outer row is absent.
     */
    private static TreeItem<FileItem> row(TreeItem<FileItem> parent, String id) {
        for (var c : parent.getChildren()) {
            var v = c.getValue();
            if (v != null && id.equals(v.getPhotosAssetId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * A child with no value shows as "(loading)", so a names assertion also fails while a row is
     * still waiting for its listing.
     */
    private static List<String> names(TreeItem<FileItem> parent) {
        var out = new ArrayList<String>();
        for (var c : parent.getChildren()) {
            out.add(c.getValue() == null ? "(loading)" : c.getValue().getName());
        }
        return out;
    }

    // -- the library being tested -------------------------------------------

    /** containerId → the rows the library reports for it, in its own order */
    private final Map<String, List<FileItem>> library = new LinkedHashMap<>();

    /**
     * Filled in pairs under the lock on listed, because listAlbums runs on listing threads; the
     * last test reads both under the same lock.
     */
    private final List<String> listed = new ArrayList<>();
    private final List<Boolean> listedOnFx = new ArrayList<>();

    /**
     * Null means offFxThread starts a thread at once; a list means jobs are collected there and
     * run only when the test chooses.
     */
    private List<Runnable> held;

    private FolderTree tree;
    private TreeView<FileItem> view;
    private Stage stage;
    /**
     * photos is the library node under test, and below is an unrelated SFTP row after it, used to
     * see whether the highlight lands outside the library.
     */
    private TreeItem<FileItem> photos;
    private TreeItem<FileItem> below;

    @BeforeEach
    void buildTree() throws Exception {
        // Skips rather than fails when the toolkit never came up.
        assumeTrue(toolkit, "JavaFX headless platform did not start here");
        // Key "" is the top level; listAlbums maps a null container id to "" for both lookup and
        // recording. Trips F1 holds Italy F2 and Rome A2, and F2 holds Milan A3. Mutable lists let
        // tests add, set and remove rows.
        library.put("", new ArrayList<>(List.of(
                folder("Trips", "F1"),
                album("Family", "A1"))));
        library.put("F1", new ArrayList<>(List.of(
                folder("Italy", "F2"),
                album("Rome", "A2"))));
        library.put("F2", new ArrayList<>(List.of(album("Milan", "A3"))));

        fxRun(() -> {
            view = new TreeView<>();
            // Multiple selection lets the highlight test check that exactly one item stays
            // selected.
            view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            tree = new FolderTree(null);
            tree.useViewForTest(view);

            FolderTree.PhotosRows rows = new FolderTree.PhotosRows() {
                public List<FileItem> listAlbums(String containerId) {
                    synchronized (listed) {
                        listed.add(containerId == null ? "" : containerId);
                        listedOnFx.add(Platform.isFxApplicationThread());
                    }
                    // Hands back a copy, so editing library later never changes a listing already
                    // delivered; the stale-listing test depends on that. An unknown id yields an
                    // empty list.
                    return new ArrayList<>(library.getOrDefault(containerId == null ? "" : containerId, List.of()));
                }

                public FileItem allPhotosEntry() {
                    return FileItem.ofPhotosAlbum("All Photos", "", "all", 9);
                }

                public void offFxThread(Runnable work) {
                    if (held != null) {
                        held.add(work);
                        return;
                    }
                    var t = new Thread(work, "test-photos-listing");
                    t.setDaemon(true);
                    t.start();
                }

                // Passes each change to the tree's own hook for changing Photos rows.
                public void changing(TreeItem<FileItem> node, Runnable body) {
                    tree.changingPhotosRowsForTest(node, body);
                }
            };

            var root = new TreeItem<FileItem>();
            // The node starts collapsed, which the first test asserts before anything else.
            photos = FolderTree.photosNodeForTest("iCloud Photos", null, rows);
            below = new TreeItem<>(FileItem.ofSFTP("Seafile", "/", true, "p1"));
            root.getChildren().add(photos);
            root.getChildren().add(below);
            view.setRoot(root);
            view.setShowRoot(false);

            // CSS + layout must run for the cells to exist.
            stage = new Stage();
            stage.setScene(new Scene(view, 260, 400));
            stage.show();
        });
        settle();
    }

    @AfterEach
    void close() throws Exception {
        if (stage != null) {
            // Only hides the stage; the platform keeps running because implicit exit is off.
            fxRun(() -> stage.hide());
        }
    }

    // -- cases ---------------------------------------------------------------

    @Test
    void aClosedLibraryStaysClosedWhenAnAlbumIsMade() throws Exception {
        fxRun(() -> {
            assertFalse(photos.isExpanded());
            view.getSelectionModel().select(photos);
            library.get("").add(album("New Album", "A9"));
            tree.refreshPhotosNode(null);
        });
        settle();

        fxRun(() -> {
            assertFalse(photos.isExpanded(), "the library must not open by itself");
            // Only the two top-level rows.
            assertEquals(2, view.getExpandedItemCount(), "no row appeared in the sidebar");
            assertFalse(photos.isLeaf(), "it keeps its arrow");
            assertSame(photos, view.getSelectionModel().getSelectedItem());
        });

        // An empty listed log shows that the refresh of a closed row ran no listing at all.
        assertTrue(listed.isEmpty(), "a closed row asks the library nothing: " + listed);

        // On opening, the allPhotosEntry row comes first, then the top level in library order, now
        // including the new album.
        fxRun(() -> photos.setExpanded(true));
        settle();
        fxRun(() -> assertEquals(
                List.of("All Photos", "Trips", "Family", "New Album"), names(photos),
                "opening it lists what is there now"));
    }

    @Test
    void anOpenLibraryShowsTheNewAlbumAndKeepsWhatWasOpen() throws Exception {
        // One settle per level, because each level's children arrive from a listing thread before
        // row can find the next folder.
        fxRun(() -> photos.setExpanded(true));
        settle();
        fxRun(() -> row(photos, "F1").setExpanded(true));
        settle();
        fxRun(() -> row(row(photos, "F1"), "F2").setExpanded(true));
        settle();

        // These row objects are compared by identity after the refresh to prove the rows were
        // kept, not rebuilt.
        var trips = fx(() -> row(photos, "F1"));
        var italy = fx(() -> row(trips, "F2"));
        fxRun(() -> assertEquals(List.of("Milan"), names(italy)));

        // The rows stay on screen while the library is asked, so
        // nothing flashes "Loading…".
        fxRun(() -> {
            library.get("").add(album("New Album", "A9"));
            tree.refreshPhotosNode(null);
            // Checked in the same FX call as the refresh, before any listing thread could post
            // back, so the old rows must still be there.
            assertEquals(List.of("All Photos", "Trips", "Family"), names(photos),
                    "the rows stay on screen while the library is asked (no flash of Loading)");
        });
        settle();

        fxRun(() -> {
            assertTrue(photos.isExpanded());
            assertEquals(List.of("All Photos", "Trips", "Family", "New Album"), names(photos));
            assertSame(trips, row(photos, "F1"), "the folder kept its row");
            assertTrue(trips.isExpanded(), "a row the user had open stays open");
            assertSame(italy, row(trips, "F2"));
            assertTrue(italy.isExpanded());
            assertEquals(List.of("Milan"), names(italy));
            // And nothing was opened by the refresh itself.
            assertFalse(row(photos, "A9").isExpanded());
        });
    }

    @Test
    void renamingAnAlbumOpensNothing() throws Exception {
        fxRun(() -> photos.setExpanded(true));
        settle();
        fxRun(() -> row(photos, "F1").setExpanded(true));
        settle();
        var trips = fx(() -> row(photos, "F1"));

        // Trips is closed before its album is renamed; the refresh aims at the container holding
        // A2 and must not reopen it.
        fxRun(() -> {
            trips.setExpanded(false);
            library.get("F1").set(1, album("Roma", "A2"));
            tree.refreshPhotosNodeContaining("A2");
        });
        settle();
        fxRun(() -> {
            assertFalse(trips.isExpanded(), "the folder holding the renamed album must stay closed");
            assertTrue(photos.isExpanded());
            // It shows the right name when the user does ask.
            trips.setExpanded(true);
        });
        settle();
        fxRun(() -> {
            assertEquals(List.of("Italy", "Roma"), names(trips));
            // A second rename with Trips open: the open row must pick up the new name in place.
            library.get("F1").set(1, album("Rome again", "A2"));
            tree.refreshPhotosNodeContaining("A2");
        });
        settle();

        fxRun(() -> {
            assertTrue(trips.isExpanded());
            assertEquals(List.of("Italy", "Rome again"), names(trips));
            assertFalse(row(trips, "F2").isExpanded(), "and nothing else was opened");
        });
    }

    @Test
    void aRenamedFolderKeepsItsRowAndStaysOpen() throws Exception {
        fxRun(() -> photos.setExpanded(true));
        settle();
        fxRun(() -> row(photos, "F1").setExpanded(true));
        settle();
        var trips = fx(() -> row(photos, "F1"));

        // The folder itself was renamed: its id is unchanged, so it is
        // still the same row.
        fxRun(() -> {
            // Same id F1 at the same index with a new name.
            library.get("").set(0, folder("Travel", "F1"));
            tree.refreshPhotosNodeContaining("F1");
        });
        settle();

        fxRun(() -> {
            assertSame(trips, row(photos, "F1"));
            assertEquals("Travel", trips.getValue().getName());
            assertTrue(trips.isExpanded());
            assertEquals(List.of("Italy", "Rome"), names(trips));
        });
    }

    @Test
    void theHighlightStaysOnTheAlbumAndNothingNavigates() throws Exception {
        fxRun(() -> photos.setExpanded(true));
        settle();

        // For each selection change, off records the new item and offGuarded records whether the
        // sync guard was up at that moment. The listener is added after A1 is selected, so that
        // first select is not counted.
        var off = new ArrayList<TreeItem<FileItem>>();
        var offGuarded = new ArrayList<Boolean>();

        fxRun(() -> {
            var a1 = row(photos, "A1");
            view.getSelectionModel().select(a1);
            view.getSelectionModel().selectedItemProperty().addListener((o, was, is) -> {
                off.add(is);
                offGuarded.add(tree.isSyncingTreeSelection());
            });
            // Inserting at index 0 moves Family from position 2 to 3 under Photos, so a selection
            // kept by index would land on Trips instead.
            library.get("").add(0, album("Aardvarks", "A9"));
            tree.refreshPhotosNode(null);
        });
        settle();

        fxRun(() -> {
            var sel = view.getSelectionModel().getSelectedItem();
            assertNotNull(sel);
            assertEquals("A1", sel.getValue().getPhotosAssetId(), "back on the same album");
            assertEquals(1, view.getSelectionModel().getSelectedItems().size());
            assertFalse(off.contains(below), "the highlight never drifted off the library");
            assertFalse(offGuarded.contains(false),
                    "every change under the sync guard: " + offGuarded);
            assertFalse(tree.isSyncingTreeSelection(), "the guard comes down afterwards");
        });
        off.clear();

        // A refresh while the highlight sits somewhere else leaves it
        // there.
        fxRun(() -> {
            view.getSelectionModel().clearSelection();
            view.getSelectionModel().select(below);
            // Cleared again after select(below), so only changes made by the refresh count.
            off.clear();
            // Removes Aardvarks and restores the original top level.
            library.get("").remove(0);
            tree.refreshPhotosNode(null);
        });
        settle();
        fxRun(() -> {
            assertSame(below, view.getSelectionModel().getSelectedItem());
            assertTrue(off.isEmpty(), "no selection change: " + off);
            assertEquals(List.of("All Photos", "Trips", "Family"), names(photos));
        });
    }

    @Test
    void listingsRunOffTheFxThreadAndTheLatestWins() throws Exception {
        fxRun(() -> photos.setExpanded(true));
        settle();

        // Hold each listing job so the test decides when it runs.
        held = new ArrayList<>();
        fxRun(() -> {
            library.get("").add(album("First", "A8"));
            tree.refreshPhotosNode(null);
        });
        // remove(0) throws if the refresh did not hand a job to offFxThread during the FX call.
        var first = held.remove(0);

        // Keep the library's shape with only "First", give the library
        // a second shape, and trigger another load. The second job is
        // the newest; it must win.
        var firstShape = new ArrayList<>(library.get(""));
        fxRun(() -> {
            library.get("").add(album("Second", "A9"));
            tree.refreshPhotosNode(null);
        });
        var second = held.remove(0);
        // Later listings start threads as usual again.
        held = null;

        // The NEWER one finishes first. The older answer still has to
        // be thrown away.
        var t2 = new Thread(second);
        // join waits for the listing job itself; settle then waits for what it leaves on the FX
        // thread.
        t2.start();
        t2.join();
        settle();

        // Now the OLDER one lands, carrying the older shape of the
        // library; it must be dropped.
        var latestShape = library.put("", firstShape);
        var t1 = new Thread(first);
        t1.start();
        t1.join();
        // Put back so nothing later reads the older shape.
        library.put("", latestShape);
        settle();

        // The newer listing, with "Second", is what shows.
        fxRun(() -> assertEquals(
                List.of("All Photos", "Trips", "Family", "First", "Second"), names(photos),
                "the stale listing was dropped"));

        // And the library was asked off the FX thread, as it must be.
        synchronized (listed) {
            // At least one listing ran, so the thread check below is not vacuous.
            assertFalse(listed.isEmpty());
            assertFalse(listedOnFx.contains(true), "the library was asked on the FX thread");
        }
    }
}
