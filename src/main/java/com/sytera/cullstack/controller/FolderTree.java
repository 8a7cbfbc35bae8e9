package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.Database;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.TreeStateStore;
import com.sytera.cullstack.ui.FolderIcon;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The left-hand Folders tree: lazy local / remote / Photos / offline / device
 * and trash branches, drag from and onto the tree, the tree context menus,
 * tree-driven deletes, and keeping the tree selection in step with the panes.
 * Reaches shared UI and services through a back-reference to {@link MainController}.
 */
final class FolderTree {

    private static final Logger log = LoggerFactory.getLogger(FolderTree.class);
    private final MainController mc;

    FolderTree(MainController mc) {
        this.mc = mc;
    }

    // ── Folder Tree ───────────────────────────────────────────────────────────
    /** The tree view; null until {@link #view()} builds it. */
    private TreeView<FileItem> folderTreeView;
    /** True while the tree selection is changed programmatically; the selection
     *  listener then does not navigate. */
    private boolean syncingTreeSelection = false;
    /** True until the next pulse after a right mouse press, so the selection a
     *  right-click causes does not navigate. */
    private boolean suppressTreeNav = false;
    /** Whether a drag during the current press has been logged (debug only). */
    private boolean treeDragLogged = false;
    /** Tree position held across a rebuild as a row anchor: key, row index and
     *  the pixels of that row hidden above the top. {@code heldTreeRow} ends the
     *  hold; null when nothing is held. */
    private Runnable heldTreeRow;
    private String heldKey;
    private int heldRow;
    private double heldHidden;

    /** Whether a reveal scrolls the selected row into view. */
    private boolean revealScrolls = true;

    /** The open tree rows as saved, to reopen on the live tree. */
    private List<String> savedTreeKeys = new ArrayList<>();
    /** Saved rows that may be restored (local rows whose folder answered in time). */
    private final Set<String> restorableTreeKeys = new HashSet<>();
    /** Startup loading is started once. */
    private boolean treeStateLoadStarted;
    /** Nothing is written to disk until the saved state has been read, so an
     *  empty state never overwrites the one from last time. */
    private boolean treeStateLoaded;
    /**
     * True while saved rows are being reopened; expand events during that time do not schedule a
     * save.
     */
    private boolean restoringTreeState;
    /** Saves again only after a pause, not on every expand and collapse. */
    private PauseTransition treeStateSaveDebounce;

    /**
     * Per absolute path: usable bytes, total bytes and read time in ms. The cache is static, so it
     * survives tree rebuilds.
     */
    private static final Map<String, long[]> SPACE_CACHE = new HashMap<>();
    private static final long SPACE_TTL_MS = 30_000L;

    // ── Trash node ────────────────────────────────────────────────────────────
    /** Bumped whenever remote trash branches are requested, so a slow listing that
     *  lands after a newer request does not write stale rows. */
    private int trashGen;
    /** Generation of the latest aggregate trash listing; older results are ignored. */
    private final AtomicLong trashListGen = new AtomicLong();
    /** The last computed aggregate trash contents and its entry count. */
    private List<FileItem> trashListCache;
    /**
     * The entry count that goes with trashListCache; the cache holds more rows than entries when a
     * trash is shown as its folder.
     */
    private int trashListCacheCount;
    /**
     * True while a trash listing runs; trashListAgain records that another one was asked for
     * meanwhile.
     */
    private boolean trashListing;
    private boolean trashListAgain;

    /** Whether the running remote reveal scrolls the selected row into view; taken
     *  from {@link #revealScrolls} when the reveal starts, since the descent
     *  finishes after loads that complete later. */
    private boolean remoteRevealScrolls = true;

    void showRoot(File dir) {
        view().setRoot(buildTreeRoot(dir));
    }

    /**
     * The first call builds the view, which also starts loading the saved tree state.
     */
    TreeView<FileItem> view() {
        if (folderTreeView == null) folderTreeView = buildFolderTreeView();
        return folderTreeView;
    }

    void rebuildFolderTree() {
        if (folderTreeView == null) {
            return;
        }
        // The home folder is used when no local folder is current yet.
        File homeDir = mc.currentLocalDir != null ? mc.currentLocalDir : new File(System.getProperty("user.home"));
        // Save a pending state first: those rows are gone after the rebuild.
        if (treeStateSaveDebounce != null && treeStateSaveDebounce.getStatus() == Animation.Status.RUNNING) {
            saveTreeStateNow();
        }
        keepingTreeScroll(() -> {
            folderTreeView.setRoot(buildTreeRoot(homeDir));
            // The new nodes are collapsed, so the saved rows are opened again.
            applySavedExpansion();
            // Re-select the active pane's folder without scrolling.
            boolean revealScrolls = this.revealScrolls;
            this.revealScrolls = false;
            try { syncTreeToActivePaneNow(); } finally { this.revealScrolls = revealScrolls; }
        });
    }

    /** Runs {@code rebuild} while keeping the row at the top of the tree (and its
     *  hidden pixels) in place; if the rebuilt tree is too short yet, the row is
     *  held until it fits. */
    private void keepingTreeScroll(Runnable rebuild) {
        // The live view is read before the rebuild runs, because afterwards the old rows and their
        // cells are gone and the anchor cannot be measured any more.
        TreeView<FileItem> tree = folderTreeView;
        int topRow;
        double topHidden;
        String topKey;
        // A rebuild during a running hold keeps the held anchor: the view then still shows the
        // short tree, not the position the user left, so measuring it now would lose the original
        // place.
        if (heldTreeRow != null) {
            // A hold is still running: keep its anchor, not the current view.
            topRow = heldRow;
            topHidden = heldHidden;
            topKey = heldKey;
            // The old hold is ended before the rebuild so its listeners cannot place rows at the
            // same time as the new placement below.
            cancelHeldTreeRow();
        } else {
            VirtualFlow<?> vf = treeFlow();
            IndexedCell<?> top = vf == null ? null : vf.getFirstVisibleCell();
            if (top == null || tree.getRoot() == null) { rebuild.run(); return; }
            topRow = top.getIndex();
            // A partly scrolled top cell has a negative layout Y. For example, a layout Y of -7.5
            // means 7.5 px of that row are hidden above the viewport.
            topHidden = Math.max(0, -top.getLayoutY());
            topKey = treeRowKey(tree.getTreeItem(topRow));
            // At the very top, under half a pixel scrolled, there is nothing to keep, because a
            // fresh tree also starts at row 0 with nothing hidden.
            if (topRow == 0 && topHidden < 0.5) { rebuild.run(); return; }
        }
        rebuild.run();
        boolean placed = placeTreeRow(topKey, topRow, topHidden);
        if (MainController.TREE_DEBUG) log.info("[treedebug] rebuild: top row was " + topRow + " ("
                + topKey + ", " + Math.round(topHidden) + " px hidden) -> "
                + (placed ? "back in place" : "tree too short, holding") + ", now " + describeTreeTop());
        // The rebuilt tree can be shorter than before while lazy rows are still loading, so the
        // anchor is re-placed each time the tree grows.
        if (!placed) holdTreeRow(topKey, topRow, topHidden);
    }

    /** What the top of the tree shows right now (debug only). */
    private String describeTreeTop() {
        VirtualFlow<?> vf = treeFlow();
        IndexedCell<?> top = vf == null ? null : vf.getFirstVisibleCell();
        if (top == null) return "no rows laid out";
        return "row " + top.getIndex() + " of " + folderTreeView.getExpandedItemCount()
                + " at " + Math.round(top.getLayoutY()) + " px";
    }

    /** Re-finds the anchor row (the occurrence of the key nearest the old row,
     *  else the old row index) and scrolls it back to the saved pixel offset.
     *  False when it did not land there, i.e. the tree is not tall enough yet. */
    private boolean placeTreeRow(String key, int fallbackRow, double hidden) {
        TreeView<FileItem> tree = folderTreeView;
        int rows = tree.getExpandedItemCount();
        int row = -1;
        if (key != null) {
            int bestDist = Integer.MAX_VALUE;
            // The same key can occur on more than one row, so the row nearest the old index wins.
            // For example, with the key at rows 3 and 40 and an old row of 38, row 40 is chosen
            // (distance 2 against 35).
            for (int i = 0; i < rows; i++) {
                if (key.equals(treeRowKey(tree.getTreeItem(i)))) {
                    int dist = Math.abs(i - fallbackRow);
                    if (dist < bestDist) { bestDist = dist; row = i; }
                }
            }
        }
        // With no key match the old index is clamped to the current row count: an old row 25 in a
        // 10-row tree becomes 9, and an empty tree gives 0.
        if (row < 0) row = Math.min(fallbackRow, Math.max(0, rows - 1));
        // CSS and layout are forced first so the flow knows the new cell count before it is
        // scrolled; otherwise it would scroll against the old row count.
        tree.applyCss();
        tree.layout();
        VirtualFlow<?> vf = treeFlow();
        if (vf == null) return true;
        // The anchor row goes to the very top first, and then it is shifted down by the hidden
        // pixels.
        vf.scrollToTop(row);
        if (hidden >= 0.5) vf.scrollPixels(hidden);
        tree.layout();
        IndexedCell<?> newTop = vf.getFirstVisibleCell();
        // When too few rows follow the anchor, the flow cannot put it at the top and another row
        // ends up first.
        if (newTop == null || newTop.getIndex() != row) return false;
        // The hidden pixels must match within one pixel. For example, a target of 12 px against a
        // layout Y of -11.6 is a 0.4 px difference and counts as placed; anything further counts
        // as not landed.
        return Math.abs(-newTop.getLayoutY() - hidden) < 1.0;
    }

    /** Ends a running hold, if any. */
    private void cancelHeldTreeRow() {
        if (heldTreeRow != null) heldTreeRow.run();
    }

    /** Re-places the held row whenever the tree gains rows, until it fits; gives
     *  up on scroll, mouse press or key input in the tree, or after 15 s. */
    private void holdTreeRow(String key, int row, double hidden) {
        TreeView<FileItem> tree = folderTreeView;
        PauseTransition giveUp = new PauseTransition(javafx.util.Duration.seconds(15));
        // A one-element array lets the filter and the listener call the release before the release
        // lambda is assigned.
        Runnable[] release = new Runnable[1];
        // Any scroll, press or key in the tree means the user has taken over, so the hold ends
        // instead of moving the view under the user's hands.
        EventHandler<Event> inputFilter = e -> release[0].run();
        ChangeListener<Number> sizeListener = (obs, ov, nv) -> {
            // Only a growing tree can make room for the anchor, so shrinking and unchanged counts
            // are ignored.
            if (nv.intValue() <= ov.intValue()) return;
            // Placement runs on a later pulse, after the change that fired this listener has been
            // applied.
            Platform.runLater(() -> {
                // a newer hold replaced this one
                if (heldTreeRow != release[0]) return;
                boolean placed = placeTreeRow(key, row, hidden);
                if (MainController.TREE_DEBUG) log.info("[treedebug] rebuild: rows " + ov + " -> " + nv
                        + ", held row " + (placed ? "back in place" : "still does not fit")
                        + ", now " + describeTreeTop());
                // Once the row fits, the hold ends. Otherwise it waits for the next growth, or for
                // the 15 s timeout.
                if (placed) release[0].run();
            });
        };
        // The release lambda is the identity of this hold. Every check compares heldTreeRow
        // against it so that a newer hold is never cleared by an older one.
        release[0] = () -> {
            if (MainController.TREE_DEBUG && heldTreeRow == release[0]) {
                log.info("[treedebug] rebuild: hold ended, " + describeTreeTop());
            }
            giveUp.stop();
            tree.expandedItemCountProperty().removeListener(sizeListener);
            tree.removeEventFilter(ScrollEvent.ANY, inputFilter);
            tree.removeEventFilter(MouseEvent.MOUSE_PRESSED, inputFilter);
            tree.removeEventFilter(KeyEvent.KEY_PRESSED, inputFilter);
            // heldTreeRow is cleared only when it is still this hold; a hold installed after this
            // one stays in place.
            if (heldTreeRow == release[0]) heldTreeRow = null;
        };
        // The anchor is stored so that a rebuild during the hold can take it over, as
        // keepingTreeScroll does.
        heldTreeRow = release[0];
        heldKey = key;
        heldRow = row;
        heldHidden = hidden;
        tree.expandedItemCountProperty().addListener(sizeListener);
        tree.addEventFilter(ScrollEvent.ANY, inputFilter);
        tree.addEventFilter(MouseEvent.MOUSE_PRESSED, inputFilter);
        tree.addEventFilter(KeyEvent.KEY_PRESSED, inputFilter);
        giveUp.setOnFinished(e -> release[0].run());
        giveUp.play();
    }

    /** The tree's scroll viewport, if laid out yet. */
    private VirtualFlow<?> treeFlow() {
        if (folderTreeView == null) return null;
        // The flow is found by its style class; before the skin exists the lookup finds nothing.
        javafx.scene.Node n = folderTreeView.lookup(".virtual-flow");
        return n instanceof VirtualFlow<?> vf ? vf : null;
    }

    /** Identity of a tree row for finding it again after a rebuild; null for rows
     *  without a value. */
    private static String treeRowKey(javafx.scene.control.TreeItem<FileItem> item) {
        FileItem fi = item == null ? null : item.getValue();
        if (fi == null) return null;
        // Local rows are keyed by absolute path alone, so a folder shown under two parents gets
        // the same key on both rows.
        if (fi.getLocalFile() != null) return "L|" + fi.getLocalFile().getAbsolutePath();
        if (fi.isHeader()) return "H|" + fi.getHeaderLabel();
        String p = fi.path();
        // For remote rows the name is part of the key, and a null path becomes empty. Source and
        // profile keep equal paths on different connections apart.
        return fi.getSource() + "|" + fi.getProfileId() + "|" + (p == null ? "" : p) + "|" + fi.getName();
    }

    // ── Test hooks ────────────────────────────────────────────────────────────

    void keepingTreeScrollForTest(Runnable rebuild) { keepingTreeScroll(rebuild); }

    void useViewForTest(TreeView<FileItem> tree) { this.folderTreeView = tree; }
    static javafx.scene.control.TreeItem<FileItem> localBranchForTest(File dir) {
        return new LazyLocalTreeItem(dir);
    }
    static javafx.scene.control.TreeItem<FileItem> photosNodeForTest(
            String title, String collectionId, PhotosRows rows) {
        return new LazyPhotosTreeItem(title, collectionId, "folder", rows);
    }
    void changingPhotosRowsForTest(javafx.scene.control.TreeItem<FileItem> node, Runnable r) {
        changingPhotosRows(node, r);
    }
    void setRevealScrollsForTest(boolean on) { this.revealScrolls = on; }

    boolean isSyncingTreeSelection() { return syncingTreeSelection; }

    /** Reads the saved open rows off the JavaFX thread and applies them once.
     *  Local rows whose folder does not answer within 2 s stay closed this time. */
    private void loadTreeStateInBackground() {
        if (treeStateLoadStarted) return;
        treeStateLoadStarted = true;
        // Both lists are written by the reader thread and copied by the gate thread, which may run
        // while the reader is still busy after the timeout.
        var keys = java.util.Collections.synchronizedList(new ArrayList<String>());
        var restorable = java.util.Collections.synchronizedList(new ArrayList<String>());
        // A local row is restorable only while its folder still exists.
        Thread reader = new Thread(() -> {
            List<String> loaded = TreeStateStore.load(TreeStateStore.defaultFile());
            keys.addAll(loaded);
            for (String k : loaded) {
                File dir = TreeStateStore.localDir(k);
                // Keys that are not local (trash, remote, offline) give no folder and are always
                // kept. A local key is kept only while its folder is still a directory.
                if (dir == null || dir.isDirectory()) restorable.add(k);
            }
        }, "tree-state-load");
        // Daemon threads, so a reader stuck on a folder that does not answer does not keep the
        // application from exiting.
        reader.setDaemon(true);
        reader.start();
        // Waits at most 2 s for the reader, then applies whatever was found.
        Thread gate = new Thread(() -> {
            // join returns after 2 s even when the reader is still blocked. An interrupt also just
            // moves on, and whatever was collected is used.
            try { reader.join(2_000); } catch (InterruptedException ignored) { }
            List<String> settled, usable;
            // The copies are taken under each list's own lock, so a reader that is still running
            // cannot add rows halfway through a copy.
            synchronized (keys) { settled = new ArrayList<>(keys); }
            synchronized (restorable) { usable = new ArrayList<>(restorable); }
            if (reader.isAlive()) log.warn("[tree-state] a saved folder is still not answering after 2 s; reopening "
                    + usable.size() + " of " + settled.size() + " rows, the rest stay closed this time");
            Platform.runLater(() -> {
                // The saved key list and the restorable set are separate: every saved key is kept
                // for the next save, but only the restorable ones are reopened.
                savedTreeKeys = settled.isEmpty() ? new ArrayList<>(usable) : settled;
                restorableTreeKeys.addAll(usable);
                // The loaded flag must be set before the expansion is applied, because
                // applySavedExpansion and scheduleTreeStateSave both do nothing while it is false.
                treeStateLoaded = true;
                applySavedExpansion();
                // The active pane's folder is selected only after the rows have been reopened, so
                // its chain is already open and the selection lands on the final rows.
                syncTreeToActivePane();
                scrollSelectedTreeRowIntoView();
            });
        }, "tree-state-watchdog");
        gate.setDaemon(true);
        gate.start();
    }

    /** Reopens the saved rows on the live tree: closes the home root unless it was
     *  saved open, opens restorable local chains shallowest first, and the trash,
     *  offline and connected remote roots that were saved open. */
    private void applySavedExpansion() {
        // Before the saved state has been read, the tree keeps its default shape, with only the
        // home row open.
        if (!treeStateLoaded || folderTreeView == null || folderTreeView.getRoot() == null) return;
        // With nothing saved, the tree is left as built.
        if (savedTreeKeys.isEmpty()) return;
        javafx.scene.control.TreeItem<FileItem> root = folderTreeView.getRoot();
        Set<String> wanted = new HashSet<>(savedTreeKeys);
        // expand events fired here must not schedule a save
        restoringTreeState = true;
        try {
            File home = new File(System.getProperty("user.home"));
            for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
                if (!(child instanceof LazyLocalTreeItem ll)) continue;
                // buildTreeRoot always opens the home row. Here it is closed again unless it was
                // saved open.
                if (ll.isExpanded() && ll.getValue() != null
                        && home.equals(ll.getValue().getLocalFile())
                        && !wanted.contains(TreeStateStore.localKey(home))) {
                    ll.setExpanded(false);
                }
            }
            // shallowest first, so each parent is open before its children
            List<File> ordered = new ArrayList<>();
            for (String k : savedTreeKeys) {
                File f = TreeStateStore.localDir(k);
                if (f != null && restorableTreeKeys.contains(k)) ordered.add(f);
            }
            // Shorter paths come first, so a parent is opened before its children. For example, /a
            // (length 2) comes before /a/b (length 4).
            ordered.sort(java.util.Comparator.comparingInt(f -> f.getAbsolutePath().length()));
            // Each chain opens only when every step from its root down is saved open.
            for (File f : ordered) expandLocalPath(f, wanted);
            for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
                if (child instanceof TrashRootTreeItem) {
                    if (wanted.contains(TreeStateStore.TRASH)) child.setExpanded(true);
                } else if (child instanceof OfflineTreeItem off) {
                    if (wanted.contains(TreeStateStore.offlineKey(off.pin.profileId(), off.path))) {
                        child.setExpanded(true);
                    }
                } else if (child instanceof LazyRemoteTreeItem rt
                        && rt.getValue() != null && rt.getValue().getProfileId() != null
                        && wanted.contains(TreeStateStore.remoteKey(rt.getValue().getProfileId()))) {
                    // only a connected remote root is reopened
                    boolean connected = mc.adapterFor(rt.getValue()) != null;
                    // A root without a live adapter is left closed. Expanding it would end its
                    // load at once with no rows.
                    if (connected) rt.setExpanded(true);
                }
            }
        } finally {
            restoringTreeState = false;
        }
    }

    /** Expands the chain from the deepest matching root down to {@code target},
     *  when every step of it is saved open. {@code false} = stopped early. */
    private boolean expandLocalPath(File target, Set<String> wanted) {
        javafx.scene.control.TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null || target == null) return false;
        LazyLocalTreeItem start = null;
        int startLen = -1;
        for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
            if (!(child instanceof LazyLocalTreeItem ll)
                    || ll.getValue() == null || ll.getValue().getLocalFile() == null) continue;
            // Path.startsWith compares whole name elements, so /x/ab does not count as lying
            // inside /x/a.
            File f = ll.getValue().getLocalFile();
            // the deepest root that contains the target
            if ((target.equals(f) || target.toPath().startsWith(f.toPath()))
                    && f.getAbsolutePath().length() > startLen) {
                // The deepest containing root wins. Unlike revealTreeNodeFor, a target on a drive
                // that is also reachable from another row starts from its own drive row.
                start = ll;
                startLen = f.getAbsolutePath().length();
            }
        }
        if (start == null) return false;
        File rootDir = start.getValue().getLocalFile();
        // If any step between the root and the target is not saved open, the target stays closed
        // too.
        if (!TreeStateStore.chainOpen(wanted, rootDir, target)) return false;
        List<File> chain = new ArrayList<>();
        // The chain lists the folders below the root down to the target. For root /h and target
        // /h/a/b it is [/h/a, /h/a/b] after the reverse.
        for (File c = target; c != null && !c.equals(rootDir); c = c.getParentFile()) {
            chain.add(c);
        }
        java.util.Collections.reverse(chain);
        LazyLocalTreeItem node = start;
        // Expanding a local row lists its children at once, so the next step can be looked up
        // right away.
        if (!node.isExpanded()) node.setExpanded(true);
        for (File c : chain) {
            LazyLocalTreeItem next = null;
            for (javafx.scene.control.TreeItem<FileItem> sub : node.getChildren()) {
                if (sub instanceof LazyLocalTreeItem ll && ll.getValue() != null
                        && c.equals(ll.getValue().getLocalFile())) {
                    next = ll;
                    break;
                }
            }
            // A step missing in the tree, because it was deleted or is now hidden, stops the
            // descent. Ancestors already opened stay open.
            if (next == null) return false;
            if (!next.isExpanded()) next.setExpanded(true);
            node = next;
        }
        return true;
    }

    /** All restorable rows currently in the tree with their open state. A local
     *  row counts as open only if every ancestor up to its root is open too. */
    private Map<String, Boolean> collectPresentTreeKeys() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        javafx.scene.control.TreeView<FileItem> tree = folderTreeView;
        javafx.scene.control.TreeItem<FileItem> root = tree == null ? null : tree.getRoot();
        if (root == null) return out;
        for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
            if (child instanceof LazyLocalTreeItem ll) {
                collectLocalKeys(ll, out, true);
            } else if (child instanceof TrashRootTreeItem) {
                out.put(TreeStateStore.TRASH, child.isExpanded());
            } else if (child instanceof OfflineTreeItem off) {
                out.put(TreeStateStore.offlineKey(off.pin.profileId(), off.path), child.isExpanded());
            } else if (child instanceof LazyRemoteTreeItem rt
                    && rt.getValue() != null && rt.getValue().getProfileId() != null) {
                out.put(TreeStateStore.remoteKey(rt.getValue().getProfileId()), child.isExpanded());
            }
        }
        return out;
    }

    private static void collectLocalKeys(LazyLocalTreeItem ll, Map<String, Boolean> out,
                                         boolean anchored) {
        File f = ll.getValue() == null ? null : ll.getValue().getLocalFile();
        if (f == null) return;
        // A row counts as open only when every ancestor is open. For example, with /h open, /h/a
        // closed and /h/a/b still flagged expanded, /h/a/b is saved as closed.
        boolean open = anchored && ll.isExpanded();
        out.put(TreeStateStore.localKey(f), open);
        for (javafx.scene.control.TreeItem<FileItem> child : ll.getChildren()) {
            // Only local child rows are walked, so placeholder and loading rows are never saved.
            if (child instanceof LazyLocalTreeItem sub) collectLocalKeys(sub, out, open);
        }
    }

    /** Collapses every loaded row, then re-selects the active pane's folder. */
    void collapseAll() {
        TreeView<FileItem> tree = folderTreeView;
        if (tree == null || tree.getRoot() == null) return;
        boolean guard = syncingTreeSelection;
        // Collapsing an ancestor of the selected row moves the selection. The guard keeps that
        // move from navigating the pane.
        syncingTreeSelection = true;
        try {
            for (var child : tree.getRoot().getChildren()) collapseDeep(child);
        } finally {
            syncingTreeSelection = guard;
        }
        syncTreeToActivePane();
        scrollSelectedTreeRowIntoView();
    }

    /** Collapses a row together with everything loaded below it. */
    private static void collapseDeep(javafx.scene.control.TreeItem<FileItem> node) {
        for (var child : node.getChildren()) {
            // A collapsed row still keeps the expanded flags of its loaded descendants, so rows
            // that already have children are walked as well and closed.
            if (child.isExpanded() || !child.getChildren().isEmpty()) collapseDeep(child);
        }
        // Children are collapsed before their parent, so nothing below stays flagged open when the
        // parent reopens later.
        node.setExpanded(false);
    }

    /** Saves the tree state one second after the last expand or collapse. */
    private void scheduleTreeStateSave() {
        // Saving before the load would overwrite last time's state with an empty one. Expansion
        // changes made while restoring are not user changes.
        if (!treeStateLoaded || restoringTreeState) return;
        if (treeStateSaveDebounce == null) {
            treeStateSaveDebounce = new PauseTransition(javafx.util.Duration.seconds(1));
            treeStateSaveDebounce.setOnFinished(e -> saveTreeStateNow());
        }
        // Each expand or collapse restarts the 1 s wait, so a burst of changes is written once.
        treeStateSaveDebounce.playFromStart();
    }

    /** Writes the tree state out now. */
    void saveTreeStateNow() {
        if (!treeStateLoaded || folderTreeView == null || folderTreeView.getRoot() == null) return;
        // A pending debounced save is cancelled so it does not write the same state again a second
        // later.
        if (treeStateSaveDebounce != null) treeStateSaveDebounce.stop();
        Map<String, Boolean> current = collectPresentTreeKeys();
        // Every row present now becomes restorable, so a later rebuild in this session can reopen
        // it.
        restorableTreeKeys.addAll(current.keySet());
        // The present rows are merged into the saved list instead of replacing it, with 300 passed
        // to TreeStateStore.merge.
        savedTreeKeys = TreeStateStore.merge(savedTreeKeys, current, 300);
        try {
            TreeStateStore.save(TreeStateStore.defaultFile(), savedTreeKeys);
        } catch (java.io.IOException e) {
            log.warn("[tree-state] could not save the open rows: " + e.getMessage());
        }
    }

    /** Usable space, total space and the time they were read, cached per path
     *  for {@link #SPACE_TTL_MS}. */
    private static long[] spaceFor(File path) {
        String key = path.getAbsolutePath();
        long now = System.currentTimeMillis();
        long[] cached = SPACE_CACHE.get(key);
        // A cached reading is reused for 30 000 ms after it was taken. A reading from t = 0 serves
        // until t = 29 999 ms, and the next call reads the disk again.
        if (cached != null && now - cached[2] < SPACE_TTL_MS) return cached;
        // The array holds usable bytes, total bytes and the read time in milliseconds, in that
        // order.
        long[] fresh = {path.getUsableSpace(), path.getTotalSpace(), now};
        SPACE_CACHE.put(key, fresh);
        return fresh;
    }

    /** A thin used/total capacity bar for a drive root; the tooltip carries the numbers. */
    private static Node capacityBar(File path) {
        long[] s = spaceFor(path);
        long free = s[0], total = s[1];
        // A total of zero or less (a volume that reports no size) gives an empty region, so the
        // row still has a node in this slot.
        if (total <= 0) return new Region();
        // The used fraction is clamped to the range 0 to 1. For example, 500 GB total with 40 GB
        // free gives 0.92, which falls in the middle colour band (over 0.90, not over 0.97).
        double used = Math.max(0, Math.min(1, (double) (total - free) / (double) total));
        Region fill = new Region();
        String color = used > 0.97 ? "#e5534b" : used > 0.90 ? "#d29922" : "#3fb950";
        fill.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 2;");
        // The fill is 44 px times the used fraction, so 0.92 gives about 40.5 px. It is at least 1
        // px, so a nearly empty drive still shows a sliver.
        fill.setPrefWidth(Math.max(1, 44 * used));
        fill.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        fill.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        StackPane bar = new StackPane(fill);
        StackPane.setAlignment(fill, Pos.CENTER_LEFT);
        bar.setStyle("-fx-background-color: rgba(128,128,128,0.30); -fx-background-radius: 2;");
        bar.setPrefSize(44, 4);
        bar.setMinSize(44, 4);
        bar.setMaxSize(44, 4);
        Tooltip.install(bar, new Tooltip(Messages.t("drive.space",
                MainController.humanSize(free), MainController.humanSize(total))));
        return bar;
    }

    /** Whether a folder is a mounted-volume root. */
    private static boolean isMountedVolumeRoot(File f) {
        for (File v : MainController.listMountedVolumes()) {
            if (v.equals(f)) return true;
        }
        return false;
    }

    /** Whether a folder is a mounted volume or lies on one. */
    private static boolean isOnMountedVolume(File f) {
        String p = f.getAbsolutePath();
        for (File v : MainController.listMountedVolumes()) {
            String vp = v.getAbsolutePath();
            // The trailing slash keeps /mnt/ab from counting as lying on /mnt/a. A volume path
            // that already ends in a slash is used as it is.
            if (p.equals(vp) || p.startsWith(vp.endsWith("/") ? vp : vp + "/")) return true;
        }
        return false;
    }

    // ── Debug diagnostics ─────────────────────────────────────────────────────
    private static String treeDbgItem(TreeItem<FileItem> ti) {
        if (ti == null) return "null";
        FileItem fi = ti.getValue();
        return (fi == null ? "<nullvalue>" : fi.getName())
                + "@" + Integer.toHexString(System.identityHashCode(ti));
    }

    private void logTreeMouse(String ev, TreeView<FileItem> tv, MouseEvent e) {
        if (!MainController.TREE_DEBUG) return;
        javafx.scene.Node picked = e.getPickResult() == null ? null : e.getPickResult().getIntersectedNode();
        TreeCell<FileItem> cell = null;
        for (javafx.scene.Node n = picked; n != null; n = n.getParent()) {
            // The walk goes up from the node under the cursor to the enclosing cell, if there is
            // one.
            if (n instanceof TreeCell<?> tc) { @SuppressWarnings("unchecked") var tc2 = (TreeCell<FileItem>) tc; cell = tc2; break; }
        }
        StringBuilder sb = new StringBuilder("[treedebug] ").append(ev)
                .append(" btn=").append(e.getButton()).append(" clicks=").append(e.getClickCount())
                .append(" picked=").append(picked == null ? "null" : picked.getClass().getSimpleName());
        if (cell == null) {
            sb.append(" | NO TreeCell under cursor (overlay covering the tree, or empty gap)");
        } else {
            FileItem item = cell.getItem();
            TreeItem<FileItem> ti = cell.getTreeItem();
            sb.append(" | cell idx=").append(cell.getIndex())
                    .append(" empty=").append(cell.isEmpty())
                    .append(" disabled=").append(cell.isDisabled())
                    .append(" mouseTransparent=").append(cell.isMouseTransparent())
                    .append(" opacity=").append(cell.getOpacity())
                    .append(" cellSelected=").append(cell.isSelected())
                    .append(" item=").append(item == null ? "<null>" : item.getName())
                    .append(" treeItem=").append(ti == null ? "null" : Integer.toHexString(System.identityHashCode(ti)))
                    .append(" rowOf(treeItem)=").append(ti == null ? "-" : String.valueOf(tv.getRow(ti)));
            if (item != null && item.isLocal() && item.getLocalFile() != null) {
                sb.append(" path=").append(item.getLocalFile().getAbsolutePath());
            }
        }
        MultipleSelectionModel<TreeItem<FileItem>> sm = tv.getSelectionModel();
        sb.append(" | selIdx=").append(sm.getSelectedIndices()).append(" selItems=[");
        for (TreeItem<FileItem> si : sm.getSelectedItems()) sb.append(treeDbgItem(si)).append(' ');
        sb.append(']')
                .append(" suppressTreeNav=").append(suppressTreeNav)
                .append(" syncingTreeSelection=").append(syncingTreeSelection)
                .append(" pane1Connecting=").append(mc.pane1Connecting != null && mc.pane1Connecting.isVisible())
                .append(" pane2Connecting=").append(mc.pane2Connecting != null && mc.pane2Connecting.isVisible())
                .append(" activePane=").append(mc.activeGridPane)
                .append(" pane1Remote=").append(mc.pane1.remoteType).append(':').append(mc.pane1.remotePath)
                .append(" currentLocalDir=").append(mc.currentLocalDir);
        log.info(sb.toString());
    }

    private ContextMenu buildFolderContextMenu(FileItem item, TreeItem<FileItem> ti,
                                                TreeView<FileItem> tree) {
        MenuItem openTab = MainController.mi("⧉", Messages.t("context.open_new_tab"));
        // Open in a new tab: writable backends and Photos collections.
        openTab.setDisable(!RemoteBackends.isWritable(item.getSource()) && !MainController.isPhotosCollection(item));
        openTab.setOnAction(e -> mc.openItemInNewTab(item, mc.activePane()));

        // --- File-management items ---
        MenuItem newFolder   = MainController.mi("⊕", Messages.t("tree.context.new_folder"));
        MenuItem cutItem     = MainController.mi("✂", Messages.t("tree.context.cut"));
        MenuItem copyItem    = MainController.mi("⎘", Messages.t("tree.context.copy"));
        MenuItem pasteInto   = MainController.mi("⇲", Messages.t("tree.context.paste_into"));
        MenuItem copyTo      = MainController.mi("⇨", Messages.t("tree.context.copy_to"));
        MenuItem moveTo      = MainController.mi("↪", Messages.t("tree.context.move_to"));
        MenuItem renameItem  = MainController.mi("✎", Messages.t("tree.context.rename_folder"));
        MenuItem deleteItem  = MainController.mi("✕", Messages.t("tree.context.delete_folder"));
        MenuItem dupeItem    = MainController.mi("⎘", Messages.t("tree.context.duplicate_folder"));

        boolean isLocal = item.isLocal() && item.getLocalFile() != null;
        boolean editable = isLocal || item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive();
        boolean isPhotosCollection = MainController.isPhotosCollection(item);
        // A new album or folder can be created inside a Photos folder node, not
        // inside a smart album, an album or "all".
        boolean newAlbumAllowed = item.isPhotos() && item.isDirectory()
                && !item.isPhotosSmartAlbum() && !item.isPhotosAlbum()
                && !"all".equals(item.getPhotosAlbumKind());

        MenuItem newAlbum = MainController.mi("⊕", Messages.t("photos.new_album.title"));
        newAlbum.setVisible(item.isPhotos());
        newAlbum.setDisable(!newAlbumAllowed);
        // A new folder is allowed in a local folder, or as a Photos folder under a Photos folder
        // row.
        newFolder.setDisable(!isLocal && !newAlbumAllowed);
        cutItem.setDisable(!editable);
        copyItem.setDisable(!editable && !isPhotosCollection);
        pasteInto.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(item, mc.activePane()));
        copyTo.setDisable(!isLocal && !item.isRemote());
        moveTo.setDisable(!editable);
        deleteItem.setDisable(!editable && !isPhotosCollection);
        // Duplicate stays disabled on SFTP even where other edits are allowed.
        dupeItem.setDisable((!editable && !isPhotosCollection) || item.isSFTP());
        renameItem.setDisable(!mc.canRenameItem(item));

        // Captured for handlers: the parent is bound when the menu is built.
        File openDir = isLocal ? item.getLocalFile() : null;
        // The parent id and the decision are captured here, so the actions use the state from when
        // the menu was built.
        String _photosParent = newAlbumAllowed ? item.getPhotosAssetId() : null;
        boolean _albumUnderlying = newAlbumAllowed;
        newAlbum.setOnAction(e -> {
            log.error("[photos] new album from TREE node '" + item.getName()
                    + "' kind=" + item.getPhotosAlbumKind() + " id=" + item.getPhotosAssetId()
                    + " -> parent=" + _photosParent);
            mc.fileActions.handleNewPhotosCollection(_photosParent, false, () -> mc.refreshBothPanes());
        });
        newFolder.setOnAction(e -> {
            // Under a Photos folder node this creates a Photos folder.
            if (_albumUnderlying) {
                log.error("[photos] new folder from TREE node '" + item.getName()
                        + "' kind=" + item.getPhotosAlbumKind() + " id=" + item.getPhotosAssetId()
                        + " -> parent=" + _photosParent);
                mc.fileActions.handleNewPhotosCollection(_photosParent, true, () -> mc.refreshBothPanes());
                return;
            }
            // Refresh the tree node, and any pane showing the target folder.
            if (openDir != null) mc.fileActions.handleNewFolder(openDir, () -> {
                refreshTreeNodeFor(openDir);
                File target = openDir;
                // Pane 1 is reloaded when either its source folder or the remembered local folder
                // is the target.
                if (Objects.equals(mc.pane1.getSourceDir(), target) || Objects.equals(mc.currentLocalDir, target)) {
                    mc.reloadPaneInPlace(mc.pane1);
                }
                if (mc.splitGridEnabled && Objects.equals(mc.pane2.getSourceDir(), target)) {
                    mc.reloadPaneInPlace(mc.pane2);
                }
            });
        });
        cutItem.setOnAction(e -> mc.fileActions.handleCut(item));
        copyItem.setOnAction(e -> mc.fileActions.handleCopy(item));
        pasteInto.setOnAction(e -> mc.fileActions.handlePasteInto(item, mc.activePane()));
        copyTo.setOnAction(e -> mc.fileActions.handleCopyTo(item));
        moveTo.setOnAction(e -> mc.fileActions.handleMove(item));
        renameItem.setOnAction(e -> mc.fileActions.handleRename(item));
        deleteItem.setOnAction(e -> handleDeleteFolderFromTree(item));
        // After a duplicate the parent is refreshed, because the copy appears next to the
        // original.
        File _itemParent = isLocal ? item.getLocalFile().getParentFile() : null;
        dupeItem.setOnAction(e -> mc.fileActions.handleDuplicate(item, () -> {
            if (_itemParent != null) refreshTreeNodeFor(_itemParent);
        }));

        MenuItem compressItem = MainController.mi("⊟", Messages.t("context.compress"));
        // Tier-gated, read live off the license tier property.
        compressItem.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> !isLocal || !FeatureGate.zipCompress(),
                com.sytera.cullstack.license.LicenseService.get().tierProperty()));
        compressItem.setOnAction(e -> mc.fileActions.compressSelectionToZip(
                java.util.List.of(item)));

        MenuItem infoItem = MainController.mi("ⓘ", Messages.t("context.info"));
        infoItem.setOnAction(e -> mc.showInfoDialog(item));

        MenuItem collapseAllItem = MainController.mi("⊖", Messages.t("tree.context.collapse_all"));
        collapseAllItem.setOnAction(e -> collapseAll());

        MenuItem copyPathItem = MainController.mi("⎘", Messages.t("context.copy_path"));
        copyPathItem.setDisable(FileActions.clipboardPathFor(item) == null);
        copyPathItem.setOnAction(e -> mc.fileActions.copyTextToClipboard(java.util.List.of(item), false));

        // A local folder can be added to or removed from the favorites.
        MenuItem favoriteItem;
        if (isLocal && item.getLocalFile() != null) {
            String favPath = item.getLocalFile().getAbsolutePath();
            // Whether the folder is a favorite is read when the menu is built, and the item text
            // follows that.
            boolean alreadyFav = AppPreferences.getFavoritePaths().contains(favPath);
            favoriteItem = MainController.mi(alreadyFav ? "☆" : "★",
                    Messages.t(alreadyFav ? "tree.context.remove_favorite"
                                          : "tree.context.add_favorite"));
            favoriteItem.setOnAction(e -> {
                if (alreadyFav) AppPreferences.removeFavoritePath(favPath);
                else AppPreferences.addFavoritePath(favPath);
                mc.refreshFavoritesPanel();
            });
        } else {
            favoriteItem = MainController.mi("★", Messages.t("tree.context.add_favorite"));
            favoriteItem.setDisable(true);
        }

        ContextMenu folderMenu = new ContextMenu(
            openTab, new SeparatorMenuItem(),
            newFolder, newAlbum,
            new SeparatorMenuItem(),
            cutItem, copyItem, pasteInto, copyPathItem, new SeparatorMenuItem(),
            copyTo, moveTo, new SeparatorMenuItem(), renameItem, dupeItem, deleteItem,
            new SeparatorMenuItem(), favoriteItem, collapseAllItem, new SeparatorMenuItem(),
            compressItem, infoItem
        );
        // A remote root row also gets reconnect / disconnect at the top.
        if (ti instanceof LazyRemoteTreeItem && ti.getParent() == tree.getRoot()
                && item.getProfileId() != null) {
            // Reconnect and disconnect go above Open in new tab, at index 0 and 1.
            folderMenu.getItems().addAll(0, List.of(connectionMenuItems(item.getProfileId())));
            // The separator at index 2 splits them from the rest: reconnect, disconnect,
            // separator, open in new tab, and so on.
            folderMenu.getItems().add(2, new SeparatorMenuItem());
        }
        return folderMenu;
    }

    // ── Build the tree view ───────────────────────────────────────────────────
    private TreeView<FileItem> buildFolderTreeView() {
        var tree = new TreeView<FileItem>();
        tree.setShowRoot(false);
        // any change in the visible row count may be an expand or collapse to save
        tree.expandedItemCountProperty().addListener((obs, ov, nv) -> scheduleTreeStateSave());
        // The saved state is read once the view exists, so the reopen has a tree to act on.
        loadTreeStateInBackground();
        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tree.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(FileItem fi, boolean empty) {
                super.updateItem(fi, empty);
                // A cell updated under the mouse gets "hover-muted" for one pulse.
                if (isHover() && !getStyleClass().contains("hover-muted")) {
                    // The class is added only once, so several updates in one pulse do not stack
                    // it. It is removed on the next pulse.
                    getStyleClass().add("hover-muted");
                    javafx.application.Platform.runLater(() -> getStyleClass().remove("hover-muted"));
                }
                // Reset for recycled cells: clear handlers and style.
                setDisable(false);
                setStyle(null);
                setContextMenu(null);
                setOnContextMenuRequested(null);
                setOnDragDetected(null);
                setOnDragOver(null);
                setOnDragExited(null);
                setOnDragDropped(null);
                setTooltip(null);
                getStyleClass().removeAll("remote-cell", "remote-dropped", "remote-refused");
                if (empty) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // A loading row has no value. It is told apart from a header by its item type.
                if (fi == null && getTreeItem() instanceof LoadingTreeItem) {
                    setText(Messages.t("common.loading"));
                    setGraphic(null);
                    setDisable(true);
                    setStyle("-fx-text-fill: -cs-text-dim; -fx-font-style: italic;");
                    return;
                }
                if (fi == null) {
                    // Section header: disabled, bold, dim.
                    String _sec = getTreeItem() instanceof HeaderTreeItem hti ? hti.label
                            : Messages.t("tree.section.network");
                    // Rows without a value that are not headers get the network label.
                    setText(AppPreferences.isModernLook()
                            ? _sec : Messages.t("tree.section.format", _sec));
                    setGraphic(null);
                    setDisable(true);
                    setStyle("-fx-text-fill: -cs-text-dim;"
                           + "-fx-font-size: 0.85em;"
                           + "-fx-font-weight: bold;"
                           + "-fx-padding: 8 4 2 4;");
                    return;
                }
                setText(fi.getName());
                // Backend glyphs for remote folders, otherwise the directory glyph.
                String icon = fi.isWebDAV() ? "🌐"
                        : fi.isSFTP()    ? "🔒"
                        : fi.isDropbox() ? "📦"
                        : fi.isOneDrive()? "📂"
                        : MainController.directoryGlyph(fi);
                Label iconLbl = new Label(icon);
                if (AppPreferences.isModernLook() && "📁".equals(icon)) {
                    iconLbl.setText("");
                    iconLbl.setGraphic(FolderIcon.create(17));
                }
                String iconExtraStyle = "-fx-font-size: 1em;";
                HBox offlineBadge = null;
                // An offline row gets the disk glyph, a tooltip with its full label and,
                // with pending operations, a count badge.
                if (getTreeItem() instanceof OfflineTreeItem oi) {
                    iconLbl.setGraphic(null);
                    iconLbl.setText("💾");
                    // The tooltip shows the pin's label, plus the part of the path below the pin
                    // root. For example, a root of /p and a path of /p/q add "/q", and the root
                    // row adds nothing.
                    setTooltip(new Tooltip(oi.fullLabel()
                            + (oi.path.equals(oi.pin.root()) ? "" : oi.path.substring(oi.pin.root().length()))));
                    int pending = oi.pending;
                    if (pending > 0) {
                        Label name = new Label(fi.getName());
                        // The label inside the graphic follows the cell's text fill, so it changes
                        // colour with selection like plain cell text.
                        name.textFillProperty().bind(textFillProperty());
                        Region gap = new Region();
                        HBox.setHgrow(gap, Priority.ALWAYS);
                        Label count = new Label(String.valueOf(pending));
                        count.setTooltip(new Tooltip(Messages.t("offline.badge_tooltip", pending)));
                        count.setStyle("-fx-background-color: -color-accent-emphasis; -fx-text-fill: white; "
                                + "-fx-background-radius: 8; -fx-padding: 0 6 0 6; -fx-font-size: 0.75em;");
                        HBox row = new HBox(6, iconLbl, name, gap, count);
                        row.setAlignment(Pos.CENTER_LEFT);
                        row.setMaxWidth(Double.MAX_VALUE);
                        offlineBadge = row;
                    }
                } else {
                    setTooltip(null);
                }
                // Local folders known to hold no media are dimmed; unknown ones are scanned.
                if (fi.isLocal() && fi.isDirectory() && !fi.isParentNav()) {
                    java.io.File dir = fi.getLocalFile();
                    if (dir != null) {
                        Boolean hasMedia = com.sytera.cullstack.service.HasMediaCache.get(dir);
                        if (hasMedia == null) {
                            // A folder that has not been scanned yet is shown undimmed until the
                            // scan has a result.
                            mc.scheduleHasMediaScan(dir);
                        } else if (!hasMedia) {
                            iconExtraStyle += "-fx-opacity: 0.35;";
                        }
                    }
                }
                iconLbl.setStyle(iconExtraStyle);
                // The cell text is cleared because the badge row already carries the name;
                // otherwise the name would show twice.
                if (offlineBadge != null) setText(null);
                setGraphic(offlineBadge != null ? offlineBadge : iconLbl);
                // A local top-level row gets a capacity bar and, on a mounted
                // volume, an eject button.
                File drvRoot = fi.isLocal() ? fi.getLocalFile() : null;
                // A row directly under the hidden root is a top-level row. The home row therefore
                // also gets a capacity bar, and an eject button only when it is a mounted volume.
                boolean isDriveRoot = drvRoot != null
                        && getTreeItem() != null && getTreeView() != null
                        && getTreeItem().getParent() == getTreeView().getRoot();
                boolean showEject = isDriveRoot && isMountedVolumeRoot(drvRoot)
                        && com.sytera.cullstack.service.VolumeEject.isSupported();
                if (isDriveRoot) {
                    Label name = new Label(fi.getName());
                    name.textFillProperty().bind(textFillProperty());
                    Region gap = new Region();
                    HBox.setHgrow(gap, Priority.ALWAYS);
                    Label ejectBtn = new Label("⏏");
                    ejectBtn.getStyleClass().add("eject-button");
                    ejectBtn.setTooltip(new Tooltip(Messages.t("eject.tooltip")));
                    ejectBtn.textFillProperty().bind(textFillProperty());
                    ejectBtn.setStyle("-fx-padding: 0 4 0 4; -fx-opacity: 0.55;");
                    if (showEject) {
                        ejectBtn.setOnMouseEntered(ev -> ejectBtn.setStyle(
                                "-fx-padding: 0 4 0 4; -fx-opacity: 1.0;"));
                        ejectBtn.setOnMouseExited(ev -> ejectBtn.setStyle(
                                "-fx-padding: 0 4 0 4; -fx-opacity: 0.55;"));
                        ejectBtn.setOnMouseClicked(ev -> {
                            ev.consume();
                            mc.ejectVolume(drvRoot);
                        });
                    } else {
                        // kept invisible so every top-level row lines up
                        ejectBtn.setVisible(false);
                        ejectBtn.setTooltip(null);
                    }
                    HBox row = new HBox(6, iconLbl, name, gap, capacityBar(drvRoot), ejectBtn);
                    row.setAlignment(Pos.CENTER_LEFT);
                    row.setMaxWidth(Double.MAX_VALUE);
                    setText(null);
                    setGraphic(row);
                }
                // The remote style classes are removed on every update, because a reused cell may
                // have shown a remote row before.
                getStyleClass().removeAll("remote-cell", "remote-dropped", "remote-refused");
                if (fi.isRemote()) getStyleClass().add("remote-cell");
                // A dropped or refused profile: styled, with a tooltip and only the
                // reconnect / disconnect menu.
                if (getTreeItem() instanceof DroppedTreeItem dti) {
                    String hintKey;
                    if (dti.refused) {
                        getStyleClass().add("remote-refused");
                        // Backends that connect with a token get their own refusal hint.
                        boolean tokenKind = fi.getSource() == FileItem.Source.DROPBOX
                                || fi.getSource() == FileItem.Source.ONEDRIVE;
                        hintKey = tokenKind ? "tree.refused_token_tooltip"
                                : "tree.refused_tooltip";
                    } else {
                        getStyleClass().add("remote-dropped");
                        hintKey = "tree.dropped_tooltip";
                    }
                    setTooltip(new Tooltip(Messages.t(hintKey)));
                    ContextMenu menu = MainController.scaledMenu();
                    menu.getItems().addAll(connectionMenuItems(dti.profileId));
                    setOnContextMenuRequested(ev -> {
                        MainController.hideExistingContextMenus();
                        menu.show(this, ev.getScreenX(), ev.getScreenY());
                        ev.consume();
                    });
                    // A dropped or refused row gets nothing further: no folder menu, no drag and
                    // no drop.
                    return;
                }
                // A parent-navigation row gets no context menu.
                if (!fi.isParentNav()) {
                    setOnContextMenuRequested(ev -> {
                        MainController.hideExistingContextMenus();
                        // Trash rows get only the trash menu.
                        ContextMenu trashMenu = buildTrashContextMenu(fi, getTreeItem());
                        if (trashMenu != null) {
                            trashMenu.show(this, ev.getScreenX(), ev.getScreenY());
                            ev.consume();
                            return;
                        }
                        // A multi-selection that covers this row gets the batch menu.
                        javafx.collections.ObservableList<TreeItem<FileItem>> sel =
                                tree.getSelectionModel().getSelectedItems();
                        ContextMenu menu;
                        // The batch menu applies only when the right-clicked row is part of the
                        // multi-selection. A right-click outside the selection gets the single-row
                        // menu.
                        if (sel.size() > 1 && sel.contains(getTreeItem())) {
                            // Rows under the Trash are left out of the batch.
                            java.util.List<FileItem> multi = sel.stream()
                                    .filter(t -> t != null && t.getValue() != null)
                                    .filter(t -> !underTrashNode(t))
                                    .map(TreeItem::getValue).toList();
                            menu = buildTreeBatchContextMenu(multi);
                        } else {
                            menu = buildFolderContextMenu(fi, getTreeItem(), tree);
                        }
                        menu.show(this, ev.getScreenX(), ev.getScreenY());
                        ev.consume();
                    });
                }
                // This handler replaces the one set above, so an offline row gets only the offline
                // menu.
                if (getTreeItem() instanceof OfflineTreeItem oi) {
                    setOnContextMenuRequested(ev -> {
                        MainController.hideExistingContextMenus();
                        buildOfflineContextMenu(oi).show(this, ev.getScreenX(), ev.getScreenY());
                        ev.consume();
                    });
                }
                // Existing local folders and addressable remote folders are drag
                // sources and drop targets.
                File dragTarget = fi.isDirectory() && !fi.isParentNav() && !fi.isHeader() && fi.isLocal() && fi.getLocalFile() != null && fi.getLocalFile().isDirectory()
                        ? fi.getLocalFile() : null;
                // A row that is not a local folder may still be a remote drag source and drop
                // target. RemoteDest.fromItem gives null for rows that are neither.
                var dest = dragTarget != null ? null : RemoteDest.fromItem(fi);
                // An effectively final copy, so the drop handler can capture it.
                File _dropDir = dragTarget;
                if (dragTarget != null || dest != null) {
                    setOnDragDetected(e -> {
                        // only the primary button starts a drag
                        if (e.getButton() != javafx.scene.input.MouseButton.PRIMARY) return;
                        // Whether the shortcut key is held at the start of the drag is passed
                        // along to begin.
                        mc.drag.begin(e.isShortcutDown());
                        Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                        ClipboardContent content = new ClipboardContent();
                        mc.writeDragItems(content, treeDragPayload(fi));
                        db.setContent(content);
                        e.consume();
                    });
                    setOnDragDone(e -> mc.drag.end());
                    // Rows under the Trash accept no drops.
                    if (underTrashNode(getTreeItem())) return;
                    // Rows under the Trash still act as drag sources above, but they get no drop
                    // handlers.
                    setOnDragOver(e -> {
                        // Only drags that carry this application's payload are accepted and
                        // highlighted.
                        if (DragPayload.present(e.getDragboard())) {
                            e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                            setStyle("-fx-background-color: rgba(67,160,71,0.30);");
                        }
                        e.consume();
                    });
                    setOnDragExited(e -> setStyle(""));
                    // The drop is routed by mc.routeDrop.
                    setOnDragDropped(e -> {
                        setStyle("");
                        java.util.List<FileItem> dropped = DragPayload.from(e.getDragboard());
                        // An empty payload is reported as a failed drop, so the source does not
                        // treat it as moved.
                        if (dropped.isEmpty()) { e.setDropCompleted(false); e.consume(); return; }
                        mc.routeDrop(e, dropped,
                                _dropDir, dest, mc.activePane());
                        e.consume();
                    });
                }
            }
        });
        // This is a filter, so it runs before the cell's own press handling changes the selection.
        // The flag is therefore already set when the selection listener fires.
        tree.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // A right press suppresses navigation until the next pulse.
            if (e.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                suppressTreeNav = true;
                // The flag is reset on the next pulse, so only the selection caused by this right
                // press is ignored.
                javafx.application.Platform.runLater(() -> suppressTreeNav = false);
            }
        });
        if (MainController.TREE_DEBUG) {
            // Debug logging of the press / drag / release / click chain.
            tree.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                treeDragLogged = false;
                logTreeMouse("PRESSED", tree, e);
            });
            tree.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
                if (!treeDragLogged) {
                    treeDragLogged = true;
                    System.out.println("[treedebug] DRAGGED during press — if the pressed row was already selected, JavaFX cancels its deferred click-select");
                }
            });
            tree.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> logTreeMouse("RELEASED", tree, e));
            tree.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> logTreeMouse("CLICKED", tree, e));
        }
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            if (MainController.TREE_DEBUG)
                System.out.println("[treedebug] selectedItem CHANGED " + treeDbgItem(old) + " -> " + treeDbgItem(sel)
                        + " syncing=" + syncingTreeSelection + " suppress=" + suppressTreeNav
                        + " selCount=" + tree.getSelectionModel().getSelectedItems().size());
            // Header and loading rows have no value and never navigate.
            if (sel == null || sel.getValue() == null) return;
            // Navigate only on a user selection: not a programmatic one, not a
            // right-click, and not with several rows selected.
            if (syncingTreeSelection) { if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: syncingTreeSelection"); return; }
            if (suppressTreeNav) { if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: suppressTreeNav (right-click)"); return; }
            if (tree.getSelectionModel().getSelectedItems().size() > 1) { if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: multi-selection"); return; }
            // Dropped profiles do not navigate.
            if (sel instanceof DroppedTreeItem) return;
            FileItem target = sel.getValue();
            // The Trash root, or a non-folder row directly under it, opens the
            // trash overview in the active pane.
            TreeItem<FileItem> trashOpener = sel instanceof TrashRootTreeItem ? sel
                    : (sel.getParent() instanceof TrashRootTreeItem && !target.isDirectory()
                            ? sel.getParent() : null);
            // The placeholder row under the Trash is not a folder. Selecting it opens the same
            // overview as the Trash row.
            if (trashOpener != null) {
                showTrashOverview(trashOpener, mc.activePane());
                return;
            }
            // Any other row that is not a folder, such as a placeholder, does nothing.
            if (!target.isDirectory()) return;
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav DISPATCH -> " + target.getName() + " (source=" + target.getSource() + ")");
            mc.openFolderItem(target, mc.activePane());
        });
        // Tree keyboard: Delete / Backspace delete, F2 renames.
        tree.setOnKeyPressed(e -> {
            TreeItem<FileItem> sel = tree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) return;
            FileItem fi = sel.getValue();
            if (fi.isParentNav() || fi.isHeader()) return;
            // Trash rows are neither deleted nor renamed from the keyboard.
            switch (e.getCode()) {
                case DELETE:
                case BACK_SPACE:
                case F2:
                    // The key is consumed so a trash row is neither deleted nor renamed by any
                    // handler further on.
                    if (isTrashRow(fi, sel)) { e.consume(); return; }
                    break;
            }
            boolean editable = (fi.isLocal() && fi.getLocalFile() != null) || fi.isWebDAV() || fi.isSFTP()
                    || fi.isDropbox() || fi.isOneDrive() || MainController.isPhotosCollection(fi);
            switch (e.getCode()) {
                case DELETE: case BACK_SPACE:
                    java.util.List<FileItem> delItems = tree.getSelectionModel().getSelectedItems().stream()
                            .filter(t -> t != null && t.getValue() != null)
                            .filter(t -> !underTrashNode(t))
                            .map(TreeItem::getValue).toList();
                    // A multi-selection goes to the batch delete even when the focused row is not
                    // editable; the batch filters its own targets.
                    if (delItems.size() > 1) { handleDeleteFoldersFromTree(delItems); e.consume(); }
                    else if (editable) { handleDeleteFolderFromTree(fi); e.consume(); }
                    break;
                case F2:
                    if (editable) { mc.fileActions.handleRename(fi); e.consume(); }
                    break;
            }
        });
        return tree;
    }

    /** Reconnect and disconnect items for a remote profile row. */
    private MenuItem[] connectionMenuItems(String profileId) {
        MenuItem reconnect = MainController.mi("↻", Messages.t("tree.context.reconnect"));
        reconnect.setOnAction(e -> mc.reconnectProfile(profileId));
        MenuItem disconnect = MainController.mi("⏏", Messages.t("tree.context.disconnect"));
        disconnect.setOnAction(e -> mc.disconnectFromSidebar(profileId));
        return new MenuItem[] { reconnect, disconnect };
    }

    private ContextMenu buildOfflineContextMenu(OfflineTreeItem oi) {
        ContextMenu menu = MainController.scaledMenu();
        MenuItem sync = MainController.mi("⇅", Messages.t("offline.sync_now"));
        sync.setOnAction(e -> mc.syncOffline(oi.pin.source(), oi.pin.profileId(), true));
        menu.getItems().add(sync);
        if (oi.path.equals(oi.pin.root())) {   // removal only on the pin's root row
            MenuItem remove = MainController.mi("✕", Messages.t("offline.remove"));
            remove.setOnAction(e -> mc.confirmRemoveOfflinePin(oi.pin, null, null));
            menu.getItems().addAll(new SeparatorMenuItem(), remove);
        }
        return menu;
    }

    /** For a pane on a remote that is not connected but covered by an offline pin,
     *  selects the deepest offline row for the pane's path. True when the pane is
     *  handled here (also when the pin has no row in the tree). */
    private boolean revealOfflineNode(PaneState pane) {
        if (pane == null || pane.remoteType == null || pane.remoteProfileId == null) return false;
        if (folderTreeView == null || folderTreeView.getRoot() == null) return false;
        FileItem.Source source = RemoteBackends.sourceOf(pane.remoteType);
        if (source == null) return false;
        RemoteAdapter adapter = mc.adapterFor(source, pane.remoteProfileId);
        // A live connection is revealed through the normal remote path, not through the offline
        // rows.
        if (adapter != null && adapter.isConnected()) return false;
        // The pane path is normalised the same way as pin roots, so the two compare equal.
        String path = OfflinePins.normalizeRoot(pane.remotePath);
        OfflinePins.Pin pin = OfflinePins.get().coveringFolder(source, pane.remoteProfileId, path);
        if (pin == null) return false;
        OfflineTreeItem node = null;
        for (TreeItem<FileItem> child : folderTreeView.getRoot().getChildren()) {
            if (child instanceof OfflineTreeItem off && off.pin.equals(pin)) { node = off; break; }
        }
        // With no row for the pin, the pane still counts as handled, so the caller does not try a
        // remote reveal on the disconnected profile.
        if (node == null) return true;
        // Only recursive pins have child rows to descend into. For a flat pin the root row is
        // selected.
        while (!node.path.equals(path) && pin.recursive()) {
            // Offline rows list from the local store synchronously, so the children exist right
            // after this call.
            node.ensureLoaded();
            OfflineTreeItem next = null;
            for (TreeItem<FileItem> child : node.getChildren()) {
                // The "/" suffix keeps /a from matching a path of /ab.
                if (child instanceof OfflineTreeItem off
                        && (path.equals(off.path) || path.startsWith(off.path + "/"))) {
                    next = off;
                    break;
                }
            }
            // When no child covers the path, the deepest row reached is selected.
            if (next == null) break;
            node = next;
        }
        boolean guard = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            // The ancestors are opened so the row is visible; the row itself keeps its own
            // expanded state.
            for (TreeItem<FileItem> a = node.getParent(); a != null; a = a.getParent()) a.setExpanded(true);
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
        } finally {
            syncingTreeSelection = guard;
        }
        return true;
    }

    /** The rows source of the Photos library node. */
    private PhotosRows libraryPhotosRows() {
        return new PhotosRows() {
            @Override public java.util.List<FileItem> listAlbums(String id) throws Exception {
                return PhotosService.getShared().listAlbums(id);
            }
            @Override public FileItem allPhotosEntry() {
                return PhotosService.getShared().allPhotosEntry();
            }
            // Photos listings run on the controller's executor, off the FX thread.
            @Override public void offFxThread(Runnable work) { mc.executor.submit(work); }
            @Override public void changing(TreeItem<FileItem> collection, Runnable reorganise) {
                changingPhotosRows(collection, reorganise);
            }
        };
    }

    /** Runs {@code reorganise}, which replaces the children of a Photos collection,
     *  without navigating. When the selection lies below the collection, it is moved
     *  to the collection meanwhile and afterwards back to the same node, or to the
     *  node with the same asset id, if that is still in the tree. */
    private void changingPhotosRows(TreeItem<FileItem> collection, Runnable reorganise) {
        if (folderTreeView == null) { reorganise.run(); return; }
        boolean guard = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            TreeView<FileItem> tree = folderTreeView;
            MultipleSelectionModel<TreeItem<FileItem>> sel = tree.getSelectionModel();
            TreeItem<FileItem> selected = sel.getSelectedItem();
            // A selection outside the collection is left alone.
            boolean underneath = false;
            // The walk starts at the parent, so a selection on the collection itself does not
            // count as underneath.
            for (TreeItem<FileItem> a = selected == null ? null : selected.getParent();
                    a != null; a = a.getParent()) {
                if (a == collection) { underneath = true; break; }
            }
            if (!underneath) { reorganise.run(); return; }
            String selectedId = selected.getValue() == null
                    ? null : selected.getValue().getPhotosAssetId();
            // The selection is parked on the collection before its children are replaced, so the
            // selection never rests on a row that is being removed.
            sel.clearSelection();
            sel.select(collection);
            reorganise.run();
            TreeItem<FileItem> back = null;
            // Folder rows that show() keeps by id are still attached after the change, and then
            // the same node is selected again.
            for (TreeItem<FileItem> a = selected.getParent(); a != null; a = a.getParent()) {
                if (a == collection) { back = selected; break; }
            }
            // A row that was replaced is found again by its asset id. A reorganised child that
            // keeps neither node nor id leaves the selection on the collection.
            if (back == null && selectedId != null) {
                // an empty id is the "all photos" row directly under the collection
                back = selectedId.isEmpty()
                        ? collection.getChildren().stream().filter(n -> {
                              FileItem fi = n.getValue();
                              return fi != null && "".equals(fi.getPhotosAssetId());
                          }).findFirst().orElse(null)
                        : findPhotosNodeById(collection, selectedId);
            }
            // getRow is -1 for a row that is not visible, for example one under a collapsed
            // folder. The selection then stays on the collection.
            if (back != null && back != collection && tree.getRow(back) >= 0) {
                sel.clearSelection();
                sel.select(back);
            }
        } finally {
            syncingTreeSelection = guard;
        }
    }

    void syncTreeNodeToDisk(File dir) {
        if (folderTreeView == null || dir == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        LazyLocalTreeItem li = findLazyLocalItem(root, dir);
        boolean[] changed = {false};
        // a programmatic reconcile: it must not navigate
        if (li != null) holdingSelection(() -> changed[0] = li.syncFromDisk());
        // The reconcile runs only when the folder has a node in the tree.
        if (MainController.TREE_DEBUG) System.out.println("[treedebug] syncTreeNodeToDisk(" + dir
                + "): " + (li == null ? "no tree node for this dir"
                        : (changed[0] ? "SUBFOLDERS CHANGED -> node rebuilt"
                                      : "already matches disk, untouched")));
    }

    /** Syncs the dir's tree node with its subfolders on disk (a no-op when they
     *  still match) and refreshes the tree. */
    void refreshTreeNodeFor(File dir) {
        if (folderTreeView == null || dir == null) return;
        if (mc != null) mc.reverifyHasMediaAfterChange(dir);
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        LazyLocalTreeItem li = findLazyLocalItem(root, dir);
        if (li != null) {
            // The selection is read before the sync, because the sync may remove the selected row.
            File selBefore = selectedLocalDir();
            boolean changed = li.syncFromDisk();
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] refreshTreeNodeFor(" + dir
                    + "): " + (changed ? "SUBFOLDERS CHANGED -> children rebuilt"
                                       : "subfolders unchanged -> kept as-is"));
            // the rebuild may have dropped a selection below this node
            if (changed && selBefore != null && !selBefore.equals(dir)) {
                // A selection on dir itself survives the sync; only a selection elsewhere,
                // possibly below dir, has to be found again.
                syncTreeToActivePane();
            }
        }
        // refresh re-runs the cell updates, so rows whose look has changed (such as the media
        // dimming) are redrawn even when no children changed.
        folderTreeView.refresh();
    }

    /** Re-applies the media dimming to the visible rows after has-media verdicts arrived. */
    void recomputeDimAll() {
        if (folderTreeView != null) folderTreeView.refresh();
    }

    /** The local dir of the selected tree node, or {@code null}. */
    private File selectedLocalDir() {
        TreeItem<FileItem> sel = folderTreeView.getSelectionModel().getSelectedItem();
        FileItem f = sel == null ? null : sel.getValue();
        return f == null ? null : f.getLocalFile();
    }

    /** Reloads the Photos branch of {@code collectionId} (null = the library root);
     *  a no-op when that branch is not in the tree. */
    void refreshPhotosNode(String collectionId) {
        if (folderTreeView == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        LazyPhotosTreeItem node = findPhotosTreeItem(root, collectionId);
        if (node != null) reloadPhotosNodeGuarded(node);
    }

    private void reloadPhotosNodeGuarded(LazyPhotosTreeItem node) {
        node.reload();
    }

    /** Reloads the Photos node that holds {@code assetId} as a child, or the library
     *  root when none does. */
    void refreshPhotosNodeContaining(String assetId) {
        if (folderTreeView == null || assetId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        LazyPhotosTreeItem holder = findPhotosParentOf(root, assetId);
        if (holder != null) reloadPhotosNodeGuarded(holder);
        else refreshPhotosNode(null);
    }

    /** The Photos node whose children hold {@code assetId}. */
    private LazyPhotosTreeItem findPhotosParentOf(javafx.scene.control.TreeItem<FileItem> node,
                                                  String assetId) {
        // A node is the holder when one of its direct children has the asset id; the search goes
        // depth first from the root.
        if (node instanceof LazyPhotosTreeItem ph) {
            for (javafx.scene.control.TreeItem<FileItem> c : ph.getChildren()) {
                FileItem f = c.getValue();
                if (f != null && assetId.equals(f.getPhotosAssetId())) return ph;
            }
        }
        for (javafx.scene.control.TreeItem<FileItem> c : node.getChildren()) {
            LazyPhotosTreeItem r = findPhotosParentOf(c, assetId);
            if (r != null) return r;
        }
        return null;
    }

    private LazyPhotosTreeItem findPhotosTreeItem(javafx.scene.control.TreeItem<FileItem> node,
                                                  String collectionId) {
        if (node instanceof LazyPhotosTreeItem ph && java.util.Objects.equals(ph.collectionId(), collectionId)) {
            return ph;
        }
        for (javafx.scene.control.TreeItem<FileItem> c : node.getChildren()) {
            LazyPhotosTreeItem r = findPhotosTreeItem(c, collectionId);
            if (r != null) return r;
        }
        return null;
    }

    /** Reloads the children of the remote tree node at ({@code source},
     *  {@code profileId}, {@code path}), keeping it expanded. No-op when the node
     *  is not found. */
    void refreshRemoteTreeNode(FileItem.Source source, String profileId, String path) {
        if (folderTreeView == null || source == null || profileId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        String norm = MainController.stripTrailingSlash(path == null ? "/" : path);
        TreeItem<FileItem> node = findRemoteTreeItem(root, source, profileId, norm);
        if (node instanceof LazyRemoteTreeItem li) {
            boolean wasExpanded = li.isExpanded();
            boolean guard = syncingTreeSelection;
            syncingTreeSelection = true;
            try {
                li.reload();
                if (wasExpanded) li.setExpanded(true);
            } finally {
                syncingTreeSelection = guard;
            }
        }
    }

    /** Selects the remote tree node at ({@code source}, {@code profileId},
     *  {@code path}). No-op when the node isn't found. */
    void selectRemoteTreeNode(FileItem.Source source, String profileId, String path) {
        if (folderTreeView == null || source == null || profileId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        String norm = MainController.stripTrailingSlash(path == null ? "/" : path);
        TreeItem<FileItem> node = findRemoteTreeItem(root, source, profileId, norm);
        if (node != null) {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
        }
    }

    private static TreeItem<FileItem> findRemoteTreeItem(TreeItem<FileItem> node, FileItem.Source source, String profileId, String normPath) {
        FileItem fi = node.getValue();
        if (fi != null && !fi.isLocal() && !fi.isParentNav() && !fi.isHeader()) {
            // Only the path getter of the requested backend is consulted. A row of another backend
            // with the same profile and path does not match.
            String nodePath = switch (source) {
                case WEBDAV  -> fi.isWebDAV()  ? fi.getWebdavPath()  : null;
                case SFTP    -> fi.isSFTP()    ? fi.getSftpPath()    : null;
                case DROPBOX -> fi.isDropbox() ? fi.getDropboxPath() : null;
                case ONEDRIVE-> fi.isOneDrive()? fi.getOneDrivePath(): null;
                default -> null;
            };
            if (nodePath != null && profileId.equals(fi.getProfileId())
                    && normPath.equals(MainController.stripTrailingSlash(nodePath))) return node;
        }
        for (TreeItem<FileItem> c : node.getChildren()) {
            TreeItem<FileItem> r = findRemoteTreeItem(c, source, profileId, normPath);
            if (r != null) return r;
        }
        return null;
    }

    private static LazyLocalTreeItem findLazyLocalItem(TreeItem<FileItem> node, File target) {
        if (node instanceof LazyLocalTreeItem li) {
            File f = li.getValue() != null ? li.getValue().getLocalFile() : null;
            if (f != null && f.equals(target)) return li;
        }
        for (TreeItem<FileItem> c : node.getChildren()) {
            LazyLocalTreeItem r = findLazyLocalItem(c, target);
            if (r != null) return r;
        }
        return null;
    }

    /** Makes {@code target} visible in the local tree: expands the chain from the
     *  first root containing it, adds a step found on disk but missing in the tree,
     *  and selects the target node (which itself is not expanded). Silent no-op
     *  when a step cannot be found. */
    void revealTreeNodeFor(File target) {
        if (folderTreeView == null || target == null) return;
        // already selected: nothing to do
        if (target.equals(selectedLocalDir())) return;
        if (MainController.TREE_DEBUG) log.info("[treedebug] revealTreeNodeFor(" + target + ")");
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        LazyLocalTreeItem li = null;
        for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
            if (child instanceof LazyLocalTreeItem cand && cand.getValue() != null && cand.getValue().getLocalFile() != null) {
                File lf = cand.getValue().getLocalFile();
                // The first top-level row in tree order that contains the target is used; the home
                // row comes before the drive rows.
                if (target.equals(lf) || target.toPath().startsWith(lf.toPath())) {
                    li = cand;
                    break;
                }
            }
        }
        if (li == null) return;
        java.util.List<File> path = new java.util.ArrayList<>();
        File rootFile = li.getValue().getLocalFile();
        // The path lists the folders below the root down to the target. Root /h and target /h/a/b
        // give [/h/a, /h/a/b], and a target equal to the root gives an empty list.
        for (File f = target; f != null && !f.equals(rootFile); f = f.getParentFile()) path.add(f);
        java.util.Collections.reverse(path);
        LazyLocalTreeItem cur = li;
        // The root row is opened only when a step lies below it; revealing the root itself leaves
        // it as it is.
        if (!cur.isExpanded() && !path.isEmpty()) cur.setExpanded(true);
        for (File seg : path) {
            LazyLocalTreeItem next = null;
            for (javafx.scene.control.TreeItem<FileItem> sub : cur.getChildren()) {
                if (sub instanceof LazyLocalTreeItem cand && cand.getValue() != null && cand.getValue().getLocalFile() != null && cand.getValue().getLocalFile().equals(seg)) { next = cand; break; }
            }
            if (next == null) {
                // the step exists on disk but not yet in the tree: add it
                boolean guard = syncingTreeSelection;
                syncingTreeSelection = true;
                try {
                    // Adding a row can shift the selection, so the add runs under the guard.
                    next = cur.adoptFromDisk(seg);
                } finally {
                    syncingTreeSelection = guard;
                }
                if (MainController.TREE_DEBUG && next != null) {
                    log.info("[treedebug] revealTreeNodeFor: step was missing, found on disk and added ("
                            + seg + ")");
                }
            }
            if (next == null) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealTreeNodeFor: step NOT FOUND (" + seg + ") — selection left where it was");
                return;
            }
            // Every step on the way is opened, but the target itself is left as it is.
            if (!next.isExpanded() && !seg.equals(target)) next.setExpanded(true);
            cur = next;
        }
        final var selModel = folderTreeView.getSelectionModel();
        syncingTreeSelection = true;
        try {
            // single selection: MULTIPLE mode must not accumulate
            selModel.clearSelection();
            selModel.select(cur);
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealTreeNodeFor: selected " + treeDbgItem(cur) + " row=" + folderTreeView.getRow(cur));
        } finally {
            syncingTreeSelection = false;
        }
        // Scrolling runs after the guard is released, and only when reveals are to scroll.
        scrollTreeIntoViewIfNeeded(cur);
    }

    /** Scrolls {@code item} into the tree viewport on the next pulse, unless
     *  reveals are currently not to scroll. */
    private void scrollTreeIntoViewIfNeeded(TreeItem<FileItem> item) {
        // A reveal with scrolling switched off also leaves a held position running.
        if (folderTreeView == null || item == null || !revealScrolls) return;
        // a reveal ends any held scroll position
        cancelHeldTreeRow();
        // defer so the just-expanded nodes are laid out
        Platform.runLater(() -> scrollTreeIntoViewNow(item, true));
    }

    private void scrollTreeIntoViewNow(TreeItem<FileItem> item, boolean allowRetry) {
        // A row whose ancestors are collapsed has no row index, and nothing is scrolled.
        int row = folderTreeView.getRow(item);
        if (row < 0) return;
        javafx.scene.Node flowNode = folderTreeView.lookup(".virtual-flow");
        if (!(flowNode instanceof javafx.scene.control.skin.VirtualFlow<?> vf)) {
            // Without a laid-out flow, the control's own scrollTo is used.
            folderTreeView.scrollTo(row);
            return;
        }
        // The span from the first to the last laid-out row sets the offset. For example, rows 12
        // to 41 give 30 rows and 30 / 3 = 10, so row 100 is put at the top as row 90, and row 5 as
        // row 0.
        javafx.scene.control.IndexedCell<?> k1 = vf.getFirstVisibleCell();
        javafx.scene.control.IndexedCell<?> k2 = vf.getLastVisibleCell();
        // A single retry, after which the plain scrollTo is used, so an unlaid-out tree cannot
        // keep rescheduling itself.
        if (k1 == null || k2 == null) {
            // not laid out yet: retry once on the next pulse
            if (allowRetry) Platform.runLater(() -> scrollTreeIntoViewNow(item, false));
            else folderTreeView.scrollTo(row);
            return;
        }
        javafx.scene.control.IndexedCell<?> cell = vf.getVisibleCell(row);
        if (cell != null) {
            double y = cell.getLayoutY(), h = cell.getHeight();
            // A row that is already fully visible, within half a pixel, is not moved.
            if (y >= -0.5 && y + h <= vf.getHeight() + 0.5) return;   // fully visible
        }
        // put the row about a third of the visible rows below the top
        vf.scrollToTop(Math.max(0, row - Math.max(1, k2.getIndex() - k1.getIndex() + 1) / 3));
    }

    private void scrollSelectedTreeRowIntoView() {
        if (folderTreeView == null) return;
        TreeItem<FileItem> selected = folderTreeView.getSelectionModel().getSelectedItem();
        if (selected != null) scrollTreeIntoViewIfNeeded(selected);
    }

    /** Reveals a remote folder in the tree: finds the profile branch, then loads
     *  and expands the path segment by segment and selects the target. A newer
     *  reveal cancels a running one. */
    void revealRemoteTreeNode(FileItem.Source source, String profileId, String path) {
        if (folderTreeView == null || source == null || profileId == null) return;
        // When the row is already selected there is no reload and no descent, so the view stays
        // where it is.
        if (remoteNodeAlreadySelected(source, profileId, path)) return;
        if (MainController.TREE_DEBUG) log.info("[treedebug] revealRemoteTreeNode(" + source + ", " + profileId + ", " + path + ")");
        javafx.scene.control.TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        String norm = MainController.stripTrailingSlash(path == null ? "/" : path);
        javafx.scene.control.TreeItem<FileItem> profile = null;
        for (javafx.scene.control.TreeItem<FileItem> child : root.getChildren()) {
            if (matchesRemoteBranch(child, source, profileId)) { profile = child; break; }
        }
        if (profile == null) {
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: profile branch NOT FOUND — tree selection left where it was (stale 'you are here')");
            return;
        }
        java.util.List<String> segs = new java.util.ArrayList<>();
        if (!norm.equals("/") && !norm.isEmpty()) {
            StringBuilder acc = new StringBuilder();
            // The path is split into cumulative prefixes. "/a/b/c" gives ["/a", "/a/b", "/a/b/c"];
            // empty parts from doubled slashes are skipped.
            for (String part : norm.split("/")) {
                if (part.isEmpty()) continue;
                acc.append('/').append(part);
                segs.add(acc.toString());
            }
        }
        // The profile node is opened only when there is a path below it.
        if (!profile.isExpanded() && !segs.isEmpty()) profile.setExpanded(true);
        remoteRevealScrolls = revealScrolls;
        // Incrementing the counter makes every running descent stale. The boxed value is the
        // generation this descent was started with.
        int[] gen = new int[] { ++remoteRevealGen };
        descendRemote(profile, segs, 0, norm, gen);
    }

    /** Generation of the latest remote reveal; older descents stop. */
    private int remoteRevealGen;

    private void descendRemote(javafx.scene.control.TreeItem<FileItem> node,
                               java.util.List<String> segs, int depth, String norm, int[] genBox) {
        // superseded by a newer reveal
        if (genBox[0] != remoteRevealGen || folderTreeView == null) return;
        // When the path is used up, the current node is the target, and for "/" that is the
        // profile row itself.
        if (depth >= segs.size()) {
            selectRevealedRemote(node);
            return;
        }
        String target = segs.get(depth);
        Runnable step = () -> {
            // A listing can finish after a newer reveal has started; the check runs again here
            // because the step can run much later.
            if (genBox[0] != remoteRevealGen) return;   // superseded during the load
            javafx.scene.control.TreeItem<FileItem> child = null;
            for (javafx.scene.control.TreeItem<FileItem> c : node.getChildren()) {
                FileItem fi = c.getValue();
                if (fi != null && target.equals(MainController.stripTrailingSlash(RemoteBackends.pathOf(fi)))) { child = c; break; }
            }
            if (child == null) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: step NOT FOUND (" + target + ") — selection left where it was (stale 'you are here')");
                return;
            }
            // Rows on the way are opened, and the target itself stays as it is.
            if (!child.isExpanded() && !target.equals(norm)) child.setExpanded(true);
            descendRemote(child, segs, depth + 1, norm, genBox);
        };
        // A remote row runs the step only after its listing has landed. A failed listing never
        // runs it, and the reveal then stops quietly.
        if (node instanceof LazyRemoteTreeItem lrt) lrt.ensureLoaded(step); else step.run();
    }

    private void selectRevealedRemote(javafx.scene.control.TreeItem<FileItem> node) {
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: selected " + treeDbgItem(node) + " row=" + folderTreeView.getRow(node));
        } finally {
            syncingTreeSelection = false;
        }
        // The captured value is used, because revealScrolls may have been restored before this
        // runs.
        if (remoteRevealScrolls) scrollTreeIntoViewIfNeeded(node);
    }

    /** Whether {@code node} is a row of the given backend and profile. */
    private static boolean matchesRemoteBranch(javafx.scene.control.TreeItem<FileItem> node,
                                               FileItem.Source source, String profileId) {
        FileItem fi = node.getValue();
        // Any row of that profile and backend matches, whatever its path.
        if (fi == null || !profileId.equals(fi.getProfileId())) return false;
        return switch (source) {
            case WEBDAV  -> fi.isWebDAV();
            case SFTP    -> fi.isSFTP();
            case DROPBOX -> fi.isDropbox();
            case ONEDRIVE-> fi.isOneDrive();
            default -> false;
        };
    }

    /** True when the remote node at ({@code source}, {@code profileId}, {@code path})
     *  is already the selected tree row. */
    private boolean remoteNodeAlreadySelected(FileItem.Source source, String profileId, String path) {
        javafx.scene.control.TreeItem<FileItem> selected = folderTreeView.getSelectionModel().getSelectedItem();
        if (selected == null || !matchesRemoteBranch(selected, source, profileId)) return false;
        String norm = MainController.stripTrailingSlash(path == null ? "/" : path);
        String current = RemoteBackends.pathOf(selected.getValue());
        // A null path counts as "/" on both sides, and trailing slashes are ignored.
        return norm.equals(MainController.stripTrailingSlash(current == null ? "/" : current));
    }

    /** Selects the tree row for the active pane's location and scrolls it into
     *  view when the selection changed. */
    void syncTreeToActivePane() {
        var model = folderTreeView == null ? null : folderTreeView.getSelectionModel();
        var before = model == null ? null : model.getSelectedItem();

        syncTreeToActivePaneNow();

        var after = model == null ? null : model.getSelectedItem();
        // Scrolling happens only when the selection actually moved, so a tree the user has
        // scrolled away is left alone when nothing changed.
        if (after != null && after != before) scrollTreeIntoViewIfNeeded(after);
    }

    /** {@link #syncTreeToActivePane} without scrolling. */
    void syncTreeToActivePaneQuietly() {
        boolean r = revealScrolls;
        revealScrolls = false;
        try { syncTreeToActivePaneNow(); } finally { revealScrolls = r; }
    }

    private void syncTreeToActivePaneNow() {
        // A virtual view selects only the Trash node, and only for the trash view.
        PaneState vsPane = mc.activePane();
        // A virtual view other than the trash leaves the tree selection untouched.
        if (vsPane != null && vsPane.virtualView != null) {
            if (vsPane.virtualView.isTrash()) {
                selectTrashNode();
            }
            return;
        }
        if (MainController.TREE_DEBUG) log.info("[treedebug] syncTreeToActivePane: activePane=" + mc.activeGridPane
                + " split=" + mc.splitGridEnabled
                + " pane1=" + (mc.pane1.remoteType != null ? mc.pane1.remoteType + ":" + mc.pane1.remotePath : String.valueOf(mc.currentLocalDir))
                + " pane2=" + (mc.pane2.remoteType != null ? mc.pane2.remoteType + ":" + mc.pane2.remotePath : String.valueOf(mc.pane2.getSourceDir())));
        // The right pane drives the tree only when split view is on and it is the active pane;
        // otherwise pane 1 does.
        if (mc.activeGridPane == 2 && mc.splitGridEnabled) {
            // The offline rows are checked first, so a disconnected profile covered by a pin
            // selects its offline row.
            if (revealOfflineNode(mc.pane2)) return;
            // the right pane is revealed by its own location
            if (mc.pane2.remoteType != null && mc.pane2.remoteProfileId != null) {
                FileItem.Source src = RemoteBackends.sourceOf(mc.pane2.remoteType);
                if (src != null) revealRemoteTreeNode(src, mc.pane2.remoteProfileId,
                        mc.pane2.remotePath != null ? mc.pane2.remotePath : "/");
            } else if (mc.pane2.getSourceDir() != null) {
                revealTreeNodeFor(mc.pane2.getSourceDir());
            }
            return;
        }
        // Same order for pane 1: offline first, then Photos, then remote, then local.
        if (revealOfflineNode(mc.pane1)) return;
        if (mc.isPhotosActive()) {
            revealPhotosTreeNode(mc.pane1.remotePath);
            return;
        }
        if (mc.isWebDAVActive() || mc.isSFTPActive() || mc.isDropboxActive() || mc.isOneDriveActive()) {
            FileItem.Source src = RemoteBackends.sourceOf(mc.pane1.remoteType);
            if (src != null) revealRemoteTreeNode(src, mc.pane1.remoteProfileId,
                    mc.pane1.remotePath != null ? mc.pane1.remotePath : "/");
        } else if (mc.currentLocalDir != null) {
            revealTreeNodeFor(mc.currentLocalDir);
        }
    }

    /** Selects the Photos node for {@code path} by the asset id of its last
     *  segment (empty = the library root), expanding its ancestors. No-op while
     *  that node is not in the tree. */
    void revealPhotosTreeNode(String path) {
        if (folderTreeView == null || folderTreeView.getRoot() == null) return;
        String leaf = MainController.photosIdOf(MainController.photosLeafSegment(path));
        // An empty leaf id stands for the library root, which is found by a null or blank asset
        // id.
        String want = leaf.isEmpty() ? null : leaf;
        TreeItem<FileItem> node = findPhotosNodeById(folderTreeView.getRoot(), want);
        // Only rows already loaded are searched. Nothing is loaded here, so an unloaded collection
        // leaves the selection as it was.
        if (node == null) return;
        boolean guard = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            javafx.scene.control.TreeItem<?> a = node.getParent();
            while (a != null) { a.setExpanded(true); a = a.getParent(); }
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
        } finally {
            syncingTreeSelection = guard;
        }
    }

    /** Finds the Photos folder node with asset id {@code id}; a null {@code id}
     *  matches a node with a null or blank asset id. */
    private TreeItem<FileItem> findPhotosNodeById(TreeItem<FileItem> node, String id) {
        FileItem fi = node.getValue();
        if (fi != null && fi.isPhotos() && fi.isDirectory()) {
            String assetId = fi.getPhotosAssetId();
            // A null id matches a null or blank asset id. This is how the library root row is
            // found.
            boolean srcMatch = id == null ? (assetId == null || assetId.isBlank()) : id.equals(assetId);
            if (srcMatch) return node;
        }
        for (TreeItem<FileItem> child : node.getChildren()) {
            TreeItem<FileItem> r = findPhotosNodeById(child, id);
            if (r != null) return r;
        }
        return null;
    }

    /** What a drag from {@code item}'s row carries: every selected row when the row
     *  is part of a multi-selection (minus rows nested under another selected row),
     *  otherwise just the item. */
    private List<FileItem> treeDragPayload(FileItem item) {
        if (folderTreeView == null) return List.of(item);
        var sm = folderTreeView.getSelectionModel();
        var selTis = sm.getSelectedItems();
        // The row's item is compared by identity, so only this row's own value counts as part of
        // the selection.
        boolean isSelected = selTis.stream().anyMatch(ti -> ti != null && ti.getValue() == item);
        // A single selection, or a drag from a row outside the selection, carries only that row.
        if (!isSelected || selTis.size() < 2) return List.of(item);
        List<FileItem> sel = selTis.stream().filter(ti -> ti != null && ti.getValue() != null)
                .map(TreeItem::getValue).filter(f -> !f.isHeader() && !f.isParentNav()).toList();
        List<FileItem> top = new ArrayList<>();
        for (FileItem a : sel) {
            // Rows nested under another selected row are left out, since moving the parent already
            // carries them. For example, /p and /p/q carry only /p.
            if (sel.stream().noneMatch(b -> b != a && isInside(a, b))) top.add(a);
        }
        // If every selected row was a header or a parent-navigation row, the dragged row alone is
        // carried.
        return top.isEmpty() ? List.of(item) : top;
    }

    /** Whether {@code a}'s path lies strictly below {@code b}'s. */
    private static boolean isInside(FileItem a, FileItem b) {
        // Rows from different sources or connections never nest, whatever their paths.
        if (a.getSource() != b.getSource() || !Objects.equals(a.getProfileId(), b.getProfileId())) return false;
        String pa = dragPathOf(a), pb = dragPathOf(b);
        // Equal paths do not count as nested, so a row is never dropped for being inside itself.
        if (pa == null || pb == null || pa.equals(pb)) return false;
        // The slash keeps /p/ab from counting as lying inside /p/a.
        String pre = pb.endsWith("/") ? pb : pb + "/";
        return pa.startsWith(pre);
    }

    /** Local absolute path or remote path of an item, null otherwise. */
    private static String dragPathOf(FileItem fi) {
        if (fi.isLocal() && fi.getLocalFile() != null) return fi.getLocalFile().getAbsolutePath();
        return fi.isRemote() ? MainController.remotePathOf(fi) : null;
    }

    /** Syncs every expanded local node with the disk. */
    void syncExpandedNodes() {
        if (folderTreeView == null || folderTreeView.getRoot() == null) return;
        holdingSelection(() -> syncExpandedNodes(folderTreeView.getRoot()));
    }

    /** Runs a programmatic reconcile without navigating, and re-selects the
     *  previously selected local folder if the reconcile lost it. */
    private void holdingSelection(Runnable reconcile) {
        File before = selectedLocalDir();
        boolean saved = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            reconcile.run();
        } finally {
            syncingTreeSelection = saved;
        }
        // A reconcile that lost the selected folder selects it again, without scrolling, so the
        // tree does not jump.
        if (before != null && !before.equals(selectedLocalDir())) {
            boolean r = revealScrolls;
            revealScrolls = false;
            try { revealTreeNodeFor(before); } finally { revealScrolls = r; }
        }
    }

    /** Recursively syncs every expanded local node with the disk. */
    private static void syncExpandedNodes(TreeItem<FileItem> parent) {
        for (var child : parent.getChildren()) {
            // A collapsed row is skipped together with everything below it, even when rows there
            // are flagged open.
            if (!child.isExpanded()) continue;
            if (child instanceof LazyLocalTreeItem ll) ll.syncFromDisk();
            syncExpandedNodes(child);
        }
    }

    // ── Tree-triggered file operations ───────────────────────────────────────

    void handleDeleteFolderFromTree(FileItem item) {
        if (item == null || item.isParentNav() || item.isHeader()) return;
        if (item.isLocal()) {
            if (item.getLocalFile() == null) return;
            java.io.File target = item.getLocalFile();
            java.io.File parent = target.getParentFile();
            mc.fileActions.deleteItems(java.util.Collections.singletonList(item), count -> {
                // A pane inside the deleted folder climbs to the parent; otherwise it reloads.
                if (mc.currentLocalDir != null
                        && MainController.isSameOrAncestor(target, mc.currentLocalDir)
                        && parent != null && parent.isDirectory()) {
                    // Pane 1 navigates to the parent only while it shows local files. When it
                    // shows a remote or device location, only the remembered local folder is moved
                    // up.
                    if (mc.pane1.remoteType == null && mc.pane1.mobileDeviceId == null) {
                        mc.openLocalDirectory(parent);
                    } else {
                        // This keeps the remembered local folder from pointing into the deleted
                        // folder.
                        mc.currentLocalDir = parent;
                    }
                } else {
                    mc.reloadCurrentLocalDirectory();
                }
                if (mc.splitGridEnabled && mc.pane2 != null) {
                    File pane2Dir = mc.pane2.getSourceDir();
                    if (pane2Dir != null && MainController.isSameOrAncestor(target, pane2Dir)
                            && parent != null && parent.isDirectory()) {
                        mc.clearPreviewFor(mc.pane2);
                        mc.loadIntoPane(parent, mc.pane2);
                    } else {
                        mc.reloadPaneInPlace(mc.pane2);
                    }
                }
                // Refresh the parent node without navigating, then select it.
                if (parent != null && parent.isDirectory()) {
                    // The refresh runs under the guard so a rebuild cannot navigate, and then the
                    // parent is selected by a reveal.
                    boolean guard = syncingTreeSelection;
                    syncingTreeSelection = true;
                    try {
                        refreshTreeNodeFor(parent);
                    } finally {
                        syncingTreeSelection = guard;
                    }
                    revealTreeNodeFor(parent);
                } else if (parent != null) {
                    // A parent that is gone from disk is still refreshed, so its row matches the
                    // disk.
                    refreshTreeNodeFor(parent);
                }
            });
        } else if (MainController.isPhotosCollection(item)) {
            // A Photos collection needs no pane or tree follow-up here.
            mc.fileActions.deleteItems(java.util.Collections.singletonList(item), n -> { });
        } else if (item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive()) {
            // A pane inside the deleted remote folder climbs to the parent.
            FileItem.Source source = item.getSource();
            String profileId = item.getProfileId();
            // Both paths are computed before the delete, while the item still describes the
            // folder.
            String deletedPath = MainController.stripTrailingSlash(MainController.remotePathOf(item));
            String parentPath = MainController.parentOfRemotePath(MainController.remotePathOf(item));
            mc.fileActions.deleteItems(java.util.Collections.singletonList(item), n -> {
                if (profileId != null && profileId.equals(mc.pane1.remoteProfileId)
                        && MainController.remoteIsSameOrAncestor(deletedPath, mc.pane1.remotePath)) {
                    mc.clearPreviewFor(mc.pane1);
                    mc.openRemoteFolder(source, profileId, parentPath, mc.pane1);
                } else {
                    mc.reloadPaneInPlace(mc.pane1);
                }
                if (mc.splitGridEnabled && mc.pane2 != null) {
                    if (profileId != null && profileId.equals(mc.pane2.remoteProfileId)
                            && MainController.remoteIsSameOrAncestor(deletedPath, mc.pane2.remotePath)) {
                        mc.clearPreviewFor(mc.pane2);
                        mc.openRemoteFolder(source, profileId, parentPath, mc.pane2);
                    } else {
                        mc.reloadPaneInPlace(mc.pane2);
                    }
                }
                // Reload the parent node and select it, without navigating.
                boolean g = syncingTreeSelection;
                syncingTreeSelection = true;
                try {
                    refreshRemoteTreeNode(source, profileId, parentPath);
                    selectRemoteTreeNode(source, profileId, parentPath);
                } finally {
                    syncingTreeSelection = g;
                }
            });
        }
    }

    /** Deletes the deletable folders of a tree multi-selection in one batch. */
    void handleDeleteFoldersFromTree(java.util.List<FileItem> items) {
        if (items == null || items.isEmpty()) return;
        java.util.List<FileItem> targets = items.stream()
                .filter(fi -> fi != null && !fi.isParentNav() && !fi.isHeader() && fi.isDirectory())
                .filter(fi -> (fi.isLocal() && fi.getLocalFile() != null)
                        || fi.isWebDAV() || fi.isSFTP() || fi.isDropbox() || fi.isOneDrive()
                        || MainController.isPhotosCollection(fi))
                .toList();
        if (targets.isEmpty()) return;
        if (targets.size() == 1) { handleDeleteFolderFromTree(targets.get(0)); return; }
        // The local and remote lists are split off once here; both the pane climbing and the tree
        // refresh use them.
        java.util.List<java.io.File> localFiles = targets.stream()
                .filter(fi -> fi.isLocal() && fi.getLocalFile() != null)
                .map(FileItem::getLocalFile).toList();
        // the parents to refresh afterwards
        java.util.Set<java.io.File> localParents = localFiles.stream()
                .map(java.io.File::getParentFile).filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toCollection(
                        java.util.LinkedHashSet::new));
        // The remote parents are gathered in a set, so siblings in one folder refresh it once, in
        // first-seen order.
        java.util.List<FileItem> remoteItems = targets.stream()
                .filter(FileItem::isRemote).toList();
        java.util.Set<RemoteDest> remoteParents = remoteItems.stream()
                .map(fi -> new RemoteDest(fi.getSource(), fi.getProfileId(),
                        MainController.parentOfRemotePath(MainController.remotePathOf(fi))))
                .collect(java.util.stream.Collectors.toCollection(
                        java.util.LinkedHashSet::new));
        mc.fileActions.deleteItems(targets, count -> {
            mc.showStatusMessage(Messages.t("status.deleted_count", count, targets.size()));
            // Each pane climbs out of any deleted folder it is showing before the tree rows are
            // rebuilt.
            mc.climbPaneOutOfDeleted(mc.pane1, localFiles, remoteItems);
            if (mc.splitGridEnabled && mc.pane2 != null)
                mc.climbPaneOutOfDeleted(mc.pane2, localFiles, remoteItems);
            boolean guard = syncingTreeSelection;
            syncingTreeSelection = true;
            try {
                // The selection is cleared before the parents are rebuilt, so no deleted row stays
                // selected.
                if (folderTreeView != null) folderTreeView.getSelectionModel().clearSelection();
                localParents.forEach(this::refreshTreeNodeFor);
                remoteParents.forEach(rd -> refreshRemoteTreeNode(
                        rd.source(), rd.profileId(), rd.path()));
            } finally {
                syncingTreeSelection = guard;
            }
        });
    }

    /** The Trash context menu: Restore for an entry inside a trash and Empty.
     *  Returns null for rows that are neither the Trash root nor inside a trash. */
    ContextMenu buildTrashContextMenu(FileItem fi, TreeItem<FileItem> treeItem) {
        boolean isTrashRootNode = treeItem instanceof TrashRootTreeItem;
        File f = fi == null ? null : fi.getLocalFile();
        java.util.List<File> vols = MainController.listMountedVolumes();
        // A row inside a local trash is recognised by its file, wherever the row sits in the tree.
        TrashService.TrashRoot root = f == null ? null : TrashService.trashRootContaining(f, vols);
        boolean remoteRoot = TrashService.isRemoteTrashFilesRoot(fi);
        boolean inRemote = remoteRoot || TrashService.isInRemoteTrash(fi);
        // Rows that are neither the Trash row nor inside a trash get no trash menu, and the
        // generic folder menu is used instead.
        if (!isTrashRootNode && root == null && !inRemote) return null;
        ContextMenu menu = MainController.scaledMenu();
        // Restore on an entry, not on a trash's own files folder.
        if (root != null && !f.getAbsolutePath().equals(root.filesDir().getAbsolutePath())) {
            // Restore is offered on entries inside a trash, not on the trash's own files folder.
            TrashService.Entry entry = TrashService.entryAt(f, vols);
            MenuItem restore = MainController.mi("⤺", Messages.t("trash.restore"));
            // Restore stays visible but disabled when no trash entry is found for the file.
            restore.setDisable(entry == null);
            if (entry != null) restore.setOnAction(e -> mc.fileActions.restoreFromTrash(entry));
            menu.getItems().addAll(restore, new SeparatorMenuItem());
        } else if (inRemote && !remoteRoot) {
            MenuItem restore = MainController.mi("⤺", Messages.t("trash.restore"));
            restore.setOnAction(e -> mc.fileActions.restoreRemoteFromTrash(java.util.List.of(fi)));
            menu.getItems().addAll(restore, new SeparatorMenuItem());
        }
        // Empty: the remote trash, the local trash, or all trashes.
        MenuItem empty = MainController.mi("🗑", Messages.t("trash.empty"));
        // A remote trash takes precedence, then the local trash the row lies in, and otherwise all
        // trashes are emptied.
        FileItem remoteTarget = inRemote ? fi : null;
        empty.setOnAction(e -> {
            if (remoteTarget != null) {
                mc.fileActions.emptyRemoteTrash(remoteTarget);
            } else if (root != null) {
                mc.fileActions.emptyTrash(root);
            } else {
                mc.fileActions.emptyAllTrash();
            }
        });
        menu.getItems().add(empty);
        return menu;
    }

    /** Whether the node is the Trash root or lies below it. */
    static boolean underTrashNode(TreeItem<FileItem> ti) {
        for (TreeItem<FileItem> t = ti; t != null; t = t.getParent()) {
            if (t instanceof TrashRootTreeItem) return true;
        }
        return false;
    }

    /** Whether a row belongs to the trash (under the Trash node or inside a trash). */
    private boolean isTrashRow(FileItem fi, TreeItem<FileItem> ti) {
        // The trash menu is built only to test whether the row belongs to a trash, so rows inside
        // a local trash reached outside the Trash node count as well.
        return underTrashNode(ti) || buildTrashContextMenu(fi, ti) != null;
    }

    /** The context menu for a tree multi-selection; edit actions are disabled when
     *  a read-only item is among them. */
    ContextMenu buildTreeBatchContextMenu(java.util.List<FileItem> items) {
        var targets = items.stream()
                .filter(fi -> fi != null && !fi.isParentNav() && !fi.isHeader()).toList();
        ContextMenu menu = MainController.scaledMenu();
        int n = targets.size();
        // With no usable rows the menu is empty, with not even Collapse all.
        if (n == 0) return menu;
        String suffix = " " + n + " " + Messages.t("context.items_plural");
        String suffixShort = " (" + n + ")";
        // Copy and Copy to stay enabled with read-only rows; only the actions that remove the
        // source are disabled.
        boolean includesReadOnly = targets.stream().anyMatch(mc::isReadOnlyItem);
        MenuItem cutItem    = MainController.mi("✂", Messages.t("context.cut") + suffix);
        MenuItem copyItem   = MainController.mi("⎘", Messages.t("context.copy") + suffix);
        MenuItem copyTo     = MainController.mi("⇨", Messages.t("context.copy_to") + suffixShort);
        MenuItem moveTo     = MainController.mi("↪", Messages.t("context.move_to") + suffixShort);
        MenuItem delItem    = MainController.mi("✕", Messages.t("context.delete") + suffix);
        cutItem.setDisable(includesReadOnly);
        moveTo.setDisable(includesReadOnly);
        delItem.setDisable(includesReadOnly);
        cutItem.setOnAction(e -> mc.fileActions.handleCut(targets));
        copyItem.setOnAction(e -> mc.fileActions.handleCopy(targets));
        copyTo.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(true, targets, mc.activePane()));
        moveTo.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(false, targets, mc.activePane()));
        delItem.setOnAction(e -> handleDeleteFoldersFromTree(targets));
        menu.getItems().addAll(
                cutItem, copyItem, new SeparatorMenuItem(),
                copyTo, moveTo, new SeparatorMenuItem(),
                delItem
        );
        MenuItem collapseAllItem = MainController.mi("⊖", Messages.t("tree.context.collapse_all"));
        collapseAllItem.setOnAction(e -> collapseAll());
        menu.getItems().addAll(new SeparatorMenuItem(), collapseAllItem);
        return menu;
    }

    // ── Tree root builder ─────────────────────────────────────────────────────
    // Local root, drives, network (Photos, remote profiles, dropped / refused
    // profiles), offline pins, devices and the Trash. Child rows load on expand.

    private TreeItem<FileItem> buildTreeRoot(File currentDir) {
        TreeItem<FileItem> treeRoot = new TreeItem<>(null);
        // The local root is the home folder, unless the current folder lies outside
        // home and not on a mounted volume.
        File home = new File(System.getProperty("user.home"));
        File homeDir = home;
        // A folder outside home that is not on a mounted volume becomes the local root instead of
        // home; folders on a volume are reached through their drive row.
        if (currentDir != null && !currentDir.getAbsoluteFile().toPath().startsWith(home.getAbsoluteFile().toPath())
                && currentDir.isDirectory() && !isOnMountedVolume(currentDir)) {
            homeDir = currentDir;
        }
        LazyLocalTreeItem localNode = new LazyLocalTreeItem(homeDir);
        localNode.setExpanded(true);
        treeRoot.getChildren().add(localNode);
        // Drives section only when at least one volume is mounted.
        java.util.List<File> volumes = MainController.listMountedVolumes();
        if (!volumes.isEmpty()) {
            treeRoot.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.drives")));
            for (File v : volumes) {
                LazyLocalTreeItem vNode = new LazyLocalTreeItem(v);
                // Drive rows start closed; only the local root starts open.
                vNode.setExpanded(false);
                treeRoot.getChildren().add(vNode);
            }
        }
        boolean photosAvailable = PhotosService.isAvailable();
        // The network header is shown when any network row can follow: a live, dropped or refused
        // profile, or the Photos library.
        boolean hasNetwork = !(mc.webDAVServices.isEmpty() && mc.sftpServices.isEmpty()
                && mc.dropboxServices.isEmpty() && mc.oneDriveServices.isEmpty()
                && mc.googlePhotosServices.isEmpty()
                && mc.droppedProfiles.isEmpty() && mc.refusedProfiles.isEmpty() && !photosAvailable);
        // Without the cloud-backends feature everything below is left out.
        boolean cloudBackends = com.sytera.cullstack.license.FeatureGate.cloudBackends();
        if (hasNetwork && cloudBackends) {
            treeRoot.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.network")));
        }
        // The header decision is made first. Without the feature nothing below is added: no
        // network rows, no offline pins, no devices and no Trash.
        if (!cloudBackends) return treeRoot;
        if (photosAvailable) {
            LazyPhotosTreeItem library = new LazyPhotosTreeItem(
                    Messages.t("sidebar.icloud_photos"), null, "folder", libraryPhotosRows());
            treeRoot.getChildren().add(library);
        }
        ConnectionStore store = ConnectionStore.get();
        for (var e : mc.webDAVServices.entrySet()) {
            String pid = e.getKey();
            String label = MainController.profileLabel(store, pid, "WebDAV");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                    FileItem.ofWebDAV(label, "/", true, pid), mc);
            node.setExpanded(false);
            treeRoot.getChildren().add(node);
        }
        for (var e : mc.sftpServices.entrySet()) {
            String pid = e.getKey();
            String label = MainController.profileLabel(store, pid, "SFTP");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                    FileItem.ofSFTP(label, "/", true, pid), mc);
            node.setExpanded(false);
            treeRoot.getChildren().add(node);
        }
        for (var e : mc.dropboxServices.entrySet()) {
            String pid = e.getKey();
            String label = MainController.profileLabel(store, pid, "Dropbox");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                    FileItem.ofDropbox(label, "/", true, pid), mc);
            node.setExpanded(false);
            treeRoot.getChildren().add(node);
        }
        for (var e : mc.oneDriveServices.entrySet()) {
            String pid = e.getKey();
            String label = MainController.profileLabel(store, pid, "OneDrive");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                    FileItem.ofOneDrive(label, "/", true, pid), mc);
            node.setExpanded(false);
            treeRoot.getChildren().add(node);
        }
        // A Google Photos root is a plain row without children.
        for (var e : mc.googlePhotosServices.entrySet()) {
            String pid = e.getKey();
            String label = MainController.profileLabel(store, pid, "Google Photos");
            TreeItem<FileItem> gpNode = new TreeItem<>(FileItem.ofGooglePhotos(
                    label, null, true, 0L, 0L, pid));
            // A plain item, so the row has no children and cannot be expanded.
            treeRoot.getChildren().add(gpNode);
        }
        // Dropped and refused profiles without a live connection; a refused one
        // only while its profile still exists and it is not also dropped.
        for (var e : mc.droppedProfiles.entrySet()) {
            // A profile that is live again already has its own row above.
            if (mc.isProfileLive(e.getKey())) continue;
            treeRoot.getChildren().add(
                    new DroppedTreeItem(e.getKey(), e.getValue(), store, false));
        }
        for (var e : mc.refusedProfiles.entrySet()) {
            if (mc.isProfileLive(e.getKey())) continue;
            // A profile that is both dropped and refused is shown once, as dropped.
            if (mc.droppedProfiles.containsKey(e.getKey())) continue;
            if (store.byId(e.getKey()) == null) continue;   // the profile is gone
            treeRoot.getChildren().add(
                    new DroppedTreeItem(e.getKey(), e.getValue(), store, true));
        }
        List<OfflinePins.Pin> pins = OfflinePins.get().all();
        if (!pins.isEmpty()) {
            treeRoot.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.offline")));
            for (OfflinePins.Pin pin : pins) {
                treeRoot.getChildren().add(new OfflineTreeItem(pin, pin.root()));
            }
        }
        if (MobileDevices.isAvailable()) {
            treeRoot.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.devices")));
            List<MobileDevice> devices = MobileDevices.get().listDevices();
            if (devices.isEmpty()) {
                // With no device, a placeholder row keeps the Devices header from standing empty.
                TreeItem<FileItem> hint = new TreeItem<>(FileItem.placeholder(
                        Messages.t("tree.section.devices_empty")));
                treeRoot.getChildren().add(hint);
            } else {
                for (MobileDevice d : devices) {
                    treeRoot.getChildren().add(
                            new LazyMobileTreeItem(d.displayName(), d.id(), "/", mc));
                }
            }
        }
        // Trash, last: the local trash folders, remote trash branches added
        // asynchronously, a placeholder when empty.
        TrashRootTreeItem trashNode = new TrashRootTreeItem(
                FileItem.placeholder(Messages.t("tree.trash")));
        // One row per known local trash, each showing the trash's files folder.
        for (TrashService.TrashRoot tr : TrashService.knownRoots(volumes)) {
            trashNode.getChildren().add(new LazyLocalTreeItem(
                    tr.filesDir(), tr.label()));
        }
        // The placeholder is added only when there is no local trash; remote branches that arrive
        // later remove it.
        if (trashNode.getChildren().isEmpty()) {
            trashNode.getChildren().add(new TreeItem<>(FileItem.placeholder(
                    Messages.t("tree.trash_empty"))));
        }
        // Remote lookups are started before the node is attached; their results check that it is
        // still in the tree.
        addRemoteTrashBranchesAsync(trashNode);
        trashNode.setExpanded(false);
        treeRoot.getChildren().add(trashNode);
        return treeRoot;
    }

    /** Looks up the trash locations of every remote adapter in the background and
     *  adds one branch per location under the Trash node. Results of an older
     *  request, or for a node no longer in the tree, are dropped. */
    private void addRemoteTrashBranchesAsync(TreeItem<FileItem> trashNode) {
        List<RemoteAdapter> adapters = mc.allRemoteAdapters();
        if (adapters.isEmpty()) return;
        // One generation covers all adapters of this request, so every result of an older request
        // is dropped.
        final int gen = ++trashGen;
        for (RemoteAdapter adapter : adapters) {
            // The open pane paths are read here on the FX thread, before the work moves to the
            // executor.
            List<String> openTargets = openRemotePathsOn(adapter);
            mc.executor.submit(() -> {
                List<TrashService.TrashRoot> found;
                try {
                    found = TrashService.remoteTrashRoots(adapter, openTargets);
                } catch (Exception ignored) {
                    log.debug("[trash] " + adapter.backendName() + ": no trash found: " + ignored);
                    return;
                }
                log.debug("[trash] " + adapter.backendName() + " (" + adapter.getProfileId()
                        + "): " + found.size() + " trash location(s) "
                        + found.stream().map(TrashService.TrashRoot::trashPath).toList());
                if (found.isEmpty()) return;
                javafx.application.Platform.runLater(() -> {
                    // A parent of null means a rebuild has replaced this Trash node, and a newer
                    // generation means a newer request exists.
                    if (trashNode.getParent() == null || gen != trashGen) return;
                    // drop the "empty" placeholder
                    trashNode.getChildren().removeIf(c ->
                            c.getValue() != null && c.getValue().getLocalFile() == null
                                    && !c.getValue().isDirectory());
                    // Placeholder rows (with a value, no local file and not a folder) were removed
                    // just above; local trash rows and earlier remote branches stay.
                    for (TrashService.TrashRoot tr : found) {
                        // The branch points at the trash location's "files" folder below its trash
                        // path.
                        trashNode.getChildren().add(new LazyRemoteTreeItem(
                                FileItem.ofRemote(adapter.source(), tr.label(),
                                        tr.trashPath() + "/files", true,
                                        adapter.getProfileId()), mc));
                    }
                    refreshTrashOverviews(trashNode);
                });
            });
        }
    }

    /** Rebuilds the Trash node, including its remote branches. */
    void refreshTrashBranch() { refreshTrashBranch(true); }

    /** Syncs the local trash folders under the Trash node with the disk. */
    void syncTrashBranchToDisk() {
        TrashRootTreeItem trash = trashNode();
        if (trash == null) return;
        holdingSelection(() -> {
            for (javafx.scene.control.TreeItem<FileItem> child : trash.getChildren()) {
                if (child instanceof LazyLocalTreeItem local) {
                    local.syncFromDisk();
                    if (local.isExpanded()) syncExpandedNodes(local);
                }
            }
        });
    }

    /** Rebuilds the Trash node's children. {@code full} also reloads the remote
     *  branches; otherwise the existing remote branches are kept. A selection
     *  inside the Trash is moved to its equivalent after the rebuild. */
    void refreshTrashBranch(boolean full) {
        TrashRootTreeItem node = trashNode();
        if (node == null) return;
        boolean wasExpanded = node.isExpanded();
        var sel = folderTreeView.getSelectionModel();
        TreeItem<FileItem> selTi = sel.getSelectedItem();
        boolean underTrash = selTi != null && selTi != node && underTrashNode(selTi);
        File selDir = selectedLocalDir();
        boolean guard = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            // A partial rebuild keeps the remote branch nodes as they are, so they are not looked
            // up again.
            java.util.List<TreeItem<FileItem>> keptRemotes = full ? java.util.List.of()
                    : node.getChildren().stream()
                    .filter(c -> c instanceof LazyRemoteTreeItem).toList();
            // Clearing the children removes the selected row, which is why the guard is held here.
            node.getChildren().clear();
            for (TrashService.TrashRoot t : TrashService.knownRoots(MainController.listMountedVolumes())) {
                node.getChildren().add(new LazyLocalTreeItem(t.filesDir(), t.label()));
            }
            node.getChildren().addAll(keptRemotes);
            if (node.getChildren().isEmpty()) {
                node.getChildren().add(new TreeItem<>(
                        FileItem.placeholder(Messages.t("tree.trash_empty"))));
            }
            // Only a selection inside the Trash is moved; a selection elsewhere is left alone.
            if (underTrash) {
                TreeItem<FileItem> replacement = equivalentAfterRebuild(
                        folderTreeView.getRoot(), node, selTi, selDir);
                sel.clearSelection();
                if (replacement != null) sel.select(replacement);
            }
        } finally {
            syncingTreeSelection = guard;
        }
        // The remote lookups start after the guard is released, because their results land later
        // anyway.
        if (full) addRemoteTrashBranchesAsync(node);
        // The row keeps its open state across the rebuild.
        node.setExpanded(wasExpanded);
        refreshTrashOverviews(node);
    }

    /** Refreshes the tree node of {@code dir}, or of its nearest ancestor in the tree. */
    void refreshNearestTreeNodeFor(File dir) {
        if (folderTreeView == null || folderTreeView.getRoot() == null || dir == null) return;
        // The walk goes up until a folder with a row is found. For example, /h/a/b without a row
        // and /h/a with one refreshes /h/a. With no such ancestor, nothing is refreshed.
        for (File candidate = dir; candidate != null; candidate = candidate.getParentFile()) {
            if (findLazyLocalItem(folderTreeView.getRoot(), candidate) != null) {
                refreshTreeNodeFor(candidate);
                return;
            }
        }
    }

    /** The Trash node, or null before the tree root exists. */
    private TrashRootTreeItem trashNode() {
        if (folderTreeView == null || folderTreeView.getRoot() == null) return null;
        for (TreeItem<FileItem> c : folderTreeView.getRoot().getChildren()) {
            if (c instanceof TrashRootTreeItem trash) return trash;
        }
        return null;
    }

    /** The node to select after the Trash subtree was rebuilt: {@code ti} itself
     *  while it is still attached below {@code root}, otherwise the rebuilt child
     *  of {@code trashNode} that is or contains {@code file}. */
    static TreeItem<FileItem> equivalentAfterRebuild(TreeItem<FileItem> root,
                                                     TreeItem<FileItem> trashNode,
                                                     TreeItem<FileItem> ti,
                                                     File file) {
        // A kept remote branch, or a row that was never detached, stays selected as it is.
        if (ti != null && isAttached(ti, root)) return ti;
        if (file == null) return null;
        for (TreeItem<FileItem> child : trashNode.getChildren()) {
            FileItem cv = child.getValue();
            File cf = cv == null ? null : cv.getLocalFile();
            // A selection below a trash folder maps to that trash folder's new row.
            if (cf != null && (cf.equals(file) || file.toPath().startsWith(cf.toPath()))) {
                return child;
            }
        }
        return null;
    }

    /** Whether {@code ti} still hangs below {@code root}. */
    static boolean isAttached(TreeItem<FileItem> ti, TreeItem<FileItem> root) {
        for (TreeItem<FileItem> a = ti; a != null; a = a.getParent()) {
            if (a == root) return true;
        }
        return false;
    }

    /** Re-opens the Trash overview in pane {@code p}. */
    void reopenTrashOverview(PaneState p) {
        showTrashOverview(trashNode(), p);
    }

    /** Refreshes every pane currently showing the Trash overview. */
    void refreshAllTrashOverviews() {
        refreshTrashOverviews(trashNode());
    }

    /** Relists the trash in the background when any pane shows the Trash overview. */
    private void refreshTrashOverviews(TreeItem<FileItem> trash) {
        // Nothing is listed unless at least one pane is showing the trash overview.
        boolean needsSnapshot = false;
        for (PaneState p : new PaneState[] { mc.pane1, mc.pane2 }) {
            if (p != null && p.virtualView != null && p.virtualView.isTrash()) {
                needsSnapshot = true;
            }
        }
        if (!needsSnapshot) return;
        listTrashInBackground(trash);
    }

    /** Opens {@code p}'s Trash overview at once with the cached contents (or as
     *  still loading), then relists in the background. */
    private void showTrashOverview(TreeItem<FileItem> trash, PaneState p) {
        if (trash == null) {
            // Without a Trash node the overview opens empty, with a count of zero.
            mc.openTrashOverview(java.util.List.of(), 0, p);
            return;
        }
        if (trashListCache != null) {
            mc.openTrashOverview(trashListCache, trashListCacheCount, p);
        } else {
            // A count of -1 marks the overview as still loading, since nothing has been listed
            // yet.
            mc.openTrashOverview(java.util.List.of(), -1, p);
        }
        listTrashInBackground(trash);
    }

    /** Lists the trash contents in the background and shows them in every pane
     *  on the Trash overview. One listing runs at a time; a request during it
     *  starts another one afterwards. */
    private void listTrashInBackground(TreeItem<FileItem> trash) {
        if (trash == null) return;
        // At most one listing runs at a time. Further requests during it set one flag and cause a
        // single rerun.
        if (trashListing) { trashListAgain = true; return; }
        trashListing = true;
        // Known local trashes are keyed by the absolute path of their files folder, matching the
        // rows under the Trash node.
        Map<String, TrashService.TrashRoot> knownRoots = new HashMap<>();
        for (TrashService.TrashRoot root : TrashService.knownRoots(MainController.listMountedVolumes())) {
            knownRoots.put(root.filesDir().getAbsolutePath(), root);
        }
        List<TrashService.TrashRoot> cached = new ArrayList<>();
        Map<TrashService.TrashRoot, FileItem> origins = new HashMap<>();
        List<FileItem> extraCached = new ArrayList<>();
        for (TreeItem<FileItem> c : trash.getChildren()) {
            FileItem v = c.getValue();
            // Placeholder rows are not folders and are skipped.
            if (v == null || !v.isDirectory()) continue;
            File lf = v.isLocal() ? v.getLocalFile() : null;
            // A local trash row is matched to its trash by path; any other folder row is a remote
            // branch.
            TrashService.TrashRoot drawer = lf == null ? null : knownRoots.get(lf.getAbsolutePath());
            if (drawer != null) {
                cached.add(drawer);
                origins.put(drawer, v);
            } else {
                // remote trash branches are shown as folders
                extraCached.add(v);
            }
        }
        // Each listing gets a new generation. Only the newest result is stored and shown.
        long gen = trashListGen.incrementAndGet();
        mc.executor.submit(() -> {
            List<FileItem> snapshot = new ArrayList<>();
            List<TrashService.TrashRoot> timedOut = new ArrayList<>();
            int newCount;
            try {
                List<TrashService.Entry> entries = TrashService.overviewEntries(cached, timedOut);
                for (TrashService.Entry e : entries) {
                    snapshot.add(FileItem.ofLocal(e.trashedFile(), e.name()));
                }
                // trashes not listed in time are shown as their folder
                for (TrashService.TrashRoot r : timedOut) snapshot.add(origins.get(r));
                // The count covers only the entries actually listed; folders shown in place of
                // trashes that timed out are not counted.
                newCount = entries.size();
            } catch (RuntimeException e) {
                // On failure every local trash is shown as its folder.
                log.warn("trash listing failed: " + e);
                // After a failure the count is zero, and the trash rows themselves are shown
                // instead of their entries.
                newCount = 0;
                snapshot.clear();
                for (TrashService.TrashRoot r : cached) snapshot.add(origins.get(r));
            }
            // Remote branches are always shown as folders, after the local results.
            snapshot.addAll(extraCached);
            final int finalNewCount = newCount;
            javafx.application.Platform.runLater(() -> {
                // The running flag is cleared on the FX thread, the same thread that sets it.
                trashListing = false;
                // A request that came in during this listing reruns against the current Trash
                // node, and this result is dropped as already stale.
                if (trashListAgain) {
                    trashListAgain = false;
                    listTrashInBackground(trashNode());
                    return;
                }
                // A result from an older generation is not stored or shown.
                if (gen != trashListGen.get()) return;
                trashListCache = snapshot;
                trashListCacheCount = finalNewCount;
                for (PaneState p : new PaneState[] { mc.pane1, mc.pane2 }) {
                    if (p != null && p.virtualView != null && p.virtualView.isTrash()) {
                        mc.openTrashOverview(snapshot, finalNewCount, p);
                    }
                }
            });
        });
    }

    /** Selects the Trash node, unless it or a non-folder row directly under it is
     *  already selected. */
    private void selectTrashNode() {
        TrashRootTreeItem node = trashNode();
        if (node == null) return;
        var sel = folderTreeView.getSelectionModel();
        javafx.scene.control.TreeItem<FileItem> current = sel.getSelectedItem();
        // The placeholder under the Trash opens the same overview, so a selection on it is kept.
        if (current == node
                || (current != null && current.getParent() == node
                    && current.getValue() != null && !current.getValue().isDirectory())) return;
        boolean guard = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            sel.clearSelection();
            sel.select(node);
        } finally {
            syncingTreeSelection = guard;
        }
    }

    /** The remote paths the panes currently show on {@code adapter}'s profile. */
    private List<String> openRemotePathsOn(RemoteAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (PaneState p : new PaneState[] { mc.pane1, mc.pane2 }) {
            // Only panes on this adapter's profile are counted, and a pane without a path adds
            // nothing.
            if (p == null || !adapter.getProfileId().equals(p.remoteProfileId)) continue;
            if (p.remotePath != null) out.add(p.remotePath);
        }
        return out;
    }

    // ── Tree item types ───────────────────────────────────────────────────────

    /** The Trash root row. */
    static final class TrashRootTreeItem extends TreeItem<FileItem> {
        /**
         * The value is a placeholder item, used only as the row's label.
         */
        TrashRootTreeItem(FileItem placeholder) {
            super(placeholder);
        }
    }

    /** A section header row; it has no value, only a label. */
    private static final class HeaderTreeItem extends TreeItem<FileItem> {
        /**
         * The text for the header row, since its value is null.
         */
        final String label;

        HeaderTreeItem(String label) {
            super(null);
            this.label = label;
        }
    }

    /** A local folder whose subfolders are listed on first expand. Until then it
     *  holds a loading row when the folder has subfolders. */
    private static final class LazyLocalTreeItem extends TreeItem<FileItem> {
        private boolean loaded;

        LazyLocalTreeItem(File dir) {
            this(dir, null);
        }

        LazyLocalTreeItem(File dir, String label) {
            super(FileItem.ofLocal(dir, label));
            // The loading row is added only when a visible subfolder exists, so the row shows an
            // expand arrow only when expanding can show something.
            if (hasSubdirsOnDisk()) super.getChildren().add(new LoadingTreeItem());
            expandedProperty().addListener((obs, was, now) -> {
                if (!now) return;
                // A row that was already listed is reconciled with the disk instead of being
                // listed again; its loaded children keep their nodes when nothing changed.
                if (loaded) syncFromDisk(); else ensureLoaded();
            });
        }

        /** The visible subfolders on disk, naturally sorted. */
        private List<File> subdirsOnDisk() {
            File dir = getValue() == null ? null : getValue().getLocalFile();
            // An unreadable or vanished folder lists as empty.
            File[] subs = dir != null && dir.isDirectory() ? dir.listFiles(File::isDirectory) : null;
            if (subs == null) return List.of();
            boolean showHidden = AppPreferences.isShowHidden();
            return Arrays.stream(subs).filter(f -> showHidden || !f.isHidden())
                    .sorted(Comparator.comparing(File::getName, NaturalOrder.CASE_INSENSITIVE)).toList();
        }

        /** Whether the folder has at least one visible subfolder; stops at the first. */
        private boolean hasSubdirsOnDisk() {
            File dir = getValue() == null ? null : getValue().getLocalFile();
            if (dir == null) return false;
            boolean showHidden = AppPreferences.isShowHidden();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                for (Path p : stream) {
                    File f = p.toFile();
                    // The scan stops at the first visible subfolder, so a large folder is not read
                    // in full just to decide about the arrow.
                    if (f.isDirectory() && (showHidden || !f.isHidden())) return true;
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable folder counts as having no subfolders
            }
            return false;
        }

        private boolean childrenMatchDisk() {
            List<File> disk = subdirsOnDisk();
            ObservableList<TreeItem<FileItem>> children = super.getChildren();
            // Both sides are in the same sorted order, so matching is by position. Any added,
            // removed or renamed folder fails here.
            if (children.size() != disk.size()) return false;
            for (int i = 0; i < disk.size(); i++) {
                FileItem v = children.get(i).getValue();
                File f = v == null ? null : v.getLocalFile();
                if (f == null || !f.equals(disk.get(i))) return false;
            }
            return true;
        }

        /** Brings the children in line with the disk. True when they changed. */
        boolean syncFromDisk() {
            // A row that has not been listed only has to get or lose its loading row.
            if (!loaded) {
                // not listed yet: only the loading row has to match
                boolean hasSubdirs = hasSubdirsOnDisk();
                boolean hasChildren = !super.getChildren().isEmpty();
                if (hasSubdirs && !hasChildren) {
                    super.getChildren().add(new LoadingTreeItem());
                } else if (!hasSubdirs && hasChildren) {
                    super.getChildren().clear();
                } else {
                    return false;
                }
                return true;
            }
            if (childrenMatchDisk()) return false;
            // A reload recreates every child, so loaded subfolders below this row come back
            // collapsed.
            reload();
            return true;
        }

        private void ensureLoaded() {
            if (loaded) return;
            loaded = true;
            // Clearing also removes the loading row before the real children are added.
            super.getChildren().clear();
            for (File sub : subdirsOnDisk()) super.getChildren().add(new LazyLocalTreeItem(sub));
        }

        /** Returns the child for {@code dir}, adding it in sorted position when it
         *  exists on disk but is missing. Null when this node is not loaded, is
         *  not {@code dir}'s parent, or {@code dir} is no visible folder. */
        LazyLocalTreeItem adoptFromDisk(File dir) {
            File own = getValue() == null ? null : getValue().getLocalFile();
            // Only a direct child of this already listed row is adopted; anything else is left to
            // the caller.
            if (!loaded || own == null || dir == null || !own.equals(dir.getParentFile())) return null;
            if (!dir.isDirectory()) return null;
            if (!AppPreferences.isShowHidden() && dir.isHidden()) return null;
            ObservableList<TreeItem<FileItem>> children = super.getChildren();
            // The insert point defaults to the end and becomes the first child whose name sorts
            // after dir. For example, children a, c, d and an adopted b give index 1.
            int insertAt = children.size();
            for (int i = 0; i < children.size(); i++) {
                FileItem v = children.get(i).getValue();
                File f = v == null ? null : v.getLocalFile();
                if (f == null) continue;
                // An existing row for dir is returned as it is; if it is not a local folder row,
                // the result is null.
                if (f.equals(dir)) return children.get(i) instanceof LazyLocalTreeItem ll ? ll : null;
                if (insertAt == children.size()
                        && NaturalOrder.CASE_INSENSITIVE.compare(f.getName(), dir.getName()) > 0) {
                    insertAt = i;
                }
            }
            LazyLocalTreeItem added = new LazyLocalTreeItem(dir);
            children.add(insertAt, added);
            return added;
        }

        void reload() {
            // The flag is cleared first, so the ensureLoaded below lists again instead of
            // returning.
            loaded = false;
            super.getChildren().clear();
            if (hasSubdirsOnDisk()) super.getChildren().add(new LoadingTreeItem());
            // An open row is listed at once; a closed one waits for the next expand.
            if (isExpanded()) ensureLoaded();
        }
    }

    /** The "loading" placeholder row. */
    private static final class LoadingTreeItem extends TreeItem<FileItem> {
    }

    /** A remembered remote profile without a live connection; {@code refused}
     *  when the connection was refused. */
    static final class DroppedTreeItem extends TreeItem<FileItem> {
        final String profileId;
        final boolean refused;

        DroppedTreeItem(String profileId, FileItem.Source source, ConnectionStore store, boolean refused) {
            super(FileItem.ofRemote(source,
                    MainController.profileLabel(store, profileId, RemoteBackends.backendName(source)),
                    "/", true, profileId));
            this.profileId = profileId;
            this.refused = refused;
        }
    }

    /** A folder of an offline pin, listed from the offline store. Subfolders load
     *  on first expand, only for recursive pins. */
    static final class OfflineTreeItem extends TreeItem<FileItem> {
        final OfflinePins.Pin pin;
        final String path;
        final int pending;
        private boolean loaded;

        OfflineTreeItem(OfflinePins.Pin pin, String path) {
            super(FileItem.ofRemote(pin.source(), nameFor(pin, path), path, true, pin.profileId()));
            this.pin = pin;
            this.path = path;
            // The pending count is taken once, when the row is built; the badge shows that number
            // until the tree is rebuilt.
            pending = OfflineStore.get().pendingCount(pin.source(), pin.profileId(), path, pin.recursive());
            // Only recursive pins get the loading row and the listener; a flat pin's row has no
            // children.
            if (pin.recursive()) {
                super.getChildren().add(new LoadingTreeItem());
                expandedProperty().addListener((obs, was, now) -> {
                    if (now) ensureLoaded();
                });
            }
        }

        /** The last path segment, or the drive label for the root. */
        private static String nameFor(OfflinePins.Pin pin, String path) {
            // The name is the text after the last "/"; the root "/" and a null path use the drive
            // label.
            if (path != null && !path.equals("/")) return path.substring(path.lastIndexOf('/') + 1);
            return driveLabel(pin);
        }

        private static String driveLabel(OfflinePins.Pin pin) {
            return MainController.profileLabel(ConnectionStore.get(), pin.profileId(),
                    RemoteBackends.backendName(pin.source()));
        }

        String fullLabel() {
            ConnectionProfile profile = ConnectionStore.get().byId(pin.profileId());
            return OfflinePins.labelFor(pin, profile == null ? null : profile.name);
        }

        void ensureLoaded() {
            if (loaded) return;
            loaded = true;
            super.getChildren().clear();
            // Only folders become child rows, and each carries its own full path.
            for (FileItem fi : OfflineStore.get().list(Database.DIR, pin.source(), pin.profileId(), path, true)) {
                if (fi.isDirectory()) super.getChildren().add(new OfflineTreeItem(pin, RemoteBackends.pathOf(fi)));
            }
        }
    }

    /** A remote folder whose subfolders are listed in the background on first
     *  expand. Callbacks passed to {@link #ensureLoaded(Runnable)} run once the
     *  listing has landed. */
    private static final class LazyRemoteTreeItem extends TreeItem<FileItem> {
        private boolean loaded;
        private boolean loading;
        private int loadGen;
        private List<Runnable> onLoaded;
        private final MainController ctrl;

        LazyRemoteTreeItem(FileItem item, MainController ctrl) {
            super(item);
            this.ctrl = ctrl;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            probeForSubfolders();
        }

        /** Adds the loading row, so the node shows as expandable. */
        private void probeForSubfolders() {
            // The loading row is added without contacting the backend, so every remote row shows
            // as expandable until it is listed.
            if (super.getChildren().isEmpty()) super.getChildren().add(new LoadingTreeItem());
        }

        private void ensureLoaded() {
            ensureLoaded(null);
        }

        private void ensureLoaded(Runnable then) {
            if (loaded) {
                if (then != null) then.run();
                return;
            }
            // A callback passed during a running load is queued and runs when that load lands.
            if (then != null) {
                if (onLoaded == null) onLoaded = new ArrayList<>();
                onLoaded.add(then);
            }
            // A second expand while a load is running starts no second listing.
            if (loading) return;
            loading = true;
            FileItem value = getValue();
            RemoteAdapter adapter = ctrl.adapterFor(value);
            // Without an adapter the load finishes at once with no rows, and queued callbacks are
            // dropped.
            if (adapter == null) {
                finishLoad(null);
                return;
            }
            String path = RemoteBackends.pathOf(value);
            // The generation is captured so that a reload before the listing lands makes this
            // result stale.
            int gen = loadGen;
            ctrl.executor.submit(() -> {
                List<FileItem> subs = listSubfolders(adapter, path);
                Platform.runLater(() -> {
                    // a reload in between makes this listing stale
                    if (gen == loadGen) finishLoad(subs);
                });
            });
        }

        /** The visible subfolders, naturally sorted; null when the listing failed. */
        private static List<FileItem> listSubfolders(RemoteAdapter adapter, String path) {
            try {
                return adapter.listFiles(path).stream().filter(FileItem::isDirectory)
                        .filter(fi -> !MainController.isBrowseHidden(fi.getName()))
                        .sorted(Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE)).toList();
            } catch (Exception e) {
                log.error(adapter.backendName() + " tree listing failed: " + e.getMessage());
                return null;
            }
        }

        private void finishLoad(List<FileItem> subs) {
            loading = false;
            // The row counts as loaded even after a failed listing, so it stays empty until
            // reload() is called.
            loaded = true;
            super.getChildren().clear();
            if (subs != null) {
                for (FileItem fi : subs) super.getChildren().add(new LazyRemoteTreeItem(fi, ctrl));
            }
            List<Runnable> waiting = onLoaded;
            // The queue is taken and cleared before the callbacks run, so a callback that queues a
            // new one does not loop.
            onLoaded = null;
            // the callbacks run only after a successful listing
            if (waiting != null && subs != null) waiting.forEach(Runnable::run);
        }

        void reload() {
            loaded = false;
            // Clearing the loading flag lets the next ensureLoaded start a fresh listing.
            loading = false;
            onLoaded = null;
            // Bumping the generation drops any listing still in flight, and the callbacks it would
            // have run are dropped with it.
            loadGen++;
            super.getChildren().clear();
            probeForSubfolders();
            if (isExpanded()) ensureLoaded();
        }
    }

    /** A Photos collection (null id = the library root) whose albums and folders
     *  are listed through {@link PhotosRows} on first expand. */
    private static final class LazyPhotosTreeItem extends TreeItem<FileItem> {
        private final PhotosRows rows;
        private final String collectionId;
        private boolean loaded;
        private int loadGen;

        LazyPhotosTreeItem(String title, String collectionId, String kind, PhotosRows rows) {
            super(FileItem.ofPhotosAlbum(title, collectionId, kind, 0L));
            this.rows = rows;
            this.collectionId = collectionId;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            super.getChildren().add(new LoadingTreeItem());
        }

        String collectionId() {
            return collectionId;
        }

        /** Relists at once when expanded, otherwise falls back to the loading row. */
        void reload() {
            // An open row keeps its current children until the new listing lands, instead of
            // collapsing to a loading row.
            if (isExpanded()) {
                loaded = true;
                fetch();
                return;
            }
            loaded = false;
            loadGen++;
            // The reset goes through changing(), so a selection below this row is handled before
            // the children go.
            rows.changing(this, () -> super.getChildren().setAll(List.of(new LoadingTreeItem())));
        }

        private void ensureLoaded() {
            if (loaded) return;
            loaded = true;
            fetch();
        }

        private void fetch() {
            String id = collectionId;
            // Each fetch takes a new generation, so only the latest result of this row is applied.
            int gen = ++loadGen;
            rows.offFxThread(() -> {
                List<FileItem> albums;
                try {
                    albums = rows.listAlbums(id);
                } catch (Exception e) {
                    log.error("photos listAlbums failed (" + id + "): " + e.getMessage());
                    // After a failure the children are cleared, so the loading row does not stay
                    // forever.
                    Platform.runLater(() -> {
                        if (gen == loadGen) rows.changing(this, () -> super.getChildren().clear());
                    });
                    return;
                }
                Platform.runLater(() -> {
                    if (gen == loadGen) rows.changing(this, () -> show(albums));
                });
            });
        }

        /** Replaces the children, keeping existing folder nodes (and their loaded
         *  rows) by id. The library root also gets the "all photos" row first. */
        private void show(List<FileItem> albums) {
            Map<String, LazyPhotosTreeItem> existing = new HashMap<>();
            for (TreeItem<FileItem> c : super.getChildren()) {
                // Existing folder rows are indexed by asset id, so rebuilding reuses them and
                // keeps their loaded rows and open state.
                if (c instanceof LazyPhotosTreeItem ph && ph.collectionId != null) existing.put(ph.collectionId, ph);
            }
            List<TreeItem<FileItem>> rebuilt = new ArrayList<>();
            // Only the library root (a null id) gets the "all photos" row, and it always comes
            // first.
            if (collectionId == null) rebuilt.add(new TreeItem<>(rows.allPhotosEntry()));
            for (FileItem fi : albums) {
                // Albums that are not folders become plain rows that cannot be expanded.
                if (!fi.isPhotosFolder()) {
                    rebuilt.add(new TreeItem<>(fi));
                    continue;
                }
                LazyPhotosTreeItem kept = existing.get(fi.getPhotosAssetId());
                if (kept == null) {
                    rebuilt.add(new LazyPhotosTreeItem(fi.getName(), fi.getPhotosAssetId(), "folder", rows));
                    continue;
                }
                // A renamed folder gets a new value, but its node and subtree are kept.
                if (!Objects.equals(kept.getValue().getName(), fi.getName())) {
                    kept.setValue(FileItem.ofPhotosAlbum(fi.getName(), fi.getPhotosAssetId(), "folder", 0L));
                }
                rebuilt.add(kept);
            }
            super.getChildren().clear();
            super.getChildren().addAll(rebuilt);
        }
    }

    /** Where a Photos node gets its rows from, and how it runs work. */
    interface PhotosRows {
        List<FileItem> listAlbums(String collectionId) throws Exception;

        FileItem allPhotosEntry();

        void offFxThread(Runnable work);

        /** Runs {@code reorganise}, which replaces {@code collection}'s children. */
        void changing(TreeItem<FileItem> collection, Runnable reorganise);
    }

    /** A folder on a mobile device whose subfolders are listed in the background
     *  on first expand. */
    private static final class LazyMobileTreeItem extends TreeItem<FileItem> {
        private boolean loaded;
        private final MainController ctrl;
        private final String deviceId;
        private final String path;

        LazyMobileTreeItem(String name, String deviceId, String path, MainController ctrl) {
            super(FileItem.ofMobile(name, path, true, deviceId));
            this.ctrl = ctrl;
            this.deviceId = deviceId;
            this.path = path;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            super.getChildren().add(new LoadingTreeItem());
        }

        private void ensureLoaded() {
            if (loaded) return;
            // The flag is set before the listing starts, so repeated expands list once; this row
            // is never listed again.
            loaded = true;
            String id = deviceId;
            String dir = path;
            ctrl.executor.submit(() -> {
                List<MobileDeviceFile> files;
                try {
                    files = MobileDevices.get().listFiles(id, dir);
                } catch (Exception e) {
                    log.error("mobile listFiles failed (" + id + " @ " + dir + "): " + e.getMessage());
                    // After a failure the children are cleared, so the loading row does not stay.
                    Platform.runLater(() -> super.getChildren().clear());
                    return;
                }
                Platform.runLater(() -> {
                    super.getChildren().clear();
                    boolean showHidden = AppPreferences.isShowHidden();
                    files.stream().filter(MobileDeviceFile::isDirectory)
                            .filter(f -> showHidden || !MainController.isHiddenSystemName(f.name()))
                            .sorted(Comparator.comparing(MobileDeviceFile::name, NaturalOrder.CASE_INSENSITIVE))
                            .forEach(f -> super.getChildren().add(
                                    new LazyMobileTreeItem(f.name(), id, f.path(), ctrl)));
                });
            });
        }
    }
}
