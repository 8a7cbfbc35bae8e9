/*
 * Handles keyboard input for the file grid panes, loads local folders into the second pane, keeps
 * per-pane tab strips, and refreshes or selects nodes in the folder tree. handleGridKey turns keys
 * into navigation, rating, flag, label, comment, delete and open actions on the pane's selection.
 * loadIntoPane fills pane 2 from disk, watches that folder, and hands pane 1 to
 * openLocalDirectory. Tabs live in each PaneState: refreshTabStrip writes the current location
 * into the active tab, rebuilds the chips and saves every tab through persistTabs. tabFromSpec
 * reads those saved specs back when initTabs runs.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FolderWatcher;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.NaturalOrder;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class MainController {

    private File currentLocalDir;
    /**
     * While true, refreshTabStrip does not copy the pane's location into the active tab, so
     * restored tabs are not overwritten during startup.
     */
    private boolean restoringSession = true;
    private TreeView<FileItem> folderTreeView;
    /**
     * Each pane's id (1 or 2) picks its path through loadIntoPane, the ENTER and LEFT handling,
     * and the saved tab preferences.
     */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);
    private VBox primaryGridBox;
    private VBox secondaryGridBox;
    /**
     * loadIntoPane reveals the folder in the tree only when this is 2 and the split grid is on.
     */
    private int activeGridPane = 1;
    private boolean splitGridEnabled = false;
    /**
     * Watches only the local folder shown in pane 2. Pane 1 is loaded through openLocalDirectory
     * instead.
     */
    private final FolderWatcher folderWatcher2 = new FolderWatcher();
    /**
     * The last folder given to folderWatcher2, so reloading the same folder does not register the
     * watch again.
     */
    private File pane2WatchedDir;

    /**
     * Only GRID makes UP and DOWN move by a whole row (columnsPerRow). Every other mode moves one
     * item.
     */
    enum PaneViewMode {
        GRID, NAMES, LIST, TEXT, DETAIL,
        CUSTOM

    }

    /**
     * Each branch that consumes the key does so itself. Keys left unconsumed, such as DOWN or UP
     * from a TableView and the rating keys, go on to other handlers.
     */
    private void handleGridKey(KeyEvent e, PaneState s) {

        // Ctrl or Cmd plus A replaces the selection with every filtered item that isUnselectable
        // rejects not. It returns at once, so it never reaches the switch below.
        if (e.isShortcutDown() && e.getCode() == KeyCode.A) {
            s.selected().clear();
            for (FileItem item : s.filtered()) {
                if (isUnselectable(item)) {
                    continue;
                }
                s.selected().add(item);
            }
            e.consume();
            return;
        }

        // F2 renames the last selected item, or else the first item the selection set yields.
        // Parent and header rows are never renamed, but the key is always consumed.
        if (e.getCode() == KeyCode.F2) {
            FileItem target = s.getLastSelection();
            if (target == null && !s.selected().isEmpty()) {
                target = s.selected().iterator().next();
            }
            if (target != null && !target.isParentNav() && !target.isHeader()) {
                handleRename(target);
            }
            e.consume();
            return;
        }

        // With nothing selected, any arrow key or HOME selects index 0 and END selects the last
        // sorted index. Every other key, including ratings and delete, is ignored.
        if (s.selected().isEmpty()) {

            switch (e.getCode()) {
                case LEFT, RIGHT, UP, DOWN, HOME -> {
                    navigateGridAbsolute(0, s);
                    e.consume();
                }
                case END -> {
                    navigateGridAbsolute(s.sorted().size() - 1, s);
                    e.consume();
                }
                default -> {
                }
            }
            return;
        }

        // Worked out once here and shared by every batch action below (rate, flag, label, delete,
        // comment).
        List<FileItem> sel = effectiveSelection(s);
        switch (e.getCode()) {
            case RIGHT -> {
                navigateGrid(1, s);
                e.consume();
            }
            case LEFT -> {
                // LEFT on the parent row goes up a level. Pane 2 loads its source folder's parent,
                // while pane 1 uses navigateBack.
                FileItem cur = s.getLastSelection();

                if (cur != null && cur.isParentNav()) {
                    if (s.id == 2 && s.getSourceDir() != null && s.getSourceDir().getParentFile() != null) {
                        loadIntoPane(s.getSourceDir().getParentFile(), s);
                    } else {
                        navigateBack();
                    }
                } else {
                    navigateGrid(-1, s);
                }
                e.consume();
            }
            case DOWN -> {
                // Returns without consuming, so a TableView keeps its own row movement.
                if (e.getSource() instanceof TableView) {
                    return;
                }
                // For example, with 6 columns in GRID mode, DOWN moves 6 items and Shift plus DOWN
                // extends the selection by 6. In list modes it moves 1.
                int cols = (s.getViewMode() == PaneViewMode.GRID) ? columnsPerRow(s) : 1;
                if (e.isShiftDown()) {
                    navigateGridExtend(cols, s);
                } else {
                    navigateGrid(cols, s);
                }
                e.consume();
            }
            case UP -> {
                if (e.getSource() instanceof TableView) {
                    return;
                }
                int cols = (s.getViewMode() == PaneViewMode.GRID) ? columnsPerRow(s) : 1;
                if (e.isShiftDown()) {
                    navigateGridExtend(-cols, s);
                } else {
                    navigateGrid(-cols, s);
                }
                e.consume();
            }
            case HOME -> {

                if (e.isShiftDown()) {
                    navigateGridExtendAbsolute(0, s);
                } else {
                    navigateGridAbsolute(0, s);
                }
                e.consume();
            }
            case END -> {
                int last = s.sorted().size() - 1;
                if (e.isShiftDown()) {
                    navigateGridExtendAbsolute(last, s);
                } else {
                    navigateGridAbsolute(last, s);
                }
                e.consume();
            }

            // Rating keys need the ratings feature. When the gate fails the method returns, and
            // the key is not consumed either way.
            case DIGIT1, NUMPAD1 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 1);
            }
            case DIGIT2, NUMPAD2 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 2);
            }
            case DIGIT3, NUMPAD3 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 3);
            }
            case DIGIT4, NUMPAD4 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 4);
            }
            case DIGIT5, NUMPAD5 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 5);
            }
            // Zero goes to rateBatch like the other digits, as rating 0.
            case DIGIT0, NUMPAD0 -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                rateBatch(sel, 0);
            }

            // P and X toggle the pick and reject flags, and U clears the flag, all under the same
            // gate as ratings.
            case P -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                toggleFlagBatch(sel, RatingsStore.Flag.PICK);
            }
            case X -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                toggleFlagBatch(sel, RatingsStore.Flag.REJECT);
            }
            case U -> {
                if (!requireGate(FeatureGate::ratingsAndFlags)) {
                    return;
                }
                clearFlagBatch(sel);
            }

            // Colour labels have no feature gate. Alt picks the other colour on 6 to 8, 9 is
            // always blue and the back quote removes the label.
            case DIGIT6, NUMPAD6 -> setColorLabelBatch(sel,
                    e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED);
            case DIGIT7, NUMPAD7 -> setColorLabelBatch(sel,
                    e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW);
            case DIGIT8, NUMPAD8 -> setColorLabelBatch(sel,
                    e.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN);
            case DIGIT9, NUMPAD9 -> setColorLabelBatch(sel, RatingsStore.ColorLabel.BLUE);
            case BACK_QUOTE -> setColorLabelBatch(sel, RatingsStore.ColorLabel.NONE);

            // With Ctrl, Cmd or Alt held, break leaves the switch without consuming, so shortcuts
            // such as copy still reach other handlers.
            case C -> {

                if (e.isShortcutDown() || e.isAltDown()) {
                    break;
                }
                if (!FeatureGate.comments()) {
                    return;
                }
                // The comment goes on the last selected item, or else on the last entry of the
                // effective selection. Folders and the parent row are skipped.
                FileItem cur = s.getLastSelection();
                if (cur == null && !sel.isEmpty()) {
                    cur = sel.get(sel.size() - 1);
                }
                if (cur != null && !cur.isDirectory() && !cur.isParentNav()) {
                    openEditCommentDialog(cur);
                    e.consume();
                }
            }

            // Delete and Backspace both send the whole effective selection to batchDelete.
            case DELETE, BACK_SPACE -> batchDelete(sel, s);

            // ENTER opens files in the video or image viewer. For folders it goes to the matching
            // remote opener or to a local load.
            case ENTER -> {
                FileItem cur = s.getLastSelection();

                // The parent row goes up a level. Pane 2 always loads its source folder's parent.
                // Pane 1 uses navigateBack while a remote source is active, and otherwise opens
                // the parent of currentLocalDir.
                if (cur != null && cur.isParentNav()) {
                    if (s.id == 2) {
                        File dir = s.getSourceDir();
                        if (dir != null && dir.getParentFile() != null) {
                            loadIntoPane(dir.getParentFile(), s);
                        }
                    } else if (isWebDAVActive() || isSFTPActive() || isDropboxActive() || isOneDriveActive()
                            || isGooglePhotosActive() || isPhotosActive() || isMobileActive()) {
                        navigateBack();
                    } else if (currentLocalDir != null && currentLocalDir.getParentFile() != null) {
                        openLocalDirectory(currentLocalDir.getParentFile());
                    }
                    return;
                }
                if (cur != null && !cur.isDirectory()) {
                    if (cur.isVideo()) {
                        openVideoViewer(cur);
                    } else {
                        openImageViewer(cur);
                    }
                } else if (cur != null && cur.isDirectory()) {
                    if (cur.isWebDAV()) {
                        openWebDAVFolder(cur.getProfileId(), cur.getWebdavPath(), s);
                    } else if (cur.isSFTP()) {
                        openSFTPFolder(cur.getProfileId(), cur.getSftpPath(), s);
                    } else if (cur.isDropbox()) {
                        openDropboxFolder(cur.getProfileId(), cur.getDropboxPath(), s);
                    } else if (cur.isOneDrive()) {
                        openOneDriveFolder(cur.getProfileId(), cur.getOneDrivePath(), s);
                    } else if (cur.isMobile()) {
                        openMobileFolder(cur.getProfileId(), cur.getMobilePath(), s);
                    } else if (cur.getLocalFile() != null) {
                        // Local folders stay in the pane they were opened from. Pane 2 loads them
                        // itself and pane 1 goes through openLocalDirectory.
                        if (s.id == 2) {
                            loadIntoPane(cur.getLocalFile(), s);
                        } else {
                            openLocalDirectory(cur.getLocalFile());
                        }
                    }
                }
            }

            default -> {
            }
        }
    }

    /**
     * Null or non-folder input is ignored. Pane 1 only forwards to openLocalDirectory. For pane 2
     * the listing is built on the calling thread and then applied on the FX thread.
     */
    private void loadIntoPane(File dir, PaneState s) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }

        if (s.id == 1) {
            openLocalDirectory(dir);
            return;
        }

        // Clearing the remote fields marks pane 2 as local again, which the watch callback and
        // refreshTabStrip both check.
        s.setSourceDir(dir);
        pane2.remoteProfileId = null;
        pane2.remoteType = null;
        pane2.remotePath = null;
        AppPreferences.setPane2LastDirectory(dir.getAbsolutePath());

        if (!dir.equals(pane2WatchedDir)) {
            final File watched = dir;
            pane2WatchedDir = dir;
            // The watch callback runs on the FX thread. It does nothing if pane 2 has since
            // switched to a remote source or to another folder. It also skips the reload while
            // more than one item is selected, so a disk change does not wipe a multi-selection.
            folderWatcher2.watch(dir, () -> Platform.runLater(() -> {

                if (pane2.remoteType != null) {
                    return;
                }

                if (!watched.equals(pane2.getSourceDir())) {
                    return;
                }

                // The has-media check is redone even when the reload below is skipped.
                reverifyHasMediaAfterChange(watched);

                if (pane2.selected().size() > 1) {
                    return;
                }
                loadIntoPane(watched, pane2);
            }));
        }

        // The raw != null check below covers a null listing, which listFiles gives when the folder
        // can't be read.
        File[] raw = filterVisible(dir.listFiles());
        List<FileItem> built = new ArrayList<>();
        // There is no parent row at a filesystem root or an external volume root.
        if (dir.getParentFile() != null && !isExternalVolumeRoot(dir)) {
            built.add(FileItem.parentNav());
        }
        if (raw != null) {
            // Only folders, images and videos are kept. Folders come first because the key
            // !isDirectory is false for them and false sorts before true. Names are then ordered
            // by NaturalOrder.CASE_INSENSITIVE.
            Arrays.stream(raw)
                    .filter(f -> f.isDirectory()
                    || ImageService.isImageFile(f)
                    || ImageService.isVideoFile(f))
                    .sorted(Comparator
                            .comparing((File f) -> !f.isDirectory())
                            .thenComparing(File::getName,
                                    NaturalOrder.CASE_INSENSITIVE))
                    .map(FileItem::ofLocal)
                    .forEach(built::add);
        }

        // The new items replace the old ones and the selection is cleared before the filter is
        // applied. Refreshing pane 2's tab strip then records the new folder in the active tab and
        // saves it.
        Platform.runLater(() -> {
            s.setCurrentItems(new ArrayList<>(built));
            s.items().setAll(built);
            s.selected().clear();
            applyGridFilter(s);
            if (activeGridPane == 2 && splitGridEnabled) {
                revealTreeNodeFor(dir);
            }
            refreshTabStrip(pane2);
        });
    }

    private void applyUiFontSize() {
        ThemeUtil.refreshFontAllOpenWindows();
    }

    /**
     * Pane 1's strip goes into the primary grid box and pane 2's into the secondary one.
     */
    private void initTabs() {
        initPaneTabs(pane1, primaryGridBox);
        initPaneTabs(pane2, secondaryGridBox);
    }

    private void initPaneTabs(PaneState s, VBox host) {
        // Saved specs that tabFromSpec rejects, such as local folders that no longer exist, are
        // dropped.
        List<String> specs = AppPreferences.getPaneTabPaths(s.id);
        for (String spec : specs) {
            TabState t = tabFromSpec(spec);
            if (t != null) {
                s.tabs.add(t);
            }
        }
        if (!s.tabs.isEmpty()) {
            // The saved active index is clamped to the tabs that survived. For example, a saved 5
            // with 3 tabs left becomes 2, and a negative value becomes 0.
            s.activeTabIndex = Math.max(0, Math.min(
                    AppPreferences.getPaneTabActiveIndex(s.id), s.tabs.size() - 1));
        } else {
            // With no saved tabs, one tab is made from the pane's current state, so a pane never
            // has zero tabs.
            TabState first = new TabState();
            first.captureFrom(s);
            s.tabs.add(first);
            s.activeTabIndex = 0;
        }

        s.tabStrip = new HBox(3);
        s.tabStrip.setAlignment(Pos.CENTER_LEFT);
        s.tabStrip.setStyle("-fx-padding: 3 6 0 6;");
        s.tabStrip.getStyleClass().add("pane-tab-strip");
        // The strip is put first in the host, and only once.
        if (host != null && !host.getChildren().contains(s.tabStrip)) {
            host.getChildren().add(0, s.tabStrip);
        }
        refreshTabStrip(s);
    }

    private void refreshTabStrip(PaneState s) {
        if (s == null || s.tabStrip == null) {
            return;
        }

        // The location is copied into the active tab only outside session restore, and only when
        // the pane shows a local folder or a remote source.
        TabState at = s.activeTab();
        boolean hasLocation = s.getSourceDir() != null || (s.id == 1 && pane1.remoteType != null)
                || (s.id == 2 && pane2.remoteType != null);
        if (!restoringSession && at != null && hasLocation) {
            at.captureLocationFrom(s);
        }
        s.tabStrip.getChildren().clear();

        for (int i = 0; i < s.tabs.size(); i++) {
            // Each chip captures its own index, so close and click act on the tab it had when the
            // strip was built. Every tab change calls this method again to rebuild the chips.
            final int idx = i;
            TabState t = s.tabs.get(i);
            boolean active = (i == s.activeTabIndex);
            Label label = new Label(t.label());
            label.setMaxWidth(240);
            label.setStyle("-fx-font-size: 1em;" + (active ? " -fx-text-fill: white;" : ""));
            Button close = new Button("✕");
            close.setStyle("-fx-font-size: 0.85em; -fx-padding: 1 4 1 4; "
                    + "-fx-background-color: transparent;" + (active ? " -fx-text-fill: white;" : ""));
            close.setOnAction(ev -> closeTab(s, idx));
            HBox chip = new HBox(6, label, close);
            chip.setAlignment(Pos.CENTER_LEFT);
            String base = "-fx-padding: 5 10 5 14; -fx-background-radius: 16; ";
            chip.setStyle(active
                    ? base + "-fx-background-color: #0a84ff; "
                    : base + "-fx-background-color: -fx-control-inner-background; "
                    + "-fx-opacity: 0.8;");
            chip.setOnMouseClicked(ev -> switchToTab(s, idx));
            s.tabStrip.getChildren().add(chip);
        }
        Button add = new Button("+");
        add.setStyle("-fx-font-size: 1.15em; -fx-padding: 2 12 2 12; "
                + "-fx-background-color: transparent;");
        add.setOnAction(ev -> addTab(s));
        s.tabStrip.getChildren().add(add);

        // Every rebuild also saves the tabs, so the saved state follows each switch, add, close
        // and load.
        persistTabs(s);
    }

    /**
     * Tabs whose serialize returns null are left out, and the active index is shifted to match.
     * For example, tabs [A, null, C] with C active are saved as [A, C] with index 1. If the active
     * tab itself is left out, 0 is saved.
     */
    private void persistTabs(PaneState s) {

        List<String> specs = new ArrayList<>();
        int active = 0;
        for (int i = 0; i < s.tabs.size(); i++) {
            String sp = s.tabs.get(i).serialize();
            if (sp == null) {
                continue;
            }
            if (i == s.activeTabIndex) {
                active = specs.size();
            }
            specs.add(sp);
        }
        AppPreferences.setPaneTabs(s.id, specs, active);
    }

    /**
     * Specs are tab-separated. "R" plus source name, profile id and path gives a remote tab. "L"
     * plus a folder path gives a local tab, but only if the folder still exists. Anything else,
     * including an unknown source name, gives null.
     */
    private TabState tabFromSpec(String spec) {
        if (spec == null || spec.isEmpty()) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so a remote spec with an empty path still has
        // 4 parts.
        String[] p = spec.split("\t", -1);
        TabState t = new TabState();
        if ("R".equals(p[0]) && p.length >= 4) {
            try {
                t.remoteSource = FileItem.Source.valueOf(p[1]);
            } catch (Exception e) {
                return null;
            }
            t.remoteProfileId = p[2];
            t.remotePath = p[3];
            return t;
        }
        if ("L".equals(p[0]) && p.length >= 2) {
            File dir = new File(p[1]);
            if (!dir.isDirectory()) {
                return null;
            }
            t.sourceDir = dir;
            return t;
        }
        return null;
    }

    /**
     * Out-of-range indexes and the current tab are ignored. The outgoing tab saves the pane's
     * state before the target's view state is applied and its location loaded.
     */
    private void switchToTab(PaneState s, int index) {
        if (index < 0 || index >= s.tabs.size() || index == s.activeTabIndex) {
            return;
        }
        TabState cur = s.activeTab();
        if (cur != null) {
            cur.captureFrom(s);
        }
        s.activeTabIndex = index;
        TabState target = s.tabs.get(index);
        target.restoreViewState(s);
        navigatePaneToTab(s, target);
        refreshTabStrip(s);
    }

    /**
     * The new tab copies the current pane state, so no navigation is needed. The pane already
     * shows its location.
     */
    private void addTab(PaneState s) {
        TabState cur = s.activeTab();
        if (cur != null) {
            cur.captureFrom(s);
        }
        TabState fresh = new TabState();
        fresh.captureFrom(s);
        s.tabs.add(fresh);
        s.activeTabIndex = s.tabs.size() - 1;

        refreshTabStrip(s);
    }

    /**
     * The last remaining tab is never removed. Closing it in pane 2 while the split grid is on
     * turns the split off instead.
     */
    private void closeTab(PaneState s, int index) {
        if (index < 0 || index >= s.tabs.size()) {
            return;
        }
        if (s.tabs.size() == 1) {
            if (s.id == 2 && splitGridEnabled) {
                toggleSplitGrid(false);
            }
            return;
        }
        boolean wasActive = (index == s.activeTabIndex);
        s.tabs.remove(index);
        // For example, with 4 tabs and tab 3 active, closing tab 1 moves the active index to 2.
        // Closing tab 3 itself leaves index 3 past the end, so it is clamped to 2.
        if (s.activeTabIndex > index) {
            s.activeTabIndex--;
        } else if (s.activeTabIndex >= s.tabs.size()) {
            s.activeTabIndex = s.tabs.size() - 1;
        }
        // When the closed tab was active, whichever tab now sits at the index takes over the pane
        // and is loaded.
        if (wasActive) {
            TabState now = s.activeTab();
            if (now != null) {
                now.restoreViewState(s);
                navigatePaneToTab(s, now);
            }
        }
        refreshTabStrip(s);
    }

    /**
     * Only folders open in a new tab. A remote folder also needs a known source, a path from
     * RemoteBackends.pathOf and a source that RemoteBackends reports as writable. Otherwise
     * nothing happens.
     */
    private void openItemInNewTab(FileItem item, PaneState s) {
        if (item == null || item.isParentNav() || !item.isDirectory()) {
            return;
        }
        TabState t = new TabState();
        if (item.isLocal() && item.getLocalFile() != null) {
            t.sourceDir = item.getLocalFile();
        } else {
            FileItem.Source src = item.getSource();
            String path = RemoteBackends.pathOf(item);
            if (src == null || path == null || !RemoteBackends.isWritable(src)) {
                return;
            }
            t.remoteSource = src;
            t.remoteProfileId = item.getProfileId();
            t.remotePath = path;
        }

        TabState cur = s.activeTab();
        if (cur != null) {
            cur.captureFrom(s);
        }
        s.tabs.add(t);
        s.activeTabIndex = s.tabs.size() - 1;
        t.restoreViewState(s);
        navigatePaneToTab(s, t);
        refreshTabStrip(s);
    }

    /**
     * A local tab whose folder no longer exists leaves the pane unchanged.
     */
    private void navigatePaneToTab(PaneState s, TabState t) {
        if (t == null) {
            return;
        }
        if (t.isRemote()) {
            openRemoteFolder(t.remoteSource, t.remoteProfileId, t.remotePath, s);
        } else if (t.sourceDir != null && t.sourceDir.isDirectory()) {
            loadIntoPane(t.sourceDir, s);
        }
    }

    /**
     * The has-media state up the tree is reset before the lazy node reloads. The tree view is
     * redrawn even when no node matches the folder.
     */
    private void refreshTreeNodeFor(File dir) {
        if (folderTreeView == null || dir == null) {
            return;
        }
        invalidateHasMediaUpTree(dir);
        TreeItem<FileItem> rootNode = folderTreeView.getRoot();
        if (rootNode == null) {
            return;
        }
        LazyLocalTreeItem target = findLazyLocalItem(rootNode, dir);
        if (target != null) {
            target.reload();
            target.setExpanded(true);
        }
        folderTreeView.refresh();
    }

    /**
     * A null path means the remote root "/". Only lazily loaded remote nodes can be reloaded, and
     * other matches are left as they are.
     */
    private void refreshRemoteTreeNode(FileItem.Source src, String profileId, String path) {
        if (folderTreeView == null || src == null || profileId == null) {
            return;
        }
        TreeItem<FileItem> rootNode = folderTreeView.getRoot();
        if (rootNode == null) {
            return;
        }
        String key = stripTrailingSlash(path != null ? path : "/");
        TreeItem<FileItem> found = findRemoteTreeItem(rootNode, src, profileId, key);
        if (found == null) {
            return;
        }
        if (found instanceof LazyRemoteTreeItem lazyItem) {
            lazyItem.reload();
            lazyItem.setExpanded(true);
        }
    }

    /**
     * Clearing first leaves the matching node as the only selected tree item.
     */
    private void selectRemoteTreeNode(FileItem.Source src, String profileId, String path) {
        if (folderTreeView == null || src == null || profileId == null) {
            return;
        }
        TreeItem<FileItem> rootNode = folderTreeView.getRoot();
        if (rootNode == null) {
            return;
        }
        String key = stripTrailingSlash(path != null ? path : "/");
        TreeItem<FileItem> found = findRemoteTreeItem(rootNode, src, profileId, key);
        if (found == null) {
            return;
        }

        folderTreeView.getSelectionModel().clearSelection();
        folderTreeView.getSelectionModel().select(found);
    }

    /**
     * Searches depth first and returns the first matching node. Local, parent and header nodes
     * never match, but their children are still searched. Only WebDAV, SFTP, Dropbox and OneDrive
     * sources can match, so for any other source the result is always null.
     */
    private static TreeItem<FileItem> findRemoteTreeItem(
            TreeItem<FileItem> node, FileItem.Source src, String profileId, String key) {
        FileItem data = node.getValue();
        if (data != null && !data.isLocal() && !data.isParentNav() && !data.isHeader()) {
            String nodePath = switch (src) {
                case WEBDAV ->
                    data.isWebDAV() ? data.getWebdavPath() : null;
                case SFTP ->
                    data.isSFTP() ? data.getSftpPath() : null;
                case DROPBOX ->
                    data.isDropbox() ? data.getDropboxPath() : null;
                case ONEDRIVE ->
                    data.isOneDrive() ? data.getOneDrivePath() : null;
                default ->
                    null;
            };
            // A match needs the same profile id and the same path once both sides go through
            // stripTrailingSlash. Callers already pass key that way.
            if (nodePath != null && profileId.equals(data.getProfileId())
                    && key.equals(stripTrailingSlash(nodePath))) {
                return node;
            }
        }
        for (TreeItem<FileItem> child : node.getChildren()) {
            TreeItem<FileItem> hit = findRemoteTreeItem(child, src, profileId, key);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

}
