package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.controlsfx.control.GridView;

/**
 * Main window controller.
 *
 * <p>The thumbnail area can be split into two grid panes, each described by a
 * {@link PaneState} with its own folder and sort state. The active pane drives
 * the shared filter bar and the left folder tree.
 */
public final class MainController {

    // ── Navigation / state ────────────────────────────────────────────────

    /** Local directory shown in pane 1. */
    private File currentLocalDir;

    /** Left-hand folder tree; local folders are {@link LazyLocalTreeItem} nodes. */
    private TreeView<FileItem> folderTreeView;

    /** Grid views for pane 1 and pane 2. */
    private GridView<FileItem> thumbnailGrid;
    private GridView<FileItem> thumbnailGrid2;

    // ── Filter bar (one shared control set; reapplied on pane switch) ───────────

    /**
     * Guard so programmatic changes to the filter bar controls don't get
     * treated by their listeners as if the user changed them.
     */
    private boolean syncingFilterBar;

    /**
     * Sort-field picker. The display string IS the sort choice (label drives
     * comparator dispatch via {@link #sortFieldFor(String)}).
     */
    private ChoiceBox<String> filterSortChoice;

    /** Ascending / descending direction toggle next to {@link #filterSortChoice}. */
    private Button filterSortDirBtn;

    // ── Per-pane state ───────────────────────────────────────────────────────

    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    private SplitPane gridSplit;   // holds primaryGridBox (and optional secondaryGridBox)
    private ToggleButton splitBtn;
    private CheckMenuItem splitGridToggle;

    /** Column for pane 2; part of {@link #gridSplit} only while the split is on. */
    private VBox secondaryGridBox;
    /** Coloured strip under pane 1's top row marking it active. */
    private Region primaryActiveStrip;
    /** Coloured strip under pane 2's top row marking it active. */
    private Region secondaryActiveStrip;

    /** Which pane owns active file ops. 1 or 2; only meaningful when split is on. */
    private int activeGridPane = 1;

    private boolean splitGridEnabled = false;

    /** Set while the tree selection is changed programmatically. */
    private boolean syncingTreeSelection = false;
    /** Trace tree-sync steps to stdout. */
    private static final boolean TREE_DEBUG = Debug.on("treedebug");

    // ── Secondary (pane 2) folder watcher ─────────────────────────────────────

    /** Watches pane 2's folder for external changes. */
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    /** The local folder pane 2's watcher is currently pointed at (null = none). */
    private File pane2WatchedDir;

    // ── Sort ─────────────────────────────────────────────────────────────────

    /**
     * Sort fields offered by the filter-bar Sort choice. Labels are looked up
     * through {@link Messages} so they follow the current locale; the
     * {@link #sortFieldFor(String)} lookup resolves the same labels.
     */
    private enum SortField {
        /**
         * The constant names are persisted per folder and in the default-sort preference, so
         * renaming any of them breaks saved sorts.
         */
        NAME("sort.name"),
        MODIFIED("sort.date_modified"),
        CREATED("sort.date_created"),
        SIZE("sort.size"),
        RATING("sort.rating"),
        FLAG("sort.flag"),
        MANUAL("sort.manual");

        final String labelKey;

        SortField(String labelKey) {
            this.labelKey = labelKey;
        }

        String label() {
            return Messages.t(labelKey);
        }
    }

    // ── Tree selection → folder mapping helpers ──────────────────────────────

    /**
     * Walk the local tree to find the {@link LazyLocalTreeItem} whose value
     * file equals {@code target}. Returns null when the folder isn't in the
     * tree yet.
     */
    private static LazyLocalTreeItem findLazyLocalItem(TreeItem<FileItem> parent, File target) {
        // Match the requested dir itself.
        if (parent instanceof LazyLocalTreeItem lt) {
            // Nodes with no value or no local file never match.
            File f = lt.getValue() != null ? lt.getValue().getLocalFile() : null;
            if (f != null && f.equals(target)) {
                return lt;
            }
        }
        for (TreeItem<FileItem> child : parent.getChildren()) {
            LazyLocalTreeItem found = findLazyLocalItem(child, target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Expand the local tree down to {@code target} and select it. The target
     * itself is not expanded. Leaves the selection alone when a step on the
     * way isn't in the tree.
     */
    private void revealTreeNodeFor(File target) {
        if (TREE_DEBUG) {
            System.out.println("[treedebug] revealTreeNodeFor(" + target + ")");
        }
        if (folderTreeView == null || target == null) {
            return;
        }
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) {
            return;
        }
        // Find the top-level local node that contains the target.
        LazyLocalTreeItem base = null;
        for (TreeItem<FileItem> child : root.getChildren()) {
            if (!(child instanceof LazyLocalTreeItem lt)
                    || lt.getValue() == null || lt.getValue().getLocalFile() == null) {
                continue;
            }
            File rootDir = lt.getValue().getLocalFile();
            // Path.startsWith compares whole name elements, so a target under /p2 does not match a
            // root of /p. The first top-level node that matches wins.
            if (target.equals(rootDir) || target.toPath().startsWith(rootDir.toPath())) {
                base = lt;
                break;
            }
        }
        if (base == null) {
            return;
        }
        // Folders between the top-level node and the target, outermost first.
        List<File> steps = new ArrayList<>();
        File rootDir = base.getValue().getLocalFile();
        // Walking up from the target stops at the top-level folder. For example, root /p and
        // target /p/a/b give steps [/p/a/b, /p/a], which are then reversed. When the target is the
        // root, there are no steps and the root itself gets selected.
        for (File f = target; f != null && !f.equals(rootDir); f = f.getParentFile()) {
            steps.add(f);
        }
        Collections.reverse(steps);
        LazyLocalTreeItem node = base;
        // Each node on the path is expanded before its children are searched in the next step.
        if (!node.isExpanded()) {
            node.setExpanded(true);
        }
        for (File step : steps) {
            LazyLocalTreeItem next = null;
            for (TreeItem<FileItem> child : node.getChildren()) {
                if (child instanceof LazyLocalTreeItem lt && lt.getValue() != null
                        && lt.getValue().getLocalFile() != null
                        && lt.getValue().getLocalFile().equals(step)) {
                    next = lt;
                    break;
                }
            }
            if (next == null) {
                if (TREE_DEBUG) {
                    System.out.println("[treedebug] revealTreeNodeFor: step NOT FOUND (" + step
                            + ") \u2014 selection left where it was");
                }
                return;
            }
            // Every folder on the way is expanded, but the target itself keeps its expanded state.
            if (!next.isExpanded() && !step.equals(target)) {
                next.setExpanded(true);
            }
            node = next;
        }
        // The flag marks this selection as programmatic for the duration of the change. Clearing
        // first ensures the target ends up as the only selected item.
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
            if (TREE_DEBUG) {
                System.out.println("[treedebug] revealTreeNodeFor: selected " + treeDbgItem(node) + " row="
                        + folderTreeView.getRow(node));
            }
        } finally {
            syncingTreeSelection = false;
        }
    }

    /**
     * Expand the remote branch of {@code profileId} down to {@code remotePath}
     * and select that node. Leaves the selection alone when the branch or a
     * step on the way isn't in the tree.
     */
    private void revealRemoteTreeNode(FileItem.Source source, String profileId, String remotePath) {
        if (TREE_DEBUG) {
            System.out.println("[treedebug] revealRemoteTreeNode(" + source + ", " + profileId + ", "
                    + remotePath + ")");
        }
        if (folderTreeView == null || source == null || profileId == null) {
            return;
        }
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) {
            return;
        }
        // A null path means the profile root.
        String target = stripTrailingSlash(remotePath == null ? "/" : remotePath);
        TreeItem<FileItem> branch = null;
        for (TreeItem<FileItem> child : root.getChildren()) {
            if (matchesRemoteBranch(child, source, profileId)) {
                branch = child;
                break;
            }
        }
        if (branch == null) {
            if (TREE_DEBUG) {
                System.out.println("[treedebug] revealRemoteTreeNode: profile branch NOT FOUND \u2014 tree selection left where it was (stale 'you are here')");
            }
            return;
        }
        // Cumulative paths from the profile root to the target, e.g. /a, /a/b.
        List<String> steps = new ArrayList<>();
        // Empty segments from the leading slash or doubled slashes are skipped, so "/a//b" yields
        // the steps /a and /a/b. A root target gives no steps, and the branch itself gets
        // selected.
        if (!target.equals("/") && !target.isEmpty()) {
            StringBuilder prefix = new StringBuilder();
            for (String part : target.split("/")) {
                if (!part.isEmpty()) {
                    prefix.append('/').append(part);
                    steps.add(prefix.toString());
                }
            }
        }
        TreeItem<FileItem> node = branch;
        if (!node.isExpanded()) {
            node.setExpanded(true);
        }
        for (String step : steps) {
            TreeItem<FileItem> next = null;
            for (TreeItem<FileItem> child : node.getChildren()) {
                FileItem value = child.getValue();
                // Child paths get their trailing slash stripped the same way as the target, so
                // "/a/" matches the step "/a".
                if (value != null && step.equals(stripTrailingSlash(RemoteBackends.pathOf(value)))) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                if (TREE_DEBUG) {
                    System.out.println("[treedebug] revealRemoteTreeNode: step NOT FOUND (" + step
                            + ") \u2014 selection left where it was (stale 'you are here')");
                }
                return;
            }
            if (!next.isExpanded() && !step.equals(target)) {
                next.setExpanded(true);
            }
            node = next;
        }
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
            if (TREE_DEBUG) {
                System.out.println("[treedebug] revealRemoteTreeNode: selected " + treeDbgItem(node) + " row="
                        + folderTreeView.getRow(node));
            }
        } finally {
            syncingTreeSelection = false;
        }
    }

    /** True when {@code item} is the tree branch of profile {@code profileId} for {@code source}. */
    private static boolean matchesRemoteBranch(TreeItem<FileItem> item, FileItem.Source source, String profileId) {
        FileItem value = item.getValue();
        if (value == null || !profileId.equals(value.getProfileId())) {
            return false;
        }
        // Sources not listed here never match a branch.
        return switch (source) {
            case WEBDAV -> value.isWebDAV();
            case SFTP -> value.isSFTP();
            case DROPBOX -> value.isDropbox();
            case ONEDRIVE -> value.isOneDrive();
            default -> false;
        };
    }

    /**
     * Make pane {@code side} (1 or 2) the active one: restyle the strips,
     * rebind the filter bar and address bar, focus its grid and sync the tree.
     */
    private void setActiveGridPane(int side) {
        if (side != 1 && side != 2) {
            return;
        }
        // Activating pane 2 is refused while the split is off. Re-activating the current pane is a
        // no-op, so nothing below runs twice.
        if (side == 2 && !splitGridEnabled) {
            return; // can't activate a pane that's not open
        }
        if (activeGridPane == side) {
            return;
        }
        // This must be set before the calls below; updateActivePaneStyling and activePane() both
        // read it.
        activeGridPane = side;
        updateActivePaneStyling();
        bindFilterBarToActivePane();
        refreshAddressBar();
        // Focus the newly-active grid so arrow keys / Cmd-A work without an extra click.
        GridView<FileItem> grid = (side == 1) ? thumbnailGrid : thumbnailGrid2;
        if (grid != null) {
            // Focus is requested on a later pulse rather than immediately.
            Platform.runLater(grid::requestFocus);
        }
        syncTreeToActivePane();
    }

    /**
     * Sync the left file tree's selection + row-visibility to whatever folder
     * the now-active grid pane is browsing. Called from {@link #setActiveGridPane}
     * after the bind+address-bar+focus steps. Without this, the tree shows the
     * primary pane's folder while focus actually moved to the secondary pane,
     * so the two disagree about which folder is "active".
     * <p>
     * Remote pane → call {@link #revealRemoteTreeNode} so the remote branch
     * jumps to the pane's folder. Local pane → reveal the local folder.
     */
    private void syncTreeToActivePane() {
        if (activeGridPane == 2 && splitGridEnabled) {
            if (pane2.remoteType != null && pane2.remoteProfileId != null) {
                FileItem.Source src = RemoteBackends.sourceOf(pane2.remoteType);
                if (src != null) {
                    revealRemoteTreeNode(src, pane2.remoteProfileId,
                            pane2.remotePath == null ? "/" : pane2.remotePath);
                }
            } else if (pane2.getSourceDir() != null) {
                revealTreeNodeFor(pane2.getSourceDir());
            }
        } else {
            // A remote pane 1 with a null profile id reaches revealRemoteTreeNode, which then
            // returns without changing the tree.
            if (isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive()) {
                FileItem.Source src = RemoteBackends.sourceOf(pane1.remoteType);
                if (src != null) {
                    revealRemoteTreeNode(src, pane1.remoteProfileId,
                            pane1.remotePath == null ? "/" : pane1.remotePath);
                }
            } else if (currentLocalDir != null) {
                revealTreeNodeFor(currentLocalDir);
            }
        }
    }

    /**
     * Show the active-pane indicator strip so the user always knows which
     * pane owns the keyboard-shortcut scope. Both strips exist permanently
     * in the layout; only the active side is visible.
     */
    private void updateActivePaneStyling() {
        if (primaryActiveStrip == null || secondaryActiveStrip == null) {
            return;
        }
        // Each strip's managed state follows its visibility, so a hidden strip takes no layout
        // space.
        primaryActiveStrip.setVisible(activeGridPane == 1);
        primaryActiveStrip.setManaged(activeGridPane == 1);
        secondaryActiveStrip.setVisible(activeGridPane == 2);
        secondaryActiveStrip.setManaged(activeGridPane == 2);
    }

    // ── Split grid (dynamic, no FXML dependency) ─────────────────────────────

    /**
     * Show / hide the second grid pane and persist the choice. Enabling it
     * requires the split-grid feature.
     */
    private void toggleSplitGrid(boolean enable) {
        // Only enabling needs the feature; disabling always goes through.
        if (enable && !FeatureGate.splitGrid()) {
            return;
        }
        this.splitGridEnabled = enable;
        AppPreferences.setSplitGrid(enable);
        if (splitBtn != null) {
            splitBtn.setSelected(enable);
        }
        if (splitGridToggle != null) {
            splitGridToggle.setSelected(enable);
        }

        if (enable) {
            // The box is added only once. The divider position is restored and the listener
            // attached only on that first add, so repeated enables do not stack listeners.
            if (!gridSplit.getItems().contains(secondaryGridBox)) {
                gridSplit.getItems().add(secondaryGridBox);
                double divider = AppPreferences.getGridSplitPosition();
                gridSplit.setDividerPositions(divider);
                // The same position is applied again on a later pulse, after the newly added item
                // is in the split.
                Platform.runLater(() -> gridSplit.setDividerPositions(divider));
                Platform.runLater(() -> {
                    // The listener is attached only when exactly one divider exists.
                    if (gridSplit.getDividers().size() == 1) {
                        gridSplit.getDividers().get(0).positionProperty()
                                .addListener((obs, oldVal, newVal)
                                        -> onSplitPositionChanged(obs, oldVal, newVal));
                    }
                });
            }
            // Restore the secondary pane's last-visited folder (persisted),
            // falling back to home.
            if (pane2.getSourceDir() == null) {
                // A saved pane-2 folder is used only if it still is a directory; otherwise pane 2
                // falls back to the user's home folder. This only happens when pane 2 has no
                // folder yet.
                File target = null;
                String last = AppPreferences.getPane2LastDirectory();
                if (last != null && !last.isBlank()) {
                    File dir = new File(last);
                    if (dir.isDirectory()) {
                        target = dir;
                    }
                }
                if (target == null) {
                    target = new File(System.getProperty("user.home"));
                }
                loadIntoPane(target, pane2);
            }
        } else {
            // The divider position must be saved before the box is removed, because removing it
            // drops the divider.
            if (gridSplit.getDividers().size() == 1) {
                AppPreferences.setGridSplitPosition(gridSplit.getDividers().get(0).getPosition());
            }
            gridSplit.getItems().remove(secondaryGridBox);
            // The active pane is reset directly rather than through setActiveGridPane, so the
            // strips are refreshed below and the filter bar is rebound to pane 1 here.
            activeGridPane = 1;
            bindFilterBarToActivePane();
            folderWatcher2.stop();
            // Clearing this lets the next pane-2 load point the watcher at a folder afresh.
            pane2WatchedDir = null;
        }
        updateActivePaneStyling();
    }

    /**
     * Navigate the active pane to {@code dir}. Routes through {@link
     * #openLocalDirectory(File)} for the primary pane and a bare
     * {@link #loadIntoPane(File, PaneState)} for the secondary.
     */
    private void navigateToFolder(File dir) {
        if (dir == null) {
            return;
        }
        // Pane 2 is used only while the split is on, matching activePane().
        if (activeGridPane == 2 && splitGridEnabled) {
            loadIntoPane(dir, pane2);
        } else {
            openLocalDirectory(dir);
        }
    }

    /**
     * Comparator factory for a {@link SortField} + direction. Directories
     * always sort before files.
     */
    private static Comparator<FileItem> comparatorFor(SortField field, boolean asc) {
        Comparator<FileItem> base = switch (field) {
            case NAME ->
                Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE);
            case MODIFIED ->
                Comparator.comparingLong(it
                        -> it.isLocal() && it.getLocalFile() != null
                        ? it.getLocalFile().lastModified() : 0L);
            case CREATED ->
                Comparator.comparingLong(it -> {
                    if (!it.isLocal() || it.getLocalFile() == null) {
                        return 0L;
                    }
                    try {
                        return Files.readAttributes(it.getLocalFile().toPath(), BasicFileAttributes.class)
                                .creationTime().toMillis();
                    } catch (Exception e) {
                        return 0L;
                    }
                });
            case SIZE ->
                Comparator.comparingLong(FileItem::getSize);
            case RATING ->
                Comparator.comparingInt(it
                        -> RatingsStore.get().getStars(it));
            case FLAG ->
                Comparator.comparingInt(it -> {
                    RatingsStore.Rating r = RatingsStore.get().get(it);
                    // Picks rank 1, unflagged 2 and rejects 3, so an ascending sort shows picks
                    // first and rejects last.
                    return switch (r.flag()) {
                        case PICK ->
                            1;
                        case NONE ->
                            2;
                        case REJECT ->
                            3;
                    };
                });
            case MANUAL -> // No data comparator — manualComparator() (which needs the pane key) drives it.
                Comparator.comparingInt(it -> 0);
        };

        // Group directories above files regardless of sort direction, then
        // apply the regular comparator (reversed when descending).
        Comparator<FileItem> groupDirsFirst =
                (a, b) -> Boolean.compare(!a.isDirectory(), !b.isDirectory());
        // Negating isDirectory makes directories compare as false, which Boolean.compare puts
        // first. Only base is reversed, so directories stay on top even when sorting descending.
        return groupDirsFirst.thenComparing(asc ? base : base.reversed());
    }

    /**
     * Comparator for the {@link SortField#MANUAL} field. Reads the
     * persisted manual order for {@code folderKey} from {@link RatingsStore};
     * items not in the order sort to the end (their relative order is
     * by name, with directories still group-first). When a new file appears
     * in a folder the user has manually ordered, the new file lands at the
     * bottom rather than clobbering the user's existing arrangement.
     */
    private static Comparator<FileItem> manualComparator(String folderKey) {
        // A null or empty key gives an empty map, so every item falls back to MAX_VALUE and the
        // list ends up in plain name order.
        Map<?, Integer> order = folderKey != null && !folderKey.isEmpty()
                ? RatingsStore.get().getManualOrder(folderKey) : Collections.emptyMap();
        Comparator<FileItem> byPosition = Comparator.comparingInt(it -> {
            Integer pos = order.get(StableKey.of(it));
            // Items with no stored position get Integer.MAX_VALUE, so they land after every
            // positioned item, and byName then orders them among themselves.
            return pos == null ? Integer.MAX_VALUE : pos;
        });
        Comparator<FileItem> byName = Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE);
        Comparator<FileItem> groupDirsFirst =
                (a, b) -> Boolean.compare(!a.isDirectory(), !b.isDirectory());
        return groupDirsFirst.thenComparing(byPosition.thenComparing(byName));
    }

    /**
     * Install the appropriate comparator on this pane's sorted list, which
     * triggers a re-sort.
     */
    private void applySort(PaneState pane) {
        if (pane.getSortField() == SortField.MANUAL) {
            String key = folderKeyForPane(pane);
            // If no manual order is persisted yet for this folder, capture
            // the pane's CURRENT visible order as the seed so the user's
            // existing arrangement survives the switch into MANUAL — they
            // shouldn't see their list re-shuffle on the mode transition.
            if (key != null && !key.isEmpty()
                    && RatingsStore.get().getManualOrder(key).isEmpty()) {
                // The snapshot must run before setComparator below, because pane.sorted() still
                // shows the previous field's order at this point. That previous order is what gets
                // seeded.
                snapshotCurrentOrderAsManual(pane, key);
            }
            // The key is looked up again here; it is the same key the snapshot just wrote under.
            pane.sorted().setComparator(manualComparator(folderKeyForPane(pane)));
        } else {
            pane.sorted().setComparator(comparatorFor(pane.getSortField(), pane.getSortAsc()));
        }
    }

    /**
     * Capture {@code pane}'s currently-displayed file order as the seed
     * manual-order positions and persist them. Called when a folder
     * switches into {@link SortField#MANUAL} with no persisted manual
     * order yet. Positions are spaced 100 apart.
     */
    private void snapshotCurrentOrderAsManual(PaneState pane, String folderKey) {
        // Directories and the parent-nav tile are skipped; only files get positions.
        Map<String, Integer> order = new LinkedHashMap<>();
        // Positions start at 100 and step by 100. Three files get 100, 200 and 300, and items
        // missing from this map sort after all of them.
        int pos = 100;
        for (FileItem fi : pane.sorted()) {
            // Directories and the parent-navigation tile never receive manual positions.
            if (fi == null || fi.isDirectory() || fi.isParentNav()) {
                continue;
            }
            order.put(StableKey.of(fi), pos);
            pos += 100;
        }
        RatingsStore.get().replaceManualOrder(folderKey, order);
    }

    /**
     * Apply a manual reorder to {@code pane}: move {@code moved} (in their
     * given order) to the position immediately BEFORE {@code anchorOrNull}
     * in the visible list. When {@code anchorOrNull} is null or not in the
     * list, the items get appended to the bottom.
     * <p>
     * Renumbers the whole list with gaps of 100 and re-installs the pane's
     * sort comparator so the visible order matches the persisted positions.
     */
    private void reorderManually(PaneState pane, List<FileItem> moved, FileItem anchorOrNull) {
        if (pane.getSortField() != SortField.MANUAL) {
            return;
        }
        if (moved == null || moved.isEmpty()) {
            return;
        }
        // This check comes after the field and empty checks, so a recursive pane in MANUAL mode
        // silently ignores drags.
        if (pane.getRecursive()) {
            // Recursive scope mixes files from different source dirs, so a
            // single manual order would be ambiguous.
            return;
        }
        String key = folderKeyForPane(pane);
        if (key == null || key.isEmpty()) {
            return;
        }
        // Snapshot the current displayed file order, then mutate.
        List<FileItem> ordered = new ArrayList<>();
        for (FileItem fi : pane.sorted()) {
            if (fi == null || fi.isDirectory() || fi.isParentNav()) {
                continue;
            }
            ordered.add(fi);
        }
        // Remove the moved items so they re-insert in one contiguous run.
        ordered.removeIf(new HashSet<>(moved)::contains);
        int insertAt;
        if (anchorOrNull == null) {
            insertAt = ordered.size();
        } else {
            int idx = ordered.indexOf(anchorOrNull);
            // The index is taken after the moved items are removed. For example, with [A,B,C,D],
            // moving [D] before B leaves [A,B,C], so idx is 1 and the result is [A,D,B,C].
            insertAt = idx < 0 ? ordered.size() : idx;
        }
        // The moved items go in as one run, in the order the caller gave, not the order they had
        // on screen.
        ordered.addAll(insertAt, moved);

        // Renumber gaps-of-100.
        Map<String, Integer> next = new LinkedHashMap<>();
        // The whole list is renumbered from scratch, so [A,D,B,C] is stored as A=100, D=200,
        // B=300, C=400, replacing every earlier position.
        int pos = 100;
        for (FileItem fi : ordered) {
            next.put(StableKey.of(fi), pos);
            pos += 100;
        }
        RatingsStore.get().replaceManualOrder(key, next);
        // Re-apply so the in-memory comparator matches what we just wrote.
        applySort(pane);
    }

    /**
     * Folder key for a pane. Local panes use the local folder's absolute
     * path; remote panes use {@code <type>:<profileId>:<path>}. Returns null
     * when the pane has no folder.
     */
    private String folderKeyForPane(PaneState pane) {
        if (pane == null) {
            return null;
        }
        String profileId;
        ConnectionProfile.Type type;
        String path;
        // The remote fields are read from pane1 or pane2 as chosen by id, not from the pane
        // argument's own fields.
        if (pane.id == 1) {
            profileId = pane1.remoteProfileId;
            type = pane1.remoteType;
            path = pane1.remotePath == null ? "/" : pane1.remotePath;
        } else {
            profileId = pane2.remoteProfileId;
            type = pane2.remoteType;
            path = pane2.remotePath == null ? "/" : pane2.remotePath;
        }
        // A remote profile takes precedence over any local source directory the pane may also
        // hold.
        if (profileId != null && type != null) {
            String prefix = switch (type) {
                case WEBDAV ->
                    "webdav:";
                case SFTP ->
                    "sftp:";
                case DROPBOX ->
                    "dropbox:";
                case ONEDRIVE ->
                    "onedrive:";
                case PHOTOS ->
                    "photos:";
                case GOOGLE_PHOTOS ->
                    "googlephotos:";
            };
            // For example, type SFTP, profile "p7" and path "/a/b" give "sftp:p7:/a/b". A null
            // remote path becomes "/".
            return prefix + profileId + ":" + path;
        }
        File dir = pane.getSourceDir();
        // Local keys are absolute paths, so the same folder reached through two different path
        // spellings gets two separate entries.
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Look up the persisted sort (field + direction) for {@code pane}'s
     * current folder and apply it. Falls back to the user's
     * {@link com.sytera.cullstack.util.AppPreferences
     * default sort} when no per-folder sort is
     * persisted. Presents the result on the filter bar only when the pane
     * is the active one.
     */
    private void applyPersistedSort(PaneState pane) {
        String folderKey = folderKeyForPane(pane);
        RatingsStore.FolderSort persisted = folderKey == null
                ? null : RatingsStore.get().getFolderSort(folderKey);
        SortField field;
        boolean asc;
        if (persisted != null) {
            try {
                // Stored field names are enum constant names, written by
                // persistSortForCurrentFolder through name(). Renaming a constant makes old
                // entries fall back to NAME.
                field = SortField.valueOf(persisted.field());
            } catch (IllegalArgumentException e) {
                field = SortField.NAME;
            }
            asc = persisted.asc();
        } else {
            // No per-folder memory — fall back to user default.
            try {
                field = SortField.valueOf(AppPreferences.getDefaultSortField());
            } catch (IllegalArgumentException e) {
                field = SortField.NAME;
            }
            asc = AppPreferences.getDefaultSortAsc();
        }
        // Field and direction must be set on the pane before applySort, which reads them back.
        pane.setSortField(field);
        pane.setSortAsc(asc);
        applySort(pane);

        // Mirror onto the filter bar ONLY when this pane is active.
        if (pane.id == activeGridPane && filterSortChoice != null) {
            // The guard stops the choice and button listeners from treating this update as a user
            // change. The finally block clears it even if a setter throws.
            syncingFilterBar = true;
            try {
                // The choice box holds localized labels, not enum names; sortFieldFor maps them
                // back.
                filterSortChoice.setValue(field.label());
                if (filterSortDirBtn != null) {
                    filterSortDirBtn.setText(asc ? "▲" : "▼");
                }
            } finally {
                syncingFilterBar = false;
            }
        }
    }

    /**
     * Persist the active sort for {@code pane}'s current folder. No-op
     * when the pane has no folder key.
     */
    private void persistSortForCurrentFolder(PaneState pane) {
        String folderKey = folderKeyForPane(pane);
        if (folderKey == null) {
            return;
        }
        // This stores the constant name rather than the label, so saved sorts survive a locale
        // change.
        RatingsStore.get().setFolderSort(folderKey, pane.getSortField().name(), pane.getSortAsc());
    }

    /** Labels of all sort fields, in declaration order, for the Sort choice. */
    private static List<String> sortChoiceItems() {
        List<String> out = new ArrayList<>();
        for (SortField f : SortField.values()) {
            out.add(f.label());
        }
        return out;
    }

    /** Sort field whose label equals {@code label}, or null. */
    private static SortField sortFieldFor(String label) {
        for (SortField f : SortField.values()) {
            // Matching is by exact label text in the current locale. A null or unknown label
            // returns null.
            if (f.label().equals(label)) {
                return f;
            }
        }
        return null;
    }

    // ── Filter bar ↔ pane state binding ─────────────────────────────────────────

    /**
     * Resolve the currently active {@link PaneState}: pane 2 only while the
     * split is on and it is the active side, otherwise pane 1.
     */
    private PaneState activePane() {
        return (activeGridPane == 2 && splitGridEnabled) ? pane2 : pane1;
    }

    // ── Filter group ──────────────────────────────────────────────────────

    /** Row of related filter-bar controls, left-aligned with 5px spacing. */
    private static HBox filterGroup(Node... children) {
        HBox g = new HBox(5, children);
        g.setAlignment(Pos.CENTER_LEFT);
        return g;
    }

}
