package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.DropboxService;
import com.sytera.cullstack.service.GooglePhotosService;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OneDriveService;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.SFTPService;
import com.sytera.cullstack.service.WebDAVService;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    /**
     * Worker threads are daemons, so a folder scan still running at exit does not keep the JVM
     * alive. The cached pool grows per burst of submissions, with no fixed cap.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fm-worker");
        t.setDaemon(true);
        return t;
    });
    private File currentLocalDir;

    private final Map<String, WebDAVService> webDAVServices = new ConcurrentHashMap<>();
    private final Map<String, SFTPService> sftpServices = new ConcurrentHashMap<>();
    private final Map<String, DropboxService> dropboxServices = new ConcurrentHashMap<>();
    private final Map<String, OneDriveService> oneDriveServices = new ConcurrentHashMap<>();
    private final Map<String, GooglePhotosService> googlePhotosServices = new ConcurrentHashMap<>();
    private TreeView<FileItem> folderTreeView;
    private Label pane1Connecting;
    private Label pane2Connecting;

    /** Per-pane state: source (local or remote backend) and current path. */
    private final PaneState pane1 = new PaneState(1);
    private final PaneState pane2 = new PaneState(2);

    private TableView<FileItem> mediaTable1;
    private TableView<FileItem> mediaTable2;

    /** Active grid pane: 1 or 2. */
    private int activeGridPane = 1;

    /** Whether the grid is split into two independent panes. */
    private boolean splitGridEnabled = false;
    private boolean syncingTreeSelection = false;
    private boolean suppressTreeNav = false;

    /** Non-selectable section header row in the folder tree. */
    private static final class HeaderTreeItem extends TreeItem<FileItem> {
        final String label;

        HeaderTreeItem(String label) {
            super(null);
            this.label = label;
        }
    }

    /**
     * Scans a folder for media off the UI thread and caches the verdict in
     * {@link HasMediaCache}; when the folder has no media the tree and tables are
     * repainted so it shows dimmed.
     */
    private void scheduleHasMediaScan(File dir) {
        // When beginScan returns false, nothing is submitted.
        if (!HasMediaCache.beginScan(dir)) return;
        if (TREE_DEBUG) System.out.println("[treedebug] hasMedia scan scheduled: " + dir + " (repeats of the same dir = verdict never caches -> refresh loop)");
        executor.submit(() -> {
            // Starts as true so that a scan that throws never triggers a dim repaint.
            boolean found = true;
            // endScan sits in finally so the folder is released even when the scan throws.
            try { found = HasMediaCache.scan(dir); } finally {
                HasMediaCache.endScan(dir);
                // Repaints only on a no-media verdict. On a cache miss isDimFolder already painted
                // the folder undimmed, so a has-media verdict matches what is on screen and needs
                // no repaint.
                if (!found) Platform.runLater(() -> {
                    if (TREE_DEBUG) System.out.println("[treedebug] hasMedia=false -> one-time dim repaint for " + dir);
                    // Null checks cover a scan that completes before the tree or either table has
                    // been built.
                    if (folderTreeView != null) folderTreeView.refresh();
                    if (mediaTable1 != null) mediaTable1.refresh();
                    if (mediaTable2 != null) mediaTable2.refresh();
                });
            }
        });
    }

    /** {@code true} for a local folder cached as having no media; schedules a scan on a cache miss. */
    private boolean isDimFolder(FileItem item) {
        // Only real local directories can be dimmed; remote items, files and the parent-nav row
        // always paint normally.
        if (item == null || !item.isLocal() || !item.isDirectory() || item.isParentNav()) return false;
        File f = item.getLocalFile();
        if (f == null) return false;
        Boolean result = HasMediaCache.get(f);
        // A cache miss paints undimmed for now and queues a scan. The scan repaints later if the
        // folder turns out to be empty.
        if (result == null) { scheduleHasMediaScan(f); return false; }
        return !result;
    }

    /** Invalidates {@code folder}'s verdict and every ancestor's. */
    private void invalidateHasMediaUpTree(File folder) {
        File d = folder;
        // Walks all the way to the filesystem root. For /a/b/c this invalidates /a/b/c, /a/b, /a
        // and /.
        while (d != null) { HasMediaCache.invalidate(d); d = d.getParentFile(); }
    }

    /** After a change (copy/move/delete), re-scans {@code folder} and its ancestors bottom-up, invalidating each before the scan. Walks upward only while a verdict changes and repaints at the end if anything changed. */
    private void reverifyHasMediaAfterChange(File folder) {
        if (folder == null) return;
        executor.submit(() -> {
            boolean changed = false;
            File d = folder;
            while (d != null) {
                // Read before invalidating so the new scan is compared with the old verdict.
                Boolean before = HasMediaCache.get(d);
                HasMediaCache.invalidate(d);
                boolean after;
                try { after = HasMediaCache.scan(d); }
                catch (Exception ex) { break; }                       // scan failed — stop the walk
                // An uncached folder (before == null) counts as changed and the walk continues.
                // For example, deleting the last photo under /a/b flips /a/b from true to false
                // and moves on to /a; if /a still holds media elsewhere, true == true stops the
                // walk there.
                if (before != null && before == after) break;         // verdict stable → stop here
                changed = true;
                d = d.getParentFile();                               // verdict flipped → continue with the parent
            }
            if (TREE_DEBUG) System.out.println("[treedebug] hasMedia re-verify(" + folder + "): " + (changed ? "verdict changed -> repaint" : "stable, no repaint"));
            // Refresh runs on the FX thread, and only when at least one verdict flipped.
            if (changed) Platform.runLater(() -> {
                if (folderTreeView != null) folderTreeView.refresh();
                if (mediaTable1 != null) mediaTable1.refresh();
                if (mediaTable2 != null) mediaTable2.refresh();
            });
        });
    }

    // Verbose folder-tree diagnostics, enabled through the "treedebug" debug flag.
    private static final boolean TREE_DEBUG = Debug.on("treedebug");

    /** Short identity label for a TreeItem — item name + identity hash (same item == same hex). */
    private static String treeDbgItem(TreeItem<FileItem> t) {
        if (t == null) return "null";
        FileItem fi = t.getValue();
        return (fi == null ? "<nullvalue>" : fi.getName()) + "@" + Integer.toHexString(System.identityHashCode(t));
    }

    /** One-line dump of a left-tree mouse event: what was hit, the cell state, and the related controller state. */
    private void logTreeMouse(String what, TreeView<FileItem> tree, MouseEvent e) {
        if (!TREE_DEBUG) return;
        Node picked = e.getPickResult() == null ? null : e.getPickResult().getIntersectedNode();
        // climb to the owning TreeCell (a click usually hits a child node of the cell)
        TreeCell<?> cell = null;
        Node w = picked;
        // Stops at the first TreeCell ancestor; cell stays null if the press landed outside any
        // cell.
        while (w != null) { if (w instanceof TreeCell<?> tc) { cell = tc; break; } w = w.getParent(); }
        StringBuilder sb = new StringBuilder("[treedebug] ").append(what)
                .append(" btn=").append(e.getButton()).append(" clicks=").append(e.getClickCount())
                .append(" picked=").append(picked == null ? "null" : picked.getClass().getSimpleName());
        if (cell == null) {
            sb.append(" | NO TreeCell under cursor (overlay covering the tree, or empty gap)");
        } else {
            Object ci = cell.getItem();                       // item bound to this cell
            TreeItem<?> ti = cell.getTreeItem();              // the TreeItem the cell is bound to
            sb.append(" | cell idx=").append(cell.getIndex())
                    .append(" empty=").append(cell.isEmpty())
                    .append(" disabled=").append(cell.isDisabled())
                    .append(" mouseTransparent=").append(cell.isMouseTransparent())
                    .append(" opacity=").append(cell.getOpacity())
                    .append(" cellSelected=").append(cell.isSelected())
                    .append(" item=").append(ci == null ? "<null>" : ((FileItem) ci).getName())
                    .append(" treeItem=").append(ti == null ? "null" : Integer.toHexString(System.identityHashCode(ti)))
                    .append(" rowOf(treeItem)=").append(ti == null ? "-" : String.valueOf(tree.getRow((TreeItem<FileItem>) ti)));
            if (ci instanceof FileItem fi && fi.isLocal() && fi.getLocalFile() != null) {
                sb.append(" path=").append(fi.getLocalFile().getAbsolutePath());
            }
        }
        MultipleSelectionModel<TreeItem<FileItem>> sel = tree.getSelectionModel();
        sb.append(" | selIdx=").append(sel.getSelectedIndices())
                .append(" selItems=[");
        for (TreeItem<FileItem> t : sel.getSelectedItems()) sb.append(treeDbgItem(t)).append(' ');
        sb.append(']')
                .append(" suppressTreeNav=").append(suppressTreeNav)
                .append(" syncingTreeSelection=").append(syncingTreeSelection)
                .append(" pane1Connecting=").append(pane1Connecting != null && pane1Connecting.isVisible())
                .append(" pane2Connecting=").append(pane2Connecting != null && pane2Connecting.isVisible())
                .append(" activePane=").append(activeGridPane)
                .append(" pane1Remote=").append(pane1.remoteType).append(':').append(pane1.remotePath)
                .append(" currentLocalDir=").append(currentLocalDir);
        log.info(sb.toString());
    }

    /** Builds the left folder tree: hidden root, multiple selection, mouse/selection/key handlers. */
    private TreeView<FileItem> buildFolderTreeView() {
        TreeView<FileItem> tree = new TreeView<>();
        // With the root hidden, the home folder, section headers and remote profiles all appear as
        // top-level rows.
        tree.setShowRoot(false);                                    // virtual hidden root
        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        tree.setCellFactory(tv -> createTreeCell(tree, tv));
        // An event filter runs in the capture phase, before handlers on the cells themselves.
        tree.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onTreeSecondaryClick(e));

        // Diagnostic mouse tracing, only with the treedebug flag.
        if (TREE_DEBUG) {
            tree.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onTreePressed(tree, e));
            tree.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> onTreeDragged(e));
            tree.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> onTreeReleased(tree, e));
            tree.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> onTreeClicked(tree, e));
        }

        // React to tree selection changes.
        tree.getSelectionModel().selectedItemProperty().addListener((obs, oldV, item) ->
                onTreeSelectionChanged(tree, obs, oldV, item));

        tree.setOnKeyPressed(e -> onTreeKeyPressed(tree, e));
        return tree;
    }

    /** Context menu for multiple items right-clicked in the tree. */
    private ContextMenu buildTreeBatchContextMenu(List<FileItem> targets) {
        // Header and parent-nav rows are excluded.
        var sel = targets.stream().filter(f -> f != null && !f.isParentNav() && !f.isHeader()).toList();
        var cm = scaledMenu();
        int n = sel.size();
        // An empty selection yields an empty menu rather than null.
        if (n == 0) return cm;
        // With 3 items this gives " 3 " followed by the plural word, appended to each action name;
        // copy-to and move-to use " (3)" instead.
        String label = " " + n + " " + Messages.t("context.items_plural");
        String labelP = " (" + n + ")";
        // A single read-only item disables cut, move and delete for the whole batch.
        boolean anyRo = sel.stream().anyMatch(this::isReadOnlyItem);
        var mcut  = mi("\u2702", Messages.t("context.cut")     + label);
        var mcopy = mi("\u2398", Messages.t("context.copy")    + label);
        var mcopyTo = mi("\u21e8", Messages.t("context.copy_to") + labelP);
        var mmoveTo = mi("\u21aa", Messages.t("context.move_to") + labelP);
        var mdel  = mi("\u2715", Messages.t("context.delete")  + label);
        // Read-only items can be copied but not cut, moved or deleted.
        mcut.setDisable(anyRo); mmoveTo.setDisable(anyRo); mdel.setDisable(anyRo);
        mcut.setOnAction(e -> onTreeCutClicked(sel, e));
        mcopy.setOnAction(e -> onTreeCopyClicked(sel, e));
        mcopyTo.setOnAction(e -> onTreeCopyToClicked(sel, e));
        mmoveTo.setOnAction(e -> onTreeMoveToClicked(sel, e));
        mdel.setOnAction(e -> onTreeDeleteClicked(sel, e));
        cm.getItems().addAll(mcut, mcopy, new SeparatorMenuItem(), mcopyTo, mmoveTo, new SeparatorMenuItem(), mdel);
        return cm;
    }

    /**
     * Builds the hidden tree root: the home folder (or {@code defaultRoot} when it lies
     * outside home), mounted volumes and, when cloud backends are enabled, the Photos
     * library, the connected remote profiles and mobile devices.
     */
    private TreeItem<FileItem> buildTreeRoot(File defaultRoot) {
        TreeItem<FileItem> root = new TreeItem<>();
        File home = new File(System.getProperty("user.home"));
        // If defaultRoot is under home, the tree starts at home; otherwise it starts at
        // defaultRoot itself; with no defaultRoot it starts at home. For example, home /Users/x
        // with defaultRoot /Users/x/Pictures starts at /Users/x, while /Volumes/Card starts at
        // /Volumes/Card.
        File startFs = defaultRoot != null && defaultRoot.getAbsoluteFile().toPath().startsWith(home.getAbsoluteFile().toPath())
                ? home : (defaultRoot != null ? defaultRoot : home);
        var homeItem = new LazyLocalTreeItem(startFs);
        // Home starts expanded; volumes and remote profiles start collapsed.
        homeItem.setExpanded(true);
        root.getChildren().add(homeItem);
        var volumes = listMountedVolumes();
        // The drives header appears only when at least one volume is mounted.
        if (!volumes.isEmpty()) {
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.drives")));
            for (File v : volumes) {
                var vi = new LazyLocalTreeItem(v);
                vi.setExpanded(false);
                root.getChildren().add(vi);
            }
        }
        boolean iCloudPresent = PhotosService.isAvailable();
        // The Photos library counts as a remote entry for deciding whether the network header is
        // shown.
        boolean remote = !webDAVServices.isEmpty() || !sftpServices.isEmpty() || !dropboxServices.isEmpty() || !oneDriveServices.isEmpty() || !googlePhotosServices.isEmpty() || iCloudPresent;
        boolean cloud = FeatureGate.cloudBackends();
        // The network header needs both something to list and cloud backends enabled, so a
        // disabled build never shows an empty section.
        if (remote && cloud) root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.network")));
        if (!cloud) return root;                    // without cloud backends: local tree only
        if (iCloudPresent) {
            TreeItem<FileItem> iCloudItem = new TreeItem<>(FileItem.ofPhotos(Messages.t("sidebar.icloud_photos"), null, true, 0L, 0L));
            root.getChildren().add(iCloudItem);
        }
        ConnectionStore store = ConnectionStore.get();
        // Remote profiles start collapsed.
        for (var e : webDAVServices.entrySet()) {
            var remoteItem = new LazyRemoteTreeItem(FileItem.ofWebDAV(profileLabel(store, e.getKey(), "WebDAV"), "/", true, e.getKey()), this);
            remoteItem.setExpanded(false);
            root.getChildren().add(remoteItem);
        }
        for (var e : sftpServices.entrySet()) {
            var remoteItem = new LazyRemoteTreeItem(FileItem.ofSFTP(profileLabel(store, e.getKey(), "SFTP"), "/", true, e.getKey()), this);
            remoteItem.setExpanded(false);
            root.getChildren().add(remoteItem);
        }
        for (var e : dropboxServices.entrySet()) {
            var remoteItem = new LazyRemoteTreeItem(FileItem.ofDropbox(profileLabel(store, e.getKey(), "Dropbox"), "/", true, e.getKey()), this);
            remoteItem.setExpanded(false);
            root.getChildren().add(remoteItem);
        }
        for (var e : oneDriveServices.entrySet()) {
            var remoteItem = new LazyRemoteTreeItem(FileItem.ofOneDrive(profileLabel(store, e.getKey(), "OneDrive"), "/", true, e.getKey()), this);
            remoteItem.setExpanded(false);
            root.getChildren().add(remoteItem);
        }
        // Google Photos profiles are plain leaf items.
        for (var e : googlePhotosServices.entrySet()) {
            // A plain TreeItem with no children, so it never expands.
            TreeItem<FileItem> gpItem = new TreeItem<>(FileItem.ofGooglePhotos(profileLabel(store, e.getKey(), "Google Photos"), null, true, 0L, 0L, e.getKey()));
            root.getChildren().add(gpItem);
        }
        // Mobile devices section, only when mobile device support is available.
        if (MobileDevices.isAvailable()) {
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.devices")));
            var devices = MobileDevices.get().listDevices();
            if (devices.isEmpty()) {
                TreeItem<FileItem> empty = new TreeItem<>(FileItem.placeholder(Messages.t("tree.section.devices_empty")));
                root.getChildren().add(empty);
            } else {
                for (MobileDevice d : devices) {
                    root.getChildren().add(new LazyMobileTreeItem(d.displayName(), d.id(), "/", this));
                }
            }
        }
        return root;
    }

    /** Display label of the stored profile, or {@code fallback} when the profile is unknown. */
    private static String profileLabel(ConnectionStore store, String profileId, String fallback) {
        ConnectionProfile profile = store.byId(profileId);
        // Falls back to the backend name when the profile id is no longer in the store.
        return profile != null ? profile.displayLabel() : fallback;
    }

    /**
     * Navigates the active pane to its home: a remote pane opens its backend root,
     * a Photos pane its library, otherwise the user's home directory.
     */
    public void navigateToHome() {
        // Pane 2 counts only in split view. Otherwise an active pane of 2 is treated as pane 1.
        boolean p2 = activeGridPane == 2 && splitGridEnabled;
        // Pane 2 counts as remote only when both type and profile id are set. Any type not listed
        // below opens the Photos library.
        if (p2 && pane2.remoteType != null && pane2.remoteProfileId != null) {
            if (pane2.remoteType == ConnectionProfile.Type.WEBDAV) openWebDAVFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.SFTP) openSFTPFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.DROPBOX) openDropboxFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.ONEDRIVE) openOneDriveFolder(pane2.remoteProfileId, "/", pane2);
            else if (pane2.remoteType == ConnectionProfile.Type.GOOGLE_PHOTOS) openGooglePhotosLibrary(pane2.remoteProfileId, pane2);
            else openPhotosLibrary(pane2);
            return;
        }
        // Checked in order; the first active backend on pane 1 decides where home is.
        if (!p2 && isWebDAVActive()) { openWebDAVFolder(pane1.remoteProfileId, "/"); return; }
        if (!p2 && isSFTPActive()) { openSFTPFolder(pane1.remoteProfileId, "/"); return; }
        if (!p2 && isDropboxActive()) { openDropboxFolder(pane1.remoteProfileId, "/"); return; }
        if (!p2 && isOneDriveActive()) { openOneDriveFolder(pane1.remoteProfileId, "/"); return; }
        if (!p2 && isGooglePhotosActive()) { openGooglePhotosLibrary(pane1.remoteProfileId); return; }
        if (!p2 && isPhotosActive()) { openPhotosLibrary(); return; }
        File home = new File(System.getProperty("user.home"));
        // Pane 2 just reloads locally. Pane 1 first drops its active remote session and then opens
        // home.
        if (p2) { loadIntoPane(home, pane2); }
        else { clearActiveSession(); openLocalDirectory(home); }
    }

    /** Installs a mouse-press filter on {@code node} that handles the mouse back/forward buttons. */
    private void installMouseBackButton(Node node, int buttonIndex) {
        node.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> onMouseBackButton(buttonIndex, e));
    }

    /** Navigates one level up in the active pane; stops at an external volume root. */
    private void navigateBack() {
        // Same pane rule as navigateToHome: pane 2 only in split view.
        boolean p2 = activeGridPane == 2 && splitGridEnabled;
        if (p2) {
            if (isDriveType(pane2.remoteType)) { navigateRemoteUp(pane2); return; }
            if (pane2.remoteType == ConnectionProfile.Type.GOOGLE_PHOTOS) {
                // Google Photos has no parent level: leave it for the home folder.
                pane2.remoteProfileId = null;
                pane2.remoteType = null;
                pane2.remotePath = null;
                loadIntoPane(new File(System.getProperty("user.home")), pane2);
                return;
            }
            if (pane2.getSourceDir() != null) {
                // An external volume root is a hard stop, so back never climbs into the mount
                // parent.
                if (isExternalVolumeRoot(pane2.getSourceDir())) return;
                File parent = pane2.getSourceDir().getParentFile();
                // getParentFile is null at the filesystem root, which makes back a no-op there.
                if (parent != null) loadIntoPane(parent, pane2);
            }
            return;
        }
        // pane1
        if (pane1.remoteProfileId != null && isDriveType(pane1.remoteType)) { navigateRemoteUp(pane1); return; }
        if (isGooglePhotosActive() || isPhotosActive()) {
            clearActiveSession();
            // Leaving Photos returns to the last local folder, or to home when none was opened.
            openLocalDirectory(currentLocalDir != null ? currentLocalDir : new File(System.getProperty("user.home")));
            return;
        }
        // Mobile is checked only after the Photos cases, so an active Photos session takes
        // precedence.
        if (isMobileActive()) { navigateMobileUp(); return; }
        if (currentLocalDir != null) {
            if (isExternalVolumeRoot(currentLocalDir)) return;
            File parent = currentLocalDir.getParentFile();
            if (parent != null) openLocalDirectory(parent);
        }
    }
}
