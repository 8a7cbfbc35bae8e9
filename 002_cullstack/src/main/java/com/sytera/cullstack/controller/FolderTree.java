/*
 * Builds and maintains the sidebar TreeView of FileItem rows for a MainController. It shows the
 * local home or start folder, mounted drives, remote profiles, Photos, offline pins, mobile
 * devices and a trash branch, each filled lazily by a TreeItem subclass when it is expanded. One
 * cell factory renders every row kind and wires its context menu, drag source and drop target. A
 * selection listener turns user selection into pane navigation, while the reveal, refresh and
 * delete methods move the selection with syncingTreeSelection set so that listener ignores them.
 * Background listings run on mc.executor and apply their results through Platform.runLater, with
 * generation counters discarding stale results.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ConnectionProfile;
import com.sytera.cullstack.service.ConnectionStore;
import com.sytera.cullstack.service.Database;
import com.sytera.cullstack.service.HasMediaCache;
import com.sytera.cullstack.service.MobileDevice;
import com.sytera.cullstack.service.MobileDeviceFile;
import com.sytera.cullstack.service.MobileDevices;
import com.sytera.cullstack.service.OfflinePins;
import com.sytera.cullstack.service.OfflineStore;
import com.sytera.cullstack.service.PhotosService;
import com.sytera.cullstack.service.RemoteAdapter;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.TrashService;
import com.sytera.cullstack.service.VolumeEject;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.NaturalOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folder/sidebar tree: construction, lazy population, sync and refresh.
 */
final class FolderTree {
    /**
     * Also used by the static nested tree item classes to report listing failures.
     */
    private static final Logger log = LoggerFactory.getLogger(FolderTree.class);

    /**
     * Owning controller; supplies pane state, backend service maps, the executor and the file
     * actions that every menu entry and drop delegates to.
     */
    private final MainController mc;

    /**
     * Stores only the controller; the TreeView itself is created later, on the first view() call.
     */
    FolderTree(MainController mc) {
        this.mc = mc;
    }

    /**
     * Null until view() runs, which is why most public methods below return early when it is null.
     */
    private javafx.scene.control.TreeView<FileItem> folderTreeView;
    // Guards selection listener from acting during programmatic syncs.
    private boolean syncingTreeSelection = false;
    // Set while a secondary (right-click) press is in progress. Combined with the
    // multi-selection guard, this stops right-click from loading a folder, which
    // would reset the pane and collapse an active Ctrl/Shift selection.
    private boolean suppressTreeNav = false;
    // Debug instrumentation: the first MOUSE_DRAGGED after a press is logged once.
    private boolean treeDragLogged = false;
    // Cached free/total space for the tree-row capacity bars, keyed by absolute path,
    // [usable, total, fetchedAtMillis].
    private static final java.util.Map<String, long[]> SPACE_CACHE = new java.util.HashMap<>();
    /**
     * A row rebound within 30 seconds reuses the cached figures, so scrolling the tree does not
     * query the file system on every updateItem.
     */
    private static final long SPACE_TTL_MS = 30_000;
    // Generation stamp — see addRemoteTrashBranchesAsync / refreshTrashBranch.
    private int trashGen;
    // Generation stamp — a newer revealRemoteTreeNode cancels pending descent steps.
    private int remoteRevealGen;

    // ─── Folder tree (sidebar) ─────────────────────────────────────────────────

    void showRoot(File root) {
        // Forces the view into existence, unlike rebuildFolderTree; replacing the root discards
        // all expansion and selection state of the previous tree.
        view().setRoot(buildTreeRoot(root));
    }

    javafx.scene.control.TreeView<FileItem> view() {
        // Built once and then reused, so every caller shares the same TreeView and the same flag
        // fields.
        if (folderTreeView == null) folderTreeView = buildFolderTreeView();
        return folderTreeView;
    }

    /**
     * Rebuild the sidebar tree around the current local directory (or the user
     * home when none is set).
     */
    void rebuildFolderTree() {
        // Before view() has run there is no tree to rebuild, so this is a no-op rather than
        // creating the view.
        if (folderTreeView == null) return;
        // Re-centres on whatever the controller last recorded as the local directory;
        // buildTreeRoot then decides whether that folder or home becomes the top entry.
        File root = mc.currentLocalDir != null ? mc.currentLocalDir
                : new File(System.getProperty("user.home"));
        folderTreeView.setRoot(buildTreeRoot(root));
    }

    /** Cached {usable, total, fetchedAt} for a path, re-read after SPACE_TTL_MS. */
    private static long[] spaceFor(File f) {
        // Keyed by absolute path so relative and absolute File objects for the same drive share
        // one cache entry.
        String key = f.getAbsolutePath();
        long now = System.currentTimeMillis();
        long[] cached = SPACE_CACHE.get(key);
        // Freshness check: an entry fetched at t=1000 ms is reused up to t=30999 and re-read at
        // t=31000, where the age equals the TTL.
        if (cached != null && now - cached[2] < SPACE_TTL_MS) return cached;
        // Usable space is read first and total space second; both come from java.io.File and are 0
        // when the path names no partition, which capacityBar treats as no readable size.
        long usable = f.getUsableSpace();
        SPACE_CACHE.put(key, new long[] {usable, f.getTotalSpace(), now});
        // The array just stored is returned, so the caller and the cache hold the same {usable,
        // total, fetchedAt} triple.
        return SPACE_CACHE.get(key);
    }

    /**
     * A small usage bar for a mounted drive row: the tinted portion is what's USED
     * (green→amber→red as it fills), the track behind it the free space — the whole
     * 44px box is the drive's total capacity, with exact figures in the hover tooltip.
     * Nothing renders without a readable total size.
     */
    private static Node capacityBar(File f) {
        long[] sizes = spaceFor(f);
        long usable = sizes[0];
        long total = sizes[1];
        // An empty Region rather than null keeps the custom HBox row valid for drives with no
        // readable total.
        if (total <= 0) return new Region();
        // Worked example: total 500 GB and usable 40 GB give (500 − 40) / 500 = 0.92, which is
        // above 0.90 but not above 0.97, so the middle colour is chosen; the clamp keeps the
        // fraction in 0..1 if usable ever exceeds total.
        double usedFraction = Math.max(0, Math.min(1, (double) (total - usable) / total));
        Region fill = new Region();
        fill.setStyle("-fx-background-color: "
                + (usedFraction > 0.97 ? "#e5534b" : usedFraction > 0.90 ? "#d29922" : "#3fb950")
                + "; -fx-background-radius: 2;");
        // Fixed pixel width within the 44px track, pinned to its pref size.
        fill.setPrefWidth(Math.max(1, 44 * usedFraction));
        // Minimum and maximum are pinned to the preferred width so the StackPane cannot stretch
        // the fill across the track; with 0.92 used the fill is 40.48 px, and Math.max keeps at
        // least 1 px on an almost empty drive.
        fill.setMinWidth(Region.USE_PREF_SIZE);
        fill.setMaxWidth(Region.USE_PREF_SIZE);
        StackPane bar = new StackPane(fill);
        // Anchored left so the used portion grows from the left edge and the grey track to its
        // right reads as free space.
        StackPane.setAlignment(fill, javafx.geometry.Pos.CENTER_LEFT);
        bar.setStyle("-fx-background-color: rgba(128,128,128,0.30); -fx-background-radius: 2;");
        // Preferred, minimum and maximum size are all 44x4, so the surrounding HBox can neither
        // grow nor shrink the bar.
        bar.setPrefSize(44, 4);
        bar.setMinSize(44, 4);
        bar.setMaxSize(44, 4);
        // The tooltip passes usable before total to the message key, both formatted by
        // MainController.humanSize.
        javafx.scene.control.Tooltip.install(bar, new javafx.scene.control.Tooltip(
            Messages.t("drive.space", MainController.humanSize(usable), MainController.humanSize(total))));
        return bar;
    }

    /** True when the file is the root of one of the mounted volumes shown in the tree. */
    private static boolean isMountedVolumeRoot(File f) {
        // Matching is by File.equals on the pathname, with no canonicalisation, against the same
        // volume list that buildTreeRoot uses for the Drives section.
        for (File v : MainController.listMountedVolumes()) {
            if (v.equals(f)) return true;
        }
        return false;
    }

    /** True when the file lies on one of the mounted volumes shown in the tree
     *  (the volume root itself or anything below it). */
    private static boolean isOnMountedVolume(File f) {
        String fp = f.getAbsolutePath();
        for (File v : MainController.listMountedVolumes()) {
            String vp = v.getAbsolutePath();
            // The trailing-slash prefix keeps sibling names apart: volume /Volumes/Data matches
            // /Volumes/Data/x but not /Volumes/DataBackup; a volume path already ending in '/' is
            // used unchanged.
            if (fp.equals(vp) || fp.startsWith(vp.endsWith("/") ? vp : vp + "/")) return true;
        }
        return false;
    }

    /** Compact one-item descriptor for the [treedebug] instrumentation:
     *  "label@identity". The identity hash tells apart TreeItems that show the
     *  same label. */
    private static String treeDbgItem(TreeItem<FileItem> ti) {
        // Used in debug lines for selection old and new values, which may be null when the
        // selection is cleared.
        if (ti == null) return "null";
        FileItem v = ti.getValue();
        // Header and loading rows carry a null value, hence the placeholder text; the identity
        // hash is printed in hex.
        return (v == null ? "<nullvalue>" : v.getName()) + "@"
                + Integer.toHexString(System.identityHashCode(ti));
    }

    /** [treedebug] one log line per tree mouse event: the cell under the cursor,
     *  its bound row, and the tree selection with the guard flags. */
    private void logTreeMouse(String phase, TreeView<FileItem> tree, MouseEvent e) {
        // Returns before any string building unless TREE_DEBUG is on, so normal runs pay nothing
        // for this instrumentation.
        if (!MainController.TREE_DEBUG) return;
        // The picked node is usually a text or graphic child of the cell, so the loop below walks
        // up the parent chain to the enclosing TreeCell.
        javafx.scene.Node picked = e.getPickResult() == null ? null
                : e.getPickResult().getIntersectedNode();
        TreeCell<?> cell = null;
        javafx.scene.Node walk = picked;
        while (walk != null) {
            if (walk instanceof TreeCell<?> c) { cell = c; break; }
            walk = walk.getParent();
        }
        StringBuilder sb = new StringBuilder("[treedebug] ")
                .append(phase).append(" btn=").append(e.getButton())
                .append(" clicks=").append(e.getClickCount())
                .append(" picked=").append(picked == null ? "null"
                        : picked.getClass().getSimpleName());
        // No cell on the path means the press landed on something that is not a tree row, such as
        // the empty area under the last row.
        if (cell == null) {
            sb.append(" | NO TreeCell under cursor (overlay covering the tree, or empty gap)");
        } else {
            Object item = cell.getItem();
            TreeItem<?> ti = cell.getTreeItem();
            // Printing the cell's own index next to tree.getRow of its bound TreeItem lets the log
            // compare the two for the row under the cursor.
            sb.append(" | cell idx=").append(cell.getIndex())
                    .append(" empty=").append(cell.isEmpty())
                    .append(" disabled=").append(cell.isDisabled())
                    .append(" mouseTransparent=").append(cell.isMouseTransparent())
                    .append(" opacity=").append(cell.getOpacity())
                    .append(" cellSelected=").append(cell.isSelected())
                    .append(" item=").append(item == null ? "<null>"
                            : ((FileItem) item).getName())
                    .append(" treeItem=").append(ti == null ? "null"
                            : Integer.toHexString(System.identityHashCode(ti)))
                    .append(" rowOf(treeItem)=")
                    .append(ti == null ? "-" : String.valueOf(tree.getRow((TreeItem<FileItem>) ti)));
            // Only local rows have a file path worth printing; remote items are identified by name
            // alone in this line.
            if (item instanceof FileItem fi && fi.isLocal()
                    && fi.getLocalFile() != null) {
                sb.append(" path=").append(fi.getLocalFile().getAbsolutePath());
            }
        }
        // The selection part is logged for every phase so PRESSED, RELEASED and CLICKED lines can
        // be compared with the listener's CHANGED line.
        MultipleSelectionModel<TreeItem<FileItem>> sm = tree.getSelectionModel();
        sb.append(" | selIdx=").append(sm.getSelectedIndices())
                .append(" selItems=[");
        for (TreeItem<FileItem> ti : sm.getSelectedItems()) {
            sb.append(treeDbgItem(ti)).append(' ');
        }
        sb.append(']')
                .append(" suppressTreeNav=").append(suppressTreeNav)
                .append(" syncingTreeSelection=").append(syncingTreeSelection)
                .append(" pane1Connecting=").append(mc.pane1Connecting != null
                        && mc.pane1Connecting.isVisible())
                .append(" pane2Connecting=").append(mc.pane2Connecting != null
                        && mc.pane2Connecting.isVisible())
                .append(" activePane=").append(mc.activeGridPane)
                .append(" pane1Remote=").append(mc.pane1.remoteType)
                .append(':').append(mc.pane1.remotePath)
                .append(" currentLocalDir=").append(mc.currentLocalDir);
        // Logged at info level so it shows without changing logger configuration while the debug
        // flag is set.
        log.info(sb.toString());
    }

    /**
     * Creates the TreeView with its cell factory, a secondary-press filter, optional debug
     * filters, the selection listener that drives pane navigation and the key handler for rename
     * and delete.
     */
    private TreeView<FileItem> buildFolderTreeView() {
        TreeView<FileItem> tv = new TreeView<>();
        // The invisible root holds the top-level branches, so home, headers, drives, remotes and
        // trash appear as siblings at the first level.
        tv.setShowRoot(false);
        // Multiple selection is what the batch context menu, the multi-row drag payload and the
        // batch delete key rely on.
        tv.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The cell captures tv so its menu and drop handlers can read the live selection of this
        // tree.
        tv.setCellFactory(view -> new TreeCell<>() {
            @Override protected void updateItem(FileItem item, boolean empty) {
                // Calling super first keeps TreeCell's own item, empty and index bookkeeping
                // current before this code reads getTreeItem().
                super.updateItem(item, empty);
                // A hovered cell being rebound gets its hover style muted until the next pulse.
                if (isHover() && !getStyleClass().contains("hover-muted")) {
                    getStyleClass().add("hover-muted");
                    Platform.runLater(() -> getStyleClass().remove("hover-muted"));
                }
                // Reset per-cell state first, then re-apply below when we know.
                // TreeView recycles cells across rows; without reset, a row that
                // switches from a context-menu-bearing item (e.g. a local
                // directory) to no-menu state (e.g. "Loading…" / error placeholder)
                // would keep its old menu and still pop up on right-click.
                setDisable(false);
                // Clears the inline styles set for loading, header, drag-highlight and dimming
                // cases, so none of them leaks into the next row this cell shows.
                setStyle(null);
                setContextMenu(null);
                setOnContextMenuRequested(null);
                setOnDragDetected(null);
                setOnDragOver(null);
                setOnDragExited(null);
                setOnDragDropped(null);
                getStyleClass().removeAll("remote-cell", "remote-dropped");
                // Tooltips are set later only for offline and dropped rows, so every other row
                // must start without one.
                setTooltip(null);
                // Empty cells below the last row get no text, no graphic and none of the handlers
                // below.
                if (empty) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // Loading-placeholder row — item == null but the tree item is a
                // LoadingTreeItem. Render as a muted italic line and disable input
                // so the user can't select/right-click it.
                if (item == null && getTreeItem() instanceof LoadingTreeItem) {
                    setText(Messages.t("common.loading"));
                    setGraphic(null);
                    setDisable(true);
                    setStyle("-fx-text-fill: #888; -fx-font-style: italic;");
                    return;
                }
                // Section header row — item == null and the tree item is a HeaderTreeItem.
                // Renders as a muted bold label; disabled so it can't be selected.
                if (item == null) {
                    String label = getTreeItem() instanceof HeaderTreeItem h
                                 ? h.label : Messages.t("tree.section.network");
                    // The label is wrapped by the tree.section.format message, so header styling
                    // text lives in the message bundle rather than here.
                    setText(Messages.t("tree.section.format", label));
                    setGraphic(null);
                    setDisable(true);
                    // Printed on standard output rather than the logger, like the other per-cell
                    // debug lines in this factory.
                    if (MainController.TREE_DEBUG) System.out.println(
                        "[treedebug] cell idx=" + getIndex() + " bound as HEADER"
                        + " (setDisable(true)) label=" + label + " treeItemClass="
                        + (getTreeItem() == null ? "null"
                                : getTreeItem().getClass().getSimpleName()));
                    setStyle("-fx-text-fill: #888;"
                           + "-fx-font-size: 0.85em;"
                           + "-fx-font-weight: bold;"
                           + "-fx-padding: 8 4 2 4;");
                    return;
                }
                // The plain text name is the default; custom rows built below call setText(null)
                // and show the name in their own label instead.
                setText(item.getName());
                // Backend checks run in a fixed order; any item not matching the four remote
                // types, including local folders, takes its glyph from directoryGlyph.
                String icon;
                if (item.isWebDAV())       icon = "\uD83C\uDF10";
                else if (item.isSFTP())    icon = "\uD83D\uDD12";
                else if (item.isDropbox()) icon = "\uD83D\uDCE6";
                else if (item.isOneDrive())icon = "\uD83D\uDCC2";
                else                       icon = MainController.directoryGlyph(item);
                // The glyph is a separate Label so its style, including the dimming below, can
                // change without affecting the row's text.
                Label glyph = new Label(icon);
                String glyphStyle = "-fx-font-size: 1em;";
                // Stays null unless a row needs more than the glyph, which decides between
                // setGraphic(graphic) and setGraphic(glyph) further down.
                javafx.scene.Node graphic = null; // built below if we need a custom row
                // Offline node → 💾 icon; the hover shows "<alias><subpath>", and a
                // queued-operation count badge appears once edits are pending.
                if (getTreeItem() instanceof OfflineTreeItem off) {
                    // Offline rows override the backend glyph chosen above, whatever their source.
                    glyph.setText("\uD83D\uDCBE");
                    // The tooltip appends the path below the pin root: for root /Photos and path
                    // /Photos/2023 it appends /2023; at the pin root itself nothing is appended.
                    setTooltip(new javafx.scene.control.Tooltip(off.fullLabel()
                            + (off.path.equals(off.pin.root()) ? "" : off.path.substring(off.pin.root().length()))));
                    // pending is read once when the OfflineTreeItem is constructed, so the badge
                    // shows the count as of that node's creation.
                    if (off.pending > 0) {
                        // Pending badge: custom row — name + flexible spacer + accent pill.
                        Label name = new Label(item.getName());
                        // Binding to the cell's text fill keeps the custom name label coloured
                        // like normal cell text, for example when the row is selected.
                        name.textFillProperty().bind(textFillProperty());
                        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
                        javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
                        Label badge = new Label(String.valueOf(off.pending));
                        badge.setTooltip(new javafx.scene.control.Tooltip(
                            Messages.t("offline.badge_tooltip", off.pending)));
                        badge.setStyle("-fx-background-color: -color-accent-emphasis; -fx-text-fill: white; "
                                     + "-fx-background-radius: 8; -fx-padding: 0 6 0 6; -fx-font-size: 0.75em;");
                        // The spacer has ALWAYS grow priority, pushing the badge to the row's
                        // right edge.
                        HBox row = new HBox(6, glyph, name, spacer, badge);
                        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                        row.setMaxWidth(Double.MAX_VALUE);
                        graphic = row;
                    }
                } else {
                    setTooltip(null);
                }
                // Dim the icon of a local folder known to have no media beneath it.
                // An unknown verdict (null) requests a scan and leaves the icon as is.
                if (item.isLocal() && item.isDirectory() && !item.isParentNav()) {
                    File dir = item.getLocalFile();
                    if (dir != null) {
                        // HasMediaCache gives a three-way answer: true, false, or null when the
                        // folder has not been scanned yet.
                        Boolean hasMedia = HasMediaCache.get(dir);
                        if (hasMedia == null) {
                            // An unknown verdict requests a scan and leaves the icon at full
                            // opacity for this binding; a later rebind reads the cached result.
                            mc.scheduleHasMediaScan(dir);
                        } else if (!hasMedia) {
                            // Icon-only dimming — the name stays full-brightness.
                            glyphStyle += "-fx-opacity: 0.35;";
                            if (MainController.TREE_DEBUG) System.out.println("[treedebug] cell idx="
                                + getIndex() + " dims ICON (hasMedia=false, icon-only"
                                + " — cell stays clickable): " + dir);
                        }
                    }
                }
                // The style is applied after the offline and media checks, so both may have added
                // to glyphStyle before it lands.
                glyph.setStyle(glyphStyle);
                // When the custom row exists it already contains a name label, so the cell text is
                // cleared to avoid showing the name twice.
                if (graphic != null) setText(null); // name already in the custom row
                setGraphic(graphic != null ? graphic : glyph);

                // Top-level local rows get a custom row with a capacity bar; mounted
                // volumes additionally get an eject "⏏".
                File localFile = item.isLocal() ? item.getLocalFile() : null;
                // A row is top level when its parent is the hidden root, so the home or start
                // folder and each drive row qualify while nested folders and trash children do
                // not.
                boolean isTopLevel = localFile != null
                        && getTreeItem() != null && getTreeView() != null
                        && getTreeItem().getParent() == getTreeView().getRoot();

                // The eject action needs all three: a top-level row, a path equal to a mounted
                // volume root, and platform support reported by VolumeEject.
                boolean disconnectable = isTopLevel && isMountedVolumeRoot(localFile)
                        && VolumeEject.isSupported();
                // This replaces any graphic set above with a new row that reuses the same glyph
                // Label, so its dimming style carries over.
                if (isTopLevel) {
                    // Volume row: custom HBox — icon · name · flexible spacer ·
                    // capacity bar · eject.
                    Label nameLabel = new Label(item.getName());
                    // Same text-fill binding as the offline row, keeping the name readable on a
                    // selected row.
                    nameLabel.textFillProperty().bind(textFillProperty());
                    javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
                    javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
                    // The eject label is created for every top-level row so all such rows have the
                    // same layout, ejectable or not.
                    Label eject = new Label("\u23CF"); // ⏏
                    eject.getStyleClass().add("eject-button");
                    eject.setTooltip(new javafx.scene.control.Tooltip(Messages.t("eject.tooltip")));
                    eject.textFillProperty().bind(textFillProperty());
                    // Opacity is set inline on every bind; hover raises it via mouse handlers.
                    eject.setStyle("-fx-padding: 0 4 0 4; -fx-opacity: 0.55;");
                    // Hover feedback is attached only when eject works, so a hidden eject label on
                    // other rows never changes opacity.
                    if (disconnectable) {
                        eject.setOnMouseEntered(e -> eject.setStyle(
                            "-fx-padding: 0 4 0 4; -fx-opacity: 1.0;"));
                        eject.setOnMouseExited(e -> eject.setStyle(
                            "-fx-padding: 0 4 0 4; -fx-opacity: 0.55;"));
                    }
                    // Ejectable rows get a click handler that consumes the event before ejecting;
                    // other rows hide the label with setVisible(false), which keeps its layout
                    // slot so capacity bars of all top-level rows line up.
                    if (disconnectable) {
                        eject.setOnMouseClicked(e -> { e.consume(); mc.ejectVolume(localFile); });
                    } else {
                        // Keeps its layout slot but is invisible on non-ejectable rows.
                        eject.setVisible(false);
                        eject.setTooltip(null);
                    }
                    // The capacity bar is built on every bind but reads the 30-second cache, so
                    // repeated binds do not repeatedly query disk space.
                    HBox row = new HBox(6, glyph, nameLabel, spacer,
                            capacityBar(localFile), eject);
                    row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                    row.setMaxWidth(Double.MAX_VALUE);
                    // The name is in nameLabel, so the cell text is cleared before the row becomes
                    // the graphic.
                    setText(null);
                    setGraphic(row);
                }

                // Remote rows are visually distinct via the .remote-cell CSS class.
                getStyleClass().removeAll("remote-cell", "remote-dropped");
                // Style classes are added after the reset above, so a cell reused for a local row
                // never keeps remote-cell.
                if (item.isRemote()) {
                    getStyleClass().add("remote-cell");
                }

                // Dropped-connection rows: extra style class, a tooltip and a
                // connection-scoped Reconnect/Disconnect menu.
                if (getTreeItem() instanceof DroppedTreeItem d) {
                    // Both remote-cell and remote-dropped apply, since a dropped row's item is
                    // itself a remote item.
                    getStyleClass().add("remote-dropped");
                    setTooltip(new javafx.scene.control.Tooltip(
                        Messages.t("tree.dropped_tooltip")));
                    // The menu is built once per bind and reused for every right-click on this
                    // row.
                    ContextMenu drop = MainController.scaledMenu();
                    drop.getItems().addAll(connectionMenuItems(d.profileId));
                    // A handler rather than setContextMenu, so existing context menus are hidden
                    // before this one opens.
                    setOnContextMenuRequested(e -> {
                        MainController.hideExistingContextMenus();
                        drop.show(this, e.getScreenX(), e.getScreenY());
                        e.consume();
                    });
                    // Returning here leaves dropped rows without the file menu and without drag or
                    // drop handlers.
                    return;
                }

                // Parent-navigation rows get no file menu at all.
                if (!item.isParentNav()) {
                    // Created for every non-parent row; enablement below depends on the item's
                    // backend.
                    MenuItem openNewTab = MainController.mi("\u29C9", Messages.t("context.open_new_tab")); // ⧉
                    // Enabled for items on a writable backend, or for Photos collections even when
                    // their backend is not writable.
                    openNewTab.setDisable(!RemoteBackends.isWritable(item.getSource())
                            && !MainController.isPhotosCollection(item));
                    openNewTab.setOnAction(e -> mc.openItemInNewTab(item, mc.activePane()));
                    MenuItem newFolder  = MainController.mi("\u2295", Messages.t("tree.context.new_folder")); // ⊕
                    MenuItem cut        = MainController.mi("\u2702", Messages.t("tree.context.cut"));
                    MenuItem copy       = MainController.mi("\u2398", Messages.t("tree.context.copy"));
                    MenuItem paste      = MainController.mi("\u21F2", Messages.t("tree.context.paste_into")); // ⇲
                    MenuItem copyTo     = MainController.mi("\u21E8", Messages.t("tree.context.copy_to")); // ⇨
                    MenuItem moveTo     = MainController.mi("\u21AA", Messages.t("tree.context.move_to")); // ↪
                    MenuItem rename     = MainController.mi("\u270E", Messages.t("tree.context.rename_folder"));
                    MenuItem delete     = MainController.mi("\u2715", Messages.t("tree.context.delete_folder"));
                    MenuItem duplicate  = MainController.mi("\u2398", Messages.t("tree.context.duplicate_folder")); // ⎘

                    // Requires a local file as well as the local flag, so a local item without a
                    // File is treated as non-local for every rule below.
                    boolean isLocal     = item.isLocal() && item.getLocalFile() != null;
                    boolean isRemoteDir = (item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive()) && !isLocal;
                    boolean isPhotosCollection = MainController.isPhotosCollection(item);
                    // Only a Photos folder node that is not an album, a smart album or the "all"
                    // entry may receive a new child collection.
                    boolean canCreatePhotosItem =
                        item.isPhotos() && item.isDirectory()
                        && !item.isPhotosSmartAlbum()
                        && !item.isPhotosAlbum()
                        && !"all".equals(item.getPhotosAlbumKind());

                    // Hidden on non-Photos rows and shown but disabled on Photos rows where no
                    // child can be created.
                    MenuItem newAlbum = MainController.mi("\u2295", Messages.t("photos.new_album.title")); // ⊕
                    newAlbum.setVisible(item.isPhotos());
                    newAlbum.setDisable(!canCreatePhotosItem);
                    // New Folder works on local rows and on Photos folders that accept children;
                    // on remote folders it is disabled.
                    newFolder.setDisable(!isLocal && !canCreatePhotosItem);
                    // Cut, copy, move and delete are allowed on local and remote folders; copy and
                    // delete also on Photos collections; copy-to on any remote item.
                    cut.setDisable(!isLocal && !isRemoteDir);
                    copy.setDisable(!isLocal && !isRemoteDir && !isPhotosCollection);
                    // Evaluated at bind time and again when the menu opens, since the clipboard
                    // can change after the row was bound.
                    paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(item, mc.activePane()));
                    copyTo.setDisable(!isLocal && !item.isRemote());
                    moveTo.setDisable(!isLocal && !isRemoteDir);
                    delete.setDisable(!isLocal && !isRemoteDir && !isPhotosCollection);
                    // Duplicate is allowed on the same kinds as delete, except SFTP folders.
                    duplicate.setDisable(!(isLocal || isRemoteDir || isPhotosCollection) || item.isSFTP());
                    // Rename enablement is left entirely to the controller's canRenameItem.
                    rename.setDisable(!mc.canRenameItem(item));

                    // Effectively final copies for the lambdas below: the local folder, or the
                    // Photos parent id when the node accepts children.
                    File folderDir = isLocal ? item.getLocalFile() : null;
                    String albumParent = canCreatePhotosItem ? item.getPhotosAssetId() : null;
                    boolean makeAlbum = canCreatePhotosItem;
                    // New Album passes false to handleNewPhotosCollection, while New Folder on a
                    // Photos node passes true; both refresh both panes afterwards.
                    newAlbum.setOnAction(e -> {
                        log.error("[photos] new album from TREE node '" + item.getName()
                                + "' kind=" + item.getPhotosAlbumKind()
                                + " id=" + item.getPhotosAssetId()
                                + " -> parent=" + albumParent);
                        mc.fileActions.handleNewPhotosCollection(albumParent, false,
                                () -> mc.refreshBothPanes());
                    });
                    // On a Photos node New Folder creates a Photos collection instead; otherwise
                    // it creates a local directory, and does nothing on other rows.
                    newFolder.setOnAction(e -> {
                        if (makeAlbum) {
                            log.error("[photos] new folder from TREE node '" + item.getName()
                                    + "' kind=" + item.getPhotosAlbumKind()
                                    + " id=" + item.getPhotosAssetId()
                                    + " -> parent=" + albumParent);
                            mc.fileActions.handleNewPhotosCollection(albumParent, true,
                                    () -> mc.refreshBothPanes());
                            return;
                        }
                        if (folderDir != null) {
                            // The callback runs after the folder is created, so the tree and panes
                            // are refreshed only once it exists.
                            mc.fileActions.handleNewFolder(folderDir, () -> {
                                // Re-lists this folder's tree node, which also expands it so the
                                // new subfolder is visible.
                                refreshTreeNodeFor(folderDir);
                                // Also refresh the corresponding pane if it's showing folderDir
                                File dir = folderDir;
                                // Pane 1 is reloaded when either its source directory or the
                                // controller's current local dir is the folder that changed.
                                if (java.util.Objects.equals(mc.pane1.getSourceDir(), dir)
                                        || java.util.Objects.equals(mc.currentLocalDir, dir)) {
                                    mc.reloadPaneInPlace(mc.pane1);
                                }
                                // Pane 2 is only considered when the split grid is enabled.
                                if (mc.splitGridEnabled
                                        && java.util.Objects.equals(mc.pane2.getSourceDir(), dir)) {
                                    mc.reloadPaneInPlace(mc.pane2);
                                }
                            });
                        }
                    });
                    cut.setOnAction(e -> mc.fileActions.handleCut(item));
                    copy.setOnAction(e -> mc.fileActions.handleCopy(item));
                    paste.setOnAction(e -> mc.fileActions.handlePasteInto(item, mc.activePane()));
                    copyTo.setOnAction(e -> mc.fileActions.handleCopyTo(item));
                    moveTo.setOnAction(e -> mc.fileActions.handleMove(item));
                    rename.setOnAction(e -> mc.fileActions.handleRename(item));
                    delete.setOnAction(e -> handleDeleteFolderFromTree(item));
                    // The duplicate appears as a sibling, so the parent's tree node is the one to
                    // refresh; remote duplicates refresh no tree node.
                    File parentForDup = isLocal && item.getLocalFile() != null
                            ? item.getLocalFile().getParentFile() : null;
                    duplicate.setOnAction(e -> mc.fileActions.handleDuplicate(item,
                            () -> { if (parentForDup != null) refreshTreeNodeFor(parentForDup); }));

                    // Compress needs a local source and the zip feature of the current tier.
                    MenuItem compress = MainController.mi("\u229F", Messages.t("context.compress"));
                    // The binding watches the license tier property, so the entry re-enables or
                    // disables when the tier changes without rebinding the cell.
                    compress.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                        () -> !isLocal || !com.sytera.cullstack.license.FeatureGate.zipCompress(),
                        com.sytera.cullstack.license.LicenseService.get().tierProperty()));
                    compress.setOnAction(e -> mc.fileActions.compressSelectionToZip(java.util.List.of(item)));

                    MenuItem info = MainController.mi("\u24D8", Messages.t("context.info")); // ⓘ
                    info.setOnAction(e -> mc.showInfoDialog(item));

                    // Favorite / Unfavorite — label flips based on current state.
                    // Local folders only; disabled otherwise.
                    MenuItem favorite;
                    // Favourites only apply to local folders with a real File; other rows show a
                    // disabled Add entry.
                    if (isLocal && item.getLocalFile() != null) {
                        String path = item.getLocalFile().getAbsolutePath();
                        // already is read when the cell binds and fixes both the label and which
                        // of add or remove the action performs.
                        boolean already = AppPreferences.getFavoritePaths().contains(path);
                        favorite = MainController.mi(already ? "\u2606" : "\u2605", // ☆ / ★
                            Messages.t(already ? "tree.context.remove_favorite" : "tree.context.add_favorite"));
                        // After changing the preference the favourites panel is refreshed so it
                        // lists the new set.
                        favorite.setOnAction(e -> {
                            if (already) AppPreferences.removeFavoritePath(path);
                            else AppPreferences.addFavoritePath(path);
                            mc.refreshFavoritesPanel();
                        });
                    } else {
                        favorite = MainController.mi("\u2605", Messages.t("tree.context.add_favorite"));
                        favorite.setDisable(true);
                    }

                    // Separators group the entries into open, create, clipboard, copy or move,
                    // edit, favourite and utility sections.
                    ContextMenu menu = new ContextMenu(
                            openNewTab,
                            new SeparatorMenuItem(),
                            newFolder,
                            newAlbum,
                            new SeparatorMenuItem(),
                            cut,
                            copy,
                            paste,
                            new SeparatorMenuItem(),
                            copyTo,
                            moveTo,
                            new SeparatorMenuItem(),
                            rename,
                            duplicate,
                            delete,
                            new SeparatorMenuItem(),
                            favorite,
                            new SeparatorMenuItem(),
                            compress,
                            info);
                    // Connection-scoped entries (reconnect / disconnect) on top-level
                    // remote profile rows.
                    if (getTreeItem() instanceof LazyRemoteTreeItem
                            && getTreeItem().getParent() == tv.getRoot()
                            && item.getProfileId() != null) {
                        // The two connection entries go to indices 0 and 1, above Open in New Tab;
                        // only top-level remote profile rows with a profile id receive them.
                        menu.getItems().addAll(0, java.util.List.of(connectionMenuItems(item.getProfileId())));
                        // The separator at index 2 sits between the connection entries and the
                        // original first entry.
                        menu.getItems().add(2, new SeparatorMenuItem()); // below the connection entries
                    }
                    // The menu is chosen at click time rather than bind time, so trash membership
                    // and the current selection are checked when the user right-clicks.
                    setOnContextMenuRequested(e -> {
                        MainController.hideExistingContextMenus();
                        // Trash rows take precedence over both the single-item and the batch menu.
                        ContextMenu trashMenu = buildTrashContextMenu(item, getTreeItem());
                        if (trashMenu != null) {
                            trashMenu.show(this, e.getScreenX(), e.getScreenY());
                            e.consume();
                            return;
                        }
                        // Multi-selected rows get the cut/copy/move/delete batch menu.
                        // Right-click does NOT change the tree selection, so the batch
                        // applies to exactly the selection carrying the click.
                        ObservableList<TreeItem<FileItem>> sel = tv.getSelectionModel().getSelectedItems();
                        // Batch only when more than one row is selected and the clicked row is one
                        // of them: with A and B selected, right-clicking B opens the batch menu,
                        // but right-clicking C opens C's own menu.
                        ContextMenu chosen = (sel.size() > 1 && sel.contains(getTreeItem()))
                                ? buildTreeBatchContextMenu(sel.stream()
                                        .filter(t -> t != null && t.getValue() != null)
                                        // Rows inside the trash are left out of the batch.
                                        .filter(t -> !underTrashNode(t))
                                        .map(TreeItem::getValue).toList())
                                : menu;
                        // Paste is rechecked against the current clipboard and active pane just
                        // before the single-item menu shows.
                        paste.setDisable(!mc.fileOps.hasClipboard() || !mc.canPasteInto(item, mc.activePane()));
                        chosen.show(this, e.getScreenX(), e.getScreenY());
                        e.consume();
                    });
                }

                // Offline cell → pin actions: Sync now, plus Remove on the pin root.
                if (getTreeItem() instanceof OfflineTreeItem offItem) {
                    // Set after the file-menu handler, and setOnContextMenuRequested keeps only
                    // the last handler, so offline rows show the pin menu instead of the file
                    // menu.
                    setOnContextMenuRequested(e -> {
                        MainController.hideExistingContextMenus();
                        buildOfflineContextMenu(offItem).show(this, e.getScreenX(), e.getScreenY());
                        e.consume();
                    });
                }

                // Local directory rows and remote destinations are drag sources (the
                // payload is the tree selection when the row is part of it) and drop
                // targets routed by mc.routeDrop.
                File dragDirHere = (item.isDirectory() && !item.isParentNav() && !item.isHeader()
                        && item.isLocal() && item.getLocalFile() != null
                        && item.getLocalFile().isDirectory())
                        ? item.getLocalFile() : null;
                // Local directories that exist on disk are drag sources and drop targets by file;
                // any other row is tried as a remote destination, and when that yields null the
                // row gets neither drag nor drop handlers.
                RemoteDest dropDestHere = dragDirHere != null ? null : RemoteDest.fromItem(item);
                // Exactly one of the two destinations is non-null when the handlers below are
                // installed.
                if (dragDirHere != null || dropDestHere != null) {
                    final File dragDir = dragDirHere;
                    final RemoteDest dropDest = dropDestHere;
                    // The drag source is installed before the trash check, so rows inside the
                    // trash can still be dragged out.
                    setOnDragDetected(ev -> {
                        // Only the primary button starts a drag; other buttons leave the event to
                        // normal handling.
                        if (ev.getButton() != MouseButton.PRIMARY) return;
                        // The shortcut-key state is passed to drag.begin when the drag starts.
                        mc.drag.begin(ev.isShortcutDown());
                        Dragboard db = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                        ClipboardContent content = new ClipboardContent();
                        // treeDragPayload decides whether the drag carries just this row or the
                        // whole multi-selection.
                        mc.writeDragItems(content, treeDragPayload(item));
                        db.setContent(content);
                        ev.consume();
                    });
                    // drag.end runs when the drag finishes, whether or not a drop was accepted.
                    setOnDragDone(ev -> mc.drag.end());

                    // No drop target inside the trash branch; dragging out stays armed.
                    if (underTrashNode(getTreeItem())) return;

                    // Drop target while dragging over the cell — accept and highlight.
                    setOnDragOver(ev -> {
                        // Only drags carrying the app's own payload are accepted and highlighted;
                        // anything else is consumed without accepting.
                        if (DragPayload.present(ev.getDragboard())) {
                            ev.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                            // This inline style is removed by the exit and drop handlers; a rebind
                            // also clears it through setStyle(null).
                            setStyle("-fx-background-color: rgba(67,160,71,0.30);");
                        }
                        ev.consume();
                    });
                    setOnDragExited(ev -> setStyle(""));
                    // The highlight is cleared before the payload is read, so it disappears even
                    // if routing fails.
                    setOnDragDropped(ev -> {
                        setStyle("");
                        List<FileItem> keys = DragPayload.from(ev.getDragboard());
                        // An empty payload reports an unsuccessful drop so the source does not act
                        // as if items were moved.
                        if (keys.isEmpty()) {
                            ev.setDropCompleted(false);
                            ev.consume();
                            return;
                        }
                        // Routing gets both the local dir and the remote destination; one is
                        // always null, which tells routeDrop which kind of target this row is.
                        mc.routeDrop(ev, keys, dragDir, dropDest, mc.activePane());
                        ev.consume();
                    });
                }
            }
        });
        // A secondary press arms suppressTreeNav so the listener below ignores the
        // selection changes a right-click fires. Cleared on the next pulse.
        tv.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // An event filter runs before the cell's own press handling, so the flag is already
            // set when the right-click changes the selection.
            if (e.getButton() == MouseButton.SECONDARY) {
                suppressTreeNav = true;
                // Cleared on the next pulse, so it covers only the selection changes caused by
                // this one press.
                Platform.runLater(() -> suppressTreeNav = false);
            }
        });
        // Registered only when TREE_DEBUG is set, so normal runs carry no extra filters.
        if (MainController.TREE_DEBUG) {
            // Observe-only filters — they never consume, so the row's normal
            // selection handling keeps working.
            tv.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                // Resetting on every press makes the DRAGGED note print at most once per press.
                treeDragLogged = false;
                logTreeMouse("PRESSED", tv, e);
            });
            // The first drag event after a press prints one explanatory line; later drag events of
            // the same press print nothing.
            tv.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
                if (!treeDragLogged) {
                    treeDragLogged = true;
                    System.out.println("[treedebug] DRAGGED during press \u2014 if the pressed row was"
                            + " already selected, JavaFX cancels its deferred click-select");
                }
            });
            tv.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> logTreeMouse("RELEASED", tv, e));
            tv.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> logTreeMouse("CLICKED", tv, e));
        }
        // The single place where user selection becomes pane navigation; each early return below
        // leaves the pane as it is.
        tv.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, sel) -> {
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] selectedItem CHANGED "
                    + treeDbgItem(oldSel) + " -> " + treeDbgItem(sel)
                    + " syncing=" + syncingTreeSelection
                    + " suppress=" + suppressTreeNav
                    + " selCount=" + tv.getSelectionModel().getSelectedItems().size());
            // Header and loading rows carry a null value and never navigate.
            if (sel == null || sel.getValue() == null) return;
            // Don't navigate the pane when either:
            //   - we're in the middle of a programmatic sync (syncingTreeSelection), or
            //   - the user is mid-right-click (suppressTreeNav), or
            //   - multiple rows are selected (Ctrl/Shift click).
            if (syncingTreeSelection) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: syncingTreeSelection");
                return;
            }
            // Right-click selection is ignored here so the context menu can act on the current
            // selection without loading a folder.
            if (suppressTreeNav) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: suppressTreeNav (right-click)");
                return;
            }
            // With Ctrl or Shift several rows are selected, and navigation would reset the pane
            // and lose that selection.
            if (tv.getSelectionModel().getSelectedItems().size() > 1) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav SKIPPED: multi-selection");
                return;
            }
            // A dropped-connection row is a status row, not a folder, and never opens anything.
            if (sel instanceof DroppedTreeItem) return; // status row, not a navigable folder
            // Non-null after the check at the top of the listener.
            FileItem item = sel.getValue();
            // Trash cells: the branch itself routes to the overview; a non-folder
            // row directly under it routes to its parent's overview.
            TreeItem<FileItem> trashTarget =
                sel instanceof TrashRootTreeItem ? sel
                : (sel.getParent() instanceof TrashRootTreeItem
                        && !item.isDirectory() ? sel.getParent() : null);
            // Selecting the trash branch, or a non-folder row such as the empty placeholder
            // directly under it, opens the overview of the branch's folder children; a trash
            // folder itself is a directory and falls through to normal navigation.
            if (trashTarget != null) {
                mc.openTrashOverview(trashBranchItems(trashTarget), mc.activePane());
                return;
            }
            // Non-directory rows, such as Photos albums shown as plain items or device
            // placeholders, do not navigate.
            if (!item.isDirectory()) return;
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] nav DISPATCH -> "
                    + item.getName() + " (source=" + item.getSource() + ")");
            // The folder always opens in whichever pane is currently active.
            mc.openFolderItem(item, mc.activePane());
        });
        // Acts on the focused selection; parent-navigation and header rows are ignored.
        tv.setOnKeyPressed(e -> {
            TreeItem<FileItem> sel = tv.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) return;
            FileItem item = sel.getValue();
            // Parent-navigation rows never rename or delete.
            if (item.isParentNav()) return;
            // Section headers are read-only — no rename, no delete.
            if (item.isHeader()) return;
            // The trash is read-only: rename and delete keys are swallowed there.
            switch (e.getCode()) {
                // Rename and delete keys are consumed on trash rows so nothing else handles them
                // either; other keys on trash rows fall through.
                case DELETE, BACK_SPACE, F2 -> {
                    // isTrashRow also treats rows whose path lies in a local or remote trash as
                    // trash, even outside the trash branch.
                    if (isTrashRow(item, sel)) {
                        e.consume();
                        return;
                    }
                }
                default -> {}
            }
            // Rename and single delete work on local folders with a file, remote folders of the
            // four backends and Photos collections.
            boolean actionable = (item.isLocal() && item.getLocalFile() != null)
                              || item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive()
                              || MainController.isPhotosCollection(item);
            switch (e.getCode()) {
                case F2 -> {
                    if (actionable) {
                        mc.fileActions.handleRename(item);
                        e.consume();
                    }
                }
                // Rows inside the trash branch are filtered out of the batch before it is counted.
                case DELETE, BACK_SPACE -> {
                    // Batch: several folders selected → one delete for all.
                    List<FileItem> targets = tv.getSelectionModel().getSelectedItems()
                            .stream().filter(t -> t != null && t.getValue() != null)
                            .filter(t -> !underTrashNode(t)) // trash is read-only
                            .map(TreeItem::getValue).toList();
                    // More than one target uses the batch delete; a single eligible row uses the
                    // single-folder path, which also moves panes out of the folder.
                    if (targets.size() > 1) {
                        handleDeleteFoldersFromTree(targets);
                        e.consume();
                    } else if (actionable) {
                        handleDeleteFolderFromTree(item);
                        e.consume();
                    }
                }
                default -> {}
            }
        });
        return tv;
    }

    /**
     * Restore / empty menu for trash rows (local trash folders, remote trash, or
     * the trash branch itself); null when the row has nothing to do with the trash.
     */
    ContextMenu buildTrashContextMenu(FileItem item, TreeItem<FileItem> treeItem) {
        // Returns null when the row has nothing to do with any trash, which isTrashRow and the
        // context handler use as the test.
        boolean isTrashBranch = treeItem instanceof TrashRootTreeItem;
        // A null item or a remote item has no local file, so the local trash lookup below is
        // skipped.
        File file = item == null ? null : item.getLocalFile();
        List<File> volumes = MainController.listMountedVolumes();
        // Finds the local trash root whose folder contains this file, checking the mounted volumes
        // as well as the home trash.
        TrashService.TrashRoot trashRoot = file == null ? null : TrashService.trashRootContaining(file, volumes);
        // The remote files root is the folder directly representing a remote trash; rows below it
        // are also in the remote trash.
        boolean remoteFilesRoot = TrashService.isRemoteTrashFilesRoot(item);
        boolean inRemoteTrash = remoteFilesRoot || TrashService.isInRemoteTrash(item);
        // A row that is neither the branch nor inside a local or remote trash gets no trash menu.
        if (!isTrashBranch && trashRoot == null && !inRemoteTrash) return null;
        ContextMenu m = MainController.scaledMenu();
        // Restore is offered for items inside a local trash but not for the trash files folder
        // itself, which only supports emptying.
        if (trashRoot != null && !file.getAbsolutePath().equals(trashRoot.filesDir().getAbsolutePath())) {
            // The entry links the file to its trash record; without one Restore is shown but
            // disabled.
            TrashService.Entry entry = TrashService.entryAt(file, volumes);
            MenuItem restore = MainController.mi("\u293A", Messages.t("trash.restore"));
            restore.setDisable(entry == null);
            if (entry != null) {
                restore.setOnAction(e -> mc.fileActions.restoreFromTrash(entry));
            }
            m.getItems().addAll(restore, new SeparatorMenuItem());
        } else if (inRemoteTrash && !remoteFilesRoot) {
            // Remote items below the files root can always be restored; the files root itself only
            // gets Empty.
            MenuItem restore = MainController.mi("\u293A", Messages.t("trash.restore"));
            restore.setOnAction(e -> mc.fileActions.restoreRemoteFromTrash(List.of(item)));
            m.getItems().addAll(restore, new SeparatorMenuItem());
        }
        MenuItem empty = MainController.mi("\uD83D\uDDD1", Messages.t("trash.empty"));
        // Captured for the action so the menu empties exactly the remote trash this row belongs
        // to.
        FileItem remoteTarget = inRemoteTrash ? item : null;
        // Empty the remote trash, this local trash root, or every trash.
        empty.setOnAction(e -> {
            // Precedence: a remote trash row empties that remote trash, a local trash row empties
            // its own root, and the branch row, with neither, empties every trash.
            if (remoteTarget != null) mc.fileActions.emptyRemoteTrash(remoteTarget);
            else if (trashRoot != null) mc.fileActions.emptyTrash(trashRoot);
            else mc.fileActions.emptyAllTrash();
        });
        // Empty is always the last entry, below the optional Restore and its separator.
        m.getItems().add(empty);
        return m;
    }

    /**
     * Whether this item sits anywhere below (or is) the synthetic trash branch,
     * found by walking its parents.
     */
    static boolean underTrashNode(TreeItem<FileItem> ti) {
        // The loop starts at the item itself, so the branch node counts as under the trash.
        for (TreeItem<?> t = ti; t != null; t = t.getParent()) {
            if (t instanceof TrashRootTreeItem) return true;
        }
        return false;
    }

    /**
     * Whether this tree row is part of the trash: under the trash branch, or a
     * row for which a trash context menu resolves.
     */
    private boolean isTrashRow(FileItem item, TreeItem<FileItem> treeItem) {
        // Building the trash menu is the membership test; the menu is discarded.
        return underTrashNode(treeItem)
            || buildTrashContextMenu(item, treeItem) != null;
    }

    /**
     * Batch cut/copy/move/delete for a multi-selection of sidebar tree nodes.
     * Returns an EMPTY menu for an empty scope instead of null.
     */
    ContextMenu buildTreeBatchContextMenu(java.util.List<FileItem> scope) {
        // Parent-navigation and header rows are dropped before counting, so n is the number of
        // real items.
        java.util.List<FileItem> sel = scope.stream()
                .filter(it -> it != null && !it.isParentNav() && !it.isHeader())
                .toList();
        ContextMenu m = MainController.scaledMenu();
        int n = sel.size();
        // An empty menu instead of null lets callers show the result without a null check.
        if (n == 0) return m;
        // With n = 3, cut, copy and delete labels end in " 3 " plus the plural word, while copy-to
        // and move-to end in " (3)".
        String c = " " + n + " " + Messages.t("context.items_plural");
        String paren = " (" + n + ")";
        // Mutating entries are disabled when any selected item is read-only.
        boolean mixed = sel.stream().anyMatch(mc::isReadOnlyItem);
        MenuItem cutAll   = MainController.mi("\u2702", Messages.t("context.cut")    + c);
        MenuItem copyAll  = MainController.mi("\u2398", Messages.t("context.copy")   + c);
        MenuItem copyToAll = MainController.mi("\u21E8", Messages.t("context.copy_to") + paren);
        MenuItem moveAll  = MainController.mi("\u21AA", Messages.t("context.move_to") + paren);
        MenuItem deleteAll = MainController.mi("\u2715", Messages.t("context.delete") + c);
        // Copy and copy-to are never disabled here.
        cutAll.setDisable(mixed); moveAll.setDisable(mixed); deleteAll.setDisable(mixed);
        cutAll.setOnAction(e -> mc.fileActions.handleCut(sel));
        copyAll.setOnAction(e -> mc.fileActions.handleCopy(sel));
        // true selects copy and false selects move in batchCopyOrMoveTo; both target the active
        // pane.
        copyToAll.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(true, sel, mc.activePane()));
        moveAll.setOnAction(e -> mc.fileActions.batchCopyOrMoveTo(false, sel, mc.activePane()));
        deleteAll.setOnAction(e -> handleDeleteFoldersFromTree(sel));
        m.getItems().addAll(cutAll, copyAll, new SeparatorMenuItem(), copyToAll, moveAll,
                new SeparatorMenuItem(), deleteAll);
        return m;
    }

    // ─── Tree construction + lazy loading ─────────────────────────────────────

    private TreeItem<FileItem> buildTreeRoot(File startDir) {
        // The value-less root stays hidden because the view does not show its root.
        TreeItem<FileItem> root = new TreeItem<>();
        // Top-level entry = user home dir, unless the start dir lies outside home
        // and outside every mounted volume.
        File homeDir = new File(System.getProperty("user.home"));
        // Defaults to home; the condition below picks the start folder only when it lies outside
        // home and outside every mounted volume.
        File topDir = homeDir;
        // Path.startsWith compares whole name components, so /home/u2 is not under /home/u; e.g.
        // start /opt/data becomes the top entry, while /Volumes/X/y keeps home because the drive
        // row covers it.
        if (startDir != null && !startDir.getAbsoluteFile().toPath().startsWith(homeDir.getAbsoluteFile().toPath())
                && startDir.isDirectory() && !isOnMountedVolume(startDir)) {
            topDir = startDir;
        }
        // Lazily populated — children appear only when the user expands the node.
        LazyLocalTreeItem localNode = new LazyLocalTreeItem(topDir);
        // The top entry starts expanded, which loads its first level at once.
        localNode.setExpanded(true);
        root.getChildren().add(localNode);
        // Mounted volumes get their own section under a "Drives" header.
        List<File> volumes = MainController.listMountedVolumes();
        // The Drives header appears only when at least one volume is mounted.
        if (!volumes.isEmpty()) {
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.drives")));
            for (File v : volumes) {
                LazyLocalTreeItem vNode = new LazyLocalTreeItem(v);
                // Drive rows start collapsed, so their folders are not listed until the user opens
                // them.
                vNode.setExpanded(false);
                root.getChildren().add(vNode);
            }
        }
        // Remote branches sit under one network header, shown only when there is
        // something to list and cloud backends are enabled.
        boolean photosAvail = PhotosService.isAvailable();
        // Dropped profiles and Photos availability count too, so the Network header can show with
        // no live connection at all.
        boolean hasRemote = !mc.webDAVServices.isEmpty()
                || !mc.sftpServices.isEmpty() || !mc.dropboxServices.isEmpty()
                || !mc.oneDriveServices.isEmpty() || !mc.googlePhotosServices.isEmpty()
                || !mc.droppedProfiles.isEmpty() || photosAvail;
        // The cloud-backend feature gate decides both the Network header and whether any branch
        // after this point is built.
        boolean networkShares = com.sytera.cullstack.license.FeatureGate.cloudBackends();
        // The header needs something to list as well as the feature.
        if (hasRemote && networkShares) {
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.network")));
        }
        // Without the cloud-backend feature the method returns here, so only the top entry and the
        // Drives section are built.
        if (!networkShares) return root;
        if (photosAvail) {
            // A null collection id marks the Photos library root, which lists the "all photos"
            // entry first.
            root.getChildren().add(new LazyPhotosTreeItem(Messages.t("sidebar.icloud_photos"), null, "folder", mc));
        }
        // One store lookup serves the labels of every profile added below.
        ConnectionStore store = ConnectionStore.get();
        for (var e : mc.webDAVServices.entrySet()) {
            String profileId = e.getKey();
            String label = MainController.profileLabel(store, profileId, "WebDAV");
            // Each profile's root is path "/" and a directory; the lazy item adds its own Loading
            // placeholder until it is expanded.
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                FileItem.ofWebDAV(label, "/", true, profileId), mc);
            // Collapsed so no remote listing starts while the tree is built.
            node.setExpanded(false);
            root.getChildren().add(node);
        }
        for (var e : mc.sftpServices.entrySet()) {
            String profileId = e.getKey();
            String label = MainController.profileLabel(store, profileId, "SFTP");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                FileItem.ofSFTP(label, "/", true, profileId), mc);
            node.setExpanded(false);
            root.getChildren().add(node);
        }
        for (var e : mc.dropboxServices.entrySet()) {
            String profileId = e.getKey();
            String label = MainController.profileLabel(store, profileId, "Dropbox");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                FileItem.ofDropbox(label, "/", true, profileId), mc);
            node.setExpanded(false);
            root.getChildren().add(node);
        }
        for (var e : mc.oneDriveServices.entrySet()) {
            String profileId = e.getKey();
            String label = MainController.profileLabel(store, profileId, "OneDrive");
            LazyRemoteTreeItem node = new LazyRemoteTreeItem(
                FileItem.ofOneDrive(label, "/", true, profileId), mc);
            node.setExpanded(false);
            root.getChildren().add(node);
        }
        // Google Photos sources get a single plain row each, with no children and no lazy loading.
        for (var e : mc.googlePhotosServices.entrySet()) {
            String profileId = e.getKey();
            // The last argument to profileLabel is the fallback name when the profile has no
            // stored label.
            String label = MainController.profileLabel(store, profileId, "Google Photos");
            // One plain entry per Google Photos source; no lazy levels here.
            root.getChildren().add(new TreeItem<>(
                FileItem.ofGooglePhotos(label, null, true, 0L, 0L, profileId)));
        }
        // Dropped-profile rows, hidden while the profile is live.
        for (var e : mc.droppedProfiles.entrySet()) {
            // A profile that has reconnected is live and already has its normal branch, so its
            // dropped row is skipped.
            if (!mc.isProfileLive(e.getKey())) {
                root.getChildren().add(new DroppedTreeItem(e.getKey(), e.getValue(), store));
            }
        }
        // Offline branch: every pinned offline root as a top-level node, lazily
        // descending through the cached rows. Header only when pins exist.
        List<OfflinePins.Pin> offlinePins = OfflinePins.get().all();
        // Offline header and rows appear only when pins exist; each pin becomes its own top-level
        // node rooted at the pin path.
        if (!offlinePins.isEmpty()) {
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.offline")));
            for (OfflinePins.Pin p : offlinePins) {
                // The node for a pin starts at pin.root(); revealOfflineNode later searches
                // top-level nodes by pin equality.
                root.getChildren().add(new OfflineTreeItem(p, p.root()));
            }
        }
        // Mobile branch — a placeholder row when no device is connected.
        if (MobileDevices.isAvailable()) {
            // When mobile support is available the Devices header is shown even with no device
            // connected.
            root.getChildren().add(new HeaderTreeItem(Messages.t("tree.section.devices")));
            List<MobileDevice> devices = MobileDevices.get().listDevices();
            // With no device, a placeholder row keeps the empty section from looking broken.
            if (devices.isEmpty()) {
                root.getChildren().add(new TreeItem<>(
                    FileItem.placeholder(Messages.t("tree.section.devices_empty"))));
            } else {
                for (MobileDevice d : devices) {
                    root.getChildren().add(new LazyMobileTreeItem(d.displayName(), d.id(), "/", mc));
                }
            }
        }
        // Trash branch — always last, always present; an empty trash shows a
        // placeholder row.
        TrashRootTreeItem trashRoot = new TrashRootTreeItem(
            FileItem.placeholder(Messages.t("tree.trash")));
        // Each known trash root becomes a lazy local folder labelled with the trash root's own
        // label.
        for (TrashService.TrashRoot tr : TrashService.knownRoots(volumes)) {
            trashRoot.getChildren().add(new LazyLocalTreeItem(tr.filesDir(), tr.label()));
        }
        // The empty placeholder is later removed by addRemoteTrashBranchesAsync if a remote trash
        // is found.
        if (trashRoot.getChildren().isEmpty()) {
            trashRoot.getChildren().add(new TreeItem<>(
                FileItem.placeholder(Messages.t("tree.trash_empty"))));
        }
        // Remote trash branches attach asynchronously.
        addRemoteTrashBranchesAsync(trashRoot);
        // Starts collapsed, so its children are only listed when opened.
        trashRoot.setExpanded(false);
        // Added last, after every other branch, so it is the final top-level node.
        root.getChildren().add(trashRoot);
        return root;
    }

    /**
     * Append every reachable remote profile's trash locations to the already-built
     * trash branch, ASYNC and SILENTLY — a profile whose lookup fails simply
     * contributes no node. Called once per tree build; refreshTrashBranch re-runs it.
     */
    private void addRemoteTrashBranchesAsync(TreeItem<FileItem> trashRoot) {
        // No remote adapters means no background work and no generation bump.
        List<RemoteAdapter> adapters = mc.allRemoteAdapters();
        if (adapters.isEmpty()) return;
        // Generation stamp — a stale completion drops itself instead of double-adding.
        int gen = ++trashGen;
        // Each adapter gets its own background task, so a slow or failing profile does not delay
        // the others.
        for (RemoteAdapter adapter : adapters) {
            // Paths the panes currently show on this profile, handed to trash discovery.
            List<String> prefer = openRemotePathsOn(adapter);
            // The preferred paths were captured on the calling thread, so the task does not read
            // pane state itself.
            mc.executor.submit(() -> {
                List<TrashService.TrashRoot> roots;
                try {
                    // Discovery may throw for an unreachable profile; that profile just
                    // contributes nothing.
                    roots = TrashService.remoteTrashRoots(adapter, prefer);
                } catch (Exception ex) {
                    // Logged at debug level only, matching the silent behaviour this method
                    // promises.
                    log.debug("[trash] " + adapter.backendName() + ": no trash found: " + ex);
                    return;
                }
                log.debug("[trash] " + adapter.backendName()
                        + " (" + adapter.getProfileId() + "): "
                        + roots.size() + " trash location(s) "
                        + roots.stream().map(TrashService.TrashRoot::trashPath).toList());
                // No trash found means no UI update and no overview refresh.
                if (roots.isEmpty()) return;
                // Tree changes must happen on the JavaFX thread, so the results are applied in
                // runLater.
                Platform.runLater(() -> {
                    // A completion is dropped when the branch has been detached or a later pass
                    // has bumped trashGen.
                    if (trashRoot.getParent() == null || gen != trashGen) {
                        return; // tree rebuilt meanwhile or this pass was superseded
                    }
                    // Drop non-folder placeholder rows (e.g. the empty-trash row)
                    // before adding the remote branches.
                    trashRoot.getChildren().removeIf(ch ->
                            ch.getValue() != null
                            && ch.getValue().getLocalFile() == null
                            && !ch.getValue().isDirectory());
                    // Each remote trash is listed at its trash path plus "/files": a trash path
                    // /srv/.trash becomes /srv/.trash/files. The empty placeholder removed just
                    // above is a row with no local file that is not a directory.
                    for (TrashService.TrashRoot r : roots) {
                        trashRoot.getChildren().add(new LazyRemoteTreeItem(
                                FileItem.ofRemote(adapter.source(), r.label(),
                                        r.trashPath() + "/files", true, adapter.getProfileId()), mc));
                    }
                    // Open trash overviews are rebuilt so they include the newly attached remote
                    // branches.
                    refreshTrashOverviews(trashRoot);
                });
            });
        }
    }

    /** Rebuild the trash branch, re-discovering remote trash locations. */
    void refreshTrashBranch() { refreshTrashBranch(true); }

    /**
     * Re-list the trash content under the existing branch node; with
     * {@code refetchRemote} false the current remote branches are kept as they are.
     */
    void refreshTrashBranch(boolean refetchRemote) {
        // Nothing to refresh when the tree or its trash branch has not been built.
        TrashRootTreeItem trashRoot = trashNode();
        if (trashRoot == null) return;
        // The expansion state is saved and re-applied at the end, since clearing children can
        // change it.
        boolean wasExpanded = trashRoot.isExpanded();
        javafx.scene.control.MultipleSelectionModel<TreeItem<FileItem>> sm =
            folderTreeView.getSelectionModel();
        // Captured before the children are cleared, since clearing can drop or move the selection.
        TreeItem<FileItem> wasSelected = sm.getSelectedItem();
        // Only a selection strictly inside the branch needs re-pointing; the branch node itself
        // survives the rebuild unchanged.
        boolean selectionWasInTrash = wasSelected != null
            && wasSelected != trashRoot && underTrashNode(wasSelected);
        // The selected row's local file is used to find a matching fresh row after the rebuild.
        File selectedDir = selectedLocalDir();
        boolean prevSyncing = syncingTreeSelection;
        // Clearing children changes the selection, and the guard stops those changes from
        // navigating a pane; the previous value is restored rather than forced false.
        syncingTreeSelection = true;
        try {
            // With refetchRemote false, the existing remote branch objects are kept and re-added
            // after the fresh local ones.
            List<TreeItem<FileItem>> remote = refetchRemote ? List.of() : trashRoot.getChildren().stream()
                    .filter(ch -> ch instanceof LazyRemoteTreeItem).toList();
            // Local trash folders are recreated from scratch, discarding their expansion state.
            trashRoot.getChildren().clear();
            for (TrashService.TrashRoot tr
                    : TrashService.knownRoots(MainController.listMountedVolumes())) {
                trashRoot.getChildren().add(new LazyLocalTreeItem(tr.filesDir(), tr.label()));
            }
            // Remote branches follow the local ones, the same order addRemoteTrashBranchesAsync
            // produces.
            trashRoot.getChildren().addAll(remote);
            // The placeholder is added only when no local or remote trash is left.
            if (trashRoot.getChildren().isEmpty()) {
                trashRoot.getChildren().add(
                        new TreeItem<>(FileItem.placeholder(Messages.t("tree.trash_empty"))));
            }
            // Local trash folders come back as FRESH TreeItem instances, so an
            // in-trash selection is re-pointed to the matching fresh row, or dropped.
            if (selectionWasInTrash) {
                // A selected remote trash row kept through the rebuild is the same object and
                // still attached, so it is reselected as is.
                TreeItem<FileItem> match = equivalentAfterRebuild(
                        folderTreeView.getRoot(), trashRoot, wasSelected, selectedDir);
                sm.clearSelection();
                // With no match the selection stays cleared rather than jumping elsewhere.
                if (match != null) sm.select(match);
            }
        } finally {
            // Restored in finally so an exception during the rebuild cannot leave navigation
            // disabled.
            syncingTreeSelection = prevSyncing;
        }
        // The remote refetch runs after the guard is released; its results arrive later on the
        // JavaFX thread.
        if (refetchRemote) addRemoteTrashBranchesAsync(trashRoot);
        // Re-applied after all children are in place.
        trashRoot.setExpanded(wasExpanded);
        // Refreshes overviews with the local content now; remote results refresh them again when
        // they arrive.
        refreshTrashOverviews(trashRoot);
    }

    /** The synthetic trash tree node, if it exists. */
    private TrashRootTreeItem trashNode() {
        if (folderTreeView == null || folderTreeView.getRoot() == null) return null;
        // Only top-level children are scanned; the trash branch is never nested.
        for (TreeItem<FileItem> c : folderTreeView.getRoot().getChildren()) {
            if (c instanceof TrashRootTreeItem t) return t;
        }
        return null;
    }

    /**
     * After a trash-branch rebuild: the tree node an in-trash selection should
     * move to — the old object itself when still attached, else the first fresh
     * trash child whose folder equals or contains the old selection's file, else null.
     */
    static TreeItem<FileItem> equivalentAfterRebuild(TreeItem<FileItem> treeRoot,
            TreeItem<FileItem> trashRoot, TreeItem<FileItem> old, File oldFile) {
        // A node still reachable from the root by its parent chain is kept as the selection.
        if (old != null && isAttached(old, treeRoot)) return old;
        // Without the old file there is nothing to match fresh local rows against.
        if (oldFile == null) return null;
        for (TreeItem<FileItem> c : trashRoot.getChildren()) {
            File cf = c.getValue() == null ? null : c.getValue().getLocalFile();
            // Path.startsWith compares whole components: old selection /x/files/a/b matches the
            // fresh row /x/files, while /x/filesa would not; the first matching child wins.
            if (cf != null
                    && (cf.equals(oldFile)
                        || oldFile.toPath().startsWith(cf.toPath()))) {
                return c;
            }
        }
        return null;
    }

    /** Whether the item is the given ancestor node or one of its descendants. */
    static boolean isAttached(TreeItem<FileItem> item, TreeItem<FileItem> ancestor) {
        // Identity comparison, walking up from the item itself, so two distinct nodes with equal
        // values never count as the same.
        for (TreeItem<?> t = item; t != null; t = t.getParent()) {
            if (t == ancestor) return true;
        }
        return false;
    }

    /** Reopen the trash overview of a pane from the current trash branch. */
    void reopenTrashOverview(PaneState ps) {
        TrashRootTreeItem trashRoot = trashNode();
        // With no trash branch the overview opens with an empty list.
        mc.openTrashOverview(trashRoot == null
                ? java.util.List.of() : trashBranchItems(trashRoot), ps);
    }

    /** Rebuild OPEN trash overviews (both panes) against the current branch content. */
    private void refreshTrashOverviews(TreeItem<FileItem> trashRoot) {
        for (PaneState ps : new PaneState[] { mc.pane1, mc.pane2 }) {
            // Only panes whose virtual view is the trash overview are reopened; other panes are
            // left alone.
            if (ps != null && ps.virtualView != null && ps.virtualView.isTrash()) {
                mc.openTrashOverview(trashBranchItems(trashRoot), ps);
            }
        }
    }

    /**
     * Select the synthetic trash branch without navigating; the selection is left
     * alone when it already is the branch or a non-folder row directly under it.
     */
    private void selectTrashNode() {
        TrashRootTreeItem trashRoot = trashNode();
        if (trashRoot == null) return;
        javafx.scene.control.MultipleSelectionModel<TreeItem<FileItem>> sm =
            folderTreeView.getSelectionModel();
        // Read before any change so the already-in-trash case can return early.
        TreeItem<FileItem> sel = sm.getSelectedItem();
        // A non-folder row directly under the branch also routes to the trash overview, so it is
        // left selected.
        if (sel == trashRoot || (sel != null && sel.getParent() == trashRoot
                && sel.getValue() != null && !sel.getValue().isDirectory())) {
            return; // already pointing into the trash branch — leave it untouched
        }
        boolean prev = syncingTreeSelection;
        // The guard keeps this programmatic select from reaching the navigation listener.
        syncingTreeSelection = true;
        try {
            sm.clearSelection();
            sm.select(trashRoot);
        } finally {
            syncingTreeSelection = prev;
        }
    }

    /** Remote directories the open panes currently show on this adapter's profile. */
    private List<String> openRemotePathsOn(RemoteAdapter adapter) {
        // At most two entries, one per pane on this profile with a known remote path.
        List<String> paths = new ArrayList<>();
        for (PaneState ps : new PaneState[] { mc.pane1, mc.pane2 }) {
            // Comparing with the adapter's profile id first tolerates panes whose remoteProfileId
            // is null.
            if (ps != null && adapter.getProfileId().equals(ps.remoteProfileId)
                    && ps.remotePath != null) {
                paths.add(ps.remotePath);
            }
        }
        return paths;
    }

    /** Folder children of the trash branch. */
    private static List<FileItem> trashBranchItems(TreeItem<FileItem> trashRoot) {
        List<FileItem> out = new ArrayList<>();
        // Only directory values are included, so placeholders and non-folder rows never reach the
        // overview.
        for (TreeItem<FileItem> c : trashRoot.getChildren()) {
            FileItem v = c.getValue();
            if (v != null && v.isDirectory()) out.add(v);
        }
        return out;
    }

    /** Reconnect + Disconnect entries for a remote profile row. */
    private MenuItem[] connectionMenuItems(String profileId) {
        // Fresh MenuItems on every call, so each menu that receives them owns its own instances.
        MenuItem reconnect = MainController.mi("\u21BB", Messages.t("tree.context.reconnect"));
        reconnect.setOnAction(e -> mc.reconnectProfile(profileId));
        MenuItem disconnect = MainController.mi("\u23CF", Messages.t("tree.context.disconnect"));
        disconnect.setOnAction(e -> mc.disconnectFromSidebar(profileId));
        return new MenuItem[] { reconnect, disconnect };
    }

    private ContextMenu buildOfflineContextMenu(OfflineTreeItem off) {
        ContextMenu m = MainController.scaledMenu();
        MenuItem syncNow = MainController.mi("\u21C5", Messages.t("offline.sync_now"));
        // The true argument is passed for a user-requested sync of the pin's source and profile.
        syncNow.setOnAction(e -> mc.syncOffline(off.pin.source(), off.pin.profileId(), true));
        m.getItems().add(syncNow);
        // Remove is offered only on the pin root; folders below it only sync.
        if (off.path.equals(off.pin.root())) {
            MenuItem remove = MainController.mi("\u2715", Messages.t("offline.remove"));
            remove.setOnAction(e -> mc.confirmRemoveOfflinePin(off.pin, null, null));
            m.getItems().addAll(new SeparatorMenuItem(), remove);
        }
        return m;
    }

    /**
     * Reveal a pane's current path inside the pinned offline tree when the pane's
     * backend is not connected and a pin covers the path. Returns false when the
     * caller should fall back to the normal remote reveal.
     */
    private boolean revealOfflineNode(PaneState ps) {
        // Returns false on any missing piece so the caller goes on with its normal reveal.
        if (ps == null || ps.remoteType == null || ps.remoteProfileId == null
                || folderTreeView == null || folderTreeView.getRoot() == null) return false;
        FileItem.Source src = RemoteBackends.sourceOf(ps.remoteType);
        if (src == null) return false;
        RemoteAdapter adapter = mc.adapterFor(src, ps.remoteProfileId);
        // A connected backend means the live tree applies, so the offline branch is not used.
        if (adapter != null && adapter.isConnected()) return false; // online → normal reveal
        // The pane path is normalised the same way pin roots are, so the path comparisons below
        // line up.
        String target = OfflinePins.normalizeRoot(ps.remotePath);
        // Finds a pin whose folder covers the target on this source and profile, or null when none
        // does.
        OfflinePins.Pin pin = OfflinePins.get()
                .coveringFolder(src, ps.remoteProfileId, target);
        if (pin == null) return false;
        // Find the top-level node for this pin.
        OfflineTreeItem node = null;
        for (TreeItem<FileItem> c : folderTreeView.getRoot().getChildren()) {
            // Top-level nodes are matched by pin equality, not by path.
            if (c instanceof OfflineTreeItem t && t.pin.equals(pin)) { node = t; break; }
        }
        // Returning true without selecting stops the caller from falling back to the remote reveal
        // while the offline branch is missing.
        if (node == null) return true; // branch not built yet — don't fall back
        // Descend through the pin's cached rows toward the exact path.
        while (!node.path.equals(target) && pin.recursive()) {
            // The descent only runs for recursive pins, since only they have children; loading
            // reads the offline store synchronously, so the loop continues at once.
            node.ensureLoaded();
            OfflineTreeItem next = null;
            for (TreeItem<FileItem> c : node.getChildren()) {
                // The separator in the prefix check stops /a/b from matching target /a/bc while
                // still matching /a/b/c.
                if (c instanceof OfflineTreeItem t
                        && (target.equals(t.path) || target.startsWith(t.path + "/"))) {
                    next = t; break;
                }
            }
            // With no deeper match the deepest node reached so far is selected.
            if (next == null) break;
            node = next;
        }
        boolean prev = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            // Ancestors are expanded, not the node itself, so the selected row becomes visible
            // without opening it.
            for (TreeItem<FileItem> p = node.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
        } finally {
            syncingTreeSelection = prev;
        }
        // True tells the caller the offline branch handled the reveal, even when it stopped short
        // of the exact path.
        return true;
    }

    void syncTreeNodeToDisk(File targetDir) {
        // A null view or directory makes this a silent no-op.
        if (folderTreeView == null || targetDir == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // Sync-only: bring the EXISTING node's subfolders in line with disk, with no
        // selection change, navigation or expansion.
        LazyLocalTreeItem item = findLazyLocalItem(root, targetDir);
        // Only an existing loaded or unloaded node is synced; a folder with no tree node is
        // ignored rather than created.
        boolean changed = item != null && item.syncFromDisk();
        if (MainController.TREE_DEBUG) System.out.println("[treedebug] syncTreeNodeToDisk("
                + targetDir + "): " + (item == null ? "no tree node for this dir"
                : changed ? "SUBFOLDERS CHANGED -> node rebuilt" : "already matches disk, untouched"));
    }

    void refreshTreeNodeFor(File targetDir) {
        if (folderTreeView == null || targetDir == null) return;
        // The media verdict is rechecked before the tree is touched, even when no tree node exists
        // for the folder.
        mc.reverifyHasMediaAfterChange(targetDir);
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // Only this dir's children are re-listed; other branches keep their state.
        LazyLocalTreeItem item = findLazyLocalItem(root, targetDir);
        // Other branches keep their children and expansion untouched.
        if (item != null) {
            // Captured before the sync, because a rebuild may detach the selected row.
            File selBefore = selectedLocalDir();
            boolean changed = item.syncFromDisk();
            // Expanding triggers the node's listener, which loads or re-syncs it, so the new state
            // becomes visible.
            if (!item.isExpanded()) item.setExpanded(true);
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] refreshTreeNodeFor(" + targetDir
                    + "): " + (changed ? "SUBFOLDERS CHANGED -> children rebuilt" : "subfolders unchanged -> kept as-is"));
            // A rebuild may detach a selected child; re-sync the tree to the active pane.
            if (changed && selBefore != null && !selBefore.equals(targetDir)) {
                // Runs only when children changed and a row other than this folder was selected,
                // since only then could the selected row have been replaced.
                syncTreeToActivePane();
            }
        }
        // Repaint the visible rows (fresh dim flags).
        folderTreeView.refresh();
    }

    /** Path of the folder row currently selected in the tree (null if none). */
    private File selectedLocalDir() {
        // Reads the view directly, so callers must have built it first.
        TreeItem<FileItem> sel = folderTreeView.getSelectionModel().getSelectedItem();
        FileItem v = sel == null ? null : sel.getValue();
        return v == null ? null : v.getLocalFile();
    }

    void refreshPhotosNode(String collectionId) {
        // Before the tree exists there is no node to reload.
        if (folderTreeView == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // A null id finds the library root node.
        LazyPhotosTreeItem item = findPhotosTreeItem(root, collectionId);
        if (item != null) {
            reloadPhotosNodeGuarded(item);
        }
    }

    /**
     * Select, reload and expand a Photos tree node with the selection listener
     * suppressed, so the sidebar doesn't drive navigation.
     */
    private void reloadPhotosNodeGuarded(LazyPhotosTreeItem item) {
        boolean prev = syncingTreeSelection;
        // The select and reload below would otherwise reach the navigation listener.
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            // Selection happens before reload, so the node stays selected while its children are
            // replaced.
            folderTreeView.getSelectionModel().select(item);
            // Reload resets the children to a Loading row and, when expanded, starts a new
            // listing.
            item.reload();
            item.setExpanded(true);
        } finally {
            syncingTreeSelection = prev;
        }
    }

    /**
     * Reload the Photos node that lists the given asset id as a child; without
     * one, reload the library root node.
     */
    void refreshPhotosNodeContaining(String targetId) {
        // A null target id cannot match anything, so the method returns at once.
        if (folderTreeView == null || targetId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // With no loaded parent listing the target, the library root is reloaded instead.
        LazyPhotosTreeItem parent = findPhotosParentOf(root, targetId);
        if (parent != null) reloadPhotosNodeGuarded(parent);
        else refreshPhotosNode(null);
    }

    private LazyPhotosTreeItem findPhotosParentOf(TreeItem<FileItem> cur, String targetId) {
        // Only children already loaded under a Photos node are checked; nothing is fetched.
        if (cur instanceof LazyPhotosTreeItem item) {
            for (TreeItem<FileItem> child : item.getChildren()) {
                FileItem v = child.getValue();
                if (v != null && targetId.equals(v.getPhotosAssetId())) return item;
            }
        }
        // Searches the whole tree, not just the Photos branch, and returns the first parent found
        // depth-first.
        for (TreeItem<FileItem> child : cur.getChildren()) {
            LazyPhotosTreeItem found = findPhotosParentOf(child, targetId);
            if (found != null) return found;
        }
        return null;
    }

    private LazyPhotosTreeItem findPhotosTreeItem(TreeItem<FileItem> cur, String collectionId) {
        // Objects.equals lets a null id match the library root node.
        if (cur instanceof LazyPhotosTreeItem item && Objects.equals(item.collectionId(), collectionId)) {
            return item;
        }
        for (TreeItem<FileItem> child : cur.getChildren()) {
            LazyPhotosTreeItem found = findPhotosTreeItem(child, collectionId);
            if (found != null) return found;
        }
        return null;
    }

    void refreshRemoteTreeNode(FileItem.Source source, String profileId, String remotePath) {
        // A missing source or profile makes this a no-op.
        if (folderTreeView == null || source == null || profileId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // A null path means the profile root; the trailing slash is stripped so stored and
        // requested paths compare equal.
        String target = MainController.stripTrailingSlash(remotePath == null ? "/" : remotePath);
        TreeItem<FileItem> item = findRemoteTreeItem(root, source, profileId, target);
        if (item instanceof LazyRemoteTreeItem remoteItem) {
            // Expansion is captured before reload so it can be re-applied afterwards.
            boolean wasExpanded = remoteItem.isExpanded();
            boolean prev = syncingTreeSelection;
            syncingTreeSelection = true;
            try {
                // Reload bumps the node's generation, so a listing still in flight for the old
                // children is discarded.
                remoteItem.reload();
                // Restores the expansion so the node's folders are listed again.
                if (wasExpanded) remoteItem.setExpanded(true);
            } finally {
                syncingTreeSelection = prev;
            }
        }
    }

    /**
     * Select the tree node for a remote folder if it is currently present in the
     * tree. Fetches no folders; no-op when the node isn't there.
     */
    void selectRemoteTreeNode(FileItem.Source source, String profileId, String remotePath) {
        if (folderTreeView == null || source == null || profileId == null) return;
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        String target = MainController.stripTrailingSlash(remotePath == null ? "/" : remotePath);
        TreeItem<FileItem> item = findRemoteTreeItem(root, source, profileId, target);
        // When the node is absent nothing happens; callers that must not navigate set
        // syncingTreeSelection first, as the delete handler does.
        if (item != null) {
            // Clearing first keeps a multi-selection from surviving alongside the new row.
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(item);
        }
    }

    /**
     * Depth-first search for the already-loaded tree node of one remote folder,
     * matched by source + profile + path without trailing slash.
     */
    private static TreeItem<FileItem> findRemoteTreeItem(TreeItem<FileItem> cur,
            FileItem.Source source, String profileId, String target) {
        // Null-value rows such as headers and placeholders are skipped, but their children are
        // still searched.
        if (cur.getValue() != null) {
            FileItem it = cur.getValue();
            if (!it.isLocal() && !it.isParentNav() && !it.isHeader()) {
                // The source selects which path accessor to read; an item of another backend
                // yields null and cannot match.
                String p = switch (source) {
                    case WEBDAV -> it.isWebDAV() ? it.getWebdavPath() : null;
                    case SFTP -> it.isSFTP() ? it.getSftpPath() : null;
                    case DROPBOX -> it.isDropbox() ? it.getDropboxPath() : null;
                    case ONEDRIVE -> it.isOneDrive() ? it.getOneDrivePath() : null;
                    default -> null;
                };
                // A match needs the same profile as well as the same path without trailing slash.
                if (p != null && profileId.equals(it.getProfileId())
                        && target.equals(MainController.stripTrailingSlash(p))) {
                    return cur;
                }
            }
        }
        // Depth-first over loaded children only; the trash branch is searched too, and the first
        // match wins.
        for (TreeItem<FileItem> child : cur.getChildren()) {
            TreeItem<FileItem> found = findRemoteTreeItem(child, source, profileId, target);
            if (found != null) return found;
        }
        return null;
    }

    /** Depth-first search for the LazyLocalTreeItem whose local file equals the given dir. */
    private static LazyLocalTreeItem findLazyLocalItem(TreeItem<FileItem> cur, File dir) {
        // Only LazyLocalTreeItem nodes match; the search covers every loaded branch, including the
        // trash.
        if (cur instanceof LazyLocalTreeItem item) {
            File f = item.getValue() != null ? item.getValue().getLocalFile() : null;
            if (f != null && f.equals(dir)) return item;
        }
        // The first match in depth-first order is returned.
        for (TreeItem<FileItem> child : cur.getChildren()) {
            LazyLocalTreeItem found = findLazyLocalItem(child, dir);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Expand the tree down to a local directory and select it without navigating.
     * Leaves the selection untouched when a step along the path isn't found.
     */
    void revealTreeNodeFor(File targetDir) {
        // A null view or directory makes this a no-op.
        if (folderTreeView == null || targetDir == null) return;
        // Re-selecting the current row would only cause extra work, so it returns early.
        if (targetDir.equals(selectedLocalDir())) return;
        if (MainController.TREE_DEBUG) log.info("[treedebug] revealTreeNodeFor(" + targetDir + ")");
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        // Top-level local branch that contains the target.
        LazyLocalTreeItem top = null;
        // Top-level branches are tried in tree order, home first and then drives; the first whose
        // folder contains the target is used.
        for (TreeItem<FileItem> c : root.getChildren()) {
            if (c instanceof LazyLocalTreeItem t
                    && t.getValue() != null && t.getValue().getLocalFile() != null) {
                File base = t.getValue().getLocalFile();
                // Path.startsWith is component-based, so /home/u does not contain /home/u2.
                if (targetDir.equals(base) || targetDir.toPath().startsWith(base.toPath())) {
                    top = t;
                    break;
                }
            }
        }
        // A target under no top-level branch leaves the selection unchanged.
        if (top == null) return;
        List<File> chain = new ArrayList<>();
        // The chain lists every folder between this base and the target.
        File base = top.getValue().getLocalFile();
        // Walks up from the target: base /home/u and target /home/u/a/b give [b, a], which the
        // reverse below turns into [a, b].
        for (File f = targetDir; f != null && !f.equals(base); f = f.getParentFile()) {
            chain.add(f);
        }
        // After reversal the steps run from just below the base down to the target.
        Collections.reverse(chain);
        LazyLocalTreeItem cur = top;
        // Expanding loads the children synchronously from disk, so the first step can be found at
        // once.
        if (!cur.isExpanded()) cur.setExpanded(true);
        for (File step : chain) {
            LazyLocalTreeItem next = null;
            // Children are matched by File.equals, the same rule findLazyLocalItem uses.
            for (TreeItem<FileItem> c : cur.getChildren()) {
                if (c instanceof LazyLocalTreeItem t && t.getValue() != null
                        && t.getValue().getLocalFile() != null
                        && t.getValue().getLocalFile().equals(step)) {
                    next = t;
                    break;
                }
            }
            // A missing step, for example a hidden folder when hidden folders are not shown,
            // leaves the selection where it was.
            if (next == null) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealTreeNodeFor: step NOT FOUND ("
                        + step + ") \u2014 selection left where it was");
                return;
            }
            // Intermediate folders are expanded to load their children; the target itself is
            // selected but left collapsed.
            if (!next.isExpanded() && !step.equals(targetDir)) next.setExpanded(true);
            cur = next;
        }
        // The guard is released in finally after the select, so this reveal never navigates a
        // pane.
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(cur);
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealTreeNodeFor: selected "
                    + treeDbgItem(cur) + " row=" + folderTreeView.getRow(cur));
        } finally {
            syncingTreeSelection = false;
        }
        // Scrolling is deferred until the expansion above has been laid out.
        scrollTreeIntoViewIfNeeded(cur);
    }

    /** Scroll the row into view on the next pulse, centring it, unless it is already visible. */
    private void scrollTreeIntoViewIfNeeded(TreeItem<FileItem> item) {
        // Runs after the current pulse, when rows added by expansion have their indices.
        if (folderTreeView == null || item == null) return;
        Platform.runLater(() -> {
            // Looked up inside the deferred task because expansion may have shifted row numbers.
            int row = folderTreeView.getRow(item);
            // -1 means the item is not currently shown, for example under a collapsed ancestor.
            if (row < 0) return;
            // The VirtualFlow from the TreeView skin gives the visible range; without it the code
            // falls back to scrollTo.
            if (folderTreeView.lookup(".virtual-flow") instanceof VirtualFlow<?> flow) {
                IndexedCell<?> first = flow.getFirstVisibleCell();
                IndexedCell<?> last = flow.getLastVisibleCell();
                if (first != null && last != null) {
                    int firstIdx = first.getIndex();
                    int lastIdx = last.getIndex();
                    // A row already on screen is not scrolled, so the list does not jump.
                    if (row >= firstIdx && row <= lastIdx) return;
                    // Centring: first 10 and last 29 make 20 visible rows, so row 100 scrolls to
                    // top row 100 − 10 = 90; Math.max keeps the top at 0 or above.
                    flow.scrollToTop(Math.max(0, row - Math.max(1, lastIdx - firstIdx + 1) / 2));
                    return;
                }
            }
            // Fallback when the flow or its visible cells are unavailable; scrollTo places the row
            // at the top.
            folderTreeView.scrollTo(row);
        });
    }

    /**
     * Expand the tree down to a remote folder, loading each level as needed, and
     * select it without navigating.
     */
    void revealRemoteTreeNode(FileItem.Source source, String profileId, String remotePath) {
        // A missing source or profile makes this a no-op.
        if (folderTreeView == null || source == null || profileId == null) return;
        // A reveal for the already-selected folder would restart the descent, so it returns early.
        if (remoteNodeAlreadySelected(source, profileId, remotePath)) return;
        if (MainController.TREE_DEBUG) log.info("[treedebug] revealRemoteTreeNode(" + source + ", "
                + profileId + ", " + remotePath + ")");
        TreeItem<FileItem> root = folderTreeView.getRoot();
        if (root == null) return;
        String target = MainController.stripTrailingSlash(remotePath == null ? "/" : remotePath);
        TreeItem<FileItem> branch = null;
        // Only top-level children are searched for the profile's branch.
        for (TreeItem<FileItem> c : root.getChildren()) {
            if (matchesRemoteBranch(c, source, profileId)) {
                branch = c;
                break;
            }
        }
        // With no branch for the profile the selection stays where it was.
        if (branch == null) {
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: profile branch NOT FOUND"
                    + " \u2014 tree selection left where it was (stale 'you are here')");
            return;
        }
        // Cumulative path prefixes, one per level below the profile root.
        List<String> steps = new ArrayList<>();
        // Cumulative steps: target /a/b/c gives /a, /a/b and /a/b/c; target / gives no steps and
        // selects the branch itself.
        if (!target.equals("/") && !target.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String segment : target.split("/")) {
                if (!segment.isEmpty()) {
                    sb.append('/').append(segment);
                    steps.add(sb.toString());
                }
            }
        }
        // Expanding the branch starts its listing, which the first descent step waits for.
        if (!branch.isExpanded()) branch.setExpanded(true);
        // Incrementing remoteRevealGen cancels any descent still waiting from an earlier reveal.
        descendRemote(branch, steps, 0, target, ++remoteRevealGen);
    }

    private void descendRemote(TreeItem<FileItem> node, List<String> steps, int index, String target, int gen) {
        // A newer reveal or a missing view stops this chain.
        if (gen != remoteRevealGen || folderTreeView == null) return;
        // All steps consumed means this node is the target.
        if (index >= steps.size()) {
            selectRevealedRemote(node);
            return;
        }
        String step = steps.get(index);
        // The continuation runs after this node's children are listed, possibly much later on the
        // JavaFX thread.
        Runnable next = () -> {
            // Rechecked because a newer reveal may have started while the listing ran.
            if (gen != remoteRevealGen) return;
            TreeItem<FileItem> child = null;
            for (TreeItem<FileItem> c : node.getChildren()) {
                FileItem v = c.getValue();
                // Children are matched by their backend path without trailing slash against the
                // cumulative step.
                if (v != null && step.equals(MainController.stripTrailingSlash(RemoteBackends.pathOf(v)))) {
                    child = c;
                    break;
                }
            }
            // A missing step leaves the selection unchanged and ends the chain.
            if (child == null) {
                if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: step NOT FOUND ("
                        + step + ") \u2014 selection left where it was (stale 'you are here')");
                return;
            }
            // Intermediate folders are expanded so their listing starts; the target stays
            // collapsed.
            if (!child.isExpanded() && !step.equals(target)) child.setExpanded(true);
            descendRemote(child, steps, index + 1, target, gen);
        };
        // Lazy remote nodes continue once their children are listed.
        if (node instanceof LazyRemoteTreeItem lazy) {
            // Runs the continuation at once when already loaded, otherwise after the listing;
            // after a failed listing the continuation is dropped and the selection is left as it
            // was.
            lazy.ensureLoaded(next);
        } else {
            next.run();
        }
    }

    private void selectRevealedRemote(TreeItem<FileItem> node) {
        // The guard is released in finally, so a revealed remote row never navigates.
        syncingTreeSelection = true;
        try {
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
            if (MainController.TREE_DEBUG) System.out.println("[treedebug] revealRemoteTreeNode: selected "
                    + treeDbgItem(node) + " row=" + folderTreeView.getRow(node));
        } finally {
            syncingTreeSelection = false;
        }
        // Scrolls on the next pulse, after the expanded levels are laid out.
        scrollTreeIntoViewIfNeeded(node);
    }

    private static boolean matchesRemoteBranch(TreeItem<FileItem> node, FileItem.Source source, String profileId) {
        FileItem v = node.getValue();
        // The profile must match before the source flag is checked.
        if (v == null || !profileId.equals(v.getProfileId())) return false;
        return switch (source) {
            case WEBDAV -> v.isWebDAV();
            case SFTP -> v.isSFTP();
            case DROPBOX -> v.isDropbox();
            case ONEDRIVE -> v.isOneDrive();
            default -> false;
        };
    }

    private boolean remoteNodeAlreadySelected(FileItem.Source source, String profileId, String remotePath) {
        TreeItem<FileItem> sel = folderTreeView.getSelectionModel().getSelectedItem();
        // Any remote row of the same profile and backend counts; its path decides below.
        if (sel == null || !matchesRemoteBranch(sel, source, profileId)) return false;
        String target = MainController.stripTrailingSlash(remotePath == null ? "/" : remotePath);
        String selPath = RemoteBackends.pathOf(sel.getValue());
        // Paths are compared without trailing slashes, with a null path counting as "/".
        return target.equals(MainController.stripTrailingSlash(selPath == null ? "/" : selPath));
    }

    /** Move the tree selection to whatever the active pane currently shows. */
    void syncTreeToActivePane() {
        PaneState active = mc.activePane();
        // A pane showing a virtual view has no folder in the tree; only the trash view has a node
        // to select.
        if (active != null && active.virtualView != null) {
            // Other virtual views leave the tree selection unchanged.
            if (active.virtualView.isTrash()) selectTrashNode();
            return;
        }
        if (MainController.TREE_DEBUG) log.info("[treedebug] syncTreeToActivePane: activePane=" + mc.activeGridPane
                + " split=" + mc.splitGridEnabled
                + " pane1=" + (mc.pane1.remoteType != null
                        ? mc.pane1.remoteType + ":" + mc.pane1.remotePath : String.valueOf(mc.currentLocalDir))
                + " pane2=" + (mc.pane2.remoteType != null
                        ? mc.pane2.remoteType + ":" + mc.pane2.remotePath : String.valueOf(mc.pane2.getSourceDir())));
        // Pane 2 counts as active only when the split grid is on; otherwise pane 1 is synced.
        if (mc.activeGridPane == 2 && mc.splitGridEnabled) {
            // An offline pin covering the pane path wins over the normal reveal while its backend
            // is offline.
            if (revealOfflineNode(mc.pane2)) return;
            if (mc.pane2.remoteType != null && mc.pane2.remoteProfileId != null) {
                FileItem.Source src = RemoteBackends.sourceOf(mc.pane2.remoteType);
                if (src != null) {
                    revealRemoteTreeNode(src, mc.pane2.remoteProfileId,
                            mc.pane2.remotePath == null ? "/" : mc.pane2.remotePath);
                }
            } else if (mc.pane2.getSourceDir() != null) {
                revealTreeNodeFor(mc.pane2.getSourceDir());
            }
        } else {
            if (revealOfflineNode(mc.pane1)) return;
            // Photos paths are revealed by asset id rather than by folder path.
            if (mc.isPhotosActive()) {
                revealPhotosTreeNode(mc.pane1.remotePath);
            } else if (!mc.isWebDAVActive() && !mc.isSFTPActive() && !mc.isDropboxActive() && !mc.isOneDriveActive()) {
                // A local pane reveals the current local directory when one is set.
                if (mc.currentLocalDir != null) revealTreeNodeFor(mc.currentLocalDir);
            } else {
                // Remote types without a known source produce no reveal.
                FileItem.Source src = RemoteBackends.sourceOf(mc.pane1.remoteType);
                if (src != null) {
                    revealRemoteTreeNode(src, mc.pane1.remoteProfileId,
                            mc.pane1.remotePath == null ? "/" : mc.pane1.remotePath);
                }
            }
        }
    }

    /** Select the Photos tree node for a Photos path, expanding its ancestors. */
    void revealPhotosTreeNode(String remotePath) {
        if (folderTreeView == null || folderTreeView.getRoot() == null) return;
        // The leaf segment of the Photos path yields the asset id; an empty id means the library
        // root.
        String photosId = MainController.photosIdOf(MainController.photosLeafSegment(remotePath));
        // An empty id is turned into null so findPhotosNodeById matches the root folder node.
        TreeItem<FileItem> node = findPhotosNodeById(folderTreeView.getRoot(),
                photosId.isEmpty() ? null : photosId);
        // Only loaded nodes are searched, so an unloaded collection leaves the selection
        // unchanged.
        if (node == null) return;
        boolean prev = syncingTreeSelection;
        syncingTreeSelection = true;
        try {
            for (TreeItem<FileItem> p = node.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
            folderTreeView.getSelectionModel().clearSelection();
            folderTreeView.getSelectionModel().select(node);
        } finally {
            syncingTreeSelection = prev;
        }
    }

    private TreeItem<FileItem> findPhotosNodeById(TreeItem<FileItem> cur, String photosId) {
        FileItem v = cur.getValue();
        if (v != null && v.isPhotos() && v.isDirectory()) {
            // Only Photos directory nodes can match; plain album rows are skipped.
            String assetId = v.getPhotosAssetId();
            // A null id matches the Photos folder node without an asset id.
            if (photosId == null ? assetId == null || assetId.isBlank() : photosId.equals(assetId)) {
                return cur;
            }
        }
        for (TreeItem<FileItem> child : cur.getChildren()) {
            TreeItem<FileItem> found = findPhotosNodeById(child, photosId);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Items dragged from a tree row: the whole tree selection when the row is part
     * of a multi-selection (minus items nested inside another selected item),
     * otherwise just the row's item.
     */
    private List<FileItem> treeDragPayload(FileItem item) {
        // Without a view only the row's own item is dragged.
        if (folderTreeView == null) return List.of(item);
        ObservableList<TreeItem<FileItem>> sel = folderTreeView.getSelectionModel().getSelectedItems();
        // Identity match: the dragged row must itself be in the selection, and the selection must
        // hold at least two rows.
        if (sel.stream().anyMatch(t -> t != null && t.getValue() == item) && sel.size() >= 2) {
            List<FileItem> values = sel.stream().filter(t -> t != null && t.getValue() != null)
                    .map(TreeItem::getValue).filter(v -> !v.isHeader() && !v.isParentNav()).toList();
            List<FileItem> out = new ArrayList<>();
            for (FileItem v : values) {
                // Items inside another selected item are dropped: selecting /a and /a/b drags only
                // /a, so the folder is not copied twice.
                if (values.stream().noneMatch(o -> o != v && isInside(v, o))) out.add(v);
            }
            // If filtering removes everything, the row's own item is dragged.
            return out.isEmpty() ? List.of(item) : out;
        }
        return List.of(item);
    }

    /** Whether {@code item} lies strictly below {@code container} by path. */
    private static boolean isInside(FileItem item, FileItem container) {
        String p = dragPathOf(item);
        String c = dragPathOf(container);
        // Equal paths are not inside each other, so a folder never excludes itself.
        if (p == null || c == null || p.equals(c)) return false;
        // The separator in the prefix makes /a contain /a/b but not /ab.
        return p.startsWith(c.endsWith("/") ? c : c + "/");
    }

    private static String dragPathOf(FileItem item) {
        // Local items compare by absolute file path.
        if (item.isLocal() && item.getLocalFile() != null) {
            return item.getLocalFile().getAbsolutePath();
        }
        // Remote items compare by their remote path; other items have no path and are never
        // nested.
        return item.isRemote() ? MainController.remotePathOf(item) : null;
    }

    /** Bring every expanded local node's subfolders in line with disk. */
    void syncExpandedNodes() {
        // No view or root means nothing to sync.
        if (folderTreeView == null || folderTreeView.getRoot() == null) return;
        syncExpandedNodes(folderTreeView.getRoot());
    }

    private static void syncExpandedNodes(TreeItem<FileItem> node) {
        for (TreeItem<FileItem> child : node.getChildren()) {
            // Collapsed children and their subtrees are skipped, so unopened branches cause no
            // disk access.
            if (!child.isExpanded()) continue;
            // Only local nodes follow disk; remote and other nodes are walked but not reloaded.
            if (child instanceof LazyLocalTreeItem local) local.syncFromDisk();
            syncExpandedNodes(child);
        }
    }

    /**
     * Delete one folder from the tree, then move panes out of it (or reload them)
     * and refresh the tree around its parent.
     */
    void handleDeleteFolderFromTree(FileItem item) {
        // Parent-navigation and header rows are ignored.
        if (item == null || item.isParentNav() || item.isHeader()) return;
        if (item.isLocal()) {
            // A local item without a file cannot be deleted from here.
            if (item.getLocalFile() == null) return;
            File dir = item.getLocalFile();
            // The parent is captured before deletion, since it is where panes and tree move
            // afterwards.
            File parent = dir.getParentFile();
            // The callback runs after the delete, so pane and tree updates see the folder already
            // gone.
            mc.fileActions.deleteItems(Collections.singletonList(item), deleted -> {
                // Pane 1 leaves the folder only when the current dir is the deleted folder or
                // below it and the parent still exists; otherwise it is reloaded in place.
                if (mc.currentLocalDir != null && MainController.isSameOrAncestor(dir, mc.currentLocalDir)
                        && parent != null && parent.isDirectory()) {
                    // If pane 1 shows local content it opens the parent; if it shows a remote or
                    // device location only the recorded local dir is moved.
                    if (mc.pane1.remoteType == null && mc.pane1.mobileDeviceId == null) {
                        mc.openLocalDirectory(parent);
                    } else {
                        mc.currentLocalDir = parent;
                    }
                } else {
                    // This branch also covers a missing parent, which reloads rather than opening
                    // a folder that no longer exists.
                    mc.reloadCurrentLocalDirectory();
                }
                // Pane 2 is handled the same way when the split grid is on, using loadIntoPane.
                if (mc.splitGridEnabled && mc.pane2 != null) {
                    File pane2Dir = mc.pane2.getSourceDir();
                    if (pane2Dir != null && MainController.isSameOrAncestor(dir, pane2Dir)
                            && parent != null && parent.isDirectory()) {
                        mc.loadIntoPane(parent, mc.pane2);
                    } else {
                        mc.reloadPaneInPlace(mc.pane2);
                    }
                }
                // With the parent still on disk, its node is refreshed under the guard and then
                // revealed and selected.
                if (parent != null && parent.isDirectory()) {
                    boolean prev = syncingTreeSelection;
                    syncingTreeSelection = true;
                    try {
                        // The guard keeps a selection change caused by the refresh from
                        // navigating.
                        refreshTreeNodeFor(parent);
                    } finally {
                        syncingTreeSelection = prev;
                    }
                    // Reveal runs after the guard is restored, but sets its own guard around the
                    // select.
                    revealTreeNodeFor(parent);
                } else if (parent != null) {
                    // A parent that is no longer a directory is refreshed without being revealed.
                    refreshTreeNodeFor(parent);
                }
            });
            return;
        }
        // Photos collections need no pane or tree follow-up after deletion.
        if (MainController.isPhotosCollection(item)) {
            mc.fileActions.deleteItems(Collections.singletonList(item), deleted -> {});
            return;
        }
        // Only the four remote backends are handled below; other sources return without deleting.
        if (!item.isWebDAV() && !item.isSFTP() && !item.isDropbox() && !item.isOneDrive()) return;
        FileItem.Source source = item.getSource();
        String profileId = item.getProfileId();
        // The path without trailing slash is compared with pane paths to find panes inside the
        // deleted folder.
        String path = MainController.stripTrailingSlash(MainController.remotePathOf(item));
        // The parent path is where panes move and which tree node is refreshed.
        String parentPath = MainController.parentOfRemotePath(MainController.remotePathOf(item));
        mc.fileActions.deleteItems(Collections.singletonList(item), deleted -> {
            // Pane 1 climbs to the parent only when it is on the same profile and inside the
            // deleted folder; otherwise it reloads.
            if (profileId != null && profileId.equals(mc.pane1.remoteProfileId)
                    && MainController.remoteIsSameOrAncestor(path, mc.pane1.remotePath)) {
                mc.openRemoteFolder(source, profileId, parentPath, mc.pane1);
            } else {
                mc.reloadPaneInPlace(mc.pane1);
            }
            // Pane 2 follows the same rule when the split grid is on.
            if (mc.splitGridEnabled && mc.pane2 != null) {
                if (profileId != null && profileId.equals(mc.pane2.remoteProfileId)
                        && MainController.remoteIsSameOrAncestor(path, mc.pane2.remotePath)) {
                    mc.openRemoteFolder(source, profileId, parentPath, mc.pane2);
                } else {
                    mc.reloadPaneInPlace(mc.pane2);
                }
            }
            // Refresh and select both run under the guard so the tree moves to the parent without
            // navigating again.
            boolean prev = syncingTreeSelection;
            syncingTreeSelection = true;
            try {
                // Reloads the parent node so the deleted folder disappears from the tree.
                refreshRemoteTreeNode(source, profileId, parentPath);
                // Selection only happens if the parent node is already in the tree.
                selectRemoteTreeNode(source, profileId, parentPath);
            } finally {
                syncingTreeSelection = prev;
            }
        });
    }

    /**
     * Delete several folders in one pass; a single eligible folder goes through
     * {@link #handleDeleteFolderFromTree(FileItem)}.
     */
    void handleDeleteFoldersFromTree(List<FileItem> items) {
        // Null or empty input does nothing.
        if (items == null || items.isEmpty()) return;
        // Only directories of supported kinds are kept; files and unsupported rows are silently
        // skipped.
        List<FileItem> targets = items.stream()
                .filter(it -> it != null && !it.isParentNav() && !it.isHeader() && it.isDirectory())
                .filter(it -> (it.isLocal() && it.getLocalFile() != null) || it.isWebDAV() || it.isSFTP()
                        || it.isDropbox() || it.isOneDrive() || MainController.isPhotosCollection(it))
                .toList();
        // Nothing eligible means no confirmation and no delete.
        if (targets.isEmpty()) return;
        // A single folder takes the single-item path, which also moves panes and reveals the
        // parent.
        if (targets.size() == 1) {
            handleDeleteFolderFromTree(targets.get(0));
            return;
        }
        // Local targets are collected for climbPaneOutOfDeleted and for parent refreshes.
        List<File> localDirs = targets.stream().filter(it -> it.isLocal() && it.getLocalFile() != null)
                .map(FileItem::getLocalFile).toList();
        // A LinkedHashSet keeps the first-seen order and refreshes a shared parent once: deleting
        // /p/a and /p/b refreshes /p once.
        Set<File> localParents = localDirs.stream().map(File::getParentFile).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Remote items are handed to climbPaneOutOfDeleted so panes inside them can move.
        List<FileItem> remoteItems = targets.stream().filter(FileItem::isRemote).toList();
        // Remote parents are deduplicated by RemoteDest equality, keyed by source, profile and
        // parent path.
        Set<RemoteDest> remoteParents = remoteItems.stream()
                .map(it -> new RemoteDest(it.getSource(), it.getProfileId(),
                        MainController.parentOfRemotePath(MainController.remotePathOf(it))))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // One delete call covers every target; the callback receives the number deleted.
        mc.fileActions.deleteItems(targets, deleted -> {
            // The status shows deleted against requested, for example 2 of 3.
            mc.showStatusMessage(Messages.t("status.deleted_count", deleted, targets.size()));
            // Each pane climbs out of any deleted folder it was showing.
            mc.climbPaneOutOfDeleted(mc.pane1, localDirs, remoteItems);
            if (mc.splitGridEnabled && mc.pane2 != null) {
                mc.climbPaneOutOfDeleted(mc.pane2, localDirs, remoteItems);
            }
            boolean prev = syncingTreeSelection;
            syncingTreeSelection = true;
            try {
                if (folderTreeView != null) {
                    // Cleared because several selected rows are about to disappear.
                    folderTreeView.getSelectionModel().clearSelection();
                }
                // Each local parent node is re-listed; refreshTreeNodeFor also rechecks the media
                // verdict.
                localParents.forEach(this::refreshTreeNodeFor);
                // Remote parents are reloaded in the order they were first seen.
                remoteParents.forEach(dest -> refreshRemoteTreeNode(dest.source(), dest.profileId(), dest.path()));
            } finally {
                syncingTreeSelection = prev;
            }
        });
    }

    /** The synthetic trash branch node. */
    static final class TrashRootTreeItem extends TreeItem<FileItem> {
        /**
         * The distinct type is how underTrashNode, trashNode and the selection listener recognise
         * the branch.
         */
        TrashRootTreeItem(FileItem item) {
            super(item);
        }
    }

    /** Section header row; its value is null and the label is rendered by the cell. */
    private static final class HeaderTreeItem extends TreeItem<FileItem> {
        /**
         * Shown by the cell factory in place of a value.
         */
        final String label;

        /**
         * A null value is what makes the cell factory render this row as a header.
         */
        HeaderTreeItem(String label) {
            super(null);
            this.label = label;
        }
    }

    /** Local directory node whose subfolders are listed on first expansion. */
    private static final class LazyLocalTreeItem extends TreeItem<FileItem> {
        /**
         * False until the first real listing; until then the only child is the Loading
         * placeholder.
         */
        private boolean loaded;

        /**
         * Without a label the FileItem presumably takes the folder's own name; trash folders pass
         * their own label.
         */
        LazyLocalTreeItem(File dir) {
            this(dir, null);
        }

        /**
         * The label argument lets trash folders show the trash root's label instead of the folder
         * name.
         */
        LazyLocalTreeItem(File dir, String label) {
            super(FileItem.ofLocal(dir, label));
            // Placeholder child so the expand arrow shows before the first load.
            if (!subdirsOnDisk().isEmpty()) {
                // Listing the folder once here gives the expand arrow only to folders with
                // subfolders.
                super.getChildren().add(new LoadingTreeItem());
            }
            // The first expansion loads the children; later expansions re-sync them with disk.
            expandedProperty().addListener((obs, was, now) -> {
                // Collapsing never touches the children.
                if (!now) return;
                if (loaded) syncFromDisk();
                else ensureLoaded();
            });
        }

        private List<File> subdirsOnDisk() {
            // A null value or missing folder yields an empty list.
            File dir = getValue() == null ? null : getValue().getLocalFile();
            // listFiles returns null when the folder cannot be read, which is turned into an empty
            // list below.
            File[] subdirs = dir != null && dir.isDirectory() ? dir.listFiles(File::isDirectory) : null;
            if (subdirs == null) return List.of();
            // The hidden-files preference is read on every listing, so a change applies at the
            // next load or sync.
            boolean showHidden = AppPreferences.isShowHidden();
            return Arrays.stream(subdirs).filter(f -> showHidden || !f.isHidden())
                    .sorted(Comparator.comparing(File::getName, NaturalOrder.CASE_INSENSITIVE)).toList();
        }

        /**
         * Compares in order, relying on both the children and the disk listing being sorted the
         * same way.
         */
        private boolean childrenMatchDisk() {
            List<File> onDisk = subdirsOnDisk();
            ObservableList<TreeItem<FileItem>> children = super.getChildren();
            // A different count means a change without comparing names.
            if (children.size() != onDisk.size()) return false;
            for (int i = 0; i < onDisk.size(); i++) {
                FileItem v = children.get(i).getValue();
                File f = v == null ? null : v.getLocalFile();
                // A child with no local file, such as the Loading placeholder, never matches a
                // disk folder.
                if (f == null || !f.equals(onDisk.get(i))) return false;
            }
            return true;
        }

        /** Bring the children in line with disk; true when anything changed. */
        boolean syncFromDisk() {
            // An unloaded node only needs its placeholder to reflect whether subfolders exist.
            if (!loaded) {
                // Not loaded yet: only the placeholder has to follow disk.
                boolean hasSubdirs = !subdirsOnDisk().isEmpty();
                // Adds the placeholder when subfolders appeared and removes it when none remain;
                // otherwise reports no change.
                boolean hasChildren = !super.getChildren().isEmpty();
                if (hasSubdirs && !hasChildren) {
                    super.getChildren().add(new LoadingTreeItem());
                } else if (!hasSubdirs && hasChildren) {
                    super.getChildren().clear();
                } else {
                    // Reached when the placeholder already matches disk.
                    return false;
                }
                return true;
            }
            // Any difference rebuilds every child, so expansion state below this node is lost when
            // anything changed.
            if (childrenMatchDisk()) return false;
            reload();
            return true;
        }

        private void ensureLoaded() {
            // Runs only once until reload clears the flag.
            if (loaded) return;
            // Set before listing, so an expansion event fired during the rebuild does not load
            // again.
            loaded = true;
            super.getChildren().clear();
            for (File sub : subdirsOnDisk()) {
                // Each child lists its own subfolders in its constructor, so loading one level
                // reads two levels from disk.
                super.getChildren().add(new LazyLocalTreeItem(sub));
            }
        }

        void reload() {
            // Returns the node to its unloaded state: placeholder only, or no children when the
            // folder has no subfolders.
            loaded = false;
            super.getChildren().clear();
            if (!subdirsOnDisk().isEmpty()) {
                super.getChildren().add(new LoadingTreeItem());
            }
            // An expanded node reloads at once so it never shows a stale Loading row.
            if (isExpanded()) ensureLoaded();
        }
    }

    /** "Loading…" placeholder row. */
    private static final class LoadingTreeItem extends TreeItem<FileItem> {}

    /** Row for a remote profile whose connection dropped. */
    static final class DroppedTreeItem extends TreeItem<FileItem> {
        final String profileId;

        /**
         * The row is a remote root at "/" so it looks like the profile's normal branch.
         */
        DroppedTreeItem(String profileId, FileItem.Source source, ConnectionStore store) {
            // The backend name is the label fallback when the profile has no stored name.
            super(FileItem.ofRemote(source,
                    MainController.profileLabel(store, profileId, RemoteBackends.backendName(source)), "/", true,
                    profileId));
            this.profileId = profileId;
        }
    }

    /** Node of a pinned offline folder, browsed from the offline store. */
    static final class OfflineTreeItem extends TreeItem<FileItem> {
        /**
         * The same pin is shared by every node of one offline branch.
         */
        final OfflinePins.Pin pin;
        final String path;
        /**
         * Final, so the badge count is fixed for this node's lifetime.
         */
        final int pending;
        private boolean loaded;

        OfflineTreeItem(OfflinePins.Pin pin, String path) {
            super(FileItem.ofRemote(pin.source(), nameFor(pin, path), path, true, pin.profileId()));
            this.pin = pin;
            this.path = path;
            // Counts queued edits for this path, including those below it when the pin is
            // recursive.
            pending = OfflineStore.get().pendingCount(pin.source(), pin.profileId(), path, pin.recursive());
            // Non-recursive pins cover one folder only, so their nodes get no children and no
            // expand arrow.
            if (pin.recursive()) {
                super.getChildren().add(new LoadingTreeItem());
                expandedProperty().addListener((obs, was, now) -> {
                    if (now) ensureLoaded();
                });
            }
        }

        private static String nameFor(OfflinePins.Pin pin, String path) {
            // Any path other than "/" shows its last segment: /a/b shows b.
            if (path != null && !path.equals("/")) {
                return path.substring(path.lastIndexOf('/') + 1);
            }
            // The drive root shows the profile label, falling back to the backend name.
            return driveLabel(pin);
        }

        private static String driveLabel(OfflinePins.Pin pin) {
            return MainController.profileLabel(ConnectionStore.get(), pin.profileId(),
                    RemoteBackends.backendName(pin.source()));
        }

        String fullLabel() {
            // A deleted profile yields null, and labelFor then gets no profile name.
            ConnectionProfile profile = ConnectionStore.get().byId(pin.profileId());
            return OfflinePins.labelFor(pin, profile == null ? null : profile.name);
        }

        void ensureLoaded() {
            // Runs only once per node; there is no reload for offline nodes.
            if (loaded) return;
            loaded = true;
            super.getChildren().clear();
            // Reads the offline store synchronously on the JavaFX thread, which is why
            // revealOfflineNode can descend in a loop.
            for (FileItem item : OfflineStore.get().list(Database.DIR, pin.source(), pin.profileId(), path, true)) {
                // Only directories become child nodes; cached files are not shown in the tree.
                if (item.isDirectory()) {
                    super.getChildren().add(new OfflineTreeItem(pin, RemoteBackends.pathOf(item)));
                }
            }
        }
    }

    /** Remote folder node whose subfolders are listed in the background on demand. */
    private static final class LazyRemoteTreeItem extends TreeItem<FileItem> {
        /**
         * True after any finished listing, including one that failed and left no children.
         */
        private boolean loaded;
        /**
         * Prevents a second background request while one is running.
         */
        private boolean loading;
        /**
         * Bumped by reload; a result carrying an older generation is discarded.
         */
        private int loadGen;
        /**
         * Continuations waiting for the listing; null when none are queued.
         */
        private List<Runnable> onLoaded;
        private final MainController ctrl;

        LazyRemoteTreeItem(FileItem item, MainController ctrl) {
            super(item);
            this.ctrl = ctrl;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            // Every remote folder starts with a Loading row, so an expand arrow shows even before
            // its folders are known.
            probeForSubfolders();
        }

        private void probeForSubfolders() {
            // Adds the placeholder only when there are no children, so it is never duplicated.
            if (super.getChildren().isEmpty()) {
                super.getChildren().add(new LoadingTreeItem());
            }
        }

        private void ensureLoaded() {
            ensureLoaded(null);
        }

        /** Load the children if needed; {@code then} runs once they are listed. */
        private void ensureLoaded(Runnable then) {
            // Already loaded: the continuation runs immediately and no new listing starts.
            if (loaded) {
                if (then != null) then.run();
                return;
            }
            // The continuation is queued before the loading check, so callers arriving during a
            // listing are also served.
            if (then != null) {
                if (onLoaded == null) onLoaded = new ArrayList<>();
                onLoaded.add(then);
            }
            // A listing in progress will run the queued continuation when it completes.
            if (loading) return;
            loading = true;
            FileItem value = getValue();
            // The adapter is resolved from the item's source and profile at load time.
            RemoteAdapter adapter = ctrl.adapterFor(value);
            // No adapter finishes as a failed listing: empty children and dropped continuations.
            if (adapter == null) {
                finishLoad(null);
                return;
            }
            String path = RemoteBackends.pathOf(value);
            // The generation is captured now and compared when the result arrives.
            int gen = loadGen;
            // The listing runs on the executor so a slow server does not block the UI.
            ctrl.executor.submit(() -> {
                List<FileItem> subfolders = listSubfolders(adapter, path);
                Platform.runLater(() -> {
                    // A reload in between makes this result stale.
                    if (gen == loadGen) finishLoad(subfolders);
                });
            });
        }

        private static List<FileItem> listSubfolders(RemoteAdapter adapter, String path) {
            try {
                // Folders whose names are hidden for browsing are left out, and the rest are
                // sorted case-insensitively in natural order.
                return adapter.listFiles(path).stream().filter(FileItem::isDirectory)
                        .filter(item -> !MainController.isBrowseHidden(item.getName()))
                        .sorted(Comparator.comparing(FileItem::getName, NaturalOrder.CASE_INSENSITIVE)).toList();
            } catch (Exception e) {
                log.error(adapter.backendName() + " tree listing failed: " + e.getMessage());
                // Null rather than an empty list marks a failure, which also stops the queued
                // continuations.
                return null;
            }
        }

        private void finishLoad(List<FileItem> subfolders) {
            // Both flags change together, so a failed load counts as loaded until the next reload.
            loading = false;
            loaded = true;
            super.getChildren().clear();
            // On success each subfolder becomes a new lazy node with its own placeholder.
            if (subfolders != null) {
                for (FileItem item : subfolders) {
                    super.getChildren().add(new LazyRemoteTreeItem(item, ctrl));
                }
            }
            // Detached before running, so continuations that queue new work start with a fresh
            // list.
            List<Runnable> pending = onLoaded;
            onLoaded = null;
            // Continuations only run after a successful listing.
            if (pending != null && subfolders != null) {
                // Continuations run only after a successful listing, so a failed reveal stops at
                // this node.
                pending.forEach(Runnable::run);
            }
        }

        void reload() {
            // Resets every flag so the next expansion lists the folder afresh.
            loaded = false;
            loading = false;
            onLoaded = null;
            // Bumping the generation discards a listing still in flight.
            loadGen++;
            super.getChildren().clear();
            // Restores the Loading row so the expand arrow stays while the node is unloaded.
            probeForSubfolders();
            // An expanded node starts the new listing at once.
            if (isExpanded()) ensureLoaded();
        }
    }

    /** Photos collection node whose albums and folders are listed on expansion. */
    private static final class LazyPhotosTreeItem extends TreeItem<FileItem> {
        private final MainController ctrl;
        private final String collectionId;
        private boolean loaded;

        LazyPhotosTreeItem(String name, String collectionId, String kind, MainController ctrl) {
            // Size 0 is passed for the collection row; the kind argument is kept as given.
            super(FileItem.ofPhotosAlbum(name, collectionId, kind, 0L));
            this.ctrl = ctrl;
            this.collectionId = collectionId;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            // Every Photos collection starts with a Loading row, so it shows an expand arrow.
            super.getChildren().add(new LoadingTreeItem());
        }

        String collectionId() {
            return collectionId;
        }

        void reload() {
            loaded = false;
            // setAll replaces all children in one change, leaving only the Loading row.
            super.getChildren().setAll(List.of(new LoadingTreeItem()));
            // An expanded node lists again immediately.
            if (isExpanded()) ensureLoaded();
        }

        private void ensureLoaded() {
            // Set before the background call, so a failed listing stays loaded with no children
            // until reload.
            if (loaded) return;
            loaded = true;
            String id = collectionId;
            // Albums are listed on the executor and applied on the JavaFX thread.
            ctrl.executor.submit(() -> {
                List<FileItem> albums;
                try {
                    albums = PhotosService.getShared().listAlbums(id);
                } catch (Exception e) {
                    log.error("photos listAlbums failed (" + id + "): " + e.getMessage());
                    // On failure the Loading row is removed and the collection shows as empty.
                    Platform.runLater(() -> super.getChildren().clear());
                    return;
                }
                Platform.runLater(() -> {
                    // Cleared first so the Loading row does not remain above the results.
                    super.getChildren().clear();
                    // The root collection starts with the "all photos" entry.
                    if (id == null) {
                        // The library root shows the "all photos" entry before any album.
                        super.getChildren().add(new TreeItem<>(PhotosService.getShared().allPhotosEntry()));
                    }
                    for (FileItem item : albums) {
                        // Photos folders become lazy nodes that list their own contents;
                        // everything else becomes a plain leaf row.
                        if (item.isPhotosFolder()) {
                            super.getChildren().add(
                                    new LazyPhotosTreeItem(item.getName(), item.getPhotosAssetId(), "folder", ctrl));
                            continue;
                        }
                        // Albums and smart albums are plain rows with no children.
                        super.getChildren().add(new TreeItem<>(item));
                    }
                });
            });
        }
    }

    /** Folder node on a connected mobile device, listed on expansion. */
    private static final class LazyMobileTreeItem extends TreeItem<FileItem> {
        private boolean loaded;
        private final MainController ctrl;
        private final String deviceId;
        private final String path;

        LazyMobileTreeItem(String name, String deviceId, String path, MainController ctrl) {
            // The node represents a directory on the device at this path.
            super(FileItem.ofMobile(name, path, true, deviceId));
            this.ctrl = ctrl;
            this.deviceId = deviceId;
            this.path = path;
            expandedProperty().addListener((obs, was, now) -> {
                if (now) ensureLoaded();
            });
            // Every device folder starts with a Loading row until it is listed.
            super.getChildren().add(new LoadingTreeItem());
        }

        private void ensureLoaded() {
            if (loaded) return;
            // Set before the background call, so a failed listing is not retried by another
            // expansion.
            loaded = true;
            String device = deviceId;
            String dir = path;
            // Device access runs on the executor so the UI stays responsive.
            ctrl.executor.submit(() -> {
                List<MobileDeviceFile> files;
                try {
                    files = MobileDevices.get().listFiles(device, dir);
                } catch (Exception e) {
                    log.error("mobile listFiles failed (" + device + " @ " + dir + "): " + e.getMessage());
                    // On failure the Loading row is removed and the folder shows empty.
                    Platform.runLater(() -> super.getChildren().clear());
                    return;
                }
                Platform.runLater(() -> {
                    super.getChildren().clear();
                    // The hidden-files preference is read when the listing arrives, not when the
                    // node was created.
                    boolean showHidden = AppPreferences.isShowHidden();
                    // Only directories become nodes, filtered by system-hidden names unless hidden
                    // files are shown, and sorted case-insensitively in natural order; each child
                    // is another lazy device node.
                    files.stream().filter(MobileDeviceFile::isDirectory)
                            .filter(f -> showHidden || !MainController.isHiddenSystemName(f.name()))
                            .sorted(Comparator.comparing(MobileDeviceFile::name, NaturalOrder.CASE_INSENSITIVE))
                            .forEach(f -> super.getChildren()
                                    .add(new LazyMobileTreeItem(f.name(), device, f.path(), ctrl)));
                });
            });
        }
    }
}
