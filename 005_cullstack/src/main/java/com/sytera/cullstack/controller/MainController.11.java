package com.sytera.cullstack.controller;
import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.CaptureDates;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.CreationTimes;
import com.sytera.cullstack.service.FileDates;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.StableKey;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;
import java.io.File;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.controlsfx.control.GridView;

public final class MainController implements CellHost {

    // ----- Filter bar -----
    CheckBox filterRecursiveBox;

    Slider filterSizeSlider;
    TextField filterTextSearch;
    // Separate search field used in AI search mode.
    TextField aiSearchField;

    // True while bindFilterBarToActivePane() is programmatically setting values
    // on the nodes below — lets their listeners tell a genuine user edit apart
    // from a node just being reflected to match a pane switch / reset.
    boolean syncingFilterBar;

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));
    final PaneState pane2 = new PaneState(2, loadPaneViewMode(2));

    // Holds the primary grid and, in split mode, the secondary grid box.
    private SplitPane gridSplit;
    // Split-grid toggles; both are kept in sync with the current mode.
    ToggleButton splitBtn;
    CheckMenuItem splitGridToggle;
    private VBox secondaryGridBox;
    // The little "active pane" bar inside each grid's title strip. We
    // keep refs so updateActivePaneStyling() can flip their visibility on
    // a pane switch without re-running the whole grid-rebuild pipeline.
    private Region primaryActiveStrip;
    private Region secondaryActiveStrip;

    // State

    // Which grid pane is "active" — the one receiving keyboard input and
    // showing the title stripe. Bottom-bar filters / actions apply to
    // the active pane.
    int activeGridPane = 1;
    // Whether split-grid mode is on. When false the secondary grid pane is
    // removed from the SplitPane entirely; when true it's added back in.
    boolean splitGridEnabled = false;

    final GridFilter filter = new GridFilter(this);
    final FolderTree tree = new FolderTree(this);


    // ============================================================
    // Dual-pane tabs
    // Each GridPane (1 & 2) holds an ordered list of tabs. Only the active tab
    // drives the grid; inactive tabs just remember where they've been.
    // ============================================================

    /** Independent watcher for pane 2. */
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    /** Folder pane 2 is currently watched for. */
    private File pane2WatchedDir;

    /** Parent-nav row first, then directories, ahead of files regardless of
     * sort field or direction. */
    private static final Comparator<FileItem> NAV_AND_DIRS_FIRST =
            Comparator.<FileItem, Boolean>comparing(f -> !f.isParentNav())   // parent-nav first
                      .thenComparing(f -> !f.isDirectory());                  // then directories

    /** Debounce timer for preview loading, so only the row the user settles
     * on loads its preview. Shared across both panes and stopped when the
     * active pane changes. */
    private Timeline previewDebounceTimer;

    private static final BooleanSupplier GATE_CLOUD = FeatureGate::cloudBackends;

    /** Constructed from a short spec ({@code L<TAB>path} or
     *  {@code R<TAB>source<TAB>profileId<TAB>path}), or {@code null} if the
     * spec is empty, malformed, names an unknown source, or points at a local
     * folder that no longer exists. */
    private TabState tabFromSpec(String spec) {
        if (spec == null || spec.isEmpty()) return null;
        // The limit of -1 keeps trailing empty fields, so a remote spec ending in a tab still has
        // four parts, with an empty path. Fields past the expected count are ignored.
        String[] parts = spec.split("\t", -1);
        TabState t = new TabState();
        if ("R".equals(parts[0]) && parts.length >= 4) {
            // Any failure to resolve the source name, including a null, rejects the whole spec
            // rather than yielding a tab with no source.
            try { t.remoteSource = FileItem.Source.valueOf(parts[1]); }
            catch (Exception e) { return null; }   // unknown source name
            t.remoteProfileId = parts[2];
            t.remotePath      = parts[3];
            return t;
        }
        if ("L".equals(parts[0]) && parts.length >= 2) {
            java.io.File d = new java.io.File(parts[1]);
            if (!d.isDirectory()) return null;           // missing / ejected
            t.sourceDir = d;
            return t;
        }
        return null;
    }

    /** Make tab {@code index} active: snapshot the current tab's view state,
     *  flip the index, restore the new tab's view state, navigate to its
     *  folder. No-op for an out-of-range index or re-selecting the active tab. */
    private void switchToTab(PaneState ps, int index) {
        if (index < 0 || index >= ps.tabs.size() || index == ps.activeTabIndex) return;
        // The outgoing tab must be captured before activeTabIndex changes, because activeTab()
        // reads that index.
        TabState outgoing = ps.activeTab();
        if (outgoing != null) outgoing.captureFrom(ps);
        ps.activeTabIndex = index;
        TabState incoming = ps.tabs.get(index);
        incoming.restoreViewState(ps);
        navigatePaneToTab(ps, incoming);
        refreshTabStrip(ps);
    }

    /** Open a fresh tab at the pane's current folder + view state, then make
     *  it active. */
    private void addTab(PaneState ps) {
        TabState current = ps.activeTab();
        // Both the old tab and the new one capture the same view state, so the new tab starts as a
        // copy. No navigation is needed because the folder does not change.
        if (current != null) current.captureFrom(ps);
        TabState t = new TabState();
        t.captureFrom(ps);
        ps.tabs.add(t);
        ps.activeTabIndex = ps.tabs.size() - 1;
        refreshTabStrip(ps);
    }

    /** Close a tab, fixing up the active index. Closing the last remaining
     *  tab on a pane is a no-op — except on pane 2 in split mode, where
     *  closing its last tab turns off the split instead. */
    private void closeTab(PaneState ps, int index) {
        if (index < 0 || index >= ps.tabs.size()) return;
        // The last tab is never removed, so a pane always has an active tab.
        if (ps.tabs.size() == 1) {
            if (ps.id == 2 && splitGridEnabled) toggleSplitGrid(false);
            return;
        }
        boolean wasActive = (index == ps.activeTabIndex);
        ps.tabs.remove(index);
        // Tabs after the removed one shift down by one. If the active tab itself was last it is
        // clamped to the new end. Example: tabs [A,B,C] with active 2, close 2, and active becomes
        // 1. Active 1, close 0, and active becomes 0.
        if (ps.activeTabIndex > index) ps.activeTabIndex--;
        else if (ps.activeTabIndex >= ps.tabs.size()) ps.activeTabIndex = ps.tabs.size() - 1;
        if (wasActive) {
            TabState now = ps.activeTab();
            if (now != null) { now.restoreViewState(ps); navigatePaneToTab(ps, now); }
        }
        refreshTabStrip(ps);
    }

    /** Open a folder in this pane as a NEW tab instead of navigating in
     *  place. No-op for files / parent-nav / non-writable remote sources. */
    void openItemInNewTab(FileItem item, PaneState ps) {
        if (item == null || item.isParentNav() || !item.isDirectory()) return;
        TabState nt = new TabState();
        if (item.isLocal() && item.getLocalFile() != null) {
            nt.sourceDir = item.getLocalFile();
        } else if (item.isPhotos()) {
            // Rebuild the full ancestor chain so the new tab's breadcrumb
            // stays intact, not just this one album.
            nt.remoteSource = FileItem.Source.PHOTOS;
            // Photos tabs always use this fixed profile id, whatever profile the item carries.
            nt.remoteProfileId = "photos:default";
            nt.remotePath = photosTrailWithAncestors(item);
        } else {
            FileItem.Source src = item.getSource();
            String path = RemoteBackends.pathOf(item);
            if (src == null || path == null || !RemoteBackends.isWritable(src)) return;
            nt.remoteSource = src;
            nt.remoteProfileId = item.getProfileId();
            nt.remotePath = path;
        }
        TabState current = ps.activeTab();
        if (current != null) current.captureFrom(ps);
        ps.tabs.add(nt);
        ps.activeTabIndex = ps.tabs.size() - 1;
        // Unlike addTab, the new tab never captures the pane's state, so it applies whatever view
        // state it already holds.
        nt.restoreViewState(ps);
        navigatePaneToTab(ps, nt);
        refreshTabStrip(ps);
    }

    /** Point this pane at a tab's folder WITHOUT touching the tab list.
     *  Local tabs go through {@code loadIntoPane}; remote tabs through
     *  {@code openRemoteFolder}. */
    private void navigatePaneToTab(PaneState ps, TabState t) {
        if (t == null) return;
        clearPreviewFor(ps);
        if (t.isRemote()) {
            // Remote tabs need the cloud entitlement; without it fall back
            // to the home folder.
            if (!FeatureGate.cloudBackends()) { requireGate(GATE_CLOUD); openHomeInto(ps); }
            else openRemoteFolder(t.remoteSource, t.remoteProfileId, t.remotePath, ps);
        } else if (t.sourceDir != null && t.sourceDir.isDirectory()) {
            // A local tab whose folder no longer exists loads nothing. The preview has already
            // been cleared.
            loadIntoPane(t.sourceDir, ps);
        }
    }

    /**
     * Set the active grid pane (1 or 2). Updates styling, re-binds the
     * bottom filter bar to that pane's state, and re-syncs the tree
     * selection. Calling with the current active pane is a no-op.
     */
    private void setActiveGridPane(int which) {
        if (which != 1 && which != 2) return;
        // The hidden pane can never become active. The no-op check comes after that, so the same
        // value twice does nothing.
        if (which == 2 && !splitGridEnabled) return;     // can't activate hidden pane
        if (this.activeGridPane == which) return;
        // Cancel any pending preview from the OLD pane — otherwise its pending
        // load could fire AFTER we switch and load the wrong row into the preview.
        if (previewDebounceTimer != null) {
            previewDebounceTimer.stop();
            previewDebounceTimer = null;
        }
        this.activeGridPane = which;
        updateActivePaneStyling();
        refreshTagsPanelSoon();
        bindFilterBarToActivePane();
        refreshAddressBar();
        GridView target = (which == 1) ? pane1.gridView : pane2.gridView;
        // Focus is requested on a later pulse instead of during this handler.
        if (target != null) Platform.runLater(target::requestFocus);
        // Tree highlight follows the active pane.
        tree.syncTreeToActivePane();
        updateHistoryButtons();   // arrows track the newly-active pane's history
    }

    /**
     * Toggle the visibility of the "active pane" indicator stripe on
     * each grid's title row. Pane 1's stripe shows when activeGridPane==1,
     * pane 2's stripe shows when activeGridPane==2.
     */
    private void updateActivePaneStyling() {
        // Both strips must exist, which only happens once both grid title rows are built.
        if (primaryActiveStrip == null || secondaryActiveStrip == null) return;
        // setManaged must be true or VBox ignores the row entirely and the
        // Region reports 0 size.
        primaryActiveStrip.setManaged(true);
        secondaryActiveStrip.setManaged(true);
        primaryActiveStrip.setVisible(activeGridPane == 1);
        secondaryActiveStrip.setVisible(activeGridPane == 2);
    }

    /**
     * Toggle split-grid mode. ON adds the secondary pane to the SplitPane;
     * OFF removes it entirely. The state persists to prefs so the user's
     * choice survives restarts.
     */
    void toggleSplitGrid(boolean enabled) {
        // Split-grid needs its feature entitlement.
        if (enabled && !FeatureGate.splitGrid()) return;
        this.splitGridEnabled = enabled;
        AppPreferences.setSplitGrid(enabled);
        // Keep both split-grid toggles in sync — one of these widgets fired
        // to get us here, but the other one must reflect ground truth too.
        if (splitBtn != null) splitBtn.setSelected(enabled);
        if (splitGridToggle != null) splitGridToggle.setSelected(enabled);
        if (enabled) {
            // Make sure the SplitPane contains the secondary box. If not,
            // re-add it AND re-apply the saved divider position.
            if (!gridSplit.getItems().contains(secondaryGridBox)) {
                gridSplit.getItems().add(secondaryGridBox);
                double saved = AppPreferences.getGridSplitPosition();
                gridSplit.setDividerPositions(saved);
                // Re-assert on the next layout pass in case the pane's actual
                // layout sizes haven't been finalised yet at this point.
                javafx.application.Platform.runLater(() -> gridSplit.setDividerPositions(saved));
                // Attach the divider listener on the next pulse.
                javafx.application.Platform.runLater(() -> {
                    if (gridSplit.getDividers().size() == 1) {
                        gridSplit.getDividers().get(0).positionProperty()
                                .addListener((obs, old, pos) -> onSplitDividerMoved(obs, old, pos));
                    }
                });
            }
            // No folder loaded in pane 2 yet → load one.
            // Priority:
            // 1. The folder pane 2 had last time.
            // 2. HOME.
            if (pane2.getSourceDir() == null) {
                // Pane 2's saved folder is used only if it still exists as a directory. Otherwise
                // the user's home folder is loaded.
                File fallback = null;
                String saved = AppPreferences.getPane2LastDirectory();
                if (saved != null && !saved.isBlank()) {
                    File d = new File(saved);
                    if (d.isDirectory()) fallback = d;
                }
                if (fallback == null) fallback = new File(System.getProperty("user.home"));
                loadIntoPane(fallback, pane2);
            }
        } else {
            // Save the divider position so the next toggle-on restores it.
            if (gridSplit.getDividers().size() == 1) {
                // The position is saved before pane 2 is removed, because after removal the
                // SplitPane has no divider to read.
                AppPreferences.setGridSplitPosition(gridSplit.getDividers().get(0).getPosition());
            }
            // Hide pane 2 by removing it from the SplitPane entirely.
            gridSplit.getItems().remove(secondaryGridBox);
            // Reset active pane to 1 so the visible grid is always focused.
            this.activeGridPane = 1;
            // Pane 2 isn't watched anymore — stop its watcher.
            folderWatcher2.stop();
            pane2WatchedDir = null;
        }
        updateActivePaneStyling();
    }

    /**
     * Load a folder into the active pane: pane 2 when split is on and pane 2
     * is active, otherwise pane 1.
     */
    private void navigateToFolder(File target) {
        if (target == null) return;
        clearPreviewFor(activePane());
        if (activeGridPane == 2 && splitGridEnabled) {
            loadIntoPane(target, pane2);
        } else {
            openLocalDirectory(target);
        }
    }

    /** Comparator for the given sort field + direction. NAME uses
     * {@link NaturalOrder} so &quot;_2&quot; sorts before &quot;_10&quot;. */
    private static Comparator<FileItem> comparatorFor(SortField f, boolean asc) {
        Comparator<FileItem> base;
        switch (f) {
            // NAME uses natural, case-insensitive order, so "_2" comes before "_10".
            case NAME:     base = Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE); break;
            case SIZE:     base = Comparator.comparingLong(FileItem::getSize); break;
            // DATE MODIFIED = file mtime.
            case MODIFIED:   base = Comparator.comparingLong(FileDates::modified); break;
            // DATE TAKEN = capture date, falling back to mtime for files
            // with no capture date.
            case DATE_TAKEN: base = Comparator.comparingLong(
                    f2 -> CaptureDates.millis(f2, FileDates.modified(f2))); break;
            // CREATED = file creation time.
            case CREATED:    base = Comparator.comparingLong(CreationTimes::millis); break;
            case RATING:   base = Comparator.comparingInt(f2 -> RatingsStore.get().getStars(f2)); break;
            case FLAG:     base = Comparator.comparingInt(f2 -> {
                RatingsStore.Rating r = RatingsStore.get().get(f2);
                // With ascending order this puts picks first and rejects last. The switch
                // expression has no default, so a new flag constant will not compile until it is
                // mapped here.
                return switch (r.flag()) {
                    case PICK   -> 1;
                    case NONE   -> 2;
                    case REJECT -> 3;
                };
            }); break;
            // MANUAL is handled by manualComparator() — applySortInner()
            // dispatches there, so this branch is a stable no-op.
            case MANUAL:   base = Comparator.comparingInt(f2 -> 0); break;
            default:       base = Comparator.comparingInt(f2 -> 0); break;
        }
        if (!asc) base = base.reversed();
        // Folders (and the parent-nav row) always come first.
        return NAV_AND_DIRS_FIRST.thenComparing(base);
    }

    /**
     * Builds the SortField.MANUAL comparator for a given folder: ordered by
     * the folder's stored per-file order (see RatingsStore.getManualOrder /
     * replaceManualOrder) rather than any attribute the file itself carries.
     *
     * <p>Captures the order map once at construction. Files with no stored
     * rank sort last, alphabetical among themselves.</p>
     */
    private static Comparator<FileItem> manualComparator(String folderKey) {
        // The map is read once here, so a later replaceManualOrder is only seen once a new
        // comparator is built. That is why reorderManually ends with applySort.
        java.util.Map<String, Integer> order = (folderKey == null || folderKey.isEmpty())
                ? java.util.Collections.emptyMap()
                : RatingsStore.get().getManualOrder(folderKey);
        // Unranked files get Integer.MAX_VALUE, so they sort after every stored rank and fall
        // through to the name tie-break.
        Comparator<FileItem> byRank = Comparator.comparingInt(f -> {
            Integer rank = order.get(StableKey.of(f));
            return rank == null ? Integer.MAX_VALUE : rank;
        });
        Comparator<FileItem> tieBreak = Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE);
        return NAV_AND_DIRS_FIRST.thenComparing(byRank.thenComparing(tieBreak));
    }

    void applySort(PaneState ps) {
        // Mute the table-update listener for the entire comparator swap;
        // the SortedList re-fires as soon as setComparator() runs. The
        // previous flag value is restored afterwards.
        boolean wasUpdating = isTableUpdating(ps);
        setTableUpdating(ps, true);
        try {
            applySortInner(ps);
        } finally {
            setTableUpdating(ps, wasUpdating);
        }
    }

    private void applySortInner(PaneState ps) {
        if (ps.getSortField() == SortField.MANUAL) {
            String key = folderKeyForPane(ps);
            // First time a folder is sorted manually while it has no stored
            // order at all — snapshot whatever order the grid is currently
            // showing as the seed, so enabling Manual Order never reshuffles
            // the grid underneath the user.
            if (key != null && !key.isEmpty()
                    && RatingsStore.get().getManualOrder(key).isEmpty()) {
                snapshotCurrentOrderAsManual(ps, key);
            }
            ps.sorted().setComparator(manualComparator(folderKeyForPane(ps)));
        } else {
            ps.sorted().setComparator(comparatorFor(ps.getSortField(), ps.getSortAsc()));
        }
    }

    /**
     * Captures the grid's CURRENT on-screen order and writes it out as the
     * folder's stored manual order. Real files only (folders and the
     * synthetic ".." row get no stored rank).
     */
    private void snapshotCurrentOrderAsManual(PaneState ps, String key) {
        java.util.Map<String, Integer> ranks = new LinkedHashMap<>();
        // Ranks go 100, 200, 300, and so on in grid order, for example three files get 100, 200
        // and 300. This matches the numbering reorderManually writes.
        int rank = 100;
        for (FileItem f : ps.sorted()) {
            if (f == null || f.isDirectory() || f.isParentNav()) continue;
            ranks.put(StableKey.of(f), rank);
            rank += 100;
        }
        RatingsStore.get().replaceManualOrder(key, ranks);
    }

    /**
     * Reassigns the manual order for a dragged set: the dragged items keep
     * their given order among themselves and are inserted as one block
     * immediately before {@code beforeItem}'s position in the grid (null or
     * unknown {@code beforeItem} = drop at the very end). The whole folder is
     * then renumbered in steps of 100.
     *
     * <p>Rejected cases leave the previous order exactly as it was.</p>
     */
    @Override
    public void reorderManually(PaneState ps, List<FileItem> draggedItems, FileItem beforeItem) {
        if (ps.getSortField() != SortField.MANUAL) return;
        if (draggedItems == null || draggedItems.isEmpty()) return;
        // Recursive listings mix several folders, while the order is stored under a single folder
        // key.
        if (ps.getRecursive()) return;   // manual order only applies to a single folder's listing
        String key = folderKeyForPane(ps);
        if (key == null || key.isEmpty()) return;

        // Real files in the order the grid is currently showing.
        java.util.List<FileItem> ordered = new java.util.ArrayList<>();
        for (FileItem f : ps.sorted()) {
            // Directories and ".." never get a rank. They stay ahead of files through
            // NAV_AND_DIRS_FIRST.
            if (f == null || f.isDirectory() || f.isParentNav()) continue;
            ordered.add(f);
        }
        // Drop every dragged item from its current position, then reinsert
        // them as one block at the index beforeItem occupies once the
        // dragged items are out of the list.
        java.util.Set<FileItem> draggedSet = new java.util.HashSet<>(draggedItems);
        ordered.removeIf(draggedSet::contains);
        // The index of beforeItem is taken after the dragged items are removed, so the block lands
        // right in front of it. Example: ordered [a,b,c,d], dragged [d,a] before c gives [b,c],
        // then c is at 1, then [b,d,a,c], ranked 100, 200, 300, 400.
        int insertAt = (beforeItem == null) ? ordered.size() : ordered.indexOf(beforeItem);
        // A beforeItem that is not among the remaining real files, including one that was itself
        // dragged, drops the block at the end.
        if (insertAt < 0) insertAt = ordered.size();
        ordered.addAll(insertAt, draggedItems);

        java.util.Map<String, Integer> ranks = new LinkedHashMap<>();
        int rank = 100;
        for (FileItem f : ordered) {
            ranks.put(StableKey.of(f), rank);
            rank += 100;
        }
        RatingsStore.get().replaceManualOrder(key, ranks);

        applySort(ps);
    }

    /**
     * The ratings-db key for this pane's CURRENT place — a
     * "type:profileId:path" key for remote panes, the absolute local path
     * otherwise.
     */
    private String folderKeyForPane(PaneState ps) {
        if (ps == null) return null;
        String profileId;
        ConnectionProfile.Type type;
        String path;
        // Remote fields come from pane1 or pane2 by id, which is the same object as ps when ps is
        // one of the two panes.
        if (ps.id == 1) {
            profileId = pane1.remoteProfileId; type = pane1.remoteType;
            path = pane1.remotePath == null ? "/" : pane1.remotePath;
        } else {
            profileId = pane2.remoteProfileId; type = pane2.remoteType;
            path = pane2.remotePath == null ? "/" : pane2.remotePath;
        }
        if (profileId != null && type != null) {
            // The switch covers every Type with no default, so adding a Type will not compile
            // until it gets a prefix. Example: profile "p1" with a null remote path gives
            // "sftp:p1:/".
            String key = switch (type) {
                case WEBDAV        -> "webdav:";
                case SFTP          -> "sftp:";
                case DROPBOX       -> "dropbox:";
                case ONEDRIVE      -> "onedrive:";
                case PHOTOS        -> "photos:";
                case GOOGLE_PHOTOS -> "googlephotos:";
            } + profileId + ":" + path;
            return key;
        }
        // Without a remote profile and type, the key is the local absolute path. A pane with no
        // source dir has no key, so nothing is persisted for it.
        java.io.File dir = ps.getSourceDir();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Apply the per-folder (or global default) sort state to a pane for
     * its current folder.
     */
    void applyPersistedSort(PaneState ps) {
        String key = folderKeyForPane(ps);
        RatingsStore.FolderSort saved = key == null ? null :
                RatingsStore.get().getFolderSort(key);
        SortField field;
        boolean asc;
        if (saved != null) {
            // A stored sort field name that no longer matches a SortField falls back to NAME. The
            // default from preferences is handled the same way.
            try { field = SortField.valueOf(saved.field()); }
            catch (IllegalArgumentException e) { field = SortField.NAME; }
            asc = saved.asc();
        } else {
            try { field = SortField.valueOf(AppPreferences.getDefaultSortField()); }
            catch (IllegalArgumentException e) { field = SortField.NAME; }
            asc = AppPreferences.getDefaultSortAsc();
        }
        ps.setSortField(field);
        ps.setSortAsc(asc);
        applySort(ps);
        // Only the active pane's sort is painted into the filter bar. The sync flag stops the sort
        // controls' listeners from treating this as a user edit.
        if (ps.id == this.activeGridPane && filter.filterSortMenu != null) {
            syncingFilterBar = true;
            try {
                filter.paintSort(field, asc);
            } finally {
                syncingFilterBar = false;
            }
        }
    }

    /**
     * Save the pane's current sort state under the current folder key.
     */
    void persistSortForCurrentFolder(PaneState ps) {
        String key = folderKeyForPane(ps);
        // A pane without a folder key has no sort persisted.
        if (key == null) return;
        RatingsStore.get().setFolderSort(key, ps.getSortField().name(), ps.getSortAsc());
    }

    // Filter bar

    PaneState activePane() {
        // Pane 2 counts only while split is on, so a leftover activeGridPane of 2 still resolves
        // to pane 1.
        return (activeGridPane == 2 && splitGridEnabled) ? pane2 : pane1;
    }

    static HBox filterGroup(javafx.scene.Node... nodes) {
        HBox g = new HBox(5, nodes);
        g.setAlignment(Pos.CENTER_LEFT);
        return g;
    }

    void resetFiltersAndSort() {
        // Resets the active pane's view: filters, sort and thumbnail size.
        // Stored manual order is left alone.
        PaneState ps = activePane();
        // Isolation is cleared first, so the filter reset is not applied to an isolated subset.
        if (ps.isIsolate()) clearIsolation(ps);  // a reset must not strand the view
        ps.resetFilters();
        updateStackBar();
        SortField f;
        try { f = SortField.valueOf(AppPreferences.getDefaultSortField()); }
        catch (IllegalArgumentException e) { f = SortField.NAME; }
        boolean asc = AppPreferences.getDefaultSortAsc();
        ps.setSortField(f);
        ps.setSortAsc(asc);
        // Reset writes through to the same per-folder key as explicit sort
        // changes, so a later restart brings back the reset defaults.
        persistSortForCurrentFolder(ps);
        bindFilterBarToActivePane();
        applySort(ps);
        filter.applyGridFilter(ps);
        resetThumbnailSize(ps);
        refreshAddressBar();
    }

    /**
     * Bring thumbnail zoom back to the default (150): the saved preference,
     * the pane's grid cells and the filter-bar slider.
     */
    void resetThumbnailSize(PaneState ps) {
        // 150 is written to the preference, the grid cells and the slider, so all three agree
        // after a reset.
        AppPreferences.setThumbnailSize(150);
        GridView g = (ps == null) ? null : ps.grid();
        if (g != null) {
            g.setCellWidth(150);
            g.setCellHeight(150);
        }
        if (filterSizeSlider != null) {
            // syncingFilterBar stops the slider's listener from treating
            // this as a user edit.
            syncingFilterBar = true;
            try { filterSizeSlider.setValue(150.0); }
            finally { syncingFilterBar = false; }
        }
    }

    void bindFilterBarToActivePane() {
        if (filter.filterRatingChoice == null) return;       // not built yet
        syncingFilterBar = true;
        try {
            PaneState ps = activePane();
            // 0 = "Any", -1 = Unrated.
            int stars = ps.getMinRating();
            // A rating of -1 shows "Unrated". Other values are clamped to 0–5, so anything below 0
            // other than -1 shows "Any".
            int displayStars = Math.max(0, Math.min(5, stars));
            filter.filterRatingChoice.setValue(
                    stars == -1 ? "Unrated" :
                    displayStars == 0 ? "Any" :
                    "★".repeat(displayStars));
            String fl = ps.getFlagFilter();
            filter.filterFlagChoice.setValue(fl == null ? "All" : fl);
            String color = ps.getColorFilter();
            filter.filterColorChoice.setValue(color == null ? "All" : color);
            String date = ps.getDateFilter();
            filter.filterDateChoice.setValue(date == null ? "All" : date);
            // Tags: pane stores an id, dropdown displays a name. Resolve id
            // back to name so the choice box stays consistent.
            int tagId = ps.getTagFilterId();
            String tagName = "Any";
            // A negative tag id, or an id no longer in the store, shows "Any".
            if (tagId >= 0) {
                for (RatingsStore.Tag t : RatingsStore.get().allTags()) {
                    if (t.id() == tagId) { tagName = t.name(); break; }
                }
            }
            filter.filterTagChoice.setValue(tagName);
            filterRecursiveBox.setSelected(ps.getRecursive());
            String textOrAi = ps.getTextFilter() == null ? "" : ps.getTextFilter();
            boolean isAi = ps.getSearchMode() == SearchMode.AI;
            // Reflect the pane's stored mode + text into the UI. Only the
            // active mode's field has content.
            filterTextSearch.setText(isAi ? "" : textOrAi);
            if (aiSearchField != null) aiSearchField.setText(isAi ? textOrAi : "");
            filter.filterViewChoice.setValue(ps.getViewMode());
            // Stack scope — re-paint on pane switch so it shows the active
            // pane's state.
            if (filter.filterStackChoice != null) {
                String sf = ps.getStackFilter();
                if (sf == null) sf = "all";
                filter.filterStackChoice.setValue(switch (sf) {
                    case "stacks_only" -> Messages.t("filter.stack_only");
                    case "stacks_flat" -> Messages.t("filter.stack_flat");
                    default            -> Messages.t("filter.stack_all");
                });
            }
            // Same for the AI scope.
            if (filter.filterAiChoice != null) {
                String af = ps.getAiFilter();
                if (af == null) af = "all";
                filter.filterAiChoice.setValue(switch (af) {
                    case "ai_only"     -> Messages.t("filter.ai_only");
                    case "non_ai_only" -> Messages.t("filter.ai_non_only");
                    default            -> Messages.t("filter.ai_all");
                });
            }
            filter.paintSort(ps.getSortField(), ps.getSortAsc());
            // Scan options are part of the same active-pane filter state.
            filter.syncScanChoices(ps);
            // Slider reflects the active pane's cell width.
            GridView g = ps.grid();
            if (g != null) filterSizeSlider.setValue(g.getCellWidth());
        } finally {
            syncingFilterBar = false;
        }
        // These run after syncingFilterBar is cleared, outside the guarded block.
        updateIsolateButton();     // "Isolate" label must follow the active pane
        updateStackBar();
    }

    /* Page up/down: move the selection by a full page of rows (direction -1
     * or 1), extending it when {@code extend} is set, and scroll the viewport
     * by the same number of rows. */
    private void pageGrid(PaneState ps, int direction, boolean extend) {
        int vis = rowsPerPage(ps);
        VirtualFlow<?> vf = gridFlow(ps);
        IndexedCell first = (vf == null) ? null : vf.getFirstVisibleCell();
        int topBefore = first == null ? -1 : first.getIndex();
        // The move is counted in items, a page of rows times the columns. Example: 4 visible rows,
        // 5 columns and direction 1 moves 20 items.
        int move = direction * vis * columnsPerRow(ps);
        if (extend) navigateGridExtend(move, ps);
        else navigateGrid(move, ps);
        // The viewport is scrolled only if a first visible cell was found before the selection
        // moved.
        if (vf != null && topBefore >= 0 && vf.getCellCount() > 0) {
            // The scroll moves by rows, not items, clamped to the flow's cell range. Example: top
            // 10, 4 visible rows and direction -1 gives 6.
            int top = Math.max(0, Math.min(vf.getCellCount() - 1, topBefore + direction * vis));
            vf.scrollToTop(top);
        }
    }

}
